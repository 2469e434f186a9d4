/*
 * Offers three fixed warehouse names for picking through arrayData. The "Tag" argument chooses the
 * title and the key the choice is returned under. Back and finish both go through performBack. If
 * the arguments name a calling fragment, the picker hands it a result Bundle and shows it again;
 * otherwise it closes the activity with a slide-out animation.
 */
package veltatia.salewell.pages;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.TextView;

import java.util.List;

import veltatia.salewell.pages.lib.ListViewUtils;

public class RestoreAdjustLocation extends ListViewUtils implements WindowFrameTop.OnWindowFrameTopActionListener {
	private String WarehouseName[] = {"退换货仓","店面销售仓","后台库存仓"};  
	/**
	 * Stays -1 without a "Tag" argument; then no title is set and any choice goes out as result_1.
	 */
	private int Tag = -1;					// 标识

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(getArguments() != null && getArguments().containsKey("Tag")){
			Tag = getArguments().getInt("Tag");
			onTitle();
		}
	}
	
	@Override
	public String ClassName() {
		return "RestoreAdjustLocation";
	}

	@Override
	public String[] arrayData() {
		return WarehouseName;
	}

	@Override
	public List<String> listArrayData() {
		return null;
	}

	@Override
	public void onBackClick() { 
		performBack(true);
	}

	@Override
	public void onConfirmClick() {
	}

	@Override
	public void onFinishClick() { 
		performBack(false);
	}
	/**
	 * 结束执行 
	 * @param isBack boolean true:执行back false:执行完成
	 */
	private void performBack(boolean isBack){
		// Does nothing once destroyed; otherwise it closes the soft keyboard first.
		if(!isDestroy){
			closeShoftInputMode();   
			String tag_back=null;
			if(getArguments() != null   
					&& getArguments().containsKey("veltatia.salewell.pages.WindowActivity.CLASS_KEY")){
				tag_back = getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY");
			}
			
			// A missing or empty caller key closes the activity instead.
			if(tag_back!=null && !tag_back.equals("")){
				Fragment fragment = ((WindowActivity) getActivity()).getFragment(tag_back);   
				Bundle args = new Bundle();
				// CLASS_REPLACE_KEY is copied into the result and also passed to showFragment.
				args.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY",getArguments()
						.getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));   
				
				if(!isBack){
					// Finish with no selection shows a tip and stays here. Back skips this check
					// and returns args with no result key.
					if(getPostionString().equals("")){
						showTips("请先选择");
						return;
					}
					// Tag 0 yields result_0; Tag 1 or -1 yields result_1.
					if(Tag == 0){
						args.putString("result_0", getPostionString());
					}else {
						args.putString("result_1", getPostionString());
					}
				}
				
				((WindowFrameTop.OnWindowFrameTopActionListener)fragment).setResults(args);  
				((WindowActivity) getActivity()).showFragment(fragment, true, getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
			}else {
				getActivity().finish();
				// No enter animation; this screen leaves with goout_right.
				getActivity().overridePendingTransition(0,R.anim.goout_right);
			}
		}
	}

	@Override
	public void onCloseClick() { 
		
	}
	
	@Override
	public void onTitle() { 
		// Tag 0 uses the outNumber title, and any other value uses outTarget.
		if(Tag == 0){
			((TextView)getActivity().findViewById(R.id.windowTop_center)).setText(getResources().getString(R.string.restore_deliver_window_outNumber));
		}else {
			((TextView)getActivity().findViewById(R.id.windowTop_center)).setText(getResources().getString(R.string.restore_deliver_window_outTarget));
		}
	}

	@Override
	public String getClassName() {
		return "RestoreAdjustLocation";
	}

	@Override
	public void setResults(Bundle bundle) {
		
	}
	
}
