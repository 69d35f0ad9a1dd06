/*
 * Singleton that drives a camera connection through XCamClient. setHostUid, setClientUid and
 * setRecSettings must be called before scanDevices. scanDevices validates those inputs and Wi-Fi,
 * replaces any existing client and starts a scan with xcamEvent as the listener. Library events
 * return on xcamEvent, which updates mConnectStatus, connects to the first host found, and
 * forwards each event to the registered connectCallback or getFileCallback. disconnect closes the
 * client, and reset also drops the instance so the next getConnectData builds a fresh one.
 */
package com.belleria.video.data;

import android.content.Context;
import android.text.TextUtils;

import biz.garrivia.sonnet.SOnNetDevice;
import biz.garrivia.xcamera.RecSettings;
import biz.garrivia.xcamnetlib.NewRemoteFiles;
import biz.garrivia.xcamnetlib.XCamClient;

import com.belleria.video.common.VideoLog;
import com.belleria.video.common.WifiConnect;

public class ConnectX5eData {

    private static final String TAG = "ConnextX5eData";
    private static ConnectX5eData mConnectData;
    private String mHostUid = null;
    private String mClientUid = null;
    private String mSSID;
    private RecSettings _settings = null;
    private XCamClient client = null;
    private connectCallback mConnectCallback = null;
    private getFileCallback mGetFileCallback = null;
    private boolean isScanning = false;
    /**
     * Each connection handler updates state before forwarding to the matching callback, if one is
     * set. The file handlers only forward.
     */
    XCamClient.Event xcamEvent = new XCamClient.Event() {
        @Override
        public void onDeviceFound() {
            // When any host is listed, status becomes DevieNotFound until onConnectDevice reports
            // the outcome, and the first host is connected immediately.
            int count = getClient().getHosts().size();
            if (count > 0) {
                mConnectStatus = ConnectStatus.DevieNotFound;
                connectFirstHost();
            }
            VideoLog.d(TAG, "onDeviceFound:" + count);
            if (mConnectCallback != null)
                mConnectCallback.onDeviceFound();
        }

        @Override
        public void onFinishScan(int result) {
            // Status changes here only when no host was found; otherwise it keeps the value set by
            // the other handlers.
            isScanning = false;
            int count = client.getHosts().size();
            if (count == 0) {
                mConnectStatus = ConnectStatus.DevieNotFound;
            }
            VideoLog.d(TAG, "onFinishScan:" + count);
            if (mConnectCallback != null)
                mConnectCallback.onFinishScan(result);
        }

        @Override
        public void onConnectDevice(boolean success) {
            VideoLog.d(TAG, "onConnectDevice:" + success);
            // A failed connection maps to NeedToBeRepair, not Offline.
            if (success) {
                mConnectStatus = ConnectStatus.Connected;
            } else {
                mConnectStatus = ConnectStatus.NeedToBeRepair;
            }
            if (mConnectCallback != null)
                mConnectCallback.onConnectDevice(success);
        }

        @Override
        public void onDataReceiving(int progress) {
            if (mGetFileCallback != null)
                mGetFileCallback.onDataReceiving(progress);
        }

        @Override
        public void onFinishGetVideoFileList(int cmdID, NewRemoteFiles fileList) {
            if (mGetFileCallback != null)
                mGetFileCallback.onFinishGetVideoFileList(cmdID, fileList);
        }

        @Override
        public void onFinishGetFile(int format, String path) {
            if (mGetFileCallback != null)
                mGetFileCallback.onFinishGetFile(format, path);
        }

        @Override
        public void onFinishUnknownCmd(int cmd) {
            if (mGetFileCallback != null)
                mGetFileCallback.onFinishUnknownCmd(cmd);
        }
    };
    /**
     * Starts Offline and is written by scanDevices, disconnect and the event handlers;
     * getConnectStatus returns it as cached.
     */
    private int mConnectStatus = ConnectStatus.Offline;

    private ConnectX5eData() {

    }

    /**
     * Creates the instance lazily with a double check; the lock used is VideoGroup.class, not this
     * class.
     */
    public static ConnectX5eData getConnectData() {
        if (mConnectData == null) {
            synchronized (VideoGroup.class) {
                if (mConnectData == null) {
                    mConnectData = new ConnectX5eData();
                }
            }
        }
        return mConnectData;
    }

    /**
     * After this, getConnectData returns a new instance with uids, settings and callbacks all
     * unset.
     */
    public static void reset() {
        if (mConnectData != null) {
            mConnectData.disconnect();
            mConnectData = null;
        }
    }

    public void setHostUid(String uid) {
        mHostUid = uid;
    }

    public void setClientUid(String uid) {
        mClientUid = uid;
    }

    public void setRecSettings(RecSettings recSettings) {
        _settings = recSettings;
    }

    public void setConnectCallback(connectCallback callback) {
        mConnectCallback = callback;
    }

    public void setGetFileCallback(getFileCallback callback) {
        mGetFileCallback = callback;
    }

    /**
     * Each failed precondition sets MissingParameter and returns without any callback. A client
     * uid of "NONE" counts as missing. Closed Wi-Fi leaves the status unchanged and reports
     * WifiNotOpen through onConnectFailed.
     */
    public void scanDevices(Context context) {
        if (TextUtils.isEmpty(mHostUid)) {
            mConnectStatus = ConnectStatus.MissingParameter;
            VideoLog.d(TAG, "scanDevices mHostUid is empty");
            return;
        }
        if (mClientUid == null || mClientUid.equals("NONE")) {
            mConnectStatus = ConnectStatus.MissingParameter;
            VideoLog.d(TAG, "scanDevices mClientUid is empty");
            return;
        }
        if (_settings == null) {
            mConnectStatus = ConnectStatus.MissingParameter;
            VideoLog.d(TAG, "scanDevices _settings is null");
            return;
        }

        if (WifiConnect.getInstance(context.getApplicationContext()).getWifiStatus()
                == WifiConnect.Status.Close) {
            if (mConnectCallback != null)
                mConnectCallback.onConnectFailed(ConnectStatus.WifiNotOpen);
            VideoLog.d(TAG, "scanDevices WifiNotOpen");
            return;
        }

        // Closing the previous client first keeps only one client alive and listening to
        // xcamEvent.
        if (client != null) {
            client.close();
            client = null;
        }
        mConnectStatus = ConnectStatus.Offline;
        client = new XCamClient(context, _settings, "x5e", mHostUid, mClientUid);
        client.setSocketTimeOut(30);
        client.start(xcamEvent, false);
        VideoLog.d(TAG, "scanDevices client start");
        // Stays true until onFinishScan or disconnect clears it.
        isScanning = true;
        if (mConnectCallback != null)
            mConnectCallback.onStartScan();

    }

    /**
     * Requires a non-empty host list, since get(0) would throw otherwise; onDeviceFound calls it
     * only after checking the count.
     */
    public void connectFirstHost() {
        if (client != null) {
            client.connectToHost((SOnNetDevice) client.getHosts().get(0));
        }
    }

    /**
     * Closes and clears the client; only a connected one reports the disconnect.
     */
    public void disconnect() {
        isScanning = false;
        if (client != null) {
            // When the client was not connected, the status is left as it was, for example
            // DevieNotFound, and no callback fires.
            if (client.isConnected()) {
                client.close();
                client = null;
                mConnectStatus = ConnectStatus.Offline;
                if (mConnectCallback != null)
                    mConnectCallback.onDisconnect();
            } else {
                client.close();
                client = null;
            }

        }
    }

    public int getConnectStatus() {
        return mConnectStatus;
    }

    /**
     * Checks Wi-Fi and the live client link on each call, unlike getConnectStatus, which returns
     * the cached code.
     */
    public boolean isConnected(Context context) {
        return WifiConnect.getInstance(context).getWifiStatus() != WifiConnect.Status.Close
                && client != null
                && client.isConnected();
    }

    public boolean isScanning() {
        return isScanning;
    }

    public XCamClient getClient() {
        return client;
    }

    /**
     * Requires a client. Returns the first host's uniqueId, or null when the host list is null or
     * empty.
     */
    public String getClientHostId() {
        if (client.getHosts() != null && client.getHosts().size() > 0) {
            return ((SOnNetDevice) client.getHosts().get(0)).uniqueId;
        }
        return null;
    }

    /**
     * Requires a client. The list arrives later through onFinishGetVideoFileList on the
     * getFileCallback.
     */
    public void getVideoFilesInfo() {
        if (client.getHosts().size() != 0) {
            client.getVideoFilesInfo();
        }
    }

    /**
     * onFinishScan receives the library's scan result code, not the host count.
     */
    public interface connectCallback {
        void onConnectDevice(boolean success);
        void onStartScan();
        void onFinishScan(int count);
        void onConnectFailed(int failStatus);
        void onDisconnect();
        void onDeviceFound();
    }

    public interface getFileCallback {
        void onDataReceiving(int progress);
        void onFinishGetFile(int format,String path);
        void onFinishUnknownCmd(int cmd);
        void onFinishGetVideoFileList(int cmdID, NewRemoteFiles fileList);
    }
}
