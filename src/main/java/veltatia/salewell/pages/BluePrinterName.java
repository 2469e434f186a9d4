package veltatia.salewell.pages;

import veltatia.salewell.pages.lib.BasicFragment;

/**
 * Sub-page of PrinterSetting in WindowActivity: picks a Bluetooth printer; back returns to PrinterSetting. Placeholder until its module writes it.
 */
public class BluePrinterName extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {

	@Override
	public void onBackClick() {
		WindowActivity w = (WindowActivity) getActivity();
		w.showFragment(w.getFragment(getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY")), true, getClassName());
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
