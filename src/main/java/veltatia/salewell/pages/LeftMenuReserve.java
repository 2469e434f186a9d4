/*
 * Shows the reserve section's left menu and shows, hides and checks its three radio buttons from
 * the logged-in staff's permission bits for the reserve module. After the host activity is
 * created, it takes an optional page key from the launching intent and binds the buttons. It then
 * applies visibility in showView, notifies the activity and checks the item for the key. showView
 * and setMenuOn(String) read the same bits from UserAuth.getLoginInfo(), so while that info is
 * unchanged, the string overload checks only buttons that showView left visible.
 */
package veltatia.salewell.pages;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import veltatia.salewell.inc.Commission;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.pages.lib.OnLeftMenuListener;

public class LeftMenuReserve extends Fragment implements OnLeftMenuListener.setMenuOnInterface {
	public static String CLASS_RESERVE = "Reserve";
	public static String CLASS_ALLOCATION = "Allocation";
	public static String CLASS_INVENTORY = "ReserveInventory";
	public static String CLASS_ADJUST = "ReserveAdjust";
	public static String CLASS_OPERATE = "Operate";
	public static String CLASS_NOTICES = "BusinessNote";
	
	/**
	 * Static, so the last key read from an intent is kept for later instances of this fragment in
	 * the same process.
	 */
	public static String mClass = CLASS_RESERVE;
	
	private RadioButton vMenuReserve, vMenuInventory, vMenuAdjust;
	private OnLeftMenuListener mLeftMenuListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		return inflater.inflate(R.layout.left_menu_reserve, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Throws ClassCastException if the host activity does not implement OnLeftMenuListener.
		mLeftMenuListener = (OnLeftMenuListener)getActivity();
		
		if (getActivity().getIntent().hasExtra("veltatia.salewell.pages.Main.class_key"))
			mClass = getActivity().getIntent().getStringExtra("veltatia.salewell.pages.Main.class_key");
		
		// The buttons must be bound before setMenuOn dereferences them.
		initView();
		
		mLeftMenuListener.onLeftMenuFinish();
		
		setMenuOn(mClass);
	}
	
	private void initView() {
		vMenuReserve = (RadioButton)getActivity().findViewById(R.id.LeftMenu_reserve);
		vMenuInventory = (RadioButton)getActivity().findViewById(R.id.LeftMenu_inventory);
		vMenuAdjust = (RadioButton)getActivity().findViewById(R.id.LeftMenu_adjust);
		
		showView();
	}
	
	private void showView() {
		Bundle bundle = UserAuth.getLoginInfo();
		
		// permission bits of the logged-in staff for this module
		int STAFF = bundle.getInt(Commission.MODULE_ID_RESERVE + "");
		// Bit 1 controls Reserve, bit 2 Inventory and bit 4 Adjust; for example, STAFF = 5 (binary
		// 101) shows Reserve and Adjust and hides Inventory.
		if ((STAFF & 1) > 0) {
			vMenuReserve.setVisibility(View.VISIBLE);
		}
		else {
			vMenuReserve.setVisibility(View.GONE);
		}
		if ((STAFF & 2) > 0) {
			vMenuInventory.setVisibility(View.VISIBLE);
		}
		else {
			vMenuInventory.setVisibility(View.GONE);
		}
		if ((STAFF & 4) > 0) {
			vMenuAdjust.setVisibility(View.VISIBLE);
		}
		else {
			vMenuAdjust.setVisibility(View.GONE);
		}		
	}
	
	/**
	 * A key is honoured only when its permission bit is set; otherwise the first permitted item,
	 * in the order Reserve, Inventory, Adjust, is checked. With STAFF = 5 and the key
	 * "ReserveInventory", bit 2 is clear, so the else branch checks Reserve.
	 */
	@Override
	public void setMenuOn(String className) {
		Bundle bundle = UserAuth.getLoginInfo();
		
		// Bundle.getInt returns 0 for a missing key, and with 0 no branch below checks any button.
		int STAFF = bundle.getInt(Commission.MODULE_ID_RESERVE + "");
		
		if (className.equals(CLASS_RESERVE) && (STAFF & 1) > 0) {
			vMenuReserve.setChecked(true);
		}
		else if (className.equals(CLASS_INVENTORY) && (STAFF & 2) > 0) {
			vMenuInventory.setChecked(true);
		}
		else if (className.equals(CLASS_ADJUST) && (STAFF & 4) > 0) {
			vMenuAdjust.setChecked(true);
		}
		else {
			if ((STAFF & 1) > 0) {
				vMenuReserve.setChecked(true);
			}
			else if ((STAFF & 2) > 0) {
				vMenuInventory.setChecked(true);
			}
			else if ((STAFF & 4) > 0) {
				vMenuAdjust.setChecked(true);
			}
		}
	}

	/**
	 * Checks and selects by view id without consulting permissions; unknown ids are ignored.
	 */
	@Override
	public void setMenuOn(int id) {
		switch (id) {
		case R.id.LeftMenu_reserve:
			vMenuReserve.setChecked(true);
			vMenuReserve.setSelected(true);
			break;
		case R.id.LeftMenu_inventory:
			vMenuInventory.setChecked(true);
			vMenuInventory.setSelected(true);
			break;
		case R.id.LeftMenu_adjust:
			vMenuAdjust.setChecked(true);
			vMenuAdjust.setSelected(true);
			break;
		}
	}
}
