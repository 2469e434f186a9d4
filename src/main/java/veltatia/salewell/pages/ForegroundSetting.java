package veltatia.salewell.pages;

import veltatia.salewell.pages.lib.BasicFragment;

/**
 * WindowActivity page: keep-in-foreground setting. Placeholder until its module writes it.
 */
public class ForegroundSetting extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {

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
	}
}
