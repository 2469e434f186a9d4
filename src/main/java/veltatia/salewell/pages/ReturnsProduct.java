package veltatia.salewell.pages;

import veltatia.salewell.pages.lib.BasicFragment;

/**
 * Returns one line of a sales order; sub-page of Returns.
 * WindowActivity page; placeholder until the sales module is written.
 */
public class ReturnsProduct extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {
	public static int PAGE_WIDTH = 615;

	@Override
	public void onBackClick() {
		String back = getArguments() != null
				? getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY") : null;
		if (back == null || back.equals("")) {
			getActivity().finish();
			getActivity().overridePendingTransition(0, R.anim.goout_right);
		} else {
			WindowActivity window = (WindowActivity) getActivity();
			window.showFragment(window.getFragment(back), true, getClassName());
		}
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
