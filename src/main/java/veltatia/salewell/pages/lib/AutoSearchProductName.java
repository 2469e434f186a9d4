/*
 * Feeds AutoSearchTips with product names from a like-query on the product table, keeping only
 * names that contain the typed text, without repeats and in first-seen order. Picks and text
 * changes go to an optional listener, and a search with no match does nothing.
 */
package veltatia.salewell.pages.lib;

import android.app.Activity;
import android.content.ContentValues;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.DatabaseManager;
import veltatia.salewell.pages.sql.ProductDetail;

/**
 * Suggests the product names (DT_ProductDetail) that contain the typed text; the screen's select
 * button beside the field keeps its own action.
 */
public class AutoSearchProductName extends AutoSearchTips {
	private OnAutoSearchProductNameListener mListener;

	public interface OnAutoSearchProductNameListener {
		void onAutoSearchProductNameItemSelected(String name);

		void onAutoSearchProductNameTextChange(String text);

		void onAutoSearchProductNameError(String mesg);
	}

	public AutoSearchProductName(Activity act, EditText nameField, Button selectButton) {
		super(act, nameField);
	}

	public void setListener(OnAutoSearchProductNameListener listener) {
		mListener = listener;
	}

	@Override
	protected List<String[]> query(String text) {
		// This runs on the worker thread started by AutoSearchTips, and the database from
		// DatabaseManager is released right after the query.
		DatabaseHelper dh = DatabaseManager.getInstance(mActivity);
		List<ContentValues> rows = ProductDetail.likeQuery(dh.getDb(), text);
		DatabaseManager.dbDestory();
		// LinkedHashSet drops repeated names but keeps the query's order, and the contains check
		// filters the like-query rows again.
		Set<String> names = new LinkedHashSet<String>();
		for (ContentValues row : rows) {
			String name = row.getAsString("pd_prodname");
			if (name != null && name.contains(text)) {
				names.add(name);
			}
		}
		List<String[]> tips = new ArrayList<String[]>();
		for (String name : names) {
			// The shown text and the value are the same name, so a tap puts the name itself in the
			// field.
			tips.add(new String[] { name, name });
		}
		return tips;
	}

	@Override
	protected void onSelected(String value) {
		if (mListener != null) {
			mListener.onAutoSearchProductNameItemSelected(value);
		}
	}

	@Override
	protected void onNoMatch(String text) {
	}

	@Override
	protected void onTextChange(String text) {
		if (mListener != null) {
			mListener.onAutoSearchProductNameTextChange(text);
		}
	}
}
