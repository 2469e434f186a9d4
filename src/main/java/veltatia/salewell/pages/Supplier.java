/*
 * Lists the suppliers kept in the local DT_SupplierDetail table, opens SupplierNew in a
 * WindowActivity to add one or to edit a tapped row, and deletes a row after a confirmation
 * prompt. Each load clears the static mylist, refills it from the table through searchFromDB and
 * handleCursor, and binds the one myAdapter to it. A Timer then posts a message to mHandelr, which
 * hides the progress view and redraws the list. After SupplierNew returns RESULT_OK the page shows
 * progress and reloads through message 2. isDestroy, set in onDestroy, stops a delete confirmed
 * after the page is gone.
 */
package veltatia.salewell.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.pages.lib.LSToast;
import veltatia.salewell.pages.lib.Prompt;

/**
 * 供应商管理
 */
@SuppressLint("HandlerLeak")
public class Supplier extends Fragment {

	private ListView lv_supplier;
	private TextView tv_new;

	/**
	 * Static, so every instance of this page shares it, and myAdapter reads it directly in
	 * getCount and getView; handleCursor only appends, so each reload must clear it first.
	 */
	public static List<HashMap<String,Object>> mylist = new ArrayList<HashMap<String,Object>>();	
	private boolean flag = false;
	/**
	 * Holds the last toast made by showToast; each call replaces it.
	 */
	private LSToast mToast;
	/**
	 * Read by the delete confirmation's listener, which can still fire after onDestroy.
	 */
	private boolean isDestroy = false;
	/**
	 * main and progress swap visibility: showProgress hides main and shows progress, hideProgress
	 * does the reverse.
	 */
	private LinearLayout main;
	private RelativeLayout progress;

	private Prompt mPrompt;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment's container adds the returned view itself.
		return inflater.inflate(R.layout.supplier_manage, container, false);
	}

	/**
	 * 第一次切换到此页面的时候回调用
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs after initView's load as well, so the list is rebuilt on every return to this page,
		// including from SupplierNew.
		getSupplierInfo();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Leaving the page puts the list back in view rather than leaving the progress view up.
		hideProgress();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initView looks its views up through getActivity().findViewById, so it must wait until
		// the activity's layout holds this fragment's view.
		initView();
	}

	private void initView() {
		tv_new = (TextView) getActivity().findViewById(R.id.supplier_new);
		tv_new.setClickable(true);
		tv_new.setOnClickListener(new _clicks());
		lv_supplier = (ListView) getActivity().findViewById(R.id.supplier_listview);
		main=(LinearLayout)getActivity().findViewById(R.id.suppliermanage_main);
		// 进度提醒
		progress=(RelativeLayout)getActivity().findViewById(R.id.suppliermanage_progressRoot);
		//从数据库读取数据
		getSupplierInfo();
	}
	
	/**
	 * 从数据库中去取数据
	 */
	private void getSupplierInfo(){
		// Without the clear, each reload would append a second copy of every row.
		if(mylist != null){
			mylist.clear();
		}
		searchFromDB();
		// flag only becomes true once SupplierNew has been opened and is never reset, so
		// after that, reloads skip the progress view.
		if(!flag){
			// 显示进度条
			showProgress();
		}
		// The Timer fires once on its own thread; sendMessage hands the work to mHandelr so the
		// views are changed on the handler's looper, not on the Timer thread.
		Timer tt = new Timer();
		tt.schedule(new TimerTask() {
			
			@Override
			public void run() {
				sendMessage(1);
			}
		}, 200);//延迟200毫秒后隐藏进度并刷新列表
		// With an empty table no adapter is set here; message 1 still creates one through
		// getInstance before notifying it.
		if(mylist != null && mylist.size() > 0){
			lv_supplier.setAdapter(getInstance());
		}
	}
	
	private myAdapter myadapter = null;
	/**
	 * Creates the adapter lazily on first use and returns the same one afterwards, so
	 * notifyDataSetChanged reaches the adapter the ListView holds.
	 */
	private myAdapter getInstance() {
		if(myadapter == null){
			myadapter = new myAdapter(getActivity());
		}
		return myadapter;
	}

	// 显示进度
	private void showProgress() {
		main.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the fragment;
	 * message 1 hides progress and redraws the list, and message 2 reloads the list first.
	 */
	private Handler mHandelr = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				// 隐藏提示
				hideProgress();
				// Makes sure myadapter is not null before it is notified, as when the first load
				// found no rows and never created it.
				getInstance();
				myadapter.notifyDataSetChanged();
			} else if (msg.what == 2) {
				updateData();
			}
		}
	};

	// 发送消息
	private void sendMessage(int w) {
		// A fresh Message each time; its what is 1 (hide progress and redraw) or 2 (reload first),
		// as handleMessage expects.
		Message msg = new Message();
		msg.what = w;
		mHandelr.sendMessage(msg);
	}
	
	// 隐藏进度
	private void hideProgress() {
		progress.setVisibility(View.GONE);
		main.setVisibility(View.VISIBLE);
	}

	// 自定义toast
	private void showToast(String title) {
		mToast = new LSToast(getActivity(), title, 0);
	}
	
	/**
	 * 删除供应商
	 * @param id
	 */
	private void deleteDB(String id){
		// Integer.valueOf throws on text that is not a number; id comes from the row's sd_id
		// column, read as a string.
		DatabaseHelper dh = new DatabaseHelper(getActivity());
		// The toast shows only when at least one row was deleted; the list reloads either way, and
		// updateData's message 1 hides the progress shown by the confirm button.
		if(dh.delete("DT_SupplierDetail", Integer.valueOf(id), "sd_id=?") > 0){
			showToast("删除成功!");
		}		
		updateData();
	}
	
	/**
	 * 从数据库读取
	 */
	private void searchFromDB() {
		// Every column is selected, so each getColumnIndex check in handleCursor finds the columns
		// the table has.
		String sql = " select * from  DT_SupplierDetail ";
		DatabaseHelper dh = new DatabaseHelper(getActivity());		
		Cursor cursor = dh.Select(sql);		
		handleCursor(cursor);
		// handleCursor copies each value into a map, so the cursor can be closed as soon as it
		// returns.
		cursor.close();
	}
	
	/**
	 * 操纵数据
	 * @param cursor
	 */
	private void handleCursor(Cursor cursor){
		// A new cursor starts before its first row, so this loop reads each row once; an empty
		// table adds nothing to mylist.
		while (cursor.moveToNext()) {
			HashMap<String,Object> hm = new HashMap<String,Object>();
			if (cursor.getColumnIndex("sd_supplier") != -1) {
				hm.put("sd_supplier", cursor.getString(cursor.getColumnIndex("sd_supplier")));  //供应商名
			}
			if (cursor.getColumnIndex("sd_contact") != -1) {
				hm.put("sd_contact",cursor.getString(cursor.getColumnIndex("sd_contact")));    //联系人
			}
			if (cursor.getColumnIndex("sd_webchat") != -1) {
				hm.put("sd_webchat", cursor.getString(cursor.getColumnIndex("sd_webchat")));  //微信
			}
			if (cursor.getColumnIndex("sd_qqmsn") != -1) {
				hm.put("sd_qqmsn", cursor.getString(cursor.getColumnIndex("sd_qqmsn")));      //qq/msn
			}
			if (cursor.getColumnIndex("sd_zipcode") != -1) {
				hm.put("sd_zipcode",cursor.getString(cursor.getColumnIndex("sd_zipcode")));  //邮编
			}
			if (cursor.getColumnIndex("sd_address") != -1) {
				hm.put("sd_address",cursor.getString(cursor.getColumnIndex("sd_address")));  //地址
			}
			if (cursor.getColumnIndex("sd_address") != -1) {
				hm.put("sd_address",cursor.getString(cursor.getColumnIndex("sd_address")));  //地址
			}
			if (cursor.getColumnIndex("sd_mobile") != -1) {
				hm.put("sd_mobile",cursor.getString(cursor.getColumnIndex("sd_mobile")));    //手机
			}
			if (cursor.getColumnIndex("sd_id") != -1) {
				// sd_id is stored as a string; the edit click parses it back with Integer.valueOf.
				hm.put("sd_id",cursor.getString(cursor.getColumnIndex("sd_id")));            //供应商id
			}
			if (cursor.getColumnIndex("sd_bankown") != -1) {
				hm.put("sd_bankown",cursor.getString(cursor.getColumnIndex("sd_bankown")));   //账户
			}
			if (cursor.getColumnIndex("sd_bank") != -1) {
				hm.put("sd_bank", cursor.getString(cursor.getColumnIndex("sd_bank")));        //银行
			}
			if (cursor.getColumnIndex("sd_bankno") != -1) {
				hm.put("sd_bankno",cursor.getString(cursor.getColumnIndex("sd_bankno")));     //卡号
			}
			if (cursor.getColumnIndex("sd_remark") != -1) {
				hm.put("sd_remark",cursor.getString(cursor.getColumnIndex("sd_remark")));     //备注
			}
			mylist.add(hm);
			System.out.println(".mylist..."+mylist);			
		}
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A saved supplier (RESULT_OK from SupplierNew) makes this page reload its list after
		// 1000 ms; the Timer thread posts message 2, so updateData queries on the handler's thread
		// and posts message 1 to refresh the list. Any other code only hides the progress view.
		if(resultCode == Activity.RESULT_OK){
	        showProgress();
			Timer tt = new Timer();
			tt.schedule(new TimerTask() {
				@Override
				public void run() {
					sendMessage(2);
				}
			}, 1000);
		}else{
			hideProgress();
		}
	}
	
	/**
	 * Runs on the handler's thread when message 2 arrives, and on the click's thread from
	 * deleteDB; it reloads synchronously and then posts message 1 to redraw.
	 */
	private void updateData(){
		if(mylist != null){
			mylist.clear();
		}
		searchFromDB();
		getInstance();
		sendMessage(1);
	}
	
	/**
	 * Caches one row's views, found once when the row is inflated and reused when the ListView
	 * recycles it.
	 */
	private class ViewHolder {
		private LinearLayout supplier_lv_layout;
		private TextView tv_name;
		private TextView tv_contact;
		private TextView tv_phone;
		private TextView tv_id;
		private LinearLayout iv_del;
		private TextView tv_bank;
		private TextView tv_accountName;
		private TextView tv_cardNum;
	}

	private class myAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public myAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// The count follows mylist as it stands, so after a clear and reload
			// notifyDataSetChanged redraws with the new rows.
			return mylist.size();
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

			ViewHolder holder;

			if (convertView == null) {			
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.supplier_manage_lv, null);				
				holder.supplier_lv_layout = (LinearLayout)convertView.findViewById(R.id.supplier_lv_layout);
				holder.tv_name = (TextView) convertView. findViewById(R.id.supplier_lv_name);
				holder.tv_contact = (TextView) convertView. findViewById(R.id.supplier_lv_contact);
				holder.tv_phone = (TextView) convertView. findViewById(R.id.supplier_lv_phone);
				
				holder.tv_bank = (TextView) convertView. findViewById(R.id.supplier_lv_bank);//开户银行
				holder.tv_accountName= (TextView) convertView. findViewById(R.id.supplier_lv_accountName);//开户户名
				holder.tv_cardNum= (TextView) convertView. findViewById(R.id.supplier_lv_cardNumber);//开户卡号
				
				holder.tv_id = (TextView) convertView. findViewById(R.id.supplier_lv_id);
				holder.iv_del = (LinearLayout) convertView. findViewById(R.id.supplier_del);
				
				convertView.setTag(holder);
				
			} else {
				holder = (ViewHolder) convertView.getTag();			
			}
			// Each of these calls toString on its map value, so every row needs non-null
			// sd_supplier, sd_contact, sd_mobile, sd_id, sd_bank, sd_bankown and sd_bankno.
			holder.tv_name.setText(mylist.get(position).get("sd_supplier").toString());
			holder.tv_contact.setText(mylist.get(position).get("sd_contact").toString());
			holder.tv_phone.setText(mylist.get(position).get("sd_mobile").toString());
			holder.tv_id.setText(mylist.get(position).get("sd_id").toString());
			//开户银行、账户户名、卡号
			holder.tv_bank.setText(mylist.get(position).get("sd_bank").toString());
			holder.tv_accountName.setText(mylist.get(position).get("sd_bankown").toString());
			holder.tv_cardNum.setText(mylist.get(position).get("sd_bankno").toString());
			// Final so the click listeners below capture the id of this position; a recycled row
			// gets new listeners on each getView call, so it deletes and edits the supplier it
			// shows now.
			final String id = holder.tv_id.getText().toString();
	        //删除			
			holder.iv_del
			.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mPrompt = new Prompt(getActivity(), v)
					.setSureButton(
							getResources().getString(
									R.string.prompt_confirm),
									new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											// A prompt confirmed after onDestroy deletes nothing.
											if(!isDestroy)
											{
												// 删除之
												showProgress();
												deleteDB(id);
											}
										}
									} )
									.setCloseButton(
											getResources().getString(
													R.string.close),
													null)
													.setText(
															getResources().getString(R.string.reserveInventory_delete_supplier))
															.show();
				}
			});			
			
			holder.supplier_lv_layout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {				
				    Intent mIntent = new Intent();
				    // FLAG_ACTIVITY_REORDER_TO_FRONT brings a WindowActivity already in the task
				    // to the front instead of starting a second one.
				    mIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);  
				    mIntent.setClass(getActivity(), WindowActivity.class);
				    mIntent.putExtra(WindowActivity.CLASS_KEY, SupplierNew.TAG);
				    flag = true;
				    // Edit sends the supplier's id and name, which SupplierNew loads from the server.
				    Bundle args = new Bundle();
				    args.putBoolean(SupplierNew.PARAMS_EDIT, true);
				    args.putInt(SupplierNew.PARAMS_ID, Integer.valueOf(mylist.get(position).get("sd_id").toString()));
				    args.putString(SupplierNew.PARAMS_SUPPLIER, mylist.get(position).get("sd_supplier").toString());
				    mIntent.putExtra(WindowActivity.PARAMETER, args);
				    // The request code is 0 here and in the new-supplier click; onActivityResult
				    // ignores it and acts only on the result code.
				    startActivityForResult(mIntent, 0);
				}
			});

			return convertView;
		}

	}
	
	private class _clicks implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			int id = v.getId();
			// Only the new-supplier view has this listener, so this is the only id it handles.
			if(id == R.id.supplier_new){
				Intent mIntent = new Intent();
				flag = true;
				mIntent.setClass(getActivity(), WindowActivity.class);
				mIntent.putExtra(WindowActivity.CLASS_KEY, SupplierNew.TAG);

				startActivityForResult(mIntent, 0);
			}
		}
		
	}
	
	// 页面删除了
	public void onDestroy() {
		super.onDestroy();
		// Drops the page's reference to the last prompt.
		if (mPrompt != null) {
			mPrompt = null;
		}
		isDestroy = true;
	}
	

}
