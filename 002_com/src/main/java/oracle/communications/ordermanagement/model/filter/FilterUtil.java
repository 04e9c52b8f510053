package oracle.communications.ordermanagement.model.filter;

import org.apache.commons.lang3.StringUtils;

public abstract class FilterUtil {

	/*
	 * OMS reference wildcard characters
	 */
	protected static char[] OMS_REF_WILD_CARDS = {'*', '?', '\''};

	/**
	 * Check whether a String contains any OMS wildcard character.
	 *
	 * @param checkString to check for wildcards
	 * @return true if any wildcard character is found
	 */
	public static boolean containsOMSWilcard(String checkString) {
		// A null string yields false, since indexOfAny returns -1.
		return StringUtils.indexOfAny(checkString, OMS_REF_WILD_CARDS) >= 0;
	}
}
