/*
 * Shows a full-screen, partly transparent help tip for one of five tasks chosen by the int "flag"
 * extra, and lets the user jump from it into a matching section of Main. onCreate reads the login
 * bundle and purview() turns its purview bits into the SALES, PURCHASE and PRODUCT fields.
 * handleFlag then picks the title and button images, and it wires the button through init() only
 * when the matching field is 1. The button's click builds an Intent with a module key and a class
 * key, starts Main and finishes this tip. The back key is swallowed, so the tip is closed through
 * its close button.
 */
package veltatia.salewell.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;

import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.ValidData;

@SuppressWarnings("unused")
public class ShowHelpDetails extends Activity {
	private Button mBtn;
	private ImageView mTitle;
	private Button vClose;
	/**
	 * Stays -1 when the intent has no "flag" extra, which falls to handleFlag's default branch: no
	 * images are set and the button gets no listener.
	 */
	private int flag = -1;
	/**标识新增商品分类  0**/
	public static final int FLAG_NEW_CATEGORY = 0;
	/**标识新增商品 1**/
	public static final int FLAG_NEW_PRODUCT = 1;
	/**标识快速采购 2**/
	public static final int FLAG_PURCHASE = 2;
	/**标识商品定价  3**/
	public static final int FLAG_FIXPRICE = 3;
	/**标识其他销售  4**/
	public static final int FLAG_SALES = 4;
    private InputMethodManager imm;
    /**
     * Permission switches filled by purview(). A value of 1 lets the matching tip's button work; 0
     * shows it gray with no click listener.
     */
    private int PURCHASE = 0;
    private int SALES = 0;
    private int PRODUCT = 0;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); //无标题
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);// 全屏
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		setContentView(R.layout.showhelpdetails);
		Bundle bData = UserAuth.getLoginInfo();
        // Concatenating with "" turns a missing purview into the text "null" instead of a null
        // reference, so trim() cannot fail. A value that does not pass validInt leaves _purview at
        // 0, which grants neither sales nor purchase.
        String purview = (""+bData.getString("purview")).trim();
        int _purview = 0;
        if( ValidData.validInt(purview) ){
        	_purview = Integer.valueOf(purview);
        }
        int usertype = 0;
        if( bData.containsKey("usertype") ){
            usertype = bData.getInt("usertype");
        }
        // Must run before handleFlag below, since handleFlag and the button listener read the
        // fields it sets.
        purview(_purview,usertype);
		if (getIntent().hasExtra("flag")) {
			flag = getIntent().getIntExtra("flag", 0);
		}
		mBtn = (Button) findViewById(R.id.show_towords);
		mTitle = (ImageView) findViewById(R.id.show_title);
		vClose = (Button) findViewById(R.id.showHelpDetails_close);
		setWindow();
		// handleFlag needs mBtn and mTitle, so it has to come after the findViewById calls above.
		handleFlag(flag);
		vClose.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v){
        		finish();
        	}
        });
	}

	/**
	 * 
	 *@Title: setWindow
	 * 设置对话框大小、透明度
	 *@return void
	 *
	 */
	@SuppressLint("NewApi")
	private void setWindow() {
		WindowManager wm = this.getWindowManager();
		
		Display d = wm.getDefaultDisplay();
		Point size = new Point();
		d.getSize(size);
		int width = size.x;
		int height = size.y;

		// Multiplying by 1.0 keeps the window at the full display size. Alpha 0.8 makes the whole
		// window, content included, 80 percent opaque so the screen behind shows through.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		
		lp.height = (int) (height * 1.0);
		lp.width = (int) (width * 1.0);

		lp.alpha = 0.8f;

		getWindow().setAttributes(lp);
	}

	/**
	 * 
	 *@Title: init
	 * 初始化操作
	 *@return void
	 *
	 */
	private void init() {
		// Only called by handleFlag after the flag's permission passed, so each branch's
		// permission test below repeats that gate.
		mBtn.setClickable(true);
		mBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

				if (flag == 0) {
					if( PRODUCT != 0 ){
						Intent mintent = new Intent();
						// Flags 0, 1 and 3 all send module key 5 and differ only in class key,
						// with flag 3 adding a filter extra.
						mintent.putExtra( "veltatia.salewell.pages.Main.module_key",5 ); // 跳到Main模块
						mintent.putExtra( "veltatia.salewell.pages.Main.class_key",LeftMenuProduct.CLASS_PRODUCTCATEGORY  ); // 跳到Main模块
						mintent.setFlags(
								Intent.FLAG_ACTIVITY_CLEAR_TOP
										| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						mintent.setClass(ShowHelpDetails.this, Main.class);
						startActivity(mintent);
						// 切换动画
						ShowHelpDetails.this.overridePendingTransition(
								R.anim.slide_in_left, R.anim.slide_out_right);
						// Finishing right after the launch means the tip is not left beneath Main.
						ShowHelpDetails.this.finish();
					}

				} else if (flag == 1) {
					if( PRODUCT != 0 ){
						Intent mintent = new Intent();
						mintent.putExtra( "veltatia.salewell.pages.Main.module_key",5 ); // 跳到Main模块
						mintent.putExtra( "veltatia.salewell.pages.Main.class_key",LeftMenuProduct.CLASS_PRODUCTLIST  ); // 跳到Main模块
						mintent.setFlags(
								Intent.FLAG_ACTIVITY_CLEAR_TOP
										| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						mintent.setClass(ShowHelpDetails.this, Main.class);
						startActivity(mintent);
						ShowHelpDetails.this.overridePendingTransition(
								R.anim.slide_in_left, R.anim.slide_out_right);
						ShowHelpDetails.this.finish();
					}

				} else if (flag == 2) {
					if( PURCHASE != 0 ){
						Intent mintent = new Intent();
						// The purchase tip uses the same launch steps, but it is gated by PURCHASE
						// and sends module key 0 with a LeftMenuPurchase class key.
						mintent.putExtra( "veltatia.salewell.pages.Main.module_key",0 ); 
						mintent.putExtra( "veltatia.salewell.pages.Main.class_key",LeftMenuPurchase.CLASS_PRODUCTPURCHASE  ); // 跳到Main模块
						mintent.setFlags(
								Intent.FLAG_ACTIVITY_CLEAR_TOP
										| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						mintent.setClass(ShowHelpDetails.this, Main.class);
						startActivity(mintent);
						ShowHelpDetails.this.overridePendingTransition(
								R.anim.slide_in_left, R.anim.slide_out_right);
						ShowHelpDetails.this.finish();
					}

				} else if (flag == 3) {
					if( PRODUCT != 0 ){
						Intent mintent = new Intent();
						mintent.setClass(ShowHelpDetails.this, Main.class);
						mintent.putExtra( "veltatia.salewell.pages.Main.module_key",5 ); // 跳到Main模块
						mintent.putExtra( "veltatia.salewell.pages.Main.class_key",LeftMenuProduct.CLASS_PRODUCTLIST  ); // 跳到Main模块
						// Flag 1 opens the same product list class; the only difference here is
						// the extra "filter" of 0 for Main to read.
						mintent.putExtra( "filter",0);
						mintent.setFlags(
								Intent.FLAG_ACTIVITY_CLEAR_TOP
										|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(mintent);
						ShowHelpDetails.this.overridePendingTransition(
								R.anim.slide_in_left, R.anim.slide_out_right);
						ShowHelpDetails.this.finish();
					}

				} else if (flag == 4) {
					// Gated by SALES, the only field that depends on bit 1 of purview.
					if( SALES != 0 ){
						Intent mintent = new Intent();
						mintent.setClass(ShowHelpDetails.this, Main.class);
						mintent.putExtra( "veltatia.salewell.pages.Main.module_key",1 ); // 跳到Main模块
						mintent.putExtra( "veltatia.salewell.pages.Main.class_key",LeftMenuSales.CLASS_SALES  ); // 跳到Main模块
						mintent.setFlags(
								Intent.FLAG_ACTIVITY_CLEAR_TOP
										| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(mintent);
						// 切换动画
						ShowHelpDetails.this.overridePendingTransition(
								R.anim.slide_in_left, R.anim.slide_out_right);
						ShowHelpDetails.this.finish();
					}
				}
			}
		});

	}

	/**
	 * 
	 *@Title: handleFlag
	 * 处理按钮样式
	 *@param flag
	 *@return void
	 *
	 */
	private void handleFlag(int flag) {
		// Flags 0 and 1 share both images. Each case shows the normal button and calls init() only
		// when its field is 1; otherwise it shows the gray image and leaves the button without a
		// listener.
		switch (flag) {
		case 0:
			mTitle.setBackgroundResource(R.drawable.n_tips_bg_product);
			if( PRODUCT == 1 ){
				mBtn.setBackgroundResource(R.drawable.n_tips_btn_new);
				init();
			}else{
				mBtn.setBackgroundResource(R.drawable.n_tips_btn_new_gray);
			}
			break;
		case 1:
			mTitle.setBackgroundResource(R.drawable.n_tips_bg_product);
			if( PRODUCT == 1 ){
				mBtn.setBackgroundResource(R.drawable.n_tips_btn_new);
				init();
			}else{
				mBtn.setBackgroundResource(R.drawable.n_tips_btn_new_gray);
			}
			break;
		case 2:
			mTitle.setBackgroundResource(R.drawable.n_tips_bg_spcg);
			if( PURCHASE == 1 ){
				mBtn.setBackgroundResource(R.drawable.n_tips_btn_ljcg);
				init();
			}else{
				mBtn.setBackgroundResource(R.drawable.n_tips_btn_ljcg_gray);
			}
			break;
		case 3:
			mTitle.setBackgroundResource(R.drawable.n_tips_bg_spdj);
			if( PRODUCT == 1 ){
				mBtn.setBackgroundResource(R.drawable.n_tips_btn_ljdj);
				init();
			}else{
				mBtn.setBackgroundResource(R.drawable.n_tips_btn_ljdj_gray);
			}
			break;
		case 4:
			mTitle.setBackgroundResource(R.drawable.n_tips_bg_qtxs);
			if( SALES == 1 ){
				mBtn.setBackgroundResource(R.drawable.n_tips_btn_ljxs);
				init();
			}else{
				mBtn.setBackgroundResource(R.drawable.n_tips_btn_ljxs_gray);
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/***
	 * 
	 * 处理点击事件
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Hides the soft keyboard on a touch-down that no view consumed. HIDE_IMPLICIT_ONLY leaves
		// a keyboard the user opened explicitly.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (getCurrentFocus() != null
					&& getCurrentFocus().getWindowToken() != null) {
				imm.hideSoftInputFromWindow(
						getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_IMPLICIT_ONLY);
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * 处理返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true for KEYCODE_BACK marks the key as handled, so it does not finish the
		// activity; other keys keep the default handling.
		switch (keyCode) {	
			case KeyEvent.KEYCODE_BACK:
				
				return true;//屏蔽返回键
			default:
				return super.onKeyDown(keyCode, event);	
		}
	}
	/**
	 * 处理权限判断
	 * @param total:权限
	 * @param usertype
	 */
	private void purview(int total,int usertype){	
		// Each bit of total enables one module: total 3 sets SALES and PURCHASE to 1, total 2 sets
		// only PURCHASE, and total 0 sets neither. PRODUCT becomes 1 whatever total holds, and
		// usertype is not read.
		if( (total&1)==1 ){ //销售
			SALES = 1;
		}else{
			SALES = 0;
		}
		if( (total&2)==2 ){ //采购
			PURCHASE = 1;
		}else{
			PURCHASE = 0;
		}
		PRODUCT = 1;
		
	}

}
