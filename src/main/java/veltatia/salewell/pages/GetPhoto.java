package veltatia.salewell.pages;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import veltatia.salewell.libs.Function;
import veltatia.salewell.pages.sql.PictureInfo;

/**
 * Gets a picture for SelectPhoto into the picture directory: the one the camera hands back, or a
 * copy of the one picked in the gallery. The file is named after
 * SelectPhoto.PHOTO_FROM and the time ("10001_20240102030405.jpg"), and its path goes back under
 * PHOTO_PATH; a cancelled or failed photo returns RESULT_CANCELED.
 */
public class GetPhoto extends Activity {
	public static final String PHOTO_PATH = "veltatia.salewell.pages.GetPhoto.PHOTO_PATH";
	public static final String PHOTO_SOURCE = "veltatia.salewell.pages.GetPhoto.PHOTO_SOURCE";
	public static final int SOURCE_CAMERA = 1;
	public static final int SOURCE_ALBUM = 2;

	private File mFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The camera may push this screen out of memory; it then comes back for the answer only.
		if (savedInstanceState != null) {
			mFile = new File(savedInstanceState.getString(PHOTO_PATH));
			return;
		}
		if (!PictureInfo.createDirSDCard()) {
			finish();
			return;
		}
		mFile = new File(PictureInfo.getPictureSrc(), getIntent().getIntExtra(SelectPhoto.PHOTO_FROM, 0) + "_" + Function.getDateTime(3, null) + ".jpg");
		int source = getIntent().getIntExtra(PHOTO_SOURCE, SOURCE_CAMERA);
		Intent intent = source == SOURCE_ALBUM ? new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
				: new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		try {
			startActivityForResult(intent, source);
		} catch (ActivityNotFoundException e) {
			finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mFile != null) {
			outState.putString(PHOTO_PATH, mFile.getPath());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean got = resultCode == RESULT_OK && data != null && (requestCode == SOURCE_ALBUM ? data.getData() != null && copy(data.getData())
				: data.getParcelableExtra("data") instanceof Bitmap && save((Bitmap) data.getParcelableExtra("data")));
		if (got) {
			setResult(RESULT_OK, new Intent().putExtra(PHOTO_PATH, mFile.getPath()));
		}
		finish();
	}

	/** The camera's picture, as it hands it back without a file to write to. */
	private boolean save(Bitmap picture) {
		try (OutputStream out = new FileOutputStream(mFile)) {
			return picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			return false;
		}
	}

	private boolean copy(Uri uri) {
		try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(mFile)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return true;
		} catch (IOException | SecurityException | NullPointerException e) {
			mFile.delete();
			return false;
		}
	}
}
