/*
 * A birthday picker activity. Tapping the date row opens a date dialog that writes the picked date
 * into a static label and the static Time string. Save returns that string as extra "time" with
 * result code 5, and back finishes without a result.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

public class MemberBirthTime extends Activity {
	/**
	 * time and Time are static so the static DatePickerFragments can write the picked date. Time
	 * is cleared when the view is set up, and the views are released when the activity is destroyed.
	 */
	private static TextView time;
	public static String Time = "";
	private LinearLayout ll;
	private DatePickerFragments newFragment = null;
	private LinearLayout window_back;
	private LinearLayout window_save;
	private static TextView window_title;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.memberbirthtime);
		initView();
	}

	@Override
	protected void onDestroy() {
		// Each field is cleared only if it still belongs to this instance, so a newer instance
		// that already replaced the static views keeps them.
		if(time != null && time.getContext() == this){
			time = null;
		}
		if(window_title != null && window_title.getContext() == this){
			window_title = null;
		}
		super.onDestroy();
	}

	private void initView(){
		time = (TextView)findViewById(R.id.pur_new_et_price);
		// Cleared on each setup so Save cannot return a date picked in an earlier instance.
		Time = "";
		ll = (LinearLayout)findViewById(R.id.pur_time_ll);
		ll.setClickable(true);
		window_back = (LinearLayout)findViewById(R.id.pur_window_back);
		window_save = (LinearLayout)findViewById(R.id.pur_window_save);
		window_title = (TextView)findViewById(R.id.pur_window_title);
		window_title.setText("会员生日");
		window_back.setOnClickListener(new _clicks());
		window_save.setOnClickListener(new _clicks());
		ll.setOnClickListener(new _clicks());

	}



	private class _clicks implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			if(v.getId()==R.id.pur_window_back){
				MemberBirthTime.this.finish();
			}else if(v.getId()==R.id.pur_window_save){
				// Time is "" until a date is picked, so the length check makes Save do nothing
				// before then; a formatted date is always longer than 5 characters.
				if(Time!=null&&Time.length()>5){
					Intent mIntent = new Intent();
					mIntent.putExtra("time", Time);
					MemberBirthTime.this.setResult(5, mIntent);
					MemberBirthTime.this.finish();
				}
			}else if (v.getId()==R.id.pur_time_ll){
				// A visible dialog is dismissed before the same fragment instance is shown again,
				// so repeated taps do not stack dialogs.
				if(newFragment != null){
					newFragment.dismiss();
				}
				if(newFragment == null){
					newFragment = new DatePickerFragments();
				}
				newFragment.show(getFragmentManager(), "StartPicker");
			}
		}
	}





	public static class DatePickerFragments extends DialogFragment implements
	DatePickerDialog.OnDateSetListener {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The dialog opens on today's date.
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// DatePicker months are 0-based, so month 0 becomes 1. Single-digit months and days
			// get a leading zero, so month 0 prints as "01" and day 5 as "05".
			int m = month+1;
			// Skipped when the activity is already destroyed and the label has been released.
			if(time!=null){
				String t = year+"年"+((m)<10?"0":"")+(m)+"月"+(day<10?"0":"")+day+"日";
				time.setText(t);
				Time = t;
			}
		}
	}

}
