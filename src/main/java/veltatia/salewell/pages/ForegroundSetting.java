/*
 * Shows one checkbox for whether the app is kept in front, filled from ForegroundService.isKeep
 * when the page is ready and written back through ForegroundService.setKeep when confirm or finish
 * is pressed. A successful save shows a tip, sets RESULT_OK on the hosting activity and closes the
 * window with the slide-out animation. A failed save shows an error tip and leaves the window
 * open, so the user can try again. Back closes the window without saving and without setting a
 * result.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.lib.ForegroundService;

/**
 * WindowActivity page, opened from SysSetting: whether the merchant's app keeps itself in front
 * (ForegroundService brings it back when the user leaves it for another app). Save keeps the
 * choice and closes the window.
 */
public class ForegroundSetting extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {
	private CheckBox vKeep;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.foreground_setting, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		vKeep = (CheckBox) getActivity().findViewById(R.id.foregroundSetting_keep);
		vKeep.setChecked(ForegroundService.isKeep(getActivity()));
		onTitle();
	}

	@Override
	public void onBackClick() {
		getActivity().finish();
		getActivity().overridePendingTransition(0, R.anim.goout_right);
	}

	@Override
	public void onConfirmClick() {
		onFinishClick();
	}

	@Override
	public void onFinishClick() {
		// Clicks are ignored once the page is marked destroyed; onActivityCreated clears the flag.
		if (isDestroy) return;
		boolean saved = ForegroundService.setKeep(getActivity(), vKeep.isChecked());
		showTips(getResources().getString(saved ? R.string.leshuaSetting_saveSucess : R.string.leshuaSetting_saveError));
		if (saved) {
			// The result is set before onBackClick finishes the activity, because a result set
			// after finish() would not reach the caller.
			getActivity().setResult(Activity.RESULT_OK);
			onBackClick();
		}
	}

	@Override
	public void onCloseClick() {
	}

	@Override
	public String getClassName() {
		return "ForegroundSetting";
	}

	@Override
	public void setResults(Bundle bundle) {
	}

	@Override
	public void onTitle() {
		if (!isDestroy) {
			((TextView) getActivity().findViewById(R.id.windowTop_center)).setText(getResources().getString(R.string.title_activity_foreground_setting));
		}
	}
}
