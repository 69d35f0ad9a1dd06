/*
 * Records a time lapse as still JPEG pictures, driven by posting this Runnable to a handler. Each
 * run opens the camera if needed, starts the preview, optionally waits for autofocus, then takes a
 * picture. The picture callback appends the frame to one output file as an eight-byte big-endian
 * length followed by the JPEG bytes, then schedules the next run. The first frame also goes to a
 * thumbnail file. stop cancels pending runs, closes the stream and renames the output to carry the
 * frame count.
 */
package biz.garrivia.xcamera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ImageTimeLapseRecorder extends Recorder implements Runnable,
		Camera.PictureCallback, Camera.ErrorCallback,
		Camera.AutoFocusCallback {

	private static final String FFPIC_PREVIEW = "FFPIC-";
	private static final String FFPIC_SUFFIX = ".jpg";

	/**
	 * Capture rates in milliseconds below this keep continuous focus; at or above it, the camera
	 * may be released between pictures.
	 */
	private final static int CONTINUOUS_CAPTURE_THRESHOLD = 3000;
	/**
	 * Minimum remaining wait, in milliseconds, before the camera is released until the next
	 * picture.
	 */
	private final static int RELEASE_CAMERA_THRESHOLD = 2000;

	protected FileOutputStream outFS;
	/**
	 * Frames written so far; zero means the next picture opens new output and thumbnail files.
	 */
	protected long mPicNo = 0;
	/**
	 * elapsedRealtime when the current picture cycle began, used to time the next cycle.
	 */
	protected long mStartPreviewTime;
	/**
	 * Wall-clock end in milliseconds; zero disables the time limit. Example: init delay 5000 and
	 * stop after 60 gives now plus 65000.
	 */
	protected long mEndTime;
	/**
	 * Set by setFocusMode only when FOCUS_MODE_AUTO is chosen; run then waits for the autofocus
	 * callback before taking the picture.
	 */
	protected boolean mUseAutoFocus;

	/**
	 * Time stamp prefix fixed at construction, shared by the output, thumbnail and renamed files.
	 */
	protected String _f_prev = DateFormat.format("yyyy-MM-dd_HHmmss_",
			System.currentTimeMillis()).toString();

	public ImageTimeLapseRecorder(RecSettings settings,
			SurfaceHolder surface_holder, Context context, Handler handler,
			Socket s) {
		super(settings, surface_holder, context, handler, s);

		if (settings.getStopRecAfter() > 0) {
			mEndTime = System.currentTimeMillis() + settings.getInitDelay()
					+ settings.getStopRecAfter() * 1000;
		}

	}

	@Override
	public void stop() {

		if (_handler != null) {
			_handler.removeCallbacks(this);
		}

		if (outFS != null) {
			try {
				outFS.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				File recorded = new File(this._output_file_path);
				// The final name replaces the extension with the frame count, e.g. the prefix plus
				// ".42" after 42 pictures.
				File numbered = new File(this._output_dir.getAbsolutePath()
						+ File.separator + this._f_prev + "."
						+ String.valueOf(mPicNo));
				// Renames only when at least one frame was written and the output file exists.
				if (mPicNo > 0 && recorded.isFile()) {
					recorded.renameTo(numbered);
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		super.stop();
	}

	protected void scheduleNextPicture() {

		// Subtracts the time already spent so cycles start every capture rate; e.g. rate 5000 with
		// 1200 elapsed waits 3800, which also releases the camera.
		long passedTime = SystemClock.elapsedRealtime() - mStartPreviewTime;
		long requiredWait = _settings.getCaptureRate() - passedTime;

		if (requiredWait >= RELEASE_CAMERA_THRESHOLD
				&& _settings.getCaptureRate() >= CONTINUOUS_CAPTURE_THRESHOLD) {
			// release the camera between pictures when the wait is long enough
			releaseCamera();
		}

		// A cycle that took longer than the rate starts the next one at once.
		if (requiredWait <= 0) {
			this._handler.post(this);
		} else {
			this._handler.postDelayed(this, requiredWait);
		}

	}

	public static byte[] long_buf = new byte[8];

	/**
	 * Encodes x big-endian, most significant byte first, into the static buffer and returns that
	 * same buffer.
	 */
	public static byte[] longToBytes(long x) {

		for (int i = 7; i >= 0; i--) {
			long_buf[i] = (byte) (x & 0XFF);
			x >>= 8;
		}
		return long_buf;

	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		try {
			// getOutputFile also sets the thumbnail path that is used just below.
			if (mPicNo == 0) {
				File f = getOutputFile("tr");
				outFS = new FileOutputStream(f);
				// write the current frame to the thumbnail file
				File thumbFile = new File(this._thumbnail_file_path);
				try (FileOutputStream tbos = new FileOutputStream(thumbFile)) {
					tbos.write(data);
				}
			}

			if (outFS != null) {
				// The length prefix lets a reader split the concatenated JPEGs.
				outFS.write(longToBytes(data.length));
				outFS.write(data);
			}
			mPicNo++;
			scheduleNextPicture();
		} catch (Exception e) {
			handleError(this.getClass().getSimpleName(), e.getMessage());
		}
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		try {
			// run also calls this directly when autofocus is not used, so success is ignored and
			// the picture is taken either way.
			camera.takePicture(/* shutter */null, /* raw */null, this);
		} catch (Exception e) {
			e.printStackTrace();
			handleError(this.getClass().getSimpleName(), e.getMessage());
		}
	}

	@Override
	public void run() {
		try {
			// Checked before each picture; once past the end time the recording is reported as
			// successful and stopped.
			if (mEndTime > 0 && mEndTime < System.currentTimeMillis()) {
				this.success();
				stop();
				return;
			}

			mStartPreviewTime = SystemClock.elapsedRealtime();
			// Opens and configures the camera when none is held.
			if (this._camera == null) {
				prepareRecord();
			}
			// Re-apply the camera orientation before each picture
			setCameraOrientation(_settings.getCameraId());

			this._camera.startPreview();
			if (mUseAutoFocus) {
				_camera.autoFocus(this);
			} else {
				onAutoFocus(true, this._camera);
			}
		} catch (Exception e) {
			e.printStackTrace();
			handleError(this.getClass().getSimpleName(), e.getMessage());
		}
	}

	/**
	 * Sets the white balance of the passed in parameters to "auto" if that
	 * mode is supported.
	 */
	protected void setWhiteBalance(Camera.Parameters parameters,
			Set<String> modes) {

		if (modes.contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {
			parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
		}
	}

	@SuppressLint("InlinedApi")
	protected void setFocusMode(Camera.Parameters parameters, Set<String> modes) {
		// Fast rates prefer continuous picture focus on API 11 and up, then continuous video;
		// otherwise single auto focus, which needs an autoFocus call per picture.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (_settings.getCaptureRate() < CONTINUOUS_CAPTURE_THRESHOLD
					&& modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters
						.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				return;
			}
		}
		if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)
				&& _settings.getCaptureRate() < CONTINUOUS_CAPTURE_THRESHOLD) {
			parameters
					.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		} else if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			mUseAutoFocus = true;
		}
	}

	protected void setCameraParams() throws IOException {

		Camera.Parameters parameters = _camera.getParameters();

		List<String> supportedWhiteBalance = parameters
				.getSupportedWhiteBalance();
		// Either supported list may be null, and then that parameter is left unchanged.
		if (supportedWhiteBalance != null) {
			Set<String> wbModes = new HashSet<String>();
			wbModes.addAll(supportedWhiteBalance);
			setWhiteBalance(parameters, wbModes);
		}
		List<String> supportedFocusModes = parameters.getSupportedFocusModes();
		if (supportedFocusModes != null) {
			Set<String> focusModes = new HashSet<String>();
			focusModes.addAll(supportedFocusModes);
			setFocusMode(parameters, focusModes);

		}
		parameters.setPictureFormat(ImageFormat.JPEG);
		parameters.setPictureSize(_settings.getFrameWidth(),
				_settings.getFrameHeight());
		parameters.setJpegQuality(_settings.getJpegQuality());

		_camera.setParameters(parameters);
		// Errors reported by the camera reach onError.
		_camera.setErrorCallback(this);
	}

	@Override
	protected void prepareRecord() throws IOException {
		// Open the camera
		releaseCamera();
		_camera = Camera.open(_settings.getCameraId());
		setCameraParams();
		// The preview display must be set before run calls startPreview.
		_camera.setPreviewDisplay(_surface_holder);
	}

	@Override
	protected void doRecord() throws IOException {
		// Resets the frame count so the first picture opens new files, then runs the first cycle
		// on the calling thread.
		mPicNo = 0;
		this.run();
	}

	@Override
	public void onError(int error, Camera camera) {
		switch (error) {
		case Camera.CAMERA_ERROR_SERVER_DIED:
			handleError(this.getClass().getSimpleName(), "Cameraserver died");
			break;
		default:
			handleError(this.getClass().getSimpleName(),
					"Unkown error occured while recording");
			break;

		}

	}

	@Override
	protected File prepareOutputDir() {
		// mkdirs' result is not checked; getOutputFile verifies the directory before writing.
		File f = new File(_settings.getVTRPath());
		f.mkdirs();
		return f;
	}

	@Override
	protected File getOutputFile(final String extension) throws IOException {

		File f = null;
		while (true) {
			// Output uses the given extension and the thumbnail uses "tb", both after the fixed
			// prefix.
			f = new File(_output_dir, _f_prev + "." + extension);
			_output_file_path = _output_dir.getPath() + File.separator
					+ _f_prev + "." + extension;
			_thumbnail_file_path = _output_dir.getPath() + File.separator
					+ _f_prev + "." + "tb";
			// proceed only if no file with the same time stamp exists
			if (!f.isFile()) {
				break;
			}
		}
		// check that the output directory exists
		if (!_output_dir.isDirectory()) {
			throw new IOException("Could not open directory");
		}
		return f;
	}

}
