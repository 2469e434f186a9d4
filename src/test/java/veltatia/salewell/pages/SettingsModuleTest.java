package veltatia.salewell.pages;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import veltatia.salewell.TestServer;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.SharedPreferenceUtil;
import veltatia.salewell.pages.lib.Advertising;
import veltatia.salewell.pages.lib.PreferenceValues;
import veltatia.salewell.pages.lib.UpdateApp;
import veltatia.salewell.pages.lib.VeltatiaIntentService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static veltatia.salewell.TestServer.waitFor;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = TestServer.TextToast.class)
public class SettingsModuleTest {
	private static final String CLASS_KEY = "veltatia.salewell.pages.WindowActivity.CLASS_KEY";
	private static final String PRINTER = "00:11:22:33:44:55";
	private static Index index;
	private static ActivityController<Main> host;

	/** The app's prompt window is static: one that an earlier test left showing is let go of here, where dismissing it fails once. */
	@After
	public void close() throws Exception {
		TestServer.reset();
	}

	static void idle() throws Exception {
		StockModuleTest.idle();
	}

	static String text(View root) {
		return StockModuleTest.text(root);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The text of LSToast's last tip. */
	static String toast() {
		Toast t = ShadowToast.getLatestToast();
		return t == null ? "" : text(((LinearLayout) t.getView()).getChildAt(1));
	}

	/** Signs in, opens the setting module from Index and clicks a page of its left menu. */
	static Main settings(String user, int page) throws Exception {
		index = Robolectric.buildActivity(Index.class, TestServer.signIn(user)).setup().get();
		index.findViewById(R.id.index_setting).performClick();
		host = Robolectric.buildActivity(Main.class, started("Main")).setup();
		idle();
		host.get().findViewById(page).performClick();
		idle();
		return host.get();
	}

	/** Main comes back in front once a window it opened is gone. */
	static void back() throws Exception {
		host.pause().resume();
		idle();
	}

	/** The text of the prompt shown last, "" while another popup (the loading layer) is on top. */
	static String prompt() {
		PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View text = w == null ? null : w.getContentView().findViewById(R.id.prompt_content);
		return text == null || !w.isShowing() ? "" : ((TextView) text).getText().toString();
	}

	/** Pops the screens started so far up to the next that is the class, window page or action named so; null if none is. */
	static Intent started(String name) {
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
			if (name.equals(i.getStringExtra(CLASS_KEY)) || name.equals(i.getAction())
					|| i.getComponent() != null && i.getComponent().getClassName().endsWith("." + name)) return i;
		}
		return null;
	}

	/** Builds the window a page opened. */
	static WindowActivity window(String page) throws Exception {
		Intent started = started(page);
		assertTrue(page + " was not opened", started != null);
		WindowActivity window = Robolectric.buildActivity(WindowActivity.class, started).setup().get();
		idle();
		return window;
	}

	static void click(Activity a, int id) throws Exception {
		a.findViewById(id).performClick();
		idle();
	}

	/** Taps the row of a printer list that shows name (a Bluetooth device shows its address below). */
	static void pick(WindowActivity window, String name) throws Exception {
		ListView list = (ListView) window.findViewById(R.id.printerNames_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (text(row.findViewById(R.id.listItemRadio_name)).split("[|\n]")[0].equals(name)) {
				row.performClick();
				return;
			}
		}
		throw new AssertionError(name + " not listed");
	}

	/** Publishes a release of the app on the stub backend; an empty name withdraws it. */
	static void release(int code, String name, int bug, String apk) throws Exception {
		TestServer.start();
		Object server = System.getProperties().get("salewell.stub.instance");
		Object backend = server.getClass().getMethod("backend").invoke(server);
		backend.getClass().getMethod("setRelease", int.class, String.class, String.class, int.class, String.class).invoke(backend, code, name, "修复收银问题", bug, apk);
	}

	private static String printerSetting() {
		return new SharedPreferenceUtil(RuntimeEnvironment.getApplication()).read("_SHARED_PRINTER_SETTING_10001", "");
	}

	@Test(timeout = 60000)
	public void storeInfoIsShownAndItsEditIsKeptByTheBackend() throws Exception {
		Main main = settings("13800000001", R.id.LeftMenu_baseinfo);
		assertEquals("望京总店", text(main, R.id.basicInfoStore_name));
		assertEquals("北京市朝阳区望京街1号", text(main, R.id.basicInfoStore_address));
		assertEquals("010-64000001", text(main, R.id.basicInfoStore_phone));
		((EditText) main.findViewById(R.id.basicInfoStore_name)).setText(" ");
		click(main, R.id.basicInfoStore_save);
		assertEquals("请输入店铺名称|", toast());
		try {
			((EditText) main.findViewById(R.id.basicInfoStore_name)).setText("望京旗舰店");
			((EditText) main.findViewById(R.id.basicInfoStore_phone)).setText("010-64000009");
			main.findViewById(R.id.basicInfoStore_save).performClick();
			waitFor(() -> toast().equals("保存成功|"));
			assertEquals("望京旗舰店", UserAuth.getLoginInfo().getString("storename"));
			assertEquals("望京旗舰店", StockModuleTest.row("SELECT ms_storename FROM DT_MerchantStore WHERE ms_storeid = 1"));
			// the next sign-in brings the edit back from the backend
			main = settings("13800000001", R.id.LeftMenu_baseinfo);
			assertEquals("望京旗舰店", text(main, R.id.basicInfoStore_name));
			assertEquals("010-64000009", UserAuth.getLoginInfo().getString("storePhone"));
		} finally {
			((EditText) main.findViewById(R.id.basicInfoStore_name)).setText("望京总店");
			((EditText) main.findViewById(R.id.basicInfoStore_phone)).setText("010-64000001");
			main.findViewById(R.id.basicInfoStore_save).performClick();
			waitFor(() -> "望京总店".equals(UserAuth.getLoginInfo().getString("storename")));
		}
	}

	@Test(timeout = 60000)
	public void pairedBluetoothPrinterIsChosenAndPrintsATestPage() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PRINTER);
		shadowOf(device).setName("SalewellPrinter");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
		InputStream socket = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();

		Main main = settings("13800000001", R.id.LeftMenu_systemsetting);
		click(main, R.id.sysSetting_printer_set);
		WindowActivity window = window("PrinterSetting");
		click(window, R.id.printerSetting_conntype_goright);
		pick(window, "蓝牙");
		click(window, R.id.windowTop_finish);
		assertEquals("蓝牙", text(window, R.id.printerSetting_conntype));
		click(window, R.id.printerSetting_name_goright);
		pick(window, "SalewellPrinter");
		click(window, R.id.windowTop_finish);
		assertEquals("SalewellPrinter", text(window, R.id.printerSetting_name));
		click(window, R.id.windowTop_finish);
		assertTrue(window.isFinishing());
		assertEquals(PRINTER + "_蓝牙_SalewellPrinter", printerSetting());

		back();
		assertEquals("打印机：SalewellPrinter (蓝牙)", text(main, R.id.sysSetting_printer));
		main.findViewById(R.id.sysSetting_printer_test).performClick();
		waitFor(() -> toast().equals("测试页已打印|"));
		byte[] page = new byte[socket.available()];
		socket.read(page);
		String printed = new String(page, "GBK");
		assertTrue(printed, printed.contains("打印测试页\n") && printed.contains("店铺:望京总店") && printed.contains("打印机：SalewellPrinter (蓝牙)"));
		assertArrayEquals(new byte[] { 0x1D, 0x56, 0x42, 0 }, Arrays.copyOfRange(page, page.length - 4, page.length));
	}

	@Test(timeout = 60000)
	public void printerModelThatNeedsApprovalIsRefusedAndAListedUsbModelIsSaved() throws Exception {
		Main main = settings("13800000001", R.id.LeftMenu_systemsetting);
		click(main, R.id.sysSetting_printer_set);
		WindowActivity window = window("PrinterSetting");
		assertEquals("USB", text(window, R.id.printerSetting_conntype));
		click(window, R.id.printerSetting_name_goright);
		pick(window, "GP3120TL");
		click(window, R.id.windowTop_finish);
		assertEquals("GP3120TL", text(window, R.id.printerSetting_name));
		window.findViewById(R.id.windowTop_finish).performClick();
		waitFor(() -> prompt().equals("设置打印机失败"));
		assertFalse(window.isFinishing());
		assertEquals("", printerSetting());

		click(window, R.id.printerSetting_name_goright);
		pick(window, "POS58A Printer");
		click(window, R.id.windowTop_finish);
		click(window, R.id.windowTop_finish);
		assertTrue(window.isFinishing());
		assertEquals("POS58A Printer_USB", printerSetting());
	}

	/** Opens the payment account window from the system settings (once) and asks for the SMS code with the typed password; returns the code sent, or null. */
	private static String askCode(Main main, WindowActivity[] window, String pass) throws Exception {
		final String[] code = { null };
		LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				code[0] = intent.getStringExtra(LeshuaSetting.CODE_VALUE);
			}
		}, new IntentFilter(LeshuaSetting.GET_VALID_CODE_ACTION));
		if (window[0] == null) {
			click(main, R.id.sysSetting_leshua_set);
			window[0] = window("LeshuaSetting");
		}
		final WindowActivity w = window[0];
		((EditText) w.findViewById(R.id.leshuaSetting_lsalepass)).setText(pass);
		click(w, R.id.leshuaSetting_getcode);
		if (pass.isEmpty()) return null;
		waitFor(() -> shadowOf(w).peekNextStartedService() != null || !prompt().isEmpty());
		Intent service = shadowOf(w).getNextStartedService();
		if (service != null) {
			Robolectric.buildService(VeltatiaIntentService.class, service).create().startCommand(0, 1);
			waitFor(() -> code[0] != null);
		}
		return code[0];
	}

	private static void fill(WindowActivity window, String code) {
		((EditText) window.findViewById(R.id.leshuaSetting_merchantid)).setText("80012345");
		((EditText) window.findViewById(R.id.leshuaSetting_user)).setText("wangjing");
		((EditText) window.findViewById(R.id.leshuaSetting_pass)).setText("pay888");
		((EditText) window.findViewById(R.id.leshuaSetting_code)).setText(code);
	}

	@Test(timeout = 60000)
	public void paymentAccountIsBoundAfterThePasswordCheckAndTheSmsCode() throws Exception {
		Main main = settings("13800000001", R.id.LeftMenu_systemsetting);
		assertEquals("乐刷账号：未设置", text(main, R.id.sysSetting_leshua));
		WindowActivity[] window = { null };
		String code = askCode(main, window, "123456");
		assertEquals("验证码已发送|", toast());
		assertTrue(code, code.matches("\\d{6}"));
		fill(window[0], code);
		click(window[0], R.id.windowTop_finish);
		assertEquals("保存成功|", toast());
		assertEquals("80012345,wangjing," + veltatia.salewell.libs.MD5.md5("pay888"),
				StockModuleTest.row("SELECT ms_paymeshid, ms_payuser, ms_paypass FROM DT_MerchantStore WHERE ms_storeid = 1"));
		assertTrue(PreferenceValues.getLeshuaAccount(main, 10001, 1).startsWith("80012345;"));
		click(window[0], R.id.windowTop_back);
		assertTrue(window[0].isFinishing());
		back();
		assertEquals("乐刷账号：80012345 / wangjing", text(main, R.id.sysSetting_leshua));
	}

	@Test(timeout = 60000)
	public void paymentAccountRefusesAMissingOrWrongPasswordAndAWrongCode() throws Exception {
		Main main = settings("13800000001", R.id.LeftMenu_systemsetting);
		WindowActivity[] window = { null };
		askCode(main, window, "");
		assertEquals("乐售密码错误|", toast());
		askCode(main, window, "654321");
		assertEquals("乐售密码验证失败：密码错误", prompt());
		String code = askCode(main, window, "123456");
		fill(window[0], code.equals("000000") ? "111111" : "000000");
		click(window[0], R.id.windowTop_finish);
		assertEquals("验证码错误|", toast());
		assertEquals("", StockModuleTest.row("SELECT ifnull(ms_paymeshid, '') FROM DT_MerchantStore WHERE ms_storeid = 1"));
	}

	@Test(timeout = 60000)
	public void paymentAccountIsOnlyForTheOwnerOrTheStoreManager() throws Exception {
		Main main = settings("13800000005", R.id.LeftMenu_systemsetting);
		WindowActivity[] window = { null };
		askCode(main, window, "123456");
		assertEquals("乐售密码验证失败：抱歉!老板没给您开通该权限", prompt());
		fill(window[0], "123456");
		click(window[0], R.id.windowTop_finish);
		assertEquals("您没有此设置的权限", prompt());
	}

	@Test(timeout = 90000)
	public void saleTotalIsAnnouncedOnceVoiceIsTurnedOn() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Main main = settings("13800000001", R.id.LeftMenu_systemsetting);
		assertEquals("语音播报销售金额：关", text(main, R.id.sysSetting_speak));
		click(main, R.id.sysSetting_speak_set);
		WindowActivity window = window("SpeakSetting");
		click(window, R.id.speakSetting_on);
		click(window, R.id.windowTop_finish);
		assertTrue(window.isFinishing());
		assertTrue(SpeakSetting.isOn(app));

		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		new SharedPreferenceUtil(app).insert("_SHARED_PRINTER_SETTING_10001", PRINTER + "_蓝牙_SalewellPrinter");
		BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PRINTER).createRfcommSocketToServiceRecord(UUID.randomUUID());
		index.findViewById(R.id.index_sales).performClick();
		final SaleCenter sale = Robolectric.buildActivity(SaleCenter.class, started("SaleCenter")).setup().get();
		ShiftsTest.startShift(sale, "0"); // on shift: the cash desk readies the printer and the voice
		waitFor(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
		((EditText) sale.findViewById(R.id.saleCenter_search_product)).setText("6901234560015\n");
		waitFor(() -> text(sale, R.id.saleCenter_accout_price).equals("¥ 12.00"));
		sale.findViewById(R.id.saleCenter_acount).performClick();
		waitFor(() -> shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.sales_account_getprice) != null
				&& ((EditText) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.sales_account_getprice)).length() > 0);
		View pay = shadowOf(app).getLatestPopupWindow().getContentView();
		((EditText) pay.findViewById(R.id.sales_account_getprice)).setText("20");
		pay.findViewById(R.id.sales_account_submit).performClick();
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		waitFor(() -> "您本次消费12元".equals(shadowOf(tts).getLastSpokenText()));
	}

	@Test(timeout = 60000)
	public void keepingInFrontBringsTheAppBackUnlessItHandedOverToAWebPage() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<Index> home = Robolectric.buildActivity(Index.class, TestServer.signIn("13800000001")).setup();
		home.get().findViewById(R.id.index_setting).performClick();
		ActivityController<Main> module = Robolectric.buildActivity(Main.class, started("Main")).setup();
		home.pause().stop();
		Main main = module.get();
		idle();
		click(main, R.id.LeftMenu_systemsetting);
		assertEquals("保持前台运行：关", text(main, R.id.sysSetting_foreground));
		click(main, R.id.sysSetting_foreground_set);
		ActivityController<WindowActivity> page = Robolectric.buildActivity(WindowActivity.class, started("ForegroundSetting")).setup();
		idle();
		click(page.get(), R.id.foregroundSetting_keep);
		click(page.get(), R.id.windowTop_finish);
		assertTrue(page.get().isFinishing());
		page.pause().stop().destroy();

		// the ad hands over to a web page: the app stays behind it
		click(main, R.id.main_ad);
		ActivityController<Advertising> ad = Robolectric.buildActivity(Advertising.class, started("Advertising")).setup();
		module.pause().stop();
		ad.get().findViewById(R.id.adpic).performClick();
		assertEquals("http://www.vendor.example/", started(Intent.ACTION_VIEW).getDataString());
		ad.pause().stop();
		assertNull(started("First"));

		// back from the web page, then the user leaves for another app: the app comes back
		ad.restart().resume();
		ad.pause().stop();
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started("First").getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	@Test(timeout = 60000)
	public void aboutShowsTheVersionTheEditionAndTheTrialDaysLeft() throws Exception {
		Main main = settings("13800000001", R.id.LeftMenu_aboutus);
		assertEquals("版本号：2.1.3 (39)", text(main, R.id.aboutUs_version));
		assertEquals("版本：Snack，标准版", text(main, R.id.aboutUs_edition));
		assertEquals("试用版，剩余30天", text(main, R.id.aboutUs_state));
	}

	@Test(timeout = 60000)
	public void newerVersionIsOfferedAfterSignInAndDownloadedForInstall() throws Exception {
		Robolectric.buildActivity(Index.class, TestServer.signIn("13800000001")).setup();
		assertNull(started("UpdateApp")); // 39 is installed and the newest

		File apk = File.createTempFile("salewell", ".apk");
		byte[] bytes = "PK\u0003\u0004 salewell 2.2.0".getBytes("UTF-8");
		Files.write(apk.toPath(), bytes);
		release(40, "2.2.0", 0, apk.getPath());
		Robolectric.buildActivity(Index.class, TestServer.signIn("13800000001")).setup();
		Intent offer = started("UpdateApp");
		assertEquals(39, offer.getIntExtra("version", 0));
		final UpdateApp update = Robolectric.buildActivity(UpdateApp.class, offer).setup().get();
		waitFor(() -> text(update, R.id.updateApp_versionName).equals("V2.2.0"));
		assertEquals("修复收银问题", text(update, R.id.UpdateApp_version_info));
		assertEquals("以后再说", text(update, R.id.updateApp_cancel));
		update.findViewById(R.id.updateApp_update).performClick();
		waitFor(update::isFinishing);
		Intent install = started(Intent.ACTION_VIEW);
		assertEquals("application/vnd.android.package-archive", install.getType());
		File got = new File(Environment.getExternalStorageDirectory(), "com.veltatia/Veltatia_Snack.apk");
		assertEquals(got.getPath(), install.getData().getPath());
		assertArrayEquals(bytes, Files.readAllBytes(got.toPath()));
	}

	@Test(timeout = 60000)
	public void cancellingAForcedUpdateLogsOut() throws Exception {
		release(40, "2.2.0", 1, "");
		Robolectric.buildActivity(Index.class, TestServer.signIn("13800000001")).setup();
		final UpdateApp update = Robolectric.buildActivity(UpdateApp.class, started("UpdateApp")).setup().get();
		waitFor(() -> text(update, R.id.updateApp_versionName).equals("V2.2.0"));
		assertEquals("取消", text(update, R.id.updateApp_cancel));
		update.findViewById(R.id.updateApp_cancel).performClick();
		assertTrue(update.isFinishing());
		assertFalse(UserAuth.validLogin());
		assertTrue(started("Login") != null);
	}
}
