package veltatia.salewell.pages;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.util.List;

import veltatia.salewell.pages.sql.MaterialType;

/**
 * Picks a material type for MaterialNew or MaterialEdit, with the type passed as "mt_typeid"
 * checked, and hands "mt_name" and "mt_typeid" back to the page named in CLASS_KEY.
 */
public class SelectMaterialCategory extends SelectBase {

	public static final String TAG = "SelectMaterialCategory";
	public static int PAGE_WIDTH = 615;

	public SelectMaterialCategory() {
		super(R.string.selectMaterialCategory_title, R.string.selectCategory_none, R.string.selectCategory_choose,
				"mt_name", "mt_typeid", "mt_name", "mt_typeid");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		if (getArguments() != null && getArguments().containsKey("mt_typeid")) {
			mId = getArguments().getInt("mt_typeid");
			mName = getArguments().getString("mt_name");
		}
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	List<ContentValues> query(SQLiteDatabase db) {
		return MaterialType.querySuperLevel(db);
	}

	@Override
	public String getClassName() {
		return TAG;
	}
}
