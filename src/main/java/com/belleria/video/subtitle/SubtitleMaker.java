/*
 * Builds an ASS subtitle file that overlays ride data and title text on a video. The constructor
 * stores the context, overlay data, video length and file name, and creates an empty Subtitle.
 * writeOverlayData and writeTitle then add dialogues to that Subtitle. CreateSubtile turns
 * whatever has been collected so far into a file, so it should be called after the write methods.
 */
package com.belleria.video.subtitle;

import android.content.Context;

import com.belleria.video.common.Utils;
import com.belleria.video.common.VideoLog;
import com.belleria.video.data.FitOverlayData;

import java.io.File;
import java.util.Map;

public class SubtitleMaker {

	private static final String TAG = "SubtitleMaker";

	private long mVideoLength;
	private String mFileName;
	private FitOverlayData mFitOverlayData;
	private Subtitle mSubtitle;
	private Context mContext;

	public SubtitleMaker(Context c,FitOverlayData fitOverlayData,long videoLength,String filename){
		mContext = c;
		mFitOverlayData = fitOverlayData;
		mFileName = filename;
		mVideoLength = videoLength;
		mSubtitle = new Subtitle();
	}
	
	/**
	 * Walks sample indexes 0 to getSize()-1 and, for each selected metric, adds a dialogue that
	 * starts at the entry's key and lasts 1*1000. The speed flag also adds cadence. Any exception
	 * ends the loop early and is only logged, and dialogues already added stay in mSubtitle.
	 */
	public void writeOverlayData(boolean bSpeed,boolean bHeartRate,boolean bPower,boolean bDate){
		try {
			for(int i=0;i<mFitOverlayData.getSize();i++){
				if(bSpeed){
					Map.Entry<Long,Float> mEntrySpeed = (Map.Entry<Long, Float>) mFitOverlayData.readSpeedListMap().get(i);
					mSubtitle.addDialogue(mEntrySpeed.getKey(), 1*1000, Utils.speed2Str(mEntrySpeed.getValue()), SubtitleType.speed);
					Map.Entry<Long,Integer> mEntryCadence = (Map.Entry<Long, Integer>) mFitOverlayData.readCadence().get(i);
					mSubtitle.addDialogue(mEntryCadence.getKey(), 1*1000, mEntryCadence.getValue().toString(), SubtitleType.cadence);
				}	
				if(bHeartRate){
					Map.Entry<Long,Integer> mEntryHeartRate = (Map.Entry<Long, Integer>) mFitOverlayData.readHeartRate().get(i);
					mSubtitle.addDialogue(mEntryHeartRate.getKey(), 1*1000, mEntryHeartRate.getValue().toString(), SubtitleType.heartrate);
				}
				if(bPower){
					Map.Entry<Long,Integer> mEntryPower = (Map.Entry<Long, Integer>) mFitOverlayData.readPower().get(i);
					mSubtitle.addDialogue(mEntryPower.getKey(), 1*1000, mEntryPower.getValue().toString(), SubtitleType.power);
				}
				if(bDate){
					Map.Entry<Long,Long> mEntryDate = (Map.Entry<Long, Long>) mFitOverlayData.readTimeStamp().get(i);
					mSubtitle.addDialogue(mEntryDate.getKey(), 1*1000, Utils.dateToFormat((mEntryDate.getValue()),"yyyy-MM-dd HH:mm:ss"), SubtitleType.date);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			VideoLog.e(TAG,"writeOverlayData Error:"+e.getMessage());
		}
	}
	/**
	 * The title spans the whole video, from 0 to mVideoLength. bSecondLine picks title_line2 over
	 * title_line1, so two calls can stack two lines.
	 */
	public void writeTitle(String info,boolean bSecondLine){
		try {
			if(bSecondLine)
				mSubtitle.addDialogue(0, mVideoLength, info, SubtitleType.title_line2);
			else
				mSubtitle.addDialogue(0, mVideoLength, info, SubtitleType.title_line1);
		} catch (Exception e) {
			e.printStackTrace();
			VideoLog.e(TAG,"writeTitle Error:"+e.getMessage());
		}
	}
	/**
	 * Reads mSubtitle as it stands at the time of the call; dialogues written afterwards are not
	 * in the returned file.
	 */
	public File CreateSubtile(){
		return mSubtitle.CreateAssFile(mContext, mFileName);
	}
}
