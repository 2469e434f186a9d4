package veltatia.salewell.pages;

import veltatia.salewell.pages.lib.BasicFragment;

/**
 * 挂单: the held sales orders.
 * WindowActivity page; placeholder until the sales module is written.
 */
public class PendingOrder extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {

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
