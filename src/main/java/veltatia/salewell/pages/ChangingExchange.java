/*
 * Swaps a returned item from an earlier sale for a different product and records both halves in
 * the local database. A delayed init builds the page, then a background task loads the original
 * order and its detail rows. Only when both exist does it attach the text watchers, the confirm
 * handler and a printer connection. Typing or scanning a barcode schedules a debounced product
 * search that fills mProduct with stock figures, and the amount watchers recompute the difference
 * fee shown in vFee. Confirm runs recored on a worker thread, which writes a return detail and
 * order plus a new sale detail and order in one transaction. isDestroy stops late handler and task
 * callbacks once the view is destroyed.
 */
package veltatia.salewell.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import veltatia.salewell.zxing.CaptureActivity;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.DoubleMethod;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.ValidData;
import veltatia.salewell.pages.lib.CloseInputKey;
import veltatia.salewell.pages.lib.Interface.OnNewFragmentLoadListener;
import veltatia.salewell.pages.lib.Interface.OnStartFragmentForResultListener;
import veltatia.salewell.pages.lib.LSToast;
import veltatia.salewell.pages.lib.Loading;
import veltatia.salewell.pages.lib.PageFunction;
import veltatia.salewell.pages.lib.PrinterSalesTicket;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.sql.PictureInfo;
import veltatia.salewell.pages.sql.ProductDetail;
import veltatia.salewell.pages.sql.ProductSellOrder;
import veltatia.salewell.pages.sql.ProductSellOrderDetail;
import veltatia.salewell.pages.sql.ReserveAllocation;
import veltatia.salewell.pages.sql.Warehouse;

/**
 * Input arrives only through fragment arguments (orderid, prodcode, prodname, prodimg, prodtype,
 * unit, sellprice, discount, singlepaidprice, canreturns, hasreturns). Leaving the page goes
 * through the host activity, which is cast to OnNewFragmentLoadListener.
 */
public class ChangingExchange extends Fragment implements OnStartFragmentForResultListener,CloseInputKey{
	private Bundle mArgs;
	private TextView vBackProdCode;
	private EditText vProdCode;
	private EditText vBackAmount;
	private Button vScanner;
	private EditText vAmount;
	private EditText vFee;
	private TextView vNewProdName;
	private ImageView vNewProdImg;
	private Button vBack;
	private Button vConfirm;
	private TextWatcher mBackAmountWatcher;
	private TextView vCenterTitle;
	private TextView vOrderid;
	private TextWatcher mProductWatcher; 
	private String mMoneySign;
	/**
	 * Replaced with an empty list at the start of every search and set to the query rows at the
	 * end, so an empty list means no usable product.
	 */
	private List<ContentValues> mProduct;//新发商品
	private LSToast mToast;//提示
	/**
	 * Row 0 supplies so_authdiscount, so_fraction and so_totalprice for all the fee maths; it is
	 * filled by queryOrder before any watcher is attached.
	 */
	private List<ContentValues> mOrder = new ArrayList<ContentValues>();//原销售单
	/**
	 * Rows from queryByCostpriceAsc for this order and product code; returnsOrderDetail consumes
	 * them in list order as batches.
	 */
	private List<ContentValues> mDetail = new ArrayList<ContentValues>();//销售单明细
	private Prompt mPrompt;						   
	/**
	 * Keys passed to asyncTask and echoed back as "what", so onPostExecute knows which job
	 * finished.
	 */
	private static final int ASYNCTASK_KEY_QUERYPRODUCT=1;
	private static final int ASYNCTASK_KEY_SUBMIT=2;
	private static final int ASYNCTASK_KEY_ORDER=3;
    /**
     * Message codes for mDelay; setDelayMessage drops any pending message with the same code
     * before posting, so repeated requests restart the timer instead of stacking.
     */
    private static final int DELAYRUN_WHAT_INITPAGE=0;
    private static final int DELAYRUN_WHAT_QUERYPRODUCT=1; 
    private static final int DELAYRUN_WHAT_CONNECTPRINTER=2; 
    private static final int DELAYRUN_WHAT_QUERYORDER=3;
    /**
     * Delays in milliseconds.
     */
    private static final int DELAYRUN_TIME_DEFAULT=500; 
    private static final int DELAYRUN_TIME_SEARCH=1000;
    private static final int  DELAYRUN_TIME_CONNECTPRINTER=1000;
    /**
     * Set by destroy and checked by the handler, by the task before and after its work, and by
     * showProduct, so work queued before destruction does not touch released views.
     */
    private Boolean isDestroy=false;
    private PrinterSalesTicket mPrinterSalesTicket;//打印机
    private Loading mLoading=null;
    private TextWatcher mAmountWatcher;
    /**
     * Request codes matched in onActivityResult.
     */
    public final static int _RESULT_SCANNER=10;//二维码扫描
    public final static int _SET_PRINTER=11;
    public final static int _PROD_EDIT=12;
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.changing_exchange, container, false);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Reset so a recreated view lets the delayed handler run again.
		isDestroy=false;
		mArgs = this.getArguments();
		// Without arguments there is no order to exchange, so the host is asked to go back instead
		// of building the page.
		if(mArgs==null){// 防止窗口遭回收
			((OnNewFragmentLoadListener) getActivity()).onBackToFragment(1, 0);
		}else{
			 setInitPageDelayMessage();//延时加载
		}
	}

	/**
	 * Looks views up through the activity rather than the fragment's own root, so these ids must
	 * be unique in the activity; it runs from the delayed init message, after onCreateView has
	 * inflated the layout.
	 */
	private void initView(){
		vBackProdCode=(TextView)getActivity().findViewById(R.id.changingExchange_prodcode_back);//退货商品条码
		vProdCode = (EditText)getActivity().findViewById(R.id.changingExchange_prodcode);//新发商品条码
		vBackAmount= (EditText)getActivity().findViewById(R.id.changingExchange_count_back);//退货数量
		vScanner=(Button)getActivity().findViewById(R.id.changingExchange_scanner);
		vAmount= (EditText)getActivity().findViewById(R.id.changingExchange_count);//新发商品数量
		vFee= (EditText)getActivity().findViewById(R.id.changingExchange_payfee);//补差费
		vNewProdName = (TextView)getActivity().findViewById(R.id.changingExchange_prodname);
		vNewProdImg = (ImageView)getActivity().findViewById(R.id.changingExchange_img);
		vBack= (Button)getActivity().findViewById(R.id.changingExchange_back);
		vCenterTitle= (TextView)getActivity().findViewById(R.id.changingExchange_center_top);//middle标题
		vOrderid= (TextView)getActivity().findViewById(R.id.changingExchange_center_bottom);//销售单号
		vConfirm = (Button)getActivity().findViewById(R.id.changingExchange_confirm);//换货按钮
		vCenterTitle.setText(getResources().getString(R.string.changing_change));
		vOrderid.setText("\u9500\u552e\u5355\u53f7\uff1a"+mArgs.getString("orderid"));
		// Only scanner and back are wired here; confirm gets its listener after the order has
		// loaded, so pressing it earlier does nothing.
		vScanner.setOnClickListener(new _clicks());
		vBack.setOnClickListener(new _clicks());
		// Used as the prefix of every text written into vFee.
		mMoneySign=getResources().getString(R.string.tv_money_sign);
	}

	/**
	 * 用Handler来处理延时加载
	 * 加载页面
	 * 加载提示
	 **/
    private void removeDelayMessage(int what){
    	// Guarded so that removing a code with nothing pending is skipped.
    	if(mDelay!=null&&mDelay.hasMessages(what)){
    		mDelay.removeMessages(what);
    	}
    }
    
    private void removeAutoSearchProductDelayMessage(){
    	this.removeDelayMessage(this.DELAYRUN_WHAT_QUERYPRODUCT);
    }
    
    private void removeConnectPrinterDelayMessage(){
    	this.removeDelayMessage(this.DELAYRUN_WHAT_CONNECTPRINTER);
    }
    
    /**
     * Removing first restarts the timer: each new product-search request pushes the search back by
     * DELAYRUN_TIME_SEARCH until input pauses for 1000 ms.
     */
    private void setDelayMessage(int what,int time){
    	if(mDelay!=null){
			this.removeDelayMessage(what);
			mDelay.sendEmptyMessageDelayed(what, time);
		}
    }
    
	private void setInitPageDelayMessage(){
		this.setDelayMessage(DELAYRUN_WHAT_INITPAGE, DELAYRUN_TIME_DEFAULT);
	}
    
    private void setAutoSearchProductDelayMessage(){
    	this.setDelayMessage(DELAYRUN_WHAT_QUERYPRODUCT, DELAYRUN_TIME_SEARCH);
    }
    
    private void setQueryOrderDelayMessage(){
    	this.setDelayMessage(DELAYRUN_WHAT_QUERYORDER, DELAYRUN_TIME_DEFAULT);
    }
    
    private void setConnectPrinterDelayMessage(){
    	this.setDelayMessage(DELAYRUN_WHAT_CONNECTPRINTER, DELAYRUN_TIME_CONNECTPRINTER);
    }
    
	/**
	 * Bound to the looper of the thread that constructs the fragment; the cases touch views, so
	 * that has to be the main thread.
	 */
	Handler mDelay=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(isDestroy){return;}
			switch(msg.what){
			case DELAYRUN_WHAT_INITPAGE:
				// Init chains three steps: find views, show the returned item, then post a second
				// delayed message for the order query, so the order loads only after the page is
				// shown.
				initView();
				initPage();
				setQueryOrderDelayMessage();
				break;
			case DELAYRUN_WHAT_QUERYPRODUCT:
				new asyncTask().execute(ASYNCTASK_KEY_QUERYPRODUCT);
				break;
			case DELAYRUN_WHAT_CONNECTPRINTER:
				// Connects using the saved reset flag, with no extra wait before reporting.
				contentPrinter(UserAuth.getPrinterReset(),0);
				break;
			case DELAYRUN_WHAT_QUERYORDER:
				// The Loading overlay stays until onPostExecute calls removeLoading.
				mLoading=new Loading(getActivity(),vConfirm);mLoading.setText("\u6b63\u5728\u5c31\u7eea");mLoading.show();
	            new asyncTask().execute(ASYNCTASK_KEY_ORDER);
				break;
			}
		}
	};
	//worker threads(工具线程)
    private DatabaseHelper getDh(){
    	// Each call opens a new helper, and callers pair it with dbDestory so the database is
    	// closed after each unit of work.
    	return new DatabaseHelper(getActivity());
    }
    
    private void dbDestory(DatabaseHelper dh){
    	dh.getDb().close();
		dh.close();
    }
    
    private void showTips(String mesg){
    	// Keeps only the latest toast in mToast, so destroy can cancel it.
    	mToast=new LSToast(getActivity(),mesg,0);
    }
    
    private void removeLoading(){
    	if(mLoading instanceof Loading){mLoading.dismiss();mLoading=null;}
    }
    
    private double doubleRound(double doubleVal){
    	return DoubleMethod.round(doubleVal,2);
    }
    
    /**
     * Rounds to two places first, then formats with fixed decimals, e.g. 12.5 becomes "12.50" and
     * -3 becomes "-3.00"; a formatting IllegalArgumentException falls back to "0.00".
     */
    private String formatDouble(double doubleVal){
    	String rs;
        try{
           doubleVal=this.doubleRound(doubleVal);
           rs = new DecimalFormat("0.00").format(doubleVal);
        } catch (IllegalArgumentException e) {
        	System.out.println("formatDouble->IllegalArgumentException "+e.getMessage());
          rs = "0.00";
        }
        return rs;
    }
    
    /**
     * Set by returnsOrderDetail as the sum of batch cost times returned amount and read by
     * returnsOrder, so the detail step must run first.
     */
    double costPrice = 0;//总成本价
    /**
	 * 设置打印机
	 */
	private void askSettingPrinter(){
		// Offers to open printer settings for a result under _SET_PRINTER, or to stop these
		// warnings through UserAuth.closeWarnPrinter; contentPrinter calls it only after a failed
		// connection while warnings are on.
		mPrompt=new Prompt(getActivity(),vBack).setModuleKey(4).setSureButton(getResources().getString(R.string.sales_settingprinter),new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(getActivity(),WindowFrameTwo.class);
				intent.putExtra("veltatia.salewell.pages.WindowFrameTwo.class_key","PrinterSetting");
				intent.putExtra("result",true);
				startActivityForResult(intent, _SET_PRINTER);
				getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		}).setNeverButton(getActivity().getResources().getString(R.string.donot_prompt),new OnClickListener(){
			@Override
			public void onClick(View v) {
				UserAuth.closeWarnPrinter(5);
			}
		}).setCloseButton(getActivity().getResources().getString(R.string.close),null).setText(getResources().getString(R.string.sales_ask_settingprinter)).show();
	}
	/**
	 * Summed by changeOrderDetail and written by changeOrder as the new order's cost, so the
	 * detail step must come before the order step.
	 */
	private double totalCostprice = 0;
	/**
	 * 连接打印机
	 */
	public void contentPrinter(final Boolean reset,final int delayTime){
		// Connects on a separate thread. delayTime only adds a wait after the attempt, before
		// reporting. A null mPrinterSalesTicket counts as a failed connection.
		new Thread(new Runnable() {
		     @Override
		     public void run() {
		    	Boolean connect=false;
		    	if(mPrinterSalesTicket!=null){connect=mPrinterSalesTicket.connectPrinter(reset);}
		     	if(delayTime>0){
		     	   try {
					Thread.sleep(delayTime);
	     		   } catch (InterruptedException e) {
	     			 e.printStackTrace();
	     		  }
		     	}
		     	final Boolean connectRs=connect;
		     	// The fragment may have been detached while this thread ran, leaving getActivity()
		     	// null.
		     	if(getActivity()==null||getActivity().getApplicationContext()==null){return;}
		        getActivity().runOnUiThread(new Runnable() {
		              @Override
		              public void run() {
			              // Checked again because the runnable runs later on the UI thread, by
			              // which time the fragment may be gone.
			              if(getActivity()==null||getActivity().getApplicationContext()==null||connectRs||!UserAuth.isWarnPrinter(5)){return;}
			              askSettingPrinter();
		               }
		           });
		     }
		  }).start();
    }

	@Override
	public void onResume() {
		super.onResume();
	} 
	
	/**
	 * 获取退货数量
	 * 获取新发数量
	 */
	private int getBackAmount(){
		// Empty or non-integer text yields 0, which the confirm click rejects.
		String amount = vBackAmount.getText().toString().trim();
		int num=0;
		if(ValidData.validInt(amount)){
			num =  (int)Integer.valueOf(""+amount);
		}
		return num;
	}
	
	private int getAmount(){
		String amount = vAmount.getText().toString().trim();
		int num=0;
		if(ValidData.validInt(amount)){
			num =  (int)Integer.valueOf(""+amount);
		}
		return num;
	}
	
	private String getProductCode(){
		String prodcode=this.vProdCode.getText().toString().trim();
		return prodcode;
	}
	
	/**
	 * 获取原来支付的钱，和折扣率
	 */
	private double getBackFee(){
		// Unit price paid times the order's so_authdiscount times the returned amount, unrounded;
		// e.g. 20.00 paid, discount 0.9 and 3 returned gives 20 × 0.9 × 3 = 54.0.
		double paidprice = mArgs.getDouble("singlepaidprice");
		if(mOrder!=null){//优惠后的实际售价
			paidprice = DoubleMethod.mul(paidprice,mOrder.get(0).getAsDouble("so_authdiscount"));
		}
		int backAmount=getBackAmount();
		double price = DoubleMethod.mul(paidprice,backAmount);
		return price;
	}
	
	/**
	 * Removes this refund's proportional share of the order's rounding fraction. With a fee of 54,
	 * so_fraction 0.5 and so_totalprice 99.5, the total is 100, so 54 − 0.5 × (54 / 100) = 53.73.
	 */
	private double getBackFeeNoFraction(){//应该支付的费用
		double backFee = getBackFee();
		if(mOrder!=null){//抹零
			double fraction=mOrder.get(0).getAsDouble("so_fraction");
			if(fraction>0){
			    // Adding the fraction back to so_totalprice gives the base the fraction is spread
			    // over.
			    double orderTotalPrice=DoubleMethod.add(mOrder.get(0).getAsDouble("so_totalprice"),fraction);//总金额
			    backFee-=fraction*(backFee/orderTotalPrice);
			}
		}
		return backFee;
	}
	
	/**
	 * Same per-unit price as getBackFee but for a given amount, so returnsOrderDetail can price
	 * each batch separately.
	 */
	private double getBackFee(int backAmount){
		double paidprice = mArgs.getDouble("singlepaidprice");
		if(mOrder!=null){//优惠后的实际售价
			paidprice = DoubleMethod.mul(paidprice,mOrder.get(0).getAsDouble("so_authdiscount"));
		}
		return DoubleMethod.mul(paidprice,backAmount);
	}
	
	/**
	 * Difference the customer settles: the new product's price times pd_discount times the new
	 * amount, minus the fraction-adjusted refund. A positive value means the customer pays and a
	 * negative one means a refund. For example, 30.00 at discount 1.0 for 2 units against a refund
	 * of 53.73 gives 60 − 53.73 = 6.27.
	 */
	private double getBuChaFee(){
		double backFee = getBackFee();
		if(mOrder!=null){//抹零
			double fraction=mOrder.get(0).getAsDouble("so_fraction");
			if(fraction>0){
			    double orderTotalPrice=DoubleMethod.add(mOrder.get(0).getAsDouble("so_totalprice"),fraction);//总金额
			    backFee-=fraction*(backFee/orderTotalPrice);
			}
		}
		double buChaFee;
		List<ContentValues> product=mProduct;
		// With no product found, the whole refund shows as a negative amount.
		if(product==null||product.size()<=0){//没有查到商品
			buChaFee=-backFee;
		}else{
			double sellPrice = product.get(0).getAsDouble("pd_sellprice");
			double discount = product.get(0).getAsDouble("pd_discount");
			double orderFee = DoubleMethod.mul(DoubleMethod.mul(sellPrice,discount), this.getAmount());
			buChaFee = DoubleMethod.sub(orderFee,backFee);
		}
		return buChaFee;
	}
	
	/**
	 * 加载订单项内容
	 * 退货商品项
	 */
	private void initPage(){
		if(mArgs!=null){
			vBackProdCode.setText(mArgs.getString("prodcode"));
			// Each side gets its own order number, generated once by Function.getOrderNo; on
			// submit the return order uses one tag and the new sale the other.
			vBackProdCode.setTag(Function.getOrderNo("",0));
			vProdCode.setTag(Function.getOrderNo("",0));
			((TextView)getActivity().findViewById(R.id.changingExchange_prodname_back)).setText(mArgs.getString("prodname"));
			ImageView product_pic = (ImageView)getActivity().findViewById(R.id.changingExchange_img_back);
			String prodImg = ""+mArgs.getString("prodimg");
			if(prodImg.length()>0){
				// The thumbnail is sized to the ImageView's current width and height. A file that
				// fails to decode gives a null bitmap and the default picture.
				final Bitmap bitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(prodImg), product_pic.getWidth(), product_pic.getHeight());
				if(bitmap!=null){
					product_pic.setImageBitmap(bitmap);	
				}else{
					product_pic.setImageResource(R.drawable.pur_history_default_pic);
				}
			}
		}
	}
	
	/**
	 * 退货数量
	 */
	private void saleBackAmountChangeListener(){
		// Clamps the returned amount to canreturns. Entering 7 when canreturns is 5 rewrites the
		// field to 5, which fires this watcher again and then takes the else branch to refresh the
		// fee.
		this.mBackAmountWatcher = new TextWatcher() { 
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) { 
				  
			} 
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				 
			} 
			@Override
			public void afterTextChanged(Editable s) { 
				 if(getBackAmount()>mArgs.getInt("canreturns")){
					 vBackAmount.setText(""+mArgs.getInt("canreturns"));
					 showTips("\u6700\u5927\u53ef\u56de\u6536\u6570\u91cf\uff1a"+mArgs.getInt("canreturns"));
				 }else{
					 vFee.setText(mMoneySign+" "+formatDouble(getBuChaFee()));
				 }
			} 
		};
		vBackAmount.addTextChangedListener(this.mBackAmountWatcher);
	}
	
	/**
	 * 数量
	 */
	private void saleAmountChangeListener(){
		// No upper bound is applied here; the stock limit is checked when confirm is pressed.
		this.mAmountWatcher = new TextWatcher() { 
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) { 
				  
			} 
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				 
			} 
			@Override
			public void afterTextChanged(Editable s) { 
				 vFee.setText(mMoneySign+" "+formatDouble(getBuChaFee()));
			} 
		};
		vAmount.addTextChangedListener(this.mAmountWatcher);
	}
	
	/**
	 * 搜索商品 （TextWatcher）
	 **/
	private void newProductChangeListener(){
		this.mProductWatcher = new TextWatcher() { 
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Each keystroke cancels a pending search, so only the text left after a pause is
				// searched.
				removeAutoSearchProductDelayMessage();
			} 
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				
			} 
			@Override
			public void afterTextChanged(Editable s) { 
				String prod=""+s;
				// trim and the replace calls drop the line breaks. If cleaning changed the text,
				// it is written back through PageFunction.getAllBarcode. That fires this watcher
				// again, and the second pass matches and schedules the search. Selecting all lets
				// the next scan replace the code.
				String productCode=prod.trim().replace("\n", "").replace("\r", "");
				// An empty code neither searches nor clears mProduct, so the previously found
				// product stays selected.
				if(productCode.isEmpty()){
			    }else{
			    	if(!prod.equals(productCode)){
			    		productCode=PageFunction.getAllBarcode(productCode);
			    		vProdCode.setText(productCode);
	                    Selection.selectAll(vProdCode.getText());
			    	}else{
			    		setAutoSearchProductDelayMessage();
			    	}
			    }
			} 
		};
		vProdCode.addTextChangedListener(this.mProductWatcher);
	}

	private String getBackOrderId(){
		// Reads the order id that initPage stored in the tag, or an empty string if none was set.
		return vBackProdCode.getTag()!=null?(String)vBackProdCode.getTag():"";
	}
	
	private String getOrderId(){
		return vProdCode.getTag()!=null?(String)vProdCode.getTag():"";
	}
	
	/**
	 * Splits the returned amount across the original detail rows, skipping units already returned.
	 * For rows of 2, 3 and 4 units, hasreturns 3 and 4 to return: row 1 brings the running total
	 * to 2, which does not exceed 3, so it is skipped. Row 2 reaches 5, thisCanAmount = 5 − (4 − 4
	 * + 3) = 2, so 2 are returned and 2 remain. Row 3 reaches 9, thisCanAmount = 9 − (4 − 2 + 3) =
	 * 4, so the last 2 are returned and the loop stops.
	 */
	private Boolean returnsOrderDetail(DatabaseHelper dh){//退货商品项
		 if(mArgs!=null&&!mArgs.isEmpty()){
		  	 ContentValues cv = ProductSellOrderDetail.getInsertContentValues();
		  	 String prodcode = mArgs.getString("prodcode").toString().trim();
		  	 // One ContentValues is reused for every batch, and the per-batch fields are
		  	 // overwritten before each insert.
		  	 cv.put("sd_orderid",getBackOrderId());
		  	 cv.put("sd_state",200);
		  	 cv.put("sd_prodtype",mArgs.getInt("prodtype"));
		  	 cv.put("sd_prodname",mArgs.getString("prodname").toString().trim());
		  	 cv.put("sd_prodcode",prodcode);
		  	 cv.put("sd_unit",mArgs.getInt("unit"));
		  	 cv.put("sd_sellprice",mArgs.getDouble("sellprice"));
		  	 cv.put("sd_discount",mArgs.getDouble("discount"));
		  	 int hasReturn=mArgs.getInt("hasreturns");//已退回数量
		  	 int backAmount = this.getBackAmount();//退货数量
		  	 int amountLoop=0;
		  	 int thisLaveAamount = backAmount;
		  	 // Reset here and accumulated per batch for returnsOrder to read.
		  	 costPrice = (double) 0;
		  	 for(int i=0;i<mDetail.size();i++){
		  		 amountLoop += mDetail.get(i).getAsInteger("sd_sellamount");
		  		 if(amountLoop>hasReturn){
		  			 // Units sold up to this row, minus units already accounted for (earlier
		  			 // returns plus those taken in this call), gives what this row still holds.
		  			 int thisCanAmount=amountLoop-(backAmount-thisLaveAamount+hasReturn);
		  			 int thisBuynoAmount=  thisLaveAamount<=thisCanAmount?thisLaveAamount:thisCanAmount;//当前批次退货数量
		  			 thisLaveAamount -= thisBuynoAmount;
		  			 String buyno = mDetail.get(i).getAsString("sd_buyno");
		  			 double costprice = mDetail.get(i).getAsDouble("sd_costprice");
		  			 cv.put("sd_buyno", buyno+"");
			  	     cv.put("sd_costprice",costprice);
			  	     costPrice += DoubleMethod.mul(costprice,thisBuynoAmount);
			  	     // The batch refund is the discounted unit price times the batch amount,
			  	     // rounded to two places; no fraction share is removed at this level.
			  	     cv.put("sd_paidprice",doubleRound(this.getBackFee(thisBuynoAmount)));
			  	     cv.put("sd_sellamount",thisBuynoAmount);
			  	     // Each batch inserts a detail row, adds the units back to that batch's
			  	     // wh_rreserve and logs a ReserveAllocation. Any false stops here, and recored
			  	     // then rolls back.
			  	     if(!ProductSellOrderDetail.insert(dh.getDb(),cv)){return false;}
			  	     if(!this.returnWarehouse(dh,prodcode,buyno,thisBuynoAmount)){return false;}
			  	     if(!this.returnsReserveAllocation(dh,buyno,costprice,thisBuynoAmount)){return false;}
			  	     if(thisLaveAamount<=0){break;}//退货结束
		  		}
		  	}
		  	return true;
		  }
		  return false;
	}

	/**
	 * Writes the return order header under getBackOrderId with type VALUE_ORDERTYPE_CHANGE. Paid
	 * and total both take the fraction-adjusted refund, while so_sellprice is the list sellprice
	 * times the amount. It relies on costPrice from returnsOrderDetail.
	 */
	private Boolean returnsOrder(DatabaseHelper dh){
		if(mArgs!=null&&!mArgs.isEmpty()){
		   ContentValues cv = ProductSellOrder.getInsertContentValues();
		   int sellamount=this.getBackAmount();//退货数量
		   double sellprice=mArgs.getDouble("sellprice");//实际售价
		   double backFee= this.getBackFee();//原来的钱
		   double totlePrice=this.getBackFeeNoFraction();//应退金额
		   cv.put("so_orderid",this.getBackOrderId());
		   cv.put("so_ordertype",ProductSellOrder.VALUE_ORDERTYPE_CHANGE);
		   cv.put("so_title",mArgs.getString("prodname").toString().trim());
		   cv.put("so_state",200);
		   cv.put("so_costprice",doubleRound(costPrice));//总成本
		   cv.put("so_paidprice",doubleRound(totlePrice));//实付
		   cv.put("so_totalprice",doubleRound(totlePrice));//应收  成交金额
		   cv.put("so_sellprice",DoubleMethod.mul(sellprice,sellamount));//售价  成交金额
		   cv.put("so_sellamount",sellamount);
		   // Both times copy whatever so_addtime getInsertContentValues put in, so all three
		   // match.
		   cv.put("so_paytime",cv.getAsString("so_addtime"));
		   cv.put("so_suctime",cv.getAsString("so_addtime"));
		   if(mOrder!=null){//重新计算抹零
			   double fraction=mOrder.get(0).getAsDouble("so_fraction");
			   if(fraction>0){
			       double orderTotalPrice=DoubleMethod.add(mOrder.get(0).getAsDouble("so_totalprice"),fraction);//总金额
			       // The same share getBackFeeNoFraction subtracted: 0.5 × (54 / 100) = 0.27 in
			       // that example, so refund plus fraction equals the unadjusted fee.
			       fraction*=(backFee/orderTotalPrice);
			       cv.put("so_fraction",doubleRound(fraction));//抹零
			   }
		   }
		   return ProductSellOrder.insert(dh.getDb(),cv);
		}
		return false;
	}
	
	/**
	 * Logs one allocation row per returned batch, with a fresh order number, the original order id
	 * as ra_fromid, and the merchant, store and user from UserAuth.getLoginInfo.
	 */
	private Boolean returnsReserveAllocation(DatabaseHelper dh,String buyno,double costprice,int amount){
		if(mArgs!=null&&!mArgs.isEmpty()){
		    ContentValues cv = ReserveAllocation.getInsertColumn();
		    Bundle loginInfo = UserAuth.getLoginInfo();
		    cv.put("ra_merchantid", loginInfo.getInt("merchantid"));
		    cv.put("ra_storeid", loginInfo.getInt("storeid"));
		    cv.put("ra_orderid", Function.getOrderNo("",0));
		    cv.put("ra_fromid", mArgs.getString("orderid"));
		    cv.put("ra_type", 4);
		    cv.put("ra_operuser", loginInfo.getString("user"));
		    cv.put("ra_prodname",mArgs.getString("prodname").toString().trim());
		    cv.put("ra_prodcode",mArgs.getString("prodcode").toString().trim());
		    cv.put("ra_buyno",buyno+"");
		    cv.put("ra_unit",mArgs.getInt("unit"));
		    cv.put("ra_buyprice", costprice);
		    cv.put("ra_reserve",0);
		    cv.put("ra_inreserve", 3);
		    cv.put("ra_amount", amount);
		    cv.put("ra_allocationtime", Function.getDateTime(0,null));
		    cv.put("ra_addtime", Function.getDateTime(0,null));
		    return ReserveAllocation.insert(dh.getDb(),cv);
		}
		return false;
	}
	
	//在售出的商品是不是 在库存中存在 如存在 则查询出在预留中的数量，加上要退回的数量，更新预留中的数量
	private Boolean returnWarehouse(DatabaseHelper dh,String prodcode,String buyno,int amount){
		if(mArgs!=null&&!mArgs.isEmpty()){
			List<ContentValues> wares = Warehouse.queryWareListByProdcodeAndBuyno(dh.getDb(),prodcode,buyno);
		    if(wares.size()<=0){return false;}
		    int wh_rreserve = wares.get(0).getAsInteger("wh_rreserve");
			wh_rreserve+=amount;
			ContentValues cv = new ContentValues();
		    cv.put("wh_rreserve",wh_rreserve);
		    return Warehouse.update(dh.getDb(),cv,null,prodcode,buyno);
		}
		return false;
	}
	
	/**
	 * Issues the new product from warehouse rows in the order queryWareListByProdcode returns
	 * them, taking wh_freserve from each until the amount is covered. For an amount of 5 and rows
	 * holding 3 and 4, the while loop stops at num = 2 (3, then 7); the first row gives 3 and the
	 * last gives 5 − 3 = 2.
	 */
	private Boolean changeOrderDetail(DatabaseHelper dh){//补差
		if(mArgs!=null&&!mArgs.isEmpty()){
			// Reads the product code from mProduct, so a successful search must have filled it.
			List<ContentValues> wares =Warehouse.queryWareListByProdcode(dh.getDb(),mProduct.get(0).getAsString("pd_prodcode").toString().trim());
		  	if(wares==null||wares.size()<=0){return false;}
		  	ContentValues cv = ProductSellOrderDetail.getInsertContentValues();
		  	double pd_sellprice = mProduct.get(0).getAsDouble("pd_sellprice");//售价
		  	double pd_discount = mProduct.get(0).getAsDouble("pd_discount");//折扣优惠
		  	double paidprice = DoubleMethod.mul(pd_sellprice,pd_discount);//实际售价(优惠后的售价)
		  	String pd_prodcode = mProduct.get(0).getAsString("pd_prodcode").toString().trim();
		  	String wh_buyno=wares.get(0).getAsString("wh_buyno").toString().trim();
		  	cv.put("sd_orderid",this.getOrderId());
		  	cv.put("sd_state",200);
		  	cv.put("sd_prodname",mProduct.get(0).getAsString("pd_prodname").toString().trim());
		  	cv.put("sd_prodcode",pd_prodcode);
		    // sd_buyno, sd_costprice and sd_sellamount set here are overwritten for each batch in
		    // the loop below.
		    cv.put("sd_buyno",wh_buyno);
		  	cv.put("sd_unit","0");
		  	cv.put("sd_costprice",wares.get(0).getAsDouble("wh_buyprice"));
		  	cv.put("sd_sellprice",pd_sellprice);
		  	cv.put("sd_paidprice",doubleRound(paidprice));//实际售价
		  	cv.put("sd_discount",pd_discount);
		  	cv.put("sd_sellamount",this.getAmount());
		  	int num=0;
		  	int addnum=0;
		  	while(addnum<this.getAmount()){//需要用到的批次数
		  	   addnum+=wares.get(num).getAsInteger("wh_freserve");num++;
		  	}
		  	int tAmount=0;
		  	totalCostprice=0;
		  	for(int x=0;x<num;x++){
		  	 cv.put("sd_buyno",new StringBuilder().append(wares.get(x).getAsString("wh_buyno")).toString().trim());
		  	 // Only the last batch used takes the remainder; earlier ones give their full
		  	 // wh_freserve.
		  	 int thisNum = (x==(num-1))?(this.getAmount()-tAmount):wares.get(x).getAsInteger("wh_freserve");
		  	 tAmount+=wares.get(x).getAsInteger("wh_freserve");
		  	 double cosprice = doubleRound(wares.get(x).getAsDouble("wh_buyprice"));
		  	 // Cost is rounded per batch before multiplying, then summed into totalCostprice for
		  	 // changeOrder.
		  	 totalCostprice+=DoubleMethod.mul(cosprice,thisNum);
		  	 cv.put("sd_costprice",wares.get(x).getAsDouble("wh_buyprice"));
			 cv.put("sd_sellamount",thisNum);
		     if(!ProductSellOrderDetail.insert(dh.getDb(),cv)){return false;}
		     // Warehouse.updateFreserve is given the batch and the amount issued from it; a false
		     // aborts the transaction.
		     if(!Warehouse.updateFreserve(dh.getDb(),thisNum,pd_prodcode,cv.getAsString("sd_buyno"))){return false;}
		  	}
		  	return true;
		  }
		  return false;
	}
	
	/**
	 * Re-checks the amount against the wh_freserve stored on mProduct by the search, inside the
	 * transaction. It then writes the new sale under getOrderId with paid and total equal to the
	 * discounted price times the amount, e.g. 30.00 × 0.9 × 2 = 54.00.
	 */
	private Boolean changeOrder(DatabaseHelper dh){//补差
		if(mArgs!=null&&!mArgs.isEmpty()){
			int freserve= mProduct.get(0).getAsInteger("wh_freserve");//预留商品是否足够
		    // A false here also undoes the return rows already written in this transaction.
		    if(freserve<=0||this.getAmount()>freserve){return false;}//预留不够直接返回
		    ContentValues cv = ProductSellOrder.getInsertContentValues();
		    double pd_sellprice = mProduct.get(0).getAsDouble("pd_sellprice");//售价
		    double pd_discount = mProduct.get(0).getAsDouble("pd_discount");//折扣优惠
		    double paidprice = DoubleMethod.mul(pd_sellprice,pd_discount);//实际售价(优惠后的售价)
		    cv.put("so_orderid",this.getOrderId());
		    cv.put("so_title",mProduct.get(0).getAsString("pd_prodname").toString().trim());
		    cv.put("so_state",200);
		    cv.put("so_costprice",doubleRound(totalCostprice));//总成本
		    cv.put("so_paidprice",doubleRound(DoubleMethod.mul(paidprice,this.getAmount())));//实付
		    cv.put("so_totalprice",doubleRound(DoubleMethod.mul(paidprice,this.getAmount())));//应收(实际售价*数量)  成交金额
		    cv.put("so_sellprice",doubleRound(DoubleMethod.mul(pd_sellprice,this.getAmount())));//售价(售价*数量)  成交金额
		    cv.put("so_sellamount",this.getAmount());
		    cv.put("so_paytime",cv.getAsString("so_addtime"));
		    cv.put("so_suctime",cv.getAsString("so_addtime"));
		    return ProductSellOrder.insert(dh.getDb(),cv);
		}
		return false;
	}

	/**
	 * Runs the four writes in one transaction. The order matters because each order header reads a
	 * cost total summed by its detail step. A false from any step skips the rest and ends without
	 * setTransactionSuccessful, so endTransaction rolls back every write.
	 */
	private Boolean recored(){
		Boolean result=true;
		DatabaseHelper dh=this.getDh();
		dh.getDb().beginTransaction();
		if(result){result=this.returnsOrderDetail(dh);}//退货商品项  
		if(result){result=this.returnsOrder(dh);}//退货订单
		if(result){result=this.changeOrderDetail(dh);}//补差商品项
		if(result){result=this.changeOrder(dh);}//补差订单
        if(result){dh.getDb().setTransactionSuccessful();}
		dh.getDb().endTransaction();
		// Closed after endTransaction on both success and failure.
		this.dbDestory(dh);
		return result;
	};
	@SuppressWarnings("resource")
	private Boolean searchProductDb(String strSearch){
		final String prodCode;//传递参数
		List<ContentValues> sell=new ArrayList<ContentValues>();
		List<ContentValues> sellHouse;
		Boolean result=true;
		DatabaseHelper dh =this.getDh();
        // The Exceptions thrown on purpose below after a Prompt is posted (not on sale, no price,
        // no stock) reach the last catch. It keeps result true for them, so onPostExecute shows no not-found tip and the
        // Prompt already posted explains the problem instead. mProduct is not replaced on those
        // paths, so it stays empty or null and the confirm click still refuses.
        try {
            // A null list becomes a plain Exception caught below while sell is null, so result
            // becomes false.
            if((sell=ProductDetail.query(dh.getDb(),strSearch))==null){throw new Exception("\u6ca1\u6709\u6b64\u5546\u54c1");}
            // An empty list counts as not found: result is false and mProduct becomes that empty
            // list.
            if(sell==null||sell.size()<=0){result=false;}else{
               prodCode =sell.get(0).getAsString("pd_prodcode");
               int fixprice=sell.get(0).getAsInteger("pd_fixprice");//0=false：灵活计价，1=true：固定售价
	           float sellprice = sell.get(0).getAsDouble("pd_sellprice").floatValue();
	           // Any pd_sales value other than 1 stops here; the prompt offers to open the product
	           // in ProductEdit under _PROD_EDIT.
	           if(sell.get(0).getAsInteger("pd_sales")!=1){
	        	    getActivity().runOnUiThread(new Runnable() {
		                @Override
		                public void run() {
					      mPrompt=new Prompt(getActivity(),vScanner).setModuleKey(5).setSureButton(getResources().getString(R.string.sales_gosale),new OnClickListener(){
						    @Override
                            public void onClick(View v) {
					         Bundle bundle = new Bundle();
							 bundle.putString("prodcode",prodCode);
							 Intent intent = new Intent(getActivity(),WindowActivity.class);
							 intent.putExtra("veltatia.salewell.pages.WindowActivity.CLASS_KEY","ProductEdit");
							 intent.putExtra("bundle",bundle);
							 intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							 startActivityForResult(intent,_PROD_EDIT);
							 getActivity().overridePendingTransition(R.anim.goin_right, 0);
						    }}).setCloseButton(getResources().getString(R.string.close),null).setText(getResources().getString(R.string.sales_nosale)).show();
	                    }});
	        	    throw new Exception(getResources().getString(R.string.sales_nosale));
	           }else if(fixprice!=1&&sellprice<=0){
	        	    getActivity().runOnUiThread(new Runnable() {
		                @Override
		                public void run() {
	                      removeLoading();
					      mPrompt=new Prompt(getActivity(),vScanner).setModuleKey(5).setSureButton(getResources().getString(R.string.sales_unfixprice_fixprice),new OnClickListener(){
						    @Override
                            public void onClick(View v) {
					         Bundle bundle = new Bundle();
							 bundle.putString("prodcode",prodCode);
							 Intent intent = new Intent(getActivity(),WindowActivity.class);
							 intent.putExtra("veltatia.salewell.pages.WindowActivity.CLASS_KEY","ProductEdit");
							 intent.putExtra("bundle",bundle);
							 intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							 startActivityForResult(intent,_PROD_EDIT);
							 getActivity().overridePendingTransition(R.anim.goin_right, 0);
						    }}).setCloseButton(getResources().getString(R.string.close),null).setText(getResources().getString(R.string.sales_unfixprice)).show();
	        	     }});
	        	    throw new Exception(getResources().getString(R.string.sales_unfixprice));
	           }
	          sellHouse = Warehouse.queryWareByProdcode(dh.getDb(),prodCode);
	          int freserve=0;
			  int whfreserve=0;
			  // freserve and whfreserve come from the reserve and whreserve columns of the first
			  // summary row; with no row, both stay 0.
			  if(sellHouse.size()>0){
			     freserve= sellHouse.get(0).getAsInteger("reserve");//预留商品是否足够
			     whfreserve=sellHouse.get(0).getAsInteger("whreserve");//仓库其它批次商品数量
			  }
			  sellHouse.clear();
	          // Three outcomes: both zero offers purchasing; reserve zero with other stock offers
	          // RestoreDeliver; anything else continues. A reserve above zero passes even if the
	          // typed amount is larger, and confirm checks that.
	          if(freserve<=0&&whfreserve<=0){//预留不够直接返回
	        	 getActivity().runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
                        mPrompt=new Prompt(getActivity(),vScanner).setModuleKey(0).setSureButton(getResources().getString(R.string.sales_nopurchase_purchase),new OnClickListener(){
						   @Override
                           public void onClick(View v) {
				          // Clears back to Main in the purchase module and finishes this activity.
				          Intent intent=new Intent(getActivity(),Main.class);
				          intent.putExtra("veltatia.salewell.pages.Main.module_key",0);
				          intent.putExtra("veltatia.salewell.pages.Main.class_key", LeftMenuPurchase.CLASS_PRODUCTPURCHASE);
					      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					      startActivity(intent);
					      getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					      getActivity().finish();
						 }}).setCloseButton(getResources().getString(R.string.close),null).setText(getResources().getString(R.string.sales_noreserve)).show();
				     }
                              });
	        	    throw new Exception(getResources().getString(R.string.sales_noreserve));
	            }else if(freserve<=0&&whfreserve>0){
		          getActivity().runOnUiThread(new Runnable() {
		                @Override
		                public void run() {
			              mPrompt=new Prompt(getActivity(),vScanner).setModuleKey(2).setSureButton(getResources().getString(R.string.sales_restore_deliver),new OnClickListener(){
		                    @Override public void onClick(View v) {
		                	  Intent intent=new Intent(getActivity(),RestoreDeliver.class);
		                      intent.putExtra("prodcode",prodCode);
		                      startActivity(intent);
		                      getActivity().overridePendingTransition(R.anim.goin_right, 0);
		               }}).setCloseButton(getResources().getString(R.string.close),null).setText(getResources().getString(R.string.sales_lessreserve_front)).show();
	        	    }});
		          throw new Exception(getResources().getString(R.string.sales_lessreserve_front));
	          }
	          // Stored on row 0 so confirm and changeOrder can read the reserve without another
	          // query.
	          sell.get(0).put("wh_freserve",freserve);
	          sell.get(0).put("wh_reserve",whfreserve);
            }
            mProduct=sell;
        } catch(NullPointerException np){
        	System.out.println("searchProductDb->NullPointerException "+np.getMessage());
        	result=false;
        } catch (ClassCastException cc) {
        	System.out.println("searchProductDb->ClassCastException "+cc.getMessage());
        	result=false;
        }catch (IllegalStateException is) {
        	System.out.println("searchProductDb->IllegalStateException "+is.getMessage());
        	result=false;
        }catch (Resources.NotFoundException ne) {
        	System.out.println("searchProductDb->NotFoundException "+ne.getMessage());
        	result=false;
        }catch (Exception e1) {
        	// An exception whose class is a subclass of Exception not caught above does not match
        	// Exception.class exactly, so it yields false.
        	result=(e1.getClass()==Exception.class&&sell!=null);
        }
        // Reached on every path, because all exceptions are caught above.
        this.dbDestory(dh);
		return result;
	}	
	
	private Boolean queryProduct(){//搜索商品
		// Clears the old product and image first, so a failed search leaves mProduct empty and
		// confirm refuses.
		mProduct=new ArrayList<ContentValues>();
		mProductImg=null;
		String s=this.getProductCode();
		return searchProductDb(s);
	}
	
	private String mProductImg;
	
	private void queryProductPic(){
		// With no product or a pd_id of 0, the picture query is skipped.
		int prodid = (mProduct!=null&&mProduct.size()>0)?mProduct.get(0).getAsInteger("pd_id"):0;
		if(prodid>0){
			DatabaseHelper dh=this.getDh();
			List<ContentValues> picture = PictureInfo.queryDefaultPicture(dh.getDb(),10001,prodid);
            this.dbDestory(dh);
            if(picture!=null&&picture.size()>0){
				String pictureName =picture.get(0).getAsString("pi_picname").trim();
			    // The picture directory from PictureInfo plus the stored file name; showPic
			    // decodes this path.
			    this.mProductImg=PictureInfo.getPictureSrc()+"/"+pictureName;
			    picture.clear();
			}
		}
	}
	
	@SuppressLint("WrongViewCast") 
	private void showPic(){
		if(mProductImg!=null&&mProductImg.length()>0){
			ImageView imgLayout=(ImageView)getActivity().findViewById(R.id.productEdit_img);//获取图片位置
			
			final Bitmap bitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(mProductImg), imgLayout.getWidth(), imgLayout.getHeight());
			if(bitmap!=null){
				vNewProdImg.setImageBitmap(bitmap);
			}else{
				vNewProdImg.setImageResource(R.drawable.empty_photo);
			}
		}else{
			vNewProdImg.setImageResource(R.drawable.empty_photo);
		}
	}
	
	private void showProduct(){
		// The isDestroy check keeps a late task from writing into a destroyed view.
		if(!isDestroy&&mProduct!=null&&mProduct.size()>0){
			this.vNewProdName.setText(mProduct.get(0).getAsString("pd_prodname"));
		}
	}
	
	/**
	 * 查询退货订单
	 **/
	private void queryOrder(){
		DatabaseHelper dh=this.getDh();
		mOrder=ProductSellOrder.queryByOrderid(dh.getDb(),mArgs.getString("orderid"));
		this.dbDestory(dh);
	}
	
	/**
	 * Called only when the order was found.
	 */
	private void queryOrderDetail(){
		DatabaseHelper dh=this.getDh();
		mDetail=ProductSellOrderDetail.queryByCostpriceAsc(dh.getDb(),mArgs.getString("orderid"),mArgs.getString("prodcode"));
		this.dbDestory(dh);
	}

	//回调
	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		// Cancelled results are ignored. A scan writes the code into vProdCode, which fires the
		// product watcher and its delayed search. A successful printer setup reconnects, waiting
		// 800 ms before reporting.
		if (resCode == Activity.RESULT_CANCELED) {
			return;
        }   
		if(this._RESULT_SCANNER==reqCode){//条码
           String s ="";
		   if(data.hasExtra("value")){s=data.getStringExtra("value").toString().trim();}
		   if(s.length()>0){vProdCode.setText(""+s);}
		}else if(reqCode==this._SET_PRINTER){
		   Boolean result=false;
		   if(data.getExtras().containsKey("result")){result=data.getExtras().getBoolean("result");}
		   if(result){
		      this.contentPrinter(UserAuth.getPrinterReset(),800);
		   }
		}else if(reqCode==this._PROD_EDIT){
		   // Writing the same text still fires the TextWatcher, so the product is searched again
		   // and picks up its edited data.
		   vProdCode.setText(""+this.getProductCode());
		}
    }
	  
	/**
	 * 销毁
	 */
	private void destroy(){
		// Only the printer message is removed; other pending messages and running tasks see
		// isDestroy and return.
		removeConnectPrinterDelayMessage();
		isDestroy=true;//true=被销毁
		if(mPrompt!=null){mPrompt.dismiss();}
		if(mToast!=null){mToast.cancel();}
		removeLoading();
	}
	
	@Override
	public void onDestroyView(){
		destroy();
		super.onDestroyView(); 
		System.gc();	// 请求gc回收内存
	}
	
	/**
	 * TouchEvent 触摸关闭键盘
	 * CloseInput
	 */
	private void closeSoftInput(){
		// Skips when no focused view has a window token, so the keyboard is hidden only when
		// something holds focus.
		if(getActivity().getCurrentFocus()!=null&&getActivity().getCurrentFocus().getWindowToken()!=null){
		   InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	       imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
	        if(event.getAction() == MotionEvent.ACTION_DOWN){
	        	closeSoftInput();
	        }
        // Hides the keyboard on touch-down, then hands the event to the activity.
        return getActivity().onTouchEvent(event);
    }

	/**
	 * doInBackground does the database work for the three keys, and onPostExecute updates views on
	 * the UI thread. The bundle defaults to result true; a task that starts after destruction
	 * returns it without a "what".
	 */
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle> {
		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("result", true);
			if(isDestroy){return bundle;}
			switch(params[0]) {
            case ASYNCTASK_KEY_QUERYPRODUCT:
            	bundle.putInt("what", ASYNCTASK_KEY_QUERYPRODUCT);
            	bundle.putBoolean("result",queryProduct());
            	// The picture is looked up only when the search left a product.
            	if(mProduct!=null&&mProduct.size()>0){queryProductPic();}
            	break;
            case ASYNCTASK_KEY_SUBMIT:
            	bundle.putInt("what", ASYNCTASK_KEY_SUBMIT);
            	Boolean recored=recored();
            	bundle.putBoolean("result",recored);
			    if(recored){
			    	// The cash drawer opens only when the difference is not exactly zero,
			    	// whichever way the money goes, and only if the printer is open.
			    	if(getBuChaFee()!=0){//补款操作
			    	    if(mPrinterSalesTicket!=null&&mPrinterSalesTicket.isOpenPrinter()){
			    	    	mPrinterSalesTicket.operMoneyBox();
			    	    }
			    	}
			    }
			    break;
            case ASYNCTASK_KEY_ORDER:
            	bundle.putInt("what", ASYNCTASK_KEY_ORDER);
            	queryOrder();
            	if(mOrder!=null&&mOrder.size()>0){
            		queryOrderDetail();
            	}
            	break;
			}
			return bundle;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(Bundle result) {
			if(isDestroy){return;}
			removeLoading();
			// A missing "what" becomes -1, which matches no case.
			int what= result.containsKey("what")?result.getInt("what"):-1;
	        switch(what) {
	        case ASYNCTASK_KEY_QUERYPRODUCT://查询商品
	        	Boolean query= result.containsKey("result")?result.getBoolean("result"):false;
	        	// A found product wins over the flag. With no product and a true flag, a Prompt
	        	// was already posted, so no tip is shown.
	        	if(mProduct!=null&&mProduct.size()>0){
	        		showProduct();
	        		showTips("\u63d0\u53d6\u5546\u54c1\u6210\u529f");
	        	}else if(!query){
	        		vNewProdName.setText("");
	        		showTips("\u627e\u4e0d\u5230\u5546\u54c1");
	        	}
	        	// Runs on every search result, so the image always matches the current outcome.
	        	showPic();
	        	break;
	        case ASYNCTASK_KEY_SUBMIT://提交订单
	        	Boolean valid= result.containsKey("result")?result.getBoolean("result"):false;
	        	// On failure the prompt only closes; on success its button sends the user back to
	        	// the previous fragment.
	        	if(!valid){
	        		mPrompt=new Prompt(getActivity(),vBack).setSureButton(getResources().getString(R.string.confirm), null).setText("\u6362\u8d27\u5931\u8d25").show();
	        	}else{
	        		mPrompt=new Prompt(getActivity(),vBack).setSureButton(getResources().getString(R.string.confirm), new OnClickListener(){
							@Override
							public void onClick(View v) {
								((OnNewFragmentLoadListener) getActivity()).onBackToFragment(1, 0);
							}
	        		}).setText("\u6362\u8d27\u5b8c\u6210").show();
	        	}
	        	break;
	        case ASYNCTASK_KEY_ORDER:
	        	// Without the order or its detail rows the fees cannot be computed, so the page
	        	// closes before any listener exists.
	        	if(mOrder==null||mOrder.size()<=0||mDetail==null||mDetail.size()<=0){//出现意外
                    ((OnNewFragmentLoadListener) getActivity()).onBackToFragment(1, 0);
                    return;
                }	
	        	// Attached only now, so every fee calculation the watchers trigger can read
	        	// mOrder.
	        	newProductChangeListener();
	        	saleBackAmountChangeListener();
	        	saleAmountChangeListener();
	        	vConfirm.setOnClickListener(new _clicks());
	        	// The printer instance is fetched here; the actual connection waits for the
	        	// delayed message.
	        	mPrinterSalesTicket = PrinterSalesTicket.getInstance(getActivity().getApplicationContext(),"");//连接打印机
			    setConnectPrinterDelayMessage();
			    break;
	        }
		}
	}
	
	@Override
	public void OnFragmentSetResult(Bundle args) {
	}
	
	/**
	 * One listener class serves confirm, back and scanner, told apart by view id.
	 */
	private class _clicks implements OnClickListener{
		@Override
		public void onClick(View v) {
			if(v.getId()==R.id.changingExchange_confirm){
			   if(mProduct==null||mProduct.size()<=0){showTips("\u8bf7\u9009\u62e9\u65b0\u53d1\u5546\u54c1");}
			   else{
			     // The returned and new amounts must be positive, the new one no more than the
			     // wh_freserve found by the search. changeOrder checks that limit again inside the transaction.
			     if(getBackAmount()<=0){showTips("\u8bf7\u8f93\u5165\u9000\u8d27\u6570\u91cf");}
			     else if(getAmount()<=0){showTips("\u8bf7\u8f93\u5165\u65b0\u53d1\u6570\u91cf");}
			     else if(getAmount()>mProduct.get(0).getAsInteger("wh_freserve")){
			    	 mPrompt=new Prompt(getActivity(),vBack).setSureButton(getResources().getString(R.string.confirm), null).setText("\u65b0\u53d1\u5546\u54c1\u5e93\u5b58\u4e0d\u8db3\uff1a"+ mProduct.get(0).getAsInteger("wh_freserve")).show();
	             }else{
	            	 // Submission waits for a second confirmation. Then the Loading overlay covers
	            	 // the page until onPostExecute removes it.
	            	 mPrompt=new Prompt(getActivity(),vBack).setSureButton(getResources().getString(R.string.confirm), new OnClickListener(){
							@Override
							public void onClick(View v) {
								mLoading=new Loading(getActivity(),vConfirm);mLoading.setText("\u6b63\u5728\u5904\u7406");mLoading.show();
							    new asyncTask().execute(ASYNCTASK_KEY_SUBMIT);
							}
	            	 }).setCloseButton(getResources().getString(R.string.close), null).setText("\u8bf7\u786e\u8ba4\u662f\u5426\u8981\u6362\u8d27").show();
				 }
			   }
			}else if(v.getId()==R.id.changingExchange_back){
			   // Leaving asks for confirmation, because the exchange is not saved until submit.
			   mPrompt=new Prompt(getActivity(),vBack).setSureButton(getResources().getString(R.string.confirm), new OnClickListener(){
					@Override
					public void onClick(View v) {
						((OnNewFragmentLoadListener) getActivity()).onBackToFragment(1, 0);
					}
			   }).setCloseButton(getResources().getString(R.string.close), null).setText("\u4f60\u8fd8\u672a\u5b8c\u6210\u672c\u6b21\u6362\u8d27\u64cd\u4f5c\uff0c\u662f\u5426\u786e\u8ba4\u9000\u51fa\uff1f").show();
			}else if(v.getId()==R.id.changingExchange_scanner){
			   Intent intent=new Intent();
               intent.setClass(getActivity(),CaptureActivity.class);
                // The scanned value comes back through onActivityResult under _RESULT_SCANNER.
                startActivityForResult(intent, _RESULT_SCANNER);
			}
		}
	}
}
