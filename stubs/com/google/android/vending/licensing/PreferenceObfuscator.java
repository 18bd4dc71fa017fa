/*
 * Stand-in for the licence library's obfuscated preferences, which are not served: each value is
 * stored obfuscated, and one that cannot be read back yields the default.
 */
package com.google.android.vending.licensing;

import android.content.SharedPreferences;

import java.security.GeneralSecurityException;

public class PreferenceObfuscator {
	private final SharedPreferences preferences;
	private final Obfuscator obfuscator;
	private SharedPreferences.Editor editor;

	public PreferenceObfuscator(SharedPreferences sp, Obfuscator o) {
		preferences = sp;
		obfuscator = o;
	}

	public void putString(String key, String value) {
		if (editor == null)
			editor = preferences.edit();
		editor.putString(key, obfuscator.obfuscate(value, key));
	}

	public String getString(String key, String defValue) {
		String value = preferences.getString(key, null);
		if (value == null)
			return defValue;
		try {
			return obfuscator.unobfuscate(value, key);
		} catch (GeneralSecurityException e) {
			return defValue;
		}
	}

	public void commit() {
		if (editor != null) {
			editor.commit();
			editor = null;
		}
	}
}
