/*
 * Checks the finished-videos page: listing by date, playback, deletion and sharing. The @Before
 * step has the library service register one 2-second video in the media store and reads its stored
 * path back into video. It then starts the main screen and keeps the page's grid in grid for every
 * test. page finds that page's fragment among the pager's pages, and dialog looks up the
 * confirmation dialog it shows. Tests can therefore tap, long-press and confirm as a user would,
 * then check the file, the media store and the grid.
 */
package com.belleria.video.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.belleria.video.Clips;
import com.belleria.video.MainActivity;
import com.belleria.video.R;
import com.belleria.video.common.FileManager;
import com.belleria.video.common.Utils;

import host.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FinishedVideosTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private File video;
    private RecyclerView grid;

    /**
     * A finished video, moved into the media store by the library service as after making it.
     */
    @Before
    public void finishedVideo() throws Exception {
        // A 2-second 1280x720 file in the artwork folder is the input the service moves.
        File made = Clips.make(FileManager.getArtworkFolder(), "20261201120000.mp4", 1280, 720, 2, System.currentTimeMillis());
        // Action INSERT_MEDIASTORE with the file's path; Phone.idle runs the service so the row
        // exists before the query.
        Intent insert = new Intent(context, QueryDbVideoService.class).setAction("INSERT_MEDIASTORE").putExtra("source_path", made.getPath());
        context.startService(insert);
        Phone.idle();
        // The stored path is read back from the DATA column of the first row rather than assumed,
        // since the service moves the file.
        try (Cursor c = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media.DATA}, null, null, null)) {
            assertTrue(c.moveToFirst());
            video = new File(c.getString(0));
        }
        activity = Phone.start(true);
        Phone.layout(activity);
        // Every test reuses this one grid reference after its own taps and layouts.
        grid = (RecyclerView) page().getView().findViewById(R.id.recyclerView);
    }

    private Fragment page() {
        for (Fragment fragment : Clips.pages(activity)) {
            if (fragment instanceof ArtWorkFragment) return fragment;
        }
        throw new AssertionError("no finished-videos page");
    }

    private DialogFragment dialog() {
        // Idles first so the dialog's pending fragment transaction is committed before the lookup
        // by tag; the result is null when no dialog is shown.
        Phone.idle();
        return (DialogFragment) page().getFragmentManager().findFragmentByTag("Dialog");
    }

    @Test
    public void finishedVideosListByDateAndPlay() {
        // Child 0 is the date heading and child 1 the 2-second video, so the taps below use
        // position 1.
        assertEquals(Arrays.asList(Utils.dateToFormat(System.currentTimeMillis(), "yyyy/MM/dd"), "00:02"), Phone.texts(grid));
        assertNotNull(((ImageView) grid.getChildAt(1).findViewById(R.id.video_thumb_image)).getDrawable());
        grid.getChildAt(1).performClick();
        Phone.idle();
        assertTrue(((VideoView) page().getView().findViewById(R.id.videoView)).isPlaying());
    }

    @Test
    public void deleteRemovesTheFileAndItsMediaStoreEntry() throws Exception {
        // Long-press selects the video, the delete button asks for confirmation, and confirm
        // performs the deletion.
        grid.getChildAt(1).performLongClick();
        page().getView().findViewById(R.id.deleteButton).performClick();
        ((Button) dialog().getDialog().findViewById(R.id.confirm)).performClick();
        Phone.idle();
        // Waits up to 5 seconds for the file to disappear, then 200 ms more before checking the
        // media store and grid.
        for (int i = 0; i < 50 && video.exists(); i++) Thread.sleep(100);
        Thread.sleep(200);

        assertFalse(video.exists());
        try (Cursor c = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        Phone.layout(activity);
        assertEquals(0, grid.getAdapter().getItemCount());
    }

    @Test
    public void shareSendsTheVideoToTheChosenAppWhenItIsInstalled() throws Exception {
        // A plain tap comes first, then a long-press selects the video for sharing.
        grid.getChildAt(1).performClick();
        grid.getChildAt(1).performLongClick();
        View share = page().getView().findViewById(R.id.artwork_share_fb);
        share.performClick();
        // With the target app absent, sharing only shows this message; confirm dismisses it.
        assertEquals("The app to share with is not installed.",
                ((TextView) dialog().getDialog().findViewById(R.id.msg)).getText().toString());
        ((Button) dialog().getDialog().findViewById(R.id.confirm)).performClick();
        Phone.idle();

        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        // Installs a package of that name through the shadow package manager, so the second
        // attempt finds the app.
        shadowOf(context.getPackageManager()).installPackage(facebook);
        // The video is long-pressed again to select it for the second share.
        grid.getChildAt(1).performLongClick();
        share.performClick();
        Intent sent = null;
        // The send intent may start later, so the application's started activities are polled for
        // up to 5 seconds.
        for (int i = 0; i < 50 && sent == null; i++) {
            Thread.sleep(100);
            sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.facebook.katana", sent.getPackage());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream URI must resolve in the media store to the same file the setup read
        // back.
        try (Cursor c = context.getContentResolver().query(stream, new String[]{MediaStore.Video.Media.DATA}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(video.getPath(), c.getString(0));
        }
    }
}
