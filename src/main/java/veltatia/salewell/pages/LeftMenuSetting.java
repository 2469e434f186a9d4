/*
 * Shows the settings section's left menu and shows, hides and checks its three radio buttons from
 * the logged-in staff's permission bits for the setting module. When the host activity is created,
 * it reads an optional page key from the launching intent, binds the buttons, sets visibility in
 * showView, notifies the activity and then checks the button for the key. Bits 1, 2 and 4 gate
 * BaseInfo, SystemSetting and AboutUs, and both showView and setMenuOn(String) read them from
 * UserAuth.getLoginInfo().
 */
package veltatia.salewell.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import veltatia.salewell.inc.Commission;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.lib.OnLeftMenuListener;

public class LeftMenuSetting extends BasicFragment implements OnLeftMenuListener.setMenuOnInterface {
	public static String CLASS_STAFF = "Staff";
	public static String CLASS_BASEINFO = "BaseInfo";
	public static String CLASS_SYSTEMSETTING = "SystemSetting";
	public static String CLASS_ABOUTUS = "AboutUs"; 
	
	/**
	 * The default "Staff" matches no branch in setMenuOn(String), so unless an intent supplies
	 * another key, the first permitted item is checked.
	 */
	public static String mClass = CLASS_STAFF;
	
	private RadioButton vMenuBaseInfo, vMenuSystemSetting, vMenuAboutUs;
	private OnLeftMenuListener mLeftMenuListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		return inflater.inflate(R.layout.left_menu_setting, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The host activity must implement OnLeftMenuListener, or this cast throws
		// ClassCastException.
		mLeftMenuListener = (OnLeftMenuListener)getActivity();
		
		if (getActivity().getIntent().hasExtra("veltatia.salewell.pages.Main.class_key"))
			mClass = getActivity().getIntent().getStringExtra("veltatia.salewell.pages.Main.class_key");
		
		// Binding must come before setMenuOn, which dereferences the buttons.
		initView();
		
		mLeftMenuListener.onLeftMenuFinish();
		
		setMenuOn(mClass);
	}
	
	private void initView() {
		vMenuBaseInfo = (RadioButton)getActivity().findViewById(R.id.LeftMenu_baseinfo);
		vMenuSystemSetting = (RadioButton)getActivity().findViewById(R.id.LeftMenu_systemsetting);
		vMenuAboutUs = (RadioButton)getActivity().findViewById(R.id.LeftMenu_aboutus);
		
		showView();
	}
	
	private void showView() {
		Bundle bundle = UserAuth.getLoginInfo();
		
		// permission bits of the logged-in staff for this module
		int STAFF = bundle.getInt(Commission.MODULE_ID_SETTING + "");
		// For example, STAFF = 6 (binary 110) hides BaseInfo and shows SystemSetting and AboutUs.
		if ((STAFF & 1) > 0) {
			vMenuBaseInfo.setVisibility(View.VISIBLE);
		}
		else {
			vMenuBaseInfo.setVisibility(View.GONE);
		}
		if ((STAFF & 2) > 0) {
			vMenuSystemSetting.setVisibility(View.VISIBLE);
		}
		else {
			vMenuSystemSetting.setVisibility(View.GONE);
		}
		if ((STAFF & 4) > 0) {
			vMenuAboutUs.setVisibility(View.VISIBLE);
		}
		else {
			vMenuAboutUs.setVisibility(View.GONE);
		}
	}
	
	/**
	 * A key counts only when its bit is set; otherwise the fallback checks the first permitted
	 * item in the order BaseInfo, SystemSetting, AboutUs. With STAFF = 6 and the key "BaseInfo",
	 * bit 1 is clear, so SystemSetting is checked. With STAFF = 0, nothing is checked. className
	 * must not be null.
	 */
	@Override
	public void setMenuOn(String className) {
		Bundle bundle = UserAuth.getLoginInfo();
		
		int STAFF = bundle.getInt(Commission.MODULE_ID_SETTING + "");
		if (className.equals(CLASS_BASEINFO) && (STAFF & 1) > 0) {
			vMenuBaseInfo.setChecked(true);
		}
		else if (className.equals(CLASS_SYSTEMSETTING) && (STAFF & 2) > 0) {
			vMenuSystemSetting.setChecked(true);
		}
		else if (className.equals(CLASS_ABOUTUS) && (STAFF & 4) > 0) {
			vMenuAboutUs.setChecked(true);
		}
		else {
			if ((STAFF & 1) > 0) {
				vMenuBaseInfo.setChecked(true);
			}
			else if ((STAFF & 2) > 0) {
				vMenuSystemSetting.setChecked(true);
			}
			else if ((STAFF & 4) > 0) {
				vMenuAboutUs.setChecked(true);
			}
		}
		
	}

	/**
	 * Checks and selects by view id regardless of permissions; unknown ids are ignored.
	 */
	@Override
	public void setMenuOn(int id) {
		switch (id) {
		case R.id.LeftMenu_baseinfo:
			vMenuBaseInfo.setChecked(true);
			vMenuBaseInfo.setSelected(true);
			break;
		case R.id.LeftMenu_systemsetting:
			vMenuSystemSetting.setChecked(true);
			vMenuSystemSetting.setSelected(true);
			break;
		case R.id.LeftMenu_aboutus:
			vMenuAboutUs.setChecked(true);
			vMenuAboutUs.setSelected(true);
			break;
		}
	}
}
