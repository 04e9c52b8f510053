package oracle.communications.ordermanagement.util.validation;

import oracle.communications.ordermanagement.util.validation.exception.InvalidDataValueException;

import org.apache.commons.lang3.StringUtils;

/**
 * Validates and formats text against a string mask.
 *
 */
public final class StringValidationUtil {
   
    // String Mask constants
    private static final char DIGIT_MANDATORY = '#';
    private static final char DIGIT_OPTIONAL = '9';
    private static final char ALPHA_NUMERIC_MANDATORY = 'A';
    private static final char ALPHA_NUMERIC_OPTIONAL = 'a';
    /**
     * '?' is both the mandatory-alpha mask character and the single wildcard; it is a mask slot in
     * masks and a wildcard only in text.
     */
    private static final char ALPHA_MANDATORY = '?';
    private static final char ALPHA_OPTIONAL = 'z';

    private static final char WILDCARD_SINGLE = '?';
    private static final char WILDCARD_MANY = '*';

    /**
     * Not instantiable.
     */
    private StringValidationUtil() {
    }

    /**
     * Verifies that the given text conforms to the given mask.
     *
     */
    public static void checkMask(String text, String mask) {

        if (StringUtils.isNotEmpty(mask)) {
        		String maskedText = maskText(text, mask);
        		// maskText turns a null from formatText into "", so every failure surfaces here as
        		// an exception.
        		if (maskedText.equals(""))
        			throw new InvalidDataValueException("Invalid Text Value: " + text + " to mask: " + mask);
        }
    }
    
    /**
     * Verifies that the given text conforms to the given mask and masks it.
     *
     */
    public static String formatText(String text, String mask, boolean acceptWildcards) {

        // Each text character needs its own mask position, so text longer than the mask can never
        // fit.
        if (text == null || mask == null || text.length() > mask.length())
            return null;

        // store maximal lengths
        int maskLength = mask.length();
        int lastMaskPosition = maskLength - 1;
        int lastTextPosition = text.length() - 1;

        // buffer for the formatted result
        StringBuffer result = new StringBuffer(mask.length());

        // keep track of the current position in the mask
        int currentMaskPosition = 0;

        // keep track of the current position in the string value
        int currentTextPosition = 0;

        // check each character in the mask
        while (currentMaskPosition < maskLength) {

            // get the next character from the mask
            char character = mask.charAt(currentMaskPosition);

            if (!isMaskChar(character)) {
                // This character does not need to be from the string value. It either 
                // needs to be available in the string value or added on through 
                // substitution.

                // see if it is an escaped character
                if (character == '\\' && currentMaskPosition < lastMaskPosition) {
                    // got an escaped character, so get the next one
                    currentMaskPosition++;
                    character = mask.charAt(currentMaskPosition);
                }

                // see if the character is available in the string value
                char outputChar = character;

                // A literal is consumed only if the text has it next; otherwise it is inserted, so
                // "5551234" against "###-####" gives "555-1234".
                if (currentTextPosition <= lastTextPosition && text.charAt(currentTextPosition) == outputChar) {
                    currentTextPosition++;
                } 

                result.append(outputChar);

            } else if (isMandatory(character)) {

                // we can only do a substitution if there is data available in the
                // string value
                if (currentTextPosition > lastTextPosition) {
                    return null;
                }
              
                // the character needs to be substituted from the string value
                char inputChar = text.charAt(currentTextPosition);
                currentTextPosition++;

                // validate the character
                if (!isCorrectType(inputChar, character) && (!acceptWildcards || !isWildcard(inputChar)))
                    return null;
                else
                    result.append(inputChar);

            } else {
                // This is not a mandatory character, so let the substitution be
                // blank if there is no substitution available.

                // if the character is substituted from the string value, it must 
                // be valid; otherwise a blank is used
                if (currentTextPosition > lastTextPosition) {
                    // Optional slots past the end of the text are filled with a space.
                    result.append(" ");
                } else {
	                char inputChar = text.charAt(currentTextPosition);
	                // A wrong-type character leaves an optional slot blank without consuming it,
	                // so the next slot can try it.
	                if (!isCorrectType(inputChar, character) && (!acceptWildcards || !isWildcard(inputChar))) {
	                    result.append(" ");
	                } else {
	                    currentTextPosition++;
	                    result.append(inputChar);
	                }
                }
            }

            currentMaskPosition++;
        }

        // We have reached the end of the mask. If there is more data in the string 
        // value, it cannot be assigned to the mask, so return null.
        if (currentTextPosition <= lastTextPosition) {
            return null;
        }
        return result.toString(); 

    }

    /**
     * This static method will verify that the input character meets the requirements of the input
     * type.
     */
    private static boolean isCorrectType(char input, char type) {

        switch (type) {
        case DIGIT_MANDATORY:
            return Character.isDigit(input);
        case DIGIT_OPTIONAL:
            // Optional types also accept a space, so a blank-filled result can be checked again.
            return Character.isDigit(input) || Character.isSpaceChar(input);
        case ALPHA_MANDATORY:
            return Character.isLetter(input);
        case ALPHA_OPTIONAL:
            return Character.isLetter(input) || Character.isSpaceChar(input);
        case ALPHA_NUMERIC_MANDATORY:
            return Character.isLetterOrDigit(input);
        case ALPHA_NUMERIC_OPTIONAL:
            return Character.isLetterOrDigit(input) || Character.isSpaceChar(input);
        default:
            return false;
        }
    }

    /**
     * This helper function determines whether the input character is a mask character. Mask
     * characters can be replaced by string characters, as opposed to straight character masking
     * (i.e. exact character matching).
     */
    private static boolean isMaskChar(char character) {

        return (character == DIGIT_MANDATORY || character == DIGIT_OPTIONAL
                || character == ALPHA_NUMERIC_MANDATORY || character == ALPHA_NUMERIC_OPTIONAL
                || character == ALPHA_MANDATORY || character == ALPHA_OPTIONAL);
    }

    /**
     * This helper function determines whether maskChar is mandatory or not
     */
    private static boolean isMandatory(char character) {

        return (character == DIGIT_MANDATORY || character == ALPHA_NUMERIC_MANDATORY || character == ALPHA_MANDATORY);
    }

    private static boolean isWildcard(char character) {
        
        return (character == WILDCARD_SINGLE || character == WILDCARD_MANY); 
    }
    
	/**
	 * Masks the given text, returning an empty string if it does not
	 * conform to the mask.
	 *
	 */	
	private static String maskText(String text, String mask) {
   	 String result = formatText(text, mask, false);
        if (result == null)
        		return "";
       	return result;
	}
	

}
