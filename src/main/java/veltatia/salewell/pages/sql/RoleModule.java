package veltatia.salewell.pages.sql;

import android.database.sqlite.SQLiteDatabase;

/**
 * Role modules (DT_RoleModule), filled by the server download.
 */
public class RoleModule {
	public static boolean delete(SQLiteDatabase db){
		return Rows.delete(db, "DT_RoleModule", null);
	}
}
