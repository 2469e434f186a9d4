/*
 * Screen for entering and saving a payment account: merchant id, user, password, an SMS code and
 * the app's own password. The get-code button checks the app password with the server on a worker
 * thread, then starts VeltatiaIntentService. A local broadcast brings the result back and stores
 * it in mCode. The finish button is limited to certain users; it checks every field against mCode,
 * then writes the account to the merchant store table and shared preferences. Afterwards the
 * fragment arguments decide where to go: back to another fragment in WindowActivity, or finish the
 * activity, optionally with RESULT_OK.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import veltatia.salewell.inc.Ini;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.HttpConnect;
import veltatia.salewell.libs.JsonParser;
import veltatia.salewell.libs.MD5;
import veltatia.salewell.libs.ValidData;
import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.lib.VeltatiaIntentService;
import veltatia.salewell.pages.lib.Loading;
import veltatia.salewell.pages.lib.PreferenceValues;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.sql.MerchantStore;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LeshuaSetting extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {

	
	
	/**
	 * 获取验证码
	 */
	public static final String GET_VALID_CODE_ACTION = "veltatia.salewell.pages.LeshuaSetting.GET_CODE_ACTION";
	/**
	 * Extra keys read by GetValidCodeReceiver: a status where 1 means the code was sent, and the
	 * code value itself.
	 */
	public static final String GET_VALID_CODE_STATUS = "veltatia.salewell.pages.LeshuaSetting.GET_CODE_STATUS";
	public static final String CODE_VALUE = "veltatia.salewell.pages.LeshuaSetting.CODE_VALUE";

	/*Action Result Variable*/
	public static String PARAMS_SETRESULT = "veltatia.salewell.pages.LeshuaSetting.SETRESULT";
	/**
	 * Extra set to true in the result intent whenever the boolean argument PARAMS_SETRESULT is
	 * true on exit.
	 */
	public static String PARAMS_RESULT = "veltatia.salewell.pages.LeshuaSetting.RESULT";

	private LinearLayout leshuasetting_layout;

	private EditText vLeshuaid, vLeshuaUser, vLeshuaPass, vLeshuaCode, vVeltatiaPass;
	private Button vSend;


	/**
	 * Merchant store row loaded in onResume; it stays null while the query returns null, so every
	 * resume tries the load again.
	 */
	private ContentValues mStore;
	private GetValidCodeReceiver mGetValidCodeReceiver = null;

	//是否由其他页面传入sales参数进入
	private boolean isState = false;

	/**
	 * Value of the "sales" argument; an empty string makes back and save behave as if no sales
	 * argument was given.
	 */
	private String cutClass;
	private Bundle bd = null;
	//返回前一页面的结果标志
	private boolean reslutFlag;

	//临时变量
	private String mCode;//验证码

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.leshua_setting, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initView();
		//接受数据
		bd = getArguments();

		//需要跳转
		if(bd != null && bd.containsKey("sales")){
			// A "sales" argument marks entry from another page: the layout is top-aligned and the
			// finish button is relabelled as save.
			reslutFlag = false;
			cutClass = bd.getString("sales");
			isState = true;

			updateLayout();

			onTitle();
			//修改为“保存”
			TextView vTitle = (TextView) getActivity().findViewById(R.id.windowTop_finish);
			vTitle.setText(getResources().getString(R.string.save));
		}
		UserAuth.validToLogin(getActivity());
		//registerBroadcast
		IntentFilter getCodeIntent = new IntentFilter(GET_VALID_CODE_ACTION);
		getCodeIntent.addCategory(Intent.CATEGORY_DEFAULT);
		mGetValidCodeReceiver = new GetValidCodeReceiver();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mGetValidCodeReceiver, getCodeIntent);
	}

	@Override
	public void onBackClick() {
		// Without a usable sales class the whole activity closes; otherwise control returns to the
		// previous fragment with no success flag.
		if(!isState || cutClass.equals("")){
			Boolean result = false;
			if(getArguments() != null && getArguments().containsKey(PARAMS_SETRESULT)){
				result = getArguments().getBoolean(PARAMS_SETRESULT);
			}
			//设置标志位
			if(result){
				Intent intent = new Intent();
				intent.putExtra(PARAMS_RESULT, true);
				getActivity().setResult(Activity.RESULT_OK,intent);
			}
			getActivity().finish();
			getActivity().overridePendingTransition(0, R.anim.goout_right);
		}else{
			reslutFlag = false;
			performBack(false);
		}

	}

	@Override
	public void onConfirmClick() {
	}

	@Override
	public void onFinishClick() {
		Bundle userInfo = UserAuth.getLoginInfo();
		logE("BasicFragment","onFinishClick loginInfo = " + userInfo);
		// Saving needs usertype 1 or one specific post value; any other user only gets a
		// no-permission prompt.
		if((userInfo.containsKey("usertype") && userInfo.getInt("usertype") == 1) || 
				(userInfo.containsKey("post") && userInfo.getString("post").equals("店长"))){
			save();
		}else{
			mPrompt = new Prompt(getActivity(), vSend)
					.setSureButton(getResources().getString(R.string.close), null)
					.setText(getResources().getString(R.string.leshuaSetting_no_permition))
					.show();
		}
	}

	@Override
	public void onCloseClick() {
	}

	@Override
	public String getClassName() {
		return "LeshuaSetting";
	}

	@Override
	public void onTitle() {
		if(!isDestroy){
			TextView vTitle = (TextView) getActivity().findViewById(R.id.windowTop_center);
			vTitle.setText(getResources().getString(R.string.title_activity_leshua_setting));
			vTitle.setVisibility(View.VISIBLE);		
		}
	}

	@Override
	public void setResults(Bundle bundle) {
	}

	private void initView() {
		leshuasetting_layout = (LinearLayout) getActivity().findViewById(R.id.leshuasetting_layout);
		vLeshuaid = (EditText) getActivity().findViewById(R.id.leshuaSetting_merchantid);
		vLeshuaUser = (EditText) getActivity().findViewById(R.id.leshuaSetting_user);
		vLeshuaPass = (EditText) getActivity().findViewById(R.id.leshuaSetting_pass);
		vLeshuaCode = (EditText) getActivity().findViewById(R.id.leshuaSetting_code);
		vVeltatiaPass = (EditText) getActivity().findViewById(R.id.leshuaSetting_lsalepass);
		vSend = (Button) getActivity().findViewById(R.id.leshuaSetting_getcode);

		vSend.setOnClickListener(new onClicks());
	}

	private void updateLayout() {
		leshuasetting_layout.setGravity(Gravity.TOP);
	}

	private void showLoding(String mesg) {
		if(null == mLoading){
			mLoading = new Loading(getActivity(), vSend);
		}
		mLoading.setText(mesg);
		mLoading.show();
	}

	private class onClicks implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.leshuaSetting_getcode:
				removeLoading();
				//验证乐售密码
				if(!validVeltatiaPass()){
					showTips(getResources().getString(R.string.leshuaSetting_error_lsalepass));
					return;
				}
				showLoding("正在发送手机验证码");
				// Captured on the UI thread so the worker can post its error prompt through this
				// activity.
				final Activity activity = getActivity();

				new Thread(){
					public void run() {
						int index = validIdentify();
						// 1 is the only success state; any other value, including 0 for a failed
						// request, is shown through getErrorTips.
						if(index == 1){
							getValidCode(activity);
						}else{
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Skips the prompt if the fragment was destroyed while the
									// request was in flight.
									if(!isDestroy){
										removeLoading();
										mPrompt = new Prompt(vSend.getContext(), vSend)
												.setSureButton(getResources().getString(R.string.close), null)
												.setText(getErrorTips(index))
												.show();
									}
								}
							});		
						}
					};
				}.start();
				break;
			}
		}
	}

	/** 是否获取到乐刷验证码 */
	private Boolean isGetLeshuaCode(){
		if(mCode != null && !mCode.equals("")){
			return true;
		}
		return false;
	}

	/** 验证乐售密码是否已填写 */
	private Boolean validVeltatiaPass(){
		int localVeltatiaPassLength = getVeltatiaPass().length();
		if(localVeltatiaPassLength <= 0){
			return false;
		}
		return true;
	}

	/** 向服务器验证乐售密码是否正确 */
	private int validIdentify(){
		// Stays 0 when the HTTP call fails or returns fewer than two parts, which getErrorTips
		// shows as the timeout message.
		int index = 0;
		Bundle b = UserAuth.getLoginInfo();
		int mid = b.getInt("merchantid");
		int sid = b.getInt("storeid");
		String user = "" + b.getString("user");
		String pass = MD5.md5(getVeltatiaPass());
		String loginKey = b.getString("loginkey");
		String serverip = b.getString("serverip");

		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("MERCHANTID",""+ mid));
		list.add(new BasicNameValuePair("STOREID",""+sid));
		list.add(new BasicNameValuePair("USER", user));
		list.add(new BasicNameValuePair("PASSWORD",pass));
		list.add(new BasicNameValuePair("SERVERIP",serverip));

		// SIGN is the MD5 of these fields in this fixed order plus the login key; the key itself
		// is never added as a parameter.
		String str = "USER=" + user + "&MERCHANTID=" + mid + "&STOREID=" + sid + "&PASSWORD=" + pass + "&KEY=" + loginKey;
		list.add(new BasicNameValuePair("SIGN", MD5.md5(str)));

		String[] response = HttpConnect.httpClientPost("" + Ini._API_AUTHORCODE_URL + "?act=chkpwd",list);
		logE("BasicFragment","validIdentify response = " + Arrays.toString(response));
		// response[0] equal to "1" marks a successful exchange and response[1] holds the JSON
		// body, whose state field becomes the result.
		if(response.length >= 2 && response[0].equals("1")){
			String data = response[1];
			Bundle _ds = JsonParser.parseHttpRes(data);
			if(_ds.getInt("state") == 1){
				index = _ds.getInt("state");
			}else{
				index = _ds.getInt("state");
			}
		}
		return index;
	}

	/** 获取手机验证码 */
	private void getValidCode(Activity activity){
		Intent mServiceIntent = new Intent(activity, VeltatiaIntentService.class);
		mServiceIntent.setAction(GET_VALID_CODE_ACTION);
		activity.startService(mServiceIntent);
	}

	
	/**
	 * A code without a case, e.g. 2, yields only the prefix with an empty reason.
	 */
	private String getErrorTips(int index){
		String errorStr = "";
		switch(index){
		case -1:
			errorStr = "数据库连接异常 (系统错误)";
			break;
		case -2:
			errorStr = "参数错误";
			break;
		case -4:
			errorStr = "账号未注册";
			break;
		case -3:
			errorStr = "过有效期";
			break;
		case -6:
			errorStr = "账户失效";
			break;
		case -5:
			errorStr = "密码错误";
			break;
		case 0:
			errorStr = "网络连接超时";
			break;
		case -8:
			errorStr = "店铺无效";
			break;
		case -7:
			errorStr = "签名验证错误";
			break;
		case -9:
			errorStr = "抱歉!老板没给您开通该权限";
			break;
		}
		errorStr = "乐售密码验证失败：" + errorStr;
		return errorStr;
	}

	//保存乐刷账号信息
	private void save(){
		// saveInfo always ends by throwing, so both success and failure messages arrive in the
		// catch; success is recognised by comparing the message with the save-success string.
		if(!isDestroy){
			try {
				validInput();
				saveInfo();
			} catch (Exception e) {
				showTips(e.getMessage());
				//如果进入乐刷绑定页面保存乐刷账号信息成功，则返回前一个页面
				if(e.getMessage().equals(getResources().getString(R.string.leshuaSetting_saveSucess))){
					//需要跳转（返回前一个页面）
					if(isState && !cutClass.equals("")){
						reslutFlag = true;
						performBack(true);
					}else if(getArguments() != null && getArguments().containsKey(PARAMS_SETRESULT) && getArguments().getBoolean(PARAMS_SETRESULT)){
						performBack(false);
					}
				}
			}
		}
		return;
	}

	/**
	 * isBack decides whether reslutFlag is passed to the target fragment under the "result" key.
	 */
	private void performBack(boolean isBack) {
		if(!isDestroy){
			closeShoftInputMode();
			//返回具体的页面
			String backClass = null;
			// A non-empty class key means the host is a WindowActivity that holds the target
			// fragment.
			if(getArguments() != null && getArguments().containsKey("veltatia.salewell.pages.WindowActivity.CLASS_KEY")){
				backClass = getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY");
			}
			//可以返回具体界面
			if(backClass != null && !backClass.equals("")){
				// The target must implement OnWindowFrameTopActionListener to receive the bundle.
				// The scroll view and finish text are restored before it is shown again under the
				// stored replace key.
				Fragment backFragment = ((WindowActivity)getActivity()).getFragment(backClass);
				Bundle bd = new Bundle();
				bd.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", getArguments().getString(
						"veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
				if(isBack){
					//返回标志
					bd.putBoolean("result",reslutFlag);
				}
				((ScrollView)getActivity().findViewById(R.id.presaleNew_scroll)).setVisibility(View.VISIBLE);
				((TextView)getActivity().findViewById(R.id.windowTop_finish)).setText(
						getResources().getString(R.string.finish));
				((WindowFrameTop.OnWindowFrameTopActionListener)backFragment).setResults(bd);
				((WindowActivity)getActivity()).showFragment(backFragment, true,
						getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
			}else{
				// Same exit as onBackClick: RESULT_OK with PARAMS_RESULT only when the
				// PARAMS_SETRESULT argument is true.
				Boolean result = false;
				if(getArguments() != null && getArguments().containsKey(PARAMS_SETRESULT)){
					result = getArguments().getBoolean(PARAMS_SETRESULT);
				}
				//设置标志位
				if(result){
					Intent intent = new Intent();
					intent.putExtra(PARAMS_RESULT, true);
					getActivity().setResult(Activity.RESULT_OK,intent);
				}
				getActivity().finish();
				getActivity().overridePendingTransition(0, R.anim.goout_right);
			}
		}
	}

	/** 验证输入是否合法 */
	private void validInput() throws Exception{
		// Checks run in this order and stop at the first failure, so a missing code is reported
		// before any field error; save shows the message as a tip.
		if(!isGetLeshuaCode()){
			throw new Exception(getResources().getString(R.string.leshuaSetting_getCodeError));
		}		
		if(!validLeshuaid()){
			throw new Exception(getResources().getString(R.string.leshuaSetting_idError));
		}		
		if(!validLeshuaUser()){
			throw new Exception(getResources().getString(R.string.leshuaSetting_userError));
		}
		if(!validLeshuaPass()){
			throw new Exception(getResources().getString(R.string.leshuaSetting_passError));
		}
		if(!validVeltatiaPass()){
			throw new Exception(getResources().getString(R.string.leshuaSetting_error_lsalepass));
		}
		if(!validLeshuaCode()){
			throw new Exception(getResources().getString(R.string.leshuaSetting_codeError));
		}
	}

	private Boolean validLeshuaid(){
		int localLeshuaidLength = getLeshuaid().length();
		if(localLeshuaidLength <= 0){
			return false;
		}
		return ValidData.validDigits(getLeshuaid());
	}

	private Boolean validLeshuaUser(){
		int localLeshuaUserLength = getLeshuaUser().length();
		if(localLeshuaUserLength <= 0){
			return false;
		}
		return ValidData.validIndectChar(getLeshuaUser());
	}

	private Boolean validLeshuaPass(){
		int localLeshuaPassLength = getLeshuaPass().length();
		if(localLeshuaPassLength <= 0){
			return false;
		}
		return ValidData.validIndectChar(getLeshuaPass());
	}

	private String getLeshuaid(){
		return vLeshuaid.getText().toString().trim();
	}

	private String getLeshuaUser(){
		return vLeshuaUser.getText().toString().trim();
	}

	private String getLeshuaPass(){
		return vLeshuaPass.getText().toString().trim();
	}

	private String getLeshuaCode(){
		return vLeshuaCode.getText().toString().trim();
	}

	/** 获取乐售密码 */
	private String getVeltatiaPass(){
		return vVeltatiaPass.getText().toString().trim();
	}

	/** 保存账号信息 */
	private void saveInfo() throws Exception{
		removeLoading();
		showLoding("正在保存乐刷账号信息");
		ContentValues cv = new ContentValues();
		// Columns of the merchant store row; the account password is stored only as its MD5 hash.
		cv.put("ms_paymeshid", getLeshuaid());
		//乐刷相关Key
		cv.put("ms_paykey", "LESHUA_PAY_KEY_PLACEHOLDER");
		cv.put("ms_payuser", getLeshuaUser());
		//密码使用MD5加密
		cv.put("ms_paypass", MD5.md5(getLeshuaPass()));

		String tips = null;
		DatabaseHelper dh = getDh();
		// On success the values are also cached, then the code and login-held account data are
		// cleared, so another save needs a new code.
		if(MerchantStore.update(dh.getDb(), cv)){
			//保存在SharedPreference
			savaInSharedPreference();
			//清空乐刷账户信息
			clearValue();			
			tips = getResources().getString(R.string.leshuaSetting_saveSucess);
		}else{
			tips = getResources().getString(R.string.leshuaSetting_saveError);
		}
		dbDestory(dh);
		removeLoading();
		// Thrown in both outcomes so that save can show the message and choose the navigation.
		throw new Exception(tips);
	}

	/** 缓存到SharedPreference */
	private void savaInSharedPreference(){
		// Fields are joined with ';' in the order id, key, user, password hash, e.g.
		// 123;key;bob;hash.
		String info = getLeshuaid() + ";" + "LESHUA_PAY_KEY_PLACEHOLDER" + ";" + getLeshuaUser() + ";" + MD5.md5(getLeshuaPass());
		PreferenceValues.setLeshuaAccount(getActivity().getApplicationContext(), info);
	}

	/** 验证手机接收的乐刷验证码 */
	private Boolean validLeshuaCode(){
		// The typed code is trimmed and must match mCode exactly; an empty or null mCode always
		// fails.
		if(!isGetLeshuaCode() || !mCode.equals(getLeshuaCode())){
			return false;
		}
		return true;
	}

	/** 接收手机验证码的发送结果 */
	private class GetValidCodeReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if(!isDestroy){
				removeLoading();
				// A missing status defaults to 0 and counts as a send failure; status 1 with an
				// empty code also counts as failure.
				int status = intent.getIntExtra(GET_VALID_CODE_STATUS, 0);
				switch(status){
				case 1:
					mCode = intent.getStringExtra(CODE_VALUE);
					if(isGetLeshuaCode()){
						showTips(getResources().getString(R.string.leshuaSetting_sendCodeSuccess));
					}else{
						showTips(getResources().getString(R.string.leshuaSetting_sendCodeError));
					}
					break;
				default:
					showTips(getResources().getString(R.string.leshuaSetting_sendCodeError));
					break;
				}
			}
		}
	}

	/** 清空验证码及乐刷信息 */
	private void clearValue(){
		mCode = "";
		UserAuth.cleanLeShuaInfo();
	}

	@Override
	public void onDestroy() {
		// Set first so the worker threads and the receiver stop touching views once their
		// isDestroy checks see it.
		isDestroy = true;
		if(bd != null){
			bd.clear();
		}
		if(null != mGetValidCodeReceiver){
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mGetValidCodeReceiver);
			mGetValidCodeReceiver = null;
		}
		if(mPrompt != null){
			mPrompt.dismiss();
		}
		if(null != mToast){
			mToast.cancel();
		}
		removeLoading();
		vLeshuaid = null;
		vLeshuaUser = null;
		vLeshuaPass = null;
		vLeshuaCode = null;
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Loads only once per successful query, off the UI thread because it reads the database.
		if (mStore == null) {
			initValue(getActivity());
		}
	}

	private void initValue(final Activity activity) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!isDestroy) {
					getLeshuaInfo();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!isDestroy) {
								// An empty row, used when the query finds nothing, leaves the
								// fields blank; the stored password is not filled back.
								if (mStore != null && mStore.size() > 0) {
									vLeshuaid.setText(mStore
											.getAsString("ms_paymeshid"));
									vLeshuaUser.setText(mStore
											.getAsString("ms_payuser"));
								}
							}
						}
					});
				}
			}
		}).start();
	}

	private void getLeshuaInfo() {
		DatabaseHelper dh = getDh();
		List<ContentValues> store = MerchantStore.query(dh.getDb());
		// The helper is released straight after the query; only the first row is kept.
		dbDestory(dh);
		if (store != null) {
			if (store.size() > 0) {
				mStore = store.get(0);
			} else {
				mStore = new ContentValues();
			}
		}
	}
}
