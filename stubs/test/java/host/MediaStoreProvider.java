/*
 * Backs the "media" authority with one in-memory SQLite table of files for every volume and type;
 * inserts without _data get a path from relative path and display name, and image-typed opens run
 * ffmpeg for a first-frame thumbnail.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stand-in for the phone's media store (authority "media") under Robolectric, which has none: one
 * table of media files in SQLite for every volume and media type. An insert that names no file
 * gets one under external storage from its relative path and display name; opening a row opens
 * its file, and its thumbnail is the video's first frame.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final String[] COLUMNS = {"_data", "title", "mime_type", "album", "artist", "bookmark",
            "bucket_display_name", "bucket_id", "category", "datetaken", "description", "duration", "isprivate",
            "language", "latitude", "longitude", "mini_thumb_magic", "resolution", "tags", "date_added",
            "date_modified", "_display_name", "_size", "height", "width", "relative_path", "is_pending"};
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + TextUtils.join(", ", COLUMNS) + ")");
        return true;
    }

    /**
     * The row's id in the Uri, if it ends with one, joined to the selection.
     */
    private static String where(Uri uri, String selection) {
        String last = uri.getLastPathSegment();
        if (last == null || !TextUtils.isDigitsOnly(last)) {
            return selection;
        }
        String byId = "_id = " + last;
        return selection == null ? byId : byId + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("files", projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (row.getAsString(MediaStore.MediaColumns.DATA) == null) {
            File file = new File(new File(Environment.getExternalStorageDirectory(), row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)),
                    row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }
        new File(row.getAsString(MediaStore.MediaColumns.DATA)).getParentFile().mkdirs();
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
        return ContentUris.withAppendedId(uri, db.insert("files", null, row));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("files", values, where(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("files", where(uri, selection), selectionArgs);
    }

    private File file(Uri uri) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (!c.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return new File(c.getString(0));
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * The thumbnail of a video: its first frame, made by Debian's ffmpeg.
     */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        if (!mimeTypeFilter.startsWith("image/")) {
            return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
        }
        try {
            File thumbnail = File.createTempFile("thumbnail", ".jpg", getContext().getCacheDir());
            // The size asked for in opts is ignored: the frame is always scaled to 160 pixels
            // wide, while the phone's media store sizes a thumbnail from what the caller asks for.
            ProbedMediaMetadataRetriever.run("ffmpeg", "-v", "error", "-y", "-i", file(uri).getPath(),
                    "-frames:v", "1", "-vf", "scale=160:-2", thumbnail.getPath());
            return new AssetFileDescriptor(ParcelFileDescriptor.open(thumbnail, ParcelFileDescriptor.MODE_READ_ONLY),
                    0, AssetFileDescriptor.UNKNOWN_LENGTH);
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
