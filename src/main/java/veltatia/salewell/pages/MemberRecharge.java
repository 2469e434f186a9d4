/*
 * find looks the member up in the local table by exact card number or mobile, replaces mMember and
 * always queries again. query captures mMember, asks the backend for the recharges and, when there
 * is a member, for the account, and applies both on the UI thread only if mMember is still the
 * same object. Recharge opens WindowActivity with MemberOperate and mMember; the returned balance
 * is stored on mMember and the list is fetched again.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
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

import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.pages.lib.BasicFragment;

/**
 * 会员充值: Main's right pane of the member report menu. Lists the store's card recharges that the
 * backend keeps, newest first. Finding a member of the local table by card number or mobile shows
 * the member's card balance and recharges only; "Recharge" tops the card up through MemberOperate
 * and shows the new balance.
 */
public class MemberRecharge extends BasicFragment {
	private static final int REQUEST_RECHARGE = 1;
	private static final String[] COLUMNS = {"mr_addtime", "mr_cardno", "mr_member", "mr_amount", "mr_balance"};

	private EditText vSearch;
	private TextView vCard, vName, vBalance;
	/** The member found: cardno, member, mobile; null before a search finds one. */
	private Bundle mMember;
	private final List<Map<String, String>> data = new ArrayList<Map<String, String>>();
	private SimpleAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.member_recharge, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		vSearch = (EditText) getActivity().findViewById(R.id.member_recharge_search);
		vCard = (TextView) getActivity().findViewById(R.id.member_recharge_card);
		vName = (TextView) getActivity().findViewById(R.id.member_recharge_name);
		vBalance = (TextView) getActivity().findViewById(R.id.member_recharge_balance);
		adapter = new SimpleAdapter(getActivity(), data, R.layout.member_list_item, COLUMNS, MemberManager.ITEM_IDS);
		((ListView) getActivity().findViewById(R.id.member_recharge_list)).setAdapter(adapter);
		getActivity().findViewById(R.id.member_recharge_search_btn).setOnClickListener(new Clicks());
		getActivity().findViewById(R.id.member_recharge_submit).setOnClickListener(new Clicks());
		query();
	}

	private void find() {
		String key = vSearch.getText().toString().trim();
		if (key.equals("")) {
			showTips(getString(R.string.member_card_or_mobile));
			return;
		}
		// Cleared before the lookup, so a search with no match drops the previous member and the
		// store-wide list returns.
		mMember = null;
		DatabaseHelper dh = getDh();
		// Matches exactly. If several rows match, for example one member's card number equals
		// another's mobile, the first row returned is used.
		Cursor c = dh.getDb().rawQuery("SELECT mm_cardno, mm_member, mm_mobile FROM DT_MerchantMember WHERE mm_valid = 1"
				+ " AND (mm_cardno = ? OR mm_mobile = ?)", new String[]{key, key});
		if (c.moveToFirst()) {
			mMember = new Bundle();
			mMember.putString("cardno", c.getString(0));
			mMember.putString("member", c.getString(1));
			mMember.putString("mobile", c.getString(2));
		}
		c.close();
		dbDestory(dh);
		vCard.setText(mMember == null ? "" : mMember.getString("cardno"));
		vName.setText(mMember == null ? "" : mMember.getString("member"));
		// Blank until query's account answer arrives.
		vBalance.setText("");
		if (mMember == null) showTips(getString(R.string.member_none));
		// Runs even when no member is found; with no member it fetches the recharges of the whole
		// store.
		query();
	}

	/**
	 * Asks the backend for the recharges, and for the found member's balance, on a worker thread.
	 * An answer for a member no longer shown is dropped.
	 */
	private void query() {
		final Activity activity = getActivity();
		// Captured so that the UI thread can check the answer belongs to the Bundle the request
		// was made for.
		final Bundle member = mMember;
		new Thread() {
			@Override
			public void run() {
				Map<String, Object> map = new HashMap<String, Object>();
				// An empty cardno asks for the store's recharges of all members.
				map.put("cardno", member == null ? "" : member.getString("cardno"));
				final ResultClass records = MemberOperate.post(activity, "queryMemberRecharge", map);
				// The two posts run in turn on this thread and share map; the second post sets the
				// same added keys again.
				final ResultClass account = member == null ? null : MemberOperate.post(activity, "queryMemberaccount", map);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Compares identity, not content: a new find, even of the same member,
						// makes a new Bundle and so drops any earlier answer.
						if (isDestroy || member != mMember) return;
						// The balance is applied before the list is rebuilt.
						if (account != null) showBalance(account);
						data.clear();
						if (!records.result) {
							showTips(records.mesg);
						} else try {
							JSONArray rows = new JSONArray(records.mesg);
							for (int i = 0; i < rows.length(); i++) {
								Map<String, String> row = new HashMap<String, String>();
								for (String col : COLUMNS) row.put(col, rows.getJSONObject(i).optString(col));
								data.add(row);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						adapter.notifyDataSetChanged();
					}
				});
			}
		}.start();
	}

	private void showBalance(ResultClass account) {
		if (!account.result) {
			showTips(account.mesg);
			return;
		}
		try {
			// "[{}]" means the member has no card account yet: its balance is 0.
			mMember.putDouble("balance", new JSONArray(account.mesg).getJSONObject(0).optDouble("mc_balance", 0));
			vBalance.setText(formatDouble(mMember.getDouble("balance")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_RECHARGE && resultCode == Activity.RESULT_OK && mMember != null) {
			// MemberOperate returns RESULT_OK only together with a "bundle" extra.
			mMember.putDouble("balance", data.getBundleExtra("bundle").getDouble("balance"));
			vBalance.setText(formatDouble(mMember.getDouble("balance")));
			// Fetches again so that the new recharge appears in the list and the account balance
			// is read once more.
			query();
		}
	}

	private class Clicks implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.member_recharge_search_btn:
				closeShoftInputMode();
				find();
				break;
			case R.id.member_recharge_submit:
				if (mMember == null) {
					showTips(getString(R.string.member_find_first));
					break;
				}
				Intent intent = new Intent(getActivity(), WindowActivity.class);
				intent.putExtra(WindowActivity.CLASS_KEY, "MemberOperate");
				// Passes the member's cardno, member and mobile, plus the balance once showBalance
				// or a recharge has set it; MemberOperate reads a missing balance as 0.
				intent.putExtra(WindowActivity.PARAMETER, mMember);
				// Brings an already running WindowActivity to the front instead of starting a
				// second one.
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivityForResult(intent, REQUEST_RECHARGE);
				// Slides in from the right, the reverse of MemberOperate's exit animation when it
				// goes back.
				getActivity().overridePendingTransition(R.anim.goin_right, 0);
				break;
			}
		}
	}
}
