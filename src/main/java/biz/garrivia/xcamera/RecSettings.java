/*
 * Holds the recorder settings as fields that load fills from the private preferences file
 * "RecSettings". Stored values take priority, and the built-in defaults fill any key that is
 * missing. Every folder default sits under one root: the app's external files folder, or the
 * internal files folder when there is none. The getters return the loaded values, and the folder
 * setters change them in memory without writing them back to the preferences.
 */
package biz.garrivia.xcamera;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * A recorder's settings: the output folder of each recorder type (Consts ids 1 to 6) and the
 * capture values of the time-lapse recorder. load() reads what is stored, with defaults for the
 * rest; the folder setters change this instance only.
 */
public class RecSettings {
    public static final String PREFERENCES_NAME = "RecSettings";

    /**
     * Every field is null or zero until load runs, so each getter depends on load having been
     * called first.
     */
    private String _vrn_path;
    private String _vrr_path;
    private String _vtr_path;
    private String _ver_path;
    private String _fit_path;
    private String _pho_path;
    private int _stop_rec_after;
    private int _init_delay;
    private int _capture_rate;
    private int _camera_id;
    private int _frame_width;
    private int _frame_height;
    private int _jpeg_quality;

    public void load(Context context) {
        // MODE_PRIVATE keeps the file readable by this app only. The same name always opens the
        // same file.
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // getExternalFilesDir returns null when shared storage is not available, so the internal
        // files folder is used instead.
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            root = context.getFilesDir();
        }
        // The default path is, for example, root/VRN. An absolute path stored under "vrn_path"
        // replaces it entirely.
        _vrn_path = prefs.getString("vrn_path", new File(root, "VRN").getAbsolutePath());
        _vrr_path = prefs.getString("vrr_path", new File(root, "VRR").getAbsolutePath());
        _vtr_path = prefs.getString("vtr_path", new File(root, "VTR").getAbsolutePath());
        _ver_path = prefs.getString("ver_path", new File(root, "VER").getAbsolutePath());
        _fit_path = prefs.getString("fit_path", new File(root, "FIT").getAbsolutePath());
        _pho_path = prefs.getString("pho_path", new File(root, "PHO").getAbsolutePath());
        // seconds; 0 records until stopped
        _stop_rec_after = prefs.getInt("stop_rec_after", 0);
        // milliseconds
        _init_delay = prefs.getInt("init_delay", 0);
        // The default capture rate is 1000 when nothing is stored.
        _capture_rate = prefs.getInt("capture_rate", 1000);
        _camera_id = prefs.getInt("camera_id", 0);
        // By default, frames are 1280 by 720.
        _frame_width = prefs.getInt("frame_width", 1280);
        _frame_height = prefs.getInt("frame_height", 720);
        // The default JPEG quality is 90, on the usual scale of 0 to 100.
        _jpeg_quality = prefs.getInt("jpeg_quality", 90);
    }

    public String getVRNPath() {
        return _vrn_path;
    }

    public void setVRNPath(String path) {
        _vrn_path = path;
    }

    public String getVRRPath() {
        return _vrr_path;
    }

    public void setVRRPath(String path) {
        _vrr_path = path;
    }

    public String getVTRPath() {
        return _vtr_path;
    }

    public void setVTRPath(String path) {
        _vtr_path = path;
    }

    public String getVERPath() {
        return _ver_path;
    }

    public void setVERPath(String path) {
        _ver_path = path;
    }

    public String getFitPath() {
        return _fit_path;
    }

    public void setFitPath(String path) {
        _fit_path = path;
    }

    public String getPhoPath() {
        return _pho_path;
    }

    public void setPhoPath(String path) {
        _pho_path = path;
    }

    public int getStopRecAfter() {
        return _stop_rec_after;
    }

    public int getInitDelay() {
        return _init_delay;
    }

    public int getCaptureRate() {
        return _capture_rate;
    }

    public int getCameraId() {
        return _camera_id;
    }

    public int getFrameWidth() {
        return _frame_width;
    }

    public int getFrameHeight() {
        return _frame_height;
    }

    public int getJpegQuality() {
        return _jpeg_quality;
    }
}
