/*
 * Opens the camera in onResume, starts the preview once both the camera and the surface (mHolder)
 * are ready, and asks for a single preview frame at a time. Each frame goes to ZXing, and a frame
 * with no code asks for the next one. The first decoded text finishes the activity. onPause stops
 * the preview and releases the camera, so onResume must open it again each time the screen comes
 * back.
 */
package veltatia.salewell.zxing;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.List;

import veltatia.salewell.pages.R;

/**
 * 扫描条码: shows the camera preview and decodes its frames until one holds a barcode, then
 * returns its text as the String extra "value" with RESULT_OK. Back cancels.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	/**
	 * One reader serves every frame; it is reset after each failed decode so no state carries over
	 * to the next frame.
	 */
	private final MultiFormatReader mReader = new MultiFormatReader();
	private Camera mCamera;
	private SurfaceHolder mHolder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
		((SurfaceView) findViewById(R.id.capture_preview)).getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On API 23 and later, without the permission no camera is opened here; the permission
		// dialog pauses this activity, and the onResume that follows it tries again.
		if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			// After a denial, onRequestPermissionsResult has already called finish, so the
			// onResume that follows must not ask a second time.
			if (!isFinishing()) {
				requestPermissions(new String[] { Manifest.permission.CAMERA }, 0);
			}
			return;
		}
		try {
			// Camera.open returns null when there is no back-facing camera and throws when the
			// camera cannot be opened; both end in the null check below.
			mCamera = Camera.open();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		if (mCamera == null) {
			finish();
			return;
		}
		Camera.Parameters p = mCamera.getParameters();
		List<String> modes = p.getSupportedFocusModes();
		// Continuous focus is set only where the camera lists it; otherwise the camera's default
		// focus mode stays.
		if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			mCamera.setParameters(p);
		}
		// Covers a surface that survived the pause; when the surface is still being made,
		// surfaceCreated starts the preview instead.
		startPreview();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty result comes from an interrupted request and is treated as a denial.
		if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			finish();
		}
	}

	@Override
	protected void onPause() {
		if (mCamera != null) {
			// The callback is cleared before release so no frame is delivered for a released
			// camera.
			mCamera.setOneShotPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		super.onPause();
	}

	private void startPreview() {
		// Runs from both onResume and surfaceCreated; whichever of the two comes last finds both
		// fields set and starts the preview.
		if (mCamera == null || mHolder == null) {
			return;
		}
		try {
			mCamera.setPreviewDisplay(mHolder);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		// A one-shot callback delivers one frame and then stops; onPreviewFrame arms it again.
		mCamera.setOneShotPreviewCallback(this);
		mCamera.startPreview();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHolder = holder;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The preview itself is stopped in onPause, which comes before the surface goes.
		mHolder = null;
	}

	/** Decodes the luminance (Y) plane of the NV21 frame; asks for the next frame when it holds no code. */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		String text = null;
		try {
			// Only the first width*height bytes, the Y plane, are read, over the whole frame and
			// unmirrored; for 640x480 that is the first 307200 bytes.
			text = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
					new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)))).getText();
		} catch (ReaderException e) {
			mReader.reset();
		}
		if (text == null) {
			// Arms the callback for the next frame, so decoding goes on until a code is found or
			// the activity pauses.
			camera.setOneShotPreviewCallback(this);
			return;
		}
		// The preview frame path ends here; the camera is released in the onPause that finishing
		// brings.
		setResult(RESULT_OK, new Intent().putExtra("value", text));
		finish();
	}
}
