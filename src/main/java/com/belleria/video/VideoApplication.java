/*
 * Sets up process-wide state at app start: a static application context, a local storage
 * directory, and a crash hook that hands uncaught exceptions to CrashInfo before the previous
 * default handler.
 */
package com.belleria.video;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

public class VideoApplication extends Application {
    private static final String Tag = "VideoApplication";
    public static Context mContext;
    public static String mLocalPath;
    public static final int APP_FIRST_RELEASE_VERSION = 100011;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        // 获得程序外部的应用目录(sdCard/Android/data/<application package>/files/）
        if ("mounted".equals(Environment.getExternalStorageState())) {
            mLocalPath = getExternalFilesDir(null).getAbsolutePath();
        } else {
            // 获得程序内部的应用目录（data/data/<application package>/files）
            mLocalPath = getFilesDir().getAbsolutePath();
        }
        // 默认的系统异常处理类
        final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The previous handler is captured before this one is installed, so it still runs after
        // CrashInfo and the platform's usual crash handling continues.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread t, Throwable e) {
                CrashInfo crashInfo = new CrashInfo(VideoApplication.this);
                crashInfo.handleUncaughtException(t, e);

                // 把异常交给系统处理
                handler.uncaughtException(t, e);
            }
        });
    }
}
