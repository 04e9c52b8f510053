package oracle.communications.ordermanagement.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class, if instantiated, acts as String utility. Currently the methods
 * supported include ability to substitute model variable names with
 * corresponding values.
 * 
 *
 */
public final class CommonStringUtil {

	private static final String WILDCARD = "\\*";

	private static final Pattern WILDCARD_PATTERN = Pattern.compile(WILDCARD);

	public static final String WILDCARD_STAR = "*";

	private static final String REGEX_FOR_WILDCARD_STAR = ".*";

	public static final String WILDCARD_QUESTION_MARK = "?";

	private static final String REGEX_FOR_WILDCARD_QUESTION_MARK = ".";

	private static final Log LOG = LogFactory.getLog(CommonStringUtil.class);

	/**
	 * CommonStringUtil hidden utility constructor.
	 */
	private CommonStringUtil() {
	}

	/**
	 * Replaces models defined by %{model_name} format with environment/system
	 * model properties. First locate all the model names, then look for
	 * available values from the environment properties; if one is found, replace
	 * and build a new String.
	 *
	 * @param sourceText
	 *            text that includes model variable names in the format defined
	 *            by model
	 * @param environmentProperties
	 *            Map of environmental and model variables
	 *
	 * @return updated sourceText String which has all the model variables
	 *         replaced with real values from the environment. Values will be
	 *         replaced only if they exist in the environment properties
	 *         otherwise original text will exist.
	 */
	public static String replaceProperties(final String sourceText, final Map<String, String> environmentProperties) {
		Map<String, String> convertedProperties = new HashMap<String, String>();
		// Extract all model variables that are enclosed by %{ and } delimeters.
		Set<String> propertyNameSet = extractModelVariableNames(sourceText);
		// Unknown names stay in place as %{name} text.
		String convertedString = sourceText;
		// Now go through each of model variables and find matching environment
		// variables by name and substitute.
		for (String propertyName : propertyNameSet) {
			// convertedProperties is filled but never read.
			convertedProperties.put(propertyName, null);
			String propertyValue = getEnvironmentProperty(propertyName, environmentProperties);
			if (propertyValue != null) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("replacing model variable[" + propertyName + "] with " + propertyValue);
				}
				// Replaces every occurrence of the token, and a replacement value that itself
				// contains %{...} is not expanded again.
				convertedString = StringUtils.replace(convertedString, getToken(propertyName), propertyValue);
			}

		}
		return convertedString;
	}

	/**
	 * This method converts property names to tokens by delimiting them with
	 * %{ and }.
	 *
	 * @param propertyName
	 *            Property Name to convert to a token.
	 *
	 * @return Token of model variable name
	 */
	private static String getToken(final String propertyName) {
		return "%{" + propertyName + "}";
	}

	/**
	 * This method will identify text that start with %{ and ends with } as a
	 * model variable, extract them and add them to a set. Any restrictions on
	 * the size of text that can be enclosed must be incorporated into this
	 * method logic. At the moment there are non.
	 *
	 * @param text
	 *            Text that needs to be scanned for embedded model variables.
	 *
	 * @return Set of model variable names.
	 */
	private static Set<String> extractModelVariableNames(final String text) {
		Set<String> propertySet = new LinkedHashSet<String>();
		int index = 0;
		int begin = text.indexOf("%{", index);
		while (begin != -1) {
			// Nested openings are not handled: "%{a%{b}" yields the name "a%{b".
			int end = text.indexOf("}", begin + 2);
			// an opening %{ without a closing } is not a model variable
			if (end == -1) {
				break;
			}
			if (LOG.isDebugEnabled()) {
				LOG.debug("Possible property " + text.substring(begin + 2, end));
			}
			// The LinkedHashSet keeps first-seen order and drops repeated names, so each name is
			// replaced once.
			propertySet.add(text.substring(begin + 2, end));
			index = end + 1;
			begin = text.indexOf("%{", index);
		}
		return propertySet;
	}

	/**
	 * This method returns value for a given property name from the environment
	 * properties map.
	 *
	 * @param name
	 *            Property Name to be looked up in Environment Property map
	 * @param environmentProperties
	 *            Map of environmental and model variables
	 *
	 * @return Property value for a corresponding property name. If value is not
	 *         found null is returned.
	 */
	private static String getEnvironmentProperty(final String name, final Map<String, String> environmentProperties) {
		// A null map throws NullPointerException unless the text has no variables.
		return environmentProperties.get(name);
	}

  	/**
	 * This method will test a string for wildcards
	 *
	 * @param text
	 *            The text to check for wild cards
	 * @param pattern
	 *            The pattern
	 * @return true if text matches pattern containing wild cards
	 */
	public static boolean matchesWildcards(final String text, final String pattern) {
		if (pattern == null || text == null) {
			return false;
		}
		// Only * and ? are translated; any other regex metacharacter in the pattern, such as ".",
		// keeps its regex meaning, and the whole text must match.
		String regEx = pattern.replace(WILDCARD_STAR, REGEX_FOR_WILDCARD_STAR);
		regEx = regEx.replace(WILDCARD_QUESTION_MARK, REGEX_FOR_WILDCARD_QUESTION_MARK);
		return text.matches(regEx);
	}

	/**
	 * This method will test a string value to see if it match a pattern. If the pattern
	 * ends with "*" then characters at the end of the text can be anything.
	 * ? is not currently supported
	 * @param text String to match pattern
	 * @param pattern pattern with optional * at ends
	 * @return true if it matches pattern else false
	 */
	public static boolean matchesPattern(final String text, final String pattern) {
		String[] items;
		if (pattern.endsWith("*")) {
			// A trailing empty item marks a trailing "*", because split drops trailing empty
			// strings; "ab*" splits to ["ab"] and becomes ["ab", ""].
			items = ArrayUtils.add(WILDCARD_PATTERN.split(pattern), "");
		} else {
			items = WILDCARD_PATTERN.split(pattern);
		}
		String match = text;
		String lastItem = null;
		for (String item : items) {
			lastItem = item;
			if (item.length() == 0) {
				continue;
			} else {
				// Items are found left to right in order, each search starting after the previous
				// match; a leading item is anchored to the start, so "a*c" matches "abc" but not
				// "xabc".
				int i = match.indexOf(item);
				if (i == -1 || (item == items[0] && i != 0)) {
					return false;
				} else {
					match = match.substring(i + item.length());
				}
			}
		}
		// check for anything after last wildcard
		if (StringUtils.isNotEmpty(lastItem) && match.length() > 0) {
			// there is stuff at end that mattered
			return false;
		}
		return true;
	}

	/**
	 * This method will test a string value to see if it match any of a list of patterns. If the pattern
	 * ends with "*" then characters at the end of the text can be anything. ? is not currently supported
	 * @param text String to match pattern
	 * @param patterns pattern with optional * at ends
	 * @return true if it matches any pattern else false
	 */
	public static boolean matchesPattern(final String text, final String[] patterns) {
		for (String pattern : patterns) {
			if (CommonStringUtil.matchesPattern(text, pattern)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * This method will test a string value to see if it match any of a list of patterns. If the pattern
	 * ends with "*" then characters at the end of the text can be anything. ? is not currently supported
	 * @param text String to match pattern
	 * @param patterns pattern with optional* at ends
	 * @return true if it matches any pattern else false
	 */
	public static boolean matchesPattern(final String text, final Collection<String> patterns) {
		for (String pattern : patterns) {
			if (CommonStringUtil.matchesPattern(text, pattern)) {
				return true;
			}
		}
		return false;
	}
}
