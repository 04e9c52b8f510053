package oracle.communications.ordermanagement.ws;

import com.metasolv.provisioning.ws.xmlbean.FaultType;
import com.metasolv.provisioning.ws.xmlbean.InvalidOrderDataFaultDocument;

import org.w3c.dom.Node;

/**
 * Raised when the order data of a create or update request does not fit the order.
 */
public class InvalidOrderDataFault extends FaultException {

	public InvalidOrderDataFault(String description, Throwable cause) {
		super(description, cause);
	}

	/**
	 * Each call builds a new fault document holding only the description. The cause never reaches
	 * the XML.
	 */
	public Node getDomNode() {
		InvalidOrderDataFaultDocument doc = InvalidOrderDataFaultDocument.Factory.newInstance();
		FaultType fault = doc.addNewInvalidOrderDataFault();
		fault.setDescription(getDescription());
		return doc.getDomNode();
	}
}
