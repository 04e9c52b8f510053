package com.brivanex.oms.model.datadictionary;

import java.text.ParsePosition;

import org.apache.commons.lang3.StringUtils;

/**
 * Phone values are stored as 10 digits; parentheses, hyphens and spaces
 * are removed when parsing.
 * For display, a 10 digit value is shown as (nnn)nnn-nnnn.
 */
public class DVPhoneFormat extends DataFormat {

    private static final long serialVersionUID = 1989956198393856725L;
    private final int PHONE_LENGTH = 10;

    /**
     * Applies the display format to a 10 digit value; any other value is returned unchanged.
     */
    public String maskPhone(String sValue) {
        // A null value throws here; format() only passes non-null values, and a whitespace-only
        // value becomes "" rather than being echoed back.
        if (sValue.trim().equals("")) {
            return "";
        } else {
            try {
                // Long.parseLong is only a digit check. Its result is discarded, and a value with
                // a sign such as "-123456789" also passes and is caught by the length test.
                Long.parseLong(sValue);
                if (sValue.length() != PHONE_LENGTH) {
                    return sValue;
                }
            } catch (NumberFormatException ex) {
                return sValue;
            }

            // For example, 5551234567 becomes (555)123-4567, with no space after the closing
            // parenthesis.
            return "(" + sValue.substring(0, 3) + ")" +
                            sValue.substring(3, 6) +
                            "-" +
                            sValue.substring(6, 10);
        }
    }

    public String format(DataValue dataValue) {
        return !dataValue.isNull() ? maskPhone(dataValue.toString()) : "";
    }


    public DataValue parse(String text, ParsePosition parsePosition) {

        // Phone values are parsed only through parse(String, DataType), so the ParsePosition form
        // of DataFormat.parse(String) always fails here.
        throw new UnsupportedOperationException("This method should not be called.");
    }

    /**
     * At this point, we do a minimal formatting. i.e. , we only remove
     * parentheses, hyphens and spaces from the value; any other non-digit
     * character is rejected.
     *
     */
    public DataValue parse(String text, DataType dataType) {
        // Null or empty input gives a DVPhone holding that same null or empty text, and no length
        // check is made.
        if (StringUtils.isEmpty(text)) {
            return (new DVPhone(dataType, text));
        }
        StringBuffer strHolder = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (Character.isDigit(ch)) {
                strHolder = strHolder.append(ch);
            } else if ((ch == ')') || (ch == '(') || (ch == '-') || (ch == ' ')) {
                continue;
            } else {
                throw new InvalidDataValue("Invalid Phone Value: " + text);
            }
        }
        // For example, "(555) 123-4567" leaves 10 digits and is accepted, while a leading country
        // code such as "1 555 123 4567" gives 11 digits and is rejected.
        if (strHolder.length() == PHONE_LENGTH) {
            return (new DVPhone(dataType, strHolder.toString()));
        } else {
            throw new InvalidDataValue("Invalid Phone Value: " + text);
        }
    }

}
