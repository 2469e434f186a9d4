/*
 * Loads on an AsyncTask the valid rows of DT_MerchantMember that match the search. LoadTask reads
 * them on a background thread into string maps, and onPostExecute swaps these into the list the
 * adapter shows. An empty search becomes the pattern "%%", which matches every row.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.pages.lib.BasicFragment;

/**
 * 会员管理: Main's right pane of the member module. Lists the valid members of the local table,
 * newest first, or those whose card number, mobile or name contains the search text. "New" opens
 * MemberIncrease and a tap MemberUpdate; both reload the list when they return "result" true.
 */
public class MemberManager extends BasicFragment {
	/** Phone of the member being edited; MemberUpdate treats it as not taken. */
	public static String MEMBER_PHONE = "";

	/**
	 * Request codes are not checked on return: any RESULT_OK answer with "result" true reloads the
	 * list.
	 */
	private static final int REQUEST_NEW = 1, REQUEST_UPDATE = 2;
	/**
	 * levelname is the query's alias. It falls back to the raw mm_level when no valid member type
	 * has that level.
	 */
	private static final String[] COLUMNS = {"mm_cardno", "mm_member", "mm_mobile", "levelname", "mm_validscore"};
	/**
	 * Item view ids, also used by MemberConsumption, MemberRecharge and MemberCount; their order
	 * decides which column each view shows.
	 */
	static final int[] ITEM_IDS = {R.id.member_item_1, R.id.member_item_2, R.id.member_item_3, R.id.member_item_4, R.id.member_item_5};

	private EditText vSearch;
	private View vProgress;
	private final List<Map<String, String>> data = new ArrayList<Map<String, String>>();
	private SimpleAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.member_manager, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		vSearch = (EditText) getActivity().findViewById(R.id.member_manager_search);
		vProgress = getActivity().findViewById(R.id.member_manager_progress);
		ListView list = (ListView) getActivity().findViewById(R.id.member_manager_list);
		adapter = new SimpleAdapter(getActivity(), data, R.layout.member_list_item, COLUMNS, ITEM_IDS);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// MemberUpdate counts this member's own phone as free, so saving without a new
				// phone is not refused as taken.
				MEMBER_PHONE = data.get(position).get("mm_mobile");
				Intent intent = new Intent(getActivity(), MemberUpdate.class);
				intent.putExtra("cardNumber", data.get(position).get("mm_cardno"));
				startActivityForResult(intent, REQUEST_UPDATE);
			}
		});
		getActivity().findViewById(R.id.member_manager_search_btn).setOnClickListener(new Clicks());
		getActivity().findViewById(R.id.member_manager_new).setOnClickListener(new Clicks());
		load();
	}

	private void load() {
		// onPostExecute hides the progress again, unless the fragment is destroyed by then.
		vProgress.setVisibility(View.VISIBLE);
		// The search text is read on the UI thread and passed in as the task's parameter.
		new LoadTask().execute(vSearch.getText().toString().trim());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK && data != null && data.getBooleanExtra("result", false)) {
			load();
		}
	}

	private class LoadTask extends AsyncTask<String, Void, List<Map<String, String>>> {
		@Override
		protected List<Map<String, String>> doInBackground(String... params) {
			List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
			// Returns an empty list, without opening the database, if the fragment is already
			// gone.
			if (isDestroy) return rows;
			// The text is used as a LIKE pattern, so a typed % or _ acts as a wildcard. Example:
			// "138" becomes "%138%", which matches card numbers, mobiles or names containing 138.
			String like = "%" + params[0] + "%";
			DatabaseHelper dh = getDh();
			Cursor c = dh.getDb().rawQuery("SELECT mm_cardno, mm_member, mm_mobile, mm_validscore, ifnull((SELECT mt_name FROM DT_MemberType"
					+ " WHERE mt_level = mm_level AND mt_valid = 1 LIMIT 1), mm_level) AS levelname FROM DT_MerchantMember WHERE mm_valid = 1"
					+ " AND (mm_cardno LIKE ? OR mm_mobile LIKE ? OR mm_member LIKE ?) ORDER BY mm_id DESC", new String[]{like, like, like});
			while (c.moveToNext()) {
				Map<String, String> row = new HashMap<String, String>();
				// The string concatenation turns a null column into the text "null".
				for (String col : COLUMNS) row.put(col, "" + c.getString(c.getColumnIndex(col)));
				rows.add(row);
			}
			c.close();
			dbDestory(dh);
			return rows;
		}

		@Override
		protected void onPostExecute(List<Map<String, String>> rows) {
			if (isDestroy) return;
			vProgress.setVisibility(View.GONE);
			data.clear();
			data.addAll(rows);
			adapter.notifyDataSetChanged();
			// An empty result, including a search with no match, shows the member_none tip.
			if (rows.isEmpty()) showTips(getString(R.string.member_none));
		}
	}

	private class Clicks implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// One Clicks class serves both buttons and picks the action by view id.
			switch (v.getId()) {
			case R.id.member_manager_search_btn:
				closeShoftInputMode();
				load();
				break;
			case R.id.member_manager_new:
				startActivityForResult(new Intent(getActivity(), MemberIncrease.class), REQUEST_NEW);
				break;
			}
		}
	}
}
