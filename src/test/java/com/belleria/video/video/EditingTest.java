/*
 * Drives the two editing screens reached from the clips page of a simulated phone: cutting a
 * stored clip to a chosen range, and turning a downloaded time-lapse source into a clip. Each test
 * seeds files and database rows, starts the main screen through Phone, and taps a grid cell
 * through clipsPage and open. It then works the editing screen's controls and menu. Because the
 * conversion finishes off the main thread, waitUntilFinishing alternates advancing the main looper
 * with real sleeps before results are read. Results are checked against the database row, the
 * probed output duration and the clips grid.
 */
package com.belleria.video.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belleria.video.Clips;
import com.belleria.video.MainActivity;
import com.belleria.video.R;
import com.belleria.video.common.FileManager;
import com.belleria.video.data.VideoItem;
import com.belleria.video.db.DbUtils;
import com.belleria.video.ffmpeg.FFmpeg;
import com.belleria.video.ui.RangeSeekBar;

import host.Phone;
import host.ProbedMediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EditingTest {
    /**
     * Application context for the seeding helpers and database queries; unlike main, it stays the
     * same across every Phone.start call.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Replaced by each Phone.start call; clipsPage, open and receiveResult all act on whichever
     * main screen is current.
     */
    private MainActivity main;

    private RecyclerView clipsPage() {
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(0);
        Phone.idle();
        Phone.layout(main);
        for (Fragment fragment : Clips.pages(main)) {
            // Returns the first MediaFragment's grid; throws AssertionError when none of the pages
            // is one.
            if (fragment instanceof MediaFragment) return (RecyclerView) fragment.getView().findViewById(R.id.recyclerView);
        }
        throw new AssertionError("no clips page");
    }

    /**
     * Opens the screen that a tap on the clip starts, and later hands its result back.
     */
    private <T extends Activity> T open(Class<T> type, RecyclerView grid, int position, ShadowActivity.IntentForResult[] request) {
        // Tapping the child at position starts the screen for a result; request must have at least
        // one element, and element 0 receives the captured request so the caller can later pass it
        // to receiveResult.
        grid.getChildAt(position).performClick();
        request[0] = shadowOf(main).getNextStartedActivityForResult();
        // Builds the started screen from the captured intent and runs its creation steps, as the
        // framework would after the tap.
        T screen = Robolectric.buildActivity(type, request[0].intent).setup().get();
        Phone.idle();
        Phone.layout(screen);
        return screen;
    }

    private void waitUntilFinishing(Activity screen) throws InterruptedException {
        // Up to 300 rounds, each advancing main-looper time by 100 ms and sleeping 100 ms of real
        // time so background work can progress; it stops early once the screen is finishing, so it
        // waits about 30 seconds at most.
        for (int i = 0; i < 300 && !screen.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue(screen.isFinishing());
    }

    private static void drag(View bar, float from, float to) {
        long now = SystemClock.uptimeMillis();
        // Down, move and up share one timestamp and the bar's vertical centre, so the bar sees a
        // single jump from from to to.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, to, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, to, bar.getHeight() / 2f, 0));
    }

    /**
     * The x of a second on a bar of 10 seconds, between its thumbs' radius at both ends.
     */
    private static float x(View bar, int second) {
        float radius = 12 * bar.getResources().getDisplayMetrics().density;
        // Maps seconds linearly onto the width left after one radius at each end; with density 1
        // and a 224-pixel bar, radius is 12 and second 5 gives 12 + 200 * 5 / 10 = 112.
        return radius + (bar.getWidth() - 2 * radius) * second / 10f;
    }

    @Test
    public void aClipIsCutToTheChosenRangeAndShowsAsNew() throws Exception {
        File fit = Clips.fit(new File(FileManager.getFitFolder(), "a.fit"), 10);
        // The clip's timestamp is set one day back, 24 * 3600 * 1000 = 86,400,000 ms before now.
        File clip = Clips.make(FileManager.getClipFolder(), "a.mp4", 1280, 720, 10, System.currentTimeMillis() - 24 * 3600 * 1000L);
        // Row for the 10-second clip, linked to the FIT file made just above so the cut can be
        // checked to keep that link.
        DbUtils.insertVideo(context, new VideoItem.VideoBuilder("a.mp4", clip.getPath(), clip.length()).duration(10000)
                .fitPath(fit.getPath()).width(1280).height(720).lastModified(clip.lastModified()).recorderType(1).status(0).build());
        main = Phone.start(true);
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        // Position 1 is tapped as the seeded clip's cell; request keeps the start request for
        // handing back the result.
        MediaCutActivity cut = open(MediaCutActivity.class, clipsPage(), 1, request);
        View bar = ((ViewGroup) cut.findViewById(R.id.seekbar_placeholder)).getChildAt(0);
        assertTrue(bar instanceof RangeSeekBar);

        // Moves the start thumb from 0 s to 8 s, leaving a 2-second range, below the 3-second
        // minimum the toast names.
        drag(bar, x(bar, 0), x(bar, 8));
        shadowOf(cut).clickMenuItem(R.id.menu_cut);
        assertEquals("Choose a range of at least 3 seconds.", ShadowToast.getTextOfLatestToast());

        // Start thumb back to 3 s and end thumb from 10 s to 7 s: 7 - 3 = 4 seconds, shown as
        // 00:04.
        drag(bar, x(bar, 8), x(bar, 3));
        drag(bar, x(bar, 10), x(bar, 7));
        assertEquals("New clip: 00:04", ((TextView) cut.findViewById(R.id.tv_video_new_clip_duration)).getText().toString());
        shadowOf(cut).clickMenuItem(R.id.menu_cut);
        waitUntilFinishing(cut);

        // Delivers the cut screen's result code and intent to main, as the framework would when
        // the screen finishes.
        shadowOf(main).receiveResult(request[0].intent, shadowOf(cut).getResultCode(), shadowOf(cut).getResultIntent());
        // -1 is the default when the result carries no videoid extra.
        long id = shadowOf(cut).getResultIntent().getLongExtra("videoid", -1);
        VideoItem made = DbUtils.QueryVideoItem(context, id);
        // Start, end and status are compared as one list, so a failure shows all three.
        assertEquals(Arrays.asList(3, 7, VideoItem.VCUT), Arrays.asList(made.getCutStart(), made.getCutEnd(), made.getStatus()));
        assertEquals(fit.getPath(), made.getFitPath());
        // The output file is probed for its real duration, which must be 4 seconds give or take
        // 0.5 s.
        assertEquals(4.0, ProbedMediaMetadataRetriever.probe(made.getFilePath()).optJSONObject("format").optDouble("duration"), 0.5);
        // The grid is fetched again after the result, and its first two texts must belong to the
        // new clip.
        RecyclerView grid = clipsPage();
        assertEquals(Arrays.asList("New", "00:04"), Phone.texts(grid).subList(0, 2));
    }

    /**
     * The source downloaded into the library, as from the camera, and tapped on the clips page.
     */
    private TimelapseSettingActivity openTimeLapse(File source) {
        // Has the library service insert the source with recorder type 3; idling lets the service
        // run before main starts, so the clips grid already holds the entry tapped at position 1.
        context.startService(new Intent(context, QueryDbVideoService.class).setAction("INSERT_NEW_MEDIA")
                .putExtra("source_path", source.getPath()).putExtra("videorecordertype", 3));
        Phone.idle();
        main = Phone.start(true);
        // The captured request is dropped because these tests read the result straight from the
        // shadow activity.
        return open(TimelapseSettingActivity.class, clipsPage(), 1, new ShadowActivity.IntentForResult[1]);
    }

    @Test
    public void aTimeLapseSourceBecomesAClipAtTheChosenFrameRate() throws Exception {
        File source = Clips.timeLapse(FileManager.getTLSourceFolder(), "tl0001", 30);
        TimelapseSettingActivity timeLapse = openTimeLapse(source);
        // A drawable on the thumbnail shows the source's image was loaded before any setting is
        // changed.
        assertTrue(((android.widget.ImageView) timeLapse.findViewById(R.id.iv_thumbnail)).getDrawable() != null);
        assertEquals("New clip: 01:00", ((TextView) timeLapse.findViewById(R.id.tv_video_new_clip_duration)).getText().toString());

        ((SeekBar) timeLapse.findViewById(R.id.seekBar)).setProgress(5);
        // Progress 5 must select 10 frames each second, which turns the 01:00 default estimate
        // into 00:03.
        assertEquals("Frame rate: 10 frames every 1 s", ((TextView) timeLapse.findViewById(R.id.tv_timelapse_frame_rate)).getText().toString());
        assertEquals("New clip: 00:03", ((TextView) timeLapse.findViewById(R.id.tv_video_new_clip_duration)).getText().toString());
        shadowOf(timeLapse).clickMenuItem(R.id.menu_item_ok);
        waitUntilFinishing(timeLapse);

        long id = shadowOf(timeLapse).getResultIntent().getLongExtra("videoid", -1);
        VideoItem made = DbUtils.QueryVideoItem(context, id);
        // The made row must carry recorder type 31, not the 3 the source was inserted with.
        assertEquals(31, made.getRecorderType());
        // Probed duration of the produced file, allowed 0.2 s either way.
        assertEquals(3.0, ProbedMediaMetadataRetriever.probe(made.getFilePath()).optJSONObject("format").optDouble("duration"), 0.2);
    }

    @Test
    public void aTimeLapseSourceThatIsGoneLeavesTheScreenFree() throws Exception {
        File source = Clips.timeLapse(FileManager.getTLSourceFolder(), "tl0002", 3);
        TimelapseSettingActivity timeLapse = openTimeLapse(source);
        // Deletes the source after the screen has opened, so the conversion starts with no input
        // file.
        assertTrue(source.delete());

        shadowOf(timeLapse).clickMenuItem(R.id.menu_item_ok);
        // the conversion runs on a thread of the service's own
        for (int i = 0; i < 100 && FFmpeg.getStatus() != FFmpeg.Status.STOP; i++) Thread.sleep(50);
        // The poll above waits up to 100 rounds of 50 ms, about 5 seconds, for the converter to
        // report STOP.
        assertEquals(FFmpeg.Status.STOP, FFmpeg.getStatus());
        // Back must still close the screen once the failed conversion has stopped.
        timeLapse.onBackPressed();
        assertTrue(timeLapse.isFinishing());
    }
}
