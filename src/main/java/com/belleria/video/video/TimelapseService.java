/*
 * A started foreground service that turns a timelapse source file into a transcode job. A
 * FILE_TO_IMAGE start marks the shared FFmpeg state as preparing an image-to-file action. A new
 * thread then has FileToImage work on the file with a temp folder named after it, and starts
 * TranscodeService on that folder with the frame rate and the file's modified time. If the file is
 * missing or its name does not end in a dot and digits, the FFmpeg state is reset to stopped with
 * no action.
 */
package com.belleria.video.video;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.belleria.video.R;
import com.belleria.video.common.FileManager;
import com.belleria.video.common.VideoLog;
import com.belleria.video.ffmpeg.FFmpeg;
import com.belleria.video.ffmpeg.TranscodeService;
import com.belleria.video.x5econnect.FileToImage;

import java.io.File;

public class TimelapseService extends Service {

    private static final String TAG = "TimelapseService";

    /**
     * The only action handled; any other start just stops the service.
     */
    private static final String ACTION_FILE_TO_IMAGE = "FILE_TO_IMAGE";
    private Notification mNotification;
    /**
     * Written by each start and read by the worker thread; it is -1 when the extra is absent and
     * is passed on unchanged.
     */
    private float mFrameRate;
    private int notifiId = 2020060203;

    public TimelapseService() {
    }

    @Override
    public void onCreate() {
        createNotification();
        startForeground(notifiId, mNotification);

    }

    // for api 26
    private void createNotification() {
        Notification.Builder nb;
        String channelId;
        if (Build.VERSION.SDK_INT >= 26) {
            channelId = createNotificationChannel();

            nb = new Notification.Builder(getApplicationContext(), channelId);
        } else {
            nb = new Notification.Builder(getApplicationContext());
        }
        nb.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(), 0))
                .setContentTitle("Belleria Video")
                .setSmallIcon(R.drawable.menu_all_video_on)
                .setContentText("Transcode....")
                .setWhen(System.currentTimeMillis());
        mNotification = nb.build();

    }

    private String createNotificationChannel() {
        if (Build.VERSION.SDK_INT < 26) {
            return "2020060201";
        }
        // IMPORTANCE_NONE keeps this channel's notifications hidden from the user.
        NotificationChannel notificationChannel = new NotificationChannel("com.belleria.video.ffmpeg.TranscodeService", "TranscodeService", NotificationManager.IMPORTANCE_NONE);
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(notificationChannel);
        return "com.belleria.video.ffmpeg.TranscodeService";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_FILE_TO_IMAGE.equals(action)) {
                // Action and status are set before the thread starts, so observers see the job as
                // prepared from this point; handleActionTimeLapse resets them when no transcode is
                // started.
                FFmpeg.setAction(FFmpeg.Action.IMAGETOFILE);
                FFmpeg.setStatus(FFmpeg.Status.PREPARE);
                final String sourceFilePath = intent.getStringExtra("source_path");
                mFrameRate = intent.getFloatExtra("framerate", -1);
                // The conversion runs off the main thread; the service stops after it has
                // started the transcode.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        handleActionTimeLapse(sourceFilePath);
                        stopSelf();
                    }
                }).start();
                // Returns early so the stopSelf below does not end the service while the worker
                // thread is still running.
                return super.onStartCommand(intent, flags, startId);
            }
        }
        stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Converts the timelapse binary file to images and starts the transcode service on them; a
     * missing or misnamed binary releases the status again.
     */
    private void handleActionTimeLapse(String binaryPath) {

        File binaryFile = new File(binaryPath);
        if (binaryFile.exists()) {
            if (binaryFilesToImage(binaryFile)) {

                Intent i = new Intent(TimelapseService.this, TranscodeService.class);
                i.setAction("IMAGETOFILE");
                i.putExtra("videooriginaldate", binaryFile.lastModified());
                // The folder comes from createTLTempFolder with the same file name that
                // binaryFilesToImage used.
                i.putExtra("folder_path", FileManager.createTLTempFolder(binaryFile.getName()).getPath());
                i.putExtra("framerate", mFrameRate);
                i.setPackage(getPackageName());

                // From API 26 a service started from the background must be started as a
                // foreground service.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getApplicationContext().startForegroundService(i);
                } else {
                    getApplicationContext().startService(i);
                }
                return;
            }
        }
        // Nothing to transcode: the status set for it is released, so the screen can be left.
        FFmpeg.setStatus(FFmpeg.Status.STOP);
        FFmpeg.setAction(FFmpeg.Action.NONE);
    }

    private boolean binaryFilesToImage(File folder) {

        // The name must end in a dot followed by one or more digits, e.g. clip.123 matches while
        // clip.mp4 or clip.12a does not.
        if (folder.getName().matches(".*\\.[0-9]+")) {
            //Stream the file to image
            File saveFolder = FileManager.createTLTempFolder(folder.getName());
            // true is returned once the FileToImage constructor returns; the object is not kept.
            new FileToImage(folder, saveFolder);
            return true;
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Removes the foreground notification together with the service.
        stopForeground(true);
        VideoLog.d(TAG, "TimelapseService finished");
    }
}
