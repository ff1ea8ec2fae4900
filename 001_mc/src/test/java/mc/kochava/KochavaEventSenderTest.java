/*
 * Checks that sendPurchase parses the price text as a number and logs the tracked purchase in yen
 * under the Analytics tag. The log line is read back through Robolectric's captured log.
 */
package mc.kochava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class KochavaEventSenderTest {
	@Test
	public void purchaseIsTrackedInYen() {
		KochavaEventSender.sendPurchase("gem_pack", "120");
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Analytics");
		assertEquals("trackPurchase gem_pack 120.0 JPY", logs.get(logs.size() - 1).msg);

		// Price text that includes units cannot be parsed and throws.
		assertThrows(NumberFormatException.class, () -> KochavaEventSender.sendPurchase("gem_pack", "120 yen"));
	}
}
