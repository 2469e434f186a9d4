/*
 * Runs the step-by-step help screen as a seven-page ViewPager. Each page shows a full-screen
 * image, and a gray variant is used wherever the user's purview bits or user type leave a feature
 * off. Only the current page and its two neighbours keep decoded bitmaps; the others are recycled
 * on each page change to limit memory. The action button checks the local database through IsSave
 * and then opens either a module of Main or ShowHelpDetails, and it always closes this screen.
 */
package veltatia.salewell.pages.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.ScreenSize;
import veltatia.salewell.libs.ValidData;
import veltatia.salewell.pages.LeftMenuBarcode;
import veltatia.salewell.pages.LeftMenuPurchase;
import veltatia.salewell.pages.LeftMenuReserve;
import veltatia.salewell.pages.LeftMenuSales;
import veltatia.salewell.pages.Main;
import veltatia.salewell.pages.R;
import veltatia.salewell.pages.ShowHelpDetails;
import veltatia.salewell.pages.sql.MerchantUser;

public class HelpStep extends Activity {
	/**
	 * Feature flags filled by purview(): 1 shows the normal image and lets the action button work
	 * on the matching page; 0 shows the gray image and makes the button do nothing there. If no
	 * user is logged in, all four stay 0.
	 */
	private int QTXS=0;
	private int BARCODE=0;
	private int SPJH=0;
	private int KCZL=0;

	/**
	 * Index of the selected pager page. It is updated by GuidePageChangeListener and read by the
	 * action button and the fling check.
	 */
	private int currPage = 0;
	/**
	 * Static scratch slots: getBitmap() fills both, setBackground() uses mDrawable and clears it,
	 * and mBitmap keeps the last decoded bitmap until rceycleMbitmap() runs.
	 */
	private static Bitmap mBitmap = null;
	private static Drawable mDrawable = null;
	/**
	 * One entry per shown page: 1 means that page's ImageView holds a decoded background, 0 means
	 * none. Its size also sets the adapter's page count.
	 */
	private ArrayList<Integer> mSets;
	private GestureDetector gestureDetector;
	private ViewPager viewPager;
	private ArrayList<View> pageViews;
	private ViewGroup main;
	private TextView close;
	private TextView close_begin;
	private TextView vAction;
	/**
	 * Created lazily by getDh() and closed by destroyDh() in the action click.
	 */
	private DatabaseHelper dh = null;

	@Override
	public void onCreate(@SuppressWarnings("unused")
	Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView further down, or the
		// framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		main = (ViewGroup) getLayoutInflater().inflate(R.layout.help_step, null);
		LayoutInflater inflater = getLayoutInflater();
		gestureDetector = new GestureDetector(getApplication(), new MyOnGestureListener());
		// The flags must be set before the first setBackground calls, because getBitmap() picks
		// normal or gray images from them.
		if(UserAuth.validLogin()){
			Bundle bundle=UserAuth.getLoginInfo();
			int usertype=0;
			if(bundle.containsKey("usertype")){
				 usertype=bundle.getInt("usertype",0);
			}			
			// Adding "" turns a missing purview into text instead of null; anything that does not
			// pass the integer check counts as 0.
			String str=("" + bundle.getString("purview")).trim();
			int purview =ValidData.validInt(str)?Integer.valueOf(str):0;
			purview(usertype,purview);
		}

		// All eight pages are inflated up front, but the adapter shows only indices 0..6, the
		// pages that get images.
		pageViews = new ArrayList<View>(8);

		pageViews.add(inflater.inflate(R.layout.item1, null));
		pageViews.add(inflater.inflate(R.layout.item2, null));
		pageViews.add(inflater.inflate(R.layout.item3, null));
		pageViews.add(inflater.inflate(R.layout.item4, null));
		pageViews.add(inflater.inflate(R.layout.item5, null));
		pageViews.add(inflater.inflate(R.layout.item6, null));
		pageViews.add(inflater.inflate(R.layout.item7, null));
		pageViews.add(inflater.inflate(R.layout.item8, null));

		// mSets must exist before setBackground(), which writes into it. Only page 0 and its
		// neighbour 1 are decoded now; the others load as the user swipes.
		initSets();
		setBackground(0);
		setBackground(1);
		viewPager = (ViewPager) main.findViewById(R.id.guidePages);
		setContentView(main);

		close = (TextView) main.findViewById(R.id.close_tv);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			}
		});
		close_begin = (TextView) main.findViewById(R.id.close_begin);
		close_begin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			}
		});
		// The start button is shown only on the last page, by onPageSelected.
		close_begin.setVisibility(View.GONE);

		vAction = (TextView) main.findViewById(R.id.close_action);
		vAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each guarded page whose flag is 0 makes the click a no-op: the screen stays open
				// and nothing is started. With no login, all of pages 1-5 return here.
				if(currPage==1 && BARCODE==0){//自定义条码 公用-超级管理员
					return;
				}else if(currPage==2 && SPJH==0){//商品进货	
					return;
				}else if(currPage==3 && QTXS==0){//销售 进销存-抹零
					return;
				}else if(currPage==4 && QTXS==0){//销售 进销存-抹零
					return;
				}else if(currPage==5 && KCZL==0){//库存总量
					return;
				}			
				// All three database checks run before destroyDh(), because each of them needs the
				// open helper.
				boolean jinhuo=IsSave.isBuy(UserAuth.getLoginInfo(), getDh());//判断是否进货
				boolean saled=IsSave.isSaled(UserAuth.getLoginInfo(), getDh());//判断是否销售
				int fixnum=PageFunction.getFixpriceNum(getDh().getDb());//设置特价数量
				destroyDh();
				if(UserAuth.validLogin()){		
					Intent mintent=new Intent(HelpStep.this,Main.class);
					// Example for page 3: no sales and zero fixed-price items send the user to
					// ShowHelpDetails, with flag 2 if isBuy is false and flag 1 if it is true. If
					// sales exist, Main opens on module 1, the sales class.
					switch (currPage) {
					case 1:	
						mintent.putExtra("veltatia.salewell.pages.Main.module_key", 3);//指定第几项 从0开始
						mintent.putExtra("veltatia.salewell.pages.Main.class_key", veltatia.salewell.pages.LeftMenuBarcode.CLASS_CUSTOMBARCODE);//指定打开那class
						break;
					case 2:
						mintent.putExtra("veltatia.salewell.pages.Main.module_key", 0);//指定第几项 从0开始
						mintent.putExtra("veltatia.salewell.pages.Main.class_key", veltatia.salewell.pages.LeftMenuPurchase.CLASS_PRODUCTPURCHASE);//指定打开那class
						break;
					case 3:
					case 4:
						if(saled){
							mintent.putExtra("veltatia.salewell.pages.Main.module_key",1);//指定第几项 从0开始
							mintent.putExtra("veltatia.salewell.pages.Main.class_key",LeftMenuSales.CLASS_SALES);//指定打开那class
						}else{
							if(fixnum>0){
								mintent.putExtra("veltatia.salewell.pages.Main.module_key",1);//指定第几项 从0开始
								mintent.putExtra("veltatia.salewell.pages.Main.class_key",LeftMenuSales.CLASS_SALES);//指定打开那class
							}else{
								if(!jinhuo){
									mintent.setClass(getApplicationContext(), ShowHelpDetails.class);
									mintent.setFlags(2);
								}else{
									mintent.setClass(getApplicationContext(), ShowHelpDetails.class);
									mintent.setFlags(1);
								}								
							}
						}						
						break;
					case 5:
						if(jinhuo){
							mintent.setClass(getApplicationContext(), ShowHelpDetails.class);	
							mintent.setFlags(1);
						}else{
							if(fixnum<=0){
								mintent.setClass(getApplicationContext(), ShowHelpDetails.class);	
								mintent.setFlags(2);
							}else{
								if(!saled){
									mintent.setClass(getApplicationContext(), ShowHelpDetails.class);	
									mintent.setFlags(3);
								}else{
									mintent.putExtra("veltatia.salewell.pages.Main.module_key",2);//指定第几项 从0开始
									mintent.putExtra("veltatia.salewell.pages.Main.class_key",LeftMenuReserve.CLASS_INVENTORY);//指定打开那class
								}
							}
						}				
						break;
					// Any other page starts Main with no module extras. The action button is
					// hidden on pages 0 and 6, though.
					default:
						break;
					}
					startActivity(mintent);
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
				// The screen closes on every path past the guards, including when the login is no
				// longer valid and nothing is started.
				finish();
			}
		});
		vAction.setVisibility(View.GONE);
		initBtnSize();
		viewPager.setAdapter(new GuidePageAdapter());
		viewPager.setOnPageChangeListener(new GuidePageChangeListener());
	}
	
	
	private DatabaseHelper getDh(){
		// Builds a new helper on first use, or after destroyDh() has set the field back to null.
		if(dh==null || !(dh instanceof DatabaseHelper)){
			dh = new DatabaseHelper(getApplicationContext());
		}
		return dh;
	}
	
	private void destroyDh(){
		if(dh instanceof DatabaseHelper){
			// Closes the database the helper handed out, then the helper itself.
			dh.getDb().close();
			dh.close();
		}
		dh=null;
	}

	private void initSets() {
		mSets = new ArrayList<Integer>(5);
		mSets.add(0, 0);
		mSets.add(1, 0);
		mSets.add(2, 0);
		mSets.add(3, 0);
		mSets.add(4, 0);
		mSets.add(5, 0);
		mSets.add(6, 0);
	}

	private void setTextViewSize(TextView tView, int width, int height) {
		tView.setWidth(width);
		tView.setHeight(height);
	}

	/**
	 * The existing layout params are copied into a RelativeLayout version so the view sits at the
	 * bottom centre, raised by the scaled margin. The -1 argument is RelativeLayout.TRUE.
	 */
	private void setTextViewLayoutParams(TextView tView, int width, int height, int margin) {
		ViewGroup.LayoutParams lps = tView.getLayoutParams();
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(lps);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
		lp.setMargins(0, 0, 0, margin);
		setTextViewSize(tView, width, height);
		tView.setLayoutParams(lp);
	}

	/**
	 * Sizes the three buttons in proportion to the screen. The close button gets only a size; the
	 * other two also get their bottom placement.
	 */
	private void initBtnSize() {
		CloseButtonFix cbf = new CloseButtonFix(getApplicationContext());
		BeginButtonFix bbf = new BeginButtonFix(getApplicationContext());
		ActionButtonFix abf = new ActionButtonFix(getApplicationContext());
		setTextViewSize(close, cbf.getWidth(), cbf.getHeight());
		setTextViewLayoutParams(close_begin, bbf.getWidth(), bbf.getHeight(), bbf.getMarginBottom());
		setTextViewLayoutParams(vAction, abf.getWidth(), abf.getHeight(), abf.getMarginBottom());
	}

	/**
	 * Keeps bitmaps only for curIndex and its neighbours. Example: on page 3, pages 2 and 4 are
	 * decoded if not loaded yet, pages 0, 1, 5 and 6 are recycled if loaded, and page 3 is left as
	 * it is.
	 */
	private void resetBackground(int curIndex) {
		for (int i = 0; i < mSets.size(); i++) {
			if (i == curIndex - 1 || i == curIndex + 1) {
				if (mSets.get(i) != 1) {
					setBackground(i);
				}
			} else if (i != curIndex) {
				if (mSets.get(i) == 1) {
					recycleBackground(i);
				}
			}
		}
	}

	/**
	 * Chooses the drawable for a page and decodes it into the static mBitmap and mDrawable. Pages
	 * 1-5 use the gray resource when their flag is 0; pages 3 and 4 both follow QTXS.
	 */
	private void getBitmap(int index) {
		int drawable = 0;
		switch (index) {
		case 0:
			drawable = R.drawable.step1;
			break;
		case 1:
			if(BARCODE==0){
				drawable = R.drawable.step2_gray;
			}else{
				drawable = R.drawable.step2;
			}			
			break;
		case 2:
			if(SPJH==0){
				drawable = R.drawable.step3_gray;
			}else{
				drawable = R.drawable.step3;
			}						
			break;
		case 3:	
			if(QTXS==0){
				drawable = R.drawable.step4_gray;
			}else{
				drawable = R.drawable.step4;				
			}	
			break;
		case 4:
			if(QTXS==0){
				drawable = R.drawable.step5_gray;
			}else{
				drawable = R.drawable.step5;
			}				
			break;
		case 5:
			if(KCZL==0){
				drawable = R.drawable.step6_gray;
			}else{
				drawable = R.drawable.step6;
			}
			break;
		case 6:
			drawable = R.drawable.step7;
			break;
		default:
			break;
		}
		InputStream is = getResources().openRawResource(drawable);

		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds false, the full pixel data is decoded at the image's own size,
		// not only its dimensions.
		options.inJustDecodeBounds = false;

		mBitmap = BitmapFactory.decodeStream(is, null, options);

		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		mDrawable = new BitmapDrawable(mBitmap);
	}

	/**
	 * Returns without doing anything when the slot already holds a view. A new page is inserted
	 * only for an index past the end of the list or a null slot.
	 */
	private void addPageViews(int index) {
		if (pageViews.size() > index && pageViews.get(index) != null)
			return;

		LayoutInflater inflater = getLayoutInflater();

		switch (index) {
		case 0:
			pageViews.add(index, inflater.inflate(R.layout.item1, null));
			break;
		case 1:
			pageViews.add(index, inflater.inflate(R.layout.item2, null));
			break;
		case 2:
			pageViews.add(index, inflater.inflate(R.layout.item3, null));
			break;
		case 3:
			pageViews.add(index, inflater.inflate(R.layout.item4, null));
			break;
		case 4:
			pageViews.add(index, inflater.inflate(R.layout.item1, null));
			break;
		case 5:
			pageViews.add(index, inflater.inflate(R.layout.item1, null));
			break;
		case 6:
			pageViews.add(index, inflater.inflate(R.layout.item1, null));
			break;
		default:
			break;
		}
	}

	@SuppressLint("NewApi")
	private void setBackground(int index) {
		addPageViews(index);
		getBitmap(index);
		final int VERSION = Build.VERSION.SDK_INT;
		// View.setBackground exists only from API 16, so older devices use setBackgroundDrawable
		// instead.
		if (VERSION < 16) {
			((ImageView) pageViews.get(index).findViewById(R.id.step_img))
					.setBackgroundDrawable(mDrawable);
		} else {
			((ImageView) pageViews.get(index).findViewById(R.id.step_img))
					.setBackground(mDrawable);
		}
		// Marks the page as loaded for resetBackground and recycleAllBackground, then drops the
		// shared drawable reference so the next decode starts clean.
		mSets.set(index, 1);
		mDrawable = null;
	}

	private void recycleAllBackground() {
		for (int i = 0; i < mSets.size(); i++) {
			if (mSets.get(i) == 1) {
				recycleBackground(i);
			}
		}
	}

	/**
	 * Only pages that still have a view are recycled; their mSets entry returns to 0 so the page
	 * is decoded again if it comes back into range.
	 */
	private void recycleBackground(int index) {
		if (pageViews.size() > index && pageViews.get(index) != null) {
			recycleBackgroundBitMap((ImageView) pageViews.get(index)
					.findViewById(R.id.step_img));
			mSets.set(index, 0);
		}
	}

	private void recycleBackgroundBitMap(ImageView view) {
		if (view != null) {
			// The background is expected to be the BitmapDrawable that setBackground() installed.
			BitmapDrawable bd = (BitmapDrawable) view.getBackground();
			rceycleBitmapDrawable(bd);
			rceycleBitmap(view.getDrawingCache());
		}
	}

	private void rceycleBitmapDrawable(BitmapDrawable bd) {
		if (bd != null) {
			Bitmap bitmap = bd.getBitmap();
			if (!bitmap.isRecycled()) {
				rceycleBitmap(bitmap);
			}
		}
	}

	private void rceycleBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			// An explicit collection request is made after each recycle.
			System.gc();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// When the gesture detector takes the event (a long leftward fling on the last page), the
		// event is passed on as ACTION_CANCEL, so the child views drop the gesture.
		if (gestureDetector.onTouchEvent(ev)) {
			ev.setAction(MotionEvent.ACTION_CANCEL);
		}
		return super.dispatchTouchEvent(ev);
	}

	private void destroy_2() {
		close_begin = null;
		close = null;
		gestureDetector = null;
		// Backgrounds must be recycled before recyclePageViews() clears the list, because
		// recycleBackground finds each ImageView through pageViews.
		recycleAllBackground();
		recyclePageViews();
		mSets.clear();
		mSets = null;
		// mBitmap is usually the last page's background, which recycleAllBackground may already
		// have recycled. The isRecycled check stops a second recycle.
		rceycleMbitmap();
		mDrawable = null;
		viewPager = null;
		main = null;
	}

	private void rceycleMbitmap() {
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
			mBitmap = null;
			System.gc();
		}
	}

	private void recyclePageViews() {
		pageViews.clear();
		pageViews = null;
	}

	@Override
	protected void onDestroy() {
		destroy_2();
		super.onDestroy();
	}

	private void purview(int usertype,int total){
		// Bits of total map to flags. Example: total 5 (binary 101) gives QTXS=1, SPJH=0, KCZL=1.
		if((total&1) == 1){
			QTXS=1;
		}else{
			QTXS=0;
		}	
		if((total&2) == 2){
			SPJH=1;
		}else{
			SPJH=0;
		}
		// BARCODE depends only on the user type, not on the purview bits.
		if(usertype==MerchantUser.VALUE_KEY_USERTYPE_SUPER){
			BARCODE=1;	
		}else{
			BARCODE=0;
		}
		if((total&4) == 4){
			KCZL=1;
		}else{
			KCZL=0;
		}
	}
	
	/**
	 * Redeclares the size fields, which hides the base fields. The getters are therefore
	 * overridden with the same formula so that they read these values and not ActionButtonFix's.
	 */
	public static class BeginButtonFix extends ActionButtonFix {
		protected int mButtonWidth = 325;
		protected int mButtonHeight = 70;
		protected int mMarginBottom = 118;

		public BeginButtonFix(Context context) {
			super(context);
		}

		@Override
		public int getWidth() {
			// Example: a 1920-pixel-wide screen gives 1920/1200*325 = 520; on a 1080-pixel-high
			// screen the margin is 1080/720*118 = 177.
			return (int) ((float) mDm.widthPixels / mDefaultWidth * mButtonWidth);
		}

		@Override
		public int getHeight() {
			return (int) ((float) mDm.heightPixels / mDefaultHeight * mButtonHeight);
		}

		@Override
		public int getMarginBottom() {
			return (int) ((float) mDm.heightPixels / mDefaultHeight * mMarginBottom);
		}

	}

	/**
	 * A 72×72 button on the 1200×720 reference layout, scaled the same way; on 1920×1080 it
	 * becomes 115×108.
	 */
	public static class CloseButtonFix extends ActionButtonFix {
		protected int mButtonWidth = 72;
		protected int mButtonHeight = 72;
		protected int mMarginBottom = 0;

		public CloseButtonFix(Context context) {
			super(context);
		}

		@Override
		public int getWidth() {
			return (int) ((float) mDm.widthPixels / mDefaultWidth * mButtonWidth);
		}

		@Override
		public int getHeight() {
			return (int) ((float) mDm.heightPixels / mDefaultHeight * mButtonHeight);
		}

		@Override
		public int getMarginBottom() {
			return (int) ((float) mDm.heightPixels / mDefaultHeight * mMarginBottom);
		}

	}

	/**
	 * Scales sizes designed for a 1200×720 reference screen to the real display metrics. Width
	 * scales with screen width, and height and margin scale with screen height.
	 */
	public static class ActionButtonFix {
		protected int mDefaultWidth = 1200;
		protected int mDefaultHeight = 720;
		protected int mButtonWidth = 325;
		protected int mButtonHeight = 70;
		protected int mMarginBottom = 50;
		protected DisplayMetrics mDm = null;

		public ActionButtonFix(Context context) {
			mDm = ScreenSize.initSize(context);
		}

		public int getWidth() {
			// Example: 1920/1200*325 = 520 pixels. The result is truncated by the int cast.
			return (int) ((float) mDm.widthPixels / mDefaultWidth * mButtonWidth);
		}

		public int getHeight() {
			return (int) ((float) mDm.heightPixels / mDefaultHeight * mButtonHeight);
		}

		public int getMarginBottom() {
			return (int) ((float) mDm.heightPixels / mDefaultHeight * mMarginBottom);
		}

	}

	class GuidePageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int arg0) {
			currPage = arg0;
			// Page 6 shows only the start button, pages 1-5 show the close and action buttons, and
			// page 0 shows only the close button.
			if (currPage == 6) {
				close.setVisibility(View.GONE);
				close_begin.setVisibility(View.VISIBLE);
				vAction.setVisibility(View.GONE);
			} else if (currPage > 0) {
				close.setVisibility(View.VISIBLE);
				close_begin.setVisibility(View.GONE);
				vAction.setVisibility(View.VISIBLE);
			} else {
				close.setVisibility(View.VISIBLE);
				close_begin.setVisibility(View.GONE);
				vAction.setVisibility(View.GONE);
			}
			// Bitmaps are reloaded and recycled after every selection, so only about three pages
			// hold images at a time.
			resetBackground(currPage);
		}
	}

	/**
	 * Serves the views already stored in pageViews by position, so pager position n is always
	 * pageViews entry n.
	 */
	class GuidePageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// Seven pages, from the size of mSets, even though pageViews holds eight views.
			return mSets.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView(pageViews.get(arg1));
		}

		@Override
		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager) arg0).addView(pageViews.get(arg1));
			return pageViews.get(arg1);
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}

		@Override
		public void finishUpdate(View arg0) {
		}
	}

	public class MyOnGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// Returns true only for a leftward fling of more than 150 pixels on the last page.
			// dispatchTouchEvent then cancels that event.
			if (currPage == mSets.size() - 1
					&& (e1.getX() - e2.getX()) > 150) {
				return true;
			}
			return false;
		}
	}

}
