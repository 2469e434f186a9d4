/*
 * Lets a user add a new member type or edit an existing one, sending it to the chain API server
 * and then copying it into the local DT_MemberType table. The fragment runs in edit mode when
 * arguments are supplied (isFlag true, fields prefilled from that Bundle) and in add mode
 * otherwise. Pressing finish validates the form, shows a loading view and starts a ThredTask whose
 * worker thread calls update() or insetData(); each posts a signed request, keeps the server's
 * freshtime in freshTime and only then writes the local row through getContentValue(). The result
 * goes back to the UI thread, which on success clears MemberType.CATEGORY and closes the activity
 * with result -1, and on failure shows a prompt.
 */
package veltatia.salewell.pages;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Selection;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import veltatia.salewell.inc.Ini;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.HttpConnect;
import veltatia.salewell.libs.JsonParser;
import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.lib.Loading;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.sql.TableConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberTypeSetting extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener{
	
	private final String Tag = "MemberTypeSetting";
	
	
	public static int PAGE_WIDTH = 615;
	
	
	
	/**
	 * Tracks whether the notice image is currently shown; isNotice flips it on each click of the
	 * notice layout.
	 */
	private boolean boo = false;
	
	
	
	/**
	 * Job codes passed to ThredTask; they pick both the background work and the matching handling
	 * on the UI thread.
	 */
	private final int ASYNCTASK_UPDATE = 1;
	private final int ASYNCTASK_NEW = 2;
	private final int QUERY_LEVEL = 3;
	
	private ImageView notice;
	private Button basicInfo_notice;
	private LinearLayout basicInfo_notice_layout;
	
	private EditText basicinfo_et_level;			//会员等级
	private EditText basicinfo_et_consumption;		//最小消费
	private EditText basicinfo_et_rebate;			//会员返利	
	private EditText basicinfo_et_off;				//会员折扣	
	private EditText vMenmber_name;					//会员名字		
	
	/**
	 * Parcelable list taken from the arguments under "list" in edit mode; within this class it is
	 * only released, in Destroy().
	 */
	private ArrayList<ContentValues> list = null;
	
	/**
	 * Arguments of edit mode, null in add mode. update() and the local update read the original
	 * "level" from it, so it must stay set while a save runs.
	 */
	private Bundle IncomingBundle = null;
	
	/**
	 * Freshtime from the server, set only after a successful save; it is "" when the reply carried
	 * none or could not be parsed.
	 */
	private String freshTime = null;
	
	/**
	 * True when editing an existing member type, false when adding one; it decides validation,
	 * which request is sent and which columns are written locally.
	 */
	private boolean isFlag =false;
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.member_type_edit, container,false);
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loads member names from the local database on a worker thread; the UI-thread handler
		// does nothing for QUERY_LEVEL.
		new ThredTask(QUERY_LEVEL, null);
		initView();
		IncomingBundle = getArguments();
		if(IncomingBundle!=null){
			list = getArguments().getParcelableArrayList("list");
			initData(IncomingBundle);
			isFlag = true;
		}else{
			isFlag = false;
		}
		onTitle();
	}
	

	
	/**
	 * Creates the loading overlay only when none is active, so repeated taps do not stack
	 * overlays; the UI-thread callback removes it with removeLoading().
	 */
	private void showLoading(){
		if(mLoading==null){
			mLoading = new Loading(getActivity(),vMenmber_name);
			mLoading.setText("正在新增");
			mLoading.show();
		}
	}
	
	
	/**
	 * @todo 初始化 View
	 */
	private void initView(){
		vMenmber_name = (EditText)getActivity().findViewById(R.id.basic_window_name);
		basicinfo_et_off = (EditText)getActivity().findViewById(R.id.basicinfo_et_off);
		basicinfo_et_level = (EditText)getActivity().findViewById(R.id.basicinfo_et_level);
		basicinfo_et_consumption = (EditText)getActivity().findViewById(R.id.basicinfo_et_consumption);
		// The consumption and rebate fields select all their text on focus and again on click, so
		// typing replaces the old value.
		basicinfo_et_consumption.setSelectAllOnFocus(true);
		basicinfo_et_consumption.setOnClickListener(new Clicks());
		
		basicinfo_et_rebate = (EditText)getActivity().findViewById(R.id.basicinfo_et_rebate);
		basicinfo_et_rebate.setSelectAllOnFocus(true);
		basicinfo_et_rebate.setOnClickListener(new Clicks());
		
		basicInfo_notice = (Button)getActivity().findViewById(R.id.basicInfo_notice);
		notice = (ImageView)getActivity().findViewById(R.id.notice);
		basicInfo_notice_layout= (LinearLayout)getActivity().findViewById(R.id.basicInfo_notice_layout);
		
		basicinfo_et_off.setSelectAllOnFocus(true);
		
		vMenmber_name.setSelectAllOnFocus(true);
		// The notice image starts hidden, which matches boo being false.
		notice.setVisibility(View.GONE);
		
		basicinfo_et_off.setVisibility(View.VISIBLE);
		basicInfo_notice.setOnClickListener(new Clicks());
		basicInfo_notice_layout.setOnClickListener(new Clicks());
			
	}
	
	/**
	 * Rebate and discount arrive as fractions and are shown through getDecimalToPercent; the
	 * minimum spend is shown through formatDouble. A missing name or level shows as empty text,
	 * and a missing number reads as 0.0.
	 */
	private void initData(Bundle bd){
		vMenmber_name.setText(bd.getString("name", ""));
		basicinfo_et_level.setText(bd.getString("level", ""));
		basicinfo_et_consumption.setText(formatDouble(bd.getDouble("miniconsume")));
		basicinfo_et_rebate.setText(getDecimalToPercent(bd.getDouble("return"))+"");
		basicinfo_et_off.setText(getDecimalToPercent(bd.getDouble("discount"))+"");
	}
	
	

	
	private void showPrompt(String mesg){
		mPrompt = new Prompt(getActivity(), vMenmber_name)
		.setText(mesg)
		.setSureButton("确定", null)
		.show();
	}
	
	/**
	 * Runs on the worker thread. It posts chgMemberType keyed by the original level from the
	 * arguments, not by the level field. On state 1 it stores the freshtime and updates the local
	 * row; otherwise rc carries a failure message.
	 */
	private ResultClass update(){
		ResultClass rc = new ResultClass();
		rc.result = true;
		rc.mesg = "修改会员类型成功";
		Bundle b = UserAuth.getLoginInfo();
		int merchantid = b.getInt("merchantid");
		String oper = b.getString("user");
		String mDeviceid = b.getString("deviceid");
		int storeid = b.getInt("storeid");
		@SuppressWarnings("deprecation")
		int versioncode = Function.getVersionCode(getActivity());
		String versionname = Function.getVersionName(getActivity());
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("appversion", versioncode+"_"+versionname);
		map.put("appos", "android_pad_snack");
		map.put("oper", oper);
		map.put("deviceid", mDeviceid);
		map.put("merchantid", merchantid);
		map.put("storeid", storeid);
		map.put("member", getMemberName());
		map.put("level", IncomingBundle.getString("level"));
		map.put("miniconsume", getMiniconsume());
		Log.e("cff", getMiniconsume()+"");
		// The rebate is typed as a percent, so "5" becomes 0.05; an empty field reads as "0.00"
		// and gives 0.0.
		double r= Double.valueOf(getMemberRebate())/100;
		Log.e("cff", r+"");
		map.put("reruen", r);
		map.put("valid", 1);
		double dis = getPercentToDouble(getMemberDiscount());
		Log.e("cff", dis+"");
		Log.e("cff", IncomingBundle.getDouble("discount") +"");
		if(dis!=IncomingBundle.getDouble("discount")){
			Log.e("cff", "折扣为:"+dis);
			map.put("discount", dis);
		}else{
			map.put("discount", dis);
		}
		
		logE(Tag+"---map", map.toString());
		String act = "chgMemberType";
		String sign = Function.getSign(act,map);
		String temp = getPostParam(act, Function.getP(map), sign);
		// urlConnectPost returns a pair: index 0 is "0" when the connection failed, and index 1
		// holds the response body.
		String[] result = HttpConnect.urlConnectPost(Ini._API_SERVER_CHAIN,temp);
		Log.e("cff", ("服务器返回的result为:"+Arrays.toString(result)));
		Bundle b2 = JsonParser.parseHttpRes(result[1]);
		Log.d("cff", "bundle对象为:"+b2);
		
		if(Integer.valueOf(result[0])==0){
			rc.result = false ;
			rc.mesg = "修改会员类型失败(连接失败)";
		}else{
			Bundle http = JsonParser.parseHttpRes(result[1]);
			int state = http.getInt("state");
			if(state!=1){
				rc.result = false;
				rc.mesg = http.getString("mesg");
				// An empty server message is replaced with a fixed format-error text.
				rc.mesg = rc.mesg.equals("")?"修改会员类型失败,数据格式错误.":rc.mesg;
			}else{
				// On success mesg holds a JSON object; its freshtime is kept for the local row and
				// for TableConfig.
				freshTime = getJsonFreshTime(http.getString("mesg"));
				rc = updateDT_Discount(rc);
			}
		}
		
		return rc;
	}
	
	
	
	/**
	 * Worker-thread counterpart of update() for a new type. It posts addMemberType with the typed
	 * level and the minimum spend as raw text, and inserts the local row only after state 1.
	 */
	private ResultClass insetData(){
		ResultClass rc = new ResultClass();
		rc.result = true;
		rc.mesg = "新增会员类型成功";
		Bundle b = UserAuth.getLoginInfo();
		int merchantid = b.getInt("merchantid");
		String oper = b.getString("user");
		String mDeviceid = b.getString("deviceid");
		int storeid = b.getInt("storeid");
		@SuppressWarnings("deprecation")
		int versioncode = Function.getVersionCode(getActivity());
		String versionname = Function.getVersionName(getActivity());
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("appversion", versioncode+"_"+versionname);
		map.put("appos", "android_pad_snack");
		map.put("oper", oper);
		map.put("deviceid", mDeviceid);
		map.put("merchantid", merchantid);
		map.put("storeid", storeid);
		map.put("member", getMemberName());
		map.put("level", basicinfo_et_level.getText().toString().trim());
		Log.e("cff", basicinfo_et_level.getText().toString().trim()+"");
		map.put("miniconsume", basicinfo_et_consumption.getText().toString().trim());
		Log.e("cff", basicinfo_et_consumption.getText().toString().trim()+"");
		double r= Double.valueOf(getMemberRebate())/100;
		Log.e("cff", r+"");
		map.put("return", r);
		// The discount is typed as an integer percent that isValid has checked, so "85" is sent as
		// 0.85.
		double d= Double.valueOf(getMemberDiscount())/100;
		Log.e("cff", d+"");
		map.put("discount", d);
	
		logE(Tag+"---map", map.toString());
		String act = "addMemberType";
		String sign = Function.getSign(act,map);
		String temp = getPostParam(act, Function.getP(map), sign);
		String[] result = HttpConnect.urlConnectPost(Ini._API_SERVER_CHAIN,temp);
		Log.e("cff", Arrays.toString(result));
		Bundle b2 = JsonParser.parseHttpRes(result[1]);
		Log.d("cff", b2+"");
		
		if(Integer.valueOf(result[0])==0){
			rc.result = false ;
			rc.mesg = "新增会员类型失败(连接失败)";
		}else{
			Bundle http = JsonParser.parseHttpRes(result[1]);
			int state = http.getInt("state");
			if(state!=1){
				rc.result = false;
				rc.mesg = http.getString("mesg");
				rc.mesg = rc.mesg.equals("")?"新增会员类型失败,数据格式错误.":rc.mesg;
			}else{
				freshTime = getJsonFreshTime(http.getString("mesg"));
				rc = insetDT_MeberType(rc);
			}
		}
		
		return rc;
	}
	
	/**
	 * Reads member names through MemberType.queryMemberNames and then releases the helper with
	 * dbDestory; it runs on the QUERY_LEVEL worker thread.
	 */
	private void queryType(){
		DatabaseHelper dh = getDh();
		veltatia.salewell.pages.sql.MemberType.queryMemberNames(dh.getDb());
    	dbDestory(dh);
	}
	
	/**
	 * Form body for the chain API: act names the call, p carries the parameters from
	 * Function.getP, sign is computed over act and the map, and r adds a fresh random number to
	 * every body.
	 */
	private String getPostParam(String act, String p, String sign){
		return "act="+act+"&p="+p+"&sign="+sign+"&r="+Math.random();
	}
	
	/**
	 * Empty text counts as 0. Any other text is parsed with Double.valueOf, so input that is not a
	 * number throws NumberFormatException on the calling thread.
	 */
	private double getMiniconsume(){
		return basicinfo_et_consumption.getText().toString().trim().equals("")?0:Double.valueOf(basicinfo_et_consumption.getText().toString().trim());
	}
	

	
	
	private ResultClass updateDT_Discount(ResultClass rc){
		return updateDT_MeberType(rc);
	}

	
	/**
	 * Returns "" when the JSON has no non-null freshtime or fails to parse; getContentValue tests
	 * for "" before using the value.
	 */
	private String getJsonFreshTime(String json){
		String Time = "";
		try {
			JSONObject obj = new JSONObject(json);
			if(!obj.isNull("freshtime")){
				Time = obj.getString("freshtime");
				Log.d("MemberTypeSetting   JsonTime",Time);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return Time;
		
	}

	/**
	 * 在TableConfig 加 freshtime的数据
	 */
	private boolean insertTableConfig(SQLiteDatabase db,String TableName,int Merchantid,int Storeid,String FreshTime){
		ContentValues values = new ContentValues();
		values.put("tc_merchantid", Merchantid);
		values.put("tc_storeid", Storeid);
		values.put("tc_tablename", TableName);
		values.put("tc_valid", 1);
		values.put("tc_freshtime", FreshTime);
		// TableConfig.operation decides how the row is stored for this table name; its boolean is
		// returned, but getContentValue ignores it.
		boolean falg = TableConfig.operation(db,values,TableName);
		return falg;
	}
	
	
	/**
	 * Returns freshTime, first filling it with Function.getDateTime(0, null) when no value has
	 * been stored yet.
	 */
	private String getTimes(){
		if(freshTime==null) {
			freshTime = Function.getDateTime(0,null);
		}
		return freshTime;
	}
	
	private String getMemberName(){
		return vMenmber_name.getText().toString().trim();
	}
	private String getMemberLevel(){
		return basicinfo_et_level.getText().toString().trim();
	}
	private String getMemberDiscount(){
		return basicinfo_et_off.getText().toString().trim();
	}
	
	/**
	 * An empty rebate becomes "0.00", so the callers' Double.valueOf never receives an empty
	 * string.
	 */
	private String getMemberRebate(){
		return basicinfo_et_rebate.getText().toString().trim().equals("")?"0.00":basicinfo_et_rebate.getText().toString().trim();
	}
	
	
	/**
	 * Matches rows by the original level from the arguments, because the level field is locked in
	 * edit mode. If the update fails, the server copy still stands and the message reports only
	 * the local failure.
	 */
	private ResultClass updateDT_MeberType(ResultClass rc){
		DatabaseHelper dh = getDh();
		if(!dh.update("DT_MemberType", getContentValue(dh.getDb()), "mt_level = ?", new String[]{IncomingBundle.getString("level")})){
			rc.result = false;
			rc.mesg = "修改会员类型已经保存于云端，本地保存会员类型信息失败。";
		}
		dbDestory(dh);
		return rc;
	}
	
	
	/**
	 * Inserts the add-mode row; on failure the message says the server already holds the type but
	 * the local copy was not saved.
	 */
	private ResultClass insetDT_MeberType(ResultClass rc){
		DatabaseHelper dh = getDh();
		if(!veltatia.salewell.pages.sql.MemberType.insert(dh.getDb(), getContentValue(dh.getDb()))){
			rc.result = false;
			rc.mesg = "新增会员类型已经保存于云端，本地保存会员类型信息失败。";
		}
		dbDestory(dh);
		return rc;
	}
	
	
	
	/**
	 * Builds the DT_MemberType row. It must run after a successful server reply, because freshTime
	 * is dereferenced here and only that reply sets it. A non-empty freshtime is also recorded in
	 * TableConfig for the member type table while the values are built.
	 */
	private ContentValues getContentValue(SQLiteDatabase db){
		ContentValues values = new ContentValues();
		// Edit mode writes only the editable columns; level, store, merchant and add time keep
		// their stored values.
		if(isFlag){
			if(!freshTime.equals("")){
				values.put("mt_freshtime", freshTime);
				Bundle b = UserAuth.getLoginInfo();
				int Merchantid = b.getInt("merchantid");
				int storeid = b.getInt("storeid");
				insertTableConfig(db,veltatia.salewell.pages.sql.MemberType.getTableName(),Merchantid, storeid,freshTime);
			}
			values.put("mt_name", getMemberName());
			values.put("mt_operuser", UserAuth.getLoginInfo().getString("user"));
			values.put("mt_miniconsume", getMiniconsume());
			values.put("mt_discount",  getPercentToDouble(basicinfo_et_off.getText().toString().trim()));
			values.put("mt_return", Double.valueOf(getMemberRebate())/100);
		}else{
			if(!freshTime.equals("")){
				values.put("mt_freshtime", freshTime);
				Bundle b = UserAuth.getLoginInfo();
				int Merchantid = b.getInt("merchantid");
				int storeid = b.getInt("storeid");
				insertTableConfig(db,veltatia.salewell.pages.sql.MemberType.getTableName(),Merchantid ,storeid,freshTime);
			}
			Bundle bd = UserAuth.getLoginInfo();
			values.put("mt_storeid", bd.getInt("storeid"));
			values.put("mt_merchantid", bd.getInt("merchantid"));
			values.put("mt_addtime", Function.getDateTime(0, null));
			// Put a second time without a check, so an empty freshtime is still written as "".
			values.put("mt_freshtime", freshTime);
			values.put("mt_level", basicinfo_et_level.getText().toString().trim());
			values.put("mt_valid", 1);
			values.put("mt_name", getMemberName());
			values.put("mt_operuser", bd.getString("user"));
			values.put("mt_miniconsume", getMiniconsume());
			values.put("mt_return", Double.valueOf(getMemberRebate())/100);
			values.put("mt_discount", Double.valueOf(getMemberDiscount())/100);
			logE("++++++", values.toString());
		}
		return values;
	}
	
	
	/**
	 * Creating an instance starts the work at once and nothing keeps the object; once isDestroy is
	 * set, no thread is started.
	 */
	private class ThredTask{
		
		public ThredTask(final int what,final Bundle args){
			
			if(!isDestroy){
				new Thread(new Runnable(){
					public void run(){
						ResultClass rc = new ResultClass();
						rc.result = true;
						switch(what){
							case ASYNCTASK_UPDATE: rc = update(); break;
							case ASYNCTASK_NEW: rc = insetData(); break;
							// rc is null here; the QUERY_LEVEL case of the UI handler never reads
							// it.
							case QUERY_LEVEL: queryType() ;rc=null; break;
						}
						runOnUiThread(what,rc);
					}
				}).start();
			}
		}
		

		/**
		 * isDestroy is checked before posting and again on the UI thread, because the fragment can
		 * be destroyed while the Runnable waits.
		 */
		private void runOnUiThread(final int what,final ResultClass rc){
			if(!isDestroy){
				getActivity().runOnUiThread(new Runnable(){
					public void run(){
						if(!isDestroy){
							removeLoading();
							switch(what){
								case ASYNCTASK_UPDATE:
									if(rc.result){
										// Success empties MemberType.CATEGORY, the map
										// onFinishClick checks for duplicate levels, then shows
										// the message and closes the activity.
										veltatia.salewell.pages.sql.MemberType.CATEGORY.clear();
										showTips(rc.mesg);
										finishs();
									}else{
										// Failure keeps the page open and shows the message in a
										// prompt anchored to the discount field, with only a close
										// button.
										mPrompt = new Prompt(getActivity(), basicinfo_et_off)
										.setSureButton(getResources().getString(R.string.close), null)
										.setText(rc.mesg)
										.show();
									}
								break;
								case ASYNCTASK_NEW:
									if(rc.result){		
										veltatia.salewell.pages.sql.MemberType.CATEGORY.clear();
										showTips(rc.mesg);
										finishs();
									}else{
										mPrompt = new Prompt(getActivity(), basicinfo_et_off)
										.setSureButton(getResources().getString(R.string.close), null)
										.setText(rc.mesg)
										.show();
									}
								break;
								case QUERY_LEVEL:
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
	

	
	/**
	 * Click handler shared by the notice layout and the consumption and rebate fields; other ids
	 * fall through with no action.
	 */
	private class Clicks implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			switch(v.getId()){
				case R.id.basicInfo_notice_layout: isNotice(boo); break;
				case R.id.basicinfo_et_consumption:
					// Writes back the trimmed text and selects all of it, so a click replaces the
					// whole value.
					basicinfo_et_consumption.setText(basicinfo_et_consumption.getText().toString().trim());
					Selection.selectAll(basicinfo_et_consumption.getText());
				break;
				case R.id.basicinfo_et_rebate:
					basicinfo_et_rebate.setText(basicinfo_et_rebate.getText().toString().trim());
					Selection.selectAll(basicinfo_et_rebate.getText());
				break;
			}
			
		}
		
	}
	
	/**
	 * Shows or hides the notice image, swaps the arrow drawable between mm_up and mm_down, and
	 * records the new state in boo. View.setBackground needs API 16, hence the lint suppression.
	 */
	@SuppressLint("NewApi")
	private void isNotice(boolean isOpen){
		if(isOpen){
			notice.setVisibility(View.GONE);
			basicInfo_notice.setBackground(getResources().getDrawable(R.drawable.mm_down));
			boo =false;	
		}else{
			notice.setVisibility(View.VISIBLE);
			basicInfo_notice.setBackground(getResources().getDrawable(R.drawable.mm_up));
			boo =true;	
		}
	
	}
	
	
		
	/**
	 * Checks name, level and discount in that order and shows only the first problem as a tip. It
	 * returns true only when a request should be sent.
	 */
	private boolean isValid(){
		boolean z=false;
		String name	   = getMemberName();	
		if(name.equals("")){
			showTips("会员名称不能为空");
		}else if(getMemberLevel().equals("") || getMemberLevel()==null){
			showTips("会员等级不能为空");
		}else if(getMemberDiscount().equals("") || getMemberDiscount()==null){
			showTips("会员折扣不能为空");
		}else{
			int discount;
			try {
				// The discount must parse as an int: "85" passes, while "85.5" or "abc" shows the
				// 1–100 tip.
				discount = Integer.valueOf(getMemberDiscount());
			} catch (NumberFormatException e) {
				showTips("请输入正确的折扣，1~100之间的整数");
				return false;
			}
			if( discount<=0|| discount>100 ){
				showTips("请输入正确的折扣，1~100之间的整数");
			}else if(isFlag){ //修改会员类型
				// In edit mode it passes only when the name differs from the incoming "name", or
				// the entered integer differs from the incoming "discount" truncated to int;
				// otherwise a prompt says nothing changed.
				if(!IncomingBundle.getString("name").equals(name) || discount!=(int)IncomingBundle.getDouble("discount")){
					z=true;
				}else{
					showPrompt("没有修改，不能提交完成");
				}			
			}else{   //增加会员类型
				z=true;
			}
		}
		return z;		
		
	}
	
	@Override
	public String getClassName() {
		return null;
	}

	@Override
	public void setResults(Bundle bundle) {
		
	}



	/**
	 * Empties and drops the argument list; a second call does nothing because list is then null.
	 */
	public void Destroy(){
		if(list!=null){
			list.clear();
			list = null;
		}	
	}
	
	/**
	 * -1 is Activity.RESULT_OK; the activity finishes with no enter animation and the goout_right
	 * exit animation.
	 */
	private void finishs(){
		getActivity().setResult(-1);
		getActivity().finish();
		getActivity().overridePendingTransition(0,R.anim.goout_right);
	}
	

	@Override
	public void onBackClick() {
		 // Back also reports -1 to the caller, the same result a successful save reports.
		 finishs();
	}


	@Override
	public void onConfirmClick() {
		
	}

	@Override
	public void onFinishClick() {
		if(isValid()){
			String levelStr = basicinfo_et_level.getText().toString().trim();
			if(!isFlag){
				
				// Add mode only: the level text is compared with each CATEGORY key as a string, so
				// "3" matches key 3 but "03" does not, and a match stops the save.
				Iterator<Map.Entry<Integer, String>> iter = veltatia.salewell.pages.sql.MemberType.CATEGORY.entrySet().iterator(); 
				while(iter.hasNext()){ 
					Map.Entry<Integer, String> entry = iter.next(); 
					int val = entry.getKey(); 
					if(levelStr.equals(val+"")){
						showTips("该会员级别已存在!");
						return;
					}
				}
					
			}
			
			// The loading overlay is shown before the thread starts, and the UI-thread callback
			// removes it.
			showLoading();
			if(isFlag){
				
				new ThredTask(ASYNCTASK_UPDATE, null);
			}else{
				
				new ThredTask(ASYNCTASK_NEW, null);
			}
			
		}
		
	}


	@Override
	public void onCloseClick() {
		
	}


	@SuppressLint("NewApi")
	@Override
	public void onTitle() {
		// In edit mode the level field is made unfocusable and loses its background, because saves
		// look up the row by the original level.
		if(!isDestroy){
			if(isFlag){
					((TextView)getActivity().findViewById(R.id.windowTop_center)).setText(getResources().getString(R.string.member_lv_type_update));
					basicinfo_et_level.setFocusable(false);
					basicinfo_et_level.setBackground(null);
				
			}else{
					((TextView)getActivity().findViewById(R.id.windowTop_center)).setText(getResources().getString(R.string.member_lv_type_add));
				
			}
		}
	
	}

	
	
}
