/*
 * Confirms whether to leave a refund that is not finished. The screen registers with the shared
 * AppManager and fills the shared change_back_done layout with a prompt. Confirm calls
 * finishAllActivity and then finishes itself, back finishes only this screen, and a touch outside
 * an input hides the keyboard.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import veltatia.salewell.pages.lib.AppManager;
import veltatia.salewell.pages.lib.CloseInputKey;

public class ChangeBackCheck extends Activity implements CloseInputKey{
	private LinearLayout ll_back;
	private LinearLayout ll_save;
	private TextView  tv_news;
	private InputMethodManager imm;
	private TextView tv_title;
	private AppManager appManger = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_back_done);
		
		// Registering here puts this screen among those that the AppManager tracks.
		appManger = AppManager.getAppManager();
		appManger.addActivity(this);
		
		initView();
		// Must come after initView, which assigns tv_news.
		tv_news.setText("您还未完成本次退款操作,是否确认退出");
		imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	}
	private void initView(){
		  ll_back = (LinearLayout)findViewById(R.id.pur_window_back);
		  ll_save = (LinearLayout)findViewById(R.id.pur_window_save);
		 
		  tv_news = (TextView)findViewById(R.id.change_news);
		  tv_title = (TextView)findViewById(R.id.pur_window_title);
		  tv_title.setText("提示");
		  ll_back.setClickable(true);
		  ll_save.setClickable(true);
		  ll_save.setOnClickListener(new _clicks());
		  ll_back.setOnClickListener(new _clicks());
	}
	
	private class _clicks implements android.view.View.OnClickListener{

		@Override
		public void onClick(View v) {

			if(v.getId()==R.id.pur_window_back){
			  finish();
			}else if(v.getId()==R.id.pur_window_save){
				// Confirming leaves the refund: the tracked screens are finished, then this one.
				appManger.finishAllActivity();
			    finish();
			}
		}
		
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		  // 如果是按下了屏幕
		    if (event.getAction() == MotionEvent.ACTION_DOWN && getCurrentFocus() != null) {
		      if (getCurrentFocus().getWindowToken() != null) {
		        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
		        InputMethodManager.HIDE_NOT_ALWAYS);
		      }
		    }
		    return super.onTouchEvent(event);
		
	}
}
