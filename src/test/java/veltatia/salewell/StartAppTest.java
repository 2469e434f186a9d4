/*
 * Walks the app from its launcher intent as the system would, one Robolectric activity at a time.
 * open builds each activity from its intent and records its simple name; on Login it signs in, and
 * it runs any data download the screen started. The loop takes the next intent the current screen
 * started. A plain start becomes the new current screen, while a start for a result waits for the
 * child to finish and hands its result back. The loop stops on Index once a valid login exists,
 * and the test then checks the texts, the drawn window, the path and the stored login.
 */
package veltatia.salewell;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.pages.Index;
import veltatia.salewell.pages.Login;
import veltatia.salewell.pages.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: runs the app against the in-process stub server from its launcher activity,
 * signs in as the manager of store 1, follows the screens to Index after the first data load,
 * prints that screen and saves it to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h600dp-land")
public class StartAppTest {
	@After
	public void close() throws Exception {
		// Clears the database, the app's static state and the stub backend, so later tests start
		// fresh.
		TestServer.reset();
	}

	@Test
	public void signsInAndReachesIndex() throws Exception {
		TestServer.start();
		// An empty login makes validLogin false, so reaching Index the first time does not end the
		// loop; the expected path shows Index before Login.
		UserAuth.setLogin(new Bundle());
		Context app = RuntimeEnvironment.getApplication();
		List<String> path = new ArrayList<String>();
		Activity act = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), path);
		assertTrue(act.isFinishing()); // Back from Index leaves the app, not back to this entry screen
		while (!(act instanceof Index && UserAuth.validLogin())) {
			final Activity from = act;
			// A screen may start the next one only after a server reply, so the main looper runs
			// until a start is recorded.
			TestServer.waitFor(() -> shadowOf(from).peekNextStartedActivityForResult() != null);
			IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
			final Activity to = open(next.intent, path);
			// A negative request code marks a plain start, which replaces the current screen.
			if (next.requestCode < 0) {
				act = to;
			} else {
				TestServer.waitFor(to::isFinishing);
				// As with InitData for Login, the finished child's result code and data go back to
				// the screen that asked.
				shadowOf(from).receiveResult(next.intent, shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
			}
		}
		View screen = act.getWindow().getDecorView();
		List<String> texts = new ArrayList<String>();
		visibleTexts(screen, texts);
		System.out.println("Screen: " + act.getClass().getName() + "\n  " + String.join("\n  ", texts));
		// The decor view's size comes from the w1024dp-h600dp qualifier, and native graphics mode
		// makes draw produce real pixels.
		Bitmap bmp = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bmp));
		// The path is relative to the working directory, and the write fails if target does not
		// exist there.
		try (OutputStream out = new FileOutputStream("target/start-screen.png")) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertTrue(texts.toString(), texts.contains("望京总店") && texts.contains("0001"));
		assertEquals("[First, Index, Login, InitData, LodingDataActivity, Index]", path.toString());
		assertEquals(10001, UserAuth.getLoginInfo().getInt("merchantid"));
		assertEquals(31, UserAuth.getLoginInfo().getInt("3"));
		assertEquals(1, UserAuth.getVersionState());
		assertFalse(UserAuth.getLoginInfo().getString("deviceid").equals(""));
	}

	/** Starts an activity as the system would; signs in on Login and runs the first data load it asks for. */
	private static Activity open(Intent intent, List<String> path) throws Exception {
		// setup() creates, starts, resumes and shows the activity, so its views are laid out
		// before any check.
		Activity a = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		path.add(a.getClass().getSimpleName());
		if (a instanceof Login) {
			TestServer.submit((Login) a, "13800000001", "123456");
			assertTrue(UserAuth.getValidExpireDays() > 0);
			// The prompt must be the Login_trial_days string filled with the remaining trial days.
			assertEquals(a.getString(R.string.Login_trial_days, UserAuth.getValidExpireDays()), TestServer.prompt());
		}
		// Runs DownLoadDataService synchronously for any screen that started it, such as
		// LodingDataActivity.
		TestServer.download(a);
		return a;
	}

	private static void visibleTexts(View v, List<String> out) {
		// isShown also requires every ancestor to be visible; empty texts are skipped.
		if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		// Children are visited in order, so the texts follow a depth-first walk of the view tree.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			visibleTexts(((ViewGroup) v).getChildAt(i), out);
		}
	}
}
