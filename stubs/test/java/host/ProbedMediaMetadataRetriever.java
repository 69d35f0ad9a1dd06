/*
 * Imitates Android's MediaMetadataRetriever by running ffprobe once in setDataSource and keeping
 * its format object, the first audio stream and the first video stream that is not attached cover
 * art; extractMetadata answers only from those fields, and getFrameAtTime runs ffmpeg through run,
 * which returns a command's whole standard output.
 */
package host;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the phone's media decoder under Robolectric, which knows no file: the metadata is
 * read from the file with Debian's ffprobe, and frames are decoded with Debian's ffmpeg.
 */
@Implements(MediaMetadataRetriever.class)
public class ProbedMediaMetadataRetriever {
    private String path;
    private JSONObject format;
    private JSONObject video;
    private JSONObject audio;

    @Implementation
    protected void setDataSource(String path) {
        if (!new File(path).isFile()) {
            throw new IllegalArgumentException("No file: " + path);
        }
        JSONObject probe = probe(path);
        if (probe == null) {
            throw new RuntimeException("setDataSource failed: " + path);
        }
        this.path = path;
        format = probe.optJSONObject("format");
        video = null;
        audio = null;
        JSONArray streams = probe.optJSONArray("streams");
        for (int i = 0; streams != null && i < streams.length(); i++) {
            JSONObject stream = streams.optJSONObject(i);
            boolean picture = stream.optJSONObject("disposition") != null && stream.optJSONObject("disposition").optInt("attached_pic") == 1;
            if ("video".equals(stream.optString("codec_type")) && !picture && video == null) video = stream;
            if ("audio".equals(stream.optString("codec_type")) && audio == null) audio = stream;
        }
    }

    @Implementation
    protected void setDataSource(Context context, Uri uri) {
        // A content Uri is passed on as its text, so it fails the file check with
        // IllegalArgumentException, unlike Android, which opens it through the context's
        // ContentResolver; the context goes unused here.
        setDataSource(uri.getScheme() == null || "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString());
    }

    /**
     * ffprobe's view of the file's format and streams, or null when it reads no media.
     */
    public static JSONObject probe(String path) {
        try {
            JSONObject probe = new JSONObject(new String(run("ffprobe", "-v", "error", "-print_format", "json",
                    "-show_format", "-show_streams", path), "UTF-8"));
            return probe.optJSONObject("format") == null ? null : probe;
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    public static byte[] run(String... command) throws IOException {
        Process process = new ProcessBuilder(command).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            byte[] buf = new byte[8192];
            for (int len; (len = in.read(buf)) > 0; ) {
                out.write(buf, 0, len);
            }
        }
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return out.toByteArray();
    }

    @Implementation
    protected String extractMetadata(int keyCode) {
        if (format == null) {
            return null;
        }
        String name = format.optString("format_name");
        switch (keyCode) {
            case MediaMetadataRetriever.METADATA_KEY_DURATION:
                // ffprobe reads a picture as an image2 or *_pipe format, to which a phone gives no length.
                boolean still = name.equals("image2") || name.endsWith("_pipe");
                return format.has("duration") && !still ? String.valueOf(Math.round(format.optDouble("duration") * 1000)) : null;
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                return video == null ? null : String.valueOf(video.optInt("width"));
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                return video == null ? null : String.valueOf(video.optInt("height"));
            case MediaMetadataRetriever.METADATA_KEY_BITRATE:
                return format.optString("bit_rate", null);
            case MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO:
                return video == null ? null : "yes";
            case MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO:
                return audio == null ? null : "yes";
            case MediaMetadataRetriever.METADATA_KEY_MIMETYPE:
                if (name.contains("mp4")) return video == null ? "audio/mp4" : "video/mp4";
                if (name.contains("mp3")) return "audio/mpeg";
                if (name.contains("webm")) return video == null ? "audio/webm" : "video/webm";
                return null;
            default:
                return null;
        }
    }

    /**
     * The first frame.
     */
    @Implementation
    protected Bitmap getFrameAtTime() {
        if (video == null) {
            return null;
        }
        try {
            byte[] png = run("ffmpeg", "-v", "error", "-i", path,
                    "-frames:v", "1", "-f", "image2pipe", "-vcodec", "png", "-");
            return png.length == 0 ? null : BitmapFactory.decodeByteArray(png, 0, png.length);
        } catch (IOException e) {
            return null;
        }
    }

    @Implementation
    protected void release() {
        format = null;
    }
}
