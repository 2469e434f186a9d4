/*
 * Reads every local sell order once, when the view is built, and keeps those that are paused and
 * belong to the logged-in store. Each kept order becomes a row in a plain LinearLayout. Tapping a
 * row records its order number in mOrderid and highlights it. Finish returns that number as the
 * activity result and closes, while Back and Close close without a result.
 */
package veltatia.salewell.pages;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import veltatia.salewell.inc.Config;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.Function;
import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.sql.ProductSellOrder;

/**
 * 挂单: the held sales orders of this store, newest first. A tap chooses one and Finish hands its
 * order number back to the cashier (PARAMS_ORDERID in the "bundle" result), who takes it up.
 * WindowActivity page.
 */
public class PendingOrder extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {
	public static final String PARAMS_ORDERID = "veltatia.salewell.pages.PendingOrder.PARAMS_ORDERID";

	private LinearLayout vList;
	/**
	 * Null until a row is tapped; Finish returns nothing while it is null.
	 */
	private String mOrderid;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.pending_order, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		vList = (LinearLayout) getView().findViewById(R.id.pendingOrder_list);
		DatabaseHelper dh = getDh();
		List<ContentValues> orders = ProductSellOrder.queryAll(dh.getDb());
		// The database is closed before the rows are built; only the loaded list is used
		// afterwards.
		dbDestory(dh);
		Bundle login = UserAuth.getLoginInfo();
		// Walking from the end puts the last rows queryAll returned at the top.
		for (int i = orders.size() - 1; i >= 0; i--) {
			final ContentValues o = orders.get(i);
			// State and store are compared as strings, so the constant and the login store id are
			// turned into strings to match getAsString.
			if (!("" + Config._ORDER_STATE_PAUSE).equals(o.getAsString("so_state"))
					|| !("" + login.getInt("storeid")).equals(o.getAsString("so_storeid"))) {
				continue;
			}
			final View row = LayoutInflater.from(getActivity()).inflate(R.layout.pending_order_item, vList, false);
			// An empty or missing member shows as --.
			String member = o.getAsString("so_member");
			((TextView) row.findViewById(R.id.pendingOrder_orderid)).setText(o.getAsString("so_orderid"));
			((TextView) row.findViewById(R.id.pendingOrder_time)).setText(o.getAsString("so_addtime"));
			((TextView) row.findViewById(R.id.pendingOrder_amount)).setText(Function.getFormatAmount(o.getAsDouble("so_sellamount")));
			((TextView) row.findViewById(R.id.pendingOrder_price)).setText(Function.getFormatPrice(o.getAsString("so_totalprice")));
			((TextView) row.findViewById(R.id.pendingOrder_member)).setText(member == null || member.equals("") ? "--" : member);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mOrderid = o.getAsString("so_orderid");
					// Each tap repaints every row, so only the chosen one keeps the hover colour.
					for (int k = 0; k < vList.getChildCount(); k++) {
						vList.getChildAt(k).setBackgroundResource(vList.getChildAt(k) == row ? R.color.bgcolor_hover : R.color.transparent);
					}
				}
			});
			vList.addView(row);
		}
		// This counts the rows actually added, so a store whose orders were all filtered out also
		// sees the tip.
		if (vList.getChildCount() == 0) {
			showTips(getString(R.string.pendingOrder_none));
		}
	}

	@Override
	public void onDestroyView() {
		isDestroy = true;
		super.onDestroyView();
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
		if (mOrderid == null) {
			showTips(getString(R.string.pendingOrder_choose));
			return;
		}
		Bundle b = new Bundle();
		b.putString(PARAMS_ORDERID, mOrderid);
		// The order number travels in a Bundle under the extra named bundle. onBackClick then
		// finishes the activity with that result set.
		getActivity().setResult(android.app.Activity.RESULT_OK, new Intent().putExtra("bundle", b));
		onBackClick();
	}

	@Override
	public void onCloseClick() {
		onBackClick();
	}
}
