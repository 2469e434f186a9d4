package veltatia.salewell.pages;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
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
import veltatia.salewell.pages.sql.BarcodeRule;

/**
 * Picks one of the attribute rules (style, colour, size, custom 1-3) enabled for the trade
 * template given under KEY, with the rule named NAME preselected. The chosen rule goes back under
 * NAME (its name) and KEY (its rule key) to the page named in CLASS_KEY, which then asks for the
 * rule's value; without CLASS_KEY it finishes with them in "bundle".
 */
public class SelectBarcodeRule extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {

	public static final String TAG = "SelectBarcodeRule";
	public static int PAGE_WIDTH = 615;

	public static final String PARAMS_NAME = "veltatia.salewell.pages.SelectBarcodeRule.NAME";
	public static final String PARAMS_KEY = "veltatia.salewell.pages.SelectBarcodeRule.KEY";

	private ListView vList;
	private List<ContentValues> mRules;
	private String mName = "";
	private int mKey = 0;
	private int mTcid = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.select_barcode_rule, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		if (getArguments() != null) {
			mName = getArguments().getString(PARAMS_NAME, "");
			mTcid = getArguments().getInt(PARAMS_KEY);
		}
		vList = (ListView) getActivity().findViewById(R.id.selectBarcodeRule_list);
		onTitle();
		new AsyncTask<Void, Void, List<ContentValues>>() {
			protected List<ContentValues> doInBackground(Void... params) {
				DatabaseHelper dh = getDh();
				List<ContentValues> rules = BarcodeRule.query(dh.getDb(), mTcid, BarcodeRule.VALUE_CHECK_YES);
				dbDestory(dh);
				return rules;
			}

			protected void onPostExecute(List<ContentValues> rules) {
				if (isDestroy)
					return;
				mRules = rules;
				for (ContentValues rule : rules) {
					if (rule.getAsString("br_name").equals(mName))
						mKey = rule.getAsInteger("br_key");
				}
				vList.setAdapter(new ListAdapter(getActivity()));
				if (rules.isEmpty())
					showTips(getResources().getString(R.string.selectBarcodeRule_none));
			}
		}.execute();
	}

	private String getBackClass() {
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
			window.showFragment(window.getFragment(back), true, getClassName());
		}
	}

	/**
	 * The caller is shown before it gets the rule, because it opens the value picker from
	 * setResults and that page must come on top of it.
	 */
	private void success() {
		if (isDestroy)
			return;
		if (mKey <= 0) {
			mPrompt = new Prompt(getActivity(), vList).setSureButton(getResources().getString(R.string.close), null)
					.setText(getResources().getString(R.string.selectBarcodeRule_choose)).show();
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putString(PARAMS_NAME, mName);
		bundle.putInt(PARAMS_KEY, mKey);
		String target = getBackClass();
		if (target == null || target.equals("")) {
			getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("bundle", bundle));
			getActivity().finish();
			getActivity().overridePendingTransition(0, R.anim.goout_right);
		} else {
			WindowActivity window = (WindowActivity) getActivity();
			Fragment page = window.getFragment(target);
			bundle.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", getClassName());
			window.showFragment(page, true, getClassName());
			((WindowFrameTop.OnWindowFrameTopActionListener) page).setResults(bundle);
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
	public String getClassName() {
		return TAG;
	}

	@Override
	public void onTitle() {
		if (!isDestroy && getActivity() != null)
			((TextView) getActivity().findViewById(R.id.windowTop_center)).setText(getResources().getString(R.string.selectBarcodeRule_title));
	}

	public class ListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mRules != null ? mRules.size() : 0;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_radio, null);
			}
			final String name = mRules.get(position).getAsString("br_name");
			final int key = mRules.get(position).getAsInteger("br_key");
			((TextView) convertView.findViewById(R.id.listItemRadio_name)).setText(name);
			RadioButton radio = (RadioButton) convertView.findViewById(R.id.listItemRadio_radio);
			radio.setChecked(key == mKey);
			// The row takes the tap; the radio only shows the choice.
			radio.setClickable(false);
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mName = name;
					mKey = key;
					notifyDataSetChanged();
				}
			});
			return convertView;
		}
	}
}
