package veltatia.salewell.pages;

import android.app.Application;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import veltatia.salewell.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static veltatia.salewell.pages.PurchaseModuleTest.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = TestServer.TextToast.class, qualifiers = "w1280dp-h800dp-land")
public class BarcodeModuleTest {
	@After
	public void close() {
		TestServer.dropDb();
	}

	static Main module(String user) throws Exception {
		Index index = Robolectric.buildActivity(Index.class, TestServer.signIn(user)).setup().get();
		index.findViewById(R.id.index_barcode).performClick();
		Main main = Robolectric.buildActivity(Main.class, shadowOf(index).getNextStartedActivity()).setup().get();
		idle();
		return main;
	}

	static UsbDevice labelPrinter() {
		UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbInterface intf = new UsbInterface(0, 0, "printer", 7, 1, 2);
		intf.setEndpoints(new Parcelable[] { out });
		UsbConfiguration conf = new UsbConfiguration(1, "label", 0, 0);
		conf.setInterfaces(new Parcelable[] { intf });
		return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0471, 0x0055, 7, 1, 2, "Gprinter", "GP3120", "1.0",
				new UsbConfiguration[] { conf }, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					public String getSerial(String pkg) {
						return "1";
					}
				});
	}

	static void choose(Main main, int button, String name) throws Exception {
		main.findViewById(button).performClick();
		idle();
		ViewGroup hole = (ViewGroup) popup().findViewById(R.id.barcode_rule_hole);
		for (int i = 0; i < hole.getChildCount(); i++) {
			if (((TextView) hole.getChildAt(i)).getText().toString().equals(name)) hole.getChildAt(i).performClick();
		}
		idle();
	}

	@Test(timeout = 300000)
	public void explore() throws Exception {
		final Main main = module("13800000001");
		System.out.println("PAGE " + main.getFragmentManager().findFragmentByTag("main_RightMain") + " " + main.getFragmentManager().findFragmentById(R.id.fragment_RightMain));
		idle();
		System.out.println("ISSET " + text(main, R.id.barcodeRule_isset));
		main.findViewById(R.id.barcodeRule_use_submit).performClick();
		idle();
		System.out.println("PROMPT " + TestServer.prompt());
		answer(R.id.prompt_sure);
		waitFor(() -> text(main, R.id.barcodeRule_isset).contains("已设定"));
		System.out.println("RULES " + query("SELECT br_key, br_name, br_length, br_check FROM DT_BarcodeRule"));
		main.findViewById(R.id.barcodeRule_setting).performClick();
		idle();
		System.out.println("PROMPT " + TestServer.prompt());
		answer(R.id.prompt_sure);
		idle();
		System.out.println("PAGE2 " + main.getFragmentManager().findFragmentById(R.id.fragment_RightMain));
		System.out.println("BTN " + text(main, R.id.barcodeSetting_rule_one) + "/" + text(main, R.id.barcodeSetting_rule_two));
		main.findViewById(R.id.barcodeSetting_rule_one).performClick();
		final ListView l = (ListView) main.findViewById(R.id.barcodeSetting_list);
		waitFor(() -> l.getAdapter() != null);
		System.out.println("LIST " + (l.getAdapter() == null ? null : l.getAdapter().getCount()));
		type(main, R.id.barcodeSetting_code, "000001");
		type(main, R.id.barcodeSetting_name, "拿铁");
		main.findViewById(R.id.barcodeSetting_new).performClick();
		idle();
		System.out.println("PROMPT " + TestServer.prompt());
		answer(R.id.prompt_sure);
		idle();
		System.out.println("LIST " + (l.getAdapter() == null ? null : l.getAdapter().getCount()));
		waitFor(() -> l.getAdapter().getCount() == 1);
		type(main, R.id.barcodeSetting_code, "000002");
		type(main, R.id.barcodeSetting_name, "摩卡");
		main.findViewById(R.id.barcodeSetting_new).performClick();
		idle();
		answer(R.id.prompt_sure);
		waitFor(() -> l.getAdapter().getCount() == 2);
		System.out.println("STYLES " + query("SELECT bs_barcode, bs_name FROM DT_BarcodeSetting WHERE bs_rulekey = 1 AND bs_valid = 1"));
		main.findViewById(R.id.LeftMenu_generate_barcode).performClick();
		idle();
		System.out.println("PROMPT " + TestServer.prompt());
		answer(R.id.prompt_sure);
		idle();
		System.out.println("PAGE3 " + main.getFragmentManager().findFragmentByTag("main_RightMain"));
		waitFor(() -> main.findViewById(R.id.barcodeSetup_filter_ruletwo).getTag() != null);
		System.out.println("GEN " + text(main, R.id.barcodeSetup_ruleone) + "/" + text(main, R.id.barcodeSetup_ruletwo) + "/" + text(main, R.id.barcodeSetup_rulethree) + " sel " + text(main, R.id.barcodeSetup_filter_ruleone) + "/" + text(main, R.id.barcodeSetup_filter_ruletwo));
		choose(main, R.id.barcodeSetup_filter_ruletwo, "咖啡色");
		choose(main, R.id.barcodeSetup_filter_rulethree, "S");
		System.out.println("SEL " + text(main, R.id.barcodeSetup_filter_ruletwo) + " " + main.findViewById(R.id.barcodeSetup_filter_ruletwo).getTag());
		main.findViewById(R.id.barcodeSetup_generate).performClick();
		idle();
		System.out.println("PROMPT " + TestServer.prompt());
		answer(R.id.prompt_sure);
		final ListView g = (ListView) main.findViewById(R.id.barcodeSetup_list);
		waitFor(() -> g.getAdapter() != null && g.getAdapter().getCount() > 0);
		System.out.println("GENERATED " + g.getAdapter().getCount() + " " + query("SELECT bc_prodcode, bc_namestyle, bc_namecolor, bc_namesize FROM DT_Barcodes"));
		main.findViewById(R.id.barcodeSetup_generate).performClick();
		idle();
		answer(R.id.prompt_sure);
		waitFor(() -> popup() != null && popup().findViewById(R.id.prompt_content) != null);
		System.out.println("PROMPT " + TestServer.prompt());
		answer(R.id.prompt_sure);
		UsbDevice printer = labelPrinter();
		shadowOf((UsbManager) main.getSystemService(android.content.Context.USB_SERVICE)).addOrUpdateUsbDevice(printer, true);
		new veltatia.salewell.libs.SharedPreferenceUtil(main).insert("_SHARED_PRINTER_SETTING_10001", "gp3120_USB_" + printer.getVendorId() + "_" + printer.getProductId());
		main.findViewById(R.id.LeftMenu_print_baecode).performClick();
		idle();
		System.out.println("PROMPT " + TestServer.prompt());
		answer(R.id.prompt_sure);
		idle();
		System.out.println("PAGE4 " + main.getFragmentManager().findFragmentByTag("main_RightMain"));
		final ListView pl = (ListView) main.findViewById(R.id.barcodeList_list);
		waitFor(() -> pl.getAdapter() != null);
		Thread.sleep(2000); idle();
		System.out.println("PLIST " + pl.getAdapter().getCount() + " children " + pl.getChildCount() + " popup " + (popup() == null ? null : TestServer.prompt()));
		System.out.println("SIZE " + pl.getWidth() + "x" + pl.getHeight() + " decor " + main.getWindow().getDecorView().getWidth() + "x" + main.getWindow().getDecorView().getHeight() + " vis " + pl.getVisibility() + " parent " + ((View) pl.getParent()).getHeight() + " right " + main.findViewById(R.id.main_RightMain).getHeight()+ " lay " + pl.isLayoutRequested());
		View row = pl.getChildAt(0);
		row.findViewById(R.id.barcodeList_item_select).performClick();
		type(main, R.id.barcodeList_print_num, "2");
		main.findViewById(R.id.barcodeList_print_select).performClick();
		idle();
		System.out.println("PROMPT " + TestServer.prompt());
		answer(R.id.prompt_sure);
		android.hardware.usb.UsbDeviceConnection conn = org.robolectric.util.ReflectionHelpers.getField(veltatia.salewell.pages.lib.PrinterSalesTicket.getInstance(main, "").getSmartPrinter(), "mConnection");
		java.io.InputStream out = shadowOf(conn).getOutgoingDataStream();
		byte[] head = new byte[40];
		int n = 0;
		while (n < 40) n += out.read(head, n, 40 - n);
		System.out.println("OUT " + new String(head, "ASCII"));
	}
}
