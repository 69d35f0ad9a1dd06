/*
 * Robolectric tests for the shared helpers and the code that uses them: subtitle and progress
 * times, splitting a time-lapse source into numbered JPEG frames, reading FIT records, the bitmap
 * cache, and finding a clip's FIT file by its base name. One test changes the default time zone,
 * and restoreZone resets it after every test.
 */
package com.belleria.video.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.belleria.video.Clips;
import com.belleria.video.VideoApplication;
import com.belleria.video.data.FitOverlayData;
import com.belleria.video.subtitle.SubtitleMaker;
import com.belleria.video.x5econnect.FileToImage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    /**
     * Captured when the test instance is built, so restoreZone can put back whatever zone the JVM
     * had and later tests do not run in Shanghai time.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void subtitleAndProgressTimesAreHundredthsFromZeroInAnyZone() throws IOException {
        // A zone eight hours from UTC exposes any formatting in local time: a start of zero would
        // print as 08:00:00.00 instead of 00:00:00.00.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        SubtitleMaker maker = new SubtitleMaker(VideoApplication.mContext, new FitOverlayData(), 65330, "title");
        maker.writeTitle("Ride", false);
        String ass = new String(Files.readAllBytes(maker.CreateSubtile().toPath()), StandardCharsets.UTF_8);
        // 65330 ms is 1 min 5.33 s, so the title's dialogue line must end at 00:01:05.33 in
        // hundredths.
        assertTrue(ass, ass.contains("Dialogue: 0,00:00:00.00,00:01:05.33,"));

        // Parsing reverses the formatting: 4 s plus 50 hundredths is 4500 ms, and 1 h 2 min 3.99 s
        // is 3600000 + 120000 + 3990 = 3723990 ms.
        assertEquals(4500, Utils.getTimestamp("00:00:04.50", "HH:mm:ss.SS"));
        assertEquals(3723990, Utils.getTimestamp("01:02:03.99", "HH:mm:ss.SS"));
    }

    @Test
    public void timeLapseFramesAreNamedAfterTheSourceWithoutItsFrameCount() throws IOException {
        File source = new File(FileManager.getTLSourceFolder(), "tl0001.0003");
        source.getParentFile().mkdirs();
        byte[][] frames = {new byte[3000], new byte[600], new byte[1500]};
        frames[0][0] = 1;
        frames[1][599] = 7;
        frames[2][1499] = 9;
        // For each frame, the source holds its byte count as an eight-byte big-endian long,
        // followed by the frame bytes. A marker byte at a different offset in each frame lets the
        // checks tell the frames apart.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(source))) {
            for (byte[] frame : frames) {
                out.writeLong(frame.length);
                out.write(frame);
            }
        }
        File folder = FileManager.createTLTempFolder(Utils.getNameWithOutExt(source.getName()));
        new FileToImage(source, folder);

        // Each frame name is the source base name followed by a five-digit counter that starts at
        // 1, so frame 1 of tl0001 is tl000100001.jpg.
        assertArrayEquals(frames[0], Files.readAllBytes(new File(folder, "tl000100001.jpg").toPath()));
        assertArrayEquals(frames[1], Files.readAllBytes(new File(folder, "tl000100002.jpg").toPath()));
        assertArrayEquals(frames[2], Files.readAllBytes(new File(folder, "tl000100003.jpg").toPath()));
        // The source extension carries the frame count: "0003" parses to 3, and replacing the
        // extension drops it completely.
        assertEquals(3, Integer.parseInt(Utils.getExtension(source.getName())));
        assertEquals("tl0001.jpg", Utils.replaceExtension(source.getName(), ".jpg"));
    }

    @Test
    public void fitRecordsGiveAltitudeTemperatureAndPosition() {
        FitOverlayData data = new FitOverlayData();
        assertTrue(data.OpenFileDecoder(Clips.fit(new File(FileManager.getFitFolder(), "ride.fit"), 3).getPath(), 0, 3000));
        // Each check allows a small delta, so float rounding in the decoded values does not fail
        // it.
        assertEquals(120f, data.readAltitude().get(0).getValue(), 0.5f);
        assertEquals(21f, data.readTempture().get(0).getValue(), 0.5f);
        assertEquals(45.0, data.readLogPos().get(0).getValue().latitude, 0.001);
    }

    @Test
    public void aBitmapPutAgainReplacesTheCachedOne() {
        BitmapCache cache = new BitmapCache();
        Bitmap red = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        Bitmap blue = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
        cache.putBitmapCache("clip", red);
        cache.putBitmapCache("clip", blue);
        // Only the second bitmap is 3 pixels wide, so the later put replaced the first under the
        // same key.
        assertEquals(3, cache.getBitmapCache("clip").getWidth());
    }

    @Test
    public void fitFileIsFoundByTheClipsBaseNameOnly() throws IOException {
        File fit = new File(FileManager.getFitFolder(), "clip0001.fit");
        assertTrue(fit.createNewFile());

        assertEquals(fit.getAbsolutePath(), Utils.queryFitFilePath(Utils.getNameWithOutExt("clip0001.mp4")));
        // The lookup needs the exact base name: a name with no file and a bare prefix of an
        // existing name both give null.
        assertNull(Utils.queryFitFilePath("clip0002"));
        assertNull(Utils.queryFitFilePath("clip"));
    }
}
