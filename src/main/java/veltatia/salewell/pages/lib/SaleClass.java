package veltatia.salewell.pages.lib;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import veltatia.salewell.inc.Config;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.DatabaseManager;
import veltatia.salewell.libs.DoubleMethod;
import veltatia.salewell.pages.sql.MerchantMember;
import veltatia.salewell.pages.sql.MerchantStore;
import veltatia.salewell.pages.sql.ProductDetail;

/**
 * The sales counter's cart: product lines (DT_ProductDetail rows with pd_amount), the materials
 * added to each line (by line index, DT_MaterialDetail rows with md_amount), the attached member
 * and the totals. A line is worth pd_sellprice x pd_discount (x its authdiscount) per unit; the
 * member's discount is the whole-order discount on top, and the payable is rounded to cents.
 */
public class SaleClass {
	/** Most lines one order may hold. */
	private static final int MAX_COUNT = 100;
	private Activity mActivity;
	private List<ContentValues> mShopping = new ArrayList<ContentValues>();
	private SparseArray<LinkedHashMap<String, ContentValues>> mMaterial = new SparseArray<LinkedHashMap<String, ContentValues>>();
	private Bundle mMember = new Bundle();
	private ContentValues mDetail = new ContentValues();

	public SaleClass(Activity act) {
		mActivity = act;
	}

	private static double num(ContentValues cv, String key, double def) {
		Double d = cv.getAsDouble(key);
		return d == null ? def : d;
	}

	private static String str(ContentValues cv, String key) {
		String s = cv.getAsString(key);
		return s == null ? "" : s;
	}

	/** Only priced products that are on sale go into the cart. */
	private static boolean saleable(ContentValues p) {
		return num(p, "pd_sales", 0) == 1 && num(p, "pd_fixprice", 0) == 1;
	}

	private static double unitPrice(ContentValues p) {
		return DoubleMethod.mul(DoubleMethod.mul(num(p, "pd_sellprice", 0), num(p, "pd_discount", 1)), num(p, "authdiscount", 1));
	}

	/** The attached member; empty when there is none. */
	public Bundle getMemberInfo() {
		return mMember;
	}

	/**
	 * Attaches the valid member whose card number or mobile is text. Returns null on success,
	 * otherwise the message to show.
	 */
	public String searchMember(String text) {
		if (text == null || text.trim().equals("")) {
			return "请输入会员卡号或手机号";
		}
		text = text.trim();
		DatabaseHelper dh = DatabaseManager.getInstance(mActivity);
		List<ContentValues> members = MerchantMember.query(dh.getDb());
		DatabaseManager.dbDestory();
		for (ContentValues m : members) {
			if (num(m, "mm_valid", 0) == Config._MEMBER_VALID_OK && (text.equals(str(m, "mm_cardno")) || text.equals(str(m, "mm_mobile")))) {
				synchronized (this) {
					mMember.clear();
					for (String key : new String[] { "mm_cardno", "mm_member", "mm_levelname", "mm_operuser", "mm_mobile" }) {
						mMember.putString(key, str(m, key));
					}
					for (String key : new String[] { "mm_level", "mm_validscore", "mm_totalscore", "mm_merchantid", "mm_storeid" }) {
						mMember.putInt(key, (int) num(m, key, 0));
					}
					double discount = num(m, "mm_discount", 1);
					mMember.putDouble("mm_discount", discount > 0 && discount <= 1 ? discount : 1);
					mMember.putString("search_string", text);
				}
				return null;
			}
		}
		return "没有找到该会员";
	}

	public synchronized void clearMemberDiscount() {
		mMember.clear();
	}

	/** The attached member's discount rate, 1 without a member. */
	public synchronized double getMemberDiscount() {
		return mMember.containsKey("mm_discount") ? mMember.getDouble("mm_discount") : 1;
	}

	/**
	 * The totals, empty while the cart has no line: amount (items), sellprice (at list prices),
	 * orderprice and noMemDiscPrice (after product discounts), memDiscPrice and payprice (after the
	 * member's order discount, to cents), floorOrderPrice (payprice cut to dimes), wholeprice (the
	 * wholesale products at wholesale prices), authdiscount and authdisctype (1 when a member
	 * discount applies).
	 */
	public synchronized Bundle getTotalAccount() {
		Bundle b = new Bundle();
		double amount = 0, sellprice = 0, orderprice = 0, wholeprice = 0;
		int lines = 0;
		for (int i = 0; i < mShopping.size(); i++) {
			ContentValues p = mShopping.get(i);
			if (p == null || p.size() == 0) {
				continue;
			}
			lines++;
			double n = num(p, "pd_amount", 0);
			amount = DoubleMethod.add(amount, n);
			sellprice = DoubleMethod.add(sellprice, DoubleMethod.mul(num(p, "pd_sellprice", 0), n));
			orderprice = DoubleMethod.add(orderprice, DoubleMethod.mul(unitPrice(p), n));
			if (num(p, "pd_whole", 0) == 1) {
				wholeprice = DoubleMethod.add(wholeprice, DoubleMethod.mul(num(p, "pd_wholeprice", 0), n));
			}
			LinkedHashMap<String, ContentValues> materials = mMaterial.get(i);
			if (materials != null) {
				for (ContentValues m : materials.values()) {
					double k = num(m, "md_amount", 0);
					sellprice = DoubleMethod.add(sellprice, DoubleMethod.mul(num(m, "md_sellprice", 0), k));
					orderprice = DoubleMethod.add(orderprice,
							DoubleMethod.mul(DoubleMethod.mul(num(m, "md_sellprice", 0), num(m, "md_discount", 1)), k));
				}
			}
		}
		if (lines == 0) {
			return b;
		}
		double discount = getMemberDiscount();
		double payprice = DoubleMethod.round(DoubleMethod.mul(orderprice, discount), 2);
		b.putDouble("amount", amount);
		b.putDouble("sellprice", DoubleMethod.round(sellprice, 2));
		b.putDouble("orderprice", DoubleMethod.round(orderprice, 2));
		b.putDouble("noMemDiscPrice", DoubleMethod.round(orderprice, 2));
		b.putDouble("memDiscPrice", payprice);
		b.putDouble("payprice", payprice);
		b.putDouble("floorOrderPrice", DoubleMethod.div(Math.floor(DoubleMethod.mul(payprice, 10)), 10));
		b.putDouble("wholeprice", DoubleMethod.round(wholeprice, 2));
		b.putDouble("authdiscount", discount);
		b.putInt("authdisctype", discount < 1 ? 1 : 0);
		return b;
	}

	/** The member's order discount (authdiscount, authcode = the card), or null when none applies. */
	public synchronized Bundle getOrderDiscount() {
		if (getMemberDiscount() >= 1) {
			return null;
		}
		Bundle b = new Bundle();
		b.putDouble("authdiscount", getMemberDiscount());
		b.putString("authcode", mMember.getString("mm_cardno"));
		return b;
	}

	/** The customer the discount went to: the member's name and mobile. */
	public synchronized Bundle getDiscountContact() {
		Bundle b = new Bundle();
		if (mMember.size() > 0) {
			b.putString("customer", mMember.getString("mm_member"));
			b.putString("customer_mobile", mMember.getString("mm_mobile"));
		}
		return b;
	}

	/**
	 * The payable: cut to dimes when isFloor, without the member's discount when isNoMember.
	 */
	public double getAccount(boolean isFloor, boolean isNoMember) {
		Bundle b = getTotalAccount();
		if (b.size() == 0) {
			return 0;
		}
		double price = b.getDouble(isNoMember ? "noMemDiscPrice" : "payprice");
		return isFloor ? DoubleMethod.div(Math.floor(DoubleMethod.mul(price, 10)), 10) : price;
	}

	/** The live cart lines. */
	public List<ContentValues> getShopping() {
		return mShopping;
	}

	public synchronized ContentValues getShopping(int index) {
		return index >= 0 && index < mShopping.size() ? mShopping.get(index) : null;
	}

	public synchronized int getShoppingCount() {
		return mShopping.size();
	}

	/** Adds a product as a new line of its pd_amount, or 1; false when it cannot be sold. */
	public synchronized Boolean putShopping(ContentValues productRow) {
		if (productRow == null || productRow.size() == 0 || !saleable(productRow) || isMaxCount(1)) {
			return false;
		}
		ContentValues line = new ContentValues(productRow);
		if (!line.containsKey("pd_amount")) {
			line.put("pd_amount", 1.0);
		}
		mShopping.add(line);
		return true;
	}

	/** Adds one of a material to line groupIndex. */
	public synchronized Boolean putMaterial(ContentValues materialRow, int groupIndex) {
		if (materialRow == null || materialRow.size() == 0 || groupIndex < 0 || groupIndex >= mShopping.size()) {
			return false;
		}
		LinkedHashMap<String, ContentValues> materials = mMaterial.get(groupIndex);
		if (materials == null) {
			materials = new LinkedHashMap<String, ContentValues>();
			mMaterial.put(groupIndex, materials);
		}
		String code = str(materialRow, "md_materialcode");
		ContentValues m = materials.get(code);
		if (m == null) {
			m = new ContentValues(materialRow);
			m.put("md_amount", 0.0);
			materials.put(code, m);
		}
		m.put("md_amount", DoubleMethod.add(num(m, "md_amount", 0), 1));
		return true;
	}

	public SparseArray<LinkedHashMap<String, ContentValues>> getMaterialData() {
		return mMaterial;
	}

	/**
	 * The ticket lines: equal products and equal materials joined, each with pd_prodname,
	 * pd_amount, pd_sellprice, pd_discount and any authdiscount.
	 */
	public synchronized LinkedHashMap<String, ContentValues> getPrintData() {
		LinkedHashMap<String, ContentValues> print = new LinkedHashMap<String, ContentValues>();
		for (int i = 0; i < mShopping.size(); i++) {
			ContentValues p = mShopping.get(i);
			if (p != null && p.size() > 0) {
				ContentValues c = printLine(print, "p" + str(p, "pd_prodcode") + "_" + str(p, "pd_prodsn"), str(p, "pd_prodname"),
						num(p, "pd_sellprice", 0), num(p, "pd_discount", 1), num(p, "pd_amount", 0));
				if (p.containsKey("authdiscount")) {
					c.put("authdiscount", num(p, "authdiscount", 1));
				}
			}
			LinkedHashMap<String, ContentValues> materials = mMaterial.get(i);
			if (materials != null) {
				for (ContentValues m : materials.values()) {
					printLine(print, "m" + str(m, "md_materialcode"), str(m, "md_materialname"), num(m, "md_sellprice", 0),
							num(m, "md_discount", 1), num(m, "md_amount", 0));
				}
			}
		}
		return print;
	}

	private static ContentValues printLine(LinkedHashMap<String, ContentValues> print, String key, String name, double price,
			double discount, double amount) {
		ContentValues c = print.get(key);
		if (c == null) {
			c = new ContentValues();
			c.put("pd_prodname", name);
			c.put("pd_sellprice", price);
			c.put("pd_discount", discount);
			c.put("pd_amount", 0.0);
			print.put(key, c);
		}
		c.put("pd_amount", DoubleMethod.add(num(c, "pd_amount", 0), amount));
		return c;
	}

	/** True when add more lines would pass the most one order may hold. */
	public synchronized Boolean isMaxCount(int add) {
		return mShopping.size() + add > MAX_COUNT;
	}

	/** Looks up the product of prodcode (and prodsn when given); getDetail is empty when none. */
	public void queryProductDetail(String prodcode, String prodsn, double amount, boolean isAmount) {
		ContentValues detail = new ContentValues();
		if (prodcode != null && !prodcode.equals("")) {
			DatabaseHelper dh = DatabaseManager.getInstance(mActivity);
			List<ContentValues> rows = ProductDetail.query(dh.getDb(), prodcode);
			DatabaseManager.dbDestory();
			for (ContentValues row : rows) {
				if (prodsn == null || prodsn.equals("") || prodsn.equals(str(row, "pd_prodsn"))) {
					detail = row;
					break;
				}
			}
		}
		synchronized (this) {
			mDetail = detail;
		}
	}

	/**
	 * Puts the queried product into the cart when it can be sold: amount items, or, when
	 * isAmount is false, as many (to thousandths) as the money amount buys.
	 */
	public synchronized void putInSaleData(String prodsn, double amount, boolean isAmount) {
		if (mDetail.size() == 0 || !saleable(mDetail)
				|| (prodsn != null && !prodsn.equals("") && !prodsn.equals(str(mDetail, "pd_prodsn")))) {
			return;
		}
		ContentValues line = new ContentValues(mDetail);
		double price = unitPrice(line);
		line.put("pd_amount", isAmount ? amount : price > 0 ? DoubleMethod.div(amount, price, 3) : 0);
		mShopping.add(line);
	}

	public synchronized ContentValues getDetail() {
		return mDetail;
	}

	/** Loads the store's Leshua account into UserAuth; status false when it is incomplete. */
	public void setPayInfo() {
		DatabaseHelper dh = DatabaseManager.getInstance(mActivity);
		List<ContentValues> store = MerchantStore.query(dh.getDb());
		DatabaseManager.dbDestory();
		Bundle info = new Bundle();
		boolean status = store.size() > 0;
		for (String key : new String[] { "paymeshid", "paykey", "payuser", "paypass" }) {
			String value = store.size() > 0 ? str(store.get(0), "ms_" + key) : "";
			info.putString(key, value);
			status &= !value.equals("");
		}
		info.putBoolean("status", status);
		UserAuth.setLeshuaInfo(info);
	}
}
