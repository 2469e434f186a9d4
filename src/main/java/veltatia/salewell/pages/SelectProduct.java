/*
 * Lets the user pick one product from a local database list and hands its name, code and serial
 * back to the caller. Typing in the search box schedules a delayed query through mDelay: a fuzzy
 * query for non-empty text, or the full list for empty text. The search button runs a list query
 * at once. Each query runs in ThreadTask on a background thread and writes into mQueryResult under
 * mQueryLock; the result replaces mList on the UI thread only if mQuerySeq shows it is still the
 * newest. The chosen row position is kept as the ListView tag, and confirm reads it to build the
 * result Bundle.
 */
package veltatia.salewell.pages;

import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.lib.PageFunction;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.sql.ProductDetail;

public class SelectProduct extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {
	public final static String TAG = "SelectProduct";
	public static int PAGE_WIDTH = 615;

	/**
	 * Keys of the result Bundle built by confirm; POSITION and REQID are copied through from this
	 * fragment's own arguments when present.
	 */
	public final static String PARAMS_NAME = "veltatia.salewell.pages.SelectProduct.NAME";
	public final static String PARAMS_CODE = "veltatia.salewell.pages.SelectProduct.CODE";
	public final static String PARAMS_SN = "veltatia.salewell.pages.SelectProduct.SN";
	public final static String PARAMS_POSITION = "veltatia.salewell.pages.SelectProduct.POSITION";
	public final static String PARAMS_REQID = "veltatia.salewell.pages.SelectProduct.REQID";

	/**
	 * Message what codes for mDelay; each one starts a ThreadTask with the matching query key.
	 */
	private final static int DELAYRUN_WHAT_LIST = 1; // 延时查询列表
	private final static int DELAYRUN_WHAT_LIKE = 2; // 延时模糊查询

	private final static int ASYNCTASK_KEY_GETLIST = 1; // 查询商品列表
	private final static int ASYNCTASK_KEY_LIKE = 2; // 模糊查询

	private RelativeLayout lProgress; // 等待
	private ListView vList;
	private EditText vSearch; // 搜索商品
	private Button vSearchBtn; // 搜索确认
	private ListAdapter mAdater; // 列表适配器
	private List<ContentValues> mList;
	private List<ContentValues> mQueryResult; // 查询结果，仅在mQueryLock内使用
	/**
	 * Held by the background query so two overlapping ThreadTasks never write mQueryResult at the
	 * same time.
	 */
	private final Object mQueryLock = new Object();
	private int mQuerySeq; // 最新查询序号，仅在UI线程中使用

	/**
	 * 事件运行
	 */
	private void initDelay() {
		// A Handler built with no arguments uses the current thread's Looper, so this must run on
		// the UI thread; the isDestroy check drops messages that arrive after onDestroy.
		mDelay = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (!isDestroy) {
					switch (msg.what) {
					case DELAYRUN_WHAT_LIST:
						new ThreadTask(ASYNCTASK_KEY_GETLIST, null);
						break;
					case DELAYRUN_WHAT_LIKE:
						new ThreadTask(ASYNCTASK_KEY_LIKE, null);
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.select_product, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		initDelay();
		initView();
		// The progress panel hides the list until the first query result is applied in ThreadTask.
		showProgress();
		setGetListDelayMessage();
	}

	/**
	 * 初始化组件
	 */
	private void initView() {
		lProgress = (RelativeLayout) getActivity().findViewById(R.id.selectProduct_progress);
		vList = (ListView) getActivity().findViewById(R.id.selectProduct_list);
		vSearch = (EditText) getActivity().findViewById(R.id.selectProduct_search);
		vSearchBtn = (Button) getActivity().findViewById(R.id.selectProduct_search_btn);
		// A click queries at once with the current text, skipping the 500 ms delay, and does not
		// cancel a delayed message already pending.
		vSearchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ThreadTask(ASYNCTASK_KEY_GETLIST, null);
			}
		});
		setSearchBtnEnabled(false);
		addTextWatcher();
		onTitle();
	}

	/**
	 * 设置查询按钮的样式
	 * 
	 * @param valid
	 */
	private void setSearchBtnEnabled(Boolean valid) {
		// The button tag remembers the last state applied, so the enabled flag and colours are
		// reset only when the state changes; a null tag means nothing has been applied yet.
		if (vSearchBtn.getTag() == null || (Boolean) vSearchBtn.getTag() != valid) {
			if (valid) {
				vSearchBtn.setEnabled(true);
				vSearchBtn.setBackgroundResource(R.drawable.button_orange_xml);
				vSearchBtn.setTextColor(getResources().getColor(R.color.white));
			} else {
				vSearchBtn.setEnabled(false);
				vSearchBtn.setBackgroundResource(R.drawable.button_dark_background_xml);
				vSearchBtn.setTextColor(getResources().getColor(R.color.col_btn_dark_text));
			}
			vSearchBtn.setTag(valid);
		}
	}

	/**
	 * 加监听
	 */
	private void addTextWatcher() {
		if (!isDestroy) {
			vSearch.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Each change cancels the pending fuzzy query, so only the last change within
					// 500 ms starts one.
					removeLikeListDelayMessage();
					final String prod = s + ""; // 当前值
					if (prod.trim().length() > 0) { // 有SKU值时，查询按钮可用
						setSearchBtnEnabled(true);
					} else { // 无sku值时，查询按钮不可用，并显示所有
						setSearchBtnEnabled(false);
					}
					String dest = prod.trim() + "";
					dest = dest.replace("\n", "").replace("\r", ""); // 替换换行与回车符号
					// Text that differs from its trimmed, newline-free form is treated as scanner
					// input. For example, "6901234\n" gives dest "6901234", which goes through
					// getAllBarcode and is written back. setText fires this listener again with
					// the new text, and selectAll lets the next scan replace it.
					if (!dest.isEmpty() && !prod.equals(dest)) { // 扫描后判断是不是条形码
						// 条码判断，转换数据
						dest = PageFunction.getAllBarcode(dest);
						vSearch.setText(dest);
						Selection.selectAll(vSearch.getText());
					} else if (!dest.isEmpty()) { // 扫描值
						// Text that needs no cleanup schedules the fuzzy query.
						setLikeListDelayMessage();
					} else { // 点击清空值或其他操作
						// Whitespace-only text also lands here, because it trims to empty.
						setGetListDelayMessage();
					}
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void afterTextChanged(Editable s) {
				}
			});
		}
	}

	/**
	 * 运行查询方法
	 */
	protected void setGetListDelayMessage() {
		setDelayMessage(DELAYRUN_WHAT_LIST, 500);
	}

	/**
	 * 取消查询方法
	 */
	protected void removeGetListDelayMessage() {
		removeDelayMessage(DELAYRUN_WHAT_LIST);
	}

	/**
	 * 运行查询方法
	 */
	protected void setLikeListDelayMessage() {
		setDelayMessage(DELAYRUN_WHAT_LIKE, 500);
	}

	/**
	 * 取消查询方法
	 */
	protected void removeLikeListDelayMessage() {
		removeDelayMessage(DELAYRUN_WHAT_LIKE);
	}

	/**
	 * 显示进度条
	 */
	private void showProgress() {
		lProgress.setVisibility(View.VISIBLE);
		vList.setVisibility(View.GONE);
	}

	/**
	 * 隐藏进度条
	 */
	private void hideProgress() {
		lProgress.setVisibility(View.GONE);
		vList.setVisibility(View.VISIBLE);
	}

	/**
	 * 准备列表数据
	 */
	private void setListAdapter() {
		// The adapter reads mList directly, so once it exists a refresh only needs
		// notifyDataSetChanged; the first call creates it and binds it to the ListView.
		if (!isDestroy) {
			if (mAdater == null) {
				mAdater = new ListAdapter(getActivity());
				vList.setAdapter(mAdater);
			} else {
				mAdater.notifyDataSetChanged();
			}
		}
	}

	/**
	 * 查询列表
	 */
	private void queryList() {
		// Runs on the ThreadTask worker thread while mQueryLock is held, and reports through
		// mQueryResult instead of a return value. Empty text loads the simple full list; any other
		// text goes to queryTwo.
		DatabaseHelper dh = getDh();
		String product = vSearch.getText().toString().trim();
		if (product.equals("")) {
			mQueryResult = ProductDetail.querySimpleList(dh.getDb());
		} else {
			mQueryResult = ProductDetail.queryTwo(dh.getDb(), product);
		}
		// The helper from getDh is released after every query.
		dbDestory(dh);
	}

	/**
	 * 模糊查询
	 */
	private void queryLikeList() {
		DatabaseHelper dh = getDh();
		String product = vSearch.getText().toString().trim();
		// With empty text, the result is left as it was, which holds the current list.
		if (!product.equals("")) {
			mQueryResult = ProductDetail.likeQueryTwo(dh.getDb(), product);
		}
		dbDestory(dh);
	}

	@Override
	public void onDestroy() {
		// Setting the flag first makes pending delay messages, running query threads and posted UI
		// callbacks all stop at their isDestroy checks.
		isDestroy = true;
		if (mList != null) {
			mList.clear();
		}
		super.onDestroy();
	}

	@Override
	public void onBackClick() {
		if (!isDestroy) {
			closeShoftInputMode();
			String backClass = null; // 如果带参数
			if (getArguments() != null && getArguments().containsKey("veltatia.salewell.pages.WindowActivity.CLASS_KEY")) {
				backClass = getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY");
			}
			// Without a CLASS_KEY argument, back finishes the activity with a slide-out animation;
			// otherwise WindowActivity shows the named fragment again.
			if (backClass == null || backClass.equals("")) {
				getActivity().finish(); // 响应返回事件
				getActivity().overridePendingTransition(0, R.anim.goout_right);
			} else {
				Fragment fragment = null;
				fragment = ((WindowActivity) getActivity()).getFragment(backClass);
				((WindowActivity) getActivity()).showFragment(fragment, true,
						getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
			}
		}
	}

	/**
	 * 完成操作
	 */
	private void confirm() {
		if (!isDestroy) {
			closeShoftInputMode();
			// The ListView tag holds the selected row position. It is null until a row is tapped,
			// and ThreadTask resets it whenever a query replaces mList.
			if (vList.getTag() == null) {
				mPrompt = new Prompt(getActivity(), vList).setSureButton(getResources().getString(R.string.close), null)
						.setText("请先选择商品").show();
			} else {
				int position = (Integer) vList.getTag();
				// The size check rejects a position that no longer fits the current list.
				if (mList != null && mList.size() > position) {
					String backClass = null; // 如果带参数
					if (getArguments() != null
							&& getArguments().containsKey("veltatia.salewell.pages.WindowActivity.CLASS_KEY")) {
						backClass = getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY");
					}
					Bundle args = new Bundle();
					// Appending "" stores a missing column as the text "null" rather than as a
					// null string.
					args.putString(PARAMS_NAME, mList.get(position).getAsString("pd_prodname") + "");
					args.putString(PARAMS_CODE, mList.get(position).getAsString("pd_prodcode") + "");
					args.putString(PARAMS_SN, mList.get(position).getAsString("pd_prodsn") + "");
					if (getArguments().containsKey(PARAMS_POSITION)) {
						args.putInt(PARAMS_POSITION, getArguments().getInt(PARAMS_POSITION));
					}
					if (getArguments().containsKey(PARAMS_REQID)) {
						args.putString(PARAMS_REQID, getArguments().getString(PARAMS_REQID));
					}
					// With no CLASS_KEY, the result goes back through setResult under the "bundle"
					// extra. Otherwise the target fragment gets the values through setResults
					// before it is shown.
					if (backClass == null || backClass.equals("")) {
						Intent intent = new Intent();
						intent.putExtra("bundle", args);
						getActivity().setResult(getActivity().RESULT_OK, intent); // 设置返回结果
						getActivity().finish(); // 响应返回事件
						getActivity().overridePendingTransition(0, R.anim.goout_right);
					} else {
						Fragment fragment = null;
						fragment = ((WindowActivity) getActivity()).getFragment(backClass);
						args.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY",
								getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
						((WindowFrameTop.OnWindowFrameTopActionListener) fragment).setResults(args);

						((WindowActivity) getActivity()).showFragment(fragment, true,
								getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
					}
				}
			}
		}
	}

	/**
	 * The confirm and finish actions of the top frame both select the product the same way.
	 */
	@Override
	public void onConfirmClick() {
		confirm();
	}

	@Override
	public void onFinishClick() {
		confirm();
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
		if (!isDestroy) {
			TextView vTitleCenter = (TextView) getActivity().findViewById(R.id.windowTop_center);
			vTitleCenter.setText(getResources().getString(R.string.selectProduct_title));
		}
	}

	public class ListAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;

		public ListAdapter(Context context) {
			this.mContext = context;
			this.mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			// The row count follows mList, which a finished query replaces, so
			// notifyDataSetChanged is enough to show new results.
			return mList != null ? mList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		public final class ViewHolder {
			public RadioButton vRadio;
			public TextView vName;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (!isDestroy && mList != null) {
				final ViewHolder holder;
				// Recycled rows reuse the ViewHolder stored in their tag, which saves the
				// findViewById calls.
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.select_product_item, null);
					holder.vRadio = (RadioButton) convertView.findViewById(R.id.selectProductItem_radio);
					holder.vName = (TextView) convertView.findViewById(R.id.selectProductItem_name);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				ContentValues cv = mList.get(position);
				holder.vName.setText(cv.getAsString("pd_prodname") + "");
				// The radio is set on every bind, not only on inflate, because a recycled row may
				// still show the check of another position.
				if (vList.getTag() != null && (int) vList.getTag() == position) {
					holder.vRadio.setChecked(true);
				} else {
					holder.vRadio.setChecked(false);
				}
				LinearLayout layout = (LinearLayout) holder.vName.getParent();
				// Tapping the row's parent layout stores its position as the selection and redraws
				// all rows, so only one radio stays checked.
				layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						vList.setTag(position);
						// 刷新
						setListAdapter();
					}
				});
			}
			return convertView;
		}

	}

	/**
	 * Creating a ThreadTask starts the query; nothing needs to be called on it afterwards.
	 */
	private class ThreadTask {
		public ThreadTask(int what, Bundle params) {
			if (!isDestroy) {
				// The sequence number and the list snapshot are taken on the UI thread before the
				// worker starts. For example, a fuzzy query gets seq 3, the user clears the box,
				// and a list query gets seq 4. If seq 3 finishes last, 3 != 4 and its result is
				// dropped.
				final int seq = ++mQuerySeq;
				final List<ContentValues> current = mList;
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (!isDestroy) {
							final ResultClass rc = new ResultClass();
							rc.result = true;
							rc.mesg = null;
							final List<ContentValues> list;
							synchronized (mQueryLock) {
								// Seeding mQueryResult with the list shown when the task began
								// keeps that list when queryLikeList skips empty text.
								mQueryResult = current;
								switch (what) {
								case ASYNCTASK_KEY_GETLIST:
									queryList();// 查询列表
									break;
								case ASYNCTASK_KEY_LIKE:
									queryLikeList();// 模糊查询
									break;
								}
								// The result is copied to a local before the lock is released,
								// because another task may overwrite mQueryResult right after.
								list = mQueryResult;
							}
							if (!isDestroy) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (!isDestroy && seq == mQuerySeq) {
											// A new list makes the old selection position
											// meaningless, so the selection is cleared together
											// with the swap.
											vList.setTag(null);
											mList = list;
											runOnUiThread(what, rc);
										}
									}
								});
							}
						}
					}
				}).start();
			}
		}

		/**
		 * Called already on the UI thread, this posts one more runnable, so the progress and
		 * adapter updates run in a later UI message after mList is set.
		 */
		private void runOnUiThread(final int what, final ResultClass rc) {
			if (!isDestroy) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!isDestroy) {
							removeLoading();
							hideProgress();
							switch (what) {
							case ASYNCTASK_KEY_GETLIST:
								// An empty result shows a tip and still refreshes the adapter, so
								// the old rows disappear.
								if (mList == null || mList.size() <= 0) {
									showTips("没有商品");
								}
								setListAdapter();// 刷新列表
								break;
							case ASYNCTASK_KEY_LIKE:
								if (mList == null || mList.size() <= 0) {
									showTips("没有搜索到商品");
								}
								setListAdapter();// 刷新列表
								break;
							}
						}
					}
				});
			}
		}

	}

}
