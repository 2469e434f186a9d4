/*
 * Imports purchase records entered on a PC into the local database through several server round
 * trips, each run on a worker thread that reports to a main-thread Handler. queryPCPP asks the
 * server for the pending count, and pcnHandler stores it. Later, a non-cancelled result for
 * request _PCPP starts downFile, which fetches a signed SQL file. loadHandler verifies that file
 * and executes it inside a transaction left open in mDB. setStateFlag then tells the server which
 * batches were taken, and only a positive reply in stateHander commits that transaction; any
 * failure rolls it back and shows a dialog.
 */
package veltatia.salewell.pages.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import veltatia.salewell.libs.MD5;
import veltatia.salewell.libs.ValidData;
import veltatia.salewell.pages.R;
import veltatia.salewell.pages.sql.ProductPurchase;

public class DownloadPCPP extends Activity {
	
	/**
	 * Request code checked in onActivityResult; only a non-cancelled result carrying this code
	 * starts the download.
	 */
	private static final int _PCPP = 5;

	private TextView mText;
	private LinearLayout mLoadingLayout;
	
	private Context mContext = null;
	/**
	 * Filled lazily from the login info by whichever worker thread runs first; 0 means not yet
	 * loaded.
	 */
	private int mMerchantid = 0;
	/**
	 * Comma-joined batch tokens taken from the script's {_OTHERBUYNO_} lines and sent back to the
	 * server by setStateFlag.
	 */
	private String mFileNameTime = "";
	/**
	 * Holds the database from loadHandler to stateHander with its transaction still open, so
	 * imported rows are committed only after the server confirms.
	 */
	private SQLiteDatabase mDB;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_pcpp);
		
		mContext = this;
		
		initView();
		this.setFinishOnTouchOutside(false);
		
		//检测是否掉线
		UserAuth.validToLogin(this);
		
		//查询电脑端采购数据
		if(UserAuth.validLogin()){
			// A negative stored count means the server has not been asked yet, and a positive one
			// goes straight to confirmation; zero does neither.
			if(UserAuth.getPcppNum() < 0){
				queryPCPP();
			}else if(UserAuth.getPcppNum() > 0){
				confirmGetPcpp();
			}
		}
	}
	
	public void confirmGetPcpp(){
	}
	
	private void initView(){
		mText = (TextView)findViewById(R.id.DownloadPCPP_text);
		mLoadingLayout = (LinearLayout)findViewById(R.id.DownloadPCPP);
		
		mText.setText("正在检查同步数据......");

		WindowManager.LayoutParams p = getWindow().getAttributes();
    	p.alpha = 1.0f;
    	p.dimAmount = 0.4f;
    	this.getWindow().setAttributes(p);
	}
	
	private void setStateFlag(){
		new Thread(
			new Runnable(){
				public void run() {
					String afn = "setPCPPState";
					if(mMerchantid <= 0){
						Bundle loginInfo = UserAuth.getLoginInfo();
						mMerchantid = loginInfo.getInt("merchantid", 0);
					}
					Map<String,Object> map = new HashMap<String,Object>();
					map.put("merchantid",mMerchantid);
					map.put("filenametime", mFileNameTime);
					String urlStr = Function.getHttpGetUrl(afn,Function.getP(map),Function.getSign(afn,map));
					String[] result = HttpConnect.httpClientGet(urlStr);
					Bundle bundle = new Bundle();
					// result[0] is parsed as the numeric connection status, and result[1] is the
					// response body handed to stateHander.
					bundle.putInt("state", Integer.valueOf(result[0]));
					bundle.putString("mesg", result[1]);
					Message message = new Message();
					message.setData(bundle);
					stateHander.sendMessage(message);
				}
			}
		).start();
	}

	Handler stateHander = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int state = msg.getData().getInt("state");
			String mesg = msg.getData().getString("mesg");
			int httpState = 0;
			// An empty body leaves httpState at 0, which counts as failure below.
			if (mesg.length() > 0) {
				Bundle resBundle = JsonParser.parseHttpRes(mesg);
				httpState = resBundle.getInt("state");
			}
			
			String fileName = "com.veltatia/" + "veltatia_pcpp_" + mMerchantid + ".txt";
			FileUtils fileUtils = new FileUtils();
			// The downloaded script is deleted before the outcome is checked, because neither
			// branch reads it again.
			fileUtils.delete(fileName);
			
			// Both the connection status and the server's JSON state must be 1 before the open
			// transaction is committed.
			if (state == 1 && httpState == 1) {
				if(mDB instanceof SQLiteDatabase){
					mDB.setTransactionSuccessful();
				    mDB.endTransaction();
				    mDB.close();
				}
				
				DatabaseHelper dh = new DatabaseHelper(mContext);
				String loginkey = UserAuth.getLoginInfo().getString("loginkey");
				// Rebuilds the purchase checksum after the commit from the login key plus the
				// purchase count, read through a fresh helper.
				UserAuth.setPurchaseMd5(MD5.md5(loginkey + ProductPurchase.queryNum(dh.getDb())));
				dh.close();
				
				mLoadingLayout.setVisibility(View.INVISIBLE);
				finish();
			}else{
				new AlertDialog.Builder(mContext)
		        .setMessage("同步PC端采购数据失败").setCancelable(false)
		        .setPositiveButton("确定",
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog,int which) {
		                    	finish();
		                    }
		                }).show();
				// Ending the transaction without marking it successful rolls back every imported
				// statement.
				if(mDB instanceof SQLiteDatabase){
				    mDB.endTransaction();
				    mDB.close();
				}
			}
		}
		
	};
	Handler loadHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			if (b.getBoolean("state")) {
				String fileName = "com.veltatia/" + "veltatia_pcpp_" + mMerchantid + ".txt";
				FileUtils fileUtils = new FileUtils();
				String sqlStr = fileUtils.readFile(fileName);
				if (!isOk(sqlStr)) {
					b.putBoolean("state", false);
					// A file that fails the signature check is deleted at once; a valid one stays
					// until stateHander removes it.
					fileUtils.delete(fileName);
				} else {
					
					// isOk has ensured at least three sections, so section 1, the script body,
					// exists; it is split into statements.
					String[] sqlArr = sqlStr.split("\\#\\@\\|\\^\\*\\^\\|\\@\\#")[1].split("\\{\\_LESHOUSQL\\_\\}");
					mDB = new DatabaseHelper(mContext).getDb();

					String buyno;
					List<ContentValues> list = ProductPurchase.queryLast(mDB);
					// The default number is the date string followed by 01. When the newest
					// purchase's pp_buyno starts with that same date, the next number follows it
					// instead: with a date part of 1234 the default is 123401, and a last number
					// of 123407 gives 123408.
					String date = Function.getDateTime(2,null) + "";
					buyno = date;
					buyno += "" + "01";
					if (list.size() > 0) {
						String pp_buyno = list.get(0).getAsString("pp_buyno")
								+ "";
						if (pp_buyno != ""
								&& pp_buyno
										.startsWith(date)) {
							buyno = (Integer.valueOf(pp_buyno) + 1) + "";
						}
					}

					// Begun here but not ended on success; stateHander ends it once the server
					// replies.
					mDB.beginTransaction();
					for (int i = 0; i < sqlArr.length; i++) {
						// A marker line starts a new batch: its token is recorded, and each marker
						// after element 0 adds one to buyno, so all statements of a batch share
						// one number.
						if (sqlArr[i].startsWith("{_OTHERBUYNO_}")) {
							String filenametime = sqlArr[i].replace(
									"{_OTHERBUYNO_}", "");
							resetFileNameTime(filenametime);
							if(i > 0){
								buyno = (Integer.valueOf(buyno) + 1) + "";
							}
						} else {
							// Every other line is SQL, with the current batch number put in place
							// of the {_BUYNO_} token.
							String sql = sqlArr[i].replace("{_BUYNO_}", buyno);
							try {
								mDB.execSQL(sql);
							} catch (SQLException e) {
								e.printStackTrace();
								// On the first failing statement the transaction is rolled back,
								// the database closed and the file deleted, and the loop stops;
								// setStateFlag is then never called.
								b.putBoolean("state", false);
								mDB.endTransaction();
								mDB.close();
								fileUtils.delete(fileName);
								break;
							}
						}
					}
				}
			}

			// On failure a dialog is shown and the activity finishes when it is confirmed; on
			// success the taken batches are reported to the server.
			if (!b.getBoolean("state")) {
				
				final String tips = "同步失败";
				
				new AlertDialog.Builder(mContext)
		        .setMessage(tips).setCancelable(false)
		        .setPositiveButton("确定",
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog,int which) {
		                    	finish();
		                    }
		                }).show();
			}else{
				setStateFlag();
			}
		}
	};
	
	private void downFile(){
		new Thread(
			new Runnable(){
				public void run() {
					HttpDownLoader downloader = new HttpDownLoader();
					String afn = "initPCPP";
					if(mMerchantid <= 0){
						Bundle loginInfo = UserAuth.getLoginInfo();
						mMerchantid = loginInfo.getInt("merchantid", 0);
					}
					Map<String,Object> map = new HashMap<String,Object>();
					map.put("merchantid",mMerchantid);
					String urlStr = Function.getHttpGetUrl(afn,Function.getP(map),Function.getSign(afn,map));
					String fileName = "veltatia_pcpp_" + mMerchantid + ".txt";
					int result = downloader.downFile(urlStr, "com.veltatia/", fileName);
					Boolean state = false;
					if(result == 0 || result == 1){
						state = true;
					}
					Bundle bundle = new Bundle();
					bundle.putBoolean("state", state);
					Message message = new Message();
					message.setData(bundle);
					loadHandler.sendMessage(message);
				}
			}
		).start();
	}
	
	private void resetFileNameTime(String filenametime){
		// A comma is added only before the second and later tokens, e.g. "a" then "b" gives "a,b".
		mFileNameTime += ((mFileNameTime.length() > 0) ? "," : "") + filenametime;
	}
	
	/**
	 * Requires at least three sections with equal first and last parts, where the first equals the
	 * MD5 of section 1 plus a fixed salt.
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
	
	Handler pcnHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			int state = msg.getData().getInt("state");
			String mesg = msg.getData().getString("mesg");
			
			int httpState = 0;
			int buynoNum = 0;
			if(mesg.length() > 0){
				Bundle resBundle = JsonParser.parseHttpRes(mesg);
				httpState = resBundle.getInt("state");
				// The count arrives as the JSON "mesg" value and is used only if it is all digits;
				// otherwise it stays 0.
				if(ValidData.validDigits(resBundle.getString("mesg"))){
					buynoNum = Integer.valueOf(resBundle.getString("mesg")+"");
				}
			}
			
			// Stored even when zero or on failure, so a later onCreate sees a non-negative count
			// and does not query again.
			UserAuth.setPcppNum(buynoNum);
			
			if(state == 1 && httpState == 1 && buynoNum > 0){
				mLoadingLayout.setVisibility(View.INVISIBLE);
				confirmGetPcpp();
			}else{
				finish();
			}
		}
	};
	
	private void queryPCPP(){
		new Thread(
			new Runnable(){
				public void run() {
					String afn = "getPCPPNum";
					if(mMerchantid <= 0){
						Bundle loginInfo = UserAuth.getLoginInfo();
						mMerchantid = loginInfo.getInt("merchantid", 0);
					}
					Map<String,Object> map = new HashMap<String,Object>();
					map.put("merchantid",mMerchantid);
					String sign = Function.getSign(afn, map);
					String urlStr = Function.getHttpGetUrl(afn,Function.getP(map),sign);
					String[] result = HttpConnect.httpClientGet(urlStr);
					Bundle bundle = new Bundle();
					bundle.putInt("state", Integer.valueOf(result[0]));
					bundle.putString("mesg", result[1]);
					Message message = new Message();
					message.setData(bundle);
					pcnHandler.sendMessage(message);
				}
			}
		).start();
	}
	
	@Override
	 public void onActivityResult(int reqCode, int resCode, Intent data) {
		// Any result other than cancelled for request _PCPP shows the loading text again and
		// starts the download.
		if ((resCode != Activity.RESULT_CANCELED) && (reqCode == _PCPP)) {
			mLoadingLayout.setVisibility(View.VISIBLE);
			mText.setText("正在同步电脑录入的采购数据......");
			downFile();
		}
	 }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		boolean flag = true;
	    switch (keyCode){
	    	// Back is swallowed so the window cannot be closed during synchronisation.
	    	case KeyEvent.KEYCODE_BACK:
	    		break;
	    	default:
	    		flag = super.onKeyDown(keyCode, event);
	    		break;
	    }
	    return flag;
	}
}
