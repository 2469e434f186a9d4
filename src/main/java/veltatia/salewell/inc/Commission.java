/*
 * Builds an in-memory catalogue of permission modules and their sub-items, kept in two static
 * collections. initMoudleAndItem first calls resetMoudleAndItem. It then appends one map per
 * module to mModule and stores each module's item list in mModuleItem, keyed by the module id as a
 * String. Callers read both through getModules and getModuleItems, which return null until init
 * has run once. Item values are bit flags within a module, so a selection can be held as one int
 * mask per module.
 */
package veltatia.salewell.inc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Within each module group the flag values are powers of two, so they can be OR-ed into a mask.
 * For example, SALES_SALE | SALES_RETURN_EXCHANGES = 0x1 | 0x10 = 0x11 (17), and a flag is tested
 * with (mask & flag) != 0. The same values recur across groups: PRODUCT_CATEGORY, PURCHASE_NEW and
 * SALES_SALE are all 0x1. A mask therefore only has meaning together with its module id.
 */
public class Commission {
	// 商品模块
	public static final int PRODUCT_CATEGORY = 0x1;// 0b0001;
	public static final int PRODUCT_NEW = 0x2;     // 0b0010;
	// 进货单模块
	public static final int PURCHASE_NEW = 0x1;     // 0b0001;
	public static final int PURCHASE_SUPPLIER = 0x2;// 0b0010;
	// 快速收银模块
	public static final int SALES_SALE = 0x1;             // 0b00000001;
	public static final int SALES_PRESALE = 0x2;          // 0b00000010;
	public static final int SALES_WHOLE_SALE = 0x4;       // 0b00000100;
	public static final int SALES_MEMBER = 0x8;           // 0b00001000;
	public static final int SALES_RETURN_EXCHANGES = 0x10;// 0b00010000;
	// 条码模块
	public static final int BARCODE_DEFINED = 0x1;        // 0b0001;
	public static final int BARCODE_NEW = 0x2;            // 0b0010;
	public static final int BARCODE_PRINT = 0x4;          // 0b0100;
	// 库存模块
	public static final int RESERVE_RESERVE = 0x1;        // 0b00000001;
	public static final int RESERVE_INVENTORY = 0x2;      // 0b00000010;
	public static final int RESERVE_ADJUSTMENT = 0x4;     // 0b00000100;
	public static final int RESERVE_SUPER_QUERY = 0x8;    // 0b00001000;
	// 连锁店铺
	public static final int CHAIN_STORES = 0x1;           // 0b0001;
	public static final int CHAIN_NEW_STORE = 0x2;        // 0b0010;
	public static final int CHAIN_STAFF = 0x4;            // 0b0100;
	public static final int CHAIN_PICKING = 0x8;          // 0b1000;
	public static final int CHAIN_TRANSFER = 0x10;        // 0b10000;
	// 设置模块
	public static final int SETTING_BASIC_INFO = 0x1;     // 0b0001;
	public static final int SETTING_SYSTEM_SETTING = 0x2; // 0b0010;
	public static final int SETTING_ABOUT_US = 0x4;       // 0b0100;
	
	// 模块ID
	public static int MODULE_ID_PRODUCT = 1;
	/**
	 * Module ids are not final, and 8 is skipped. At init time they become the String keys of
	 * mModuleItem, for example MODULE_ID_SALES gives key "3". A change to an id must therefore
	 * happen before initMoudleAndItem runs to affect those keys.
	 */
	public static int MODULE_ID_PURCHASE = 2;
	public static int MODULE_ID_SALES = 3;
	public static int MODULE_ID_RESERVE = 4;
	public static int MODULE_ID_BARCODE = 5;
	public static int MODULE_ID_REPORT = 6;
	public static int MODULE_ID_CHAIN = 7;
	public static int MODULE_ID_SETTING = 9;
	
	// 列表元素
	private static List<Map<String, Object>> mModule;
	// 子元素列表 
	private static Map<String, List<Map<String, Object>>> mModuleItem;
	
	// 获取模块信息
	public static List<Map<String, Object>> getModules() {
		// Returns the list itself, not a copy, so caller edits change the shared state and a later
		// reset clears what the caller holds.
		return mModule;
	}
	// 获取子项列表
	public static Map<String, List<Map<String, Object>>> getModuleItems() {
		return mModuleItem;
	}
	
	
	/**
	 * Creates both collections on first use and otherwise clears them in place. References handed
	 * out earlier by the getters stay valid and see the rebuilt content. Without the clear, a
	 * second init would add every module entry twice.
	 */
	public static void resetMoudleAndItem() {
		if (mModule == null)
			mModule = new ArrayList<Map<String, Object>>();
		else
			mModule.clear();
		if (mModuleItem == null) 
			mModuleItem = new HashMap<String, List<Map<String, Object>>>();
		else
			mModuleItem.clear();
	}
	
	// 模块和子项初始化
	public static void initMoudleAndItem() {
		// Resetting first makes init repeatable. The order of the mModule.add calls below fixes
		// the module order: product, sales, report, chain, setting.
		resetMoudleAndItem();
				
		//商品管理
		Map<String, Object> m1 = null;
		// ml1 gets a fresh list before each module's items. Each list is stored by reference in
		// mModuleItem, so reusing one list would merge the items of several modules.
		List<Map<String, Object>> ml1 = new ArrayList<Map<String, Object>>();
		Map<String, Object> l1 = null;

		m1 = new HashMap<String, Object>();
		m1.put("id", MODULE_ID_PRODUCT);
		m1.put("name", "\u5546\u54c1\u6a21\u5757");
		m1.put("clickable", true);
		mModule.add(m1);
		
		// Every item map holds four keys: name, value (the module's bit flag), checked (initial
		// selection) and clickable (whether it may be toggled).
		l1 = new HashMap<String, Object>();
		l1.put("name", "\u5546\u54c1\u5f55\u5165");
		l1.put("value", PRODUCT_NEW);
		l1.put("checked", false);
		l1.put("clickable", true);
		ml1.add(l1);
		// The key is the id concatenated with an empty string, here "1". Lookups must use this
		// String form, not the Integer.
		mModuleItem.put(MODULE_ID_PRODUCT + "", ml1);
		
		//进货单管理
		ml1 = new ArrayList<Map<String, Object>>();
		l1 = new HashMap<String, Object>();
		l1.put("name", "\u8fdb\u8d27\u5355\u5f55\u5165");
		l1.put("value", PURCHASE_NEW);
		l1.put("checked", false);
		l1.put("clickable", true);
		ml1.add(l1);

		l1 = new HashMap<String, Object>();
		l1.put("name", "\u4f9b\u5e94\u5546\u7ba1\u7406");
		l1.put("value", PURCHASE_SUPPLIER);
		l1.put("checked", false);
		l1.put("clickable", true);
		ml1.add(l1);
		mModuleItem.put(MODULE_ID_PURCHASE + "", ml1);

		
		//销售模块
		ml1 = new ArrayList<Map<String, Object>>();

		m1 = new HashMap<String, Object>();
		m1.put("id", MODULE_ID_SALES);
		m1.put("name", "\u9500\u552e\u6a21\u5757");
		m1.put("clickable", true);
		mModule.add(m1);
		
		l1 = new HashMap<String, Object>();
		l1.put("name", "\u6536\u94f6\u53f0");
		l1.put("value", SALES_SALE);
		l1.put("checked", false);
		l1.put("clickable", true);
		ml1.add(l1);
		
		l1 = new HashMap<String, Object>();
		l1.put("name", "\u9000\u6362\u8d27");
		l1.put("value", SALES_RETURN_EXCHANGES);
		l1.put("checked", false);
		l1.put("clickable", true);
		ml1.add(l1);
		
		mModuleItem.put(MODULE_ID_SALES + "", ml1);
		
		// 报表
		ml1 = new ArrayList<Map<String, Object>>();

		// The report module gets a list entry, but no item list is stored under its id, so
		// getModuleItems().get("6") returns null.
		m1 = new HashMap<String, Object>();
		m1.put("id", MODULE_ID_REPORT);
		m1.put("name", "\u62a5\u8868\u6a21\u5757");
		m1.put("clickable", true);
		mModule.add(m1);
		
		// 连锁店铺
		ml1 = new ArrayList<Map<String, Object>>();

		m1 = new HashMap<String, Object>();
		m1.put("id", MODULE_ID_CHAIN);
		m1.put("name", "\u8fde\u9501\u5e97\u94fa\u6a21\u5757");
		m1.put("clickable", true);
		mModule.add(m1);
		
		l1 = new HashMap<String, Object>();
		l1.put("name", "\u5e97\u94fa\u603b\u89c8");
		l1.put("value", CHAIN_STORES);
		l1.put("checked", false);
		l1.put("clickable", true);
		ml1.add(l1);
		
		l1 = new HashMap<String, Object>();
		l1.put("name", "\u65b0\u589e\u5e97\u94fa");
		l1.put("value", CHAIN_NEW_STORE);
		l1.put("checked", false);
		l1.put("clickable", true);
		ml1.add(l1);
		
		l1 = new HashMap<String, Object>();
		l1.put("name", "\u5458\u5de5\u7ba1\u7406");
		l1.put("value", CHAIN_STAFF);
		l1.put("checked", false);
		l1.put("clickable", true);
		ml1.add(l1);
		
		mModuleItem.put(MODULE_ID_CHAIN + "", ml1);
		
		// 设置
		ml1 = new ArrayList<Map<String, Object>>();
		
		m1 = new HashMap<String, Object>();
		m1.put("id", MODULE_ID_SETTING);
		m1.put("name", "\u8bbe\u7f6e\u6a21\u5757");
		// The setting module itself is not clickable, while its first two items stay clickable.
		m1.put("clickable", false);
		mModule.add(m1);
		
		l1 = new HashMap<String, Object>();
		l1.put("name", "\u57fa\u672c\u8d44\u6599");
		l1.put("value", SETTING_BASIC_INFO);
		l1.put("checked", false);
		l1.put("clickable", true);
		ml1.add(l1);
		
		l1 = new HashMap<String, Object>();
		l1.put("name", "\u7cfb\u7edf\u8bbe\u7f6e");
		l1.put("value", SETTING_SYSTEM_SETTING);
		l1.put("checked", false);
		l1.put("clickable", true);
		ml1.add(l1);
		
		l1 = new HashMap<String, Object>();
		l1.put("name", "\u5173\u4e8e\u6211\u4eec");
		l1.put("value", SETTING_ABOUT_US);
		// This item starts checked and cannot be toggled. Its flag 0x4 therefore stays in any mask
		// built from the initial state, for example 0x4 alone when nothing else is picked.
		l1.put("checked", true);
		l1.put("clickable", false);
		ml1.add(l1);
		
		mModuleItem.put(MODULE_ID_SETTING + "", ml1);
	}
}
