/*
 * Checks three things about LocalNotification. notify schedules an RTC wake-up alarm the given
 * number of seconds ahead, firing that alarm posts a notification under the caller's id, and
 * cancel removes a pending alarm. fireNextAlarm fires the earliest alarm and idles the main
 * looper, so the resulting broadcast is handled before the assertions.
 */
package mc.localnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	private void fireNextAlarm() {
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String message(int id) {
		return shadowOf(manager).getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void alarmPostsNotificationWithItsId() {
		long before = System.currentTimeMillis();
		LocalNotification.notify(app, 7, "come back", 60);
		long after = System.currentTimeMillis();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// 60 seconds becomes 60000 ms after now; bracketing with before and after absorbs any
		// clock movement during the call.
		assertTrue(alarm.getTriggerAtMs() >= before + 60000 && alarm.getTriggerAtMs() <= after + 60000);
		fireNextAlarm();
		assertEquals("come back", message(7));
		assertEquals("Puzzle Game", shadowOf(manager).getNotification(7).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

		LocalNotification.notify(app, 7, "again", 10);
		fireNextAlarm();
		// Posting under id 7 again replaces the shown notification rather than adding a second
		// one.
		assertEquals(1, shadowOf(manager).size());
		assertEquals("again", message(7));
	}

	@Test
	public void sameIdReplacesAndCancelRemovesTheAlarm() {
		LocalNotification.notify(app, 1, "one", 60);
		LocalNotification.notify(app, 2, "two", 60);
		LocalNotification.notify(app, 1, "one, later", 120);
		// Three calls but only two alarms: rescheduling id 1 replaced its earlier alarm.
		assertEquals(2, alarms.getScheduledAlarms().size());
		LocalNotification.cancel(app, 2);
		assertEquals(1, alarms.getScheduledAlarms().size());
		// Only id 1's alarm, now 120 seconds out, is left to fire, and it carries the later text.
		fireNextAlarm();
		assertEquals("one, later", message(1));
	}
}
