/*
 * Receives the install referrer broadcast and stores its "referrer" extra in the same preferences
 * file that AdvSmaad reads, where DelayDoConvNetworkExec polls for it.
 */
package jp.ralravex.smaad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Google Play & Install Referrer 受信レシーバー.
 */
public class AdvSmaadInstallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// リファラーを取得する
		String referrer = intent.getStringExtra("referrer");

		Log.i(AdvSmaad.TAG, "[onReceive] Referrer: " + referrer);

		// A null extra leaves any stored referrer untouched; every non-null value overwrites it,
		// with no prefix check here.
		if (referrer != null) {
			//設定ファイルに書き込む
			setReferrerForPreference(context, referrer);
		}
		
	}
	
	/**
	 * リファラーの保存
	 *
	 * @param ct AndroidのContext
	 * @param referrer Google Play Storeから手渡されたリファラー引数を、そのまま指定する。
	 */
	static private void setReferrerForPreference(Context ct, String referrer) {
		//コンバージョン計測済みフラグファイルにリファラーを書き込む
		SharedPreferences pref = ct.getSharedPreferences(AdvSmaad.PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor e = pref.edit();
		e.putString(AdvSmaad.PREF_REFERRER_KEY, referrer);
		// commit is synchronous, so the value is on disk for the polling loop; a failure is only
		// logged.
		boolean isSuccess = e.commit();
		Log.i(AdvSmaad.TAG, "[setReferrerForPreference] record referrer: " + (isSuccess ? "success" : "lose") + ":" + referrer);
	}

}
