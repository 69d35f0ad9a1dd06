/*
 * Lets the user choose a start and end second on a range bar over a video, previews that span, and
 * sends it to TranscodeService as a cut request. Intent extras supply the file path, the duration
 * in milliseconds and any earlier cut bounds. The range bar listener keeps the edit start, finish
 * and duration fields in step and seeks the preview. After each seek, a timer that fires once a
 * second pauses playback when it passes the end of the span. The service's local broadcast carries
 * the outcome: on success the new file is scanned, a record is inserted with bounds re-based onto
 * any earlier cut, and the activity finishes with that record id as its result.
 */
package com.belleria.video.video;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.belleria.video.BaseActivity;
import com.belleria.video.MainActivity;
import com.belleria.video.R;
import com.belleria.video.VideoApplication;
import com.belleria.video.common.MediaScanner;
import com.belleria.video.common.Utils;
import com.belleria.video.common.VideoLog;
import com.belleria.video.data.VideoPlayStatus;
import com.belleria.video.ffmpeg.FFmpeg;
import com.belleria.video.ffmpeg.ResultType;
import com.belleria.video.ffmpeg.TranscodeService;
import com.belleria.video.ui.CustomDialogFragment;
import com.belleria.video.ui.RangeSeekBar;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class MediaCutActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = "MediaCutActivity";

    private TextView mtvVideoDate, mtvVideoDuration, mtvVideoStartTime, mtvVideoEndTime, mtvNewClipDuration;
    private MediaPlayer mMediaPlayer;
    private VideoView mVideoView;
    private MediaController mVideoController;
    private ImageButton mBtnPlay;
    private LinearLayout mSeekBarLayout;
    private RangeSeekBar<Integer> mRangeSeekBar;
    private ProgressBar mProgressBar;

    private String mFileName, mFileLastModified, mFilePath, mFitPath;
    /**
     * -1 marks a value as unset: the duration stays -1 without a duration extra, and the three
     * edit fields stay -1 until the range bar first reports a change; mFitStart and mFitEnd hold
     * earlier cut bounds from the intent, or -1 when there are none.
     */
    private int mDurationInSec = -1, mEditStartInSec = -1, mEditFinishInSec = -1, mEditDurationInSec = -1, mFitStart = -1, mFitEnd = -1;
    private int mRecordertype = -1;
    private VideoPlayStatus mPlayStatus;
    private boolean bFirstTimeStop = true;

    /**
     * mTimer is non-null only while an auto-pause timer is scheduled; startAutoPauseVideo uses
     * null to decide whether to schedule a new one.
     */
    private Timer mTimer;
    private TimerTask mTimerTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getToolbarTitle().setText(R.string.media_editor);

        // The receiver is registered before any cut can start, so the service's result broadcast
        // is always heard; onDestroy unregisters it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("BROADCAST_ACTION_FFMPEG_CUTVIDEO");
        LocalBroadcastManager.getInstance(this).registerReceiver(mTranscodeReceiver, intentFilter);

        // Intent data must come first because init builds the range bar only when a duration
        // arrived, and configViews must precede configListener and init since both use the view
        // fields it fills.
        getIntentData();
        configViews();
        configListener();
        init();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_media_edit;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_media_cut_video, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem cutVideo = menu.findItem(R.id.menu_cut);
        // invalidateOptionsMenu in the result receiver makes this run again after a cut ends, so
        // the item comes back once FFmpeg is back at STOP.
        if (FFmpeg.getStatus() == FFmpeg.Status.STOP) {
            cutVideo.setEnabled(true);
        } else {
            cutVideo.setEnabled(false);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // While FFmpeg reports a CUTTING action the back press is swallowed, keeping the screen up
        // until the result broadcast arrives.
        if (FFmpeg.getAction() != FFmpeg.Action.CUTTING) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_cut) {
            if (FFmpeg.getStatus() == FFmpeg.Status.RUNNGING || FFmpeg.getStatus() == FFmpeg.Status.PREPARE) {
                Toast.makeText(this, R.string.video_transcoding, Toast.LENGTH_SHORT).show();
                return super.onOptionsItemSelected(item);
            }

            // Rejects a chosen span under 3 seconds once the bar has moved, e.g. start 10 and
            // finish 12 give a duration of 2; also rejects any video whose whole length is exactly
            // 3 seconds.
            if ((mEditDurationInSec < 3 && mEditDurationInSec != -1) || (mDurationInSec == 3)) {
                Toast.makeText(this, R.string.media_edit_video_cut_check_tip2, Toast.LENGTH_SHORT).show();
                return super.onOptionsItemSelected(item);
            }

            // -1 means the bar was never moved, and a span equal to the full length would cut
            // nothing.
            if (mEditDurationInSec == -1 || mDurationInSec == mEditDurationInSec) {
                Toast.makeText(this, R.string.media_edit_video_cut_check_tip1, Toast.LENGTH_SHORT).show();
                return super.onOptionsItemSelected(item);
            }

            // Free space must exceed 1.5 times the source size, e.g. a 200 MB source needs more
            // than 300 MB free; the item is disabled so a second tap cannot start another cut
            // until invalidateOptionsMenu re-runs onPrepareOptionsMenu.
            if (Utils.getAvailableSpaceInBytes() > new File(mFilePath).length() * 1.5) {
                item.setEnabled(false);
                startCutUpVideo();
            } else {
                Toast.makeText(VideoApplication.mContext, R.string.workshop_make_video_insufficient_space_on_device, Toast.LENGTH_SHORT).show();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void configViews() {
        mtvVideoDate = (TextView) findViewById(R.id.tv_video_date);
        mtvVideoDuration = (TextView) findViewById(R.id.tv_video_duration);
        mtvVideoStartTime = (TextView) findViewById(R.id.tv_video_start_time);
        mtvVideoEndTime = (TextView) findViewById(R.id.tv_video_end_time);
        mtvNewClipDuration = (TextView) findViewById(R.id.tv_video_new_clip_duration);
        mVideoView = (VideoView) findViewById(R.id.videoView);
        mSeekBarLayout = (LinearLayout) findViewById(R.id.seekbar_placeholder);
        mBtnPlay = (ImageButton) findViewById(R.id.play_button);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
    }

    private void configListener() {
        mBtnPlay.setOnClickListener(this);

        // At the end of playback the view pauses and rewinds to 0, so the next press of play
        // starts from the beginning.
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer player) {
                pauseVideo();
                player.seekTo(0);
            }
        });
    }

    /**
     * Status is set before the bar, labels and source are built, and playback starts last, after
     * setData has given the view a source.
     */
    private void init() {
        mPlayStatus = VideoPlayStatus.stop;
        setSeekBar();
        setData();
        playVideo();
    }

    /**
     * Called while a cut runs; unLockView in the result receiver undoes each step.
     */
    private void lockView() {
        hiddenPlayBtn();
        pauseVideo();
        mRangeSeekBar.setEnabled(false);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void unLockView() {
        showPlayBtn();
        mRangeSeekBar.setEnabled(true);
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * The bar is built only when a duration came with the intent, covering 0 to the whole seconds
     * of the video.
     */
    private void setSeekBar() {
        if (mDurationInSec != -1) {
            mRangeSeekBar = new RangeSeekBar<>(this, mFilePath);
            mRangeSeekBar.setLableDisplay(false);
            mRangeSeekBar.setRangeValues(0, mDurationInSec);
            mRangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {

                @Override
                public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, int leftValue, int rightValue) {
                    // E.g. left 5 and right 20 give a duration of 15; the seek to 5000 ms then
                    // fires onSeekComplete, which starts the auto-pause timer.
                    mEditStartInSec = leftValue;
                    mEditFinishInSec = rightValue;
                    mEditDurationInSec = mEditFinishInSec - mEditStartInSec;
                    mVideoView.seekTo(leftValue * 1000);
                    updateViewData();
                }
            });
            mSeekBarLayout.addView(mRangeSeekBar);
        }
    }

    private void setData() {
        mtvVideoDate.setText(String.format(getResources().getString(R.string.video_date), mFileLastModified));
        mtvVideoDuration.setText(String.format(getResources().getString(R.string.video_duration), Utils.getTimeString(this, mDurationInSec)));
        // On the first call the edit values are still -1, as the bar has not moved yet.
        mtvVideoStartTime.setText(String.format(getResources().getString(R.string.video_start_time), Utils.getTimeString(this, mEditStartInSec)));
        mtvVideoEndTime.setText(String.format(getResources().getString(R.string.video_end_time), Utils.getTimeString(this, mEditFinishInSec)));
        mtvNewClipDuration.setText(String.format(getResources().getString(R.string.video_new_clip_duration), Utils.getTimeString(this, mEditDurationInSec)));

        // The source and controller are set only when a path came with the intent.
        if (mFilePath != null) {

            mVideoView.setVideoURI(Uri.parse(mFilePath));
            mVideoController = new MediaController(this);
            mVideoView.setMediaController(mVideoController);
        }
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {

                // The player is kept for the auto-pause task and for release in uninit.
                mMediaPlayer = mp;
                mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

                    @Override
                    public void onSeekComplete(MediaPlayer mp) {

                        // After each seek the timer is started if the position is before the span
                        // end; playback resumes only when the player is already playing.
                        startAutoPauseVideo();
                        if (mMediaPlayer.isPlaying()) {
                            playVideo();
                        }
                    }
                });
            }
        });
    }

    private void showPlayBtn() {
        findViewById(R.id.play_button).setVisibility(View.VISIBLE);
    }

    private void hiddenPlayBtn() {
        findViewById(R.id.play_button).setVisibility(View.GONE);
    }

    private void playVideo() {
        // playVideo and pauseVideo keep mPlayStatus and the button's selected state in line with
        // the view, which onClick relies on.
        mPlayStatus = VideoPlayStatus.play;
        mBtnPlay.setSelected(true);
        mVideoView.start();
    }

    private void pauseVideo() {
        mPlayStatus = VideoPlayStatus.pause;
        mBtnPlay.setSelected(false);
        mVideoView.pause();
    }

    private void showMediaCutErrorMessage() {
        CustomDialogFragment dialog = new CustomDialogFragment();
        // Both callbacks are empty, so the dialog only informs the user.
        dialog.setText(new CustomDialogFragment.DialogListener() {

                           @Override
                           public void onConfirm() {
                           }

                           @Override
                           public void onCancel() {
                           }
                       }, R.string.dialog_media_edit_video_cut_error_title,
                R.string.dialog_media_edit_video_cut_error_msg,
                R.string.confirm, R.string.cancel);
        dialog.show(getSupportFragmentManager(), "Dialog");
    }

    /**
     * Refreshes only the three span labels; the date and total duration labels keep the text set
     * in setData.
     */
    private void updateViewData() {
        mtvVideoStartTime.setText(String.format(getResources().getString(R.string.video_start_time), String.valueOf(Utils.getTimeString(this, mEditStartInSec))));
        mtvVideoEndTime.setText(String.format(getResources().getString(R.string.video_end_time), String.valueOf(Utils.getTimeString(this, mEditFinishInSec))));
        mtvNewClipDuration.setText(String.format(getResources().getString(R.string.video_new_clip_duration), String.valueOf(Utils.getTimeString(this, mEditDurationInSec))));
    }

    /**
     * Sends the source name and path plus start and duration in seconds as a CUTUPVIDEO request;
     * the result returns through mTranscodeReceiver.
     */
    private void startCutUpVideo() {
        lockView();

        Intent intent = new Intent(this, TranscodeService.class);

        intent.setAction("CUTUPVIDEO");
        intent.putExtra("source_name", mFileName);
        intent.putExtra("source_path", mFilePath);
        intent.putExtra("start", mEditStartInSec);
        intent.putExtra("duration", mEditDurationInSec);
        intent.setPackage(getPackageName());
        // From Android O the service is started as a foreground service through the application
        // context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            VideoApplication.mContext.startForegroundService(intent);
        } else {
            VideoApplication.mContext.startService(intent);
        }
    }

    private BroadcastReceiver mTranscodeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("BROADCAST_ACTION_FFMPEG_CUTVIDEO")) {
                // A broadcast without a result extra counts as UNEXPECTED_ERROR.
                int result = intent.getIntExtra("transcode_result", ResultType.UNEXPECTED_ERROR);
                if (result == ResultType.SUCCESS) {

                    String dest = intent.getStringExtra("transcode_destination_path");
                    final File file = new File(dest);
                    if (file.exists()) {
                        // The record is inserted only once the scanner reports that it has
                        // finished with the new file.
                        new MediaScanner(MediaCutActivity.this, file, new MediaScanner.VideoMediaScanListener() {

                            @Override
                            public void onScanFinish() {
                                // With no earlier bounds, the new bounds are the chosen span.
                                // Otherwise the source is itself a clip starting at mFitStart, so
                                // the span is offset: mFitStart 10, edit start 5 and duration 8
                                // give end 23 and start 15. The end is computed first because it
                                // needs the old mFitStart.
                                if (mFitStart == -1 && mFitEnd == -1) {
                                    mFitStart = mEditStartInSec;
                                    mFitEnd = mEditFinishInSec;
                                } else {
                                    //re-fit media editor
                                    mFitEnd = mFitStart + mEditStartInSec + mEditDurationInSec;
                                    mFitStart = mFitStart + mEditStartInSec;
                                }
                                long addedId = Utils.insertVideo(MediaCutActivity.this, file, mFitPath, mFitStart, mFitEnd, mRecordertype, 1);
                                // insertVideo returning -1 is treated as failure.
                                if (addedId != -1) {
                                    Intent intent = new Intent(MediaCutActivity.this, MainActivity.class);
                                    intent.putExtra("videoid", addedId);
                                    MediaCutActivity.this.setResult(Activity.RESULT_OK, intent);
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
                // Runs on every outcome of this broadcast; on success it runs as soon as the scan
                // is started, before onScanFinish.
                unLockView();
            }
        }
    };

    private void getIntentData() {
        mFileName = (String) getIntent().getStringExtra("videoitem");
        mFileLastModified = (String) getIntent().getStringExtra("videolastmodifieddate");
        mFilePath = (String) getIntent().getStringExtra("videopath");
        mFitPath = getIntent().getStringExtra("fitpath");
        mFitStart = getIntent().getIntExtra("videocutstart", -1);
        mFitEnd = getIntent().getIntExtra("videocutend", -1);
        // The extra is in milliseconds and is rounded down to whole seconds, e.g. 65900 becomes
        // 65; a missing extra leaves -1, so no range bar is built.
        long duration = (long) getIntent().getLongExtra("videoduration", -1);
        if (duration != -1) {
            mDurationInSec = (int) Math.floor((float) duration / 1000);
        }
        mRecordertype = getIntent().getIntExtra("videorecordertype", -1);
    }

    /**
     * Builds the task for the timer thread: it reads the player position and, once it reaches the
     * span end in milliseconds, pauses on the UI thread and clears the timer;
     * IllegalStateException from the player is only logged.
     */
    public void initializeAutoPauseTask() {
        mTimerTask = new TimerTask() {

            @Override
            public void run() {
                if (mMediaPlayer != null) {
                    try {
                        int position = mMediaPlayer.getCurrentPosition();
                        if (!Thread.currentThread().isInterrupted()) {
                            // E.g. start 5 and duration 10 stop playback at 15000 ms or later,
                            // checked once a second.
                            if (position >= mEditStartInSec * 1000 + mEditDurationInSec * 1000) {
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        pauseVideo();
                                        // Cancelling the timer ends its thread, and clearing
                                        // mTimer lets startAutoPauseVideo schedule a fresh timer
                                        // after the next seek.
                                        if (mTimer != null) mTimer.cancel();
                                        mTimer = null;
                                    }
                                });
                            }
                        }
                    } catch (IllegalStateException e) {
                        VideoLog.e(TAG, "[initializeAutoPauseTask]" + e.toString());
                    }
                }
            }
        };
    }

    private void startAutoPauseVideo() {
        VideoLog.d(TAG, "[startAutoPauseVideo]");
        // Schedules the timer only when a player exists, the position is before the span end and
        // no timer is running, with no initial delay and a 1000 ms period; before the bar moves
        // the end is -1000 + -1000 = -2000, so no timer starts.
        if ((mMediaPlayer != null) && (mMediaPlayer.getCurrentPosition() < mEditStartInSec * 1000 + mEditDurationInSec * 1000)) {
            if (mTimer == null) {
                initializeAutoPauseTask();
                mTimer = new Timer();
                mTimer.schedule(mTimerTask, 0, 1000);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The action follows mPlayStatus, and playVideo or pauseVideo then sets the selected state
        // outright; in the initial stop status neither branch runs.
        v.setSelected(!v.isSelected());
        if ((v == mBtnPlay) && (mPlayStatus == VideoPlayStatus.pause)) {
            playVideo();
        } else if ((v == mBtnPlay) && (mPlayStatus == VideoPlayStatus.play)) {
            pauseVideo();
        }
    }

    @Override
    protected void onDestroy() {
        // The timer is stopped and the player released before the receiver is removed.
        uninit();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mTranscodeReceiver);
        super.onDestroy();
    }

    /**
     * Clears both fields after stopping them, so repeated calls do nothing.
     */
    private void uninit() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
}
