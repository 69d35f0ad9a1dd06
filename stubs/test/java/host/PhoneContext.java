package host;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the phone's system services under Robolectric.
 * Services: Robolectric only records started services (a foreground start comes here through
 * startService); here a started service is created once and gets each start on the main thread,
 * as on the phone, until it stops itself (StoppingService) and is destroyed.
 * Storage: Robolectric gives each test a new external storage folder, while the app keeps paths
 * in static fields that outlive a test in Robolectric's one process; here the app's external
 * files are in one folder for the whole run, which TestVideoApplication empties for each test.
 */
@Implements(className = "android.app.ContextImpl")
public class PhoneContext extends ShadowContextImpl {
    private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private static int lastStartId;
    private static File storage;

    @Implementation
    @Override
    protected File getExternalFilesDir(String type) {
        try {
            if (storage == null) {
                storage = Files.createTempDirectory("phone-storage").toFile();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        File files = new File(storage, "Android/data/" + RuntimeEnvironment.getApplication().getPackageName() + "/files");
        File dir = type == null ? files : new File(files, type);
        dir.mkdirs();
        return dir;
    }

    @Resetter
    public static void resetServices() {
        running.clear();
        lastStartId = 0;
    }

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        ComponentName name = super.startService(service);
        run(service);
        return name;
    }

    private static void run(final Intent intent) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            @SuppressWarnings("unchecked")
            public void run() {
                Class<? extends Service> type;
                try {
                    type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                ServiceController<? extends Service> controller = running.get(type);
                if (controller == null) {
                    controller = Robolectric.buildService(type, intent).create();
                    running.put(type, controller);
                }
                controller.withIntent(intent).startCommand(0, ++lastStartId);
            }
        });
    }

    /**
     * Destroys the service on the main thread, if it still runs.
     */
    static void stop(final Service service) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ServiceController<? extends Service> controller = running.get(service.getClass());
                if (controller != null && controller.get() == service) {
                    running.remove(service.getClass());
                    controller.destroy();
                }
            }
        });
    }
}
