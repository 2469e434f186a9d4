/*
 * Shows the stock allocation records of type 1 from ReserveAllocation and lets the user narrow
 * them to one product code, which can be typed, scanned or picked from AutoSearchProduct
 * suggestions. getList and search each do their database work on a plain thread and store the rows
 * in the shared mList. They then return to the UI thread to swap the progress panel for the
 * ListView, whose MyAdapter reads mList and the warehouse names in mReserve. Results from the
 * scanner or the "new" window come back through onActivityResult, which either searches directly
 * or runs asyncTask to choose between search and getList. isDestroy and a null mDelay stop delayed
 * and background callbacks once the fragment is destroyed.
 */
package veltatia.salewell.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import veltatia.salewell.zxing.CaptureActivity;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.pages.lib.AutoSearchProduct;
import veltatia.salewell.pages.lib.LSToast;
import veltatia.salewell.pages.lib.Loading;
import veltatia.salewell.pages.lib.PageFunction;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.sql.ProductDetailJoinBarcodes;
import veltatia.salewell.pages.sql.ReserveAllocation;

/**
 * Registers itself as the AutoSearchProduct listener in onActivityCreated, so suggestion picks and
 * text changes arrive through the three callbacks at the end of the class.
 */
public class NewsRestoreDeliver extends Fragment implements AutoSearchProduct.OnAutoSearchProductListener{
	/**
	 * Suggestion popup. It is kept while showing so displaySearchTips reuses it, and
	 * removeSearchTips nulls it after dismissing it.
	 */
	private PopupWindow mAutoWindow = null;
	LinearLayout lProdTips = null;
	public static final int _RESULT_SCANNER = 0;
	/**
	 * Selects which key onActivityResult passes to asyncTask. It is never assigned here, so it
	 * stays 0, equal to ASYNCTASK_KEY_QUERYPRODUCT, and the last branch is taken.
	 */
	private int mAsynctaskType = 0;
	/**
	 * Set only by destroy(). The delay handler, asyncTask, mohuSearchProd and backstageTips check
	 * it, so late callbacks do nothing.
	 */
	private Boolean isDestroy = false;
	private Loading mLoading = null;
	/**
	 * Rows shown by MyAdapter. The whole list is replaced, never edited in place: by
	 * queryAllocationList on a worker thread in getList, or by searchAllocation on the UI thread.
	 */
	private List<ContentValues> mList = new ArrayList<ContentValues>();
	private List<ContentValues> mSellData = new ArrayList<ContentValues>();
	private List<ContentValues> mNewProduct = new ArrayList<ContentValues>();
	private AutoSearchProduct mASP;
	private RelativeLayout lProgress;
	private Button vSearch, vNew;
	private ListView listView = null;
	private Context mContext = null;
	private EditText inputBox = null;
	private MyAdapter myAdapter = null;
	private LSToast mToast;
	private TextWatcher mProductTextWatcher;
	/**
	 * Warehouse names keyed by the indexes stored in ra_reserve and ra_inreserve. getList fills it
	 * before the first adapter is attached.
	 */
	private SparseArray<String> mReserve;
	static final int ASYNCTASK_KEY_QUERYPRODUCT = 0;
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};
	public static final int ASYNCTASK_KEY_QUERYPRODUCT_LIST = 0;
	private static final int ASYNCTASK_KEY_SEARCH=4;
	private static final int ASYNCTASK_KEY_SEARCH_MOHU = 5;
	static final int DELAYRUN_WHAT_QUERYPRODUCT = 4;
	private static final int DELAYRUN_TIME_QUERYPRODUCT = 500;
	private static final int DELAYRUN_TIME_DEFAULT = 500;
	private static final int DELAYRUN_WHAT_EDITCOUNT = 3;
	private static final int DELAYRUN_WHAT_INITACCOUNTWINDOW = 5;
	
	/**
	 * Debounce handler. setDelayMessage drops any pending message with the same what before
	 * posting, so only the last request within 500 ms runs mohuSearchProd.
	 */
	Handler mDelay = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(!isDestroy){
				switch(msg.what){
				case DELAYRUN_WHAT_QUERYPRODUCT:		//获取商品
					mohuSearchProd();
					break;
				}
			}
		}
	};
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // initView finds these views through the activity, which only works once this view is
        // attached, so initView runs in onActivityCreated.
        return inflater.inflate(R.layout.dliver_item, container, false);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView must run first because getList uses lProgress and listView, and
        // AutoSearchProduct needs inputBox.
        initView();
        getList();
        mASP = new AutoSearchProduct(getActivity(), inputBox);
		mASP.setListener(this);
    }
    
    private void initView(){
		mContext = this.getActivity();
		lProgress = (RelativeLayout)getActivity().findViewById(R.id.newsRestoreDeliver_progress);
		vSearch = (Button)getActivity().findViewById(R.id.newsRestoreDeliver_prodcode_search);
		vNew = (Button)getActivity().findViewById(R.id.newsRestoreDeliver_new);
		listView = (ListView)getActivity().findViewById(R.id.newsRestoreDeliver_list);
		inputBox = (EditText)getActivity().findViewById(R.id.newsRestoreDeliver_prodcode);
		inputBox.setMaxLines(1);
		inputBox.setSelectAllOnFocus(true);  
		inputBox.setFocusable(true);
		inputBox.setFocusableInTouchMode(true);
		// Focus goes to the code box when the page opens, so typing starts there.
		inputBox.requestFocus();
		vSearch.setOnClickListener(new _clicks());
		vNew.setOnClickListener(new _clicks());
	}
    
    //查询商品
  	private void setQueryProductDelayMessage(){
  		setDelayMessage(DELAYRUN_WHAT_QUERYPRODUCT, DELAYRUN_TIME_QUERYPRODUCT);
  	}
  	/**
  	 * Removing before sending means repeated calls within the delay restart the timer instead of
  	 * queueing several runs. After destroy() mDelay is null and this does nothing.
  	 */
  	private void setDelayMessage(int what,int time){
  		if(mDelay!=null){
  			removeDelayMessage(what);
  			mDelay.sendEmptyMessageDelayed(what, time);
  		}
  	}
    /**
  	 * 进度窗口轮转提示
  	 * @param mesg
  	 * @param mPrompt
  	 */
  	private void backstageTips(final String mesg,final Prompt mPrompt){
  		// Shows mPrompt if one is given, else shows the text as a toast. It always runs on the UI
  		// thread, so worker threads may call it, and it is skipped after destroy.
  		if(!isDestroy){
  			getActivity().runOnUiThread(new Runnable() {
  				@Override
  				public void run() {
  					if(mPrompt!=null){
  						mPrompt.show();
  					}else{
  						showTips(mesg);
  					}
  				}
  			});
  		}
  	}
  	
    /**
     * Decides asyncTask's result. It is false when the merchant has at least one day of unuploaded
     * data or the input is blank, and true otherwise. Example: merchantid 12 with 0 unuploaded
     * days and input "A100" gives true, so onPostExecute calls search(). A missing merchantid
     * stays 0 and skips the upload check.
     */
    private Boolean searchProduct(){
  		Boolean b = false;
  		Bundle loginInfo = UserAuth.getLoginInfo();
  		int merchantid = 0;
  		if(loginInfo!=null&&loginInfo.containsKey("merchantid")){
  			merchantid = loginInfo.getInt("merchantid");
  		}
  		if(merchantid>0&&PageFunction.getUnUploadDays(getActivity(), merchantid)>=1){
  			noticeUpload();
  		}else{
  			String strSearch = getSearchProdStr();
  			if(strSearch.trim().isEmpty()){
  				b = false;
  			}else{
  				b = true;
  				// A non-blank query starts a fresh mNewProduct list.
  				mNewProduct = new ArrayList<ContentValues>();
  			}
  		}
  		return b;
  	}
  	//提示 - 上传
  		private void noticeUpload(){
  		}
  		
  		private String getSearchProdStr(){
  			return  inputBox.getText().toString().trim();
  		}
  		
  	private void removeLoading(){
  		// instanceof is also false for null, so this does nothing when no loading dialog exists.
  		if(mLoading instanceof Loading){
  			mLoading.dismiss();
  			mLoading = null;
  		}
  	}
  	
  	private void removeSearchTips(){
  		getActivity().runOnUiThread(new Runnable() {
  			@Override
  			public void run() {
  				// mAutoWindow is nulled only when it was showing. lProdTips is cleared in every
  				// case, which makes the next displaySearchTips build a new popup.
  				if(mAutoWindow!=null&&mAutoWindow instanceof PopupWindow){
  					if(mAutoWindow.isShowing()){
  						mAutoWindow.dismiss();
  						mAutoWindow = null;
  					}
  				}
  				lProdTips = null;
  			}
  		});
  	}
  	
  	private void removeDelayMessage(int what){
  		if(mDelay!=null){
  			if(mDelay.hasMessages(what)){
  				mDelay.removeMessages(what);
  			}
  		}
  	}
  	
  	/**
  	 * Runs from the debounce handler. It matches the current input against product details and
  	 * barcodes with queryLike, shows the popup for any hit and removes it when there is none.
  	 */
  	private void mohuSearchProd(){
  		if(!isDestroy){
  			List<ContentValues> prod = new ArrayList<ContentValues>();
  			String strSearch = getSearchProdStr();
  			DatabaseHelper dh = getDh();
  			prod = ProductDetailJoinBarcodes.queryLike(dh.getDb(), strSearch);
  			if(prod instanceof List&&prod.size()>0){
  				displaySearchTips(prod);
  			}else{
  				removeSearchTips();
  			}
  		}
  	}
  	private void displaySearchTips(final List<ContentValues> list){
  		if(list==null||list.size()==0){
  			removeSearchTips();
  		}else{
  			// A new popup is built only when none is showing or its layout was cleared. An open
  			// popup is left as it is.
  			if(mAutoWindow==null||!(mAutoWindow instanceof PopupWindow)||!mAutoWindow.isShowing()||lProdTips==null||!(lProdTips instanceof LinearLayout)){
  				lProdTips = (LinearLayout)LayoutInflater.from(getActivity()).inflate(R.layout.sales_prodtips, null);	
  				mAutoWindow = new PopupWindow(lProdTips,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
  				
  				mAutoWindow.setAnimationStyle(R.style.PopupAnimation);
  				mAutoWindow.setBackgroundDrawable(new ColorDrawable(0x66000000));
  				mAutoWindow.setOutsideTouchable(true);
  				mAutoWindow.setClippingEnabled(true);
  				int[] s = new int[2];
  				inputBox.getLocationOnScreen(s);
  				mAutoWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
  				mAutoWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
  				// showAsDropDown is posted to the UI thread and places the popup 2 pixels below
  				// inputBox.
  				getActivity().runOnUiThread(new Runnable() {
  					@Override
  					public void run() {
  						if(mAutoWindow instanceof PopupWindow&&mAutoWindow!=null){
  							mAutoWindow.showAsDropDown(inputBox, 0, 2);
  						}
  					}
  				});
  			}
  		}
  	}
  	
  	private void removeQueryProductDelayMessage(){
  		removeDelayMessage(DELAYRUN_WHAT_QUERYPRODUCT);
  	}
  	
  	private class asyncTask extends AsyncTask<Integer, Integer, Bundle> {
  		@Override
  		protected Bundle doInBackground(Integer... params) {
  			Bundle bundle = new Bundle();
  			bundle.putBoolean("result", true);
  			if(!isDestroy){
  				switch(params[0]){
  				case ASYNCTASK_KEY_QUERYPRODUCT:
  					bundle.putInt("what", ASYNCTASK_KEY_QUERYPRODUCT);
  					bundle.putBoolean("result",searchProduct());
  					break;
  				}
  			}
  			return bundle;
  		}
  		@Override
  		protected void onProgressUpdate(Integer... progress) {
  		}
  		@Override
  		protected void onPostExecute(Bundle res) {
  			if(!isDestroy){
  				int what = ASYNCTASK_KEY_QUERYPRODUCT;
  				if(res.containsKey("what")){
  					what = res.getInt("what");
  				}
  				Boolean result = false;
  				if(res.containsKey("result")){
  					result = res.getBoolean("result");
  				}
  				// A searched product lists its own moves again, otherwise all moves.
  				if(result){
  					search();
  				}else{
  					getList();
  				}
  			}
  		}
  	}
  	/**
  	 * The progress panel and the list are never visible together. Every load calls showProgress
  	 * first and hideProgress in its UI-thread step.
  	 */
  	private void showProgress(){
  		lProgress.setVisibility(View.VISIBLE);
  		listView.setVisibility(View.GONE);
  	}
  	private void hideProgress(){
  		listView.setVisibility(View.VISIBLE);
  		lProgress.setVisibility(View.GONE);
  	}
  	
  	//数据库操作
  	private DatabaseHelper getDh(){
  		// Each call opens a new helper, and callers close it with dbDestory when done.
  		return new DatabaseHelper(getActivity());
  	}
  			
  	//销毁database
  	private void dbDestory(DatabaseHelper dh){
  		// Closes the database before the helper itself.
  		dh.getDb().close();
  		dh.close();
  	}
  	//提示信息
  	private void showTips(String mesg){
  		// Kept in mToast so onDestroyView and destroy can cancel a toast still on screen.
  		mToast = new LSToast(getActivity(), mesg, Toast.LENGTH_SHORT);
  	}
  	
    private  MyAdapter getAdapter(){
    	// Built lazily and reused. onDestroyView nulls it so the next call builds a new one.
    	if(myAdapter == null || !(myAdapter instanceof MyAdapter)){
    		myAdapter = new MyAdapter(mContext);
    	}
    	return myAdapter;
    }
    
    @Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Loads all type-1 allocation rows. Warehouse names and rows are fetched off the UI thread,
	 * then the list is attached, or a tip is shown when there are no rows. getActivity() is
	 * rechecked at each step because the fragment may be detached while the thread runs.
	 */
	private void getList(){
    	showProgress();
    	new Thread(){
			@Override
			public void run() {
				mReserve = ReserveAdjustList.getWareHouseLists();
				if(getActivity() == null){
					return;
				}
				queryAllocationList();
				final Activity activity = getActivity();
				if(activity == null){
					return;
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(getActivity() == null){
							return;
						}
						hideProgress();
						if(mList != null && mList.size() > 0){
							listView.setAdapter(getAdapter());
						}else{
							showTips("\u6ca1\u6709\u8bb0\u5f55");
						}
					}
				});
			}
		}.start();
    }
    
    private void queryAllocationList(){
    	DatabaseHelper dh = getDh();
		mList = ReserveAllocation.queryByType(dh.getDb(), 1);
		dbDestory(dh);
    }
    
    /**
     * Called from search's worker thread. It queries type-1 rows for the trimmed code in inputBox,
     * then swaps mList on the UI thread and refreshes an existing adapter.
     */
    private void searchAllocation(){
    	DatabaseHelper dh = getDh();
    	String prodcode = inputBox.getText().toString().trim();
		final List<ContentValues> list = ReserveAllocation.query(dh.getDb(), prodcode, 1);
		dbDestory(dh);
		Log.e("searchAllocation",""+list);
		final Activity activity = getActivity();
		if(activity == null){
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mList = list;
				if(myAdapter != null){
					myAdapter.notifyDataSetChanged();
				}
			}
		});
    }
    
    /**
     * searchAllocation posts its runnable from this same thread before this one, so mList is
     * already replaced when hideProgress and the empty check run. The adapter is set whether or
     * not mProductTextWatcher exists.
     */
    private void search(){
    	showProgress();
    	new Thread(){
			@Override
			public void run() {
				if(getActivity() == null){
					return;
				}
				searchAllocation();
				final Activity activity = getActivity();
				if(activity == null){
					return;
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(getActivity() == null){
							return;
						}
						hideProgress();
						if(mList == null || mList.size() <= 0){
							showTips("\u6ca1\u6709\u6b64\u5546\u54c1\u8c03\u62e8\u8bb0\u5f55");
						}
						if(mProductTextWatcher == null){
							listView.setAdapter(getAdapter());
						}else{
							listView.setAdapter(getAdapter());
						}
					}
				});
			}
		}.start();
    }
    
    /**
     * Cached row views, stored as the row's tag so recycled rows skip findViewById.
     */
    private final class ViewHolder {
    	public TextView vProdcode;
    	public TextView vProdname;
    	public TextView vOwnHouse_out;
    	public TextView vOwnHouse_in;
    	public TextView vCount;
    	public TextView vTime;
    }
    private class MyAdapter extends BaseAdapter {

        private LayoutInflater mInflater;


        public MyAdapter(Context context){
            this.mInflater = LayoutInflater.from(context);
        }

        /**
         * Reads the shared mList directly; getItem and getItemId carry no data.
         */
        public int getCount() {
        	return (mList != null) ? mList.size() : 0;
        }

        public Object getItem(int arg0) {
            return null;
        }

        public long getItemId(int arg0) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder=new ViewHolder();
                
                convertView = mInflater.inflate(R.layout.reserve_dliver_item, null);
                holder.vProdcode = (TextView)convertView.findViewById(R.id.reserveAdjust_item_prodcode);
                holder.vProdname = (TextView)convertView.findViewById(R.id.reserveAdjust_item_prodname);
                holder.vOwnHouse_out = (TextView)convertView.findViewById(R.id.reserveAdjust_item_out_ownhouse);
                holder.vOwnHouse_in = (TextView)convertView.findViewById(R.id.reserveAdjust_item_in_ownhouse);
                holder.vCount = (TextView)convertView.findViewById(R.id.reserveAdjust_item_count);
                holder.vTime = (TextView)convertView.findViewById(R.id.reserveAdjust_item_time);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder)convertView.getTag();
            }
            
            holder.vProdcode.setText(mList.get(position).getAsString("ra_prodcode"));
            String str;
            // Names over 6 characters are cut to the first 5 plus "..", so "ABCDEFGH" shows as
            // "ABCDE..", while a 6-character name is shown whole.
            if(mList.get(position).getAsString("ra_prodname").length() > 6){
            	str = mList.get(position).getAsString("ra_prodname").substring(0, 5)+"..";
            }else{
            	str = mList.get(position).getAsString("ra_prodname");
            }
            holder.vProdname.setText(str);
            int outHouseIndex = mList.get(position).getAsInteger("ra_reserve");
            int inHouseIndex = mList.get(position).getAsInteger("ra_inreserve");
            Log.e("outHouseIndex - inHouseIndex",mList.get(position).getAsString("ra_prodcode")+" - "+outHouseIndex+" - "+inHouseIndex);
        	// Indexes missing from mReserve show "------".
        	String outHouseName = mReserve.get(outHouseIndex, "------");
        	String inHouseName = mReserve.get(inHouseIndex, "------");
            holder.vOwnHouse_out.setText(""+outHouseName);
            holder.vOwnHouse_in.setText(""+inHouseName);
            holder.vCount.setText(""+mList.get(position).getAsInteger("ra_amount").intValue());
            holder.vTime.setText(mList.get(position).getAsString("ra_allocationtime"));
            return convertView;
        }
    }
    
	private class _clicks implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// The search button opens the scanner with request code _RESULT_SCANNER (0). The new
			// button opens WindowActivity for "RestoreDeliver" with request code 1 and a slide-in
			// animation.
			if(v.getId()==R.id.newsRestoreDeliver_prodcode_search){
				Intent intent = new Intent();
				intent.setClass(getActivity(), CaptureActivity.class);
				startActivityForResult(intent, _RESULT_SCANNER);
			}else if(v.getId()==R.id.newsRestoreDeliver_new){
				Intent intent = new Intent(getActivity(),WindowActivity.class);
				intent.putExtra(WindowActivity.CLASS_KEY, "RestoreDeliver");
				startActivityForResult(intent, 1);
				getActivity().overridePendingTransition(R.anim.goin_right, 0);
			}
		}
	}
	
	 @Override
  	public void onActivityResult(int reqCode, int resCode, Intent data) {
  		// Any result code other than 0 is handled. Example: returning from WindowActivity with
  		// request code 1 while mAsynctaskType is 0 runs asyncTask with ASYNCTASK_KEY_QUERYPRODUCT.
  		// A non-blank input then reruns search() and a blank one reloads getList().
  		if(resCode!=0){
  			if(reqCode==_RESULT_SCANNER){
  				String s = "";
  				if(data.hasExtra("value")){
  					s = data.getStringExtra("value").toString().trim();
  				}
  				if(s.length()>0){
  					// The scanned value goes to mASP before search(), which reads the query from
  					// inputBox.
  					mASP.setTextNoWather(""+s,true);
  					search();
  				}
  			}else{
				if(mAsynctaskType==ASYNCTASK_KEY_SEARCH){
					new asyncTask().execute(new Integer[]{ASYNCTASK_KEY_SEARCH});
				}else if(mAsynctaskType==ASYNCTASK_KEY_SEARCH_MOHU){
					new asyncTask().execute(new Integer[]{ASYNCTASK_KEY_SEARCH_MOHU});
				}else{
					new asyncTask().execute(new Integer[]{ASYNCTASK_KEY_QUERYPRODUCT});
				}
			}
  		}
  	}
  	//关闭输入键盘
  	private void closeShoftInputMode(){
  		// Hides the keyboard from whichever view holds focus, on the UI thread.
  		getActivity().runOnUiThread(new Runnable() {
  			@Override
  			public void run() {
  				InputMethodManager mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
  				if(getActivity().getCurrentFocus() instanceof View&&mInputMethodManager.isActive()){
  					mInputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);  
  				}
  			}
  		});
  	}
  	/**
  	 * 关闭，销毁
  	 */
  	public void onDestroyView() {
  		// Releases view-bound objects, so the next getAdapter call builds a fresh adapter.
  		if(mToast!=null){
  			mToast.cancel();
  		}
  		mContext = null;
  	    myAdapter = null;
  		super.onDestroyView();
  	  }
  	  
  	  private void destroy(){
  			// Set first so callbacks arriving during teardown return early. The null mDelay turns
  			// later setDelayMessage and removeDelayMessage calls into no-ops.
  			isDestroy = true;
  			mDelay = null;
  			if(mToast!=null){
  				mToast.cancel();
  			}
  			if(mASP!=null){
  				 mASP.cancel();
  			}
  			removeLoading();
  		}
  	  
  	  @Override
  		public void onDestroy() {
  			destroy();
  			super.onDestroy();
  			System.gc();
  		}

	@Override
	public void onAutoSearchProductItemSelected(String prod) {
		// A picked suggestion reruns search(), which queries by the text now in inputBox.
		Log.e("NewsRestoreDeliver","onAutoSearchProductItemSelected+"+prod);
		search();
	}

	@Override
	public void onAutoSearchProductTextChange(String text) {
		// Clearing the input reloads every type-1 row on the calling thread and reattaches the
		// adapter, which undoes a previous search.
		if(text.equals("")){
			queryAllocationList();
			listView.setAdapter(getAdapter());
		}
	}

	@Override
	public void onAutoSearchProductError(String mesg) {
		
	}
}
