/*
 * Shows an advertising screen with two tappable views: one closes the activity, the other opens a
 * web page through IntentFunction.webView. While the screen is resumed it registers
 * ForegroundService's listener, and tapping the picture removes that listener before the web page
 * starts.
 */
package veltatia.salewell.pages.lib;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import veltatia.salewell.libs.IntentFunction;
import veltatia.salewell.pages.R;

public class Advertising extends Activity {
	private TextView vAdclose;
	private TextView vAdpic;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advertising);

		initView();
		bindEvent();
	}

	private void initView() {
		vAdclose = (TextView) findViewById(R.id.adclose);
		vAdpic = (TextView) findViewById(R.id.adpic);
	}

	private void bindEvent() {
		adcloseEvent();
		adpicEvent();
	}

	private void adcloseEvent() {
		vAdclose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Advertising.this.finish();
			}
		});
	}

	private void adpicEvent() {
		vAdpic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removes the listener that onResume registered, so it is not active while the web
				// page is showing.
				ForegroundService.removeListener();
				String url = "http://www.vendor.example/";
				startActivity(IntentFunction.webView(url));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including a return from the web page, so the listener removed by a
		// picture tap is registered again.
		ForegroundService.setListener();
	}

	@Override
	protected void onDestroy() {
		// Clearing the view fields lets the listeners' references go with the finished activity.
		vAdclose = null;
		vAdpic = null;

		super.onDestroy();
	}
}
