/*
 * Shows two radio buttons for announcing the sale total, preselected from the stored preference
 * once the activity is created, and sets up the window's title bar. Save is reached from the
 * finish or confirm button; it writes the choice and closes with RESULT_OK. Back and close leave
 * the stored value unchanged and close without a result.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import veltatia.salewell.pages.lib.BasicFragment;

/**
 * The voice broadcast setting (WindowActivity page, opened from SysSetting): whether the cashier
 * announces the total of each sale by text-to-speech. Save keeps the choice where
 * SaleCenterActionBar reads it and closes the window.
 */
public class SpeakSetting extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {
	/** The preference file and key SaleCenterActionBar reads; only VALUE_ON speaks. */
	public static final String SHARED_NAME = "Veltatia_Chain.SpeakStting", KEY = "MySetting", VALUE_ON = "0", VALUE_OFF = "1";
	private RadioButton vOn, vOff;

	/**
	 * An unset key yields the empty default, which never equals VALUE_ON, so speech stays off
	 * until On has been saved once.
	 */
	public static boolean isOn(Context ctx) {
		return ctx.getSharedPreferences(SHARED_NAME, 0).getString(KEY, "").equals(VALUE_ON);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.speak_setting, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Cleared here so that onFinishClick and onTitle, which return early while it is set, act
		// on this view.
		isDestroy = false;
		vOn = (RadioButton) getActivity().findViewById(R.id.speakSetting_on);
		vOff = (RadioButton) getActivity().findViewById(R.id.speakSetting_off);
		(isOn(getActivity()) ? vOn : vOff).setChecked(true);
		onTitle();
	}

	/**
	 * Only a save sets RESULT_OK, which lets the opener tell it apart from back or close; the exit
	 * animation is set right after finish.
	 */
	private void close(boolean saved) {
		if (saved) {
			getActivity().setResult(Activity.RESULT_OK);
		}
		getActivity().finish();
		getActivity().overridePendingTransition(0, R.anim.goout_right);
	}

	@Override
	public void onBackClick() {
		close(false);
	}

	@Override
	public void onConfirmClick() {
		onFinishClick();
	}

	@Override
	public void onFinishClick() {
		if (isDestroy) return;
		// commit writes before it returns, so isOn reads the new value as soon as the window is
		// gone.
		getActivity().getSharedPreferences(SHARED_NAME, 0).edit().putString(KEY, vOn.isChecked() ? VALUE_ON : VALUE_OFF).commit();
		showTips(getResources().getString(R.string.leshuaSetting_saveSucess));
		close(true);
	}

	@Override
	public void onCloseClick() {
		onBackClick();
	}

	@Override
	public String getClassName() {
		return "SpeakSetting";
	}

	@Override
	public void setResults(Bundle bundle) {
	}

	@Override
	public void onTitle() {
		if (isDestroy) return;
		((TextView) getActivity().findViewById(R.id.windowTop_center)).setText(getResources().getString(R.string.speakSetting_title));
		getActivity().findViewById(R.id.windowTop_back).setVisibility(View.VISIBLE);
		Button finish = (Button) getActivity().findViewById(R.id.windowTop_finish);
		finish.setText(getResources().getString(R.string.save));
		finish.setVisibility(View.VISIBLE);
	}
}
