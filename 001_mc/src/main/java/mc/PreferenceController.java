/*
 * Static helpers over the app's default SharedPreferences. Each call looks the store up again from
 * the given Context, and writes go through commit(), so the value is on disk before the call
 * returns. Reads return the caller's default when the key is absent.
 */
package mc;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes values in the app's default shared preferences.
 */
public class PreferenceController {
	private static SharedPreferences preferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static void commitInt(Context context, String key, int value) {
		preferences(context).edit().putInt(key, value).commit();
	}

	public static int getInt(Context context, String key, int defaultValue) {
		return preferences(context).getInt(key, defaultValue);
	}

	public static void commitString(Context context, String key, String value) {
		preferences(context).edit().putString(key, value).commit();
	}

	public static String getString(Context context, String key, String defaultValue) {
		return preferences(context).getString(key, defaultValue);
	}
}
