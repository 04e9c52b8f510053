package oracle.communications.ordermanagement.util.stats;

import javax.management.MalformedObjectNameException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class for handling of statistics collection groups.
 * 
 */
public abstract class ExecutionStatsGroup {
	private static final Log LOG = LogFactory.getLog(ExecutionStatsGroup.class);

	/**
	 * Standard group names.
	 */
	public static final String SQL = "sql";
	public static final String XQUERY = "xquery";
	public static final String XSLT = "xslt";
	public static final String JS = "js";
	public static final String BSH = "bsh";
	public static final String REQUEST = "request";

	/**
	 * Builds a hierarchical group name.
	 * 
	 * @param subgroups One or more arguments representing subgroups; a
	 *                  {@code Class} argument contributes its class name.
	 * @return Canonical name of the joined group.
	 * @throws IllegalArgumentException if any of the arguments is invalid.
	 */
	public static String format(Object... subgroups) {
		// Example: format("sql", String.class, " q1 ") gives "sql/java.lang.String/q1".
		StringBuilder sb = new StringBuilder();
		for (Object obj: subgroups) {
			String subgroup;
			if (obj instanceof Class) {
				// Class names skip the trim and character check.
				subgroup = ((Class<?>)obj).getName();
			}
			else {
				// Throws NullPointerException on a null argument.
				subgroup = checkGroup(obj.toString(), true);
			}
			if (sb.length() > 0) {
				sb.append('/');
			}
			sb.append(subgroup);
		}
		return sb.toString();
	}

	/**
	 * Checks whether the specified group name is non-empty and valid.
	 *
	 * @param group The string to be checked.
	 * @param checkIllegalChars Whether to check for illegal characters.
	 * @return Trimmed {@code group}
	 * @throws IllegalArgumentException if the trimmed group name is empty, or
	 *                                  contains illegal characters (only if
	 *                                  {@code checkIllegalChars} is
	 *                                  {@code true}).
	 */
	public static String checkGroup(String group, boolean checkIllegalChars) {
		// Null input throws NullPointerException; surrounding whitespace is removed before
		// validation.
		group = group.trim();

		if (group.isEmpty()) {
			throw new IllegalArgumentException("Unspecified group");
		}

		if (checkIllegalChars) {
			try {
				// Each subgroup must be legal as an ObjectName key property value, since group
				// names end up in MBean names.
				ExecutionStats.checkJMXObjectNameKeyPropertyValue(group);
			}
			catch (MalformedObjectNameException e) {
				LOG.error(group + " is not accepted as part of an MBean ObjectName");
				throw new IllegalArgumentException(e.getMessage());
			}
		}

		return group;
	}
}
