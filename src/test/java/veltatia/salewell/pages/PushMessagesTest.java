/*
 * Robolectric tests send push messages into the app as XGPush broadcasts after sign-in. They check
 * the title bar's news badge, the news popup, the rows stored in DT_PushMessage, and what tapping
 * a news row opens or refuses. signIn also creates NewsService, which counts the stored news;
 * close destroys it and resets TestServer. Idling, clicks, prompts, toasts, started intents and
 * single-row queries come from the helpers of SettingsModuleTest and StockModuleTest.
 */
package veltatia.salewell.pages;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tencent.android.tpush.XGPushBaseReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.time.Duration;

import veltatia.salewell.TestServer;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseManager;
import veltatia.salewell.pages.lib.NewsService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static veltatia.salewell.TestServer.waitFor;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = TestServer.TextToast.class)
public class PushMessagesTest {
	/**
	 * Kept so close can destroy the service; it stays null in a test that never signs in.
	 */
	private ServiceController<NewsService> news;

	@After
	public void close() throws Exception {
		if (news != null) {
			news.destroy();
		}
		TestServer.reset();
	}

	/** Signs in to Index; the news service runs as LodingDataActivity started it. */
	private Index signIn(String user) throws Exception {
		Index index = Robolectric.buildActivity(Index.class, TestServer.signIn(user)).setup().get();
		news = Robolectric.buildService(NewsService.class).create();
		SettingsModuleTest.idle();
		return index;
	}

	/** The push service hands the app a message (the XinGe SDK turns it into onTextMessage). */
	private static void push(String custom) throws Exception {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE).putExtra("custom_content", custom));
		SettingsModuleTest.idle();
	}

	private static String message(int type, int number, String user) {
		// Builds the JSON payload for merchant 10001, store 1 and operator 13800000003. NUMBER is
		// the count folded into the news title, and USER is a staff phone number or empty.
		return "{\"MERCHANTID\":\"10001\",\"STOREID\":\"1\",\"MSGTYPEID\":\"" + type + "\",\"OPER\":\"13800000003\",\"NUMBER\":" + number
				+ ",\"FRESHTIME\":\"2000-01-01 00:00:00\",\"USER\":\"" + user + "\"}";
	}

	/** The title bar's badge and news button once the news service has counted; without news both go. */
	private static void badge(final Index index, final int num) throws Exception {
		// For num 0 the news button must be gone; otherwise the badge must show num and the button
		// must be visible.
		waitFor(() -> num == 0 ? index.findViewById(R.id.TitleBar_news_btn).getVisibility() == View.GONE
				: ((TextView) index.findViewById(R.id.TitleBar_news_number)).getText().toString().equals("" + num)
						&& index.findViewById(R.id.TitleBar_news_btn).getVisibility() == View.VISIBLE);
	}

	/** Opens the title bar's news list and taps its first row; returns the row's title. */
	private static String tapNews(Index index) throws Exception {
		Thread.sleep(1000); // the title bar takes one click a second
		SettingsModuleTest.click(index, R.id.TitleBar_news_btn);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = (ListView) popup.getContentView().findViewById(R.id.newsPopupWindow_list);
		// Each test expects exactly one news row in the popup.
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		((View) row.findViewById(R.id.newsItem_name).getParent()).performClick();
		SettingsModuleTest.idle();
		return SettingsModuleTest.text(row.findViewById(R.id.newsItem_name));
	}

	@Test(timeout = 60000)
	public void changedDataIsCountedInTheTitleBarAndItsNewsOpensTheSystemSettings() throws Exception {
		Index index = signIn("13800000001");
		push(message(3000120, 2, ""));
		badge(index, 1);
		push(message(3000120, 3, ""));
		// Two pushes of the same type with 2 and 3 add up in one news row, 2 + 3 = 5, and the
		// badge stays at 1.
		assertEquals("有 5 位新员工|", tapNews(index));
		Intent open = SettingsModuleTest.started("Main");
		// Module key 9 is the value with which the Main built below shows SysSetting.
		assertEquals(9, open.getIntExtra(Main.MODULE_KEY, 0));
		Main main = Robolectric.buildActivity(Main.class, open).setup().get();
		SettingsModuleTest.idle();
		assertTrue(main.getFragmentManager().findFragmentById(R.id.main_RightMain) instanceof SysSetting);
		final ListView list = (ListView) main.findViewById(R.id.sysSetting_news_list);
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("有 5 位新员工|更新|", SettingsModuleTest.text(list.getAdapter().getView(0, null, list)));
	}

	@Test(timeout = 60000)
	public void staffWithoutTheSystemSettingsGetAPromptFromTheNews() throws Exception {
		// This staff member lacks the system settings, so tapping the news gives a prompt and
		// starts no Main.
		Index index = signIn("13800000002");
		push(message(3000163, 4, ""));
		badge(index, 1);
		assertEquals("新增了 4 件新商品|", tapNews(index));
		assertEquals("您没有更新信息的权限", SettingsModuleTest.prompt());
		assertNull(SettingsModuleTest.started("Main"));
	}

	@Test(timeout = 60000)
	public void aPickingApplicationIsStoredAndCounted() throws Exception {
		Index index = signIn("13800000001");
		push(message(30001401, 1, ""));
		badge(index, 1);
		assertEquals("30001401,配货申请", StockModuleTest.row("SELECT pm_msgtypeid, pm_msgtitle FROM DT_PushMessage"));
	}

	@Test(timeout = 60000)
	public void updatingAChangeFetchesItsTableFromTheBackendAndReadsTheNews() throws Exception {
		Index index = signIn("13800000001");
		SQLiteDatabase db = DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getDb();
		// The staff row is deleted locally so that the update below must fetch the table again;
		// the later check shows it restored from the backend.
		db.delete("DT_MerchantUser", "mu_user = ?", new String[] { "13800000002" });
		DatabaseManager.dbDestory();
		push(message(3000120, 1, ""));
		badge(index, 1);
		tapNews(index);
		Main main = Robolectric.buildActivity(Main.class, SettingsModuleTest.started("Main")).setup().get();
		SettingsModuleTest.idle();
		final ListView list = (ListView) main.findViewById(R.id.sysSetting_news_list);
		waitFor(() -> list.getAdapter().getCount() == 1);
		list.getAdapter().getView(0, null, list).findViewById(R.id.sysSettingNews_update).performClick();
		waitFor(() -> SettingsModuleTest.toast().equals("更新成功|") && list.getAdapter().getCount() == 0);
		assertEquals("李芳,收银员", StockModuleTest.row("SELECT mu_contact, mu_post FROM DT_MerchantUser WHERE mu_user = '13800000002'"));
		// Updating marks the message as no longer valid, which empties the news list and removes
		// the badge.
		assertEquals("0", StockModuleTest.row("SELECT pm_valid FROM DT_PushMessage WHERE pm_msgtypeid = 3000120"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.sysSetting_news_empty).getVisibility());
		badge(index, 0);
	}

	@Test(timeout = 60000)
	public void changedRightsLogTheStaffOutAfterTheNotice() throws Exception {
		signIn("13800000001");
		push(message(30001231, 1, "13800000002"));
		// A rights change for another staff member opens no logout notice.
		assertNull(SettingsModuleTest.started("LogoutTipsWindow")); // another staff's rights
		push(message(30001231, 1, "13800000001"));
		LogoutTipsWindow tips = Robolectric.buildActivity(LogoutTipsWindow.class, SettingsModuleTest.started("LogoutTipsWindow")).setup().get();
		assertTrue(UserAuth.validLogin());
		// Fifteen seconds of looper time pass the notice, after which the window finishes, the
		// login is no longer valid, and Login is started.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		assertTrue(tips.isFinishing());
		assertFalse(UserAuth.validLogin());
		assertTrue(SettingsModuleTest.started("Login") != null);
	}

	@Test(timeout = 60000)
	public void malformedOrForeignMessagesAreDropped() throws Exception {
		Index index = signIn("13800000001");
		push("not json");
		push("{\"MERCHANTID\":\"10001\",\"STOREID\":\"1\",\"MSGTYPEID\":\"3000120\",\"NUMBER\":1}"); // no OPER
		push(message(1234567, 1, "")); // a type the app does not know
		push(message(3000261, 1, "")); // a shift handed over
		// The same message under merchant "0" is dropped as well.
		push(message(3000120, 1, "").replace("\"10001\"", "\"0\""));
		push(message(3000165, 2, ""));
		badge(index, 1);
		// group_concat over the whole table shows that only the 3000165 message was stored.
		assertEquals("3000165,有 2 件商品信息已经被修改", StockModuleTest.row("SELECT group_concat(pm_msgtypeid), group_concat(pm_msgtitle) FROM DT_PushMessage"));
	}
}
