/*
 * Converts saved query templates between a JSON text form and the shared condition arrays in
 * AdvancedQuery. setPackJson writes one template as a time stamp plus three condition objects, the
 * first of which also carries the template name under content. getContent turns a set of such
 * strings into sorted "content,time" lines. getAdvancedData copies the conditions of the template
 * whose time matches back into AdvancedQuery's static arrays.
 */
package veltatia.salewell.pages.lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import veltatia.salewell.pages.AdvancedQuery;
import veltatia.salewell.pages.CustomComparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvancedPackJson {
	private String item;

	
	/**
	 * Builds the text by concatenation, so every array must have at least three elements. esc
	 * escapes each string value, while time and the termIsMoney flags are written as quoted
	 * strings such as "true". The result is also kept in item.
	 */
	public String setPackJson(String content, String[] term,
			String[] termName, String[] termSymbol, String[] termNumber,
			boolean[] termIsMoney, long time) {

			item = "{\"time\":\"" + time + "\"," + "\"jsons\":"
			+ "[{\"content\":\"" +esc(content)+"\"," +"\"term\":\""+esc(term[0])+"\",\"termName\":\""+esc(termName[0])+"\",\"termSymbol\":\""+
			esc(termSymbol[0])+"\",\"termNumber\":\""+esc(termNumber[0])+"\",\"termIsMoney\":\""+termIsMoney[0]+"\"},{\"term\":\""
			+esc(term[1])+"\",\"termName\":\""+esc(termName[1])+"\",\"termSymbol\":\""+
			esc(termSymbol[1])+"\",\"termNumber\":\""+esc(termNumber[1])+"\",\"termIsMoney\":\""+termIsMoney[1]+"\"},{\"term\":\""
			+esc(term[2])+"\",\"termName\":\""+esc(termName[2])+"\",\"termSymbol\":\""+esc(termSymbol[2])+
			"\",\"termNumber\":\""+esc(termNumber[2])+"\",\"termIsMoney\":\""+termIsMoney[2]+"\"}]" + "}";

		return item;
	}

	/**
	 * JSONObject.quote wraps its result in double quotes, which the substring drops to leave only
	 * the escaped body; String.valueOf turns a null argument into the text null.
	 */
	private static String esc(String s) {
		String q = JSONObject.quote(String.valueOf(s));
		return q.substring(1, q.length() - 1);
	}
	
	/**
	 * Entries that fail to parse are logged and skipped. The first array element's content is
	 * joined to time with a comma, so content A with time 12345 gives "A,12345".
	 */
	public List<String> getContent(Set<String> set){
		List<String> list = new ArrayList<String>();
		Iterator<String> it = set.iterator();
		while (it.hasNext()) {
			try {
				String str = it.next().toString().trim();
				JSONObject json = new JSONObject(str);
				String time = json.getString("time");				
				JSONArray jsons = new JSONArray(json.getString("jsons"));
				String content = jsons.getJSONObject(0).getString("content");
				String contents = content+","+time;	
				list.add(contents);
				Log.d("list", list.toString());
			}catch (JSONException e) {
				e.printStackTrace();
			}
		}Collections.sort(list, new CustomComparator());
		return list;
	}
	
	/**
	 * Visits every entry and does not stop at the first match. Only entries whose time equals
	 * position are copied into AdvancedQuery, one array slot per condition object.
	 */
	public void  getAdvancedData(Set<String> set, long position){
		Iterator<String> it = set.iterator();
		
		for(int j = 0; j < set.size(); j++){
				try {
					String str = it.next().toString().trim();
					JSONObject json = new JSONObject(str);
					String time = json.getString("time");
					long modelTime = Long.valueOf(time);
					if (modelTime == position) {
						JSONArray jsons = new JSONArray(json.getString("jsons"));
                       for (int i = 0; i < jsons.length(); i++) {

							// Clears the slot before it is filled from the element.
							setInitData(i);
							JSONObject obj = jsons.getJSONObject(i);
							AdvancedQuery.conditionData[i] = obj.getString("term");
							AdvancedQuery.conditionNumber[i] = obj.getString("termNumber");
							AdvancedQuery.conditionData2[i] = obj.getString("termName");
							AdvancedQuery.conditionSymbolp[i] = obj.getString("termSymbol");
							// termIsMoney was written as a quoted string, which org.json's
							// getBoolean accepts as a boolean.
							AdvancedQuery.isMoney[i] = obj.getBoolean("termIsMoney");
							
						}
                     
					} 
				} catch (JSONException e) {
					e.printStackTrace();
				}					
			}	
		
	}
	
	/**
	 * Resets text slots to empty and isMoney to false; conditionNumber is left to the caller.
	 */
	private void setInitData(int position){
		AdvancedQuery.conditionData[position] = "";
		AdvancedQuery.conditionData2[position] = "";
		AdvancedQuery.conditionSymbolp[position] = "";
		AdvancedQuery.isMoney[position] = false;
	}
	
	 
}
