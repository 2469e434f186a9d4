package veltatia.salewell.pages;

import android.app.Activity;
import android.content.ContentValues;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.List;

import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.pages.sql.Warehouse;

/**
 * Loads the attributes and stock of the product chosen in PurchaseNew into its setting block: one
 * line "name: value" per attribute of the variant (pb_attrkeyN / pb_attrvalN of the detail), then
 * the front and back stock of the product code, read on a worker thread.
 */
public class PurchaseProductLoading {
	private Activity mActivity;
	private ContentValues mDetail;
	private LinearLayout vLayout;
	private boolean isCancel = false;

	public PurchaseProductLoading(Activity activity, ContentValues detail) {
		mActivity = activity;
		mDetail = detail;
	}

	public void setLayout(LinearLayout layout) {
		vLayout = layout;
	}

	public void load() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				DatabaseHelper dh = new DatabaseHelper(mActivity);
				final List<ContentValues> ware = Warehouse.queryWareByProdcode(dh.getDb(), mDetail.getAsString("pd_prodcode"));
				dh.getDb().close();
				dh.close();
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!isCancel && vLayout != null) show(ware);
					}
				});
			}
		}).start();
	}

	private void show(List<ContentValues> ware) {
		vLayout.removeAllViews();
		for (int i = 1; i <= 6; i++) {
			String key = mDetail.getAsString("pb_attrkey" + i);
			if (key != null && key.length() > 0) {
				addLine(key + ": " + mDetail.getAsString("pb_attrval" + i));
			}
		}
		DecimalFormat f = new DecimalFormat("0.###");
		double front = ware.size() > 0 && ware.get(0).getAsDouble("reserve") != null ? ware.get(0).getAsDouble("reserve") : 0;
		double back = ware.size() > 0 && ware.get(0).getAsDouble("whreserve") != null ? ware.get(0).getAsDouble("whreserve") : 0;
		addLine(mActivity.getString(R.string.purchaseNew_stock, f.format(front), f.format(back)));
	}

	private void addLine(String text) {
		TextView line = new TextView(mActivity);
		line.setText(text);
		vLayout.addView(line);
	}

	public void cancel() {
		isCancel = true;
	}
}
