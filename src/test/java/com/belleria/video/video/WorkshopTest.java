/*
 * Exercises the workshop, where selected clips are joined into one finished video with optional
 * overlays, music or silence. Tests seed clips on disk and in the database with clip, start the
 * main screen, and send every clip across with sendAllClipsToTheWorkshop. They then trigger the
 * make menu and wait for the completion dialog. makeVideo and hasAudio read back the newest media
 * store entry and probe it, so results are judged by the real output's duration and streams. The
 * shared VideoGroup singleton is read directly to check which clips the workshop holds.
 */
package com.belleria.video.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import com.belleria.video.Clips;
import com.belleria.video.MainActivity;
import com.belleria.video.R;
import com.belleria.video.common.FileManager;
import com.belleria.video.data.VideoGroup;
import com.belleria.video.data.VideoItem;
import com.belleria.video.db.DbUtils;
import com.belleria.video.ffmpeg.FFmpeg;

import host.Phone;
import host.ProbedMediaMetadataRetriever;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WorkshopTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    /**
     * Writes a 1280x720 clip of the given length into the clip folder and a matching database row
     * with the duration in milliseconds; fit may be null, which leaves the row without a FIT path.
     */
    private void clip(String name, int seconds, File fit) throws Exception {
        File file = Clips.make(FileManager.getClipFolder(), name, 1280, 720, seconds, System.currentTimeMillis());
        DbUtils.insertVideo(context, new VideoItem.VideoBuilder(name, file.getPath(), file.length())
                .duration(seconds * 1000L).fitPath(fit == null ? null : fit.getPath()).width(1280).height(720)
                .lastModified(file.lastModified()).recorderType(1).status(0).build());
    }

    /**
     * First pager page of the given class; throws AssertionError when none matches.
     */
    private Fragment page(Class<?> type) {
        for (Fragment fragment : Clips.pages(activity)) {
            if (type.isInstance(fragment)) return fragment;
        }
        throw new AssertionError("no page " + type);
    }

    private void sendAllClipsToTheWorkshop() {
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(0);
        // Page 0 is selected, then idled and laid out so the grid's children exist before they are
        // pressed.
        Phone.idle();
        Phone.layout(activity);
        RecyclerView grid = (RecyclerView) page(MediaFragment.class).getView().findViewById(R.id.recyclerView);
        // Child 0 is not a clip cell: with two clips seeded, this loop over children 1 and 2 puts
        // exactly two clips in the workshop once the edit button sends the selection.
        for (int i = 1; i < grid.getChildCount(); i++) grid.getChildAt(i).performLongClick();
        page(MediaFragment.class).getView().findViewById(R.id.editButton).performClick();
        Phone.idle();
    }

    private DialogFragment waitForDialog() throws InterruptedException {
        // Up to 600 rounds of 100 ms looper time plus 100 ms real sleep, about a minute at most,
        // giving the background encoder time; returns as soon as a fragment tagged Dialog appears.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Dialog");
            if (dialog != null) return dialog;
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog");
    }

    @Test
    public void twoClipsWithOverlaysBecomeOneFinishedVideo() throws Exception {
        // Clip a has a 2-second FIT file for the overlays and clip b has none, so the join mixes
        // both cases.
        File fit = Clips.fit(new File(FileManager.getFitFolder(), "a.fit"), 2);
        clip("a.mp4", 2, fit);
        clip("b.mp4", 3, null);
        activity = Phone.start(true);
        // The converter must be idle before making starts.
        assertEquals(FFmpeg.Status.STOP, FFmpeg.getStatus());
        sendAllClipsToTheWorkshop();
        View workshop = page(WorkShopFragment.class).getView();
        // Turns on the heart-rate, speed and logo overlays; the heart-rate preview becoming
        // visible shows the toggle took effect.
        workshop.findViewById(R.id.add_hr_data).performClick();
        workshop.findViewById(R.id.add_speed).performClick();
        workshop.findViewById(R.id.add_personal_logo).performClick();
        assertEquals(View.VISIBLE, workshop.findViewById(R.id.iv_heartrate).getVisibility());

        // Starts making; the completion dialog appears only after the background encode, so
        // waitForDialog polls for it.
        shadowOf(activity).clickMenuItem(R.id.menu_transcoding);
        DialogFragment dialog = waitForDialog();
        assertEquals("Your video is ready. Play it now?", ((TextView) dialog.getDialog().findViewById(R.id.msg)).getText().toString());
        // The progress text must read 100% by the time the dialog shows.
        assertEquals("100%", ((TextView) workshop.findViewById(R.id.tv_loading_percentage)).getText().toString());

        // Sorting by _ID descending puts the newest media store row first, which is the video just
        // made.
        try (Cursor c = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media.DATA}, null, null, MediaStore.Video.Media._ID + " DESC")) {
            assertTrue(c.moveToFirst());
            double seconds = ProbedMediaMetadataRetriever.probe(c.getString(0)).optJSONObject("format").optDouble("duration");
            // 2 s + 3 s = 5 s expected, allowed 0.5 s either way.
            assertEquals(5.0, seconds, 0.5);
        }
        ((Button) dialog.getDialog().findViewById(R.id.confirm)).performClick();
        Phone.idle();
        // Confirming play switches the pager to page 2.
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
    }

    private JSONObject makeVideo() throws Exception {
        // Makes a video, dismisses the completion dialog with cancel, and probes the newest media
        // store entry; callers must have sent clips first, as each caller does.
        shadowOf(activity).clickMenuItem(R.id.menu_transcoding);
        DialogFragment dialog = waitForDialog();
        ((Button) dialog.getDialog().findViewById(R.id.cancel)).performClick();
        Phone.idle();
        try (Cursor c = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media.DATA}, null, null, MediaStore.Video.Media._ID + " DESC")) {
            assertTrue(c.moveToFirst());
            return ProbedMediaMetadataRetriever.probe(c.getString(0));
        }
    }

    private static boolean hasAudio(JSONObject probe) {
        // Walks the probe's streams array and reports whether any entry has codec_type audio.
        JSONArray streams = probe.optJSONArray("streams");
        for (int i = 0; i < streams.length(); i++) {
            if ("audio".equals(streams.optJSONObject(i).optString("codec_type"))) return true;
        }
        return false;
    }

    @Test
    public void ownMusicReplacesTheSoundAndMuteDropsIt() throws Exception {
        clip("a.mp4", 2, null);
        activity = Phone.start(true);
        sendAllClipsToTheWorkshop();
        page(WorkShopFragment.class).getView().findViewById(R.id.add_audio).performClick();
        // The toast confirms own music is on before the video is made.
        assertEquals("Own music on", ShadowToast.getTextOfLatestToast());
        JSONObject music = makeVideo();
        assertTrue(hasAudio(music));
        // Music must not change the length: the 2-second clip stays near 2 s.
        assertEquals(2.0, music.optJSONObject("format").optDouble("duration"), 0.5);

        // A second round with the same clip, this time with sound off.
        sendAllClipsToTheWorkshop();
        page(WorkShopFragment.class).getView().findViewById(R.id.mute).performClick();
        assertEquals("Sound off", ShadowToast.getTextOfLatestToast());
        JSONObject muted = makeVideo();
        // Muted output must contain no audio stream at all, while keeping the 2-second length.
        assertFalse(hasAudio(muted));
        assertEquals(2.0, muted.optJSONObject("format").optDouble("duration"), 0.5);
    }

    @Test
    public void anEmptyWorkshopOrAnUnsupportedFfmpegMakesNoVideo() throws Exception {
        activity = Phone.start(true);
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(1);
        // Page 1 holds the workshop, which is empty here, so making is refused with a toast.
        shadowOf(activity).clickMenuItem(R.id.menu_transcoding);
        assertEquals("Add clips to the workshop first.", ShadowToast.getTextOfLatestToast());

        // After this sample is placed and main restarted, the converter is expected to report
        // NOTSUPPORT and say so in a toast.
        Clips.make(FileManager.getVideoProcessFolder(), "sample.mp4", 640, 360, 1, System.currentTimeMillis());
        clip("a.mp4", 1, null);
        activity = Phone.start(true);
        assertEquals(FFmpeg.Status.NOTSUPPORT, FFmpeg.getStatus());
        assertEquals("This device does not support making videos.", ShadowToast.getTextOfLatestToast());
        sendAllClipsToTheWorkshop();
        // Clears the startup toast, so the next assertion proves the menu click itself raised the
        // same message.
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(R.id.menu_transcoding);
        assertEquals("This device does not support making videos.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPickedVideoJoinsTheWorkshopAndOtherFilesAreRefused() throws Exception {
        // A 2-second video and a text file are placed side by side in DCIM for the pick flow.
        File picked = Clips.make(new File(Environment.getExternalStorageDirectory(), "DCIM"), "ride.mp4", 1280, 720, 2, System.currentTimeMillis());
        File text = new File(picked.getParent(), "notes.txt");
        Files.write(text.toPath(), "not a video".getBytes());
        activity = Phone.start(true);
        Fragment workshop = page(WorkShopFragment.class);
        workshop.getView().findViewById(R.id.load_clip).performClick();
        // The load button starts a pick activity for a result; only its action is checked, and the
        // result is then delivered directly.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // Request code 1000 with RESULT_OK hands the fragment a media store URI as a picker
        // result; the text file's row is refused with a toast.
        workshop.onActivityResult(1000, Activity.RESULT_OK, new Intent().setData(mediaStoreRow(text)));
        assertEquals("This file is not a video the app can use.", ShadowToast.getTextOfLatestToast());
        workshop.onActivityResult(1000, Activity.RESULT_OK, new Intent().setData(mediaStoreRow(picked)));
        // The accepted video is first in the shared VideoGroup list, and its duration of 2000 ms
        // must be within 100 ms.
        assertEquals(picked.getPath(), VideoGroup.getVideoGroup().getVideoList().get(0).getFilePath());
        assertEquals(2000, VideoGroup.getVideoGroup().getVideoList().get(0).getDuration(), 100);
    }

    private Uri mediaStoreRow(File file) {
        // Inserts a files-table row holding only the path and display name, and returns its new
        // content URI for use as pick result data.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        return context.getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
    }

    @Test
    public void clipsArePreviewedRemovedAndCleared() throws Exception {
        clip("a.mp4", 1, null);
        clip("b.mp4", 2, null);
        activity = Phone.start(true);
        sendAllClipsToTheWorkshop();
        Phone.layout(activity);
        View workshop = page(WorkShopFragment.class).getView();
        // The workshop's own grid, separate from the clips page grid; its two children are the two
        // sent clips.
        RecyclerView clips = (RecyclerView) workshop.findViewById(R.id.gridview);
        assertEquals(2, clips.getChildCount());

        // Tapping the second clip plays it in the workshop's video view.
        clips.getChildAt(1).performClick();
        Phone.idle();
        assertTrue(((VideoView) workshop.findViewById(R.id.videoView)).isPlaying());

        // Long-press selects the first clip; delete then asks for confirmation, leaving one clip.
        clips.getChildAt(0).performLongClick();
        workshop.findViewById(R.id.deleteButton).performClick();
        confirm();
        assertEquals(1, VideoGroup.getVideoGroup().size());

        // Clear-all also asks for confirmation and empties the VideoGroup.
        workshop.findViewById(R.id.clearall).performClick();
        confirm();
        assertEquals(0, VideoGroup.getVideoGroup().size());
    }

    private void confirm() {
        // Idles so the dialog's fragment is added before the lookup by tag, then idles again after
        // confirm so its action takes effect before the caller asserts.
        Phone.idle();
        DialogFragment dialog = (DialogFragment) page(WorkShopFragment.class).getFragmentManager().findFragmentByTag("Dialog");
        ((Button) dialog.getDialog().findViewById(R.id.confirm)).performClick();
        Phone.idle();
    }

    @Test
    public void overlayTogglesShowTheirPreview() {
        activity = Phone.start(true);
        View workshop = page(WorkShopFragment.class).getView();
        // Each pair is a toggle button and the preview it controls.
        int[][] toggles = {{R.id.add_hr_data, R.id.iv_heartrate}, {R.id.add_power, R.id.iv_power},
                {R.id.add_speed, R.id.iv_speed_cadence}, {R.id.add_personal_logo, R.id.iv_personallogo}};
        for (int[] toggle : toggles) {
            // Each toggle must show its preview on the first click and hide it (GONE) on the
            // second.
            workshop.findViewById(toggle[0]).performClick();
            assertEquals(View.VISIBLE, workshop.findViewById(toggle[1]).getVisibility());
            workshop.findViewById(toggle[0]).performClick();
            assertEquals(View.GONE, workshop.findViewById(toggle[1]).getVisibility());
        }
        // With the logo toggled on once more, the personal title text shows.
        workshop.findViewById(R.id.add_personal_logo).performClick();
        assertEquals("My title", ((TextView) workshop.findViewById(R.id.tv_personal_title)).getText().toString());
    }
}
