/*
 * Stores and reads string values in a private SharedPreferences file, named "LocalStorage" unless
 * another name is given, and writes each value to disk synchronously as soon as it is set.
 */
package com.privofen.ncg2.ext;

import android.content.Context;
import android.content.SharedPreferences;

class LocalStorage {
	private SharedPreferences pref = null;
	private SharedPreferences.Editor editor = null;
	
	public LocalStorage(Context context) {
		this( context, "LocalStorage" );
	}
	public LocalStorage(Context context, String file_name) {
		pref = context.getSharedPreferences(file_name, Context.MODE_PRIVATE);
		// One editor is kept and reused, so every setValue call ends in its commit.
		editor = pref.edit();
	}
	
	public void setValue( String key, String data ) {
		setValue( key, data, false );
	}
	public void setValue( String key, String data, boolean black_list_clear ) {
		editor.putString(key,data);
		commit();
	}
	
	public void commit() {
		editor.commit();
	}
	
	public String getValue( String key, String default_return_value ) {
		return pref.getString(key, default_return_value );
	}	
}
