/*
 * Lists chain distribution orders, fetched page by page from the server with queryApplyGoodsList,
 * in a pull-to-refresh list backed by mList. Subclasses change the layout, order type, request
 * filter, row state text, detail page and button handling through the protected hooks. load builds
 * the request from those hooks on a worker thread and applies the page on the UI thread. request
 * is the shared static sender: it adds the app, user and store keys and reads the server's state
 * and message. Detail pages and new orders open in WindowActivity, and a RESULT_OK coming back
 * from them reloads the first page.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import veltatia.salewell.inc.Ini;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.HttpConnect;
import veltatia.salewell.libs.JsonParser;
import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.sql.ProductPrepare;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 拣货: the distribution orders this store made for the branches (PickingNew), newest first, ten a
 * page (pull up for more, pull down to reload). A row opens its detail; the initial distribution
 * (PickingInit) is one tap away. The picking history and the transfer lists are the same list of
 * other orders and extend it.
 */
public class Picking extends BasicFragment {
	/**
	 * Request codes for the windows opened here; onActivityResult does not tell them apart.
	 */
	protected static final int REQUEST_NEW = 1;
	protected static final int REQUEST_DETAIL = 2;
	/**
	 * Page size: sent as PP_MAX and used as the step from one page cursor to the next.
	 */
	private static final int REQUEST_MAX = 10;

	private PullToRefreshListView mPullToRefreshListView;
	private ListView vList;
	private View lProgress;
	private ListAdapter mAdapter;
	/**
	 * Backs the adapter, and is changed only on the UI thread inside load's callback.
	 */
	private final List<ContentValues> mList = new ArrayList<ContentValues>();
	/**
	 * Offset of the last page accepted. Pull up asks for mCursor + 10, so after the first page it
	 * asks for 10. An empty page leaves mCursor at 0, so the next pull asks for 10 again.
	 */
	private int mCursor = 0;

	protected int getLayout() {
		return R.layout.picking;
	}

	/** PP_TYPE of the orders listed. */
	protected int getType() {
		return ProductPrepare.VALUE_TYPE_NEW;
	}

	/** Narrows the list request beyond the order type. */
	protected void putFilter(JSONObject json) throws JSONException {
	}

	/** The state shown on a row for the order's PP_STATUS. */
	protected String getState(int status) {
		return "已出单";
	}

	/** Opens an order's lines; the picking history opens them in PickingInitDetail. */
	protected void openDetail(ContentValues order, String className) {
		// Row values carry the tf_ keys that load gives them, mapped here onto PickingInitDetail's
		// parameter keys.
		Bundle args = new Bundle();
		args.putString(PickingInitDetail.PARAMS_ORDERID, order.getAsString("tf_orderid"));
		args.putInt(PickingInitDetail.PARAMS_APPLYSTOREID, order.getAsInteger("tf_apply_storeid"));
		args.putString(PickingInitDetail.PARAMS_APPLYSTORENAME, order.getAsString("tf_applyshop"));
		args.putInt(PickingInitDetail.PARAMS_PREPARESTOREID, order.getAsInteger("tf_prepare_storeid"));
		args.putString(PickingInitDetail.PARAMS_PREPARESTORENAME, order.getAsString("tf_outshop"));
		args.putInt(PickingInitDetail.PARAMS_STATUS, order.getAsInteger("tf_state"));
		openWindow(className, args, REQUEST_DETAIL);
	}

	protected void openDetail(ContentValues order) {
		openDetail(order, "PickingDetail");
	}

	/**
	 * Starts WindowActivity from this fragment with startActivityForResult, so the result reaches
	 * this fragment's onActivityResult. REORDER_TO_FRONT brings an existing instance forward
	 * instead of stacking another.
	 */
	protected void openWindow(String className, Bundle args, int requestCode) {
		Intent intent = new Intent(getActivity(), WindowActivity.class);
		intent.putExtra("veltatia.salewell.pages.WindowActivity.CLASS_KEY", className);
		if (args != null) {
			intent.putExtra("veltatia.salewell.pages.WindowActivity.PARAMETER", args);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivityForResult(intent, requestCode);
		getActivity().overridePendingTransition(R.anim.goin_right, 0);
	}

	/** Replaces this right pane, as the chain pages switch between their lists and forms. */
	protected void showPage(Fragment fragment) {
		// The replaced fragment goes on the back stack, so Back returns to this list.
		FragmentTransaction mFt = getActivity().getFragmentManager().beginTransaction();
		mFt.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left);
		mFt.replace(R.id.main_RightMain, fragment, "main_RightMain");
		mFt.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		mFt.addToBackStack(null);
		mFt.commit();
	}

	/** The buttons of the page's layout; a layout holds only its own. */
	protected void onButtonClick(int id) {
		// Only the two picking buttons are handled here; other ids fall through unless a subclass
		// overrides this.
		if (id == R.id.picking_new) {
			openWindow("PickingNew", null, REQUEST_NEW);
		} else if (id == R.id.picking_init) {
			showPage(new PickingInit());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(getLayout(), container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		lProgress = getView().findViewById(R.id.picking_progress);
		// One listener serves every button. It first drops any loading view, and it ignores clicks
		// once the view is destroyed.
		View.OnClickListener clicks = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isDestroy) {
					removeLoading();
					onButtonClick(v.getId());
				}
			}
		};
		// Covers the buttons of every layout these pages use; ids missing from the current layout
		// are skipped.
		for (int id : new int[] { R.id.picking_new, R.id.picking_init, R.id.transfer_new, R.id.transfer_history }) {
			if (getView().findViewById(id) != null) {
				getView().findViewById(id).setOnClickListener(clicks);
			}
		}
		mPullToRefreshListView = (PullToRefreshListView) getView().findViewById(R.id.picking_PullToRefreshListView);
		// Pull down reloads from the first page; pull up asks for the page after the last one
		// accepted.
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				load(0);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				load(mCursor + REQUEST_MAX);
			}
		});
		vList = mPullToRefreshListView.getRefreshableView();
		mAdapter = new ListAdapter(getActivity());
		vList.setAdapter(mAdapter);
		// The progress view stays up until the first load answers.
		lProgress.setVisibility(View.VISIBLE);
		load(0);
	}

	/** Asks for the page of orders at cursor; the first page replaces the list, a later one is added to it. */
	private void load(final int cursor) {
		// Runs the network request off the UI thread. isDestroy is checked before the request,
		// after it and again on the UI thread, because the view may go away at any of these
		// points.
		new Thread() {
			@Override
			public void run() {
				if (isDestroy) {
					return;
				}
				ResultClass result;
				// Rows are collected in a separate list and added to mList only on the UI thread,
				// so the adapter never sees a half-built page.
				final List<ContentValues> page = new ArrayList<ContentValues>();
				try {
					JSONObject json = new JSONObject();
					json.put("PP_ORDERID", "");
					json.put("PP_TYPE", getType());
					json.put("PP_MAX", REQUEST_MAX);
					json.put("PP_CURSOR", cursor);
					// Subclass filters go in after the common keys, so they can overwrite them.
					putFilter(json);
					result = request(getActivity(), "queryApplyGoodsList", json, "加载列表失败");
					if (result.result) {
						// On success the reply's mesg holds the JSON array of orders. Each row is
						// renamed to the tf_ keys that the adapter and openDetail read.
						JSONArray rows = new JSONArray(result.mesg);
						for (int i = 0; i < rows.length(); i++) {
							JSONObject row = rows.getJSONObject(i);
							ContentValues cv = new ContentValues();
							cv.put("tf_orderid", row.getString("pp_orderid"));
							cv.put("tf_count", row.getDouble("pp_amount"));
							cv.put("tf_apply_storeid", row.getInt("pp_apply_storeid"));
							cv.put("tf_prepare_storeid", row.getInt("pp_prepare_storeid"));
							cv.put("tf_applyshop", row.getString("pp_apply_storename"));
							cv.put("tf_outshop", row.getString("pp_prepare_storename"));
							// Keeps only the first ten characters of pp_addtime for the date
							// column.
							cv.put("tf_date", row.getString("pp_addtime").substring(0, 10));
							cv.put("tf_state", row.getInt("pp_status"));
							page.add(cv);
						}
					}
				} catch (JSONException e) {
					result = new ResultClass();
					result.mesg = "加载列表失败：数据解析异常。";
				}
				final ResultClass rc = result;
				if (isDestroy) {
					return;
				}
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isDestroy) {
							return;
						}
						lProgress.setVisibility(View.GONE);
						mPullToRefreshListView.onRefreshComplete();
						// A failure keeps the current list. The first page always replaces the
						// list, even when empty. A later page is taken only when it has rows, so
						// mCursor never moves past the last page that had any.
						if (!rc.result) {
							showTips(rc.mesg);
						} else if (cursor == 0 || page.size() > 0) {
							if (cursor == 0) {
								mList.clear();
							}
							mCursor = cursor;
							mList.addAll(page);
							mAdapter.notifyDataSetChanged();
						}
						if (mList.isEmpty()) {
							showTips(getResources().getString(R.string.picking_no_order));
						}
						// With no rows only pull down is offered, since there is nothing to page
						// past.
						mPullToRefreshListView.setMode(mList.isEmpty() ? PullToRefreshBase.Mode.PULL_FROM_START : PullToRefreshBase.Mode.BOTH);
					}
				});
			}
		}.start();
	}

	/**
	 * Sends a chain order action (the JSON form, signed before it is encoded) with the app and
	 * store keys added. On success mesg holds the reply's mesg; otherwise the reason after fail.
	 * Runs off the UI thread.
	 */
	static ResultClass request(Context context, String act, JSONObject json, String fail) throws JSONException {
		// The login info supplies operator, device, merchant and store. These puts change the JSON
		// object that was passed in.
		ResultClass rc = new ResultClass();
		Bundle loginInfo = UserAuth.getLoginInfo();
		json.put("APPVERSION", Function.getVersionCode(context) + "_" + Function.getVersionName(context));
		json.put("APPOS", "android_pad_snack");
		json.put("OPER", loginInfo.getString("user"));
		json.put("DEVICEID", loginInfo.getString("deviceid"));
		json.put("PP_MERCHANTID", loginInfo.getInt("merchantid"));
		json.put("PP_STOREID", loginInfo.getInt("storeid"));
		// The signature covers the plain JSON text, while the URL carries it URL-encoded as UTF-8.
		String p = json.toString();
		String[] result;
		try {
			result = HttpConnect.httpClientGet(Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, URLEncoder.encode(p, "UTF-8"), Function.getSign(act, p)));
		} catch (UnsupportedEncodingException e) {
			// An encoding failure is treated like a failed connection.
			result = new String[] { "0", "" };
		}
		// The first element of the HTTP result must be 1 for a connection. The second is the body,
		// parsed for state and mesg, where state 1 means success.
		if (!"1".equals(result[0])) {
			rc.mesg = fail + "：连接服务器失败。";
		} else {
			Bundle http = JsonParser.parseHttpRes(result[1]);
			rc.result = http.getInt("state") == 1;
			// A failure reply with an empty mesg is reported as a data format error after the fail
			// prefix.
			rc.mesg = rc.result ? http.getString("mesg") : fail + "：" + (http.getString("mesg").equals("") ? "数据格式错误" : http.getString("mesg"));
		}
		return rc;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A new order or a reviewed one changes the list.
		if (!isDestroy && resultCode == Activity.RESULT_OK) {
			// Any successful window result reloads from the first page, replacing the list.
			load(0);
		}
	}

	@Override
	public void onDestroyView() {
		isDestroy = true;
		super.onDestroyView();
	}

	/** The rows of mList. */
	private class ListAdapter extends ArrayAdapter<ContentValues> {
		ListAdapter(Context context) {
			// Resource 0 is never used, because getView inflates its own row layout. The adapter
			// shares mList, so notifyDataSetChanged is enough after load changes it.
			super(context, 0, mList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.transfer_history_item, parent, false);
			}
			final ContentValues cv = mList.get(position);
			((TextView) convertView.findViewById(R.id.transferItem_orderid)).setText(cv.getAsString("tf_orderid"));
			((TextView) convertView.findViewById(R.id.transferItem_inshop)).setText(cv.getAsString("tf_applyshop"));
			((TextView) convertView.findViewById(R.id.transferItem_count)).setText(Function.getFormatAmount(cv.getAsDouble("tf_count")));
			((TextView) convertView.findViewById(R.id.transferItem_outshop)).setText(cv.getAsString("tf_outshop"));
			((TextView) convertView.findViewById(R.id.transferItem_date)).setText(cv.getAsString("tf_date"));
			((TextView) convertView.findViewById(R.id.transferItem_state)).setText(getState(cv.getAsInteger("tf_state")));
			((LinearLayout) convertView.findViewById(R.id.transferItem_orderid).getParent()).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!isDestroy) {
						openDetail(cv);
					}
				}
			});
			return convertView;
		}
	}
}
