package com.belleria.video.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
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

import com.belleria.video.Clips;
import com.belleria.video.MainActivity;
import com.belleria.video.R;
import com.belleria.video.common.FileManager;
import com.belleria.video.data.VideoItem;
import com.belleria.video.db.DbUtils;
import com.belleria.video.ffmpeg.FFmpeg;

import host.Phone;
import host.ProbedMediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WorkshopTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    private void clip(String name, int seconds, File fit) throws Exception {
        File file = Clips.make(FileManager.getClipFolder(), name, 1280, 720, seconds, System.currentTimeMillis());
        DbUtils.insertVideo(context, new VideoItem.VideoBuilder(name, file.getPath(), file.length())
                .duration(seconds * 1000L).fitPath(fit == null ? null : fit.getPath()).width(1280).height(720)
                .lastModified(file.lastModified()).recorderType(1).status(0).build());
    }

    private Fragment page(Class<?> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return fragment;
        }
        throw new AssertionError("no page " + type);
    }

    private void sendAllClipsToTheWorkshop() {
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(0);
        Phone.idle();
        Phone.layout(activity);
        RecyclerView grid = (RecyclerView) page(MediaFragment.class).getView().findViewById(R.id.recyclerView);
        for (int i = 1; i < grid.getChildCount(); i++) grid.getChildAt(i).performLongClick();
        page(MediaFragment.class).getView().findViewById(R.id.editButton).performClick();
        Phone.idle();
    }

    private DialogFragment waitForDialog() throws InterruptedException {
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
        File fit = Clips.fit(new File(FileManager.getFitFolder(), "a.fit"), 2);
        clip("a.mp4", 2, fit);
        clip("b.mp4", 3, null);
        activity = Phone.start(true);
        assertEquals(FFmpeg.Status.STOP, FFmpeg.getStatus());
        sendAllClipsToTheWorkshop();
        View workshop = page(WorkShopFragment.class).getView();
        workshop.findViewById(R.id.add_hr_data).performClick();
        workshop.findViewById(R.id.add_speed).performClick();
        workshop.findViewById(R.id.add_personal_logo).performClick();
        assertEquals(View.VISIBLE, workshop.findViewById(R.id.iv_heartrate).getVisibility());

        shadowOf(activity).clickMenuItem(R.id.menu_transcoding);
        DialogFragment dialog = waitForDialog();
        assertEquals("Your video is ready. Play it now?", ((TextView) dialog.getDialog().findViewById(R.id.msg)).getText().toString());

        try (Cursor c = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media.DATA}, null, null, null)) {
            assertTrue(c.moveToFirst());
            double seconds = ProbedMediaMetadataRetriever.probe(c.getString(0)).optJSONObject("format").optDouble("duration");
            assertEquals(5.0, seconds, 0.5);
        }
        ((Button) dialog.getDialog().findViewById(R.id.confirm)).performClick();
        Phone.idle();
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
    }
}
