/*
 * Shows the third level of a product category picker: it lists the children of the last category
 * chosen earlier and shows the two earlier names above the list. onActivityCreated reads the
 * earlier ids and names from the arguments, builds the views, and posts a delayed message to
 * mDelay. The handler starts asyncTask, whose doInBackground fills mCategory from the database and
 * whose onPostExecute refreshes ListAdapter. The selected row's position is kept in vList's tag,
 * which getFinishIds and getFinishNames read to append the choice before goFinish hands the arrays
 * on. destroy sets isDestroy, which the handler, the task and the adapter check so that late
 * callbacks do nothing.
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.pages.lib.LSToast;
import veltatia.salewell.pages.lib.Loading;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.sql.ProductType;

public class GetCategoryThree extends Fragment implements WindowFrameTop.OnWindowFrameTopActionListener{

	public static final int PAGE_WIDTH = 650;
	
	/**
	 * Selects the category query, both in the task's params and in the "what" entry of the result
	 * bundle.
	 */
	private static final int ASYNCTASK_KEY_CATEGORY  = 0;
	/**
	 * Message code on mDelay that triggers the category query; it shares the value 0 with the task
	 * key, but each is matched in its own switch.
	 */
	private static final int DELAYRUN_WHAT_CATEGORY  = 0;
	
	/**
	 * Delay in milliseconds before the query starts.
	 */
	private static final int DELAYRUN_TIME_DEFAULT   = 100;
	
	/**
	 * Parent id whose child categories are listed; it is the last entry of mId, or 0 when no ids
	 * were passed.
	 */
	private int mParentid = 0;
	/**
	 * Ids chosen on earlier levels, in order. The empty defaults let the length checks below work
	 * when no arguments are given.
	 */
	private int[] mId = new int[0]; 
	private String[] mName = new String[0];
	
	private LinearLayout vCategoryOne;
	private LinearLayout vCategoryTwo;
	private LinearLayout vCategoryThree;
	
	private TextView vCategoryNameOne;
	private TextView vCategoryNameTwo;
	private TextView vCategoryNameThree;
	
	private ListView vList;
	private ListAdapter mAdater;
	
	/**
	 * Rows of the current level, each holding pt_id and pt_name; the background query replaces the
	 * list and destroy clears it.
	 */
	private List<ContentValues> mCategory = new ArrayList<ContentValues>();
	
	private Prompt mPrompt;
	private LSToast mToast;
	
	/**
	 * Set to true in destroy and checked by the handler, the task and the adapter.
	 */
	private Boolean isDestroy = false;
	
	private Loading mLoading = null;
	
	 /**
	  * Created with the fragment, so messages are handled on that thread's looper; a message that
	  * arrives after destroy is dropped by the isDestroy check.
	  */
	 Handler mDelay = new Handler(){
		 public void handleMessage(Message msg) {
			 if(!isDestroy){
				 switch(msg.what){
				 case DELAYRUN_WHAT_CATEGORY:
					 new asyncTask().execute(ASYNCTASK_KEY_CATEGORY);
				 break;
				 }
			 }
		 }
	 };
	 
	 @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    return inflater.inflate(R.layout.get_category, container,false);
	}
	
	/**
	 * Arguments must be read before initView, because the breadcrumb labels and mParentid both
	 * come from them.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		
		if(getArguments() != null){
			if(getArguments().containsKey("veltatia.salewell.pages.ProductCategory.args_id")){
				mId = getArguments().getIntArray("veltatia.salewell.pages.ProductCategory.args_id");
				// For ids {3, 17}, mParentid becomes 17, so the list shows the children of 17; a
				// null or empty array gives 0.
				mParentid = mId != null && mId.length > 0 ? mId[mId.length -1] : 0;
			}
			
			if(getArguments().containsKey("veltatia.salewell.pages.ProductCategory.args_name")){
				mName = getArguments().getStringArray("veltatia.salewell.pages.ProductCategory.args_name");
			}
		}
		
		initView();
		
		showProgress();
		setQueryCategoryDelayMessage();
	}
	
	/**
	 * Views are looked up through the activity rather than this fragment's root. With names
	 * {"Food", "Drinks"}, the first label shows "Food" and the second shows "Drinks"; with only
	 * one name, only the second label is set.
	 */
	private void initView(){
		
		vCategoryOne   = (LinearLayout)getActivity().findViewById(R.id.getCategory_one);
		vCategoryTwo   = (LinearLayout)getActivity().findViewById(R.id.getCategory_two);
		vCategoryThree = (LinearLayout)getActivity().findViewById(R.id.getCategory_three);
		vCategoryNameOne   = (TextView)getActivity().findViewById(R.id.getCategory_name_one);
		vCategoryNameTwo   = (TextView)getActivity().findViewById(R.id.getCategory_name_two);
		vCategoryNameThree = (TextView)getActivity().findViewById(R.id.getCategory_name_three);
		vList          = (ListView)getActivity().findViewById(R.id.getCategory_list);
		
		vCategoryNameOne.setVisibility(View.GONE);
		vCategoryNameTwo.setVisibility(View.GONE);
		vCategoryNameThree.setVisibility(View.GONE);
		vCategoryOne.setVisibility(View.GONE);
		vCategoryTwo.setVisibility(View.GONE);
		vCategoryThree.setVisibility(View.GONE);
		
		TextView centerTitle = (TextView)getActivity().findViewById(R.id.windowTop_center);
		centerTitle.setText(getResources().getString(R.string.getCategoryThree_title));
		
		// A null tag means no row is selected, so each new view starts without a choice.
		vList.setTag(null);
		vCategoryOne.setVisibility(View.VISIBLE);
		if(mName != null && mName.length > 1){
			vCategoryNameOne.setText(""+mName[mName.length -2]);
		}
		vCategoryNameOne.setVisibility(View.VISIBLE);
		vCategoryTwo.setVisibility(View.VISIBLE);
		if(mName != null && mName.length > 0){
			vCategoryNameTwo.setText(""+mName[mName.length -1]);
		}
		vCategoryNameTwo.setVisibility(View.VISIBLE);
		vCategoryThree.setVisibility(View.VISIBLE);
	}
	
	private void removeDelayMessage(int what){
		if(mDelay != null && mDelay.hasMessages(what)){
			mDelay.removeMessages(what);
		}
	}
	
	/**
	 * Removing any pending message with the same code first means repeated calls restart the delay
	 * instead of queuing duplicate queries.
	 */
	private void setDelayMessage(int what,int time){
		if(mDelay != null){
			removeDelayMessage(what);
			mDelay.sendEmptyMessageDelayed(what, time);
		}
	}
	
	private void setQueryCategoryDelayMessage(){
		setDelayMessage(DELAYRUN_WHAT_CATEGORY, DELAYRUN_TIME_DEFAULT);
	}
	
	private void showProgress(){
		
	}
	
	private void hideProgress(){
		
	}
	
	/**
	 * Each call opens a new helper, so every getDh must be paired with dbDestory.
	 */
	private DatabaseHelper getDh(){
		
		return new DatabaseHelper(getActivity());
	}
	
	/**
	 * Closes the database returned by getDb, then the helper itself.
	 */
	private void dbDestory(DatabaseHelper dh){
		dh.getDb().close();
		dh.close();
	}
	
	
	private void removeLoading(){
		if(mLoading != null && mLoading instanceof Loading){
			mLoading.dismiss();
			mLoading = null;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Creates the adapter on the first refresh and binds it to vList only once.
	 */
	private void setListAdapter(){
		if(mAdater == null){
			mAdater = new ListAdapter(getActivity());
			vList.setAdapter(mAdater);
		}
	}
	
	private void notifyDataChange(){
		if(!isDestroy){
			setListAdapter();
			mAdater.notifyDataSetChanged();
		}
	}
	
	
	/**
	 * Runs on the background thread. It replaces mCategory with the children of mParentid and
	 * closes the database before returning.
	 */
	private void queryCategory(){
		DatabaseHelper dh = getDh();
		
		mCategory = ProductType.queryLevelByParentId(dh.getDb(), mParentid);
		
		dbDestory(dh);
	}
	
	
	/**
	 * Runs the query selected by its single integer parameter off the UI thread and refreshes the
	 * list when the query finishes.
	 */
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle>{
		
		//启动一个后台任务
		@Override
		protected Bundle doInBackground(Integer... params) {
			
			// The "what" key is stored only when a query actually ran, so onPostExecute can tell a
			// skipped run apart.
			Bundle bundle = new Bundle();
			bundle.putBoolean("result", true);
			
			if(!isDestroy){
				switch(params[0]){
				case ASYNCTASK_KEY_CATEGORY:
					bundle.putInt("what", ASYNCTASK_KEY_CATEGORY);
					queryCategory();
					break;
				}
			}
			return bundle;
		}

		//更新后台任务
		@Override
		protected void onProgressUpdate(Integer... progress) {
		}
		
		//完成后台任务
		@Override
		protected void onPostExecute(Bundle res) {
			// Only the category key is acted on; a missing "what" becomes -1, which matches no
			// case.
			if(!isDestroy){
				
				removeLoading();
				hideProgress();
				
				int what = res.containsKey("what") ? res.getInt("what") : -1;
				switch(what){
				case ASYNCTASK_KEY_CATEGORY:
					if(mCategory != null && mCategory instanceof List){
						notifyDataChange();
					}
					break;
				}
			}
		}
	}
	
	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
	}
	
	/**
	 * Called from onDestroyView before the super call. Setting mDelay to null turns the delay
	 * helpers into no-ops, and nulling mCategory makes the adapter report zero rows.
	 */
	private void destroy(){
		if(mPrompt != null){
			mPrompt.dismiss();
		}
		
		if(mToast != null){
			mToast.cancel();
		}
		
		removeLoading();
		
		isDestroy = true;
		mDelay = null;
		
		if(mCategory != null && mCategory.size() > 0){
			mCategory.clear();
			mCategory = null;
		}
		
	}
	@Override
	public void onDestroyView() {
	    destroy();
	    super.onDestroyView();  
	    System.gc();
	}
	
	/**
	 * Reads mCategory directly, so rows change on screen only when notifyDataChange runs after a
	 * query or a selection.
	 */
	public class ListAdapter extends BaseAdapter {

			private LayoutInflater mInflater;
			private Context mContext;
			
			public ListAdapter(Context context) {
				mContext = context;
				mInflater = LayoutInflater.from(mContext);
			}
			
			@Override
			public int getCount() {
				return mCategory != null ? mCategory.size() : 0;
			} 

			
			@Override
			public Object getItem(int position) {
				return null;
			}

			
			@Override
			public long getItemId(int position) {
				return 0;
			}
			
			
			/**
			 * When the fragment is destroyed or has no data, convertView is returned as it was
			 * given and may be null.
			 */
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				
				if(!isDestroy && mCategory != null){
					
					ViewHolder holder = null;
					if(convertView == null){
						holder = new ViewHolder();
						convertView = mInflater.inflate(R.layout.get_category_item, null);
						
						holder.vSelect   = (Button)convertView.findViewById(R.id.getCategoryItem_select);
						holder.vCategory = (TextView)convertView.findViewById(R.id.getCategoryItem_name);
						holder.vRadio    = (RadioButton)convertView.findViewById(R.id.getCategoryItem_radio);
						holder.vGoin     = (ImageView)convertView.findViewById(R.id.getCategoryItem_goin);
						
						convertView.setTag(holder);
					}else{
						holder = (ViewHolder)convertView.getTag();
					}
	
					final int id    = mCategory.get(position).getAsInteger("pt_id");
					final String name = "" + mCategory.get(position).getAsString("pt_name");
					holder.vCategory.setText(name);
					final RadioButton radio = holder.vRadio;
					// Each row's radio is set from vList's tag on every redraw, so only the tagged
					// position shows as checked.
					if(vList.getTag() != null && position == (Integer)vList.getTag()){
						holder.vRadio.setChecked(true);
					}else{
						holder.vRadio.setChecked(false);
					}
					
					holder.vGoin.setVisibility(View.INVISIBLE);
					
					// The select button and the row both store the position in the list tag and
					// then redraw; the redraw then sets every radio from the tag.
					holder.vSelect.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							vList.setTag(position);
							radio.setChecked(true);
							notifyDataChange();
						}
					});
					
					RelativeLayout li = (RelativeLayout)holder.vCategory.getParent();
					// Gives the row layout the category id as its view id.
					li.setId(id);
					li.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							vList.setTag(position);
							radio.setSelected(true);
							notifyDataChange();
						}
					});
					
				}
				return convertView;
			}
	
			
			public final class ViewHolder{
				public Button vSelect;
				public TextView vCategory;
				public RadioButton vRadio;
				public ImageView vGoin;
			}
		}
	
	/**
	 * Returns the earlier ids with the selected row's pt_id appended, or the input unchanged when
	 * nothing is selected. For example, ids {3, 17} with row 2 selected, whose pt_id is 42, gives
	 * {3, 17, 42}; a null input with that selection gives {42}.
	 */
	private int[] getFinishIds(int ids[]){
		if(ids == null || ids.length == 0){
			ids = new int[0];
		}
		int[] newIds;
		if(vList.getTag() != null){
			if(ids.length == 0){
				newIds = new int[1];
			}else{
				newIds = new int[ids.length +1];
			}
		}else{
			newIds = ids;
		}
		for(int i=0;i<ids.length;i++){
			newIds[i] = ids[i];
		}
		if(vList.getTag() != null){
			int position = (Integer)vList.getTag();
			int id = mCategory.get(position).getAsInteger("pt_id");
			newIds[newIds.length -1] = id;
		}
		return newIds;
	}
	
	/**
	 * Works the same way as getFinishIds for names, appending the selected row's pt_name.
	 */
	private String[] getFinishNames(String names[]){
		if(names == null || names.length == 0){
			names = new String[0];
		}
		String[] newNames;
		if(vList.getTag() != null){
			if(names.length == 0){
				newNames = new String[1];
			}else{
				newNames = new String[names.length +1];
			}
		}else{
			newNames = names;
		}
		for(int i=0;i<names.length;i++){
			newNames[i] = names[i];
		}
		if(vList.getTag() != null){
			int position = (Integer)vList.getTag();
			String name = mCategory.get(position).getAsString("pt_name");
			newNames[newNames.length -1] = name;
		}
		return newNames;
	}
	
	//返回
	private void goBack(){
		// Reuses this fragment's arguments bundle and overwrites the ids, names and level with the
		// arrays from GetCategoryOne.getBackIds and getBackNames before showing GetCategoryTwo.
		Bundle extras;
		if(getArguments() != null){
			extras = getArguments();
		}else{
			extras = new Bundle();
		}
		extras.putIntArray("veltatia.salewell.pages.ProductCategory.args_id", GetCategoryOne.getBackIds(mId));
		extras.putInt("veltatia.salewell.pages.ProductCategory.args_level",1);
		extras.putStringArray("veltatia.salewell.pages.ProductCategory.args_name",GetCategoryOne.getBackNames(mName));
		
		Fragment newFragment = new GetCategoryTwo();
		newFragment.setArguments(extras);
		WindowActivity.replaceFragment(getActivity(), newFragment, true);
	}

	//完成选择
	private void goFinish(){
		// The arguments bundle is modified in place, so the next fragment receives the keys this
		// page was given plus the updated ids, names and level.
		Bundle extras;
		if(getArguments() != null){
			extras = getArguments();
		}else{
			extras = new Bundle();
		}
		extras.putIntArray("veltatia.salewell.pages.ProductCategory.args_id", getFinishIds(mId));
		extras.putInt("veltatia.salewell.pages.ProductCategory.args_level",1);
		extras.putStringArray("veltatia.salewell.pages.ProductCategory.args_name",getFinishNames(mName));
		
		Fragment newFragment = null;
		// The target is chosen from the CLASS_KEY string: ProductEdit or ProductNew. Any other
		// value, or a missing key, leaves this page in place.
		if(extras.containsKey("veltatia.salewell.pages.WindowActivity.CLASS_KEY")){
			if(extras.getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY").equals("ProductEdit")){
				newFragment = new ProductEdit();
			}else if(extras.getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY").equals("ProductNew")){
				newFragment = new ProductNew();
			}
		}
		if(newFragment != null){
			newFragment.setArguments(extras);
			WindowActivity.replaceFragment(getActivity(), newFragment, false);
		}
	}

	@Override
	public void onBackClick() {
		goBack();
	}

	@Override
	public void onConfirmClick() {
		
	}

	@Override
	public void onFinishClick() {
        goFinish();
	}

	@Override
	public void onCloseClick() {
		
	}
}
