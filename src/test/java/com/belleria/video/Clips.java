package com.belleria.video;

import com.garmin.fit.DateTime;
import com.garmin.fit.FileEncoder;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.Fit;
import com.garmin.fit.Manufacturer;
import com.garmin.fit.RecordMesg;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Media for the tests: clips that Debian's ffmpeg makes, and FIT files that the FIT SDK writes.
 */
public class Clips {

    /**
     * A clip of ffmpeg's test pattern and a tone, last modified at the given time.
     */
    public static File make(File folder, String name, int width, int height, int seconds, long modified)
            throws IOException, InterruptedException {
        folder.mkdirs();
        File clip = new File(folder, name);
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-y",
                "-f", "lavfi", "-i", "testsrc=size=" + width + "x" + height + ":rate=5",
                "-f", "lavfi", "-i", "sine=frequency=440",
                "-t", String.valueOf(seconds), "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p",
                "-c:a", "aac", clip.getPath()).inheritIO().start();
        if (ffmpeg.waitFor() != 0) {
            throw new IOException("ffmpeg could not make " + clip);
        }
        clip.setLastModified(modified);
        return clip;
    }

    /**
     * A FIT activity with one record a second: heart rate, speed, cadence and power.
     */
    public static File fit(File file, int seconds) {
        file.getParentFile().mkdirs();
        FileEncoder encoder = new FileEncoder(file, Fit.ProtocolVersion.V1_0);
        long start = new Date().getTime();
        FileIdMesg id = new FileIdMesg();
        id.setType(com.garmin.fit.File.ACTIVITY);
        id.setManufacturer(Manufacturer.DEVELOPMENT);
        id.setTimeCreated(new DateTime(new Date(start)));
        encoder.write(id);
        for (int i = 0; i < seconds; i++) {
            RecordMesg record = new RecordMesg();
            record.setTimestamp(new DateTime(new Date(start + i * 1000L)));
            record.setHeartRate((short) (100 + i));
            record.setSpeed(5f + i);
            record.setCadence((short) 80);
            record.setPower(150 + i);
            encoder.write(record);
        }
        encoder.close();
        return file;
    }
}
