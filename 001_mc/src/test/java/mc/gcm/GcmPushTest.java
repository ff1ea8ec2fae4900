/*
 * Drives GcmIntentService the way a push arrives. push() broadcasts a GCM receive intent, checks
 * that the receiver forwarded it to GcmIntentService, and then runs the service on that intent.
 * The test then reads back the notifications the service posted.
 */
package mc.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GcmPushTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	/** GCM delivers a message as a broadcast; the started service handles it. */
	private void push(String messageType, String message) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
		// A null messageType leaves the extra out, and getMessageType then reports a plain "gcm"
		// message.
		if (messageType != null) {
			intent.putExtra("message_type", messageType);
		}
		intent.putExtra("message", message);
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		// handleIntent runs onHandleIntent on the calling thread, so the notification already
		// exists when push() returns.
		Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
	}

	private String text(int id, String key) {
		return shadowOf(manager).getNotification(id).extras.getCharSequence(key).toString();
	}

	@Test
	public void pushMessagesBecomeNotificationsInTurn() {
		push(null, "first");
		push("send_error", "x");
		push("deleted_messages", "y");
		assertEquals("Puzzle Game", text(0, Notification.EXTRA_TITLE));
		assertEquals("first", text(0, Notification.EXTRA_TEXT));
		// The error types post their text with the intent's extras Bundle appended, so only the
		// prefix is stable.
		assertTrue(text(1, Notification.EXTRA_TEXT).startsWith("Send error: Bundle["));
		assertTrue(text(2, Notification.EXTRA_TEXT).startsWith("Deleted messages on server: Bundle["));

		push("gcm", "fourth");
		assertEquals(3, shadowOf(manager).size());
		// Ids went 0, 1 and 2 for the first three pushes. The fourth push reuses id 0 and replaces
		// the first notification, so three remain.
		assertEquals("fourth", text(0, Notification.EXTRA_TEXT));
	}
}
