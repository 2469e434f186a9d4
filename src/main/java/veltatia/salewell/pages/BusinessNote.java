/*
 * Settings screen for four business reminders: stock above an upper limit, stock below a lower
 * limit, hot sellers and slow sellers, the last two each with a date range. The call chain
 * onCreate, initCheckBox, initEdit, initValue binds the views and then loads saved values from
 * shared preferences on a worker thread. Those values are keyed per merchant and store. On save,
 * validSetting checks the inputs, and captureValues then runs on a worker thread to store the
 * values and count matching products with SQL. It also updates the static Config flags and
 * TitleBar.newsNumbers before the screen finishes. The four date labels share a static
 * DatePickerFragments dialog, which writes into whichever label checkTime last stored in the
 * static time field.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import veltatia.salewell.inc.Config;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.SharedPreferenceUtil;
import veltatia.salewell.pages.lib.LSToast;
import veltatia.salewell.pages.lib.Loading;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.sql.ProductSellOrder;

/**
 * 经营提醒
 */
public class BusinessNote extends Activity {
	/**
	 * Key prefixes for the stored settings; setNoticeShare and getNoticeShare append the merchant
	 * and store ids. The four count keys read back as -1 when unset, and the four date keys read
	 * back as an empty string.
	 */
	public static final String SHARE_RESTORE_UP = "BusinessNote.restoreUp_";
	public static final String SHARE_RESTORE_DOWN = "BusinessNote.restoreDown_";
	public static final String SHARE_SALE_HOT = "BusinessNote.saleHot_";
	public static final String SHARE_SALE_HOT_START = "BusinessNote.saleHotStart_";
	public static final String SHARE_SALE_HOT_END = "BusinessNote.saleHotEnd_";
	public static final String SHARE_SALE_COLD = "BusinessNote.saleCold_";
	public static final String SHARE_SALE_COLD_START = "BusinessNote.saleColdStart_";
	public static final String SHARE_SALE_COLD_END = "BusinessNote.saleColdEnd_";

	private LinearLayout windowSave;
	private LinearLayout windowBack;
	private LinearLayout hot_ll_time;
	private LinearLayout cold_ll_time;
	private LinearLayout hot_ll_range;
	private LinearLayout cold_ll_range;
	private TextView windowTitle;
	/**
	 * The date label that the next onDateSet writes to. It is static because DatePickerFragments
	 * is a static nested class with no reference to this activity.
	 */
	public static TextView time;
	public static String Time = null;
	private EditText et_warningUp;
	private EditText et_warningDown;
	private EditText et_sale_hot;
	private EditText et_sale_cold;
	private TextView tv_hotStart;
	private TextView tv_hotEnd;
	private TextView tv_coldStart;
	private TextView tv_coldEnd;

	private CheckBox cb_warningUp;
	private CheckBox cb_warningDown;
	private CheckBox cb_hot;
	private CheckBox cb_cold;

	private Prompt mPrompt;

	private InputMethodManager imm;

	private LSToast mToast;

	/**
	 * Created once and reused for every date label; checkTime dismisses it before showing it
	 * again.
	 */
	private DatePickerFragments newFragment = null;

	private Loading mLoading = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.business_note);

		// initCheckBox must run first: it finds the check boxes and then calls initEdit, which
		// calls initValue, whose UI runnable ticks those boxes.
		initCheckBox();

		// Used only by onTouchEvent; closeSoftInput fetches its own instance.
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
	}

	/**
	 * 
	 * @Title: initEdit
	 * @Description: 初始化EditText
	 * @return void
	 */
	private void initEdit() {
		// Restore Note Up & Down
		et_warningUp = (EditText) this.findViewById(R.id.restore_note_warning_up);
		et_warningDown = (EditText) this.findViewById(R.id.restore_note_warning_down);
		// Hot & Cold
		et_sale_hot = (EditText) this.findViewById(R.id.restore_note_grater_than);
		et_sale_cold = (EditText) this.findViewById(R.id.restore_note_smaller_than);

		tv_hotStart = (TextView) this.findViewById(R.id.note_hot_start);
		tv_hotEnd = (TextView) this.findViewById(R.id.note_hot_end);
		tv_coldStart = (TextView) this.findViewById(R.id.note_cold_start);
		tv_coldEnd = (TextView) this.findViewById(R.id.note_cold_end);

		tv_hotStart.setClickable(true);
		tv_hotEnd.setClickable(true);
		tv_coldStart.setClickable(true);
		tv_coldEnd.setClickable(true);
		// Each view gets its own _clicks instance, but every instance dispatches on the view id,
		// so they behave the same.
		tv_hotStart.setOnClickListener(new _clicks());
		tv_hotEnd.setOnClickListener(new _clicks());
		tv_coldStart.setOnClickListener(new _clicks());
		tv_coldEnd.setOnClickListener(new _clicks());

		windowSave = (LinearLayout) findViewById(R.id.pur_window_save);
		windowBack = (LinearLayout) findViewById(R.id.pur_window_back);

		windowSave.setClickable(true);
		windowBack.setClickable(true);
		windowSave.setOnClickListener(new _clicks());
		windowBack.setOnClickListener(new _clicks());

		windowTitle = (TextView) findViewById(R.id.pur_window_title);

		// 页面文字
		windowTitle.setText(this.getResources().getString(R.string.restore_note_setting));
		windowTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.text_size_xlarge));

		hot_ll_time = (LinearLayout) this.findViewById(R.id.note_hot_time);
		cold_ll_time = (LinearLayout) this.findViewById(R.id.note_cold_time);
		hot_ll_range = (LinearLayout) this.findViewById(R.id.note_hot_range);
		cold_ll_range = (LinearLayout) this.findViewById(R.id.note_cold_range);

		hot_ll_time.setClickable(true);
		cold_ll_time.setClickable(true);
		hot_ll_range.setClickable(true);
		cold_ll_range.setClickable(true);

		// Both date/range sections start hidden; initValue or a check box click shows them again.
		hidHot();
		hidCold();

		this.initValue();
	}

	/**
	 * 
	 * @Title: initValue
	 * @Description: 展示设置值
	 * @return void
	 */
	private void initValue() {
		new Thread() {
			@Override
			public void run() {
				// Preferences are read off the UI thread, and the views are filled only inside
				// runOnUiThread. A stored value of -1 means the reminder is off, so only values of
				// 0 or more tick the box and fill the field.
				final int up = (Integer) getNoticeShare(BusinessNote.this, SHARE_RESTORE_UP);
				Log.e("up", up + "");
				final int down = (Integer) getNoticeShare(BusinessNote.this, SHARE_RESTORE_DOWN);
				Log.e("down", down + "");
				final int hot = (Integer) getNoticeShare(BusinessNote.this, SHARE_SALE_HOT);
				final String hotStart = (String) getNoticeShare(BusinessNote.this, SHARE_SALE_HOT_START);
				final String hotEnd = (String) getNoticeShare(BusinessNote.this, SHARE_SALE_HOT_END);
				Log.e("hot + hotStart + hotEnd", hot + " + " + hotStart + " + " + hotEnd);
				final int cold = (Integer) getNoticeShare(BusinessNote.this, SHARE_SALE_COLD);
				final String coldStart = (String) getNoticeShare(BusinessNote.this, SHARE_SALE_COLD_START);
				final String coldEnd = (String) getNoticeShare(BusinessNote.this, SHARE_SALE_COLD_END);
				Log.e("cold + coldStart + coldEnd", cold + " + " + coldStart + " + " + coldEnd);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (up >= 0) {
							cb_warningUp.setChecked(true);
							et_warningUp.setText(up + "");
						}
						if (down >= 0) {
							cb_warningDown.setChecked(true);
							et_warningDown.setText(down + "");
						}
						if (hot >= 0) {
							// The section has to be made visible here because initEdit hid it
							// before this runnable ran.
							showHot();
							cb_hot.setChecked(true);
							et_sale_hot.setText(hot + "");
							tv_hotStart.setText(hotStart + "");
							tv_hotEnd.setText(hotEnd + "");
						}
						if (cold >= 0) {
							showCold();
							cb_cold.setChecked(true);
							et_sale_cold.setText(cold + "");
							tv_coldStart.setText(coldStart + "");
							tv_coldEnd.setText(coldEnd + "");
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Each query opens its own helper and closes it with dbDestory once the row count has been
	 * read.
	 */
	private DatabaseHelper getDh() {
		return new DatabaseHelper(this);
	}

	/**
	 * Closes the database returned by getDb before closing the helper itself.
	 */
	private void dbDestory(DatabaseHelper dh) {
		dh.getDb().close();
		dh.close();
	}

	private void showTips(String mesg) {
		// The reference is kept so that onDestroy can cancel it.
		mToast = new LSToast(this, mesg, Toast.LENGTH_SHORT);
	}

	private void removeLoading() {
		// The instanceof test also fails on null. Clearing the field makes a second call do
		// nothing.
		if (this.mLoading instanceof Loading) {
			this.mLoading.dismiss();
			this.mLoading = null;
		}
	}

	/**
	 * 
	 * @Title: initCheckBox
	 * @Description: 初始化CheckBox
	 * @return void
	 */
	private void initCheckBox() {
		cb_warningUp = (CheckBox) findViewById(R.id.note_store_up);
		cb_warningDown = (CheckBox) findViewById(R.id.note_store_down);
		cb_hot = (CheckBox) findViewById(R.id.restore_note_hot);
		cb_cold = (CheckBox) findViewById(R.id.restore_note_cold);

		cb_cold.setOnClickListener(new _clicks());
		cb_hot.setOnClickListener(new _clicks());

		this.initEdit();
	}

	private void showHot() {
		hot_ll_time.setVisibility(LinearLayout.VISIBLE);
		hot_ll_range.setVisibility(LinearLayout.VISIBLE);
	}

	private void showCold() {
		cold_ll_time.setVisibility(LinearLayout.VISIBLE);
		cold_ll_range.setVisibility(LinearLayout.VISIBLE);
	}

	private void hidHot() {
		hot_ll_time.setVisibility(LinearLayout.GONE);
		hot_ll_range.setVisibility(LinearLayout.GONE);
	}

	private void hidCold() {
		cold_ll_time.setVisibility(LinearLayout.GONE);
		cold_ll_range.setVisibility(LinearLayout.GONE);
	}

	/**
	 * The number typed in one of the four threshold fields: positive integers only, otherwise -1.
	 */
	private int getRestoreInput(EditText input) {
		// Example: "12" returns 12. "0" and "007" return -1 because the pattern needs a first
		// digit from 1 to 9. "abc" and a value past the int range throw NumberFormatException and
		// also return -1. "+5" passes both checks and returns 5.
		String number = "" + input.getText().toString().trim();
		try {
			if (!number.equals("") && Integer.valueOf(number) >= 0) {
				if (number.matches("^[-+]{0,1}[1-9]\\d*$")) {
					return Integer.valueOf(number);
				}
			}
		} catch (NumberFormatException e) {
			return -1;
		}
		return -1;
	}

	private int getRestoreUpInput() {
		return getRestoreInput(et_warningUp);
	}

	private int getRestoreDownInput() {
		return getRestoreInput(et_warningDown);
	}

	private int getRestoreHotInput() {
		return getRestoreInput(et_sale_hot);
	}

	private int getRestoreColdInput() {
		return getRestoreInput(et_sale_cold);
	}

	private int getRestoreUpRecord(int up) {
		DatabaseHelper dh = getDh();
		// Adds the three reserve columns per product code and counts the products whose total is
		// at least up; the count is the cursor's row count.
		String sql = "select reserve as count_up from (select sum(wh_reserve+wh_freserve+wh_rreserve) as reserve " + "from DT_Warehouse group by wh_prodcode) where reserve >= " + up;
		Cursor cursor = dh.Select(sql);
		int count_up = cursor.getCount();

		cursor.close();
		dbDestory(dh);

		return count_up;
	}

	private int getRestoreDownRecord(int down) {
		DatabaseHelper dh = getDh();
		// Same per-product reserve total as getRestoreUpRecord, but it counts the products at or
		// below down.
		String sql = "select reserve as count_down from (select sum(wh_reserve+wh_freserve+wh_rreserve) as reserve " + "from DT_Warehouse group by wh_prodcode) where reserve <= " + down;
		Cursor cursor = dh.Select(sql);
		int count_down = cursor.getCount();

		cursor.close();
		dbDestory(dh);

		return count_down;
	}

	private int getCountCold(int cold, String start, String end) {
		DatabaseHelper dh = getDh();
		// Counts the products in DT_ProductDetail that are missing from the set selling at least
		// cold units in the range, so products with no sales at all count as slow. Example: with
		// cold 5, a product that sold 7 is left out, while one that sold 2 and one that sold
		// nothing give a count of 2.
		String sql = "SELECT pd_prodcode FROM DT_ProductDetail WHERE pd_prodcode NOT IN ";
		sql += "(SELECT sd_prodcode FROM (SELECT sd_prodcode,SUM(sd_sellamount) AS amount FROM DT_ProductSellOrder,DT_ProductSellOrderDetail ";
		sql += "WHERE so_orderid = sd_orderid AND (so_ordertype = " + ProductSellOrder.VALUE_ORDERTYPE_DEFAULT + " OR ";
		sql += "so_ordertype = " + ProductSellOrder.VALUE_ORDERTYPE_WHOLE + ") AND sd_state=200 AND ";
		// The yyyy-MM-dd labels are padded to the start and end of day, so both end dates are
		// included in full. Only the two order types and detail state 200 are summed.
		sql += "sd_addtime >= '" + start + " 00:00:00' AND ";
		sql += "sd_addtime <= '" + end + " 23:59:59' GROUP BY sd_prodcode) where amount >= " + cold + ")";

		Cursor cursor = dh.Select(sql);
		int amount = cursor.getCount();

		cursor.close();
		dbDestory(dh);

		return amount;
	}

	private int getCountHot(int hot, String start, String end) {
		DatabaseHelper dh = getDh();
		String sql = "select amount from (select sum(sd_sellamount) as amount from DT_productSellOrder," + "DT_productSellOrderDetail ";
		sql += "where so_orderid = sd_orderid AND (so_ordertype = " + ProductSellOrder.VALUE_ORDERTYPE_DEFAULT;
		sql += " OR so_ordertype = " + ProductSellOrder.VALUE_ORDERTYPE_WHOLE + ") AND sd_state=200 ";
		sql += "AND sd_addtime >= '" + start + " 00:00:00' AND sd_addtime <= '" + end + " 23:59:59' ";
		// Uses a strict greater-than, whereas the cold query excludes at greater-or-equal. With
		// both thresholds at 10, a product that sold exactly 10 counts as neither hot nor cold.
		sql += "group by sd_prodcode) where amount > " + hot;
		Cursor cursor = dh.Select(sql);

		int amount = cursor.getCount();

		cursor.close();
		dbDestory(dh);

		return amount;
	}

	private Boolean captureValues() {
		// Each of the four blocks follows the same rule. An already raised reminder is first taken
		// off TitleBar.newsNumbers, and it is added back only if the new count is above 0.
		// Example: flag set and newsNumbers 3 with a new count of 5 gives 2 and then 3 again. A
		// new count of 0 leaves 2 and clears the flag. This keeps each reminder counted at most
		// once.
		if (cb_warningUp.isChecked()) {
			int number = this.getRestoreUpInput();
			// The value is stored even when it is -1. Save only reaches here after validSetting
			// has passed, which rejects a ticked box with invalid input.
			this.setNoticeShare(SHARE_RESTORE_UP, number);
			if (number >= 0) {
				Config.restore_count_up = getRestoreUpRecord(number);
				Config.retcount_up = false;
			} else {
				Config.restore_count_up = -1;
				Config.retcount_up = true;
			}
			if (Config.newsOfRestoreUp == true) {
				TitleBar.newsNumbers--;
				Config.up = 0;
			}
			Config.newsOfRestoreUp = false;
			if (Config.restore_count_up > 0) {
				Config.newsOfRestoreUp = true;
				TitleBar.newsNumbers++;
				Config.up = number;
			}
		} else {
			if (Config.newsOfRestoreUp == true) {
				TitleBar.newsNumbers--;
				Config.up = 0;
			}
			Config.newsOfRestoreUp = false;
			Config.retcount_up = true;
			this.setNoticeShare(SHARE_RESTORE_UP, -1);
		}

		if (cb_warningDown.isChecked()) {
			int number = this.getRestoreDownInput();
			this.setNoticeShare(SHARE_RESTORE_DOWN, number);
			if (number >= 0) {
				Config.restore_count_down = getRestoreDownRecord(number);
				Config.retcount_down = false;
			} else {
				Config.restore_count_down = -1;
				Config.retcount_down = true;
			}
			if (Config.newsOfRestoreDown == true) {
				TitleBar.newsNumbers--;
				Config.down = 0;
			}
			Config.newsOfRestoreDown = false;
			if (Config.restore_count_down > 0) {
				Config.newsOfRestoreDown = true;
				TitleBar.newsNumbers++;
				Config.down = number;
			}
		} else {
			if (Config.newsOfRestoreDown == true) {
				TitleBar.newsNumbers--;
				Config.down = 0;
			}
			Config.newsOfRestoreDown = false;
			Config.retcount_down = true;
			this.setNoticeShare(SHARE_RESTORE_DOWN, -1);
		}

		if (cb_cold.isChecked()) {
			int number = this.getRestoreColdInput();
			String start = tv_coldStart.getText().toString().trim();
			String end = tv_coldEnd.getText().toString().trim();
			this.setNoticeShare(SHARE_SALE_COLD, number);
			this.setNoticeShare(SHARE_SALE_COLD_START, start);
			this.setNoticeShare(SHARE_SALE_COLD_END, end);
			if (number >= 0) {
				Config.sale_count_cold = getCountCold(number, start, end);
				Config.retcount_sale_cold = false;
			} else {
				Config.sale_count_cold = -1;
				Config.retcount_sale_cold = true;
			}
			if (Config.coldSale == true) {
				TitleBar.newsNumbers--;
				Config.cold = 0;
			}
			Config.coldSale = false;
			if (Config.sale_count_cold > 0) {
				Config.coldSale = true;
				TitleBar.newsNumbers++;
				Config.cold = number;
			}
		} else {
			if (Config.coldSale == true) {
				TitleBar.newsNumbers--;
				Config.cold = 0;
			}
			// The empty date strings stored below are what initValue reads back for a disabled
			// range.
			Config.coldSale = false;
			Config.retcount_sale_cold = true;
			this.setNoticeShare(SHARE_SALE_COLD, -1);
			this.setNoticeShare(SHARE_SALE_COLD_START, "");
			this.setNoticeShare(SHARE_SALE_COLD_END, "");
		}

		if (cb_hot.isChecked()) {
			int number = this.getRestoreHotInput();
			String start = tv_hotStart.getText().toString().trim();
			String end = tv_hotEnd.getText().toString().trim();
			this.setNoticeShare(SHARE_SALE_HOT, number);
			this.setNoticeShare(SHARE_SALE_HOT_START, start);
			this.setNoticeShare(SHARE_SALE_HOT_END, end);
			if (number >= 0) {
				Config.sale_count_hot = getCountHot(number, start, end);
				Config.retcount_sale_hot = false;
			} else {
				Config.sale_count_hot = -1;
				Config.retcount_sale_hot = true;
			}
			if (Config.hotSale == true) {
				TitleBar.newsNumbers--;
				Config.hot = 0;
			}
			Config.hotSale = false;
			if (Config.sale_count_hot > 0) {
				Config.hotSale = true;
				TitleBar.newsNumbers++;
				Config.hot = number;
			}
		} else {
			if (Config.hotSale == true) {
				TitleBar.newsNumbers--;
				Config.hot = 0;
			}
			Config.hotSale = false;
			Config.retcount_sale_hot = true;
			this.setNoticeShare(SHARE_SALE_HOT, -1);
			this.setNoticeShare(SHARE_SALE_HOT_START, "");
			this.setNoticeShare(SHARE_SALE_HOT_END, "");
		}

		// Every path returns true.
		return true;
	}

	/**
	 * Overloads Activity.setResult. It sends RESULT_OK with a boolean "result" extra, false from
	 * the back button and true after a save. Then it finishes with the right-slide exit animation.
	 */
	private void setResult(Boolean bool) {
		Intent intent = new Intent();
		intent.putExtra("result", bool);
		setResult(Activity.RESULT_OK, intent);
		this.finish();
		overridePendingTransition(0, R.anim.goout_right);
	}

	private boolean validSetting() {
		String mesg = "";
		// Checks run in the order upper, lower, hot, cold. The empty-message guard keeps only the
		// first failure, so the prompt shows one message.
		if (mesg.equals("") && this.cb_warningUp.isChecked() && this.getRestoreUpInput() < 0) {
			mesg = "请输入正确的上限数量";
		}
		if (mesg.equals("") && this.cb_warningDown.isChecked() && this.getRestoreDownInput() < 0) {
			mesg = "请输入正确的下限数量";
		}
		if (mesg.equals("") && this.cb_hot.isChecked() && this.getRestoreHotInput() < 0) {
			mesg = "请输入正确的热销提醒数量";
		}
		if (mesg.equals("") && this.cb_cold.isChecked() && this.getRestoreColdInput() < 0) {
			mesg = "请输入正确的滞销提醒数量";
		}

		if (mesg.equals("")) {
			return true;
		} else {
			this.mPrompt = new Prompt(this, windowSave).setSureButton(getResources().getString(R.string.close), null).setText(mesg).show();
			return false;
		}
	}

	/**
	 * 
	 * @Title: checkTime
	 * @Description: 设置显示时间或区间
	 * @return void
	 */
	private void checkTime(int id) {
		// Stores the tapped label in the static field so onDateSet knows which label to fill.
		time = (TextView) findViewById(id);

		// Any open dialog is dismissed before the same instance is shown again under the tag
		// "StartPicker".
		if (newFragment != null) {
			newFragment.dismiss();
		}
		if (newFragment == null) {
			newFragment = new DatePickerFragments();
		}
		newFragment.show(getFragmentManager(), "StartPicker");
	}

	public static int parseCursor(Cursor cursor) {
		int total = 0;
		// Reads every row and keeps the last row's "alls" value. It returns 0 when there are no
		// rows or no such column, and it closes the cursor.
		while (cursor.moveToNext()) {
			if (cursor.getColumnIndex("alls") != -1) {
				total = cursor.getInt(cursor.getColumnIndex("alls"));
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return total;
	}

	public static class DatePickerFragments extends DialogFragment implements DatePickerDialog.OnDateSetListener {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The picker opens on the current date each time.
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			String out = "";
			// DatePicker months start at 0, so 1 is added. Month index 2 and day 5 give "-03-05"
			// after the year.
			month += 1;
			if (time != null) {
				out = year + "-" + (month < 10 ? "0" : "") + month + "-" + (day < 10 ? "0" : "") + day;
				time.setText(out);
				Time = out;
			}
		}
	}

	/**
	 * 
	 * @Title: startIntent
	 * @Description: 转向提醒商品页面
	 * @return void
	 */
	public void startIntent() {
		// The extra is keyed by Main's class name plus ".class_key", with the value "RestoreList".
		Intent intent = new Intent(this, Main.class);
		intent.putExtra(Main.class.getName() + ".class_key", "RestoreList");
		startActivity(intent);
	}

	private Boolean setNoticeShare(final String key, final Object value) {
		SharedPreferenceUtil sp = new SharedPreferenceUtil(this);
		Bundle userInfo = UserAuth.getLoginInfo();
		// Suffixing the merchant and store ids keeps separate settings per store. Example:
		// merchant 12, store 3 gives "BusinessNote.restoreUp_12_3".
		String index = key + userInfo.get("merchantid") + "_" + userInfo.get("storeid");
		return sp.insert(index, value);
	}

	public static Object getNoticeShare(Context context, final String key) {
		SharedPreferenceUtil sp = new SharedPreferenceUtil(context);
		Bundle userInfo = UserAuth.getLoginInfo();
		String index = key + userInfo.get("merchantid") + "_" + userInfo.get("storeid");
		// The default depends on the key group. Count keys return an Integer, defaulting to -1,
		// and date keys return a String, defaulting to empty. The casts in initValue rely on these
		// types, and any other key gives "".
		if (key.equals(BusinessNote.SHARE_RESTORE_UP) || key.equals(BusinessNote.SHARE_RESTORE_DOWN) || key.equals(BusinessNote.SHARE_SALE_HOT)
				|| key.equals(BusinessNote.SHARE_SALE_COLD)) {
			return Integer.valueOf(sp.read(index, -1));
		} else if (key.equals(BusinessNote.SHARE_SALE_HOT_START) || key.equals(BusinessNote.SHARE_SALE_HOT_END) || key.equals(BusinessNote.SHARE_SALE_COLD_START)
				|| key.equals(BusinessNote.SHARE_SALE_COLD_END)) {
			return sp.read(index, "");
		} else {
			return "";
		}
	}

	/**
	 * 隐藏软键盘
	 */
	private void closeSoftInput() {
		// Both the focused view and its window token are checked first, because
		// hideSoftInputFromWindow needs a window token.
		if (this.getCurrentFocus() != null && this.getCurrentFocus().getWindowToken() != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * @Title: onTouchEvent
	 * @Description: 触碰页面关闭软键盘
	 * @param event
	 * @return 归父类处理
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 隐藏软键盘
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Activity.onTouchEvent only receives touches that no view consumed, so this hides the
			// keyboard on taps outside the inputs.
			if (this.getCurrentFocus() != null && this.getCurrentFocus().getWindowToken() != null) {
				imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}

		return super.onTouchEvent(event);
	}

	@Override
	protected void onDestroy() {
		// Dismisses any toast, prompt or loading window still open so none stay tied to the
		// destroyed activity.
		if (mToast != null)
			mToast.cancel();
		if (mPrompt != null)
			mPrompt.dismiss();
		this.removeLoading();
		super.onDestroy();
	}

	private class _clicks implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.pur_window_back) {
				setResult(false);
			} else if (v.getId() == R.id.pur_window_save) {
				closeSoftInput();
				// Validation and the prompt run on the UI thread. captureValues runs its database
				// queries on a worker thread, and the result is posted back to remove the loading
				// view and finish.
				if (validSetting()) {
					mLoading = new Loading(BusinessNote.this, windowSave);
					mLoading.setText("正在保存");
					mLoading.show();

					new Thread() {

						@Override
						public void run() {
							final Boolean result = captureValues();

							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									removeLoading();
									if (!result) {
										showTips("设定失败，未选中设定项或输入值不合法。");
									} else {
										setResult(result);
									}
								}
							});
						}

					}.start();
				}
			}

			else if (v.getId() == R.id.restore_note_hot) {
				// Ticking the box resets both dates to Function.getDateTime(1, null), replacing
				// any range that was shown. Unticking only hides the section; captureValues then
				// stores -1 and empty dates.
				if (cb_hot.isChecked()) {
					showHot();
					tv_hotStart.setText(Function.getDateTime(1, null));
					tv_hotEnd.setText(Function.getDateTime(1, null));
				} else {
					hidHot();
				}
			} else if (v.getId() == R.id.restore_note_cold) {
				if (cb_cold.isChecked()) {
					showCold();

					tv_coldStart.setText(Function.getDateTime(1, null));
					tv_coldEnd.setText(Function.getDateTime(1, null));
				} else {
					hidCold();
				}
			}

			// 热销开始
			else if (v.getId() == R.id.note_hot_start) {
				checkTime(R.id.note_hot_start);
				// 热销结束
			} else if (v.getId() == R.id.note_hot_end) {
				checkTime(R.id.note_hot_end);
				// 滞销开始
			} else if (v.getId() == R.id.note_cold_start) {
				checkTime(R.id.note_cold_start);
				// 滞销结束
			} else if (v.getId() == R.id.note_cold_end) {
				checkTime(R.id.note_cold_end);
			}
		}
	}
}
