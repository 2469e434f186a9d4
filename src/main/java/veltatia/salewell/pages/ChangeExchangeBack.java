/*
 * Asks whether to leave an exchange that is not finished. The screen registers with AppManager and
 * reuses the change_back_done layout, setting the title and prompt in initView. Both buttons call
 * AppManager.finishActivity().
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import veltatia.salewell.pages.lib.AppManager;

public class ChangeExchangeBack extends Activity{


	private LinearLayout ll_back;
	private LinearLayout ll_save;
	private TextView news;
	private TextView tv_title;
	private AppManager appManger = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_back_done);
		

		// Registration must happen before initView wires the buttons that call finishActivity().
		appManger = AppManager.getAppManager();
		appManger.addActivity(this);
		initView();
		
		
	}

	

	private void initView(){
		  ll_back = (LinearLayout)findViewById(R.id.pur_window_back);
		  ll_save = (LinearLayout)findViewById(R.id.pur_window_save);
		  ll_back.setClickable(true);
		  ll_save.setClickable(true);
		  ll_back.setOnClickListener(new _clicks());
		  ll_save.setOnClickListener(new _clicks());
		  tv_title = (TextView)findViewById(R.id.pur_window_title);
		  tv_title.setText("换货");
		  news = (TextView)findViewById(R.id.change_news);
		  // The prompt is set here along with the title, so onCreate needs no further text setup.
		  news.setText("您还未完成本次换货操作,是否确认退出");
	}
	
	private class _clicks implements android.view.View.OnClickListener{

		@Override
		public void onClick(View v) {

			// Both buttons go through AppManager rather than calling finish() on this screen.
			if(v.getId()==R.id.pur_window_back){
				 appManger.finishActivity();
			    
			}else if(v.getId()==R.id.pur_window_save){
				appManger.finishActivity();
			}
		}
		
	}
	
}
