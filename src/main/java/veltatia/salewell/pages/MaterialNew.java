/*
 * Runs a screen for adding a raw material: it fills the code and name fields from the fragment
 * arguments, lets the user pick a category and a unit through other fragments hosted by
 * WindowActivity, checks the input, then sends the material to the server's addRawMaterials action
 * on a background thread and stores the row locally once the server returns a code. Confirm opens
 * a prompt, which starts ThreadTask, which runs newMaterial, and runOnUiThread then calls success
 * or shows an error prompt. The isDestroy flag, set in onDestroyView, is checked at each of these
 * steps, so work still running after the view is gone does nothing further. Picks returned by the
 * selector fragments arrive through setResults, which keeps their ids in the views' tags.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import veltatia.salewell.inc.Ini;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.HttpConnect;
import veltatia.salewell.libs.JsonParser;
import veltatia.salewell.libs.ValidData;
import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.lib.Loading;
import veltatia.salewell.pages.lib.PageFunction;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.sql.MaterialDetail;
import veltatia.salewell.pages.sql.TradeConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class MaterialNew extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {
	public static final String TAG = "MaterialNew";
	
	/**
	 * Message code the delay handler turns into an INIT thread task.
	 */
	private static final int DELAYRUN_WHAT_INIT = 1;
	
	private static final int DELAYRUN_TIME_DEFAULT = 100;
	
	/**
	 * Keys given to ThreadTask: they choose both the background work and the UI branch that
	 * follows it; INIT has no work in either switch.
	 */
	private static final int ASYNCTASK_KEY_INIT = 1;
	
	private static final int ASYNCTASK_KEY_CONFIRM = 2;
	
	public static final int DIFF_MOST = 3;
	/**
	 * 传参，显示条码
	 */
	public static String PARAMS_PRODCODE = "veltatia.salewell.pages.MaterialNew.PRODCODE";

	public static String PARAMS_PRODNAME = "veltatia.salewell.pages.MaterialNew.PRODNAME";
	/**
	 * Key of the boolean that success puts in the result bundle.
	 */
	public static final String PARAMS_CONFIRM = "veltatia.salewell.pages.MaterialNew.CONFIRM";
	/**
	 * 原料等级名称
	 */
	public static String[] LEVELS_NAME = { "一级", "二级", "三级" };
	
	private EditText vMaterialCode;
	private EditText vMaterialName;
	private EditText vMaterialType;
	private EditText vPrice;
	private EditText vMaterialUnit;
	
	private List<ContentValues> mList;
	
	// 页面width
	public static int PAGE_WIDTH = 615;
	
	/**
	 * Watches the code field so input from a barcode scanner can be normalised.
	 */
	private TextWatcher mBarcodeWather;
	
	/**
	 * Code returned by the server for the new material; success passes it back to the caller.
	 */
	private String newBarcode="";
	/**
	 * Opaque string from SelectUnit, stored by setResults and handed to SelectUnit again on the
	 * next pick.
	 */
	private String units="";
	
	private void initDelay() {

		// Messages are dropped once isDestroy is set, so a delayed INIT never starts a thread for
		// a destroyed view.
		mDelay = new Handler() {
			public void handleMessage(Message msg) {
				if (!isDestroy) {
					switch (msg.what) {
					case DELAYRUN_WHAT_INIT:
						new ThreadTask(ASYNCTASK_KEY_INIT, null);
						break;

					default:
						break;
					}
				}
			}
		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.material_new, container, false);
		return view;
	
	}

	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Cleared here because onDestroyView sets it, and the view can be created again for the
		// same fragment.
		isDestroy = false;
		initDelay();
	
		// The views must be looked up before the arguments can be written into them.
		initView();
		
		if(getArguments()!=null){
			if (getArguments().containsKey(PARAMS_PRODCODE)) {
				
				vMaterialCode.setText(getArguments().getString(PARAMS_PRODCODE));
			}
			
			if (getArguments().containsKey(PARAMS_PRODNAME)) {
				vMaterialName.setText(getArguments().getString(PARAMS_PRODNAME));
			}
		}
		setDelayMessage(DELAYRUN_WHAT_INIT, DELAYRUN_TIME_DEFAULT);

	}

	

	private void initView() {
		// Views are found through the activity, not the inflated view, so the layout must already
		// be attached.
		vMaterialCode=(EditText) getActivity().findViewById(R.id.materialNew_productcode);
		vMaterialName=(EditText) getActivity().findViewById(R.id.materialNew_prodname);
		vMaterialType=(EditText) getActivity().findViewById(R.id.materialNew_producttype);
		vPrice=(EditText) getActivity().findViewById(R.id.materialNew_Price);
		vPrice.setSelectAllOnFocus(true);
		vPrice.setOnClickListener(new Clicks());
		vMaterialUnit=(EditText) getActivity().findViewById(R.id.materialNew_unit);
		
		vMaterialType.setOnClickListener(new Clicks());
		
		vMaterialUnit.setOnClickListener(new Clicks());
		iosBarcodeListener();
		onTitle();
		
		
	}
	private void iosBarcodeListener() {
		// 监听扫描枪输入
		mBarcodeWather = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// A scanner ends its input with a line break, so text that changes when trimmed
				// counts as a scan: "6901234\n" becomes "6901234", is passed through
				// PageFunction.getAllBarcode, and is fully selected so the next scan replaces it.
				// setText re-enters this watcher, but text that is already trimmed and has no line
				// breaks fails the inequality check, which stops the recursion.
				String prod = s+"";
				
				String dest = prod+"";
				dest = dest.trim();
				dest = dest.replace("\n", "");
				dest = dest.replace("\r", "");
				// Typed text with no surrounding whitespace or line breaks is left as it is.
				if(!dest.isEmpty() && !prod.equals(dest)){
					dest = PageFunction.getAllBarcode(dest);
					vMaterialCode.setText(dest);
					Selection.selectAll(vMaterialCode.getText());
					closeShoftInputMode();
				}

			}
		};
		vMaterialCode.addTextChangedListener(mBarcodeWather);
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent data) {

	}
	
	
	/**
	 * Saves the server-confirmed row locally. A server freshtime is used for both the fresh and
	 * the add time; without one, only the add time is set, from the local clock. rc changes only
	 * on failure. cv is cleared afterwards, so callers must not read it again.
	 */
	private ResultClass insertRow(ResultClass rc,ContentValues cv,String prodcode,String freshtime){
		DatabaseHelper dh = getDh();
		if(freshtime!=null){
			cv.put("md_freshtime", freshtime);
			cv.put("md_addtime", freshtime);
		}else{
			cv.put("md_addtime",Function.getDateTime(0,null));
		}
		// insert material detail
		if (!MaterialDetail.insert(dh.getDb(), cv)) {
			rc.result = false;
			rc.mesg ="新增原料已经保存于云端，本地保存原料信息失败。";
		}

		dbDestory(dh);
		cv.clear();
		
		return rc;
	}
	
	/**
	 * Runs on the ThreadTask thread and blocks on the HTTP request. It returns success only after
	 * both the server call and the local insert succeed.
	 */
	private ResultClass newMaterial() {
		ResultClass rc = new ResultClass();
		rc.result = true;
		rc.mesg = "新增原料成功";
		Bundle bLoginInfo = UserAuth.getLoginInfo();
		JSONObject jsonObject = new JSONObject();
		String json = null;
		int versioncode = Function.getVersionCode(getActivity());
		String versionname = Function.getVersionName(getActivity());

		String barcode = vMaterialCode.getText().toString().trim();
		// An empty code field selects the YES mode and sends an empty code; either way, the code
		// stored locally is the one the server returns.
		int diyprodcode = TradeConfig.VALUE_DIV_BARCODE_NO;
		if (TextUtils.isEmpty(barcode)) {
			diyprodcode = TradeConfig.VALUE_DIV_BARCODE_YES;
		}

		// new material
		ContentValues cv = MaterialDetail.getInsertColumn();
		cv.put("md_merchantid", bLoginInfo.getInt("merchantid"));
		cv.put("md_storeid", bLoginInfo.getInt("storeid"));
		// The tag holds the id written by setResults; 0 means nothing was picked.
		cv.put("md_materialtype", vMaterialType.getTag() != null ? (Integer)vMaterialType.getTag() : 0);
		cv.put("md_materialname", vMaterialName.getText().toString().trim());
		cv.put("md_materialcode", diyprodcode != TradeConfig.VALUE_DIV_BARCODE_NO ? "" : barcode);
		cv.put("md_unit", vMaterialUnit.getTag() != null ? (Integer)vMaterialUnit.getTag() : 0);
		cv.put("md_sellprice", getDoubleFixPrice());
		cv.put("md_discount", 1);
		cv.put("md_gift", 0);
		cv.put("md_cheaptype", 0);
		cv.put("md_describe", "");
		cv.put("md_memo", "");
		cv.put("md_sales", 1);
		cv.put("md_keywords", 0);
		cv.put("md_valid", 1);
		

		// The request fields are read back from cv so the server and the local row get the same
		// values.
		try {
			jsonObject.put("appversion", versioncode + "_" + versionname);
			jsonObject.put("appos", "android_pad_snack");
			jsonObject.put("oper", bLoginInfo.getString("user"));
			jsonObject.put("deviceid", bLoginInfo.getString("deviceid"));
			jsonObject.put("merchantid", bLoginInfo.getInt("merchantid"));
			jsonObject.put("storeid", bLoginInfo.getInt("storeid"));
			jsonObject.put("materialname", cv.getAsString("md_materialname"));
			jsonObject.put("materialcode", cv.getAsString("md_materialcode"));
			jsonObject.put("materialtype", cv.getAsInteger("md_materialtype"));
			jsonObject.put("unit", cv.getAsInteger("md_unit"));
			jsonObject.put("costprice",0);
			jsonObject.put("sellprice", cv.getAsDouble("md_sellprice"));
			json = jsonObject.toString();
			Log.e("cff", "newProduct json = " + json);
		} catch (JSONException e) {
			e.printStackTrace();
			json = null;
		}

		if (json != null) {
			String action = "addRawMaterials";
			// The signature is computed over the plain JSON before URL encoding.
			String sign = Function.getSign(action, json);
			try {
				json = URLEncoder.encode(json, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String url = Function.getHttpGetUrl(action, Ini._API_SERVER_CHAIN, json, sign);
			// result[0] is the connection status, where 1 means success, and result[1] is the
			// response body.
			String[] result = HttpConnect.httpClientGet(url);
			Log.e("cff", "newMaterial result = " + Arrays.toString(result));

			// If the screen closed during the request, the local insert is skipped; the UI step
			// also checks isDestroy, so the returned rc is not shown.
			if (isDestroy) {
				return rc;
			}

			Bundle b = JsonParser.parseHttpRes(result[1]);
			Log.e(TAG, "newProduct b = " + b);
			if (Integer.valueOf(result[0]) != 1) {
				rc.result = false;
				rc.mesg = "新增原料失败(连接失败)";
				
			} else {
				Bundle b2 = JsonParser.parseHttpRes(result[1]);
				int state = b2.getInt("state");
				// A state other than 1 is a server rejection; its message is shown, or a default
				// text when the message is empty.
				if (state != 1) {
					rc.result = false;
					rc.mesg = b2.getString("mesg");
					rc.mesg = rc.mesg.equals("") ? "新增原料失败,数据格式错误." : rc.mesg;
				} else {
					newBarcode = "";
					String freshtime = null;
					try {
						// On success, mesg holds a JSON object with MD_MATERIALCODE and an
						// optional freshtime; a parse error leaves the code empty, which is
						// reported as failure.
						JSONObject jsonObj = new JSONObject(b2.getString("mesg"));
						newBarcode = jsonObj.getString("MD_MATERIALCODE");
						freshtime = jsonObj.optString("freshtime", null);
					} catch (JSONException e1) {
						e1.printStackTrace();
						newBarcode = "";
					}
					cv.put("md_materialcode", newBarcode);
					if (!newBarcode.equals(""))
					{
						
						rc=insertRow(rc, cv, newBarcode, freshtime);
						
					} else {
						rc.result = false;
						rc.mesg = "新增原料失败。";
					}
				}
			}
		} else {
			rc.result = false;
			rc.mesg = "新增原料失败(数据解析异常)";
		}
		return rc;
	}
	public String getPrice() {
		return vPrice.getText().toString().trim();
    }
	/**
	 * Returns the result to the caller. When the arguments name a caller in CLASS_KEY, that
	 * fragment gets the bundle through setResults and is shown again. Otherwise the bundle goes
	 * into the activity result under "bundle" and the activity finishes.
	 */
	private void success() {
		if(!isDestroy) {
			
			closeShoftInputMode();
			String back = null;
			if(getArguments()!=null&&getArguments().containsKey("veltatia.salewell.pages.WindowActivity.CLASS_KEY")){
				back = getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY");
			}
			Bundle b = new Bundle();
			b.putBoolean(PARAMS_CONFIRM, true);
			b.putString(PARAMS_PRODCODE, newBarcode);
		
			if(back!=null&&!back.equals("")){
				
				Fragment fragment = ((WindowActivity)getActivity()).getFragment(back);
				b.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
				((WindowFrameTop.OnWindowFrameTopActionListener)fragment).setResults(b);
				((WindowActivity)getActivity()).showFragment(fragment, true,getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
			}else{
				Intent intent = new Intent();
				intent.putExtra("bundle", b);
				// set the result
				getActivity().setResult(Activity.RESULT_OK, intent);
				getActivity().finish();
				getActivity().overridePendingTransition(0, R.anim.goout_right);
			}
		}
	}

	private class Clicks implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			// Any loading overlay is removed before handling the click.
			if(!isDestroy){
				removeLoading();
				switch (v.getId()) {
				case R.id.materialNew_producttype:
					closeShoftInputMode();
					goSelectCategory();
					break;
				case R.id.materialNew_unit:
					closeShoftInputMode();
					goSelectUnit();
					break;
				case R.id.materialNew_Price:
					// Rewrites the price as its trimmed text and selects all of it, so typing
					// replaces the old value.
					vPrice.setText(getPrice());
					Selection.selectAll(vPrice.getText());
					break;
				
				default:
					break;
				}
			}
			
		}

	}
	
	/**
	 * CLASS_KEY lets SelectUnit find this fragment again, and CLASS_REPLACE_KEY tells setResults
	 * which picker answered; the current name, id and units are passed so the picker can show the
	 * current choice.
	 */
	private void goSelectUnit(){
		//原料单位
		Bundle b = new Bundle();
		b.putString("veltatia.salewell.pages.WindowActivity.CLASS_KEY", getClassName());
		b.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", "SelectUnit");
		b.putString("veltatia.salewell.pages.SelectUnit.NAME", vMaterialUnit.getText().toString());
		b.putInt("veltatia.salewell.pages.SelectUnit.ID", vMaterialUnit.getTag() != null ? (Integer)vMaterialUnit.getTag() : 0);
		b.putString("veltatia.salewell.pages.SelectUnit.TAG", units);
		Fragment fragment = new SelectUnit();
		fragment.setArguments(b);
		((WindowActivity) getActivity()).showFragment(fragment, false);
	}
	
	private void goSelectCategory() {
		Bundle b = new Bundle();
		b.putString("veltatia.salewell.pages.WindowActivity.CLASS_KEY", getClassName());
		b.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", "SelectMaterialCategory");
		// The current category is passed only when one was picked earlier.
		if (vMaterialType.getTag() != null) {
			b.putString("mt_name", vMaterialType.getText().toString().trim());
			b.putInt("mt_typeid", Integer.valueOf(vMaterialType.getTag().toString()));

		}
		Fragment fragment = new SelectMaterialCategory();
		fragment.setArguments(b);
		((WindowActivity) getActivity()).showFragment(fragment, false);
	}


	//当页面销毁需要执行
	@Override
	public void onDestroyView() {
		// Set before super so running threads and pending handlers stop at their next check.
		isDestroy = true;
		if(mList!=null){
			mList.clear();
		}
		super.onDestroyView();
	}
	
	@Override
	public void onBackClick() {
		
		if(!isDestroy) {
			closeShoftInputMode();
			String back = null;
			if(getArguments()!=null&&getArguments().containsKey("veltatia.salewell.pages.WindowActivity.CLASS_KEY")){
				back = getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY");
			}
			if(back!=null&&!back.equals("")){
				Fragment fragment = ((WindowActivity)getActivity()).getFragment(back);
				((WindowActivity)getActivity()).showFragment(fragment, true,getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
	
			}else{
				getActivity().finish();
				getActivity().overridePendingTransition(0, R.anim.goout_right);
			}
		}
	}
	public String getFixPrice() {
		return vPrice.getText().toString().trim();
    }
	/**
	 * Converts the price text for saving: "12.5" gives 12.5, while empty or invalid text gives 0.
	 */
	public double getDoubleFixPrice() {
		String fixprice = getFixPrice();
		return ValidData.validPrice(fixprice) ? Double.valueOf("" + fixprice) : 0;
    }
	/**
	 * Checks in order: empty name, special characters in the name, then a non-empty invalid price.
	 * An empty price is allowed and is saved as 0. When the input passes, the save starts only
	 * after the user confirms the prompt.
	 */
	private void confirm() {
		if(!isDestroy) {
			String mesg = null;
			if(vMaterialName.getText().toString().trim().equals(""))
				mesg = "请输入原料名称";
			else if(!ValidData.validCodeIndectChar(vMaterialName.getText().toString().trim())){
				mesg = "原料名称不能输入特殊字符。";
			}else if(!getFixPrice().equals("") && !ValidData.validPrice(getFixPrice())){
				mesg = getResources().getString(R.string.productEdit_error_saleprice);
			}
			
			if(mesg!=null) {
				mPrompt = new Prompt(getActivity(), vMaterialName).setSureButton(getResources().getString(R.string.confirm), null).setText(mesg).show();
			}else{
				mPrompt = new Prompt(getActivity(), vMaterialName)
				.setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						mLoading = new Loading(getActivity(), vMaterialName);
						mLoading.setText("正在新增");
						mLoading.show();
						
						new ThreadTask(ASYNCTASK_KEY_CONFIRM, null);
					}
				})
				.setCloseButton(getResources().getString(R.string.cancel), null)
				.setText( "请确认是否要新增原料?")
				.show();
			}
		}
	}

	@Override
	public void onConfirmClick() {
		confirm();
	}

	@Override
	public void onFinishClick() {
		confirm();
	}

	@Override
	public void onCloseClick() {
	
	}

	@Override
	public void onTitle() {
		if(!isDestroy) {
			TextView v = ((TextView)getActivity().findViewById(R.id.windowTop_center));
			v.setText(getResources().getString(R.string.materialNew_title));
		}
	}

	@Override
	public String getClassName() {
		return TAG;
	}

	@Override
	public void setResults(Bundle b) {
		if(!isDestroy) {
			String type = b.getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY");
			if(type.equals("SelectMaterialCategory")){
				if(b.containsKey("mt_name")){
					Log.e("名",b.getString("mt_name"));
					Log.e("id",b.getInt("mt_typeid")+"");
					vMaterialType.setText(b.getString("mt_name"));
					vMaterialType.setTag(b.getInt("mt_typeid"));
				}
			} else if (type.equals("SelectTradTemplate")) {
		
			}
			else if(type.equals("SelectUnit")){
				vMaterialUnit.setTag(b.getInt("veltatia.salewell.pages.SelectUnit.ID"));
				vMaterialUnit.setText(b.getString("veltatia.salewell.pages.SelectUnit.NAME"));
				units=b.getString("veltatia.salewell.pages.SelectUnit.TAG");
			}
			
		}
		
	}
	
	/**
	 * The constructor starts the thread itself, so callers create the object only for its side
	 * effect.
	 */
	private class ThreadTask {
		public ThreadTask(final int what, final Bundle args) {
			if(!isDestroy) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						if(!isDestroy) {
							ResultClass rc = new ResultClass();
							rc.result = true;
							switch (what) {
							case ASYNCTASK_KEY_CONFIRM:
								rc = newMaterial();
								break;
								
							default:
								break;
							}
							// The result is always posted, even for INIT, whose rc stays at its
							// default success.
							runOnUiThread(what, rc);
						}
					}
				}).start();
			}
		}
		
		/**
		 * isDestroy is checked again inside the posted Runnable, because the view can be destroyed
		 * between posting and running.
		 */
		private void runOnUiThread(final int what, final ResultClass rc) {
			if(!isDestroy) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(!isDestroy) {
							removeLoading();
							switch (what) {
							case ASYNCTASK_KEY_CONFIRM:
								if(rc.result)
								{
									// Shows the success message, then returns to the caller.
									showTips(rc.mesg);
									success();
								}else{
									mPrompt = new Prompt(getActivity(), vMaterialName).setSureButton(getResources().getString(R.string.close), null).setText(rc.mesg).show();
								}
								
								break;
							case ASYNCTASK_KEY_INIT:
								
								break;

							default:
								break;
							}
						}
					}
				});
			}
		}
	}
}
