/*
 * Hosts one WholeSaleNew fragment under a custom top bar and passes the bar's button clicks on to
 * that fragment. onCreate inflates the layout, looks up the bar views, sets the starting bar
 * state, then either reuses a fragment the FragmentManager restored or creates a new one whose
 * arguments come from the intent's PARAMETER bundle. The fragment, cast to
 * OnWindowFrameTopActionListener, is stored in mTopActionListener, so a tap travels TopClicks →
 * on*Click → fragment. The public show/hide and title setters let the fragment reshape the bar
 * later, and the content width is taken from WholeSaleNew.PAGE_WIDTH.
 */
package veltatia.salewell.pages;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import veltatia.salewell.pages.WindowFrameTop.OnWindowFrameTopActionListener;
import veltatia.salewell.pages.lib.BasicActivity;

public class WholeSaleNewActivity extends BasicActivity implements OnWindowFrameTopActionListener {
	/**
	 * Returned by getClassName.
	 */
	public static final String TAG = "WholeSaleNewActivity";	
	/**
	 * Intent extra key whose Bundle becomes the arguments of a newly created fragment; it is not
	 * read when a restored fragment is reused.
	 */
	public static final String PARAMETER = "veltatia.salewell.pages.WholeSaleNewActivity.PARAMETER";

	
	private LinearLayout vMain;
	private Button vBack;
	private TextView vCenterTitle,vCenterTopTitle,vCenterBottomTitle;
	private ProgressBar vCenterRightLoading;
	private Button vConfirm,vFinish,vClose;
	/**
	 * Per instance, so each window's top-bar clicks go to its own fragment.
	 */
	private OnWindowFrameTopActionListener mTopActionListener;
	
	@Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
		setContentView(R.layout.whole_sale_new_activity); 
		isDestroy = false;
		setCanBack(false);
		// initView must run first, because initWindowTop, initFragment and setPageWidth all
		// dereference the view fields it fills.
		initView();
		initWindowTop();
		initFragment();
    }
    
    private void initView(){
    	this.vMain = (LinearLayout) findViewById(R.id.wholeSaleNewActivity_main);
    	this.vBack = (Button) findViewById(R.id.wholeSaleNewActivity_back);
    	this.vCenterTitle = (TextView) findViewById(R.id.wholeSaleNewActivity_center);
    	this.vCenterTopTitle = (TextView) findViewById(R.id.wholeSaleNewActivity_center_top);
    	this.vCenterBottomTitle = (TextView) findViewById(R.id.wholeSaleNewActivity_center_bottom);
    	this.vCenterRightLoading = (ProgressBar) findViewById(R.id.wholeSaleNewActivity_center_right_loading);
    	this.vConfirm = (Button) findViewById(R.id.wholeSaleNewActivity_confirm);
    	this.vFinish = (Button) findViewById(R.id.wholeSaleNewActivity_finish);
    	this.vClose = (Button) findViewById(R.id.wholeSaleNewActivity_close);
    	// Sets the default title; a later setCenterTitle call replaces it.
    	setCenterTitle(getResources().getString(R.string.wholeSale_new));
    	// Each button gets its own TopClicks, but TopClicks keeps no state and tells the buttons
    	// apart by view id.
    	vBack.setOnClickListener(new TopClicks());
    	vConfirm.setOnClickListener(new TopClicks());
    	vFinish.setOnClickListener(new TopClicks());
    	vClose.setOnClickListener(new TopClicks());
    }

    public void showBack(){
    	vBack.setVisibility(View.VISIBLE);
    }
    public void hideBack(){
    	vBack.setVisibility(View.GONE);
    }
    
    public void showCenterTitle(){
    	vCenterTitle.setVisibility(View.VISIBLE);
    }
    public void hideCenterTitle(){
    	vCenterTitle.setVisibility(View.GONE);
    }
    
    public void showCenterTopTitle(){
    	vCenterTopTitle.setVisibility(View.VISIBLE);
    }
    public void hideCenterTopTitle(){
    	vCenterTopTitle.setVisibility(View.GONE);
    }
    
    public void showCenterBottomTitle(){
    	vCenterBottomTitle.setVisibility(View.VISIBLE);
    }
    public void hideCenterBottomTitle(){
    	vCenterBottomTitle.setVisibility(View.GONE);
    }
    
    public void showConfirm(){
    	vConfirm.setVisibility(View.VISIBLE);
    }
    public void hideConfirm(){
    	vConfirm.setVisibility(View.GONE);
    }
    
    public void showFinish(){
    	vFinish.setVisibility(View.VISIBLE);
    }
    public void hideFinish(){
    	vFinish.setVisibility(View.GONE);
    }
    
    public void showClose(){
    	vClose.setVisibility(View.VISIBLE);
    }
    public void hideClose(){
    	vClose.setVisibility(View.GONE);
    }
    
    public void showCenterRightLoading(){
    	vCenterRightLoading.setVisibility(View.VISIBLE);
    }
    public void hideCenterRightLoading(){
    	vCenterRightLoading.setVisibility(View.GONE);
    }
    
    public void setCenterTitle(String title){
    	vCenterTitle.setText(title);
    }
    
    public void setCenterTopTitle(String title){
    	vCenterTopTitle.setText(title);
    }
    
    /**
     * Starting bar: only the center title and the close button are visible, and the fragment can
     * reveal the rest through the public show methods.
     */
    private void initWindowTop(){
    	hideBack();
    	
    	showCenterTitle();
    	hideCenterTopTitle();
    	hideCenterBottomTitle();
    	hideCenterRightLoading();
    	
    	hideConfirm();
    	hideFinish();
    	showClose();
    }
    
    private void initFragment(){
    	// After a configuration change the FragmentManager re-adds the previous fragment to this
    	// container, so looking it up first avoids adding a second copy.
    	Fragment restored = getFragmentManager().findFragmentById(R.id.wholeSaleNewActivity_fragment);
    	Fragment fragment = restored != null ? restored : new WholeSaleNew();
    	// Arguments go only on a fresh fragment, because a restored one already carries its saved
    	// arguments and Android rejects setArguments on an active fragment.
    	if(restored == null && getIntent().hasExtra(PARAMETER)){
    		fragment.setArguments(getIntent().getBundleExtra(PARAMETER));
    	}
    	int width = WholeSaleNew.PAGE_WIDTH;
    	// The cast requires the fragment type to implement the listener interface, and it is done
    	// for restored and fresh fragments alike so clicks reach the live instance.
    	setTopActionListener((OnWindowFrameTopActionListener) fragment);
    	if(restored == null){
    		// Goes through addFragment with isDefault true, so the fragment fades in and is not
    		// put on the back stack.
    		setDefaultFragment(fragment);
    	}
    	setPageWidth(width);
    }
    /**
     * isDefault true gives a fade transition and false gives the slide-in-right/slide-out-left
     * animators; either way the fragment is added, not replaced, in the same container.
     */
    private void addFragment(Fragment fragment,Boolean isDefault){
        FragmentTransaction mFt = getFragmentManager().beginTransaction();
        if(isDefault){
        	mFt.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        }else{
        	mFt.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left);
        }
        mFt.add(R.id.wholeSaleNewActivity_fragment , fragment);
        // commit is asynchronous, so the fragment is attached on a later pass of the main loop,
        // not before this method returns.
        mFt.commit();
    }
    
    public void setDefaultFragment(Fragment fragment){
    	addFragment(fragment,true);
    }
    
    public void setTopActionListener(OnWindowFrameTopActionListener listener){
    	mTopActionListener = listener;
    }
    
    /**
     * The cast holds only while vMain's parent is a LinearLayout, because a view's layout params
     * type is set by its parent.
     */
    private void setPageWidth(int width){
    	// The resize is skipped once isDestroy is set.
    	if(!isDestroy){
	        int pixels = getPixels(width);
	    	LinearLayout.LayoutParams lps = (LinearLayout.LayoutParams) vMain.getLayoutParams();
	    	lps.width = pixels;
	    	vMain.setLayoutParams(lps);
    	}
    }
 
    @Override
    protected void onResume() {
    	super.onResume();
    }
    
    private void destroy_2(){
    	isDestroy = false;
    	
    }
    
    @Override
    protected void onDestroy(){
    	destroy_2();
    	super.onDestroy();
    	System.gc();
    }
    
    @Override
	public void onBackClick() {
		// mTopActionListener is set in initFragment during onCreate, and if it is still null the
		// click is dropped.
		if(mTopActionListener != null){
			mTopActionListener.onBackClick();
		}
	}

	@Override
	public void onTitle() {
	}

	@Override
	public void onConfirmClick() {
		if(mTopActionListener != null){
			mTopActionListener.onConfirmClick();
		}
	}

	@Override
	public void onFinishClick() {
		if(mTopActionListener != null){
			mTopActionListener.onFinishClick();
		}
	}
	
	@Override
	public void onCloseClick() {
		if(mTopActionListener != null){
			mTopActionListener.onCloseClick();
		}
	}

	@Override
	public String getClassName() {
		return TAG;
	}

	private class TopClicks implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// Ids that match no case are ignored.
			switch(v.getId()){
			case R.id.wholeSaleNewActivity_back:
				onBackClick();
				break;
			case R.id.wholeSaleNewActivity_confirm:
				onConfirmClick();
				break;
			case R.id.wholeSaleNewActivity_finish:
				onFinishClick();
				break;
			case R.id.wholeSaleNewActivity_close:
				onCloseClick();
				break;
			}			
		}
		
	}

	@Override
	public void setResults(Bundle bundle) {
	}
}
