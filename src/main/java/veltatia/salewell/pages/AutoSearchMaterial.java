/*
 * Overrides the AutoSearchTips hooks for a material field. query turns DT_MaterialDetail rows
 * matching the text into suggestions. onSelected, onNoMatch and onTextChange each forward to the
 * listener, and do nothing while no listener is set.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.content.ContentValues;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.DatabaseManager;
import veltatia.salewell.pages.lib.AutoSearchTips;
import veltatia.salewell.pages.sql.MaterialDetail;

/**
 * Suggests the materials (DT_MaterialDetail) whose code or name contains the typed text; picking
 * one puts its code in the field.
 */
public class AutoSearchMaterial extends AutoSearchTips {
	private OnAutoSearchMaterialListener mListener;

	public interface OnAutoSearchMaterialListener {
		void onAutoSearchMaterialItemSelected(String md_materialcode);

		void onAutoSearchNoMaterial(String text);

		void onAutoSearchMaterialChangeText(String text);
	}

	public AutoSearchMaterial(Activity act, EditText field) {
		super(act, field);
	}

	public void setListener(OnAutoSearchMaterialListener listener) {
		mListener = listener;
	}

	@Override
	protected List<String[]> query(String text) {
		// The database is released through DatabaseManager.dbDestory right after the query, before
		// the rows become tips.
		DatabaseHelper dh = DatabaseManager.getInstance(mActivity);
		List<ContentValues> rows = MaterialDetail.codeQuery(dh.getDb(), text);
		DatabaseManager.dbDestory();
		List<String[]> tips = new ArrayList<String[]>();
		for (ContentValues row : rows) {
			// Each tip is {label, value}. The label is "code/name", such as "M001/Cotton", and the
			// value is the bare code. A null name shows as "null" through string concatenation.
			tips.add(new String[] { row.getAsString("md_materialcode") + "/" + row.getAsString("md_materialname"),
					row.getAsString("md_materialcode") });
		}
		return tips;
	}

	@Override
	protected void onSelected(String value) {
		if (mListener != null) {
			mListener.onAutoSearchMaterialItemSelected(value);
		}
	}

	@Override
	protected void onNoMatch(String text) {
		if (mListener != null) {
			mListener.onAutoSearchNoMaterial(text);
		}
	}

	@Override
	protected void onTextChange(String text) {
		if (mListener != null) {
			mListener.onAutoSearchMaterialChangeText(text);
		}
	}
}
