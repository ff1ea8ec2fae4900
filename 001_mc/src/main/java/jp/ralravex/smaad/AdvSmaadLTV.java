/*
 * Gives each installation a random UUID, kept in the default SharedPreferences with the time it
 * was issued, mirrors it into a WebView cookie, and reports LTV events to the server. reportLTV
 * gates every report on three stored values: an opt-out flag, a six-month window from the issue
 * time, and a minimum gap since the last send that widens after 30 sends. The request runs on an
 * AsyncTask when the object was built on the main thread, and every finished attempt, whether or
 * not the server answered, updates the last-send time and the send count.
 */
package jp.ralravex.smaad;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.UUID;

/**
 * ユーザID付与 / LTV計測用クラス
 */
class AdvSmaadLTV {
	/**
	 * These keys live in the default SharedPreferences, not in the file AdvSmaad uses for its
	 * conversion flag.
	 */
	private static final String SMAAD_UUID_KEY = "smaad-uuid";
	private static final String SMAAD_START_DATE_KEY = "smaad-start-date";
	private static final String SMAAD_ISNT_LTV_USER_KEY = "smaad-isnt-user";
	private static final String SMAAD_LTV_LAST_SEND = "smaad-ltv-last-send";
	private static final String SMAAD_LTV_SEND_COUNT = "smaad-ltv-send-count";
	private static final String SMAAD_SERVER_LTV = "ad.smaad.jp";
	/**
	 * Negative so that adding it to the current time gives the cutoff six months back.
	 */
	private static final int MONTH_AGO = -6; //LTV 計測期間 6ヶ月
	
	private Context ct;
	public boolean isMainThread;


	
	public AdvSmaadLTV(Context ct) {
		this.ct = ct;
		// Captured once; reportLTV uses it to choose between an AsyncTask and an inline send.
		this.isMainThread = Thread.currentThread().equals(ct.getMainLooper().getThread());

	}
	
	/**
	 * UUIDを発行し返却、さらにCookieを作成しておく
	 * @param context Context
	 * @return UUID
	 */
	static String initializeLTV(Context context) {
		// CookieSyncManager has to be created before getInstance is used, so this runs on every
		// call, ahead of the sync in createCookie.
		CookieSyncManager.createInstance(context);
        CookieSyncManager.getInstance().sync();
		CookieManager.getInstance().setAcceptCookie(true);

		String uuid = null;
		if (context != null) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			uuid = pref.getString(SMAAD_UUID_KEY, null);

			// Only the first call, or one after the key is cleared, issues a UUID and records the
			// start date from which isLtvUser measures the six-month window.
			if (uuid == null || uuid.equals("")) {
				//まだUUIDが発行されていないので発行しておく
				SharedPreferences.Editor e = pref.edit();
				uuid = UUID.randomUUID().toString();
				e.putString(SMAAD_UUID_KEY, uuid );
			    //現在時刻を取得して保存しておく(基本的に初回の時しか通らない)
			    Calendar cal = Calendar.getInstance();
			    e.putLong(SMAAD_START_DATE_KEY, cal.getTimeInMillis());
			    //保存
			    e.commit();
				createCookie(uuid);
			} else {
				//すでにUUIDが発行されているのでそれを利用する
				createCookie(uuid);
			}
		}
		// null only when context is null.
		return uuid;
	}


	/**
	 * Cookieの発行.
	 *
	 * @param uuid UUID
	 */
	private static void createCookie(String uuid) {

		// Cookie 作成
		String cookie = "smaadltv_app=" + uuid + "; domain=smaad.jp";
		// Cookie 保存
		CookieManager.getInstance().setCookie("smaad.jp", cookie);
		// Flushes the cookie so WebViews opened later can send the UUID.
		CookieSyncManager.getInstance().sync();
	}



	/**
	 * LTV の計測
	 *
	 * @param scene ltv1 , ltv2 , withdrawal のいずれか
	 */
	void reportLTV(String scene) {
		// Each check below returns without sending and without touching the stored count or time.
		if (ct == null) {
			return;
		}

		//LTV対象ユーザーかどうかの判定
		if (!isLtvUser(ct)) {
			// LTV利用期間外
			return;
		}

		//前回の送信から一定時間(30回以下は2秒、それ以上は30秒)経っていない場合は送信しない
		if (!isReportReady(ct)) {
			return;
		}

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ct);
		String uuid = pref.getString(SMAAD_UUID_KEY, null);

		// Without a UUID from initializeLTV there is nothing to identify the user, so no request
		// is made.
		if (uuid == null || uuid.equals("")) {
			// UUIDがないので送る必要はない
			return;
		}

		//送信回数を取得する
		int ltvSendCount = getLtvSendCount(ct);

		//リクエストURLを作成する
		StringBuffer sb = new StringBuffer();
		sb.append("https://");
		sb.append(SMAAD_SERVER_LTV);
		sb.append("/ltvFromAppli.php?report=");
		sb.append(scene);
		//UUID
		sb.append("&uu=");
		sb.append(uuid);
		//現在の送信回数
		sb.append("&cnt=");
		// cnt carries the count before this send; recordReportResult adds one afterwards. scene
		// and uuid are appended unencoded.
		sb.append(ltvSendCount);

		//メインスレッドで隔離
		if (isMainThread) {
			Log.i(AdvSmaad.TAG, "[reportLTV] current thread: MAIN");
			// Sends on a background task because network calls are not allowed on the main thread.
			new SendLtvTask().execute(sb.toString());
		} else {
			Log.i(AdvSmaad.TAG, "[reportLTV] current thread: SUB");
			SendLtvExec(sb.toString());
		}

	}
	
	/**
	 * 送信実体（非同期対応）
	 */
	private class SendLtvTask extends AsyncTask<String, Void, Void>{
		
		@Override
		protected Void doInBackground(String... args) {
			SendLtvExec(args);
			return null;
		}
	}
	/**
	 * Uses only the first argument; null or empty args make it a no-op.
	 */
	private Void SendLtvExec(String... params) {
		String url = null;
		if (params != null && params.length > 0) {
			url = params[0];
		}

		if (url != null) {
			//SMAAD Serverへ接続する
			String res = connectLtvServer(url);

			//以下のことを判定し設定する
			// * 最後に計測した時刻
			// * 送信回数のインクリメント
			// * LTV対象外ユーザー
			recordReportResult(res);
		}
		return null;
	}


	/**
	 * サーバーへ送信.
	 *
	 * @param paramurl ltvFromAppli.php のURL
	 * @return 返りの文字列。
	 */
	private String connectLtvServer(String paramurl) {
		// URLにアクセス
	    HttpURLConnection con = null;
	    try {
			URL url = new URL(paramurl);
			con = (HttpURLConnection) url.openConnection();
		    con.setRequestMethod("GET");
		    // Only the connect timeout is set, at 5 seconds.
		    con.setConnectTimeout(5*1000);

		    con.connect();
		    int responseCode = con.getResponseCode();
		    if (responseCode != HttpURLConnection.HTTP_OK) {
		    	throw new IOException("responseCode is not 200");
		    }

		    //サーバーから返文字列を読み込む
			BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream()), 8192);

			StringBuffer sb = new StringBuffer();
			String line;
			// Lines are joined without separators, so a body of "2" followed by a newline reads as
			// "2".
			while ((line = rd.readLine()) != null) {
				sb.append(line);
			}

	       	return sb.toString();

		} catch (IOException e) {
			// A non-200 status or any I/O error is logged and becomes a null return; finally
			// disconnects on both paths.
			Log.e(AdvSmaad.TAG, String.valueOf(e.getMessage()));
		} finally {
		    if (con != null) {
		    	con.disconnect();
		    }
	    }
	    return null; //エラーの場合はnull
	}


	/**
	 * 計測結果の処理
	 *
	 * @param res サーバーから返文字列
	 */
	private void recordReportResult(String res) {
	  	// 現在の送信回数を取得
	  	int ltvSendCount = getLtvSendCount(ct);

	  	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ct);
	  	SharedPreferences.Editor e = pref.edit();
	  	// Only an exact "2" marks the user as opted out, after which isLtvUser returns false for
	  	// every later report.
	  	if (res != null && res.equals("2")) {
	  		//"2"の場合はLTV対象外とする
	  		e.putBoolean(SMAAD_ISNT_LTV_USER_KEY, true);
	  	}

	  	//前回送信日時の更新
 		Calendar cal = Calendar.getInstance();
		// Time and count update even when res is null, so a failed send still spaces out the next
		// attempt and raises the count.
		e.putLong(SMAAD_LTV_LAST_SEND, cal.getTimeInMillis());
		//送信回数更新
		e.putInt(SMAAD_LTV_SEND_COUNT, ltvSendCount + 1);
		e.commit();
	}



	/**
	 * LTV対象ユーザーかどうかの判定
	 *
	 * @param context 呼び出し元の Context
	 * @return true LTV の対象ユーザーの場合
	 */
	private static boolean isLtvUser(Context context) {
		boolean isLtvUser = false;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
  		//LTV対象のユーザーかを確認する
	  	boolean isntLtvUser = pref.getBoolean(SMAAD_ISNT_LTV_USER_KEY, false);
	  	if (!isntLtvUser) {
		  	Calendar cal = Calendar.getInstance();
	  		// A missing start date reads as 0 and leaves isLtvUser false.
	  		long startDate = pref.getLong(SMAAD_START_DATE_KEY, 0);

	  		//発行日時からLTV利用期間を過ぎたかどうか
	  		if (startDate != 0) {
				// LTV用の計測期間認定。
				cal.add(Calendar.MONTH, MONTH_AGO);
				long month_ago = cal.getTimeInMillis();
	  			// For example, a start date seven months back falls before the cutoff and ends
	  			// reporting for good.
	  			if (startDate < month_ago) {
	  				//もう計測対象ではないので、以後送信しなくて良い。
	  				Log.i(AdvSmaad.TAG, "[isLtvUser] Smaad LTV is Expiration");
	  			} else {
	  				//計測対象
	  				isLtvUser = true;
	  			}
	  		}
	  	}
		return isLtvUser;
	}


	/**
	 * 計測対象か否かの判定
	 *
	 * @param context 呼び出し元 Context
	 * @return true 計測可能
	 */
	private static boolean isReportReady(Context context) {
		boolean isReportReady = true;

		//前回の送信時刻を取得
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
  		long lastSend = pref.getLong(SMAAD_LTV_LAST_SEND, 0);
  		int ltvSendCount = getLtvSendCount(context);

	  	// The gap is 2 seconds while the count is 0 to 30 and 30 seconds after that; with count 31
	  	// and the last send 10 seconds ago, that time is not before now minus 30 seconds, so the
	  	// report is skipped. A missing last-send time reads as 0, so the first report is always
	  	// ready.
	  	int term = -2;
	  	if (ltvSendCount > 30) {
	  		//送信間隔 30秒
	  		term = -30;
	  	}

	  	//基準時刻を算出
	  	Calendar cal = Calendar.getInstance();
	  	cal.add(Calendar.SECOND, term);
	  	long seccondsAgo = cal.getTimeInMillis();
  		Log.i(AdvSmaad.TAG, "[isReportReady] lastSend " + lastSend + " / seccondsAgo " + seccondsAgo);

  		//計測すべきかを判定
	  	if (lastSend < seccondsAgo) {
		  	isReportReady = true;
	  	} else {
	  		//計測しない
  			Log.i(AdvSmaad.TAG, "[isReportReady] Smaad LTV is NOT ready.");
	  		isReportReady = false;
	  	}

		return isReportReady;
	}

	/**
	 * 計測回数の取得
	 *
	 *
	 * @param context 呼び出し元 Context
	 * @return 計測回数
	 */
	private static int getLtvSendCount(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
	  	// Defaults to 0 before the first recorded send.
	  	return pref.getInt(SMAAD_LTV_SEND_COUNT, 0);
	}



}
