/*
 * Drives one whole cash sale through Robolectric, from sign-in on Index to the cashier screen
 * SaleCenter, and checks what it leaves behind. A barcode and a member card fill the cart, the
 * payment popup takes 20 in cash and the success popup is confirmed. The order, detail, payment
 * and member rows are then read back from the local database. The bytes a shadowed Bluetooth
 * socket received are read up to the cut sequence and checked as a GBK ticket. The printer setting
 * and the socket's sink are set up before the sale, so the ticket lands in the stream the test
 * reads.
 */
package veltatia.salewell.pages;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import veltatia.salewell.TestServer;
import veltatia.salewell.libs.DatabaseManager;
import veltatia.salewell.libs.SharedPreferenceUtil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static veltatia.salewell.TestServer.waitFor;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = TestServer.TextToast.class)
public class SaleFlowTest {
	/**
	 * Runs after every test, pass or fail, so stub-server state one test leaves does not reach the
	 * next.
	 */
	@After
	public void close() throws Exception {
		TestServer.reset();
	}

	/**
	 * The view must be a TextView, or the cast throws.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Flattens a view tree depth-first into each TextView's text followed by "|". For example, two
	 * children reading "应收金额: ¥ 10.80" and "实收金额: ¥ 20.00" give "应收金额: ¥ 10.80|实收金额: ¥ 20.00|",
	 * which is the form the success popup is matched against.
	 */
	private static String text(View root) {
		if (root instanceof TextView) return ((TextView) root).getText() + "|";
		StringBuilder b = new StringBuilder();
		// The instanceof check sits in the loop condition, so a view that is neither a TextView
		// nor a ViewGroup adds nothing.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
			b.append(text(((ViewGroup) root).getChildAt(i)));
		return b.toString();
	}

	/**
	 * Takes the first row only and asserts there is one. Non-string columns go through getDouble,
	 * so an integer count of 1 prints as "1.0", and the columns are joined by commas.
	 */
	private static String row(Cursor c) {
		assertTrue(c.moveToFirst());
		String[] s = new String[c.getColumnCount()];
		for (int i = 0; i < s.length; i++) s[i] = c.getType(i) == Cursor.FIELD_TYPE_STRING ? c.getString(i) : "" + c.getDouble(i);
		c.close();
		return String.join(",", s);
	}

	@Test(timeout = 60000)
	public void cashierSellsWithCashAndTheOrderIsSavedAndPrinted() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		Index index = Robolectric.buildActivity(Index.class, TestServer.signIn("13800000002")).setup().get();

		// a Bluetooth printer saved as PrinterSetting saves it; the shadowed device hands out this socket
		String address = "00:11:22:33:44:55";
		new SharedPreferenceUtil(app).insert("_SHARED_PRINTER_SETTING_10001", address + "_蓝牙_SalewellPrinter");
		// The sink yields what the app writes to this device's socket; its read() blocks until
		// bytes come, bounded by the test timeout.
		InputStream printer = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
				.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();

		index.findViewById(R.id.index_sales).performClick();
		final SaleCenter sale = Robolectric.buildActivity(SaleCenter.class, shadowOf(index).getNextStartedActivity()).setup().get();
		((EditText) sale.findViewById(R.id.saleCenter_search_product)).setText("6901234560015\n"); // the barcode gun ends with Enter
		// The product lookup finishes asynchronously, so the test polls until the cart shows its
		// price.
		waitFor(() -> text(sale, R.id.saleCenter_accout_price).equals("¥ 12.00"));
		((EditText) sale.findViewById(R.id.saleCenter_search_member)).setText("88000001");
		sale.findViewById(R.id.saleCenter_search_member_btn).performClick();
		// The member's rate of 0.9 turns 12.00 into 10.80.
		waitFor(() -> text(sale, R.id.saleCenter_accout_price).equals("¥ 10.80") && text(sale, R.id.saleCenter_member_balance).equals("500.00"));
		// The order id is read before paying; it keys the database queries and the ticket check.
		String orderid = text(sale, R.id.saleCenter_orderid);

		sale.findViewById(R.id.saleCenter_acount).performClick();
		waitFor(() -> shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.sales_account_getprice) != null
				&& ((EditText) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.sales_account_getprice)).length() > 0);
		View pay = shadowOf(app).getLatestPopupWindow().getContentView();
		assertEquals("10.80", ((EditText) pay.findViewById(R.id.sales_account_getprice)).getText().toString());
		((EditText) pay.findViewById(R.id.sales_account_getprice)).setText("20");
		pay.findViewById(R.id.sales_account_submit).performClick();
		waitFor(() -> text(shadowOf(app).getLatestPopupWindow().getContentView()).startsWith("销售成功"));
		PopupWindow done = shadowOf(app).getLatestPopupWindow();
		assertTrue(done.isShowing());
		assertTrue(text(done.getContentView()), text(done.getContentView()).contains("应收金额: ¥ 10.80|实收金额: ¥ 20.00|找零: ¥ 9.20|"));
		ArrayList<View> sure = new ArrayList<View>();
		done.getContentView().findViewsWithText(sure, sale.getString(R.string.confirm), View.FIND_VIEWS_WITH_TEXT);
		sure.get(0).performClick();
		assertFalse(done.isShowing());

		SQLiteDatabase db = DatabaseManager.getInstance(app).getDb();
		String[] id = { orderid };
		// Numeric columns come back with ".0" because row() reads them as doubles.
		assertEquals("200.0,10.8,20.0,1.0,88000001,0.9", row(db.rawQuery("SELECT so_state, so_totalprice, so_paidprice, so_sellamount,"
				+ " so_member, so_memberdiscount FROM DT_ProductSellOrder WHERE so_orderid = ?", id)));
		assertEquals("1.0,200.0,6901234560015,1.0,12.0", row(db.rawQuery("SELECT count(*), sd_state, sd_prodcode, sd_sellamount, sd_sellprice"
				+ " FROM DT_ProductSellOrderDetail WHERE sd_orderid = ?", id)));
		assertEquals("1.0,200.0,0.0,10.8,10.8,20.0,9.2", row(db.rawQuery("SELECT count(*), sp_state, sp_paytype, sp_totalprice, sp_cashprice,"
				+ " sp_paidprice, sp_cashchange FROM DT_ProductSellOrderPay WHERE sp_orderid = ?", id)));
		assertEquals("1210.0", row(db.rawQuery("SELECT mm_validscore FROM DT_MerchantMember WHERE mm_cardno = '88000001'", null)));

		byte[] cut = { 0x1D, 0x56, 0x42, 0 };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = out.toByteArray();
		// Reads one byte at a time until the last four bytes equal the cut; the length check keeps
		// copyOfRange from getting a negative start.
		while (b.length < 4 || !Arrays.equals(cut, Arrays.copyOfRange(b, b.length - 4, b.length))) {
			out.write(printer.read());
			b = out.toByteArray();
		}
		assertArrayEquals(new byte[] { 0x1B, 0x70, 0, 0x19, (byte) 0xFA }, Arrays.copyOf(b, 5)); // cash opens the drawer
		// The ticket's Chinese text is GBK-encoded, so it is decoded as GBK.
		String ticket = new String(b, "GBK");
		// The padded lines all span 32 GBK bytes, with two bytes per Chinese character: "应收:" is 5
		// bytes, plus 22 spaces and "10.80" makes 32, while "9.20" is one shorter and so gets 23
		// spaces.
		for (String s : new String[] { "望京总店", "单号:" + orderid, "会员:刘洋 88000001", "珍珠奶茶\n  1 x 12.00", "会员折扣:" + " ".repeat(20) + "0.9",
				"应收:" + " ".repeat(22) + "10.80", "现金:" + " ".repeat(22) + "10.80", "找零:" + " ".repeat(23) + "9.20" }) {
			assertTrue(s, ticket.contains(s));
		}
		// Only the member discount applies here, so no whole-order discount line may print.
		assertFalse(ticket, ticket.contains("整单折扣"));
	}
}
