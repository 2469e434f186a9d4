/*
 * Loads supplier rows from the DT_SupplierDetail table in the background, shows them as a
 * single-choice radio list, and hands the chosen supplier back to the host activity.
 * onActivityCreated clears mylist, binds the views, then ExeAsync shows the progress overlay and
 * starts asyncTask. doInBackground calls searchFromDB, which fills mLoaded through handleCursor;
 * onPostExecute hides the progress, copies mLoaded into mylist and refreshes the adapter. The
 * selected row's position lives in the ListView's tag, and the finish button reads it. The add
 * button opens SupplierIncrease for a result, and a true "flag" coming back starts a reload.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.pages.lib.Interface;

/**
 * 选择供应商
 * */
public class Pur_new_supplier extends Fragment implements Interface.OnStartFragmentForResultListener {

	private String resultNames = "";
	private String resultCodes = "";
	private List<ContentValues> mSupplierValue = new ArrayList<ContentValues>();
	/**
	 * Task code passed to execute and echoed back under "result", so onPostExecute knows which
	 * refresh to run.
	 */
	private static final int ASYNCTASK_THREAD_SUPPLIER = 123;
	private RelativeLayout supplier_progress;
	private String mSupplier = "";  //供应商
	private int mSupplierKey = 0;     //供应商Key
	public static final String SUPPLIER_KEY = "veltatia.salewell.pages.Pur_new_supplier.SUPPLIER_KEY";
	public static final String SUPPLIER_KEY_KEY = "veltatia.salewell.pages.Pur_new_supplier.SUPPLIER_KEY_KEY";
	public static final String CHECKED_NAME = "veltatia.salewell.pages.Pur_new_supplier.CHECKED_NAME";					//选中项名字字符串
	public static final String CHECKED_CODE = "veltatia.salewell.pages.Pur_new_supplier.CHECKED_CODE"; 					//选中项编码字符串
	private Button puradd;
	private boolean IntentFlag = false;
	private boolean IntentFlag2 = false;
	private boolean flag = false;   //已打开供应商新增页面
	/**
	 * Set in onDestroyView; notifyDataChange checks it so a task that finishes after the view is
	 * gone does not touch the adapter.
	 */
	private boolean isDestroy = false;   //是否被销毁
	private int skip = 0;
	private TextView window_title;
	private Button window_back;    
	private Button window_save;
	private ListView lv;
	/**
	 * Request code for SupplierIncrease, matched again in onActivityResult.
	 */
	public static final int _PROD_EDIT = 0;     //跳转请求码
	/**
	 * The adapter reads rows from here by position; in this class it is changed only from
	 * UI-thread callbacks.
	 */
	public static List<HashMap<String, Object>> mylist= new ArrayList<HashMap<String, Object>>();    //数据源
	/**
	 * Rows read by the worker thread; copied into mylist on the UI thread in onPostExecute.
	 */
	private volatile List<HashMap<String, Object>> mLoaded = new ArrayList<HashMap<String, Object>>();

	@Override
	public void OnFragmentSetResult(Bundle args) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.pur_new_supplier, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Clear first because the static list may still hold rows from an earlier instance.
		mylist.clear();
		initView();
		// initView must run first because showProgress uses supplier_progress, which initView
		// looks up.
		ExeAsync(ASYNCTASK_THREAD_SUPPLIER);
	}

	//显示进度并执行异步任务
	public void ExeAsync(int what){
		showProgress();
		new asyncTask().execute(what);
	}

	public void showProgress(){
		supplier_progress.setVisibility(View.VISIBLE);
	}

	public void hideProgress(){
		supplier_progress.setVisibility(View.GONE);
	}

	// 初始化View
	private void initView() {
		// Views are found through the activity's view tree, so the top-bar ids come from the host
		// layout, not only this fragment's.
		window_title = (TextView)getActivity().findViewById(R.id.windowTop_center2);
		window_title.setVisibility(View.VISIBLE);
		window_back = (Button)getActivity().findViewById(R.id.windowTop_back2);
		window_back.setVisibility(View.VISIBLE);
		window_save = (Button)getActivity().findViewById(R.id.windowTop_finish2);
		window_save.setVisibility(View.VISIBLE);
		puradd = (Button)getActivity().findViewById(R.id.pur_supplier_add);    //供应商增加按钮
		supplier_progress = (RelativeLayout)getActivity().findViewById(R.id.supplier_progress); //progress
		window_title.setText("供应商信息");
		// One _clicks type serves all three buttons by switching on the clicked view's id.
		window_back.setOnClickListener(new _clicks());
		window_save.setOnClickListener(new _clicks());
		puradd.setOnClickListener(new _clicks());
		// The ListView's tag holds the selected row position as an Integer and is null until a row
		// is tapped.
		lv = (ListView)getActivity().findViewById(R.id.pur_supplier_listview);
	}

	//查询数据库表
	public void searchFromDB(){
		// Selects every column, so handleCursor looks each wanted column up by name.
		String sql = " select * from  DT_SupplierDetail ";
		DatabaseHelper dh = new DatabaseHelper(getActivity());
		Cursor cursor = dh.Select(sql);
		// Runs on the AsyncTask worker thread and fills mLoaded there. The rows are copied into
		// mylist and the adapter is told in onPostExecute.
		handleCursor(cursor);
		cursor.close();
		// Closes the database and then the helper once the cursor is closed.
		if (dh != null) {
			dh.getDb().close();
			dh.close();
		}    
	}

	//赋值cursor到list<hashmap>
	private void handleCursor(Cursor cursor){
		HashMap<String, Object> hm;	
		List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		while(cursor.moveToNext()){
			hm = new HashMap<String, Object>();
			// getColumnIndex gives -1 for a column the query lacks, and that key is then left out
			// of the row map.
			if(cursor.getColumnIndex("sd_supplier")!=-1){
				hm.put("sd_supplier",cursor.getString(cursor.getColumnIndex("sd_supplier")));
			}	
			if(cursor.getColumnIndex("sd_contact")!=-1){
				hm.put("sd_contact",cursor.getString(cursor.getColumnIndex("sd_contact")));
			}
			if(cursor.getColumnIndex("sd_mobile")!=-1){
				hm.put("sd_mobile",cursor.getString(cursor.getColumnIndex("sd_mobile")));
			}
			if(cursor.getColumnIndex("sd_id")!=-1){
				// sd_id is stored as an Integer; the finish click casts it back to read the id.
				hm.put("sd_id",cursor.getInt(cursor.getColumnIndex("sd_id")));
			}
			rows.add(hm);
		}
		// The list is assigned whole after the loop, so the UI thread never sees one that is
		// partly filled; volatile makes the new reference visible there.
		mLoaded = rows;
	}

	/*
	 * 列表选中后，listview的实现类
	 */
	private class ViewHolder{
		public RadioButton vRadio;
		private LinearLayout tv_lv_lin;
		private TextView tv_lv_name;
	}

	private myAdapter mAdater;

	/**
	 * Created on the first refresh and then reused for every later notify.
	 */
	private void setmyAdapter() {
		if (mAdater == null) {
			mAdater = new myAdapter(getActivity());
			lv.setAdapter(mAdater);
		}
	}

	private void notifyDataChange() {    // 重新填充数据
		if(!isDestroy){
			setmyAdapter();
			mAdater.notifyDataSetChanged();
		}
	}

	private class myAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public myAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mylist.size();  
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Recycles convertView through the ViewHolder kept in its tag, so lookups happen only on
		 * inflation.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.pur_new_supplier_lv, null);
				holder.tv_lv_lin = (LinearLayout)convertView.findViewById(R.id.pur_supplier_lv_lin);
				holder.vRadio = (RadioButton)convertView.findViewById(R.id.pur_supplier_lv_radio);
				holder.tv_lv_name = (TextView)convertView.findViewById(R.id.pur_supplier_lv_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tv_lv_name.setText(mylist.get(position).get("sd_supplier").toString());
			final RadioButton radio = holder.vRadio;
			// The checked state comes from the ListView tag, not from the recycled radio; with tag
			// 2 and five rows, only row 2 draws checked.
			if(lv.getTag() != null && position == (Integer) lv.getTag()){
				holder.vRadio.setChecked(true);
			}else{
				holder.vRadio.setChecked(false);	
			}
			holder.tv_lv_lin.setClickable(true);
			holder.tv_lv_lin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Storing the position and then notifying redraws every row, which unchecks
					// the row picked before.
					lv.setTag(position);
					radio.setChecked(true);
					notifyDataChange();
				}
			});
			holder.vRadio.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					lv.setTag(position);
					radio.setChecked(true);
					notifyDataChange();
				}
			});
			return convertView;
		}
	}

	//关闭软键盘
	private void closeShoftInputMode() {
		// Posted to the UI thread; the keyboard is hidden only when some view has focus and the
		// input method is active.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// 隐藏软键盘
				InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (getActivity().getCurrentFocus() instanceof View
						&& inputMethodManager.isActive()) {
					inputMethodManager.hideSoftInputFromWindow(getActivity()
							.getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
	}

	//供应商增加跳转返回值处理
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case _PROD_EDIT:                             //供应商返回
				// A true "flag" means a supplier was added; the list is emptied and shown empty at
				// once, then reloaded.
				if (data.hasExtra("flag")) {
					boolean flag = data.getBooleanExtra("flag", false);
					if (flag) {
						// Cleared here as well; the adapter is told at once.
						mylist.clear();
						notifyDataChange();
						ExeAsync(ASYNCTASK_THREAD_SUPPLIER);//刷新表中数据
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 窗口内按钮点击事件
	 */
	private class _clicks implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// topWindow点击事件
			case R.id.windowTop_back2: //返回
				// The clicked view's context must implement OnNewFragmentLoadListener or this cast
				// throws.
				Interface.OnNewFragmentLoadListener mNewFragment=(Interface.OnNewFragmentLoadListener) v.getContext();
				mNewFragment.onBackToFragment(1, 0);
				break;
			case R.id.windowTop_finish2:  //完成
				Bundle res = new Bundle();
				// With nothing selected, the result bundle carries only requestCode 2.
				if(lv.getTag() != null){  //如果不为空，提供选择项数据
					int position =((Integer) lv.getTag()).intValue();
					res.putInt("position", position); //传递选中位置
					res.putString("supplier", mylist.get(position).get("sd_supplier").toString().trim()); //传递供应商
					res.putInt("id",(Integer) mylist.get(position).get("sd_id"));  //传递供应商id
				}
				res.putInt("requestCode", 2);
				Interface.OnNewFragmentLoadListener mNewFrag=(Interface.OnNewFragmentLoadListener) getActivity();
				mNewFrag.onResultToFragment(res, 1, 0);
				break;
			case R.id.pur_supplier_add: //供应商增加按钮
				Intent mIntent = new Intent();
				flag = true;
				mIntent.setClass(getActivity(), SupplierIncrease.class);
				mIntent.putExtra("flag", false);
				mIntent.putExtra("position", _PROD_EDIT);
				mIntent.putExtra("class", "Pur_new_supplier");		
				// Started from the fragment, so the result arrives in this fragment's
				// onActivityResult.
				startActivityForResult(mIntent, _PROD_EDIT);
				closeShoftInputMode();   //关闭键盘
				break;
			default:
				break;
			}
		}
	} 

	//异步类
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle>{           
		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle bundle = new Bundle();
			// An unknown code returns an empty bundle, and onPostExecute then only hides the
			// progress.
			switch (params[0]) {
			case ASYNCTASK_THREAD_SUPPLIER:
				bundle.putInt("result", ASYNCTASK_THREAD_SUPPLIER);
				//查询数据库，并填充数据
				searchFromDB();	
				break;
			default:
				break;
			}
			return bundle;
		}
		protected void onPostExecute(Bundle result) {
			super.onPostExecute(result);
			hideProgress();    //隐藏progress
			int what = -1;
			if(result.containsKey("result")){
				what = result.getInt("result");
			}
			switch (what) {
			case ASYNCTASK_THREAD_SUPPLIER:   //刷新供应商列表
				// With zero rows, the adapter is not created.
				mylist.clear();
				mylist.addAll(mLoaded);
				// An adapter that already exists is still notified when a reload returns zero
				// rows, so the list on screen empties.
				if(mylist != null && (mylist.size() > 0 || mAdater != null)){	
					notifyDataChange();
				}
				break;
			default:
				break;
			}
		}
	}
	@Override
	public void onDestroyView() {
		// Flag set before the view is torn down, so later notifies are skipped.
		isDestroy = true;
		super.onDestroyView();
	}
}
