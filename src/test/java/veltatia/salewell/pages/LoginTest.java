/*
 * Checks that the Login screen refuses bad sign-ins against the stub TestServer. Each case goes
 * through submit, which starts the server, clears the stored login, builds a fresh Login activity
 * and submits the credentials. The test then asserts that no login is held and that the expected
 * prompt was shown. Where it checks, it also asserts that no next screen was started.
 */
package veltatia.salewell.pages;

import android.app.Application;
import android.os.Bundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import veltatia.salewell.TestServer;
import veltatia.salewell.inc.UserAuth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static veltatia.salewell.TestServer.prompt;

/** Refused sign-ins; the accepted one is StartAppTest's path. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoginTest {
	@After
	public void close() throws Exception {
		TestServer.reset();
	}

	/**
	 * Called once per case, so every submission gets its own new Login activity and its own
	 * cleared login.
	 */
	private static Login submit(String user, String pass) throws Exception {
		TestServer.start();
		// An empty Bundle replaces any login an earlier case stored, so validLogin reflects only
		// this submission.
		UserAuth.setLogin(new Bundle());
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		TestServer.submit(login, user, pass);
		return login;
	}

	@Test
	public void wrongPasswordAndEmptyFieldsAreRefused() throws Exception {
		Login login = submit("13800000001", "654321");
		assertFalse(UserAuth.validLogin());
		assertEquals("密码错误", prompt());
		assertNull(shadowOf(login).getNextStartedActivity());

		// Only the prompt is checked for the empty-field cases; the first activity's resources
		// supply the expected strings.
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
			// Runs even when an assertion fails, so the first-login value set above for this
			// account does not reach later tests.
			TestServer.setFirstLogin("13800000004", "");
		}
	}
}
