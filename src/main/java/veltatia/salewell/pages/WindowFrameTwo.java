/*
 * Hosts up to three fragment panels inside a MovePager: a content panel picked from an intent
 * extra, then attachment and third panels that fragments open through onNewFragmentAdd. Each shown
 * fragment is cast to OnStartFragmentForResultListener and stored in mFragmentListener under its
 * panel index (0, 1 or 2). onResultToFragment uses that map to hand a Bundle to the target panel
 * before the pager snaps to it. Once onDestroy sets isDestroy, transactions and callbacks become
 * no-ops.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.pages.lib.Interface;
import veltatia.salewell.pages.lib.MovePager;

public class WindowFrameTwo extends Activity implements
		Interface.OnNewFragmentLoadListener, MovePager.ScreenMoveListener {
	public static final String CLASS_KEY = "veltatia.salewell.pages.WindowFrameTwo.class_key"; // 必须使用的tag
	/**
	 * Static, so when a launch intent lacks CLASS_KEY the value from an earlier launch is reused.
	 */
	public static String mClass; // 需要显示的二级窗口的类
	private MovePager vFilterLayout;
	/**
	 * Keys are panel indexes: 0 content, 1 attachment, 2 third panel; a later fragment for the
	 * same panel overwrites the entry.
	 */
	private SparseArray<Interface.OnStartFragmentForResultListener> mFragmentListener = new SparseArray<Interface.OnStartFragmentForResultListener>();
	private Boolean isDestroy = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.window_frame);
		isDestroy = false;
		if (getIntent().hasExtra(CLASS_KEY)) {
			mClass = getIntent().getStringExtra(CLASS_KEY);
		}

		UserAuth.validToLogin(this);
		initView();
		initContentFragment(mClass);
		// Must follow initView, since vFilterLayout is only assigned there.
		vFilterLayout.setmScreenMoveListener(WindowFrameTwo.this);
	}

	private void initView() {
		vFilterLayout = (MovePager) findViewById(R.id.main_filter);
	}

	private void initContentFragment(String className) {
		if (!isDestroy) {
			Fragment fragment = null;
			// "Tips" and any unmatched name load no fragment, so panel 0 has no listener and
			// results sent to it are dropped.
			if (className.equals("Tips")) {
				// Tips 不加载页面
			} else if (className.equals("ProductEdit")) {
				fragment = new ProductEdit();
			} else if (className.equals("Purchase_new")) {
				fragment = new Purchase_new();
			} else if (className.equals("PreSaleNew")) {
				fragment = new PreSaleNew();
			} else if (className.equals("PrinterSetting")) {
				fragment = new PrinterSetting();
			} else if (className.equals("ChangingOrRefunding")) {
				fragment = new ChangingOrRefunding();
			}
			if (fragment != null) {
				setFragment(fragment);
				// The cast requires each fragment class above to implement
				// OnStartFragmentForResultListener, or a ClassCastException is thrown here.
				mFragmentListener.put(0, (Interface.OnStartFragmentForResultListener) fragment);
			}
		}
	}

	// 加载第一个fragment
	private void setFragment(Fragment clazz) {
		if (!isDestroy) {

			FragmentTransaction mFt = getFragmentManager().beginTransaction();
			mFt.add(R.id.windowFrame_Content, clazz, "fragment_Content");
			mFt.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			mFt.addToBackStack(null);
			mFt.commit();
		}
	}

	private void replaceAttachment(Fragment clazz) {
		if (!isDestroy) {
			int index = 1;
			Bundle args = new Bundle();
			// Reuses the caller's arguments so their extras survive; only the index entry is
			// added.
			if (clazz.getArguments() != null
					&& clazz.getArguments() instanceof Bundle) {
				args = clazz.getArguments();
			}
			// The attachment panel gets its index under "index", while the third panel uses
			// "frgIndex".
			args.putInt("index", index);
			clazz.setArguments(args);

			FragmentTransaction mFt = getFragmentManager().beginTransaction();
			mFt.replace(R.id.windowFrame_attachment, clazz, "attachment_Content");
			mFt.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			mFt.addToBackStack(null);
			mFt.commit();

			mFragmentListener.put(index,(Interface.OnStartFragmentForResultListener) clazz);
			
			// Slides the pager from panel 0 to panel 1.
			vFilterLayout.snapToScreen(0, index, false);
		}
	}
	
	private void replaceThreeFragment(Fragment clazz) {
		if (!isDestroy) {
			int index = 2;
			Bundle args = new Bundle();
			if (clazz.getArguments() != null
					&& clazz.getArguments() instanceof Bundle) {
				args = clazz.getArguments();
			}
			args.putInt("frgIndex", index);
			clazz.setArguments(args);

			FragmentTransaction mFt = getFragmentManager().beginTransaction();
			mFt.replace(R.id.windowFrame_threeFragment, clazz,"threeFragment_Content");
			mFt.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			mFt.addToBackStack(null);
			mFt.commit();
			mFragmentListener.put(index,(Interface.OnStartFragmentForResultListener) clazz);
			
			// Slides the pager from panel 1 to panel 2.
			vFilterLayout.snapToScreen(1, index, false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void destroy_2() { // 释放内存
		isDestroy = true;
		if (mFragmentListener != null) {
			mFragmentListener.clear();
		}
	}

	@Override
	protected void onDestroy() {
		destroy_2();
		// Runs before super.onDestroy, after the flag and listener map are cleared.
		System.gc(); // 释放GC
		super.onDestroy();
	}

	// 隐藏软键盘
	private void closeSoftInput() {
		if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	public boolean onTouchEvent(MotionEvent event) {
		// Only touches that reach the Activity, i.e. not consumed by child views, close the
		// keyboard, and only on press-down.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			closeSoftInput();// 隐藏软键盘
		}
		return super.onTouchEvent(event);
	}

	// 判断返回键
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Returning true consumes back, so the activity is not closed by it; other keys go to the
		// default handling.
		case KeyEvent.KEYCODE_BACK: // 只屏蔽back
			return true;
		}
		return super.onKeyDown( keyCode, event);
	}

	public Boolean onNewFragmentAdd(int index,Fragment frg) {
		if (isDestroy) {return false;}
		
		// Index 0 or 1 (or below) opens the attachment panel; 2 or more, e.g. 3, opens the third
		// panel.
		if (index<2) {
			replaceAttachment(frg);
			
		} else {
			replaceThreeFragment(frg);
		}
		return true;
	}

	@Override
	public void screenMoveLeft() {
		// 滑动监听
	}

	@Override
	public void screenMoveRight() {
		// 滑动监听
	}

	@Override
	public void onBackToFragment(int from, int to) {
		if (isDestroy) {return;}
		// Only moves the pager; no listener is notified, unlike onResultToFragment.
		vFilterLayout.snapToScreen(from, to, false);
	}

	@Override
	public void onResultToFragment(Bundle args, int from, int to) {
		if (isDestroy) {return;}
		// Delivered only when a listener is registered for the target panel.
		if (mFragmentListener.get(to) != null) {mFragmentListener.get(to).OnFragmentSetResult(args);}
		// The pager moves even when no listener received the result.
		vFilterLayout.snapToScreen(from, to, false);
	}

	@Override
	public void MoveFinish() {
	}
}
