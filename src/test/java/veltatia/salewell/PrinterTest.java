/*
 * Checks that a sale ticket reaches the Bluetooth printer saved for the signed-in merchant, using
 * Robolectric's shadowed Bluetooth stack. setUp signs in merchant 7, stores a printer setting
 * under that merchant's key and creates the socket that the shadowed device hands to the printer.
 * The first test connects and prints on a background thread. It then reads the socket's output
 * until the four cut bytes arrive and checks the leading bytes and the GBK text. The second test
 * closes the socket first, so connecting fails.
 */
package veltatia.salewell;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.ContentValues;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.UUID;

import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.SharedPreferenceUtil;
import veltatia.salewell.pages.lib.PrinterSalesTicket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest {
	/**
	 * One address serves both the saved setting and the device lookup, so the printer connects to
	 * the socket this test reads.
	 */
	private static final String ADDRESS = "00:11:22:33:44:55";
	private Application app;
	private BluetoothSocket socket;

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		Bundle login = new Bundle();
		login.putString("user", "anna");
		login.putInt("merchantid", 7);
		login.putInt("storeid", 1);
		UserAuth.setLogin(login);
		// The key ends in 7, the merchantid put into the login above; the value joins the address,
		// 蓝牙 (Bluetooth) and a printer name.
		new SharedPreferenceUtil(app).insert("_SHARED_PRINTER_SETTING_7", ADDRESS + "_蓝牙_SalewellPrinter");
		// the shadowed device hands out one socket, the one the printer connects
		socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(UUID.randomUUID());
	}

	@Test(timeout = 20000)
	public void saleTicketGoesToTheSavedBluetoothPrinter() throws Exception {
		final PrinterSalesTicket printer = PrinterSalesTicket.getInstance(app, "");
		assertTrue(printer.connectPrinter(true));
		assertTrue(printer.isBlue());
		// A successful connect clears the reset flag; the failing test below checks the reverse.
		assertFalse(UserAuth.getPrinterReset());

		final ContentValues submit = new ContentValues();
		submit.put("storename", "一号店");
		submit.put("sellamount", 2.0);
		submit.put("payprice", 5.4);
		submit.put("xjPrice", 5.4);
		submit.put("getprice", 10.0);
		submit.put("fracPrice", 4.6);
		submit.put("member", "王五");
		submit.put("cardno", "8001");
		final LinkedHashMap<String, ContentValues> lines = new LinkedHashMap<String, ContentValues>();
		ContentValues line = new ContentValues();
		line.put("pd_prodname", "可乐");
		line.put("pd_amount", 2.0);
		line.put("pd_sellprice", 3.0);
		// With discount 0.9 the unit price 3.0 prints as 2.70, and the line total, 2 x 2.70, as
		// 5.40, which matches payprice.
		line.put("pd_discount", 0.9);
		lines.put("1", line);
		printer.setOrderid("A1001");
		// Printing runs on its own thread so that this thread can drain the socket's sink while
		// the ticket is written; the test timeout bounds the blocking reads below.
		new Thread(() -> printer.sendPrint(true, submit, lines)).start();

		byte[] cut = { 0x1D, 0x56, 0x42, 0 };
		InputStream in = shadowOf(socket).getOutputStreamSink();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = out.toByteArray();
		// b starts empty, so the loop reads one byte at a time until the last four bytes equal
		// cut.
		while (b.length < 4 || !Arrays.equals(cut, Arrays.copyOfRange(b, b.length - 4, b.length))) {
			out.write(in.read());
			b = out.toByteArray();
		}
		assertArrayEquals(new byte[] { 0x1B, 0x70, 0, 0x19, (byte) 0xFA }, Arrays.copyOf(b, 5));
		// The ticket's Chinese text is encoded in GBK, so the bytes are decoded the same way
		// before searching.
		String text = new String(b, "GBK");
		for (String s : new String[] { "一号店", "单号:A1001", "收银员:anna", "会员:王五 8001", "可乐\n  2 x 2.70", "5.40\n",
				"应收:", "现金:", "实收:" + " ".repeat(22) + "10.00", "找零:" + " ".repeat(23) + "4.60" }) {
			assertTrue(s, text.contains(s));
		}
	}

	@Test
	public void failedConnectLeavesThePrinterClosed() throws IOException {
		socket.close(); // connect() on the shadowed socket then throws
		PrinterSalesTicket printer = PrinterSalesTicket.getInstance(app, "");
		assertFalse(printer.connectPrinter(true));
		assertFalse(printer.isOpenPrinter());
		// A failed connect leaves the reset flag set.
		assertTrue(UserAuth.getPrinterReset());
	}
}
