/*
 * Shows one sale order from the local database. onCreate reads the order id from the "orderid"
 * extra, binds the header views and posts a delayed message. The handler then starts a background
 * task that loads the order row and its detail rows; when it completes, the header fields are
 * filled and the product list is attached. The isDestroy flag, set in onDestroy, is checked by the
 * handler, the task and the adapter, so no view work runs after teardown. The cash amount is the
 * order total minus the bank and score amounts parsed from the memo column.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.DoubleMethod;
import veltatia.salewell.pages.lib.Loading;
import veltatia.salewell.pages.sql.ProductSellOrder;
import veltatia.salewell.pages.sql.ProductSellOrderDetail;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetail extends Activity implements WindowFrameTop.OnWindowFrameTopActionListener{
	
	// 延时任务
	private static final int ASYNCTASK_KEY_QUERYORDER = 0;
	/**
	 * Used both as the Handler message code and as the "what" entry in the task's result Bundle,
	 * which routes onPostExecute; ASYNCTASK_KEY_QUERYORDER is the separate task-parameter key.
	 */
	private static final int DELAYRUN_WHAT_QUERYORDER = 0;
	private static final int DELAYRUN_TIME_DEFAULT = 500; // delayRun : 默认为 500ms

	public static final int _RESULT_SCANNING_PRODCODE = 0;  // 扫描条码 - 确定

	/**
	 * Read from a string resource in initView and put in front of every amount shown.
	 */
	private String moneySign ="";
	
	// views
	private TextView vOrderid,vSalePerson,vPaytime,vPayfee,vCashfee,vBankfee,vSalefee,vDiscountfee,vMemberNo,vAddscore,vRemark;
	private ListView vProductList;
	
	// adapter
	private ListAdapter mAdater;
	
	// var
	private String mOrderid;
	/**
	 * Stays empty until queryOrder finds a row; onPostExecute renders nothing while it has no
	 * entries.
	 */
	private ContentValues mOrders = new ContentValues();
	/**
	 * Replaced as a whole by queryDetail with whatever the query returns; the adapter treats null
	 * as zero rows.
	 */
	private List<ContentValues> mDetail = new ArrayList<ContentValues>();
	private Boolean isDestroy = false; // 摧毁当前activity的标识 ，true则停止所有消息传递和显示操作
	private Loading mLoading = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_detail);
		
		isDestroy = false;
		if(null != getIntent().getExtras()) {
			if(getIntent().hasExtra("orderid")) {
				// Concatenating with "" turns a null extra into the text "null", which is
				// non-empty, so the queries still run with it; if the extra is absent, mOrderid
				// stays null and both queries are skipped.
				mOrderid = ("" + getIntent().getStringExtra("orderid")).trim();
			}
		}
		
		initView();
		// The load starts DELAYRUN_TIME_DEFAULT ms later through mDelay, not inside onCreate.
		setQueryOrderDelayMessage();
	}
	
	private void initView() {
		vOrderid = (TextView) findViewById(R.id.orderDetail_orderid);
		vSalePerson = (TextView) findViewById(R.id.orderDetail_saleperson);
		vPaytime = (TextView) findViewById(R.id.orderDetail_paytime);
		vPayfee = (TextView) findViewById(R.id.orderDetail_payfee);
		vCashfee = (TextView) findViewById(R.id.orderDetail_cashfee);
		vBankfee = (TextView) findViewById(R.id.orderDetail_bankfee);
		vSalefee = (TextView) findViewById(R.id.orderDetail_salefee);
		vDiscountfee = (TextView) findViewById(R.id.orderDetail_discountfee);
		vMemberNo = (TextView) findViewById(R.id.orderDetail_memberno);
		vAddscore = (TextView) findViewById(R.id.orderDetail_addscore);
		vRemark = (TextView) findViewById(R.id.orderDetail_remark);
		vProductList = (ListView) findViewById(R.id.orderDetail_product_list);
		
		moneySign = getResources().getString(R.string.tv_money_sign);
	}
	
	/**
	 * Created on the activity's thread, so handleMessage runs there; each query message starts a
	 * new asyncTask unless the activity is being destroyed.
	 */
	Handler mDelay = new Handler () {
		@Override
		public void handleMessage(Message msg) {
			if(!isDestroy){
				switch(msg.what){
					// 延时查询订单
					case DELAYRUN_WHAT_QUERYORDER:
						new asyncTask().execute(ASYNCTASK_KEY_QUERYORDER);
						break;
				}
			}
		}
	};
	
	/**
	 * 删除延时操作
	 * @param what 对应Handler的what参数
	 */
	private void removeDelayMessage(int what) {
		// The null check is needed because destroy_2 sets mDelay to null.
		if(null != mDelay){
			if(mDelay.hasMessages(what)){
				mDelay.removeMessages(what);
			}
		}
	}

	/**
	 * 设置延时指定作用
	 * 如果已有相同的操作，则移除原先的，重新加入新的
	 * @param what 对应Handler的what参数
	 * @param time 延时时间，为0时即时执行
	 */
	private void setDelayMessage(int what, int time) {
		if(null != mDelay){
			// Removing first keeps at most one pending message per code, so a repeated call
			// restarts the delay instead of queuing a second load.
			removeDelayMessage(what);
			mDelay.sendEmptyMessageDelayed(what, time);
		}
	}
	
	/**
	 * 发起自动查询订单操作
	 */
	private void setQueryOrderDelayMessage() {
		setDelayMessage(DELAYRUN_WHAT_QUERYORDER, DELAYRUN_TIME_DEFAULT);
	}
	
	private DatabaseHelper getDh(){
		// Each call opens a new helper, which the caller must hand to dbDestory when done.
		return new DatabaseHelper(this);
	}
	
	private void dbDestory(DatabaseHelper dh){
		dh.getDb().close();
		dh.close();
	}
	
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle>{

		@Override
		protected Bundle doInBackground(Integer... par) {
			// Only the first parameter is read.
			int key = (int) par[0];
			Bundle bundle = new Bundle();
			bundle.putBoolean("result", true);
			if(!isDestroy){
				switch(key){
					case ASYNCTASK_KEY_QUERYORDER:
						// The "what" entry is set only on this path; otherwise onPostExecute sees
						// -1 and renders nothing.
						bundle.putInt("what", DELAYRUN_WHAT_QUERYORDER);
						// Runs on the worker thread and replaces mOrders and mDetail, which
						// onPostExecute then reads on the main thread.
						queryOrder();
						queryDetail();
						break;
				}
			}
			return bundle;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(Bundle res) {
			if(!isDestroy){
				removeLoading();
				int what = -1;
				if(res.containsKey("what")){
					what = res.getInt("what");
				}
				
				switch(what){
					case DELAYRUN_WHAT_QUERYORDER: 
						// Without an order row the list is not built, even if detail rows were
						// found.
						if(mOrders != null && mOrders.size() > 0){
							initOrder();
							setListAdapter();
							mAdater.notifyDataSetChanged();
						}
						break;
				}
			}
		}
	}
	
	/**
	 * 移除 加载产生 输出信息
	 */
	private void removeLoading() {
		if(mLoading instanceof Loading) {
			mLoading.dismiss();
			mLoading = null;
		}
	}
	
	/**
	 * 保留小数点后两位
	 * @param doubleVal 需要处理的值
	 * @return 处理的结果
	 */
	private double doubleRound(double doubleVal) {
		return DoubleMethod.round(doubleVal, 2);
	}
	
	
	/**
	 * 格式化小数点
	 * @param doubleVal
	 * @return String
	 */
	private String formatDouble(double doubleVal) {
		// Returned unchanged if formatting throws. The "0.00" pattern always gives two decimals,
		// e.g. 12.5 becomes "12.50", using the default locale's decimal symbols.
		String finalDouble = "0.00";
		try{
			double tmpDouble = doubleRound(doubleVal);
			DecimalFormat decimalFormat = new DecimalFormat("0.00");
			finalDouble = decimalFormat.format(tmpDouble);
		}catch(IllegalArgumentException e){
			System.out.println("formatDouble->IllegalArgumentException " + e.getMessage());
		}
		return finalDouble;
	}
	
	
	/** 
	 * 金额无0和点
	 * @param s 
	 * @return 
	 */  
	public static String subZeroAndDot(String s){  
	    // Examples: "12.50" becomes "12.5"; "12.0" becomes "12." and then "12"; "100" has no dot
	    // and keeps its zeros; a string starting with "." is left as is because the index must be
	    // above 0.
	    if(s.indexOf(".") > 0){  
	        s = s.replaceAll("0+?$", "");//去掉多余的0  
	        s = s.replaceAll("[.]$", "");//如最后一位是.则去掉  
	    }  
	    return s;  
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	/**
	 * 设置清单适配器
	 */
	private void setListAdapter() {
		// The adapter is created and attached once; later calls keep it, and notifyDataSetChanged
		// refreshes it.
		if(mAdater == null){
			mAdater = new ListAdapter(this);
			vProductList.setAdapter(mAdater);
		}
	}
	
    /**
     * 订单明细列表适配器
     *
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
			return mDetail != null ? mDetail.size() : 0;
		}

		@Override
		public Object getItem(int pos) {
			return null;
		}

		@Override
		public long getItemId(int pos) {
			return 0;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			if(!isDestroy){
				if(mDetail != null){
					ViewHolder holder = null;
					// A new row view gets a ViewHolder stored as its tag; a recycled row reuses
					// that holder instead of looking up its views again.
					if(convertView == null){
						holder = new ViewHolder();
						convertView = mInflater.inflate(R.layout.order_detail_item, null);
						holder.vProdcode = (TextView) convertView.findViewById(R.id.orderDetailItem_prodcode);
						holder.vProdname = (TextView) convertView.findViewById(R.id.orderDetailItem_prodname);
						holder.vCount = (TextView) convertView.findViewById(R.id.orderDetailItem_count);
						holder.vFixprice = (TextView) convertView.findViewById(R.id.orderDetialItem_fixprice);
						holder.vWholeprice = (TextView) convertView.findViewById(R.id.orderDetailItem_wholeprice);
						holder.vAccount = (TextView) convertView.findViewById(R.id.orderDetailItem_account);
						convertView.setTag(holder);
					}else{
						holder = (ViewHolder)convertView.getTag();
					}
					
					// Only the code is guarded with ""; sd_prodname must be non-null because it is
					// trimmed, and the three numeric columns must be present because they are
					// unboxed to primitives.
					String prodcode = ("" + mDetail.get(pos).getAsString("sd_prodcode")).trim();
					String prodname = mDetail.get(pos).getAsString("sd_prodname").trim();
					int count = mDetail.get(pos).getAsInteger("sd_sellamount");
					double fixprice = mDetail.get(pos).getAsDouble("sd_sellprice");
					double wholeprice = mDetail.get(pos).getAsDouble("sd_wholeprice");
					// Line total is quantity times wholeprice, rounded to two places, e.g. 3 ×
					// 19.9 gives 59.7.
					double account = doubleRound(count * wholeprice);
					
					holder.vProdcode.setText("" + prodcode);
					holder.vProdname.setText("" + prodname);
					holder.vCount.setText("" + count);
					holder.vFixprice.setText(moneySign + " " + subZeroAndDot("" + fixprice));
					holder.vWholeprice.setText(moneySign + subZeroAndDot("" + wholeprice));
					holder.vAccount.setText(moneySign + subZeroAndDot("" + account));
				}
			}
			return convertView;
		}
		
		public final class ViewHolder{
			public TextView vProdcode;
			public TextView vProdname;
			public TextView vCount;
			public TextView vFixprice;
			public TextView vWholeprice;
			public TextView vAccount;
		}
	}

    /**
     * 初始化订单
     */
	private void initOrder(){
		if(!isDestroy){
			if(mOrders != null && mOrders.size() > 0){
				// bankfee and scorefee stay 0 when the memo is empty, lacks the key or fails to
				// parse.
				double orderfee, salefee, bankfee = 0, scorefee = 0, cashfee;
				
				orderfee = mOrders.getAsDouble("so_totalprice");
				salefee = mOrders.getAsDouble("so_sellprice");
				
				if(mOrders.getAsString("so_memo") != null && mOrders.getAsString("so_memo").length() > 0){
					JSONObject result;
					try {
						// The memo holds JSON members without braces, e.g.
						// "bankfee":30,"scorefee":5, so braces are added before parsing; on
						// JSONException any value already read is kept.
						result = new JSONObject("{" + mOrders.getAsString("so_memo").trim() + "}");
						if(result.has("bankfee")){
							bankfee = result.getDouble("bankfee");
						}else{
							bankfee = 0;
						}
						if(result.has("scorefee")){
							scorefee = result.getDouble("scorefee");
						}else{
							scorefee = 0;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				// Cash is total minus bank minus score, e.g. 100 − 30 − 5 = 65.
				cashfee = DoubleMethod.sub(
								DoubleMethod.sub(
										orderfee, 
										bankfee),
										scorefee);
				
				vOrderid.setText("" + mOrderid);
				vSalePerson.setText("" + mOrders.getAsString("so_salesperson"));
				vPaytime.setText("" + mOrders.getAsString("so_paytime"));
				vPayfee.setText(moneySign + formatDouble(orderfee));
				
				String cash = getResources().getString(R.string.orderDetail_cashfee);
				String bank = getResources().getString(R.string.orderDetail_bankfee);
				
				// These two views share one pair of parentheses: the cash text opens it and the
				// bank text closes it.
				vCashfee.setText("(" + cash + moneySign + formatDouble(cashfee));
				vBankfee.setText(bank + moneySign + formatDouble(bankfee) + ")");
				
				vSalefee.setText(moneySign + formatDouble(salefee));
				// Discount is the sale price minus the paid total, e.g. 120 − 100 = 20.
				vDiscountfee.setText(moneySign + formatDouble(DoubleMethod.sub(salefee, orderfee)));
				
				String member = ("" + mOrders.getAsString("so_member")).trim();
				// A null member column becomes the text "null" after concatenation, so it is
				// mapped back to empty.
				if(member.equals("null"))
					member = "";
				vMemberNo.setText("" + member);
				// Points equal the paid total cut to an int, e.g. 99.8 gives 99, and 0 when there
				// is no member.
				vAddscore.setText("" + ((member.length() == 0) ? 0 : (int)orderfee));
				
				vRemark.setText("" + mOrders.getAsString("so_remark"));
			}
		}
	}
	
	/**
     * 依订单号查询订单
     */
	private void queryOrder(){
		if(mOrderid != null && mOrderid.length() > 0){
			DatabaseHelper dh = getDh();
			List<ContentValues> order = ProductSellOrder.queryByOrderid(dh.getDb(), mOrderid);
			dbDestory(dh);
			if(order != null && order.size() > 0){
				// Only the first matching row is used; if none match, mOrders keeps its earlier
				// value.
				mOrders = order.get(0);
			}
		}
	}
	
	/**
     * 依订单号查询订单详细
     */
	private void queryDetail(){
		if(mOrderid != null && mOrderid.length() > 0){
			DatabaseHelper dh = getDh();
			mDetail = ProductSellOrderDetail.queryByOrderid(dh.getDb(), mOrderid);
			dbDestory(dh);
		}
	}
	
	/**
	 * 接收intent信息
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		if(!isDestroy){
			if (resultCode == _RESULT_SCANNING_PRODCODE) {
			}
		}
	}
	
	/**
	 * 摧毁消息传递和当前activity
	 */
	private void destroy_2(){
		// After this, queued messages and task results are ignored, and the delay helpers do
		// nothing because mDelay is null.
		isDestroy = true;
		mDelay = null;
	}
	
	public void onDestroy() {
		destroy_2();
		super.onDestroy();
		System.gc();
	}
	
	/**
	 * TouchEvent：关闭软键盘
	 */
	public boolean onTouchEvent(MotionEvent event) {
		// Called only for touches that no child view consumed; each such press hides the keyboard.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			closeShoftInputMode();
		}
		return super.onTouchEvent(event);
	}

	private void closeShoftInputMode() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // instanceof also rejects a null focus, so there is no window token to read when nothing
        // has focus.
        if (getCurrentFocus() instanceof View && inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
            						InputMethodManager.HIDE_NOT_ALWAYS);
        }
	}
	/************************** WindowFrameTop Action ***************************************************/
	
	@Override
	public void onBackClick() {
		finish();
		// No enter animation (0); the closing screen leaves with goout_right.
		overridePendingTransition(0, R.anim.goout_right);
	}
	
	@Override
	public void onConfirmClick() {
	}
	
	@Override
	public void onFinishClick() {
	}
	
	@Override
	public void onCloseClick() {
		finish();
		overridePendingTransition(0, R.anim.goout_right);
	}
	
	/************************** WindowFrameTop Action ***************************************************/

}
