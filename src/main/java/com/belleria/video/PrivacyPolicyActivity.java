/*
 * Shows the privacy terms and asks the user to agree before going on. onCreate inflates the
 * layout, looks up the text view and two buttons, wires the buttons, then fills the text. The text
 * is a formatted string that embeds the terms-of-service and privacy-policy titles, and each title
 * becomes a link whose address depends on the device language and, for Chinese, the country.
 * Agreeing stores true under PREFERENCES_KEY_PRIVACY_POLICY in the PREFERENCES_PRIVACY_SETTING
 * preferences and returns RESULT_OK; declining returns RESULT_CANCELED without storing anything.
 */
package com.belleria.video;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.belleria.connect.view.AutoSizeTextView;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrivacyPolicyActivity extends AppCompatActivity{
    private final String TAG = PrivacyPolicyActivity.class.getSimpleName();
    /**
     * Request code MainActivity starts this activity with, until the policy is agreed.
     */
    public static final int REQUEST_PRIVACY_CODE = 9999;
    /**
     * Private preferences file name; together with PREFERENCES_KEY_PRIVACY_POLICY it locates the
     * boolean that the agree button sets to true, so readers must use both names unchanged.
     */
    public static final String PREFERENCES_PRIVACY_SETTING = "PREFERENCES_KEY_PRIVACY_SETTING";
    public static final String PREFERENCES_KEY_PRIVACY_POLICY = "PREFERENCES_KEY_PRIVACY_POLICY";
    private TextView mTextview;
    private AutoSizeTextView mAgreeButton;
    private AutoSizeTextView mNotAgreeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Views must be looked up before setViewListener and setData run, because both use these
        // fields directly.
        findContentView();
        setViewListener();
        setData();
    }
    private void findContentView(){
        mTextview = (TextView) findViewById(R.id.policy_content1);
        mAgreeButton = (AutoSizeTextView) findViewById(R.id.agree);
        mNotAgreeButton = (AutoSizeTextView) findViewById(R.id.not_agree);
    }
    private void setData(){
        String term = getResources().getString(R.string.privacy_terms_of_service);
        String policy = getResources().getString(R.string.privacy_policy);
        // The content resource is a format string whose placeholders take the terms title and then
        // the policy title, in that order.
        String content1 = String.format(getResources().getString(R.string.privacy_policy_content1),term,policy);
        // Text has to be set before addLinks, since Linkify scans the text view's current text for
        // matches.
        mTextview.setText(content1);
        // Lets taps on the link spans open their targets; without it the spans would be shown but
        // not respond.
        mTextview.setMovementMethod(LinkMovementMethod.getInstance());
        addLinks(term);
        addLinks(policy);
    }

    /**
     * Turns every occurrence of matchingString in mTextview into a link to a fixed address chosen
     * from the current language.
     */
    private void addLinks(String matchingString){
        // Only the language code is compared, case-insensitively, so regional variants such as
        // en-GB and en-US share a branch; Chinese alone is further split by country.
        final String language = Locale.getDefault().getLanguage();
        Linkify.TransformFilter mTransformFilter;
        Pattern pattern;
        // Picks the terms or policy link set by comparing matchingString with == against each
        // resource string; when neither comparison holds, no links are added.
        if(matchingString == getResources().getString(R.string.privacy_terms_of_service)){
            // Example: a zh_TW locale gives language zh and country TW, so the Taiwan terms page
            // is used; zh_CN has country CN and gets the other Chinese page.
            if(language.equalsIgnoreCase("zh")){
                mTransformFilter = new Linkify.TransformFilter() {
                    public final String transformUrl(final Matcher match, String url) {
                        // The locale is read again inside the filter, when Linkify builds each
                        // link during addLinks.
                        Locale locale = Locale.getDefault();
                        String country = locale.getCountry();
                        if(country.equals("TW")) {
                            return "https://www.company.example/tw/terms";
                        }else{
                            return "https://www.company.example/gb/terms";
                        }
                    }
                };
            }else if(language.equalsIgnoreCase("da")){
                mTransformFilter = new Linkify.TransformFilter() {
                    public final String transformUrl(final Matcher match, String url) {
                        return "https://www.company.example/dk/terms";
                    }
                };
            }else if(language.equalsIgnoreCase("de")){
                mTransformFilter = new Linkify.TransformFilter() {
                    public final String transformUrl(final Matcher match, String url) {
                        return "https://www.company.example/de/terms";
                    }
                };
            }else if(language.equalsIgnoreCase("en")){
                mTransformFilter = new Linkify.TransformFilter() {
                    public final String transformUrl(final Matcher match, String url) {
                        return "https://www.company.example/us/terms";
                    }
                };

            }else if(language.equalsIgnoreCase("fr")) {
                mTransformFilter = new Linkify.TransformFilter() {
                    public final String transformUrl(final Matcher match, String url) {
                        return "https://www.company.example/fr/terms";
                    }
                };
            }else if(language.equalsIgnoreCase("nl")) {
                mTransformFilter = new Linkify.TransformFilter() {
                    public final String transformUrl(final Matcher match, String url) {
                        return "https://www.company.example/nl/terms";
                    }
                };
            }else if(language.equalsIgnoreCase("it")){
                mTransformFilter = new Linkify.TransformFilter() {
                    public final String transformUrl(final Matcher match, String url) {
                        return "https://www.company.example/it/terms";
                    }
                };
            }else if(language.equalsIgnoreCase("es")) {
                mTransformFilter = new Linkify.TransformFilter() {
                    public final String transformUrl(final Matcher match, String url) {
                        return "https://www.company.example/es/terms";
                    }
                };
            }else if(language.equalsIgnoreCase("th")) {
                mTransformFilter = new Linkify.TransformFilter() {
                    public final String transformUrl(final Matcher match, String url) {
                        return "https://www.company.example/th/terms";
                    }
                };
            }else if(language.equalsIgnoreCase("ja")) {
                mTransformFilter = new Linkify.TransformFilter() {
                    public final String transformUrl(final Matcher match, String url) {
                        return "https://www.company.example/jp/terms";
                    }
                };
            }else if(language.equalsIgnoreCase("ko")) {
                mTransformFilter = new Linkify.TransformFilter() {
                    public final String transformUrl(final Matcher match, String url) {
                        return "https://www.company.example/kr/terms";
                    }
                };
            }else{
                mTransformFilter = new Linkify.TransformFilter() {
                    public final String transformUrl(final Matcher match, String url) {
                        return "https://www.company.example/us/terms";
                    }
                };
            }
            // The localized title is compiled as a regular expression, so any regex metacharacters
            // in it are interpreted rather than matched literally.
            pattern = Pattern.compile(matchingString);
            // With an empty scheme and no match filter, each link's URL is exactly what the
            // transform filter returns, ignoring the matched text, so every occurrence of the
            // title points to the same page.
            Linkify.addLinks(mTextview, pattern, "", null, mTransformFilter);
        }else if(matchingString == getResources().getString(R.string.privacy_policy)) {
            if(language.equalsIgnoreCase("zh")){
                mTransformFilter = new Linkify.TransformFilter() {
                    public final String transformUrl(final Matcher match, String url) {
                        Locale locale = Locale.getDefault();
                        String country = locale.getCountry();
                        if(country.equals("TW")) {
                            return "https://www.company.example/tw/policy";
                        }else{
                            return "https://www.company.example/gb/policy";
                        }
                    }
                };
            }else if(language.equalsIgnoreCase("da")){
                mTransformFilter = new Linkify.TransformFilter() {
                    public final String transformUrl(final Matcher match, String url) {
                        return "https://www.company.example/dk/policy";
                    }
                };
            }else if(language.equalsIgnoreCase("de")){
                mTransformFilter = new Linkify.TransformFilter() {
                    public final String transformUrl(final Matcher match, String url) {
                        return "https://www.company.example/de/policy";
                    }
                };
            }else if(language.equalsIgnoreCase("en")){
                mTransformFilter = new Linkify.TransformFilter() {
                    public final String transformUrl(final Matcher match, String url) {
                        return "https://www.company.example/us/policy";
                    }
                };

            }else if(language.equalsIgnoreCase("fr")) {
                mTransformFilter = new Linkify.TransformFilter() {
                    public final String transformUrl(final Matcher match, String url) {
                        return "https://www.company.example/fr/policy";
                    }
                };
            }else if(language.equalsIgnoreCase("nl")) {
                mTransformFilter = new Linkify.TransformFilter() {
                    public final String transformUrl(final Matcher match, String url) {
                        return "https://www.company.example/nl/policy";
                    }
                };
            }else if(language.equalsIgnoreCase("it")){
                mTransformFilter = new Linkify.TransformFilter() {
                    public final String transformUrl(final Matcher match, String url) {
                        return "https://www.company.example/it/policy";
                    }
                };
            }else if(language.equalsIgnoreCase("es")) {
                mTransformFilter = new Linkify.TransformFilter() {
                    public final String transformUrl(final Matcher match, String url) {
                        return "https://www.company.example/es/policy";
                    }
                };
            }else if(language.equalsIgnoreCase("th")) {
                mTransformFilter = new Linkify.TransformFilter() {
                    public final String transformUrl(final Matcher match, String url) {
                        return "https://www.company.example/th/policy";
                    }
                };
            }else if(language.equalsIgnoreCase("ja")) {
                mTransformFilter = new Linkify.TransformFilter() {
                    public final String transformUrl(final Matcher match, String url) {
                        return "https://www.company.example/jp/policy";
                    }
                };
            }else if(language.equalsIgnoreCase("ko")) {
                mTransformFilter = new Linkify.TransformFilter() {
                    public final String transformUrl(final Matcher match, String url) {
                        return "https://www.company.example/kr/policy";
                    }
                };
            }else{
                mTransformFilter = new Linkify.TransformFilter() {
                    public final String transformUrl(final Matcher match, String url) {
                        return "https://www.company.example/us/policy";
                    }
                };
            }
            pattern = Pattern.compile(matchingString);
            Linkify.addLinks(mTextview, pattern, "", null, mTransformFilter);
        }
    }
    private void setViewListener(){
        mAgreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // apply writes to disk asynchronously, but the in-memory preferences are updated
                // at once, so the caller reading the flag right after this activity finishes sees
                // true.
                SharedPreferences.Editor edit = PrivacyPolicyActivity.this.getSharedPreferences(PREFERENCES_PRIVACY_SETTING, Context.MODE_PRIVATE).edit();
                edit.putBoolean(PREFERENCES_KEY_PRIVACY_POLICY, true);
                edit.apply();
                // The result must be set before finish so the starting activity receives RESULT_OK
                // in its onActivityResult.
                setResult(RESULT_OK);
                finish();
            }
        });
        mNotAgreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is written on decline, so the stored flag keeps whatever value it had,
                // or stays absent.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode,Intent data){
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Does not call super, so the back key neither finishes the activity nor sets a result; the
     * user has to choose one of the two buttons.
     */
    @Override
    public void onBackPressed() {
        // Disabling the back functionalities as a whole
    }
}
