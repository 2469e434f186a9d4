/*
 * Groups the callback contracts used between activities and fragments: adding a fragment and
 * passing results or back navigation to it, reacting to a new intent, setting a fragment result,
 * and checking or handling fragment destruction.
 */
package veltatia.salewell.pages.lib;

import android.app.Fragment;
import android.os.Bundle;

public interface Interface {

	public interface OnNewFragmentLoadListener{
		public Boolean onNewFragmentAdd(int requestCode, Fragment fragment);
		public void onResultToFragment(Bundle bundle, int requestCode, int resultCode);
		public void onBackToFragment(int requestCode, int resultCode);
	}
	
	public interface OnNewIntentListener{
		public void onNewIntentSet();
	}
	
	public interface OnStartFragmentForResultListener{
		public void OnFragmentSetResult(Bundle bundle);
	}
	
	public interface OnFrgmentDestroyTrigger{
		public Boolean isFrgmentDestroy();
		public void OnFrgmentDestroy(OnLeftMenuListener.setMenuOnInterface args, int newRequestCode,
				int newResultCode);
	}
}
