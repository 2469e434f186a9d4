package veltatia.salewell.pages;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import veltatia.salewell.TestServer;
import veltatia.salewell.libs.DatabaseManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static veltatia.salewell.TestServer.waitFor;
import static veltatia.salewell.pages.StockModuleTest.idle;
import static veltatia.salewell.pages.StockModuleTest.rows;
import static veltatia.salewell.pages.StockModuleTest.text;

/**
 * The report module from the app's start: the store's daily reports from a chosen date, the head
 * office's reports of a chosen shop for the last seven days, and the daily sync of the report tables.
 * The stub backend computes them from the orders, pre-sales, picking and transfers of stubs/server/seed.json.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = TestServer.TextToast.class)
public class ReportModuleTest {
	private static final String TODAY = LocalDate.now().toString();

	/** A test class before may leave the app's shared prompt on a looper that is gone, where the sign-in's trial prompt would close it. */
	@After
	public void close() throws Exception {
		TestServer.reset();
	}

	/** Signs in as the manager of store 1 and opens the module of an Index tile. */
	private static Main open(int tile) throws Exception {
		Index index = Robolectric.buildActivity(Index.class, TestServer.signIn("13800000001")).setup().get();
		index.findViewById(tile).performClick();
		Main main = Robolectric.buildActivity(Main.class, shadowOf(index).getNextStartedActivity()).setup().get();
		idle();
		return main;
	}

	/** The chain's shop list opens a shop's detail menu as Main opens its sub-menus; its report item opens the shop reports. */
	private static Main openShopReports(int shop) throws Exception {
		Main main = open(R.id.index_chain);
		Staff.SELECT_SHOP_ID = shop;
		main.getIntent().putExtra(Main.MODULE_KEY, Main.MODULE_SHOPDETAIL).putExtra(Main.MODULE_FROM_KEY, Main.MODULE_CHAIN)
				.putExtra(Main.MODULE_PARENT_KEY, "" + Main.MODULE_CHAIN);
		main.onNewIntentSet();
		idle();
		main.findViewById(R.id.LeftMenu_shopreport).performClick();
		idle();
		return main;
	}

	/** Chooses a day in a date field of the report header. */
	static void pickDay(Activity a, int field, LocalDate day) throws Exception {
		a.findViewById(field).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The text of the tip shown last. */
	private static String tip() {
		return ((TextView) ((LinearLayout) ShadowToast.getLatestToast().getView()).getChildAt(1)).getText().toString();
	}

	/** Opens a report and waits for its first rows. */
	private static ListView show(Main main, int button, int progress) throws Exception {
		main.findViewById(button).performClick();
		idle();
		waitFor(() -> main.findViewById(progress).getVisibility() == View.GONE);
		return (ListView) main.findViewById(R.id.listview);
	}

	/** Whether the page's totals (quantity, and amount where it has one) are the sums of its rows. */
	private static boolean totalled(Main main, ListView list, int number, int money) {
		double n = 0, m = 0;
		for (String row : rows(list)) {
			String[] f = row.split("\\|");
			n += Math.abs(Double.parseDouble(f[1]));
			m += f.length > 2 ? Double.parseDouble(f[2].replace("￥ ", "")) : 0;
		}
		return Math.abs(n - Double.parseDouble(text(main, number).replace("|", ""))) < 0.001
				&& (money == 0 || text(main, money).equals(String.format("%.2f|", m)));
	}

	/** Per report: button, progress, quantity total, amount total (0: none), a day of the seeded history. */
	private static final Object[][] STORE = {
		{R.id.LeftMenu_salesdata, R.id.TS_progress, R.id.TS_allNumber, R.id.TS_Moeny, "2024-01-02|12|￥ 79.00|"},
		{R.id.LeftMenu_returneddata, R.id.TR_progress, R.id.TR_allNumber, R.id.TR_Moeny, "2024-01-03|1|￥ 12.00|"},
		{R.id.LeftMenu_TotalProduct, R.id.TP_progress, R.id.TP_allNumber, 0, "2024-01-02|2|"},
		{R.id.LeftMenu_TotalExchange, R.id.TE_progress, R.id.TE_allNumber, R.id.TE_Moeny, "2024-01-04|1|￥ 8.00|"},
		{R.id.LeftMenu_TotalBatch, R.id.BT_progress, R.id.TB_allNumber, R.id.TB_Moeny, "2024-01-02|10|￥ 55.00|"},
		{R.id.LeftMenu_TotalAdvanceSale, R.id.TR_progress, R.id.TR_allNumber, R.id.TR_Moeny, "2024-01-03|5|￥ 60.00|"},
		{R.id.LeftMenu_TotalPrepare, R.id.TPP_progress, R.id.TPP_allNumber, 0, "2024-01-04|-20|240.00|"},
		{R.id.LeftMenu_TotalAllot, R.id.TR_progress, R.id.TR_allNumber, R.id.TR_Moeny, "2024-01-05|5|￥ 32.50|"},
	};

	@Test(timeout = 180000)
	public void storeReportsShowTheDaysFromTheChosenDateWithTheirTotals() throws Exception {
		Main main = open(R.id.index_report);
		for (Object[] r : STORE) {
			ListView list = show(main, (Integer) r[0], (Integer) r[1]);
			assertFalse(rows(list).contains(r[4]));
			pickDay(main, R.id.report_check_begin, LocalDate.of(2024, 1, 1));
			waitFor(() -> rows(list).contains(r[4]) && totalled(main, list, (Integer) r[2], (Integer) r[3]));
		}
	}

	@Test(timeout = 60000)
	public void aPeriodWithNothingInItSaysThereAreNoRecords() throws Exception {
		Main main = open(R.id.index_report);
		ListView list = show(main, R.id.LeftMenu_TotalAdvanceSale, R.id.TR_progress);
		assertEquals(LocalDate.now().minusDays(6) + "|", text(main, R.id.report_check_begin));
		assertEquals(0, rows(list).size());
		assertEquals("没有记录", tip());
		assertEquals("0|", text(main, R.id.TR_allNumber));
		assertEquals("0.00|", text(main, R.id.TR_Moeny));
	}

	@Test(timeout = 60000)
	public void theDateHeaderRefusesARangeThatEndsBeforeItStarts() throws Exception {
		Main main = open(R.id.index_report);
		show(main, R.id.LeftMenu_TotalAdvanceSale, R.id.TR_progress);
		assertEquals(TODAY + "|", text(main, R.id.report_check_end));
		pickDay(main, R.id.report_check_begin, LocalDate.now().plusDays(1));
		assertEquals(main.getString(R.string.reportTop_error_range), tip());
		assertEquals(LocalDate.now().minusDays(6) + "|", text(main, R.id.report_check_begin));
		pickDay(main, R.id.report_check_end, LocalDate.now().minusDays(7));
		assertEquals(TODAY + "|", text(main, R.id.report_check_end));
	}

	@Test(timeout = 180000)
	public void headOfficeReportsShowTheChosenShopsLastSevenDays() throws Exception {
		Main main = openShopReports(2);
		Object[][] shop = {
			{R.id.LeftMenu_shopsalesdata, R.id.TS_progress, TODAY + "|23|￥ 146.00|"},
			{R.id.LeftMenu_shopreturneddata, R.id.TR_progress, TODAY + "|1|￥ 12.00|"},
			{R.id.LeftMenu_shopTotalProduct, R.id.TP_progress, TODAY + "|2|"},
			{R.id.LeftMenu_shopTotalExchange, R.id.TE_progress, TODAY + "|2|￥ 13.00|"},
			{R.id.LeftMenu_shopTotalBatch, R.id.BT_progress, TODAY + "|20|￥ 110.00|"},
			{R.id.LeftMenu_shopTotalAdvanceSale, R.id.TR_progress, TODAY + "|2|￥ 13.00|"},
			{R.id.LeftMenu_shopTotalPrepare, R.id.TPP_progress, TODAY + "|+"},
			{R.id.LeftMenu_shopTotalAllot, R.id.TR_progress, TODAY + "|"},
		};
		for (Object[] r : shop) {
			ListView list = show(main, (Integer) r[0], (Integer) r[1]);
			List<String> rows = rows(list);
			assertTrue(rows.toString(), rows.stream().anyMatch(s -> s.startsWith((String) r[2])));
			assertTrue(rows.toString(), rows.stream().allMatch(s -> s.compareTo(LocalDate.now().minusDays(6).toString()) >= 0));
		}
		// the shop's transfer of 2024-01-05 stays out whatever start the header shows
		pickDay(main, R.id.report_check_begin, LocalDate.of(2024, 1, 1));
		idle();
		assertFalse(rows((ListView) main.findViewById(R.id.listview)).toString().contains("2024-01-05"));
	}

	@Test(timeout = 90000)
	public void reportsSyncTheirTableWhenTheStoredTimeIsADayOld() throws Exception {
		Main main = open(R.id.index_report);
		ListView list = show(main, R.id.LeftMenu_salesdata, R.id.TS_progress);
		assertTrue(rows(list).get(0).startsWith(TODAY + "|"));
		String synced = StockModuleTest.row("SELECT tc_freshtime FROM DT_TableConfig WHERE tc_tablename = 'DT_TotalSale'");
		assertEquals(TODAY, synced.substring(0, 10));

		// the rows kept here are lost; within the day the report shows what is kept
		DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getDb().execSQL("DELETE FROM DT_TotalSale");
		DatabaseManager.dbDestory();
		show(main, R.id.LeftMenu_returneddata, R.id.TR_progress);
		list = show(main, R.id.LeftMenu_salesdata, R.id.TS_progress);
		assertEquals(Arrays.asList(), rows(list));

		// a day later it syncs from the stored time again
		DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getDb().execSQL("UPDATE DT_TableConfig SET tc_freshtime = ?"
				+ " WHERE tc_tablename = 'DT_TotalSale'", new Object[] { LocalDate.now().minusDays(1) + synced.substring(10) });
		DatabaseManager.dbDestory();
		show(main, R.id.LeftMenu_returneddata, R.id.TR_progress);
		ListView again = show(main, R.id.LeftMenu_salesdata, R.id.TS_progress);
		waitFor(() -> rows(again).size() > 0 && rows(again).get(0).startsWith(TODAY + "|"));
	}
}
