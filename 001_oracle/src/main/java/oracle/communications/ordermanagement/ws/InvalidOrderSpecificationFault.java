package oracle.communications.ordermanagement.ws;

import com.metasolv.provisioning.ws.xmlbean.FaultType;
import com.metasolv.provisioning.ws.xmlbean.InvalidOrderSpecificationFaultDocument;

import org.w3c.dom.Node;

/**
 * Raised when no order specification (cartridge, type and source) can be found for a request, or
 * when the specification may not be used to create an order.
 */
public class InvalidOrderSpecificationFault extends FaultException {

	/**
	 * This fault takes no cause: only the description is carried.
	 */
	public InvalidOrderSpecificationFault(String description) {
		super(description);
	}

	/**
	 * Each call builds a new fault document that carries just the description.
	 */
	public Node getDomNode() {
		InvalidOrderSpecificationFaultDocument doc = InvalidOrderSpecificationFaultDocument.Factory.newInstance();
		FaultType fault = doc.addNewInvalidOrderSpecificationFault();
		fault.setDescription(getDescription());
		return doc.getDomNode();
	}
}
