/*
 * Runs the title bar at the top of the app's screens. When the activity is created it binds the
 * bar's views, fills in the shop name, date and operator from the login info, and registers two
 * receivers. One receiver moves the news badge from a broadcast count. The other shows or hides a
 * network warning from NewsService's state code. Clicks on the lock, shift, news and plus buttons
 * pass through a static flag that a delayed handler message turns back on after one second, so the
 * throttle is shared by every instance. The news list is read from the database on a worker thread
 * into mNews, and a popup whose inner adapter reads that same field shows it.
 */
package veltatia.salewell.pages;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.WindowManager.BadTokenException;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import veltatia.salewell.inc.Commission;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.ScreenSize;
import veltatia.salewell.libs.ValidData;
import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.lib.NewsService;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.sql.PushMessage;
import veltatia.salewell.pages.sql.Shift;

public class TitleBar extends BasicFragment{
	public static final String TAG ="TitleBar";
	public static int newsNumbers = 0;// 经营提醒条数(BusinessNote 增减)
	private static final int DELAYRUN_WHAT_CLICK_TRUE = 1;
	private TextView vShopName;
	private TextView vDate;
	private TextView vOperator;
	private TextView vNewsNum;
	private Button vLockScreen;
	private Button vTakeOver;
	private Button vNewsBtn;
	private Button vPlusBtn;
	private RelativeLayout rel;
	private TextView vIsConnect;
	private List<ContentValues> mNews;
	private ListView vList;
	private ListAdapter mAdater;

	private NewsReceiver mNewsReceiver;
	/**
	 * Status bar height is static and starts at 0. It is measured on the first news popup and
	 * reused by every instance after that.
	 */
	private static int mStatusBarHeight = 0;
	private PopupWindow mNewsWindow = null;
	private PopupWindow mAutoWindow = null;
	private LinearLayout lProdTips = null ;
	/**
	 * Shared click gate. Clicks.onClick tests it, and only a DELAYRUN_WHAT_CLICK_TRUE message sets
	 * it back to true.
	 */
	private static Boolean mEventClick  = true;

	/**
	 * The one message it handles re-enables clicks. setClickEventable posts that message with a
	 * 1000 ms delay on every call.
	 */
	static Handler mDelayHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DELAYRUN_WHAT_CLICK_TRUE:
				mEventClick = true;
				break;
			}
		};
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
	    return inflater.inflate(R.layout.title_bar, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
		inputData();
		// The news receiver, the reset of the news count and the first network banner all need a
		// valid login. The network receiver below is registered either way.
		if(UserAuth.validLogin()){
			registerNewsReceiver();
			NewsService.setResetCount(true);
			showNetWorkTips(NewsService.isConnecteState);
		}
		registerBoradcastReceiver();
	}

	private void initView(){
		vShopName = ((TextView)getActivity().findViewById(R.id.TitleBar_dianming_enter));
		vDate = ((TextView)getActivity().findViewById(R.id.TitleBar_riqi_enter));
		vOperator = ((TextView)getActivity().findViewById(R.id.TitleBar_caozuoyuan_enter));
		vNewsNum = (TextView)getActivity().findViewById(R.id.TitleBar_news_number);
		vLockScreen = (Button)getActivity().findViewById(R.id.TitleBar_suopin);
		vTakeOver  = (Button)getActivity().findViewById(R.id.TitleBar_tackover);
		vNewsBtn  = (Button)getActivity().findViewById(R.id.TitleBar_news_btn);
		vPlusBtn = (Button)getActivity().findViewById(R.id.TitleBar_plus_btn); 
		vIsConnect = (TextView)getActivity().findViewById(R.id.isConnect);
		// Stays hidden until showNetWorkTips gets a state of -1 or -2.
		vIsConnect.setVisibility(View.GONE);
		
		rel  = (RelativeLayout)getActivity().findViewById(R.id.TitleBar_plus_rel);
		
		// getNewsList parses this text, so it must always hold a number; "0" means there is
		// nothing to open.
		vNewsNum.setText("0");
		
		vLockScreen.setOnClickListener(new Clicks());
		vTakeOver.setOnClickListener(new Clicks());
		vNewsBtn.setOnClickListener(new Clicks());
		vPlusBtn.setOnClickListener(new Clicks());
		vNewsBtn.setFocusable(false);
		togleNewsNum(View.GONE);
		setShiftAutoShow();
		// If the session is flagged as locked, the lock screen opens straight away, before the
		// user can use the bar.
		if(UserAuth.getIsLock()){
			lockScreen();
		}
	}
	
	private void setShiftAutoShow(){
		// The take-over button is visible only when the shift state equals Shift.VALUE_VALID_ON.
		// Any other state hides it.
		if(UserAuth.getShiftState() != Shift.VALUE_VALID_ON){
			vTakeOver.setVisibility(View.GONE);
		}else{
			vTakeOver.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * 控制 点击事件 不连续
	 * @param valid
	 */
	public  static void setClickEventable(Boolean valid){
		// With true the flag is left as it is and only the delayed re-enable is queued. With false
		// it drops at once and comes back 1000 ms later. Each call queues its own message, so a
		// re-enable from an earlier call can arrive before a later call's full second has passed.
		if(valid){
			mDelayHandler.sendEmptyMessageDelayed(DELAYRUN_WHAT_CLICK_TRUE, 1000);
		}else{
			mEventClick = valid;
			mDelayHandler.sendEmptyMessageDelayed(DELAYRUN_WHAT_CLICK_TRUE, 1000);
		}
	}
	
	public static Boolean getClickEventable(){
		return mEventClick;
	}
	
	private void togleNewsNum(int visible){
		vNewsNum.setVisibility(visible);
		vNewsBtn.setVisibility(visible);
	}
	
//广播
	@SuppressLint("Instantiatable")
	public class NewsReceiver extends BroadcastReceiver{
		public static final String ACTION_NEWS_CHANGE = "veltatia.salewell.pages.TitleBar.NewsReceiver.ACTION_NEWS_CHANGE";
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast with no "num" extra counts as 0, which hides the badge and the news
			// button.
			int num = intent.getIntExtra("num", 0);
			updateNewsNumUi(num);
		}
	}
	
	private void registerNewsReceiver(){
		mNewsReceiver = new NewsReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(NewsReceiver.ACTION_NEWS_CHANGE);
		getActivity().registerReceiver(mNewsReceiver, filter);
	}
	
	private void inputData(){
		if(UserAuth.validLogin()){
			Bundle loginInfo = UserAuth.getLoginInfo();
			vShopName.setText(""+loginInfo.getString("storename"));
			vDate.setText(""+Function.getDateTime(1, null));
			// substring(7) shows the "user" value from its eighth character on. A value of seven
			// characters or fewer, including the "null" text from a missing key, makes it throw.
			vOperator.setText((""+loginInfo.getString("user")).substring(7));
			rel.setVisibility(View.VISIBLE);
		}
	}
	
	private void updateNewsNumUi(int num){
		// Tells NewsService that its broadcast has been handled before the badge is redrawn. A
		// count above 0 shows both views; 0 or less hides them.
		NewsService.setIsBroadcast(false);//更新广播接收器状态
		if(num > 0){
			togleNewsNum(View.VISIBLE);
			vNewsNum.setText(""+num);
		}else{
			togleNewsNum(View.GONE);
		}
	}

	/**
	 * Called when the host activity is reused. It refreshes the labels and shift button and
	 * registers the news receiver only if none is held, so the same receiver never gets a second
	 * registration. The network receiver is not registered again here.
	 */
	public void onNewIntent(){
		inputData();
		setShiftAutoShow();
		if(mNewsReceiver == null){
			registerNewsReceiver();
		}
		NewsService.setResetCount(true);
		if(UserAuth.getIsLock()){
			lockScreen();
		}
	}
	
	private class Clicks implements android.view.View.OnClickListener{
		@Override
		public void onClick(View v) {
			// The first tap closes the gate for about a second. For example, taps at 0 ms and 300
			// ms run only the first action. Loading views and the soft keyboard are cleared before
			// the switch.
			if(!isDestroy && getClickEventable()){
				setClickEventable(false);
				removeLoading();
				closeShoftInputMode();
				switch (v.getId()) {
				case R.id.TitleBar_suopin:
					lockScreen();
					break;
				case R.id.TitleBar_tackover:
					shift();
					break;
				case R.id.TitleBar_news_btn:
					getNewsList();
					break;
				case R.id.TitleBar_plus_btn:
					displayPlusTips();
					break;
				}
			}
		}
	}
	
	private void shift(){
		Bundle args = new Bundle();
		// Asks WindowActivity to load its "Shifts" page with the off type. The arguments travel as
		// a nested Bundle under the PARAMETER key.
		args.putInt("veltatia.salewell.pages.Shifts.PARAMS_TYPE",Shift.VALUE_TYPE_OFF);
		Intent intent = new Intent(getActivity(), WindowActivity.class);
		intent.putExtra("veltatia.salewell.pages.WindowActivity.CLASS_KEY", "Shifts");
		intent.putExtra("veltatia.salewell.pages.WindowActivity.PARAMETER", args);
		// REORDER_TO_FRONT brings a running instance of the activity forward instead of stacking a
		// second copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		
		getActivity().overridePendingTransition(R.anim.goin_right, 0);
	}
	
	private void lockScreen(){
		Intent intent = new Intent(getActivity(), LockScreen.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		
		getActivity().overridePendingTransition(R.anim.goin_right, 0);
	}
	
	/**
	 * 开启钱箱
	 */
	private void openMoneyBox(){
		Intent intent = new Intent(getActivity(),OpenMoneyBox.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		
		getActivity().overridePendingTransition(R.anim.goin_right, 0);
	}
	
	/**
	 * 下载商品详情
	 */
	private void proDownLoad(){
		Intent intent = new Intent(getActivity(),ProdDetialDownLoad.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		
		getActivity().overridePendingTransition(R.anim.goin_right, 0);
	}

	private void getNewsList(){
		if(mNews == null)mNews = new ArrayList<ContentValues>();
		else mNews.clear();
		// The badge text decides whether a query happens. "0" or text that isn't a number leaves
		// numInt at 0, so the list is only emptied.
		String num = vNewsNum.getText().toString().trim();
		int numInt = 0;
		if(ValidData.validInt(""+num)){
			numInt = Integer.valueOf(num);
		}
		if(numInt > 0)queryNewsList();
	}
	
	private void queryNewsList(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The database read runs off the UI thread, and the helper is released before any
				// UI work. isDestroy is checked here and again inside the UI runnable, because the
				// fragment can be destroyed during the query or before the posted runnable runs.
				DatabaseHelper dh = getDh();
				// The whole list is replaced. ListAdapter reads mNews directly, so the popup
				// opened next shows this result.
				mNews = PushMessage.queryList(dh.getDb());
				dbDestory(dh);
				if(isDestroy)return;
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(isDestroy)return;
						openNewsWindow();
					}
				});
			}
		}).start();
	}
	
	@Override
	public void onDestroy() {
		// Both receivers are unregistered and set to null, and the open news popup is closed,
		// before the base class tears down.
		if(mNewsReceiver != null){
			getActivity().unregisterReceiver(mNewsReceiver);
			mNewsReceiver = null;
		}
		if(mBroadcastReceiver != null){
			getActivity().unregisterReceiver(mBroadcastReceiver);
			mBroadcastReceiver = null;
		}
		
		closeNewsWindow();
		super.onDestroy();
	}
	
	//弹窗
	@SuppressLint("InflateParams")
	private void openNewsWindow(){
		// Any earlier popup is dismissed first, so at most one news window is open.
		closeNewsWindow();
		LinearLayout windowView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.news_popupwindow, null);
	
		mNewsWindow = new PopupWindow(windowView,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		mNewsWindow.setAnimationStyle(R.style.PopupAnimation);
		mNewsWindow.setBackgroundDrawable(new ColorDrawable(0xaa000000));
		mNewsWindow.setOutsideTouchable(true);
		mNewsWindow.setClippingEnabled(true);
		mNewsWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
		// This second call replaces the mode set on the line above, so ADJUST_RESIZE is the mode
		// that applies.
		mNewsWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		// Status bar height is the screen height minus the visible frame height. For example, 800
		// − 752 = 48 px. It is worked out only while the cached value is 0 or less.
		if(mStatusBarHeight<=0){
			Rect rc = new Rect();
			getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(rc);
			int screenHeight = ScreenSize.getHeightPx(getActivity());
			mStatusBarHeight = screenHeight - rc.height();
		}
		// The popup is anchored top-right. Its y offset is the badge parent's height plus the
		// status bar height, which places it just below the bar.
		mNewsWindow.showAtLocation(vNewsNum, Gravity.TOP | Gravity.RIGHT, 0, ((RelativeLayout)vNewsNum.getParent()).getHeight()+mStatusBarHeight);
	
		setListAdapter(windowView);
	}
	
	private void closeNewsWindow(){
		if(mNewsWindow != null && mNewsWindow instanceof PopupWindow){ // 销毁
			if(mNewsWindow.isShowing())mNewsWindow.dismiss();
			mNewsWindow = null;
		}
	}
	
	private void setListAdapter(LinearLayout layout){
		if(layout == null || isDestroy)return;
		vList = (ListView)layout.findViewById(R.id.newsPopupWindow_list);
		if(vList != null ){
			// One adapter is made once and reused. Each popup inflates a new ListView, so the
			// adapter is set again every time.
			if(mAdater ==null){
				mAdater = new ListAdapter(getActivity());
				vList.setAdapter(mAdater);
			}
			vList.setAdapter(mAdater);
		}
	}
	
		public class ListAdapter extends BaseAdapter{
			private Context mContext;
			private LayoutInflater mInflater;

			public ListAdapter(Context context){
				mContext = context;
				mInflater = LayoutInflater.from(mContext);
			}
		
			@Override
			public int getCount() {
				// A null list counts as empty. Items come straight from the fragment's mNews
				// field.
				return mNews != null ? mNews.size()  :  0;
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
				// Once the fragment is destroyed or the list is null, the recycled view is
				// returned as is, and that view may be null.
				if(isDestroy || mNews == null)return convertView;
				
				ViewHolder holder;
				if(convertView == null){
					holder  = new ViewHolder();
					convertView = mInflater.inflate(R.layout.news_item, null);
					holder.vName = (TextView) convertView.findViewById(R.id.newsItem_name);
					convertView.setTag(holder);
				}else{
					holder = (ViewHolder) convertView.getTag();
				}
				
				// The "" prefix makes a missing pm_msgtitle show as the text "null".
				String name = ""+mNews.get(position).getAsString("pm_msgtitle");
				holder.vName.setText(name);
				LinearLayout layout = (LinearLayout)holder.vName.getParent();
				layout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						closeNewsWindow();
						Bundle loginInfo = UserAuth.getLoginInfo();
						// Tapping a row closes the popup and then checks the setting module's
						// value from the login info. If the key is missing, nothing more happens.
						if(loginInfo== null || !loginInfo.containsKey(Commission.MODULE_ID_SETTING+""))return;
						int STAFF = loginInfo.getInt(Commission.MODULE_ID_SETTING+"");
						// Only bit 0x02 is tested. For example, 3 & 0x02 = 2 opens the page, while
						// 1 & 0x02 = 0 shows the prompt.
						if((STAFF & 0x02) > 0){
							//检查是否为第一个进入的activity
							if(getActivityName().equals("Index")){
								Intent mintent = new Intent(getActivity(),Main.class);
								mintent.putExtra("veltatia.salewell.pages.Main.module_key",9);
								mintent.putExtra("veltatia.salewell.pages.Main.class_key", "SystemSetting");
								
								startActivity(mintent);
								getActivity().overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
							}else if(getActivityName().equals("Main")){
								Intent intent = getActivity().getIntent();
								intent.putExtra("veltatia.salewell.pages.Main.module_key",9);
								intent.putExtra("veltatia.salewell.pages.Main.class_key", "SystemSetting");
								intent.putExtra("veltatia.salewell.pages.Main.module_from_key", 0);
								intent.putExtra("veltatia.salewell.pages.Main.module_parent_key","");
								getActivity().setIntent(intent);
								((Main)getActivity()).onNewIntentSet();
							}
						
						}else{
							mPrompt = new Prompt(getActivity(), vLockScreen)
							.setSureButton(getResources().getString(R.string.confirm),null)
							.setText("您没有更新信息的权限").show();
						}	
					}
				});
				return convertView;
			}
			
			public final class ViewHolder {
				public TextView vName;
			}
		}
	
	private String getActivityName(){
		// Returns null when the host is neither Index nor Main.
		return getActivity() instanceof Index ?"Index": getActivity() instanceof Main ?"Main"  : null ;
	}
	
	private void displayPlusTips(){
		// Each call inflates a fresh menu and a new focusable popup and replaces mAutoWindow. The
		// dropdown is shifted 97 px left of the plus button.
		lProdTips = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.main_plus_poupwindow, null);
		mAutoWindow = new PopupWindow(lProdTips,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,true);
		mAutoWindow.setAnimationStyle(R.style.PopupAnimation);
		mAutoWindow.setBackgroundDrawable(new ColorDrawable(0));
		mAutoWindow.setOutsideTouchable(true);
		mAutoWindow.setClippingEnabled(true);
		mAutoWindow.update();
		int[] s = new int[2];
		vPlusBtn.getLocationOnScreen(s);
		mAutoWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		mAutoWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		try{
			// A BadTokenException is swallowed, so the menu is simply not shown. The row listeners
			// below are still attached.
			mAutoWindow.showAsDropDown(vPlusBtn, -97, 0);
		}catch(BadTokenException e){}
		
// 加号弹窗 锁屏
		LinearLayout lock = (LinearLayout) lProdTips.findViewById(R.id.poup_lock);
		// Each menu row starts its page first and then dismisses the menu.
		lock.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				lockScreen();
				removePlusTips();
			}
		});
		
//加号弹窗 打开钱箱
		LinearLayout moneybox = (LinearLayout)lProdTips.findViewById(R.id.poup_moneybox);
		moneybox.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openMoneyBox();
				removePlusTips();
			}
		});
		
//加号弹窗 下载商品详情
		LinearLayout prodownload = (LinearLayout)lProdTips.findViewById(R.id.poup_pro_download);
		prodownload.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				proDownLoad();
				removePlusTips();
			}
		});
		
//加号弹窗  交班
		LinearLayout shiftmanager  = (LinearLayout)lProdTips.findViewById(R.id.poup_shiftmanager);
		shiftmanager.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoShiftManager();
				removePlusTips();
			}
		});
	}
	
	
	public void removePlusTips(){
		try{ 
			 // The reference is cleared only when the popup was showing. A popup that was never
			 // shown keeps its reference.
			 if(mAutoWindow!=null&&mAutoWindow.isShowing()){
				mAutoWindow.dismiss();
				mAutoWindow = null;	
			}
		}catch(BadTokenException e){}
	}
	
	/**
	 * 进入 交班 首页
	 */
	private void gotoShiftManager(){
		Intent intent = new Intent(getActivity(),ShiftManager.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		
		getActivity().overridePendingTransition(R.anim.goin_right, 0);
	}
	
	/**
	 * 显示 网络连接提示
	 */
	private void showNetWorkTips(int state){
		// -1 means no network, -2 means the server can't be reached, and any other value hides the
		// banner.
		if(state == -1){
			vIsConnect.setVisibility(View.VISIBLE);
			vIsConnect.setText("当前网络不可用，请检查你的网络设置。");
		}else if(state == -2){
			vIsConnect.setVisibility(View.VISIBLE);
			vIsConnect.setText("无法连接服务器，请检查网络是否正常。");
		}else{
			vIsConnect.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Registers mBroadcastReceiver for NewsService.ACTION_NAME on the host activity. It is
	 * unregistered only in onDestroy.
	 */
	public  void registerBoradcastReceiver(){
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(NewsService.ACTION_NAME);
		//注册广播        
		getActivity().registerReceiver(mBroadcastReceiver, myIntentFilter);
	}
	
	
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A missing "isConnect" extra is read as 0, which hides the banner. After destruction,
			// broadcasts are ignored.
			if (!isDestroy &&action.equals(NewsService.ACTION_NAME)){
				int isConnect = intent.getIntExtra("isConnect", 0);
				logE(TAG, "onReceive isConnect = " + isConnect);
				showNetWorkTips(isConnect);
			}
		}
	};
}
