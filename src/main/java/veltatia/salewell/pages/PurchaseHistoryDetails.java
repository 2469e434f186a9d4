/*
 * Lists the lines of one purchase and their total, and opens the page that appends a line.
 * onActivityCreated binds the views, shows the progress layout and posts a delayed message that
 * mDelay turns into queryList. queryList reads the lines on a worker thread, then on the UI thread
 * stores them in mList, sums the total and creates or refreshes ListAdapter, which reads mList
 * directly. onConfirmClick starts PurchaseAppendDetail for result _APPEND. onActivityResult
 * restores the top-bar listener and, on RESULT_OK, passes the result up and reloads.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.List;

import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.DoubleMethod;
import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.sql.ProductPurchase;

/**
 * The lines of one purchase (buy number PARAMS_BUYNO), opened from PurchasesHistory: product, buy
 * price, count, date and supplier of each line and the purchase's total. The top bar's append
 * button opens PurchaseAppendDetail on the same buy number; a line added there reloads the list and
 * is reported back to the history as RESULT_OK.
 */
public class PurchaseHistoryDetails extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {
	public static final String TAG = "PurchaseHistoryDetails";
	public static final String PARAMS_BUYNO = "veltatia.salewell.pages.PurchaseHistoryDetails.BUYNO";
	/**
	 * Handler message code and activity request code are separate channels, so both can be 1.
	 */
	private static final int DELAYRUN_WHAT_LIST = 1;
	private static final int _APPEND = 1;

	private String mBuyno = "";
	/**
	 * Shared with ListAdapter; it is replaced as a whole only on the UI thread, followed by
	 * notifyDataSetChanged.
	 */
	private List<ContentValues> mList;
	private RelativeLayout lProgress;
	private ListView vList;
	private TextView vBuyno, vTotal;
	private ListAdapter mAdapter;

	private void initDelay() {
		// The handler is made during onActivityCreated, and messages that arrive after destruction
		// do nothing.
		mDelay = new Handler() {
			public void handleMessage(Message msg) {
				if (!isDestroy && msg.what == DELAYRUN_WHAT_LIST) {
					queryList();
				}
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.purchase_history_details, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		if (getArguments() != null && getArguments().containsKey(PARAMS_BUYNO)) {
			mBuyno = getArguments().getString(PARAMS_BUYNO);
		}
		initDelay();
		lProgress = (RelativeLayout) getActivity().findViewById(R.id.purchaseHistoryDetails_progress);
		vList = (ListView) getActivity().findViewById(R.id.purchaseHistoryDetails_list);
		vBuyno = (TextView) getActivity().findViewById(R.id.purchaseHistoryDetails_buyno);
		vTotal = (TextView) getActivity().findViewById(R.id.purchaseHistoryDetails_total);
		vBuyno.setText(mBuyno);
		onTitle();
		// The progress layout stays visible until queryList's UI step hides it; the load starts
		// after DELAYRUN_TIME_DEFAULT.
		showProgress(true);
		setDelayMessage(DELAYRUN_WHAT_LIST, DELAYRUN_TIME_DEFAULT);
	}

	/**
	 * The progress layout and the list are never visible together.
	 */
	private void showProgress(boolean show) {
		lProgress.setVisibility(show ? View.VISIBLE : View.GONE);
		vList.setVisibility(show ? View.GONE : View.VISIBLE);
	}

	/**
	 * Reads the lines on a worker thread and shows them, with the sum of price times count, on the
	 * UI thread.
	 */
	private void queryList() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				DatabaseHelper dh = getDh();
				final List<ContentValues> list = ProductPurchase.queryByBuyno(dh.getDb(), mBuyno);
				dbDestory(dh);
				if (isDestroy) return;
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isDestroy) return;
						mList = list;
						// The total is summed with DoubleMethod: price 2.5 × count 4 plus price 2
						// × count 1.5 gives 10 + 3, shown as "￥13.00"; no lines gives "￥0.00".
						double total = 0;
						for (ContentValues cv : mList) {
							total = DoubleMethod.add(total, DoubleMethod.mul(cv.getAsDouble("pp_buyprice"), cv.getAsDouble("pp_buyamount")));
						}
						vTotal.setText("￥" + new DecimalFormat("0.00").format(total));
						showProgress(false);
						// The adapter is made once; later reloads only notify it, since it reads
						// mList itself.
						if (mAdapter == null) {
							mAdapter = new ListAdapter(getActivity());
							vList.setAdapter(mAdapter);
						} else {
							mAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		}).start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (isDestroy) return;
		// The append window took over the shared top-bar target; it comes back to this page.
		((WindowActivity) getActivity()).setTopActionListener(this);
		// Only a successful append reloads the list and marks this window's own result OK for
		// PurchasesHistory.
		if (requestCode == _APPEND && resultCode == Activity.RESULT_OK) {
			getActivity().setResult(Activity.RESULT_OK);
			queryList();
		}
	}

	@Override
	public void onBackClick() {
		// Back and close both just finish the window.
		onCloseClick();
	}

	/**
	 * 追加: opens PurchaseAppendDetail for this buy number.
	 */
	@Override
	public void onConfirmClick() {
		if (isDestroy) return;
		Bundle args = new Bundle();
		args.putString(PurchaseAppendDetail.PARAMS_BUYNO, mBuyno);
		Intent intent = new Intent(getActivity(), WindowActivity.class);
		intent.putExtra(WindowActivity.CLASS_KEY, PurchaseAppendDetail.TAG);
		intent.putExtra(WindowActivity.PARAMETER, args);
		// The request code lets onActivityResult tell this reply apart.
		startActivityForResult(intent, _APPEND);
		getActivity().overridePendingTransition(R.anim.goin_right, 0);
	}

	@Override
	public void onFinishClick() {
	}

	@Override
	public void onCloseClick() {
		if (isDestroy) return;
		getActivity().finish();
		getActivity().overridePendingTransition(0, R.anim.goout_right);
	}

	@Override
	public String getClassName() {
		return TAG;
	}

	@Override
	public void onTitle() {
		if (!isDestroy) {
			((TextView) getActivity().findViewById(R.id.windowTop_center)).setText(getResources().getString(R.string.purchaseHistoryDetails_title));
		}
	}

	public class ListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Zero until the first load sets mList, so an adapter made early shows an empty list.
			return mList != null ? mList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are inflated once and their views kept in a ViewHolder tag, so recycled rows
			// skip the findViewById calls.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.purchase_history_details_item, null);
				holder.vCode = (TextView) convertView.findViewById(R.id.purchaseHistoryDetailsItem_code);
				holder.vName = (TextView) convertView.findViewById(R.id.purchaseHistoryDetailsItem_name);
				holder.vPrice = (TextView) convertView.findViewById(R.id.purchaseHistoryDetailsItem_price);
				holder.vAmount = (TextView) convertView.findViewById(R.id.purchaseHistoryDetailsItem_amount);
				holder.vDate = (TextView) convertView.findViewById(R.id.purchaseHistoryDetailsItem_date);
				holder.vSupplier = (TextView) convertView.findViewById(R.id.purchaseHistoryDetailsItem_supplier);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ContentValues cv = mList.get(position);
			// The value is cut at its first space, so a date followed by a time shows only the
			// date; a value with no space, or one starting with a space, is shown whole.
			String date = cv.getAsString("pp_buydate") + "";
			holder.vCode.setText(cv.getAsString("pp_prodcode"));
			holder.vName.setText(cv.getAsString("pp_prodname"));
			holder.vPrice.setText("￥" + new DecimalFormat("0.00").format(cv.getAsDouble("pp_buyprice")));
			// The price always has two decimals; the count has up to three with trailing zeros
			// dropped, so 2.5 shows "2.5" and 3.0 shows "3".
			holder.vAmount.setText(new DecimalFormat("0.###").format(cv.getAsDouble("pp_buyamount")));
			holder.vDate.setText(date.indexOf(" ") > 0 ? date.substring(0, date.indexOf(" ")) : date);
			holder.vSupplier.setText(cv.getAsString("pp_supplier"));
			return convertView;
		}

		public final class ViewHolder {
			public TextView vCode, vName, vPrice, vAmount, vDate, vSupplier;
		}
	}
}
