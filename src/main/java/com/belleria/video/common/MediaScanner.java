package com.belleria.video.common;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;

/**
 * Scans one file into the media store as soon as it is made, and tells the listener when the scan
 * is done: on the thread that made it when that thread has a looper (the screens), otherwise on
 * the scanner's thread (a service's worker, which then goes on with its job).
 */
public class MediaScanner {
    private static final String TAG = "MediaScanner";

    public interface VideoMediaScanListener {
        void onScanFinish();
    }

    public MediaScanner(Context context, File file, VideoMediaScanListener listener) {
        this(context, file, false, listener);
    }

    /**
     * With remove set, the file and its media-store row are deleted first, and the scan tells the
     * media store that the file is gone.
     */
    public MediaScanner(Context context, File file, boolean remove, final VideoMediaScanListener listener) {
        if (remove) {
            int rows = context.getContentResolver().delete(MediaStore.Files.getContentUri("external"),
                    MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            VideoLog.d(TAG, "removed " + file.getName() + ": " + file.delete() + ", rows " + rows);
        }
        final Handler handler = Looper.myLooper() == null ? null : new Handler(Looper.myLooper());
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{file.getAbsolutePath()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        VideoLog.d(TAG, "scanned " + path + " as " + uri);
                        if (listener == null) {
                            return;
                        }
                        Runnable finish = new Runnable() {
                            @Override
                            public void run() {
                                listener.onScanFinish();
                            }
                        };
                        if (handler == null) {
                            finish.run();
                        } else {
                            handler.post(finish);
                        }
                    }
                });
    }
}
