/*
 * Robolectric tests of the settings screens. They cover audio track choice and preview, the
 * personal title, date overlay and logo (on the newer and the older screen), the preference keys,
 * the privacy and terms pages, the privacy-policy gate at launch, the custom dialog activity and
 * the transcode track picker. Most tests reach a screen through the main activity's drawer or
 * build it directly, drive it by clicks and activity results, and then read back what
 * VideoSettingSharedPreferences saved.
 */
package com.belleria.video.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belleria.video.Clips;
import com.belleria.video.MainActivity;
import com.belleria.video.PrivacyPolicyActivity;
import com.belleria.video.R;
import com.belleria.video.common.FileManager;
import com.belleria.video.ui.CustomDialogActivity;

import host.Phone;
import host.ProbedMediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The Robolectric application, used for preferences, resources and the content resolver; every
     * test sees a fresh one.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Fires the drawer item, then builds the activity the click started. The screen is laid out so
     * that ListView rows exist as children for the tests to click.
     */
    private Activity openFromDrawer(MainActivity main, int item) throws Exception {
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(item, 0);
        Activity screen = Phone.openStarted();
        Phone.layout(screen);
        return screen;
    }

    /**
     * Gives a picked file a content Uri backed by a MediaStore row whose DATA column holds the
     * file path. This is the form of Uri the audio screen gets back from its document picker.
     */
    private Uri mediaStoreRow(File file) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        return context.getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
    }

    /**
     * Needs the screen to have already started a pick request; that comes from clicking the logo
     * row's edit view or the older screen's add-logo button just before.
     */
    private static void pickLogo(Activity personal) throws Exception {
        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/logo.png");
        picture.getParentFile().mkdirs();
        // Writes a real single-frame 300x300 PNG with the ffmpeg command line, so the screen has a
        // readable picture to copy.
        ProbedMediaMetadataRetriever.run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "color=c=red:s=300x300", "-frames:v", "1", picture.getPath());
        Intent pick = shadowOf(personal).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Answers the pending pick with RESULT_OK and a file Uri, as a gallery would.
        shadowOf(personal).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    }

    /**
     * A row counts as previewing when its play icon is in the selected state; the row must be laid
     * out for getChildAt to return it.
     */
    private static boolean playing(ListView list, int row) {
        return list.getChildAt(row).findViewById(R.id.iv_play_icon).isSelected();
    }

    @Test
    public void presetTracksPreviewAnOwnTrackJoinsAndBackSavesTheChoice() throws Exception {
        // a saved own track with no length is not listed, and the first track is chosen instead
        File noLength = new File(FileManager.getVideoProcessFolder(), "empty.m4a");
        noLength.getParentFile().mkdirs();
        assertTrue(noLength.createNewFile());
        // Position 5 is one past the five preset rows, and is where an own track is listed; a
        // length of 0 marks it as having none.
        VideoSettingSharedPreferences.writeCustomAudio(context, noLength.getPath(), 0);
        VideoSettingSharedPreferences.writeAudioSetting(context, noLength.getPath(), 5, 0);
        Activity audio = openFromDrawer(Phone.start(true), R.id.audio_setting);
        ListView list = (ListView) audio.findViewById(R.id.listView);
        // Only the five presets are listed, and row 0 previews because the saved track was
        // rejected.
        assertEquals(5, list.getAdapter().getCount());
        assertTrue(playing(list, 0));
        File summit = new File(FileManager.getVideoProcessFolder(), "Summit.mp3");
        // The preset files sit in the video process folder as real audio; Summit.mp3 probes at
        // about 120 s.
        assertEquals(120.0, ProbedMediaMetadataRetriever.probe(summit.getPath()).optJSONObject("format").optDouble("duration"), 0.5);

        // A second click on the same row stops its preview, so selection toggles rather than
        // moving.
        list.performItemClick(list.getChildAt(3), 3, 3);
        Phone.layout(audio);
        assertTrue(playing(list, 3));
        list.performItemClick(list.getChildAt(3), 3, 3);
        Phone.layout(audio);
        assertFalse(playing(list, 3));

        // A 3-second clip stands in as the user's own audio, so its length can be checked later in
        // milliseconds.
        File own = Clips.make(new File(Environment.getExternalStorageDirectory(), "Music"), "own.m4a", 1280, 720, 3, 0);
        shadowOf(audio).clickMenuItem(R.id.menu_checked_music);
        Intent pick = shadowOf(audio).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // The picked file comes back as a MediaStore content Uri, not a file Uri, so the screen
        // must resolve it to a path.
        shadowOf(audio).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(mediaStoreRow(own)));
        Phone.layout(audio);
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("own.m4a", ((TextView) list.getChildAt(5).findViewById(R.id.checkedtv)).getText().toString());

        // Back saves the choice: the own track's path, row position 5 and its length, about 3000
        // ms give or take 100.
        audio.onBackPressed();
        assertEquals(own.getPath(), VideoSettingSharedPreferences.readAudioPath(audio));
        assertEquals(5, VideoSettingSharedPreferences.readAudioPosition(audio));
        assertEquals(3000, VideoSettingSharedPreferences.readAudioDuration(audio), 100);
    }

    @Test
    public void personalTitleAndLogoReachTheWorkshopAndResetRestoresDefaults() throws Exception {
        Phone.start(true);
        // Built directly rather than from the drawer, so the test holds the controller and can
        // pause and resume the screen itself.
        ActivityController<NewPersonalSettingActivity> screen = Robolectric.buildActivity(NewPersonalSettingActivity.class).setup();
        NewPersonalSettingActivity personal = screen.get();
        Phone.layout(personal);
        ListView rows = (ListView) personal.findViewById(R.id.listView);

        // Row 0 edits the title through an AlertDialog with a text field; row 1 toggles the date
        // overlay; row 2's edit view starts the logo pick.
        rows.getChildAt(0).findViewById(R.id.tv_edit).performClick();
        AlertDialog edit = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) edit.findViewById(R.id.userinput)).setText("Sunday ride");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle();
        rows.getChildAt(1).performClick();
        Phone.layout(personal);
        assertFalse(((CheckBox) rows.getChildAt(1).findViewById(R.id.checkBox)).isChecked());

        rows.getChildAt(2).findViewById(R.id.tv_edit).performClick();
        pickLogo(personal);
        // The assertions below run only after pause, which is where this test expects the screen
        // to have written its preferences.
        screen.pause();

        assertEquals("Sunday ride", VideoSettingSharedPreferences.readPersonalTitle(personal));
        assertFalse(VideoSettingSharedPreferences.readHasDateOverlay(personal));
        // The picked picture is copied to mylogo.png in the video process folder.
        assertTrue(new File(FileManager.getVideoProcessFolder(), "mylogo.png").isFile());
        // A fresh main activity must show the saved title and hide the date view once the personal
        // logo is added, proving the workshop reads these settings.
        MainActivity again = Phone.start(true);
        again.findViewById(R.id.add_personal_logo).performClick();
        assertEquals("Sunday ride", ((TextView) again.findViewById(R.id.tv_personal_title)).getText().toString());
        assertEquals(android.view.View.GONE, again.findViewById(R.id.tv_video_date).getVisibility());

        screen.resume();
        rows.getChildAt(2).findViewById(R.id.tv_edit).performClick();
        pickLogo(personal);
        // The reset menu item restores defaults: title and logo go back to "NONE", and the date
        // overlay is turned back on.
        shadowOf(personal).clickMenuItem(R.id.menu_default);
        screen.pause();
        assertEquals("NONE", VideoSettingSharedPreferences.readPersonalTitle(personal));
        assertEquals("NONE", VideoSettingSharedPreferences.readPersonalLogo(personal));
        assertTrue(VideoSettingSharedPreferences.readHasDateOverlay(personal));
    }

    @Test
    public void theOlderPersonalScreenSavesTheSameTitle() throws Exception {
        PersonalSettingActivity personal = Robolectric.buildActivity(PersonalSettingActivity.class).setup().get();
        personal.findViewById(R.id.editButton).performClick();
        ((EditText) personal.findViewById(R.id.et_mytitle)).setText("   ");
        personal.findViewById(R.id.saveButton).performClick();
        assertEquals("My title", ((TextView) personal.findViewById(R.id.tv_mytitle)).getText().toString());

        personal.findViewById(R.id.editButton).performClick();
        ((EditText) personal.findViewById(R.id.et_mytitle)).setText("Hill climb");
        personal.findViewById(R.id.saveButton).performClick();
        assertEquals("Hill climb", VideoSettingSharedPreferences.readPersonalTitle(personal));

        personal.findViewById(R.id.editButton).performClick();
        personal.findViewById(R.id.iv_add_logo).performClick();
        pickLogo(personal);
        // Resetting after a pick drops the picked logo as well, and save then writes "NONE".
        shadowOf(personal).clickMenuItem(R.id.menu_default);
        personal.findViewById(R.id.saveButton).performClick();
        assertEquals("NONE", VideoSettingSharedPreferences.readPersonalLogo(personal));
    }

    @Test
    public void theVideoHashKeepsOffTheAssetsVersion() {
        VideoSettingSharedPreferences.writeAssetsFileMapping(context, "7");
        // Writing the video hash must leave the assets version unchanged, so the two values cannot
        // share a preference key.
        VideoSettingSharedPreferences.writeVideoHashMap(context, "a1b2");
        assertEquals("7", VideoSettingSharedPreferences.readAssetsFileVersion(context));
    }

    @Test
    public void privacyAndTermsRowsOpenTheirPages() throws Exception {
        Activity other = openFromDrawer(Phone.start(true), R.id.other_setting);
        ListView rows = (ListView) other.findViewById(R.id.listView);
        // Row 0 opens the privacy policy page and row 1 the terms page, each as an ACTION_VIEW
        // intent.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        Intent policy = shadowOf(other).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("https://www.vendor.example/us/policy", policy.getDataString());
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        assertEquals("https://www.vendor.example/us/terms", shadowOf(other).getNextStartedActivity().getDataString());
    }

    @Test
    public void thePrivacyPolicyComesFirstUntilItIsAgreed() {
        MainActivity declined = Phone.launch();
        // Declining the policy closes the app and leaves the agreed flag false.
        Phone.answerPolicy(declined, false);
        assertTrue(declined.isFinishing());
        assertFalse(context.getSharedPreferences(PrivacyPolicyActivity.PREFERENCES_PRIVACY_SETTING, Context.MODE_PRIVATE)
                .getBoolean(PrivacyPolicyActivity.PREFERENCES_KEY_PRIVACY_POLICY, false));

        MainActivity agreed = Phone.launch();
        // peek leaves the intent queued, so the policy screen can be built from it here and the
        // same request can still be answered below.
        Intent policy = shadowOf(agreed).peekNextStartedActivityForResult().intent;
        PrivacyPolicyActivity screen = Robolectric.buildActivity(PrivacyPolicyActivity.class, policy).setup().get();
        assertTrue(((TextView) screen.findViewById(R.id.policy_content1)).getText().toString().contains("Privacy Policy"));
        Phone.answerPolicy(agreed, true);
        // Permissions are granted after agreeing, so the activity must stay open once the main
        // looper runs.
        Phone.answerPermissions(agreed, true);
        Phone.idle();
        assertFalse(agreed.isFinishing());
        assertTrue(context.getSharedPreferences(PrivacyPolicyActivity.PREFERENCES_PRIVACY_SETTING, Context.MODE_PRIVATE)
                .getBoolean(PrivacyPolicyActivity.PREFERENCES_KEY_PRIVACY_POLICY, false));
        MainActivity again = Phone.launch();
        // Drains everything the relaunch started for a result: with the flag saved, none of those
        // launches may be the policy screen.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(again).getNextStartedActivityForResult()) != null; ) {
            assertFalse(String.valueOf(next.intent.getComponent()).contains("PrivacyPolicyActivity"));
        }
    }

    @Test
    public void theDialogOpensWithItsExtrasAndTheTranscodeScreenSavesAPickedTrack() {
        // The dialog activity reads its title and message from these two extras.
        Intent ask = new Intent(context, CustomDialogActivity.class)
                .putExtra("extra_param_dialog_title", "Camera").putExtra("extra_param_dialog_message", "Connect now?");
        CustomDialogActivity dialog = Robolectric.buildActivity(CustomDialogActivity.class, ask).setup().get();
        assertEquals("Connect now?", ((TextView) dialog.findViewById(R.id.msg)).getText().toString());
        assertEquals("OK", ((TextView) dialog.findViewById(R.id.confirm)).getText().toString());
        dialog.findViewById(R.id.confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());

        ActivityController<TranscodeSettingActivity> unchosen = Robolectric.buildActivity(TranscodeSettingActivity.class).setup();
        // Confirming with no track chosen still closes the screen; the activity is then torn down
        // so it doesn't linger into the next check.
        shadowOf(unchosen.get()).clickMenuItem(R.id.menu_checked_music);
        assertTrue(unchosen.get().isFinishing());
        unchosen.pause().stop().destroy();

        TranscodeSettingActivity transcode = Robolectric.buildActivity(TranscodeSettingActivity.class).setup().get();
        assertEquals("Video settings", ((TextView) transcode.findViewById(R.id.toolbar_title)).getText().toString());
        ListView list = (ListView) Phone.layout(transcode).findViewById(R.id.listView);
        assertEquals(5, list.getAdapter().getCount());
        list.performItemClick(list.getChildAt(2), 2, 2);
        Phone.layout(transcode);
        assertTrue(playing(list, 2));
        shadowOf(transcode).clickMenuItem(R.id.menu_checked_music);
        // The saved path is the process folder plus the third name in settings_default_audio,
        // which matches row 2.
        String track = context.getResources().getStringArray(R.array.settings_default_audio)[2];
        assertEquals(new File(FileManager.getVideoProcessFolder(), track).getPath(), VideoSettingSharedPreferences.readAudioPath(context));
        assertEquals(2, VideoSettingSharedPreferences.readAudioPosition(context));
        // 110000 ms is the stored length of that preset track.
        assertEquals(110000L, VideoSettingSharedPreferences.readAudioDuration(context));
        assertTrue(transcode.isFinishing());
    }
}
