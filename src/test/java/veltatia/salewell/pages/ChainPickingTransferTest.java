/*
 * Robolectric tests for the chain module, on the pad-sized screen the config sets. Each test signs
 * a staff member in through TestServer, opens Main from Index's chain tile and a left-menu page,
 * then walks pickings, transfer requests and their review. Screens started for a result are built
 * from the recorded intent by window, and once finished are handed back by answer. Prompts are
 * confirmed through the latest popup window. Some requests are made straight to the server with
 * serve, signed as the app signs them, and the local DT_Warehouse stock is counted through
 * DatabaseManager.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import veltatia.salewell.TestServer;
import veltatia.salewell.inc.Ini;
import veltatia.salewell.libs.DatabaseManager;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.HttpConnect;
import veltatia.salewell.libs.JsonParser;
import veltatia.salewell.pages.lib.PickingNewService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static veltatia.salewell.TestServer.idle;
import static veltatia.salewell.TestServer.waitFor;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = TestServer.TextToast.class, qualifiers = "w1280dp-h800dp") // the pad the app is made for
public class ChainPickingTransferTest {
	@After
	public void close() throws Exception {
		// Resets TestServer after every test, failed ones included.
		TestServer.reset();
	}

	/** Opens the chain module from Index for the signed-in staff and clicks a left menu item. */
	private static Main chain(Intent signedIn, int menu) throws Exception {
		// Index is built from the signed-in intent, and the chain tile's recorded intent builds
		// Main by hand.
		Index index = Robolectric.buildActivity(Index.class, signedIn).setup().get();
		index.findViewById(R.id.index_chain).performClick();
		Main main = Robolectric.buildActivity(Main.class, shadowOf(index).getNextStartedActivity()).setup().get();
		// Idling after Main is built and again after the menu click lets the page switch and its
		// loads settle before callers look.
		idle();
		main.findViewById(menu).performClick();
		idle();
		return main;
	}

	private static Fragment page(Main main) {
		// The right-hand page is the fragment tagged main_RightMain. Its class tells which page a
		// menu click opened.
		return main.getFragmentManager().findFragmentByTag("main_RightMain");
	}

	/** The TextView showing text under root, or null. */
	private static TextView find(View root, String text) {
		// Unlike the cashier tests' helper, this one searches hidden views too.
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return (TextView) root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			TextView t = find(((ViewGroup) root).getChildAt(i), text);
			if (t != null) return t;
		}
		return null;
	}

	/** The list row showing text under root. */
	private static View line(View root, String text) {
		// Walks up from the text to the list's direct child. Text that is not found leaves v null,
		// and the walk throws.
		View v = find(root, text);
		while (!(v.getParent() instanceof android.widget.AbsListView)) v = (View) v.getParent();
		return v;
	}

	private static View root(Activity a) {
		return a.getWindow().getDecorView();
	}

	/** Waits for a row showing text and taps it. */
	private static void tapRow(final Activity a, final String text) throws Exception {
		// The row is the text's parent, so tapping clicks that parent rather than the label.
		waitFor(() -> find(root(a), text) != null);
		((View) find(root(a), text).getParent()).performClick();
		idle();
	}

	/** Opens the window the screen started last for a result. */
	private static WindowActivity window(Activity from) throws Exception {
		// Takes the newest started-for-result intent; if none was started, this throws on null.
		WindowActivity w = Robolectric.buildActivity(WindowActivity.class, shadowOf(from).getNextStartedActivityForResult().intent).setup().get();
		idle();
		return w;
	}

	/** Hands a finished screen's result to the one that started it. */
	private static void answer(Activity from, Activity w) throws Exception {
		// The result is handed back only from a finished screen, so finishing is asserted first.
		assertTrue(w.isFinishing());
		shadowOf(from).receiveResult(w.getIntent(), shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
		idle();
	}

	private static void sure() throws Exception {
		// Confirms the latest popup, the app's prompt with its sure button.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.prompt_sure).performClick();
		idle();
	}

	/** The text of the app's tip shown last. */
	private static String toast() {
		// The tip's text is the second child of the toast view.
		return ((TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(1)).getText().toString();
	}

	/** Sends a chain action to the server signed as the app signs it; returns the reply's mesg. */
	private static String serve(String act, String json) throws Exception {
		// The JSON is URL-encoded for the query and signed with getSign over the action and the
		// raw JSON. The reply body in r[1] is parsed into a Bundle.
		String[] r = HttpConnect.httpClientGet(Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, URLEncoder.encode(json, "UTF-8"), Function.getSign(act, json)));
		Bundle b = JsonParser.parseHttpRes(r[1]);
		// A state of 1 means the action went through; otherwise the assertion fails with mesg as
		// its message.
		assertEquals(b.getString("mesg"), 1, b.getInt("state"));
		return b.getString("mesg");
	}

	/** Store 2 asks store 1 for 3 柠檬红茶 and 2 薯片 under a new order number. */
	private static String requestFromStore2() throws Exception {
		// Each call makes a fresh number, since the server refuses one it already has, as the
		// upload test shows.
		String order = "T" + System.nanoTime();
		serve("applyGoods", "{\"PP_MERCHANTID\":10001,\"PP_STOREID\":2,\"PP_ORDERID\":\"" + order + "\",\"PP_TYPE\":6,\"PP_APPLYUSER\":\"13800000003\","
				+ "\"PP_APPLY_STOREID\":2,\"PP_APPLY_STORENAME\":\"中关村分店\",\"prod\":["
				+ "{\"PP_PRODCODE\":\"6901234560022\",\"PP_PRODSN\":\"2\",\"PP_PRODNAME\":\"柠檬红茶\",\"PP_AMOUNT\":3,\"PP_PREPARE_STOREID\":1,\"PP_PREPARE_STORENAME\":\"望京总店\"},"
				+ "{\"PP_PRODCODE\":\"6901234560039\",\"PP_PRODSN\":\"3\",\"PP_PRODNAME\":\"薯片\",\"PP_AMOUNT\":2,\"PP_PREPARE_STOREID\":1,\"PP_PREPARE_STORENAME\":\"望京总店\"}]}");
		return order;
	}

	private static int localStockRows() {
		// Counts the rows of the local stock table through the shared database, closing both
		// afterwards.
		Cursor c = DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getDb().rawQuery("SELECT count(*) FROM DT_Warehouse", null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		DatabaseManager.dbDestory();
		return n;
	}

	/** Runs the stock download that PickingInit started. */
	private static void downloadStock(Main main) throws Exception {
		Intent s;
		// Drains the started services up to the first DownLoad_Warehouse, dropping any others.
		while ((s = shadowOf(main).getNextStartedService()) != null && !s.getComponent().getClassName().equals(DownLoad_Warehouse.class.getName())) {
		}
		assertNotNull(s);
		// startCommand runs the download. The wait ends once three stock rows are local.
		Robolectric.buildService(DownLoad_Warehouse.class, s).create().startCommand(0, 1);
		waitFor(() -> localStockRows() == 3);
	}

	private static PickingInit openPickingInit(Main main) throws Exception {
		main.findViewById(R.id.picking_init).performClick();
		idle();
		// Opening PickingInit is what starts the stock download, so it is run here before the page
		// is used.
		downloadStock(main);
		return (PickingInit) page(main);
	}

	/**
	 * A picking for 中关村分店 from the scheme 小店补货 is counted, with one line raised to 8. It is
	 * uploaded through PickingNewService, then found in the history with a total of 18.
	 */
	@Test(timeout = 120000)
	public void branchPickingFromASchemeIsCountedUploadedAndReviewedInTheHistory() throws Exception {
		Main main = chain(TestServer.signIn("13800000001"), R.id.LeftMenu_picking);
		openPickingInit(main);

		main.findViewById(R.id.pickingInit_storename).performClick();
		WindowActivity w = window(main);
		tapRow(w, "中关村分店");
		w.findViewById(R.id.windowTop_confirm).performClick();
		answer(main, w);

		main.findViewById(R.id.pickingInit_scheme).performClick();
		w = window(main);
		tapRow(w, "小店补货(每店5件)");
		w.findViewById(R.id.windowTop_confirm).performClick();
		answer(main, w);
		((CheckBox) main.findViewById(R.id.pickingInit_use)).setChecked(true);
		// Choosing the scheme and ticking pickingInit_use fills in its count of 5.
		assertEquals("5", ((EditText) main.findViewById(R.id.pickingInit_count)).getText().toString());

		waitFor(() -> ((TextView) main.findViewById(R.id.pickingInit_orderid)).length() > 0);
		String order = ((TextView) main.findViewById(R.id.pickingInit_orderid)).getText().toString();
		main.findViewById(R.id.pickingInit_start).performClick();
		tapRow(main, "6901234560022");
		w = window(main);
		((EditText) w.findViewById(R.id.pickingCountEdit_count)).setText("8");
		w.findViewById(R.id.windowTop_confirm).performClick();
		answer(main, w);

		main.findViewById(R.id.pickingInit_confirm).performClick();
		// Confirming asks to be sure. After that, PickingUpload is started for a result.
		sure();
		final PickingUpload upload = Robolectric.buildActivity(PickingUpload.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		// The upload screen starts PickingNewService, and the test builds it and runs one command.
		Robolectric.buildService(PickingNewService.class, shadowOf(upload).getNextStartedService()).create().startCommand(0, 1);
		waitFor(() -> upload.findViewById(R.id.pickingUpload_close).getVisibility() == View.VISIBLE);
		upload.findViewById(R.id.pickingUpload_close).performClick();
		answer(main, upload);
		waitFor(() -> ((TextView) main.findViewById(R.id.pickingInit_orderid)).length() > 0); // the next order gets a new number
		assertFalse(order.equals(((TextView) main.findViewById(R.id.pickingInit_orderid)).getText().toString()));

		main.findViewById(R.id.pickingInit_history).performClick();
		idle();
		assertTrue(page(main) instanceof PickingInitHistory);
		waitFor(() -> find(root(main), order) != null);
		// The history row for the order must show the in-store and the summed count.
		View row = line(root(main), order);
		assertNotNull(find(row, "中关村分店"));
		assertNotNull(find(row, "18")); // 5 + 8 + 5
		tapRow(main, order);
		final WindowActivity detail = window(main);
		waitFor(() -> find(root(detail), "柠檬红茶") != null);
		assertNotNull(find(line(root(detail), "柠檬红茶"), "8"));
		assertNotNull(find(line(root(detail), "珍珠奶茶"), "5"));
	}

	/**
	 * Two uploads are queued under one order number. The server refuses the second, so the screen
	 * shows its message and hands back PARAM_RESULT as false.
	 */
	@Test(timeout = 120000)
	public void aTwoOrderPickingUploadWhoseSecondOrderIsRefusedDoesNotReportSuccess() throws Exception {
		TestServer.signIn("13800000001"); // the service signs its requests with the login
		String order = "P" + System.nanoTime();
		ContentValues tea = new ContentValues();
		tea.put("pd_prodcode", "6901234560022");
		tea.put("pd_prodsn", "2");
		tea.put("pd_prodname", "柠檬红茶");
		tea.put("pd_count", 3d);
		ContentValues shop = new ContentValues();
		shop.put("st_id", 2);
		shop.put("st_storename", "中关村分店");
		try {
			PickingNewService.setData(order, Arrays.asList(tea), shop);
			// setData is called twice, queueing the same order once per call.
			PickingNewService.setData(order, Arrays.asList(tea), shop); // the same number again: the server refuses it
			final PickingUpload upload = Robolectric.buildActivity(PickingUpload.class).setup().get();
			Robolectric.buildService(PickingNewService.class, shadowOf(upload).getNextStartedService()).create().startCommand(0, 1);
			waitFor(() -> upload.findViewById(R.id.pickingUpload_close).getVisibility() == View.VISIBLE);
			assertEquals("生成配送单失败：单号已存在", ((TextView) upload.findViewById(R.id.pickingUpload_loading)).getText().toString());
			upload.findViewById(R.id.pickingUpload_close).performClick();
			// The extra's default is true, so a missing extra also fails the check.
			assertFalse(shadowOf(upload).getResultIntent().getBooleanExtra(PickingUpload.PARAM_RESULT, true));
		} finally { // the service's queue outlives the test
			// Clears the service's static state and its state and pause flags, so later tests
			// start from an empty, unpaused queue.
			PickingNewService.destroyService();
			PickingNewService.setState(false);
			PickingNewService.setPause(false);
		}
	}

	/**
	 * A new picking refuses the out-store as its in-store. An order of 4 珍珠奶茶 to 中关村分店 is then
	 * made, listed as 已出单 and opened to its line.
	 */
	@Test(timeout = 120000)
	public void aNewPickingOrderIsListedAndOpensItsLines() throws Exception {
		Main main = chain(TestServer.signIn("13800000001"), R.id.LeftMenu_picking);
		main.findViewById(R.id.picking_new).performClick();
		final WindowActivity w = window(main);
		w.findViewById(R.id.pickingNew_inshop).performClick();
		idle();
		tapRow(w, "中关村分店");
		w.findViewById(R.id.windowTop_confirm).performClick();
		idle();
		String inshop = ((TextView) w.findViewById(R.id.pickingNew_inshop)).getText().toString();
		w.findViewById(R.id.pickingNew_inshop).performClick(); // the signed-in store sends the goods, so it cannot take them
		idle();
		waitFor(() -> find(w.findViewById(R.id.selectShops_list), "望京总店") != null); // the out-store field shows the name too
		((View) find(w.findViewById(R.id.selectShops_list), "望京总店").getParent()).performClick();
		w.findViewById(R.id.windowTop_confirm).performClick();
		assertEquals("不能选择和配出店铺一样的店铺", toast()); // read at once: the list page behind shares the tip
		idle();
		assertEquals(inshop, ((TextView) w.findViewById(R.id.pickingNew_inshop)).getText().toString());
		w.findViewById(R.id.pickingNew_next).performClick();
		idle();
		((EditText) w.findViewById(R.id.pickingNewInput_prodcode)).setText("6901234560015\n");
		// The code is looked up once typed with a newline. The count is typed only when the
		// loading view is gone.
		waitFor(() -> w.findViewById(R.id.pickingNewInput_loading).getVisibility() == View.GONE);
		((EditText) w.findViewById(R.id.pickingNewInput_count)).setText("4");
		// The first confirm adds the line. The second submits the order, which then asks to be
		// sure.
		w.findViewById(R.id.windowTop_confirm).performClick();
		idle();
		w.findViewById(R.id.windowTop_confirm).performClick();
		sure();
		waitFor(w::isFinishing);
		answer(main, w);

		waitFor(() -> find(root(main), "4") != null);
		View row = line(root(main), "4");
		assertEquals("中关村分店", ((TextView) row.findViewById(R.id.transferItem_inshop)).getText().toString());
		assertEquals("已出单", ((TextView) row.findViewById(R.id.transferItem_state)).getText().toString());
		((View) row.findViewById(R.id.transferItem_orderid).getParent()).performClick();
		idle();
		final WindowActivity detail = window(main);
		waitFor(() -> find(root(detail), "珍珠奶茶") != null);
		assertNotNull(find(line(root(detail), "珍珠奶茶"), "4"));
	}

	@Test(timeout = 120000)
	public void aPickingSchemeMustBeChosenBeforeConfirming() throws Exception {
		Main main = chain(TestServer.signIn("13800000001"), R.id.LeftMenu_picking);
		main.findViewById(R.id.picking_init).performClick();
		idle();
		main.findViewById(R.id.pickingInit_scheme).performClick();
		WindowActivity w = window(main);
		// Confirming with no scheme picked brings a prompt, and the window stays open.
		w.findViewById(R.id.windowTop_confirm).performClick();
		idle();
		assertEquals("请先选择配货方案", TestServer.prompt());
		assertFalse(w.isFinishing());
	}

	/**
	 * With the local stock emptied, isDownload reports a download due. Opening PickingInit runs
	 * one, after which it reports none.
	 */
	@Test(timeout = 120000)
	public void pickingStartsTheStockDownloadThatRefreshesTheLocalWarehouse() throws Exception {
		Main main = chain(TestServer.signIn("13800000001"), R.id.LeftMenu_picking);
		DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getDb().delete("DT_Warehouse", null, null); // stock that is gone here
		DatabaseManager.dbDestory();
		assertEquals(0, localStockRows());
		assertTrue(DownLoad_Warehouse.isDownload(main));
		openPickingInit(main);
		assertFalse(DownLoad_Warehouse.isDownload(main)); // fresh for an hour
	}

	/** Store 2's manager opens a new transfer request on the Transfer page, picks the source store and a product; returns the window. */
	private static WindowActivity newTransfer(Main main, String count) throws Exception {
		main.findViewById(R.id.transfer_new).performClick();
		final WindowActivity w = window(main);
		w.findViewById(R.id.transferNew_outshop).performClick();
		idle();
		// Store 2's manager takes goods from 望京总店.
		tapRow(w, "望京总店");
		w.findViewById(R.id.windowTop_confirm).performClick();
		idle();
		assertEquals("望京总店", ((TextView) w.findViewById(R.id.transferNew_outshop)).getText().toString());
		w.findViewById(R.id.transferNew_next).performClick();
		idle();
		((EditText) w.findViewById(R.id.transferNewInput_prodcode)).setText("6901234560022\n");
		waitFor(() -> w.findViewById(R.id.transferNewInput_loading).getVisibility() == View.GONE); // the source store's stock is shown
		((EditText) w.findViewById(R.id.transferNewInput_count)).setText(count);
		w.findViewById(R.id.windowTop_confirm).performClick();
		idle();
		return w;
	}

	/**
	 * Store 2's manager asks for 3 柠檬红茶. The new row's number begins with today's date as
	 * yyyyMMdd, its state is 待审核, and the line is not marked refused.
	 */
	@Test(timeout = 120000)
	public void branchRequestsGoodsFromAnotherStoreUnderABatchNumber() throws Exception {
		Main main = chain(TestServer.signIn("13800000003"), R.id.LeftMenu_transfer);
		WindowActivity w = newTransfer(main, "3");
		assertNotNull(find(root(w), "柠檬红茶"));
		w.findViewById(R.id.windowTop_confirm).performClick();
		sure();
		waitFor(w::isFinishing);
		answer(main, w);

		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		waitFor(() -> find(root(main), "3") != null);
		View row = line(root(main), "3");
		assertTrue(((TextView) row.findViewById(R.id.transferItem_orderid)).getText().toString().startsWith(today));
		assertEquals("望京总店", ((TextView) row.findViewById(R.id.transferItem_outshop)).getText().toString());
		assertEquals("待审核", ((TextView) row.findViewById(R.id.transferItem_state)).getText().toString());
		((View) row.findViewById(R.id.transferItem_orderid).getParent()).performClick(); // its lines, read-only
		idle();
		final WindowActivity detail = window(main);
		waitFor(() -> find(root(detail), "柠檬红茶") != null);
		assertNotNull(find(line(root(detail), "柠檬红茶"), "3"));
		assertFalse(((RadioButton) line(root(detail), "柠檬红茶").findViewById(R.id.transferDetailHistoryItem_rejest)).isChecked());
	}

	/**
	 * Asking for 1000 exceeds the source store's stock, so a prompt is shown and the input stays
	 * open.
	 */
	@Test(timeout = 120000)
	public void aTransferAsksNoMoreThanTheSourceStoreHas() throws Exception {
		Main main = chain(TestServer.signIn("13800000003"), R.id.LeftMenu_transfer);
		WindowActivity w = newTransfer(main, "1000");
		assertEquals("申请数量不能大于库存数量", TestServer.prompt());
		assertNotNull(w.findViewById(R.id.transferNewInput_count));
	}

	/** Store 1 opens a pending request on its deliveries page; returns the review window. */
	private static WindowActivity review(Main main, String order) throws Exception {
		tapRow(main, order);
		final WindowActivity w = window(main);
		// Waits for 薯片, one of the two lines requestFromStore2 sends.
		waitFor(() -> find(root(w), "薯片") != null);
		return w;
	}

	/**
	 * Store 1 refuses the 薯片 with 商品缺货 and sends 2 of the 3 柠檬红茶. The request leaves the pending
	 * list, store 2's stock of the tea reads 2 on the server, and the history shows both choices.
	 */
	@Test(timeout = 120000)
	public void storeAgreesToOneLineRefusesTheOtherAndSeesItInTheHistory() throws Exception {
		Intent signedIn = TestServer.signIn("13800000001");
		String order = requestFromStore2();
		Main main = chain(signedIn, R.id.LeftMenu_transferDelivery);
		WindowActivity w = review(main, order);

		View chips = line(root(w), "薯片");
		((RadioButton) chips.findViewById(R.id.transferDetailHistoryItem_rejest)).performClick();
		idle();
		tapRow(w, "商品缺货");
		w.findViewById(R.id.windowTop_confirm).performClick();
		idle();
		View tea = line(root(w), "柠檬红茶");
		// The real-count field opens the count editor inside the same window.
		tea.findViewById(R.id.transferDetailHistoryItem_realcount).performClick();
		idle();
		((EditText) w.findViewById(R.id.pickingCountEdit_count)).setText("2");
		w.findViewById(R.id.windowTop_confirm).performClick();
		idle();
		assertEquals("2", ((TextView) (line(root(w), "柠檬红茶")).findViewById(R.id.transferDetailHistoryItem_realcount)).getText().toString());
		w.findViewById(R.id.windowTop_confirm).performClick();
		sure();
		waitFor(w::isFinishing);
		answer(main, w);
		waitFor(() -> find(root(main), order) == null);
		// Store 2's stock of the tea is read straight from the server after the delivery.
		assertEquals("[{\"wh_amount\":\"2\"}]", serve("QryProdWarehouse", "{\"merchantid\":10001,\"storeid\":2,\"prodcode\":\"6901234560022\",\"houseid\":2}"));

		main.findViewById(R.id.transfer_history).performClick();
		idle();
		assertTrue(page(main) instanceof TransferDeliveryHistory);
		tapRow(main, order);
		final WindowActivity h = window(main);
		waitFor(() -> find(root(h), "薯片") != null);
		chips = line(root(h), "薯片");
		assertTrue(((RadioButton) chips.findViewById(R.id.transferDetailHistoryItem_rejest)).isChecked());
		assertEquals("商品缺货", ((TextView) chips.findViewById(R.id.transferDetailHistoryItem_rejest_reason)).getText().toString());
		tea = line(root(h), "柠檬红茶");
		assertTrue(((RadioButton) tea.findViewById(R.id.transferDetailHistoryItem_agree)).isChecked());
		assertEquals("2", ((TextView) tea.findViewById(R.id.transferDetailHistoryItem_realcount)).getText().toString());
	}

	/**
	 * A refused line must carry a reason. A new reason, 包装破损, is added to the list, but leaving
	 * the list without picking one makes the confirm fail with a prompt naming the line.
	 */
	@Test(timeout = 120000)
	public void aRefusedLineNeedsAReason() throws Exception {
		Intent signedIn = TestServer.signIn("13800000001");
		String order = requestFromStore2();
		Main main = chain(signedIn, R.id.LeftMenu_transferDelivery);
		WindowActivity w = review(main, order);
		((RadioButton) (line(root(w), "薯片")).findViewById(R.id.transferDetailHistoryItem_rejest)).performClick();
		idle();
		// a reason added while the list is laid out joins the list
		waitFor(() -> find(root(w), "商品缺货") != null);
		((EditText) w.findViewById(R.id.selectRejestReason_name)).setText("包装破损");
		w.findViewById(R.id.selectRejestReason_new).performClick();
		// Adding a reason asks to be sure first, through the latest popup.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.prompt_sure).performClick();
		ListView reasons = (ListView) w.findViewById(R.id.selectRejestReason_list);
		// Waits at most ten 100 ms sleeps while the adapter still holds its first two reasons.
		for (int i = 0; i < 10 && reasons.getAdapter().getCount() == 2; i++) Thread.sleep(100);
		// Relaying the list out with one extra pixel of height makes it bind the new row, so find
		// can see it.
		reasons.layout(0, 0, reasons.getWidth(), reasons.getHeight() + 1);
		// The new reason's row and the 新增成功 tip together mark the add as done.
		waitFor(() -> find(root(w), "包装破损") != null && ShadowToast.getLatestToast() != null && toast().equals("新增成功"));
		w.findViewById(R.id.windowTop_back).performClick(); // leaves the reasons without one
		idle();
		w.findViewById(R.id.windowTop_confirm).performClick();
		idle();
		// The prompt names the line that still lacks a reason.
		assertEquals("薯片：请先选择驳回原因", TestServer.prompt());
		assertFalse(w.isFinishing());
	}
}
