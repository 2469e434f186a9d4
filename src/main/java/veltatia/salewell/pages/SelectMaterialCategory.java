package veltatia.salewell.pages;

import veltatia.salewell.pages.lib.BasicFragment;

/**
 * Picks a material type; sub-page of MaterialNew and MaterialEdit.
 * WindowActivity page; placeholder until the product module is written.
 */
public class SelectMaterialCategory extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {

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
