/*
 * Measures ad-driven install conversions and forwards LTV events. A caller builds a tracking
 * redirect URL with a setRedirect method, then calls doConv or doConvNetwork; both check
 * connectivity and a locally stored "already measured" flag, and run the server checks on a
 * background AsyncTask when the object was built on the main thread, or inline otherwise. doConv's
 * path asks the server about organic installs and earlier conversions, then opens the redirect URL
 * through an ACTION_VIEW intent carrying the LTV UUID and hashed device identifier.
 * doConvNetwork's path instead polls the preferences file for the referrer that
 * AdvSmaadInstallReceiver writes, and reports it to the server. Both paths store the flag when
 * autoCheck is on, so later calls stop early.
 */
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

/**
 * コンバージョン計測をするクラス
 */
public class AdvSmaad {

	/** ログ出力フラグ */
	static final boolean IS_LOGGABLE = false;

	/** ログタグ */
	static final String TAG = "AdvSmaad";

	/** SMAAD のサーバー */
	private static final String SMAAD_SERVER = "ad.smaad.jp";

	/** コンバージョン 計測済みか調べるAPI */
	private static final String CHECK_CV_IMEI_API = "https://" + SMAAD_SERVER + "/ping/didconversion";

	/** 自然流入の状況を調べるAPI */
	private static final String CHECK_NATURAL_INFLOW_API = "https://" + SMAAD_SERVER + "/api/natural_inflow/inflowCheck.php";

	/** Google playにある広告経由の場合、データ送信するAPI */
	private static final String DOWNLOAD_REPORT_API = "https://" + SMAAD_SERVER + "/ping/referrer";

    /** コンバージョン計測済みフラグ保存ファイル名 */
    static final String PREF_NAME = "smaadCnt";
    
    /** コンバージョン計測済みフラグキー */
    private static final String PREF_CV_KEY = "connected";

    /** リファラー引数保存キー */
    static final String PREF_REFERRER_KEY = "smaad-referrer";

	/** 現在のバージョン */
	public static final String VERSION = "2.2.0";

    /** Contextクラス */
    private Context ct;

    /** 計測用リダイレクトURL */
    public String url;

    /** パッケージ名 */
    private String packageId;

    /** コンバージョンが計測済みかを自動的に調べる */
    private boolean autoCheck;

    /** 端末識別子(IMEIまたはMac Addressのハッシュ)を利用するか */
    public boolean checkMobileIdentity;

    /** 自然流入判定を行うか */
    public boolean checkNaturalInflow;

    /** メインスレッドかサブスレッドか */
    public boolean isMainThread;

	/**
	 * コンストラクタ.
	 *
	 * @param ct    AndroidのContext
	 * @param check 使用されない
	 */
    public AdvSmaad(Context ct, boolean check) {
		// Both constructors set the same defaults, so a new instance checks the local flag, sends
		// the hashed device identifier and skips the organic-install check until the public fields
		// are changed.
		this.ct = ct;
		autoCheck = true;
		url = null;
		packageId = null;
		checkMobileIdentity = true;
		checkNaturalInflow = false;
		// The thread is captured once here, so doConv and doConvNetwork later choose between
		// AsyncTask and inline work by the constructing thread, not by the thread that calls them.
		this.isMainThread = Thread.currentThread().equals(ct.getMainLooper().getThread());

		// Issues or reloads the persistent UUID and sets its cookie right away; the returned value
		// is dropped here and read again when a request URL is built.
		AdvSmaadLTV.initializeLTV(this.ct);
	}


	/**
	 * インスタンス生成.
	 *
	 * すでにコンバージョン計測済みの場合は計測しない。
	 *
	 * @param ct AndroidのContext
	 */
    public AdvSmaad(Context ct) {
		this.ct = ct;
		autoCheck = true; //コンバージョン計測済みかを自動的に調べる
		url = null;
		packageId = null;
		checkMobileIdentity = true;
		checkNaturalInflow = false;
		this.isMainThread = Thread.currentThread().equals(ct.getMainLooper().getThread());

		AdvSmaadLTV.initializeLTV(this.ct);
	}


	/**
	 * 既にコンバージョン計測済みか確認.
	 *
	 * @return true:計測済み
	 */
	private boolean isAlreadyConversion() {
		//コンバージョン計測済みフラグファイルから取り出す
		SharedPreferences pref = ct.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// A missing file or key reads as false, so a fresh install counts as not yet measured.
		boolean isNotFirstBoot = pref.getBoolean(PREF_CV_KEY, false);
		Log.i(TAG, "[isAlreadyConversion] is first boot: " + !isNotFirstBoot);
		return isNotFirstBoot;
	}


	/**
	 * コンバージョン計測済みフラグを保存.
	 */
    private void saveAlreadyConversion() {
        //コンバージョン計測済みフラグファイルに書き込む
		SharedPreferences pref = ct.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor e = pref.edit();
		e.putBoolean(PREF_CV_KEY, true);
		// commit writes synchronously, so the flag is on disk before the background path returns;
		// its boolean result is not checked.
		e.commit();
		Log.i(TAG, "[saveAlreadyConversion] record: first boot");
	}


	/**
	 * The parameter is a boxed Boolean, so passing null throws a NullPointerException on unboxing.
	 * With autoCheck off, doConv and doConvNetwork skip the local flag check and the flag is never
	 * written.
	 */
	public void setCheck(Boolean isCheck) {
		autoCheck = isCheck;
	}


	/**
	 * SMAADのリファラーを取得する。
	 *
	 * @return SMAADのリファラー。ない場合は null
	 */
	private String getSmaadReferrer() {
		SharedPreferences pref = ct.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// A missing key gives an empty string, which fails the prefix test below, so both "no
		// referrer" and "foreign referrer" return null.
		String referrer = pref.getString(PREF_REFERRER_KEY, "");
		// SMAADかを判定する
		if (!referrer.startsWith("smaad__")) {
			// SMAADのリファラーと違う場合は、計測を中断する
			referrer = null;
		}
		return referrer;
	}


	/**
	 * IMEI もしくは Mac Addressをsha1でハッシュしたものを取得する
	 *
	 * @return sha1でハッシュした mobile identity
	 */
	private String getSha1IMEI() {
		String mobileIdentity = AndroidUtils.getIMEI(ct);
		// Falls back from IMEI to MAC address when the first is null or empty.
		if (mobileIdentity == null || mobileIdentity.equals("")) {
			//IMEIが取れない場合、代替としてMac Address を使う
			mobileIdentity = AndroidUtils.getMacAddress(ct);
		}
		// With neither identifier available the literal "0" is sent unhashed; otherwise the SHA-1
		// of whichever identifier was found is returned.
		if (mobileIdentity == null || mobileIdentity.equals("")) {
			//IMEIもMac Addressも取れない場合
			mobileIdentity = "0";
		} else {
			//取れた場合、sha1でハッシュする
			mobileIdentity = AndroidUtils.sha1(mobileIdentity);
		}
		return mobileIdentity;
	}


	/**
	 * すでにコンバージョン計測済みかをチェック.
	 *
	 *
	 * @return コンバージョン計測済みの場合、true
	 * @throws IOException 通信エラーの場合
	 */
	private boolean didConversionImei() throws IOException {
		// With checkMobileIdentity off this returns false without any network request.
		boolean isCV = false;

		if (checkMobileIdentity) {
			String packageid = packageId;
			// A package ID stored by a setRedirect method wins; otherwise the app's own package
			// name is used.
			if (packageid == null) packageid = ct.getPackageName();

			StringBuffer sb = new StringBuffer();
			sb.append(CHECK_CV_IMEI_API);
			sb.append("?mi=");
			// The hashed identifier and package are appended without URL encoding.
			sb.append(getSha1IMEI());
			sb.append("&pk=");
			sb.append(packageid);

			//計測済みかをサーバーに問い合わせる
			URL url = new URL(sb.toString());
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			connection.setRequestMethod("GET");
			int responseCode = connection.getResponseCode();
			// Any status other than 200 becomes an IOException, which doConvExec treats as "do not
			// measure" without storing the flag.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				connection.disconnect();
				throw new IOException("responseCode: "+responseCode);
			}
			InputStreamReader in = new InputStreamReader(connection.getInputStream());
			BufferedReader cReader = new BufferedReader(in);
			// Only the first line of the body is read; a trimmed "1" means already converted, and
			// anything else, including an empty body, means not.
			String str = cReader.readLine();
			cReader.close();
			connection.disconnect();
			Log.i(TAG, "[didConversionImei] is already cv: " + str);
			if (str != null && str.trim().equals("1")) {
				//1の場合のみ、すでにコンバージョン計測済みのIMEI
				isCV = true;
			}
		}
		return isCV;
	}


	/**
	 * 自然流入判定を行う
	 *
	 * @return インストールされていない場合、true
	 * @throws IOException 通信エラーの場合
	 */
	private boolean didNaturalInflow() throws IOException {
		// checkNaturalInflow is false in both constructors, so this returns false with no request
		// unless a caller sets the public field.
		boolean isInstall = false;
		// 自然流入FLGがOFFの場合は処理しない
		if (checkNaturalInflow) {
			String packageid = packageId;
			if (packageid == null) packageid = ct.getPackageName();

			StringBuffer sb = new StringBuffer();
			sb.append(CHECK_NATURAL_INFLOW_API);
			sb.append("?uid=");
			sb.append(getSha1IMEI());
			sb.append("&pid=");
			sb.append(packageid);

			//自然流入判定を実施する
			URL url = new URL(sb.toString());
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			connection.setRequestMethod("GET");
			int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				connection.disconnect();
				throw new IOException("responseCode: "+ responseCode);
			}
			InputStreamReader in = new InputStreamReader(connection.getInputStream());
			BufferedReader cReader = new BufferedReader(in);
			String str = cReader.readLine();
			cReader.close();
			connection.disconnect();
			Log.i(TAG, "[didNaturalInflow] is not installed: " + str);
			// A true result makes the callers treat the install as organic and skip measurement.
			if (str != null && str.trim().equals("0")) {
				// 0の場合のみ、インストールされていない
				isInstall = true;
			}
		}
		return isInstall;
	}


	/**
	 * リダイレクト先URLを設定する.
	 *
	 * パッケージIDが任意で設定できるようになっている点が違う。
	 *
	 * @param appli   SMAADのID
	 * @param pkgId   Google Android Marketに登録されている ID
	 * @param service URI
	 */
	public void setRedirectUrl(String appli, String pkgId, String service) {
		// Stored so the later server checks in doConv's path query with the same package.
		packageId = pkgId;

		//スキーマ部とその他を分解する
		String cus = "http"; //省略された場合のデフォルト
		String cuh = service;
		String[] array = service.split("://", 2);
		if (array.length == 2) {
			cus = array[0];
			cuh = array[1];
		}
		String urlEnc = cuh;
		try {
			//文字コードをUTF-8にする
			urlEnc = URLEncoder.encode(cuh, "utf8");
		} catch (UnsupportedEncodingException e) {
			//エンコードできない場合はそのまま
		}

		//URLを作成する
		StringBuffer sb = new StringBuffer();
		sb.append("https://");
		sb.append(SMAAD_SERVER);
		// appli and pkgId go in unencoded.
		sb.append("/pingFromAppliRdr.php?appid=");
		sb.append(appli);
		sb.append("&s=1&pkid=");
		sb.append(pkgId);
		sb.append("&cus=");
		sb.append(cus);
		sb.append("&cuh=");
		sb.append(urlEnc);
		url = sb.toString();
	}


	/**
	 * スキーマを指定するバージョン.
	 *
	 * @param  appli   SMAADのID
	 * @param  pkgId   Google Android Marketに登録されている ID(通常はアプリのパッケージ名)
	 * @param  scheme  スキーマのみ(http://や、market:// は不要)
	 * @param  service Google Android Marketに表示されたURL.ただしスキーマ部分は不要
	 */
	public void setRedirectScheme(String appli, String pkgId, String scheme, String service) {
		// Same URL shape as the three-argument setRedirectUrl, but the scheme arrives separately,
		// so nothing is split and the scheme is appended unencoded.
		packageId = pkgId;

		//URLを作成する
		StringBuffer sb = new StringBuffer();
		sb.append("https://");
		sb.append(SMAAD_SERVER);
		sb.append("/pingFromAppliRdr.php?appid=");
		sb.append(appli);
		sb.append("&s=1&pkid=");
		sb.append(pkgId);
		sb.append("&cus=");
		sb.append(scheme);
		sb.append("&cuh=");
		try {
			sb.append(URLEncoder.encode(service, "utf8"));
		} catch (UnsupportedEncodingException e) {
			sb.append(service);
		}
		url = sb.toString();
	}


	/**
	 * 自動的にパッケージIDを設定するバージョン.
	 *
	 * @param appli   SMAADのID
	 * @param service URI
	 */
	public void setRedirectUrl(String appli, String service) {
		//パッケージ名を取得して引き渡す
		packageId = ct.getPackageName();
		Log.i(TAG, "[setRedirectUrl] packageid :" + ct.getPackageName());
		// The three-argument overload sets packageId again to the same package name.
		setRedirectUrl(appli, ct.getPackageName(), service);
	}


	/**
	 * 自動的にパッケージIDを設定するバージョン.
	 *
	 * @param appli  SMAADのID
	 * @param scheme スキーマのみ(http://や、market:// は不要)
	 * @param host   Google Android Marketに表示されたURL.ただしスキーマ部分は不要
	 */
	public void setRedirectScheme(String appli, String scheme, String host) {
		//パッケージ名を取得して引き渡す
		Log.i(TAG, "[setRedirectScheme] packageid :" + ct.getPackageName());
		// This overload does not set packageId itself; the four-argument overload it calls does.
		setRedirectScheme(appli, ct.getPackageName(), scheme, host);
	}


	/**
	 * 計測動作の実体.
	 */
	public void doConv() {
		Log.i(TAG, "[doConv] autoCheck: " + autoCheck);
		// Nothing happens until a setRedirect method has built url.
		if (url == null || url.equals("")) {
			return;
		}

		//ネットワークに接続しているかを確認する
		if (!AndroidUtils.isNetworkConnected(ct)) {
			//ネットワークに接続していない場合は、計測しない
			return;
		}

		//すでにコンバージョン計測済みか判定する
		if (autoCheck && isAlreadyConversion()) {
			//コンバージョン計測済みの場合は計測しない。
			return;
		}

		//メインスレッドで隔離
		if (isMainThread) {
			// Android forbids network calls on the main thread, so the server checks move to an
			// AsyncTask there; doConv then returns before they finish and reports no result to its
			// caller.
			Log.i(TAG, "[doConv] current thread: MAIN");
			new DoConvTask().execute();
		} else {
			Log.i(TAG, "[doConv] current thread: SUB");
			// On a worker thread the checks and the intent launch run synchronously and block the
			// caller.
			doConvExec();
		}
	}


	/**
	 * 計測動作の実体（非同期対応）
	 */
	private class DoConvTask extends AsyncTask<Void, Void, Void>{
		@Override
		protected Void doInBackground(Void... args) {
			// Runs the whole check-and-launch sequence off the main thread; the task returns
			// nothing.
			doConvExec();
			return null;
		}
	}


	/**
	 * 広告経由で起動された場合のコンバージョン計測.
	 *
	 * そのURLに対するアクセス送信する。
	 */
	private void doConvExec() {
		// The organic-install check runs before the earlier-conversion check; a positive answer
		// from either stores the flag when autoCheck is on, so the server is not asked again on
		// later launches.
		try {
			//自然流入判定を行う
			if (didNaturalInflow()) {
				//判定結果が0の場合は計測しない
				if (autoCheck) {
					//既にコンバージョン計測済みフラグを保存する
					saveAlreadyConversion();
				}
				return;
			}
			//コンバージョン計測済みか判定する
			if (didConversionImei()) {
				//コンバージョン計測済みの場合は計測しない。
				if (autoCheck) {
					//既にコンバージョン計測済みフラグを保存する
					saveAlreadyConversion();
				}
				return;
			}
		} catch (IOException e) {
			//通信エラーの場合は、計測しない
			Log.i(TAG, String.valueOf(e.getMessage()));
			// A network error returns without storing the flag, so the next doConv call retries
			// the checks.
			return;
		}

		// Reached only when both server checks answered no.
		doConvOrg();
	}


	/**
	 * 純粋にアクセス先へアクセスすることによってコンバージョン計測を行う.
	 */
	private void doConvOrg() {
		//URLを拡張し、LTVのUUIDとIMEIをハッシュ化した値を追加する
		StringBuffer sb = new StringBuffer();
		sb.append(url);
		// The redirect URL built by setRedirectUrl already holds a query, so the extra parameters
		// join with "&", giving for example "...&cuh=X&uu=<uuid>&mi=<hash>".
		if (url.indexOf("?") != -1) {
			//すでにパラメータが付加されている場合の、concat
			sb.append("&");
		} else {
			sb.append("?");
		}
		//LTV用
		sb.append("uu=");
		// Returns the stored UUID, issuing and saving one first if none exists.
		sb.append(AdvSmaadLTV.initializeLTV(ct));
		//IMEI
		if (checkMobileIdentity) {
			sb.append("&mi=");
			sb.append(getSha1IMEI());
		}

		String requestUrl = sb.toString();

		//リダイレクトするIntent(PlayStore または Browser)
		Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(requestUrl));
		// The view intent hands the tracking URL to whichever app resolves it, such as the store
		// or a browser.
		ct.startActivity(i);
		// The flag is written only after startActivity returns, so an exception there leaves it
		// unset.
		if (autoCheck) {
			//既にコンバージョン計測済みフラグを保存する
			saveAlreadyConversion();
		}
	}


	/**
	 * ダウンロード経由の計測.
	 */
	public void doConvNetwork() {
		//ネットワークに接続しているかを確認する
		if (!AndroidUtils.isNetworkConnected(ct)) {
			//ネットワークに接続していない場合は、計測しない
			return;
		}

		//すでにコンバージョン計測済みか判定する
		if (autoCheck && isAlreadyConversion()) {
			//コンバージョン計測済みの場合は計測しない。
			return;
		}

		//メインスレッドで隔離
		if (isMainThread) {
			Log.i(TAG, "[doConvNetwork] current thread: MAIN");
			// execute() passes no arguments, so DelayDoConvNetworkExec receives an empty array and
			// polls the default 10 times.
			new DelayDoConvNetworkTask().execute();
		} else {
			Log.i(TAG, "[doConvNetwork] current thread: SUB");
			// Called with no varargs, so the same 10-try default applies, and the caller's thread
			// blocks for up to about 10 seconds.
			DelayDoConvNetworkExec();
		}
	}


	/**
	 * 計測動作の実体（非同期対応）
	 */
	private class DelayDoConvNetworkTask extends AsyncTask<Integer, Void, Void>{
		@Override
		protected Void doInBackground(Integer... args) {
			// Forwards the task's arguments so a caller of execute could set the number of polls.
			DelayDoConvNetworkExec(args);
			return null;
		}
	}


	/**
	 * ダウンロード経由の計測.
	 *
	 * @param args リファラー取得の試行回数(秒)
	 */
	private void DelayDoConvNetworkExec(Integer... args) {
		try {
			// Forces the package to this app, replacing any pkgId stored by a setRedirect method,
			// before the server checks run.
			packageId = ct.getPackageName();

			//自然流入判定を行う
			if (didNaturalInflow()) {
				//判定結果が0の場合は計測しない
				if (autoCheck) {
					//既にコンバージョン計測済みフラグを保存する
					saveAlreadyConversion();
				}
				return;
			}
			//コンバージョン計測済みか判定する
			if (didConversionImei()) {
				//コンバージョン計測済みの場合は計測しない。
				if (autoCheck) {
					//既にコンバージョン計測済みフラグを保存する
					saveAlreadyConversion();
				}
				return;
			}

		} catch (IOException e) {
			Log.i(TAG, String.valueOf(e.getMessage()));
			return;
		}

		//試行回数
		int count = 10; //引数がない場合のデフォルト
		if (args != null && args.length>0) {
			count = args[0];
		}
		if (count > 30) {
			count = 30; //上限30秒
		}
		if (count < 1) {
			count = 1; //下限1秒
		}

		//リファラーが保存されるまで1秒ずつ待つ
		String referrer = null;
		// The install receiver may write the referrer after the app has started, so the
		// preferences are read up to count times, sleeping one second after each miss; count 10
		// means at most 10 reads and about 10 seconds of blocking.
		for(int i=0; i<count; i++) {
			referrer = getSmaadReferrer();
			Log.i(TAG, "[DelayDoConvNetworkExec] get referrer: " + i + " / " + referrer);
			if (referrer != null) {
				break;
			}
			try {
				// An interruption is swallowed and the loop simply goes on to the next read.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
		// Without a referrer in time the flag is still stored when autoCheck is on, so this
		// install is never measured on a later launch.
		if (referrer != null) {
			//時間内にリファラーを取得できた場合、コンバージョン計測を行う
			doConvNetworkOrg();
		} else {
			//時間内にリファラーを取得できなかった場合は計測しない
			if (autoCheck) {
				//既にコンバージョン計測済みフラグを保存する
				saveAlreadyConversion();
			}
		}
	}


	/**
	 * リファラーを使ってコンバージョン計測を行う(Google Play).
	 */
	private void doConvNetworkOrg() {
		Log.i(TAG, "[doConvNetworkOrg] autoCheck: " + autoCheck);

		// The referrer is read again here rather than passed in from the polling loop.
		String referrer = getSmaadReferrer();
		if (referrer == null) {
			//SMAAD Referrerが発生していない場合、スルーする
			Log.i(TAG, "[doConvNetworkOrg] This install is not from Smaad.");
			if (autoCheck) {
				//コンバージョン計測済みフラグを保存する
				saveAlreadyConversion();
			}
		} else {
			//SMAAD Referrerが発生している場合
			if (AndroidUtils.isNetworkConnected(ct)) {
				//ネットワークに接続中であることを確認する
				try {
					// The flag is stored only after a 200 answer; an IOException, or a lost
					// connection that skips the send, leaves it unset so a later call can retry.
					execConvNetwork(referrer);
					//コンバージョンが計測できた場合のみ、フラグを保存する
					if (autoCheck) {
						//コンバージョン計測済みフラグを保存する
						saveAlreadyConversion();
					}
				} catch (IOException e) {
					// The error log is gated on the level configured for the tag.
					if (Log.isLoggable(TAG, Log.ERROR)) {
						Log.e(TAG, String.valueOf(e.getMessage()));
					}
					//エラーが発生した場合は、コンバージョン計測済みフラグを保存しない。
				}
			}
		}
	}


	/**
	 * サーバーへ送信.
	 *
	 * コンバージョン計測を行う
	 *
	 * @param reffere Google Play から送られるリファラー値.
	 * @throws IOException 通信エラーの場合
	 */
	private void execConvNetwork(String reffere) throws IOException {
		//リファラーとUUIDを送信する
		StringBuffer sb = new StringBuffer(DOWNLOAD_REPORT_API);
		sb.append("?affid=");
		if (reffere != null) {
			// The referrer is URL-encoded here, unlike the identifiers in the other requests; a
			// null referrer leaves affid empty.
			sb.append(URLEncoder.encode(reffere, "UTF-8"));
		}
		sb.append("&v=");
		sb.append(VERSION);
		//LTV用
		sb.append("&uu=");
		sb.append(AdvSmaadLTV.initializeLTV(ct));
		//IMEI
		if (checkMobileIdentity) {
			sb.append("&mi=");
			sb.append(getSha1IMEI());
		}

		//SMAADサーバーへ送信する
		URL url = new URL(sb.toString());
		HttpURLConnection connection = (HttpURLConnection)url.openConnection();
		connection.setRequestMethod("GET");

		//リターンを受け取る
		int responseCode = connection.getResponseCode();
		// The body is never read; the connection is closed first and only the status code decides
		// success.
		connection.disconnect();
		if (Log.isLoggable(TAG, Log.INFO)) {
			Log.i(TAG, "[execConvNetwork] responseCode: " + responseCode);
		}
		if (responseCode != HttpURLConnection.HTTP_OK) {
			throw new IOException("responseCode is not 200");
		}
	}


	//------------------------------------------------------------//
	//							LTV								  //
	//------------------------------------------------------------//

	/**
	 * LTV の計測 (ltv1)
	 *
	 * @param context 呼び出し元の Context
	 */
	public static void reportLTV1(Context context) {
		// Public entry for the "ltv1" scene; the same applies to the two wrappers below.
		reportLtv(context, "ltv1");
	}


	/**
	 * LTV の計測 (ltv2)
	 *
	 * @param context 呼び出し元の Context
	 */
	public static void reportLTV2(Context context) {
		reportLtv(context, "ltv2");
	}


	/**
	 * LTV の退会の計測
	 *
	 * @param context 呼び出し元の Context
	 */
	public static void reportWithdrawal(Context context) {
		reportLtv(context, "withdrawal");
	}


	/**
	 * LTV の計測
	 *
	 * @param context 呼び出し元の Context
	 * @param scene   ltv1 , ltv2 , withdrawal のいずれか
	 */
	private static void reportLtv(Context context, String scene) {
		// Silently does nothing on null input or when isNetworkConnected reports no connection; no
		// result reaches the caller.
		if (context == null || scene == null) {
			return;
		}
		if (!AndroidUtils.isNetworkConnected(context)) {
			// ネットワーク接続未接続なので、LTV報告せず終了
			return;
		}
		//LTV計測用のインスタンスを生成
		AdvSmaadLTV ltv = new AdvSmaadLTV(context);
		ltv.reportLTV(scene);
	}


}
