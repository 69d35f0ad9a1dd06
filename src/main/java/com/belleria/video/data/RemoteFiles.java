/*
 * Parses a JSON array of per-recorder groups into five file lists, one for each recorder type code
 * in Constant. Each group's recorder_type selects the list, and groups with an unknown type are
 * skipped. Each entry's fsize, fname and fmodifytime become one RFile in that list.
 */
package com.belleria.video.data;

import com.belleria.video.common.Constant;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteFiles {
	
	protected ArrayList<RFile> vrnFiles = new ArrayList<RFile>();
	protected ArrayList<RFile> vrrFiles = new ArrayList<RFile>();
	protected ArrayList<RFile> vtrFiles = new ArrayList<RFile>();
	protected ArrayList<RFile> verFiles = new ArrayList<RFile>();
	
	protected ArrayList<RFile> fitFiles = new ArrayList<RFile>();
	
	public static RemoteFiles getFiles(String str){
		RemoteFiles files = new RemoteFiles();
		
		try {
			JSONArray root = new JSONArray(str);
			for(int i=0; i<root.length(); i++){
				JSONObject json = (JSONObject) root.get(i);
				// getInt throws JSONException when the key is missing, which ends parsing.
				int type = json.getInt("recorder_type");
				ArrayList<RFile> fs = files.getFileArray(type);
				if(fs == null) continue;
				JSONArray array = json.getJSONArray("files");
				if(array==null) continue;
				for(int j=0; j<array.length(); j++){
					JSONObject obj = (JSONObject) array.get(j);
					RFile rf = new RFile();
					rf.recorder_type = type;
					rf.file_size = obj.getLong("fsize");
					rf.file_name = obj.getString("fname");
					rf.modifyTime = obj.getLong("fmodifytime");
					fs.add(rf);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return files;
	}
	
	/**
	 * Returns the live list, so callers that add to it change this object; an unknown type gives
	 * null.
	 */
	public ArrayList<RFile> getFileArray(int type){
		switch(type){
		case Constant.Video_Recorder_Normal_id:
			return vrnFiles;
		case Constant.Video_Recorder_Recycle_id:
			return vrrFiles;
		case Constant.Video_Timelapse_Recoder_id:
			return vtrFiles;
		case Constant.Video_Event_Recorder_id:
			return verFiles;
		case Constant.Fit_Recorder_id:
			return fitFiles;
		}
		return null;
	}
	
	public static class RFile {
		public int recorder_type;
		public long file_size;
		public String file_name;
		public long modifyTime;
	}
}
