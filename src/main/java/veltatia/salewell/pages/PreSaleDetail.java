/*
 * Back and Close both finish the hosting activity with the slide-out animation; Confirm and Finish
 * do nothing.
 */
package veltatia.salewell.pages;

import veltatia.salewell.pages.lib.BasicFragment;

/**
 * One pre-sale (deposit) order.
 * WindowActivity page; a placeholder form.
 */
public class PreSaleDetail extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {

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
