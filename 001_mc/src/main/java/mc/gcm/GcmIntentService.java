/*
 * Handles push intents passed on by `GcmBroadcastReceiver`, on the IntentService worker thread.
 * Each one is sorted by message type, and a notification is posted for send errors, server-side
 * deletions and regular messages. Errors and deletions show a dump of the extras; regular messages
 * show the `message` extra. Notification ids come from a counter in preferences that it shares
 * with `GcmController`: `init` resets the counter to 0, and each post moves it forward modulo
 * `NOTIFICATION_MAX`. The wake lock is released at the end of each call.
 */
package mc.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import mc.PreferenceController;
import mc.core.MCLog;
import mc.core.Res;

import org.cocos2dx.cpp.AppActivity;

public class GcmIntentService extends IntentService {
	public static final String ACTION_RECEIVE_DIALOG = ".RECEIVE_DIALOG";
	public static final String ACTION_RECEIVE_PUSH = ".RECEIVE_PUSH";

	public GcmIntentService() {
		super("GcmIntentService");
		MCLog.d("in > GcmIntentService()");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		MCLog.d("in > onHandleIntent()");
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// An intent with empty extras, or with a type not listed below, posts nothing but still
		// reaches the wake-lock release.
		if (!extras.isEmpty()) {
			/*
			 * SEND_ERROR - For when a message could not be sent.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				MCLog.d("Send error: " + extras.toString());
				String msg = "Send error: " + extras.toString();
				sendNotification(msg);
			}
			/*
			 * DELETED_MESSAGES - For when a user messages are deleted on the
			 * server before they can be delivered.
			 */
			else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				MCLog.d("Deleted messages on server: " + extras.toString());
				String msg = "Deleted messages on server: " + extras.toString();
				sendNotification(msg);
			}
			/* Regular messages are delivered by GCM_TYPE_MESSAGE */
			else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				MCLog.d("Received: " + extras.toString());
				// `getStringExtra` returns null when the `message` extra is absent, so the
				// notification text is then null.
				String msg = intent.getStringExtra("message");
				sendNotification(msg);
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	private void sendNotification(String msg) {
		// 通知領域へ送る
		sendToNotificationArea(this, msg);
	}

	// ゲーム本体に通知を送る場合
	@SuppressWarnings("unused")
	private void sendToApplicationNotification(Context context, String message) {
		// Another way to deliver a message: it hands the text to native code through
		// `GcmController` instead of showing it in the status bar.
		GcmController.didReceiveRemoteNotification(message);
	}

	// 通知領域に通知を送る場合
	@SuppressWarnings("deprecation")
	private void sendToNotificationArea(Context context, String message) {
		// アプリのタイトルを取得
		String appName = Res.getString(context, "app_name");

		// インテントを作成
		Intent sendIntent = new Intent(this, AppActivity.class);
		// Request code 0 together with `FLAG_UPDATE_CURRENT` means every notification shares one
		// PendingIntent that opens `AppActivity`.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, sendIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// 通知を作成
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(Res.getDrawableId(context, "icon")).setTicker(message).setContentTitle(appName)
				.setContentText(message) // メッセージの内容
				.setWhen(System.currentTimeMillis()).setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message)).setAutoCancel(true);

		// Intentを設定
		mBuilder.setContentIntent(contentIntent);

		// 通知を行う
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Worked example: with the counter at 2, this posts id 2 and stores (2+1)%3 = 0. The
		// fourth notification then replaces the first.
		int id = PreferenceController.getInt(this, GcmController.NOTIFICATION_PREFERENCE_KEY, 0);
		notificationManager.notify(id, mBuilder.build());
		PreferenceController.commitInt(this, GcmController.NOTIFICATION_PREFERENCE_KEY, (id + 1)
				% GcmController.NOTIFICATION_MAX);
	}
}
