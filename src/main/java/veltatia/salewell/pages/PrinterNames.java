/*
 * Lists printer names from the printer_list string array as a single-choice list and returns the
 * chosen name to the calling fragment. onActivityCreated finds the list view, sets the title,
 * builds the handler and calls setDelayMessage(1, 200). Message 1 then runs initPrinterList, which
 * binds the adapter and fills it. performBack builds a Bundle with reqCode 0 and, on finish, the
 * selected name. It passes the Bundle to setResults on the fragment named by the CLASS_KEY
 * argument, then shows that fragment.
 */
package veltatia.salewell.pages;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.lib.RadioAdapter;

public class PrinterNames extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener{

	private ListView listview;	
	private RadioAdapter mAdapter;
	/**
	 * Null until initPrinterList loads the string array.
	 */
	private String[] mPrinters;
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
		initView();
		initHandler();
		setDelayMessage(1, 200);
	}
	private void initView(){
		listview = (ListView)getActivity().findViewById(R.id.printerNames_list);
		onTitle();
	}
	private RadioAdapter initAdapter(){
		// On the first call mPrinters is still null, because initPrinterList binds the adapter
		// before loading the array; the data arrives afterwards through notifyDataSetChanged.
		if(mAdapter == null)mAdapter = new RadioAdapter(getActivity(),mPrinters);
		return mAdapter;
	}
	@SuppressLint("HandlerLeak")
	private void initHandler(){
		mDelay = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// Skips filling the list once isDestroy is set.
				if(!isDestroy){
					switch (msg.what) {
					case 1:
						initPrinterList();
						break;
					}
				}
			}		
		};
	}
	protected void initPrinterList(){
		listview.setAdapter(initAdapter());
		mPrinters = getResources().getStringArray(R.array.printer_list);
		Log.d("数据啊",Arrays.toString(mPrinters));
		mAdapter.notifyDataSetChanged(mPrinters);
		
	}
	@Override
	public void onFinishClick() {
		performBack(false);
	}

	@Override
	public void onBackClick() {
		performBack(true);
	}
	private void performBack(boolean isBack){
		// The argument lookups below only run while the fragment is alive.
		if(isDestroy)return;
		String className = null;
		if(getArguments() != null && getArguments().containsKey("veltatia.salewell.pages.WindowActivity.CLASS_KEY")){
			className = getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY");
		}
		if(className != null && !className.equals("")){
			Fragment fragment = ((WindowActivity)getActivity()).getFragment(className);
			Bundle args = new Bundle();
			args.putInt("reqCode", 0);
			// Going back returns no name, and an empty selection is not sent either, so the
			// receiver sees only reqCode and the replace key.
			if(!isBack && mAdapter != null){
				String ids = mAdapter.getContent();
				Log.d("result返回",ids);
				if(!ids.equals(""))args.putString("name", ids);
			}
			args.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
			((WindowFrameTop.OnWindowFrameTopActionListener)fragment).setResults(args);
			((WindowActivity)getActivity()).showFragment(fragment,true,getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
		}
	}
	@Override
	public void onConfirmClick() {
		onFinishClick();
	}

	@Override
	public void onCloseClick() {
		// Closing is treated the same as finishing, so the current selection is returned.
		onFinishClick();
	}
	@Override
	public void onTitle() {
		if(!isDestroy){
			TextView vTitle = (TextView)getActivity().findViewById(R.id.windowTop_center);
			vTitle.setText(getResources().getString(R.string.printer_names));
		}
	}
	@Override
	public String getClassName() {
		return "PrinterNames";
	}
	@Override
	public void setResults(Bundle bundle) {		
	}
	@Override
	public void onDestroyView() {
		// Clears the list and drops the adapter; a recreated view builds a new one in initAdapter.
		if(mAdapter != null){
			mAdapter.notifyDataSetChanged(new String[]{});
			mAdapter = null;
		}
		super.onDestroyView();
	}
}
