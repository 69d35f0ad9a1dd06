/*
 * Maps a picker's Uri to a filesystem path. A file Uri gives its path directly. A document Uri
 * from external storage is built from its id, and one from the media provider is turned into a
 * media-store item. Every other Uri is looked up in the DATA column through the content resolver.
 */
package com.belleria.video.common;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Turns the Uri that a picker returns into the path of the file behind it.
 */
public class FileUtils {

    /**
     * The file path behind a file Uri, a storage or media document, or a media-store item; null
     * when the provider does not tell it.
     */
    public static String getRealPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // Document ids have the form "type:rest". A limit of 2 keeps any colons inside rest,
            // so "primary:DCIM/a:b.mp4" splits into "primary" and "DCIM/a:b.mp4".
            String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                // Only the primary volume is mapped, for example to the external storage folder
                // plus "/DCIM/a.mp4". Other volumes give null.
                return "primary".equalsIgnoreCase(split[0]) && split.length > 1
                        ? Environment.getExternalStorageDirectory() + "/" + split[1] : null;
            }
            if ("com.android.providers.media.documents".equals(uri.getAuthority()) && split.length > 1) {
                // Video and audio pick their own tables. Any other type, such as image, uses the
                // Images table.
                Uri content = "video".equals(split[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : "audio".equals(split[0]) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                return getDataColumn(context, ContentUris.withAppendedId(content, Long.parseLong(split[1])));
            }
        }
        // Content Uris and documents from other providers fall through to a direct query.
        return getDataColumn(context, uri);
    }

    private static String getDataColumn(Context context, Uri uri) {
        // The cursor is closed by try-with-resources. A null cursor is allowed and simply leads to
        // the null at the end.
        try (Cursor c = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                return c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (RuntimeException e) {
            // Query and column errors are logged and turned into a null result.
            VideoLog.e("FileUtils", "[getDataColumn]" + e.toString());
        }
        return null;
    }
}
