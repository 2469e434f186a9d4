package veltatia.salewell.pages;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import veltatia.salewell.TestServer;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.pages.lib.DownLoadDataService;
import veltatia.salewell.pages.lib.InitData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoginTest {
	@BeforeClass
	public static void startServer() {
		TestServer.start();
	}

	/** Runs the main looper until done holds (the server answers on other threads). */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200 && !done.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static Login submit(String user, String pass) throws Exception {
		UserAuth.setLogin(new Bundle());
		final Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.login_user)).setText(user);
		((EditText) login.findViewById(R.id.login_pass)).setText(pass);
		login.findViewById(R.id.login_submit).performClick();
		waitFor(() -> login.findViewById(R.id.login_submit).isEnabled());
		return login;
	}

	private static String prompt() {
		return ((TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.prompt_content)).getText().toString();
	}

	@Test
	public void signInRunsTheFirstDownloadAndLandsOnIndex() throws Exception {
		Login login = submit("13800000001", "123456");
		assertTrue(UserAuth.validLogin());
		assertEquals(10001, UserAuth.getLoginInfo().getInt("merchantid"));
		assertEquals(31, UserAuth.getLoginInfo().getInt("3"));
		assertEquals(1, UserAuth.getVersionState());
		assertTrue(UserAuth.getValidExpireDays() > 0);
		assertEquals(login.getString(R.string.Login_trial_days, UserAuth.getValidExpireDays()), prompt());

		Intent init = shadowOf(login).getNextStartedActivityForResult().intent;
		assertEquals(InitData.class.getName(), init.getComponent().getClassName());
		InitData data = Robolectric.buildActivity(InitData.class, init).setup().get();
		waitFor(data::isFinishing);
		Intent result = shadowOf(data).getResultIntent();
		assertTrue(result.getBundleExtra("bundle").getBoolean(InitData.PARAMS_RESULT));
		shadowOf(login).receiveResult(init, Activity.RESULT_OK, result);
		assertFalse(UserAuth.getLoginInfo().getString("deviceid").equals(""));
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(LodingDataActivity.class.getName(), next.getComponent().getClassName());

		LodingDataActivity loading = Robolectric.buildActivity(LodingDataActivity.class, next).setup().get();
		Intent service = shadowOf(loading).getNextStartedService();
		Robolectric.buildService(DownLoadDataService.class, service).create().startCommand(0, 1);
		waitFor(loading::isFinishing);
		assertEquals(Index.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void wrongPasswordAndEmptyFieldsAreRefused() throws Exception {
		Login login = submit("13800000001", "654321");
		assertFalse(UserAuth.validLogin());
		assertEquals("密码错误", prompt());
		assertNull(shadowOf(login).getNextStartedActivity());

		submit("", "123456");
		assertEquals(login.getString(R.string.Login_user_empty), prompt());
		submit("13800000001", "");
		assertEquals(login.getString(R.string.Login_pass_empty), prompt());
	}

	@Test
	public void expiredAccountIsRefused() throws Exception {
		TestServer.setFirstLogin("13800000004", "2020-01-01 09:00:00");
		try {
			Login login = submit("13800000004", "123456");
			assertFalse(UserAuth.validLogin());
			assertEquals(login.getString(R.string.Login_expired), prompt());
			assertNull(shadowOf(login).getNextStartedActivity());
		} finally {
			TestServer.setFirstLogin("13800000004", "");
		}
	}
}
