package com.brivanex.oms.metadatahandler.transformer;

/**
 * Text helpers used when model names are turned into internal mnemonics.
 */
public final class TransformerUtil {

  private TransformerUtil() {
  }

  /**
   * Replaces every character that is not a letter, a digit or '_' with the given character, so
   * that "a_b/c:d" with '_' gives "a_b_c_d". A null text gives null.
   *
   * @param text the text to clean
   * @param replacement the character put in place of each special character
   * @return the cleaned text
   */
  public static String replaceSpecialCharactersWith(String text, char replacement) {
    if (text == null) {
      return null;
    }
    // The output has the same length as the input, because each char is either kept or replaced
    // one for one.
    StringBuilder result = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      // The tests are Unicode-wide, so accented letters stay; each half of a surrogate pair fails
      // and is replaced, so one such character gives two replacements.
      if (Character.isLetterOrDigit(c) || c == '_') {
        result.append(c);
      } else {
        result.append(replacement);
      }
    }
    return result.toString();
  }
}
