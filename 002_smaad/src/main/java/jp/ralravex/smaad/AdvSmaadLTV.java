/*
 * Keeps a random per-install identifier and its creation time in the default shared preferences,
 * mirrors the identifier into a cookie for smaad.jp, and reports LTV scenes to the server.
 * initializeLTV creates the identifier on its first call and reuses it afterwards. reportLTV sends
 * only while the device is still eligible and outside the throttle window, then runs the request
 * on an AsyncTask or inline depending on the thread. Every attempt, successful or not, records the
 * send time and bumps a counter, which later widens the throttle window.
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
 * This class do LTV.
 */
class AdvSmaadLTV {
	/**
	 * These keys live in the default shared preferences, not in AdvSmaad's "smaadCnt" file.
	 */
	private static final String SMAAD_UUID_KEY = "smaad-uuid";
	private static final String SMAAD_START_DATE_KEY = "smaad-start-date";
	private static final String SMAAD_ISNT_LTV_USER_KEY = "smaad-isnt-user";
	private static final String SMAAD_LTV_LAST_SEND = "smaad-ltv-last-send";
	private static final String SMAAD_LTV_SEND_COUNT = "smaad-ltv-send-count";
	
	private static final String SMAAD_SERVER_LTV = "ad.smaad.jp";
	/**
	 * Added to Calendar.MONTH, so the LTV window is six calendar months back from now.
	 */
	private static final int MONTH_AGO = -6;
	
	// Settings from Initializer
	public boolean isMainThread;
	private Context ct;
	
    /**
     * The thread check is made once, at construction, so reportLTV follows the creating thread
     * even if called from another one.
     */
    public AdvSmaadLTV(Context context) {
    	this.ct = context;
        this.isMainThread = Thread.currentThread().equals(this.ct.getMainLooper().getThread());
    }
    
    /**
     * Generate device identifier for LTV. (Session cookie)
     * @param context Android Context
     * @return uuid device identifier
     */
	static String initializeLTV(Context context) {
		CookieSyncManager.createInstance(context);
		CookieSyncManager.getInstance().sync();
		CookieManager.getInstance().setAcceptCookie(true);

		if (context == null) {
			return null;
		}

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String oldUuid = pref.getString(AdvSmaadLTV.SMAAD_UUID_KEY, null);
        // An existing identifier is reused, and the cookie is set again on every call.
        if (oldUuid != null && !oldUuid.equals("")) {
        	AdvSmaadLTV.createCookie(oldUuid);
        	return oldUuid;
        }
        SharedPreferences.Editor e = pref.edit();
        // Once created UUID, never ever delete.
        String uuid = UUID.randomUUID().toString();
        e.putString(AdvSmaadLTV.SMAAD_UUID_KEY, uuid);
        Calendar cal = Calendar.getInstance();
        // The start date is written only together with a new identifier; isLtvUser measures the
        // six-month window from it.
        e.putLong(AdvSmaadLTV.SMAAD_START_DATE_KEY, cal.getTimeInMillis());
        e.commit();
        AdvSmaadLTV.createCookie(uuid);
        return uuid;
	}
	
	private static void createCookie(String uuid) {
		StringBuilder cookieString = new StringBuilder()
			.append("smaadltv_app=")
			.append(uuid)
			.append("; domain=smaad.jp");
		// The cookie carries the identifier under the name smaadltv_app with domain smaad.jp, so
		// web requests to that domain can send it.
		CookieManager.getInstance().setCookie("smaad.jp", cookieString.toString());
		CookieSyncManager.getInstance().sync();
	}
    
    /**
     * Report an LTV scene to the Smaad LTV server.
     * Only sent while this device is an LTV user and the last report is old enough.
     * @param report value of scene ("ltv1"|"ltv2"|"withdrawal")
     */
    void reportLTV(String report) {
    	if (this.ct == null) return;
    	if (!AdvSmaadLTV.isLtvUser(this.ct)) return;
    	// Eligibility and throttle are checked before the identifier is read, so a blocked report
    	// builds no URL and records nothing.
    	if (!AdvSmaadLTV.isReportReady(this.ct)) return;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.ct);
        String uuid = pref.getString(AdvSmaadLTV.SMAAD_UUID_KEY, null);
        if (uuid == null || uuid.equals("")) return;
        
        // The count sent is the number of earlier attempts; recordReportResult increments it only
        // after this request finishes.
        int cnt = AdvSmaadLTV.getLtvSendCount(this.ct);
        
        StringBuffer sb = new StringBuffer();
        sb.append("https://");
        sb.append(SMAAD_SERVER_LTV);
        sb.append("/ltvFromAppli.php?report=");
        sb.append(report);
        sb.append("&uu=");
        sb.append(uuid);
        sb.append("&cnt=");
        sb.append(cnt);
        
        final String requestUrl = sb.toString();
        
		if (this.isMainThread) {
			Log.i(AdvSmaad.TAG, "[reportLTV] current thread: MAIN");
			new SendLtvTask().execute(requestUrl);
		} else {
			Log.i(AdvSmaad.TAG, "[reportLTV] current thread: SUB");
			this.SendLtvExec(requestUrl);
		}
    }
    
    /**
     * Takes varargs to match the AsyncTask signature; only the first element is used, and a null
     * or empty call records nothing.
     */
    private Void SendLtvExec(String... params) {
    	String requestUrl = null;
    	if (params != null && params.length > 0) {
    		requestUrl = params[0];
    	}
    	if (requestUrl == null) {
    		return null;
    	}
    	
    	String res = this.connectLtvServer(requestUrl);
    	// connectLtvServer returns null on any failure, and that is still recorded, so failed
    	// attempts also advance the count and the throttle.
    	this.recordReportResult(res);
		return null;
    }
    
	/**
	 * Connect Smaad LTV server
	 */
	private String connectLtvServer(String requestUrl) {
		StringBuffer sb = null;
		HttpURLConnection urlConnection = null;
		
		// Connecting and reading
		try {
		    URL url = new URL(requestUrl);
		    urlConnection = (HttpURLConnection) url.openConnection();
		    urlConnection.setRequestMethod("GET");
		    // Only the connect phase is bounded, at 5 seconds.
		    urlConnection.setConnectTimeout(5000);
		    urlConnection.connect();
	        int responseCode = urlConnection.getResponseCode();
	        
	        if (responseCode != HttpURLConnection.HTTP_OK) {
	    		// A non-200 reply goes to the catch below and yields null; the finally block
	    		// disconnects on every path.
	    		throw new IOException("responseCode is not 200");
	        }

		    BufferedReader reader = new BufferedReader(new InputStreamReader(
		            urlConnection.getInputStream()), 8192);
		    sb = new StringBuffer();
		    String line;
		    while ((line = reader.readLine()) != null) {
		        // Lines are joined without separators, so a body of "2" followed by a newline
		        // still compares equal to "2" later.
		        sb.append(line);
		    }
		} catch (IOException e) {
			Log.e(AdvSmaad.TAG, String.valueOf(e.getMessage()));
			return null;
		} finally{
		    if(urlConnection != null){
		        urlConnection.disconnect();
		    }
		}
		
		return sb.toString();
	}
	
	/**
	 * Record result
	 * @param res
	 */
	private void recordReportResult(String res) {
		int cnt = AdvSmaadLTV.getLtvSendCount(this.ct);
		
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.ct);
        SharedPreferences.Editor e = pref.edit();
        
		// A reply of exactly "2" marks the device as excluded; nothing in this class clears the
		// flag, so isLtvUser returns false from then on.
		if (res != null && res.equals("2")) {
			e.putBoolean(AdvSmaadLTV.SMAAD_ISNT_LTV_USER_KEY, true);
		}
        e.putLong(AdvSmaadLTV.SMAAD_LTV_LAST_SEND, Calendar.getInstance().getTimeInMillis());
        e.putInt(AdvSmaadLTV.SMAAD_LTV_SEND_COUNT, cnt + 1);
        e.commit();
	}
    
    /**
     * Check this device is still an LTV user (not excluded and started within six months).
     * @param context Android Context
     * @return boolean
     */
    private static boolean isLtvUser(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		boolean isntLtvUser = pref.getBoolean(AdvSmaadLTV.SMAAD_ISNT_LTV_USER_KEY, false);
		if (isntLtvUser) {
			return false;
		}
		
		long fromDate = pref.getLong(SMAAD_START_DATE_KEY, 0);
		// A zero means initializeLTV never stored a start date, so no report is sent.
		if (fromDate == 0) {
			return false;
		}
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, AdvSmaadLTV.MONTH_AGO);
        long sixMonthAgo = c.getTimeInMillis();
        // For example, if now is 1 July, the cutoff is 1 January, and a start date of 31 December
        // ends eligibility.
        if (fromDate < sixMonthAgo) {
        	Log.i(AdvSmaad.TAG, "[isLtvUser] Smaad LTV is Expiration");
        	return false;
        }
        return true;
    }
    

    /**
     * Check Smaad LTV is ready.
     * @param context Android Context
     * @return boolean
     */
    private static boolean isReportReady(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		long lastSend = pref.getLong(AdvSmaadLTV.SMAAD_LTV_LAST_SEND, 0);
		
        // The minimum gap between reports is 2 seconds, or 30 seconds after more than 30 attempts.
        // For example, with cnt 31 and a last send 10 seconds ago, lastSend is not older than the
        // cutoff, so the report is skipped. The default lastSend of 0 always passes.
        int sec = -2;
        int cnt = AdvSmaadLTV.getLtvSendCount(context);
        if (cnt > 30) {
        	sec = -30;
        }

        Calendar c = Calendar.getInstance();
        c.add(Calendar.SECOND, sec);
        
        long seccondsAgo = c.getTimeInMillis();
        Log.i(AdvSmaad.TAG, "[isReportReady] lastSend " + lastSend + " / seccondsAgo " + seccondsAgo);
        if (lastSend < seccondsAgo) {
        	return true;
        }
    	Log.i(AdvSmaad.TAG, "[isReportReady] Smaad LTV is NOT ready.");
        return false;
    }
    
    /**
     * Get the number of send count for LTV.
     * @param context Android Context
     * @return The number of send count
     */
    private static int getLtvSendCount(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getInt(SMAAD_LTV_SEND_COUNT, 0);
    }

    /**
     * An AsyncTask instance runs only once, so reportLTV creates a new task for each report.
     */
    private class SendLtvTask extends AsyncTask<String, Void, Void> {
    	// doInBackground can only be called for one time.
    	@Override
    	protected Void doInBackground(String... args) {
    		SendLtvExec(args);
    		return null;
    	}
    }
    
}
