/*
 * Installs itself as the process-wide default handler for uncaught exceptions, keeping the
 * previous handler so it can pass exceptions on. On a crash it sets an exit flag in shared
 * preferences, writes the login fields, thread and exception details to exception.txt through
 * LSLog, and calls the previous handler. Which branch runs depends on handleException, which only
 * tests for null, so a non-null exception always takes the fuller branch with message, cause,
 * class and stack frames.
 */
package veltatia.salewell.pages;

import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.LSLog;
import veltatia.salewell.libs.SharedPreferenceUtil;

public class MyApplication extends Application implements Thread.UncaughtExceptionHandler{
	
	public static final String TAG = "MyApplication";

	private Thread.UncaughtExceptionHandler mDefaultHandler;  

	@Override
	public void onCreate() {
		super.onCreate();
		

        // The previous handler must be read before it is replaced, or it would be lost.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();  
        Thread.setDefaultUncaughtExceptionHandler(this); 
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
        // handleException is true for every non-null exception, so this branch runs only when ex
        // is null and a previous handler exists.
        if (!handleException(ex) && mDefaultHandler != null) {  
            //如果自定义处理没有处理则让系统默认的异常处理器来处理  
            Log.i(TAG,"ex == null");
            // The exit flag is stored before any delegation, so it is saved even if the previous
            // handler ends the process.
            setFocusExitShare(true);
            
            // Here the previous handler runs before the log is built, so the lines below are
            // written only if that call returns.
            mDefaultHandler.uncaughtException(thread, ex);
            LSLog mLSLog=LSLog.getInstance();
            mLSLog.setLogPathFileName("exception.txt");//异常错误日志记录文件.
            
            Bundle loginInfo = UserAuth.getLoginInfo();
            // Each field falls back to an empty string when login info is null or lacks the key,
            // so a missing merchantid logs "Merchantid -> ".
            mLSLog.append("Merchantid -> " + ((loginInfo!=null && loginInfo.containsKey("merchantid")) ? 

            		loginInfo.getInt("merchantid") : "")+"\r\n");
            
            mLSLog.append("Storeid -> " + ((loginInfo!=null && loginInfo.containsKey("storeid")) ? 

            		loginInfo.getInt("storeid") : "")+"\r\n");
            
            mLSLog.append("User -> " + ((loginInfo!=null && loginInfo.containsKey("user")) ? 

            		loginInfo.getString("user") : "")+"\r\n");
            
            mLSLog.append("Deviceid -> " + ((loginInfo!=null && loginInfo.containsKey("deviceid")) ? 

            		loginInfo.getString("deviceid") : "")+"\r\n");
            
            mLSLog.append("Thread -> " + thread+"\r\n");
            mLSLog.append("Throwable -> " + ex+"\r\n");
            mLSLog.append("Thread.UncaughtExceptionHandler -> " + mDefaultHandler+"\r\n");
            
            mLSLog.doWrite();
            
        } else {  
        	
            setFocusExitShare(true);
            
            
            LSLog mLSLog=LSLog.getInstance();
            mLSLog.setLogPathFileName("exception.txt");//异常错误日志记录文件.
            
            Bundle loginInfo = UserAuth.getLoginInfo();
            mLSLog.append("Merchantid -> " + ((loginInfo!=null && loginInfo.containsKey("merchantid")) ? 

            		loginInfo.getInt("merchantid") : "")+"\r\n");
            
            mLSLog.append("Storeid -> " + ((loginInfo!=null && loginInfo.containsKey("storeid")) ? 

            		loginInfo.getInt("storeid") : "")+"\r\n");
            
            mLSLog.append("User -> " + ((loginInfo!=null && loginInfo.containsKey("user")) ? 

            		loginInfo.getString("user") : "")+"\r\n");
            
            mLSLog.append("Deviceid -> " + ((loginInfo!=null && loginInfo.containsKey("deviceid")) ? 

            		loginInfo.getString("deviceid") : "")+"\r\n");
            
            // This branch also records the message, cause and class, which the null-exception
            // branch cannot read.
            mLSLog.append("Message -> " + ex.getMessage()+"\r\n");
            mLSLog.append("LocalizedMessage -> " + ex.getLocalizedMessage()+"\r\n");
            mLSLog.append("Cause -> " + ex.getCause()+"\r\n");
            mLSLog.append("Class -> " + ex.getClass()+"\r\n");
            mLSLog.append("Thread -> " + thread+"\r\n");
            mLSLog.append("Throwable -> " + ex+"\r\n");
            mLSLog.append("Thread.UncaughtExceptionHandler -> " + mDefaultHandler+"\r\n");
            
            // Writes one line per stack frame. A null array logs "null", and an empty one logs the
            // array's default string form.
            StackTraceElement[] ste = ex.getStackTrace();
            if((ste != null) && (ste.length > 0)){
            	for(int i=0;i<ste.length;i++){
            		mLSLog.append("getStackTrace -> " + ste[i]+"\r\n");
            	}
            }else{
            	mLSLog.append("getStackTrace -> " + ste+"\r\n");
            }
            
            // The log is written before delegating, so it is saved before the previous handler
            // runs.
            mLSLog.doWrite();
            
       		mDefaultHandler.uncaughtException(thread, ex);
        } 
        
	}

    /** 
     * @param ex 
     * @return 异常不为空时返回true;否则返回false. 
     */  
    private boolean handleException(Throwable ex) {  
        // The only test is for null; every other exception counts as handled.
        if (ex == null) {  
            return false;  
        }
        return true;
    } 
	  
    //设置是否需要离开程序的标志
  	private Boolean setFocusExitShare(Boolean focus){
  		// Stores the flag under a fixed key; the result of insert is returned, but both callers
  		// ignore it.
  		SharedPreferenceUtil mSharedPreferenceUtil=new SharedPreferenceUtil(getApplicationContext());
  		
  		return mSharedPreferenceUtil.insert("veltatia.salewell.pages.Exception", focus);
  	}

}
