/*
 * Thin wrappers around one private SharedPreferences file, "nswPrefs", that swallow every
 * exception, so with a null context writes do nothing and reads return null. Each write is
 * committed synchronously before the method returns.
 */
package com.pelvedex.tracking;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Internal usage helper class.
 */
final class PrefsHelper {

	public static void deletePrefs(Context context, String key) {
		try {
			SharedPreferences preferences = context.getSharedPreferences("nswPrefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.remove(key);
			editor.commit();
		} catch (Exception e) {
		}
	}

	/**
	 * Ignores key and clears every entry in the file.
	 */
	public static void destroyPrefs(Context context, String key) {
		try {
			SharedPreferences preferences = context.getSharedPreferences("nswPrefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.clear();
			editor.commit();
		} catch (Exception e) {
		}
	}

	public static String readPrefs(Context context, String key) {
		String result = null;
        try {
        	SharedPreferences preferences = context.getSharedPreferences("nswPrefs", Context.MODE_PRIVATE);
            // A missing key gives "", so callers must test for both null and empty.
            result = preferences.getString(key, "");
        } catch (Exception e) {
        }
		return result;
	}

	public static void writePrefs(Context context, String key, String value) {
		try {
			SharedPreferences preferences = context.getSharedPreferences("nswPrefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(key, value);
			editor.commit();
		} catch (Exception e) {
		}
	}
}
