/*
 * Runs the header bar of the sales screen: product search, member search, the order number, the
 * running total and the checkout button. A product code comes from the search field, its button or
 * an AutoSearchProduct suggestion and goes to a ThreadTask. The task queries it through the shared
 * SaleClass on a background thread, then adds it to the sale and checks it can be sold on the UI
 * thread. A member search runs the same way; a found member triggers a signed HTTP balance query.
 * Checkout opens a SaleAccount that reports back through the OnAccountResultListener methods,
 * which connect the printer, speak the total and broadcast the finished order. The host activity
 * must be a SaleCenter, since it is cast to one throughout, and setSaleClass must be called before
 * searches or checkout do anything.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import veltatia.salewell.inc.Commission;
import veltatia.salewell.inc.Ini;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DoubleMethod;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.HttpConnect;
import veltatia.salewell.libs.JsonParser;
import veltatia.salewell.libs.LSLog;
import veltatia.salewell.libs.ValidData;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.DatabaseManager;
import veltatia.salewell.pages.lib.AutoSearchProduct;
import veltatia.salewell.pages.lib.ParseStoreElebalance;
import veltatia.salewell.pages.sql.StoreElebalance;
import veltatia.salewell.pages.lib.BasicActivity;
import veltatia.salewell.pages.lib.Loading;
import veltatia.salewell.pages.lib.NewsService;
import veltatia.salewell.pages.lib.PrinterSalesTicket;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.lib.SaleAccount;
import veltatia.salewell.pages.lib.SaleClass;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * **********************************************************
 * @描述 销售中心管理头部搜索事件​
 */
public class SaleCenterActionBar implements AutoSearchProduct.OnAutoSearchProductListener, SaleAccount.OnAccountResultListener{
    /**
     * Gates logE output and the stack trace printed when the printer delay sleep is interrupted.
     */
    private final Boolean isLog = true;
	private final String TAG = "SaleCenterActionBar";
	
	public static final int WHAT_SEARCH_PRODUCT = 1;
	public static final int WHAT_SEARCH_MEMBER = 2;
	/**
	 * Keys that tell ThreadTask which background job to run and which UI branch handles its
	 * result.
	 */
	private final int ASYNCTASK_KEY_QUERY_CODE = 2;
	private final int ASYNCTASK_KEY_ACCOUNT = 3;
	private final int ASYNCTASK_KEY_QUERY_MEMBER = 4;
	
	private Activity mActivity;
	private SaleClass mSaleClass;
	private PrinterSalesTicket mPrinterSalesTicket;
	private SaleAccount mSaleAccount;
	private TextToSpeech mTextToSpeech;
	
	/**
	 * The result object handed in by the activity; ThreadTask reuses this one instance for every
	 * task, writing result, mesg, args or doubleVal into it instead of creating a new one.
	 */
	private BasicActivity.ResultClass mRc;
	private AutoSearchProduct mASP;
	private SaleCenterActionBarListener mSaleCenterActionBarListener;
	
	/**
	 * Kept in a field so setMemberNoWatcher can detach and reattach the same watcher around
	 * programmatic text changes.
	 */
	private TextWatcher mMemberWather;
	
	private EditText vProductSearch;
	private Button vProductSearchBtn;
	private EditText vMemberSearch;
	private Button vMemberSearchBtn;
	private TextView vAccount;
	private TextView vOrderid;
	private Button vAccountBtn;
	
	private TextView vMemberName;
	private TextView vMemberLevel;
	private TextView vMemberDiscount;
	private TextView vMemberBalance;
	
	/**
	 * Everything is set up only when the activity and its application context exist; otherwise the
	 * fields stay null and the public methods' own mActivity checks turn them into no-ops.
	 */
	public SaleCenterActionBar(Activity activiy, BasicActivity.ResultClass rc){
		if(activiy != null && activiy.getApplicationContext() != null){
			mActivity = activiy;
			mRc = rc;
			
			// The views must be looked up before initValues writes placeholders into them and
			// before AutoSearchProduct is attached to the product field.
			initView();
            initValues();
            
            mASP = new AutoSearchProduct(mActivity, vProductSearch);
            mASP.setListener(this);
            // The enabled label-scale formats let the search field read a scale barcode.
            DatabaseHelper dh = DatabaseManager.getInstance(mActivity);
            mASP.setParseStoreElebalance(new ParseStoreElebalance(StoreElebalance.queryEnable(dh.getDb())));
            // The database handle is released right after the enabled formats are read, so the
            // parser gets its data up front and does not keep the database open.
            DatabaseManager.dbDestory();
            mPrinterSalesTicket = PrinterSalesTicket.getInstance(mActivity.getApplicationContext(), "");
            
            // The member watcher is registered last, after the fields have their initial state.
            searchMemberChange();
		}
	}
	
	/**
	 * Looks up each header view by id and gives the three buttons their own Clicks instance; one
	 * switch on the view id dispatches them all.
	 */
	private void initView(){
		vProductSearch = (EditText)mActivity.findViewById(R.id.saleCenter_search_product);
		vProductSearchBtn = (Button)mActivity.findViewById(R.id.saleCenter_search_product_btn);
		vMemberSearch = (EditText)mActivity.findViewById(R.id.saleCenter_search_member);
		vMemberSearchBtn = (Button)mActivity.findViewById(R.id.saleCenter_search_member_btn);
		vAccount= (TextView)mActivity.findViewById(R.id.saleCenter_accout_price);
		vOrderid = (TextView)mActivity.findViewById(R.id.saleCenter_orderid);
		vAccountBtn = (Button)mActivity.findViewById(R.id.saleCenter_acount);

		vMemberName = (TextView)mActivity.findViewById(R.id.saleCenter_member_name);
		vMemberLevel = (TextView)mActivity.findViewById(R.id.saleCenter_member_level);
		vMemberDiscount = (TextView)mActivity.findViewById(R.id.saleCenter_member_discount);
		vMemberBalance = (TextView)mActivity.findViewById(R.id.saleCenter_member_balance);
		
		vProductSearchBtn.setOnClickListener(new Clicks());
		vMemberSearchBtn.setOnClickListener(new Clicks());
		vAccountBtn.setOnClickListener(new Clicks());
	}
	
	/**
	 * Shows "--" placeholders until an order number, a total or a member is known.
	 */
	private void initValues(){
       vOrderid.setText("--");
       vMemberName.setText("--");
       vMemberLevel.setText("--");
       vMemberDiscount.setText("--");
       vAccount.setText("¥ --");
       vMemberBalance.setText("--");
	}
	
	/**
	 * Clears the member field without firing the member watcher, then drops the tag that
	 * remembered the last searched member.
	 */
	private void removeMemberInfo(){
		if(mActivity != null && mActivity.getApplicationContext() != null){
			setMemberNoWatcher("", false);
			vMemberSearch.setTag(null);
			
			vMemberName.setText("--");
	        vMemberLevel.setText("--");
	        vMemberDiscount.setText("--");
	        vMemberBalance.setText("--");
		}
	}
	
	/**
	 * Fills the member labels only when SaleClass holds a non-empty member bundle.
	 */
	private void setMemberInfo(){
		if(mActivity != null && mActivity.getApplicationContext() != null && mSaleClass != null){
			if(mSaleClass.getMemberInfo() != null){
				Bundle member =  mSaleClass.getMemberInfo();
				if(member.size() != 0){
					// The balance query runs on its own thread, while name, level and discount
					// come straight from the bundle already held in memory.
					new QueryBalance().start();
					String memberStr = vMemberSearch.getText().toString().trim();
					// The searched text is remembered in the tag so that choosing close on the
					// watcher's prompt can restore it.
					vMemberSearch.setTag(memberStr);
					
					String name = member.getString("mm_member");
					String level = member.getString("mm_levelname");
					double dicount = member.getDouble("mm_discount");
					vMemberName.setText("" + name);
					vMemberLevel.setText("" + level);
					// The stored discount is a fraction turned into the 折 form, so 0.85 times 10
					// shows as 8.5折.
					vMemberDiscount.setText(DoubleMethod.mul(dicount, 10) + "折");
				}
			}
		}
	}
	
	/**************************************************
	 * @描述 处理点击事件​
	 */
	private class Clicks implements View.OnClickListener{
		/**
		 * Closes the soft keyboard first, then sends each of the three buttons to its own action.
		 */
		@Override
        public void onClick(View v) {
			if(mActivity != null && mActivity.getApplicationContext() != null){
				((SaleCenter)mActivity).closeShoftInputMode();
				switch(v.getId()){
					case R.id.saleCenter_search_product_btn:
						String prodcode = "";
						// The autocomplete popup is cancelled before its text is read so it does
						// not stay open over the query; the raw field text is used only if no
						// AutoSearchProduct exists.
						if(mASP != null){
							mASP.cancel();
							prodcode = mASP.getText();
						}else{
							prodcode = vProductSearch.getText().toString().trim();
						}
					    getProductByProdcode(prodcode, null);
						break;
						
					case R.id.saleCenter_search_member_btn:
						// A member search starts only when a SaleClass has been set; ThreadTask
						// reads the member text itself, so no args are passed.
						if(mSaleClass != null){
							new ThreadTask(ASYNCTASK_KEY_QUERY_MEMBER, null);
						}
						break;
						
					case R.id.saleCenter_acount:
						if(mSaleClass != null){
							// Checkout opens only when the cart holds at least one item.
							if(mSaleClass.getShoppingCount() > 0){
								goAccount();
							}
						}
						break;
				}
			}
        }
    }
	
	/**************************************************
	 * @描述 查询会员余额线程​
	 */
	private class QueryBalance extends Thread{
		/**
		 * Runs queryBalance off the UI thread because it performs a blocking HTTP post.
		 */
		@Override
		public void run() {
			super.run();
			queryBalance();
		}
	};
	
	// 查询余额
	private void queryBalance(){
		// Builds the signed request, posts it and parses the reply on the calling background
		// thread, then moves to the UI thread to show the balance or a retry prompt.
		if(mActivity != null && mActivity.getApplicationContext() != null){
			Boolean res = true;
			String mesg = "";
			
			// Stays "0" when the server replies with the empty record [{}] or the reply cannot be
			// parsed as a JSON array, so the UI still shows 0.00 in those cases.
			String balance = "0";
			
		    Map<String, Object> map = new HashMap<String, Object>();
	        int versioncode = Function.getVersionCode(mActivity);
            String versionname = Function.getVersionName(mActivity);
		
            Bundle userBundle = UserAuth.getLoginInfo();
			String mDeviceid = "";
			// The device id is sent as an empty string when the login bundle lacks it.
			if (userBundle.containsKey("deviceid")) {
				mDeviceid = userBundle.getString("deviceid");
			}
			
			map.put("appversion", versioncode + "_" + versionname);
			map.put("appos", "android_pad_snack");
			// Operator, merchant, store, mobile and card number all come from the member bundle,
			// so a member must have been loaded before this query runs.
			map.put("oper", mSaleClass.getMemberInfo().getString("mm_operuser"));
			map.put("deviceid", mDeviceid);
			map.put("merchantid", mSaleClass.getMemberInfo().getInt("mm_merchantid"));
			map.put("storeid", mSaleClass.getMemberInfo().getInt("mm_storeid"));
			map.put("mobile", mSaleClass.getMemberInfo().getString("mm_mobile").trim());
			map.put("cardno", mSaleClass.getMemberInfo().getString("mm_cardno").trim());
			logE("cff", "queryMemberaccount map = " + map);
			// 通过sign进行验证
			String act = "queryMemberaccount";
			// The signature is computed over the same map that is then encoded as p, so both must
			// be built from identical content.
			String sign = Function.getSign(act, map);
			String temp = getPostParam(act, Function.getP(map), sign);
			// result[0] carries the connection outcome, where 0 means the request failed, and
			// result[1] carries the response body.
			String result[] = HttpConnect.urlConnectPost(Ini._API_SERVER_CHAIN,temp);
			logE("cff", "queryMemberaccount result = " + Arrays.toString(result));
			
			// Two failure paths set res to false: a failed connection, or a reply whose state is
			// not 1, which uses the server message or a fallback text when that message is empty.
			if( Integer.valueOf(result[0]) == 0 ){
				res = false;
				mesg = "查询会员余额失败";
			}else{
				Bundle http = JsonParser.parseHttpRes(result[1]);
	            int state = http.getInt("state");
	            if(state != 1){
	            	res = false;
	            	mesg = http.getString("mesg");
	            	if(mesg.equals("")){
	            		mesg = "查询会员余额失败,数据格式错误.";
	            	}
	            }else{
	            	//sucess
	            	Log.e("cff", "result.mesg="+http.getString("mesg"));
	            	try{
	            		// On success the mesg field holds a JSON array; the balance is read from
	            		// mc_balance of its first object.
	            		if(!http.getString("mesg").equals("[{}]")){
		            		JSONArray array = new JSONArray(http.getString("mesg"));
		            		balance = array.getJSONObject(0).getString("mc_balance");
	            		}
	            	} catch (JSONException e) {
						e.printStackTrace();
					}
	            }
			}
			
			// Final copies are needed so the UI-thread Runnable can read the outcome.
			final Boolean ress = res;
			final String mesgs = mesg;
			final String balances = balance;
			if(mActivity != null && mActivity.getApplicationContext() != null){
				// The activity is checked again inside the Runnable because it may have gone away
				// while the request was running.
				mActivity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						if(mActivity != null && mActivity.getApplicationContext() != null){
							((SaleCenter)mActivity).removeLoading();
							// On success the balance is also written into the member bundle under
							// "balance", so other code reading that bundle sees the amount shown
							// here.
							if(ress == true){
								mSaleClass.getMemberInfo().putDouble(
											"balance",
											Double.valueOf(balances));
								// Two decimals are always shown, so "12.5" becomes 12.50.
								vMemberBalance.setText(new DecimalFormat("0.00").format(Double.valueOf(balances)));
							}else{
								((SaleCenter)mActivity).mPrompt = new Prompt(mActivity, vMemberBalance)
							    .setSureButton(((SaleCenter)mActivity).getResources().getString(R.string.yes), 
										new View.OnClickListener(){
							        @Override
									public void onClick(View v) {
							        	((SaleCenter)mActivity).mLoading = new Loading(mActivity, vAccountBtn);
							        	((SaleCenter)mActivity).mLoading.setText("查询会员余额");
							        	((SaleCenter)mActivity).mLoading.show();
							        	// The retry shows a loading view and starts a fresh query
							        	// thread; the loading view is removed again when that
							        	// query reaches the UI thread.
							        	new QueryBalance().start();
									}
								}).setCloseButton(((SaleCenter)mActivity).getResources().getString(R.string.close), null)
			                    .setText(mesgs + ",点击查询再次为您获取。").show();
							}
						}
					}
				});
			}
		}
	}
	
	/**
	 * Produces a form body such as act=queryMemberaccount&p=...&sign=...&r=0.42; the random r
	 * makes every request body different.
	 */
	private String getPostParam(String act, String p, String sign) {
    	return "act=" + act + "&p=" + p 
    			+ "&sign=" + sign + "&r=" + Math.random();
    }
	
	/**
	 * Must be set before searches, checkout or the member watcher take effect; each of them checks
	 * or uses this object.
	 */
	public void setSaleClass(SaleClass saleClass){
		mSaleClass = saleClass;
	}
	
	public void setSaleCenterActionBarListener(SaleCenterActionBarListener listener){
		mSaleCenterActionBarListener = listener;
	}
	
	public interface SaleCenterActionBarListener{
		public void onSearchProduct(Boolean success, String mesg, String prodcode, String prodsn);
		public void onSearchMember(Boolean success, String mesg);
		public void onClickAccount(Boolean success, String mesg);
		public void onAccountFinish(Boolean success, String mesg);
	}
	
	public void setOrderid(String orderid){
		vOrderid.setText("" + orderid);
	}
	
	/**
	 * Returns the trimmed label text, so before an order number arrives it returns the "--"
	 * placeholder.
	 */
	public String getOrderid(){
		return vOrderid.getText().toString().trim();
	}
	
	public void setSpeech(TextToSpeech tts){
		mTextToSpeech = tts;
	}
	
	/************************************************
	 * @描述  订单的结算金额有变化​
	 */
	public void onAccountChange(double account, Boolean isCancelSale){//isCancelSale是否取消销售
		// When the sale is cancelled the total and product field are cleared, and member details
		// are wiped only if SaleClass no longer holds a member.
		if(mActivity != null && mActivity.getApplicationContext() != null){
			if(isCancelSale){
				vAccount.setText("¥ --");
				if(mASP != null){
					mASP.setTextNoWather("", false);
				}
				if(mSaleClass == null || mSaleClass.getMemberInfo() == null
						|| mSaleClass.getMemberInfo().size() == 0){
					removeMemberInfo();
				}
			}else{
				// A total of 5 is shown as ¥ 5.00.
				vAccount.setText("¥ " + formatDouble(account));
			}
		}
	}
	
	/*****************************************************
	 * @destription Clear the product search and member info of the sale
	 */
	public void onCancelSale() {
		if (mASP != null) {
			mASP.setTextNoWather("", false);
		}
		removeMemberInfo();
	}
	
	/**************************************************
	 * @描述  yeahka返回
	 */
	public void onYeahkaPayReturn(Bundle bundle){
		// Unpacks the payment app's result, records it in a log file and verifies its signature
		// before the order is marked paid.
		logE(TAG, "onYeahkaPayReturn bundle = " + bundle);
		// A null bundle is handled as a failed payment.
		if(bundle == null){
			mSaleAccount.showSalesResult(mActivity.getResources().getString(R.string.sales_pay_fail));
		}else{
			String user_name = bundle.containsKey("user_name")?bundle.getString("user_name"):"";
			String match_id = bundle.containsKey("match_id")?bundle.getString("match_id"):"";
			String match_name = bundle.containsKey("match_name")?bundle.getString("match_name"):"";
			String match_order_id = bundle.containsKey("match_order_id")?bundle.getString("match_order_id"):"";
			String batch_id = bundle.containsKey("batch_id")?bundle.getString("batch_id"):"";
			String transaction_time = bundle.containsKey("transaction_time")?bundle.getString("transaction_time"):"";
			String reference_id = bundle.containsKey("reference_id")?bundle.getString("reference_id"):"";
			String bank_name = bundle.containsKey("bank_name")?bundle.getString("bank_name"):"";
			String terminal_id = bundle.containsKey("terminal_id")?bundle.getString("terminal_id"):"";
			String bank_no = bundle.containsKey("bank_no")?bundle.getString("bank_no"):"";
			String pay_amount = bundle.containsKey("pay_amount")?bundle.getString("pay_amount"):"";
			String screen_show_type = bundle.containsKey("screen_show_type")?bundle.getString("screen_show_type"):"";
			String client_order_id = bundle.containsKey("client_order_id")?bundle.getString("client_order_id"):"";
			String client_content = bundle.containsKey("client_content")?bundle.getString("client_content"):"";
			String openpos_sign = bundle.containsKey("openpos_sign")?bundle.getString("openpos_sign"):"";
			String error_code = bundle.containsKey("error_code")?bundle.getString("error_code"):"";
			String pay_type = bundle.containsKey("pay_type")?bundle.getString("pay_type"):"";
			
			// The map holds only the keys that are present, and openpos_sign is left out because
			// it is the signature being checked against the other fields.
			Map<String, String> map = new HashMap<String, String>();
			if(bundle.containsKey("user_name")){
				map.put("user_name", user_name);
			}
			if(bundle.containsKey("match_id")){
				map.put("match_id", match_id);
			}
			if(bundle.containsKey("match_name")){
				map.put("match_name", match_name);
			}
			if(bundle.containsKey("match_order_id")){
				map.put("match_order_id", match_order_id);
			}
			if(bundle.containsKey("batch_id")){
				map.put("batch_id", batch_id);
			}
			if(bundle.containsKey("transaction_time")){
				map.put("transaction_time", transaction_time);
			}
			if(bundle.containsKey("reference_id")){
				map.put("reference_id", reference_id);
			}
			if(bundle.containsKey("terminal_id")){
				map.put("terminal_id", terminal_id);
			}
			if(bundle.containsKey("bank_name")){
				map.put("bank_name", bank_name);
			}
			if(bundle.containsKey("bank_no")){
				map.put("bank_no", bank_no);
			}
			if(bundle.containsKey("pay_amount")){
				map.put("pay_amount", pay_amount);
			}
			if(bundle.containsKey("screen_show_type")){
				map.put("screen_show_type", screen_show_type);
			}
			if(bundle.containsKey("client_order_id")){
				map.put("client_order_id", client_order_id);
			}
			if(bundle.containsKey("client_content")){
				map.put("client_content", client_content);
			}
			if(bundle.containsKey("error_code")){
				map.put("error_code", error_code);
			}
			if(bundle.containsKey("pay_type")){
				map.put("pay_type", pay_type);
			}
			
			// Writes the store context, order id and the received extras to Pay_OnlinePay_Back.txt
			// before any verification.
			final LSLog mLSLog = LSLog.getInstance();
			mLSLog.setLogPathFileName("Pay_OnlinePay_Back.txt");
			Bundle loginInfo = UserAuth.getLoginInfo();
			
			mLSLog.append("Merchantid -> " + (loginInfo != null 
					&& loginInfo.containsKey("merchantid") ? loginInfo.getInt("merchantid") : ""));
	        mLSLog.append("Storeid -> " + (loginInfo != null 
	        		&& loginInfo.containsKey("storeid") ? loginInfo.getInt("storeid") : ""));
	        mLSLog.append("User -> " + (loginInfo != null 
	        		&& loginInfo.containsKey("user") ? loginInfo.getString("user") : ""));
	        mLSLog.append("OS -> android_pad_snack");
	        mLSLog.append("Deviceid -> " + (loginInfo != null 
	        		&& loginInfo.containsKey("deviceid") ? loginInfo.getString("deviceid") : ""));
	        mLSLog.append("orderid -> " + (mSaleAccount != null ? mSaleAccount.getOrderId() : ""));
	        mLSLog.append("package -> com.yeahka.mach.android.openpos");
	        mLSLog.append("intentExtra -> " + map);
	        mLSLog.doWrite();
			
			// The default key is replaced by the stored paykey whenever UserAuth.validLeShuaInfo()
			// passes.
			String payKey = "YOUR_PAY_KEY";
			if(UserAuth.validLeShuaInfo()){
				Bundle leshuaInfo = UserAuth.getLeshuaInfo();
				payKey = leshuaInfo.getString("paykey");
			}
			// Both signatures are uppercased, so the comparison ignores case.
			String sign = Function.getPayAppResSign(map, payKey).toUpperCase();
			if(mSaleAccount != null){
				// Success needs all three: error code "0", a non-empty client order id and a
				// matching signature; anything else takes the error path with the same ids.
				if(error_code.equals("0") && !client_order_id.equals("") 
						&& openpos_sign.toUpperCase().equals(sign)){
					mSaleAccount.updateOrderAndSetResult(match_id, match_order_id, client_order_id, true);
				}else{
					mSaleAccount.showOnLinePayError(match_id, match_order_id, client_order_id);
				}
			}
				
		}
	}
	
	/**********************************************************
	 * @描述 会员设置​
	 */
	public void setMemberNoWatcher(String member, Boolean selectAll){
		// Detaches the watcher before setText and reattaches it afterwards, so programmatic
		// changes never raise the change-member prompt.
		if(mActivity != null && mActivity.getApplicationContext() != null){
			if(mMemberWather != null){
				vMemberSearch.removeTextChangedListener(mMemberWather);
			}
			vMemberSearch.setText(member);
			// With selectAll, the restored text is fully selected, so the next keystroke replaces
			// it.
			if(selectAll){
				Selection.selectAll(vMemberSearch.getText());
			}
			if(mMemberWather != null){
				vMemberSearch.addTextChangedListener(mMemberWather);
			}
		}
	}
	
	/**
	 * Returns "" when the field or activity is missing, never null.
	 */
	public String getMemberStr(){
		if(vMemberSearch != null){
			if(mActivity != null && mActivity.getApplicationContext() != null){
				return vMemberSearch.getText().toString().trim();
			}
		}
		return "";
	}
	
	/**********************************************************
	 * @描述 设置会员变化监听，一旦变化需要处理一下数据​
	 */
	public void searchMemberChange(){
		// Any edit to the member field while a member is bound raises a prompt: confirm drops the
		// member, close puts the old text back.
		mMemberWather = new TextWatcher(){
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// No prompt appears when no member is loaded, so typing a new member number is
				// left alone.
				if(mActivity != null && mSaleClass != null){
					if(mSaleClass.getMemberInfo() != null){
						if(mSaleClass.getMemberInfo().size() != 0){
							((SaleCenter)mActivity).mPrompt = new Prompt(mActivity, vMemberSearchBtn)
							.setSureButton(mActivity.getResources().getString(R.string.prompt_confirm), 
									new View.OnClickListener(){
				                public void onClick(View v) {
				                	if(mActivity != null && mActivity.getApplicationContext() != null){
				                		// The discount is cleared in SaleClass before the labels
				                		// are reset, and the listener is then told the member was
				                		// removed.
				                		mSaleClass.clearMemberDiscount();
				                    	removeMemberInfo();
				                    	if(mSaleCenterActionBarListener != null){
				                    		mSaleCenterActionBarListener.onSearchMember(true, "取消使用会员成功");
				                    	}
				                	}
			                	}
			                }).setCloseButton(mActivity.getResources().getString(R.string.close), 
			                		new View.OnClickListener(){
				                public void onClick(View v) {
				                	if(mActivity != null && mActivity.getApplicationContext() != null){
					                	// Restores the text saved in the tag at lookup time
					                	// without retriggering this watcher, reverting the user's
					                	// edit.
					                	String s = "";
						                if(vMemberSearch.getTag() != null){
						                	s = "" + vMemberSearch.getTag();
						                }
				                		setMemberNoWatcher(s, true);
				                	}
			                	}
			                }).setText(mActivity.getResources().getString(R.string.sales_memeber_remove)).show();
						}
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {}
		};
		vMemberSearch.addTextChangedListener(mMemberWather);
	}
	
	/**
	 * Creates the speech engine on a background thread, only if none exists yet.
	 */
	public void initSpeach() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (mTextToSpeech == null
						&& mActivity != null
						&& mActivity.getApplicationContext() != null) {
					try {
						mTextToSpeech = new TextToSpeech(mActivity,
								new TextToSpeech.OnInitListener() {
									@Override
									public void onInit(int status) {
										// The Chinese locale is set only after the engine reports
										// SUCCESS.
										if (mTextToSpeech != null
												&& status == TextToSpeech.SUCCESS) {
											int result = mTextToSpeech
													.setLanguage(Locale.CHINA);
											if (result != TextToSpeech.LANG_MISSING_DATA) {

											}
										}
									}
								});
					} catch (NullPointerException e) {
						System.out.println("SaleCenterActionBar destroy->NullPointerException " + e.getMessage());
					} catch (IllegalArgumentException e) {
						// On IllegalArgumentException the field is cleared so a later initSpeach
						// call can try again.
						mTextToSpeech = null;
						System.out.println("SaleCenterActionBar destroy->IllegalArgumentException " + e.getMessage());
					}
				}

			}
		}).start();
	}
	
	/**
	 * Connects the printer on a background thread, optionally waits delayTime milliseconds, then
	 * on the UI thread asks the user to set up the printer if the connection failed.
	 */
	public void contentPrinter(final Boolean reset, final int delayTime) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Boolean connect;
				if (mPrinterSalesTicket != null
						&& mPrinterSalesTicket
								.connectPrinter(reset)) {
					connect = true;
				} else {
					connect = false;
				}

				// A delayTime of 0 or less skips the sleep.
				if (delayTime > 0) {
					try {
						Thread.sleep(delayTime);
					} catch (InterruptedException e) {
						if(isLog)e.printStackTrace();
					}
				}

				final Boolean connectRs = connect;
				if (mActivity != null
						&& mActivity.getApplicationContext() != null) {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mActivity != null
									&& mActivity.getApplicationContext() != null) {
								// The prompt appears only if printer warnings have not been
								// switched off with the never button in askSettingPrinter.
								if (connectRs == false && UserAuth.isWarnPrinter()) {
									askSettingPrinter(vAccountBtn);
								}
							}
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * The setup button in the prompt is enabled only when the setting module's permission value
	 * has bit 2 set; for example 3 enables it and 1 does not.
	 */
	public void askSettingPrinter(View view) {
		Bundle loginInfo = UserAuth.getLoginInfo();
		Boolean clickable = loginInfo
				.containsKey("" + Commission.MODULE_ID_SETTING)
				&& (loginInfo.getInt("" + Commission.MODULE_ID_SETTING) & 2) > 0;
		((SaleCenter) mActivity).mPrompt = new Prompt(mActivity, view,
				clickable)
				.setSureButton(
						mActivity.getResources().getString(
								R.string.sales_settingprinter),
						new View.OnClickListener() {
							public void onClick(View v) {
								Bundle args = new Bundle();
								args.putBoolean("veltatia.salewell.pages.PrinterSetting.SETRESULT", true);

								Intent intent = new Intent(mActivity,
										WindowActivity.class);
								intent.putExtra(
										"veltatia.salewell.pages.WindowActivity.CLASS_KEY",
										"PrinterSetting");
								intent.putExtra(
										"veltatia.salewell.pages.WindowActivity.PARAMETER",
										args);
								intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								// Request code 6 marks the printer settings result for the
								// activity's onActivityResult.
								mActivity.startActivityForResult(intent, 6);
								mActivity.overridePendingTransition(
										R.anim.goin_right, 0);
							}
						})
				.setNeverButton(
						mActivity.getResources().getString(
								R.string.donot_prompt), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Lets the user turn off future warnings from contentPrinter.
								UserAuth.closeWarnPrinter(0);
							}
						})
				.setCloseButton(
						mActivity.getResources()
								.getString(R.string.close), null)
				.setText(
						mActivity.getString(R.string.sales_ask_settingprinter))
				.show();
	}
	
	/**
	 * Opens the new-product window prefilled with the searched code; its result comes back under
	 * request code 12.
	 */
	private void goAddProduct(String prodcode){
		if(mActivity != null && mActivity.getApplicationContext() != null){
			Bundle args = new Bundle();
            args.putString(ProductNew.PARAMS_PRODCODE, prodcode);
            
            Intent intent = new Intent(mActivity, WindowActivity.class);
			intent.putExtra("veltatia.salewell.pages.WindowActivity.CLASS_KEY", "ProductNew");
			intent.putExtra("veltatia.salewell.pages.WindowActivity.PARAMETER", args);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            mActivity.startActivityForResult(intent, 12);
            mActivity.overridePendingTransition(R.anim.goin_right, 0);
		}	
	}
	
	/**
	 * Opens the product editor for this code and serial; its result comes back under request code
	 * 11.
	 */
	private void goEditProduct(String prodcode, String prodsn){
		if(mActivity != null && mActivity.getApplicationContext() != null){
			Bundle args = new Bundle();
	        args.putString(ProductEdit.PARAMS_PRODCODE, prodcode);
	        args.putString(ProductEdit.PARAMS_PRODSN, prodsn);
	        
	        Intent intent = new Intent(mActivity, WindowActivity.class);
			intent.putExtra("veltatia.salewell.pages.WindowActivity.CLASS_KEY", "ProductEdit");
			intent.putExtra("veltatia.salewell.pages.WindowActivity.PARAMETER", args);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	        mActivity.startActivityForResult(intent, 11);
	        mActivity.overridePendingTransition(R.anim.goin_right, 0);
		}
	}
	
	/*********************************************************
	 * @描述 传入商品详情，判断是否能销售，如果不能销售提供操作​
	 */
	private Boolean isCanSale(final ContentValues detail){
		// Returns true only when the product can go on sale. Otherwise it shows a prompt whose
		// action fixes the problem and returns false; it also returns false when the activity is
		// gone.
		if(mActivity != null && mActivity.getApplicationContext() != null){
			String sure = "";
			String close =  mActivity.getResources().getString(R.string.close);
			String text = null;
			// The type chooses the prompt action: 0 creates the product, while 1 and 2 both open
			// the editor.
			int type = 0; //0去新建，1去开启销售，2只能在编辑里面调试
			Bundle loginInfo = UserAuth.getLoginInfo();
			Boolean clickable = true;
			// With no details the product is unknown, and the user is offered to create it.
			if(detail == null || detail.size() == 0){
				sure = mActivity.getResources().getString(R.string.sales_gonew);
				text = mActivity.getResources().getString(R.string.sales_nonew);
				type = 0;
				// In every branch the action button is enabled only when the product module's
				// permission value has bit 2 set.
				clickable = loginInfo.containsKey("" + Commission.MODULE_ID_PRODUCT)
						&& (loginInfo.getInt("" + Commission.MODULE_ID_PRODUCT) & 2) > 0;
			}else{// 判断该商品是不是在允许销售范围内
				// pd_sales equal to 1 marks a product as on sale; a missing key or any other value
				// leads to the enable-sale prompt.
				if ( detail.containsKey("pd_sales") && detail.getAsInteger("pd_sales") == 1 ) { 
					// An on-sale product still needs pd_fixprice equal to 1; otherwise the editor
					// is offered to fix the price.
					if(!detail.containsKey("pd_fixprice") || detail.getAsInteger("pd_fixprice") != 1){
						sure = mActivity.getResources().getString(R.string.sales_unfixprice_fixprice);
				        text = mActivity.getResources().getString(R.string.sales_unfixprice);
				        type = 2;
				        clickable = loginInfo.containsKey("" + Commission.MODULE_ID_PRODUCT)
								&& (loginInfo.getInt("" + Commission.MODULE_ID_PRODUCT) & 2) > 0;
					}
		        } else {
		        	sure = mActivity.getResources().getString(R.string.sales_gosale);
	                text = mActivity.getResources().getString(R.string.sales_nosale);
	                type = 1;
	                clickable = loginInfo.containsKey("" + Commission.MODULE_ID_PRODUCT)
							&& (loginInfo.getInt("" + Commission.MODULE_ID_PRODUCT) & 2) > 0;
		        }
			}
			
			// A null text means no branch found a problem, which is the only path that returns
			// true.
			if(text != null){
				final String nSure = sure;
				final String nClose = close;
				final String nText = text;
				final int nType = type;
				final Boolean canClick = clickable;
				mActivity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
			        	if(mActivity != null && mActivity.getApplicationContext() != null){
			        	    ((SaleCenter)mActivity).mPrompt = new Prompt(mActivity, vProductSearchBtn, canClick)
			        	    .setSureButton(nSure, new View.OnClickListener(){
				                public void onClick(View v) {
				                	// For a new product the current autocomplete text is used as
				                	// the code, not a value from the details.
				                	if(nType == 0){
				                		String s = "";
				                		if(mASP != null){
				                			s = mASP.getText();
				                		}
				                		goAddProduct(s);
				                	}else if(nType == 1 || nType == 2){
				                		goEditProduct(detail.getAsString("pd_prodcode"), detail.getAsString("pd_prodsn"));
				                	}
				                }
				            }).setCloseButton(nClose, null).setText(nText).show();
		        		}
					}
				});
				
				return false;
			}else{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Wraps the code and optional serial into args and starts the product query; this is the only
	 * place that starts ASYNCTASK_KEY_QUERY_CODE, so that task always has non-null args.
	 */
	private void getProductByProdcode(String prodcode, String prodsn){
		Bundle args = new Bundle();
		args.putString("prodcode", prodcode);
		args.putString("prodsn", prodsn);
		new ThreadTask(ASYNCTASK_KEY_QUERY_CODE, args);
	}
	
	private void goAccount(){
		String orderid = getOrderid();
		if(orderid != null && !orderid.equals("")){
			// Checkout opens only when SaleClass has a non-empty total bundle.
			Bundle totalAccount = mSaleClass.getTotalAccount();
			if(totalAccount != null && totalAccount.size() > 0){
				// A new SaleAccount is built on each checkout; this class registers as its
				// listener and shares the ticket printer with it.
				mSaleAccount = new SaleAccount((SaleCenter)mActivity, vAccountBtn);
				mSaleAccount.setOrderid(orderid);
				mSaleAccount.setAppOrderid(orderid);
				mSaleAccount.setSaleClass(mSaleClass);
				mSaleAccount.setResultClass(((SaleCenter)mActivity).getResultClass());
				mSaleAccount.setAccountResultListener(this);
				mSaleAccount.setPrinterTicket(mPrinterSalesTicket);
				// When the order id text is empty, the prompt instead offers to ask SaleCenter for
				// a new one.
				mSaleAccount.open();
			}
		}else{
			((SaleCenter)mActivity).mPrompt = new Prompt(mActivity, vAccountBtn)
	    	.setSureButton(mActivity.getResources().getString(R.string.confirm), 
	    			new View.OnClickListener(){
		        public void onClick(View v) {
		        	((SaleCenter)mActivity).mLoading = new Loading(mActivity, vAccountBtn);
	                ((SaleCenter)mActivity).mLoading.setText("正在获取");
	                ((SaleCenter)mActivity).mLoading.show();
	                
	                Bundle args = new Bundle();
	                args.putBoolean("show_result", true);
	                args.putBoolean("go_account", true);
	                
				    ((SaleCenter)mActivity).getOrderid();
	        	}
	        }).setCloseButton(mActivity.getResources().getString(R.string.cancel), null)
		    .setText("获取销售单号失败，确认重新获取?").show();
		}
	}
	
	/************************************************
	 * @描述 保留两位小数​
	 */
	public String formatDouble(double doubleVal) {
		try{
			return new DecimalFormat("0.00").format(DoubleMethod.round(doubleVal, 2));
		}catch(IllegalArgumentException e){
			System.out.println("formatDouble->IllegalArgumentException " + e.getMessage());
		}
		return "--";
	}
	
	/************************************************
	 * @描述 log模式下输出日志​
	 */
	public void logE(String tag, String log) {
		if (isLog)
			Log.e(tag, log);
	}
	
	private String getSpeakStr(String num, int type) {
		// Any non-integer digit text is treated as "0", which produces an empty string.
		if(!ValidData.validInt(num)){
			num = "0";
		}
		// Type 0 names the digit in 角 and any other type names it in 分; 1 and 2 get their spoken
		// forms 一 and 两, and other digits stay numerals.
		if (type == 0) {
			if (num.equals("0")) {
				return "";
			} else if (num.equals("1")) {
				return "一角";
			} else if (num.equals("2")) {
				return "两角";
			} else {
				return num + "角";
			}
		} else {
			if (num.equals("0")) {
				return "";
			} else if (num.equals("1")) {
				return "一分";
			} else if (num.equals("2")) {
				return "两分";
			} else {
				return num + "分";
			}
		}
	}
	
	/**
	 * Speaks only when an engine exists, and does the work on a new thread.
	 */
	private void mySpeakOnThread(){
		if(mActivity != null && mActivity.getApplicationContext() != null){
			if(mTextToSpeech != null){
				new Thread(new Runnable(){
					@Override
					public void run() {
						mySpeak();
					}
				}).start();
			}
		}
	}
	
	private void mySpeak() {
		try {
			SharedPreferences shared = mActivity
					.getSharedPreferences("Veltatia_Chain.SpeakStting", 0);
			String tmp = shared.getString("MySetting", "");
			// Speech runs only when the stored MySetting preference equals "0".
			if (tmp.equals("0")) {
				Bundle bundle = mSaleClass.getTotalAccount();
				if (bundle != null && bundle.size() != 0
						&& bundle.containsKey("payprice")) {
					double meneyDouble = bundle.getDouble("payprice");
					if(ValidData.validPrice(meneyDouble + "")){
						// Splits payprice into whole yuan and the remainder; for 12.35 this gives
						// "12" and "0.35".
						double mendyBig = Math.floor(meneyDouble);
						double meneySmall = DoubleMethod.sub(meneyDouble, mendyBig);
						String meneyInt = new DecimalFormat("0")
								.format(mendyBig);
						String smallStr = new DecimalFormat("0.00")
								.format(meneySmall);
						// Characters 2 and 3 of the two-decimal remainder are the 角 and 分 digits,
						// so "0.35" gives 3角 and 5分 and the phrase becomes 您本次消费12元3角5分.
						String jiao = getSpeakStr(smallStr.substring(2, 3), 0);
						String fen = getSpeakStr(smallStr.substring(3, 4), 1);
		
						// 0 yuan is spoken as 零 and 2 yuan as 两元; all other amounts append 元 to
						// the digits.
						if (meneyInt.equals("0")) {
							meneyInt = "零";
						} else if (meneyInt.equals("2")) {
							meneyInt = "两元";
						} else {
							meneyInt = meneyInt + "元";
						}
						// A total already being spoken is not interrupted; QUEUE_FLUSH replaces
						// only queued speech.
						if (mTextToSpeech != null
								&& !mTextToSpeech.isSpeaking()) {
							mTextToSpeech.setSpeechRate(1);
							mTextToSpeech.setPitch(1);
							mTextToSpeech.speak("您本次消费" + meneyInt + jiao + fen,
									TextToSpeech.QUEUE_FLUSH, null);
						}
					}
				}
			}
		} catch (NullPointerException np) {
			System.out.println("SaleCenterActionBar mySpeak NullPointerException -> " + np.getMessage());
		} catch (ClassCastException cc) {
			System.out.println("SaleCenterActionBar mySpeak ClassCastException-> " + cc.getMessage());
		} catch (IllegalStateException is) {
			System.out.println("SaleCenterActionBar mySpeak IllegalStateException-> " + is.getMessage());
		} catch (Resources.NotFoundException ne) {
			System.out.println("SaleCenterActionBar mySpeak NotFoundException-> " + ne.getMessage());
		}
	}
	
	/**
	 * Stops and shuts down the speech engine on a background thread, then clears the field so
	 * initSpeach can build a new one.
	 */
	public void destroy() {
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					if (mTextToSpeech != null) {
						mTextToSpeech.stop();
						mTextToSpeech.shutdown();
						mTextToSpeech = null;
					}
				} catch (NullPointerException e) {
					System.out.println("SaleCenterActionBar destroy->NullPointerException " + e.getMessage());
				} catch (IllegalArgumentException e) {
					System.out.println("SaleCenterActionBar destroy->IllegalArgumentException " + e.getMessage());
				}
			}
		}).start();
	}
	
	/***************************************************
	 * @描述  后台提取商品、计算金额或提取会员，然后在界面线程处理结果​
	 */
	private class ThreadTask{
		/**
		 * Building an instance starts the work at once: the background thread runs the job chosen
		 * by what, then runOnUiThread shows the outcome.
		 */
		public ThreadTask(final int what, final Bundle args){
			if(mActivity != null && mActivity.getApplicationContext() != null){
				new Thread(new Runnable(){
					@Override
					public void run() {
						if(mActivity != null && mActivity.getApplicationContext() != null){
							// result is reset to true on the shared object, but mesg and args keep
							// whatever an earlier task left unless this task overwrites them.
							BasicActivity.ResultClass rc = mRc;
							rc.result = true;
							
							switch(what){
								case ASYNCTASK_KEY_QUERY_CODE:
									// Checks whether one more item would pass the per-order limit
									// before any query runs.
									Boolean isMaxCount = mSaleClass != null ? mSaleClass.isMaxCount(1) : false;
									rc.args = args;
									if(isMaxCount){
										rc.result = false;
								        rc.mesg = "单个订单销售数量已达到可销售最大商品数量，清结算后再继续销售。";
									}else{
										// amount defaults to 1 and isamount to true, and the UI
										// step reads the same defaults from the same args, so both
										// steps agree.
										double amount = 1;
										if(args != null && args.containsKey("amount")){
											amount = args.getDouble("amount");
										}
										
										boolean isAmount = true;
										if(args != null && args.containsKey("isamount")){
											isAmount = args.getBoolean("isamount");
										}
										
										mSaleClass.queryProductDetail(args.getString("prodcode"), args.getString("prodsn"), amount, isAmount);
									}
									break;
									
								case ASYNCTASK_KEY_ACCOUNT:
									// Stores the computed total in rc.doubleVal.
									rc.doubleVal = mSaleClass.getAccount(true, false);
									break;
									
								case ASYNCTASK_KEY_QUERY_MEMBER:
									String memberStr = vMemberSearch.getText().toString().trim();
									// searchMember returns null on success and an error message on
									// failure.
									String mesg = mSaleClass.searchMember(memberStr);
									if(mesg != null){
										rc.result = false;
										rc.mesg = mesg;
									}else{
										rc.mesg = "提取会员成功";
									}
									break;
							}
							// Result, message and original args are passed on to the UI thread.
							runOnUiThread(what, rc, args);
						}
					}
				}).start();
			}
		}
		
		/**
		 * Removes any loading view first, then handles the result on the UI thread according to
		 * the task key.
		 */
		private void runOnUiThread(final int what, final BasicActivity.ResultClass rc, final Bundle args){
			if(mActivity != null && mActivity.getApplicationContext() != null){
				mActivity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						if(mActivity != null && mActivity.getApplicationContext() != null){
							((SaleCenter)mActivity).removeLoading();
							switch(what){
								case ASYNCTASK_KEY_QUERY_CODE:
									// A failed product query, such as reaching the item limit,
									// shows the message and leaves the sale unchanged.
									if(!rc.result){
										((SaleCenter)mActivity).mPrompt = new Prompt(mActivity, vProductSearchBtn)
							            .setSureButton(mActivity.getResources().getString(R.string.confirm), null)
							            .setText(rc.mesg).show();
										break;
									}
									double amount = 1;
									if(args != null && args.containsKey("amount")){
										amount = args.getDouble("amount");
									}
									
									boolean isAmount = true;
									if(args != null && args.containsKey("isamount")){
										isAmount = args.getBoolean("isamount");
									}
									
									// Adds the queried product to the sale before checking it can
									// be sold, using the details that putInSaleData leaves in
									// SaleClass.
									mSaleClass.putInSaleData(args.getString("prodsn"), amount, isAmount);
									//提取商品是否能销售
									final ContentValues detail = mSaleClass.getDetail();
									// The success tip and listener call happen only when isCanSale
									// finds no problem; otherwise its own prompt is already shown.
									if(isCanSale(detail)){
										((SaleCenter)mActivity).showTips("提取商品成功");
										if(mSaleCenterActionBarListener != null){
											mSaleCenterActionBarListener.onSearchProduct(true, "", 
													detail.getAsString("pd_prodcode"), detail.getAsString("pd_prodsn"));
										}
									}
									break;
									
								case ASYNCTASK_KEY_QUERY_MEMBER:
									if(mSaleCenterActionBarListener != null){
										// The listener hears about member searches only while the
										// cart has items.
										if(mSaleClass != null && mSaleClass.getShoppingCount() > 0){
											mSaleCenterActionBarListener.onSearchMember(rc.result, rc.mesg);
										}
									}
									if(rc.result){
										// setMemberInfo also starts the background balance query.
										setMemberInfo();
										((SaleCenter)mActivity).showTips(rc.mesg);
									}else{
										((SaleCenter)mActivity).mPrompt = new Prompt(mActivity, vMemberSearchBtn)
							            .setSureButton(mActivity.getResources().getString(R.string.confirm), null)
							            .setText(rc.mesg).show();
									}
									break;
							}
						}
					}
				});
			}
		}
	};

    /**
     * A chosen suggestion is queried by code alone, with no serial.
     */
    public void onAutoSearchProductItemSelected(String prodcode) {
    	logE(TAG, "onAutoSearchProductItemSelected prodcode = " + prodcode);
    	if(mActivity != null && mActivity.getApplicationContext() != null){
    		((SaleCenter)mActivity).closeShoftInputMode();
    		getProductByProdcode(prodcode, null);
    	}
    }
    
    public void onAutoSearchElebalanceProductItemSelected(String prodcode) {
    	logE(TAG, "onAutoSearchElebalanceProductItemSelected prodcode = " + prodcode);
    	if(mActivity != null && mActivity.getApplicationContext() != null){
    		((SaleCenter)mActivity).closeShoftInputMode();
    		getProductByProdcode(prodcode, null);
    	}
    }

	/**
	 * This suggestion carries a serial, which is passed on to the product query.
	 */
	public void onAutoSearchProductItemSelected(String prodcode, String prodsn) {
		logE(TAG, "onAutoSearchProductItemSelected prodcode = " + prodcode + " prodsn = " + prodsn);
		if(mActivity != null && mActivity.getApplicationContext() != null){
			((SaleCenter)mActivity).closeShoftInputMode();
			getProductByProdcode(prodcode, prodsn);
		}
	}

	public void onAutoSearchProductTextChange(String text) {
		logE(TAG, "onAutoSearchProductTextChange text = " + text);
	}

	public void onAutoSearchNoProduct(String prodcode) {
		logE(TAG, "onAutoSearchProductTextChange prodcode = " + prodcode);
	}

	public void onAutoSearchProductError(String mesg) {
		
	}

	/**
	 * After a successful order update the label returns to "--" and SaleCenter is asked for a new
	 * order number.
	 */
	public void onSetOrderid(BasicActivity.ResultClass rc) {
		logE(TAG, "onSetOrderid rc.result = " + rc.result);
		if(mActivity != null && mActivity.getApplicationContext() != null){
			if(rc != null && rc.result){
				vOrderid.setText("--");
				((SaleCenter)mActivity).getOrderid();
			}
		}
	}

	/**
	 * A failed order shows its message; a successful one reconnects the printer without delay and
	 * speaks the amount paid.
	 */
	public void onOrderResult(BasicActivity.ResultClass rc) {
		logE(TAG, "onOrderResult rc.result = " + rc.result);
		if(mActivity != null && mActivity.getApplicationContext() != null){
			if(rc != null && !rc.result){
				((SaleCenter)mActivity).mPrompt = new Prompt(mActivity, vAccountBtn)
	            .setSureButton(mActivity.getResources().getString(
	                    R.string.confirm), null).setText(rc.mesg)
				.show();
			}else{
				contentPrinter(UserAuth.getPrinterReset(), 0);
				
				mySpeakOnThread();
			}
		}
	}

	/**
	 * On a successful checkout the listener is told the sale is finished and the order broadcast
	 * is sent; nothing is sent when no listener is set.
	 */
	public void onAccountResult(BasicActivity.ResultClass rc) {
		if(mActivity != null && mActivity.getApplicationContext() != null){
			if(rc != null && rc.result){
				if(mSaleCenterActionBarListener != null){
					mSaleCenterActionBarListener.onAccountFinish(rc.result, rc.mesg);
					sendPushOrderBroad();
				}
			}
		}
	}
	
	 /****************************************************
	  * @描述 发送广播，提交订单已经成功销售了，告诉服务类同步数据​
	  */
	 public void sendPushOrderBroad(){
		 // Makes sure NewsService is running and then broadcasts ACTION_ORDER so it can handle the
		 // new order.
		 if(mActivity != null && mActivity.getApplicationContext() != null){
			//取得ActivityManager
			ActivityManager mActivityManager = (ActivityManager) mActivity
					.getSystemService(Context.ACTIVITY_SERVICE);
			// 取得当前运行的服务，若没有NewsService则启动它
			List<ActivityManager.RunningServiceInfo> mServiceList = mActivityManager != null ? 
					mActivityManager.getRunningServices(30) : null;
			
			String serviceClass = NewsService.class.getName();
			int size = mServiceList != null ? mServiceList.size() : 0;
			// The service is started when the list is empty, or after the last entry has been
			// checked without a match; a match breaks out first. The order broadcast below is sent
			// whether or not the service was found.
			if (size == 0 && mActivity != null) {
				mActivity.startService(new Intent(mActivity, NewsService.class));
			}
			for (int i = 0; i < size; i++) {
				if (serviceClass.equals(mServiceList.get(i).service
						.getClassName())) {
					break;
				}
				if (i == size - 1 && mActivity != null) {
					Intent intent = new Intent(mActivity, NewsService.class);
					mActivity.startService(intent);
				}
			}
			
			// The broadcast goes out after the service check.
			if(mActivity != null){
				Intent mIntent = new Intent(NewsService.ACTION_ORDER);
				mActivity.sendBroadcast(mIntent);
			}
		 }
	 }
}
