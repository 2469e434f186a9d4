/*
 * Robolectric tests drive the cashier screen end to end. Each test signs in through TestServer,
 * opens SaleCenter from Index's sales tile, and rings up products by scanning or tapping the
 * walls. It then attaches members and materials, holds and takes up orders, and pays through the
 * payment popup. Helpers find views by their text, both under an activity and across the windows
 * the shadow window manager lists. Started-for-result screens are answered by building them and
 * handing back their results with receiveResult. Outcomes are checked on screen, in toasts and
 * prompts, in the local order tables through row, and in the bytes a shadowed Bluetooth printer
 * receives.
 */
package veltatia.salewell.pages;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerImpl;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import veltatia.salewell.TestServer;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseManager;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.MD5;
import veltatia.salewell.libs.SharedPreferenceUtil;
import veltatia.salewell.pages.lib.SaleClass;
import veltatia.salewell.pages.sql.MerchantStore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static veltatia.salewell.TestServer.waitFor;

/**
 * Each test runs with a plain Application instead of the app's own, and TestServer.TextToast is
 * registered as an extra shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = TestServer.TextToast.class)
public class CashierTest {
	@After
	public void close() throws Exception {
		shadowOf(Looper.getMainLooper()).idle(); // windows shown last are laid out before the looper goes
		// @After runs even when a test fails, so TestServer is reset between every pair of tests.
		TestServer.reset();
	}

	/** A Bluetooth receipt printer saved as PrinterSetting saves it; returns what the printer has received so far. */
	static ByteArrayOutputStream printer() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The permission is granted on the application's shadow, so any check for
		// BLUETOOTH_CONNECT before the adapter is used finds it held.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		String address = "00:11:22:33:44:55";
		// The value joins the device address, 蓝牙 and a printer name with underscores, the form the
		// javadoc ascribes to PrinterSetting.
		new SharedPreferenceUtil(app).insert("_SHARED_PRINTER_SETTING_10001", address + "_蓝牙_SalewellPrinter");
		// getOutputStreamSink is the read end of the shadow socket's output for that address, so
		// every byte written to the printer shows up on in.
		final InputStream in = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
				.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
		final ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// ByteArrayOutputStream's methods are synchronized, so the test thread can poll size() and
		// toByteArray() while this thread appends to them.
		Thread reader = new Thread(() -> {
			// each print writes from its own thread, and the pipe reports a write end gone between prints
			for (int b = 0; b != -1;) {
				try {
					if ((b = in.read()) != -1) printed.write(b);
				} catch (IOException e) {
					// An IOException whose message holds "closed" ends the reader. Any other is
					// waited out and the read is tried again.
					if (e.getMessage().contains("closed")) return;
					try {
						Thread.sleep(20); // real time: SystemClock.sleep would run the app's clock on for the tests after this one
					} catch (InterruptedException stop) {
						return;
					}
				}
			}
		});
		// The thread is a daemon, so a reader still blocked when the tests end does not keep the
		// JVM alive.
		reader.setDaemon(true);
		reader.start();
		// This returns at once, before anything is printed; callers poll with waitFor until enough
		// bytes have arrived, for example the five DRAWER bytes.
		return printed;
	}

	/**
	 * The five bytes that the drawer tests expect, compared byte for byte at the start of what the
	 * printer received.
	 */
	static final byte[] DRAWER = { 0x1B, 0x70, 0, 0x19, (byte) 0xFA };

	/** Signs in as user, opens the sales tile of Index and returns the cashier screen. */
	static SaleCenter openSale(String user) throws Exception {
		// signIn supplies the Index intent for user. setup drives the activity through create,
		// start, resume and visible, so its tiles take clicks.
		Index index = Robolectric.buildActivity(Index.class, TestServer.signIn(user)).setup().get();
		index.findViewById(R.id.index_sales).performClick();
		// Robolectric records started activities but does not launch them, so SaleCenter is built
		// by hand from the recorded intent.
		Intent intent = shadowOf(index).getNextStartedActivity();
		shadowOf(index).clearNextStartedActivities(); // what was started is recorded for the whole app
		return Robolectric.buildActivity(SaleCenter.class, intent).setup().get();
	}

	/** The next activity started for result requestCode; what the app started is recorded app-wide, so others are passed over. */
	static ShadowActivity.IntentForResult asked(final Activity host, final int requestCode) throws Exception {
		// A one-slot array lets the lambda store its match, since locals captured by a lambda must
		// be effectively final.
		final ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
		waitFor(() -> {
			// Drains the queued intents until one carries requestCode. Intents that don't match
			// are consumed and lost; if none is queued yet, waitFor polls again.
			for (ShadowActivity.IntentForResult n; found[0] == null && (n = shadowOf(host).getNextStartedActivityForResult()) != null;) {
				if (n.requestCode == requestCode) found[0] = n;
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** The next started activity of class cls, passing over the others. */
	static Intent started(final Activity host, final Class<?> cls) throws Exception {
		final Intent[] found = new Intent[1];
		waitFor(() -> {
			for (Intent n; found[0] == null && (n = shadowOf(host).getNextStartedActivity()) != null;) {
				// Matches on the component's class name. Intents without a component are skipped.
				if (n.getComponent() != null && n.getComponent().getClassName().equals(cls.getName())) found[0] = n;
			}
			return found[0] != null;
		});
		return found[0];
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The first shown view under root whose text is text. */
	static View find(View root, String text) {
		// A hidden or gone view ends its branch, so text in a collapsed category or a closed panel
		// is never found.
		if (root.getVisibility() != View.VISIBLE) return null;
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
		// The search is depth-first in child order, so the first match in layout order wins.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View v = find(((ViewGroup) root).getChildAt(i), text);
			if (v != null) return v;
		}
		return null;
	}

	/** Waits for a view under root with this text and clicks it. */
	static void click(final View root, final String text) throws Exception {
		// find runs once in the wait and again to click, so the view must still be shown when the
		// wait ends.
		waitFor(() -> find(root, text) != null);
		find(root, text).performClick();
	}

	/** The cart line (a product or a material) named name. */
	static View line(SaleCenter sale, String name) {
		View label = find(sale.findViewById(R.id.saleCenter_shoppingCar_list), name);
		// The row is taken as the label's grandparent, the nesting the cart rows use. A name not
		// in the cart gives null rather than a row.
		return label == null ? null : (View) label.getParent().getParent();
	}

	/**
	 * The code is typed with a trailing newline, as a scanner ends each code; callers then wait
	 * for the totals to change.
	 */
	static void scan(SaleCenter sale, String code) {
		((EditText) sale.findViewById(R.id.saleCenter_search_product)).setText(code + "\n");
	}

	/** Selects the cart line name and adds the material tile to it from the material wall. */
	static void addMaterial(final SaleCenter sale, String name, String tile) throws Exception {
		// Clicking the line selects it as the one the material joins. The wait holds until the
		// add-material button is clickable and the material panel's close button exists.
		line(sale, name).performClick();
		waitFor(() -> sale.findViewById(R.id.saleCenter_add_material).isClickable() && sale.findViewById(R.id.saleCenter_material_close) != null);
		sale.findViewById(R.id.saleCenter_add_material).performClick();
		click(sale.findViewById(R.id.saleCenter_materialWall_area), tile);
	}

	static void member(SaleCenter sale, String member) {
		((EditText) sale.findViewById(R.id.saleCenter_search_member)).setText(member);
		// The search runs from the button. A blank or unknown number brings a prompt instead of a
		// member, as the member test checks.
		sale.findViewById(R.id.saleCenter_search_member_btn).performClick();
	}

	/** The text of the toast shown last. */
	static String toast() {
		// The toast view is taken as a LinearLayout whose last child holds the text. Only the
		// latest toast is kept, so read it right after the action.
		LinearLayout l = (LinearLayout) ShadowToast.getLatestToast().getView();
		return ((TextView) l.getChildAt(l.getChildCount() - 1)).getText().toString();
	}

	/** The shown windows, popups included, oldest first. */
	static List<View> windows() {
		WindowManagerImpl wm = (WindowManagerImpl) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		// The shadow window manager lists every added window, popups included, in the order added.
		// A copy is returned, so a caller's snapshot does not change as windows come and go.
		return new ArrayList<View>(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews());
	}

	/** The newest shown window that holds a view of id. */
	static View shown(int id) {
		List<View> views = windows();
		// Walked newest first, so a prompt opened over the payment window wins over older windows
		// holding the same id.
		for (int i = views.size() - 1; i >= 0; i--) {
			if (views.get(i).findViewById(id) != null) return views.get(i);
		}
		return null;
	}

	/** The text of the newest prompt. */
	static String prompt() {
		View p = shown(R.id.prompt_content);
		return p == null ? null : ((TextView) p.findViewById(R.id.prompt_content)).getText().toString();
	}

	/** Opens the payment window of the cart and returns it. */
	static View pay(SaleCenter sale) throws Exception {
		sale.findViewById(R.id.saleCenter_acount).performClick();
		// Waits until the payment window is shown and its received-amount field has been filled in
		// from the cart total.
		waitFor(() -> shown(R.id.sales_account_getprice) != null
				&& ((EditText) shown(R.id.sales_account_getprice).findViewById(R.id.sales_account_getprice)).length() > 0);
		return shown(R.id.sales_account_getprice);
	}

	/** Waits for a window that was not shown before and is a prompt or the sale-success window; returns its text. */
	static String answer(final List<View> before) throws Exception {
		final View[] found = new View[1];
		waitFor(() -> {
			for (View v : windows()) {
				// Every new window that is a prompt, or whose joined text starts with 销售成功, is
				// kept; the last such in window order wins.
				if (!before.contains(v) && (v.findViewById(R.id.prompt_content) != null || all(v).startsWith("销售成功"))) found[0] = v;
			}
			return found[0] != null;
		});
		View p = found[0].findViewById(R.id.prompt_content);
		// A prompt gives its message alone. The sale-success window gives all of its texts joined
		// by all.
		return p != null ? ((TextView) p).getText().toString() : all(found[0]);
	}

	/** Submits the payment window and returns the text of the prompt or the sale-success window that follows. */
	static String submit(View window) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // a submit is taken 3 s after the last
		// The windows are captured before the click, so answer looks only at what this submit
		// opens.
		List<View> before = windows();
		window.findViewById(R.id.sales_account_submit).performClick();
		return answer(before);
	}

	static String all(View root) {
		// Each TextView's text ends with "|". A success window therefore reads like 应收金额: ¥
		// 5.80|实收金额: ¥ 10.00|找零: ¥ 4.20|, which the tests match with contains.
		if (root instanceof TextView) return ((TextView) root).getText() + "|";
		StringBuilder b = new StringBuilder();
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) b.append(all(((ViewGroup) root).getChildAt(i)));
		return b.toString();
	}

	static String row(String sql, String... args) {
		Cursor c = DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getDb().rawQuery(sql, args);
		StringBuilder b = new StringBuilder();
		while (c.moveToNext()) {
			for (int i = 0; i < c.getColumnCount(); i++) {
				// Columns are joined by commas and each row ends with ";". Float columns go
				// through getDouble, so 5.80 reads "5.8" and 10 reads "10.0"; other columns come
				// out as getString text.
				b.append(i == 0 ? "" : ",").append(c.getType(i) == Cursor.FIELD_TYPE_FLOAT ? "" + c.getDouble(i) : c.getString(i));
			}
			b.append(";");
		}
		c.close();
		// dbDestory is called after every direct query in these tests, as in bindCardReader.
		DatabaseManager.dbDestory();
		return b.toString();
	}

	static void waitTotal(final SaleCenter sale, final String total) throws Exception {
		// Both the payment total and the cart footer must show the amount, each with its own
		// prefix: "¥ 6.50" and "合计：¥ 6.50".
		waitFor(() -> text(sale, R.id.saleCenter_accout_price).equals("¥ " + total)
				&& text(sale, R.id.saleCenter_shoppingCar_total).equals("合计：¥ " + total));
	}

	/**
	 * Totals traced step by step. Chips give 6.50, and milk tea at 12 brings it to 18.50. The
	 * pearl adds 1.00 for 19.50. A second tea adds 12 for 31.50, so the material is not multiplied
	 * by the line amount. Amount 3 gives 6.50+36+1 = 43.50, and price 10 gives 6.50+30+1 = 37.50.
	 * Removing the chips leaves 31.00, and removing the pearl leaves 30.00.
	 */
	@Test(timeout = 120000)
	public void cartTakesProductsByCodeAndFromTheWallsAndItsTotalsFollowEachChange() throws Exception {
		final SaleCenter sale = openSale("13800000002");
		View menu = sale.findViewById(R.id.saleCenter_menu_list);
		View wall = sale.findViewById(R.id.saleCenter_productWall);
		// Each wall tile shows its name and price on two lines, and at first the wall holds every
		// category.
		waitFor(() -> find(wall, "珍珠奶茶\n12.00") != null && find(wall, "薯片\n6.50") != null);
		click(menu, "零食"); // the snacks category shows its products alone
		waitFor(() -> find(wall, "珍珠奶茶\n12.00") == null);
		click(wall, "薯片\n6.50");
		waitTotal(sale, "6.50");
		scan(sale, "6901234560015");
		waitTotal(sale, "18.50");

		// materials go to the line chosen in the cart
		addMaterial(sale, "珍珠奶茶", "珍珠\n1.00");
		waitTotal(sale, "19.50");
		assertTrue(find(line(sale, "珍珠奶茶"), "珍珠") != null);

		line(sale, "珍珠奶茶").findViewById(R.id.saleCenter_shoppingCar_add).performClick();
		waitTotal(sale, "31.50");
		line(sale, "珍珠奶茶").findViewById(R.id.saleCenter_shoppingCar_amount).performClick();
		// The amount button asks InputNumber for a number. The test builds that screen, types 3,
		// submits and hands its result back to the cart.
		ShadowActivity.IntentForResult input = asked(sale, SaleCenterShoppingCar.REQUEST_INPUT_NUMBER);
		assertEquals(InputNumber.class.getName(), input.intent.getComponent().getClassName());
		InputNumber number = Robolectric.buildActivity(InputNumber.class, input.intent).setup().get();
		((EditText) number.findViewById(R.id.inputNumber_amount_input)).setText("3");
		number.findViewById(R.id.inputNumber_amount_sub).performClick();
		shadowOf(sale).receiveResult(input.intent, shadowOf(number).getResultCode(), shadowOf(number).getResultIntent());
		waitTotal(sale, "43.50");
		line(sale, "珍珠奶茶").findViewById(R.id.saleCenter_shoppingCar_price).performClick();
		input = asked(sale, SaleCenterShoppingCar.REQUEST_INPUT_PRICE);
		// The price screen is given the line's current price of 12 as its starting number.
		assertEquals(12, input.intent.getDoubleExtra(InputNumber.PARAMS_NUMBER, 0), 0);
		number = Robolectric.buildActivity(InputNumber.class, input.intent).setup().get();
		((EditText) number.findViewById(R.id.inputNumber_amount_input)).setText("10");
		number.findViewById(R.id.inputNumber_amount_sub).performClick();
		shadowOf(sale).receiveResult(input.intent, shadowOf(number).getResultCode(), shadowOf(number).getResultIntent());
		waitTotal(sale, "37.50");

		// removing the first line keeps the material with the line it was added to
		line(sale, "薯片").findViewById(R.id.saleCenter_shoppingCar_remove).performClick();
		waitTotal(sale, "31.00");
		assertTrue(find(line(sale, "珍珠奶茶"), "珍珠") != null);
		line(sale, "珍珠").findViewById(R.id.saleCenter_shoppingCar_remove).performClick();
		waitTotal(sale, "30.00");
		assertEquals("10.00 3 30.00", text(line(sale, "珍珠奶茶"), R.id.saleCenter_shoppingCar_price) + " "
				+ text(line(sale, "珍珠奶茶"), R.id.saleCenter_shoppingCar_amount) + " " + text(line(sale, "珍珠奶茶"), R.id.saleCenter_shoppingCar_sum));
		// Only the tea row is left, the pearl line having been removed too.
		assertEquals(1, ((ViewGroup) sale.findViewById(R.id.saleCenter_shoppingCar_list)).getChildCount());
	}

	/**
	 * Through reflection, 99 copies of the chips line go straight into the cart SaleCenter holds,
	 * making 100 lines. A scanned tea then brings the limit prompt, and the cart keeps 100 lines
	 * worth 100 × 6.50 = 650.
	 */
	@Test(timeout = 120000)
	public void fullCartRefusesAnotherProductAndKeepsItsLinesAndTotal() throws Exception {
		final SaleCenter sale = openSale("13800000002");
		scan(sale, "6901234560039");
		waitTotal(sale, "6.50");
		Field held = SaleCenter.class.getDeclaredField("mSaleClass");
		held.setAccessible(true);
		SaleClass cart = (SaleClass) held.get(sale);
		for (int i = 1; i < 100; i++) cart.putShopping(cart.getShopping(0)); // one order holds 100 lines at most
		scan(sale, "6901234560015");
		waitFor(() -> "单个订单销售数量已达到可销售最大商品数量，清结算后再继续销售。".equals(prompt()));
		TestServer.idle();
		assertEquals(100, cart.getShoppingCount());
		// getAccount gives the unformatted sum of the lines.
		assertEquals(650, cart.getAccount(false, false), 0);
	}

	/**
	 * A blank search, an unknown phone and a known phone are tried in turn. The known member's
	 * 9.0折 takes 12.00 down to 10.80.
	 */
	@Test(timeout = 120000)
	public void memberFoundByPhoneGivesTheDiscountAndTheCardBalance() throws Exception {
		final SaleCenter sale = openSale("13800000002");
		scan(sale, "6901234560015");
		waitTotal(sale, "12.00");
		// A single space is taken as no input.
		member(sale, " ");
		waitFor(() -> "请输入会员卡号或手机号".equals(prompt()));
		member(sale, "13799999999");
		waitFor(() -> "没有找到该会员".equals(prompt()));
		member(sale, "13700000001");
		waitTotal(sale, "10.80");
		waitFor(() -> text(sale, R.id.saleCenter_member_balance).equals("500.00"));
		assertEquals("刘洋 VIP会员 9.0折", text(sale, R.id.saleCenter_member_name) + " " + text(sale, R.id.saleCenter_member_level) + " "
				+ text(sale, R.id.saleCenter_member_discount));
	}

	@Test(timeout = 120000)
	public void heldOrderIsTakenUpWithItsLinesMaterialsAndMember() throws Exception {
		final SaleCenter sale = openSale("13800000002");
		sale.findViewById(R.id.saleCenter_shoppingCar_pause).performClick();
		// Holding an empty cart only shows a toast.
		assertEquals(sale.getString(R.string.saleCenter_pause_empty), toast());
		scan(sale, "6901234560015");
		waitTotal(sale, "12.00");
		member(sale, "88000001");
		waitTotal(sale, "10.80");
		addMaterial(sale, "珍珠奶茶", "珍珠\n1.00");
		// (12 + 1) × 0.9 = 11.70, so the member's discount covers the material too.
		waitTotal(sale, "11.70");
		String held = text(sale, R.id.saleCenter_orderid);
		sale.findViewById(R.id.saleCenter_shoppingCar_pause).performClick();
		waitFor(() -> text(sale, R.id.saleCenter_accout_price).equals("¥ --") && line(sale, "珍珠奶茶") == null);
		assertEquals("--", text(sale, R.id.saleCenter_member_name));
		// Holding gives the cart a new order number; the held one stays in DT_ProductSellOrder
		// with state 1 and the member.
		assertTrue(!held.equals(text(sale, R.id.saleCenter_orderid)));
		assertEquals("1,88000001,1.0;", row("SELECT so_state, so_member, so_sellamount FROM DT_ProductSellOrder WHERE so_orderid = ?", held));

		// another sale is rung up meanwhile; a held order is taken up into an empty cart only
		scan(sale, "6901234560022");
		waitTotal(sale, "8.00");
		sale.findViewById(R.id.saleCenter_shoppingCar_takeup).performClick();
		// A held order is not taken up into a cart that has lines; a toast says so, and cancel
		// empties the cart.
		assertEquals(sale.getString(R.string.saleCenter_takeup_busy), toast());
		sale.findViewById(R.id.saleCenter_shoppingCar_cancel).performClick();
		waitFor(() -> text(sale, R.id.saleCenter_accout_price).equals("¥ --"));

		sale.findViewById(R.id.saleCenter_shoppingCar_takeup).performClick();
		ShadowActivity.IntentForResult take = asked(sale, SaleCenterShoppingCar.REQUEST_PENDING_ORDER);
		// WindowActivity hosts the pending-order list, chosen by the class-key extra.
		assertEquals("PendingOrder", take.intent.getStringExtra("veltatia.salewell.pages.WindowActivity.CLASS_KEY"));
		ActivityController<WindowActivity> controller = Robolectric.buildActivity(WindowActivity.class, take.intent).setup();
		WindowActivity window = controller.get();
		// Finishing before a row is picked is refused with a toast.
		window.findViewById(R.id.windowTop_finish).performClick();
		assertEquals(window.getString(R.string.pendingOrder_choose), toast());
		((View) find(window.findViewById(R.id.pendingOrder_list), held).getParent()).performClick();
		window.findViewById(R.id.windowTop_finish).performClick();
		assertTrue(window.isFinishing());
		// The result is handed back before the window is destroyed, and the cart then returns to
		// 11.70 with the member and the pearl.
		shadowOf(sale).receiveResult(take.intent, shadowOf(window).getResultCode(), shadowOf(window).getResultIntent());
		controller.destroy();
		waitTotal(sale, "11.70");
		waitFor(() -> text(sale, R.id.saleCenter_member_balance).equals("500.00"));
		assertTrue(find(line(sale, "珍珠奶茶"), "珍珠") != null);
		assertEquals("-1;", row("SELECT so_state FROM DT_ProductSellOrder WHERE so_orderid = ?", held));
	}

	/**
	 * 6.50 × 0.9 gives 5.85. Paying 5 fails as short. Wiping zero drops the 0.05 to 5.80, which is
	 * kept as so_fraction. Paying 10 gives 4.20 change. The order ends with state 200 and its pay
	 * row with pay type 0.
	 */
	@Test(timeout = 120000)
	public void cashSaleWipesTheSmallChangeAndLeavesAnEmptyCart() throws Exception {
		ByteArrayOutputStream printer = printer();
		final SaleCenter sale = openSale("13800000002");
		scan(sale, "6901234560039");
		member(sale, "88000001");
		waitTotal(sale, "5.85");
		String orderid = text(sale, R.id.saleCenter_orderid);
		View window = pay(sale);
		((EditText) window.findViewById(R.id.sales_account_getprice)).setText("5");
		// Receiving less than is due brings the fail prompt with the change error.
		assertTrue(submit(window).startsWith(sale.getString(R.string.sales_pay_fail) + "：" + sale.getString(R.string.sales_returnprice_error)));

		window.findViewById(R.id.sales_account_wipingzero).performClick();
		waitFor(() -> ((EditText) window.findViewById(R.id.sales_account_getprice)).getText().toString().equals("5.80"));
		((EditText) window.findViewById(R.id.sales_account_getprice)).setText("10");
		assertEquals("4.20", ((EditText) window.findViewById(R.id.sales_account_returnprice)).getText().toString());
		assertTrue(submit(window).contains("应收金额: ¥ 5.80|实收金额: ¥ 10.00|找零: ¥ 4.20|"));
		assertEquals("200,5.8,10.0,0.05;", row("SELECT so_state, so_totalprice, so_paidprice, so_fraction FROM DT_ProductSellOrder WHERE so_orderid = ?", orderid));
		assertEquals("200,0,5.8,0.05,4.2;", row("SELECT sp_state, sp_paytype, sp_cashprice, sp_fraction, sp_cashchange FROM DT_ProductSellOrderPay WHERE sp_orderid = ?", orderid));
		// After the sale the cart, the member and the order number all start afresh.
		waitFor(() -> text(sale, R.id.saleCenter_accout_price).equals("¥ --") && line(sale, "薯片") == null);
		assertEquals("--", text(sale, R.id.saleCenter_member_name));
		assertTrue(!orderid.equals(text(sale, R.id.saleCenter_orderid)));
		// The printer is read only after the sale, once at least five bytes have come in.
		waitFor(() -> printer.size() >= 5);
		assertArrayEquals(DRAWER, Arrays.copyOf(printer.toByteArray(), 5)); // cash opens the drawer
	}

	@Test(timeout = 120000)
	public void cashWithChangeInDimesIsTaken() throws Exception {
		printer();
		final SaleCenter sale = openSale("13800000002");
		// memberSale leaves 10.80 due, so 11.10 received gives 0.30 change.
		memberSale(sale);
		View window = pay(sale);
		((EditText) window.findViewById(R.id.sales_account_getprice)).setText("11.10"); // 10.8 + 0.3 is not 11.1 in double
		assertTrue(submit(window).contains("应收金额: ¥ 10.80|实收金额: ¥ 11.10|找零: ¥ 0.30|"));
	}

	/** The order number the payment window pays. */
	static String orderOf(View window) {
		// The window's order line starts with the sales_orderid label, and the rest is the number.
		return ((TextView) window.findViewById(R.id.windowTop_center_bottom)).getText().toString()
				.substring(window.getContext().getString(R.string.sales_orderid).length());
	}

	/** Rings up the milk tea for member 88000001 (10.80) and waits for the card balance; returns it. */
	static double memberSale(final SaleCenter sale) throws Exception {
		scan(sale, "6901234560015");
		waitTotal(sale, "12.00");
		member(sale, "88000001");
		waitTotal(sale, "10.80");
		// The balance is read once it shows only digits and dots, rather than the -- shown before
		// it loads.
		waitFor(() -> text(sale, R.id.saleCenter_member_balance).matches("[0-9.]+"));
		return Double.parseDouble(text(sale, R.id.saleCenter_member_balance));
	}

	/**
	 * The first sale pays 10.80 from the card alone, with pay type 2. The second pays cash 5 plus
	 * 5.80 from the card, with pay type 4. Each balance is compared with the one read before the
	 * sale, so 10.80 and then 16.60 in all have been taken.
	 */
	@Test(timeout = 180000)
	public void memberCardPaysAloneOrWithCashAndTheServerTakesItFromTheBalance() throws Exception {
		printer();
		final SaleCenter sale = openSale("13800000002");
		double balance = memberSale(sale); // the backend keeps the card for the whole run
		View window = pay(sale);
		String orderid = orderOf(window);
		window.findViewById(R.id.sales_account_paytype_bankcard_n).performClick();
		window.findViewById(R.id.balance_payment).performClick();
		assertTrue(submit(window).startsWith("销售成功"));
		assertEquals("200,2,10.8;", row("SELECT so_state, so_paytype, so_totalprice FROM DT_ProductSellOrder WHERE so_orderid = ?", orderid));

		assertEquals(balance - 10.8, memberSale(sale), 0.001);
		window = pay(sale);
		orderid = orderOf(window);
		window.findViewById(R.id.sales_account_paytype_more_n).performClick();
		window.findViewById(R.id.sales_account_cash_use).performClick();
		window.findViewById(R.id.sales_account_balance_use).performClick();
		// With cash and balance both chosen and no cash typed, the balance part starts at 0.00 and
		// the submit fails as not covering the total.
		assertEquals("0.00", ((EditText) window.findViewById(R.id.sales_account_balance)).getText().toString());
		assertTrue(submit(window).endsWith(sale.getString(R.string.sales_payprice_balanceprice_error)));
		((EditText) window.findViewById(R.id.sales_account_cash)).setText("5");
		// Typing 5 in cash sets the balance part to 10.80 − 5 = 5.80.
		assertEquals("5.80", ((EditText) window.findViewById(R.id.sales_account_balance)).getText().toString());
		window.findViewById(R.id.sales_account_bank_use).performClick(); // a third method is refused
		waitFor(() -> "最多可以使用两种方式组合支付".equals(prompt()));
		assertTrue(submit(window).startsWith("销售成功"));
		assertEquals("200,4,5.0,5.8;", row("SELECT so_state, so_paytype, sp_cashprice, sp_balance FROM DT_ProductSellOrder"
				+ " JOIN DT_ProductSellOrderPay ON sp_orderid = so_orderid WHERE so_orderid = ?", orderid));
		assertEquals(balance - 16.6, memberSale(sale), 0.001);
	}

	/** The store's card-reader account, saved as LeshuaSetting saves it. */
	static void bindCardReader() {
		// Writes the card-reader account fields straight into the merchant store row, with the
		// password kept as its MD5.
		ContentValues cv = new ContentValues();
		cv.put("ms_paymeshid", "LS10001");
		cv.put("ms_paykey", "LESHUA_PAY_KEY_PLACEHOLDER");
		cv.put("ms_payuser", "wangjing");
		cv.put("ms_paypass", MD5.md5("123456"));
		MerchantStore.update(DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getDb(), cv);
		DatabaseManager.dbDestory();
	}

	/**
	 * A wechat card pay with no auth code is refused, and an unpaid one leaves the order at state
	 * 0, pay type 8. A bank-card pay without the terminal app marks it -3. With the app installed,
	 * the test answers as the terminal, and the order ends at 200 with the terminal's order
	 * number.
	 */
	@Test(timeout = 180000)
	public void onlinePaymentsUnpaidByTheirServiceFailAndKeepTheOrder() throws Exception {
		printer();
		final SaleCenter sale = openSale("13800000002");
		bindCardReader();
		scan(sale, "6901234560022");
		waitTotal(sale, "8.00");
		String orderid = text(sale, R.id.saleCenter_orderid);
		View window = pay(sale);
		window.findViewById(R.id.sales_account_paytype_wechat).performClick();
		window.findViewById(R.id.sales_account_paytype_wechat_card).performClick();
		assertTrue(submit(window).endsWith("请输入刷卡授权码！"));
		((EditText) window.findViewById(R.id.sales_account_authcode)).setText("134567890123456789");
		assertEquals(sale.getString(R.string.sales_pay_fail) + "：微信刷卡失败,用户未支付", submit(window));
		assertEquals("0,8;", row("SELECT so_state, so_paytype FROM DT_ProductSellOrder WHERE so_orderid = ?", orderid));

		// the card terminal app is not on this device: the order is kept as an exception order
		window.findViewById(R.id.sales_account_paytype_bankcard_n).performClick();
		assertEquals(sale.getString(R.string.sales_no_leshua), submit(window));
		assertEquals("-3,1,3;", row("SELECT so_state, so_orderfrom, so_paytype FROM DT_ProductSellOrder WHERE so_orderid = ?", orderid));

		// with the app installed, the test answers for the terminal as a paid card payment
		PackageInfo lepos = new PackageInfo();
		lepos.packageName = "com.yeahka.mach.android.openpos";
		// Installing a package under the terminal app's name is what the sale checks for here.
		shadowOf(sale.getPackageManager()).installPackage(lepos);
		shadowOf(sale).clearNextStartedActivities();
		List<View> before = windows();
		// The 3 s idle lets this submit through, as submit does.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		window.findViewById(R.id.sales_account_submit).performClick();
		// The terminal call is the one started for result with request code 9.
		ShadowActivity.IntentForResult card = asked(sale, 9);
		// The amount goes to the terminal in hundredths, so 8.00 is sent as "800".
		assertEquals("800", card.intent.getStringExtra("pay_amount"));
		Map<String, String> paid = new HashMap<String, String>();
		paid.put("match_id", "LS10001");
		paid.put("match_order_id", "T0001");
		paid.put("client_order_id", card.intent.getStringExtra("client_order_id"));
		paid.put("pay_amount", "800");
		paid.put("error_code", "0");
		Intent answer = new Intent();
		for (Map.Entry<String, String> e : paid.entrySet()) answer.putExtra(e.getKey(), e.getValue());
		// The answer is signed with getPayAppResSign over the same fields and the key
		// bindCardReader saved, so the sale accepts it as the terminal's.
		answer.putExtra("openpos_sign", Function.getPayAppResSign(paid, "LESHUA_PAY_KEY_PLACEHOLDER"));
		shadowOf(sale).receiveResult(card.intent, Activity.RESULT_OK, answer);
		assertTrue(answer(before).startsWith("销售成功"));
		assertEquals("200,3,T0001;", row("SELECT so_state, so_paytype, sp_payorder FROM DT_ProductSellOrder"
				+ " JOIN DT_ProductSellOrderPay ON sp_orderid = so_orderid WHERE so_orderid = ?", orderid));
	}

	/**
	 * The plus menu's money-box item starts OpenMoneyBox, which sends the DRAWER bytes and
	 * finishes. The lock button starts LockScreen, which stays open and locked on a wrong password
	 * and unlocks on the right one.
	 */
	@Test(timeout = 120000)
	public void titleBarOpensTheDrawerAndLocksTheScreenUntilTheStaffPassword() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		ByteArrayOutputStream printer = printer();
		final SaleCenter sale = openSale("13800000002");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the title bar takes one click a second
		sale.findViewById(R.id.TitleBar_plus_btn).performClick();
		shown(R.id.poup_moneybox).findViewById(R.id.poup_moneybox).performClick();
		Intent open = started(sale, OpenMoneyBox.class);
		final OpenMoneyBox box = Robolectric.buildActivity(OpenMoneyBox.class, open).setup().get();
		waitFor(box::isFinishing);
		waitFor(() -> printer.size() >= 5);
		// The printer has received exactly the five drawer bytes and nothing else.
		assertArrayEquals(DRAWER, printer.toByteArray());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the title bar takes one click a second
		sale.findViewById(R.id.TitleBar_suopin).performClick();
		Intent lock = started(sale, LockScreen.class);
		LockScreen screen = Robolectric.buildActivity(LockScreen.class, lock).setup().get();
		((EditText) screen.findViewById(R.id.sc_pass)).setText("654321");
		screen.findViewById(R.id.sure).performClick();
		assertEquals("密码错误，解锁失败！", toast());
		// A wrong password leaves both the screen and UserAuth's lock flag in place.
		assertTrue(!screen.isFinishing() && UserAuth.getIsLock());
		((EditText) screen.findViewById(R.id.sc_pass)).setText("123456");
		screen.findViewById(R.id.sure).performClick();
		assertTrue(screen.isFinishing() && !UserAuth.getIsLock());
		assertFalse(UserAuth.getUnClockPass().equals(MD5.md5("123456"))); // kept salted and stretched, not as the password's MD5
	}
}
