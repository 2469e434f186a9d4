/*
 * Lets the user pick a job post from a list loaded from the server, and lets a user whose login
 * type is 1 add a new post, which is saved on the server and in a local roles table. When the
 * activity is created, the views are built, the progress overlay is shown, and an OperatePost
 * thread runs the list query. Each background request puts its outcome in a ResultClass and sends
 * it to the mDelay handler, which hides the progress, then either parses the list or shows the
 * message, and refreshes the adapter. The chosen row is held in the list view's tag, tempPost and
 * tempPostId, which the row clicks, initSelectPosition and the add path all update. Finishing
 * hands the name and id back to a named fragment through setResults, or to the calling activity as
 * a result Intent.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import veltatia.salewell.inc.Ini;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.HttpConnect;
import veltatia.salewell.libs.JsonParser;
import veltatia.salewell.libs.ValidData;
import veltatia.salewell.pages.WindowFrameTop.OnWindowFrameTopActionListener;
import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.lib.Loading;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.sql.RolesConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：选择职位
 */
public class SelectPosts extends BasicFragment implements OnWindowFrameTopActionListener, OnClickListener{
	public static final String TAG = "SelectPosts";
	/**
	 * Key under which finish puts the result bundle in the Intent extras when no target fragment
	 * class is given.
	 */
	public static final String PARAMS = "veltatia.salewell.pages.SelectPosts.PARAMS";
	/**职位名称**/
	public static final String PARAMS_NAME = "veltatia.salewell.pages.SelectPosts.POST_NAME";
	/**职位key**/
	public static final String PARAMS_KEY = "veltatia.salewell.pages.SelectPosts.POST_KEY";
	/**店铺ID，可重置登录信息中的店铺**/
	public static final String PARAMS_STORE_ID = "veltatia.salewell.pages.SelectPosts.STORE_ID";
	/**当前职位**/
	public static final String SELECTED_POST = "selectedPost";
	/**
	 * Parallel to mIdData: index i in both lists is the same post, so every insert must touch both
	 * lists at the same index.
	 */
	private List<String> data;//数据data 
	private List<Integer> mIdData;//对应职位列表ID
	private ListView selectPosts_list; //列表
	private RelativeLayout selectPosts_progress;//等待动画
	/**
	 * An empty string means nothing is selected yet; onFinishClick refuses to finish in that
	 * state.
	 */
	private String tempPost = ""; //临时职位
	private int tempPostId = 0; //临时职位ID
	private SelectPostListAdapter adapter;//列表适配器
	public static String parentFragment="";
	private EditText selectPosts_name;
	private Button selectPosts_new;
	public static int PAGE_WIDTH = 615;
	/**
	 * These two codes serve both as the OperatePost state and as Message.what, so the thread and
	 * the handler agree on which reply is which.
	 */
	private final int ADD_POST = 0;//新增职位 
	private final int QUERY_POST_LIST = 1;//查询职位列表 
	
	private DatabaseHelper dh = null;
	 
	/**
	 * Stays at its previous value (initially -1) when jsonRoleid cannot parse the add reply, and
	 * that value is what gets written locally.
	 */
	private int rc_roleid = -1;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.select_posts,container, false);
	}
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy=false;
		UserAuth.validToLogin(getActivity());
		initHandle();
		initView();
		show();
		// The network call runs off the UI thread; its result reaches the views only through
		// mDelay.
		new OperatePost(QUERY_POST_LIST).start();
	}
	 
	private void initHandle() {
		//移除等待动画，隐藏进度条，当前页面
		mDelay = new Handler(){
			public void handleMessage(android.os.Message msg) {
				// Replies that arrive after onDestroyView are dropped, because the views they
				// would touch may be gone.
				if(!isDestroy){
					removeLoading();
					hide();
					ResultClass rc;
					switch(msg.what){
						case ADD_POST:
							rc = (ResultClass) msg.obj;
							if(rc.result){
								 selectPosts_name.setText("");
								 notifyAdapter();
							}else showPrompt(rc.mesg);
							break;
							
						case QUERY_POST_LIST:
							rc = (ResultClass) msg.obj;
							if(rc.result){
								// The list is parsed first, then the preselected name from the
								// arguments is applied again, since the call in initView ran while
								// data was still empty.
								QueryListJson(rc.mesg);
								initSelectPosition(getArguments().getString(SELECTED_POST));
								notifyAdapter();
							}else showPrompt(rc.mesg);
							break;
					}
				}
			}
		};
	}
	
	 /** 解析职位角色 */
	 private void jsonRoleid(String json) {
		try {
			JSONObject jsBody = new JSONObject(json);
			// On a successful add, the server's mesg is expected to be a JSON object string that
			// carries the new rc_roleid.
			rc_roleid = jsBody.getInt("rc_roleid");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	 } 
		
	/** 查询列表JSON解析*/
	private void QueryListJson(String json) {
		// Parsed entries are appended to whatever the lists already hold, not swapped in for them.
		if (data == null)  {
			data = new ArrayList<String>();
			mIdData = new ArrayList<Integer>();
		}
		if(json!=null && !json.equals("")){
			try {
				JSONArray jsArray = new JSONArray(json);
				for(int i=0;i<jsArray.length();i++) {
					data.add(jsArray.getJSONObject(i).getString("rc_role"));
					String roleidStr = jsArray.getJSONObject(i).getString("rc_roleid");
					// Keeps both lists the same length: {"rc_role":"Cashier","rc_roleid":"12"}
					// adds "Cashier" and 12, and an id that validInt rejects adds 0. Entries
					// parsed before a JSONException stay in the lists.
					if (ValidData.validInt(roleidStr)) {
						mIdData.add(Integer.valueOf(roleidStr));
					} else mIdData.add(0);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Returns the cached helper, fetching it from getDh only on first use.
	 */
	private DatabaseHelper getDhs() {
		if (dh == null) {
			dh = getDh();
		}
		return dh;
	}
	/** 查询职位列表*/
	private void QueryPostList() {
		ResultClass rc=new ResultClass();
		rc.result=true;
		rc.mesg="查询职位列表成功";
		String act;
		String temp="";
		String[] result=null;
		Bundle b;
		
		Map<String,Object> map=new HashMap<String,Object>();
		Bundle userBundle = UserAuth.getLoginInfo();
		int merchantid = userBundle.getInt("merchantid");
		String oper = userBundle.getString("user");
		String mDeviceid = userBundle.getString("deviceid");
		int storeid = userBundle.getInt("storeid");
		//页面请求参数可以重置商店ID
		if (getArguments() != null) {	
			if (getArguments().containsKey(SelectPosts.PARAMS_STORE_ID) &&
					getArguments().getInt(SelectPosts.PARAMS_STORE_ID) > 0) {
				storeid = getArguments().getInt(SelectPosts.PARAMS_STORE_ID);
			}
		}
		
		int versioncode = Function.getVersionCode(getActivity());
		String versionname = Function.getVersionName(getActivity());
		
		// For example, version code 23 and name "2.1" give "23_2.1".
		map.put("appversion",versioncode+"_"+versionname);
		map.put("appos","android_pad_snack");
		map.put("oper", oper);
		map.put("deviceid",mDeviceid);
		map.put("merchantid",merchantid);
		map.put("storeid", storeid);
		act="queryPostList";
		// The map must be complete before this call, because both getSign and getP read it.
		String sign=Function.getSign(act, map);
		temp=getPostParam(act, Function.getP(map), sign);
		result=HttpConnect.urlConnectPost(Ini._API_SERVER_CHAIN, temp);
		if(Integer.valueOf(result[0]).intValue()!=1){
			rc.result=false;
			rc.mesg="查询职位列表失败(连接失败)";
		}else{
			b=JsonParser.parseHttpRes(result[1]);
			if(b.getInt("state")!=1){
				rc.result=false;
				rc.mesg=b.getString("mesg");
				// An empty server message is replaced by a fixed fallback, so the prompt never
				// shows blank text.
				rc.mesg=rc.mesg.equals("")?"查询职位列表失败,数据格式错误.":rc.mesg;
			}else{
				rc.mesg=b.getString("mesg");
			}
		}
		
		b=null;
		act=null;
		temp=null;
		result=null;
			
		Message mesg = mDelay.obtainMessage();
		mesg.what = QUERY_POST_LIST;
		mesg.obj = rc;
		mDelay.sendMessage(mesg);
	}
	
	/**
	 * Sends the same fields as the query plus the trimmed post name as role and an empty remark.
	 * After a server success, the post is also written locally, and a local failure turns the
	 * result into a failure with its own message.
	 */
	private void Addpost(){
		ResultClass rc=new ResultClass();
		rc.result=true;
		rc.mesg="新增职位成功";
		String[] result=null;
		String temp="";
		Map<String,Object> map;
		String act;
		Bundle b;
		
		map=new HashMap<String,Object>();
		
		int versioncode = Function.getVersionCode(getActivity());
		String versionname = Function.getVersionName(getActivity());
		Bundle userBundle = UserAuth.getLoginInfo();
		int merchantid = userBundle.getInt("merchantid");
		String oper = userBundle.getString("user");
		String mDeviceid = userBundle.getString("deviceid");
		int storeid = userBundle.getInt("storeid");
		//页面请求参数可以重置商店ID
		if (getArguments() != null) {	
			if (getArguments().containsKey(SelectPosts.PARAMS_STORE_ID) &&
					getArguments().getInt(SelectPosts.PARAMS_STORE_ID) > 0) {
				storeid = getArguments().getInt(SelectPosts.PARAMS_STORE_ID);
			}
		}
		map.put("appversion",versioncode+"_"+versionname);
		map.put("appos","android_pad_snack");
		map.put("oper",oper);
		map.put("deviceid", mDeviceid);
		map.put("merchantid", merchantid);
		map.put("storeid", storeid);
		map.put("role", selectPosts_name.getText().toString().trim());
		map.put("remark", "");
		act="addPost";
		String sign=Function.getSign(act, map);
		temp=getPostParam(act, Function.getP(map), sign);
		result=HttpConnect.urlConnectPost(Ini._API_SERVER_CHAIN, temp);
		if(Integer.valueOf(result[0]).intValue()!=1){
			rc.result=false;
			rc.mesg="新增职位失败(连接失败)";
		}else{
			b=JsonParser.parseHttpRes(result[1]);
			
			if(b.getInt("state")!=1){
				rc.result=false;
				rc.mesg=b.getString("mesg");
				rc.mesg=rc.mesg.equals("")?"新增职位失败,数据格式错误.":rc.mesg;
			}else{
				rc.mesg=b.getString("mesg");
			}
			
		}
		if (rc.result) {
			// Must run before WriteDT_RolesConfig, which stores rc_roleid in the local row.
			jsonRoleid(rc.mesg);
			if (!WriteDT_RolesConfig()) {
				rc.result=false;
				rc.mesg="后台新增职位成功，本地保存职位信息失败。";
			}
			
		}
		b=null;
		map=null;
		act=null;
		temp=null;
		result=null;
		
		Message mesg = mDelay.obtainMessage();
		mesg.what = ADD_POST;
		mesg.obj = rc;
		mDelay.sendMessage(mesg);

	}
	 
	private String getPostParam(String act,String p,String sign){
		// Appends a random number, so each request string differs, e.g.
		// "act=addPost&p=...&sign=...&r=0.42".
		return "act="+act+"&p="+p+"&sign="+sign+"&r="+Math.random();
		
	}
	/**
	 * The post name is read from the text field again, so it must match the name that was sent.
	 * The name and its id are put at the top of the lists whether or not the insert succeeded;
	 * that is posted to mDelay, so it runs on the UI thread before the ADD_POST reply.
	 */
	private boolean WriteDT_RolesConfig() {
		String rc_role = selectPosts_name.getText().toString().trim();
		ContentValues values = new ContentValues();
		values.put("rc_merchantid", UserAuth.getLoginInfo().getInt("merchantid"));
		int storeid = UserAuth.getLoginInfo().getInt("storeid");
		// Unlike the query paths, there is no containsKey check here; Bundle.getInt returns 0 for
		// a missing key, so the outcome is the same.
		if (getArguments() != null && getArguments().getInt(SelectPosts.PARAMS_STORE_ID) > 0) {
			storeid = getArguments().getInt(SelectPosts.PARAMS_STORE_ID);
		}
		values.put("rc_storeid", storeid);
		values.put("rc_role", rc_role);
		values.put("rc_roleid", rc_roleid);
		values.put("rc_valid", 1);
		values.put("rc_remark", "");
		values.put("rc_addtime", Function.getDateTime(0, null));
		values.put("rc_freshtime", "0000-00-00 00:00:00");
		boolean boo = RolesConfig.insert(getDhs().getDb(), values);
		dbDestory(dh);
		//追加到顶端
		final int roleid = rc_roleid;
		mDelay.post(new Runnable() {
			public void run() {
				data.add(0, rc_role);
				if (mIdData != null) mIdData.add(0, roleid);
				// Shifts the selected index with the insert so the radio stays on the same post;
				// for example, tag 2 becomes 3 after a post is added at index 0.
				if (selectPosts_list.getTag() != null) selectPosts_list.setTag((Integer) selectPosts_list.getTag() + 1);
			}
		});
	    return boo;
	}
	private void initView() {
		Bundle b1 = getArguments();
		// The arguments are dereferenced without a null check, so this page expects to be opened
		// with arguments.
		String selectedPosition = b1.getString(SELECTED_POST); 
		//职位列表，新增按钮，文本框，等待动画
		selectPosts_list = (ListView) getActivity().findViewById(R.id.selectPosts_list);
		// The adapter is attached before any data exists; getCount reports 0 until the query reply
		// arrives.
		selectPosts_list.setAdapter(initDataAndAdapter());
		selectPosts_new = (Button) getActivity().findViewById(R.id.selectPosts_new);
		selectPosts_new.setOnClickListener(this);
		selectPosts_name = (EditText) getActivity().findViewById(R.id.selectPosts_name);
		selectPosts_progress = (RelativeLayout) getActivity().findViewById(R.id.selectPosts_progress);
		//初始化默认选择的职位
		initSelectPosition(selectedPosition);
		//管理员则显示“新增”按钮，店员隐藏此按钮
		Bundle b = UserAuth.getLoginInfo();
		if(b != null && b.size() > 0) {
			RelativeLayout newLine = (RelativeLayout) getActivity().findViewById(R.id.selectPosts_new_line);
			// A usertype of 1 shows the add row and any other value hides it. With an empty login
			// bundle, the layout's default visibility is left unchanged.
			if(b.getInt("usertype") != 1) {
				newLine.setVisibility(View.GONE);
			}else {
				newLine.setVisibility(View.VISIBLE);
			}
		}
		
		onTitle();
	}
	private void notifyAdapter(){
		if(adapter!=null){
			adapter.notifyDataSetChanged();
		}
	}
	/**
	 * Ensures both lists exist before the adapter reads them, and reuses the adapter if one was
	 * already made.
	 */
	private SelectPostListAdapter initDataAndAdapter() {
		if (data == null)  {
			data = new ArrayList<String>();
			mIdData = new ArrayList<Integer>();
		}
	    if (adapter == null) {
	    	adapter =  new SelectPostListAdapter(getActivity(),R.layout.select_shops_item);
	    }
	 
		return adapter;
	}
	private void show() {
		selectPosts_progress.setVisibility(View.VISIBLE);
	}
	private void showPrompt(String mesg) {
		//弹出框
		mPrompt = new Prompt(getActivity(),selectPosts_new).setText(mesg).
				setSureButton(getResources().getString(R.string.confirm), null).show();
	}
	public void hide() {
		selectPosts_progress.setVisibility(View.GONE);
	}

	public void onBackClick() {
		if(!isDestroy) {
			closeShoftInputMode();
			goBack();
		}
	}
	 
	@Override
	public void onConfirmClick() {
	 
	}
	public void onFinishClick() {
		if(!isDestroy) {
			closeShoftInputMode();
			// tempPost is set only by a row click or by initSelectPosition finding a match.
			if(tempPost.equals("")) {
				mPrompt = new Prompt(getActivity(),selectPosts_new).setText("请先选择职位").
					setSureButton(getResources().getString(R.string.confirm), null).show();
			}else {
				finish();
			}
		}
	}
	public void onCloseClick() {
	}
	public String getClassName() {
		return TAG;
	}
	public void setResults(Bundle bundle) {
	}

	class SelectPostListAdapter extends BaseAdapter{
		private Context context;
		private int layoutId;
		public SelectPostListAdapter(Context context,int layoutId) {
			this.context = context;
			this.layoutId = layoutId;
		}
		
		public int getCount() {
			return data == null ? 0 : data.size();
		}
		/**
		 * Returns the position rather than the name; row text comes straight from data.
		 */
		public Object getItem(int position) {
			return position;
		}
		public long getItemId(int position) {
			return position;
		}

		class  ViewHolder {
			TextView selectShops_item_name;
			RadioButton selectShops_item_radio;
		}
		/**
		 * Recycles rows through ViewHolder. The checked state is recomputed on every call from the
		 * list's tag, because a recycled row keeps its old radio state.
		 */
		public View getView(final int position, View convertView, ViewGroup group) {
			final ViewHolder holder;
			if(convertView == null) {
				holder = new ViewHolder();
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(layoutId,null);
				holder.selectShops_item_name = (TextView)convertView.findViewById(R.id.selectShops_item_name);
				holder.selectShops_item_radio = (RadioButton)convertView.findViewById(R.id.selectShops_item_radio);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder)convertView.getTag();
			}
			final RadioButton radio = holder.selectShops_item_radio;
			//设置默认选中的职位
			if(selectPosts_list.getTag() != null && position == ((Integer)selectPosts_list.getTag())){
				holder.selectShops_item_radio.setChecked(true);
			}else {
				holder.selectShops_item_radio.setChecked(false);
			}
			holder.selectShops_item_name.setText(data.get(position));
			//添加点击事件
			LinearLayout layout = (LinearLayout)holder.selectShops_item_radio.getParent();
			holder.selectShops_item_name.setTag(data.get(position));
			// The click target is the radio's parent layout, so tapping anywhere in the row
			// selects it. The listener is rebound on each getView call, so a recycled row captures
			// its current position.
			layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					//更新Tag同时选中当前点击的RadioButton
					selectPosts_list.setTag(position);
					radio.setChecked(true);
					notifyAdapter();
					// The name comes from the row's displayed text and the id from the parallel
					// list, falling back to 0 when the index is out of range.
					tempPost = holder.selectShops_item_name.getText().toString().trim();
					if(mIdData != null && mIdData.size() > position) {
						tempPostId = mIdData.get(position);
					} else tempPostId = 0;
				}
			});
			return convertView;
		}
	}
	
	public void onTitle() {
		if(!isDestroy) {
			TextView v = (TextView) getActivity().findViewById(R.id.windowTop_center);
			v.setText(getResources().getString(R.string.title_select_posts));
		}
	} 
	/** 初始化选择的职位**/
	public void initSelectPosition(String post) {
		String temStr ;
		if(post == null || "".equals(post)){
			return;
		}
		for(int i=0;i<data.size();i++){
			temStr = data.get(i);
			if(post.equals(temStr)){
				selectPosts_list.setTag(i);
				tempPost = temStr.trim();
				tempPostId = (mIdData != null && mIdData.size() > i) ? mIdData.get(i) : 0;
				return;
			}
		}
	}
	
	/**按钮事件*/
	public void onClick(View v) {		
		switch(v.getId()) {
			//新增职位
			case R.id.selectPosts_new:
				String tempString = selectPosts_name.getText().toString().trim();
				if(tempString.length()==0){
					showPrompt("请输入职位名称");
					break;
				}
				// contains uses equals, so the check is case-sensitive: "cashier" is accepted when
				// "Cashier" exists.
				if (data.contains(tempString)) {
					showPrompt("已存在\"" + tempString + "\"这个职位");
					break;
				}
				// Nothing is sent until the user confirms. The confirm button shows the loading
				// dialog and starts the add thread.
				mPrompt = new Prompt(getActivity(),selectPosts_new)
						.setSureButton(getResources().getString(R.string.confirm),new OnClickListener() {
								public void onClick(View v) {
									mLoading = new Loading(getActivity(),selectPosts_new);
									mLoading.setText("正在新增职位");
									mLoading.show();
									new OperatePost(ADD_POST).start();
								}
									
							}
                   ).setCloseButton(getResources().getString(R.string.cancel), null).setText("请确认是否要新增职位?").show();
				break;  
		}  
	}
	
	/**
	 * state picks which request the thread runs. Each OperatePost is a new thread, so
	 * Looper.prepare is called once per thread, as Looper requires.
	 */
	private class OperatePost extends Thread {
		int state = 0;
		public OperatePost(int state) {
			this.state = state;
		}
		public void run() {
			//添加开启looper,保证可以使用handler
			Looper.prepare();
			switch(state) {
				case ADD_POST:
					Addpost();
					break;
					
				case QUERY_POST_LIST:
					QueryPostList();
					break;
			}		
		}
	}
	
	@Override
	public void onDestroyView() {
		// The flag is set before the view is torn down, so pending handler replies and late clicks
		// are ignored from this point on.
		isDestroy = true;
		if(data != null)data.clear();
		super.onDestroyView();
		System.gc();
	}
	/**
	 * If the arguments name a class under CLASS_KEY, the result bundle goes to that fragment
	 * through setResults, and the fragment is shown again with the CLASS_REPLACE_KEY value passed
	 * along. Otherwise, the bundle is set as the activity's result under PARAMS and the activity
	 * finishes with a slide-out animation.
	 */
	private void finish() {
		if(!isDestroy) {
			String className = null;
			Bundle b = null;
			if(getArguments() != null) {
				if(getArguments().containsKey("veltatia.salewell.pages.WindowActivity.CLASS_KEY")){
					className = getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY");
				}
			}
			//新页面回写值
			b = new Bundle();
			b.putString(SelectPosts.PARAMS_NAME, tempPost);
			b.putInt(SelectPosts.PARAMS_KEY, tempPostId);
			if(className != null && !className.equals("")) {
				// The casts require the host activity to be a WindowActivity and the target
				// fragment to implement OnWindowFrameTopActionListener.
				Fragment fragment =  ((WindowActivity)getActivity()).getFragment(className);
				b.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
				((WindowFrameTop.OnWindowFrameTopActionListener)fragment).setResults(b);
				((WindowActivity)getActivity()).showFragment(fragment,true, getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
			}else {
				Intent intent = new Intent();
				intent.putExtra(SelectPosts.PARAMS, b);
				getActivity().setResult(Activity.RESULT_OK, intent);
				getActivity().finish();
				getActivity().overridePendingTransition(0, R.anim.goout_right);
			}
		}
	}
	/**
	 * Routes the same way as finish but returns no result, either showing the named fragment again
	 * or finishing the activity.
	 */
	private void goBack() {
		if(!isDestroy) {
			//点击返回按钮
			String className = null;
			if(getArguments() != null) {
				if(getArguments().containsKey("veltatia.salewell.pages.WindowActivity.CLASS_KEY")){
					className = getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY");
				}
			}
			if(className != null && !className.equals("")) {
				Fragment fragment =  ((WindowActivity)getActivity()).getFragment(className);
				((WindowActivity)getActivity()).showFragment(fragment,true, getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
			}else {
				getActivity().finish();
				getActivity().overridePendingTransition(0, R.anim.goout_right);
			}
		}
	}
}
