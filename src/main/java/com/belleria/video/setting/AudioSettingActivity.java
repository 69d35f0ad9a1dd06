/*
 * Lets the user pick a background audio track from bundled tracks plus one custom file, and
 * previews the selection with a MediaPlayer. On creation, setData builds the list from a
 * string-array resource and saved preferences. copyAssetsData then copies missing bundled mp3
 * files from the app assets into the video process folder, and the saved selection starts playing
 * once the adapter exists. Row taps and row-image taps change the selection and start or stop the
 * preview; the menu item opens the system document picker, and the picked file becomes the custom
 * entry at a fixed index. The custom track is saved as soon as it is picked, and the selection
 * when back is pressed.
 */
package com.belleria.video.setting;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belleria.video.BaseActivity;
import com.belleria.video.R;
import com.belleria.video.adapter.ListAdapter;
import com.belleria.video.common.Constant;
import com.belleria.video.common.FileManager;
import com.belleria.video.common.FileUtils;
import com.belleria.video.common.Utils;
import com.belleria.video.common.VideoLog;
import com.belleria.video.data.Audio;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class AudioSettingActivity extends BaseActivity implements ListAdapter.OnItemClickListener {

    private static final String TAG = "AudioSettingActivity";

    private String[] mAudioNamelist;
    private String[] mAudioPathlist;
    /**
     * Paired by index with the bundled names in setData. Its five entries make index 5 the first
     * slot after them, which is CUSTOM_AUDIO_INDEX.
     */
    private final Long[] mAudioDuration = {60000l, 90000l, 110000l, 120000l, 160000l};
    private final int CUSTOM_AUDIO_INDEX = 5;

    private ArrayList<Audio> mAudioList;

    private ListView mListView = null;
    private ListAdapter mAdapter = null;
    private MediaPlayer mMediaPlayer = null;

    /**
     * One flag per list row, handed to the adapter. setData sets exactly one flag, at the selected
     * row, to true.
     */
    private List<Boolean> listChecked;

    private int mSelectedItem = -1; //selected audio position;


    private int mPlayItem = -1; //audio which is playing position

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getToolbarTitle().setText(R.string.drawer_menu_audio_setting);

        // Find the ListView resource.
        mListView = (ListView) findViewById(R.id.listView);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                itemSelected(position, true);
            }
        });

        init();

    }

    /**
     * A list tap on the item already playing stops it, and plays it again once it has ended; a
     * non-tap call always restarts playback.
     */
    private void itemSelected(int position,boolean isItemClick ){
        VideoLog.d(TAG, "position: " + position);
        mAdapter.setChecked(position);
        mSelectedItem = position;
        // A null player covers both a stopped preview and a failed MediaPlayer.create, so either
        // case restarts playback.
        if( !isItemClick || mPlayItem != mSelectedItem || mMediaPlayer == null){
            playAudio(position);
        }else{
            if(mMediaPlayer != null && mMediaPlayer.isPlaying()){
                stopMusic();
                mAdapter.resetPlayStyle();
            }else{
                // the preview has played to its end: play it again
                playAudio(position);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_audio_setting;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // FileUtils.getRealPath may return an empty path; such a pick is ignored and nothing is
        // saved.
        if (requestCode == Constant.SELECT_AUDIO) {
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();
                if (uri != null) {
                    String path = FileUtils.getRealPath(this, uri);
                    if (!TextUtils.isEmpty(path)) {
                        Long audioDuration = Utils.getAudioDuration(path);

                        Audio audio = new Audio(new File(path).getName(), path, audioDuration);

                        // With only bundled rows present, the custom track is added through the
                        // adapter; otherwise the existing custom slot is overwritten in place.
                        if (mAudioList.size() <= CUSTOM_AUDIO_INDEX) {
                            mAdapter.addAudioItem(audio, true);
                        } else {
                            mAudioList.set(CUSTOM_AUDIO_INDEX, audio);
                        }

                        // isItemClick is false, so playback restarts even if index 5 was already
                        // playing the previous custom track.
                        itemSelected(CUSTOM_AUDIO_INDEX,false);

                        VideoSettingSharedPreferences.writeCustomAudio(this, mAdapter.getItem(mSelectedItem).getAudioPath(), mAdapter.getItem(mSelectedItem).getAudioDuration());
                    }
                }
            }

        }
    }

    @Override
    public void onDestroy() {
        stopMusic();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Saves the selected row's path, index and duration together. mSelectedItem is always set
        // by setData before this can run.
        VideoSettingSharedPreferences.writeAudioSetting(this, mAdapter.getItem(mSelectedItem).getAudioPath(), mSelectedItem,mAdapter.getItem(mSelectedItem).getAudioDuration());
        super.onBackPressed();
    }

    private void init(){
        // setData must run first: copyAssetsData needs mAudioPathlist, and playAudio reads rows
        // through mAdapter, which needs mAudioList.
        setData();
        copyAssetsData();
       mAdapter = new ListAdapter(this,mAudioList,listChecked);
        mListView.setAdapter(mAdapter);
        playAudio(mSelectedItem);
    }

    private void setData(){
        mAudioList = new ArrayList<>();
        mAudioNamelist = getResources().getStringArray(R.array.settings_default_audio);
        mAudioPathlist = new String[mAudioNamelist.length];
        listChecked = new ArrayList<Boolean>();
        for (int i = 0; i < mAudioNamelist.length; i++) {
            // The target path of each bundled track is the video process folder plus the same name
            // used to open it in the assets.
            mAudioPathlist[i] = FileManager.getVideoProcessFolder() + File.separator + mAudioNamelist[i];
            mAudioList.add(new Audio(mAudioNamelist[i], mAudioPathlist[i], mAudioDuration[i]));
            listChecked.add(false);
        }
        //custom audio
        String path = VideoSettingSharedPreferences.readCustomAudioPath(this);
        Long duration = VideoSettingSharedPreferences.readCustomAudioDuration(this);
        File customAudio = new File(path);
        // The custom row is listed only when the saved file still exists and its saved duration is
        // positive; otherwise the list holds only bundled rows.
        if (customAudio.exists() && duration > 0) {
            mAudioList.add(new Audio(customAudio.getName(), customAudio.getAbsolutePath(), duration));
            listChecked.add(false);
        }

        // The saved position indexes into listChecked below, so it must match a row that setData
        // added.
        mSelectedItem = VideoSettingSharedPreferences.readAudioPosition(this);

        // Falls back to the first bundled track when the saved custom track is not listed.
        if( mSelectedItem == CUSTOM_AUDIO_INDEX && (mSelectedItem != CUSTOM_AUDIO_INDEX|| !customAudio.exists() || duration <= 0)){
            mSelectedItem = 0;
            listChecked.set(0,true);
        }else{
            listChecked.set(mSelectedItem,true);
        }

    }

    private void copyAssetsData() {
        FilenameFilter mp3Filter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                if (name.endsWith(".mp3")) {
                    return true;
                } else {
                    return false;
                }
            }
        };

        // Counts every .mp3 in the folder, not only bundled names. For example, with five bundled
        // names and four mp3 files present, the count differs and each missing file is copied.
        int count = FileManager.getVideoProcessFolder().listFiles(mp3Filter).length;

        if (count == mAudioPathlist.length) {
            return;
        }

        for (int i = 0; i < mAudioPathlist.length; i++) {
            File mp3File = new File(mAudioPathlist[i]);

            if (!mp3File.exists()) {
                copyAssetsData(mAudioNamelist[i], mp3File);
            }
        }
    }

    /**
     * Streams one asset into destFile through a 1 KB buffer until read() returns a non-positive
     * count at the end of the stream. Returns true only when the whole copy and both closes
     * succeed; any exception logs and returns false.
     */
    private boolean copyAssetsData(String name, File destFile) {

        boolean isCopySuccess = false;
        try {
            int bytesRead;
            byte[] buf = new byte[1024];
            InputStream inputStream = getAssets().open(name);
            OutputStream outputStream = new FileOutputStream(destFile);
            while ((bytesRead = inputStream.read(buf)) > 0) {
                outputStream.write(buf, 0, bytesRead);
            }
            inputStream.close();
            outputStream.close();
            isCopySuccess = true;
        } catch (FileNotFoundException fnfe) {
            isCopySuccess = false;
            VideoLog.e(TAG, "[copyAssetsData]FileNotFoundException: " + fnfe.toString());
        } catch (Exception e) {
            isCopySuccess = false;
            VideoLog.e(TAG, "[copyAssetsData]Exception: " + e.toString());
        }
        return isCopySuccess;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_checked_audio, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.menu_checked_music);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menu_checked_music) {
            loadAudioFile();
        }
        return super.onOptionsItemSelected(item);
    }


    private void playAudio(int position) {
        // Set before creating the player, so mPlayItem names the requested row even when creation
        // fails.
        mPlayItem = position;
        if (mMediaPlayer != null) {
            // Releases the previous player first, so at most one preview holds media resources.
            mMediaPlayer.release();
        }
        mMediaPlayer = MediaPlayer.create(this, Uri.parse(mAdapter.getItem(position).getAudioPath()));
        // MediaPlayer.create returns null when the file cannot be opened. The field then stays
        // null, and the next tap on any row tries to play again.
        if (mMediaPlayer == null) {
            return;
        }
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // When playback ends, only the row's play style is reset; the player is kept, and
                // isPlaying() turns false so the next tap replays.
                if (mAdapter != null) {
                    mAdapter.resetPlayStyle();
                }
            }
        });
        try {
            mMediaPlayer.start();

        } catch (Exception e) {
            VideoLog.e(TAG, "Media play error" + e.toString());
        }
    }

    private void stopMusic() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            // Nulling the field lets itemSelected and OnItemImageClick treat the preview as
            // stopped and play again on the next tap.
            mMediaPlayer = null;
        }
    }

    private void loadAudioFile() {
        // The picked document returns through onActivityResult under Constant.SELECT_AUDIO; only
        // audio MIME types are offered.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("audio/*");
        startActivityForResult(intent, Constant.SELECT_AUDIO);
    }

    @Override
    public void OnItemImageClick(int position) {
        mAdapter.setChecked(position);
        mSelectedItem = position;
        // Acts as a toggle: it plays when nothing is playing or another row is tapped, and stops
        // only when the tapped row is the one currently playing.
        if( mMediaPlayer == null || !mMediaPlayer.isPlaying() || mPlayItem != mSelectedItem ){
            playAudio(position);
        }else{
            stopMusic();
            mAdapter.resetPlayStyle();
        }

    }

    private void configListener() {
    }
}
