package mc.iab;

/**
 * In-app billing helpers.
 */
public class IabHelper {
	private static final String[] RESPONSE_DESCRIPTIONS = {
		"OK",
		"User canceled",
		"Service unavailable",
		"Billing unavailable",
		"Item unavailable",
		"Developer error",
		"Error",
		"Item already owned",
		"Item not owned",
	};

	/**
	 * @return a description of a Play Billing response code
	 */
	public static String getResponseDesc(int code) {
		if (code < 0 || code >= RESPONSE_DESCRIPTIONS.length) {
			return "Unknown response code " + code;
		}
		return RESPONSE_DESCRIPTIONS[code];
	}
}
