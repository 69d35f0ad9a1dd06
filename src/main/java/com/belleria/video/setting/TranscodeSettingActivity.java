/*
 * Shows the bundled default soundtracks as a single-choice list, lets the user preview one, and
 * saves the chosen track for later transcoding. onCreate sets up the toolbar and list and creates
 * the first player. init then copies each track named in the string array from the app assets into
 * the video process folder, only when absent, and hands the Audio rows and the checked-flag list
 * to the adapter. A row tap that leaves its flag set records the index and plays that track. The
 * confirm menu item writes that index's path and duration through VideoSettingSharedPreferences.
 */
package com.belleria.video.setting;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.belleria.video.R;
import com.belleria.video.adapter.ListAdapter;
import com.belleria.video.common.FileManager;
import com.belleria.video.common.VideoLog;
import com.belleria.video.data.Audio;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TranscodeSettingActivity extends AppCompatActivity {

	private static final String	TAG					= "TranscodeSettingActivity";
	private List<String>		list				= null;
	private List<Boolean>		listChecked			= null;
	/**
	 * Filled by init with one on-disk path per track, in string-array order; both playMusic and
	 * the confirm action index into it.
	 */
	private String[]			mAudioPathlist;
	/**
	 * One duration per default track, matched to rows by index; init reads entry i for row i, so
	 * the string array can hold no more than these five entries.
	 */
	private long[]				mAudioDuration		= {
			60000L,
			90000L,
			110000L,
			120000L,
			160000L };
	private ListView			mListView			= null;
	private ListAdapter			mAdapter			= null;
	private MediaPlayer			mMediaPlayer		= null;
	/**
	 * Index of the row last chosen for playback; -1 means none, which keeps the confirm action
	 * from writing anything.
	 */
	private int					mSelectedItem		= -1;
	/**
	 * Five resource ids in row order; playMusic switches on ListResId[position], so row i ends up
	 * playing mAudioPathlist[i].
	 */
	private static final int	ListResId[]			= {
			R.string.setting_audio_default_1,
			R.string.setting_audio_default_2,
			R.string.setting_audio_default_3,
			R.string.setting_audio_default_4,
			R.string.setting_audio_default_5 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio_setting);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		setActionBarTitle(R.string.drawer_menu_trancode_setting);
		mListView = (ListView) findViewById(R.id.listView);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				VideoLog.d(TAG, "position: " + position);
				// Tapping the row already chosen does nothing, so its track is not restarted.
				if (mSelectedItem != position) {
					mAdapter.setChecked(position);
					// Playback starts only if this row's entry in the list given to the adapter
					// reads true after setChecked.
					if (listChecked.get(position) == true) {
						mSelectedItem = position;
						playMusic(position);
					}
				}
			}
		});
		// Created before any tap or lifecycle callback, so stopMusic, playMusic and onDestroy have
		// a player to query or release.
		mMediaPlayer = new MediaPlayer();
		// mListView must already be set here, since init installs the adapter on it.
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		stopMusic();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Stop comes before release; the player is not used again after release.
		stopMusic();
		mMediaPlayer.release();
		super.onDestroy();
	}

	private void init() {
		list = Arrays.asList(getResources().getStringArray(R.array.settings_default_audio));
		mAudioPathlist = new String[list.size()];
		listChecked = new ArrayList<Boolean>();
		List<Audio> audios = new ArrayList<Audio>();
		for (int i = 0; i < list.size(); i++) {
			// A file already present is kept as it is; only missing tracks are copied from the
			// assets.
			File dst = new File(FileManager.getVideoProcessFolder(), list.get(i));
			if (!dst.exists()) {
				copyAssetsData(list.get(i), dst);
			}
			mAudioPathlist[i] = dst.getPath();
			audios.add(new Audio(list.get(i), mAudioPathlist[i], mAudioDuration[i]));
			// Every row starts unchecked, and the flags stay indexed in step with audios.
			listChecked.add(false);
		}
		mAdapter = new ListAdapter(this, audios, listChecked);
		mListView.setAdapter(mAdapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_checked_audio, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem menuItem = null;
		menuItem = menu.findItem(R.id.menu_checked_music);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.menu_checked_music:
			// Path, index and duration are written under one commit, so all three come from the
			// same row; with no row chosen nothing is written.
			if (mSelectedItem >= 0)
				VideoSettingSharedPreferences.writeAudioSetting(this, mAudioPathlist[mSelectedItem], mSelectedItem,
						mAudioDuration[mSelectedItem]);
			onBackPressed();
			break;

		}
		// Both cases still reach the superclass, whose result is returned.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The player is replaced by a new one on each call; the old instance is stopped and
	 * released here.
	 */
	private void playMusic(int position) {
		if (mMediaPlayer.isPlaying()) {
			stopMusic();
		}
		mMediaPlayer.release();
		// position must be 0 to 4, the size of ListResId; each case builds a player for the copied
		// file at that same index.
		switch (ListResId[position]) {
		case R.string.setting_audio_default_1:
			mMediaPlayer = MediaPlayer.create(this, Uri.parse(mAudioPathlist[0]));
			break;
		case R.string.setting_audio_default_2:
			mMediaPlayer = MediaPlayer.create(this, Uri.parse(mAudioPathlist[1]));
			break;
		case R.string.setting_audio_default_3:
			mMediaPlayer = MediaPlayer.create(this, Uri.parse(mAudioPathlist[2]));
			break;
		case R.string.setting_audio_default_4:
			mMediaPlayer = MediaPlayer.create(this, Uri.parse(mAudioPathlist[3]));
			break;
		case R.string.setting_audio_default_5:
			mMediaPlayer = MediaPlayer.create(this, Uri.parse(mAudioPathlist[4]));
			break;
		}
		// A track that cannot be prepared gives no player; an idle one stands in.
		if (mMediaPlayer == null) {
			mMediaPlayer = new MediaPlayer();
			return;
		}
		mMediaPlayer.start();
		// The completion callback runs after the track ends, outside this call, so it checks for
		// an adapter before calling resetPlayStyle.
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				if (mAdapter != null)
					mAdapter.resetPlayStyle();
			}
		});
	}

	private void stopMusic() {
		// stop is called only on a playing player, so an idle or freshly created one is left
		// alone.
		if (mMediaPlayer.isPlaying())
			mMediaPlayer.stop();
	}

	/**
	 * Copies one asset to dst in 1024-byte chunks; read gives -1 at end of stream, which ends the
	 * loop. Any failure is logged and reported as false.
	 */
	private boolean copyAssetsData(String path, File dst) {
		try {
			byte[] buffer = new byte[1024];
			InputStream is = this.getAssets().open(path);
			OutputStream os = new FileOutputStream(dst);
			int bytesRead;
			while ((bytesRead = is.read(buffer)) > 0) {
				os.write(buffer, 0, bytesRead);
			}
			is.close();
			os.close();
			return true;
		} catch (FileNotFoundException ex) {
			VideoLog.e(TAG, "[copyAssetsData]FileNotFoundException: " + ex.toString());
			return false;
		} catch (Exception ex) {
			VideoLog.e(TAG, "[copyAssetsData]Exception: " + ex.toString());
			return false;
		}
	}

	/**
	 * onCreate hides the built-in toolbar title, so the title is set on a separate TextView in the
	 * layout instead.
	 */
	private void setActionBarTitle(int resId) {
		TextView tvTitle = (TextView) findViewById(R.id.toolbar_title);
		tvTitle.setText(resId);
	}
}
