/*
 * Grants the camera permission, starts CaptureActivity under Robolectric and feeds the shadow
 * camera a blank frame, then a frame with a drawn EAN-13 code. The activity must keep running
 * after the blank frame and finish with RESULT_OK and the code after the second.
 */
package veltatia.salewell;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import veltatia.salewell.pages.R;
import veltatia.salewell.zxing.CaptureActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {
	private static final int W = 640, H = 480;

	/** An NV21 preview frame of the camera's default 640x480 size holding the code, or blank. */
	private static byte[] frame(BitMatrix code) {
		// An NV21 frame is the Y plane (640*480 = 307200 bytes) plus half as much chroma, 460800
		// bytes in all. White luminance and neutral 0x80 chroma make a blank image.
		byte[] f = new byte[W * H * 3 / 2];
		Arrays.fill(f, (byte) 0xFF);
		Arrays.fill(f, W * H, f.length, (byte) 0x80);
		for (int y = 0; code != null && y < code.getHeight(); y++) {
			for (int x = 0; x < code.getWidth(); x++) {
				if (code.get(x, y)) {
					// Black modules are drawn at an offset of (20, 140); the 600x200 code covers x
					// 20..619 and y 140..339, inside 640x480.
					f[(y + 140) * W + x + 20] = 0;
				}
			}
		}
		return f;
	}

	@Test
	public void barcodeInAPreviewFrameIsReturnedAsValue() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		CaptureActivity a = Robolectric.buildActivity(CaptureActivity.class).setup().get();
		// Called by hand so startPreview runs and arms the one-shot callback that the shadow
		// camera invokes.
		a.surfaceCreated(((SurfaceView) a.findViewById(R.id.capture_preview)).getHolder());
		Camera camera = ReflectionHelpers.getField(a, "mCamera");

		// A blank frame yields no code, so the callback is armed again and the second invocation
		// reaches onPreviewFrame.
		shadowOf(camera).invokePreviewCallback(frame(null));
		assertFalse(a.isFinishing());

		shadowOf(camera).invokePreviewCallback(frame(new EAN13Writer().encode("6901234567892", BarcodeFormat.EAN_13, 600, 200)));
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("6901234567892", shadowOf(a).getResultIntent().getStringExtra("value"));
	}
}
