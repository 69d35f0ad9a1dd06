/*
 * Extends VideoView with a play-state field and a play/pause callback. The constructors set the
 * status to init. start and pause update the status and notify the listener. stopPlayback sets it
 * to stop, and from then on seekTo and preparedSeekTo do nothing until setStatus changes it.
 */
package com.belleria.video.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

import com.belleria.video.data.VideoPlayStatus;

public class CustomVideoView2 extends VideoView {
	
	private VideoPlayStatus mStatus=VideoPlayStatus.uninit;
	private PlayPauseListener mListener;
	
	public interface PlayPauseListener {
		void onPlay();
		void onPause();
	}
	
	public CustomVideoView2(Context context) {
		super(context);
		mStatus = VideoPlayStatus.init;
	}
	
	public CustomVideoView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		mStatus = VideoPlayStatus.init;
	}
	
	public CustomVideoView2(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mStatus = VideoPlayStatus.init;
	}
	
	@SuppressLint("NewApi")
	public CustomVideoView2(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		mStatus = VideoPlayStatus.init;
	}
	
	@Override
	public void seekTo(int msec) {
		// Seeking is ignored once the status is stop.
		if(mStatus != VideoPlayStatus.stop)
			super.seekTo(msec);
	}
	
	@Override
	public void stopPlayback() {
		super.stopPlayback();
		mStatus = VideoPlayStatus.stop;
	}
	
	@Override
	public void pause() {
		super.pause();
		mStatus = VideoPlayStatus.pause;
		invokeCallback();
	}
	
	@Override
	public void start() {
		super.start();
		mStatus = VideoPlayStatus.play;
		invokeCallback();
	}
	
	/**
	 * Uses the super calls so the status does not change. Playback is paused again unless the
	 * status was already play. invokeCallback then reports the existing status: onPause for pause,
	 * onPlay for play, and nothing for init.
	 */
	public void preparedSeekTo(int msec) {
		if(mStatus != VideoPlayStatus.stop){
			super.start();
			if (mStatus != VideoPlayStatus.play) super.pause();
			super.seekTo(msec);
			invokeCallback();
		}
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
