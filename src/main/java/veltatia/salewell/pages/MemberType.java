/*
 * Lists member types read from the local database and lets the user edit one by tapping it, add
 * one with the new button, or delete one by long press. After the activity is created, the views
 * are bound, the progress overlay is shown and a message to mDelay starts mAsyncTask. That task
 * loads all rows in the background and hands them to data on the main thread, where Adapter draws
 * them. A delete posts the level to the server, removes the local row only after the server
 * succeeds, and then reloads through the same handler. Returning from the edit screen with
 * RESULT_OK also reloads, and each load or successful delete clears the CATEGORY cache in the sql
 * helper.
 */
package veltatia.salewell.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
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

import org.json.JSONException;
import org.json.JSONObject;

public class MemberType extends BasicFragment {
	private final String Tag = "MemberType";

	private RelativeLayout member_progress;
	/**
	 * Last HTTP response from the delete request: element 0 is compared with 0 to detect a failed
	 * connection, and element 1 is the body passed to JsonParser.
	 */
	private String[] result;
	private ListView listView;
	private Button membertype_new; //新加会员类型
	/**
	 * Shared between threads: doInBackground assigns it and onPostExecute reads it to report the
	 * outcome of a delete.
	 */
	private ResultClass rc;
	private Adapter adapter;

	private final int RequestUpdate = 1;
	private final int RequestNew = 2;

	/**
	 * Rows backing the list. It is null before the first load and after Destroy, and getCount
	 * treats null as zero rows.
	 */
	private List<ContentValues> data = null;

	/**
	 * Handler message code whose only effect is to start a load task.
	 */
	private final int MESSAGE = 9527;

	/**
	 * Passed as the first task parameter to select the work, and echoed back under "what" in the
	 * result Bundle so onPostExecute knows which branch to run.
	 */
	static final int ASYNCTASK_MESSAGE = 168;
	static final int ASYNCTASK_DELETE = 169;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.member_type,container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views must be bound first because mDelaySendMessge calls show(), which uses
		// member_progress.
		intitView();

		mDelaySendMessge(MESSAGE);



	}

	/**
	 * Any queued message with the same code is removed before sending, so repeated calls leave
	 * only one pending load.
	 */
	private void mDelaySendMessge(int what){
		show();
		if(mDelay != null){
			RemovemDelay(what);
			mDelay.sendEmptyMessage(what);
		}
	}

	private void RemovemDelay(int what){
		if(mDelay != null && mDelay.hasMessages(what)){
			mDelay.removeMessages(what);
		}
	}

	private void intitView(){
		// Views are looked up in the activity's hierarchy rather than the fragment's own root, so
		// these ids must be present there once the layout is inflated.
		member_progress=(RelativeLayout) getActivity().findViewById(R.id.member_progress);
		listView = (ListView)getActivity().findViewById(R.id.membertype_list);
		membertype_new = (Button) getActivity().findViewById(R.id.membertype_new);


		membertype_new.setOnClickListener(new Clicks());
		listView.setAdapter(initAdapter());


	}

	private void show(){
		member_progress.setVisibility(View.VISIBLE);
	}

	private void hide(){
		member_progress.setVisibility(View.GONE);
	}

	/**
	 * Runs on the task's background thread; the helper is closed before the rows are returned.
	 */
	private List<ContentValues> initData2(){

		DatabaseHelper dh = getDh();
		List<ContentValues> mList = veltatia.salewell.pages.sql.MemberType.QueryAll(dh.getDb());
		dbDestory(dh);
		logE("BasicFragment---initData2",mList.toString());
		return mList;
	}

	private String getPostParam(String act, String p, String sign){
		// The random r value makes each request body different.
		return "act=" + act + "&p=" + p + "&sign=" + sign + "&r=" + Math.random();
	}

	private Adapter initAdapter(){
		// The adapter is created once and reused, so later loads only need notifyDataSetChanged.
		if( adapter == null)	adapter = new Adapter(getActivity());
		return adapter;
	}
	private void adapterNotify(){
		if(adapter != null)	adapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a confirmed result from the edit or new screen reloads the list; a cancelled return
		// leaves it unchanged.
		if( ( requestCode == RequestUpdate || RequestNew == requestCode ) && resultCode==Activity.RESULT_OK ){
			//更新数据
			logE("MemberType","返回");
			new mAsyncTask().execute(ASYNCTASK_MESSAGE);
		}
	}

	public void Destroy(){
		if(data != null) {
			data.clear();
			data = null;
		}
		System.gc();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Destroy();
	}

	@SuppressLint("HandlerLeak")
	private Handler mDelay = new Handler (){
		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive after isDestroy is set are dropped, so no task starts for a
			// destroyed view.
			if(!isDestroy) switch (msg.what) {
			case MESSAGE:
				new mAsyncTask().execute(ASYNCTASK_MESSAGE);
				break;
			}
		}
	};

	private class mAsyncTask extends AsyncTask<Integer, Integer, Bundle> {

		/**
		 * Rows are parked here and assigned to data in onPostExecute, so data is changed only on
		 * the main thread that the adapter reads from.
		 */
		private List<ContentValues> mLoaded = null;

		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle bundle=new Bundle();
			if(!isDestroy){

				// Starts from success for the load case; the delete case replaces it with the
				// server outcome.
				rc = new ResultClass();
				rc.result = true;

				switch (params[0]) {
				case ASYNCTASK_MESSAGE:
					mLoaded = initData2();
					bundle.putInt("what", ASYNCTASK_MESSAGE);
					break;
				case ASYNCTASK_DELETE:
					rc = deleteMemberType(params[1]);
					bundle.putInt("what", ASYNCTASK_DELETE);
					break;
				}
			}
			// When isDestroy is set the Bundle has no "what" key, so onPostExecute only hides the
			// overlay.
			return bundle;
		}

		@Override
		protected void onPostExecute(Bundle result) {
			super.onPostExecute(result);
			hide();
			int res = 0;
			if(result.containsKey("what")) res = result.getInt("what");
			switch(res){
				case ASYNCTASK_MESSAGE:
					if(veltatia.salewell.pages.sql.MemberType.CATEGORY != null) {
						veltatia.salewell.pages.sql.MemberType.CATEGORY.clear();
						veltatia.salewell.pages.sql.MemberType.CATEGORY = null;
					}
					data = mLoaded;
					adapterNotify();
					break;
				case  ASYNCTASK_DELETE:
					if(!isDestroy)
					{
						removeLoading();
						if( rc.result)
						{
							if(veltatia.salewell.pages.sql.MemberType.CATEGORY != null) {
								veltatia.salewell.pages.sql.MemberType.CATEGORY.clear();
								veltatia.salewell.pages.sql.MemberType.CATEGORY = null;
							}
							showTips(rc.mesg);
							// The list is refreshed by reloading from the database rather than by
							// removing the row from data.
							mDelaySendMessge(MESSAGE);
							adapterNotify();
						}else{
							// On failure the list is left unchanged and the message is shown in a
							// dialog anchored to the new button.
							mPrompt = new Prompt(getActivity(),membertype_new).setSureButton(getResources().getString(R.string.confirm),null).setText(rc.mesg).show();

						}

					}
					break;
			}
		}
		
	}

	private class Adapter extends BaseAdapter{

		private Context context;

		public Adapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {

			// Rows are addressed only by position into data; getItem and getItemId are not used
			// for this.
			return data == null?0:data.size();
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
		public View getView(final int position, View convertView,
							ViewGroup parent) {
			ViewHolder vHolder;
			if(convertView == null){
				vHolder = new ViewHolder();

				convertView = LayoutInflater.from(context).inflate(R.layout.member_type_item, null);

				vHolder.mName = (TextView) convertView.findViewById(R.id.basic_name);
				vHolder.mDiscount = (TextView) convertView.findViewById(R.id.basic_discount);
				vHolder.mLevel = (TextView) convertView.findViewById(R.id.basic_level);
				vHolder.mZuidi = (TextView) convertView.findViewById(R.id.basic_zuidixiaofei);
				vHolder.mReturn = (TextView) convertView.findViewById(R.id.basic_return);
				vHolder.mLayout = (LinearLayout) convertView.findViewById(R.id.basic_item_layout);

				convertView.setTag(vHolder);
			}else{
				vHolder = (ViewHolder) convertView.getTag();
			}

			vHolder.mName.setText(data.get(position).getAsString("mt_name"));
			// mt_discount is stored as a fraction, so 0.85 shows as "85%". The product is rounded,
			// so 0.29 * 100, which is 28.999999999999996 in double, shows "29%".
			int discount=(int) Math.round(data.get(position).getAsDouble("mt_discount") * 100);

			vHolder.mDiscount.setText(discount + "%");
			vHolder.mLevel.setText(data.get(position).getAsInteger("mt_level") + "");
			// Formats with two decimals plus the currency sign, so 12.5 shows as "12.50元".
			vHolder.mZuidi.setText(new DecimalFormat("0.00").format(data.get(position).getAsDouble("mt_miniconsume")) + "元");//最低消费
			// Uses the same fraction-to-percent rounding as the discount, so 0.05 shows as "5%".
			int mt_return=(int) Math.round(data.get(position).getAsDouble("mt_return")*100);
			vHolder.mReturn.setText(mt_return + "%");

			vHolder.mLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens MemberTypeSetting with this row's values and the whole list, under
					// RequestUpdate so a confirmed return reloads.
					Intent intent = new Intent(getActivity(),WindowActivity.class);
					intent.putExtra("veltatia.salewell.pages.WindowActivity.CLASS_KEY","MemberTypeSetting");

					Bundle bundle = new Bundle();
					bundle.putString("name", data.get(position).getAsString("mt_name"));
					Log.e("cff", data.get(position).getAsDouble("mt_discount")+"");
					bundle.putDouble("discount",data.get(position).getAsDouble("mt_discount"));
					bundle.putString("level", data.get(position).getAsInteger("mt_level")+"");
					bundle.putDouble("miniconsume", data.get(position).getAsDouble("mt_miniconsume"));

					Log.e("cff","返利為:"+data.get(position).getAsDouble("mt_return"));
					bundle.putDouble("return", data.get(position).getAsDouble("mt_return"));

					// The cast succeeds only if data is an ArrayList at runtime.
					bundle.putParcelableArrayList("list", (ArrayList<ContentValues>) data);
					intent.putExtras(bundle);
					// The same Bundle is attached twice: merged into the extras and as the
					// PARAMETER extra.
					intent.putExtra("veltatia.salewell.pages.WindowActivity.PARAMETER", bundle);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivityForResult(intent, RequestUpdate);
					getActivity().overridePendingTransition(R.anim.goin_right, 0);
				}
			});
			vHolder.mLayout.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					mPrompt = new Prompt(getActivity(),membertype_new).
							setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
								@Override
								public void onClick(View paramView) {

									// The level is read when the user confirms, from whatever data
									// holds at that moment at this position.
									int level=data.get(position).getAsInteger("mt_level");

									mLoading = new Loading(getActivity(),membertype_new);
									mLoading.setText("正在删除");
									mLoading.show();

									// Two Integers are passed: the operation code and the level
									// that doInBackground reads as params[1].
									new mAsyncTask().execute(ASYNCTASK_DELETE,level);
								}
							}).setCloseButton(getResources().getString(R.string.close),null).
									setText(getResources().getString(R.string.member_delete_tips)).show();
					// Returning true consumes the long press, so the tap listener does not
					// also fire when the finger lifts.
					return true;
				}
			});
			return convertView;
		}
		
	}

      //删除会员类型
    private ResultClass deleteMemberType(int level){
    	// Runs on the background thread. It sends app, device and login details with the level and
    	// valid 0 under act chgMemberType, signed from the map, then deletes locally on success.
    	Log.e("cff","**deleteMemberType**");
    	
    	// Returns null when the fragment is gone, before any request is made.
    	if( isDestroy || getActivity() == null) return null;
    	Map<String,Object> map = new HashMap<String, Object>();
    	
    	int versioncode = Function.getVersionCode(getActivity());
		String versionname = Function.getVersionName(getActivity());
		Bundle userBundle = UserAuth.getLoginInfo();
		int merchantid = userBundle.getInt("merchantid");
		String oper = userBundle.getString("user");
		String mDeviceid = userBundle.getString("deviceid");
		int storeid = userBundle.getInt("storeid"); 
		
		
		map.put("appversion",versioncode + "_" + versionname);
		map.put("appos", "android_pad_snack");
		map.put("oper", oper);
		map.put("deviceid", mDeviceid);
		map.put("merchantid", merchantid);
		map.put("storeid", storeid);
		
		map.put("member", "");
		map.put("level", level);
		map.put("discount", "");
		map.put("miniconsume", "");
		map.put("reruen", "");
		map.put("valid", 0);
		
		logE("cff","deleteMember map = " + map);
		
		String act = "chgMemberType";
		
		String sign = Function.getSign(act, map);
		String temp = getPostParam(act, Function.getP(map), sign);
		
		result = HttpConnect.urlConnectPost(Ini._API_SERVER_CHAIN,temp);
		
		logE("cff","deleteMember result = " + Arrays.toString(result));
		
		ResultClass rc = new ResultClass();
		// A connection flag of 0 means no response body is available.
		if( Integer.valueOf(result[0]) == 0 ){
			rc.result=false;
			rc.mesg="删除会员类型失败(连接失败)";
		}else{
			Bundle http = JsonParser.parseHttpRes(result[1]);
			int state = http.getInt("state");
			// Any state other than 1 is a server-side failure, and an empty server message is
			// replaced with a generic format-error text.
			if( state != 1 ){
				rc.result = false;
				rc.mesg = http.getString("mesg");
				rc.mesg = (rc.mesg.equals("") ? "删除会员类型失败,数据格式错误.":rc.mesg);
			}else{
				Log.e("cff","deleteMember mesg = " + http.getString("mesg"));
				try {
					// On success the message is JSON; freshtime is kept when present, and a parse
					// error is only logged, so the local delete still runs.
					JSONObject obj = new JSONObject(http.getString("mesg"));
					if(obj.has("freshtime")) JsonFreshTime=obj.getString("freshtime");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				DatabaseHelper dh = getDh();
				// The local row is removed only after the server confirms, so a local failure
				// reports that the cloud delete succeeded but the local one did not.
				boolean r=MemberLocalDelete(dh.getDb(),level);
				dbDestory(dh);
				if(!r){
					rc.result=false;
					rc.mesg="云端删除会员类型成功，本地删除会员类型失败。";
				}else{
					rc.result = true;
					rc.mesg="删除会员类型成功";
				}
				
			}
		}
    	
		return rc;
    	
    }
    private boolean MemberLocalDelete(SQLiteDatabase db,int level){
    	return veltatia.salewell.pages.sql.MemberType.deleteMemberType(db,level);
    	
    }

    private static class ViewHolder{
    	TextView mName;
    	TextView mDiscount;
    	TextView mLevel;
    	TextView mReturn;
    	TextView mZuidi;
    	LinearLayout mLayout;
    	
    }

	/**
	 * Holds the freshtime from the last successful delete response; it stays empty until one
	 * arrives.
	 */
	private String JsonFreshTime="";

	private class Clicks implements View.OnClickListener{

		@Override
		public void onClick(View paramView) {
			// Only the new button is handled: it opens MemberTypeSetting with no row data under
			// RequestNew.
			switch(paramView.getId()){
			case R.id.membertype_new:
				logE(Tag,"___点点__");
				Intent intent = new Intent(getActivity(),WindowActivity.class);
				intent.putExtra("veltatia.salewell.pages.WindowActivity.CLASS_KEY", "MemberTypeSetting");
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivityForResult(intent,RequestNew);
				getActivity().overridePendingTransition(R.anim.goin_right, 0);
				break;
			}
		}

	}

}
