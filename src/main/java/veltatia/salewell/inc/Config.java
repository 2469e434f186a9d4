/*
 * Holds app-wide constants: validity flags, member levels, integral sources, payment types, order
 * states, version info and service URLs. Most members are plain int codes to compare against
 * stored values. The non-final static fields act as shared, mutable notification state that any
 * code in the app can read and write.
 */
package veltatia.salewell.inc;

public class Config {
	//门店是否可用
	public static final int _STORE_VALID_NO  = 0;  
	public static final int _STORE_VALID_OK = 1;
	//商家是否可用
	public static final int _COMPANY_VALID_NO = 0;
	public static final int _COMPANY_VALID_OK = 1;
	//会员卡是否可用
	public static final int _MEMBER_VALID_NO = 0;
	public static final int _MEMBER_VALID_OK = 1;
	//卡券是否可用
	public static final int _CHEAP_VALID_NO = 0;
	public static final int _CHEAP_VALID_OK = 1;
	//积分兑换设置是否可用
	public static final int _INTEGRAL_VALID_NO = 0;
	public static final int _INTEGRAL_VALID_OK = 1;
	
	//会员等级
	public static final int _MEMBER_LEFEL_COMM = 1;
	public static final int _MEMBER_LEFEL_SILVER = 2;
	public static final int _MEMBER_LEFEL_GOLD = 3;
	
	//积分获取方式
	public static final int _INTEGRAL_DEFAULT = 0;	//系统默认
	public static final int _INTEGRAL_ORDER = 1;	//订单消费
	public static final int _INTEGRAL_DIXIANJIN = 2;//兑现金
	public static final int _INTEGRAL_DUIHUAN = 3;	//兑换
	public static final int _INTEGRAL_EDIT = 4;		//手动增加
	public static final int _INTEGRAL_EDIT_SUB = 5;	//手动减去
	
	//支付类型
	public static final int _ORDER_PAY_CASH = 0;     //现金
	/**
	 * Pay types run from 0 to 9, with _ORDER_PAY_MANY (4) standing for a combination of methods in
	 * one order.
	 */
	public static final int _ORDER_PAY_ONLINE = 1;   //网银
	public static final int _ORDER_PAY_LESHUA = 2;   //乐刷
	public static final int _ORDER_PAY_BANKCARD = 3; //银行卡
	public static final int _ORDER_PAY_MANY = 4;	 //组合
	public static final int _ORDER_PAY_BANKCARD_OTHER = 5;		//银行卡_他方
	public static final int _ORDER_PAY_SCANNER_WECHAT = 6;		//微信扫码
	public static final int _ORDER_PAY_SCANNER_ALIPAY = 7;		//支付宝扫码
	public static final int _ORDER_PAY_WECHAT_CARD = 8;			//微信handpay
	public static final int _ORDER_PAY_ALIPAY_CARD = 9;			//支付宝_handpay
	

	//订单状态
	public static final int _ORDER_STATE_INIT = 0;     //初始
	/**
	 * Order states mix signs. The negative values -1, -2, -3 and -10 cover cancelled, refunded,
	 * exception and pushed orders, so a test of state < 0 catches all four. 0 and 1 are open
	 * states, 3 marks a pay call in progress, and 200 marks success.
	 */
	public static final int _ORDER_STATE_CANCEL = -1;  //作废
	public static final int _ORDER_STATE_REFUND = -2;  //退换货
	public static final int _ORDER_STATE_EXCEPTION = -3;  //异常单
	public static final int _ORDER_STATE_PAUSE = 1;    //挂单
	public static final int _ORDER_STATE_PAY = 3;      //支付接口调用
	public static final int _ORDER_STATE_SUCCESS = 200;   //支付成功
	public static final int _ORDER_STATE_PUSH_SERVER = -10;   //(推送)直连店铺
	
	public static final String _SHIFTNO_AM = "\u65e9\u73ed";
	public static final String _SHIFTNO_PM = "\u665a\u73ed";
	
	//版本号
	public static final String _VERSION = "2.1.3";
	public static final int _VERSION_CODE = 39;
	public static final int _VERSION_LEVEL = 0;//0标准版/1旗舰版
	
	//YEAHKA缴费APPID
	public static final String _YEAHKA_KEY_SIGN = "YOUR_YEAHKA_SIGN_KEY"; 
	public static final int _YEAHKA_ID_APP_TENPAY = 1;
	public static final int _YEAHKA_ID_APP_MOBILE = 2;
	public static final int _YEAHKA_ID_APP_GAME = 3;
	
	//乐刷 API URL
	public static final String _URL_LESHUA = "http://www.yeahka.com/"; //乐刷API地址
	public static final String _URL_LSALE = "http://www.yeahka.com/"; //乐刷签约地址
	
	public static final int LESHUA_PAY_TYPE_INIT = 0;
	public static final int LESHUA_PAY_TYPE_WECHAT = 1;
	public static final int LESHUA_PAY_TYPE_ALIPAY = 2;
	
	//用户相关
	private static final Boolean isTest = false;
	
	public static final String _URL_LSALE_REGISTER = "http://"+(isTest ? "test." : "") + "www.shop-service.example/reg_pad.php"; //申请注册
	public static final String _URL_LSALE_FORGET = "http://"+(isTest ? "test." : "") + "www.shop-service.example/s_forget.php"; //忘记密码
	/** 系统限制 */
	public static int _ATTR_HOLD_SIZE = 2;		//属性1/2，属性2/2
	/**
	 * These limits are non-final, so any code may change them at runtime, and every later reader
	 * sees the new value.
	 */
	public static int _ATTR_MAX_SIZE  = 10;		//1个属性拥有子属性个数
	public static int _ATTR_MIN_SIZE  = 4;		//1个父属性拥有个数
	public static int _ATTR_VAL_SIZE  = 99;		//属性最多组合数
	public static int _INIT_STORE_LENGTH = 8;	//缩进长度
	public static int _DAYS_FREE_USER = 30;		//试用期天数/天
	public static int _PM_FILTER_ALL = 0;		//不过滤状态
	public static int _PM_FILTER_UNFIX = 1;		//过滤未修正状态
	public static int _PM_FILTER_FIX = 2;		//过滤已修正状态
	
	/** 消息通知*/
	public static boolean newsOfRestoreUp = false ;
	/**
	 * Each notification topic uses a boolean flag, an int, a count starting at -1 and a Boolean.
	 * The -1 start can be told apart from any real count of zero or more.
	 */
	public static int up = 0 ;
	public static int restore_count_up = -1 ;
	public static Boolean retcount_up = true;
	
	public static boolean newsOfRestoreDown = false ;
	public static int down = 0 ;
	public static int restore_count_down = -1 ;
	public static Boolean retcount_down = true;
	
	public static boolean coldSale = false ;
	public static int cold = 0 ;
	public static int sale_count_cold = -1 ;
	public static Boolean retcount_sale_cold = true;
	
	public static boolean hotSale = false ;
	public static int hot = 0 ;
	public static int sale_count_hot = -1 ;
	public static Boolean retcount_sale_hot = true;
	
	public static boolean undefine = false ;
	public static int undefineNumber = 0;
	
	public static boolean upload = false ;
	public static int uploadDay = 0;
	
	public static boolean updatePrice = false ;
	public static int updateNumber = 0;
	
	public static boolean updateVersion = false ;
}
