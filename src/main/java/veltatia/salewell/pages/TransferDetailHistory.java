/*
 * Shows the read-only lines of one stock transfer order. onActivityCreated checks the arguments,
 * binds the views and starts mThread, whose queryList sends a signed GET request built from the
 * login info and the arguments. The outcome is left in the shared field rc: either an error text
 * or the raw reply body. A delayed message then reaches mDelay on the main thread, which either
 * shows the error or runs asyncTask to parse rc.mesg into mList. Then ListAdapter is attached and
 * the next button is enabled. getStatus decides whether lines render as pending or as
 * agreed/rejected, and the title and state label follow the same value.
 */
package veltatia.salewell.pages;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import veltatia.salewell.inc.Ini;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.HttpConnect;
import veltatia.salewell.libs.JsonParser;
import veltatia.salewell.libs.ValidData;
import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.sql.ProductPrepare;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 调货单据详情页（只读）：历史单据，及本店待审核的调货申请
 * 
 */
public class TransferDetailHistory extends BasicFragment implements
		WindowFrameTop.OnWindowFrameTopActionListener {
	/**
	 * Used both as the log tag and as the value returned by getClassName.
	 */
	public final static String TAG = "TransferDetailHistory";
	/**
	 * Argument keys; ORDERID is required, and the two shop ids are sent to the server as
	 * PP_APPLY_STOREID and PP_PREPARE_STOREID, falling back to 0 when absent. PARAMS_INSHOP_ID
	 * appends ".ID" to PARAMS_INSHOP, so the shop name and shop id use distinct keys.
	 */
	public static final String PARAMS_ORDERID = "veltatia.salewell.pages.TransferDetailHistory.ORDERID";
	public static final String PARAMS_INSHOP = "veltatia.salewell.pages.TransferDetailHistory.INSHOP";
	public static final String PARAMS_INSHOP_ID = PARAMS_INSHOP + ".ID";
	public static final String PARAMS_OUTSHOP_ID = "veltatia.salewell.pages.TransferDetailHistory.OUTSHOP.ID";
	/** The order's PP_STATUS; without it the order is a reviewed one of the history. */
	public static final String PARAMS_STATUS = "veltatia.salewell.pages.TransferDetailHistory.STATUS";

	/**
	 * Message code posted by mThread once queryList returns and handled by mDelay.
	 */
	private final static int DELAYRUN_WHAT_LIST = 1;// 加载列表

	/**
	 * Passed into asyncTask and echoed back as "what", so onPostExecute knows which result to
	 * apply.
	 */
	private final static int ASYNCTASK_KEY_GETLIST = 1;// 加载列表

	public static int PAGE_WIDTH = 615;

	LinearLayout lProdTips = null;

	private Button vNext;

	private LinearLayout lProgress;
	private ListView vList;
	/**
	 * vInshop shows the receiving shop name from PARAMS_INSHOP; vState shows the stage text
	 * derived from getStatus.
	 */
	private TextView vInshop, vState;// 入库店铺

	/**
	 * mList holds one ContentValues per order line; paseListXml fills it and ListAdapter reads it
	 * directly rather than through a copy.
	 */
	private List<ContentValues> mList, mPurchase;
	private ListAdapter mAdater;

	/**
	 * Shared by mThread, mDelay and asyncTask: after queryList it holds either a failure text or,
	 * on success, the JSON array text that paseListXml parses.
	 */
	private ResultClass rc = new ResultClass();

	/**
	 * Runs queryList off the main thread, replaces rc with its result, then posts the delayed list
	 * message so the handler reads rc on the main thread.
	 */
	private class mThread extends Thread {
		@Override
		public void run() {
			super.run();
			// This sets the flag on the object that is about to be replaced; the handler only ever
			// sees the ResultClass assigned on the next line.
			rc.result = true;
			rc = queryList();
			setGetListDelayMessage();
		}
	}

	/**
	 * Builds the request JSON, signs it with the action name, URL-encodes it and does a blocking
	 * GET. result false means failure and mesg carries the text to show; result true means mesg
	 * carries the server's line data.
	 */
	private ResultClass queryList() {
		ResultClass rc = new ResultClass();
		// When the view is already gone, nothing is sent and a fresh ResultClass is returned.
		if (isDestroy) {
			return rc;
		}
		rc.result = true;
		String m = "加载列表失败";
		Bundle b = new Bundle();
		Bundle user = UserAuth.getLoginInfo();
		JSONObject jResult = new JSONObject();
		String[] result;
		String json = null, sign, url;

		try {
			// Version is the code and name joined by "_", e.g. code 12 and name "1.3" give
			// "12_1.3".
			jResult.put("APPVERSION", Function.getVersionCode(getActivity())
					+ "_" + Function.getVersionName(getActivity()));
			jResult.put("APPOS", "android_pad_snack");
			jResult.put("OPER", user.getString("user"));
			jResult.put("DEVICEID", user.getString("deviceid"));
			jResult.put("PP_MERCHANTID", user.getInt("merchantid"));
			jResult.put("PP_STOREID", user.getInt("storeid"));
			jResult.put("PP_ORDERID", getArguments().getString(PARAMS_ORDERID));
			jResult.put("PP_TYPE", 6);
			// A missing shop id is sent as 0 instead.
			jResult.put("PP_APPLY_STOREID",
					getArguments().containsKey(PARAMS_INSHOP_ID) ? getArguments()
							.getInt(PARAMS_INSHOP_ID) : 0);
			jResult.put("PP_PREPARE_STOREID",
					getArguments().containsKey(PARAMS_OUTSHOP_ID) ? getArguments()
							.getInt(PARAMS_OUTSHOP_ID) : 0);

			json = jResult.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			json = null;
			Log.e(TAG, "queryList JSONException");
		} catch (NullPointerException np) {
			System.out.println("queryList->NullPointerException "
					+ np.getMessage());
			json = null;
		} catch (IllegalStateException is) {
			System.out.println("queryList->IllegalStateException "
					+ is.getMessage());
			json = null;
		}
		Log.e(TAG, "queryList json = " + json);
		// json is null here only when one of the catches above ran, which becomes the data-parse
		// error below.
		if (json != null) {
			String act = "queryMoveGoodsInfo";
			// The sign is taken over the plain JSON text, before it is URL-encoded.
			sign = Function.getSign(act, json);
			try {
				json = URLEncoder.encode(json, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			url = Function
					.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, json, sign);
			Log.e(TAG, "queryList urlStr = " + url);
			// result[0] is read as the numeric connection status and result[1] as the reply body.
			result = HttpConnect.httpClientGet(url);
			Log.e(TAG, "queryList result = " + Arrays.toString(result));
			// Checked again because the blocking request may outlast the view.
			if (isDestroy) {
				return rc;
			}
			b = JsonParser.parseHttpRes(result[1]);
			Log.e(TAG, "queryList b = " + b);
			// Any connection status other than 1 is reported as a server connection failure.
			if (Integer.valueOf(result[0]) != 1) {
				rc.result = false;
				rc.mesg = m + "：连接服务器失败。";
			} else {
				b = JsonParser.parseHttpRes(result[1]);
				// Server state 1 means success; otherwise the server's mesg is shown after the
				// prefix, or a format-error text when that mesg is empty.
				int i = b.getInt("state");
				if (i != 1) {
					rc.result = false;
					rc.mesg = b.getString("mesg");
					rc.mesg = m
							+ "："
							+ (rc.mesg.equals("") ? ",数据格式错误" : rc.mesg);
				} else {
					Log.d(TAG, "queryList mesg = " + b.getString("mesg"));
					// On success the line data arrives in mesg and is kept there for asyncTask to
					// parse.
					rc.mesg = b.getString("mesg");
				}
			}
		} else {
			rc.result = false;
			rc.mesg = m + "：数据解析异常。";
		}
		return rc;
	}

	/**
	 * Turns the JSON array text into mList, replacing any earlier rows. An amount failing the
	 * ValidData checks becomes 0, e.g. "abc" gives 0 while "2.5" gives 2.5. A JSONException marks
	 * rc failed so onPostExecute shows the prompt; rows added before the bad element stay in the
	 * list.
	 */
	private void paseListXml(String xml) {
		try {
			// The existing list object is reused so an already attached adapter keeps reading the
			// same instance.
			if (mList == null) {
				mList = new ArrayList<ContentValues>();
			} else {
				mList.clear();
			}
			JSONArray jsonArr = new JSONArray(xml);
			for (int i = 0; i < jsonArr.length(); i++) {
				JSONObject jsonObj = jsonArr.getJSONObject(i);
				ContentValues cv = new ContentValues();
				cv.put("pk_orderid", jsonObj.getString("pp_orderid"));
				cv.put("pk_prodcode", jsonObj.getString("pp_prodcode"));
				cv.put("pk_prodsn", jsonObj.getString("pp_prodsn"));
				cv.put("pk_prodname", jsonObj.getString("pp_prodname"));
				String amount = jsonObj.getString("pp_amount");
				if (ValidData.validAmount(amount)) {
					cv.put("pk_count", Double.valueOf(amount));
				} else {
					cv.put("pk_count", 0);
				}
				String real_amount = jsonObj.getString("pp_real_amount");
				if (ValidData.validAmount(real_amount)) {
					cv.put("pk_realcount", Double.valueOf(real_amount));
				} else {
					cv.put("pk_realcount", 0);
				}
				String inshop_id = jsonObj.getString("pp_apply_storeid");
				if (ValidData.validInt(inshop_id)) {
					cv.put("pk_inshopid", Integer.valueOf(inshop_id));
				} else {
					cv.put("pk_inshopid", 0);
				}

				cv.put("pk_inshop", jsonObj.getString("pp_apply_storename"));
				cv.put("pk_outshopid",
						jsonObj.getString("pp_prepare_storeid"));
				cv.put("pk_outshop",
						jsonObj.getString("pp_prepare_storename"));
				cv.put("pk_date", jsonObj.getString("pp_addtime"));
				// pp_agree becomes pk_state, which getView compares with VALUE_TRANSFER_AGREE to
				// pick the radio button.
				cv.put("pk_state", jsonObj.getInt("pp_agree"));
				cv.put("pk_remark", jsonObj.getString("pp_remark"));
				mList.add(cv);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			rc.result = false;
			rc.mesg = "加载列表失败：数据解析异常。";
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The handler is created from onActivityCreated, so it runs on the main thread; a failed fetch
	 * shows its message, a successful one hands parsing to asyncTask.
	 */
	private void initDelay() {
		mDelay = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (isDestroy)
					return;

				switch (msg.what) {
				case DELAYRUN_WHAT_LIST:
					if (rc.result == false) {
						showPrompt(rc.mesg);
					} else {
						new asyncTask().execute(ASYNCTASK_KEY_GETLIST);
					}
					break;
				}

			}
		};
	}

	/**
	 * The prompt is anchored on the progress layout and has a single confirm button with no action
	 * attached.
	 */
	private void showPrompt(String mesg) {
		mPrompt = new Prompt(getActivity(), lProgress).setText(mesg)
				.setSureButton("确定", null).show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.transfer_detail_history, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		isDestroy = false;

		// An order id is required for the request; without it the host activity is finished.
		if (getArguments() == null || !getArguments().containsKey(PARAMS_ORDERID)) {
			getActivity().finish();
		}

		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		initDelay();
		initView();

		showProgress();

		// Only the display name is set here; queryList reads the shop id from its own key.
		if (getArguments() != null && getArguments().containsKey(PARAMS_INSHOP)) {
			vInshop.setText(getArguments().getString(PARAMS_INSHOP));
		}

		// Started last so that the views and mDelay already exist when the thread's message
		// arrives.
		new mThread().start();

	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		// Views are found through the activity, so these ids must resolve within the activity's
		// window.
		lProgress = (LinearLayout) getActivity().findViewById(
				R.id.transferDetailHistory_progress);
		vInshop = (TextView) getActivity().findViewById(
				R.id.transferDetailHistory_inshop);
		vState = (TextView) getActivity().findViewById(
				R.id.transferDetailHistory_state);
		vList = (ListView) getActivity().findViewById(
				R.id.transferDetailHistory_list);
		vNext = (Button) getActivity().findViewById(
				R.id.transferDetailHistory_next);
		vState.setText("" + TransferDelivery.getStage(getStatus()));
		vList.setOnScrollListener(new LvScrollEvent());
		vNext.setOnClickListener(new Clicks());
		// The next button stays disabled until lines have loaded.
		setNextClickable(false);
		onTitle();
	}

	private class Clicks implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (isDestroy)
				return;
			removeLoading();
			closeShoftInputMode();
			switch (v.getId()) {
			case R.id.transferDetailHistory_next:
				setNext();
				break;
			}
		}
	}

	/**
	 * The button's tag caches the last applied state, so styling and clickability are only redone
	 * on a change; with no tag yet the first call always applies.
	 */
	private void setNextClickable(Boolean b) {
		if (vNext.getTag() == null || (Boolean) vNext.getTag() != b) {
			if (b == true) {
				vNext.setBackgroundResource(R.drawable.button_red_xml);
				vNext.setTextColor(getResources().getColor(
						R.color.text_theme_light));
			} else {
				vNext.setBackgroundResource(R.drawable.button_dark_background_xml);
				vNext.setTextColor(getResources().getColor(
						R.color.col_btn_dark_text));
			}
			vNext.setTag(b);
			vNext.setClickable(b);
		}
	}

	/**
	 * Delay handling is done by BasicFragment's setDelayMessage; the handler then reads rc.
	 */
	protected void setGetListDelayMessage() {
		setDelayMessage(DELAYRUN_WHAT_LIST, 500);
	}

	protected void removeGetListMenuDelayMessage() {
		removeDelayMessage(DELAYRUN_WHAT_LIST);
	}

	/**
	 * 显示进度条
	 */
	private void showProgress() {
		// Progress and list swap visibility; hideProgress does the reverse once the data has been
		// processed.
		lProgress.setVisibility(View.VISIBLE);
		vList.setVisibility(View.GONE);
	}

	private void hideProgress() {
		lProgress.setVisibility(View.GONE);
		vList.setVisibility(View.VISIBLE);
	}

	private void setListAdapter() {
		if (isDestroy)
			return;
		// Created once; later changes rely on mList staying the same object the adapter reads.
		if (mAdater == null) {
			mAdater = new ListAdapter(getActivity());
			vList.setAdapter(mAdater);
		}
	}

	class LvScrollEvent implements AbsListView.OnScrollListener {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (isDestroy)
				return;
			if (mList == null) {
				return;
			}
			// Next is disabled once the last row is visible, e.g. with 5 rows and last visible
			// position 4.
			if (((ListView) view).getLastVisiblePosition() == totalItemCount - 1) {
				setNextClickable(false);
			} else {
				setNextClickable(true);
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Any scroll state change hides the soft keyboard.
			closeShoftInputMode();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		closeShoftInputMode();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onBackClick() {
		if (isDestroy)
			return;
		getActivity().finish();
		getActivity().overridePendingTransition(0, R.anim.goout_right);
	}

	/**
	 * 下一步
	 */
	private void setNext() {
		if (isDestroy)
			return;
		if (mList == null) {
			return;
		}

		int onPosition = vList.getFirstVisiblePosition();
		if (onPosition < mList.size() - 1) {
			vList.setSelection(onPosition + 1);
		}

	}

	/**
	 * Parses rc.mesg in the background, then applies the result to the views on the main thread.
	 */
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle> {

		@Override
		protected Bundle doInBackground(Integer... key) {
			Bundle b = new Bundle();
			b.putBoolean("result", true);
			if (isDestroy)
				return b;
			switch (key[0]) {
			case ASYNCTASK_KEY_GETLIST:
				b.putInt("what", ASYNCTASK_KEY_GETLIST);
				paseListXml(rc.mesg);
				break;
			}
			return b;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(Bundle b) {
			if (isDestroy)
				return;

			removeLoading();
			hideProgress();

			// -1 stands for a result without a "what" key, which no case handles.
			int what = -1; // 错误
			if (b.containsKey("what")) {
				what = b.getInt("what");
			}
			switch (what) {
			case ASYNCTASK_KEY_GETLIST:
				setListAdapter();
				// On a parse failure the adapter is still attached, showing any rows parsed so
				// far, and the prompt is shown on top.
				if (rc.result == false) {
					showPrompt(rc.mesg);
				}
				if (mList != null && mList.size() > 0) {
					setNextClickable(true);
				}
				break;
			}

		}
	}

	@Override
	public void onDestroyView() {
		// Set first so the thread, handler, task and adapter all stop touching views from here on.
		isDestroy = true;

		if (mList != null)
			mList.clear();
		if (mPurchase != null)
			mPurchase.clear();
		super.onDestroyView();

		Log.d(TAG, "onDestroyView");
	}

	/**
	 * Renders one row per entry in mList. getItem returns null and getItemId returns 0, so rows
	 * can only be identified by position.
	 */
	public class ListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;

		public ListAdapter(Context context) {
			this.mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return mList != null ? mList.size() : 0;
		}

		@Override
		public Object getItem(int index) {
			return null;
		}

		@Override
		public long getItemId(int id) {
			return 0;
		}

		@Override
		public View getView(int index, View cView, ViewGroup parent) {
			if (isDestroy)
				return cView;
			ViewHolder holder;
			if (mList == null) {
				return cView;
			}

			// A new row inflates the layout and caches its views in a ViewHolder tag; a recycled
			// row reuses that holder.
			if (cView == null) {
				holder = new ViewHolder();
				cView = mInflater.inflate(R.layout.transfer_detail_history_item,
						null);
				holder.vNo = (TextView) cView
						.findViewById(R.id.transferDetailHistoryItem_no);
				holder.vNo2 = (TextView) cView
						.findViewById(R.id.transferDetailHistoryItem_no2);
				holder.vNo3 = (TextView) cView
						.findViewById(R.id.transferDetailHistoryItem_no3);
				holder.vNo4 = (TextView) cView
						.findViewById(R.id.transferDetailHistoryItem_no4);
				holder.vNo5 = (TextView) cView
						.findViewById(R.id.transferDetailHistoryItem_no5);
				holder.vNo6 = (TextView) cView
						.findViewById(R.id.transferDetailHistoryItem_no6);
				holder.vNo7 = (TextView) cView
						.findViewById(R.id.transferDetailHistoryItem_no7);
				holder.vNo8 = (TextView) cView
						.findViewById(R.id.transferDetailHistoryItem_no8);
				holder.vProdcode = (TextView) cView
						.findViewById(R.id.transferDetailHistoryItem_prodcode);
				holder.vProdname = (TextView) cView
						.findViewById(R.id.transferDetailHistoryItem_prodname);
				holder.vCount = (TextView) cView
						.findViewById(R.id.transferDetailHistoryItem_count);
				holder.vOutshop = (TextView) cView
						.findViewById(R.id.transferDetailHistoryItem_outshop);
				holder.vRealcount = (TextView) cView
						.findViewById(R.id.transferDetailHistoryItem_realcount);
				holder.vCheckAgree = (RadioButton) cView
						.findViewById(R.id.transferDetailHistoryItem_agree);
				holder.vCheckRejest = (RadioButton) cView
						.findViewById(R.id.transferDetailHistoryItem_rejest);
				holder.vRadio = (RadioGroup) cView
						.findViewById(R.id.transferDetailHistoryItem_radiogroup);
				holder.vReason = (TextView) cView
						.findViewById(R.id.transferDetailHistoryItem_rejest_reason);

				cView.setTag(holder);
			} else {
				holder = (ViewHolder) cView.getTag();
			}

			ContentValues cv = mList.get(index);
			// The same 1-based row number goes into each numbered label, e.g. index 0 shows "1".
			holder.vNo.setText("" + (index + 1));
			holder.vNo2.setText("" + (index + 1));
			holder.vNo3.setText("" + (index + 1));
			holder.vNo4.setText("" + (index + 1));
			holder.vNo5.setText("" + (index + 1));
			holder.vNo6.setText("" + (index + 1));
			holder.vNo7.setText("" + (index + 1));

			holder.vProdcode.setText("" + cv.getAsString("pk_prodcode"));
			holder.vProdname.setText("" + cv.getAsString("pk_prodname"));
			holder.vCount.setText(Function.getFormatAmount(cv
					.getAsDouble("pk_count")));
			holder.vOutshop.setText("" + cv.getAsString("pk_outshop"));
			holder.vRealcount.setText(Function.getFormatAmount(cv
					.getAsDouble("pk_realcount")));

			final RadioButton argee, rejest;
			argee = holder.vCheckAgree;
			rejest = holder.vCheckRejest;
			final TextView reason = holder.vReason;

			// The buttons are made clickable while their state is set below, then locked again at
			// the end so the user cannot change them.
			argee.setClickable(true);
			rejest.setClickable(true);

			// A new listener replaces the recycled row's old one; it shows the reason's parent
			// layout only for the reject button, so the check set below also toggles that row. The
			// parent must be a LinearLayout for the cast.
			holder.vRadio
					.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(RadioGroup group,
								int checkedId) {
							if (isDestroy)
								return;
							if (checkedId == R.id.transferDetailHistoryItem_rejest) {
								((LinearLayout) reason.getParent())
										.setVisibility(View.VISIBLE);
							} else {
								((LinearLayout) reason.getParent())
										.setVisibility(View.GONE);
							}
						}
					});

			// A reviewed line other than agree is shown as rejected, together with its remark; a
			// pending one as neither.
			if (cv.getAsInteger("pk_state") == ProductPrepare.VALUE_TRANSFER_AGREE) {
				argee.setChecked(true);
			} else if (getStatus() == ProductPrepare.VALUE_STATUS_TRANSFER_ORDER_APPLY) {
				// Clearing the group reports id -1 to the listener, which hides the reason row.
				holder.vRadio.clearCheck();
			} else {
				rejest.setChecked(true);
				if (cv.containsKey("pk_remark")) {
					reason.setText("" + cv.getAsString("pk_remark"));
				} else {
					reason.setText("");
				}
			}
			// 设置为不可点击
			argee.setClickable(false);
			rejest.setClickable(false);

			return cView;
		}

		/**
		 * Cache of one row's views, filled once per inflated row and stored as its tag.
		 */
		public final class ViewHolder {
			public TextView vNo, vSupply;
			public TextView vNo2;
			public TextView vNo3;
			public TextView vNo4;
			public TextView vNo5;
			public TextView vNo6;
			public TextView vNo7;
			public TextView vNo8;
			public TextView vProdcode;
			public TextView vProdname;
			public TextView vCount;
			public TextView vOutshop;
			public TextView vRealcount;
			public RadioButton vCheckAgree, vCheckRejest;
			public RadioGroup vRadio;
			public TextView vReason;
		}
	}

	@Override
	public void onConfirmClick() {
	}

	@Override
	public void onFinishClick() {
	}

	@Override
	public void onCloseClick() {
	}

	/** The order's PP_STATUS, reviewed unless the caller gives another. */
	private int getStatus() {
		return getArguments() == null ? ProductPrepare.VALUE_STATUS_TRANSFER_ORDER_CHECKED : getArguments().getInt(PARAMS_STATUS,
				ProductPrepare.VALUE_STATUS_TRANSFER_ORDER_CHECKED);
	}

	/**
	 * The title shows the completed state, or the pending one for a request still under review.
	 */
	@Override
	public void onTitle() {
		if (isDestroy)
			return;
		// 控制订单状态显示
		String state = getStatus() == ProductPrepare.VALUE_STATUS_TRANSFER_ORDER_APPLY ? TransferDelivery.getStage(getStatus()) : getResources()
				.getString(R.string.transferDetail_state_ok);
		((TextView) getActivity().findViewById(R.id.windowTop_center))
				.setText(getResources().getString(R.string.transferDetail_title)
						+ "(" + state + ")");
	}

	@Override
	public String getClassName() {
		return TAG;
	}

	@Override
	public void setResults(Bundle b) {
	}

}
