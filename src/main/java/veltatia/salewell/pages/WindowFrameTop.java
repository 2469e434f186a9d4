/*
 * A fragment that forms the title bar of window screens. Once the host activity exists, it records
 * itself in a static field so other code can reach it. It takes a page name from one of two intent
 * extras, finds its controls in the activity, hides them all, and then labels and shows only the
 * controls that page uses. Taps on the four buttons go to the host activity, which must implement
 * OnWindowFrameTopActionListener, or the cast in TopClicks throws ClassCastException.
 */
package veltatia.salewell.pages;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Arrays;

public class WindowFrameTop extends Fragment {
	private TextView vCenterTitle,vCenterTopTitle, vCenterBottomTitle;
	private ProgressBar vCenterRightLoading;
	private Button vBack, vConfirm, vFinish,vClose;
	private static WindowFrameTop mWindowFrameTop;
	/**
	 * Because this field is static, it keeps the last name read. If an intent has neither key, the
	 * name from the previous page stays in use.
	 */
	private static String mClass;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is not attached here (false) because the fragment manager adds the returned
		// view to its container itself.
		return inflater.inflate(R.layout.window_frame_top2,
				container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The static reference exists only between onActivityCreated and onDestroyView, so
		// getWindowFrameTop returns null before the first and after the second, unless a newer
		// instance holds it. Each new instance overwrites it.
		mWindowFrameTop = this;
		// The WindowFrame key is checked first, so when an intent carries both keys its value
		// wins.
		if (getActivity().getIntent().hasExtra("veltatia.salewell.pages.WindowFrame.class_key")) {
			mClass = getActivity().getIntent().getStringExtra("veltatia.salewell.pages.WindowFrame.class_key");
		} else if (getActivity().getIntent().hasExtra("veltatia.salewell.pages.WindowActivity.CLASS_KEY")) {
			mClass = getActivity().getIntent().getStringExtra("veltatia.salewell.pages.WindowActivity.CLASS_KEY");
		}
		// initView must run before initWindowTop, because initWindowTop changes the views that
		// initView looks up.
		initView();
		initWindowTop(mClass);
	}

	private void initView() {

		// The views are found through the activity's whole hierarchy, not this fragment's own
		// view. That works here because the fragment's view is already attached when
		// onActivityCreated runs.
		vBack = (Button) getActivity().findViewById(R.id.windowTop_back);
		vCenterTitle = (TextView) getActivity().findViewById(R.id.windowTop_center);
		vCenterTopTitle = (TextView) getActivity().findViewById(R.id.windowTop_center_top);
		vCenterBottomTitle = (TextView) getActivity().findViewById(R.id.windowTop_center_bottom);
		vCenterRightLoading = (ProgressBar) getActivity().findViewById(R.id.windowTop_center_right_loading);
		vConfirm = (Button) getActivity().findViewById(R.id.windowTop_confirm);
		vFinish = (Button) getActivity().findViewById(R.id.windowTop_finish);
		vClose = (Button) getActivity().findViewById(R.id.windowTop_close);

		// Each button gets its own TopClicks instance. They behave the same, because dispatch
		// depends only on the clicked view's id.
		vBack.setOnClickListener(new TopClicks());
		vConfirm.setOnClickListener(new TopClicks());
		vFinish.setOnClickListener(new TopClicks());
		vClose.setOnClickListener(new TopClicks());
	}

	public void showBack() {
		vBack.setVisibility(View.VISIBLE);
	}

	public void hideBack() {
		// GONE, unlike INVISIBLE, also removes the control from the layout, so the remaining title
		// parts take up its space.
		vBack.setVisibility(View.GONE);
	}

	public void showCenterTitle() {
		vCenterTitle.setVisibility(View.VISIBLE);
	}

	public void hideCenterTitle() {
		vCenterTitle.setVisibility(View.GONE);
	}

	public void showCenterTopTitle() {
		vCenterTopTitle.setVisibility(View.VISIBLE);
	}

	public void hideCenterTopTitle() {
		vCenterTopTitle.setVisibility(View.GONE);
	}
	
	public void showCenterBottomTitle() {
		vCenterBottomTitle.setVisibility(View.VISIBLE);
	}

	public void hideCenterBottomTitle() {
		vCenterBottomTitle.setVisibility(View.GONE);
	}

	public void showConfirm() {
		vConfirm.setVisibility(View.VISIBLE);
	}

	public void hideConfirm() {
		vConfirm.setVisibility(View.GONE);
	}

	public void showFinish() {
		vFinish.setVisibility(View.VISIBLE);
	}

	public void hideFinish() {
		vFinish.setVisibility(View.GONE);
	}
	
	public void showClose() {
		vClose.setVisibility(View.VISIBLE);
	}

	public void hideClose() {
		vClose.setVisibility(View.GONE);
	}

	public void showCenterRightLoading() {
		vCenterRightLoading.setVisibility(View.VISIBLE);
	}

	public void hideCenterRightLoading() {
		vCenterRightLoading.setVisibility(View.GONE);
	}

	/**
	 * This sets the text only. The title appears only after showCenterTitle is called.
	 */
	public void setCenterTitle(String title) {
		vCenterTitle.setText(title);
	}
	
	public void setCenterTopTitle(String title) {
		vCenterTopTitle.setText(title);
	}

	// 点击事件，交给所在Activity实现的OnWindowFrameTopActionListener接口处理
	private class TopClicks implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The host activity is cast on every click, so it must implement the listener whenever
			// a button can be tapped.
			switch (v.getId()) {
			case R.id.windowTop_back:
				((OnWindowFrameTopActionListener) getActivity()).onBackClick();
				break;
			case R.id.windowTop_confirm:
				((OnWindowFrameTopActionListener) getActivity()).onConfirmClick();
				break;
			case R.id.windowTop_finish:
				((OnWindowFrameTopActionListener) getActivity()).onFinishClick();
				break;
			case R.id.windowTop_close:
				((OnWindowFrameTopActionListener) getActivity()).onCloseClick();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Every control is hidden first, so a page ends up showing exactly what its branch turns on.
	 */
	private void initWindowTop(String className) { // 根据类的类型进行显示
		hideBack();
		hideCenterTitle();
		hideCenterTopTitle();
		hideCenterBottomTitle();
		hideCenterRightLoading();
		hideConfirm();
		hideFinish();
		hideClose();
		// A null name, or a name matching no branch (for example "Foo"), leaves the whole bar
		// hidden. Names are compared exactly, including case.
		if (className!=null) {
			if (className.equals("Login")) {
				setCenterTitle(getActivity().getResources().getString(R.string.Login_title));
				showCenterTitle();
			} else if (className.equals("UpdateApp")) {
				setCenterTitle(getActivity().getResources().getString(R.string.VersionUpdate_title));
				showCenterTitle();
				showCenterRightLoading();
			} else if (className.equals("LeshuaSetting")){
				setCenterTitle(getActivity().getResources().getString(R.string.title_activity_leshua_setting));
				// Only the label of the finish button changes; taps still reach onFinishClick.
				vFinish.setText(getResources().getString(R.string.save));
				showCenterTitle();
				showBack();
				showFinish();
			} else if (className.equals("ForegroundSetting")){
				setCenterTitle(getActivity().getResources().getString(R.string.title_activity_foreground_setting));
				vFinish.setText(getResources().getString(R.string.save));
				showCenterTitle();
				showBack();
				showFinish();
			} else if (className.equals("PendingOrder")){
				setCenterTitle(getActivity().getResources().getString(R.string.pendingOrder_title));
				showCenterTitle();
				showBack();
				showFinish();
			}  else if (className.equals("PreSaleDetail")){
				// This page uses the two-line title. The bottom line is shown here but gets no
				// text from this class.
				setCenterTopTitle(getActivity().getResources().getString(R.string.preSaleDetail_title));
				showCenterTopTitle();
				showCenterBottomTitle();
				showBack();
				showFinish();
			} else if (className.equals("WholeSaleNew")){
				setCenterTitle(getActivity().getResources().getString(R.string.wholeSale_new));
				showCenterTitle();
				showClose();
			} else if (className.equals("OrderDetail")){
				setCenterTitle(getActivity().getResources().getString(R.string.orderDetail_title));
				showCenterTitle();
				showClose();
			} else if (className.equals("InventoryNew")){
				setCenterTitle(getActivity().getResources().getString(R.string.inventoryNew_title));
				// The back button is relabeled as close, yet its taps still go to onBackClick, not
				// onCloseClick.
				vBack.setText(getResources().getString(R.string.close));
				vFinish.setText(getResources().getString(R.string.submit));
				showCenterTitle();
				showBack();
				showFinish();
			} else if (className.equals("InventoryDetail")){
				setCenterTitle(getActivity().getResources().getString(R.string.inventoryDetail_title));
				showCenterTitle();
				showClose();
			} else if (className.equals("ReserveAdjustNew")){
				setCenterTitle(getActivity().getResources().getString(R.string.reserveAdjustNew_title));
				showCenterTitle();
				showBack();
				showFinish();
			} else if (className.equals("ReserveAdjustDetail")){
				setCenterTitle(getActivity().getResources().getString(R.string.reserveAdjustDetail_title));
				showCenterTitle();
				showClose();
			} else if (className.equals("RestoreDeliver")){
				setCenterTitle(getActivity().getResources().getString(R.string.restoreDeliver_title));
				showCenterTitle();
				showBack();
				showFinish();
			} else if (className.equals("RestoreDetails")){
				setCenterTitle(getActivity().getResources().getString(R.string.restoreDetails_title));
				showCenterTitle();
				showClose();
			} else if (Arrays.asList("PickingNew", "PickingCountEdit", "SelectPickingScheme", "SelectShops", "TransferNew", "TransferDetail").contains(className)) {
				// Chain picking and transfer pages title themselves in onTitle; confirm takes their choice or sends the order.
				showCenterTitle();
				showBack();
				showConfirm();
			} else if (Arrays.asList("PickingDetail", "PickingInitDetail", "TransferDetailHistory").contains(className)) {
				showCenterTitle();
				showCenterTopTitle();
				showCenterBottomTitle();
				showBack();
			} else if (className.equals("TackOver")){
				setCenterTitle(getActivity().getResources().getString(R.string.tackover_title));
				vClose.setText(getResources().getString(R.string.cancel));
				showCenterTitle();
				showClose();
			} else if (className.equals("ProductNew")){
				setCenterTitle(getActivity().getResources().getString(R.string.productNew_title));
				showCenterTitle();
				showBack();
				showFinish();
			} else if (className.equals("ProductEdit")){
				setCenterTitle(getActivity().getResources().getString(R.string.productEdit_title));
				showCenterTitle();
				showBack();
				showFinish();
			} else if (Arrays.asList("MemberTypeSetting", "MemberOperate", "SupplierNew", "PurchaseAppendDetail").contains(className)){
				// These pages write their own title (onTitle).
				showCenterTitle();
				showBack();
				showFinish();
			} else if (className.equals("PurchaseNew")){
				setCenterTitle(getActivity().getResources().getString(R.string.purchaseNew_title));
				showCenterTitle();
				showBack();
				showFinish();
			} else if (className.equals("PurchaseHistoryDetails")){
				// The center title is shown without text, so the page must set it itself. Only the
				// confirm button gets a label here.
				vConfirm.setText(getResources().getString(R.string.purchaseHistoryDetails_append));
				showCenterTitle();
				showConfirm();
				showClose();
			} else if (className.equals("CondtionsSettingFrg")){
				setCenterTitle(getActivity().getResources().getString(R.string.productEdit_conditionSetting));
				showCenterTitle();
				showBack();
				showFinish();
			}
		}
	}

	// 由所在的Activity实现，获得点击事件
	public interface OnWindowFrameTopActionListener {
		/**
		 * Only these four methods are required. The default methods below let older implementers
		 * compile unchanged.
		 */
		public void onBackClick();
		public void onConfirmClick();
		public void onFinishClick();
		public void onCloseClick();
		// Older screens implement only the four clicks above.
		default void onTitle() {
		}
		/**
		 * getClass() is resolved on the implementing object, so this gives that class's simple
		 * name, such as "WholeSaleNew", the same form of name initWindowTop compares against.
		 */
		default String getClassName() {
			return getClass().getSimpleName();
		}
		default void setResults(Bundle bundle) {
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * This returns null when no bar is active, so callers must check the result before using it.
	 */
	public static WindowFrameTop getWindowFrameTop() {
		return mWindowFrameTop;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The identity check means that when an older instance is destroyed after a newer one has
		// registered, the newer reference is kept.
		if (mWindowFrameTop == this) {
			mWindowFrameTop = null;
		}
	}
}
