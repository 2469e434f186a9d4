/*
 * Abstract report fragment that loads one report's rows on a background thread and hands them to
 * the subclass on the UI thread. The string returned by ClassName() picks the branch. The "Chain…"
 * names and "Reserve" fetch rows through StatisticsList, filtered by merchant and selected shop.
 * The "Report…" names read the table's stored refresh time, download when none is stored or a
 * whole day has passed, then query the local table from the start field to now. A load starts once
 * in onActivityCreated and again on every start-time selection, and the subclass must implement
 * OnReportDatas to receive the list.
 */
package veltatia.salewell.pages;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.os.Bundle;
import android.widget.EditText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.NetworkUtils;
import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.lib.DownLoadDatas;
import veltatia.salewell.pages.lib.StatisticsList;
import veltatia.salewell.pages.sql.TableConfig;
import veltatia.salewell.pages.sql.TotalAdvanceSale;
import veltatia.salewell.pages.sql.TotalAllot;
import veltatia.salewell.pages.sql.TotalBatch;
import veltatia.salewell.pages.sql.TotalExchange;
import veltatia.salewell.pages.sql.TotalPrepare;
import veltatia.salewell.pages.sql.TotalProduct;
import veltatia.salewell.pages.sql.TotalReturn;
import veltatia.salewell.pages.sql.TotalSale;

/**
 * 公共请求类（报表数据汇总，包括本店和连锁的数据汇总）
 * 
 * @javaclassName ReportDataRequest
 */
public abstract class ReportDataRequest extends BasicFragment implements
		ReportTop.OnReportTopSelectedListener {
    
	/**
     * 货币单位
     */
	protected String MoneyS = "￥ ";
	/**
     * 选择的初始时间
     */
	private EditText vStartTime;
	
	/**
	 * Cached result of ClassName(), so both onActivityCreated and onStartTimeSelected start
	 * threads with the same branch key.
	 */
	private String classNames;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Must run before the thread starts, since mThread.run branches on this value.
		classNames = ClassName();
		// Binds vStartTime before any thread runs, because the "Report…" and "Reserve" branches
		// read it through getStartTimes(true).
		initEditView();
		// Registers this fragment as the ReportTop listener so its callbacks reach the on…Selected
		// methods below; the ReportTop itself is not stored in a field.
		final ReportTop reportTop = new ReportTop(getActivity());
        reportTop.setListener(this);
        // First load runs off the UI thread, because the branches may hit the network and the
        // database.
        new mThread(classNames).start();
	}

	protected void initEditView() {
		// Protected so a subclass can bind a different layout; the default reads the
		// report_check_begin field.
		vStartTime = (EditText) getActivity().findViewById(R.id.report_check_begin);
	}

	/**
     * 获取起始时间：b为true时取输入框的时间，否则取6天前的日期
     * @return
     */
    @SuppressLint("SimpleDateFormat")
	private String getStartTimes(boolean b){
       // When b is true, returns the user's text as typed (trimmed). Otherwise returns today minus
       // 6 days, so the range covers seven calendar days including today: if today is the 10th,
       // this gives the 4th.
       String s;
       if(b){
    	   s = vStartTime.getText().toString().trim();
       }else{
    	   Calendar c = Calendar.getInstance();
           c.add(Calendar.DATE, -6);
           Date date = c.getTime();
           SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
           // Date only, no time part, unlike the "yyyy-MM-dd HH:mm:ss" strings compared in
           // compleToTime.
           s=format.format(date);
       }
       return s;
    }
	
	/**
	 * Each subclass returns the key matched in mThread.run; a key that matches no branch leaves
	 * data null, and that null is still passed to OnDataRequest.
	 */
	abstract String ClassName();
	
	/**
	 * One instance per load request. A new thread is created each time and earlier ones are not
	 * cancelled, so each keeps its own data and rc fields.
	 */
	private class mThread extends Thread {

		private String className;
		/**
		 * Created only in the "Report…" branches, which may download.
		 */
		private DownLoadDatas datas;
		private List<ContentValues> data;
		private DownLoadDatas.ResultClass rc;

		public mThread(String className) {
			super();
			this.className = className;
		}

		/**
		 * Upper bound for every local table query below.
		 */
		private String getNowTime() {
			return Function.getDateTime(0, null);
		}

		/**
		 * 将当前时间和上次下载时间转换日期，返回时间差值（天）
		 * 
		 * @return
		 */
		@SuppressLint("SimpleDateFormat")
		private long compleToTime(String freshTime) {
			// 当前时间
			String now = Function.getDateTime(0, null);
			// Both freshTime and now must match this pattern; on a ParseException the exception is
			// only printed.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date olds = null;
			Date nows = null;
			try {
				olds = format.parse(freshTime);
				nows = format.parse(now);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			// Integer division gives whole elapsed days, with 86,400,000 ms per day. For example,
			// 30 hours since the last refresh gives 1 and 23 hours gives 0.
			long day = (nows.getTime() - olds.getTime()) / (24 * 60 * 60 * 1000);

			return day;
		}

		@Override
		public void run() {
			super.run();
			// Skips all work if the fragment was already torn down before the thread got
			// scheduled.
			if (isDestroy)return;
			NetworkUtils.isConnectInternet(getActivity());
				// Stays null unless the report's table is registered in TableConfig; null is read
				// below as "never downloaded".
				String freshTime = null;
				if (className.equals("ChainReportSaleData")) {
					//营业统计：总销售
					StatisticsList stati = new StatisticsList(getActivity());
					// Chain branches make no refresh check and use the fixed seven-day window from
					// getStartTimes(false) rather than the input field, keyed by the logged-in
					// merchant id and Staff.SELECT_SHOP_ID.
					data = stati.getList("DT_TotalSale", getStartTimes(false),
							UserAuth.getLoginInfo().getInt("merchantid"), Staff.SELECT_SHOP_ID);
				} 
				else if (className.equals("ChainReportReturnData")) {
					//营业统计：总退货
					StatisticsList stati = new StatisticsList(getActivity());
					// Same StatisticsList call as above, on the return totals table.
					data = stati.getList("DT_TotalReturn", getStartTimes(false),
							UserAuth.getLoginInfo().getInt("merchantid"), Staff.SELECT_SHOP_ID);
				} 
				else if (className.equals("ChainReportTotalProduct")) {
					//营业统计：总购物
					StatisticsList stati = new StatisticsList(getActivity());
					// Same StatisticsList call, on the product totals table.
					data = stati.getList("DT_TotalProduct", getStartTimes(false),
							UserAuth.getLoginInfo().getInt("merchantid"), Staff.SELECT_SHOP_ID);
				} 
				else if (className.equals("ChainReportTotalBatch")) {
					//营业统计：总进货
					StatisticsList stati = new StatisticsList(getActivity());
					// Same StatisticsList call, on the batch totals table.
					data = stati.getList("DT_TotalBatch", getStartTimes(false),
							UserAuth.getLoginInfo().getInt("merchantid"), Staff.SELECT_SHOP_ID);
				} 
				else if (className.equals("ChainReportTotalAdvanceSale")) {
					//营业统计：总批发
					StatisticsList stati = new StatisticsList(getActivity());
					// Same StatisticsList call, on the advance-sale totals table.
					data = stati.getList("DT_TotalAdvanceSale", getStartTimes(false),
							UserAuth.getLoginInfo().getInt("merchantid"), Staff.SELECT_SHOP_ID);
				} 
				else if (className.equals("ChainReportTotalExchange")) {
					//营业统计：总兑换
					StatisticsList stati = new StatisticsList(getActivity());
					// Same StatisticsList call, on the exchange totals table.
					data = stati.getList("DT_TotalExchange", getStartTimes(false),
							UserAuth.getLoginInfo().getInt("merchantid"), Staff.SELECT_SHOP_ID);
				} 
				else if (className.equals("ChainReportTotalPrepare")) {
					//营业统计：总预购
					StatisticsList stati = new StatisticsList(getActivity());
					// Same StatisticsList call, on the prepare totals table.
					data = stati.getList("DT_TotalPrepare", getStartTimes(false),
							UserAuth.getLoginInfo().getInt("merchantid"), Staff.SELECT_SHOP_ID);
				} 
				else if (className.equals("ChainReportTotalAllot")) {
					//营业统计：总调货
					StatisticsList stati = new StatisticsList(getActivity());
					// Same StatisticsList call, on the allot totals table.
					data = stati.getList("DT_TotalAllot", getStartTimes(false),
							UserAuth.getLoginInfo().getInt("merchantid"), Staff.SELECT_SHOP_ID);
				} 
				else if (className.equals("ReportTotalSale")) {
					//营业统计：总销售
					datas = new DownLoadDatas(getActivity());
					// First database pass only reads this table's refresh timestamp from
					// TableConfig.
					DatabaseHelper dh = getDh();
					if (TableConfig.isTableName("DT_TotalSale", dh.getDb())) {
						List<ContentValues> d = TableConfig.queryTableAll(dh.getDb(),
								"DT_TotalSale");
						// Takes the first config row, so a registered table is expected to have at
						// least one row.
						freshTime = d.get(0).getAsString("tc_freshtime");
					}
					// The helper is released before any download, so no database handle is held
					// during the network call. A fresh one is opened for the query afterwards.
					dbDestory(dh);
					// No timestamp means a full download with a null freshTime, followed by the
					// local query.
					if (freshTime == null) {
						// 表中没有任何记录
						rc = datas
								.downTotalSale(
										"veltatia.salewell.pages.lib.DownLoadData.ACTION_DT_TOTALSALE",
										freshTime);
						// 表中没有数据，从网上下载，之后从数据库取出显示
						dh = getDh();
						// 取出起始时间至今的数据
						data = TotalSale.query(dh.getDb(),getStartTimes(true), getNowTime());
						dbDestory(dh);
					} else {
						// An empty timestamp falls through both branches, so neither a download
						// nor a query happens and data stays null.
						if ("".equals(freshTime) == false) {
							// 不为空 再判断 是否超过1天
							if (compleToTime(freshTime) >= 1) {
									// Downloads only when at least one whole day has elapsed. The
									// local query below runs either way, so a recent refresh just
									// serves cached rows.
									rc = datas
											.downTotalSale(
													"veltatia.salewell.pages.lib.DownLoadData.ACTION_DT_TOTALSALE",
													freshTime);
							}
							// 从数据库取出显示
							dh = getDh();
							// 取出起始时间至今的数据
							data = TotalSale.query(dh.getDb(),getStartTimes(true), getNowTime());
							dbDestory(dh);
						}
					}
				} 
				else if (className.equals("ReportReturnData")) {
					//营业统计：总退货
					datas = new DownLoadDatas(getActivity());
					// Same refresh-then-query flow as ReportTotalSale, on DT_TotalReturn and
					// TotalReturn.
					DatabaseHelper dh = getDh();
					if (TableConfig.isTableName("DT_TotalReturn", dh.getDb())) {
						List<ContentValues> d = TableConfig.queryTableAll(dh.getDb(),
								"DT_TotalReturn");
						freshTime = d.get(0).getAsString("tc_freshtime");
					}
					dbDestory(dh);
					if (freshTime == null) {
						// 表中没有任何记录
						rc = datas
								.downTotalReturn(
										"veltatia.salewell.pages.lib.DownLoadData.ACTION_DT_TOTALRETURN",
										freshTime);
						// 表中没有数据，从网上下载，之后从数据库取出显示
						dh = getDh();
						// 取出起始时间至今的数据
						data = TotalReturn.query(dh.getDb(),getStartTimes(true), getNowTime());
						dbDestory(dh);
					} else {
						if ("".equals(freshTime) == false) {
							// 不为空 再判断 是否超过1天
							if (compleToTime(freshTime) >= 1) {
									rc = datas
											.downTotalReturn(
													"veltatia.salewell.pages.lib.DownLoadData.ACTION_DT_TOTALRETURN",
													freshTime);
							}
							// 从数据库取出显示
							dh = getDh();
							// 取出起始时间至今的数据
							data = TotalReturn.query(dh.getDb(),getStartTimes(true), getNowTime());
							dbDestory(dh);
						}
					}
				} 
				else if (className.equals("ReportTotalProduct")) {
					//营业统计：总购物
					datas = new DownLoadDatas(getActivity());
					// Same refresh-then-query flow, on DT_TotalProduct and TotalProduct.
					DatabaseHelper dh = getDh();
					if (TableConfig.isTableName("DT_TotalProduct", dh.getDb())) {
						List<ContentValues> d = TableConfig.queryTableAll(dh.getDb(),
								"DT_TotalProduct");
						freshTime = d.get(0).getAsString("tc_freshtime");
					}
					dbDestory(dh);
					if (freshTime == null) {
						// 表中没有任何记录
						rc = datas
								.downTotalProduct(
										"veltatia.salewell.pages.lib.DownLoadData.ACTION_DT_TOTALPRODUCT",
										freshTime);
						// 表中没有数据，从网上下载，之后从数据库取出显示
						dh = getDh();
						// 取出起始时间至今的数据
						data = TotalProduct.query(dh.getDb(),getStartTimes(true), getNowTime());
						dbDestory(dh);
					} else {
						if ("".equals(freshTime) == false) {
							// 不为空 再判断 是否超过1天
							if (compleToTime(freshTime) >= 1) {
									rc = datas
											.downTotalProduct(
													"veltatia.salewell.pages.lib.DownLoadData.ACTION_DT_TOTALPRODUCT",
													freshTime);
							}
							// 从数据库取出显示
							dh = getDh();
							// 取出起始时间至今的数据
							data = TotalProduct.query(dh.getDb(),getStartTimes(true), getNowTime());
							dbDestory(dh);
						}
					}
				} 
				else if (className.equals("ReportTotalBatch")) {
				    //营业统计：总进货
					datas = new DownLoadDatas(getActivity());
					// Same refresh-then-query flow, on DT_TotalBatch and TotalBatch.
					DatabaseHelper dh = getDh();
					if (TableConfig.isTableName("DT_TotalBatch", dh.getDb())) {
						List<ContentValues> d = TableConfig.queryTableAll(dh.getDb(),
								"DT_TotalBatch");
						freshTime = d.get(0).getAsString("tc_freshtime");
					}
					dbDestory(dh);
					if (freshTime == null) {
						// 表中没有任何记录
						rc = datas
								.downTotalBatch(
										"veltatia.salewell.pages.lib.DownLoadData.ACTION_DT_TOTALBATCH",
										freshTime);
						// 表中没有数据，从网上下载，之后从数据库取出显示
						dh = getDh();
						// 取出起始时间至今的数据
						data = TotalBatch.query(dh.getDb(),getStartTimes(true), getNowTime());
						dbDestory(dh);
					} else {
						if ("".equals(freshTime) == false) {
							// 不为空 再判断 是否超过1天
							if (compleToTime(freshTime) >= 1) {
									rc = datas
											.downTotalBatch(
													"veltatia.salewell.pages.lib.DownLoadData.ACTION_DT_TOTALBATCH",
													freshTime);
							}
							// 从数据库取出显示
							dh = getDh();
							// 取出起始时间至今的数据
							data = TotalBatch.query(dh.getDb(),getStartTimes(true), getNowTime());
							dbDestory(dh);
						}
					}
				} 
				else if (className.equals("ReportTotalAdvanceSale")) {
                    //营业统计：总批发
					datas = new DownLoadDatas(getActivity());
					// Same refresh-then-query flow, on DT_TotalAdvanceSale and TotalAdvanceSale.
					DatabaseHelper dh = getDh();
					if (TableConfig.isTableName("DT_TotalAdvanceSale", dh.getDb())) {
						List<ContentValues> d = TableConfig.queryTableAll(dh.getDb(),
								"DT_TotalAdvanceSale");
						freshTime = d.get(0).getAsString("tc_freshtime");
					}
					dbDestory(dh);
					if (freshTime == null) {
						// 表中没有任何记录
						rc = datas
								.downTotalAdvanceSale(
										"veltatia.salewell.pages.lib.DownLoadData.ACTION_DT_TOTALADVANCESALE",
										freshTime);
						// 表中没有数据，从网上下载，之后从数据库取出显示
						dh = getDh();
						// 取出起始时间至今的数据
						data = TotalAdvanceSale.query(dh.getDb(),getStartTimes(true), getNowTime());
						dbDestory(dh);
					} else {
						if ("".equals(freshTime) == false) {
							// 不为空 再判断 是否超过1天
							if (compleToTime(freshTime) >= 1) {
									rc = datas
											.downTotalAdvanceSale(
													"veltatia.salewell.pages.lib.DownLoadData.ACTION_DT_TOTALADVANCESALE",
													freshTime);
							}
							// 从数据库取出显示
							dh = getDh();
							// 取出起始时间至今的数据
							data = TotalAdvanceSale.query(dh.getDb(),getStartTimes(true), getNowTime());
							dbDestory(dh);
						}
					}
				} 
				else if (className.equals("ReportTotalExchange")) {
                    //营业统计：总兑换
					datas = new DownLoadDatas(getActivity());
					// Same refresh-then-query flow, on DT_TotalExchange and TotalExchange.
					DatabaseHelper dh = getDh();
					if (TableConfig.isTableName("DT_TotalExchange", dh.getDb())) {
						List<ContentValues> d = TableConfig.queryTableAll(dh.getDb(),
								"DT_TotalExchange");
						freshTime = d.get(0).getAsString("tc_freshtime");
					}
					dbDestory(dh);
					if (freshTime == null) {
						// 表中没有任何记录
						rc = datas
								.downTotalExchange(
										"veltatia.salewell.pages.lib.DownLoadData.ACTION_DT_TOTALEXCHANGE",
										freshTime);
						// 表中没有数据，从网上下载，之后从数据库取出显示
						dh = getDh();
						// 取出起始时间至今的数据
						data = TotalExchange.query(dh.getDb(),getStartTimes(true), getNowTime());
						dbDestory(dh);
					} else {
						if ("".equals(freshTime) == false) {
							// 不为空 再判断 是否超过1天
							if (compleToTime(freshTime) >= 1) {
									rc = datas
											.downTotalExchange(
													"veltatia.salewell.pages.lib.DownLoadData.ACTION_DT_TOTALEXCHANGE",
													freshTime);
							}
							// 从数据库取出显示
							dh = getDh();
							// 取出起始时间至今的数据
							data = TotalExchange.query(dh.getDb(),getStartTimes(true), getNowTime());
							dbDestory(dh);
						}
					}
				} 
				else if (className.equals("ReportTotalPrepare")) {
                    //营业统计：总预购
					datas = new DownLoadDatas(getActivity());
					// Same refresh-then-query flow, on DT_TotalPrepare and TotalPrepare.
					DatabaseHelper dh = getDh();
					if (TableConfig.isTableName("DT_TotalPrepare", dh.getDb())) {
						List<ContentValues> d = TableConfig.queryTableAll(dh.getDb(),
								"DT_TotalPrepare");
						freshTime = d.get(0).getAsString("tc_freshtime");
					}
					dbDestory(dh);
					if (freshTime == null) {
						// 表中没有任何记录
						rc = datas
								.downTotalPrepare(
										"veltatia.salewell.pages.lib.DownLoadData.ACTION_DT_TOTALPREPARE",
										freshTime);
						// 表中没有数据，从网上下载，之后从数据库取出显示
						dh = getDh();
						// 取出起始时间至今的数据
						data = TotalPrepare.query(dh.getDb(),getStartTimes(true), getNowTime());
						dbDestory(dh);
					} else {
						if ("".equals(freshTime) == false) {
							// 不为空 再判断 是否超过1天
							if (compleToTime(freshTime) >= 1) {
									rc = datas
											.downTotalPrepare(
													"veltatia.salewell.pages.lib.DownLoadData.ACTION_DT_TOTALPREPARE",
													freshTime);
							}
							// 从数据库取出显示
							dh = getDh();
							// 取出起始时间至今的数据
							data = TotalPrepare.query(dh.getDb(),getStartTimes(true), getNowTime());
							dbDestory(dh);
						}
					}
				} 
				else if (className.equals("ReportTotalAllot")) {
                    //营业统计：总调货
					datas = new DownLoadDatas(getActivity());
					// Same refresh-then-query flow, on DT_TotalAllot and TotalAllot.
					DatabaseHelper dh = getDh();
					if (TableConfig.isTableName("DT_TotalAllot", dh.getDb())) {
						List<ContentValues> d = TableConfig.queryTableAll(dh.getDb(),
								"DT_TotalAllot");
						freshTime = d.get(0).getAsString("tc_freshtime");
					}
					dbDestory(dh);
					if (freshTime == null) {
						// 表中没有任何记录
						rc = datas
								.downTotalAllot(
										"veltatia.salewell.pages.lib.DownLoadData.ACTION_DT_TOTALALLOT",
										freshTime);
						// 表中没有数据，从网上下载，之后从数据库取出显示
						dh = getDh();
						// 取出起始时间至今的数据
						data = TotalAllot.query(dh.getDb(),getStartTimes(true), getNowTime());
						dbDestory(dh);
					} else {
						if ("".equals(freshTime) == false) {
							// 不为空 再判断 是否超过1天
							if (compleToTime(freshTime) >= 1) {
									rc = datas
											.downTotalAllot(
													"veltatia.salewell.pages.lib.DownLoadData.ACTION_DT_TOTALALLOT",
													freshTime);
							}
							// 从数据库取出显示
							dh = getDh();
							// 取出起始时间至今的数据
							data = TotalAllot.query(dh.getDb(),getStartTimes(true), getNowTime());
							dbDestory(dh);
						}
					}
				} 
				else if (className.equals("Reserve")) {
					//库存统计
					StatisticsList stati = new StatisticsList(getActivity());
					// Unlike the chain branches, warehouse statistics use the start time typed in
					// the field.
					data = stati.getList("DT_TotalWarehouse", getStartTimes(true),
							UserAuth.getLoginInfo().getInt("merchantid"), Staff.SELECT_SHOP_ID);
				}
				// Results must be handed over on the UI thread, since OnDataRequest works with the
				// fragment's views.
				if (!isDestroy) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Checked again because the fragment may be destroyed between posting
							// this Runnable and its running. The cast requires the concrete
							// subclass to implement OnReportDatas.
							if (!isDestroy)
								((OnReportDatas) ReportDataRequest.this).OnDataRequest(data);
						}
					});
				}
		}
	}

	/**
	 * Type selection triggers no reload in this class.
	 */
	@Override
	public void onTypeSelected(int intSelected) {
	}

	@Override
	public void onStartTimeSelected() {
		// Reloads with the current start-field text on a new thread; a load already running still
		// delivers its own result too.
		new mThread(classNames).start();
	}

	/**
	 * End-time, year and month selections cause no reload here.
	 */
	@Override
	public void onEndTimeSelected() {
	}

	@Override
	public void onYearSelected() {
	}

	@Override
	public void onMonthSelected() {
	}

	@Override
	public void onError(String mesg) {
		// Errors reported by ReportTop are shown to the user through showTips.
		showTips(mesg);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Requests a garbage collection right after the view hierarchy is released.
		System.gc();
	}
	
}
