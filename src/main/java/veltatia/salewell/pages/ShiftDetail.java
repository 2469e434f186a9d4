/*
 * Reads one shift's ContentValues from the "shift_detail" argument and writes its fields,
 * formatted amounts and length into the shifts_view text views. Close runs onCloseClick, which,
 * like back, finishes the host activity.
 */
package veltatia.salewell.pages;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import veltatia.salewell.libs.DoubleMethod;
import veltatia.salewell.libs.Function;
import veltatia.salewell.pages.lib.BasicFragment;

/**
 * One shift record of ShiftManager's list (the "shift_detail" row the backend holds), in the
 * hand-over view's layout: shift number, operator, the staff who took over, device, the cash it
 * started with, its takings by kind, tickets, discounts, times and length.
 * WindowActivity page.
 */
public class ShiftDetail extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.shifts_view, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ContentValues shift = getArguments() != null ? (ContentValues) getArguments().getParcelable("shift_detail") : null;
		View v = getView();
		v.findViewById(R.id.shiftsView_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCloseClick();
			}
		});
		// Returning here leaves every field as the layout has it; close is already wired, so the
		// page can still be left.
		if (shift == null) {
			return;
		}
		// An empty or missing next user both show as "--", while set alone turns only null into
		// "--".
		String next = shift.getAsString("sf_nextuser");
		set(v, R.id.shiftsView_banci, shift.getAsString("sf_shiftno"));
		set(v, R.id.shiftsView_onshift, shift.getAsString("sf_operuser"));
		set(v, R.id.shiftsView_nextshift, next == null || next.equals("") ? "--" : next);
		set(v, R.id.shiftsView_device, shift.getAsString("sf_machine"));
		set(v, R.id.shiftsView_tickets, shift.getAsString("sf_invoice"));
		set(v, R.id.shiftsView_on_time, shift.getAsString("sf_curtime"));
		set(v, R.id.shiftsView_shift_time, shift.getAsString("sf_shifttime"));
		// keys and ids pair by index, sf_curamount filling shiftsView_danban_fee and so on, so a
		// new amount needs an entry in both arrays at the same place.
		String[] keys = { "sf_curamount", "sf_bankamount", "sf_giftamount", "sf_allamount", "sf_cashamount", "sf_disamount" };
		int[] ids = { R.id.shiftsView_danban_fee, R.id.shiftsView_bank_fee, R.id.shiftsView_gift_fee, R.id.shiftsView_shift_fee,
				R.id.shiftsView_cash_fee, R.id.shiftsView_discount_fee };
		// Each amount goes through amount, so a missing value shows as a formatted 0 rather than
		// "--"; the real fee after the loop is sf_cashamount plus sf_bankamount, e.g. 120.5 and 30
		// give 150.5 before formatting.
		for (int i = 0; i < keys.length; i++) {
			set(v, ids[i], Function.getFormatPrice("" + amount(shift, keys[i])));
		}
		set(v, R.id.shiftsView_real_fee, Function.getFormatPrice("" + DoubleMethod.add(amount(shift, "sf_cashamount"), amount(shift, "sf_bankamount"))));
		// Only a positive t[0] is written, followed by 天, before t[1] in the first format
		// argument, with t[2] the second: {0, 3, 15} gives "3" and 15, {1, 2, 5} gives "1天2" and
		// 5.
		int[] t = Function.getTimeBetween(shift.getAsString("sf_curtime"), shift.getAsString("sf_shifttime"));
		set(v, R.id.shiftsView_times, getString(R.string.shifts_duration, (t[0] > 0 ? t[0] + "天" : "") + t[1], t[2]));
	}

	/**
	 * A null from getAsDouble becomes 0, so the sum and the formatting never get null.
	 */
	private static double amount(ContentValues shift, String key) {
		Double d = shift.getAsDouble(key);
		return d == null ? 0 : d;
	}

	private static void set(View v, int id, String text) {
		((TextView) v.findViewById(id)).setText(text == null ? "--" : text);
	}

	@Override
	public void onTitle() {
		TextView title = (TextView) getActivity().findViewById(R.id.windowTop_center);
		title.setText(getString(R.string.shiftDetail_title));
		title.setVisibility(View.VISIBLE);
		getActivity().findViewById(R.id.windowTop_close).setVisibility(View.VISIBLE);
	}

	@Override
	public void onBackClick() {
		getActivity().finish();
		getActivity().overridePendingTransition(0, R.anim.goout_right);
	}

	@Override
	public void onConfirmClick() {
	}

	@Override
	public void onFinishClick() {
	}

	@Override
	public void onCloseClick() {
		onBackClick();
	}
}
