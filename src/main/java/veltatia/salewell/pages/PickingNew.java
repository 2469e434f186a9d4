/*
 * Runs a screen for creating a new picking order that moves products from an out-store to an
 * in-store. The out-store starts as the logged-in store, and an order number is fetched in the
 * background 500 ms after the view is ready. The user picks the in-store in a SelectShops fragment
 * and adds or edits items in a PickingNewInput fragment. Both fragments report back through
 * setResults, which updates the store fields and mList. Confirm sends mList and the store data as
 * signed JSON on a worker thread, and ThreadTask hands the outcome back to the UI thread. Every
 * callback checks the shared isDestroy flag first.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.lib.Loading;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.sql.ProductPrepare;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PickingNew extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {

	
	public static final String TAG = "PickingNew";
	public static int PAGE_WIDTH = 615;
	
	/**
	 * Key set to true inside the "bundle" extra of the activity result after a successful submit,
	 * so the caller can tell that a new order was created.
	 */
	public static final String PARAMS_CONFIRM = "veltatia.salewell.pages.PickingNew.CONFIRM";
	/**
	 * Message code for the delayed Handler; the ASYNCTASK keys below instead choose the ThreadTask
	 * job, so the shared value 1 does not clash.
	 */
	private static final int DELAYRUN_WHAT_GETORDERNO = 1;
	private static final int ASYNCTASK_KEY_GETORDERNO = 1;
	private static final int ASYNCTASK_KEY_CONFIRM = 2;
	/**
	 * ThreadTask argument flag; when true, the outcome of an order-number fetch is shown to the
	 * user. The automatic startup fetch passes no args and stays silent.
	 */
	private final String KEY_ISTIPS_GET_ORDERNO_RS = "isTipsGetOrdernoResult";
	private Button vNext;
	private EditText vInshop;
	private TextView vOutshop;
	private ListView vList;
	private ListAdapter mAdater;
	/**
	 * One ContentValues per product row, with keys pp_prodcode, pp_prodsn, pp_prodname, pp_amount
	 * and pp_reserve. It stays null until the first item comes back, and it backs both the adapter
	 * and the submitted prod array.
	 */
	private List<ContentValues> mList;
	/**
	 * Serial numbers of added products, passed to PickingNewInput as "ArrayListCode". A serial is
	 * added only for new rows and removed when its row is deleted.
	 */
	private ArrayList<String> arrayList;
	/**
	 * Order number from the network; confirm is refused while it is null or empty, and it is reset
	 * after a successful submit.
	 */
	private String mOrderid;
	/**
	 * 0 means no in-store has been chosen; confirm requires a value above 0.
	 */
	private int mInStoreId = 0;
	private String mInStoreName = "";
	private String mInStoreAddress = "";
	/**
	 * Filled from the login info in initView and replaced only through a SelectShops result.
	 */
	private int mOutStoreId = 0;
	private String mOutStoreName = "";
	private String mOutStoreAddress = "";

	/**
	 * The Handler's only handled message starts the order-number fetch; messages that arrive after
	 * the view is destroyed are dropped.
	 */
	private void initDelay() {
		mDelay = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (!isDestroy) {
					switch (msg.what) {
					case DELAYRUN_WHAT_GETORDERNO:
						new ThreadTask(ASYNCTASK_KEY_GETORDERNO, null);
						break;
					}
				} else {
					return;
				}
			}
		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.picking_new, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The flag is reset first because the handler, listeners and threads all check it. The
		// handler must exist before setDelayMessage posts to it.
		isDestroy = false;
		initDelay();
		initView();
		setDelayMessage(DELAYRUN_WHAT_GETORDERNO, 500);
	}

	private void initView() {
		vList = (ListView) getActivity().findViewById(R.id.pickingNew_list);
		vInshop = (EditText) getActivity().findViewById(R.id.pickingNew_inshop);
		vOutshop = (TextView) getActivity().findViewById(R.id.pickingNew_outshop);
		vNext = (Button) getActivity().findViewById(R.id.pickingNew_next);

		// A missing "storename" falls back to ""; a missing "storeid" makes Bundle.getInt return
		// 0, which later fails the out-store check in onConfirmClick.
		Bundle loginInfo = UserAuth.getLoginInfo();
		String storeName = loginInfo.containsKey("storename") ? loginInfo.getString("storename") : "";
		mOutStoreId = loginInfo.getInt("storeid");
		mOutStoreName = storeName;
		mOutStoreAddress = loginInfo.getString("storeAddress");

		// The view tag holds the store id; Clicks treats a non-null tag as "store chosen".
		vOutshop.setTag(Integer.valueOf(mOutStoreId));
		vOutshop.setText(mOutStoreName);

		vInshop.setOnClickListener(new Clicks());
		vNext.setOnClickListener(new Clicks());

		onTitle();

	}

	/**
	 * The delete hint is visible only while mList holds at least one row.
	 */
	private void showOrHideDeleteTips() {
		int show = View.VISIBLE;
		if (mList != null) {
			if (mList.size() <= 0) {
				show = View.GONE;
			}
		} else {
			show = View.GONE;
		}
		((TextView) getActivity().findViewById(R.id.pickingNew_tips_delete)).setVisibility(show);
	}

	/**
	 * Creates the adapter once, and on later calls only notifies it, since the adapter reads mList
	 * directly.
	 */
	private void setListAdapter() {
		if (!isDestroy) {
			if (mAdater == null) {
				mAdater = new ListAdapter(getActivity());
				vList.setAdapter(mAdater);
			} else {
				mAdater.notifyDataSetChanged();
			}
		}
		showOrHideDeleteTips();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Reuses an existing SelectShops fragment, along with its earlier arguments, if the host
	 * already holds one. Otherwise CLASS_KEY names this page as the receiver, and REQID "inshop"
	 * is echoed back so setResults can route the choice.
	 */
	private void selectInshop() {
		Bundle args = new Bundle();
		Fragment fragment = null;

		if (((WindowActivity) getActivity()).hasFragment("SelectShops")) {
			fragment = (Fragment) ((WindowActivity) getActivity()).getFragment("SelectShops");
		} else {
			args.putString("veltatia.salewell.pages.WindowActivity.CLASS_KEY", "PickingNew");
			args.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", "SelectShops");
			args.putBoolean("veltatia.salewell.pages.SelectShops.PARAMS_SHOW_ALL", false);
			args.putString("veltatia.salewell.pages.SelectShops.REQID", "inshop");
			fragment = new SelectShops();
			fragment.setArguments(args);
		}
		((WindowActivity) getActivity()).showFragment(fragment, false);
	}

	/**
	 * Same as selectInshop except that REQID is "outshop", which setResults handles as an
	 * out-store choice.
	 */
	private void selectOutshop() {
		Bundle args = new Bundle();
		Fragment fragment = null;

		if (((WindowActivity) getActivity()).hasFragment("SelectShops")) {
			fragment = (Fragment) ((WindowActivity) getActivity()).getFragment("SelectShops");
		} else {
			args.putString("veltatia.salewell.pages.WindowActivity.CLASS_KEY", "PickingNew");
			args.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", "SelectShops");
			args.putBoolean("veltatia.salewell.pages.SelectShops.PARAMS_SHOW_ALL", false);
			args.putString("veltatia.salewell.pages.SelectShops.REQID", "outshop");
			fragment = new SelectShops();
			fragment.setArguments(args);
		}
		((WindowActivity) getActivity()).showFragment(fragment, false);
	}

	@Override
	public void onDestroyView() {
		// The flag is set before the lists are cleared so that worker threads and pending
		// callbacks stop touching them.
		isDestroy = true;
		if (mList != null) {
			mList.clear();
		}
		if (arrayList != null) {
			arrayList.clear();
		}
		super.onDestroyView();
	}

	/**
	 * Finishes the host activity without setting a result, sliding it out to the right.
	 */
	@Override
	public void onBackClick() {
		if (!isDestroy) {
			getActivity().finish();
			getActivity().overridePendingTransition(0, R.anim.goout_right);
		}
	}

	@Override
	public void onConfirmClick() {
		if (isDestroy) {
			return;
		}
		// Checks run in order and the first failure wins. For example, with no in-store and an
		// empty list, only the in-store message is shown.
		String mesg = null;
		if (mInStoreId <= 0) {
			mesg = "请先选择配入店铺";
		} else if (mOutStoreId <= 0) {
			mesg = "请先选择配出店铺";
		} else if (mList == null || mList.size() <= 0) {
			mesg = "请先新增商品";
		} else if (mOrderid == null || mOrderid.equals("")) {
			// A missing order number offers a refetch whose outcome is shown (tips flag true). It
			// returns without submitting, so the user must press confirm again once the number
			// arrives.
			mPrompt = new Prompt(getActivity(), vNext).setSureButton(getResources().getString(R.string.confirm),
					new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							mLoading = new Loading(getActivity(), vNext);
							mLoading.setText("正在获取");
							mLoading.show();
							Bundle args = new Bundle();
							args.putBoolean(KEY_ISTIPS_GET_ORDERNO_RS, true);
							new ThreadTask(ASYNCTASK_KEY_GETORDERNO, args);
						}
					}).setCloseButton(getResources().getString(R.string.cancel), null)
					.setText("获取初始配送单号失败，确认重新获取?").show();
			return;
		}

		if (mesg != null) {
			mPrompt = new Prompt(getActivity(), vNext).setSureButton(getResources().getString(R.string.close), null)
					.setText(mesg).show();
		} else {
			// All checks passed: after the user confirms, a loading overlay is shown and
			// savePicking runs on a worker thread.
			mPrompt = new Prompt(getActivity(), vNext).setSureButton(getResources().getString(R.string.confirm),
					new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							mLoading = new Loading(getActivity(), vNext);
							mLoading.setText("正在保存");
							mLoading.show();
							new ThreadTask(ASYNCTASK_KEY_CONFIRM, null);
						}
					}).setCloseButton(getResources().getString(R.string.close), null).setText("请选择是否要确认出单？")
					.show();
		}
	}

	/**
	 * Called on a ThreadTask worker thread. The result defaults to success and is overwritten on
	 * any failure. A JSON, null-pointer or illegal-state error while building the body sets json
	 * to null, which reports a parse failure without any request being sent.
	 */
	private ResultClass savePicking() {
		ResultClass rc = new ResultClass();
		rc.result = true;
		rc.mesg = getResources().getString(R.string.sales_pay_success);

		String failMesg = "出单失败";
		String json = null;

		Bundle loginInfo = UserAuth.getLoginInfo();
		JSONObject jsonObject = new JSONObject();
		int versioncode = Function.getVersionCode(getActivity());
		String versionname = Function.getVersionName(getActivity());
		try {
			// Joins code and name with an underscore; for example, code 12 and name "1.3" give
			// "12_1.3".
			jsonObject.put("APPVERSION", new StringBuilder().append(versioncode).append("_").append(versionname).toString());
			jsonObject.put("APPOS", "android_pad_snack");
			jsonObject.put("OPER", loginInfo.getString("user"));
			jsonObject.put("DEVICEID", loginInfo.getString("deviceid"));
			jsonObject.put("PP_MERCHANTID", loginInfo.getInt("merchantid"));
			// The header store comes from the login info, while each item's PP_PREPARE_STOREID
			// uses mOutStoreId as currently selected.
			jsonObject.put("PP_STOREID", loginInfo.getInt("storeid"));
			jsonObject.put("PP_ORDERID", mOrderid);
			jsonObject.put("PP_TYPE", ProductPrepare.VALUE_TYPE_NEW);
			jsonObject.put("PP_APPLYUSER", loginInfo.getString("user"));
			jsonObject.put("PP_APPLY_STOREID", mInStoreId);
			jsonObject.put("PP_APPLY_STORENAME", mInStoreName);
			JSONArray jsonArray = new JSONArray();
			int listLen = mList.size();
			for (int i = 0; i < listLen; i++) {
				ContentValues product = mList.get(i);
				JSONObject itemObject = new JSONObject();
				// Concatenating with "" turns a missing value into the text "null" rather than a
				// JSON null.
				itemObject.put("PP_PRODCODE", "" + product.getAsString("pp_prodcode"));
				itemObject.put("PP_PRODSN", "" + product.getAsString("pp_prodsn"));
				itemObject.put("PP_PRODNAME", "" + product.getAsString("pp_prodname"));
				itemObject.put("PP_AMOUNT", product.getAsDouble("pp_amount"));
				itemObject.put("PP_PREPARE_STOREID", mOutStoreId);
				itemObject.put("PP_PREPARE_STORENAME", mOutStoreName);
				itemObject.put("PP_PREPAREUSER", "");
				jsonArray.put(itemObject);
			}
			jsonObject.put("prod", jsonArray);
			json = jsonObject.toString();

		} catch (JSONException e) {
			e.printStackTrace();
			json = null;
			Log.e(TAG, "savePicking JSONException");
		} catch (NullPointerException np) {
			System.out.println("savePicking->NullPointerException " + np.getMessage());
			json = null;
		} catch (IllegalStateException is) {
			System.out.println("savePicking->IllegalStateException " + is.getMessage());
			json = null;
		}
		Log.e(TAG, "savePicking json = " + json);

		if (json != null) {
			String act = "applyGoods";
			// The sign is computed from the raw JSON before URL encoding, so the two steps must
			// stay in this order.
			String sign = Function.getSign(act, json);
			try {
				json = URLEncoder.encode(json, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// The request URL is built from the action name, the server constant, the encoded JSON
			// and the sign.
			String urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, json, sign);
			Log.e(TAG, "savePicking urlStr = " + urlStr);
			String[] result = HttpConnect.httpClientGet(urlStr);
			Log.e(TAG, "savePicking result = " + Arrays.toString(result));
			// If the view was destroyed during the request, the response is not parsed and rc
			// keeps its default values; ThreadTask.runOnUiThread then discards it.
			if (!isDestroy) {
				Bundle b = JsonParser.parseHttpRes(result[1]);
				Log.e(TAG, "savePicking b = " + b);
				// result[0] is the connection status and only "1" counts as connected; result[1]
				// is the body, whose "state" of 1 means the server accepted the order.
				int state2 = Integer.valueOf(result[0]);
				if (state2 != 1) {
					rc.result = false;
					rc.mesg = failMesg + "：连接服务器失败。";
				} else {
					Bundle http = JsonParser.parseHttpRes(result[1]);
					int state = http.getInt("state");
					if (state != 1) {
						rc.result = false;
						rc.mesg = http.getString("mesg");
						// An empty server message is replaced by a generic format-error text;
						// otherwise the failure prefix is joined to the server message.
						rc.mesg = failMesg + "：" + (rc.mesg.equals("") ? "数据格式错误" : rc.mesg);
					} else {
						Log.d(TAG, "savePicking mesg = " + http.getString("mesg"));
						// On success, the message shown becomes the server's own message in place
						// of the default success string.
						rc.mesg = http.getString("mesg");
					}
				}
			}
		} else {
			rc.result = false;
			rc.mesg = failMesg + "：数据解析异常。";
		}

		return rc;
	}

	/**
	 * Required by the top-bar listener interface; nothing happens for close or finish.
	 */
	@Override
	public void onCloseClick() {

	}

	@Override
	public void onFinishClick() {

	}

	/**
	 * Writes this page's title into the shared top bar of the host activity.
	 */
	@Override
	public void onTitle() {
		if (!isDestroy) {
			((TextView) getActivity().findViewById(R.id.windowTop_center)).setText(getResources().getString(
					R.string.pickingNew_title));
		} else {
			return;
		}
	}

	/**
	 * Child fragments report back here, routed by CLASS_REPLACE_KEY. For SelectShops, a reqid of
	 * "inshop" sets the in-store, and any other reqid, including null, is handled as an out-store
	 * choice. A choice with an id of 0 or less, or an empty name, is ignored.
	 */
	@Override
	public void setResults(Bundle bundle) {
		if (isDestroy) {
			return;
		}

		String replace = bundle.getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY");

		if (replace.equals("SelectShops")) {
			String reqid = bundle.getString("veltatia.salewell.pages.SelectShops.REQID");
			if (reqid != null && reqid.equals("inshop")) {
				int inStoreId = bundle.getInt("veltatia.salewell.pages.SelectShops.KEY");
				String inStoreName = bundle.getString("veltatia.salewell.pages.SelectShops.NAME");
				if (inStoreId <= 0 || inStoreName.equals("")) {
					return;
				}
				// An in-store equal to the out-store is rejected with a tip, and nothing is
				// stored.
				if (inStoreId == mOutStoreId) {
					showTips("不能选择和配出店铺一样的店铺");
				} else {
					mInStoreId = inStoreId;
					mInStoreName = inStoreName;
					mInStoreAddress = bundle.getString("veltatia.salewell.pages.SelectShops.ADDRESS");
					vInshop.setTag(Integer.valueOf(mInStoreId));
					// Shows "name(address)" when an address exists; for example, "East" with "Road
					// 5" gives "East(Road 5)".
					vInshop.setText(mInStoreAddress.equals("") ? mInStoreName : mInStoreName + "(" + mInStoreAddress + ")");
				}
			} else {
				int outStoreId = bundle.getInt("veltatia.salewell.pages.SelectShops.KEY");
				String outStoreName = bundle.getString("veltatia.salewell.pages.SelectShops.NAME");
				if (outStoreId <= 0 || outStoreName.equals("")) {
					return;
				}
				mOutStoreId = outStoreId;
				mOutStoreName = outStoreName;
				mOutStoreAddress = bundle.getString("veltatia.salewell.pages.SelectShops.ADDRESS");
				if (mInStoreId == mOutStoreId) {
					showTips("不能选择和配入店铺一样的店铺");
				} else {
					vOutshop.setTag(Integer.valueOf(mOutStoreId));
					vOutshop.setText(mOutStoreName);
				}
			}
		}

		// A POSITION within range edits that row's ContentValues in place. For example, with 3
		// rows, position 1 updates the second row, while -1, a missing key or 3 appends a new row
		// and records its serial.
		if (replace.equals("PickingNewInput")) {
			if (mList == null) {
				mList = new ArrayList<ContentValues>();
			}
			if (arrayList == null) {
				arrayList = new ArrayList<String>();
			}
			int postition = -1;
			if (bundle.containsKey("veltatia.salewell.pages.PickingNewInput.POSITION")) {
				postition = bundle.getInt("veltatia.salewell.pages.PickingNewInput.POSITION");
			}
			ContentValues cv = new ContentValues();
			if (postition >= 0 && postition < mList.size()) {
				cv = mList.get(postition);
			} else {
				arrayList.add(bundle.getString("veltatia.salewell.pages.PickingNewInput.PRODSN"));
				mList.add(cv);
			}
			cv.put("pp_prodcode", bundle.getString("veltatia.salewell.pages.PickingNewInput.PRODCODE"));
			cv.put("pp_prodsn", bundle.getString("veltatia.salewell.pages.PickingNewInput.PRODSN"));
			cv.put("pp_prodname", bundle.getString("veltatia.salewell.pages.PickingNewInput.PRODNAME"));
			// Bundle.getDouble returns 0.0 when the key is absent.
			cv.put("pp_amount", bundle.getDouble("veltatia.salewell.pages.PickingNewInput.COUNT"));
			cv.put("pp_reserve", bundle.getDouble("veltatia.salewell.pages.PickingNewInput.RESERVE"));

			setListAdapter();
		}
	}

	@Override
	public String getClassName() {
		return "PickingNew";
	}

	/**
	 * Reads the fragment's mList directly; getItem and getItemId return placeholders, so rows are
	 * addressed only by position.
	 */
	public class ListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;

		public ListAdapter(Context context) {
			super();
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			// A null list shows no rows.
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (isDestroy) {
				return convertView;
			}
			if (mList == null) {
				return convertView;
			}
			ViewHolder holder;
			// Inflates each row layout once and caches its views in a holder stored in the row's
			// tag, so recycled rows skip findViewById.
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.picking_new_item, null);
				holder.vNo = (TextView) convertView.findViewById(R.id.pickingNew_item_no);
				holder.vNo2 = (TextView) convertView.findViewById(R.id.pickingNew_item_no2);
				holder.vNo3 = (TextView) convertView.findViewById(R.id.pickingNew_item_no3);
				holder.vNo4 = (TextView) convertView.findViewById(R.id.pickingNew_item_no4);
				holder.vProdcode = (TextView) convertView.findViewById(R.id.pickingNew_item_prodcode);
				holder.vProdname = (TextView) convertView.findViewById(R.id.pickingNew_item_prodname);
				holder.vCount = (TextView) convertView.findViewById(R.id.pickingNew_item_count);
				holder.vReserve = (TextView) convertView.findViewById(R.id.pickingNew_item_reserve);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final ContentValues cv = mList.get(position);
			// The same 1-based number goes into four views; for example, position 0 shows "1".
			holder.vNo.setText("" + (position + 1));
			holder.vNo2.setText("" + (position + 1));
			holder.vNo3.setText("" + (position + 1));
			holder.vNo4.setText("" + (position + 1));
			holder.vProdcode.setText("" + cv.getAsString("pp_prodcode"));
			holder.vProdname.setText("" + cv.getAsString("pp_prodname"));
			holder.vCount.setText(Function.getFormatAmount(cv.getAsDouble("pp_amount")));
			holder.vCount.setTag(Function.getFormatAmount(cv.getAsDouble("pp_amount")));
			// Reserve is shown only when present and not negative; for example, -1 shows "--".
			if (cv.containsKey("pp_reserve") && cv.getAsDouble("pp_reserve") >= 0) {
				holder.vReserve.setText(Function.getFormatAmount(cv.getAsDouble("pp_reserve")));
			} else {
				holder.vReserve.setText("--");
			}

			// The product code view's grandparent is used as the clickable row container, so this
			// depends on the nesting in picking_new_item.
			LinearLayout layout = (LinearLayout) ((holder.vProdcode.getParent()).getParent());

			// Tapping a row opens the input page to edit that item
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Bundle args = new Bundle();
					args.putString("veltatia.salewell.pages.WindowActivity.CLASS_KEY", "PickingNew");
					args.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", "PickingNewInput");
					// The position is passed so that setResults edits this row instead of
					// appending one.
					args.putInt("veltatia.salewell.pages.PickingNewInput.POSITION", position);
					args.putInt("veltatia.salewell.pages.PickingNewInput.INSHOP", mInStoreId);
					args.putInt("veltatia.salewell.pages.PickingNewInput.STOREID", mOutStoreId);
					args.putString("veltatia.salewell.pages.PickingNewInput.PRODCODE", "" + cv.getAsString("pp_prodcode"));
					args.putString("veltatia.salewell.pages.PickingNewInput.PRODSN", "" + cv.getAsString("pp_prodsn"));
					args.putString("veltatia.salewell.pages.PickingNewInput.PRODNAME", "" + cv.getAsString("pp_prodname"));
					args.putDouble("veltatia.salewell.pages.PickingNewInput.COUNT", cv.getAsDouble("pp_amount"));
					if (cv.containsKey("pp_reserve")) {
						args.putDouble("veltatia.salewell.pages.PickingNewInput.RESERVE", cv.getAsDouble("pp_reserve"));
					} else {
						// An absent reserve is sent as the int -1 under the same key.
						args.putInt("veltatia.salewell.pages.PickingNewInput.RESERVE", -1);
					}
					args.putBoolean("veltatia.salewell.pages.PickingNewInput.EDIT", true);

					Fragment fragment = new PickingNewInput();
					fragment.setArguments(args);
					((WindowActivity) getActivity()).showFragment(fragment, false);
				}
			});
			// Long press asks to delete the item from the list
			layout.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					mPrompt = new Prompt(getActivity(), vNext).setSureButton(getResources().getString(R.string.confirm),
							new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									// Removal runs on the UI thread, as does the list refresh.
									new Runnable() {
										@Override
										public void run() {
											if (isDestroy == null || getActivity() == null) {
												return;
											}
											Boolean delete = false;
											String sn = "";
											// The position was captured when the row was bound;
											// the bounds check skips removal if the list has
											// shrunk below it.
											if (mList != null && position < mList.size()) {
												delete = true;
												sn = mList.get(position).getAsString("pp_prodsn");
												mList.remove(position);
											}
											// Removes only the first matching serial; an empty
											// serial leaves arrayList unchanged.
											if (!sn.equals("") && delete && arrayList != null) {
												for (int i = 0; i < arrayList.size(); i++) {
													if (sn.equals(arrayList.get(i))) {
														arrayList.remove(i);
														break;
													}
												}
											}
											if (!isDestroy) {
												final Boolean de = delete;
												// Called from the UI thread here, so
												// Activity.runOnUiThread runs the block immediately.
												getActivity().runOnUiThread(new Runnable() {
													@Override
													public void run() {
														if (!isDestroy) {
															if (de) {
																showTips("删除成功");
																setListAdapter();
															} else {
																mPrompt = new Prompt(getActivity(), vNext).setSureButton(
																		getResources().getString(R.string.confirm), null)
																		.setText("删除失败").show();
															}
														} else {
															return;
														}
													}
												});
											}
										}
									}.run();

								}
							}).setCloseButton(getResources().getString(R.string.close), null)
							.setText(getResources().getString(R.string.productList_delete_tips)).show();
					// Returning true consumes the long press, so the row's click listener does not
					// also fire.
					return true;
				}
			});
			return convertView;
		}

		public final class ViewHolder {
			public TextView vNo;
			public TextView vNo2;
			public TextView vNo3;
			public TextView vNo4;
			public TextView vProdcode;
			public TextView vProdname;
			public TextView vCount;
			public TextView vReserve;
		}
	}

	/**
	 * One listener for the in-store field and the next button, dispatched on view id; any loading
	 * overlay is removed first.
	 */
	private class Clicks implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (isDestroy) {
				return;
			}
			removeLoading();
			final Bundle args = new Bundle();
			switch (v.getId()) {
			case R.id.pickingNew_inshop:
				closeShoftInputMode();
				// Once an in-store is tagged and items exist, choosing again requires confirmation
				// and then clears mList before the picker opens.
				if (vInshop.getTag() != null && mList != null && mList.size() > 0) {
					mPrompt = new Prompt(getActivity(), vNext).setSureButton(getResources().getString(R.string.confirm),
							new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									if (mList != null) {
										mList.clear();
									}
									setListAdapter();
									selectInshop();
								}
							}).setCloseButton(getResources().getString(R.string.close), null)
							.setText("改变配入店铺将会删除已添加的商品，请确认是否要重新选择？").show();
				} else {
					selectInshop();
				}
				break;
			// Mirrors the in-store branch with the out-store view and selectOutshop.
			case R.id.pickingNew_outshop:
				closeShoftInputMode();
				if (vOutshop.getTag() != null && mList != null && mList.size() > 0) {
					mPrompt = new Prompt(getActivity(), vNext).setSureButton(getResources().getString(R.string.confirm),
							new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									if (mList != null) {
										mList.clear();
									}
									setListAdapter();
									selectOutshop();
								}
							}).setCloseButton(getResources().getString(R.string.close), null)
							.setText("改变配入店铺将会删除已添加的商品，请确认是否要重新选择？").show();
				} else {
					selectOutshop();
				}
				break;
			case R.id.pickingNew_next:
				closeShoftInputMode();
				// Requires both store tags. The out-store tag is set in initView even when the id
				// is 0.
				if (vInshop.getTag() == null) {
					mPrompt = new Prompt(getActivity(), vNext).setSureButton(getResources().getString(R.string.close), null)
							.setText("请先选择配入店铺").show();
				} else if (vOutshop.getTag() == null) {
					mPrompt = new Prompt(getActivity(), vNext).setSureButton(getResources().getString(R.string.close), null)
							.setText("请先选择配出店铺").show();
				} else {
					Fragment fragment = null;
					// An existing PickingNewInput fragment is reused with its earlier arguments; a
					// new one receives the serial list and both store ids.
					if (((WindowActivity) getActivity()).hasFragment("PickingNewInput")) {
						fragment = (Fragment) ((WindowActivity) getActivity()).getFragment("PickingNewInput");
					} else {
						args.putStringArrayList("ArrayListCode", arrayList);
						args.putString("veltatia.salewell.pages.WindowActivity.CLASS_KEY", "PickingNew");
						args.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", "PickingNewInput");
						args.putInt("veltatia.salewell.pages.PickingNewInput.INSHOP", (Integer) vInshop.getTag());
						args.putInt("veltatia.salewell.pages.PickingNewInput.STOREID", mOutStoreId);
						fragment = new PickingNewInput();
						fragment.setArguments(args);
					}
					((WindowActivity) getActivity()).showFragment(fragment, false);
				}
				break;
			}
		}

	}

	/**
	 * The constructor itself starts a worker thread and keeps no handle to it. The what code
	 * chooses the job, and the args travel through rc.args to the UI-thread handler.
	 */
	private class ThreadTask {
		public ThreadTask(final int what, final Bundle args) {
			if (!isDestroy) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (isDestroy) {
							return;
						}
						ResultClass rc = new ResultClass();
						rc.result = true;
						switch (what) {
						case ASYNCTASK_KEY_GETORDERNO:
							// On success the fetched order number comes back in rc.mesg and is
							// stored as mOrderid on the UI thread.
							rc = PickingInit.getOrderidFromNetwork(getActivity().getApplicationContext(), rc);
							rc.args = args;
							break;
						case ASYNCTASK_KEY_CONFIRM:
							rc = savePicking();
							break;
						}
						// Runs on the worker thread and posts the result to the UI thread.
						runOnUiThread(what, rc);
					}
				}).start();
			} else {
				return;
			}
		}

		/**
		 * The result is dropped if the view is gone; otherwise the loading overlay is removed
		 * before the result is handled.
		 */
		private void runOnUiThread(final int what, final ResultClass rc) {
			if (!isDestroy) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isDestroy) {
							return;
						}
						removeLoading();
						switch (what) {
						case ASYNCTASK_KEY_GETORDERNO:
							// False unless the args carry the flag, so the automatic startup fetch
							// shows nothing on either outcome.
							Boolean isTips = rc.args != null && rc.args.containsKey(KEY_ISTIPS_GET_ORDERNO_RS) ? rc.args
									.getBoolean(KEY_ISTIPS_GET_ORDERNO_RS) : false;
							if (rc.result) {
								mOrderid = rc.mesg;
								if (isTips) {
									showTips("获取配送单号成功");
								}
							} else {
								if (isTips) {
									mPrompt = new Prompt(getActivity(), vNext).setSureButton(
											getResources().getString(R.string.close), null).setText("获取配送单号失败").show();
								}
							}
							break;
						case ASYNCTASK_KEY_CONFIRM:
							if (rc.result) {
								// 成功
								if (mList != null && mList.size() > 0) {
									mList.clear();
								}
								// The order number is cleared both in memory and through
								// PickingInit's stored value.
								mOrderid = null;
								PickingInit.setOrderidShare(getActivity().getApplicationContext(), "", true);
								showTips("新建配送单成功");
								Bundle r = new Bundle();
								r.putBoolean(PickingNew.PARAMS_CONFIRM, true);
								Intent intent = new Intent();
								intent.putExtra("bundle", r);
								// Returns RESULT_OK with PARAMS_CONFIRM set to true inside the
								// "bundle" extra, then closes the activity.
								getActivity().setResult(Activity.RESULT_OK, intent);
								getActivity().finish();
								getActivity().overridePendingTransition(0, R.anim.goout_right);
							} else {
								mPrompt = new Prompt(getActivity(), vNext).setSureButton(getResources().getString(R.string.close),
										null).setText(rc.mesg).show();
							}
							break;
						}
					}
				});
			} else {
				return;
			}
		}
	}

}
