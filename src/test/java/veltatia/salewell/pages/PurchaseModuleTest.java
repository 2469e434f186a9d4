package veltatia.salewell.pages;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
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

import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import veltatia.salewell.TestServer;
import veltatia.salewell.libs.DatabaseManager;
import veltatia.salewell.libs.Function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static veltatia.salewell.TestServer.waitFor;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = TestServer.TextToast.class)
public class PurchaseModuleTest {
	@After
	public void close() {
		Purchase.PRODUCT_MAP = null;
		TestServer.dropDb();
	}

	static void idle() throws Exception {
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	static View popup() {
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return p != null && p.isShowing() ? p.getContentView() : null;
	}

	/** Clicks a button of the prompt on screen. */
	static void answer(int button) throws Exception {
		popup().findViewById(button).performClick();
		idle();
	}

	/** Clicks the row of a radio list (SelectSupplier, SelectWarehouse, SelectProduct) whose name is shown. */
	static void pick(final Activity w, int list, int name, String shown) throws Exception {
		final ListView l = (ListView) w.findViewById(list);
		waitFor(() -> l.getAdapter() != null && l.getAdapter().getCount() > 0);
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			TextView v = (TextView) l.getAdapter().getView(i, null, l).findViewById(name);
			if (v.getText().toString().equals(shown)) ((View) v.getParent()).performClick();
		}
		w.findViewById(R.id.windowTop_finish).performClick();
		idle();
	}

	/** Signs in, opens the purchase module from Index (the purchase page first). */
	static Main module(String user) throws Exception {
		Index index = Robolectric.buildActivity(Index.class, TestServer.signIn(user)).setup().get();
		index.findViewById(R.id.index_purchase).performClick();
		Main main = Robolectric.buildActivity(Main.class, shadowOf(index).getNextStartedActivity()).setup().get();
		idle();
		return main;
	}

	/** Opens the window that the next started activity of a is. */
	static WindowActivity window(Activity a) throws Exception {
		WindowActivity w = Robolectric.buildActivity(WindowActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		idle();
		return w;
	}

	/** In the PurchaseNew window: a product by its code, the count and price; finishes back to the purchase page. */
	static void stage(Main main, String code, String amount, String price) throws Exception {
		main.findViewById(R.id.pur_new_pur).performClick();
		final WindowActivity w = window(main);
		type(w, R.id.purchaseNew_prodcode, code + "\n");
		waitFor(() -> text(w, R.id.purFixPrice_sellprice).length() > 0);
		finishStaging(main, w, amount, price);
	}

	static void finishStaging(Main main, WindowActivity w, String amount, String price) throws Exception {
		type(w, R.id.purFixPrice_buyamount, amount);
		type(w, R.id.purFixPrice_buyprice, price);
		w.findViewById(R.id.windowTop_finish).performClick();
		idle();
		shadowOf(main).receiveResult(w.getIntent(), shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
		idle();
	}

	/** Done and confirmed; waits for the buy number of the next purchase. */
	static String done(final Main main) throws Exception {
		String buyno = text(main, R.id.pur_ordernumber);
		main.findViewById(R.id.pur_done_pur).performClick();
		answer(R.id.prompt_sure);
		waitFor(() -> !text(main, R.id.pur_ordernumber).equals(buyno));
		return buyno;
	}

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
		return query("SELECT SUM(wh_reserve), SUM(wh_freserve) FROM DT_Warehouse WHERE wh_prodcode = ?", code);
	}

	@Test(timeout = 120000)
	public void purchaseFromANewSupplierByCodeAndFilterIsSavedAndRaisesTheStock() throws Exception {
		final Main main = module("13800000001");
		assertTrue(main.getFragmentManager().findFragmentByTag("main_RightMain") instanceof Purchase);
		String before = stock("6901234560015");

		main.findViewById(R.id.pur_new_pur).performClick();
		final WindowActivity w = window(main);
		type(w, R.id.purchaseNew_prodcode, "6901234560015\n");
		waitFor(() -> text(w, R.id.purchaseNew_prodname).equals("珍珠奶茶"));
		final TextView[] lines = new TextView[1];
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
		shadowOf(main).receiveResult(w.getIntent(), Activity.RESULT_OK, shadowOf(w).getResultIntent());
		idle();

		// a second product picked in the filter page, to the front warehouse
		main.findViewById(R.id.pur_new_pur).performClick();
		final WindowActivity w2 = window(main);
		w2.findViewById(R.id.purchaseNew_prodname_select).performClick();
		idle();
		type(w2, R.id.selectProduct_search, "柠檬");
		idle();
		pick(w2, R.id.selectProduct_list, R.id.selectProductItem_name, "柠檬红茶");
		waitFor(() -> text(w2, R.id.purchaseNew_prodcode).equals("6901234560022") && text(w2, R.id.purFixPrice_sellprice).equals("8.00"));
		type(w2, R.id.purFixPrice_buyamount, "5");
		type(w2, R.id.purFixPrice_buyprice, "3");
		w2.findViewById(R.id.windowTop_finish).performClick();
		idle();
		shadowOf(main).receiveResult(w2.getIntent(), Activity.RESULT_OK, shadowOf(w2).getResultIntent());
		idle();
		assertEquals("57.00", text(main, R.id.pur_fee));
		assertEquals(2, ((ListView) main.findViewById(R.id.productPurchase_list)).getAdapter().getCount());

		String buyno = done(main);
		assertEquals(Function.getDateTime(2, null) + "01", buyno);
		assertEquals("6901234560015,10,4.2,果园直供;6901234560022,5,3,;", query("SELECT pp_prodcode, pp_buyamount, pp_buyprice,"
				+ " pp_supplier FROM DT_ProductPurchase WHERE pp_buyno = ? ORDER BY pp_id", buyno));
		assertEquals("10,0;", query("SELECT wh_reserve, wh_freserve FROM DT_Warehouse WHERE wh_buyno = ? AND wh_prodcode = '6901234560015'", buyno));
		assertEquals("0,5;", query("SELECT wh_reserve, wh_freserve FROM DT_Warehouse WHERE wh_buyno = ? AND wh_prodcode = '6901234560022'", buyno));
		assertFalse(before.equals(stock("6901234560015")));
		assertTrue(Purchase.PRODUCT_MAP.isEmpty());
		assertEquals("0.00", text(main, R.id.pur_fee));
	}
}
