/*
 * Shows a paged list of checked transfer orders for the logged-in store, and lets the user open an
 * order or go to an apply page. On activity creation a handler message is queued, and the handler
 * starts asyncTask. Its background step sends a signed, URL-encoded GET request carrying the page
 * size and cursor. Its UI step parses the returned JSON array into ContentValues rows in mList and
 * refreshes ListAdapter. The cursor, the isFirst and isUpPull flags and the rc result are fields
 * shared by the pull listener, the worker thread and the UI thread, so each load reads whatever
 * the last pull set. isDestroy is checked at each step so that callbacks arriving after onDestroy
 * do nothing.
 */
package veltatia.salewell.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import veltatia.salewell.inc.Ini;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.HttpConnect;
import veltatia.salewell.libs.JsonParser;
import veltatia.salewell.libs.ValidData;
import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.sql.ProductPrepare;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransferDeliveryHistory extends BasicFragment
{
	/**
	 * Request code that a row click passes to startActivityForResult as the literal 1;
	 * onActivityResult matches on it to refresh the list.
	 */
	public static final int _RESULT_CHECK = 1;
	/**
	 * Argument key read by goApply: the value 7 sends Apply to Transfer, and any other value, or
	 * no arguments, sends it to TransferDelivery.
	 */
	public static final String PARAMS_MODULE = "veltatia.salewell.pages.TransferDeliveryHistory.MODULE";
	
	
	private PullToRefreshListView mPullToRefreshListView;
	private ListView vList;
	private Button vInstructions,vApply;
	private ListAdapter mAdater;
	/**
	 * Rows shown by ListAdapter, created on the first parse; each row holds the tf_ keys written
	 * by paseListXml.
	 */
	private List<ContentValues> mList;
	private RelativeLayout lProgress;
	
	/**
	 * Last query result, written by doInBackground on the worker thread and read by onPostExecute
	 * on the UI thread; on success its mesg holds the JSON array text.
	 */
	private ResultClass rc = new ResultClass();
	/**
	 * Set by the pull listener: isUpPull makes a load append under the mList_Max cap, and isFirst
	 * makes paseListXml clear the list first. Both start false, so the first load appends to an
	 * empty list.
	 */
	private boolean isUpPull = false;
	private boolean isFirst;
	
	/**
	 * Upper bound on rows kept while paging up; past it, older rows are dropped from the front.
	 */
	private final int mList_Max = 60;
	/**
	 * Page size sent as PP_MAX; the cursor moves by this amount on each pull-up.
	 */
	private final int Request_Max = 10;
	/**
	 * Offset sent as PP_CURSOR. Example: pull-ups move it 0, 10, 20; if the load at 20 fails,
	 * onPostExecute sets it back to 10, so the next pull asks for 20 again.
	 */
	private int Request_Cursor = 0;
	
	private final static int ASYNCTASK_KEY_GETLIST = 1;
	private final static int DELAYRUN_WHAT_LIST = 1;
	
	/**
	 * Creates the handler that turns a DELAYRUN_WHAT_LIST message into a new asyncTask run; it
	 * must exist before setGetListDelayMessage is first called.
	 */
	private void initDelay()
	{
		mDelay = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// Messages still queued after onDestroy are ignored.
				if(isDestroy) return;
				switch (msg.what)
				{
					case DELAYRUN_WHAT_LIST:
						// A fresh task is made each time, since an AsyncTask instance can be
						// executed only once.
						new asyncTask().execute(ASYNCTASK_KEY_GETLIST);
						break;
				}
			}
		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.transfer_history, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		isDestroy = false;

		// Order matters here: the handler must exist before the message is queued, and
		// showProgress uses lProgress and vList, which initView and initPullToRefreshListView look
		// up.
		initDelay();
		initView();
		initPullToRefreshListView();
		showProgress();
		setGetListDelayMessage();
	}
	
	private void initView()
	{
		// Views are found through the activity rather than this fragment's own view; the history
		// tab button is then marked as selected.
		lProgress = (RelativeLayout)getActivity().findViewById(R.id.transfer_progress);
		
		vInstructions = (Button)getActivity().findViewById(R.id.transfer_instructions);
		vApply = (Button)getActivity().findViewById(R.id.transfer_apply);
		
		((Button)getActivity().findViewById(R.id.transfer_history)).setBackgroundResource(R.drawable.tab_selected);

		// Both buttons share Clicks, but only transfer_apply has a case there.
		vInstructions.setOnClickListener(new Clicks());
		vApply.setOnClickListener(new Clicks());
	}
	
	@SuppressLint("NewApi")
	private void initPullToRefreshListView()
	{
		mPullToRefreshListView = (PullToRefreshListView)getActivity().findViewById(R.id.transferHistory_PullToRefreshListView);
		mPullToRefreshListView.setOnRefreshListener(onListener2);

		mPullToRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉中");

		// Pulling stays off until a load returns rows.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
		mPullToRefreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("刷新中");
		mPullToRefreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel("释放刷新");

		vList = mPullToRefreshListView.getRefreshableView();

		// The window background colour is used as the row divider, giving a 6-pixel gap between
		// rows.
		vList.setDivider(getResources().getDrawable(R.color.bgcolor_windowbg));
		vList.setDividerHeight(6);
	}
	
	/**
	 * Pull-down restarts from offset 0 and replaces the list; pull-up moves the offset one page
	 * forward and appends. Both go through the delayed message instead of loading directly.
	 */
	PullToRefreshBase.OnRefreshListener2<ListView> onListener2 = new PullToRefreshBase.OnRefreshListener2<ListView>()
	{
		@Override
		// 下拉（数据重新刷新）
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
		{
			isFirst = true;
			isUpPull = false;
			Request_Cursor = 0;

			setGetListDelayMessage();
		}

		@Override
		// 上拉加载（数据追加）
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
		{
			isFirst = false;
			isUpPull = true;

			Request_Cursor = Request_Cursor + Request_Max;

			setGetListDelayMessage();
		}
	};
	
	/**
	 * Queues DELAYRUN_WHAT_LIST with a 500 value passed to setDelayMessage; the handler from
	 * initDelay picks it up and starts the load.
	 */
	protected void setGetListDelayMessage()
	{
		setDelayMessage(DELAYRUN_WHAT_LIST, 500);
	}
	
	protected void removeGetListMenuDelayMessage()
	{
		removeDelayMessage(DELAYRUN_WHAT_LIST);
	}
	
	/**
	 * The spinner and the list are toggled together, so only one of them is visible at a time.
	 */
	private void showProgress()
	{
		lProgress.setVisibility(View.VISIBLE);
		vList.setVisibility(View.GONE);
	}
	
	private void hideProgress()
	{
		lProgress.setVisibility(View.GONE);
		vList.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Creates and attaches the adapter once; later calls keep the existing one, which reads mList
	 * directly.
	 */
	private void setListAdapter()
    {
		if (isDestroy)  return;
		
        if (mAdater == null)
        {
            mAdater = new ListAdapter(getActivity());
            vList.setAdapter(mAdater);
        }
    }

    private void notifyListChange()
    {
    	if (!isDestroy)
    	{
            setListAdapter();
            mAdater.notifyDataSetChanged();
		}
    }
	
	/**
	 * Parses the array text from rc.mesg into rows. Amounts and store ids that fail the ValidData
	 * checks are stored as 0, and dates keep only their first ten characters. A JSONException or
	 * NullPointerException stops parsing but keeps the rows already added.
	 */
	private void paseListXml(String json)
	{	
		try
		{	
			if (mList == null)
				mList = new ArrayList<ContentValues>();
			
			if(isFirst)
				mList.clear();
			
			JSONArray jsonArr = new JSONArray(json);
			
			for(int i=0;i<jsonArr.length();i++)
			{
				JSONObject jsonObj = jsonArr.getJSONObject(i);
				ContentValues cv = new ContentValues();
				
				cv.put("tf_orderid", jsonObj.getString("pp_orderid"));		
				
				String amountStr = jsonObj.getString("pp_amount");
				if(ValidData.validAmount(amountStr))
					cv.put("tf_count", Double.valueOf(amountStr));
				else 
					cv.put("tf_count", 0);
				
				String applyStoreid = jsonObj.getString("pp_apply_storeid");
				if(ValidData.validInt(applyStoreid))
					cv.put("tf_apply_storeid", Integer.valueOf(applyStoreid));
				else 
					cv.put("tf_apply_storeid", 0);
				
				String tf_prepare_storeid = jsonObj.getString("pp_prepare_storeid");
				if(ValidData.validInt(tf_prepare_storeid))
					cv.put("tf_prepare_storeid", Integer.valueOf(tf_prepare_storeid));
				else 
					cv.put("tf_prepare_storeid", 0);
				
				cv.put("tf_applyshop", jsonObj.getString("pp_apply_storename"));
				cv.put("tf_outshop", jsonObj.getString("pp_prepare_storename"));
				
				cv.put("tf_checkdate", jsonObj.getString("pp_freshtime").substring(0, 10));
				cv.put("tf_date", jsonObj.getString("pp_addtime").substring(0, 10));
				
				cv.put("tf_state", jsonObj.getInt("pp_status"));
							
				// Example: with 60 rows and a 10-row page, each new row removes index 0, so the
				// list stays at 60 and the oldest 10 rows are gone.
				if(isUpPull) //上拉加载
				{
					if(mList.size() == mList_Max)//达到上限，移除最前面一个
					{
						mList.remove(0);
						mList.add(cv);
					}
					else
						mList.add(cv);
				}
				else 
				{
					mList.add(cv);
				}
				
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the request JSON from login info, app version, status filter and paging fields, signs
	 * it with the action name, URL-encodes it and sends it by GET, then maps the reply into a
	 * fresh ResultClass. result turns false, with a readable message, when building fails, when
	 * the connect code is not 1, or when the reply state is not 1.
	 */
	private ResultClass queryList()
	{
		ResultClass rc = new ResultClass();
		rc.result =  true;
		
		final String submitFail = "加载列表失败";
		Bundle loginInfo = UserAuth.getLoginInfo();
		JSONObject jsonObject = new JSONObject();
		String json = null;

		int versioncode = Function.getVersionCode(getActivity());
		String versionname = Function.getVersionName(getActivity());
		try
		{		
			jsonObject.put("APPVERSION",
					new StringBuilder().append(versioncode)
							.append("_").append(versionname).toString());	
			jsonObject.put("APPOS", "android_pad_snack");
			jsonObject.put("OPER", loginInfo.getString("user"));
			jsonObject.put("DEVICEID", loginInfo.getString("deviceid"));
			jsonObject.put("PP_MERCHANTID", loginInfo.getInt("merchantid"));
			jsonObject.put("PP_STOREID", loginInfo.getInt("storeid"));
			jsonObject.put("PP_ORDERID","");		
			jsonObject.put("PP_TYPE", 6);
			jsonObject.put("PP_STATUS", ProductPrepare.VALUE_STATUS_TRANSFER_ORDER_CHECKED);		//调拨审核通过
			jsonObject.put("PP_MAX", Request_Max);
			jsonObject.put("PP_CURSOR", Request_Cursor);
			json = jsonObject.toString();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			json = null;
			Log.e("BasicFragment", "queryList JSONException");
		}
		catch (NullPointerException np)
		{	
			System.out.println("queryList->NullPointerException " + np.getMessage());
			json = null;
		}
		catch (IllegalStateException is)
		{
			System.out.println("queryList->IllegalStateException " + is.getMessage());
			json = null;
		}
		
		Log.e("BasicFragment", "queryList json = " + json);		
		if (json != null)
		{
			String act = "queryApplyGoodsList"; 
			// The signature is computed over the raw JSON, before it is encoded.
			String sign = Function.getSign(act,json);
			try
			{				
				// If encoding fails, the unencoded JSON is still sent.
				json = URLEncoder.encode(json, "UTF-8");
			}
			catch (UnsupportedEncodingException e1)
			{
				e1.printStackTrace();
			}
			String urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, json, sign);

			Log.e("BasicFragment", "queryList urlStr = " + urlStr);
			String[] result = null;
			// result[0] holds the connect code and result[1] the response body.
			result = HttpConnect.httpClientGet(urlStr);

			Log.e("BasicFragment", "queryList result = "+ Arrays.toString(result));
			// If the fragment was destroyed during the request, this returns with result true and
			// no mesg; onPostExecute then exits on isDestroy.
			if(isDestroy) return rc;
			Bundle b = JsonParser.parseHttpRes(result[1]);
			
			Log.e("BasicFragment", "queryList b = "+b);
			if (Integer.valueOf(result[0]) != 1)
			{			
				rc.result = false;
				rc.mesg = submitFail + "：" + "连接服务器失败" + "。";
			}
			else
			{
				Bundle http = JsonParser.parseHttpRes(result[1]);
				int state = http.getInt("state");
				// On state 1, mesg carries the JSON array text that onPostExecute passes to
				// paseListXml.
				if (state != 1)
				{
					rc.result = false;
					rc.mesg = http.getString("mesg");
					// An empty server message is reported as a data format error.
					rc.mesg = submitFail + "：" + ((rc.mesg.equals("")) ? ",数据格式错误" : rc.mesg);					
				}
				else
				{
					Log.d("BasicFragment", "queryList mesg = "+http.getString("mesg"));
					rc.mesg = http.getString("mesg");// 请求执行成功结果！
				}
			}
		}
		else
		{
			rc.result = false;
			rc.mesg = submitFail + "：" + "数据解析异常" + "。";
		}		
		
		return rc;
	}
	
	/**
	 * Runs queryList off the UI thread and tags the result bundle with the message id, so
	 * onPostExecute knows which update to make.
	 */
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle> 
	{
		@Override
		protected Bundle doInBackground(Integer... params)
		{
			Bundle bundle = new Bundle();
			bundle.putBoolean("result", true);
			
			// Returns without a what key, which sends onPostExecute to the -1 case.
			if(isDestroy) return bundle;
			
			switch (params[0])
			{
			case ASYNCTASK_KEY_GETLIST:
				bundle.putInt("what", DELAYRUN_WHAT_LIST);		
				
				rc.result = true;
				rc = queryList();
				
				break;
			default:
				break;
			}

			return bundle;
		}

		@Override
		protected void onProgressUpdate(Integer... progress)
		{

		}

		@Override
		protected void onPostExecute(Bundle res)
		{
			if(isDestroy) return;
			
			// Ends the refresh state and disables pulling before the mode is chosen again below.
			getCompleteFresh();
			removeLoading();

			hideProgress();
			
			int what = -1;
			if (res.containsKey("what"))
				what = res.getInt("what");

			switch (what)
			{
			case DELAYRUN_WHAT_LIST:
				// On failure nothing is parsed and the list keeps its rows; a failed pull-up also
				// moves the cursor back one page.
				if(rc.result)
					paseListXml(rc.mesg);
				else if(isUpPull)
					Request_Cursor = Request_Cursor - Request_Max;
				// Pull-up is enabled only when rows exist; an empty list shows the no-order tip
				// instead.
				if (mList != null && mList.size()>0)
				{
					mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);	//上拉加载
				}
				else
				{
					// 无数据时显示提示
					showTips(getResources().getString(R.string.wholeSaleNew_no_order));
					mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
				}
				
				notifyListChange();
				break;
			case -1:
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Called on every completed load. Without onRefreshComplete the list would stay in its
	 * refreshing state.
	 */
	private void getCompleteFresh()
	{
		mPullToRefreshListView.onRefreshComplete();		//注：结束刷新状态，如果不调用将停留在刷新状态
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
	}
	
	/**
	 * Replaces the right-hand pane with the apply page and adds it to the back stack, so Back
	 * returns here; module argument 7 chooses Transfer, otherwise TransferDelivery.
	 */
	private void goApply()
	{
		if (getArguments() != null && getArguments().containsKey(PARAMS_MODULE)
				&& getArguments().getInt(PARAMS_MODULE) == 7)
	    {
			Fragment fragment = new Transfer();
			FragmentTransaction mFt = getActivity().getFragmentManager().beginTransaction();
			mFt.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right);
			mFt.replace(R.id.main_RightMain, (Fragment) fragment, "main_RightMain");
			mFt.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			mFt.addToBackStack(null);
			mFt.commit();
	    }
		else
		{
			Fragment fragment = new TransferDelivery();
			FragmentTransaction mFt = getActivity().getFragmentManager().beginTransaction();
			mFt.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right);
			mFt.replace(R.id.main_RightMain, (Fragment) fragment, "main_RightMain");
			mFt.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			mFt.addToBackStack(null);
			mFt.commit();
		}
	}
	
	private class Clicks implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			if (isDestroy)
				return;

			// Runs for both buttons; only the apply button then navigates.
			removeLoading();
			closeShoftInputMode();
			switch (v.getId())
			{
			case R.id.transfer_apply:
				goApply();
				break;
			default:
				break;
			}
		}
	}	
	
	/**
	 * Cancelled results are ignored. For request code 1 with extras, only the adapter is notified;
	 * no new request is made.
	 */
	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data)
	{		
		if(isDestroy) return;
		
		if(resCode == Activity.RESULT_CANCELED) return;
		
		switch (reqCode)
		{
		case _RESULT_CHECK:			
			Bundle bundle = data.getExtras();
			if(bundle != null)
			{
				notifyListChange();
			}
			break;
		}	
	}
	
	// 订单列表的Adapter
	public class ListAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		private Context mContext;

		public ListAdapter(Context context)
		{
			this.mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount()
		{
			return (mList != null) ? mList.size() : 0;
		}

		@Override
		public Object getItem(int position)
		{
			// Rows are read from mList in getView, not through getItem.
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			if (isDestroy)
				return convertView;
			if (mList == null)
				return convertView;

			ViewHolder holder;
			// Inflates a row and caches its text views in a ViewHolder tag; recycled rows reuse
			// the cached views.
			if (convertView == null)
			{
				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.transfer_history_item, null);
				
				holder.vOrderid = (TextView)convertView.findViewById(R.id.transferItem_orderid);
				holder.vInshop = (TextView)convertView.findViewById(R.id.transferItem_inshop);
				holder.vCount = (TextView)convertView.findViewById(R.id.transferItem_count);
				holder.vOutshop = (TextView)convertView.findViewById(R.id.transferItem_outshop);
				holder.vDate = (TextView)convertView.findViewById(R.id.transferItem_date);
				holder.vState = (TextView)convertView.findViewById(R.id.transferItem_state);		
				
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			final ContentValues cv = (ContentValues) mList.get(position);
			
			holder.vOrderid.setText(""+cv.getAsString("tf_orderid"));	
			holder.vInshop.setText(""+cv.getAsString("tf_applyshop"));
			holder.vCount.setText(Function.getFormatAmount(cv.getAsDouble("tf_count")));
			holder.vOutshop.setText(""+cv.getAsString("tf_outshop"));
			
			// The date cell shows two lines: the add date with the initial stage label, then the
			// check date with the agree stage label.
			String date = cv.getAsString("tf_date");
			String cdate = cv.getAsString("tf_checkdate");
			String state = TransferDelivery.getStageSimple(ProductPrepare.VALUE_TRANSFER_INIT);
			String cstate = TransferDelivery.getStageSimple(ProductPrepare.VALUE_TRANSFER_AGREE);
			holder.vDate.setText(date + "(" + state + ")" + "\n" +
									cdate + "(" + cstate + ")");					
			holder.vState.setText(TransferDelivery.getStage(cv.getAsInteger("tf_state")));
						
			// The click target is the order id's parent layout; a new listener is set on every
			// bind, so it always captures this row's cv.
			LinearLayout layout = (LinearLayout)holder.vOrderid.getParent();

			layout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (isDestroy)
						return;
					
					Bundle args = new Bundle();

					// These keys pass the order id, both store ids and the applying store name to
					// the detail screen hosted in WindowActivity.
					args.putString("veltatia.salewell.pages.TransferDetailHistory.ORDERID",cv.getAsString("tf_orderid"));
					args.putInt("veltatia.salewell.pages.TransferDetailHistory.INSHOP.ID",cv.getAsInteger("tf_apply_storeid"));
					args.putInt("veltatia.salewell.pages.TransferDetailHistory.OUTSHOP.ID",cv.getAsInteger("tf_prepare_storeid"));
					args.putString("veltatia.salewell.pages.TransferDetailHistory.INSHOP", cv.getAsString("tf_applyshop"));

					Intent intent = new Intent(getActivity(),WindowActivity.class);
					intent.putExtra("veltatia.salewell.pages.WindowActivity.CLASS_KEY", "TransferDetailHistory");
					intent.putExtra("veltatia.salewell.pages.WindowActivity.PARAMETER", args);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					// Request code 1 matches _RESULT_CHECK in onActivityResult.
					startActivityForResult(intent, 1);
					getActivity().overridePendingTransition(R.anim.goin_right, 0);
				}
			});
			return convertView;
		}

		public final class ViewHolder
		{
			public TextView vOrderid;
			public TextView vInshop;
			public TextView vCount;
			public TextView vOutshop;
			public TextView vDate, vState;
		}
	}

	@Override
	public void onDestroy() 
	{		
		// The flag is set first, so queued messages, running tasks and clicks stop before the list
		// is cleared.
		isDestroy = true;
		
		if(mList!=null)
			mList.clear();
		
		super.onDestroy();
	}
}
