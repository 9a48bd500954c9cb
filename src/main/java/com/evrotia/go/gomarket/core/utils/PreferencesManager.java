/*
 * Wraps one named SharedPreferences file with a single editor created up front. The put methods
 * only stage changes in that shared editor, and the getters read the stored values, so a value
 * that has been put is not seen by a getter until commit succeeds.
 */
package com.evrotia.go.gomarket.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences的读写，写入在commit后生效
 */
public class PreferencesManager {
	private SharedPreferences mPreferences;
	private SharedPreferences.Editor mEditor;

	public PreferencesManager(Context context, String name, int mode) {
		mPreferences = context.getSharedPreferences(name, mode);
		mEditor = mPreferences.edit();
	}

	public void putString(String key, String value) {
		mEditor.putString(key, value);
	}

	public void putLong(String key, long value) {
		mEditor.putLong(key, value);
	}

	public void putBoolean(String key, boolean value) {
		mEditor.putBoolean(key, value);
	}

	public long getLong(String key, long defValue) {
		return mPreferences.getLong(key, defValue);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return mPreferences.getBoolean(key, defValue);
	}

	/**
	 * commit writes synchronously and returns false if the write failed; the same editor stays in
	 * use for later puts.
	 */
	public boolean commit() {
		return mEditor.commit();
	}
}
