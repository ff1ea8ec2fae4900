/*
 * STAND-IN for the cocos2d-x engine's Cocos2dxSound: it logs each effect reported as played.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxSound {
	public void donePlayEffect(int streamId, String path) {
		Log.i("Cocos2dxSound", "donePlayEffect " + streamId + " " + path);
	}
}
