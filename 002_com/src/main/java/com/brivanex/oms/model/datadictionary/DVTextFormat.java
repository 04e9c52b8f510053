package com.brivanex.oms.model.datadictionary;

import java.text.ParsePosition;

import org.apache.commons.lang3.StringUtils;

/**
 * # 0-9 numeric character “Number” Mandatory
 * 9 0-9 numeric character, space allowed “Number” Optional
 * A letter or numeric character “Alpha Num” Mandatory
 * a letter or numeric character, space allowed. “Alpha Num” Optional
 * ? alphabetic character “Alpha” Mandatory
 * z alphabetic character, space allowed “Alpha” Optional
 * \ Escape character - will cause next character to be used as a literal
 */
public class DVTextFormat extends DataFormat {

    private static final long serialVersionUID = -2106655836941769121L;

    private static final char DIGIT_MANDATORY = '#';
    private static final char DIGIT_OPTIONAL = '9';
    private static final char ALPHA_NUMERIC_MANDATORY = 'A';
    private static final char ALPHA_NUMERIC_OPTIONAL = 'a';
    private static final char ALPHA_MANDATORY = '?';
    private static final char ALPHA_OPTIONAL = 'z';
    /**
     * This has the same value as ALPHA_MANDATORY. In the mask '?' means a mandatory letter, and
     * only input characters are tested as wildcards.
     */
    private static final char WILDCARD_SINGLE = '?';
    private static final char WILDCARD_MANY = '*';

    /**
     * A mask mismatch gives badParseReturn(), which is "" because returnNull is false, so callers
     * test for "" and not null.
     */
    private String maskText(String text, String mask) {
        String result = formatText(text, mask, false);
        if (result == null) {
            return (badParseReturn());
        } else {
            return (result);
        }
    }

    private String maskTextWithWildcards(String text, String mask) {
        String result = formatText(text, mask, true);
        if (result == null) {
            return (badParseReturn());
        } else {
            return (result);
        }
    }

    /**
     * Any mask character not listed gives false. The space tests use Character.isSpaceChar, so
     * Unicode space separators count, but tabs do not.
     */
    private final boolean isCorrectType(char input, char type) {
        switch (type) {
        case DIGIT_MANDATORY:
            return Character.isDigit(input);
        case DIGIT_OPTIONAL:
            return Character.isDigit(input) || Character.isSpaceChar(input);
        case ALPHA_NUMERIC_MANDATORY:
            return Character.isLetterOrDigit(input);
        case ALPHA_NUMERIC_OPTIONAL:
            return Character.isLetterOrDigit(input) || Character.isSpaceChar(input);
        case ALPHA_MANDATORY:
            return Character.isLetter(input);
        case ALPHA_OPTIONAL:
            return Character.isLetter(input) || Character.isSpaceChar(input);
        }
        return false;
    }

    private final boolean isWildcard(char character) {
        return character == WILDCARD_SINGLE || character == WILDCARD_MANY;
    }

    private final boolean isMaskChar(char character) {
        switch (character) {
        case DIGIT_MANDATORY:
            return true;
        case DIGIT_OPTIONAL:
            return true;
        case ALPHA_NUMERIC_MANDATORY:
            return true;
        case ALPHA_NUMERIC_OPTIONAL:
            return true;
        case ALPHA_MANDATORY:
            return true;
        case ALPHA_OPTIONAL:
            return true;
        }
        return false;
    }

    private final boolean isMandatory(char character) {
        switch (character) {
        case DIGIT_MANDATORY:
            return true;
        case ALPHA_NUMERIC_MANDATORY:
            return true;
        case ALPHA_MANDATORY:
            return true;
        }
        return false;
    }

    /**
     * Returns null when the text is longer than the mask, when a mandatory position has no
     * matching input, or when input is left over at the end. For example, with mask "(###)" both
     * "123" and "(123)" give "(123)", because literals in the input are optional. An optional
     * position that is not filled becomes a space, so the output length always equals the mask
     * length minus escapes.
     */
    public String formatText(String text, String mask, boolean acceptWildcards) {
        if (text == null || mask == null || text.length() > mask.length()) {
            return null;
        }
        StringBuffer result = new StringBuffer(mask.length());
        int lastTextPosition = text.length() - 1;
        int maskLength = mask.length();
        int lastMaskPosition = maskLength - 1;
        int currentTextPosition = 0;
        char character;

        for (int currentMaskPosition = 0; currentMaskPosition < maskLength; currentMaskPosition++) {
            character = mask.charAt(currentMaskPosition);
            if (!isMaskChar(character)) {
                // A backslash at the very end of the mask has nothing to escape, so it is output
                // as a literal backslash.
                if (character == '\\' && currentMaskPosition < lastMaskPosition) {
                    // skip escape character, next character will be read for
                    // output
                    currentMaskPosition++;
                    character = mask.charAt(currentMaskPosition);
                }
                // match up as many non-mask characters so that the output
                // string will have the
                // non-mask characters without escape sequences.
                char outputChar = character;

                // A literal is consumed from the input only if it matches exactly. Otherwise it is
                // inserted and the same input character is tried against the next mask position.
                if (currentTextPosition <= lastTextPosition &&
                   text.charAt(currentTextPosition) == outputChar) { // match characters
                    currentTextPosition++;
                }
                result.append(outputChar);
            } else if (isMandatory(character)) { // Mandatory character
                // Must have a character for position.
                if (currentTextPosition > lastTextPosition) {
                    return null;
                }
                char inputChar =  text.charAt(currentTextPosition);
                currentTextPosition++;
                // With acceptWildcards, '?' or '*' can fill any mandatory position whatever its
                // type.
                if (!isCorrectType(inputChar, character) && !(acceptWildcards && this.isWildcard(inputChar))) {
                    return null;
                } else {
                    result.append(inputChar);
                }
            } else {

                // Optional input character
                // Fill with whitespace
                if (currentTextPosition > lastTextPosition) {
                    result.append(" ");
                } else {
                    char inputChar =  text.charAt(currentTextPosition);
                    // A character of the wrong type is not consumed, so it moves on to the next
                    // mask position. If nothing later accepts it, the check after the loop fails
                    // the whole value.
                    if (!isCorrectType(inputChar, character) && !(acceptWildcards && this.isWildcard(inputChar))) {
                        result.append(" ");
                    } else {
                        currentTextPosition++;
                        result.append(inputChar);
                    }
                }
            }
        }
        // Any input not used by the mask makes the value invalid, not truncated.
        if (currentTextPosition <= lastTextPosition) {
            return null;
        }
        return (result.toString());
    }

    public String format(DataValue dataValue) {
        // The cast assumes the value is a DVText; any other DataValue type throws
        // ClassCastException.
        return !dataValue.isNull()  ? ((DVText)dataValue).getValue() : "";
    }


    public DataValue parse(String text, ParsePosition parsePosition) {
        throw new UnsupportedOperationException("This method should not be called.");
    }

    public DataValue parse(String text, DataType dataType) {
        if (StringUtils.isEmpty(text)) {
            // Empty input is stored as a null text, unlike DVPhoneFormat, which keeps the empty
            // string.
            return (new DVText(dataType, (String) null));
        }
        String mask = dataType.getMask();
        if (!StringUtils.isEmpty(mask)) {
            String maskedText = maskText(text, mask);
            // An empty result always means a mask mismatch here, because empty input has already
            // returned above.
            if (!maskedText.equals("")) {
                return (new DVText(dataType, maskedText));
            } else {
                throw new InvalidDataValue("Invalid Text Value: " + text + " to mask: " + mask);
            }
        } else {
            // Without a mask the length is always enforced, even when it is 0, whereas DVXmlFormat
            // skips the check when the length is 0.
            if (text != null && text.length() > dataType.getLength()) {
                throw new InvalidDataValue("Invalid Text length, Value: " + text);
            }
            return (new DVText(dataType, text));
        }
    }

    /**
     * Parse the specified string into a DataValue.
     * <br/>
     * Like parse(), the input is validated against the mask of the data type, but
     * the wildcard characters '?' and '*' are also accepted in any mask position.
     * Without a mask the text is taken as it is, with no length check.
     *
     * @param text the string to be parsed and converted into a DataValue.
     * @param dataType the Data type of the DataValue to return.
     * @return the DataValue for the specified string.
     */
    public DataValue parseWithWildcards(String text, DataType dataType) {
        // Unlike parse, null or empty text is not handled first. With a mask, null text returns
        // null from formatText, which is then reported as an invalid value.
        String mask = dataType.getMask();
        if (mask == null || mask.equals("")) {
            return (new DVText(dataType, text));
        } else {
            String maskedText = this.maskTextWithWildcards(text, mask);
            if (!maskedText.equals("")) {
                return (new DVText(dataType, maskedText));
            } else {
                throw new InvalidDataValue("Invalid Text Value: " + text + " to mask: " + mask);
            }
        }
    }
}
