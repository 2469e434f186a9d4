/*
 * Ends a completed return. The screen registers with AppManager, reuses the change_back_done
 * layout with a done message, and both of its buttons call finishAllActivity.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import veltatia.salewell.pages.lib.AppManager;

public class ChangeBackDone extends Activity{
	private LinearLayout ll_back;
	private LinearLayout ll_save;
	private TextView  tv_news;
	private TextView tv_title;
	private AppManager appManger = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_back_done);
		
		// Registration lets finishAllActivity reach the screens tracked with this one.
		appManger = AppManager.getAppManager();
		appManger.addActivity(this);
		
		initView();
		// Set after initView, because tv_news is assigned there.
		tv_news.setText("退货完成");
		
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
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private class _clicks implements android.view.View.OnClickListener{

		@Override
		public void onClick(View v) {

			// Back and confirm act the same way here, because the return is already done.
			if(v.getId()==R.id.pur_window_back){
			  appManger.finishAllActivity();
			}else if(v.getId()==R.id.pur_window_save){
				appManger.finishAllActivity();
			}
		}
		
	}
	
}
