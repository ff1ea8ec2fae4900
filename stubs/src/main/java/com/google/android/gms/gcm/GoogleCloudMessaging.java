/*
 * STAND-IN for Google Play services' GoogleCloudMessaging, which no registry serves: not the real
 * push service. register() hands out a new local token per call; nothing is sent anywhere.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static GoogleCloudMessaging instance;

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging();
		}
		return instance;
	}

	/** @return a new registration token for the sender */
	public String register(String... senderIds) throws IOException {
		return "token-" + UUID.randomUUID();
	}

	public void close() {
	}

	/** @return the "message_type" extra, MESSAGE_TYPE_MESSAGE where there is none */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
