/*
 * Persists and reads video records in the "video_table" SQLite table, converting between VideoItem
 * objects and ContentValues or Cursor rows. Every public method is static and synchronized on the
 * DbUtils class, so at most one of these calls runs at a time. Each call builds a fresh DataBase
 * from the context, asks it for an SQLiteDatabase and falls back to a sentinel value (-1, null,
 * false or "") when none is returned. Writers stamp "_vupdatetime" with the current time, and the
 * query methods turn columns back into items through VideoItem.VideoBuilder.
 */
package com.belleria.video.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.text.TextUtils;

import com.google.common.collect.ListMultimap;
import com.belleria.video.common.Utils;
import com.belleria.video.common.VideoLog;
import com.belleria.video.data.VideoItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Calendar;

public class DbUtils {
    /**
     * Log tag used by the timing and export messages below.
     */
    private static final String TAG = "DbUtils";

    /**
     * Returns the new row id from SQLiteDatabase.insert, which is -1 when the insert fails, and
     * also -1 for a null item or when no database is available.
     */
    public static synchronized long insertVideo(Context context, VideoItem item) {
        if (item == null){
            return -1;
        }
        DataBase db = new DataBase(context);
        long r = -1;
        SQLiteDatabase sqlDB = db.getSQLiteDatabase();
        if (sqlDB != null) {
            ContentValues cv = new ContentValues();
            cv.put("_vname", item.getTitle());
            cv.put("_vdescription", item.getDescription());
            cv.put("_vfilepath", item.getFilePath());
            cv.put("_vthumbnailpath", item.getThumbPath());
            cv.put("_vfitpath", item.getFitPath());
            cv.put("_vmimetype", item.getMimeType());
            cv.put("_vbitrate", item.getBitrate());
            cv.put("_vwidth", item.getWidth());
            cv.put("_vheight", item.getHeight());
            cv.put("_vsize", item.getSize());
            cv.put("_vduration", item.getDuration());
            cv.put("_vcreatetime", item.getLastModifiedDate());
            // The update time is the moment of the call, while "_vcreatetime" is copied from the
            // item's last-modified date.
            cv.put("_vupdatetime", Calendar.getInstance().getTimeInMillis());
            cv.put("_vcutstart", item.getCutStart());
            cv.put("_vcutend", item.getCutEnd());
            cv.put("_vrecordertype", item.getRecorderType());
            cv.put("_vstatus", item.getStatus());

            // No "_videoid" is put, so the table is left to assign the id the caller gets back.
            r = sqlDB.insert("video_table", null, cv);
        }
        return r;
    }

    /**
     * An id of -1 is treated as "no row" and rejected before any database is opened.
     */
    public static synchronized boolean removeVideo(Context context, long videoId) {
        if (videoId == -1) {
            return false;
        }
        String strId = String.valueOf(videoId);

        DataBase db = new DataBase(context);
        SQLiteDatabase sqlDB = db.getSQLiteDatabase();
        // True only if at least one row with this id was deleted.
        if (sqlDB != null)
            return (sqlDB.delete("video_table", "_videoid=?", new String[]{strId}) > 0);
        else
            return true;
    }

    /**
     * Rewrites every stored column of the row whose "_videoid" equals item.getId() and returns the
     * affected row count, so 0 means no such id; -1 for a null item or when no database is
     * available.
     */
    public static synchronized int updateVideo(Context context, VideoItem item){
        if (item == null){
            return -1;
        }
        int row =-1;
        DataBase db = new DataBase(context);
        SQLiteDatabase sqlDB = db.getSQLiteDatabase();
        if (sqlDB != null) {
            String strId = String.valueOf(item.getId());
            String[] whereCondition = {strId};
            ContentValues cv = new ContentValues();
            cv.put("_vname", item.getTitle());
            cv.put("_vdescription", item.getDescription());
            cv.put("_vfilepath", item.getFilePath());
            cv.put("_vthumbnailpath", item.getThumbPath());
            cv.put("_vfitpath", item.getFitPath());
            cv.put("_vmimetype", item.getMimeType());
            cv.put("_vbitrate", item.getBitrate());
            cv.put("_vwidth", item.getWidth());
            cv.put("_vheight", item.getHeight());
            cv.put("_vsize", item.getSize());
            cv.put("_vduration", item.getDuration());
            // Writing the create time again means the stored value follows whatever the item
            // reports now, not what was first inserted.
            cv.put("_vcreatetime", item.getLastModifiedDate());
            cv.put("_vupdatetime", Calendar.getInstance().getTimeInMillis());
            cv.put("_vcutstart", item.getCutStart());
            cv.put("_vcutend", item.getCutEnd());
            cv.put("_vrecordertype", item.getRecorderType());
            cv.put("_vstatus", item.getStatus());
            row = sqlDB.update("video_table", cv, "_videoid=?", whereCondition);
        }
        return row;
    }

    /**
     * Appends matching rows to videoMap, grouped under their creation day, so callers pass an
     * existing multimap to fill; a null status array throws at the length check.
     */
    public static synchronized int QueryDBVideo(Context context, ListMultimap<String, VideoItem> videoMap, int[] status) {
        long r = -1;
        DataBase db = new DataBase(context);
        SQLiteDatabase sqlDB = db.getSQLiteDatabase();
        if (sqlDB != null) {
            // With a null condition and null arguments the query has no filter, which is what
            // happens for a status array of length 0 or of 3 or more.
            String condition = null;
            String[] whereCondition = null;
            // One status gives a single equality filter, e.g. {2} becomes "_vstatus=?" with
            // argument "2".
            if (status.length == 1) {
                condition = "_vstatus=?";
                whereCondition = new String[]{String.valueOf(status[0])};
            }

            // Two statuses are combined with OR, e.g. {1, 3} matches rows whose status is 1 or 3.
            if (status.length == 2) {
                whereCondition = new String[]{String.valueOf(status[0]), String.valueOf(status[1])};
                condition = "_vstatus=? or _vstatus=?";
            }

            Cursor c = db.queryDB("video_table", null, condition, whereCondition, null);
            // moveToFirst is false for an empty result, so nothing is added and the map keeps only
            // what the caller put in.
            if (c != null && c.moveToFirst()) {
                if (c.getCount() > 0) {
                    do {
                        long videoId = c.getLong(c.getColumnIndexOrThrow("_videoid"));
                        String title = c.getString(c.getColumnIndexOrThrow("_vname"));
                        String filePath = c.getString(c.getColumnIndexOrThrow("_vfilepath"));
                        String thumbPath = c.getString(c.getColumnIndexOrThrow("_vthumbnailpath"));
                        String fitPath = c.getString(c.getColumnIndexOrThrow("_vfitpath"));
                        String mimeType = c.getString(c.getColumnIndexOrThrow("_vmimetype"));
                        String bitrate = c.getString(c.getColumnIndexOrThrow("_vbitrate"));
                        int width = c.getInt(c.getColumnIndexOrThrow("_vwidth"));
                        int height = c.getInt(c.getColumnIndexOrThrow("_vheight"));
                        long size = c.getLong(c.getColumnIndexOrThrow("_vsize"));
                        long duration = c.getLong(c.getColumnIndexOrThrow("_vduration"));
                        long createTime = c.getLong(c.getColumnIndexOrThrow("_vcreatetime"));
                        int cutStart = c.getInt(c.getColumnIndexOrThrow("_vcutstart"));
                        int cutEnd = c.getInt(c.getColumnIndexOrThrow("_vcutend"));
                        int recorderType = c.getInt(c.getColumnIndexOrThrow("_vrecordertype"));
                        int videoStatus = c.getInt(c.getColumnIndexOrThrow("_vstatus"));

                        // title, filePath and size go to the builder constructor, and the
                        // remaining columns are applied through its chained setters.
                        VideoItem item = new VideoItem.VideoBuilder(title, filePath, size)
                                .id(videoId).thumbPath(thumbPath).fitPath(fitPath).mimeType(mimeType)
                                .bitrate(bitrate).width(width).height(height).duration(duration)
                                .lastModified(createTime)
                                .cutStart(cutStart).cutEnd(cutEnd)
                                .recorderType(recorderType).status(videoStatus)
                                .build();
                        // The key is the creation time formatted as a day, e.g. "2021/03/07", so
                        // all videos created on the same day share one key.
                        String key = Utils.dateToFormat(createTime, "yyyy/MM/dd");
                        // ListMultimap keeps every item under a key, in the order rows are read,
                        // rather than replacing an earlier item.
                        videoMap.put(key, item);
                    } while (c.moveToNext());
                }
            }
            // The cursor is closed on both the empty and the filled path.
            if (c != null) c.close();
        }
        return (int) r;
    }

    /**
     * Loads a single video by id, returning null for id -1, when no row matches or when no
     * database is available.
     */
    public static synchronized VideoItem QueryVideoItem(Context context, long videoId) {
        if (videoId == -1) {
            return null;
        }

        VideoItem item = null;
        DataBase db = new DataBase(context);
        SQLiteDatabase sqlDB = db.getSQLiteDatabase();
        String strId = String.valueOf(videoId);
        if (sqlDB != null) {
            Cursor c = db.queryDB("video_table", null, "_videoid=?", new String[]{strId}, null);
            // Only the first matching row is read; "_videoid" is expected to identify one row.
            if (c != null && c.moveToFirst()) {
                if (c.getCount() > 0) {
                    long _videoId = c.getLong(c.getColumnIndexOrThrow("_videoid"));
                    String title = c.getString(c.getColumnIndexOrThrow("_vname"));
                    String filePath = c.getString(c.getColumnIndexOrThrow("_vfilepath"));
                    String thumbPath = c.getString(c.getColumnIndexOrThrow("_vthumbnailpath"));
                    String fitPath = c.getString(c.getColumnIndexOrThrow("_vfitpath"));
                    String mimeType = c.getString(c.getColumnIndexOrThrow("_vmimetype"));
                    String bitrate = c.getString(c.getColumnIndexOrThrow("_vbitrate"));
                    int width = c.getInt(c.getColumnIndexOrThrow("_vwidth"));
                    int height = c.getInt(c.getColumnIndexOrThrow("_vheight"));
                    long size = c.getLong(c.getColumnIndexOrThrow("_vsize"));
                    long duration = c.getLong(c.getColumnIndexOrThrow("_vduration"));
                    long createTime = c.getLong(c.getColumnIndexOrThrow("_vcreatetime"));
                    int cutStart = c.getInt(c.getColumnIndexOrThrow("_vcutstart"));
                    int cutEnd = c.getInt(c.getColumnIndexOrThrow("_vcutend"));
                    int recorderType = c.getInt(c.getColumnIndexOrThrow("_vrecordertype"));
                    int status = c.getInt(c.getColumnIndexOrThrow("_vstatus"));

                    item = new VideoItem.VideoBuilder(title, filePath, size)
                            .id(_videoId).thumbPath(thumbPath).fitPath(fitPath).mimeType(mimeType)
                            .bitrate(bitrate).width(width).height(height).duration(duration)
                            .lastModified(createTime)
                            .cutStart(cutStart).cutEnd(cutEnd)
                            .recorderType(recorderType).status(status)
                            .build();
                }
            }
            if (c != null) c.close();
        }
        return item;
    }

    /**
     * Reports whether any row other than videoId stores the same fit path, so a caller can tell if
     * that path is shared before acting on it.
     */
    public static synchronized boolean QueryHasOtherVideoUseFit(Context context, long videoId, String fitPath) {
        // The start time is taken before the empty-path check, but elapsed time is only logged on
        // the paths that query.
        long start = System.currentTimeMillis();
        if (TextUtils.isEmpty(fitPath)) {
            return false;
        }

        DataBase db = new DataBase(context);
        SQLiteDatabase sqlDB = db.getSQLiteDatabase();
        String strId = String.valueOf(videoId);
        if (sqlDB != null){
            // "<>" excludes the row being asked about, so a fit path used only by videoId itself
            // yields false.
            Cursor c = db.queryDB("video_table", null, "_videoid<>? and _vfitpath=?",
                    new String[]{strId, fitPath},
                    null);
            // Only the row count matters here; no column values are read.
            if (c != null && c.getCount() > 0) {
                c.close();
                VideoLog.d(TAG, "QueryHasOtherVideoUseFit spend:" + (System.currentTimeMillis() - start));
                return true;
            } else {
                if (c != null) c.close();
                VideoLog.d(TAG, "QueryHasOtherVideoUseFit spend:" + (System.currentTimeMillis() - start));
                return false;
            }
        }else {
            return false;
        }
    }

    /**
     * Looks up a video id by exact title and returns the first match, or -1 when the name is
     * empty, nothing matches or no database is available.
     */
    public static synchronized long QueryVideoId(Context context, String videoName){
        if (TextUtils.isEmpty(videoName)){
            return -1;
        }
        DataBase db = new DataBase(context);
        SQLiteDatabase sqlDB = db.getSQLiteDatabase();
        if (sqlDB != null) {
            Cursor c = db.queryDB("video_table", null, "_vname=?", new String[]{videoName}, null);
            if (c != null && c.moveToFirst()) {
                if (c.getCount() > 0) {
                    // The cursor is closed before returning because this exit path skips the close
                    // call further down.
                    int videoId = c.getInt(c.getColumnIndexOrThrow("_videoid"));
                    c.close();
                    return videoId;
                }
            }
            if (c != null) c.close();
        }
        return -1;
    }

    /**
     * Looks up by exact title like QueryVideoId but returns the fit path of the first match.
     */
    public static synchronized String QueryFitPathWithVideoName(Context context, String videoName) {
        if (TextUtils.isEmpty(videoName)) {
            return "";
        }
        // The empty string is the "not found" result, so callers cannot tell a missing row from an
        // empty name.
        String path = "";
        DataBase db = new DataBase(context);
        SQLiteDatabase sqlDB = db.getSQLiteDatabase();
        if (sqlDB != null) {
            Cursor c = db.queryDB("video_table", null, "_vname=?", new String[]{videoName}, null);
            if (c != null && c.moveToFirst()) {
                if (c.getCount() > 0) {
                    path = c.getString(c.getColumnIndexOrThrow("_vfitpath"));
                }
            }
            if (c != null) c.close();
        }
        return path;
    }

    /**
     * Delegates to DataBase.clearTable with no selection, and an SQLException is printed instead
     * of thrown.
     */
    public static synchronized void clearVideoTable(Context context) {
        DataBase db = new DataBase(context);
        try {
            db.clearTable("video_table", null, null);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Delegates to DataBase.deleteTable, printing rather than propagating an SQLException.
     */
    public static synchronized void deleteVideoTable(Context context) {
        DataBase db = new DataBase(context);
        try {
            db.deleteTable("video_table");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Delegates to DataBase.createTable; callers get no signal if it fails with an SQLException.
     */
    public static synchronized void createVideoTable(Context context) {
        DataBase db = new DataBase(context);
        try {
            db.createTable();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the named database file from the app's private databases directory to "Video.db" at
     * the root of external storage.
     */
    public static synchronized void exportDatabse(Context context, String databaseName) {
        try {

            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();

            // Nothing is copied unless external storage is writable.
            if (sd.canWrite()) {
                // The doubled slashes still resolve as plain separators, so the source is
                // data/data/<package>/databases/<databaseName> under the data directory.
                String currentDBPath = "//data//" + context.getPackageName() + "//databases//" + databaseName;
                String backupDBPath = "Video.db";
                File currentDB = new File(data, currentDBPath);
                File backupDB = new File(sd, backupDBPath);

                // A missing source file is skipped without any message.
                if (currentDB.exists()) {
                    FileChannel src = new FileInputStream(currentDB).getChannel();
                    FileChannel dst = new FileOutputStream(backupDB).getChannel();
                    // Copies the whole source from offset 0, and the FileOutputStream truncates
                    // any existing "Video.db" first, so the backup is replaced each time.
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                }
            }
        } catch (Exception e) {

            // Every failure, including I/O and security errors, is only logged, so the caller
            // cannot tell whether the copy happened.
            VideoLog.e(TAG, e.toString());

        }
    }

}
