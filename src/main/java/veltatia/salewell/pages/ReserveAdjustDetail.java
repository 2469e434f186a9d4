/*
 * Shows one stock adjustment record, identified by an order id from the launching intent, for a
 * warehouse id that defaults to 2. onCreate schedules a delayed message. The handler loads the
 * barcode-rule labels on the UI thread and then starts an AsyncTask, which reads the adjustment
 * rows, their allocations and the unit names into fields. onPostExecute then fills the views
 * through initUi, or closes the screen when no row was found. Each query opens and closes its own
 * DatabaseHelper, and isDestroy stops the handler, the task and the UI fill once the activity is
 * being destroyed.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.pages.lib.Loading;
import veltatia.salewell.pages.sql.BarcodeRule;
import veltatia.salewell.pages.sql.CheapType;
import veltatia.salewell.pages.sql.ReserveAdjust;
import veltatia.salewell.pages.sql.ReserveAllocation;

public class ReserveAdjustDetail extends Activity implements WindowFrameTop.OnWindowFrameTopActionListener{
	private DatabaseHelper dh = null;
	private ContentValues mDetail = new  ContentValues();  //详情内容
	private List<ContentValues> mAllocation = new ArrayList<ContentValues>();  //调拨数据(如果有的话就用这个)
	private List<ContentValues> mRule = new ArrayList<ContentValues>();	//仓库名称、颜色、规格是否显示用
	private LinearLayout vCustom;

	private int mWareHouse;	//仓库id
	private String mOrderid;	//订单号id
	/**
	 * Unit names keyed by unit id, filled once by queryUnit from the background task and read by
	 * getUnitName; it stays null until a non-empty result arrives.
	 */
	private LinkedHashMap<Integer, String> mUnit;

	

	/**
	 * Intent extra keys: the warehouse id is read as an int and the order id as a String.
	 */
	public static final String WAREHOUSE = "veltatia.salewell.pages.ReserveAdjustDetail.warehouse";
	public static final String ORDERID = "veltatia.salewell.pages.ReserveAdjustDetail.orderid";
	
	private TextView _color;
	private TextView _size;
	private TextView _name;
	private TextView _sizename;
	private TextView _colorname;
	private TextView _codename;
	private static final int ASYNCTASK_KEY_QUERYDETAIL = 0; 
	

	/**
	 * Milliseconds between scheduling the detail query and running it.
	 */
	private static final int DELAYRUN_TIME_DEFAULT = 200;
	/**
	 * Set only in destroy_2; the handler, the background task and initUi all check it so nothing
	 * touches views after teardown.
	 */
	private Boolean isDestroy = false;	//销毁
	
	private static final int DELAYRUN_WHAT_QUERYDETAIL = 0;
	private Loading mLoading = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reserve_adjust_detail);  
        
        if(this.getIntent().getExtras() != null && this.getIntent().getExtras().containsKey(WAREHOUSE)){
        	mWareHouse = this.getIntent().getExtras().getInt(WAREHOUSE);
        }else{
        	// Any launch without the warehouse extra is treated as warehouse 2.
        	mWareHouse = 2;
        }
        // With no order id, mOrderid stays null and onResume closes the screen.
        if(this.getIntent().getExtras() != null && this.getIntent().getExtras().containsKey(ORDERID)){
        	mOrderid = this.getIntent().getExtras().getString(ORDERID);        	
        }
        isDestroy = false;
        UserAuth.validToLogin(this);
        initView();
        // The query runs from the handler rather than inline, so onCreate returns before any
        // database work starts.
        setQueryProductDelayMessage();
	}
	
	private void initView(){
		_colorname = (TextView) findViewById(R.id.reserveAdjustNew_color_label);
		_color = (TextView) findViewById(R.id.reserveAdjustDetail_color);
		_sizename = (TextView) findViewById(R.id.reserveAdjustNew_size_label);
		_size = (TextView) findViewById(R.id.reserveAdjustDetail_size);
		_codename = (TextView) findViewById(R.id.reserveAdjustDetail_unit_label);
		_name = (TextView) findViewById(R.id.reserveAdjustDetail_unit);
		vCustom = (LinearLayout) findViewById(R.id.reserveAdjustDetail_custom);
		// Warehouse 3 uses the second block (sale flag, move target and amount), and every other
		// warehouse uses the first (counted amount, difference and target amount).
		if(mWareHouse == 3){
			((RelativeLayout)findViewById(R.id.reserveAdjustDetail_change_one)).setVisibility(View.GONE);
			((RelativeLayout)findViewById(R.id.reserveAdjustDetail_change_two)).setVisibility(View.VISIBLE);
		}else{
			((RelativeLayout)findViewById(R.id.reserveAdjustDetail_change_one)).setVisibility(View.VISIBLE);
			((RelativeLayout)findViewById(R.id.reserveAdjustDetail_change_two)).setVisibility(View.GONE);
		}
	}
	private String getReserveName(int wareHouse){
		SparseArray<String> reserve = ReserveAdjustList.getWareHouseLists();
		// An id missing from the warehouse list yields an empty name, so the title shows "()".
		return reserve.indexOfKey(wareHouse) >= 0 ? reserve.get(wareHouse) : "";
	}
	/**
	 * Needs mDetail to hold a merged row; ra_realamount, ra_reserveamount and ra_adjustaccount are
	 * unboxed as ints, so the row must carry them.
	 */
	private void initUi(){
		if(!isDestroy){
			String title = this.getResources().getString(R.string.reserveAdjustDetail_title);
			((TextView)findViewById(R.id.windowTop_center)).setText(title + "(" + getReserveName(mWareHouse) + ")");
			((TextView)findViewById(R.id.reserveAdjustDetail_prodcode)).setText(mDetail.getAsString("ra_prodcode"));
			((TextView)findViewById(R.id.reserveAdjustDetail_prodname)).setText("" + mDetail.getAsString("ra_prodname"));
			((TextView)findViewById(R.id.reserveAdjustDetail_unit)).setText("" + getUnitName(mDetail.getAsInteger("ra_unit")));
			((TextView)findViewById(R.id.reserveAdjustDetail_reserve)).setText("" + mDetail.getAsInteger("ra_reserveamount"));
			//////////////////下面代码是让尺寸等显示出来/////////////////////////////////
			String ordeid=mDetail.getAsString("ra_prodcode");
			Log.e("", "历史→库存详情中→条形码→"+mDetail.getAsString("ra_prodcode"));
			
			((TextView)findViewById(R.id.reserveAdjustDetail_size)).setText("" + getSize(ordeid));
			((TextView)findViewById(R.id.reserveAdjustDetail_color)).setText("" +getColor(ordeid));
			((TextView)findViewById(R.id.reserveAdjustDetail_unit)).setText(getName(ordeid));
			
			// Concatenating with "" turns a null inventory number into the text null, so only a
			// stored empty or blank string selects the dash display.
			String inventoryno = ("" + mDetail.getAsString("ra_inventoryno")).trim();
			((TextView)findViewById(R.id.reserveAdjustDetail_ownhouse)).setText("" + getReserveName(mWareHouse));
			// The difference is counted minus expected: real 12 and reserve 10 show "+2" in the
			// theme colour, and real 8 shows "-2" in red. The target amount is reserve plus
			// adjustment, so 10 and -3 show 7.
			if(mWareHouse != 3){//除了其他仓库
				((TextView)findViewById(R.id.reserveAdjustDetail_reserve_real)).setText(inventoryno.equals("") ? "--" : "" + mDetail.getAsInteger("ra_realamount"));
				if(mDetail.getAsInteger("ra_realamount") > 0){
					((TextView)findViewById(R.id.reserveAdjustDetail_reserve_real)).setTextColor(this.getResources().getColor(R.color.text_theme_red));
				}else{
					((TextView)findViewById(R.id.reserveAdjustDetail_reserve_real)).setTextColor(this.getResources().getColor(R.color.text_theme));
				}
				if(inventoryno.equals("")){
					((TextView)findViewById(R.id.reserveAdjustDetail_yingkui)).setText("--");
				}else{
					if(mDetail.getAsInteger("ra_realamount")-mDetail.getAsInteger("ra_reserveamount") > 0){
						((TextView)findViewById(R.id.reserveAdjustDetail_yingkui)).setText("+" + (mDetail.getAsInteger("ra_realamount")-mDetail.getAsInteger("ra_reserveamount")));
						((TextView)findViewById(R.id.reserveAdjustDetail_yingkui)).setTextColor(this.getResources().getColor(R.color.text_theme));
					}else if(mDetail.getAsInteger("ra_realamount")-mDetail.getAsInteger("ra_reserveamount") == 0){
						((TextView)findViewById(R.id.reserveAdjustDetail_yingkui)).setText("" + (mDetail.getAsInteger("ra_realamount")-mDetail.getAsInteger("ra_reserveamount")));
						((TextView)findViewById(R.id.reserveAdjustDetail_yingkui)).setTextColor(this.getResources().getColor(R.color.text_theme));
					}else if(mDetail.getAsInteger("ra_realamount")-mDetail.getAsInteger("ra_reserveamount") < 0){
						((TextView)findViewById(R.id.reserveAdjustDetail_yingkui)).setText("" + (mDetail.getAsInteger("ra_realamount")-mDetail.getAsInteger("ra_reserveamount")));
						((TextView)findViewById(R.id.reserveAdjustDetail_yingkui)).setTextColor(this.getResources().getColor(R.color.text_theme_red));
					}
				}
				((TextView)findViewById(R.id.reserveAdjustDetail_adjustto)).setText("" + (mDetail.getAsInteger("ra_reserveamount")+mDetail.getAsInteger("ra_adjustaccount")));
			}else{
				TextView vMoveTo = ((TextView)findViewById(R.id.reserveAdjustDetail_moveto));
				String issale = this.getResources().getString(R.string.reserveAdjustDetail_resale_yes);
				// A sale flag of 0 hides the move target and shows the adjustment itself as the
				// moved amount. Otherwise the first allocation names the target warehouse and all
				// allocation amounts are summed; with no allocations those views keep their layout
				// text.
				if(mDetail.getAsInteger("ra_issale") == 0){
					issale = this.getResources().getString(R.string.reserveAdjustDetail_resale_no);
					vMoveTo.setVisibility(View.GONE);
					((TextView)findViewById(R.id.reserveAdjustDetail_moveto_label)).setVisibility(View.GONE);
					((TextView)findViewById(R.id.reserveAdjustDetail_movenum)).setText("" + mDetail.getAsInteger("ra_adjustaccount"));
				}else if(mAllocation != null && mAllocation.size() > 0){
					vMoveTo.setText("" + getReserveName(mAllocation.get(0).getAsInteger("ra_inreserve")));
					vMoveTo.setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.reserveAdjustDetail_moveto_label)).setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.reserveAdjustDetail_movenum)).setText("" + getMoveNum(mAllocation));
				}
				((TextView)findViewById(R.id.reserveAdjustDetail_issale)).setText("" + issale);
			}
			((TextView)findViewById(R.id.reserveAdjustDetail_desc)).setText("" + mDetail.getAsString("ra_remark"));
		}
	}
	
	/**
	 * Adds ra_amount over every allocation row: amounts 3 and 5 give 8, and an empty list gives 0.
	 */
	private int getMoveNum(List<ContentValues> allocations){
		int move = 0;
		for(int i = 0; i < allocations.size(); i++){
			move += allocations.get(i).getAsInteger("ra_amount");
		}
		return move;
	}
	
    /**
     * Only one message kind is used; a message that arrives after destroy_2 is ignored.
     */
    Handler mDelay = new Handler(){
    	@Override
		public void handleMessage(Message msg) {
			if(!isDestroy){
				switch (msg.what) {
					case DELAYRUN_WHAT_QUERYDETAIL:
						// The rule names are read first: the background query closes the shared
						// database when it is done, which would cut a read running beside it.
						getThereName();
						new asyncTask().execute(new Integer[]{ASYNCTASK_KEY_QUERYDETAIL});
						break;
					default:
						break;
				}
			}
		}
    };
    
    private void removeDelayMessage(int what){
    	if(mDelay != null && mDelay.hasMessages(what)){
    		mDelay.removeMessages(what);
    	}
    }
	
    /**
     * Removing any pending copy first means repeated calls collapse into a single run, 200 ms
     * after the last call.
     */
    private void setDelayMessage(int what,int time){
    	if(mDelay != null){
    		removeDelayMessage(what);
    		mDelay.sendEmptyMessageDelayed(what, time);
    	}
    }
    
    private void setQueryProductDelayMessage(){
    	setDelayMessage(DELAYRUN_WHAT_QUERYDETAIL, DELAYRUN_TIME_DEFAULT);
    }
	/**
	 * Each call builds a fresh helper, which the caller must close.
	 */
	private DatabaseHelper getDh(){
		return new DatabaseHelper(this);
	}
	/**
	 * Closes the database handle before the helper itself.
	 */
	private void dbDestory(DatabaseHelper dh){
		dh.getDb().close();
		dh.close();
	}
	private void removeLoading(){
		if(mLoading instanceof Loading){
			mLoading.dismiss();
			mLoading = null;
		}
	}
	/**
	 * Closes the screen as soon as it resumes without an order id, so a missing extra never
	 * reaches the query's result handling.
	 */
	@Override
	public void onResume(){
		super.onResume();
		if(mOrderid == null || mOrderid.equals("")){
			this.finish();
    		this.overridePendingTransition(0, R.anim.goout_right);
		}
	}
	private String getUnitName(int index){
		// The unit id is used as a map key, but it is accepted only when it is between 1 and the
		// map size: with 3 units, id 2 is looked up and id 4 gives an empty name.
		return mUnit != null && mUnit.size() > 0 ? (index > 0 && mUnit.size() >= index  ? "" + mUnit.get(index) : "") : "";
	}
	/**
	 * An empty result leaves any earlier map in place.
	 */
	private void queryUnit(){
    	DatabaseHelper dh = getDh();
		LinkedHashMap<Integer, String> unit = CheapType.queryUnit(dh.getDb());
		dbDestory(dh);
		if(unit.size() > 0){
			mUnit = unit;
		}
	}
	
	/**
	 * Runs on the UI thread right after the background query starts. The rule list is loaded only
	 * when nothing is cached, and entries 1 and 2 are read only when at least three checked rules
	 * exist.
	 */
	private void getThereName(){
		// The rules are cached in the field, so only the first call reads the database; they are
		// the checked rules ordered by br_key, and positions 1 and 2 label colour and size.
		if(mRule == null || mRule.size() == 0){
			DatabaseHelper dh = getDh();
			mRule = BarcodeRule.query(dh.getDb(), BarcodeRule.VALUE_CHECK_YES, "br_key ASC");
			dbDestory(dh);
		}
		
		//详情页面名称颜色尺寸
		if(mRule != null && mRule.size() > 2){
		((TextView)findViewById(R.id.reserveAdjustDetail_color_label)).setText(""+mRule.get(1).getAsString("br_name")+"："); 
		((TextView)findViewById(R.id.reserveAdjustDetail_size_label)).setText(""+mRule.get(2).getAsString("br_name")+"："); 
		Log.e("", "是否有");
		String abs=mRule.get(2).getAsString("br_name");
		if (abs.equals("") && abs.length()==0) {
			
			Log.e("", "压根没有");
		}
		}
		
		
	}
	
    /**
     * The query groups by product code, so at most one row comes back; the result is null when the
     * code has no barcode row. Single quotes are doubled to keep the code inside the SQL literal.
     */
    private String getSize(String prodcode){
		String namesize=null;
	   	String bcSQL = "select bc_namesize from DT_Barcodes where bc_prodcode = '" + String.valueOf(prodcode).replace("'", "''") + "' group by bc_prodcode";
				DatabaseHelper dbh = getDh();
				Cursor cs = dbh.Select(bcSQL); 			
			while(cs.moveToNext()){
				if(cs.getColumnIndex("bc_namesize") != -1){
					namesize=cs.getString(cs.getColumnIndex("bc_namesize"));
				}
			}	
			if (cs!=null) {
				cs.close();
			}			
			dbh.close();
			return namesize;
    }   
	   
	/**
	 * Same lookup as getSize, reading the colour name column instead.
	 */
	private String getColor(String prodcode){
		 String  namecolor=null;
		   	String bcSQL = "select bc_namecolor from DT_Barcodes where bc_prodcode = '" + String.valueOf(prodcode).replace("'", "''") + "' group by bc_prodcode";
					DatabaseHelper dbh = getDh();
					Cursor cs = dbh.Select(bcSQL); 			
				while(cs.moveToNext()){
					if(cs.getColumnIndex("bc_namecolor") != -1){
						 namecolor=cs.getString(cs.getColumnIndex("bc_namecolor"));
					}
				}	
				if (cs!=null) {
					cs.close();
				}			
				dbh.close();
				return namecolor;
	    }   
	
	/**
	 * Besides returning the first name, this writes it straight into the unit view. It also shows
	 * the custom block only when the name is present, loading its label through getName() first.
	 */
	private String getName(String prodcode){
		String  codename =  null;
	   	String bcSQL = "select bc_nameone,bc_barcodeone from DT_Barcodes where bc_prodcode = '" + String.valueOf(prodcode).replace("'", "''") + "' group by bc_prodcode";
			DatabaseHelper dh = getDh();
			Cursor cs = dh.Select(bcSQL); 		
			while(cs.moveToNext()){
				if(cs.getColumnIndex("bc_nameone") != -1 && !cs.isNull(cs.getColumnIndex("bc_nameone")) && !cs.getString(cs.getColumnIndex("bc_nameone")).equals("")){
					 codename=cs.getString(cs.getColumnIndex("bc_nameone"));
					 _name.setText(cs.getString(cs.getColumnIndex("bc_nameone")));
				}
				// A null or empty name hides the custom block, so a product without this extra
				// name shows no empty row.
				String names=cs.getString(cs.getColumnIndex("bc_nameone"));
				if (names == null || (names.equals("") && names.length()==0)) {
					isvCustomgone();
				}else {
					getName();
					isvCustomvisible();
				}
			}
			if (cs!=null) {
				cs.close();
			}			
			
		dh.close();
		return codename;
	}  
	/**
	 * Reads every rule row without filter or order, so the label ends up with the last non-empty
	 * name in table order. It uses the dh field rather than a local helper.
	 */
	private void getName(){
			String bcSQL = "select br_name from DT_BarcodeRule  "; 
			dh = getDh();		
			Cursor cs = dh.Select(bcSQL); 		
			while(cs.moveToNext()){
				if(cs.getColumnIndex("br_name") != -1 && !cs.getString(cs.getColumnIndex("br_name")).equals("")){
					((TextView)findViewById(R.id.reserveAdjustDetail_unit_label)).setText(""+cs.getString(cs.getColumnIndex("br_name"))+"："); 
				}
			}		
			cs.close();
			if(dh!=null){
				dh.close();
			}		
	}
	
	/**
	 * The first row object itself becomes the result, and each later row only adds its
	 * ra_adjustaccount: three rows with -2, 5 and 1 yield 4. No rows give an empty ContentValues.
	 */
	private ContentValues mergeDetail(List<ContentValues> details){
		ContentValues detail = new ContentValues();
		if(details != null && details.size() > 0){
			for(int i = 0; i < details.size(); i++){
				if(i == 0){
					detail = details.get(0);
				}else{
					detail.put("ra_adjustaccount", (detail.getAsInteger("ra_adjustaccount")+details.get(i).getAsInteger("ra_adjustaccount")));
				}
			}
		}
		return detail;
	}
	private void queryDetail(String orderid){
		DatabaseHelper dh = getDh();
		try{
			List<ContentValues> detail = ReserveAdjust.queryByOrderid(dh.getDb(), orderid);
			// Clearing first means that a query with no rows leaves mDetail empty, which makes
			// onPostExecute close the screen.
			if(mDetail != null && mDetail.size() > 0){
				mDetail.clear();
			}
			if(detail != null && detail.size() > 0){
				mDetail = mergeDetail(detail);
			}
		}catch(NullPointerException np){
    		System.out.println("queryDetail->NullPointerException " + np.getMessage());
    	}catch(IllegalStateException is){
    		System.out.println("queryDetail->IllegalStateException " + is.getMessage());
    	}
		// Reached after either caught exception too, so the database is closed on those failures.
		dbDestory(dh);
	}
	
	/**
	 * Allocations are looked up with the adjustment's order id as their source id.
	 */
	private void queryAllocation(String fromid){
		DatabaseHelper dh = getDh();
		mAllocation = ReserveAllocation.queryByFromid(dh.getDb(), fromid);
		dbDestory(dh);
	}
	private void isvCustomvisible(){
		vCustom.setVisibility(View.VISIBLE);
	}
 private void isvCustomgone(){
	 vCustom.setVisibility(View.GONE);
	}


	
	/**
	 * Runs the database reads off the UI thread; the Bundle carries which job ran so onPostExecute
	 * can pick the matching UI step.
	 */
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle>{
    	@Override
    	protected Bundle doInBackground(Integer... params) {
    		Bundle bundle = new Bundle();
    		bundle.putBoolean("result", true);
    		if(!isDestroy){
    			switch (params[0]) {
	    			case ASYNCTASK_KEY_QUERYDETAIL:
	    				bundle.putInt("what", ASYNCTASK_KEY_QUERYDETAIL);
	    				queryDetail(mOrderid);
	    				// Allocations and units are loaded only when a detail row exists and no
	    				// units are held yet, so a repeat query reuses the earlier unit map.
	    				if(mDetail != null && mDetail.size() > 0 && (mUnit == null || mUnit.size() <= 0) ){
	    					queryAllocation(mOrderid);
	    					queryUnit();
	    				}
	    				break;
	    			default:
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
    			removeLoading();

    			int what = -1;
    			if(res.containsKey("what")){
    				what = res.getInt("what");
    			}
    			switch (what) {
	    			case ASYNCTASK_KEY_QUERYDETAIL:
	    				// An empty detail means no row matched the order id, and the screen closes
	    				// with the slide-out animation instead of showing blanks.
	    				if(mDetail != null && mDetail.size() > 0){
	    					initUi();
	    				}else{
	    					ReserveAdjustDetail.this.finish();
	    		    		ReserveAdjustDetail.this.overridePendingTransition(0, R.anim.goout_right);
	    				}
	    				break;
	    			default:
	    				break;
    			}
    		}
    	}
    }
	
	/**
	 * Clearing the collections and dropping the handler makes later handler and task callbacks do
	 * nothing; the setters check for a null handler.
	 */
	private void destroy_2(){
		isDestroy = true;
		if(mUnit != null && mUnit.size() > 0){
			mUnit.clear();
		}
		if(mDetail != null && mDetail.size() > 0){
			mDetail.clear();
		}
		if(mAllocation != null && mAllocation.size() > 0){
			mAllocation.clear();
		}
		mDelay = null;
	}
	
	@Override
	public void onDestroy(){
		destroy_2();
		super.onDestroy();
		System.gc();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only a touch that reaches the activity itself, not one consumed by a child view, hides
		// the keyboard.
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			closeShoftInputMode();
		}
		return super.onTouchEvent(event);
	}
	
	private void closeShoftInputMode() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden only when some view holds focus, because the window token comes
		// from that view.
		if (getCurrentFocus() instanceof View && inputMethodManager.isActive()) { // 显示输入法状态下
			// 隐藏输入法
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	/**
	 * The top bar's back, confirm and finish actions do nothing on this screen; only close leaves
	 * it.
	 */
	@Override
	public void onBackClick() {
		
	}

	@Override
	public void onCloseClick() {
		// Leaves the screen with the same slide-out animation used when no detail is found.
		ReserveAdjustDetail.this.finish();
		ReserveAdjustDetail.this.overridePendingTransition(0, R.anim.goout_right);
	}

	@Override
	public void onConfirmClick() {
		
	}
	@Override
	public void onFinishClick() {
		
	}
	
}
