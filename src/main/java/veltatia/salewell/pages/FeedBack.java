/*
 * Screen for entering feedback: a type chosen on the FeedBackItem screen, a free-text description
 * and a mobile number or email. Tapping the type row starts FeedBackItem for a result, and
 * onActivityResult maps the returned code 1 to 4 onto the label and tag of vFeedtype. The commit
 * button validates the fields in turn and shows the first failing hint. When all checks pass,
 * execute shows a loading view and, one second later, closes the screen through a timer and
 * mHandler; back simply closes it.
 */
package veltatia.salewell.pages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import veltatia.salewell.libs.ScreenSize;
import veltatia.salewell.libs.ValidData;
import veltatia.salewell.pages.lib.BasicActivity;
import veltatia.salewell.pages.lib.Loading;

public class FeedBack extends BasicActivity {

	private LinearLayout layoutBack;
	private LinearLayout layoutCommit;
	private TextView vFeedtype;
	private EditText vFeedcontent;
	private TextView titleWindow;
	private EditText vContact;
	private TextView vMesg;
	private LinearLayout chooseItme;
	private Context mContext;
	/**
	 * Labels are indexed by type code minus one: code 1 is mFTname[0], code 4 is mFTname[3].
	 */
	private String[] mFTname = { "功能反馈", "界面意见", "操作意见", "其它" };
	private ArrayAdapter<String> adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feed_back);

		mContext = this.getApplicationContext();

		initView();

	}

	/**
	 * 初始化
	 */
	private void initView() {
		titleWindow = (TextView) findViewById(R.id.pur_window_title);
		titleWindow.setText("意见反馈");
		titleWindow.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_xlarge));
		layoutBack = (LinearLayout) findViewById(R.id.layout_back);
		layoutCommit = (LinearLayout) findViewById(R.id.layout_commit);
		layoutBack.setOnClickListener(new _click());
		layoutCommit.setOnClickListener(new _click());
		vFeedtype = (TextView) findViewById(R.id.FeedBack_feedtype_text);
		// Tag 1 is the starting type code, matching the first label, until a choice returns.
		vFeedtype.setTag(1);
		vFeedcontent = (EditText) findViewById(R.id.FeedBack_feedcontent_text);
		vContact = (EditText) findViewById(R.id.FeedBack_contact_text);
		vMesg = (TextView) findViewById(R.id.FeeBack_mesg);

		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, mFTname);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		chooseItme = (LinearLayout)findViewById(R.id.feed_choose);

		chooseItme.setClickable(true);
		chooseItme.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent mintent = new Intent();
				mintent.setClass(getApplicationContext(), FeedBackItem.class);
				// Request code 1; FeedBackItem answers a choice with result code 2.
				startActivityForResult(mintent,1);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 2 carries a choice. FeedBackItem's back and commit buttons finish
		// without setting a result, which arrives as RESULT_CANCELED and is ignored here.
		if (resultCode == 2) {
			Log.e("QAAZ", data.getExtras().get("values").toString());

			// values is read as an int extra and converted through its text; codes outside 1 to 4
			// change nothing.
			int tag = Integer.valueOf(data.getExtras().get("values").toString());
			if (tag == 1) {
				vFeedtype.setTag(1);
				vFeedtype.setText(mFTname[0]);
			} else if (tag == 2) {
				vFeedtype.setTag(2);
				vFeedtype.setText(mFTname[1]);

			} else if (tag == 3) {
				vFeedtype.setTag(3);
				vFeedtype.setText(mFTname[2]);
			} else if (tag == 4) {
				vFeedtype.setText(mFTname[3]);
				vFeedtype.setTag(4);
			}

		}
	}

	private class _click implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.layout_back) {
				finish();
			} else if (v.getId() == R.id.layout_commit) {
				// Checks run in order: empty content, empty contact, invalid content, then a
				// contact that is neither mobile nor email; only the first failure is shown.
				if (vFeedcontent.getText().toString().trim().length() > 0) {
					if (vContact.getText().toString().trim().length()>0){
						if (ValidData.validDescription(vFeedcontent.getText().toString().trim())) {
							if (ValidData.validMobile(vContact.getText().toString().trim()) ||ValidData.validEmail(vContact.getText().toString().trim())) {
								execute();
							}else{
								showTips("请输入合法的邮箱或手机号");
							}
						} else {
							showTips("请输入合法的反馈内容");
						}
					}else {
						showTips("请输入联系方式");
					}
				}else {
					showTips("请输入反馈内容");
				}
			}
		}
	}
	private void execute(){
		mLoading = new Loading(FeedBack.this, vContact);
		mLoading.setText("正在提交");
		mLoading.show();
		vMesg.setText("");
		// removeLoading is called right after show; the screen itself closes through the timer
		// below.
		removeLoading();

		// The timer task runs on a background thread, so it posts message 2 to mHandler instead of
		// calling finish. mHandler was created with the activity on the main thread and handles it
		// there; cancel stops the timer after its one run.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				Message msg = new Message();
				msg.what = 2;
				mHandler.sendMessage(msg);
				timer.cancel();
			}
		}, 1000);
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 2) {
				finish();
			}
		}
	};
	

	/**
	 * Removes each listed token in turn as a literal substring, even inside words. For example,
	 * "a'b, forc" loses ', then or, then the comma, and becomes "ab fc".
	 */
	public static String filterContent(String content) {
		String flist = "'|and|exec|insert|select|delete|update|count|*|%|chr|mid|master|truncate|char|declare|;|or|-|+|,";
		String[] str = flist.split("\\|");
		for (int i = 0; i < str.length; i++) {
			content = content.replace(str[i], "");
		}
		return content;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Sets the selected item's text to size 12 on small screens and 20 otherwise.
	 */
	class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			TextView tv = (TextView) view;
			if (ScreenSize.isSmall(mContext)) {
				tv.setTextSize(12);
			} else {
				tv.setTextSize(20);
			}
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	/**
	 * Drops view, adapter and loading references when the activity is destroyed.
	 */
	private void destroy_2() {
		vFeedtype = null;
		vFeedcontent = null;
		vContact = null;
		vMesg = null;
		mFTname = null;
		mLoading = null;
		adapter = null;
	}

	@Override
	public void onDestroy() {
		destroy_2();
		super.onDestroy();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (getCurrentFocus() != null
					&& getCurrentFocus().getWindowToken() != null) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.onTouchEvent(event);
	}

}
