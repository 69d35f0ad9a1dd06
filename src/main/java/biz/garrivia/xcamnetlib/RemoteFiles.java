/*
 * Parses the host's JSON file listing into RFile records, with one list per recorder type in the
 * order the files appear in the JSON. getFiles creates the instance and fills it, and getFileArray
 * both hands the lists to callers and decides which recorder types are accepted.
 */
package biz.garrivia.xcamnetlib;

import biz.garrivia.xcamera.Consts;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteFiles {
	public static class RFile {
		public int recorder_type;
		public long file_size;
		public long modifyTime;
        public long duration = 0;
		public String file_name;

		public RFile() {
        }
    }

	protected ArrayList<RFile> vrnFiles = new ArrayList<RFile>();
	protected ArrayList<RFile> vrrFiles = new ArrayList<RFile>();
    protected ArrayList<RFile> vtrFiles = new ArrayList<RFile>();
    protected ArrayList<RFile> verFiles = new ArrayList<RFile>();
    protected ArrayList<RFile> fitFiles = new ArrayList<RFile>();
    protected ArrayList<RFile> phoFiles = new ArrayList<RFile>();


    /**
     * Expects an array of objects with recorder_type and files, each file carrying fsize, fname,
     * fmodifytime and duration; entries of unknown types are skipped, and a JSONException stops
     * parsing but still returns the lists filled so far.
     */
    public static RemoteFiles getFiles(String json_str) {
        RemoteFiles rfiles = new RemoteFiles();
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
                    folder.add(rf);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rfiles;
    }

    /**
     * Returns the live list for the type, so changes made by the caller are seen by this instance;
     * an unknown type gives null.
     */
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
}
