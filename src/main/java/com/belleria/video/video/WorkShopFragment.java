/*
 * Implements a workshop screen hosted in a ViewPager. Users pick video clips into the shared
 * VideoGroup list, which is shown in a three-column grid and previewed in a CustomVideoView2. They
 * can toggle heart-rate, power, speed, logo/title/date and audio options, then start a
 * TranscodeService "CONCAT" job. Overlay choices live only as the buttons' selected states until
 * startTranscoding copies them into VideoGroup. Almost every action that changes data first checks
 * FFmpeg.getStatus() and refuses with a warning while it is RUNNGING or PREPARE. During the job
 * lockView disables the controls; the owner then feeds updateTranscodePercent and finally calls
 * unLockView with a result code.
 */
package com.belleria.video.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;

import com.belleria.video.BaseFragment;
import com.belleria.video.R;
import com.belleria.video.adapter.GridViewAdapter;
import com.belleria.video.common.Constant;
import com.belleria.video.common.FileManager;
import com.belleria.video.common.Utils;
import com.belleria.video.data.VideoGroup;
import com.belleria.video.data.VideoItem;
import com.belleria.video.data.VideoPlayStatus;
import com.belleria.video.ffmpeg.FFmpeg;
import com.belleria.video.ffmpeg.ResultType;
import com.belleria.video.ffmpeg.TranscodeService;
import com.belleria.video.setting.VideoSettingSharedPreferences;
import com.belleria.video.ui.CustomDialogFragment;
import com.belleria.video.ui.CustomVideoView2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements VideoFragment.FragmentStatus so the pager host can notify page switches; leaving the
 * page only pauses playback, and returning to it does nothing.
 */
public class WorkShopFragment extends BaseFragment implements View.OnClickListener, VideoFragment.FragmentStatus {
    private static final String TAG = WorkShopFragment.class.getSimpleName();
    private View mView;
    private RecyclerView mRecyclerview;
    private AnimationDrawable mFrameAnim;
    private TextView tvTranscodeLoading = null;
    private Context mContext;
    /**
     * Index of the clip after the one last started: playVideo(position) sets it to position + 1,
     * initPlayVideo sets it to 0 and resets set it to -1.
     */
    private int mtrack = -1;
    private ImageButton mButtonCancel, mButtonDelete;
    /**
     * Clips currently marked by long press; the ll_function_menu bar is shown as soon as one is
     * added and hidden when the list empties.
     */
    private List<VideoItem> mItemSelectedList = new ArrayList<>();
    private static final int REQUEST_CODE_PICK_VIDEO = 1000;
    private ImageButton mBtnLoadClip, mBtnPlay, mBtnAddHr, mBtnAddPower, mBtnAddSpeed, mBtnAddLogo,
            mBtnMute, mBtnClearAll, mBtnAddAudio;
    private ArrayList<VideoItem> mVideoTrackList = new ArrayList<>();
    private ViewPager mViewPager = null;
    private ImageView mIvLoading;
    /**
     * Holds the CONCAT intent from the moment startTranscoding starts the service until
     * stopTranscoding stops it; null at all other times.
     */
    private Intent IntentTranscodeService = null;
    private int mVideoPosition = 0;

    private CustomVideoView2 mVideoView;
    private MediaController mVideoController;
    /**
     * These overlay flags and the title and logo values below are read from
     * VideoSettingSharedPreferences in every onResume; title and logo use the string "NONE" to
     * mean no custom value.
     */
    private boolean has_video_date_overlay = false;
    private boolean has_title_overlay = false;
    private boolean has_image_overlay = false;
    private String mTitle = null;
    private String mLogoPath = null;

    private ImageView iv_power, iv_hr, iv_speed_cadence, iv_slope, iv_PersonalLogo;
    private TextView tv_video_date, tv_personal_title;
    private GridViewAdapter mAdapter;

    /**
     * Toggles the multi-select mark on a grid cell whose position is read from the
     * R.id.tag_position tag on the item view. While FFmpeg is RUNNGING or PREPARE it returns
     * false, so the long press is not consumed and nothing changes.
     */
    private View.OnLongClickListener mItemLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (FFmpeg.getStatus() != FFmpeg.Status.RUNNGING && FFmpeg.getStatus() != FFmpeg.Status.PREPARE) {
                int position = (int) v.getTag(R.id.tag_position);
                boolean currentMode = mAdapter.isItemSelected(position);
                mAdapter.setItemSelected(position, !currentMode);
                mAdapter.notifyItemChanged(position);
                VideoItem item = mAdapter.getItem(position);
                // currentMode is the state before the toggle, so false here means the item has
                // just become selected.
                if (!currentMode) {
                    addMultipleOptions(item);
                } else {
                    removeMultipleOptions(item);
                }
                return true;
            } else {
                return false;
            }
        }
    };

    /**
     * Plays the tapped clip from its start; taps are ignored silently, with no warning, while
     * transcoding is running or preparing.
     */
    private View.OnClickListener mItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (FFmpeg.getStatus() != FFmpeg.Status.RUNNGING && FFmpeg.getStatus() != FFmpeg.Status.PREPARE) {
                int position = (int) v.getTag(R.id.tag_position);
                playVideo(position);
            }
        }
    };

    /**
     * Starts transcoding with all of startTranscoding's checks, but without the free-space check
     * done in onOptionsItemSelected.
     */
    private View.OnClickListener mMenuButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startTranscoding();
        }
    };

    /**
     * The container is cast to ViewPager, so this fragment must sit directly in one; the pager is
     * kept so the error dialog can switch pages. configViews must run here, before configListener
     * in onActivityCreated, because the listeners need the looked-up views.
     */
    @Override
    protected void initView(View rootView, ViewGroup viewGroup, Bundle savedInstanceState) {
        mView = rootView;
        mViewPager = (ViewPager) viewGroup;
        configViews();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_work_shop;
    }

    @Override
    public void onResumeFragment() {
    }

    @Override
    public void onPauseFragment() {
        pauseVideo();
    }

    public static WorkShopFragment newInstance() {

        return new WorkShopFragment();
    }

    /**
     * Rebuilds the layout manager and adapter over the live VideoGroup list. It is used when the
     * grid goes from empty to non-empty or is cleared, rather than relying on item-level
     * notifications.
     */
    private void reflashAdapterView() {
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, Constant.DEFAULT_GRID_SPAN_COUNT);
        mRecyclerview.setLayoutManager(gridLayoutManager);
        mAdapter = new GridViewAdapter(mContext, VideoGroup.getVideoGroup().getVideoList(),
                mItemClickListener,
                mItemLongClickListener);
        mRecyclerview.setAdapter(mAdapter);
    }

    /**
     * Called when the job ends. Code 1 resets VideoGroup and clears every clip and toggle. Any
     * other code keeps the clips, re-enables the buttons and shows an error dialog. Playback stays
     * stopped in both cases, because lockView called stopPlayback.
     */
    public void unLockView(int code) {
        enableLoadClip();
        showPlayBtn();
        stopLoadingAnim();
        clearVideoFrame();
        if (code == ResultType.SUCCESS) {
            VideoGroup.reset();
            clearDataAndResetView();
        } else {
            enableViewButton();
            showMakeVideoError(code);
        }
    }

    /**
     * Stops the service with the intent kept by startTranscoding; a second call does nothing,
     * because the field is nulled.
     */
    public void stopTranscoding() {
        if (IntentTranscodeService != null) {
            mContext.stopService(IntentTranscodeService);
            IntentTranscodeService = null;
        }

    }

    /**
     * The format_percentage resource must take a single integer argument; the text view comes from
     * configViews, so it must not be called before the view exists.
     */
    public void updateTranscodePercent(int percent) {
        // Nothing to show before the view is set up.
        if (tvTranscodeLoading == null) return;
        tvTranscodeLoading.setText(String.format(getResources().getString(R.string.format_percentage), percent));
    }

    /**
     * Adds a picked clip to the shared group. If the grid was empty, the adapter is rebuilt;
     * otherwise the new last position is notified. Then the buttons are enabled and preview starts
     * at clip 0 unless something is already playing. While transcoding, the clip is not added and
     * a warning is shown.
     */
    private void insertVideoItem(VideoItem videoItem) {
        if (FFmpeg.getStatus() != FFmpeg.Status.RUNNGING && FFmpeg.getStatus() != FFmpeg.Status.PREPARE) {
            if (mAdapter.getItemCount() > 0) {
                VideoGroup.getVideoGroup().addVideo(videoItem);
                mAdapter.notifyItemInserted(VideoGroup.getVideoGroup().size() - 1);
            } else {
                VideoGroup.getVideoGroup().addVideo(videoItem);
                reflashAdapterView();
            }

            enableViewButton();
            initPlayVideo();
        } else {
            showFFmpegWarnning();
        }
    }

    /**
     * Public reset used from outside. It restores the idle view, calls VideoGroup.reset() and
     * empties the list, but only when FFmpeg is neither RUNNGING nor PREPARE.
     */
    public void cleanData() {
        if (FFmpeg.getStatus() != FFmpeg.Status.RUNNGING && FFmpeg.getStatus() != FFmpeg.Status.PREPARE) {
            enableLoadClip();
            showPlayBtn();
            stopLoadingAnim();
            clearVideoFrame();
            VideoGroup.reset();
            clearDataAndResetView();

        } else {
            showFFmpegWarnning();
        }
    }

    /**
     * Refreshes the grid when an entry has already been appended to VideoGroup elsewhere. It
     * notifies only the last index, so it assumes exactly one new item. Unlike insertVideoItem, it
     * also hides the ll_none_data placeholder.
     */
    public void updateView() {
        if (FFmpeg.getStatus() != FFmpeg.Status.RUNNGING && FFmpeg.getStatus() != FFmpeg.Status.PREPARE) {
            if (mAdapter.getItemCount() > 0) {
                mAdapter.notifyItemInserted(VideoGroup.getVideoGroup().size() - 1);
            } else {
                reflashAdapterView();
            }

            enableViewButton();
            initPlayVideo();
            mView.findViewById(R.id.ll_none_data).setVisibility(View.GONE);
        } else {
            showFFmpegWarnning();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mContext is the host activity; it is used for services, dialogs, toasts and preferences
        // throughout.
        mContext = getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Rereading here makes settings changed on another screen apply to the next logo toggle or
     * transcoding run. Overlays that are already visible are not redrawn until the logo button is
     * toggled again.
     */
    @Override
    public void onResume() {
        super.onResume();
        has_video_date_overlay = VideoSettingSharedPreferences
                .readHasDateOverlay(mContext);
        has_title_overlay = VideoSettingSharedPreferences
                .readHasTitleOverlay(mContext);
        has_image_overlay = VideoSettingSharedPreferences
                .readHasImageOverlay(mContext);
        mTitle = VideoSettingSharedPreferences.readPersonalTitle(mContext);
        mLogoPath = VideoSettingSharedPreferences.readPersonalLogo(mContext);
    }

    /**
     * Binds every view once per view creation. The iv_loading background must be an
     * AnimationDrawable, or the cast fails. The MediaController is anchored to the video view so
     * its controls appear over the preview.
     */
    private void configViews() {
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, Constant.DEFAULT_GRID_SPAN_COUNT);
        mRecyclerview = (RecyclerView) mView.findViewById(R.id.gridview);
        mRecyclerview.setLayoutManager(gridLayoutManager);
        mAdapter = new GridViewAdapter(mContext, VideoGroup.getVideoGroup().getVideoList(),
                mItemClickListener,
                mItemLongClickListener);
        mRecyclerview.setAdapter(mAdapter);

        iv_power = (ImageView) mView.findViewById(R.id.iv_power);
        iv_hr = (ImageView) mView.findViewById(R.id.iv_heartrate);
        iv_speed_cadence = (ImageView) mView.findViewById(R.id.iv_speed_cadence);
        iv_slope = (ImageView) mView.findViewById(R.id.iv_slope);
        iv_PersonalLogo = (ImageView) mView.findViewById(R.id.iv_personallogo);

        tv_video_date = (TextView) mView.findViewById(R.id.tv_video_date);
        tv_personal_title = (TextView) mView.findViewById(R.id.tv_personal_title);

        mButtonCancel = (ImageButton) mView.findViewById(R.id.cancelButton);
        mButtonDelete = (ImageButton) mView.findViewById(R.id.deleteButton);

        mBtnPlay = (ImageButton) mView.findViewById(R.id.play_button);
        mBtnLoadClip = (ImageButton) mView.findViewById(R.id.load_clip);
        mBtnAddHr = (ImageButton) mView.findViewById(R.id.add_hr_data);
        mBtnAddPower = (ImageButton) mView.findViewById(R.id.add_power);
        mBtnAddSpeed = (ImageButton) mView.findViewById(R.id.add_speed);
        mBtnAddLogo = (ImageButton) mView.findViewById(R.id.add_personal_logo);
        mBtnAddAudio = (ImageButton) mView.findViewById(R.id.add_audio);
        mBtnMute = (ImageButton) mView.findViewById(R.id.mute);
        mBtnClearAll = (ImageButton) mView.findViewById(R.id.clearall);
        mIvLoading = (ImageView) mView.findViewById(R.id.iv_loading);
        mFrameAnim = (AnimationDrawable) mIvLoading.getBackground();
        tvTranscodeLoading = (TextView) mView.findViewById(R.id.tv_loading_percentage);

        mVideoView = (CustomVideoView2) mView.findViewById(R.id.videoView);
        mVideoController = new MediaController(mContext);
        mVideoController.setAnchorView(mVideoView);
        mVideoView.setMediaController(mVideoController);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Listeners are attached and init runs before super.onActivityCreated; init sends the
        // GET_INFORMATION request and fills the grid from the current VideoGroup.
        getActivity().setTitle(R.string.workshop);
        configListener();
        init();
        super.onActivityCreated(savedInstanceState);
    }

    private void configListener() {
        // Keeps the play button's selected state matching the player, including pauses that do not
        // come from the button, and hides the media controller on pause.
        mVideoView.setOnPlayPauseListener(new CustomVideoView2.PlayPauseListener() {
            @Override
            public void onPlay() {
                mBtnPlay.setSelected(true);
            }

            @Override
            public void onPause() {
                mBtnPlay.setSelected(false);
                mVideoController.hide();
            }
        });
        // All these buttons share onClick(View), which flips the clicked view's selected state
        // before branching.
        mButtonCancel.setOnClickListener(this);
        mButtonDelete.setOnClickListener(this);
        mBtnLoadClip.setOnClickListener(this);
        mBtnAddHr.setOnClickListener(this);
        mBtnAddPower.setOnClickListener(this);
        mBtnAddSpeed.setOnClickListener(this);
        mBtnAddLogo.setOnClickListener(this);
        mBtnAddAudio.setOnClickListener(this);
        mBtnMute.setOnClickListener(this);
        mBtnClearAll.setOnClickListener(this);
        mBtnPlay.setOnClickListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Buttons start disabled until a clip is present. On Android O and later the service is
     * started as a foreground service, and the platform then expects it to call startForeground
     * promptly.
     */
    private void init() {
        disableViewBtn();
        Intent GetInformation = new Intent(mContext, TranscodeService.class);
        GetInformation.setAction("GET_INFORMATION");
        GetInformation.setPackage(mContext.getPackageName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mContext.startForegroundService(GetInformation);
        } else {
            mContext.startService(GetInformation);
        }
        reflashAdapterView();
    }

    /**
     * Puts the screen into the transcoding state. Playback is stopped and overlays are hidden only
     * after startTranscoding has copied the button states into VideoGroup; the button selections
     * themselves are kept.
     */
    private void lockView() {
        hiddenPlayBtn();
        stopVideo();
        clearVideoFrame();
        clearOverlayView();
        disableViewBtn();
        disableLoadClip();
        closeFunctionMenu();
        showLoadingAnim();
    }

    /**
     * Switches visibility to GONE and straight back to VISIBLE within one call, so the view ends
     * up visible; callers use it after stopping or resetting playback to drop the old picture.
     */
    private void clearVideoFrame() {
        mVideoView.setVisibility(View.GONE);
        mVideoView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the preview overlays only; the toggle buttons keep their selected state, so a later
     * startTranscoding still sees the user's choices.
     */
    private void clearOverlayView() {
        tv_video_date.setVisibility(View.GONE);
        tv_personal_title.setVisibility(View.GONE);
        iv_PersonalLogo.setVisibility(View.GONE);
        iv_speed_cadence.setVisibility(View.GONE);
        iv_power.setVisibility(View.GONE);
        iv_hr.setVisibility(View.GONE);
    }

    private void enableLoadClip() {
        mBtnLoadClip.setEnabled(true);
    }

    private void disableLoadClip() {
        mBtnLoadClip.setEnabled(false);
    }

    /**
     * Leaves the load-clip button alone, so the user can still add the first clip; disableLoadClip
     * handles that button separately.
     */
    private void disableViewBtn() {
        mBtnPlay.setEnabled(false);
        mBtnAddHr.setEnabled(false);
        mBtnAddPower.setEnabled(false);
        mBtnAddSpeed.setEnabled(false);
        mBtnAddLogo.setEnabled(false);
        mBtnAddAudio.setEnabled(false);
        mBtnMute.setEnabled(false);
        mBtnClearAll.setEnabled(false);
    }

    /**
     * Unlike disableViewBtn, this also re-enables the load-clip button.
     */
    private void enableViewButton() {
        mBtnPlay.setEnabled(true);
        mBtnLoadClip.setEnabled(true);
        mBtnAddHr.setEnabled(true);
        mBtnAddPower.setEnabled(true);
        mBtnAddSpeed.setEnabled(true);
        mBtnAddLogo.setEnabled(true);
        mBtnAddAudio.setEnabled(true);
        mBtnMute.setEnabled(true);
        mBtnClearAll.setEnabled(true);
    }

    /**
     * Clears the player source and disables and deselects every toggle, so all overlay and audio
     * choices are lost. The load-clip button stays as it was.
     */
    private void resetView() {
        mVideoView.setVideoURI(null);
        mBtnPlay.setEnabled(false);
        mBtnAddHr.setEnabled(false);
        mBtnAddPower.setEnabled(false);
        mBtnAddSpeed.setEnabled(false);
        mBtnAddLogo.setEnabled(false);
        mBtnAddAudio.setEnabled(false);
        mBtnMute.setEnabled(false);
        mBtnClearAll.setEnabled(false);

        mBtnPlay.setSelected(false);
        mBtnAddHr.setSelected(false);
        mBtnAddPower.setSelected(false);
        mBtnAddSpeed.setSelected(false);
        mBtnAddLogo.setSelected(false);
        mBtnAddAudio.setSelected(false);
        mBtnMute.setSelected(false);
        mBtnClearAll.setSelected(false);

        mtrack = -1;
        pauseVideo();
        clearVideoFrame();
        clearOverlayView();
        closeFunctionMenu();
    }

    /**
     * Empties the shared list in place, so any adapter still holding that list sees zero items,
     * then builds a fresh adapter for the grid.
     */
    private void clearDataAndResetView() {
        mtrack = -1;
        resetView();
        VideoGroup.getVideoGroup().getVideoList().clear();
        reflashAdapterView();
    }

    /**
     * Opens a system picker for any video MIME type; the chosen clip returns through
     * onActivityResult under REQUEST_CODE_PICK_VIDEO.
     */
    private void loadVideoFile() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("video/*");
        intent.putExtra("width", 1280);
        intent.putExtra("height", 720);

        startActivityForResult(intent, REQUEST_CODE_PICK_VIDEO);

    }

    /**
     * Compares against the position + 1 value kept in mtrack. With 3 clips, after playing index 1
     * mtrack is 2 and 2 < 3 gives true; after index 2 it is 3 and gives false.
     */
    private boolean hasNextVideo() {
        return (mtrack < VideoGroup.getVideoGroup().size());
    }

    /**
     * Ignores -1 and out-of-range positions. Otherwise it loads the clip's file path as a URI,
     * rewinds to 0, marks the play button as playing and starts playback.
     */
    private void playVideo(int position) {

        if (position != -1 && position < VideoGroup.getVideoGroup().size()) {
            VideoItem video = VideoGroup.getVideoGroup().getVideoList().get(position);
            mVideoView.setVideoURI(Uri.parse(video.getFilePath()));
            mVideoView.seekTo(0);
            mView.findViewById(R.id.play_button).setSelected(true);
            mVideoView.start();
            mtrack = (position) + 1;
        }
    }

    private void playVideo0() {
        mtrack = 0;
        playVideo(mtrack);
    }

    /**
     * The play button is always marked selected and enabled, but clip 0 starts only if nothing is
     * playing, so adding a clip during preview does not interrupt it.
     */
    private void initPlayVideo() {
        mBtnPlay.setSelected(true);
        mBtnPlay.setEnabled(true);
        mtrack = 0;
        if (!mVideoView.isPlaying()) {
            playVideo(0);
        }
    }

    /**
     * Resumes the current source from where it paused, unlike playVideo(int), which reloads and
     * rewinds.
     */
    private void playVideo() {
        mVideoView.start();

    }

    private void showPlayBtn() {
        mView.findViewById(R.id.play_button).setVisibility(View.VISIBLE);
    }

    private void hiddenPlayBtn() {
        mView.findViewById(R.id.play_button).setVisibility(View.GONE);
    }

    private void pauseVideo() {
        mVideoView.pause();
    }

    private void stopVideo() {
        mVideoView.stopPlayback();
    }

    /**
     * Each run starts the percentage display at 0 before updateTranscodePercent supplies progress.
     */
    private void showLoadingAnim() {
        mIvLoading.setVisibility(View.VISIBLE);
        mFrameAnim.start();
        tvTranscodeLoading.setVisibility(View.VISIBLE);
        tvTranscodeLoading.setText(String.format(getResources().getString(R.string.format_percentage), 0));
    }

    private void stopLoadingAnim() {
        mFrameAnim.stop();
        tvTranscodeLoading.setVisibility(View.INVISIBLE);
        mIvLoading.setVisibility(View.GONE);
    }

    /**
     * Code 2 selects the workshop_make_video_error_message_1 text; every other failure code uses
     * the generic message. Confirming switches the pager to page 2.
     */
    private void showMakeVideoError(int code) {
        int msg;
        switch (code) {
            case ResultType.OVERLAY_OVER_500_TIME:
                msg = R.string.workshop_make_video_error_message_1;
                break;
            default:
                msg = R.string.workshop_make_video_error_message;
                break;
        }
        CustomDialogFragment CustomDialogFragment = new CustomDialogFragment();
        CustomDialogFragment.setText(new CustomDialogFragment.DialogListener() {
            @Override
            public void onConfirm() {
                mViewPager.setCurrentItem(2);
            }

            @Override
            public void onCancel() {
            }
        }, R.string.workshop_make_video_error_title, msg, R.string.confirm, R.string.cancel);
        CustomDialogFragment.show(getFragmentManager(), "Dialog");
    }

    /**
     * The three-argument setText variant is used here with only a confirm label; both callbacks do
     * nothing, so the dialog is purely informational.
     */
    private void showFFmpegWarnning() {
        CustomDialogFragment CustomDialogFragment = new CustomDialogFragment();
        CustomDialogFragment.setText(new CustomDialogFragment.DialogListener() {
            @Override
            public void onConfirm() {
            }

            @Override
            public void onCancel() {
            }
        }, R.string.video_processing, R.string.video_transcoding, R.string.confirm);
        CustomDialogFragment.show(getFragmentManager(), "Dialog");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_workshop, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The make-video item is enabled only in STOP; NOTSUPPORT, RUNNGING and PREPARE all
        // disable it.
        MenuItem transcodingForcity = menu.findItem(R.id.menu_transcoding);
        if (FFmpeg.getStatus() == FFmpeg.Status.STOP) {
            transcodingForcity.setEnabled(true);
        } else {
            transcodingForcity.setEnabled(false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_transcoding) {
            // The job needs free space above 1.5 times the summed clip sizes. For clips of 200 MB
            // and 300 MB, the total is 500 MB, so more than 750 MB must be available.
            final long available = Utils.getAvailableSpaceInBytes();
            long totalSize = 0;
            VideoGroup mVideoGroup = VideoGroup.getVideoGroup();
            for (VideoItem videoItem : mVideoGroup.getVideoList()) {
                totalSize += videoItem.getSize();
            }

            if (available > totalSize * 1.5) {
                // The item is disabled only when startTranscoding actually started the service.
                item.setEnabled(!startTranscoding());
            } else {
                Toast.makeText(mContext, R.string.workshop_make_video_insufficient_space_on_device, Toast.LENGTH_SHORT).show();
            }
        }
        // super's result is always returned, even after handling the make-video item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the picker request is handled. A missing URI is ignored silently, while a URI that
        // Utils cannot turn into a VideoItem shows the media format error.
        if (requestCode == REQUEST_CODE_PICK_VIDEO && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            if (uri != null) {
                VideoItem videoItem = Utils.getVideoItemFromContentUri(mContext, uri);
                if (videoItem != null) {
                    insertVideoItem(videoItem);
                } else {
                    Toast.makeText(mContext, R.string.media_format_error, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    /**
     * Clears both this fragment's selection list and the adapter's marks, so the two stay
     * consistent, then hides the menu.
     */
    private void unSelectedAllChooseItem() {
        mItemSelectedList.clear();
        mAdapter.unSelectedAll();
        closeFunctionMenu();
    }

    /**
     * The adapter removes its own marked items from the list. If that leaves the grid empty,
     * resetView disables playback and the toggles.
     */
    private void deleteAllChooseItem() {
        mItemSelectedList.clear();
        closeFunctionMenu();
        mAdapter.removeSelectedItems();

        if (mAdapter.getItemCount() == 0) {
            resetView();
        }
    }

    /**
     * Any long-press selection shows the delete/cancel function menu.
     */
    private void addMultipleOptions(VideoItem videoItem) {
        mItemSelectedList.add(videoItem);
        mView.findViewById(R.id.ll_function_menu).setVisibility(View.VISIBLE);
    }

    /**
     * The menu is hidden only when the last selected clip is unmarked.
     */
    private void removeMultipleOptions(VideoItem videoItem) {
        mItemSelectedList.remove(videoItem);
        if (mItemSelectedList.size() == 0) {
            closeFunctionMenu();
        }
    }

    /**
     * Returns false only when decoding throws. A missing file leaves the previous image in place
     * and still returns true.
     */
    private boolean showLogoPreviewFromFile(File logoFile) {
        boolean result;
        try {
            if (logoFile.exists()) {
                Bitmap logoBitmap = BitmapFactory.decodeFile(logoFile.getAbsolutePath());
                iv_PersonalLogo.setImageBitmap(logoBitmap);
            }
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    private void closeFunctionMenu() {
        mView.findViewById(R.id.ll_function_menu).setVisibility(View.GONE);
    }

    /**
     * Returns true only when the CONCAT service was started. Checks run in order: empty group,
     * NOTSUPPORT, busy, then STOP; any other status falls through to false with no message.
     */
    private boolean startTranscoding() {
        VideoGroup mVideoGroup = VideoGroup.getVideoGroup();
        if (mVideoGroup.size() == 0) {
            Toast.makeText(mContext, R.string.workshop_make_video_not_found, Toast.LENGTH_SHORT).show();
        } else if (FFmpeg.getStatus() == FFmpeg.Status.NOTSUPPORT) {
            Toast.makeText(mContext, R.string.ffmpeg_not_support, Toast.LENGTH_SHORT).show();
        } else if (FFmpeg.getStatus() == FFmpeg.Status.RUNNGING || FFmpeg.getStatus() == FFmpeg.Status.PREPARE) {
            Toast.makeText(mContext, R.string.video_transcoding, Toast.LENGTH_SHORT).show();
        } else if (FFmpeg.getStatus() == FFmpeg.Status.STOP) {
            // Subtitle burning is needed for any sensor overlay, or for the logo option when a
            // date or title is enabled. Logo selected with only an image overlay gives false.
            if (mBtnAddHr.isSelected() || mBtnAddSpeed.isSelected() || mBtnAddPower.isSelected()
                    || (mBtnAddLogo.isSelected() && (has_video_date_overlay || has_title_overlay))) {
                mVideoGroup.setSubtitlesBurning(true);
            } else {
                mVideoGroup.setSubtitlesBurning(false);
            }

            // The button states are copied now, because lockView below hides the overlays and the
            // service reads its options from VideoGroup.
            mVideoGroup.setHROverlapping(mBtnAddHr.isSelected());
            mVideoGroup.setPowerOverlapping(mBtnAddPower.isSelected());
            mVideoGroup.setSpeedOverlapping(mBtnAddSpeed.isSelected());
            mVideoGroup.setMute(mBtnMute.isSelected());
            mVideoGroup.setCustomAudio(mBtnAddAudio.isSelected());

            // Title, date and logo image go into VideoGroup only when the logo button is selected.
            if (mBtnAddLogo.isSelected()) {
                mVideoGroup.setTitleOverlapping(has_title_overlay);
                mVideoGroup.setDateOverlapping(has_video_date_overlay);
                if (has_title_overlay) {
                    // "NONE" means no custom title was saved, so the default
                    // settings_personal_title text is burned instead.
                    if (!mTitle.equals("NONE")) {
                        mVideoGroup.setPersonalTitle(mTitle);
                    } else {
                        mVideoGroup.setPersonalTitle(getString(R.string.settings_personal_title));
                    }
                }
                if (has_image_overlay) {
                    // A custom logo is used only if one was saved and mylogo.png exists in the
                    // process folder; otherwise the built-in FFmpeg.PATH_LOGO file is used.
                    File myLogo = new File(FileManager.getVideoProcessFolder(), "mylogo.png");
                    if (mLogoPath.equals("NONE") || !myLogo.exists()) {
                        mVideoGroup.setPersonalLogoFile(new File(FFmpeg.PATH_LOGO));
                    } else {
                        mVideoGroup.setPersonalLogoFile(myLogo);
                    }
                }
            }

            lockView();
            // The service is started through the application context, and the intent is kept so
            // stopTranscoding can stop it later.
            IntentTranscodeService = new Intent(mContext.getApplicationContext(), TranscodeService.class);
            IntentTranscodeService.setAction("CONCAT");
            IntentTranscodeService.setPackage(mContext.getApplicationContext().getPackageName());
            mContext.getApplicationContext().startService(IntentTranscodeService);
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // The toggle happens before any branch, so the checks below see the new state. For the
        // play button, the play/pause listener then sets it again from the player's state.
        v.setSelected(!v.isSelected());
        if (v == mButtonCancel) {
            if (FFmpeg.getStatus() != FFmpeg.Status.RUNNGING && FFmpeg.getStatus() != FFmpeg.Status.PREPARE) {
                unSelectedAllChooseItem();
            } else {
                showFFmpegWarnning();
            }

        } else if (v == mButtonDelete) {
            if (FFmpeg.getStatus() != FFmpeg.Status.RUNNGING && FFmpeg.getStatus() != FFmpeg.Status.PREPARE) {
                CustomDialogFragment CustomDialogFragment = new CustomDialogFragment();
                CustomDialogFragment.setText(new CustomDialogFragment.DialogListener() {
                            @Override
                            public void onConfirm() {
                                deleteAllChooseItem();
                            }

                            @Override
                            public void onCancel() {
                            }
                        }, R.string.dialog_media_clear_all_item_title,
                        R.string.dialog_media_clear_items_msg, R.string.confirm, R.string.cancel);
                CustomDialogFragment.show(getFragmentManager(), "Dialog");
            } else {
                showFFmpegWarnning();
            }
        } else if (v == mBtnPlay && mVideoView.getStatus() == VideoPlayStatus.pause) {
            playVideo();
        } else if (v == mBtnPlay && mVideoView.getStatus() == VideoPlayStatus.play) {
            pauseVideo();
        } else if (v == mBtnLoadClip) {
            loadVideoFile();
        } else if (v == mBtnAddHr) {
            // Selecting shows a preview icon and a tip; unselecting hides the icon. What ends up
            // in the output is decided later from isSelected in startTranscoding.
            if (v.isSelected()) {
                iv_hr.setVisibility(View.VISIBLE);
                Toast.makeText(mContext, R.string.workshop_heartrate_tip, Toast.LENGTH_SHORT).show();
            } else {
                iv_hr.setVisibility(View.GONE);
            }
        } else if (v == mBtnAddPower) {
            if (v.isSelected()) {
                iv_power.setVisibility(View.VISIBLE);
                Toast.makeText(mContext, R.string.workshop_power_tip, Toast.LENGTH_SHORT).show();
            } else {
                iv_power.setVisibility(View.GONE);
            }
        } else if (v == mBtnAddSpeed) {
            // Deselecting also hides the slope icon alongside speed/cadence.
            if (v.isSelected()) {
                iv_speed_cadence.setVisibility(View.VISIBLE);
                Toast.makeText(mContext, R.string.workshop_speed_cadence_slope_tip, Toast.LENGTH_SHORT).show();
            } else {
                iv_speed_cadence.setVisibility(View.GONE);
                iv_slope.setVisibility(View.GONE);
            }
        } else if (v == mBtnAddLogo) {
            // Preview elements follow the preferences cached in onResume, so a disabled overlay
            // stays hidden even when the logo button is on.
            if (v.isSelected()) {
                showLogoOnVideo(has_image_overlay);
                showDateOnVideo(has_video_date_overlay);
                showTitleOnVideo(has_title_overlay);
                Toast.makeText(mContext, R.string.workshop_custom_logo_tip, Toast.LENGTH_SHORT).show();
            } else {
                tv_personal_title.setVisibility(View.GONE);
                iv_PersonalLogo.setVisibility(View.GONE);
                tv_video_date.setVisibility(View.GONE);
            }
        } else if (v == mBtnAddAudio) {
            // Custom audio and mute exclude each other: selecting one deselects the other. When
            // the last of the two is deselected, the default-track tip is shown.
            if (v.isSelected()) {
                mBtnMute.setSelected(false);
                Toast.makeText(mContext, R.string.workshop_audio_tip, Toast.LENGTH_SHORT).show();
            } else if (mBtnMute.isSelected() != true) {
                Toast.makeText(mContext, R.string.workshop_default_audio_track_tip, Toast.LENGTH_SHORT).show();
            }
        } else if (v == mBtnMute) {
            if (v.isSelected()) {
                mBtnAddAudio.setSelected(false);
                Toast.makeText(mContext, R.string.workshop_no_audio_track_tip, Toast.LENGTH_SHORT).show();
            } else if (mBtnAddAudio.isSelected() != true) {
                Toast.makeText(mContext, R.string.workshop_default_audio_track_tip, Toast.LENGTH_SHORT).show();
            }
        } else if (v == mBtnClearAll) {
            // A busy transcoder shows the warning dialog; the confirmation below is then created
            // and shown in every case.
            if (FFmpeg.getStatus() == FFmpeg.Status.RUNNGING || FFmpeg.getStatus() == FFmpeg.Status.PREPARE) {
                showFFmpegWarnning();
            }
            CustomDialogFragment CustomDialogFragment = new CustomDialogFragment();
            CustomDialogFragment.setText(new CustomDialogFragment.DialogListener() {
                        @Override
                        public void onConfirm() {
                            clearDataAndResetView();
                        }

                        @Override
                        public void onCancel() {
                        }
                    }, R.string.dialog_media_clear_all_item_title,
                    R.string.dialog_media_clear_all_item_msg, R.string.confirm, R.string.cancel);
            CustomDialogFragment.show(getFragmentManager(), "Dialog");
        }
    }

    /**
     * Uses the same rule as startTranscoding, a "NONE" path or missing mylogo.png falls back to
     * the default, so the preview matches the logo that will be burned.
     */
    private void showLogoOnVideo(boolean imageLogo) {
        if (imageLogo) {
            File myLogo = new File(FileManager.getVideoProcessFolder(), "mylogo.png");
            if (mLogoPath.equals("NONE") || !myLogo.exists()) {
                iv_PersonalLogo.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.my_logo_1));
            } else {
                showLogoPreviewFromFile(new File(FileManager.getVideoProcessFolder(), "mylogo.png"));
            }
            iv_PersonalLogo.setVisibility(View.VISIBLE);
        } else {
            iv_PersonalLogo.setVisibility(View.GONE);
        }
    }

    /**
     * A "NONE" title shows the default settings_personal_title text, the same fallback used when
     * burning.
     */
    private void showTitleOnVideo(boolean hasTitle) {
        if (hasTitle) {
            if (!mTitle.equals("NONE")) {
                tv_personal_title.setText(mTitle);
            } else {
                tv_personal_title.setText(R.string.settings_personal_title);
            }
            tv_personal_title.setVisibility(View.VISIBLE);
        } else {
            tv_personal_title.setVisibility(View.GONE);
        }
    }

    private void showDateOnVideo(boolean hasDate) {
        if (hasDate) {
            // The preview shows the current device time in yyyy-MM-dd HH:mm:ss format, not a time
            // taken from the clips.
            tv_video_date.setText(Utils.dateToFormat(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
            tv_video_date.setVisibility(View.VISIBLE);
        } else {
            tv_video_date.setVisibility(View.GONE);
        }
    }
}
