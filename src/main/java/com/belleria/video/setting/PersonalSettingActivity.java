/*
 * Shows the stored personal title and round logo and switches between a view mode and an edit
 * mode. The edit button copies the title into the editor and reveals the save and add-logo
 * controls; picking an image decodes it into two circular bitmaps, shows one and enters edit mode.
 * Save writes both bitmaps as PNGs in the video process folder, stores the title and the image URI
 * in VideoSettingSharedPreferences and returns to view mode. init reads the stored title and the
 * saved preview file on start, and the menu's default item resets the stored settings.
 */
package com.belleria.video.setting;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belleria.video.BaseActivity;
import com.belleria.video.R;
import com.belleria.video.common.Constant;
import com.belleria.video.common.FileManager;
import com.belleria.video.common.PixelUtil;
import com.belleria.video.common.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class PersonalSettingActivity extends BaseActivity {

    /**
     * Fallback size in dp used for the sample size while mLogo has not been laid out yet.
     */
    private static final int DEFAULT_LOGO_WIDTH_DP = 187;
    private static final int DEFAULT_LOGO_HEIGHT_DP = 187;

    private ImageView mLogo;
    private ImageView mAddLogo;
    private TextView mTips;
    private TextView mTitle;
    private TextView mEditTitle;
    private Button mEditButton;
    private Button mSaveButton;

    /**
     * URI of the last picked image, written to preferences on save when both PNG files were
     * written.
     */
    private Uri mImgUri = null;
    /**
     * mOverlayBitmap is saved as mylogo.png and mPreviewBitmap, the one shown in mLogo, as
     * mylogo_preview.png; both are null until an image is decoded.
     */
    private Bitmap mOverlayBitmap = null;
    private Bitmap mPreviewBitmap = null;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_personal_setting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getToolbarTitle().setText(R.string.drawer_menu_personal_setting);
        configViews();
        configListener();
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void configViews() {
        mLogo = (ImageView) findViewById(R.id.iv_mylogo);
        mAddLogo = (ImageView) findViewById(R.id.iv_add_logo);
        mTips = (TextView) findViewById(R.id.tv_personal_tips);
        mTitle = (TextView) findViewById(R.id.tv_mytitle);
        mEditTitle = (EditText) findViewById(R.id.et_mytitle);
        mEditButton = (Button) findViewById(R.id.editButton);
        mSaveButton = (Button) findViewById(R.id.saveButton);
    }

    private void configListener() {
        mAddLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImage();
            }
        });

        mEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The editor starts from the shown title, so saving without typing keeps it.
                mEditTitle.setText(mTitle.getText());
                openEditorView();
            }
        });

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isFileSaved = saveBitmapToFile();
                // The title is written and shown only when its trimmed text is non-empty and is
                // not the placeholder; e.g. clearing the field and saving keeps the previous title
                // on screen and in storage.
                if (!getResources().getString(R.string.settings_personal_title).equals(mEditTitle.getText().toString().trim())
                        && !TextUtils.isEmpty(mEditTitle.getText().toString().trim())) {
                    VideoSettingSharedPreferences.writePersonalTitle(PersonalSettingActivity.this,
                            mEditTitle.getText().toString());
                    mTitle.setText(mEditTitle.getText());
                }

                // The logo URI is recorded only when both PNG files were written.
                if (isFileSaved) {
                    VideoSettingSharedPreferences.writePersonalLogo(PersonalSettingActivity.this, mImgUri.toString());
                }

                closeEditorView();
            }
        });
    }

    private void init() {
        String imgPath = VideoSettingSharedPreferences.readPersonalLogo(PersonalSettingActivity.this);
        String title = VideoSettingSharedPreferences.readPersonalTitle(PersonalSettingActivity.this);
        // "NONE" is read back when nothing was stored, leaving the layout's default text and
        // image.
        if (!title.equals("NONE")) {
            mTitle.setText(title);
        }
        if (!imgPath.equals("NONE")) {
            // The logo is restored from the saved preview PNG, not from the stored URI.
            showPreviewFromFile(new File(FileManager.getVideoProcessFolder(), "mylogo_preview.png"));
        }
    }

    /**
     * Resets what is stored and shown and drops a picked logo; the files on disk are left
     * unchanged.
     */
    private void resetTodefault(){
        VideoSettingSharedPreferences.clearPersonalSetting(PersonalSettingActivity.this);
        mImgUri = null;
        mOverlayBitmap = null;
        mPreviewBitmap = null;
        mTitle.setText(R.string.settings_personal_title);
        mLogo.setImageDrawable(ContextCompat.getDrawable(PersonalSettingActivity.this, R.drawable.my_logo_1));
    }

    private void pickImage() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, Constant.SELECT_IMAGE);
    }

    /**
     * Edit mode: editor, save button and add-logo control appear, the title text and tips hide,
     * and the logo is dimmed to half opacity.
     */
    private void openEditorView() {
        mEditTitle.setVisibility(View.VISIBLE);
        mTitle.setVisibility(View.GONE);
        mEditButton.setVisibility(View.GONE);
        mSaveButton.setVisibility(View.VISIBLE);
        mAddLogo.setVisibility(View.VISIBLE);
        mTips.setVisibility(View.GONE);
        mLogo.setAlpha(0.5f);
    }

    /**
     * View mode: the reverse of openEditorView, with the logo at full opacity.
     */
    private void closeEditorView() {
        mEditTitle.setVisibility(View.GONE);
        mTitle.setVisibility(View.VISIBLE);
        mEditButton.setVisibility(View.VISIBLE);
        mSaveButton.setVisibility(View.GONE);
        mAddLogo.setVisibility(View.GONE);
        mLogo.setAlpha(1f);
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
    public void onDestroy() {
        super.onDestroy();
        // Recycling frees the pixel memory of the bitmaps this activity created.
        if (mOverlayBitmap != null) {
            mOverlayBitmap.recycle();
        }
        if (mPreviewBitmap != null) {
            mPreviewBitmap.recycle();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        if (requestCode == Constant.SELECT_IMAGE) {
            if (resultCode == RESULT_OK) {
                // Edit mode is opened after a pick so the new logo can be saved with the Save
                // button.
                mImgUri = imageReturnedIntent.getData();
                setBitmapFromUri(imageReturnedIntent.getData());
                openEditorView();
            }
        }
    }

    /**
     * Decodes the picked image at reduced size and builds both circle bitmaps from it, showing the
     * preview one. Returns false for a null uri, when Utils.calculateBitmapSampleSize yields -1,
     * or if the stream can't be opened.
     */
    private boolean setBitmapFromUri(Uri uri) {

        if (uri == null) {
            return false;
        }

        int sampleSize;

        // Before layout mLogo reports 0x0, so the 187dp default sets the target; once measured,
        // the view's own size drives the sample size. The fallback applies only when both sides
        // are zero.
        if (mLogo.getHeight() == 0 && mLogo.getWidth() == 0) {
            sampleSize = Utils.calculateBitmapSampleSize(this, uri, PixelUtil.dpToPx(this, DEFAULT_LOGO_WIDTH_DP),
                    PixelUtil.dpToPx(this, DEFAULT_LOGO_HEIGHT_DP));
        } else {
            sampleSize = Utils.calculateBitmapSampleSize(this, uri, mLogo.getWidth(), mLogo.getHeight());
        }
        if (sampleSize == -1) {
            return false;
        }

        try {
            InputStream input = this.getContentResolver().openInputStream(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            Bitmap origin = BitmapFactory.decodeStream(input, null, options);
            mPreviewBitmap = Utils.getCircleBitmap(origin);
            // Both circles come from the same decoded bitmap; the second uses the getCircleBitmap
            // overload taking 120.
            mOverlayBitmap = Utils.getCircleBitmap(origin, 120);
            mLogo.setImageBitmap(mPreviewBitmap);
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns true when the file is missing, leaving the current image unchanged; false only if
     * decoding or setting the image throws.
     */
    private boolean showPreviewFromFile(File file) {
        try {
            if (file.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                mLogo.setImageBitmap(bitmap);
            }
            return true;
        } catch (Exception e) {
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
}
