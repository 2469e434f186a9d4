package veltatia.salewell.pages;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import veltatia.salewell.pages.lib.BasicFragment;

/**
 * 自定义条码: Main's right pane of the barcode module. It hosts the two steps of the custom barcode in
 * its fragment_RightMain: first BarcodeRuleDefined (the parts of the rule), which switches to
 * BarcodeSettingDefined (the values of each part) and back through the activity's fragment manager.
 */
public class BarcodePropertySetting extends BasicFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.barcode_property_setting, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		getActivity().getFragmentManager().beginTransaction()
				.replace(R.id.fragment_RightMain, new BarcodeRuleDefined(), "fragment_RigntContent").commit();
	}

	/**
	 * The step on screen goes with this page, so that no fragment is left without its container.
	 */
	@Override
	public void onDestroyView() {
		Fragment step = getFragmentManager().findFragmentById(R.id.fragment_RightMain);
		if (step != null) getFragmentManager().beginTransaction().remove(step).commitAllowingStateLoss();
		super.onDestroyView();
	}
}
