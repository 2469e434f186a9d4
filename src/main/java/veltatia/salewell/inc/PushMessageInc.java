/*
 * Maps push-message type ids to their title templates. Each MSG_TYPE_ID constant is an int, and
 * the static block stores it in MSG_TITLE under its decimal text, because ContentValues keys are
 * Strings. getTitle turns the requested id into the same text and returns the stored template, or
 * null when the id has no entry. The titles keep a literal "*" where a count or name goes, and
 * nothing in this class fills it in. Every declared type constant has exactly one put below, and
 * all of their keys differ.
 */
package veltatia.salewell.inc;

import android.content.ContentValues;

/**
 * 推送信息
 *
 */
public class PushMessageInc {
	
	public static final String TAG = "PushMessage";
	
	/** 推送消息标题 **/
	public static ContentValues MSG_TITLE = new ContentValues();
	
	/** 员工 * 登录乐售 **/
	public static final int MSG_TYPE_ID_LOGIN = 3000124;
	/** 有 * 位新员工 **/
	public static final int MSG_TYPE_ID_STAFF_NEW = 3000120;
	/** 有 * 位员工信息已经被删除 **/
	public static final int MSG_TYPE_ID_STAFF_DELETE = 30001230;
	/** 有 * 位员工信息已经被修改 **/
	public static final int MSG_TYPE_ID_STAFF_EDIT = 3000123;
	/** 有 * 位员工信息已经被修改 **/
	public static final int MSG_TYPE_ID_STAFF_EDIT_COMMISSION = 30001231;
	/** 新增了 * 家新店铺 **/
	public static final int MSG_TYPE_ID_SHOP_NEW = 3000100;
	/** 有 * 家店铺信息已经被删除 **/
	public static final int MSG_TYPE_ID_SHOP_DELETE = 3000104;
	/** 有 * 家店铺信息已经被修改 **/
	public static final int MSG_TYPE_ID_SHOP_EDIT = 3000102;
	/** 门店增加了 * 位新会员 **/
	public static final int MSG_TYPE_ID_MEMBER_NEW = 3000230;
	/** 有 * 位会员信息已经被删除 **/
	public static final int MSG_TYPE_ID_MEMBER_DELETE = 30002320;
	/** 有 * 位会员信息已经被修改 **/
	public static final int MSG_TYPE_ID_MEMBER_EDIT = 3000232;
	/** 新增了 * 件新商品 **/
	public static final int MSG_TYPE_ID_PRODUCT_NEW = 3000163;
	/** 有 * 件商品信息已经被删除 **/
	public static final int MSG_TYPE_ID_PRODUCT_DELETE = 3000168;
	/** 所有商品已经被删除 **/
	public static final int MSG_TYPE_ID_PRODUCT_DELETE_ALL = -3000168;
	/** 有 * 件商品信息已经被修改 **/
	public static final int MSG_TYPE_ID_PRODUCT_EDIT = 3000165;
	/** 上传了 * 张新照片 **/
	public static final int MSG_TYPE_ID_PRODUCTPIC_NEW = 3000167;
	/** 新增了 * 种商品类别 **/
	public static final int MSG_TYPE_ID_PRODUCT_TYPE_NEW = 3000160;
	/** 有 * 种商品类别已经被删除 **/
	public static final int MSG_TYPE_ID_PRODUCT_TYPE_DELETE = 30001620;
	/** 有 * 种商品类别已经被修改 **/
	public static final int MSG_TYPE_ID_PRODUCT_TYPE_EDIT = 3000162;
	/** 有 * 件商品有新采购 **/
	public static final int MSG_TYPE_ID_PURCHASE = 3000190;
	/** 有 * 件配货商品 **/
	public static final int MSG_TYPE_ID_PICKING_NEW = 3000140;
	/** 配货申请 **/
	public static final int MSG_TYPE_ID_PICKING_APPLY = 30001401;
	/** 有 * 件商品调货已经审核 **/
	public static final int MSG_TYPE_ID_PICKING_EDIT = 3000143;
	/** 新增了 * 个新供应商 **/
	public static final int MSG_TYPE_ID_SUPPLIER_NEW = 3000180;
	/** 有 * 个供应商被修改 **/
	public static final int MSG_TYPE_ID_SUPPLIER_EDIT = 3000183;
	/** 有 * 个供应商信息已经被删除 **/
	public static final int MSG_TYPE_ID_SUPPLIER_DELETE = 30001830;
	/** 新增了 * 个条码规则 **/
	public static final int MSG_TYPE_ID_BARCODE_RULE_NEW = 3000250;
	/** 新增了 * 个条码属性 **/
	public static final int MSG_TYPE_ID_BARCODE_SETTING_NEW = 3000251;
	/** 新生成了 * 个条码 **/
	public static final int MSG_TYPE_ID_BARCODE_NEW = 3000252;
	/** 新增了 * 当班信息 **/
	public static final int MSG_TYPE_ID_SHIFT_ON = 3000260;
	/** 新增了 * 交班信息 **/
	public static final int MSG_TYPE_ID_SHIFT_OFF = 3000261;
	/** 新增了 * 个销售新订单 **/
	public static final int MSG_TYPE_ID_SALES_NEW = 3000200;
	/** 新增了 * 个预售新订单 **/
	public static final int MSG_TYPE_ID_PRESALE_NEW = 3000201;
	/** 新增了 * 个批发新订单 **/
	public static final int MSG_TYPE_ID_WHOLESALE_NEW = 3000203;
	/** 新增了 * 个退货单 **/
	public static final int MSG_TYPE_ID_RETURNS_NEW = 3000205;
	/** 新增了 * 个换货单 **/
	public static final int MSG_TYPE_ID_EXCHANGES_NEW = 3000206;
	/** 有 * 个商品库存已经被修改 **/
	public static final int MSG_TYPE_ID_RESERVEADJUST_NEW = 3000224;
	/** 新增了 * 个新店员角色 **/
	public static final int MSG_TYPE_ID_ROLESCONFIG_NEW = 3000130;
	/** 有 * 个店员角色信息已经被修改 **/
	public static final int MSG_TYPE_ID_ROLESCONFIG_EDIT = 3000133;
	/** 新增了 * 个新会员类型 **/
	public static final int MSG_TYPE_ID_MEMBERTYPE_NEW = 3000240;
	/** 有 * 个会员类型已经被修改 **/
	public static final int MSG_TYPE_ID_MEMBERTYPE_EDIT = 3000242;
	
	static {
		
		// The key is built with ""+id while getTitle builds it with msgTypeId+""; both give the
		// same decimal text, and the two forms must stay identical or lookups miss.
		MSG_TITLE.put(""+MSG_TYPE_ID_LOGIN, "员工 * 登录乐售");
		MSG_TITLE.put(""+MSG_TYPE_ID_STAFF_NEW, "有 * 位新员工");
		MSG_TITLE.put(""+MSG_TYPE_ID_STAFF_DELETE, "有 * 位员工信息已经被删除");
		MSG_TITLE.put(""+MSG_TYPE_ID_STAFF_EDIT, "有 * 位员工信息已经被修改");
		// Same template as the MSG_TYPE_ID_STAFF_EDIT entry above, so getTitle returns identical
		// text for both ids.
		MSG_TITLE.put(""+MSG_TYPE_ID_STAFF_EDIT_COMMISSION, "有 * 位员工信息已经被修改");
		MSG_TITLE.put(""+MSG_TYPE_ID_SHOP_NEW, "新增了 * 家新店铺");
		MSG_TITLE.put(""+MSG_TYPE_ID_SHOP_DELETE, "有 * 家店铺信息已经被删除");
		MSG_TITLE.put(""+MSG_TYPE_ID_SHOP_EDIT, "有 * 家店铺信息已经被修改");
		MSG_TITLE.put(""+MSG_TYPE_ID_MEMBER_NEW, "门店增加了 * 位新会员");
		MSG_TITLE.put(""+MSG_TYPE_ID_MEMBER_DELETE, "有 * 位会员信息已经被删除");
		MSG_TITLE.put(""+MSG_TYPE_ID_MEMBER_EDIT, "有 * 位会员信息已经被修改");
		MSG_TITLE.put(""+MSG_TYPE_ID_PRODUCT_NEW, "新增了 * 件新商品");
		MSG_TITLE.put(""+MSG_TYPE_ID_PRODUCT_DELETE, "有 * 件商品信息已经被删除");
		// The id is negative, so its key is "-3000168", separate from the "3000168" key of
		// MSG_TYPE_ID_PRODUCT_DELETE; both titles are kept, and this one has no "*" slot.
		MSG_TITLE.put(""+MSG_TYPE_ID_PRODUCT_DELETE_ALL, "所有商品已经被删除");
		MSG_TITLE.put(""+MSG_TYPE_ID_PRODUCT_EDIT, "有 * 件商品信息已经被修改");
		MSG_TITLE.put(""+MSG_TYPE_ID_PRODUCT_TYPE_NEW, "新增了 * 种商品类别");
		MSG_TITLE.put(""+MSG_TYPE_ID_PRODUCT_TYPE_DELETE, "有 * 种商品类别已经被删除");
		MSG_TITLE.put(""+MSG_TYPE_ID_PRODUCT_TYPE_EDIT, "有 * 种商品类别已经被修改");
		MSG_TITLE.put(""+MSG_TYPE_ID_PURCHASE, "有 * 件商品有新采购");
		MSG_TITLE.put(""+MSG_TYPE_ID_PICKING_NEW, "有 * 件配货商品");
		// Like the all-products-deleted entry, this title has no "*" placeholder, so it reads
		// complete as returned.
		MSG_TITLE.put(""+MSG_TYPE_ID_PICKING_APPLY, "配货申请");
		MSG_TITLE.put(""+MSG_TYPE_ID_PICKING_EDIT, "有 * 件商品调货已经审核");
		MSG_TITLE.put(""+MSG_TYPE_ID_SUPPLIER_NEW, "新增了 * 个新供应商");
		MSG_TITLE.put(""+MSG_TYPE_ID_SUPPLIER_EDIT, "有 * 个供应商被修改");
		MSG_TITLE.put(""+MSG_TYPE_ID_SUPPLIER_DELETE, "有 * 个供应商信息已经被删除");
		MSG_TITLE.put(""+MSG_TYPE_ID_BARCODE_RULE_NEW, "新增了 * 个条码规则");
		MSG_TITLE.put(""+MSG_TYPE_ID_BARCODE_SETTING_NEW, "新增了 * 个条码属性");
		MSG_TITLE.put(""+MSG_TYPE_ID_BARCODE_NEW, "新生成了 * 个条码");
		MSG_TITLE.put(""+MSG_TYPE_ID_SHIFT_ON, "新增了 * 当班信息");
		MSG_TITLE.put(""+MSG_TYPE_ID_SHIFT_OFF, "新增了 * 交班信息");
		MSG_TITLE.put(""+MSG_TYPE_ID_SALES_NEW, "新增了 * 个销售新订单");
		MSG_TITLE.put(""+MSG_TYPE_ID_PRESALE_NEW, "新增了 * 个预售新订单");
		MSG_TITLE.put(""+MSG_TYPE_ID_WHOLESALE_NEW, "新增了 * 个批发新订单");
		MSG_TITLE.put(""+MSG_TYPE_ID_RETURNS_NEW, "新增了 * 个退货单");
		MSG_TITLE.put(""+MSG_TYPE_ID_EXCHANGES_NEW, "新增了 * 个换货单");
		MSG_TITLE.put(""+MSG_TYPE_ID_RESERVEADJUST_NEW, "有 * 个商品库存已经被修改");
		MSG_TITLE.put(""+MSG_TYPE_ID_ROLESCONFIG_NEW, "新增了 * 个新店员角色");
		MSG_TITLE.put(""+MSG_TYPE_ID_ROLESCONFIG_EDIT, "有 * 个店员角色信息已经被修改");
		MSG_TITLE.put(""+MSG_TYPE_ID_MEMBERTYPE_NEW, "新增了 * 个新会员类型");
		MSG_TITLE.put(""+MSG_TYPE_ID_MEMBERTYPE_EDIT, "有 * 个会员类型已经被修改");
		// Put last although its constant is declared among the product ids; the order of puts does
		// not matter because every key here is distinct, so none overwrites another.
		MSG_TITLE.put(""+MSG_TYPE_ID_PRODUCTPIC_NEW, "上传了 * 张新照片");
		
	}
	
	
	/**
	 * 获取推送消息标题
	 * @param msgTypeId
	 * @return
	 */
	public static String getTitle(int msgTypeId) {
		// Returns null both when the map is null and when the id has no entry, so callers must
		// check for null; e.g. getTitle(3000121) finds no "3000121" key and returns null. The !=
		// true comparison acts as a plain negation.
		if ( MSG_TITLE == null || MSG_TITLE.containsKey(msgTypeId + "") != true ) {
			return null;
		}
		// Returns the raw template with its "*" intact, e.g. getTitle(3000120) gives "有 * 位新员工";
		// any substitution is left to the caller.
		return MSG_TITLE.getAsString(msgTypeId + "");
	}
}
