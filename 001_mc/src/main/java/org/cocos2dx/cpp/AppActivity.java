package org.cocos2dx.cpp;

import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

import mc.gcm.GcmController;

/**
 * The launcher activity: sets up push registration on create and releases it on destroy.
 */
public class AppActivity extends Cocos2dxActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GcmController.init(this);
		String registrationId = GcmController.getRegistrationIdFromPreference();
		if (registrationId.isEmpty()) {
			GcmController.registerInBackground();
		} else {
			GcmController.setDeviceToken(registrationId);
		}
	}

	@Override
	protected void onDestroy() {
		GcmController.release();
		super.onDestroy();
	}
}
