package veltatia.salewell.pages;

import android.app.Fragment;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.util.List;

import veltatia.salewell.pages.sql.BarcodeRule;

/**
 * Picks one of the attribute rules (style, colour, size, custom 1-3) enabled for the trade
 * template given under KEY, with the rule named NAME checked. The chosen rule goes back under NAME
 * (its name) and KEY (its rule key) to the page named in CLASS_KEY, which then asks for the rule's
 * value.
 */
public class SelectBarcodeRule extends SelectBase {

	public static final String TAG = "SelectBarcodeRule";
	public static int PAGE_WIDTH = 615;

	public static final String PARAMS_NAME = "veltatia.salewell.pages.SelectBarcodeRule.NAME";
	public static final String PARAMS_KEY = "veltatia.salewell.pages.SelectBarcodeRule.KEY";

	public SelectBarcodeRule() {
		super(R.string.selectBarcodeRule_title, R.string.selectBarcodeRule_none, R.string.selectBarcodeRule_choose,
				"br_name", "br_key", PARAMS_NAME, PARAMS_KEY);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		if (getArguments() != null)
			mName = getArguments().getString(PARAMS_NAME, "");
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	List<ContentValues> query(SQLiteDatabase db) {
		return BarcodeRule.query(db, getArguments() != null ? getArguments().getInt(PARAMS_KEY) : 0, BarcodeRule.VALUE_CHECK_YES);
	}

	/**
	 * The caller is shown before it gets the rule, because it opens the value picker from
	 * setResults and that page must come on top of it.
	 */
	@Override
	void answer(WindowActivity window, Fragment page, Bundle bundle) {
		window.showFragment(page, true, getClassName());
		((WindowFrameTop.OnWindowFrameTopActionListener) page).setResults(bundle);
	}

	@Override
	public String getClassName() {
		return TAG;
	}
}
