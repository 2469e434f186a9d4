/*
 * Exercises the cashier's sales-order list, its detail window and returns through the real
 * activities under Robolectric, with a stub backend behind sign-in. Helpers sign in and enter
 * SaleCenter with a shift started and sell one tea for cash. They open Main pages and
 * WindowActivity windows by following the intents each screen starts, read the popup prompt, query
 * the local database, and collect the printer's bytes up to each cut. The tests check that orders
 * filter by state and date and reprint, and that single items and whole sales are returned with
 * state and stock updated. They also check that unknown order ids and excess quantities are
 * refused.
 */
package veltatia.salewell.pages;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import veltatia.salewell.TestServer;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseManager;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.SharedPreferenceUtil;
import veltatia.salewell.pages.lib.NewsService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static veltatia.salewell.TestServer.waitFor;

/** Sales orders (SalesBill, SalesBillDetail) and returns (Returns, ReturnsProduct, ReturnsProductAll) from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = TestServer.TextToast.class)
public class SalesOrdersTest {
	/**
	 * The intent extra that started() compares with a window page's name, such as
	 * "SalesBillDetail" or "Returns".
	 */
	private static final String CLASS_KEY = "veltatia.salewell.pages.WindowActivity.CLASS_KEY";
	/** The backend's seeded sale of store 1: 2 x 珍珠奶茶 at 12.00 and 1 x 柠檬红茶 at 8.00, paid 32.00. */
	private static final String SEEDED = "2024010112000001";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Only the whole-return test sets this; close() destroys it.
	 */
	private ServiceController<NewsService> news;
	/** The intent started() found last. */
	private static Intent last;

	/** The app's prompt window is static: one that an earlier test left showing is let go of here, where dismissing it fails once. */
	@After
	public void close() throws Exception {
		if (news != null) {
			news.destroy();
			Thread.sleep(1500); // its upload loop ends within a round
		}
		// Reset runs after the service has been stopped.
		TestServer.reset();
	}

	/** Signs in and enters the sales module (the cashier screen). */
	private SaleCenter enterSales(String user) throws Exception {
		Index index = Robolectric.buildActivity(Index.class, TestServer.signIn(user)).setup().get();
		index.findViewById(R.id.index_sales).performClick();
		// started() skips any other intents Index queued before SaleCenter.
		SaleCenter sale = Robolectric.buildActivity(SaleCenter.class, started(index, "SaleCenter")).setup().get();
		// A shift is started with the value "0" before anything is sold.
		ShiftsTest.startShift(sale, "0");
		return sale;
	}

	/**
	 * The real sleep lets background threads post their results. Idling then advances the paused
	 * main looper by ms, running every task due within that span.
	 */
	private static void idle(long ms) throws Exception {
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The next activity a screen started that is the class or window page named so; the shift window and the like are skipped. */
	private static Intent started(Activity a, String name) {
		// Consumes queued intents in order and drops those that do not match, so they cannot be
		// found again. A match is either the CLASS_KEY extra or a component class ending in "."
		// plus the name, so "Main" matches veltatia.salewell.pages.Main but not a class named
		// SaleMain.
		for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null;) {
			if (name.equals(i.getStringExtra(CLASS_KEY)) || i.getComponent().getClassName().endsWith("." + name)) return last = i;
		}
		throw new AssertionError(name + " was not started");
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View root) {
		if (root instanceof TextView) return ((TextView) root).getText() + "|";
		StringBuilder b = new StringBuilder();
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) b.append(text(((ViewGroup) root).getChildAt(i)));
		return b.toString();
	}

	/**
	 * Returns every row, with columns joined by "," and each row ending in ";": rows (a,1) and
	 * (b,2) give "a,1;b,2;", and no rows give "". getString yields SQLite's own text for numbers,
	 * which is why the queries use printf where a fixed format is needed.
	 */
	private String row(String sql, String... args) {
		Cursor c = DatabaseManager.getInstance(app).getDb().rawQuery(sql, args);
		StringBuilder b = new StringBuilder();
		while (c.moveToNext()) for (int i = 0; i < c.getColumnCount(); i++) b.append(c.getString(i)).append(i + 1 < c.getColumnCount() ? "," : ";");
		c.close();
		// DatabaseManager.dbDestory() is called after every query here.
		DatabaseManager.dbDestory();
		return b.toString();
	}

	/** The text of the prompt on top, "" while another popup (the loading layer) is. */
	private String prompt() {
		// Another popup on top has no prompt_content, so this returns "" and waitFor keeps
		// polling.
		View text = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.prompt_content);
		return text == null ? "" : ((TextView) text).getText().toString();
	}

	private void sure() {
		// Valid only while a prompt is the latest popup; otherwise findViewById returns null.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.prompt_sure).performClick();
	}

	/** Saves a Bluetooth receipt printer as PrinterSetting saves it; returns what the shadowed device is sent from now on. */
	private InputStream printer(String address) throws Exception {
		// Called twice in the reprint test; each call resets the shadowed devices and takes the
		// sink of a newly created socket.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		new SharedPreferenceUtil(app).insert("_SHARED_PRINTER_SETTING_10001", address + "_蓝牙_SalewellPrinter");
		ShadowBluetoothDevice.reset();
		return shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).createRfcommSocketToServiceRecord(UUID.randomUUID()))
				.getOutputStreamSink();
	}

	/** The next ticket the printer is sent, up to its cut. */
	private static String ticket(InputStream printer) throws Exception {
		byte[] cut = { 0x1D, 0x56, 0x42, 0 };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Starts from an empty array and stops once the last four bytes equal the cut; the
		// returned text includes everything before it, such as a drawer sequence.
		for (byte[] b = {}; b.length < 4 || !Arrays.equals(cut, Arrays.copyOfRange(b, b.length - 4, b.length)); b = out.toByteArray()) {
			out.write(printer.read());
		}
		return new String(out.toByteArray(), "GBK");
	}

	/** Sells one 珍珠奶茶 (12.00, or 10.80 to member 88000001) for 20.00 cash at the cashier; returns the order id. */
	private String sell(final SaleCenter sale, boolean member) throws Exception {
		((EditText) sale.findViewById(R.id.saleCenter_search_product)).setText("6901234560015\n");
		waitFor(() -> text(sale, R.id.saleCenter_accout_price).equals("¥ 12.00"));
		if (member) {
			((EditText) sale.findViewById(R.id.saleCenter_search_member)).setText("88000001");
			sale.findViewById(R.id.saleCenter_search_member_btn).performClick();
			waitFor(() -> text(sale, R.id.saleCenter_accout_price).equals("¥ 10.80"));
		}
		// The id is taken before payment, while the cashier still shows this order.
		String orderid = text(sale, R.id.saleCenter_orderid);
		sale.findViewById(R.id.saleCenter_acount).performClick();
		waitFor(() -> shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.sales_account_getprice) != null
				&& ((EditText) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.sales_account_getprice)).length() > 0);
		View pay = shadowOf(app).getLatestPopupWindow().getContentView();
		((EditText) pay.findViewById(R.id.sales_account_getprice)).setText("20");
		pay.findViewById(R.id.sales_account_submit).performClick();
		waitFor(() -> text(shadowOf(app).getLatestPopupWindow().getContentView()).startsWith("销售成功"));
		ArrayList<View> sure = new ArrayList<View>();
		// The confirm button is found by its text.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewsWithText(sure, sale.getString(R.string.confirm), View.FIND_VIEWS_WITH_TEXT);
		sure.get(0).performClick();
		return orderid;
	}

	/** Checks a left-menu item of the cashier and opens the Main screen it starts. */
	private static Main openMain(SaleCenter sale, int item) throws Exception {
		((RadioButton) sale.findViewById(item)).setChecked(true);
		Main main = Robolectric.buildActivity(Main.class, started(sale, "Main")).setup().get();
		idle(1000);
		return main;
	}

	private static int count(Activity a, int list) {
		ListView l = (ListView) a.findViewById(list);
		// Gives -1 while the list or its adapter is missing, so a wait for 0 rows passes only once
		// the list has loaded.
		return l == null || l.getAdapter() == null ? -1 : l.getAdapter().getCount();
	}

	private static View item(Activity a, int list, int position) {
		ListView l = (ListView) a.findViewById(list);
		// Builds a fresh row view from the adapter, with no convertView, so its texts can be read
		// apart from the list.
		return l.getAdapter().getView(position, null, l);
	}

	/** Opens the order of a list row in its detail window. */
	private static WindowActivity openDetail(Main main) throws Exception {
		ListView list = (ListView) main.findViewById(R.id.salesBill_list);
		list.performItemClick(item(main, R.id.salesBill_list, 0), 0, 0);
		final WindowActivity detail = Robolectric.buildActivity(WindowActivity.class, started(main, "SalesBillDetail")).setup().get();
		// The print button shows once the detail has loaded.
		waitFor(() -> detail.findViewById(R.id.salesBillDetail_print).getVisibility() == View.VISIBLE);
		idle(1000); // a window opens its page only once the one before has settled
		return detail;
	}

	/** Opens Main's returns window, types the order id unless it came filled and loads the order. */
	private static WindowActivity openReturns(Main main, String orderid) throws Exception {
		final WindowActivity ret = Robolectric.buildActivity(WindowActivity.class, started(main, "Returns")).setup().get();
		idle(1000);
		// null means the order id came filled in from the detail's return button; "" searches with
		// an empty id.
		if (orderid != null) {
			((EditText) ret.findViewById(R.id.returns_sellorder)).setText(orderid);
			ret.findViewById(R.id.returns_search).performClick();
		}
		return ret;
	}

	private void setDate(Main main, int button, int days) {
		main.findViewById(button).performClick();
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The first ten characters split on "-" give year, month and day; DatePicker months start
		// at 0, hence the minus one.
		String[] day = Function.getDataTime(-days).substring(0, 10).split("-");
		d.updateDate(Integer.parseInt(day[0]), Integer.parseInt(day[1]) - 1, Integer.parseInt(day[2]));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test(timeout = 90000)
	public void salesOrdersAreBrowsedByDateAndStateAndTheTicketIsReprinted() throws Exception {
		String address = "00:11:22:33:44:55";
		InputStream printer = printer(address);
		SaleCenter sale = enterSales("13800000002");
		String orderid = sell(sale, false);
		// Drains the sale's ticket, so the reprint is read from fresh bytes.
		ticket(printer);
		final Main main = openMain(sale, R.id.LeftMenu_saleCenter_salesOrder);
		waitFor(() -> count(main, R.id.salesBill_list) == 1);
		assertEquals(orderid + "|", text(item(main, R.id.salesBill_list, 0)).substring(0, orderid.length() + 1));
		assertTrue(text(item(main, R.id.salesBill_list, 0)), text(item(main, R.id.salesBill_list, 0)).endsWith("|销售|已支付|¥ 12.00|"));
		assertEquals("共1单，合计 ¥ 12.00", text(main, R.id.salesBill_total));
		main.findViewById(R.id.salesBill_state_held).performClick();
		waitFor(() -> count(main, R.id.salesBill_list) == 0);
		main.findViewById(R.id.salesBill_state_paid).performClick();
		waitFor(() -> count(main, R.id.salesBill_list) == 1);
		// With both ends on yesterday, today's sale drops out; with both on today, it comes back.
		setDate(main, R.id.salesBill_begin, 1);
		setDate(main, R.id.salesBill_end, 1);
		waitFor(() -> count(main, R.id.salesBill_list) == 0);
		setDate(main, R.id.salesBill_begin, 0);
		setDate(main, R.id.salesBill_end, 0);
		waitFor(() -> count(main, R.id.salesBill_list) == 1);

		final WindowActivity detail = openDetail(main);
		assertEquals(orderid, text(detail, R.id.salesBillDetail_orderid));
		assertEquals("销售 已支付", text(detail, R.id.salesBillDetail_state));
		assertEquals("(现金¥12.00", text(detail, R.id.salesBillDetail_cashfee));
		assertEquals("6901234560015|珍珠奶茶|1|¥ 12.00|¥12.00|¥12.00|", text(item(detail, R.id.salesBillDetail_list, 0)));
		// a printer setting that no longer connects: the reprint offers the printer setting inside the window
		new SharedPreferenceUtil(app).insert("_SHARED_PRINTER_SETTING_10001", "gone_蓝牙_SalewellPrinter");
		UserAuth.setPrinterReset(true);
		idle(1000);
		detail.findViewById(R.id.salesBillDetail_print).performClick();
		// The broken printer setting makes the reprint ask for the printer setting instead of
		// printing.
		waitFor(() -> prompt().equals(detail.getString(R.string.sales_ask_settingprinter)));
		sure();
		idle(1000);
		// Confirming opens PrinterSetting inside the detail window; back closes it.
		assertTrue(detail.hasFragment("PrinterSetting"));
		detail.onBackClick();
		idle(1000);

		// A new sink is taken with the address restored, and the reprint shows change of 8.00 on
		// 12.00 paid with 20.
		printer = printer(address);
		detail.findViewById(R.id.salesBillDetail_print).performClick();
		String ticket = ticket(printer);
		for (String s : new String[] { "单号:" + orderid, "珍珠奶茶\n  1 x 12.00", "应收:" + " ".repeat(22) + "12.00", "找零:" + " ".repeat(23) + "8.00" }) {
			assertTrue(ticket, ticket.contains(s));
		}
	}

	@Test(timeout = 60000)
	public void oneItemOfAnEarlierSaleIsReturnedByItsOrderId() throws Exception {
		final Main main = openMain(enterSales("13800000002"), R.id.LeftMenu_saleCenter_returns);
		final WindowActivity ret = openReturns(main, SEEDED);
		// SEEDED has two lines, so its items list has two rows.
		waitFor(() -> count(ret, R.id.returns_listview) == 2);
		item(ret, R.id.returns_listview, 0).findViewById(R.id.returns_item_layout).performClick();
		// Moves to the single-item page, where 已售2，可退2 matches the seeded 2 × 珍珠奶茶.
		ret.onFinishClick();
		idle(1000);
		assertEquals("已售2，可退2", text(ret, R.id.returnsProduct_sold));
		((EditText) ret.findViewById(R.id.returnsProduct_count)).setText("1");
		// 1 × 12.00.
		assertEquals("¥ 12.00", text(ret, R.id.returnsProduct_fee));
		ret.onFinishClick();
		// Finishing asks for confirmation, and sure() gives it.
		sure();
		waitFor(() -> prompt().startsWith("退货完成"));
		assertEquals("退货完成，退款：¥ 12.00", prompt());
		sure();
		assertTrue(ret.isFinishing());
		// The window finishes with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(ret).getResultCode());

		// The query has no filter, so the return is the only local order row: type 2, one item,
		// 12.00.
		assertEquals("2,200,12.00,1;", row("SELECT so_ordertype, so_state, printf('%.2f', so_totalprice), printf('%g', so_sellamount) FROM DT_ProductSellOrder"));
		assertEquals("6901234560015,1,12.00;", row("SELECT sd_prodcode, printf('%g', sd_sellamount), printf('%.2f', sd_paidprice) FROM DT_ProductSellOrderDetail"));
		assertEquals("1;", row("SELECT wh_rreserve FROM DT_Warehouse WHERE wh_prodcode = '6901234560015'"));
		// The allocation points back to SEEDED and moves the one returned item.
		assertEquals(SEEDED + ",3,1;", row("SELECT ra_fromid, ra_type, ra_amount FROM DT_ReserveAllocation"));
	}

	@Test(timeout = 90000)
	public void aWholeSaleIsReturnedFromItsSalesOrderAndItsStateFollows() throws Exception {
		InputStream printer = printer("00:11:22:33:44:55");
		SaleCenter sale = enterSales("13800000002");
		final String orderid = sell(sale, true);
		ticket(printer);
		NewsService.isConnecteState = 0;
		news = Robolectric.buildService(NewsService.class).create(); // LodingDataActivity starts it after sign-in
		// Waits until the service has uploaded the sale (so_push 1) before returning it.
		waitFor(() -> row("SELECT so_push FROM DT_ProductSellOrder WHERE so_orderid = ?", orderid).equals("1;"));
		final Main main = openMain(sale, R.id.LeftMenu_saleCenter_salesOrder);
		waitFor(() -> count(main, R.id.salesBill_list) == 1);
		WindowActivity detail = openDetail(main);
		// The detail's intent is kept in last, so its result can be handed back to Main.
		Intent opened = last;
		detail.findViewById(R.id.salesBillDetail_return).performClick();
		assertTrue(detail.isFinishing());
		// Robolectric does not deliver activity results by itself; receiveResult passes the
		// detail's result to Main, which then starts Returns with the order id filled in.
		shadowOf(main).receiveResult(opened, Activity.RESULT_OK, shadowOf(detail).getResultIntent());

		final WindowActivity ret = openReturns(main, null);
		opened = last;
		assertEquals(orderid, text(ret, R.id.returns_sellorder));
		waitFor(() -> count(ret, R.id.returns_listview) == 1);
		((CheckBox) ret.findViewById(R.id.returns_checkBox)).setChecked(true);
		ret.onFinishClick();
		idle(1000);
		assertEquals("¥ 10.80", text(ret, R.id.returnsProductAll_fee)); // the member's discount is not refunded
		ret.onFinishClick();
		sure();
		waitFor(() -> prompt().startsWith("退货完成"));
		sure();
		// Returns' result is handed to Main in the same way.
		shadowOf(main).receiveResult(opened, Activity.RESULT_OK, shadowOf(ret).getResultIntent());

		byte[] kick = new byte[5];
		// Reads exactly five bytes, the sequence the cash sale also opened with.
		for (int k = 0; k < kick.length; k++) kick[k] = (byte) printer.read();
		assertArrayEquals(new byte[] { 0x1B, 0x70, 0, 0x19, (byte) 0xFA }, kick); // the refund comes out of the cash drawer
		// The original sale's state becomes -2 after the whole return.
		assertEquals("-2;", row("SELECT so_state FROM DT_ProductSellOrder WHERE so_orderid = ?", orderid));
		assertEquals("1;", row("SELECT wh_rreserve FROM DT_Warehouse WHERE wh_prodcode = '6901234560015'"));
		main.findViewById(R.id.salesBill_state_returned).performClick();
		// The returned filter shows the original sale; the all filter shows it and the return.
		waitFor(() -> count(main, R.id.salesBill_list) == 1 && text(item(main, R.id.salesBill_list, 0)).startsWith(orderid));
		main.findViewById(R.id.salesBill_state_all).performClick();
		waitFor(() -> count(main, R.id.salesBill_list) == 2);
		assertTrue(text(item(main, R.id.salesBill_list, 0)), text(item(main, R.id.salesBill_list, 0)).endsWith("|退货|已支付|¥ 10.80|"));
		// 10.80 for the sale against a 10.80 refund gives 0.00.
		assertEquals("共2单，合计 ¥ 0.00", text(main, R.id.salesBill_total));

		// uploaded, the sale took the tea from the back stock and the return put it into the returned-goods stock,
		// as the stock list shows once the manager's sign-in has fetched the stock again
		waitFor(() -> row("SELECT so_push FROM DT_ProductSellOrder WHERE so_ordertype = 2").equals("1;"));
		final ListView list = (ListView) StockModuleTest.openStock("13800000001", R.id.LeftMenu_reserve).findViewById(R.id.restoreList_list);
		waitFor(() -> StockModuleTest.rows(list).size() == 3 && StockModuleTest.rows(list).get(0).endsWith("|99 / 0 / 1|"));
	}

	@Test(timeout = 60000)
	public void returnsRefuseAnUnknownOrderAndMoreThanIsLeft() throws Exception {
		final Main main = openMain(enterSales("13800000001"), R.id.LeftMenu_saleCenter_returns);
		final WindowActivity ret = openReturns(main, "");
		// The empty id is refused at once, with no wait.
		assertEquals("没有此销售单号", prompt());
		((EditText) ret.findViewById(R.id.returns_sellorder)).setText("2024010100000000");
		ret.findViewById(R.id.returns_search).performClick();
		// An unknown id is refused with the backend's message.
		waitFor(() -> prompt().equals("获取订单信息失败：未找到该单据"));

		((EditText) ret.findViewById(R.id.returns_sellorder)).setText(SEEDED);
		ret.findViewById(R.id.returns_search).performClick();
		waitFor(() -> count(ret, R.id.returns_listview) == 2);
		// Row 1 is the 柠檬红茶 sold once, so asking for 2 is refused at a maximum of 1.
		item(ret, R.id.returns_listview, 1).findViewById(R.id.returns_item_layout).performClick();
		ret.onFinishClick();
		idle(1000);
		((EditText) ret.findViewById(R.id.returnsProduct_count)).setText("2");
		ret.onFinishClick();
		assertEquals("最大可退数量：1", prompt());
		// Nothing is saved locally when a return is refused.
		assertEquals("", row("SELECT so_orderid FROM DT_ProductSellOrder"));
	}
}
