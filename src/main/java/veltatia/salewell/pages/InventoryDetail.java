/*
 * Loads one stocktake by the number passed under PARAMS_INVENTORYNO: its header row from
 * ProductInventory and its lines from ProductInventoryDetail. The database is released before any
 * view is touched. The header fills the number-and-warehouse line and a summary of time, operator,
 * product count and total difference. The lines are drawn by InventoryNew.bindLine, so a saved
 * record looks the same as it did during entry. Back and close both finish the activity, while
 * confirm and finish do nothing.
 */
package veltatia.salewell.pages;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.DatabaseManager;
import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.sql.ProductInventory;
import veltatia.salewell.pages.sql.ProductInventoryDetail;

/**
 * WindowActivity page: stocktake record detail (only its close button shows): the stocktake's
 * number, warehouse, time and operator, and each product counted with its book and counted
 * amounts and the difference. Without a known stocktake number the window closes.
 */
public class InventoryDetail extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {
	public static int PAGE_WIDTH = 615;
	public static final String PARAMS_INVENTORYNO = "veltatia.salewell.pages.InventoryDetail.INVENTORYNO";
	/**
	 * The list is held in a field so the anonymous adapter reads it; it is loaded once and not
	 * changed afterwards.
	 */
	private List<ContentValues> mLines;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.inventory_detail, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		// The "" + prefix turns a null argument into the text null instead of a null reference, so
		// both queries always receive a String.
		String inventoryno = getArguments() == null ? "" : "" + getArguments().getString(PARAMS_INVENTORYNO);
		DatabaseHelper dh = DatabaseManager.getInstance(getActivity());
		List<ContentValues> head = ProductInventory.queryByInventoryno(dh.getDb(), inventoryno);
		mLines = ProductInventoryDetail.queryByInventoryno(dh.getDb(), inventoryno);
		// The database is released right after both queries, before the early return below, so it
		// is also released on the path that closes the window.
		DatabaseManager.dbDestory();
		// An unknown number closes the window instead of showing an empty record.
		if(head.isEmpty()){
			onBackClick();
			return;
		}
		// Only the first header row is used. The warehouse name is looked up by the iv_reserve id,
		// and an unknown id falls back to an empty string.
		ContentValues cv = head.get(0);
		((TextView) getActivity().findViewById(R.id.inventoryDetail_no)).setText(getString(R.string.inventoryDetail_no, inventoryno,
				ReserveAdjustList.getWareHouseLists().get(cv.getAsInteger("iv_reserve"), "")));
		((TextView) getActivity().findViewById(R.id.inventoryDetail_summary)).setText(getString(R.string.inventoryDetail_summary,
				cv.getAsString("iv_addtime"), cv.getAsString("iv_operuser"), cv.getAsInteger("iv_prodcount"),
				ReserveInventory.getDiffText(cv.getAsInteger("iv_diffamount"))));
		((ListView) getActivity().findViewById(R.id.inventoryDetail_list)).setAdapter(new BaseAdapter() {
			public int getCount() {
				return mLines.size();
			}

			public Object getItem(int position) {
				return mLines.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled row is reused, and only its texts and colour are bound again.
				if(convertView == null){
					convertView = LayoutInflater.from(getActivity()).inflate(R.layout.inventory_item, parent, false);
				}
				ContentValues line = mLines.get(position);
				// The stored book amount is used rather than current stock, so the difference
				// shown is the one recorded at stocktake time.
				InventoryNew.bindLine(getActivity(), convertView, line.getAsString("ie_prodcode"), line.getAsString("ie_prodname"),
						line.getAsInteger("ie_bookamount"), line.getAsInteger("ie_realamount"));
				return convertView;
			}
		});
	}

	@Override
	public void onBackClick() {
		getActivity().finish();
		getActivity().overridePendingTransition(0, R.anim.goout_right);
	}

	@Override
	public void onConfirmClick() {
	}

	@Override
	public void onFinishClick() {
	}

	@Override
	public void onCloseClick() {
		// Close behaves exactly like back.
		onBackClick();
	}
}
