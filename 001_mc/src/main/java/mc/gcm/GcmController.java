/*
 * Keeps the push-messaging registration state for the app in static fields and passes events on to
 * native code. `init` runs once. It resets the stored notification counter to 0, clears
 * notifications already shown and gets the messaging client. `registerInBackground` gets a
 * registration id on a worker thread, keeps it in `_deviceToken` and saves it with the current
 * `versionCode`. `getRegistrationIdFromPreference` returns the saved id only when that version
 * still matches. `release` cancels a pending registration and closes the client. The two `did…`
 * methods pass their string straight to the matching native method.
 */
package mc.gcm;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import mc.PreferenceController;
import mc.core.MCLog;

import org.cocos2dx.cpp.AppActivity;

public class GcmController {
	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";

	public static final String NOTIFICATION_PREFERENCE_KEY = "notification";
	/**
	 * The notification id counter kept under `NOTIFICATION_PREFERENCE_KEY` wraps modulo this
	 * value. So pushed notifications reuse ids 0, 1 and 2, and a newer one replaces the older one
	 * that has the same id.
	 */
	public static final int NOTIFICATION_MAX = 3;

	// ToDo. 取得したsenderIDをセット
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * Set once `init` finishes, so later `init` calls return early and keep the first activity.
	 */
	private static boolean _isInit = false;
	private static boolean _isRegist;

	private static String _deviceToken;
	private static Activity _activity;
	private static AsyncTask<Void, Void, Void> _registerTask;

	private static GoogleCloudMessaging _gcm = null;

	public static void init(Activity activity) {
		if (_isInit) {
			return;
		}

		_deviceToken = "";
		_isRegist = false;
		_activity = activity;

		// 通知ナンバーをリセット
		PreferenceController.commitInt(_activity, NOTIFICATION_PREFERENCE_KEY, 0);
		// 通知領域をクリア
		notifyClearAll(activity);

		_gcm = GoogleCloudMessaging.getInstance(AppActivity.getContext());

		_isInit = true;
	}

	public static void initializeForNative() {
	}

	public static String getDeviceToken() {
		return _deviceToken;
	}

	public static void setDeviceToken(String deviceToken) {
		_deviceToken = deviceToken;
	}

	/**
	 * 通知領域をクリア
	 */
	private static void notifyClearAll(Context context) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	};

	public static void didRegisterForRemoteNotificationsWithDeviceToken(String deviceToken) {
		nativeDidRegisterForRemoteNotificationsWithDeviceToken(deviceToken);
	}

	public static void didReceiveRemoteNotification(String message) {
		nativeDidReceiveRemoteNotification(message);
	}

	public static String getRegistrationIdFromPreference() {
		Context context = AppActivity.getContext();
		String registrationId = PreferenceController.getString(context, PROPERTY_REG_ID, "");
		// An empty string is the default when nothing was saved, so an empty result always means
		// "register again".
		if (registrationId.isEmpty()) {
			MCLog.d("Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration
		// ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = PreferenceController.getInt(context, PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		// A saved id counts only if its version equals the current one. For example, saved 5 and
		// current 6 returns an empty string. An id saved with no version gets `Integer.MIN_VALUE`
		// as its default and does not pass.
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			MCLog.d("App version changed.");
			return "";
		}
		return registrationId;
	}

	private static int getAppVersion(Context context) {
		try {
			// Flags 0 asks for no extra package data; only the integer `versionCode` is used.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * preferences.
	 * 
	 * @param context
	 *            application's context.
	 * @param regId
	 *            registration ID
	 */
	private static void storeRegistrationId(Context context, String regId) {
		// The id and the version are written as a pair so that `getRegistrationIdFromPreference`
		// can tell, after an app update, that the id is out of date.
		int appVersion = getAppVersion(context);
		MCLog.d("Saving regId on app version " + appVersion);
		PreferenceController.commitString(context, PROPERTY_REG_ID, regId);
		PreferenceController.commitInt(context, PROPERTY_APP_VERSION, appVersion);
	}

	public static void registerInBackground() {
		// `register` does blocking network I/O, so it runs on an AsyncTask worker. The task is
		// kept in a field so that `release` can cancel it.
		_registerTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Creates the client again if `release` set it to null, or if `init` never ran.
				if (_gcm == null) {
					Context context = AppActivity.getContext();
					_gcm = GoogleCloudMessaging.getInstance(context);
				}

				MCLog.d("in > registerInBackground()");
				try {
					// On IOException the token and the stored preferences stay as they were, and
					// no retry is scheduled.
					String regId = _gcm.register(SENDER_ID);
					_deviceToken = regId;
					MCLog.d("Device registered, registration ID=" + regId);
					storeRegistrationId(AppActivity.getContext(), regId);
				} catch (IOException ex) {
					MCLog.d("Error:" + ex.getMessage());
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
			}
		};
		// The three nulls fill the Void parameters, which `doInBackground` ignores.
		_registerTask.execute(null, null, null);
	}

	public static void release() {
		// `cancel(true)` interrupts a running worker; a registration that has already finished
		// stays stored.
		if (_registerTask != null) {
			_registerTask.cancel(true);
		}
		if (_gcm != null) {
			_gcm.close();
			// Setting the client to null lets the next `registerInBackground` create a fresh one.
			_gcm = null;
		}
	}

	// for notification
	static native void nativeDidReceiveRemoteNotification(String message);

	// for didRegisterForRemoteNotificationsWithDeviceToken
	static native void nativeDidRegisterForRemoteNotificationsWithDeviceToken(String token);

}
