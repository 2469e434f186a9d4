package veltatia.salewell.pages;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import veltatia.salewell.pages.lib.BasicActivity;

/**
 * Asks whether a photo is taken with the camera or picked from the gallery, gets it through
 * GetPhoto and hands GetPhoto's answer (the file under GetPhoto.PHOTO_PATH) back to its caller.
 * PHOTO_FROM is the caller's kind of picture (10001: a product), which starts the file's name.
 */
public class SelectPhoto extends BasicActivity {
	public static final String PHOTO_FROM = "veltatia.salewell.pages.SelectPhoto.PHOTO_FROM";

	private static final int RESULT_GET_PHOTO = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_photo);
		View.OnClickListener clicks = new View.OnClickListener() {
			public void onClick(View v) {
				if (v.getId() == R.id.selectPhoto_cancel) {
					close();
				} else {
					Intent intent = new Intent(SelectPhoto.this, GetPhoto.class);
					intent.putExtra(PHOTO_FROM, getIntent().getIntExtra(PHOTO_FROM, 0));
					intent.putExtra(GetPhoto.PHOTO_SOURCE, v.getId() == R.id.selectPhoto_camera ? GetPhoto.SOURCE_CAMERA : GetPhoto.SOURCE_ALBUM);
					startActivityForResult(intent, RESULT_GET_PHOTO);
				}
			}
		};
		findViewById(R.id.selectPhoto_camera).setOnClickListener(clicks);
		findViewById(R.id.selectPhoto_album).setOnClickListener(clicks);
		findViewById(R.id.selectPhoto_cancel).setOnClickListener(clicks);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RESULT_GET_PHOTO) {
			setResult(resultCode, data);
			close();
		}
	}

	private void close() {
		finish();
		overridePendingTransition(0, R.anim.goout_right);
	}
}
