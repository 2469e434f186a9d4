package veltatia.salewell.pages;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import veltatia.salewell.inc.Ini;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.HttpConnect;
import veltatia.salewell.libs.JsonParser;
import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.lib.Prompt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Body of the chain module's lists in Main's right pane (Shops, Staff): the rows one chain server
 * action returns, with a new button and row actions that open WindowActivity pages; the list
 * reloads when such a page saves. Also the chain server request these pages and their forms share.
 */
abstract class ChainList extends BasicFragment {
	private final static int REQUEST_SAVE = 1;

	private final int mLayout, mProgress, mListId, mNew, mRow;
	private final String mNewPage, mAct, mFail;
	private View vProgress;
	private ListAdapter mAdapter;
	private List<ContentValues> mList = new ArrayList<ContentValues>();

	ChainList(int layout, int progress, int list, int newButton, int row, String newPage, String act, String fail) {
		mLayout = layout;
		mProgress = progress;
		mListId = list;
		mNew = newButton;
		mRow = row;
		mNewPage = newPage;
		mAct = act;
		mFail = fail;
	}

	/** The request keys of the list action besides the login's identity. */
	protected abstract Map<String, Object> params();

	/** Shows a row of the reply in a view of the row layout and sets its actions. */
	protected abstract void bind(View row, ContentValues cv);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(mLayout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;

		vProgress = getActivity().findViewById(mProgress);
		mAdapter = new ListAdapter(getActivity());
		((ListView) getActivity().findViewById(mListId)).setAdapter(mAdapter);
		getActivity().findViewById(mNew).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				open(mNewPage, null);
			}
		});
		load();
	}

	private void load() {
		vProgress.setVisibility(View.VISIBLE);
		new asyncTask().execute();
	}

	/** Opens a WindowActivity page with its PARAMETER; the list reloads when it saves. */
	protected void open(String page, Bundle args) {
		if (isDestroy) return;
		Intent intent = new Intent(getActivity(), WindowActivity.class);
		intent.putExtra("veltatia.salewell.pages.WindowActivity.CLASS_KEY", page);
		if (args != null) intent.putExtra("veltatia.salewell.pages.WindowActivity.PARAMETER", args);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivityForResult(intent, REQUEST_SAVE);
		getActivity().overridePendingTransition(R.anim.goin_right, 0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_SAVE && resultCode == Activity.RESULT_OK && !isDestroy) {
			load();
		}
	}

	@Override
	public void onDestroyView() {
		isDestroy = true;
		super.onDestroyView();
	}

	/**
	 * Posts act to the chain server as SelectPosts does, with the login's identity keys added to map.
	 * The result is the reply's mesg (the payload on success), or fail and the reason.
	 */
	static ResultClass post(Context ctx, String act, Map<String, Object> map, String fail) {
		Bundle loginInfo = UserAuth.getLoginInfo();
		map.put("appversion", Function.getVersionCode(ctx) + "_" + Function.getVersionName(ctx));
		map.put("appos", "android_pad_snack");
		map.put("oper", loginInfo.getString("user"));
		map.put("deviceid", loginInfo.getString("deviceid"));
		map.put("merchantid", loginInfo.getInt("merchantid"));
		map.put("storeid", loginInfo.getInt("storeid"));
		// The sign covers act and the finished map, so nothing is put after this line.
		String sign = Function.getSign(act, map);
		String[] result = HttpConnect.urlConnectPost(Ini._API_SERVER_CHAIN, Function.getPostParam(act, Function.getP(map), sign));
		ResultClass rc = new ResultClass();
		if (Integer.valueOf(result[0]).intValue() != 1) {
			rc.mesg = fail + "(连接失败)";
		} else {
			Bundle b = JsonParser.parseHttpRes(result[1]);
			rc.result = b.getInt("state") == 1;
			rc.mesg = b.getString("mesg");
			if (!rc.result && rc.mesg.equals("")) rc.mesg = fail + ",数据格式错误.";
		}
		return rc;
	}

	/** The rows of a list reply as ContentValues of text, under the keys they came with. */
	private static List<ContentValues> rows(String json) {
		List<ContentValues> list = new ArrayList<ContentValues>();
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				ContentValues cv = new ContentValues();
				for (Iterator<String> keys = o.keys(); keys.hasNext();) {
					String key = keys.next();
					cv.put(key, o.getString(key));
				}
				list.add(cv);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	private class asyncTask extends AsyncTask<Integer, Integer, ResultClass> {
		// Taken when the task is made: the page may be gone before the request ends.
		private final Context mContext = getActivity().getApplicationContext();
		private final Map<String, Object> mParams = params();

		@Override
		protected ResultClass doInBackground(Integer... params) {
			return post(mContext, mAct, mParams, mFail);
		}

		@Override
		protected void onPostExecute(ResultClass rc) {
			if (isDestroy) return;
			vProgress.setVisibility(View.GONE);
			if (rc.result) {
				mList = rows(rc.mesg);
				mAdapter.notifyDataSetChanged();
			} else {
				mPrompt = new Prompt(getActivity(), getView()).setSureButton(getResources().getString(R.string.confirm), null).setText(rc.mesg).show();
			}
		}
	}

	private class ListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		ListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) convertView = mInflater.inflate(mRow, null);
			bind(convertView, mList.get(position));
			return convertView;
		}
	}
}
