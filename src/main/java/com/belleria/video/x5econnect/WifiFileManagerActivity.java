/*
 * Browses a camera's media over Wi-Fi, lets the user pick files to copy to the phone, and hands
 * each finished download to the media database or scanner. On creation it asks the shared
 * connection for the file list; the list arrives through downloadCallback, where setData builds
 * section headers, date groups and grid items into mItemList, which the adapter displays.
 * Long-pressing toggles items into mItemSelectedList, which the adapter also holds, and the
 * download button queues each selection with its companion files on mDownloadQueue. The queue
 * reports progress, per-file results and completion back through downloadCallback, and the view
 * stays locked until it finishes.
 */
package com.belleria.video.x5econnect;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import biz.garrivia.xcamnetlib.NewRemoteFiles;

import com.google.common.collect.ListMultimap;
import com.belleria.video.BaseActivity;
import com.belleria.video.R;
import com.belleria.video.adapter.CollapseGridSectionAdapter;
import com.belleria.video.common.BitmapCache;
import com.belleria.video.common.Constant;
import com.belleria.video.common.FileManager;
import com.belleria.video.common.MediaScanner;
import com.belleria.video.common.Utils;
import com.belleria.video.data.ConnectX5eData;
import com.belleria.video.data.DirectoryItem;
import com.belleria.video.data.GridItemGroup;
import com.belleria.video.data.Item;
import com.belleria.video.data.RemoteGridItem;
import com.belleria.video.data.VideoGroup;
import com.belleria.video.db.DbUtils;
import com.belleria.video.ui.CustomDialogFragment;
import com.belleria.video.video.QueryDbVideoService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WifiFileManagerActivity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = "WifiFileManagerActivity";

    public RecyclerView filesView;
    public CollapseGridSectionAdapter fileAdapter;
    public ImageButton downloadBtn;
    public ImageButton cancelBtn;
    public NewRemoteFiles rFs;

    private GridLayoutManager mGridLayoutManager;
    /**
     * The adapter is given this same list and draws from it, so it must be refilled in place
     * (cleared, then added to) rather than replaced.
     */
    private ArrayList<Item> mItemList = new ArrayList<Item>();
    /**
     * Items in the order the user picked them; the badge number on each tile is this list's size
     * at the moment it was added.
     */
    private ArrayList<RemoteGridItem> mItemSelectedList = new ArrayList<>();
    /**
     * Keyed by the video's file name without extension, so a video and its companion file share a
     * key.
     */
    private HashMap<String, NewRemoteFiles.RFile> mFitFilesMap = new HashMap<String, NewRemoteFiles.RFile>();
    private HashMap<String, NewRemoteFiles.RFile> mThumbnailMap = new HashMap<String, NewRemoteFiles.RFile>();

    ConnectX5eData mConnectX5e = null;

    // UI elements
    public ProgressBar pbar_download;
    private TextView tv_progress;

    // Download queue object
    DownloadQueue mDownloadQueue;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_wifi_file_manger;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getToolbarTitle().setText(R.string.drawer_menu_device_connect);

        // Get views
        pbar_download = (ProgressBar) findViewById(R.id.download_progressbar);
        tv_progress = (TextView) findViewById(R.id.tv_progress);
        filesView = (RecyclerView) findViewById(R.id.files_view);
        downloadBtn = (ImageButton) findViewById(R.id.button_download);
        cancelBtn = (ImageButton) findViewById(R.id.button_cancel);

        // Setup layout manager
        mGridLayoutManager = new GridLayoutManager(this, Constant.DEFAULT_GRID_SPAN_COUNT);
        filesView.setLayoutManager(mGridLayoutManager);

        // Set item cache
        RecyclerView.RecycledViewPool pool = new RecyclerView.RecycledViewPool();
        filesView.setRecycledViewPool(pool);
        filesView.setHasFixedSize(true);
        filesView.setItemViewCacheSize(20);
        filesView.setDrawingCacheEnabled(true);
        filesView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        // Setup adapter and click listener
        fileAdapter = new CollapseGridSectionAdapter(this, filesView, mItemList, mItemSelectedList, mGridLayoutManager, Constant.DEFAULT_GRID_SPAN_COUNT);
        fileAdapter.setOnItemClickListener(file_listener);
        filesView.setAdapter(fileAdapter);

        // Set up event handler
        downloadBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);

        // Get connected camera
        mConnectX5e = ConnectX5eData.getConnectData();

        // Get file list from camera
        getRemoteFilesInfo();

        // Init download queue object and set callback
        mDownloadQueue = new DownloadQueue(mConnectX5e.getClient(), downloadCallback);
        // Connection results are routed to the queue's own handlers, which report back through
        // downloadCallback.
        mConnectX5e.setGetFileCallback(mDownloadQueue.getfileCallback);
        mConnectX5e.setConnectCallback(mDownloadQueue.connectX5eCallback);

        // The toolbar title falls back to the drawer string set above when the camera reports no
        // host id.
        String deviceName = mConnectX5e.getClientHostId();
        if (!TextUtils.isEmpty(deviceName))
            setActionBarTitle(deviceName);
    }

    private void setActionBarTitle(int id) {
        TextView tvTitle = findViewById(R.id.toolbar_title);
        tvTitle.setText(id);
    }

    private void setActionBarTitle(String text) {
        TextView tvTitle = findViewById(R.id.toolbar_title);
        tvTitle.setText(text);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only go back when no download queue is running
        if (item.getItemId() == android.R.id.home && mDownloadQueue.getDownloadStatus() == 1) {
            onBackPressed();
        }
        // The super call runs whether or not back was triggered, so the home press is swallowed
        // only by the status check.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        // Prevent back button press while downloading files
        if (mDownloadQueue.getDownloadStatus() == 1)
            super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Thumbnail loading restarts only while a connection exists; onPause and onStop both stop
        // it, so coming back disconnected leaves it stopped.
        if (mConnectX5e.isConnected(this))
            fileAdapter.startUpdateThumbnail();
    }

    @Override
    protected void onPause() {
        super.onPause();
        fileAdapter.stopUpdateThumbnail();
    }

    @Override
    protected void onStop() {
        super.onStop();
        fileAdapter.stopUpdateThumbnail();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the queue's callback from this activity before the bitmap cache is cleared.
        mDownloadQueue.removeCallback();
        BitmapCache cache = new BitmapCache();
        cache.clear();
    }

    private final CollapseGridSectionAdapter.OnItemClickListener file_listener = new CollapseGridSectionAdapter.OnItemClickListener() {

        @Override
        public void OnItemClick(View view, RemoteGridItem item) {
        }

        @Override
        public void OnItemLongClick(View view, RemoteGridItem item) {

            // Blocks selection changes while a user download runs, since the selection list is
            // still being walked by that download.
            if (mDownloadQueue.isHighQueueDownloading()) {
                    Toast.makeText(WifiFileManagerActivity.this, R.string.connect_get_file_not_finished_yet, Toast.LENGTH_SHORT).show();
                return;
            }

            boolean isSelect = item.isSelected();
            boolean isDownloaded = item.isDownloaded();
            // Checks run in this order, so a 40000-byte file gets the format error even if already
            // downloaded; the size window is 51200 bytes up to 2000000000 bytes inclusive.
            boolean isTooSmalltoDownload = (item.getRfile().file_size < 51200);
            boolean isTooLargetoDownload = (item.getRfile().file_size > 2000000000);

            if (isTooSmalltoDownload) {
                Toast.makeText(WifiFileManagerActivity.this, R.string.connect_file_format_error, Toast.LENGTH_SHORT).show();
            } else if (isTooLargetoDownload) {
                Toast.makeText(WifiFileManagerActivity.this, R.string.connect_file_size_limit_exceeded_error, Toast.LENGTH_SHORT).show();
            } else if (isDownloaded) {
                Toast.makeText(WifiFileManagerActivity.this, R.string.connect_download_file_has_been_downloaded, Toast.LENGTH_SHORT).show();
            } else if (isSelect == true) {
                item.setSelected(false);
                removeMultipleOptions(view, item);
            } else {
                item.setSelected(true);
                addMultipleOptions(view, item);
            }
        }

        @Override
        public void OnGetThumbnail(RemoteGridItem item) {
            // Thumbnails go in with the value 1000, while user downloads use 2000 in
            // downloadHighQueue.
            mDownloadQueue.add(1000, item.getThumbnail());
        }
    };

    // Setup data source for adapter
    private void setData(NewRemoteFiles rFs) {

        // The maps are replaced before updateList runs because it looks up fit files and
        // thumbnails in them for every item.
        this.rFs = rFs;
        mItemList.clear();

        mFitFilesMap = rFs.getFitFilesMap();
        mThumbnailMap = rFs.getThumbnailMap();

        // Add lists for each directory to grid view
        updateList(Constant.Video_Recorder_Normal_id, rFs.getListMap(Constant.Video_Recorder_Normal_id));
        // Sections appear in the grid in call order: 1, 2, 3, 4, then 6.
        updateList(Constant.Video_Recorder_Recycle_id, rFs.getListMap(Constant.Video_Recorder_Recycle_id));
        updateList(Constant.Video_Timelapse_Recoder_id, rFs.getListMap(Constant.Video_Timelapse_Recoder_id));
        updateList(Constant.Video_Event_Recorder_id, rFs.getListMap(Constant.Video_Event_Recorder_id));
        updateList(Constant.PHOTO_id, rFs.getListMap(Constant.PHOTO_id));

        // setData runs on the UI thread, so the views are updated here directly.
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        // Refresh list
        fileAdapter.reflashList();
        fileAdapter.startUpdateThumbnail();
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.button_download) {
            long sizeOfFilesToDownload = 0;
            for (RemoteGridItem info : mItemSelectedList) {
                sizeOfFilesToDownload += info.getRfile().file_size;
            }
            // Check if there is enough extra 50% space on the device to put the files
            if ((VideoGroup.getVideoGroup().getUsedDiskSpaceInBytes() + sizeOfFilesToDownload) * 1.5 > Utils.getAvailableSpaceInBytes()) {
                Toast.makeText(this, R.string.connect_insufficient_space_on_device, Toast.LENGTH_SHORT).show();
            } else {
                downloadHighQueue();
            }

        } else if (v.getId() == R.id.button_cancel) {
            clearAllChooseItem();
        }
    }

    // Pull file list from camera
    private void getRemoteFilesInfo() {

        // Without a client or connection nothing is requested, and the loading spinner stays until
        // a list arrives.
        if (mConnectX5e.getClient() != null) {
            if (mConnectX5e.isConnected(this))
                mConnectX5e.getVideoFilesInfo();
        }
    }

    private void showProgressBar() {
        pbar_download.setVisibility(View.VISIBLE);
        tv_progress.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        // Resetting text and bar to zero keeps the next download from briefly showing the last
        // percentage.
        tv_progress.setText(String.format("%d%%", 0));
        pbar_download.setProgress(0);
        pbar_download.setVisibility(View.GONE);
        tv_progress.setVisibility(View.GONE);
    }

    private void downloadHighQueue() {

        // Only download when there is no download queue currently running
        if (mDownloadQueue.getDownloadStatus() == 1) {
            // Lock the view to prevent user from touching
            lockView();
            // Show progress bar
            showProgressBar();
            // Put the checked files in queue
            for (RemoteGridItem info : mItemSelectedList) {
                // Companion files are queued ahead of the main file, so for each selection the fit
                // file and thumbnail arrive before the video.
                if (info.getRFitfile() != null)
                    mDownloadQueue.add(2000, info.getRFitfile());
                if (info.getThumbnail() != null)
                    mDownloadQueue.add(2000, info.getThumbnail());
                mDownloadQueue.add(2000, info.getRfile());
            }
            // All selections are queued before the queue is started, so the whole batch runs as
            // one queue and ends in a single onQueueFinished.
            mDownloadQueue.startHighQueueDownload();
        }
    }

    public static String convertStreamToString(InputStream is) throws Exception {
        // Uses the platform default charset; every line, the last included, gets a trailing
        // newline, and CRLF endings come back as plain newlines.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        // Closing the reader also closes the stream passed in.
        reader.close();
        return sb.toString();
    }

    public static String getStringFromFile(String filePath) throws Exception {
        File fl = new File(filePath);
        FileInputStream fin = new FileInputStream(fl);
        String ret = convertStreamToString(fin);
        //Make sure you close all streams.
        fin.close();
        return ret;
    }

    // Update file list
    private void updateList(int dir, ListMultimap<String, NewRemoteFiles.RFile> rFiles) {

        // The header count is all files in the directory, across every date group.
        mItemList.add(new DirectoryItem(getDirectory(dir), (rFiles.values().size())));

        for (String dateTitle : rFiles.keySet()) {

            mItemList.add(new GridItemGroup(dateTitle));

            List<NewRemoteFiles.RFile> list = rFiles.get(dateTitle);

            // Adding elements in reverse order
            for (int i = list.size() - 1; i >= 0; i--) {
                boolean downloaded = checkFileDownloaded(dir, list.get(i).file_name);
                String info = getInfoString(dir, list.get(i));
                RemoteGridItem item = new RemoteGridItem(list.get(i), info, false, downloaded);

                // Companions are matched by bare name, so "clip.mp4" finds entries stored under
                // "clip".
                String fitKey = Utils.getNameWithOutExt(list.get(i).file_name);
                if (mFitFilesMap.containsKey(fitKey))
                    item.setFitFile(mFitFilesMap.get(fitKey));

                if (mThumbnailMap.containsKey(fitKey))
                    item.setThumbnail(mThumbnailMap.get(fitKey));

                mItemList.add(item);
            }
        }
    }

    private String getInfoString(int dir, NewRemoteFiles.RFile rFile) {

        if (dir == 3) {
            // For directory 3 the extension is shown as a number; parseInt drops leading zeros, so
            // "0012" shows as "12", and a non-numeric extension throws NumberFormatException.
            return String.valueOf(Integer.parseInt(Utils.getExtension(rFile.file_name)));
        } else if (rFile.duration != 0) {
            // The cast applies before the division, so a duration of 90500 ms becomes 90 seconds.
            return Utils.getTimeString(this, (int) rFile.duration / 1000);
        }

        return null;
    }

    // Check if the queried video has existed
    private boolean checkFileDownloaded(int dir, String filename) {

        // Query from filesystem if it is photo
        if (dir == 6) {
            File mediaStorageDir = new File(FileManager.getPhotoFolder(), filename);
            if (mediaStorageDir.exists())
                return true;
        }
        // Query from database if it is video
        else if (DbUtils.QueryVideoId(this, filename) != -1)
            return true;

        return false;
    }

    private void closeFunctionMenu() {
        findViewById(R.id.ll_function_menu).setVisibility(View.GONE);
    }

    private void addMultipleOptions(View view, RemoteGridItem item) {

        mItemSelectedList.add(item);

        TextView tvNumber = (TextView) view.getTag(R.id.tag_number);
        // Shows this item's pick order, e.g. the third item chosen displays 3.
        tvNumber.setText(String.valueOf(mItemSelectedList.size()));
        tvNumber.setVisibility(View.VISIBLE);

        ImageView itemview = (ImageView) view.getTag(R.id.tag_imageview);
        itemview.setBackgroundResource(R.drawable.shape_griditem_select);

        // Show function menu
        findViewById(R.id.ll_function_menu).setVisibility(View.VISIBLE);
    }

    private void removeMultipleOptions(View view, RemoteGridItem item) {
        // The item is removed and the whole list redrawn, so other tiles are refreshed by the
        // adapter rather than only the tapped view.
        if(mItemSelectedList.indexOf(item) < mItemSelectedList.size()) {
            mItemSelectedList.remove(item);
            fileAdapter.reflashList();
        } else {
            mItemSelectedList.remove(item);

            TextView tvNumber = (TextView) view.getTag(R.id.tag_number);
            tvNumber.setVisibility(View.GONE);

            ImageView itemview = (ImageView) view.getTag(R.id.tag_imageview);
            itemview.setBackgroundResource(R.drawable.shape_griditem_unselect);
        }

        // The action menu hides once the last selection is gone.
        if (mItemSelectedList.size() == 0)
            closeFunctionMenu();
    }

    private void clearAllChooseItem() {
        // The adapter is given the items before the list is cleared, since clearing first would
        // leave it nothing to unmark.
        fileAdapter.removeSelectedItems(mItemSelectedList);
        mItemSelectedList.clear();
        closeFunctionMenu();
    }

    private void unlockView() {
        downloadBtn.setEnabled(true);
        cancelBtn.setEnabled(true);
    }

    private void lockView() {
        downloadBtn.setEnabled(false);
        cancelBtn.setEnabled(false);
    }

    private String getDirectory(int dir) {
        // Unknown directory numbers return null, which then becomes the section title.
        switch (dir) {
            case Constant.Video_Event_Recorder_id:
                return getResources().getString(R.string.connect_directory_auto);
            case Constant.Video_Recorder_Normal_id:
                return getResources().getString(R.string.connect_directory_manual);
            case Constant.PHOTO_id:
                return getResources().getString(R.string.connect_directory_photo);
            case Constant.Video_Timelapse_Recoder_id:
                return getResources().getString(R.string.connect_directory_timelapes);
            case Constant.Video_Recorder_Recycle_id:
                return getResources().getString(R.string.connect_directory_recycle);
        }

        return null;
    }

    private void updateDownloadedstatus() {
        // Must run before clearAllChooseItem empties the selection, which is why onQueueFinished
        // calls it first.
        for (RemoteGridItem item : mItemSelectedList) {
            item.setDownloaded(true);
        }
    }

    // Show dialog on failure
    private void showGetFinfoFailedMsg(int result) {
        CustomDialogFragment alertDialog = new CustomDialogFragment();
        alertDialog.setText(new CustomDialogFragment.DialogListener() {
            @Override
            public void onConfirm() {
                // Confirming closes this screen; cancelling leaves it open with whatever list is
                // already shown.
                finish();
            }

            @Override
            public void onCancel() {
            }
            }, R.string.connect_get_file_info_failed_title,
                R.string.connect_get_file_lost_connect, R.string.confirm);

        alertDialog.show(getSupportFragmentManager(), "Dialog");
    }

    // Callback function for download queue
    DownloadQueue.downloadCallback downloadCallback = new DownloadQueue.downloadCallback() {

        @Override
        public void onConnectResult(int result) {
            // Get file list again if it is connected to camera again
            if (result == DownloadQueue.CONNECT_OK)
                getRemoteFilesInfo();
            else
                showGetFinfoFailedMsg(result);
        }

        @Override
        public void onGetFileListFinished(int result, final NewRemoteFiles rFiles) {

            // Load file list to screen, on the UI thread, where the grid reads the list
            if (result == DownloadQueue.DOWNLOAD_OK)
                runOnUiThread(new Runnable() {
                    public void run() {
                        setData(rFiles);
                    }
                });
            else {
                showGetFinfoFailedMsg(result);
            }
        }

        @Override
        public void onGetFileFinished(int result, String des, NewRemoteFiles.RFile rFile) {
            if (result == DownloadQueue.DOWNLOAD_OK) {
                // Notify gallery that new file has been added
                // Check if it is photo or video
                if (rFile.file_name.endsWith(".mp4") || Utils.getExtension(rFile.file_name).matches("[0-9]+")) {
                    File desFile = new File(des);
                    // The copy takes the camera's modification time so that media sorted by date
                    // stays in capture order.
                    desFile.setLastModified(rFile.modifyTime);

                    Intent intent = new Intent(WifiFileManagerActivity.this, QueryDbVideoService.class);
                    intent.setAction("INSERT_NEW_MEDIA");
                    intent.putExtra("source_path", des);
                    intent.putExtra("videorecordertype", rFile.recorder_type);
                    intent.setPackage(getPackageName());
                    // Android O and later need startForegroundService for a service started in
                    // this way; older versions use startService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        startForegroundService(intent);
                    else
                        startService(intent);
                }
                else if (rFile.recorder_type == Constant.PHOTO_id) {
                    File desFile = new File(des);
                    // The downloaded photo is passed to MediaScanner so it can appear in the
                    // gallery.
                    MediaScanner mScanner = new MediaScanner(WifiFileManagerActivity.this, desFile, null);
                }
            }
        }

        @Override
        public void onQueueFinished(final int result) {

            // Queue completion is reported off the UI thread, so every view and list change here
            // is posted to it.
            runOnUiThread(new Runnable() {
                public void run() {
                    // On failure the selection is still cleared and nothing is marked downloaded,
                    // so the user must pick the files again.
                    if (result == DownloadQueue.DOWNLOAD_OK) {
                        Toast.makeText(WifiFileManagerActivity.this, R.string.connect_download_file_success, Toast.LENGTH_SHORT).show();
                        // Update ui
                        updateDownloadedstatus();
                    } else {
                        Toast.makeText(WifiFileManagerActivity.this, R.string.connect_download_file_failed, Toast.LENGTH_SHORT).show();
                        showGetFinfoFailedMsg(result);
                    }

                    hideProgressBar();

                    clearAllChooseItem();

                    // Unlocking comes last, after the selection is emptied, so the buttons cannot
                    // act on a half-cleared list.
                    unlockView();
                }
            });



        }

        @Override
        public void onProgress(final int progress) {

            runOnUiThread(new Runnable() {
                public void run() {
                    // progress is used as a whole percent, e.g. 42 shows "42%" and sets the bar to
                    // 42.
                    tv_progress.setText(String.format("%d%%", progress));
                    pbar_download.setProgress(progress);
                }
            });
        }
    };

}
