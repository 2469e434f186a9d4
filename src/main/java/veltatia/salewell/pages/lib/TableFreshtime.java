package veltatia.salewell.pages.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.DatabaseManager;
import veltatia.salewell.libs.Function;
import veltatia.salewell.pages.sql.TableConfig;

/**
 * The last sync time of each downloaded table (DT_TableConfig) for the logged-in merchant and store.
 */
public class TableFreshtime {
	private Context mContext;

	public TableFreshtime(Context ctx) {
		mContext = ctx;
	}

	/**
	 * The stored tc_freshtime, or null when the table was never synced. A null dh opens and
	 * releases a helper of its own.
	 */
	public String getFreshTime(DatabaseHelper dh, String table) {
		DatabaseHelper own = dh == null ? DatabaseManager.getInstance(mContext) : dh;
		Bundle login = UserAuth.getLoginInfo();
		String time = null;
		Cursor c = own.getDb().rawQuery("SELECT tc_freshtime FROM DT_TableConfig WHERE tc_merchantid = ? AND tc_storeid = ?"
				+ " AND tc_tablename = ? ORDER BY tc_freshtime DESC LIMIT 1",
				new String[] { "" + login.getInt("merchantid"), "" + login.getInt("storeid"), table });
		if (c.moveToFirst()) {
			time = c.getString(0);
		}
		c.close();
		if (dh == null) {
			DatabaseManager.dbDestory();
		}
		return time;
	}

	/**
	 * Writes the table's time through dh, inside the caller's transaction; dh stays open.
	 */
	public void updateFreshtime(DatabaseHelper dh, String table, String freshtime) {
		Bundle login = UserAuth.getLoginInfo();
		ContentValues cv = new ContentValues();
		cv.put("tc_merchantid", login.getInt("merchantid"));
		cv.put("tc_storeid", login.getInt("storeid"));
		cv.put("tc_tablename", table);
		cv.put("tc_freshtime", freshtime);
		cv.put("tc_valid", 1);
		cv.put("tc_addtime", Function.getDateTime());
		TableConfig.operation(dh.getDb(), cv, table);
	}
}
