package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belleria.video.MainActivity;
import com.belleria.video.PrivacyPolicyActivity;
import com.belleria.video.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The phone that the app runs on under Robolectric: it starts the launcher activity as the user
 * taps the icon, answers the privacy policy and the storage permission dialog, lets the app's queued work run, opens the
 * screens the app starts, and shows what is on a screen.
 */
public class Phone {

    /**
     * Starts the app and answers what it asks first: the privacy policy, agreed, and the storage
     * permission.
     */
    public static MainActivity start(boolean allowStorage) {
        MainActivity activity = launch();
        answerPolicy(activity, true);
        answerPermissions(activity, allowStorage);
        idle();
        return activity;
    }

    /**
     * The user taps the app's icon; the screens started before are gone.
     */
    public static MainActivity launch() {
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    /**
     * The user's answer on the privacy policy screen that the app shows first, if it shows it.
     */
    public static void answerPolicy(Activity activity, boolean agree) {
        ShadowActivity.IntentForResult request = shadowOf(activity).peekNextStartedActivityForResult();
        if (request == null || request.intent.getComponent() == null
                || !PrivacyPolicyActivity.class.getName().equals(request.intent.getComponent().getClassName())) {
            return;
        }
        shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, request.intent).setup().get();
        policy.findViewById(agree ? R.id.agree : R.id.not_agree).performClick();
        shadowOf(activity).receiveResult(request.intent, shadowOf(policy).getResultCode(), shadowOf(policy).getResultIntent());
    }

    /**
     * The user's answer to the permission dialog that the activity shows, if it shows one.
     */
    public static void answerPermissions(Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            return;
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /**
     * Runs what the app has queued for the main thread, until it is quiet.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The next screen that the app started, passing over the system's own (the permission dialog);
     * null when there is none.
     */
    public static Intent nextStarted() {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }

    /**
     * Opens the screen that the app started next, with the intent it was started with.
     */
    @SuppressWarnings("unchecked")
    public static Activity openStarted() throws ClassNotFoundException {
        Intent intent = nextStarted();
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Lays the activity's window out on a screen of 720 x 1280 pixels.
     */
    public static View layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        return root;
    }

    /**
     * Draws the activity's window as a phone of 720 x 1280 pixels shows it.
     */
    public static void screenshot(Activity activity, File png) throws IOException {
        View root = layout(activity);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * The texts that the view shows, in the order of the view tree.
     */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
