/*
 * Runs an ffmpeg executable from the app's native library directory as a child process to probe
 * and edit videos. isFFmpegSupported first rebuilds the static asset map through init, copies any
 * missing assets out of the APK into external storage, then probes a sample clip and compares its
 * width, height, bitrate and frame rate to fixed values. Each editing method builds an argument
 * list and hands it to execFFmpegCommand, which merges stderr into stdout, logs every line and
 * judges success from that text. A text log opened by a caller is written through writeLog and
 * closed by endLog, which deletes it when the step succeeded. init must run before copyInitData,
 * because copyInitData iterates over mVideoProcessMap, which stays null until init builds it.
 */
package biz.garrivia.xcamera;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFmpeg {

    /**
     * Name of the log file that isFFmpegSupported writes in LogDirectory; the file is left on disk
     * only when the check fails.
     */
    private static final String FileName_isFFmpegSupported = "log_ffmpegsupport.txt";

    /**
     * Root folder on external storage; every work directory and asset path below is built from it.
     */
    public static final String mRootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/xcamera";
    public static final String mDestinationPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/FFmpegTest/CombinedResult";
    public static final String VideoClipDirectory = mRootPath + File.separator + "VideoClips";
    /**
     * The qualified forward reference works because ASSERT_TESTCLIP_0 is a constant variable
     * initialised with a literal, so its value is inlined rather than read before initialisation.
     */
    public static final String PATH_TESTCLIP = VideoClipDirectory + File.separator + FFmpeg.ASSERT_TESTCLIP_0;
    private static final String VideoProcessDirectory = mRootPath + File.separator + "VideoProcess";
    private static final String FontDirectory = VideoProcessDirectory + File.separator + "Fonts";
    private static final String PATH_AssetSampleFilename = VideoProcessDirectory + File.separator + FFmpeg.AssetSampleFilename;
    public static final String PATH_AssetSampleAssname = VideoProcessDirectory + File.separator + FFmpeg.AssetSampleAssname;
    private static final String LogDirectory = VideoProcessDirectory + File.separator + "Log";
    private static final String metaDataDirectory = VideoProcessDirectory + File.separator + "VidoeMetadata";
    private static final String concatDirectory = VideoProcessDirectory + File.separator + "Concat";
    private static final String PATH_AssDirectory = mRootPath + File.separator + "Ass";
    /**
     * Uses the same Fonts folder as FontDirectory, which copyInitData creates before writing here;
     * execFFmpegCommand also passes the fonts.conf path to every ffmpeg run.
     */
    private static final String PATH_FONT_FONTSTYLE3 = VideoProcessDirectory + File.separator + "Fonts" + File.separator + FFmpeg.ASSERT_FONTSTYLE3;
    private static final String PATH_FONT_FONTCONF = VideoProcessDirectory + File.separator + "Fonts" + File.separator + FFmpeg.ASSERT_FONTCONF;
    /**
     * Logo image that overlapTest feeds to ffmpeg as input 0 and overlays in the top-right corner.
     */
    private static final String PATH_XPLOVALOGO = VideoProcessDirectory + File.separator + FFmpeg.ASSERT_XPLOVALOGO;
    private static final String PATH_VIDEOENDCLIP = VideoProcessDirectory + File.separator + FFmpeg.ASSERT_VIDEOENDCLIP;
    private static final String PATH_AUDIO = VideoProcessDirectory + File.separator + FFmpeg.ASSERT_AUDIO;
    private static final String PATH_TRIGGERTYPE_START = VideoProcessDirectory + File.separator + FFmpeg.ASSERT_TRIGGERTYPE_START;
    private static final String PATH_TRIGGERTYPE_LAP = VideoProcessDirectory + File.separator + FFmpeg.ASSERT_TRIGGERTYPE_LAP;
    private static final String PATH_TRIGGERTYPE_HeartRate = VideoProcessDirectory + File.separator + FFmpeg.ASSERT_TRIGGERTYPE_HeartRate;
    private static final String PATH_TRIGGERTYPE_UpHill = VideoProcessDirectory + File.separator + FFmpeg.ASSERT_TRIGGERTYPE_UpHill;
    private static final String PATH_TRIGGERTYPE_DownHill = VideoProcessDirectory + File.separator + FFmpeg.ASSERT_TRIGGERTYPE_DownHill;
    private static final String PATH_TRIGGERTYPE_Speed = VideoProcessDirectory + File.separator + FFmpeg.ASSERT_TRIGGERTYPE_Speed;
    private static final String PATH_TRIGGERTYPE_Cadence = VideoProcessDirectory + File.separator + FFmpeg.ASSERT_TRIGGERTYPE_Cadence;
    private static final String PATH_TRIGGERTYPE_Power = VideoProcessDirectory + File.separator + FFmpeg.ASSERT_TRIGGERTYPE_Power;
    private static final String PATH_TRIGGERTYPE_Altitude = VideoProcessDirectory + File.separator + FFmpeg.ASSERT_TRIGGERTYPE_Altitude;
    private static final String PATH_TRIGGERTYPE_ClickRecordButton= VideoProcessDirectory + File.separator + FFmpeg.ASSERT_TRIGGERTYPE_ClickRecordButton;

    public static final String DestinationFolder = "Combined";
    public static final String ASSERT_TESTCLIP_0 = "video.mp4";
    /**
     * The four names that init uses as map keys are also the exact names copyInitData opens from
     * the APK assets, so each must match a packaged asset file.
     */
    private static final String ASSERT_VIDEOENDCLIP = "X5_video_ending.mp4";
    private static final String ASSERT_FONTSTYLE3 = "msjhbd.ttc";
    private static final String ASSERT_XPLOVALOGO = "xplovalogo.png";
    private static final String ASSERT_FONTCONF = "fonts.conf";
    private static final String ASSERT_TRIGGERTYPE_START = "start.png";
    private static final String ASSERT_TRIGGERTYPE_LAP = "lap.png";
    private static final String ASSERT_TRIGGERTYPE_HeartRate = "heartrate.png";
    private static final String ASSERT_TRIGGERTYPE_UpHill = "uphill.png";
    private static final String ASSERT_TRIGGERTYPE_DownHill = "downhill.png";
    private static final String ASSERT_TRIGGERTYPE_Speed = "speed.png";
    private static final String ASSERT_TRIGGERTYPE_Cadence = "cadence.png";
    private static final String ASSERT_TRIGGERTYPE_Power = "power.png";
    private static final String ASSERT_TRIGGERTYPE_Altitude = "altitidue.png";
    private static final String ASSERT_TRIGGERTYPE_ClickRecordButton = "hand.png";
    private static final String ASSERT_AUDIO = "BirdBrainz.mp3";

    private static final String concatTempFile = "Temp.mp4";
    private static final String metadataFile = "metadata";
    private static final String AssFileName = "Temp.ass";
    private static final String AssetSampleAssname = "sample.ass";
    private static final String AssetSampleFilename = "sample.mp4";
    private static final String TAG = "FFmpeg";
    /**
     * File name looked up in the app's native library directory and executed as the ffmpeg binary.
     */
    private static final String Executable = "libffmpeg21.so";
    private static final String CropSize = "720:720";
    /**
     * Maps an asset name to the file it is copied to; it is null until init runs and is rebuilt on
     * every isFFmpegSupported call.
     */
    private static HashMap<String, File> mVideoProcessMap = null;

    public static boolean isFFmpegSupported(Context parContext) {
        // Must come first: the loop below and getVideoInfo both read mVideoProcessMap, which would
        // otherwise be null.
        init();
        boolean retVal = false;
        OutputStreamWriter osw = null;
        File logFile = null;
        try {
            File logDirectory = new File(LogDirectory);
            // If the log folder or file cannot be created, the method returns false at once
            // without probing the sample.
            if (!logDirectory.exists())
                logDirectory.mkdirs();
            logFile = new File(logDirectory, FileName_isFFmpegSupported);
            osw = new OutputStreamWriter(new FileOutputStream(logFile));
            writeLog(osw, "Logger ready.");
        } catch (Exception e) {
            Log.e(TAG, "[isFFmpegSupported]Can't log! Error: " + e.toString());
            return false;
        }
        try {
            // Any missing file triggers copyInitData, which recopies all four assets, so two
            // missing files mean two full copies. Its return value is ignored; a failed copy shows
            // up later as a probe mismatch or an exception.
            for (HashMap.Entry<String, File> entry : mVideoProcessMap.entrySet()) {
                if (!entry.getValue().exists()) {
                    copyInitData(parContext);
                }
            }
            // Empty defaults mean that a probe that matches no line leaves empty strings, so the
            // comparisons below fail instead of throwing.
            String[] info = {"", "", "", ""};
            getVideoInfo(parContext, info, mVideoProcessMap.get(AssetSampleFilename));
            // The comparison is exact on strings: for example, "1280", "720", "1292" plus "k", and
            // "19.95" pass, while "19.950" would fail.
            if (info[0].equals("1280") && info[1].equals("720") && info[2].equals("1292k") && info[3].equals("19.95"))
                retVal = true;
            else
                writeLog(osw, "Info incorrect: info[0]: " + info[0] + ", info[1]: " + info[1] + ", info[2]: " + info[2] + ", info[3]: " + info[3]);
        } catch (Exception e) {
            Log.e(TAG, "[isFFmpegSupported]Exception: " + e.toString());
            writeLog(osw, "Exception: " + e.toString());
        } finally {
            // Runs on success and on failure alike; it closes the writer and deletes the log when
            // retVal is true.
            endLog(osw, retVal, logFile);
        }
        return retVal;
    }

    private static void init() {
        // Creates a new map on every call; each key is both an asset name and the lookup key used
        // by isFFmpegSupported.
        mVideoProcessMap = new HashMap<>();
        mVideoProcessMap.put(AssetSampleFilename, new File(PATH_AssetSampleFilename));
        mVideoProcessMap.put(ASSERT_XPLOVALOGO, new File(PATH_XPLOVALOGO));
        mVideoProcessMap.put(ASSERT_FONTCONF, new File(PATH_FONT_FONTCONF));
        mVideoProcessMap.put(ASSERT_FONTSTYLE3, new File(PATH_FONT_FONTSTYLE3));
    }

    /**
     * Copies each asset named by a map key to the file it maps to. Returns false on the first
     * failure.
     */
    private static boolean copyInitData(Context parContext) {
        boolean retVal = true;
        File file = new File(mRootPath);
        // FileOutputStream does not create parent folders, so the root folder and the Fonts folder
        // (which lies inside VideoProcessDirectory) are made first; the logo and sample files go
        // into VideoProcessDirectory, which this mkdirs also creates.
        if (!file.exists()) file.mkdirs();
        file = new File(FontDirectory);
        if (!file.exists()) file.mkdirs();
        try {
            byte[] tempBuffer = new byte[1024];
            for (HashMap.Entry<String, File> entry : mVideoProcessMap.entrySet()) {
                // Try-with-resources closes both streams for each entry, even when a copy throws
                // part way through.
                try (InputStream inputStream = parContext.getAssets().open(entry.getKey());
                     OutputStream outputSteam = new FileOutputStream(entry.getValue())) {
                    int read;
                    while ((read = inputStream.read(tempBuffer)) > 0)
                        outputSteam.write(tempBuffer, 0, read);
                }
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "[prePareVideoData]FileNotFoundException: " + e.toString());
            retVal = false;
        } catch (Exception e) {
            Log.e(TAG, "[prePareVideoData]Exception: " + e.toString());
            retVal = false;
        }
        return retVal;
    }

    public static boolean burnImagesIntoVideo(Context parContext, int inputRate, String parInputPattern, String parTempVidFilename) {
        boolean retVal = true;
        try {
            List<String> commands = new ArrayList<>();
            // ProcessBuilder passes each list element as one argument without shell splitting, so
            // paths that contain spaces need no quoting.
            commands.add(parContext.getApplicationInfo().nativeLibraryDir + File.separator + Executable);
            // -y lets ffmpeg overwrite an existing output file instead of waiting for
            // confirmation.
            commands.add("-y");
            // -framerate is placed before -i, so it sets the rate at which the input image
            // sequence is read; the output format follows from parTempVidFilename's extension.
            commands.add("-framerate");
            commands.add(String.valueOf(inputRate));
            commands.add("-i");
            commands.add(parInputPattern);
            commands.add(parTempVidFilename);
            retVal = execFFmpegCommand("burnSubtitlesIntoVideo", commands);
        } catch (Exception e) {
            Log.e(TAG, "[combineImage]Failed to burn images into video: " + e.toString());
            e.printStackTrace();
            retVal = false;
        }
        return retVal;
    }

    public static boolean burnSubtitlesIntoVideo(Context parContext, File parTempVidFile, File parAssFile, File parTempVidFilename) {
        boolean retVal = true;
        try {
            List<String> commands = new ArrayList<>();
            commands.add(parContext.getApplicationInfo().nativeLibraryDir + File.separator + Executable);
            commands.add("-y");
            commands.add("-i");
            commands.add(parTempVidFile.getAbsolutePath());
            commands.add("-vf");
            // The ass filter draws the subtitle file onto the frames, which forces a re-encode;
            // libx264 with the ultrafast preset is chosen for that step.
            commands.add("ass=" + parAssFile.getAbsolutePath());
            commands.add("-c:v");
            commands.add("libx264");
            commands.add("-preset");
            commands.add("ultrafast");
            commands.add(parTempVidFilename.getAbsolutePath());
            retVal = execFFmpegCommand("burnSubtitlesIntoVideo", commands);
        } catch (Exception e) {
            Log.e(TAG, "[combineClip]Failed to burn subtitles into video: " + e.toString());
            e.printStackTrace();
            retVal = false;
        }
        return retVal;
    }
    /**
     * parText goes inside single quotes in the filter string, escaped by drawtextEscape.
     */
    public static boolean drawtextIntoVideo(Context parContext, File parTempVidFile, String parText, File parTempVidFilename) {
        boolean retVal = true;
        try {
            List<String> commands = new ArrayList<>();
            commands.add(parContext.getApplicationInfo().nativeLibraryDir + File.separator + Executable);
            commands.add("-y");
            commands.add("-i");
            commands.add(parTempVidFile.getAbsolutePath());
            commands.add("-vf");
            // White text, size 30, drawn at x=50, y=620; no fontfile option is given, so font
            // lookup relies on the FONTCONFIG_FILE that execFFmpegCommand sets.
            commands.add("drawtext=fontsize=30:fontcolor=white:text='" + drawtextEscape(parText) + "':x=50:y=620");
            commands.add("-c:v");
            commands.add("libx264");
            commands.add("-preset");
            commands.add("ultrafast");
            commands.add(parTempVidFilename.getAbsolutePath());
            retVal = execFFmpegCommand("drawtextIntoVideo", commands);
        } catch (Exception e) {
            Log.e(TAG, "[combineClip]Failed to drawtext into video: " + e.toString());
            e.printStackTrace();
            retVal = false;
        }
        return retVal;
    }

    /**
     * Escapes a text for text='...' in a filter graph: the graph keeps what is quoted as it is,
     * a quote is closed, escaped and reopened, and the filter's options then take the backslash
     * escapes, so a colon ends no option.
     */
    private static String drawtextEscape(String text) {
        // Backslashes are replaced first, so the backslashes added later for quotes and colons are
        // not doubled again. For example, "5:00" becomes "5\:00", and a single backslash becomes
        // four.
        return text.replace("\\", "\\\\\\\\").replace("'", "'\\\\\\''").replace(":", "\\:");
    }

    public static boolean overlapTest(Context parContext, File parInputFile, String time, String distance, String caption, File parTempVidFilename) {
        boolean retVal = true;
        File logFile = null;
        OutputStreamWriter osw = null;
        try {
            // For example, an output named "ride.mp4" gives the log "log_ride.txt"; a name without
            // ".mp4" is kept as it is after the "log_" prefix.
            logFile = new File(LogDirectory, "log_" + parTempVidFilename.getName().replace(".mp4", ".txt"));
            osw = new OutputStreamWriter(new FileOutputStream(logFile));
            writeLog(osw, "Logger ready.");
        } catch (Exception e) {
            Log.e(TAG, "[combineClip]Can't log!" + e.toString());
            // With a null writer, the later writeLog and endLog calls catch the resulting
            // exception themselves, so processing goes on without a log.
            osw = null;
        }
        try {
            List<String> commands = new ArrayList<>();
            commands.add(parContext.getApplicationInfo().nativeLibraryDir + File.separator + Executable);
            commands.add("-y"); // 1
            commands.add("-i"); // 2
            // The logo is input 0 and the clip is input 1; the labels [0:v] and [1:v] in the
            // filter graph depend on this order.
            commands.add(PATH_XPLOVALOGO);
            commands.add("-i"); // 3
            commands.add(parInputFile.getAbsolutePath());
            commands.add("-strict"); // 4
            // Allows ffmpeg to use experimental codecs for this run.
            commands.add("-2");
            commands.add("-filter_complex");// 5
            String cString = "";
            String draw_0 = "[1:v]drawbox=50:610:700:1:white[vdrawline];";
            cString += draw_0;
            // Filters joined by commas run in sequence on [vdrawline]: labels in orange at y=450,
            // values at size 100 at y=500, then the caption and "km", with the chain ending under
            // the label [v1].
            String drawTime_1 = "[vdrawline]drawtext=fontsize=30:fontcolor=0xE15B31:text='TIME':x=50:y=450,";
            cString += drawTime_1;
            String toBeTime = "drawtext=fontsize=100:fontcolor=white:text='" + drawtextEscape(time) + "':x=50:y=500,";
            cString += toBeTime;
            String drawDistance_1 = "drawtext=fontsize=30:fontcolor=0xE15B31:text='DISTANCE':x=500:y=450,";
            cString += drawDistance_1;
            String toBeDistance = "drawtext=fontsize=100:fontcolor=white:text='" + drawtextEscape(distance) + "':x=475:y=500,";
            cString += toBeDistance;
            String toBeCaption = "drawtext=fontsize=30:fontcolor=white:text='" + drawtextEscape(caption) + "':x=50:y=620,";
            cString += toBeCaption;
            String toKM = "drawtext=fontsize=40:fontcolor=white:text='km':x=680:y=570[v1];";
            cString += toKM;
            // Puts the logo 10 pixels from the top-right corner; for example, a 1280-wide video
            // and a 200-wide logo give x=1070 and y=10.
            String overlapLogo = "[v1][0:v]overlay=main_w-overlay_w-10:10[vlogo]";
            cString += overlapLogo;
            commands.add(cString);
            commands.add("-map");
            // With an explicit -map, ffmpeg selects no streams automatically, so only the filtered
            // video reaches the output and the clip's audio is not included.
            commands.add("[vlogo]");
            commands.add("-c:v");
            commands.add("libx264");
            commands.add("-preset");
            commands.add("ultrafast");
            commands.add(parTempVidFilename.getAbsolutePath());
            retVal = execFFmpegCommand("combineClip", commands);
        } catch (Exception e) {
            Log.e(TAG, "[combineClip]Failed to make first clips. Error: " + e.toString());
            e.printStackTrace();
            writeLog(osw, "Exception: " + e.toString());
        } finally {
            try {
                // Wrapped in its own try block so that a failure while closing the log cannot
                // replace the returned result.
                endLog(osw, retVal, logFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return retVal;
    }

    /**
     * Fills parInfo, which needs at least four slots, with width, height, bitrate and fps taken
     * from the first matching stream line; if no line matches, the slots keep their previous
     * contents.
     */
    private static void getVideoInfo(Context parContext, String[] parInfo, File parInputFile) throws Exception {
        String line = "";
        List<String> commands = new ArrayList<>();
        commands.add(parContext.getApplicationInfo().nativeLibraryDir + File.separator + Executable);
        // With only an input and no output, ffmpeg prints the input's stream details and exits;
        // merging stderr makes those lines readable here.
        commands.add("-i");
        commands.add(parInputFile.getAbsolutePath());
        ProcessBuilder processBuilder = new ProcessBuilder(commands);
        processBuilder.redirectErrorStream(true);
        Process process = processBuilder.start();
        InputStream inputStream = process.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        // For example, "Stream #0:0: Video: h264, yuv420p, 1280x720, 1292 kb/s, SAR 1:1 DAR 16:9,
        // 19.95 fps" yields the groups 1280, 720, 1292, k and 19.95; groups 3 and 4 are joined
        // into "1292k".
        String regexp = "Stream.+Video:.+, ([0-9]+)x([0-9]+), ([0-9.]+) (.*)b\\/s, SAR.+, ([0-9.]+) fps";
        Pattern pattern = Pattern.compile(regexp);
        while ((line = reader.readLine()) != null) {
            Log.d(TAG, "[getVideoInfo]" + line);
            Matcher matcher = pattern.matcher(line);
            if (matcher.find()) {
                MatchResult result = matcher.toMatchResult();
                parInfo[0] = result.group(1);
                parInfo[1] = result.group(2);
                parInfo[2] = result.group(3) + result.group(4);
                parInfo[3] = result.group(5);
                break;
            }
        }
        reader.close();
        // Ends the process once reading stops, including after the early break, whether or not
        // ffmpeg has already exited.
        process.destroy();
    }

    private static boolean execFFmpegCommand(String parTag, List<String> commands) {
        boolean retVal = true;
        BufferedReader reader;
        ProcessBuilder processBuilder = new ProcessBuilder(commands);
        String cmdTemp = "";
        // The tab-joined string is built only for the debug log; the process receives the list
        // itself.
        for (String s : commands)
            cmdTemp += s + "\t";
        Log.d(TAG, cmdTemp);
        final Map<String, String> envVariables = processBuilder.environment();
        // Sets the variable only in the child's environment, so ffmpeg's font lookup reads the
        // copied fonts.conf.
        envVariables.put("FONTCONFIG_FILE", PATH_FONT_FONTCONF);
        for (Map.Entry<String, String> entry : envVariables.entrySet())
            Log.i(TAG, entry.getKey() + "/" + entry.getValue());
        // With stderr merged, a single read loop drains all output, so the child cannot block on a
        // second pipe that is never read.
        processBuilder.redirectErrorStream(true);
        try {
            Process process = processBuilder.start();
            Log.i(TAG, "[" + parTag + "]Started.");
            String line;
            InputStream inputStream = process.getInputStream();
            reader = new BufferedReader(new InputStreamReader(inputStream));
            while ((line = reader.readLine()) != null) {
                Log.i(TAG, "[" + parTag + "]" + line);
                // The result comes only from the output text: any line that contains "Error"
                // (case-sensitive) makes it false, while a lowercase "error" leaves it true.
                if (retVal && line.contains("Error"))
                    retVal = false;
            }
            reader.close();
            // Called after the output reaches its end, so the process has exited and its output
            // file is finished before the method returns.
            process.waitFor();
        } catch (Exception e) {
            Log.e(TAG, "execFFmpegCommand*[" + parTag + "]:Failed to execute ffmpeg command. Error msg: " + e.getStackTrace());
            retVal = false;
        }
        return retVal;
    }

    private static void writeLog(OutputStreamWriter parOutputStreamWriter, String parContent) {
        try {
            // Each entry ends with CRLF; any failure, including a null writer, is only logged and
            // never thrown.
            parOutputStreamWriter.write(parContent + "\r\n");
        } catch (Exception e) {
            Log.e(TAG, "[writeLog]Exception: " + e.toString());
        }
    }

    private static void endLog(OutputStreamWriter parOutputStreamWriter, boolean parRetVal, File parLogFile) {
        try {
            // Closing flushes the buffered text; if the writer is null, close throws and the
            // delete is skipped, so no file is removed.
            parOutputStreamWriter.close();
            if (parRetVal)
                parLogFile.delete();
        } catch (Exception e) {
            Log.e(TAG, "[endLog]Exception: " + e.toString());
        }
    }

    public static void scanSingleFile(Context parContext, File parMediaFile) {
        // Asks the system media scanner, through a broadcast with a file URI, to index this single
        // file so it appears to media apps.
        Log.d(TAG, "[scanSingleFile]" + parMediaFile.getPath());
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).setData(Uri.fromFile(parMediaFile));
        parContext.sendBroadcast(intent);
    }
}
