/*
 * Holds the order jeopardy definitions of one cartridge namespace and version. The definitions are
 * grouped under two-part keys, where the first part is an order type and the second an order
 * source, and each group maps string keys to definitions. The constructor keeps the given map as
 * it is, and the no-argument getter returns that same map. Lookup by order specification returns
 * the group that matches the order's type and source, ignoring case, but only when the order
 * belongs to this model's cartridge namespace and version.
 */
package oracle.communications.ordermanagement.orderjeopardy.model;

import com.oracle.xmlns.communications.ordermanagement.model.OrderJeopardyAssociationDefinitionType;

import java.util.Collections;
import java.util.Map;

import oracle.communications.ordermanagement.extendedorder.model.OrderSpecification;
import oracle.communications.ordermanagement.xmlmetadata.XMLModel;

import org.apache.commons.collections4.keyvalue.MultiKey;

public final class OrderJeopardyDefinitionModel extends XMLModel<OrderJeopardyAssociationDefinitionType> {
	private final transient String cartridgeNamespace;
	private final transient String cartridgeVersion;
	private final transient Map<MultiKey, Map<String, OrderJeopardyDefinition>> solutionScopedOrderJeopardyDefs;

	public OrderJeopardyDefinitionModel(final String cartridgeNamespace, final String cartridgeVersion,
			final Map<MultiKey, Map<String, OrderJeopardyDefinition>> models) {
		this.cartridgeNamespace = cartridgeNamespace;
		this.cartridgeVersion = cartridgeVersion;
		solutionScopedOrderJeopardyDefs = models;
	}

	public String getCartridgeNamespace() {
		return cartridgeNamespace;
	}

	public String getCartridgeVersion() {
		return cartridgeVersion;
	}

	public Map<MultiKey, Map<String, OrderJeopardyDefinition>> getOrderJeopardyDefs() {
		return solutionScopedOrderJeopardyDefs;
	}

	/**
	 * Returns the first matching group in the key set's iteration order, or an immutable empty map
	 * when orderSpec is null or nothing matches. The cartridge test does not depend on the key, so
	 * a namespace or version mismatch rejects every group. Example: key ("ADD", "CRM") matches an
	 * order with type "add" and source "crm".
	 */
	public Map<String, OrderJeopardyDefinition> getOrderJeopardyDefs(final OrderSpecification orderSpec) {
		Map<String, OrderJeopardyDefinition> result = Collections.EMPTY_MAP;
		if (orderSpec != null) {
			final String orderType = orderSpec.getOrderTypeMnemonic();
			final String orderSource = orderSpec.getOrderSourceMnemonic();
			final String orderCartridgeNamespace = orderSpec.getCartridgeNS();
			final String orderCartridgeVersion = orderSpec.getCartridgeVersion();
			for (MultiKey multiKey : solutionScopedOrderJeopardyDefs.keySet()) {
				if (cartridgeNamespace.equalsIgnoreCase(orderCartridgeNamespace)
						&& cartridgeVersion.equalsIgnoreCase(orderCartridgeVersion)
						&& orderType.equalsIgnoreCase((String) multiKey.getKey(0))
						&& orderSource.equalsIgnoreCase((String) multiKey.getKey(1))) {
					result = solutionScopedOrderJeopardyDefs.get(multiKey);
					break;
				}
			}
		}
		return result;
	}
}
