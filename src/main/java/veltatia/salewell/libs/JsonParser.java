/*
 * Turns a server reply into a Bundle with an int state and a String mesg. An empty, null or
 * non-JSON reply keeps state 0 and mesg "".
 */
package veltatia.salewell.libs;

import android.os.Bundle;

import org.json.JSONObject;

public class JsonParser {
	/**
	 * 解析 {"state":int,"mesg":...}：state默认0，mesg默认""，对象和数组保留为JSON文本
	 */
	public static Bundle parseHttpRes(String res) {
		Bundle b = new Bundle();
		b.putInt("state", 0);
		b.putString("mesg", "");
		try {
			JSONObject o = new JSONObject(res);
			b.putInt("state", o.optInt("state", 0));
			b.putString("mesg", o.optString("mesg", ""));
		} catch (Exception e) {
			// 空或非JSON的内容按失败处理
		}
		return b;
	}
}
