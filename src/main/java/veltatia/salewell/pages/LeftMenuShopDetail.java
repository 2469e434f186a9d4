/*
 * Shows the shop-detail left menu with two radio buttons, staff and report, and no permission
 * checks. When the host activity is created, it reads an optional page key from the launching
 * intent, binds the buttons, notifies the activity and then checks the matching button, with Staff
 * as the default.
 */
package veltatia.salewell.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.lib.OnLeftMenuListener;

public class LeftMenuShopDetail extends BasicFragment implements OnLeftMenuListener.setMenuOnInterface {
	public static String CLASS_RESERVE = "Reserve";
	public static String CLASS_REPORT = "Report";
	public static String CLASS_STAFF = "Staff";
	
	/**
	 * Static, so the key from the last intent carrying the extra stays in effect for later
	 * instances.
	 */
	public static String mClass = CLASS_STAFF;
	
	private RadioButton vMenuReport, vMenuStaff;
	private OnLeftMenuListener mLeftMenuListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		return inflater.inflate(R.layout.left_menu_shopdetail, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Throws ClassCastException if the host activity does not implement OnLeftMenuListener.
		mLeftMenuListener = (OnLeftMenuListener)getActivity();
		
		if (getActivity().getIntent().hasExtra("veltatia.salewell.pages.Main.class_key"))
			mClass = getActivity().getIntent().getStringExtra("veltatia.salewell.pages.Main.class_key");
		
		initView();
		
		mLeftMenuListener.onLeftMenuFinish();
		
		setMenuOn(mClass);
	}
	
	/**
	 * Buttons are only bound here; their visibility stays as the layout sets it.
	 */
	private void initView() {
		vMenuReport = (RadioButton)getActivity().findViewById(R.id.LeftMenu_shopreport);
		vMenuStaff = (RadioButton)getActivity().findViewById(R.id.LeftMenu_shopstaff);
	}
	
	/**
	 * The parameter mClass hides the static field of the same name, so this method neither reads
	 * nor changes the static value. Any key other than "Report", including "Reserve", checks
	 * Staff.
	 */
	@Override
	public void setMenuOn(String mClass) {
		if (mClass.equals(CLASS_STAFF)) {
			vMenuStaff.setChecked(true);
		}
		else if (mClass.equals(CLASS_REPORT)) {
			vMenuReport.setChecked(true);
		}
		else {
			vMenuStaff.setChecked(true);
		}		
	}

	/**
	 * Checks and selects by view id; other ids are ignored.
	 */
	@Override
	public void setMenuOn(int id) {
		switch (id) {
		case R.id.LeftMenu_shopstaff:
			vMenuStaff.setChecked(true);
			vMenuStaff.setSelected(true);
			break;
		case R.id.LeftMenu_shopreport:
			vMenuReport.setChecked(true);
			vMenuReport.setSelected(true);
			break;
		}
	}
}
