/*
 * Shows the rows of DT_SupplierDetail as a single-choice list and hands the chosen supplier's name
 * back to PurchaseNew. onActivityCreated runs initView, and initView calls searchFromDB, which
 * fills mylist through handleCursor; myAdapter draws mylist and checks the row whose position is
 * stored as the ListView's tag. Tapping a row or its radio button stores that position in the tag
 * and redraws. onFinishClick reads the tag and puts the supplier name into
 * WindowActivity.BUNDLE_DATA before swapping in PurchaseNew. The add button opens SupplierIncrease
 * for a result, and a result whose "flag" extra is true reloads the list from the database.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import veltatia.salewell.libs.DatabaseHelper;

public class PurchaseSupplier extends Fragment implements WindowFrameTop.OnWindowFrameTopActionListener {

	/**
	 * Request code used when opening SupplierIncrease; onActivityResult only reacts to results
	 * carrying this code.
	 */
	public static final int _PROD_EDIT = 0;

	public static final String CHECKED_CODE = "veltatia.salewell.pages.Pur_new_supplier.CHECKED_CODE";
	public static final String CHECKED_NAME = "veltatia.salewell.pages.Pur_new_supplier.CHECKED_NAME";
	public static final String SUPPLIER_KEY = "veltatia.salewell.pages.Pur_new_supplier.SUPPLIER_KEY";
	public static final String SUPPLIER_KEY_KEY = "veltatia.salewell.pages.Pur_new_supplier.SUPPLIER_KEY_KEY";
	private Button puradd, window_save, window_back;
	private TextView window_title;
	private ListView lv;
	private myAdapter mAdater;
	private String resultNames = "", resultCodes = "";
	private List<ContentValues> mSupplierValue = new ArrayList<ContentValues>();
	private String mSupplier = "";
	private int mSupplierKey = 0;
	private boolean IntentFlag = false;
	private boolean IntentFlag2 = false, flag = false;
	private boolean isDestroy = false;
	private int skip = 0;
	/**
	 * One map per supplier row, keyed by column name; read by myAdapter and onFinishClick, and
	 * emptied and set to null in onDestroy.
	 */
	public List<HashMap<String, Object>> mylist = new ArrayList<HashMap<String, Object>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.pur_supplier, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The views are looked up through getActivity() rather than this fragment's own view, so
		// initView has to wait until the activity exists.
		initView();
	}

	private void initView() {

		window_title = (TextView) getActivity().findViewById(R.id.windowTop_center);
		window_title.setText("\u4f9b\u5e94\u5546");

		puradd = (Button) getActivity().findViewById(R.id.pur_supplier_add);
		puradd.setOnClickListener(new _clicks());

		lv = (ListView) getActivity().findViewById(R.id.pur_supplier_listview);
		searchFromDB();

	}

	/**
	 * Appends every supplier row to mylist without clearing it first, so a caller that reloads (as
	 * onActivityResult does) must clear mylist beforehand or the rows appear twice.
	 */
	public void searchFromDB() {
		String sql = " select * from  DT_SupplierDetail ";

		DatabaseHelper dh = new DatabaseHelper(getActivity());
		Cursor cursor = dh.Select(sql);
		handleCursor(cursor);
		cursor.close();
		// The adapter is only created once at least one row exists, so an empty table leaves the
		// ListView without an adapter.
		if (mylist != null && mylist.size() > 0) {
			notifyDataChange();
		}
		// The database and helper are closed only after the cursor has been closed and its rows
		// copied into mylist.
		if (dh != null) {
			dh.getDb().close();
			dh.close();
		}
	}

	/**
	 * A column is copied only when the cursor has it, so a map can lack a key; getView and
	 * onFinishClick read sd_supplier and so depend on that column. sd_id is stored as an Integer,
	 * the rest as Strings.
	 */
	private void handleCursor(Cursor cursor) {
		while (cursor.moveToNext()) {
			HashMap<String, Object> hm = new HashMap<String, Object>();
			if (cursor.getColumnIndex("sd_supplier") != -1) {
				hm.put("sd_supplier", cursor.getString(cursor.getColumnIndex("sd_supplier")));
			}
			if (cursor.getColumnIndex("sd_contact") != -1) {
				hm.put("sd_contact", cursor.getString(cursor.getColumnIndex("sd_contact")));
			}
			if (cursor.getColumnIndex("sd_mobile") != -1) {
				hm.put("sd_mobile", cursor.getString(cursor.getColumnIndex("sd_mobile")));
			}
			if (cursor.getColumnIndex("sd_id") != -1) {
				hm.put("sd_id", cursor.getInt(cursor.getColumnIndex("sd_id")));
			}
			mylist.add(hm);
		}
	}

	/**
	 * Creates the adapter and attaches it on first use only; later calls reuse the same instance.
	 */
	private void setmyAdapter() {
		if (mAdater == null) {
			mAdater = new myAdapter(getActivity());
			lv.setAdapter(mAdater);
		}
	}

	private void notifyDataChange() {
		if (!isDestroy) {
			// The adapter is made to exist before it is told to redraw.
			setmyAdapter();
			mAdater.notifyDataSetChanged();

		}
	}

	private class _clicks implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			// Opens SupplierIncrease to add a supplier, with flag false, position 0 and class
			// "Pur_new_supplier"; its answer arrives in onActivityResult under _PROD_EDIT.
			case R.id.pur_supplier_add:
				Intent mIntent = new Intent();
				flag = true;
				mIntent.setClass(getActivity(), SupplierIncrease.class);
				mIntent.putExtra("flag", false);
				mIntent.putExtra("position", 0);
				mIntent.putExtra("class", "Pur_new_supplier");
				startActivityForResult(mIntent, _PROD_EDIT);
				closeShoftInputMode();
				break;
			case R.id.windowTop_finish2:
				notifyDataChange();
				break;
			}

		}
	}

	/**
	 * Hides the soft keyboard for the focused view on the UI thread; the instanceof test also
	 * fails when nothing has focus.
	 */
	private void closeShoftInputMode() {

		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				if ((getActivity().getCurrentFocus()) instanceof View) {
					if (inputMethodManager.isActive()) {
						inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			}
		});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads only when SupplierIncrease returns RESULT_OK with a true "flag" extra; mylist is
		// cleared first because searchFromDB appends.
		if (resultCode == Activity.RESULT_OK && requestCode == _PROD_EDIT) {
			if (data.hasExtra("flag") && data.getBooleanExtra("flag", false)) {
				mylist.clear();
				searchFromDB();
				notifyDataChange();
			}
		}
	}

	@Override
	public void onDestroy() {
		if (mylist != null) {
			mylist.clear();
			mylist = null;
		}
		super.onDestroy();
	}

	private class myAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public myAdapter(Context mContext) {
			this.mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			// Row count follows mylist directly.
			return mylist.size();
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
		public View getView(final int position, View cv, ViewGroup parent) {
			ViewHolder mHolder = null;
			// A new row view is inflated and its children cached in a ViewHolder; a recycled view
			// reuses the cached children.
			if (cv == null) {
				mHolder = new ViewHolder();
				cv = mInflater.inflate(R.layout.pur_supplier_item, null);
				mHolder.tv_lv_lin = (LinearLayout) cv.findViewById(R.id.pur_supplier_lv_lin);
				mHolder.vRadio = (RadioButton) cv.findViewById(R.id.pur_supplier_lv_radio);
				mHolder.tv_lv_name = (TextView) cv.findViewById(R.id.pur_supplier_lv_name);
				cv.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) cv.getTag();
			}
			mHolder.tv_lv_name.setText(mylist.get(position).get("sd_supplier").toString());
			final RadioButton radio = mHolder.vRadio;

			// The list's tag holds the position of the selected supplier
			if (lv.getTag() != null && position == (Integer) lv.getTag()) {
				// Each row is set checked or unchecked explicitly, otherwise a recycled view would
				// carry a checked radio over to another position.
				mHolder.vRadio.setChecked(true);
			} else {
				mHolder.vRadio.setChecked(false);
			}
			mHolder.tv_lv_lin.setClickable(true);
			mHolder.tv_lv_lin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Selection lives in the list tag, not in any one radio, so the redraw
					// unchecks every other row. Example: with row 0 chosen, tapping row 2 changes
					// the tag from 0 to 2, and getView then checks row 2 and unchecks row 0.
					lv.setTag(position);
					radio.setChecked(true);
					notifyDataChange();
					Log.d("\u8fd9 \u67af\u971c\u9700\u8981\u5927\u89c4\u6a21\u5730", position + "");
				}
			});
			// The radio button consumes its own clicks, so it repeats the row's selection logic.
			mHolder.vRadio.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					lv.setTag(position);
					radio.setChecked(true);
					notifyDataChange();
				}
			});

			return cv;
		}
	}

	private class ViewHolder {
		private LinearLayout tv_lv_lin;
		public RadioButton vRadio;
		private TextView tv_lv_name;
	}

	@Override
	public void onBackClick() {
		// Going back returns to PurchaseNew without writing a supplier.
		Fragment fragment = new PurchaseNew();
		WindowActivity.replaceFragment(getActivity(), fragment, true);
	}

	@Override
	public void onConfirmClick() {
	}

	@Override
	public void onFinishClick() {
		Fragment fragment = new PurchaseNew();
		int position = -1;
		// Position -1 means nothing was chosen and an empty supplier is passed; with tag 3 the
		// fourth row's sd_supplier is passed, trimmed.
		if (lv.getTag() != null) {
			position = (Integer) lv.getTag();
		}
		WindowActivity.BUNDLE_DATA.putString("supplier", position == -1 ? "" : mylist.get(position).get("sd_supplier").toString().trim());
		WindowActivity.replaceFragment(getActivity(), fragment, true);
	}

	@Override
	public void onCloseClick() {
	}

}
