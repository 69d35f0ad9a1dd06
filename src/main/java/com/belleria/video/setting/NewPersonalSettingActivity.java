/*
 * Lets the user switch title, date and image overlays on or off and set a custom title and a round
 * logo, shown as a three-row list whose rows are OverlayType models held by a
 * TextView2CheckBoxAdapter. setData reads stored flags and values from
 * VideoSettingSharedPreferences and builds the rows. A SELECT_IMAGE result is decoded into two
 * circular bitmaps, one of which replaces the image row's picture. onPause writes the flags back,
 * saves both bitmaps as PNGs in the video process folder and stores the title and logo URI. The
 * "NONE" string read from preferences marks a title or logo that was never stored.
 */
package com.belleria.video.setting;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.belleria.video.BaseActivity;
import com.belleria.video.R;
import com.belleria.video.adapter.TextView2CheckBoxAdapter;
import com.belleria.video.common.Constant;
import com.belleria.video.common.FileManager;
import com.belleria.video.common.PixelUtil;
import com.belleria.video.common.Utils;
import com.belleria.video.data.OverlayType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class NewPersonalSettingActivity extends BaseActivity{
    private static final String TAG = "OtherSettingActivity";

    /**
     * Target logo size in dp, converted to pixels to pick the decode sample size for a chosen
     * image; both sides use 187dp.
     */
    private static final int DEFAULT_LOGO_HEIGHT_DP = 187;
    private static final int DEFAULT_LOGO_WIDTH_DP = 187;

    private ListView mListView;
    /**
     * The three row models are shared with mAdapter, so changing a field on one and then calling
     * notifyDataSetChanged redraws its row.
     */
    OverlayType mOverlayTitle;
    OverlayType mOverlayDate;
    TextView2CheckBoxAdapter mAdapter = null;
    OverlayType mOverlayImage = null;
    /**
     * URI of the last picked image; onPause stores it as the personal logo once both PNG files are
     * written.
     */
    private Uri mImgUri = null;
    /**
     * Circle bitmap built with getCircleBitmap(origin, 120) and saved as mylogo.png.
     */
    private Bitmap mOverlayBitmap = null;
    /**
     * Circle bitmap shown in the image row and saved as mylogo_preview.png, the file setData reads
     * back on the next launch.
     */
    private Bitmap mPreviewBitmap = null;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_other_setting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getToolbarTitle().setText(R.string.drawer_menu_personal_setting);
        // configView must run before setData, which attaches the adapter to mListView and needs
        // that field set.
        configView();
        setData();
        init();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Flags are written on every pause, so checkbox changes persist without a separate save
        // action.
        VideoSettingSharedPreferences.writeHasDateOverlay(this,mOverlayDate.isChecked());
        VideoSettingSharedPreferences.writeHasTitleOverlay(this,mOverlayTitle.isChecked());
        VideoSettingSharedPreferences.writeHasImageOverlay(this,mOverlayImage.isChecked());

        boolean isFileSaved = saveBitmapToFile();
        // The title is stored only when its trimmed text is non-empty and differs from the
        // placeholder string; e.g. a blank field or the untouched placeholder leaves the stored
        // title as it was. The untrimmed text is what gets written.
        if (!getString(R.string.settings_personal_title).equals(mOverlayTitle.getValue().toString().trim())
                        && !TextUtils.isEmpty(mOverlayTitle.getValue().toString().trim())) {
                    VideoSettingSharedPreferences.writePersonalTitle(NewPersonalSettingActivity.this,
                            mOverlayTitle.getValue().toString());
                }

        // The logo URI is recorded only when both PNG files were written.
        if (isFileSaved) {
            VideoSettingSharedPreferences.writePersonalLogo(this, mImgUri.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_default_setting, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.menu.menu_default_setting);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_default) {
            resetTodefault();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // Only a successful SELECT_IMAGE result is handled; the URI is kept even if decoding it
        // below returns false.
        if (requestCode == Constant.SELECT_IMAGE) {
            if (resultCode == RESULT_OK) {
                mImgUri = imageReturnedIntent.getData();
                setBitmapFromUri(imageReturnedIntent.getData());
            }
        }
    }

    private void configView() {
        mListView = (ListView) findViewById(R.id.listView);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    private void setImageData(Bitmap bitmap){
        // Replaces the image row's picture and asks the adapter to redraw the list.
        mOverlayImage.setBitmap(bitmap);
        mAdapter.notifyDataSetChanged();
    }

    private void setData(){

        // The three flags decide which rows start checked.
        boolean hasDataOverlay   = VideoSettingSharedPreferences.readHasDateOverlay(NewPersonalSettingActivity.this);
        boolean hasTitleOverlay   = VideoSettingSharedPreferences.readHasTitleOverlay(NewPersonalSettingActivity.this);
        boolean hasImageOverlay   = VideoSettingSharedPreferences.readHasImageOverlay(NewPersonalSettingActivity.this);
        String imgPath =   VideoSettingSharedPreferences.readPersonalLogo(NewPersonalSettingActivity.this);
        String title   =   VideoSettingSharedPreferences.readPersonalTitle(NewPersonalSettingActivity.this);
        ArrayList<OverlayType> mList = new ArrayList<OverlayType>();

        mOverlayTitle = new OverlayType(OverlayType.ITEM_TEXT2_EDIT,
                getString(R.string.settings_custom_title),
                getString(R.string.settings_personal_title), hasTitleOverlay,true);

        // The date row shows the time at which this list was built, formatted as yyyy-MM-dd
        // HH:mm:ss; it is not refreshed afterwards.
        mOverlayDate = new OverlayType(OverlayType.ITEM_TEXT2,
                getString(R.string.settings_date),
                Utils.dateToFormat(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"), hasDataOverlay ,true);

        mOverlayImage = new OverlayType(OverlayType.ITEM_IMAGE_EDIT,
                getString(R.string.settings_custom_logo),
                        BitmapFactory.decodeResource(getResources(), R.drawable.my_logo_1), hasImageOverlay,true);


          // "NONE" is read back when no title has been stored, in which case the placeholder title
          // stays.
          if (!title.equals("NONE")) {
                mOverlayTitle.setValue(title);
            }

          // A stored logo is shown from the saved preview PNG rather than reloaded from the stored
          // URI; the stored string only signals that a logo exists.
          if (!imgPath.equals("NONE")) {
                mOverlayImage.setBitmap(BitmapFactory.decodeFile(FileManager.getVideoProcessFolder()
                        + File.separator + "mylogo_preview.png"));
            }

            // Insertion order sets the row order: title, date, image.
            mList.add(mOverlayTitle);
            mList.add(mOverlayDate);
            mList.add(mOverlayImage);

            mAdapter = new TextView2CheckBoxAdapter(this,mList);
            mListView.setAdapter(mAdapter);
    }

    private void getPreferencesData(){

    }

    private void init() {

    }

    /**
     * Decodes the picked image at reduced size and builds both circle bitmaps from it. Returns
     * false for a null uri, when Utils.calculateBitmapSampleSize yields -1, or on an I/O error;
     * e.g. a sample size of 4 decodes a 2000x2000 image to 500x500.
     */
    private boolean setBitmapFromUri(Uri uri) {

        if (uri == null) {
            return false;
        }

        int sampleSize;

        sampleSize = Utils.calculateBitmapSampleSize(this, uri, PixelUtil.dpToPx(this, DEFAULT_LOGO_WIDTH_DP),
                PixelUtil.dpToPx(this, DEFAULT_LOGO_HEIGHT_DP));
        if (sampleSize == -1) {
            return false;
        }

        // try-with-resources closes the stream after decoding or when an exception is thrown.
        try (InputStream input = this.getContentResolver().openInputStream(uri)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            Bitmap origin = BitmapFactory.decodeStream(input, null, options);
            // Both circles are derived from the same decoded bitmap.
            mPreviewBitmap = Utils.getCircleBitmap(origin);
            mOverlayBitmap = Utils.getCircleBitmap(origin, 120);
            setImageData(mPreviewBitmap);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Overwrites the two fixed files; the && short-circuits, so if mylogo.png is not written the
     * preview file is skipped and the result is false.
     */
    private boolean saveBitmapToFile() {
        File originFile = new File(FileManager.getVideoProcessFolder(), "mylogo.png");
        File previewFile = new File(FileManager.getVideoProcessFolder(), "mylogo_preview.png");
        return Utils.savePngBitmap(originFile, mOverlayBitmap)
                && Utils.savePngBitmap(previewFile, mPreviewBitmap);
    }

    private void resetTodefault(){
        // Preferences are cleared first, then the flags are read back so the checkboxes show
        // whatever values remain after clearing.
        VideoSettingSharedPreferences.clearPersonalSetting(NewPersonalSettingActivity.this);
        mImgUri = null;
        mOverlayBitmap = null;
        mPreviewBitmap = null;

        boolean hasDataOverlay   = VideoSettingSharedPreferences.readHasDateOverlay(NewPersonalSettingActivity.this);
        boolean hasTitleOverlay   = VideoSettingSharedPreferences.readHasTitleOverlay(NewPersonalSettingActivity.this);
        boolean hasImageOverlay   = VideoSettingSharedPreferences.readHasImageOverlay(NewPersonalSettingActivity.this);
        mOverlayTitle.setChecked(hasTitleOverlay);
        mOverlayImage.setChecked(hasImageOverlay);
        mOverlayDate.setChecked(hasDataOverlay);
        // The title row goes back to the placeholder text, which onPause will not store.
        mOverlayTitle.setValue(getString(R.string.settings_personal_title));
        // The picked logo is dropped above; the logo files on disk stay as they are.
        mOverlayImage.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.my_logo_1));
        mAdapter.notifyDataSetChanged();
    }
}
