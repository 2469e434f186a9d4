/*
 * Lets the user add or subtract points on a member card and returns the result to the opening
 * activity. onCreate binds the views, reads the "card" intent extra, shows the member's name and
 * current points from DT_MerchantMember, and shows a date from DT_IntegralWater. A TextWatcher
 * limits the score field to one sign or digit followed by text ValidData.validInt accepts, putting
 * back the last accepted text otherwise. Save calls Complete, which turns empty or sign-only input
 * into "0" and calls getCount. getCount sets the shared fields flags, flag, newNumber and counts
 * before Complete reads them, and on success the page finishes with result code 789.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Pattern;

import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.ValidData;
import veltatia.salewell.pages.lib.LSToast;

/**
 * 积分调整
 */
public class MemberScoreManage extends Activity {

	private  TextView tv_card;
	private TextView tv_name;
	private TextView tv_score;
	private TextView tv_data;
	private LSToast mToast;
	private Context mContext;
    private TextView window_title;
    private LinearLayout window_close;
    private LinearLayout window_save;
    private InputMethodManager imm;
	/**
	 * Caret position remembered before a rejected edit, used to place the caret after the accepted
	 * text is restored.
	 */
	private int selectionIndex = 1;
	private EditText et_score;
	/**
	 * True while the last edit was rejected; it stops the re-entrant callback caused by
	 * setText(lastScore) from overwriting selectionIndex.
	 */
	private boolean hasFalse = false;
	/**
	 * Most recent text the watcher accepted; rejected edits are rolled back to it.
	 */
	private String lastScore = "";
    private DatabaseHelper dh=null;
  
    private EditText tv_note;
    private Bundle bundle = null;
    private String cardNumber = null;
    private int previous = 0;
    /**
     * Current points parsed from mm_validscore when the member is loaded.
     */
    private int oldScore=0;
    private boolean fc = false;
    private boolean mm =false;
    /**
     * Resulting total: current points plus or minus the entered amount; returned as "update".
     */
    private int counts =0;
    /**
     * True when the entry is a subtraction.
     */
    private boolean flag = false;
    /**
     * Unsigned size of the adjustment, e.g. 30 for "-30".
     */
    private int newNumber = 0;
    /**
     * Set by getCount to whether verify accepted the text, so Complete can choose which tip to
     * show.
     */
    private boolean flags = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.member_score_manage);

		// Kept for onTouchEvent, which hides the keyboard on a touch outside the inputs.
		imm  = (InputMethodManager) MemberScoreManage.this.getSystemService(Context.INPUT_METHOD_SERVICE); 
		initView();
		// Must follow initView, which creates dh and binds tv_data.
		getData();
		
	}
	private void initView(){
		mContext = getApplicationContext();
		tv_note=(EditText) findViewById(R.id.member_score_ajust_note);
		tv_card=(TextView) findViewById(R.id.member_score_cardNum);
		tv_name=(TextView) findViewById(R.id.member_score_ajust_name);
		tv_score = (TextView) findViewById(R.id.member_score_ajust_score);
		tv_data = (TextView) findViewById(R.id.member_score_ajust_date);
		et_score = (EditText) findViewById(R.id.member_score_newScore);
		
		window_title = (TextView) findViewById(R.id.pur_window_title);
		window_title.setText("积分调整");
		window_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_xlarge));

		window_close = (LinearLayout) findViewById(R.id.pur_window_back);
		window_save = (LinearLayout) findViewById(R.id.pur_window_save);
		window_close.setClickable(true);
		window_save.setClickable(true);
		window_close.setOnClickListener(new BackSaveListener());
		window_save.setOnClickListener(new BackSaveListener());
		
	
		dh = new DatabaseHelper(getApplicationContext());
		// The opener has to supply the card number under "card"; getInfo fills tv_score, which
		// getCount later parses as the current points.
		bundle = getIntent().getExtras();
		cardNumber = bundle.getString("card");
		getInfo(cardNumber);
		
		tv_card.setText(cardNumber);
	
		addEdScoreTextChangedListener();
		
	}
	

	private void addEdScoreTextChangedListener(){
		et_score.addTextChangedListener(new TextWatcher() {
			 
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// A single character is kept only if it is a digit, "+" or "-": typing "a" clears
				// the field, while "5" becomes lastScore.
				if((""+s).length()==1){
					if(!Pattern.compile("^[0-9+-]$").matcher(""+s).matches()){
						hasFalse = false;
						selectionIndex = 0;
						 MemberScoreManage.this.et_score.setText("");
					}else{
						lastScore = ""+s;
						selectionIndex = MemberScoreManage.this.et_score.getSelectionStart();
					}
				}else if((""+s).length()>1){
					// When setText(lastScore) re-enters this method, hasFalse is still true, so
					// the caret saved before the rejection is not replaced.
					if(!hasFalse){
						selectionIndex = MemberScoreManage.this.et_score.getSelectionStart();
					}
					if(!ValidData.validInt(""+s)){
						hasFalse = true;
						// The rejected text is replaced by the last accepted text, and the caret
						// moves one place left of where it was, or to 1 if it was at 0, but never
						// past the end of the restored text.
						MemberScoreManage.this.et_score.setText(lastScore);
						// Example: with "12" accepted, typing "a" at the end gives "12a" and a
						// saved caret of 3; "12" is restored and the caret goes to min(2, 2) = 2.
						int restoredLength = MemberScoreManage.this.et_score.length();
						if(selectionIndex==0)
						{
							 MemberScoreManage.this.et_score.setSelection(Math.min(1, restoredLength));
						}else{
							MemberScoreManage.this.et_score.setSelection(Math.min(selectionIndex-1, restoredLength));
						}
					}else{
						hasFalse = false;
						lastScore = ""+s;
					}
				}
			      Log.e("Selection",""+selectionIndex);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
	

	

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(event.getAction()==MotionEvent.ACTION_DOWN){
			// 有焦点时，隐藏虚拟键盘
			if(getCurrentFocus() !=null && getCurrentFocus().getWindowToken() != null){
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.onTouchEvent(event);
	}


	// 获取积分流水的日期
	public void getData() {
		// One row per merchant is returned, and each row overwrites the label, so the last row's
		// iw_addtime is shown, cut to its first 11 characters.
		String sql = "SELECT * FROM DT_IntegralWater GROUP BY iw_merchantid ";
		Cursor cursor = dh.Select(sql);
		while (cursor.moveToNext()) {
			if (cursor.getColumnIndex("iw_addtime") != -1) {
				tv_data.setText(cursor.getString(cursor.getColumnIndex("iw_addtime")).substring(0, 11));
			}
		}
		if (cursor != null) {
			cursor.close();
		}
	}
	private void getInfo(String card) {
		// 转义单引号，避免拼接SQL时被注入
		String safeCard = card == null ? null : card.replace("'", "''");
		// A null card is concatenated as the text null, so the query then matches mm_cardno
		// 'null'.
		String sql = "select  * from DT_MerchantMember where mm_cardno= '" + safeCard + "' "
				+ " ";
		Cursor cursor = dh.Select(sql);
		parseCursor(cursor);
	}

	private void parseCursor(Cursor cursor) {
		String name = null;
	    String score = null;
	   
		// If several members share the card number, the last row's name and points are shown;
		// mm_validscore must parse as an int for Integer.valueOf.
		while (cursor.moveToNext()) {
			if (cursor.getColumnIndex("mm_member") != -1) {
				name = cursor.getString(cursor.getColumnIndex("mm_member"));
			}
			
	      if (cursor.getColumnIndex("mm_validscore") != -1) {
				score = cursor.getString(cursor.getColumnIndex("mm_validscore"));
                oldScore = Integer.valueOf(score);
                Log.d("之前积分", ""+oldScore);
			}
	     
		}
		if (cursor != null) {
			cursor.close();
		}

		tv_name.setText(""+name);
		tv_score.setText(""+score);
		
	}

	/**
	 * 关闭软键盘
	 */
	private void closeShoftInputMode(){

		// Hides the keyboard on the UI thread, and only when a view has focus and the input method
		// is active.
		MemberScoreManage.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				InputMethodManager inputMethodManager =
						(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				if(getCurrentFocus()  instanceof View && inputMethodManager.isActive()){
					inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
	}
      public void Complete(){
    	 
    	  // An empty field or a lone sign becomes "0", so getCount adds nothing and the total
    	  // stays as it was.
    	  if(et_score.getText().toString().length()==0){
    		  et_score.setText("0");
    	  }else if(et_score.getText().toString().length()==1&&(et_score.getText().toString().equals("+")||et_score.getText().toString().equals("-"))){
    		  et_score.setText("0");
    	  }
    		
    	  closeShoftInputMode();
    	
    		Log.e("P","保存積分");
    	   // getCount runs first because it sets flags: a second sign gives flags false and the
    	   // format tip, while a valid entry that would go below zero leaves flags true and shows
    	   // the subtraction tip.
    	   if(getCount()&& flags==true){
    		   Intent data = new Intent();
    		   data.putExtra("newNumber", newNumber);
    		   data.putExtra("flag", flag);
    		   data.putExtra("note", tv_note.getText().toString());
    		   data.putExtra("update", counts);
    		   // Result code 789 carries the unsigned amount, whether it was subtracted, the note,
    		   // and the new total under "update".
    		   MemberScoreManage.this.setResult(789, data);
    		   MemberScoreManage.this.finish();
    		   
    	   }else if(flags==false){
    		   showTips("请输入正确的积分格式!");
    	   }else {
    		   showTips("相减后，积分不能小于0");
    	   }
    	   
      }
      /**
       * Returns false when a sign character appears more than once, e.g. "--5" has indexOf 0 and
       * lastIndexOf 1; "+" is checked only when there is no "-".
       */
      public boolean verify(){
    	 int  i , j;
    	  if(et_score.getText().toString().contains("-")){
    		     i = et_score.getText().toString().indexOf("-");
    		  Log.d("iiii-", ""+i);
    		     j = et_score.getText().toString().lastIndexOf("-");
    		  Log.d("jjjj-", ""+j);
    		  return j == i ;
    	  }else if(et_score.getText().toString().contains("+")){
    		     i = et_score.getText().toString().indexOf("+");
    		  Log.d("iiii+", ""+i);
    		     j = et_score.getText().toString().lastIndexOf("+");
    		  Log.d("jjjj+", ""+j);
    		  return j == i ;
    	  }else{
    		  return true;
    	  }
    	 
      }
      /**
       * Example with 100 current points: "-30" gives newNumber 30, counts 70 and flag true; "25"
       * gives counts 125; "-150" gives counts -50 and returns false with flags still true.
       */
      public boolean getCount(){
      
    	 if(verify()){
    		 flags = true;
    		 int s =   Integer.valueOf(tv_score.getText().toString().trim());
    		  Log.d("现有11", ""+s);
    		  Log.d("修改11", ""+newNumber);
    		 
    	      if(et_score.getText().toString().contains("-")){
    	    	  String ss = et_score.getText().toString();
    	    	  // The first character is taken as the sign and dropped before parsing.
    	    	  newNumber =Integer.valueOf(ss.substring(1, ss.length())) ;
    	        counts =  s - newNumber ;
    		      flag = true;
    	        
    	      }else if(et_score.getText().toString().contains("+")){
    	    	 flag = false;
    	       String ss = et_score.getText().toString();
    	       newNumber =Integer.valueOf(ss.substring(1, ss.length())) ;
    	         counts =   newNumber + s ;
    	     
    	      }else{
    	    	  newNumber = Integer.valueOf(et_score.getText().toString());
    	    	 flag = false;
    	         counts =  newNumber + s ;
    	      }
    	      if(counts>=0){
    	    	  
    	    	  return true;
    	      }else{
    	    	  
    	    	  return false;
    	      }
    	 }else{
    		flags = false;
    	 }
    	return false;
    	
      }
	private void showTips(String mesg){
		mToast = new LSToast(this,mesg,Toast.LENGTH_SHORT);
		return;
	}

	private class BackSaveListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Back closes without setting a result, so the opener gets no 789 data.
			if(v.getId()==R.id.pur_window_back){

				MemberScoreManage.this.finish();

			}else if(v.getId()==R.id.pur_window_save){
                 Complete();
				
			}
		}
	}
}
