package host;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.net.URLConnection;

/**
 * Stand-in for the phone's media scanner under Robolectric, which never answers: on a thread of
 * its own, as the scanner's answers come on a binder thread, it adds a file to the media store,
 * as the scanner does for the app's target version, or drops the row of a file that is gone, and
 * answers with the file's Uri in the media store (null for a file that is gone).
 */
@Implements(MediaScannerConnection.class)
public class ScanningMediaScanner {

    @Implementation
    protected static void scanFile(final Context context, final String[] paths, String[] mimeTypes,
                                   final MediaScannerConnection.OnScanCompletedListener callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (String path : paths) {
                    Uri uri = scan(context.getContentResolver(), path);
                    if (callback != null) {
                        callback.onScanCompleted(path, uri);
                    }
                }
            }
        }, "MediaScanner").start();
    }

    private static Uri scan(ContentResolver resolver, String path) {
        Uri files = MediaStore.Files.getContentUri("external");
        String[] args = {path};
        File file = new File(path);
        if (!file.exists()) {
            resolver.delete(files, MediaStore.MediaColumns.DATA + "=?", args);
            return null;
        }
        try (Cursor c = resolver.query(files, new String[]{MediaStore.MediaColumns._ID}, MediaStore.MediaColumns.DATA + "=?", args, null)) {
            if (c != null && c.moveToFirst()) {
                return ContentUris.withAppendedId(files, c.getLong(0));
            }
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.DATE_ADDED, file.lastModified() / 1000);
        return resolver.insert(files, values);
    }
}
