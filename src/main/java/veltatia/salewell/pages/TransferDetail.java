/*
 * Loads the lines of one transfer order from the backend on a worker thread, presets each line to
 * agreed with the full amount asked, and lets the reviewer switch each line between agree and
 * refuse. Amounts and reasons come back from sub-pages through setResults by list position.
 * onConfirmClick checks every line, asks for confirmation, then sends the answer via saveCheck on
 * another thread. Both replies go through post, which tells them apart by whether rows is null.
 * mList is changed only on the UI thread, and the adapter is backed by that same list.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import veltatia.salewell.libs.Function;
import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.lib.Loading;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.sql.ProductPrepare;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reviews a transfer request made to this store (TransferDelivery): each line is agreed, with the
 * amount sent (PickingCountEdit, at most the amount asked for), or refused with a reason
 * (SelectRejestReason). Confirm sends the answer (checkApplyGoods) and returns RESULT_OK, so the list
 * reloads. It takes the arguments of TransferDetailHistory, which shows the order once reviewed.
 */
public class TransferDetail extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {
	/**
	 * Serves both as getClassName and as the class key that sub-pages are told to return to.
	 */
	public static final String TAG = "TransferDetail";
	public static int PAGE_WIDTH = 615;

	private View lProgress;
	private ListView vList;
	/**
	 * Final and shared with the ArrayAdapter, so changes to it need only notifyDataSetChanged.
	 */
	private final List<ContentValues> mList = new ArrayList<ContentValues>();
	private ListAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.transfer_detail_history, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		// Without an order id there is nothing to load, so the window closes at once.
		if (getArguments() == null || !getArguments().containsKey(TransferDetailHistory.PARAMS_ORDERID)) {
			getActivity().finish();
			return;
		}
		lProgress = getView().findViewById(R.id.transferDetailHistory_progress);
		vList = (ListView) getView().findViewById(R.id.transferDetailHistory_list);
		((TextView) getView().findViewById(R.id.transferDetailHistory_inshop)).setText(getArguments().getString(TransferDetailHistory.PARAMS_INSHOP));
		((TextView) getView().findViewById(R.id.transferDetailHistory_state)).setText(TransferDelivery.getStage(ProductPrepare.VALUE_STATUS_TRANSFER_ORDER_APPLY));
		// The next button is hidden: the review is one step, sent through the window's confirm.
		getView().findViewById(R.id.transferDetailHistory_next).setVisibility(View.GONE);
		mAdapter = new ListAdapter(getActivity());
		vList.setAdapter(mAdapter);
		onTitle();
		lProgress.setVisibility(View.VISIBLE);
		// Rows are parsed into a fresh list on the worker and handed to post; mList is not touched
		// off the UI thread.
		new Thread() {
			@Override
			public void run() {
				List<ContentValues> rows = new ArrayList<ContentValues>();
				post(queryList(rows), rows);
			}
		}.start();
	}

	/** The request's lines, each agreed in full until the reviewer changes it. */
	private ResultClass queryList(List<ContentValues> rows) {
		ResultClass rc;
		try {
			JSONObject json = new JSONObject();
			json.put("PP_ORDERID", getArguments().getString(TransferDetailHistory.PARAMS_ORDERID));
			// Type 6 is the same order type TransferDelivery lists with.
			json.put("PP_TYPE", 6);
			json.put("PP_APPLY_STOREID", getArguments().getInt(TransferDetailHistory.PARAMS_INSHOP_ID));
			json.put("PP_PREPARE_STOREID", getArguments().getInt(TransferDetailHistory.PARAMS_OUTSHOP_ID));
			// On success rc.mesg holds the lines as JSON array text, parsed below.
			rc = Picking.request(getActivity(), "queryMoveGoodsInfo", json, "加载列表失败");
			if (rc.result) {
				JSONArray lines = new JSONArray(rc.mesg);
				for (int i = 0; i < lines.length(); i++) {
					JSONObject row = lines.getJSONObject(i);
					ContentValues cv = new ContentValues();
					cv.put("pk_prodcode", row.getString("pp_prodcode"));
					cv.put("pk_prodsn", row.getString("pp_prodsn"));
					cv.put("pk_prodname", row.getString("pp_prodname"));
					cv.put("pk_outshop", row.getString("pp_prepare_storename"));
					// Count and real count both start from pp_amount, so an untouched line agrees
					// to send all it asks: asked 5, sends 5.
					cv.put("pk_count", row.getDouble("pp_amount"));
					cv.put("pk_realcount", row.getDouble("pp_amount"));
					cv.put("pk_state", ProductPrepare.VALUE_TRANSFER_AGREE);
					cv.put("pk_remark", "");
					rows.add(cv);
				}
			}
		} catch (JSONException e) {
			rc = new ResultClass();
			// A parse failure replaces the reply with this message; rows already parsed remain in
			// rows.
			rc.mesg = "加载列表失败：数据解析异常。";
		}
		return rc;
	}

	/** Sends every line's answer. */
	private ResultClass saveCheck() {
		try {
			JSONObject json = new JSONObject();
			json.put("PP_ORDERID", getArguments().getString(TransferDetailHistory.PARAMS_ORDERID));
			json.put("PP_TYPE", 6);
			JSONArray prod = new JSONArray();
			for (ContentValues cv : mList) {
				// A refused line goes out as INIT with amount 0 and its reason; an agreed one with
				// its real count and an empty remark. Asked 5 and agreed at 3 sends 3; refused
				// sends 0 plus the reason.
				boolean agree = cv.getAsInteger("pk_state") == ProductPrepare.VALUE_TRANSFER_AGREE;
				JSONObject item = new JSONObject();
				item.put("PP_PRODCODE", cv.getAsString("pk_prodcode"));
				item.put("PP_PRODSN", cv.getAsString("pk_prodsn"));
				item.put("PP_AGREE", agree ? ProductPrepare.VALUE_TRANSFER_AGREE : ProductPrepare.VALUE_TRANSFER_INIT);
				item.put("PP_REAL_AMOUNT", agree ? cv.getAsDouble("pk_realcount") : 0);
				item.put("PP_REMARK", agree ? "" : cv.getAsString("pk_remark"));
				prod.put(item);
			}
			json.put("prod", prod);
			return Picking.request(getActivity(), "checkApplyGoods", json, "审核失败");
		} catch (JSONException e) {
			ResultClass rc = new ResultClass();
			rc.mesg = "审核失败：数据解析异常。";
			return rc;
		}
	}

	/** Shows a reply on the UI thread: the request's lines, or with none the answer sent. */
	private void post(final ResultClass rc, final List<ContentValues> rows) {
		if (isDestroy) {
			return;
		}
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isDestroy) {
					return;
				}
				removeLoading();
				lProgress.setVisibility(View.GONE);
				// A failure only prompts and leaves the page open, so the reviewer can retry.
				if (!rc.result) {
					mPrompt = new Prompt(getActivity(), vList).setSureButton(getResources().getString(R.string.close), null).setText(rc.mesg).show();
				} else if (rows == null) {
					showTips(rc.mesg);
					Bundle b = new Bundle();
					b.putString(TransferDetailHistory.PARAMS_ORDERID, getArguments().getString(TransferDetailHistory.PARAMS_ORDERID));
					getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("bundle", b));
					onBackClick();
				} else {
					// The load reply is appended, and the adapter reads mList directly.
					mList.addAll(rows);
					mAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	/** Opens a sub-page of this window that answers through setResults. */
	private void showSubPage(Fragment fragment, String className, Bundle args) {
		// The class key names this page, so WindowActivity routes the sub-page's answer back to
		// setResults; the replace key names the sub-page, which setResults dispatches on.
		args.putString("veltatia.salewell.pages.WindowActivity.CLASS_KEY", TAG);
		args.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", className);
		fragment.setArguments(args);
		((WindowActivity) getActivity()).showFragment(fragment, false);
	}

	@Override
	public void onBackClick() {
		getActivity().finish();
		getActivity().overridePendingTransition(0, R.anim.goout_right);
	}

	@Override
	public void onConfirmClick() {
		// Nothing to send before the lines have loaded or when the order has none.
		if (isDestroy || mList.isEmpty()) {
			return;
		}
		String mesg = null;
		// Stops at the first bad line: a refused line needs a reason, and an agreed one a real
		// count above 0 and not above the amount asked. Asked 5, a real count of 0 or 6 is
		// refused, 5 passes.
		for (ContentValues cv : mList) {
			if (cv.getAsInteger("pk_state") != ProductPrepare.VALUE_TRANSFER_AGREE) {
				if (cv.getAsString("pk_remark").equals("")) {
					mesg = cv.getAsString("pk_prodname") + "：请先选择驳回原因";
				}
			} else if (cv.getAsDouble("pk_realcount") <= 0 || cv.getAsDouble("pk_realcount") > cv.getAsDouble("pk_count")) {
				mesg = cv.getAsString("pk_prodname") + "：实发数量须大于0且不大于申请数量";
			}
			if (mesg != null) {
				mPrompt = new Prompt(getActivity(), vList).setSureButton(getResources().getString(R.string.close), null).setText(mesg).show();
				return;
			}
		}
		// The answer is sent only after this confirmation; the loading layer stays until post
		// removes it.
		mPrompt = new Prompt(getActivity(), vList).setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLoading = new Loading(getActivity(), vList);
				mLoading.setText("正在提交");
				mLoading.show();
				new Thread() {
					@Override
					public void run() {
						post(saveCheck(), null);
					}
				}.start();
			}
		}).setCloseButton(getResources().getString(R.string.cancel), null).setText("请确认是否要提交审核结果？").show();
	}

	/**
	 * There is no finish step on this page.
	 */
	@Override
	public void onFinishClick() {
	}

	@Override
	public void onCloseClick() {
		onBackClick();
	}

	@Override
	public void onTitle() {
		if (!isDestroy) {
			((TextView) getActivity().findViewById(R.id.windowTop_center)).setText(getResources().getString(R.string.transferDetail_review));
		}
	}

	@Override
	public String getClassName() {
		return TAG;
	}

	/** The amount a line sends (PickingCountEdit) or the reason it is refused (SelectRejestReason), by its place. */
	@Override
	public void setResults(Bundle bundle) {
		// The replace key picks both the position key and the value read; a missing position reads
		// -1 and, like one past the list's end, is ignored.
		String replace = bundle.getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY");
		int position = bundle.getInt(replace.equals("PickingCountEdit") ? PickingCountEdit.PARAMS_POSITION : SelectRejestReason.PARAMS_POSITION, -1);
		if (isDestroy || position < 0 || position >= mList.size()) {
			return;
		}
		if (replace.equals("PickingCountEdit")) {
			mList.get(position).put("pk_realcount", bundle.getDouble(PickingCountEdit.PARAMS_COUNT));
		} else if (replace.equals("SelectRejestReason")) {
			mList.get(position).put("pk_remark", bundle.getString(SelectRejestReason.PARAMS_NAME));
		}
		mAdapter.notifyDataSetChanged();
	}

	/** The rows of mList. */
	private class ListAdapter extends ArrayAdapter<ContentValues> {
		ListAdapter(Context context) {
			super(context, 0, mList);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.transfer_detail_history_item, parent, false);
			}
			final ContentValues cv = mList.get(position);
			final TextView reason = (TextView) convertView.findViewById(R.id.transferDetailHistoryItem_rejest_reason);
			// Each line shows agreed or refused from its pk_state alone.
			final boolean agree = cv.getAsInteger("pk_state") == ProductPrepare.VALUE_TRANSFER_AGREE;
			((TextView) convertView.findViewById(R.id.transferDetailHistoryItem_no)).setText("" + (position + 1));
			((TextView) convertView.findViewById(R.id.transferDetailHistoryItem_prodcode)).setText(cv.getAsString("pk_prodcode"));
			((TextView) convertView.findViewById(R.id.transferDetailHistoryItem_prodname)).setText(cv.getAsString("pk_prodname"));
			((TextView) convertView.findViewById(R.id.transferDetailHistoryItem_count)).setText(Function.getFormatAmount(cv.getAsDouble("pk_count")));
			((TextView) convertView.findViewById(R.id.transferDetailHistoryItem_outshop)).setText(cv.getAsString("pk_outshop"));
			TextView realcount = (TextView) convertView.findViewById(R.id.transferDetailHistoryItem_realcount);
			// A refused line shows 0, but its stored real count is kept, so switching back
			// restores the earlier amount.
			realcount.setText(agree ? Function.getFormatAmount(cv.getAsDouble("pk_realcount")) : "0");
			reason.setText(cv.getAsString("pk_remark"));
			((View) reason.getParent()).setVisibility(agree ? View.GONE : View.VISIBLE);
			RadioGroup radio = (RadioGroup) convertView.findViewById(R.id.transferDetailHistoryItem_radiogroup);
			// The listener goes before the row's state is set, so a recycled row does not answer for the one it showed.
			radio.setOnCheckedChangeListener(null);
			((RadioButton) convertView.findViewById(agree ? R.id.transferDetailHistoryItem_agree : R.id.transferDetailHistoryItem_rejest)).setChecked(true);
			// Captures this bind's row; refusing a line with no reason yet opens the reason picker
			// at once, and a reason already chosen is kept across switches.
			radio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					boolean refuse = checkedId == R.id.transferDetailHistoryItem_rejest;
					cv.put("pk_state", refuse ? ProductPrepare.VALUE_TRANSFER_INIT : ProductPrepare.VALUE_TRANSFER_AGREE);
					notifyDataSetChanged();
					if (refuse && cv.getAsString("pk_remark").equals("")) {
						selectReason(position);
					}
				}
			});
			// The amount editor opens only for agreed lines, prefilled with the current real count
			// and told the line's position.
			realcount.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (cv.getAsInteger("pk_state") == ProductPrepare.VALUE_TRANSFER_AGREE) {
						Bundle args = new Bundle();
						args.putString(PickingCountEdit.PARAMS_PRODCODE, cv.getAsString("pk_prodcode"));
						args.putString(PickingCountEdit.PARAMS_PRODNAME, cv.getAsString("pk_prodname"));
						args.putString(PickingCountEdit.PARAMS_STORE, cv.getAsString("pk_outshop"));
						args.putDouble(PickingCountEdit.PARAMS_COUNT, cv.getAsDouble("pk_realcount"));
						args.putInt(PickingCountEdit.PARAMS_POSITION, position);
						showSubPage(new PickingCountEdit(), "PickingCountEdit", args);
					}
				}
			});
			// The reason row is visible only for refused lines; a tap picks a new reason.
			reason.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectReason(position);
				}
			});
			return convertView;
		}

		/**
		 * The picker returns its choice with this position to setResults.
		 */
		private void selectReason(int position) {
			Bundle args = new Bundle();
			args.putInt(SelectRejestReason.PARAMS_POSITION, position);
			showSubPage(new SelectRejestReason(), "SelectRejestReason", args);
		}
	}
}
