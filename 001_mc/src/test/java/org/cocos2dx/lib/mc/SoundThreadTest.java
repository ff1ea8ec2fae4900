/*
 * Checks that a started SoundThread plays queued SoundInfo entries through the SoundPool with
 * their volumes, priority, loop and rate unchanged. It also checks that each play is reported in
 * the Cocos2dxSound log, and that the third queued sound is not played within the test's window.
 */
package org.cocos2dx.lib.mc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxSound;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class SoundThreadTest {
	@Test
	public void playsAtMostTwoQueuedSoundsPerPass() throws InterruptedException {
		SoundPool pool = new SoundPool.Builder().setMaxStreams(4).build();
		int jump = pool.load("jump.ogg", 1);
		int coin = pool.load("coin.ogg", 1);
		int bell = pool.load("bell.ogg", 1);
		SoundThread thread = new SoundThread(new Cocos2dxSound(), pool);
		thread.addSound(new SoundInfo("jump.ogg", jump, 1f, 0.5f, 1, 0, 1.5f));
		thread.addSound(new SoundInfo("coin.ogg", coin, 0.2f, 0.3f, 0, -1, 0.5f));
		thread.addSound(new SoundInfo("bell.ogg", bell, 1f, 1f, 0, 0, 1f));
		thread.start();
		long end = System.nanoTime() + 5_000_000_000L;
		// Polls for up to five seconds for two play reports, because the thread runs on its own
		// schedule.
		while (ShadowLog.getLogsForTag("Cocos2dxSound").size() < 2 && System.nanoTime() < end) {
			Thread.sleep(10);
		}
		// A grace period, so that a third play, if one happened, would show up before the thread
		// stops.
		Thread.sleep(100);
		thread.stopThread();
		// join waits up to five seconds for the loop to exit after stopThread.
		thread.join(5000);
		assertFalse(thread.isAlive());

		ShadowSoundPool shadow = shadowOf(pool);
		assertEquals(Arrays.asList(new ShadowSoundPool.Playback(jump, 1f, 0.5f, 1, 0, 1.5f)), shadow.getPathPlaybacks("jump.ogg"));
		assertEquals(Arrays.asList(new ShadowSoundPool.Playback(coin, 0.2f, 0.3f, 0, -1, 0.5f)), shadow.getPathPlaybacks("coin.ogg"));
		assertFalse(shadow.wasPathPlayed("bell.ogg"));
		List<ShadowLog.LogItem> reported = ShadowLog.getLogsForTag("Cocos2dxSound");
		assertEquals(2, reported.size());
		// The file name is the third space-separated word of each report, and reports follow queue
		// order.
		assertEquals("jump.ogg", reported.get(0).msg.split(" ")[2]);
		assertEquals("coin.ogg", reported.get(1).msg.split(" ")[2]);
	}
}
