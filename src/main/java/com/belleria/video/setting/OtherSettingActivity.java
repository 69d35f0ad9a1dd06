/*
 * Shows a plain list of setting entries taken from a string array and opens a web page when the
 * privacy-policy or terms entry is tapped. The page is chosen from the device's default locale: a
 * TW country code is matched first, then the language code against a fixed set, and any other
 * locale keeps the default page. Entries are matched by their displayed text, so the array and the
 * two comparison strings must agree; tapping any other entry does nothing.
 */
package com.belleria.video.setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belleria.video.BaseActivity;
import com.belleria.video.R;

import java.util.Locale;

public class OtherSettingActivity extends BaseActivity{
    private static final String TAG = "OtherSettingActivity";

    private ListView mListView;
    /**
     * Entry texts from the settings_other_setting array; the click handler identifies entries by
     * this text.
     */
    private String[] mSettingList;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_other_setting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getToolbarTitle().setText(R.string.drawer_menu_setting);
        configView();
        configListener();
        setData();
        init();
    }

    private void configView(){
        mListView = (ListView) findViewById(R.id.listView);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    private void configListener(){

       // Compares the tapped text with the privacy-policy and terms strings; no other entry has a
       // branch.
       mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
           @Override
           public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
               // The adapter is built from a String array, so each item is a String.
               String selectedSettingType = (String) mListView.getItemAtPosition(position);

               if(selectedSettingType.equals(getString(R.string.setting_privacy_policy)))
               {
                   // Default page, kept when no rule below matches; e.g. a pt_BR locale opens this
                   // one, the same as an English locale.
                   String url = "https://www.vendor.example/us/policy";
                   String lang = Locale.getDefault().getLanguage();
                   String country = Locale.getDefault().getCountry();

                   // Country is checked before language, so zh_TW opens the TW page while other
                   // Chinese locales such as zh_CN fall to the zh branch. Locale.getCountry
                   // returns uppercase codes, so the exact equals matches.
                   if(country.equals("TW")){
                       url = "https://www.vendor.example/tw/policy";
                   }
                   else if(lang.equalsIgnoreCase("zh")){
                       url = "https://www.vendor.example/gb/policy";
                   }
                   else if(lang.equalsIgnoreCase("da")){
                       url = "https://www.vendor.example/dk/policy";
                   }
                   else if(lang.equalsIgnoreCase("de")){
                       url = "https://www.vendor.example/de/policy";
                   }else if(lang.equalsIgnoreCase("en")){
                       url = "https://www.vendor.example/us/policy";
                   }
                   else if(lang.equalsIgnoreCase("fr")){
                       url = "https://www.vendor.example/fr/policy";
                   }
                   else if(lang.equalsIgnoreCase("nl")){
                       url = "https://www.vendor.example/nl/policy";
                   }
                   else if(lang.equalsIgnoreCase("it")){
                       url = "https://www.vendor.example/it/policy";
                   }
                   else if(lang.equalsIgnoreCase("es")){
                       url = "https://www.vendor.example/es/policy";
                   }
                   else if(lang.equalsIgnoreCase("th")) {
                       url = "https://www.vendor.example/th/policy";
                   }
                   else if(lang.equalsIgnoreCase("ja")) {
                       url = "https://www.vendor.example/jp/policy";
                   }else if(lang.equalsIgnoreCase("ko")) {
                       url = "https://www.vendor.example/kr/policy";
                   }
                   // ACTION_VIEW with an https URI lets the system open the page in a browser app.
                   Intent i = new Intent(Intent.ACTION_VIEW);
                   i.setData(Uri.parse(url));
                   startActivity(i);
               }else if(selectedSettingType.equals(getString(R.string.setting_terms_of_service)))
           {
               // Same locale rules as the privacy branch, pointing at the terms pages instead.
               String url = "https://www.vendor.example/us/terms";
               String lang = Locale.getDefault().getLanguage();
               String country = Locale.getDefault().getCountry();

               if(country.equals("TW")){
                   url = "https://www.vendor.example/tw/terms";
               }
               else if(lang.equalsIgnoreCase("zh")){
                   url = "https://www.vendor.example/gb/terms";
               }
               else if(lang.equalsIgnoreCase("da")){
                   url = "https://www.vendor.example/dk/terms";
               }
               else if(lang.equalsIgnoreCase("de")){
                   url = "https://www.vendor.example/de/terms";
               }else if(lang.equalsIgnoreCase("en")){
                   url = "https://www.vendor.example/us/terms";
               }
               else if(lang.equalsIgnoreCase("fr")){
                   url = "https://www.vendor.example/fr/terms";
               }
               else if(lang.equalsIgnoreCase("nl")){
                   url = "https://www.vendor.example/nl/terms";
               }
               else if(lang.equalsIgnoreCase("it")){
                   url = "https://www.vendor.example/it/terms";
               }
               else if(lang.equalsIgnoreCase("es")){
                   url = "https://www.vendor.example/es/terms";
               }
               else if(lang.equalsIgnoreCase("th")) {
                   url = "https://www.vendor.example/th/terms";
               }
               else if(lang.equalsIgnoreCase("ja")) {
                   url = "https://www.vendor.example/jp/terms";
               }else if(lang.equalsIgnoreCase("ko")) {
                   url = "https://www.vendor.example/kr/terms";
               }
               Intent i = new Intent(Intent.ACTION_VIEW);
               i.setData(Uri.parse(url));
               startActivity(i);
           }
           }
       });
    }

    private void setData(){
        // The same array backs both the display and the text matching in the click handler.
        mSettingList =getResources().getStringArray(R.array.settings_other_setting);

        // simple_list_item_1 shows each string as a single text row.
        ArrayAdapter<String> adapter=new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1,mSettingList);
        mListView.setAdapter(adapter);
    }

    private void init() {

    }
}
