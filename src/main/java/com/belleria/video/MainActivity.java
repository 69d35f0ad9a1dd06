/*
 * Runs the main screen. It hosts the video fragment, opens the settings screens from a side
 * drawer, and gates startup on the privacy policy and then on permissions before it starts
 * QueryDbVideoService to load the video library. A local broadcast receiver takes results from
 * that service and from FFmpeg work and passes them to the fragment: library updates, transcode
 * progress, and the final concat result. On a successful concat it runs a media scan, inserts the
 * file into the media store, and shows a success dialog. Startup also fills the shared
 * ConnectX5eData with a loaded RecSettings, its folder paths and stored ids, then deletes
 * temporary folders and data left by older app versions.
 */
package com.belleria.video;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import biz.garrivia.xcamera.RecSettings;

import com.belleria.video.common.Constant;
import com.belleria.video.common.FileManager;
import com.belleria.video.common.MediaScanner;
import com.belleria.video.common.PermissionUtil;
import com.belleria.video.common.Utils;
import com.belleria.video.common.VideoLog;
import com.belleria.video.data.ConnectX5eData;
import com.belleria.video.data.VideoItem;
import com.belleria.video.ffmpeg.FFmpeg;
import com.belleria.video.ffmpeg.ResultType;
import com.belleria.video.setting.AudioSettingActivity;
import com.belleria.video.setting.ConnectX5eSettingActivity;
import com.belleria.video.setting.NewPersonalSettingActivity;
import com.belleria.video.setting.OtherSettingActivity;
import com.belleria.video.setting.VideoSettingSharedPreferences;
import com.belleria.video.ui.CustomDialogFragment;
import com.belleria.video.video.MediaFragment;
import com.belleria.video.video.QueryDbVideoService;
import com.belleria.video.video.VideoFragment;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class MainActivity extends BaseActivity implements MediaFragment.OnVideoUpdateListener {

    private static final String TAG = "MainActvitiy";
    /**
     * Tag for the hosted fragment. init looks it up first, so an activity rebuilt from saved state
     * reuses the fragment the FragmentManager restored instead of stacking a second one.
     */
    private static final String TAG_Fragment_Video = "VideoFragment";

    /**
     * Set in onCreate just before the views are built. Methods reached from init, such as
     * setConnectX5eData reading preferences, depend on it being set by then.
     */
    private Context mContext;
    private RecSettings _settings;
    private String mHostUnuqleId;
    private String mDeviceUnuqleId;
    private ConnectX5eData mConnectX5e;

    private DrawerLayout mDrawerLayout;
    private NavigationView mNavigationView;
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Stays null until init runs. The receiver, the toolbar click and the dialog callbacks all
     * dereference it without a check, so they rely on init having run.
     */
    private VideoFragment mVideoFragment = null;

    /**
     * Each branch matches one action string from the filter built in onCreate. Integer extras
     * default to -1 (or 0 for progress), so a broadcast without its extra is ignored or given a
     * neutral value instead of acting on a bad folder or id.
     */
    private BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("BROADCAST_ACTION_QUERY_DB_VIDEO")){
                int folderType = intent.getIntExtra("extra_param_folder_type", -1);
                if(folderType != -1) {
                    mVideoFragment.updateMedia(folderType);
                }
            }else if(intent.getAction().equals("BROADCAST_ACTION_SCAN_NEW_VIDEO")){
                // Unlike the query branch, a scan that reports no folder type tells the user that
                // nothing was found.
                int folderType = intent.getIntExtra("extra_param_folder_type", -1);
                if(folderType != -1) {
                    mVideoFragment.updateMedia(folderType);
                }else{
                    Toast.makeText(MainActivity.this, R.string.media_scan_not_found, Toast.LENGTH_SHORT).show();
                }
            }else if(intent.getAction().equals("BROADCAST_ACTION_INSERT_NEW_VIDEO")){
                long id = intent.getLongExtra("extra_param_db_id", -1);
                if(id != -1){
                    mVideoFragment.InsertMediaWithVideoID(id);
                }
            }else if(intent.getAction().equals("BROADCAST_ACTION_FFMPEG_GET_INFORMATION")) {
                boolean support_ffmpeg = intent.getBooleanExtra("support_ffmpeg", false);
                if (!support_ffmpeg) {
                    Toast.makeText(MainActivity.this, R.string.ffmpeg_not_support, Toast.LENGTH_SHORT).show();
                }
            }else if(intent.getAction().equals("BROADCAST_ACTION_FFMPEG_COMPLETION_PERCENTAGE")){
                // A missing percentage is passed on as 0.
                int completion_percentage = intent.getIntExtra("transcode_percentage", 0);
                mVideoFragment.updateTranscodingStatus(completion_percentage);
            }else if(intent.getAction().equals("BROADCAST_ACTION_FFMPEG_CONCAT")){
                // A missing result counts as UNEXPECTED_ERROR. The workshop view is unlocked
                // whatever the result is, so a failed concat does not leave it locked.
                int result = intent.getIntExtra("transcode_result", ResultType.UNEXPECTED_ERROR);
                mVideoFragment.unLockWokeShopView(result);
                if(result==ResultType.SUCCESS){
                    final String filePath = intent.getStringExtra("transcode_destination_path");
                    File file = new File(filePath);
                    // The scan runs only if the output file really exists on disk. The media store
                    // insert waits for onScanFinish, so the service sees the file only after the
                    // scanner has indexed it.
                    if(file.exists()) {
                        new MediaScanner(
                                mContext,
                                file,
                                new MediaScanner.VideoMediaScanListener() {
                                    @Override
                                    public void onScanFinish() {
                                        Intent intent = new Intent(getApplicationContext(), QueryDbVideoService.class);
                                        intent.setAction("INSERT_MEDIASTORE");
                                        intent.putExtra("source_path", filePath);
                                        // From Android O, background service starts are
                                        // restricted, so a foreground start is used there.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            startForegroundService(intent);
                                        } else {
                                            startService(intent);
                                        }
                                    }
                                });
                    }
                }
            }else if(intent.getAction().equals("BROADCAST_ACTION_INSERT_MEDIASTORE")){
                Log.d("BROADCAST_ACTION_INSERT_MEDIASTORE","BROADCAST_ACTION_INSERT_MEDIASTORE");
                String transcode_destination_path = intent.getStringExtra("transcode_destination_path");
                // Rebuilds a VideoItem from the destination file. The artwork refresh and the
                // success dialog happen only when that scan returns an item.
                VideoItem newVideo = Utils.scanVideoFromFile(MainActivity.this,new File(transcode_destination_path));
                if(newVideo != null) {
                    mVideoFragment.updateArtWork(newVideo);
                    showTranscodeSuccessMsg();
                }
            }
        }
    };

    @Override
    public void onVideoSelected() {
        VideoLog.d(TAG, "onVideoSelected");
        mVideoFragment.updateWorkShop();
    }

    @Override
    public void onVideoClear() {
        VideoLog.d(TAG, "onVideoSelected");
        mVideoFragment.clearWorkShop();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoLog.d(TAG,"start MainActivity");
        // Resets the shared connection data before init fills it again through setConnectX5eData.
        cleanData();

        mContext = this;

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // The drawer indicator is turned off. The custom navigation icon and click listener below
        // open the drawer instead.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, getToolbar(), R.string.drawer_open, R.string.drawer_close);
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        mDrawerToggle.syncState();

        getToolbar().setNavigationIcon(R.drawable.navibar_menu);
        getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pauses the fragment at its current position before the drawer covers it.
                mVideoFragment.onPauseFragment(mVideoFragment.getCurrentPosition());
                mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        });

        mNavigationView = (NavigationView)findViewById(R.id.navigation_view);
        setupDrawerContent(mNavigationView);
        setVersion();

        // The receiver is registered before init, which may start QueryDbVideoService at once.
        // LocalBroadcastManager hands broadcasts to the main thread later, so by then init has set
        // mVideoFragment.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("BROADCAST_ACTION_FFMPEG_GET_INFORMATION");
        intentFilter.addAction("BROADCAST_ACTION_FFMPEG_COMPLETION_PERCENTAGE");
        intentFilter.addAction("BROADCAST_ACTION_FFMPEG_CONCAT");
        intentFilter.addAction("BROADCAST_ACTION_FFMPEG_CUTVIDEO");
        intentFilter.addAction("BROADCAST_ACTION_FFMPEG_IMAGETOVIDEO");
        intentFilter.addAction("BROADCAST_ACTION_QUERY_DB_VIDEO");
        intentFilter.addAction("BROADCAST_ACTION_SCAN_NEW_VIDEO");
        intentFilter.addAction("BROADCAST_ACTION_INSERT_NEW_VIDEO");
        intentFilter.addAction("BROADCAST_ACTION_INSERT_MEDIASTORE");
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalReceiver,
                intentFilter);

        init();
    }

    public void setActionBarTitle(String title){
        getToolbarTitle().setText(title);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The app goes on only once the privacy policy is agreed; declining closes it.
        if (requestCode == PrivacyPolicyActivity.REQUEST_PRIVACY_CODE) {
            if (resultCode == RESULT_OK) requirePermission();
            else finish();
        }
    }

    private void cleanData(){
        ConnectX5eData.reset();
    }

    /**
     * Writes the package versionName into the drawer's version label through the formatted version
     * string. If the package lookup fails, the trace is printed and the label stays unchanged.
     */
    private void setVersion() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = info.versionName;
            TextView versionTV = (TextView) mNavigationView.findViewById(R.id.versionTV);
            versionTV.setText(String.format(getString(R.string.version), version));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Temporary folders are deleted first, then the version-based migration runs.
     */
    private void removeOldVersionData(){
        clearTempData();
        clearOldVersionData();
    }

    /**
     * If any permission is denied, a request is made and onRequestPermissionsResult continues the
     * flow. Otherwise the library query starts directly.
     */
    private void requirePermission(){
        PermissionCheck check = new PermissionCheck(this);
        check.checkAllPermission();
        if(check.hasPermissionDenied()) {
            check.getDeniedPermissions();
            check.requirePermissions();
        }else{
            queryDbVideo();
        }
    }

    private void init(){
        // The permission request comes before the fragment lookup. When every permission is
        // already held, the library query service is started at once, and its results arrive later
        // through the local receiver. Until the privacy policy is agreed, its screen comes first.
        if (getSharedPreferences(PrivacyPolicyActivity.PREFERENCES_PRIVACY_SETTING, MODE_PRIVATE)
                .getBoolean(PrivacyPolicyActivity.PREFERENCES_KEY_PRIVACY_POLICY, false)) {
            requirePermission();
        } else {
            startActivityForResult(new Intent(this, PrivacyPolicyActivity.class), PrivacyPolicyActivity.REQUEST_PRIVACY_CODE);
        }
        // Runs whether or not the privacy screen is still showing, so the shared connection data
        // is always set up before the fragment.
        setConnectX5eData();

        mVideoFragment = (VideoFragment) getSupportFragmentManager().findFragmentByTag(TAG_Fragment_Video);
        // A fragment is created only when none was restored. The activity's launch extras become
        // its arguments, so whatever started this activity can pass values through to it.
        if (mVideoFragment == null) {
            mVideoFragment = VideoFragment.newInstance();
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                mVideoFragment.setArguments(bundle);
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_content, mVideoFragment,TAG_Fragment_Video).commit();
        }
        removeOldVersionData();
    }

    /**
     * Loads RecSettings from the application context and points its output paths at the
     * FileManager folders. Four of the six paths share the clip folder, and the others go to the
     * timelapse source, fit and photo folders. The settings and the stored ids are then placed
     * into the shared ConnectX5eData returned by getConnectData.
     */
    private void setConnectX5eData(){
        _settings = new RecSettings();
        _settings.load(getApplicationContext());

        _settings.setVRNPath(FileManager.getClipFolder().getAbsolutePath());
        _settings.setVRRPath(FileManager.getClipFolder().getAbsolutePath());
        _settings.setVTRPath(FileManager.getTLSourceFolder().getAbsolutePath());
        _settings.setVERPath(FileManager.getClipFolder().getAbsolutePath());
        _settings.setFitPath(FileManager.getFitFolder().getAbsolutePath());
        _settings.setPhoPath(FileManager.getPhotoFolder().getAbsolutePath());
        mHostUnuqleId = VideoSettingSharedPreferences.readHostUnuqleId(mContext);
        mDeviceUnuqleId = VideoSettingSharedPreferences.readDeviceUnuqleId(mContext);

        mConnectX5e = ConnectX5eData.getConnectData();
        // A stored host id of "NONE" is not applied, so the shared data keeps whatever host id it
        // already holds.
        if(!mHostUnuqleId.equals("NONE")) {
            mConnectX5e.setHostUid(mHostUnuqleId);
        }

        // A null device id is skipped in the same way.
        if(mDeviceUnuqleId != null) {
            mConnectX5e.setClientUid(mDeviceUnuqleId);
        }

        mConnectX5e.setRecSettings(_settings);
    }

    /**
     * Each known menu id opens its settings screen. Any selected item, known or not, is marked
     * checked, the drawer closes, and true is returned so the selection is consumed.
     */
    private void setupDrawerContent (NavigationView mNavigationView){
        mNavigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                Intent intent;

                int id = item.getItemId();
                switch (id) {
                    case R.id.device_connect_setting:
                        intent = new Intent(mContext, ConnectX5eSettingActivity.class);
                        startActivity(intent);
                        break;
                    case R.id.audio_setting:
                        intent = new Intent(mContext, AudioSettingActivity.class);
                        startActivity(intent);
                        break;

                    case R.id.personal_setting:
                        intent = new Intent(mContext, NewPersonalSettingActivity.class);
                        startActivity(intent);
                        break;

                    case R.id.other_setting:
                        intent = new Intent(mContext, OtherSettingActivity.class);
                        startActivity(intent);
                        break;
                }

                item.setChecked(true);
                mDrawerLayout.closeDrawers();
                return true;
            }
        });
    }

    /**
     * Asks QueryDbVideoService to insert the given file as a transcoded timelapse video.
     * setPackage keeps the intent inside this app's package.
     */
    private void insertTimelapseVideo(String sourceName){
        Intent intent = new Intent(mContext, QueryDbVideoService.class);
        intent.setAction("INSERT_NEW_MEDIA");
        intent.putExtra("source_path", sourceName);
        intent.putExtra("videorecordertype", Constant.Video_Timelapse_Transcoded_id);
        intent.setPackage(mContext.getPackageName());
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        }else {
            startService(intent);
        }
    }

    /**
     * Checks read storage permission again before querying. Without it the user is told the
     * permission is required and the activity closes, because the library cannot load.
     */
    private void queryDbVideo(){
        if(PermissionUtil.selfPermissionGranted(mContext, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Intent intent = new Intent(this, QueryDbVideoService.class);
            intent.setAction("QUERY_ALL");
            intent.setPackage(getPackageName());
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            }else{
                startService(intent);
            }
        }else{
            Toast.makeText(mContext, R.string.permission_required_denied, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Only the first grant result is checked. queryDbVideo then confirms read storage permission
     * itself before it starts the service.
     */
    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
        switch (permsRequestCode) {
            case Constant.REQUEST_PERMISSION: {
                // An empty results array, which a cancelled request can produce, counts as a
                // denial and closes the activity.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    queryDbVideo();
                } else {
                    Toast.makeText(mContext, R.string.permission_required_denied, Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
        }
    }

    /**
     * Back always asks for confirmation. When FFmpeg is running or preparing, the dialog uses a
     * different message text. Confirming finishes the activity, and cancelling does nothing.
     */
    @Override
    public void onBackPressed() {
        int transcodeMsgId = R.string.dialog_confirm_exit_app_msg_2;
        if(FFmpeg.getStatus() == FFmpeg.Status.RUNNGING ||
                FFmpeg.getStatus() ==  FFmpeg.Status.PREPARE){
            transcodeMsgId = R.string.dialog_confirm_exit_app_msg;
        }
        CustomDialogFragment dialog = new CustomDialogFragment();
        dialog.setText(new CustomDialogFragment.DialogListener() {
            @Override
            public void onConfirm() {
                finish();
            }

            @Override
            public void onCancel() {

            }
        },R.string.dialog_confirm_exit_app_title, transcodeMsgId , R.string.confirm, R.string.cancel);
        dialog.show(getSupportFragmentManager(), "Dialog");
    }

    /**
     * Confirming the success dialog starts playback of the video in the fragment.
     */
    private void showTranscodeSuccessMsg(){
        CustomDialogFragment dialog = new CustomDialogFragment();
        dialog.setText(new CustomDialogFragment.DialogListener() {
            @Override
            public void onConfirm() {
                mVideoFragment.startToPlayVideo();
            }

            @Override
            public void onCancel() {

            }
        }, R.string.workshop_make_video_success_title, R.string.workshop_make_video_success_message, R.string.confirm, R.string.cancel);
        // This runs from a broadcast that can arrive after the activity state has been saved.
        // commitAllowingStateLoss avoids the IllegalStateException that a normal show or commit
        // would throw then.
        getSupportFragmentManager().beginTransaction().add(dialog, "Dialog").commitAllowingStateLoss();
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate, so no broadcasts reach a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalReceiver);
        FFmpeg.getStatus();
        FFmpeg.Status status = FFmpeg.Status.STOP;
        super.onDestroy();
    }

    /**
     * Both deletions share one try block. If the timelapse JPEG folder fails with an IOException,
     * the temp folder is not deleted on this run, and the error is only logged.
     */
    private void clearTempData(){
        try {
            FileUtils.deleteDirectory(FileManager.getTLJpegFolder());
            FileUtils.deleteDirectory(FileManager.getTempFolder());
        } catch (IOException e) {
            VideoLog.e("VideoApplication", "clearTempData error"+ e.toString());
        }
    }

    /**
     * Runs one-time cleanups for each stored version code up to 100033, then stores 100033, so
     * later starts skip the loop. A stored value of 0 is treated as 100011, so the loop then
     * covers every case.
     */
    private void clearOldVersionData(){
        int oldVersionCode = VideoSettingSharedPreferences.readAppVersion(this);
        if(oldVersionCode == 0){
            oldVersionCode = 100011;
        }
        if(oldVersionCode < 100033) {
            // The loop walks every code from the stored one through 100033, and only codes with a
            // case do work. Example: a stored 100011 reaches 100012, which deletes the old
            // TimeLapse folder and old timelapse folders. With no break, it also runs
            // removeOldLog, and i = 100020 runs removeOldLog again. A stored 100015 reaches only
            // 100020, so only the logs are removed.
            for(int i=oldVersionCode; i<= 100033 ;i++){
                switch (i){
                    // 異動過resource路徑的版本
                    case 100012:
                        File oldFile = new File(FileManager.getClipFolder().getAbsolutePath() + "/TimeLapse");
                        if(oldFile.exists()){
                            removeOldFolderStructure(oldFile);
                        }
                        removeOldUnusedTimelapse();
                    case 100020: // 跟Log相關的版本
                        removeOldLog();
                        break;
                    default:
                        break;
                }
            }
        }
        VideoSettingSharedPreferences.writeAppVersion(this, 100033);
    }

    /**
     * A failed delete is logged and startup continues.
     */
    private void removeOldFolderStructure(File oldFile){
        try {
            FileUtils.deleteDirectory(oldFile);
        } catch (IOException e) {
            VideoLog.e("VideoApplication", "removeOldFolderStructure error"+ e.toString());
        }
    }

    /**
     * Returns early when the root folder is missing or empty. listFiles is called again for the
     * loop, so the list reflects the folder as it is then.
     */
    private void removeOldUnusedTimelapse(){
        if(FileManager.getRootFolder() == null || FileManager.getRootFolder().listFiles() == null || FileManager.getRootFolder().listFiles().length == 0){
            return;
        }
        for(File file: FileManager.getRootFolder().listFiles()){
            // Deletes only directories whose names end in a dot followed by digits, such as
            // "clip.123". A failure on one directory is logged, and the loop moves on to the rest.
            if(file.isDirectory() && file.getName().matches(".*\\.[0-9]+")){
                try {
                    FileUtils.deleteDirectory(file);
                }catch (Exception e){
                    VideoLog.e(TAG, "[removeOldUnusedTimelapse]:"  + e.toString());
                }
            }
        }
    }

    /**
     * Deletes every regular file in the log folder whose name ends in ".log". Subfolders and other
     * files stay. An empty or unreadable folder returns early.
     */
    private void removeOldLog(){
        if(FileManager.getLogFolder().listFiles()==null || FileManager.getLogFolder().listFiles().length==0){
            return;
        }
        for(File file: FileManager.getLogFolder().listFiles()){
            if(file.isFile() && file.getName().endsWith(".log")){
                try {
                    // File.delete signals failure by returning false, and that result is not
                    // checked here. The catch only sees runtime exceptions, such as a
                    // SecurityException.
                    file.delete();
                }catch (Exception e){
                    VideoLog.e(TAG, "[removeOldLog]:"  + e.toString());
                }
            }
        }
    }
}
