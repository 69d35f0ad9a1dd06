/*
 * Robolectric checks of the main screen: what start-up shows and which leftover files it removes,
 * the confirmation before closing on back, the drawer items that open the settings screens, and
 * closing when storage permission is refused. Each test gets its activity from Phone.start; the
 * first test creates its files before that call because the clean-up runs during start.
 */
package com.belleria.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.widget.Button;
import android.widget.TextView;

import com.belleria.video.common.FileManager;
import com.belleria.video.setting.AudioSettingActivity;
import com.belleria.video.setting.ConnectX5eSettingActivity;
import com.belleria.video.setting.NewPersonalSettingActivity;
import com.belleria.video.setting.OtherSettingActivity;
import com.belleria.video.setting.VideoSettingSharedPreferences;

import host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void startShowsTheTabsAndVersionAndClearsWhatOldVersionsLeft() throws Exception {
        // Created before start so the start-up sweep has a time-lapse folder, a log file and a
        // frame folder to remove; each creation is asserted so a missing parent folder fails here
        // instead of the later exists checks passing falsely.
        File oldTimeLapse = new File(FileManager.getRootFolder(), "tl0001.0030");
        assertTrue(oldTimeLapse.mkdirs());
        File oldLog = new File(FileManager.getLogFolder(), "video.log");
        assertTrue(oldLog.createNewFile());
        File frames = new File(FileManager.getTLJpegFolder(), "tl0001");
        assertTrue(frames.mkdirs());

        MainActivity activity = Phone.start(true);

        List<String> texts = Phone.texts(activity.getWindow().getDecorView());
        // containsAll rather than equals, because the decor view holds more texts than these four;
        // the message prints the full list on failure.
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Clips", "Workshop", "My videos", "Nothing here yet")));
        assertEquals("My videos", activity.getToolbarTitle().getText().toString());
        assertEquals("Version 1.0.0.033", ((TextView) activity.findViewById(R.id.versionTV)).getText().toString());
        assertFalse(oldTimeLapse.exists());
        assertFalse(oldLog.exists());
        assertFalse(frames.exists());
        // Start also stores the app version number in the settings preferences.
        assertEquals(100033, VideoSettingSharedPreferences.readAppVersion(activity));
    }

    @Test
    public void backAsksBeforeClosing() {
        MainActivity activity = Phone.start(true);
        activity.onBackPressed();
        Phone.idle();
        // Idling first lets the fragment transaction commit, so the dialog can be found under its
        // "Dialog" tag.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Dialog");
        assertEquals("Close the app?", ((TextView) dialog.getDialog().findViewById(R.id.msg)).getText().toString());
        // Showing the dialog alone must leave the activity running; only the confirm button closes
        // it.
        assertFalse(activity.isFinishing());

        ((Button) dialog.getDialog().findViewById(R.id.confirm)).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void drawerOpensTheSettingsScreens() {
        MainActivity activity = Phone.start(true);
        NavigationView drawer = (NavigationView) activity.findViewById(R.id.navigation_view);
        // items and screens are paired by index: the menu item at position i must start the
        // activity class at position i.
        int[] items = {R.id.device_connect_setting, R.id.audio_setting, R.id.personal_setting, R.id.other_setting};
        Class<?>[] screens = {ConnectX5eSettingActivity.class, AudioSettingActivity.class,
                NewPersonalSettingActivity.class, OtherSettingActivity.class};
        for (int i = 0; i < items.length; i++) {
            drawer.getMenu().performIdentifierAction(items[i], 0);
            // getNextStartedActivity takes the intent off the application's queue, so each pass
            // sees only the launch from its own menu item.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void refusedStoragePermissionClosesTheApp() {
        // Started with false, the test expects a toast about the storage permission and the
        // activity finishing.
        MainActivity activity = Phone.start(false);
        assertEquals("Storage permission is required.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
