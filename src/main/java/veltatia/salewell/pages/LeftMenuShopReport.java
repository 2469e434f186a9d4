/*
 * Left-hand menu for the shop report pages, showing a radio-button layout and checking one entry.
 * When the host activity is created, an optional class key from its intent overwrites the shared
 * mClass. The fragment then finds its buttons, tells the host the menu is ready, and checks the
 * entry for mClass. The host activity must implement OnLeftMenuListener, because it is cast to
 * that interface.
 */
package veltatia.salewell.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.lib.OnLeftMenuListener;

public class LeftMenuShopReport extends BasicFragment implements OnLeftMenuListener.setMenuOnInterface {

	
	public static String CLASS_SALEDATA = "SaleData";
	public static String CLASS_COSTS = "Costs";
	public static String CLASS_CASHIER = "Cashier";
	public static String CLASS_RETURNEDDATA = "ReturnedData";
	public static String CLASS_TOTALBATCH = "TotalBatch";
	
	public static String CLASS_TOTALPRODUCT = "TotalProduct";
	public static String CLASS_TOTALADVANCESALE = "TotalAdvanceSale";	
	public static String CLASS_TOTALEXCHANHE = "TotalExchange";
	public static String CLASS_TOTALPREPARE = "TotalPrepare";
	public static String CLASS_TOTALALLOT = "TotalAllot";
	
	
	/**
	 * Static, so the last chosen report class is shared by every instance of this fragment and
	 * outlives it; the default is sale data.
	 */
	public static String mClass = CLASS_SALEDATA;
	
	
	/**
	 * Looked up from the activity in initView, so they are null until onActivityCreated has run.
	 */
	private RadioButton vMenuSaleData,vMenuReturnedData,vMenuTotalProduct,vMenuTotalExchange;
	
	private OnLeftMenuListener mLeftMenuListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.left_menu_shopreport, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Throws ClassCastException if the host activity does not implement OnLeftMenuListener.
		mLeftMenuListener = (OnLeftMenuListener) getActivity();

		if (getActivity().getIntent().hasExtra(
				"veltatia.salewell.pages.Main.class_key")) {
			mClass = getActivity().getIntent().getStringExtra(
					"veltatia.salewell.pages.Main.class_key");
		}
		// initView must come before setMenuOn, which dereferences the buttons.
		initView();

		mLeftMenuListener.onLeftMenuFinish();
		setMenuOn(mClass);
		
	}

	private void initView() {
		vMenuSaleData = (RadioButton) getActivity().findViewById(
				R.id.LeftMenu_shopsalesdata);
		vMenuReturnedData = (RadioButton) getActivity().findViewById(
				R.id.LeftMenu_shopreturneddata);
		
		vMenuTotalProduct = (RadioButton) getActivity().findViewById(
				R.id.LeftMenu_shopTotalProduct);
		
		vMenuTotalExchange = (RadioButton) getActivity().findViewById(
				R.id.LeftMenu_shopTotalExchange);
	}

	@Override
	public void setMenuOn(String mClass) {
		// Only sale data and returned data are recognised; any other name, e.g. TotalProduct,
		// falls back to checking sale data.
		if (mClass.equals(CLASS_SALEDATA)) {
			vMenuSaleData.setChecked(true);
		} else if (mClass.equals(CLASS_RETURNEDDATA)){
			vMenuReturnedData.setChecked(true);
		}else{
			vMenuSaleData.setChecked(true);
		}
	}

	@Override
	public void setMenuOn(int id) {
		// Unlike the string overload, this also sets the selected state; an id without a case
		// leaves the menu unchanged.
		switch(id){
		case R.id.LeftMenu_shopsalesdata:
			vMenuSaleData.setChecked(true);
			vMenuSaleData.setSelected(true);
			break;
		case R.id.LeftMenu_shopreturneddata:
			vMenuReturnedData.setChecked(true);
			vMenuReturnedData.setSelected(true);
			break;
		case R.id.LeftMenu_shopTotalProduct:
			vMenuTotalProduct.setChecked(true);
			vMenuTotalProduct.setSelected(true);
			break;
		}
	}

}
