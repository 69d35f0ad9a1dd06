/*
 * Static logging helper that echoes messages to the Android console when visibility is on, and
 * appends them to a log file when writing is on. createLogFile and createCrashLog open append-mode
 * writers in the folder returned by FileManager.getLogFolder(). Until they are called, the writers
 * are null and file output is skipped without error. crash() writes to the crash file whether or
 * not writing is enabled, while i() never writes to a file. Each appended line is flushed at once.
 */
package com.belleria.video.common;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class VideoLog {
    /**
     * Gates console output for every level; off by default.
     */
    private static boolean SHOWLOG = false;
    /**
     * Gates file output for e, d, v and w only; crash ignores it.
     */
    private static boolean WRITELOG = false;
    private static BufferedWriter loggerwritter;
    private static BufferedWriter crashwritter;
    private final static String TAG = "VideoLog";

    public static void setVisibility(boolean value) {
        SHOWLOG = value;
    }

    public static void setWriteable(boolean value) {
        WRITELOG = value;
    }


    /**
     * The crash line goes to the crash file whenever createCrashLog has opened it, independent of
     * WRITELOG.
     */
    public static void crash(String tag, String msg) {
        if (SHOWLOG) {
            android.util.Log.e(tag, msg);
        }
        appendCreahInfo("crash :" + msg);
    }


    /**
     * Console only: info messages are never written to a file, even with WRITELOG on.
     */
    public static void i(String tag, String msg) {
        if (SHOWLOG) {
            android.util.Log.i(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (SHOWLOG) {
            android.util.Log.e(tag, msg);
        }
        if (WRITELOG) {
            appendLog("Log.e [" + tag + "]:" + msg);
        }
    }

    public static void d(String tag, String msg) {
        if (SHOWLOG) {
            android.util.Log.d(tag, msg);
        }
        if (WRITELOG) {
            appendLog("Log.d [" + tag + "]:" + msg);
        }
    }

    public static void v(String tag, String msg) {
        if (SHOWLOG) {
            android.util.Log.v(tag, msg);
        }
        if (WRITELOG) {
            appendLog("Log.v [" + tag + "]:" + msg);
        }
    }

    public static void w(String tag, String msg) {
        if (SHOWLOG) {
            android.util.Log.w(tag, msg);
        }
        if (WRITELOG) {
            appendLog("Log.w [" + tag + "]:" + msg);
        }
    }

    /**
     * The path is a file name inside the log folder, and opening it in append mode keeps earlier
     * content. A failure is reported through e(), which cannot reach a file that failed to open.
     */
    public static void createLogFile(String path) {
        try {
            File root = FileManager.getLogFolder();
            File gpxfile = new File(root, path);
            if (!gpxfile.exists()) {
                gpxfile.createNewFile();
            }
            loggerwritter = new BufferedWriter(new FileWriter(gpxfile, true));
        } catch (IOException e2) {
            VideoLog.e(TAG, "[VideoLog]Can't log! Error: " + e2.toString());
        }
    }

    public static void createCrashLog(String path) {
        try {
            File root = FileManager.getLogFolder();
            File gpxfile = new File(root, path);
            if (!gpxfile.exists()) {
                gpxfile.createNewFile();
            }
            crashwritter = new BufferedWriter(new FileWriter(gpxfile, true));
        } catch (IOException e2) {
            VideoLog.e(TAG, "[VideoLog]Can't log! Error: " + e2.toString());
        }
    }

    /**
     * Crash lines carry no timestamp, unlike appendLog, and are flushed one by one so each is on
     * disk before the next call.
     */
    private static void appendCreahInfo(String text) {
        try {
            if (crashwritter != null) {
                crashwritter.append(text);
                crashwritter.newLine();
                crashwritter.flush();
            }
        } catch (Exception e) {
            // Straight to the console, since a failing log writer would fail again.
            android.util.Log.e(TAG, "[VideoLog]Exception: " + e.toString());
        }
    }

    private static void appendLog(String text) {
        try {
            if (loggerwritter != null) {
                // The timestamp is joined to the text with no separator, followed by the "Log.x
                // [tag]:" prefix built by the caller.
                String timestamp = Utils.dateToFormat(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
                loggerwritter.append(timestamp + text);
                loggerwritter.newLine();
                loggerwritter.flush();
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "[VideoLog]Exception: " + e.toString());
        }
    }

    /**
     * Closes only the general log writer and leaves the field set, so a later appendLog hits the
     * closed stream and its exception is printed to the console.
     */
    private static void endLog() {
        try {
            if (loggerwritter != null) {
                loggerwritter.close();
            }
        } catch (Exception e) {
            VideoLog.e(TAG, "[VideoLog]Exception: " + e.toString());
        }
    }

}
