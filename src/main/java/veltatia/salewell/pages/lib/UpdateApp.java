/*
 * Shows an update confirmation for the app, then downloads and hands a new APK to the system
 * installer. onCreate calls confirm(), which shows the dialog with a spinner and disabled buttons
 * and starts a background request for version info. The handler receives the worker threads'
 * results on the main thread: it fills in the title and details and enables the buttons, or it
 * launches the installer and closes the page. The shared isDestroy flag is checked by both threads
 * and the handler, so nothing touches the UI after destruction. Intent extras are read once by the
 * getters and then cached in the m* fields.
 */
package veltatia.salewell.pages.lib;

import android.content.ContentValues;
import android.content.Intent;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.FileUtils;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.HttpConnect;
import veltatia.salewell.libs.HttpDownLoader;
import veltatia.salewell.libs.JsonParser;
import veltatia.salewell.pages.R;
import veltatia.salewell.pages.sql.MerchantStore;

/**
 * APP升级页
 */
public class UpdateApp extends BasicActivity {

	private LinearLayout lLoadBlock;// 开始更新前加载内容
	private LinearLayout lConfirm;// 确认框
	private TextView vVersionName;// 文字：项目版本

	private ScrollView vContent;// 确认框内容滚动框
	private TextView vVersionInfo;// 文字：更新详情

	private Button vCancel;// 按键：取消按钮
	private Button vUpdate;// 按键：更新按钮

	private LinearLayout vLoading;// 布局：内容加载框
	private TextView vTitle;// 文字：更新标题
	private ProgressBar vTitleProgressBar;// 进度条：进行中

	/**
	 * Cached intent extras; a value of 0, or -1 for mBug, means "not read yet", so the getter
	 * reads the extra.
	 */
	private Integer mMerchantid = 0;
	private Integer mStoreid = 0;
	private Integer mVersion = 0;
	private Integer mBug = -1;

	private final int _VERSION_INFO = 1;	// 发送的信息类型：刷新软件信息
	private final int _DOWN_APK = 2;		//发送的信息类型：刷新下载软件 

	/**
	 * Worker threads post here; msg.what selects the branch. A download message has no "mesg" and
	 * a version message has no "state", so each branch reads only its own key.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (!isDestroy) {
				int state = msg.getData().getInt("state");
				String mesg = msg.getData().getString("mesg");
				if (msg.what == _DOWN_APK) {
					// State is 1 only when the download result was 0 or 1; on any other result the
					// page just finishes.
					if (state == 1) {
						hideLoadingBlock();
						stallApk();// 安装软件
					}
					finish();// 关闭软件更新页面
				} else if (msg.what == _VERSION_INFO) {
					Bundle http = JsonParser.parseHttpRes(mesg);
					if (http.getInt("state") == 1) {
						String verInfo = http.getString("mesg");
						setConfirmVersonInfo(verInfo);// 设置更新详情
						validConfirm();// 确认可以点击，并给点击后响应
					} else {
						// 获取失败，执行取消操作
						cancelClick();
					}
				}
			}
		}
	};

	public static final int UPDATE_TYPE_FREE = 0;
	public static final int UPDATE_TYPE_BUG = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_app);
		setMustLogin(false);
		// Without an intent none of the extras exist, so the user is logged out and the page
		// closes at once.
		if(this.getIntent()==null) {
			veltatia.salewell.inc.UserAuth.loginOut(this);// 用户状态设置为退出
			finish();
		} else {
			isDestroy = false;
			initView();
			initValue();
			setFinishOnTouchOutside(false);
			confirm();
		}
	}

	private void initView() {
		lLoadBlock = (LinearLayout) findViewById(R.id.UpdateApp_loading_block);
		lConfirm = (LinearLayout) findViewById(R.id.updateApp_confirm);

		vVersionName = (TextView) findViewById(R.id.updateApp_versionName);

		vContent = (ScrollView) findViewById(R.id.updateApp_content);
		vVersionInfo = (TextView) findViewById(R.id.UpdateApp_version_info);

		vCancel = (Button) findViewById(R.id.updateApp_cancel);
		vUpdate = (Button) findViewById(R.id.updateApp_update);

		vLoading = (LinearLayout) findViewById(R.id.updateApp_content_loading);
		vTitle = (TextView) findViewById(R.id.updateApp_title);
		vTitleProgressBar = (ProgressBar) findViewById(R.id.updateApp_title_loading);

		WindowManager.LayoutParams params = getWindow().getAttributes();
		// alpha 1 keeps the dialog window opaque, and dimAmount 0.4 sets how strongly the content
		// behind it is darkened.
		params.alpha = 1f;
		params.dimAmount = 0.4f;
		getWindow().setAttributes(params);

	}

	/**
	 * Resets the caches to their "not read" values, so the first getter call loads from the
	 * intent.
	 */
	private void initValue() {
		mMerchantid = 0;
		mVersion = 0;
		mBug = -1;
	}

	private void setTitle(String versionName) {
		String title = getResources().getString(R.string.VersionUpdate_title) + "V" + versionName;
		vTitle.setText(title);
		vTitleProgressBar.setVisibility(View.GONE);
	}

	private void setVersionName(String versionName) {
		vVersionName.setText("V" + versionName);

	}

	private void setVersionInfo(String info) {
		vVersionInfo.setText(info);
	}

	private void setButtonText() {
		String cannel = getResources().getString(R.string.VersionUpdate_cancel);
		// Anything other than a bug update, including -1 when no "bug" extra exists, gets the
		// "later" label instead of "cancel".
		if (getBug() != UPDATE_TYPE_BUG) {
			cannel = getResources().getString(R.string.VersionUpdate_later);
		}
		vCancel.setText(cannel);
	}

	private void hideLoadingBlock() {
		lLoadBlock.setVisibility(View.INVISIBLE);
	}

	/**
	 * 商家编号
	 * @return
	 */
	private int getMerchantid() {
		// Reads the extra only while no positive value is cached. For example, with merchantid=15
		// the first call stores 15 and later calls return it without touching the intent.
		if ((!(mMerchantid instanceof Integer) || mMerchantid <= 0) && getIntent().hasExtra("merchantid")) {
			mMerchantid = getIntent().getIntExtra("merchantid", 0);
		}
		return mMerchantid;
	}

	/**
	 * 门店编号
	 * @return
	 */
	private int getStoreid() {
		if ((!(mStoreid instanceof Integer) || mStoreid <= 0) && getIntent().hasExtra("storeid")) {
			mStoreid = getIntent().getIntExtra("storeid", 0);
		}
		return mStoreid;
	}

	/**
	 * 版本号
	 * @return
	 */
	private int getVersion() {
		if ((!(mVersion instanceof Integer) || mVersion <= 0) && getIntent().hasExtra("version")) {
			mVersion = getIntent().getIntExtra("version", 0);
		}
		return mVersion;
	}

	// 版本等级
	private int getVersionLevel() {
		// Always 0, so both server requests send level=0.
		return 0;
	}

	/**
	 * 版本升级类型 -1：未设置，0：freeVersion，1：bug
	 * @see #UPDATE_TYPE_FREE
	 * @see #UPDATE_TYPE_BUG
	 * @return
	 */
	private int getBug() {
		if ((!(mBug instanceof Integer) || mBug < 0) && getIntent().hasExtra("bug")) {
			// The default 1 is used only when the "bug" extra exists but is not an int, because
			// hasExtra is checked first.
			mBug = getIntent().getIntExtra("bug", 1);
		}
		return mBug;
	}

	private String getDownLoadApkUrl() {
		String act = "downloadApk";
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("merchantid", getMerchantid());
		map.put("version", getVersion());
		map.put("level", getVersionLevel());
		map.put("platform", "Snack");
		// Uses the same parameters as the version-info request but with the "downloadApk" action,
		// and is signed the same way through Function.getSign.
		return Function.getHttpGetUrl(act, Function.getP(map), Function.getSign(act, map));
	}

	private String getApkName() {
		return "Veltatia_Snack.apk";
	}

	private String getApkPath() {
		return "com.veltatia/";
	}

	/**
	 * Removes any earlier download, so the existence check in stallApk only finds the newly
	 * downloaded file.
	 */
	private void deleteApk() {
		FileUtils fileUtils = new FileUtils();
		if (fileUtils.isFileExist(getApkPath() + getApkName())) {
			fileUtils.delete(getApkPath() + getApkName());
		}
	}

	/**
	 * 显示加载框
	 */
	private void showLoading() {
		lLoadBlock.setVisibility(View.VISIBLE);
	}

	private void hideLoading() {
		lLoadBlock.setVisibility(View.GONE);
	}

	/**
	 * 显示确认框
	 */
	private void showConfirm() {
		lConfirm.setVisibility(View.VISIBLE);
	}

	private void hideConfirm() {
		lConfirm.setVisibility(View.GONE);
	}

	private void showContent() {
		vContent.setVisibility(View.VISIBLE);
	}

	private void hideContent() {
		vContent.setVisibility(View.GONE);
	}

	private void showConfirmLoading() {
		vLoading.setVisibility(View.VISIBLE);
	}

	private void hideConfirmLoading() {
		vLoading.setVisibility(View.GONE);
	}

	private void cancelClick() {
		vCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// For a bug update, declining logs the user out. Otherwise the version state is
				// reset to 0 and the page slides out to the right.
				if (getBug() == UPDATE_TYPE_BUG) {
					veltatia.salewell.inc.UserAuth.loginOut(UpdateApp.this);// 用户状态设置为退出
					finish();
				} else {
					UserAuth.setVersionState(0);
					finish();
					overridePendingTransition(0, R.anim.goout_right);
				}
			}

		});
	}

	private void updateClick() {
		vUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loading();// 显示下载页面
				downLoadApk(); // 下载APK
			}
		});
	}

	/**
	 * 加载等待框
	 */
	private void initConfirm() {
		// This is the waiting state: the details are hidden, the buttons are not clickable, and
		// the placeholder text and spinner are shown until the handler calls validConfirm.
		hideContent();
		setButtonInvalid();
		setConfirmText();
		showConfirmLoading();
	}

	private void validConfirm() {
		hideConfirmLoading();
		showContent();
		setButtonValid();
		cancelClick();
		updateClick();
	}

	private void confirm() {
		hideLoading();
		// Order matters: the placeholder state must be set up before the request starts, because
		// the handler's reply overwrites it.
		initConfirm();
		showConfirm();
		getVersionInfo();
	}

	private void loading() {
		hideConfirm();
		showLoading();
	}

	private void setCancelValid() {
		vCancel.setClickable(true);
	}

	private void setCancelInvalid() {
		vCancel.setClickable(false);
	}

	private void setUpdateValid() {
		vUpdate.setClickable(true);
	}

	private void setUpdateInvalid() {
		vUpdate.setClickable(false);
	}

	private void setButtonValid() {
		setCancelValid();
		setUpdateValid();
	}

	private void setButtonInvalid() {
		setCancelInvalid();
		setUpdateInvalid();
	}

	private void setConfirmText() {
		setVersionName("--");
		setVersionInfo("");
		setButtonText();
	}

	// 格式：版本名|更新详情
	private void setConfirmVersonInfo(String msg) {
		// The split uses a regex, so the pipe is escaped. For example, "2.1.0|Fixes" sets the
		// title to the prefix plus "V2.1.0", the name to "V2.1.0" and the details to "Fixes".
		// Input without a pipe sets only the title and name, and parts after the second are
		// ignored.
		String[] arrMsg = msg == null ? null : msg.split("\\|");
		if (arrMsg != null) {
			if (arrMsg.length >= 1) {
				setTitle(arrMsg[0]);
				setVersionName(arrMsg[0]);
			}
			if (arrMsg.length >= 2)
				setVersionInfo(arrMsg[1]);

		}
	}

	private void getVersionInfo() {
		// The request runs off the main thread, since Android forbids network calls there.
		// isDestroy is checked again after the call because the page may have closed while
		// waiting.
		new Thread(new Runnable() {
			public void run() {
				if (!isDestroy) {
					String act = "versionInfo";
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("merchantid", getMerchantid());
					map.put("version", getVersion());
					map.put("level", getVersionLevel());
					map.put("platform", "Snack");
					String sign = Function.getSign(act, map);
					String urlStr = Function.getHttpGetUrl(act, Function.getP(map), sign);
					String[] result = veltatia.salewell.libs.HttpConnect.httpClientGet(urlStr);
					
					if (!isDestroy) {
						Bundle bundle = new Bundle();
						// Only the response body in result[1] is forwarded; JsonParser in the
						// handler decides whether it succeeded.
						bundle.putString("mesg", result[1]);
						Message message = new Message();
						message.setData(bundle);
						message.what = _VERSION_INFO;
						handler.sendMessage(message);
					}
				}
			}
		}).start();
	}

	private void savaInSharedPreference() {
		try {
			DatabaseHelper dh = getDh();

			List<ContentValues> stores = MerchantStore.query(dh.getDb());
			// The database is closed right after the query, before any values are used.
			dbDestory(dh);
			logE("BasicActivity", "savaInSharedPreference stores = " + (stores == null ? null : stores.size()));
			// Only the first store row is used. Its ms_pay* values are saved only when the id and
			// key are both non-empty and not the literal text "null". They are joined as
			// "id;key;user;pass" and stored under the merchant and store ids.
			if (stores != null && stores.size() > 0 && stores.get(0) != null && stores.get(0).size() > 0) {
				String ms_paymeshid = stores.get(0).getAsString("ms_paymeshid");
				String ms_paykey = stores.get(0).getAsString("ms_paykey");
				String ms_payuser = stores.get(0).getAsString("ms_payuser");
				String ms_paypass = stores.get(0).getAsString("ms_paypass");
				if (ms_paymeshid != null && !ms_paymeshid.equals("") && !ms_paymeshid.equals("null") && ms_paykey != null
						&& !ms_paykey.equals("") && !ms_paykey.equals("null")) {
					String info = ms_paymeshid + ";" + ms_paykey + ";" + ms_payuser + ";" + ms_paypass;
					Boolean set = PreferenceValues.setLeshuaAccount(getApplicationContext(), info, getMerchantid(), getStoreid());
					logE("BasicActivity", "savaInSharedPreference set = " + set);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	private void downLoadApk() {
		if (!isDestroy) {
			deleteApk();
			new Thread(new Runnable() {
				public void run() {
					int state = 0;
					if (!isDestroy) {
						// This is the version code of the installed app, read before the new APK
						// is downloaded.
						int version = Function.getVersionCode(getApplicationContext());
						if (getBug() == UPDATE_TYPE_BUG) {
							// For a bug update, the store values are copied to preferences before
							// the download, because deleteDbFile may remove the database
							// afterwards.
							savaInSharedPreference();
						}
						HttpDownLoader downloader = new HttpDownLoader();
						int result = downloader.downFile(getDownLoadApkUrl(), getApkPath(), getApkName());
						if (result == 0 || result == 1) {
							state = 1;
							// The local database files are deleted only for a bug update whose
							// installed version code is below 37, and only after a successful
							// download.
							if (getBug() == UPDATE_TYPE_BUG && version < 37) {
								deleteDbFile();
							}
						}
					}

					// This message is sent whenever the page is still alive, so the handler
					// finishes the page whether or not the download succeeded.
					if (!isDestroy) {
						Bundle bundle = new Bundle();
						bundle.putInt("state", state);
						Message message = new Message();
						message.setData(bundle);
						message.what = _DOWN_APK;
						handler.sendMessage(message);
					}
				}
			}).start();
		}

	}

	private void stallApk() {
		FileUtils fileUtils = new FileUtils();
		if (fileUtils.isFileExist(getApkPath() + getApkName())) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The file path is built under external storage from the same relative path and name
			// used by the downloader, and the package-archive MIME type makes the system installer
			// open it. FLAG_ACTIVITY_NEW_TASK is added to the intent.
			intent.setDataAndType(
					Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/" + getApkPath() + getApkName())),
					"application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}

	}

	/**
	 * Deletes both the main database and the cache database if they exist. It returns true
	 * whatever File.delete reports.
	 */
	private Boolean deleteDbFile() {
		String dbPath = DatabaseHelper.getDbPath();
		String dbName = DatabaseHelper.getDbName();
		String cacheDbName = DatabaseHelper.getCacheDbName();
		File file1 = new File(dbPath + dbName);
		if (file1.exists()) {
			file1.delete();
		}
		File file2 = new File(dbPath + cacheDbName);
		if (file2.exists()) {
			file2.delete();
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		// The flag is set before super.onDestroy so that running threads stop posting and the
		// handler ignores late messages.
		isDestroy = true;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:

			// The back key is consumed, so the dialog can be closed only through its buttons.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
