package oracle.communications.ordermanagement.entity.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localized texts of the entity manager messages, read from the messages bundle of this package
 * for the default locale.
 */
public class I18nUtil {

  private static final String BUNDLE_NAME = "oracle.communications.ordermanagement.entity.util.messages";

  private I18nUtil() {
  }

  /**
   * A key missing from the bundle, or a missing bundle, comes back as !key!, so the gap shows in
   * the message.
   */
  public static String getTranslatedMsg(String msgKey) {
    try {
      // The bundle is looked up on every call, for the default locale at that time.
      return ResourceBundle.getBundle(BUNDLE_NAME).getString(msgKey);
    } catch (MissingResourceException e) {
      // Example: key "x" gives "!x!".
      return '!' + msgKey + '!';
    }
  }
}
