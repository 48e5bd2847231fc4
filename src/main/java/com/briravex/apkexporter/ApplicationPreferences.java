package com.briravex.apkexporter;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The default shared preferences, the ones the settings screen writes.
 */
public class ApplicationPreferences {
	/**
	 * User apps always show; with these defaults, so do the system apps that were updated.
	 */
	public static final boolean SHOW_SYSTEM_PACKAGES_DEFAULT = true;
	public static final boolean SHOW_SYSTEM_PACKAGES_ONLY_IF_UPDATED_DEFAULT = true;

	private static SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(Main.getInstance());
	}

	public static boolean getBoolean(String key, boolean default_value) {
		return getPreferences().getBoolean(key, default_value);
	}

	/**
	 * Null when the key isn't stored.
	 */
	public static String getString(String key) {
		return getPreferences().getString(key, null);
	}

	/**
	 * A null value removes the key.
	 */
	public static void putString(String key, String value) {
		if (value == null) getPreferences().edit().remove(key).apply();
		else getPreferences().edit().putString(key, value).apply();
	}
}
