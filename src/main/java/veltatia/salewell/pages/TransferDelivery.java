package veltatia.salewell.pages;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;

import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.pages.sql.ProductPrepare;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The transfer requests other stores made to this store that wait for its review: a row opens
 * TransferDetail, where each line is agreed or refused (the chain's Transfer opens its own request
 * read-only in TransferDetailHistory); the history tab lists the reviewed ones.
 * The stage labels are read by the transfer histories.
 */
public class TransferDelivery extends Picking {

	/** The label of a transfer order's PP_STATUS. */
	public static String getStage(int state) {
		switch (state) {
		case ProductPrepare.VALUE_STATUS_TRANSFER_ORDER_APPLY:
			return "待审核";
		case ProductPrepare.VALUE_STATUS_TRANSFER_ORDER_CHECKED:
			return "已审核";
		default:
			return "";
		}
	}

	/** The short label of a transfer line's step (pp_agree): applied for, reviewed. */
	public static String getStageSimple(int state) {
		switch (state) {
		case ProductPrepare.VALUE_TRANSFER_INIT:
			return "申请";
		case ProductPrepare.VALUE_TRANSFER_AGREE:
			return "审核";
		default:
			return "";
		}
	}

	/** Main's module of the page: deliveries list what this store prepares, the chain's transfers what it applied for. */
	protected int getModule() {
		return Main.MODULE_DELIVERY;
	}

	@Override
	protected int getLayout() {
		return R.layout.transfer;
	}

	@Override
	protected int getType() {
		return 6;
	}

	@Override
	protected void putFilter(JSONObject json) throws JSONException {
		json.put("PP_STATUS", ProductPrepare.VALUE_STATUS_TRANSFER_ORDER_APPLY);
		json.put(getModule() == Main.MODULE_CHAIN ? "PP_APPLY_STOREID" : "PP_PREPARE_STOREID", UserAuth.getLoginInfo().getInt("storeid"));
	}

	@Override
	protected String getState(int status) {
		return getStage(status);
	}

	@Override
	protected void openDetail(ContentValues order) {
		Bundle args = new Bundle();
		args.putString(TransferDetailHistory.PARAMS_ORDERID, order.getAsString("tf_orderid"));
		args.putString(TransferDetailHistory.PARAMS_INSHOP, order.getAsString("tf_applyshop"));
		args.putInt(TransferDetailHistory.PARAMS_INSHOP_ID, order.getAsInteger("tf_apply_storeid"));
		args.putInt(TransferDetailHistory.PARAMS_OUTSHOP_ID, order.getAsInteger("tf_prepare_storeid"));
		args.putInt(TransferDetailHistory.PARAMS_STATUS, order.getAsInteger("tf_state"));
		// The applicant sees its request's lines read-only; the preparing store reviews them.
		openWindow(getModule() == Main.MODULE_CHAIN ? "TransferDetailHistory" : "TransferDetail", args, REQUEST_DETAIL);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getView().findViewById(R.id.transfer_new).setVisibility(getModule() == Main.MODULE_CHAIN ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onButtonClick(int id) {
		if (id == R.id.transfer_new) {
			openWindow("TransferNew", null, REQUEST_NEW);
		} else if (id == R.id.transfer_history) {
			Bundle args = new Bundle();
			args.putInt(TransferDeliveryHistory.PARAMS_MODULE, getModule());
			TransferDeliveryHistory history = new TransferDeliveryHistory();
			history.setArguments(args);
			showPage(history);
		}
	}
}
