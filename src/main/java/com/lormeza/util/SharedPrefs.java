/*
 * Reads and writes string values in named, app-private SharedPreferences files.
 */
package com.lormeza.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class SharedPrefs {
	private Context context;

	public SharedPrefs(Context context) {
		this.context = context;
	}

	/**
	 * 获取配置属性，不存在时返回"0"
	 * 
	 * @param prefsName
	 * @param key
	 * @return
	 */
	public final String readPref(String prefsName,String key) {
		// A missing key returns "0", so an absent value reads the same as a stored "0".
		return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, "0");
	}

	/**
	 * 保存配置属性
	 * 
	 * @param prefsName
	 * @param key
	 * @param value
	 */
	public final void writePref(String prefsName,String key, String value) {
		// commit writes synchronously and blocks the caller until the write is done.
		SharedPreferences.Editor edit = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
		edit.putString(key, value);
		// commit为同步写入磁盘
		edit.commit();
	}

}
