/*
 * Thin wrapper over one private SharedPreferences file, with typed getters and defaults and a put
 * that picks the storage type from the value. Writes go through apply, which updates memory at
 * once and writes to disk in the background.
 */
package com.cysano.foxutils.tool;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceUtils {

	private final SharedPreferences preferences;

	public SharedPreferenceUtils(String name, Context context) {
		preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public static SharedPreferenceUtils getInstances(String name, Context context) {
		// Returns a new wrapper on each call rather than a cached one; the platform shares the
		// underlying preferences object for a given name.
		return new SharedPreferenceUtils(name, context);
	}

	public String getString(String key) {
		// The getters without a default return null, false or 0 for a missing key.
		return preferences.getString(key, null);
	}

	public String getString(String key, String defValue) {
		return preferences.getString(key, defValue);
	}

	public boolean getBoolean(String key) {
		return preferences.getBoolean(key, false);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return preferences.getBoolean(key, defValue);
	}

	public int getInt(String key) {
		return preferences.getInt(key, 0);
	}

	public int getInt(String key, int defValue) {
		return preferences.getInt(key, defValue);
	}

	/**
	 * 按值的类型保存(Boolean、Integer、Long、Float, 其他存为字符串), null则删除
	 */
	public void put(String key, Object value) {
		SharedPreferences.Editor editor = preferences.edit();
		if (value instanceof Boolean) {
			// A key must be read with the getter of the type it was saved as; reading it as
			// another type throws ClassCastException.
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else if (value instanceof Float) {
			editor.putFloat(key, (Float) value);
		} else if (value == null) {
			editor.remove(key);
		} else {
			// Any other type, such as Double, is stored as its toString text, so 1.5 comes back
			// only through getString, as "1.5".
			editor.putString(key, value.toString());
		}
		editor.apply();
	}

	public void remove(String... keys) {
		SharedPreferences.Editor editor = preferences.edit();
		for (String key : keys) {
			// All keys are removed in one edit and applied once.
			editor.remove(key);
		}
		editor.apply();
	}

}
