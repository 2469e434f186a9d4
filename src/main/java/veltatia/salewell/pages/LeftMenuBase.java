package veltatia.salewell.pages;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import java.util.HashMap;
import java.util.Map;

import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.pages.lib.OnLeftMenuListener;

/**
 * Body of the module left menus: each button is shown, and checked by name, only when its permission
 * bit of the module is set (module 0 checks none). An unknown or forbidden name checks the first
 * permitted button. The last page asked for is kept per menu class, as the other menus' static mClass.
 */
abstract class LeftMenuBase extends Fragment implements OnLeftMenuListener.setMenuOnInterface {
	private static final Map<Class<?>, String> mClasses = new HashMap<Class<?>, String>();
	private final int mLayout, mModule;
	private final int[] mIds, mBits;
	private final String[] mNames;
	private RadioButton[] vMenus;

	LeftMenuBase(int layout, int module, int[] ids, int[] bits, String[] names) {
		mLayout = layout;
		mModule = module;
		mIds = ids;
		mBits = bits;
		mNames = names;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(mLayout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		OnLeftMenuListener listener = (OnLeftMenuListener)getActivity();
		if (getActivity().getIntent().hasExtra("veltatia.salewell.pages.Main.class_key"))
			mClasses.put(getClass(), getActivity().getIntent().getStringExtra("veltatia.salewell.pages.Main.class_key"));
		vMenus = new RadioButton[mIds.length];
		for (int i = 0; i < mIds.length; i++) {
			vMenus[i] = (RadioButton)getActivity().findViewById(mIds[i]);
			vMenus[i].setVisibility(allowed(i) ? View.VISIBLE : View.GONE);
		}
		listener.onLeftMenuFinish();
		setMenuOn(mClasses.containsKey(getClass()) ? mClasses.get(getClass()) : mNames[0]);
	}

	private boolean allowed(int i) {
		return mModule == 0 || (UserAuth.getLoginInfo().getInt(mModule + "") & mBits[i]) > 0;
	}

	@Override
	public void setMenuOn(String className) {
		int on = -1;
		for (int i = 0; i < mIds.length; i++) {
			if (!allowed(i)) continue;
			if (on < 0) on = i;
			if (mNames[i] != null && mNames[i].equals(className)) {
				on = i;
				break;
			}
		}
		if (on >= 0) vMenus[on].setChecked(true);
	}

	@Override
	public void setMenuOn(int id) {
		for (RadioButton v : vMenus) {
			if (v.getId() == id) {
				v.setChecked(true);
				v.setSelected(true);
			}
		}
	}
}
