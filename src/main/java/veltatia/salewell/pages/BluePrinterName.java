/*
 * Reads the paired devices from the default Bluetooth adapter into mDevices and shows each as
 * name, newline, address in a radio list. A tip appears when there is no adapter, no permission or
 * no paired device. Every title-bar action calls performBack, which builds a result Bundle for the
 * calling page, adds the chosen device unless Back was pressed, and asks WindowActivity to show
 * that page again with the same replace key.
 */
package veltatia.salewell.pages;

import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.lib.RadioAdapter;

/**
 * Sub-page of PrinterSetting in WindowActivity: lists the paired Bluetooth devices and returns the
 * chosen one to the page named by CLASS_KEY with reqCode 0, its address as "name" and its name as
 * "Bluename". Back returns without a choice.
 */
public class BluePrinterName extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {
	private RadioAdapter mAdapter;
	/**
	 * mDevices and mItems share indexes: item i is the label of device i, and performBack relies
	 * on this to map the checked label back to a device.
	 */
	private List<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
	private String[] mItems;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.printer_names, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			showTips(getResources().getString(R.string.bluePrinterName_no_bluetooth));
		} else {
			try {
				// getBondedDevices throws SecurityException when the app lacks the Bluetooth
				// permission; the list then stays empty.
				mDevices.addAll(adapter.getBondedDevices());
			} catch (SecurityException e) {
				showTips(getResources().getString(R.string.bluePrinterName_no_bluetooth));
			}
		}
		mItems = new String[mDevices.size()];
		for (int i = 0; i < mItems.length; i++) {
			mItems[i] = mDevices.get(i).getName() + "\n" + mDevices.get(i).getAddress();
		}
		if (mItems.length == 0) {
			showTips(getResources().getString(R.string.bluePrinterName_none));
		}
		mAdapter = new RadioAdapter(getActivity(), mItems);
		((ListView) getActivity().findViewById(R.id.printerNames_list)).setAdapter(mAdapter);
		onTitle();
	}

	private void performBack(boolean isBack) {
		if (isDestroy) return;
		String backClass = getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY");
		String replace = getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY");
		Fragment fragment = ((WindowActivity) getActivity()).getFragment(backClass);
		Bundle args = new Bundle();
		args.putInt("reqCode", PrinterSetting._RESULT_GET_PRINTERNAME);
		// indexOf gives -1 when the adapter's content matches no label, so nothing is chosen and
		// the result carries only reqCode and the replace key, as Back does.
		int checked = Arrays.asList(mItems).indexOf(mAdapter.getContent());
		if (!isBack && checked >= 0) {
			args.putString("name", mDevices.get(checked).getAddress());
			// A device with no name is returned with its address as its name.
			args.putString("Bluename", mDevices.get(checked).getName() == null ? mDevices.get(checked).getAddress() : mDevices.get(checked).getName());
		}
		args.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", replace);
		((WindowFrameTop.OnWindowFrameTopActionListener) fragment).setResults(args);
		((WindowActivity) getActivity()).showFragment(fragment, true, replace);
	}

	@Override
	public void onBackClick() {
		performBack(true);
	}

	@Override
	public void onConfirmClick() {
		performBack(false);
	}

	@Override
	public void onFinishClick() {
		performBack(false);
	}

	@Override
	public void onCloseClick() {
		performBack(false);
	}

	@Override
	public String getClassName() {
		return "BluePrinterName";
	}

	/**
	 * Nothing returns to this page, so results are ignored.
	 */
	@Override
	public void setResults(Bundle bundle) {
	}

	@Override
	public void onTitle() {
		if (!isDestroy) {
			((TextView) getActivity().findViewById(R.id.windowTop_center)).setText(getResources().getString(R.string.bluePrinterName_title));
		}
	}
}
