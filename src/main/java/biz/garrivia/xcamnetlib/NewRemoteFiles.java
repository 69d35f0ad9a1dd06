/*
 * Parses the host's JSON file listing into RFile records and groups them for display. Thumbnail
 * entries go into one map and fit-recorder files into another, both keyed by the name passed
 * through replaceExtension. Files of the other known recorder types go into per-type multimaps
 * keyed by modification day, newest day first. getFiles builds the instance, calling createData
 * before any file is added, and callers then read the result through getListMap, getFitFilesMap
 * and getThumbnailMap.
 */
package biz.garrivia.xcamnetlib;

import biz.garrivia.xcamera.Consts;

import com.google.common.collect.ListMultimap;
import com.google.common.collect.MultimapBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewRemoteFiles {
	public static class RFile {
		public int recorder_type;
		public long file_size;
		public long modifyTime;
		public long duration = 0;
		public String file_name;

	}

	/**
	 * getFileArray returns these per-type lists, and getFiles only checks its result against null
	 * to skip unknown types; getFiles adds nothing to these lists.
	 */
	protected ArrayList<RFile> vrnFiles = new ArrayList<>();
	protected ArrayList<RFile> vrrFiles = new ArrayList<>();
	protected ArrayList<RFile> vtrFiles = new ArrayList<>();
	protected ArrayList<RFile> verFiles = new ArrayList<>();
	protected ArrayList<RFile> fitFiles = new ArrayList<>();
	protected ArrayList<RFile> phoFiles = new ArrayList<>();
	protected HashMap<String,RFile> fitFilesMap = new HashMap<>();
	protected HashMap<String,RFile> thumbnailMap = new HashMap<>();
	/**
	 * createData builds each multimap with reverse-ordered string keys and list values, so a day
	 * with several files keeps all of them in the order they arrived.
	 */
	private ListMultimap<String, RFile> mVrnMultimap;
	private ListMultimap<String, RFile> mVrrMultimap;
	private ListMultimap<String, RFile> mVtrMultimap;
	private ListMultimap<String, RFile> mVerMultimap;
	private ListMultimap<String, RFile> mfitMultimap;
	private ListMultimap<String, RFile> mphoMultimap;



	/**
	 * Each array element needs recorder_type and a files array, and each file needs fsize, fname,
	 * fmodifytime and duration; a missing or mistyped key throws JSONException, which ends parsing
	 * but still returns the instance with the files read before it.
	 */
	public static NewRemoteFiles getFiles(String json_str) {
		NewRemoteFiles rfiles = new NewRemoteFiles();
		rfiles.createData();
		try {
			JSONArray arr = new JSONArray(json_str);
			for (int i = 0; i < arr.length(); i++) {
				JSONObject obj = (JSONObject) arr.get(i);
				int type = obj.getInt("recorder_type");
				ArrayList<RFile> folder = rfiles.getFileArray(type);
				if (folder == null) continue;		// unavailable folder
				JSONArray files = obj.getJSONArray("files");
				if (files == null) continue;
				for (int j = 0; j < files.length(); j++) {
					JSONObject file_obj = (JSONObject) files.get(j);
					RFile rf = new RFile();
					rf.recorder_type = type;
					rf.file_size = file_obj.getLong("fsize");
					rf.file_name = file_obj.getString("fname");
					rf.modifyTime = file_obj.getLong("fmodifytime");
					rf.duration=file_obj.getLong("duration");
					// photo thumbnails end in ".thumbnail", other recorders use ".jpg"
					if(rf.recorder_type== Consts.PHOTO_id && rf.file_name.endsWith(".thumbnail")||
					   rf.recorder_type!=Consts.PHOTO_id && rf.file_name.endsWith(".jpg")){
						// Because && binds tighter than ||, the test above reads (photo and
						// .thumbnail) or (not photo and .jpg); a photo ending in .jpg is therefore
						// filed as a photo, not as a thumbnail.
						rfiles.addThumbnail(rf.file_name,rf);
					}else{
						rfiles.addFile(type,rf);
					}

				}
			}


		} catch (JSONException e) {
			e.printStackTrace();
		}
		return rfiles;
	}

	private void createData(){
		// Zero-padded yyyy/MM/dd day keys compare as text in date order, so reversing the key
		// order puts the most recent day first.
		mVrnMultimap =MultimapBuilder.treeKeys(Collections.<String>reverseOrder()).arrayListValues().build();
		mVrrMultimap=MultimapBuilder.treeKeys(Collections.<String>reverseOrder()).arrayListValues().build();
		mVtrMultimap=MultimapBuilder.treeKeys(Collections.<String>reverseOrder()).arrayListValues().build();
		mVerMultimap=MultimapBuilder.treeKeys(Collections.<String>reverseOrder()).arrayListValues().build();
		mfitMultimap=MultimapBuilder.treeKeys(Collections.<String>reverseOrder()).arrayListValues().build();
		mphoMultimap=MultimapBuilder.treeKeys(Collections.<String>reverseOrder()).arrayListValues().build();
	}

	private void cleanData(){
		mVrnMultimap.clear();
		mVrrMultimap.clear();
		mVtrMultimap.clear();
		mVerMultimap.clear();
		mfitMultimap.clear();
		mfitMultimap.clear();
	}

	/**
	 * Thumbnails of every recorder type share this one map, and a later entry with the same key
	 * replaces the earlier one.
	 */
	private void addThumbnail(String key,RFile repo){
		thumbnailMap.put(X5eNetConsts.replaceExtension(key,""),repo);
	}

	/**
	 * Fit files are keyed by name in fitFilesMap rather than by day; an unknown type falls to the
	 * default branch and the file is dropped.
	 */
	private void addFile(int recorderType,RFile repo){
		switch (recorderType) {
			case Consts.Video_Recorder_Normal_id:
				mVrnMultimap.put(X5eNetConsts.dateToFormat(repo.modifyTime,"yyyy/MM/dd"),repo);
				break;
			case Consts.Video_Recorder_Recycle_id:
				mVrrMultimap.put(X5eNetConsts.dateToFormat(repo.modifyTime,"yyyy/MM/dd"),repo);
				break;
			case Consts.Video_Timelapse_Recoder_id:
				mVtrMultimap.put(X5eNetConsts.dateToFormat(repo.modifyTime,"yyyy/MM/dd"),repo);
				break;
			case Consts.Video_Event_Recorder_id:
				mVerMultimap.put(X5eNetConsts.dateToFormat(repo.modifyTime,"yyyy/MM/dd"),repo);
				break;
			case Consts.Fit_Recorder_id:
				fitFilesMap.put(X5eNetConsts.replaceExtension(repo.file_name,""), repo);
				break;
			case Consts.PHOTO_id:
				mphoMultimap.put(X5eNetConsts.dateToFormat(repo.modifyTime,"yyyy/MM/dd"),repo);
				break;
			default:break;
		}
	}

	public ArrayList<RFile> getFileArray(int type) {
		switch (type) {
			case Consts.Video_Recorder_Normal_id:		return vrnFiles;
			case Consts.Video_Recorder_Recycle_id:		return vrrFiles;
			case Consts.Video_Timelapse_Recoder_id:		return vtrFiles;
			case Consts.Video_Event_Recorder_id:		return verFiles;
			case Consts.Fit_Recorder_id:		return fitFiles;
			case Consts.PHOTO_id:		return phoFiles;
		}
		return null;
	}

	public HashMap<String,RFile> getFitFilesMap(){
		return fitFilesMap;
	}

	public HashMap<String,RFile> getThumbnailMap(){
		return thumbnailMap;
	}

	/**
	 * Returns null for an unknown recorder type.
	 */
	public ListMultimap<String, RFile> getListMap(int key){
		switch (key) {
			case Consts.Video_Recorder_Normal_id:		return mVrnMultimap;
			case Consts.Video_Recorder_Recycle_id:		return mVrrMultimap;
			case Consts.Video_Timelapse_Recoder_id:		return mVtrMultimap;
			case Consts.Video_Event_Recorder_id:		return mVerMultimap;
			case Consts.Fit_Recorder_id:		return mfitMultimap;
			case Consts.PHOTO_id:		return mphoMultimap;
		}
		return null;

	}


}
