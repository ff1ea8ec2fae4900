/*
 * Schedules and cancels delayed local notifications through AlarmManager. `notify` works out a
 * wall-clock time a number of seconds ahead and sets an alarm whose broadcast goes to
 * `LocalNotificationReceiver`, carrying the id and the message. `cancel` builds the same
 * PendingIntent again, with the id as request code, to remove that alarm. PendingIntent matching
 * ignores extras, so cancelling still works even though the message there is null.
 */
package mc.localnotification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import mc.core.MCLog;

public class LocalNotification {
	public static final String TAG_ID = "notification_id";
	public static final String TAG_MESSAGE = "message";

	/**
	 * プッシュ通知を送る
	 * 
	 * @param context
	 * @param notificationId
	 *            アラームID: 同じnotificationIdに対してアラームがセットされた場合は、あとから設定されたもので上書きされる。キャンセルも同様となる。
	 * @param message
	 *            表示するメッセージ
	 * @param seconds
	 *            何秒後に表示するか
	 */
	public static void notify(Context context, int notificationId, String message, int seconds) {

		MCLog.d("[LOCAL NOTIFY] tag:%d msg:[%s]", notificationId, message);

		// カレンダー情報を取得
		Calendar calendar = Calendar.getInstance();
		// Example: seconds = 60 gives a trigger time of now + 60000 ms. `RTC_WAKEUP` wakes the
		// device at that time.
		calendar.setTimeInMillis(System.currentTimeMillis());

		// カレンダー情報を設定
		calendar.add(Calendar.SECOND, seconds);

		// PendingIntentの作成
		PendingIntent sender = getPendingIntent(context, notificationId, message);

		// アラームを設定
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// An alarm already set with an equal PendingIntent, meaning the same id, is replaced
		// instead of added.
		alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
	}

	/**
	 * プッシュ通知をキャンセル
	 * 
	 * @param context
	 * @param notificationId
	 */
	public static void cancel(Context context, int notificationId) {
		MCLog.d("[LOCAL NOTIFY cancel] tag:%d", notificationId);

		// PendingIntentの作成
		PendingIntent sender = getPendingIntent(context, notificationId, null);

		// キャンセル
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
	}

	/**
	 * 通知IDごとのPendingIntentを作成する
	 * 
	 * @param context
	 * @param notificationId
	 */
	private static PendingIntent getPendingIntent(Context context, int notificationId, String message) {
		// インテントの作成
		Intent intent = new Intent(context.getApplicationContext(), LocalNotificationReceiver.class);
		// `FLAG_UPDATE_CURRENT` writes these extras into an existing PendingIntent, so setting the
		// same id again updates its message.
		intent.putExtra(TAG_ID, notificationId);
		intent.putExtra(TAG_MESSAGE, message);

		// PendingIntentの作成
		return PendingIntent.getBroadcast(context, // Context
				notificationId, // requestCode
				intent, // Intent
				PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
