/*
 * Builds and runs SQLite queries for an advanced product search, turning up to three chosen
 * fields, operators and values into one SQL statement and loading the rows into a list of maps.
 * GetPurchase is the entry point. It resets state with initVariable, resolves which of four query
 * templates each field comes from through getTableName and getJudgeTable, builds the WHERE text,
 * and then joins the chosen subqueries on their product-code columns. getPay and the zxts branch
 * can rewrite or replace that query, and LoadCursor/loadFields copy each result row into Data. All
 * steps share state through the instance fields, so calls on one instance must not overlap.
 */
package veltatia.salewell.pages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import veltatia.salewell.libs.DatabaseHelper;

public class AdvancedQuerySQL {
	/**
	 * Cutoff day in yyyy-MM-dd form, set by getTimeOne and compared with text dates in the dhts
	 * and zxts queries.
	 */
	private String Time = "";
	/**
	 * The same cutoff day as yyyyMMdd, compared with the first eight characters of purchase batch
	 * numbers in the zxts query.
	 */
	private String batchnumber = "";
	/**
	 * Query templates keyed by the strings "sql1" to "sql4". getJudgeTable copies them into table1
	 * to table3 as subqueries.
	 */
	private String sql1 = "", sql2 = "", sql3 = "", sql4 = "", sql5 = "";
	/**
	 * Product-code column of each selected subquery. It is empty when that slot is unused, and it
	 * drives both the join conditions and the prodcode key in each row.
	 */
	private String code1 = "", code2 = "", code3 = "";
	private String name = "pp_prodname";
	private String table1 = "", table2 = "", table3 = "";
	private String[] Tables = {"","",""};
	private String wheres = "";
	/**
	 * Static, so every instance shares it. Holds the so_paytype number chosen by isSellPay for the
	 * payment field being processed.
	 */
	static int _ORDER_PAY_CASH = 0;
	/**
	 * Set by getPay once it has run the query itself; GetPurchase then skips its own final query.
	 */
	private boolean isPay = false;
	private Context context = null;
	/**
	 * Data collects the result rows. Data2 is scratch space in getPay for rows that pass the
	 * payment filter.
	 */
	private ArrayList<HashMap<String, Object>> Data = null, Data2;
	private DatabaseHelper dh = null;

	/**
	 * Restores every template and condition to its default. GetPurchase calls this first, so the
	 * rewrites made for one search do not carry into the next.
	 */
	public void initVariable() {
		batchnumber = "";
		Time = "";
		_ORDER_PAY_CASH = 0;
		sql1 = "select pp_prodcode,pp_prodname,SUM(pp_buyamount) as pp_buyamount,pp_buyprice,SUM(pp_buyprice*pp_buyamount) as buyprices,count(pp_buyno) as counts from DT_ProductPurchase group by pp_prodcode order by pp_addtime desc";
		sql2 = "select pd_prodcode,pd_prodname,(pd_sellprice*pd_discount) as sellPrice,pd_wholeamount,(pd_discount*100) as pd_discount from DT_ProductDetail order by  pd_addtime desc";
		// Groups sales detail joined to its order by product. Only rows with sd_state 200 and
		// so_ordertype 0 or 1 count. getPay later splices a so_paytype condition in front of "
		// sd_state =200", so that text must stay in this template.
		sql3 = "select sd_prodcode,sd_prodname,SUM(sd_sellamount) as sellNumber,so_paytype,((sum((sd_paidprice-sd_costprice)*sd_sellamount)*100)/sum(sd_paidprice*sd_sellamount)) as maolilv,SUM(sd_paidprice*sd_sellamount) as sellPriceTotal,SUM(sd_paidprice*sd_sellamount) as cashPay,SUM(sd_paidprice*sd_sellamount) as cardPay,SUM(sd_paidprice*sd_sellamount) as diversifyPay,SUM((sd_paidprice-sd_costprice)*sd_sellamount) as sellMaoli,so_orderid,sd_orderid,so_ordertype,sd_state,substr(sd_addtime,1,10) as zxts,sum(sd_wholeamount) as sd_wholeamount from DT_ProductSellOrderDetail,DT_ProductSellOrder where  sd_state =200 and so_ordertype in(0,1) and sd_orderid = so_orderid group by sd_prodcode order by sd_addtime desc";
		sql4 = "select wh_prodcode,wh_prodname,SUM(wh_reserve+wh_freserve+wh_rreserve) as storeNumber,wh_rreserve as rreserve,substr(wh_addtime,1,10) as dhts   from DT_Warehouse group by wh_prodcode order by wh_addtime desc";
		code3 = "";
		code2 = "";
		code1 = "";
		wheres = "";
		isPay = false;
	}

	// 构造方法
	public AdvancedQuerySQL(Context context) {
		this.context = context;
	}

	// 获得数据库操作类
	private DatabaseHelper getDh() {
		// Creates the helper lazily on first use and reuses the same instance afterwards.
		if (dh == null || !(dh instanceof DatabaseHelper)) {
			dh = new DatabaseHelper(context);
		}
		return dh;
	}

	// 计算若干天之前的日期
	@SuppressLint({ "SimpleDateFormat", "SimpleDateFormat" })
	public void getTimeOne(String dayNumber) {
		Calendar c = Calendar.getInstance();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		Log.d("日期sss", dayNumber);
		Log.d("日期sss22", "5");
		c.add(Calendar.DATE, -Integer.valueOf(dayNumber));
		Time = format.format(c.getTime());
		Log.d("ssssss", Time);

		Calendar c2 = Calendar.getInstance();
		SimpleDateFormat format2 = new SimpleDateFormat("yyyyMMdd");
		c2.add(Calendar.DATE, -Integer.valueOf(dayNumber));
		batchnumber = format2.format(c.getTime());
	}

	// 计算日期差
	@SuppressLint("SimpleDateFormat")
	public long getTimes(String before) {
		long day = 0;
		Date beginDate = null;
		Date endDate = null;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		Log.d("year", year + "");
		int month = c.get(Calendar.MONTH) + 1;
		Log.d("month", month + "");
		int day_old = c.get(Calendar.DATE);
		// The caller passes cursor text joined to "", so a null column arrives here as the string
		// "null"; it fails to parse and yields 0.
		String before_old = before;

		try {
			endDate = format.parse(before_old);
			String mm = "";
			if (month < 10) {
				mm = "0" + month;
			} else {
				mm = month + "";
			}
			String dd = "";
			if (day_old < 10) {
				dd = "0" + day_old;
			} else {
				dd = day_old + "";
			}
			// Today is rebuilt as a zero-padded yyyy-MM-dd string so it parses at midnight like
			// the input date. For a month of 3 the month part becomes "03".
			beginDate = format.parse(year + "-" + mm + "-" + dd);
		} catch (ParseException e) {
			e.printStackTrace();
			// A missing or unreadable date counts as 0 days.
			return day;
		}
		Log.d("day", day_old + "");
		Log.d("哈哈1", beginDate.getTime() + "");
		Log.d("哈哈2", endDate.getTime() + "");
		// Integer division truncates toward zero: a date three days back gives 3, and a future
		// date gives a negative count.
		day = (beginDate.getTime() - endDate.getTime()) / (24 * 60 * 60 * 1000);
		return day;
	}

	// 判断表名
	public void getTableName(String FieldName[]) {

		for (int i = 0; i < AdvancedQuery.Datas.size(); i++) {
			Tables[0] = AdvancedQuery.Datas.get(i).getAsString(FieldName[0])
					.toString();
			Tables[1] = AdvancedQuery.Datas.get(i).getAsString(FieldName[1])
					.toString();
			Tables[2] = AdvancedQuery.Datas.get(i).getAsString(FieldName[2])
					.toString();
		}
	}

	// 查询某商品在指定支付方式下的销售额
	public List<Map<String, Object>> LoadPay(String code, String pay, int state) {
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		String sql = "SELECT sd_prodcode,SUM(sd_paidprice*sd_sellamount) as diversifyPay,SUM(sd_paidprice*sd_sellamount) as cashPay,"
				+ "SUM(sd_paidprice*sd_sellamount) as cardPay,so_paytype from DT_ProductSellOrderDetail,DT_ProductSellOrder "
				+ "WHERE  sd_state =200 AND so_ordertype in(0,1) "
				+ "AND sd_orderid = so_orderid AND so_paytype ="
				+ state
				+ " AND sd_prodcode ='"
				+ code.replace("'", "''")
				+ "' group by sd_prodcode order by sd_addtime desc ";

		Cursor cursor = getDh().Select(sql);
		Log.d("支付会222", sql);
		while (cursor.moveToNext()) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			if (cursor.getColumnIndex("sd_prodcode") != -1) {
				map.put("prodcode", cursor.getString(cursor
						.getColumnIndex("sd_prodcode")));
			}
			// The pay value is stored only when pay names one of the selected aliases; otherwise
			// the row map holds just prodcode.
			if (cursor.getColumnIndex(pay) != -1) {
				map.put(pay, cursor.getDouble(cursor.getColumnIndex(pay)));
			}
			data.add(map);
		}
		cursor.close();
		return data;
	}

	// 对数组中的数据进行处理
	public void isData(List<Map<String, Object>> payData, String pay, int i) {
		if (!payData.isEmpty()) {
			String payCode = payData.get(0).get("prodcode").toString().trim();
			String pays = payData.get(0).get(pay).toString();

			String code = Data.get(i).get("prodcode").toString().trim();
			if (payCode.equals(code) && !pays.equals("")) {
				HashMap<String, Object> map = Data.get(i);
				map.put(pay, (Double) payData.get(0).get(pay));
				Data2.add(map);
				Log.d("payDatapayData", Data2.toString());
			}
		}
	}

	// 判断支付方式并赋值现金支付，刷卡支付，组合支付
	public boolean isSellPay(String payName) {
		boolean isPay = false;
		if (payName.equals("cashPay")) {
			_ORDER_PAY_CASH = 0;
			isPay = true;
		} else if (payName.equals("cardPay")) {
			_ORDER_PAY_CASH = 3;
			isPay = true;
		} else if (payName.equals("diversifyPay")) {
			_ORDER_PAY_CASH = 4;
			isPay = true;
		}
		return isPay;
	}

	// 去掉末尾的支付方式条件
	public String subStringSql(String subStringsqls) {
		if (subStringsqls.contains("AND so_paytype")) {
			subStringsqls = subStringsqls.substring(0,
					subStringsqls.lastIndexOf("A"));
		}
		return subStringsqls;

	}

	// 对支付进行处理
	public String getPay(String[] FieldName, String sqls, boolean[] isParcel) {
		Data2 = new ArrayList<HashMap<String, Object>>();
		boolean isPays = false;
		String ss, start;
		String field;
		for (int i = 0; i < FieldName.length; i++) {
			field = FieldName[i];
			boolean sellPay = isSellPay(field);
			if (!isPays) {
				if (sellPay) {
					Log.d("sqlsssss", sqls);
					// When a payment field is present, sqls must contain " sd_state =200", which
					// only the sql3 template has. Without it indexOf returns -1 and substring
					// throws.
					start = sqls.substring(0, sqls.indexOf(" sd_state =200"));
					ss = sqls.substring(sqls.indexOf(" sd_state =200"), sqls.length());
					// With cardPay as the first payment field, "... where  sd_state =200 ..."
					// becomes "... where  so_paytype = 3 AND sd_state =200 ...".
					sqls = start + " so_paytype = " + _ORDER_PAY_CASH + " AND"+ ss;
					Log.d("截取1", start);
					Log.d("截取2", ss);
					Log.d("截取3", sqls);
					isPays = true;
				}
			} else {
				if (sellPay) {
					sqls = subStringSql(sqls);
					Log.d("sqlssqls", sqls);
					isPay = true;
					Cursor cursor = getDh().Select(sqls);
					Log.d("支付会", sqls);
					LoadCursor(cursor, FieldName, isParcel);
					if (cursor != null) {
						cursor.close();
					}
					// Runs one LoadPay query per loaded row. Rows without a matching sale for this
					// payment type are left out of Data2.
					for (int z = 0; z < Data.size(); z++) {
						isData(LoadPay(Data.get(z).get("prodcode").toString(),
								field, _ORDER_PAY_CASH), field, z);
					}
					// Swaps the filtered rows into Data. Data2 is cleared afterwards, but the maps
					// are now held by Data.
					Data.clear();
					Data.addAll(Data2);
					Data2.clear();
					Log.d("支付", Data.toString());
					if (dh != null) {
						dh.close();
					}
				}
			}
		}
		return sqls;
	}

	// 对数据库进行查询与判断
	public ArrayList<HashMap<String, Object>> GetPurchase(String[] FieldName,
			String[] select, String[] condition, boolean[] isParcel) {
		initVariable();
		Data = new ArrayList<HashMap<String, Object>>();
		getTableName(FieldName);
		getJudgeTable();

		if (FieldName.length > 0 && select.length > 0) {
			for (int x = 0; x < FieldName.length; x++) {
				// Loss is stored as negative margin, so the operator is flipped and negated. For
				// example ">=" with value 50 becomes "<=-50": a loss of at least 50 means a margin
				// of -50 or lower.
				if (FieldName[x].equals("sellMaoliLoss")) {
					if (select[x].equals(">=")) {
						select[x] = "<=-";
					} else if (select[x].equals("<=")) {
						select[x] = ">=-";
					} else if (select[x].equals("<")) {
						select[x] = ">-";
					} else if (select[x].equals(">")) {
						select[x] = "<-";
					}else if (select[x].equals("=")) {
						select[x] = "=-";
					}
					// Replaces sql3 with a version that adds the sellMaoliLoss column and keeps
					// only products whose margin is not positive. getJudgeTable is then rerun so
					// table1 to table3 pick up the new text.
					sql3 = "select sd_prodcode,sd_prodname,SUM(sd_sellamount) as sellNumber,so_paytype,((sum((sd_paidprice-sd_costprice)*sd_sellamount)*100)/sum(sd_paidprice*sd_sellamount)) as maolilv,SUM(sd_paidprice*sd_sellamount) as sellPriceTotal,SUM(sd_paidprice*sd_sellamount) as cashPay,SUM(sd_paidprice*sd_sellamount) as cardPay,SUM(sd_paidprice*sd_sellamount) as diversifyPay,SUM((sd_paidprice-sd_costprice)*sd_sellamount) as sellMaoli,SUM((sd_paidprice-sd_costprice)*sd_sellamount) as sellMaoliLoss,so_orderid,sd_orderid,so_ordertype,sd_state,substr(sd_addtime,1,10) as zxts,sum(sd_wholeamount) as sd_wholeamount from DT_ProductSellOrderDetail,DT_ProductSellOrder where  sd_state =200 and so_ordertype in(0,1) and sd_orderid = so_orderid group by sd_prodcode  HAVING(sellmaoliLoss) <= 0 order by sd_addtime desc";
					getJudgeTable();
				}
				if (FieldName[x].equals("supplierNumber")) {
					sql1 = "select pp_prodcode,pp_prodname,sum(pp_buyamount) as pp_buyamount,pp_buyprice,sum(pp_buyprice) as buyprices,count(pp_buyno) as counts,suppliers as supplierNumber from(select pp_prodcode as code,count(pp_supplier) as suppliers,pp_supplier from DT_ProductPurchase where pp_supplier !='' group by code order by pp_addtime desc) ,DT_ProductPurchase where pp_prodcode = code  group by pp_prodcode order by pp_addtime desc";
					getJudgeTable();
				}
				// Days without stock are compared as dates, so the operator is inverted. "dhts >
				// 5" becomes "dhts < 'day five days ago'", because more days means an earlier
				// date.
				if (FieldName[x].equals("dhts")) {
					getTimeOne(condition[x]);
					Log.d("时间", Time);
					if (select[x].equals(">")) {
						select[x] = "<";
					} else if (select[x].equals("<")) {
						select[x] = ">";
					} else if (select[x].equals("<=")) {
						select[x] = ">=";
					} else if(select[x].equals(">=")){
						select[x] = "<=";
					}
				}
				if (FieldName[x].equals("dhts")) {
					// The quoted cutoff date is moved into the operator text and condition is
					// cleared, so the later concatenation of field, operator and condition still
					// gives valid SQL.
					select[x] = select[x] + "'" + Time + "'";
					sql4 = "select dhts,wh_prodcode,wh_prodname,sd_addtime from(select wh_prodcode,wh_prodname,substr(sd_addtime,1,10) as dhts,sd_addtime,storeNumber from(select sum(wh_reserve+wh_freserve+wh_rreserve) as storeNumber,wh_prodcode,wh_prodname from DT_Warehouse group by wh_prodcode),DT_ProductSellOrderDetail,DT_ProductSellOrder where  sd_state =200 and so_ordertype in(0,1) and sd_orderid = so_orderid  and  storeNumber = 0 and sd_prodcode =  wh_prodcode )  group by wh_prodcode order by sd_addtime desc ";
					getJudgeTable();
					Log.d("条件2", select[x]);
					condition[x] = "";
				}

				// These fields add fixed positive-value filters regardless of their operator, and
				// the user's own condition is appended afterwards as well.
				if (FieldName[x].equals("rreserve")) {
					if (!wheres.equals("")) {
						wheres = wheres + " and " + "rreserve > 0";
					} else {
						wheres = wheres + "rreserve>0";
					}
				}
				if (FieldName[x].equals("sd_wholeamount")) {
					if (!wheres.equals("")) { // 如果不为空
						wheres = wheres + " and " + "sd_wholeamount > 0";
					} else {
						wheres = wheres + "sd_wholeamount > 0";
					}
				}
			}
			if (!wheres.equals("")) {
				wheres = wheres + " and ";
			}
			// Only the first slot is in use, so only its condition is added.
			if (FieldName[1].equals("") && FieldName[2].equals("")) {
				wheres = wheres + " " + FieldName[0] + select[0] + condition[0];
			} else if (code1.equals(code2) && code2.equals(code3)) {
				wheres = wheres + FieldName[0] + select[0] + condition[0]
						+ " and " + FieldName[1] + select[1] + condition[1]
						+ " and " + FieldName[2] + select[2] + condition[2];
			} else if (code1.equals(code2)) {
				if (code3.equals("")) {
					wheres = wheres + FieldName[0] + select[0] + condition[0]
							+ " and " + FieldName[1] + select[1] + condition[1];
				} else {
					wheres = wheres + FieldName[0] + select[0] + condition[0]
							+ " and " + FieldName[1] + select[1] + condition[1]
							+ " and " + FieldName[2] + select[2] + condition[2]
							+ "  and " + code1 + "=" + code3;
				}
			} else if (code1.equals(code3)) {
				if (code2.equals("")) {
					wheres = wheres + FieldName[0] + select[0] + condition[0]
							+ " and " + FieldName[2] + select[2] + condition[2];
				} else {
					wheres = wheres + FieldName[0] + select[0] + condition[0]
							+ " and " + FieldName[1] + select[1] + condition[1]
							+ " and " + FieldName[2] + select[2] + condition[2]
							+ "  and " + code1 + "=" + code2;
				}
			} else if (code2.equals(code3)) {
				if (code1.equals("")) {
					wheres = wheres + FieldName[1] + select[1] + condition[1]
							+ " and " + FieldName[2] + select[2] + condition[2];
				} else {
					wheres = wheres + FieldName[0] + select[0] + condition[0]
							+ " and " + FieldName[1] + select[1] + condition[1]
							+ " and " + FieldName[2] + select[2] + condition[2]
							+ "  and " + code1 + "=" + code2;
				}
			} else {
				if (code3.equals("")) {
					wheres = wheres + FieldName[0] + select[0] + condition[0]
							+ " and " + FieldName[1] + select[1] + condition[1]
							+ "  and " + code1 + "=" + code2;

				} else if (code2.equals("")) {
					wheres = wheres + FieldName[0] + select[0] + condition[0]
							+ " and " + FieldName[2] + select[2] + condition[2]
							+ "  and " + code1 + "=" + code3;
				} else if (code1.equals("")) {
					wheres = wheres + FieldName[1] + select[1] + condition[1]
							+ " and " + FieldName[2] + select[2] + condition[2]
							+ "  and " + code2 + "=" + code3;
				} else {
					wheres = wheres + FieldName[0] + select[0] + condition[0]
							+ " and " + FieldName[1] + select[1] + condition[1]
							+ " and " + FieldName[2] + select[2] + condition[2]
							+ "  and " + code1 + "=" + code2 + " and " + code2
							+ "=" + code3;
				}
			}
		} else {
			wheres = "";
		}
		String sqls = "";
		// Handles the cases where a slot is unused. With only table1 set, table1 is queried alone.
		// With table1 and table2 set, they are queried alone or joined, depending on whether they
		// are the same subquery. Any other partial combination leaves sqls empty.
		if (table3.equals("") || table2.equals("") || table1.equals("")
				|| FieldName[2] == null || FieldName[2].equals("")
				|| FieldName[1] == null || FieldName[1].equals("")
				|| FieldName[0] == null || FieldName[0].equals("")) {
			if (table3.equals("") && table2.equals("") && table1.equals("")) {
				sqls = "";
			} else {
				if (table3.equals("") && table2.equals("")) {
					sqls = "select " + FieldName[0] + "," + code1 + "," + name
							+ " from (" + table1 + ") where " + wheres;
					Log.d("sqls1，条件2和条件3为空时", sqls);
				} else {
					if (table3.equals("") && table1.equals(table2)) {
						sqls = "select " + FieldName[0] + "," + FieldName[1]
								+ "," + code1 + "," + code2 + "," + name
								+ " from (" + table1 + ") where " + wheres;
						Log.d("sqls22", sqls);
					} else {
						if (table3.equals("")) {
							sqls = "select " + FieldName[0] + "," + FieldName[1]
									+ "," + code1 + "," + code2 + "," + name
									+ " from (" + table1 + "),(" + table2
									+ ") where " + wheres;
							Log.d("sqls2，条件3为空时", sqls);
						}
					}

				}

			}
		} else {

			// All three slots are used. Identical subqueries are listed once in FROM, and distinct
			// ones are cross-joined, with the pairing supplied by the code equalities in wheres.
			if (table1.equals(table2) && table2.equals(table3)) {
				sqls = "select " + FieldName[0] + "," + FieldName[1] + ","
						+ FieldName[2] + "," + code1 + "," + name + " from ("
						+ table1 + ") where " + wheres;
				Log.d("3张表相同时", sqls);

			} else {
				if (table1.equals(table2)) {
					sqls = "select " + FieldName[0] + "," + FieldName[1] + ","
							+ FieldName[2] + "," + code1 + "," + code2 + ","
							+ name + " from (" + table1 + "),(" + table3
							+ ") where " + wheres;
					Log.d("第1和第2张表相同 时", sqls);

				} else {
					if (table2.equals(table3)) {
						sqls = "select " + FieldName[0] + "," + FieldName[1]
								+ "," + FieldName[2] + "," + code1 + ","
								+ code2 + "," + name + " from (" + table1
								+ "),(" + table2 + ") where " + wheres;
						Log.d("第二和第三张表相同 时", sqls);
					} else {
						if (table1.equals(table3)) {
							sqls = "select " + FieldName[0] + ","
									+ FieldName[1] + "," + FieldName[2] + ","
									+ code1 + "," + code2 + "," + name
									+ " from (" + table1 + "),(" + table2
									+ ") where " + wheres;
							Log.d("第一张表和第三张表相同时", sqls);
						} else {
							Log.d("table1.toString();", table1.toString());
							Log.d("table2.toString();", table2.toString());
							Log.d("table3.toString();", table3.toString());
							sqls = "select " + FieldName[0] + "," + FieldName[1]
									+ "," + FieldName[2] + "," + code1 + ","
									+ code2 + "," + code3 + "," + name
									+ " from (" + table1 + "),(" + table2
									+ "),(" + table3 + ") where " + wheres;
							Log.d("表不相同 时", sqls);
						}
					}

				}
			}
		}
		// May rewrite sqls, or may run the query itself and set isPay.
		sqls = getPay(FieldName, sqls, isParcel);
		
		for (int n = 0; n < FieldName.length; n++) {
			String field = FieldName[n];
			// A zxts field replaces the whole built query with a fixed unsold-days query. Time and
			// batchnumber give the cutoff day, and the method returns before the general query
			// runs.
			if (field.equals("zxts")) {
				getTimeOne(condition[n]);
				sqls = "SELECT pp_prodcode,pp_prodname,substr(pp_addtime,1,10) as pp_addtime,sd_prodname,substr(sd_addtime,1,10) as sd_addtime,wh_reserve " +
						"FROM (SELECT pp_prodcode,pp_prodname,min(pp_addtime) as pp_addtime,wh_reserve " +
						"FROM (SELECT pp_prodcode,pp_prodname,min(pp_buyno) as pp_buyno,min(pp_addtime) as pp_addtime " +
						"FROM DT_ProductPurchase GROUP BY pp_prodcode),(SELECT pp_prodcode as prodcode,pp_prodname AS prodname,MAX(pp_buyno) AS buyno " +
						"FROM DT_ProductPurchase GROUP BY pp_prodcode),(SELECT wh_prodcode,SUM(wh_reserve+wh_freserve+wh_rreserve) AS wh_reserve " +
						"FROM DT_Warehouse GROUP BY wh_prodcode) WHERE pp_prodcode=prodcode AND pp_prodcode=wh_prodcode " +
						"AND (substr(buyno,1,8)<'"+ batchnumber
						+ "' OR (substr(buyno,1,8)>='"+ batchnumber +"' AND substr(pp_buyno,1,8)<'"+ batchnumber 
						+ "')) GROUP BY pp_prodcode) LEFT JOIN (SELECT sd_prodcode,sd_prodname,sd_addtime " +
						"FROM (SELECT sd_prodcode,sd_prodname,sd_orderid,sd_addtime FROM DT_ProductSellOrderDetail WHERE sd_state=200 AND sd_addtime<'"
						+ Time
						+ "' GROUP BY sd_prodcode)," +
								"DT_ProductSellOrder WHERE sd_orderid=so_orderid AND so_ordertype in (0,1)) "
						+ " ON pp_prodcode=sd_prodcode WHERE wh_reserve>35";
				Log.d("滞销天数的sql", sqls);
				Cursor cursor = getDh().Select(sqls);
				LoadCursor(cursor, FieldName, isParcel);

				if (cursor != null) {
					cursor.close();
					// wheres is cleared only when a cursor came back, but initVariable resets it
					// at the start of the next search anyway.
					wheres = ""; // 查询结束后清空条件
				}
				if (dh != null) {
					dh.close();
				}
				return Data;
			}
		}
		// Skipped when getPay has already filled Data.
		if (isPay == false) {
			Cursor cursor = getDh().Select(sqls);
			Log.d("sql语句--》》", sqls);
			LoadCursor(cursor, FieldName, isParcel);

			if (cursor != null) {
				cursor.close();
				wheres = ""; // 查询结束后清空条件
			}
			if (dh != null) {
				dh.close();
			}
		}

		return Data;
	}

	public void QueryZXTS() {
	}

	/**
	 * Maps each slot's template key ("sql1" to "sql4") to its subquery text and product-code
	 * column. Unrecognised keys blank the slot. Only slot 0 sets the name column that LoadCursor
	 * reads as prodname.
	 */
	public void getJudgeTable() {
		if (Tables[0].toString().equals("sql1") && !Tables[0].toString().equals("")
				&& Tables[0] != null) {
			table1 = sql1;
			code1 = "pp_prodcode";
			name = "pp_prodname";

		} else if (Tables[0].toString().equals("sql2") && !Tables[0].toString().equals("")
				&& Tables[0] != null) {
			table1 = sql2;
			code1 = "pd_prodcode";
			name = "pd_prodname";
		} else if (Tables[0].toString().equals("sql3") && !Tables[0].toString().equals("")
				&& Tables[0] != null) {
			table1 = sql3;
			code1 = "sd_prodcode";
			name = "sd_prodname";
		} else if (Tables[0].toString().equals("sql4") && !Tables[0].toString().equals("")
				&& Tables[0] != null) {
			table1 = sql4;
			code1 = "wh_prodcode";
			name = "wh_prodname";
		} else {
			table1 = "";
			code1 = "";
			name = "";
		}

		if (Tables[1].toString().equals("sql1") && !Tables[1].toString().equals("")
				&& Tables[1] != null) {
			table2 = sql1;
			code2 = "pp_prodcode";
		} else if (Tables[1].toString().equals("sql2") && !Tables[1].toString().equals("")
				&& Tables[1] != null) {
			table2 = sql2;
			code2 = "pd_prodcode";
		} else if (Tables[1].toString().equals("sql3") && !Tables[1].toString().equals("")
				&& Tables[1] != null) {
			table2 = sql3;
			code2 = "sd_prodcode";
		} else if (Tables[1].toString().equals("sql4") && !Tables[1].toString().equals("")
				&& Tables[1] != null) {
			table2 = sql4;
			code2 = "wh_prodcode";
		} else {
			table2 = "";
			code2 = "";
		}

		if (Tables[2].toString().equals("sql1") && !Tables[2].toString().equals("")
				&& Tables[2] != null) {
			table3 = sql1;
			code3 = "pp_prodcode";
		} else if (Tables[2].toString().equals("sql2") && !Tables[2].toString().equals("")
				&& Tables[2] != null) {
			table3 = sql2;
			code3 = "pd_prodcode";
		} else if (Tables[2].toString().equals("sql3") && !Tables[2].toString().equals("")
				&& Tables[2] != null) {
			table3 = sql3;
			code3 = "sd_prodcode";
		} else if (Tables[2].toString().equals("sql4") && !Tables[2].toString().equals("")
				&& Tables[2] != null) {
			table3 = sql4;
			code3 = "wh_prodcode";
		} else {
			table3 = "";
			code3 = "";
		}
	}

	// 对表中的所有字段进行判断
	public void loadFields(Cursor cursor, String[] FieldName,
			boolean[] isParcel, HashMap<String, Object> map) {
		for (int i = 0; i < FieldName.length; i++) {
			String field = FieldName[i];
			if (cursor.getColumnIndex(field) != -1) {
				if (isParcel[i]) {
					// Loss is shown as a positive amount: the minus sign is removed from its text
					// form, so -12.5 is stored as 12.5.
					if(field.equals("sellMaoliLoss")){
						Double d = cursor.getDouble(cursor
								.getColumnIndex(field));
						String strd  = String.valueOf(d);
						if(strd.contains("-")){
							strd = strd.substring(1, strd.length());
						}
						map.put(field,Double.valueOf(strd));
					}else{
					map.put(field,
							cursor.getDouble(cursor.getColumnIndex(field)));
					}
				} else {
					if (field.equals("zxts") || field.equals("dhts")) {
						map.put(field, String.valueOf(getTimes(""
								+ cursor.getString(cursor
										.getColumnIndex(field)))));
					} else {
						if (field.equals("maolilv") || field.equals("pd_discount")) {
							map.put(field, cursor.getInt(cursor
									.getColumnIndex(field)));
						} else {
							map.put(field, cursor.getString(cursor
									.getColumnIndex(field)));
						}
					}
				}
			}
		}
	}

	// 循环存放数据
	public void LoadCursor(Cursor cursor, String[] FieldName, boolean[] isParcel) {
		while (cursor.moveToNext()) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			loadFields(cursor, FieldName, isParcel, map);
			if (cursor.getColumnIndex(code1) != -1) {
				map.put("prodcode",
						cursor.getString(cursor.getColumnIndex(code1)));
			}
			if (cursor.getColumnIndex(name) != -1) {
				map.put("prodname", cursor.getString(cursor.getColumnIndex(name)));
			}

			Data.add(map);
		}
	}
}
