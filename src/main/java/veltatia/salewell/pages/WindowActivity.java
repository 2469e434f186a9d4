/*
 * Hosts one window page, chosen by the CLASS_KEY intent extra, and lets that page open further
 * pages inside the same fragment container. onCreate resolves the name to a fragment in
 * initFragment, sizes the body view, adds the fragment and registers it in mFragments under that
 * name. showFragment later adds an unseen page with a slide, or hides every registered page and
 * shows a known one again. lockPage and the delayed DELAYRUN_END_TRANSACTION message let only one
 * gated page change start until the message arrives. Top-bar clicks this activity receives are
 * forwarded to whichever page last became the listener.
 */
package veltatia.salewell.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.LinearLayout;

import java.util.LinkedHashMap;

import veltatia.salewell.pages.WindowFrameTop.OnWindowFrameTopActionListener;
import veltatia.salewell.pages.lib.BasicActivity;

/**
 * 窗口显示
 * 页面窗口管理
 * 销售相关窗口、中间弹出窗口、新增、编辑
 */
public class WindowActivity extends BasicActivity 
	implements WindowFrameTop.OnWindowFrameTopActionListener{
	/**
	 * Returned by getClassName and used as the log tag in removeFragment.
	 */
	public static final String TAG = "WindowActivity";
	/**
	 * Intent extra holding the page name that onCreate reads and initFragment matches.
	 */
	public static final String CLASS_KEY = "veltatia.salewell.pages.WindowActivity.CLASS_KEY";
	public static final String CLASS_REPLACE_KEY = "veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"; // 替换的界面
	/**
	 * Intent extra whose Bundle becomes the arguments of the fragment built in initFragment.
	 */
	public static final String PARAMETER = "veltatia.salewell.pages.WindowActivity.PARAMETER"; 
	/**
	 * Values handed from one older page to the next one it opens
	 */
	public static Bundle BUNDLE_DATA = new Bundle();
	
	/**
	 * Per instance, so each window keeps its own top-bar target; the most recent
	 * setTopActionListener call wins.
	 */
	private WindowFrameTop.OnWindowFrameTopActionListener mTopActionListener;
	/**
	 * Boxed flag that starts true, so the first lockPage call made from onCreate succeeds.
	 */
	private Boolean isEndTransaction = true;
	
	/**
	 * Message code that reopens the lockPage gate when handleMessage receives it.
	 */
	private final int DELAYRUN_END_TRANSACTION = 1;
	/**
	 * Maps a page name to its fragment in insertion order; putting an existing key again keeps
	 * that key's original position.
	 */
	private LinkedHashMap<String,Fragment> mFragments = new LinkedHashMap<String,Fragment>();
	/**
	 * Defaults to "" so the blank-name check in onCreate works when the extra is absent.
	 */
	private String mClassName = "";
	/**
	 * Body view whose layout params setPageWidth and setPageWrapContentHeight change.
	 */
	private LinearLayout vMain;
	
	private void initDelay(){
		// Created with the no-argument Handler constructor during onCreate, so it binds to the
		// main thread's Looper and the flag is reset on the UI thread.
		mDelay = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// Once the activity is destroyed, the release is skipped; clearFragments resets
				// the flag directly instead.
				if(!isDestroy){
					// Any other message code is ignored.
					switch(msg.what){
						case DELAYRUN_END_TRANSACTION:
							isEndTransaction = true;
						break;
					}
				}
			}
		};
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.window_activity);
		// Cleared before initView and initFragment, because setPageWidth and
		// setPageWrapContentHeight do nothing while isDestroy is set.
		isDestroy = false;
		setCanBack(false);
		
		if(getIntent().hasExtra(CLASS_KEY))
			mClassName = getIntent().getStringExtra(CLASS_KEY);
		
		// finish only schedules the close and does not return, so the steps below still run; with
		// an empty name, initFragment reaches its final branch and calls finish again.
		if(mClassName.trim().equals(""))
			finish();
		
		// initDelay and initView must come before initFragment: the release message needs mDelay,
		// and setPageWidth needs vMain.
		initDelay();
		initView();
		initFragment(mClassName);		
	}

	private void initView(){
		vMain = (LinearLayout) findViewById(R.id.windowActiviey_main);
	}
	
	private void initFragment(String className){
		// If the gate is already closed, no fragment is built and the window stays empty.
		if(lockPage()){
			Fragment f;
			// Width used by every page that sets none, passed through getPixels in setPageWidth.
			int width = 615;
			// Example: "SelectShops" further down builds a SelectShops, gives it the PARAMETER
			// bundle, takes SelectShops.PAGE_WIDTH and registers it as the only entry,
			// {"SelectShops": f}.
			if(className.equals("StaffEdit1")){
				f = new StaffEdit1();
				if(getIntent().hasExtra(PARAMETER))
					f.setArguments(getIntent().getBundleExtra(PARAMETER));
				width = StaffEdit1.PAGE_WIDTH;
			}else if(className.equals("NewStore")){
				f = new NewStore();
				if(getIntent().hasExtra(PARAMETER))
					f.setArguments(getIntent().getBundleExtra(PARAMETER));
			}else if(className.equals("StoreEdit")){
				f = new StoreEdit();
				if(getIntent().hasExtra(PARAMETER))
					f.setArguments(getIntent().getBundleExtra(PARAMETER));
			}else if(className.equals("PickingDetail")){
				f = new PickingDetail();
				if(getIntent().hasExtra(PARAMETER))
					f.setArguments(getIntent().getBundleExtra(PARAMETER));
				width = StaffEdit1.PAGE_WIDTH;
			}else if(className.equals("ShiftDetail")){
				f = new ShiftDetail();
				if(getIntent().hasExtra(PARAMETER))
					f.setArguments(getIntent().getBundleExtra(PARAMETER));
			}else if(className.equals("SelectShops")){
				f = new SelectShops();
				if(getIntent().hasExtra(PARAMETER))
					f.setArguments(getIntent().getBundleExtra(PARAMETER));
				width = SelectShops.PAGE_WIDTH;
			}else if(className.equals("SelectPickingScheme")){
				f = new SelectPickingScheme();
				if(getIntent().hasExtra(PARAMETER))
					f.setArguments(getIntent().getBundleExtra(PARAMETER));
				width = SelectPickingScheme.PAGE_WIDTH;
			}else if(className.equals("PickingCountEdit")){
				f = new PickingCountEdit();
				if(getIntent().hasExtra(PARAMETER))
					f.setArguments(getIntent().getBundleExtra(PARAMETER));
				width =  PickingCountEdit.PAGE_WIDTH;
			}else if(className.equals("PickingInitDetail")){
				f = new PickingInitDetail();
				if(getIntent().hasExtra(PARAMETER))
					f.setArguments(getIntent().getBundleExtra(PARAMETER));
				width =  PickingInitDetail.PAGE_WIDTH;
			}else if(className.equals("PickingNew")){
				f = new PickingNew();
				if(getIntent().hasExtra(PARAMETER))
					f.setArguments(getIntent().getBundleExtra(PARAMETER));
				width =  PickingNew.PAGE_WIDTH;
			}else if(className.equals("TransferDetail")){
				f = new TransferDetail();
				if(getIntent().hasExtra(PARAMETER))
					f.setArguments(getIntent().getBundleExtra(PARAMETER));
				width =  TransferDetail.PAGE_WIDTH;
			}else if(className.equals("TransferDetailHistory")){
				f = new TransferDetailHistory();
				if(getIntent().hasExtra(PARAMETER))
					f.setArguments(getIntent().getBundleExtra(PARAMETER));
				width =  TransferDetailHistory.PAGE_WIDTH;
			}else if(className.equals("TransferNew")){
				f = new TransferNew();
				if(getIntent().hasExtra(PARAMETER))
					f.setArguments(getIntent().getBundleExtra(PARAMETER));
				width =  TransferNew.PAGE_WIDTH;
			}else if(className.equals("PurchaseAppendDetail")){
				f = new PurchaseAppendDetail();
				if(getIntent().hasExtra(PARAMETER))
					f.setArguments(getIntent().getBundleExtra(PARAMETER));
				width =  PurchaseAppendDetail.PAGE_WIDTH;
			}else if(className.equals("PurchaseNew")){
				f = new PurchaseNew();
				if(getIntent().hasExtra(PARAMETER))
					f.setArguments(getIntent().getBundleExtra(PARAMETER));
			}else if(className.equals("SupplierNew")){
				f = new SupplierNew();
				if(getIntent().hasExtra(PARAMETER))
					f.setArguments(getIntent().getBundleExtra(PARAMETER));
				width =  SupplierNew.PAGE_WIDTH;
			}else if(className.equals("ProductNew")){
				f = new ProductNew();
				if(getIntent().hasExtra(PARAMETER))
					f.setArguments(getIntent().getBundleExtra(PARAMETER));
				width =  ProductNew.PAGE_WIDTH;
			}else if(className.equals("MaterialNew")){
				f = new MaterialNew();
				if(getIntent().hasExtra(PARAMETER))
					f.setArguments(getIntent().getBundleExtra(PARAMETER));
				width =  MaterialNew.PAGE_WIDTH;
			}else if(className.equals("ProductEdit")){
				f = new ProductEdit();
				if(getIntent().hasExtra(PARAMETER))
					f.setArguments(getIntent().getBundleExtra(PARAMETER));
				width =  ProductEdit.PAGE_WIDTH;
			}else if(className.equals("MaterialEdit")){
				f = new MaterialEdit();
				if(getIntent().hasExtra(PARAMETER))
					f.setArguments(getIntent().getBundleExtra(PARAMETER));
				width =  MaterialEdit.PAGE_WIDTH;
			}else if(className.equals("PrinterSetting")){
				f = new PrinterSetting();
				if(getIntent().hasExtra(PARAMETER))
					f.setArguments(getIntent().getBundleExtra(PARAMETER));
				// setPageWrapContentHeight replaces the params with MATCH_PARENT by WRAP_CONTENT,
				// but setPageWidth runs afterwards and overwrites the width, so PrinterSetting
				// ends up getPixels(615) wide with wrap-content height.
				setPageWrapContentHeight();
			}else if(className.equals("PrinterNames")){
				f = new PrinterNames();
				if(getIntent().hasExtra(PARAMETER))
					f.setArguments(getIntent().getBundleExtra(PARAMETER));
				setPageWrapContentHeight();
			}else if(className.equals("PrinterConnectType")){
				f = new PrinterConnectType();
				if(getIntent().hasExtra(PARAMETER))
					f.setArguments(getIntent().getBundleExtra(PARAMETER));
				setPageWrapContentHeight();
			}else if(className.equals("ForegroundSetting")){
				f = new ForegroundSetting();
				if(getIntent().hasExtra(PARAMETER))
					f.setArguments(getIntent().getBundleExtra(PARAMETER));
				setPageWrapContentHeight();
			}else if(className.equals("SpeakSetting")){
				f = new SpeakSetting();
				if(getIntent().hasExtra(PARAMETER))
					f.setArguments(getIntent().getBundleExtra(PARAMETER));
				setPageWrapContentHeight();
			}else if(className.equals("LeshuaSetting")){
				f = new LeshuaSetting();
				if(getIntent().hasExtra(PARAMETER))
					f.setArguments(getIntent().getBundleExtra(PARAMETER));
				setPageWrapContentHeight();
			}else if(className.equals("StaffIncrease")){
				f = new StaffIncrease();
				if(getIntent().hasExtra(PARAMETER))
					f.setArguments(getIntent().getBundleExtra(PARAMETER));
			}else if(className.equals("MemberOperate")){
				f = new MemberOperate();
				if(getIntent().hasExtra(PARAMETER))
					f.setArguments(getIntent().getBundleExtra(PARAMETER));
				width =  MemberOperate.PAGE_WIDTH;
			}else if(className.equals("StaffNew1")){
				f = new StaffNew1();
				if(getIntent().hasExtra(PARAMETER))
					f.setArguments(getIntent().getBundleExtra(PARAMETER));
			}else if(className.equals("PurchaseHistoryDetails")){
				f = new PurchaseHistoryDetails();
				if(getIntent().hasExtra(PARAMETER))
					f.setArguments(getIntent().getBundleExtra(PARAMETER));
				// Literal width rather than a PAGE_WIDTH constant.
				width = 1055;
			}else if(className.equals("PreSaleNew")){
				f = new PreSaleNew();
				if(getIntent().hasExtra(PARAMETER))
					f.setArguments(getIntent().getBundleExtra(PARAMETER));
			}else if(className.equals("PreSaleDetail")){
				f = new PreSaleDetail();
				if(getIntent().hasExtra(PARAMETER))
					f.setArguments(getIntent().getBundleExtra(PARAMETER));
			}else if(className.equals("SelectProductAttr")){
				f = new SelectProductAttr();
				if(getIntent().hasExtra(PARAMETER))
					f.setArguments(getIntent().getBundleExtra(PARAMETER));
			}else if(className.equals("InventoryNew")){
				f = new InventoryNew();
				if(getIntent().hasExtra(PARAMETER))
					f.setArguments(getIntent().getBundleExtra(PARAMETER));
				width = InventoryNew.PAGE_WIDTH;
				setPageWrapContentHeight();
			}else if(className.equals("InventoryDetail")){
				f = new InventoryDetail();
				if(getIntent().hasExtra(PARAMETER))
					f.setArguments(getIntent().getBundleExtra(PARAMETER));
				width = InventoryDetail.PAGE_WIDTH;
				setPageWrapContentHeight();
			}else if(className.equals("RestoreDetails")){
				f = new RestoreDetails();
				if(getIntent().hasExtra(PARAMETER))
					f.setArguments(getIntent().getBundleExtra(PARAMETER));
				width = RestoreDetails.PAGE_WIDTH;
				setPageWrapContentHeight();
			}else if(className.equals("RestoreDeliver")){
				f = new RestoreDeliver();
				if(getIntent().hasExtra(PARAMETER))
					f.setArguments(getIntent().getBundleExtra(PARAMETER));
				width = RestoreDeliver.PAGE_WIDTH;
			}else if(className.equals("ReserveAdjustNew")){
				f = new ReserveAdjustNew();
				if(getIntent().hasExtra(PARAMETER))
					f.setArguments(getIntent().getBundleExtra(PARAMETER));
				width = ReserveAdjustNew.PAGE_WIDTH;
				setPageWrapContentHeight();
			}else if(className.equals("PendingOrder")){
				f = new PendingOrder();
				if(getIntent().hasExtra(PARAMETER))
					f.setArguments(getIntent().getBundleExtra(PARAMETER));
				width = 1120;
			}else if(className.equals("WholeSaleNew")){
				f = new WholeSaleNew();
				if(getIntent().hasExtra(PARAMETER))
					f.setArguments(getIntent().getBundleExtra(PARAMETER));
				width = WholeSaleNew.PAGE_WIDTH;
			}else if(className.equals("Returns")){
				f = new Returns();
				if(getIntent().hasExtra(PARAMETER))
					f.setArguments(getIntent().getBundleExtra(PARAMETER));
				width = Returns.PAGE_WIDTH;
			}else if(className.equals("ReturnsProduct")){
				f = new ReturnsProduct();
				if(getIntent().hasExtra(PARAMETER))
					f.setArguments(getIntent().getBundleExtra(PARAMETER));
				width = ReturnsProduct.PAGE_WIDTH;
			}else if(className.equals("ReturnsProductAll")){
				f = new ReturnsProductAll();
				if(getIntent().hasExtra(PARAMETER))
					f.setArguments(getIntent().getBundleExtra(PARAMETER));
				width = ReturnsProductAll.PAGE_WIDTH;
			}else if(className.equals("WholeOrderDetail")){
				f = new WholeOrderDetail();
				if(getIntent().hasExtra(PARAMETER))
					f.setArguments(getIntent().getBundleExtra(PARAMETER));
				width = WholeOrderDetail.PAGE_WIDTH;
			}else if(className.equals("SalesBillDetail")){
				f = new SalesBillDetail();
				if(getIntent().hasExtra(PARAMETER))
					f.setArguments(getIntent().getBundleExtra(PARAMETER));
				width = SalesBillDetail.PAGE_WIDTH;
			}else if(className.equals("Shifts")){
				f = new Shifts();
				if(getIntent().hasExtra(PARAMETER))
					f.setArguments(getIntent().getBundleExtra(PARAMETER));
			}else if(className.equals("SelectOrderFrom")){
				f = new SelectOrderFrom();
				if(getIntent().hasExtra(PARAMETER))
					f.setArguments(getIntent().getBundleExtra(PARAMETER));
			}else if(className.equals("MemberTypeSetting")){
				f = new MemberTypeSetting();
				if(getIntent().hasExtra(PARAMETER))
					f.setArguments(getIntent().getBundleExtra(PARAMETER));
				width = MemberTypeSetting.PAGE_WIDTH;
			}else{
				// An unknown name finishes the activity before anything is added or scheduled, so
				// the gate stays closed until clearFragments resets it.
				finish();
				return;
			}
			
			// Every page listed above must implement OnWindowFrameTopActionListener, or this cast
			// throws ClassCastException.
			setTopActionListener((OnWindowFrameTopActionListener) f);
			setDefaultFragment(f);
			setPageWidth(width);// 根据class名称设置主体界面布局宽度
			
			// Registered under the intent name, while later hasFragment checks use the fragment's
			// getClassName, so the two must match for showFragment to find this page again.
			inputFragment(className, f);
		}
	}
	
	/**
	 * Gate owned by this WindowActivity: the first caller gets true
	 * and flips it, and every later caller gets false until DELAYRUN_END_TRANSACTION restores it
	 * 1000 ms after a transaction is scheduled.
	 */
	private synchronized Boolean lockPage(){
		if(!isEndTransaction){
			return false;
		}else{
			isEndTransaction = false;
			return true;
		}
	}
	
	/**
	 * 添加Fragment
	 * Fragment切换
	 */
	private void addFragment(Fragment fragment,Boolean def){
		// Uses add, not replace, so earlier pages stay in the container beneath the new one.
		FragmentTransaction mFt = getFragmentManager().beginTransaction();
		if(def){
			mFt.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);	// 默认页面Fragment
		}else{
			mFt.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left);
		}
		mFt.add(R.id.windowActiviey_fragment,fragment);
		mFt.commit();
		
		// Schedules the message that reopens the gate closed by lockPage.
		setDelayMessage(DELAYRUN_END_TRANSACTION,1000);
	}
	
	/**
	 * 设置默认显示Fragment
	 * @param fragment	新Fragment
	 */
	public void setDefaultFragment(Fragment fragment){
		addFragment(fragment,true);
	}
	
	/**
	 * 替换页面Fragment
	 * @param fragment	新Fragment
	 * @param isBack	是否返回
	 */
	public void replaceFragment(Fragment fragment, Boolean isBack){
		FragmentTransaction mFt = getFragmentManager().beginTransaction();
		if(!isBack){
			mFt.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left);
		}else{
			mFt.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right);
		}
		
		// The key comes from the fragment itself, so the fragment must implement the top-bar
		// interface.
		String className = ((OnWindowFrameTopActionListener)fragment).getClassName();
		
		// hideAllFragment commits its own transaction before this one, so every registered page,
		// the target included, is hidden first and then the target is shown. For an unregistered
		// name, the commit carries only the animations.
		if(hasFragment(className)){
			hideAllFragment();
			// Shows the instance passed in, not the one stored under className.
			mFt.show(fragment);
		}
		
		mFt.commit();
		
		((OnWindowFrameTopActionListener)fragment).onTitle();
		
		setDelayMessage(DELAYRUN_END_TRANSACTION,1000);
	}
	
	/**
	 * 替换页面Fragment(旧页面用): 新Fragment取代窗口中的所有页面, 并接收顶部按钮事件
	 * @param activity	所在的WindowActivity
	 * @param fragment	新Fragment
	 * @param isBack	是否返回
	 */
	public static void replaceFragment(Activity activity, Fragment fragment, boolean isBack){
		// Throws ClassCastException if the activity is not a WindowActivity.
		WindowActivity window = (WindowActivity)activity;
		FragmentTransaction mFt = window.getFragmentManager().beginTransaction();
		if(!isBack){
			mFt.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left);
		}else{
			mFt.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right);
		}
		// replace removes every fragment already added to the container, registered or not.
		mFt.replace(R.id.windowActiviey_fragment, fragment);
		mFt.commit();
		// The map is cleared to match, leaving the new page as its only entry. This static path
		// neither takes nor reopens the gate, and does not call onTitle.
		window.mFragments.clear();
		window.inputFragment(((OnWindowFrameTopActionListener)fragment).getClassName(), fragment);
		window.setTopActionListener((OnWindowFrameTopActionListener)fragment);
	}
	
	/**
	 * 显示或创建页面Fragment
	 * @param fragment	新Fragment
	 * @param isBack	是否返回
	 */
	public void showFragment(Fragment fragment, Boolean isBack){
		// While the gate is closed, the request is dropped with no signal to the caller.
		if(lockPage()){
			String className = ((OnWindowFrameTopActionListener)fragment).getClassName();
			// Example: after onCreate registered "SelectShops", a page whose getClassName is "X"
			// is added with a slide, making the map {"SelectShops", "X"}. A later call for "X"
			// goes to replaceFragment, which hides both and shows it.
			if(!hasFragment(className)){
				addFragment(fragment,false);
				inputFragment(className, fragment);
			}else{
				replaceFragment(fragment, isBack);
			}
			setTopActionListener((OnWindowFrameTopActionListener)fragment);
		}
	}
	
	/**
	 * 替换或创建页面Fragment
	 * 
	 * @param fragment
	 *            新Fragment
	 * @param isBack
	 *            是否返回
	 * @param rmFragment
	 *            删除的Fragment
	 */
	public void showFragment(Fragment fragment, Boolean isBack, String rmFragment) {
		// Does not call lockPage, so it runs even while the gate is closed, though addFragment and
		// replaceFragment still schedule the release message.
		String className = ((OnWindowFrameTopActionListener) fragment).getClassName();
		if (!hasFragment(className)) {
			addFragment(fragment, false);
			inputFragment(className, fragment);
		} else {
			replaceFragment(fragment, isBack);

			// rmFragment is removed only when the target was already registered; on a first add it
			// is kept. If it names the page just shown, that page is removed as well.
			if (rmFragment != null) {
				removeFragment(rmFragment);
			}
		}
		setTopActionListener((OnWindowFrameTopActionListener) fragment);
	}
	
	/**
	 * 隐藏所有页面Fragment
	 */
	private void hideAllFragment(){
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		if(mFragments != null && mFragments.size() > 0){
			// Keys are copied to an array before the loop, so the hides do not depend on later map
			// changes.
			String[] keys = mFragments.keySet().toArray(new String[mFragments.size()]);
			for(int i = 0; i < keys.length; i++){
				transaction.hide(mFragments.get(keys[i]));
			}
		}
		// Commits even when nothing was hidden.
		transaction.commit();
	}
	
	/**
	 * 设置标题 键事件回调(顶部按钮)
	 */
	public void setTopActionListener(OnWindowFrameTopActionListener listener){
		mTopActionListener = listener;
	}
	
	/**
	 * 页面Fragment是否存储
	 */
	public Boolean hasFragment(String tag){
		// Lookup is by name, so two instances of the same page class share one entry.
		return mFragments.containsKey(tag);
	}
	
	/**
	 * 存储页面Fragment
	 */
	public void inputFragment(String tag, Fragment fragment){
		// A null or empty tag is not stored. A duplicate tag replaces the mapped fragment, but the
		// earlier fragment remains in the FragmentManager.
		if(tag != null && !tag.equals(""))
			mFragments.put(tag, fragment);
	}
	
	/**
	 * 获取页面Fragment
	 */
	public Fragment getFragment(String tag){
		// Returns null both for a null tag and for a tag that was never stored.
		if(tag != null && mFragments.containsKey(tag)){
			return mFragments.get(tag);
		}else{
			return null;
		}
	}
	
	/**
	 * 删除添加过的Fragment
	 */
	public void removeFragment(String tag){
		Fragment fragment = getFragment(tag);
		
		// Logs at error level on every call, printing null for an unknown tag.
		Log.e(TAG, "removeFragment fragment = " + fragment);
		
		// For an unknown tag, nothing is removed beyond the log line.
		if(tag != null && fragment != null){
			mFragments.remove(tag);
			if(fragment != null){
				FragmentTransaction mFt = getFragmentManager().beginTransaction();
				mFt.remove(fragment);
				mFt.commit();
			}
		}
	}
	
	/**
	 * 设置主体页面宽度
	 * @param width	宽度
	 */
	@SuppressLint("NewApi")
	private void setPageWidth(int width){
		if(!isDestroy){
			int pixels = getPixels(width);
			// The cast requires vMain's params to be LinearLayout.LayoutParams, which always holds
			// after setPageWrapContentHeight has replaced them.
			LinearLayout.LayoutParams lps = (LinearLayout.LayoutParams)vMain.getLayoutParams();
			lps.width = pixels;
			vMain.setLayoutParams(lps);
		}
	}
	
	private void setPageWrapContentHeight(){
		if(!isDestroy){
			// Replaces the whole params object, so any margins or weight from the layout file are
			// dropped.
			vMain.setLayoutParams(new LinearLayout.LayoutParams
					(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * 销毁界面清除所有Fragment
	 */
	private void clearFragments(){
		isDestroy = false;
		// Emptying the map drops the references to page fragments when the window is destroyed.
		if(mFragments != null)
			mFragments.clear();
		// Restores the gate when a pending release message never runs.
		isEndTransaction = true;
	}
	
	@Override
	protected void onDestroy() {
		// Runs before super.onDestroy so the map and gate are reset while the activity is still
		// being torn down.
		clearFragments();
		super.onDestroy();
		// System.gc is only a request to the runtime and may do nothing.
		System.gc();
	}
	
	@Override
	public void onBackClick() {
		// Forwards to the page set most recently by setTopActionListener; with no listener set,
		// the click is ignored.
		if(mTopActionListener != null)
			mTopActionListener.onBackClick();
	}
	
	@Override
	public void onConfirmClick() {
		// Same forwarding rule as onBackClick.
		if(mTopActionListener != null)
			mTopActionListener.onConfirmClick();
	}
	
	@Override
	public void onFinishClick() {
		// Same forwarding rule as onBackClick.
		if(mTopActionListener != null)
			mTopActionListener.onFinishClick();
	}
	
	@Override
	public void onCloseClick() {
		// Same forwarding rule as onBackClick.
		if(mTopActionListener != null)
			mTopActionListener.onCloseClick();
	}

	@Override
	public String getClassName() {
		// Reports TAG as this window's own name.
		return TAG;
	}

	/**
	 * Results passed to the window itself are ignored.
	 */
	@Override
	public void setResults(Bundle bundle) {
	}

	/**
	 * The window sets no title of its own; pages receive onTitle through replaceFragment.
	 */
	@Override
	public void onTitle() {
	}
	
}
