/*
 * Runs a settings screen where the user picks one of four report conditions and a single-or-total
 * mode, then returns that choice to the caller. Each condition label acts as a toggle whose tag
 * records whether it is selected. Selecting one highlights it, shows its settings layout, locks
 * the other three labels and stores a code from 1 to 4 in resultCode. Save maps the radio choice
 * to 1 or 100 under the "count" extra and finishes with resultCode as the result code.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * Views are looked up and listeners attached in onStart rather than onCreate, so they are bound
 * again each time the activity becomes visible.
 */
public class Conditions_setting extends Activity {
	private LinearLayout windowBack;
	private LinearLayout windowSave;
	private TextView windowtitle_text;

	private TextView new_takeMoney, new_salefee, new_performance,
			new_grossmargin;

	private RadioGroup radioGroup;
	private RadioButton radio_single, radio_total;
	private LinearLayout takeMoney_layout, salefee_layout, performance_layout,
			grossmargin_layout;
	/**
	 * Result code handed to setResult on save: 0 until a condition is chosen, then 1 for gross
	 * margin, 2 for take-money, 3 for sale fee and 4 for performance.
	 */
	int resultCode = 0;
	/**
	 * Mode value sent back under "count": 1 when the single radio is checked, 100 otherwise.
	 */
	int count = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_condition_setting_new);

	}

	@Override
	protected void onStart() {
		super.onStart();
		windowBack = (LinearLayout) findViewById(R.id.pur_window_back);
		windowSave = (LinearLayout) findViewById(R.id.pur_window_save);
		windowtitle_text = (TextView) findViewById(R.id.pur_window_title);
		windowtitle_text.setText(getResources().getString(
				R.string.business_condtions_condtions_setting));
		windowtitle_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
				R.dimen.text_size_xlarge));
		new_grossmargin = (TextView) findViewById(R.id.show_condition_setting_new_grossmargin);
		new_takeMoney = (TextView) findViewById(R.id.show_condition_setting_new_takeMoney);
		new_salefee = (TextView) findViewById(R.id.show_condition_setting_new_salefee);
		new_performance = (TextView) findViewById(R.id.show_condition_setting_new_performance);
		radio_single = (RadioButton) findViewById(R.id.business_conditions_new_single);
		radio_total = (RadioButton) findViewById(R.id.business_conditions_new_total);
		radioGroup = (RadioGroup) findViewById(R.id.business_conditions_new_radioGroup);
		// Single mode is checked on every onStart, so save reports count 1 unless the user
		// switches to total.
		radioGroup.check(radio_single.getId());

		grossmargin_layout = (LinearLayout) findViewById(R.id.show_condition_setting_new_grossmargin_layout);
		takeMoney_layout = (LinearLayout) findViewById(R.id.show_condition_setting_new_takeMoney_layout);
		salefee_layout = (LinearLayout) findViewById(R.id.show_condition_setting_new_salefee_layout);
		performance_layout = (LinearLayout) findViewById(R.id.show_condition_setting_new_performance_layout);
		new_takeMoney.setOnClickListener(new _clicks());
		new_salefee.setOnClickListener(new _clicks());
		new_performance.setOnClickListener(new _clicks());
		new_grossmargin.setOnClickListener(new _clicks());
		windowBack.setOnClickListener(new _clicks());
		windowSave.setOnClickListener(new _clicks());

	}

	/**
	 * Shared click handler for the four condition labels and the back and save buttons; the switch
	 * handles the buttons and the if-chain that follows handles the labels.
	 */
	private class _clicks implements View.OnClickListener {
		/**
		 * The launching intent is reused as the result data, so any extras it already holds go
		 * back to the caller along with "count".
		 */
		Intent intent = getIntent();

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.pur_window_back:
				finish();
				break;
			case R.id.pur_window_save:
				if (radio_single.isChecked()) {
					count = 1;
				} else {
					count = 100;
				}
				intent.putExtra("count", count);
				// With no condition picked, resultCode is still 0.
				setResult(resultCode, intent);
				finish();
				break;
			}
			if (v.getId() == R.id.show_condition_setting_new_grossmargin) {
				// The tag works as the toggle flag: the string "0" means unselected, and once
				// selected it becomes Integer 1, which never equals "0". The next click therefore
				// takes the else branch and deselects.
				if (new_grossmargin.getTag().equals("0")) {
					new_grossmargin.setBackgroundColor(getResources().getColor(
							R.color.bgcolor_orange));
					new_grossmargin.setTag(Integer.valueOf(1));
					new_grossmargin.setTextColor(getResources().getColor(
							R.color.white));
					// Locking the other three labels keeps at most one condition selected at a
					// time. The other three branches do the same for their own label.
					new_takeMoney.setClickable(false);
					new_salefee.setClickable(false);
					new_performance.setClickable(false);
					grossmargin_layout.setVisibility(View.VISIBLE);
					resultCode = 1;
				} else {
					// Deselecting hides the layout, unlocks the other labels and sets the tag back
					// to "0", but leaves resultCode at its last selected value.
					grossmargin_layout.setVisibility(View.GONE);
					new_salefee.setClickable(true);
					new_takeMoney.setClickable(true);
					new_performance.setClickable(true);
					new_grossmargin.setTag("0");
					new_grossmargin.setBackgroundColor(getResources().getColor(
							R.color.bgcolor_gray));
					new_grossmargin.setTextColor(getResources().getColor(
							R.color.condition_text_color));
				}
			} else if (v.getId() == R.id.show_condition_setting_new_takeMoney) {
				if (new_takeMoney.getTag().equals("0")) {
					new_takeMoney.setBackgroundColor(getResources().getColor(
							R.color.bgcolor_orange));
					new_takeMoney.setTag(Integer.valueOf(1));
					new_takeMoney.setTextColor(getResources().getColor(
							R.color.white));
					new_grossmargin.setClickable(false);
					new_salefee.setClickable(false);
					new_performance.setClickable(false);
					takeMoney_layout.setVisibility(View.VISIBLE);
					resultCode = 2;
				} else {
					takeMoney_layout.setVisibility(View.GONE);
					new_grossmargin.setClickable(true);
					new_salefee.setClickable(true);
					new_performance.setClickable(true);
					new_takeMoney.setTag("0");
					new_takeMoney.setBackgroundColor(getResources().getColor(
							R.color.bgcolor_gray));
					new_takeMoney.setTextColor(getResources().getColor(
							R.color.condition_text_color));
				}
			} else if (v.getId() == R.id.show_condition_setting_new_salefee) {
				if (new_salefee.getTag().equals("0")) {
					new_salefee.setBackgroundColor(getResources().getColor(
							R.color.bgcolor_orange));
					new_salefee.setTag(Integer.valueOf(1));
					new_salefee.setTextColor(getResources().getColor(
							R.color.white));
					new_takeMoney.setClickable(false);
					new_grossmargin.setClickable(false);
					new_performance.setClickable(false);
					salefee_layout.setVisibility(View.VISIBLE);
					resultCode = 3;
				} else {
					salefee_layout.setVisibility(View.GONE);
					new_takeMoney.setClickable(true);
					new_grossmargin.setClickable(true);
					new_performance.setClickable(true);
					new_salefee.setTag("0");
					new_salefee.setBackgroundColor(getResources().getColor(
							R.color.bgcolor_gray));
					new_salefee.setTextColor(getResources().getColor(
							R.color.condition_text_color));
				}
			} else if (v.getId() == R.id.show_condition_setting_new_performance) {
				if (new_performance.getTag().equals("0")) {
					new_performance.setBackgroundColor(getResources().getColor(
							R.color.bgcolor_orange));
					new_performance.setTag(Integer.valueOf(1));
					new_performance.setTextColor(getResources().getColor(
							R.color.white));
					new_takeMoney.setClickable(false);
					new_grossmargin.setClickable(false);
					new_salefee.setClickable(false);
					performance_layout.setVisibility(View.VISIBLE);
					resultCode = 4;
				} else {
					performance_layout.setVisibility(View.GONE);
					new_takeMoney.setClickable(true);
					new_grossmargin.setClickable(true);
					new_salefee.setClickable(true);
					new_performance.setTag("0");
					new_performance.setBackgroundColor(getResources().getColor(
							R.color.bgcolor_gray));
					new_performance.setTextColor(getResources().getColor(
							R.color.condition_text_color));
				}
			}
		}

	}
}
