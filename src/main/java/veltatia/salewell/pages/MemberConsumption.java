/*
 * Fetches the rows from the backend through MemberOperate.post on a worker thread and rebuilds the
 * list and the count and total line on the UI thread. This runs once when the view is ready and
 * again on each tap of the search button.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import veltatia.salewell.libs.DoubleMethod;
import veltatia.salewell.pages.lib.BasicFragment;

/**
 * 会员消费: Main's right pane of the member report menu. The store's paid sales to members that
 * the backend holds, newest first, with their count and paid total; a card number or mobile in
 * the search field shows that member's only.
 */
public class MemberConsumption extends BasicFragment {
	/**
	 * Keys copied from each reply row, in the order they bind to MemberManager.ITEM_IDS, so the
	 * nth key fills the nth item view.
	 */
	private static final String[] COLUMNS = {"so_paytime", "so_member", "mm_member", "so_paidprice", "so_orderid"};

	private EditText vSearch;
	private TextView vTotal;
	private final List<Map<String, String>> data = new ArrayList<Map<String, String>>();
	private SimpleAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.member_consumption, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		vSearch = (EditText) getActivity().findViewById(R.id.member_consumption_search);
		vTotal = (TextView) getActivity().findViewById(R.id.member_consumption_total);
		// The adapter holds the data list itself; query clears and refills that list in place and
		// then calls notifyDataSetChanged.
		adapter = new SimpleAdapter(getActivity(), data, R.layout.member_list_item, COLUMNS, MemberManager.ITEM_IDS);
		((ListView) getActivity().findViewById(R.id.member_consumption_list)).setAdapter(adapter);
		getActivity().findViewById(R.id.member_consumption_search_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeShoftInputMode();
				query();
			}
		});
		query();
	}

	private void query() {
		final Activity activity = getActivity();
		// Read on the UI thread before the worker starts, because views must not be touched from
		// the worker.
		final String member = vSearch.getText().toString().trim();
		new Thread() {
			@Override
			public void run() {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("member", member);
				final ResultClass rc = MemberOperate.post(activity, "queryMemberConsume", map);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isDestroy) return;
						// Cleared before either branch, so a failed query shows an empty list with
						// a count of 0 and a total of 0.
						data.clear();
						double total = 0;
						if (!rc.result) {
							showTips(rc.mesg);
						} else try {
							JSONArray rows = new JSONArray(rc.mesg);
							for (int i = 0; i < rows.length(); i++) {
								Map<String, String> row = new HashMap<String, String>();
								for (String col : COLUMNS) row.put(col, rows.getJSONObject(i).optString(col));
								// A missing or non-numeric paid price adds 0. Example: rows paying
								// 12.5 and 7.3 give a total of 19.8.
								total = DoubleMethod.add(total, rows.getJSONObject(i).optDouble("so_paidprice", 0));
								data.add(row);
							}
						} catch (JSONException e) {
							// A malformed reply keeps the rows parsed before the error, and the
							// count and total cover only those rows.
							e.printStackTrace();
						}
						vTotal.setText(getString(R.string.member_consumption_total, data.size(), formatDouble(total)));
						adapter.notifyDataSetChanged();
					}
				});
			}
		}.start();
	}
}
