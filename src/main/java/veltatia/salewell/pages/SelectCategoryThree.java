package veltatia.salewell.pages;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.sql.ProductType;

/**
 * Picks a third-level category under the level-two one that SelectCategoryTwo chose, and hands the
 * three levels back to the page named in CLASS_KEY (ProductNew or ProductEdit), closing the
 * category pickers on the way; without CLASS_KEY it finishes with them in "bundle". Back goes to
 * SelectCategoryTwo.
 */
public class SelectCategoryThree extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {

	public static final String TAG = "SelectCategoryThree";
	public static int PAGE_WIDTH = 615;

	public static final String PARAMS_NAME = "veltatia.salewell.pages.SelectCategoryThree.NAME";
	public static final String PARAMS_ID = "veltatia.salewell.pages.SelectCategoryThree.ID";

	private static final int DELAYRUN_WHAT_LIST = 1;

	private RelativeLayout lProgress;
	private ListView vList;

	private String[] mTypeNames = new String[]{"", "", ""};
	private int[] mTypeIds = new int[]{-1, -1, -1};
	private List<ContentValues> mList;
	private ListAdapter mAdater;

	private void initDelay() {
		mDelay = new Handler() {
			public void handleMessage(Message msg) {
				if (!isDestroy && msg.what == DELAYRUN_WHAT_LIST) {
					new asyncTask().execute();
				}
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.select_category_three, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		if (getArguments() == null || !getArguments().containsKey(PARAMS_ID)) {
			onBackClick();
			return;
		}
		mTypeIds = getArguments().getIntArray(PARAMS_ID).clone();
		mTypeNames = getArguments().getStringArray(PARAMS_NAME).clone();
		lProgress = (RelativeLayout) getActivity().findViewById(R.id.selectCategoryThree_progress);
		vList = (ListView) getActivity().findViewById(R.id.selectCategoryThree_list);
		onTitle();
		lProgress.setVisibility(View.VISIBLE);
		vList.setVisibility(View.GONE);
		initDelay();
		setDelayMessage(DELAYRUN_WHAT_LIST, 500);
	}

	@Override
	public void onDestroy() {
		isDestroy = true;
		if (mList != null)
			mList.clear();
		super.onDestroy();
	}

	private String getBackClass() {
		return getArguments() != null ? getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY") : null;
	}

	/* 退回二级分类 */
	@Override
	public void onBackClick() {
		if (isDestroy)
			return;
		closeShoftInputMode();
		String back = getBackClass();
		if (back == null || back.equals("")) {
			getActivity().finish();
			getActivity().overridePendingTransition(0, R.anim.goout_right);
		} else {
			WindowActivity window = (WindowActivity) getActivity();
			window.showFragment(window.getFragment("SelectCategoryTwo"), true, getClassName());
		}
	}

	/* 选择 */
	private void success() {
		if (isDestroy)
			return;
		closeShoftInputMode();
		if (mTypeIds[2] < 0) {
			mPrompt = new Prompt(getActivity(), vList).setSureButton(getResources().getString(R.string.close), null)
					.setText("请先选择类别").show();
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putStringArray(PARAMS_NAME, mTypeNames);
		bundle.putIntArray(PARAMS_ID, mTypeIds);
		String target = getBackClass();
		if (target == null || target.equals("")) {
			getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("bundle", bundle));
			getActivity().finish();
			getActivity().overridePendingTransition(0, R.anim.goout_right);
		} else {
			WindowActivity window = (WindowActivity) getActivity();
			Fragment page = window.getFragment(target);
			bundle.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", getClassName());
			window.removeFragment("SelectCategoryOne");
			window.removeFragment("SelectCategoryTwo");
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
			((TextView) getActivity().findViewById(R.id.windowTop_center)).setText(
					getResources().getString(R.string.selectCategoryThree_title));
	}

	/**
	 * 三级分类 of the chosen level-two category
	 */
	private class asyncTask extends AsyncTask<Void, Void, List<ContentValues>> {
		protected List<ContentValues> doInBackground(Void... params) {
			DatabaseHelper dh = getDh();
			List<ContentValues> list = ProductType.queryLevelByParentId(dh.getDb(), mTypeIds[1]);
			dbDestory(dh);
			return list;
		}

		protected void onPostExecute(List<ContentValues> list) {
			if (isDestroy)
				return;
			mList = list;
			lProgress.setVisibility(View.GONE);
			vList.setVisibility(View.VISIBLE);
			if (mAdater == null) {
				mAdater = new ListAdapter(getActivity());
				vList.setAdapter(mAdater);
			} else {
				mAdater.notifyDataSetChanged();
			}
		}
	}

	public class ListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mList != null ? mList.size() : 0;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_radio_in, null);
			}
			final int typeid = mList.get(position).getAsInteger("pt_typeid");
			final String name = "" + mList.get(position).getAsString("pt_name");
			((TextView) convertView.findViewById(R.id.listItemRadioIn_name)).setText(name);
			((RadioButton) convertView.findViewById(R.id.listItemRadioIn_radio)).setChecked(typeid == mTypeIds[2]);
			// The last level has nothing to open.
			((ImageView) convertView.findViewById(R.id.listItemRadioIn_goin)).setVisibility(View.INVISIBLE);
			View.OnClickListener select = new View.OnClickListener() {
				public void onClick(View v) {
					mTypeIds[2] = typeid;
					mTypeNames[2] = name;
					notifyDataSetChanged();
				}
			};
			convertView.findViewById(R.id.listItemRadioIn_button).setOnClickListener(select);
			convertView.setOnClickListener(select);
			return convertView;
		}
	}
}
