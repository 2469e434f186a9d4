/*
 * Back and Close both finish the hosting activity with the slide-out animation, while Confirm and
 * Finish do nothing.
 */
package veltatia.salewell.pages;

import android.os.Bundle;

import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.lib.Interface;

/**
 * A new pre-sale (deposit) order, also hosted by WindowFrameTwo.
 * WindowActivity page; a placeholder form.
 */
public class PreSaleNew extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener,
		Interface.OnStartFragmentForResultListener {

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

	/**
	 * Results handed back by a started fragment are ignored.
	 */
	@Override
	public void OnFragmentSetResult(Bundle bundle) {
	}
}
