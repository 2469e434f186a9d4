package veltatia.salewell.pages.lib;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.ValidData;
import veltatia.salewell.pages.R;
import veltatia.salewell.pages.SaleCenter;
import veltatia.salewell.pages.sql.MertailSellOrderDetail;
import veltatia.salewell.pages.sql.ProductSellOrder;
import veltatia.salewell.pages.sql.ProductSellOrderDetail;
import veltatia.salewell.pages.sql.ProductSellOrderPay;

import org.json.JSONException;
import org.json.JSONObject;

public class SaleAccount
{
	/**
	 * Cast to SaleCenter throughout, so it must be a SaleCenter instance.
	 */
	private Activity	mActivity = null;
	private SaleClass mSaleClass = null;
	
	private final Boolean	isLog = false;
	
	// 结账窗口
	private PopupWindow mAccountWindow = null;
	private Button					vAccountBtn = null;
	
	// 是否真正的提交过订单
	private Boolean				mOrderSave = false;

	// 防止重复点击
	private Boolean				mPayingInto = false;
	
	// 返回app订单号
	private String mAppOrderid;
	
	
	private class Clicks implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Taps are ignored once the activity is gone or the user is not logged in.
			if ( mActivity != null && mActivity.getApplicationContext() != null )
			{
				// 没登入
				if( ! UserAuth.validLogin() )
				{
					return ;
				}

				// 关闭软键盘
				 closeShoftInputModeFocus(vAccountBtn);

				switch(v.getId())
				{
				// 提交
				case R.id.sales_account_submit:
					// do/while(false) lets each check leave with break. The outer break after the
					// loop then leaves the switch.
					do{
						// 控制防止重复点击
						if ( mPayingInto == true){ break;}
						// The flag is set before validation. Even a submit rejected for a blank
						// salesperson keeps further taps ignored until the 3000 ms timer below
						// clears it.
						mPayingInto = true;
						
						// 定时跳出
						Handler handler = new Handler();
						// The Handler is created inside onClick, so the reset runs on the UI
						// thread. It fires after 3 seconds whether or not the payment has
						// finished.
						handler.postDelayed( new Runnable(){
							public void run(){
								mPayingInto = false;
							} // end run()
						}, 3000);
						
						// 关闭软键盘
						if ( mAccountWindow != null )
						{
							closeShoftInputModeFocus(mAccountWindow.getContentView());
						}
						LinearLayout lAccount = (LinearLayout)mAccountWindow.getContentView();
						// The window's root must be a LinearLayout whose tag is a ViewHolder.
						ViewHolder holder = (ViewHolder)lAccount.getTag();
						
						// 去除前后空格
						String salePerson = holder.vSalespersion.getText().toString().trim();
						
						// The name is trimmed first, so input that is only spaces counts as empty.
						if( salePerson.length() <=0 )
						{
							((SaleCenter)mActivity).showTips(mActivity.getResources().getString(R.string.wholeSaleNew_no_saleperson));
							break;
						}
						
						if( ValidData.validCodeIndectChar(salePerson) == false )
						{
							((SaleCenter)mActivity).showTips( "导购员不能输入特殊字符" );
							break;
						}
						
						((SaleCenter)mActivity).mLoading = new Loading(mActivity,vAccountBtn);
						((SaleCenter)mActivity).mLoading.setText(mActivity.getResources().getString(R.string.sales_paying));
						((SaleCenter)mActivity).mLoading.show(false);
						
						// Payment runs off the UI thread; the loading view is shown before it
						// starts.
						new Thread(){
							public void run(){
								onClickGoPayment();
							} // end run()
						}.start();
						
					}while(false);
					
					break;

				case R.id.sales_account_wipingzero:
					// 关闭软键盘
					if ( mAccountWindow != null )
					{
						closeShoftInputModeFocus(mAccountWindow.getContentView());
					}
					
					wipingZero();
					
					break;
					
					// 关闭窗口
				case R.id.windowTop_back:
					closeAccountWindow();
					break;

				default:
					break;
				}
			}
		}
	}
	
	// 插入付款记录
	// cvAccount 中可包含的键：orderid, paytype, paysubtype, payprice, fraction, xjPrice, getprice,
	// yhkPrice, dhPrice, dhScore, fracPrice, balancePrice, couponPrice, couponid,
	// match_order_id, match_id, client_order_id
	private Boolean insert_DT_ProductSellOrderPay(SQLiteDatabase db,ContentValues cvAccount,int state)
	{
		Boolean insertRs = false;
		
		do
		{
			// Returns false without writing when the activity or db is gone. Any caught JSON, SQL
			// or null-pointer exception also returns false.
			if ( mActivity == null || mActivity.getApplicationContext() == null || db == null ){ break;}
			try
			{
				Bundle userInfo = UserAuth.getLoginInfo(); //获取当前用户信息
				ContentValues cv = new ContentValues();
				// cv starts empty and takes the table's insert defaults only when login info is
				// present and non-empty.
				if ( userInfo != null && userInfo.size() > 0  )
				{
					cv = ProductSellOrderPay.getInsertContentValues();
				}
				
				if ( userInfo != null && userInfo.containsKey("merchantid") ) {
					cv.put( "sp_merchantid", userInfo.getInt("merchantid") );

				}
				if ( userInfo != null && userInfo.containsKey("storeid") ) {
					cv.put( "sp_storeid", userInfo.getInt("storeid") );
				}
				if ( userInfo != null && userInfo.containsKey("deviceid") ) {
					cv.put( "sp_deviceid", userInfo.getString("deviceid") );
				}
				if ( userInfo != null && userInfo.containsKey("user") ) {
					cv.put( "sp_operuser", userInfo.getString("user") );
				}
				
				if ( cvAccount != null && cvAccount.containsKey("orderid") ) {
					cv.put( "sp_orderid", cvAccount.getAsString("orderid") );
				}
				
				if ( cvAccount != null && cvAccount.containsKey("paytype") ) {
					cv.put( "sp_paytype", cvAccount.getAsInteger("paytype") );
				}
				
				if ( cvAccount != null && cvAccount.containsKey("paysubtype") ) {
					cv.put( "sp_paysubtype", cvAccount.getAsInteger("paysubtype") );
				}
				
				if ( cvAccount != null && cvAccount.containsKey("payprice") ) {
					cv.put( "sp_totalprice", cvAccount.getAsDouble("payprice") );
				}
				
				if ( cvAccount != null && cvAccount.containsKey("fraction") ) {
					cv.put( "sp_fraction", cvAccount.getAsDouble("fraction") );
				}
				
				if ( cvAccount != null && cvAccount.containsKey("xjPrice") ) {
					cv.put( "sp_cashprice", cvAccount.getAsDouble("xjPrice") );
				}
				
				if ( cvAccount != null && cvAccount.containsKey("getprice") ) {
					cv.put( "sp_paidprice", cvAccount.getAsDouble("getprice") );
				}
				
				if ( cvAccount != null && cvAccount.containsKey("yhkPrice") ) {
					cv.put( "sp_cardprice", cvAccount.getAsDouble("yhkPrice") );
				}
				
				if ( cvAccount != null && cvAccount.containsKey("dhPrice") ) {
					cv.put( "sp_integralprice", cvAccount.getAsDouble("dhPrice") );
				}
				
				if ( cvAccount != null && cvAccount.containsKey("dhScore") ) {
					cv.put( "sp_usedintegral", cvAccount.getAsInteger("dhScore") );
				}
				
				if ( cvAccount != null && cvAccount.containsKey("fracPrice") ) {
					cv.put( "sp_cashchange", cvAccount.getAsDouble("fracPrice") );
				}
				
				if ( cvAccount != null && cvAccount.containsKey("balancePrice") ) {
					cv.put( "sp_balance", cvAccount.getAsDouble("balancePrice") );
				}
				
				if ( cvAccount != null && cvAccount.containsKey("couponPrice") ) {
					cv.put( "sp_coupon", cvAccount.getAsDouble("couponPrice") );
				}
				
				if ( cvAccount != null && cvAccount.containsKey("couponid") ) {
					cv.put( "sp_couponid", cvAccount.getAsString("couponid") );
				}
				
				cv.put( "sp_state", state );
				
				cv.put( "sp_channeltype", 0 ); 
				cv.put( "sp_title", "" );
				cv.put( "sp_content", "" );
				
				String nowtime = Function.getDateTime();
				// Only state 200 gets a real success time; every other state stores the all-zero
				// placeholder timestamp.
				if ( state == 200 )
				{
					cv.put( "sp_paysuctime", nowtime );
				}
				else
				{
					cv.put( "sp_paysuctime", "0000-00-00 00:00:00" );
				}
				
				cv.put( "sp_addtime", nowtime );
				cv.put( "sp_freshtime",  nowtime);
				cv.put( "sp_checked", 0 );
				cv.put( "sp_push", ProductSellOrderPay.VALUE_PUSH_NO );			

				
				// Unlike the update path, these ids are copied even when they are empty strings.
				if ( cvAccount != null && cvAccount.containsKey("match_order_id") ) {
					cv.put( "sp_payorder", cvAccount.getAsString("match_order_id") );
				}
				
				if ( cvAccount != null && cvAccount.containsKey("match_id") ) {
					cv.put( "sp_thirdmerchantid", cvAccount.getAsString("match_id") );
				}

				if ( cvAccount != null && cvAccount.containsKey("client_order_id") ) {
					cv.put( "sp_apporderid", cvAccount.getAsString("client_order_id") );
				}
				
				// 存储购物车结算金额到字段1中
				Bundle bTotalPrice = null;
				if ( mSaleClass != null )
				{
					bTotalPrice = mSaleClass.getTotalAccount();
				}
				if (bTotalPrice != null )
				{
					JSONObject json = new JSONObject();
					if (bTotalPrice.containsKey("sellprice"))
					{
						json.put("sep", bTotalPrice.getDouble("sellprice"));
					}
					if (bTotalPrice.containsKey("orderprice"))
					{
						json.put("ofee", bTotalPrice.getDouble("orderprice"));
					}
					if (bTotalPrice.containsKey("noMemDiscPrice"))
					{
						json.put("nmfee", bTotalPrice.getDouble("noMemDiscPrice"));
					}
					if (bTotalPrice.containsKey("memDiscPrice"))
					{
						json.put("mfee", bTotalPrice.getDouble("memDiscPrice"));
					}
					if (bTotalPrice.containsKey("wholeprice"))
					{
						json.put("wfee", bTotalPrice.getDouble("wholeprice"));
					}
					if (bTotalPrice.containsKey("floorOrderPrice"))
					{
						json.put("ffee", bTotalPrice.getDouble("floorOrderPrice"));
					}
					if (bTotalPrice.containsKey("amount"))
					{
						json.put("amt", bTotalPrice.getDouble("amount"));
					}
					if ( json.length() > 0 )
					{
						cv.put( "sp_filed1", json.toString() );
					}// end if
				}
				
				if ( db != null ){
					insertRs = ProductSellOrderPay.insert(db,cv);
				}
			}
			catch(JSONException  e)
			{
				insertRs = false;
				e.printStackTrace();
			}
			catch(SQLiteException e)
			{
				insertRs = false;
				e.printStackTrace();
			}
			catch(SQLException e)
			{
				insertRs = false;
				e.printStackTrace();
			}
			catch(NullPointerException e)
			{
				insertRs = false;
				e.printStackTrace();
			}
		}while(false);
		return insertRs;
	}
	
	// 修改order order_detail order_pay
	private Boolean update_order(ContentValues cvAccount,int state)
	{
		Boolean updateRs = false;
		do
		{
			if ( mActivity == null || mActivity.getApplicationContext() == null ){ break;}

			// 打开数据库
			DatabaseHelper dh = ((SaleCenter)mActivity).getDh();
			SQLiteDatabase db = dh.getDb();
			
	        // All four writes share one transaction. The order row is updated first, and the
	        // detail and pay rows are touched only if it succeeded. The transaction is marked
	        // successful only when every counted step returned true, so any failure leaves
	        // endTransaction to roll everything back.
	        db.beginTransaction();
			updateRs = update_DT_ProductSellOrder(db,cvAccount,state);
			if ( updateRs ){
				updateRs = update_DT_ProductSellOrderDetail(db,cvAccount,state);
				// This result is not checked, so a failed update here never blocks the commit.
				update_DT_MertailSellOrderDetail(db,cvAccount,state);
			}

			// 之前数据库保存了临时支付方式 判断按修改
			if ( updateRs ){
				
				// mOrderSave picks the path: true updates the pay row that was saved earlier,
				// false inserts a new one.
				if ( mOrderSave ){
					updateRs = update_DT_ProductSellOrderPay(db,cvAccount,state);
				}else{
					updateRs = insert_DT_ProductSellOrderPay(db,cvAccount,state);
				}
				
			}
			
			if ( db != null )
			{
				if ( updateRs ){ 
					db.setTransactionSuccessful();
				}
				db.endTransaction();
			}

			// 关闭数据库链接
			if ( mActivity != null && mActivity.getApplicationContext() != null )
	        {
				((SaleCenter)mActivity).dbDestory(dh);
	        }

			}while(false);
			return updateRs;
		}
	
	/**
	 * Updates the order row matched by cvAccount's orderid.
	 */
	private Boolean update_DT_ProductSellOrder(SQLiteDatabase db,ContentValues cvAccount,int state)
	{
		Boolean updateRs = false;
		do{
			if ( mActivity == null || mActivity.getApplicationContext() == null || db == null ){ break;}
			try
			{
				// 修改
				ContentValues cv = new ContentValues();
				String nowtime = Function.getDateTime();
				
				cv.put( "so_state", state );
				cv.put( "so_freshtime", nowtime );
				// 成功
				if ( state == 200 )
				{
					cv.put( "so_paytime", nowtime );
					cv.put( "so_suctime", nowtime );
				}
				else if ( state == -3 )
				{
					cv.put( "so_orderfrom", ProductSellOrder.VALUE_ORDERFROM_EXCEPTION );
				}
				// 支付暂未成功 修改实际支付方式
				else
				{
					// The app order id is written only when it is non-empty.
					if ( mAppOrderid != null && !mAppOrderid.equals("") )
			        {
						cv.put( "so_apporderid",mAppOrderid );
			        }
					
					if ( cvAccount.containsKey("salespersion") ) {
						cv.put( "so_salesperson", cvAccount.getAsString("salespersion") );
					}
					// getAsDouble returns null for a missing key, so any absent amount is written
					// as NULL. A null cvAccount ends in the caught NullPointerException and
					// returns false.
					cv.put( "so_paidprice", cvAccount.getAsDouble("getprice") );
					cv.put( "so_totalprice", cvAccount.getAsDouble("payprice") );
					cv.put( "so_fraction", cvAccount.getAsDouble("fraction") );
					cv.put( "so_cashprice", cvAccount.getAsDouble("xjPrice") );
					cv.put( "so_paytype", cvAccount.getAsInteger("paytype") );
				}
				
				if ( db != null )
				{
					updateRs = ProductSellOrder.updateByOrderid(db, cv, cvAccount.getAsString("orderid"));
				}
				
		}
		catch(SQLiteException e)
		{
			updateRs = false;
			e.printStackTrace();
		}
		catch(SQLException e)
		{
			updateRs = false;
			e.printStackTrace();
		}
		catch(NullPointerException e)
		{
			updateRs = false;
			e.printStackTrace();
		}
		}while(false);
	
		return updateRs;
	}
	
	private Boolean update_DT_ProductSellOrderDetail(SQLiteDatabase db,ContentValues cvAccount,int state)
	{
		Boolean updateRs = false;
		do
		{
			if ( mActivity == null || mActivity.getApplicationContext() == null || db == null ){ break;}
			try
			{
				// 修改
				ContentValues cv = new ContentValues();
				String nowtime = Function.getDateTime();

				// 状态为0时记录app订单号
				if ( state == 0 && mAppOrderid != null && !mAppOrderid.equals("") )
		        {
					cv.put( "sd_apporderid", mAppOrderid );
		        }
				cv.put( "sd_state", state );
	
				cv.put( "sd_freshtime", nowtime );
				
				if ( db != null )
				{
					updateRs = ProductSellOrderDetail.updateByOrderid(db,cv,cvAccount.getAsString("orderid"));
				}
			}
			catch(SQLiteException e)
			{
				updateRs = false;
				e.printStackTrace();
			}
			catch(SQLException e)
			{
				updateRs = false;
				e.printStackTrace();
			}
			catch(NullPointerException e)
			{
				updateRs = false;
				e.printStackTrace();
			}
		}while(false);
		return updateRs;
	}

	/**
	 * Only state and refresh time are changed on these rows.
	 */
	private Boolean update_DT_MertailSellOrderDetail(SQLiteDatabase db,ContentValues cvAccount,int state)
	{
		Boolean updateRs = false;
		do
		{
			if ( mActivity == null || mActivity.getApplicationContext() == null || db == null ){ break;}
			try
			{
				// 修改
				ContentValues cv = new ContentValues();
				String nowtime = Function.getDateTime();

				cv.put( "ms_state", state );
				cv.put( "ms_freshtime", nowtime );
				
				if ( db != null )
				{
					updateRs = MertailSellOrderDetail.updateByOrderid(db,cv,cvAccount.getAsString("orderid"));
				}
			}
			catch(SQLiteException e)
			{
				updateRs = false;
				e.printStackTrace();
			}
			catch(SQLException e)
			{
				updateRs = false;
				e.printStackTrace();
			}
			catch(NullPointerException e)
			{
				updateRs = false;
				e.printStackTrace();
			}
		}while(false);
		return updateRs;
	}

	// 修改先插入然后更新的付款记录 仅修改部分字段
	private Boolean update_DT_ProductSellOrderPay(SQLiteDatabase db,ContentValues cvAccount,int state)
	{	
		Boolean updateRs = false;
		do{
			if ( mActivity == null || mActivity.getApplicationContext() == null || db == null ){ break;}
			try
			{
				// 修改
				ContentValues cv = new ContentValues();
				cv.put( "sp_state", state );
		
				String nowtime = Function.getDateTime();
				
				// 如果是订单支付成功
				if ( state == 200 )
				{
					cv.put( "sp_paysuctime", nowtime );
				}
				// 如果是支付未成功 修改实际支付明细
				else if( state == 0 )
				{
					if ( cvAccount != null && cvAccount.containsKey("paytype") ) {
						cv.put( "sp_paytype", cvAccount.getAsInteger("paytype") );
					}
					
					if ( cvAccount != null && cvAccount.containsKey("paysubtype") ) {
						cv.put( "sp_paysubtype", cvAccount.getAsInteger("paysubtype") );
					}
					
					if ( cvAccount != null && cvAccount.containsKey("payprice") ) {
						cv.put( "sp_totalprice", cvAccount.getAsDouble("payprice") );
					}
					
					if ( cvAccount != null && cvAccount.containsKey("fraction") ) {
						cv.put( "sp_fraction", cvAccount.getAsDouble("fraction") );
					}
					
					if ( cvAccount != null && cvAccount.containsKey("xjPrice") ) {
						cv.put( "sp_cashprice", cvAccount.getAsDouble("xjPrice") );
					}
					
					if ( cvAccount != null && cvAccount.containsKey("getprice") ) {
						cv.put( "sp_paidprice", cvAccount.getAsDouble("getprice") );
					}
					
					if ( cvAccount != null && cvAccount.containsKey("yhkPrice") ) {
						cv.put( "sp_cardprice", cvAccount.getAsDouble("yhkPrice") );
					}
					
					if ( cvAccount != null && cvAccount.containsKey("dhPrice") ) {
						cv.put( "sp_integralprice", cvAccount.getAsDouble("dhPrice") );
					}
					
					if ( cvAccount != null && cvAccount.containsKey("dhScore") ) {
						cv.put( "sp_usedintegral", cvAccount.getAsInteger("dhScore") );
					}
					
					if ( cvAccount != null && cvAccount.containsKey("fracPrice") ) {
						cv.put( "sp_cashchange", cvAccount.getAsDouble("fracPrice") );
					}
					
					if ( cvAccount != null && cvAccount.containsKey("balancePrice") ) {
						cv.put( "sp_balance", cvAccount.getAsDouble("balancePrice") );
					}
					
					if ( cvAccount != null && cvAccount.containsKey("couponPrice") ) {
						cv.put( "sp_coupon", cvAccount.getAsDouble("couponPrice") );
					}
					
					if ( cvAccount != null && cvAccount.containsKey("couponid") ) {
						cv.put( "sp_couponid", cvAccount.getAsString("couponid") );
					}
					
				}
				
				cv.put( "sp_freshtime", nowtime );
				
		        // 如果是成功或者未成功状态都执行修改：由第三方返回的数据
		        if ( state == 200 || state == 0 )
		        {
					if ( cvAccount != null && cvAccount.containsKey("match_order_id") 
							&& !"".equals(cvAccount.getAsString("match_order_id")) )
					{
						cv.put( "sp_payorder", cvAccount.getAsString("match_order_id") );
					}
					
					if ( cvAccount != null && cvAccount.containsKey("match_id") 
							&& !"".equals(cvAccount.getAsString("match_id") ))
					{
						cv.put( "sp_thirdmerchantid", cvAccount.getAsString("match_id") );
					}

					if ( cvAccount != null && cvAccount.containsKey("client_order_id") 
							&& !"".equals(cvAccount.getAsString("client_order_id")))
					{
						cv.put( "sp_apporderid", cvAccount.getAsString("client_order_id") );
					}
				}
		        
				logE("SaleAcount","update_DT_ProductSellOrderPay values = "+cv);
				
				if ( db != null )
				{
					// A null cvAccount reaches here and is turned into false by the
					// NullPointerException handler.
					updateRs = ProductSellOrderPay.updateByOrderid(db,cv,cvAccount.getAsString("orderid"));
				}
			}
			catch(SQLiteException e)
			{
				updateRs = false;
				e.printStackTrace();
			}
			catch(SQLException e)
			{
				updateRs = false;
				e.printStackTrace();
			}
			catch(NullPointerException e)
			{
				updateRs = false;
				e.printStackTrace();
			}
		}while(false);
	
		return updateRs;
	}
	
	
	public interface OnAccountResultListener {
		public void onAccountResult(BasicActivity.ResultClass result);
		public void onOrderResult(BasicActivity.ResultClass result);
		public void onSetOrderid(BasicActivity.ResultClass result);
	}
	
	/**
	 * Held as the tag of the account window's content view.
	 */
	public final class ViewHolder
	{
		public Button vBack = null;
		public EditText vPayprice = null; // 应付
		public EditText vYuan = null;
		public EditText vGetprice = null; // 收款
		public EditText vCashprice = null; // 现金
	
		public RadioGroup vBankCardPay = null; // 银行卡支付
		public EditText vBankprice = null; // 银行卡
		public RadioGroup vManyBanks = null; // 多银行支付
		
		public TextView vIntegral = null; // 积分应付
		public EditText vScore = null; // 积分
		
		public EditText vBalancePrice = null; // 会员实付价格
		public TextView vMemberName = null; // 会员名字
		
		public RadioGroup vAlipayPay = null; // 支付宝支付按钮
		public EditText vAuthCode = null; // 支付码
		public RadioGroup vWechatPay = null; // 微信支付
		
		public RadioGroup vPaytypeNew = null; // 多形式支付按钮
		
		public EditText vReturnprice = null; // 找零
		
		public Button vCashUse = null; // 使用现金支付
		public Button vBankUse = null; // 使用银行卡支付
		public Button vScoreUse = null; // 使用积分支付
		public Button vBalanceUse = null; // 会员卡支付
		public Button vWipinyzero = null; // 抹零
		public Button vSubmit = null; // 确定
				
		// 导购员
		public EditText vSalespersion = null;
		
		// 现金checkbox
		public CheckBox vCashCheckBox = null;
		// 银行卡checkbox
		public CheckBox vBankCheckBox = null;
		// 积分checkbox
		public CheckBox vScoreCheckBox = null;
		// 会员卡
		public CheckBox vBalanceCheckBox = null;
	}
	
	/**
	 * Recomputes change as the received amount is typed.
	 */
	class getPriceWatcher implements TextWatcher
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
			double getPrice = 0;
			// Empty or invalid text is treated as 0 so change is still recalculated.
			if( ValidData.validPrice(""+ s).booleanValue() == false)
			{
				getPrice = 0;
			}else{
				getPrice = Double.parseDouble(String.valueOf(s));
			}
			
			returnPriceAutoPrice(getPrice);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}
	
	/**
	 * Posted to the UI thread so it can be called from the payment thread. v must be non-null.
	 */
	private void closeShoftInputModeFocus( final View v )
	{	

		if ( mActivity == null || mActivity.getApplicationContext() == null ){ return; }
		
		mActivity.runOnUiThread(new Runnable(){
			public void run(){
			
			 // 关闭软键盘
				InputMethodManager inputMethodManager =  (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
			} // end run
		});
	}
	
	public void logE(String tag,String log)
	{
		// isLog is final false, so this never writes to Log.
		if ( isLog )
		{
			Log.e( tag, log );	
		}
	}
}
