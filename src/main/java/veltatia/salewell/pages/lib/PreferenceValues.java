/*
 * Reads and writes single app settings through SharedPreferenceUtil, creating a fresh wrapper on
 * each call: the sync refresh time, the last login user, the app version, the push token, and
 * per-store account and pushed-order strings. Each setter returns the result of its insert, and
 * each getter supplies its own default when the key is absent. Per-store values append the
 * merchant and store ids to a base key, so a reader must pass the same pair the writer used to
 * reach the same entry.
 */
package veltatia.salewell.pages.lib;

import android.content.Context;
import android.os.Bundle;

import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.SharedPreferenceUtil;

public class PreferenceValues {
	/**
	 * 同步刷新时间
	 */
	public static final String KEY_ALL_TABLE_FRESHTIME = "veltatia.salewell.pages.lib.PreferenceValues.KEY_ALL_TABLE_FRESHTIME";
	public static boolean setAllTableFreshtime(Context cText, String info){
		SharedPreferenceUtil sp = new SharedPreferenceUtil(cText);
		return sp.insert(KEY_ALL_TABLE_FRESHTIME, info);
	}
	public static String getAllTableFreshtime(Context cText){
		SharedPreferenceUtil sp = new SharedPreferenceUtil(cText);
		// Unlike the other string getters, this one defaults to null, so a caller can tell that no
		// refresh time was ever stored.
		return sp.read(KEY_ALL_TABLE_FRESHTIME, null);
	}
	/**
	 * 上一次登陆用户Key
	 */
	public final static String KEY_LAST_LOGIN_USER="veltatia.salewell.pages.lib.PreferenceValues.KEY_LAST_LOGIN_USER";
	public static boolean setLastLoginUser(Context cText, String phone){
		SharedPreferenceUtil sp = new SharedPreferenceUtil(cText);
		return sp.insert(KEY_LAST_LOGIN_USER, phone);
	}
	public static String getLastLoginUser(Context cText){
		SharedPreferenceUtil sp = new SharedPreferenceUtil(cText);
		return sp.read(KEY_LAST_LOGIN_USER, "");
	}
	/**
	 * APP版本Key
	 */
	public final static String KEY_APP_VERSION="veltatia.salewell.pages.lib.PreferenceValues.KEY_APP_VERSION";
	public static boolean setAppVersion(Context cText, int version){
		SharedPreferenceUtil sp = new SharedPreferenceUtil(cText);
		return sp.insert(KEY_APP_VERSION, Integer.valueOf(version));
	}
	public static int getAppVersion(Context cText){
		SharedPreferenceUtil sp = new SharedPreferenceUtil(cText);
		// Returns 0 when no version has been saved yet.
		return sp.read(KEY_APP_VERSION, 0);
	}
	/**
	 * 信鸽Token
	 */
	public final static String KEY_XINGE_TOKEN="veltatia.salewell.pages.lib.PreferenceValues.KEY_XINGE_TOKEN";
	public static boolean setXinGeToken(Context cText, String token){
		SharedPreferenceUtil sp = new SharedPreferenceUtil(cText);
		return sp.insert(KEY_XINGE_TOKEN, token);
	}
	public static String getXinGeToken(Context cText){
		SharedPreferenceUtil sp = new SharedPreferenceUtil(cText);
		return sp.read(KEY_XINGE_TOKEN, "");
	}
	/**
	 * 乐刷Account
	 */
	public final static String KEY_LESHUA_ACCOUNT="veltatia.salewell.pages.lib.PreferenceValues.KEY_LESHUA_ACCOUNT";
	/**
	 * Takes merchant and store from the current login Bundle, where a missing id reads as 0 under
	 * Bundle.getInt. With no login info or an empty Bundle, nothing is written and false is
	 * returned.
	 */
	public static boolean setLeshuaAccount(Context cText, String leshuaAccount){
		SharedPreferenceUtil sp = new SharedPreferenceUtil(cText);
		String key=KEY_LESHUA_ACCOUNT;
		Bundle userInfo=UserAuth.getLoginInfo();
		boolean result=false;
		if (null!=userInfo&&userInfo.size()>0) {
			// For merchantid 12 and storeid 3, the key becomes the base key followed by _12_3,
			// which is the same key that getLeshuaAccount(cText, 12, 3) builds.
			key += "_" + userInfo.getInt("merchantid");
			key += "_" + userInfo.getInt("storeid");
			result=sp.insert(key, leshuaAccount);
		}
		return result;
	 }
	public static boolean setLeshuaAccount(Context cText, String leshuaAccount,int merchantid,int storeid){
		SharedPreferenceUtil sp = new SharedPreferenceUtil(cText);
		String key=KEY_LESHUA_ACCOUNT;
		boolean result=false;
		key += "_" + merchantid;
		key += "_" + storeid;
			result=sp.insert(key, leshuaAccount);
		
		return result;
	 }
	public static String getLeshuaAccount(Context cText,int merchantid,int storeid){ 
		SharedPreferenceUtil sp = new SharedPreferenceUtil(cText); 
		String key = KEY_LESHUA_ACCOUNT + "_" + merchantid+"_"+storeid;
		return sp.read(key, "");
	 }
	
	/**
	 * 推送订单Key
	 */
	public final static String KEY_PUSH_ORDER="veltatia.salewell.pages.lib.PreferenceValues.KEY_PUSH_ORDER";

	/**
	 * Stores the pushed orders as one string under a key scoped like the account key,
	 * base_merchantid_storeid, so a later call for the same pair overwrites the earlier value.
	 */
	public static boolean setPushOrders(Context cText, String value,int merchantid,int storeid){
		SharedPreferenceUtil sp = new SharedPreferenceUtil(cText);
		String key=KEY_PUSH_ORDER;
		key += "_" + merchantid;
		key += "_" + storeid;
			
		return  sp.insert(key, value);
	}

	public static String getPushOrders(Context cText,int merchantid,int storeid) {
		SharedPreferenceUtil sp = new SharedPreferenceUtil(cText);
		String key = KEY_PUSH_ORDER + "_" + merchantid+"_"+storeid;
		// Returns an empty string when nothing has been stored for this merchant and store pair.
		return sp.read(key, "");
	}
}
