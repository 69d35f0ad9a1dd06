/*
 * Builds the app's folder tree and names new files. Most folders hang off
 * VideoApplication.mLocalPath: an X5E root holds Log, FIT, NEWCLIP, VIDEOPROCESS, ASS and X5ECLIP,
 * and TempClip, TLSource and TLjpeg sit inside X5ECLIP. CACHE sits beside X5E, while artwork and
 * photos live in the app's external Movies and Pictures directories. Every folder getter except
 * getFileCacheDir attempts to create missing directories on each call, while the name builders
 * only return File paths and create nothing on disk.
 */
package com.belleria.video.common;

import android.os.Environment;

import com.belleria.video.VideoApplication;
import com.belleria.video.data.FolderType;

import java.io.File;
import java.util.Calendar;

public class FileManager {

    public static final String ArtworkFolder = "X5EVIDEO";
    private static final String DownloadDirectory = "xcamera";
    private static final String X5ERoot = "X5E";
    private static final String LogFolder = "Log";
    private static final String FitFolder = "FIT";
    private static final String CACHE = "CACHE";
    private static final String VideoProcessFolder = "VIDEOPROCESS";
    private static final String AssFolder = "ASS";
    private static final String FontFolder = "FONT";

    private static final String ClipFolder = "X5ECLIP";
    private static final String NewClipFolder = "NEWCLIP";
    private static final String TLSourceFolder = "TLSource";
    private static final String TLJpegFolder = "TLjpeg";
    private static final String TempFolder = "TempClip";
    private static final String PhotoFolder = "X5EPHOTO";

    public static File getFileCacheDir() {
        // Find the dir to save cached images
        String sdState = Environment.getExternalStorageState();
        File cacheDir;
        // Mounted storage uses the external cache dir, and unmounted removable storage falls back
        // to the internal getCacheDir. Unmounted non-removable storage still asks for the external
        // cache dir. Unlike the other getters, nothing is created here.
        if (sdState.equals(Environment.MEDIA_MOUNTED)) {
            cacheDir = VideoApplication.mContext.getExternalCacheDir();
        } else {
            if (Environment.isExternalStorageRemovable()) {
                cacheDir = VideoApplication.mContext.getCacheDir();
            } else {
                cacheDir = VideoApplication.mContext.getExternalCacheDir();
            }

        }

        return cacheDir;
    }

    private static File getLocalPath() {
        // mLocalPath is read on every call, so every folder derived from here follows its current
        // value.
        File rootFile = new File(VideoApplication.mLocalPath);
        if (!rootFile.exists()) rootFile.mkdirs();
        return rootFile;
    }

    public static File getRootFolder() {
        File localRoot = getLocalPath();
        File rootFile = new File(localRoot, X5ERoot);
        // mkdirs also creates missing parents, so the whole chain exists once any child getter has
        // run.
        if (!rootFile.exists()) rootFile.mkdirs();

        return rootFile;
    }

    public static File getLogFolder() {
        File localRoot = getRootFolder();
        File rootFile = new File(localRoot, LogFolder);
        if (!rootFile.exists()) {
            rootFile.mkdirs();
        }

        return rootFile;
    }




    public static File getFitFolder() {
        File localRoot = getRootFolder();
        File fitFolder = new File(localRoot, FitFolder);
        if (!fitFolder.exists()) fitFolder.mkdirs();
        return fitFolder;
    }

    public static FolderType[] getAllVideoFolder() {
        // The type in each FolderType tells the folders apart.
        FolderType[] allvideo = {new FolderType(FolderType.ArtWork, getArtworkFolder().getAbsolutePath()),
                                new FolderType(FolderType.Media, getClipFolder().getAbsolutePath()),
                                new FolderType(FolderType.FitFile, getFitFolder().getAbsolutePath())};

        // Building the array calls three getters, so the artwork, clip and FIT folders all exist
        // afterwards; the array order is artwork, clip, FIT.
        return allvideo;
    }

    public static File getCachFolder() {
        File localRoot = getLocalPath();
        // CACHE sits next to X5E under the local path, not inside the X5E root.
        File cacheFolder = new File(localRoot, CACHE);
        if (!cacheFolder.exists()) cacheFolder.mkdirs();
        return cacheFolder;
    }


    public static File getNewClipFolder() {
        File localRoot = getRootFolder();
        File cacheFolder = new File(localRoot, NewClipFolder);
        if (!cacheFolder.exists()) cacheFolder.mkdirs();

        return cacheFolder;
    }

    public static File getFolderWithRecorderType(int type) {
        File root = null;
        // Normal, recycle and event recordings share the clip folder. Ids with no case, such as
        // Fit_Recorder_id (5) and Video_Timelapse_Transcoded_id (31), leave root null, so callers
        // must handle null.
        switch (type) {
            case Constant.Video_Recorder_Normal_id:
            case Constant.Video_Recorder_Recycle_id:
            case Constant.Video_Event_Recorder_id:
                root = getClipFolder();
                break;
            case Constant.Video_Timelapse_Recoder_id:
                root = getTLSourceFolder();
                break;
            case Constant.PHOTO_id:
                root = getPhotoFolder();
                break;
        }

        return root;
    }



    public static File getClipFolder() {
        File localRoot = getRootFolder();
        File ClipFile = new File(localRoot, ClipFolder);
        if (!ClipFile.exists()) ClipFile.mkdirs();

        return ClipFile;
    }

    public static File getTempFolder() {
        File clipFolder = getClipFolder();
        // TempClip, TLSource and TLjpeg nest inside X5ECLIP, so a listing of the clip folder shows
        // them as subdirectories.
        File tempFile = new File(clipFolder, TempFolder);
        if (!tempFile.exists()) tempFile.mkdirs();

        return tempFile;
    }

    public static File getTLSourceFolder() {
        File clipFolder = getClipFolder();
        File tlsource = new File(clipFolder, TLSourceFolder);
        if (!tlsource.exists()) tlsource.mkdirs();
        return tlsource;
    }

    public static File getTLJpegFolder() {
        File clipFolder = getClipFolder();
        File tljpeg = new File(clipFolder, TLJpegFolder);
        if (!tljpeg.exists()) tljpeg.mkdirs();

        return tljpeg;
    }

    public static File createTLTempFolder(String name) {
        File tljpedfolder = getTLJpegFolder();
        // name is used as given as a child path of TLjpeg; a name containing separators makes
        // mkdirs create nested folders.
        File tlTempFolder = new File(tljpedfolder, name);
        if (!tlTempFolder.exists()) tlTempFolder.mkdirs();

        return tlTempFolder;
    }



    public static File getArtworkFolder() {
        // getExternalFilesDir is app-specific external storage, so these files go away with the
        // app and need no storage permission from Android 4.4 on.
        File publicMovie = VideoApplication.mContext.
                getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        File artwork = new File(publicMovie, ArtworkFolder);

        if (!artwork.exists()) artwork.mkdirs();
        return artwork;
    }

    public static File getPhotoFolder() {
        File publicMovie = VideoApplication.mContext.
                getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File photo = new File(publicMovie, PhotoFolder);
        if (!photo.exists()) photo.mkdirs();
        return photo;
    }


    public static File getVideoProcessFolder() {
        File localRoot = getRootFolder();
        File process = new File(localRoot, VideoProcessFolder);
        if (!process.exists()) process.mkdirs();

        return process;
    }


    public static File getAssFolder() {
        File localRoot = getRootFolder();
        File ass = new File(localRoot, AssFolder);

        if (!ass.exists()) ass.mkdirs();

        return ass;
    }


    public static String getNewCrashFile() {
        Calendar now = Calendar.getInstance();
        // Builds a 14-digit yyyyMMddHHmmss stamp. Calendar.MONTH counts from 0, hence the +1, so
        // month index 2 prints as 03. Two crashes in the same second get the same name.
        String fileName = String.format("%04d", now.get(Calendar.YEAR)) + String.format("%02d",
                                                                                        now.get(
                                                                                                Calendar
                                                                                                        .MONTH) +
                                                                                                1) +
                String.format("%02d", now.get(Calendar.DAY_OF_MONTH)) +
                String.format("%02d", now.get(Calendar.HOUR_OF_DAY)) +
                String.format("%02d", now.get(Calendar.MINUTE)) +
                String.format("%02d", now.get(Calendar.SECOND));
        fileName += ".crash";
        return fileName;
    }

    public static String getNewLogName() {
        Calendar now = Calendar.getInstance();
        // Day resolution only, so all logs from one day share a single eight-digit name plus .log.
        String fileName = String.format("%04d", now.get(Calendar.YEAR)) + String.format("%02d",
                                                                                        now.get(
                                                                                                Calendar
                                                                                                        .MONTH) +
                                                                                                1) +
                String.format("%02d", now.get(Calendar.DAY_OF_MONTH));
        fileName += ".log";
        return fileName;
    }

    public static File createNewFile(File folder, String name) {
        // Only joins the folder path and the name; no file is created.
        return new File(folder.getPath() + File.separator +  name);
    }

    public static File createNewFile(File folder) {
        Calendar now = Calendar.getInstance();
        // Same 14-digit stamp as getNewCrashFile but with .mp4; two calls in the same second
        // return the same path.
        String fileName = String.format("%04d", now.get(Calendar.YEAR)) + String.format("%02d",
                                                                                        now.get(
                                                                                                Calendar
                                                                                                        .MONTH) +
                                                                                                1) +
                String.format("%02d", now.get(Calendar.DAY_OF_MONTH)) +
                String.format("%02d", now.get(Calendar.HOUR_OF_DAY)) +
                String.format("%02d", now.get(Calendar.MINUTE)) +
                String.format("%02d", now.get(Calendar.SECOND));
        fileName += ".mp4";
        return new File(folder.getPath() + File.separator + fileName);
    }

    public static File createEditFile(String source) {
        File folder = getClipFolder();
        Calendar now = Calendar.getInstance();

        String fileName = "";
        // Worked cases: "a_b_c" splits to [a, b, c], keeps "a_b_" and gets the millis appended;
        // "abc" becomes "abc_" plus the millis.
        String sourceName = Utils.getNameWithOutExt(source);
        // the part after the last "_" is replaced by the current time, so repeated cuts keep one time suffix
        String[] array = sourceName.split("_");
        // Checked before the length test because split drops trailing empty strings: "abc_" splits
        // to [abc] alone and would otherwise get a second "_". An empty name makes substring throw
        // StringIndexOutOfBoundsException, so the name must be non-empty.
        if (sourceName.substring(sourceName.length() - 1).equals("_")) {
            fileName = Utils.getNameWithOutExt(source) + String.valueOf(now.getTimeInMillis());
        } else if(array.length == 1) {
            fileName = Utils.getNameWithOutExt(source) + "_" + String.valueOf(now.getTimeInMillis());
        } else {
            String prefixName = "";
            for (int j = 0; j < array.length - 1; j ++) {
                prefixName = prefixName + array[j] + "_";
            }

            // Millisecond time keeps names from repeated cuts apart unless two calls land in the
            // same millisecond.
            fileName = prefixName + String.valueOf(now.getTimeInMillis());
        }
        fileName += ".mp4";
        // The result always goes to the clip folder, whatever folder the source came from.
        return new File(folder.getPath() + File.separator + fileName);
    }

    public static File createAudioFile(String extendName) {
        // Audio files go in VIDEOPROCESS, named by the 14-digit second stamp plus "." and
        // extendName; extendName "aac" gives the stamp followed by ".aac".
        File folder = getVideoProcessFolder();
        Calendar now = Calendar.getInstance();

        String fileName = "";
        String timeFile = String.format("%04d", now.get(Calendar.YEAR)) + String.format("%02d",
                now.get(
                        Calendar
                                .MONTH) +
                        1) +
                String.format("%02d", now.get(Calendar.DAY_OF_MONTH)) +
                String.format("%02d", now.get(Calendar.HOUR_OF_DAY)) +
                String.format("%02d", now.get(Calendar.MINUTE)) +
                String.format("%02d", now.get(Calendar.SECOND));
        fileName = timeFile + "." + extendName;

        return new File(folder.getPath() + File.separator + fileName);
    }
}
