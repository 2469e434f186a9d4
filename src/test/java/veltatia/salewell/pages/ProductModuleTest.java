package veltatia.salewell.pages;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.time.Duration;

import veltatia.salewell.TestServer;
import veltatia.salewell.libs.DatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static veltatia.salewell.TestServer.waitFor;

/** The product module from the app's start: products, categories, attributes, materials, photos, price tags, download. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = TestServer.TextToast.class)
public class ProductModuleTest {
	@After
	public void close() {
		TestServer.dropDb();
	}

	/** Runs the looper past WindowActivity's one-second page gate and the pages' load delays. */
	static void idle() throws Exception {
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
	}

	/** Signs in as the manager of store 1 and opens the product module, which shows the product list. */
	static Main products() throws Exception {
		Index index = Robolectric.buildActivity(Index.class, TestServer.signIn("13800000001")).setup().get();
		index.findViewById(R.id.index_product).performClick();
		Main main = Robolectric.buildActivity(Main.class, shadowOf(index).getNextStartedActivity()).setup().get();
		idle();
		waitFor(() -> !rows(main, R.id.productList_list).isEmpty());
		return main;
	}

	/** The window the activity opened last, with its first page shown. */
	static WindowActivity window(IntentForResult opened) throws Exception {
		WindowActivity window = Robolectric.buildActivity(WindowActivity.class, opened.intent).setup().get();
		idle();
		return window;
	}

	/** Hands a finished window's result back to the activity that opened it. */
	static void result(Activity from, IntentForResult opened, Activity window) throws Exception {
		assertTrue(window.isFinishing());
		shadowOf(from).receiveResult(opened.intent, shadowOf(window).getResultCode(), shadowOf(window).getResultIntent());
		idle();
	}

	static String text(View root) {
		if (root instanceof TextView) return ((TextView) root).getText() + "|";
		StringBuilder b = new StringBuilder();
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) b.append(text(((ViewGroup) root).getChildAt(i)));
		return b.toString();
	}

	static AbsListView list(Activity a, int id) {
		View v = a.findViewById(id);
		return v instanceof PullToRefreshListView ? ((PullToRefreshListView) v).getRefreshableView() : (AbsListView) v;
	}

	static ListAdapter adapter(AbsListView list) {
		ListAdapter a = list.getAdapter();
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	/** The texts of every row, one row a line. */
	static String rows(Activity a, int id) {
		AbsListView list = list(a, id);
		StringBuilder b = new StringBuilder();
		for (int i = 0; adapter(list) != null && i < adapter(list).getCount(); i++) b.append(text(adapter(list).getView(i, null, list))).append('\n');
		return b.toString();
	}

	/** The row that shows text, as the list's adapter binds it (its listeners included). */
	static View row(Activity a, int id, String text) throws Exception {
		AbsListView list = list(a, id);
		waitFor(() -> rows(a, id).contains(text));
		for (int i = 0;; i++) {
			View row = adapter(list).getView(i, null, list);
			if (text(row).contains(text)) return row;
		}
	}

	/** Picks a unit in SelectUnit's grouped list. */
	static void unit(Activity a, String name) throws Exception {
		ExpandableListView list = (ExpandableListView) a.findViewById(R.id.selectUnit_list);
		waitFor(() -> list.getExpandableListAdapter() != null);
		ExpandableListAdapter units = list.getExpandableListAdapter();
		for (int g = 0; g < units.getGroupCount(); g++) {
			for (int c = 0; c < units.getChildrenCount(g); c++) {
				View row = units.getChildView(g, c, false, null, list);
				if (text(row).startsWith(name + "|")) ((View) row.findViewById(R.id.listItemRadio_name).getParent()).performClick();
			}
		}
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Confirms the prompt shown last. */
	static void sure() {
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.prompt_sure).performClick();
	}

	static String query(String sql, String... args) {
		DatabaseHelper dh = new DatabaseHelper(RuntimeEnvironment.getApplication());
		Cursor c = dh.getDb().rawQuery(sql, args);
		StringBuilder b = new StringBuilder();
		while (c.moveToNext()) {
			for (int i = 0; i < c.getColumnCount(); i++) b.append(i == 0 ? "" : ",").append(c.getString(i));
			b.append('\n');
		}
		c.close();
		dh.dbDestory();
		dh.close();
		return b.toString();
	}

	@Test(timeout = 120000)
	public void managerAddsAProductWithCategoryUnitAttributeAndPriceAndTheServerIssuesItsCode() throws Exception {
		Main main = products();
		assertTrue(rows(main, R.id.productList_list), rows(main, R.id.productList_list).startsWith("6901234560039|薯片|零食|包|¥ 6.50|"));
		main.findViewById(R.id.productList_new).performClick();
		IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
		WindowActivity w = window(opened);

		type(w, R.id.productNew_prodname, "草莓奶茶");
		w.findViewById(R.id.productNew_producttype).performClick();
		idle();
		row(w, R.id.list_list, "饮品").performClick(); // 饮品 has subcategories: level two opens
		idle();
		row(w, R.id.selectCategoryTwo_list, "奶茶").performClick(); // so has 奶茶: level three
		idle();
		row(w, R.id.selectCategoryThree_list, "珍珠系列").performClick();
		w.onFinishClick();
		idle();
		assertEquals("饮品  奶茶  珍珠系列", ((TextView) w.findViewById(R.id.productNew_producttype)).getText().toString());

		w.findViewById(R.id.productNew_unit).performClick();
		idle();
		unit(w, "杯");
		w.onFinishClick();
		idle();
		assertEquals("杯", ((TextView) w.findViewById(R.id.productNew_unit)).getText().toString());

		w.findViewById(R.id.productNew_attr).performClick();
		idle();
		row(w, R.id.selectBarcodeRule_list, "口味").performClick();
		w.onFinishClick(); // the rule's values follow
		idle();
		row(w, R.id.selectBarcodeValue_list, "草莓").performClick();
		w.onFinishClick();
		idle();
		assertEquals("口味:草莓", ((TextView) w.findViewById(R.id.productNew_attr)).getText().toString());

		type(w, R.id.fixprice_price, "15");
		w.onFinishClick();
		sure();
		waitFor(w::isFinishing);
		result(main, opened, w);

		String top = rows(main, R.id.productList_list).split("\n")[0];
		assertTrue(top, top.matches("20\\d{11}\\|草莓奶茶\\|珍珠系列\\|杯\\|¥ 15.00\\|"));
		String code = top.substring(0, 13);
		assertEquals("口味,草莓\n", query("SELECT pa_attrkey, pa_attrvalue FROM DT_ProductAttr WHERE pa_prodcode = ?", code));
		assertEquals("4,1,1,1,1\n", query("SELECT pd_prodtype, pd_unit, pd_fixprice, pd_sales, pd_valid FROM DT_ProductDetail WHERE pd_prodcode = ?", code));
	}
}
