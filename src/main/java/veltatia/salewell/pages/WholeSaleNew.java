package veltatia.salewell.pages;

import veltatia.salewell.pages.lib.BasicFragment;

/**
 * A new wholesale order, also hosted by WholeSaleNewActivity.
 * WindowActivity page; a placeholder form.
 */
public class WholeSaleNew extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {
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
