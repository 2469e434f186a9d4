/*
 * Fills the page once the activity exists. The version line takes the package's version name and
 * code, and the edition line takes Ini._VERSION_BUSINESS with the level label that
 * Config._VERSION_LEVEL selects. The state line takes a format string chosen by
 * UserAuth.getVersionState, filled with UserAuth.getValidExpireDays.
 */
package veltatia.salewell.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import veltatia.salewell.inc.Config;
import veltatia.salewell.inc.Ini;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.Function;
import veltatia.salewell.pages.lib.BasicFragment;

/**
 * 关于我们: Main's right pane of the setting module. The installed version, the edition, and the
 * account's version state from the sign-in (trial with its days left, full or expired).
 */
public class AboutUs extends BasicFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.about_us, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		((TextView) getActivity().findViewById(R.id.aboutUs_version)).setText(getResources().getString(R.string.aboutUs_version,
				Function.getVersionName(getActivity()), Function.getVersionCode(getActivity())));
		((TextView) getActivity().findViewById(R.id.aboutUs_edition)).setText(getResources().getString(R.string.aboutUs_edition,
				Ini._VERSION_BUSINESS, getResources().getStringArray(R.array.aboutUs_levels)[Config._VERSION_LEVEL]));
		// A state outside the array's range falls back to entry 0 instead of throwing. State 1
		// with 12 days formats entry 1 with 12.
		String[] states = getResources().getStringArray(R.array.aboutUs_states);
		int state = UserAuth.getVersionState();
		((TextView) getActivity().findViewById(R.id.aboutUs_state)).setText(String.format(states[state >= 0 && state < states.length ? state : 0],
				UserAuth.getValidExpireDays()));
	}
}
