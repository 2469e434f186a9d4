/*
 * Runs the screen for arranging an initial distribution order. The user picks a receiving store, a
 * quantity and optionally a scheme, loads the local stock list, adjusts or removes rows, and
 * confirms to hand the order to an upload screen. Network and database work runs in ThreadTask on
 * a plain thread and then returns to the UI thread. Almost every callback first checks the
 * inherited isDestroy flag, so work that arrives after onDestroy is dropped. The order number is
 * fetched on creation and cached in shared preferences per merchant and store. mList, mShop and
 * mScheme are shared by the click handlers, the adapter and the result callbacks.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import veltatia.salewell.inc.Ini;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.HttpConnect;
import veltatia.salewell.libs.JsonParser;
import veltatia.salewell.libs.SharedPreferenceUtil;
import veltatia.salewell.libs.ValidData;
import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.lib.Loading;
import veltatia.salewell.pages.lib.PageFunction;
import veltatia.salewell.pages.lib.PickingNewService;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.sql.ProductPrepare;
import veltatia.salewell.pages.sql.WarehouseJoinProductDetail;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 安排配货出库单
public class PickingInit extends BasicFragment {
	public static final String TAG = "PickingInit";
	private static final int REQUEST_CODE_SELECT_SHOP = 1; // 选择门店请求码
	private static final int REQUEST_CODE_SELECT_SCHEME = 2; // 选择方案请求码
	private static final int REQUEST_CODE_EDIT_COUNT = 3; // 编辑数量请求码
	private static final int REQUEST_PICKING_UPLOAD = 4; // 出单上传
	/**
	 * Message codes handled by the Handler built in initDelay: LIST starts the background list
	 * query, and LISTENER validates NumCount and sets the start button.
	 */
	private static final int DELAYRUN_WHAT_LIST = 1;
	private static final int DELAYRUN_WHAT_LISTENER = 8;

	/**
	 * Keys passed to ThreadTask; each one picks the job done on the background thread and the
	 * matching branch in ThreadTask.runOnUiThread.
	 */
	private static final int ASYNCTASK_KEY_ORDERID = 1; // 获取单号
	private static final int ASYNCTASK_KEY_GETLIST = 2; // 获取数据
	private static final int ASYNCTASK_KEY_CONFIRM = 3; // 确认上传
	private static final int ASYNCTASK_KEY_SAVETEMPLATE = 4; // 保存模板

	/**
	 * Prefix of the shared-preference key; setOrderidShare and getOrderidShare append the merchant
	 * id and store id, so each store keeps its own cached number.
	 */
	public static final String SP_KEY_ORDERID = "veltatia.salewell.pages.PickingInit.SP_KEY_ORDERID"; // 保存单号

	private RelativeLayout lProgress;

	private EditText vInShop; // 门店输入
	private TextView vInshopIcon;
	private EditText vCount; // 数量
	private TextView vOper; // 操作员
	private TextView vDate; // 日期
	private CheckBox vUse; // 是否使用计算方案
	private EditText vScheme; // 选择方案
	private TextView vSchemeIcon;
	private Button vHistory; // 历史配单
	private ListView vList; // 商品列表
	private Button vInstructions; // 产品使用说明
	private Button vInitStart; // 开始配单
	private TextView vOrderid; // 出单单号
	private Button vConfirm; // 出库确认
	private Button vCancel; // 取消出单
	private Button vBack;

	/**
	 * Filled on a background thread by queryList, then read and changed on the UI thread by the
	 * adapter, deleteItem and the result handlers; a row carries pd_count once the adapter has
	 * bound it.
	 */
	private List<ContentValues> mList; // 商品列表数据
	private ListAdapter mAdater; // 商品列表数据适配
	/**
	 * Set from the store picker result with keys st_id, st_storename and st_address; "count" is
	 * added when the order is confirmed.
	 */
	private ContentValues mShop; // 门店
	/**
	 * Filled from the scheme picker result with keys sc_id, sc_count and sc_name.
	 */
	private ContentValues mScheme; // 计算方案
	/**
	 * Last value parsed from the count field by the text watcher; the LISTENER message validates
	 * this value, not the field text.
	 */
	private double NumCount = 0; // 计算数量
	// --------------------------------------------------------------------------------------------------------------------------------
	// 文本输入改变事件
	private TextWatcher mCountWater;
	/**
	 * Registered in onActivityCreated and unregistered in onDestroy.
	 */
	private DownLoadWarehouseReceiver mWarehouseReceiver;
	// --------------------------------------------------------------------------------------------------------------------------------

	public PickingInit() {
	}

	/**
	 * Assigns the inherited mDelay a Handler; it returns early once the fragment is destroyed, so
	 * a message still queued after onDestroy does nothing.
	 */
	private void initDelay() {
		mDelay = new Handler() {
			public void handleMessage(Message msg) {
				if (isDestroy) {
					return;
				}
				switch (msg.what) {
				case DELAYRUN_WHAT_LIST:
					new ThreadTask(ASYNCTASK_KEY_GETLIST, null);
					break;
				case DELAYRUN_WHAT_LISTENER:
					// NumCount is turned into text for validAmount, so 10 becomes "10.0". A value
					// that passes and is above zero enables start, a failing value shows the
					// format tip, and a valid value of zero or less, such as 0.0, falls to the
					// last branch.
					if (ValidData.validAmount("" + NumCount + "") && Double.valueOf("" + NumCount + "") > 0) {
						setRedBtnClickable(vInitStart, true);
					} else if (!ValidData.validAmount("" + NumCount + "")) {
						showTips("请输入正确的初始配送数量，最多3位小数。");
						setRedBtnClickable(vInitStart, false);
					} else if (Double.valueOf("" + NumCount + "") <= 0) {
						setRedBtnClickable(vInitStart, false);
						showTips("请输入大于0的初始配送数量");
					}
					break;
				}
			}
		};
	}

	// ============================================================================
	// 控件
	// ============================================================================
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.picking_init, container, false);
	}

	/**
	 * initDelay runs first so the Handler exists before any listener set up in initView asks for a
	 * delayed message, and the order-number task starts after initView because its UI step writes
	 * into vOrderid.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		initDelay();
		initView();
		// Fetches or reuses the order number in the background; the result reaches vOrderid
		// through setOrderNo.
		new ThreadTask(ASYNCTASK_KEY_ORDERID, null);
		// The list is the local stock, so it is refreshed from the server when it is an hour old.
		mWarehouseReceiver = new DownLoadWarehouseReceiver();
		// The receiver is registered before the service may start, so its completion broadcast is
		// not missed.
		getActivity().registerReceiver(mWarehouseReceiver, new IntentFilter(DownLoad_Warehouse.ACTION));
		if (DownLoad_Warehouse.isDownload(getActivity())) {
			getActivity().startService(new Intent(getActivity(), DownLoad_Warehouse.class));
		}
	}

	/**
	 * Looks up every view in the activity's layout, sets defaults, wires the listeners, and leaves
	 * start and cancel disabled until a store is chosen.
	 */
	private void initView() {
		lProgress = (RelativeLayout) getActivity().findViewById(R.id.pickingInit_progress);

		vInShop = (EditText) getActivity().findViewById(R.id.pickingInit_storename);
		vInshopIcon = (TextView) getActivity().findViewById(R.id.pickingInit_storename_goin);
		vCount = (EditText) getActivity().findViewById(R.id.pickingInit_count);
		vOper = (TextView) getActivity().findViewById(R.id.pickingInit_oper);
		vDate = (TextView) getActivity().findViewById(R.id.pickingInit_date);
		vUse = (CheckBox) getActivity().findViewById(R.id.pickingInit_use);
		vScheme = (EditText) getActivity().findViewById(R.id.pickingInit_scheme);
		vSchemeIcon = (TextView) getActivity().findViewById(R.id.pickingInit_scheme_goin);
		vHistory = (Button) getActivity().findViewById(R.id.pickingInit_history);
		vList = (ListView) getActivity().findViewById(R.id.pickingInit_list);
		vInstructions = (Button) getActivity().findViewById(R.id.pickingInit_instructions);
		vInitStart = (Button) getActivity().findViewById(R.id.pickingInit_start);
		vOrderid = (TextView) getActivity().findViewById(R.id.pickingInit_orderid);
		vConfirm = (Button) getActivity().findViewById(R.id.pickingInit_confirm);
		vCancel = (Button) getActivity().findViewById(R.id.pickingInit_cancel);
		vBack = (Button) getActivity().findViewById(R.id.pickingInit_back);

		// Runs before countChangeListener attaches the watcher, so the default of 10 does not
		// request a validation message.
		changeCount(10);

		Bundle loginInfo = UserAuth.getLoginInfo();
		if (loginInfo != null && loginInfo.containsKey("user")) {
			String user = loginInfo.getString("user");
			// Only the last four characters of the user name are shown; for example, "abc12345"
			// becomes "2345".
			if (user.length() > 4) {
				user = user.substring(user.length() - 4);
			}
			vOper.setText(user + "");
		}
		vDate.setText(Function.getDateTime(1, null) + "");

		// 选中数量内容
		vCount.setSelectAllOnFocus(true);

		vInShop.setOnClickListener(new Clicks());
		vScheme.setOnClickListener(new Clicks());
		vHistory.setOnClickListener(new Clicks());
		vInstructions.setOnClickListener(new Clicks());
		vInitStart.setOnClickListener(new Clicks());
		vConfirm.setOnClickListener(new Clicks());
		vCancel.setOnClickListener(new Clicks());
		vCount.setOnClickListener(new Clicks());
		vBack.setOnClickListener(new Clicks());

		// 数量改变事件
		countChangeListener();
		inshopChangeListener();
		schemeChangeListener();

		// Checking the box locks the count field and, when a scheme was already chosen, copies its
		// sc_count into the field without firing the count watcher. Unchecking unlocks the field
		// but keeps its value.
		vUse.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				closeShoftInputMode();
				if (isChecked) {
					setCountClickable(false);
					if (mScheme != null && mScheme.size() > 0) {
						changeCountNoWatcher(mScheme.getAsDouble("sc_count"), false);
					}
				} else {
					setCountClickable(true);
				}
			}
		});

		// Start and cancel begin disabled; the store text watcher enables start once a store name
		// is shown.
		setRedBtnClickable(vInitStart, false);
		setRedBtnClickable(vCancel, false);
	}

	/**
	 * Static, and run on a background thread by ThreadTask. On success rc.result is true and
	 * rc.mesg holds the order number; on failure rc.mesg holds the error text. A cached number is
	 * reused only when it begins with the string from Function.getDateTime(2, null): if that
	 * string is D and the cache holds D followed by digits, no request is made. A number from
	 * another date, or no cached value, leads to PageFunction.getOrderNo and, on state 1, to
	 * caching the new number.
	 */
	public static ResultClass getOrderidFromNetwork(Context context, ResultClass rc) {
		rc.result = true;
		rc.mesg = "获取初始配送单号成功";
		String buyno = getOrderidShare(context);
		String date = Function.getDateTime(2, null);
		if (buyno != null && buyno.indexOf(date) == 0) {
			rc.mesg = buyno;
		} else {
			String[] result = PageFunction.getOrderNo(context, "");
			if (result != null) {
				// result[0] equal to "1" means the request went through and any other value is
				// reported as a connection failure; result[1] is the response body.
				if (Integer.valueOf(result[0]) != 1) {
					rc.result = false;
					rc.mesg = "获取初始配送单号失败(连接失败)";
				} else {
					Bundle http = JsonParser.parseHttpRes(result[1]);
					int state = http.getInt("state");
					// State 1 means success, and mesg then carries the new order number itself;
					// otherwise mesg is the server's error text, replaced with a fixed text when
					// empty.
					if (state != 1) {
						rc.result = false;
						rc.mesg = http.getString("mesg");
						rc.mesg = rc.mesg.equals("") ? "获取初始配送单号失败,数据格式错误." : rc.mesg;
					} else {
						rc.mesg = http.getString("mesg");
						setOrderidShare(context, rc.mesg, false);
					}
				}
			} else {
				rc.result = false;
				rc.mesg = "获取初始配送单号失败(数据解析异常)";
			}
		}
		return rc;
	}

	/**
	 * Stores the number both as text and as the view's tag; null clears the text.
	 */
	private void setOrderNo(String orderno) {
		vOrderid.setText(orderno == null ? "" : orderno);
		vOrderid.setTag(orderno);
	}

	private void changeCount(double count) {
		vCount.setText(Function.getFormatAmount(count));
	}

	/**
	 * Detaches mCountWater around the programmatic change, so setting the count from a scheme does
	 * not request the validation message, then re-adds it. With select true, the trimmed text is
	 * written back and fully selected.
	 */
	private void changeCountNoWatcher(double count, Boolean select) {
		vCount.removeTextChangedListener(mCountWater);
		changeCount(count);
		if (select) {
			vCount.setText(vCount.getText().toString().trim());
			Selection.selectAll(vCount.getText());
		}
		vCount.addTextChangedListener(mCountWater);
	}

	// 数量改变事件
	private void countChangeListener() {
		// Each edit cancels any pending LISTENER message before parsing and requests a new one, so
		// a burst of typing leads to the check being asked for again after the last edit.
		mCountWater = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (!s.toString().equals("")) {
					removeGetMenuDelayMessageListener();
					try {
						// Text that Double.valueOf rejects, such as "1.2.3", disables start at
						// once; the pending message was already removed, so nothing re-enables
						// start later.
						NumCount = Double.valueOf(s.toString());
					} catch (NumberFormatException e) {
						showTips("请输入正确的初始配送数量");
						setRedBtnClickable(vInitStart, false);
						return;
					}
					setGetListDelayMessageListener();
				} else {
					// An empty field cancels the pending check and disables start right away.
					removeGetMenuDelayMessageListener();
					showTips("请输入正确的初始配送数量");
					setRedBtnClickable(vInitStart, false);
				}
			}
		};
		vCount.addTextChangedListener(mCountWater);
	}

	// 门店改变事件
	private void inshopChangeListener() {
		// Start follows whether the store field has text; in this file that text is written only
		// from the store picker result.
		vInShop.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (!(s + "").equals("")) {
					setRedBtnClickable(vInitStart, true);
				} else {
					setRedBtnClickable(vInitStart, false);
				}
			}
		});
	}

	// 方案改变事件
	private void schemeChangeListener() {
		vScheme.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// 已选择方案并勾选使用时
				if (vUse.isChecked() && mScheme != null && mScheme.size() > 0) {
					// 将方案中的数量设置为要配货的数量
					changeCountNoWatcher(mScheme.getAsDouble("sc_count"), false);
				}

				// Any non-empty scheme name unlocks the use checkbox; an empty one leaves the
				// checkbox as it was.
				if (!(s + "").equals("")) {
					setUseClickable(true);
				}
			}
		});
	}

	private void setInshopClickable(Boolean valid) {
		// When a Boolean tag is present and equals the requested state, the call does nothing.
		// Enabling restores the click listener and the enter icon; disabling removes the listener,
		// so the picker cannot open.
		if (vInshopIcon.getTag() == null || (Boolean) vInshopIcon.getTag() != valid) {
			if (valid) {
				vInshopIcon.setBackgroundResource(R.drawable.goin);
				vInShop.setOnClickListener(new Clicks());
			} else {
				vInshopIcon.setBackgroundResource(R.drawable.goright);
				vInShop.setOnClickListener(null);
			}
		}
	}

	private void setSchemeClickable(Boolean valid) {
		if (vSchemeIcon.getTag() == null || (Boolean) vSchemeIcon.getTag() != valid) {
			if (valid) {
				vSchemeIcon.setBackgroundResource(R.drawable.goin);
				vScheme.setOnClickListener(new Clicks());
			} else {
				vSchemeIcon.setBackgroundResource(R.drawable.goright);
				vScheme.setOnClickListener(null);
			}
		}
	}

	private void setCountClickable(Boolean valid) {
		// Enabled uses the rounded background and disabled uses the plain one; setEnabled also
		// stops the field from taking input.
		if (vCount.getTag() == null || (Boolean) vCount.getTag() != valid) {
			if (valid) {
				vCount.setBackgroundResource(R.drawable.input_bg_corner);
			} else {
				vCount.setBackgroundResource(R.drawable.input_bg);
			}
			vCount.setEnabled(valid);
		}
	}

	/**
	 * Records its state in the checkbox tag. When disabled, the grey drawable still shows whether
	 * the box is checked, so the scheme choice stays visible while locked.
	 */
	private void setUseClickable(Boolean valid) {
		if (vUse.getTag() == null || (Boolean) vUse.getTag() != valid) {
			if (valid) {
				vUse.setButtonDrawable(R.drawable.checkbox_xml);
			} else {
				if (vUse.isChecked()) {
					vUse.setButtonDrawable(R.drawable.checkbox_check_gray_bg);
				} else {
					vUse.setButtonDrawable(R.drawable.checkbox_gray_bg);
				}
			}
			vUse.setTag(valid);
			vUse.setFocusable(valid);
			vUse.setClickable(valid);
		}
	}

	/**
	 * Locks or unlocks all selection controls together. The count field unlocks only while the
	 * scheme box is unchecked, because a checked box means the count comes from the scheme.
	 */
	private void setSelectClickable(Boolean valid) {
		setInshopClickable(valid);
		if (valid && !vUse.isChecked()) {
			setCountClickable(valid);
		} else {
			setCountClickable(false);
		}
		setUseClickable(valid);
		setSchemeClickable(valid);
	}

	// ============================================================================
	// 业务
	// ============================================================================
	// 获取列表延时
	protected void setGetListDelayMessage() {
		// Requests the LIST message with a delay argument of 500; the Handler from initDelay then
		// starts the GETLIST task.
		setDelayMessage(DELAYRUN_WHAT_LIST, 500);
	}

	// 移除获取列表延时
	protected void removeGetListMenuDelayMessage() {
		removeDelayMessage(DELAYRUN_WHAT_LIST);
	}

	// 移除获取数量改变延时回调
	protected void removeGetMenuDelayMessageListener() {
		removeDelayMessage(DELAYRUN_WHAT_LISTENER);
	}

	// 设置获取数量改变延时回调
	protected void setGetListDelayMessageListener() {
		// Requests the LISTENER message with a delay argument of 500; the Handler from initDelay
		// checks it against NumCount.
		setDelayMessage(DELAYRUN_WHAT_LISTENER, 500);
	}

	/**
	 * The list is hidden while the progress panel shows, and hideProgress restores it.
	 */
	private void showProgress() {
		lProgress.setVisibility(View.VISIBLE);
		vList.setVisibility(View.GONE);
	}

	private void hideProgress() {
		lProgress.setVisibility(View.GONE);
		vList.setVisibility(View.VISIBLE);
	}

	// 刷新列表
	private void setListAdapter() {
		// The adapter is created on first use; later calls only notify it, since it reads mList
		// directly each time.
		if (isDestroy) {
			return;
		}
		if (mAdater == null) {
			mAdater = new ListAdapter(getActivity());
			vList.setAdapter(mAdater);
		} else {
			mAdater.notifyDataSetChanged();
		}
	}

	// 查询列表数据_有仓库
	private void queryListHasWarehouse() {
		// Runs on the ThreadTask thread. The helper is passed to dbDestory right after the query,
		// and mList is replaced by the result, not merged with it.
		DatabaseHelper dh = getDh();
		mList = WarehouseJoinProductDetail.querySimpleList(dh.getDb());
		dbDestory(dh);
	}

	// 查询列表数据
	private void queryList() {
		queryListHasWarehouse();
	}

	/**
	 * 提交配货调单数据
	 */
	// *************************************************************************************************************************************************
	private ResultClass savePicking() {
		// Builds the order as JSON, sends it with a signed GET to the chain API under act
		// "applyGoods", and maps the reply onto rc. rc starts as success with the
		// sales_pay_success text and changes only on failure or when the server replies.
		ResultClass rc = new ResultClass();
		rc.result = true;
		rc.mesg = getResources().getString(R.string.sales_pay_success);

		String posttype = "出单失败";
		String act = "";
		String json = "";

		Bundle loginInfo = UserAuth.getLoginInfo();
		JSONObject jsonObject = new JSONObject();

		int versioncode = Function.getVersionCode(getActivity());
		String versionname = Function.getVersionName(getActivity());

		try {
			jsonObject.put("APPVERSION", versioncode + "_" + versionname);
			jsonObject.put("APPOS", "android_pad_snack");
			jsonObject.put("OPER", loginInfo.getString("user"));
			jsonObject.put("DEVICEID", loginInfo.getString("deviceid"));
			jsonObject.put("PP_MERCHANTID", loginInfo.getInt("merchantid"));
			jsonObject.put("PP_STOREID", loginInfo.getInt("storeid"));
			jsonObject.put("PP_ORDERID", vOrderid.getText().toString().trim());
			jsonObject.put("PP_TYPE", ProductPrepare.VALUE_TYPE_INIT);
			jsonObject.put("PP_APPLYUSER", loginInfo.getString("user"));
			// A shop without st_id or st_storename sends 0 and an empty name instead.
			if (mShop.containsKey("st_id")) {
				jsonObject.put("PP_APPLY_STOREID", mShop.getAsInteger("st_id"));
			} else {
				jsonObject.put("PP_APPLY_STOREID", 0);
			}
			if (mShop.containsKey("st_storename")) {
				jsonObject.put("PP_APPLY_STORENAME", mShop.getAsString("st_storename"));
			} else {
				jsonObject.put("PP_APPLY_STORENAME", "");
			}

			JSONArray jsonArray = new JSONArray();
			int listLen = mList.size();
			for (int i = 0; i < listLen; i++) {
				ContentValues product = mList.get(i);
				JSONObject itemObject = new JSONObject();
				itemObject.put("PP_PRODCODE", "" + product.getAsString("pd_prodcode"));
				itemObject.put("PP_PRODSN", "" + product.getAsString("pd_prodsn"));
				itemObject.put("PP_PRODNAME", "" + product.getAsString("pd_prodname"));
				// Each row's PP_AMOUNT is its wh_amount when the row has one; otherwise it is the
				// top count field parsed with Double.valueOf.
				if (product.containsKey("wh_amount")) {
					itemObject.put("PP_AMOUNT", product.getAsDouble("wh_amount"));
				} else {
					itemObject.put("PP_AMOUNT", Double.valueOf(vCount.getText().toString().trim()));
				}
				itemObject.put("PP_PREPARE_STOREID", loginInfo.getInt("storeid"));
				itemObject.put("PP_PREPARE_STORENAME", loginInfo.getString("storename"));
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

		// json is null after any of the caught exceptions, for example a null login bundle or
		// mShop raising NullPointerException; that case ends in the data-parse failure message.
		if (json != null) {
			act = "applyGoods";
			// The signature is computed on the raw JSON before URL encoding; if encoding throws,
			// the unencoded text is sent.
			String sign = Function.getSign(act, json);
			try {
				json = URLEncoder.encode(json, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, json, sign);
			String[] result = HttpConnect.httpClientGet(urlStr);
			// If the fragment was destroyed during the request, rc is returned unchanged, and
			// ThreadTask's UI step drops it.
			if (!isDestroy) {
				if (Integer.valueOf(result[0]) != 1) {
					rc.result = false;
					rc.mesg = posttype + "：" + "连接服务器失败。";
				} else {
					Bundle http = JsonParser.parseHttpRes(result[1]);
					int state = http.getInt("state");
					if (state != 1) {
						rc.result = false;
						rc.mesg = http.getString("mesg");
						rc.mesg = posttype + "：" + (rc.mesg.equals("") ? "数据格式错误" : rc.mesg);
					} else {
						rc.mesg = http.getString("mesg");
					}
				}
			}
		} else {
			rc.result = false;
			rc.mesg = posttype + "：" + "数据解析异常。";
		}

		return rc;
	}

	/**
	 * Builds the same order header as savePicking, but takes the receiving store from vInShop's
	 * tag and text, each row's amount from pd_count, and PREPAREUSER from the login. It is sent
	 * under act "applyGoogs", and the reply is mapped onto rc the same way.
	 */
	private ResultClass saveTemplate() {
		ResultClass rc = new ResultClass();
		rc.result = true;
		rc.mesg = getResources().getString(R.string.sales_pay_success);

		String posttype = "出单失败";
		String act = "";
		String json = "";

		Bundle loginInfo = UserAuth.getLoginInfo();
		JSONObject jsonObject = new JSONObject();

		int versioncode = Function.getVersionCode(getActivity());
		String versionname = Function.getVersionName(getActivity());

		try {
			jsonObject.put("APPVERSION", versioncode + "_" + versionname);
			jsonObject.put("APPOS", "android_pad_snack");
			jsonObject.put("OPER", loginInfo.getString("user"));
			jsonObject.put("DEVICEID", loginInfo.getString("deviceid"));
			jsonObject.put("PP_MERCHANTID", loginInfo.getInt("merchantid"));
			jsonObject.put("PP_STOREID", loginInfo.getInt("storeid"));
			jsonObject.put("PP_ORDERID", vOrderid.getText().toString().trim());
			jsonObject.put("PP_TYPE", ProductPrepare.VALUE_TYPE_INIT);
			jsonObject.put("PP_APPLYUSER", loginInfo.getString("user"));
			// The cast reads the tag set by the store picker; with no store chosen the value is
			// null, and JSONObject.put then leaves the key out.
			jsonObject.put("PP_APPLY_STOREID", (Integer) vInShop.getTag());
			jsonObject.put("PP_APPLY_STORENAME", vInShop.getText().toString().trim());

			JSONArray jsonArray = new JSONArray();
			int listLen = mList.size();
			for (int i = 0; i < listLen; i++) {
				ContentValues product = mList.get(i);
				JSONObject itemObject = new JSONObject();
				itemObject.put("PP_PRODCODE", "" + product.getAsString("pd_prodcode"));
				itemObject.put("PP_PRODSN", "" + product.getAsString("pd_prodsn"));
				itemObject.put("PP_PRODNAME", "" + product.getAsString("pd_prodname"));
				itemObject.put("PP_AMOUNT", product.getAsDouble("pd_count"));
				itemObject.put("PP_PREPARE_STOREID", loginInfo.getInt("storeid"));
				itemObject.put("PP_PREPARE_STORENAME", loginInfo.getString("storename"));
				itemObject.put("PP_PREPAREUSER", loginInfo.getString("user"));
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
			act = "applyGoogs";
			String sign = Function.getSign(act, json);
			try {
				json = URLEncoder.encode(json, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			String urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, json, sign);
			Log.e(TAG, "savePicking urlStr = " + urlStr);
			String[] result = HttpConnect.httpClientGet(urlStr);
			if (!isDestroy) {
				Bundle b = JsonParser.parseHttpRes(result[1]);
				Log.e(TAG, "savePicking b = " + b);
				if (Integer.valueOf(result[0]) != 1) {
					rc.result = false;
					rc.mesg = posttype + "：" + "连接服务器失败。";
				} else {
					Bundle http = JsonParser.parseHttpRes(result[1]);
					int state = http.getInt("state");
					if (state != 1) {
						rc.result = false;
						rc.mesg = http.getString("mesg");
						rc.mesg = posttype + "：" + (rc.mesg.equals("") ? "数据格式错误" : rc.mesg);
					} else {
						rc.mesg = http.getString("mesg");
					}
				}
			}
		} else {
			rc.result = false;
			rc.mesg = posttype + "：" + "数据解析异常。";
		}

		return rc;
	}

	// *************************************************************************************************************************************************

	// 选择门店
	private void selectShops() {
		Bundle args = new Bundle();

		// 显示所有门店
		args.putBoolean("veltatia.salewell.pages.SelectShops.PARAMS_SHOW_ALL", false);

		// 显示配送门店
		args.putBoolean("veltatia.salewell.pages.SelectShops.PARAMS_SHOW_PICKING", false);

		// The picker runs inside WindowActivity, which chooses its page by the CLASS_KEY extra;
		// the result comes back in onActivityResult under REQUEST_CODE_SELECT_SHOP.
		Intent intent = new Intent(getActivity(), WindowActivity.class);
		intent.putExtra("veltatia.salewell.pages.WindowActivity.CLASS_KEY", "SelectShops");
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("veltatia.salewell.pages.WindowActivity.PARAMETER", args);
		startActivityForResult(intent, REQUEST_CODE_SELECT_SHOP);
		getActivity().overridePendingTransition(R.anim.goin_right, 0);
	}

	// 选择方案
	private void selectScheme() {
		// Uses the same host activity with the scheme page and passes no parameters.
		Intent intent = new Intent(getActivity(), WindowActivity.class);
		intent.putExtra("veltatia.salewell.pages.WindowActivity.CLASS_KEY", "SelectPickingScheme");
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivityForResult(intent, REQUEST_CODE_SELECT_SCHEME);
		getActivity().overridePendingTransition(R.anim.goin_right, 0);
	}

	// 配货记录
	private void goHistory() {
		// Replaces the right-hand pane with the history page and adds it to the back stack, so
		// back returns here.
		FragmentTransaction mFt = getActivity().getFragmentManager().beginTransaction();
		mFt.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left);
		mFt.replace(R.id.main_RightMain, new PickingInitHistory(), "main_RightMain");
		mFt.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		mFt.addToBackStack(null);
		mFt.commit();
	}

	// 返回配货
	private void goPicking() {
		// Also adds a back-stack entry, so back from Picking returns to this page.
		FragmentTransaction mFt = getActivity().getFragmentManager().beginTransaction();
		mFt.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right);
		mFt.replace(R.id.main_RightMain, new Picking(), "main_RightMain");
		mFt.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		mFt.addToBackStack(null);
		mFt.commit();
	}

	// 开始配货初始化
	private void startInit() {
		// The checks run in a fixed order and only the first failure is shown: store, count
		// format, scheme when the box is checked, then order number. A missing order number offers
		// a retry instead of a message and returns.
		if (UserAuth.validLogin()) {
			closeShoftInputMode();
			String orderid = vOrderid.getText().toString().trim();
			String mesg = null;
			if (vInShop.getTag() == null) {
				mesg = "请先选择店铺";
			} else if (!ValidData.validAmount("" + vCount.getText().toString().trim() + "")) {
				mesg = "请输入正确的初始配送数量";
			} else if (vUse.isChecked() && vScheme.getTag() == null) {
				mesg = "请先选择方案";
			} else if (orderid == null || orderid.equals("")) {
				// The retry shows a loading panel, which ThreadTask's UI step removes when the new
				// number arrives or the fetch fails.
				mPrompt = new Prompt(getActivity(), vInitStart).setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mLoading = new Loading(getActivity(), vInitStart);
						mLoading.setText("正在获取");
						mLoading.show();
						new ThreadTask(ASYNCTASK_KEY_ORDERID, null);
					}
				}).setCloseButton(getResources().getString(R.string.cancel), null).setText("获取初始配送单号失败，确认重新获取?").show();
				return;
			}

			if (mesg != null) {
				mPrompt = new Prompt(getActivity(), vConfirm).setSureButton(getResources().getString(R.string.confirm), null).setText(mesg).show();
			} else {
				// Locks every input and the start button, then loads the list after the delay; the
				// GETLIST UI step unlocks them again if the list comes back empty.
				setSelectClickable(false);
				setRedBtnClickable(vInitStart, false);
				showProgress();
				setGetListDelayMessage();
			}
		}
	}

	// 删除
	private Boolean deleteItem(int position) {
		// Returns false without changing anything when destroyed, when mList is null or empty, or
		// when position is at or past the end. For example, with 3 rows, position 3 fails and
		// position 2 removes the last row.
		Boolean deleted = false;
		if (!isDestroy && mList != null && mList.size() > 0) {
			int size = mList.size();
			if (position >= size) {
				deleted = false;
			} else {
				mList.remove(position);
				deleted = true;
			}
		}
		return deleted;
	}

	public void onActivityResult(int reqCode, int resCode, Intent data) {
		if (isDestroy) {
			return;
		}
		// Cancelled results and results without extras are ignored, so closing a picker keeps the
		// current choice.
		if (resCode == Activity.RESULT_CANCELED || data == null || data.getExtras() == null) {
			return;
		}
		UserAuth.validToLogin(getActivity()); // 验证登录
		// 门店
		if (reqCode == REQUEST_CODE_SELECT_SHOP) {
			if (data.getExtras().containsKey("bundle")) {
				Bundle res = data.getExtras().getBundle("bundle");
				if (res.containsKey("veltatia.salewell.pages.SelectShops.KEY")) {
					if (mShop == null) {
						mShop = new ContentValues();
					}
					int storeid = res.getInt("veltatia.salewell.pages.SelectShops.KEY");
					String storeName = res.getString("veltatia.salewell.pages.SelectShops.NAME");
					String address = res.getString("veltatia.salewell.pages.SelectShops.ADDRESS");

					// A store equal to the logged-in store is refused with a tip; the fields of
					// mShop, the tag and the text keep their previous values.
					if (UserAuth.getLoginInfo().getInt("storeid") == storeid) {
						// 不能配入当前店铺
						showTips("不能配入当前店铺");
					} else {
						mShop.put("st_id", res.getInt("veltatia.salewell.pages.SelectShops.KEY"));
						mShop.put("st_storename", storeName);
						mShop.put("st_address", address);
						// startInit reads this tag to know a store was chosen, and the following
						// setText fires the store watcher that enables start. Display example:
						// name "North" with address "Gate 2" shows "North(Gate 2)", and an empty
						// address shows just the name.
						vInShop.setTag(res.getInt("veltatia.salewell.pages.SelectShops.KEY"));
						if (address.equals("")) {
							vInShop.setText(storeName);
						} else {
							vInShop.setText(storeName + "(" + address + ")");
						}
					}
				}
			}
		}
		// 方案选中
		else if (reqCode == REQUEST_CODE_SELECT_SCHEME) {
			if (data.getExtras().containsKey("bundle")) {
				Bundle res = data.getExtras().getBundle("bundle");
				if (res.containsKey("veltatia.salewell.pages.SelectPickingScheme.SCHEME_KEY")) {
					if (mScheme == null) {
						mScheme = new ContentValues();
					}
					String storeName = res.getString("veltatia.salewell.pages.SelectPickingScheme.SCHEME_NAME");
					mScheme.put("sc_id", res.getInt("veltatia.salewell.pages.SelectPickingScheme.SCHEME_KEY"));
					// sc_count is read with getInt, so the scheme's count is always a whole
					// number.
					mScheme.put("sc_count", res.getInt("veltatia.salewell.pages.SelectPickingScheme.SCHEME_COUNT"));
					mScheme.put("sc_name", storeName);
					// mScheme is filled before setText because setText fires the scheme watcher,
					// which copies sc_count into the count field when the use box is checked.
					vScheme.setTag(res.getInt("veltatia.salewell.pages.SelectPickingScheme.SCHEME_KEY"));
					vScheme.setText(storeName);
				}
			}
		}
		// 编辑数量
		else if (reqCode == REQUEST_CODE_EDIT_COUNT) {
			if (data.getExtras().containsKey("bundle")) {
				Bundle res = data.getExtras().getBundle("bundle");
				if (res.containsKey("veltatia.salewell.pages.PickingCountEdit.POSITION")) {
					int position = res.getInt("veltatia.salewell.pages.PickingCountEdit.POSITION");
					double count = res.getDouble("veltatia.salewell.pages.PickingCountEdit.COUNT");
					// The position comes back from the edit page; a row that has since been
					// removed fails this bounds check and is skipped.
					if (mList != null && mList.size() > position) {
						mList.get(position).put("pd_count", count);
						setListAdapter();
					}
				}
			}
		}
		// 出单提交
		else if (reqCode == REQUEST_PICKING_UPLOAD) {
			if (data.getExtras().containsKey("veltatia.salewell.pages.PickingUpload.PARAM_RESULT")) {
				Boolean result = data.getExtras().getBoolean("veltatia.salewell.pages.PickingUpload.PARAM_RESULT");
				// Only a true result clears the list and resets the buttons; a false result keeps
				// the list.
				if (result) {
					// 清空列表并重新获取单号
					if (mList != null && mList.size() > 0) {
						mList.clear();
					}
					setSelectClickable(true);
					setRedBtnClickable(vInitStart, true);
					setRedBtnClickable(vConfirm, false);
				}
				setListAdapter();
				setOrderNo(null);
				// On both success and failure the shown number is dropped and fetched again. An
				// uploaded order's number was cleared from the cache, so a success gets a new one.
				new ThreadTask(ASYNCTASK_KEY_ORDERID, null);
			}
		}
	}

	/**
	 * 设置配货单号
	 * 
	 * @param context
	 *            activity的上下文引用
	 * @param buyno
	 *            排查单号
	 * @return 是否设置成功
	 */
	public static Boolean setOrderidShare(Context context, String buyno, Boolean isRemove) {
		// Returns false when not logged in, or when an empty number is given without isRemove;
		// with isRemove true, the given text overwrites the cached number. Example key: the prefix
		// plus "_12_3" for merchant 12 and store 3.
		Boolean saved = false;
		if (UserAuth.validLogin()) {
			if (!isRemove && buyno.equals("")) {
				return false;
			} else {
				SharedPreferenceUtil sp = new SharedPreferenceUtil(context);
				Bundle loginInfo = UserAuth.getLoginInfo();
				String key = SP_KEY_ORDERID + "_" + loginInfo.getInt("merchantid") + "_" + loginInfo.getInt("storeid");
				saved = sp.insert(key, buyno);
			}
		}
		return saved;
	}

	/**
	 * 获取配货单号
	 * 
	 * @param context
	 *            activity的上下文引用
	 * @return 排查单号
	 */
	public static String getOrderidShare(Context context) {
		// Returns null when not logged in or when nothing is stored under the per-store key.
		String orderid = null;
		if (UserAuth.validLogin()) {
			SharedPreferenceUtil sp = new SharedPreferenceUtil(context);
			Bundle loginInfo = UserAuth.getLoginInfo();
			String key = SP_KEY_ORDERID + "_" + loginInfo.getInt("merchantid") + "_" + loginInfo.getInt("storeid");
			orderid = sp.read(key, null);
		}
		return orderid;
	}

	// ============================================================================
	// 监听
	// ============================================================================
	private class Clicks implements View.OnClickListener {
		/**
		 * Shared by all the buttons and fields. Each click first removes any loading panel and
		 * moves the count cursor to the end, then dispatches on the view id.
		 */
		public void onClick(View v) {
			if (isDestroy) {
				return;
			}

			removeLoading();
			vCount.setSelection(vCount.getText().toString().trim().length());
			switch (v.getId()) {
			// 门店
			case R.id.pickingInit_storename: // 选择门店
				closeShoftInputMode();
				selectShops();
				break;
			// 数量
			case R.id.pickingInit_count:
				// Writing the trimmed text back strips spaces and lets the whole value be selected
				// for overwrite; this also fires the count watcher.
				vCount.setText(vCount.getText().toString().trim());
				Selection.selectAll(vCount.getText());
				break;
			// 配货方案
			case R.id.pickingInit_scheme: // 选择配货方案
				closeShoftInputMode();
				selectScheme();
				break;
			// 配货历史
			case R.id.pickingInit_history: // 配货历史
				closeShoftInputMode();
				goHistory();
				break;
			// 使用说明，未实现
			case R.id.pickingInit_instructions: // 使用说明
				closeShoftInputMode();
				break;
			// 开始配货
			case R.id.pickingInit_start: // 开始配货
				startInit();
				break;
			// 出库确认，提交配货出库数据
			case R.id.pickingInit_confirm:
				// Confirm does nothing when the list is empty. After the prompt, confirm is set
				// enabled and cancel disabled, and the upload screen's result decides how the page
				// resets.
				if (UserAuth.validLogin()) {
					closeShoftInputMode();
					if (mList != null && mList.size() > 0) {
						mPrompt = new Prompt(getActivity(), vConfirm).setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								setRedBtnClickable(vConfirm, true);
								setRedBtnClickable(vCancel, false);

								// 获取要配货的数量
								mShop.put("count",
										ValidData.validAmount(vCount.getText().toString()) == true ? Double.valueOf(vCount.getText().toString()) : 0);
								// The count stored in mShop is 0 when the field text fails
								// validAmount; PickingNewService.setData receives the order
								// number, the rows and the shop before PickingUpload starts.
								PickingNewService.setData(vOrderid.getText().toString().trim(), mList, mShop);

								// 跳转上传配货数据
								Intent intent = new Intent(getActivity(), PickingUpload.class);
								startActivityForResult(intent, REQUEST_PICKING_UPLOAD);
							}
						}).setCloseButton(getResources().getString(R.string.cancel), null).setText("请确认是否要出单？").show();
					}
				}
				break;
			// 取消出单
			case R.id.pickingInit_cancel:
				closeShoftInputMode();
				// Cancelling only clears the rows and restores the controls; the order number and
				// the chosen store and scheme stay.
				mPrompt = new Prompt(getActivity(), vCancel).setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mList != null && mList.size() > 0) {
							mList.clear();
						}
						setListAdapter();
						setSelectClickable(true);
						setRedBtnClickable(vInitStart, true);
						setRedBtnClickable(vConfirm, false);
						setRedBtnClickable(vCancel, false);
					}
				}).setCloseButton(getResources().getString(R.string.cancel), null).setText("请确认是否要取消出单？").show();
				break;
			// 返回
			case R.id.pickingInit_back:
				goPicking();
				break;
			}
		}
	}

	/**
	 * Refreshes the list after a successful warehouse download, but only when rows are on screen,
	 * so a download that finishes before the list is loaded does not load it.
	 */
	public class DownLoadWarehouseReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (isDestroy) {
				return;
			}
			if (intent != null && intent.hasExtra("veltatia.salewell.pages.DownLoad_Warehouse.RESULT")) {
				if (intent.getBooleanExtra("veltatia.salewell.pages.DownLoad_Warehouse.RESULT", false)) {
					if (vList.getChildCount() > 0) {
						setGetListDelayMessage();
					}
				}
			}
		}
	}

	// ============================================================================
	// Adapter
	// ============================================================================
	public class ListAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;

		/**
		 * Reads mList from the fragment directly instead of holding its own copy.
		 */
		public ListAdapter(Context context) {
			this.mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		/**
		 * Counts rows straight from mList, or 0 when it has not been loaded.
		 */
		public int getCount() {
			return mList != null ? mList.size() : 0;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Binds one stock row with its remove and edit actions; position and count are captured at
		 * bind time and used later by the click handlers.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (isDestroy || mList == null) {
				return convertView;
			}

			final ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.picking_init_item, null);
				holder.vProdcode = (TextView) convertView.findViewById(R.id.picking_init_item_prodcode);
				holder.vProdname = (TextView) convertView.findViewById(R.id.picking_init_item_prodname);
				holder.vOutshop = (TextView) convertView.findViewById(R.id.picking_init_item_outshop);
				holder.vReserve = (TextView) convertView.findViewById(R.id.picking_init_item_reserve);
				holder.vCount = (TextView) convertView.findViewById(R.id.picking_init_item_count);
				holder.vRemove = (Button) convertView.findViewById(R.id.picking_init_item_remove);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			ContentValues cv = mList.get(position);
			final String prodcode = "" + cv.getAsString("pd_prodcode");
			final String prodname = "" + cv.getAsString("pd_prodname");
			// The default count is the top field's value, or 0 when it fails validAmount.
			double c = ValidData.validAmount(vCount.getText().toString()) == true ? Double.valueOf(vCount.getText().toString()) : 0;
			final Bundle loginInfo = UserAuth.getLoginInfo();

			holder.vProdcode.setText(getCharSequence(prodcode, holder.vProdcode));

			holder.vProdname.setText(prodname + "");

			if (loginInfo != null && loginInfo.containsKey("storename")) {
				holder.vOutshop.setText(getCharSequence("" + loginInfo.getString("storename"), holder.vOutshop));
			} else {
				holder.vOutshop.setText("");
			}

			// Stock shows "--" when the row has no wh_amount or the value fails validAmount.
			if (cv.containsKey("wh_amount") && ValidData.validAmount("" + cv.getAsDouble("wh_amount") + "")) {
				holder.vReserve.setText(Function.getFormatAmount(cv.getAsDouble("wh_amount")));
			} else {
				holder.vReserve.setText("--");
			}

			// The first bind writes the default count into the row, so the row keeps it when the
			// top field changes. For example, with the field at 10 an unbound row stores 10.0, and
			// a later change to 5 affects only rows not yet bound.
			if (cv.containsKey("pd_count")) {
				c = cv.getAsDouble("pd_count");
			} else {
				cv.put("pd_count", c);
			}
			holder.vCount.setText(Function.getFormatAmount(c));
			final double count = c;

			holder.vRemove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mPrompt = new Prompt(getActivity(), vConfirm).setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (isDestroy) {
								return;
							}
							mLoading = new Loading(getActivity(), vConfirm);
							mLoading.setText("正在删除");
							mLoading.show();

							new Thread() {
								public void run() {
									// The removal runs on the UI thread with the position captured
									// when the row was bound. An index at or past the end returns
									// false.
									if (isDestroy) {
										return;
									}
									getActivity().runOnUiThread(new Runnable() {
										public void run() {
											if (isDestroy) {
												return;
											}
											final Boolean delete = deleteItem(position);
											removeLoading();
											if (delete) {
												showTips("删除成功");
												// Removing the last row resets the page to its start
												// state, as cancel does.
												if (mList == null || mList.size() == 0) {
													setSelectClickable(true);
													setRedBtnClickable(vInitStart, true);
													setRedBtnClickable(vConfirm, false);
													setRedBtnClickable(vCancel, false);
												}
												notifyDataSetChanged();
											} else {
												mPrompt = new Prompt(getActivity(), vConfirm).setSureButton(getResources().getString(R.string.confirm), null).setText("删除失败").show();
											}
										}
									});
								}
							}.start();
						}
					}).setCloseButton(getResources().getString(R.string.close), null).setText(getResources().getString(R.string.pickingInit_delete_tips)).show();
				}
			});

			// The edit action is attached to the layout that holds the product code view, not to
			// the whole item view.
			LinearLayout layout = (LinearLayout) holder.vProdcode.getParent();
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String shop = "";
					String address = "";
					// The store name and address stay empty when no store was chosen; the label is
					// built like the store field, "name(address)" or just the name.
					if (mShop != null && mShop.size() > 0) {
						shop = mShop.getAsString("st_storename");
						address = mShop.getAsString("st_address");
					}

					Bundle args = new Bundle();
					// position and count are the values captured at bind time; the edit page
					// returns the position to onActivityResult, which updates that row.
					args.putInt("veltatia.salewell.pages.PickingCountEdit.POSITION", position);
					args.putDouble("veltatia.salewell.pages.PickingCountEdit.COUNT", count);
					args.putString("veltatia.salewell.pages.PickingCountEdit.PRODCODE", prodcode);
					args.putString("veltatia.salewell.pages.PickingCountEdit.PRODNAME", prodname);
					if (address.equals("")) {
						args.putString("veltatia.salewell.pages.PickingCountEdit.STORE", shop);
					} else {
						args.putString("veltatia.salewell.pages.PickingCountEdit.STORE", shop + "(" + address + ")");
					}

					Intent intent = new Intent(getActivity(), WindowActivity.class);
					intent.putExtra("veltatia.salewell.pages.WindowActivity.CLASS_KEY", "PickingCountEdit");
					intent.putExtra("veltatia.salewell.pages.WindowActivity.PARAMETER", args);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivityForResult(intent, REQUEST_CODE_EDIT_COUNT);
					getActivity().overridePendingTransition(R.anim.goin_right, 0);
				}
			});
			return convertView;
		}

		/**
		 * Holds one row's views; it is stored as the item view's tag, so recycled views skip the
		 * lookups.
		 */
		public final class ViewHolder {
			public TextView vProdcode;
			public TextView vProdname;
			public TextView vOutshop;
			public TextView vReserve;
			public TextView vCount;
			public Button vRemove;
		}
	}

	// ============================================================================
	// 资源销毁
	// ============================================================================
	public void onDestroy() {
		// isDestroy is set first, so threads, queued messages and pending UI runnables that check
		// it stop before the data below is cleared.
		isDestroy = true;
		getActivity().unregisterReceiver(mWarehouseReceiver);
		if (mList != null) {
			mList.clear();
		}
		if (mScheme != null) {
			mScheme.clear();
		}
		if (mShop != null) {
			mShop.clear();
		}
		super.onDestroy();
	}

	// ============================================================================
	// 多线程异步
	// ============================================================================
	/**
	 * 多线程来处理相关业务逻辑，防止主UI线程堵塞(单参多线程)
	 */
	private class ThreadTask {
		/**
		 * The work starts in the constructor: each new ThreadTask starts one thread that runs the
		 * selected job and posts its ResultClass to the UI thread. GETLIST leaves rc at its
		 * default of success.
		 */
		public ThreadTask(final int what, final Bundle args) {
			if (isDestroy) {
				return;
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (isDestroy) {
						return;
					}
					ResultClass rc = new ResultClass();
					rc.result = true;
					switch (what) {
					case ASYNCTASK_KEY_ORDERID:
						rc = getOrderidFromNetwork(getActivity().getApplicationContext(), rc);
						// rc.args carries the caller's Bundle back to the UI step; every caller
						// here passes null.
						rc.args = args;
						break;
					case ASYNCTASK_KEY_GETLIST:
						queryList();
						break;
					case ASYNCTASK_KEY_CONFIRM:
						rc = savePicking();
						break;
					case ASYNCTASK_KEY_SAVETEMPLATE:
						rc = saveTemplate();
						break;
					default:
						break;
					}
					runOnUiThread(what, rc);
				}
			}).start();
		}

		/**
		 * Skips posting once destroyed and checks again inside the runnable, because onDestroy can
		 * run between the post and its execution.
		 */
		private void runOnUiThread(final int what, final ResultClass rc) {
			if (isDestroy) {
				return;
			}
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isDestroy) {
						return;
					}
					// Any loading panel, such as the one from the order-number retry, is removed
					// before the result is applied.
					removeLoading();
					switch (what) {
					case ASYNCTASK_KEY_ORDERID:
						// The ORDERID case returns before the shared message block below, so
						// success only shows the number.
						if (rc.result) {
							setOrderNo(rc.mesg);
							return;
						}
						showTips(rc.mesg);
						return;
					case ASYNCTASK_KEY_GETLIST:
						hideProgress();
						setListAdapter();
						// A non-empty list enables confirm and cancel; an empty one unlocks the
						// inputs and start again and shows a tip.
						if (mList != null && mList.size() > 0) {
							setRedBtnClickable(vConfirm, true);
							setRedBtnClickable(vCancel, true);
						} else {
							setSelectClickable(true);
							setRedBtnClickable(vInitStart, true);
							showTips("没有商品");
						}
						return;
					case ASYNCTASK_KEY_CONFIRM:
						if (rc.result) {
							// 清空列表并重新获取单号
							if (mList != null && mList.size() > 0) {
								mList.clear();
							}
							showTips(rc.mesg);
							setListAdapter();
							setSelectClickable(true);
							setRedBtnClickable(vInitStart, true);
							setRedBtnClickable(vConfirm, false);
							setOrderNo(null);
							// The cached number is overwritten with "" so the submitted number is
							// no longer stored when the new fetch runs.
							PickingInit.setOrderidShare(getActivity().getApplicationContext(), "", true);
							new ThreadTask(ASYNCTASK_KEY_ORDERID, null);
						} else {
							// On failure the list stays, and confirm and cancel are enabled again
							// so the upload can be retried.
							setRedBtnClickable(vConfirm, true);
							setRedBtnClickable(vCancel, true);
							mPrompt = new Prompt(getActivity(), vConfirm).setSureButton(getResources().getString(R.string.close), null).setText(rc.mesg).show();
						}
						break;
					case ASYNCTASK_KEY_SAVETEMPLATE:

						break;
					default:
						return;
					}
					// Reached only by CONFIRM and SAVETEMPLATE: success shows rc.mesg as a tip,
					// and failure shows it in a prompt.
					if (rc.result) {
						showTips(rc.mesg);
					} else {
						mPrompt = new Prompt(getActivity(), vConfirm).setSureButton(getResources().getString(R.string.close), null).setText(rc.mesg).show();
					}
				}
			});
		}
	}
}
