/*
 * Lets the user view, photograph and delete pictures whose file paths are held in picNames, shown
 * as thumbnails in a grid. onCreate takes the path list either from the static lists on Purchases
 * or Purchase (for three caller names) or from an intent extra, then LoadAsync decodes every path
 * into bList on a background task and onPostExecute fills the grid. picNames and bList must keep
 * the same length and order, because the adapter indexes both by position. A camera result appends
 * a new path and reloads all thumbnails, and a confirmed long-press deletes the file and, for
 * "Purchases_history", its DT_PictureInfo row. The "messageTo" extra switches to a view-only mode
 * that also changes the result code returned.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.ScreenSize;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.sql.PictureInfo;

public class PurchasesImage_new extends Activity {
	private GridView gridView;
	private MyAdapter adapter = null;
	private int mDensity = 0;
	/* Request code for taking a picture */
	private int imagecode = 1;
	/**
	 * Full file paths of the pictures; for the shared-list callers this is the same list object
	 * the caller holds, so edits here are visible there.
	 */
	private ArrayList<String> picNames = null;
	/**
	 * Thumbnails in the same order as picNames.
	 */
	private List<Bitmap> bList = null;

	/**
	 * File name the camera is writing to; set in dispatchTakePictureIntent and read in
	 * onActivityResult, so only one capture can be pending at a time.
	 */
	private String picName;

	private int mFrom = 10000; // picture source, used as file name prefix
	/**
	 * Task code for LoadAsync; the background task only loads for this value, which equals the
	 * literal 123 passed in onCreate.
	 */
	private static final int ASYNC_THRED_NAME = 123;

	private TextView windowTop, windowfinish, windowTop_close;

	private String className, msg, url;

	private RelativeLayout pur_grid_progress;

	private boolean flag = false;
	private boolean isDestroy = false;

	private ImageButton imagebtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Defaults to true, in which case the camera is not opened on start.
		boolean boo = intent.getBooleanExtra("flag", true);
		className = intent.getStringExtra("name");
		// For these callers the list is the static Purchases.imageNames, falling back to
		// Purchase's, so additions and deletions made here are seen by the caller. Other
		// callers pass the list as an intent extra. A false "flag" opens the camera straight away.
		if (className.equals("ProductPurchase") || className.equals("Purchases") || className.equals("Purchases_look")) {
			picNames = Purchases.imageNames;
			if (picNames == null) {
				picNames = Purchase.imageNames;
			}
			if (!boo) {
				dispatchTakePictureIntent(imagecode);
			}

		} else {
			picNames = intent.getStringArrayListExtra("imagelist");
		}
		// A true "messageTo" selects view-only mode, read by initview and setActionResult.
		flag = intent.getBooleanExtra("messageTo", false);
		setContentView(R.layout.pur_new_image);
		initview();
		// Runs after initview because showProgress needs pur_grid_progress to have been found.
		LoadAsync(123);

	}

	/* Deletes a file or directory tree when external storage is mounted */
	public void deleteFile(File file) {
		// Does nothing unless external storage is mounted; directories are emptied recursively
		// before they are removed.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			if (file.exists()) {
				if (file.isFile()) {
					file.delete();
				} else if (file.isDirectory()) {
					File[] files = file.listFiles();
					for (int i = 0; i < files.length; i++) {
						deleteFile(files[i]);
					}
				}
				// Removes a directory once its children are gone; for a plain file it is a second
				// delete call.
				file.delete();
			}
		}
	}

	public void LoadAsync(int what) {
		showProgress();
		new asyncTask().execute(what);

	}

	/**
	 * Runs on the background thread and replaces bList with a fresh list, decoding every path, so
	 * a reload after one new picture decodes all n pictures again.
	 */
	public void initData() {
		bList = new ArrayList<Bitmap>();
		if (picNames != null && picNames.size() > 0) {
			for (int i = 0; i < picNames.size(); i++) {
				bList.add(bitmapFactory(picNames.get(i)));
			}
		}
	}

	private void initview() {
		windowTop = (TextView) findViewById(R.id.windowTop_center);
		windowTop.setVisibility(View.VISIBLE);
		windowTop.setText(getResources().getString(R.string.imagetext));
		windowfinish = (TextView) findViewById(R.id.windowTop_finish);
		windowTop_close = (TextView) findViewById(R.id.windowTop_close);
		windowfinish.setClickable(true);
		windowfinish.setOnClickListener(new _Click());
		windowTop_close.setVisibility(View.GONE);
		windowfinish.setVisibility(View.VISIBLE);

		imagebtn = (ImageButton) findViewById(R.id.pur_tackpic_image);
		imagebtn.setClickable(true);
		imagebtn.setOnClickListener(new _Click());

		gridView = (GridView) findViewById(R.id.pur_gridView);
		pur_grid_progress = (RelativeLayout) findViewById(R.id.pur_grid_progress);

		// View-only mode hides the camera button and finish action and shows close instead.
		if (flag) {
			windowTop.setText(getResources().getString(R.string.Lookimagetext));
			imagebtn.setVisibility(View.GONE);
			imagebtn.setClickable(false);
			windowfinish.setVisibility(View.GONE);
			windowTop_close.setVisibility(View.VISIBLE);
			windowTop_close.setClickable(true);
			windowTop_close.setOnClickListener(new _Click());
		}
	}

	private class _Click implements View.OnClickListener {
		@Override
		public void onClick(View mView) {
			switch (mView.getId()) {
			case R.id.pur_tackpic_image:
				dispatchTakePictureIntent(imagecode);
				break;
			case R.id.windowTop_finish:
				setActionResult();
				break;
			case R.id.windowTop_close:
				setActionResult();
				break;

			}
		}

	}

	private void showData() {
		// Any non-null list, empty included, passes this check; the first call attaches the
		// adapter and later calls only redraw.
		if (picNames != null && picNames.size() >= 0) {
			if (adapter == null) {
				adapter = new MyAdapter(getApplicationContext());
				gridView.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
		}
	}

	public void showProgress() {
		pur_grid_progress.setVisibility(View.VISIBLE);
	}

	public void hideProgress() {
		pur_grid_progress.setVisibility(View.GONE);
	}

	public class asyncTask extends AsyncTask<Integer, Integer, Bundle> {
		@Override
		protected Bundle doInBackground(Integer... param) {
			Bundle data = new Bundle();
			// Only ASYNC_THRED_NAME does work; any other code returns an empty bundle, and
			// onPostExecute then only hides the progress view.
			switch (param[0]) {
			case ASYNC_THRED_NAME:
				data.putInt("result", ASYNC_THRED_NAME);
				initData();
				break;
			}
			return data;
		}

		@Override
		protected void onPostExecute(Bundle result) {
			super.onPostExecute(result);
			hideProgress();
			int what;
			if (result.containsKey("result")) {
				what = result.getInt("result");
			} else {
				what = -1;
			}
			switch (what) {
			case ASYNC_THRED_NAME:
				showData();
				break;

			}
		}
	}

	private class hisHolder {
		private ImageView iv;
	}

	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context ctx) {
			mInflater = LayoutInflater.from(ctx);
		}

		@Override
		public int getCount() {
			// The grid size follows bList, so it shows what the last background load produced.
			return bList.size();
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
			final int p = position;
			hisHolder holder;
			if (cv == null) {
				holder = new hisHolder();
				cv = mInflater.inflate(R.layout.pur_new_image_gridview_item, null);
				holder.iv = (ImageView) cv.findViewById(R.id.pur_image_gridView_iv);
				cv.setTag(holder);
			} else {
				holder = (hisHolder) cv.getTag();
			}

			holder.iv.setImageBitmap(bList.get(position));
			if (holder.iv != null) {
				holder.iv.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// Asks for confirmation; cancel does nothing.
						new Prompt(PurchasesImage_new.this, v).setCloseButton(getResources().getString(R.string.cancel), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
							}
						}).setText(getResources().getString(R.string.barcodeSetting_delect_image)).setSureButton(getResources().getString(R.string.ScoreAdjust_sure), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The file is deleted first, then the database row and the list
								// entries.
								File file = new File(picNames.get(p));
								deleteFile(file);
								// Only the "Purchases_history" caller keeps database rows for its
								// pictures.
								if (className.equals("Purchases_history")) {
									// Move the default flag to the previous image before removing the default one
									if (isImageShow(picNames.get(p))) {
										if (picNames.size() > 1) {
											// When updating the previous picture's default flag
											// reports failure, the method returns before the row
											// and the list entries are removed.
											if (!updataImageDefault(picNames.get(p - 1))) {
												return;
											}
										}
									}
									deleteSqlimage(picNames.get(p));
								}
								// Removing at the same index from both lists keeps paths and
								// thumbnails aligned.
								picNames.remove(p);
								bList.remove(p);
								adapter.notifyDataSetChanged();
							}
						}).show();
						return true;
					}
				});
				holder.iv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						viewPhoto(picNames.get(p));
					}
				});
			}
			return cv;
		}
	}

	/*
	 * Scales the picture down to a thumbnail
	 */
	private Bitmap bitmapFactory(String url) {
		Bitmap mImage = BitmapFactory.decodeFile(url);
		// Crops and scales to 150 by 160 dip; at density 320 that is 300 by 320 pixels.
		return ThumbnailUtils.extractThumbnail(mImage, getPixels(150), getPixels(160));

	}

	/*
	 * Converts dip to pixels using the screen density
	 */
	private int getPixels(int dip) {
		// The density is looked up once and cached.
		if (mDensity == 0)
			mDensity = ScreenSize.getIntDensity(this);
		// Example: 150 dip at density 240 gives 150 * 240 / 160 = 225 pixels; integer division
		// drops any fraction.
		return dip * mDensity / 160;
	}

	/*
	 * Shows the full-size picture
	 */
	private void viewPhoto(String mProductImg) {
		Intent mIntent = new Intent(this, ViewPhoto.class);
		mIntent.putExtra(GetPhoto.PHOTO_PATH, mProductImg);
		mIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(mIntent);
		overridePendingTransition(R.anim.goin_right, 0);
	}

	private void setActionResult() {
		if (flag) {
			// View-only mode returns 3344 and edit mode RESULT_OK; both then finish with the
			// slide-out animation.
			setResult(3344);
		} else {
			setResult(Activity.RESULT_OK);
		}
		finish();
		overridePendingTransition(0, R.anim.goout_right);
	}

	/* Starts the camera, saving the picture under the picture directory */
	private void dispatchTakePictureIntent(int actionCode) {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		picName = null;
		String time = Function.getDateTime(3, null);
		// Built from the mFrom prefix and the time string, for example 10000_<time>.jpg.
		picName = mFrom + "_" + time + ".jpg";
		// The camera writes the full-size picture to this file in the directory given by
		// PictureInfo.getPictureSrc().
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(PictureInfo.getPictureSrc(), picName)));
		startActivityForResult(takePictureIntent, actionCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The new path is the picture directory joined with picName; all thumbnails are then
		// rebuilt.
		if (imagecode == requestCode && resultCode == RESULT_OK) {
			url = PictureInfo.getPictureSrc();
			picNames.add(url + "/" + picName);
			LoadAsync(ASYNC_THRED_NAME);
		}
	}

	/*
	 * Marks the picture as the default one shown
	 */
	public boolean updataImageDefault(String name) {
		DatabaseHelper dh = new DatabaseHelper(this);
		// Keeps only the part after the last slash, so "/a/b/10000_x.jpg" becomes "10000_x.jpg"; a
		// name without a slash is kept whole.
		name = name.substring(name.lastIndexOf("/") + 1, name.length());
		Log.d("String", name);
		ContentValues values = new ContentValues();
		values.put("pi_default", 1);
		String whereis = "pi_picname =? and pi_picfrom=? ";
		String ss = "'" + name + "'";
		Log.d("sasasasa", ss);
		// Matches rows whose pi_picfrom is 10000, the same value as mFrom.
		String[] whereValue = { name, "" + 10000 };
		boolean boo = dh.update("DT_PictureInfo", values, whereis, whereValue);
		Log.d("\u6210\u529f\u4e86\u5427\uff1f", boo + "");
		dbDestory(dh);
		return boo;
	}

	/*
	 * Closes the database
	 */
	protected void dbDestory(DatabaseHelper dh) {
		dh.getDb().close();
		dh.close();
	}

	/*
	 * Deletes the picture record
	 */
	public void deleteSqlimage(String name) {
		DatabaseHelper dh = new DatabaseHelper(this);
		name = name.substring(name.lastIndexOf("/") + 1, name.length());
		// Double quotes in the name are doubled so the name stays inside the quoted SQL string.
		String sql = "delete from DT_PictureInfo  where pi_picname =\"" + name.replace("\"", "\"\"") + "\" and pi_picfrom =" + "10000" + "  ";
		dh.delete(sql);
		dbDestory(dh);
	}

	/*
	 * Checks whether the picture is the default one shown
	 */
	public boolean isImageShow(String name) {
		boolean boo = false;
		DatabaseHelper dh = new DatabaseHelper(this);

		name = name.substring(name.lastIndexOf("/") + 1, name.length());

		String sql = "select  pi_default  from DT_PictureInfo  where pi_picname =\"" + name.replace("\"", "\"\"") + "\" and pi_picfrom =" + "10000" + " ";
		Log.e("\u9a8c\u8bc1\u662f\u5426\u4e3a\u9ed8\u8ba4\u5c55\u793a\u56fe\u7247", sql);
		Cursor cursor = dh.Select(sql);

		// The result is true if any matching row has pi_default equal to 1.
		while (cursor.moveToNext()) {
			if (cursor.getColumnIndex("pi_default") != -1) {
				if (cursor.getInt(cursor.getColumnIndex("pi_default")) == 1) {
					boo = true;
				}
			}
		}
		dbDestory(dh);
		return boo;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		// For the shared-list callers, picNames is written back to both static lists so the caller
		// keeps the changes; for others the list is emptied and dropped.
		if (className.equals("ProductPurchase") || className.equals("Purchases") || className.equals("Purchases_look")) {
			Purchases.imageNames = picNames;
			Purchase.imageNames = picNames;
		} else {
			picNames.clear();
			picNames = null;
		}
		if (bList != null) {
			bList.clear();
			bList = null;
		}
		super.onDestroy();
	}

}
