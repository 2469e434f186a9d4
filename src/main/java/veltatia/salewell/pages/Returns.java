/*
 * Looks up a sales order by number and lets the user return either one product line or the whole
 * order. A search click posts a delayed handler message, and the handler starts a worker thread.
 * That thread calls queryOrder page by page, and paseListXml adds each page to mRows until CurNum
 * reaches TotNum. The UI thread then publishes mRows as the static Data: index 0 is the order
 * header and indexes 1 and up are product lines. Confirm or finish checks the selection and opens
 * ReturnsProduct or ReturnsProductAll; isDestroy silences callbacks that arrive after the view is
 * gone.
 */
package veltatia.salewell.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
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
import android.widget.RadioButton;
import android.widget.RelativeLayout;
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
import veltatia.salewell.pages.lib.Loading;
import veltatia.salewell.pages.lib.Prompt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 1.退货候选
 */
@SuppressLint("HandlerLeak")
public class Returns extends BasicFragment implements
		WindowFrameTop.OnWindowFrameTopActionListener {

	/**
	 * Comes from the PARAMS_ORDERID argument, or from the trimmed field text after a successful
	 * query, and is passed on to the next fragment.
	 */
	private String orderid;
	public static final String TAG = "Returns";
	private final String SP_KEY_ORDERID = "veltatia.salewell.pages.RETURNS_ORDERID";

	public static final String PARAMS_ORDERID = "veltatia.salewell.pages.Returns.PARAMS_ORDERID";
	public static final String PARAMS_PRODNAME = "veltatia.salewell.pages.Returns.PARAMS_PRODNAME";
	public static final String PARAMS_PRODCODE = "veltatia.salewell.pages.Returns.PARAMS_PRODCODE";
	public static final String PARAMS_PRODSN = "veltatia.salewell.pages.Returns.PARAMS_PRODSN";
	public static final String PARAMS_PRODIMG = "veltatia.salewell.pages.Returns.PARAMS_PRODIMG";
	public static final String PARAMS_PRODPRICE = "veltatia.salewell.pages.Returns.PARAMS_PRODPRICE";
	public static final String PARAMS_PRODAMOUNT = "veltatia.salewell.pages.Returns.PARAMS_PRODAMOUNT";

	/**
	 * INIT is the only message the handler acts on; it maps to the QUERYDATA job run by
	 * ThreadTask.
	 */
	private static final int DELAYRUN_WHAT_INIT = 0;
	private static final int DELAYRUN_WHAT_QUERYDATA = 1;
	/**
	 * Delay in milliseconds between a search click, which shows the loading view at once, and the
	 * start of the query.
	 */
	private final int DELAYRUN_TIME_DEFAULT = 1000;
	private final int ASYNCTASK_KEY_RETURNS = 2;

	/**
	 * Set in destroy and reset in onActivityCreated; the handler, the worker thread and the UI
	 * runnables all check it, so results arriving after the view is destroyed are dropped.
	 */
	private Boolean isDestroy = false;

	/**
	 * Set true when the arguments carry an order id, and checked in onActivityCreated to decide
	 * whether to query automatically.
	 */
	public static boolean isOrder = false;
	public static int PAGE_WIDTH = 615;

	private CheckBox vCheckBox;
	private Button vSearch;
	private EditText vOrder;
	private TextView vProd;
	private RelativeLayout vProgress;
	private LinearLayout vLinearLayout;

	/**
	 * Mirrors the checkbox. True means a whole-order return: every row is drawn as selected and
	 * row clicks are not wired.
	 */
	private boolean isCheck = false;

	private ListViewAdapter mAdapter;
	private ListView vListView;

	/**
	 * Total row count reported by the server; the paging loop keeps querying while TotNum - CurNum
	 * > 0.
	 */
	private int TotNum = 0;
	/**
	 * Sum of each page's "cur", sent as OS_CURSOR. Example: tot 45 and a first page with cur 30
	 * gives CurNum 30, so the next query asks from cursor 30; cur 15 brings it to 45 and the loop
	 * ends.
	 */
	private int CurNum = 0;

	/**
	 * Shared result list: row 0 is the order header and later rows are product lines. It is
	 * cleared on each new search and cleared and nulled on destroy.
	 */
	public static List<ContentValues> Data;
	/** The rows a query thread fills; the UI thread then shows them as Data. */
	private List<ContentValues> mRows;

	/**
	 * Created once and reused, so each remove and add pair acts on the same listener object.
	 */
	private TextWatcher mTextWatcher;

	@SuppressLint("HandlerLeak")
	private void initDelay() {
		// Created in onActivityCreated, so messages are handled on the main thread. It only turns
		// the INIT message into a background query.
		mDelay = new Handler() {
			public void handleMessage(Message msg) {
				if (isDestroy) {
					return;
				}
				switch (msg.what) {
				case DELAYRUN_WHAT_INIT: {
					new ThreadTask(DELAYRUN_WHAT_QUERYDATA, null);
					break;
				}
				default:
					break;
				}
			}
		};
	}

	// 初始化
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.return_product, container, false);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		initDelay();

		initView();

		// An order id in the arguments puts the page into order mode; the field is filled and the
		// query is posted with no delay.
		if (getArguments() != null
				&& getArguments().containsKey(PARAMS_ORDERID)) {
			isOrder = true;
			orderid = getArguments().getString(PARAMS_ORDERID);
		}

		// Without that argument orderid is still null, the field shows empty, getOrder() returns
		// "" and no query is posted.
		vOrder.setText(orderid);
		vListView.setAdapter(getAdapter());
		if (!getOrder().equals("") && isOrder) {
			setDelayMessage(DELAYRUN_WHAT_INIT, 0);
		}

	};

	@SuppressLint("NewApi")
	private String getOrder() {
		// Trimmed so that a field holding only spaces counts as empty in every comparison with "".
		return vOrder.getText().toString().trim();
	}

	// 订单号被修改时提示是否清除当前订单
	private void vOrderAddTextWatcher() {
		// The watcher is attached only after a successful query. Any later edit asks whether to
		// drop the loaded order: confirm clears the field, the tag, Data, the header and the
		// checkbox; close puts back the queried number. Each button removes the watcher before its
		// own setText, so that change does not reopen the prompt.
		if (mTextWatcher == null) {
			mTextWatcher = new TextWatcher() {

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

				}

				@SuppressWarnings("static-access")
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				// 订单号变化后弹出确认框
				public void afterTextChanged(Editable s) {

					mPrompt = new Prompt(getActivity(), vOrder)
							.setSureButton(
									getResources().getString(R.string.confirm),
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// Left removed after confirm, so typing a new number
											// is free until the next successful search attaches
											// the watcher again.
											vOrder.removeTextChangedListener(mTextWatcher);
											vOrder.setText("");
											vOrder.setTag(null);
											if (Data != null) {
												Data.clear();
											}
											hideProd();
											setHeight(false);
											NotifyAdapter();
										}
									})
							.setCloseButton(
									getResources().getString(R.string.close),
									new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											vOrder.removeTextChangedListener(mTextWatcher);
											// The tag holds the number of the last successful
											// query, which the UI thread stored there.
											vOrder.setText(vOrder.getTag()
													.toString());
											Selection.selectAll(vOrder
													.getText());
											vOrder.addTextChangedListener(mTextWatcher);
										}
									})
							.setText(
									getResources().getString(
											R.string.changing_remove_order))
							.show();

				}

			};
		}
		// Removing before adding keeps repeated successful searches from attaching the same
		// watcher twice.
		vOrder.removeTextChangedListener(mTextWatcher);
		vOrder.addTextChangedListener(mTextWatcher);
	}

	// 初始化View
	private void initView() {
		// Views are looked up through the activity; the inflated layout is attached to it by the
		// time onActivityCreated runs.
		vOrder = (EditText) getActivity().findViewById(R.id.returns_sellorder);
		vCheckBox = (CheckBox) getActivity().findViewById(
				R.id.returns_checkBox);
		vSearch = (Button) getActivity().findViewById(R.id.returns_search);
		vListView = (ListView) getActivity().findViewById(R.id.returns_listview);
		vLinearLayout = (LinearLayout) getActivity().findViewById(
				R.id.return_linearLayout);
		vProd = (TextView) getActivity().findViewById(R.id.returns_prod);
		// The product header stays hidden until a query returns rows.
		hideProd();
		vSearch.setOnClickListener(new Clicks());
		onTitle();
		chechListener();
	}

	private void showProd() {
		vProd.setVisibility(View.VISIBLE);
	}

	private void hideProd() {
		vProd.setVisibility(View.GONE);
	}

	private void chechListener() {
		vCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Unchecking clears the single-row selection, so single mode starts again
						// with no row chosen.
						if (isChecked) {
							isCheck = true;
						} else {
							isCheck = false;
							vListView.setTag(null);
						}
						NotifyAdapter();
					}
				});
	}

	public void onResume() {
		super.onResume();

	}

	// 点击完成按钮
	private void goReturns() {
		// Whole-order mode needs an order number and loaded data. Single mode needs a chosen row,
		// checked by ValidSelected. Both show a prompt instead of continuing when the header's
		// paytype is 4.
		if (isDestroy) {
			return;
		}
		if (isCheck) {
			if (getOrder().equals("") || Data == null || Data.size() <= 0) {
				showTips("\u8bf7\u8f93\u5165\u9500\u552e\u8ba2\u5355\u53f7");
			} else if (Data != null
					&& Data.get(0).getAsInteger("paytype") == 4) {
				showPrompt("\u8be5\u5546\u54c1\u4ed8\u6b3e\u65b9\u5f0f\u4e3a\u591a\u6837\u6027\u652f\u4ed8\uff0c\u6682\u4e0d\u652f\u6301\u9000\u8d27\u3002");
			} else {
				goReturnsProductAll();
			}
		} else {
			String mesg = ValidSelected();
			if (!mesg.equals("")) {
				showTips(mesg);
			} else if (Data != null
					&& Data.get(0).getAsInteger("paytype") == 4) {
				showPrompt("\u8be5\u5546\u54c1\u4ed8\u6b3e\u65b9\u5f0f\u4e3a\u591a\u6837\u6027\u652f\u4ed8\uff0c\u6682\u4e0d\u652f\u6301\u9000\u8d27\u3002");
			} else {
				goReturnsProduct();
			}
		}
	}

	// 查询订单详情
	private ResultClass queryOrder() {
		// Builds the request JSON, signs it by action name, URL-encodes it and does a blocking
		// GET, so it must run off the main thread. result[0] == 1 means the server was reached,
		// and state 1 means success, with the payload left in rc.mesg for paseListXml. Any failure
		// sets result false with a prefixed message.
		ResultClass rc = new ResultClass();
		rc.result = true;
		String submitFail = "\u83b7\u53d6\u8ba2\u5355\u4fe1\u606f\u5931\u8d25";
		Bundle loginInfo = UserAuth.getLoginInfo();

		JSONObject jsonObject = new JSONObject();
		String json = null;

		int versioncode = Function.getVersionCode(getActivity());
		String versionname = Function.getVersionName(getActivity());
		try {

			jsonObject.put("APPVERSION", new StringBuilder().append(versioncode)
					.append("_").append(versionname).toString());
			jsonObject.put("APPOS", "android_pad_snack");

			// A null login bundle throws here; the exception is caught, json stays null and the
			// method reports the parse-failure message.
			jsonObject.put("OPER", loginInfo.getString("user"));
			jsonObject.put("DEVICEID", loginInfo.getString("deviceid"));
			jsonObject.put("OS_MERCHANTID", loginInfo.getInt("merchantid"));
			jsonObject.put("OS_STOREID", loginInfo.getInt("storeid"));
			jsonObject.put("OS_ORDERID", getOrder());
			jsonObject.put("OS_OPTYPE", "1"); // 1：销售单号 / 2：会员ID
			jsonObject.put("OS_MAX", "30");
			// Passing CurNum lets each call in the paging loop continue after the rows already
			// counted.
			jsonObject.put("OS_CURSOR", CurNum);

			json = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("Returns", "querySaleIdInfo JSONException");
		} catch (NullPointerException np) {
			System.out
					.println("querySaleIdInfo->NullPointerException "
							+ np.getMessage());
		} catch (IllegalStateException is) {
			System.out
					.println("querySaleIdInfo->IllegalStateException "
							+ is.getMessage());
		}

		logE("Returns", "querySaleIdInfo json = " + json);
		if (json != null) {
			String act = "querySaleIdInfo";
			// The signature is computed over the plain JSON, before URL encoding.
			String sign = Function.getSign(act, json);

			try {
				json = URLEncoder.encode(json, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String urlStr=Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, json, sign);
			logE("Returns", "querySaleIdInfo urlStr = " + urlStr);
			String[] result=HttpConnect.httpClientGet(urlStr);
			logE("Returns", "querySaleIdInfo result = " + Arrays.toString(result));
			// If the page was destroyed during the request, rc is returned unchanged: result is
			// still true and mesg is null.
			if (!isDestroy) {
				if (Integer.valueOf(result[0]).intValue() != 1) {
					rc.result = false;
					rc.mesg = submitFail + "\uff1a\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25\u3002";
				} else {
					Bundle http = JsonParser.parseHttpRes(result[1]);
					int state = http.getInt("state");
					if (state != 1) {
						rc.result = false;
						rc.mesg = http.getString("mesg");
						// An empty server message is replaced by a fixed format-error text after
						// the prefix.
						rc.mesg = submitFail
								+ "\uff1a"
								+ (rc.mesg.equals("") ? ",\u6570\u636e\u683c\u5f0f\u9519\u8bef" : rc.mesg);
					} else {
						logE("Returns", "querySaleIdInfo mesg = "
								+ http.getString("mesg"));
						rc.mesg = http.getString("mesg");
					}
					http.clear();
				}
			}
		} else {
			rc.result = false;
			rc.mesg = submitFail + "\uff1a\u6570\u636e\u89e3\u6790\u5f02\u5e38\u3002";
		}
		return rc;
	}

	/**
	 * Parses one page of the order query. Element 0 of every page carries the paging counters
	 * "tot" and "cur"; the header fields are only taken from it when mRows is still empty, so later
	 * pages add product lines only.
	 */
	private void paseListXml(String json) {
		try {
			JSONArray jsonArr = new JSONArray(json);
			Log.d("vcxdsfsdf", "" + jsonArr);
			for (int i = 0; i < jsonArr.length(); i++) {

				JSONObject jsonObj = jsonArr.getJSONObject(i);
				ContentValues cv = new ContentValues();
				if (i == 0) {
					TotNum = jsonObj.getInt("tot");
					// Accumulated rather than assigned, so the cursor grows by each page's size.
					CurNum = CurNum + jsonObj.getInt("cur");
					if (mRows.size() == 0) {
						// The header records the current field text as the order id.
						cv.put("so_orderid", getOrder());
						cv.put("so_salesperson",
								jsonObj.getString("salesperson"));
						cv.put("paytype", jsonObj.getInt("paytype"));

						String totalprice = jsonObj.getString("totalprice");
						// Prices that fail validation are stored as 0, so the key is always
						// present.
						if (ValidData.validPrice(totalprice)) {
							cv.put("so_totalprice",
									Double.valueOf(totalprice));
						} else {
							cv.put("so_totalprice", Double.valueOf(0));
						}

						cv.put("so_paytime", jsonObj.getString("paysuctime"));
						cv.put("so_member", jsonObj.getString("member"));
						// remark
						if (jsonObj.has("remark")) {
							cv.put("so_remark", jsonObj.getString("remark"));
						} else {
							cv.put("so_remark", "");
						}

						mRows.add(cv);
					}
				} else {
					cv.put("sd_prodname", jsonObj.getString("sd_prodname"));
					cv.put("sd_prodcode", jsonObj.getString("sd_prodcode"));
					cv.put("sd_prodsn", jsonObj.getString("sd_prodsn"));
					String costprice = jsonObj.getString("sd_costprice");
					if (ValidData.validPrice(costprice)) {
						cv.put("sd_costprice", Double.valueOf(costprice));
					} else {
						cv.put("sd_costprice", Double.valueOf(0));
					}

					String sellprice = jsonObj.getString("sd_sellprice");
					if (ValidData.validPrice(sellprice)) {
						cv.put("sd_sellprice", Double.valueOf(sellprice));
					} else {
						cv.put("sd_sellprice", Double.valueOf(0));
					}

					String wholeprice = jsonObj.getString("sd_wholeprice");
					if (ValidData.validPrice(wholeprice)) {
						cv.put("sd_wholeprice", Double.valueOf(wholeprice));
					} else {
						cv.put("sd_wholeprice", Double.valueOf(0));
					}

					String wholeamount = jsonObj.getString("sd_wholeamount");
					if (ValidData.validAmount(wholeamount)) {
						// Amounts that fail validation are stored as 0.
						cv.put("sd_wholeamount", Double.valueOf(wholeamount));
					} else {
						cv.put("sd_wholeamount", Integer.valueOf(0));
					}

					String paidprice = jsonObj.getString("sd_paidprice");
					if (ValidData.validPrice(paidprice)) {
						cv.put("sd_paidprice", Double.valueOf(paidprice));
					} else {
						cv.put("sd_paidprice", Double.valueOf(0));
					}

					String discount = jsonObj.getString("sd_discount");
					if (ValidData.validPrice(discount)) {
						cv.put("sd_discount", Double.valueOf(discount));
					} else {
						cv.put("sd_discount", Double.valueOf(0));
					}

					String amount = jsonObj.getString("sd_amount");
					if (ValidData.validAmount(amount)) {
						cv.put("sd_amount", Double.valueOf(amount));
					} else {
						cv.put("sd_amount", Integer.valueOf(0));
					}

					cv.put("sd_unit", jsonObj.getInt("sd_unit"));

					mRows.add(cv);

				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			// Making TotNum equal CurNum makes the loop condition false, so paging stops; rows
			// parsed before the error stay in mRows.
			TotNum = CurNum;
		} catch (NullPointerException e) {
			e.printStackTrace();
			TotNum = CurNum;
		}
	}

	// 返回
	private void goBack() {
		// CLASS_KEY in the arguments names the fragment to go back to, shown through
		// WindowActivity with the replace key. Without it the activity finishes with RESULT_OK and
		// a slide-out animation.
		String backClass = null;
		if (getArguments() != null
				&& getArguments().containsKey("veltatia.salewell.pages.WindowActivity.CLASS_KEY")) {
			backClass = getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY");
		}
		if (backClass != null && !backClass.equals("")) {
			// 跳转
			Fragment fragment = ((WindowActivity) getActivity())
					.getFragment(backClass);
			((WindowActivity) getActivity()).showFragment(fragment,
					Boolean.valueOf(true), getArguments().getString(
							"veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
		} else {
			getActivity().setResult(Activity.RESULT_OK, new Intent());
			getActivity().finish();
			getActivity().overridePendingTransition(0, R.anim.goout_right);
		}
	}

	/**
	 * Shows the whole-order checkbox only when an order is loaded.
	 */
	private void setHeight(boolean isFlag) {
		if (isFlag) {
			vCheckBox.setVisibility(View.VISIBLE);
		} else {
			vCheckBox.setVisibility(View.GONE);
		}

	}

	private void finish() {
		// Used by both the confirm and the finish buttons, with the same checks as goReturns.
		if (isCheck) {
			if (getOrder().equals("") || Data == null || Data.size() <= 0) {
				showTips("\u8bf7\u8f93\u5165\u9500\u552e\u8ba2\u5355\u53f7");
			} else if (Data != null
					&& Data.get(0).getAsInteger("paytype") == 4) {
				showPrompt("\u8be5\u5546\u54c1\u4ed8\u6b3e\u65b9\u5f0f\u4e3a\u591a\u6837\u6027\u652f\u4ed8\uff0c\u6682\u4e0d\u652f\u6301\u9000\u8d27\u3002");
			} else {
				goReturnsProductAll();
			}
		} else {
			String mesg = ValidSelected();
			if (!mesg.equals("")) {
				showTips(mesg);
			} else if (Data != null
					&& Data.get(0).getAsInteger("paytype") == 4) {
				showPrompt("\u8be5\u5546\u54c1\u4ed8\u6b3e\u65b9\u5f0f\u4e3a\u591a\u6837\u6027\u652f\u4ed8\uff0c\u6682\u4e0d\u652f\u6301\u9000\u8d27\u3002");
			} else {
				goReturnsProduct();
			}
		}
	}

	private String ValidSelected() {
		String mesg = "";
		// The order number is checked before the selection; a null tag means no row has been
		// chosen.
		if (getOrder().equals(""))
			mesg = "\u8bf7\u8f93\u5165\u9500\u552e\u8ba2\u5355\u53f7";
		else if (vListView.getTag() == null)
			mesg = "\u8bf7\u9009\u4e2d\u9000\u8d27\u5546\u54c1";
		else
			mesg = "";
		return mesg;
	}

	// 跳转到单个商品退货
	private void goReturnsProduct() {
		if (isDestroy) {
			return;
		}
		Bundle args = new Bundle();
		// Passes the orderid field, not the current field text, and the ListView tag, which holds
		// a Data index.
		args.putString(PARAMS_ORDERID, orderid);
		args.putInt("veltatia.salewell.pages.ReturnsProduct.PARAMS_PARAMS_PRODUCT_POSITION", Integer
				.valueOf(vListView.getTag().toString()));
		// CLASS_KEY "Returns" lets the opened fragment come back here through goBack's logic.
		args.putString("veltatia.salewell.pages.WindowActivity.CLASS_KEY", getClassName());
		args.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", "ReturnsProduct");
		Fragment fragment = new ReturnsProduct();
		fragment.setArguments(args);
		((WindowActivity) getActivity()).showFragment(fragment,
				Boolean.valueOf(false));
	}

	// 跳转到整单退货
	private void goReturnsProductAll() {
		if (isDestroy) {
			return;
		}
		Bundle args = new Bundle();
		args.putString(PARAMS_ORDERID, orderid);
		args.putString("veltatia.salewell.pages.WindowActivity.CLASS_KEY", getClassName());
		args.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", "ReturnsProductAll");
		Fragment fragment = new ReturnsProductAll();
		fragment.setArguments(args);
		((WindowActivity) getActivity()).showFragment(fragment,
				Boolean.valueOf(false));
	}

	private ListViewAdapter getAdapter() {
		// Created lazily, so all callers share one adapter.
		if (mAdapter == null || !(mAdapter instanceof ListViewAdapter))
			mAdapter = new ListViewAdapter(getActivity(),
					R.layout.return_product_item);
		return mAdapter;
	}

	private void NotifyAdapter() {
		getAdapter().notifyDataSetChanged();
	}

	private class Clicks implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.returns_search: {
				if (Data != null) {
					// A new search resets the paging counters, the whole-order mode and the row
					// selection before querying.
					Data.clear();
					TotNum = 0;
					CurNum = 0;
					vCheckBox.setChecked(false);
					isCheck = false;
					vListView.setTag(null);
				}
				if (getOrder().equals("")) {
					showPrompt("\u6ca1\u6709\u6b64\u9500\u552e\u5355\u53f7");
					break;
				}
				// The loading view appears at once; the query starts after DELAYRUN_TIME_DEFAULT,
				// and the UI-thread result handler removes the loading view.
				showLoding();
				setDelayMessage(DELAYRUN_WHAT_INIT, DELAYRUN_TIME_DEFAULT);
				break;
			}
			}
		}
	}

	private class ListViewAdapter extends BaseAdapter {
		private Context context;
		private int layoutId;

		public ListViewAdapter(Context currentContext, int resourceId) {
			context = currentContext;
			layoutId = resourceId;
		}

		@Override
		public int getCount() {
			// The header row is excluded: a Data of 4 rows shows 3 list items.
			return Data != null && Data.size() > 0 ? Data.size() -1: 0;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			final int p = position;
			if (convertView == null) {
				holder = new ViewHolder();
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(layoutId, null);

				holder.Returns_item_prodname = (TextView) convertView
						.findViewById(R.id.returns_item_prodname);
				holder.Returns_item_radio = (RadioButton) convertView
						.findViewById(R.id.returns_item_radioBtn);
				holder.layout = (LinearLayout) convertView
						.findViewById(R.id.returns_item_layout);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// In whole-order mode every row is drawn checked, whatever the tag holds.
			if (isCheck) {
				holder.Returns_item_radio.setChecked(true);
				holder.layout.setBackground(getResources().getDrawable(R.drawable.return_layout_off));
			} else {
				if (vListView.getTag() != null
						&& Integer.valueOf(vListView.getTag().toString()) == position + 1) {
					holder.Returns_item_radio.setChecked(true);
					holder.layout.setBackground(getResources().getDrawable(R.drawable.return_layout_off));
				} else {
					holder.Returns_item_radio.setChecked(false);
					holder.layout.setBackground(getResources().getDrawable(R.drawable.return_layout_on));
				}
			}
			// Adding 1 skips the header at index 0.
			String prodname = Data.get(position + 1).getAsString("sd_prodname");
			holder.Returns_item_prodname.setText(prodname);

			if (!isCheck) {
				// A click stores the Data index and redraws, so the radio mark moves to this row.
				holder.layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						vListView.setTag(p + 1);
						NotifyAdapter();
					}
				});
			}
			
			return convertView;
		}

		private class ViewHolder {
			TextView Returns_item_prodname;
			RadioButton Returns_item_radio;
			LinearLayout layout;
		}
	}

	private class ThreadTask {
		/**
		 * The constructor starts the thread itself, so creating the object is the whole call. Only
		 * QUERYDATA does any work.
		 */
		public ThreadTask(final int what, final Bundle params) {
			if (isDestroy) {
				return;
			}
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					if (isDestroy) {
						return;
					}
					ResultClass rc = new ResultClass();
					rc.result = true;
					rc.mesg = null;
					switch (what) {
					case DELAYRUN_WHAT_QUERYDATA:
						// A fresh list per query keeps rows from an earlier search out; Data is
						// switched to it only on the UI thread.
						mRows = new ArrayList<ContentValues>();
						rc = queryOrder();
						if (rc.result)
							paseListXml(rc.mesg);
						// 分页继续查询剩余的订单明细
						while (TotNum - CurNum > 0) {
							rc = queryOrder();
							// A failed page ends paging but keeps the rows already parsed.
							if (rc.result)
								paseListXml(rc.mesg);
							else
								break;
						}
						break;
					default:
						break;
					}
					// Runs even on failure, so the loading view is removed and the message is
					// shown.
					runOnUiThread(what, rc);
				}
			});
			thread.start();
		}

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
					removeLoading();
					switch (what) {
					case DELAYRUN_WHAT_QUERYDATA:
						// rc is the last call's result, so a failure on a later page takes the
						// else branch even when earlier pages filled Data.
						Data = mRows;
						if (rc.result && Data != null && Data.size() > 0) {
							showProd();
							setHeight(true);
							// The queried number is kept as orderid and as the tag that the close
							// button restores.
							orderid = getOrder();
							vOrder.setTag(getOrder());
							vOrderAddTextWatcher();
						} else {
							hideProd();
							setHeight(false);
							showPrompt(rc.mesg);
						}
						NotifyAdapter();
						break;
					default:
						break;
					}
				}
			});
		}
	}

	public void setResults(Bundle bundle) {
		if (isDestroy) {
			return;
		}
	}

	/**
	 * The flag is set first, so pending handler messages, the worker thread and queued UI
	 * runnables all return early. Then the dialogs are closed and the shared Data is emptied and
	 * released.
	 */
	private void destroy() {
		isDestroy = true;

		if (mPrompt != null)
			mPrompt.dismiss();
		if (mToast != null)
			mToast.cancel();

		if (Data != null) {
			Data.clear();
			Data = null;
		}
		removeLoading();
	}

	public void onDestroyView() {
		destroy();
		super.onDestroyView();
		System.gc();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onBackClick() {
		if (isDestroy) {
			return;
		}
		closeShoftInputMode();
		goBack();
	}

	@Override
	public void onConfirmClick() {
		if (isDestroy) {
			return;
		}
		closeShoftInputMode();
		finish();
	}

	@Override
	public void onFinishClick() {
		if (isDestroy) {
			return;
		}
		closeShoftInputMode();
		finish();
	}

	@Override
	public void onCloseClick() {

	}

	@Override
	public void onTitle() {
		if (isDestroy) {
			return;
		}
		TextView vTitle = (TextView) getActivity().findViewById(
				R.id.windowTop_center);
		vTitle.setText(getResources().getString(R.string.changing_title));
		// The window's bar starts empty: back leaves, finish goes on to the return.
		vTitle.setVisibility(View.VISIBLE);
		getActivity().findViewById(R.id.windowTop_back).setVisibility(View.VISIBLE);
		getActivity().findViewById(R.id.windowTop_finish).setVisibility(View.VISIBLE);
	}

	@Override
	public String getClassName() {
		return "Returns";
	}
	
	private void showPrompt(String mesg) {
		// A prompt with a single sure button that has no click action.
		mPrompt = new Prompt(getActivity(), vOrder).setText(mesg)
				.setSureButton("\u786e\u5b9a", null).show();
	}
	
	private void showLoding() {
		// A loading view is created and shown only if none exists, so repeated searches do not
		// stack them.
		if (mLoading == null) {
			mLoading = new Loading(getActivity(), vLinearLayout);
			mLoading.setText("\u6b63\u5728\u67e5\u8be2\u9500\u552e\u5355\u53f7");
			mLoading.show();
		}
	}
}
