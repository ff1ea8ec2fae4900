/*
 * STAND-IN for Metaps Analytics, which no registry serves: not the analytics service. It logs the
 * purchase that it is handed; nothing is sent anywhere.
 */
package com.metaps.analytics;

import android.util.Log;

public class Analytics {
	public static void trackPurchase(String productId, double price, String currency) {
		Log.i("Analytics", "trackPurchase " + productId + " " + price + " " + currency);
	}
}
