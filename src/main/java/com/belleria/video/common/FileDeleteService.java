/*
 * Foreground service that removes a recording's companion files on request. It builds its
 * notification and enters the foreground when created. For a DELETE_FILE Intent it hands the
 * source video path to MediaScanner and deletes the fit and thumbnail files directly. It stops
 * itself after every start command, whatever the Intent held.
 */
package com.belleria.video.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.belleria.video.R;

import java.io.File;

public class FileDeleteService extends Service {

    private static final String TAG = "FileDeleteService";

    private static final String ACTION_DELETE_FILE = "DELETE_FILE";
    private Notification mNotification;
    private int notifiId = 20210218;

    @Override
    public void onCreate() {
        createNotification();
        // Done in onCreate so the service is in the foreground before onStartCommand runs; from
        // Android 8, a service begun with startForegroundService must do this promptly.
        startForeground(notifiId, mNotification);
    }


    private void createNotification() {

        Notification.Builder builder;
        // From Android 8 a notification needs a channel id, so the channel is created first; older
        // versions build without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = createNotificationChannel();
            builder = new Notification.Builder(getApplicationContext(), id);
        } else {
            builder = new Notification.Builder(getApplicationContext());
        }

        PendingIntent pendIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);
        builder.setContentIntent(pendIntent).setContentTitle("Belleria Video").setSmallIcon(R.drawable.menu_all_video_on)
                .setContentText("Delete File....").setWhen(System.currentTimeMillis());



        mNotification = builder.build();

    }

    private String createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            // Not reached from createNotification, which calls this only on Android 8 and later.
            return "20210218";
        }
        String serviceName = FileDeleteService.class.getName();
        String channelName = FileDeleteService.class.getSimpleName();
        // The channel id is the fully qualified class name and is shown under the simple name.
        // Each onCreate passes the same id, so the system keeps one channel.
        NotificationChannel notificationChannel = new NotificationChannel(serviceName, channelName, NotificationManager.IMPORTANCE_NONE);
       NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
           manager.createNotificationChannel(notificationChannel);
        return  serviceName;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_DELETE_FILE.equals(intent.getAction())) {
                String source = intent.getStringExtra(Constant.EXTRA_PARAM_SOURCE_PATH);
                String fit = intent.getStringExtra(Constant.EXTRA_PARAM_FIT_PATH);
                String thumb = intent.getStringExtra(Constant.EXTRA_PARAM_THUMB_PATH);
                // TextUtils.isEmpty covers both a missing extra (null) and an empty string.
                if (!TextUtils.isEmpty(source)) {
                    File file = new File(source);
                    if (file.exists()) {
                        // The true flag and the listener go to MediaScanner; stopSelf below runs
                        // without waiting for onScanFinish.
                        new MediaScanner(getApplicationContext(), file, true,
                                new MediaScanner.VideoMediaScanListener() {
                                    @Override
                                    public void onScanFinish() {
                                    }
                                });
                    }
                }

                if (!TextUtils.isEmpty(fit)) {
                    deleteSouceFile(fit);
                }

                if (!TextUtils.isEmpty(thumb)) {
                    deleteSouceFile(thumb);
                }
            }
        }
        // Also reached for a null Intent or any other action; stopSelf() without a start id stops
        // the service even if later start requests arrived.
        stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }

    private void deleteSouceFile(String pathName) {
        File file = new File(pathName);
        if (file.exists()) {
            file.delete();
        }
    }

    @Override
    public void onDestroy() {
        // true also removes the foreground notification.
        stopForeground(true);
        VideoLog.d(TAG, "FileDeleteService finished");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
