/*
 * Holds one connection to a receipt printer, either a Bluetooth RFCOMM socket or a SmartPrinter
 * over USB, chosen by connectPrinter from the merchant's printer setting. Ticket methods build
 * text lines, pad them to a fixed width by GBK byte length, wrap them in the formatting byte
 * sequences and send the whole ticket in one write. The order and payment ids set beforehand are
 * printed on the tickets, so setOrderid and setLeshuaIds must come before the matching print.
 */
package veltatia.salewell.pages.lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import veltatia.salewell.inc.Ini;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.HttpConnect;
import veltatia.salewell.libs.JsonParser;
import veltatia.salewell.libs.MD5;
import veltatia.salewell.libs.SharedPreferenceUtil;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The receipt printer of the saved printer setting (USB or Bluetooth), printing 58 mm ESC/POS
 * tickets in GBK. One instance per login, kept by UserAuth.
 */
public class PrinterSalesTicket {
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Columns of one line; row and dashes pad to this many GBK bytes.
	 */
	private static final int LINE_WIDTH = 32;
	private static final byte[] INIT = { 0x1B, 0x40 };
	private static final byte[] CENTER = { 0x1B, 0x61, 1 };
	private static final byte[] LEFT = { 0x1B, 0x61, 0 };
	private static final byte[] DOUBLE = { 0x1D, 0x21, 0x11 };
	private static final byte[] NORMAL = { 0x1D, 0x21, 0 };
	private static final byte[] CUT = { 0x1D, 0x56, 0x42, 0 };
	private static final byte[] MONEY_BOX = { 0x1B, 0x70, 0, 0x19, (byte) 0xFA };

	private Context mContext;
	private SmartPrinter mSmartPrinter;
	private BluetoothSocket mSocket;
	private OutputStream mBlueOut;
	private String mOrderid = "";
	private String mLeshuaMerchantid = "", mLeshuaOrderid = "";

	private PrinterSalesTicket(Context appCtx) {
		mContext = appCtx;
	}

	/**
	 * The instance lives in UserAuth, so the first caller's context is kept; name is not used.
	 */
	public static synchronized PrinterSalesTicket getInstance(Context appCtx, String name) {
		if (UserAuth.getPrinter() == null) {
			UserAuth.setPrinter(new PrinterSalesTicket(appCtx));
		}
		return UserAuth.getPrinter();
	}

	/**
	 * Connects as the saved setting says: "address_蓝牙_name" for Bluetooth, otherwise
	 * "name_USB[_vendor[_product]]". Without reset an open connection is kept.
	 */
	public synchronized boolean connectPrinter(Boolean reset) {
		if (!reset && isOpenPrinter()) {
			return true;
		}
		// Both kinds of connection are closed before reconnecting, so at most one is live
		// afterwards.
		destoryUsbDeviceBroadcastReceiver();
		destroyBlueConnect();
		Bundle loginInfo = UserAuth.getLoginInfo();
		String setting = "";
		// Without a merchant the setting stays empty and the USB default name is used.
		if (loginInfo.getInt("merchantid") > 0) {
			setting = new SharedPreferenceUtil(mContext).read(Ini._SHARED_PRINTER_SETTING + loginInfo.getInt("merchantid"), "");
		}
		// For address_蓝牙_name, s[0] is the address. For name_USB_vendor_product, s[2] and s[3] are
		// the ids, and -1 stands in for each one that is absent.
		String[] s = setting.split("_");
		boolean connect;
		if (s.length > 1 && s[1].equals("蓝牙")) {
			connect = connectBlue(s[0]);
		} else {
			String name = s[0].length() > 0 ? s[0] : "POS58A Printer";
			mSmartPrinter = new SmartPrinter(mContext, "USB", name);
			// Integer.parseInt throws on a vendor or product field that is not a number.
			connect = mSmartPrinter.open(s.length > 2 ? Integer.parseInt(s[2]) : -1, s.length > 3 ? Integer.parseInt(s[3]) : -1);
		}
		if (connect) {
			// A successful connect clears UserAuth's printer-reset flag.
			UserAuth.setPrinterReset(false);
		}
		return connect;
	}

	private boolean connectBlue(String address) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
			return false;
		}
		try {
			mSocket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID);
			// Discovery is cancelled before connect because a running scan slows the connection.
			adapter.cancelDiscovery();
			mSocket.connect();
			mBlueOut = mSocket.getOutputStream();
			return true;
		} catch (IOException | SecurityException e) {
			e.printStackTrace();
			// On failure the socket is closed and the fields cleared, so isOpenPrinter reports
			// false.
			destroyBlueConnect();
			return false;
		}
	}

	public boolean isOpenPrinter() {
		// Bluetooth counts as open while its stream is held; for USB, SmartPrinter is asked.
		return mBlueOut != null || (mSmartPrinter != null && mSmartPrinter.IsOpen());
	}

	public boolean isBlue() {
		return mSocket != null;
	}

	public SmartPrinter getSmartPrinter() {
		return mSmartPrinter;
	}

	private synchronized boolean write(byte[] data) {
		// Bluetooth is used first when its stream is set; a write error drops that connection, so
		// the next connectPrinter(false) opens a new one.
		if (mBlueOut != null) {
			try {
				mBlueOut.write(data);
				mBlueOut.flush();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				destroyBlueConnect();
				return false;
			}
		}
		// For USB, a negative result from SmartPrinter.write counts as failure.
		return mSmartPrinter != null && mSmartPrinter.write(data) >= 0;
	}

	/** Kicks the cash drawer on pin 2 of the printer. */
	public void operMoneyBox() {
		write(MONEY_BOX);
	}

	public void setOrderid(String orderid) {
		mOrderid = orderid;
	}

	/** Prints the sale ticket of submit (the order) and lines (SaleClass.getPrintData). */
	public void sendPrint(Boolean openMoneyBox, ContentValues submit, LinkedHashMap<String, ContentValues> lines) {
		if (!isOpenPrinter()) {
			return;
		}
		// The drawer is kicked before the ticket text is sent.
		if (openMoneyBox) {
			operMoneyBox();
		}
		List<String> t = new ArrayList<String>();
		t.add("单号:" + mOrderid);
		t.add("时间:" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
		t.add("收银员:" + UserAuth.getLoginInfo().getString("user"));
		if (str(submit, "salespersion").length() > 0) {
			t.add("经办人:" + str(submit, "salespersion"));
		}
		if (str(submit, "member").length() > 0) {
			t.add("会员:" + str(submit, "member") + " " + str(submit, "cardno"));
		}
		t.add(dashes());
		t.add(row("商品/数量x单价", "金额"));
		if (lines != null) {
			for (ContentValues line : lines.values()) {
				double amount = num(line, "pd_amount", 0);
				// Unit price is the sell price times the line and order discounts, each 1 when
				// absent: 10.00 with 0.9 and 0.8 gives 7.20.
				double price = num(line, "pd_sellprice", 0) * num(line, "pd_discount", 1) * num(line, "authdiscount", 1);
				t.add(str(line, "pd_prodname"));
				// For 2 at 7.20 this reads "  2 x 7.20", padded so that "14.40" ends the line.
				t.add(row("  " + fmt(amount) + " x " + money(price), money(amount * price)));
			}
		}
		t.add(dashes());
		t.add(row("数量合计:", fmt(num(submit, "sellamount", 0))));
		// a member's discount also comes as the order discount (authcode = the card); it prints once, as 会员折扣
		if (num(submit, "authdiscount", 1) != 1 && !str(submit, "authcode").equals(str(submit, "cardno"))) {
			t.add(row("整单折扣:", fmt(num(submit, "authdiscount", 1))));
		}
		if (num(submit, "memdiscount", 1) != 1) {
			t.add(row("会员折扣:", fmt(num(submit, "memdiscount", 1))));
		}
		t.add(row("应收:", money(num(submit, "payprice", 0))));
		// amountRow leaves zero amounts out, so only the tenders actually used appear.
		amountRow(t, "免零:", num(submit, "fraction", 0));
		amountRow(t, "现金:", num(submit, "xjPrice", 0));
		amountRow(t, "银行卡:", num(submit, "yhkPrice", 0));
		amountRow(t, "余额支付:", num(submit, "balancePrice", 0));
		amountRow(t, "积分抵现:", num(submit, "dhPrice", 0));
		amountRow(t, "优惠券:", num(submit, "couponPrice", 0));
		t.add(row("实收:", money(num(submit, "getprice", 0))));
		t.add(row("找零:", money(num(submit, "fracPrice", 0))));
		// Printed whenever the key is present, even with a value of 0.
		if (submit.containsKey("validBalance")) {
			t.add(row("会员余额:", money(num(submit, "validBalance", 0))));
		}
		t.add(dashes());
		t.add("电话:" + str(submit, "phone") + " " + str(submit, "mobile"));
		t.add("地址:" + str(submit, "address"));
		t.add("谢谢惠顾,欢迎再次光临!");
		// The store name becomes the double-size title.
		print(str(submit, "storename"), t);
	}

	public String getLeshuaOrderInfo(String leposMerchantid, String leposOrderid, String orderid) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("merchantid", leposMerchantid));
		params.add(new BasicNameValuePair("orderid", leposOrderid));
		params.add(new BasicNameValuePair("client_order_id", orderid));
		// The sign is the MD5 of the three values in this fixed order plus the key, so the values
		// sent must equal those signed.
		params.add(new BasicNameValuePair("sign", MD5.md5("merchantid=" + leposMerchantid + "&orderid=" + leposOrderid
				+ "&client_order_id=" + orderid + "&key=" + Ini._KEY_LESHUA_ORDER_SIGN)));
		String[] response = HttpConnect.httpClientPost(Ini._API_LESHUA_ORDER_URL + "?act=orderinfo", params);
		// Any failure, of the request or of the state, yields "", which printLeshuaOrder then
		// skips.
		if (!response[0].equals("1")) {
			return "";
		}
		Bundle res = JsonParser.parseHttpRes(response[1]);
		return res.getInt("state") == 1 ? res.getString("mesg") : "";
	}

	public void setLeshuaIds(String merchantid, String orderid) {
		mLeshuaMerchantid = merchantid;
		mLeshuaOrderid = orderid;
	}

	/** Prints the card-payment slip fetched by getLeshuaOrderInfo. */
	public void printLeshuaOrder(String slip) {
		// Slips of 30 characters or fewer, including the empty result of a failed fetch, are not
		// printed.
		if (!isOpenPrinter() || slip == null || slip.length() <= 30) {
			return;
		}
		List<String> t = new ArrayList<String>();
		t.add("商户号:" + mLeshuaMerchantid);
		t.add("交易单号:" + mLeshuaOrderid);
		t.add("订单号:" + mOrderid);
		t.add(dashes());
		t.add(slip);
		t.add(dashes());
		t.add("持卡人签名:");
		t.add("");
		print("签购单", t);
	}

	/**
	 * Prints copies of a price tag: the product's name, its lines, and its code as a Code 128
	 * barcode with the code printed under it.
	 */
	public void printTag(String name, List<String> lines, String code, int copies) {
		if (!isOpenPrinter()) {
			return;
		}
		// The byte length of the data goes into the last header byte, so the prefix and code must
		// fit in 255 bytes.
		byte[] data = gbk("{B" + code);
		ByteArrayOutputStream barcode = new ByteArrayOutputStream();
		put(barcode, CENTER);
		put(barcode, new byte[] { 0x1D, 0x68, 80, 0x1D, 0x77, 2, 0x1D, 0x48, 2, 0x1D, 0x6B, 73, (byte) data.length });
		put(barcode, data);
		// The barcode bytes are built once and reused; each copy is a full ticket with its own
		// cut.
		for (int i = 0; i < copies; i++) {
			print(name, lines, barcode.toByteArray());
		}
	}

	/** A ticket of a double-size title and plain lines, cut after them; SysSetting prints its test page with it. */
	public void print(String title, List<String> lines) {
		print(title, lines, new byte[0]);
	}

	/**
	 * Resets the printer, prints the title centred at double size, then the lines left-aligned at
	 * normal size, the tail, three feed lines and the cut, all in one synchronized write so two
	 * tickets cannot interleave.
	 */
	private void print(String title, List<String> lines, byte[] tail) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		put(out, INIT);
		put(out, CENTER);
		put(out, DOUBLE);
		put(out, gbk(title + "\n"));
		put(out, NORMAL);
		put(out, LEFT);
		for (String line : lines) {
			put(out, gbk(line + "\n"));
		}
		put(out, tail);
		put(out, gbk("\n\n\n"));
		put(out, CUT);
		write(out.toByteArray());
	}

	private static void put(ByteArrayOutputStream out, byte[] b) {
		out.write(b, 0, b.length);
	}

	private static byte[] gbk(String s) {
		try {
			return s.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			// Without GBK the platform's default charset is used, and the column padding no longer
			// matches.
			return s.getBytes();
		}
	}

	/** Left and right text on one line; a Chinese character takes two columns as in GBK. */
	private static String row(String left, String right) {
		StringBuilder sb = new StringBuilder(left);
		// A Chinese character counts as two GBK bytes: "应收:" (5 bytes) with "12.00" (5 bytes) gets
		// 22 spaces; when both sides already reach 32, none are added.
		for (int i = gbk(left).length + gbk(right).length; i < LINE_WIDTH; i++) {
			sb.append(' ');
		}
		return sb.append(right).toString();
	}

	private static void amountRow(List<String> t, String label, double amount) {
		if (amount != 0) {
			t.add(row(label, money(amount)));
		}
	}

	private static String dashes() {
		// The 32 padding spaces turned into dashes.
		return row("", "").replace(' ', '-');
	}

	private static String str(ContentValues cv, String key) {
		String s = cv.getAsString(key);
		return s == null ? "" : s;
	}

	private static double num(ContentValues cv, String key, double def) {
		Double d = cv.getAsDouble(key);
		// A missing or unconvertible value gives def.
		return d == null ? def : d;
	}

	private static String money(double d) {
		// Locale.US keeps a decimal point whatever the device's locale.
		return String.format(Locale.US, "%.2f", d);
	}

	/** 2.0 as "2", 1.5 as "1.5". */
	private static String fmt(double d) {
		return d == (long) d ? String.valueOf((long) d) : String.valueOf(d);
	}

	public void destoryUsbDeviceBroadcastReceiver() {
		if (mSmartPrinter != null) {
			mSmartPrinter.destoryUsbDeviceBroadcastReceiver();
			// Cleared so that isOpenPrinter and write stop using the released printer.
			mSmartPrinter = null;
		}
	}

	public void destroyBlueConnect() {
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Cleared even when close fails, so a later connect starts from nothing.
		mSocket = null;
		mBlueOut = null;
	}
}
