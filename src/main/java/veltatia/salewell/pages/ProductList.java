/*
 * Shows the store's products from the local database as a paged list, with a price-state filter
 * and a search by text, and opens the create and edit screens. onActivityCreated reads the filter
 * argument, builds the views and asks mDelay for the first load. reload starts asyncTask at offset
 * 0, and a pull-up starts it at the current row count. onPostExecute replaces or extends
 * mProdList, which ListAdapter reads directly. mFilter and mSearch are read by queryList on the
 * worker thread, so each query uses the values current when it runs.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import veltatia.salewell.inc.Config;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.sql.CheapType;
import veltatia.salewell.pages.sql.ProductDetail;

/**
 * 商品管理: the store's products, newest first and paged by pulling up, filtered by price state (all,
 * priced, unpriced) and searched by code or name. New opens ProductNew and a row ProductEdit, both in
 * WindowActivity; a saved change reloads the list. Main hands its intent extras in, whose "filter"
 * (Config._PM_FILTER_*) sets the first filter.
 */
public class ProductList extends BasicFragment {

	public static final String TAG = "ProductList";
	public static final String PARAMS_FILTER = "filter";

	/**
	 * Request codes for the create and edit screens; onActivityResult reloads only for these two.
	 */
	private static final int _RESULT_NEW = 1;						// 新增商品
	private static final int _RESULT_EDIT = 2;						// 编辑商品
	/**
	 * The only message code the handler built in initDelay acts on.
	 */
	private static final int DELAYRUN_WHAT_LIST = 1;				// 加载列表
	/**
	 * A page that comes back shorter than this ends paging, because pull-up is then disabled.
	 */
	private static final int PAGE_COUNT = 20;						// 每页条数

	private RelativeLayout lProgress;
	private PullToRefreshListView mPullToRefreshListView;
	private Button vProductFilter;
	private EditText vProductSearch;
	private Button vNew;
	/**
	 * Holds a window only while the drop-down is open; hideFilterWindow sets it back to null.
	 */
	private PopupWindow mFilterWindow = null;

	private ListAdapter mAdapter;
	/**
	 * Changed only in onPostExecute on the UI thread, and read directly by ListAdapter.
	 */
	private List<ContentValues> mProdList = new ArrayList<ContentValues>();	// 商品列表
	private int mFilter = Config._PM_FILTER_ALL;
	/**
	 * Set only by the search button and emptied when the search box is cleared; an empty value
	 * means no text filter.
	 */
	private String mSearch = "";									// 当前搜索

	/**
	 * 上拉加载下一页
	 */
	PullToRefreshBase.OnRefreshListener2<ListView> onListener2 = new PullToRefreshBase.OnRefreshListener2<ListView>() {
		// Pull-down is never enabled, because the mode is only ever PULL_FROM_END or DISABLED, so
		// this stays empty.
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		}

		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			// The next offset is the number of rows already loaded. For example, after two full
			// pages it is 40, so the query starts at row 40.
			new asyncTask().execute(mProdList.size());
		}
	};

	private void initDelay() {
		mDelay = new Handler() {
			public void handleMessage(Message msg) {
				// A message that arrives after the fragment is gone is dropped.
				if (!isDestroy && msg.what == DELAYRUN_WHAT_LIST) {
					reload();
				}
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.product_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		if (getArguments() != null && getArguments().containsKey(PARAMS_FILTER)) {
			mFilter = getArguments().getInt(PARAMS_FILTER);
		}
		// The handler must exist before the delayed message is sent. initView must come before
		// setFilter, which writes to vProductFilter.
		initDelay();
		initView();
		setFilter(mFilter);
		// The first load goes through mDelay with DELAYRUN_WHAT_LIST instead of calling reload
		// directly.
		setDelayMessage(DELAYRUN_WHAT_LIST, 100);
	}

	private void initView() {
		lProgress = (RelativeLayout) getActivity().findViewById(R.id.products_progress);
		vProductFilter = (Button) getActivity().findViewById(R.id.products_filter);
		vProductSearch = (EditText) getActivity().findViewById(R.id.products_search);
		vNew = (Button) getActivity().findViewById(R.id.products_new);
		mPullToRefreshListView = (PullToRefreshListView) getActivity().findViewById(R.id.products_list);
		mPullToRefreshListView.setOnRefreshListener(onListener2);
		// Pulling stays off until a full page arrives.
		mPullToRefreshListView.setMode(Mode.DISABLED);
		mAdapter = new ListAdapter(getActivity());
		mPullToRefreshListView.getRefreshableView().setAdapter(mAdapter);
		vProductFilter.setOnClickListener(new Clicks());
		vNew.setOnClickListener(new Clicks());
		getActivity().findViewById(R.id.products_search_btn).setOnClickListener(new Clicks());
		// Clearing the search box after a search shows the whole list again.
		vProductSearch.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void afterTextChanged(Editable s) {
				// Only clearing an active search reloads. A box holding only spaces counts as
				// empty, and clearing it with no search done changes nothing.
				if (s.toString().trim().equals("") && !mSearch.equals("")) {
					mSearch = "";
					reload();
				}
			}
		});
	}

	/**
	 * The spinner and the list are never visible together.
	 */
	private void showProgress() {
		lProgress.setVisibility(View.VISIBLE);
		mPullToRefreshListView.setVisibility(View.GONE);
	}

	private void hideProgress() {
		lProgress.setVisibility(View.GONE);
		mPullToRefreshListView.setVisibility(View.VISIBLE);
	}

	/**
	 * 从第一页重新加载
	 */
	private void reload() {
		// Loading always restarts at offset 0. The old rows stay on screen until the new page
		// replaces them.
		if (!isDestroy) {
			showProgress();
			new asyncTask().execute(0);
		}
	}

	private void setFilter(int filter) {
		mFilter = filter;
		// Any value other than FIX or UNFIX gets the "all" label.
		int name = filter == Config._PM_FILTER_FIX ? R.string.productList_filter_product_fix
				: filter == Config._PM_FILTER_UNFIX ? R.string.productList_filter_product_unfix : R.string.productList_filter_product_all;
		vProductFilter.setTag(filter);
		vProductFilter.setText(getResources().getString(name));
	}

	/**
	 * 筛选下拉框, the current filter in orange
	 */
	private void showFilterWindow() {
		LinearLayout spinner = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.product_list_filter_spinner, null);
		// Each button's index becomes its filter through the tag, so this order must follow the
		// all, unfix, fix values.
		int[] ids = {R.id.productList_filter_product_all, R.id.productList_filter_product_unfix, R.id.productList_filter_product_fix};
		for (int i = 0; i < ids.length; i++) {
			Button button = (Button) spinner.findViewById(ids[i]);
			button.setTag(i); // the index is the Config._PM_FILTER_* value
			button.setOnClickListener(new Clicks());
			// Marks the filter that is active now.
			if (i == mFilter) {
				button.setTextColor(getResources().getColor(R.color.text_orange));
			}
		}
		// The window takes focus and has a transparent background, so a touch outside it closes
		// it.
		mFilterWindow = new PopupWindow(spinner, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		mFilterWindow.setAnimationStyle(R.style.PopupAnimation);
		mFilterWindow.setBackgroundDrawable(new ColorDrawable(0));
		mFilterWindow.setOutsideTouchable(true);
		// Subtracting the button's height lays the drop-down over the filter button instead of
		// below it.
		mFilterWindow.showAsDropDown(vProductFilter, 0, 0 - vProductFilter.getHeight());
	}

	/**
	 * Does nothing when no drop-down is open, so repeated calls are harmless.
	 */
	private void hideFilterWindow() {
		if (mFilterWindow != null) {
			mFilterWindow.dismiss();
			mFilterWindow = null;
		}
	}

	/**
	 * 一页商品, with the category name and the unit names loaded for the rows
	 */
	private List<ContentValues> queryList(int start) {
		// Runs on the worker thread. The helper is released through dbDestory before the page is
		// returned.
		DatabaseHelper dh = getDh();
		CheapType.queryUnit(dh.getDb());
		// A null value means no price filter. For example, FIX passes TRUE and UNFIX passes FALSE.
		Boolean fixed = mFilter == Config._PM_FILTER_FIX ? Boolean.TRUE : mFilter == Config._PM_FILTER_UNFIX ? Boolean.FALSE : null;
		List<ContentValues> list = ProductDetail.queryPage(dh.getDb(), fixed, mSearch, start, PAGE_COUNT);
		dbDestory(dh);
		return list;
	}

	private void goNewProduct() {
		Intent intent = new Intent(getActivity(), WindowActivity.class);
		intent.putExtra("veltatia.salewell.pages.WindowActivity.CLASS_KEY", "ProductNew");
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivityForResult(intent, _RESULT_NEW);
		getActivity().overridePendingTransition(R.anim.goin_right, 0);
	}

	private void goEditProduct(ContentValues cv) {
		Bundle args = new Bundle();
		// The product is passed to the editor by code and serial number.
		args.putString(ProductEdit.PARAMS_PRODCODE, cv.getAsString("pd_prodcode"));
		args.putString(ProductEdit.PARAMS_PRODSN, cv.getAsString("pd_prodsn"));
		Intent intent = new Intent(getActivity(), WindowActivity.class);
		intent.putExtra("veltatia.salewell.pages.WindowActivity.CLASS_KEY", "ProductEdit");
		intent.putExtra("veltatia.salewell.pages.WindowActivity.PARAMETER", args);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivityForResult(intent, _RESULT_EDIT);
		getActivity().overridePendingTransition(R.anim.goin_right, 0);
	}

	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		// A product saved in ProductNew or ProductEdit shows at once.
		if (!isDestroy && resCode == Activity.RESULT_OK && (reqCode == _RESULT_NEW || reqCode == _RESULT_EDIT)) {
			reload();
		}
	}

	@Override
	public void onDestroyView() {
		// The popup is closed before the view goes, so it is not left attached to a window that is
		// going away.
		hideFilterWindow();
		super.onDestroyView();
	}

	private class Clicks implements View.OnClickListener {
		public void onClick(View v) {
			if (isDestroy) {
				return;
			}
			// The keyboard is closed before any action runs.
			closeShoftInputMode();
			switch (v.getId()) {
			case R.id.products_filter:
				showFilterWindow();
				break;
			case R.id.products_search_btn:
				mSearch = vProductSearch.getText().toString().trim();
				reload();
				break;
			case R.id.products_new:
				goNewProduct();
				break;
			// Only the drop-down buttons reach this branch. Their Integer tag is set in
			// showFilterWindow.
			default: // a filter of the drop-down
				hideFilterWindow();
				setFilter((Integer) v.getTag());
				reload();
				break;
			}
		}
	}

	public class ListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private String mMoneySign;

		public ListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			mMoneySign = context.getResources().getString(R.string.tv_money_sign);
		}

		public int getCount() {
			return mProdList.size();
		}

		public Object getItem(int position) {
			return mProdList.get(position);
		}

		public long getItemId(int position) {
			// Ids are positions, so they do not follow a product when the list reloads.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Rows are recycled, so every field and the click listener are set again on each
				// call.
				convertView = mInflater.inflate(R.layout.product_list_item, null);
			}
			// Final, so the click handler keeps this row's values even after the view is rebound.
			final ContentValues cv = mProdList.get(position);
			((TextView) convertView.findViewById(R.id.productList_item_prodcode)).setText(cv.getAsString("pd_prodcode"));
			((TextView) convertView.findViewById(R.id.productList_item_prodname)).setText(cv.getAsString("pd_prodname"));
			// An unpriced product cannot be sold yet, so it says so instead of showing 0.00.
			((TextView) convertView.findViewById(R.id.productList_item_sellprice)).setText(cv.getAsInteger("pd_fixprice") == 1
					? mMoneySign + " " + new DecimalFormat("0.00").format(cv.getAsDouble("pd_sellprice"))
					: getResources().getString(R.string.productList_filter_product_unfix));
			((TextView) convertView.findViewById(R.id.productList_item_unit)).setText(CheapType.queryUnitStrs(cv.getAsInteger("pd_unit")));
			((TextView) convertView.findViewById(R.id.productList_item_category)).setText(cv.getAsString("pt_name") == null ? "" : cv.getAsString("pt_name"));
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!isDestroy) {
						goEditProduct(cv);
					}
				}
			});
			return convertView;
		}
	}

	/**
	 * Loads the page starting at params[0]; 0 starts the list again.
	 */
	private class asyncTask extends AsyncTask<Integer, Integer, List<ContentValues>> {
		/**
		 * Recorded in the background step and read in onPostExecute, where it decides between
		 * replacing and appending.
		 */
		private int mStart;

		protected List<ContentValues> doInBackground(Integer... params) {
			mStart = params[0];
			// A destroyed fragment returns null, and onPostExecute then stops at once.
			return isDestroy ? null : queryList(mStart);
		}

		protected void onPostExecute(List<ContentValues> page) {
			if (isDestroy || page == null) {
				return;
			}
			hideProgress();
			// Ends the pull-up indicator whether or not the page has rows.
			mPullToRefreshListView.onRefreshComplete();
			// Offset 0 replaces the list, and any other offset appends to it. For example, 45
			// products arrive as 20, 20 and 5 rows, and the 5-row page turns pulling off.
			if (mStart == 0) {
				mProdList.clear();
			}
			mProdList.addAll(page);
			mAdapter.notifyDataSetChanged();
			// Only a full page may have more behind it.
			mPullToRefreshListView.setMode(page.size() == PAGE_COUNT ? Mode.PULL_FROM_END : Mode.DISABLED);
			// The tip appears only when the whole list is empty, not when a later page comes back
			// empty.
			if (mProdList.isEmpty()) {
				showTips(getResources().getString(R.string.productList_empty));
			}
		}
	}
}
