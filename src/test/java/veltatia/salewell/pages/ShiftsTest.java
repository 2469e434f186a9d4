/*
 * Robolectric tests of the shift flow against the stub backend. When no shift is on, a host asks
 * for the Shifts page in WindowActivity with startActivityForResult, and the tests hand the
 * window's answer back with receiveResult. The helpers shiftWindow, startShift, sure and shift are
 * reused by other test classes, so startShift must work for both SaleCenter and Main. A hand-over
 * closes the shift with its totals and signs the user out. A push notice then opens ShiftsView,
 * and the shift list opens a seeded shift's detail.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.tencent.android.tpush.XGPushBaseReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import veltatia.salewell.TestServer;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.pages.sql.Shift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static veltatia.salewell.TestServer.waitFor;
import static veltatia.salewell.pages.CashierTest.asked;
import static veltatia.salewell.pages.CashierTest.find;
import static veltatia.salewell.pages.CashierTest.openSale;
import static veltatia.salewell.pages.CashierTest.row;
import static veltatia.salewell.pages.CashierTest.shown;
import static veltatia.salewell.pages.CashierTest.started;
import static veltatia.salewell.pages.CashierTest.text;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = TestServer.TextToast.class)
public class ShiftsTest {
	@After
	public void close() throws Exception {
		shadowOf(Looper.getMainLooper()).idle(); // windows shown last are laid out before the looper goes
		TestServer.reset();
	}

	/** Clicks the sure button of the prompt shown last. */
	static void sure() {
		shown(R.id.prompt_sure).findViewById(R.id.prompt_sure).performClick();
	}

	/** The shift window host asked for, built; its fields are shown. */
	static ActivityController<WindowActivity> shiftWindow(Intent ask) throws Exception {
		// Checks that the request names the Shifts page under the window host's class key, so a
		// request for the wrong page fails here rather than in a later lookup.
		assertEquals("Shifts", ask.getStringExtra("veltatia.salewell.pages.WindowActivity.CLASS_KEY"));
		ActivityController<WindowActivity> controller = Robolectric.buildActivity(WindowActivity.class, ask).setup();
		final WindowActivity window = controller.get();
		// Waits until the window has loaded its fields (the on-duty time is filled) or a prompt
		// came up instead, so callers can handle either outcome; the controller is returned so the
		// caller can destroy the window.
		waitFor(() -> text(window, R.id.dangbantime).length() > 0 || shown(R.id.prompt_sure) != null);
		return controller;
	}

	/**
	 * Starts a shift where the program asks for one: host (SaleCenter, or Main on the sales module)
	 * opens the shift window when no shift is on; the cash in the drawer is entered and confirmed,
	 * and the window's answer goes back to host.
	 */
	static void startShift(final Activity host, String cash) throws Exception {
		// The request code depends on the host: Main asks with 102 and SaleCenter with 8.
		ShadowActivity.IntentForResult ask = asked(host, host instanceof Main ? 102 : 8);
		ActivityController<WindowActivity> controller = shiftWindow(ask.intent);
		WindowActivity window = controller.get();
		((EditText) window.findViewById(R.id.money)).setText(cash);
		// tvsure submits the cash, and sure then confirms the prompt that follows; the window
		// finishes only after both.
		window.findViewById(R.id.tvsure).performClick();
		sure();
		assertTrue(window.isFinishing());
		// Separately built activities get no result on their own, so the window's result code and
		// intent are passed to host here; without this the host never learns that the shift is on.
		shadowOf(host).receiveResult(ask.intent, shadowOf(window).getResultCode(), shadowOf(window).getResultIntent());
		controller.destroy();
	}

	/** The row of list for the shift that started at start. */
	static View shift(ListView list, String start) {
		// A null adapter (list not loaded yet) yields null, so waitFor can keep polling instead of
		// failing.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			// getView with a null convertView builds a fresh row each time, and a click goes to
			// that built row.
			View row = list.getAdapter().getView(i, null, list);
			if (find(row, start) != null) return row;
		}
		return null;
	}

	@Test(timeout = 120000)
	public void salesWithNoShiftOnStartOneWithTheCashInTheDrawer() throws Exception {
		final SaleCenter sale = openSale("13800000002");
		ShadowActivity.IntentForResult ask = asked(sale, 8);
		// The shift type sits in the PARAMETER bundle; VALUE_TYPE_ON asks to go on shift.
		assertEquals(Shift.VALUE_TYPE_ON, ask.intent.getBundleExtra("veltatia.salewell.pages.WindowActivity.PARAMETER").getInt(Shifts.PARAMS_TYPE));
		ActivityController<WindowActivity> controller = shiftWindow(ask.intent);
		WindowActivity window = controller.get();
		// By default the operator is the signed-in phone number and the cash is 0.00.
		assertEquals("13800000002 0.00", text(window, R.id.operation) + " " + text(window, R.id.money));
		((EditText) window.findViewById(R.id.money)).setText("");
		// An empty cash amount is refused with the tackover_error_dangbanfee toast, and the window
		// stays open for a new entry.
		window.findViewById(R.id.tvsure).performClick();
		sure();
		assertEquals(window.getString(R.string.tackover_error_dangbanfee), CashierTest.toast());
		((EditText) window.findViewById(R.id.money)).setText("200");
		window.findViewById(R.id.tvsure).performClick();
		sure();
		assertTrue(window.isFinishing());
		Bundle answer = shadowOf(window).getResultIntent().getBundleExtra("bundle");
		assertEquals(Shift.VALUE_VALID_ON, answer.getInt(Shifts.PARAMS_TYPE));
		assertTrue(answer.getBoolean(Shifts.PARAMS_RESULT));
		// Query rows come back with columns joined by "," and each row ended by ";": status 1 (on)
		// with 200.0 in the drawer.
		assertEquals("1,200.0,13800000002;", row("SELECT sf_status, sf_currmount, sf_operuser FROM DT_Shift"));
		// The hand-over button stays hidden until the answer is delivered to the host on the next
		// line.
		assertEquals(View.GONE, sale.findViewById(R.id.TitleBar_tackover).getVisibility());
		shadowOf(sale).receiveResult(ask.intent, shadowOf(window).getResultCode(), shadowOf(window).getResultIntent());
		assertEquals(View.VISIBLE, sale.findViewById(R.id.TitleBar_tackover).getVisibility());
		assertEquals(Shift.VALUE_VALID_ON, UserAuth.getShiftState());
		controller.destroy();
	}

	@Test(timeout = 120000)
	public void closingTheShiftWindowLeavesTheSalesModuleForIndex() throws Exception {
		SaleCenter sale = openSale("13800000002");
		sale.findViewById(R.id.LeftMenu_saleCenter_salesOrder).performClick();
		final Main main = Robolectric.buildActivity(Main.class, started(sale, Main.class)).setup().get();
		ShadowActivity.IntentForResult ask = asked(main, 102);
		ActivityController<WindowActivity> controller = shiftWindow(ask.intent);
		WindowActivity window = controller.get();
		// Closing instead of confirming makes Main finish and start Index, and no shift row is
		// written.
		window.findViewById(R.id.windowTop_close).performClick();
		assertTrue(window.isFinishing());
		shadowOf(main).receiveResult(ask.intent, shadowOf(window).getResultCode(), shadowOf(window).getResultIntent());
		assertTrue(main.isFinishing());
		started(main, Index.class);
		assertEquals("", row("SELECT sf_id FROM DT_Shift"));
		controller.destroy();
	}

	@Test(timeout = 180000)
	public void handOverClosesTheShiftWithItsTotalsAndTheNextStaffSeesThemFromTheBackend() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		CashierTest.printer();
		final SaleCenter sale = openSale("13800000002");
		startShift(sale, "100");
		CashierTest.scan(sale, "6901234560015");
		CashierTest.waitTotal(sale, "12.00");
		View window = CashierTest.pay(sale);
		((EditText) window.findViewById(R.id.sales_account_getprice)).setText("20");
		assertTrue(CashierTest.submit(window).startsWith("销售成功"));
		CashierTest.memberSale(sale);
		window = CashierTest.pay(sale);
		window.findViewById(R.id.sales_account_paytype_bankcard_n).performClick();
		window.findViewById(R.id.balance_payment).performClick();
		assertTrue(CashierTest.submit(window).startsWith("销售成功"));

		// Advances the clock so the title bar's one-click-a-second limit lets the next click
		// through.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the title bar takes one click a second
		sale.findViewById(R.id.TitleBar_tackover).performClick();
		Intent handOver = started(sale, WindowActivity.class);
		assertEquals(Shift.VALUE_TYPE_OFF, handOver.getBundleExtra("veltatia.salewell.pages.WindowActivity.PARAMETER").getInt(Shifts.PARAMS_TYPE));
		ActivityController<WindowActivity> controller = shiftWindow(handOver);
		WindowActivity shifts = controller.get();
		// Worked totals: two tickets, a 12.00 cash sale and a member sale paid 10.80 by card, so
		// the amount taken is 10.80 + 12.00 = 22.80. The amount handed over is the 100 start cash
		// + 22.80 = 122.80.
		assertEquals("2 22.80 10.80 12.00 0.00 1.20 122.80", text(shifts, R.id.piaoshu) + " " + text(shifts, R.id.shishou) + " "
				+ text(shifts, R.id.card) + " " + text(shifts, R.id.cash) + " " + text(shifts, R.id.sendmoney) + " " + text(shifts, R.id.zekou)
				+ " " + text(shifts, R.id.jiaobanchash));
		shifts.findViewById(R.id.tvsure).performClick();
		sure();
		assertTrue(shifts.isFinishing());
		started(shifts, Login.class);
		// A hand-over signs the user out and leaves no valid shift, so Login is started.
		assertTrue(!UserAuth.validLogin() && UserAuth.getShiftState() != Shift.VALUE_VALID_ON);
		controller.destroy();
		// The closed row holds status 0, 2 tickets, start cash 100.0, card 10.8, cash 12.0 and
		// total 122.8.
		assertEquals("0,2,100.0,10.8,12.0,122.8;", row("SELECT sf_status, sf_invoice, sf_currmount, sf_bankamount,"
				+ " sf_cashamount, sf_allamount FROM DT_Shift"));

		// the backend's hand-over notice shows the next staff what it holds of the shift
		app.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE).putExtra("custom_content", "{\"MERCHANTID\":\"10001\","
				+ "\"STOREID\":\"1\",\"MSGTYPEID\":\"3000261\",\"OPER\":\"13800000002\",\"USER\":\"13800000001\",\"NUMBER\":1}"));
		// The pushed hand-over notice opens ShiftsView from the sales screen.
		Intent view = started(sale, ShiftsView.class);
		final ShiftsView shown = Robolectric.buildActivity(ShiftsView.class, view).setup().get();
		// ShiftsView fills its fields from the backend, so the test waits for the ticket count
		// before reading the others.
		waitFor(() -> text(shown, R.id.shiftsView_tickets).equals("2"));
		// The next staff member comes from the notice's USER field, and the amounts match what the
		// closed shift sent to the backend.
		assertEquals("100.00 13800000001 22.80 10.80 12.00 1.20 122.80", text(shown, R.id.shiftsView_danban_fee) + " "
				+ text(shown, R.id.shiftsView_nextshift) + " " + text(shown, R.id.shiftsView_real_fee) + " " + text(shown, R.id.shiftsView_bank_fee)
				+ " " + text(shown, R.id.shiftsView_cash_fee) + " " + text(shown, R.id.shiftsView_discount_fee) + " "
				+ text(shown, R.id.shiftsView_shift_fee));
	}

	@Test(timeout = 120000)
	public void shiftListOpensFromTheSalesMenuAndTheTitleBarAndShowsAShift() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		final SaleCenter sale = openSale("13800000001");
		startShift(sale, "50");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the title bar takes one click a second
		// The plus button's popup holds an entry for the shift manager, the first of the two ways
		// in tested here.
		sale.findViewById(R.id.TitleBar_plus_btn).performClick();
		shown(R.id.poup_shiftmanager).findViewById(R.id.poup_shiftmanager).performClick();
		started(sale, ShiftManager.class);

		// The left menu goes through Main, which then starts ShiftManager.
		sale.findViewById(R.id.LeftMenu_shift).performClick();
		final Main main = Robolectric.buildActivity(Main.class, started(sale, Main.class)).setup().get();
		Intent list = started(main, ShiftManager.class);
		final ShiftManager manager = Robolectric.buildActivity(ShiftManager.class, list).setup().get();
		final ListView rows = (ListView) manager.findViewById(android.R.id.list);
		// Strips the row terminator ";" so the start time can be matched against the list rows.
		final String started = row("SELECT sf_curtime FROM DT_Shift").replace(";", "");
		// the seeded shift and the one just started, which went to the backend
		waitFor(() -> shift(rows, started) != null && shift(rows, "2024-01-01 09:00:00") != null);
		// The seeded shift is opened because its numbers are fixed, unlike the one started by this
		// test.
		shift(rows, "2024-01-01 09:00:00").performClick();
		Intent detail = started(manager, WindowActivity.class);
		assertEquals("ShiftDetail", detail.getStringExtra("veltatia.salewell.pages.WindowActivity.CLASS_KEY"));
		ActivityController<WindowActivity> controller = Robolectric.buildActivity(WindowActivity.class, detail).setup();
		WindowActivity window = controller.get();
		// Seeded detail: 470.50 in all = 320.00 cash + 150.50 card, over a 9 hour duration from
		// its 09:00 start.
		assertEquals("2024010101 13800000002 13800000001 12 470.50 320.00 150.50 9小时0分", text(window, R.id.shiftsView_banci) + " "
				+ text(window, R.id.shiftsView_onshift) + " " + text(window, R.id.shiftsView_nextshift) + " " + text(window, R.id.shiftsView_tickets)
				+ " " + text(window, R.id.shiftsView_shift_fee) + " " + text(window, R.id.shiftsView_cash_fee) + " "
				+ text(window, R.id.shiftsView_bank_fee) + " " + text(window, R.id.shiftsView_times));
		window.findViewById(R.id.shiftsView_close).performClick();
		assertTrue(window.isFinishing());
		controller.destroy();
	}
}
