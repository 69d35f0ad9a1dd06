/*
 * Two-level bitmap cache keyed by a string. The first level is an in-memory LRU sized to an eighth
 * of the heap, and the second is one file per key in FileManager's cache directory. Writes go to
 * both levels, reads try memory first and fall back to decoding the file, and clear empties both.
 */
package com.belleria.video.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;

import java.io.File;
import java.io.IOException;

public class BitmapCache {

    private final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
    /**
     * Kilobytes, like maxMemory: a 256 MB heap gives 262144 / 8 = 32768 KB.
     */
    private final int cacheSize = maxMemory / 8;

    private static final String TAG = "BitmapCache";

    private Context mContext;
    private final File mFileCacheDir = FileManager.getFileCacheDir();

    private final LruCache<String, Bitmap> mMemoryCache = new LruCache<String, Bitmap>(
            cacheSize) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // Returns kilobytes so entries are weighed in the same unit as cacheSize; a 1920x1080
            // ARGB_8888 bitmap counts 8100.
            return (bitmap.getByteCount() / 1024);
        }
    };

    public BitmapCache() {
        VideoLog.d(TAG, "file cache dir: " + mFileCacheDir.getAbsolutePath());
    }

    public Bitmap getBitmapCache(String key) {
        return getBitmapFromMemCache(key) != null ? getBitmapFromMemCache(key) :
                getBitmapFromFileCache(key);
    }

    public String putBitmapCache(String key, Bitmap bitmap) {
        // The non-short-circuit | makes both levels get written even when the memory put succeeds;
        // the key comes back if either level took the bitmap.
        if (putBitmapToMemoryCache(key, bitmap) | putBitmapToFileCache(key, bitmap)) {
            return String.valueOf(key);
        }

        return null;
    }

    private boolean putBitmapToMemoryCache(String key, Bitmap bitmap) {
        // String.valueOf turns a null key into the text "null", so such a bitmap is stored under
        // that name; LruCache throws NullPointerException for a null value.
        try {
            // A key already in memory takes the new bitmap, as the file does.
            mMemoryCache.put(String.valueOf(key), bitmap);

            return true;
        } catch (NullPointerException e) {
            if (bitmap == null) {
                VideoLog.e(TAG, "bitmap is null" + e.toString());
            } else {
                VideoLog.e(TAG, "key is null" + e.toString());
            }
            return false;
        }

    }

    private boolean putBitmapToFileCache(String key, Bitmap bitmap) {
        File mFileCache = new File(mFileCacheDir, String.valueOf(key));

        if (!mFileCache.exists()) {
            try {
                mFileCache.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return Utils.saveBitmap(mFileCache, bitmap);
    }

    private Bitmap getBitmapFromFileCache(String key) {
        File mFileCache = new File(mFileCacheDir, String.valueOf(key));
        if (mFileCache.exists()) {
            return BitmapFactory.decodeFile(mFileCache.getPath());
        } else {
            return null;
        }
    }

    private Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(String.valueOf(key));
    }

    public void clear() {
        // listFiles returns null when the directory is missing or unreadable, hence the check.
        File[] files = mFileCacheDir.listFiles();
        if (files != null) {
            for (File f : files)
                f.delete();
        }
        mMemoryCache.evictAll();
    }

}
