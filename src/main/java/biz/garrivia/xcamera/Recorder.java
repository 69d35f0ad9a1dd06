/*
 * Runs a recording as three steps that subclasses fill in: prepareOutputDir, then prepareRecord,
 * then doRecord. If any step throws an IOException or RuntimeException, the remaining steps are
 * skipped. handleError then logs the failure, releases the camera and sends MSG_ERROR to the
 * handler. A subclass reports completion by calling success. Subclasses open _camera themselves,
 * and releaseCamera is what frees it.
 */
package biz.garrivia.xcamera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

/**
 * Base of the recorders: start() prepares the output folder and the camera and begins recording;
 * the end is told to the handler as MSG_SUCCESS, or MSG_ERROR with the message as obj.
 */
public abstract class Recorder {
    public static final int MSG_SUCCESS = 1;
    public static final int MSG_ERROR = 2;

    protected RecSettings _settings;
    protected SurfaceHolder _surface_holder;
    protected Context _context;
    protected Handler _handler;
    protected Socket _socket;
    protected Camera _camera;
    protected File _output_dir;
    protected String _output_file_path;
    protected String _thumbnail_file_path;

    public Recorder(RecSettings settings, SurfaceHolder surface_holder, Context context, Handler handler, Socket s) {
        _settings = settings;
        _surface_holder = surface_holder;
        _context = context;
        _handler = handler;
        _socket = s;
    }

    public void start() {
        try {
            // The output folder is set before prepareRecord, so subclasses can use it when
            // choosing file paths.
            _output_dir = prepareOutputDir();
            prepareRecord();
            doRecord();
        } catch (IOException | RuntimeException e) {
            // The log tag is the subclass's simple name. If the exception has no message, the
            // error message's obj is null.
            handleError(getClass().getSimpleName(), e.getMessage());
        }
    }

    public void stop() {
        releaseCamera();
    }

    protected abstract void prepareRecord() throws IOException;

    protected abstract void doRecord() throws IOException;

    protected abstract File prepareOutputDir();

    protected abstract File getOutputFile(String extension) throws IOException;

    /**
     * The null check makes release safe to repeat: after the first call _camera is null, so stop
     * and handleError can both run.
     */
    protected void releaseCamera() {
        if (_camera != null) {
            _camera.stopPreview();
            _camera.release();
            _camera = null;
        }
    }

    /**
     * Pictures are stored turned as the camera is mounted.
     */
    protected void setCameraOrientation(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // Needs _camera to be open. The rotation is set to the sensor's mount angle, for example
        // 90 degrees.
        Camera.Parameters parameters = _camera.getParameters();
        parameters.setRotation(info.orientation);
        _camera.setParameters(parameters);
    }

    protected void success() {
        // When there is no handler, neither success nor an error is reported.
        if (_handler != null) _handler.obtainMessage(MSG_SUCCESS).sendToTarget();
    }

    protected void handleError(String tag, String msg) {
        Log.e(tag, "Recording failed: " + msg);
        // The camera is released before the handler is told about the error.
        stop();
        if (_handler != null) _handler.obtainMessage(MSG_ERROR, msg).sendToTarget();
    }
}
