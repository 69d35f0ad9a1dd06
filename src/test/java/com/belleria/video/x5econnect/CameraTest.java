/*
 * Tests pairing with, connecting to and downloading from the camera, which here is an XCamHost
 * serving local folders. startCamera fills those folders with a clip, a time-lapse source, a photo
 * and their side files, then starts the host. pairedBefore writes the stored ids that make the
 * link menu try a connection instead of opening settings. Discovery, connection and transfer
 * finish asynchronously, so await polls a condition while advancing the main looper. stopCamera
 * closes the host and resets the shared connection state after each test.
 */
package com.belleria.video.x5econnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import biz.garrivia.xcamera.RecSettings;
import biz.garrivia.xcamnetlib.XCamHost;

import com.belleria.video.Clips;
import com.belleria.video.MainActivity;
import com.belleria.video.R;
import com.belleria.video.common.FileManager;
import com.belleria.video.common.Utils;
import com.belleria.video.data.ConnectX5eData;
import com.belleria.video.db.DbUtils;
import com.belleria.video.setting.ConnectX5eSettingActivity;
import com.belleria.video.setting.VideoSettingSharedPreferences;

import host.CompanionApp;
import host.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The phone and the camera: the camera is the project's XCamHost serving folders of this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    /**
     * Name the host serves under; it is also the stored paired host id, part of the shown SSID and
     * the file screen's title.
     */
    private static final String CAMERA = "X5E-0042";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Null until startCamera runs, so stopCamera closes it only when a test started it.
     */
    private XCamHost camera;

    @After
    public void stopCamera() {
        if (camera != null) camera.close();
        // Resets the shared connection state so one test's client or pairing cannot carry into the
        // next.
        ConnectX5eData.reset();
    }

    /**
     * The camera's recordings: a clip with its thumbnail and FIT file, a time-lapse source with
     * its thumbnail, and a photo with its thumbnail.
     */
    private void startCamera() throws Exception {
        // Folder layout for the camera's recordings; each file below goes into the folder this
        // layout names.
        RecSettings folders = Clips.folders(context, "camera");
        File clip = Clips.make(new File(folders.getVRNPath()), "clip0001.mp4", 1280, 720, 6, System.currentTimeMillis());
        // The test goes on only if the clip is at least 51200 bytes.
        assertTrue(clip.length() >= 51200);
        // The time-lapse source is created with its tl0001.jpg thumbnail beside it, and that image
        // is copied as the clip's thumbnail.
        Files.copy(new File(Clips.timeLapse(new File(folders.getVTRPath()), "tl0001", 30).getParent(), "tl0001.jpg").toPath(),
                new File(folders.getVRNPath(), "clip0001.jpg").toPath());
        Clips.fit(new File(folders.getFitPath(), "clip0001.fit"), 6);
        File photos = new File(folders.getPhoPath());
        photos.mkdirs();
        // Runs the ffmpeg command found on the PATH to render one 1920x1080 test frame as the
        // photo; a non-zero exit fails the test.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=1920x1080",
                "-frames:v", "1", "-q:v", "1", new File(photos, "photo0001.jpg").getPath()).start();
        assertEquals(0, ffmpeg.waitFor());
        // The clip's thumbnail is reused as the photo's .thumbnail file.
        Files.copy(new File(folders.getVRNPath(), "clip0001.jpg").toPath(), new File(photos, "photo0001.thumbnail").toPath());
        // The host serves the prepared folders under the CAMERA name, and start comes after every
        // file is in place.
        camera = new XCamHost(context, folders, "x5e", "", CAMERA);
        camera.start();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks first, so a condition that is already true returns at once; otherwise up to 300
        // rounds of 100 ms looper time and 50 ms real sleep, about 15 seconds, before failing.
        for (int i = 0; i < 300; i++) {
            if (condition.getAsBoolean()) return;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        throw new AssertionError("the phone and the camera did not get there");
    }

    /**
     * The link menu of the clips page.
     */
    private static void link(MainActivity main) {
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(0);
        // Selects the clips page first so its menu is the one whose link item gets clicked.
        Phone.idle();
        shadowOf(main).clickMenuItem(R.id.menu_link_x5e);
    }

    private void pairedBefore() {
        // Stores the camera as the paired host and the companion's client id as this device's id,
        // as a finished pairing would leave them.
        VideoSettingSharedPreferences.writeHostUniqleId(context, CAMERA);
        VideoSettingSharedPreferences.writeDeviceUniqleId(context, CompanionApp.CLIENT_ID);
    }

    @Test
    public void deviceConnectPairsThroughTheCompanionAndConnects() throws Exception {
        // Makes the companion app available for the pairing answers below.
        CompanionApp.install();
        startCamera();
        // the notice dismissed, pairing still returns to a working screen
        ConnectX5eSettingActivity dismissed = Robolectric.buildActivity(ConnectX5eSettingActivity.class).setup().get();
        Phone.idle();
        ((DialogFragment) dismissed.getSupportFragmentManager().findFragmentByTag("Dialog")).getDialog().findViewById(R.id.cancel).performClick();
        // Request code 15 with empty permission and result arrays is delivered; nothing is
        // asserted on this first screen beyond getting through these calls without failure.
        dismissed.findViewById(R.id.btn_add_device).performClick();
        CompanionApp.answerPairing(dismissed, CAMERA);
        dismissed.onRequestPermissionsResult(15, new String[0], new int[0]);

        // A second, fresh settings screen takes the normal path: notice, confirm, permissions
        // granted.
        ActivityController<ConnectX5eSettingActivity> screen = Robolectric.buildActivity(ConnectX5eSettingActivity.class).setup();
        ConnectX5eSettingActivity settings = screen.get();
        Phone.idle();
        DialogFragment notice = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("Dialog");
        assertEquals("The camera is found over Wi-Fi, which needs the location permission.",
                ((TextView) notice.getDialog().findViewById(R.id.msg)).getText().toString());
        ((Button) notice.getDialog().findViewById(R.id.confirm)).performClick();
        Phone.answerPermissions(settings, true);
        Phone.idle();
        // Once the permission is granted, the SSID text must include the camera's name.
        assertTrue(((TextView) settings.findViewById(R.id.tv_ssid)).getText().toString().contains("X5E-0042"));

        settings.findViewById(R.id.btn_add_device).performClick();
        CompanionApp.answerPairing(settings, CAMERA);
        TextView paired = (TextView) settings.findViewById(R.id.tv_pared_device_name);
        // Pairing completes asynchronously, so the paired name is polled for before the connection
        // is checked.
        await(() -> CAMERA.equals(paired.getText().toString()));
        assertTrue(ConnectX5eData.getConnectData().isConnected(settings));

        // Pausing the screen must drop the client while the stored host id stays.
        screen.pause();
        assertNull(ConnectX5eData.getConnectData().getClient());
        assertEquals(CAMERA, VideoSettingSharedPreferences.readHostUnuqleId(settings));
    }

    @Test
    public void theLinkMenuOpensSettingsConnectsOrSaysTheCameraIsAway() throws Exception {
        MainActivity main = Phone.start(true);
        // With nothing paired, the link menu starts the settings screen.
        link(main);
        assertEquals(ConnectX5eSettingActivity.class.getName(), Phone.nextStarted().getComponent().getClassName());

        pairedBefore();
        main = Phone.start(true);
        link(main);
        // Once paired, the menu tries to connect; with no camera running it shows the connecting
        // toast first, then the not-found one.
        assertEquals("Connecting to the camera…", ShadowToast.getTextOfLatestToast());
        await(() -> "Camera not found.".equals(ShadowToast.getTextOfLatestToast()));

        startCamera();
        main = Phone.start(true);
        link(main);
        // One-element array so the lambda can keep the intent from the poll that found it;
        // Phone.nextStarted is called on each poll.
        Intent[] started = new Intent[1];
        await(() -> (started[0] = Phone.nextStarted()) != null);
        // With the camera running, the file browser screen opens.
        assertEquals(WifiFileManagerActivity.class.getName(), started[0].getComponent().getClassName());
    }

    @Test
    public void theCamerasFilesListAndDownloadIntoTheLibrary() throws Exception {
        startCamera();
        pairedBefore();
        MainActivity main = Phone.start(true);
        link(main);
        // Waits for a started intent with a component, peeking without removing it so
        // Phone.openStarted can then open it.
        await(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null && next.getComponent() != null;
        });
        Activity files = Phone.openStarted();
        RecyclerView grid = (RecyclerView) files.findViewById(R.id.files_view);
        // The file list arrives from the host, so layout is repeated inside the poll until cells
        // appear.
        await(() -> {
            Phone.layout(files);
            return grid.getChildCount() > 0;
        });
        // Opens each of the three folder cells in turn so their contents join the grid.
        for (String directory : new String[]{"Manual", "Time-lapse", "Photos"}) {
            cellWith(grid, directory).performClick();
            Phone.idle();
            Phone.layout(files);
        }
        List<String> texts = Phone.texts(grid);
        String today = Utils.dateToFormat(System.currentTimeMillis(), "yyyy/MM/dd");
        assertEquals(CAMERA, ((TextView) files.findViewById(R.id.toolbar_title)).getText().toString());
        // The message lists all texts on failure; 00:06 is the clip's duration and 30 the
        // time-lapse cell's text.
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Manual", "Time-lapse", "Photos", today, "00:06", "30")));
        View clip = cellWith(grid, "00:06");
        // The clip shows its FIT marker, and a clip0001.fit sits in the camera's FIT folder.
        assertEquals(View.VISIBLE, clip.findViewById(R.id.video_fit).getVisibility());
        // Thumbnails load asynchronously, so the drawable is polled for.
        await(() -> ((android.widget.ImageView) cellWith(grid, "00:06").findViewById(R.id.video_thumb_image)).getDrawable() != null);

        cellWith(grid, "00:06").performLongClick();
        cellWith(grid, "30").performLongClick();
        // cellWith searches only attached children, so the grid scrolls to its last item to bring
        // the photo cell in.
        grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);
        Phone.layout(files);
        // The photo cell must show no 00:00 duration text.
        assertFalse(Phone.texts(cellWith(grid, "photo0001.jpg")).contains("00:00"));
        cellWith(grid, "photo0001.jpg").performLongClick();
        // Downloads the three selected items and waits for the finished toast.
        files.findViewById(R.id.button_download).performClick();
        await(() -> "Download finished.".equals(ShadowToast.getTextOfLatestToast()));
        Phone.idle();

        assertTrue(new File(FileManager.getClipFolder(), "clip0001.mp4").isFile());
        assertTrue(new File(FileManager.getFitFolder(), "clip0001.fit").isFile());
        // The time-lapse source is stored under the name tl0001.30, the same name queried in the
        // database below.
        assertTrue(new File(FileManager.getTLSourceFolder(), "tl0001.30").isFile());
        File photo = new File(FileManager.getPhotoFolder(), "photo0001.jpg");
        assertTrue(photo.isFile());
        // A result other than -1 is taken as a found row for that name.
        assertTrue(DbUtils.QueryVideoId(context, "clip0001.mp4") != -1);
        assertTrue(DbUtils.QueryVideoId(context, "tl0001.30") != -1);
        // The photo's media store entry appears later, so the files table is polled for exactly
        // one row with its path.
        await(() -> {
            try (Cursor c = context.getContentResolver().query(MediaStore.Files.getContentUri("external"), null,
                    MediaStore.MediaColumns.DATA + "=?", new String[]{photo.getPath()}, null)) {
                return c.getCount() == 1;
            }
        });
        Phone.layout(files);
        // After a fresh layout, the clip's cell marks it as downloaded.
        assertEquals(View.VISIBLE, cellWith(grid, "00:06").findViewById(R.id.video_downloaded).getVisibility());
    }

    private static View cellWith(RecyclerView grid, String text) {
        // Returns the first attached child whose texts include text, else throws AssertionError;
        // cells scrolled out of view are not seen.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (Phone.texts(grid.getChildAt(i)).contains(text)) return grid.getChildAt(i);
        }
        throw new AssertionError("no cell with " + text);
    }
}
