package host;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamera;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's camera under Robolectric, whose camera takes empty pictures: each
 * picture is a JPEG of the picture size that Debian's ffmpeg draws from its test pattern, one
 * frame further on each time, and it focuses at once. The pictures taken are kept in order in
 * taken.
 */
@Implements(Camera.class)
public class PictureCamera extends ShadowCamera {
    public static final List<byte[]> taken = new ArrayList<>();

    @RealObject
    private Camera camera;

    @Resetter
    public static void resetPictures() {
        taken.clear();
    }

    /**
     * The lens is in focus at once.
     */
    @Implementation
    @Override
    protected void autoFocus(Camera.AutoFocusCallback callback) {
        callback.onAutoFocus(true, camera);
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null) {
            shutter.onShutter();
        }
        if (jpeg != null) {
            byte[] picture = draw(camera.getParameters().getPictureSize(), taken.size());
            taken.add(picture);
            jpeg.onPictureTaken(picture, camera);
        }
    }

    private static byte[] draw(Camera.Size size, int frame) {
        try {
            return ProbedMediaMetadataRetriever.run("ffmpeg", "-v", "error", "-f", "lavfi",
                    "-i", "testsrc=size=" + size.width + "x" + size.height + ":rate=1",
                    "-vf", "select=eq(n\\," + frame + ")", "-frames:v", "1", "-f", "mjpeg", "-");
        } catch (IOException e) {
            throw new IllegalStateException("ffmpeg could not draw a picture", e);
        }
    }
}
