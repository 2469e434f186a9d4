package veltatia.salewell.pages;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import veltatia.salewell.pages.lib.BasicActivity;

/**
 * Shows a picture file (GetPhoto.PHOTO_PATH) fitted to the screen; a tap closes it. A file that
 * cannot be read shows the empty photo.
 */
public class ViewPhoto extends BasicActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_photo);
		ImageView vPhoto = (ImageView) findViewById(R.id.viewPhoto_img);
		DisplayMetrics screen = getResources().getDisplayMetrics();
		Bitmap bitmap = decode(getIntent().getStringExtra(GetPhoto.PHOTO_PATH), Math.max(screen.widthPixels, screen.heightPixels));
		if (bitmap != null) {
			vPhoto.setImageBitmap(bitmap);
		} else {
			vPhoto.setImageResource(R.drawable.empty_photo);
		}
		vPhoto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, R.anim.goout_right);
			}
		});
	}

	/**
	 * The picture at path, shrunk by halves until its longer side is at most size; null when unreadable.
	 */
	public static Bitmap decode(String path, int size) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > size) {
			options.inSampleSize *= 2;
		}
		return BitmapFactory.decodeFile(path, options);
	}
}
