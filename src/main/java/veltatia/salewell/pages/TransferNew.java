/*
 * Builds the screen for creating a stock transfer request: the user picks an outbound shop, adds
 * product rows through a separate input fragment, then submits them to the server. Once the
 * activity is created, the views are bound and an order number is obtained on a background thread.
 * It is reused from shared preferences when it starts with the current date string, otherwise it
 * is requested from the server, and it is stored in mOrderid on the UI thread. Child fragments
 * return data through setResults, which sets the outbound shop and its limit or adds and updates
 * rows in mList for ListAdapter to draw. Confirming runs saveTransferNew inside asyncTask, and the
 * inherited isDestroy flag, set in onDestroyView, is checked around every asynchronous step.
 */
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import veltatia.salewell.libs.SharedPreferenceUtil;
import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.lib.Loading;
import veltatia.salewell.pages.lib.Prompt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransferNew extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {

	public static final String TAG = "TransferNew";
	/**
	 * Key of the boolean put into the result bundle when a transfer is created successfully, so
	 * the calling activity can tell that a new order exists.
	 */
	public static final String PARAMS_COMPLETE_NEW = "veltatia.salewell.pages.TransferNew";
	
	/**
	 * Passed to asyncTask.execute and echoed back under "what", so onPostExecute knows which
	 * request finished.
	 */
	private static final int ASYNCTASK_KEY_NEW = 2;
	
	public static int PAGE_WIDTH = 615;
	/**
	 * Prefix of the preference key for the cached order number; the merchant and store ids are
	 * appended to it.
	 */
	public static final String SP_KEY_ORDERID = "veltatia.salewell.pages.TransferNew";
	/**
	 * Empty until setBuyNo succeeds; onConfirmClick refuses to submit while it is null or empty,
	 * and a successful submit sets it to null.
	 */
	private String mOrderid = "";
	
	private LinearLayout transfer_new_title;
	
	private TextView vApplyShop;
	private EditText vApplyOutshop;
	private ListView vList;
	private LinearLayout lProgress;
	private Button vNext;
	
	/**
	 * Name and transfer limit of the chosen outbound shop, both set together in setResults; the
	 * limit is 0 until a shop is chosen.
	 */
	private String mOutStoreName;
	private int mOutLimitAccount;
	
	/**
	 * Result of the last submit, written by doInBackground and read by onPostExecute.
	 */
	private ResultClass rcs;
	
	/**
	 * One ContentValues per product row, keyed pk_prodcode, pk_prodsn, pk_prodname, pk_amount and
	 * so on; arrayList holds the serial numbers of the rows that were appended.
	 */
	private List<ContentValues> mList;
	private ArrayList<String> arrayList;
	private ListAdapter mAdater;
	
	/**
	 * Installs the inherited mDelay handler; it drops messages after destroy and handles no
	 * message codes here.
	 */
	private void initDelay() {
		mDelay = new Handler() {
			public void handleMessage(Message msg) {
				if (isDestroy) {
					return;
				}
				switch (msg.what) {
				}
			}
		};
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.transfer_new, container, false);
	}
	
	/**
	 * isDestroy is reset before any asynchronous work starts, so the checks inside setBuyNo see a
	 * live fragment.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		initDelay();
		initView();
		setBuyNo();
	}
	
	/**
	 * Skipped when no user is logged in. The fetch runs off the UI thread, and isDestroy is
	 * checked before it, after it and again on the UI thread, because the fragment may be torn
	 * down at any point in between.
	 */
	private void setBuyNo() {
		if (!UserAuth.validLogin()) {
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				if (isDestroy) {
					return;
				}
				final ResultClass rc = getBuyNoFromNetwork();
				if (isDestroy) {
					return;
				}
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						if (isDestroy) {
							return;
						}
						// On success mesg carries the order number itself; on failure it carries
						// the error text shown to the user.
						if (rc.result) {
							mOrderid = rc.mesg;
						} else {
							showTips(rc.mesg);
						}
					}
				});
			}
		}).start();
	}
	
	/**
	 * Produces the order number in rc.mesg with rc.result true, or an error message with result
	 * false. For example, if the cached value is "X17" and the date string is "X", the cache is
	 * reused and no request is made.
	 */
	private ResultClass getBuyNoFromNetwork() {
		ResultClass rc = new ResultClass();
		rc.result = true;
		rc.mesg = "销售单号成功";
		// The cached id is read into a local here. mOrderid is set only by setBuyNo on the UI
		// thread.
		String cachedOrderid = getBuyNoShare();
		String date = Function.getDateTime(2, null);
		// indexOf equal to 0 means the cached value starts with the date string; a null or older
		// value falls through to the server request.
		if (cachedOrderid != null && cachedOrderid.indexOf(date) == 0) {
			rc.mesg = cachedOrderid;
		} else {
			Bundle bundle = UserAuth.getLoginInfo();
			String act = "getBatchNum";
			String jsonStr = null;
			String[] nets;
			JSONObject jo = new JSONObject();
			int versioncode = Function.getVersionCode(getActivity());
			String versionname = Function.getVersionName(getActivity());
			try {
				jo.put("appversion", versioncode+"_"+versionname);
				jo.put("appos", "android_pad_snack");
				jo.put("oper", bundle.getString("user"));
				jo.put("deviceid", bundle.getString("deviceid"));
				jo.put("OS_MERCHANTID", bundle.getInt("merchantid"));
				jo.put("OS_STOREID", bundle.getInt("storeid"));
				jo.put("OS_TYPE", "buyno");
				jsonStr = jo.toString();
			} catch (JSONException e) {
				e.printStackTrace();
				jsonStr = null;
			}
			if (jsonStr != null) {
				// The signature is computed over the raw JSON, before URL encoding replaces it in
				// jsonStr, so this order must be kept.
				String sign = Function.getSign(act, jsonStr);
				try {
					jsonStr = URLEncoder.encode(jsonStr, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				String url = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, jsonStr, sign);
				nets = HttpConnect.httpClientGet(url);
				// If destroyed, rc is returned as it stands, and the caller's own isDestroy check
				// keeps it from being applied.
				if (isDestroy) {
					return rc;
				}
				// nets[0] is the connection status, where "1" means connected, and nets[1] is the
				// response body.
				if (Integer.valueOf(nets[0]).intValue() != 1) {
					rc.result = false;
					rc.mesg = "获取盘点单号失败(连接失败)";
				} else {
					Bundle bres = JsonParser.parseHttpRes(nets[1]);
					int state = bres.getInt("state");
					if (state != 1) {
						rc.result = false;
						rc.mesg = bres.getString("mesg");
						// An empty server message is replaced with a generic format-error text so
						// the user never sees a blank tip.
						rc.mesg = (rc.mesg.equals(""))?"获取盘点单号失败,数据格式错误.":rc.mesg;
					} else {
						rc.mesg = bres.getString("mesg");
						// A new number from the server is cached only on success, under the same
						// merchant and store key that getBuyNoShare reads.
						setBuyNoShare(rc.mesg, false);
					}
				}
			} else {
				rc.result = false;
				rc.mesg = "获取盘点单号失败(数据解析异常)";
			}
		}
		return rc;
	}
	
	private String getBuyNoShare() {
		SharedPreferenceUtil sp = new SharedPreferenceUtil(getActivity());
		Bundle bundle = UserAuth.getLoginInfo();
		// The key is scoped per merchant and store. Merchant 12 and store 3 give
		// "veltatia.salewell.pages.TransferNew_12_3". It must match the key built in setBuyNoShare.
		String key = SP_KEY_ORDERID+"_"+(bundle.getInt("merchantid"))+"_"+(bundle.getInt("storeid"));
		// null is passed as the default, so a missing key yields null and fails the prefix check
		// in getBuyNoFromNetwork.
		return sp.read(key, null);
	}
	
	/**
	 * Writes only when removing or when buyno is non-empty, and returns false otherwise. Removing
	 * writes buyno as given under the key rather than deleting the entry.
	 */
	private Boolean setBuyNoShare(String buyno, Boolean isRemove) {
		if (isRemove || (!buyno.equals(""))) {
			SharedPreferenceUtil sp = new SharedPreferenceUtil(getActivity());
			Bundle bundle = UserAuth.getLoginInfo();
			String key = SP_KEY_ORDERID+"_"+(bundle.getInt("merchantid"))+"_"+(bundle.getInt("storeid"));
			return sp.insert(key, buyno);
		} else {
			return false;
		}
	}
	
	/**
	 * Binds the views from the activity layout and hides the row header until rows exist. The
	 * applying shop's id is stored as the tag of vApplyShop; setResults compares against it and
	 * Clicks passes it on as INSHOP. Both clickable views share the Clicks handler, which
	 * dispatches on the view id.
	 */
	private void initView() {
		lProgress = (LinearLayout) getActivity().findViewById(R.id.transferNew_progress);
		
		vApplyShop = (TextView) getActivity().findViewById(R.id.transferNew_applyshop);
		vApplyOutshop = (EditText) getActivity().findViewById(R.id.transferNew_outshop);
		vList = (ListView) getActivity().findViewById(R.id.transferNew_list);
		vNext = (Button) getActivity().findViewById(R.id.transferNew_next);
		transfer_new_title=(LinearLayout) getActivity().findViewById(R.id.transfer_new_title);
		hideTransferTitle();
		
		Bundle bundle = UserAuth.getLoginInfo();
		if (bundle != null && bundle.size() > 0) {
			vApplyShop.setText(""+bundle.getString("storename"));
			vApplyShop.setTag(bundle.getInt("storeid"));
		}
		vApplyOutshop.setOnClickListener(new Clicks());
		vNext.setOnClickListener(new Clicks());
		onTitle();
	}
	
	/**
	 * The header and the delete tip are shown together once the list has rows, and are hidden
	 * together when a delete empties it.
	 */
	private void showTransferTitle(){
		transfer_new_title.setVisibility(View.VISIBLE);
		TextView transfernewTitle=(TextView) (getActivity().findViewById(R.id.transferNew_tips_delete)); 
		transfernewTitle.setVisibility(View.VISIBLE);

	}
	private void hideTransferTitle(){
		transfer_new_title.setVisibility(View.GONE);
		TextView transfernewTitle=(TextView) (getActivity().findViewById(R.id.transferNew_tips_delete)); 
		transfernewTitle.setVisibility(View.GONE);
		
	}
	
	private void hideProgress() {
		lProgress.setVisibility(View.GONE);
		vList.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Creates the adapter at most once; later changes reuse it through notifyDataSetChanged.
	 */
	private void setListAdapter() {
		if (isDestroy) {
			return;
		}
		if (mAdater == null) {
			mAdater = new ListAdapter(getActivity());
			vList.setAdapter(mAdater);
		}
	}
	
	private void notifyListChange() {
		if (isDestroy) {
			return;
		} else {
			setListAdapter();
			mAdater.notifyDataSetChanged();
		}
	}

	
	public void onResume() {
		super.onResume();
		// Resizes the layout for the keyboard and keeps the keyboard hidden when the screen
		// appears.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE|WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}
	
	/**
	 * Builds and sends the applyGoods request from mList, mOrderid and the chosen outbound shop.
	 * Every row gets the same outbound store id, read from the vApplyOutshop tag, and the same
	 * name, mOutStoreName. Any JSON, null or illegal-state exception while building sets jsonStr
	 * to null.
	 */
	private ResultClass saveTransferNew(){
		ResultClass rc = new ResultClass();
		rc.result = true;
		rc.mesg = getResources().getString(R.string.sales_pay_success);
		final String submitFail = "调货失败";
		
		String jsonStr = null;
		String[] nets;
		
		Bundle bundle = UserAuth.getLoginInfo();
		JSONObject jo = new JSONObject();
		int versioncode = Function.getVersionCode(getActivity());
		String versionname = Function.getVersionName(getActivity());
		// Sum of all row amounts, compared with mOutLimitAccount before anything is sent.
		double totalAmount=0;//总件数
		try {
			jo.put("APPVERSION", versioncode+"_"+versionname);
			jo.put("APPOS", "android_pad_snack");
			jo.put("OPER", bundle.getString("user"));
			jo.put("DEVICEID", bundle.getString("deviceid"));
			jo.put("PP_MERCHANTID", bundle.getInt("merchantid"));
			jo.put("PP_STOREID", bundle.getInt("storeid"));
			jo.put("PP_ORDERID", mOrderid);
			jo.put("PP_TYPE", 6);
			jo.put("PP_APPLYUSER", bundle.getString("user"));
			jo.put("PP_APPLY_STOREID", bundle.getInt("storeid"));
			jo.put("PP_APPLY_STORENAME", bundle.getString("storename"));
			JSONArray json_arr = new JSONArray();
			int listLen = mList.size();
			for (int i=0;i<listLen;i++) {
				ContentValues cv = mList.get(i);
				JSONObject json_ob = new JSONObject();
				double amount = cv.getAsDouble("pk_amount");
				// Each row's amount is added in full to the total checked against the limit.
				totalAmount+=amount;
				json_ob.put("PP_PRODCODE", ""+cv.getAsString("pk_prodcode"));
				json_ob.put("PP_PRODSN", ""+cv.getAsString("pk_prodsn"));
				json_ob.put("PP_PRODNAME", ""+cv.getAsString("pk_prodname"));
				json_ob.put("PP_AMOUNT", amount);
				// The tag is the Integer stored by setResults; it is turned into a string and
				// parsed back to an int.
				json_ob.put("PP_PREPARE_STOREID", Integer.valueOf(vApplyOutshop.getTag().toString()));
				json_ob.put("PP_PREPARE_STORENAME", mOutStoreName);
				json_ob.put("PP_PREPAREUSER", "");
				json_arr.put(json_ob);
			}
			jo.put("prod", json_arr);
			jsonStr = jo.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			jsonStr = null;
			Log.e(TAG, "TransferNew JSONException");
		} catch (NullPointerException np) {
			jsonStr = null;
			System.out.println("TransferNew->NullPointerException "+np.getMessage());
		} catch (IllegalStateException is) {
			jsonStr = null;
			System.out.println("TransferNew->IllegalStateException "+is.getMessage());
		}
		// Sends only when the payload was built and the total is within the limit. For example,
		// with a limit of 10 and rows of 4 and 7, the total of 11 is rejected without any request.
		if (jsonStr != null&&totalAmount<=mOutLimitAccount) {
			String act = "applyGoods";
			String sign = Function.getSign(act, jsonStr);
			try {
				jsonStr = URLEncoder.encode(jsonStr, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String url = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, jsonStr, sign);
			nets = HttpConnect.httpClientGet(url);
			// A destroyed fragment returns early, and onPostExecute then ignores the result.
			if (isDestroy) {
				return rc;
			}
			if (Integer.valueOf(nets[0]).intValue() != 1) {
				rc.result = false;
				rc.mesg = submitFail+"："+"连接服务器失败。";
			} else {
				Bundle bres = JsonParser.parseHttpRes(nets[1]);
				int state = bres.getInt("state");
				if (state != 1) {
					rc.result = false;
					rc.mesg = bres.getString("mesg");
					rc.mesg = submitFail+"："+((rc.mesg.equals(""))?"数据格式错误":rc.mesg);
				} else {
					rc.mesg = bres.getString("mesg");
				}
			}
		} else {
			// The over-limit message takes precedence; the parse-error message is used only when
			// the total was within the limit but building failed.
			if(totalAmount>mOutLimitAccount){
				rc.result = false;
				rc.mesg = submitFail+"："+"调拨数量超过店铺限制最大可调拨商品数"+" "+mOutLimitAccount+" "+"件。";
			}else{
				rc.result = false;
				rc.mesg = submitFail+"："+"数据解析异常。";
			}
		}
		return rc;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (isDestroy || (resultCode == Activity.RESULT_CANCELED)) {
			return;
		}
	}
	
	@Override
	public void onDestroyView() {
		// The flag is set first so that pending threads and the AsyncTask callback bail out before
		// the lists are cleared.
		isDestroy = true;
		if (mList != null) {mList.clear();}
		if (arrayList != null) {arrayList.clear();}
		super.onDestroyView();
	}
	
	@Override
	public void onBackClick() {
		if (isDestroy) {
			return;
		}
		// Finishes the host activity and plays only an exit animation, with no enter animation.
		getActivity().finish();
		getActivity().overridePendingTransition(0, R.anim.goout_right); 
	}

	@Override
	public void onFinishClick() {
	}

	@Override
	public void onConfirmClick() {
		// The checks run in order: the keyboard is closed, an empty list shows a prompt, and a
		// missing order number shows a tip and starts a new fetch instead of submitting. Only
		// after the user confirms the prompt do the loading overlay and asyncTask start.
		if (isDestroy) {
			return;
		}
		closeShoftInputMode();
		if (mList == null || mList.size() <= 0) {
			mPrompt = new Prompt(getActivity(), vList).setSureButton(getResources().getString(R.string.close), null).setText("请先增加商品").show();
			return;
		}
		if (mOrderid == null || mOrderid.equals("")) {
			showTips("获取盘点单号失败");
			setBuyNo();
			return;
		}
		mPrompt = new Prompt(getActivity(), vNext).setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener(){
			public void onClick(View v) {
				mLoading = new Loading(getActivity(), vNext);
				mLoading.setText("正在提交");
				mLoading.show();
				new asyncTask().execute(ASYNCTASK_KEY_NEW);
			}
		}).setCloseButton(getResources().getString(R.string.cancel), null).setText("请确认是否要新建调货单？").show();
	}

	@Override
	public void onCloseClick() {
	}

	@Override
	public void onTitle() {
		if (isDestroy) {
			return;
		}
		// Writes this page's title into the shared top bar of the host window.
		TextView vTitle = (TextView) getActivity().findViewById(R.id.windowTop_center);
		vTitle.setText(getResources().getString(R.string.transferNew_title));
	}

	@Override
	public String getClassName() {
		return TAG;
	}

	@Override
	public void setResults(Bundle bundle) {
		if (isDestroy) {
			return;
		}
		String replace = bundle.getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY");
		if (replace.equals("SelectShops")) {
			// SelectShops result: a non-positive id or a blank name is ignored, and choosing the
			// applying shop itself only shows a tip.
			int outShopid = bundle.getInt("veltatia.salewell.pages.SelectShops.KEY");//outshopid
			String ourStoreName= bundle.getString("veltatia.salewell.pages.SelectShops.NAME").trim();
			String outShopName= ourStoreName;
			if (outShopid <= 0 || outShopName.equals("")) {
				return;
			}
			if (Integer.valueOf(vApplyShop.getTag().toString()) == outShopid) {
				showTips("不能选择和申请店铺一样的店铺");
			} else {
				mOutStoreName = outShopName;
				mOutLimitAccount = bundle.getInt("veltatia.salewell.pages.SelectShops.PARAMS_TRANSFER_AMOUNT");
				vApplyOutshop.setTag(outShopid);
				vApplyOutshop.setText(mOutStoreName);
			}
		}
		// TransferNewInput result: a POSITION inside the list edits that row in place, because the
		// ContentValues already held in mList is mutated. A missing or out-of-range POSITION,
		// which stays -1 or falls outside the list, appends a new row and records its serial
		// number. For example, with 2 rows, POSITION 1 updates the second row, while no POSITION
		// adds a third.
		if (replace.equals("TransferNewInput")) {
			if (mList == null) {mList = new ArrayList<ContentValues>();}
			if (arrayList == null) {arrayList = new ArrayList<String>();}
			int postition = -1;
			if (bundle.containsKey("veltatia.salewell.pages.transferNewInput.POSITION")) {
				postition = bundle.getInt("veltatia.salewell.pages.transferNewInput.POSITION");
			}
			ContentValues cv = new ContentValues();
			if (postition >= 0 && postition < mList.size()) {
				cv = mList.get(postition);
			} else {
				arrayList.add(bundle.getString("veltatia.salewell.pages.transferNewInput.PRODSN"));
				mList.add(cv);
			}
			cv.put("pk_prodcode", bundle.getString("veltatia.salewell.pages.transferNewInput.PRODCODE"));
			cv.put("pk_prodsn", bundle.getString("veltatia.salewell.pages.transferNewInput.PRODSN"));
			cv.put("pk_prodname", bundle.getString("veltatia.salewell.pages.transferNewInput.PRODNAME"));
			cv.put("pk_amount", bundle.getDouble("veltatia.salewell.pages.transferNewInput.COUNT"));
			cv.put("pk_outshop", bundle.getString("veltatia.salewell.pages.transferNewInput.STORE"));
			cv.put("pk_prepare_storename", bundle.getString("veltatia.salewell.pages.transferNewInput.STORE"));
			// The outbound shop address arrives under a SelectShops key, even in this input
			// result.
			cv.put("pk_outshopaddress", bundle.getString("veltatia.salewell.pages.SelectShops.STOREADDRESS"));
			cv.put("pk_outshopid", bundle.getInt("veltatia.salewell.pages.transferNewInput.STOREID"));
			cv.put("pp_reserve", bundle.getDouble("veltatia.salewell.pages.transferNewInput.RESERVE"));//盘点库存
			if(mList.size()>0 &&mList!=null){
				showTransferTitle();
			}
			// Also creates the adapter on the first added row.
			notifyListChange();
		}
	}

	/**
	 * Opens child fragments. An existing SelectShops or TransferNewInput fragment held by
	 * WindowActivity is reused; otherwise a new one is built with arguments that route its result
	 * back here through setResults.
	 */
	private class Clicks implements View.OnClickListener {
		public void onClick(View v) {
			if (isDestroy) {
				return;
			}
			Bundle bundle = new Bundle();
			Fragment frag;
			switch (v.getId()) {
			case R.id.transferNew_outshop:
				closeShoftInputMode();
				if (((WindowActivity) getActivity()).hasFragment("SelectShops")) {
					frag = ((WindowActivity) getActivity()).getFragment("SelectShops");
				} else {
					bundle.putString("veltatia.salewell.pages.WindowActivity.CLASS_KEY", getClassName());
					bundle.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", "SelectShops");
					bundle.putBoolean("isTransferNew", true);
					bundle.putBoolean("veltatia.salewell.pages.SelectShops.PARAMS_SHOW_ALL", false);
					bundle.putString("veltatia.salewell.pages.SelectShops.REQID", "outshop");
					frag = new SelectShops();
					frag.setArguments(bundle);
				}
				((WindowActivity) getActivity()).showFragment(frag, false);
				break;
			case R.id.transferNew_next:
				closeShoftInputMode();
				// A tag is set only after setResults accepts a shop, so no product can be added
				// before an outbound shop is chosen.
				if (vApplyOutshop.getTag() == null) {
					mPrompt = new Prompt(getActivity(), vNext).setSureButton(getResources().getString(R.string.close), null).setText("请先选择配出店铺").show();
					return;
				}
				if (((WindowActivity) getActivity()).hasFragment("TransferNewInput")) {
					frag = ((WindowActivity) getActivity()).getFragment("TransferNewInput");
				} else {
					// Passes the serial numbers of the rows already appended to the input page.
					bundle.putStringArrayList("ArrayListCode", arrayList);
					bundle.putString("veltatia.salewell.pages.WindowActivity.CLASS_KEY", TransferNew.TAG);
					bundle.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", "TransferNewInput");
					bundle.putInt("veltatia.salewell.pages.transferNewInput.INSHOP", (Integer) vApplyShop.getTag());
					bundle.putInt("veltatia.salewell.pages.transferNewInput.STOREID",(Integer)((vApplyOutshop.getTag()!=null)?vApplyOutshop.getTag():0));
					frag = new TransferNewInput();
					frag.setArguments(bundle);
				}
				((WindowActivity) getActivity()).showFragment(frag, false);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Draws the rows of mList directly and counts zero rows while the list is null.
	 */
	public class ListAdapter extends BaseAdapter {  
        private LayoutInflater mInflater;
        private Context mContext;
        public final class ViewHolder {
			public TextView vProdcode;
			public TextView vProdname;
			public TextView vCount;
        }
        public ListAdapter(Context context) {
        	mContext = context;
            mInflater = LayoutInflater.from(mContext);
        }
        @Override
        public int getCount() {
        	if (mList != null) {
        		return mList.size();
        	} else {
        		return 0;
        	}
        }
        @Override
        public Object getItem(int id) {return null;}
        @Override
        public long getItemId(int position) {return 0;}
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (isDestroy || mList == null) {
            	return convertView;
            }
            ViewHolder holder;
            // The view-holder pattern: inflated rows keep their TextViews in the tag, so recycled
            // views skip findViewById.
            if (convertView == null) {
            	holder = new ViewHolder();
            	convertView = mInflater.inflate(R.layout.transfer_new_item, null);
            	holder.vProdcode = (TextView) convertView.findViewById(R.id.transferNewItem_prodcode);
                holder.vProdname = (TextView) convertView.findViewById(R.id.transferNewItem_prodname);
                holder.vCount = (TextView) convertView.findViewById(R.id.transferNewItem_count);
                convertView.setTag(holder);
            } else {
            	holder = (ViewHolder) convertView.getTag();
            }
            final ContentValues cv = mList.get(position);
            String prodcode = ""+cv.getAsString("pk_prodcode");
            holder.vProdcode.setText(prodcode);
            // The code is stored as a tag only when it is not blank.
            if (!cv.getAsString("pk_prodcode").trim().equals("")) {
            	holder.vProdcode.setTag(cv.getAsString("pk_prodcode"));
            }
            holder.vProdname.setText(""+cv.getAsString("pk_prodname"));
            double count = cv.getAsDouble("pk_amount");
            holder.vCount.setText(Function.getFormatAmount(count));
            // The listeners are set on the row container, the parent of the code view. A tap
            // reopens the input page with EDIT and this POSITION, so its result updates the same
            // row; RESERVE is sent as -1 when the row has no pp_reserve.
            final LinearLayout viewParent = (LinearLayout) ((LinearLayout) holder.vProdcode.getParent());
            viewParent.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putString("veltatia.salewell.pages.WindowActivity.CLASS_KEY", TransferNew.TAG);
					bundle.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", "TransferNewInput");
					bundle.putInt("veltatia.salewell.pages.transferNewInput.POSITION", position);
					bundle.putInt("veltatia.salewell.pages.transferNewInput.INSHOP", (Integer) vApplyShop.getTag());
					bundle.putString("veltatia.salewell.pages.transferNewInput.PRODCODE", ""+cv.getAsString("pk_prodcode"));
					bundle.putString("veltatia.salewell.pages.transferNewInput.PRODSN", ""+cv.getAsString("pk_prodsn"));
					bundle.putString("veltatia.salewell.pages.transferNewInput.PRODNAME", ""+cv.getAsString("pk_prodname"));
					bundle.putDouble("veltatia.salewell.pages.transferNewInput.COUNT", cv.getAsDouble("pk_amount"));
					bundle.putString("veltatia.salewell.pages.transferNewInput.STORE", ""+cv.getAsString("pk_outshop"));
					bundle.putInt("veltatia.salewell.pages.transferNewInput.STOREID", cv.getAsInteger("pk_outshopid"));
					bundle.putString("veltatia.salewell.pages.SelectShops.STOREADDRESS", ""+cv.getAsString("pk_outshopaddress"));
					if (cv.containsKey("pp_reserve")) {
						bundle.putDouble("veltatia.salewell.pages.transferNewInput.RESERVE", cv.getAsDouble("pp_reserve"));
					} else {
						bundle.putDouble("veltatia.salewell.pages.transferNewInput.RESERVE", -1);
					}
					bundle.putBoolean("veltatia.salewell.pages.transferNewInput.EDIT", true);
					Fragment frag = new TransferNewInput();
					frag.setArguments(bundle);
					((WindowActivity) getActivity()).showFragment(frag, false);
				}});
            // A long press asks for confirmation, then removes the row at this position and the
            // first serial in arrayList that matches its pk_prodsn. Returning true consumes the
            // long press, so the tap listener does not also fire.
            viewParent.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					mPrompt = new Prompt(getActivity(), vNext).setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener(){
						public void onClick(View v) {
							Thread thread = new Thread() {
								public void run() {
									if (isDestroy == null) {
										return;
									}
									if (getActivity() == null) {
										return;
									}
									Boolean delete = false;//删除状态
									if (mList != null) {
										if (position < mList.size()) {
											String sn = mList.get(position).getAsString("pk_prodsn");
											mList.remove(position);
											delete = true;
											if (!sn.equals("") && delete) {
												if (arrayList != null) {
													for (int i=0;i<arrayList.size();i++) {
														if (sn.equals(arrayList.get(i))) {
															arrayList.remove(i);
															break;
														}
													}
												}
											}
										}
									}
									final Boolean fDelete = delete;
									if (isDestroy) {
										return;
									}
									getActivity().runOnUiThread(new Runnable() {
										public void run() {
											if (isDestroy) {
												return;
											}
											if (fDelete) {
												showTips("删除成功");
												notifyDataSetChanged();
												if(mList.size()<1){
													hideTransferTitle();
												}
											} else {
												mPrompt = new Prompt(getActivity(), vNext).setSureButton(getResources().getString(R.string.confirm), null).setText("删除失败").show();
											}
										}
									});
								}
							};
							thread.run();
						}}).setCloseButton(getResources().getString(R.string.cancel), null).setText("请确认是否要删除？").show();
					return true;
				}});
            return convertView;
        }
    }
	
	/**
	 * Runs saveTransferNew in the background and stores the result in rcs; the Bundle only reports
	 * which request it was.
	 */
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle> {
		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle res = new Bundle();
			res.putBoolean("result", true);
			// When destroyed, no "what" key is added, so onPostExecute matches no case.
			if (isDestroy) return res;
			switch (params[0]) {
			case ASYNCTASK_KEY_NEW:
				rcs = saveTransferNew();
				res.putInt("what", ASYNCTASK_KEY_NEW);
				break;
			}
			return res;
		}
		@Override
		protected void onProgressUpdate(Integer... progress) {
			
		}
		@Override
		protected void onPostExecute(Bundle res) {
			if (isDestroy) {
				return;
			}
			removeLoading();
			hideProgress();
			int what = -1;
			if (res.containsKey("what")) {
				what = res.getInt("what");
			}
			switch (what) {
			case ASYNCTASK_KEY_NEW:
				if (rcs.result) {
					if(mList!=null&&mList.size()>0){
						mList.clear();
					}
					mOrderid=null;
					PickingInit.setOrderidShare(getActivity().getApplicationContext(), "", true);
					showTips("新建调货单成功");
					Bundle r = new Bundle();
					r.putBoolean(PARAMS_COMPLETE_NEW, true);
					setBuyNoShare("", true);
					setBuyNo();
					Intent intent = new Intent();
					intent.putExtra("bundle", r);
					getActivity().setResult(Activity.RESULT_OK, intent); 
					getActivity().finish();
					getActivity().overridePendingTransition(0, R.anim.goout_right);
				} else {
					mPrompt = new Prompt(getActivity(), vNext).setSureButton(getResources().getString(R.string.close), null).setText(rcs.mesg).show();
				}
				break;
			}
		}
	}

}
