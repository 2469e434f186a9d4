/*
 * Keeps the logged-in user's advanced-query state in one SharedPreferences file and moves it to
 * and from AdvancedQuery's static arrays and its BUNDLE_DATA bundle. Saved templates, the JSON
 * strings built by setPackJson, live together as one string set under SetData, while the last
 * query sits under keys prefixed with the user name. SetShreadprefrece writes both;
 * GetShreadprefrece reads the last query back and resolves its template time through
 * getModelPosition, GetShreadModel and getSetModel. The read methods report data only after
 * SetShreadprefrece has committed the flag key.
 */
package veltatia.salewell.pages.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.pages.AdvancedQuery;
import veltatia.salewell.pages.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvancedShread extends AdvancedPackJson {
	private Context context = null;
	/**
	 * 程序安装目录
	 */
	private final String DATA_URL = "/data/data/";
	/**
	 * 旧的SharedPreferences文件，构造时删除
	 */
	private String SHARED_MAIN_XML = "veltatia.salewell.advanced_shreadprefrece.xml";
	/**
	 * 保存
	 */
	private  String new_SHARED ="veltatia.salewell.advanced_new";
	/**
	 * 自定义模块中所有的设定值
	 */
	private Set<String> set = new TreeSet<String>();

	/**
	 * 保存
	 */
	private SharedPreferences mySharedPreferences;
	/**
	 * Deletes the older preferences XML from the app's shared_prefs directory under /data/data,
	 * then opens the current file in mode 0, the private mode.
	 */
	public AdvancedShread(Context context)
	{
		this.context = context;
		File file = new File(DATA_URL + context.getPackageName().toString()
				+ "/shared_prefs", SHARED_MAIN_XML);
		if (file.exists()) {
			file.delete();
		}
		mySharedPreferences = context.getSharedPreferences(new_SHARED,
				0);
	}
	/**
	 * 修改自定义模块内容
	 * @param set 保存所有的模板内容
	 * @param position 原模板的time
	 * @param Json 更新的内容
	 * @return
	 */
	public boolean updataCustom(Set<String> set, long position, String Json) {
		// Returns true only when an entry whose time equals position was found and removed from
		// the given set. The loop stops at the first match; entries that fail to parse are logged
		// and skipped.
		boolean boo =false;
		if(set != null){
			Iterator<String> it = set.iterator();
			for(int j = 0; j < set.size(); j++){
			 try {
				String str = it.next().toString().trim();
				JSONObject json = new JSONObject(str);	
				String time = json.getString("time");
				long modelTime = Long.valueOf(time);
				if (modelTime == position) {
					boo = set.remove(str);
						if(boo){
						SharedPreferences.Editor editor = mySharedPreferences.edit();
							// The key is removed and committed before the changed set is put back,
							// so the put is written as a new value rather than compared with a set
							// the preferences may already hold. The stored result is the caller's
							// set with Json in place of the old entry.
							editor.remove("SetData");
								editor.commit();
							    set.add(Json);
								editor.putStringSet("SetData", set);							
						        editor.commit();
					}
					
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
				
				
		}
		}
		
		return boo;
		
	}
	/**
	 * 删除自定义模块
	 * @param sets 保存所有的模板内容
	 * @param position 模板的time
	 * @return
	 */
	public boolean removeCustom(Set<String> sets, long position) {
		// Same lookup as updataCustom, but it stops only after a successful removal. Removal uses
		// the trimmed text, so an entry stored with surrounding whitespace is not removed and the
		// search goes on.
		boolean boo =false;
			if(sets != null){
				Iterator<String> it = sets.iterator();				
				for(int i = 0; i < sets.size(); i++){
					String str = it.next().toString().trim();
					try {
						JSONObject json = new JSONObject(str);
						String time = json.getString("time");
						long modelTime = Long.valueOf(time);
						if (modelTime == position) {					
							boolean flag = sets.remove(str);
							if (flag) {
								boo = flag;
								SharedPreferences.Editor editor = mySharedPreferences.edit();
								editor.remove("SetData");
								editor.commit();
								editor.putStringSet("SetData", sets);							
								editor.commit();
								break;
							}				
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}					
				}
				
			}
			return boo;
		}
	/**
	 * 清空自定义模块及默认模块的设定数据
	 * @param user
	 * @return
	 */
	public boolean removeCustomAll(String user) {
		// SetData is one key shared by all users and is cleared for everyone, while only this
		// user's module keys are dropped. ModuleContent is then reset to the find_templateone
		// string resource. Returns the commit result.
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		//删除自定义模块
		editor.remove("SetData");
		//删除默认模块
		editor.remove(user+"isDefault");
		editor.remove(user+"modulePosition");		
		editor.remove(user+"CustomModelFlag");
		editor.remove(user+"ModuleContent");
		editor.putString(user+"ModuleContent",  context.getResources().getString(R.string.find_templateone));
		return editor.commit();

	}
	
	public boolean removeIsModule(String user){
		// Sets isDelect, which GetShreadprefrece turns into the isDelectQuery bundle entry, and
		// drops the user's saved module keys. Returns the commit result.
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		//如果是删除，判断保存最后的状态。
		editor.putBoolean(user+"isDelect", true);
		//清空最后保存的模块
		editor.remove(user+"ModuleContent");
		editor.remove(user+"moduleCotent");
		editor.remove(user+"isModule");

		return editor.commit();
	}
	
	public boolean SetShreadprefrece(String content,  String json, boolean isModule, String ModuleContent, 
			long modulePosition,boolean isDefault){
		   		                         
		SharedPreferences.Editor editor = mySharedPreferences.edit(); // 获取编辑器
		editor.putBoolean("flag", true);
		// The user name prefixes every per-user key. Storing it under its own name is what
		// GetShreadprefrece and GetShreadModel test for.
		String user = UserAuth.getLoginInfo().getString("user");
		editor.putString(user, user);
		//查找内容
		editor.putString(user+"content", content);
		//自定义模块
		if(mySharedPreferences.getBoolean("flag", false)){
			 set = new TreeSet<String>(mySharedPreferences.getStringSet("SetData", set));
		} 
		//查询数据
		if(!json.equals("")){
			set.add(json);
			editor.putStringSet("SetData", set);
		}

        // Saving reopens the query, so the deleted marker is dropped from the preferences and from
        // BUNDLE_DATA; any exception here is only logged.
        try {
        //重新打开查询 isDelectCustom
        editor.remove(user+"isDelect");
        if(AdvancedQuery.BUNDLE_DATA.containsKey("isDelectQuery")){
        	AdvancedQuery.BUNDLE_DATA.remove("isDelectQuery");
        }
            Log.d("删除isDelectQuery", "------>>>>");
            
        } catch (Exception e) {
                 Log.d("这是出错。删除isDelectQuery", "------>>>>");
        }
		editor.putBoolean(user+"isModule", isModule);
		editor.putString(user+"ModuleContent", ModuleContent);
		editor.putLong(user+"modulePosition", modulePosition);
		editor.putBoolean(user+"isDefault", isDefault);
		// Condition names and values use keys numbered 1 to 3, whereas symbols use 0 to 2.
		// GetShreadprefrece relies on this same mix when it builds contentOne to contentThree.
		editor.putString(user+"1conditionData2", AdvancedQuery.conditionData2[0]);
		editor.putString(user+"2conditionData2", AdvancedQuery.conditionData2[1]);	
		editor.putString(user+"3conditionData2", AdvancedQuery.conditionData2[2]);
		editor.putString(user+"1conditionData", AdvancedQuery.conditionData[0]);
		editor.putString(user+"2conditionData", AdvancedQuery.conditionData[1]);
		editor.putString(user+"3conditionData", AdvancedQuery.conditionData[2]);
		// Each operator is saved as its Chinese word, so ">=" becomes "大于等于", and an empty symbol
		// is saved as empty text. A symbol outside these six leaves the stored key unchanged.
		// Entries must be non-null, since equals is called on them.
		for(int i= 0; i<AdvancedQuery.conditionSymbolp.length;i++){
			if(AdvancedQuery.conditionSymbolp[i].equals(">"))
			{
				editor.putString(user+i+"conditionSymbolp", "大于");
			}else if (AdvancedQuery.conditionSymbolp[i].equals(">="))
			{
				editor.putString(user+i+"conditionSymbolp", "大于等于");
			}else if (AdvancedQuery.conditionSymbolp[i].equals("<="))
			{
				editor.putString(user+i+"conditionSymbolp", "小于等于");
			}else if (AdvancedQuery.conditionSymbolp[i].equals("<"))
			{
				editor.putString(user+i+"conditionSymbolp", "小于");
			}else if (AdvancedQuery.conditionSymbolp[i].equals(""))
			{
				editor.putString(user+i+"conditionSymbolp", "");
			}else if (AdvancedQuery.conditionSymbolp[i].equals("="))
			{
				editor.putString(user+i+"conditionSymbolp", "等于");
			}
		}
		
		
		editor.putString(user+"1conditionNumber", AdvancedQuery.conditionNumber[0]);
		editor.putString(user+"2conditionNumber", AdvancedQuery.conditionNumber[1]);
		editor.putString(user+"3conditionNumber", AdvancedQuery.conditionNumber[2]);
		editor.commit(); // 提交数据存入xml文件
        return true;
	}

   public boolean GetShreadModel(){
	   boolean boo = false;
	   String name = UserAuth.getLoginInfo().getString("user");
	   // True only when flag is set, the user's name key is stored and SetData holds at least one
	   // template. The string comparison below holds for any non-null name.
	   if(mySharedPreferences.getBoolean("flag", false)){
		   if(mySharedPreferences.getString(name+"", null)!=null){
				String user_name = mySharedPreferences.getString(name, null);
				if(user_name.equals(""+user_name)){
					//设置自定义模块的内容
					Set<String> set = new TreeSet<String>();
					Set<String> sets = new TreeSet<String>();
					sets = mySharedPreferences.getStringSet("SetData", set);
					if(!sets.isEmpty()){
						if(sets.size() > 0){
							boo = true;
						}
					}
					}
					}
				}
	   return boo;
   }
   //获取自定义模块的json数据
   public Set<String> getSetModel(){
	    // Returns the stored SetData, or an empty TreeSet when the key is absent.
	    Set<String> set = new TreeSet<String>();
	    Set<String> sets = new TreeSet<String>();
		sets = mySharedPreferences.getStringSet("SetData", set);  
		return sets;
   }
   //获取模块的time
   public long getModelPosition(String moduleContent, long modulePosition){
	      // A position above zero is returned unchanged. Otherwise the "content,time" lines are
	      // searched for the first whose text before the first comma equals moduleContent. With an
	      // entry "A,12345", moduleContent "A" and position -100, the result is 12345; with no
	      // match, -100 comes back.
	      if(modulePosition <= 0){
		      if(GetShreadModel()){
				Set<String> sets = getSetModel();
				List<String> list = getContent(sets);
				if (list.size() >=0) {
					if (list != null) {
						for (int i = 0; i < list.size(); i++) {
							String content = list.get(i).substring(0,
									list.get(i).indexOf(","));
							if (content.equals(moduleContent)) {
								String position = list.get(i).substring(
										list.get(i).indexOf(",") + 1,
										list.get(i).length());
								return modulePosition = Long.valueOf(position);
							}
						}
					}
					return modulePosition;
				}
	      }
		      
	   }
	return modulePosition;
}

	public boolean GetShreadprefrece() {
		boolean boo = false;
        String user = UserAuth.getLoginInfo().getString("user");
        // Returns true as soon as flag and the user key are present. It then copies the saved
        // query into AdvancedQuery's arrays and BUNDLE_DATA.
        if(mySharedPreferences.getBoolean("flag", false)){
        	if(mySharedPreferences.getString(user+"", null)!=null){   
        		boo = true;;
        		String user_name = mySharedPreferences.getString(user, null);
        		if(user_name.equals(""+user_name)){
        			//用于查找
        			AdvancedQuery.conditionData2[0]= mySharedPreferences.getString(user+"1conditionData2", "");
        			AdvancedQuery.conditionData2[1]= mySharedPreferences.getString(user+"2conditionData2", "");	
        			AdvancedQuery.conditionData2[2]= mySharedPreferences.getString(user+"3conditionData2", "");
        			/**
        			 * 获取参数的值
        			 */
        			AdvancedQuery.conditionData[0]= mySharedPreferences.getString(user+"1conditionData", "");
        			AdvancedQuery.conditionData[1]= mySharedPreferences.getString(user+"2conditionData", "");
        			AdvancedQuery.conditionData[2]= mySharedPreferences.getString(user+"3conditionData", "");
        			                                                                      
        			//判断是否是删除参数
        			boolean isDelect = mySharedPreferences.getBoolean(user+"isDelect", false);
        			// Only a true isDelect is copied, so an isDelectQuery entry already in the
        			// bundle is not cleared here.
        			if(isDelect == true){
        				AdvancedQuery.BUNDLE_DATA.putBoolean("isDelectQuery", isDelect);
        			}
                    //传模块内容，模块名字的位置。
        			String ModuleContent = mySharedPreferences.getString
        					(user+"ModuleContent", "");
        			AdvancedQuery.BUNDLE_DATA.putString("module", ModuleContent);
        			AdvancedQuery.BUNDLE_DATA.putBoolean("isModule", mySharedPreferences.getBoolean(user+"isModule", false));
        			// -100 marks a missing position. When a module name is saved, getModelPosition
        			// replaces any value at or below zero with that template's time.
        			long position = mySharedPreferences.getLong
        					(user+"modulePosition", -100);
        			if(!ModuleContent.equals(""))
        				{
        				position = getModelPosition(ModuleContent, position);
        				}
        			AdvancedQuery.BUNDLE_DATA.putLong("modulePosition", position);
        			// An isDefault already in the bundle is kept; otherwise the stored value is
        			// used, defaulting to true.
        			if(!AdvancedQuery.BUNDLE_DATA.containsKey("isDefault")){
        			AdvancedQuery.BUNDLE_DATA.putBoolean("isDefault", mySharedPreferences
        					.getBoolean(user+"isDefault", true));
        			}
        			
        			//获取比较大小中的运算符号
        			for(int i= 0; i<AdvancedQuery.conditionSymbolp.length;i++){                           
        				// Maps the stored words back to operators. An empty or unknown word leaves
        				// the array entry as it was.
        				if(mySharedPreferences.getString(user+i+"conditionSymbolp", "").equals("大于")){
        					AdvancedQuery.conditionSymbolp[i] =  ">";
        				}else if (mySharedPreferences.getString(user+i+"conditionSymbolp", "").equals("小于")){
        					AdvancedQuery.conditionSymbolp[i] =  "<";
        				}else if(mySharedPreferences.getString(user+i+"conditionSymbolp", "").equals("小于等于"))
        				{
        					AdvancedQuery.conditionSymbolp[i] =  "<=";
        				}else if (mySharedPreferences.getString(user+i+"conditionSymbolp", "").equals("大于等于"))
        				{
        					AdvancedQuery.conditionSymbolp[i] =  ">=";
        				}else if (mySharedPreferences.getString(user+i+"conditionSymbolp", "").equals("等于"))
        				{
        					AdvancedQuery.conditionSymbolp[i] =  "=";
        				}
        			}
        			//获取数值
        			AdvancedQuery.conditionNumber[0]= mySharedPreferences.getString(user+"1conditionNumber", "");
        			AdvancedQuery.conditionNumber[1]= mySharedPreferences.getString(user+"2conditionNumber", "");
        			AdvancedQuery.conditionNumber[2]= mySharedPreferences.getString(user+"3conditionNumber", "");
        			
        			
        			//获取传值
        			String contentOne = mySharedPreferences.getString(user+"1conditionData", "")
        					+mySharedPreferences.getString(user+"0conditionSymbolp", "");
        			String contentTwo = mySharedPreferences.getString(user+"2conditionData", "")
        					+mySharedPreferences.getString(user+"1conditionSymbolp", "");
        			String contentThree = mySharedPreferences.getString(user+"3conditionData", "")
        					+mySharedPreferences.getString(user+"2conditionSymbolp", "");
        			// Each content string joins a condition name with the stored operator word, so
        			// name X with "大于" gives "X大于". The second and third strings get a "  且"
        			// prefix only when they are non-empty.
        			AdvancedQuery.BUNDLE_DATA.putString("contentOne", contentOne);
        			if(!contentTwo.equals("")){
        				AdvancedQuery.BUNDLE_DATA.putString("contentTwo", "  且"+ contentTwo);
        			}else{
        				AdvancedQuery.BUNDLE_DATA.putString("contentTwo", contentTwo);
        			}if(!contentThree.equals("")){
        				AdvancedQuery.BUNDLE_DATA.putString("contentThree", "  且"+contentThree);
        			}else{
        				AdvancedQuery.BUNDLE_DATA.putString("contentThree", contentThree);
        			}
        			AdvancedQuery.BUNDLE_DATA.putString("content", mySharedPreferences.getString(user+"content", ""));
        			
        			AdvancedQuery.BUNDLE_DATA.putString("contentOneNumber", mySharedPreferences.getString(user+"1conditionNumber", ""));
        			AdvancedQuery.BUNDLE_DATA.putString("contentTwoNumber", mySharedPreferences.getString(user+"2conditionNumber", ""));
        			AdvancedQuery.BUNDLE_DATA.putString("contentThreeNumber", mySharedPreferences.getString(user+"3conditionNumber", ""));
        		}
        	
        	}
        }
        return boo;
	}
	/**
	 * 判断此设定将要保存的模块名字的内容存不存在过。
	 * @param module
	 * @return
	 */
	public boolean isModuleContent(String module){
		// True if any stored template's first element has content equal to module. Unparseable
		// entries are logged and skipped; with no saved templates the answer is false.
		if(GetShreadModel()){
			Set<String> sets = getSetModel();
			Iterator<String> iterator = sets.iterator();
			while (iterator.hasNext()) {
				try {
					String str = iterator.next().toString().trim();
					JSONObject json;
					json = new JSONObject(str);
					JSONArray jsons = new JSONArray(json.getString("jsons"));
					String content = jsons.getJSONObject(0).getString("content");
					if(content.equals(module)){
						return true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}
}
