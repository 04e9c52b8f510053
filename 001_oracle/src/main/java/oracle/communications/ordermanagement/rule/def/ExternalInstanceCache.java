/*
 * Stores and looks up external instance elements by a caller-supplied key.
 */
package oracle.communications.ordermanagement.rule.def;

import org.w3c.dom.Element;

public interface ExternalInstanceCache {
	Element addCachedExternalInstance(Object keyValue, Element externalInstance);

	Element getCachedExternalInstance(Object keyValue);
}
