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
import veltatia.salewell.pages.sql.MaterialType;

/**
 * Picks a material type for MaterialNew or MaterialEdit, with the type passed as "mt_typeid"
 * preselected, and hands "mt_name" and "mt_typeid" back to the page named in CLASS_KEY; without
 * CLASS_KEY it finishes with them in "bundle".
 */
public class SelectMaterialCategory extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {

	public static final String TAG = "SelectMaterialCategory";
	public static int PAGE_WIDTH = 615;

	private ListView vList;
	private List<ContentValues> mTypes;
	private String mName = "";
	private int mTypeid = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.select_material_category, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		if (getArguments() != null && getArguments().containsKey("mt_typeid")) {
			mTypeid = getArguments().getInt("mt_typeid");
			mName = getArguments().getString("mt_name");
		}
		vList = (ListView) getActivity().findViewById(R.id.selectMaterialCategory_list);
		onTitle();
		new AsyncTask<Void, Void, List<ContentValues>>() {
			protected List<ContentValues> doInBackground(Void... params) {
				DatabaseHelper dh = getDh();
				List<ContentValues> types = MaterialType.querySuperLevel(dh.getDb());
				dbDestory(dh);
				return types;
			}

			protected void onPostExecute(List<ContentValues> types) {
				if (isDestroy)
					return;
				mTypes = types;
				vList.setAdapter(new ListAdapter(getActivity()));
				if (types.isEmpty())
					showTips(getResources().getString(R.string.selectMaterialCategory_none));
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

	private void success() {
		if (isDestroy)
			return;
		if (mTypeid < 0) {
			mPrompt = new Prompt(getActivity(), vList).setSureButton(getResources().getString(R.string.close), null)
					.setText(getResources().getString(R.string.selectMaterialCategory_choose)).show();
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putString("mt_name", mName);
		bundle.putInt("mt_typeid", mTypeid);
		String target = getBackClass();
		if (target == null || target.equals("")) {
			getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("bundle", bundle));
			getActivity().finish();
			getActivity().overridePendingTransition(0, R.anim.goout_right);
		} else {
			WindowActivity window = (WindowActivity) getActivity();
			Fragment page = window.getFragment(target);
			bundle.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", getClassName());
			((WindowFrameTop.OnWindowFrameTopActionListener) page).setResults(bundle);
			window.showFragment(page, true, getClassName());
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
			((TextView) getActivity().findViewById(R.id.windowTop_center)).setText(getResources().getString(R.string.selectMaterialCategory_title));
	}

	public class ListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mTypes != null ? mTypes.size() : 0;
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
			final String name = mTypes.get(position).getAsString("mt_name");
			final int typeid = mTypes.get(position).getAsInteger("mt_typeid");
			((TextView) convertView.findViewById(R.id.listItemRadio_name)).setText(name);
			RadioButton radio = (RadioButton) convertView.findViewById(R.id.listItemRadio_radio);
			radio.setChecked(typeid == mTypeid);
			radio.setClickable(false);
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mName = name;
					mTypeid = typeid;
					notifyDataSetChanged();
				}
			});
			return convertView;
		}
	}
}
