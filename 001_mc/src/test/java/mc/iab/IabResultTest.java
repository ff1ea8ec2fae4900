/*
 * Checks that IabResult succeeds only for response 0 and builds its message from
 * IabHelper.getResponseDesc. When a non-blank message is given, the description is appended in
 * parentheses.
 */
package mc.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IabResultTest {
	@Test
	public void onlyResponseZeroSucceeds() {
		IabResult ok = new IabResult(0, null);
		assertTrue(ok.isSuccess());
		assertEquals("OK", ok.getMessage());

		// A blank message counts as none, so only the description remains.
		IabResult owned = new IabResult(7, " ");
		assertTrue(owned.isFailure());
		assertEquals("Item already owned", owned.getMessage());
	}

	@Test
	public void messageCarriesTheResponseDescription() {
		assertEquals("Purchase failed (response: User canceled)", new IabResult(1, "Purchase failed").getMessage());
		assertEquals("Item not owned", new IabResult(8, null).getMessage());
		// 9 is one past the table's last index, so getResponseDesc takes its unknown branch.
		assertEquals("Unknown response code 9", new IabResult(9, null).getMessage());
		assertEquals("Unknown response code -1", new IabResult(-1, "").getMessage());
	}
}
