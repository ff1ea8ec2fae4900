/*
 * STAND-IN for the GrowthPush push SDK, which no registry serves: it only keeps the receive handler.
 */
package com.growthpush;

import com.growthpush.handler.OnlyNotificationReceiveHandler;

public class GrowthPush {
	private static final GrowthPush instance = new GrowthPush();
	private OnlyNotificationReceiveHandler receiveHandler;

	public static GrowthPush getInstance() {
		return instance;
	}

	public void setReceiveHandler(OnlyNotificationReceiveHandler receiveHandler) {
		this.receiveHandler = receiveHandler;
	}

	public OnlyNotificationReceiveHandler getReceiveHandler() {
		return receiveHandler;
	}
}
