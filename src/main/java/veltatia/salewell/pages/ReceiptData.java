/*
 * Builds a sales report screen: a background task runs a grouped SQL query over sell orders joined
 * to their detail rows, for either a typed date range or a range of months in one year.
 * QueryDaySell turns each result row into a map of formatted strings in Data and adds to running
 * totals; onPostExecute then binds Data to the list through MyAdatper, writes the totals to the
 * summary views and resets them. initView must run before any query so the EditText and TextView
 * fields are set. The listener callbacks from the report header only log.
 */
package veltatia.salewell.pages;

import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.pages.lib.LSToast;

/**
 * 
 * 收银报表
 *
 */
public class ReceiptData extends Fragment implements ReportTop.OnReportTopSelectedListener
{
	private EditText vStartTime,vEndTime,vYear,vMonth,vMonthEnd;
	
	private ListView sales_listview;
	private TextView _Allsell_one_number;
	private TextView _Allstore_number;
	private TextView Allprice,Allcash_accounts,Allswiping_accounts;
	
	private LSToast mToast;
	
	private static final int DEFAULT = 0; //初始化
	private static final int intDAILY = 1; //每日
	private static final int MONTHLY = 2; //每月
	
	private DatabaseHelper dh = null;
	/**
	 * One map per result row, keyed by the column names and "maolilvs"; it is filled on the worker
	 * thread and read by the adapter on the UI thread.
	 */
	private ArrayList<HashMap<String,String>> Data = new ArrayList<HashMap<String,String>>();
	private boolean isDestroy = false;
	private MyAdatper adapter = null; //销售列表适配器
	/**
	 * Running totals summed over all rows of one query; init() zeroes them after each display so
	 * the next query starts from zero.
	 */
	private double allSell =0.00; //总销售额
	private double allMaoli=0.00;//总毛利
	private double allPurchase=0.00;//总成本
	private int allNumber=0;//总销量
	private String StartDate="";
	/**
	 * Appended to the typed start and end dates so the range covers whole days, from midnight
	 * through the last second.
	 */
	private String StartTime=" 00:00:00";
	private String EndDate="";
	private String EndTime=" 23:59:59";
	private String SMonthly="";
	private String year = "2014-";
	/**
	 * With the month end the upper bound reads "<year>-<month>-31 23:59:59"; compared as a string
	 * it is at or above any day of that month, so shorter months are fully included.
	 */
	private String last = "31";//一个月最后一天
	private String frist = "01";//一个月的第一天
	private String EMonthly="";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
		return  inflater.inflate(R.layout.receipt_data, container, false);
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		ReportTop receipt_report_top = new ReportTop(getActivity());
		// Registers this fragment to receive the header's selection callbacks.
		receipt_report_top.setListener(this);
	}

	public void initView()
	{
		vStartTime =(EditText)getActivity().findViewById(R.id.report_check_begin);
		vEndTime=(EditText)getActivity().findViewById(R.id.report_check_end);
		vYear =(EditText)getActivity().findViewById(R.id.report_check_year);
		vMonth =(EditText)getActivity().findViewById(R.id.report_check_month);
		vMonthEnd =(EditText)getActivity().findViewById(R.id.report_check_month_end);
		sales_listview = (ListView)getActivity().findViewById(R.id.statement_receipt_data_listview);	
		_Allsell_one_number=(TextView)getActivity().findViewById(R.id.statement_receipt_Allsell_one_number); //单笔销售
		_Allstore_number=(TextView)getActivity().findViewById(R.id.statement_receipt_Allstore_number); //销量
		Allprice=(TextView)getActivity().findViewById(R.id.statement_receipt_Allprice);//销售额
		Allcash_accounts=(TextView)getActivity().findViewById(R.id.statement_receipt_Allcash_accounts); //现金
		Allswiping_accounts=(TextView)getActivity().findViewById(R.id.statement_receipt_Allswiping_accounts);//刷卡
	}
	
	/**
	 * 获取指定时间段信息
	 */
	public void getTime()
	{
		// Drops the previous rows; it only stores the typed dates, and the range query runs once
		// sendMessage(DEFAULT) or initData follows.
		ClearData();	
		StartDate=vStartTime.getText().toString();
		EndDate=vEndTime.getText().toString();	
	}
	
	/**
	 * 清理数据
	 */
	public void ClearData()
	{
		Data.clear();
	}

	/**
	 * 获取指定月份
	 */
	public void getDate()
	{
		ClearData();	
		// Each part gets a trailing "-" so year+month+day concatenate into a "Y-M-D" string.
		year=vYear.getText().toString()+"-";
		SMonthly=vMonth.getText().toString()+"-";
		EMonthly=vMonthEnd.getText().toString()+"-";
		sendMessage(MONTHLY);
	}
	
	/**
	 * 发送消息
	 */
	public void sendMessage(int intSign)
	{
	   // A new task is needed for each query because an AsyncTask instance can be executed only
	   // once.
	   new MyAsyncTask().execute(intSign);
	}
	
	/**
	 * 初始化
	 */
	public void initData()
	{
		sendMessage(DEFAULT);		
	}
	
	/**
	 * @param intSign 查询标志 （0--指定时间段，2--指定月份）
	 * 查找所有销售、销量、销售额、毛利
	 */
	public void QueryDaySell(int intSign)
	{
		double allSell1=0.00;
		double allMaoli1=0.00;
		String strSQL ="";
		// Only DEFAULT and MONTHLY build a query; both keep orders with so_state 200 and
		// so_ordertype 0 or 1, and sqlEscapeString quotes the bounds as SQL string literals.
		switch(intSign)
		{
			case DEFAULT:			
				//获取指定时间段的销售记录
				strSQL="select sd_prodname,sum(so_paidprice) as sell_money,sum(so_costprice) as purchase,sum(so_paidprice-so_costprice)as maoli,sum(so_sellamount) as number,so_addtime " +
						"from(select * from DT_ProductSellOrder where so_addtime <="+DatabaseUtils.sqlEscapeString(EndDate+EndTime)+" and so_addtime >="+DatabaseUtils.sqlEscapeString(StartDate+StartTime)+" and so_state = 200 and (so_ordertype = 0 or so_ordertype = 1))" +
						",DT_ProductSellOrderDetail where so_orderid = sd_orderid group by substr(sd_addtime,1, 11)";
				break;					
			case MONTHLY :
				strSQL="select sd_prodname,sum(so_paidprice) as sell_money,sum(so_costprice) as purchase,sum(so_paidprice-so_costprice)as maoli,sum(so_sellamount) as number,so_addtime " +
						"from(select * from DT_ProductSellOrder where so_addtime <="+DatabaseUtils.sqlEscapeString(year+EMonthly+last+EndTime)+" and so_addtime >="+DatabaseUtils.sqlEscapeString(year+SMonthly+frist+StartTime)+" and so_state = 200 and (so_ordertype = 0 or so_ordertype = 1))" +
						",DT_ProductSellOrderDetail where so_orderid = sd_orderid  group by substr(sd_addtime,1, 7) ";
				break;
				default:
					break;
		}			
		Cursor cur = getDh().Select(strSQL);
		while(cur.moveToNext())
		{
			HashMap<String,String> dateRow = new HashMap<String,String>();
			if(cur.getColumnIndex("sd_prodname")!=-1)
			{
			   dateRow.put("sd_prodname", cur.getString(cur.getColumnIndex("sd_prodname")));
			}
			if(cur.getColumnIndex("sell_money")!=-1)
			{
				   dateRow.put("sell_money", new DecimalFormat("0.00").format(cur.getDouble(cur.getColumnIndex("sell_money"))));    
				   // allSell1 keeps this row's amount so the margin rate below is per row, while
				   // allSell keeps the total.
				   allSell1=cur.getDouble(cur.getColumnIndex("sell_money"));
				   allSell=allSell+allSell1;   
			}	
			if(cur.getColumnIndex("purchase")!=-1)
			{
				   dateRow.put("purchase", new DecimalFormat("0.00").format(cur.getDouble(cur.getColumnIndex("purchase")))); 
				   double allPurchase1=cur.getDouble(cur.getColumnIndex("purchase"));
				   allPurchase=allPurchase+allPurchase1;
			}	
			if(cur.getColumnIndex("maoli")!=-1)
			{
				   dateRow.put("maoli", new DecimalFormat("0.00").format(cur.getDouble(cur.getColumnIndex("maoli"))));    
				   allMaoli1=cur.getDouble(cur.getColumnIndex("maoli"));
				   allMaoli=allMaoli+allMaoli1;
			}
			if(cur.getColumnIndex("so_addtime")!=-1)
			{
				 
				   String time =cur.getString(cur.getColumnIndex("so_addtime"));
				 switch(intSign)
				 {
				 case MONTHLY:				  
					 // A "YYYY-MM-DD hh:mm:ss" value becomes "YYYY-MM-DD", then cutting at the
					 // last "-" leaves "YYYY-MM" for monthly rows.
					 time=time.substring(0,time.indexOf(" "));//获取年月日
					 dateRow.put("so_addtime",time.substring(0,time.lastIndexOf("-")));
					 break;
					default:
					   dateRow.put("so_addtime", time.substring(0,time.indexOf(" ")));
					   break;
				 }	 
			}
			if(cur.getColumnIndex("number")!=-1)
			{
				   dateRow.put("number", cur.getString(cur.getColumnIndex("number")));   
				   int allnumber1=cur.getInt(cur.getColumnIndex("number"));
				   allNumber=allNumber+allnumber1;
			}
			//计算毛利率
			double maolilv=allMaoli1/allSell1;		
			int maolilvs=(int) (maolilv*100);
			String maolilv1=String.valueOf(String.valueOf(maolilvs));
			dateRow.put("maolilvs", maolilv1+"%");		
			Data.add(dateRow);		
		}	
		// Rows are shown in the reverse of the order the cursor returned them.
		Collections.reverse(Data);
		Log.d("数据。。。", Data.toString());
		if(cur!=null)
		{
	        cur.close();
		}
	}
	
	
	
	/**每月统计*/
	public void MonthlySell(String SMonthly,String EMonthly)
    {

    }
	
	
	
	private DatabaseHelper getDh()
	{
		// Creates the helper lazily from the hosting activity on first use and reuses it
		// afterwards.
		if(dh==null||!(dh instanceof DatabaseHelper))
		{
			dh = new DatabaseHelper(getActivity()); 
		}
		return dh;
	}
	
	/**
	 * Closes the helper's database and then the helper itself.
	 */
	private void dbDestory(DatabaseHelper dh)
	{
		dh.getDb().close();
		dh.close();
	}
	
	/**设置适配器*/
	public MyAdatper getInstance()
	{
		// Returns null when there are no rows, so setAdapter(null) clears the list; otherwise a
		// fresh adapter reads the current Data.
		if((Data.size()>0)&&(Data!=null))
		{
			adapter = new MyAdatper(getActivity());
            adapter.notifyDataSetChanged();
            return adapter;
		}
		return null;	
			
	}
	
	/**
	 * 重置统计数据
	 */
	public void init()
	{
		allSell=0.00;
		allMaoli=0.00;
		allPurchase=0.00;
		allNumber=0;
	}
	public class MyAsyncTask extends AsyncTask<Integer,Integer,Integer>
	{

		@Override
		protected Integer doInBackground(Integer... params) 
		{		
			// Skips the query and returns -1 so onPostExecute leaves the views untouched.
			if(isDestroy)
				return -1;
			else
				QueryDaySell(params[0]);					
			// Returns the query type so onPostExecute can tell a real run from the skipped one.
			return params[0];
		}

		@Override
		protected void onPostExecute(Integer result)
		{

			super.onPostExecute(result);
			if(result!=-1)
			{
				// Runs on the UI thread after QueryDaySell has filled Data and the totals in the
				// background.
				sales_listview.setAdapter(getInstance());//设置适配器
				// The view named for card payments shows total margin and the cash view shows
				// total cost.
				Allswiping_accounts.setText(new DecimalFormat("0.00").format(allMaoli));
				Allcash_accounts.setText(new DecimalFormat("0.00").format(allPurchase));
				Allprice.setText(new DecimalFormat("0.00").format(allSell));
				_Allstore_number.setText(String.valueOf(allNumber));
			}
			// Runs even after a skipped query, so totals never carry into the next run.
			init();//重置统计数据
		}	
	}

	/**
	 * Draws one Data row per list item; the keys it reads must match those QueryDaySell puts in
	 * each map.
	 */
	public class MyAdatper extends BaseAdapter
	{
		private LayoutInflater mInflater;
		
		public MyAdatper(Context context)
		{
			mInflater = LayoutInflater.from(context);
		}

		
		@Override
		public int getCount() 
		{
			return Data.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return null;
		}

		@Override
		public long getItemId(int position) 
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			Holder holder;
			// Inflates a row layout only when no recycled view is given and caches its TextViews
			// in a Holder tag, so reused views skip findViewById.
			if(convertView==null)
			{
				holder = new Holder();
				convertView = mInflater.inflate(R.layout.receipt_data_item, null);
				holder._sell_time = (TextView)convertView.findViewById(R.id.sales_data_item_sell_time);//销售日期			
				holder._sell_money=(TextView)convertView.findViewById(R.id.sales_data_item_sell_money);//销售额
				holder._purchase=(TextView)convertView.findViewById(R.id.sales_data_item_purchase_money);//成本
				holder._sell_maoli=(TextView)convertView.findViewById(R.id.sales_data_item_sell_maoli); //毛利
				holder._maolilv=(TextView)convertView.findViewById(R.id.sales_data_item_maolilv);//毛利率
				holder._sell_number=(TextView)convertView.findViewById(R.id.sales_data_item_sell_number);//销量
				convertView.setTag(holder);
			}
			else
			{
				holder = (Holder)convertView.getTag();
			}
			holder._sell_time.setText(Data.get(position).get("so_addtime"));
			holder._sell_money.setText(Data.get(position).get("sell_money"));
			holder._purchase.setText(Data.get(position).get("purchase"));
			holder._sell_maoli.setText(Data.get(position).get("maoli"));
			holder._maolilv.setText(Data.get(position).get("maolilvs"));
			holder._sell_number.setText(Data.get(position).get("number"));
			return convertView;
		}	
	}
	
	private class Holder
	{
		private TextView _sell_time,_sell_money,_purchase,_sell_maoli,_maolilv,_sell_number;
		
	}

	@Override
	public void onTypeSelected(int type) //切换不同时间样式
	{
		Log.d("onTypeSelected",type+"");

	}


	@Override
	public void onStartTimeSelected() //开始时间
	{
		Log.d("onStartTimeSelected", "2");
		
	}


	@Override
	public void onEndTimeSelected() //结束时间
	{
		Log.d("onEndTimeSelected", "3");
		
	}

	@Override
	public void onYearSelected() //年份
	{
		Log.d("onYearSelected", "4");
		
	}


	@Override
	public void onMonthSelected() //月份
	{
		Log.d("onMonthSelected", "5");
		
	}


	@Override
	public void onError(String mesg) //错误显示
	{
		Log.d("onError", "6");
		
	}
	private void showTips(String mesg)
	{
		// Creates a short-duration LSToast from the hosting activity with the given message.
		mToast = new LSToast(getActivity(),mesg,Toast.LENGTH_SHORT);
	}
}
