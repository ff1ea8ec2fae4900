/*
 * Starts AppActivity under Robolectric and checks how GcmController sets up push at launch. A
 * fresh registration happens when no id is stored or the stored id belongs to another app version,
 * and a stored id is reused for the same version. The notification counter and notification area
 * are reset once per process. setUp clears GcmController's static init flag by reflection, so each
 * test sees a first launch.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.growthpush.GrowthPush;
import com.growthpush.handler.OnlyNotificationReceiveHandler;

import java.lang.reflect.Field;

import mc.gcm.GcmController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		// each test is a new process: GcmController's static state starts over
		Field isInit = GcmController.class.getDeclaredField("_isInit");
		isInit.setAccessible(true);
		isInit.set(null, false);
		// AsyncTasks run inline, so registerInBackground has stored its token by the time setup()
		// returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	@Test
	public void appStartsAndRegistersForPush() {
		ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
		AppActivity activity = controller.get();
		String token = GcmController.getDeviceToken();
		System.out.println("Started " + app.getClass().getName() + " and " + activity.getClass().getName()
				+ " (\"" + activity.getString(activity.getApplicationInfo().labelRes) + "\"), push token " + token);

		assertTrue(app instanceof AppApplication);
		assertTrue(GrowthPush.getInstance().getReceiveHandler() instanceof OnlyNotificationReceiveHandler);
		assertSame(activity, AppActivity.getContext());
		// The messaging class in use mints each token with a "token-" prefix, so this shows a
		// fresh registration took place.
		assertTrue(token.startsWith("token-"));
		assertEquals(token, prefs.getString("registration_id", null));
		// The registration is stamped with the app version, 1 here, so a later version can tell
		// that it is stale.
		assertEquals(1, prefs.getInt("appVersion", 0));
		assertEquals(token, GcmController.getRegistrationIdFromPreference());
		// Destroying the activity runs onDestroy, which calls GcmController.release.
		controller.destroy();
	}

	@Test
	public void initResetsNotificationCounterAndArea() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(1, new Notification());
		// Seeds a shown notification and a nonzero counter so that the reset on first init is
		// visible.
		prefs.edit().putInt(GcmController.NOTIFICATION_PREFERENCE_KEY, 2).commit();
		Robolectric.buildActivity(AppActivity.class).setup();
		assertEquals(0, prefs.getInt(GcmController.NOTIFICATION_PREFERENCE_KEY, -1));
		assertEquals(0, shadowOf(manager).size());

		// a second activity in the same process does not init again
		prefs.edit().putInt(GcmController.NOTIFICATION_PREFERENCE_KEY, 2).commit();
		Robolectric.buildActivity(AppActivity.class).setup();
		// The counter keeps the seeded 2, which shows the reset is tied to the static flag rather
		// than to each activity.
		assertEquals(2, prefs.getInt(GcmController.NOTIFICATION_PREFERENCE_KEY, -1));
	}

	@Test
	public void storedRegistrationIsReusedForTheSameVersion() {
		// Stored version 1 equals the app's version, so onCreate finds a non-empty id and passes
		// it to setDeviceToken without registering.
		prefs.edit().putString("registration_id", "stored").putInt("appVersion", 1).commit();
		Robolectric.buildActivity(AppActivity.class).setup();
		assertEquals("stored", GcmController.getDeviceToken());
		assertEquals("stored", prefs.getString("registration_id", null));
	}

	@Test
	public void newVersionRegistersAgain() {
		// Version 0 differs from the current 1, so the stored id reads as empty, and
		// registerInBackground replaces it and stamps version 1.
		prefs.edit().putString("registration_id", "old").putInt("appVersion", 0).commit();
		Robolectric.buildActivity(AppActivity.class).setup();
		assertNotEquals("old", GcmController.getDeviceToken());
		assertEquals(GcmController.getDeviceToken(), prefs.getString("registration_id", null));
		assertEquals(1, prefs.getInt("appVersion", 0));

		prefs.edit().remove("registration_id").commit();
		// With no stored id, the lookup returns an empty string rather than null, which is what
		// AppActivity checks with isEmpty.
		assertEquals("", GcmController.getRegistrationIdFromPreference());
	}
}
