/*
 * Receives callbacks from the Tencent XG push SDK and acts only on pass-through text messages.
 * Registration and notification-click results are just logged, and the other callbacks do nothing.
 * The JSON custom content of a text message is parsed in savePushMessage. Type 3000261 opens the
 * shift view. Other messages are filtered by refresh time, ids and known titles, then merged into
 * one local push-message row per type on a background thread. A logout tip window may open when
 * type 30001231 targets the logged-in user.
 */
package veltatia.salewell.xinge;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import java.util.List;

import veltatia.salewell.inc.PushMessageInc;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.DatabaseManager;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.ValidData;
import veltatia.salewell.pages.LogoutTipsWindow;
import veltatia.salewell.pages.ShiftsView;
import veltatia.salewell.pages.lib.NewsService;
import veltatia.salewell.pages.lib.PreferenceValues;
import veltatia.salewell.pages.sql.PushMessage;
import veltatia.salewell.pages.sql.Shift;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义接收消息Receiver
 * 
 */
public class XinGeReceiver extends XGPushBaseReceiver {
	/**
	 * Tag for every log line here; all of them are written at error level.
	 */
	public static final String LogTag = "XinGeReceiver";
	
	@Override
	public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message) {
		Log.e(LogTag, "onRegisterResult arg1 = " + errorCode);
		Log.e(LogTag, "onRegisterResult arg2 = " + message);
	}

	@Override
	public void onSetTagResult(Context context, int errorCode, String tagName) {
	}

	@Override
	public void onDeleteTagResult(Context context, int errorCode, String tagName) {
	}

	@Override
	public void onTextMessage(Context context, XGPushTextMessage message) {
		String txt = message.toString();
		Log.e(LogTag, "onTextMessage text = " + txt);
		String customContent = message.getCustomContent();	//获取透传内容
		// Only the custom content is parsed and stored; the message text itself is only logged.
		savePushMessage(context, customContent);
	}

	@Override
	public void onNotifactionClickedResult(Context context, XGPushClickedResult message) {
		Log.e(LogTag, "onNotifactionClickedResult arg1 = " + message);
	}

	@Override
	public void onNotifactionShowedResult(Context context,
			XGPushShowedResult message) {
	}

	@Override
	public void onUnregisterResult(Context arg0, int arg1) {
		
	}
	
	//保存推送消息
	private void savePushMessage(Context context,String text){
		// These zero defaults remain when an id is not a valid integer, so the positivity check
		// later drops the message.
		int merchantid = 0, storeid = 0, msgTypeId = 0;
		double count = 0;
		String freshtime = "0000-00-00 00:00:00";
		
		// Any JSONException drops the message with nothing stored, for example text that is not
		// JSON or a missing MERCHANTID, STOREID, MSGTYPEID, OPER or NUMBER.
		try {
			JSONObject jsonObj = new JSONObject(text);
			String strMerchantid = jsonObj.getString("MERCHANTID");
			String strStoreid = jsonObj.getString("STOREID");
			String strMsgTypeId = jsonObj.getString("MSGTYPEID");
			// The result is discarded, but the call still makes a message without OPER throw and
			// be dropped.
			jsonObj.getString("OPER");
			
			// Integer.valueOf runs only when ValidData.validInt accepts the string, so a bad value
			// keeps the zero default instead of throwing.
			if(ValidData.validInt(strMerchantid + "")){
				merchantid = Integer.valueOf(strMerchantid + "");
			}
			
			if(ValidData.validInt(strStoreid + "")){
				storeid = Integer.valueOf(strStoreid + "");
			}
			
			if(ValidData.validInt(strMsgTypeId + "")){
				msgTypeId = Integer.valueOf(strMsgTypeId + "");
			}
			
			// NUMBER is required; the value -1 is a flag that insertOrUpdateDb treats as keeping
			// the configured title without a count.
			count = jsonObj.getDouble("NUMBER");
			
			// FRESHTIME is optional; when it is absent, the placeholder time set above is kept.
			if(jsonObj.has("FRESHTIME"))
				freshtime = jsonObj.getString("FRESHTIME");
			
			//接班
			if(msgTypeId == 3000261){
				// Messages of type 3000261 are never stored; they open the hand-over view.
				openShiftViewWindow(context, merchantid, storeid, jsonObj.getString("OPER"), jsonObj.optString("DEVICEID"), jsonObj.optString("USER"));
				return;
			}
			
			// A message whose freshtime equals this stored all-table refresh time is skipped; the
			// check runs only when both values are non-null and non-empty.
			String allTableFreshTime = PreferenceValues.getAllTableFreshtime(context);
			
			// 与全表刷新时间相同的消息不再处理
			if(freshtime != null && !freshtime.equals("") && allTableFreshTime != null && !allTableFreshTime.equals("") && Function.compareTime(allTableFreshTime, freshtime) == 0){
				return;
			}
			
			// Only messages with positive ids and a type present in PushMessageInc.MSG_TITLE are
			// stored; for example, storeid 0 drops the message.
			if(merchantid <= 0 || storeid <= 0 || msgTypeId <= 0 || !PushMessageInc.MSG_TITLE.containsKey("" + msgTypeId))
				return;
			
			// The write runs asynchronously, so the logout check below does not wait for it.
			insertOrUpdateDb(context, merchantid, storeid, msgTypeId, count,freshtime);
			
			// The logout window opens only when merchant, store and USER all match the login; a
			// missing USER becomes an empty string that must equal the login user.
			if(UserAuth.validLogin()){
				Bundle loginInfo = UserAuth.getLoginInfo();
				int loginMerchantid = loginInfo.getInt("merchantid");
				int loginStoreid = loginInfo.getInt("storeid");
				String loginUser = loginInfo.getString("user");
				
				String validUser = "";
				if(jsonObj.has("USER"))
					validUser = jsonObj.getString("USER");
				
				if(loginMerchantid == merchantid && loginStoreid == storeid && msgTypeId == 30001231 && loginUser.equals(validUser)){	//清账撤账
					openLogutWindow(context);
				}	
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	//插入或更新数据
	private void insertOrUpdateDb(final Context context,final int merchantid,final int storeid,final int msgTypeId,final double count,final String freshtime){
		// The query and the write run on a new thread rather than the receiver's calling thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				double newCount = count;
				DatabaseHelper dh = DatabaseManager.getInstance(context);
				List<ContentValues> message = PushMessage.queryByTypeid(dh.getDb(), msgTypeId);
				// A null query result writes nothing; the helper is closed here.
				if(message == null){
					colseDh(dh);
				} else {
			
					String msgtitle = "";
					// No existing row for this type, so a new row is built and inserted.
					if(message.size() <= 0){
						ContentValues cv = PushMessage.getInsertColumn();
						
						//如果消息数量标志为-1，则表示用后台配置的数据不修改消息数量
						if(newCount == -1){
							// With the -1 flag, the title is looked up by the negated type id; for
							// example, type 7 uses key -7.
							msgtitle = PushMessageInc.getTitle(msgTypeId * -1);
						} else {
							if(msgTypeId == 30001231){	//清账撤账
								// The '*' in the configured title is replaced by the formatted
								// count.
								msgtitle = PushMessageInc.getTitle(3000123).replace("*", "" + Function.getFormatAmount(newCount));
							} else {
								msgtitle = PushMessageInc.getTitle(msgTypeId).replace("*", "" + Function.getFormatAmount(newCount));
							}
						}
						
						cv.put("pm_merchantid", merchantid);
						cv.put("pm_storeid", storeid);
						if(msgTypeId == 30001231){	//onderby需要根据撤账和清账排序，所以撤账的msgTypeId存成清账的msgTypeId，方便排序
							cv.put("pm_msgtypeid", 3000123);
						} else {
							cv.put("pm_msgtypeid", msgTypeId);
						}
						cv.put("pm_msgtitle", msgtitle);
						cv.put("pm_count", newCount);
						cv.put("pm_valid", PushMessage.VALUE_VALID_YES);
						// The add time comes from Function.getDateTime(0, null).
						cv.put("pm_addtime", Function.getDateTime(0, null));
						cv.put("pm_freshtime", freshtime);
						Boolean insertRs = PushMessage.insert(dh.getDb(), cv);
						cv.clear();
						// The NewsService reset flag is set only when the insert succeeds.
						if(insertRs){
							NewsService.setResetCount(true);
						}
						
					} else {
						// An update touches only the title, count, valid and freshtime columns of
						// the existing row.
						ContentValues cv = new ContentValues();
						
						if(count != -1 && message.get(0).getAsInteger("pm_valid") == PushMessage.VALUE_VALID_YES){	//valid 为1表示推送消息，为0则肯定是在点击消息提示后已经把消息读取了，这时候不用新的count加上原来的count ,也就说推送过来的count可以直接作为新的数据，因为新推送的那一条是肯定读了的了
							// For example, a valid stored row with count 3 and a push with NUMBER
							// 2 gives 5; if the stored row is invalid, the result stays 2.
							newCount += message.get(0).getAsDouble("pm_count");
						}
						
						//如果消息数量标志为-1，则表示用后台配置的数据不修改消息数量
						if(newCount == -1){
							msgtitle = PushMessageInc.getTitle(msgTypeId * -1);
						} else {
							if(msgTypeId == 30001231){	//清账撤账
								msgtitle = PushMessageInc.getTitle(3000123).replace("*", "" + Function.getFormatAmount(newCount));
							} else {
								msgtitle = PushMessageInc.getTitle(msgTypeId).replace("*", "" + Function.getFormatAmount(newCount));
							}
						}
						cv.put("pm_msgtitle", msgtitle);
						cv.put("pm_count", newCount);
						
						if(message.get(0).getAsInteger("pm_valid") != PushMessage.VALUE_VALID_YES){	//如果之前是无效则需要把valid和freshtime都更新，否则只更新freshtime
							cv.put("pm_valid", PushMessage.VALUE_VALID_YES);
							cv.put("pm_freshtime", freshtime);
						} else {
							// Keeps the earlier of the stored and incoming freshtime, as chosen by
							// Function.getMinTime.
							cv.put("pm_freshtime", Function.getMinTime(message.get(0).getAsString("pm_freshtime"), freshtime));
						}
						
						Boolean updateRs = false;
						if(msgTypeId == 30001231){	//onderby需要根据撤账和清账排序，所以撤账的msgTypeId存成清账的msgTypeId，方便排序
							updateRs = PushMessage.updateByTypeId(dh.getDb(), cv, 3000123);
						} else {
							updateRs = PushMessage.updateByTypeId(dh.getDb(), cv, msgTypeId);
						}
						cv.clear();
						// The NewsService reset flag is set only when the update succeeds.
						if(updateRs){
							NewsService.setResetCount(true);
						}
					}
				}
				
				// The helper is closed after either branch has finished.
				colseDh(dh);
			}
		}).start();
	}
	
	private void openLogutWindow(Context context){
		Intent it = new Intent(context, LogoutTipsWindow.class);
		// Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(it);
	}
	
	//打开接班窗口
	private void openShiftViewWindow(Context context,int merchantid,int storeid,String oper,String deviceid,String nextShiftOn){
		Intent it = new Intent(context, ShiftsView.class);
		// OPER was read with getString, while DEVICEID and USER come from optString and are empty
		// strings when absent.
		it.putExtra("veltatia.salewell.pages.ShiftsView.PARAMS_TYPE", Shift.VALUE_TYPE_VIEW);
		it.putExtra("veltatia.salewell.pages.ShiftsView.PARAMS_MERCHANTID", merchantid);
		it.putExtra("veltatia.salewell.pages.ShiftsView.PARAMS_STOREID", storeid);
		it.putExtra("veltatia.salewell.pages.ShiftsView.PARAMS_OPER", oper);
		it.putExtra("veltatia.salewell.pages.ShiftsView.PARAMS_DEVICEID", deviceid);
		it.putExtra("veltatia.salewell.pages.ShiftsView.PARAMS_NEXTONUSER", nextShiftOn);
		
		// setFlags replaces any earlier flags; CLEAR_TOP brings an existing ShiftsView to the
		// front and clears the activities above it.
		it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(it);
	}
	
	private void colseDh(DatabaseHelper dh){
		// Closing goes through DatabaseManager.dbDestory.
		DatabaseManager.dbDestory();
	}
}
