package veltatia.salewell.pages.sql;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;
import java.util.List;

/**
 * Pictures (DT_PictureInfo): pi_picfrom 10000 for a purchase (pi_fromid = buy number), 10001 for a
 * product (pi_fromid = pd_id); the files sit in getPictureSrc() under pi_picname.
 */
public class PictureInfo {
	private static final String _TABLE = "DT_PictureInfo";

	public static String getTableName() {
		return _TABLE;
	}

	public static String getPictureSrc() {
		return Environment.getExternalStorageDirectory() + "/com.veltatia/picture";
	}

	/** Makes the picture directory; false without mounted external storage. */
	public static boolean createDirSDCard() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return false;
		}
		File dir = new File(getPictureSrc());
		return dir.isDirectory() || dir.mkdirs();
	}

	public static ContentValues getInsertColumn() {
		return new ContentValues();
	}

	public static Boolean insert(SQLiteDatabase db, ContentValues cv) {
		return Rows.insert(db, _TABLE, cv);
	}

	/** Stores cv as the default picture of its pi_picfrom and pi_fromid, in place of the one before. */
	public static Boolean insertDefault(SQLiteDatabase db, ContentValues cv) {
		ContentValues old = new ContentValues();
		old.put("pi_default", 0);
		db.update(_TABLE, old, "pi_picfrom = ? AND pi_fromid = ?", new String[]{cv.getAsString("pi_picfrom"), cv.getAsString("pi_fromid")});
		cv.put("pi_default", 1);
		return insert(db, cv);
	}

	public static boolean delete(SQLiteDatabase db) {
		return Rows.delete(db, _TABLE, null);
	}

	public static List<ContentValues> queryAll(SQLiteDatabase db) {
		return Rows.query(db, "SELECT * FROM " + _TABLE);
	}

	public static List<ContentValues> queryDefaultPicture(SQLiteDatabase db, int picfrom, int fromid) {
		return Rows.query(db, "SELECT * FROM " + _TABLE + " WHERE pi_picfrom = ? AND pi_fromid = ? AND pi_default = 1 LIMIT 1", "" + picfrom, "" + fromid);
	}
}
