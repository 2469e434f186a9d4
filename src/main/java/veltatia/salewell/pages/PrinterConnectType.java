/*
 * Shows a two-entry single-choice list of connection types and, when the user finishes or goes
 * back, hands the choice to the fragment named in the arguments. onActivityCreated fetches the
 * default Bluetooth adapter, binds the list to a RadioAdapter and sets the title. The title-bar
 * callbacks route into performBack, which reads the selection, refuses to save "蓝牙" when no
 * adapter exists, and passes a reqCode 1 Bundle to the caller's setResults before showing it.
 * isDestroy is false from onActivityCreated and true from onDestroyView, so late clicks are
 * ignored.
 */
package veltatia.salewell.pages;

import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.lib.RadioAdapter;

public class PrinterConnectType extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener{
	/**
	 * Null when BluetoothAdapter.getDefaultAdapter finds no Bluetooth hardware, which performBack
	 * uses to reject the "蓝牙" choice.
	 */
	private BluetoothAdapter btAdapt;
	private ListView listview;	
	private RadioAdapter mAdapter;
	/**
	 * The selected label itself is what performBack returns as "name", so these strings are also
	 * the result values.
	 */
	private String[] mConnType = new String[]{
		"USB",
		"蓝牙",
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.printer_names, container, false);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		btAdapt = BluetoothAdapter.getDefaultAdapter();
		initView();
		onTitle();
	}
	private void initView(){
		listview = (ListView)getActivity().findViewById(R.id.printerNames_list);
		listview.setAdapter(initAdapter());
	}
	private RadioAdapter initAdapter(){
		// Reused across calls; onDestroyView nulls it, so a recreated view gets a fresh adapter.
		if(mAdapter == null)mAdapter = new RadioAdapter(getActivity(),mConnType);
		return mAdapter;
	}
	protected void initPrinterList(){
	}
	@Override
	public void onDestroyView() {
		isDestroy = true;
		if(mAdapter != null){
			// Empties the list before dropping the reference.
			mAdapter.notifyDataSetChanged(new String[]{});
			mAdapter = null;
		}
		super.onDestroyView();
		System.gc();
	}
	@Override
	public void onFinishClick() {
		performBack(false);
	}

	@Override
	public void onBackClick() {
		performBack(true);
	}
	
	@Override
	public void onConfirmClick() {
		onFinishClick();
	}

	@Override
	public void onCloseClick() {
	}
	@Override
	public void onTitle() {
		if(!isDestroy){
			TextView vTitle = (TextView)getActivity().findViewById(R.id.windowTop_center);
			vTitle.setText(getResources().getString(R.string.printer_connect_type));
		}
	}
	@Override
	public String getClassName() {
		return "PrinterConnectType";
	}
	@Override
	public void setResults(Bundle bundle) {		
	}
	
	private void performBack(boolean isBack){
		if(isDestroy || mAdapter == null)return; 
		String ids = mAdapter.getContent();
		// Only the finish path is blocked; going back with no Bluetooth still returns, just
		// without a name.
		if(!isBack && ids.equals("蓝牙") && btAdapt == null){
			showTips("保存失败,该设备不支持蓝牙功能!");
			return;
		}
		String className = null;
		if(getArguments() != null && getArguments().containsKey("veltatia.salewell.pages.WindowActivity.CLASS_KEY")){
			className = getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY");
		}
		if(className != null && !className.equals("")){
			Fragment fragment = ((WindowActivity)getActivity()).getFragment(className);
			Bundle args = new Bundle();
			// reqCode 1 lets the receiver tell this result from PrinterNames, which sends 0.
			args.putInt("reqCode", 1);
			// Both labels pass the length check ("USB" is 3, "蓝牙" is 2); an empty selection is not
			// sent.
			if(!isBack && ids.length() > 1)args.putString("name", ids);
			args.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
			((WindowFrameTop.OnWindowFrameTopActionListener)fragment).setResults(args);
			((WindowActivity)getActivity()).showFragment(fragment,true,getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
		}
	}
}
