/*
 * Robolectric tests of the stock module, from sign-in through Index to Main's inventory pages and
 * the windows those pages start. The helpers flatten views and adapter rows to "text|" strings,
 * and idle combines a short real sleep with a looper advance. row reads one row of the app's
 * database through DatabaseManager. Scans are typed codes ending in a newline. Results of windows
 * are passed back to Main by hand with receiveResult. Tests write seed values and preferences
 * directly where a scenario needs them. close restores RestoreList.COLUMNS, which is static and
 * can be changed by a test, and resets TestServer.
 */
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
import java.util.Arrays;

import veltatia.salewell.TestServer;
import veltatia.salewell.libs.DatabaseManager;
import veltatia.salewell.libs.SharedPreferenceUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
	/**
	 * Barcodes of the three seeded products the list shows, as the assertions read them: TEA is
	 * 珍珠奶茶, LEMON is 柠檬红茶 and CHIPS is 薯片.
	 */
	private static final String TEA = "6901234560015", LEMON = "6901234560022", CHIPS = "6901234560039";

	@After
	public void close() throws Exception {
		// RestoreList.COLUMNS is static and survives between tests. Putting back the four default
		// columns gives later tests the header "编码|库存|成本金额|名称|后台/前台/退货|" again, even after the
		// columns test replaced one of them.
		RestoreList.COLUMNS = new ArrayList<String>(Arrays.asList("total", "takeMoney", "name", "warehouse"));
		TestServer.reset();
	}

	static void idle() throws Exception {
		// The real sleep gives work off the main thread time to post back. idleFor then advances
		// the main looper by 1.2 s, running posted and delayed tasks that fall due in that span.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
	}

	/**
	 * Same flattening as in the staff tests: TextViews give "text|", groups join their children in
	 * order, and other views give "".
	 */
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
		// A list with no adapter yet gives an empty list rather than throwing, so waitFor
		// conditions on size can be polled from the start.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) rows.add(text(list.getAdapter().getView(i, null, list)));
		return rows;
	}

	/** The first row of a query on the app's database, its columns joined by ",". */
	static String row(String sql, String... args) {
		// Only the first row is read, with its columns joined by "," and no trailing separator.
		// Three columns 70, 30 and 0 give "70,30,0", and no row gives "".
		Cursor c = DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getDb().rawQuery(sql, args);
		StringBuilder b = new StringBuilder();
		if (c.moveToFirst()) for (int i = 0; i < c.getColumnCount(); i++) b.append(i == 0 ? "" : ",").append(c.getString(i));
		c.close();
		// Each read ends with dbDestory, as do the direct execSQL updates in the tests.
		DatabaseManager.dbDestory();
		return b.toString();
	}

	/** Signs in, opens the inventory module from Index and shows the menu's page id. */
	static Main openStock(String user, int page) throws Exception {
		// LeftMenu_reserve is the page Main shows on opening, so only other pages need a menu
		// click.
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
		// Unlike the staff tests' peek, this consumes the entry. finish therefore passes
		// window.getIntent() as the request intent.
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(page, started.intent.getStringExtra(WindowActivity.CLASS_KEY));
		WindowActivity window = Robolectric.buildActivity(WindowActivity.class, started.intent).setup().get();
		idle();
		return window;
	}

	/** Types a scanned code (the gun ends with Enter) into a product field. */
	static void scan(Activity a, int field, String code) throws Exception {
		((EditText) a.findViewById(field)).setText(code + "\n");
		// The newline ends the scan. Idling lets its effects settle, so a caller can read the
		// product's name from the window right away.
		idle();
	}

	/** Hands a window's result back to the screen that opened it. */
	static void finish(Activity from, WindowActivity window) throws Exception {
		// The finish tap must already have closed the window. The result code and intent it set
		// are delivered to the opener, and idle lets the opener's list reload.
		assertTrue(window.isFinishing());
		shadowOf(from).receiveResult(window.getIntent(), shadowOf(window).getResultCode(), shadowOf(window).getResultIntent());
		idle();
	}

	@Test(timeout = 120000)
	public void stockListFiltersByProductCategoryAndWarehouseAndOpensTheDetail() throws Exception {
		Main main = openStock("13800000001", R.id.LeftMenu_reserve);
		assertTrue(main.getFragmentManager().findFragmentByTag("main_RightMain") instanceof RestoreList);
		final ListView list = (ListView) main.findViewById(R.id.restoreList_list);
		// The three seeded products show once the asynchronous load finishes.
		waitFor(() -> rows(list).size() == 3);
		assertTrue(text(main, R.id.restoreList_stock).startsWith("编码|库存|成本金额|名称|后台/前台/退货|"));
		assertEquals(TEA + "|100|450.00|珍珠奶茶|100 / 0 / 0|", rows(list).get(0));

		((EditText) main.findViewById(R.id.restoreList_search)).setText("薯");
		// Searching "薯" leaves only CHIPS.
		waitFor(() -> rows(list).size() == 1 && rows(list).get(0).startsWith(CHIPS));
		((EditText) main.findViewById(R.id.restoreList_search)).setText("");
		((Spinner) main.findViewById(R.id.restoreList_category)).setSelection(1); // 饮品 holds 柠檬红茶 and its subcategory's 珍珠奶茶
		waitFor(() -> rows(list).size() == 2 && rows(list).get(1).startsWith(LEMON));
		((Spinner) main.findViewById(R.id.restoreList_warehouse)).setSelection(2); // nothing is in the front warehouse yet
		waitFor(() -> rows(list).isEmpty());
		((Spinner) main.findViewById(R.id.restoreList_warehouse)).setSelection(1);
		waitFor(() -> rows(list).size() == 2);

		// Clicks row 0 with a freshly bound view at position 0 and id 0. This fires the list's
		// item-click listener, which starts RestoreDetails for a result.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		WindowActivity window = window(main, "RestoreDetails");
		String detail = text(window, R.id.windowActiviey_main);
		for (String s : new String[] { "库存详情|", TEA + "|珍珠奶茶|单位：杯|类别：奶茶|", "后台库存仓：100|前台销售仓：0|退换货仓：0|总库存：100|",
				"成本金额：450.00，吊牌金额：1200.00|已售数：0，销售金额：0.00|" }) {
			assertTrue(detail, detail.contains(s));
		}
		window.findViewById(R.id.windowTop_close).performClick();
		assertTrue(window.isFinishing());
	}

	/** Picks a warehouse in RestoreAdjustLocation, which the move window shows over itself. */
	static void pickWarehouse(WindowActivity window, int field, String name) throws Exception {
		window.findViewById(field).performClick();
		idle();
		ListView names = (ListView) window.findViewById(R.id.member_tool_listview);
		int i = 0;
		while (!rows(names).get(i).contains(name)) i++;
		// The pick goes through the row view's own click, not the list's item click, before the
		// picker's finish closes it.
		names.getAdapter().getView(i, null, names).performClick();
		window.findViewById(R.id.windowTop_finish).performClick();
		idle();
	}

	@Test(timeout = 120000)
	public void stockMovesBetweenWarehousesAndTheMoveIsRecorded() throws Exception {
		Main main = openStock("13800000001", R.id.LeftMenu_reserve);
		final ListView list = (ListView) main.findViewById(R.id.restoreList_list);
		waitFor(() -> rows(list).size() == 3);
		main.findViewById(R.id.restoreList_deliver).performClick();
		WindowActivity window = window(main, "RestoreDeliver");
		assertTrue(text(window, R.id.windowTop_fragment).contains("调拨|"));
		scan(window, R.id.restoreDeliver_prodcode, TEA);
		assertEquals("珍珠奶茶|", text(window, R.id.restoreDeliver_prodname));
		pickWarehouse(window, R.id.restoreDeliver_out, "退换货仓");
		pickWarehouse(window, R.id.restoreDeliver_in, "后台库存仓");
		// The out label shows the warehouse's current stock of the scanned product.
		assertEquals("调出：退换货仓(库存0)|", text(window, R.id.restoreDeliver_out));
		((EditText) window.findViewById(R.id.restoreDeliver_amount)).setText("30");
		window.findViewById(R.id.windowTop_finish).performClick();
		// Moving 30 out of a warehouse holding 0 is refused before anything is saved.
		assertEquals("退换货仓只有0件", TestServer.prompt()); // the returns warehouse holds none

		pickWarehouse(window, R.id.restoreDeliver_out, "后台库存仓");
		pickWarehouse(window, R.id.restoreDeliver_in, "店面销售仓");
		assertEquals("调入：前台销售仓(库存0)|", text(window, R.id.restoreDeliver_in));
		window.findViewById(R.id.windowTop_finish).performClick();
		finish(main, window);
		// 100 in the back warehouse minus the 30 moved leaves 70, the front holds 30 and returns
		// holds 0.
		assertEquals("70,30,0", row("SELECT wh_reserve, wh_freserve, wh_rreserve FROM DT_Warehouse WHERE wh_prodcode = ?", TEA));
		assertEquals("1,1,2,30,2024010101", row("SELECT ra_type, ra_reserve, ra_inreserve, ra_amount, ra_buyno FROM DT_ReserveAllocation WHERE ra_prodcode = ?", TEA));
		// The list row's "back / front / returns" column reflects the move once it reloads.
		waitFor(() -> rows(list).get(0).endsWith("|70 / 30 / 0|"));

		main.findViewById(R.id.restoreList_records).performClick();
		idle();
		final ListView records = (ListView) main.findViewById(R.id.newsRestoreDeliver_list);
		waitFor(() -> rows(records).size() == 1);
		// The records page lists the move with product, from, to and amount.
		assertTrue(rows(records).get(0), rows(records).get(0).startsWith(TEA + "|珍珠奶茶|后台库存仓|前台销售仓|30|"));

		main.findViewById(R.id.newsRestoreDeliver_new).performClick(); // the records start a new move too
		window = window(main, "RestoreDeliver");
		scan(window, R.id.restoreDeliver_prodcode, CHIPS);
		((EditText) window.findViewById(R.id.restoreDeliver_amount)).setText("5");
		window.findViewById(R.id.windowTop_finish).performClick();
		finish(main, window);
		// The second move, made from the records page, adds a second record to the list already
		// shown.
		waitFor(() -> rows(records).size() == 2);
	}

	/** Adds a product with its counted quantity to the stocktake. */
	static void count(WindowActivity window, String code, String counted) throws Exception {
		scan(window, R.id.inventoryNew_prodcode, code);
		((EditText) window.findViewById(R.id.inventoryNew_count)).setText(counted);
		// Adding a code already in the list replaces its counted quantity, as the test below shows
		// for CHIPS.
		window.findViewById(R.id.inventoryNew_add).performClick();
	}

	/** Clicks the button of the prompt shown last. */
	static void answer(int button) {
		// Acts on whichever popup is latest, so it must be called right after the prompt appears.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(button).performClick();
	}

	@Test(timeout = 120000)
	public void stocktakeSetsTheCountedStockAndIsReviewedLater() throws Exception {
		Main main = openStock("13800000001", R.id.LeftMenu_inventory);
		assertTrue(main.getFragmentManager().findFragmentByTag("main_RightMain") instanceof ReserveInventory);
		main.findViewById(R.id.reserveInventory_new).performClick();
		WindowActivity window = window(main, "InventoryNew");
		window.findViewById(R.id.windowTop_finish).performClick();
		// Finishing with no counted product is refused.
		assertEquals("请至少盘点一种商品", TestServer.prompt());
		answer(R.id.prompt_sure);

		count(window, TEA, "95");
		count(window, LEMON, "80");
		count(window, CHIPS, "9");
		count(window, CHIPS, "52"); // a second count replaces the first
		// Each row shows book, counted and the difference: 95-100 gives -5, 80-80 gives 0, and
		// 52-50 gives +2.
		assertEquals(Arrays.asList(TEA + "|珍珠奶茶|账面100|实盘95|-5|", LEMON + "|柠檬红茶|账面80|实盘80|0|", CHIPS + "|薯片|账面50|实盘52|+2|"),
				rows((ListView) window.findViewById(R.id.inventoryNew_list)));
		window.findViewById(R.id.windowTop_finish).performClick();
		assertEquals("请确认是否要把后台库存仓中已盘点的3种商品的库存改为实盘数量？", TestServer.prompt());
		answer(R.id.prompt_sure);
		finish(main, window);
		// The counted quantities become the back warehouse's stock.
		assertEquals("95,52", row("SELECT (SELECT wh_reserve FROM DT_Warehouse WHERE wh_prodcode = ?), (SELECT wh_reserve FROM DT_Warehouse WHERE wh_prodcode = ?)", TEA, CHIPS));
		String no = row("SELECT iv_inventoryno FROM DT_ProductInventory");
		// Only the two products with a nonzero difference get adjustment rows. Their differences
		// -5 and +2 sum to -3, the smaller counted value is 52, and each row has its own order id.
		assertEquals("2,-3,52,1,2", row("SELECT COUNT(*), SUM(ra_adjustaccount), MIN(ra_realamount), MIN(ra_reserve), COUNT(DISTINCT ra_orderid) FROM DT_ReserveAdjust WHERE ra_inventoryno = ?", no));

		ListView list = (ListView) main.findViewById(R.id.reserveInventory_list);
		assertEquals(1, rows(list).size());
		// The stocktake row shows its number, warehouse, product count and total difference.
		assertTrue(rows(list).get(0), rows(list).get(0).startsWith(no + "|后台库存仓|3种商品|-3|"));
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		WindowActivity detail = window(main, "InventoryDetail");
		assertTrue(text(detail, R.id.windowActiviey_main).contains("盘点详情|"));
		assertEquals("盘点单" + no + "，后台库存仓|", text(detail, R.id.inventoryDetail_no));
		// The summary ends with the signed-in user and the same three products and -3.
		assertTrue(text(detail, R.id.inventoryDetail_summary).endsWith(" 13800000001盘点：3种商品，盈亏-3|"));
		assertEquals(3, rows((ListView) detail.findViewById(R.id.inventoryDetail_list)).size());
	}

	@Test(timeout = 120000)
	public void adjustmentNeedsAReasonSetsTheStockAndOpensItsDetail() throws Exception {
		Main main = openStock("13800000001", R.id.LeftMenu_adjust);
		assertTrue(main.getFragmentManager().findFragmentByTag("main_RightMain") instanceof ReserveAdjustList);
		main.findViewById(R.id.reserveAdjustList_new).performClick();
		WindowActivity window = window(main, "ReserveAdjustNew");
		scan(window, R.id.reserveAdjustNew_prodcode, CHIPS);
		// Scanning fills the back warehouse's book stock, 50 for CHIPS.
		assertEquals("账面库存：50|", text(window, R.id.reserveAdjustNew_book));
		((EditText) window.findViewById(R.id.reserveAdjustNew_amount)).setText("48");
		window.findViewById(R.id.windowTop_finish).performClick();
		// An adjustment without a reason is refused.
		assertEquals("请输入原因", TestServer.prompt());
		answer(R.id.prompt_sure);
		((EditText) window.findViewById(R.id.reserveAdjustNew_remark)).setText("两包破损");
		window.findViewById(R.id.windowTop_finish).performClick();
		finish(main, window);
		// The stock is set to the entered 48, not changed by it.
		assertEquals("48", row("SELECT wh_reserve FROM DT_Warehouse WHERE wh_prodcode = ?", CHIPS));

		ListView list = (ListView) main.findViewById(R.id.reserveAdjustList_list);
		assertEquals(1, rows(list).size());
		// The row shows the book stock 50 and the difference 48-50 = -2.
		assertTrue(rows(list).get(0), rows(list).get(0).startsWith(CHIPS + "|薯片|后台库存仓|50|-2|"));
		DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getDb().execSQL("UPDATE DT_BarcodeRule SET br_check = 0 WHERE br_key = 3"); // the detail with two rules checked, 规格 off
		DatabaseManager.dbDestory();
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// The adjustment detail is started as a plain activity, not for a result, so it is taken
		// with getNextStartedActivity.
		Intent open = shadowOf(main).getNextStartedActivity();
		ReserveAdjustDetail detail = Robolectric.buildActivity(ReserveAdjustDetail.class, open).setup().get();
		waitFor(() -> text(detail, R.id.reserveAdjustDetail_adjustto).equals("48|"));
		assertEquals("库存调整(后台库存仓)|", text(detail, R.id.windowTop_center));
		// With no stocktake behind the adjustment, the counted and difference fields read "--".
		assertEquals(CHIPS + "|薯片|50|--|--|两包破损|", text(detail, R.id.reserveAdjustDetail_prodcode) + text(detail, R.id.reserveAdjustDetail_prodname)
				+ text(detail, R.id.reserveAdjustDetail_reserve) + text(detail, R.id.reserveAdjustDetail_reserve_real)
				+ text(detail, R.id.reserveAdjustDetail_yingkui) + text(detail, R.id.reserveAdjustDetail_desc));
		detail.findViewById(R.id.windowTop_close).performClick();
		assertTrue(detail.isFinishing());
	}

	@Test(timeout = 120000)
	public void returnedGoodsGoBackOnSaleThroughAnAdjustmentAndItsDetailShowsWhere() throws Exception {
		Main main = openStock("13800000001", R.id.LeftMenu_adjust);
		DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getDb().execSQL("UPDATE DT_Warehouse SET wh_rreserve = 5 WHERE wh_prodcode = ?",
				new Object[] { TEA }); // as a return leaves them
		DatabaseManager.dbDestory();
		main.findViewById(R.id.reserveAdjustList_new).performClick();
		WindowActivity window = window(main, "ReserveAdjustNew");
		scan(window, R.id.reserveAdjustNew_prodcode, TEA);
		// Switching the form to the returns warehouse shows its book stock and the resale choice.
		window.findViewById(R.id.reserveAdjustNew_rreserve).performClick();
		assertEquals("账面库存：5|", text(window, R.id.reserveAdjustNew_book));
		assertEquals(View.VISIBLE, window.findViewById(R.id.reserveAdjustNew_resale).getVisibility());
		((EditText) window.findViewById(R.id.reserveAdjustNew_amount)).setText("6");
		((EditText) window.findViewById(R.id.reserveAdjustNew_remark)).setText("复检合格");
		window.findViewById(R.id.windowTop_finish).performClick();
		// Moving 6 out of a returns stock of 5 is refused.
		assertEquals("退换货仓只有5件", TestServer.prompt());
		answer(R.id.prompt_sure);
		((EditText) window.findViewById(R.id.reserveAdjustNew_amount)).setText("3");
		window.findViewById(R.id.reserveAdjustNew_resale_front).performClick();
		window.findViewById(R.id.windowTop_finish).performClick();
		finish(main, window);
		// Back stock is unchanged at 100, the front gets 3, and returns keeps 5-3 = 2.
		assertEquals("100,3,2", row("SELECT wh_reserve, wh_freserve, wh_rreserve FROM DT_Warehouse WHERE wh_prodcode = ?", TEA));
		// The subquery follows ra_fromid from the allocation to the adjustment that made it, which
		// is marked for resale.
		assertEquals("2,3,2,3,1", row("SELECT ra_type, ra_reserve, ra_inreserve, ra_amount, (SELECT ra_issale FROM DT_ReserveAdjust WHERE ra_orderid = ra_fromid)"
				+ " FROM DT_ReserveAllocation"));

		ListView list = (ListView) main.findViewById(R.id.reserveAdjustList_list);
		((Spinner) main.findViewById(R.id.reserveAdjustList_warehouse)).setSelection(3);
		idle();
		assertTrue(rows(list).get(0), rows(list).get(0).startsWith(TEA + "|珍珠奶茶|退换货仓|5|-3|"));
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		ReserveAdjustDetail detail = Robolectric.buildActivity(ReserveAdjustDetail.class, shadowOf(main).getNextStartedActivity()).setup().get();
		waitFor(() -> text(detail, R.id.reserveAdjustDetail_movenum).equals("3|"));
		// The detail shows the resale, the warehouse the goods went to, and the reason.
		assertEquals("是|前台销售仓|复检合格|", text(detail, R.id.reserveAdjustDetail_issale) + text(detail, R.id.reserveAdjustDetail_moveto)
				+ text(detail, R.id.reserveAdjustDetail_desc));
	}

	@Test(timeout = 120000)
	public void stockListColumnsComeFromRestoreConditionsAndReminderBoundsColourTheRows() throws Exception {
		SharedPreferenceUtil prefs = new SharedPreferenceUtil(RuntimeEnvironment.getApplication());
		// Upper and lower reminder bounds of 90 and 60 are stored under these keys before Main
		// opens, so the list reads them when it loads.
		prefs.insert(BusinessNote.SHARE_RESTORE_UP + "10001_1", 90);
		prefs.insert(BusinessNote.SHARE_RESTORE_DOWN + "10001_1", 60);
		Main main = openStock("13800000001", R.id.LeftMenu_reserve);
		final ListView list = (ListView) main.findViewById(R.id.restoreList_list);
		waitFor(() -> rows(list).size() == 3);
		int[] colours = new int[3];
		for (int i = 0; i < 3; i++) colours[i] = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.restoreListItem_col1)).getCurrentTextColor();
		assertEquals(main.getResources().getColor(R.color.text_orange), colours[0]); // 100 over 90
		// LEMON's 80 lies between 60 and 90, so it keeps the normal colour.
		assertEquals(main.getResources().getColor(R.color.text_theme), colours[1]);
		assertEquals(main.getResources().getColor(R.color.text_theme_red), colours[2]); // 50 under 60

		main.findViewById(R.id.restoreList_columns).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		RestoreConditions conditions = Robolectric.buildActivity(RestoreConditions.class, pick.intent).setup().get();
		conditions.findViewById(R.id.conditions_name).performClick();
		conditions.findViewById(R.id.pur_window_save).performClick();
		assertFalse(conditions.isFinishing()); // four columns are needed
		conditions.findViewById(R.id.conditions_saleNumber).performClick();
		conditions.findViewById(R.id.pur_window_save).performClick();
		// The conditions screen is finished by hand here, so only its result code is delivered,
		// with no data intent.
		shadowOf(main).receiveResult(pick.intent, shadowOf(conditions).getResultCode(), null);
		idle();
		// The sold-count column replaces the name in both the header and the rows.
		assertTrue(text(main, R.id.restoreList_stock).startsWith("编码|库存|成本金额|已售数|后台/前台/退货|"));
		waitFor(() -> rows(list).get(2).equals(CHIPS + "|50|200.00|0|50 / 0 / 0|"));
	}

	@Test(timeout = 120000)
	public void shopStockShowsTheChosenShopsDailyTotals() throws Exception {
		Index index = Robolectric.buildActivity(Index.class, TestServer.signIn("13800000001")).setup().get();
		index.findViewById(R.id.index_chain).performClick();
		Main main = Robolectric.buildActivity(Main.class, shadowOf(index).getNextStartedActivity()).setup().get();
		idle();
		// The chain's shop list opens a shop's detail menu as Main opens its sub-menus.
		Staff.SELECT_SHOP_ID = 2;
		Staff.SELECT_SHOP_NAEM = "中关村分店";
		main.getIntent().putExtra(Main.MODULE_KEY, Main.MODULE_SHOPDETAIL).putExtra(Main.MODULE_FROM_KEY, Main.MODULE_CHAIN)
				.putExtra(Main.MODULE_PARENT_KEY, "" + Main.MODULE_CHAIN);
		// Re-reads the module extras just put on Main's intent and shows the shop-detail menu.
		main.onNewIntentSet();
		idle();
		main.findViewById(R.id.LeftMenu_shopreserve).performClick();
		idle();
		assertTrue(main.getFragmentManager().findFragmentByTag("main_RightMain") instanceof Reserve);
		assertEquals("中关村分店|", text(main, R.id.reserve_select_shopname));
		final ListView list = (ListView) main.findViewById(R.id.listview);
		waitFor(() -> rows(list).size() == 1); // the date header starts on the last seven days
		// Moving the begin date back to 2024-01-01 brings the dated entry into range.
		ReportModuleTest.pickDay(main, R.id.report_check_begin, LocalDate.of(2024, 1, 1));
		waitFor(() -> rows(list).size() == 2);
		// Both the 2024-01-05 entry and today's entry show 50 for the shop.
		assertEquals(Arrays.asList("2024-01-05|50|", LocalDate.now() + "|50|"), rows(list));
	}
}
