package com.belleria.video.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import com.belleria.video.VideoApplication;
import com.belleria.video.data.VideoItem;
import com.belleria.video.db.DbUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers shared by the screens and services: file names, time and date texts, storage,
 * bitmaps, and the video items read from files.
 */
public class Utils {
    private static final String TAG = "Utils";

    /**
     * The name without its last extension, e.g. "tl.0042" gives "tl". A name without a dot is
     * returned as it is.
     */
    public static String getNameWithOutExt(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /**
     * The text after the last dot, without the dot; empty when the name has none.
     */
    public static String getExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * newExt takes the dot with it: ("c.mp4", ".jpg") gives "c.jpg", ("c.mp4", "") gives "c".
     */
    public static String replaceExtension(String name, String newExt) {
        return getNameWithOutExt(name) + newExt;
    }

    /**
     * The FIT file in the FIT folder that carries the clip's base name, or null when there is none.
     */
    public static String queryFitFilePath(String baseName) {
        File[] files = FileManager.getFitFolder().listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && getNameWithOutExt(file.getName()).equals(baseName)) {
                    return file.getAbsolutePath();
                }
            }
        }
        return null;
    }

    /**
     * A produced media file is correct when it can be read and has a length, video or audio alone.
     */
    public static boolean checkFileCorrect(File file) {
        return file.exists() && getDuration(file.getAbsolutePath()) > 0;
    }

    public static long getTotalDurationFromList(List<VideoItem> list) {
        long total = 0;
        for (VideoItem item : list) {
            total += item.getDuration();
        }
        return total;
    }

    /**
     * Milliseconds from 0 of a time such as ffmpeg's "00:01:05.33". "SS" in the pattern stands
     * for hundredths of a second, as ffmpeg and ASS subtitles write them.
     */
    public static long getTimestamp(String time, String pattern) {
        int fraction = pattern.indexOf("SS");
        SimpleDateFormat format = new SimpleDateFormat(fraction < 0 ? pattern : pattern.substring(0, fraction - 1), Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            long ms = format.parse(time).getTime();
            if (fraction >= 0) {
                ms += Long.parseLong(time.substring(fraction, fraction + 2)) * 10;
            }
            return ms;
        } catch (ParseException | RuntimeException e) {
            VideoLog.e(TAG, "[getTimestamp]" + e.toString());
            return 0;
        }
    }

    /**
     * A date in the device's time zone and language.
     */
    public static String dateToFormat(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * A duration of millis from 0, in UTC with plain digits; "SS" gives hundredths of a second,
     * the reverse of getTimestamp.
     */
    public static String dateToFormatNoLocale(long millis, String pattern) {
        String centis = String.format(Locale.US, "%02d", millis % 1000 / 10);
        SimpleDateFormat format = new SimpleDateFormat(pattern.replace("SS", "'" + centis + "'"), Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /**
     * The speed in km/h, whole numbers; a missing value counts as 0.
     */
    public static String speed2Str(Float speed) {
        return String.format(Locale.US, "%d km/h", Math.round(speed == null ? 0f : speed));
    }

    /**
     * A duration in seconds as "mm:ss", or "h:mm:ss" from an hour on; a negative one is unknown.
     */
    public static String getTimeString(Context context, int seconds) {
        if (seconds < 0) {
            return "--:--";
        }
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * A duration in seconds in words, e.g. "4 min 05 s".
     */
    public static String getTimeString2(Context context, int seconds) {
        return String.format(Locale.US, "%d min %02d s", seconds / 60, seconds % 60);
    }

    /**
     * Free bytes where the app keeps its files.
     */
    public static long getAvailableSpaceInBytes() {
        return new File(VideoApplication.mLocalPath).getUsableSpace();
    }

    public static int calculateBitmapSampleSize(Context context, Uri uri, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        } catch (IOException | RuntimeException e) {
            return -1;
        }
        return sampleSize(options, reqWidth, reqHeight);
    }

    public static int calculateBitmapSampleSize(Context context, File file, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return sampleSize(options, reqWidth, reqHeight);
    }

    /**
     * The largest power of two that keeps the decoded image at least the requested size; -1 when
     * the image could not be read.
     */
    private static int sampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return -1;
        }
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    public static Bitmap getCircleBitmap(Bitmap bitmap) {
        return getCircleBitmap(bitmap, Math.min(bitmap.getWidth(), bitmap.getHeight()));
    }

    /**
     * The middle square of the bitmap, scaled to size and cut to a circle.
     */
    public static Bitmap getCircleBitmap(Bitmap bitmap, int size) {
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, centerSquare(bitmap), new Rect(0, 0, size, size), paint);
        return output;
    }

    /**
     * The middle square of the bitmap, scaled to size.
     */
    public static Bitmap getSquireBitmap(Bitmap bitmap, int size) {
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        new Canvas(output).drawBitmap(bitmap, centerSquare(bitmap), new Rect(0, 0, size, size), new Paint(Paint.FILTER_BITMAP_FLAG));
        return output;
    }

    private static Rect centerSquare(Bitmap bitmap) {
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        int left = (bitmap.getWidth() - side) / 2;
        int top = (bitmap.getHeight() - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }

    public static boolean saveBitmap(File file, Bitmap bitmap) {
        return compress(file, bitmap, Bitmap.CompressFormat.JPEG);
    }

    public static boolean savePngBitmap(File file, Bitmap bitmap) {
        return compress(file, bitmap, Bitmap.CompressFormat.PNG);
    }

    private static boolean compress(File file, Bitmap bitmap, Bitmap.CompressFormat format) {
        if (bitmap == null) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(format, 90, out);
        } catch (IOException e) {
            VideoLog.e(TAG, "[compress]" + e.toString());
            return false;
        }
    }

    /**
     * A frame from the start of the video; the retriever's exception reaches the caller.
     */
    public static Bitmap retriveVideoFrameFromVideo(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever.getFrameAtTime();
        } finally {
            release(retriever);
        }
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Reads the video and adds it to the library with its FIT file, FIT window in seconds,
     * recorder type and status; the new row's id, or -1.
     */
    public static long insertVideo(Context context, File file, String fitPath, int fitStart, int fitEnd, int recorderType, int status) {
        VideoItem.VideoBuilder builder = readVideo(file);
        if (builder == null) {
            return -1;
        }
        return DbUtils.insertVideo(context, builder.fitPath(fitPath).cutStart(fitStart).cutEnd(fitEnd)
                .recorderType(recorderType).status(status).build());
    }

    /**
     * The finished video that the media store keeps under the file's name (its own folder has
     * been emptied by then), or null when it holds none that can be read as a video.
     */
    public static VideoItem scanVideoFromFile(Context context, File file) {
        Cursor c = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA},
                MediaStore.Video.Media.DISPLAY_NAME + "=?", new String[]{file.getName()},
                MediaStore.Video.Media._ID + " DESC");
        if (c == null) {
            return null;
        }
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            String path = c.getString(c.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
            VideoItem.VideoBuilder builder = readVideo(new File(path));
            if (builder == null) {
                return null;
            }
            return builder.id(c.getLong(c.getColumnIndexOrThrow(MediaStore.Video.Media._ID))).build();
        } finally {
            c.close();
        }
    }

    /**
     * The video a picker returned, read from the file behind the Uri; null when it is not a video.
     */
    public static VideoItem getVideoItemFromContentUri(Context context, Uri uri) {
        String path = FileUtils.getRealPath(context, uri);
        if (path == null) {
            return null;
        }
        VideoItem.VideoBuilder builder = readVideo(new File(path));
        return builder == null ? null : builder.build();
    }

    /**
     * Audio length in ms, 0 when it cannot be read.
     */
    public static Long getAudioDuration(String path) {
        return getDuration(path);
    }

    private static long getDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (RuntimeException e) {
            VideoLog.e(TAG, "[getDuration]" + e.toString());
            return 0;
        } finally {
            release(retriever);
        }
    }

    /**
     * A builder filled from the video's own metadata, as the library service fills its rows; null
     * when the file is missing or holds no video.
     */
    private static VideoItem.VideoBuilder readVideo(File file) {
        if (!file.exists()) {
            return null;
        }
        String path = file.getAbsolutePath();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (width == null || height == null || duration == null) {
                return null;
            }
            return new VideoItem.VideoBuilder(file.getName(), path, file.length())
                    .thumbPath(file.getParent() + File.separator + replaceExtension(file.getName(), ".jpg"))
                    .mimeType(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE))
                    .bitrate(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE))
                    .width(Integer.parseInt(width)).height(Integer.parseInt(height))
                    .duration(Long.parseLong(duration)).lastModified(file.lastModified());
        } catch (RuntimeException e) {
            VideoLog.e(TAG, "[readVideo]" + e.toString());
            return null;
        } finally {
            release(retriever);
        }
    }

    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            VideoLog.e(TAG, "[release]" + e.toString());
        }
    }
}
