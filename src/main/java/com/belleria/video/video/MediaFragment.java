/*
 * Shows the recorded clips as a sectioned grid, lets the user pick clips to send into the shared
 * VideoGroup for editing or to delete, and starts a scan for a ConnectX5eData device. The flat
 * mItemList of group headers and their clips, and the ordered mItemSelectedList, are handed to
 * CacheGridSectionAdapter as the same objects, and each edit here is followed by an adapter notify
 * or refresh. Each selection change moves remainingTime against a 300000 ms budget (5 minutes)
 * that also counts what VideoGroup already holds. initView must run before onActivityCreated calls
 * init, which fetches the ConnectX5eData singleton that onResumeFragment and onPrepareOptionsMenu
 * use. Scan callbacks post Handler messages, so the toasts and the file manager start from the
 * Handler's thread.
 */
package com.belleria.video.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.collect.ListMultimap;
import com.belleria.video.BaseFragment;
import com.belleria.video.R;
import com.belleria.video.adapter.CacheGridSectionAdapter;
import com.belleria.video.common.Constant;
import com.belleria.video.common.FileDeleteService;
import com.belleria.video.common.FileManager;
import com.belleria.video.common.Utils;
import com.belleria.video.common.VideoLog;
import com.belleria.video.data.ConnectX5eData;
import com.belleria.video.data.GridItem;
import com.belleria.video.data.GridItemGroup;
import com.belleria.video.data.Item;
import com.belleria.video.data.MediaData;
import com.belleria.video.data.VideoGroup;
import com.belleria.video.data.VideoItem;
import com.belleria.video.db.DbUtils;
import com.belleria.video.ffmpeg.FFmpeg;
import com.belleria.video.setting.ConnectX5eSettingActivity;
import com.belleria.video.setting.VideoSettingSharedPreferences;
import com.belleria.video.ui.CustomDialogFragment;
import com.belleria.video.x5econnect.WifiFileManagerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements FragmentStatus so a host can call onResumeFragment and onPauseFragment apart from the
 * fragment's own onResume and onPause.
 */
public class MediaFragment extends BaseFragment implements View.OnClickListener, VideoFragment.FragmentStatus {
    static private final String TAG = "MediaFragment";

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private ViewPager                  mViewPager;
    /**
     * Flat list the adapter draws: each GridItemGroup header is followed by its GridItem clips,
     * and the adapter holds this same list object, so every change here needs a notify or
     * reflashList afterwards.
     */
    private List<Item>                 mItemList         = new ArrayList<Item>();
    /**
     * Clips picked by long click, in pick order; a clip's place in this list is the number on its
     * badge, and the adapter holds this same list.
     */
    private List<GridItem>             mItemSelectedList = new ArrayList<>();
    private RecyclerView               mRecyclerView;
    private ConnectX5eData             mConnectX5e;
    private String                     mHostUnuqleId;
    private View                       mView;
    private GridLayoutManager          mGridLayoutManager;
    /**
     * Message what codes for mMsgHandler, sent from connectX5eCallback.
     */
    static final         int message_connect_device_failed = 0;
    static final         int message_connect_device_success = 1;
    static final         int message_no_device_found = 2;
    static final         int message_wifi_not_open = 3;
    private static final int ITEM_REFLASH_COUNT            = 16;
    /**
     * Milliseconds left of the 300000 ms budget after VideoGroup's clips and the selected clips
     * are counted; it goes negative once the budget is exceeded.
     */
    private              long remainingTime;

    private ImageButton mButtonCancel;
    private ImageButton mButtonDelete;
    private ImageButton mButtonEdit;
    private TextView    mTvRemainTime;
    private CacheGridSectionAdapter  mAdapter;
    private ListMultimap<String, VideoItem> mVideoMultimap;
    private OnVideoUpdateListener         mVideoUpdatelister;

    private Context mContext;

    /**
     * The container is cast to ViewPager, so this fragment must sit inside one; addSelectedVideo
     * later moves that pager to page 1.
     */
    protected void initView(View root, ViewGroup ct, Bundle savedInstanceState) {
        mView = root;
        mViewPager = (ViewPager) ct;
        configViews();
        configListener();
    }

    /**
     * Needs init to have run, since mConnectX5e is only set there; the budget is recounted here
     * because VideoGroup may have changed since the last count.
     */
    public void onResumeFragment() {
        mConnectX5e.setConnectCallback(connectX5eCallback);
        if(mAdapter != null) {
            calculateRemainingTime();
            mAdapter.startUpdateThumbnail();
        }
    }

    /**
     * Clearing the callback stops scan results from refreshing the menu or posting messages while
     * this page is paused.
     */
    public void onPauseFragment() {
        mConnectX5e.setConnectCallback(null);
        if(mAdapter != null)
            mAdapter.stopUpdateThumbnail();
    }


    public static MediaFragment newInstance() {
        MediaFragment fragment = new MediaFragment();
        return fragment;
    }

    /**
     * Looks the clip up by id on the calling thread, then does all view work on the UI thread; an
     * id DbUtils cannot find returns null and changes nothing.
     */
    public void insertVideoItem(long videoId) {
        final VideoItem videoItem = DbUtils.QueryVideoItem(mContext, videoId);
        if (videoItem != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The empty-state view is hidden first, since this may be the first clip in an
                    // empty grid.
                    showVideoData();
                    insertVideoItem(videoItem);
                }
            });
        }
    }

    /**
     * Puts a new clip at the top under a header titled with the video_new string, reusing that
     * header when it is already at position 0. Example: with an empty grid the header goes to 0
     * and the clip to 1, then positions from 2 onward are rebound, since cells keep their position
     * in a tag that the click listeners read.
     */
    public void insertVideoItem(VideoItem videoItem) {
        GridItemGroup group;
        if (mAdapter.getItemCount() == 0 ||
                !mAdapter.getItem(0).getItemTitle().equals(getString(R.string.video_new))) {
            group = new GridItemGroup(getString(R.string.video_new));
            mItemList.add(0, group);
            mAdapter.notifyItemInserted(0);
        } else
            group = (GridItemGroup) mAdapter.getItem(0);

        // Duration is in milliseconds and floored to whole seconds, e.g. 65500 ms gives 65.
        String duration = Utils.getTimeString(mContext, (int) Math.floor((float) videoItem.getDuration()/1000.0f));
        GridItem item = new GridItem(group, videoItem, duration, false, FileManager.getClipFolder().getName());

        group.addGridItem(item);
        mItemList.add(1, item);
        mAdapter.notifyItemInserted(1);
        mAdapter.notifyItemRangeChanged(2, mItemList.size() - 2);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Scrolls to the top so the clip just inserted is in view.
                mGridLayoutManager.scrollToPositionWithOffset(0, 0);
            }
        });
    }

    /**
     * The list is cleared before the empty check, so an empty or null multimap leaves an empty
     * list rather than stale entries, and the grid is told.
     */
    public void updateData(){
        // The progress bar is hidden whether or not any data arrived.
        mView.findViewById(R.id.progressBar).setVisibility(View.GONE);
        mItemList.clear();
        // Reads the shared MediaData multimap on each call instead of keeping an earlier snapshot.
        mVideoMultimap = MediaData.getMediaData().medialistMultimap;
        if(mVideoMultimap == null || mVideoMultimap.size() == 0) {
            mAdapter.reflashList();
            return;
        }

        showVideoData();
        updateMultimap();
        mAdapter.reflashList();
    }

    private void showVideoData() {
        mView.findViewById(R.id.ll_none_data).setVisibility(View.GONE);
        mView.findViewById(R.id.ll_message).setVisibility(View.VISIBLE);
    }

    /**
     * Appends one header per multimap key followed by that key's clips, walking each value list
     * from its end so the last entry shows first. Example: a key holding clips A, B, C adds the
     * header, then C, B, A. It relies on mItemList having been cleared first, as updateData does.
     */
    private void updateMultimap() {
        for (String key : mVideoMultimap.keySet()) {
            GridItemGroup group = new GridItemGroup(key);
            mItemList.add(group);
            List<VideoItem> value = mVideoMultimap.get(key);
            for (int i = value.size() - 1; i >= 0; i --) {
                long    duration = value.get(i).getDuration();
                String  title    = Utils.getTimeString(mContext, (int) Math.floor((float) duration / 1000.0f));
                GridItem item    = new GridItem(group, value.get(i), title, false, FileManager.getClipFolder().getName());
                group.addGridItem(item);
                mItemList.add(item);
                item.setSelected(false);
            }
        }
    }

    public MediaFragment() {
        // Required empty public constructor
    }


    /**
     * mContext is taken from getActivity, and the listener cast fails at once with a
     * ClassCastException if the host does not implement OnVideoUpdateListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = getActivity();
        try {
            mVideoUpdatelister = (OnVideoUpdateListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnUpdateVideoSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reread on each resume so a host id saved in the settings screen is used by the next
        // connectX5e call; the menu is then rebuilt to match the current scan state.
        mHostUnuqleId = VideoSettingSharedPreferences.readHostUnuqleId(mContext);
        invalidateActivityOptionsMenu();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The thumbnail updater is stopped here as well as in onPauseFragment; the null check
        // covers a pause before configViews built the adapter.
        if(mAdapter != null)
            mAdapter.stopUpdateThumbnail();
    }

    /**
     * Looks up the buttons, the remaining-time label and the grid inside mView, so initView must
     * have set mView first.
     */
    private void configViews() {
        mButtonCancel = (ImageButton) mView.findViewById(R.id.cancelButton);
        mButtonEdit = (ImageButton) mView.findViewById(R.id.editButton);
        mButtonDelete = (ImageButton) mView.findViewById(R.id.deleteButton);
        mTvRemainTime = (TextView) mView.findViewById(R.id.tv_remaining_time);
        mRecyclerView = (RecyclerView) mView.findViewById(R.id.recyclerView);

        // Gives this grid its own view pool and keeps up to 20 detached cells cached before they
        // go back to the pool.
        mRecyclerView.setRecycledViewPool(new RecyclerView.RecycledViewPool());
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemViewCacheSize(20);
        mRecyclerView.setDrawingCacheEnabled(true);
        mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);


        // The span count must match the value passed to the adapter, which uses it to lay out
        // section headers across the full row.
        mGridLayoutManager = new GridLayoutManager(mContext, Constant.DEFAULT_GRID_SPAN_COUNT);
        mRecyclerView.setLayoutManager(mGridLayoutManager);
        // The adapter gets the same list objects this fragment edits, plus the two click
        // listeners, which are fields already set when the fragment was constructed.
        mAdapter = new CacheGridSectionAdapter(mContext, mItemList, mItemSelectedList,
                mGridLayoutManager, Constant.DEFAULT_GRID_SPAN_COUNT, FileManager.getClipFolder().getName(),
                mItemClickListener, mItemLongClickListener);
        mRecyclerView.setAdapter(mAdapter);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // configListener already ran in initView; setting the same listeners again changes
        // nothing. init must run before anything uses mConnectX5e.
        configListener();
        init();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_media, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.menu_link_x5e);
        // The callbacks call invalidateActivityOptionsMenu when a scan starts or ends, so this
        // runs again and the icon follows the scan state.
        if (mConnectX5e.isScanning())
            item.setIcon(getResources().getDrawable(R.drawable.navibar_link_x5e_try_link));
        else
            item.setIcon(getResources().getDrawable(R.drawable.navibar_link_x5e));
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The link item opens settings or starts a scan; the super call still runs for every item.
        if (item.getItemId() == R.id.menu_link_x5e)
            connectX5e();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 200: media cut, 100: timelapse setting
        if ((requestCode == Constant.REQUIRE_CODE_CUTVIDEO ||
                requestCode == Constant.REQUIRE_CODE_TIMELAPSE_SETTING) &&
                resultCode == Activity.RESULT_OK){
            // The finished activity returns the new clip's id under videoid, and -1 means no clip
            // was made; data must be non-null whenever RESULT_OK comes back.
            long newVideoId = data.getLongExtra("videoid", -1);
            if(newVideoId != -1)
                insertVideoItem(newVideoId);
        }
    }


    private void configListener() {
        mButtonCancel.setOnClickListener(this);
        mButtonDelete.setOnClickListener(this);
        mButtonEdit.setOnClickListener(this);
    }

    private void init() {
        mConnectX5e = ConnectX5eData.getConnectData();
        // Starts the label at the full 300000 ms budget; calculateRemainingTime on resume replaces
        // it with the real figure.
        setRemainingTime(300000L, false);
    }


    /**
     * Opens the editor for a tapped clip, ignoring header rows through isGridType. Timelapse clips
     * go to TimelapseSettingActivity and all others to MediaCutActivity, and both report back
     * through onActivityResult.
     */
    private View.OnClickListener mItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int     position = (Integer) view.getTag(R.id.tag_position);
            if (!mAdapter.isGridType(position))
                return;

            VideoItem videoItem = ((GridItem) mAdapter.getItem(position)).getVideoItem();
            Intent    intent    = new Intent();
            intent.putExtra("videoitem", videoItem.getTitle());
            intent.putExtra("videolastmodifieddate",
                    Utils.dateToFormat(videoItem.getLastModifiedDate(), "yyyy-MM-dd HH:mm:ss"));
            intent.putExtra("videopath", videoItem.getFilePath());
            intent.putExtra("videorecordertype", videoItem.getRecorderType());
            // recorder type 3 is a timelapse recording
            if (videoItem.getRecorderType() == Constant.Video_Timelapse_Recoder_id) {
                intent.putExtra("thumb_path", videoItem.getThumbPath());
                intent.setClass(mContext, TimelapseSettingActivity.class);
                startActivityForResult(intent, Constant.REQUIRE_CODE_TIMELAPSE_SETTING);
            } else {
                intent.setClass(mContext, MediaCutActivity.class);
                intent.putExtra("videoduration", videoItem.getDuration());
                String s = Utils.getNameWithOutExt(videoItem.getTitle());
                String[] tempStrings = s.split("_");
                // The cut screen also gets the clip's fit path and its stored cut start and end.
                intent.putExtra("fitpath", videoItem.getFitPath());
                intent.putExtra("videocutstart", videoItem.getCutStart());
                intent.putExtra("videocutend", videoItem.getCutEnd());
                startActivityForResult(intent, Constant.REQUIRE_CODE_CUTVIDEO);
            }
        }
    };

    /**
     * Toggles selection on long press and moves remainingTime by the clip's duration; it returns
     * true in every case, so the press is consumed even on a header row.
     */
    private View.OnLongClickListener mItemLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            int  position = (Integer) view.getTag(R.id.tag_position);
            if (!mAdapter.isGridType(position))
                return true;

            GridItem item = (GridItem) mAdapter.getItem(position);
            boolean  selected = item.isSelected();

            long duration  = item.getVideoItem().getDuration();
            if (selected) {
                item.setSelected(false);
                removeMultipleOptions(view, item);
                // Unselecting gives the duration back; the label stays in over-limit style only
                // while the total is still at -100 ms or below.
                if (remainingTime + duration > -100L)
                    setRemainingTime(remainingTime + duration, false);
                else
                    setRemainingTime(remainingTime + duration, true);
            } else {
                item.setSelected(true);
                addMultipleOptions(view, item);
                // Over-limit style appears once the new value is -100 ms or lower. Example:
                // remainingTime 60000 and a 70000 ms clip gives -10000, so the exceed message
                // shows; unselecting that clip restores 60000.
                if (remainingTime - duration > -100L)
                    setRemainingTime(remainingTime - duration, false);
                else
                    setRemainingTime(remainingTime - duration, true);
            }
            return true;
        }
    };


    /**
     * Recounts from scratch: VideoGroup's total length plus every selected clip, against the
     * 300000 ms budget. Example: 240000 ms in VideoGroup and one 70000 ms pick give 310000, above
     * 300100, so -10000 is stored and shown as over the limit; totals up to 300100 still count as
     * within it.
     */
    private void calculateRemainingTime() {
        long totalDruation = VideoGroup.getVideoGroup().getVideoLength();
        for (GridItem item : mItemSelectedList)
            totalDruation += item.getVideoItem().getDuration();

        if(totalDruation > 300100L){
            setRemainingTime(300000L - totalDruation, true);
        }else {
            setRemainingTime(300000L - totalDruation, false);
        }
    }

    /**
     * Only stores and displays the value; callers decide overLimit. The long is cast to int before
     * dividing by 1000, so 59999 ms passes 59 seconds to getTimeString2.
     */
    private void setRemainingTime(long remainingTime, boolean overLimit) {
        this.remainingTime = remainingTime;
        if (!overLimit) {
            mTvRemainTime.setBackgroundColor(getResources().getColor(R.color.colorOrange));
            mTvRemainTime.setText(String.format(getResources().getString(R.string.media_remaining_time),
                    Utils.getTimeString2(mContext, (int) remainingTime / 1000)));
            mTvRemainTime.setTextColor(getResources().getColor(R.color.colorWhite));
        } else {
            mTvRemainTime.setBackgroundColor(getResources().getColor(R.color.colorYellow));
            mTvRemainTime.setText(R.string.media_exceed_time_limit);
            mTvRemainTime.setTextColor(getResources().getColor(R.color.colorBlack));
        }
    }


    /**
     * Appends the clip and shows its badge with the new list size, which is its number; the
     * function menu appears on the first pick.
     */
    private void addMultipleOptions(View view, GridItem item) {
        mItemSelectedList.add(item);
        TextView textView = (TextView) view.getTag(R.id.tag_number);
        textView.setText(String.valueOf(mItemSelectedList.size()));
        textView.setVisibility(View.VISIBLE);

        ImageView imageView = (ImageView) view.getTag(R.id.tag_imageview);
        imageView.setBackgroundResource(R.drawable.shape_griditem_select);
        mView.findViewById(R.id.ll_function_menu).setVisibility(View.VISIBLE);
    }

    private void removeMultipleOptions(View view, GridItem item) {
        // If the clip is not the last one picked, later badges would be out of order, so the whole
        // grid is redrawn; if it is the last, only its own badge and frame are reset. Example:
        // with picks A, B, C, removing B means C must show 2.
        if (mItemSelectedList.indexOf(item) + 1 < mItemSelectedList.size()) {
            mItemSelectedList.remove(item);
            mAdapter.reflashList();
        } else {
            mItemSelectedList.remove(item);
            TextView textView = (TextView) view.getTag(R.id.tag_number);
            textView.setVisibility(View.GONE);
            ImageView imageView = (ImageView) view.getTag(R.id.tag_imageview);
            imageView.setBackgroundResource(R.drawable.shape_griditem_unselect);
        }

        if (mItemSelectedList.size() == 0)
            closeFunctionMenu();
    }

    /**
     * Checks run in order, and the first that fails shows its message and stops: encoder busy,
     * budget below -100 ms, too little free space, then any timelapse clip. Only when all pass are
     * the clips appended to VideoGroup, the host told, the pager moved to page 1 and the selection
     * cleared.
     */
    private void addSelectedVideo() {
        if (FFmpeg.getStatus() == FFmpeg.Status.RUNNGING || FFmpeg.getStatus() == FFmpeg.Status.PREPARE) {
            showFFmpegWarnning();
            return;
        }
        if(remainingTime + 100L < 0){
            showExceedsOfTime();
            return;
        }

        // Free space must be at least 2.5 times getReservedSpace; for example, 400 MB reserved
        // needs 1000 MB available.
        if (Utils.getAvailableSpaceInBytes() < getReservedSpace() * 2.5) {
            Toast.makeText(mContext,
                    R.string.workshop_make_video_insufficient_space_on_device,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        ArrayList<VideoItem> items = new ArrayList<>();
        boolean hasTl = false;
        // The loop stops at the first timelapse clip, and that case returns before anything is
        // added to VideoGroup.
        for (GridItem item : mItemSelectedList) {
            items.add(item.getVideoItem());
            if(item.getVideoItem().getRecorderType() == Constant.Video_Timelapse_Recoder_id) {
                hasTl = true;
                break;
            }
        }
        if(hasTl){
            showTlSourceNotTranscodeWarnning();
            return;
        }

        VideoGroup.getVideoGroup().addAllList(items);
        // Selection flags are cleared here, before clearAllChooseItem hands the list to the
        // adapter.
        for (GridItem item : mItemSelectedList) {
            items.add(item.getVideoItem());
            item.setSelected(false);
        }

        if (mVideoUpdatelister != null)
            mVideoUpdatelister.onVideoSelected();
        mViewPager.setCurrentItem(1);
        clearAllChooseItem();
    }

    /**
     * Bytes already used by VideoGroup plus the file size of each selected clip.
     */
    private long getReservedSpace(){
        long size = VideoGroup.getVideoGroup().getUsedDiskSpaceInBytes();
        for(GridItem item : mItemSelectedList)
            size += item.getVideoItem().getSize();
        return size;
    }

    /**
     * Reached from mMsgHandler after a successful connection and uses the host id read in
     * onResume.
     */
    private void openX5eFileManger() {
        Intent intent = new Intent(mContext, WifiFileManagerActivity.class);
        intent.putExtra("extra_param_connect_host_unique_id", mHostUnuqleId);
        startActivity(intent);
    }

    /**
     * A stored id of NONE opens the settings screen; any other id starts a scan whose results
     * arrive in connectX5eCallback.
     */
    private void connectX5e() {
        if (mHostUnuqleId.equals("NONE"))
            startActivity(new Intent(mContext, ConnectX5eSettingActivity.class));
        else {
            Toast.makeText(mContext, R.string.connect_devcie_try_to_connect, Toast.LENGTH_SHORT).show();
            mConnectX5e.scanDevices(mContext);
        }
    }


    private void closeFunctionMenu() {
        mView.findViewById(R.id.ll_function_menu).setVisibility(View.GONE);
    }

    /**
     * A selected clip counts as locked when the very same VideoItem object, compared by reference,
     * is in VideoGroup's list; an equal but separate object does not match.
     */
    private boolean isFileLocked() {
        for (GridItem item : mItemSelectedList)
            for (VideoItem video : VideoGroup.getVideoGroup().getVideoList())
                if (item.getVideoItem() == video)
                    return true;
        return false;
    }

    /**
     * Hands file removal to FileDeleteService and removes the database row here, returning what
     * DbUtils.removeVideo returns. The source path is sent only if the file exists, the fit path
     * only if no other video uses it and the file exists, and the thumbnail path whenever it is
     * set.
     */
    private boolean deleteFileAndFit(VideoItem item) {
        Intent intent = new Intent(mContext, FileDeleteService.class);
        intent.setAction("DELETE_FILE");
        intent.setPackage(mContext.getPackageName());
        File file = new File(item.getFilePath());
        if (file.exists())
            intent.putExtra("source_path", file.getAbsolutePath());
        if (item.getFitPath() != null &&
                !DbUtils.QueryHasOtherVideoUseFit(mContext, item.getId(), item.getFitPath())) {
            file = new File(item.getFitPath());
            if (file.exists())
                intent.putExtra("fit_path", file.getAbsolutePath());
        }
        if (item.getThumbPath() != null)
            intent.putExtra("thumb_path", new File(item.getThumbPath()).getAbsolutePath());

        // From Android 8.0 the platform requires startForegroundService for a service started
        // while the app may be in the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Android 8.0
            mContext.startForegroundService(intent);
        } else
            mContext.startService(intent);
        return DbUtils.removeVideo(mContext, item.getId());
    }

    /**
     * The adapter must see the selection before it is cleared; the budget is then recounted with
     * no picks and the function menu hidden.
     */
    private void clearAllChooseItem() {
        mAdapter.removeSelectedItems(mItemSelectedList);
        mItemSelectedList.clear();
        calculateRemainingTime();
        closeFunctionMenu();
    }

    private void clearWorkShopItem() {
        if (mVideoUpdatelister != null) {
            mVideoUpdatelister.onVideoClear();
        }
    }


    /**
     * Both buttons of this and the three other warning dialogs do nothing; they only inform.
     */
    private void showFFmpegWarnning() {
        CustomDialogFragment dialog = new CustomDialogFragment();
        dialog.setText(new CustomDialogFragment.DialogListener() {
                           @Override
                           public void onConfirm() {
                           }
                           @Override
                           public void onCancel() {
                           }
                       }
                , R.string.video_processing, R.string.video_transcoding, R.string.confirm, R.string.cancel);
        dialog.show(getFragmentManager(), "Dialog");
    }

    private void showTlSourceNotTranscodeWarnning() {
        CustomDialogFragment dialog = new CustomDialogFragment();
        dialog.setText(new CustomDialogFragment.DialogListener() {
                           @Override
                           public void onConfirm() {
                           }
                           @Override
                           public void onCancel() {
                           }
                       }
                , R.string.tips, R.string.media_timelapse_source_not_transcoding, R.string.confirm);
        dialog.show(getFragmentManager(), "Dialog");
    }

    private void showExceedsOfTime() {
        CustomDialogFragment dialog = new CustomDialogFragment();
        dialog.setText(new CustomDialogFragment.DialogListener() {
                           @Override
                           public void onConfirm() {
                           }
                           @Override
                           public void onCancel() {
                           }
                       }
                , R.string.tips, R.string.media_exceed_time_5_min_warnning, R.string.confirm);
        dialog.show(getFragmentManager(), "Dialog");
    }

    private void showDeleteFailedWarnning() {
        CustomDialogFragment dialog = new CustomDialogFragment();
        dialog.setText(new CustomDialogFragment.DialogListener() {
                           @Override
                           public void onConfirm() {
                           }
                           @Override
                           public void onCancel() {
                           }
                       }
                , R.string.tips, R.string.media_cannot_delete_msg_tip1, R.string.confirm);
        dialog.show(getFragmentManager(), "Dialog");
    }


    /**
     * Dispatches the three menu buttons: cancel drops the selection, edit runs addSelectedVideo
     * and delete asks for confirmation first.
     */
    public void onClick(View view) {
        if (view == mButtonCancel)
            clearAllChooseItem();
        else if (view == mButtonEdit) {
            addSelectedVideo();
        } else if (view == mButtonDelete) {
            CustomDialogFragment dialog = new CustomDialogFragment();
            dialog.setText(new CustomDialogFragment.DialogListener() {
                               @Override
                               public void onConfirm() {
                                   // Nothing is deleted if any selected clip is held in
                                   // VideoGroup.
                                   if (isFileLocked())
                                       showDeleteFailedWarnning();
                                   else {
                                       // Each clip leaves its group and the flat list, and a group
                                       // left empty loses its header too; clearAllChooseItem then
                                       // redraws the grid and resets the budget.
                                       for (GridItem item : mItemSelectedList) {
                                           deleteFileAndFit(item.getVideoItem());
                                           GridItemGroup group = item.getItemGroup();
                                           group.removeGridItem(item);
                                           mItemList.remove(item);
                                           if (group.isEmpty())
                                               mItemList.remove(group);
                                       }
                                       clearAllChooseItem();
                                   }
                               }
                               @Override
                               public void onCancel() {
                               }
                           }
                    , R.string.dialog_media_delete_file_title, R.string.dialog_media_delete_file_msg,
                    R.string.confirm, R.string.cancel);
            dialog.show(getFragmentManager(), "Dialog");
        }
    }


    /**
     * Registered in onResumeFragment and cleared in onPauseFragment; results shown to the user go
     * through mMsgHandler, while menu refreshes are called directly.
     */
    ConnectX5eData.connectCallback connectX5eCallback =
            new ConnectX5eData.connectCallback() {

                public void onStartScan() {
                    VideoLog.d(TAG, "onStartScan");
                    invalidateActivityOptionsMenu();
                }

                public void onDeviceFound() {
                    VideoLog.d(TAG, "onDeviceFound");
                }

                public void onFinishScan(int device_found) {
                    VideoLog.d(TAG, "onFinishScan: device_found:" + device_found);
                    // A finished scan that found zero devices shows the not-found message.
                    if (device_found == 0)
                        mMsgHandler.sendEmptyMessage(message_no_device_found);
                    invalidateActivityOptionsMenu();
                }

                public void onConnectFailed(int code) {
                    VideoLog.d(TAG, "onConnectFailed reason:" + code);
                    // reason 5: wifi is not enabled
                    if (code == 5)
                        mMsgHandler.sendEmptyMessage(message_wifi_not_open);
                    invalidateActivityOptionsMenu();
                }

                // A failed connection shows a toast and also opens the settings screen.
                public void onConnectDevice(boolean connected) {
                    VideoLog.d(TAG, "onConnectDevice:" + connected);
                    if (connected)
                        mMsgHandler.sendEmptyMessage(message_connect_device_success);
                    else {
                        mMsgHandler.sendEmptyMessage(message_connect_device_failed);
                        startActivity(new Intent(mContext, ConnectX5eSettingActivity.class));
                    }
                }

                public void onDisconnect() {
                    VideoLog.d(TAG, "onDisconnect");
                    invalidateActivityOptionsMenu();
                }
            };

    /**
     * Built with the no-argument Handler constructor, so messages are handled on the looper of the
     * thread that constructed this fragment.
     */
    private Handler mMsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case message_connect_device_failed:
                    Toast.makeText(mContext, R.string.connect_device_connect_failed_title, Toast.LENGTH_SHORT).show();
                    break;
                case message_connect_device_success:
                    openX5eFileManger();
                    break;
                case message_no_device_found:
                    Toast.makeText(mContext, R.string.connect_device_connect_device_not_found, Toast.LENGTH_SHORT).show();
                    break;
                case message_wifi_not_open:
                    Toast.makeText(mContext, R.string.connect_device_enable_wifi_msg, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_media;
    }

    public void onButtonPressed(Uri uri) {
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnVideoUpdateListener {
        void onVideoSelected();
        void onVideoClear();
    }
}
