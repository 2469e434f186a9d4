/*
 * Loads and shows the product lines of one order as a read-only list, fetched from the server
 * action "queryMoveGoodsInfo" with the order id and the apply and prepare store ids passed in as
 * fragment arguments. onActivityCreated reads the arguments, shows the progress view and posts a
 * delayed message; the handler starts ThreadTask, which runs queryList and paseListXml on a
 * background thread and then hands the result to the UI thread to hide the progress view, attach
 * the adapter and show any error. The isDestroy flag is checked at each of these hand-offs so work
 * stops once the view is gone. mList is filled by the background thread and read by ListAdapter on
 * the UI thread.
 */
package veltatia.salewell.pages;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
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

/**
 * Fragment shown inside a top window frame; as its action listener only the back click does
 * anything, closing the host activity.
 */
public class PickingInitDetail extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {
	public static final String TAG = "PickingInitDetail";
	/**
	 * Keys for the argument Bundle; of these, only the order id and the two store ids are read in
	 * onActivityCreated, and onTitle reads the order id again.
	 */
	public static final String PARAMS_ORDERID = "veltatia.salewell.pages.PickingInitDetail.ORDERID";
	public static final String PARAMS_APPLYSTOREID = "veltatia.salewell.pages.PickingInitDetail.APPLYSTOREID";
	public static final String PARAMS_APPLYSTORENAME = "veltatia.salewell.pages.PickingInitDetail.APPLYSTORENAME";
	public static final String PARAMS_PREPARESTOREID = "veltatia.salewell.pages.PickingInitDetail.PREPARESTOREID";
	public static final String PARAMS_PREPARESTORENAME = "veltatia.salewell.pages.PickingInitDetail.PREPARESTORENAME";
	public static final String PARAMS_STATUS = "veltatia.salewell.pages.PickingInitDetail.STATUS";

	public static int PAGE_WIDTH = 615;
	private String mOrderid;
	private int mApplyStoreId = 0;                  //申请门店
	private int mPrepareStoreId = 0;                //备货门店
    
    /**
     * The message code and the task key share the value 1 but are separate namespaces: one is a
     * Handler what, the other selects the work inside ThreadTask.
     */
    private static final int DELAYRUN_WHAT_LIST = 1; 
    private static final int ASYNCTASK_KEY_GETLIST = 1;
    
	private RelativeLayout lProgress;
	private ListView vList;
	private ListAdapter mAdater;                    //ListView适配器
    private List<ContentValues> mList;
    /**
     * Set by paseListXml only when the JSON fails to parse, then read by the background thread
     * right after that call.
     */
    private boolean mParseFailed;
    
    //////////////////////////////////////////////////////////////////////////////////////
    /*                                                                                  *
     *                      初始化延时加载的信息、处理跳转                                 *
     *                                                                                  */
    private void initDelay() {
        // The no-argument Handler binds to the looper of the calling thread; initDelay runs from
        // onActivityCreated on the UI thread, so handleMessage runs there and only starts a
        // background thread for the network call.
        mDelay = new Handler() {
	        public void handleMessage(Message msg) {
	        	if(isDestroy) {return;}
        		switch (msg.what) {
        		case DELAYRUN_WHAT_LIST:
            		// The ThreadTask constructor starts its thread itself, so the object need not
            		// be kept.
            		new ThreadTask(ASYNCTASK_KEY_GETLIST,null);
					break;
				}
	        } 
	    };
    }
	
    //////////////////////////////////////////////////////////////////////////////////////
    /*                                                                                  *
     *                            初始化界面                                             *
     *                                                                                  */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
    } 
    
	//创建view时加载   
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		return inflater.inflate(R.layout.picking_init_detail, container,false);
	}
	
	//在Activity对象的onCreate方法返回后调用
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Reset here so a re-created view is not blocked by a true flag left by an earlier
		// onDestroyView.
		isDestroy = false;
		// initDelay must run before setGetListDelayMessage posts its message, and initView before
		// showProgress, which uses lProgress and vList.
		initDelay();
		initView();
		
		showProgress();                                //显示进度条
		// When an argument is missing, mOrderid stays null and the store ids stay 0; queryList
		// then sends an empty order id.
		if(getArguments() != null) {                   //接收参数
			if(getArguments().containsKey(PARAMS_ORDERID)) {
				mOrderid = getArguments().getString(PARAMS_ORDERID); 
			}
			if(getArguments().containsKey(PARAMS_APPLYSTOREID)) {
				mApplyStoreId = getArguments().getInt(PARAMS_APPLYSTOREID);
			}
			if(getArguments().containsKey(PARAMS_PREPARESTOREID)) {
				mPrepareStoreId = getArguments().getInt(PARAMS_PREPARESTOREID);
			}
		}
		 
       	// Loads the list 500 ms later through the handler rather than here.
       	setGetListDelayMessage();  
	}  
	
	private void initView() { 
		// Views are looked up through the activity, not through the fragment's own inflated view.
		lProgress = (RelativeLayout)getActivity().findViewById(R.id.pickingInitDetal_progress); 
		vList = (ListView)getActivity().findViewById(R.id.pickingInitDetail_list);
		
		onTitle();
	}
	
    /*                                                                                                    
     *                      延时加载列表信息                                                                        
     */
	protected void setGetListDelayMessage() {
		setDelayMessage(DELAYRUN_WHAT_LIST,500);      //延时加载列表信息
    }
    protected void removeGetListMenuDelayMessage() {
		removeDelayMessage(DELAYRUN_WHAT_LIST);  
	}
    
    private void showProgress() {
    	lProgress.setVisibility(View.VISIBLE);
    	vList.setVisibility(View.GONE);
    }
    private void hideProgress() {
    	lProgress.setVisibility(View.GONE);
    	vList.setVisibility(View.VISIBLE);
    }
    
    /*                                                 
     * 设置列表适配器   
     */
    private void setListAdapter() {
    	// The adapter is created once; later calls keep the existing one, which reads the refilled
    	// mList.
    	if(!isDestroy && mAdater == null) {
    		mAdater = new ListAdapter(getActivity());
    		vList.setAdapter(mAdater);
    	}
    }
    
    public void onResume() {
    	super.onResume();
    }
    
	//////////////////////////////////////////////////////////////////////////////////////
    /*                                                                                  *
     *                    请求列表数据                                                   *
     *                                                                                  */ 
	private ResultClass queryList() {
		// rc starts as success; each failure path below sets result to false and a message
		// beginning with the "加载列表失败" prefix.
		ResultClass rc = new ResultClass();
		rc.result = true;
		 
		String submitFail = "加载列表失败";
		
		String act = "queryMoveGoodsInfo";  
		Bundle loginInfo = UserAuth.getLoginInfo(); 
		
		//构造JOSN格式的数据
		String jsonStr = null;
		JSONObject data = new JSONObject();
		int versioncode = Function.getVersionCode(getActivity());                         
		String versionname = Function.getVersionName(getActivity()); 
		String orderid  = ""; 
		if(mOrderid != null) {orderid = mOrderid;}
		try {
			data.put("APPVERSION",versioncode+"_"+versionname);                       //版本 *
			data.put("APPOS","android_pad_snack");                                    //系统类别 *
			data.put("OPER",loginInfo.getString("user"));                             //操作员 *
			data.put("DEVICEID",loginInfo.getString("deviceid"));                     //设备ID *
			data.put("PP_MERCHANTID", loginInfo.getInt("merchantid"));                //商家ID *
			data.put("PP_STOREID", loginInfo.getInt("storeid"));
			data.put("PP_ORDERID", orderid);
			data.put("PP_TYPE", ProductPrepare.VALUE_TYPE_NEW);
			data.put("PP_APPLY_STOREID", mApplyStoreId);
			data.put("PP_PREPARE_STOREID", mPrepareStoreId);
			  
			 jsonStr = data.toString();
		} catch(JSONException e) {e.printStackTrace(); jsonStr = null;  Log.e(TAG, "queryList JSONException");
		}catch(NullPointerException np) {System.out.println("queryList->NullPointerException " + np.getMessage());jsonStr = null;}catch(IllegalStateException is) {System.out.println("queryList->IllegalStateException " + is.getMessage());jsonStr = null;}
		
		if(jsonStr != null) {
			//获取签名+URLEncode字串
			String sign = Function.getSign(act,jsonStr);
			try {
				// UTF-8 is always supported in Java, so the catch is not expected to run; jsonStr
				// would then stay unencoded.
				jsonStr = URLEncoder.encode(jsonStr,"UTF-8");
			} catch(UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			//生成URL地址
			String url = Function.getHttpGetUrl(act,Ini._API_SERVER_CHAIN,jsonStr,sign); 
			
			//向服务器提交数据http请求&&处理结果
			String[] http = HttpConnect.httpClientGet(url);
			
			// If the view was destroyed during the request, rc returns with result true and no
			// message, and ThreadTask's later isDestroy checks keep the UI from being touched.
			if(isDestroy) {return rc;}                                                          //防止线程未结束，页面进行切换       
			if (Integer.valueOf(http[0]) == 1) {
				Bundle res = JsonParser.parseHttpRes(http[1]);
				int state = res.getInt("state");   
				// A state other than 1 is a server-side failure; an empty message is replaced by
				// "数据格式错误". On success, mesg carries the list as JSON array text.
				if (state != 1) {
					rc.result = false;
					rc.mesg = res.getString("mesg");
					rc.mesg = submitFail +"："+(rc.mesg.equals("") ? "数据格式错误":rc.mesg);
				} else {
					rc.mesg = res.getString("mesg");				                                //列表数据
				}
			} else {
				rc.result = false;
				rc.mesg = submitFail+"：连接服务器失败。";
			}
         } else {
        	 rc.result = false;
        	 rc.mesg = submitFail+"：数据解析异常。";
         }
        return rc;
	}
	/**
	 * Parses JSON array text, not XML, into one ContentValues per element. The list is cleared and
	 * refilled in place, so the adapter keeps a valid reference. For example, "[{…}]" with all
	 * keys present yields one row.
	 */
	private void paseListXml(String json) {
		mParseFailed = false;
		try {
			if(mList == null) {
				mList = new ArrayList<ContentValues>();
			} else {
				mList.clear();
			}
			
			// Malformed text or a missing key throws JSONException and sets mParseFailed; rows
			// added before the failing element stay in mList.
			JSONArray jsonArr = new JSONArray(json);
			for(int i = 0 ; i < jsonArr.length() ; i++) {
				JSONObject jsonObj = jsonArr.getJSONObject(i); 
			
				ContentValues cv = new ContentValues();
				cv.put("pp_orderid",jsonObj.getString("pp_orderid"));
				cv.put("pp_prodcode", jsonObj.getString("pp_prodcode"));
			    cv.put("pp_prodname", jsonObj.getString("pp_prodname"));
			    
			    // getDouble also accepts numeric strings; the value is checked again through its
			    // string form, so 3.0 is tested as "3.0".
			    Double amountStr = jsonObj.getDouble("pp_amount");
			    if (ValidData.validAmount("" + amountStr)) {
			      cv.put("pp_amount", amountStr);
			    } else {
			      // Stored as Integer 0, which getAsDouble in getView still reads as 0.0.
			      cv.put("pp_amount", Integer.valueOf(0));
			    }
			    String applyStoreid = jsonObj.getString("pp_apply_storeid");
			    // The store id arrives as a string and is stored as an Integer, or as 0 when it
			    // fails validation.
			    if (ValidData.validInt(applyStoreid)) {
			      cv.put("pp_apply_storeid", Integer.valueOf(applyStoreid));
			    } else {
			      cv.put("pp_apply_storeid", Integer.valueOf(0));
			    }
			    
			    cv.put("pp_apply_storename", jsonObj.getString("pp_apply_storename"));
			    cv.put("pp_prepare_storename", jsonObj.getString("pp_prepare_storename"));
			    cv.put("pp_addtime", jsonObj.getString("pp_addtime"));
				mList.add(cv);
				
			} 
		} catch (JSONException e) {
			mParseFailed = true;
			e.printStackTrace();
		} catch(NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////////////
    /*                                                                                  *
     *                         isDestroy=true ;清理数据                                 *
     *                                                                                  *
     *                                                                                  */
    public void onDestroyView() {
    	// Set first so the handler, the background thread and the UI-thread runnable all stop
    	// before the data is cleared.
    	isDestroy = true;
   
    	//清理数据
    	if(mList != null) {mList.clear();}
    	
    	super.onDestroyView(); 
    }
	  
	//////////////////////////////////////////////////////////////////////////////////////
    /*                                                                                  *
     *                            退出这个Fragment                                      *
     *                                                                                  */ 
	public void onBackClick() {
		if(isDestroy) {return;}
		// Passing 0 means no enter animation; goout_right plays for the closing page.
		getActivity().finish();
		getActivity().overridePendingTransition(0,R.anim.goout_right);
	}
	/**
	 * The remaining frame callbacks have empty bodies.
	 */
	public void onConfirmClick() { 
 	} 
	public void onFinishClick() { 
	}
	public void onCloseClick() { 
 	}
	
	//////////////////////////////////////////////////////////////////////////////////////
    /*                                                                                  *
     *                   更新标题栏    &&    列表适配器                                   *
     *                                                                                  */    
	public void onTitle() {
		if(isDestroy) {return;}
        TextView vTopCenterTop = (TextView)getActivity().findViewById(R.id.windowTop_center_top);
    	vTopCenterTop.setText(getResources().getString(R.string.pickingInitDetail_title));
    	
    	// Read from the arguments again rather than from mOrderid; if the key is absent, string
    	// concatenation shows "null" after the label.
    	String orderid = getArguments().getString(PARAMS_ORDERID);
    	TextView vTopCenterBottom = (TextView)getActivity().findViewById(R.id.windowTop_center_bottom);
    	vTopCenterBottom.setText(getResources().getString(R.string.pickingInitDetail_orderid)+orderid);   
	}
	
	/**
	 * Reads the outer mList directly; getItem and getItemId return null and 0, so only getView
	 * uses the row data.
	 */
	public class ListAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;
		
		public ListAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}
		
		public int getCount() {
			return mList != null ? mList.size():0;
		}

		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int location) {
			return 0;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			if(isDestroy || mList == null) {return convertView;}
			
			ViewHolder lViewHolder;
			// A newly inflated row keeps its three TextViews in the tag, so recycled rows skip
			// findViewById.
			if (convertView == null) {
				lViewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.picking_init_detail_item, null);
				lViewHolder.vStore = (TextView)convertView.findViewById(R.id.pickingInitDetail_item_storename);
				lViewHolder.vProdname = (TextView)convertView.findViewById(R.id.pickingInitDetail_item_prodname);
				lViewHolder.vCount = (TextView)convertView.findViewById(R.id.pickingInitDetail_item_count);
				convertView.setTag(lViewHolder);
			} else {
				lViewHolder = (ViewHolder) convertView.getTag();
			}
			ContentValues cv = mList.get(position);
			// The "" + prefix turns a missing value into the text "null" instead of a null
			// argument.
			lViewHolder.vStore.setText(""+cv.getAsString("pp_apply_storename"));
			lViewHolder.vProdname.setText(""+cv.getAsString("pp_prodname"));
			lViewHolder.vCount.setText(Function.getFormatAmount(cv.getAsDouble("pp_amount")));
			return convertView;
		}
		
		public final class ViewHolder {
			public TextView vStore;
			public TextView vProdname;
			public TextView vCount;
		   }
	}
	
	//////////////////////////////////////////////////////////////////////////////////////
    /*                                                                                  *
     *                      子线程                                                       *
     *                                                                                  *
     *                                                                                  */
	private class ThreadTask {
		/**
		 * Starts a background thread at once; what selects the work, and the result always goes
		 * through runOnUiThread.
		 */
		public ThreadTask(final int what,final Bundle params) {
			if(isDestroy) {return;}
			
			new Thread(new Runnable() {
				public void run() {
					if(isDestroy) {return;}
					
					ResultClass rc = new ResultClass();
					rc.result = true;
					switch(what) {
					case ASYNCTASK_KEY_GETLIST:
						// The server text is parsed only on success; a parse failure turns the
						// result into an error with its own message.
						rc = queryList();                    //请求列表信息
						if(rc.result) {
							paseListXml(rc.mesg);
							if(mParseFailed) {rc.result = false; rc.mesg = "加载列表失败：数据格式错误";}
						}
						break;
					}
					runOnUiThread(what,rc);
				}
			}).start();
		}
		/**
		 * isDestroy is checked both before posting and inside the runnable, because the view can
		 * be destroyed between the two.
		 */
		private void runOnUiThread(final int what,final ResultClass rc) {
			if(isDestroy) {return;}
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					if(isDestroy) {return;}         //防止线程未结束，页面进行切换 
					
					// The progress view is hidden and the list shown even on failure, with the
					// error given as a tip.
					removeLoading(); 
					hideProgress();
					switch(what) {
					case ASYNCTASK_KEY_GETLIST:              
						setListAdapter();
						if(!rc.result) {showTips(rc.mesg);}
						break;
					} 
				}
			});
		}
	}
	
	/**
	 * Returns TAG as the name that identifies this fragment.
	 */
	public String getClassName() {return TAG;}
	public void setResults(Bundle result) {
	}
}
