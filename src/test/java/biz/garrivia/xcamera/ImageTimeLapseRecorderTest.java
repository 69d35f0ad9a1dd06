package biz.garrivia.xcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.belleria.video.x5econnect.FileToImage;

import host.PictureCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ImageTimeLapseRecorderTest {

    @Test
    public void framesAreRecordedIntoTheNumberedFileThatFileToImageSplits() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Registers camera 0 so that the recorder has a camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        RecSettings settings = new RecSettings();
        settings.load(context);
        ImageTimeLapseRecorder recorder = new ImageTimeLapseRecorder(settings, null, context, new Handler(Looper.getMainLooper()), null);

        recorder.start();
        // Two capture intervals plus 100 ms; the assertion below expects three pictures from this
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * settings.getCaptureRate() + 100));
        recorder.stop();

        assertEquals(3, PictureCamera.taken.size());
        // The recorded file's extension is its frame count, like the sources Clips.timeLapse
        // writes.
        File[] recorded = new File(settings.getVTRPath()).listFiles((dir, name) -> name.endsWith(".3"));
        assertEquals(1, recorded.length);
        File frames = new File(context.getCacheDir(), "frames");
        frames.mkdirs();
        new FileToImage(recorded[0], frames);
        // Drops ".3"; FileToImage names frames base + five-digit index from 1 + ".jpg", e.g.
        // "tl.3" gives "tl00001.jpg".
        String base = recorded[0].getName().substring(0, recorded[0].getName().length() - 2);
        for (int i = 0; i < 3; i++) {
            byte[] picture = PictureCamera.taken.get(i);
            // Rules out an empty or near-empty picture being matched against an empty file.
            assertTrue(picture.length > 1024);
            assertArrayEquals(picture, Files.readAllBytes(new File(frames, base + String.format("%05d", i + 1) + ".jpg").toPath()));
        }
    }
}
