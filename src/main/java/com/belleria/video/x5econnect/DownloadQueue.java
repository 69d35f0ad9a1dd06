/*
 * Runs two download queues of remote camera files over an XCamClient: high-priority files fetched
 * first-in first-out with byte-level progress, and a capped thumbnail list fetched newest first.
 * The status in mStatus lets startDownload issue a getFile request only from STOP or PENDING_HIGH,
 * so a new request is not started while one is running. getfileCallback reacts to each finished
 * file by removing it, updating the counters and calling startDownload again. High-priority files
 * wait after add until startHighQueueDownload is called, while adding a thumbnail tries to start
 * at once. Results, progress and connection outcomes go to a downloadCallback, and a failure
 * empties the high queue and stops.
 */
package com.belleria.video.x5econnect;

import android.support.annotation.Nullable;

import biz.garrivia.xcamnetlib.NewRemoteFiles;
import biz.garrivia.xcamnetlib.XCamClient;

import com.belleria.video.common.VideoLog;
import com.belleria.video.data.ConnectX5eData;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class DownloadQueue {
    static final String TAG = "DownloadQueue";

    /**
     * Result codes compared with the result values in getfileCallback and passed on to
     * downloadCallback.
     */
    public static final int DOWNLOAD_OK = 0;
    public static final int DOWNLOAD_FAILED = 1;
    public static final int DOWNLOAD_FAILED_TO_CONNECT = 2;
    public static final int DOWNLOAD_FAILED_TO_GET_DATA = 3;

    public static final int CONNECT_OK = 4;
    public static final int CONNECT_FAILED = 5;

    /**
     * The only priorities add accepts; any other value adds nothing.
     */
    public static final int PRIORITY_HIGHT = 2000;
    public static final int PRIORITY_LOW = 1000;

    /**
     * Powers of two, but mStatus always holds exactly one of them and is compared for equality.
     */
    static final int STATUS_STOP = 1;
    static final int STATUS_RUNNING_LOW = 2;
    static final int STATUS_PENDING_HIGH = 4;
    static final int STATUS_RUNNING_HIGH = 8;

    private static final int DOWNLOAD_TIMEOUT = 1000 * 10;
    private static final int MaxThumnailDownloadCount = 20;

    private int mStatus = STATUS_STOP;
    private XCamClient xCamClient;
    /**
     * High-priority queue; the head at index 0 is the file being or next to be downloaded.
     */
    ArrayList<NewRemoteFiles.RFile> rFiles = null;
    /**
     * Low-priority queue, served from its tail, so the most recently added thumbnail is fetched
     * first.
     */
    ArrayList<NewRemoteFiles.RFile> rThumbnailFiles = null;
    private NewRemoteFiles.RFile mRunningThumbnail = null;
    private int mProgress = 0;
    /**
     * mTotalsize sums file_size of queued high files and mReceivedSize the bytes of finished ones;
     * both are the basis of the percentage in onDataReceiving.
     */
    private long mTotalsize = 0;
    private long mReceivedSize = 0;
    private long mItemSize = 0;

    private int mReceivedlen = -1;

    private Timer mTimer;
    private TimerTask mTimerTask;
    private downloadCallback mDownloadCallback;

    public DownloadQueue(XCamClient xCamClient, downloadCallback cb){
        this.xCamClient = xCamClient;
        rFiles = new ArrayList<>();
        rThumbnailFiles = new ArrayList<>();
        mDownloadCallback = cb;
    }

    public void removeCallback(){
        mDownloadCallback = null;
    }
    public int getDownloadStatus(){
        return mStatus;
    }
    public boolean isHighQueueDownloading(){
        if(mStatus == STATUS_PENDING_HIGH || mStatus == STATUS_RUNNING_HIGH){
            return true;
        }
        return false;
    }

    public int getRFilsSize(){
        return rFiles.size();
    }
    public int getThubmanilSize(){
        return rThumbnailFiles.size();
    }
    public void resetRfiles(){
        rFiles.clear();
    }
    /**
     * Does nothing while RUNNING_LOW or RUNNING_HIGH. From PENDING_HIGH only the high queue is
     * continued, so thumbnails cannot slip into a batch; from STOP the high queue still wins over
     * thumbnails.
     */
    private void startDownload() {
        if(mStatus == STATUS_PENDING_HIGH){
            if(hasFileInHighQueue()){
                mStatus = STATUS_RUNNING_HIGH;
                downloadHighQueue();
            }
        }else if(mStatus == STATUS_STOP){
            if(hasFileInHighQueue()){
                mStatus = STATUS_RUNNING_HIGH;
                downloadHighQueue();
            }else if(hasFileInLowQueue()){
                mStatus = STATUS_RUNNING_LOW;
                downloadLowQueue();
            }
        }
    }
    public boolean hasFileInLowQueue(){
        if(rThumbnailFiles!= null && rThumbnailFiles.size() > 0)
            return true;
        return false;
    }
    public boolean hasFileInHighQueue(){
        if(rFiles!= null && rFiles.size() > 0 )
            return true;
        return false;
    }
    private void downloadLowQueue() {
        if(getThubmanilSize() > 0) {
            mRunningThumbnail = getNextFileInLowQueue();
            xCamClient.getFile(mRunningThumbnail.recorder_type, mRunningThumbnail.file_name);
        }
    }
    private void downloadHighQueue() {
        if(getRFilsSize() > 0) {
            // Clears the previous file's bytes so progress for the new file starts from
            // mReceivedSize alone.
            mItemSize = 0;
            xCamClient.getFile(getNextFileInHighQueue().recorder_type, getNextFileInHighQueue().file_name);
        }
    }

    /**
     * Needed after adding high-priority files, because add does not start them; while a thumbnail
     * is running the call has no effect and the high queue starts when that thumbnail finishes.
     */
    public void startHighQueueDownload(){
        startDownload();
    }
    private void getFile(NewRemoteFiles.RFile r){
        if(xCamClient.isConnected()) {
            xCamClient.getFile(r.recorder_type, r.file_name);
        } else {
            mDownloadCallback.onGetFileFinished(DOWNLOAD_FAILED_TO_CONNECT, r.file_name, r);
        }
    }

    public NewRemoteFiles.RFile getNextFileInLowQueue() {
        if(rThumbnailFiles !=null && rThumbnailFiles.size() > 0)
            return rThumbnailFiles.get(rThumbnailFiles.size() -1);
        return null;
    }

    public NewRemoteFiles.RFile getNextFileInHighQueue() {
        if(rFiles != null && rFiles.size() > 0)
            return rFiles.get(0);
        return null;
    }

    /**
     * A file already in its queue, as found by contains, is ignored.
     */
    public void add(int priority, NewRemoteFiles.RFile r) {
        if(priority == PRIORITY_HIGHT && !rFiles.contains(r)){
            rFiles.add(r);
            mTotalsize += r.file_size;
        }else if(priority == PRIORITY_LOW && !rThumbnailFiles.contains(r)){
            // Once the list holds more than 20 entries the oldest one is dropped before appending,
            // so it settles at 21 entries.
            if(rThumbnailFiles.size() > MaxThumnailDownloadCount)
                rThumbnailFiles.remove(0);
            rThumbnailFiles.add(r);
            startDownload();
        }
    }

    /**
     * The callback runs after the queue and totals are cleared but before the status returns to
     * STOP. Thumbnails are kept and nothing restarts here; the next thumbnail added calls
     * startDownload.
     */
    private void downloadFailed() {
        VideoLog.d(TAG, "downloadFailed");
        rFiles.clear();
        mTotalsize = 0;
        mReceivedSize = 0;
        if (mDownloadCallback != null)
            mDownloadCallback.onQueueFinished(DOWNLOAD_FAILED);
        mStatus = STATUS_STOP;
    }


    ConnectX5eData.connectCallback connectX5eCallback = new ConnectX5eData.connectCallback() {
        @Override
        public void onStartScan() {

        }

        @Override
        public void onFinishScan(int result) {
            // A scan that finishes with result 0 is reported as a failed connection.
            if (mDownloadCallback != null && result == 0) {
                mDownloadCallback.onConnectResult(CONNECT_FAILED);
            }
        }

        @Override
        public void onDeviceFound() {

        }

        @Override
        public void onConnectFailed(int result) {
            // Only a result equal to CONNECT_FAILED is forwarded; other failure codes are dropped.
            if (mDownloadCallback != null && result == CONNECT_FAILED) {
                mDownloadCallback.onConnectResult(CONNECT_FAILED);
            }
        }

        @Override
        public void onConnectDevice(boolean isFirst) {
            if (mDownloadCallback != null){
                // Only a first-time connection counts as success; any later connect is reported as
                // CONNECT_FAILED.
                if(isFirst)
                    mDownloadCallback.onConnectResult(CONNECT_OK);
                else
                    mDownloadCallback.onConnectResult(CONNECT_FAILED);
            }
        }

        @Override
        public void onDisconnect() {

        }
    };
    ConnectX5eData.getFileCallback getfileCallback = new ConnectX5eData.getFileCallback() {
        @Override
        public void onDataReceiving(int receiveLen) {
            // The value is assigned, not added, so it is taken as the bytes received so far for
            // the current file.
            mItemSize = receiveLen;
            if(mTotalsize != 0 && mDownloadCallback != null) {
                // Example: mTotalsize 4000, mReceivedSize 1000, mItemSize 1000 gives 2000 / 4000 *
                // 100 = 50; onProgress fires only when this whole percentage changes.
                int p = (int) (((double) (mReceivedSize + mItemSize) / mTotalsize) * 100);
                if (mProgress != p) {
                    mDownloadCallback.onProgress(p);
                    mProgress = p;
                }
            }
        }

        @Override
        public void onFinishGetVideoFileList(int result, NewRemoteFiles newRemoteFiles) {
            if(result == DOWNLOAD_OK) {
                if (mDownloadCallback != null)
                    mDownloadCallback.onGetFileListFinished(DOWNLOAD_OK, newRemoteFiles);
                VideoLog.d(TAG, "onFinishGetVideoFileList: success");
            } else {
                if (mDownloadCallback != null)
                    mDownloadCallback.onGetFileListFinished(DOWNLOAD_FAILED, null);
                VideoLog.d(TAG, "onFinishGetVideoFileList: failed");
            }
        }

        @Override
        public void onFinishGetFile(int result, String filename) {
            if(mStatus == STATUS_RUNNING_LOW && result == DOWNLOAD_OK){
                // Thumbnails added meanwhile go to the tail, so the one fetched is removed by itself.
                rThumbnailFiles.remove(mRunningThumbnail);
                // Back to STOP so that startDownload may prefer waiting high-priority files over
                // the next thumbnail.
                mStatus = STATUS_STOP;
                startDownload();
            }else if(mStatus == STATUS_RUNNING_HIGH && result == DOWNLOAD_OK){
                VideoLog.d(TAG, "onFinishGetFile: success");
                mReceivedSize = mReceivedSize + mItemSize;
                // PENDING_HIGH makes the startDownload below continue only with the high queue.
                mStatus = STATUS_PENDING_HIGH;
                if (mDownloadCallback != null)
                    mDownloadCallback.onGetFileFinished(DOWNLOAD_OK, filename, rFiles.get(0));
                rFiles.remove(0);
                // When the batch is empty the totals reset and the status becomes STOP, so the
                // following startDownload moves on to thumbnails.
                if(!hasFileInHighQueue()){
                    mTotalsize = 0;
                    mReceivedSize = 0;
                    mStatus = STATUS_STOP;
                    if (mDownloadCallback != null)
                        mDownloadCallback.onQueueFinished(DOWNLOAD_OK);
                }
                startDownload();
            }else {
                // Reached for any result other than DOWNLOAD_OK, and also for DOWNLOAD_OK when the
                // status is neither RUNNING_LOW nor RUNNING_HIGH. Each branch below differs only
                // in its log text; all report DOWNLOAD_FAILED with null name and file.
                downloadFailed();
                if (result == DOWNLOAD_FAILED) {
                    VideoLog.d(TAG, "onFinishGetFile: DOWNLOAD_FAILED");
                    if (mDownloadCallback != null)
                        mDownloadCallback.onGetFileFinished(DOWNLOAD_FAILED, null, null);
                } else if (result == DOWNLOAD_FAILED_TO_CONNECT) {
                    VideoLog.d(TAG, "onFinishGetFile: DOWNLOAD_FAILED_TO_CONNECT");
                    if (mDownloadCallback != null)
                        mDownloadCallback.onGetFileFinished(DOWNLOAD_FAILED, null, null);
                } else if (result == DOWNLOAD_FAILED_TO_GET_DATA) {
                    VideoLog.d(TAG, "onFinishGetFile: DOWNLOAD_FAILED_TO_GET_DATA");
                    if (mDownloadCallback != null)
                        mDownloadCallback.onGetFileFinished(DOWNLOAD_FAILED, null, null);
                } else {
                    VideoLog.d(TAG, "onFinishGetFile: FAILED");
                    if (mDownloadCallback != null)
                        mDownloadCallback.onGetFileFinished(DOWNLOAD_FAILED, null, null);
                }
            }
        }

        @Override
        public void onFinishUnknownCmd(int i) {
            VideoLog.d(TAG, "onFinishUnknownCmd");
            // An unrecognised command ends the high queue the same way as a failed download.
            downloadFailed();
        }
    };
    public interface downloadCallback{
        void onProgress(int percentage);
        void onQueueFinished(int result);
        void onGetFileListFinished(int result, NewRemoteFiles newRemoteFiles);
        void onGetFileFinished(int result, @Nullable String filename, @Nullable NewRemoteFiles.RFile rfile);
        void onConnectResult(int result);
    }

}
