/*
 * Drives a client of the camera host over the SOnNet library: it discovers hosts, registers with
 * one, sends file-list and file requests, and turns the replies into Event callbacks. start begins
 * discovery and a handler poll that ends the scan once SCAN_PERIOD ms pass with no activity.
 * connectToHost, called directly or through auto-connect, registers with a host, after which
 * getVideoFilesInfo and getFile each send a command. Only one request may be pending at a time:
 * _cur_cmd marks it, and it is cleared by the send-failure callback or when the reply reaches
 * onDataReceived and finishACommand.
 */
package biz.garrivia.xcamnetlib;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import biz.garrivia.sonnet.BytesUtils;
import biz.garrivia.sonnet.SOnNetClient;
import biz.garrivia.sonnet.SOnNetCmd;
import biz.garrivia.sonnet.SOnNetDataReceiver;
import biz.garrivia.sonnet.SOnNetDevice;
import biz.garrivia.sonnet.SOnNetHostData;
import biz.garrivia.sonnet.callbacks.SOnNetCallback;
import biz.garrivia.sonnet.callbacks.SOnNetDataCallback;
import biz.garrivia.xcamera.Consts;
import biz.garrivia.xcamera.RecSettings;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class XCamClient implements SOnNetDataCallback {
    private static final String TAG = "XCamClient";

    /**
     * Result codes handed to the Event callbacks; OK is zero and each other value names a kind of
     * failure.
     */
    public static final int FAILED = 1;
    public static final int OK = 0;
    public static final int FAILED_TO_CONNECT = 2;
    public static final int FAILED_TO_GET_DATA = 3;
    public static final int FAILED_NO_FILE = 4;
    public static final int FAILED_CMD_RUNNING = 5;


    /**
     * App-side listener: onDataReceiving gets progress for both sending and receiving, and the
     * onFinish methods get a code from the list above.
     */
    public interface Event {
        void onDataReceiving(int percent);

        void onDeviceFound();

        void onFinishScan(int numFound);

        void onConnectDevice(boolean connected);

        void onFinishGetVideoFileList(int code, NewRemoteFiles files);

        void onFinishGetFile(int code, String fpath);

        void onFinishUnknownCmd(int code);
    }

    /**
     * The scan stops once more than this many milliseconds have passed since _state_timestamp; the
     * check runs every 500 ms, so the scan can end up to about half a second after the period.
     */
    public final static int SCAN_PERIOD = 12000;    // ms

    SOnNetHostData _service_data;
    RecSettings _setting;
    SOnNetDataReceiver _data_receiver;
    SOnNetClient _sclient;
    Context _context;
    String _host_name = XCamNetConsts.DEFAULT_HOST_NAME;
    String _host_unique_id = null;
    String _client_unique_id = null;
    boolean _auto_connect_first_found_host = true;
    boolean _scanning = false;
    /**
     * Time of the last activity, set by start, by each send or receive progress event and when a
     * command is sent.
     */
    long _state_timestamp = 0;
    CmdQueue  _cmd_queue;
    /**
     * The one request awaiting a reply, or null; while it is set, new requests are refused with
     * FAILED_CMD_RUNNING.
     */
    CmdQueue.Cmd _cur_cmd = null;


    MsgQueue  _msg_queue;
    Event _callback;


    /**
     * The host descriptor is built from the given host name and id with the default service type
     * and client port, and the data receiver reports back to this object through
     * SOnNetDataCallback.
     */
    public XCamClient(Context ctx, RecSettings sset, String hname, String h_uid, String c_uid) {
        _context = ctx;
        _host_name = hname;
        _host_unique_id = h_uid;
        _client_unique_id = c_uid;
        _setting = sset;
        _service_data = new SOnNetHostData(_host_name, XCamNetConsts.DEFAULT_SERVICE_TYPE, null, _host_unique_id, XCamNetConsts.DEFAULT_CLIENT_SERVICE_PORT);
        _data_receiver = new SOnNetDataReceiver(_context, this);
        _sclient = new SOnNetClient(c_uid, _data_receiver, _service_data, null);

        if (_cmd_queue == null) _cmd_queue = new CmdQueue();
        if (_msg_queue == null) _msg_queue = new MsgQueue();

        _scanning = false;
        _state_timestamp = 0;
        _cur_cmd = null;
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates this object, so the
     * client must be built on a thread with a looper, and the scan poll and onFinishScan run on
     * that thread.
     */
    public Handler _handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // keep polling while scanning and there was activity within the scan period
            if (_scanning && System.currentTimeMillis() - _state_timestamp <= SCAN_PERIOD) {
                // For example, if the last activity was at time T, the poll keeps rescheduling
                // until a check after T + 12000 ms, then stops discovery and reports how many
                // devices were found.
                _handler.sendEmptyMessageDelayed(0, 500);
            } else {
                _scanning = false;
                if (_sclient != null)
                    _sclient.stopServiceDiscovery();
                if (_callback != null)
                    _callback.onFinishScan(_sclient.foundDevices.size());
            }
        }
    };

    @Override
    public void onDataStart() {
    }

    @Override
    public void onDataSending(int percent) {
        // Send progress is passed on through onDataReceiving, and it also refreshes the activity
        // time, so a running scan poll keeps going.
        _state_timestamp = System.currentTimeMillis();
        if (_callback != null) _callback.onDataReceiving(percent);
    }

    @Override
    public void onDataReceiving(int percent) {
        _state_timestamp = System.currentTimeMillis();
        if (_callback != null) _callback.onDataReceiving(percent);
    }

    @Override
    public void onDataReceived(Object recv) {
        // Only SOnNetCmd replies are dispatched by command code; any other object is reported as
        // an unknown-command failure.
        if (recv instanceof SOnNetCmd) {
            SOnNetCmd cmd = (SOnNetCmd) recv;
            finishACommand(cmd);
        } else {
            if (_callback != null) {
                _callback.onFinishUnknownCmd(FAILED);
            }
        }
    }

    public String getMsg() {
        if (_msg_queue != null) {
            return _msg_queue.genMsg();
        }
        return "";
    }


    /**
     * Resets the pending request, begins discovery and restarts the scan poll; removing queued
     * messages first keeps a second start from running two poll chains.
     */
    public void start(Event e, boolean auto_connect_1st_host) {
        if (_msg_queue != null) {
            _msg_queue.update("Staring xcam client -- " + String.valueOf(System.currentTimeMillis()));
        }

        _callback = e;
        _state_timestamp = System.currentTimeMillis();
        _cur_cmd = null;

        _auto_connect_first_found_host = auto_connect_1st_host;
        _scanning = true;
        _sclient.discoverNetworkServices(new SOnNetCallback() {
            @Override
            public void call() {
                // With auto-connect on, a callback that sees exactly one found device connects to
                // it and skips onDeviceFound; with two or more found, the app is told instead.
                if (_auto_connect_first_found_host) {
                    if (_sclient.foundDevices.size() == 1) {
                        connectToHost(_sclient.foundDevices.get(0));
                        return;
                    }
                }
                if (_callback != null) _callback.onDeviceFound();
            }
        }, true);
        _handler.removeMessages(0);
        _handler.sendEmptyMessageDelayed(0, 100);
    }

    /**
     * After close the client, queues and listener are gone, so connectToHost, getVideoFilesInfo
     * and getFile, which use _sclient without a null check, must not be called again; the queued
     * poll message is also removed.
     */
    public void close() {
        if (_sclient != null) {
            if (_sclient.registeredHost != null) {
                _sclient.unregisterClient(null, null);
            }
            if (_sclient.isDiscovering)
                _sclient.stopServiceDiscovery(false);
        }
        _scanning = false;
        _sclient = null;
        if (_cmd_queue != null) _cmd_queue = null;
        if (_callback != null) _callback = null;
        if (_msg_queue != null) _msg_queue = null;
        _handler.removeMessages(0);
    }

    /**
     * Does nothing when a host is already registered; on success it ends the scan and stops
     * discovery before reporting true, and on failure it reports false.
     */
    public void connectToHost(SOnNetDevice host) {
        if (_sclient.registeredHost == null) {
            _sclient.registerWithHost(host, new SOnNetCallback() {
                @Override
                public void call() {
                    _scanning = false;
                    if (_sclient != null) {
                        _sclient.stopServiceDiscovery();
                    }

                    if (_callback != null) _callback.onConnectDevice(true);
                }
            }, new SOnNetCallback() {
                @Override
                public void call() {
                    if (_callback != null) _callback.onConnectDevice(false);
                }
            });
        }
    }

    /**
     * Unregisters with empty callbacks, so the app gets no callback for the result.
     */
    public void disconnect() {
        if (_sclient != null) {
            if (_sclient.registeredHost != null) {
                _sclient.unregisterClient(new SOnNetCallback() {
                    @Override
                    public void call() {

                    }
                }, new SOnNetCallback() {
                    @Override
                    public void call() {

                    }
                });
            }
        }
    }

    public void setSocketTimeOut(int sec) {
        if (_sclient != null)
            _sclient.setSocketTimeOut(sec);
    }

    public ArrayList<SOnNetDevice> getHosts() {
        if (_sclient == null) return null;
        return _sclient.foundDevices;
    }

    public boolean isConnected() {
        if (_sclient != null) {
            if (_sclient.registeredHost != null)
                return true;
            else
                return false;
        } else
            return false;
    }

    /**
     * Only asks the library to stop the running command and leaves _cur_cmd as it is; the reply or
     * send-failure paths clear it.
     */
    public void stopCmd() {
        if (_sclient != null && isConnected()) {
            _sclient.setForceCmdStop();
        }
    }


    /**
     * Returns silently when no host is registered; otherwise it marks the request pending and
     * sends a GetVideoFileList command carrying the current time as a timestamp session, and
     * finishGetVideoFileList handles the reply.
     */
    public void getVideoFilesInfo() {
        if (_sclient.registeredHost == null) return; // no connection

        if (_cur_cmd != null) {
            if (_callback != null)
                _callback.onFinishGetVideoFileList(FAILED_CMD_RUNNING, null);
            return; // running one command
        }

        _cur_cmd = new CmdQueue.Cmd();
        _cur_cmd.type = CmdQueue.GetVideoFileList;

        _msg_queue.update("getVideosFileInfo... ");

        SOnNetCmd cmd = new SOnNetCmd(CmdQueue.GetVideoFileList);
        _state_timestamp = System.currentTimeMillis();
        cmd.add(new SOnNetCmd.ByteSession(CmdQueue.SESSION_TIMESTAMP, BytesUtils.longToBytes(_state_timestamp)));

        // The success callback is empty because the result arrives later as a reply through
        // onDataReceived.
        _sclient.sendCmd(cmd, new SOnNetCallback() {
            @Override
            public void call() {
            }
        }, new SOnNetCallback() {
            @Override
            public void call() {
                // No reply follows a failed send, so the request ends here.
                _cur_cmd = null;
                if (_callback != null)
                    _callback.onFinishGetVideoFileList(FAILED, null);
                _msg_queue.update("getVideosFileInfo: failed");
            }
        });
    }

    /**
     * Points the library's data folder at the folder for the recorder type and records the
     * expected local path before sending, so the unknown-reply path in finishACommand can delete a
     * partial file.
     */
    public void getFile(int rtype, String fname) {
        if (_sclient.registeredHost == null) return; // no connection

        if (_cur_cmd != null) {
            if (_callback != null)
                _callback.onFinishGetFile(FAILED_CMD_RUNNING, null);
            return; // running one command
        }

        // An unknown recorder type yields the folder name "unknown".
        String folder = getFileFolder(rtype);
        _sclient.setDataFolder(folder);
        _cur_cmd = new CmdQueue.Cmd();
        _cur_cmd.type = CmdQueue.GetFile;
        _cur_cmd.file_path = _sclient.getDataFolder() + fname;

        _msg_queue.update("getFile: " + fname);

        SOnNetCmd cmd = new SOnNetCmd(CmdQueue.GetFile);
        cmd.add(new SOnNetCmd.ByteSession(CmdQueue.SESSION_TYPE, BytesUtils.intToBytes(rtype)));
        // String.getBytes() with no argument encodes the name in the platform default charset,
        // while names in replies are decoded as UTF-8.
        cmd.add(new SOnNetCmd.ByteSession(CmdQueue.SESSION_FILE_NAME, fname.getBytes()));

        _state_timestamp = System.currentTimeMillis();
        _sclient.sendCmd(cmd, new SOnNetCallback() {
            @Override
            public void call() {
            }
        }, new SOnNetCallback() {
            @Override
            public void call() {
                _cur_cmd = null;
                if (_callback != null)
                    _callback.onFinishGetFile(FAILED, null);
                _msg_queue.update("getFile: failed");
            }
        });
    }

    private String getFileFolder(int rtype) {
        String folder;
        switch (rtype) {
            case Consts.Video_Recorder_Normal_id:     folder = _setting.getVRNPath();     break;
            case Consts.Video_Recorder_Recycle_id:     folder = _setting.getVRRPath();     break;
            case Consts.Video_Timelapse_Recoder_id:     folder = _setting.getVTRPath();     break;
            case Consts.Video_Event_Recorder_id:     folder = _setting.getVERPath();     break;
            case Consts.Fit_Recorder_id:     folder = _setting.getFitPath();     break;
            case Consts.PHOTO_id:     folder = _setting.getPhoPath();     break;
            default:
                folder = "unknown";
                break;
        }
        return folder;
    }

    /**
     * _cur_cmd is cleared before each finish handler runs, so an Event callback may start the next
     * request at once.
     */
    private void finishACommand(SOnNetCmd cmd) {
        switch (cmd.cmd) {
            case CmdQueue.GetVideoFileList:
                _cur_cmd = null;
                finishGetVideoFileList(cmd);
                break;

            case CmdQueue.GetFile:
                _cur_cmd = null;
                finishGetFile(cmd);
                break;

            // A reply with any other code ends the pending request as a failure.
            default:
                // drop a partially downloaded file of the pending request
                if (_cur_cmd != null && _cur_cmd.type == CmdQueue.GetFile && _cur_cmd.file_path != null) {
                    File f = new File(_cur_cmd.file_path);
                    if (f.isFile())
                        f.delete();
                }
                _cur_cmd = null;
                if (_callback != null)
                    _callback.onFinishUnknownCmd(FAILED);
                break;
        }
    }

    /**
     * Scans every session and keeps the last JSON string found.
     */
    private void finishGetVideoFileList(SOnNetCmd cmd) {
        String json = null;
        for (int i = 0; i < cmd.sessionNum; i++) {
            SOnNetCmd.Session se = cmd.sessions.get(i);
            if (se.session == CmdQueue.SESSION_JSON_STRING) {
                try {
                    json = new String(((SOnNetCmd.ByteSession) se).bdata, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        NewRemoteFiles fs = null;

        if (json != null && !json.isEmpty()) {
            fs = NewRemoteFiles.getFiles(json);
        }

        // getFiles never returns null, so FAILED_TO_GET_DATA is reported only when no non-empty
        // JSON session arrived.
        if (fs != null) {
            if (_callback != null)
                _callback.onFinishGetVideoFileList(OK, fs);
        } else {
            if (_callback != null)
                _callback.onFinishGetVideoFileList(FAILED_TO_GET_DATA, null);
        }
    }

    /**
     * A file session means the download succeeded and wins over a no-file session; otherwise the
     * no-file flag chooses FAILED_NO_FILE over FAILED_TO_GET_DATA, and the name from a file-name
     * session, or null if there is none, goes with the code.
     */
    private void finishGetFile(SOnNetCmd cmd) {
        String file_path = null;
        String file_name = null;
        int flag = 0;
        for (int i = 0; i < cmd.sessionNum; i++) {
            SOnNetCmd.Session se = cmd.sessions.get(i);
            if (se.session == CmdQueue.SESSION_FILE) {
                File f = ((SOnNetCmd.FileSession) se).fdata;
                file_path = f.getAbsolutePath();
            } else if (se.session == CmdQueue.SESSION_NO_FILE) {
                BytesUtils.bytesToInt(((SOnNetCmd.ByteSession) se).bdata);
                flag = 1;
            } else if (se.session == CmdQueue.SESSION_FILE_NAME) {
                try {
                    file_name = new String(((SOnNetCmd.ByteSession) se).bdata, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        if (file_path != null) {
            if (_callback != null) {
                _callback.onFinishGetFile(OK, file_path);
            }
        } else {
            if (_callback != null) {
                if (flag == 1) {
                    _callback.onFinishGetFile(FAILED_NO_FILE, file_name);
                } else {
                    _callback.onFinishGetFile(FAILED_TO_GET_DATA, file_name);
                }
            }
        }


    }

}
