/*
 * Shows a fixed list of warehouses as single-choice radio rows and hands the chosen one back to
 * the caller. When the activity is created, the fragment shows a progress panel and posts a
 * delayed list message. The handler then builds the list on a worker thread. Back on the UI
 * thread, it hides the progress panel and binds the adapter. The chosen row position is kept as
 * the list view's tag, and the finish click turns that position into a result. Every step checks
 * isDestroy, so work that arrives after onDestroy does not touch views.
 */
package veltatia.salewell.pages;

import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.lib.Prompt;

/**
 * 仓库
 *
 */
public class SelectWarehouse extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener{
	public static final String PARAMS_KEY = "veltatia.salewell.pages.SelectWarehouse.KEY";
	public static final String PARAMS_NAME = "veltatia.salewell.pages.SelectWarehouse.NAME";
	/**
	 * Argument key; only an explicit false value hides the return warehouse (id 3), while a
	 * missing key or missing arguments shows all entries.
	 */
	public static final String PARAMS_SHOW_RETURN = "veltatia.salewell.pages.SelectWarehouse.SHOW_RETURN";
	public static final String TAG = "SelectWarehouse";
	private static final int DELAYRUN_WHAT_LIST = 1;
	/**
	 * Parallel to mListId: entry i here is named by mListName[i] and identified by mListId[i], and
	 * each static helper checks the other array's length before pairing them.
	 */
	private static String[] mListName = {"后台库存仓","前台销售仓","退换货仓"};
	private static Integer[] mListId = {1,2,3};
	public static int PAGE_WIDTH = 615;

	private RelativeLayout lProgress;
	private ListView vList;
	private ListAdapter mAdater;
	private List<ContentValues> mList;
	
	private void initDelay(){
		// Messages are ignored once isDestroy is set, so a delayed list message that fires after
		// onDestroy starts no query.
		mDelay = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(!isDestroy) {
					Log.d(TAG, "what = "+msg.what);
					switch(msg.what){
					case DELAYRUN_WHAT_LIST:
						queryList();
						break;
					default:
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
		return inflater.inflate(R.layout.list, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		// initDelay must run before setGetListDelayMessage so the handler exists, and initView
		// must run before showProgress, which uses lProgress and vList.
		initDelay();
		initView();
		showProgress();
		setGetListDelayMessage();
	}
	
	private void initView(){
		lProgress = (RelativeLayout)getActivity().findViewById(R.id.list_progress);
		vList = (ListView)getActivity().findViewById(R.id.list_list);
		onTitle();
	}
	
	protected void setGetListDelayMessage(){
		// Waits 500 ms before the list query runs.
		setDelayMessage(DELAYRUN_WHAT_LIST, 500);
	}
	
	protected void removeGetListMenuDelayMessage(){
		removeDelayMessage(DELAYRUN_WHAT_LIST);
	}

	private void showProgress(){
		lProgress.setVisibility(View.VISIBLE);
		vList.setVisibility(View.GONE);
	}
	
	private void hideProgress(){
		lProgress.setVisibility(View.GONE);
		vList.setVisibility(View.VISIBLE);
	}
	
	private void setListAdapter(){
		if(!isDestroy) {
			// The first call creates and binds the adapter; later calls only refresh it, which is
			// how a row click redraws every radio state.
			if(mAdater == null){
				mAdater = new ListAdapter(getActivity());
				vList.setAdapter(mAdater);
			}else{
				mAdater.notifyDataSetChanged();
			}
		}
	}
	
	private void queryList(){
		if(!isDestroy) {
			// mList is assigned on this worker thread and later read by the adapter on the UI
			// thread once the posted runnable binds it.
			new Thread(new Runnable(){
				@Override
				public void run() {
					//仓库
					if(getArguments() != null && getArguments().containsKey(PARAMS_SHOW_RETURN) && !getArguments().getBoolean(PARAMS_SHOW_RETURN)) {
						mList = getWarehouse(false);
					}else{
						mList = getWarehouse(true);
					}
					// isDestroy is checked again here and inside the posted runnable, because the
					// fragment may be destroyed while the thread runs or before the runnable
					// executes.
					if(!isDestroy) {
						getActivity().runOnUiThread(new Runnable(){
							@Override
							public void run() {
								if(!isDestroy) {
									hideProgress();
									setListAdapter();
								}
							}
						});
					}
				}
			}).start();
		}
	}
	
	/**
	 * 取得仓库列表
	 * @param isReturn 是否显示退换货仓
	 */
	public static List<ContentValues> getWarehouse(Boolean isReturn) {
		List<ContentValues> list = new ArrayList<ContentValues>();
		for(int i=0; i<mListName.length; i++){
			// With isReturn false, only ids 1 and 2 are added; with true, all three are added, in
			// array order.
			if(mListId.length > i && (isReturn || mListId[i] != 3)){
				ContentValues cv = new ContentValues();
				cv.put("name", mListName[i]);
				cv.put("key", mListId[i]);
				list.add(cv);
			}
		}
		return list;
	}
	
	/**
	 * 取得仓库名称
	 */
	public static String getWareHouseName(int key) {
		// Returns null for a key with no entry, e.g. 4.
		for(int i=0; i<mListId.length; i++){
			if(key == mListId[i] && mListName.length > i){
				return mListName[i];
			}
		}
		return null;
	}
	
	/**
	 * 取得仓库id
	 */
	public static int getWareHouseKey(String name) {
		// Returns -1 when no name matches; a null name throws NullPointerException because equals
		// is called on it.
		for(int i=0; i<mListName.length; i++){
			if(name.equals(mListName[i]) && mListId.length > i){
				return mListId[i];
			}
		}
		return -1;
	}
	
	@Override
	public void onDestroy() {
		isDestroy = true;
		super.onDestroy();
	}

	//-----------------
	//接口重载
	//-----------------
	@Override
	public void onBackClick() {
		Log.d(TAG, "onBackClick");
		if(!isDestroy) {
			closeShoftInputMode();
			String backClass = null;
			if(getArguments()!=null && getArguments().containsKey("veltatia.salewell.pages.WindowActivity.CLASS_KEY")) {
				backClass = getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY");
			}
			// With no back class named in the arguments, the activity closes with the slide-out
			// animation; otherwise the named fragment is shown again using the replace key from
			// the arguments.
			if(backClass == null || backClass.equals("")) {
				getActivity().finish();
				getActivity().overridePendingTransition(0, R.anim.goout_right);
			}else{
				Fragment fragment = ((WindowActivity)getActivity()).getFragment(backClass);
				((WindowActivity)getActivity()).showFragment(fragment,Boolean.valueOf(true),getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
			}
		}
	}

	@Override
	public void onConfirmClick() {
	}

	@Override
	public void onFinishClick() {
		if(!isDestroy) {
			closeShoftInputMode();
			// A null tag means no row has been clicked yet, so the user is prompted to choose
			// instead of finishing.
			if(vList.getTag() == null) {
				mPrompt = new Prompt(getActivity(),vList).setSureButton(getResources().getString(R.string.close), null).setText("请先选择仓库").show();
			}else{
				int position = (Integer)vList.getTag();
				// The stored position is used only if it still fits the current list.
				if(mList!=null && mList.size() > position) {
					String backClass = null;
					if(getArguments()!=null && getArguments().containsKey("veltatia.salewell.pages.WindowActivity.CLASS_KEY")) {
						backClass = getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY");
					}
					if(backClass == null || backClass.equals("")) {
						//返回选择结果给调用方
						Bundle res = new Bundle();
						// The caller receives key and name inside a Bundle stored as the intent
						// extra "bundle", with RESULT_OK.
						res.putInt(PARAMS_KEY,mList.get(position).getAsInteger("key"));
						res.putString(PARAMS_NAME,mList.get(position).getAsString("name"));
						Intent intent = new Intent();
						intent.putExtra("bundle",res);
						getActivity().setResult(WindowActivity.RESULT_OK, intent);
						getActivity().finish();
						getActivity().overridePendingTransition(0, R.anim.goout_right);
					}else{
						//将选择结果传回上一个页面
						Fragment fragment = ((WindowActivity)getActivity()).getFragment(backClass);
						// The previous fragment gets the choice through setResults before it is
						// shown, together with the replace key it needs.
						Bundle b = new Bundle();
						b.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
						b.putString(PARAMS_NAME,mList.get(position).getAsString("name"));
						b.putInt(PARAMS_KEY,mList.get(position).getAsInteger("key"));
						((WindowFrameTop.OnWindowFrameTopActionListener)fragment).setResults(b);
						((WindowActivity)getActivity()).showFragment(fragment,Boolean.valueOf(true),getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
					}
				}
			}
		}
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
	
	//-----------------
	//ListAdapter
	//-----------------
	public class ListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private Context mContext;

		public ListAdapter(Context context) {
			this.mContext = context;
			this.mInflater = LayoutInflater.from(this.mContext);
		}

		@Override
		public int getCount() {
			// Reports zero rows while mList is still null, so the list stays empty until the query
			// finishes.
			return mList != null?mList.size():0;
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			if(!isDestroy && mList!=null) {
				ViewHolder holder;
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = this.mInflater.inflate(R.layout.list_item_radio, null);
					holder.vRadio = (RadioButton) convertView.findViewById(R.id.listItemRadio_radio);
					holder.vName = (TextView) convertView.findViewById(R.id.listItemRadio_name);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				
				holder.vName.setText(mList.get(position).getAsString("name"));
				// Only the row whose position equals the tag is checked; since every visible row
				// is redrawn on refresh, the earlier choice is unchecked.
				if(vList.getTag() != null && (Integer)vList.getTag() == position){
					holder.vRadio.setChecked(true);
				}else{
					holder.vRadio.setChecked(false);
				}
				
				// The listener is set on the name's parent layout and rebound on each call, so a
				// recycled row always records its current position.
				LinearLayout layout = (LinearLayout) holder.vName.getParent();
				layout.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View clickedView) {
						// The position is stored on the list view as the single shared selection
						// read by getView and onFinishClick.
						vList.setTag(position);
						setListAdapter();
					}});
			}
			return convertView;
		}
		
		public final class ViewHolder {
			public RadioButton vRadio;
			public TextView vName;
		}
	}

	@Override
	public void onTitle() {
		if(!isDestroy) {
			((TextView)getActivity().findViewById(R.id.windowTop_center)).setText(getResources().getString(R.string.selectWarehouse_title));
		}
	}
}
