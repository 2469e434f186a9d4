package veltatia.salewell.pages;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;
import android.widget.ToastPresenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import veltatia.salewell.TestServer;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.pages.lib.DownLoadDataService;
import veltatia.salewell.pages.lib.InitData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ModuleHostsTest.TextToast.class)
public class ModuleHostsTest {
	/** The app's toasts dress the system text toast view, which Robolectric's makeText refuses for null text. */
	@Implements(Toast.class)
	public static class TextToast extends ShadowToast {
		@Implementation
		protected static Toast makeText(Context c, CharSequence text, int duration) {
			Toast t = new Toast(c);
			t.setView(ToastPresenter.getTextToastView(c, text));
			return t;
		}
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200 && !done.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void idle() throws Exception {
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	private static void signIn() throws Exception {
		TestServer.start();
		UserAuth.setLogin(new Bundle());
		final Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.login_user)).setText("13800000001");
		((EditText) login.findViewById(R.id.login_pass)).setText("123456");
		login.findViewById(R.id.login_submit).performClick();
		waitFor(() -> login.findViewById(R.id.login_submit).isEnabled());
		Intent init = shadowOf(login).getNextStartedActivityForResult().intent;
		InitData data = Robolectric.buildActivity(InitData.class, init).setup().get();
		waitFor(data::isFinishing);
		shadowOf(login).receiveResult(init, Activity.RESULT_OK, shadowOf(data).getResultIntent());
		LodingDataActivity loading = Robolectric.buildActivity(LodingDataActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		Robolectric.buildService(DownLoadDataService.class, shadowOf(loading).getNextStartedService()).create().startCommand(0, 1);
		waitFor(loading::isFinishing);
	}

	private static RadioGroup menu(Main main) {
		return (RadioGroup) main.getFragmentManager().findFragmentById(R.id.main_LeftMenu).getView();
	}

	/** Clicks every visible button of the menu, and of each menu a button switches to; each must show its page (Main tags the group with it). */
	private static void showEveryPage(Main main) throws Exception {
		for (RadioGroup done = null, group; (group = menu(main)) != done; done = group) {
			for (int i = 0; i < group.getChildCount(); i++) {
				View button = group.getChildAt(i);
				if (button.getVisibility() != View.VISIBLE) continue;
				button.performClick();
				idle();
				RadioGroup now = menu(main);
				assertEquals(button.toString(), now == group ? button.getId() : now.getCheckedRadioButtonId(), now.getTag());
			}
		}
	}

	@Test
	public void everyModuleOpensFromIndexAndShowsEveryLeftMenuPage() throws Exception {
		final List<Throwable> thrown = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
		try {
			signIn();
			Index index = Robolectric.buildActivity(Index.class).setup().get();
			for (int tile : new int[]{R.id.index_product, R.id.index_purchase, R.id.index_sales, R.id.index_inventory, R.id.index_barcode,
					R.id.index_report, R.id.index_chain, R.id.index_setting, R.id.index_member}) {
				assertEquals(View.VISIBLE, index.findViewById(tile).getVisibility());
				index.findViewById(tile).performClick();
				Intent intent = shadowOf(index).getNextStartedActivity();
				if (tile == R.id.index_sales) {
					Robolectric.buildActivity(SaleCenter.class, intent).setup();
					idle();
					continue;
				}
				Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
				idle();
				showEveryPage(main);
			}
			assertTrue(thrown.toString(), thrown.isEmpty());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(old);
		}
	}
}
