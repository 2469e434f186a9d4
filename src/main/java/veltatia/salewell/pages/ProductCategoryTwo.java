/*
 * Lists, adds and deletes the second-tier product categories under one parent, where the parent is
 * the last id in a path of ids and names passed in the fragment arguments. A delayed Handler
 * message starts asyncTask, which queries the local database off the UI thread into mQueried;
 * onPostExecute then swaps that list into mCategory and refreshes ListAdapter. Adding and deleting
 * go through a confirmation Prompt, run in the same asyncTask, and on success queue a fresh query.
 * Tapping a row passes an extended path to ProductCategory.goinCategory, while the back button
 * passes a shortened one. The shared isDestroy flag, set in destroy(), makes pending messages,
 * tasks and clicks do nothing once the view is gone.
 */
package veltatia.salewell.pages;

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
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.ValidData;
import veltatia.salewell.pages.lib.LSToast;
import veltatia.salewell.pages.lib.Loading;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.sql.ProductDetail;
import veltatia.salewell.pages.sql.ProductType;

public class ProductCategoryTwo extends Fragment {
	/**
	 * 基本配置
	 */
	private static final int ASYNCTASK_KEY_CATEGORY = 0;
	/**
	 * Task keys, sent as the first AsyncTask parameter and echoed back as "what" in the result
	 * Bundle so onPostExecute knows which branch produced it.
	 */
	private static final int ASYNCTASK_KEY_NEW = 2;
	private static final int ASYNCTASK_KEY_DELETE = 3;

	/**
	 * Message code for the delayed category query. The delay is in milliseconds.
	 */
	private static final int DELAYRUN_WHAT_CATEGORY = 0;
	private static final int DELAYRUN_TIME_DEFAULT = 100;

	/**
	 * 全局变量
	 */
	// 控件
	private Button vExample;
	/**
	 * vCategoryOne shows the chosen top-level name, and vCategoryTwo is hidden in this tier by
	 * initView.
	 */
	private LinearLayout vCategoryOne;
	private LinearLayout vCategoryTwo;
	private TextView vCategoryNameOne;
	private TextView vCategoryNews;
	private EditText vCategory;
	private Button vNew;
	private Button vPass;
	private Button vBack;
	private ListView vList;

	// 传递赋值
	private int[] mId;
	/**
	 * Names matching mId. Only element 0 is read, as the top-level name shown in the header and
	 * passed on when going deeper.
	 */
	private String[] mName;

	/**
	 * Stays 0 when no usable id path arrives, which makes onActivityCreated send the user back a
	 * level.
	 */
	private int mParentid = 0;

	private ListAdapter mAdater;
	private LSToast mToast;

	// 缓存数据
	private List<ContentValues> mCategory = new ArrayList<ContentValues>();
	/**
	 * Filled by queryCategory on the background thread and copied into mCategory only in
	 * onPostExecute, so the adapter's list is replaced on the UI thread.
	 */
	private List<ContentValues> mQueried;

	// 销毁
	private Boolean isDestroy = false;

	// loading控件
	private Loading mLoading = null;
	private Prompt mPrompt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.product_category, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		if (getArguments() != null) {
			if (getArguments().containsKey(
					"veltatia.salewell.pages.ProductCategory.args_id")) {
				mId = getArguments()
						.getIntArray(
								"veltatia.salewell.pages.ProductCategory.args_id");
				// The current parent is the deepest id; for a path {5, 12} the parent is 12.
				mParentid = (mId != null && mId.length > 0) ? mId[mId.length-1] : 0;
			}

			if (getArguments().containsKey(
					"veltatia.salewell.pages.ProductCategory.args_name")) {
				mName = getArguments()
						.getStringArray(
								"veltatia.salewell.pages.ProductCategory.args_name");
			}
		}

		// Without a parent there is nothing to list, so navigation returns to the previous tier.
		// Setup below still runs afterwards.
		if (mParentid <= 0) {
			ProductCategory.goinCategory(getActivity(), getBackIds(), 1, 0,
					getBackNames());
		}

		initView();
		showProgress();
		setQueryCategoryDelayMessage();
	}

	private void initView() {
		vExample = (Button) getActivity().findViewById(
				R.id.productAdd_example);
		vCategoryOne = (LinearLayout) getActivity().findViewById(
				R.id.productCategory_one);
		vCategoryTwo = (LinearLayout) getActivity().findViewById(
				R.id.productCategory_two);
		vCategoryNameOne = (TextView) getActivity().findViewById(
				R.id.productCategory_name_one);
		vCategoryNews = (TextView) getActivity()
				.findViewById(R.id.productCategory_news);
		vCategory = (EditText) getActivity()
				.findViewById(R.id.productCategory_name);
		vNew = (Button) getActivity().findViewById(R.id.productCategory_new);
		vPass = (Button) getActivity()
				.findViewById(R.id.productCategory_pass);
		vBack = (Button) getActivity()
				.findViewById(R.id.productCategory_back);
		vList = (ListView) getActivity().findViewById(
				R.id.productCategory_list);

		// This fragment reuses the shared category layout, so the views that do not belong to this
		// tier are hidden and the texts are switched to the second-tier strings.
		vCategoryNameOne.setText((mName != null && mName.length > 0) ? mName[0]
				: "");
		vExample.setVisibility(View.GONE);
		vCategoryOne.setVisibility(View.VISIBLE);
		vCategoryTwo.setVisibility(View.GONE);
		vPass.setVisibility(View.GONE);
		vBack.setVisibility(View.VISIBLE);
		vCategoryNews.setText(getResources().getString(
				R.string.productCategory_new_two));
		vCategory.setHint(getResources().getString(
				R.string.productCategory_hint_two));

		vNew.setOnClickListener(new Clicks());
		vBack.setOnClickListener(new Clicks());
	}

	private void removeDelayMessage(int what) {
		if (mDelay != null && mDelay.hasMessages(what)) {
			mDelay.removeMessages(what);
		}
	}

	/**
	 * Removing any pending message with the same code first means repeated calls within the delay
	 * collapse into one query.
	 */
	private void setDelayMessage(int what, int time) {
		if (mDelay != null) {
			removeDelayMessage(what);
			mDelay.sendEmptyMessageDelayed(what, time);
		}
	}

	private void setQueryCategoryDelayMessage() {
		setDelayMessage(DELAYRUN_WHAT_CATEGORY, DELAYRUN_TIME_DEFAULT);
	}

	/**
	 * A message can still arrive after destroy(); isDestroy is what stops the query.
	 */
	Handler mDelay = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!isDestroy) {
				switch (msg.what) {
				case DELAYRUN_WHAT_CATEGORY:
					new asyncTask().execute(ASYNCTASK_KEY_CATEGORY);
					break;
				}
			}
		}
	};

	private void showProgress() {
	}

	private void hideProgress() {
	}

	/**
	 * Each database operation opens its own helper and must pass it to dbDestory when done.
	 */
	private DatabaseHelper getDh() {
		return new DatabaseHelper(getActivity());
	}

	/**
	 * Closes the database handle first and then the helper itself.
	 */
	private void dbDestory(DatabaseHelper dh) {
		dh.getDb().close();
		dh.close();
	}

	private void showTips(String mesg) {
		mToast = new LSToast(getActivity(), mesg, 0);
	}

	private void removeLoading() {
		if (mLoading != null && (mLoading instanceof Loading)) {
			mLoading.dismiss();
			mLoading = null;
		}
	}

	private String getCategoryName() {
		return vCategory.getText().toString().trim();
	}

	/**
	 * Drops the last element of the id path to go up one level, for example {5, 12} becomes {5}. A
	 * null or empty path gives an empty array.
	 */
	private int[] getBackIds() {
		int[] newIds = null;
		if (mId == null || mId.length == 0) {
			newIds = new int[0];
		} else {
			newIds = new int[mId.length - 1];

			for (int i = 0; i < mId.length; i++) {
				if (mId.length - 1 > i) {
					newIds[i] = mId[i];
				}
			}
		}

		return newIds;
	}

	/**
	 * Drops the last name to go up one level, in the same way as getBackIds.
	 */
	private String[] getBackNames() {
		String[] newNames = null;
		if (mName == null || mName.length == 0) {
			newNames = new String[0];
		} else {
			newNames = new String[mName.length - 1];

			for (int i = 0; i < mName.length; i++) {
				if (mName.length - 1 > i) {
					newNames[i] = mName[i];
				}
			}
		}

		return newNames;
	}

	/**
	 * Appends id to the current path to go one level deeper, for example {5} with 12 gives {5,
	 * 12}. A null path gives {12}.
	 */
	private int[] getNextIds(final int id) {
		int len = (mId != null && mId.length > 0) ? mId.length : 0;
		int[] newIds = new int[len + 1];

		if (mId != null && mId.length > 0) {
			for (int i = 0; i < mId.length; i++) {
				newIds[i] = mId[i];
			}
		}

		newIds[len] = id;
		return newIds;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Each click first dismisses any open Loading and hides the soft keyboard.
	 */
	private class Clicks implements View.OnClickListener {
		public void onClick(View v) {
			if (!isDestroy) {
				removeLoading();
				closeShoftInputMode();

				switch (v.getId()) {
				case R.id.productCategory_new:
					String category = getCategoryName();
					String mesg = "";

					// An empty name or one rejected by ValidData.validIndectChar only shows a
					// message, and nothing is written.
					if (category.equals("")) {
						mesg = "新增失败，请输入类别名称。";
					} else if (!ValidData.validIndectChar(category)) {
						mesg = "新增失败，请输入合法的类别名称。";
					}

					if (!mesg.equals("")) {
						mPrompt = new Prompt(getActivity(), vNew)
								.setSureButton(
										getResources()
												.getString(R.string.confirm),
										null)
								.setText(mesg)
								.show();
					} else {
						// The insert runs only after the user confirms, with a Loading view kept
						// until onPostExecute removes it.
						mPrompt = new Prompt(getActivity(), vNew).setSureButton(
								getResources().getString(R.string.confirm),
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										mLoading = new Loading(getActivity(),
												vNew);
										mLoading.setText("正在新增");
										mLoading.show();

										new asyncTask()
												.execute(ASYNCTASK_KEY_NEW);
									}
								}).setCloseButton(
								getResources().getString(R.string.cancel), null)
								.setText(
										getResources().getString(
												R.string.productCategory_new_confirm))
								.show();
					}
					break;
				// Goes back to the first tier with the last id and name removed from the path.
				case R.id.productCategory_back:
					ProductCategory.goinCategory(getActivity(), getBackIds(),
							1, 0, getBackNames());
					break;
				}
			}
		}
	}

	public class ListAdapter extends BaseAdapter {

		private Context mContext;
		private LayoutInflater mInflater;

		public ListAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			// Row count follows mCategory, which destroy() can set to null.
			return (mCategory != null) ? mCategory.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (!isDestroy && mCategory != null) {
				ViewHolder holder;

				if (convertView == null) {
					holder = new ViewHolder();
					convertView = mInflater.inflate(
							R.layout.product_category_item, null);
					holder.vCategory = (TextView) convertView
							.findViewById(R.id.productCategory_item_name);
					holder.vGoin = (ImageView) convertView
							.findViewById(R.id.productCategory_item_goin);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				// Rows read pt_id and pt_name from the queried ContentValues. The name gets + ""
				// so a null column shows as the text "null" and is not passed on as null.
				final int id = mCategory.get(position).getAsInteger("pt_id");
				final String name = mCategory.get(position).getAsString(
						"pt_name")
						+ "";

				holder.vCategory.setText(name);
				holder.vGoin.setVisibility(View.VISIBLE);

				LinearLayout layout = (LinearLayout) holder.vCategory
						.getParent();
				// The category id is stored as the row layout's view id, and both listeners read
				// it back from the clicked view.
				layout.setId(id);
				layout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						int tid = Integer.valueOf(v.getId());
						String s = mName != null && mName.length > 0 ? mName[0]
								: "";
						// Opens the next tier below this category, with the path extended by this
						// id and names made of the top-level name and this row's name.
						ProductCategory.goinCategory(getActivity(),
								getNextIds(tid), 1, 2, new String[] { s, name });
					}
				});

				layout.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						final int tid = Integer.valueOf(v.getId());
						String deleteStr = getResources().getString(
								R.string.productCategory_delete);
						// The "*" in the delete message string is replaced with the category name.
						deleteStr = deleteStr.replace("*", name);

						mPrompt = new Prompt(getActivity(), vNew).setSureButton(
								getResources().getString(R.string.confirm),
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										mLoading = new Loading(getActivity(),
												vNew);
										mLoading.setText("正在删除");
										mLoading.show();

										// The category id goes as the second task parameter. The
										// delete branch fails without it.
										new asyncTask()
												.execute(ASYNCTASK_KEY_DELETE,
														tid);
									}
								}).setCloseButton(
								getResources().getString(R.string.cancel), null)
								.setText(deleteStr).show();
						// Returning true consumes the long press, so the row's click handler does
						// not also run.
						return true;
					}
				});
			}
			return convertView;
		}

		public final class ViewHolder {
			public TextView vCategory;
			public ImageView vGoin;
		}
	}

	/**
	 * The adapter is created once and reused; a rebuilt list view is given it again.
	 */
	private void setListAdapter() {
		// The adapter is created once and reused.
		if (mAdater == null) {
			mAdater = new ListAdapter(getActivity());
		}
		if (vList.getAdapter() != mAdater) {
			vList.setAdapter(mAdater);
		}
	}

	private void notifyProductChange() {
		if (!isDestroy) {
			setListAdapter();
			mAdater.notifyDataSetChanged();
		}
	}

	/**
	 * Runs on the background thread. The result is kept in mQueried until onPostExecute moves it
	 * into mCategory.
	 */
	private void queryCategory() {
		DatabaseHelper dh = getDh();

		mQueried = ProductType.queryLevelByParentId(dh.getDb(), mParentid);
		dbDestory(dh);
	}

	private Boolean validCategory() {
		return validCategory(getCategoryName());
	}

	/**
	 * Returns true when a category with this name already exists under mParentid, so a true result
	 * means the insert must be refused.
	 */
	private Boolean validCategory(String category) {
		DatabaseHelper dh = getDh();

		List<ContentValues> categorys = ProductType.queryByName(dh.getDb(),
				category, mParentid, 1);
		dbDestory(dh);

		return (categorys == null || categorys.size() <= 0) ? false : true;
	}

	private Boolean insertCategory() {
		return insertCategory(getCategoryName());
	}

	/**
	 * The new row has the current parent as pt_parentid and a fixed pt_level of 1. Its merchant,
	 * store and operator come from the login info.
	 */
	private Boolean insertCategory(String category) {
		DatabaseHelper dh = getDh();
		ContentValues insert = ProductType.getInsertColumn();
		Bundle loginInfo = UserAuth.getLoginInfo();

		insert.put("pt_merchantid", loginInfo.getInt("merchantid"));
		insert.put("pt_storeid", loginInfo.getInt("storeid"));
		insert.put("pt_operuser", loginInfo.getString("user"));
		insert.put("pt_parentid", mParentid);
		insert.put("pt_level", 1);
		insert.put("pt_name", category + "");

		Boolean insertRes = ProductType.insert(dh.getDb(), insert);
		dbDestory(dh);

		return insertRes;
	}

	/**
	 * Moves product details whose pd_prodtype is in the comma-separated ids onto category id.
	 */
	private void updateToParent(int id, String ids){
		ContentValues values = new ContentValues();
		
		values.put("pd_prodtype", id);
		
		DatabaseHelper dh = getDh();
		ProductDetail.updateInIds(dh.getDb(), values, ids);
		dbDestory(dh);
	}
	
	private Boolean deleteCategory(int id) {
		DatabaseHelper dh = getDh();

		// Builds the id list from the deleted category plus whatever ProductCategory.queryIds
		// returns for it, then cuts the last character. For an empty result, "7," becomes "7".
		String ids = id + ","
				+ ProductCategory.queryIds(dh.getDb(), id);
		Boolean result = ProductType.delete(dh.getDb(), ids.substring(0,
				ids.length() - 1));

		dbDestory(dh);

		// After a successful delete, products in the removed categories are reassigned to the
		// current parent.
		if(result && mParentid > 0){
			updateToParent(mParentid, ids.substring(0, ids.length() - 1));
		}
		
		return result;
	}

	private class asyncTask extends AsyncTask<Integer, Integer, Bundle> {
		@Override
		protected Bundle doInBackground(Integer... params) {
			// "result" starts true, so only the delete branch can report failure. If isDestroy is
			// already set, no "what" is written and onPostExecute matches no branch.
			Bundle bundle = new Bundle();
			bundle.putBoolean("result", true);

			if (!isDestroy) {
				switch (params[0]) {
				case ASYNCTASK_KEY_CATEGORY:
					bundle.putInt("what", ASYNCTASK_KEY_CATEGORY);
					queryCategory();
					break;
				case ASYNCTASK_KEY_NEW:
					bundle.putInt("what", ASYNCTASK_KEY_NEW);
					if (!validCategory()) {
						// The code is 1 when the insert succeeds, 0 when it fails, and -1 when the
						// name already exists.
						bundle.putInt("code", insertCategory() ? 1 : 0);
					} else {
						bundle.putInt("code", -1);
					}
					break;
				case ASYNCTASK_KEY_DELETE:
					bundle.putInt("what", ASYNCTASK_KEY_DELETE);

					// A delete with no id parameter is reported as a failure and not run.
					if (params.length < 2) {
						bundle.putBoolean("result", false);
					} else {
						bundle.putBoolean("result",
								deleteCategory(params[1]));
					}
					break;
				}
			}

			return bundle;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Bundle res) {
			if (!isDestroy) {
				// 去除重复数据等待
				removeLoading();
				hideProgress();

				// 处理数据
				int what = -1;
				int code = 0;
				Boolean result = false;

				if (res.containsKey("what")) {
					what = res.getInt("what");
				}
				if (res.containsKey("result")) {
					result = res.getBoolean("result");
				}

				switch (what) {
				case ASYNCTASK_KEY_CATEGORY:
					// The freshly queried list replaces the adapter data. The adapter is notified
					// only when the query returned a list.
					mCategory = mQueried;
					if (mCategory != null && mCategory instanceof List) {
						notifyProductChange();
					}
					break;
				case ASYNCTASK_KEY_NEW:
					if (res.containsKey("code")) {
						code = res.getInt("code");
					}

					// On success another query is queued to show the new row, and the input field
					// is cleared.
					if (code == 1) {
						new asyncTask().execute(ASYNCTASK_KEY_CATEGORY);
						showTips("新增类别成功");
						vCategory.setText("");
					} else {
						String mesg = "";

						// Code -1 means a duplicate name. Any other code, including 0, gets the
						// generic failure message.
						if (code == -1) {
							mesg = "新增失败，类别已经存在。";
						} else {
							mesg = "新增失败";
						}

						if (!mesg.equals("")) {
							mPrompt = new Prompt(getActivity(), vNew)
									.setSureButton(
											getResources().getString(
													R.string.confirm), null)
									.setText(mesg).show();
						}
					}
					break;
				case ASYNCTASK_KEY_DELETE:
					if (!result) {
						mPrompt = new Prompt(getActivity(), vNew)
								.setSureButton(
										getResources()
												.getString(R.string.confirm),
										null).setText("删除类别失败").show();
					} else {
						// A successful delete queues a fresh query so the removed rows disappear.
						new asyncTask().execute(ASYNCTASK_KEY_CATEGORY);
						showTips("删除类别成功");
					}
					break;
				}
			}
		}
	}

	private void closeShoftInputMode() {

		// The keyboard is hidden on the UI thread, and only when some view currently has focus and
		// the input method is active.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);

				if ((getActivity().getCurrentFocus() instanceof View)
						&& inputMethodManager.isActive()) {
					inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus()
							.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});

	}

	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
	}

	/**
	 * isDestroy is set before the pending query is removed and the list released, so callbacks
	 * still in flight see it and stop.
	 */
	private void destroy() {
		// Any open prompt and toast are closed, and any loading view is removed, before the flag
		// is set.
		if (mPrompt != null) {
			mPrompt.dismiss();
		}

		if (mToast != null) {
			mToast.cancel();
		}

		removeLoading();

		isDestroy = true;
		removeDelayMessage(DELAYRUN_WHAT_CATEGORY);

		// Only a non-empty list is cleared and set to null, so an empty list stays in place.
		if (mCategory != null && mCategory.size() > 0) {
			mCategory.clear();
			mCategory = null;
		}
	}

	@Override
	public void onDestroyView() {
		// Cleanup runs before the view hierarchy is torn down.
		destroy();
		super.onDestroyView();
		System.gc();
	}

}
