/*
 * Shows the purchase history kept in the local DT_ProductPurchase table as a list with one row per
 * pp_buyno, each row showing up to two of its lines, the order total and a default thumbnail. The
 * first load runs from a delayed Handler message into an AsyncTask; later loads come from a
 * 10-character order-number search, clearing that field, or a date-range popup whose
 * DatePickerFragment writes into static buttons. The isByno flag picks whether the adapter reads
 * hisList or hisListSign. ppListWindow is refilled for each row bound, and id carries an order
 * number to the image task. Tapping a row opens a detail activity; tapping its picture opens an
 * image viewer, and that viewer's result can clear the thumbnail cache.
 */
package veltatia.salewell.pages;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.ScreenSize;
import veltatia.salewell.pages.lib.ImageMemoryCache;
import veltatia.salewell.pages.lib.LSToast;
import veltatia.salewell.pages.sql.PictureInfo;

public class  PurchasesHistory extends Fragment{

	private Context mContext;
	private String startTime = null;
	private String endTime=null;
	private LSToast mToast;
	private Button hPurchases;
	private	ListView history_lv;
	private EditText et_buyno;
	private TextView his_time_check;
	private ImageView history_search;
	/**
	 * Read by the adapter to choose between hisListSign and hisList, so it must change together
	 * with the list that was just filled.
	 */
	private boolean isByno =false;//true 按照buyno进行查询  false  按照时间段进行显示
	private List<HashMap<String, Object>> hisList=new ArrayList<HashMap<String, Object>>();//进货记录的数据集合
	/**
	 * Stays null until the first order-number search, which gives it a fresh list each time; it
	 * holds at most one entry because the query groups by pp_buyno.
	 */
	private List<HashMap<String, Object>> hisListSign =null;//按单号查询得到的进货记录
	/**
	 * Overwritten by searchDetail every time a row is bound, so after binding it holds the lines
	 * of the last row drawn, not of any row picked by the user.
	 */
	private List<HashMap<String, Object>> ppListWindow = new ArrayList<HashMap<String, Object>>();//列表项的明细数据
	private List<HashMap<String, Object>> ppList = new ArrayList<HashMap<String, Object>>();//弹出气泡的数据集合
	private PopupWindow mFilterDateWindow = null;//时间筛选的弹出框
	/**
	 * Static so that the static DatePickerFragment can reach it; the click handlers set one of the
	 * two buttons to null to tell onDateSet which one to write.
	 */
	private static Button   startDate;//开始日期                 时间筛选弹出框的控件
	private static Button   endDate;//结束日期                      时间筛选弹出框的控件
	private DialogFragment 	newFragment = null;   //日期选择的fragment
	private _historyAdapter hisAdapter =null;//进货历史的适配器
	private RelativeLayout progress;
	private int mDensity = 0;// 密度
	private ImageMemoryCache memoryCache;
	public ArrayList<String> history_ImageNames =null;
	
	/**
	 * Set to the row's order number while binding and on a thumbnail tap; the LOOKIMAGE task reads
	 * it on its worker thread.
	 */
	private String id;//当前操作的进货单号

	//异步任务的类型
	private static final int DELAYRUN_WHAT_INITLIST = 0;
	/**
	 * The what codes are 0, 1 and 5; the Handler acts only on INITLIST, while all three go through
	 * asyncTask.
	 */
	private static final int DELAYRUN_WHAT_AUTOSEARCH = DELAYRUN_WHAT_INITLIST + 1;
	/**
	 * Equals 5, which keeps it apart from the other two codes in both switch statements.
	 */
	private static final int DELAYRUN_WHAT_LOOKIMAGE = DELAYRUN_WHAT_AUTOSEARCH + 4;
	//延时默认毫秒
	private static final int DELAYRUN_TIME_DEFAULT = 500;

	/**
	 * Runs on the main thread and starts the background load only while the view exists, so a
	 * message still queued when onDestroyView sets isDestroy does nothing.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (!isDestroy) {
				switch(msg.what) {				
				case DELAYRUN_WHAT_INITLIST:
					new asyncTask().execute(DELAYRUN_WHAT_INITLIST);
					break;
				default :
					break;
				}
			}
		}
	};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.pur_new_history, container,false);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// mContext has to be set before initView and before any query, because every
		// DatabaseHelper and adapter is built from it.
		mContext=getActivity();
		initView();
		// The first load is not started at once but posted 500 ms later through the Handler, and
		// the progress view stays up until the task's onPostExecute hides it.
		setInitProductListDelayMessage();
		addTextWatcher();
	}
	/**********      初始化控件*/
	public void initView(){
		progress = (RelativeLayout)getActivity().findViewById(R.id.history_progressRoot);
		history_lv=(ListView)getActivity().findViewById(R.id.history_listview);
		his_time_check=(TextView)getActivity().findViewById(R.id.pur_history_time);
		et_buyno=(EditText)getActivity().findViewById(R.id.history_buyno);
		history_search=(ImageView)getActivity().findViewById(R.id.history_search);
		hPurchases=(Button)getActivity().findViewById(R.id.purchase_tab_new);
		Button btn = (Button)getActivity().findViewById(R.id.purchase_tab_history);//选中颜色
		btn.setBackgroundResource(R.drawable.tab_selected);
		// Hides the list and shows the progress view; only asyncTask.onPostExecute undoes this.
		showProgress();
		his_time_check.setOnClickListener(new _clicks());
		hPurchases.setOnClickListener(new _clicks());
	}
	//延时发送消息，同类消息只保留最新的一条
	public void sendMessage(final int what, final int time){
		if(mHandler != null) {
			removeDelayMessage(what);
			mHandler.sendEmptyMessageDelayed(what, time);
		}
	}

	//添加监听   输入清空时恢复全部记录
	public void addTextWatcher() {
		et_buyno.addTextChangedListener(
				new TextWatcher(){
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {}
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					@Override
					public void afterTextChanged(Editable s) {
						// Only an emptied field acts here; typing does not search, which is left
						// to the search icon.
						if(et_buyno.getText().toString().trim().length() == 0){
							isByno = false;
							// A list that is already loaded is just shown again; an empty one, for
							// example when the first load found nothing, triggers a fresh full
							// query on a background task.
							if(hisList != null && hisList.size() > 0){
								notifyAdapter();
								Log.d("为零", "\t\t\tisByno = false;\t\t\tisByno = false;");
							}else{
								new asyncTask().execute(DELAYRUN_WHAT_INITLIST);
							}
						}
					}
				}
				);
	}

	public void notifyAdapter() {
		// With no adapter yet, getInstance builds one and notifies it; the ListView itself gets
		// the adapter only in handleHistory.
		if(hisAdapter == null) {
			getInstance();
		}else{
			hisAdapter.notifyDataSetChanged();
		}
	}

	private void setInitProductListDelayMessage() {
		sendMessage(DELAYRUN_WHAT_INITLIST, DELAYRUN_TIME_DEFAULT);
	}
	private void removeDelayMessage(final int what) {
		if(mHandler!=null && mHandler.hasMessages(what)) {
			mHandler.removeMessages(what);
		}
	}
	public void showProgress() {
		history_lv.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);
	}
	public void hideProgress() {
		history_lv.setVisibility(View.VISIBLE);
		progress.setVisibility(View.GONE);
	}

	/*****************************	跳到进货的场景				**************/
	/**
	 * The purchase page lies under this one in its own fragment_RightMain, so going back to it
	 * takes this page off the back stack. The tab keeps this listener afterwards, hence the check.
	 */
	public void goPurchase(){
		if(isDestroy) return;
		getActivity().getFragmentManager().popBackStack();
	}

	private void showToast(String title) {
		// The last argument 0 is passed to LSToast unchanged; the reference is kept in mToast.
		mToast = new LSToast(mContext, title, 0);
	}

	// 判断 输入的buyno 是否 存在db中
	private void serchSign() {
		// A new list each call, so old search results never mix with new ones.
		hisListSign=new ArrayList<HashMap<String, Object>>();
		String sql;
		System.out.println("bynumber");
		sql = "select * from  DT_ProductPurchase "+
				" where pp_buyno =  '"+et_buyno.getText().toString().trim().replace("'", "''")+"'  group by pp_buyno ";
		DatabaseHelper dh = new DatabaseHelper(mContext);
		Cursor cursor = dh.Select(sql);
		while (cursor.moveToNext()) {
			HashMap<String, Object> hm=new HashMap<String, Object>();
			if (cursor.getColumnIndex("pp_buyno")!=-1) {
				hm.put("buyno",cursor.getString(cursor.getColumnIndex("pp_buyno")));
			}
			if (cursor.getColumnIndex("pp_id")!=-1) {
				hm.put("id",cursor.getString(cursor.getColumnIndex("pp_id")));
			}
			hisListSign.add(hm);
		}
		if(cursor!=null){
			cursor.close();
		}	
		// Both the database and the helper are closed after every query; each query opens its own
		// helper.
		if(dh!=null){dh.getDb().close();dh.close();}
	}


	// 按照buyno 分组查询全部进货记录
	private void searchByBuyno() {
		// Every purchase line shares pp_buyno with the other lines of its order, so grouping gives
		// one entry per order, holding one row's pp_id.
		String sql = "select * from  DT_ProductPurchase  group by pp_buyno  ";
		DatabaseHelper dh = new DatabaseHelper(mContext);
		Cursor cursor = dh.Select(sql);
		while (cursor.moveToNext()) {
			HashMap<String, Object> hm=new HashMap<String, Object>();
			if (cursor.getColumnIndex("pp_buyno")!=-1) {
				hm.put("buyno",cursor.getString(cursor.getColumnIndex("pp_buyno")));
			}
			if (cursor.getColumnIndex("pp_id")!=-1) {
				hm.put("id",cursor.getString(cursor.getColumnIndex("pp_id")));
			}
			// Appends without clearing; the only caller is the initial load, which runs on a fresh
			// or emptied list.
			hisList.add(hm);
		}
		if(cursor!=null){
			cursor.close();
			// Reverses the order the cursor returned, so the last group comes first in the list.
			Collections.reverse(hisList);
		}	
		if(dh!=null){dh.getDb().close();dh.close();}
	}

	// 按照时间进行查询 
	protected void searchByTime() {
		String sql = "select * from DT_ProductPurchase" +
				" where pp_buydate<= '"+endTime+" 23:59:59' and pp_buydate>='"+startTime+" 00:00:00' group by pp_buyno";

		DatabaseHelper dh = new DatabaseHelper(mContext);
		// Runs on the main thread when the submit button is tapped, not through asyncTask.
		Cursor cursor = dh.Select(sql.trim());
		while (cursor.moveToNext()) {
			HashMap<String, Object> hm=new HashMap<String, Object>();
			if (cursor.getColumnIndex("pp_buyno")!=-1) {
				hm.put("buyno",cursor.getString(cursor.getColumnIndex("pp_buyno")));
			}
			if (cursor.getColumnIndex("pp_id")!=-1) {
				hm.put("id",cursor.getString(cursor.getColumnIndex("pp_id")));
			}
			hisList.add(hm);
		}
		if(cursor!=null){
			cursor.close();
			Collections.reverse(hisList);
		}	
		if(dh!=null){dh.getDb().close();dh.close();}
	}


	/**********************************  时间选择    Start*****************************/
	/**
	 * 显示时间筛选对话框
	 */
	private void showDateFilterWindow() {
		RelativeLayout mSpinner = (RelativeLayout)LayoutInflater.from(getActivity()).inflate(R.layout.pending_order_filter, null);
		// The last argument makes the popup focusable, so touches outside it and the back key can
		// dismiss it.
		mFilterDateWindow = new PopupWindow(mSpinner, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		mFilterDateWindow.setAnimationStyle(R.style.PopupAnimation);
		mFilterDateWindow.setBackgroundDrawable(new ColorDrawable(0));
		mFilterDateWindow.setOutsideTouchable(true);// 设置点击外部，窗口消失
		mFilterDateWindow.setClippingEnabled(true);//默认为true (false的时候允许window超出屏幕范围)
		mFilterDateWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);//保持软键盘当前的状态
		mFilterDateWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);//软键盘弹出时调整窗口大小
		initFilterDateSelect(mSpinner);//初始化界面控件
		// The negative y offset of one view height moves the popup up so it opens over the time
		// label instead of below it.
		mFilterDateWindow.showAsDropDown(his_time_check,0, 0-his_time_check.getHeight());
	}


	/**
	 * 初始化时间筛选的弹出框
	 * @param layout
	 */
	private void initFilterDateSelect(final RelativeLayout layout) {
		// Both the popup and its layout must exist, so showDateFilterWindow creates the window
		// before calling this.
		if  (mFilterDateWindow==null || layout==null) return;
		startDate= (Button) layout.findViewById(R.id.pendingOrder_filter_begin);
		endDate	=(Button) layout.findViewById(R.id.pendingOrder_filter_end);
		Button vSubmit	= (Button)layout.findViewById(R.id.pendingOrder_filter_sumbit);
		// Must run after both buttons are found; it fills them with the default range and does
		// nothing if either is null.
		getDefaultTime();//  set 二个Button 的值

		startDate.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				startDate=(Button)v;		//当为此时的值时
				// The null endDate makes onDateSet write to the start button only; onDateSet then
				// clears both references.
				endDate=null;//只更新开始日期
				showTime();
			}
		});
		endDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				endDate =(Button)v;//当为此时的值时
				startDate=null;//只更新结束日期
				showTime();
			}
		});
		vSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup is dismissed and its reference dropped, so the next tap on the time
				// label builds a new one with the default dates.
				hideFilterWindow();

				hisList.clear();//每次先清集合，再添加
				//两个按钮引用互换，startTime 取开始按钮的值，endTime 取结束按钮的值
				startDate=(Button) layout.findViewById(R.id.pendingOrder_filter_end);
				endDate=(Button) layout.findViewById(R.id.pendingOrder_filter_begin);
				startTime= endDate.getText().toString();
				endTime=startDate.getText().toString();
				System.out.println(startTime);
				System.out.println(endTime);
				// Requires more than four characters in each text, so the query runs only when
				// both buttons show something longer than a bare year.
				if (endTime!= null && startTime != null && endTime.trim().length()>4 && startTime.trim().length()>4) {
					searchByTime(); //按照时间进行查询
					// Notifying does not switch isByno back, so the time results show only when
					// the order-number field is empty or no search has been made.
					notifyAdapter();
				}
			}
		});
	}
	/**********************************  时间选择    end*****************************/

	/**************************  适配器 历史记录 ******************/
	public _historyAdapter getInstance() {
		if (hisAdapter == null) {
			hisAdapter = new _historyAdapter(mContext);
		}
		// Notifies even when the adapter was just created, so every caller that goes through here
		// also refreshes the list.
		hisAdapter.notifyDataSetChanged();
		return hisAdapter;
	}

	private void handleHistory() {

		// An empty first load leaves the ListView without an adapter; the empty-field watcher or a
		// later notifyAdapter can still create one.
		if(hisList!=null && hisList.size()>0){
			history_lv.setAdapter(getInstance());
			Log.e("xx", hisList.toString());

		}
		// The search icon gets its listener only here, so an order-number search is possible only
		// after the first load has finished.
		history_search.setOnClickListener(new _clicks());

	}
	/**
	 * 初始化显示当前时间，并默认开始时间为前一天
	 */
	public void getDefaultTime(){
		if (startDate!=null && endDate!=null) {
			Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			// Example: on day 7 the start button gets day 06 and the end button day 07. On day 1
			// both get 01, because the day before would fall in the previous month and this code
			// only subtracts from the day number.
			int startDay = day==1?day:day-1;//当前时间减一天
			// Calendar.MONTH counts from 0, so 1 is added; month index 2 is written as "03".
			// Values below 10 get a leading zero, giving the yyyy-MM-dd shape that searchByTime
			// joins with a time.
			startDate.setText(new StringBuilder().append(year).append("-").append(month+1 < 10?"0":"").append(month+1).append("-").append( startDay < 10 ? "0" : "").append(startDay));
			endDate.setText(new StringBuilder().append(year).append("-").append(month+1 < 10?"0":"").append(month+1).append("-").append( day < 10 ? "0" : "").append(day));
		}
	}

	private void showTime(){
		// The same DatePickerFragment is reused; dismissing it first avoids showing the same
		// fragment twice under one tag.
		if(newFragment !=null)
			newFragment.dismiss();
		if(newFragment ==null)
			newFragment = new DatePickerFragment();
		newFragment.show(getFragmentManager(), "StartPicker" );
	}
	/**
	 * 时间筛选对话框隐藏
	 */
	private void hideFilterWindow() {
		if (mFilterDateWindow != null) {
			mFilterDateWindow.dismiss();
			mFilterDateWindow = null;
		}
	}
	/**
	 * Static, as fragments that the framework may rebuild must be; it therefore works only through
	 * the static startDate and endDate buttons.
	 */
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the current date as the default date in the picker
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(), DatePickerFragment.this, year, month, day);
		}
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// Do something with the date chosen by the user
			month=month+1;
			// A start-button tap leaves startDate set, and an end-button tap leaves only endDate
			// set. When both are null, as after a date was already set, nothing is written.
			if (startDate == null) {
				if ( endDate!=null) {
					endDate.setText(new StringBuilder().append(year).append("-").append(month < 10 ? "0" : "").append(month).append("-").append( day < 10 ? "0" : "").append(day));
					startDate = null;
					endDate   = null;
				}
			} else {
				startDate.setText(new StringBuilder().append(year).append("-").append(month < 10 ? "0" : "").append(month).append("-").append( day < 10 ? "0" : "").append(day));
				// Both references are cleared after writing, so a later callback changes no button
				// until the user taps one again.
				startDate = null;
				endDate   = null;
			}
		}
	}


	/*
	 * 点击事件的监听
	 * */

	private class _clicks implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.pur_history_time://选择时间
				showDateFilterWindow();
				break;

			case  R.id.history_search:
				String buyno = et_buyno.getText().toString().trim();

				// Only input of exactly 10 characters is searched; anything else just shows the
				// toast, and the list keeps its current content.
				if(buyno.length()== 10){//单号长度为 10
					//按照单号进行查询
					isByno = true;
					new asyncTask().execute(DELAYRUN_WHAT_AUTOSEARCH);
				}else{
					showToast("格式有误!");
				}
				break;

			case R.id.purchase_tab_new:
				goPurchase();
				break;
			}
		}
	}


	public class _historyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		public _historyAdapter(Context context) {
			mInflater=LayoutInflater.from(context);
			// Creates the shared thumbnail cache only once, so a rebuilt adapter keeps the bitmaps
			// already cached.
			if(memoryCache == null)
				memoryCache = new ImageMemoryCache(context);
		}
		@Override
		public int getCount() {
			return isByno?hisListSign.size():hisList.size(); //此处存在 空指针异常
		}
		@Override
		public Object getItem(int position) {
			return null;
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			hisHolder hh;
			// Holder pattern: the views are looked up once per inflated row and then taken from
			// the tag when a row is reused.
			if(convertView==null){
				hh= new hisHolder();
				convertView=mInflater.inflate(R.layout.pur_history_lv, null);
				hh.tv_buyno=(TextView)convertView.findViewById(R.id.history_lv_buyno);
				hh.tv_date=(TextView)convertView.findViewById(R.id.history_date);
				hh.tv_total_amount=(TextView)convertView.findViewById((R.id.history_total_amount));

				//获取第一行
				hh.tv1  =(TextView)convertView.findViewById(R.id.pur_history_listview1);
				hh.tv2  =(TextView)convertView.findViewById(R.id.pur_history_listview2);
				hh.tv3	=(TextView)convertView.findViewById(R.id.pur_history_listview3);
				hh.tv4	=(TextView)convertView.findViewById(R.id.pur_history_listview4);
				hh.ll_detail =(LinearLayout)convertView.findViewById(R.id.pur_history_detail);
				//获取第二行
				hh.tv11  =(TextView)convertView.findViewById(R.id.pur_history_listview5);
				hh.tv22  =(TextView)convertView.findViewById(R.id.pur_history_listview6);
				hh.tv33	 =(TextView)convertView.findViewById(R.id.pur_history_listview7);
				hh.tv44	 =(TextView)convertView.findViewById(R.id.pur_history_listview8);
				hh.ll_detail =(LinearLayout)convertView.findViewById(R.id.pur_history_detail);
				//设置行为多行
				hh.list_item_layout1 = (LinearLayout) convertView.findViewById(R.id.pur_history_list_item_layout1);//	历史lv的第一行
				hh.list_item_layout2 = (LinearLayout) convertView.findViewById(R.id.pur_history_list_item_layout2);
				//图片
				hh.iv = (ImageView)convertView.findViewById(R.id.history_pic);

				convertView.setTag(hh);
			}
			else {
				hh=(hisHolder) convertView.getTag();
			}
			// Both line layouts are hidden first, so a reused row that showed two lines for
			// another order shows only what this order has.
			hh.list_item_layout1.setVisibility(View.GONE);
			hh.list_item_layout2.setVisibility(View.GONE);

			// The check is on hisList even in search mode; hisListSign holds the row data when
			// isByno is true.
			if (hisList != null && hisList.size() > 0) {
				String buyno = "";
				if (isByno) {
					buyno= hisListSign.get(position).get("buyno").toString();

				} else {
					buyno= hisList.get(position).get("buyno").toString();

				}
				hh.tv_buyno.setText(buyno);
				double  buy_num = 0.00;
				// A query runs on the main thread for each row bound, and it replaces ppListWindow
				// with this order's lines.
				searchDetail(hh.tv_buyno.getText().toString().trim());//查询该单号的明细

				if (ppListWindow != null && ppListWindow.size() > 0) {
					String name;
					if( ppListWindow.size()>=1){
						hh.list_item_layout1.setVisibility(View.VISIBLE);
						//第一行
						hh.tv1.setText(ppListWindow.get(0).get("prodcode").toString());
						name = ppListWindow.get(0).get("prodname").toString();
						//名字过长时截断
						if( name.length()> 5){
							hh.tv2.setText(name.subSequence(0,5)+"..");
						}else{
							hh.tv2.setText(name);
						}

						hh.tv3.setText(ppListWindow.get(0).get("buyamount").toString());
						hh.tv4.setText("￥"+new DecimalFormat("0.00").format(ppListWindow.get(0).get("buyprice")));
						hh.tv_date.setText(ppListWindow.get(0).get("buydate").toString());//进货日期
						//进货总金额
						for(int i = 0 ;i < ppListWindow.size() ;i++){
							buy_num  +=   Double.valueOf(ppListWindow.get(i).get("buynum").toString());	
						}
						hh.tv_total_amount.setText("￥"+new DecimalFormat("0.00").format(buy_num));
					}
					// Only the first two lines of an order are shown in the row; any more lines
					// are left to the detail page.
					if(ppListWindow.size()>= 2){
						//第二行
						hh.list_item_layout2.setVisibility(View.VISIBLE);
						hh.tv11.setText(ppListWindow.get(1).get("prodcode").toString());
						name = ppListWindow.get(1).get("prodname").toString();
						//名字过长时截断
						if( name.length()> 5){
							hh.tv22.setText(name.subSequence(0,5)+"..");
						}else{
							hh.tv22.setText(name);
						}
						hh.tv33.setText(ppListWindow.get(1).get("buyamount").toString());
						hh.tv44.setText("￥"+new DecimalFormat("0.00").format(ppListWindow.get(1).get("buyprice")));
					}

					id="";
					id = hh.tv_buyno.getText().toString().trim();
					Log.d("哈", id);
					// An empty path comes back when the order has no default picture, and
					// getLoacalBitmap then decides between the picture and the placeholder.
					String BmpPath = searchimg(id);//根据进货单号查询对应的图片
					//获取本地路径加载图片  				
					Bitmap bit = Function.getLoacalBitmap(BmpPath);
					if(bit != null){
						// Decodes the file again as a 70 dp thumbnail and caches it under its
						// path, so getBitmap then finds it in memory.
						setBitmap(BmpPath);
						if(getBitmap(BmpPath) != null){
							hh.iv.setClickable(true);
							hh.iv.setImageBitmap(getBitmap(BmpPath));
							hh.iv.setOnClickListener(new View.OnClickListener(){
								@Override
								public void onClick(View v) {
									id="";
									// Reads the order number again by position when tapped,
									// because id may by then hold whatever row was bound last.
									id = (isByno ? hisListSign : hisList).get(position).get("buyno").toString();
									if(id.length() != 0){
										new asyncTask().execute(DELAYRUN_WHAT_LOOKIMAGE);		
									}
								}
							});
						}
					}
					else{
						hh.iv.setImageDrawable(getResources().getDrawable(R.drawable.pur_history_default_pic));
						hh.iv.setClickable(false);
					}
				}
			}
			hh.ll_detail.setClickable(true);
			hh.ll_detail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// This checks the shared ppListWindow, which reflects the last row bound; the
					// order number sent comes from the tapped position.
					if( ppListWindow != null && ppListWindow.size() > 0){
						// Every line of this row's order opens in the detail window.
						Bundle args = new Bundle();
						args.putString(PurchaseHistoryDetails.PARAMS_BUYNO, (isByno ? hisListSign : hisList).get(position).get("buyno").toString());
						Intent intent = new Intent(getActivity(), WindowActivity.class);
						intent.putExtra("veltatia.salewell.pages.WindowActivity.CLASS_KEY", "PurchaseHistoryDetails");
						intent.putExtra("veltatia.salewell.pages.WindowActivity.PARAMETER", args);
						// Request code 0 is not handled in onActivityResult beyond clearing the
						// image name list.
						startActivityForResult(intent, 0);
						getActivity().overridePendingTransition(R.anim.goin_right, 0);
					}
				}
			});

			return convertView;
		}
	}
	/**
	 * Holds the view lookups of one list row; the tv1–tv4 fields form the first order line and
	 * tv11–tv44 the second.
	 */
	private class hisHolder{

		private TextView tv_buyno,tv_date,tv_total_amount;
		private LinearLayout ll_detail;
		private LinearLayout list_item_layout1;//第一行
		private LinearLayout list_item_layout2;//第二行

		private TextView tv1;
		private TextView tv2;
		private TextView tv3;
		private TextView tv4;
		private ImageView iv;

		//第二行
		private TextView tv11;
		private TextView tv22;
		private TextView tv33;
		private TextView tv44;

	}

	/**
	 * 根据buyno 查询进货明细，用于列表项显示
	 * @param buyno
	 */
	private void searchDetail(String buyno) {
		String sql ;
		// The order number is placed straight into the SQL text; it comes from the row's own data.
		sql = " select * from  DT_ProductPurchase where pp_buyno  =  '"+buyno+"'   ";
		DatabaseHelper dh = new DatabaseHelper(mContext);
		Cursor cursor = dh.Select(sql);
		System.out.println(sql);
		ppListWindow.clear();
		while (cursor.moveToNext()) {
			// num becomes price times amount: pp_buyprice is added to 0, then multiplied by
			// pp_buyamount; price 2.5 and amount 4 store "10.0". Without the amount column, num
			// stays the price.
			double num = 0.00;
			HashMap<String, Object> hm=new HashMap<String, Object>();
			if (cursor.getColumnIndex("pp_prodcode")!=-1) {
				hm.put("prodcode",cursor.getString(cursor.getColumnIndex("pp_prodcode")));
			}
			if (cursor.getColumnIndex("pp_prodname")!=-1) {
				hm.put("prodname",cursor.getString(cursor.getColumnIndex("pp_prodname")));
			}
			if (cursor.getColumnIndex("pp_addtime")!=-1) {    //单据时间
				String time = cursor.getString(cursor.getColumnIndex("pp_addtime"));
				// Keeps the part of the add time before its first space, that is the date part.
				String date = time.substring(0, time.indexOf(" "));
				hm.put("addtime",date);
			}
			if (cursor.getColumnIndex("pp_buydate")!=-1) {    //进货时间
				String buydate = cursor.getString(cursor.getColumnIndex("pp_buydate"));
				// The buy date is cut at its first space only when one exists, otherwise kept
				// whole.
				if(buydate.indexOf(" ")!=-1){
					buydate = buydate.substring(0, buydate.indexOf(" "));
				}
				hm.put("buydate",buydate);
			}
			if (cursor.getColumnIndex("pp_buyprice")!=-1) {
				hm.put("buyprice",cursor.getDouble(cursor.getColumnIndex("pp_buyprice")));
				num +=   Double.valueOf(cursor.getDouble(cursor.getColumnIndex("pp_buyprice")));
			}
			if (cursor.getColumnIndex("pp_buyamount")!=-1) {
				hm.put("buyamount",cursor.getString(cursor.getColumnIndex("pp_buyamount")));
				num  *= Integer.valueOf(cursor.getString(cursor.getColumnIndex("pp_buyamount")));
			}
			hm.put("buynum",new StringBuilder().append(num).toString());
			ppListWindow.add(hm);
		}
		if(cursor!=null){cursor.close();}	
		closeDH(dh);
	}

	private void closeDH(DatabaseHelper dh) {
		if(dh!=null){dh.getDb().close();dh.close();}
	}

	/* 
	 * 查询所有进货过程的图片
	 */
	private String searchImgAll(String id) {
		// Replaced on every call, so the image viewer gets only this order's pictures.
		history_ImageNames = new ArrayList<String>();
		// The order number is placed without quotes and matched against pi_fromid; the rows are
		// filtered to pi_picfrom 10000.
		String sql = "select *  from   DT_PictureInfo where  pi_fromid ="+id +" and pi_picfrom =10000 ";
		DatabaseHelper dh = new DatabaseHelper(mContext);
		Cursor cursor =dh.Select(sql);
		String path ="";
		while(cursor.moveToNext()){
			if(cursor.getColumnIndex("pi_picname")!=-1){
				path = PictureInfo.getPictureSrc() + "/" + cursor.getString(cursor.getColumnIndex("pi_picname"));
				history_ImageNames.add(path);
			}
		}
		if(cursor !=null){
			cursor.close();
		}
		closeDH(dh);
		// Returns the last path added, or an empty string when nothing matched; callers use the
		// list in history_ImageNames.
		return path;
	}
	/*
	 * 弹出气泡，用 ppList 显示一张进货单的全部明细
	 */
	private PopupWindow ppWindow = null;
	private ppAdapter pAdapter = null;  
	private void popWindow(View parent) {
		//拿到气泡
		ppWindow = null;
		if (ppWindow == null) {
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.pp_window_his,null);
			ListView pp_lv =(ListView) v.findViewById(R.id.pp_window_his_lv);
			ppWindow = new PopupWindow(mContext);
			// The popup list shows ppList, which searchDetail2 fills, through the single shared
			// ppAdapter.
			pp_lv.setAdapter(getInstanceWindow());   //内容

			ppWindow = new PopupWindow(v, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			ppWindow.setTouchable(true);
			ppWindow.setFocusable(true);
			ppWindow.setBackgroundDrawable(new ColorDrawable(R.color.transparent));
			ppWindow.setOutsideTouchable(true);
			ppWindow.setHeight(300);
			// The width comes from the tag set on the list view in its layout, parsed as an int;
			// the height is fixed at 300 pixels.
			int tag = Integer.valueOf(pp_lv.getTag().toString());
			Log.d("这是历史进货详情的tag值", tag+"");
			ppWindow.setWidth(tag);
			ppWindow.showAtLocation(parent,Gravity.CENTER,0,0);
		}

	}
	private ppAdapter getInstanceWindow() {
		if (pAdapter == null) {
			pAdapter = new ppAdapter(mContext);
		}
		return pAdapter;
	}
	private class ppAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		public ppAdapter(Context context) {
			mInflater=LayoutInflater.from(context);
		}

		@Override
		public int getCount() { 
			// Counts ppList, which searchDetail2 refills; clearData sets it to null.
			return ppList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		/*
		 * 显示商品编码、商品名称、进货价、进货数量
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ppWindowHolder pwh;
			if(convertView == null){
				pwh = new ppWindowHolder();
				convertView=mInflater.inflate(R.layout.ppwindow_history, null);
				pwh.pp_buyno = (TextView)convertView.findViewById(R.id.his_pp_buyno);  
				pwh.pp_name  = (TextView)convertView.findViewById(R.id.his_pp_name);
				pwh.pp_price = (TextView)convertView.findViewById(R.id.his_pp_price);
				pwh.pp_amount= (TextView)convertView.findViewById(R.id.his_pp_amount);

				convertView.setTag(pwh);
			}
			else{
				pwh = (ppWindowHolder) convertView.getTag();
			}
			pwh.pp_buyno.setText(""+ppList.get(position).get("prodcode").toString());
			pwh.pp_name.setText(""+ppList.get(position).get("prodname").toString());
			pwh.pp_amount.setText(""+ppList.get(position).get("buyamount").toString());
			// Uses the same "0.00" format and currency sign as the history rows.
			pwh.pp_price.setText("￥"+new DecimalFormat("0.00").format(ppList.get(position).get("buyprice")));
			return convertView;
		}
	}
	private class ppWindowHolder {
		private TextView pp_buyno;
		private TextView pp_name;
		private TextView pp_price;
		private TextView pp_amount;	
	}
	// 更新 pplist
	private void searchDetail2(String buyno) {
		String sql ;
		sql = " select * from  DT_ProductPurchase where pp_buyno  =  '"+buyno+"'   ";
		DatabaseHelper dh = new DatabaseHelper(mContext);
		Cursor cursor = dh.Select(sql);
		System.out.println(sql);
		ppList.clear();
		while (cursor.moveToNext()) {
			HashMap<String, Object> hm=new HashMap<String, Object>();
			if (cursor.getColumnIndex("pp_prodcode")!=-1) {
				hm.put("prodcode",cursor.getString(cursor.getColumnIndex("pp_prodcode")));
			}
			if (cursor.getColumnIndex("pp_prodname")!=-1) {
				hm.put("prodname",cursor.getString(cursor.getColumnIndex("pp_prodname")));
			}
			if (cursor.getColumnIndex("pp_buyprice")!=-1) {
				hm.put("buyprice",cursor.getDouble(cursor.getColumnIndex("pp_buyprice")));
			}
			if (cursor.getColumnIndex("pp_buyamount")!=-1) {
				hm.put("buyamount",cursor.getString(cursor.getColumnIndex("pp_buyamount")));
			}
			ppList.add(hm);
		}
		if(cursor!=null){cursor.close();}	
		closeDH(dh);
	}
	/*****************           图片缓存                              */
	private void setBitmap(String url) {
		// Null or blank paths are skipped, so the cache never holds an entry under an empty key.
		if (url == null || url.trim().length() == 0) {
			return;
		}
		Bitmap bitmap = bitmapFactory(url);
		if(bitmap != null)
			memoryCache.addBitmapToCache(url,bitmap);
	}
	//查看是否有Bitmap
	private Bitmap getBitmap(String url) {
		Bitmap result = memoryCache.getBitmapFromCache(url);
		if(result == null) {
			if (url != null && url.trim().length() > 0) {
				// On a cache miss the file is decoded again and stored, so repeated binding of the
				// same row decodes it once.
				result = bitmapFactory(url);
				memoryCache.addBitmapToCache(url,result);
			}
		}
		return result;
	}

	private Bitmap bitmapFactory(String url) {
		// ThumbnailUtils.extractThumbnail scales and centre-crops the decoded file to a square of
		// 70 dp.
		return ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(url), getPixels(70), getPixels(70));
	}
	private int getPixels(int dip) {
		if(mDensity == 0) {
			mDensity = ScreenSize.getIntDensity(getActivity());
		}
		// Turns dp into pixels using the density in dpi; at 240 dpi, 70 dp gives 240 × 70 / 160 =
		// 105 pixels. The density is read once and kept.
		return mDensity*dip/160;
	}
	/** 根据进货单号 查询进货单图片
	 * 
	 * @param id
	 * @return  返回图片的加载路径*/
	private String searchimg(String id) {
		// Only the picture marked pi_default = 1 is asked for, at most one row, for the same
		// pi_picfrom value that searchImgAll uses.
		String sql = "select *  from   DT_PictureInfo where  pi_fromid ="+id +" and pi_picfrom =10000    and pi_default=1  limit 1 " ;
		DatabaseHelper dh = new DatabaseHelper(mContext);
		Cursor cursor =dh.Select(sql);
		System.out.println(sql);
		String path ="";															
		while(cursor.moveToNext()){
			if(cursor.getColumnIndex("pi_picname")!=-1){
				path = PictureInfo.getPictureSrc() + "/" + cursor.getString(cursor.getColumnIndex("pi_picname"));
			}
		}
		if(cursor !=null){
			cursor.close();
		}
		closeDH(dh);
		return path;
	}
	//重写onActivityResult操作
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 5566 is the request code used to start the image viewer; when it returns 3344, every
		// cached thumbnail is dropped and the list rebinds, so changed pictures are read from disk
		// again.
		if (requestCode == 5566 && resultCode ==3344) {
			memoryCache.clearCache();      //清空所有图片
			notifyAdapter();
		}
		// The image name list is released after any result, so the next thumbnail tap builds it
		// again.
		if(history_ImageNames !=null && history_ImageNames.size() >0  ){
			history_ImageNames.clear();
			history_ImageNames= null;
		}
	}
	//清空资源
	public void clearData(){
		if(ppWindow != null){
			ppWindow.dismiss();
			ppWindow = null;
		}
		if(hisList != null){
			hisList.clear();
			// The lists are set to null, so after this only a rebuilt fragment view can show
			// history again.
			hisList = null;
		}
		if(ppListWindow != null){
			ppListWindow.clear();
			ppListWindow = null;
		}
		if(ppList != null){
			ppList.clear();
			ppList = null;
		}	
	}
	private boolean isDestroy = false;
	@Override
	public void onDestroyView() {
		// The flag is set before the data is cleared, so a queued Handler message or a task that
		// has not begun its query skips its work.
		isDestroy = true;
		clearData();
		super.onDestroyView();
		System.gc();
	}
	/**
	 * 多线程刷新 ListView数据
	 */
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle> {
		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle bundle = new Bundle();
			// After destruction the bundle stays empty, so onPostExecute gets no what key, uses -1
			// and only hides the progress view.
			if (!isDestroy)
				switch(params[0]) {
				case DELAYRUN_WHAT_INITLIST:
					// 进货的列表的查询
					searchByBuyno();
					bundle.putInt("what", DELAYRUN_WHAT_INITLIST);
					break;
				case DELAYRUN_WHAT_AUTOSEARCH:
					serchSign();
					bundle.putInt("what", DELAYRUN_WHAT_AUTOSEARCH);
					break;

				case DELAYRUN_WHAT_LOOKIMAGE:    // 寻找 图片
					// Reads the shared id set by the thumbnail tap and fills history_ImageNames
					// for that order.
					searchImgAll(id);
					bundle.putInt("what", DELAYRUN_WHAT_LOOKIMAGE);
					break;

				}
			return bundle;
		}
		@Override
		protected void onPostExecute(Bundle result) {
			super.onPostExecute(result);
			hideProgress();//显示listView
			int  what = -1;
			// Each branch of doInBackground stores its own code, so onPostExecute refreshes
			// exactly what that query changed.
			if(result.containsKey("what")){
				what = result.getInt("what");
			}
			switch(what){
			case DELAYRUN_WHAT_INITLIST:
				//刷新 listView  进货历史记录

				handleHistory();
				break;
			case DELAYRUN_WHAT_LOOKIMAGE:
				if(history_ImageNames !=null && history_ImageNames.size() >0  ){
					Intent intentss = new Intent();
					intentss.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intentss.setClass(getActivity(), PurchasesImage_new.class);
					intentss.putExtra("name", "Purchases_history");
					intentss.putExtra("messageTo", true);//判断是否能删除图片
					intentss.putStringArrayListExtra("imagelist", history_ImageNames);
					// Started with 5566 so that onActivityResult can tell this result apart and
					// clear the cache.
					startActivityForResult(intentss,5566);
				}
				//继续执行下面的刷新
			case DELAYRUN_WHAT_AUTOSEARCH:
				notifyAdapter();
			}

		}
	}
}
