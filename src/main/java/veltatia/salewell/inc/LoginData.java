/*
 * Holds one login session as instance state on an Application subclass. setLogin first resets
 * every field through initValue, then stores the login bundle and sets the login flag only when
 * the bundle has the user, merchantid and storeid keys. Other code reads the session back through
 * the getters. validToLogin and loginOut both pass control to toLogin. The payment info, version
 * and expiry values are separate fields, and initValue and loginOut reset them in groups.
 */
package veltatia.salewell.inc;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

public class LoginData extends Application {

    private Boolean loginStatus = false;
    private String unLockPass = "";
    private String purchasemd5 = "";
    /**
     * Replaced, not merged: setLogin swaps in the caller's bundle and loginOut swaps in a fresh
     * empty one.
     */
    private Bundle loginInfo = new Bundle(); //商家号，店铺号，账号
    private Bundle leshuaInfo = new Bundle(); //乐刷信息
    private int mPcppNum = -1; //9:收银，10：批发，11：商品，12：调货，13：盘点，14：采购
    private int version = 0; //当前版本号
    private int versionState = 0; //系统版本状态 1：试用，2：正式，3：过期，0：未知
    private int expireDays = 10000;  //系统版本过期时间
    private int validExpireDays = 0;  //有效期剩余天数
    
    public void initValue() {
    	this.setLoginStatus(false);
    	this.setUnClockPass("");
    	this.setPurchaseMd5("");
    	this.cleanLeShuaInfo();
    	this.setPcppNum(-1);
    	this.clearVersion();
    	this.resetExpireDays();
    	this.resetValidExpireDays();
    }
    
    /**
     * @description 设置登录信息
     * 
     * @param b 
     * 		账号，商家号，店铺号
     * 
     * @return 是否登录成功
     */
    public Boolean setLogin(Bundle b) {
    	
    	// The reset runs before the key check, so a rejected bundle still leaves the session
    	// logged out with version and expiry fields at their defaults; loginInfo itself is not
    	// touched here, so a bundle from an earlier login stays readable after a rejected one.
    	this.initValue();
    	//初始化
    	
    	if( !b.containsKey("user") || !b.containsKey("merchantid") || !b.containsKey("storeid") ) {
    		// Example: a bundle holding only "user" and "storeid" ends here and returns false,
    		// because initValue has just set the flag to false.
    		return this.validLogin();
    	}
    	
    	// Keeps the caller's bundle object itself, so later changes the caller makes to it show
    	// through getLoginInfo.
    	this.loginInfo = b;
    	this.setLoginStatus(true);
    	return this.validLogin();
    }
    
    /**
     * 判断当前有没有登录
     * @return 有无登录
     */
    public Boolean validLogin(){
    	return this.loginStatus;
    }
    
    /**
     * 验证登录，未登录时去登录
     */
    public void validToLogin(Context context) {
    	// Only a logged-out session leads to toLogin; a logged-in one returns with no effect.
    	if(!this.loginStatus) {
    		this.toLogin(context);
    	}
    }
    
    /**
     * 去登录
     */
    public void toLogin(Context context){
    }    
    
    /**
     * 设置登录状态
     */
    public void setLoginStatus(Boolean status) {
    	this.loginStatus = status;
    }
    
    /**
     * 设置解锁密码
     */
    public void setUnClockPass(String pass) {
    	this.unLockPass = pass;
    }
    
    /**
     * 获取用户登录信息
     * @return 用户登录信息
     */
    public Bundle getLoginInfo() {
    	return this.loginInfo;
    }
    
    /**
     * 获取解锁密码
     * @return 用户解锁密码
     */
    public String getUnClockPass() {
    	return this.unLockPass;
    }
    
    /**
     * 退出
     */
    public void loginOut(Context context) {
    	//清除用户数据
    	this.loginInfo = new Bundle();
    	// Unlike initValue, logging out keeps unLockPass, mPcppNum and validExpireDays as they
    	// are.
    	this.setLoginStatus(false);
    	this.cleanLeShuaInfo();
    	this.setPurchaseMd5("");
    	this.clearVersion();
    	this.resetExpireDays();
    	this.toLogin(context);
    }

	/**
	 * @param b 乐刷信息
	 */
	public void setLeshuaInfo(Bundle b) {
	 	this.leshuaInfo = b;
	}
	
	/**
	 * 获取乐刷信息
	 * @return
	 */
	public Bundle getLeshuaInfo() {
		return this.leshuaInfo;
	}
	
	/**
	 * 验证乐刷信息是否可用
	 * @return status 是否可用
	 */
	public Boolean validLeShuaInfo() {
		// True only when "status" exists, holds a Boolean and that Boolean is true; a "status"
		// stored as the string "true" counts as unusable, and the instanceof test means no cast
		// error is raised.
		if(
				!this.leshuaInfo.containsKey("status") ||
				!( this.leshuaInfo.get("status") instanceof Boolean ) ||
				!this.leshuaInfo.getBoolean("status")
		){
			return false;
		}
		return true; 
	}
	
	/**
	 * 清空乐刷信息
	 */
	public void cleanLeShuaInfo() {
		// Clears in place, so a caller still holding the bundle from getLeshuaInfo, or the one it
		// passed to setLeshuaInfo, sees it emptied too.
		this.leshuaInfo.clear();
	}
	/**
	 * 保存筛选条件的md5值
	 * @param md5
	 */
	public void setPurchaseMd5(String md5){
		this.purchasemd5 = md5;
	}
	
	/**
	 * 获取筛选条件的md5值
	 * @return
	 */
	public String getPurchaseMd5(){
		return this.purchasemd5;
	}
	/**
	 * 设置权限编码
	 */
	public void setPcppNum(int num){
		this.mPcppNum = num;
	}
	/**
	 * 获取权限编码
	 */
	public int getPcppNum(){
		return this.mPcppNum;
	}

	/**
	 * 设置升级版本后的版本号
	 */
	public void setVersion(int vsion){
		this.version = vsion;
	}
	
	/**
	 * 设置版本状态
	 */
	public void setVersionState(int state){
		this.versionState = state;
	}
	
	/**
	 * @return 版本号
	 */
	public int getVersion(){
		return this.version;
	}
	/**
	 * @return the versionState
	 */
	public int getVersionState(){
		return this.versionState;
	}
	/**
	 * 清空版本号 和状态
	 */
	public void clearVersion(){
		this.setVersion(0);
		this.setVersionState(0);
	}
	
	/**
	 * 设置有效期剩余时间
	 */
	public void setExpireDays(int days){
		this.expireDays = days;
	}
	
	/**
	 * 设置剩余有效天数
	 */
	public void setValidExpireDays(int days){
		this.validExpireDays = days;
	}
	/**
	 * 获取剩余有效期
	 * 
	 */
	public int getExpireDays(){
		return this.expireDays;
	}
	
	/**
	 * 获取剩余有效天数
	 */
	public int getValidExpireDays(){
		return this.validExpireDays;
	}
	
	/**
	 * 初始化有效期
	 */
	public void resetExpireDays(){
		// The same value the field starts with, so a reset restores the initial state.
		this.setExpireDays(10000);
	}
	
	/**
	 * 初始化剩余有效天数
	 * 
	 */
	public void resetValidExpireDays(){
		this.setValidExpireDays(0);
	}
	@Override  
    public void onCreate() {  
        super.onCreate();   
    }  
      
    @Override  
    public void onTerminate() {  
        super.onTerminate(); 
    }
}
