package veltatia.salewell.pages;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.Function;
import veltatia.salewell.pages.lib.BasicFragment;

/**
 * 会员统计: Main's right pane of the member report menu, read-only figures of the valid members
 * in the local table: how many, how many joined and have a birthday this month, their valid
 * points, and how many there are of each level.
 */
public class MemberCount extends BasicFragment {
	private static final String[] COLUMNS = {"levelname", "total"};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.member_count, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// yyyy-MM-dd HH:mm:ss: members added since the month's first day, born in its month.
		String now = Function.getDateTime(0, null);
		DatabaseHelper dh = getDh();
		Cursor c = dh.getDb().rawQuery("SELECT count(*), ifnull(sum(mm_addtime >= ?), 0), ifnull(sum(substr(mm_birthday, 6, 2) = ?), 0),"
				+ " ifnull(sum(mm_validscore), 0) FROM DT_MerchantMember WHERE mm_valid = 1", new String[]{now.substring(0, 8) + "01", now.substring(5, 7)});
		c.moveToFirst();
		((TextView) getActivity().findViewById(R.id.member_count_total)).setText(getString(R.string.member_count_total, c.getInt(0)));
		((TextView) getActivity().findViewById(R.id.member_count_new)).setText(getString(R.string.member_count_new, c.getInt(1)));
		((TextView) getActivity().findViewById(R.id.member_count_birthday)).setText(getString(R.string.member_count_birthday, c.getInt(2)));
		((TextView) getActivity().findViewById(R.id.member_count_score)).setText(getString(R.string.member_count_score, c.getInt(3)));
		c.close();
		List<Map<String, String>> levels = new ArrayList<Map<String, String>>();
		c = dh.getDb().rawQuery("SELECT ifnull((SELECT mt_name FROM DT_MemberType WHERE mt_level = mm_level AND mt_valid = 1 LIMIT 1), mm_level), count(*)"
				+ " FROM DT_MerchantMember WHERE mm_valid = 1 GROUP BY mm_level ORDER BY mm_level", null);
		while (c.moveToNext()) {
			Map<String, String> row = new HashMap<String, String>();
			row.put(COLUMNS[0], c.getString(0));
			row.put(COLUMNS[1], c.getString(1));
			levels.add(row);
		}
		c.close();
		dbDestory(dh);
		((ListView) getActivity().findViewById(R.id.member_count_levels)).setAdapter(new SimpleAdapter(getActivity(), levels, R.layout.member_list_item,
				COLUMNS, Arrays.copyOf(MemberManager.ITEM_IDS, COLUMNS.length)));
	}
}
