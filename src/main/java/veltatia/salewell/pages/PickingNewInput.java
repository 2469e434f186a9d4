/*
 * Form page for adding or editing one product line on a picking (delivery) order, shown inside a
 * WindowActivity. A product is chosen by typed code via AutoSearchProduct, by barcode scan, or
 * from the SelectProduct picker. ThreadTask looks up matching rows in the local database on a
 * background thread; several rows with one code send the user to SelectProductAttr to choose an
 * SN, which comes back through setResults. Once a single product is known, a second ThreadTask
 * fetches its stock in the outgoing warehouse from the server. onConfirmClick validates the
 * quantity against that stock and duplicates, then hands a result Bundle to the calling fragment's
 * setResults. The isDestroy flag is checked before every view access from handlers, threads and
 * callbacks.
 */
package veltatia.salewell.pages;

import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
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
import veltatia.salewell.pages.lib.AutoSearchProduct;
import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.sql.ProductDetail;
import veltatia.salewell.pages.sql.ProductDetailJoinProductBaseInfo;
import veltatia.salewell.zxing.CaptureActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *<br>Description: 配送单,新增商品,编辑商品
 */
public class PickingNewInput 
	extends BasicFragment
	implements WindowFrameTop.OnWindowFrameTopActionListener, AutoSearchProduct.OnAutoSearchProductListener
	{
	/**length of page's width*/
	public static int PAGE_WIDTH = 615;
	
	/**ASYNCTASK_KEY_PRODUCT:商品代码 ; ASYNCTASK_KEY_RESERVE:获取商品库存*/
	private static final int ASYNCTASK_KEY_PRODUCT = 1, ASYNCTASK_KEY_RESERVE = 2;
	/**handler key */
	private static final int DELAYRUN_WHAT_QUERY = 1;
	/**二维扫描的请求码*/
	public static final int _RESULT_SCANNER = 2;
	
	/**页面上传递的参数*/
	public static final String PARAMS_POSITION = "veltatia.salewell.pages.PickingNewInput.POSITION",
							   PARAMS_EDIT = "veltatia.salewell.pages.PickingNewInput.EDIT";
	/**返回到PickingNew页面的参数*/
	public static final String PARAMS_PRODCODE = "veltatia.salewell.pages.PickingNewInput.PRODCODE",
							   PARAMS_PRODNAME = "veltatia.salewell.pages.PickingNewInput.PRODNAME",
							   PARAMS_PRODSN = "veltatia.salewell.pages.PickingNewInput.PRODSN",
							   PARAMS_COUNT = "veltatia.salewell.pages.PickingNewInput.COUNT",
							   PARAMS_STORE = "veltatia.salewell.pages.PickingNewInput.STORE",
							   PARAMS_STOREID = "veltatia.salewell.pages.PickingNewInput.STOREID",
							   PARAMS_STOREADDRESS = "veltatia.salewell.pages.SelectShops.STOREADDRESS",
							   PARAMS_RESERVE = "veltatia.salewell.pages.PickingNewInput.RESERVE",
							   PARAMS_INSHOP = "veltatia.salewell.pages.PickingNewInput.INSHOP";
	/** TAG */
	public static final String TAG = "PickingNewInput";
	
	/** View objects */
	private EditText vProdcode, vProdname, vCount;
	private TextView vReserve;
	private Button vScanner;
	private ProgressBar vPb;

	/**
	 * Codes already present on the order, passed in under "ArrayListCode"; ValidCode compares the
	 * selected product's name-field tag against them to refuse duplicates. Null when the argument
	 * is absent.
	 */
	private ArrayList<String> ArrayListCode; 
	
	
	/**
	 * 商品列表
	 */
	private List<ContentValues> mProducts;

	/**
	 * The single row matched by the last product lookup. When a lookup does not return exactly one
	 * row it is emptied rather than replaced, so a non-empty mDetail always means a unique match.
	 */
	private ContentValues mDetail;

	/** mASP */
	private AutoSearchProduct mASP;

	/**
	 * 发货仓库
	 */
	private int mOutStoreId;

	/** handler 初始化 */
	private void initDelay(){
		// Only DELAYRUN_WHAT_QUERY is handled. A message that arrives after onDestroyView is
		// dropped because isDestroy is already true.
		mDelay = new Handler(){
			public void handleMessage(Message msg){
				if(!isDestroy){
					switch(msg.what){
					case DELAYRUN_WHAT_QUERY:
						queryProduct();
						break;
					}
				}
			}
		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View v = inflater.inflate(R.layout.picking_new_input, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		
		// The outgoing store id is required because queryWarehouse sends it as storeid; without it
		// the hosting activity is finished.
		if(getArguments() != null && getArguments().containsKey(PARAMS_STOREID)){
			mOutStoreId = getArguments().getInt(PARAMS_STOREID);
		}else{
			getActivity().finish();
		}
		
		if(getArguments().containsKey("ArrayListCode")){
			ArrayListCode = getArguments().getStringArrayList("ArrayListCode");
		}else{
			ArrayListCode = null;
		}
		
		// The handler, views and prefilled input are set up in this order because initInput writes
		// into views that initView looks up. The AutoSearchProduct is attached to vProdcode only
		// after initInput has filled it in.
		initDelay();

		initView();
		
		initInput();
		
		mASP = new AutoSearchProduct(getActivity(), vProdcode);
		mASP.setListener(this);
	}
	
	/**initial view objects */
	private void initView(){
		vProdcode = (EditText)getActivity().findViewById(R.id.pickingNewInput_prodcode);
		vProdname = (EditText)getActivity().findViewById(R.id.pickingNewInput_prodname);
		vCount = (EditText)getActivity().findViewById(R.id.pickingNewInput_count);
		vScanner = (Button)getActivity().findViewById(R.id.pickingNewInput_search);
		vReserve = (TextView)getActivity().findViewById(R.id.pickingNewInput_reserve);
		vPb = (ProgressBar)getActivity().findViewById(R.id.pickingNewInput_loading);

		// Tapping the name field opens the product picker rather than editing text; the scan
		// button opens the barcode scanner.
		vScanner.setOnClickListener(new Clicks());
		vProdname.setOnClickListener(new Clicks());
		
		onTitle();
	}
	
	private void initInput(){
		
		// Edit mode prefills code, name and count from the arguments. The code field's tag holds
		// the confirmed code and the name field's tag holds the SN; onConfirmClick reads both
		// tags.
		if(getArguments().containsKey(PARAMS_EDIT) && getArguments().getBoolean(PARAMS_EDIT)){
			vProdcode.setText(getArguments().getString(PARAMS_PRODCODE));
			vProdcode.setTag(getArguments().getString(PARAMS_PRODCODE));
			vProdname.setText(getArguments().getString(PARAMS_PRODNAME));
			vProdname.setTag(getArguments().getString(PARAMS_PRODSN));
			vCount.setText(Function.getFormatAmount(getArguments().getDouble(PARAMS_COUNT))); 
			double reserve = getArguments().getDouble(PARAMS_RESERVE);
			// A negative reserve in the arguments means the stock is unknown, so it is fetched
			// again. Bundle.getDouble returns 0.0 when the key is absent, which is shown as a
			// stock of zero.
			if(reserve < 0){
				queryReserve(getArguments().getString(PARAMS_PRODCODE), getArguments().getString(PARAMS_PRODSN));
			}else{
				vReserve.setText(Function.getFormatAmount(reserve));
			}
		}
	}
	
	/**
	 * 设置延迟查询
	 */
	protected void setQueryDelayMessage(){
		//500毫秒后查询
		setDelayMessage(DELAYRUN_WHAT_QUERY, 500);
	}
	
	
	/**
	 * 取消延迟查询
	 */
	protected void removeQueryDelayMessage(){
		removeDelayMessage(DELAYRUN_WHAT_QUERY);
	}
	
	/**
	 * 查询商品信息并自动填写
	 */
	private void queryProduct(){
		// Looks up the typed code in ProductDetail on a new thread, then writes the result back on
		// the UI thread. When there is no match, both tags are cleared and a "no such product" tip
		// is shown, so onConfirmClick will ask for a product again.
		if(!isDestroy){
			new Thread(new Runnable() {
				public void run() {
					if(!isDestroy){
						final String prodcode = vProdcode.getText().toString().trim();
						String name = "";
						String key = "";
						Boolean res = false;
						
						DatabaseHelper dh = getDh();
						List<ContentValues> list = ProductDetail.queryTwo(dh.getDb(), prodcode);
			            dbDestory(dh);
						
						if(list != null && list.size()>0){
							name = list.get(0).getAsString("pd_prodname");
							// Here the name tag receives the pd_id value, whereas the other lookup
							// paths store pd_prodsn in that tag.
							key = list.get(0).getAsInteger("pd_id") + "";
							res = true;
						}
						
						final String prodname = name;
						final String prodkey = key;
						final Boolean result = res;
						
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								if(!isDestroy){
									if(result){
										vProdcode.setTag(prodcode);
										mASP.setTextNoWather(prodcode, true);
										
										vProdname.setText(prodname);	
										vProdname.setTag(prodkey);	
									}else{
										vProdcode.setTag(null);
										
										vProdname.setText("");	
										vProdname.setTag(null);
										
										showTips("没有此商品");
									}
								}
							}
						});
					}
				}
			}).start();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * 提交商品编码，查询商品
	 * 
	 * @param prodcode
	 *            编码
	 * @param prodsn
	 *            SN
	 */
	private void getProductByProdcode(String prodcode, String prodsn) {
		// Both lookup paths (ASYNCTASK_KEY_PRODUCT) go through here. A null prodsn means "match by
		// code only", which can return several SN variants.
		Bundle params = new Bundle();
		params.putString("prodcode", prodcode);//商品条码
		params.putString("prodsn", prodsn);
		new ThreadTask(ASYNCTASK_KEY_PRODUCT, params);
	}

	/**
	 * 根据条码查询本地商品详细信息
	 * 
	 * @param prodcode
	 */
	private void queryProductDetail(String prodcode, String prodsn) {
		DatabaseHelper dh = getDh();
		// A null SN queries by code alone; otherwise by code and SN. For example, code "A1" with
		// SN null may return three rows, which leads to the SN selection page.
		if(prodsn == null){
			mProducts = ProductDetailJoinProductBaseInfo.queryByProdcode(dh.getDb(), prodcode);
		}else{
			mProducts = ProductDetailJoinProductBaseInfo.queryByProdcodeAndProdsn(dh.getDb(), prodcode, prodsn);
		}
		dbDestory(dh);
		
		// Exactly one row becomes mDetail. Zero or several rows empty the existing mDetail, so
		// ThreadTask's detail.size() > 0 check fails.
		if(mProducts != null && mProducts.size() == 1){
			mDetail = mProducts.get(0);
		}else if(mDetail != null){
			mDetail.clear();
		}
	}

	/**
	 * 查询发货仓库库存
	 * 
	 * @param prodcode
	 * @return
	 */
	private ResultClass queryWarehouse(String prodcode, String prodsn) {
		// rc.result starts true. If the page is destroyed before the response is parsed, rc stays
		// true with a null mesg, so the caller skips parsing.
		ResultClass rc = new ResultClass();
		rc.result = true;
		String submitFail = "获取库存成功";
		Bundle loginInfo = UserAuth.getLoginInfo();
		JSONObject jsonObject = new JSONObject();
		int versioncode = Function.getVersionCode(getActivity());//返回apk的版本号如：1,2
		String versionname = Function.getVersionName(getActivity());//返回apk的版本名称如：1.0.1
		String json = null;
		try {
			// appversion joins the version code and version name with an underscore; for example,
			// code 3 and name "1.0.1" give "3_1.0.1".
			jsonObject.put("appversion", new StringBuilder().append(versioncode).append("_").append(versionname).toString());
			jsonObject.put("appos", "android_pad_snack");
			jsonObject.put("oper", loginInfo.getString("user"));//员工
			jsonObject.put("deviceid", loginInfo.getString("deviceid"));//设备ID
			jsonObject.put("merchantid", loginInfo.getInt("merchantid"));//商户ID
			jsonObject.put("storeid", mOutStoreId);//发货仓库
			jsonObject.put("prodcode", prodcode);//商品条码
			jsonObject.put("prodsn", prodsn);//SN值
			jsonObject.put("houseid", 2);//仓库id
			json = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			json = null;
		} catch(NullPointerException np){
            np.printStackTrace();
            json = null;
		} catch(IllegalStateException is){
            is.printStackTrace();
            json = null;
		}
		
		Log.e(TAG, "queryWarehouse json = " + json);
		if(json != null){
			String act = "QryProdWarehouse";
			// The signature is computed over the raw JSON before it is URL-encoded. If encoding
			// throws, the unencoded JSON is still placed in the URL.
			String sign = Function.getSign(act, json);
			try {
				json = URLEncoder.encode(json, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, json, sign);
			Log.e(TAG, "queryWarehouse urlStr = " + urlStr);
			// result[0] is the connection status, where 1 means a response was received, and
			// result[1] is the body that JsonParser turns into a Bundle with state and mesg.
			String[] result = HttpConnect.httpClientGet(urlStr);
			Log.e(TAG, "queryWarehouse result = " + Arrays.toString(result));
			if(!isDestroy){
				Bundle b = JsonParser.parseHttpRes(result[1]);
				Log.e(TAG, "queryWarehouse b = " + b);
				if(Integer.valueOf(result[0]) == 1){
					Bundle http = JsonParser.parseHttpRes(result[1]);
					int state = http.getInt("state");
					// state 1 means success, and mesg then carries the stock array for
					// parseWarehouse. Any other state sets result false and builds a message from
					// the server text, or a data-format error text when mesg is empty.
					if(state == 1){
	        			Log.d(TAG,"queryWarehouse mesg = " + http.getString("mesg"));
	        			rc.mesg = http.getString("mesg");//查询成功返回信息
	        			//[{"wh_amount":"900"}]
	        			
	        		}else{
	        			rc.result = false;
	        			rc.mesg = http.getString("mesg");//查询失败返回信息
            			rc.mesg = (submitFail + "：" + (rc.mesg.equals("") ? "数据格式错误" : rc.mesg));//连接服务器成功，请求失败信息
	        		}
				}else{
					rc.result = false;
					rc.mesg = (submitFail + "：" + "连接服务器失败。");//连接服务器失败
				}
			}
		}else{
			rc.result = false;
			rc.mesg = (submitFail + "：" + "数据解析异常。");//数据解析异常
		}
		return rc;
	}
	
	/**
	 * 解析仓库数量
	 * 
	 * @param json
	 * @return
	 */
	private double parseWarehouse(String json){
		// -1 signals "unknown stock". It is returned when the array has no wh_amount or the JSON
		// fails to parse; the UI then shows "--".
		double wareHouse = -1f;
		try {
			JSONArray jsonArr = new JSONArray(json);
	        JSONObject jsonObj = jsonArr.getJSONObject(0);
	        if(jsonObj.has("wh_amount")){
	        	// Only the first array element is read. For [{"wh_amount":"900"}] the result is
	        	// 900.0.
	        	wareHouse = Double.valueOf(jsonObj.getDouble("wh_amount") + "");
	        }
		} catch (JSONException e) {
			e.printStackTrace();
			wareHouse = -1f;
		}
		return wareHouse;
	}
	
	/**
	 * 查询商品库存
	 */
	private void queryReserve(String prodcode, String prodsn){
		// A stock query needs both a code and an SN. While it runs, the progress bar replaces the
		// reserve text, and onConfirmClick treats the reserve as 0 until the bar is GONE again.
		if(!prodcode.equals("") && !prodsn.equals("")){
			//查询发货仓库库存
			vReserve.setVisibility(View.INVISIBLE);
			vPb.setVisibility(View.VISIBLE);
			Bundle params = new Bundle();
			params.putString("prodcode", prodcode);//商品条码
			params.putString("prodsn", prodsn);
			new ThreadTask(ASYNCTASK_KEY_RESERVE, params);
		}
	}
	

	/**
	 * 选择SN产品
	 * 
	 * @param json
	 * @param prodcode
	 * @param prodsn
	 */
	private void selectSnProduct(String json, String prodcode, String prodsn){
		if(!isDestroy){
			// Opens SelectProductAttr with the SN choices as JSON. CLASS_KEY tells that page to
			// return here, and its choice comes back through setResults under the
			// "SelectProductAttr" key.
			closeShoftInputMode();
			
			Bundle bundle = new Bundle();
			bundle.putString("veltatia.salewell.pages.WindowActivity.CLASS_KEY", getClassName());
			bundle.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", "SelectProductAttr");
			bundle.putString("veltatia.salewell.pages.SelectProductAttr.ATTR", json);
			bundle.putString("veltatia.salewell.pages.SelectProductAttr.PRODCODE", prodcode);
			bundle.putString("veltatia.salewell.pages.SelectProductAttr.PRODSN", prodsn);
			Fragment fragment = new SelectProductAttr();
			fragment.setArguments(bundle);
			((WindowActivity)getActivity()).showFragment(fragment, false);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if(!isDestroy){
    		// A result code of 0 is Activity.RESULT_CANCELED, so a cancelled scan changes nothing.
    		if(resultCode == 0){
    			return;
    		}
    		switch (requestCode) {
    		case _RESULT_SCANNER:
    			//解析二维扫描结果
    			String mStrResult;
    			if(data.hasExtra("value")){
    				mStrResult = data.getStringExtra("value").toString().trim();
    			}else{
    				mStrResult = "";
    			}
    			// A non-empty scan result is written into the code field through setTextNoWather
    			// and then looked up by code only, just like a typed code.
    			if(mStrResult.length() > 0){
    				mASP.setTextNoWather("" + mStrResult, true);
    				getProductByProdcode(mStrResult, null);
    			}
                break; 
    		}
		}
	}
	
	/**
	 * 判断代码是否存在重复的
	 */
	private boolean ValidCode(){
		
		// Returns true if the name field's tag equals any code passed in ArrayListCode; a null tag
		// or an empty list never counts as a duplicate.
		if(ArrayListCode != null && ArrayListCode.size() > 0)
		{
			int i;
			for(i=0 ; i <  ArrayListCode.size()  ; i++)
			{
				if(vProdname.getTag() != null && ArrayListCode.get(i).equals((String)vProdname.getTag()))
				{
					return true;
				}
			}
		}
		
		return false;
	}

	
	@Override
	public void onDestroyView() {
		// Setting isDestroy first makes pending handler messages, running threads and queued UI
		// runnables skip their work. The pending query message is also removed.
		isDestroy = true;
		removeQueryDelayMessage();
		
		if(mProducts != null){
			mProducts.clear();
		}

		if(mDetail != null){
			mDetail.clear();
		}

		super.onDestroyView();
	}

	@Override
	public void onBackClick() {
		// Returns to the fragment named by CLASS_KEY, passing its CLASS_REPLACE_KEY, without
		// sending results; with no caller recorded, the activity closes with a slide-out
		// animation.
		if(!isDestroy){
			closeShoftInputMode();
			String backClass = null;
			if(getArguments().containsKey("veltatia.salewell.pages.WindowActivity.CLASS_KEY")){
				backClass = getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY");
			}
			
			if(backClass != null && !backClass.equals("")){
				Fragment fragment = ((WindowActivity)getActivity()).getFragment(backClass);
				
				((WindowActivity)getActivity()).showFragment(fragment, true, getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
			}else{
				getActivity().finish();
				getActivity().overridePendingTransition(0, R.anim.goout_right);
			}
		}
	}
	

	@Override
	public void onConfirmClick() {
		if(!isDestroy){
			closeShoftInputMode();
			
			String backClass = null;
			String mesg = null;
			String count = ""+vCount.getText().toString().trim();
			String reserveStr = "" + vReserve.getText().toString().trim();
			// The shown reserve is used only when the progress bar is GONE and the text is a valid
			// amount; otherwise it is 0, which fails the stock check below.
			double reserve = vPb.getVisibility() == View.GONE && ValidData.validAmount(reserveStr) ? Double.valueOf(reserveStr) : 0f;
			// Checks run in order and the first failure sets mesg: no confirmed code, empty name,
			// empty or non-positive count, malformed count, no stock, count above stock, then
			// duplicate. For example, count "5" with reserve 3 gives the "cannot exceed stock"
			// message.
			if(vProdcode.getTag() == null || ((String)vProdcode.getTag()).equals("")){
				mesg = "请先选择商品";
			}else if(vProdname.getText().toString().trim().equals("")){
				mesg = "请先选择商品";
			}else if(count.equals("") || (ValidData.validAmount(count) && Double.valueOf(count) <= 0)){
				mesg = "请输入大于0的配送数量";
			}else if(!ValidData.validAmount(count)){
				mesg = "请输入正确的数量，最多3位小数";
			}else if(!ValidData.validAmount(reserveStr) || reserve <= 0){
				mesg = "此商品没有剩余库存";
			}else if(Double.valueOf(count) > reserve){
				mesg = "配送数量不能大于库存数量";
			}
			else {
				if(ValidCode())//判断是否有重复代码 
				{
					mesg = "此商品已存在商品列表中";
				}
			}
			
			// Any failure is shown in a Prompt anchored to the scan button, and the page stays
			// open.
			if(mesg != null){
				mPrompt = new Prompt(getActivity(), vScanner).setSureButton(getResources().getString(R.string.close), null).setText(mesg).show();
			}else{
				if(getArguments().containsKey("veltatia.salewell.pages.WindowActivity.CLASS_KEY")){
					backClass = getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY");
				}

				// On success, the result Bundle is delivered to the calling fragment through
				// setResults before it is shown. PARAMS_POSITION is passed back only when it was
				// given, which lets the caller tell an edit from an add. Store name and address
				// are sent empty; only the store id is filled.
				if(backClass != null && !backClass.equals("")){
					Fragment fragment = ((WindowActivity)getActivity()).getFragment(backClass);
					
					Bundle bundle = new Bundle();
					bundle.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
					
					if(getArguments().containsKey(PARAMS_POSITION)){
						bundle.putInt(PARAMS_POSITION, getArguments().getInt(PARAMS_POSITION));
					}

					bundle.putString(PARAMS_PRODCODE, (String)vProdcode.getTag());
					bundle.putString(PARAMS_PRODNAME, vProdname.getText().toString().trim());
					
					bundle.putString(PARAMS_PRODSN, vProdname.getTag() != null ? (String)vProdname.getTag() : "");
					bundle.putDouble(PARAMS_COUNT, Double.valueOf(count));
					bundle.putString(PARAMS_STORE, "");
					bundle.putInt(PARAMS_STOREID, mOutStoreId);
					bundle.putString(PARAMS_STOREADDRESS, "");
					bundle.putDouble(PARAMS_RESERVE, reserve);
					
					((WindowFrameTop.OnWindowFrameTopActionListener)fragment).setResults(bundle);
					
					((WindowActivity)getActivity()).showFragment(fragment, true, getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
				}
			}
		}
	}

	@Override
	public void onFinishClick() {}

	@Override
	public void onCloseClick() {
	}

	@Override
	public void onTitle() {
		if(!isDestroy){
			// The title reflects the same PARAMS_EDIT flag that initInput uses to prefill the
			// form.
			if(getArguments().containsKey(PARAMS_EDIT) && getArguments().getBoolean(PARAMS_EDIT)){
				((TextView)getActivity().findViewById(R.id.windowTop_center)).setText(getResources().getString(R.string.pickingNew_edit));
			}else{
				((TextView)getActivity().findViewById(R.id.windowTop_center)).setText(getResources().getString(R.string.pickingNew_add));
			}
		}
	}

	@Override
	public String getClassName() {
		return TAG;
	}

	@Override
	public void setResults(Bundle bundle) {
		// Receives picks from SelectProduct or SelectProductAttr, told apart by CLASS_REPLACE_KEY.
		// A SelectProduct pick already carries code, SN and name, so only the stock is fetched. A
		// SelectProductAttr pick carries code and SN, so the product is looked up again and, once
		// it matches uniquely, the stock is fetched.
		if(!isDestroy){
			String replace = bundle.getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY");
			if(replace.equals("SelectProduct")){
				vProdcode.setTag(bundle.getString("veltatia.salewell.pages.SelectProduct.CODE"));
				mASP.setTextNoWather(bundle.getString("veltatia.salewell.pages.SelectProduct.CODE"), true);
				vProdname.setTag(bundle.getString("veltatia.salewell.pages.SelectProduct.SN"));
				vProdname.setText(bundle.getString("veltatia.salewell.pages.SelectProduct.NAME"));
				queryReserve(bundle.getString("veltatia.salewell.pages.SelectProduct.CODE"), bundle.getString("veltatia.salewell.pages.SelectProduct.SN"));
			}else if(replace.equals("SelectProductAttr")){
				String prodcode = bundle.getString("veltatia.salewell.pages.SelectProductAttr.PRODCODE");
				String prodsn = bundle.getString("veltatia.salewell.pages.SelectProductAttr.PRODSN");
				getProductByProdcode(prodcode, prodsn);
			}
		}
	}

	private class Clicks implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			if(!isDestroy){
				removeLoading();
				Bundle bundle = new Bundle();
				switch(v.getId()){
					case R.id.pickingNewInput_prodname://选择商品
						closeShoftInputMode();
						Fragment fragment = null;
						// An existing SelectProduct instance in the WindowActivity is reused. A
						// new one is given CLASS_KEY so it knows to return its pick to this page.
						if(((WindowActivity)getActivity()).hasFragment("SelectProduct")){
							fragment = ((WindowActivity)getActivity()).getFragment("SelectProduct");
						}else{
							bundle.putString("veltatia.salewell.pages.WindowActivity.CLASS_KEY", getClassName());
							bundle.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", "SelectProduct");
							fragment = new SelectProduct();
							fragment.setArguments(bundle);
						}
						((WindowActivity)getActivity()).showFragment(fragment, false);
						break;
					case R.id.pickingNewInput_search://二维扫描
						closeShoftInputMode();
			            Intent intent = new Intent();
			            intent.setClass(getActivity(), CaptureActivity.class);
			            // The scanner is started for result with request code _RESULT_SCANNER,
			            // which onActivityResult matches.
			            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			            startActivityForResult(intent, _RESULT_SCANNER);
						break;
				}
			}
		}
	}
	/**
	 * 在后台线程执行查询，结果通过runOnUiThread在UI线程更新
	 */
	private class ThreadTask{
		/** 本次查询得到的商品列表和商品详情 */
		private List<ContentValues> products;
		/**
		 * Copy of mDetail taken inside the synchronized block, so the UI step reads this task's
		 * own values even if another task later clears or replaces mDetail.
		 */
		private ContentValues detail;
		public ThreadTask(final int what, final Bundle args){
			// Each instance starts one background thread that runs the work named by what and
			// posts the outcome back through runOnUiThread; the object itself only carries
			// products and detail between the two steps.
			if(!isDestroy && getActivity() != null){
				new Thread(new Runnable() {
					@Override
					public void run() {
						if(!isDestroy && getActivity() != null){
							ResultClass rc = new ResultClass();
						    rc.result = true;
						    rc.mesg = null;
						    switch(what){
							case ASYNCTASK_KEY_PRODUCT://商品
								// This fills mProducts and mDetail on this background thread. The
								// UI thread later reads this task's own copies in runOnUiThread.
								synchronized(PickingNewInput.this){
									queryProductDetail(args.getString("prodcode"), args.getString("prodsn"));
									products = mProducts;
									detail = mDetail != null ? new ContentValues(mDetail) : null;
								}
								// More than one row means the code has several SNs. rc.mesg then
								// carries the attribute JSON, and the UI step opens the SN
								// selection page.
								if(products != null && products.size() > 1){
									rc.mesg = SelectProductAttr.getAttrJson(products);
								}
								break;
							case ASYNCTASK_KEY_RESERVE://商品库存
								rc = queryWarehouse(args.getString("prodcode"), args.getString("prodsn"));
								// On success, the stock JSON in rc.mesg is replaced by the parsed
								// number as text; for example, 900.0 becomes "900.0", and an
								// unknown stock becomes "-1.0".
								if(rc.result && rc.mesg != null){
									rc.mesg = parseWarehouse(rc.mesg) + "";
								}
								break;
							}
						    runOnUiThread(what, rc);
						}
					}
				}).start();
			}
		}
		private void runOnUiThread(final int what, final ResultClass rc){
			if(!isDestroy){
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(!isDestroy && getActivity() != null){
							removeLoading();
							switch(what){
							case ASYNCTASK_KEY_PRODUCT:
								// With several rows, the SN selection page opens for the first
								// row's code with an empty SN. With a unique match, the form is
								// filled from detail and the stock query starts, which runs the
								// second ThreadTask.
								if(rc.mesg != null && products != null && products.size() > 1){
									/**
									 * 
    								 * 生成弹框页面提示选择SN产品
									 * 
									 */
									selectSnProduct(rc.mesg, products.get(0).getAsString("pd_prodcode"),"");
								}else if(products != null && products.size()>0 && detail != null && detail.size() > 0){
									vProdname.setText(detail.getAsString("pd_prodname"));	
									vProdname.setTag(detail.getAsString("pd_prodsn"));	
									vProdcode.setTag(detail.getAsString("pd_prodcode"));	
									
									//查询发货仓库库存
									queryReserve(detail.getAsString("pd_prodcode"), detail.getAsString("pd_prodsn"));
								}
								break;
							case ASYNCTASK_KEY_RESERVE:
								// Any failure, invalid amount or negative stock shows "--". Either
								// way the progress bar is hidden, which lets onConfirmClick read
								// the reserve text.
								if(rc.result){
									if(ValidData.validAmount("" + rc.mesg)){
										double reserve = Double.valueOf(rc.mesg);
						    			if(reserve >= 0){
						    				vReserve.setText(Function.getFormatAmount(reserve));
						    			}else{
						    				vReserve.setText("--");
						    			}
									}else{
										vReserve.setText("--");
									}
								}else{
									vReserve.setText("--");
								}
								vReserve.setVisibility(View.VISIBLE);
								vPb.setVisibility(View.GONE);
								break;
							}
						}
					}
				});
			}
		}
	}

	
	/**
	 * An auto-search pick by code alone goes through the same lookup as a scan, so several SN rows
	 * still lead to the SN selection page.
	 */
	@Override
	public void onAutoSearchProductItemSelected(String prodcode) {
		if(!isDestroy){
			getProductByProdcode(prodcode, null);
		}
	}
	
	/**
	 * An electronic-balance pick is handled exactly like a normal code pick.
	 */
	@Override
	public void onAutoSearchElebalanceProductItemSelected(String prodcode) {
		if(!isDestroy){
			getProductByProdcode(prodcode, null);
		}
	}
	
	/**
	 * A pick that already carries an SN narrows the lookup to that code and SN.
	 */
	@Override
	public void onAutoSearchProductItemSelected(String prodcode, String prodsn) {
		if(!isDestroy){
			getProductByProdcode(prodcode, prodsn);
		}
	}
	
	/**
	 * Text changes, missing products and search errors from AutoSearchProduct are ignored on this
	 * page.
	 */
	@Override
	public void onAutoSearchProductTextChange(String text) {}

	@Override
	public void onAutoSearchNoProduct(String prodcode) {}

	@Override
	public void onAutoSearchProductError(String mesg) {}
}
