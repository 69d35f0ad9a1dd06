/*
 * Combines a VideoView and a SeekBar, inflated from R.layout.view_custom_video, into one layout.
 * Each constructor calls init, which wires the player and the seek bar to each other.
 * mCurrentPosition holds the millisecond position to restore when a video finishes preparing.
 * setPosition and pause set it, and setVideoURI resets it to 0. mStatus and mListener are only
 * stored and read through their accessors.
 */
package com.belleria.video.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.belleria.video.R;
import com.belleria.video.data.VideoPlayStatus;

public class CustomVideoView extends RelativeLayout{

	private VideoView mVideoview;
	private SeekBar mSeekbar;
	/**
	 * Starts at 1 ms; setVideoURI replaces this with 0.
	 */
	private int mCurrentPosition = 1;
	private VideoPlayStatus mStatus;
	private PlayPauseListener mListener;
	
	public interface PlayPauseListener {
		void onPlay();
		void onPause();
	}
	
	public CustomVideoView(Context context) {
		super(context);
		init();
	}
	
	public CustomVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public CustomVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}
	
	@SuppressLint("NewApi")
	public CustomVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}
	
	private void init(){
		View view = LayoutInflater.from(getContext()).inflate(R.layout.view_custom_video, null);
		addView(view);
		mVideoview = (VideoView) view.findViewById(R.id.videoView);
		mSeekbar = (SeekBar) view.findViewById(R.id.seekBar);
		
		// Setting the bar's max to the duration lets progress values be used directly as
		// millisecond positions. The saved position is then restored paused.
		mVideoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mSeekbar.setMax(mVideoview.getDuration());
				preparedSeekTo(mCurrentPosition);
			}
		});
		
		mVideoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// On completion, rewinds to 1 ms instead of leaving the player at the end.
				mVideoview.seekTo(1);
			}
		});
		
		mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			// fromUser is not checked, so any progress change, including one set in code, triggers
			// a seek.
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				mVideoview.seekTo(progress);
			}
		});
		mStatus = VideoPlayStatus.init;
	}
	
	public void setPosition(int position){
		mCurrentPosition = position;
	}
	
	/**
	 * Preparation happens later, so a setPosition call made after this but before preparation
	 * still sets where the new video opens.
	 */
	public void setVideoURI(Uri uri) {
		mVideoview.setVideoURI(uri);
		mCurrentPosition = 0;
	}
	
	public void seekTo(int msec) {
		mVideoview.seekTo(msec);
	}
	
	public void stopPlayback() {
		mVideoview.stopPlayback();
	}
	
	public boolean isPlaying() {
		return mVideoview.isPlaying();
	}
	
	/**
	 * Saves the paused position so the next preparation resumes from here.
	 */
	public void pause() {
		mVideoview.pause();
		mCurrentPosition = mVideoview.getCurrentPosition();
	}
	
	public void start() {
		mVideoview.start();
	}
	
	/**
	 * Starting and then pausing right away leaves the player paused at msec with that frame shown.
	 */
	public void preparedSeekTo(int msec) {
		mVideoview.start();
		mVideoview.pause();
		mVideoview.seekTo(msec);
	}
	
	public void setStatus(VideoPlayStatus status) {
		mStatus = status;
	}
	
	public void setOnPlayPauseListener(PlayPauseListener listener){
		mListener = listener;
	}
	
	public VideoPlayStatus getStatus(){
		return mStatus;
	}
	
	private void invokeCallback() {
		if (mListener == null)
			return;

		if (mStatus == VideoPlayStatus.pause) {
			mListener.onPause();
		} else if (mStatus == VideoPlayStatus.play) {
			mListener.onPlay();
		}
	}
}
