/*
 * Drives the barcode module's pages inside Main against the stub server and checks both the
 * screens and the local database rows. module() signs in, empties the local barcode rule and value
 * tables and opens the module. ruleAndStyles saves the shown rule and adds values to its first
 * part, generate picks a colour and a size and confirms, and leaveFor moves between menu pages
 * through the reminder prompt. Tests call these helpers in that order, waiting on the main looper
 * for each screen state, and @After resets the database and backend so each test starts from the
 * seed.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import android.database.sqlite.SQLiteDatabase;
import veltatia.salewell.libs.DatabaseManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import veltatia.salewell.TestServer;
import veltatia.salewell.libs.SharedPreferenceUtil;
import veltatia.salewell.pages.lib.PrinterSalesTicket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static veltatia.salewell.pages.PurchaseModuleTest.answer;
import static veltatia.salewell.TestServer.idle;
import static veltatia.salewell.pages.PurchaseModuleTest.popup;
import static veltatia.salewell.pages.PurchaseModuleTest.query;
import static veltatia.salewell.pages.PurchaseModuleTest.text;
import static veltatia.salewell.pages.PurchaseModuleTest.type;
import static veltatia.salewell.TestServer.waitFor;

/** The barcode module on a tablet-sized screen, as the app runs: lists show their rows. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = TestServer.TextToast.class, qualifiers = "w1280dp-h800dp-land")
public class BarcodeModuleTest {
	@After
	public void close() throws Exception {
		// Without this, a later test would find this test's rules and barcodes in the database.
		TestServer.reset();
	}

	/** Signs in and opens the barcode module from Index, as a store that has no barcode rule yet; its first page is the custom barcode rule. */
	static Main module() throws Exception {
		Index index = Robolectric.buildActivity(Index.class, TestServer.signIn("13800000001")).setup().get();
		SQLiteDatabase db = DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getDb();
		db.delete("DT_BarcodeRule", null, null); // the seeded merchant's rule came with the sign-in download
		db.delete("DT_BarcodeSetting", null, null);
		DatabaseManager.dbDestory();
		index.findViewById(R.id.index_barcode).performClick();
		final Main main = Robolectric.buildActivity(Main.class, shadowOf(index).getNextStartedActivity()).setup().get();
		// The rule status label fills once the rule query answers on another thread; an empty
		// label means the page has not loaded yet.
		waitFor(() -> main.findViewById(R.id.barcodeRule_isset) != null && text(main, R.id.barcodeRule_isset).length() > 0);
		return main;
	}

	/** Saves the rule as shown (style, colour, size), then opens the values step on its style part. */
	static ListView ruleAndStyles(final Main main, String... codeNames) throws Exception {
		main.findViewById(R.id.barcodeRule_use_submit).performClick();
		// Each confirming action raises a prompt, and answer taps its sure button.
		answer(R.id.prompt_sure);
		// The label turns to ( 已设定 ) only after the rule is stored.
		waitFor(() -> text(main, R.id.barcodeRule_isset).equals("( 已设定 )"));
		main.findViewById(R.id.barcodeRule_setting).performClick();
		answer(R.id.prompt_sure);
		// The first part holds the styles, so the values added below are style values.
		main.findViewById(R.id.barcodeSetting_rule_one).performClick();
		final ListView values = (ListView) main.findViewById(R.id.barcodeSetting_list);
		waitFor(() -> values.getAdapter() != null);
		// codeNames is read as code, name pairs: 000001, 拿铁, 000002, 摩卡 adds two styles; an odd
		// count throws on the last pair.
		for (int i = 0; i < codeNames.length; i += 2) add(main, codeNames[i], codeNames[i + 1]);
		return values;
	}

	static void add(Main main, String code, String name) throws Exception {
		final ListView values = (ListView) main.findViewById(R.id.barcodeSetting_list);
		// The row count before the add. If the value is not added, the wait for one more row fails
		// after waitFor's retries.
		final int n = values.getAdapter().getCount();
		type(main, R.id.barcodeSetting_code, code);
		type(main, R.id.barcodeSetting_name, name);
		main.findViewById(R.id.barcodeSetting_new).performClick();
		answer(R.id.prompt_sure);
		waitFor(() -> values.getAdapter().getCount() == n + 1);
	}

	/** Picks a value in the drop-down of a part on the generate page. */
	static void choose(Main main, int button, String name) throws Exception {
		main.findViewById(button).performClick();
		// idle lets the drop-down popup appear before its options are searched.
		idle();
		ViewGroup values = (ViewGroup) popup().findViewById(R.id.barcode_rule_hole);
		for (int i = 0; i < values.getChildCount(); i++) {
			// Every option whose text equals name is clicked; if the name is absent, nothing is
			// clicked.
			if (((TextView) values.getChildAt(i)).getText().toString().equals(name)) values.getChildAt(i).performClick();
		}
		idle();
	}

	/** Generates for every style with the colour and size chosen; waits for the list or the prompt. */
	static void generate(final Main main, String color, String size) throws Exception {
		// The drop-downs are used only once the size button carries a tag.
		waitFor(() -> main.findViewById(R.id.barcodeSetup_filter_rulethree).getTag() != null);
		choose(main, R.id.barcodeSetup_filter_ruletwo, color);
		choose(main, R.id.barcodeSetup_filter_rulethree, size);
		main.findViewById(R.id.barcodeSetup_generate).performClick();
		answer(R.id.prompt_sure);
		// Generation ends either with no popup, when codes were listed, or with a prompt showing
		// its text.
		waitFor(() -> popup() == null || popup().findViewById(R.id.prompt_content) != null);
	}

	/** Leaves for another page of the menu through the reminder of the page on screen. */
	static void leaveFor(Main main, int menu, String reminder) throws Exception {
		main.findViewById(menu).performClick();
		idle();
		assertEquals(reminder, TestServer.prompt());
		answer(R.id.prompt_sure);
	}

	/** A label printer on USB with one bulk-out endpoint, as the shadowed USB service hands it out. */
	static UsbDevice labelPrinter() {
		// Address 0x01 has the direction bit clear, so this is a bulk OUT endpoint with 64-byte
		// packets.
		UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		// Interface class 7 is the USB printer class.
		UsbInterface intf = new UsbInterface(0, 0, "printer", 7, 1, 2);
		intf.setEndpoints(new Parcelable[] { out });
		UsbConfiguration conf = new UsbConfiguration(1, "label", 0, 0);
		conf.setInterfaces(new Parcelable[] { intf });
		// The vendor and product ids are read back later to build the saved printer setting.
		return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0471, 0x0055, 7, 1, 2, "Gprinter", "GP3120", "1.0",
				new UsbConfiguration[] { conf }, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					public String getSerial(String pkg) {
						return "1";
					}
				});
	}

	@Test(timeout = 300000)
	public void theRuleAndTheValuesOfItsPartsAreDefinedAndLeavingAsksFirst() throws Exception {
		final Main main = module();
		// The module opens on the custom barcode rule page, registered under the tag
		// main_RightMain.
		assertTrue(main.getFragmentManager().findFragmentByTag("main_RightMain") instanceof BarcodePropertySetting);
		assertEquals("( 未设定 )", text(main, R.id.barcodeRule_isset));
		// a custom part needs its name
		main.findViewById(R.id.barcodeRule_custom_one).performClick();
		main.findViewById(R.id.barcodeRule_use_submit).performClick();
		idle();
		assertEquals(main.getString(R.string.barcodeRule_error_custom), TestServer.prompt());
		answer(R.id.prompt_sure);
		// A second tap turns the custom part off again so the rule can be saved.
		main.findViewById(R.id.barcodeRule_custom_one).performClick();

		ListView values = ruleAndStyles(main, "000001", "拿铁");
		// Rows join their fields with commas and end with a semicolon. 款式 has 6 digits, 口味, 规格 and
		// an unnamed fourth part have 2 each, and the fourth is unchecked; 6 + 2 + 2 + 2 plus one
		// check digit gives the 13-digit codes below.
		assertEquals("1,款式,6,1;2,口味,2,1;3,规格,2,1;4,,2,0;", query("SELECT br_key, br_name, br_length, br_check FROM DT_BarcodeRule ORDER BY br_key"));
		assertTrue(main.getFragmentManager().findFragmentById(R.id.fragment_RightMain) instanceof BarcodeSettingDefined);
		// The row is built straight from the adapter, so the check does not depend on the list's
		// layout.
		View row = values.getAdapter().getView(0, null, values);
		assertEquals("拿铁", ((TextView) row.findViewById(R.id.barcodeSetting_item_name_one)).getText().toString());
		main.findViewById(R.id.barcodeSetting_rule_two).performClick();
		// The second part has more than 30 preset values, and they must load before one is added.
		waitFor(() -> values.getAdapter().getCount() > 30);
		add(main, "33", "雾霾蓝");
		// bs_valid = 1 leaves only the one style added.
		assertEquals("000001,拿铁;", query("SELECT bs_barcode, bs_name FROM DT_BarcodeSetting WHERE bs_rulekey = 1 AND bs_valid = 1"));
		assertEquals("33,雾霾蓝;", query("SELECT bs_barcode, bs_name FROM DT_BarcodeSetting WHERE bs_rulekey = 2 AND bs_name = '雾霾蓝'"));

		// leaving the custom barcode asks first; cancelling stays
		main.findViewById(R.id.LeftMenu_generate_barcode).performClick();
		idle();
		assertEquals("条码属性设置完成，可生成条码", TestServer.prompt());
		// Closing the reminder cancels the move, so the property page stays.
		answer(R.id.prompt_close);
		assertTrue(main.getFragmentManager().findFragmentByTag("main_RightMain") instanceof BarcodePropertySetting);
		leaveFor(main, R.id.LeftMenu_generate_barcode, "条码属性设置完成，可生成条码");
		assertTrue(main.getFragmentManager().findFragmentByTag("main_RightMain") instanceof BarcodeGenerate);
	}

	@Test(timeout = 300000)
	public void codesOfEveryCombinationGetTheirCheckDigitStoredOnesAreSkippedAndPrintingIsRemindedOf() throws Exception {
		final Main main = module();
		ruleAndStyles(main, "000001", "拿铁", "000002", "摩卡");
		leaveFor(main, R.id.LeftMenu_generate_barcode, "条码属性设置完成，可生成条码");
		generate(main, "咖啡色", "S");
		final ListView codes = (ListView) main.findViewById(R.id.barcodeSetup_list);
		// Two styles, one colour and one size give two codes.
		assertEquals(2, codes.getAdapter().getCount());
		// Each code is the style, 01 for 咖啡色, 01 for S, 00 and a last digit that fits the EAN-13
		// check rule: 000001010100 has weighted sum 3 + 3 + 3 = 9, giving 1, and 000002010100 has
		// 6 + 3 + 3 = 12, giving 8.
		assertEquals("0000010101001,拿铁,咖啡色,S;0000020101008,摩卡,咖啡色,S;",
				query("SELECT bc_prodcode, bc_namestyle, bc_namecolor, bc_namesize FROM DT_Barcodes ORDER BY bc_prodcode"));

		// the same choice again: every code is stored already
		generate(main, "咖啡色", "S");
		// Nothing new was made, so the prompt joins the failure text with the already-exists text
		// in parentheses.
		assertEquals(main.getString(R.string.barcodeSetup_generate_fail) + "(或" + main.getString(R.string.barcodeSetup_barcode_exist) + ")", TestServer.prompt());
		answer(R.id.prompt_sure);
		generate(main, "酒红色", "S");
		assertEquals("0000010201008;0000020201005;", query("SELECT bc_prodcode FROM DT_Barcodes WHERE bc_namecolor = '酒红色' ORDER BY bc_prodcode"));
		// Two codes come from each colour; the repeated choice added none.
		assertEquals("4;", query("SELECT COUNT(*) FROM DT_Barcodes"));

		leaveFor(main, R.id.LeftMenu_print_baecode, "已生成条码，可进行打印条码");
		assertTrue(main.getFragmentManager().findFragmentByTag("main_RightMain") instanceof BarcodePrint);
	}

	@Test(timeout = 300000)
	public void barcodesFilteredByCodeArePrintedOnTheLabelPrinterAndWithoutOneTheAppAsksToSetItUp() throws Exception {
		final Main main = module();
		ruleAndStyles(main, "000001", "拿铁", "000002", "摩卡");
		leaveFor(main, R.id.LeftMenu_generate_barcode, "条码属性设置完成，可生成条码");
		generate(main, "咖啡色", "S");

		// no printer set up yet: the prompt opens the printer setting
		leaveFor(main, R.id.LeftMenu_print_baecode, "已生成条码，可进行打印条码");
		// The printer reminder comes after the page looks for a printer, so the test waits for a
		// prompt.
		waitFor(() -> popup() != null && popup().findViewById(R.id.prompt_content) != null);
		assertEquals(main.getString(R.string.sales_ask_settingprinter), TestServer.prompt());
		answer(R.id.prompt_sure);
		// Sure opens the printer setting as a screen started for a result.
		Intent setting = shadowOf(main).getNextStartedActivityForResult().intent;
		WindowActivity w = Robolectric.buildActivity(WindowActivity.class, setting).setup().get();
		idle();
		assertTrue(w.hasFragment("PrinterSetting"));

		// the label printer on USB, as the printer setting saves it and answers; the page connects then
		UsbDevice printer = labelPrinter();
		// true grants the app permission for the device.
		shadowOf((UsbManager) main.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(printer, true);
		// The key ends in 10001, the merchant this account signs in as; the value names the model,
		// USB and the device's vendor and product ids.
		new SharedPreferenceUtil(main).insert("_SHARED_PRINTER_SETTING_10001", "gp3120_USB_" + printer.getVendorId() + "_" + printer.getProductId());
		// A true result tells the page the setting was saved, so it connects and loads its list.
		shadowOf(main).receiveResult(setting, Activity.RESULT_OK, new Intent().putExtra(PrinterSetting.PARAMS_RESULT, true));
		final ListView list = (ListView) main.findViewById(R.id.barcodeList_list);
		// Both generated codes are listed and the USB printer is open.
		waitFor(() -> list.getChildCount() == 2 && PrinterSalesTicket.getInstance(main, "").isOpenPrinter());
		assertTrue(popup() == null);

		// a typed code filters the list (the search box also offers it in its suggestions, closed as a
		// tap outside closes them), a scanned one too
		type(main, R.id.barcodeList_search, "0000020101008\n");
		waitFor(() -> list.getChildCount() == 1 && popup() != null);
		assertEquals("0000020101008", ((TextView) list.getChildAt(0).findViewById(R.id.barcodeList_item_code)).getText().toString());
		// Dismissing the suggestions popup stands in for the tap outside.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
		main.findViewById(R.id.barcodeList_search_btn).performClick();
		Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
		// The scanner screen's answer arrives as the value extra.
		shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("value", "0000010101001"));
		waitFor(() -> list.getChildCount() == 1
				&& ((TextView) list.getChildAt(0).findViewById(R.id.barcodeList_item_code)).getText().toString().equals("0000010101001"));

		// the selected row, two copies
		list.getChildAt(0).findViewById(R.id.barcodeList_item_select).performClick();
		type(main, R.id.barcodeList_print_num, "2");
		main.findViewById(R.id.barcodeList_print_select).performClick();
		idle();
		assertEquals(main.getString(R.string.barcodeSetup_confirm_print_select), TestServer.prompt());
		answer(R.id.prompt_sure);
		// The USB connection is read by reflection from the printer object, and its shadow exposes
		// every byte sent.
		UsbDeviceConnection usb = ReflectionHelpers.getField(PrinterSalesTicket.getInstance(main, "").getSmartPrinter(), "mConnection");
		InputStream in = shadowOf(usb).getOutgoingDataStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while (!out.toString("ASCII").endsWith("\r\nPRINT 1,2\r\n")) out.write(in.read());
		String label = out.toString("ASCII");
		// 30 x 160 image bytes sit between head and tail. At 8 dots a mm, a 30 mm row is 240 dots,
		// packed eight to a byte into 30 bytes, and 20 mm gives 160 rows; ASCII decoding keeps one
		// character per byte.
		String head = "SIZE 30 mm,20 mm\r\nGAP 3 mm,0\r\nCLS\r\nBITMAP 0,0,30,160,0,", tail = "\r\nPRINT 1,2\r\n";
		assertTrue(label, label.startsWith(head));
		assertEquals(30 * 160, label.length() - head.length() - tail.length()); // one 30 mm x 20 mm label image, 8 dots a mm
	}

	@Test(timeout = 300000)
	public void aValueAddedToAPartWhilePickingAProductAttributeComesBackWithItsNameAndPaddedCodeOnANewSignIn() throws Exception {
		Main main = ProductModuleTest.products();
		main.findViewById(R.id.products_new).performClick();
		// The new-product form opens in a WindowActivity started for a result.
		WindowActivity w = Robolectric.buildActivity(WindowActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		idle();
		w.findViewById(R.id.productNew_attr).performClick();
		idle();
		ProductModuleTest.row(w, R.id.selectList_list, "口味").performClick();
		w.onFinishClick(); // the part's values follow, where a new one is added
		idle();
		type(w, R.id.selectBarcodeValue_rule, "口味");
		type(w, R.id.selectBarcodeValue_name, "黑糖");
		w.findViewById(R.id.selectBarcodeValue_new).performClick();
		answer(R.id.prompt_sure);
		ProductModuleTest.row(w, R.id.selectBarcodeValue_list, "黑糖");
		TestServer.dropDb(); // a device signed in anew
		TestServer.signIn("13800000001");
		// After a fresh sign-in download, the value comes back under rule key 2 with the two-digit
		// code 03; LIKE also matches the name with anything after it.
		assertEquals("03,黑糖;", query("SELECT bs_barcode, bs_name FROM DT_BarcodeSetting WHERE bs_rulekey = 2 AND bs_name LIKE '黑糖%'"));
	}
}
