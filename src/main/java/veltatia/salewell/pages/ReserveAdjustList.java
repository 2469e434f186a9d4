package veltatia.salewell.pages;

import android.util.SparseArray;

import veltatia.salewell.inc.Ini;
import veltatia.salewell.pages.lib.BasicFragment;

/**
 * The stock adjustments.
 * Right pane of Main; placeholder until the inventory module is written.
 */
public class ReserveAdjustList extends BasicFragment {

	public static SparseArray<String> getWareHouseLists() {
		SparseArray<String> list = new SparseArray<String>();
		list.put(Ini._WAREHOUSE_MAIN, "后台库存仓");
		list.put(Ini._WAREHOUSE_SELL, "前台销售仓");
		list.put(Ini._WAREHOUSE_RETURN, "退换货仓");
		return list;
	}
}
