/*
 * Supplies fallout definitions from model metadata under the type "fallout", unwrapping each
 * FalloutDocument into its FalloutType. Lookups by cartridge key or by id are served from the base
 * class caches, which are filled from the XML objects it is given.
 */
package oracle.communications.ordermanagement.orchestration.execution.provider.model;

import com.metasolv.oms.orderModel.x2002.x06.x25.FalloutDocument;
import com.metasolv.oms.orderModel.x2002.x06.x25.FalloutType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlObject;

public class FalloutProvider extends
		LegacyEntityProvider<FalloutType> {

	private static final Log LOG = LogFactory.getLog(FalloutProvider.class);
	private static final String XML_TYPE = "fallout";

	public FalloutProvider() {
		super(XML_TYPE);
	}

	@Override
	protected final FalloutType toEntityType(XmlObject xmlObject) {
		// The cast throws ClassCastException if the object is not a FalloutDocument.
		FalloutType fallout = ((FalloutDocument) xmlObject).getFallout();
		if (LOG.isDebugEnabled()) {
			StringBuilder buffer = new StringBuilder(
					"toFalloutType():").append(fallout.getName())
					.append(",").append(fallout.xmlText());
			LOG.debug(buffer.toString());
		}
		return fallout;
	}

	/**
	 * @return the specific fallout for the given key
	 */
	public FalloutType getFallout(
			final String cartridgeName, final String cartridgeVersion,
			final String entityName) {
		return getEntity(cartridgeName, cartridgeVersion, entityName);
	}

	/**
	 * @return the specific fallout for the given id
	 */
	public FalloutType getFallout(final Long id) {
		// Before the caches are filled, getEntitiesById returns an empty map, so an unknown id or
		// an unloaded provider both give null.
		return getEntitiesById().get(id);
	}

}
