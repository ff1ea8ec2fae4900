/*
 * Runs when an alarm set by `LocalNotification` fires. It posts a notification with the app name
 * as title and the carried message as text, and uses the alarm id as the notification id.
 */
package mc.localnotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import mc.core.MCLog;
import mc.core.Res;

import org.cocos2dx.cpp.AppActivity;

public class LocalNotificationReceiver extends BroadcastReceiver {
	@SuppressWarnings("deprecation")
	@Override
	public void onReceive(Context context, Intent intent) {
		String appName = Res.getString(context, "app_name");

		// If the extra is missing the id defaults to 0.
		int id = intent.getIntExtra(LocalNotification.TAG_ID, 0);
		String message = intent.getStringExtra(LocalNotification.TAG_MESSAGE);

		MCLog.d("[Alarm#onReceive] id:%d m:[%s]", id, message);

		// インテントの作成
		Intent activityIntent = new Intent(context.getApplicationContext(), AppActivity.class);
		// Request code 0 is shared by all these notifications, and tapping any of them opens
		// `AppActivity`.
		PendingIntent pending = PendingIntent.getActivity(context.getApplicationContext(), 0, activityIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// 通知を作成
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
				.setSmallIcon(Res.getDrawableId(context, "icon")).setTicker(message).setContentTitle(appName)
				.setContentText(message) // メッセージの内容
				.setWhen(System.currentTimeMillis()).setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message)).setAutoCancel(true);

		// Intentを設定
		mBuilder.setContentIntent(pending);

		// 通知を行う
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The id is used with no tag, so it shares the app's id space with the pushed
		// notifications in `GcmIntentService`. For example, local id 1 and pushed id 1 replace
		// each other, as do two alarms with the same id.
		manager.notify(id, mBuilder.build());
	}
}
