/*
 * Builds video_table the first time the database file is opened and migrates an older file by
 * running the SQL for each later version in turn. A downgrade leaves the data as it is and only
 * shows a short message.
 */
package com.belleria.video.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

import com.belleria.video.R;

/**
 * Creates the video database and upgrades it step by step according to its version.
 */

class DbHelper extends SQLiteOpenHelper {

    /**
     * Kept so that the downgrade path can load the message string and show the Toast.
     */
    private final Context mContext;

    public DbHelper(Context context) {
        super(context, DataBase.DB_NAME, null, DataBase.DB_VERSION);
        this.mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(DataBase.Create_Table_Video);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVers, int newVers) {

        // Trace from 1 to 3: in the pass where i is 2, case 1 adds the thumbnail column, oldVers
        // becomes 2, and control falls into case 2, which changes recorder type 6 to 31 and makes
        // oldVers 3; the pass where i is 3 then reaches default and does nothing.
        if (newVers > oldVers) {
            for (int i = oldVers + 1; i <= newVers; i++) {
                // migration steps fall through so older databases get every later step
                switch (oldVers) {
                    case 1:
                        final String addThumbnailPathColumn = "ALTER TABLE " + DataBase.Table_Video + " ADD COLUMN " + DataBase.VIDEO_THUMBNAIL_PATH + " TEXT DEFAULT ''";

                        sqLiteDatabase.execSQL(addThumbnailPathColumn);
                        sqLiteDatabase.setVersion(i);
                        oldVers++;
                    case 2:
                        final int old_Value = 6;
                        final int new_Value = 31;
                        final String remapRecorderType = "UPDATE " + DataBase.Table_Video + " SET " + DataBase.VIDEO_RECORDER_TYPE + " =" + new_Value + " WHERE " + DataBase.VIDEO_RECORDER_TYPE + " =" + old_Value;
                        sqLiteDatabase.execSQL(remapRecorderType);
                        sqLiteDatabase.setVersion(i);
                        oldVers++;
                        break;
                    default:
                        break;
                }
            }
        } else {
            // Only shows a message: when the version drops, onDowngrade hands the call here.
            Toast.makeText(mContext, mContext.getResources().getString(R.string.no_downgrade), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Replaces the default behaviour, which throws when the version is lower, so opening with a
     * lower version shows the message instead of failing.
     */
    @Override
    public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVers, int newVers) {
        onUpgrade(sqLiteDatabase, oldVers, newVers);
    }
}
