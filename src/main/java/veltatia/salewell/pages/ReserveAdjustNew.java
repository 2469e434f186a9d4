package veltatia.salewell.pages;

import veltatia.salewell.pages.lib.BasicFragment;

/**
 * A new stock adjustment.
 * WindowActivity page; placeholder until the inventory module is written.
 */
public class ReserveAdjustNew extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {
	public static int PAGE_WIDTH = 615;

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
