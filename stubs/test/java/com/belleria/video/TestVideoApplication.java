package com.belleria.video;

import android.database.sqlite.SQLiteDatabase;

import com.belleria.video.data.MediaData;
import com.belleria.video.data.VideoGroup;
import com.belleria.video.db.DataBase;
import com.belleria.video.ffmpeg.FFmpeg;

import host.MediaStoreProvider;
import host.ProbedMediaMetadataRetriever;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone starting the app's process, under Robolectric (which finds this class by its name and
 * runs every test in one process): what an earlier test left in the app's static state is gone,
 * as in a new process, and the phone's media store and player are there.
 */
public class TestVideoApplication extends VideoApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        SQLiteDatabase db = ReflectionHelpers.getStaticField(DataBase.class, "mDB");
        if (db != null) {
            db.close();
        }
        ReflectionHelpers.setStaticField(DataBase.class, "mDB", null);
        ReflectionHelpers.setStaticField(DataBase.class, "mDBHelper", null);
        ReflectionHelpers.setStaticField(MediaData.class, "mediaData", null);
        ReflectionHelpers.setStaticField(MediaData.class, "artWorkData", null);
        ReflectionHelpers.setStaticField(VideoGroup.class, "mVideoGroup", null);
        ReflectionHelpers.setStaticField(FFmpeg.class, "mStatus", FFmpeg.Status.NOTSUPPORT);
        ReflectionHelpers.setStaticField(FFmpeg.class, "mAction", FFmpeg.Action.NONE);
        ReflectionHelpers.setStaticField(FFmpeg.class, "mConcatType", FFmpeg.ConcatType.NONE);

        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            String source = ReflectionHelpers.getField(dataSource, "dataSource");
            JSONObject probe = ProbedMediaMetadataRetriever.probe(source.startsWith("file://") ? source.substring(7) : source);
            return probe == null ? null : new ShadowMediaPlayer.MediaInfo(
                    (int) Math.round(probe.optJSONObject("format").optDouble("duration", 0) * 1000), 0);
        });
    }
}
