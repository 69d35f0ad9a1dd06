/*
 * Shows the user's saved videos as a sectioned three-column grid under a video player, with tap to
 * play, long-press multi-select with delete, and share buttons for the loaded video. mItemList is
 * a flat list of group headers, each followed by its video cells. It is passed by reference to
 * GridSectionAdapter, so every change here is followed by a notify call. updateData rebuilds the
 * list from MediaData, and insertVideoItem puts one new video under a header at the top.
 * configViews (from initView) must run before configListener and init (from onActivityCreated),
 * and the public loaders use mAdapter, so they must run after init.
 */
package com.belleria.video.video;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;

import com.google.common.collect.ListMultimap;
import com.belleria.video.BaseFragment;
import com.belleria.video.R;
import com.belleria.video.adapter.GridSectionAdapter;
import com.belleria.video.common.FileDeleteService;
import com.belleria.video.common.FileManager;
import com.belleria.video.common.Utils;
import com.belleria.video.common.VideoLog;
import com.belleria.video.data.GridItem;
import com.belleria.video.data.GridItemGroup;
import com.belleria.video.data.Item;
import com.belleria.video.data.MediaData;
import com.belleria.video.data.VideoItem;
import com.belleria.video.data.VideoPlayStatus;
import com.belleria.video.ui.CustomDialogFragment;
import com.belleria.video.ui.CustomVideoView2;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ArtWorkFragment extends BaseFragment implements View.OnClickListener, VideoFragment.FragmentStatus {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private static final String TAG = "ArtWorkFragment";

    private ListMultimap<String, VideoItem> mVideoMultimap;
    private GridSectionAdapter mAdapter;
    private GridLayoutManager mGridLayoutManager;
    /**
     * Number of rows from the top that insertVideoItem redraws after an insertion.
     */
    private final static int ITEM_REFLASH_COUNT = 16;
    /**
     * Only apps from these packages are offered by the "other" share button; each entry is
     * compared against resolved activities' package names.
     */
    private static final String[] SHARE_PACKAGENAME_LIST= new String[]{"com.twitter.android",
                                "com.instagram.android",
                                "jp.naver.line.android",
                                "com.facebook.orca",
                                "com.whatsapp",
                                "com.google.android.apps.docs",
                                "com.dropbox.android"};
    private ImageButton mButtonCancel;
    private ImageButton mButtonDelete;
    private ImageButton mBtnPlay;
    private ImageButton mButtonShareToFB;
    private ImageButton mButtonShareToYoutube;
    private ImageButton mButtonShareOther;
    
    private CustomVideoView2 mVideoView;
    private MediaController mVideoController;
    /**
     * Uri of the video loaded in the player, or null when none is loaded; the three share buttons
     * do nothing while it is null.
     */
    private Uri mSelectedVideo;
    /**
     * Index in mItemList of the loaded row; -1 until setUriToVideoView first runs.
     */
    private int mSelectedIndex = -1;
    private Context mContext;
    private View mView;
    /**
     * Headers and video cells in display order; in the loaders and the delete handler, index 0
     * holds a header and index 1 the first video of the top group.
     */
    private final List<Item> mItemList = new ArrayList<>();
    /**
     * Selected cells in the order they were picked; each cell's badge number comes from its place
     * in this list.
     */
    private List<GridItem> mItemSelectedList = new ArrayList<>();

    private View.OnClickListener mItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The adapter stores the row position as a tag on each cell view; only video rows, not
            // headers, load and start playing.
            final int position = (int) view.getTag(R.id.tag_position);

            if (mAdapter.isGridType(position)) {
                setUriToVideoView(position);
                playVideo();
            }
        }
    };

    private View.OnLongClickListener mItemLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            final int position = (int) view.getTag(R.id.tag_position);
            if (mAdapter.isGridType(position)) {
                // Long-press toggles selection: the cell's badge and frame are updated first, and
                // only then is its selected flag flipped.
                GridItem gridItem = (GridItem) mAdapter.getItem(position);
                boolean bl = gridItem.isSelected();
                if (bl ) {
                    removeMultipleOptions(view, gridItem);
                } else {
                    addMultipleOptions(view, gridItem);
                }
                gridItem.setSelected(!bl);
            }
            return true;
        }
    };
    //view has been inflated
    @Override
    protected void initView(View view, ViewGroup container, Bundle savedInstanceState) {
        mView = view;
        configViews();
    }

    @Override
    public void onResumeFragment() {
        VideoLog.d(TAG, "ArtWorkFragment");
    }

    @Override
    public void onPauseFragment() {
        pauseVideo();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_my_art_work;
    }

    public static ArtWorkFragment newInstance() {
        ArtWorkFragment fragment = new ArtWorkFragment();
        return fragment;
    }

    public void startToPlayVideo() {
        playVideo();
    }

    public void insertVideoItem(VideoItem item) {
        // A header for the "new" group is added at index 0 only when the list is empty or the top
        // header has another title, so repeated inserts share one header.
        if (mAdapter.getItemCount() == 0 || !mAdapter.getItem(0).getItemTitle().equals(getString(com.belleria.video.R.string.video_new))) {
            GridItemGroup group = new GridItemGroup(getString(com.belleria.video.R.string.video_new));
            mItemList.add(0, group);
            mAdapter.notifyItemInserted(0);
        }
        // Milliseconds to whole seconds, rounded: 2500 ms gives 2.5 and rounds to 3, while 2499 ms
        // gives 2.
        int time = Math.round(item.getDuration() / 1000.0f);
        String duration = Utils.getTimeString(mContext, time);
        GridItem newGridItem = new GridItem((GridItemGroup) mItemList.get(0), item, duration, false
                , FileManager.getArtworkFolder().getName());

        // The new cell goes at index 1, the first place under that header, so the newest video is
        // shown first.
        mItemList.add(1, newGridItem);
        mAdapter.notifyItemInserted(1);
        mAdapter.notifyItemRangeChanged(0, ITEM_REFLASH_COUNT);

        // Loads the new video into the player and scrolls to the top, so the user sees the cell
        // just added.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mItemList.size() > 1 && mItemList.get(1).getItemType() == Item.GRID_ITEM_TYPE) {
                    setUriToVideoView(1);
                }
                mGridLayoutManager.scrollToPositionWithOffset(0, 0);
            }
        });
    }

    public void updateData() {
        View progressBar = mView.findViewById(R.id.progressBar);
        // The progress bar is hidden even when there is no data; the empty-state view is then left
        // as it is.
        progressBar.setVisibility(View.GONE);

        mVideoMultimap = MediaData.getArtWorkData().artworklistMultimap;
        if (mVideoMultimap == null || mVideoMultimap.size() == 0) {
            return;
        }
        mView.findViewById(R.id.ll_none_data).setVisibility(View.GONE);

        // updateMultimap appends to mItemList, so the list is emptied first.
        mItemList.clear();
        updateMultimap();

        mAdapter.reflashList();
        // Loads the first video of the top group so the player is not blank after a refresh.
        if (mItemList.size() > 1 && mItemList.get(1).getItemType() == Item.GRID_ITEM_TYPE) {
            setUriToVideoView(1);
        }
    }

    public static ArtWorkFragment newInstance(String param1, String param2) {
        ArtWorkFragment fragment = new ArtWorkFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public ArtWorkFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for building the MediaController, formatting durations and starting services and
        // activities.
        mContext = getActivity();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseVideo();
    }

    /**
     * find view from layout xml
     */
    private void configViews() {
        mButtonCancel = (ImageButton) mView.findViewById(R.id.cancelButton);
        mButtonDelete = (ImageButton) mView.findViewById(R.id.deleteButton);
        mBtnPlay = (ImageButton) mView.findViewById(R.id.play_button);
        mButtonShareToFB = (ImageButton) mView.findViewById(R.id.artwork_share_fb);
        mButtonShareToYoutube = (ImageButton) mView.findViewById(R.id.artwork_share_youtube);
        mButtonShareOther = (ImageButton) mView.findViewById(R.id.artwork_share_other);
        mVideoView = (CustomVideoView2) mView.findViewById(R.id.videoView);

        // Needs mContext, which is set in onAttach before the view is inflated.
        mVideoController = new MediaController(mContext);
        mVideoController.setAnchorView(mVideoView);
        mVideoView.setMediaController(mVideoController);

    }

    private void configListener() {
        mButtonCancel.setOnClickListener(this);
        mButtonDelete.setOnClickListener(this);
        mBtnPlay.setOnClickListener(this);
        mButtonShareToFB.setOnClickListener(this);
        mButtonShareToYoutube.setOnClickListener(this);
        mButtonShareOther.setOnClickListener(this);
        // Keeps the play button's selected state matched to the player and hides the controller
        // bar on pause.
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
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
            }
        });
        // On completion the player is paused and moved to 1 ms, so the next play starts from the
        // beginning.
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                pauseVideo();
                mVideoView.seekTo(1);
            }
        });

    }

    /**
     * The badge shows the new size of the selection, so the third cell picked reads "3"; the
     * function menu appears on the first pick.
     */
    private void addMultipleOptions(View rootView, GridItem gridItem) {
        mItemSelectedList.add(gridItem);
        TextView number = (TextView) rootView.getTag(com.belleria.video.R.id.tag_number);
        number.setText(String.valueOf(mItemSelectedList.size()));
        number.setVisibility(View.VISIBLE);

        ImageView imageView = (ImageView) rootView.getTag(com.belleria.video.R.id.tag_imageview);
        imageView.setBackgroundResource(com.belleria.video.R.drawable.shape_griditem_select);

        mView.findViewById(R.id.ll_function_menu).setVisibility(View.VISIBLE);
    }

    private void removeMultipleOptions(View rootView, GridItem gridItem) {
        // If the cell is not last in the selection, later cells' badge numbers shift, so every
        // cell is redrawn. Example: for [A,B,C], removing A gives index 0, and 0+1 < 3, so B
        // becomes 1 and C becomes 2. Removing the last cell, C, gives 2+1 = 3, which is not < 3,
        // so only its own badge and frame are reset. A cell that is not in the list gives index -1
        // and takes the first branch whenever the list is not empty.
        if (mItemSelectedList.indexOf(gridItem) + 1 < mItemSelectedList.size()) {
            mItemSelectedList.remove(gridItem);
            mAdapter.notifyDataSetChanged();
        } else {
            mItemSelectedList.remove(gridItem);
            TextView number = (TextView) rootView.getTag(com.belleria.video.R.id.tag_number);
            number.setVisibility(View.GONE);

            ImageView imageView = (ImageView) rootView.getTag(com.belleria.video.R.id.tag_imageview);
            imageView.setBackgroundResource(com.belleria.video.R.drawable.shape_griditem_unselect);
        }
        if (mItemSelectedList.size() == 0) {
            closeFunctionMenu();
        }
    }

    private void closeFunctionMenu() {
        mView.findViewById(R.id.ll_function_menu).setVisibility(View.GONE);
    }

    private void clearAllChooseItem() {
        // The selection list is emptied before the adapter call and the menu is closed, so nothing
        // stays marked.
        mItemSelectedList.clear();
        mAdapter.removeAll();
        closeFunctionMenu();
    }

    private void deleteFile(VideoItem item)
    {
        // The delete request goes to FileDeleteService, limited to this app's package by
        // setPackage. The "source_path" extra is only set when the file exists; otherwise the
        // service gets the intent without it.
        Intent fileDelete = new Intent(mContext, FileDeleteService.class);
        fileDelete.setAction("DELETE_FILE");
        fileDelete.setPackage(mContext.getPackageName());
        File file = new File(item.getFilePath());
        if (file.exists()) {
            fileDelete.putExtra("source_path", file.getPath());
        }
        // From Android 8.0 a background app must use startForegroundService, and the service is
        // then required to call startForeground soon after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mContext.startForegroundService(fileDelete);
        } else {
            mContext.startService(fileDelete);
        }
    }

    @Override
    public void onClick(View v) {
        // Every clicked view has its selected state flipped first, so the play button's state is
        // flipped before the status check below.
        v.setSelected(!v.isSelected());   // for button view default state
        if (v == mButtonCancel) {
            clearAllChooseItem();
        } else if (v == mButtonDelete) {
            CustomDialogFragment customDialogFragment = new CustomDialogFragment();
            customDialogFragment.setText( new CustomDialogFragment.DialogListener(){

                @Override
                public void onConfirm()
                {
                    // Both values are taken before any row is removed, because each removal shifts
                    // later indices and mSelectedIndex may then point at a different row.
                    boolean inUse = isFileInUse();
                    Item playing = mSelectedIndex >= 0 && mSelectedIndex < mItemList.size() ? mItemList.get(mSelectedIndex) : null;
                    // Headers are not removed, so a group whose videos were all deleted keeps its
                    // header row.
                    for (GridItem gridItem : mItemSelectedList) {
                        deleteFile(gridItem.getVideoItem());
                        mItemList.remove(gridItem);
                    }

                    if(inUse)
                    {
                        // After the delete, index 1 is the next video under the first header
                        // when that group kept one; else the player is reset.
                        if(mItemList.size()>1 && mItemList.get(1).getItemType()==Item.GRID_ITEM_TYPE)
                            setUriToVideoView(1);
                        else
                            resetView();
                    }
                    // The selection is cleared only after the loop above has finished reading it.
                    clearAllChooseItem();
                    // The video still playing has moved up by the items removed before it.
                    if(!inUse && playing != null)
                        mSelectedIndex = mItemList.indexOf(playing);
                }

                @Override
                public void onCancel()
                {

                }
            },com.belleria.video.R.string.dialog_media_delete_file_title,
                    com.belleria.video.R.string.dialog_media_delete_file_msg,
                    com.belleria.video.R.string.confirm,com.belleria.video.R.string.cancel);
            customDialogFragment.show(getFragmentManager(), "Dialog");

        } else if (v == mBtnPlay && mVideoView.getStatus() != VideoPlayStatus.play) {
            playVideo();
        } else if (v == mBtnPlay && mVideoView.getStatus() == VideoPlayStatus.play) {
            pauseVideo();
        } else if (v == mButtonShareToFB && mSelectedVideo != null) {
            // The Uri was parsed from a plain file path in setUriToVideoView, so getPath gives
            // that path back for the media scan.
            shareVideo(getString(R.string.artwork_share_default_title), mSelectedVideo.getPath(), "com.facebook.katana");
        } else if (v == mButtonShareToYoutube && mSelectedVideo != null) {
            shareVideo(getString(R.string.artwork_share_default_title), mSelectedVideo.getPath(), "com.google.android.youtube");
        } else if (v == mButtonShareOther && mSelectedVideo != null) {
            shareVideoOther(getString(R.string.artwork_share_default_title), mSelectedVideo.getPath());
        }
    }

    private void shareVideoOther(String title, String filePath) {
        // The file is scanned first so the callback receives a media Uri to put in EXTRA_STREAM
        // instead of a raw path.
        MediaScannerConnection.scanFile(getActivity(),
                new String[]{filePath}, null, new MediaScannerConnection.OnScanCompletedListener() {

                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        final List<Intent> targetedShareIntents = new ArrayList<>();
                        Intent shareIntent = new Intent();
                        shareIntent.setType("video/*");
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                        shareIntent.putExtra(Intent.EXTRA_TITLE, title);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

                        PackageManager pm = mContext.getPackageManager();
                        List<ResolveInfo> resInfo = pm.queryIntentActivities(shareIntent, 0);

                        for (ResolveInfo info : resInfo) {
                            String packageName = info.activityInfo.packageName;
                            String className = info.activityInfo.name;

                            if (Arrays.asList(SHARE_PACKAGENAME_LIST).contains(packageName)) {
                                Intent targetedShareIntent = new Intent();
                                targetedShareIntent.setComponent(new ComponentName(packageName, className));
                                targetedShareIntent.setAction(Intent.ACTION_SEND);
                                targetedShareIntent.setType("video/*");
                                targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                                targetedShareIntent.putExtra(Intent.EXTRA_TITLE, title);
                                targetedShareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                targetedShareIntents.add(targetedShareIntent);
                            }
                        }

                        if (!targetedShareIntents.isEmpty()) {
                            // With one match that app opens directly. With more, the first intent
                            // becomes the chooser's main target and the rest go in
                            // EXTRA_INITIAL_INTENTS: three matches give one main intent plus two
                            // extras.
                            if (targetedShareIntents.size() == 1) {
                                startActivity(targetedShareIntents.get(0));
                            } else {
                                Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), getString(R.string.artwork_share));
                                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                                startActivity(chooserIntent);
                            }
                        } else {
                            showNotInstalledMsg();
                        }

                    }
                });
    }

    //Sharing as Only Video File
    private void shareVideo(String title, String filePath, String packagename) {
        // The install check runs before the scan, so a missing app shows the dialog without
        // scanning the file.
        if (Utils.isPackageInstalled(mContext, packagename)) {
            MediaScannerConnection.scanFile(getActivity(),
                    new String[]{filePath}, null, new MediaScannerConnection.OnScanCompletedListener() {

                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("video/*");
                            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                            sharingIntent.putExtra(Intent.EXTRA_TITLE, title);
                            sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            if (!TextUtils.isEmpty(packagename)) {
                                // Limiting the intent to the package sends the video straight to
                                // that app, with no chooser.
                                sharingIntent.setPackage(packagename);
                            }
                            mContext.startActivity(sharingIntent);
                        }
                    });
        } else {
            showNotInstalledMsg();
        }
    }

    private void showNotInstalledMsg()
    {
        CustomDialogFragment customDialogFragment = new CustomDialogFragment();
        // Confirming this dialog also drops the current grid selection.
        customDialogFragment.setText( new CustomDialogFragment.DialogListener(){

            @Override
            public void onConfirm()
            {
                clearAllChooseItem();
            }

            @Override
            public void onCancel()
            {

            }
        },com.belleria.video.R.string.artwork_share,
                com.belleria.video.R.string.artwork_share_app_not_installed_yet,
                com.belleria.video.R.string.confirm);
        customDialogFragment.show(getFragmentManager(), "Dialog");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // configListener needs the views from configViews, and init builds the adapter that the
        // public loaders use.
        configListener();
        init();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onDetach() {

        super.onDetach();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LayoutInflater minflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            VideoLog.d(TAG, "onConfigurationChanged : " + newConfig + ", ORIENTATION_LANDSCAPE");
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            VideoLog.d(TAG, "onConfigurationChanged : " + newConfig + ", ORIENTATION_PORTRAIT ");
        }
    }

    /**
     * initialize adapter, and load the first video into the player if there is one
     */
    private void init() {
        getActivity().setTitle(com.belleria.video.R.string.artwork);
        RecyclerView recyclerView = (RecyclerView) mView.findViewById(R.id.recyclerView);
        // A pool of its own keeps this grid's recycled cells from being shared with any other
        // list.
        recyclerView.setRecycledViewPool(new RecyclerView.RecycledViewPool());
        recyclerView.setHasFixedSize(true);

        final int spanCount = 3;
        mGridLayoutManager = new GridLayoutManager(mContext, spanCount);
        recyclerView.setLayoutManager(mGridLayoutManager);

        // The adapter gets the same list objects, not copies, and reads them directly; this is why
        // every change to mItemList above is followed by a notify call.
        mAdapter = new GridSectionAdapter(mContext, mItemList, mItemSelectedList, mGridLayoutManager,
                spanCount, mItemClickListener, mItemLongClickListener);
        recyclerView.setAdapter(mAdapter);

        // Loads the first video if the list already holds data when the grid is built.
        if (mItemList.size() > 1 && mItemList.get(1).getItemType() == Item.GRID_ITEM_TYPE) {
            setUriToVideoView(1);
        }
    }

    private void playVideo() {
        mVideoView.start();
    }

    private void pauseVideo() {
        // mVideoView is null until configViews runs, so pause calls from lifecycle callbacks
        // before then are ignored.
        if (mVideoView != null) {
            mVideoView.pause();
        }
    }

    private void setUriToVideoView(int position) {
        // The index is stored even for a header row, but a video is loaded only for a video row.
        mSelectedIndex = position;
        if (mAdapter.isGridType(position)) {
            GridItem gridItem = (GridItem) mAdapter.getItem(position);
            mView.findViewById(R.id.ll_none_data).setVisibility(View.GONE);
            // The file path is used as the Uri; hiding the empty-state view shows the player.
            mSelectedVideo = Uri.parse(gridItem.getVideoItem().getFilePath());
            mVideoView.setVideoURI(mSelectedVideo);
        }
    }

    private void resetView()
    {
        // Clearing the Uri turns the share buttons off until another video is loaded.
        mSelectedVideo = null;
        mVideoView.stopPlayback();
        mView.findViewById(R.id.ll_none_data).setVisibility(View.VISIBLE);
    }

    private void updateMultimap(){
        // Each key adds its header and then its videos in reverse list order, so [a, b, c] shows
        // as header, c, b, a. Groups appear in the multimap's key order.
        for (String title : mVideoMultimap.keySet()) {
            GridItemGroup group;
            group = new GridItemGroup(title);
            mItemList.add(group);

            List<VideoItem> vl = mVideoMultimap.get(title);
            for (int i = vl.size() - 1; i >= 0; --i) {
                // Durations are rounded to whole seconds the same way as in insertVideoItem.
                long time = vl.get(i).getDuration();
                int duration = Math.round(time / 1000.0f);
                String text = Utils.getTimeString(mContext, duration);
                GridItem gridItem = new GridItem(group, vl.get(i), text, false
                        , FileManager.getArtworkFolder().getName());
                mItemList.add(gridItem);
                gridItem.setSelected(false);
            }
        }
    }

    private boolean isFileInUse()
    {
        // Compares by reference each selected cell with the row at mSelectedIndex; the result is
        // true only when the loaded video is among those selected.
        for (GridItem gridItem : mItemSelectedList) {
            if(gridItem==mAdapter.getItem(mSelectedIndex))
                return true;
        }

        return false;
    }
}
