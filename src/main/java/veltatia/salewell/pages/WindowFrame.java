/*
 * Shows up to three fragment panels inside a MovePager and slides between them. onCreate reads the
 * class key into the static mClass, calls UserAuth.validToLogin, then puts the first panel in slot
 * 0 and registers it as a result listener. Fragments ask for more panels through onNewFragmentAdd,
 * which fills slot 1 or slot 2, registers the fragment under that slot in mFragmentListener and
 * snaps the pager to it. onResultToFragment and onBackToFragment snap the pager back, and the
 * result path also hands a Bundle to the listener registered for the target slot. Once onDestroy
 * sets isDestroy, these methods do nothing.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.pages.lib.Interface;
import veltatia.salewell.pages.lib.MovePager;

public class WindowFrame extends Activity implements
		Interface.OnNewFragmentLoadListener, MovePager.ScreenMoveListener {

	public static final String CLASS_KEY = "veltatia.salewell.pages.WindowFrame.class_key";

	/**
	 * Static, so the value is shared by every instance, and when the intent lacks CLASS_KEY the
	 * last value read is reused.
	 */
	public static String mClass;

	private MovePager vFilterLayout_v4; 

	/**
	 * Maps a panel slot to its result listener: 0 for the content panel, 1 for the attachment
	 * panel, 2 for the third panel.
	 */
	private SparseArray<Interface.OnStartFragmentForResultListener> mFragmentListener = new SparseArray<Interface.OnStartFragmentForResultListener>();

	private Boolean isDestroy = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.window_frame);
		isDestroy = false;

		if (getIntent().hasExtra(CLASS_KEY)) {
			mClass = getIntent().getStringExtra(CLASS_KEY);
		}
		UserAuth.validToLogin(this);
		initView();

		initContentFragment(mClass);
		// The pager listener is attached only after the first fragment has been requested.
		vFilterLayout_v4.setmScreenMoveListener(this);
	}

	private void initView() {
		vFilterLayout_v4 = (MovePager) findViewById(R.id.main_filter);
	}

	private void initContentFragment(String className) {
		if (!isDestroy) {
			Fragment fragment = null;
	
			// Only "PrinterSetting" yields a fragment, and for any other name fragment stays null,
			// so nothing is added or registered.
			if (className.equals("ProductEdit")) {
	
			} else if (className.equals("PrinterSetting")) {
	
				fragment = new PrinterSetting();
			}
	
			if (fragment != null) {
				setFragment(fragment);
				// The cast requires the fragment to implement OnStartFragmentForResultListener.
				mFragmentListener.put(0,
						(Interface.OnStartFragmentForResultListener) fragment);
			}
		}
	}

	private void setFragment(Fragment fragment) {
		if (!isDestroy) {
			FragmentTransaction mFt = getFragmentManager().beginTransaction();
			mFt.add(R.id.windowFrame_Content, fragment, "fragment_Content");
			mFt.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			mFt.addToBackStack(null);
			mFt.commit();
		}
	}

	private void replaceAttachment(Fragment fragment) {
		if (!isDestroy) {
			int index = 1;
			Bundle args = new Bundle();
			// Keeps existing arguments so the caller's extras survive, then adds the slot number
			// under the key "index".
			if (fragment.getArguments() != null
					&& fragment.getArguments() instanceof Bundle) {
				args = fragment.getArguments();
			}
			args.putInt("index", index);
	
			fragment.setArguments(args);
	
			FragmentTransaction mFt = getFragmentManager().beginTransaction();
	
			mFt.replace(R.id.windowFrame_attachment, fragment,
					"attachment_Content");
			mFt.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			mFt.addToBackStack(null);
			mFt.commit();
			mFragmentListener.put(index, (Interface.OnStartFragmentForResultListener) fragment);
			// Slides from panel 0 to the attachment panel at 1.
			vFilterLayout_v4.snapToScreen(0, index, false);
		}
	}
	
	private void replaceThreeFragment(Fragment fragment) {
		if (!isDestroy) {
			int index = 2;
			Bundle args = new Bundle();
			if (fragment.getArguments() != null
					&& fragment.getArguments() instanceof Bundle) {
				args = fragment.getArguments();
			}
			// This panel stores its slot under "frgIndex", not "index" as the attachment panel
			// does.
			args.putInt("frgIndex", index);
	
			fragment.setArguments(args);
	
			FragmentTransaction mFt = getFragmentManager().beginTransaction();
			mFt.replace(R.id.windowFrame_threeFragment, fragment,
					"threeFragment_Content");
			mFt.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			mFt.addToBackStack(null);
			mFt.commit();
			mFragmentListener.put(index, (Interface.OnStartFragmentForResultListener) fragment);
			// Slides from panel 1 to the third panel at 2.
			vFilterLayout_v4.snapToScreen(1, index, false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void destroy_2() {
		// The flag is set before the map is cleared, so any later callback sees the activity as
		// destroyed.
		isDestroy = true;
		if (mFragmentListener != null) {
			mFragmentListener.clear();
		}
	}

	@Override
	protected void onDestroy() {
		destroy_2();
		
		System.gc();
		super.onDestroy();
	}

	private void closeSoftInput() {
		// 隐藏键盘
		if (this.getCurrentFocus() != null
				&& this.getCurrentFocus().getWindowToken() != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus()
					.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_DOWN is handled, so a touch that no child view consumes hides the soft
		// keyboard before default handling.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			closeSoftInput();
			break;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isOver = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Returns true without calling super, so the default back-key handling in onKeyDown
			// never runs here and panel navigation goes through onBackToFragment.
			isOver = true;
			break;
		default:
			isOver = super.onKeyDown(keyCode, event);
		}
		return isOver;
	}

	@Override
	public Boolean onNewFragmentAdd(int index, Fragment fragment) {

		// Returns false so the caller knows no panel was added.
		if (isDestroy)
			return false;

		// Example: index 0 or 1 fills slot 1, while 2 or more fills slot 2, because the argument
		// only picks the panel and the stored slot number is fixed by the method.
		if (index < 2) {
			replaceAttachment(fragment);
		} else {
			replaceThreeFragment(fragment);
		}
		return true;
	}

	@Override
	public void screenMoveLeft() {
	}

	@Override
	public void screenMoveRight() {
	}

	@Override
	public void onBackToFragment(int from, int to) {
		if (!isDestroy) {
			// Only moves the pager and sends no data to the target panel.
			vFilterLayout_v4.snapToScreen(from, to, false);
		}

	}

	@Override
	public void MoveFinish() {
	}

	@Override
	public void onResultToFragment(Bundle args, int from, int to) {
		if (!isDestroy) {

			// Delivered only when a listener is registered for the target panel.
			Interface.OnStartFragmentForResultListener listener = mFragmentListener.get(to);
			if (listener != null) {
				listener.OnFragmentSetResult(args);
			}

			// The pager snaps even when no listener is registered for the target slot.
			vFilterLayout_v4.snapToScreen(from, to, false);
		}
	}

}
