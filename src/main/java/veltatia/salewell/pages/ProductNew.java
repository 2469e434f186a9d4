/*
 * Screen fragment for creating a product: it collects name, barcode, category, unit, up to six
 * attributes, fixed price and wholesale settings, validates them, submits them to the chain
 * server's addProd action, and on success stores the product locally. The picker screens for
 * category, unit and attributes are shown through WindowActivity and report back through
 * setResults. setResults fills the shared arrays and tagged fields that newProduct later reads.
 * Background work goes through ThreadTask, whose worker and UI stages both check isDestroy, so
 * results that arrive after onDestroyView are dropped. On success the new product code is handed
 * to the calling fragment or returned as the Activity result.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import veltatia.salewell.inc.Ini;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.HttpConnect;
import veltatia.salewell.libs.JsonParser;
import veltatia.salewell.libs.ValidData;
import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.lib.Fixprice;
import veltatia.salewell.pages.lib.Loading;
import veltatia.salewell.pages.lib.PageFunction;
import veltatia.salewell.pages.lib.ParseStoreElebalance;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.lib.SaleWhole;
import veltatia.salewell.pages.sql.Barcodes;
import veltatia.salewell.pages.sql.ProductAttr;
import veltatia.salewell.pages.sql.ProductBaseInfo;
import veltatia.salewell.pages.sql.ProductDetail;
import veltatia.salewell.pages.sql.StoreElebalance;
import veltatia.salewell.pages.sql.TradeConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductNew extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {
	public final static String TAG = "ProductNew";
	/**
	 * Argument keys: PARAMS_PRODCODE and PARAMS_PRODNAME prefill the barcode and name fields when
	 * present. PARAMS_PRODCODE, together with PARAMS_CONFIRM, also carries the result back in
	 * success.
	 */
	public static String PARAMS_PRODCODE = "veltatia.salewell.pages.ProductNew.PRODCODE";
	public static String PARAMS_PRODNAME = "veltatia.salewell.pages.ProductNew.PRODNAME";
	public static final String PARAMS_CONFIRM = "veltatia.salewell.pages.ProductNew.CONFIRM";
	
	/**
	 * Message code handled by the Handler from initDelay; it starts the INIT task that loads the
	 * trade templates.
	 */
	private static final int DELAYRUN_WHAT_INIT = 1;
	private static final int DELAYRUN_TIME_DEFAULT = 100;

	/**
	 * Task keys for ThreadTask: INIT only queries templates, while CONFIRM checks the barcode and
	 * creates the product.
	 */
	private static final int ASYNCTASK_KEY_INIT = 1;
	private static final int ASYNCTASK_KEY_CONFIRM = 2;

	public static String[] LEVELS_NAME = {"一级", "二级", "三级"};
	public static int PAGE_WIDTH = 615;
	public final static int DIFF_MOST=3;

	private Fixprice mFixprice;
	private SaleWhole mSaleWhole;
	private List<ContentValues> mList;
	/**
	 * Valid trade config rows, loaded by the INIT task on its worker thread.
	 */
	private List<ContentValues> mTemplate;
	
	/**
	 * The chosen category path, one entry per level. An id below zero ends the path, so {-1, -1,
	 * -1} means no category, and setProductType then clears the field.
	 */
	private String[] mTypeNames = {"", "", ""};
    private int[] mTypeIds = {-1, -1, -1};

	/**
	 * vProdtype and vUnit keep the chosen id in their view tag, which newProduct reads back,
	 * sending 0 when none was chosen.
	 */
	private EditText productcode, vProdname, vProdtype, vUnit, vAttr;
	// The attributes picked so far, at rule key - 1: the rule's name and the value's name.
	private String[] mRuleNames = {"", "", "", "", "", ""};
	private String[] mAttrNames = {"", "", "", "", "", ""};
	private RelativeLayout vTradTemplateLine;
	private TextWatcher mBarcodeWather;
	
	/**
	 * Product code returned by the server for the new product; success passes it back under
	 * PARAMS_PRODCODE.
	 */
	private String newBarcode = "";
	/**
	 * Opaque value from the unit picker, sent back to it unchanged on the next goSelectUnit.
	 */
	private String units = "";

	/**
	 * The Handler is built inside onActivityCreated on the UI thread, so its messages run there;
	 * the INIT message only starts a task while the view is alive.
	 */
	private void initDelay() {
		mDelay = new Handler() {
			public void handleMessage(Message msg) {
				if (!isDestroy) {
					switch (msg.what) {
					case DELAYRUN_WHAT_INIT:
						new ThreadTask(ASYNCTASK_KEY_INIT, null);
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.product_new, container, false);
    }
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Reset first so that a recreated view lets the callbacks below, all gated on isDestroy,
		// run again.
		isDestroy = false;
		initDelay();
		// initView must run before the arguments are applied, because it looks up productcode and
		// attaches the barcode watcher. A passed code therefore goes through the same line-break
		// cleanup as scanned input.
		initView();
		if (getArguments() != null) {
			if (getArguments().containsKey(PARAMS_PRODCODE)) {
				productcode.setText(getArguments().getString(PARAMS_PRODCODE));
			}
			if (getArguments().containsKey(PARAMS_PRODNAME)) {
				vProdname.setText(getArguments().getString(PARAMS_PRODNAME));
			}
		}
		
		// The price and wholesale editors are separate helpers whose layouts are inserted into
		// placeholder containers; confirm and newProduct read their values later.
		mFixprice = new Fixprice(getActivity());
		((LinearLayout) getActivity().findViewById(R.id.ProductNew_price)).addView(mFixprice.getLayout());
		
		mSaleWhole = new SaleWhole(getActivity());
		((LinearLayout) getActivity().findViewById(R.id.ProductNew_saleWhole)).addView(mSaleWhole.getLayout());
		
		// Template loading is deferred through the Handler rather than run here.
		setDelayMessage(DELAYRUN_WHAT_INIT, DELAYRUN_TIME_DEFAULT);
	}
	
	private void initView() {
		productcode = (EditText) getActivity().findViewById(R.id.productNew_productcode);
		vProdname = (EditText) getActivity().findViewById(R.id.productNew_prodname);
		vProdtype = (EditText) getActivity().findViewById(R.id.productNew_producttype);
		vUnit = (EditText) getActivity().findViewById(R.id.productNew_unit);
		vAttr = (EditText) getActivity().findViewById(R.id.productNew_attr);
		// Taps on these fields open picker screens; Clicks dispatches by view id.
		vProdtype.setOnClickListener(new Clicks());
		vUnit.setOnClickListener(new Clicks());
		vAttr.setOnClickListener(new Clicks());
		iosBarcodeListener();
		onTitle();
		
	}
	
	private void iosBarcodeListener() {
		mBarcodeWather = new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			// Input counts as a finished scan when the text has surrounding whitespace or a CR or
			// LF. For example, with "abc\n" the trimmed text differs from the raw text and is not
			// empty.
			public void afterTextChanged(Editable s) {
				String prod = s + "";
				String dest = prod.trim().replace("\n", "").replace("\r", "");
				if (!dest.isEmpty() && !prod.equals(dest)) {
					// setText fires this watcher again. That second pass changes nothing when the
					// new text has no surrounding whitespace or line breaks, because prod then
					// equals dest.
					dest = PageFunction.getAllBarcode(dest);
					productcode.setText(dest);
					// Selecting the whole code means the next typed or scanned input replaces it
					// instead of appending to it.
					Selection.selectAll((Editable) productcode.getText());
					closeShoftInputMode();
				}
			}
		};
		productcode.addTextChangedListener(mBarcodeWather);
	}
	
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Writes the product detail, base info and attribute rows in one database transaction, after
	 * the server has accepted the product. Each step runs only if the previous one succeeded, and
	 * the transaction is committed only when rc.result is still true, so a failure leaves none of
	 * the rows. rc must arrive with result true, which the success path of newProduct provides.
	 */
	private BasicFragment.ResultClass insertRow(BasicFragment.ResultClass rc, ContentValues cv, 
			ContentValues baseInfo, ContentValues barcodes,
			List<ContentValues> paList, String prodcode, String prodsn,
			String freshtime) {
		DatabaseHelper dh = getDh();
		dh.getDb().beginTransaction();
		
		// With a freshtime, both the fresh and add times take it; without one, only the add time
		// is set, from Function.getDateTime(0, null).
		if (freshtime != null) {
			cv.put("pd_freshtime", freshtime);
			cv.put("pd_addtime", freshtime);
		} else {
			cv.put("pd_addtime", Function.getDateTime(0, null));
		}
		if (!ProductDetail.insert(dh.getDb(), cv)) {
			rc.result = false;
			rc.mesg = "新增商品已经保存于云端，本地保存商品信息失败。";
		} else {
			if (freshtime != null) {
				baseInfo.put("pb_freshtime", freshtime);
				baseInfo.put("pb_addtime", freshtime);
			} else {
				baseInfo.put("pb_addtime", Function.getDateTime(0, null));
			}
			if (!ProductBaseInfo.insert(dh.getDb(), baseInfo)) {
				rc.result = false;
				rc.mesg = "新增商品已经保存于云端，本地保存商品基础信息失败。";
			} else {
                // The six slot rows from newProduct include unused slots. Rows with an empty rule
                // name or value are skipped, so picking only slots 1 and 3 writes two attribute
                // rows. Each written row gets the server's code and serial.
                for (int i = 0; i < paList.size(); i++) {
                    if (!paList.get(i).getAsString("pa_attrkey").equals("")
                            && !paList.get(i).getAsString("pa_attrvalue").equals("")) {
                        paList.get(i).put("pa_prodcode", prodcode);
                        paList.get(i).put("pa_prodsn", prodsn);
                        if (freshtime != null) {
                            paList.get(i).put("pa_freshtime", freshtime);
                            paList.get(i).put("pa_addtime", freshtime);
                        } else {
                            paList.get(i).put("pa_addtime", Function.getDateTime(0, null));
                        }

                        // The first failed attribute insert stops the loop and, with rc.result
                        // false, causes the rollback below.
                        if (!ProductAttr.insert(dh.getDb(), paList.get(i))) {
                            rc.result = false;
                            rc.mesg = "新增商品已经保存于云端，本地保存商品属性信息失败。";
                            break;
                        }
                    }
                }
            }
		}
		if (rc.result) {
			dh.getDb().setTransactionSuccessful();
		}
		// endTransaction runs on every path, so the transaction is always closed; without
		// setTransactionSuccessful it rolls back.
		dh.getDb().endTransaction();
		dbDestory(dh);
		// The caller's ContentValues and list are emptied after use, so they hold no data once
		// this returns.
		cv.clear();
		baseInfo.clear();
		paList.clear();
		if (barcodes != null) {
			barcodes.clear();
		}
		return rc;
	}
	
	/**
	 * Runs on the ThreadTask worker thread. It reads the views, builds the local rows and the
	 * request JSON, calls the server synchronously, and writes the rows through insertRow only
	 * after the server returns a code and serial. The result starts as success and is set to
	 * false, with a message, at the first failing step.
	 */
	private BasicFragment.ResultClass newProduct() {
		ResultClass rc = new ResultClass();
		rc.result = true;
		rc.mesg = "新增商品成功";
		
		Bundle loginInfo = UserAuth.getLoginInfo();
		JSONObject jsonObject = new JSONObject();
		int versioncode = Function.getVersionCode(getActivity());
		String versionname = Function.getVersionName(getActivity());
		String barcode = productcode.getText().toString().trim();
		// An empty barcode field sets the DIY flag, and the request then carries an empty
		// prodcode. In both cases the stored code is whatever the server returns.
		int diyprodcode = TradeConfig.VALUE_DIV_BARCODE_NO;
		if (TextUtils.isEmpty(barcode)) {
			diyprodcode = TradeConfig.VALUE_DIV_BARCODE_YES;
		}
		// A non-empty fixed price string marks the price as fixed and records the current user as
		// the one who fixed it; otherwise the JSON sends sellprice as an empty string.
		Boolean isFixPrice = !mFixprice.getFixPrice().equals("");
		
		ContentValues cv = ProductDetail.getInsertColumn();
		List<ContentValues> paList = new ArrayList<ContentValues>();
		cv.put("pd_merchantid", loginInfo.getInt("merchantid"));
		cv.put("pd_storeid", loginInfo.getInt("storeid"));
		cv.put("pd_prodtype", vProdtype.getTag() != null ? (int) vProdtype.getTag() : 0);
		cv.put("pd_sales", mSaleWhole.getIsSale() ? 1 : 0);
		cv.put("pd_prodname", vProdname.getText().toString().trim());
		cv.put("pd_prodcode", barcode);
		cv.put("pd_prodsn", "");
		cv.put("pd_valid", 1);
		cv.put("pd_unit", vUnit.getTag() != null ? (int) vUnit.getTag() : 0);
		cv.put("pd_fixprice", isFixPrice ? 1 : 0);
		cv.put("pd_fixuser", isFixPrice ? loginInfo.getString("user") : "");
		cv.put("pd_sellprice", mFixprice.getDoubleFixPrice());
		cv.put("pd_discount", mFixprice.getDoubleDiscount());
		cv.put("pd_gift", 0);
		cv.put("pd_cheaptype", 0);
		cv.put("pd_whole", mSaleWhole.getIsWhole() ? 1 : 0);
		cv.put("pd_wholeprice", mSaleWhole.getDoubleWholePrice());
		cv.put("pd_wholeamount", mSaleWhole.getDoubleWholeNum());
		
		// Six fixed slots match the six pb_attr column groups and the prodattr1..6 request keys;
		// an empty slot gives key "" and id 0.
		int attrLen = 6;
		String[] attrArr = new String[attrLen];
		String[] attrKeyArr = new String[attrLen];
		Integer[] attrKeyArrint = new Integer[attrLen];
		String[] ruleNames = new String[attrLen];
		try {
			for (int i = 0; i < attrLen; i++) {
				// A picked attribute is keyed by its rule key, the slot number plus one.
				attrArr[i] = mAttrNames[i];
				attrKeyArr[i] = mAttrNames[i].equals("") ? "" : String.valueOf(i + 1);
				attrKeyArrint[i] = mAttrNames[i].equals("") ? 0 : i + 1;
				ruleNames[i] = mRuleNames[i];
				ContentValues attrCv = ProductAttr.getInsertColumn();
				attrCv.put("pa_merchantid", cv.getAsInteger("pd_merchantid"));
				attrCv.put("pa_storeid", cv.getAsInteger("pd_storeid"));
				attrCv.put("pa_prodname", cv.getAsString("pd_prodname"));
				attrCv.put("pa_prodcode", cv.getAsString("pd_prodcode"));
				attrCv.put("pa_attrkey", ruleNames[i]);
				attrCv.put("pa_attrvalue", attrArr[i]);
				attrCv.put("pa_is_barcode", diyprodcode);
				attrCv.put("pa_valid", ProductAttr.VALUE_VALID_YES);
				paList.add(attrCv);
			}
		} catch (StringIndexOutOfBoundsException e) {
			e.printStackTrace();
			Log.d(TAG, "newProduct StringIndexOutOfBoundsException");
			rc.result = false;
			rc.mesg = "新增商品失败(数据异常)";
			return rc;
		}
		// Base info mirrors the detail row plus each slot's rule key id, rule name and value.
		// pd_prodsn is still empty here and is replaced by the server's serial later.
		ContentValues baseInfo = ProductBaseInfo.getInsertColumn();
		baseInfo.put("pb_merchantid", cv.getAsInteger("pd_merchantid"));
		baseInfo.put("pb_storeid", cv.getAsInteger("pd_storeid"));
		baseInfo.put("pb_prodname", cv.getAsString("pd_prodname"));
		baseInfo.put("pb_prodcode", cv.getAsString("pd_prodcode"));
		baseInfo.put("pb_prodsn", cv.getAsString("pd_prodsn"));
		baseInfo.put("pb_attrid1", attrKeyArrint[0]);
		baseInfo.put("pb_attrid2", attrKeyArrint[1]);
		baseInfo.put("pb_attrid3", attrKeyArrint[2]);
		baseInfo.put("pb_attrid4", attrKeyArrint[3]);
		baseInfo.put("pb_attrid5", attrKeyArrint[4]);
		baseInfo.put("pb_attrid6", attrKeyArrint[5]);
		baseInfo.put("pb_attrkey1", ruleNames[0]);
		baseInfo.put("pb_attrval1", attrArr[0]);
		baseInfo.put("pb_attrkey2", ruleNames[1]);
		baseInfo.put("pb_attrval2", attrArr[1]);
		baseInfo.put("pb_attrkey3", ruleNames[2]);
		baseInfo.put("pb_attrval3", attrArr[2]);
		baseInfo.put("pb_attrkey4", ruleNames[3]);
		baseInfo.put("pb_attrval4", attrArr[3]);
		baseInfo.put("pb_attrkey5", ruleNames[4]);
		baseInfo.put("pb_attrval5", attrArr[4]);
		baseInfo.put("pb_attrkey6", ruleNames[5]);
		baseInfo.put("pb_attrval6", attrArr[5]);
		baseInfo.put("pb_valid", ProductBaseInfo.VALUE_VALID_YES);
		
		// The barcode row is filled the same way and later updated with the server's code and
		// serial; insertRow clears it after the transaction.
		ContentValues barcodes = Barcodes.getInsertColumn();
		barcodes.put("bc_merchantid", cv.getAsInteger("pd_merchantid"));
		barcodes.put("bc_storeid", cv.getAsInteger("pd_storeid"));
		barcodes.put("bc_prodsn", cv.getAsString("pd_prodsn"));
		barcodes.put("bc_prodcode", cv.getAsString("pd_prodcode"));
		barcodes.put("bc_prodname", cv.getAsString("pd_prodname"));
		barcodes.put("bc_valid", Barcodes.VALUE_VALID_YES);
		barcodes.put("bc_operuser", loginInfo.getString("user"));
		
		String json;
		try {
			// appversion is the version code and the version name joined by an underscore.
			jsonObject.put("appversion", new StringBuilder(String.valueOf(versioncode)).append("_").append(versionname).toString());
			jsonObject.put("appos", "android_pad_snack");
			jsonObject.put("oper", loginInfo.getString("user"));
			jsonObject.put("deviceid", loginInfo.getString("deviceid"));
			jsonObject.put("merchantid", cv.getAsInteger("pd_merchantid"));
			jsonObject.put("storeid", cv.getAsInteger("pd_storeid"));
			jsonObject.put("tcid", 0);
			jsonObject.put("prodname", cv.getAsString("pd_prodname"));
			// prodcode goes out empty when the DIY flag is set.
			jsonObject.put("prodcode", diyprodcode == TradeConfig.VALUE_DIV_BARCODE_NO ? barcode : "");
			jsonObject.put("prodsn", "");
			jsonObject.put("valid", 1);
			jsonObject.put("prodtype", cv.getAsInteger("pd_prodtype"));
			jsonObject.put("produnit", cv.getAsInteger("pd_unit"));
			// Each non-empty slot is sent as rule:value:key:, so rule "Color" with value "Red" in
			// slot 0 (key 1) gives "Color:Red:1:". An empty rule name sends "".
			jsonObject.put("prodattr1", ruleNames[0].equals("") ? ""
					: new StringBuilder(String.valueOf(ruleNames[0])).append(":").append(attrArr[0])
							.append(":").append(attrKeyArr[0]).append(":").toString());
			jsonObject.put("prodattr2", ruleNames[1].equals("") ? ""
					: new StringBuilder(String.valueOf(ruleNames[1])).append(":").append(attrArr[1])
							.append(":").append(attrKeyArr[1]).append(":").toString());
			jsonObject.put("prodattr3", ruleNames[2].equals("") ? ""
					: new StringBuilder(String.valueOf(ruleNames[2])).append(":").append(attrArr[2])
							.append(":").append(attrKeyArr[2]).append(":").toString());
			jsonObject.put("prodattr4", ruleNames[3].equals("") ? ""
					: new StringBuilder(String.valueOf(ruleNames[3])).append(":").append(attrArr[3])
							.append(":").append(attrKeyArr[3]).append(":").toString());
			jsonObject.put("prodattr5", ruleNames[4].equals("") ? ""
					: new StringBuilder(String.valueOf(ruleNames[4])).append(":").append(attrArr[4])
							.append(":").append(attrKeyArr[4]).append(":").toString());
			jsonObject.put("prodattr6", ruleNames[5].equals("") ? ""
					: new StringBuilder(String.valueOf(ruleNames[5])).append(":").append(attrArr[5])
							.append(":").append(attrKeyArr[5]).append(":").toString());
			jsonObject.put("exprodattr1", "");
			jsonObject.put("exprodattr2", "");
			jsonObject.put("discount", cv.getAsDouble("pd_discount"));
			// sellprice is a number only for a fixed price; otherwise it is an empty string.
			jsonObject.put("sellprice", cv.getAsInteger("pd_fixprice") == 1 ?
					cv.getAsDouble("pd_sellprice") : "");
			jsonObject.put("onsale", cv.getAsInteger("pd_sales"));
			jsonObject.put("batchsale", cv.getAsInteger("pd_whole"));
			jsonObject.put("batchprice", cv.getAsDouble("pd_wholeprice"));
			jsonObject.put("batchamount", cv.getAsDouble("pd_wholeamount"));
			jsonObject.put("diyprodcode", diyprodcode);
			jsonObject.put("gift", cv.getAsInteger("pd_gift"));// 赠品标示
			jsonObject.put("cheaptype", cv.getAsInteger("pd_cheaptype"));// 特价类型标示
			
			json = jsonObject.toString();
			Log.e(TAG, "newProduct json = " + json);
		} catch (JSONException e) {
			e.printStackTrace();
			// A null json skips the request and ends in the data parse error message below.
			json = null;
		}
		
		
		if (json != null) {
			String act = "addProd";
			// The sign is computed over the plain JSON before it is URL-encoded for the GET query.
			String sign = Function.getSign(act, json);
			try {
				json = URLEncoder.encode(json, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, json, sign);
			// Blocking network call, made on the ThreadTask worker thread; result[0] is the
			// connection status and result[1] is the response body.
			String[] result = HttpConnect.httpClientGet(urlStr);
			Log.e(TAG, "newProduct result = " + Arrays.toString(result));

			// If the view was destroyed during the request, the default success result is returned
			// unprocessed. The UI stage of ThreadTask also checks isDestroy and shows nothing.
			if (isDestroy) {
				return rc;
			}
			Bundle b = JsonParser.parseHttpRes(result[1]);
			Log.e(TAG, "newProduct b = " + b);
			// A status other than 1 means the request itself failed.
			if (Integer.valueOf(result[0]) != 1) {
				//连接失败
				rc.result = false;
				rc.mesg = "新增商品失败(连接失败)";
			} else {
				Bundle http = JsonParser.parseHttpRes(result[1]);
				int state = http.getInt("state");
				// A server state other than 1 is a rejection: its mesg is shown, or a generic
				// format error text when mesg is empty.
				if (state != 1) {
					rc.result = false;
					rc.mesg = http.getString("mesg");
					rc.mesg = rc.mesg.equals("") ? "新增商品失败,数据格式错误." : rc.mesg;
                } else {
					String prodcode = "";
					String prodsn = "";
					String freshtime = null;
					try {
						// On success, mesg holds a JSON object with PD_PRODCODE and, if present,
						// PD_PRODSN; a parse failure leaves both empty.
						JSONObject jsonObj = new JSONObject(http.getString("mesg"));
						prodcode = jsonObj.getString("PD_PRODCODE"); // 连锁返回商品码
						if (jsonObj.has("PD_PRODSN")) {// 连锁返回商品编号
							prodsn = jsonObj.getString("PD_PRODSN");
						}
					} catch (JSONException e) {
						e.printStackTrace();
						prodcode = "";
						prodsn = "";
					}
					// The server's code replaces the typed barcode in every row and becomes the
					// code handed back by success.
					newBarcode = prodcode;
					cv.put("pd_prodcode", prodcode);
					cv.put("pd_prodsn", prodsn);
					baseInfo.put("pb_prodcode", prodcode);
					baseInfo.put("pb_prodsn", prodsn);
					barcodes.put("bc_prodsn", prodsn);
					barcodes.put("bc_prodcode", prodcode);
					// Both values are required, so a missing PD_PRODSN alone also fails here, and
					// nothing is written locally.
					if (prodcode.equals("") || prodsn.equals("")) {
						rc.result = false;
						rc.mesg = "新增商品失败,生成条码失败。";
					} else {
						rc = insertRow(rc, cv, baseInfo, barcodes, paList, prodcode, prodsn, freshtime);
					}
				}
			}
		} else {
			rc.result = false;
			rc.mesg = "新增商品失败(数据解析异常)";
		}
		return rc;
	}
	
	/**
	 * Loads valid TradeConfig rows into mTemplate on the INIT worker thread.
	 */
	private void queryTradTemplate() {
		DatabaseHelper dh = getDh();
		mTemplate = TradeConfig.query(dh.getDb(), TradeConfig.VALUE_VALID_YES);
		dbDestory(dh);
	}
	
	/**
	 * Rejects a barcode that matches one of the enabled barcode-scale configurations. With none
	 * enabled, or no match, rc.result becomes true. The message quotes what getF returns after
	 * parse.
	 */
	private BasicFragment.ResultClass validStoreElebalance(BasicFragment.ResultClass rc, String barcode) {
		DatabaseHelper dh = getDh();
		List<ContentValues> balances = StoreElebalance.queryEnable(dh.getDb());
		dbDestory(dh);
		ParseStoreElebalance pse = new ParseStoreElebalance(balances);
		if (balances != null && balances.size() > 0 && pse.isBalanceBarcode(barcode)) {
			pse.parse(barcode);
			String preset = pse.getF();
			rc.result = false;
			rc.mesg = "新增商品失败，不能输入以" + preset + "开头的商品条码，" + preset + "为条码标签秤的标记位。";
			balances.clear();
		} else {
			rc.result = true;
		};
		return rc;
	}
	
	/**
	 * Hands the confirm flag, the new code and the replace key back. When CLASS_KEY names a
	 * calling fragment, they go to that fragment through its setResults; otherwise they are set as
	 * the Activity result under the "bundle" extra before the Activity finishes.
	 */
	private void success() {
		if (!isDestroy) {
			closeShoftInputMode();
			String backClass = null;
			if (getArguments() != null) {
				if (getArguments().containsKey("veltatia.salewell.pages.WindowActivity.CLASS_KEY")) {
					backClass = getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY");
				}
			}
			Bundle args = new Bundle();
			args.putBoolean(PARAMS_CONFIRM, true);
			args.putString(PARAMS_PRODCODE, newBarcode);
			if (backClass != null && !backClass.equals("")) {
				Fragment fragment = ((WindowActivity) getActivity()).getFragment(backClass);
				args.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
				((WindowFrameTop.OnWindowFrameTopActionListener) fragment).setResults(args);
				((WindowActivity) getActivity()).showFragment(fragment, true, getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
			} else {
				Intent intent = new Intent();
		        intent.putExtra("bundle", args);
		        getActivity().setResult(Activity.RESULT_OK, intent);
		        getActivity().finish();
		        getActivity().overridePendingTransition(0, R.anim.goout_right);
			}
		}
	}
	
	/**
	 * Opens the value picker for one rule; rule_key comes back in PARAMS_RULE_ID and selects the
	 * slot in setResults.
	 */
	private void goSelectBarcodeValue(String ruleName, int rule_key, int tcid) {
		Bundle args = new Bundle();
		args.putString("veltatia.salewell.pages.WindowActivity.CLASS_KEY", getClassName());
		args.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", "SelectBarcodeValue");
		args.putString(SelectBarcodeValue.PARAMS_RULE, ruleName);
		args.putInt(SelectBarcodeValue.PARAMS_RULE_ID, rule_key);
		args.putInt(SelectBarcodeValue.PARAMS_TC_ID, tcid);
		Fragment fragment = new SelectBarcodeValue();
		fragment.setArguments(args);
		((WindowActivity) getActivity()).showFragment(fragment, false);
	}
	
	/**
	 * The rule picker starts with an empty name and key 0; its result triggers
	 * goSelectBarcodeValue from setResults.
	 */
	private void goSelectBarcodeRule() {
		Bundle args = new Bundle();
		args.putString("veltatia.salewell.pages.WindowActivity.CLASS_KEY", getClassName());
		args.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", "SelectBarcodeRule");
		args.putString("veltatia.salewell.pages.SelectBarcodeRule.NAME", "");
		int tcid = 0;
		args.putInt("veltatia.salewell.pages.SelectBarcodeRule.KEY", tcid);
		Fragment fragment = new SelectBarcodeRule();
		fragment.setArguments(args);
		((WindowActivity) getActivity()).showFragment(fragment, false);
	}
	
	/**
	 * Passes the current unit name, the id (0 when none) and the units string, so the picker
	 * receives the current state.
	 */
	private void goSelectUnit() {
		Bundle args = new Bundle();
		args.putString("veltatia.salewell.pages.WindowActivity.CLASS_KEY", getClassName());
		args.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", "SelectUnit");
		args.putString("veltatia.salewell.pages.SelectUnit.NAME", vUnit.getText().toString());
		args.putInt("veltatia.salewell.pages.SelectUnit.ID", vUnit.getTag() != null ? (int) vUnit.getTag() : 0);
		args.putString("veltatia.salewell.pages.SelectUnit.TAG", units);
		Fragment fragment = new SelectUnit();
		fragment.setArguments(args);
		((WindowActivity) getActivity()).showFragment(fragment, false);
	}
	
	/**
	 * Passes the current category arrays to the first-level picker; any of the three levels can
	 * report back.
	 */
	private void goSelectCategory() {
		Bundle args = new Bundle();
		args.putString("veltatia.salewell.pages.WindowActivity.CLASS_KEY", getClassName());
		args.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", "SelectCategoryOne");
		args.putStringArray("veltatia.salewell.pages.SelectCategoryOne.NAME", mTypeNames);
		args.putIntArray("veltatia.salewell.pages.SelectCategoryOne.ID", mTypeIds);
		Fragment fragment = new SelectCategoryOne();
		fragment.setArguments(args);
		((WindowActivity) getActivity()).showFragment(fragment, false);
	}
	
	private void alert(String text) {
		mPrompt = new Prompt(getActivity(), vProdname).setSureButton(getResources().getString(R.string.close), null)
				.setText(text).show();
	}
	
	public void onActivityResult(int reqCode, int resCode, Intent data) {
	}
	
	/**
	 * Setting isDestroy here makes the Handler, both ThreadTask stages and the callbacks ignore
	 * late work.
	 */
	public void onDestroyView() {
		isDestroy = true;
		if (mList != null) {
			mList.clear();
		}
		super.onDestroyView();
	}
	
	/** 回退事件回调函数*/
	@Override
	public void onBackClick() {
		// Same navigation as success but without results: back to the calling fragment, or finish
		// the Activity.
		if (!isDestroy) {
			closeShoftInputMode();
			String backClass = null;
			if (getArguments() != null) {
				if (getArguments().containsKey("veltatia.salewell.pages.WindowActivity.CLASS_KEY")) {
					backClass = getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY");
				}
			}
			if (backClass != null && !backClass.equals("")) {
				Fragment fragment = ((WindowActivity) getActivity()).getFragment(backClass);
				((WindowActivity) getActivity()).showFragment(fragment, true, getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
			} else {
				getActivity().finish();
				getActivity().overridePendingTransition(0, R.anim.goout_right);
			}
		}
	}
	
	/**
	 * Checks run in order and stop at the first message: name present, name free of the characters
	 * ValidData rejects, then the price editor, then the wholesale editor. Only a pass with no
	 * message shows the confirmation prompt.
	 */
	private void confirm() {
		if (!isDestroy) {
			String mesg = null;
			if (vProdname.getText().toString().trim().equals("")) {
					mesg = "请输入商品名称";
			} else if (!ValidData.validCodeIndectChar(vProdname.getText().toString().trim())) {
					mesg = "商品名称不能输入特殊字符。";
			} else {
				mesg = mFixprice.validInput(false);
				if (mesg == null) {
					mesg = mSaleWhole.validInput();
				}
			}
			if (mesg != null) {
				mPrompt = new Prompt(getActivity(), vProdname).setSureButton(getResources().getString(R.string.confirm), null)
						.setText(mesg).show();
			} else {
				// Confirming shows the loading overlay and starts the CONFIRM task; the overlay is
				// removed in the task's UI stage.
				mPrompt = new Prompt(getActivity(), vProdname)
						.setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mLoading = new Loading(getActivity(), vProdname);
								mLoading.setText("正在新增");
								mLoading.show();
								new ThreadTask(ASYNCTASK_KEY_CONFIRM, null);
							}
						})
						.setCloseButton(getResources().getString(R.string.cancel), null)
						.setText("请确认是否要新增商品?")
						.show();
			}
		}
	}
	
	/** 确认事件回调函数**/
	@Override
	public void onConfirmClick() {
		confirm();
	}
	
	/** 完成事件回调函数**/
	@Override
	public void onFinishClick() {
		confirm();
	}
	
	/** 关闭事件回调函数**/
	@Override
	public void onCloseClick() {
	}
	
	/**此方法实现对应页面的标题功能**/
	@Override
	public void onTitle() {
		if (!isDestroy) {
			//设置标题内容
			((TextView) getActivity().findViewById(R.id.windowTop_center))
					.setText(getResources().getString(R.string.productNew_title));
		}
	}
	
	@Override
	public String getClassName() {
		return TAG;
	}
	
	private class Clicks implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Any open loading overlay and the soft keyboard are closed before a picker is shown.
			if (!isDestroy) {
				removeLoading();
				closeShoftInputMode();
				switch (v.getId()) {
				case R.id.productNew_producttype:
					goSelectCategory();
					break;	
				case R.id.productNew_unit:
					goSelectUnit();
					break;
				case R.id.productNew_attr:
					goSelectBarcodeRule();
					break;
				}
			}
		}
	}
	
	@Override
	public void setResults(Bundle bundle) {
		// The replace key names the picker that sent the bundle and chooses the branch.
		if (!isDestroy) {
			String replace = bundle.getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY");
			// The three category levels return the same shape, so each branch replaces both arrays
			// and redraws the field.
			if (replace.equals("SelectCategoryOne")) {
				mTypeNames = bundle.getStringArray("veltatia.salewell.pages.SelectCategoryOne.NAME");
                mTypeIds = bundle.getIntArray("veltatia.salewell.pages.SelectCategoryOne.ID");
                setProductType();
			} else if (replace.equals("SelectCategoryTwo")) {
				mTypeNames = bundle.getStringArray("veltatia.salewell.pages.SelectCategoryTwo.NAME");
                mTypeIds = bundle.getIntArray("veltatia.salewell.pages.SelectCategoryTwo.ID");
                setProductType();
			} else if (replace.equals("SelectCategoryThree")) {
				mTypeNames = bundle.getStringArray("veltatia.salewell.pages.SelectCategoryThree.NAME");
                mTypeIds = bundle.getIntArray("veltatia.salewell.pages.SelectCategoryThree.ID");
                setProductType();
			} else if (replace.equals("SelectUnit")) {
				vUnit.setTag(bundle.getInt("veltatia.salewell.pages.SelectUnit.ID"));
				vUnit.setText(bundle.getString("veltatia.salewell.pages.SelectUnit.NAME"));
				units = bundle.getString("veltatia.salewell.pages.SelectUnit.TAG");
			} else if (replace.equals("SelectBarcodeRule")) {
				// A rule is followed by the choice of its value.
				goSelectBarcodeValue(bundle.getString(SelectBarcodeRule.PARAMS_NAME), bundle.getInt(SelectBarcodeRule.PARAMS_KEY), 0);
			} else if (replace.equals("SelectBarcodeValue")) {
				// Rule keys map to slots by subtracting one, so key 3 writes slot 2; the six slots
				// allow keys 1 to 6.
				int slot = bundle.getInt(SelectBarcodeValue.PARAMS_RULE_ID) - 1;
				mRuleNames[slot] = bundle.getString(SelectBarcodeValue.PARAMS_RULE);
				mAttrNames[slot] = bundle.getString(SelectBarcodeValue.PARAMS_NAME);
				// The field lists the filled slots in slot order, joined by two spaces, e.g.
				// "Color:Red  Size:L".
				String attrs = "";
				for (int i = 0; i < mAttrNames.length; i++) {
					if (!mAttrNames[i].equals("")) {
						attrs += (attrs.equals("") ? "" : "  ") + mRuleNames[i] + ":" + mAttrNames[i];
					}
				}
				vAttr.setText(attrs);
			}
		}
	}
	
	/**
	 * Shows the category path up to the first negative id, joined by two spaces, and tags the
	 * field with the deepest chosen id. For example, ids {5, 12, -1} with names {"Food", "Snack",
	 * ""} give "Food  Snack" and tag 12. A negative first id clears the text and the tag, so
	 * newProduct sends type 0.
	 */
	private void setProductType() {
		if (!isDestroy) {
			if (mTypeNames == null || mTypeNames.length == 0) {
				return;
			}
			String types = "";
			String space = "  ";
			int id = -1;
			for (int i = 0; i < mTypeIds.length; i++) {
				if (mTypeIds[i] < 0) {
					break;
				}
				id = mTypeIds[i];
				types = new StringBuilder(String.valueOf(types)).append(i == 0 ? "" : space).append(
						i < LEVELS_NAME.length ? "" : "").append(mTypeNames[i]).toString();
			}
			Spannable sp = new SpannableStringBuilder(types);
			int start = 0;
			int len = 0;
			for (int i = 0; i < mTypeIds.length; i++) {
				if (mTypeIds[i] < 0) {
					break;
				}
				start = i == 0 ? 0 : start + space.length();
				sp.setSpan(new AbsoluteSizeSpan(12), start, start + len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				start += mTypeNames[i].length() + len;
			}
			vProdtype.setTag(id < 0 ? null : id);
			vProdtype.setText(id < 0 ? "" : sp);
		}
	}
	
	/**
	 * Runs one task on a new thread and then posts its result to the UI thread; each stage returns
	 * early once isDestroy is set.
	 */
	private class ThreadTask {
		public ThreadTask(final int what, Bundle args) {
			if (!isDestroy) {
				new Thread(new Runnable() {
					public void run() {
						if (!isDestroy) {
							ResultClass rc = new ResultClass();
							rc.result = true;
							
							switch (what) {
							case ASYNCTASK_KEY_INIT:
								queryTradTemplate();
								break;
							case ASYNCTASK_KEY_CONFIRM:
								// The scale-prefix check runs only for a typed barcode; an empty
								// field goes straight to newProduct.
								String barcode = productcode.getText().toString().trim();
								if (!barcode.equals("")) {
									rc = validStoreElebalance(rc, barcode);
								}
								if (rc.result) {
									rc = newProduct();
								}
								break;
							}
							runOnUiThread(what, rc);
						}
					}
				}).start();
			}
		}
		
		/**
		 * Removes the loading overlay. For CONFIRM it then shows the success tip and navigates
		 * back, or shows the failure message in a prompt; INIT needs no UI step.
		 */
		private void runOnUiThread(final int what, final ResultClass rc) {
			if (!isDestroy) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						if (!isDestroy) {
							removeLoading();
							switch (what) {
							case ASYNCTASK_KEY_INIT:
								break;
							case ASYNCTASK_KEY_CONFIRM:
								if (rc.result) {
									showTips(rc.mesg);
									success();
								} else {
									mPrompt = new Prompt(getActivity(), vProdname).setSureButton(
											getResources().getString(R.string.close), null)
											.setText(rc.mesg).show();
								}
								break;
							}
						}
					}
				});
			}
		}
	}
}
