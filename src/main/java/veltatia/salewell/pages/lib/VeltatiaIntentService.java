/*
 * Background worker that asks the server to send a payment verification code for the logged-in
 * user and reports the outcome through a local broadcast. It drops intents with any other action.
 * It builds a signed GET URL from the store id, merchant id and user mobile, and fetches it on the
 * service's worker thread. It then broadcasts the state and message under the same action string
 * it was started with.
 */
package veltatia.salewell.pages.lib;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import veltatia.salewell.inc.Ini;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.HttpConnect;
import veltatia.salewell.libs.JsonParser;

public class VeltatiaIntentService extends IntentService {
	public VeltatiaIntentService() {
		super("VeltatiaIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) { 
		// Only the code-request action is handled; any other intent is dropped and no reply is
		// broadcast.
		if(!intent.getAction().equals("veltatia.salewell.pages.LeshuaSetting.GET_CODE_ACTION")){return ;}//如果不是系统需要的广播
		final String act = "sendPayValidCode";
		Bundle data = UserAuth.getLoginInfo();
		Map<String,Object> p = new HashMap<String, Object>();
		// Missing store and merchant ids default to 0.
		p.put("storeid", data.getInt("storeid",0));
		p.put("merchantid", data.getInt("merchantid",0));
		p.put("mobile",data.getString("user"));
		// The sign is computed over the same map that is serialised into the query string, so both
		// use identical parameters before p is cleared.
		String psign = Function.getSign(act, p);
		String urlStr = Function.getHttpGetUrl(act, Function.getP(p), psign);
		logE("VeltatiaIntentService", "urlStr = "+urlStr);
		p.clear();
		String [] result = HttpConnect.httpClientGet(urlStr);
		logE("VeltatiaIntentService", "result = "+Arrays.toString(result));
		Intent intentResult = new Intent("veltatia.salewell.pages.LeshuaSetting.GET_CODE_ACTION");
		// The response is used only when result[0] parses to 1 and the body is non-empty;
		// otherwise status 0 and an empty message are broadcast.
		if(Integer.valueOf(result[0])==1 && result[1].length()>0){
			Bundle res = JsonParser.parseHttpRes(result[1]);
			intentResult.putExtra("veltatia.salewell.pages.LeshuaSetting.GET_CODE_STATUS", res.getInt("state"));
			intentResult.putExtra("veltatia.salewell.pages.LeshuaSetting.CODE_VALUE", res.getString("mesg"));
			res.clear();
	    }else{
			intentResult.putExtra("veltatia.salewell.pages.LeshuaSetting.GET_CODE_STATUS", 0);
			intentResult.putExtra("veltatia.salewell.pages.LeshuaSetting.CODE_VALUE", "");
	    }
		// A local broadcast reaches only receivers registered in this app for this action.
		LocalBroadcastManager.getInstance(VeltatiaIntentService.this).sendBroadcast(intentResult);
	}

	/**
	 * Log.在上线的时候就不会打印出来
	 */
	private void logE(String tag,String log){
		// Logging happens only when Ini.isTest is true.
		if(Ini.isTest){
			Log.e(tag, log);
		}
	}
}
