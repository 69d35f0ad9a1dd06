package biz.garrivia.xcamnetlib;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Name and date helpers for the camera's file list.
 */
public class X5eNetConsts {

    /**
     * newExt takes the dot with it; "" strips the extension: ("c.mp4", "") gives "c".
     */
    public static String replaceExtension(String fileName, String newExt) {
        int dot = fileName.lastIndexOf('.');
        return (dot < 0 ? fileName : fileName.substring(0, dot)) + newExt;
    }

    public static String dateToFormat(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }
}
