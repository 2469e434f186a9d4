/*
 * Downloads a signed SQL script named by the caller's "fileName" extra, checks its signature, and
 * replaces the local tables with its contents, all inside a dimmed window that cannot be
 * dismissed. A background thread performs the HTTP download and posts a Bundle to loadHandler.
 * That handler runs on the main thread, where the activity was built, and does the verification,
 * the database work and the file deletion. Once a download has been attempted, the activity
 * finishes with RESULT_OK and that Bundle, so callers must read its "state" flag to learn whether
 * the import succeeded.
 */
package veltatia.salewell.pages.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;

import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.FileUtils;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.HttpDownLoader;
import veltatia.salewell.libs.MD5;
import veltatia.salewell.libs.NetworkUtils;
import veltatia.salewell.pages.R;
import veltatia.salewell.pages.sql.ClearTableData;
import veltatia.salewell.pages.sql.ProductPurchase;

public class DownloadData extends Activity {
	Context mContext = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 
		setContentView(R.layout.download_data);
		
		mContext = this;
		initView();
		// Touches outside the dialog-style window do not close it; together with onKeyDown this
		// keeps the user from leaving an import halfway.
		this.setFinishOnTouchOutside(false);
		
		//检测是否掉线
		UserAuth.validToLogin(DownloadData.this);
		
		//下载数据文件
		downFile();
	}
	
	private void initView(){
		WindowManager.LayoutParams p = getWindow().getAttributes();
    	p.alpha = 1.0f;
    	p.dimAmount = 0.4f;
    	this.getWindow().setAttributes(p);
	}
	
	private void showTips(String mesg){
		new LSToast(getApplicationContext(),mesg, 0);
	}
	
	private void downFile(){
		if(!NetworkUtils.isConnectInternet(mContext)){	
			showTips(getResources().getString(R.string.network_error));
			// No result is set on this path, so the caller receives RESULT_CANCELED and no Bundle.
			finish();
		}else{
			new Thread(
				new Runnable(){
					public void run() {
						HttpDownLoader downloader = new HttpDownLoader();
						String afn = "downLoad";					
						Bundle loginInfo = UserAuth.getLoginInfo();
						int merchantid = loginInfo.getInt("merchantid", 0);
						String fileName = (getIntent().hasExtra("fileName")) ?
											"" + getIntent().getStringExtra("fileName").trim() : "";
						// Keeps only the part from the last prefix onward, then baseName drops any
						// directory parts, so "a/b/veltatia_sql_7.txt" and
						// "x/../veltatia_sql_7.txt" both save as "veltatia_sql_7.txt"; a name
						// without the prefix is reduced to its last path segment.
						int nameStart = fileName.lastIndexOf("veltatia_sql_");
						String noPath = baseName((nameStart >= 0) ? fileName.substring(nameStart) : fileName);
						Boolean state = false;
						// An absent or blank name, or one reduced to empty, skips the request and
						// reports state false.
						if(!fileName.isEmpty() && !noPath.isEmpty()){
							Map<String,Object> map = new HashMap<String,Object>();
							map.put("merchantid",merchantid);
							map.put("filename", fileName);
							String urlStr = Function.getHttpGetUrl(afn,Function.getP(map),Function.getSign(afn,map));
							int result = downloader.downFile(urlStr, "com.veltatia/", noPath);
							// Downloader codes 0 and 1 both count as a usable file on disk; any
							// other code leaves state false.
							if(result == 0 || result == 1){
								state = true;
							}
						}
						Bundle bundle = new Bundle();
						bundle.putBoolean("state", state);
						bundle.putInt("merchantid", merchantid);
						bundle.putString("fileName", noPath);
						// The login key travels with the result so the handler can rebuild the
						// purchase checksum after a successful import.
						bundle.putString("loginkey", loginInfo.getString("loginkey"));
						Message message = new Message();
						message.setData(bundle);
						loadHandler.sendMessage(message);
					}
				}
			).start();
		}
	}

	Handler loadHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			boolean state = b.getBoolean("state");
			String fileName = b.getString("fileName");
			if(state){
				fileName = "com.veltatia/" + fileName;
				FileUtils fileUtils = new FileUtils();
				String sqlStr = fileUtils.readFile(fileName);
				if(isOk(sqlStr)){
					// isOk has already required at least three sections, so index 1, the script
					// body, exists; the body is then cut into single statements.
					String[] sqlArr = sqlStr.split("\\#\\@\\|\\^\\*\\^\\|\\@\\#")[1].split("\\{\\_LESHOUSQL\\_\\}");
					DatabaseHelper dh = new DatabaseHelper(mContext);
					SQLiteDatabase db = dh.getDb();
					db.beginTransaction();
					//清空原有数据表数据
					ClearTableData.clear(db);
					for (String sql : sqlArr) {
						// A failing statement marks the whole import as failed, but the loop still
						// runs the remaining statements; nothing is committed in that case.
						try {
							db.execSQL(sql);
						} catch (SQLException e) {
							e.printStackTrace();
							b.putBoolean("state",false);
						}
					}
					// Commits only when every statement succeeded; otherwise endTransaction rolls
					// everything back, and the checksum is left unchanged.
					if(b.getBoolean("state")){
					    db.setTransactionSuccessful();
						UserAuth.setPurchaseMd5( MD5.md5(b.getString("loginkey") + ProductPurchase.queryNum(dh.getDb())) );
					}
					db.endTransaction();
					db.close();
					
					dh.close();
				}else{
					b.putBoolean("state",false);
				}
				// The downloaded file is removed whether or not it passed verification.
				fileUtils.delete(fileName);
			}
			Intent intent = new Intent();
			intent.putExtra("bundle", b);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};
	
	/**
	 * Returns the text after the last forward or back slash, e.g. a\b/c.txt gives c.txt; with no
	 * slash lastIndexOf gives -1 and the whole name is kept. A bare "." or ".." becomes empty.
	 */
	private static String baseName(String name){
		int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		String base = name.substring(sep + 1);
		return (base.equals(".") || base.equals("..")) ? "" : base;
	}
	
	/**
	 * Accepts the text only if splitting on the section separator yields at least three parts, the
	 * first and last parts are equal, and the first equals the MD5 of part 1 plus a fixed salt,
	 * i.e. signature, body, signature.
	 */
	private Boolean isOk(String sqlStr){
		int mustLen = 3;
		String[] sqlArr = sqlStr.split("\\#\\@\\|\\^\\*\\^\\|\\@\\#");
		int len = sqlArr.length;
		Boolean b;
		if(len < mustLen){
			b = false;
		}else{
			String first = sqlArr[0];
			String last = sqlArr[len - 1];
			String sign = MD5.md5(sqlArr[1] + "SIGN_SALT_PLACEHOLDER");
			b = ((first.equals(last) && sign.equals(first)) ? true : false);
		}
		return b;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		boolean flag = true;
	    switch (keyCode){
	    	// Back is consumed by returning true, so the user cannot leave while the download or
	    	// import is running.
	    	case KeyEvent.KEYCODE_BACK:
	    		break;
	    	default:
	    		flag = super.onKeyDown(keyCode, event);
	    		break;
	    }
	    return flag;
	}
}
