package veltatia.salewell.pages;

import android.content.Intent;
import android.os.Bundle;

import veltatia.salewell.pages.lib.BasicActivity;

/**
 * Entry screen that needs no login and opens Index.
 */
public class First extends BasicActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first);
		getIntent();
		initView();
	}
	

	
	/**
	 *初始化
	 */
	private void initView(){
		
	}

	
	@Override
	protected void onResume() {
		// Login is turned off before the base onResume runs.
		super.setMustLogin(false);
		super.onResume();
		// Index is started on every resume; this screen then closes, so Back from Index leaves the app.
		goIndex();
	}
	
	
	private void goIndex(){
		startActivity(new Intent(First.this, Index.class));
		finish();
	}
	
	
	private void destroy_2() {
		
	}

	@Override
	protected void onDestroy() {
		destroy_2();
		super.onDestroy();
	}

}
