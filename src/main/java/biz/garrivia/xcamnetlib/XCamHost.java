/*
 * Serves recorded files to a remote client over an SOnNet host. A list request gets a JSON summary
 * of six recorder folders, and a file request gets one file or a numeric error code. The
 * constructor builds the host from the given names or their defaults; start launches the network
 * service and a repeating handler tick, and close stops both and drops the queues. onDataReceived
 * dispatches on the command id to sendVideoFileList, which uses genFolderJSON, or to sendFile,
 * which uses getFilePath. Status lines go to the message queue that getMsg reads, and each new
 * device connection resets it and clears _cmd_queue._cmds.
 */
package biz.garrivia.xcamnetlib;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import biz.garrivia.sonnet.BytesUtils;
import biz.garrivia.sonnet.SOnNetCmd;
import biz.garrivia.sonnet.SOnNetDataReceiver;
import biz.garrivia.sonnet.SOnNetDevice;
import biz.garrivia.sonnet.SOnNetHost;
import biz.garrivia.sonnet.SOnNetHostData;
import biz.garrivia.sonnet.callbacks.SOnNetCallback;
import biz.garrivia.sonnet.callbacks.SOnNetDataCallback;
import biz.garrivia.sonnet.callbacks.SOnNetDeviceCallback;
import biz.garrivia.xcamera.Consts;
import biz.garrivia.xcamera.RecSettings;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XCamHost implements SOnNetDataCallback {
    static final String TAG = "XCamHost";

    CmdQueue _cmd_queue;
    MsgQueue _msg_queue;

    Context _context;
    RecSettings _setting;
    SOnNetDataReceiver _data_receiver;
    SOnNetHost _shost;
    /**
     * These defaults stay in place whenever the constructor gets a null or empty argument for the
     * matching name.
     */
    String _host_name = XCamNetConsts.DEFAULT_HOST_NAME;
    String _instance_name = "";
    String _host_unique_id = "";

    SOnNetHostData _service_data;

    /**
     * Each message re-posts message 0 after 500 ms, so once start posts the first one the tick
     * repeats until close removes it. The Handler binds to the looper of the thread that creates
     * this object.
     */
    public Handler _handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            _handler.sendEmptyMessageDelayed(0, 500);
        }
    };

    public XCamHost(Context context, RecSettings recSettings, String hostName, String instanceName, String hostUniqueID) {
        _context = context;

        if (hostName != null && !hostName.isEmpty())    _host_name = hostName;
        if (instanceName != null && !instanceName.isEmpty()) _instance_name = instanceName;
        if (hostUniqueID != null && !hostUniqueID.isEmpty()) _host_unique_id = hostUniqueID;

        _setting = recSettings;

        // This object is the SOnNetDataCallback the receiver is built with. The service data then
        // combines the resolved names with the host service port, and the host uses the register
        // port.
        _data_receiver = new SOnNetDataReceiver(_context, this);

        _service_data = new SOnNetHostData(_host_name, XCamNetConsts.DEFAULT_SERVICE_TYPE, _instance_name, _host_unique_id, XCamNetConsts.DEFAULT_HOST_SERVICE_PORT);
        _shost = new SOnNetHost(_data_receiver, _service_data, XCamNetConsts.DEFAULT_REGISTER_PORT, null);

        if (_cmd_queue == null) _cmd_queue = new CmdQueue();

        if (_msg_queue == null)  _msg_queue = new MsgQueue();
    }

    /**
     * Once close has dropped the queue, this returns an empty string instead of the queue's text.
     */
    public String getMsg() {
        if (_msg_queue != null) {
            return _msg_queue.genMsg();
        }

        return "";
    }

    public void start(){
        // close drops the queues, so a start after it makes them again.
        if (_cmd_queue == null) _cmd_queue = new CmdQueue();
        if (_msg_queue == null)  _msg_queue = new MsgQueue();
        // The device callback clears the message queue and the command list before logging the
        // device's IP address; the other two callbacks do nothing.
        _shost.startNetworkService(new SOnNetDeviceCallback() {
            @Override
            public void call(SOnNetDevice device) {
                if (_msg_queue != null) _msg_queue.reset();
                if (_cmd_queue != null && _cmd_queue._cmds != null) _cmd_queue._cmds.clear();
                _msg_queue.update("Connected by: " + device.getIpAddress());
            }
        }, new SOnNetCallback() {
            @Override
            public void call() {
            }
        }, new SOnNetCallback() {
            @Override
            public void call() {
            }
        });

        // Clearing message 0 first keeps a single tick chain when start is called twice. The first
        // tick fires after 100 ms, and the handler then repeats every 500 ms.
        _handler.removeMessages(0);
        _handler.sendEmptyMessageDelayed(0, 100);
        _msg_queue.update("Starting... " + String.valueOf(System.currentTimeMillis()));
    }


    public void close() {
        // The stop line is written before the queues are set to null, because nothing could be
        // logged afterwards. The service is stopped only while the host reports that it runs as
        // host.
        if (_msg_queue != null) _msg_queue.update("Stop. " + String.valueOf(System.currentTimeMillis()));
        if (_shost != null && _shost.isRunningAsHost)    _shost.stopNetworkService();

        if (_cmd_queue != null)  _cmd_queue = null;
        if (_msg_queue != null)  _msg_queue = null;

        _handler.removeMessages(0);
    }

    @Override
    public void onDataStart() {}

    @Override
    public void onDataReceiving(int byteSize) {
    }

    @Override
    public void onDataSending(int byteSize) {}

    @Override
    public void onDataReceived(Object object) {
        // Only SOnNetCmd objects with the list or file command id get a reply; any other object or
        // id is ignored.
        if (object instanceof SOnNetCmd) {
            SOnNetCmd cmd = (SOnNetCmd) object;
            switch (cmd.cmd){
                // request for the file list
                case CmdQueue.GetVideoFileList:
                    sendVideoFileList(cmd);
                break;

                // request for a single file
                case CmdQueue.GetFile:
                    sendFile(cmd);
                break;
            }
        }
    }

    /**
     * Folders appear in a fixed order: normal, recycle, time-lapse, event, fit and photo recorder,
     * with one object each from genFolderJSON.
     */
    private void sendVideoFileList(SOnNetCmd cmd) {
        JSONArray jArray = new JSONArray();

        // 1. overall file
        JSONObject jObj = genFolderJSON(Consts.Video_Recorder_Normal_id);
        if (jObj != null) jArray.put(jObj);

        // 2. fast files
        jObj = genFolderJSON(Consts.Video_Recorder_Recycle_id);
        if (jObj != null) jArray.put(jObj);

        // 3. video track
        jObj = genFolderJSON(Consts.Video_Timelapse_Recoder_id);
        if (jObj != null) jArray.put(jObj);

        // 4. video error
        jObj = genFolderJSON(Consts.Video_Event_Recorder_id);
        if (jObj != null) jArray.put(jObj);

        // 5. fit sensor data
        jObj = genFolderJSON(Consts.Fit_Recorder_id);
        if (jObj != null) jArray.put(jObj);

        // 6. photo files
        jObj = genFolderJSON(Consts.PHOTO_id);
        if (jObj != null) jArray.put(jObj);

        String json = jArray.toString();

        // The reply reuses the request's command id and carries the whole array as one byte
        // session, encoded with the platform default charset. Both callbacks only log, so a failed
        // send is not retried.
        SOnNetCmd send_cmd = new SOnNetCmd(CmdQueue.GetVideoFileList);
        // session 24: file list JSON
        send_cmd.add(new SOnNetCmd.ByteSession(CmdQueue.SESSION_JSON_STRING, json.getBytes()));
        _shost.sendCmd(send_cmd, new SOnNetCallback() {
            @Override
            public void call() {
                _msg_queue.update("sendTrackList: success");
            }
        }, new SOnNetCallback() {
            @Override
            public void call() {
                _msg_queue.update("sendTrackList: failed");
            }
        });
    }

    /**
     * Builds recorder_type plus a files array for one folder, with one entry per regular file
     * directly inside it. An unmatched type falls back to the relative path "unknown". A path that
     * is not a directory, or whose listing fails, yields an empty array. On a JSONException the
     * partly filled object is still returned and may lack the files key.
     */
    private JSONObject genFolderJSON(int recorderType) {
        JSONObject folderObj = new JSONObject();
        try {
            folderObj.put(XCamNetConsts.JSON_KEY_RECORDER_TYPE, recorderType);

            JSONArray jArray = new JSONArray();
            String path = "unknown";
            switch (recorderType) {
                case Consts.Video_Recorder_Normal_id:   path = _setting.getVRNPath();   break;
                case Consts.Video_Recorder_Recycle_id:   path = _setting.getVRRPath();   break;
                case Consts.Video_Timelapse_Recoder_id:   path = _setting.getVTRPath();   break;
                case Consts.Video_Event_Recorder_id:   path = _setting.getVERPath();   break;
                case Consts.Fit_Recorder_id:   path = _setting.getFitPath();   break;
                case Consts.PHOTO_id:   path = _setting.getPhoPath();   break;
            }

            File folder = new File(path);
            boolean isFolder = folder.isDirectory();
            File[] files = null;
            if (isFolder) files = folder.listFiles();
            if (files != null){
                for (int i = 0; i < files.length; ++i) {
                    if (files[i].isFile()) {
                        JSONObject fobj = new JSONObject();
                        fobj.put(XCamNetConsts.JSON_KEY_FNAME, files[i].getName());
                        fobj.put(XCamNetConsts.JSON_KEY_FSIZE, files[i].length());
                        fobj.put(XCamNetConsts.JSON_KEY_FMODIFYTIME, files[i].lastModified());

                        // video files info
                        long duration = 0L;
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        try {
                            retriever.setDataSource(_context, Uri.fromFile(files[i]));
                            String hasVideo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
                            if ("yes".equals(hasVideo)) {
                                String video_duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                duration = Long.parseLong(video_duration);
                            }
                        } catch (RuntimeException ex) {

                        } finally {
                            // Release runs in finally, so each retriever is freed whether or not
                            // reading its metadata failed.
                            try {
                                retriever.release();
                            } catch (IOException ex) {
                            }
                        }

                        fobj.put(XCamNetConsts.JSON_KEY_DURATION, duration);

                        jArray.put(fobj);
                    }
                }
            }

            folderObj.put(XCamNetConsts.JSON_KEY_FILES, jArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return folderObj;
    }

    /**
     * Sessions are scanned in order, so a repeated type or name keeps the last one. A session with
     * either id that is not a ByteSession throws ClassCastException. A missing type stays 0 and a
     * missing name stays empty. The reply echoes both values and then adds either the file or an
     * error code.
     */
    private void sendFile(SOnNetCmd cmd) {
        String path = "";
        int type = 0;

        for (int i = 0; i < cmd.sessionNum; ++i){
            SOnNetCmd.Session session = cmd.sessions.get(i);
            // session 21: recorder type, session 100: file name
            if (session.session == CmdQueue.SESSION_TYPE) {
                SOnNetCmd.ByteSession byteSid = (SOnNetCmd.ByteSession) session;
                type = BytesUtils.bytesToInt(byteSid.bdata);
            } else if (session.session == CmdQueue.SESSION_FILE_NAME)  {
                SOnNetCmd.ByteSession byteSid = (SOnNetCmd.ByteSession) session;
                try {
                    path = new String(byteSid.bdata, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        SOnNetCmd sendCmd = new SOnNetCmd(CmdQueue.GetFile);
        sendCmd.add(new SOnNetCmd.ByteSession(CmdQueue.SESSION_TYPE, BytesUtils.intToBytes(type)));
        sendCmd.add(new SOnNetCmd.ByteSession(CmdQueue.SESSION_FILE_NAME, path.getBytes()));

        // session 26 carries the error code: 3 bad request, 2 no path, 1 not a file
        if (path == null || path.isEmpty() || type <= 0) {
            sendCmd.add(new SOnNetCmd.ByteSession(CmdQueue.SESSION_NO_FILE, BytesUtils.intToBytes(3)));
        } else {
            String folder_path = getFilePath(type, path);

            if (folder_path == null) {
                sendCmd.add(new SOnNetCmd.ByteSession(CmdQueue.SESSION_NO_FILE, BytesUtils.intToBytes(2)));
            } else {
                File file = new File(folder_path);

                if (file.isFile()) {
                    sendCmd.add(new SOnNetCmd.FileSession(CmdQueue.SESSION_FILE, file));
                } else {
                    sendCmd.add(new SOnNetCmd.ByteSession(CmdQueue.SESSION_NO_FILE, BytesUtils.intToBytes(1)));
                }
            }
        }

        _shost.sendCmd(sendCmd, new SOnNetCallback() {
            @Override
            public void call() {
                _msg_queue.update("sendTrackData: success");
            }
        }, new SOnNetCallback() {
            @Override
            public void call() {
                _msg_queue.update("sendTrackData: failed");
            }
        });
    }

    /**
     * Joins the type's folder with the name: Video_Recorder_Normal_id with "clip.mp4" gives
     * getVRNPath() + "/clip.mp4", and an unknown type gives "unknown/clip.mp4".
     */
    private String getFilePath(int type, String path) {
        // only plain file names inside the recorder folder are served
        if (path.contains("/")) return null;

        String dir = "";
        switch (type){
            case Consts.Video_Recorder_Normal_id:   dir = _setting.getVRNPath();    break;
            case Consts.Video_Recorder_Recycle_id:   dir = _setting.getVRRPath();    break;
            case Consts.Video_Timelapse_Recoder_id:   dir = _setting.getVTRPath();    break;
            case Consts.Video_Event_Recorder_id:   dir = _setting.getVERPath();    break;
            case Consts.Fit_Recorder_id:   dir = _setting.getFitPath();    break;
            case Consts.PHOTO_id:   dir = _setting.getPhoPath();    break;
            default:    dir = "unknown";    break;
        }

        dir += "/";

        dir += path;

        return dir;
    }

}
