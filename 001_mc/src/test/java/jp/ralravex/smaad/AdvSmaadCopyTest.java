/*
 * Runs AdvSmaad end to end inside the launched AppActivity and checks the exact URLs the server
 * receives. setUp first confirms that the class under test was loaded from this module's build
 * output. It then starts the server, makes AsyncTasks run inline and builds the activity, and
 * tearDown stops the server.
 */
package jp.ralravex.smaad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.util.Arrays;

import org.cocos2dx.cpp.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.SmaadServer;

/** The app's own copy of the SDK, as the app runs it. */
@RunWith(RobolectricTestRunner.class)
public class AdvSmaadCopyTest {
	private static final String SERVER = "https://ad.smaad.jp";
	private static final String MAC_SHA1 = "c1976429369bfe063ed8b3409db7c7e7d87196d9";

	private SmaadServer server;
	private Activity activity;
	private String pkg;

	@Before
	public void setUp() throws IOException {
		// Fails at once if AdvSmaad was resolved from another module's classes, because these
		// tests must exercise this module's copy.
		assertTrue(AdvSmaad.class.getResource("AdvSmaad.class").getPath().contains("001_mc/target/classes"));
		server = new SmaadServer().start();
		// With this inline executor, each AsyncTask finishes before the call that started it
		// returns, so the request lists can be checked straight after each call.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		pkg = activity.getPackageName();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private String uuid() {
		return PreferenceManager.getDefaultSharedPreferences(activity).getString("smaad-uuid", null);
	}

	@Test
	public void referrerConversionAndLtvReport() {
		activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "smaad__abc"));
		// Delivers the queued broadcast, so the referrer is stored before AdvSmaad reads it.
		shadowOf(Looper.getMainLooper()).idle();
		AdvSmaad smaad = new AdvSmaad(activity);
		smaad.doConvNetwork();
		smaad.doConvNetwork();
		AdvSmaad.reportLTV1(activity);
		AdvSmaad.reportLTV1(activity);
		// The second doConvNetwork and the second reportLTV1 add nothing: the conversion is sent
		// once, and the repeat LTV report comes too soon after the first.
		assertEquals(Arrays.asList(SERVER + "/ping/didconversion?mi=" + MAC_SHA1 + "&pk=" + pkg,
				SERVER + "/ping/referrer?affid=smaad__abc&v=2.2.0&uu=" + uuid() + "&mi=" + MAC_SHA1,
				SERVER + "/ltvFromAppli.php?report=ltv1&uu=" + uuid() + "&cnt=0"), server.getRequests());
	}

	@Test
	public void doConvOpensRedirectUrlOnce() {
		AdvSmaad smaad = new AdvSmaad(activity);
		smaad.setRedirectUrl("42", "market://details?id=a.b");
		smaad.doConv();
		smaad.doConv();
		String url = SERVER + "/pingFromAppliRdr.php?appid=42&s=1&pkid=" + pkg + "&cus=market&cuh=details%3Fid%3Da.b";
		assertEquals(url + "&uu=" + uuid() + "&mi=" + MAC_SHA1, shadowOf(activity).getNextStartedActivity().getDataString());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
		assertEquals(1, server.getRequests().size());
	}
}
