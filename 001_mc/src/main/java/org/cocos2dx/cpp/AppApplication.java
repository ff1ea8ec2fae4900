/*
 * Installs a notification-only receive handler on the push library's shared instance when the
 * application process starts.
 */
package org.cocos2dx.cpp;

import android.app.Application;

import com.growthpush.GrowthPush;
import com.growthpush.handler.OnlyNotificationReceiveHandler;

public class AppApplication extends Application {
	@Override public void onCreate() {
		// 通知のみ受け取るようにする。
		GrowthPush.getInstance().setReceiveHandler(new OnlyNotificationReceiveHandler());
	}
}
