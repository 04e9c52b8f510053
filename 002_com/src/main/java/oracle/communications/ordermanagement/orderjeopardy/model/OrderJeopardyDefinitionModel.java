/*
 * Holds the jeopardy definitions of one cartridge namespace and version, grouped by order type and
 * order source. The constructor takes the grouped map as given, and the lookup by order
 * specification picks one group from it. A caller gets an empty map when the specification belongs
 * to another cartridge or matches no group.
 */
package oracle.communications.ordermanagement.orderjeopardy.model;

import com.oracle.xmlns.communications.ordermanagement.model.OrderJeopardyAssociationDefinitionType;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import oracle.communications.ordermanagement.extendedorder.model.OrderSpecification;
import oracle.communications.ordermanagement.xmlmetadata.XMLModel;

import org.apache.commons.collections4.keyvalue.MultiKey;

@SuppressWarnings("serial")
public final class OrderJeopardyDefinitionModel extends
		XMLModel<OrderJeopardyAssociationDefinitionType> {

	/**
	 * The three fields are transient, so Java serialization of this model leaves them out.
	 */
	private final transient String cartridgeNamespace;
	private final transient String cartridgeVersion;
	/**
	 * Each key's element 0 is read as an order type and element 1 as an order source; each inner
	 * map is keyed by a string.
	 */
	private final transient Map<MultiKey, Map<String, OrderJeopardyDefinition>> solutionScopedOrderJeopardyDefs;
	
	public OrderJeopardyDefinitionModel(final String cartridgeNamespace,
			final String cartridgeVersion,
			final Map<MultiKey, Map<String, OrderJeopardyDefinition>> models) {
		super();
		this.cartridgeNamespace = cartridgeNamespace;
		this.cartridgeVersion = cartridgeVersion;
		this.solutionScopedOrderJeopardyDefs = models;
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
	 * Returns the group of the first key whose type and source equal the specification's, ignoring
	 * case, in key-set iteration order. A null specification or no match returns the immutable
	 * empty map.
	 */
	public Map<String, OrderJeopardyDefinition> getOrderJeopardyDefs(final OrderSpecification orderSpec) {
		Map<String, OrderJeopardyDefinition> ret = Collections.emptyMap();
		if (orderSpec != null) {
			final String oType = orderSpec.getOrderTypeMnemonic();
			final String oSource = orderSpec.getOrderSourceMnemonic();
			final String cNS = orderSpec.getCartridgeNS();
			final String cVer = orderSpec.getCartridgeVersion();
			
			for (MultiKey ots : solutionScopedOrderJeopardyDefs.keySet()) {
				// The specification's cartridge namespace and version must also equal this
				// model's, ignoring case, or no group is returned.
				if (cartridgeNamespace.equalsIgnoreCase(cNS) && cartridgeVersion.equalsIgnoreCase(cVer)	
						&& oType.equalsIgnoreCase((String)ots.getKey(0)) 
						&& oSource.equalsIgnoreCase((String)ots.getKey(1))) {		
					ret = solutionScopedOrderJeopardyDefs.get(ots);
					break;
				}
			}
		}
		return ret;
	}

}
