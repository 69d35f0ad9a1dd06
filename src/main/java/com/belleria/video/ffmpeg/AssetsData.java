/*
 * Holds the names of bundled asset files and the absolute paths built from them. Most paths join
 * FileManager.getVideoProcessFolder() with one of those names, so they are computed once, when the
 * class is first loaded. That means the folder must be resolvable by then. mDestinationPath is the
 * one path rooted at the external storage directory instead. The class also names the log file, a
 * Log subfolder and the executable file.
 */
package com.belleria.video.ffmpeg;

import android.os.Environment;

import com.belleria.video.common.FileManager;

import java.io.File;

public class AssetsData {
    public static final String log_file = "log_ffmpeg.txt";

    //Assets
    public static final String ASSERT_AUDIO = "Blue_Skies.mp3";
    public static final String AssetSampleAssname = "sample.ass";
    public static final String AssetSampleFilename = "sample.mp4";
    public static final String ASSERT_FONTCONF = "fonts.conf";
    public static final String ASSERT_FONTSTYLE2 = "Taviraj-Regular.ttf";
    public static final String ASSERT_FONTSTYLE1 = "Droid-Sans-Fallback.ttf";


    public static final String ASSERT_GEOGRAPHY = "geography.png";
    public static final String ASSERT_PROFILE = "profile.png";
    public static final String ASSERT_SPEED = "speed.png";
    public static final String ASSERT_HR_GIF = "img_heartrate_level.gif";

    public static final String Executable = "libffmpeg21.so";

    /**
     * The same file name that AudioSettingActivity copies out of the assets when its bundled list
     * names it.
     */
    public static final String PATH_AUDIO = FileManager.getVideoProcessFolder() + File.separator + ASSERT_AUDIO;


    /**
     * Built with literal "/" separators under the external storage root, not under the video
     * process folder like the other paths.
     */
    public static final String mDestinationPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/FFmpegTest/" + "CombinedResult";
    public static final String PATH_AssetSampleFilename = FileManager.getVideoProcessFolder() + File.separator + AssetSampleFilename;
    public static final String PATH_AssetSampleAssname = FileManager.getVideoProcessFolder() + File.separator + AssetSampleAssname;

    /**
     * Uses the same literal file name as FFmpeg.ASSERT_XPLOVALOGO, so both classes resolve to one
     * logo path.
     */
    public static final String PATH_LOGO = FileManager.getVideoProcessFolder() + File.separator + "xplovalogo_v3.png";

    public static final String PATH_FONT_CONFIG = FileManager.getVideoProcessFolder() + File.separator + ASSERT_FONTCONF;
    public static final String PATH_FONT_DROID = FileManager.getVideoProcessFolder() + File.separator +ASSERT_FONTSTYLE1;
    public static final String PATH_FONT_DROID_THAI = FileManager.getVideoProcessFolder() + File.separator + ASSERT_FONTSTYLE2;
    /**
     * Uses getAbsolutePath() explicitly. The other paths concatenate the File directly, which
     * gives its getPath() form.
     */
    public static final String LogDirectory = FileManager.getVideoProcessFolder().getAbsolutePath() + File.separator + "Log";

    public static final String PATH_GEOGRAPHY = FileManager.getVideoProcessFolder() + File.separator + ASSERT_GEOGRAPHY;
    public static final String PATH_PROFILE = FileManager.getVideoProcessFolder() + File.separator + ASSERT_PROFILE;
    public static final String PATH_SPEED = FileManager.getVideoProcessFolder() + File.separator + ASSERT_SPEED;
    public static final String PATH_HR_GIF = FileManager.getVideoProcessFolder() + File.separator + ASSERT_HR_GIF;

}
