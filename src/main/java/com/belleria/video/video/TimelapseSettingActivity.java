/*
 * Lets the user pick a frame rate for a time-lapse clip and hands the source file to
 * TimelapseService for encoding. onCreate reads the intent extras, finds the views, hooks up the
 * seek bar, registers a local receiver and fills in the starting values. After that the seek bar
 * drives setFramerate and updateView, which work out the new clip length from the frame count. The
 * OK menu item starts the service, and the receiver, registered in onCreate and removed in
 * onDestroy, handles the result broadcast: it scans and inserts the new video and returns its id,
 * or shows an error dialog. The shared FFmpeg status and action gate both the menu item and the
 * back key.
 */
package com.belleria.video.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belleria.video.BaseActivity;
import com.belleria.video.MainActivity;
import com.belleria.video.R;
import com.belleria.video.common.MediaScanner;
import com.belleria.video.common.Utils;
import com.belleria.video.ffmpeg.FFmpeg;
import com.belleria.video.ffmpeg.ResultType;
import com.belleria.video.ui.CustomDialogFragment;

import java.io.File;

/**
 * A simple activity, handle workshop and make video at time lapse(Media repair)
 */
public class TimelapseSettingActivity extends BaseActivity {

    private ProgressBar mProgressBar;
    private SeekBar mSeekBar;

    //views
    private TextView mtvVideoDate;
    private TextView mtvVideoDuration;
    private TextView mtvVideoStartTime;
    private TextView mtvVideoEndTime;
    private TextView mtvNewClipDuration;
    private TextView mtvFrameRate;
    private ImageView miv_thumbnail;

    private int mEditDurationInSec = -1;
    private int mRecordertype = -1;

    //video info
    private String mFileName;
    private String mFilePath;
    private String mThumbPath;
    /**
     * Output rate chosen on the seek bar; 0.5 is the starting value set in setData and the only
     * fraction setFramerate produces.
     */
    private float mFrameRate;
    /**
     * Parsed from the numeric extension of mFileName in setData; updateView multiplies or divides
     * it by the rate to get the clip length passed to Utils.getTimeString.
     */
    private int mFrame;//count of all frame


    @Override
    protected int getLayoutId() {
        return R.layout.activity_timelapse_setting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getToolbarTitle().setText(R.string.workshop);
        getIntentData();
        configViews();
        configListener();
        configBroadcast();
        setData();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_timelapse_setting, menu);
        return true;
    }

    /**
     * Enables OK only while FFmpeg reports STOP; the result receiver calls invalidateOptionsMenu
     * so this runs again and the item is enabled again once FFmpeg is back at STOP.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);
        MenuItem menuItem = menu.findItem(R.id.menu_item_ok);
        if (FFmpeg.getStatus() == FFmpeg.Status.STOP) {
            menuItem.setEnabled(true);
        } else {
            menuItem.setEnabled(false);
        }
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_ok) {
            // A job that is preparing or running only gets a toast, so a second encode is not
            // started from this screen.
            if (FFmpeg.getStatus() == FFmpeg.Status.RUNNGING || FFmpeg.getStatus() == FFmpeg.Status.PREPARE) {
                Toast.makeText(this, R.string.video_transcoding, Toast.LENGTH_SHORT).show();
            } else {
                File originalFile = new File(mFilePath);
                // Free space must exceed one and a half times the source size, so a 100 MB source
                // needs more than 150 MB free.
                if (Utils.getAvailableSpaceInBytes() > originalFile.length() * 1.5) {
                    // Disabling the item blocks repeat taps until invalidateOptionsMenu
                    // re-evaluates it in onPrepareOptionsMenu.
                    item.setEnabled(false);
                    startTransoding();
                } else {
                    Toast.makeText(this, R.string.workshop_make_video_insufficient_space_on_device, Toast.LENGTH_SHORT).show();
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        //Can't back at transcoding
        if (FFmpeg.getAction() != FFmpeg.Action.IMAGETOFILE) {
            super.onBackPressed();
        }
    }

    /**
     * Missing extras leave the strings null and the recorder type at -1; mFileName must be present
     * because setData parses its extension.
     */
    private void getIntentData() {
        mFileName = getIntent().getStringExtra("videoitem");
        mFilePath = getIntent().getStringExtra("videopath");
        mThumbPath = getIntent().getStringExtra("thumb_path");
        mRecordertype = getIntent().getIntExtra("videorecordertype", -1);
    }

    private void configViews() {

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mSeekBar = (SeekBar) findViewById(R.id.seekBar);
        miv_thumbnail = (ImageView) findViewById(R.id.iv_thumbnail);
        mtvVideoDate = (TextView) findViewById(R.id.tv_video_date);
        mtvVideoDuration = (TextView) findViewById(R.id.tv_video_duration);
        mtvVideoStartTime = (TextView) findViewById(R.id.tv_video_start_time);
        mtvVideoEndTime = (TextView) findViewById(R.id.tv_video_end_time);
        mtvNewClipDuration = (TextView) findViewById(R.id.tv_video_new_clip_duration);
        mtvFrameRate = (TextView) findViewById(R.id.tv_timelapse_frame_rate);
    }

    private void configListener() {

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every change, from the user or from code, remaps the rate and then refreshes the
                // rate and clip-length labels.
                setFramerate(progress);
                updateView();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private void configBroadcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("BROADCAST_ACTION_FFMPEG_IMAGETOVIDEO");
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalReceiver, filter);
    }

    private void updateView() {
        int clipDuration;
        // The half rate is handled on its own because the int cast below would turn 0.5 into 0; it
        // doubles the frame count instead, so 120 frames give 240.
        if(mFrameRate == 0.5f){
            mtvFrameRate.setText(String.format(getString(R.string.settings_timelapse_framerate), 2, 1));
            clipDuration = mFrame * 2;
        }else{
            // Other rates format as (1, rate) against (2, 1) for the half rate, and the division
            // truncates, so 120 frames at 5 give 24 and 100 frames at 30 give 3.
            mtvFrameRate.setText(String.format(getString(R.string.settings_timelapse_framerate), 1, (int) mFrameRate / 1));
            clipDuration = mFrame / (int)mFrameRate;
        }

        mtvNewClipDuration.setText(String.format(getResources().getString(R.string.video_new_clip_duration), Utils.getTimeString(this, (int) clipDuration)));
    }

    private void lockView() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void unLockView() {
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Maps seek bar steps 0 to 8 onto 0.5, 1, 2, 3, 5, 10, 15, 20 and 30; any other step leaves
     * mFrameRate at its previous value.
     */
    private void setFramerate(int value){
        switch (value){
            case 0:
                mFrameRate = 0.5f;break;
            case 1:
                 mFrameRate =1;break;
            case 2:
                 mFrameRate =2;break;
            case 3:
                 mFrameRate =3;break;
            case 4:
                 mFrameRate =5;break;
            case 5:
                 mFrameRate =10;break;
            case 6:
                 mFrameRate =15;break;
            case 7:
                mFrameRate =20;break;
            case 8:
                mFrameRate =30;break;

        }
    }
    /**
     * The duration, start and end labels get the time string for -1 rather than real values, while
     * the rate label and clip length start at the half rate, matching the 0.5 branch in
     * updateView.
     */
    private void setData() {
        Bitmap bitmap = BitmapFactory.decodeFile(mThumbPath);
        miv_thumbnail.setImageBitmap(bitmap);
        mtvVideoDate.setText(String.format(getString(R.string.video_date), mFileName));
        mtvVideoDuration.setText(String.format(getString(R.string.video_duration), Utils.getTimeString(this, -1)));
        mtvVideoStartTime.setText(String.format(getString(R.string.video_start_time), Utils.getTimeString(this, -1)));
        mtvVideoEndTime.setText(String.format(getString(R.string.video_end_time), Utils.getTimeString(this, -1)));
        // A non-numeric extension makes parseInt throw NumberFormatException, so the file name
        // must end in the frame count.
        mFrame = Integer.parseInt(Utils.getExtension(mFileName));
        mFrameRate = 0.5f;
        mtvFrameRate.setText(String.format(getString(R.string.settings_timelapse_framerate), 2, 1));
        mtvNewClipDuration.setText(String.format(getResources().getString(R.string.video_new_clip_duration), Utils.getTimeString(this, (int) mFrame * 2)));
    }

    /**
     * Sends the source path and current rate to TimelapseService under the FILE_TO_IMAGE action;
     * the result comes back through mLocalReceiver, not as a return value.
     */
    private void startTransoding() {
        lockView();
        Intent intent = new Intent(getApplicationContext(), TimelapseService.class);
        intent.setAction("FILE_TO_IMAGE");
        intent.putExtra("source_path", mFilePath);
        intent.putExtra("framerate",mFrameRate);
        intent.setPackage(getPackageName());

        // From API 26 a service started with startForegroundService must call startForeground
        // promptly, so the plain call is kept for older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in configBroadcast so the receiver is dropped together with
        // the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalReceiver);
        super.onDestroy();
    }

    private BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("BROADCAST_ACTION_FFMPEG_IMAGETOVIDEO")) {
                // A missing result extra counts as UNEXPECTED_ERROR and takes the error path.
                int transcodeResult = intent.getIntExtra("transcode_result", ResultType.UNEXPECTED_ERROR);
                //transcode success
                if (transcodeResult == ResultType.SUCCESS) {
                    String destinationPath = intent.getStringExtra("transcode_destination_path");
                    //check destination file exist.
                    final File destinationFile = new File(destinationPath);
                    if (destinationFile.exists()) {

                        // The video is inserted only inside the scan callback, and a -1 id from
                        // Utils.insertVideo is treated as failure.
                        MediaScanner scanner = new MediaScanner(TimelapseSettingActivity.this, destinationFile, new MediaScanner.VideoMediaScanListener() {
                            @Override
                            public void onScanFinish() {
                                long videoID = Utils.insertVideo(TimelapseSettingActivity.this, destinationFile, null, -1, -1, 31,0);

                                if (videoID != -1) {
                                    Intent intent = new Intent(TimelapseSettingActivity.this, MainActivity.class);
                                    intent.putExtra("videoid", videoID);//return workShop video id to play it.
                                    // The caller receives the new id under videoid with RESULT_OK
                                    // before this activity finishes.
                                    TimelapseSettingActivity.this.setResult(RESULT_OK, intent);
                                    finish();
                                } else {
                                    showMediaCutErrorMessage();
                                }
                                invalidateOptionsMenu();
                            }
                        });

                    } else {
                        showMediaCutErrorMessage();
                        invalidateOptionsMenu();
                    }
                } else {
                    showMediaCutErrorMessage();
                    invalidateOptionsMenu();
                }
                // Hides the progress bar for every outcome; on the success path this runs right
                // after the MediaScanner is constructed, not inside onScanFinish.
                unLockView();
            }

        }
    };

    /**
     * Both listener callbacks are empty, so neither button triggers any further work here.
     */
    private void showMediaCutErrorMessage() {
        CustomDialogFragment customDialogFragment = new CustomDialogFragment();
        customDialogFragment.setText(new CustomDialogFragment.DialogListener() {
            @Override
            public void onConfirm() {

            }

            @Override
            public void onCancel() {

            }
        }, R.string.workshop_make_video_error_title, R.string.workshop_make_video_error_message, R.string.confirm, R.string.cancel);
        customDialogFragment.show(getSupportFragmentManager(), "Dialog");
    }

}
