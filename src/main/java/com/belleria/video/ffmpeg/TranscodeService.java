/*
 * Runs the bundled ffmpeg executable (libffmpeg21.so in the app's native library directory) from a
 * foreground service. It can check that ffmpeg works, cut one clip, turn a numbered image folder
 * into a video, or join the clips of the shared VideoGroup into one video with logo, fit-data
 * level images and an ASS subtitle burned in. onStartCommand picks the job by intent action; every
 * job except the support check runs on its own thread, which then resets FFmpeg state, broadcasts
 * a ResultType locally and stops the service. The concat builders write a -filter_complex graph
 * whose input indices must match the order in which the -i arguments are appended afterwards.
 * execFFmpegCommand starts each process, mirrors its output to a log file, broadcasts progress and
 * reports success only after ffmpeg prints its closing muxing line.
 */
package com.belleria.video.ffmpeg;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.belleria.video.R;
import com.belleria.video.common.FileManager;
import com.belleria.video.common.MediaScanner;
import com.belleria.video.common.Utils;
import com.belleria.video.common.VideoLog;
import com.belleria.video.data.FitLevel;
import com.belleria.video.data.FitOverlayData;
import com.belleria.video.data.VideoGroup;
import com.belleria.video.data.VideoItem;
import com.belleria.video.setting.VideoSettingSharedPreferences;
import com.belleria.video.subtitle.SubtitleMaker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Foreground service that runs the bundled ffmpeg binary to cut, concatenate
 * and convert videos, reporting results through local broadcasts.
 */
public class TranscodeService extends Service {
    private final static String TAG = "TranscodeService";
    /**
     * Action strings matched in onStartCommand; a null intent or any other action starts no work.
     * ACTION_IMAGETOVIDEO's value is IMAGETOFILE, so senders must use the constant's value rather
     * than its name.
     */
    private static final String ACTION_CUTUPVIDEO = "CUTUPVIDEO";
    private static final String ACTION_IMAGETOVIDEO = "IMAGETOFILE";
    private static final String ACTION_CONCAT = "CONCAT";
    private static final String ACTION_GET_INFORMATION = "GET_INFORMATION";
    /**
     * Public constant fixed at false. The concat builders here always add the slope level images
     * as inputs and count them in the logo and audio index math, and they draw no slope overlay,
     * whatever this flag holds.
     */
    public final static boolean HAS_FEATURE_OVERLAY_SLOPE = false;
    /**
     * Fallback length of the bundled audio track, used when the stored custom audio cannot be
     * used. concat2VideoWithAudio compares it with the summed clip durations, so it has to be in
     * the same unit as VideoItem.getDuration().
     */
    private final long AUDIODURATION = 160000;
    /**
     * Foreground notification id handed to startForeground in onCreate.
     */
    private int notifiId = 2020060202;
    /**
     * Last ffmpeg process started by getVideoInfo, execFFmpegCommand or checkAudioInfo. Each start
     * overwrites it, so stopFFmpegCommand can reach only the most recent one.
     */
    private Process mProcess;

    /**
     * Maps each asset file name to its destination on the device and is filled by prepareData. It
     * stays null until prepareData runs, so isFFmpegSupported calls prepareData before the copy or
     * existence loop reads it.
     */
    private HashMap<String, File > mVideoProcessMap = null;
    /**
     * Progress intent that execFFmpegCommand fills with a transcode_percentage extra and
     * rebroadcasts. onStartCommand replaces it with a fresh intent on every start command.
     */
    private Intent mIntentUpdate;

    private String mTag = "v";
    /**
     * Running counter behind creatNewTag. It is only incremented, so filter labels stay unique
     * across every graph this service instance builds, and the concat methods compare the total
     * against 500 before starting ffmpeg.
     */
    private int mTagNumber = 0;
    /**
     * Sum of clip durations, added by the concat methods before they run ffmpeg; execFFmpegCommand
     * divides each progress timestamp by it. Code here only adds to it.
     */
    private long videoDurations = 0;
    /**
     * Last progress time parsed from ffmpeg output; a progress update is sent only when a newly
     * parsed time differs from it.
     */
    private long mTimestamp = 0;
    /**
     * Current level per fit metric while the concat builders walk the samples; the image input
     * chosen for a run is this level plus the metric's base input index. Each starts at -1 until
     * the first sample of its metric sets it.
     */
    private int mHrlevel = -1;
    private int mSpeedlevel = -1;
    private int mCadencelevel = -1;
    private int mPowerlevel = -1;
    private int mSlopelevel = -1;

    /**
     * Built once and kept for the whole life of the service.
     */
    private Notification mNotification;

    @Override
    public void onCreate() {
        // createNotification has to run first, because startForeground needs the built
        // notification; the service is in the foreground from creation, before any command
        // arrives.
        createNotification();
        startForeground(notifiId, mNotification);
    }

    public TranscodeService() {
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the notification that onCreate showed.
        stopForeground(true);
        VideoLog.d(TAG, "TranscodeService finished");
    }


    private void createNotification() {
        final Notification.Builder builder;
        // From Android O a notification needs a channel id, so the builder gets the id returned by
        // createNotificationChannel; older releases use the constructor without a channel.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            String NOTIFICATION_CHANNEL_ID = createNotificationChannel();
            builder = new Notification.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);
        }else{
            builder = new Notification.Builder(getApplicationContext());
        }
        //set buidler information
        builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(), 0))
                .setContentTitle("Ridecam Studio")
                .setSmallIcon(R.drawable.menu_all_video_on)
                .setContentText("Transcode....")
                .setWhen(System.currentTimeMillis());
        // Kept in a field so onCreate can pass the same object to startForeground.
        mNotification = builder.build();
    }

    private String createNotificationChannel() {
        // createNotification only calls this on O and later; the guard exists because
        // NotificationChannel is not available below O.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            return "2020060201";
        }
        final String id="com.belleria.video.ffmpeg.TranscodeService";
        NotificationManager notificationManager=
                (NotificationManager)getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        final String name= "TranscodeService";
        // With IMPORTANCE_NONE the channel's notifications are not shown in the shade. The id must
        // match the one given to Notification.Builder.
        NotificationChannel mChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_NONE);
        notificationManager.createNotificationChannel(mChannel);
        return id;
    }

    /**
     * Dispatches on the intent action. The support check runs on the calling main thread and stops
     * the service itself. Concat, cut and image jobs each run on a new thread that resets FFmpeg
     * state and calls stopSelf when the job returns. A null intent, an unknown action or a cut
     * request that lacks a required extra starts no thread and leaves the service running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set before the action is known; the support check overrides it with NOTSUPPORT below.
        FFmpeg.setStatus(FFmpeg.Status.RUNNGING);
        // Fresh progress intent for this command; execFFmpegCommand adds the percentage extra to
        // it.
        mIntentUpdate = new Intent("BROADCAST_ACTION_FFMPEG_COMPLETION_PERCENTAGE");
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_GET_INFORMATION.equals(action)) {
                // The status stays NOTSUPPORT when the check fails; only a passing check resets
                // FFmpeg state.
                FFmpeg.setStatus(FFmpeg.Status.NOTSUPPORT);
                boolean isFFmpegSupported = isFFmpegSupported();
                if(isFFmpegSupported) {
                    FFmpeg.resetAll();
                }
                Intent intentInfo = new Intent("BROADCAST_ACTION_FFMPEG_GET_INFORMATION")
                        .putExtra("support_ffmpeg", isFFmpegSupported);
                // Sent whether or not the check passed, with support_ffmpeg carrying the result.
                LocalBroadcastManager.getInstance(TranscodeService.this).sendBroadcast(intentInfo);
                // The check above ran synchronously, so the service can stop at once.
                this.stopSelf();
            } else if(ACTION_CONCAT.equals(action)){
                FFmpeg.setAction(FFmpeg.Action.CONCAT);
                // Worker thread; FFmpeg.resetAll and stopSelf run after handleActionConcat
                // returns, whatever its result.
                new Thread(new Runnable() {
                    public void run() {
                        handleActionConcat();
                        FFmpeg.resetAll();
                        TranscodeService.this.stopSelf();
                    }
                }).start();

            } else if (ACTION_CUTUPVIDEO.equals(action)) {
                FFmpeg.setAction(FFmpeg.Action.CUTTING);
                final String editFilename = intent.getStringExtra("source_name");
                final String sourcePath = intent.getStringExtra("source_path");
                // -1 is the default that marks an absent extra, so a start of 0 is still accepted.
                final int duration = intent.getIntExtra("duration", -1);
                final int startSec = intent.getIntExtra("start", -1);
                // All four extras must be present; otherwise no cut runs and no broadcast is sent.
                if (!TextUtils.isEmpty(editFilename) && !TextUtils.isEmpty(sourcePath) && duration != -1 && startSec != -1) {
                    new Thread(new Runnable() {
                        public void run() {
                            handleActionCutVideo(editFilename, sourcePath, startSec, duration);
                            FFmpeg.resetAll();
                            TranscodeService.this.stopSelf();
                        }
                    }).start();

                }
            }else if(ACTION_IMAGETOVIDEO.equals(action)){
                FFmpeg.setAction(FFmpeg.Action.IMAGETOFILE);
                final String folderPath =intent.getStringExtra("folder_path");
                // framerate defaults to -1 and goes to ffmpeg unchanged; only the folder is
                // checked, inside handleActionImageToFile.
                final float framerate =intent.getFloatExtra("framerate", -1);
                new Thread(new Runnable() {
                    public void run() {
                        handleActionImageToFile(folderPath, framerate);
                        FFmpeg.resetAll();
                        TranscodeService.this.stopSelf();
                    }
                }).start();

            }
        }
        // With the default Service return value the system may restart the service with a null
        // intent, which the null check above turns into a no-op apart from the running status.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients talk to this service only through start intents and
        // local broadcasts.
        return null;
    }

    /**
     * Handle action cutVideo in the provided background thread with the provided
     * parameters.
     */
    private void handleActionCutVideo(String filename, String path, int start, int duration) {
        // Stays UNEXPECTED_ERROR unless cutUpVideo reports success.
        int transcode_result = ResultType.UNEXPECTED_ERROR;
        // The destination is created from the source name before ffmpeg runs, and nothing here
        // removes it when the cut fails.
        File fileDestination = FileManager.createEditFile(filename);
        if(cutUpVideo(path, start, duration, fileDestination)){
            transcode_result = ResultType.SUCCESS;
        }
        Intent intent = new Intent("BROADCAST_ACTION_FFMPEG_CUTVIDEO");
        intent.putExtra("transcode_result", transcode_result);
        // The output path is attached only on success, so receivers should read transcode_result
        // first.
        if(transcode_result == ResultType.SUCCESS){
            intent.putExtra("transcode_destination_path", fileDestination.getAbsolutePath());
        }
        LocalBroadcastManager.getInstance(TranscodeService.this).sendBroadcast(intent);

    }

    /**
     * Handle action concat in the provided background thread with the provided
     * parameters.
     */
    private void handleActionConcat() {
        // Works on the shared VideoGroup singleton. With subtitle burning on, fit data is decoded
        // from the clips and stored on the group, a subtitle file is written and media-scanned,
        // and only then does the transcode start. With burning off, the transcode starts at once
        // without a subtitle.
        VideoGroup videoGroup = VideoGroup.getVideoGroup();
        List<VideoItem> videoList = videoGroup.getVideoList();
        boolean isSuportDisplayData = videoGroup.isSubtitlesBurning();
        // Created in the artwork folder up front so that its base name can also name the subtitle
        // file.
        final File fileDestination = FileManager.createNewFile(FileManager.getArtworkFolder());
        if(isSuportDisplayData){
            // Must come before startTransode, because every concat variant reads the fit data back
            // through VideoGroup.getFitData().
            videoGroup.setFitData(decodeFitFromVideoList(videoList));
            // The subtitle maker gets the fit data, the total video length and the output's base
            // name; the group's speed, heart rate, power and date flags then choose which data
            // panels it writes.
            SubtitleMaker subtitleMaker = new SubtitleMaker(this, videoGroup.getFitData(),
                    videoGroup.getVideoLength(), Utils.getNameWithOutExt(fileDestination.getName()));
            subtitleMaker.writeOverlayData(videoGroup.isSpeedOverlapping(), videoGroup.isHROverlapping(),
                    videoGroup.isPowerOverlapping(), videoGroup.isDateOverlapping());
            if(videoGroup.isTitleOverlapping()){
                subtitleMaker.writeTitle(videoGroup.getPersonalTitle(), videoGroup.isDateOverlapping());
            }
            // This file is passed on to the concat step, which deletes it after ffmpeg finishes.
            final File subtitleFile = subtitleMaker.CreateSubtile();
            // A latch of one, released by the scanner callback; if onScanFinish never runs, the
            // await below blocks this worker and the service is never stopped.
            final CountDownLatch scanned = new CountDownLatch(1);
            new MediaScanner(this.getApplicationContext(), subtitleFile, new MediaScanner.VideoMediaScanListener() {
                @Override
                public void onScanFinish() {
                    scanned.countDown();
                }
            });
            // The transcode runs on this worker, only after the media scanner reports the
            // subtitle file, so the service stops after it.
            try {
                scanned.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the transcode still runs after an interrupted wait.
                Thread.currentThread().interrupt();
            }
            // A null subtitle, as in the other branch, makes every concat variant skip its ass
            // stage.
            startTransode(subtitleFile, fileDestination);

        }else
        {
            startTransode(null, fileDestination);
        }
    }

    /**
     * Chooses one of three concat variants from the group's flags: custom audio takes precedence
     * over mute, and the default keeps each clip's own audio. The result code and, on success, the
     * output path go out as BROADCAST_ACTION_FFMPEG_CONCAT.
     */
    private void startTransode(@Nullable File subtitle, File fileDestination){
        VideoGroup videoGroup = VideoGroup.getVideoGroup();
        List<VideoItem> videoList = videoGroup.getVideoList();
        boolean isMute = videoGroup.isMute();
        boolean isCustomAudio = videoGroup.isCustomAudio();
        videoGroup.isDateOverlapping();
        int transcode_result = ResultType.UNEXPECTED_ERROR;
        File logoData = videoGroup.getPersonalLogoFile();
        if(isCustomAudio){
            String audioPath = VideoSettingSharedPreferences.readAudioPath(this);
            long audioDuration = VideoSettingSharedPreferences.readAudioDuration(this);
            // Custom audio falls back to the bundled track and AUDIODURATION when the stored path
            // does not exist, is the literal NONE, or comes with a stored duration of 0.
            if(!new File(audioPath).exists()||audioPath.equals("NONE")||audioDuration ==0) {
                audioPath = AssetsData.PATH_AUDIO;
                audioDuration = AUDIODURATION;
            }
            transcode_result = concat2VideoWithAudio(videoList, fileDestination, subtitle, logoData, audioPath, audioDuration);
        }else if(isMute){
            transcode_result = concat2VideoWithoutAudio(videoList, fileDestination, subtitle, logoData);
        }else{
            // concat with a=1 takes one audio stream from every clip, so clips without audio are
            // first replaced by copies that carry a silent track.
            transcode_result = concat2Video(processNullAudio(videoList), fileDestination, subtitle, logoData);
        }

        Intent intent = new Intent("BROADCAST_ACTION_FFMPEG_CONCAT");
        intent.putExtra("transcode_result", transcode_result);
        if(transcode_result == ResultType.SUCCESS){
            intent.putExtra("transcode_destination_path", fileDestination.getAbsolutePath());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Runs only for a directory that passes checktlFile; when either check fails nothing is
     * encoded and no broadcast is sent.
     */
    private void handleActionImageToFile(final String path, final float framerate) {
        File folder = new File(path);
        if(folder.isDirectory() && checktlFile(folder)){
            // The output goes to the clip folder, and imageToVideo turns progress broadcasts off
            // for this job.
            File fileDestination = FileManager.createNewFile(FileManager.getClipFolder());
            int transcode_result = imageToVideo(folder, framerate, fileDestination);
            Intent intent = new Intent("BROADCAST_ACTION_FFMPEG_IMAGETOVIDEO");
            intent.putExtra("transcode_result", transcode_result);
            if (transcode_result == ResultType.SUCCESS) {
                intent.putExtra("transcode_destination_path", fileDestination.getAbsolutePath());
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * The folder name must end with a dot and digits, and that number must equal the count of
     * entries in the folder. For example, a folder named ride.120 passes only when it holds
     * exactly 120 entries; every entry counts, not only the frame images.
     */
    private boolean checktlFile(File folder){
        if(folder.getName().matches(".*\\.[0-9]+")){
            int total = Integer.parseInt(Utils.getExtension(folder.getName()));
            return (folder.listFiles().length == total);
        }
        return false;
    }

    /**
     * @return boolean true means isFFmpegSupported, false means not
     */
    private boolean isFFmpegSupported(){
        // Builds the asset map and opens log_ffmpeg.txt. It copies the assets again when the
        // stored version differs from the one copyAssetsData records or when any target file is
        // absent, then probes the bundled sample.mp4. Support is reported only when the width,
        // height, bitrate and frame rate parsed from ffmpeg's output all equal the values expected
        // for that sample.
        prepareData();
        boolean isSupport = false;
        OutputStreamWriter writer = null;
        File logfile = null;
        try {
            final File folder = new File(AssetsData.LogDirectory);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            // FileOutputStream truncates, so each check overwrites the previous log.
            logfile = new File(folder, "log_ffmpeg.txt");
            writer = new OutputStreamWriter(new FileOutputStream(logfile));
            writeLog(writer, "Logger ready.");
        } catch (Exception e) {
            VideoLog.e(TAG, "[isFFmpegSupported]Can't log! Error: " + e.toString());
            // Without a log file the check fails outright: no assets are copied, ffmpeg is not
            // probed and no toast is shown.
            return isSupport;
        }
        try {
            String storedAssetsFileVersion = VideoSettingSharedPreferences.readAssetsFileVersion(this);
            // copyAssetsData writes this same literal after a full copy, so a matching stored
            // value means an earlier copy completed.
            if(TextUtils.isEmpty(storedAssetsFileVersion)||!storedAssetsFileVersion.equals("1.0.0.033")){
                copyAssetsData();
            }
            else {
                // Even with a matching version, one absent target file triggers a fresh copy of
                // every asset.
                for (Map.Entry<String, File> entry : mVideoProcessMap.entrySet()) {
                    if(!entry.getValue().exists()) {
                        copyAssetsData();
                        break;
                    }
                }
            }
            // Empty strings rather than null, so a probe that finds no video line makes the
            // comparisons below fail instead of throwing.
            String[] info = {"", "", "", ""};
            getVideoInfo(info, mVideoProcessMap.get("sample.mp4"));
            // All four fields must equal the values expected from the bundled sample; info[2] is
            // the bitrate digits joined with the unit prefix, as getVideoInfo builds it.
            if (info[0].equals("1280") && info[1].equals("720") && info[2].equals("1292k") && info[3].equals("19.95")) {
                isSupport = true;
            }else{
                writeLog(writer, "Info incorrect: info[0]: "+info[0]+", info[1]: "+info[1]+", info[2]: "+info[2]+", info[3]: "+info[3]);
            }
        } catch (Exception e) {
            VideoLog.e(TAG, "[isFFmpegSupported]Exception: " + e.toString());
            writeLog(writer, "Exception: "+e.toString());
        }finally {
            // endLog deletes log_ffmpeg.txt when isSupport is true, so only failed checks leave a
            // log behind.
            endLog(writer, isSupport, logfile);
        }

        if(!isSupport){
            // Toast needs a Looper thread; this method is reached from onStartCommand on the main
            // thread.
            Toast.makeText(this, R.string.ffmpeg_not_support, Toast.LENGTH_SHORT).show();
        }
        return isSupport;
    }


    /**
     * Runs ffmpeg with only an input, so it prints the input's stream description without writing
     * any output; stderr is merged so that description can be read. The first line that matches a
     * video stream fills info with width, height, bitrate and fps, and reading stops there. For
     * Stream #0:0: Video: h264, yuv420p, 1280x720, 1292 kb/s, SAR 1:1 DAR 16:9, 19.95 fps the
     * result is 1280, 720, 1292k and 19.95.
     */
    private void getVideoInfo(String[] info, File file) throws Exception{
        ProcessBuilder processBuilder;
        processBuilder = new ProcessBuilder(getApplicationInfo().nativeLibraryDir + File.separator + "libffmpeg21.so", "-i", file.getAbsolutePath() );
        processBuilder.redirectErrorStream(true);
        mProcess = processBuilder.start();
        InputStream inputStream = mProcess.getInputStream();
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        Pattern pattern = Pattern.compile("Stream.+Video:.+, ([0-9]+)x([0-9]+), ([0-9.]+) (.*)b\\/s, SAR.+, ([0-9.]+) fps");
        while ((line = bufferedReader.readLine()) != null) {
            VideoLog.d(TAG, "[getVideoInfo]" + line);
            Matcher matcher = pattern.matcher(line);
            if (matcher.find()) {
                // There is a stream with picture, check it
                MatchResult result = matcher.toMatchResult();
                info[0] = result.group(1); // width
                info[1] = result.group(2); // height
                // Group 4 is whatever sits between the number and b/s, such as k in 1292 kb/s, so
                // the joined value reads 1292k.
                info[2] = result.group(3) + result.group(4); // bitrate
                info[3] = result.group(5);
                break;
            } // else: go on!
        }
    }
    /**
     * Copies every asset named in mVideoProcessMap to its target in 1 KiB chunks. The version
     * string is recorded only after all copies succeed; the first exception stops the remaining
     * copies and returns false with the version unrecorded. Target folders must already exist,
     * because FileOutputStream does not create them.
     */
    private boolean copyAssetsData(){
        try {
            InputStream in;
            OutputStream out;
            byte[] b = new byte[1024];
            int n;
            for (Map.Entry<String, File> entry : mVideoProcessMap.entrySet()) {
                in = getAssets().open(entry.getKey());
                out = new FileOutputStream(entry.getValue());
                // With a non-empty buffer, read returns at least one byte or -1 at end of stream,
                // so the loop ends only at end of stream.
                while ((n = in.read(b)) > 0) {
                    out.write(b, 0, n);
                }
                in.close();
                out.close();
            }
            VideoSettingSharedPreferences.writeAssetsFileMapping(this, "1.0.0.033");
        }catch(FileNotFoundException e){
            VideoLog.e(TAG, "[prePareVideoData]FileNotFoundException: " + e.toString());
            return false;
        }catch (Exception e) {
            VideoLog.e(TAG, "[prePareVideoData]Exception: "+e.toString());
            return false;
        }
        return true;
    }

    /**
     * We need to be able to copy files in Asset folder to relative path on phone internal storage
     * so we prepare a map
     */
    private void prepareData() {
        // Rebuilt from scratch on each call. Level image keys are img_speed_level,
        // img_power_level, img_heartrate_color, img_heartrate_level, img_cadence_level and
        // img_grade_level (slope) followed by an index from 0 to FitLevel.getMaxLevel(type) - 1,
        // with targets in the video process folder. getFileArray builds the same names, so the
        // concat inputs point at the files copied from here.
        mVideoProcessMap = new HashMap<>();
        mVideoProcessMap.put("sample.mp4",new File(AssetsData.PATH_AssetSampleFilename));
        mVideoProcessMap.put("sample.ass", new File(AssetsData.PATH_AssetSampleAssname));
        mVideoProcessMap.put("xplovalogo_v3.png", new File(AssetsData.PATH_LOGO));
        mVideoProcessMap.put("geography.png", new File(AssetsData.PATH_GEOGRAPHY));
        mVideoProcessMap.put("profile.png", new File(AssetsData.PATH_PROFILE));
        mVideoProcessMap.put("speed.png", new File(AssetsData.PATH_SPEED));
        mVideoProcessMap.put("fonts.conf", new File(AssetsData.PATH_FONT_CONFIG));
        mVideoProcessMap.put("Droid-Sans-Fallback.ttf", new File(AssetsData.PATH_FONT_DROID));
        mVideoProcessMap.put("Taviraj-Regular.ttf", new File(AssetsData.PATH_FONT_DROID_THAI));
        mVideoProcessMap.put("Blue_Skies.mp3", new File(AssetsData.PATH_AUDIO));
        mVideoProcessMap.put("img_heartrate_level.gif", new File(AssetsData.PATH_HR_GIF));
        for(int i = 0; i< FitLevel.getMaxLevel(FitLevel.Type.speed); i++){
            mVideoProcessMap.put("img_speed_level"+i+".png",new File(FileManager.getVideoProcessFolder(), "img_speed_level"+i+".png"));
        }
        for(int i = 0; i< FitLevel.getMaxLevel(FitLevel.Type.power); i++){
            mVideoProcessMap.put("img_power_level"+i+".png", new File(FileManager.getVideoProcessFolder(), "img_power_level"+i+".png"));
        }
        for(int i = 0; i< FitLevel.getMaxLevel(FitLevel.Type.heartratebg); i++){
            mVideoProcessMap.put("img_heartrate_color"+i+".png", new File(FileManager.getVideoProcessFolder(), "img_heartrate_color"+i+".png"));
        }
        for(int i = 0; i< FitLevel.getMaxLevel(FitLevel.Type.heartrate); i++) {
            mVideoProcessMap.put("img_heartrate_level" + i + ".png",new File(FileManager.getVideoProcessFolder(), "img_heartrate_level" + i + ".png"));
        }

        for(int i = 0; i< FitLevel.getMaxLevel(FitLevel.Type.cadence); i++) {
            mVideoProcessMap.put("img_cadence_level" + i + ".png", new File(FileManager.getVideoProcessFolder(), "img_cadence_level" + i + ".png"));
        }
        for(int i = 0; i< FitLevel.getMaxLevel(FitLevel.Type.slope); i++){
            mVideoProcessMap.put("img_grade_level"+i+".png", new File(FileManager.getVideoProcessFolder(),"img_grade_level"+i+".png"));
        }
    }

    /**
     * Builds one FitOverlayData for the whole clip list, in clip order: a clip with a fit path
     * contributes that file decoded from its cut start for its duration, and a clip without one
     * contributes overDuration of its own length. An exception stops decoding, and the data
     * gathered up to then is still returned.
     */
    private FitOverlayData decodeFitFromVideoList(List<VideoItem> videoItemList){
        FitOverlayData fitData = new FitOverlayData();
        try {
            for (VideoItem item : videoItemList) {
                if (item.getFitPath() != null) {
                    fitData.OpenFileDecoder(item.getFitPath(), item.getCutStart(), item.getDuration());
                } else {
                    fitData.overDuration(item.getDuration());
                }
            }
        }catch(Exception e){
            VideoLog.e(TAG, "decode fit Error:"+e.toString());
        }
        return fitData;
    }

    /**
     * Labels come out as TAG1, TAG2 and so on. Each filter stage reads the previous label and
     * writes a new one, so no label may repeat within a graph.
     */
    private String creatNewTag(){
        mTagNumber++;
        return "TAG"+mTagNumber;
    }

    /**
     * Encodes a numbered JPEG sequence into an H.264 video at the given frame rate. The input
     * pattern is the folder path, then the folder name with its extension removed by
     * Utils.getNameWithOutExt, then %5d.jpg, where %5d is the frame-number field of ffmpeg's
     * image2 pattern. Returns SUCCESS only when execFFmpegCommand sees ffmpeg finish muxing,
     * otherwise UNEXPECTED_ERROR.
     */
    private int imageToVideo(File folder, float framerate, File destinationFile) {
        int transcode_result = ResultType.UNEXPECTED_ERROR;
        try {
            StringBuilder cmd = new StringBuilder();
            cmd.append(folder.getPath()+File.separator+Utils.getNameWithOutExt(folder.getName())+"%5d.jpg");

            List<String> imageArgs = new ArrayList<>();
            imageArgs.add(getApplicationInfo().nativeLibraryDir + File.separator + "libffmpeg21.so");
            imageArgs.add("-y");
            // -r and -f image2 come before -i, so they apply to the image input: the rate decides
            // how many pictures make one second of output.
            imageArgs.add("-r");
            imageArgs.add(String.valueOf(framerate));
            imageArgs.add("-f");
            imageArgs.add("image2");
            imageArgs.add("-s");
            imageArgs.add("1280x720");
            imageArgs.add("-i");
            imageArgs.add(cmd.toString());
            // Encoder settings shared with the cut and concat commands: a keyframe every 30 frames
            // with scene-cut keyframes off, CRF 28, baseline profile at level 3.0 and the
            // ultrafast preset.
            imageArgs.add("-c:v");
            imageArgs.add("libx264");
            imageArgs.add("-pix_fmt");
            imageArgs.add("yuv420p");
            imageArgs.add("-x264opts");
            imageArgs.add("keyint=30:min-keyint=30:no-scenecut");
            imageArgs.add("-crf");
            imageArgs.add("28");
            imageArgs.add("-profile:v");
            imageArgs.add("baseline");
            imageArgs.add("-level:v");
            imageArgs.add("3.0");
            imageArgs.add("-preset");
            imageArgs.add("ultrafast");
            imageArgs.add(destinationFile.getAbsolutePath());

            // needNotification is false, so this job sends no progress broadcasts; its log is
            // named after the output's base name.
            boolean isSuccess = execFFmpegCommand("imageToFile", imageArgs, Utils.getNameWithOutExt(destinationFile.getName()), false);
            if (isSuccess) {
                transcode_result = ResultType.SUCCESS;
            }
        } catch (Exception e) {
            VideoLog.e(TAG, "[imageToFile]Failed to merge video: " + e.toString());
            e.printStackTrace();
        }
        return transcode_result;
    }

    /**
     * Re-encodes a section of the source. -ss and -t follow -i, so they act as output options:
     * ffmpeg decodes from the beginning and keeps only the span from start for duration seconds.
     * For start 5 and duration 10 the command carries -ss 5 -t 10 and keeps source seconds 5 to
     * 15. Returns true only when execFFmpegCommand saw muxing complete.
     */
    private boolean cutUpVideo(String filename, int start, int duration, File destinationFile){
        boolean isSuccess = false;
        try {
            List<String> concatClipsArgs = new ArrayList<>();
            concatClipsArgs.add(getApplicationInfo().nativeLibraryDir + File.separator + "libffmpeg21.so");
            concatClipsArgs.add("-y");
            concatClipsArgs.add("-i");
            concatClipsArgs.add(filename);
            concatClipsArgs.add("-ss");
            concatClipsArgs.add(String.valueOf(start));
            concatClipsArgs.add("-t");
            concatClipsArgs.add(String.valueOf(duration));
            concatClipsArgs.add("-c:v");
            concatClipsArgs.add("libx264");
            concatClipsArgs.add("-x264opts");
            concatClipsArgs.add("keyint=30:min-keyint=30:no-scenecut");
            concatClipsArgs.add("-crf");
            concatClipsArgs.add("28");
            concatClipsArgs.add("-profile:v");
            concatClipsArgs.add("baseline");
            concatClipsArgs.add("-level:v");
            concatClipsArgs.add("3.0");
            concatClipsArgs.add("-preset");
            concatClipsArgs.add("ultrafast");
            concatClipsArgs.add(destinationFile.getAbsolutePath());
            // Progress broadcasts are on for this job.
            isSuccess = execFFmpegCommand("cutUpVideo", concatClipsArgs, Utils.getNameWithOutExt(destinationFile.getName()), true);
        }
        catch (Exception e) {
            VideoLog.e(TAG, "[cutUpVideo]Failed to cut up video: "+e.toString());
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * Concatenates the clips together with their own audio tracks and burns in
     * the logo, fit data overlays and subtitles.
     *
     * @param clipList clipList
     * @param destinationFile destinationFile
     */
    private int concat2Video(List<VideoItem> clipList, File destinationFile, @Nullable File subtitleFile, File logoData){
        // Concatenates the clips with their own audio, then chains the logo, heart rate, speed
        // with cadence, power and subtitle stages. Each stage reads the previous stage's label and
        // writes a new one, and the last video label is mapped with [a]. The -i list built
        // afterwards must follow the index layout computed below, or overlays would draw the wrong
        // images.
        final FitOverlayData fitData = VideoGroup.getVideoGroup().getFitData();
        final File[] speedLevels = getFileArray(FitLevel.Type.speed);
        final File[] cadenceLevels = getFileArray(FitLevel.Type.cadence);
        final File[] powerLevels = getFileArray(FitLevel.Type.power);
        final File[] slopeLevels = getFileArray(FitLevel.Type.slope);
        final File[] heartrateLevels = getFileArray(FitLevel.Type.heartratebg);
        final File GifData = new File(AssetsData.PATH_HR_GIF);

        // input order: clips, heart rate gif, heart rate backgrounds, speed, cadence, power, slope, logo
        int logindex = clipList.size();
        // Input layout example: with 3 clips and 5 heart rate background, 6 speed, 4 cadence, 7
        // power and 3 slope images, the gif is input 3, the backgrounds start at 4, speed at 9,
        // cadence at 15 and power at 19, the slope images fill 26 to 28 and the logo is 29.
        int hrbgIndex = logindex+1;
        int speedIndex = hrbgIndex + heartrateLevels.length;
        int cadenceIndex = speedIndex + speedLevels.length;
        int powerIndex = cadenceIndex + cadenceLevels.length;
        int logoData_index = powerIndex + powerLevels.length + slopeLevels.length;

        int transcode_result = ResultType.UNEXPECTED_ERROR;
        // 9000 is only the starting capacity; the builder grows for longer graphs.
        StringBuilder command = new StringBuilder(9000);
        String videoTag = "";
        videoOverlay:{
            for(int i = 0; i<clipList.size(); i++){
                // Each clip supplies its first video and first audio stream, interleaved per
                // segment as concat expects. With two clips the graph starts
                // [0:v:0][0:a:0][1:v:0][1:a:0]concat=n=2:v=1:a=1[TAGn][a].
                command.append("["+i+":v:0]");
                command.append("["+i+":a:0]");
            }
            videoTag = creatNewTag();
            command.append("concat=n="+clipList.size()+":v=1:a=1"+"["+videoTag+"][a]");

            // The logo stage is added only when the file exists; main_w-overlay_w-10:10 puts it 10
            // pixels from the top and right edges.
            if(logoData!=null && logoData.exists()) {
                command.append(";[" + videoTag + "]");
                command.append("[" + logoData_index + ":v]overlay=main_w-overlay_w-10:10");
                videoTag = creatNewTag();
                command.append("[" + videoTag + "]");
            }

           // Groups heart rate samples into runs of one level; keys are divided by 1000 to give
           // seconds. A run closes when the next sample jumps more than 1 s past the previous one
           // or maps to another level. Each closed run adds its level's background and the heart
           // rate gif at 204,H-h-116, enabled from the run start to the last sample plus 1 s.
           // Samples at 0, 1000 and 2000 ms at level 3 and 3000 ms at level 4 give
           // between(t,0.00,3.00), then between(t,3.00,4.00) when the last run is flushed.
           if (VideoGroup.getVideoGroup().isHROverlapping()&&fitData.readHeartRate().size() > 0) {
                float oldTime = fitData.readHeartRate().get(0).getKey() / 1000.0f;
                float startTime = fitData.readHeartRate().get(0).getKey() / 1000.0f;
                mHrlevel = FitLevel.dataTolevel(FitLevel.Type.heartrate, fitData.readHeartRate().get(0).getValue());
                // The loop runs to fitData.getSize(), so each sample list read here must hold at
                // least that many entries.
                for (int i = 1; i < fitData.getSize(); i++) {
                    float newTime = fitData.readHeartRate().get(i).getKey() / 1000l;
                    if (newTime > oldTime + 1.0f || mHrlevel != FitLevel.dataTolevel(FitLevel.Type.heartrate, fitData.readHeartRate().get(i).getValue())) {
                        command.append(";[" + videoTag + "]");
                        // mHrlevel comes from the heartrate level type but indexes into the
                        // heartratebg inputs, so every heartrate level has to be below the
                        // heartratebg image count.
                        command.append("[" + (mHrlevel+hrbgIndex) + ":v]overlay=204:H-h-116:enable='between(t," + String.format(Locale.US,"%.02f", startTime) + "," + String.format(Locale.US,"%.02f", oldTime + 1.0f) + ")'");
                        videoTag = creatNewTag();
                        command.append("[" + videoTag + "]");
                        mHrlevel = FitLevel.dataTolevel(FitLevel.Type.heartrate, fitData.readHeartRate().get(i).getValue());

                        command.append(";[" + videoTag + "]");
                        // -ignore_loop 0 makes the gif input loop without end, and shortest=1 ends
                        // this overlay's output when the video ends.
                        command.append("[" + logindex + ":v]overlay=204:H-h-116:enable='between(t," + String.format(Locale.US,"%.02f", startTime)
                                + "," + String.format(Locale.US,"%.02f", oldTime + 1.0f) + ")':shortest=1");
                        videoTag = creatNewTag();
                        command.append("[" + videoTag + "]");

                        // The new run starts at the sample that closed the previous one.
                        startTime = fitData.readHeartRate().get(i).getKey() / 1000.0f;
                    }
                    // oldTime follows the latest sample, so a run ends at its last sample plus 1
                    // s.
                    oldTime = fitData.readHeartRate().get(i).getKey() / 1000.0f;
                }
                // The run still open after the loop is flushed with the same two overlays.
                command.append(";[" + videoTag +"]");
                command.append("[" + (mHrlevel+hrbgIndex) + ":v]overlay=204:H-h-116:enable='between(t," + String.format(Locale.US,"%.02f", startTime) + "," + String.format(Locale.US,"%.02f", oldTime + 1.0f) + ")'");
                videoTag = creatNewTag();
                command.append("[" + videoTag+ "]");
                command.append(";[" + videoTag +"]");
                command.append("[" + logindex + ":v]overlay=204:H-h-116:enable='between(t," + String.format(Locale.US,"%.02f", startTime) + "," + String.format(Locale.US,"%.02f", oldTime + 1.0f) + ")':shortest=1");
                videoTag = creatNewTag();
                command.append("[" + videoTag+ "]");
            }

            // Same run grouping as heart rate, with the speed image at 20,H-h-20. Cadence runs are
            // built inside this block, so cadence is drawn only when speed is enabled and has
            // samples, and the cadence list must then have a first entry.
            if (VideoGroup.getVideoGroup().isSpeedOverlapping() && fitData.readSpeedListMap().size() > 0) {
                float oldTime = fitData.readSpeedListMap().get(0).getKey() / 1000.0f;
                float startTime = fitData.readSpeedListMap().get(0).getKey() / 1000.0f;
                mSpeedlevel = FitLevel.dataTolevel(FitLevel.Type.speed, fitData.readSpeedListMap().get(0).getValue());
                for (int i = 1; i < fitData.getSize(); i++) {
                    float newTime = fitData.readSpeedListMap().get(i).getKey() / 1000l;
                    if (newTime > oldTime + 1.0f || mSpeedlevel != FitLevel.dataTolevel(FitLevel.Type.speed, fitData.readSpeedListMap().get(i).getValue())) {
                        command.append(";[" + videoTag + "]");
                        command.append("[" + (mSpeedlevel+speedIndex) + ":v]overlay=20:H-h-20:enable='between(t," + String.format(Locale.US,"%.02f", startTime) + "," + String.format(Locale.US,"%.02f", oldTime + 1.0f) + ")'");
                        videoTag = creatNewTag();
                        command.append("[" + videoTag + "]");
                        mSpeedlevel = FitLevel.dataTolevel(FitLevel.Type.speed, fitData.readSpeedListMap().get(i).getValue());
                        startTime = fitData.readSpeedListMap().get(i).getKey() / 1000.0f;
                    }
                    oldTime = fitData.readSpeedListMap().get(i).getKey() / 1000.0f;
                }
                command.append(";[" + videoTag +"]");
                command.append("[" + (mSpeedlevel+speedIndex) + ":v]overlay=20:H-h-20:enable='between(t," + String.format(Locale.US,"%.02f", startTime) + "," + String.format(Locale.US,"%.02f", oldTime + 1.0f) + ")'");
                videoTag = creatNewTag();
                command.append("[" + videoTag+ "]");

                //=========cadence=========
                oldTime = fitData.readCadence().get(0).getKey()/1000.0f;
                // Cadence images go at 198,H-h-10 and are chosen from cadenceIndex onward.
                startTime = fitData.readCadence().get(0).getKey()/1000.0f;
                mCadencelevel = FitLevel.dataTolevel(FitLevel.Type.cadence,fitData.readCadence().get(0).getValue());
                for(int i = 1; i< fitData.getSize(); i++){
                    float newTime = fitData.readCadence().get(i).getKey()/1000L;
                    if(newTime>oldTime+1.0f || mCadencelevel !=FitLevel.dataTolevel(FitLevel.Type.cadence, fitData.readCadence().get(i).getValue())) {
                        command.append(";[" + videoTag + "]");
                        command.append("[" + (mCadencelevel + cadenceIndex) + ":v]overlay=198:H-h-10:enable='between(t," + String.format(Locale.US,"%.02f", startTime) + "," + String.format(Locale.US,"%.02f", oldTime + 1.0f) + ")'");
                        videoTag = creatNewTag();
                        command.append("[" + videoTag + "]");
                        mCadencelevel = FitLevel.dataTolevel(FitLevel.Type.cadence, fitData.readCadence().get(i).getValue());
                        startTime = fitData.readCadence().get(i).getKey()/1000.0f;
                    }
                    oldTime = fitData.readCadence().get(i).getKey()/1000.0f;
                }
                command.append(";[" + videoTag +"]");
                command.append("[" + (mCadencelevel + cadenceIndex) + ":v]overlay=198:H-h-10:enable='between(t," + String.format(Locale.US,"%.02f", startTime) + "," + String.format(Locale.US,"%.02f", oldTime + 1.0f) + ")'");
                videoTag = creatNewTag();
                command.append("[" + videoTag+ "]");

            }

            // Power runs use the same grouping at the bottom-right corner, 10 pixels in. The loop
            // starts at 0 and compares the first sample with itself; its level matches and its
            // whole-second time is not more than 1 s later, so that step never closes a run.
            if (VideoGroup.getVideoGroup().isPowerOverlapping() && fitData.readPower().size() > 0) {
                float oldTime = fitData.readPower().get(0).getKey() / 1000.0f;
                float startTime = fitData.readPower().get(0).getKey() / 1000.0f;
                mPowerlevel = FitLevel.dataTolevel(FitLevel.Type.power, fitData.readPower().get(0).getValue());
                for (int i = 0; i < fitData.getSize(); i++) {
                    float newTime = fitData.readPower().get(i).getKey() / 1000l;
                    if (newTime > oldTime + 1.0f || mPowerlevel != FitLevel.dataTolevel(FitLevel.Type.power, fitData.readPower().get(i).getValue())) {
                        command.append(";[" + videoTag + "]");
                        command.append("[" + (mPowerlevel+powerIndex) + ":v]overlay=W-w-10:H-h-10:enable='between(t," + String.format(Locale.US,"%.02f", startTime) + "," + String.format(Locale.US,"%.02f", oldTime + 1.0f) + ")'");
                        videoTag = creatNewTag();
                        command.append("[" + videoTag + "]");
                        mPowerlevel = FitLevel.dataTolevel(FitLevel.Type.power, fitData.readPower().get(i).getValue());
                        startTime = fitData.readPower().get(i).getKey() / 1000.0f;
                    }
                    oldTime = fitData.readPower().get(i).getKey() / 1000.0f;
                }
                command.append(";[" + videoTag +"]");
                command.append("[" + (mPowerlevel+powerIndex) + ":v]overlay=W-w-10:H-h-10:enable='between(t," + String.format(Locale.US,"%.02f", startTime) + "," + String.format(Locale.US,"%.02f", oldTime + 1.0f) + ")'");
                videoTag = creatNewTag();
                command.append("[" + videoTag+ "]");
            }

            // Subtitles are burned in last, over every image overlay. The ass filter finds fonts
            // through the FONTCONFIG_FILE variable that execFFmpegCommand sets for the process.
            if(subtitleFile!=null && subtitleFile.exists()) {
                command.append(";[" + videoTag + "]");
                command.append("ass=" + subtitleFile.getAbsolutePath());
                videoTag = creatNewTag();
                command.append("[" + videoTag + "]");
            }
        }

        try {
            List<String> cmdList = new ArrayList<>();
            cmdList.add(getApplicationInfo().nativeLibraryDir + File.separator + "libffmpeg21.so");
            // videoDurations grows by each clip's duration here and feeds the progress percentage
            // in execFFmpegCommand.
            for(VideoItem video: clipList) {
                cmdList.add("-i");
                cmdList.add(video.getFilePath());
                videoDurations+= video.getDuration();
            }
            // -ignore_loop 0 applies only to the next input, the heart rate gif.
            cmdList.add("-ignore_loop");
            cmdList.add("0");
            cmdList.add("-i");
            cmdList.add(GifData.getAbsolutePath());
            // The remaining inputs follow the order assumed by the index math: heart rate
            // backgrounds, speed, cadence, power, slope, then the logo.
            for(File file:heartrateLevels){
                cmdList.add("-i");
                cmdList.add(file.getAbsolutePath());
            }
            for(File file:speedLevels){
                cmdList.add("-i");
                cmdList.add(file.getAbsolutePath());
            }
            for(File file:cadenceLevels){
                cmdList.add("-i");
                cmdList.add(file.getAbsolutePath());
            }
            for(File file:powerLevels){
                cmdList.add("-i");
                cmdList.add(file.getAbsolutePath());
            }
            for (File file : slopeLevels) {
                cmdList.add("-i");
                cmdList.add(file.getAbsolutePath());
            }
            // The logo is the last input, matching logoData_index.
            if(logoData!=null) {
                cmdList.add("-i");
                cmdList.add(logoData.getAbsolutePath());
            }
            cmdList.add("-filter_complex");
            cmdList.add(command.toString());
            // The final video label and the concat audio [a] are mapped to the output.
            cmdList.add("-map");
            cmdList.add("["+videoTag+"]");
            cmdList.add("-map");
            cmdList.add("[a]");//audio part
            cmdList.add("-c:v");
            cmdList.add("libx264");
            cmdList.add("-x264opts");
            cmdList.add("keyint=30:min-keyint=30:no-scenecut");
            cmdList.add("-crf");
            cmdList.add("28");
            cmdList.add("-profile:v");
            cmdList.add("baseline");
            cmdList.add("-level:v");
            cmdList.add("3.0");
            cmdList.add("-preset");
            cmdList.add("ultrafast");
            cmdList.add(destinationFile.getAbsolutePath());
            boolean isSuccess = false;
            // Above 500 labels ffmpeg is not started and the result is OVERLAY_OVER_500_TIME,
            // though the check in finally can still replace it.
            if(mTagNumber<=500) {
                isSuccess = execFFmpegCommand("concatVideo", cmdList, Utils.getNameWithOutExt(destinationFile.getName()), true);
                if(isSuccess){
                    transcode_result = ResultType.SUCCESS;
                }else{
                    transcode_result = ResultType.CONCAT_ERROR;
                }
            }
            else {
                transcode_result = ResultType.OVERLAY_OVER_500_TIME;
            }
        }
        catch (Exception e) {
            VideoLog.e(TAG, "[concatVideo]Failed to combine clips. Error: "+e.toString());
        }
        finally {
            // The subtitle file is deleted whatever the outcome.
            if(subtitleFile!=null && subtitleFile.exists()){
                subtitleFile.delete();
            }
            // A non-empty output file decides the result: SUCCESS if Utils.checkFileCorrect
            // accepts it, CONCAT_FILE_WAS_BROKEN if not, replacing whatever was set above. An
            // absent or empty file keeps the earlier result.
            if(destinationFile.exists() && destinationFile.length()>0){
               if(!Utils.checkFileCorrect(destinationFile)){
                   transcode_result = ResultType.CONCAT_FILE_WAS_BROKEN;
               }else{
                   transcode_result = ResultType.SUCCESS;
               }
            }
        }
        return transcode_result;
    }

    /**
     * Joins only the clips' video and takes the sound from a separate audio file. When the clips
     * run longer than the audio, a temporary file that repeats the audio is built first and used
     * instead, and a failed repeat returns CONCAT_AUDIO_ERROR before any video work. The graph
     * stages and index layout otherwise match concat2Video, with the audio input placed before the
     * logo.
     */
    private int concat2VideoWithAudio(List<VideoItem> clipList, File destinationFile, File subtitleFile, File logoData, String audioPath, long audioDuration){
        FitOverlayData fitData = VideoGroup.getVideoGroup().getFitData();
        final File[] speedLevels = getFileArray(FitLevel.Type.speed);
        final File[] cadenceLevels = getFileArray(FitLevel.Type.cadence);
        final File[] powerLevels = getFileArray(FitLevel.Type.power);
        final File[] slopeLevels = getFileArray(FitLevel.Type.slope);
        final File[] heartbgLevels = getFileArray(FitLevel.Type.heartratebg);
        final File GifData = new File(AssetsData.PATH_HR_GIF);
        File audioFile = new File(audioPath);
        boolean isAudioExist = audioFile.exists();

        // input order: clips, heart rate gif, heart rate backgrounds, speed, cadence, power, slope, audio, logo
        int logindex = clipList.size();
        int hrbgIndex = logindex+1;
        int speedIndex = hrbgIndex + heartbgLevels.length;
        int cadenceIndex = speedIndex + speedLevels.length;
        int powerIndex = cadenceIndex + cadenceLevels.length;
        // With the counts from the concat2Video example, audioIndex is 29 and the logo is 30; if
        // the audio file does not exist the logo takes 29. Both indices follow the original path's
        // existence.
        int audioIndex = powerIndex + powerLevels.length + slopeLevels.length;
        int logoData_index = audioIndex+(isAudioExist?1:0);


        int transcode_result = ResultType.UNEXPECTED_ERROR;
        long videoAllDuration = Utils.getTotalDurationFromList(clipList);
        // The repeat count is the integer ratio plus one, so the copies run past the end of the
        // video. For 400000 of video and 160000 of audio, 400000 / 160000 = 2, and 3 copies give
        // 480000.
        if(videoAllDuration>audioDuration){
            // repeat the audio until it covers the whole video
            File newAudioFile = FileManager.createAudioFile(Utils.getExtension(audioPath));
            // The repeated file gets the original audio's extension so the stream copy keeps its
            // format.
            int resultReComputeAudio = concatMultipleAudio(audioPath, (int) (videoAllDuration / audioDuration) + 1, newAudioFile)? ResultType.SUCCESS:ResultType.CONCAT_AUDIO_ERROR;
            if(resultReComputeAudio == ResultType.SUCCESS) {
                audioFile = newAudioFile;
            }else{
                return resultReComputeAudio;
            }
        }
        StringBuilder command = new StringBuilder(9000);
        String videoTag;

        videoTag = creatNewTag();
        // With no input labels, ffmpeg feeds concat's n video pads from the first unused video
        // streams in input order, which are the clips at 0 to n-1. Only video is joined here.
        command.append("concat=n=" + clipList.size() + ":v=1" + "[" + videoTag + "]");

        if(logoData!=null && logoData.exists()) {
            command.append(";[" + videoTag + "]");
            command.append("[" + logoData_index + ":v]overlay=main_w-overlay_w-10:10");
            videoTag = creatNewTag();
            command.append("[" + videoTag + "]");
        }

        // Heart rate, speed with cadence, power and subtitle stages below are built exactly as in
        // concat2Video.
        if (VideoGroup.getVideoGroup().isHROverlapping() && fitData.readHeartRate().size() > 0) {
            float oldTime = fitData.readHeartRate().get(0).getKey() / 1000.0f;
            float startTime = fitData.readHeartRate().get(0).getKey() / 1000.0f;
            mHrlevel = FitLevel.dataTolevel(FitLevel.Type.heartrate, fitData.readHeartRate().get(0).getValue());
            for (int i = 1; i < fitData.getSize(); i++) {
                float newTime = fitData.readHeartRate().get(i).getKey() / 1000l;
                if (newTime > oldTime + 1.0f || mHrlevel != FitLevel.dataTolevel(FitLevel.Type.heartrate, fitData.readHeartRate().get(i).getValue())) {
                    command.append(";[" + videoTag + "]");
                    command.append("[" + (mHrlevel+hrbgIndex) + ":v]overlay=204:H-h-116:enable='between(t," + String.format(Locale.US,"%.02f", startTime) + "," + String.format(Locale.US,"%.02f", oldTime + 1.0f) + ")'");
                    videoTag = creatNewTag();
                    command.append("[" + videoTag + "]");
                    mHrlevel = FitLevel.dataTolevel(FitLevel.Type.heartrate, fitData.readHeartRate().get(i).getValue());

                    command.append(";[" + videoTag + "]");
                    command.append("[" + logindex + ":v]overlay=204:H-h-116:enable='between(t," + String.format(Locale.US,"%.02f", startTime)
                            + "," + String.format(Locale.US,"%.02f", oldTime + 1.0f) + ")':shortest=1");
                    videoTag = creatNewTag();
                    command.append("[" + videoTag + "]");

                    startTime = fitData.readHeartRate().get(i).getKey() / 1000.0f;
                }
                oldTime = fitData.readHeartRate().get(i).getKey() / 1000.0f;
            }
            command.append(";[" + videoTag +"]");
            command.append("[" + (mHrlevel+hrbgIndex) + ":v]overlay=204:H-h-116:enable='between(t," + String.format(Locale.US,"%.02f", startTime) + "," + String.format(Locale.US,"%.02f", oldTime + 1.0f) + ")'");
            videoTag = creatNewTag();
            command.append("[" + videoTag+ "]");
            command.append(";[" + videoTag +"]");
            command.append("[" + logindex + ":v]overlay=204:H-h-116:enable='between(t," + String.format(Locale.US,"%.02f", startTime) + "," + String.format(Locale.US,"%.02f", oldTime + 1.0f) + ")':shortest=1");
            videoTag = creatNewTag();
            command.append("[" + videoTag+ "]");
        }

        if (VideoGroup.getVideoGroup().isSpeedOverlapping() && fitData.readSpeedListMap().size() > 0) {
            float oldTime = fitData.readSpeedListMap().get(0).getKey() / 1000.0f;
            float startTime = fitData.readSpeedListMap().get(0).getKey() / 1000.0f;
            mSpeedlevel = FitLevel.dataTolevel(FitLevel.Type.speed, fitData.readSpeedListMap().get(0).getValue());
            for (int i = 1; i < fitData.getSize(); i++) {
                float newTime = fitData.readSpeedListMap().get(i).getKey() / 1000l;
                if (newTime > oldTime + 1.0f || mSpeedlevel != FitLevel.dataTolevel(FitLevel.Type.speed, fitData.readSpeedListMap().get(i).getValue())) {
                    command.append(";[" + videoTag + "]");
                    command.append("[" + (speedIndex+mSpeedlevel) + ":v]overlay=20:H-h-20:enable='between(t," + String.format(Locale.US,"%.02f", startTime) + "," + String.format(Locale.US,"%.02f", oldTime + 1.0f) + ")'");
                    videoTag = creatNewTag();
                    command.append("[" + videoTag + "]");
                    mSpeedlevel = FitLevel.dataTolevel(FitLevel.Type.speed, fitData.readSpeedListMap().get(i).getValue());
                    startTime = fitData.readSpeedListMap().get(i).getKey() / 1000.0f;
                }
                oldTime = fitData.readSpeedListMap().get(i).getKey() / 1000.0f;
            }
            command.append(";[" + videoTag +"]");
            command.append("[" + (mSpeedlevel+speedIndex) + ":v]overlay=20:H-h-20:enable='between(t," + String.format(Locale.US,"%.02f", startTime) + "," + String.format(Locale.US,"%.02f", oldTime + 1.0f) + ")'");
            videoTag = creatNewTag();
            command.append("[" + videoTag+ "]");
            //=========cadence=========
            oldTime = fitData.readCadence().get(0).getKey()/1000.0f;
            startTime = fitData.readCadence().get(0).getKey()/1000.0f;
            mCadencelevel = FitLevel.dataTolevel(FitLevel.Type.cadence,fitData.readCadence().get(0).getValue());
            for(int i = 1; i< fitData.getSize(); i++){
                float newTime = fitData.readCadence().get(i).getKey()/1000L;
                if(newTime>oldTime+1.0f || mCadencelevel !=FitLevel.dataTolevel(FitLevel.Type.cadence, fitData.readCadence().get(i).getValue())) {
                    command.append(";[" + videoTag + "]");
                    command.append("[" + (mCadencelevel + cadenceIndex) + ":v]overlay=198:H-h-10:enable='between(t," + String.format(Locale.US,"%.02f", startTime) + "," + String.format(Locale.US,"%.02f", oldTime + 1.0f) + ")'");
                    videoTag = creatNewTag();
                    command.append("[" + videoTag + "]");
                    mCadencelevel = FitLevel.dataTolevel(FitLevel.Type.cadence, fitData.readCadence().get(i).getValue());
                    startTime = fitData.readCadence().get(i).getKey()/1000.0f;
                }
                oldTime = fitData.readCadence().get(i).getKey()/1000.0f;
            }
            command.append(";[" + videoTag +"]");
            command.append("[" + (mCadencelevel + cadenceIndex) + ":v]overlay=198:H-h-10:enable='between(t," + String.format(Locale.US,"%.02f", startTime) + "," + String.format(Locale.US,"%.02f", oldTime + 1.0f) + ")'");
            videoTag = creatNewTag();
            command.append("[" + videoTag+ "]");
        }

        if (VideoGroup.getVideoGroup().isPowerOverlapping() && fitData.readPower().size() > 0) {
            float oldTime = fitData.readPower().get(0).getKey() / 1000.0f;
            float startTime = fitData.readPower().get(0).getKey() / 1000.0f;
            mPowerlevel = FitLevel.dataTolevel(FitLevel.Type.power, fitData.readPower().get(0).getValue());
            for (int i = 0; i < fitData.getSize(); i++) {
                float newTime = fitData.readPower().get(i).getKey() / 1000l;
                if (newTime > oldTime + 1.0f || mPowerlevel != FitLevel.dataTolevel(FitLevel.Type.power, fitData.readPower().get(i).getValue())) {
                    command.append(";[" + videoTag + "]");
                    command.append("[" + (mPowerlevel+powerIndex) + ":v]overlay=W-w-10:H-h-10:enable='between(t," + String.format(Locale.US,"%.02f", startTime) + "," + String.format(Locale.US,"%.02f", oldTime + 1.0f) + ")'");
                    videoTag = creatNewTag();
                    command.append("[" + videoTag + "]");
                    mPowerlevel = FitLevel.dataTolevel(FitLevel.Type.power, fitData.readPower().get(i).getValue());
                    startTime = fitData.readPower().get(i).getKey() / 1000.0f;
                }
                oldTime = fitData.readPower().get(i).getKey() / 1000.0f;
            }
            command.append(";[" + videoTag +"]");
            command.append("[" + (mPowerlevel+powerIndex) + ":v]overlay=W-w-10:H-h-10:enable='between(t," + String.format(Locale.US,"%.02f", startTime) + "," + String.format(Locale.US,"%.02f", oldTime + 1.0f) + ")'");
            videoTag = creatNewTag();
            command.append("[" + videoTag+ "]");
        }

        if(subtitleFile!=null && subtitleFile.exists()) {
            command.append(";[" + videoTag + "]");
            command.append("ass=" + subtitleFile.getAbsolutePath());
            videoTag = creatNewTag();
            command.append("[" + videoTag + "]");
        }

        try {
            List<String> cmdList = new ArrayList<>();
            cmdList.add(getApplicationInfo().nativeLibraryDir + File.separator + "libffmpeg21.so");
            for(VideoItem video: clipList) {
                videoDurations+= video.getDuration();
                cmdList.add("-i");
                cmdList.add(video.getFilePath());
            }
            cmdList.add("-ignore_loop");
            cmdList.add("0");
            cmdList.add("-i");
            cmdList.add(GifData.getAbsolutePath());
            for(File file:heartbgLevels){
                cmdList.add("-i");
                cmdList.add(file.getAbsolutePath());
            }
            for(File file:speedLevels){
                cmdList.add("-i");
                cmdList.add(file.getAbsolutePath());
            }
            for(File file:cadenceLevels){
                cmdList.add("-i");
                cmdList.add(file.getAbsolutePath());
            }
            for(File file:powerLevels){
                cmdList.add("-i");
                cmdList.add(file.getAbsolutePath());
            }
            for(File file:slopeLevels) {
                cmdList.add("-i");
                cmdList.add(file.getAbsolutePath());
            }
            // The audio input is added only when the file exists.
            if(audioFile.exists()) {
                cmdList.add("-i");
                cmdList.add(audioFile.getAbsolutePath());
            }

            if(logoData!=null) {
                cmdList.add("-i");
                cmdList.add(logoData.getAbsolutePath());
            }
            cmdList.add("-filter_complex");
            cmdList.add(command.toString());
            cmdList.add("-map");
            cmdList.add("["+videoTag+"]");
            cmdList.add("-map");
            // Audio comes straight from the audio input by index and bypasses the filter graph.
            cmdList.add(audioIndex+":a");//audio part
            cmdList.add("-c:v");
            cmdList.add("libx264");
            cmdList.add("-x264opts");
            cmdList.add("keyint=30:min-keyint=30:no-scenecut");
            cmdList.add("-crf");
            cmdList.add("28");
            cmdList.add("-profile:v");
            cmdList.add("baseline");
            cmdList.add("-level:v");
            cmdList.add("3.0");
            cmdList.add("-preset");
            cmdList.add("ultrafast");
            // -shortest stops writing when the shorter stream ends, so a longer audio track is cut
            // at the end of the video.
            cmdList.add("-shortest");
            cmdList.add(destinationFile.getAbsolutePath());
            boolean isSuccess = false;
            if(mTagNumber<=500) {
                isSuccess = execFFmpegCommand("concatVideoWithAudio", cmdList, Utils.getNameWithOutExt(destinationFile.getName()), true);

                if(isSuccess){
                    transcode_result = ResultType.SUCCESS;
                }else{
                    transcode_result = ResultType.CONCAT_ERROR;
                }
            }
            else {
                transcode_result = ResultType.OVERLAY_OVER_500_TIME;
            }
        }
        catch (Exception e) {
            VideoLog.e(TAG, "[concatVideoWithAudio]Failed to combine clips. Error: "+e.toString());
        }
        finally {
            // The repeated copy is deleted only when it replaced the caller's audio; File.equals
            // compares paths, so the original file is kept.
            if(!audioFile.equals(new File(audioPath))){
                audioFile.delete();
            }
            if(subtitleFile!=null && subtitleFile.exists()){
                subtitleFile.delete();
            }
            // Same output check as in concat2Video: a non-empty file decides SUCCESS or
            // CONCAT_FILE_WAS_BROKEN.
            if(destinationFile.exists() && destinationFile.length()>0){
                if(!Utils.checkFileCorrect(destinationFile)){
                    transcode_result = ResultType.CONCAT_FILE_WAS_BROKEN;
                }else{
                    transcode_result = ResultType.SUCCESS;
                }
            }
        }
        return transcode_result;
    }
    /**
     * Video-only concat: the graph joins no audio and only the final video label is mapped, so the
     * output has no audio stream. Overlays, index layout and the output check match concat2Video.
     */
    private int concat2VideoWithoutAudio(List<VideoItem> clipList, File destinationFile, File subtitleFile, File logoData){
        final FitOverlayData fitData = VideoGroup.getVideoGroup().getFitData();
        final File[] speedLevels = getFileArray(FitLevel.Type.speed);
        final File[] cadenceLevels = getFileArray(FitLevel.Type.cadence);
        final File[] powerLevels = getFileArray(FitLevel.Type.power);
        final File[] slopeLevels = getFileArray(FitLevel.Type.slope);
        final File[] heartrateLevels = getFileArray(FitLevel.Type.heartratebg);
        final File GifData = new File(AssetsData.PATH_HR_GIF);


        // input order: clips, heart rate gif, heart rate backgrounds, speed, cadence, power, slope, logo
        int logindex = clipList.size();
        int hrbgIndex = logindex+1;
        int speedIndex = hrbgIndex + heartrateLevels.length;
        int cadenceIndex = speedIndex + speedLevels.length;
        int powerIndex = cadenceIndex + cadenceLevels.length;
        int logoData_index = powerIndex + powerLevels.length + slopeLevels.length;

        int transcode_result = ResultType.UNEXPECTED_ERROR;

        StringBuilder command = new StringBuilder(9000);
        String videoTag;
        videoOverlay:{
            for(int i = 0; i<clipList.size(); i++){
                // Only video pads are listed; concat's audio count defaults to 0.
                command.append("["+i+":v:0]");
            }
            videoTag = creatNewTag();
            command.append("concat=n="+clipList.size()+":v=1"+"["+videoTag+"]");

            if(logoData!=null && logoData.exists()) {
                command.append(";[" + videoTag + "]");
                command.append("[" + logoData_index + ":v]overlay=main_w-overlay_w-10:10");
                videoTag = creatNewTag();
                command.append("[" + videoTag + "]");
            }

            if (VideoGroup.getVideoGroup().isHROverlapping()&&fitData.readHeartRate().size() > 0) {
                float oldTime = fitData.readHeartRate().get(0).getKey() / 1000.0f;
                float startTime = fitData.readHeartRate().get(0).getKey() / 1000.0f;
                mHrlevel = FitLevel.dataTolevel(FitLevel.Type.heartrate, fitData.readHeartRate().get(0).getValue());
                for (int i = 1; i < fitData.getSize(); i++) {
                    float newTime = fitData.readHeartRate().get(i).getKey() / 1000l;
                    if (newTime > oldTime + 1.0f || mHrlevel != FitLevel.dataTolevel(FitLevel.Type.heartrate, fitData.readHeartRate().get(i).getValue())) {
                        command.append(";[" + videoTag + "]");
                        command.append("[" + (mHrlevel+hrbgIndex) + ":v]overlay=204:H-h-116:enable='between(t," + String.format(Locale.US,"%.02f", startTime) + "," + String.format(Locale.US,"%.02f", oldTime + 1.0f) + ")'");
                        videoTag = creatNewTag();
                        command.append("[" + videoTag + "]");
                        mHrlevel = FitLevel.dataTolevel(FitLevel.Type.heartrate, fitData.readHeartRate().get(i).getValue());

                        command.append(";[" + videoTag + "]");
                        command.append("[" + logindex + ":v]overlay=204:H-h-116:enable='between(t," + String.format(Locale.US,"%.02f", startTime)
                                + "," + String.format(Locale.US,"%.02f", oldTime + 1.0f) + ")':shortest=1");
                        videoTag = creatNewTag();
                        command.append("[" + videoTag + "]");

                        startTime = fitData.readHeartRate().get(i).getKey() / 1000.0f;
                    }
                    oldTime = fitData.readHeartRate().get(i).getKey() / 1000.0f;
                }
                command.append(";[" + videoTag +"]");
                command.append("[" + (mHrlevel+hrbgIndex) + ":v]overlay=204:H-h-116:enable='between(t," + String.format(Locale.US,"%.02f", startTime) + "," + String.format(Locale.US,"%.02f", oldTime + 1.0f) + ")'");
                videoTag = creatNewTag();
                command.append("[" + videoTag+ "]");
                command.append(";[" + videoTag +"]");
                command.append("[" + logindex + ":v]overlay=204:H-h-116:enable='between(t," + String.format(Locale.US,"%.02f", startTime) + "," + String.format(Locale.US,"%.02f", oldTime + 1.0f) + ")':shortest=1");
                videoTag = creatNewTag();
                command.append("[" + videoTag+ "]");
            }

            if (VideoGroup.getVideoGroup().isSpeedOverlapping() && fitData.readSpeedListMap().size() > 0) {
                float oldTime = fitData.readSpeedListMap().get(0).getKey() / 1000.0f;
                float startTime = fitData.readSpeedListMap().get(0).getKey() / 1000.0f;
                mSpeedlevel = FitLevel.dataTolevel(FitLevel.Type.speed, fitData.readSpeedListMap().get(0).getValue());
                for (int i = 1; i < fitData.getSize(); i++) {
                    float newTime = fitData.readSpeedListMap().get(i).getKey() / 1000l;
                    if (newTime > oldTime + 1.0f || mSpeedlevel != FitLevel.dataTolevel(FitLevel.Type.speed, fitData.readSpeedListMap().get(i).getValue())) {
                        command.append(";[" + videoTag + "]");
                        command.append("[" + (mSpeedlevel+speedIndex) + ":v]overlay=20:H-h-20:enable='between(t," + String.format(Locale.US,"%.02f", startTime) + "," + String.format(Locale.US,"%.02f", oldTime + 1.0f) + ")'");
                        videoTag = creatNewTag();
                        command.append("[" + videoTag + "]");
                        mSpeedlevel = FitLevel.dataTolevel(FitLevel.Type.speed, fitData.readSpeedListMap().get(i).getValue());
                        startTime = fitData.readSpeedListMap().get(i).getKey() / 1000.0f;
                    }
                    oldTime = fitData.readSpeedListMap().get(i).getKey() / 1000.0f;
                }
                command.append(";[" + videoTag +"]");
                command.append("[" + (mSpeedlevel+speedIndex) + ":v]overlay=20:H-h-20:enable='between(t," + String.format(Locale.US,"%.02f", startTime) + "," + String.format(Locale.US,"%.02f", oldTime + 1.0f) + ")'");
                videoTag = creatNewTag();
                command.append("[" + videoTag+ "]");

                //=========cadence=========
                oldTime = fitData.readCadence().get(0).getKey()/1000.0f;
                startTime = fitData.readCadence().get(0).getKey()/1000.0f;
                mCadencelevel = FitLevel.dataTolevel(FitLevel.Type.cadence,fitData.readCadence().get(0).getValue());
                for(int i = 1; i< fitData.getSize(); i++){
                    float newTime = fitData.readCadence().get(i).getKey()/1000L;
                    if(newTime>oldTime+1.0f || mCadencelevel !=FitLevel.dataTolevel(FitLevel.Type.cadence, fitData.readCadence().get(i).getValue())) {
                        command.append(";[" + videoTag + "]");
                        command.append("[" + (mCadencelevel + cadenceIndex) + ":v]overlay=198:H-h-10:enable='between(t," + String.format(Locale.US,"%.02f", startTime) + "," + String.format(Locale.US,"%.02f", oldTime + 1.0f) + ")'");
                        videoTag = creatNewTag();
                        command.append("[" + videoTag + "]");
                        mCadencelevel = FitLevel.dataTolevel(FitLevel.Type.cadence, fitData.readCadence().get(i).getValue());
                        startTime = fitData.readCadence().get(i).getKey()/1000.0f;
                    }
                    oldTime = fitData.readCadence().get(i).getKey()/1000.0f;
                }
                command.append(";[" + videoTag +"]");
                command.append("[" + (mCadencelevel + cadenceIndex) + ":v]overlay=198:H-h-10:enable='between(t," + String.format(Locale.US,"%.02f", startTime) + "," + String.format(Locale.US,"%.02f", oldTime + 1.0f) + ")'");
                videoTag = creatNewTag();
                command.append("[" + videoTag+ "]");

            }

            if (VideoGroup.getVideoGroup().isPowerOverlapping() && fitData.readPower().size() > 0) {
                float oldTime = fitData.readPower().get(0).getKey() / 1000.0f;
                float startTime = fitData.readPower().get(0).getKey() / 1000.0f;
                mPowerlevel = FitLevel.dataTolevel(FitLevel.Type.power, fitData.readPower().get(0).getValue());
                for (int i = 0; i < fitData.getSize(); i++) {
                    float newTime = fitData.readPower().get(i).getKey() / 1000l;
                    if (newTime > oldTime + 1.0f || mPowerlevel != FitLevel.dataTolevel(FitLevel.Type.power, fitData.readPower().get(i).getValue())) {
                        command.append(";[" + videoTag + "]");
                        command.append("[" + (mPowerlevel+powerIndex) + ":v]overlay=W-w-10:H-h-10:enable='between(t," + String.format(Locale.US,"%.02f", startTime) + "," + String.format(Locale.US,"%.02f", oldTime + 1.0f) + ")'");
                        videoTag = creatNewTag();
                        command.append("[" + videoTag + "]");
                        mPowerlevel = FitLevel.dataTolevel(FitLevel.Type.power, fitData.readPower().get(i).getValue());
                        startTime = fitData.readPower().get(i).getKey() / 1000.0f;
                    }
                    oldTime = fitData.readPower().get(i).getKey() / 1000.0f;
                }
                command.append(";[" + videoTag +"]");
                command.append("[" + (mPowerlevel+powerIndex) + ":v]overlay=W-w-10:H-h-10:enable='between(t," + String.format(Locale.US,"%.02f", startTime) + "," + String.format(Locale.US,"%.02f", oldTime + 1.0f) + ")'");
                videoTag = creatNewTag();
                command.append("[" + videoTag+ "]");
            }

           if(subtitleFile!=null && subtitleFile.exists()) {
                command.append(";[" + videoTag + "]");
                command.append("ass=" + subtitleFile.getAbsolutePath());
                videoTag = creatNewTag();
                command.append("[" + videoTag + "]");
            }
        }

        try {
            List<String> cmdList = new ArrayList<>();
            cmdList.add(getApplicationInfo().nativeLibraryDir + File.separator + "libffmpeg21.so");
            for(VideoItem video: clipList) {
                videoDurations+= video.getDuration();
                cmdList.add("-i");
                cmdList.add(video.getFilePath());
            }

            cmdList.add("-ignore_loop");
            cmdList.add("0");
            cmdList.add("-i");
            cmdList.add(GifData.getAbsolutePath());
            for(File file:heartrateLevels){
                cmdList.add("-i");
                cmdList.add(file.getAbsolutePath());
            }
            for(File file:speedLevels){
                cmdList.add("-i");
                cmdList.add(file.getAbsolutePath());
            }
            for(File file:cadenceLevels){
                cmdList.add("-i");
                cmdList.add(file.getAbsolutePath());
            }
            for(File file:powerLevels){
                cmdList.add("-i");
                cmdList.add(file.getAbsolutePath());
            }
            for (File file : slopeLevels) {
                cmdList.add("-i");
                cmdList.add(file.getAbsolutePath());
            }
            if(logoData!=null) {
                cmdList.add("-i");
                cmdList.add(logoData.getAbsolutePath());
            }
            cmdList.add("-filter_complex");
            cmdList.add(command.toString());
            // With no audio map, ffmpeg writes no audio stream.
            cmdList.add("-map");
            cmdList.add("["+videoTag+"]");
            cmdList.add("-c:v");
            cmdList.add("libx264");
            cmdList.add("-x264opts");
            cmdList.add("keyint=30:min-keyint=30:no-scenecut");
            cmdList.add("-crf");
            cmdList.add("28");
            cmdList.add("-profile:v");
            cmdList.add("baseline");
            cmdList.add("-level:v");
            cmdList.add("3.0");
            cmdList.add("-preset");
            cmdList.add("ultrafast");
            cmdList.add(destinationFile.getAbsolutePath());
            boolean isSuccess = false;
            if(mTagNumber<=500) {
                isSuccess = execFFmpegCommand("concatVideoWithoutAudio", cmdList, Utils.getNameWithOutExt(destinationFile.getName()), true);

                if(isSuccess){
                    transcode_result = ResultType.SUCCESS;
                }else{
                    transcode_result = ResultType.CONCAT_ERROR;
                }
            }
            else {
                transcode_result = ResultType.OVERLAY_OVER_500_TIME;
            }
        }
        catch (Exception e) {
            VideoLog.e(TAG, "[concatVideoWithoutAudio]Failed to combine clips. Error: "+e.toString());
        }
        finally {
            if(subtitleFile!=null && subtitleFile.exists()){
                subtitleFile.delete();
            }
            if(destinationFile.exists() && destinationFile.length()>0){
                if(!Utils.checkFileCorrect(destinationFile)){
                    transcode_result = ResultType.CONCAT_FILE_WAS_BROKEN;
                }else{
                    transcode_result = ResultType.SUCCESS;
                }
            }
        }
        return transcode_result;
    }

    /**
     * @param tag tag used in the log messages
     * @param command command list
     * @param logname suffix of the log file name
     * @param needNotification whether progress is broadcast
     * @return boolean true means success, false means fail
     */
    private boolean execFFmpegCommand(String tag, List<String> command, String logname, boolean needNotification) {
        // Runs one ffmpeg command and reads its merged output to the end. Each line goes to
        // log_<logname> in the log folder and to VideoLog. Lines holding time= drive the progress
        // percentage, and a line with muxing overhead:, printed in ffmpeg's closing statistics,
        // marks success. The log file is deleted when the run succeeded.
        OutputStreamWriter writer = null;
        File logfile = null;
        try {
            final File folder = new File(AssetsData.LogDirectory);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            logfile = new File(folder, "log_" + logname);
            // Truncates any earlier log of the same name.
            writer = new OutputStreamWriter(new FileOutputStream(logfile));
            writeLog(writer, "Logger ready.");
        } catch (Exception e) {
            // If the log cannot be opened the command still runs; writer stays null and writeLog
            // and endLog catch the errors this causes.
            VideoLog.e(TAG, "["+tag+"]Can't log!" + e.toString());
        }

        ProcessBuilder processBuilder;
        boolean hasSucceed = false;
        processBuilder = new ProcessBuilder(command);
        Map<String, String> env = processBuilder.environment();
        // Points fontconfig, which the ass filter uses for subtitle fonts, at the copied
        // fonts.conf.
        env.put("FONTCONFIG_FILE", AssetsData.PATH_FONT_CONFIG);
        // Every environment entry is written to the debug log.
        for (Map.Entry<String, String> pairs : env.entrySet()) {
            VideoLog.d(TAG, pairs.getKey() + "/" + pairs.getValue());
        }
        // ffmpeg writes its progress and statistics to stderr, so stderr is merged into the stream
        // read below.
        processBuilder.redirectErrorStream(true);
        try {
            mProcess = processBuilder.start();
            VideoLog.d(TAG, "["+tag+"]Started.");
            InputStream inputStream = mProcess.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            // Matches an HH:MM:SS.hh value; it is only applied to lines that contain time=.
            Pattern pattern = Pattern.compile("[0-9][0-9]:[0-9][0-9]:[0-9][0-9]\\.[0-9][0-9]");
            // Reading until end of stream waits for ffmpeg to close its output, so this call
            // blocks the worker for the whole transcode.
            while ((line = bufferedReader.readLine()) != null) {
                writeLog(writer, "["+tag+"]"+line);
                VideoLog.d(TAG, "["+tag+"]"+line);
                if(line.contains("time=")) {
                    Matcher matcher = pattern.matcher(line);
                    if (matcher.find()) {
                        MatchResult result = matcher.toMatchResult();
                        // The percentage is floor(timestamp / videoDurations * 100), pinned at 100
                        // once the timestamp reaches the total. If Utils.getTimestamp gives 60000
                        // for 00:01:00.00 and videoDurations is 120000, the extra is 50.
                        long timestamp = Utils.getTimestamp(result.group(0), "HH:mm:ss.SS");
                        // Consecutive identical timestamps are skipped, so each position is sent
                        // once.
                        if(mTimestamp != timestamp){
                            if(videoDurations>timestamp) {
                                mIntentUpdate.putExtra("transcode_percentage", (int)Math.floor(timestamp/(float)videoDurations*100));
                            }else{
                                mIntentUpdate.putExtra("transcode_percentage", 100);
                            }
                            mTimestamp = timestamp;
                            // The percentage is still stored on the intent when broadcasts are
                            // off.
                            if(needNotification) {
                                LocalBroadcastManager.getInstance(TranscodeService.this).sendBroadcast(mIntentUpdate);
                            }
                        }
                    }
                } else if(line.contains("muxing overhead:")){
                    hasSucceed = true;
                }
            }
        } catch (Exception e) {
            writeLog(writer, "execFFmpegCommand*[" + tag + "]:Failed to execute ffmpeg command. Error msg: " + e.toString());
            VideoLog.e(TAG, "execFFmpegCommand*["+tag+"]:Failed to execute ffmpeg command. Error msg: " + e.toString());
            // A failure to start or read the process counts as failure even if a muxing line was
            // already seen.
            hasSucceed = false;
        }finally {
            // Closes the log in every outcome and deletes it only on success.
            endLog(writer, hasSucceed, logfile);
        }
        return hasSucceed;
    }

    /**
     * Destroys only the process held in mProcess, the last one any method here started.
     */
    private void stopFFmpegCommand() {
        if (mProcess != null) {
            mProcess.destroy();
        }
    }

    /**
     * Puts three backslashes before every character that is not an ASCII letter, digit or space;
     * null or empty input gives null. m.start() indexes the original string while the buffer grows
     * by three per insert, so offset moves each position along. For a:b the result is a, three
     * backslashes, the colon, then b.
     */
    private String writeEscapeCharacter(String source){
        if(TextUtils.isEmpty(source)){
            return null;
        }
        Pattern p = Pattern.compile("[^a-z0-9 ]", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(source);
        StringBuffer buffer = new StringBuffer(source);
        int offset = 0;
        while(m.find()){
            buffer.insert(m.start()+offset, "\\\\\\");
            offset+=3;
        }
        return buffer.toString();
    }
    /**
     * Copies the clip list and replaces every clip without an audio stream
     * by a copy that carries a silent audio track.
     * @param clipList src
     * @return audio fixed
     */
    private List<VideoItem> processNullAudio(List<VideoItem> clipList){
        // The copies carry only title, path, size and duration, so fit path and cut start do not
        // reach the concat step. Clips that checkAudioInfo reports without audio are re-muxed with
        // silence into the temp folder and swapped in. If that fails, the original clip stays in
        // the list.
        List<VideoItem> audioFixedList = new ArrayList<>();
        for(VideoItem item:clipList){
            audioFixedList.add(new VideoItem.VideoBuilder(item.getTitle(), item.getFilePath(), item.getSize()).duration(item.getDuration()).build());
        }
        boolean[] checkResult = checkAudioInfo(audioFixedList);
        for(int i = 0; i<checkResult.length; i++){
            if(!checkResult[i]){
                // The temp file is named after the clip title.
                File fileDestinationNew = FileManager.createNewFile(FileManager.getTempFolder(), audioFixedList.get(i).getTitle());
                if(createSilentAudio(audioFixedList.get(i), fileDestinationNew)){
                    // The replacement keeps the clip's duration but records the new file's path
                    // and size.
                    VideoItem videoItemFixed = new VideoItem.VideoBuilder(audioFixedList.get(i).getTitle(), fileDestinationNew.getAbsolutePath(), fileDestinationNew.length()).duration(audioFixedList.get(i).getDuration()).build();
                    audioFixedList.set(i, videoItemFixed);

                }
            }
        }
        return audioFixedList;
    }

    /**
     * Copies the video stream and adds a silent audio track, cut to the video length.
     * @param videoItem videoItem
     * @param fileDestination fileDestination
     * @return boolean boolean
     */
    private boolean createSilentAudio(VideoItem videoItem, File fileDestination){
        // anullsrc from the lavfi format is an endless silent source. The video stream is copied
        // without re-encoding, the silence is encoded as AAC and -shortest ends the file with the
        // video. Progress broadcasts are off and the log is named after the clip title.
        boolean isSuccess = false;
        try{
            List<String> cmdList = new ArrayList<>();
            cmdList.add(getApplicationInfo().nativeLibraryDir + File.separator + "libffmpeg21.so");
            cmdList.add("-y");
            cmdList.add("-i");
            cmdList.add(videoItem.getFilePath());
            cmdList.add("-f");
            cmdList.add("lavfi");
            cmdList.add("-i");
            cmdList.add("anullsrc");
            cmdList.add("-c:v");
            cmdList.add("copy");
            cmdList.add("-c:a");
            cmdList.add("aac");
            cmdList.add("-shortest");
            cmdList.add(fileDestination.getAbsolutePath());
            isSuccess = execFFmpegCommand("createSilentAudio", cmdList, videoItem.getTitle(), false);

        }catch (Exception e){
            VideoLog.e(TAG, "[createSilentAudio]Failed to create silent audio: "+e.toString());
            e.printStackTrace();
        }

        return isSuccess;
    }

    /**
     * Runs ffmpeg once with every clip as an input and reads the stream listing it prints. The
     * counter moves to the next clip on a Stream #n:0 line that mentions Video, and a Stream
     * #(n-1):1 line that mentions Audio marks clip n-1 as having audio. Unmarked clips stay false,
     * including every clip after one whose video is not stream 0. Lines Stream #0:0 Video, Stream
     * #0:1 Audio, Stream #1:0 Video give true, false.
     */
    private boolean[] checkAudioInfo(List<VideoItem> clipList) {
        String line = "";
        ProcessBuilder processBuilder;
        // Starts all false, which is also the result when ffmpeg cannot be started.
        boolean[] matchResult = new boolean[clipList.size()];
        try {
            List<String> cmdList = new ArrayList<>();
            cmdList.add(getApplicationInfo().nativeLibraryDir + File.separator + "libffmpeg21.so");
            for(VideoItem videoItem: clipList) {
                cmdList.add("-i");
                cmdList.add(videoItem.getFilePath());
            }

            processBuilder = new ProcessBuilder(cmdList);
            // Tab-joined command line for the debug log.
            String s="";
            for (String c : cmdList) {
                s += c + "\t";
            }
            VideoLog.d(TAG, s);
            processBuilder.redirectErrorStream(true);
            mProcess = processBuilder.start();
            VideoLog.d(TAG, "[checkAudioInfo]Started.");
            InputStream inputStream = mProcess.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String line_fix1 = "Video";
            String line_fix2 = "Audio";
            int source_line_num = 0;
            // each input's video stream is #n:0, its audio stream #n:1
            while ((line = bufferedReader.readLine()) != null) {
                VideoLog.d(TAG, "[checkAudioInfo]" + line);
                if(line.contains("Stream #" + source_line_num + ":0") && line.contains(line_fix1)){
                    source_line_num++;
                    continue;
                }
                // Before the first clip's video line the counter is 0, so the searched text is
                // Stream #-1:1; ffmpeg numbers inputs from 0, so it does not appear and the index
                // never goes negative.
                if(line.contains("Stream #" + (source_line_num-1) + ":1") && line.contains(line_fix2)){
                    matchResult[source_line_num-1] = true;
                }
            }
        } catch (Exception e) {
            VideoLog.e(TAG, "[checkAudioInfo]Failed to get audio info. Error: "+e.toString());
        }


        return matchResult;
    }

    /**
     * Repeats one audio file count times with ffmpeg's concat: protocol, which joins the files
     * byte by byte, and copies the stream without re-encoding. For count 3 and /a.mp3 the input is
     * concat:/a.mp3|/a.mp3|/a.mp3, and a count below 2 leaves a single copy.
     */
    private boolean concatMultipleAudio(String source_path, int count, File fileDestination) {
        boolean isSuccess = false;
        OutputStreamWriter writer = null;
        File logfile = null;
        try {
            final File folder = new File(AssetsData.LogDirectory);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            // This log sits beside the one execFFmpegCommand opens; the .mp4 to .txt swap changes
            // the name only when the destination ends in .mp4.
            logfile = new File(folder, "log_" + fileDestination.getName().replace(".mp4", ".txt"));
            writer = new OutputStreamWriter(new FileOutputStream(logfile));
            writeLog(writer, "Logger ready.");
        } catch (Exception e) {
            VideoLog.e(TAG, "[concatMultipleAudio]Can't log!" + e.toString());
        }
        try {
            List<String> cmdList = new ArrayList<>();
            cmdList.add(getApplicationInfo().nativeLibraryDir + File.separator + "libffmpeg21.so");
            cmdList.add("-i");
            String basicConcat = "concat:"+source_path;
            for (int i = 0; i < count-1; i++) {
                basicConcat += "|" + source_path;
            }
            cmdList.add(basicConcat);
            cmdList.add("-acodec");
            cmdList.add("copy");
            cmdList.add(fileDestination.getAbsolutePath());

            isSuccess = execFFmpegCommand("concatMultipleAudio", cmdList, Utils.getNameWithOutExt(fileDestination.getName()), false);
            if(isSuccess){
               // A muxing line from ffmpeg is not enough; the file must also exist, be non-empty
               // and pass Utils.checkFileCorrect.
               isSuccess =  (fileDestination.exists() && fileDestination.length()>0 && Utils.checkFileCorrect(fileDestination));
            }
        } catch (Exception e) {
            VideoLog.e(TAG, "[concatMultipleAudio]Failed to concat audio. Error: " + e.toString());
            writeLog(writer, "Exception: " + e.toString());
            isSuccess = false;
        }finally {
            endLog(writer, isSuccess, logfile);
        }
        return isSuccess;
    }

    /**
     * Returns the level image paths for one metric, with index i holding level i under the same
     * names prepareData copies to. The length is FitLevel.getMaxLevel(type), and a type not
     * handled below leaves every entry null. The concat index math depends on these lengths
     * matching the images added as inputs.
     */
    private File[] getFileArray(FitLevel.Type type){
        int total = FitLevel.getMaxLevel(type);
        File[] returnFile = new File[total];

        if(type == FitLevel.Type.speed){
            for(int i = 0; i < total; i++){
                returnFile[i] = new File(FileManager.getVideoProcessFolder(), "img_speed_level"+i+".png");
            }
        }else if(type == FitLevel.Type.cadence){
            for(int i = 0; i < total; i++){
                returnFile[i] = new File(FileManager.getVideoProcessFolder(), "img_cadence_level"+i+".png");
            }
        }else if(type == FitLevel.Type.power){
            for(int i = 0; i < total; i++){
                returnFile[i] = new File(FileManager.getVideoProcessFolder(), "img_power_level"+i+".png");
            }
        }else if(type == FitLevel.Type.heartratebg){
            for(int i = 0; i < total; i++){
                returnFile[i] = new File(FileManager.getVideoProcessFolder(), "img_heartrate_color"+i+".png");
            }
        }else if(type == FitLevel.Type.heartrate){
            for(int i = 0; i < total; i++) {
                returnFile[i] = new File(FileManager.getVideoProcessFolder(), "img_heartrate_level"+i+".png");
            }
        }else if(type == FitLevel.Type.slope){
            for(int i = 0; i < total; i++){
                returnFile[i] = new File(FileManager.getVideoProcessFolder(), "img_grade_level"+i+".png");
            }
        }
        return returnFile;
    }

    /**
     * Appends the message with a CRLF ending. Any write error, including a null writer when the
     * log could not be opened, is caught and only logged.
     */
    private void writeLog(OutputStreamWriter writer, String msg){
        try{
            writer.write(msg+"\r\n");
        }catch(Exception e){
            VideoLog.e(TAG, "[writeLog]Exception: "+e.toString());
        }
    }

    /**
     * Closes the writer and deletes the file when delete is true; callers pass their success flag,
     * so only failed runs keep a log. With a null writer the exception skips the delete.
     */
    private void endLog(OutputStreamWriter writer, boolean delete, File file){
        try{
            writer.close();
            if(delete){
                file.delete();
            }
        }catch(Exception e){
            VideoLog.e(TAG, "[endLog]Exception: "+e.toString());
        }
    }

    /**
     * Keeps only the 10 most recently modified files in the log folder. Files are sorted oldest
     * first and the first files.length - 10 are deleted, so with 13 files the three oldest go. An
     * absent folder makes listFiles return null, and then nothing happens.
     */
    private void deleteExpiredFile(){
        File folder = new File(AssetsData.LogDirectory);
        File[] files = folder.listFiles();
        int MAXNUM = 10;
        if(files != null && files.length>MAXNUM) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    return Long.valueOf(o1.lastModified()).compareTo(Long.valueOf(o2.lastModified()));
                }
            });
            int deleteindex = 0;
            // delete the oldest files so that MAXNUM remain
            for (int i = files.length - MAXNUM; i > 0; i--) {
                files[deleteindex].delete();
                deleteindex++;
            }
        }
    }
}
