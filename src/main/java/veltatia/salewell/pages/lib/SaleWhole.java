package veltatia.salewell.pages.lib;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;

import veltatia.salewell.libs.ValidData;
import veltatia.salewell.pages.R;

/**
 * The on-sale switch and the wholesale price and amount of the product new and edit pages; the
 * wholesale inputs show only while wholesale is on.
 */
public class SaleWhole extends ViewModle {
	private CheckBox vSale, vWhole;
	private EditText vPrice, vNum;

	public SaleWhole(Activity act) {
		super(act);
		initView();
	}

	@Override
	protected void initView() {
		vLayout = (RelativeLayout) mActivity.getLayoutInflater().inflate(R.layout.lib_sale_whole, null);
		vSale = (CheckBox) vLayout.findViewById(R.id.saleWhole_sale);
		vWhole = (CheckBox) vLayout.findViewById(R.id.saleWhole_whole);
		vPrice = (EditText) vLayout.findViewById(R.id.saleWhole_price);
		vNum = (EditText) vLayout.findViewById(R.id.saleWhole_num);
		vWhole.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				vLayout.findViewById(R.id.saleWhole_whole_inputs).setVisibility(checked ? View.VISIBLE : View.GONE);
			}
		});
	}

	public void setIsSale(boolean sale) {
		vSale.setChecked(sale);
	}

	public boolean getIsSale() {
		return vSale.isChecked();
	}

	public boolean getIsWhole() {
		return vWhole.isChecked();
	}

	/** 0 unless wholesale is on. */
	public double getDoubleWholePrice() {
		String s = vPrice.getText().toString().trim();
		return getIsWhole() && ValidData.validPrice(s) ? Double.parseDouble(s) : 0;
	}

	/** 0 unless wholesale is on. */
	public double getDoubleWholeNum() {
		String s = vNum.getText().toString().trim();
		return getIsWhole() && ValidData.validAmount(s) ? Double.parseDouble(s) : 0;
	}

	/** Null when valid; wholesale needs a price and a positive amount. */
	public String validInput() {
		if (!getIsWhole()) {
			return null;
		}
		if (getDoubleWholePrice() <= 0) {
			return "请输入正确的批发价，最多两位小数。";
		}
		if (getDoubleWholeNum() <= 0) {
			return "请输入正确的起批数量。";
		}
		return null;
	}
}
