/*
 * Shows a product list read from a local database, either as a default warehouse listing or as the
 * result of up to three user-set filter conditions. The conditions live in public static parallel
 * arrays (names, comparison symbols, values, money flags) and a static Bundle, so they outlive a
 * single fragment instance and are also read by the preview activity. onActivityCreated builds the
 * views and then calls sendMessage, which runs MyAsyncTask. Holding a lock on the fragment, the
 * task picks LoadData or DefaultQuery from an AdvancedShread preference, and onPostExecute fills
 * the list and title. The condition button opens a settings window for a result, and a matching
 * result re-runs the query.
 */
package veltatia.salewell.pages;

import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.pages.lib.AdvancedShread;

public class AdvancedQuery extends Fragment {
	
	private Context context;
	private DatabaseHelper dh=null;
	private boolean showFlag=true;
	/**
	 * Set true after a conditional query and false after the default one, then passed to
	 * setListAdapter with the rows.
	 */
	private boolean flags=false;
	/**
	 * Set by onDestroyView so a task that has not yet run returns -1 and onPostExecute touches no
	 * views.
	 */
	private boolean isDestroy=false;
	private int condi=1010;
	/**
	 * Request code for the settings window; onActivityResult only reacts to this code.
	 */
	private int remin=65;
	private List<HashMap<String,Object>> Data=new ArrayList<HashMap<String,Object>>();
	private AdvancedQuerySQL QuerySql=null;
	/**
	 * Passed to the task; only the value 1 makes doInBackground query anything.
	 */
	private int ASYNCKMESSAGE=1;
	private AdvancedShread shread=null;
	static String condition="";
	private AdvancedList LayoutList ;
	private AdvancedTitleContent Title;
	private LinearLayout title_layout;
	private LinearLayout layout;
	private RelativeLayout lProgress;
	/**
	 * The four arrays below and isMoney are indexed 0..2, one slot per condition; an empty
	 * conditionData2 entry marks that slot as unused in setBundleContent.
	 */
	public static String[] conditionData2={"","",""};//存放条件二名称
	public static String[] conditionData={"","",""};//存放条件一名称
	public static String[] conditionSymbolp={"","",""};//存放条件符号
	public static String[] conditionNumber={"","",""};//存放条件值
	public static boolean[] isMoney={false,false,false};
	/**
	 * Rebuilt by packagingDatas on every task run and only cleared, not nulled, on destroy.
	 */
	public static List<ContentValues> Datas=null;
	/**
	 * Reset flag taken from the settings result or the bundle; the click handler uses it to choose
	 * between writing conditions back and removing module keys.
	 */
	private boolean isDelect=false;
	/**
	 * Static, so condition state survives fragment recreation until setDataInit clears it.
	 */
	public static Bundle BUNDLE_DATA=new Bundle();
	private Button advd_condition;
	private Button advd_remind;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.advanced_query, container,false);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		context=this.getActivity().getApplicationContext();
		QuerySql = new AdvancedQuerySQL(getActivity());
		shread= new AdvancedShread(getActivity());
		// initView must run first because sendMessage calls showProgress on lProgress, which
		// initView looks up.
		initView();
		initData();
	}
	public void initData() {
		sendMessage(ASYNCKMESSAGE);
	}
	/**
	 * Shows the progress overlay on the UI thread and starts a new task each time, since an
	 * AsyncTask instance can execute only once.
	 */
	public void sendMessage(int what){
		showProgress();//显示进度条
		MyAsyncTask task=new MyAsyncTask();
		task.execute(what);
	}
	public class MyAsyncTask extends AsyncTask<Integer,Integer,Integer>{

		@Override
		protected Integer doInBackground(Integer... params) {
			// Locking on the fragment means this body and the cleanup block in onDestroyView
			// cannot interleave; isDestroy is checked inside the lock for that reason.
			synchronized (AdvancedQuery.this) {
			if(isDestroy) return -1;
			packagingDatas();//组装起始数据
			// Example: sendMessage(1) with the preference false runs DefaultQuery and returns 1
			// (list only); with it true, LoadData runs and 2 is returned (list plus title). Any
			// other value skips querying and is returned as is.
			if(params[0]==1){
				if(shread.GetShreadprefrece()){
					LoadData();//分步查询
					return 2;
				}else{
					DefaultQuery();//默认处理
					flags=false;
				}
			}
			return params[0];
			}
		}
		
		@Override
		protected void onPostExecute(Integer result){
			super.onPostExecute(result);
			if(isDestroy) return;
			// Result -1 matches neither branch, so a destroyed fragment leaves its views alone.
			if(result==2){
				hideProgress();
				isModuleContent();
				// A "content" entry holds the condition summary; without it the title area is
				// hidden but keeps its space.
				if(BUNDLE_DATA.containsKey("content")){
					Title.setTitleContent(BUNDLE_DATA.getString("content"));// 显示搜索条件样本
					title_layout.setVisibility(View.VISIBLE);
				}else{
					Title.setTitleContent("");
					title_layout.setVisibility(View.INVISIBLE);
				}
				LayoutList.setViewContent();
				LayoutList.setListAdapter(Data,flags);
			}
			if(result==1){
				isModuleContent();
				hideProgress();
				LayoutList.setListAdapter(Data,flags);
			}
		}
	}
	/**
	 * Falls back to the first template name from resources as the current module.
	 */
	public void initBundle(){
		BUNDLE_DATA.putString("module",getResources().getString(R.string.find_templateone));
	}
	public void initView() {
		lProgress=(RelativeLayout) this.getActivity().findViewById(R.id.newsRestoreDeliver_progress);
		title_layout = (LinearLayout) this.getActivity().findViewById(R.id.adva_title_layout);
		Title = new AdvancedTitleContent(this.getActivity());
		title_layout.addView(Title.getLayout());	
		layout = (LinearLayout) this.getActivity().findViewById(R.id.advd_layout);
		LayoutList = new AdvancedList(this.getActivity(),false);
		layout.addView(LayoutList.getLayout());
		title_layout.setVisibility(View.INVISIBLE);
		advd_condition=(Button) getActivity().findViewById(R.id.advd_view_condition);
		advd_condition.setClickable(true);
		advd_condition.setOnClickListener(new _clicks());
		advd_remind = (Button) getActivity().findViewById(R.id.advd_view_remind);
		advd_remind.setOnClickListener(new _clicks());
	}
	private void showProgress(){
		lProgress.setVisibility(View.VISIBLE);
	}
	private void hideProgress(){
		lProgress.setVisibility(View.GONE);
	}
	
	/**
	 * Maps each field key to its query group label sql1..sql4 and stores the single map as the
	 * only element of Datas.
	 */
	public void packagingDatas(){
		Datas=new ArrayList<ContentValues>();
		ContentValues Data1=new ContentValues();
		
		Data1.put("pp_buyamount", "sql1");//最近进货数量
		Data1.put("pp_buyprice","sql1");//最近进货价格
		Data1.put("buyprices", "sql1");//进货总额
		Data1.put("counts","sql1");//进货数量
		Data1.put("supplierNumber", "sql1");//进货单位次数
		
		Data1.put("sellPrice","sql2");//零售单价
		Data1.put("sd_wholeamount", "sql3");//零售中的批发单价
		Data1.put("pd_discount", "sql2");//零售折扣
		
		Data1.put("sellNumber", "sql3");//销售数量
		Data1.put("sellPriceTotal", "sql3");//销售总额
		Data1.put("sellMaoli","sql3");//销售毛利
		Data1.put("maolilv", "sql3");//毛利率
		Data1.put("cashPay", "sql3");//现金付款
		Data1.put("cardPay", "sql3");//会员卡付款
		Data1.put("diversifyPay","sql3");//多元付款
		Data1.put("sellMaoliLoss", "sql3");//销售 毛利损失
		Data1.put("zxts","sql3");//最新退供
		
		Data1.put("dhts", "sql4");//最新订货
		Data1.put("storeNumber", "sql4");//仓储量
		Data1.put("rreserve", "sql4");//锁定量
		Data1.put("", "");
		Datas.add(Data1);
	}
	public void DefaultQuery(){
		// Sums the three reserve columns per product code, newest additions first; only code and
		// name are copied into each row, so total is not read.
		String SQL="select wh_prodcode,wh_prodname,sum(wh_reserve+wh_freserve+wh_rreserve) as total from DT_Warehouse group by  wh_prodcode order by wh_addtime desc";
		Data=new ArrayList<HashMap<String,Object>>();
		Cursor cursor = getDh().Select(SQL);
		while(cursor.moveToNext()){
			HashMap<String, Object> map=new HashMap<String,Object>();
			// getColumnIndex returns -1 for a missing column, so that key is simply left out of
			// the row map.
			if (-1 != cursor.getColumnIndex("wh_prodcode"))
				map.put("prodcode",cursor.getString(cursor.getColumnIndex("wh_prodcode")));
			if (-1 != cursor.getColumnIndex("wh_prodname"))
				map.put("prodname",cursor.getString(cursor.getColumnIndex("wh_prodname")));
			Data.add(map);
		}
		// The helper is closed and nulled after every default query, so the next getDh call opens
		// a fresh one.
		if (cursor != null) {
			cursor.close();
			dh.getDb().close();
			dh.close();
			dh = null;
		}
	}
	/**
	 * Creates a helper lazily when none is held and reuses it otherwise.
	 */
	private DatabaseHelper getDh(){
		if(dh==null||!(dh instanceof DatabaseHelper)){
			dh=new DatabaseHelper(getActivity());
		}
		return dh;
	}
	
	/**
	 * Empties all condition slots, clears the money flags and empties BUNDLE_DATA; onDestroyView
	 * calls it so the static state does not carry over to the next view.
	 */
	public void setDataInit(){
		this.conditionData2[0]="";
		this.conditionData2[1]="";
		this.conditionData2[2]="";
		this.conditionData[0]="";
		this.conditionData[1]="";
		this.conditionData[2]="";
		this.conditionSymbolp[0]="";
		this.conditionSymbolp[1]="";
		this.conditionSymbolp[2]="";
		this.conditionNumber[0]="";
		this.conditionNumber[1]="";
		this.conditionNumber[2]="";
		this.isMoney[0]=false;
		this.isMoney[1]=false;
		this.isMoney[2]=false;
		BUNDLE_DATA.clear();//清空缓存数据
	}
	
	/**
	 * Takes the last character of each name and flags the slot as money when it is one of four
	 * suffixes; an empty name gives false. strName must have at most three non-null entries to fit
	 * isMoney.
	 */
	public void setisMoney(String[] strName){
		for (int i = 0; i < strName.length; i++) {
			String data = strName[i];
			String str = "";
			if(!data.equals("")){
				str = data.substring(data.length() - 1, data.length());// 取得查询对象的最后一个字
				if (str.equals("额") || str.equals("价") || str.equals("付") || str.equals("利")) {// 判断该条件是否为金额类数据
					isMoney[i] = true;
				} else {
					isMoney[i] = false;
				}
			}else{
				isMoney[i] = false;
			}
		}
	}
	
	
	/**
	 * Money flags come from conditionData while the query gets conditionData2; copies of all four
	 * arrays go to GetPurchase, whose rows replace Data.
	 */
	public void LoadData(){
		setisMoney(conditionData);
		String[] Data1={conditionData2[0],conditionData2[1],conditionData2[2]};
		String[] Data2={conditionSymbolp[0],conditionSymbolp[1],conditionSymbolp[2]};
		String[] Data3={conditionNumber[0],conditionNumber[1],conditionNumber[2]};
		boolean[] Data4={isMoney[0],isMoney[1],isMoney[2]};
		Data=QuerySql.GetPurchase(Data1,Data2,Data3,Data4);
		Log.e("DataData",Data.toString());
		// Without the key, isDelect keeps its earlier value.
		if(BUNDLE_DATA.containsKey("isDelectQuery")){
			isDelect=BUNDLE_DATA.getBoolean("isDelectQuery");//获取重置标记
		}
		flags=true;
	}
	/**
	 * For each slot with a non-empty conditionData2 entry, writes that slot's conditionData name,
	 * symbol and value plus a click flag under One/Two/Three keys. Example: only slot 1 filled
	 * writes the conditionTwo keys and leaves the others as they were.
	 */
	public void setBundleContent(){
		for (int i = 0; i < conditionData2.length; i++) {
			if(!conditionData2[i].equals("")){
				switch (i) {
				case 0:
					String co=conditionData[i];
					String csp=conditionSymbolp[i];
					String csn=conditionNumber[i];
					BUNDLE_DATA.putString("conditionOne",co);
					BUNDLE_DATA.putString("conditionOneSymbolp",csp);
					BUNDLE_DATA.putString("conditionOneNumber",csn);
					BUNDLE_DATA.putBoolean("conditionOneclick",true);
					break;
				case 1:
					String co1=conditionData[i];
					String csp1=conditionSymbolp[i];
					String csn1 =conditionNumber[i];
					BUNDLE_DATA.putString("conditionTwo",co1);
					BUNDLE_DATA.putString("conditionTwoSymbolp",csp1);
					BUNDLE_DATA.putString("conditionTwoNumber",csn1);
					BUNDLE_DATA.putBoolean("conditionTwoclick",true);
					break;
				case 2:
					String co2=conditionData[i];
					String csp2=conditionSymbolp[i];
					String csn2=conditionNumber[i];
					BUNDLE_DATA.putString("conditionThree",co2);
					BUNDLE_DATA.putString("conditionThreeSymbolp",csp2);
					BUNDLE_DATA.putString("conditionThreeNumber",csn2);
					BUNDLE_DATA.putBoolean("conditionThreeclick",true);
					break;
				default:
					break;
				}
			}
		}
	}
	/**
	 * 在没有模块数据的时候，初始化查询模块
	 */
	private void isModuleContent() {
		// A missing or empty module entry is both treated as no module and reset to the default
		// template.
		if(BUNDLE_DATA.containsKey("module")){// 首先判断是否有传入参数
			if(BUNDLE_DATA.getString("module").equals("")){
				initBundle();//初始化模块
			}
		}else{
			initBundle();//初始化模块
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a return from the settings window with result code 123 reloads; other results are
		// ignored.
		if (requestCode == remin && resultCode == 123) {
			isDelect = data.getBooleanExtra("DelectAll", false);// 标志是否重置查询
			// 重置完之后隐藏掉title的显示
			title_layout.setVisibility(View.INVISIBLE);
			sendMessage(ASYNCKMESSAGE);
		}
		
	}
	@Override
	public void onDestroyView() {
		// Set before taking the lock so a task that has not reached its own check will return -1.
		isDestroy=true;
		setDataInit();
		synchronized (this) {
		if (Data != null) {
			Data.clear();
			Data = null;
		}
		// Datas is static, so it is emptied rather than replaced.
		if(Datas!=null){
			Datas.clear();
		}
		if (dh != null) {
			dh.getDb().close();
			dh.close();
			dh = null;
		}
		if (QuerySql != null) {
			QuerySql = null;
		}
		}
		super.onDestroyView();
		System.gc();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	/**
	 * One listener class serves both buttons and dispatches on the view id.
	 */
	public class _clicks implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.advd_view_condition:
				Intent intent = new Intent();
				// Without a reset, the current conditions are written into BUNDLE_DATA so the
				// settings window can show them; after a reset, the module keys are removed
				// instead.
				if(!isDelect){
					//设置起始条件
					setBundleContent();
				}else{
					if(isDelect){
						//删除条件
						BUNDLE_DATA.remove("modulePosition");
						BUNDLE_DATA.remove("CustomModelFlag");
					}
				}
				intent.putExtra("veltatia.salewell.pages.WindowActivity.CLASS_KEY","AdvanedSettingFrg");
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.setClass(getActivity(),WindowActivity.class);
				// Started for a result with remin so onActivityResult can re-run the query on
				// return.
				startActivityForResult(intent,remin);
				break;
			case R.id.advd_view_remind:
				Intent mIntent = new Intent();
				mIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				mIntent.setClass(getActivity(), BusinessNote.class);
				startActivity(mIntent);
				break;
			}
		}

	}
}
