package host;

import com.belleria.video.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app as the phone does, from its launcher icon, and shows its first screen:
 * mvn -B -q test -Dtest=host.Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        MainActivity activity = Phone.start(true);
        File png = new File("target/screen.png");
        Phone.screenshot(activity, png);
        System.out.println("Screen: " + png.getAbsolutePath());
        for (String text : Phone.texts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
    }
}
