package oracle.communications.ordermanagement.util.timeago;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localized texts of TimeAgo, read from the messages bundle of this package.
 */
public class Messages {

	private static final String BUNDLE_NAME = "oracle.communications.ordermanagement.util.timeago.messages";

	/**
	 * Loaded once, when the class initializes. A missing bundle makes that initialization fail,
	 * unlike a missing key.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	/**
	 * A key missing from the bundle comes back as !key!, so the gap shows in the output.
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// Example: key "x" gives "!x!".
			return '!' + key + '!';
		}
	}
}
