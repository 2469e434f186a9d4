/*
 * Shows a password prompt that cannot be closed by touching outside it or pressing back, and marks
 * the user as locked while it is up. Pressing the confirm button checks the typed password through
 * UserAuth. A match clears the lock state and closes the screen with a slide-out animation; a
 * mismatch empties the field and shows an error tip.
 */
package veltatia.salewell.pages;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.pages.lib.BasicActivity;

/**
 * 锁定屏幕<br>
 * 解锁成功后，记录对应状态
 * */
public class LockScreen extends BasicActivity {
	public static final String TAG = "LockScreen";
	public boolean login_flag = false;// 登录标记
	public String login_pass = "";// 登陆口令
	private EditText pass;// 密码
	private Button sure;// 确定

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lockscreen);
		UserAuth.validToLogin(this);
		initView();
		setFinishOnTouchOutside(false);//点击外部不关闭窗口
		setCanBack(false);//屏蔽返回键
		// Set only after the view is built, and stays true until a correct password is entered in
		// onClick.
		UserAuth.setLockState(true);
	}

	private void initView() {
		sure = (Button) findViewById(R.id.sure);
		sure.setOnClickListener(new BtnListener());
		pass = (EditText) findViewById(R.id.sc_pass);
		TextView vTitle = (TextView)findViewById(R.id.windowTop_center);
		vTitle.setText(getResources().getString(R.string.lackscreen_title));
		vTitle.setVisibility(View.VISIBLE);
		// The field shares this listener, but onClick acts only on the confirm button's id, so
		// taps on the field do nothing here.
		pass.setOnClickListener(new BtnListener());
	}

	private class BtnListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.sure) {
				String password = pass.getText().toString();
				UserAuth.validToLogin(LockScreen.this);
				if (UserAuth.isUnClockPass(password)) {
					// Cleared before finish so the lock state is already false when the screen
					// closes.
					UserAuth.setLockState(false);
					finish();
					overridePendingTransition(0, R.anim.goout_right);
				} else {
					pass.setText("");
					showTips("密码错误，解锁失败！");
				}
			}
		}

	}

	private void destroy_2() {
		sure = null;
		pass = null;
		login_pass = null;
		Log.e(TAG, "destroy");
	}

	@Override
	protected void onDestroy() {
		destroy_2();
		super.onDestroy();
	}
}
