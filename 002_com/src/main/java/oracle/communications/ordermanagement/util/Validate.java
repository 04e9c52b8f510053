/*
 * Each check returns quietly when its condition holds and otherwise throws
 * IllegalArgumentException; the overloads without a message use a fixed text.
 */
package oracle.communications.ordermanagement.util;

import java.text.MessageFormat;

/**
 * Argument checks that throw IllegalArgumentException. Messages are MessageFormat patterns whose
 * {0}, {1}, ... placeholders take the given arguments.
 */
public final class Validate {

  private Validate() {
  }

  public static void isTrue(final boolean expression) {
    if (!expression) {
      throw new IllegalArgumentException("The validated expression is false");
    }
  }

  public static void isTrue(final boolean expression, final String message, final Object... args) {
    if (!expression) {
      throw new IllegalArgumentException(format(message, args));
    }
  }

  public static void notNull(final Object object) {
    if (object == null) {
      throw new IllegalArgumentException("The validated object is null");
    }
  }

  public static void notNull(final Object object, final String message, final Object... args) {
    if (object == null) {
      throw new IllegalArgumentException(format(message, args));
    }
  }

  /**
   * Fails for a null or zero-length string.
   */
  public static void notEmpty(final String string, final String message, final Object... args) {
    if (string == null || string.length() == 0) {
      throw new IllegalArgumentException(format(message, args));
    }
  }

  /**
   * With no arguments the message is returned as is, skipping MessageFormat's handling of braces
   * and apostrophes; with arguments, ("Item {0} missing", "x") gives "Item x missing".
   */
  private static String format(final String message, final Object... args) {
    if (args == null || args.length == 0) {
      return message;
    }
    return MessageFormat.format(message, args);
  }
}
