package veltatia.salewell.pages;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.lib.Prompt;

/**
 * Body of the pickers of one list, SelectBarcodeRule, SelectMaterialCategory and
 * SelectCategoryThree: a list of names to check one of, the one passed in checked. The choice goes back under the picker's name and id keys
 * to the page named in CLASS_KEY, through its setResults, or without CLASS_KEY as RESULT_OK with
 * them in "bundle". Back returns to that page without a choice.
 */
abstract class SelectBase extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {
	private final int mTitle, mNone, mChoose;
	private final String mNameColumn, mIdColumn, mNameKey, mIdKey;
	protected String mName = "";
	protected int mId = -1;
	private ListView vList;
	private List<ContentValues> mRows;

	SelectBase(int title, int none, int choose, String nameColumn, String idColumn, String nameKey, String idKey) {
		mTitle = title;
		mNone = none;
		mChoose = choose;
		mNameColumn = nameColumn;
		mIdColumn = idColumn;
		mNameKey = nameKey;
		mIdKey = idKey;
	}

	/** The rows to choose from, each with the name and id columns. */
	abstract List<ContentValues> query(SQLiteDatabase db);

	/** The choice as it goes back. */
	Bundle choice() {
		Bundle bundle = new Bundle();
		bundle.putString(mNameKey, mName);
		bundle.putInt(mIdKey, mId);
		return bundle;
	}

	/** Gives the caller the choice and shows it again. */
	void answer(WindowActivity window, Fragment page, Bundle bundle) {
		((WindowFrameTop.OnWindowFrameTopActionListener) page).setResults(bundle);
		window.showFragment(page, true, getClassName());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.select_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		vList = (ListView) getActivity().findViewById(R.id.selectList_list);
		onTitle();
		new AsyncTask<Void, Void, List<ContentValues>>() {
			protected List<ContentValues> doInBackground(Void... params) {
				DatabaseHelper dh = getDh();
				List<ContentValues> rows = query(dh.getDb());
				dbDestory(dh);
				return rows;
			}

			protected void onPostExecute(List<ContentValues> rows) {
				if (isDestroy)
					return;
				mRows = rows;
				// A choice passed by name alone finds its id here.
				for (ContentValues row : rows) {
					if (row.getAsString(mNameColumn).equals(mName))
						mId = row.getAsInteger(mIdColumn);
				}
				vList.setAdapter(new ListAdapter());
				if (rows.isEmpty())
					showTips(getResources().getString(mNone));
			}
		}.execute();
	}

	String getBackClass() {
		return getArguments() != null ? getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY") : null;
	}

	@Override
	public void onBackClick() {
		if (isDestroy)
			return;
		String back = getBackClass();
		if (back == null || back.equals("")) {
			getActivity().finish();
			getActivity().overridePendingTransition(0, R.anim.goout_right);
		} else {
			WindowActivity window = (WindowActivity) getActivity();
			window.showFragment(window.getFragment(backPage(back)), true, getClassName());
		}
	}

	/** The page back goes to in the window of caller. */
	String backPage(String caller) {
		return caller;
	}

	private void success() {
		if (isDestroy)
			return;
		if (mId < 0) {
			mPrompt = new Prompt(getActivity(), vList).setSureButton(getResources().getString(R.string.close), null)
					.setText(getResources().getString(mChoose)).show();
			return;
		}
		Bundle bundle = choice();
		String target = getBackClass();
		if (target == null || target.equals("")) {
			getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("bundle", bundle));
			getActivity().finish();
			getActivity().overridePendingTransition(0, R.anim.goout_right);
		} else {
			WindowActivity window = (WindowActivity) getActivity();
			bundle.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", getClassName());
			answer(window, window.getFragment(target), bundle);
		}
	}

	@Override
	public void onConfirmClick() {
		success();
	}

	@Override
	public void onFinishClick() {
		success();
	}

	@Override
	public void onCloseClick() {
	}

	@Override
	public void onTitle() {
		if (!isDestroy && getActivity() != null)
			((TextView) getActivity().findViewById(R.id.windowTop_center)).setText(getResources().getString(mTitle));
	}

	private class ListAdapter extends BaseAdapter {
		public int getCount() {
			return mRows.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_radio, null);
			}
			final String name = mRows.get(position).getAsString(mNameColumn);
			final int id = mRows.get(position).getAsInteger(mIdColumn);
			((TextView) convertView.findViewById(R.id.listItemRadio_name)).setText(name);
			RadioButton radio = (RadioButton) convertView.findViewById(R.id.listItemRadio_radio);
			radio.setChecked(id == mId);
			// The row takes the tap; the radio only shows the choice.
			radio.setClickable(false);
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mName = name;
					mId = id;
					notifyDataSetChanged();
				}
			});
			return convertView;
		}
	}
}
