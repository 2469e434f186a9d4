package veltatia.salewell.pages.lib;

import android.app.Activity;
import android.widget.EditText;
import android.widget.RelativeLayout;

import veltatia.salewell.libs.ValidData;
import veltatia.salewell.pages.R;

/**
 * Sell price and discount inputs of the product new and edit pages. An empty price means "not
 * priced"; the discount is typed as a percent and handed out as a rate (85 gives 0.85).
 */
public class Fixprice extends ViewModle {
	private EditText vPrice, vDiscount;
	private boolean isPriced;

	public Fixprice(Activity act) {
		super(act);
		initView();
	}

	@Override
	protected void initView() {
		vLayout = (RelativeLayout) mActivity.getLayoutInflater().inflate(R.layout.lib_fixprice, null);
		vPrice = (EditText) vLayout.findViewById(R.id.fixprice_price);
		vDiscount = (EditText) vLayout.findViewById(R.id.fixprice_discount);
	}

	public void setFixPrice(String price) {
		vPrice.setText(price);
		isPriced = !price.equals("");
	}

	public String getFixPrice() {
		return vPrice.getText().toString().trim();
	}

	public double getDoubleFixPrice() {
		return ValidData.validPrice(getFixPrice()) ? Double.parseDouble(getFixPrice()) : 0;
	}

	/** Shows the stored rate as a percent; null shows 100. */
	public void setDiscount(Double rate) {
		vDiscount.setText("" + (rate == null ? 100 : Math.round(rate * 100)));
	}

	/** The rate, 1 when the field is empty or invalid. */
	public double getDoubleDiscount() {
		String percent = vDiscount.getText().toString().trim();
		return ValidData.validPercent(percent) ? Integer.parseInt(percent) / 100.0 : 1;
	}

	/**
	 * Null when the input is valid, otherwise the message. On the edit page (isEdit) a product
	 * that has a price cannot be set back to not priced.
	 */
	public String validInput(Boolean isEdit) {
		if (!getFixPrice().equals("") && !ValidData.validPrice(getFixPrice())) {
			return "请输入正确的售价，最多两位小数。";
		}
		if (isEdit && isPriced && getFixPrice().equals("")) {
			return "已定价的商品请输入售价。";
		}
		String percent = vDiscount.getText().toString().trim();
		if (!percent.equals("") && !ValidData.validPercent(percent)) {
			return "折扣请输入1到100的整数。";
		}
		return null;
	}
}
