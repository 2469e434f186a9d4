/*
 * Looks up one product line of a sales order in the local SQLite database and, if units remain,
 * opens a return or exchange screen for it. Edits to either code field cancel and re-arm a
 * one-second delayed message on mDelay. The message starts asyncTask, which fills mOrders,
 * mProductImg and the snapshot codes off the UI thread; onPostExecute then shows the name and
 * picture. The save button runs a second task that loads mReturns and computes sold minus
 * returned. If units remain, it passes the order data in a Bundle to ChangingBack or
 * ChangingExchange through the host activity. isDestroy, set in onDestroyView, stops queued
 * messages and finished tasks from touching views.
 */
package veltatia.salewell.pages;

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
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import veltatia.salewell.zxing.CaptureActivity;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.pages.lib.AppManager;
import veltatia.salewell.pages.lib.CloseInputKey;
import veltatia.salewell.pages.lib.Interface;
import veltatia.salewell.pages.lib.LSToast;
import veltatia.salewell.pages.lib.Loading;
import veltatia.salewell.pages.lib.PageFunction;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.sql.PictureInfo;
import veltatia.salewell.pages.sql.ProductDetail;
import veltatia.salewell.pages.sql.ProductSellOrderDetail;
import veltatia.salewell.pages.sql.ReserveAllocation;

public class ChangingOrRefunding extends Fragment implements CloseInputKey,Interface.OnStartFragmentForResultListener {
	/**
	 * Task keys are passed as the AsyncTask parameter and echoed back under "what" in the result
	 * Bundle so onPostExecute knows which branch ran.
	 */
	private final static int	ASYNCTASK_KEY_QUERYORDERPRODUCT	=0;
	private final static int ASYNCTASK_KEY_QUERYAUCHOR	= 2 ;
	/**
	 * Message code for mDelay; sharing the value 0 with a task key is harmless because the two are
	 * never compared.
	 */
	private final static int	DELAYRUN_WHAT_QUERYORDERPRODUCT	=0;
	/**
	 * Debounce delay in milliseconds between the last edit and the automatic lookup.
	 */
	private final static int	DELAYRUN_TIME_DEFAULT			=1000;
	private EditText et_prodCode,et_SaleCode;
	private Button ll_typeChane;
	private Button ll_back,ll_save;	
	private TextView tv_windowTitle,tv_prodName,tv_type1,tv_type2;
	private ImageView iv_prodImg,iv_search;
	private LSToast mToast;
	private Loading mLoading		=null;
	private Prompt mPrompt			=null;
	private AppManager appManger	=null;	
	private InputMethodManager imm;
	/**
	 * Detail rows of the queried order for the queried product, written by queryProduct on the
	 * background thread and read on the UI thread; row 0 supplies every single-valued field sent
	 * to the next screen.
	 */
	private List<ContentValues> mOrders		=null;
	/**
	 * Filled only by queryReturnsRecord and summed by getHasReturns.
	 */
	private List<ContentValues> mReturns		=null;	//记录退单Deatil集合
	private String mProductImg;
	/**
	 * Codes captured when a lookup starts, so later edits to the fields do not change which order
	 * the loaded rows and the submitted "orderid" refer to.
	 */
	private String mQueriedOrderCode,mQueriedProdCode;
	public static final int _RESULT_SCANNER	=0;
	/**
	 * Checked by the delay handler, doInBackground, onPostExecute and initProduct; reset in
	 * onActivityCreated because the view can be created again.
	 */
	private Boolean	isDestroy		=false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View mView=inflater.inflate(R.layout.changingorrefunding,container,false);
		return mView;
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The host activity is registered with AppManager each time the fragment's activity is
		// created.
		isDestroy=false;
		appManger=AppManager.getAppManager();
		appManger.addActivity(getActivity());
		imm=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		initView();
	}
	
	/**
	 * 初始化布局元素
	 */
	private void initView(){
		// Views, including the shared title bar buttons, are found through the activity, so the
		// fragment's layout must already be attached, as it is by onActivityCreated.
		iv_prodImg=(ImageView)getActivity().findViewById(R.id.changingProdImg);
		iv_search=(ImageView)getActivity().findViewById(R.id.changing_or_scanner);
		iv_search.setClickable(true);
		iv_search.setOnClickListener(new _clicks());
		et_prodCode=(EditText)getActivity().findViewById(R.id.changing_code);
		tv_prodName=(TextView)getActivity().findViewById(R.id.changing_name);
		et_SaleCode=(EditText)getActivity().findViewById(R.id.changing_saleCode);
		et_SaleCode.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {
				// A lookup is armed only when both codes are non-empty after trimming and removing
				// line breaks. Because onTextChanged cancels the pending one first, fast typing
				// yields one query a second after the last change.
				String mOrderCode=getOrderCode().replace("\n", "").replace("\r", "");
				String mProdCode=getProductCode().replace("\n", "").replace("\r", "");
				if(mOrderCode.length()>0&&mProdCode.length()>0){
					setAutoSearchProductDelayMessage();
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {					
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				removeAutoSearchProductDelayMessage();
			}});
		tv_type1=(TextView)getActivity().findViewById(R.id.change_type1);
		tv_type2=(TextView)getActivity().findViewById(R.id.change_type2);
		ll_typeChane=(Button)getActivity().findViewById(R.id.changing_type);
		tv_windowTitle		=(TextView)getActivity().findViewById(R.id.windowTop_center);
		tv_windowTitle.setText("退换货");
		tv_windowTitle.setVisibility(View.VISIBLE);
		ll_back=(Button)getActivity().findViewById(R.id.windowTop_back);
		ll_save=(Button)getActivity().findViewById(R.id.windowTop_finish);
		ll_back.setVisibility(View.VISIBLE);
		ll_save.setVisibility(View.VISIBLE);
		ll_back.setClickable(true);
		ll_save.setClickable(true);
		ll_typeChane.setClickable(true);
		ll_back.setOnClickListener(new _clicks());
		ll_save.setOnClickListener(new _clicks());
		ll_typeChane.setOnClickListener(new _clicks());
		/* 用于处理扫描所得的数据
		 * afterTextChanged方法在输入完成后补全条码或延迟查询商品
		 * 而onTextChanged方法用于在输入变化时取消待执行的查询**/
		et_prodCode.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {
				// Scanner input such as "6901234\n" trims to "6901234", which differs from the raw
				// text, so it is completed by getAllBarcode and written back. setText re-enters
				// this watcher, and once the text has no surrounding whitespace the second branch
				// arms the lookup if an order code is present.
				String mOrderCode=getOrderCode().replace("\n", "").replace("\r", "");//订单号码
				String mProdText=""+s;//商品条码数据
				String mProdCode=mProdText.trim().replace("\n", "").replace("\r", "");
				//如果条码带有首尾空白或换行符，则补全条码后重新写入
				if(!mProdCode.isEmpty()&&!mProdText.equals(mProdCode)){
					mProdCode=PageFunction.getAllBarcode(mProdCode);
					et_prodCode.setText(mProdCode);
					// Selecting all lets the next scan replace the whole code instead of appending
					// to it.
					Selection.selectAll(et_prodCode.getText());
				}else if(!mProdCode.isEmpty()&&mOrderCode.length()>0){
					setAutoSearchProductDelayMessage();
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {									
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				removeAutoSearchProductDelayMessage();
			}	
		});
		// Focus starts in the product field so scanner keystrokes land there.
		et_prodCode.setFocusable(true);
		et_prodCode.setFocusableInTouchMode(true);
		et_prodCode.requestFocus();		
	}
	
	/** 获取订单号码 **/
	private String getOrderCode(){
		return et_SaleCode.getText().toString().trim();
	}
	
	/** 获取商品编码  **/
	private String getProductCode(){
		return et_prodCode.getText().toString().trim();
	}
	
	/** 去除DelayRun消息队列中的消息数据 **/
	private void removeDelayMessage(int what){
		// No-op when the handler is missing or nothing with that code is queued.
		if(mDelay==null||!mDelay.hasMessages(what)) return;
		mDelay.removeMessages(what);
	}
	
	/** 去除延迟执行的商品查询缓存数据 **/
	private void removeAutoSearchProductDelayMessage(){
		removeDelayMessage(DELAYRUN_WHAT_QUERYORDERPRODUCT);
	}
	
	/** 添加DelayRun消息队列 **/
	private void setDelayMessage(int what,int mills){
		if(mDelay==null) return;
		// Removing first keeps at most one pending message per code and restarts its timer, so
		// each edit pushes the lookup back by a full second.
		removeDelayMessage(what);
		mDelay.sendEmptyMessageDelayed(what, mills);
	}
	
	/** 添加延迟执行的商品查询缓存数据 **/
	private void setAutoSearchProductDelayMessage(){
		setDelayMessage(DELAYRUN_WHAT_QUERYORDERPRODUCT,DELAYRUN_TIME_DEFAULT);
	}
	
	/** 延迟自动查询商品数据  **/
	Handler mDelay=new Handler(){
		public void handleMessage(Message msg){
			if(isDestroy) return;
			switch(msg.what){
				case DELAYRUN_WHAT_QUERYORDERPRODUCT:
					new asyncTask().execute(ASYNCTASK_KEY_QUERYORDERPRODUCT);
				break;
			}
		}
	};
	
	/** 创建SqliteDatabase对象 **/
	private DatabaseHelper getDh(){
		// Each call opens a new helper; the caller must release it with dbDestory once its queries
		// finish.
		return new DatabaseHelper(getActivity());
	}
	
	/** 销毁SqliteDatabase对象 **/
	private void dbDestory(DatabaseHelper dh){
		// Closes the database handle and then the helper itself.
		dh.getDb().close();
		dh.close();
	}
	
	/** 提示信息  **/
	private void showTips(String mesg){
		// Cancelling the previous toast keeps messages from queuing up behind one another.
		if(mToast!=null) mToast.cancel();
		mToast=new LSToast(getActivity(),mesg,0);
	}
	
	/** 移除ProgressDialog **/
	private void removeLoading(){
		if(mLoading instanceof Loading){
			mLoading.dismiss();
			mLoading=null;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/** 初始化商品数据 **/
	private void initProduct(){
		// Runs on the UI thread after a lookup has found rows.
		if(isDestroy||!(mOrders.size()>0)) return;
		try{
			tv_prodName.setText(mOrders.get(0).getAsString("sd_prodname"));
			// An empty path shows the default picture.
			if(mProductImg.length()>0){
				// The thumbnail is scaled to the image view's current size; a null bitmap, such as
				// from an unreadable file, falls back to the default picture.
				Bitmap bitmap=ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(mProductImg), iv_prodImg.getWidth(),iv_prodImg.getHeight());
				if(bitmap!=null){
					iv_prodImg.setImageBitmap(bitmap);
				}else{
					iv_prodImg.setImageResource(R.drawable.pur_history_default_pic);
				}
			}else{
				iv_prodImg.setImageResource(R.drawable.pur_history_default_pic);
			}
			// Cancels a lookup queued while this one ran for the same input, so the success prompt
			// is not raised twice.
			if(getOrderCode().equals(mQueriedOrderCode)&&getProductCode().equals(mQueriedProdCode))
				removeAutoSearchProductDelayMessage();
			// The prompt is anchored to the save button.
			mPrompt=new Prompt(getActivity(),ll_save)
					.setSureButton(getResources().getString(R.string.confirm), null)
					.setText("提取商品成功")
					.show();	
		}catch(NullPointerException np){
			System.out.println("initProduct->NullPointerException "+np.getMessage());
		}catch(ClassCastException cc){
			System.out.println("initProduct->ClassCastException "+cc.getMessage());
		}catch(IllegalStateException is){
			System.out.println("initProduct->IllegalStateException "+is.getMessage());
		}catch(Resources.NotFoundException ne){
			System.out.println("initProduct->NotFoundException "+ne.getMessage());
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/** 查询指定商品信息 **/
	private void queryProduct(){
		// Runs on the background thread; the fields it writes are read later by onPostExecute.
		DatabaseHelper dh=getDh();
		mQueriedOrderCode=getOrderCode();
		mQueriedProdCode=getProductCode();
		//查询该商品的订单详尽记录
		mOrders=ProductSellOrderDetail.queryByCostpriceDesc(dh.getDb(), mQueriedOrderCode,mQueriedProdCode);
		// prodid stays 0 when the product is not found, which skips the picture lookup;
		// mProductImg is reset so a stale path never survives a new lookup.
		int prodid=0;
		mProductImg="";
		if(mOrders!=null&&mOrders.size()>0){
			List<ContentValues> product=ProductDetail.query(dh.getDb(),mQueriedProdCode);
			if(product!=null&&product.size()>0){
				prodid=product.get(0).getAsInteger("pd_id");
			}
			//查询这个商品的默认图片地址，拿到一个图片地址
			if(prodid>0){
				product.clear();
				List<ContentValues> picture=PictureInfo.queryDefaultPicture(dh.getDb(),10001,prodid);				
				if(picture!=null&&picture.size()>0){
					String picname=picture.get(0).getAsString("pi_picname").trim();//拿到图片名称
					// Full path is the picture directory, a slash and the trimmed file name.
					mProductImg=PictureInfo.getPictureSrc()+"/"+picname;//得到商品图片的全路径
					picture.clear();
				}				
			}
		}
		dbDestory(dh);
	}
	
	
	/** 得到该商品的销售数量 **/
	private int getSellAmount(){
		// Total units sold, summed over every matching detail row.
		int amount=0;
		if(mOrders!=null&&mOrders.size()>0){
			for(int i=0;i<mOrders.size();i++){
				amount+=mOrders.get(i).getAsInteger("sd_sellamount");
			}
		}
		return amount;
	}
	
	/** 获取可退货数量 **/
	private int getCanReturns(){
		// Example: rows selling 2 and 1 units with one earlier return of 1 give 3 - 1 = 2; zero or
		// a negative value blocks the next screen.
		int sellAmount=getSellAmount();
		return sellAmount-getHasReturns();
	}
	
	/** 获取已退换货商品的数量 **/
	private int getHasReturns(){
		int returnsCount=0;
		if(mReturns!=null&&mReturns.size()>0){
			for(int i=0;i<mReturns.size();i++){
				returnsCount+=mReturns.get(i).getAsInteger("ra_amount");
			}
		}
		return returnsCount;
	}
	
	/** 得到该商品的成交价格合计 **/
	private double getPayPrice(){
		double paidprice=0;
		if(mOrders!=null&&mOrders.size()>0){
			for(int i=0;i<mOrders.size();i++){
				paidprice+=mOrders.get(i).getAsDouble("sd_paidprice");
			}
		}
		return paidprice;
	}
	
	/**得到单个商品的最后成交价格 **/
	private double getSinglePrice(){
		// Paid price of row 0 only, so it depends on the ordering returned by
		// queryByCostpriceDesc.
		double paidprice=0;
		if(mOrders!=null&&mOrders.size()>0){
			paidprice=mOrders.get(0).getAsDouble("sd_paidprice");	
		}
		return paidprice;
	}
	
	/** 查询退单记录 **/
	private void queryReturnsRecord(){
		//检测订单明细是否查询到有该商品的订单，若查询到进行查询该订单中是否记录有该商品的退单数据
		if(mOrders==null||mOrders.size()==0) return;
		DatabaseHelper dh=getDh();
		//查询这个订单中某商品是否存在退单记录
		mReturns=ReserveAllocation.queryReturns(dh.getDb(), mOrders.get(0).getAsString("sd_orderid"), mQueriedProdCode);	
		dbDestory(dh);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result code of 0 is Activity.RESULT_CANCELED, so a cancelled scan changes nothing.
		if(resultCode==0) return;
		if(requestCode==_RESULT_SCANNER){
			String code="";
			if(data.hasExtra("value")){
				code=data.getStringExtra("value").toString().trim();
			}		
			// Writing the field fires the product watcher, which normalises the code and arms the
			// lookup.
			if(code.length()>0) et_prodCode.setText(""+code);
		}	
	}	
	
	/** 销毁所有 **/
	private void destroy(){
		// The flag is set first so any queued message or running task sees it before the dialogs
		// go away.
		isDestroy=true;
		if(mPrompt != null) mPrompt.dismiss();
		if(mToast != null) mToast.cancel();
		removeLoading();
	}
	
	@Override
	public void onDestroyView() {
		destroy();
		super.onDestroyView();
		System.gc();
	}
	
	/** 按下时隐藏软键盘 **/
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// On touch-down the soft keyboard is hidden, then the event is passed to the activity.
		if(event.getAction()==MotionEvent.ACTION_DOWN){
			if(getActivity().getCurrentFocus()!=null&&getActivity().getCurrentFocus().getWindowToken()!=null){
				 imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return getActivity().onTouchEvent(event);
	}
	
	private class _clicks implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Back returns RESULT_OK with an empty intent and finishes with a slide-out animation.
			if(v.getId()==R.id.windowTop_back){
				Intent intent=new Intent();
				getActivity().setResult(Activity.RESULT_OK,intent);
				getActivity().finish();
				getActivity().overridePendingTransition(0, R.anim.goout_right);
			}else if(v.getId()==R.id.windowTop_finish){//提交
				// Save acts only after a lookup found rows; the loading dialog is dismissed in
				// onPostExecute.
				if(mOrders!=null&&mOrders.size()>0){
					mLoading=new Loading(getActivity(),ll_save);
					mLoading.setText("正在验证");
					mLoading.show();
					new asyncTask().execute(ASYNCTASK_KEY_QUERYAUCHOR);
				}
			}else if(v.getId()==R.id.changing_type){//按钮选择
				// The label in tv_type1 is the chosen mode; onPostExecute treats "换货" there as
				// exchange and anything else as return.
				if(tv_type1.getText().toString().equals("换货")){
					tv_type1.setText("退货");
					tv_type2.setText("换货");
				}else{
					tv_type1.setText("换货");
					tv_type2.setText("退货");
				}
			}else if(v.getId()==R.id.changing_or_scanner){
				Intent intent=new Intent();
	            intent.setClass(getActivity(), CaptureActivity.class);
	            startActivityForResult(intent,_RESULT_SCANNER);
			}
		}
	}
	
	private class asyncTask extends AsyncTask<Integer,Integer,Bundle>{
		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle bundle=new Bundle();
			bundle.putBoolean("result", true);
			// This early bundle has no "what" key, so onPostExecute matches no case.
			if(isDestroy==true) return bundle;
			// auth is always true here, so the second task always reports success and loads the
			// return records.
			Boolean auth=true;
			switch(params[0]){
				case ASYNCTASK_KEY_QUERYORDERPRODUCT:{
					bundle.putInt("what", ASYNCTASK_KEY_QUERYORDERPRODUCT);
					//查询订单中的商品
					queryProduct();
				}
				break;
				case ASYNCTASK_KEY_QUERYAUCHOR:{
					bundle.putInt("what", ASYNCTASK_KEY_QUERYAUCHOR);
					bundle.putBoolean("result", auth);
					//查询退单记录
					if(auth)
						queryReturnsRecord();
				}
				break;
			}
			return bundle;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			
		}
		
		@Override
		protected void onPostExecute(Bundle res) {
			if(isDestroy) return;
			// The loading dialog is removed before either branch, so a failed lookup also clears
			// it.
			removeLoading();
			int what=-1;
			if(res.containsKey("what")){
				what=res.getInt("what");
			}
			switch(what){
				case ASYNCTASK_KEY_QUERYORDERPRODUCT:{
					if(mOrders!=null&&mOrders.size()>0){
						initProduct();
					}else{
						tv_prodName.setText("");
						iv_prodImg.setImageResource(R.drawable.pur_history_default_pic);
						showTips("找不到订单");
					}
				}
			    break;
				case ASYNCTASK_KEY_QUERYAUCHOR:{
					boolean auth=false;
					if(res.containsKey("result")){
						auth=res.getBoolean("result");
					}
					if(!auth) break;
					/* 在进行审核的时候需要先验证这件商品是否已经有过退货或兑换记录
					 * 如果已经存在则要做一些判断**/
					Boolean isReturns=!tv_type1.getText().toString().equals("换货");
					//查询该商品可以退货的数量
					int canReturns=getCanReturns();
					if(canReturns>0){
						Bundle args=new Bundle();
						Fragment fragment=null;
						if(isReturns){
							fragment=new ChangingBack();
							// The class key string tells the host which fragment type it is
							// receiving.
							args.putString("veltatia.salewell.pages.WindowFrame.class_key", "ChangingBack");
						}else{
							fragment=new ChangingExchange();
							args.putString("veltatia.salewell.pages.WindowFrame.class_key", "ChangingExchange");
						}
						args.putString("orderid", mQueriedOrderCode);
						// Per-item fields come from row 0, while amounts and paid price are summed
						// over all rows.
						args.putString("prodcode", mOrders.get(0).getAsString("sd_prodcode"));
						args.putString("prodname", mOrders.get(0).getAsString("sd_prodname"));
						args.putString("prodimg", ""+mProductImg);
						args.putInt("sellamount", getSellAmount());
						args.putInt("canreturns", canReturns);
						args.putInt("hasreturns", getHasReturns());
						args.putDouble("sellprice", mOrders.get(0).getAsDouble("sd_sellprice"));
						args.putDouble("paidprice", getPayPrice());
						args.putDouble("singlepaidprice", getSinglePrice());
						args.putDouble("discount", mOrders.get(0).getAsDouble("sd_discount"));	
						args.putDouble("costprice", mOrders.get(0).getAsDouble("sd_costprice"));
						args.putString("buyno", (""+mOrders.get(0).getAsString("sd_buyno")).trim());
						args.putInt("unit", mOrders.get(0).getAsInteger("sd_unit"));
						args.putInt("prodtype", mOrders.get(0).getAsInteger("sd_prodtype"));
						// The host activity must implement Interface.OnNewFragmentLoadListener, or
						// the cast below throws.
						fragment.setArguments(args);
						((Interface.OnNewFragmentLoadListener)getActivity())//创建完加载另一个Fragment
						.onNewFragmentAdd(1,fragment);
					}else{
						//根据退货或换货给出提示信息
						if(isReturns){
							// The message names the operation chosen by the toggle.
							showTips("此商品已经全部退换完成，不能再操作退货");
						}else{
							showTips("此商品已经全部退换完成，不能再操作换货");
						}
					}
				}
				break;
			}			
		}
	}

	@Override
	public void OnFragmentSetResult(Bundle result) {

	}

}
