/*
 * Shows the barcode attribute values stored locally for one rule key and lets the user pick one of
 * them or add a new one. onActivityCreated reads the arguments, builds the views and schedules a
 * delayed load. The handler from initDelay then starts asyncTask, which queries the database off
 * the UI thread into mLoadedValue. onPostExecute copies the rows into mBarcodeValue and refreshes
 * ListAdapter. Tapping a row stores the rule name, code and name in fields, and goFinish returns
 * them to the calling fragment or activity. Adding a value sends it to the server first and saves
 * it locally only after the server returns its barcode number.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import veltatia.salewell.inc.Ini;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.HttpConnect;
import veltatia.salewell.libs.JsonParser;
import veltatia.salewell.libs.ValidData;
import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.lib.Loading;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.sql.BarcodeRule;
import veltatia.salewell.pages.sql.BarcodeSetting;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the window frame's top-bar callbacks: back leaves without a result, and finish
 * returns the current selection.
 */
public class SelectBarcodeValue extends BasicFragment implements
		WindowFrameTop.OnWindowFrameTopActionListener {

	/**
	 * Returned from getClassName.
	 */
	public static final String TAG = "SelectBarcodeValue";
	// 传递参数
	public static final String PARAMS_RULE = "veltatia.salewell.pages.SelectBarcodeValue.RULE";
	/**
	 * These keys are the same strings as the literals read in onActivityCreated and written in
	 * goFinish, so the caller and this page must keep them identical.
	 */
	public static final String PARAMS_RULE_ID = "veltatia.salewell.pages.SelectBarcodeValue.RULE_ID";
	public static final String PARAMS_TC_ID = "veltatia.salewell.pages.SelectBarcodeValue.TC_ID";
	public static final String PARAMS_CODE = "veltatia.salewell.pages.SelectBarcodeValue.CODE";
	public static final String PARAMS_NAME = "veltatia.salewell.pages.SelectBarcodeValue.NAME";
	public static final String PARAMS_TC_NAME = "veltatia.salewell.pages.SelectBarcodeValue.TC_NAME";
	/**
	 * Job codes for asyncTask; doInBackground stores the code under "what" so onPostExecute can
	 * tell which job finished.
	 */
	private static final int ASYNCTASK_KEY_VALUES = 1, ASYNCTASK_KEY_NEW = 2,
			ASYNCTASK_KEY_SEARCH = 3, ASYNCTASK_KEY_ACCURATE = 4;
	/**
	 * The only message code the handler built in initDelay acts on.
	 */
	private static final int DELAYRUN_WHAT_VALUES = 0;
	/**
	 * Delay passed to setDelayMessage for the first values load.
	 */
	private static final int DELAYRUN_TIME_DEFAULT = 100;

	public static final int PAGE_WIDTH = 615;
	public static final int _RESULT_SCANNING_PRODCODE = 1;

	private RelativeLayout lProgress;
	/**
	 * Created once in setListAdapter and reused; later refreshes only notify it.
	 */
	private ListAdapter mAdater;
	/**
	 * Rule name of the selected value; set from the arguments or by a row tap, and handed back in
	 * goFinish.
	 */
	private String mBarcodeRule = "";
	/**
	 * mBarcodeRuleId picks the rule for queries, the hint, the title and the server payload, and
	 * must be above 0; mTcid scopes the rule query and new local rows.
	 */
	private int mBarcodeRuleId = 0, mTcid = 0;

	private Button vNew;
	private EditText vRuleName, vBarcodeName, et_attribute_search;
	private ListView vList;
	private Button btn_attribute_search;
	/**
	 * -1 means nothing is selected; goFinish refuses to return while it is negative, and rows
	 * compare it with their bs_barcode to set their radio.
	 */
	private int mCheckedCode = -1;
	private String mCheckedName = "";
	/**
	 * Rows shown by ListAdapter; onPostExecute replaces the whole list rather than editing it.
	 */
	private List<ContentValues> mBarcodeValue = new ArrayList<ContentValues>();
	/**
	 * Written by the query methods on the background thread; each task copies it into its own
	 * mValues before returning.
	 */
	private List<ContentValues> mLoadedValue;
	/**
	 * Active rules for mTcid, loaded only when empty before an add.
	 */
	private List<ContentValues> mRule = new ArrayList<ContentValues>();
	/**
	 * Non-null once search wiring has run, so notifyAttributeChange wires it at most once.
	 */
	private TextWatcher mAttributeWatcher;

	/**
	 * The handler is created on the UI thread in onActivityCreated; it checks isDestroy because a
	 * message queued before destroy() can still be delivered.
	 */
	private void initDelay() {
		mDelay = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (isDestroy == false) {
					switch (msg.what) {
					case DELAYRUN_WHAT_VALUES:
						new asyncTask().execute(ASYNCTASK_KEY_VALUES);
						break;
					default:
						break;
					}
				}
			}
		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.select_barcode_value, container, false);
	}

	/**
	 * Arguments are read first because initView uses mBarcodeRuleId for the hint and title, and
	 * initDelay must run before setQueryValuesDelayMessage so the handler exists when the message
	 * arrives.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;

		// Each key is optional; an absent key leaves the field at its default, for example CODE
		// stays -1.
		if (getArguments() != null) {

			if (getArguments().containsKey(
					"veltatia.salewell.pages.SelectBarcodeValue.RULE")) {
				mBarcodeRule = getArguments().getString(
						"veltatia.salewell.pages.SelectBarcodeValue.RULE");
			}

			if (getArguments().containsKey(
					"veltatia.salewell.pages.SelectBarcodeValue.RULE_ID")) {
				mBarcodeRuleId = getArguments().getInt(
						"veltatia.salewell.pages.SelectBarcodeValue.RULE_ID");
			}

			if (getArguments().containsKey(
					"veltatia.salewell.pages.SelectBarcodeValue.TC_ID")) {
				mTcid = getArguments().getInt(
						"veltatia.salewell.pages.SelectBarcodeValue.TC_ID");
			}

			if (getArguments().containsKey(
					"veltatia.salewell.pages.SelectBarcodeValue.CODE")) {
				mCheckedCode = getArguments().getInt(
						"veltatia.salewell.pages.SelectBarcodeValue.CODE");
			}

			if (getArguments().containsKey(
					"veltatia.salewell.pages.SelectBarcodeValue.NAME")) {
				mCheckedName = getArguments().getString(
						"veltatia.salewell.pages.SelectBarcodeValue.NAME")
						.trim();
			}

		}

		// A missing or non-positive rule id sends the user back.
		if (mBarcodeRuleId <= 0) {
			goBack();
		}

		initDelay();
		initView();
		showProgress();
		setQueryValuesDelayMessage();
	}

	/**
	 * Views are looked up through the activity, so the layout from onCreateView must already be
	 * attached.
	 */
	private void initView() {

		lProgress = (RelativeLayout) getActivity().findViewById(
				R.id.selectBarcodeValue_progress);
		vList = (ListView) getActivity().findViewById(
				R.id.selectBarcodeValue_list);
		vRuleName = (EditText) getActivity().findViewById(
				R.id.selectBarcodeValue_rule);
		vBarcodeName = (EditText) getActivity().findViewById(
				R.id.selectBarcodeValue_name);
		vNew = (Button) getActivity().findViewById(R.id.selectBarcodeValue_new);
		vBarcodeName.setHint("商品属性");

		vList.setTag(null);

		vRuleName.setHint(getRuleNameHint());

		vNew.setOnClickListener(new Clicks());
		// The add button stays disabled until both text fields hold text; the watchers from
		// addTextWatcher switch it.
		setVNewEnable(false);
		addTextWatcher();
		onTitle();
	}

	/**
	 * Maps the six known rule keys to their label strings; any other id gives an empty hint.
	 */
	private String getRuleNameHint() {
		String hint = "";
		if (mBarcodeRuleId == BarcodeRule.VALUE_KEY_STYLE) {
			hint = getResources().getString(R.string.productNew_custom_one);
		} else if (mBarcodeRuleId == BarcodeRule.VALUE_KEY_COLOR) {
			hint = getResources().getString(R.string.productNew_custom_two);
		} else if (mBarcodeRuleId == BarcodeRule.VALUE_KEY_SIZE) {
			hint = getResources().getString(R.string.productNew_custom_three);
		} else if (mBarcodeRuleId == BarcodeRule.VALUE_KEY_CUSTOM_ONE) {
			hint = getResources().getString(R.string.productNew_custom_four);
		} else if (mBarcodeRuleId == BarcodeRule.VALUE_KEY_CUSTOM_TWO) {
			hint = getResources().getString(R.string.productNew_custom_five);
		} else if (mBarcodeRuleId == BarcodeRule.VALUE_KEY_CUSTOM_THREE) {
			hint = getResources().getString(R.string.productNew_custom_six);
		}
		return hint;
	}

	private void setVNewEnable(boolean enable) {
		setRedBtnClickable(vNew, enable);
	}

	private void setQueryValuesDelayMessage() {
		setDelayMessage(DELAYRUN_WHAT_VALUES, DELAYRUN_TIME_DEFAULT);
	}

	/**
	 * 开始加载
	 */
	private void showProgress() {

		vList.setVisibility(View.GONE);

		lProgress.setVisibility(View.VISIBLE);

	}

	/**
	 * 加载完毕
	 */
	private void hideProgress() {

		lProgress.setVisibility(View.GONE);

		vList.setVisibility(View.VISIBLE);
	}

	private String getBarcodeName() {
		return vBarcodeName.getText().toString().trim();
	}

	/**
	 * Each watcher tests the other field's trimmed text and its own untrimmed text. For example,
	 * rule "Red" with a name of " " enables the button, because " " has length 1; the empty-name
	 * check in Clicks then reports the error.
	 */
	private void addTextWatcher() {
		if (isDestroy == false) {
			vBarcodeName.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					String ruleName = vRuleName.getText().toString().trim()
							+ "";
					if (ruleName.length() > 0 && (s + "").length() > 0) {
						setVNewEnable(true);
					} else {
						setVNewEnable(false);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}

			});

			vRuleName.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					String barcodeName = vBarcodeName.getText().toString()
							.trim()
							+ "";
					if (barcodeName.length() > 0 && (s + "").length() > 0) {
						setVNewEnable(true);
					} else {
						setVNewEnable(false);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}

			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * 设置ListView适配器
	 */
	private void setListAdapter() {
		if (isDestroy == false) {
			if (mAdater == null) {
				mAdater = new ListAdapter(getActivity());
				vList.setAdapter(mAdater);
			} else {
				mAdater.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Each query opens a helper with getDh and releases it with dbDestory before returning.
	 */
	private void queryRules() {
		DatabaseHelper dh = getDh();
		mRule = BarcodeRule.query(dh.getDb(), mTcid, BarcodeRule.VALUE_CHECK_YES);
		dbDestory(dh);
	}

	/**
	 * Runs inside asyncTask; the rows are returned only through mLoadedValue.
	 */
	private void queryValues() {
		DatabaseHelper dh = getDh();
		mLoadedValue = BarcodeSetting.queryByRuleKey(dh.getDb(),
				mBarcodeRuleId);
		dbDestory(dh);
	}

	/**
	 * Fuzzy match on the search field text, limited to the current rule key.
	 */
	private void searchAttributes() {
		DatabaseHelper dh = getDh();
		mLoadedValue = BarcodeSetting.LikeQuery(dh.getDb(), getSearch(),
				mBarcodeRuleId);
		dbDestory(dh);
	}

	/**
	 * Exact match on the search field text, limited to the current rule key.
	 */
	private void searchAttributesAccurate() {
		DatabaseHelper dh = getDh();
		mLoadedValue = BarcodeSetting.AccurateQuery(dh.getDb(), getSearch(),
				mBarcodeRuleId);
		dbDestory(dh);
	}

	private String getSearch() {
		return et_attribute_search.getText().toString().trim();
	}

	/**
	 * Returns true only when no stored row matches this rule key, rule name, barcode and name; a
	 * found list is cleared before false is returned.
	 */
	private Boolean validInsertSetting(SQLiteDatabase db, int bsbarcode,
			String barcodeName) {
		List<ContentValues> setting = BarcodeSetting.queryValidExists(db,
				mBarcodeRuleId, vRuleName.getText().toString().trim(), bsbarcode, barcodeName);
		Boolean valid;
		if (setting == null || setting.size() <= 0) {
			valid = true;
		} else {
			setting.clear();
			valid = false;
		}
		return valid;
	}

	/**
	 * 将新增的条码属性保存到本地数据库
	 * 
	 * @param rc
	 * @return
	 */
	private ResultClass insertSetting(ResultClass rc, String ruleName,
			int bsbarcode, String barcodeName, String freshtime) {
		Bundle loginInfo = UserAuth.getLoginInfo();
		ContentValues cv = BarcodeSetting.getInsertColumn();
		cv.put("bs_merchantid", loginInfo.getInt("merchantid"));
		cv.put("bs_storeid", loginInfo.getInt("storeid"));
		cv.put("bs_tcid", mTcid);
		cv.put("bs_operuser", loginInfo.getString("user"));

		cv.put("bs_rulekey", mBarcodeRuleId);
		cv.put("bs_rulename", ruleName);
		cv.put("bs_barcode", bsbarcode);
		cv.put("bs_name", barcodeName);
		cv.put("bs_valid", BarcodeSetting.VALUE_VALID_YES);

		cv.put("bs_addtime", Function.getDateTime(0, null));
		cv.put("bs_remark", "");
		if (freshtime != null) {
			cv.put("bs_freshtime", freshtime);
		}

		DatabaseHelper dh = getDh();

		if (validInsertSetting(dh.getDb(), bsbarcode, barcodeName)) {

			if (BarcodeSetting.insert(dh.getDb(), cv) == false) {
				rc.result = false;
				rc.mesg = "新增条码属性已经保存于云端，本地保存失败。";
			}

		}

		dbDestory(dh);

		return rc;

	}

	/**
	 * Maps a position 0 to 5 to a rule key, for example 2 gives VALUE_KEY_SIZE; any other index
	 * gives 0, which onActivityCreated treats as no rule.
	 */
	public static int getRuleKey(int index) {
		return (index == 0) ? BarcodeRule.VALUE_KEY_STYLE
				: (index == 1) ? BarcodeRule.VALUE_KEY_COLOR
				: (index == 2) ? BarcodeRule.VALUE_KEY_SIZE
				: (index == 3) ? BarcodeRule.VALUE_KEY_CUSTOM_ONE
				: (index == 4) ? BarcodeRule.VALUE_KEY_CUSTOM_TWO
				: (index == 5) ? BarcodeRule.VALUE_KEY_CUSTOM_THREE : 0;
	}

	/**
	 * 向服务端新增条码属性，成功后保存到本地
	 * 
	 * PD_PRODATTR 格式：规则备注:规则序号:属性名称
	 */

	private ResultClass newBarcodeAttr(ResultClass rc, String barcodeName) {
		Bundle loginInfo = UserAuth.getLoginInfo();
		int versioncode = Function.getVersionCode(getActivity());
		String versionname = Function.getVersionName(getActivity());
		JSONObject jsonObject = new JSONObject();
		String results, ruleName = vRuleName.getText().toString().trim();
		try {
			jsonObject.put("APPVERSION", versioncode + "_" + versionname);
			jsonObject.put("APPOS", "android_pad_snack");
			jsonObject.put("OPER", loginInfo.getString("user"));
			jsonObject.put("DEVICEID", loginInfo.getString("deviceid"));
			jsonObject.put("PD_MERCHANTID", loginInfo.getInt("merchantid"));
			jsonObject.put("PD_STOREID", loginInfo.getInt("storeid"));
			jsonObject.put("PD_PRODATTR", ruleName + ":" + mBarcodeRuleId
					+ ":" + barcodeName);

			results = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			results = null;
		}

		if (results != null) {

			String act = "addBracodeAttr";
			// The signature is computed over the raw JSON before URL-encoding, so the server must
			// verify it against the decoded text.
			String sign = Function.getSign(act, results);
			try {
				results = URLEncoder.encode(results, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			String urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN,
					results, sign);
			// result[0] is the connection status, where 1 means a response arrived, and result[1]
			// is the body.
			String[] result = HttpConnect.httpClientGet(urlStr);

			// If the page was destroyed during the request, rc is returned with its initial
			// success values and nothing is stored.
			if (isDestroy == false) {
				if (Integer.valueOf(result[0]) == 1) {
					Bundle http = JsonParser.parseHttpRes(result[1]);
					int state = http.getInt("state");
					if (state != 1) {
						rc.result = false;
						rc.mesg = http.getString("mesg");
						// An empty server message is replaced with a generic format-error text.
						rc.mesg = (rc.mesg.equals(""))
								? "新增条码属性失败,数据格式错误."
								: rc.mesg;
					} else {
						int bsbarcode = 0;
						String freshtime = null;
						try {
							JSONObject jsonObj = new JSONObject(
									http.getString("mesg"));
							// bs_barcode is used only when it passes validDigits; for example
							// "0012" becomes 12. Anything else leaves 0 and produces the failure
							// message below.
							if (jsonObj.has("bs_barcode")
									&& ValidData.validDigits(jsonObj
											.getString("bs_barcode"))) {
								bsbarcode = Integer.valueOf(jsonObj
										.getString("bs_barcode"));
							}
							if (jsonObj.has("bs_freshtime")) {
								freshtime = jsonObj.getString("bs_freshtime");
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// A parse error resets the code, so no half-read reply reaches
							// insertSetting.
							bsbarcode = 0;
						}

						if (bsbarcode > 0) {
							rc = insertSetting(rc, ruleName, bsbarcode,
									barcodeName, freshtime);
						} else {
							rc.result = false;
							rc.mesg = "新增条码属性失败,条码值获取失败.";
						}

					}
				} else {
					rc.result = false;
					rc.mesg = "新增条码属性失败(连接失败)";
				}
			}

		} else {
			rc.result = false;
			rc.mesg = "新增条码属性失败(数据解析异常)";
		}

		return rc;

	}

	/**
	 * Starts from a success result that newBarcodeAttr overwrites on any failure.
	 */
	private ResultClass saveBarcodeRule(String barcodeName) {

		ResultClass rc = new ResultClass();
		rc.result = true;
		rc.mesg = "新增条码属性成功";
		return newBarcodeAttr(rc, barcodeName);

	}

	/**
	 * 获取规则对应的条码长度
	 * 
	 * @param ruleKey
	 * @return
	 */
	public static int getRuleCodeLen(int ruleKey) {

		if (ruleKey == BarcodeRule.VALUE_KEY_STYLE) {
			return BarcodeRule.VALUE_LENGTH_STYLE;

		} else if (ruleKey == BarcodeRule.VALUE_KEY_COLOR) {
			return BarcodeRule.VALUE_LENGTH_COLOR;
		} else if (ruleKey == BarcodeRule.VALUE_KEY_SIZE) {
			return BarcodeRule.VALUE_LENGTH_SIZE;
		} else if (ruleKey == BarcodeRule.VALUE_KEY_CUSTOM_ONE) {
			return BarcodeRule.VALUE_LENGTH_CUSTOM_ONE;
		} else if (ruleKey == BarcodeRule.VALUE_KEY_CUSTOM_TWO) {
			return BarcodeRule.VALUE_LENGTH_CUSTOM_TWO;
		} else if (ruleKey == BarcodeRule.VALUE_KEY_CUSTOM_THREE) {
			return BarcodeRule.VALUE_LENGTH_CUSTOM_THREE;
		}

		return 0;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	/**
	 * 清理资源
	 */
	private void destroy() {
		if (mPrompt != null) {
			mPrompt.dismiss();
		}
		if (mToast != null) {
			mToast.cancel();
		}
		removeLoading();
		isDestroy = true;
		mDelay = null;
		if (mBarcodeValue != null && mBarcodeValue.size() > 0) {
			mBarcodeValue.clear();
			mBarcodeValue = null;
		}
	}

	@Override
	public void onDestroyView() {

		destroy();

		super.onDestroyView();
		System.gc();
	}

	/**
	 * 通知商品属性表数据变化
	 */
	public void notifyAttributeChange() {

		if (isDestroy == false) {

			setListAdapter();

			mAdater.notifyDataSetChanged();
			// the search views are optional; skip wiring them when absent
			if (mAttributeWatcher == null && btn_attribute_search != null
					&& et_attribute_search != null) {
				btn_attribute_search.setOnClickListener(new Clicks());
				vNew.setOnClickListener(new Clicks());
				searchAttributeChange();

			}
			if (mBarcodeValue == null || mBarcodeValue.size() <= 0) {
				showTips(getResources().getString(R.string.wholeSaleNew_no_order));
			}
		}

	}

	/**
	 * 属性查找监听
	 */
	private void searchAttributeChange() {
		mAttributeWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String attr = s + "";
				String dest = attr.trim().replace("\n", "").replace("\r", "")
						+ "";
				if (dest.isEmpty()) {
					et_attribute_search.setTag(null);
					reLoadPage();
				} else {
					if (isDestroy == false && !dest.isEmpty()) {
						et_attribute_search.setTag(attr);
						new asyncTask().execute(ASYNCTASK_KEY_SEARCH);
					}
				}

			}
		};
		et_attribute_search.addTextChangedListener(mAttributeWatcher);
	}

	/**
	 * Shows the spinner, then reloads every value for the rule.
	 */
	private void reLoadPage() {
		showProgress();
		new asyncTask().execute(ASYNCTASK_KEY_VALUES);
	}

	/**
	 * Returns without a result: to the fragment named by CLASS_KEY, using CLASS_REPLACE_KEY, or,
	 * when no name is given, by finishing the activity with the slide-out animation.
	 */
	private void goBack() {

		if (isDestroy == false) {
			closeShoftInputMode();

			String backClass = null;
			if (getArguments() != null
					&& getArguments()
							.containsKey(
									"veltatia.salewell.pages.WindowActivity.CLASS_KEY")) {
				backClass = getArguments()
						.getString(
								"veltatia.salewell.pages.WindowActivity.CLASS_KEY");
			}
			if (backClass != null && backClass.equals("") == false) {
				Fragment fragment = ((WindowActivity) getActivity())
						.getFragment(backClass);
				((WindowActivity) getActivity())
						.showFragment(
								fragment,
								true,
								getArguments()
										.getString(
												"veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
			} else {
				getActivity().finish();
				getActivity().overridePendingTransition(0, R.anim.goout_right);
			}
		}
	}

	/**
	 * Requires a selection, then bundles rule name, rule id, tc id, value name and code. A target
	 * fragment receives them through setResults before it is shown, so it must implement
	 * OnWindowFrameTopActionListener; otherwise they go back as the activity result under
	 * "bundle".
	 */
	private void goFinish() {

		if (isDestroy == false) {
			closeShoftInputMode();
			String backClass = null;

			if (mCheckedCode < 0) {
				mPrompt = new Prompt(getActivity(), vList)
						.setSureButton(
								getResources().getString(R.string.close), null)
						.setText("请先选择商品属性").show();
			} else {

				if (getArguments() != null
						&& getArguments()
								.containsKey(
										"veltatia.salewell.pages.WindowActivity.CLASS_KEY")) {
					backClass = getArguments()
							.getString(
									"veltatia.salewell.pages.WindowActivity.CLASS_KEY");
				}

				Bundle args = new Bundle();
				args.putString("veltatia.salewell.pages.SelectBarcodeValue.RULE",
						mBarcodeRule);
				args.putInt("veltatia.salewell.pages.SelectBarcodeValue.RULE_ID",
						mBarcodeRuleId);
				args.putInt("veltatia.salewell.pages.SelectBarcodeValue.TC_ID",
						mTcid);
				args.putString("veltatia.salewell.pages.SelectBarcodeValue.NAME",
						mCheckedName);
				args.putInt("veltatia.salewell.pages.SelectBarcodeValue.CODE",
						mCheckedCode);

				if (backClass != null && backClass.equals("") == false) {
					Fragment fragment = ((WindowActivity) getActivity())
							.getFragment(backClass);

					// Forwards the replace key so the target can pass it on when it navigates
					// again.
					args.putString(
							"veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY",
							getArguments()
									.getString(
											"veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
					((WindowFrameTop.OnWindowFrameTopActionListener) fragment)
							.setResults(args);
					((WindowActivity) getActivity())
							.showFragment(
									fragment,
									true,
									getArguments()
											.getString(
													"veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
				} else {
					Intent intent = new Intent();
					intent.putExtra("bundle", args);
					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
					getActivity().overridePendingTransition(0,
							R.anim.goout_right);
				}
			}
		}
	}

	@Override
	public void onBackClick() {

		if (isDestroy == false) {
			goBack();
		}

	}

	@Override
	public void onConfirmClick() {
	}

	@Override
	public void onFinishClick() {

		if (isDestroy == false) {
			goFinish();
		}

	}

	@Override
	public void onCloseClick() {
	}

	/**
	 * The title is the page title string followed by the numeric rule id.
	 */
	@Override
	public void onTitle() {

		if (isDestroy == false) {
			((TextView) getActivity().findViewById(R.id.windowTop_center))
					.setText(getResources().getString(
							R.string.selectBarcodeValue_title)
							+ mBarcodeRuleId);
		}
	}

	@Override
	public String getClassName() {
		return TAG;
	}

	@Override
	public void setResults(Bundle bundle) {
	}

	/**
	 * 点击
	 * 
	 */
	private class Clicks implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (isDestroy == false) {
				removeLoading();
				closeShoftInputMode();
				switch (v.getId()) {
				case R.id.selectBarcodeValue_new:
					String category = getBarcodeName();
					String mesg = "";
					// The first failing check sets the message; the ':' check runs afterwards and
					// overrides any earlier message, because ':' separates the fields of
					// PD_PRODATTR.
					if (vRuleName.getText().toString().trim().equals("")) {
						mesg = "新增失败，请输" + getRuleNameHint() + "。";
					} else if (ValidData.validCodeIndectChar(vRuleName.getText()
							.toString().trim()) == false) {
						mesg = "新增失败，" + getRuleNameHint() + "不能输入特殊字符。";
					} else if (category.equals("")) {
						mesg = "新增失败，请输商品属性名称。";
					} else if (ValidData.validCodeIndectChar(category) == false) {
						mesg = "新增失败，商品属性不能输入特殊字符。";
					}

					if (category.indexOf(":") != -1) {
						mesg = "新增失败，商品属性名称不能输入\":\"。";
					}

					if (mesg.equals("")) {

						// A confirm dialog comes first; only its confirm button shows the loading
						// view and starts the add job.
						mPrompt = new Prompt(getActivity(), vNew)
								.setSureButton(
										getResources().getString(
												R.string.confirm),
										new View.OnClickListener() {

											public void onClick(View v) {
												mLoading = new Loading(
														getActivity(), vNew);
												mLoading.setText("正在新增");
												mLoading.show();
												new asyncTask()
														.execute(ASYNCTASK_KEY_NEW);
											}

										})
								.setCloseButton(
										getResources().getString(
												R.string.cancel), null)
								.setText("请确认是否要新增\"" + getBarcodeName() + "\"商品属性?")
								.show();

					} else {

						mPrompt = new Prompt(getActivity(), vNew)
								.setSureButton(
										getResources().getString(
												R.string.confirm), null)
								.setText(mesg).show();

					}

					break;
				case R.id.selectAttribute_search_btn:
					new asyncTask().execute(ASYNCTASK_KEY_ACCURATE);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Reads mBarcodeValue directly, so the list may only be swapped on the UI thread and must be
	 * followed by a notify; getItem and getItemId are not used by this page.
	 */
	public class ListAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;

		public ListAdapter(Context context) {
			this.mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		public int getCount() {
			return (mBarcodeValue != null) ? mBarcodeValue.size() : 0;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {

			if (isDestroy == false && mBarcodeValue != null) {

				ViewHolder holder = null;
				if (convertView == null) {
					holder = new ViewHolder();

					convertView = mInflater.inflate(R.layout.list_item_radio,
							null);

					holder.vName = (TextView) convertView
							.findViewById(R.id.listItemRadio_name);

					holder.vRadio = (RadioButton) convertView
							.findViewById(R.id.listItemRadio_radio);

					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				final String ruleName = mBarcodeValue.get(position)
						.getAsString("bs_rulename")
						+ "";
				final String name = mBarcodeValue.get(position).getAsString(
						"bs_name")
						+ "";

				final int code = mBarcodeValue.get(position).getAsInteger(
						"bs_barcode");

				holder.vName.setText(ruleName + "：" + name);

				// The radio only mirrors mCheckedCode; it is made unclickable so the whole row
				// handles taps.
				Boolean checked = (mCheckedCode == code) ? true : false;
				holder.vRadio.setChecked(checked);
				holder.vRadio.setClickable(false);

				LinearLayout layout = (LinearLayout) holder.vName.getParent();

				// A tap records the row's rule name, code and name, copies the rule name into the
				// rule field and redraws the list, so only this row stays checked.
				layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mBarcodeRule = ruleName;
						mCheckedCode = code;
						mCheckedName = name;
						vRuleName.setText(mBarcodeRule);
						setListAdapter();
					}
				});
			}

			return convertView;
		}

		public final class ViewHolder {
			public TextView vName;
			public RadioButton vRadio;
		}
	}

	/**
	 * 后台查询与新增条码属性
	 * 
	 */
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle> {
		private List<ContentValues> mValues;

		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("result", true);
			// After destroy, no "what" is set, so onPostExecute falls to its default branch.
			if (isDestroy == false) {
				switch (params[0]) {
				case ASYNCTASK_KEY_VALUES:

					bundle.putInt("what", ASYNCTASK_KEY_VALUES);
					queryValues();
					mValues = mLoadedValue;

					break;
				case ASYNCTASK_KEY_NEW:

					bundle.putInt("what", ASYNCTASK_KEY_NEW);

					// Rules are loaded only when none are cached yet.
					if (mRule == null || mRule.size() == 0) {
						queryRules();
					}

					ResultClass rc = saveBarcodeRule(getBarcodeName());
					bundle.putBoolean("result", rc.result);
					bundle.putString("mesg", rc.mesg);
					break;
				case ASYNCTASK_KEY_SEARCH:

					bundle.putInt("what", ASYNCTASK_KEY_SEARCH);
					searchAttributes();
					mValues = mLoadedValue;

					break;
				case ASYNCTASK_KEY_ACCURATE:

					bundle.putInt("what", ASYNCTASK_KEY_ACCURATE);
					searchAttributesAccurate();
					mValues = mLoadedValue;

					break;
				default:
					break;
				}
			}
			return bundle;
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		protected void onPostExecute(Bundle res) {
			if (isDestroy == false) {
				removeLoading();

				hideProgress();

				// A bundle without "what" maps to -1 and is ignored.
				int what = (res.containsKey("what")) ? res.getInt("what") : -1;
				Boolean result = (res.containsKey("result")) ? res
						.getBoolean("result") : false;

				switch (what) {
				case ASYNCTASK_KEY_VALUES:
					mBarcodeValue = mValues;
					notifyAttributeChange();
					break;
				case ASYNCTASK_KEY_NEW:
					String mesg = res.getString("mesg");
					// On success the full list is reloaded and the name field cleared; on failure
					// the server or local error is shown in a prompt.
					if (result) {
						showTips(mesg);
						new asyncTask().execute(ASYNCTASK_KEY_VALUES);
						vBarcodeName.setText("");
					} else {
						mPrompt = new Prompt(getActivity(), vNew)
								.setSureButton(
										getResources().getString(
												R.string.confirm), null)
								.setText(mesg).show();
					}
					break;
				case ASYNCTASK_KEY_SEARCH:
					mBarcodeValue = mValues;
					notifyAttributeChange();
					break;
				case ASYNCTASK_KEY_ACCURATE:
					mBarcodeValue = mValues;
					notifyAttributeChange();
					break;
				default:
					break;
				}

			}
		}
	}

}
