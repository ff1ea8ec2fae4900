package jp.ralravex.smaad;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class AdvSmaad {
	static final String PREF_NAME = "smaadCnt";
	private static final String PREF_CV_KEY = "connected";
	static final String PREF_REFERRER_KEY = "smaad-referrer";
	public static final String VERSION = "2.2.0";
	
	private static final String SMAAD_SERVER = "ad.smaad.jp";
	private static final String DOWNLOAD_REPORT_API = "https://" + SMAAD_SERVER + "/ping/referrer";
	private static final String CHECK_CV_IMEI_API = "https://" + SMAAD_SERVER + "/ping/didconversion";
	private static final String CHECK_NATURAL_INFLOW_API = "https://" + SMAAD_SERVER + "/api/natural_inflow/inflowCheck.php";
	
	static final String TAG = "AdvSmaad";
	static final boolean IS_LOGGABLE = false;
	
	private boolean autoCheck;
	private Context ct;
	
	// Settings from Initializer
	public String url;					// 1st step
	public boolean isMainThread;		// 2nd step
	/*
	 * When following flags are true, send IMEI SHA1 to Smaad Server
	 */
	public boolean checkMobileIdentity; // 3rd step and sub api
	public boolean checkNaturalInflow;  // sub api
	private String packageId;
	
	/**
	 * Constructor
	 * @param context Android Context
	 * @param checkConvertion Not used; automatic conversion checking is always on
	 */
	public AdvSmaad(Context context, boolean checkConvertion) {
		this.ct = context;
		this.autoCheck = true;
		
		this.url = null;
		this.packageId = null;
		
		this.checkMobileIdentity = true;
		this.checkNaturalInflow = false;
		
		this.isMainThread = Thread.currentThread().equals(this.ct.getMainLooper().getThread());
		
		// Make LTV cookie at first
		AdvSmaadLTV.initializeLTV(this.ct);
	}
	
	/**
	 * Constructor
	 * @param context Android Context
	 */
	public AdvSmaad(Context context) {
		this.ct = context;
		this.autoCheck = true;
		
		this.url = null;
		this.packageId = null;

		this.checkMobileIdentity = true;
		this.checkNaturalInflow = false;
		
		this.isMainThread = Thread.currentThread().equals(this.ct.getMainLooper().getThread());
		
		// Make LTV cookie at first
		AdvSmaadLTV.initializeLTV(this.ct);
	}
	
	/**
	 * When set to false, a recorded conversion is neither checked nor saved,
	 * so the conversion process runs every time.
	 * @param check Whether to check conversion automatically
	 */
	public void setCheck(Boolean check) {
		this.autoCheck = check;
	}
	
	/*
	 * DownlordReport
	 */
	
	/**
	 * This method returns whether a conversion was already recorded.
	 * @return isAlreadyConversion True when it is not the first boot
	 */
	private boolean isAlreadyConversion() {
		SharedPreferences pref = this.ct.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		boolean isNotFirstBoot = pref.getBoolean(PREF_CV_KEY, false);
		Log.i(TAG, "[isAlreadyConversion] is first boot: " + (!isNotFirstBoot));
		return isNotFirstBoot;
	}
	
	/**
	 * Record first boot in SharedPreferences
	 */
	private void saveAlreadyConversion() {
        SharedPreferences pref = this.ct.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        e.putBoolean(PREF_CV_KEY, true);
        e.commit();
        Log.i(TAG, "[saveAlreadyConversion] record: first boot");
	}
	
	/**
	 * Get Smaad Referrer
	 * When return value is null, this install is not from Smaad.
	 * @return SmaadReferrer Smaad referrer
	 */
	private String getSmaadReferrer() {
        SharedPreferences pref = this.ct.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String referrer = pref.getString(PREF_REFERRER_KEY, "");
        
        if (referrer.startsWith("smaad__")) {
        	return referrer;
        }
        
		return null;
	}
	
	/**
	 * Get IMEI SHA1 value or MAC address SHA1, "0" if neither is available
	 * @return result SHA1 Hash value
	 */
	private String getSha1IMEI() {
		String mi = AndroidUtils.getIMEI(this.ct);
    	if (mi == null || mi.equals("")) {
    		mi = AndroidUtils.getMacAddress(this.ct);
    	}
    	if (mi == null || mi.equals("")) {
    		mi = "0";
    	} else {
    		mi = AndroidUtils.sha1(mi);
    	}
    	return mi;
	}
	/*
	 * InflowCheck
	 */
	
	/**
	 * This method asks the Smaad server whether this device already converted for the app.
	 * @return result True when the server answers that the conversion was already done.
	 * @throws IOException If responseCode from Smaad server is not 200, throw this Exception.
	 */
	private boolean didConversionImei() throws IOException {
		if (!this.checkMobileIdentity) {
			return false;
		}
		String packageid = this.packageId;
		// Set() method is higher priority than this.
		if (packageid == null) {
			packageid = ct.getPackageName();
		}
		
		StringBuffer sb = new StringBuffer();
		sb.append(CHECK_CV_IMEI_API);
		sb.append("?mi=");
		sb.append(getSha1IMEI());
		sb.append("&pk=");
		sb.append(packageid);

        URL url = new URL(sb.toString());
        HttpURLConnection con = (HttpURLConnection)url.openConnection();
        con.setRequestMethod("GET"); 
        int responseCode = con.getResponseCode();
        
        if (responseCode != HttpURLConnection.HTTP_OK) {
        	con.disconnect();
        	throw new IOException("responseCode: " + responseCode);
        }
        InputStreamReader isr = new InputStreamReader(con.getInputStream());
        BufferedReader br = new BufferedReader(isr);
        String str = br.readLine();
        br.close();
        con.disconnect();
        Log.i(TAG, "[didConversionImei] is already cv: " + str);
        if (str != null && str.trim().equals("1")) {
        	return true;
        }
		return false;
	}
	
	/**
	 * This method asks the Smaad server whether this install is a natural inflow.
	 * @return result True when the server answers that the app was not installed before.
	 * @throws IOException If responseCode from Smaad server is not 200, throw this Exception.
	 */
	private boolean didNaturalInflow() throws IOException {
		if (!this.checkNaturalInflow) {
			return false;
		}
		String packageid = this.packageId;
		// Set() method is higher priority than this.
		if (packageid == null) {
			packageid = ct.getPackageName();
		}
		
		StringBuffer sb = new StringBuffer();
		sb.append(CHECK_NATURAL_INFLOW_API);
		sb.append("?uid=");
		sb.append(getSha1IMEI());
		sb.append("&pid=");
		sb.append(packageid);

        URL url = new URL(sb.toString());
        HttpURLConnection con = (HttpURLConnection)url.openConnection();
        con.setRequestMethod("GET"); 
        int responseCode = con.getResponseCode();
        
        if (responseCode != HttpURLConnection.HTTP_OK) {
        	con.disconnect();
        	throw new IOException("responseCode: " + responseCode);
        }
        InputStreamReader isr = new InputStreamReader(con.getInputStream());
        BufferedReader br = new BufferedReader(isr);
        String str = br.readLine();
        br.close();
        con.disconnect();
        Log.i(TAG, "[didNaturalInflow] is not installed: " + str);
        if (str != null && str.trim().equals("0")) {
        	return true;
        }
		return false;
	}

	/*
	 * AppliReferrer : 1st step
	 */
	
	/**
	 * This method set redirect url as a result of doConv().
	 * @param appId Smaad app id
	 * @param defaultUrl URL to redirect to
	 */
	public void setRedirectUrl(final String appId, final String defaultUrl) {
		this.packageId = this.ct.getPackageName();
		Log.i(TAG, "[setRedirectUrl] packageid :" + this.ct.getPackageName());
		setRedirectUrl(appId, this.ct.getPackageName(), defaultUrl);
	}
	
	/**
	 * This method set redirect url as a result of doConv().
	 * @param appId Smaad app id
	 * @param packageId Package name of the app.
	 * @param defaultUrl URL to redirect to. Without a scheme, "http" is used.
	 */
	public void setRedirectUrl(final String appId, final String packageId, final String defaultUrl) {
		this.packageId = packageId;
		String cus = null;
		String cuh = null;
		String utf8EncodedUrl = null;
		
		String[] array = defaultUrl.split("://", 2);
		if (array != null && array.length == 2) {
			cus = array[0];
			cuh = array[1];
		} else {
			cus = "http";
			cuh = defaultUrl;
		}
		
		try {
			utf8EncodedUrl = URLEncoder.encode(cuh,"utf8");
		} catch (UnsupportedEncodingException e) {
			utf8EncodedUrl = cuh;
		}
		StringBuffer sb = new StringBuffer();
		sb.append("https://");
		sb.append(SMAAD_SERVER);
		sb.append("/pingFromAppliRdr.php?appid=");
		sb.append(appId);
		sb.append("&s=1&pkid=");
		sb.append(packageId);
		sb.append("&cus=");
		sb.append(cus);
		sb.append("&cuh=");
		sb.append(utf8EncodedUrl);
		
		this.url = sb.toString();
	}
	
	/**
	 * This method set substance of redirection to member variable url.
	 * @param appId Smaad app id
	 * @param cus scheme
	 * @param cuh host
	 */
	public void setRedirectScheme(final String appId, final String cus, final String cuh) {
		Log.i(TAG, "[setRedirectScheme] packageid :" + this.ct.getPackageName());
		setRedirectScheme(appId, this.ct.getPackageName(), cus, cuh);
	}
	
	/**
	 * This method set substance of redirection to member variable url.
	 * @param appId Smaad app id
	 * @param packageId Package name of the app.
	 * @param cus scheme
	 * @param cuh host
	 */
	public void setRedirectScheme(final String appId, final String packageId, final String cus, final String cuh) {
		this.packageId = packageId;
		StringBuffer sb = new StringBuffer();
		sb.append("https://");
		sb.append(SMAAD_SERVER);
		sb.append("/pingFromAppliRdr.php?appid=");
		sb.append(appId);
		sb.append("&s=1&pkid=");
		sb.append(packageId);
		sb.append("&cus=");
		sb.append(cus);
		sb.append("&cuh=");
		try {
			sb.append(URLEncoder.encode(cuh, "utf8"));
		} catch (UnsupportedEncodingException e) {
			sb.append(cuh);
		}
		
		this.url = sb.toString();
	}
	
	/**
	 * This method do normal app-to-app tracking.
	 * When no conversion is known yet, your application will open the redirect url.
	 * You must set up url by setRedirectUrl() before using this method.
	 * */
	public void doConv() {
		Log.i(TAG, "[doConv] autoCheck: " + this.autoCheck);
		if (this.url != null && !this.url.equals("")) {
			if (AndroidUtils.isNetworkConnected(this.ct)) {
				if (!this.autoCheck || !this.isAlreadyConversion()) {
					if (this.isMainThread) {
						Log.i(TAG, "[doConv] current thread: MAIN");
						new DoConvTask().execute();
					} else {
						Log.i(TAG, "[doConv] current thread: SUB");
						this.doConvExec();
					}
				}
			}
		}
	}

	private void doConvExec() {
		try {
			if (this.didNaturalInflow()) {
				if (this.autoCheck) {
					this.saveAlreadyConversion();
				}
				return;
			}
			if (this.didConversionImei()) {
				if (this.autoCheck) {
					this.saveAlreadyConversion();
				}
				return;
			}
		} catch (IOException e) {
			Log.i(TAG, String.valueOf(e.getMessage()));
			return;
		}

		this.doConvOrg();
	}
	
	private void doConvOrg() {
		// Add the device identifier to the existing URL
		StringBuffer sb = new StringBuffer();
		sb.append(this.url);
		if (this.url.indexOf("?") != -1) {
			sb.append("&");
		} else {
			sb.append("?");
		}
		sb.append("uu=");
		sb.append(AdvSmaadLTV.initializeLTV(this.ct));
		if (this.checkMobileIdentity) {
			sb.append("&mi=");
			sb.append(this.getSha1IMEI());
		}
		
		final String requestUrl = sb.toString();
		Intent i = new Intent(Intent.ACTION_VIEW,
		Uri.parse(requestUrl));
		ct.startActivity(i);

		if (this.autoCheck) {
			this.saveAlreadyConversion();
		}
	}
	
	/*
	 * AppliReferrer : 2nd step
	 */

	/**
	 * Smaad Tracking
	 * When no conversion is known yet and the install came from Smaad, your application will send Smaad Server some data.
	 * While referrer is not ready, doConvNetwork() will retry getting referrer in every second.
	 */
	public void doConvNetwork() {
		if (AndroidUtils.isNetworkConnected(this.ct)) {
			if (!this.autoCheck || !this.isAlreadyConversion()) {
				if (this.isMainThread) {
					Log.i(TAG, "[doConvNetwork] current thread: MAIN");
					new DelayDoConvNetworkTask().execute();
				} else {
					Log.i(TAG, "[doConvNetwork] current thread: SUB");
					this.DelayDoConvNetworkExec();
				}
			}
		}
	}
	
	private void DelayDoConvNetworkExec(Integer... args) {
		try {
			this.packageId = ct.getPackageName();
			
			if (this.didNaturalInflow()) {
				if (this.autoCheck) {
					this.saveAlreadyConversion();
				}
				return;
			}
			if (this.didConversionImei()) {
				if (this.autoCheck) {
					this.saveAlreadyConversion();
				}
				return;
			}
		} catch (IOException e) {
			Log.i(TAG, String.valueOf(e.getMessage()));
			return;
		}

		// While referrer is not ready, this process will retry getting referrer in every second.
		int timeout = 10;
		if (args != null && args.length > 0) {
			timeout = args[0];
			// 30 limit
			if (timeout > 30) {
				timeout = 30;
			}
			if (timeout < 1) {
				timeout = 1;
			}
		}
		String referrer = null;
		for (int i = 0; i < timeout; i++) {
			if (referrer != null) {
				break;
			}
			referrer = this.getSmaadReferrer();
			Log.i(TAG, "[DelayDoConvNetworkExec] get referrer: " + i + " / " + referrer);
			if (referrer == null) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
		}

		if (referrer != null) {
			this.doConvNetworkOrg();
		} else if (this.autoCheck) {
			this.saveAlreadyConversion();
		}
	}
	
	/**
	 * Send the conversion when this install came from Smaad.
	 */
	private void doConvNetworkOrg() {
		Log.i(TAG, "[doConvNetworkOrg] autoCheck: " + this.autoCheck);
		String referrer = this.getSmaadReferrer();
		if (referrer == null) {
			Log.i(TAG, "[doConvNetworkOrg] This install is not from Smaad.");
			if (this.autoCheck) {
				this.saveAlreadyConversion();
			}
			return;
		} else {
			if (!AndroidUtils.isNetworkConnected(this.ct)) {
				return;
			}
			try {
				this.execConvNetwork(referrer);
				if (this.autoCheck) {
					this.saveAlreadyConversion();
				}
			} catch (IOException e) {
				if (Log.isLoggable(TAG, Log.ERROR)) {
					Log.e(TAG, String.valueOf(e.getMessage()));
				}
			}
		}
	}
	
	/**
	 * Send app information to Smaad server for conversion.
	 * @param reffere value of referrer
	 * @throws IOException if responseCode is not 200
	 */
	private void execConvNetwork(String reffere) throws IOException {
		StringBuffer sb = new StringBuffer(DOWNLOAD_REPORT_API);
		sb.append("?affid=");
		if (reffere != null) {
			sb.append(URLEncoder.encode(reffere, "UTF-8"));
		}
		sb.append("&v=");
		sb.append(AdvSmaad.VERSION);
		
		// LTV initializeLTV
		sb.append("&uu=");
		sb.append(AdvSmaadLTV.initializeLTV(this.ct));
		
		if (this.checkMobileIdentity) {
			sb.append("&mi=");
			sb.append(this.getSha1IMEI());
		}

		// Connecting and reading
        URL url = new URL(sb.toString());
        HttpURLConnection con = (HttpURLConnection)url.openConnection();
        con.setRequestMethod("GET");
        int responseCode = con.getResponseCode();
        con.disconnect();
        if (Log.isLoggable(TAG, Log.INFO)) {
        	Log.i(TAG, "[execConvNetwork] responseCode: " + responseCode);
        }
        if (responseCode != HttpURLConnection.HTTP_OK) {
        	throw new IOException("responseCode is not 200");
        }
	}
	
	/**
	 * Report the LTV scene "ltv1" to the Smaad server.
	 * @param context Android Context
	 */
	public static void reportLTV1(Context context) {
		reportLtv(context, "ltv1");
	}
	
	/**
	 * Report the LTV scene "ltv2" to the Smaad server.
	 * @param context Android Context
	 */
	public static void reportLTV2(Context context) {
		reportLtv(context, "ltv2");
	}
	
	/**
	 * Report the LTV scene "withdrawal" to the Smaad server.
	 * @param context Android Context
	 */
	public static void reportWithdrawal(Context context) {
		reportLtv(context, "withdrawal");
	}
	
	/**
	 * Report an LTV scene to the Smaad server when the network is connected.
	 * @param context Android Context
	 * @param scene value of scene ("ltv1"|"ltv2"|"withdrawal")
	 */
    private static void reportLtv(Context context, String scene) {
    	if (context == null) return;
    	if (scene == null) return;
    	
		if (AndroidUtils.isNetworkConnected(context)) {
	    	AdvSmaadLTV ltv = new AdvSmaadLTV(context);
	    	ltv.reportLTV(scene);
		}
    }

    private class DelayDoConvNetworkTask extends AsyncTask<Integer, Void, Void> {
    	@Override
    	protected Void doInBackground(Integer... args) {
    		DelayDoConvNetworkExec(args);
    		return null;
    	}
    }
    
    private class DoConvTask extends AsyncTask<Void, Void, Void> {
    	@Override
    	protected Void doInBackground(Void... args) {
    		doConvExec();
    		return null;
    	}
    }
}
