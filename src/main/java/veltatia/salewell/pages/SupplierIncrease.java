/*
 * A form that adds a new supplier or edits one from Supplier.mylist, with the mode chosen by the
 * boolean "flag" extra. In edit mode, initView fills the fields from the list row at position-1.
 * Save then calls updataSupplier, which checks only the mobile number and updates the row whose
 * sd_id equals the "supplier_id" extra. In add mode, Save calls captureValues, which runs
 * wellFormat and two name-count queries (checkIsExists and isRepeat). Only if both find no match
 * does it pass the values to toDB for the insert.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.ValidData;
import veltatia.salewell.pages.lib.CloseInputKey;
import veltatia.salewell.pages.lib.LSToast;

@SuppressWarnings("unused")
public class SupplierIncrease extends Activity implements CloseInputKey {
	private Context mContext;
	private EditText et_name, et_contact,et_address, et_phone, et_post, et_webchat, et_qq,
			et_accountName, et_cardNum, et_bank, et_note;
	private Button window_save,window_back;
	private TextView winodow_title;
	private LSToast mToast;
	private InputMethodManager imm;
	private List<HashMap<String, Object>> supplierList = new ArrayList<HashMap<String, Object>>();
	/**
	 * True only in edit mode. It decides which branch the Save click takes and whether
	 * checkIsExists queries at all.
	 */
	private boolean flag =false;//判断是否修改
	/**
	 * A 1-based index into supplierList, so position 1 reads row 0. The default 0 is only usable
	 * in add mode, where no row is read.
	 */
	private int position=0;
	private String supplier_id ="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		flag = intent.getBooleanExtra("flag", false);
		position = intent.getIntExtra("position", 0);
		// May be null when the caller does not pass it; updataSupplier then skips the update.
		supplier_id = intent.getStringExtra("supplier_id");
		// Without a non-empty Supplier.mylist the field keeps its own empty list, and initView
		// then skips filling the fields even in edit mode.
		if(Supplier.mylist.size()>0 && Supplier.mylist!=null){
			// The field now refers to the same list object as Supplier.mylist, not a copy.
			supplierList =Supplier.mylist;
		}
		
		setContentView(R.layout.supplier_increase);
		// initView reads flag, position and supplierList, so the extras must be read first.
		// mContext is set afterwards and is first used when Save is tapped.
		initView();
		mContext = getApplicationContext();
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}
	
	/***
	 * 处理点击事件
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (SupplierIncrease.this.getCurrentFocus() != null
					&& SupplierIncrease.this.getCurrentFocus().getWindowToken() != null) {
				imm.hideSoftInputFromWindow(
						SupplierIncrease.this.getCurrentFocus()
								.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.onTouchEvent(event);
	}
	
	/**
	 * 初始化控件，修改时填入已有信息
	 */
	private void initView() {
		et_name = (EditText) findViewById(R.id.supplier_new_name);
		et_contact = (EditText) findViewById(R.id.supplier_new_contact);
		et_phone = (EditText) findViewById(R.id.supplier_new_phone);
		et_webchat = (EditText) findViewById(R.id.supplier_new_webchat);
		et_qq = (EditText) findViewById(R.id.supplier_new_qq);
		et_post = (EditText) findViewById(R.id.supplier_new_post);
		et_address = (EditText) findViewById(R.id.supplier_new_address);
		et_bank = (EditText) findViewById(R.id.supplier_new_bank);
		et_accountName = (EditText) findViewById(R.id.supplier_new_accountName);
		et_cardNum = (EditText) findViewById(R.id.supplier_new_cardNum);
		et_note = (EditText) findViewById(R.id.supplier_new_note);
		
		window_back =(Button) findViewById(R.id.windowTop_back);
		window_back.setVisibility(View.VISIBLE);
		window_back.setOnClickListener(new _clicks());
		window_save = (Button) findViewById(R.id.windowTop_finish);
		window_save.setVisibility(View.VISIBLE);
		window_save.setOnClickListener(new _clicks());
		winodow_title =(TextView)findViewById(R.id.windowTop_center_top);
		winodow_title.setVisibility(View.VISIBLE);
		winodow_title.setText(getResources().getString(R.string.pur_new_supplier)); 
		winodow_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_xlarge)); 

		// Every listed key must be present in the row, because toString() is called on each value.
		if(flag && supplierList!=null &&supplierList.size()>0){
			et_name.setText(supplierList.get(position-1).get("sd_supplier").toString().trim());
			et_contact.setText(supplierList.get(position-1).get("sd_contact").toString().trim());
			et_webchat.setText(supplierList.get(position-1).get("sd_webchat").toString().trim());
			et_qq.setText(supplierList.get(position-1).get("sd_qqmsn").toString().trim());
			et_post.setText(supplierList.get(position-1).get("sd_zipcode").toString().trim());
			et_address.setText(supplierList.get(position-1).get("sd_address").toString().trim());
			et_phone.setText(supplierList.get(position-1).get("sd_mobile").toString().trim());
			et_accountName.setText(supplierList.get(position-1).get("sd_bankown").toString().trim());
			et_bank.setText(supplierList.get(position-1).get("sd_bank").toString().trim());
			et_cardNum.setText(supplierList.get(position-1).get("sd_bankno").toString().trim());
			et_note.setText(supplierList.get(position-1).get("sd_remark").toString().trim());
		}
	}
	
	private class _clicks implements View.OnClickListener {
		public void onClick(View v) {
			if (v.getId() == R.id.windowTop_back) {
				SupplierIncrease.this.finish();
				setResult(Activity.RESULT_CANCELED);

			}else if(v.getId() == R.id.windowTop_finish){
				// captureValues never sets flag, so one tap runs at most one of these two
				// branches.
				if(!flag){
					captureValues();
				}
				if(flag){
					updataSupplier();
				}
			}
		}
	}

	/**
	 * 
	 * 检验供应商名称是否存在
	 * 
	 * @return
	 */
	private boolean checkIsExists() {
		boolean exists = false;
		Cursor cursor =null;
		DatabaseHelper dh =null;
		// In edit mode no query is made and the name counts as new. Single quotes are doubled, so
		// a name such as O'Neil is matched as 'O''Neil' inside the SQL literal.
		if(!flag){
			int totals = 0;
			String sql = " select count(*) as totals from  DT_SupplierDetail where sd_supplier ='"+et_name.getText().toString().trim().replace("'", "''") + "' ";
			dh =new DatabaseHelper(mContext);
			cursor = dh.Select(sql);
			// count(*) yields one row, so totals ends as that count; zero matches leaves exists
			// false.
			while(cursor.moveToNext()){
				if (cursor.getColumnIndex("totals") != -1) {
					totals = cursor.getInt(cursor.getColumnIndex("totals"));
				}
			}
			if(totals>0){
				exists = true;
			}
		}
		// Both stay null in edit mode, hence the null checks before closing.
		if(cursor!=null){
			cursor.close();
		}
		if(dh!=null){
			dh.getDb().close();
			dh.close();
		}
		return exists;
	}
	
	/**
	 * 
	 * 修改保存供应商信息
	 */
	private void updataSupplier(){
		if(flag){
			DatabaseHelper dh = new DatabaseHelper(mContext );
			ContentValues values = new ContentValues();
			values.put("sd_supplier", et_name.getText().toString().trim());
			values.put("sd_contact", et_contact.getText().toString().trim());
			values.put("sd_webchat", et_webchat.getText().toString().trim());
			values.put("sd_qqmsn", et_qq.getText().toString().trim());
			values.put("sd_zipcode", et_post.getText().toString().trim());
			values.put("sd_address", et_address.getText().toString().trim());
			values.put("sd_bank", et_bank.getText().toString().trim());
			values.put("sd_bankown", et_accountName.getText().toString().trim());
			values.put("sd_bankno", et_cardNum.getText().toString().trim());
			values.put("sd_remark", et_note.getText().toString().trim());
			values.put("sd_mobile", et_phone.getText().toString().trim());
			// Saving an edit also overwrites sd_addtime with a fresh Function.getDateTime(0, null)
			// value.
			values.put("sd_addtime", Function.getDateTime(0, null));
			// Edits are checked only for a valid mobile number; an empty name or contact is not
			// rejected here, unlike wellFormat in add mode.
			if(ValidData.validMobile(et_phone.getText().toString().trim())){
				// Without a supplier_id no row is written, yet the toast and finish below still
				// run.
				if(supplier_id!=null && !supplier_id.equals("")){
					dh.update("DT_SupplierDetail", values, "sd_id=?" , new String[]{supplier_id});
				}
				if(dh!=null){
					dh.getDb().close();
					dh.close();
					showToast("修改完成");
					flag =false;
					finish();
				}
			}else{
				showToast("请输入正确的手机号码");
			}
		}

	}
	
	/**
	 * 
	 * 保存供应商信息
	 */
	private void captureValues() {
		if (wellFormat()) {
			if(checkIsExists()){
				showToast("供应商已经存在!");
			}else{
				ContentValues values = new ContentValues();
				// Merchant and store ids come from the login bundle. The update values in
				// updataSupplier leave out both columns, so edits keep the stored ids.
				values.put("sd_merchantid", UserAuth.getLoginInfo().getInt("merchantid"));
				values.put("sd_storeid", UserAuth.getLoginInfo().getInt("storeid"));
				values.put("sd_supplier", et_name.getText().toString().trim());
				values.put("sd_contact", et_contact.getText().toString().trim());
				values.put("sd_webchat", et_webchat.getText().toString().trim());
				values.put("sd_qqmsn", et_qq.getText().toString().trim());
				values.put("sd_zipcode", et_post.getText().toString().trim());
				values.put("sd_address", et_address.getText().toString().trim());
				values.put("sd_bank", et_bank.getText().toString().trim());
				values.put("sd_bankown", et_accountName.getText().toString().trim());
				values.put("sd_bankno", et_cardNum.getText().toString().trim());
				values.put("sd_remark", et_note.getText().toString().trim());
				values.put("sd_mobile", et_phone.getText().toString().trim());
				values.put("sd_addtime", Function.getDateTime(0, null));

				// Counts the same name a second time after checkIsExists; the insert happens only
				// when this count is also zero.
				if (!isRepeat(et_name.getText().toString().trim())) {
					toDB(values);
					// toDB may already have called finish() for a "Pur_new_supplier" caller. This
					// toast and finish run in either case, even when the insert returned false.
					showToast("添加成功!");
					finish();
				}
			}
		}
	}

	/**
	 * 
	 * 查询是否有重复的
	 * 
	 * @return true or false
	 */
	private boolean isRepeat(String name) {
		// Uses the same quote doubling as checkIsExists and counts rows under the alias cout.
		String sql = "Select count(*)  as cout  from   DT_SupplierDetail where sd_supplier = '" + name.replace("'", "''") + "'";
		DatabaseHelper dh = new DatabaseHelper(mContext);
		Cursor cursor = dh.Select(sql);
		int count = 0;
		while (cursor.moveToNext()) {
			if (cursor.getColumnIndex("cout") != -1) {
				count = cursor.getInt(cursor.getColumnIndex("cout"));
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		if (dh != null) {
			dh.getDb().close();
			dh.close();
		}
		return (count > 0) ? true : false;
	}

	/**
	 * 
	 * 写入供应商记录并设置返回结果
	 * @param values
	 */
	private void toDB(ContentValues values) {
		// Hides the keyboard before the insert so it is not left open when the form closes.
		closeShoftInputMode();
		DatabaseHelper dh = new DatabaseHelper(mContext);
		boolean b = dh.insert("DT_SupplierDetail", values);
		if (b) {
			// A caller that passes class "Pur_new_supplier" gets RESULT_OK with flag true and a
			// slide-out animation, and any other caller gets result code 2. A failed insert sets
			// no result here.
			if(getIntent().hasExtra("class") && getIntent().getStringExtra("class").equals("Pur_new_supplier" )){
				Intent intent = new Intent();
				intent.putExtra("flag", true);
				setResult(Activity.RESULT_OK, intent);
				finish();
				overridePendingTransition(0, R.anim.goout_right);
			}else{
				setResult(2);
			}
		}
		if (dh != null) {
			dh.getDb().close();
			dh.close();
		}
	}

	/**
	 * 
	 * 检验输入是否正确
	 * 
	 * @return
	 */
	private boolean wellFormat() {
		// This local flag shadows the edit-mode field. The checks run in order and only the first
		// failure's message is shown; for example, an empty name and an empty contact show only
		// the name message.
		boolean flag = false;
		if (et_name.getText().toString().trim().length() == 0) {
			showToast("供应商名称不能为空!");
		}else if (et_contact.getText().toString().trim().length() == 0) {
			showToast("联系人不能为空!");
		} else if (et_phone.getText().toString().trim().length() == 0) {
			showToast("手机不能为空!");
		} else if(!ValidData.validMobile(et_phone.getText().toString().trim())){
			showToast("请输入正确的手机号码");
		} else {
			flag = true;
		}
		return flag;
	}
	
	private void closeShoftInputMode() {
		this.runOnUiThread(new Runnable() {
			public void run() {
				InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				// instanceof is false for null, so this test also guards against getCurrentFocus()
				// returning null before getWindowToken is called.
				if (SupplierIncrease.this.getCurrentFocus() instanceof View) {
					if (inputMethodManager.isActive()) {
						inputMethodManager.hideSoftInputFromWindow(SupplierIncrease.this.getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			}
		});
	}
	
	private void showToast(String text) {
        // Each call builds a new LSToast from the application context and stores it in mToast,
        // replacing the previous one.
        mToast = new LSToast(this.getApplicationContext(), text, 0);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


}
