/*
 * Screen for returning part of one product line from an earlier sale. Once arguments are present,
 * a chain of delayed Handler messages binds the views and fills the page. It then runs an
 * AsyncTask that loads the original order and that product's detail rows, and the buttons and the
 * quantity watcher are attached only when both lists are non-empty. Confirm runs a second
 * AsyncTask that writes everything in one database transaction: per-batch detail rows, warehouse
 * increments and allocation records, then the return order row. The field costPrice carries the
 * batch cost total from the detail step to the order step. A printer connection is tried on a
 * worker thread, and isDestroy silences late callbacks.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.DoubleMethod;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.ValidData;
import veltatia.salewell.pages.lib.CloseInputKey;
import veltatia.salewell.pages.lib.Interface;
import veltatia.salewell.pages.lib.LSToast;
import veltatia.salewell.pages.lib.Loading;
import veltatia.salewell.pages.lib.PrinterSalesTicket;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.sql.ProductSellOrder;
import veltatia.salewell.pages.sql.ProductSellOrderDetail;
import veltatia.salewell.pages.sql.ReserveAllocation;
import veltatia.salewell.pages.sql.Warehouse;

/**
 * Views are looked up through the activity, so the inflated changing_back layout must already be
 * attached before initView runs.
 */
public class ChangingBack extends Fragment implements Interface.OnStartFragmentForResultListener, CloseInputKey {
	
	// 延时、异步任务键
	private static final int DELAYRUN_WHAT_INITPAGE 		= 0;		// 初始化页数据
	/**
	 * The init step schedules the query message before binding views, so the order query starts
	 * 500 ms after the page is filled.
	 */
	private static final int DELAYRUN_WHAT_QUERYPRODUCT 	= 1;		// 查询订单数据
	private static final int DELAYRUN_WHAT_CONNECTPRINTER 	= 2;		// 打印机连接
	private static final int DELAYRUN_TIME_DEFAULT 			= 500;	// 延迟执行的时间
	/**
	 * The printer connection is scheduled 1000 ms after initPage, longer than the other steps.
	 */
	private static final int DELAYRUN_TIME_CONNECTPRINTER 	= 1 * 1000;	// 延迟执行的时间
	
	/**
	 * Passed as params[0] and echoed back under "what" in the result Bundle, so onPostExecute
	 * knows which branch finished.
	 */
	private static final int ASYNCTASK_KEY_QUERYPRODUCT = 1;
	private static final int ASYNCTASK_KEY_SUBMIT 		= 2;
	
	// fragment for result
	public static final int _RESULT_SCANNER 	= 10;
	/**
	 * Request code used by askSettingPrinter's startActivityForResult and matched again in
	 * onActivityResult.
	 */
	public static final int _SET_PRINTER 		= 11;	
	private Bundle				mArgs;					// 活动传递过来值
	private TextView			vOrderid;				// 退货订单号
	private TextView			vProdName;				// 退货订单商品名称
	private TextView			vProdCode;				// 退货订单商品条码
	private TextView			vCenterTitle;			// 导航层
	private EditText 			vFee;
	private Button 				vConfirm;
	private Button 				vBack;
	private EditText			vAmount;				// 退货订单商品数量
	private ImageView 			vProdImg;				// 退货订单商品缩略图
	private String 				mMoneySign;				// 货币标识
	private TextWatcher 		mBackAmountWatcher;
	private PrinterSalesTicket	mPrinterSalesTicket;	// 小票打印机
	
	/**
	 * Only index 0 of mOrder is ever read, for the discount, the fee (so_fraction) and
	 * so_totalprice. mDetail holds the product's batch rows in the order the allocation loop
	 * consumes them.
	 */
	private List<ContentValues> mOrder = new ArrayList<ContentValues>();
	private List<ContentValues> mDetail = new ArrayList<ContentValues>();
	private Loading				mLoading = null;		// 系统加载图
	private Prompt 				mPrompt;				// 系统提示
	private LSToast 			mToast;					// toast消息
	/**
	 * Set true in destroy() and reset in onActivityCreated. The handler, doInBackground and
	 * onPostExecute all return early when it is true.
	 */
	private Boolean isDestroy = false;
	
	Handler mDelay = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages that fire after the view is destroyed are dropped here, because their
			// handlers touch views and the activity.
			if(isDestroy){
				return;
			}
			switch (msg.what) {
				case DELAYRUN_WHAT_INITPAGE:
					setQueryOrderDelayMessage();
					initView();
					initPage();
				break;
				case DELAYRUN_WHAT_QUERYPRODUCT:
					new asyncTask().execute(ASYNCTASK_KEY_QUERYPRODUCT);
				break;
				case DELAYRUN_WHAT_CONNECTPRINTER:
					contentPrinter(UserAuth.getPrinterReset(), 0);
				break;
			}
		}
	};
	
	/**
	 * Reset and summed in returnsOrderDetail, then read by returnsOrder for so_costprice. This is
	 * why detail rows must be written before the order row.
	 */
	double costPrice = 0.0;		// 退货商品的实际进价合计
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.changing_back, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		mArgs  = this.getArguments();
		// Without arguments there is no order to return against, so the activity is asked to go
		// back to fragment 1 right away.
		if(mArgs == null){
			((Interface.OnNewFragmentLoadListener)getActivity()).onBackToFragment(1, 0);
		} else {
			setInitPageDelayMessage();	
		}
	}
	
	/**
	 * 初始化视图
	 */
	private void initView() {
		vAmount = (EditText)getActivity().findViewById(R.id.changingBack_count);
		vProdCode = (TextView)getActivity().findViewById(R.id.changingBack_prodcode);
		vFee = (EditText)getActivity().findViewById(R.id.changingBack_fee);
		vProdName = (TextView)getActivity().findViewById(R.id.changingBack_prodname);
		vProdImg = (ImageView)getActivity().findViewById(R.id.changingBack_img);
		vBack = (Button)getActivity().findViewById(R.id.changingBack_back);
		vCenterTitle = (TextView)getActivity().findViewById(R.id.changingBack_center_top);
		vOrderid = (TextView)getActivity().findViewById(R.id.changingBack_center_bottom);
		vConfirm = (Button)getActivity().findViewById(R.id.changingBack_confirm);
		vCenterTitle.setText(getResources().getString(R.string.changing_back));
		// The original sale order number comes from the "orderid" argument, the same key that the
		// queries and allocation records use.
		vOrderid.setText("销售单号：" + mArgs.getString("orderid"));
		mMoneySign = getResources().getString(R.string.tv_money_sign);
	}
	
	private void removeDelayMessage(int what){
		if(mDelay != null && mDelay.hasMessages(what)){
			mDelay.removeMessages(what);
		}
	}
	
	private void removeConnectPrinterDelayMessage(){
		removeDelayMessage(DELAYRUN_WHAT_CONNECTPRINTER);
	}
	
	/**
	 * 
	 * @param what 延迟运行key
	 * @param time 延迟多少时间运行
	 */
	private void setDelayMessage(int what,int time){
		// Any pending message with the same key is dropped first, so each key has at most one
		// pending run and the timer restarts on every call.
		if(mDelay != null){
			removeDelayMessage(what);
			mDelay.sendEmptyMessageDelayed(what, time);
		}
	}
	
	/**
	 * 初始化页面
	 */
	private void setInitPageDelayMessage(){
		setDelayMessage(DELAYRUN_WHAT_INITPAGE, DELAYRUN_TIME_DEFAULT);
	}
	
	/**
	 * 查询活动传值中销售单号
	 */
	private void setQueryOrderDelayMessage(){
		setDelayMessage(DELAYRUN_WHAT_QUERYPRODUCT, DELAYRUN_TIME_DEFAULT);
	}
	
	// 获取小票打印机连接
	private void setConnectPrinterDelayMessage(){
		setDelayMessage(DELAYRUN_WHAT_CONNECTPRINTER, DELAYRUN_TIME_CONNECTPRINTER);
	}
	
	/**
	 * Each call opens a fresh helper. Every caller passes it to dbDestory, which closes the
	 * database and then the helper.
	 */
	private DatabaseHelper getDh(){
		return new DatabaseHelper(getActivity());
	}
	
	private void dbDestory(DatabaseHelper dh){
		dh.getDb().close();
		dh.close();
	}
	
	private void showTips(String mesg){
		// Keeps the latest LSToast so that destroy() can cancel it.
		mToast = new LSToast(getActivity(), mesg, Toast.LENGTH_SHORT);
	}
	
	/**
	 * 删除异步加载框
	 */
	private void removeLoading(){
		// instanceof is false for null, so this also guards against a missing loading box.
		if(mLoading instanceof Loading){
    		mLoading.dismiss();
    		mLoading = null;
    	}
	}
	
	private double doubleRound(double doubleVal){
		return DoubleMethod.round(doubleVal, 2);
	}
	
	/**
	 * 保留两位小数
	 * @param doubleVal 
	 * @return
	 */
	private String formatDouble(double doubleVal){
		// Rounds to two places with DoubleMethod.round, then formats with pattern 0.00, so 12.5
		// becomes "12.50". On IllegalArgumentException it falls back to "0.00".
		String amount = "0.00";
		try {
			doubleVal = doubleRound(doubleVal);
			DecimalFormat df = new DecimalFormat("0.00");
			amount = df.format(doubleVal);
		} catch (IllegalArgumentException ex) {
			System.out.println("formatDouble->IllegalArgumentException "+ex.getMessage());
		}
		return amount;
	}
	
	private void askSettingPrinter(){
		// The sure button opens WindowFrameTwo on its PrinterSetting page for result _SET_PRINTER.
		// The never button passes 5 to UserAuth.closeWarnPrinter, the same key that contentPrinter
		// checks with isWarnPrinter(5).
		mPrompt = new Prompt(getActivity(),vBack)
		.setModuleKey(4)
		.setSureButton(getResources().getString(R.string.sales_settingprinter),
		new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),WindowFrameTwo.class);
				intent.putExtra("veltatia.salewell.pages.WindowFrameTwo.class_key", "PrinterSetting");
				intent.putExtra("result", true);
				startActivityForResult(intent, _SET_PRINTER);
				getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		})
		.setNeverButton(
		getActivity().getResources().getString(R.string.donot_prompt),
		new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserAuth.closeWarnPrinter(5);
			}
		})
		.setCloseButton(getActivity().getResources().getString(R.string.close),null)
		.setText(getResources().getString(R.string.sales_ask_settingprinter))
		.show();
	}
	
	/**
	 * 小票打印机连接
	 * @param reset 是否重设
	 * @param delayTime	是否需要延迟打开小票打印连接
	 */
	public void contentPrinter(final Boolean reset,final int delayTime){
		// The connection attempt runs off the UI thread. A missing printer instance counts as a
		// failed connection. The optional sleep happens after the attempt and only delays the
		// report.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Boolean connect = false;
				if(mPrinterSalesTicket != null){
					if(mPrinterSalesTicket.connectPrinter(reset)){
						connect = true;
					}
				}
				if(delayTime > 0){
					try {
						Thread.sleep(delayTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				final Boolean connectRs = connect;
				// The activity is checked before posting and again inside the UI runnable, because
				// the fragment can detach in between.
				if(getActivity() == null || getActivity().getApplicationContext() == null) {
					return;
				}
				getActivity().runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	                	if(getActivity() == null || getActivity().getApplicationContext() == null){
	                		return;
	                	}
	                	// On failure the setup prompt appears only while printer warnings are
	                	// still enabled for key 5.
	                	if(connectRs == false){
	                		if(UserAuth.isWarnPrinter(5)){
		            			askSettingPrinter();
		            		}
	                	}
	                }
				});
			}
		}).start();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	private int getBackAmount(){
		String amount = vAmount.getText().toString().trim();
		// Text that ValidData.validInt rejects, including empty input, counts as quantity 0.
		return ValidData.validInt(amount) ? Integer.valueOf(""+amount) : 0;
	}
	
	private double getBackFee(){
		// Unit paid price times the original order's discount, times the quantity typed. For
		// example, 10 × 0.9 × 3 = 27.
		double paidprice = mArgs.getDouble("singlepaidprice");
		if(mOrder != null){
			paidprice = DoubleMethod.mul(paidprice, mOrder.get(0).getAsDouble("so_authdiscount"));
		}
		int backAmount = getBackAmount();
		return DoubleMethod.mul(paidprice, backAmount);
	}
	
	/**
	 * 退货金额计算：退货数量 * (商品售价 * 订单折扣)
	 * @param backAmount
	 * @return
	 */
	private double getBackFee(int backAmount){
		// Same calculation for an explicit quantity, used to price each batch row separately.
		double paidprice = mArgs.getDouble("singlepaidprice");
		if(mOrder != null){
			paidprice = DoubleMethod.mul(paidprice, mOrder.get(0).getAsDouble("so_authdiscount"));
		}
		return DoubleMethod.mul(paidprice, backAmount);
	}
	
	/**
	 * 退货金额计算，扣除按比例分摊的手续费
	 * @return
	 */
	private double getBuChaFee(){
		// Subtracts the order fee in proportion to this return's share of the order total. For
		// example, back fee 27, so_totalprice 100, fee 5: order total 105, share 5 × 27 / 105 ≈
		// 1.2857, net ≈ 25.71. The result is not rounded here.
		double totlePrice = getBackFee();
		if(mOrder != null){
			double fraction = mOrder.get(0).getAsDouble("so_fraction");
			if(fraction > 0){
				// 退货金额 - (手续费 * (退货金额 / 订单总金额))
				double orderTotalPrice = DoubleMethod.add(mOrder.get(0).getAsDouble("so_totalprice"), fraction);
				fraction = fraction * (totlePrice / orderTotalPrice);
				totlePrice = totlePrice - fraction;
			}
		}
		return totlePrice;
	}
	
	
	private void initPage(){
		if(mArgs != null){
			vProdCode.setText(mArgs.getString("prodcode"));
			// A new order number is stored as the tag of vProdCode. getOrderId reads it back, so
			// the detail rows and the return order share one id.
			vProdCode.setTag(Function.getOrderNo("",0));
			vProdName.setText(mArgs.getString("prodname"));
			String productImg = ""+mArgs.getString("prodimg");
			if(productImg.length()>0){
				Bitmap bitmap = BitmapFactory.decodeFile(productImg);
				// The thumbnail is sized to the ImageView's current dimensions. A null result
				// falls back to the default picture.
				bitmap = ThumbnailUtils.extractThumbnail(bitmap,
				vProdImg.getWidth(), vProdImg.getHeight());
				if(bitmap != null){
					vProdImg.setImageBitmap(bitmap);
				} else {
					vProdImg.setImageResource(R.drawable.pur_history_default_pic);
				}
			}
		}
		// Obtains the shared ticket printer instance before scheduling the delayed connection that
		// uses it.
		mPrinterSalesTicket = PrinterSalesTicket.getInstance(getActivity().getApplicationContext(),"");
		setConnectPrinterDelayMessage();
	}
	
	private void saleBackAmountChangeListener(){
		mBackAmountWatcher = new TextWatcher () {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				// If the quantity exceeds canreturns, the text is reset to the maximum. That
				// setText fires this watcher again, now within range, so the fee is refreshed. For
				// example, canreturns 5 and input 8 shows 5 and the fee for 5.
				if(getBackAmount() > mArgs.getInt("canreturns")){
					vAmount.setText(""+mArgs.getInt("canreturns"));
					showTips("最大可退数量：" + mArgs.getInt("canreturns"));
				} else {
					// The displayed amount is the net refund after the fee share, not the plain
					// back fee.
					vFee.setText(mMoneySign + " " + formatDouble(getBuChaFee()));
				}
			}
		};
		vAmount.addTextChangedListener(mBackAmountWatcher);
	}
	
	private String getOrderId(){
		// Returns "" when initPage has not set the tag.
		return (vProdCode.getTag() != null) ? (String)vProdCode.getTag() : "";
	}
	
	
	
	/**
	 * 
	 *订单核对
	 */
	private void queryOrder() {
		DatabaseHelper dh = getDh();
		// Runs on the AsyncTask worker thread and replaces mOrder with the rows found for the
		// original order number.
		mOrder = ProductSellOrder.queryByOrderid(dh.getDb(), mArgs.getString("orderid"));
		dbDestory(dh);
	}
	
	
	/**
	 * 订单详情核对
	 */
	private void queryOrderDetail() {
		DatabaseHelper dh = getDh();
		// Loads detail rows for this order and product code, which the allocation loop walks batch
		// by batch.
		mDetail = ProductSellOrderDetail.queryByCostpriceAsc(dh.getDb(), mArgs.getString("orderid"),mArgs.getString("prodcode"));
		dbDestory(dh);
	}
	
	/**
	 * 生成退货订单详情
	 * @return
	 */
	private Boolean returnsOrderDetail(DatabaseHelper dh){
		// Returning false here makes recored skip setTransactionSuccessful, so nothing is
		// committed.
		if(mArgs == null || mArgs.isEmpty()){
			return false;
		}
		// One ContentValues is reused for every batch row. The batch-specific keys are overwritten
		// on each pass, while the shared keys are set once.
		ContentValues values = ProductSellOrderDetail.getInsertContentValues();
		String prodcode = mArgs.getString("prodcode").toString().trim();
		values.put("sd_orderid",getOrderId());
		values.put("sd_state", 200);
		values.put("sd_prodtype", mArgs.getInt("prodtype"));
		values.put("sd_prodname",mArgs.getString("prodname").toString().trim());
		values.put("sd_prodcode",prodcode);
		values.put("sd_unit", mArgs.getInt("unit"));
		values.put("sd_sellprice", mArgs.getDouble("sellprice"));
		values.put("sd_discount", mArgs.getDouble("discount"));
		int hasReturn = mArgs.getInt("hasreturns");
		int backAmount = getBackAmount();
		int thisCanAmount; 					// 当前批次可退数量
		int thisSellAmount = 0; 			// 已出现的累积流水总数量
		int thisSellAmountAccumulated = 0; 	// 已累积退货数量
		int thisBuynoAmount = 0; 			// 当前批次退货数量
		int thisLaveAamount = backAmount; 	// 当前剩余退货数量
		// Reset so that a repeated submit does not add onto the previous total.
		costPrice = 0; 						// 退货商品的实际进价
		// 按进价升序逐批次累计销售数量，跳过已退货的数量后，把本次退货数量依次分配到各批次
		for(int i=0;i<mDetail.size();i++){
			thisSellAmount += mDetail.get(i).getAsInteger("sd_sellamount");
			if(thisSellAmount > hasReturn){
				thisCanAmount = (thisSellAmount - (thisSellAmountAccumulated + hasReturn));
				if(thisLaveAamount <= thisCanAmount){
					thisBuynoAmount = thisLaveAamount;	// 退货订单直接可退的数量
				}  else {
					thisBuynoAmount = thisCanAmount;	// 退货订单可退的数量一部分数量
				}
				thisSellAmountAccumulated += thisBuynoAmount;
				thisLaveAamount = thisLaveAamount - thisBuynoAmount;
				String buyno = mDetail.get(i).getAsString("sd_buyno");
				double costprice = mDetail.get(i).getAsDouble("sd_costprice");
				values.put("sd_buyno",""+buyno);
				values.put("sd_costprice",costprice);
				costPrice += DoubleMethod.mul(costprice,thisBuynoAmount);
				// The batch's paid price is the discounted amount for its quantity, rounded to two
				// places, with no fee deduction.
				values.put("sd_paidprice", doubleRound(getBackFee(thisBuynoAmount)));
				values.put("sd_sellamount", thisBuynoAmount);
				// Each batch writes a detail row, a warehouse increment and an allocation record.
				// The first failure returns false and the whole transaction is abandoned.
				if (!ProductSellOrderDetail.insert(dh.getDb(), values)) {
					return false;
				}
				if(!returnWarehouse(dh,prodcode,buyno,thisBuynoAmount)){
					return false;
				}
				if(!returnsReserveAllocation(dh,buyno,costprice,thisBuynoAmount)){
					return false;
				}
				if(thisLaveAamount <= 0){
					break;
				}
			}
		}
		return true;
	}
	
	/**
	 * 生成退货订单
	 * @return
	 */
	private Boolean returnsOrder(DatabaseHelper dh) {
		Boolean b = false;
		if(mArgs == null || mArgs.isEmpty()){
			return b;
		}
		ContentValues values = ProductSellOrder.getInsertContentValues();
		// The quantity and amounts are read again from the input field, so they match what
		// returnsOrderDetail used within the same transaction.
		int sellamount 		= getBackAmount();
		double sellprice 	= mArgs.getDouble("sellprice");
		double backFee 		= getBackFee();
		double totlePrice 	= getBuChaFee();
		values.put("so_orderid", getOrderId());
		values.put("so_ordertype", ProductSellOrder.VALUE_ORDERTYPE_RETURNS);
		values.put("so_title", mArgs.getString("prodname").toString().trim());
		values.put("so_state", 200);
		// Uses costPrice as accumulated by returnsOrderDetail during this submit.
		values.put("so_costprice",doubleRound(costPrice));
		values.put("so_paidprice", doubleRound(totlePrice));
		values.put("so_totalprice", doubleRound(totlePrice));
		// The list price times the quantity is stored without rounding, unlike the paid and total
		// amounts.
		values.put("so_sellprice", DoubleMethod.mul(sellprice,sellamount));
		values.put("so_sellamount",sellamount);
		// Pay and success times copy whatever so_addtime the insert template already holds.
		values.put("so_paytime",values.getAsString("so_addtime"));
		values.put("so_suctime",values.getAsString("so_addtime"));
		if(mOrder != null){
			double fraction = mOrder.get(0).getAsDouble("so_fraction");
			if(fraction > 0){
				// 手续费 * (退货金额 / 订单总金额)
				double orderTotalPrice = DoubleMethod.add(mOrder.get(0).getAsDouble("so_totalprice"), fraction);
				// Same proportional fee share as getBuChaFee, stored rounded. It is set only when
				// the original order had a positive fee.
				fraction = fraction * (backFee / orderTotalPrice);
				values.put("so_fraction", doubleRound(fraction));
			}
		}
		b = ProductSellOrder.insert(dh.getDb(), values);
		return b;
	}
	
	/**
	 * 退货和同批次合并一起
	 * @param buyno
	 * @param amount
	 * @return
	 */
	private Boolean returnWarehouse(DatabaseHelper dh,String prodcode,String buyno,int amount) {
		Boolean b = false;
		if(mArgs == null || mArgs.isEmpty()){
			return b;
		}
		// Only the first stock row for this product and batch is updated. If there is none, false
		// is returned and the transaction fails.
		List<ContentValues> wares = Warehouse.queryWareListByProdcodeAndBuyno(dh.getDb(), prodcode, buyno);
		if(wares.size() <= 0){
			return b;
		}
		int wh_rreserve = wares.get(0).getAsInteger("wh_rreserve");
		// Adds the returned quantity to that batch's stock, so 10 plus 3 gives 13.
		wh_rreserve += amount;
		ContentValues cv = new ContentValues();
		cv.put("wh_rreserve", wh_rreserve);
		b = Warehouse.update(dh.getDb(), cv, null, prodcode,buyno);
		return b;
	}
	
	/**
	 * 生成库存调配记录
	 * @return
	 */
	private Boolean returnsReserveAllocation(DatabaseHelper dh,String buyno,double costprice,int amount){
		Boolean b = false;
		if(mArgs == null || mArgs.isEmpty()){
			return b;
		}
		ContentValues cv = ReserveAllocation.getInsertColumn();
		// Merchant, store and operator come from the current login. Each record gets its own new
		// order number, with ra_fromid pointing to the original sale.
		Bundle loginInfo = UserAuth.getLoginInfo();
		cv.put("ra_merchantid",loginInfo.getInt("merchantid"));
		cv.put("ra_storeid",loginInfo.getInt("storeid"));	
		cv.put("ra_orderid",Function.getOrderNo("",0));
		cv.put("ra_fromid",mArgs.getString("orderid"));
		cv.put("ra_type", 3);
		cv.put("ra_operuser", loginInfo.getString("user"));
		cv.put("ra_prodname",mArgs.getString("prodname").toString().trim());
		cv.put("ra_prodcode",mArgs.getString("prodcode").toString().trim());
		cv.put("ra_buyno",""+buyno);
		cv.put("ra_unit",mArgs.getInt("unit"));
		cv.put("ra_buyprice",costprice);
		cv.put("ra_reserve", 0);
		cv.put("ra_inreserve",3);
		cv.put("ra_amount",amount);
		cv.put("ra_allocationtime",Function.getDateTime(0, null));
		cv.put("ra_addtime",Function.getDateTime(0, null));
		b = ReserveAllocation.insert(dh.getDb(), cv);
		return b;
	}
	
	/**
	 * 录入订单
	 * @return
	 */
	private Boolean recored(){
		Boolean result = true;
		DatabaseHelper dh = getDh();
		// Detail rows must come first because they compute costPrice for the order row.
		// endTransaction commits only if setTransactionSuccessful was reached.
		dh.getDb().beginTransaction();
		if(result){
			result = returnsOrderDetail(dh);
		}
		if(result){
			result = returnsOrder(dh);
		}
		if(result){
			dh.getDb().setTransactionSuccessful();
		}
		dh.getDb().endTransaction();
		dbDestory(dh);
		return result;
	}
	
	
	// thread async task
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle> {
		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle bundle = new Bundle();
			// The result defaults to true, so a query, or a run cut short by isDestroy, reports
			// success.
			bundle.putBoolean("result", true);
			if(isDestroy){
				return bundle;
			}
			switch (params[0]) {
			case ASYNCTASK_KEY_QUERYPRODUCT:
				bundle.putInt("what", ASYNCTASK_KEY_QUERYPRODUCT);
				// 查询原销售订单
				queryOrder();
				// Detail rows are loaded only when the original order exists. Otherwise mDetail
				// keeps its previous contents.
				if(mOrder == null || mOrder.size() <= 0){
					break;
				}
				// 查询该商品的订单详情
				queryOrderDetail();
			break;
			case ASYNCTASK_KEY_SUBMIT:
				bundle.putInt("what", ASYNCTASK_KEY_SUBMIT);
				Boolean recored = recored();
				bundle.putBoolean("result",recored);
				if(recored){
					// The money box is opened only after a committed return with a non-zero net
					// refund while the printer is open.
					if(getBuChaFee() != 0 && mPrinterSalesTicket != null && mPrinterSalesTicket.isOpenPrinter()){
						mPrinterSalesTicket.operMoneyBox();
					}
				}
			break;
			}
			return bundle;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Bundle res) {
			if(isDestroy){
				return;
			}
			removeLoading();
			int what = -1;
			if(res.containsKey("what")){
				what = res.getInt("what");
			}
			switch (what) {
				case ASYNCTASK_KEY_QUERYPRODUCT:
					// A missing order or missing detail rows sends the user back. Otherwise the
					// controls become active only now, so no return can be submitted before the
					// data is loaded.
					if(mOrder == null || mOrder.size() <= 0 || mDetail == null || mDetail.size() <= 0){
						((Interface.OnNewFragmentLoadListener)getActivity()).onBackToFragment(1, 0);
						break;
					}
					vBack.setOnClickListener(new _clicks());
					saleBackAmountChangeListener();
					vConfirm.setOnClickListener(new _clicks());
				break;
				case ASYNCTASK_KEY_SUBMIT:
					Boolean valid = false;
					if(res.containsKey("result")){
						valid = res.getBoolean("result");
					}
					// On failure the screen stays open for another try. On success, the prompt's
					// button returns to fragment 1.
					if(valid == false){
						mPrompt = new Prompt(getActivity(),vBack)
						.setSureButton(getResources().getString(R.string.confirm),null)
						.setText("退货失败").show();
					} else {
						mPrompt = new Prompt(getActivity(),vBack)
						.setSureButton(getResources().getString(R.string.confirm),new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								((Interface.OnNewFragmentLoadListener)getActivity()).onBackToFragment(1, 0);
							}
						})
						.setText("退货完成").show();
					}
				break;
			}
		}
	}
	
	// some click
	private class _clicks implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.changingBack_confirm){
				// The quantity is checked again here because the watcher only clamps values that
				// are too large. Zero or invalid input is stopped at this point.
				if(getBackAmount() <= 0){
					mPrompt = new Prompt(getActivity(),vBack)
					.setSureButton(getResources().getString(R.string.confirm),null)
					.setText("请输入退货数量")
					.show();
				} else if(getBackAmount() > mArgs.getInt("canreturns")){
					mPrompt = new Prompt(getActivity(),vBack)
					.setSureButton(getResources().getString(R.string.confirm),null)
					.setText("最大可退数量：" + mArgs.getInt("canreturns"))
					.show();
				} else {
					mPrompt = new Prompt(getActivity(),vBack)
					.setSureButton(getResources().getString(R.string.confirm),new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The loading box is shown before the task starts and removed in
							// onPostExecute, or in destroy if the view goes away first.
							mLoading = new Loading(getActivity(),vConfirm);
							mLoading.setText("正在处理");
							mLoading.show();
							// 启动异步提交退货
							new asyncTask().execute(ASYNCTASK_KEY_SUBMIT);
						}
					})
					.setCloseButton(getResources().getString(R.string.close),null)
					.setText("请确认是否要退货").show();
				}
            } else if(v.getId() == R.id.changingBack_back){
            	mPrompt = new Prompt(getActivity(),vBack)
				.setSureButton(getResources().getString(R.string.confirm),new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((Interface.OnNewFragmentLoadListener)getActivity()).onBackToFragment(1, 0);
					}
				})
				.setCloseButton(getResources().getString(R.string.close),null)
				.setText("你还未完成本次退货操作，是否确认退出？").show();
			}
		}
    }
	
	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		// A cancelled result is ignored, so the setup page can be closed without a reconnect.
		if(resCode == Activity.RESULT_CANCELED) {
			
			return;
		}
		switch (reqCode) {
		case _SET_PRINTER:
			Boolean result = false;
			if(data.getExtras().containsKey("result")){
				result = data.getExtras().getBoolean("result");
			}
			if(result == true){
				// After a successful printer setup, the connection is retried, waiting 800 ms
				// before reporting the outcome.
				contentPrinter(UserAuth.getPrinterReset(), 800);
			}
		break;
		}
	}
	
	/**
	 * fragment销毁处理
	 * 
	 * 移除打印机连接的延时消息、标记已销毁，关闭系统提示、toast和加载框
	 */
	private void destroy() {
		// Only the printer message is removed here. The other pending messages are dropped by the
		// isDestroy check in handleMessage.
		removeConnectPrinterDelayMessage();
		isDestroy = true;
		if(mPrompt != null){
			mPrompt.dismiss();
		}
		if(mToast != null){
			mToast.cancel();
		}
		removeLoading();
	}
	
	@Override
	public void onDestroyView() {
		// Dialogs, toast and loading box are closed before super tears the view down.
		destroy();
		super.onDestroyView();
		System.gc();
	}
	
	@Override
	public void OnFragmentSetResult(Bundle args) {
		
	}
	
	private void closeSoftInput(){
		if(getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus().getWindowToken() != null){
			InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);   
			inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);    
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			closeSoftInput();
		}
		return getActivity().onTouchEvent(event);
	}
	
	
}
