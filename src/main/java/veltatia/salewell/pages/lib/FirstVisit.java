/*
 * Shows a full-screen guide image for one of three pages, chosen by the int "page" extra matching
 * _JIN_HOU, _KU_CUN or _PROD_MANA, and closes on the first touch. A touch stores the value 1 under
 * a preference key specific to that page, then exits with a slide-out animation. The decoded
 * bitmap is held in a static field and recycled in onDestroy.
 */
package veltatia.salewell.pages.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

import veltatia.salewell.libs.SharedPreferenceUtil;
import veltatia.salewell.pages.R;

public class FirstVisit extends Activity {
	
	// 控件
	private ImageView tvBackGround;
	/**
	 * Static, so it outlives the activity instance; onDestroy recycles it and clears it.
	 */
	private static Bitmap mBitmap = null;

	public final static int _JIN_HOU = 1;
	public final static int _KU_CUN = 2;
	public final static int _PROD_MANA = 3;
	private int mPage = 0;

	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.first_visit);

		mContext = FirstVisit.this;

		if ((getIntent().getExtras() instanceof Bundle)
				&& getIntent().getExtras().containsKey("page")) {
			mPage = getIntent().getExtras().getInt("page");
		} else {
			// Without a page extra the activity closes; finish does not return from onCreate, so
			// the setup below still runs with mPage 0.
			finish();
			overridePendingTransition(0, R.anim.goout_right);
		}

		intiView();
	}

	private void intiView() {
		tvBackGround = (ImageView) findViewById(R.id.FirstVisit_backgroud);
		InputStream is = null;
		// 内存的压缩照片 本身不会被回收，只有它的像素数据被回收
		switch (mPage) {
		case _JIN_HOU:
			is = getResources().openRawResource(R.drawable.purchases_first);
			break;
		case _KU_CUN:
			is = getResources().openRawResource(R.drawable.restore_first);
			break;
		case _PROD_MANA:
			is = getResources().openRawResource(R.drawable.prodman_first);
			break;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// False decodes the full pixel data instead of only the image dimensions.
		options.inJustDecodeBounds = false;
		mBitmap = BitmapFactory.decodeStream(is, null, options); // 把流转化为Bitmap图片
		try {
			if (is != null) {
				is.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// 然后把这个图片放入背景中
		if (Build.VERSION.SDK_INT < 16) {
			tvBackGround.setBackgroundDrawable(new BitmapDrawable(mBitmap));
		} else {
			tvBackGround.setBackground(new BitmapDrawable(mBitmap));
		}

		// 监听背景图片 用于点击销毁
		tvBackGround.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The key written depends on mPage; an unmatched page writes nothing but still
				// closes the screen.
				SharedPreferenceUtil sp = new SharedPreferenceUtil(mContext);
				switch (mPage) {
				case _JIN_HOU:
					sp.insert("_FIRST_VISIT_JINHUO_", 1);
					break;
				case _KU_CUN:
					sp.insert("_FIRST_VISIT_KUCUN_", 1);
					break;
				case _PROD_MANA:
					sp.insert("_FIRST_VISIT_SPGUANLI_", 1);
					break;
				}
				finish();
				overridePendingTransition(0, R.anim.goout_right);
				return false;
			}
		});
	}

	/**
	 * 将内存的图片对象 (占用的是存储空间) 图片完全释放掉 1、清空背景
	 */
	private void recycleBackground() {
		if (tvBackGround != null) {
			BitmapDrawable bd = (BitmapDrawable) tvBackGround.getBackground();
			Bitmap bitmap = bd.getBitmap();
			if (bd != null && bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}

	}

	@Override
	protected void onDestroy() {
		// The background bitmap is captured before recycleBackground runs, so the static mBitmap
		// is cleared only when it is this instance's own image, leaving one set by another
		// instance alone.
		Bitmap ownBitmap = tvBackGround != null ? ((BitmapDrawable) tvBackGround.getBackground()).getBitmap() : null;
		recycleBackground();
		if (mBitmap != null && mBitmap == ownBitmap) {
			mBitmap.recycle();
			mBitmap = null;
			System.gc();
		}
		tvBackGround = null;

		mPage = 0;
		mContext = null;
		super.onDestroy();
	}

}
