/*
 * Robolectric tests drive the purchase module screen by screen and check what it shows and what it
 * writes to SQLite. TestServer signs in, Index opens Main, and each purchase, supplier or history
 * window is built by hand from the intent its parent started. Its result is handed back with
 * receiveResult, because Robolectric does not run that round trip itself. The helpers chain:
 * module opens Main, stage and finishStaging fill a purchase window and return it, and done saves
 * and waits for the next order number. Purchase.PRODUCT_MAP and TestServer are static state shared
 * by all tests, so close resets both after each test.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;


import veltatia.salewell.TestServer;
import veltatia.salewell.libs.DatabaseManager;
import veltatia.salewell.libs.Function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static veltatia.salewell.TestServer.idle;
import static veltatia.salewell.TestServer.waitFor;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = TestServer.TextToast.class)
public class PurchaseModuleTest {
	@After
	public void close() throws Exception {
		// Tests assert that this map is null when nothing has been staged, so it is cleared here;
		// otherwise one test's staged products would carry into the next.
		Purchase.PRODUCT_MAP = null;
		TestServer.reset();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/**
	 * Returns the newest popup's content only while it is still showing, otherwise null, so
	 * callers can wait for a prompt to appear or tell that it has gone.
	 */
	static View popup() {
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return p != null && p.isShowing() ? p.getContentView() : null;
	}

	/** Clicks a button of the prompt on screen. */
	static void answer(int button) throws Exception {
		// Needs a prompt on screen; if none is showing, popup() returns null and this throws
		// NullPointerException. idle() then lets the click's handlers run.
		popup().findViewById(button).performClick();
		idle();
	}

	/** Clicks the row of a radio list (SelectSupplier, SelectWarehouse, SelectProduct) whose name is shown. */
	static void pick(final Activity w, int list, int name, String shown) throws Exception {
		final ListView l = (ListView) w.findViewById(list);
		// The list fills in later, so it waits until the adapter has at least one row before
		// looking for the name.
		waitFor(() -> l.getAdapter() != null && l.getAdapter().getCount() > 0);
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			TextView v = (TextView) l.getAdapter().getView(i, null, l).findViewById(name);
			// The click goes to the name view's parent row, and every row whose name matches is
			// clicked, not only the first.
			if (v.getText().toString().equals(shown)) ((View) v.getParent()).performClick();
		}
		// The window's finish button confirms the picked row and returns to the window that opened
		// the list.
		w.findViewById(R.id.windowTop_finish).performClick();
		idle();
	}

	/** Signs in, opens the purchase module from Index (the purchase page first). */
	static Main module(String user) throws Exception {
		Index index = Robolectric.buildActivity(Index.class, TestServer.signIn(user)).setup().get();
		index.findViewById(R.id.index_purchase).performClick();
		// Main is built from the intent that Index recorded as started, because Robolectric
		// records started activities but does not launch them.
		Main main = Robolectric.buildActivity(Main.class, shadowOf(index).getNextStartedActivity()).setup().get();
		idle();
		return main;
	}

	/** Opens the window that the next started activity of a is. */
	static WindowActivity window(Activity a) throws Exception {
		// Builds the window from a's last started intent, so the click that starts it must come
		// right before this call.
		WindowActivity w = Robolectric.buildActivity(WindowActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		idle();
		return w;
	}

	/** In the PurchaseNew window: a product by its code, the count and price; finishes back to the purchase page. */
	static void stage(Main main, String code, String amount, String price) throws Exception {
		main.findViewById(R.id.pur_new_pur).performClick();
		final WindowActivity w = window(main);
		// The code is typed with a trailing newline, as everywhere a code is entered; the wait
		// below holds until the looked-up sell price is filled in.
		type(w, R.id.purchaseNew_prodcode, code + "\n");
		waitFor(() -> text(w, R.id.purFixPrice_sellprice).length() > 0);
		finishStaging(main, w, amount, price);
	}

	static void finishStaging(Main main, WindowActivity w, String amount, String price) throws Exception {
		type(w, R.id.purFixPrice_buyamount, amount);
		type(w, R.id.purFixPrice_buyprice, price);
		w.findViewById(R.id.windowTop_finish).performClick();
		idle();
		// Passes the window's result code and intent back to main, with the window's own intent as
		// the request; without this, main never hears of the staged product.
		shadowOf(main).receiveResult(w.getIntent(), shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
		idle();
	}

	/** Done and confirmed; waits for the buy number of the next purchase. */
	static String done(final Main main) throws Exception {
		// The order number is read before saving; the wait below only ends once the page shows a
		// different, next number, and the read value is what gets returned.
		String buyno = text(main, R.id.pur_ordernumber);
		main.findViewById(R.id.pur_done_pur).performClick();
		answer(R.id.prompt_sure);
		waitFor(() -> !text(main, R.id.pur_ordernumber).equals(buyno));
		return buyno;
	}

	/**
	 * Flattens a raw query into text: columns joined by commas, each row ended by ';'. Two rows of
	 * two columns give "a,b;c,d;", and no rows give "".
	 */
	static String query(String sql, String... args) {
		Cursor c = DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getDb().rawQuery(sql, args);
		StringBuilder b = new StringBuilder();
		while (c.moveToNext()) {
			for (int i = 0; i < c.getColumnCount(); i++) b.append(i > 0 ? "," : "").append(c.getString(i));
			b.append(";");
		}
		c.close();
		DatabaseManager.dbDestory();
		return b.toString();
	}

	static String stock(String code) {
		// Sums both stock columns over every warehouse row of one product code, giving a single
		// row such as "10,0;" that can be compared before and after a purchase.
		return query("SELECT SUM(wh_reserve), SUM(wh_freserve) FROM DT_Warehouse WHERE wh_prodcode = ?", code);
	}

	@Test(timeout = 300000)
	public void purchaseFromANewSupplierByCodeAndFilterIsSavedAndRaisesTheStock() throws Exception {
		final Main main = module("13800000001");
		assertTrue(main.getFragmentManager().findFragmentByTag("main_RightMain") instanceof Purchase);
		// Stock for this product is taken before purchasing so it can be compared with the stock
		// once the purchase is saved.
		String before = stock("6901234560015");

		main.findViewById(R.id.pur_new_pur).performClick();
		final WindowActivity w = window(main);
		type(w, R.id.purchaseNew_prodcode, "6901234560015\n");
		waitFor(() -> text(w, R.id.purchaseNew_prodname).equals("珍珠奶茶"));
		final TextView[] lines = new TextView[1];
		// The product's setting area is expected to hold three lines; the first is checked as the
		// flavour line.
		waitFor(() -> ((android.view.ViewGroup) w.findViewById(R.id.purchaseNew_setting)).getChildCount() == 3);
		lines[0] = (TextView) ((android.view.ViewGroup) w.findViewById(R.id.purchaseNew_setting)).getChildAt(0);
		assertEquals("口味: 原味", lines[0].getText().toString());

		// no supplier yet: a new one from the supplier list, then chosen
		w.findViewById(R.id.purchaseNew_supplier).performClick();
		idle();
		w.findViewById(R.id.list_new).performClick();
		idle();
		type(w, R.id.supplierNew_name, "果园直供");
		type(w, R.id.supplierNew_contact, "周军");
		type(w, R.id.supplierNew_mobile, "13911112222");
		w.findViewById(R.id.windowTop_finish).performClick();
		// Confirms saving the new supplier; after that, the supplier list shows it and pick
		// selects it.
		answer(R.id.prompt_sure);
		pick(w, R.id.list_list, R.id.listItemRadio_name, "果园直供");
		assertEquals("果园直供", text(w, R.id.purchaseNew_supplier));
		w.findViewById(R.id.purchaseNew_warehouse).performClick();
		idle();
		pick(w, R.id.list_list, R.id.listItemRadio_name, "后台库存仓");
		assertEquals("后台库存仓", text(w, R.id.purchaseNew_warehouse));
		type(w, R.id.purFixPrice_buyamount, "10");
		type(w, R.id.purFixPrice_buyprice, "4.2");
		w.findViewById(R.id.windowTop_finish).performClick();
		idle();
		assertTrue(w.isFinishing());
		// Here RESULT_OK is passed directly rather than read from the window as in finishStaging.
		shadowOf(main).receiveResult(w.getIntent(), Activity.RESULT_OK, shadowOf(w).getResultIntent());
		idle();

		// a second product picked in the filter page, to the front warehouse
		main.findViewById(R.id.pur_new_pur).performClick();
		final WindowActivity w2 = window(main);
		w2.findViewById(R.id.purchaseNew_prodname_select).performClick();
		idle();
		type(w2, R.id.selectProduct_search, "柠檬");
		final ListView found = (ListView) w2.findViewById(R.id.selectProduct_list);
		waitFor(() -> found.getAdapter() != null && found.getAdapter().getCount() == 1);
		pick(w2, R.id.selectProduct_list, R.id.selectProductItem_name, "柠檬红茶");
		// Picking from the filter page fills in both the code and the sell price of the chosen
		// product.
		waitFor(() -> text(w2, R.id.purchaseNew_prodcode).equals("6901234560022") && text(w2, R.id.purFixPrice_sellprice).equals("8.00"));
		type(w2, R.id.purFixPrice_buyamount, "5");
		type(w2, R.id.purFixPrice_buyprice, "3");
		w2.findViewById(R.id.windowTop_finish).performClick();
		idle();
		shadowOf(main).receiveResult(w2.getIntent(), Activity.RESULT_OK, shadowOf(w2).getResultIntent());
		idle();
		// The fee is the sum of count times price: 10 × 4.2 + 5 × 3 = 42 + 15 = 57.00.
		assertEquals("57.00", text(main, R.id.pur_fee));
		assertEquals(2, ((ListView) main.findViewById(R.id.productPurchase_list)).getAdapter().getCount());

		String buyno = done(main);
		// The first purchase is numbered Function.getDateTime(2, null) followed by "01".
		assertEquals(Function.getDateTime(2, null) + "01", buyno);
		// The second line's supplier is empty because none was chosen for it in the filter-page
		// window.
		assertEquals("6901234560015,10,4.2,果园直供;6901234560022,5,3,;", query("SELECT pp_prodcode, pp_buyamount, pp_buyprice,"
				+ " pp_supplier FROM DT_ProductPurchase WHERE pp_buyno = ? ORDER BY pp_id", buyno));
		// The product sent to 后台库存仓 is counted in wh_reserve (10), while the one sent to the front
		// warehouse is counted in wh_freserve (5).
		assertEquals("10,0;", query("SELECT wh_reserve, wh_freserve FROM DT_Warehouse WHERE wh_buyno = ? AND wh_prodcode = '6901234560015'", buyno));
		assertEquals("0,5;", query("SELECT wh_reserve, wh_freserve FROM DT_Warehouse WHERE wh_buyno = ? AND wh_prodcode = '6901234560022'", buyno));
		assertFalse(before.equals(stock("6901234560015")));
		// Saving empties the staged products and resets the fee shown on the page.
		assertTrue(Purchase.PRODUCT_MAP.isEmpty());
		assertEquals("0.00", text(main, R.id.pur_fee));
	}

	@Test(timeout = 300000)
	public void leavingAnUnfinishedPurchaseAsksFirst() throws Exception {
		Main main = module("13800000001");
		stage(main, "6901234560015", "2", "4");
		// Switching module with a product staged must raise a prompt instead of switching; the two
		// checks after it show the page and the menu radio did not change.
		main.findViewById(R.id.LeftMenu_supplier).performClick();
		idle();
		assertEquals("您还未点击完成采购，请选择！", TestServer.prompt());
		assertTrue(main.getFragmentManager().findFragmentByTag("main_RightMain") instanceof Purchase);
		assertTrue(((android.widget.RadioButton) main.findViewById(R.id.LeftMenu_purchase)).isChecked());
		// The back button raises a different question; answering it with close keeps Main open.
		main.findViewById(R.id.main_back).performClick();
		idle();
		assertEquals("您还未完成采购，请确认是否要离开采购页面？", TestServer.prompt());
		answer(R.id.prompt_close);
		assertFalse(main.isFinishing());

		// not saving drops the staged product and goes on to the suppliers
		main.findViewById(R.id.LeftMenu_supplier).performClick();
		idle();
		// Here the close answer means leave without saving, so the switch to Supplier goes
		// through.
		answer(R.id.prompt_close);
		assertTrue(main.getFragmentManager().findFragmentByTag("main_RightMain") instanceof Supplier);
		assertTrue(Purchase.PRODUCT_MAP.isEmpty());
		// The staged product was never written to the purchase table.
		assertEquals("", query("SELECT * FROM DT_ProductPurchase"));
	}

	@Test(timeout = 300000)
	public void historyFiltersByDateAndOpensAPurchaseThatTakesAnAppendedLine() throws Exception {
		final Main main = module("13800000001");
		main.findViewById(R.id.pur_new_pur).performClick();
		final WindowActivity w = window(main);
		type(w, R.id.purchaseNew_prodcode, "6901234560022\n");
		waitFor(() -> text(w, R.id.purFixPrice_sellprice).length() > 0);
		((TextView) w.findViewById(R.id.purFixPrice_date)).setText("2024年01月05日");
		finishStaging(main, w, "6", "3");
		String old = done(main);
		stage(main, "6901234560015", "10", "4.5");
		String today = done(main);
		// Order numbers run on by one even though the two purchases carry different dates.
		assertEquals(Long.parseLong(old) + 1, Long.parseLong(today));

		main.findViewById(R.id.purchase_tab_history).performClick();
		idle();
		final ListView list = (ListView) main.findViewById(R.id.history_listview);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		main.findViewById(R.id.pur_history_time).performClick();
		idle();
		// The time button opens a popup whose begin and end dates bound the history list.
		View filter = popup();
		((TextView) filter.findViewById(R.id.pendingOrder_filter_begin)).setText("2024-01-05");
		((TextView) filter.findViewById(R.id.pendingOrder_filter_end)).setText("2024-01-05");
		filter.findViewById(R.id.pendingOrder_filter_sumbit).performClick();
		idle();
		// With both bounds set to 2024-01-05, only the older purchase is left.
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(old, ((TextView) row.findViewById(R.id.history_lv_buyno)).getText().toString());
		assertEquals("2024-01-05", ((TextView) row.findViewById(R.id.history_date)).getText().toString());

		row.findViewById(R.id.pur_history_detail).performClick();
		final WindowActivity d = window(main);
		final ListView lines = (ListView) d.findViewById(R.id.purchaseHistoryDetails_list);
		waitFor(() -> lines.getAdapter() != null && lines.getAdapter().getCount() == 1);
		// The total is 6 × 3 = 18.00.
		assertEquals("￥18.00", text(d, R.id.purchaseHistoryDetails_total));
		d.findViewById(R.id.windowTop_confirm).performClick();
		// The confirm button opens the append window, started from the detail window d.
		final WindowActivity a = window(d);
		type(a, R.id.purchaseAppendDetail_prodcode, "6901234560039\n");
		waitFor(() -> text(a, R.id.purchaseAppendDetail_prodname).equals("薯片"));
		type(a, R.id.purFixPrice_buyamount, "20");
		type(a, R.id.purFixPrice_buyprice, "4");
		a.findViewById(R.id.windowTop_finish).performClick();
		idle();
		assertTrue(a.isFinishing());
		shadowOf(d).receiveResult(a.getIntent(), Activity.RESULT_OK, shadowOf(a).getResultIntent());
		waitFor(() -> lines.getAdapter().getCount() == 2);
		// The new total is 18 + 20 × 4 = 98.00.
		assertEquals("￥98.00", text(d, R.id.purchaseHistoryDetails_total));
		// Joins the purchase line with its warehouse row by order number and code: the appended 20
		// go to wh_freserve, with wh_reserve at 0.
		assertEquals("6901234560039,20,4,0,20;", query("SELECT pp_prodcode, pp_buyamount, pp_buyprice, wh_reserve, wh_freserve"
				+ " FROM DT_ProductPurchase JOIN DT_Warehouse ON wh_buyno = pp_buyno AND wh_prodcode = pp_prodcode WHERE pp_buyno = ? AND pp_prodcode = '6901234560039'", old));
	}

	@Test(timeout = 300000)
	public void suppliersAreListedAddedAndEdited() throws Exception {
		Index index = Robolectric.buildActivity(Index.class, TestServer.signIn("13800000001")).setup().get();
		index.findViewById(R.id.index_purchase).performClick();
		// The controller is kept so that pause and resume can be run later to make the supplier
		// list reload.
		org.robolectric.android.controller.ActivityController<Main> c = Robolectric.buildActivity(Main.class, shadowOf(index).getNextStartedActivity()).setup();
		final Main main = c.get();
		idle();
		main.findViewById(R.id.LeftMenu_supplier).performClick();
		idle();
		final ListView list = (ListView) main.findViewById(R.id.supplier_listview);
		// the merchant's supplier came with sign-in's basic data
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		assertEquals("鲜茶原料供应", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.supplier_lv_name)).getText().toString());

		main.findViewById(R.id.supplier_new).performClick();
		WindowActivity w = window(main);
		w.findViewById(R.id.windowTop_finish).performClick();
		idle();
		// Finishing with no supplier name is refused with a prompt, and the window stays open for
		// input.
		assertEquals("请输入供应商名称", TestServer.prompt());
		answer(R.id.prompt_sure);
		type(w, R.id.supplierNew_name, "山泉饮品");
		type(w, R.id.supplierNew_contact, "周军");
		type(w, R.id.supplierNew_mobile, "13911112222");
		w.findViewById(R.id.windowTop_finish).performClick();
		answer(R.id.prompt_sure);
		waitFor(w::isFinishing);
		// The list does not pick up the new supplier by itself; the pause and resume cycle is what
		// brings it up to two rows.
		c.pause().resume();
		waitFor(() -> list.getAdapter().getCount() == 2);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("周军", ((TextView) row.findViewById(R.id.supplier_lv_contact)).getText().toString());

		row.findViewById(R.id.supplier_lv_layout).performClick();
		final WindowActivity e = window(main);
		waitFor(() -> text(e, R.id.supplierNew_name).equals("山泉饮品"));
		type(e, R.id.supplierNew_contact, "周敏");
		e.findViewById(R.id.windowTop_finish).performClick();
		answer(R.id.prompt_sure);
		waitFor(e::isFinishing);
		c.pause().resume();
		waitFor(() -> ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.supplier_lv_contact)).getText().toString().equals("周敏"));
		// Both suppliers are in the local table, and the edited contact replaced the old one.
		assertEquals("鲜茶原料供应,陈经理,13900000001;山泉饮品,周敏,13911112222;", query("SELECT sd_supplier, sd_contact, sd_mobile FROM DT_SupplierDetail"));
	}

	@Test(timeout = 300000)
	public void editingASupplierTheServerDoesNotKnowShowsTheServersAnswer() throws Exception {
		// Only the sign-in is needed; the supplier window is then built by hand with the same
		// arguments the supplier list passes for an edit.
		TestServer.signIn("13800000001");
		// opened as the supplier list opens a supplier, for one the server does not have
		Bundle args = new Bundle();
		args.putBoolean(SupplierNew.PARAMS_EDIT, true);
		args.putInt(SupplierNew.PARAMS_ID, 999);
		args.putString(SupplierNew.PARAMS_SUPPLIER, "已删供应商");
		final WindowActivity e = Robolectric.buildActivity(WindowActivity.class, new Intent(RuntimeEnvironment.getApplication(), WindowActivity.class)
				.putExtra(WindowActivity.CLASS_KEY, SupplierNew.TAG).putExtra(WindowActivity.PARAMETER, args)).setup().get();
		idle(); // the supplier's details fail to load
		assertEquals("", text(e, R.id.supplierNew_name));
		type(e, R.id.supplierNew_name, "已删供应商");
		type(e, R.id.supplierNew_contact, "周军");
		type(e, R.id.supplierNew_mobile, "13911112222");
		e.findViewById(R.id.windowTop_finish).performClick();
		answer(R.id.prompt_sure);
		// Waits for the server's answer to show up as a new prompt carrying content text.
		waitFor(() -> popup() != null && popup().findViewById(R.id.prompt_content) != null);
		assertEquals("供应商不存在", TestServer.prompt());
		// The window stays open after the server refuses the unknown supplier.
		assertFalse(e.isFinishing());
	}

	@Test(timeout = 300000)
	public void thePurchaseWindowTakesAScanAndRefusesAMissingProductOrCountAndOffersAnUnknownCodeAsANewProduct() throws Exception {
		Main main = module("13800000001");
		main.findViewById(R.id.pur_new_pur).performClick();
		final WindowActivity w = window(main);
		w.findViewById(R.id.windowTop_finish).performClick();
		idle();
		// Finishing before any product is loaded is refused.
		assertEquals("请先提取商品", TestServer.prompt());
		answer(R.id.prompt_sure);
		type(w, R.id.purchaseNew_prodcode, "6909999999999\n");
		idle();
		// An unknown code brings up a prompt offering it as a new product; answering close
		// declines the offer.
		waitFor(() -> popup() != null);
		assertEquals(w.getString(R.string.purchaseNew_no_product), TestServer.prompt());
		answer(R.id.prompt_close);
		// the camera scanner hands the code back
		w.findViewById(R.id.purchaseNew_scanner).performClick();
		// The scanner is started for a result; the test returns the scanned code under the "value"
		// extra as the scanner activity would.
		Intent scan = shadowOf(w).getNextStartedActivityForResult().intent;
		assertEquals(veltatia.salewell.zxing.CaptureActivity.class.getName(), scan.getComponent().getClassName());
		shadowOf(w).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("value", "6901234560015"));
		waitFor(() -> text(w, R.id.purchaseNew_prodname).equals("珍珠奶茶"));
		type(w, R.id.purFixPrice_buyprice, "4");
		w.findViewById(R.id.windowTop_finish).performClick();
		idle();
		// With a price but no count, finishing is refused with the count prompt.
		assertEquals("请输入正确的进货数量。", TestServer.prompt());
		answer(R.id.prompt_sure);
		// a purchase count is a whole number
		type(w, R.id.purFixPrice_buyamount, "1.5");
		w.findViewById(R.id.windowTop_finish).performClick();
		idle();
		assertEquals("请输入正确的进货数量。", TestServer.prompt());
		assertFalse(w.isFinishing());
		// No product reached the purchase page, so the map was never created.
		assertNull(Purchase.PRODUCT_MAP);
	}

	@Test(timeout = 300000)
	public void aStagedProductReopensForEditAndCanBeRemoved() throws Exception {
		final Main main = module("13800000001");
		stage(main, "6901234560015", "10", "4.2");
		ListView list = (ListView) main.findViewById(R.id.productPurchase_list);
		View row = list.getAdapter().getView(0, null, list);
		// A product staged without choosing a warehouse is shown with 前台销售仓.
		assertEquals("前台销售仓", ((TextView) row.findViewById(R.id.productPutchase_item_one_c)).getText().toString());
		((View) row.findViewById(R.id.productPutchase_item_name).getParent()).performClick();
		final WindowActivity w = window(main);
		waitFor(() -> text(w, R.id.purFixPrice_buyamount).equals("10"));
		assertEquals("珍珠奶茶", text(w, R.id.purchaseNew_prodname));
		finishStaging(main, w, "3", "4.2");
		// Finishing the edit replaces the staged line instead of adding a second one, so the fee
		// becomes 3 × 4.2 = 12.60.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("12.60", text(main, R.id.pur_fee));

		list.getAdapter().getView(0, null, list).findViewById(R.id.productPutchase_item_remove).performClick();
		answer(R.id.prompt_sure);
		assertEquals(0, list.getAdapter().getCount());
		assertEquals("0.00", text(main, R.id.pur_fee));
		// With no staged products left, the done button can no longer be clicked.
		assertFalse(main.findViewById(R.id.pur_done_pur).isClickable());
	}
}
