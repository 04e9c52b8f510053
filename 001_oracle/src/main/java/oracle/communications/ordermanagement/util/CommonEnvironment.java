package oracle.communications.ordermanagement.util;

import org.apache.commons.lang3.SystemUtils;

/**
 * CommonEnvironment is where common environment related items, like the line
 * separator, reside.
 *
 */
public final class CommonEnvironment {

    /**
     * The common line separator (does not include tab separator) based on the OS.
     */
    public static final String LINE_SEPARATOR = SystemUtils.LINE_SEPARATOR;

    /**
     * Determines the maximum length of each String in the supplied
     * String array.
     *
     * @return the maximum line length of all lines in the String array.
     */
    public static int maxLineLength(String[] stringArray) {
        int maxLineLength = 0;
        for (String item : stringArray) {
            // Throws NullPointerException on a null array or a null element; an empty array gives
            // 0.
            maxLineLength = Math.max(item.length(), maxLineLength);
        }
        return maxLineLength;
    }

    /**
     * hidden CommonEnvironment utility constructor.
     */
    private CommonEnvironment() {
    }
}
