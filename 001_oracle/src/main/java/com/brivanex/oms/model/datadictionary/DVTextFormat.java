package com.brivanex.oms.model.datadictionary;

import java.text.ParsePosition;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Text values, optionally constrained by a mask whose placeholder characters are # 9 A a ? z;
 * every other mask character is copied as a literal.
 */
public class DVTextFormat extends DataFormat {
	private static final char DIGIT_MANDATORY = '#';
	private static final char DIGIT_OPTIONAL = '9';
	private static final char ALPHA_NUMERIC_MANDATORY = 'A';
	private static final char ALPHA_NUMERIC_OPTIONAL = 'a';
	/**
	 * ALPHA_MANDATORY and WILDCARD_SINGLE share '?': in a mask it always means a mandatory letter,
	 * and only in input text is it read as a wildcard.
	 */
	private static final char ALPHA_MANDATORY = '?';
	private static final char ALPHA_OPTIONAL = 'z';
	private static final char WILDCARD_SINGLE = '?';
	private static final char WILDCARD_MANY = '*';
	private Locale locale = null;

	public DVTextFormat(Locale locale) {
		this.locale = locale;
	}

	/**
	 * Formats the text according to the specified mask
	 */
	private String maskText(String text, String mask) {
		// A null from formatText (too long, missing mandatory or wrong type) turns into the
		// bad-parse value, which is "", and callers treat that as invalid.
		String result = formatText(text, mask, false);
		if (result == null)
			return badParseReturn();
		return result;
	}

	/**
	 * Formats the text according to the specified mask
	 */
	private String maskTextWithWildcards(String text, String mask) {
		String result = formatText(text, mask, true);
		if (result == null)
			return badParseReturn();
		return result;
	}

	/**
	 * returns true if the character is of the type specified
	 */
	private final boolean isCorrectType(char input, char type) {
		// Optional types also accept a space, so blank positions from earlier formatting still
		// match.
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
		;
		return false;
	}

	private final boolean isWildcard(char character) {
		return character == WILDCARD_SINGLE || character == WILDCARD_MANY;
	}

	private final boolean isMaskChar(char character) {
		return character == DIGIT_MANDATORY || character == DIGIT_OPTIONAL
			|| character == ALPHA_NUMERIC_MANDATORY || character == ALPHA_NUMERIC_OPTIONAL
			|| character == ALPHA_MANDATORY || character == ALPHA_OPTIONAL;
	}

	private final boolean isMandatory(char character) {
		return character == DIGIT_MANDATORY
			|| character == ALPHA_NUMERIC_MANDATORY
			|| character == ALPHA_MANDATORY;
	}

	/**
	 * Formats the text according to the specified mask. Maintains any literal
	 * characters in the mask, for example: If the text is "1234567890" and the
	 * mask is "(999) 9##-####", then the result is "(123) 456-7890"
	 *
	 * If the text has too many characters for the mask specified then this
	 * method returns null.
	 *
	 * If the text contains literal characters, then those literal characters
	 * must be specified in the mask.
	 */
	public String formatText(String text, String mask, boolean acceptWildcards) {
		//
		// if the text or the mask is null, or the text is longer than the
		// mask, then just return null
		//
		if (text == null || mask == null || text.length() > mask.length())
			return null;

		StringBuffer result = new StringBuffer(mask.length());
		// lastTextPosition is -1 for empty text, so every text check below fails and mandatory
		// positions return null.
		int lastTextPosition = text.length() - 1;
		int maskLength = mask.length();
		int lastMaskPosition = maskLength - 1;
		int currentTextPosition = 0;
		for (int currentMaskPosition = 0; currentMaskPosition < maskLength; currentMaskPosition++) {
			char character = mask.charAt(currentMaskPosition);

			//
			// if the current character is not a mask character, ie (# 9 A a ? z)
			// then this
			// is a literal so add it to the result string but if there is text
			// available to
			// process and this character is the same as the current character in
			// the text, then
			// accept it
			//

			if (!isMaskChar(character)) {
				// if its an escaped character and we have not reached the end
				// of the string
				// treat the next character as a literal
				if (character == '\\' && currentMaskPosition < lastMaskPosition)
					character = mask.charAt(++currentMaskPosition);

				char outputChar = character;
				// Literal characters in the text are consumed only when they match the mask in the
				// same place; otherwise the literal is inserted, so "1234567890" and "(123)
				// 456-7890" give the same result.
				if (currentTextPosition <= lastTextPosition
					&& text.charAt(currentTextPosition) == outputChar)
					currentTextPosition++;
				result.append(outputChar);
				continue;
			}

			//
			// if this is a mandatory character and we do not have an input
			// character, then
			// this input is not valid so return null
			//

			if (isMandatory(character)) {
				if (currentTextPosition > lastTextPosition)
					return null;

				char inputChar = text.charAt(currentTextPosition);
				currentTextPosition++;
				// A wildcard in the text satisfies any mandatory position only when
				// acceptWildcards is set.
				if (!isCorrectType(inputChar, character) &&
					(!acceptWildcards || !isWildcard(inputChar)))
					return null;

				result.append(inputChar);
				continue;
			}

			//
			// this is an optional character, so if we have no more input then
			// just add a space
			// to the result and continue, if this input character does not
			// match the expected
			// character then just add a space to the result string
			//

			if (currentTextPosition <= lastTextPosition) {
				char inputChar = text.charAt(currentTextPosition);
				if (isCorrectType(inputChar, character) || (acceptWildcards && isWildcard(inputChar))) {
					currentTextPosition++;
					result.append(inputChar);
					continue;
				}
			}

			// An unmatched optional position becomes a space and does not consume the input
			// character, which the next mask position may then use.
			result.append(" ");
		}

		//
		// check to see if we still have more characters to process, if so then
		// the mask
		// is too small to format the text specified so return null
		//

		if (currentTextPosition <= lastTextPosition)
			return null;

		return result.toString();
    }

    @Override
    public String format(DataValue dataValue) {
        // Assumes the value is a DVText; any other non-null type throws ClassCastException.
        return !dataValue.isNull() ?
            ((DVText) dataValue).getValue() :
            "";
    }

    @Override
    public DataValue parse(String text, ParsePosition parsePosition) {
        throw new UnsupportedOperationException(
            "This method should not be called.");
    }

    @Override
    public DataValue parse(String text, DataType dataType) {
        if (StringUtils.isEmpty(text)) {
            return new DVText(dataType, (String) null);
        }

        String mask = dataType.getMask();

        if (StringUtils.isNotEmpty(mask)) {
            String maskedText = maskText(text, mask);
            // Also catches text that is formatted to an empty string by an empty mask result.
            if (maskedText.equals("")) {
            throw new InvalidDataValue("Invalid Text Value: " +
                text + " to mask: " + mask);
            }
            return new DVText(dataType, maskedText);
        } else if (text != null && text.length() > dataType.getLength()) {
		 	throw new InvalidDataValue("Invalid Text length, Value: " +
            text);

        }
        return new DVText(dataType, text);
    }

    /**
     * Used for search-style input where '?' and '*' may stand for mask positions; unlike parse,
     * empty text is still run through the mask.
     */
    public DataValue parseWithWildcards(String text, DataType dataType) {
        String mask = dataType.getMask();

        if (mask != null && !mask.equals("")) {
            String maskedText = maskTextWithWildcards(text, mask);

            if (maskedText.equals("")) {
                throw new InvalidDataValue("Invalid Text Value: " +
                text + " to mask: " + mask);
            }
            return new DVText(dataType, maskedText);
        }
        return new DVText(dataType, text);
    }

} // class DVTextFormat
