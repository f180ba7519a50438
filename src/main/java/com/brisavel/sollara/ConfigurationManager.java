/*
 * Each instance wraps the preferences file for its name, so instances with the same name (by
 * default "configuration") read and write the same data. Getters map a missing key to a fixed
 * default, so contains() is the only way to tell an unset key from a stored "", 0 or false.
 */
package com.brisavel.sollara;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A named SharedPreferences store. Unset values read as "", 0 and false; values are committed at
 * once, so they survive a crash that follows.
 */
public class ConfigurationManager {
	static final String DEFAULT_NAME = "configuration";

	SharedPreferences preferences;

	public ConfigurationManager(Context context) {
		this(context, DEFAULT_NAME);
	}

	public ConfigurationManager(Context context, String name) {
		preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public boolean contains(String key) {
		return preferences.contains(key);
	}

	public String getString(String key) {
		return preferences.getString(key, "");
	}

	public int getInt(String key) {
		return preferences.getInt(key, 0);
	}

	public boolean getBoolean(String key) {
		return preferences.getBoolean(key, false);
	}

	public void putString(String key, String value) {
		// commit() writes on the calling thread before returning.
		preferences.edit().putString(key, value).commit();
	}

	public void putInt(String key, int value) {
		preferences.edit().putInt(key, value).commit();
	}

	public void putBoolean(String key, boolean value) {
		preferences.edit().putBoolean(key, value).commit();
	}
}
