package com.belleria.video;

import android.animation.ValueAnimator;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.belleria.video.common.WifiConnect;
import com.belleria.video.data.ConnectX5eData;
import com.belleria.video.data.MediaData;
import com.belleria.video.data.VideoGroup;
import com.belleria.video.db.DataBase;
import com.belleria.video.ffmpeg.FFmpeg;

import host.MediaStoreProvider;
import host.ProbedMediaMetadataRetriever;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The phone installing and starting the app's process. Robolectric finds this class by its name,
 * and runs every test in one process: here each test starts as a new install in a new process,
 * with no files and no static state left by an earlier test, with the phone's media store and
 * player, with ffmpeg installed, and on the camera's Wi-Fi.
 */
public class TestVideoApplication extends VideoApplication {

    @Override
    public void onCreate() {
        try {
            FileUtils.deleteDirectory(getExternalFilesDir(null));
        } catch (IOException e) {
            throw new IllegalStateException("an earlier test's files could not be removed", e);
        }
        installFfmpeg();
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
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(ConnectX5eData.class, "mConnectData", null);
        ReflectionHelpers.setStaticField(WifiConnect.class, "mWifiConnectData", null);
        joinCameraWifi();
        // Animations are off, as in the phone's developer options, and the native graphics are
        // loaded here on the main thread, the buffer part through a copy of pixels to and from a
        // buffer: Robolectric's native graphics abort the process when an animation draws, or
        // when a worker thread is the first to load them.
        ReflectionHelpers.callStaticMethod(ValueAnimator.class, "setDurationScale",
                ReflectionHelpers.ClassParameter.from(float.class, 0f));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap pixel = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        pixel.compress(Bitmap.CompressFormat.PNG, 100, png);
        ByteBuffer buffer = ByteBuffer.allocate(pixel.getByteCount());
        pixel.copyPixelsToBuffer(buffer);
        buffer.rewind();
        pixel.copyPixelsFromBuffer(buffer);
        BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());

        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            String source = ReflectionHelpers.getField(dataSource, "dataSource");
            JSONObject probe = ProbedMediaMetadataRetriever.probe(source.startsWith("file://") ? source.substring(7) : source);
            return probe == null ? null : new ShadowMediaPlayer.MediaInfo(
                    (int) Math.round(probe.optJSONObject("format").optDouble("duration", 0) * 1000), 0);
        });
    }

    /**
     * The phone is on the camera's Wi-Fi, where it has the address 127.0.0.1.
     */
    private void joinCameraWifi() {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        ShadowWifiInfo shadow = Shadow.extract(wifi);
        shadow.setSSID("X5E-0042");
        shadow.setSupplicantState(SupplicantState.COMPLETED);
        shadow.setInetAddress(InetAddress.getLoopbackAddress());
        ShadowWifiManager manager = Shadow.extract(getSystemService(WIFI_SERVICE));
        manager.setConnectionInfo(wifi);
    }

    /**
     * The installer's part: the app's native library folder holds Debian's ffmpeg under the name
     * the app runs it by.
     */
    private void installFfmpeg() {
        File libraries = new File(getFilesDir().getParentFile(), "lib");
        libraries.mkdirs();
        try {
            Files.createSymbolicLink(new File(libraries, "libffmpeg21.so").toPath(), Paths.get("/usr/bin/ffmpeg"));
        } catch (IOException e) {
            throw new IllegalStateException("ffmpeg could not be installed", e);
        }
        getApplicationInfo().nativeLibraryDir = libraries.getPath();
    }
}
