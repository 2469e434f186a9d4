/*
 * Lets the user pick one unit from the unit table, shown as a grouped expandable list with a side
 * index bar and a search box. After the views are set up, a 500 ms delayed handler message starts
 * a background load into mList. On the UI thread, onPostExecute then replaces the assort list and
 * the adapter and calls notifyCategoryChange, which turns each row into a "name,key" string,
 * groups and sorts those strings, and builds a fresh adapter over them. Typing runs
 * CheapType.LikeQuery with the search text, and clearing the box reloads the full list. The choice
 * is kept in units as "name,key" and on confirm goes back either to a host fragment or as an
 * activity result.
 */
package veltatia.salewell.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;

import veltatia.salewell.libs.AssortPinyinList;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.LanguageComparator_CN;
import veltatia.salewell.pages.lib.AssortView;
import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.sql.CheapType;

public class SelectUnit extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {

	public static final String TAG = "SelectUnit";
	private static final int DELAYRUN_WHAT_LIST = 1;
	private static final int ASYNCTASK_KEY_GETLIST = 1;
	private static final int ASYNCTASK_KEY_SEARCH = 2;
	public static int PAGE_WIDTH = 615;
	private static final String SEP = ",";
	private static final String SEP2 = "_";
	
	/**
	 * Bundle keys of the result; PARAMS_TAG is also read on entry to preselect a unit, and holds
	 * the same "name,key" string that success() returns under it.
	 */
	public static final String PARAMS_NAME = "veltatia.salewell.pages.SelectUnit.NAME";
	public static final String PARAMS_ID = "veltatia.salewell.pages.SelectUnit.ID";
	public static final String PARAMS_TAG = "veltatia.salewell.pages.SelectUnit.TAG";
	
	private RelativeLayout lProgress;

	private LinearLayout vPinyin;
	private AssortView vAssortView;
	private ExpandableListView vList;
	private List<ContentValues> mList;
	private PinyinAdapter mPinyinAdapter;
	/**
	 * The adapter reads its groups and rows straight from this object, not from mList.
	 */
	private AssortPinyinList assort = new AssortPinyinList();
	private LanguageComparator_CN cnSort = new LanguageComparator_CN();
	private LinearLayout vCategory;
	/**
	 * The current choice as "name,key"; empty means nothing is chosen yet, and success() then
	 * refuses to return.
	 */
	private String units = "";
	/**
	 * True for the load started by the delayed message, false for a reload after the search box is
	 * emptied, which then drops the preselection and the tapped position.
	 */
	private boolean isFrist = true;
	/**
	 * Incoming preselection from PARAMS_TAG; cleared by the first tap or by a reload with isFrist
	 * false, so it only marks rows until the user chooses.
	 */
	private String getUnit= "";
	
	private RelativeLayout lSearch;
	private EditText et_category_search;
	private Button selectCategory_search_btn;
	private LinearLayout vContent;
	private TextWatcher mCategoryWatcher;

	
	private void initDelay() {
		// Messages that arrive after onDestroy are ignored, so a load queued 500 ms ahead cannot
		// start on a destroyed fragment.
		this.mDelay = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (!isDestroy) {
					switch (msg.what) {
					case DELAYRUN_WHAT_LIST:
						// Marks this as the first load so onPostExecute keeps the incoming
						// preselection.
						isFrist = true;
						new asyncTask().execute(ASYNCTASK_KEY_GETLIST);
						break;
					}
				}
			}
		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.select_unit_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Order matters: the handler must exist before the delayed message is posted, and initView
		// must find lProgress and vContent before showProgress touches them.
		isDestroy = false;
		this.initDelay();
		this.initView();
		this.showProgress();
		this.setGetListDelayMessage();
	}

	private void initView() {
		lProgress = (RelativeLayout) getActivity().findViewById(
				R.id.selectUnit_progress);
		vList = (ExpandableListView) getActivity().findViewById(
				R.id.selectUnit_list);
		// Yields "" when there are no arguments or no PARAMS_TAG, so later code tests getUnit
		// against "" rather than null.
		getUnit = (getArguments() != null && getArguments().containsKey(PARAMS_TAG)) ?
				(getArguments().getString(PARAMS_TAG).equals("")?"":getArguments().getString(PARAMS_TAG)):"";
		units = getUnit;// 预先选中传入的单位
		vAssortView = (AssortView) getActivity().findViewById(
				R.id.selectUnit_assort);

		lSearch = (RelativeLayout) getActivity().findViewById(
				R.id.selectUnit_search);
		et_category_search = (EditText) getActivity().findViewById(
				R.id.et_selectUnit_search);
		selectCategory_search_btn = (Button) getActivity().findViewById(
				R.id.selectUnit_search_btn);
		vContent = (LinearLayout) getActivity().findViewById(
				R.id.filterProduct_content);
		// The search button starts disabled and dark; the text watcher enables it once non-blank
		// text is typed.
		selectCategory_search_btn.setClickable(false);
		selectCategory_search_btn
				.setBackgroundResource(R.drawable.button_dark_background_xml);
		selectCategory_search_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!getSearch().equals("") && getSearch() != null) {
					new asyncTask().execute(ASYNCTASK_KEY_SEARCH);
				}
			}
		});
		this.onTitle();
	}
	
	/**
	 * Trimmed, so text of only spaces counts as empty for the button and the watcher.
	 */
	private String getSearch() {
		return et_category_search.getText().toString().trim();
	}
	/**
	 * Called from notifyCategoryChange only while mCategoryWatcher is null, so the watcher is
	 * attached once and typing has no effect until the first load has finished.
	 */
	private void searchCategoryChange(){
		mCategoryWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String attr = "" + s;
				// Line breaks are removed as well, so text such as " \n" becomes empty, disables
				// the button and reloads the full list.
				attr = "" + attr.trim().replace("\n", "").replace("\r", "");
				if (attr.isEmpty()) {
					selectCategory_search_btn.setClickable(false);
					selectCategory_search_btn
							.setBackgroundResource(R.drawable.button_dark_background_xml);
					reLoadPage();
				} else {
					if (!isDestroy && !attr.isEmpty()) {
						selectCategory_search_btn.setClickable(true);
						selectCategory_search_btn
								.setBackgroundResource(R.drawable.button_orange_xml);
						// Each edit starts its own search task, and each task that finishes
						// rebuilds the list from its result.
						new asyncTask().execute(ASYNCTASK_KEY_SEARCH);
					}
				}
			}
		};
		et_category_search.addTextChangedListener(mCategoryWatcher);
	}
	/**
	 * 重新载入界面
	 */
	private void reLoadPage() {
		this.showProgress();
		// isFrist false makes onPostExecute discard getUnit and the tapped position, since the
		// full list is rebuilt from scratch.
		isFrist = false;
		new asyncTask().execute(ASYNCTASK_KEY_GETLIST);
	}
	
	public void notifyCategoryChange() {
		if (!isDestroy) {
			// An empty result still rebuilds the adapter over the new, empty assort list, so old
			// rows disappear along with the tip.
			if (mList == null || mList.size() <= 0) {
				showTips("没有记录");
			}
			if (mList != null && mList.size() > 0) {
				this.sort();
			}
			// onPostExecute has set mPinyinAdapter to null, so this call creates a new adapter
			// rather than just redrawing.
			this.setPinyinListAdapter();
			mPinyinAdapter.notifyDataSetChanged();
			if (mCategoryWatcher == null) {
				this.searchCategoryChange();
			}
			
		}
	}
	
	protected void setGetListDelayMessage() {
		this.setDelayMessage(DELAYRUN_WHAT_LIST, 500);
	}

	protected void removeGetListMenuDelayMessage() {
		this.removeDelayMessage(DELAYRUN_WHAT_LIST);
	}

	private void showProgress() {
		lProgress.setVisibility(View.VISIBLE);
		vContent.setVisibility(View.GONE);
	}

	private void hideProgress() {
		lProgress.setVisibility(View.GONE);
		vContent.setVisibility(View.VISIBLE);
	}

	/**
	 * 查询单位列表
	 */
	private void queryList() {
		// mList is assigned here on the background thread and read later by sort() in
		// onPostExecute on the UI thread.
		mList = new ArrayList<ContentValues>();
		DatabaseHelper dh = this.getDh();
		mList = CheapType.queryUnitList(dh.getDb());
		this.dbDestory(dh);
	}
	
	/**
	 * 按名称模糊搜索单位
	 */
	private void queryUnit() {
		mList = new ArrayList<ContentValues>();
		DatabaseHelper dh = this.getDh();
		mList = CheapType.LikeQuery(dh.getDb(), getSearch());
		this.dbDestory(dh);
	}

	private void queryUnitAccurate() {
		mList = new ArrayList<ContentValues>();
		DatabaseHelper dh = this.getDh();
		mList = CheapType.LikeQuery(dh.getDb(),getSearch());
		this.dbDestory(dh);
	}
	/**
	 * 排序
	 */
	private void sort() {
		// Checked again inside both loops so a fragment destroyed mid-sort stops early.
		if (!this.isDestroy) {
			try {
				StringBuilder value = null;
				for (ContentValues cv : mList) {
					if (this.isDestroy) {
						break;
					}
					// Each row becomes "name,key", e.g. name box with key 12 gives "box,12";
					// getChildView and success() split at the last comma, so a comma inside a name
					// still leaves the key intact.
					value = new StringBuilder(String.valueOf(cv.getAsString("name")));
					value.append(SEP);// 分隔符
					value.append(cv.getAsInteger("key"));
					// Entries are added to the shared assort list, so a fresh AssortPinyinList is
					// needed before each load (see onPostExecute) or rows would repeat.
					assort.getHashList().add(value.toString());
				}
				if (!this.isDestroy) {
					// Groups are ordered first, then the rows inside each group, both with cnSort.
					assort.getHashList().sortKeyComparator(cnSort);
					int length = assort.getHashList().size();
					for (int i = 0; i < length; i++) {
						if (this.isDestroy) {
							break;
						}
						Collections.sort(
								assort.getHashList().getValueListIndex(i),
								cnSort);
					}
				}
			} catch (ConcurrentModificationException e) {
				Log.e(TAG, "sort ConcurrentModificationException = "
						+ e.getMessage());
			}
		}
	}


	private void setPinyinListAdapter() {
		if (!this.isDestroy) {
			if (this.mPinyinAdapter == null) {
				// A new adapter expands every group and attaches the index listener, because the
				// list starts with all groups collapsed.
				this.mPinyinAdapter = new PinyinAdapter(getActivity(), mList);
				this.vList.setAdapter(this.mPinyinAdapter);
				int length = this.mPinyinAdapter.getGroupCount();
				for (int i = 0; i < length; i++) {
					this.vList.expandGroup(i);// 全部展开
				}
				this.setAssortViewTouchListener();
			} else {
				// Reached after a tap, where only radio states change, so redrawing the existing
				// adapter is enough.
				this.mPinyinAdapter.notifyDataSetChanged();
			}
		}
	}

	private void setAssortViewTouchListener() {
		this.vAssortView
				.setOnTouchAssortListener(new AssortView.OnTouchAssortListener() {
					@Override
					public void onTouchAssortListener(String key) {
						if (mPinyinAdapter != null) {
							int index = mPinyinAdapter.getAssort().getHashList()
									.indexOfKey(key);
							// indexOfKey gives -1 when no group has that key, and touching such a
							// letter then does nothing.
							if (index != -1) {
								vList.setSelectedGroup(index);
							}
						}
					}

					@Override
					public void onTouchAssortUP() {
					}
				});
	}

	private SpannableStringBuilder getItemText(String name, String py) {
		String space = "  ";// 间隔多少距离
		int start = name.length();
		int end = start + py.length() + space.length();
		SpannableStringBuilder style = new SpannableStringBuilder(
				(name + space + py));
		style.setSpan(new AbsoluteSizeSpan(12), start, end,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return style;
	}

	@Override
	public void onDestroy() {
		// Set first so any pending handler message, running task or adapter callback sees it and
		// returns without work.
		isDestroy = true;
		if (this.mList != null) {
			this.mList.clear();
		}
		super.onDestroy();
	}

	/**
	 * 拼音适配器
	 * 
	 */
	public class PinyinAdapter extends BaseExpandableListAdapter {
		private LayoutInflater inflater;

		public PinyinAdapter(Context context, List<ContentValues> mList) {
			if (!isDestroy) {
				inflater = LayoutInflater.from(context);
			}
		}

		/**
		 * Rows and groups are looked up in the fragment's assort field at call time, which is why
		 * onPostExecute replaces assort and the adapter together.
		 */
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return assort.getHashList().getValueIndex(groupPosition,
					childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@SuppressLint("NewApi")
		@Override
		public View getChildView(final int groupPosition,
				final int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {
			if (!isDestroy) {
				ViewHolder holder = null;
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = inflater.inflate(
							R.layout.list_item_radio, null);
					holder.vRadio = (RadioButton) convertView
							.findViewById(R.id.listItemRadio_radio);
					holder.vName = (TextView) convertView
							.findViewById(R.id.listItemRadio_name);
				
					
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				
				// The name's parent layout is the clickable row that gets the background and the
				// tap listener.
				final LinearLayout layout = (LinearLayout) holder.vName
						.getParent();
				final String unit = (String) assort.getHashList().getValueIndex(groupPosition, childPosition);
					// The displayed name is everything before the last comma of "name,key".
					String name = unit.substring(0, unit.lastIndexOf(SEP));
					holder.vName.setText(name);
				// vList's tag holds the tapped row as "group,child"; e.g. "2,0" checks only the
				// first row of the third group. Every other row is explicitly unchecked because a
				// recycled view keeps its old radio state.
				if(vList.getTag() != null){
					String[] ints = ((String) vList.getTag()).split(SEP);
					int checkedGroup = Integer.valueOf(ints[0]);
					int checkedChild = Integer.valueOf(ints[1]);
					if (groupPosition == checkedGroup && childPosition == checkedChild) {
						holder.vRadio.setChecked(true);
					}else{
						holder.vRadio.setChecked(false);
					}
				}else{
					holder.vRadio.setChecked(false);
				}
				// While getUnit is non-empty, units still equals it, since a tap sets units and
				// clears getUnit together; so this checks every row whose name matches the
				// incoming unit's name.
				if (!getUnit.equals("")&&getUnit.substring(0, units.lastIndexOf(SEP)).toString().equals(name)) {// 选中传入的单位
					holder.vRadio.setChecked(true);
				}

				layout.setBackgroundResource(R.drawable.list_item_bg_foc);

				// 监听事件
				layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Records the position and value, clears the preselection, then redraws
						// through the existing adapter so only this row stays checked.
						vList.setTag(groupPosition+","+childPosition);
						units = unit;
						getUnit = "";// 清除传入的选中项，使其不影响之后的选择
						setPinyinListAdapter();
					}
				});
			}
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Each group is a list of "name,key" strings built by sort().
			return assort.getHashList().getValueListIndex(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return assort.getHashList().getValueListIndex(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return assort.getHashList().size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.filter_group_item,
						null);
				convertView.setClickable(true);
			}

			TextView textView = (TextView) convertView
					.findViewById(R.id.filterGroupItem);
			// The header shows assort's getFirstChar of the group's first row.
			textView.setText(assort.getFirstChar((String) assort.getHashList()
					.getValueIndex(groupPosition, 0)));
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		public AssortPinyinList getAssort() {
			return assort;
		}

		public final class ViewHolder {
			public RadioButton vRadio;
			public TextView vName;
		}
	}

	/**
	 * 异步加载
	 * 
	 */
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle> {

		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle bundle = new Bundle();
			// "result" is always true; "what" is set only if the fragment is alive, and
			// onPostExecute treats a missing "what" as -1 and does nothing.
			bundle.putBoolean("result", true);
			if (!isDestroy) {
				switch (params[0]) {
				case ASYNCTASK_KEY_GETLIST:
					bundle.putInt("what", ASYNCTASK_KEY_GETLIST);
					queryList();
					break;
				case ASYNCTASK_KEY_SEARCH:
					bundle.putInt("what", ASYNCTASK_KEY_SEARCH);
					queryUnit();
					break;
				}
			}
			return bundle;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(Bundle bundle) {
			// Skipped entirely after onDestroy, so no views are touched on a destroyed fragment.
			if (!isDestroy) {
				removeLoading();
				hideProgress();
				int key = -1;
				if (bundle.containsKey("what")) {
					key = bundle.getInt("what");
				}
				// Both the full list and a search end the same way, by rebuilding the adapter from
				// mList. The assort list is replaced here, on the UI thread that the adapter reads it on.
				switch (key) {
				case ASYNCTASK_KEY_GETLIST:
					assort = new AssortPinyinList();
					cnSort = new LanguageComparator_CN();
					mPinyinAdapter = null;
					// Only a reload after the search box is emptied drops the preselection; the
					// first load keeps getUnit so the incoming unit shows checked.
					if (!isFrist) {
						getUnit = "";
						vList.setTag(null);

					}
					notifyCategoryChange();
					break;
				case ASYNCTASK_KEY_SEARCH:
					assort = new AssortPinyinList();
					cnSort = new LanguageComparator_CN();
					mPinyinAdapter = null;
					// Search results change row positions, so the tapped position is cleared;
					// getUnit and units are kept, so the incoming unit stays checked when it
					// appears and a prior choice can still be confirmed.
					vList.setTag(null);
					notifyCategoryChange();
					break;
				}
			}
		}
	}

	@Override
	public void onBackClick() {
		if (!isDestroy) {
			closeShoftInputMode();
			// 动态加载判断
			String tag = null;
			// A CLASS_KEY argument means this page was shown inside WindowActivity, so back
			// returns to that fragment with the replace key; otherwise the activity finishes with
			// a slide-out.
			if (this.getArguments() != null
					&& this.getArguments().containsKey(
							"veltatia.salewell.pages.WindowActivity.CLASS_KEY")) {
				tag = this.getArguments().getString(
						"veltatia.salewell.pages.WindowActivity.CLASS_KEY");
			}
			if (tag != null && !tag.equals("")) {
				Fragment fragment = ((WindowActivity) getActivity())
						.getFragment(tag);
				((WindowActivity) getActivity()).showFragment(fragment, true,
						this.getArguments().getString(
								"veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
			} else {
				getActivity().finish();
				getActivity().overridePendingTransition(0, R.anim.goout_right);
			}
		}
	}

	private void success() {
		if (!isDestroy) {
			closeShoftInputMode();
			// Nothing is chosen yet, so a prompt asks for a unit and the page stays open.
			if (units.equals("")) {// 尚未选择单位
				this.mPrompt = new Prompt(getActivity(), vList)
						.setSureButton(
								getResources().getString(R.string.close), null)
						.setText("请先选择单位")
						.show();
			} else {
				String tag = null;
				if (this.getArguments() != null
						&& this.getArguments().containsKey(
								"veltatia.salewell.pages.WindowActivity.CLASS_KEY")) {
					tag = this.getArguments().getString(
							"veltatia.salewell.pages.WindowActivity.CLASS_KEY");
				}
				/**
				 * 判断是否之前为动态加载 tag != null 不为null 说明之前为动态加载
				 * 存在'WindowActivity.CLASS_KEY',
				 * 'WindowFrameTop.OnWindowFrameTopActionListener' 接口，
				 */
				if (tag != null && !tag.equals("")) {
					Fragment fragment = ((WindowActivity) getActivity())
							.getFragment(tag);
					// The host fragment gets the result through setResults before it is shown
					// again.
					Bundle bundle = new Bundle();
					bundle.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY",
							this.getArguments().getString(
									"veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
					// Example: units "box,12" gives NAME "box", ID 12 and TAG "box,12".
					bundle.putString(PARAMS_NAME, units.substring(0,units.lastIndexOf(SEP)));
					bundle.putInt(PARAMS_ID, Integer.valueOf(units.substring(units.lastIndexOf(SEP)+1)));
					bundle.putString(PARAMS_TAG, units);
					
					((WindowFrameTop.OnWindowFrameTopActionListener) fragment)
							.setResults(bundle);
					((WindowActivity) getActivity()).showFragment(fragment, true,
							this.getArguments().getString(
									"veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
				} else {
					// Without a host fragment, the same three values go back under the "bundle"
					// extra with RESULT_OK and the activity finishes.
					Bundle bundle = new Bundle();
					bundle.putInt(PARAMS_ID, Integer.valueOf(units.substring(units.lastIndexOf(SEP)+1)));
					bundle.putString(PARAMS_NAME, units.substring(0,units.lastIndexOf(SEP)));
					bundle.putString(PARAMS_TAG, units);
					
					Intent intent = new Intent();
					intent.putExtra("bundle", bundle);
					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
					getActivity().overridePendingTransition(0,R.anim.goout_right);
				}
			}

		}
	}

	@Override
	public void onConfirmClick() {
		// Confirm and finish both end in success(), so each needs a chosen unit.
		this.success();
	}

	@Override
	public void onFinishClick() {
		this.success();
	}

	@Override
	public void onCloseClick() {
	}

	@Override
	public String getClassName() {
		return TAG;
	}

	@Override
	public void setResults(Bundle bundle) {
	}

	@Override
	public void onTitle() {
		// Sets the shared top bar title; called from initView once the activity's views exist.
		if (!isDestroy) {
			((TextView) getActivity().findViewById(R.id.windowTop_center))
					.setText(getResources()
							.getString(R.string.selectUnit_title));
		}
	}
}
