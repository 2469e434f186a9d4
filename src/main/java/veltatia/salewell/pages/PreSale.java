/*
 * Shows the pre-sale order list stored in the local database and gates it behind an open shift.
 * After the view is created, a delayed message on mDelay runs onWorking, which checks the Shift
 * table on a worker thread. It either opens the TackOver screen or schedules a query message that
 * starts asyncTask. The task loads orders for the filter held in the filter button's tag, and
 * onPostExecute hands them to ListAdapter. The filter popup, the new-order screen and the detail
 * screen all rerun the same query, and every callback checks isDestroy before touching views.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.pages.lib.LSToast;
import veltatia.salewell.pages.lib.Loading;
import veltatia.salewell.pages.sql.AdvanceSales;
import veltatia.salewell.pages.sql.Shift;

public class PreSale extends Fragment
{

	/**
	 *  预售管理
	 * 
	 */

	private final static int		ASYNCTASK_KEY_QUERYPRESALES			= 0;
	/**
	 * Message codes for mDelay: 0 starts the order query and 1 starts the shift check.
	 */
	private final static int		DELAYRUN_WHAT_DANGBAN				= 1;
	private final static int		DELAYRUN_WHAT_QUERYPRESALES			= 0;
	/**
	 * Delays in milliseconds passed to sendEmptyMessageDelayed.
	 */
	private final static int		DELAYRUN_TIME_DEFAULT				= 300;
	private final static int		DELAYRUN_TIME_DANGBAN				= 100;
	/**
	 * Request codes for startActivityForResult; onActivityResult branches on them to decide
	 * whether to reload or to finish the host activity.
	 */
	public final static int			_SET_DANGBAN						= 6;
	public final static int			_RESULT_NEW							= 0;
	public final static int			_RESULT_DETAIL						= 1;

	private RelativeLayout			lProgress;
	private Button					vPreSaleFilter, vPreSaleNew;
	private ListView				vProductList;
	/**
	 * The adapter reads mOrders directly. mLoadedOrders is written on the background thread and
	 * only becomes visible to the list when it is assigned to mOrders on the UI thread.
	 */
	private List<ContentValues>		mOrders								= new ArrayList<ContentValues>();
	private List<ContentValues>		mLoadedOrders						= null;
	private String					moneySign							= "";
	private ListAdapter				mAdater;
	/**
	 * Set true in destroy(). The handler, asyncTask, Clicks and the adapter all check it, so late
	 * callbacks do nothing once the view is gone.
	 */
	private Boolean					isDestroy							= false;
	private PopupWindow				mFilterWindow						= null;
	private Loading					mLoading							= null;
	private LSToast					mToast;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.pre_sale, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Reset here because a recreated view reuses the same fragment, whose flag destroy() may
		// have left true.
		isDestroy = false;
		initView();
		showProgress();
		// 判断是否已经当班
		setDangbanDelayMessage();
	}

	private void initView()
	{
		lProgress = (RelativeLayout) getActivity().findViewById(R.id.preSale_progress);
		vPreSaleFilter = (Button) getActivity().findViewById(R.id.preSale_filter);
		vPreSaleNew = (Button) getActivity().findViewById(R.id.preSale_new);
		vProductList = (ListView) getActivity().findViewById(R.id.preSale_product_list);
		// -2 is the "all" filter value. asyncTask passes it to queryPreSales, and initFilterSelect
		// uses it to pick which option to highlight.
		vPreSaleFilter.setTag(-2);
		moneySign = getResources().getString(R.string.tv_money_sign);
	}

	/* DelayMessage快速方法 begin -- */
	private void removeDelayMessage(int what)
	{
		if (mDelay != null && mDelay.hasMessages(what))
		{
			mDelay.removeMessages(what);
		}
	}

	/**
	 * Removing pending messages of the same code before sending means rapid repeated calls leave
	 * only the latest one queued.
	 */
	private void setDelayMessage(int what, int time)
	{
		// A local copy is used because destroy() sets mDelay to null; after that every scheduling
		// call does nothing.
		Handler delay = mDelay;
		if (delay != null)
		{
			delay.removeMessages(what);
			delay.sendEmptyMessageDelayed(what, time);
		}
	}

	private void setQueryPreSalesDelayMessage()
	{
		setDelayMessage(DELAYRUN_WHAT_QUERYPRESALES, DELAYRUN_TIME_DEFAULT);
	}

	private void setDangbanDelayMessage()
	{
		setDelayMessage(DELAYRUN_WHAT_DANGBAN, DELAYRUN_TIME_DANGBAN);
	}

	/* DelayMessage快速方法 end -- */

	/* 进度条方法 begin -- */
	private void showProgress()
	{
		lProgress.setVisibility(View.VISIBLE);
	}

	private void hideProgress()
	{
		lProgress.setVisibility(View.GONE);
	}

	/* 进度条方法 end -- */

	/* 数据库方法 begin -- */
	private DatabaseHelper getDh()
	{
		return new DatabaseHelper(getActivity());
	}

	/**
	 * Each caller gets a fresh helper from getDh, so it must close both the database and the
	 * helper once its query is done.
	 */
	private void dbDestory(DatabaseHelper dh)
	{
		dh.getDb().close();
		dh.close();
	}

	/* 数据库方法 end -- */

	/* Toast快速方法 begin --- */
	private void showTips(String mesg)
	{
		// Each call builds a new LSToast and overwrites the reference, so destroy() can cancel
		// only the most recent one.
		mToast = new LSToast(getActivity(), mesg, Toast.LENGTH_SHORT);
	}

	/* Toast快速方法 end --- */

	/* 移除Loading对象 begin --- */
	private void removeLoading()
	{
		if (mLoading instanceof Loading)
		{
			mLoading.dismiss();
			mLoading = null;
		}
	}

	/**
	 * Trims trailing zeros after a decimal point, then a dangling point: "12.50" becomes "12.5",
	 * and "12.0" becomes "12." and then "12". Strings with no point, or with the point first
	 * (".5"), are returned unchanged, so "100" keeps its zeros.
	 */
	public static String subZeroAndDot(String s)
	{
		if (s.indexOf(".") > 0)
		{
			s = s.replaceAll("0+?$", "");// 去掉多余的0
			s = s.replaceAll("[.]$", "");// 如最后一位是.则去掉
		}
		return s;
	}

	/** 当班检测 begin -- */

	private void onWorking()
	{
		// The shift query runs on a plain thread because it hits the database. The screen launch
		// that follows is posted back with runOnUiThread.
		new Thread()
		{
			public void run()
			{
				DatabaseHelper dh = getDh();
				List<ContentValues> shift = Shift.shiftQuery(dh.getDb());
				Log.e("shift", "" + shift);
				dbDestory(dh);
				// With no shift row the TackOver screen is opened, and its answer comes back to
				// onActivityResult under _SET_DANGBAN.
				if (shift.size() <= 0)
				{
					Activity activity = getActivity();
					// getActivity() is null if the fragment was detached while the query ran; in
					// that case nothing is launched.
					if (activity != null) activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							Intent mIntent = new Intent(getActivity(), TackOver.class);
							mIntent.putExtra("veltatia.salewell.pages.WindowFrame.class_key", "TackOver");
							mIntent.putExtra("action", 1);
							mIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							startActivityForResult(mIntent, _SET_DANGBAN);
							getActivity().overridePendingTransition(R.anim.goin_right, 0);
						}
					});
				}
				else
				{
					// Called from the worker thread. The message is delivered by mDelay on the
					// looper it was created on, so the task starts from that thread.
					setQueryPreSalesDelayMessage();
				}
			};
		}.start();
	}

	/** 当班检测 end -- */

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * The adapter is created once and attached once. Later loads only swap mOrders and notify.
	 */
	private void setListAdapter()
	{
		if (!isDestroy)
		{
			if (mAdater == null)
			{
				mAdater = new ListAdapter(getActivity());
				vProductList.setAdapter(mAdater);
			}
		}
	}

	/**
	 * A state of -2 loads all orders, and VALUE_STATE_ADDCODE loads orders in that state. Any
	 * other value, in practice the -1 "unhandled" tag, goes to queryUnHandle. This runs inside
	 * doInBackground.
	 */
	private void queryPreSales(int state)
	{
		if (state == -2)
		{
			queryPreSales();
		}
		else
		{
			DatabaseHelper dh = getDh();
			if (state == AdvanceSales.VALUE_STATE_ADDCODE)
			{
				mLoadedOrders = AdvanceSales.query(dh.getDb(), state);
				mLoadedOrders = AdvanceSales.query(dh.getDb(), state);
			}
			else
			{
				mLoadedOrders = AdvanceSales.queryUnHandle(dh.getDb());
			}
			dbDestory(dh);
		}
	}

	private void queryPreSales()
	{
		DatabaseHelper dh = getDh();
		// This runs inside doInBackground and fills mLoadedOrders. onPostExecute swaps it into
		// mOrders right before it calls notifyDataSetChanged.
		mLoadedOrders = AdvanceSales.query(dh.getDb());
		dbDestory(dh);
	}

	/**
	 * Option tags: -2 is all, -1 is unhandled and VALUE_STATE_ADDCODE is handled. The option
	 * matching the current filter tag is coloured orange, and any tag other than those two
	 * highlights "all".
	 */
	private void initFilterSelect(LinearLayout mSpinner)
	{
		Button vAll = (Button) mSpinner.findViewById(R.id.preSale_filter_all);
		Button vHandle = (Button) mSpinner.findViewById(R.id.preSale_filter_handle);
		Button vUnHandle = (Button) mSpinner.findViewById(R.id.preSale_filter_unhandle);
		vAll.setTag(-2);
		vUnHandle.setTag(-1);
		vHandle.setTag(AdvanceSales.VALUE_STATE_ADDCODE);
		if (vPreSaleFilter.getTag() != null)
		{
			int tag = (Integer) vPreSaleFilter.getTag();
			if (tag == AdvanceSales.VALUE_STATE_ADDCODE)
			{
				vHandle.setTextColor(getResources().getColor(R.color.text_orange));
			}
			else if (tag == -1)
			{
				vUnHandle.setTextColor(getResources().getColor(R.color.text_orange));
			}
			else
			{
				vAll.setTextColor(getResources().getColor(R.color.text_orange));
			}
		}
		vAll.setOnClickListener(new Clicks());
		vHandle.setOnClickListener(new Clicks());
		vUnHandle.setOnClickListener(new Clicks());
	}

	/* PopupWindow方法 begin -- */
	private void showFilterWindow()
	{
		// The popup is focusable and outside-touchable. It is rebuilt on each open from a freshly
		// inflated layout, so its option listeners and highlight always reflect the current tag.
		if (!isDestroy)
		{
			LinearLayout mSpinner = (LinearLayout) LayoutInflater.from(getActivity())
					.inflate(R.layout.pre_sale_filter_spinner, null);
			mFilterWindow = new PopupWindow(mSpinner, ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, true);
			mFilterWindow.setAnimationStyle(R.style.PopupAnimation);
			mFilterWindow.setBackgroundDrawable(new ColorDrawable(0));
			mFilterWindow.setOutsideTouchable(true);
			mFilterWindow.setClippingEnabled(true);
			mFilterWindow.setSoftInputMode(PopupWindow.INPUT_METHOD_NEEDED);
			mFilterWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			initFilterSelect(mSpinner);
			// The negative y offset equal to the button's height places the popup over the filter
			// button instead of below it.
			mFilterWindow.showAsDropDown(vPreSaleFilter, 0, 0 - vPreSaleFilter.getHeight());
		}
	}

	private void hideFilterWindow()
	{
		if (mFilterWindow != null)
		{
			mFilterWindow.dismiss();
			mFilterWindow = null;
		}
	}

	/* Popup Window end -- */

	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data)
	{
		if (!isDestroy)
		{
			// A cancelled result (0) leaves the list alone. Only the shift screen's answer is
			// handled below even when cancelled, and then its data may be null.
			if (resCode == 0 && reqCode != _SET_DANGBAN)// 如果是取消操作
			{
				return;
			}
			// Both the new-order and detail screens reload the list with whatever filter is
			// currently in the button's tag.
			if (reqCode == _RESULT_NEW)// 如果是新增单据
			{
				new asyncTask().execute(ASYNCTASK_KEY_QUERYPRESALES);
			}
			else if (reqCode == _RESULT_DETAIL)
			{
				new asyncTask().execute(ASYNCTASK_KEY_QUERYPRESALES);
			} // 如果是商品详情页返回
			else if (reqCode == _SET_DANGBAN)// 如果是当班返回的
			{
				// The result defaults to false when the intent or the "result" extra is missing,
				// so without a confirmed shift the host activity is finished and the list never
				// loads.
				Boolean result = false;
				if (data != null && data.getExtras() != null && data.getExtras().containsKey("result"))
				{
					result = data.getExtras().getBoolean("result");
				}
				if (!result)
				{
					getActivity().finish();
				}
				else
				{
					setQueryPreSalesDelayMessage();
				}
			}
		}
	}

	/* 获取Item状态文本 begin --- */
	private String getActionString(int state)
	{
		// State mapping: VALUE_STATE_SEND gives the add-code label, VALUE_STATE_ADDCODE gives the
		// checkout label, and every other state gives the confirm label.
		String actionStr = getResources().getString(R.string.preSale_state_confirm);
		if (state == AdvanceSales.VALUE_STATE_SEND)
		{
			actionStr = getResources().getString(R.string.preSale_state_addcode);
		}
		else if (state == AdvanceSales.VALUE_STATE_ADDCODE)
		{
			actionStr = getResources().getString(R.string.preSale_state_checkout);
		}
		return actionStr;
	}

	/* 获取Item状态背景 begin --- */
	private int getActionBackground(int state)
	{
		// The same states choose the button colour: orange for send, gray for add-code, red
		// otherwise.
		int background = R.drawable.button_red_xml;
		if (state == AdvanceSales.VALUE_STATE_SEND)
		{
			background = R.drawable.button_orange_xml;
		}
		else if (state == AdvanceSales.VALUE_STATE_ADDCODE)
		{
			background = R.drawable.button_gray_def_xml;
		}
		return background;
	}

	private void destroy()
	{
		// Nulling mDelay stops new scheduling. Messages already queued still reach handleMessage,
		// where isDestroy stops them.
		isDestroy = true;
		mDelay = null;
		if (mToast != null)
		{
			mToast.cancel();
		}
		removeLoading();
	}

	@Override
	public void onDestroyView()
	{
		destroy();
		super.onDestroyView();
		System.gc();// 提示回收
	}

	/**
	 * Delivers the delayed messages. Because setDelayMessage removes earlier ones, at most one
	 * query and one shift check are pending at a time.
	 */
	Handler	mDelay	= new Handler()
					{
						@Override
						public void handleMessage(Message msg)
						{
							if (!isDestroy)
							{
								switch (msg.what)
								{
								case DELAYRUN_WHAT_QUERYPRESALES:// 查询预售单
									new asyncTask().execute(ASYNCTASK_KEY_QUERYPRESALES);
									break;
								case DELAYRUN_WHAT_DANGBAN:// 检查当班
									onWorking();
									break;
								}
							}
						};
					};

	/**
	 * 关闭输入法
	 */
	private void closeShoftInputMode()
	{
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				if (getActivity().getCurrentFocus() instanceof View && inputMethodManager.isActive())
				{
					inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
	}

	/**
	 * The Integer parameter selects the work. doInBackground stores the same key in the bundle
	 * under "what" so onPostExecute knows which result to apply.
	 */
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle>
	{

		@Override
		protected Bundle doInBackground(Integer... params)
		{
			Bundle bundle = new Bundle();
			bundle.putBoolean("result", true);
			// When destroyed, the bundle has no "what", so onPostExecute falls through with what =
			// -1 and changes nothing.
			if (!isDestroy)
			{
				switch (params[0])
				{
				case ASYNCTASK_KEY_QUERYPRESALES:// 查询预售单
					bundle.putInt("what", ASYNCTASK_KEY_QUERYPRESALES);
					// initView sets the tag to -2, so the no-tag branch is reached only if the tag
					// was cleared elsewhere.
					if (vPreSaleFilter.getTag() != null)
					{
						queryPreSales((Integer) vPreSaleFilter.getTag());
					}
					else
					{
						queryPreSales();
					}
					break;
				}
			}
			return bundle;
		}

		@Override
		protected void onProgressUpdate(Integer... progress)
		{
		}

		@Override
		protected void onPostExecute(Bundle res)
		{
			if (!isDestroy)
			{
				// Progress and any Loading dialog are cleared for every finished task, before the
				// key is checked.
				hideProgress();
				removeLoading();
				int what = -1;
				if (res.containsKey("what"))
				{
					what = res.getInt("what");
				}
				switch (what)
				{
				case ASYNCTASK_KEY_QUERYPRESALES:// 查询预售单
					if (!isDestroy)
					{
						// This runs on the UI thread, so swapping the list reference here and then
						// calling notifyDataSetChanged keeps the adapter's reads consistent.
						mOrders = mLoadedOrders;
						setListAdapter();
						mAdater.notifyDataSetChanged();
						// The filter and new buttons get their listeners only after the first load
						// finishes, so they do not react before then. Each reload installs a fresh
						// Clicks instance.
						vPreSaleFilter.setOnClickListener(new Clicks());
						vPreSaleNew.setOnClickListener(new Clicks());
						// A null or empty result shows a no-orders toast, and getCount returns 0
						// so the list shows no rows.
						if (mOrders == null || mOrders.size() <= 0)
						{
							showTips(getResources().getString(R.string.wholeSaleNew_no_order));
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * One listener serves the filter button, the new-order button and the three popup options.
	 * Each option copies its tag and trimmed text onto the filter button, shows progress, reloads,
	 * then closes the popup.
	 */
	private class Clicks implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			if (!isDestroy)
			{
				removeLoading();
				// The input method is hidden through runOnUiThread, using the view that currently
				// has focus.
				closeShoftInputMode();
				Intent intent;
				switch (v.getId())
				{
				case R.id.preSale_filter:
					showFilterWindow();
					break;
				case R.id.preSale_new:
					intent = new Intent(getActivity(), WindowActivity.class);
					intent.putExtra("veltatia.salewell.pages.WindowActivity.CLASS_KEY", "PreSaleNew");
					startActivityForResult(intent, _RESULT_NEW);
					getActivity().overridePendingTransition(R.anim.goin_right, 0);
					break;
				case R.id.preSale_filter_all:
					if (v.getTag() != null)
					{
						vPreSaleFilter.setTag((Integer) v.getTag());
						vPreSaleFilter.setText(((TextView) v).getText().toString().trim());
						showProgress();
						new asyncTask().execute(ASYNCTASK_KEY_QUERYPRESALES);
					}
					hideFilterWindow();
					break;
				case R.id.preSale_filter_handle:
					if (v.getTag() != null)
					{
						vPreSaleFilter.setTag((Integer) v.getTag());
						vPreSaleFilter.setText(((TextView) v).getText().toString().trim());
						showProgress();
						new asyncTask().execute(ASYNCTASK_KEY_QUERYPRESALES);
					}
					hideFilterWindow();
					break;
				case R.id.preSale_filter_unhandle:
					if (v.getTag() != null)
					{
						vPreSaleFilter.setTag((Integer) v.getTag());
						vPreSaleFilter.setText(((TextView) v).getText().toString().trim());
						showProgress();
						new asyncTask().execute(ASYNCTASK_KEY_QUERYPRESALES);
					}
					hideFilterWindow();
					break;
				}
			}
		}
	}

	public class ListAdapter extends BaseAdapter
	{
		private LayoutInflater	mInflater;

		public final class ViewHolder
		{
			public RelativeLayout	vMain;
			public TextView			vName;
			public TextView			vTime;
			public TextView			vCount;
			public TextView			vDeposit;
			public TextView			vBalandue;
			public TextView			vOper;
			public Button			vCheck;
		}

		public ListAdapter(Context context)
		{
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		private Context	mContext;

		@Override
		public int getCount()
		{
			return mOrders != null ? mOrders.size() : 0;
		}

		@Override
		public Object getItem(int position)
		{
			// Rows index mOrders directly by position, so getItem and getItemId return fixed
			// values.
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			if (!isDestroy && mOrders != null)
			{
				ViewHolder holder;

				// New rows inflate the layout and cache their child views in a ViewHolder stored
				// as the row's tag. Recycled rows reuse that holder and skip the findViewById
				// calls.
				if (convertView == null)
				{
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.pre_sale_item, null);

					holder.vMain = (RelativeLayout) convertView.findViewById(R.id.preSale_item_main);
					holder.vName = (TextView) convertView.findViewById(R.id.preSale_item_prodname_label);
					holder.vTime = (TextView) convertView.findViewById(R.id.preSale_item_addtime_label);
					holder.vCount = (TextView) convertView.findViewById(R.id.preSale_item_count_label);
					holder.vDeposit = (TextView) convertView.findViewById(R.id.preSale_item_deposit_label);
					holder.vBalandue = (TextView) convertView.findViewById(R.id.preSale_item_balance_due_label);
					holder.vOper = (TextView) convertView.findViewById(R.id.preSale_item_oper_label);
					holder.vCheck = (Button) convertView.findViewById(R.id.preSale_item_operstate_label);
					convertView.setTag(holder);
				}
				else
				{
					holder = (ViewHolder) convertView.getTag();
				}
				// Concatenating with "" turns a missing column into the text "null", which is why
				// prodcode is compared with "null".
				String orderid = ("" + mOrders.get(position).getAsString("as_orderid")).trim();
				String prodname = ("" + mOrders.get(position).getAsString("as_prodname")).trim();
				String prodcode = ("" + mOrders.get(position).getAsString("as_prodcode")).trim();
				if (prodcode.equals("null"))
				{
				}
				String addtime = mOrders.get(position).getAsString("as_addtime");
				int count = mOrders.get(position).getAsInteger("as_sellamount");
				double deposit = mOrders.get(position).getAsDouble("as_advancepay");
				double totalfee = mOrders.get(position).getAsDouble("as_totalprice");
				String oper = mOrders.get(position).getAsString("as_operuser");
				// Keeps only the last four characters of the operator name, so "cashier01" is
				// shown as "er01".
				if (oper.length() > 4)
				{
					oper = oper.substring(oper.length() - 4, oper.length());
				}
				int state = mOrders.get(position).getAsInteger("as_state");
				holder.vName.setText(prodname);
				holder.vTime.setText(addtime);
				holder.vCount.setText("" + count);
				holder.vDeposit.setText(moneySign + " " + subZeroAndDot("" + deposit));
				// The balance is total price minus deposit. For example, 100.0 − 30.0 gives
				// "70.0", which subZeroAndDot trims to "70".
				holder.vBalandue.setText(moneySign + " " + subZeroAndDot("" + (totalfee - deposit)));
				holder.vOper.setText(oper);
				// The order id is kept on the name view's tag so the row button's listener can
				// recover it later.
				holder.vName.setTag(orderid);
				holder.vCheck.setTag((Integer) state);
				holder.vCheck.setText(getActionString(state));
				holder.vCheck.setBackgroundResource(getActionBackground(state));
				// OnClickListener方法 begin 预售单操作 --- */
				holder.vCheck.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
                     Intent intent = new Intent(v.getContext(), WindowActivity.class);
						intent.putExtra("veltatia.salewell.pages.WindowActivity.CLASS_KEY", "PreSaleDetail");
						Bundle args = new Bundle();
						// The id is read back through the button's parent. This relies on the
						// button and the name label sharing the same RelativeLayout parent. The
						// detail screen's result returns as _RESULT_DETAIL, which reloads the
						// list.
						args.putString("orderid", ""
								+ ((TextView) ((RelativeLayout) v.getParent())
										.findViewById(R.id.preSale_item_prodname_label)).getTag());
						intent.putExtra("veltatia.salewell.pages.WindowActivity.PARAMETER", args);
						intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivityForResult(intent, _RESULT_DETAIL);
						getActivity().overridePendingTransition(R.anim.goin_right, 0);
					}
				});
				// OnClickListener方法 end 预售单操作 --- */
			}
			return convertView;
		}
	}

}
