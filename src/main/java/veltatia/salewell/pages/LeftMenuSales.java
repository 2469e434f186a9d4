/*
 * Shows the sales section's left menu and picks which of its five radio buttons is visible and
 * checked. It follows the same order as the other menus: read an optional page key from the
 * launching intent, bind the buttons, apply permission-based visibility, notify the host activity,
 * then check the item for the key. Permission bits come from the login info for the sales module:
 * 1 for Sales, 8 for Member, 0x10 for ReturnsOrExchanges. showView changes only the Sales and
 * ReturnsOrExchanges buttons, so Member, SalesOrder and ShiftManager keep the visibility the
 * layout gives them.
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

public class LeftMenuSales extends BasicFragment implements OnLeftMenuListener.setMenuOnInterface {
	public static String CLASS_SALES = "Sales";
	public static String CLASS_MEMBER = "Member";
	public static String CLASS_RETURNS = "ReturnsOrExchanges";
	public static String CLASS_SALESORDER = "SalesOrder";
	public static String CLASS_SHIFT = "ShiftManager";
	/**
	 * Static, so a key read from one intent is reused by later instances that start without the
	 * extra.
	 */
	public static String mClass = CLASS_SALES;
	
	private RadioButton vMenuSales, vMenuReturnsOrExchanges, vMenuMember, vMenuSalesOrder, vMenuShiftManager;
	private OnLeftMenuListener mLeftMenuListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.left_menu_sales, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Throws ClassCastException unless the host activity implements OnLeftMenuListener.
		mLeftMenuListener = (OnLeftMenuListener)getActivity();
		
		if (getActivity().getIntent().hasExtra("veltatia.salewell.pages.Main.class_key"))
			mClass = getActivity().getIntent().getStringExtra("veltatia.salewell.pages.Main.class_key");
		
		// The buttons are bound here, before setMenuOn dereferences them.
		initView();

		mLeftMenuListener.onLeftMenuFinish();
		
		setMenuOn(mClass);
	}

	private void initView() {
		vMenuSales = (RadioButton)getActivity().findViewById(R.id.LeftMenu_sales);
		vMenuMember = (RadioButton)getActivity().findViewById(R.id.LeftMenu_member);
		vMenuReturnsOrExchanges = (RadioButton)getActivity().findViewById(R.id.LeftMenu_returns);
		vMenuSalesOrder = (RadioButton)getActivity().findViewById(R.id.LeftMenu_salesOrder);
		vMenuShiftManager = (RadioButton)getActivity().findViewById(R.id.LeftMenu_shift);
		showView();
	}
	
	private void showView() {
		Bundle bundle = UserAuth.getLoginInfo();
		
		// permission bits of the logged-in staff for this module
		int STAFF = bundle.getInt(Commission.MODULE_ID_SALES + "");		
		if ((STAFF & 1) > 0) {
			vMenuSales.setVisibility(View.VISIBLE);
		}
		else {
			vMenuSales.setVisibility(View.GONE);
		}
		
		// 0x10 is bit value 16; for example, STAFF = 17 (16 + 1) shows both Sales and
		// ReturnsOrExchanges.
		if ((STAFF & 0x10) > 0) {
			vMenuReturnsOrExchanges.setVisibility(View.VISIBLE);
		}
		else {
			vMenuReturnsOrExchanges.setVisibility(View.GONE);
		}
	}
	/**
	 * Sales, Member and Returns keys are honoured only when their bits are set, while SalesOrder
	 * and ShiftManager keys match with no permission test. The fallback tries Sales, then Member,
	 * then Returns. With STAFF = 0x18 and the key "Sales", bit 1 is clear, so the fallback checks
	 * Member. If none of these bits is set, as when the key is missing and getInt returns 0,
	 * nothing is checked.
	 */
	@Override
	public void setMenuOn(String className) {
		Bundle bundle = UserAuth.getLoginInfo();
		int STAFF = bundle.getInt(Commission.MODULE_ID_SALES + "");	
		
		if (className.equals(CLASS_SALES) && (STAFF & 1) > 0) {
			vMenuSales.setChecked(true);
		}
		else if (className.equals(CLASS_MEMBER) && (STAFF & 8) > 0) {
			vMenuMember.setChecked(true);
		}
		else if (className.equals(CLASS_RETURNS) && (STAFF & 0x10) > 0) {
			vMenuReturnsOrExchanges.setChecked(true);
		}
		else if (className.equals(CLASS_SALESORDER)) {
			vMenuSalesOrder.setChecked(true);
		}
		else if (className.equals(CLASS_SHIFT)) {
			vMenuShiftManager.setChecked(true);
		}
		else {
			if ((STAFF & 1) > 0) {
				vMenuSales.setChecked(true);
			}
			else if ((STAFF & 8) > 0) {
				vMenuMember.setChecked(true);
			}
			else if ((STAFF & 0x10) > 0) {
				vMenuReturnsOrExchanges.setChecked(true);
			}
		}		
	}

	/**
	 * Checks and selects by view id with no permission test; other ids change nothing.
	 */
	@Override
	public void setMenuOn(int id) {
		switch (id) {
		case R.id.LeftMenu_sales:
			vMenuSales.setChecked(true);
			vMenuSales.setSelected(true);
			break;
		case R.id.LeftMenu_salesOrder:
			vMenuSalesOrder.setChecked(true);
			vMenuSalesOrder.setSelected(true);
			break;
		case R.id.LeftMenu_member:
			vMenuMember.setChecked(true);
			vMenuMember.setSelected(true);
			break;
		case R.id.LeftMenu_returns:
			vMenuReturnsOrExchanges.setChecked(true);
			vMenuReturnsOrExchanges.setSelected(true);
			break;
		case R.id.LeftMenu_shift:
			vMenuShiftManager.setChecked(true);
			vMenuShiftManager.setSelected(true);
			break;
		}
	}

}
