/*
 * Backs a single-choice list of strings: getView binds each row's text and radio state from
 * mChecked, and a row tap stores its position and redraws the list. getContent reads the chosen
 * string back.
 */
package veltatia.salewell.pages.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import veltatia.salewell.pages.R;

/**
 * A single-choice list of texts: tapping a row checks it and unchecks the others.
 */
public class RadioAdapter extends BaseAdapter {
	private Context mContext;
	private String[] mItems;
	/**
	 * -1 means nothing is checked.
	 */
	private int mChecked = -1;

	public RadioAdapter(Context ctx, String[] items) {
		mContext = ctx;
		mItems = items;
	}

	/** Shows items instead, with nothing checked. */
	public void notifyDataSetChanged(String[] items) {
		mItems = items;
		// The old index could point past the new array, so the selection is cleared.
		mChecked = -1;
		notifyDataSetChanged();
	}

	/** The checked text, "" when none is checked. */
	public String getContent() {
		// The bounds check returns "" when nothing is selected or the index falls outside the
		// array.
		return mItems != null && mChecked >= 0 && mChecked < mItems.length ? mItems[mChecked] : "";
	}

	@Override
	public int getCount() {
		return mItems == null ? 0 : mItems.length;
	}

	@Override
	public Object getItem(int position) {
		return mItems[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_radio, parent, false);
			// The radio ignores touches, so taps reach the row listener, which drives all
			// checking.
			convertView.findViewById(R.id.listItemRadio_radio).setClickable(false);
		}
		((TextView) convertView.findViewById(R.id.listItemRadio_name)).setText(mItems[position]);
		((RadioButton) convertView.findViewById(R.id.listItemRadio_radio)).setChecked(position == mChecked);
		// The listener is reset on every bind because recycled rows come back with a different
		// position.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mChecked = position;
				// Redrawing every row unchecks the previously checked one.
				notifyDataSetChanged();
			}
		});
		return convertView;
	}
}
