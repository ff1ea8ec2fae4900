/*
 * Stores the install referrer delivered by a broadcast in the same preferences file and key that
 * AdvSmaad reads. AdvSmaad's second conversion step polls that value and acts only on a referrer
 * starting with "smaad__".
 */
package jp.ralravex.smaad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Receives the install referrer and stores it.
 */
public class AdvSmaadInstallReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		Log.i(AdvSmaad.TAG, "[onReceive] Referrer: " + referrer);
		// A broadcast without a referrer extra leaves any earlier stored referrer unchanged.
		if (referrer == null) {
			return;
		}
		setReferrerForPreference(context, referrer);
	}

	/**
	 * Record referrer in SharedPreferences
	 */
    private static void setReferrerForPreference(Context context, String referrer) {
        SharedPreferences pref = context.getSharedPreferences(AdvSmaad.PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        e.putString(AdvSmaad.PREF_REFERRER_KEY, referrer);
        // commit writes synchronously and returns false if the write fails; the result is only
        // logged, never retried.
        boolean isSuccess = e.commit();
        Log.i(AdvSmaad.TAG, "[setReferrerForPreference] record referrer: " + (isSuccess ? "success" : "lose") + ":" + referrer);
    }
}
