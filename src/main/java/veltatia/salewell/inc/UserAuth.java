/*
 * Keeps the whole login session in static fields, so all code in the process shares one copy
 * without an instance. setLogin resets everything through initValue, then accepts the bundle only
 * when it has user, merchantid and storeid. The unlock password is held only as a salted PBKDF2
 * digest. The printer-warning switches live in one string of "1"/"0" characters indexed by the
 * WPRINTER_INDEX constants. The connected printer is torn down by initValue, loginOut and
 * setPrinterReset(true), and toLogin opens the Login screen for validToLogin and loginOut.
 */
package veltatia.salewell.inc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import veltatia.salewell.pages.Login;
import veltatia.salewell.pages.R;
import veltatia.salewell.pages.lib.PrinterSalesTicket;

/*
 * 权限认证
 */
public class UserAuth {
	
	/**
	 * Positions in the warnPrinter string; index 0 is also what the no-argument isWarnPrinter,
	 * openWarnPrinter and closeWarnPrinter use.
	 */
	public static final int WPRINTER_INDEX_SALE = 0;//销售小票
	public static final int WPRINTER_INDEX_WHOLE = 1;//批发小票
	public static final int WPRINTER_INDEX_BARCODE = 2;//条码
	public static final int WPRINTER_INDEX_BARCODELIST = 3;//条码列表
	public static final int WPRINTER_INDEX_PRINTTAG = 4;//标签打印
	public static final int WPRINTER_INDEX_RETURNS = 5;//退货
	public static final int WPRINTER_INDEX_PRESALE = 6;//预售
	public static final int WPRINTER_INDEX_BILLDETAIL = 7;//单据小票
	public static final int WPRINTER_INDEX_MEMBER = 8;//会员小票
	private static int SHIFT_STATE;
	public static final String REFERER_YEAHKA = "yeahka";
	private static PrinterSalesTicket mPrinter; //连接的打印机
	private static Boolean loginStatus = false;
    private static String unLockPass = "";
    /**
     * One salt serves both the stored digest and every later check; setUnClockPass refills it on
     * each call, so the digest and salt are always replaced together.
     */
    private static byte[] unLockSalt = new byte[16];
    private static Boolean isLockScreen = false;
    private static String purchasemd5 = "";
    private static Bundle loginInfo = new Bundle(); //商家号，店铺号，账号
    private static Bundle leshuaInfo = new Bundle(); //乐刷信息
    private static int mPcppNum = -1; //9:收银，10：批发，11：商品，12：调货，13：盘点，14：采购
    private static int version = 0; //当前版本号
    private static int versionState = 0; //系统版本状态 1：试用，2：正式，3：过期，0：未知
    private static int expireDays = 10000;  //系统版本过期时间
    private static int validExpireDays = 0;  //有效期剩余天数
    /**
     * Target width of warnPrinter; setWarnPrinter pads a shorter string with "1" up to this
     * length.
     */
    private static int warnPrinterLen = 9;
    private static String warnPrinter = "111111111";
    /**
     * Stays -1 until setForeground or removeForeground is first called, which set it to 1 or 0.
     */
    private static int isForeground = -1;
    private static Boolean shareLoginState = false;
    /**
     * Starts true, so before any setPrinterReset call getPrinterReset reports a reset as pending.
     */
    private static Boolean mPrinterReset = true;
    
    public static void initValue() {
    	UserAuth.setLoginStatus(false);
    	UserAuth.setUnClockPass("");
    	UserAuth.setPurchaseMd5("");
    	UserAuth.cleanLeShuaInfo();
    	UserAuth.setPcppNum(-1);
    	UserAuth.clearVersion();
    	UserAuth.resetExpireDays();
    	UserAuth.resetValidExpireDays();
    	
    	//清除打印
    	destroyPrinter();
    	// setPrinterReset(true) calls destroyPrinter a second time on the same mPrinter, since the
    	// field is nulled only on the next line.
    	setPrinterReset(true);
    	mPrinter = null;
    }
    
    /**
     * @description 设置登录信息
     * 
     * @param b 
     * 		账号，商家号，店铺号
     * 
     * @return 是否登录成功
     */
    public static Boolean setLogin(Bundle b) {
    	
    	// Resetting first also drops the printer, so even a rejected bundle leaves the session
    	// logged out; loginInfo is not cleared here, so the previous login's bundle stays readable
    	// after a rejected one.
    	UserAuth.initValue();
    	//初始化
    	
    	if( !b.containsKey("user") || !b.containsKey("merchantid") || !b.containsKey("storeid") ) {
    		return UserAuth.validLogin();
    	}
    	
    	UserAuth.loginInfo = b;
    	UserAuth.setLoginStatus(true);
    	return UserAuth.validLogin();
    }
    
    /**
     * 判断当前有没有登录
     * @return 有无登录
     */
    public static Boolean validLogin(){
    	return UserAuth.loginStatus;
    }
    
    /**
     * 验证登录，未登录时去登录
     */
    public static void validToLogin(Activity activity) {
    	if(!UserAuth.loginStatus && activity != null) {
    		UserAuth.toLogin(activity);
    	}
    }
    
    /**
     * 去登录
     */
    public static void toLogin(Activity activity){
    	Intent intent = new Intent(activity, Login.class);
    	intent.putExtra("veltatia.salewell.pages.WindowFrame.class_key", "Login");
    	// REORDER_TO_FRONT brings an existing Login activity forward instead of starting a second
    	// one.
    	intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    	activity.startActivity(intent);
		// Enter animation 0 means none; the current screen leaves with goout_right.
		activity.overridePendingTransition(0, R.anim.goout_right);
    }    
	    
    public static void setLoginStatus(Boolean status) {
    	UserAuth.loginStatus = status;
    }
    
    /**
     * 解锁密码只存加随机盐的 PBKDF2 摘要，空串表示没有解锁密码
     */
    public static void setUnClockPass(String pass) {
    	// The salt is replaced before hashing, even when pass is "", so the old digest no longer
    	// matches after any call.
    	new SecureRandom().nextBytes(unLockSalt);
    	// An empty pass stores "" instead of a digest; a real digest is never empty, so
    	// isUnClockPass then returns false for every input, including "".
    	UserAuth.unLockPass = pass.equals("") ? "" : hashUnClockPass(pass);
    }
    
    public static Boolean isUnClockPass(String pass) {
    	// Recomputes the digest with the current salt and compares the strings; e.g. after
    	// setUnClockPass("1234"), isUnClockPass("1234") is true and isUnClockPass("1235") is
    	// false.
    	return UserAuth.unLockPass.equals(hashUnClockPass(pass));
    }
    
    private static String hashUnClockPass(String pass) {
    	try {
    		// 10000 iterations with a 256-bit key gives 32 bytes, encoded as 44 Base64 characters;
    		// NO_WRAP keeps a line break out of the compared string.
    		PBEKeySpec spec = new PBEKeySpec(pass.toCharArray(), unLockSalt, 10000, 256);
    		return Base64.encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded(), Base64.NO_WRAP);
    	} catch (GeneralSecurityException e) {
    		// Rethrown unchecked so callers need no try block; it fires when the key factory
    		// lookup or key generation fails.
    		throw new IllegalStateException(e);
    	}
    }
    
    public static Bundle getLoginInfo() {
    	return UserAuth.loginInfo;
    }
    
    public static Boolean getIsLock() {
    	return isLockScreen;
    }
    
    public static void setLockState(Boolean lock) {
    	isLockScreen = lock;
    }
    
    public static String getUnClockPass() {
    	return UserAuth.unLockPass;
    }
    
    /**
     * 退出
     */
    public static void loginOut(Activity activity) {
    	//清除用户数据
    	UserAuth.loginInfo = new Bundle();
    	// Unlike initValue, logging out keeps the unlock digest, mPcppNum and validExpireDays.
    	UserAuth.setLoginStatus(false);
    	UserAuth.cleanLeShuaInfo();
    	UserAuth.setPurchaseMd5("");
    	UserAuth.clearVersion();
    	UserAuth.resetExpireDays();
    	
    	//清除打印
    	destroyPrinter();
    	setPrinterReset(true);
    	// Nulled after the teardown, so getPrinter returns null until setPrinter supplies a new
    	// printer.
    	mPrinter = null;
    	
    	// activity must be non-null here, because toLogin builds an Intent from it and calls
    	// startActivity on it.
    	UserAuth.toLogin(activity);
    }

	/**
	 * @param b 乐刷信息
	 */
	public static void setLeshuaInfo(Bundle b) {
		UserAuth.leshuaInfo = b;
	}
	
	/**
	 * 获取乐刷信息
	 * @return
	 */
	public static Bundle getLeshuaInfo() {
		return UserAuth.leshuaInfo;
	}
	
	/**
	 * 验证乐刷信息是否可用
	 * @return status 是否可用
	 */
	public static Boolean validLeShuaInfo() {
		// True only when "status" exists and holds a Boolean true; a "status" stored as a String
		// or Integer gives false with no cast error.
		if(
				!UserAuth.leshuaInfo.containsKey("status") ||
				!( UserAuth.leshuaInfo.get("status") instanceof Boolean ) ||
				!UserAuth.leshuaInfo.getBoolean("status")
		){
			return false;
		}
		return true; 
	}
	
	/**
	 * 清空乐刷信息
	 */
	public static void cleanLeShuaInfo() {
		// Empties the current bundle in place, which may be the very object a caller passed to
		// setLeshuaInfo.
		UserAuth.leshuaInfo.clear();
	}
	/**
	 * 保存筛选条件的md5值
	 * @param md5
	 */
	public static void setPurchaseMd5(String md5){
		UserAuth.purchasemd5 = md5;
	}
	
	/**
	 * 获取筛选条件的md5值
	 * @return
	 */
	public static String getPurchaseMd5(){
		return UserAuth.purchasemd5;
	}
	/**
	 * 设置权限编码
	 */
	public static void setPcppNum(int num){
		UserAuth.mPcppNum = num;
	}
	/**
	 * 获取权限编码
	 */
	public static int getPcppNum(){
		return UserAuth.mPcppNum;
	}

	/**
	 * 设置升级版本后的版本号
	 */
	public static void setVersion(int vsion){
		UserAuth.version = vsion;
	}
	
	/**
	 * 设置版本状态
	 */
	public static void setVersionState(int state){
		UserAuth.versionState = state;
	}
	
	/**
	 * @return 版本号
	 */
	public static int getVersion(){
		return UserAuth.version;
	}
	/**
	 * @return the versionState
	 */
	public static int getVersionState(){
		return UserAuth.versionState;
	}
	/**
	 * 清空版本号 和状态
	 */
	public static void clearVersion(){
		UserAuth.setVersion(0);
		UserAuth.setVersionState(0);
	}
	
	/**
	 * 设置有效期剩余时间
	 */
	public static void setExpireDays(int days){
		UserAuth.expireDays = days;
	}
	
	/**
	 * 设置剩余有效天数
	 */
	public static void setValidExpireDays(int days){
		UserAuth.validExpireDays = days;
	}
	/**
	 * 获取剩余有效期
	 * 
	 */
	public static int getExpireDays(){
		return UserAuth.expireDays;
	}
	
	/**
	 * 获取剩余有效天数
	 */
	public static int getValidExpireDays(){
		return UserAuth.validExpireDays;
	}
	
	/**
	 * 初始化有效期
	 */
	public static void resetExpireDays(){
		UserAuth.setExpireDays(10000);
	}
	
	/**
	 * 初始化剩余有效天数
	 * 
	 */
	public static void resetValidExpireDays(){
		UserAuth.setValidExpireDays(0);
	}
	
	
	public static boolean isWarnPrinter(int index) {
		// An index past the end of the string counts as warning on; e.g. with "111111111",
		// isWarnPrinter(3) reads '1' and returns true, and isWarnPrinter(12) returns true without
		// reading.
		return UserAuth.warnPrinter.length() > index ? UserAuth.warnPrinter.substring(index, index + 1).equals("1") : true;
	}
	
	public static Boolean isWarnPrinter() {
		return UserAuth.isWarnPrinter(0);
	}
	
	public static void closeWarnPrinter() {
		UserAuth.setWarnPrinter(false, 0);
	}
	
	public static void closeWarnPrinter(int index){
		UserAuth.setWarnPrinter(false, index);
	}
	
	public static void openWarnPrinter() {
		UserAuth.setWarnPrinter(true, 0);
	}
	
	public static void openWarnPrinter(int index) {
		UserAuth.setWarnPrinter(true, index);
	}
	
	private static void setWarnPrinter(Boolean status, int index) {
		
		String set = (status ? "1" : "0");
		String bit = "";
		int i;
		
		// Copies each existing character, swapping in the new flag at index; an index at or past
		// the string's length changes nothing, e.g. closeWarnPrinter(12) leaves "111111111" as is.
		for (i = 0; i < warnPrinter.length(); i++) {
			if (i == index) {
				bit += set;
			} else {
				bit += warnPrinter.substring(i, i + 1);
			}
		}
		
		// Pads with "1" only when the string is shorter than warnPrinterLen; e.g. a 7-character
		// string gains two trailing "1"s to reach 9.
		i = warnPrinterLen - warnPrinter.length();
		
		if (i > 0) {
			for (int j = 0; j < i; j++) {
				bit += "1";
			}
		}
		
		warnPrinter = bit;
	}
	
	public static int isForeground(){
		return UserAuth.isForeground;
	}
	
	public static void setForeground(){
		UserAuth.isForeground = 1;
	}
	
	public static void removeForeground(){
		UserAuth.isForeground = 0;
	}
	
	public static void setShareLoginState(Boolean state) {
		UserAuth.shareLoginState = state;
	}
	
	public static Boolean getShareLoginState() {
		return UserAuth.shareLoginState;
	}
	
	/**
	 * 是否当班  0：未当班，1：已当班
	 * @param state
	 */
	public static void setShiftState(int state){
		SHIFT_STATE = state;
	}
	
	/**
	 * 是否当班  0：未当班，1：已当班
	 * @return
	 */
	public static int getShiftState(){
		return SHIFT_STATE;
	}
	
	public static void setPrinter(PrinterSalesTicket printer) {
		mPrinter = printer;
	}
	
	public static PrinterSalesTicket getPrinter() {
		return mPrinter;
	}
	
	/**
	 * 销毁打印机
	 */
	public static void destroyPrinter() {
		// Both teardown calls run only on a non-null printer; the field itself is left set, and
		// callers null it afterward.
		if(mPrinter != null) {
			mPrinter.destoryUsbDeviceBroadcastReceiver();
			mPrinter.destroyBlueConnect();
		}
	}
	
	public static void setPrinterReset(Boolean reset) {
		
		// Only true tears the printer down; false just records the flag and leaves the printer
		// connected.
		if (reset) {
			destroyPrinter();
		}
		
		mPrinterReset = reset;
	}
	
	public static Boolean getPrinterReset() {
		return mPrinterReset;
	}
}
