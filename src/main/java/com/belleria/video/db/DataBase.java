/*
 * Holds the names of the video table and its columns, the SQL that creates or drops that table,
 * and a shared handle to the SQLite database opened through DbHelper. The helper and the database
 * handle are static, so every DataBase object works on the same connection, which the first object
 * constructed opens. Each helper method first asks DbHelper for a writable database, then creates
 * the table, deletes rows, drops a table or runs a query.
 */
package com.belleria.video.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DataBase {
    // DB base info
    public static final int DB_VERSION = 3;
    public static final String DB_NAME = "Video.db";

    // table "video_table"
    public static final String Table_Video = "video_table";
    // common column
    private static final String COMMON_COLUMN_ID = "_id";
    private static final String COMMON_COLUMN_RESERVE1 = "_reserve1";
    private static final String COMMON_COLUMN_RESERVE2 = "_reserve2";
    private static final String COMMON_COLUMN_RESERVE3 = "_reserve3";
    // video columns
    public static final String VIDEO_ID = "_videoid";
    public static final String VIDEO_NAME = "_vname";
    public static final String VIDEO_DESCRIPTION = "_vdescription";
    public static final String VIDEO_FILEPATH = "_vfilepath";
    public static final String VIDEO_THUMBNAIL_PATH = "_vthumbnailpath";
    public static final String VIDEO_FITPATH = "_vfitpath";
    public static final String VIDEO_MIMETYPE = "_vmimetype";
    public static final String VIDEO_BITRATE = "_vbitrate";
    public static final String VIDEO_WIDTH = "_vwidth";
    public static final String VIDEO_HEIGHT = "_vheight";
    public static final String VIDEO_DURATION = "_vduration";
    public static final String VIDEO_SIZE = "_vsize"; // (unit: byte)
    public static final String VIDEO_LAST_MODIFIED_DATETIME = "_vcreatetime";
    public static final String VIDEO_UPDATE_DATETIME = "_vupdatetime";
    public static final String VIDEO_STATUS = "_vstatus";
    public static final String VIDEO_RECORDER_TYPE = "_vrecordertype";
    public static final String VIDEO_CUT_START_SECOND = "_vcutstart";
    public static final String VIDEO_CUT_END_SECOND = "_vcutend";

    // SQL CMD: create table
    public static final String Create_Table_Video = "CREATE TABLE [" + Table_Video +
            "] (" + "[" + VIDEO_ID + "] INTEGER PRIMARY KEY AUTOINCREMENT," + "[" + VIDEO_NAME + "] TEXT DEFAULT ''," + "[" + VIDEO_DESCRIPTION + "] TEXT DEFAULT ''," + "[" + VIDEO_FILEPATH + "] TEXT DEFAULT ''," + "[" + VIDEO_THUMBNAIL_PATH + "] TEXT DEFAULT ''," +  "[" + VIDEO_FITPATH + "] TEXT DEFAULT ''," + "[" + VIDEO_MIMETYPE + "] TEXT DEFAULT ''," + "[" + VIDEO_BITRATE + "] TEXT DEFAULT ''," + "[" + VIDEO_WIDTH + "] INT DEFAULT -1," + "[" + VIDEO_HEIGHT + "] INT DEFAULT -1," + "[" + VIDEO_DURATION + "] LONG DEFAULT -1," + "[" + VIDEO_SIZE + "] LONG DEFAULT -1," + "[" + VIDEO_LAST_MODIFIED_DATETIME + "] LONG DEFAULT -1," + "[" + VIDEO_UPDATE_DATETIME + "] LONG DEFAULT -1," + "[" + VIDEO_STATUS + "] INTEGER DEFAULT -1," + "[" + VIDEO_RECORDER_TYPE + "] INTEGER DEFAULT -1," + "[" + VIDEO_CUT_START_SECOND + "] INTEGER DEFAULT -1," + "[" + VIDEO_CUT_END_SECOND + "] INTEGER DEFAULT -1," + "[" + COMMON_COLUMN_RESERVE1 + "] TEXT DEFAULT ''," + "[" + COMMON_COLUMN_RESERVE2 + "] TEXT DEFAULT ''," + "[" + COMMON_COLUMN_RESERVE3 + "] TEXT DEFAULT '',UNIQUE ("+VIDEO_ID+"))";

    // SQL CMD: delete table
    public static final String Delete_Table_Video = "DROP TABLE IF EXISTS " + Table_Video;

    /**
     * Shared by all instances and set only by the first constructor, so a Context passed to a
     * later instance is not used for the helper.
     */
    private static DbHelper mDBHelper;

    private static SQLiteDatabase mDB;
    /**
     * Holds only the cursor from this object's latest queryDB call; each call replaces it.
     */
    private Cursor mCursor;

    /**
     * Opens the database only once per process: later instances skip both steps because the helper
     * already exists.
     */
    public DataBase(Context pCTX) {
        if (mDBHelper == null) {
            mDBHelper = new DbHelper(pCTX);
            getSQLiteDatabase();
        }
    }

    public SQLiteDatabase getSQLiteDatabase() {
        if (mDB == null)
            mDB = mDBHelper.getWritableDatabase();
        return mDB;
    }

    /**
     * Runs CREATE TABLE without IF NOT EXISTS, so execSQL throws an SQLiteException if video_table
     * already exists, as it does after DbHelper.onCreate.
     */
    public void createTable() {
        mDB = mDBHelper.getWritableDatabase();
        mDB.execSQL(Create_Table_Video);
    }

    /**
     * Returns the number of rows deleted; a null whereClause deletes every row in tb.
     */
    public int clearTable(String tb, String whereClause, String[] whereArgs) {
        mDB = mDBHelper.getWritableDatabase();
        return mDB.delete(tb, whereClause, whereArgs);
    }

    /**
     * Always returns 0, whatever was dropped; tableName is joined into the SQL text as it is.
     */
    public int deleteTable(String tableName) {
        mDB = mDBHelper.getWritableDatabase();
        mDB.execSQL("DROP TABLE IF EXISTS " + tableName);
        return 0;
    }

    /**
     * A null select returns all columns; grouping and having are always null, and order is an
     * ORDER BY clause given without the keywords.
     */
    public Cursor queryDB(String tb, String[] select, String whereClause, String[] whereArgs,
                          String order) {
        mDB = mDBHelper.getWritableDatabase();
        mCursor = mDB.query(tb, select, whereClause, whereArgs, null, null, order);
        return mCursor;
    }

}
