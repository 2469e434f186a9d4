package veltatia.salewell;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToastPresenter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.DatabaseManager;
import veltatia.salewell.pages.LodingDataActivity;
import veltatia.salewell.pages.Login;
import veltatia.salewell.pages.R;
import veltatia.salewell.pages.TitleBar;
import veltatia.salewell.pages.lib.DownLoadDataService;
import veltatia.salewell.pages.lib.InitData;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.stubserver.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stub backend once per JVM, on the port that the build's salewell.server property names,
 * and drives the app's sign-in for the tests.
 * Robolectric loads test classes once per sandbox, so the server is kept in the system properties.
 */
public final class TestServer {
	private static final String KEY = "salewell.stub.instance";

	/** The app's toasts dress the system text toast view, which Robolectric's makeText refuses for null text. */
	@Implements(Toast.class)
	public static class TextToast extends ShadowToast {
		@Implementation
		protected static Toast makeText(Context c, CharSequence text, int duration) {
			Toast t = new Toast(c);
			t.setView(ToastPresenter.getTextToastView(c, text));
			t.setDuration(duration);
			return t;
		}
	}

	public static synchronized void start() {
		if (System.getProperties().get(KEY) == null) {
			String host = System.getProperty("salewell.server", "127.0.0.1:0");
			try {
				System.getProperties().put(KEY, StubServer.start(Integer.parseInt(host.substring(host.indexOf(':') + 1))));
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Ages an account: its trial counts from this first sign-in ("yyyy-MM-dd HH:mm:ss"). */
	public static void setFirstLogin(String user, String time) throws Exception {
		start();
		Object backend = System.getProperties().get(KEY).getClass().getMethod("backend").invoke(System.getProperties().get(KEY));
		backend.getClass().getMethod("setFirstLogin", String.class, String.class).invoke(backend, user, time);
	}

	/** Releases the shared database and deletes its file, so that the next test starts on the shipped one. */
	public static void dropDb() {
		DatabaseManager.dbDestory();
		new File(DatabaseHelper.getDbPath(), DatabaseHelper.getDbName()).delete();
	}

	/**
	 * Ends a test as the app's process would end: once the app's workers are done, the local database
	 * goes, the app's static state (its one prompt window, the title bar's one-second lock, the shift,
	 * the printer connection) is cleared, and the stub backend starts over from its seed, so that no
	 * test depends on what another left.
	 */
	public static void reset() throws Exception {
		// a worker still at work would reopen the dropped database; the app's tasks queued one after another leave short gaps
		for (int i = 0, quiet = 0; i < 200 && quiet < 5; i++, quiet = working() ? 0 : quiet + 1) Thread.sleep(50);
		dropDb();
		set(Prompt.class, "mPrompt", null);
		set(Prompt.class, "mWindow", null);
		set(TitleBar.class, "mEventClick", true);
		UserAuth.setShiftState(0);
		UserAuth.setPrinterReset(true);
		start();
		System.getProperties().get(KEY).getClass().getMethod("reset").invoke(System.getProperties().get(KEY));
	}

	/** Whether a thread of the app's (not a daemon, as the tests' own readers are) is still running its code. */
	private static boolean working() {
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			if (t.getKey() == Thread.currentThread() || t.getKey().isDaemon()) continue;
			for (StackTraceElement e : t.getValue()) {
				if (e.getClassName().startsWith("veltatia.salewell.") && !e.getClassName().startsWith("veltatia.salewell.stubserver.")) return true;
			}
		}
		return false;
	}

	private static void set(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Runs the main looper until done holds (the server and the database answer on other threads), with room for a loaded machine. */
	public static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 900 && !done.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertTrue(done.call());
	}

	/** Lets the app's workers run a moment, then runs the main looper two seconds on. */
	public static void idle() throws Exception {
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** Fills Login's fields, submits them and waits for the server's answer. */
	public static void submit(final Login login, String user, String pass) throws Exception {
		((EditText) login.findViewById(R.id.login_user)).setText(user);
		((EditText) login.findViewById(R.id.login_pass)).setText(pass);
		login.findViewById(R.id.login_submit).performClick();
		waitFor(() -> login.findViewById(R.id.login_submit).isEnabled());
	}

	/** The text of the prompt shown last. */
	public static String prompt() {
		return ((TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.prompt_content)).getText().toString();
	}

	/** Runs the first data download a screen started (NewsService only polls in the background). */
	public static void download(Activity a) {
		for (Intent s; (s = shadowOf(a).getNextStartedService()) != null;) {
			if (s.getComponent().getClassName().equals(DownLoadDataService.class.getName())) {
				Robolectric.buildService(DownLoadDataService.class, s).create().startCommand(0, 1);
			}
		}
	}

	/** Signs in on Login (password 123456) through InitData and the first download; returns the intent for Index. */
	public static Intent signIn(String user) throws Exception {
		start();
		UserAuth.setLogin(new Bundle());
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		submit(login, user, "123456");
		Intent init = shadowOf(login).getNextStartedActivityForResult().intent;
		InitData data = Robolectric.buildActivity(InitData.class, init).setup().get();
		waitFor(data::isFinishing);
		shadowOf(login).receiveResult(init, Activity.RESULT_OK, shadowOf(data).getResultIntent());
		LodingDataActivity loading = Robolectric.buildActivity(LodingDataActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		download(loading);
		waitFor(loading::isFinishing);
		return shadowOf(loading).getNextStartedActivity();
	}
}
