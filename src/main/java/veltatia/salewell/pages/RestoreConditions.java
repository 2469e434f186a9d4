/*
 * Lets the user pick which sales-report fields are selected by toggling a grid of text tiles, and
 * returns the choice only when exactly four are picked. The incoming selection arrives as the
 * "choosed" string-list extra and is shown by painting matching tiles orange. Each tile's tag
 * records its state, with 1 for selected and 0 or null for unselected. One click listener flips a
 * tile's colour and tag. On save it rebuilds the public static list mm from the tags, checks the
 * count, then sets a result and finishes.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class RestoreConditions extends Activity {
	private LinearLayout ll_back, ll_down;
	private TextView tv_takeMoney, tv_orignalMoney, tv_total, tv_style, tv_color,
			tv_saleNumber, tv_saleMoney, tv_size, tv_title, tv_name,tv_warehouse;
	private Toast mToast;
	private Context mContext;
	/**
	 * Holds selection keys such as "total" or "warehouse". It is seeded from the intent and
	 * replaced by getChoose on save; being public static, it keeps the last saved list after this
	 * activity finishes.
	 */
	public static  ArrayList<String> mm = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conditionforscreen);
		Log.e("QQ", this.getIntent().getStringArrayListExtra("choosed")
				.toString());
		mm = new ArrayList<String>();
		mm.clear();
		// mm must be assigned before initView runs, because initView ends by calling
		// handldChoosed, which reads it.
		mm = this.getIntent().getStringArrayListExtra("choosed");
		initView();
		mContext = getApplicationContext();
	}

	private void initView() {
		tv_title = (TextView) findViewById(R.id.pur_window_title);
		tv_title.setText(getResources().getString(R.string.restore_view_title_choice));
		tv_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_xlarge));
		tv_total = (TextView) findViewById(R.id.conditions_total);
		tv_takeMoney = (TextView) findViewById(R.id.conditions_fee);
		tv_orignalMoney = (TextView) findViewById(R.id.conditions_diao);
		tv_style = (TextView) findViewById(R.id.conditions_style);
		tv_color = (TextView) findViewById(R.id.conditions_color);
		tv_saleNumber = (TextView) findViewById(R.id.conditions_saleNumber);
		tv_size = (TextView) findViewById(R.id.conditions_size);
		tv_name = (TextView) findViewById(R.id.conditions_name);
		tv_saleMoney = (TextView) findViewById(R.id.conditions_salefee);
		tv_warehouse = (TextView) findViewById(R.id.conditions_warehouse);
		tv_warehouse.setClickable(true);
		tv_warehouse.setOnClickListener(new _clicks());
		tv_name.setClickable(true);
		tv_name.setOnClickListener(new _clicks());
		tv_total.setOnClickListener(new _clicks());
		tv_takeMoney.setOnClickListener(new _clicks());
		tv_orignalMoney.setOnClickListener(new _clicks());
		tv_style.setOnClickListener(new _clicks());
		tv_color.setOnClickListener(new _clicks());
		tv_saleNumber.setOnClickListener(new _clicks());
		tv_saleMoney.setOnClickListener(new _clicks());
		tv_size.setOnClickListener(new _clicks());
		ll_back = (LinearLayout) findViewById(R.id.pur_window_back);
		ll_down = (LinearLayout) findViewById(R.id.pur_window_save);
		ll_back.setOnClickListener(new _clicks());
		ll_down.setOnClickListener(new _clicks());
		handldChoosed();
	}

	/**
	 * A key that is not in mm leaves its tile with a null tag, which setBackGroundColor and
	 * getChoose treat the same as unselected.
	 */
	private void handldChoosed() {
		if (mm.contains("total")) {
			setChoose(tv_total);
		}
		if (mm.contains("takeMoney")) {
			setChoose(tv_takeMoney);
		}
		if (mm.contains("orignalMoney")) {
			setChoose(tv_orignalMoney);
		}
		if (mm.contains("style")) {
			setChoose(tv_style);
		}
		if (mm.contains("color")) {
			setChoose(tv_color);
		}
		if (mm.contains("saleNumber")) {
			setChoose(tv_saleNumber);
		}
		if (mm.contains("size")) {
			setChoose(tv_size);
		}
		if (mm.contains("name")) {
			setChoose(tv_name);
		}
		if (mm.contains("saleMoney")) {
			setChoose(tv_saleMoney);
		}
		if(mm.contains("warehouse")){
			setChoose(tv_warehouse);		}

	}

	/**
	 * Integer 1 is the selected marker; it is read back elsewhere by comparing the tag's
	 * toString() with "1".
	 */
	private void setChoose(TextView v) {
		v.setBackgroundColor(getResources().getColor(R.color.bgcolor_orange));
		v.setTextColor(Color.WHITE);
		v.setTag(1);
	}

	/**
	 * Acts as a toggle. A tile tagged 1 goes gray with tag 0; a tile with tag 0 or null goes
	 * orange with tag 1.
	 */
	private void setBackGroundColor(TextView v) {
		if ((v.getTag() != null) && v.getTag().toString().equals("1")) {
			v.setBackgroundColor(getResources().getColor(R.color.bgcolor_gray));
			v.setTextColor(getResources().getColor(R.color.condition_text_color));
			v.setTag(0);
		} else {
			v.setBackgroundColor(getResources().getColor(R.color.bgcolor_orange));
			v.setTextColor(Color.WHITE);
			v.setTag(1);
		}
	}

	/**
	 * Rebuilds mm in this fixed tile order, not in click order. Tapping name, total, color and
	 * style in that sequence saves [total, color, style, name].
	 */
	private void getChoose() {
		mm = new ArrayList<String>();
		if ((tv_total.getTag() != null) && tv_total.getTag().toString().equals("1")) {
			mm.add("total");
		}
		if ((tv_takeMoney.getTag() != null)	&& tv_takeMoney.getTag().toString().equals("1")) {
			mm.add("takeMoney");
		}
		if ((tv_orignalMoney.getTag() != null) && tv_orignalMoney.getTag().toString().equals("1")) {
			mm.add("orignalMoney");
		}
		if ((tv_style.getTag() != null) && tv_style.getTag().toString().equals("1")) {
			mm.add("style");
		}
		if ((tv_color.getTag() != null) && tv_color.getTag().toString().equals("1")) {
			mm.add("color");
		}
		if ((tv_saleNumber.getTag() != null) && tv_saleNumber.getTag().toString().equals("1")) {
			mm.add("saleNumber");
		}
		if ((tv_saleMoney.getTag() != null) && tv_saleMoney.getTag().toString().equals("1")) {
			mm.add("saleMoney");
		}
		if ((tv_size.getTag() != null) && tv_size.getTag().toString().equals("1")) {
			mm.add("size");
		}
		if ((tv_name.getTag() != null) && tv_name.getTag().toString().equals("1")) {
			mm.add("name");
		}
		if ((tv_warehouse.getTag() != null) && tv_warehouse.getTag().toString().equals("1")) {
			mm.add("warehouse");
		}
		System.out.println(mm.toString());
	}

	/**
	 * Cancels the previous toast first, so repeated save taps replace the message instead of
	 * queuing copies.
	 */
	private void showToast(String title)
	{			
		if (mToast instanceof Toast) {
			mToast.cancel();
		}
		mToast = Toast.makeText(mContext, title, Toast.LENGTH_SHORT);
		mToast.setGravity(Gravity.CENTER, 0, 0);
		mToast.show();
	}

	/**
	 * Every tile, back and save view gets its own instance. All instances dispatch on the clicked
	 * view's id and change the outer activity's tiles and mm.
	 */
	private class _clicks implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.conditions_total) {
				setBackGroundColor(tv_total);
			} else if (v.getId() == R.id.conditions_fee) {
				setBackGroundColor(tv_takeMoney);
			} else if (v.getId() == R.id.conditions_diao) {
				setBackGroundColor(tv_orignalMoney);
			} else if (v.getId() == R.id.conditions_style) {
				setBackGroundColor(tv_style);
			} else if (v.getId() == R.id.conditions_color) {
				setBackGroundColor(tv_color);
			} else if (v.getId() == R.id.conditions_saleNumber) {
				setBackGroundColor(tv_saleNumber);
			} else if (v.getId() == R.id.conditions_salefee) {
				setBackGroundColor(tv_saleMoney);
			} else if (v.getId() == R.id.conditions_size) {
				setBackGroundColor(tv_size);
			} else if (v.getId() == R.id.pur_window_back) {
				finish();
			} else if (v.getId() == R.id.pur_window_save) {
				getChoose();
				// Only an exact count of four is accepted. With three or five selected, a centered
				// toast is shown and the screen stays open with mm already overwritten.
				if (mm.size() != 4) {
					showToast("只能选择4个!");
				} else {
					// Result code 5 is set before finish(), and mm holds the four keys in
					// getChoose's order.
					setResult(5);
					finish();
				}
			} else if (v.getId() == R.id.conditions_name) {
				setBackGroundColor(tv_name);
			} else if (v.getId() == R.id.conditions_warehouse) {
				setBackGroundColor(tv_warehouse);
			}
		}
	}
}
