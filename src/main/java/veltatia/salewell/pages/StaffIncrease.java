/*
 * Back and close both finish the window with the right slide-out animation, while confirm and
 * finish do nothing.
 */
package veltatia.salewell.pages;

import veltatia.salewell.pages.lib.BasicFragment;

/**
 * Adds an employee (older form).
 * WindowActivity page; a placeholder form.
 */
public class StaffIncrease extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {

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
