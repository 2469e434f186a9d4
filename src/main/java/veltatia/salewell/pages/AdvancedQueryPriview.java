/*
 * Previews the rows that the current advanced-query conditions produce before the user confirms
 * them. onCreate builds the title bar, list and title area, then runs MyAsyncTask with 2. The task
 * copies the static condition arrays from AdvancedQuery, runs AdvancedQuerySQL.GetPurchase off the
 * UI thread, and onPostExecute shows the rows with the "titleContent" intent extra as the heading.
 * The verify button finishes with result code 65; the back button finishes without setting a
 * result.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AdvancedQueryPriview extends Activity {
	private Button verify;
	private TextView tv_title;
	private AdvancedList advdList;
	private List<HashMap<String,Object>> Data=new ArrayList<HashMap<String,Object>>();
	private LinearLayout advaned_layout;
	private LinearLayout title_layout;// 该区域用于title的显示
	private AdvancedTitleContent title;//查询标题显示
	private boolean isDestroy=false;
	private AdvancedQuerySQL QuerySql=null;
	private Button back;
	private RelativeLayout lProgress;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advanced_query_preview);
		QuerySql=new AdvancedQuerySQL(this);
		initView();
		initData();
	}
	public void initView(){
		verify = (Button) findViewById(R.id.advd_view_title_verify);
		verify.setClickable(true);
		verify.setOnClickListener(new _clicks());
		tv_title=(TextView) findViewById(R.id.windowTop_center_top);
		tv_title.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.text_size_xlarge));
		tv_title.setText("查询预览");
		tv_title.setVisibility(View.VISIBLE);
		advdList=new AdvancedList(this,false);//生成list
		advaned_layout=(LinearLayout)findViewById(R.id.advaned_layout);
		advaned_layout.addView(advdList.getLayout());
		back = (Button) findViewById(R.id.windowTop_back);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new _clicks());
		title_layout=(LinearLayout)findViewById(R.id.adva_title_layout);
		title = new AdvancedTitleContent(this);
		title_layout.addView(title.getLayout());
		lProgress=(RelativeLayout) findViewById(R.id.newsRestoreDeliver_progress_priview);
	}
	
	/**
	 * 数据初始
	 */
	public void initData(){
		sendMessage(2);
	}
	
	public void sendMessage(int what){
		showProgress();
		MyAsyncTask task = new MyAsyncTask();
		task.execute(what);
	}
	/**
	 * 取条件参数的字串
	 */
	public String getStr(String strs){
		String str="";
		if(strs.equals(">")||strs.equals("＞")){
			str="大于";
		}else if(strs.equals("<")||strs.equals("＜")){
			str="小于";
		}else if(strs.equals("<=")||strs.equals("＜＝")){
			str="小于等于";
		}else if(strs.equals(">=")||strs.equals("＞＝")){
			str="大于等于";
		}else if(strs.equals("=")||strs.equals("＝")){
			str="等于";
		}
		return str;
	}
	private void showProgress(){
		lProgress.setVisibility(View.VISIBLE);
	}
	private void hideProgress(){
		lProgress.setVisibility(View.GONE);
	}
	public class MyAsyncTask extends AsyncTask<Integer,Integer,Integer>{

		@Override
		protected Integer doInBackground(Integer... params) {
			if (isDestroy)
				return -1;
			// Value 1 does no work and is returned unchanged, so onPostExecute ignores it.
			if(params[0]==1){
				
			}else if(params[0]==2){
				// isMoney is copied as is and not recomputed here, so it holds whatever
				// AdvancedQuery.setisMoney last wrote.
				String[] Data1={AdvancedQuery.conditionData2[0],AdvancedQuery.conditionData2[1],AdvancedQuery.conditionData2[2]};
				String[] Data2={AdvancedQuery.conditionSymbolp[0],AdvancedQuery.conditionSymbolp[1],AdvancedQuery.conditionSymbolp[2]};
				String[] Data3={AdvancedQuery.conditionNumber[0],AdvancedQuery.conditionNumber[1],AdvancedQuery.conditionNumber[2]};
				boolean[] Data4={AdvancedQuery.isMoney[0],AdvancedQuery.isMoney[1],AdvancedQuery.isMoney[2]};
				Data = QuerySql.GetPurchase(Data1, Data2, Data3, Data4);
			}
			return params[0];
		}
		@Override
		protected void onPostExecute(Integer result){
			super.onPostExecute(result);
			// The progress overlay is hidden only for result 2, which is the only value initData
			// sends.
			if(result==2){
				hideProgress();//异步任务结束后将隐藏进度
				String titles=AdvancedQueryPriview.this.getIntent().getStringExtra("titleContent");
				Log.d("查询预览的title",titles);
				// The starting intent must supply titleContent; an empty value hides the title
				// area.
				if(!titles.equals("")){// 判断是否存在
					title.setTitleContent(titles);
					title_layout.setVisibility(View.VISIBLE);
				}else{
					title.setTitleContent("");
					title_layout.setVisibility(View.INVISIBLE);
				}
				advdList.setViewContent();
				// Passes true, the same flag AdvancedQuery uses after a conditional query.
				advdList.setListAdapter(Data,true);
			}
		}
	}

	public class _clicks implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.windowTop_back:
				finish();
				break;

			case R.id.advd_view_title_verify:
				// Result code 65 is what the starting screen receives on confirmation.
				setResult(65);//将处理结果传回去
				finish();
				break;
			}
		}

	}
	@Override
	protected void onDestroy() {
		// A task that reaches doInBackground after this returns -1 and skips the query.
		isDestroy=true;
		super.onDestroy();
	}
	
}
