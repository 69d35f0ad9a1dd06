/*
 * Robolectric tests of the clips page (the MediaFragment in the main activity's pager). Most tests
 * write library rows straight into the database through row, start the main activity and open the
 * page with openClipsPage. They then find grid cells by their duration label, and check scanning
 * and ordering, the five-minute workshop limit, refusal of time-lapse sources, deletion of clips
 * with their FIT files, and which screen a tap opens. VideoGroup is a shared singleton, so
 * clearWorkshop empties its list after every test.
 */
package com.belleria.video.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.Button;
import android.widget.TextView;

import com.belleria.video.Clips;
import com.belleria.video.MainActivity;
import com.belleria.video.R;
import com.belleria.video.common.FileManager;
import com.belleria.video.common.Utils;
import com.belleria.video.data.VideoGroup;
import com.belleria.video.data.VideoItem;
import com.belleria.video.db.DbUtils;

import host.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClipsPageTest {
    /**
     * 24 * 3600 * 1000 = 86400000 ms; the L suffix makes the product a long.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A single timestamp per test, so the dates computed for the expected texts match the dates
     * the rows were written with.
     */
    private final long now = System.currentTimeMillis();
    private MainActivity activity;

    @After
    public void clearWorkshop() {
        VideoGroup.getVideoGroup().getVideoList().clear();
    }

    /**
     * A library row for a clip, as the download and scan steps write it.
     */
    private long row(String name, long duration, String fit, int recorderType, long modified) {
        File file = new File(FileManager.getClipFolder(), name);
        return DbUtils.insertVideo(context, new VideoItem.VideoBuilder(name, file.getPath(), 1000)
                .duration(duration).fitPath(fit).width(1280).height(720).lastModified(modified)
                .thumbPath(new File(FileManager.getClipFolder(), Utils.replaceExtension(name, ".jpg")).getPath())
                .recorderType(recorderType).status(0).build());
    }

    private RecyclerView openClipsPage() {
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(0);
        Phone.idle();
        // The fragment's view exists only after the pager has switched to page 0 and the looper
        // has idled, which is why the grid is looked up after those steps.
        RecyclerView grid = (RecyclerView) page().getView().findViewById(R.id.recyclerView);
        Phone.layout(activity);
        return grid;
    }

    private Fragment page() {
        // Picks the clips page out of all the pager's fragments by type, not by position.
        for (Fragment fragment : Clips.pages(activity)) {
            if (fragment instanceof MediaFragment) return fragment;
        }
        throw new AssertionError("no clips page");
    }

    /**
     * Finds a cell by its duration text; date header rows have no duration view and are skipped.
     */
    private View cell(RecyclerView grid, String duration) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            TextView text = (TextView) cell.findViewById(R.id.tv_video_duration);
            if (text != null && duration.equals(text.getText().toString())) return cell;
        }
        throw new AssertionError("no clip of " + duration + " in " + Phone.texts(grid));
    }

    private String dialogMessage() {
        Phone.idle();
        // Idling first lets the dialog fragment commit before it is looked up under the "Dialog"
        // tag.
        DialogFragment dialog = (DialogFragment) page().getFragmentManager().findFragmentByTag("Dialog");
        return ((TextView) dialog.getDialog().findViewById(R.id.msg)).getText().toString();
    }

    @Test
    public void elevenTapsScanTheClipFolderAndTheClipsShowByDateNewestFirst() throws Exception {
        File folder = FileManager.getClipFolder();
        Clips.make(folder, "a.mp4", 1280, 720, 2, now - 2 * DAY);
        Clips.make(folder, "b.mp4", 1280, 720, 3, now);
        Clips.make(folder, "small.mp4", 640, 360, 4, now);
        Clips.fit(new File(FileManager.getFitFolder(), "b.fit"), 3);
        activity = Phone.start(true);
        RecyclerView grid = openClipsPage();
        // The files exist but no rows do, so the grid stays empty until a scan.
        assertEquals(0, grid.getAdapter().getItemCount());

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabLayout);
        View clipsTab = (View) tabs.getTabAt(0).getCustomView().getParent();
        // Eleven taps on the clips tab start a scan of the clip folder, announced by a toast.
        for (int i = 0; i < 11; i++) clipsTab.performClick();
        assertEquals("Looking for new clips…", ShadowToast.getTextOfLatestToast());
        Phone.idle();
        grid = openClipsPage();

        // Newest first, each date header followed by that day's clips. small.mp4 is 640x360 and is
        // expected not to appear.
        List<String> expected = Arrays.asList(Utils.dateToFormat(now, "yyyy/MM/dd"), "00:03",
                Utils.dateToFormat(now - 2 * DAY, "yyyy/MM/dd"), "00:02");
        assertEquals(expected, Phone.texts(grid));
        // Only b has a FIT file of the same base name, so only its cell shows the FIT marker.
        assertEquals(View.VISIBLE, cell(grid, "00:03").findViewById(R.id.video_fit).getVisibility());
        assertEquals(View.GONE, cell(grid, "00:02").findViewById(R.id.video_fit).getVisibility());
        ImageView thumbnail = (ImageView) cell(grid, "00:02").findViewById(R.id.video_thumb_image);
        // Thumbnails load off the main thread. The loop waits up to 20 rounds of 200 ms, each
        // round running main-looper tasks due within 3 s, until the image is set.
        for (int i = 0; i < 20 && thumbnail.getDrawable() == null; i++) {
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
        assertNotNull(thumbnail.getDrawable());

        // A second start must list the same clips, which comes from the saved rows, not from a new
        // scan.
        activity = Phone.start(true);
        assertEquals(expected, Phone.texts(openClipsPage()));
    }

    @Test
    public void selectedClipsGoToTheWorkshopWithinFiveMinutes() {
        row("a.mp4", 3000, null, 1, now);
        row("long.mp4", 298000, null, 1, now - DAY);
        activity = Phone.start(true);
        RecyclerView grid = openClipsPage();

        View clip = cell(grid, "00:03");
        clip.performLongClick();
        assertEquals("1", ((TextView) clip.findViewById(R.id.video_number)).getText().toString());
        TextView remaining = (TextView) page().getView().findViewById(R.id.tv_remaining_time);
        // With 300 s allowed and a 3 s clip selected, 297 s remain, shown as 4 min 57 s.
        assertEquals("Time left: 4 min 57 s", remaining.getText().toString());

        cell(grid, "04:58").performLongClick();
        // 298 s plus 3 s is 301 s, past the 300 s limit, so the label changes and the edit button
        // is refused.
        assertEquals("Over the 5-minute limit", remaining.getText().toString());
        page().getView().findViewById(R.id.editButton).performClick();
        assertEquals("A video can be at most 5 minutes long.", dialogMessage());
        assertEquals(0, VideoGroup.getVideoGroup().size());

        // Long-clicking a selected clip unselects it, leaving only a.mp4; a successful edit moves
        // the pager to the workshop page at index 1.
        cell(grid, "04:58").performLongClick();
        page().getView().findViewById(R.id.editButton).performClick();
        assertEquals("a.mp4", VideoGroup.getVideoGroup().getVideoList().get(0).getTitle());
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Test
    public void aTimeLapseSourceIsRefusedForTheWorkshop() {
        row("tl0001.0030", 0, null, 3, now);
        activity = Phone.start(true);
        RecyclerView grid = openClipsPage();
        // Child 0 is the date header, so child 1 is the only clip cell.
        View source = grid.getChildAt(1);
        assertEquals(View.VISIBLE, source.findViewById(R.id.video_tl_source).getVisibility());

        source.performLongClick();
        page().getView().findViewById(R.id.editButton).performClick();
        assertEquals("Turn this time-lapse recording into a clip first.", dialogMessage());
        assertEquals(0, VideoGroup.getVideoGroup().size());
    }

    @Test
    public void deleteRemovesTheClipAndItsFitOnlyWhenNoOtherClipUsesIt() throws Exception {
        File folder = FileManager.getClipFolder();
        File shared = Clips.fit(new File(FileManager.getFitFolder(), "shared.fit"), 2);
        File own = Clips.fit(new File(FileManager.getFitFolder(), "c.fit"), 2);
        File a = Clips.make(folder, "a.mp4", 1280, 720, 1, now);
        long aId = row("a.mp4", 1000, shared.getPath(), 1, now);
        row("b.mp4", 2000, shared.getPath(), 1, now);
        File c = Clips.make(folder, "c.mp4", 1280, 720, 3, now);
        long cId = row("c.mp4", 3000, own.getPath(), 1, now);
        activity = Phone.start(true);
        RecyclerView grid = openClipsPage();

        cell(grid, "00:01").performLongClick();
        cell(grid, "00:03").performLongClick();
        page().getView().findViewById(R.id.deleteButton).performClick();
        Phone.idle();
        DialogFragment dialog = (DialogFragment) page().getFragmentManager().findFragmentByTag("Dialog");
        ((Button) dialog.getDialog().findViewById(R.id.confirm)).performClick();
        Phone.idle();
        // The idle, sleep, idle sequence lets deletion work done away from the main looper finish,
        // and then runs what it posted back.
        Thread.sleep(500);
        Phone.idle();

        assertFalse(a.exists());
        assertFalse(c.exists());
        assertTrue(shared.exists());
        assertFalse(own.exists());
        // Both rows are gone from the database as well as from disk.
        assertNull(DbUtils.QueryVideoItem(context, aId));
        assertNull(DbUtils.QueryVideoItem(context, cId));
        Phone.layout(activity);
        assertEquals(Arrays.asList(Utils.dateToFormat(now, "yyyy/MM/dd"), "00:02"), Phone.texts(grid));
    }

    @Test
    public void aTapOpensTheCutScreenOrTheTimeLapseScreen() {
        row("a.mp4", 3000, "/fit/a.fit", 1, now);
        row("tl0001.0030", 0, null, 3, now - DAY);
        activity = Phone.start(true);
        RecyclerView grid = openClipsPage();

        cell(grid, "00:03").performClick();
        Intent cut = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaCutActivity.class.getName(), cut.getComponent().getClassName());
        assertEquals(new File(FileManager.getClipFolder(), "a.mp4").getPath(), cut.getStringExtra("videopath"));
        assertEquals(3000, cut.getLongExtra("videoduration", 0));
        assertEquals("/fit/a.fit", cut.getStringExtra("fitpath"));

        // Children run: today's header, a, yesterday's header, the time-lapse source, so index 3
        // is the source.
        grid.getChildAt(3).performClick();
        Intent timeLapse = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TimelapseSettingActivity.class.getName(), timeLapse.getComponent().getClassName());
        // The time-lapse screen gets the source's name and a thumbnail path rather than the cut
        // screen's path, duration and FIT extras.
        assertEquals("tl0001.0030", timeLapse.getStringExtra("videoitem"));
        assertNotNull(timeLapse.getStringExtra("thumb_path"));
    }
}
