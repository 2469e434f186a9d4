/*
 * Shows shift handover records fetched for the last 30 days and opens a detail screen when a row
 * is tapped. onCreate shows a progress view and schedules a delayed message; the handler built in
 * initDelay answers it by creating a ThreadTask. That task runs downloadData on a new thread, then
 * hands the result to the UI thread, where mList is replaced, the refresh is ended, the progress
 * view is hidden and the adapter is created or notified. ListAdapter reads mList straight from the
 * activity. The inherited isDestroy flag is checked at each of these steps, so no fetch or view
 * update proceeds after onDestroy has set it.
 */
package veltatia.salewell.pages;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import veltatia.salewell.pages.lib.BasicActivity;
import veltatia.salewell.pages.lib.StatisticsList;

public class ShiftManager extends BasicActivity{
	private static final int ASYNCTASK_KEY_GETLIST = 1;
	private static final int DELAYRUN_WHAT_LIST = 1;

	public static final int _RESULT_NEW = 1;
	private PullToRefreshListView mPullToRefreshListView;
	private RelativeLayout lProgress;
   
	private ListView vList;
	private ListAdapter mAdater;
	private Button back;//返回键
	private List<ContentValues> mList;
	private boolean isUpPull = false;
	private boolean isFirst;
	
	private final int mList_Max = 60;
	private final int Request_Max=10;
	/**
	 * Paging offset: reset to 0 on pull-down and on a new-result reload, and raised by Request_Max
	 * on each pull-up, so two pull-ups after a reset give 20.
	 */
	private int Request_Cursor=0;
	
	private void initDelay(){
		// Built during onCreate on the main thread, so handleMessage runs there; messages that
		// arrive after destruction are ignored.
		mDelay=new Handler(){
			public void handleMessage(Message msg){
				if(!isDestroy)
					switch(msg.what){
					case DELAYRUN_WHAT_LIST:
						new ThreadTask(ASYNCTASK_KEY_GETLIST, null);
						break;
					default:
						break;
					}
			}
		};
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shift_manager);
		isDestroy=false;
		// Order matters: the handler must exist before the delayed message is set, and
		// showProgress needs both lProgress from initView and vList from
		// initPullToRefreshListView.
		initDelay();
		initView();
		initPullToRefreshListView();
		showProgress();
		setGetListDelayMessage();
	}   
	
	private void initView(){
		lProgress=(RelativeLayout)findViewById(R.id.picking_progress);
		back=(Button)findViewById(R.id.windowTop_back);
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				// Called right after finish so the closing screen uses the slide-out-right
				// animation.
				overridePendingTransition(0, R.anim.goout_right);
				
			}
		});
		back.setVisibility(View.VISIBLE);
		TextView vTitle=(TextView)findViewById(R.id.windowTop_center);
		vTitle.setText(getResources().getString(R.string.Shift_Manager_Title));
		vTitle.setVisibility(View.VISIBLE);
	}
	@SuppressLint("NewApi")
	private void initPullToRefreshListView() {
		mPullToRefreshListView = (PullToRefreshListView)findViewById(R.id.picking_PullToRefreshListView);
		mPullToRefreshListView.setOnRefreshListener(onListener2);
		// The proxy with (false, true) is the bottom loading layout, so these labels apply only to
		// the pull-up end.
		mPullToRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉中");
		// With pulling disabled, onListener2 is not fired by gestures; the mode is set back to
		// DISABLED after every load as well.
		mPullToRefreshListView.setMode(Mode.DISABLED);
        mPullToRefreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("刷新中");
        mPullToRefreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel("释放刷新"); 
        vList = mPullToRefreshListView.getRefreshableView();
        vList.setDivider(getResources().getDrawable(R.color.bgcolor_windowbg));
        vList.setDividerHeight(6);
	}
	 OnRefreshListener2<ListView> onListener2 =new OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-down restarts from the first page by zeroing the cursor.
				isFirst=true;
				isUpPull=false;
				Request_Cursor=0;
				new ThreadTask(ASYNCTASK_KEY_GETLIST, null);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				isFirst=false;
				isUpPull=true;
				// Pull-up advances the offset by one request size of 10.
				Request_Cursor+=Request_Max;
				new ThreadTask(ASYNCTASK_KEY_GETLIST, null);
			}
	    	 
	     };
	    	
	    	
	     protected void setGetListDelayMessage() {
		    	// The first load starts 500 ms after the screen is built, while the progress view
		    	// is showing.
		    	setDelayMessage(DELAYRUN_WHAT_LIST, 500);
		    }
	    protected void removeGetListMenuDelayMessage() {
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
	    //加载list
		private void setListAdapter(){
			if(!isDestroy){
				// The adapter is created only once; later loads just notify it, since it reads
				// mList directly rather than a copy.
				if(mAdater==null){
					mAdater=new ListAdapter(ShiftManager.this);
					vList.setAdapter(mAdater);
				}else
					mAdater.notifyDataSetChanged();
			}
		}
		@SuppressLint("SimpleDateFormat")
		private List<ContentValues> downloadData(){
			int type = 0;
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
    	String  EndDate  = df.format(new Date());
    	Calendar c = Calendar.getInstance();
    	// Calendar.add moves back 30 days across month and year boundaries, and StartDate is
    	// formatted from that moment.
    	c.add(Calendar.DATE, -30);
    	Date date = c.getTime();
    	SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd");
    	String StartDate = format.format(date);
    	Log.e("cff", "起始时间="+StartDate+"结束时间="+EndDate);
    	StatisticsList stati = new StatisticsList(this);
    	// type is sent as the string "0"; the list key and the start date select what
    	// StatisticsList returns.
    	List<ContentValues> data = stati.getList("DT_Shift", StartDate, type+ "");
    	Log.e("cff", "下载的交班数据为:"+data.toString().trim());
			return data;
    }
		private void getCompleteFresh() {
			// Ends the pull indicator before the mode is disabled again.
			mPullToRefreshListView.onRefreshComplete();
			mPullToRefreshListView.setMode(Mode.DISABLED);
		}
		/**
		 * Creating an instance starts the work; the object itself is not kept anywhere.
		 */
		private class ThreadTask{
			
			public ThreadTask(final int what,Bundle bundle){
				if(!isDestroy){
					new Thread(new Runnable() {
						// Filled on the background thread and handed unchanged to the UI-thread
						// step.
						List<ContentValues> data=null;
						@Override
						public void run() {
							if(!isDestroy){
								ResultClass rc=new ResultClass();
								rc.result=true;
								switch(what){
								case ASYNCTASK_KEY_GETLIST:
									data=downloadData();
									break;
								}
								// This calls ThreadTask's own runOnUiThread(what, data), which
								// wraps the activity's method.
								runOnUiThread(what,data);
							}
						}
					}).start();
				}
			}
			private void runOnUiThread(final int what,final List<ContentValues> data){
				// Checked both before posting and inside the runnable, since the activity can be
				// destroyed between the two.
				if(!isDestroy)
					ShiftManager.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(!isDestroy){
								getCompleteFresh();
								removeLoading();
								hideProgress();
								switch(what){
								case ASYNCTASK_KEY_GETLIST://获取List
									// mList is swapped by reference, so setListAdapter must follow
									// this assignment for the rows to show the new data.
									mList=data;
									// A null or empty result shows a tip but still reaches
									// setListAdapter, which then lists zero rows.
									if(mList==null||mList.size()<=0){
										showTips(getResources().getString(R.string.wholeSaleNew_no_order));
										mPullToRefreshListView.setMode(Mode.DISABLED);	
									}else{
										mPullToRefreshListView.setMode(Mode.DISABLED);
									}
									setListAdapter();
									if(mList==null||mList.size()==0){
										showTips("没有记录");
									}
									break;
								}
							}
						}
					});
			}
		}

		/**
		 * Row data comes from the activity's mList, so getCount is 0 while it is null.
		 */
		public class ListAdapter extends BaseAdapter{
			
			private LayoutInflater mInflater;
			private Context mContext;
			
		    public ListAdapter(Context context){
		    	mContext=context;
		    	mInflater = LayoutInflater.from(mContext);
		    }
		    
			public int getCount() {
				return mList!=null?mList.size():0;
			}

			public Object getItem(int position) {
				return null;
			}

			public long getItemId(int position) {
				return 0;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				// After destruction or before data arrives, the recycled view is returned
				// untouched and may be null.
				if(isDestroy||mList==null)
					return convertView;
				ViewHolder holder;
				// Views are inflated once and their fields cached in a ViewHolder tag, so recycled
				// rows skip findViewById.
				if(convertView==null){
					holder=new ViewHolder();
					convertView = mInflater.inflate(R.layout.shift_manager_item, null);
					holder.vOrderid=(TextView)convertView.findViewById(R.id.sf_operuser);
					holder.vInshop=(TextView)convertView.findViewById(R.id.sf_nextuser);
					holder.vCount=(TextView)convertView.findViewById(R.id.sf_curtime);
					holder.vDate=(TextView)convertView.findViewById(R.id.sf_shifttime);
					convertView.setTag(holder);
					}else{
					holder=(ViewHolder)convertView.getTag();
				}
				final ContentValues cv=mList.get(position);
				
				String operuser = cv.getAsString("sf_operuser");
				// Only the last four characters are shown, e.g. "U0012345" becomes "2345"; shorter
				// values and null are shown as they are.
				if(operuser!=null&&operuser.length()>=4){
					holder.vOrderid.setText(""+operuser.substring(operuser.length()-4, operuser.length()));
				}else{
					holder.vOrderid.setText(operuser);
				}
				String  nextuser="--";
				// A missing or empty next user shows "--".
				if(cv.getAsString("sf_nextuser")==null||cv.getAsString("sf_nextuser").equals("")){
					holder.vInshop.setText(nextuser);
				}else{
					nextuser = cv.getAsString("sf_nextuser");
					Log.e("cff", "nextuser="+nextuser);
					if(nextuser.length()>=4){
						holder.vInshop.setText(""+nextuser.substring(nextuser.length()-4, nextuser.length()));
					}else{
						holder.vInshop.setText(nextuser);
					}
				}
				holder.vCount.setText(cv.getAsString("sf_curtime"));
				holder.vDate.setText(""+cv.getAsString("sf_shifttime"));
				LinearLayout layout=(LinearLayout)holder.vOrderid.getParent();
				// The listener goes on the row's parent layout and is replaced on each bind, so a
				// recycled row opens the record captured in cv, not an earlier one.
				layout.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Bundle bundle=new Bundle();
						bundle.putParcelable("shift_detail", cv);
						
						// WindowActivity gets the "ShiftDetail" class key plus the bundle holding
						// the Parcelable ContentValues.
						Intent intent=new Intent(ShiftManager.this,WindowActivity.class);
						intent.putExtra("veltatia.salewell.pages.WindowActivity.CLASS_KEY", "ShiftDetail");
						intent.putExtra("veltatia.salewell.pages.WindowActivity.PARAMETER", bundle);
						// REORDER_TO_FRONT brings a running WindowActivity forward instead of
						// stacking a new one.
						intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(intent);
						overridePendingTransition(R.anim.goin_right, 0);
					}
				});
				return convertView;
			}
			
			public final class ViewHolder{
				public TextView vOrderid;
				public TextView vInshop;
				public TextView vOutshop;
				public TextView vCount;
				public TextView vDate;
			}
		}
		


		public void onActivityResult(final int reqCode, final int resCode, final Intent data){
			// Reloads only for request _RESULT_NEW when the result is not cancelled and carries
			// extras, starting again from offset 0.
			if(!isDestroy&&(resCode!=RESULT_CANCELED)){
				switch(reqCode){
				case _RESULT_NEW:
					if(data.getExtras()!=null){
						isFirst=true;
						Request_Cursor=0;
						new ThreadTask(ASYNCTASK_KEY_GETLIST, null);
					}
					break;
				}
			}
		}
		    @Override
			public void onDestroy() {
				// The flag is set first so pending threads and posted runnables stop before the
				// list they share is emptied.
				isDestroy=true;
				if(mList!=null)
					mList.clear();
				super.onDestroy();
			}
	
}
