/*
 * Chooses an ElementInfoProvider from which arguments are present. All three non-null gives the
 * reference-aware provider, only groupDataNode non-null gives the plain one, and any other mix
 * throws IllegalArgumentException.
 */
package com.brivanex.oms.handler.order.cache.jboss;

import com.brivanex.oms.model.datadictionary.OrderTemplateNode;

import org.jboss.cache.Fqn;
import org.jboss.cache.Node;

public class ReferenceElementInfoProviderFactory {

	public static ElementInfoProvider instance(Fqn referenceFqn, OrderTemplateNode refTemplateNode, Node groupDataNode) {
		if (referenceFqn != null && refTemplateNode != null && groupDataNode != null) {
			return new ReferenceElementInfoProviderImpl(referenceFqn, refTemplateNode, groupDataNode);
		} else if (referenceFqn == null && refTemplateNode == null && groupDataNode != null) {
			return new ElementInfoProviderImpl(groupDataNode);
		} else {
			throw new IllegalArgumentException();
		}
	}

}
