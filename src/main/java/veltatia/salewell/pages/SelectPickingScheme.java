/*
 * Shows the scheme names beside their counts as a radio list, keeps the tapped row's place as the
 * list view's tag, and on confirm turns that place into the result bundle and finishes the
 * activity. The tag is the only selection state, shared by the adapter's bind and onConfirmClick;
 * isDestroy, cleared when the activity is created and set when the view goes, stops confirm and
 * the title from touching a torn-down view. Back and close finish with no result set.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.lib.Prompt;

/**
 * Picks a distribution scheme, the count of each product that every branch gets, for PickingInit.
 * The schemes are the app's own list (selectPickingScheme_names and _counts); confirm returns the
 * chosen one's key (its place in the list, from 1), name and count in the "bundle" result.
 */
public class SelectPickingScheme extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {
	public static final String TAG = "SelectPickingScheme";
	public static final String SCHEME_KEY = "veltatia.salewell.pages.SelectPickingScheme.SCHEME_KEY";
	public static final String SCHEME_NAME = "veltatia.salewell.pages.SelectPickingScheme.SCHEME_NAME";
	public static final String SCHEME_COUNT = "veltatia.salewell.pages.SelectPickingScheme.SCHEME_COUNT";
	public static int PAGE_WIDTH = 615;

	private ListView vList;
	private String[] mNames;
	private int[] mCounts;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.select_picking_scheme, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		// The two resource arrays are parallel: row i shows mNames[i] with mCounts[i], so the
		// counts array must be at least as long as the names or binding a row throws.
		mNames = getResources().getStringArray(R.array.selectPickingScheme_names);
		mCounts = getResources().getIntArray(R.array.selectPickingScheme_counts);
		vList = (ListView) getActivity().findViewById(R.id.selectPickingScheme_list);
		vList.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.list_item_radio, R.id.listItemRadio_name, mNames) {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				// The super call inflates or reuses the row and puts the bare name in
				// listItemRadio_name; the next line overwrites it with the name and count.
				View row = super.getView(position, convertView, parent);
				((TextView) row.findViewById(R.id.listItemRadio_name)).setText(mNames[position] + "("
						+ getResources().getString(R.string.selectPickingScheme_count, mCounts[position]) + ")");
				// The chosen place is kept in the list's tag; rows are recycled, so each bind sets its check.
				((RadioButton) row.findViewById(R.id.listItemRadio_radio)).setChecked(Integer.valueOf(position).equals(vList.getTag()));
				((LinearLayout) row).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						vList.setTag(position);
						// Rebinds every visible row so the old check clears and the new one shows.
						notifyDataSetChanged();
					}
				});
				return row;
			}
		});
		onTitle();
	}

	@Override
	public void onDestroyView() {
		isDestroy = true;
		super.onDestroyView();
	}

	@Override
	public void onBackClick() {
		getActivity().finish();
		getActivity().overridePendingTransition(0, R.anim.goout_right);
	}

	@Override
	public void onConfirmClick() {
		if (isDestroy) {
			return;
		}
		// A null tag means no row has been tapped yet; a prompt is shown and no result is set.
		if (vList.getTag() == null) {
			mPrompt = new Prompt(getActivity(), vList).setSureButton(getResources().getString(R.string.close), null).setText("请先选择配货方案").show();
			return;
		}
		int position = (Integer) vList.getTag();
		Bundle bundle = new Bundle();
		// The key counts from 1: the third row, position 2, goes back as key 3.
		bundle.putInt(SCHEME_KEY, position + 1);
		bundle.putString(SCHEME_NAME, mNames[position]);
		bundle.putInt(SCHEME_COUNT, mCounts[position]);
		Intent intent = new Intent();
		intent.putExtra("bundle", bundle);
		getActivity().setResult(Activity.RESULT_OK, intent);
		getActivity().finish();
		getActivity().overridePendingTransition(0, R.anim.goout_right);
	}

	@Override
	public void onFinishClick() {
	}

	@Override
	public void onCloseClick() {
		onBackClick();
	}

	@Override
	public void onTitle() {
		if (!isDestroy) {
			((TextView) getActivity().findViewById(R.id.windowTop_center)).setText(getResources().getString(R.string.selectPickingScheme_title));
		}
	}

	@Override
	public String getClassName() {
		return TAG;
	}
}
