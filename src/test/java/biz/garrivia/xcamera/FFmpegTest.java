/*
 * Runs FFmpeg's public calls under Robolectric on files made by the host's ffmpeg binary. Each
 * call must return true, and each output's length is then checked by probing the file.
 */
package biz.garrivia.xcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.belleria.video.Clips;

import host.ProbedMediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FFmpegTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Duration in seconds from the probe's format section. optDouble gives NaN when the field is
     * missing, which fails the assertEquals.
     */
    private static double seconds(File video) {
        return ProbedMediaMetadataRetriever.probe(video.getPath()).optJSONObject("format").optDouble("duration");
    }

    @Test
    public void thePublicCallsRunFfmpegAndGiveTheirResults() throws Exception {
        assertTrue(FFmpeg.isFFmpegSupported(context));

        File work = context.getCacheDir();
        File clip = Clips.make(work, "clip.mp4", 1280, 720, 2, System.currentTimeMillis());
        File frames = new File(work, "frames");
        frames.mkdirs();
        // Twenty test-pattern frames as f001.jpg onwards. burnImagesIntoVideo reads them back
        // through the same %03d pattern.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=640x360:rate=1",
                "-frames:v", "20", new File(frames, "f%03d.jpg").getPath()).start();
        assertEquals(0, ffmpeg.waitFor());
        File fromImages = new File(work, "images.mp4");
        assertTrue(FFmpeg.burnImagesIntoVideo(context, 10, new File(frames, "f%03d.jpg").getPath(), fromImages.getPath()));
        // Twenty frames at 10 frames per second give 2.0 s, within 0.2 s.
        assertEquals(2.0, seconds(fromImages), 0.2);

        File ass = new File(work, "title.ass");
        Files.copy(context.getAssets().open("sample.ass"), ass.toPath());
        File subtitled = new File(work, "subtitled.mp4");
        // The source clip is 2 s long, so this output and the ones below must keep that length.
        assertTrue(FFmpeg.burnSubtitlesIntoVideo(context, clip, ass, subtitled));
        assertEquals(2.0, seconds(subtitled), 0.2);

        File titled = new File(work, "titled.mp4");
        // The text holds an apostrophe and a colon, both of which carry meaning in ffmpeg filter
        // options.
        assertTrue(FFmpeg.drawtextIntoVideo(context, clip, "Bob's ride 10:30", titled));
        assertEquals(2.0, seconds(titled), 0.2);

        File overlapped = new File(work, "overlapped.mp4");
        assertTrue(FFmpeg.overlapTest(context, clip, "0:42", "12.5", "Bob's ride", overlapped));
        assertEquals(2.0, seconds(overlapped), 0.2);
    }
}
