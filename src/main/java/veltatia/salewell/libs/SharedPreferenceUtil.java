/*
 * Wraps the private preference file named by Ini._LOCAL_CONF_FIX. Writes commit synchronously and
 * return whether they were saved.
 */
package veltatia.salewell.libs;

import android.content.Context;
import android.content.SharedPreferences;

import veltatia.salewell.inc.Ini;

public class SharedPreferenceUtil {
	private SharedPreferences mSp;

	public SharedPreferenceUtil(Context context) {
		mSp = context.getSharedPreferences(Ini._LOCAL_CONF_FIX, Context.MODE_PRIVATE);
	}

	// Boolean、Integer按原类型保存，其他保存为字符串
	public boolean insert(String key, Object value) {
		SharedPreferences.Editor e = mSp.edit();
		if (value instanceof Boolean) {
			e.putBoolean(key, (Boolean) value);
		} else if (value instanceof Integer) {
			e.putInt(key, (Integer) value);
		} else {
			// Any other type, such as Long 5, is stored as the text "5" and can only be read back
			// with the String overload. Reading a key with a type other than the stored one throws
			// ClassCastException.
			e.putString(key, value == null ? null : value.toString());
		}
		return e.commit();
	}

	public String read(String key, String def) {
		return mSp.getString(key, def);
	}

	public boolean read(String key, boolean def) {
		return mSp.getBoolean(key, def);
	}

	public int read(String key, int def) {
		return mSp.getInt(key, def);
	}

	public void remove(String key) {
		mSp.edit().remove(key).commit();
	}
}
