/*
 * Lets a user either start a shift or close the open one, depending on the int extra "action": 1
 * starts a shift and any other value, including a missing extra, closes one. onCreate binds the
 * views and posts a delayed message. The handler then starts an AsyncTask whose background step,
 * queryValue, reads the local database into mDanban, or into mShift and mUpdate. onPostExecute
 * fills the views from whichever map was set. The submit button, after a confirmation prompt,
 * either inserts the new shift row or updates the open row by id. The handler, the background
 * task, the listeners and the view-filling methods check isDestroy so they do nothing once
 * onDestroy has run.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.List;

import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.DoubleMethod;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.ValidData;
import veltatia.salewell.pages.lib.LSToast;
import veltatia.salewell.pages.lib.Loading;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.sql.ProductSellOrder;
import veltatia.salewell.pages.sql.Shift;

import org.json.JSONException;
import org.json.JSONObject;

public class TackOver extends Activity implements WindowFrameTop.OnWindowFrameTopActionListener {
	
	/**
	 * Value of mAction that selects start-shift mode; every other value is handled as close-shift
	 * mode.
	 */
	public static final int _DANG_BAN = 1;
	
	/**
	 * Job key passed to asyncTask.execute and echoed back in the result bundle as "what".
	 */
	private static final int ASYNCTASK_KEY_QUERYDATA = 0x0;
	/**
	 * Message code used with mDelay to trigger the query.
	 */
	private static final int DELAYRUN_WHAT_QUERYDATA = 0x0;
	/**
	 * Milliseconds to wait after onCreate before the query task starts.
	 */
	private static final int DELAYRUN_TIME_DEFAULT = 500;
	
	private TextView vTitel;
	private TextView vWish;
	private TextView vBanci;
	private TextView vOper;
	private TextView vJihao;
	private EditText vDanbanFee;
	private TextView vPaidFee;
	private TextView vBankFee;
	private TextView vTicketNum;
	private TextView vScoreFee;
	private TextView vShiftFee;
	private TextView vCashFee;
	private TextView vDiscFee;
	private TextView vDangbanTime;
	private TextView vShiftTime;
	private TextView vOnTime;
	private Button vSubmit;
	
	/**
	 * Start-shift row template from Shift.getStartShiftContentValues; dangbanSubmit adds
	 * sf_currmount and then inserts it.
	 */
	private ContentValues mDanban;
	/**
	 * Display-only summary built by queryValue in close mode; its keys are the ones initJiaoBan
	 * reads.
	 */
	private ContentValues mShift;
	/**
	 * Column values written to the open shift row by shiftSubmit.
	 */
	private ContentValues mUpdate;
	private int mAction = 0;
	/**
	 * Row id of the open shift, set by queryValue; shiftSubmit refuses to update while it is 0.
	 */
	private int id = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shifts);
		
		// Without extras mAction stays 0, so the screen opens in close-shift mode.
		if(this.getIntent().getExtras() != null){
			Bundle bundle = this.getIntent().getExtras();
			if(bundle.containsKey("action")){
				mAction = bundle.getInt("action");
			}
		}
		
		initView();
		// The database query is not run here but posted through mDelay and run 500 ms later.
		setQueryDataDelayMessage();
	}
	
	/**
	 * 加載對象
	 */
	private void initView(){
		vWish = (TextView)findViewById(R.id.shifts_shift);
		vBanci = (TextView)findViewById(R.id.pici);
		vOper = (TextView)findViewById(R.id.operation);
		vJihao = (TextView)findViewById(R.id.jihao);
		vDanbanFee = (EditText)findViewById(R.id.money);
		vPaidFee = (TextView)findViewById(R.id.shishou);
		vBankFee = (TextView)findViewById(R.id.card);
		vTicketNum = (TextView)findViewById(R.id.piaoshu);
		vScoreFee = (TextView)findViewById(R.id.sendmoney);
		vShiftFee = (TextView)findViewById(R.id.jiaobanchash);
		vCashFee = (TextView)findViewById(R.id.cash);
		vDiscFee = (TextView)findViewById(R.id.zekou);
		vDangbanTime = (TextView)findViewById(R.id.dangbantime);
		vShiftTime = (TextView)findViewById(R.id.jiaobantime);
		vOnTime = (TextView)findViewById(R.id.leiji);
		vTitel = (TextView)findViewById(R.id.windowTop_center);
		vSubmit = (Button)findViewById(R.id.tvsure);
	}
	
	/**
	 * 移除指定的延遲操作
	 * @param what
	 */
	private void removeDelayMessage(int what){
		// Does nothing when the handler is null or no message with this code is pending.
		if(mDelay != null && mDelay.hasMessages(what)){
			mDelay.removeMessages(what);
		}
	}
	/**
	 * 移除查詢本地資料延時操作
	 */
	private void removeQueryDataDelayMessage(){
		removeDelayMessage(DELAYRUN_WHAT_QUERYDATA);
	}
	
	/**
	 * 實際延遲操作
	 * @param what			操作id
	 * @param delay_time	延遲時間
	 */
	private void setDelayMessage(int what,int delay_time){
		if(mDelay!=null){
			// Removing any pending copy first keeps at most one query queued, so a repeated call
			// restarts the 500 ms wait.
			removeDelayMessage(what);
			mDelay.sendEmptyMessageDelayed(what, delay_time);
		}
	}
	/**
	 * 延遲設置 查詢本地資料
	 */
	private void setQueryDataDelayMessage(){
		setDelayMessage(DELAYRUN_WHAT_QUERYDATA,DELAYRUN_TIME_DEFAULT);
	}
	/**
	 * 延时执行队列
	 */
	Handler mDelay = new Handler(){
		@Override
		public void handleMessage(Message msg){
			// Messages that arrive after onDestroy are ignored.
			if(!isDestroy){
				switch(msg.what){
				case DELAYRUN_WHAT_QUERYDATA://查詢本地資料
				{
					// A new task object is made for each run because an AsyncTask instance can be
					// executed only once.
					new asyncTask().execute(ASYNCTASK_KEY_QUERYDATA);
				}
				break;
				}
			}
		}
	};
	
	/**
	 * Runs queryValue off the UI thread and then fills the views on the UI thread; the bundle's
	 * "what" entry tells onPostExecute which job finished.
	 */
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle> {
		
		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("result", true);
			if(!isDestroy){
				switch(params[0]){
					case ASYNCTASK_KEY_QUERYDATA:
					{
						bundle.putInt("what", ASYNCTASK_KEY_QUERYDATA);
						// In start mode queryValue posts its own field update through
						// runOnUiThread; in close mode it only fills the maps.
						queryValue();
					}
					break;
				}
			}
			return bundle;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// 任意线程してUIスレッドのonProgressUpdate()メソッドを呼び出し
		}
		@Override
		protected void onPostExecute(Bundle res) {
			// UIスレッドのメソッドが安全に呼び出せる。doInBackgroundの処理後
			// 更新処理
			if(!isDestroy){
				removeLoading();
				// -1 matches no case, which happens when the background step skipped the job
				// because the activity was already destroyed.
				int what = -1;
				if(res.containsKey("what")){
					what = res.getInt("what");
				}
				switch(what){
				case ASYNCTASK_KEY_QUERYDATA:
					{
						// Only start mode makes the opening amount editable and focused;
						// initJiaoBan has made it non-focusable in close mode.
						if(mAction == _DANG_BAN){
							initDangBan();
							vDanbanFee.setOnClickListener(new btnListener());
							vDanbanFee.setFocusable(true);
							vDanbanFee.setFocusableInTouchMode(true);
							vDanbanFee.requestFocus();
						}else{
							initJiaoBan();
						}
						
						// In close mode mShift stays null when no open shift row exists, so this
						// prompt's only button closes the screen with result false.
						if((mDanban == null || mDanban.size() <= 0) &&
							(mShift == null || mShift.size() <= 0)){
							
							new Prompt(vSubmit.getContext(),vSubmit)
							.setSureButton(
								getResources().getString(R.string.confirm),
								new View.OnClickListener(){
									@Override
									public void onClick(View v) {
										setActionResult(false);
									}
								}
							)
							.setText("您还没有开始当班，不需要交班。")
							.show();
						}
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Shared by the amount field and the submit button and told apart by view id.
	 */
	private class btnListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if(!isDestroy){
				if(v.getId() == R.id.money){
					// Trims the text and selects all of it, so the next keystroke replaces the
					// whole amount.
					vDanbanFee.setText(vDanbanFee.getText().toString().trim());
					Selection.selectAll(vDanbanFee.getText());
				}else{
					// Every submit first shows a confirmation; the close button passes a null
					// listener and writes nothing.
					if(mAction == _DANG_BAN){
						new Prompt(v.getContext(),vSubmit)
						.setSureButton(
							getResources().getString(R.string.confirm),
							new View.OnClickListener(){
								@Override
								public void onClick(View v) {
									dangbanSubmit();
								}
							}
						)
						.setCloseButton(
							getResources().getString(R.string.close),
							null
						)
						.setText(getResources().getString(R.string.tackover_confirm_danban))
						.show();
					}else{
						new Prompt(v.getContext(),vSubmit)
						.setSureButton(
							getResources().getString(R.string.confirm),
							new View.OnClickListener(){
								@Override
								public void onClick(View v) {
									shiftSubmit();
								}
							}
						)
						.setCloseButton(
							getResources().getString(R.string.close),
							null
						)
						.setText(getResources().getString(R.string.tackover_confirm_shift))
						.show();
					}
				}
			}
		}
	}
	
	/**
	 * Returns a new helper on each call; every caller passes it to dbDestory when done.
	 */
	private DatabaseHelper getDh(){
		return new DatabaseHelper(this);
	}
	
	private void dbDestory(DatabaseHelper dh){
		dh.getDb().close();
		dh.close();
	}
	
	private void showTips(String mesg){
		new LSToast(this, mesg, Toast.LENGTH_SHORT);
	}
	
	/**
	 * Fills the views from mDanban in start mode and does nothing when mDanban is empty.
	 */
	private void initDangBan(){
		if(!isDestroy){
			if(mDanban != null && mDanban.size() > 0){
				setOnTipsShow();
				vTitel.setText(getResources().getString(R.string.tackover_title_on));
				vSubmit.setText(getResources().getString(R.string.tackover_qrdb));
				vBanci.setText(""+mDanban.getAsString("sf_shiftno"));
				// Concatenating with "" turns a null value into the text "null", which is why that
				// text is mapped back to empty.
				String oper = (""+mDanban.getAsString("sf_operuser")).trim();
				if("null".equals(oper)){
					oper = "";
				}
				// Names longer than 7 characters show only the part after the first 7; a
				// 10-character value shows its last 3.
				vOper.setText(new StringBuilder().append(oper.length()>7?oper.substring(7):oper).toString());
				vJihao.setText(""+mDanban.getAsString("sf_machine"));
				vPaidFee.setText("0.00");
				vBankFee.setText(new DecimalFormat("0.00").format(mDanban.getAsDouble("sf_bankamount")));
				vTicketNum.setText(""+mDanban.getAsInteger("sf_invoice"));
				vScoreFee.setText(new DecimalFormat("0.00").format(mDanban.getAsDouble("sf_giftamount")));
				vShiftFee.setText(new DecimalFormat("0.00").format(mDanban.getAsDouble("sf_allamount")));
				vCashFee.setText(new DecimalFormat("0.00").format(mDanban.getAsDouble("sf_cashamount")));
				vDiscFee.setText(new DecimalFormat("0.00").format(mDanban.getAsDouble("sf_disamount")));
				vDangbanTime.setText(""+mDanban.getAsString("sf_curtime"));
				// End time and duration stay blank because the shift has only started.
				vShiftTime.setText("");//present
				vOnTime.setText("");//present
				vSubmit.setOnClickListener(new btnListener());
			}
		}
	}
	
	/**
	 * Fills the views from the mShift summary in close mode; the opening amount field becomes
	 * read-only.
	 */
	private void initJiaoBan(){
		if(!isDestroy){
			if(mShift != null && mShift.size() > 0){
				vDanbanFee.setFocusable(false);
				setOnTipsHide();
				vBanci.setText(""+mShift.getAsString("banci"));
				String oper = mShift.getAsString("oper");
				if(oper == null){ oper = ""; }
				vOper.setText(new StringBuilder().append(oper.length()>7?oper.substring(7):oper).toString());
				vJihao.setText(""+mShift.getAsString("jihao"));
				vDanbanFee.setText(new DecimalFormat("0.00").format(mShift.getAsDouble("danbanfee")));
				vPaidFee.setText(new DecimalFormat("0.00").format(mShift.getAsDouble("truefee")));
				// The bank figure shown adds the scan total; bankfee 30.00 with scan 20.00
				// displays 50.00.
				vBankFee.setText(new DecimalFormat("0.00").format(DoubleMethod.add(mShift.getAsDouble("bankfee").doubleValue(), mShift.getAsDouble("scan").doubleValue())));
				vTicketNum.setText(""+mShift.getAsInteger("invoice"));
				vScoreFee.setText(new DecimalFormat("0.00").format(mShift.getAsDouble("giftfee")));
				vShiftFee.setText(new DecimalFormat("0.00").format(mShift.getAsDouble("shiftfee")));
				vCashFee.setText(new DecimalFormat("0.00").format(mShift.getAsDouble("cashfee")));
				vDiscFee.setText(new DecimalFormat("0.00").format(mShift.getAsDouble("discfee")));
				vDangbanTime.setText(""+mShift.getAsString("dangbantime"));
				vShiftTime.setText(""+mShift.getAsString("jiaobantime"));
				vOnTime.setText(""+mShift.getAsString("leiji"));
				vSubmit.setOnClickListener(new btnListener());
			}
		}
	}
	
	/**
	 * Runs on the background thread. In start mode it loads the new-row template and pre-fills the
	 * previous shift's total as the opening amount. In close mode it totals the orders since the
	 * open shift began and builds mUpdate and mShift.
	 */
	private void queryValue(){
		if(mAction == _DANG_BAN){
			mDanban = Shift.getStartShiftContentValues();
			
			final double prevAmount = getPrevAllmount();
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					vDanbanFee.setText(""+ new DecimalFormat("0.00").format(prevAmount));
					Selection.selectAll(vDanbanFee.getText());
				}
			
			});
		}else{
			DatabaseHelper dh = getDh();
			List<ContentValues> shift = Shift.shiftQuery(dh.getDb());
			if(shift.size() > 0){
				// Only the first row returned by Shift.shiftQuery is treated as the open shift.
				id = shift.get(0).getAsInteger("sf_id");
				mUpdate = Shift.getEndShiftContentValues();
				String start = shift.get(0).getAsString("sf_curtime");
				String end = Function.getDateTime(0,null);
				List<ContentValues> detail = ProductSellOrder.shiftAaccountQuery(dh.getDb(),start,end);
				// The database is closed before the totals are computed; the order rows are
				// already in the detail list.
				dbDestory(dh);
				
				// The ticket count is the number of orders in the window.
				int invoice = detail.size();
				double totalfee = 0;
				double paidfee = 0;
				double truefee = 0;
				double bankfee = 0;
				double giftfee = 0;
				double fraction = 0;
				double scan = 0;
				for(ContentValues c : detail){
					totalfee = DoubleMethod.add(totalfee, c.getAsDouble("so_sellprice"));
					paidfee = DoubleMethod.add(paidfee, c.getAsDouble("so_paidprice"));
					truefee = DoubleMethod.add(truefee, c.getAsDouble("so_totalprice"));
					// Pay types 6 and 7 add their total price to scan; they then reach the
					// continue below, because they are neither 3 nor 5.
					if(c.getAsInteger("so_paytype") == 6 || c.getAsInteger("so_paytype") == 7){
						scan = DoubleMethod.add(scan, c.getAsDouble("so_totalprice"));
					}
					fraction = DoubleMethod.add(fraction, c.getAsDouble("so_fraction"));
					// Pay types other than 3 and 5 add nothing else, except type 4 with a memo,
					// which adds the memo's bankfee and scorefee.
					if(c.getAsInteger("so_paytype") != 3 && c.getAsInteger("so_paytype") != 5){
						if(c.getAsInteger("so_paytype") == 4 && c.getAsString("so_memo") != null && c.getAsString("so_memo").length() > 0){
							try {
								// The memo holds JSON members without braces; a memo of
								// "bankfee":12.5 is parsed as {"bankfee":12.5}. A memo that fails
								// to parse is logged and adds nothing.
								JSONObject cc = new JSONObject("{"+c.getAsString("so_memo").trim()+"}");
								bankfee = DoubleMethod.add(bankfee, cc.has("bankfee")?cc.getDouble("bankfee"):0);
								giftfee = DoubleMethod.add(giftfee, cc.has("scorefee")?cc.getDouble("scorefee"):0);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						continue;
					}
					// For pay types 3 and 5 only the memo's bankfee is added.
					if(c.getAsString("so_memo") != null && c.getAsString("so_memo").length() > 0){
						try {
							JSONObject cc = new JSONObject("{"+c.getAsString("so_memo").trim()+"}");
							bankfee = DoubleMethod.add(bankfee, cc.has("bankfee")?cc.getDouble("bankfee"):0);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				if(detail != null && detail.size() > 0){
					detail.clear();
				}
				//(truefee - giftfee) - 销售总额(扣除积分)
				double shiftfee = DoubleMethod.sub(truefee, giftfee);
				//shiftfee - bankfee - scan - 现金收入
				double cashfee = DoubleMethod.sub(DoubleMethod.sub(shiftfee, bankfee), scan);
				//(totalfee - truefee - fraction) - 折扣金额
				double discfee = DoubleMethod.sub(DoubleMethod.sub(totalfee, truefee),fraction);
				//paidfeed - truefee - 抹零
				double fracfee  = DoubleMethod.sub(paidfee, truefee);
				
				// The fraction is folded into giftfee only after cashfee is computed, so cashfee
				// uses the points amount without it.
				giftfee = DoubleMethod.add(giftfee, fraction);
				// The received amount takes shiftfee before the opening amount is added; with 90
				// and an opening amount of 50, received shows 90 and the stored total is 140.
				truefee = shiftfee;
				
				// Each figure is rounded to two decimals by formatting it with "0.00" and parsing
				// the text back.
				truefee =  Double.valueOf(new DecimalFormat("0.00").format(truefee));
				bankfee =  Double.valueOf(new DecimalFormat("0.00").format(bankfee));
				giftfee =  Double.valueOf(new DecimalFormat("0.00").format(giftfee));
				shiftfee += shift.get(0).getAsDouble("sf_currmount");
				shiftfee = Double.valueOf(new DecimalFormat("0.00").format(shiftfee));
				cashfee =  Double.valueOf(new DecimalFormat("0.00").format(cashfee));
				discfee =  Double.valueOf(new DecimalFormat("0.00").format(discfee));
				totalfee = Double.valueOf(new DecimalFormat("0.00").format(totalfee));
				fracfee =  Double.valueOf(new DecimalFormat("0.00").format(fracfee));
				
				mUpdate.put("sf_invoice", invoice);
				mUpdate.put("sf_giftamount", giftfee);
				mUpdate.put("sf_bankamount", bankfee);
				mUpdate.put("sf_cashamount", cashfee);
				mUpdate.put("sf_disamount", discfee);
				mUpdate.put("sf_allamount", shiftfee);
				// The returned parts are used as days, hours and minutes; {1,2,30} gives 1天2小时30分
				// and {0,2,30} gives 2小时30分.
				int[] i = Function.getTimeBetween(shift.get(0).getAsString("sf_curtime"), mUpdate.getAsString("sf_shifttime"));
				String t = new StringBuilder().append(i[1]).append("小时").append(i[2]).append("分").toString();
				if(i[0] > 0){
					t = new StringBuilder().append(i[0]).append("天").append(t).toString();
				}
				// A new summary map is built on each close-mode query, holding both the raw shift
				// fields and the computed totals.
				mShift = new ContentValues();
				mShift.put("banci", shift.get(0).getAsString("sf_shiftno"));
				mShift.put("oper", shift.get(0).getAsString("sf_operuser"));
				mShift.put("jihao", shift.get(0).getAsString("sf_machine"));
				mShift.put("danbanfee", shift.get(0).getAsDouble("sf_currmount").doubleValue());
				mShift.put("invoice", invoice);
				mShift.put("truefee", truefee);
				mShift.put("bankfee", bankfee);
				mShift.put("giftfee", giftfee);
				mShift.put("shiftfee", shiftfee);
				mShift.put("cashfee", cashfee);
				mShift.put("discfee", discfee);
				mShift.put("totalfee", totalfee);
				mShift.put("fracfee", fracfee);
				mShift.put("dangbantime", shift.get(0).getAsString("sf_curtime"));
				mShift.put("jiaobantime", mUpdate.getAsString("sf_shifttime"));
				mShift.put("leiji", t);
				mShift.put("scan", scan);
			}else{
				// With no open shift, mShift and mUpdate stay unset and id stays 0.
				dbDestory(dh);
			}
		}
	}
	
	/**
	 * Returns the first row's sf_allamount from Shift.queryPrev, or 0 when there is no row or the
	 * column is missing.
	 */
	private double getPrevAllmount(){
		DatabaseHelper dh = getDh();
		List<ContentValues> prevShift = Shift.queryPrev(dh.getDb());
		dbDestory(dh);
		double amount = 0D;
		if(prevShift.size() > 0){
			amount = prevShift.get(0).containsKey("sf_allamount")?prevShift.get(0).getAsDouble("sf_allamount"):0D;
			prevShift.clear();
		}
		return amount;
	}
	
	private void setOnTipsShow(){
		vWish.setVisibility(View.VISIBLE);
	}
	
	private void setOnTipsHide(){
		vWish.setVisibility(View.INVISIBLE);
	}
	
	private void dangbanSubmit(){
		String dangbanFee = vDanbanFee.getText().toString().trim();
		// Invalid input shows a tip and writes nothing.
		if(!ValidData.validPrice(""+dangbanFee)){
			showTips(getResources().getString(R.string.tackover_error_dangbanfee));
		}else{
			mDanban.put("sf_currmount", Double.valueOf(dangbanFee));
			
			DatabaseHelper dh = getDh();
			if(Shift.insert(dh.getDb(), mDanban)){
				dbDestory(dh);
				// On success the caller gets RESULT_OK with result true.
				setActionResult(true);
			}else{
				dbDestory(dh);
				showTips(""+getResources().getString(R.string.tackover_danban_fail));
			}
		}
	}
	
	private void shiftSubmit(){
		// Needs the update values and the row id from queryValue. On success it logs the user out
		// and finishes without setting a result; every other path shows the failure tip.
		if(mUpdate != null && mUpdate.size() > 0 && id > 0){
			DatabaseHelper dh = getDh();
			if(Shift.updateById(dh.getDb(), mUpdate, id)){
				dbDestory(dh);
				UserAuth.loginOut(this);
				finish();
				return;
			}else{
				dbDestory(dh);
			}
		}
		showTips(getResources().getString(R.string.tackover_shift_fail));
	}
	
	@Override
	public void onBackClick() {
		
	}

	@Override
	public void onCloseClick() {//close button click
		setActionResult(false);
	}

	@Override
	public void onConfirmClick() {
		
		
	}

	private Loading mLoading = null;
	
	/**
	 * 删除加載层
	 */
	private void removeLoading(){
		// Dismisses the loading layer if one is set and clears the reference so it is not
		// dismissed twice.
		if(mLoading instanceof Loading ){
			mLoading.dismiss();
			mLoading = null;
		}
	}
	@Override
	public void onFinishClick() {
		
		
	}
	/**
	 * acitvity結果返回
	 */
	private void setActionResult(Boolean state){
		Intent intent = new Intent();
		intent.putExtra("result", state);
		setResult(RESULT_OK, intent);
		finish();
        this.overridePendingTransition(0,R.anim.goout_right);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
        switch (keyCode) {
	        case KeyEvent.KEYCODE_BACK:
	      		// The back key is consumed, so the screen is left only through the close button or
	      		// a submit.
	      		result = true;
	      		break;
	        default:
	            result = super.onKeyDown(keyCode, event);
	            break;
        }
        return result;
    }
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Set in onDestroy and checked by the handler, the task and the listeners so nothing updates a
	 * destroyed screen.
	 */
	private Boolean isDestroy = false;
	
	private void destroy_2() {
		// The pending query message is dropped first so no new task starts; a task already running
		// stops at its isDestroy checks.
		removeQueryDataDelayMessage();
		
		isDestroy = true;
		if(mDanban != null && mDanban.size() > 0){
			mDanban.clear();
		}
		if(mShift != null && mShift.size() > 0){
			mShift.clear();
		}
		if(mUpdate != null && mUpdate.size() > 0){
			mUpdate.clear();
		}
		id = 0;
	}

	@Override
	protected void onDestroy() {
		destroy_2();
		super.onDestroy();
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch-down that no view consumed hides the soft keyboard; "input_method" is the input
		// method service name and 2 is InputMethodManager.HIDE_NOT_ALWAYS.
		if(event.getAction() == MotionEvent.ACTION_DOWN && getCurrentFocus() != null) {
			if (getCurrentFocus().getWindowToken() != null) {
			      InputMethodManager imm = (InputMethodManager)getSystemService("input_method");
			      imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 2);
			}
	    }
		return super.onTouchEvent(event);
	}
}
