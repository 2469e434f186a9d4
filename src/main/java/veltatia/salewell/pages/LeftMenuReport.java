/*
 * Shows the report section's left menu and marks which report entry is checked. Once the host
 * activity is ready, it reads an optional page key from the launching intent into the static
 * mClass and binds four radio buttons. It then notifies the activity through OnLeftMenuListener
 * and checks the button that matches the key. Later the activity can move the check with either
 * setMenuOn overload, by page key or by view id. No login permissions are read, so every button
 * keeps the visibility the layout gives it.
 */
package veltatia.salewell.pages;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import veltatia.salewell.pages.lib.OnLeftMenuListener;

public class LeftMenuReport extends Fragment implements OnLeftMenuListener.setMenuOnInterface {
	/**
	 * Page keys are matched against mClass in setMenuOn(String) by exact, case-sensitive string
	 * equality.
	 */
	public static String CLASS_SALESDATA = "SalesData";	
	public static String CLASS_PRODUCTRANKING = "ProductRanking";
	public static String CLASS_COSTS = "Costs";
	public static String CLASS_CASHIERDATA = "CashierData";
	public static String CLASS_RETURNEDDATA = "ReturnedData"; 
	public static String CLASS_TOTALBATCH = "TotalBatch";
	public static String CLASS_TOTALPRODUCT = "TotalProduct";
	public static String CLASS_TOTALADVANCESALE = "TotalAdvanceSale";
	public static String CLASS_TOTALEXCHANHE = "TotalExchange";
	public static String CLASS_TOTALPREPARE = "TotalPrepare";
	public static String CLASS_TOTALALLOT = "TotalAllot";
	
	/**
	 * Static, so the key outlives any single instance; a later instance opened without the intent
	 * extra reuses the last key read in this process.
	 */
	public static String mClass = CLASS_SALESDATA;
	
	private RadioButton vMenuSalesData, vMenuReturnedData, vMenuTotalProduct, vMenuTotalExchange;
	private OnLeftMenuListener mLeftMenuListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		return inflater.inflate(R.layout.left_menu_report, container, false);
	}
				
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The host activity must implement OnLeftMenuListener, or this cast throws
		// ClassCastException.
		mLeftMenuListener = (OnLeftMenuListener)getActivity();
		
		if (getActivity().getIntent().hasExtra("veltatia.salewell.pages.Main.class_key"))
			mClass = getActivity().getIntent().getStringExtra("veltatia.salewell.pages.Main.class_key");
		
		// The buttons must be bound before setMenuOn runs, because both overloads dereference
		// them.
		initView();
		
		mLeftMenuListener.onLeftMenuFinish();
		
		setMenuOn(mClass);
	}
	
	private void initView() {
		vMenuSalesData = (RadioButton)getActivity().findViewById(R.id.LeftMenu_salesdata);
		vMenuReturnedData = (RadioButton)getActivity().findViewById(R.id.LeftMenu_returneddata);
		vMenuTotalProduct = (RadioButton)getActivity().findViewById(R.id.LeftMenu_TotalProduct);
		vMenuTotalExchange = (RadioButton)getActivity().findViewById(R.id.LeftMenu_TotalExchange);
		
		showView();
	}
	
	private void showView() {
		
	}
	
	/**
	 * Any key that is not among the listed constants, such as "Unknown", reaches the final else
	 * and checks the sales-data button. className must not be null, since equals is called on it.
	 */
	@Override
	public void setMenuOn(String className) {
		if (className.equals(CLASS_SALESDATA)) {
			vMenuSalesData.setChecked(true);
		}
		else if (className.equals(CLASS_PRODUCTRANKING)) {
		}
		else if (className.equals(CLASS_COSTS)) {
		}
		else if (className.equals(CLASS_CASHIERDATA)) {
		}
		else if (className.equals(CLASS_RETURNEDDATA)) {
			vMenuReturnedData.setChecked(true);
		}
		else if (className.equals(CLASS_TOTALPRODUCT)) {
			vMenuTotalProduct.setChecked(true);
		}
		else if (className.equals(CLASS_TOTALEXCHANHE)) {
			vMenuTotalExchange.setChecked(true);
		}
		else {
			vMenuSalesData.setChecked(true);
		}
	}

	/**
	 * Checks and selects the button with the given view id; the ids of other views fall through
	 * the switch and change nothing.
	 */
	@Override
	public void setMenuOn(int id) {
		switch (id) {
		case R.id.LeftMenu_salesdata:
			vMenuSalesData.setChecked(true);
			vMenuSalesData.setSelected(true);
			break;
		case R.id.LeftMenu_TotalProduct:
			vMenuTotalProduct.setChecked(true);
			vMenuTotalProduct.setSelected(true);
			break;
		case R.id.LeftMenu_returneddata:
			vMenuReturnedData.setChecked(true);
			vMenuReturnedData.setSelected(true);
			break;
		case R.id.LeftMenu_TotalExchange:
			vMenuTotalExchange.setChecked(true);
			vMenuTotalExchange.setSelected(true);
			break;
		}
	}
}
