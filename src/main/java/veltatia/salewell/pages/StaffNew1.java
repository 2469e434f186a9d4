package veltatia.salewell.pages;

import veltatia.salewell.pages.lib.BasicFragment;

/**
 * Adds an employee; Main sets the mode and store before opening Staff or Shops.
 * WindowActivity page; placeholder until the staff module is written.
 */
public class StaffNew1 extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {
	public static final int MODE_CHAIN_STAFF_MANAGER = 1;
	public static final int MODE_CHAIN_SPECIFIC = 2;
	public static int currentMode;
	public static boolean hasStore;
	public static int storeId;
	public static String storeName;

	@Override
	public void onBackClick() {
		getActivity().finish();
		getActivity().overridePendingTransition(0, R.anim.goout_right);
	}

	@Override
	public void onConfirmClick() {
	}

	@Override
	public void onFinishClick() {
	}

	@Override
	public void onCloseClick() {
		onBackClick();
	}
}
