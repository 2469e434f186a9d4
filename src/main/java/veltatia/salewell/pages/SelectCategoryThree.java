package veltatia.salewell.pages;

import android.app.Fragment;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.util.List;

import veltatia.salewell.pages.sql.ProductType;

/**
 * Picks a third-level category under the level-two one that SelectCategoryTwo chose, and hands the
 * three levels (NAME and ID arrays) back to the page named in CLASS_KEY (ProductNew or ProductEdit),
 * closing the category pickers on the way. Back goes to SelectCategoryTwo.
 */
public class SelectCategoryThree extends SelectBase {

	public static final String TAG = "SelectCategoryThree";
	public static int PAGE_WIDTH = 615;

	public static final String PARAMS_NAME = "veltatia.salewell.pages.SelectCategoryThree.NAME";
	public static final String PARAMS_ID = "veltatia.salewell.pages.SelectCategoryThree.ID";

	private String[] mTypeNames = new String[]{"", "", ""};
	private int[] mTypeIds = new int[]{-1, -1, -1};

	public SelectCategoryThree() {
		super(R.string.selectCategoryThree_title, R.string.selectCategory_none, R.string.selectCategory_choose,
				"pt_name", "pt_typeid", PARAMS_NAME, PARAMS_ID);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		if (getArguments() != null && getArguments().containsKey(PARAMS_ID)) {
			mTypeIds = getArguments().getIntArray(PARAMS_ID).clone();
			mTypeNames = getArguments().getStringArray(PARAMS_NAME).clone();
		}
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	List<ContentValues> query(SQLiteDatabase db) {
		return ProductType.queryLevelByParentId(db, mTypeIds[1]);
	}

	@Override
	Bundle choice() {
		mTypeIds[2] = mId;
		mTypeNames[2] = mName;
		Bundle bundle = new Bundle();
		bundle.putStringArray(PARAMS_NAME, mTypeNames);
		bundle.putIntArray(PARAMS_ID, mTypeIds);
		return bundle;
	}

	@Override
	void answer(WindowActivity window, Fragment page, Bundle bundle) {
		window.removeFragment("SelectCategoryOne");
		window.removeFragment("SelectCategoryTwo");
		super.answer(window, page, bundle);
	}

	/* 退回二级分类 */
	@Override
	String backPage(String caller) {
		return "SelectCategoryTwo";
	}

	@Override
	public String getClassName() {
		return TAG;
	}
}
