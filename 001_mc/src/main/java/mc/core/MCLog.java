/*
 * Sends debug messages to Logcat under one fixed tag, applying String.format first when arguments
 * are given.
 */
package mc.core;

import android.util.Log;

/**
 * Debug log of the app.
 */
public class MCLog {
	private static final String TAG = "MCLog";

	public static void d(String message) {
		Log.d(TAG, message);
	}

	public static void d(String format, Object... args) {
		Log.d(TAG, String.format(format, args));
	}
}
