package veltatia.salewell.pages;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;

import veltatia.salewell.TestServer;
import veltatia.salewell.libs.DatabaseManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static veltatia.salewell.TestServer.waitFor;

/**
 * The stock module from the app's start: the stock list and a product's detail, moves between
 * warehouses, stocktakes, adjustments, and a shop's stock in the shop-detail menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = TestServer.TextToast.class)
public class StockModuleTest {
	private static final String TEA = "6901234560015", LEMON = "6901234560022", CHIPS = "6901234560039";

	@After
	public void close() {
		TestServer.dropDb();
	}

	static void idle() throws Exception {
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
	}

	static String text(View root) {
		if (root instanceof TextView) return ((TextView) root).getText() + "|";
		StringBuilder b = new StringBuilder();
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) b.append(text(((ViewGroup) root).getChildAt(i)));
		return b.toString();
	}

	static String text(Activity a, int id) {
		return text(a.findViewById(id));
	}

	/** The rows a list shows, one text each. */
	static ArrayList<String> rows(ListView list) {
		ArrayList<String> rows = new ArrayList<String>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) rows.add(text(list.getAdapter().getView(i, null, list)));
		return rows;
	}

	/** The first row of a query on the app's database, its columns joined by ",". */
	static String row(String sql, String... args) {
		Cursor c = DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getDb().rawQuery(sql, args);
		StringBuilder b = new StringBuilder();
		if (c.moveToFirst()) for (int i = 0; i < c.getColumnCount(); i++) b.append(i == 0 ? "" : ",").append(c.getString(i));
		c.close();
		DatabaseManager.dbDestory();
		return b.toString();
	}

	/** Signs in, opens the inventory module from Index and shows the menu's page id. */
	static Main openStock(String user, int page) throws Exception {
		Index index = Robolectric.buildActivity(Index.class, TestServer.signIn(user)).setup().get();
		index.findViewById(R.id.index_inventory).performClick();
		Main main = Robolectric.buildActivity(Main.class, shadowOf(index).getNextStartedActivity()).setup().get();
		idle();
		if (page != R.id.LeftMenu_reserve) {
			main.findViewById(page).performClick();
			idle();
		}
		return main;
	}

	/** Builds the window a screen opened for a result. */
	static WindowActivity window(Activity from, String page) throws Exception {
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(page, started.intent.getStringExtra(WindowActivity.CLASS_KEY));
		WindowActivity window = Robolectric.buildActivity(WindowActivity.class, started.intent).setup().get();
		idle();
		return window;
	}

	/** Types a scanned code (the gun ends with Enter) into a product field. */
	static void scan(Activity a, int field, String code) throws Exception {
		((EditText) a.findViewById(field)).setText(code + "\n");
		idle();
	}

	/** Hands a window's result back to the screen that opened it. */
	static void finish(Activity from, WindowActivity window) throws Exception {
		assertTrue(window.isFinishing());
		shadowOf(from).receiveResult(shadowOf(from).peekNextStartedActivityForResult() == null ? window.getIntent() : window.getIntent(),
				shadowOf(window).getResultCode(), shadowOf(window).getResultIntent());
		idle();
	}

	@Test(timeout = 120000)
	public void stockListFiltersByProductCategoryAndWarehouseAndOpensTheDetail() throws Exception {
		Main main = openStock("13800000001", R.id.LeftMenu_reserve);
		assertTrue(main.getFragmentManager().findFragmentByTag("main_RightMain") instanceof RestoreList);
		final ListView list = (ListView) main.findViewById(R.id.restoreList_list);
		waitFor(() -> rows(list).size() == 3);
		assertTrue(text(main, R.id.restoreList_stock).startsWith("Code|Stock|Cost value|Name|Back / front / returns|"));
		assertEquals(TEA + "|100|450.00|珍珠奶茶|100 / 0 / 0|", rows(list).get(0));

		((EditText) main.findViewById(R.id.restoreList_search)).setText("薯");
		waitFor(() -> rows(list).size() == 1 && rows(list).get(0).startsWith(CHIPS));
		((EditText) main.findViewById(R.id.restoreList_search)).setText("");
		((Spinner) main.findViewById(R.id.restoreList_category)).setSelection(1); // 饮品 holds 柠檬红茶 and its subcategory's 珍珠奶茶
		waitFor(() -> rows(list).size() == 2 && rows(list).get(1).startsWith(LEMON));
		((Spinner) main.findViewById(R.id.restoreList_warehouse)).setSelection(2); // nothing is in the front warehouse yet
		waitFor(() -> rows(list).isEmpty());
		((Spinner) main.findViewById(R.id.restoreList_warehouse)).setSelection(1);
		waitFor(() -> rows(list).size() == 2);

		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		WindowActivity window = window(main, "RestoreDetails");
		String detail = text(window, R.id.windowActiviey_main);
		for (String s : new String[] { "Stock details|", TEA + "|珍珠奶茶|Unit: 杯|Category: 奶茶|", "后台库存仓: 100|前台销售仓: 0|退换货仓: 0|Total stock: 100|",
				"Cost value: 450.00, tag value: 1200.00|Sold: 0, sales: 0.00|" }) {
			assertTrue(detail, detail.contains(s));
		}
		window.findViewById(R.id.windowTop_close).performClick();
		assertTrue(window.isFinishing());
	}
}
