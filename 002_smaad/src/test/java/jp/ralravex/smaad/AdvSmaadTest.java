/*
 * Exercises AdvSmaad against the server from a plain Activity. It covers referrer storage, the
 * one-time conversion with redirect, redirect URL building, the device id behind "mi", and
 * referrer reporting. It also covers what happens with the server or network down, and the LTV
 * reports with their rate limit, send count, withdrawal and six-month end. Conversion state lives
 * in the "smaadCnt" preferences, while LTV state and the uuid live in the default preferences.
 */
package jp.ralravex.smaad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.SmaadServer;

@RunWith(RobolectricTestRunner.class)
public class AdvSmaadTest {
	private static final String SERVER = "https://ad.smaad.jp";
	/** sha1 of the MAC address that Android gives every app, "02:00:00:00:00:00" */
	private static final String MAC_SHA1 = "c1976429369bfe063ed8b3409db7c7e7d87196d9";

	private SmaadServer server;
	private Activity activity;
	private String pkg;

	@Before
	public void setUp() throws IOException {
		server = new SmaadServer().start();
		// AsyncTasks run at once, so each call has finished when it returns
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		pkg = activity.getPackageName();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void receiveReferrer(String referrer) {
		Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
		if (referrer != null) {
			intent.putExtra("referrer", referrer);
		}
		// Calls the receiver directly instead of broadcasting, so the referrer is stored before
		// the call returns.
		new AdvSmaadInstallReceiver().onReceive(activity, intent);
	}

	private SharedPreferences smaadPrefs() {
		return activity.getSharedPreferences("smaadCnt", Context.MODE_PRIVATE);
	}

	private SharedPreferences ltvPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(activity);
	}

	private String uuid() {
		return ltvPrefs().getString("smaad-uuid", null);
	}

	private void networkDown() {
		// A null active network makes isNetworkConnected false, so no request goes out.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	@Test
	public void installReferrerIsStored() {
		receiveReferrer(null);
		// A broadcast without a referrer extra stores nothing.
		assertFalse(smaadPrefs().contains("smaad-referrer"));
		receiveReferrer("smaad__123");
		assertEquals("smaad__123", smaadPrefs().getString("smaad-referrer", null));
	}

	@Test
	public void doConvOpensRedirectUrlOnce() {
		AdvSmaad smaad = new AdvSmaad(activity);
		smaad.doConv();
		// Without a redirect URL, doConv sends nothing.
		assertEquals(Collections.emptyList(), server.getRequests());

		smaad.setRedirectUrl("42", "market://details?id=a.b");
		// The redirect target is split at "://": the scheme goes to cus, and the rest,
		// URL-encoded, goes to cuh.
		assertEquals(SERVER + "/pingFromAppliRdr.php?appid=42&s=1&pkid=" + pkg + "&cus=market&cuh=details%3Fid%3Da.b", smaad.url);
		smaad.doConv();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		// The opened URL is the redirect URL with the stored uuid and the hashed device id
		// appended, while the server sees only the conversion ping.
		assertEquals(smaad.url + "&uu=" + uuid() + "&mi=" + MAC_SHA1, opened.getDataString());
		assertEquals(Arrays.asList(SERVER + "/ping/didconversion?mi=" + MAC_SHA1 + "&pk=" + pkg), server.getRequests());
		assertTrue(smaadPrefs().getBoolean("connected", false));

		smaad.doConv();
		// Once "connected" is true, doConv neither opens the URL nor pings again.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(1, server.getRequests().size());
	}

	@Test
	public void redirectUrlWithoutSchemeAndRedirectScheme() {
		AdvSmaad smaad = new AdvSmaad(activity);
		smaad.setRedirectUrl("7", "x.y", "example.com/a b");
		// The three-argument form takes the package id explicitly. A target without "://" is given
		// scheme http, and its space is encoded as "+".
		assertEquals(SERVER + "/pingFromAppliRdr.php?appid=7&s=1&pkid=x.y&cus=http&cuh=example.com%2Fa+b", smaad.url);
		smaad.setRedirectScheme("7", "market", "details?id=x.y");
		// setRedirectScheme takes the scheme and the rest separately and uses the activity's own
		// package.
		assertEquals(SERVER + "/pingFromAppliRdr.php?appid=7&s=1&pkid=" + pkg + "&cus=market&cuh=details%3Fid%3Dx.y", smaad.url);
	}

	@Test
	public void deviceImeiIsPreferredToMacAddress() {
		// With READ_PHONE_STATE granted, getIMEI returns the device id, and its hash replaces the
		// MAC hash in mi.
		shadowOf(activity.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE");
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		AdvSmaad smaad = new AdvSmaad(activity);
		smaad.setRedirectUrl("1", "http://example.com");
		smaad.doConv();
		assertEquals(Arrays.asList(SERVER + "/ping/didconversion?mi=31f455635a12252f8cedb39cd7533fc58a064bff&pk=" + pkg),
				server.getRequests());
	}

	@Test
	public void doConvNetworkReportsSmaadReferrer() {
		receiveReferrer("smaad__abc");
		AdvSmaad smaad = new AdvSmaad(activity);
		smaad.doConvNetwork();
		// The referrer is reported after the conversion ping, carrying the stored uuid and the
		// hashed device id.
		assertEquals(Arrays.asList(SERVER + "/ping/didconversion?mi=" + MAC_SHA1 + "&pk=" + pkg,
				SERVER + "/ping/referrer?affid=smaad__abc&v=2.2.0&uu=" + uuid() + "&mi=" + MAC_SHA1),
				server.getRequests());
		assertTrue(smaadPrefs().getBoolean("connected", false));

		smaad.doConvNetwork();
		// A second call sends nothing once the conversion is recorded.
		assertEquals(2, server.getRequests().size());
	}

	@Test
	public void conversionKnownToServerIsRecordedWithoutReport() {
		receiveReferrer("smaad__abc");
		new AdvSmaad(activity).doConvNetwork();
		// the app is installed again: local records are gone, the server still knows the device
		smaadPrefs().edit().remove("connected").commit();
		AdvSmaad smaad = new AdvSmaad(activity);
		smaad.setRedirectUrl("42", "market://details?id=a.b");
		smaad.doConv();
		smaad.doConvNetwork();
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Only one more ping is made, from doConv. Its answer records the conversion, so no
		// redirect opens and doConvNetwork sends nothing.
		assertEquals(3, server.getRequests().size());
		assertTrue(server.getRequests().get(2).startsWith(SERVER + "/ping/didconversion?"));
		assertTrue(smaadPrefs().getBoolean("connected", false));
	}

	@Test
	public void otherReferrerIsRecordedButNotReported() {
		receiveReferrer("utm_source=other");
		new AdvSmaad(activity).doConvNetwork();
		// Only the conversion ping is sent; this referrer is not reported, yet the conversion is
		// still recorded.
		assertEquals(1, server.getRequests().size());
		assertTrue(smaadPrefs().getBoolean("connected", false));
	}

	@Test
	public void serverDownLeavesConversionUnrecorded() throws IOException {
		ServerSocket socket = new ServerSocket(0);
		int deadPort = socket.getLocalPort();
		socket.close();
		// Sets the HTTPS proxy port to a port that was just freed, so requests cannot connect.
		System.setProperty("https.proxyPort", String.valueOf(deadPort));
		receiveReferrer("smaad__abc");

		AdvSmaad smaad = new AdvSmaad(activity);
		smaad.doConvNetwork();
		assertFalse(smaadPrefs().getBoolean("connected", false));

		// With checkMobileIdentity off, doConvNetwork must still leave the conversion unrecorded
		// when the request fails.
		smaad.checkMobileIdentity = false;
		smaad.doConvNetwork();
		assertFalse(smaadPrefs().getBoolean("connected", false));
	}

	@Test
	public void noNetworkSendsNothing() {
		receiveReferrer("smaad__abc");
		AdvSmaad smaad = new AdvSmaad(activity);
		smaad.setRedirectUrl("42", "market://details?id=a.b");
		networkDown();
		smaad.doConv();
		smaad.doConvNetwork();
		AdvSmaad.reportLTV1(activity);
		// Nothing reaches the server and nothing is recorded.
		assertEquals(Collections.emptyList(), server.getRequests());
		assertFalse(smaadPrefs().getBoolean("connected", false));
	}

	@Test
	public void ltvReportsCountUpWithRateLimit() {
		new AdvSmaad(activity);
		AdvSmaad.reportLTV1(activity);
		AdvSmaad.reportLTV2(activity);
		assertEquals(1, server.getRequests().size());

		// Moving the last send three seconds back lets the next report through; the earlier
		// reportLTV2 was held back as too soon.
		ltvPrefs().edit().putLong("smaad-ltv-last-send", System.currentTimeMillis() - 3000).commit();
		AdvSmaad.reportLTV2(activity);
		assertEquals(Arrays.asList(SERVER + "/ltvFromAppli.php?report=ltv1&uu=" + uuid() + "&cnt=0",
				SERVER + "/ltvFromAppli.php?report=ltv2&uu=" + uuid() + "&cnt=1"), server.getRequests());
		// cnt in each URL is the count before that send, and the stored count is then 2.
		assertEquals(2, ltvPrefs().getInt("smaad-ltv-send-count", 0));
	}

	@Test
	public void ltvWaitsThirtySecondsPastThirtySends() {
		new AdvSmaad(activity);
		ltvPrefs().edit().putInt("smaad-ltv-send-count", 31)
				.putLong("smaad-ltv-last-send", System.currentTimeMillis() - 10000).commit();
		// Past thirty sends the required gap is thirty seconds, so ten seconds ago is too soon,
		// while thirty-one seconds passes below.
		AdvSmaad.reportLTV1(activity);
		assertEquals(0, server.getRequests().size());

		ltvPrefs().edit().putLong("smaad-ltv-last-send", System.currentTimeMillis() - 31000).commit();
		AdvSmaad.reportLTV1(activity);
		assertEquals(Arrays.asList(SERVER + "/ltvFromAppli.php?report=ltv1&uu=" + uuid() + "&cnt=31"), server.getRequests());
	}

	@Test
	public void ltvAnswerTwoEndsReporting() {
		new AdvSmaad(activity);
		// reportWithdrawal sends a withdrawal report and sets smaad-isnt-user. After that,
		// reportLTV1 sends nothing even with the rate limit cleared.
		AdvSmaad.reportWithdrawal(activity);
		assertTrue(ltvPrefs().getBoolean("smaad-isnt-user", false));
		ltvPrefs().edit().putLong("smaad-ltv-last-send", 0).commit();
		AdvSmaad.reportLTV1(activity);
		assertEquals(Arrays.asList(SERVER + "/ltvFromAppli.php?report=withdrawal&uu=" + uuid() + "&cnt=0"), server.getRequests());
	}

	@Test
	public void ltvEndsSixMonthsAfterStart() {
		new AdvSmaad(activity);
		// Seven 31-day months, 7 × 31 × 24 × 3600 × 1000 ms, put the start date well past six
		// months.
		long sevenMonths = 7L * 31 * 24 * 60 * 60 * 1000;
		ltvPrefs().edit().putLong("smaad-start-date", System.currentTimeMillis() - sevenMonths).commit();
		AdvSmaad.reportLTV1(activity);
		// Past the six-month window, reportLTV1 sends nothing.
		assertEquals(0, server.getRequests().size());
	}
}
