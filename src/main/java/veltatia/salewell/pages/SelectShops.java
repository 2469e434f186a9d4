/*
 * Fetches the merchant's store list from the chain API on a background task, shows it as a
 * single-choice radio list, and hands the chosen store back to the caller. onActivityCreated binds
 * the views, reads login info, starts the task and shows the progress panel; onPostExecute later
 * parses the JSON reply into data and refreshes ListAdapter. A row click records the chosen
 * position in the ListView's tag and the store name, id and limit in tempReturnStr and
 * mTransferAcount. Confirm or finish then passes these either to another fragment of
 * WindowActivity through setResults, or to the calling activity as a result bundle. isDestroy is
 * checked before the task's work and before navigation so they do nothing after onDestroy.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import veltatia.salewell.inc.Ini;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.HttpConnect;
import veltatia.salewell.libs.ValidData;
import veltatia.salewell.pages.lib.BasicFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectShops extends BasicFragment implements
		WindowFrameTop.OnWindowFrameTopActionListener {
	public static final String TAG = "SelectShops";
	public final static String PARAMS_PRODUCT = "veltatia.salewell.pages.SelectShops.PRODUCT";
	public final static String PARAMS_POSITION = "veltatia.salewell.pages.SelectShops.POSITION";
	public final static String PARAMS_NAME = "veltatia.salewell.pages.SelectShops.NAME";
	public final static String PARAMS_KEY = "veltatia.salewell.pages.SelectShops.KEY";
	public final static String PARAMS_ADDRESS = "veltatia.salewell.pages.SelectShops.ADDRESS";
	public final static String PARAMS_RESERVE = "veltatia.salewell.pages.SelectShops.RESERVE";
	public final static String PARAMS_GETRESERVE = "veltatia.salewell.pages.SelectShops.GETRESERVE";
	public final static String PARAMS_REQID = "veltatia.salewell.pages.SelectShops.REQID";
	public final static String PARAMS_TRANSFER_AMOUNT = "veltatia.salewell.pages.SelectShops.PARAMS_TRANSFER_AMOUNT";
	public static final String PARAMS_SHOW_PICKING ="veltatia.salewell.pages.SelectShops.PARAMS_SHOW_PICKING";
	public static final String PARAMS_SHOW_ALL= "veltatia.salewell.pages.SelectShops.PARAMS_SHOW_ALL";
	public static int PAGE_WIDTH = 615;
	/**
	 * Index 0 holds the chosen store name and index 1 its id as text; both stay null until a row
	 * is clicked, and then performBack sends an empty name, key 0 and amount 0.
	 */
	private String[] tempReturnStr=new String[2];
	/**
	 * ms_limit_num of the last clicked row, returned as PARAMS_TRANSFER_AMOUNT.
	 */
	private int mTransferAcount;
	/**
	 * One map per store with String ms_storeid and ms_storename and Integer ms_limit_num; the
	 * adapter, the task and setListItemSeleted all read this same list.
	 */
	private List<HashMap<String, Object>> data;
	private ListView vList;
	private RelativeLayout lProgress;
	private ListAdapter mAdater;

	private int versioncode;
	private String versionname;
	private String merchantid;
	private String oper;
	private String mDeviceid;
	private static final int ASYNCTASK_KEY_GET_NETWORK_LIST = 0x02;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.select_shops, container, false);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		initView();
		// The progress panel shows until onPostExecute hides it; it must come after initView,
		// which binds lProgress and vList.
		showProgress();
	}

	private void initView() {

		lProgress = (RelativeLayout) getActivity().findViewById(
				R.id.selectShops_progress);

		vList = (ListView) getActivity().findViewById(R.id.selectShops_list);


		Bundle userBundle = UserAuth.getLoginInfo();
		merchantid = userBundle.getInt("merchantid") + "";
		oper = userBundle.getString("user");
		mDeviceid = userBundle.getString("deviceid");
		versioncode = Function.getVersionCode(getActivity());
		versionname = Function.getVersionName(getActivity());
		
		// The list and adapter are created only once, so a view rebuilt for the same fragment
		// reuses the loaded entries.
		if (data == null) {
			data = new ArrayList<HashMap<String, Object>>();
		}
		if (mAdater == null) {
			mAdater = new ListAdapter(getActivity());
		}
		vList.setAdapter(mAdater);

	
		new asyncTask().execute(ASYNCTASK_KEY_GET_NETWORK_LIST);
		onTitle();
	}

	private void showProgress() {
		lProgress.setVisibility(View.VISIBLE);
		vList.setVisibility(View.GONE);
	}

	private void hideProgress() {
		lProgress.setVisibility(View.GONE);
		vList.setVisibility(View.VISIBLE);
	}
	
	/**
	 * True only when the isTransferNew argument is present and true; onPostExecute then keeps only
	 * stores whose limit is above zero.
	 */
	private boolean isPickingNewInput(){
		boolean boo=false;
		if(getArguments()!=null&&getArguments().containsKey("isTransferNew")&&getArguments().getBoolean("isTransferNew")){
			boo=true;
		}		
		return boo;
	}
	
	/**
	 * Signs the parameter map under act and posts the form body to the chain server; onPostExecute
	 * reads element 0 as a status number, where 1 means success, and element 1 as the JSON reply
	 * text.
	 */
	private String[] queryBranchList() {
		String act = "queryBranchList";
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("appversion", versioncode + "_" + versionname);
		map.put("appos", "android_pad_snack");
		map.put("oper", oper);
		map.put("deviceid", mDeviceid);
		map.put("merchantid", merchantid);

		String sign = Function.getSign(act, map);
		String ts = getPostParam(act, Function.getP(map), sign);
		String[] temps = HttpConnect
				.urlConnectPost(Ini._API_SERVER_CHAIN, ts);
		return temps;
	}
	
	

	/**
	 * Builds a body such as act=queryBranchList&p=...&sign=...&r=0.4172, where r is a new random
	 * double on every call.
	 */
	public String getPostParam(String act, String p, String sign) {
		StringBuilder sb = new StringBuilder();
		sb.append("act=").append(act).append("&").append("p=").append(p)
				.append("&").append("sign=").append(sign).append("&").append("r=")
				.append(Math.random());
		return sb.toString();
	}

	@Override
	public void onDestroy() {
		isDestroy = true;
		if (data != null) {
			data.clear();
		}
		super.onDestroy();
	}

	@Override
	public void onBackClick() {
		goBack();
	}

	@Override
	public void onConfirmClick() {
		performBack();
	}

	@Override
	public void onFinishClick() {
		performBack();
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

	public void onTitle() {

		if (!isDestroy) {

			TextView vTitle_center = (TextView) getActivity().findViewById(
					R.id.windowTop_center);
			vTitle_center.setText(getResources().getString(
					R.string.title_select_shops));

		}
	}

	private void performBack() {
		if (!isDestroy) {

			closeShoftInputMode();
			String backClass = null;
			if (getArguments() != null
					&& getArguments().containsKey(
							"veltatia.salewell.pages.WindowActivity.CLASS_KEY")) {
				backClass = getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY");
			}

			Bundle args = new Bundle();
			// A complete pair exists only after a row click; the id text is parsed with
			// Integer.valueOf, so it must be a decimal integer.
			if (tempReturnStr != null&&tempReturnStr.length>1 && tempReturnStr[0]!=null&&tempReturnStr[1]!=null) {
				args.putString(PARAMS_NAME, tempReturnStr[0]);
				args.putInt(PARAMS_KEY,
						Integer.valueOf(tempReturnStr[1]));
				args.putInt(PARAMS_TRANSFER_AMOUNT, mTransferAcount);
			} else {
				args.putString(PARAMS_NAME, "");
				args.putInt(PARAMS_KEY, 0);
				args.putInt(PARAMS_TRANSFER_AMOUNT, 0);
			}
			args.putString(PARAMS_ADDRESS, "");
			if (getArguments() != null
					&& getArguments().containsKey(
							PARAMS_REQID)) {
				args.putString(
						PARAMS_REQID,
						getArguments().getString(
								PARAMS_REQID));
			} else {
				args.putString(
						PARAMS_REQID, "");
			}

			// When CLASS_KEY names a fragment, the result goes to it through setResults and it is
			// shown in place of this one using CLASS_REPLACE_KEY; otherwise the activity finishes
			// with RESULT_OK and args under the "bundle" extra.
			if (backClass != null && !backClass.equals("")) {
				Fragment fragment = ((WindowActivity) getActivity())
						.getFragment(backClass);

				args.putString(
						"veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY",
						getArguments().getString(
								"veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
				((WindowFrameTop.OnWindowFrameTopActionListener) fragment)
						.setResults(args);
				((WindowActivity) getActivity()).showFragment(fragment, true,
						getArguments().getString(
								"veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
			} else {

				Intent intent = new Intent();

				intent.putExtra("bundle", args);
				getActivity().setResult(Activity.RESULT_OK, intent);

				getActivity().finish();
				getActivity().overridePendingTransition(0, R.anim.goout_right);
			}
		}
	}

	/**
	 * Same navigation as performBack, but no result is handed to the target fragment or activity.
	 */
	private void goBack() {
		if (!isDestroy) {

			closeShoftInputMode();
			String backClass = null;
			if (getArguments() != null
					&& getArguments().containsKey(
							"veltatia.salewell.pages.WindowActivity.CLASS_KEY")) {
				backClass = getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY");
			}
			if (backClass != null && !backClass.equals("")) {
				Fragment fragment = ((WindowActivity) getActivity())
						.getFragment(backClass);
				((WindowActivity) getActivity()).showFragment(fragment, true,
						getArguments().getString(
								"veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
			} else {

				getActivity().finish();
				getActivity().overridePendingTransition(0, R.anim.goout_right);
			}

		}
	}

	/**
	 * Clicks the list child at the same index as each entry whose ms_storename equals shop; a null
	 * or empty shop does nothing.
	 */
	public void setListItemSeleted(String shop) {
		if ((shop != null) && !shop.equals("")) {
			for (int i = 0; i < data.size(); i++) {
				if (shop.equals(data.get(i).get("ms_storename"))) {
					vList.getChildAt(i).performClick();
				}
			}
		}
	}

	public class ListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;

		public ListAdapter(Context context) {
			this.mContext = context;
			mInflater = LayoutInflater.from(this.mContext);
		}

		@Override
		public int getCount() {
			return data.size();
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

			ViewHolder vHolder = null;
			if (convertView == null) {
				vHolder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.list_item_radio, null);
				vHolder.vRadio = (RadioButton) convertView
						.findViewById(R.id.listItemRadio_radio);
				vHolder.vName = (TextView) convertView
						.findViewById(R.id.listItemRadio_name);

				convertView.setTag(vHolder);
			} else {
				vHolder = (ViewHolder) convertView.getTag();
			}

			final HashMap<String, Object> map = data.get(position);

			String storeName = "" + map.get("ms_storename");

			vHolder.vName.setText(storeName);

			// The ListView's tag holds the selected position, so a recycled row is checked only
			// when it is bound to that position.
			if (vList.getTag() != null
					&& ((Integer) vList.getTag()).intValue() == position) {
				vHolder.vRadio.setChecked(true);
			} else {
				vHolder.vRadio.setChecked(false);
			}

			// The listener is set again on every bind so it captures this row's map and position
			// rather than those of the row the view last showed.
			LinearLayout layout = (LinearLayout) (vHolder.vName).getParent();
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (null == map || map.size() == 0) {
						return;
					} else {
						  // The cast matches the Integer that onPostExecute stores under
						  // ms_limit_num.
						  mTransferAcount = (Integer) map.get("ms_limit_num");
						
					}
					// Storing the position and redrawing makes the choice exclusive: clicking row
					// 2 after row 0 sets the tag to 2, and row 0 is redrawn unchecked.
					vList.setTag(position);
					if (!isDestroy && getActivity() != null && mAdater != null) {
						mAdater.notifyDataSetChanged();
					}
					
					tempReturnStr[0] = "" + map.get("ms_storename");

					tempReturnStr[1] = "" + map.get("ms_storeid");
					

				}

			});

			return convertView;
		}

		public final class ViewHolder {
			public TextView vName;
			public RadioButton vRadio;
		}
	}

	// 查询
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle> {
		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle b = new Bundle();
			b.putBoolean("result", true);
			if (!isDestroy) {
				switch (params[0].intValue()) {
				
				
				case ASYNCTASK_KEY_GET_NETWORK_LIST:
					String[] ss = queryBranchList();
					b.putStringArray("storeArray", ss);
					break;
				}
			}

			return b;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {

		}

		@Override
		protected void onPostExecute(Bundle res) {
			if (!isDestroy) {
				removeLoading();
				hideProgress();

				// result[0] must parse as an integer; anything other than 1 is treated as a failed
				// request and only the tip is shown.
				String[] result = res.getStringArray("storeArray");
				int state = Integer.valueOf(result[0]);
				String mesg = result[1];

				if (state != 1) {
					showTips("获取店铺失望，请检查网络是否正常。");
				}else {
					try {
					JSONObject obj = new JSONObject(mesg);
					// Starts at -100 so a reply without state counts as a failure, and its mesg,
					// or an empty string, is shown as the tip.
					int returnState = -100;
					if (obj.has("state")) {
						returnState = obj.getInt("state");
					}
					
					String returnMsg = "";
					if (obj.has("mesg")) {
						returnMsg = obj.getString("mesg");
					}
					
					if (returnState == 1) {

						// On success mesg is itself the text of a JSON array of stores, parsed a
						// second time here.
						JSONArray jsonArr = new JSONArray(returnMsg);
						// The old entries are cleared only once a new array has parsed, so a
						// failed reply leaves the current list on screen.
						data.clear();

						for (int i = 0; i < jsonArr.length(); i++) {
							JSONObject ajson = jsonArr.getJSONObject(i);
							String ms_storeid=""; 
							if (ajson.has("ms_storeid")) {
								ms_storeid = ajson.getString("ms_storeid");
							}

							String ms_storename = "";
							if (ajson.has("ms_storename")) {
								ms_storename = ajson.getString("ms_storename");
							}
							// The limit is read as text and kept only if ValidData.validInt
							// accepts it, otherwise 0; for example "5" becomes 5 and a missing
							// field becomes 0.
							String ms_limit_num="0";
							int limitNum=0;
							if (ajson.has("ms_limit_num")) {
								ms_limit_num = ajson.getString("ms_limit_num");
							}
							
							if (ValidData.validInt(ms_limit_num+"")) {
								limitNum = Integer.valueOf(ms_limit_num);
							}
							
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("ms_storeid", ms_storeid);
							map.put("ms_storename", ms_storename);
							map.put("ms_limit_num", limitNum);
							
							// 如果是新增调拨单，有补货数量的店铺才显示给选择
							if (!isPickingNewInput()) {   
								data.add(map);
							} else {
								// For a new transfer, a store with limit 0 is left out, so a reply
								// of limits 3, 0 and 7 lists two stores.
								if (limitNum > 0) {
									data.add(map);
								} 
							}

						}
						// Redraws the list from data; the radio selection in the ListView's tag is
						// kept.
						mAdater.notifyDataSetChanged();
					} else {
						String s = "";
						if (obj.has("mesg")) {
							s = obj.getString("mesg");
						}
						showTips(s);
					}
					}catch (JSONException e) {
						e.printStackTrace();
					}
				}

			}
		}
	}
}
