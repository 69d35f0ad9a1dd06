package com.belleria.video;

import android.content.Context;

import com.belleria.video.common.FileManager;
import com.belleria.video.common.VideoLog;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Writes an uncaught exception into a new crash file in the log folder, before the default handler
 * ends the process.
 */
public class CrashInfo {
    private static final String TAG = "CrashInfo";
    private final Context mContext;

    public CrashInfo(Context context) {
        mContext = context;
    }

    public void handleUncaughtException(Thread thread, Throwable throwable) {
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        VideoLog.createCrashLog(FileManager.getNewCrashFile());
        VideoLog.crash(TAG, mContext.getPackageName() + " thread " + thread.getName() + ": " + trace);
    }
}
