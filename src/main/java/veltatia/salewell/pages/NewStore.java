package veltatia.salewell.pages;

import veltatia.salewell.pages.lib.BasicFragment;

/**
 * 新增店铺: adds a branch store.
 * WindowActivity page; placeholder until the chain module is written.
 */
public class NewStore extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {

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
