/*
 * Watches an EditText. Each change cancels the pending search, and non-blank text schedules a new
 * one 500 ms later on the main looper. The search runs query on a new thread and hands the rows
 * back to the UI thread, where show lists them in a popup unless the field has changed meanwhile.
 * Text ending in a line break skips the wait and is picked at once. setTextNoWather detaches the
 * watcher, so text set in code triggers nothing, and each new list or pick dismisses the previous
 * popup.
 */
package veltatia.salewell.pages.lib;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

import veltatia.salewell.pages.R;

/**
 * Search-as-you-type on an EditText: 500 ms after the last change the matches are queried on a
 * worker thread and listed in a popup under the field; tapping one puts its value in the field.
 * Text ending in a line break (a scanner) is taken at once.
 */
public abstract class AutoSearchTips {
	protected Activity mActivity;
	private EditText vEditText;
	private PopupWindow mWindow;
	private TextWatcher mWatcher;
	private Handler mDelay = new Handler(Looper.getMainLooper());
	/**
	 * The trimmed text is read on the main thread before the worker starts, so the query and the
	 * later stale check in show compare the same string.
	 */
	private Runnable mQuery = new Runnable() {
		@Override
		public void run() {
			final String text = getText();
			new Thread() {
				@Override
				public void run() {
					final List<String[]> rows = query(text);
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							show(rows, text);
						}
					});
				}
			}.start();
		}
	};

	protected AutoSearchTips(Activity act, EditText field) {
		mActivity = act;
		vEditText = field;
		mWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Every keystroke cancels the pending search, so a query runs only after a 500 ms
				// pause.
				mDelay.removeCallbacks(mQuery);
				String text = s.toString(), trimmed = text.trim();
				// Example: a scanner sends "6901\n". The trimmed "6901" is written back, selected
				// and passed to onSelected without any query.
				if (trimmed.length() > 0 && (text.endsWith("\n") || text.endsWith("\r"))) {
					setTextNoWather(trimmed, true);
					removeSearchTips();
					onSelected(trimmed);
				} else if (trimmed.length() > 0) {
					mDelay.postDelayed(mQuery, 500);
				} else {
					removeSearchTips();
				}
				// The listener hears every change, including whitespace-only text and scanned
				// input.
				onTextChange(text);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};
		vEditText.addTextChangedListener(mWatcher);
	}

	/** [text shown, value] of each match of text; runs on a worker thread. */
	protected abstract List<String[]> query(String text);

	protected abstract void onSelected(String value);

	protected abstract void onNoMatch(String text);

	protected abstract void onTextChange(String text);

	/** Sets the text without starting a search or telling the listener. */
	public void setTextNoWather(String text, Boolean selectAll) {
		vEditText.removeTextChangedListener(mWatcher);
		vEditText.setText(text);
		if (selectAll) {
			Selection.selectAll(vEditText.getText());
		}
		vEditText.addTextChangedListener(mWatcher);
	}

	public String getText() {
		return vEditText.getText().toString().trim();
	}

	public void cancel() {
		mDelay.removeCallbacks(mQuery);
		removeSearchTips();
	}

	public void removeSearchTips() {
		if (mWindow != null) {
			try {
				mWindow.dismiss();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			mWindow = null;
		}
	}

	private void show(List<String[]> rows, String text) {
		// Results of a text that has changed meanwhile are dropped.
		if (mActivity.isFinishing() || !text.equals(getText())) {
			return;
		}
		removeSearchTips();
		// An empty result leaves no popup, because the old one was already removed above.
		if (rows.isEmpty()) {
			onNoMatch(text);
			return;
		}
		LayoutInflater inflater = LayoutInflater.from(mActivity);
		View tips = inflater.inflate(R.layout.auto_search_list_bg, null);
		LinearLayout list = (LinearLayout) tips.findViewById(R.id.autoSearch_list);
		for (final String[] row : rows) {
			TextView item = (TextView) inflater.inflate(R.layout.sales_prodtips_list, list, false);
			item.setText(row[0]);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The watcher is detached while the value is written, so picking an item
					// doesn't start another search.
					setTextNoWather(row[1], true);
					removeSearchTips();
					onSelected(row[1]);
				}
			});
			list.addView(item);
		}
		mWindow = new PopupWindow(tips, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setBackgroundDrawable(new ColorDrawable(0x66000000));
		mWindow.setOutsideTouchable(true);
		mWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		try {
			mWindow.showAsDropDown(vEditText, 0, 2);
		} catch (WindowManager.BadTokenException e) {
			mWindow = null;
		}
	}
}
