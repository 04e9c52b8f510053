package oracle.communications.ordermanagement.rule.def;

import java.util.Locale;

/**
 * Interface to a context in which instances may be defined.
 */
public interface XMLRuleDefInstanceContainer {

	/**
	 * Get the instance definition with the given id, if any.
	 * 
	 * @param id
	 *            the instance's id
	 * @param locale
	 *            the locale
	 * @return an instance, if any
	 */
	InstanceDef getInstanceDef(String id, Locale locale);

	/**
	 * Indicates whether the container has instance definitions.
	 * 
	 * @return true if the container has instance definitions, otherwise false
	 */
	boolean hasInstanceDefs();

}
