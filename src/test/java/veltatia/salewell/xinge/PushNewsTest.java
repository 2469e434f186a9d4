/*
 * Checks with Robolectric that a push message broadcast, whose merchant and store match the
 * signed-in account, becomes one PushMessage row, and that NewsService then reports one news item.
 * The test signs in, sends the broadcast, runs the main looper and polls the table until the row
 * appears. It then creates the service and polls the broadcasts it sent for the news count. The
 * 20-second timeout bounds every polling loop, and close() destroys the service and drops the
 * database after each test.
 */
package veltatia.salewell.xinge;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.android.tpush.XGPushBaseReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.List;

import veltatia.salewell.TestServer;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseManager;
import veltatia.salewell.pages.lib.NewsService;
import veltatia.salewell.pages.sql.PushMessage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushNewsTest {
	private ServiceController<NewsService> service;

	@After
	public void close() {
		if (service != null) {
			service.destroy();
		}
		TestServer.dropDb();
	}

	private List<android.content.ContentValues> news(Application app) {
		List<android.content.ContentValues> rows = PushMessage.queryList(DatabaseManager.getInstance(app).getDb());
		DatabaseManager.dbDestory();
		return rows;
	}

	@Test(timeout = 20000)
	public void pushMessageBecomesAnUnreadNewsRowAndIsCounted() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Bundle login = new Bundle();
		login.putString("user", "13800000001");
		login.putInt("merchantid", 10001);
		login.putInt("storeid", 1);
		UserAuth.setLogin(login);
		news(app);

		app.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE).putExtra("custom_content",
				"{\"MERCHANTID\":\"10001\",\"STOREID\":\"1\",\"MSGTYPEID\":\"3000120\",\"OPER\":\"x\",\"NUMBER\":2}"));
		// Running the main looper's pending tasks delivers the broadcast to its receivers; the row
		// is still polled for below.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		while (news(app).isEmpty()) {
			Thread.sleep(50);
		}
		List<android.content.ContentValues> rows = news(app);
		assertEquals(1, rows.size());
		assertEquals(3000120, (int) rows.get(0).getAsInteger("pm_msgtypeid"));
		// The payload's NUMBER of 2 lands in pm_count, and the delta of 0 demands an exact match.
		assertEquals(2, rows.get(0).getAsDouble("pm_count"), 0);

		service = Robolectric.buildService(NewsService.class).create();
		int num = -1;
		while (num < 0) {
			Thread.sleep(50);
			// When several broadcasts match, the last one's num wins; -1 keeps the loop going
			// until one carries the extra.
			for (Intent i : shadowOf(app).getBroadcastIntents()) {
				if (i.getAction().endsWith("NewsReceiver.ACTION_NEWS_CHANGE")) {
					num = i.getIntExtra("num", -1);
				}
			}
		}
		assertEquals(1, num);
		// its first round ends with the order upload, which sets the network state
		while (NewsService.isConnecteState == 0) {
			Thread.sleep(50);
		}
	}
}
