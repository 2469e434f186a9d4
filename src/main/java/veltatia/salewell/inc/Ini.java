/*
 * Collects fixed strings and numbers for server endpoints, local file names, preference keys, SQL
 * text separators, timeouts and input patterns. Endpoint URLs are built once, when the class
 * loads, from a host read from the salewell.server system property. The property must therefore be
 * set before Ini is first used. Separators come in pairs of a literal token and its regex-escaped
 * form, and the _REG_ strings are Java regex patterns for checking input.
 */
package veltatia.salewell.inc;

public final class Ini {
	//测试状态
	public static final Boolean isTest = false;
	
	//地址相关：主机取系统属性 salewell.server(host:port)，未设置时用原写的主机
	private static final String HOST = System.getProperty("salewell.server", (isTest ? "test." : "") + "www.shop-service.example");
	public static final String _API_SERVER_URL  = "http://" + HOST + "/pages/interface/";  // 服务器的地址;
	public static final String _API_SERVER_CHAIN = "http://" + HOST + "/pages/interface/chainStoreCgi/";
	public static final String _API_SERVER_TWO  = "http://" + HOST + "/pages/interface/chainStoreCgi/newindex.php";  // 服务器的地址 2;
	public static final String _API_SERVER_PAY_URL = "http://" + HOST + "/pages/interface/pay.php"; //乐刷支付接口
	/**
	 * This is the same string as _API_SERVER_PAY_URL.
	 */
	public static final String _API_PAY_CALLBACK_URL = "http://" + HOST + "/pages/interface/pay.php";  // 服务器的乐刷支付接口
	public static final String _API_SERVER_URL_UPLOAD = "http://" + HOST + "/pages/interface/upload.php"; //上传相关
	public static final String _API_LESHUA_ORDER_URL = "http://" + HOST + "/pages/barcode/";  // 乐刷 服务器地址
	public static final String _API_AUTHORCODE_URL = "http://" + HOST + "/pages/interface/authno/";
	
	//登录信息项
	public static final String _EXCEPTION = "exception";
	
	//下载相关
	public static final String _CACHE_FILE_FIX = "update_app_cache";
	public static final String _APK_FILE_NAME = "Veltatia_Snack.apk";
	
	//EX
	public static final int _EXOK = 1;
	public static final int _EXNO = 0;
	
	//sqlite dep 相关分割符
	public static final String _SQL_LIMIT_DEP = "{_LESHOUSQL_}";   
	/**
	 * The escaped twin is for String.split or replaceAll, which read their argument as a regex in
	 * which braces are syntax. For example, "a{_LESHOUSQL_}b".split(_SQL_LIMIT_DEP_) gives "a" and
	 * "b".
	 */
	public static final String _SQL_LIMIT_DEP_ = "\\{\\_LESHOUSQL\\_\\}";  //java 正则字符
	public static final String _SQL_MD5_DEP = "#@|^*^|@#";
	/**
	 * Every symbol is escaped because |, ^ and * are regex metacharacters. An unescaped | would
	 * split the pattern into alternatives.
	 */
	public static final String _SQL_MD5_DEP_ = "\\#\\@\\|\\^\\*\\^\\|\\@\\#";  //java 正则字符
	public static final String _SQL_OTHER_DEP = "{_OTHERBUYNO_}";   
	public static final String _SQL_OTHER_DEP_ = "\\{\\_OTHERBUYNO\\_\\}";  //java 正则字符
	/**
	 * This token has no escaped twin, so splitting on it needs Pattern.quote or manual escaping.
	 */
	public static final String _SQL_ORDERDATA_DEP = "{_ORDERDATA_}"; 
	
	//sqlite store field
	public static final String _SQL_FILE_PATH = "com.veltatia/"; //sql文件存放目录
	public static final String _SQL_FILE_TYPE = ".txt"; //sql文件类型
	public static final String _DATE_FILE_FIX = "veltatia_sql_"; //sql文件名称
	public static final String _PCPP_FILE_FIX = "veltatia_pcpp_"; //进价售价文件名称
	public static final String _Focus_FILE_FIX = "veltatia_focus_"; //收藏文件名称
	public static final String _INIT_FILE_FIX = "veltatia_init_"; //初始化标志文件名称
	
	//log
	public static final String _UPLOADLOG_NAME = ".log";
	public static final int _UPLOAD_MIN_TIME = 30;
	
	//Encoded
	public static final String _ENCODED_API = "UTF-8"; //接口代码
	public static final String _ENCODED_APK = "UTF-8"; //下载APK
	
	//buyno
	public static final String _REPLACE_LM_BUYNO = "{_BUYNO_}";  //乐码 buyno替代符
	
	//sign
	public static final String _RESET_SIGN = "YOUR_RESET_SIGN_KEY"; //重置签名
	public static final String _KEY_SIGN = "YOUR_SIGN_KEY"; //SIGN
	public static final String _KEY_LESHUA_ORDER_SIGN = "YOUR_LESHUA_ORDER_SIGN_KEY"; //乐刷Key
	public static final String _KEY_LESHUA_ORDER_SIGN_THIRD = "YOUR_LESHUA_ORDER_SIGN_THIRD_KEY"; //乐刷Key
	
	//打印机分享
	public static final String _PASS_PREFIX = "LeShUa_Login_SHARE.prefix";
	public static final String _SHARED_PRINTER_SETTING = "_SHARED_PRINTER_SETTING_";
	//服务SHARED
	public static final String _SHARED_PP_KEY = "_SHARED_PP_KEY_";
	public static final String _SHARED_PP_KEY_TODAY = "_SHARED_PP_KEY_TODAY_";
	public static final String _SHARED_FOREGROUND_KEY = "veltatia.salewell.inc._SHARED_FOREGROUND_KEY_";
	//用户激活判断
	public static final String _SHARED_FIRST_LOGIN_DAY = "_SHARED_FIRST_LOGIN_DAY_";
	//防重复登陆
	public static final String _SHARED_VELTATIA_EXPIRE_DAY = "_SHARED_VELTATIA_EXPIRE_DAY_";
	//首次进入提示
	public static final String _FIRST_VISIT_JINHUO = "_FIRST_VISIT_JINHUO_";
	public static final String _FIRST_VISIT_KUCUN = "_FIRST_VISIT_KUCUN_";
	public static final String _FIRST_VISIT_SPGUANLI = "_FIRST_VISIT_SPGUANLI_";
	//设备信息存储
	public static final String _DEVICE_INFO_CACHE_ = "_DEVICE_INFO_CACHE_";
	
	public static final String _LOCAL_CONF_FIX = "lsale_conf";
	
	public static final int _BATTERY_LEVEL = 10;
	//HTTP TIMEOUT
	public static final int _HTTP_SO_TIMEOUT = 60000;
	public static final int _HTTP_CONNECT_TIMEOUT = 60000;
	public static final int _HTTP_READ_TIMEOUT = 60000;
	
	public static final String _APP_OS = "android_pad_snack";
	public static final String _VERSION_BUSINESS = "Snack";
	
	//下拉选项分类常量
	public static final int _CHEAPTYPE_TYPE_UNIT = 1;
	public static final int _CHEAPTYPE_TYPE_CHEAP = 2;
	
	//仓库
	public static final int _WAREHOUSE_MAIN = 1;		//主仓库
	public static final int _WAREHOUSE_SELL = 2;		//出售
	public static final int _WAREHOUSE_RETURN = 3;		//退货
	public static final int _WAREHOUSE_ALL = 4;			//所有
	public static final int _WAREHOUSE_HAVE = 5;		//有库存
	public static final int _WAREHOUSE_NO = 6;			//无库存
	public static final int _WAREHOUSE_EXHIBIT = 7;		//展示
	public static final int _WAREHOUSE_THREE = 8;		//三品
	public static final int _WAREHOUSE_PART = 9;		//调拨
	public static final int _WAREHOUSE_NOMARK = 10;		//无标签
	
	/** 正则表达式 */
	public static final String _REG_USER ="^\\d{11}$";
	/**
	 * Matches text holding "<" (or &lt;, with any number of "amp;" repeats such as &amp;lt;)
	 * followed later by ">" (or &gt;), ignoring case. So "a<b>c" matches and "a<b" does not. A
	 * match means the text looks like an HTML tag. _REG_PROD_NAME and _REG_DESC are the same
	 * pattern.
	 */
	public static final String _REG_PASS ="(?i)[\\s\\S]*(<|&(amp;)*lt;)[\\s\\S]*(>|&(amp;)*gt;)[\\s\\S]*";	//html标签
	public static final String _REG_EMAIL = "^[\\w-]+(\\.[\\w-]+)*@[\\w-]+(\\.[\\w-]+)+$";
	/**
	 * Accepts 11 digits starting with 13x, 15x except 154 ([^4,\\D] allows any digit but 4), 18x,
	 * 145, 147 or 176 to 178, followed by eight more digits.
	 */
	public static final String _REG_MOBILE = "^((13[0-9])|(15[^4,\\D])|(18[0-9])|(14[57])|(17[678]))\\d{8}$";
	/**
	 * Accepts "0" or up to nine digits without a leading zero, then an optional one or two
	 * decimals. "12.5" matches, while "012" and "1.234" do not.
	 */
	public static final String _REG_PRICE = "^(0|([1-9]{1}\\d{0,8}))(\\.\\d{1,2}){0,1}$";	//售价(非负数 999999999.99)
	/**
	 * Accepts a nonzero integer with an optional sign. "-7" matches, while "0" and "07" do not.
	 */
	public static final String _REG_INT = "^[-+]{0,1}[1-9]\\d*$";
	public static final String _REG_DIGITS = "^\\d+$";
	public static final String _REG_PROD_NAME = "(?i)[\\s\\S]*(<|&(amp;)*lt;)[\\s\\S]*(>|&(amp;)*gt;)[\\s\\S]*";
	/**
	 * Accepts 1 to 30 ASCII letters or digits in any case.
	 */
	public static final String _REG_PROD_CODE = "^(?i)[a-z\\d]{1,30}$";
	public static final String _REG_PRICE_TWO = "^[-+]{0,1}(0|([1-9]{1}\\d{0,8}))(\\.\\d{1,2}){0,1}$";//售价2(-999999999.99--999999999.99)
	public static final String _REG_DESC = "(?i)[\\s\\S]*(<|&(amp;)*lt;)[\\s\\S]*(>|&(amp;)*gt;)[\\s\\S]*";
	public static final String _REG_BUY_NO = "^\\d{6,12}$";
	/**
	 * Under a whole-string match this accepts "100" or 1 to 99. "0" and "05" fail.
	 */
	public static final String _REG_PERCENT = "^(100)|([1-9]\\d{0,1})$";					//百分比
	/**
	 * Works like _REG_PRICE_TWO but allows up to three decimals, for example "-2.125".
	 */
	public static final String _REG_AMOUNT = "^[-+]{0,1}(0|([1-9]{1}\\d{0,8}))(\\.\\d{1,3}){0,1}$";	//数量(-999999999.999--999999999.999)
	/**
	 * Accepts a leading digit of 0 or 1 with up to two decimals, for example "0.85" or "1".
	 */
	public static final String _REG_DISCOUNT = "^[0-1](\\.\\d{1,2}){0,1}$";	//跨度小于1
}
