/*
 * Shows every line of the sales order Returns loaded, with what is left of each and its refund,
 * and offers all of it for return through ReturnsProduct's flow. initView fills the order number,
 * the total refund and a list that reads mLeft and Returns.Data from index 1, so slot 0 is never
 * shown as a line; amounts hands that flow a copy of mLeft, or null when nothing is left.
 */
package veltatia.salewell.pages;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import veltatia.salewell.libs.DoubleMethod;
import veltatia.salewell.libs.Function;

/**
 * Returns the whole sales order that Returns loaded: every line with what is left of it and its
 * refund, recorded as one return order the way ReturnsProduct records one line.
 */
public class ReturnsProductAll extends ReturnsProduct {
	public static final String TAG = "ReturnsProductAll";
	public static int PAGE_WIDTH = 615;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.returns_product_all, container, false);
	}

	@Override
	protected void initView() {
		final String sign = getString(R.string.tv_money_sign);
		ListView list = (ListView) getActivity().findViewById(R.id.returnsProductAll_list);
		vAnchor = list;
		((TextView) getActivity().findViewById(R.id.returnsProductAll_orderid)).setText(mOrderid);
		double fee = 0;
		// Adds up refund for each line's whole remainder, starting at 1 like the list: left of {_,
		// 2, 0, 1} adds refund(1, 2), refund(2, 0) and refund(3, 1).
		for (int i = 1; i < mLeft.length; i++) {
			fee = DoubleMethod.add(fee, refund(i, mLeft[i]));
		}
		((TextView) getActivity().findViewById(R.id.returnsProductAll_fee)).setText(sign + " " + formatDouble(fee));
		list.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				// One row per order line, since slot 0 is skipped; an mLeft of length 1 gives an
				// empty list.
				return mLeft.length - 1;
			}

			@Override
			public Object getItem(int position) {
				return Returns.Data.get(position + 1);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			// A recycled row is reused when given; each row shows code, name, amount left, selling
			// price, the refund of one unit and the refund of all that is left, that last matching
			// the line's term in the header fee.
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_detail_item, null);
				}
				// Row 0 is the order's first line, at index 1 of Returns.Data.
				ContentValues line = Returns.Data.get(position + 1);
				((TextView) convertView.findViewById(R.id.orderDetailItem_prodcode)).setText(line.getAsString("sd_prodcode"));
				((TextView) convertView.findViewById(R.id.orderDetailItem_prodname)).setText(line.getAsString("sd_prodname"));
				((TextView) convertView.findViewById(R.id.orderDetailItem_count)).setText(Function.getFormatAmount(mLeft[position + 1]));
				((TextView) convertView.findViewById(R.id.orderDetialItem_fixprice)).setText(sign + " " + formatDouble(line.getAsDouble("sd_sellprice")));
				((TextView) convertView.findViewById(R.id.orderDetailItem_wholeprice)).setText(sign + formatDouble(refund(position + 1, 1)));
				((TextView) convertView.findViewById(R.id.orderDetailItem_account)).setText(sign + formatDouble(refund(position + 1, mLeft[position + 1])));
				return convertView;
			}
		});
	}

	/**
	 * All that is left of every line; null, after saying so, when the order is returned already.
	 */
	@Override
	protected double[] amounts() {
		// One positive amount, slot 0 included, is enough to offer the whole order; the clone
		// keeps the caller's changes off mLeft, which the list and the fee read.
		for (double left : mLeft) {
			if (left > 0) {
				return mLeft.clone();
			}
		}
		showPrompt("该订单商品已全部退货");
		return null;
	}

	@Override
	public void onTitle() {
		// The title is set only while the view still exists.
		if (!isDestroy) {
			((TextView) getActivity().findViewById(R.id.windowTop_center)).setText(R.string.returnsProductAll_title);
		}
	}

	@Override
	public String getClassName() {
		return TAG;
	}
}
