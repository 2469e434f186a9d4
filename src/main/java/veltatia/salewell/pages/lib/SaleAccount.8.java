package veltatia.salewell.pages.lib;

import android.app.Activity;
import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.util.SparseArray;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.DoubleMethod;
import veltatia.salewell.libs.Function;
import veltatia.salewell.pages.SaleCenter;
import veltatia.salewell.pages.sql.MertailSellOrderDetail;
import veltatia.salewell.pages.sql.ProductSellOrder;
import veltatia.salewell.pages.sql.ProductSellOrderDetail;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saves a finished sale to the local database as one order row, one detail row per product and one
 * row per material attached to a product.
 */
public class SaleAccount {

	private Activity mActivity;

	private String mOrderid;
	private String mAppOrderid;
	private int mOrderType;
	private String mRemark;
	private SaleClass mSaleClass;

	private Boolean isWhole = false;

	private Boolean insertOrder() {

		Boolean rs = false;

		if (mActivity == null || mActivity.getApplicationContext() == null) {
			return rs;
		}

		SQLiteDatabase db;

		// mActivity must be a SaleCenter; any other Activity throws ClassCastException here, which
		// is not caught.
		DatabaseHelper dh = ((SaleCenter) mActivity).getDh();
		db = dh.getDb();
		// The order and all its detail rows form one transaction, so a false from any insert
		// leaves nothing stored once endTransaction runs without setTransactionSuccessful.
		db.beginTransaction();

		rs = insert_DT_ProductSellOrder(db);
		logE("SaleAcount", "insertOrder insert_DT_ProductSellOrder = " + rs);

		if (rs) {
			rs = insert_DT_ProductSellOrderDetail(db);
			logE("SaleAcount", "insertOrder insert_DT_ProductSellOrderDetail = " + rs);
		}
		if (db != null) {
			// commit only when both the order and its details were inserted
			if (rs)
				db.setTransactionSuccessful();
			db.endTransaction();
		}
		if (mActivity != null && mActivity.getApplicationContext() != null) {
			((SaleCenter) mActivity).dbDestory(dh);
		}

		return rs;
	}

	/**
	 * Builds and inserts the order header. Returns false on a null activity or db, or if a SQLite
	 * or null-pointer exception is raised.
	 */
	private Boolean insert_DT_ProductSellOrder(SQLiteDatabase db) {

		if (mActivity == null || mActivity.getApplicationContext() == null) {

			return false;

		}

		if (db == null) {

			return false;

		}

		Boolean insert_DT_ProductSellOrderRes = false;

		try {
			Bundle loginInfo = UserAuth.getLoginInfo();
			ContentValues ord;
			// With login info present the row starts from the table's insert defaults; without it,
			// only the fields put below are written.
			if (loginInfo != null && loginInfo.size() > 0) {
				ord = ProductSellOrder.getInsertContentValues();
			} else {
				ord = new ContentValues();
			}

			Bundle totalAccount = null;
			if (mSaleClass != null) {
				totalAccount = mSaleClass.getTotalAccount();
			}

			if (loginInfo != null && loginInfo.containsKey("merchantid"))
				ord.put("so_merchantid", loginInfo.getInt("merchantid"));
			if (loginInfo != null && loginInfo.containsKey("storeid"))
				ord.put("so_storeid", loginInfo.getInt("storeid"));
			if (loginInfo != null && loginInfo.containsKey("user")) {
				ord.put("so_operuser", loginInfo.getString("user"));
				ord.put("so_salesperson", loginInfo.getString("user"));
			}
			ord.put("so_orderid", mOrderid);
			ord.put("so_apporderid", mAppOrderid == null ? "" : mAppOrderid);
			// A whole-order flag overrides mOrderType.
			if (isWhole)
				ord.put("so_ordertype", ProductSellOrder.VALUE_ORDERTYPE_WHOLE);
			else
				ord.put("so_ordertype", mOrderType);
			ord.put("so_orderfrom", ProductSellOrder.VALUE_ORDERFROM_DEFAULT + "");
			ord.put("so_title", "");
			ord.put("so_state", 0);
			ord.put("so_costprice", 0.0);
			ord.put("so_paidprice", 0.0);
			if (totalAccount != null && totalAccount.containsKey("payprice"))
				ord.put("so_totalprice", totalAccount.getDouble("payprice", 0));
			ord.put("so_fraction", 0.0);
			ord.put("so_cashprice", 0.0);
			if (totalAccount != null && totalAccount.containsKey("sellprice"))
				ord.put("so_sellprice", totalAccount.getDouble("sellprice", 0));
			if (totalAccount != null && totalAccount.containsKey("amount"))
				ord.put("so_sellamount", totalAccount.getDouble("amount", 0));
			ord.put("so_paytype", 0);
			String dateTime = Function.getDateTime();
			ord.put("so_addtime", dateTime);
			ord.put("so_freshtime", dateTime);
			ord.put("so_paytime", "0000-00-00 00:00:00");
			ord.put("so_suctime", "0000-00-00 00:00:00");

			if (totalAccount != null && totalAccount.containsKey("authdisctype"))
				ord.put("so_authcode", "" + totalAccount.getInt("authdisctype"));
			if (totalAccount != null && totalAccount.containsKey("authdiscount"))
				ord.put("so_authdiscount", totalAccount.getDouble("authdiscount", 1));

			// Unlike above, mSaleClass is not null-checked here; a null ends in the
			// NullPointerException catch and the insert reports false.
			Bundle member = mSaleClass.getMemberInfo();
			Bundle discContact = mSaleClass.getDiscountContact();
			JSONObject jsonObj = new JSONObject();
			try {
				if (member != null && member.containsKey("mm_cardno")) {
					ord.put("so_member", member.getString("mm_cardno"));
					ord.put("so_level", member.containsKey("mm_level") ? member.getInt("mm_level") : 0);
					ord.put("so_memberdiscount", member.containsKey("mm_discount") ? member.getDouble("mm_discount") : 1);

					jsonObj.put("search_string", member.containsKey("search_string") ? member.getString("search_string") : "");
				}

				if (discContact != null && discContact.size() > 0) {
					jsonObj.put("customer", discContact.containsKey("customer") ? discContact.getString("customer") : "");
					jsonObj.put("customer_mobile", discContact.containsKey("customer_mobile") ? discContact.getString("customer_mobile") : "");
				}
			} catch (JSONException e) {

				e.printStackTrace();

			}

			// Holds JSON only when a member card or discount contact was added, otherwise an empty
			// string.
			ord.put("so_memo", jsonObj.length() > 0 ? jsonObj.toString() : "");

			ord.put("so_remark", mRemark == null ? "" : mRemark);

			ord.put("so_valid", ProductSellOrder.VALUE_VALID_YES);
			ord.put("so_push", ProductSellOrder.VALUE_PUSH_NO);

			if (db != null) {

				insert_DT_ProductSellOrderRes = ProductSellOrder.insert(db, ord);

			}
		} catch (SQLiteException e) {
			insert_DT_ProductSellOrderRes = false;

			e.printStackTrace();

		} catch (SQLException e) {

			insert_DT_ProductSellOrderRes = false;
			e.printStackTrace();
		}catch (NullPointerException e) {

			insert_DT_ProductSellOrderRes = false;

			e.printStackTrace();

		}

		return insert_DT_ProductSellOrderRes;
	}

	/**
	 * Inserts one detail row per product and its material rows. Returns false at the first failure
	 * so the caller's transaction is not committed.
	 */
	private Boolean insert_DT_ProductSellOrderDetail(SQLiteDatabase db) {

		if (mActivity == null || mActivity.getApplicationContext() == null) {

			return false;

		}

		if (db == null) {

			return false;

		}

		Boolean insert_DT_ProductSellOrderDetailRes = false;

		try {
			Bundle loginInfo = UserAuth.getLoginInfo();
			// detail and val serve as templates for every row: shared fields are set once, and
			// product or material fields are overwritten inside the loop.
			ContentValues detail;
			if (loginInfo != null && loginInfo.size() > 0) {
				detail = ProductSellOrderDetail.getInsertContentValues();
			} else {
				detail = new ContentValues();
			}
			if (loginInfo != null && loginInfo.containsKey("merchantid"))
				detail.put("sd_merchantid", loginInfo.getInt("merchantid"));
			if (loginInfo != null && loginInfo.containsKey("storeid"))
				detail.put("sd_storeid", loginInfo.getInt("storeid"));
			detail.put("sd_orderid", mOrderid);
			detail.put("sd_apporderid", mAppOrderid == null ? "" : mAppOrderid);
			detail.put("sd_state", 0);
			detail.put("sd_push", ProductSellOrderDetail.VALUE_PUSH_NO);
			
			ContentValues val = new ContentValues();
			if (loginInfo != null && loginInfo.containsKey("merchantid"))
				val.put("ms_merchantid", loginInfo.getInt("merchantid"));
			if (loginInfo != null && loginInfo.containsKey("storeid"))
				val.put("ms_storeid", loginInfo.getInt("storeid"));
			if (loginInfo != null && loginInfo.containsKey("deviceid"))
				val.put("ms_deviceid", loginInfo.getString("deviceid"));
			val.put("ms_orderid", mOrderid);
			val.put("ms_state", 0);
			val.put("ms_isauthor", 0);
			val.put("ms_attribute", "");
			val.put("ms_authcode", "");
			val.put("ms_authdiscount", 1.0);
			val.put("ms_memo", "");
			val.put("ms_valid", 1);
			val.put("ms_push", MertailSellOrderDetail.VALUE_PUSH_NO);

			
			List<ContentValues> shopping = mSaleClass.getShopping();
			ContentValues product;
			// With an empty shopping list the loop never runs, the result stays false and the
			// whole order is rolled back.
			for (int i = 0; i < shopping.size(); i++) {
				product = shopping.get(i);
				// Skipped entries still use their index, since material data is keyed by the
				// shopping-list position i.
				if (product == null || product.size() == 0)
					continue;
				// getAsDouble returns null for a missing key, so unboxing throws
				// NullPointerException and the method returns false.
				double pd_sellprice = product.getAsDouble("pd_sellprice");
				double authPrice = 1.0;
				if (product.containsKey("authdiscount")) {
					authPrice = product.getAsDouble("authdiscount");
				}
				double pd_discount = product.getAsDouble("pd_discount");
				// Paid price is sell price times product discount times authorised discount, e.g.
				// 100 × (0.9 × 0.8) = 72.0; authdiscount defaults to 1.0 when absent.
				double price = DoubleMethod.mul(pd_discount, authPrice);
				double pd_paidprice = DoubleMethod.mul(pd_sellprice, price);

				detail.put("sd_prodtype", product.getAsInteger("pd_prodtype"));
				detail.put("sd_prodname", product.getAsString("pd_prodname") + "");
				detail.put("sd_prodcode", product.getAsString("pd_prodcode") + "");
				detail.put("sd_prodsn", product.getAsString("pd_prodsn") + "");
				detail.put("sd_gift", product.getAsInteger("pd_gift"));
				detail.put("sd_unit", product.getAsInteger("pd_unit"));
				detail.put("sd_costprice", 0.0);
				detail.put("sd_sellprice", pd_sellprice);
				
				if (product.containsKey("pd_wholeprice"))
					detail.put("sd_wholeprice", product.getAsDouble("pd_wholeprice"));
				if (product.containsKey("pd_wholeamount"))
					detail.put("sd_wholeamount", product.getAsDouble("pd_wholeamount"));

				detail.put("sd_paidprice", pd_paidprice);
				detail.put("sd_discount", pd_discount);
				detail.put("sd_sellamount", product.getAsDouble("pd_amount"));
				detail.put("sd_isauthor", 0);
				detail.put("sd_attribute", "");
				if (product.containsKey("authcode"))
					detail.put("sd_authcode", product.getAsString("authcode") + "");
				if (product.containsKey("authdiscount"))
					detail.put("sd_authdiscount", product.getAsDouble("authdiscount"));
				String dateTime = Function.getDateTime();
				detail.put("sd_addtime", dateTime);
				detail.put("sd_freshtime", dateTime);
				detail.put("sd_memo", "");

				if (db != null) {
					logE("SaleAcount", "insert_DT_ProductSellOrderDetail values = " + detail);
					long insertId = ProductSellOrderDetail.insertNew(db, detail);
					logE("SaleAcount", "insert_DT_ProductSellOrderDetail insertId = "+insertId);
					// insertNew follows the SQLite convention of -1 on failure, and the row id is
					// needed next to link materials.
					insert_DT_ProductSellOrderDetailRes = insertId != -1;
					if (!insert_DT_ProductSellOrderDetailRes)
						return insert_DT_ProductSellOrderDetailRes;

					// materials of this product are linked to the inserted detail row
					val.put("ms_assid", insertId);
					val.put("ms_addtime", dateTime);
					val.put("ms_freshtime", dateTime);
					// Materials for product i are stored under key i.
					SparseArray<LinkedHashMap<String, ContentValues>> materialData = mSaleClass.getMaterialData();
					if (materialData != null && materialData.indexOfKey(i) >= 0) {
						LinkedHashMap<String, ContentValues> tempData = materialData.get(i);
						ContentValues tempVal;
						
						if(tempData != null && tempData.size()>0){
							Set<String> tempKeys = tempData.keySet();
							Object[] tempKeyArr = null;
							if (tempKeys != null) {
								tempKeyArr = tempKeys.toArray();
							}
							if(tempKeyArr != null && tempKeyArr.length>0){
								for (int m = 0; m < tempKeyArr.length; m++) {
									tempVal = tempData.get(tempKeyArr[m]);
									val.put("ms_materialtype", tempVal.getAsInteger("md_materialtype"));
									val.put("ms_materialname", tempVal.getAsString("md_materialname"));
									val.put("ms_materialcode", tempVal.getAsString("md_materialcode"));
									val.put("ms_gift", tempVal.containsKey("md_gift")?tempVal.getAsInteger("md_gift"):0);
									val.put("ms_unit", tempVal.getAsInteger("md_unit"));
									val.put("ms_costprice", 0.0);
									double ms_sellprice = tempVal.getAsDouble("md_sellprice");
									val.put("ms_sellprice", ms_sellprice);
									double ms_discount = 1;
									if (tempVal.containsKey("md_discount")) {
										ms_discount = tempVal.getAsDouble("md_discount");
									}
									val.put("ms_discount", ms_discount);
									// Material paid price is sell price times its discount, e.g.
									// 20 × 0.5 = 10.0; the discount defaults to 1 when absent.
									double ms_paidprice = DoubleMethod.mul(ms_sellprice, ms_discount);
									val.put("ms_paidprice", ms_paidprice);
									val.put("ms_sellamount", tempVal.getAsDouble("md_amount"));
									if (db != null) {
										logE("SaleAcount", "insert_DT_ProductSellOrderDetail val = " + val);
										insert_DT_ProductSellOrderDetailRes = MertailSellOrderDetail.insert(db, val);
										logE("SaleAcount", "insert_DT_ProductSellOrderDetail MertailSellOrderDetail.insert = "+ insert_DT_ProductSellOrderDetailRes);
									}else{
										return false;
									}
								}
							}
						}

					}

				}
				
				// Stops at the first failed product so later rows are not written into a
				// transaction that will be rolled back.
				if (!insert_DT_ProductSellOrderDetailRes)
					return insert_DT_ProductSellOrderDetailRes;

			}

		} catch (SQLiteException e) {

			insert_DT_ProductSellOrderDetailRes = false;

			e.printStackTrace();

		} catch (SQLException e) {

			insert_DT_ProductSellOrderDetailRes = false;
			e.printStackTrace();

		}catch (NullPointerException e) {

			insert_DT_ProductSellOrderDetailRes = false;

			e.printStackTrace();

		}

		return insert_DT_ProductSellOrderDetailRes;
	}
	
}
