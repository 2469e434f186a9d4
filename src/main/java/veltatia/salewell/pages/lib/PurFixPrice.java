/*
 * Keeps the purchase-price panel's input views and converts between them and stored ContentValues.
 * The constructor inflates the layout and finds every field at once, so all setters and getters
 * work right after construction. A caller fills the panel with one of the two fill methods and
 * lets the user edit it. It should then check hasNotInput before reading the numeric getters,
 * because those return fallback values instead of failing on bad text.
 */
package veltatia.salewell.pages.lib;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import veltatia.salewell.libs.ValidData;
import veltatia.salewell.pages.R;

/**
 * The price inputs of the purchase form: purchase price, count and date, and the product's sell
 * price and discount (a percent, 85 for 0.85). Tapping the date opens a date picker; the date
 * reads as the app's pickers write it, "yyyy年MM月dd日", the form Purchase turns into pp_buydate.
 */
public class PurFixPrice extends ViewModle {
	private static final String DATE_FORMAT = "yyyy年MM月dd日";
	private EditText vBuyPrice, vBuyAmount, vSellPrice, vDiscount;
	private TextView vDate;
	/**
	 * Only held for the caller through getSn and setSn; nothing in this class reads it.
	 */
	private String mSn;

	public PurFixPrice(Activity act) {
		super(act);
		initView();
	}

	@Override
	protected void initView() {
		// The layout is inflated without a parent. The panel is attached elsewhere through
		// vLayout.
		vLayout = (RelativeLayout) mActivity.getLayoutInflater().inflate(R.layout.lib_pur_fixprice, null);
		vBuyPrice = (EditText) vLayout.findViewById(R.id.purFixPrice_buyprice);
		vBuyAmount = (EditText) vLayout.findViewById(R.id.purFixPrice_buyamount);
		vSellPrice = (EditText) vLayout.findViewById(R.id.purFixPrice_sellprice);
		vDiscount = (EditText) vLayout.findViewById(R.id.purFixPrice_discount);
		vDate = (TextView) vLayout.findViewById(R.id.purFixPrice_date);
		vDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar c = Calendar.getInstance();
				try {
					// An empty or unparsable date throws ParseException, which is caught. The
					// Calendar then keeps the current time, so the picker opens on today.
					c.setTime(new SimpleDateFormat(DATE_FORMAT, Locale.CHINA).parse(getTextViewDate()));
				} catch (java.text.ParseException e) {
					e.printStackTrace();
				}
				new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int month, int day) {
						// DatePicker months count from zero, so month 0 is written as "01". The
						// text must match DATE_FORMAT, or the next tap cannot parse it back.
						vDate.setText(String.format(Locale.CHINA, "%04d年%02d月%02d日", year, month + 1, day));
					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
	}

	private static String text(EditText v) {
		return v.getText().toString().trim();
	}

	private static String num(Double d) {
		// Drops trailing zeros: 12.5 shows as "12.5", 3.0 as "3", and null as an empty field.
		return d == null ? "" : new DecimalFormat("0.###").format(d);
	}

	public void setSystemDate() {
		vDate.setText(new SimpleDateFormat(DATE_FORMAT, Locale.CHINA).format(new Date()));
	}

	/** A product not added yet: empty purchase fields, today, and its stored sell price and discount. */
	public void setViewDataFromMDetail(ContentValues productDetail) {
		vBuyPrice.setText("");
		vBuyAmount.setText("");
		setSystemDate();
		Double price = productDetail.getAsDouble("pd_sellprice");
		// Always shows two decimals, so 8.5 is written as "8.50".
		vSellPrice.setText(price == null ? "" : new DecimalFormat("0.00").format(price));
		Double rate = productDetail.getAsDouble("pd_discount");
		// The stored rate is scaled to a percent, so 0.85 becomes "85". With no rate the field
		// shows "100", meaning no discount.
		vDiscount.setText(rate == null ? "100" : "" + Math.round(rate * 100));
	}

	/** A product added before: the values entered then. */
	public void setViewValuesFromPRODUCT_MAP(ContentValues saved) {
		vBuyPrice.setText(num(saved.getAsDouble("pp_buyprice")));
		vBuyAmount.setText(num(saved.getAsDouble("pp_buyamount")));
		vDate.setText(saved.getAsString("pp_buydate"));
		vSellPrice.setText(num(saved.getAsDouble("pd_sellprice")));
		// The saved discount is shown as stored, without the ×100 scaling used when loading
		// product details.
		vDiscount.setText(num(saved.getAsDouble("pd_discount")));
	}

	public String getSn() {
		return mSn;
	}

	public void setSn(String prodsn) {
		mSn = prodsn;
	}

	/** Null when every field holds a valid value, otherwise the message. */
	public String hasNotInput() {
		if (!ValidData.validPrice(text(vBuyPrice))) {
			return "请输入正确的进货价，最多两位小数。";
		}
		// The count must pass validInt, and also validAmount through getDoublePurchaseCount, which
		// returns 0 on failure. Zero and failed parses are therefore both rejected.
		if (!ValidData.validInt(text(vBuyAmount)) || getDoublePurchaseCount() <= 0) {
			return "请输入正确的进货数量。";
		}
		// This only checks that a date exists; the picker is the only writer of the text.
		if (getTextViewDate().equals("")) {
			return "请选择进货日期。";
		}
		if (!ValidData.validPrice(text(vSellPrice))) {
			return "请输入正确的售价，最多两位小数。";
		}
		if (!ValidData.validPercent(text(vDiscount))) {
			return "折扣请输入1到100的整数。";
		}
		return null;
	}

	public double getDoublePurchasePrice() {
		// Returns 0 for invalid text instead of throwing, so only a passing hasNotInput makes 0 a
		// real entry.
		return ValidData.validPrice(text(vBuyPrice)) ? Double.parseDouble(text(vBuyPrice)) : 0;
	}

	public double getDoublePurchaseCount() {
		return ValidData.validAmount(text(vBuyAmount)) ? Double.parseDouble(text(vBuyAmount)) : 0;
	}

	public String getTextViewDate() {
		return vDate.getText().toString().trim();
	}

	public double getDoubleFixedPrice() {
		return ValidData.validPrice(text(vSellPrice)) ? Double.parseDouble(text(vSellPrice)) : 0;
	}

	public int getPercentDiscount() {
		// Invalid text falls back to 100, meaning no discount.
		return ValidData.validPercent(text(vDiscount)) ? Integer.parseInt(text(vDiscount)) : 100;
	}
}
