package com.brivanex.oms.util;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * String helpers: empty checks, and escaping of text for HTML, HTML attributes, JavaScript, XML and
 * Oracle SQL string literals. A null input gives null from the escaping methods.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * @return true for null or the empty string
     */
    public static boolean isEmpty(final String value) {
        return value == null || value.length() == 0;
    }

    /**
     * @return the value, or the empty string for null
     */
    public static String nullToEmpty(final String value) {
        return value == null ? "" : value;
    }

    /**
     * Doubles each single quote so the value can stand inside an Oracle string literal.
     */
    public static String escapeOracleQuote(final String value) {
        if (value == null) {
            return null;
        }
        // Only single quotes change: "it's" gives "it''s".
        return value.replace("'", "''");
    }

    /**
     * Replaces the HTML special characters with their HTML entities.
     */
    public static String escapeHTML(final String value) {
        return StringEscapeUtils.escapeHtml4(value);
    }

    /**
     * Replaces the five XML special characters with their predefined entities.
     */
    public static String escapeXml(final String value) {
        return StringEscapeUtils.escapeXml10(value);
    }

    /**
     * Encodes text for an HTML element body: the HTML special characters and the single quote and
     * slash become character references; control characters other than tab, line feed and carriage
     * return become spaces.
     */
    public static String encodeForHTML(final String value) {
        if (value == null) {
            return null;
        }
        // Room for 16 extra characters of entities; the builder grows when more are needed.
        final StringBuilder buf = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            switch (c) {
                case '&':
                    buf.append("&amp;");
                    break;
                case '<':
                    buf.append("&lt;");
                    break;
                case '>':
                    buf.append("&gt;");
                    break;
                case '"':
                    buf.append("&quot;");
                    break;
                case '\'':
                    buf.append("&#x27;");
                    break;
                case '/':
                    buf.append("&#x2f;");
                    break;
                default:
                    // && binds before ||, so DEL (0x7f) also becomes a space, as do the other
                    // control characters below 0x20.
                    if (c < 0x20 && c != '\t' && c != '\n' && c != '\r' || c == 0x7f) {
                        buf.append(' ');
                    } else {
                        buf.append(c);
                    }
            }
        }
        return buf.toString();
    }

    /**
     * Encodes text for an HTML attribute value: every character except ASCII letters and digits,
     * comma, period, dash and underscore becomes a hexadecimal character reference.
     */
    public static String encodeForHtmlAttribute(final String value) {
        if (value == null) {
            return null;
        }
        final StringBuilder buf = new StringBuilder(value.length() * 2);
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            if (isAlphanumeric(c) || c == ',' || c == '.' || c == '-' || c == '_') {
                buf.append(c);
            } else {
                // No zero padding: a space gives "&#x20;", "<" gives "&#x3c;". Characters above
                // 0xFFFF are encoded as two surrogate halves, one reference each.
                buf.append("&#x").append(Integer.toHexString(c)).append(';');
            }
        }
        return buf.toString();
    }

    /**
     * Encodes text for a JavaScript string literal: every character except ASCII letters, digits,
     * comma, period and underscore becomes a \\xHH or \\uHHHH escape.
     */
    public static String encodeForJavaScript(final String value) {
        if (value == null) {
            return null;
        }
        final StringBuilder buf = new StringBuilder(value.length() * 2);
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            // The dash is escaped here though the attribute encoder keeps it: "-" gives \x2D.
            if (isAlphanumeric(c) || c == ',' || c == '.' || c == '_') {
                buf.append(c);
            } else if (c < 0x100) {
                buf.append("\\x").append(pad(Integer.toHexString(c).toUpperCase(), 2));
            } else {
                buf.append("\\u").append(pad(Integer.toHexString(c).toUpperCase(), 4));
            }
        }
        return buf.toString();
    }

    /**
     * @return true if the code point is allowed in XML 1.0 content
     */
    public static boolean isValidXmlChar(final int codePoint) {
        // Surrogates 0xD800 to 0xDFFF, 0xFFFE and 0xFFFF are excluded; pass whole code points, not
        // single chars, to test supplementary characters.
        return codePoint == 0x9 || codePoint == 0xA || codePoint == 0xD
            || (codePoint >= 0x20 && codePoint <= 0xD7FF)
            || (codePoint >= 0xE000 && codePoint <= 0xFFFD)
            || (codePoint >= 0x10000 && codePoint <= 0x10FFFF);
    }

    private static boolean isAlphanumeric(final char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
    }

    private static String pad(final String hex, final int width) {
        final StringBuilder buf = new StringBuilder(width);
        // Left-pads with zeros up to width; a longer input comes back unchanged. pad("A", 2) gives
        // "0A".
        for (int i = hex.length(); i < width; i++) {
            buf.append('0');
        }
        return buf.append(hex).toString();
    }
}
