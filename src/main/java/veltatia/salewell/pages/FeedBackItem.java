/*
 * Picker screen for the feedback type: tapping one of four rows returns result code 2 with the
 * extra values set to 1 to 4 and closes, and FeedBack maps that code to its labels. The back and
 * commit buttons share the same listener but set no result, so they just close the screen and
 * FeedBack keeps its previous type.
 */
package veltatia.salewell.pages;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import veltatia.salewell.pages.lib.BasicActivity;

public class FeedBackItem extends BasicActivity {

	private TextView windowTitle;
	private LinearLayout back;
	private LinearLayout save;

	private TextView item1;

	private TextView item2;

	private TextView item3;

	private TextView item4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedbackitem);

		initView();

	}

	@SuppressWarnings("deprecation")
	private void initView() {
		windowTitle = (TextView) findViewById(R.id.pur_window_title);
		windowTitle.setText("意见类型");
		windowTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_xlarge));

		item1 = (TextView) findViewById(R.id.feed_1);
		item2 = (TextView) findViewById(R.id.feed_2);
		item3 = (TextView) findViewById(R.id.feed_3);
		item4 = (TextView) findViewById(R.id.feed_4);

		// One listener class serves all six clickable views, telling them apart by id.
		item1.setOnClickListener(new _clicks());
		item2.setOnClickListener(new _clicks());
		item3.setOnClickListener(new _clicks());
		item4.setOnClickListener(new _clicks());

		back = (LinearLayout) findViewById(R.id.layout_back);
		save = (LinearLayout) findViewById(R.id.layout_commit);
		back.setClickable(true);
		save.setClickable(true);
		save.setOnClickListener(new _clicks());
		back.setOnClickListener(new _clicks());
	}

	private class _clicks implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Every click ends in finish; only the four item ids set a result before it.
			Intent mintent = new Intent();
			if (v.getId() == R.id.feed_1) {
				mintent.putExtra("values", 1);
				setResult(2, mintent);
			} else if (v.getId() == R.id.feed_2) {
				mintent.putExtra("values", 2);
				setResult(2, mintent);
			} else if (v.getId() == R.id.feed_3) {
				mintent.putExtra("values", 3);
				setResult(2, mintent);
			} else if (v.getId() == R.id.feed_4) {
				mintent.putExtra("values", 4);
				setResult(2, mintent);
			} else if (v.getId() == R.id.layout_commit) {
			} else if (v.getId() == R.id.layout_back) {

			}
			FeedBackItem.this.finish();
		}

	}
}
