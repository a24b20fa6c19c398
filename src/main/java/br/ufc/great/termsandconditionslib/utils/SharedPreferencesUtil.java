package br.ufc.great.termsandconditionslib.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's own preferences: the cached texts, their language and the analytics choice.
 */
public class SharedPreferencesUtil {

	private static final String PREFS_NAME = "termsandconditionslib";

	private SharedPreferences preferences;

	private SharedPreferencesUtil(Context context) {
		// Every instance opens the same file by name, so values written through one are seen
		// through any other.
		preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static SharedPreferencesUtil getPreferences(Context context) {
		return new SharedPreferencesUtil(context);
	}

	/**
	 * Returns "" when nothing is stored under the key.
	 */
	public String getStringValue(String key) {
		return preferences.getString(key, "");
	}

	public void putStringValue(String key, String value) {
		// commit writes synchronously, so the value is stored when this returns, at the cost of
		// blocking the calling thread.
		preferences.edit().putString(key, value).commit();
	}

	public boolean getBooleanValue(String key, boolean defaultValue) {
		return preferences.getBoolean(key, defaultValue);
	}

	public void putBooleanValue(String key, boolean value) {
		preferences.edit().putBoolean(key, value).commit();
	}
}
