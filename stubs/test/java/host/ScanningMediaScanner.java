package host;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/**
 * Stand-in for the phone's media scanner under Robolectric, which never answers: on a thread of
 * its own, as the scanner's answers come on a binder thread, it drops the media-store row of a
 * file that is gone and answers with the Uri of the file's row, or null when the media store
 * keeps none.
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
        if (!new File(path).exists()) {
            resolver.delete(files, MediaStore.MediaColumns.DATA + "=?", args);
            return null;
        }
        try (Cursor c = resolver.query(files, new String[]{MediaStore.MediaColumns._ID}, MediaStore.MediaColumns.DATA + "=?", args, null)) {
            return c != null && c.moveToFirst() ? MediaStore.Video.Media.getContentUri("external", c.getLong(0)) : null;
        }
    }
}
