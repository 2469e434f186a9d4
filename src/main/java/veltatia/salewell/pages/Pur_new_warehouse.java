/*
 * Lets the user choose between a for-sale and a holding warehouse with two radio buttons, then
 * returns to PurchaseNew. Tapping a row or its radio goes through setClickbox. On finish the
 * choice is written into WindowActivity.BUNDLE_DATA under "wh_back" as 4 for sale, 5 for holding,
 * or -1 when neither is checked. Back replaces the fragment without writing anything.
 */
package veltatia.salewell.pages;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

/**
 * 选择存入仓
 * */
public class Pur_new_warehouse extends Fragment implements WindowFrameTop.OnWindowFrameTopActionListener{
	
	private TextView window_title;    //标题
	private LinearLayout layout_save;
	private LinearLayout layout_sale;
	private RadioButton btn_save;
	private RadioButton btn_sale;
	private TextView tv_save;
	private TextView tv_sale;
	
	/**
	 * Values written under "wh_back" by onFinishClick.
	 */
	private final int wh_reserve = 5;  //暂存仓返回索引
	private final int wh_freserve = 4; //可售仓返回索引

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.pur_new_warehouse, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
	}

	// 初始化View
	private void initView() {
		//窗口title
		window_title = (TextView)getActivity().findViewById(R.id.windowTop_center);   
		window_title.setText("存入仓");
		layout_sale = (LinearLayout)getActivity().findViewById(R.id.forsale_layout); 
		layout_save = (LinearLayout)getActivity().findViewById(R.id.forsave_layout); 
		btn_sale  = (RadioButton)getActivity().findViewById(R.id.pur_forsale_lv_radio);
		btn_save  = (RadioButton)getActivity().findViewById(R.id.pur_forsave_lv_radio);
		btn_sale.setClickable(true);
		btn_save.setClickable(true);
		layout_save.setClickable(true);
		layout_sale.setClickable(true);
		btn_save.setOnClickListener(new _clicks());
		btn_sale.setOnClickListener(new _clicks());
		layout_save.setOnClickListener(new _clicks());
		layout_sale.setOnClickListener(new _clicks());
		
		
	}
	
	//设置选中框
	public void setClickbox(boolean boo){
		// Both buttons are set on every call, so exactly one is checked afterwards.
		if(boo){
			btn_sale.setChecked(true);
			btn_save.setChecked(false);
		}
		else{	
			btn_sale.setChecked(false);
			btn_save.setChecked(true);
		}
			
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackClick() {
		// No "wh_back" is written here, so any earlier value in BUNDLE_DATA stays.
		Fragment fragment = new PurchaseNew();
		WindowActivity.replaceFragment(getActivity(), fragment, true);
	}

	@Override
	public void onConfirmClick() {
	}

	@Override
	public void onFinishClick() {
		// The sale button is tested first; if neither was tapped since the view was created, -1 is
		// stored.
		if(btn_sale.isChecked()){
			WindowActivity.BUNDLE_DATA.putInt("wh_back", wh_freserve);     
		}
		else if(btn_save.isChecked()){
			WindowActivity.BUNDLE_DATA.putInt("wh_back", wh_reserve); 
		}else{
			WindowActivity.BUNDLE_DATA.putInt("wh_back", -1); 
		}
		Fragment fragment = new PurchaseNew();
		WindowActivity.replaceFragment(getActivity(), fragment, true);
	}

	@Override
	public void onCloseClick() {
	}
	/**
	 * 窗口内按钮点击事件
	 */
	private class _clicks implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// A row and its radio button map to the same setClickbox call.
			switch (v.getId()) {
			case R.id.forsale_layout://点击可售仓
				setClickbox(true);
				break;
			case R.id.pur_forsale_lv_radio://点击可售仓
				setClickbox(true);
				break;
			case R.id.forsave_layout://点击暂存仓
				setClickbox(false);
				break;
			case R.id.pur_forsave_lv_radio://点击暂存仓
				setClickbox(false);
				break;
			default:
				break;
			}	
		}
	}
}
