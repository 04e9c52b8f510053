package oracle.communications.ordermanagement.model;

import java.io.Serializable;

import org.apache.commons.lang3.Validate;

/**
 * A helper holding the basic logic for validating names of the entities of interest.
 * The name is validated against the W3C NCName validation rules.
 *
 */
public class NameSupport implements Serializable {

	private static final long serialVersionUID = 2313501711143436472L;
	
	/**
	 * The default max length of the entity name
	 */
	public static final int DEFAULT_MAX_LENGTH = 254;
	
	/**
	 * The maximum length of the valid entity name
	 */
	private final int maxLength;
	
	/**
	 * Constructor of this class. It sets the DefaultMaxLength for
	 * this entity.
	 */
	public NameSupport() {
		this.maxLength = DEFAULT_MAX_LENGTH;
	}
	
	/**
	 * Constructor of this class. It sets the given max length value for
	 * this entity.
	 *
	 * @param maxLenth the maximum valid length of a name.
	 */
	public NameSupport(int maxLenth) {
		// A value of zero or less switches off the length check in isValidLength.
		this.maxLength = maxLenth;
	}
	
	/**
	 * It validates the given name for the entity of interest.
	 * <p> 
	 * The given name is valid according to the W3C NCName validation and valid
	 * maximum name length.
	 * @param name the name string we want to validate
	 * @throws NullPointerException if name is null
	 * @throws IllegalArgumentException if name has an invalid length or is not an NCName
	 */
	public void validateName(String name) throws NullPointerException, IllegalArgumentException {
		// Order matters here. When maxLength > 0, the length check rejects "" before isNcName
		// would read its first char.
		Validate.notNull(name, "Entity name is null.");

		if (!isValidLength(name)) {
			throw new IllegalArgumentException("Length of name '" + name +
				"' " + name.length() + " outside range 1 - " + maxLength + ".");
		}
		
		if (!isNcName(name)) {
			throw new IllegalArgumentException("'" + name + 
					"' is not a valid " + "entity name" + "; does not conform to NCName restrictions.");
		}
	}
	
	/**
	 * Validates the given name on the limit regarding the class maximum
	 * length value.
	 * 
	 * @param name
	 * @return true if the name is valid
	 */
	public boolean isValidLength(String name) {
		// With the default of 254, "" fails, 254 chars pass and 255 fail. If maxLength <= 0, any
		// length passes, including "".
		if (maxLength > 0) {
			int length = name.length();
			if (length < 1 || length > maxLength) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Implements the NCName rule set as defined in the W3C specification.
	 * Implements first Name Start Characters check and then all other Name Characters check.
	 * Surrogate code units U+D800 – U+DFFF are not accepted.
	 * 
	 * Empty values are not allowed.
	 * 
	 * @param name the name string we want to validate
	 * @return true if name is considered as valid
	 */
	public static boolean isNcName(String name) {
		// Precondition: name is non-empty, because charAt(0) throws
		// StringIndexOutOfBoundsException on "".
		char c = name.charAt(0);
		boolean valid = isNameStartChar(c);
		
		if (valid) {
			// Stops at the first char that is not a name char.
			for(int i=1; valid && i < name.length(); i++) {
				c = name.charAt(i);
				valid = isNameChar(c);
			}
		}

		return valid;
	}
	
	/**
	 * Validates first character of a name.
	 * 
	 * Implements first Name Start Character check:
	 * 	NameStartChar ::= ":" 
	 * 						| [A-Z] | "_" 
	 * 						| [a-z] 
	 * 						| [#xC0-#xD6] 
	 * 						| [#xD8-#xF6]
	 * 						| [#xF8-#x2FF]
	 * 						| [#x370-#x37D]
	 * 						| [#x37F-#x1FFF]
	 * 						| [#x200C-#x200D]
	 * 						| [#x2070-#x218F] 
	 * 						| [#x2C00-#x2FEF] 
	 * 						| [#x3001-#xD7FF]
	 * 						| [#xF900-#xFDCF]
	 * 						| [#xFDF0-#xFFFD]
	 * 						| [#x10000-#xEFFFF]
	 * Colon validation has been excluded to support NCNames only.
	 *  
	 * @param c
	 * @return
	 */
	private static boolean isNameStartChar(char c) {
		return isAsciiNameStartChar(c) || isNonAsciiNameStartChar(c); 
	}
	
	/**
	 * ASCII characters for first Name Start Characters check.
	 * ASCII characters 0-9 are excluded as start characters.
	 * 
	 * @param c supplied character
	 * @return true if the character seems to be an acceptable first char for a name
	 */
	private static boolean isAsciiNameStartChar(char c) {
		// Letters and '_' only. Digits, '-' and '.' are accepted only after the first char, so
		// "a-1" is valid and "1a" is not.
		return isCharInRange(c, 'a', 'z') || c == '_' || isCharInRange(c, 'A', 'Z');
	}
	
	/**
	 * Non-ASCII characters for first Name Start Characters check.
	 * 
	 * @param c supplied character
	 * @return true if the character seems to be an acceptable first char for a name
	 */
	private static boolean isNonAsciiNameStartChar(char c) {
		return isCharInRange(c, 0x00C0, 0x00D6) || 
				isCharInRange(c, 0x00D8, 0x00F6) ||  
				isCharInRange(c, 0x00F8, 0x02FF) ||
				isCharInRange(c, 0x0370, 0x037D) ||
				isCharInRange(c, 0x037F, 0x1FFF) || 
				isCharInRange(c, 0x200C, 0x200D) ||
				isCharInRange(c, 0x2070, 0x218F) ||
				isCharInRange(c, 0x2C00, 0x2FEF) ||
				isCharInRange(c, 0x3001, 0xD7FF) ||
				isCharInRange(c, 0xF900, 0xFDCF) ||
				isCharInRange(c, 0xFDF0, 0xFFFD) ||
				isCharInRange(c, 0x10000, 0xEFFFF);

	}

	/**
	 * Implements all other Name Characters check.
	 * 
	 * 	NameChar ::= NameStartChar | "-" | "." | [0-9] 
	 * 							| #xB7 
	 * 							| [#x0300-#x036F] 
	 * 							| [#x203F-#x2040] 
	 * Colon validation has been excluded to support NCNames only.
	 *  
	 * @param c
	 * @return
	 */
	private static boolean isNameChar(char c) {
		// Name chars are the start chars plus '-', '.', digits, U+00B7, U+0300 to U+036F and
		// U+203F to U+2040.
		return isAsciiNameStartChar(c) || 
				'-' == c || '.' == c || isCharInRange(c, '0', '9') || isNonAsciiNameStartChar(c) || 
				'\u00B7' == c || isCharInRange(c, 0x0300, 0x036F) || isCharInRange(c, 0x203F, 0x2040);
	}
		

	/**
	 * @param current currently processed character
	 * @param min minimum limit for processed character
	 * @param max maximum limit for processed character
	 * @return true if character is in given range and should be considered valid on position of testing
	 */	
	private static boolean isCharInRange(char current, int min, int max) {
		// Both bounds are inclusive.
		return current >= min && current <= max;
	}
}
