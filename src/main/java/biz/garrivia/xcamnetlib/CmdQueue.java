/*
 * Holds the integer codes for commands and their session fields exchanged with the camera host, a
 * Cmd record describing one request in flight, and a first-in, first-out list of such records.
 */
package biz.garrivia.xcamnetlib;

import java.util.ArrayList;

public class CmdQueue {
    public static final int SESSION_TYPE  = 21;
    public static final int SESSION_ID    = 23;
    public static final int SESSION_TIMESTAMP = 22;
    public static final int SESSION_JSON_STRING = 24;
    public static final int SESSION_FILE_SIZE = 25;
    public static final int SESSION_NO_FILE = 26;

    public static final int SESSION_FILE_NAME = 100;
    public static final int SESSION_FILE = 101;

    public static class Cmd {
        public int type = 0;
        public long arg = 0;
        public int err_num = 0;
        public String file_path = null;

    }

    public static final int GetVideoFileList = 1;
    public static final int GetFile = 2;

    ArrayList<Cmd> _cmds;

    public CmdQueue() {
        _cmds = new ArrayList<>();
    }

    /**
     * Takes the oldest command off the front, and returns null instead of throwing when the list
     * is empty.
     */
    public Cmd removeTop() {
        if (_cmds.size() == 0) return null;
        return _cmds.remove(0);
    }
}
