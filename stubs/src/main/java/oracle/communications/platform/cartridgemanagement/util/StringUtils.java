// Stand-in for the cartridge-management platform's string utility.
package oracle.communications.platform.cartridgemanagement.util;

public final class StringUtils {

  private StringUtils() {
  }

  /** True for null and for the empty string. */
  public static boolean isEmpty(String value) {
    return value == null || value.isEmpty();
  }
}
