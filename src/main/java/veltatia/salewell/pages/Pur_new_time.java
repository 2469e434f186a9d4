/*
 * Activity for picking a purchase date: tapping the time row shows a DatePickerDialog through the
 * nested DatePickerFragments. onDateSet writes the date as year年month月day日 into the static time
 * view and the public static Time field. Back and save both only finish the activity, leaving the
 * last pick in Time.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

/**
 * 采购时间
 * */
public class Pur_new_time extends Activity{

	private LinearLayout window_back;    //返回按钮
	private LinearLayout window_save;    //保存按钮
	/**
	 * Static so the static nested dialog fragment can reach these views.
	 */
	private static TextView window_title;    //标题
	private static TextView time;
	private LinearLayout ll;
	private DatePickerFragments newFragment = null;
	/**
	 * Stays null until a date is picked.
	 */
	public static String Time = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pur_new_time);
		initView();
	}



	// 初始化View
	private void initView() {
		time =(TextView)findViewById(R.id.pur_new_et_price); 
		ll =(LinearLayout)findViewById(R.id.pur_time_ll);
		ll.setClickable(true);
		//topWindow _init
		window_back = (LinearLayout)findViewById(R.id.pur_window_back);
		window_save = (LinearLayout)findViewById(R.id.pur_window_save);
		window_title = (TextView)findViewById(R.id.pur_window_title);
		window_title.setText("采购时间");
		window_back.setOnClickListener(new _clicks());
		window_save.setOnClickListener(new _clicks());
		ll.setOnClickListener(new _clicks());    //时间按钮添加监听
	}



	/**
	 * 窗口内按钮点击事件
	 */
	private class _clicks implements View.OnClickListener {
		@Override
		public void onClick(View v) {    
			if (v.getId()==R.id.pur_window_back) {//返回按钮 
				finish();
			}else if(v.getId()==R.id.pur_window_save){         //保存按钮
				finish();
			}else if(v.getId()==R.id.pur_time_ll){             //时间选择
				// Any dialog still showing is dismissed, and the same instance is then shown
				// again.
				if(newFragment != null){   //展示前先关闭
					newFragment.dismiss();
				}
				if(newFragment ==null){
					newFragment = new  DatePickerFragments();
				}
				newFragment.show(getFragmentManager(), "StartPicker");
			}
		}
	}



	/**
	 * 日期选择对话框
	 */
	public static class DatePickerFragments extends DialogFragment implements DatePickerDialog.OnDateSetListener {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The dialog opens on the current date.
			Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			return new DatePickerDialog(getActivity(), this, year, month, day);	    //返回时间选择控件
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {            
			// DatePicker months are zero-based, so March arrives as 2 and is shown as 3.
			month = month+1;	
			// The text is not zero-padded, so day 5 shows as 5, not 05.
			if(time  != null){   //展示到前界面
				String t = new StringBuilder().append(year).append("年").append("").append(month).append("月").append(day).append("日").toString();
				time.setText(t);
				Time = t;
			}
		}
	}
}
