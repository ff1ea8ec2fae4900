/*
 * Parses a price string into a double and records the purchase for analytics in JPY.
 */
package mc.kochava;

import com.metaps.analytics.Analytics;

public class KochavaEventSender {
	public static void sendPurchase(String productID, String priceStr) {
		double priceNum = Double.parseDouble(priceStr);
		Analytics.trackPurchase(productID, priceNum, "JPY");
	}
}
