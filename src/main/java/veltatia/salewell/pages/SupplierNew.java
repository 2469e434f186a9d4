/*
 * Lets the user create a new supplier or edit an existing one, saving first to a server and then
 * to the local database. onActivityCreated binds the form fields and, in edit mode, calls
 * querySupplierInfo on a background thread; that method fills mDetail from the server reply and
 * copies it into the fields on the UI thread. The top frame's confirm and finish actions call
 * confirm(), which checks the input and asks the user to confirm. It then runs asyncTask, which
 * calls editSupplier or saveSupplier: each sends a signed GET request and, on success, writes the
 * row locally. onPostExecute shows the outcome, and success() leaves the page either by finishing
 * the activity with a result or by switching back to a fragment inside WindowActivity. The
 * isDestroy flag is shared by the UI thread, the loader thread and the task, so work that finishes
 * after the view is gone is dropped.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Selection;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import veltatia.salewell.inc.Ini;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.HttpConnect;
import veltatia.salewell.libs.JsonParser;
import veltatia.salewell.libs.ValidData;
import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.lib.Loading;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.sql.SupplierDetail;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SupplierNew extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {
	public final static String TAG = "SupplierNew";
	/**
	 * Argument keys: PARAMS_ID (an int above 0) and PARAMS_SUPPLIER (a non-empty name) must both
	 * be present for the edit-mode load to send a request, and editSupplier reads PARAMS_ID as the
	 * row to update.
	 */
	public final static String PARAMS_ID = "veltatia.salewell.pages.SupplierNew.ID";
	public final static String PARAMS_SUPPLIER = "veltatia.salewell.pages.SupplierNew.SUPPLIER";
	/**
	 * When true, this argument puts the page in edit mode; onActivityCreated, onTitle, confirm and
	 * doInBackground each read it. When the argument is missing or false, the page creates a new
	 * supplier.
	 */
	public final static String PARAMS_EDIT = "veltatia.salewell.pages.SupplierNew.EDIT";
	/**
	 * Set to true in the result handed back by success(), in the activity result bundle or in the
	 * target fragment's setResults arguments.
	 */
	public final static String PARAMS_CONFIRM = "veltatia.salewell.pages.SupplierNew.CONFIRM";
	public static int PAGE_WIDTH = 615;
	
	/**
	 * Passed to asyncTask.execute and stored back as "what", so onPostExecute can tell which job
	 * finished.
	 */
	private final static int ASYNCTASK_KEY_CONFIRM = 1;

	private EditText vName;
	private EditText vContact;
	private EditText vMobile;
	private EditText vWechat;
	private EditText vQQ;
	private EditText vZipcode;
	private EditText vAddress;
	private EditText vBank;
	private EditText vAccount;
	private EditText vBankno;
	private EditText vRemark;
	/**
	 * Holds the supplier values loaded from the server in edit mode. It stays null until a load
	 * succeeds. The loader thread writes it, the UI thread reads it to fill the fields, and
	 * editSupplier compares the current input against it.
	 */
	private ContentValues mDetail;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		return inflater.inflate(R.layout.supplier_new, container, false);
	}	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Cleared here because onDestroyView sets it to true, and every background path checks it
		// before doing more work.
		isDestroy = false;
		
		// Views must be bound before the load starts, because the load's UI callback writes into
		// these EditText fields.
		initView();
		
		if(getArguments()!=null && getArguments().containsKey(PARAMS_EDIT) && getArguments().getBoolean(PARAMS_EDIT)){
			querySupplierInfo();
		}
		
	}
	/**
	 * Looks the fields up through the activity, not the fragment's own root view, so the ids must
	 * be unique in the activity layout.
	 */
	private void initView(){
		vName = (EditText)getActivity().findViewById(R.id.supplierNew_name);
		vContact = (EditText)getActivity().findViewById(R.id.supplierNew_contact);
		vMobile = (EditText)getActivity().findViewById(R.id.supplierNew_mobile);
		vWechat = (EditText)getActivity().findViewById(R.id.supplierNew_wechat);
		vQQ = (EditText)getActivity().findViewById(R.id.supplierNew_qq);
		vZipcode = (EditText)getActivity().findViewById(R.id.supplierNew_zipcode);
		vAddress = (EditText)getActivity().findViewById(R.id.supplierNew_address);
		vBank = (EditText)getActivity().findViewById(R.id.supplierNew_bank);
		vAccount = (EditText)getActivity().findViewById(R.id.supplierNew_bankaccount);
		vBankno = (EditText)getActivity().findViewById(R.id.supplierNew_bankno);
		vRemark = (EditText)getActivity().findViewById(R.id.supplierNew_remark);
		
		vMobile.setSelectAllOnFocus(true);
		
		// Clicks re-trims the mobile text and selects all of it, in addition to the
		// select-all-on-focus behaviour set above.
		vMobile.setOnClickListener(new Clicks());
		onTitle();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	/**
	 * Edit-mode loader: it returns at once if the view is destroyed or the user is not logged in.
	 * Otherwise it does the network call on a plain thread, because it blocks.
	 */
	private void querySupplierInfo(){
		if(isDestroy)return;
		if(!UserAuth.validLogin())return;
		
		// 启线程
		new Thread(new Runnable(){
			@Override
			public void run() {
				if(isDestroy)return;
				// Both the id and name arguments are required; if either is missing, the thread
				// returns silently and the form stays empty.
				if(getArguments().containsKey(PARAMS_ID) && getArguments().containsKey(PARAMS_SUPPLIER)){
					
				}else{
					return;
				}
				
				int id = getArguments().getInt(PARAMS_ID);
				String supplier = getArguments().getString(PARAMS_SUPPLIER);

				// No request is sent for an id of 0 or below, or for an empty supplier name.
				if(id <= 0 || supplier.equals("")){
					return;
				}
				
				String act = "querySupplierInfo";
				Bundle loginInfo = UserAuth.getLoginInfo();
				
				int versioncode = Function.getVersionCode(getActivity()); //获取版本号
				String versionname = Function.getVersionName(getActivity()); //获取版本名
				
				// Query parameters: the signature is computed over the action name plus this map,
				// and getP turns the map into the query string passed to the GET URL.
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("appversion", versioncode+"_"+versionname);
				map.put("appos", "android_pad_snack");
				map.put("oper", loginInfo.getString("user"));
				map.put("deviceid", loginInfo.getString("deviceid"));
				map.put("merchantid", loginInfo.getInt("merchantid"));
				map.put("storeid", loginInfo.getInt("storeid"));
				map.put("id", id);
				map.put("supplier", supplier);
				
				String sign = Function.getSign(act, map); //获取签名
				String p = Function.getP(map);
				String address = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, p, sign);
				// result[0] is a status, where "1" means the connection succeeded, and result[1]
				// is the response body. Anything shorter than two entries is treated as failure,
				// and the method simply returns.
				String[] result = HttpConnect.httpClientGet(address);
				
				// Checked again after the blocking call, since the view may have been destroyed
				// while waiting.
				if(isDestroy)return;
				if(result==null || result.length<2){
					return;
				}
				if(Integer.valueOf(result[0])!=1){
					return;
				}
				
				// parseHttpRes gives "state" and "mesg"; on state 1, mesg is a JSON array and only
				// its first element is used.
				Bundle http = JsonParser.parseHttpRes(result[1]);
				int state = http.getInt("state");
				if(state==1){
					// mDetail is created even if the array turns out empty; an empty map then
					// makes the UI step skip filling the fields.
					if(mDetail==null)mDetail = new ContentValues();
					try{
						JSONArray jsonArr = new JSONArray(http.getString("mesg"));
						if(jsonArr.length()>0){
							JSONObject jsonObj = jsonArr.getJSONObject(0);
							// Each key is copied only if present; otherwise a fallback is used:
							// sd_id becomes the requested id, the merchant and store ids become 0,
							// and text fields become "". For example,
							// [{"sd_id":"12","sd_supplier":"A"}] with id 12 gives sd_id=12,
							// sd_merchantid=0, sd_storeid=0, sd_supplier="A" and "" for the rest.
							if(jsonObj.has("sd_id")){
								mDetail.put("sd_id", Integer.valueOf(jsonObj.getString("sd_id")+""));
							}else{
								mDetail.put("sd_id", id);
							}
							if(jsonObj.has("sd_merchantid")){
								mDetail.put("sd_merchantid", Integer.valueOf(jsonObj.getString("sd_merchantid")+""));
							}else{
								mDetail.put("sd_merchantid", 0);
							}
							if(jsonObj.has("sd_storeid")){
								mDetail.put("sd_storeid", Integer.valueOf(jsonObj.getString("sd_storeid")+""));
							}else{
								mDetail.put("sd_storeid", 0);
							}
							if(jsonObj.has("sd_supplier")){
								mDetail.put("sd_supplier", jsonObj.getString("sd_supplier")+"");
							}else{
								mDetail.put("sd_supplier", "");
							}
							if(jsonObj.has("sd_contact")){
								mDetail.put("sd_contact", jsonObj.getString("sd_contact")+"");
							}else{
								mDetail.put("sd_contact", "");
							}
							if(jsonObj.has("sd_mobile")){
								mDetail.put("sd_mobile", jsonObj.getString("sd_mobile")+"");
							}else{
								mDetail.put("sd_mobile", "");
							}
							if(jsonObj.has("sd_qqmsn")){
								mDetail.put("sd_qqmsn", jsonObj.getString("sd_qqmsn")+"");
							}else{
								mDetail.put("sd_qqmsn", "");
							}
							if(jsonObj.has("sd_wechat")){
								mDetail.put("sd_wechat", jsonObj.getString("sd_wechat")+"");
							}else{
								mDetail.put("sd_wechat", "");
							}
							if(jsonObj.has("sd_zipcode")){
								mDetail.put("sd_zipcode", jsonObj.getString("sd_zipcode")+"");
							}else{
								mDetail.put("sd_zipcode", "");
							}
							if(jsonObj.has("sd_address")){
								mDetail.put("sd_address", jsonObj.getString("sd_address")+"");
							}else{
								mDetail.put("sd_address", "");
							}
							if(jsonObj.has("sd_bank")){
								mDetail.put("sd_bank", jsonObj.getString("sd_bank")+"");
							}else{
								mDetail.put("sd_bank", "");
							}
							if(jsonObj.has("sd_bankown")){
								mDetail.put("sd_bankown", jsonObj.getString("sd_bankown")+"");
							}else{
								mDetail.put("sd_bankown", "");
							}
							if(jsonObj.has("sd_bankno")){
								mDetail.put("sd_bankno", jsonObj.getString("sd_bankno")+"");
							}else{
								mDetail.put("sd_bankno", "");
							}
							if(jsonObj.has("sd_remark")){
								mDetail.put("sd_remark", jsonObj.getString("sd_remark")+"");
							}else{
								mDetail.put("sd_remark", "");
							}
						}
					}catch(JSONException e){
						e.printStackTrace();
					}
					if(!isDestroy){
						// EditText fields may only be changed on the UI thread, so the copy is
						// posted there.
						getActivity().runOnUiThread(new Runnable(){
							@Override
							public void run() {
								if(mDetail!=null && mDetail.size()>0){
									vName.setText(""+mDetail.getAsString("sd_supplier"));
									vContact.setText(""+mDetail.getAsString("sd_contact"));
									vMobile.setText(""+mDetail.getAsString("sd_mobile"));
									vQQ.setText(""+mDetail.getAsString("sd_qqmsn"));
									vWechat.setText(""+mDetail.getAsString("sd_wechat"));
									vZipcode.setText(""+mDetail.getAsString("sd_zipcode"));
									vAddress.setText(""+mDetail.getAsString("sd_address"));
									vBank.setText(""+mDetail.getAsString("sd_bank"));
									// vAccount shows the account holder stored under sd_bankown;
									// saveSupplier and editSupplier send it back under the same
									// key.
									vAccount.setText(""+mDetail.getAsString("sd_bankown"));
									vBankno.setText(""+mDetail.getAsString("sd_bankno"));
									vRemark.setText(""+mDetail.getAsString("sd_remark"));
								}
							}
						});
					}
				}
				
			}
		}).start();
		
	}
	
	/**
	 * Called only after the server has accepted the new supplier, which is why its failure message
	 * says the record is saved in the cloud but not locally. rc keeps its earlier success state
	 * unless the local insert returns false.
	 */
	private ResultClass insertRow(ResultClass rc,ContentValues cv){
		DatabaseHelper dh = this.getDh();
		
		// 新增
		boolean ret = SupplierDetail.insert(dh.getDb(), cv);
		if(ret==false){
			rc.result = false;
			rc.mesg = "新增供应商信息已经保存于云端，本地保存失败。";
		}
		
		// Releases the helper obtained above, whether the insert succeeded or not.
		dbDestory(dh);
		return rc;
	}
	/**
	 * Runs on the asyncTask worker thread and reads the field text directly. cv starts from
	 * SupplierDetail.getInsertColumn and gets the merchant and store from the login info. The JSON
	 * payload adds fixed values: valid 1, sex 0, empty phone, fax, buscard and icon, and the
	 * current time for addtime and freshtime.
	 */
	private ResultClass saveSupplier(){
		ResultClass rc = new ResultClass();
		rc.result = true;
		rc.mesg = "新增供应商成功";
		
		Bundle loginInfo = UserAuth.getLoginInfo();
		
		String json = null;
		JSONObject jsonObject = new JSONObject();
		
		int versioncode = Function.getVersionCode(getActivity()); //获取版本号
		String versionname = Function.getVersionName(getActivity()); //获取版本名
		
		ContentValues cv = SupplierDetail.getInsertColumn();
		cv.put("sd_merchantid", loginInfo.getInt("merchantid"));
		cv.put("sd_storeid", loginInfo.getInt("storeid"));
		cv.put("sd_supplier", vName.getText().toString().trim());
		cv.put("sd_contact", vContact.getText().toString().trim());
		cv.put("sd_mobile", vMobile.getText().toString().trim());
		cv.put("sd_qqmsn", vQQ.getText().toString().trim());
		cv.put("sd_wechat", vWechat.getText().toString().trim());
		cv.put("sd_zipcode", vZipcode.getText().toString().trim());
		cv.put("sd_address", vAddress.getText().toString().trim());
		cv.put("sd_bank", vBank.getText().toString().trim());
		cv.put("sd_bankown", vAccount.getText().toString().trim());
		cv.put("sd_bankno", vBankno.getText().toString().trim());
		cv.put("sd_remark", vRemark.getText().toString().trim());
		
		try {
			jsonObject.put("appversion", versioncode+"_"+versionname);
			jsonObject.put("appos", "android_pad_snack");
			jsonObject.put("oper", loginInfo.getString("user"));
			jsonObject.put("deviceid", loginInfo.getString("deviceid"));
			jsonObject.put("merchantid", loginInfo.getInt("merchantid"));
			jsonObject.put("storeid", loginInfo.getInt("storeid"));
			jsonObject.put("supplier", vName.getText().toString().trim());
			jsonObject.put("valid", 1);
			jsonObject.put("contact", vContact.getText().toString().trim());
			jsonObject.put("sex", 0);
			jsonObject.put("mobile", vMobile.getText().toString().trim());
			jsonObject.put("phone", "");
			jsonObject.put("fax", "");
			jsonObject.put("qqmsn", vQQ.getText().toString().trim());
			jsonObject.put("wechat", vWechat.getText().toString().trim());
			jsonObject.put("zipcode", vZipcode.getText().toString().trim());
			jsonObject.put("address", vAddress.getText().toString().trim());
			jsonObject.put("buscard", "");
			jsonObject.put("icon", "");
			jsonObject.put("bank", vBank.getText().toString().trim());
			jsonObject.put("bankown", vAccount.getText().toString().trim());
			jsonObject.put("bankno", vBankno.getText().toString().trim());
			jsonObject.put("addtime", Function.getDateTime(0,null));
			jsonObject.put("freshtime", Function.getDateTime(0,null));
			jsonObject.put("remark", vRemark.getText().toString().trim());
			json = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(json != null){
			String act = "addSupplier";
			// The signature is computed on the raw JSON; only afterwards is the JSON URL-encoded
			// for use as the query payload.
			String sign = Function.getSign(act, json); //获取签名
			
			try {
				json = URLEncoder.encode(json, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			String address = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, json, sign);
			String[] result = HttpConnect.httpClientGet(address);
			
			// After the network call, a destroyed view skips the local write; onPostExecute also
			// ignores the result in that case.
			if(isDestroy)return rc;
			// Failure messages show where the request stopped: no reply ("connection exception"),
			// a non-1 status ("connection failed"), or a non-1 state (the server's own mesg, or a
			// data-format message when that is empty).
			if(result==null || result.length<2){
				rc.result = false;
				rc.mesg = "新增供应商失败(连接异常)";
			}else{
				if(Integer.valueOf(result[0])!=1){
					rc.result = false;
					rc.mesg = "新增供应商失败(连接失败)";
				}else{
					Bundle http = JsonParser.parseHttpRes(result[1]);
					int state = http.getInt("state");
					if(state!=1){
						rc.result = false;
						rc.mesg = http.getString("mesg");
						rc.mesg = rc.mesg.equals("") ? "新增供应商失败,数据格式错误." : rc.mesg;
					}else{
						// On state 1, mesg is a JSON object that must carry sd_id. If parsing
						// fails, id stays 0 and the save is reported as an ID failure with no
						// local insert. sd_freshtime is optional and stored when present.
						int id = 0;
						String freshtime = null;
						JSONObject jsonObj;
						try {
							jsonObj = new JSONObject(http.getString("mesg"));
							id = Integer.valueOf(jsonObj.getString("sd_id")+"");
							if(jsonObj.has("sd_freshtime")){
								freshtime = jsonObj.getString("sd_freshtime");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						if(id > 0){
							cv.put("sd_id", id);
							if(freshtime!=null){
								cv.put("sd_freshtime", freshtime);
							}

							// 更新本地供应商信息
							rc = insertRow(rc,cv);
						}else{
							rc.result = false;
							rc.mesg = "新增供应商失败,供应商ID获取失败.";
						}
					}
				}
			}
		}else{
			rc.result = false;
			rc.mesg = "新增供应商失败(数据解析异常)";
		}
		// cv is local and is cleared after every path, once insertRow has used it.
		cv.clear();
		return rc;
	}
	/**
	 * Local update counterpart of insertRow, reached only after the server accepted the change; rc
	 * stays as passed in unless updateById returns false.
	 */
	private ResultClass editRow(ResultClass rc,ContentValues cv,int id){
		DatabaseHelper dh = this.getDh();
		
		// 更新
		boolean ret = SupplierDetail.updateById(dh.getDb(), cv, id);
		if(ret==false){
			rc.result = false;
			rc.mesg = "修改供应商信息已经保存于云端，本地保存失败。";
		}
		
		dbDestory(dh);
		return rc;
	}
	/**
	 * Unlike saveSupplier, cv holds only the editable text columns, so the merchant, store and id
	 * columns of the local row are left untouched. The row is chosen by the PARAMS_ID argument,
	 * which is also sent to the server as "id".
	 */
	private ResultClass editSupplier(){
		ResultClass rc = new ResultClass();
		rc.result = true;
		rc.mesg = "修改供应商信息成功";
		
		Bundle loginInfo = UserAuth.getLoginInfo();
		
		String json = null;
		JSONObject jsonObject = new JSONObject();
		
		int versioncode = Function.getVersionCode(getActivity()); //获取版本号
		String versionname = Function.getVersionName(getActivity()); //获取版本名
		
		int id = getArguments().getInt(PARAMS_ID);
		
		ContentValues cv = new ContentValues();
		cv.put("sd_supplier", vName.getText().toString().trim());
		cv.put("sd_contact", vContact.getText().toString().trim());
		cv.put("sd_mobile", vMobile.getText().toString().trim());
		cv.put("sd_qqmsn", vQQ.getText().toString().trim());
		cv.put("sd_wechat", vWechat.getText().toString().trim());
		cv.put("sd_zipcode", vZipcode.getText().toString().trim());
		cv.put("sd_address", vAddress.getText().toString().trim());
		cv.put("sd_bank", vBank.getText().toString().trim());
		cv.put("sd_bankown", vAccount.getText().toString().trim());
		cv.put("sd_bankno", vBankno.getText().toString().trim());
		cv.put("sd_remark", vRemark.getText().toString().trim());
		
		// isEdit starts false. If building the JSON throws before any comparison flags a change,
		// the request is reported as "no changes" rather than as a parse error.
		Boolean isEdit = false;
		try {
			jsonObject.put("appversion", versioncode+"_"+versionname);
			jsonObject.put("appos", "android_pad_snack");
			jsonObject.put("oper", loginInfo.getString("user"));
			jsonObject.put("deviceid", loginInfo.getString("deviceid"));
			jsonObject.put("merchantid", loginInfo.getInt("merchantid"));
			jsonObject.put("storeid", loginInfo.getInt("storeid"));
			jsonObject.put("id", id);
			
			// Each field is compared with the value loaded into mDetail. A value that was not
			// loaded counts as changed.
			ContentValues detail = mDetail == null ? new ContentValues() : mDetail;
			if(!vName.getText().toString().trim().equals(detail.getAsString("sd_supplier"))){
				isEdit = true;
			}
			jsonObject.put("supplier", vName.getText().toString().trim());
			if(!vContact.getText().toString().trim().equals(detail.getAsString("sd_contact"))){
				isEdit = true;
			}
			jsonObject.put("contact", vContact.getText().toString().trim());
			if(!vMobile.getText().toString().trim().equals(detail.getAsString("sd_mobile"))){
				isEdit = true;
			}
			jsonObject.put("mobile", vMobile.getText().toString().trim());
			if(!vQQ.getText().toString().trim().equals(detail.getAsString("sd_qqmsn"))){
				isEdit = true;
			}
			jsonObject.put("qqmsn", vQQ.getText().toString().trim());
			if(!vWechat.getText().toString().trim().equals(detail.getAsString("sd_wechat"))){
				isEdit = true;
			}
			jsonObject.put("wechat", vWechat.getText().toString().trim());
			if(!vZipcode.getText().toString().trim().equals(detail.getAsString("sd_zipcode"))){
				isEdit = true;
			}
			jsonObject.put("zipcode", vZipcode.getText().toString().trim());
			if(!vAddress.getText().toString().trim().equals(detail.getAsString("sd_address"))){
				isEdit = true;
			}
			jsonObject.put("address", vAddress.getText().toString().trim());
			if(!vBank.getText().toString().trim().equals(detail.getAsString("sd_bank"))){
				isEdit = true;
			}
			jsonObject.put("bank", vBank.getText().toString().trim());
			if(!vAccount.getText().toString().trim().equals(detail.getAsString("sd_bankown"))){
				isEdit = true;
			}
			jsonObject.put("bankown", vAccount.getText().toString().trim());
			if(!vBankno.getText().toString().trim().equals(detail.getAsString("sd_bankno"))){
				isEdit = true;
			}
			jsonObject.put("bankno", vBankno.getText().toString().trim());
			if(!vRemark.getText().toString().trim().equals(detail.getAsString("sd_remark"))){
				isEdit = true;
			}
			jsonObject.put("remark", vRemark.getText().toString().trim());

			json = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// When nothing differs from mDetail, no request is sent and the user sees a "nothing was
		// modified" failure. If only the remark changed, every field is still sent.
		if(!isEdit){
			rc.result = false;
			rc.mesg = "修改供应商信息失败,没有修改任何信息。";
		}else{
			if(json != null){
				String act = "chgSupplierInfo";
				String sign = Function.getSign(act, json); //获取签名
				
				try {
					json = URLEncoder.encode(json, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				String address = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, json, sign);
				String[] result = HttpConnect.httpClientGet(address);
				
				if(isDestroy)return rc;
				if(result==null || result.length<2){
					rc.result = false;
					rc.mesg = "修改供应商信息失败(连接异常)";
				}else{
					if(Integer.valueOf(result[0])!=1){
						rc.result = false;
						rc.mesg = "修改供应商信息失败(连接失败)";
					}else{
						Bundle http = JsonParser.parseHttpRes(result[1]);
						int state = http.getInt("state");
						if(state!=1){
							rc.result = false;
							rc.mesg = http.getString("mesg");
							rc.mesg = rc.mesg.equals("") ? "修改供应商信息失败,数据格式错误." : rc.mesg;
						}else{
							// The edit response only needs to be a JSON object; sd_freshtime is
							// copied into the local update when present, and a parse failure still
							// leads to the local update without it.
							String freshtime = null;
							JSONObject jsonObj;
							try {
								jsonObj = new JSONObject(http.getString("mesg"));
								if(jsonObj.has("sd_freshtime")){
									freshtime = jsonObj.getString("sd_freshtime");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
							if(freshtime!=null){
								cv.put("sd_freshtime", freshtime);
							}

							// 更新本地供应商信息
							rc = editRow(rc,cv,id);
						}
					}
				}
			}else{
				rc.result = false;
				rc.mesg = "修改供应商信息失败(数据解析异常)";
			}
			// cv is cleared only on the path that used it; the no-change branch never reached the
			// network.
			cv.clear();
		}
		return rc;
	}
	/**
	 * Closes the soft keyboard, then returns to the caller. With no CLASS_KEY argument, the
	 * activity finishes with RESULT_OK and an intent whose "bundle" extra has PARAMS_CONFIRM true.
	 * Otherwise, the named fragment gets the confirm flag and the replace key through setResults
	 * and is shown again through WindowActivity.
	 */
	private void success(){
		if(isDestroy)return;

		closeShoftInputMode();
		
		String backClass = null;
		if(getArguments()!=null && getArguments().containsKey("veltatia.salewell.pages.WindowActivity.CLASS_KEY")){
			backClass = getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY");
		}
		
		if(backClass==null || backClass.equals("")){
			Bundle res = new Bundle();
			res.putBoolean(PARAMS_CONFIRM, true);
			
			Intent intent = new Intent();
			intent.putExtra("bundle", res);
			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();
			getActivity().overridePendingTransition(0, R.anim.goout_right);
		}else{
			Fragment fragment = ((WindowActivity) getActivity()).getFragment(backClass);
			
			Bundle args = new Bundle();
			args.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
			args.putBoolean(PARAMS_CONFIRM, true);
			((WindowFrameTop.OnWindowFrameTopActionListener) fragment).setResults(args);
			
			((WindowActivity) getActivity()).showFragment(fragment,true,getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
		}
	}
	@Override
	public void onDestroyView() {
		// Set before super so that the loader thread, the task and any pending callbacks stop
		// touching views that are being torn down.
		isDestroy = true;
		super.onDestroyView();
	}
	
	// interface
	@Override
	public void onBackClick() {
		if(isDestroy)return;

		closeShoftInputMode();
		
		String backClass = null;
		if(getArguments()!=null && getArguments().containsKey("veltatia.salewell.pages.WindowActivity.CLASS_KEY")){
			backClass = getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY");
		}
		
		if(backClass==null || backClass.equals("")){
			getActivity().finish();
			getActivity().overridePendingTransition(0, R.anim.goout_right);
		}else{
			Fragment fragment = ((WindowActivity) getActivity()).getFragment(backClass);
			((WindowActivity) getActivity()).showFragment(fragment,true,getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
		}
		
	}
	
	/**
	 * Checks the input in a fixed order, and only the first failing rule is reported. Name and
	 * contact are required and checked with validCodeIndectChar, and mobile is required and must
	 * pass validMobile. Optional fields are checked only when non-empty.
	 */
	private void confirm(){
		if(isDestroy)return;

		String mesg = null;
		String mobile = vMobile.getText().toString().trim();
		String qq = vQQ.getText().toString().trim();
		String bankno = vBankno.getText().toString().trim();
		String zipcode = vZipcode.getText().toString().trim();
		String address = vAddress.getText().toString().trim();
		String bank = vBank.getText().toString().trim();
		String account = vAccount.getText().toString().trim();
		String remark = vRemark.getText().toString().trim();
		
		if(vName.getText().toString().trim().equals("")){
			mesg = "请输入供应商名称";
		}else if(!ValidData.validCodeIndectChar(vName.getText().toString().trim())){
			mesg = "供应商名称不能输入特殊字符。";
		}else if(vContact.getText().toString().trim().equals("")){
			mesg = "请输入联系人";
		}else if(!ValidData.validCodeIndectChar(vContact.getText().toString().trim())){
			mesg = "联系人不能输入特殊字符。";
		}else if(mobile.equals("")){
			mesg = "请输入手机号码";
		}else if(!ValidData.validMobile(mobile)){
			mesg = "请输入正确的手机号码";
		}else if(!qq.equals("") && qq.length()<5){
			mesg = "请输入正确的QQ号，最少5位。";
		}else if(!zipcode.equals("") && zipcode.length() != 6){
			mesg = "请输入6位邮编";
		}else if((!bankno.equals("") && bankno.length()<16) || bankno.length()>24){
			mesg = "请输入正确的16-24位卡号";
		}else if(!address.equals("") && !ValidData.validCodeIndectChar(address)){
			mesg = "地址不能输入特殊字符";
		}else if(!bank.equals("") && !ValidData.validCodeIndectChar(bank)){
			mesg = "开户行不能输入特殊字符";
		}else if(!account.equals("") && !ValidData.validCodeIndectChar(account)){
			mesg = "户名不能输入特殊字符";
		}else if(!remark.equals("") && !ValidData.validCodeIndectChar(remark)){
			mesg = "备注不能输入特殊字符";
		}
		
		// Errors appear in a single-button prompt anchored on vMobile; no save is attempted.
		if(mesg!=null){
			mPrompt = new Prompt(getActivity(),vMobile)
			.setSureButton(getResources().getString(R.string.close),null)
			.setText(mesg)
			.show();
		}else{
			
			String confirm = "";
			if(getArguments()!=null && getArguments().containsKey(PARAMS_EDIT) && getArguments().getBoolean(PARAMS_EDIT)){
				confirm = "确认要修改供应商信息吗？";
			}else{
				confirm = "确认要新增供应商吗？";
			}
			
			mPrompt = new Prompt(getActivity(),vMobile)
			.setSureButton(getResources().getString(R.string.confirm),new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The loading overlay is shown before the task starts and is removed in
					// onPostExecute, or by removeLoading in Clicks.
					mLoading = new Loading(getActivity(),vMobile);
					mLoading.setText("正在保存");
					mLoading.show();
					new asyncTask().execute(ASYNCTASK_KEY_CONFIRM);
				}
			})
			.setCloseButton(getResources().getString(R.string.close),null)
			.setText(confirm)
			.show();
		}
		
	}
	/**
	 * Nothing happens on close; only confirm and finish lead to a save.
	 */
	@Override
	public void onCloseClick() {
		
	}
	@Override
	public void onConfirmClick() {
		confirm();
	}
	@Override
	public void onFinishClick() {
		confirm();
	}
	/**
	 * Writes the new or edit title into the shared top bar of the activity, based on the
	 * PARAMS_EDIT argument.
	 */
	@Override
	public void onTitle() {
		if(isDestroy)return;
		
		String title = "";
		if(getArguments()!=null && getArguments().containsKey(PARAMS_EDIT) && getArguments().getBoolean(PARAMS_EDIT)){
			title = getResources().getString(R.string.supplierEdit_title);
		}else{
			title = getResources().getString(R.string.supplierNew_title);
		}
		((TextView)getActivity().findViewById(R.id.windowTop_center)).setText(title);
	}
	@Override
	public String getClassName() {
		return TAG;
	}
	/**
	 * Ignores results passed back from other fragments.
	 */
	@Override
	public void setResults(Bundle bundle) {
	
	}
	
	
	//--------------------------------------------------------------------------
	// class
	//--------------------------------------------------------------------------
	// 异步线程
	private class asyncTask extends AsyncTask<Integer,Integer,Bundle>{
		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle bundle = new Bundle();
			
			bundle.putBoolean("result", true);
			// If the view is already destroyed, the bundle carries no "what", so onPostExecute
			// takes no branch.
			if(isDestroy)return bundle;
			
			switch(params[0]){
			case ASYNCTASK_KEY_CONFIRM:
				bundle.putInt("what", 1);
				ResultClass rc = null;
				if(getArguments()!=null && getArguments().containsKey(PARAMS_EDIT) && getArguments().getBoolean(PARAMS_EDIT)){
					rc = editSupplier();
				}else{
					rc = saveSupplier();
				}
				// Only the outcome and the message cross back to the UI thread; the ResultClass
				// itself is not kept.
				bundle.putBoolean("result", rc.result);
				bundle.putString("mesg", rc.mesg);
				break;
			}
		
			return bundle;
		}
		
        @Override  
        protected void onProgressUpdate(Integer... progress) {  
        }
        @Override
        protected void onPostExecute(Bundle res) {
			// Returns before removeLoading when destroyed, so nothing touches a view that is gone.
			if(isDestroy)return;
			removeLoading();
			
			int what = -1;
			if(res.containsKey("what")){
				what = res.getInt("what");
			}
			
			// A bundle without "what" gives -1, which matches no case.
			switch(what){
			case ASYNCTASK_KEY_CONFIRM:
				Boolean result = res.getBoolean("result");
				String mesg = res.getString("mesg");
				
				// On success, a tip shows the message and success() navigates away; on failure, a
				// prompt shows the message and the form stays open for another try.
				if(result){
					showTips(mesg);
					success();
				}else{
					mPrompt = new Prompt(getActivity(),vMobile)
					.setSureButton(getResources().getString(R.string.close),null)
					.setText(mesg)
					.show();
				}
				break;
			}
		}
	}
	// Clicks
	private class Clicks implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			if(isDestroy)return;
			
			removeLoading();
			
			switch(v.getId()){
			case R.id.supplierNew_mobile:
				vMobile.setText(vMobile.getText().toString().trim());
				Selection.selectAll(vMobile.getText());
				break;
			}
		}
		
	}
}
