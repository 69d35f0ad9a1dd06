/*
 * Starts a camera host on folders under the app's files and a phone client on separate folders,
 * and turns every client callback into an entry on a queue. The test waits on that queue after
 * each request, so requests run one after another. It connects, lists the folders, fetches a file
 * and asks for one that is missing. It then closes the camera and checks that requests fail and
 * that the host can start again.
 */
package biz.garrivia.xcamnetlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import biz.garrivia.xcamera.RecSettings;

import com.belleria.video.Clips;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The camera (XCamHost serving folders of this machine) and the phone (XCamClient) find each other
 * through NSD and talk over loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraLinkTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Connect results arrive as Boolean, listings as NewRemoteFiles or an int code, and file
     * results as "code:path", so each event is compared with plain equals.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private XCamHost camera;
    private XCamClient phone;

    /**
     * Closing both sides after every test, even one that failed, keeps the host and client from
     * outliving it.
     */
    @After
    public void close() {
        if (phone != null) phone.close();
        if (camera != null) camera.close();
    }

    private static File write(String folder, String name, byte[] data) throws IOException {
        File file = new File(folder, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    /**
     * A lost callback fails the test after 20 s instead of blocking forever.
     */
    private Object next() throws InterruptedException {
        Object event = events.poll(20, TimeUnit.SECONDS);
        if (event == null) throw new AssertionError("no answer from the camera");
        return event;
    }

    @Test
    public void phoneFindsTheCameraListsItsFoldersAndFetchesAFile() throws Exception {
        RecSettings cameraFolders = Clips.folders(context, "camera");
        byte[] clip = new byte[300000];
        // A varying byte pattern, so the comparison on the fetched copy catches bytes lost, added
        // or changed.
        for (int i = 0; i < clip.length; i++) clip[i] = (byte) (i * 31);
        write(cameraFolders.getVRNPath(), "clip0001.mp4", clip);
        // The FIT file has the clip's base name, and the listing is expected to report it under
        // "clip0001".
        write(cameraFolders.getFitPath(), "clip0001.fit", new byte[]{14, 16});
        camera = new XCamHost(context, cameraFolders, "x5e", "", "X5E-0042");
        camera.start();

        RecSettings phoneFolders = Clips.folders(context, "phone");
        phone = new XCamClient(context, phoneFolders, "x5e", "X5E-0042", "PHONE-7");
        phone.start(new XCamClient.Event() {
            public void onDataReceiving(int percent) {}
            public void onDeviceFound() {}
            public void onFinishScan(int numFound) {}
            public void onConnectDevice(boolean connected) { events.add(connected); }
            public void onFinishGetVideoFileList(int code, NewRemoteFiles files) { events.add(files == null ? code : files); }
            public void onFinishGetFile(int code, String fpath) { events.add(code + ":" + fpath); }
            public void onFinishUnknownCmd(int code) { events.add("unknown " + code); }
        }, true);
        // The first event must be a successful connection to the host with the unique id the
        // client was given.
        assertEquals(true, next());
        assertEquals("X5E-0042", phone.getHosts().get(0).uniqueId);

        phone.getVideoFilesInfo();
        NewRemoteFiles files = (NewRemoteFiles) next();
        // Key 1 holds the VRN clip; getFile uses the same key below.
        assertEquals("clip0001.mp4", files.getListMap(1).values().iterator().next().file_name);
        assertEquals(clip.length, files.getListMap(1).values().iterator().next().file_size);
        assertTrue(files.getFitFilesMap().containsKey("clip0001"));

        phone.getFile(1, "clip0001.mp4");
        // The fetched clip lands in the phone's VRN folder under the same name, and the event
        // carries its absolute path.
        File fetched = new File(phoneFolders.getVRNPath(), "clip0001.mp4");
        assertEquals(XCamClient.OK + ":" + fetched.getAbsolutePath(), next());
        assertArrayEquals(clip, Files.readAllBytes(fetched.toPath()));

        phone.getFile(1, "clip0002.mp4");
        // A missing file reports the requested name rather than a path.
        assertEquals(XCamClient.FAILED_NO_FILE + ":clip0002.mp4", next());

        // a request that cannot be sent ends, so the next one is not refused as still running
        camera.close();
        phone.getVideoFilesInfo();
        // With the host closed, the listing callback gets no files, so the event is the int code.
        assertEquals(XCamClient.FAILED, next());
        phone.getFile(1, "clip0001.mp4");
        // A failed fetch reports a null path.
        assertEquals(XCamClient.FAILED + ":null", next());
        // The same host object must start again after close.
        camera.start();
        assertTrue(camera.getMsg().contains("Starting"));
    }
}
