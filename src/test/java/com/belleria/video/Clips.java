package com.belleria.video;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import biz.garrivia.xcamera.RecSettings;

import com.garmin.fit.DateTime;
import com.garmin.fit.FileEncoder;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.Fit;
import com.garmin.fit.Manufacturer;
import com.garmin.fit.RecordMesg;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Media for the tests: clips that Debian's ffmpeg makes, and FIT files that the FIT SDK writes.
 */
public class Clips {

    /**
     * The six recorder folders of a camera or a phone, under root in the app's files.
     */
    public static RecSettings folders(Context context, String root) {
        RecSettings settings = new RecSettings();
        settings.load(context);
        File base = new File(context.getFilesDir(), root);
        settings.setVRNPath(new File(base, "VRN").getPath());
        settings.setVRRPath(new File(base, "VRR").getPath());
        settings.setVTRPath(new File(base, "VTR").getPath());
        settings.setVERPath(new File(base, "VER").getPath());
        settings.setFitPath(new File(base, "FIT").getPath());
        settings.setPhoPath(new File(base, "PHO").getPath());
        return settings;
    }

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
     * A time-lapse source as the camera records it: the frames of ffmpeg's test pattern as JPEGs,
     * each after its length in 8 bytes, in a file named name.frames, with its thumbnail.
     */
    public static File timeLapse(File folder, String name, int frames) throws IOException, InterruptedException {
        File pictures = Files.createTempDirectory("frames").toFile();
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=1280x720:rate=10",
                "-frames:v", String.valueOf(frames), new File(pictures, "%03d.jpg").getPath()).inheritIO().start();
        if (ffmpeg.waitFor() != 0) {
            throw new IOException("ffmpeg could not draw the frames");
        }
        folder.mkdirs();
        File source = new File(folder, name + "." + frames);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(source))) {
            for (int i = 1; i <= frames; i++) {
                byte[] jpeg = Files.readAllBytes(new File(pictures, String.format("%03d.jpg", i)).toPath());
                out.writeLong(jpeg.length);
                out.write(jpeg);
            }
        }
        Files.copy(new File(pictures, "001.jpg").toPath(), new File(folder, name + ".jpg").toPath());
        return source;
    }

    /**
     * A FIT activity with one record a second: heart rate, speed, cadence, power, altitude,
     * temperature and position.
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
            record.setAltitude(120f);
            record.setTemperature((byte) 21);
            record.setPositionLat((int) (45.0 / 180 * 2147483648.0));
            record.setPositionLong((int) (7.5 / 180 * 2147483648.0));
            encoder.write(record);
        }
        encoder.close();
        return file;
    }

    /**
     * The pages that the main screen's fragments hold.
     */
    public static List<Fragment> pages(FragmentActivity activity) {
        List<Fragment> pages = new ArrayList<>();
        for (Fragment holder : activity.getSupportFragmentManager().getFragments()) {
            pages.addAll(holder.getChildFragmentManager().getFragments());
        }
        return pages;
    }
}
