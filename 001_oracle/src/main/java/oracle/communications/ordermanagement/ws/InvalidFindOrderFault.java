package oracle.communications.ordermanagement.ws;

import com.metasolv.provisioning.ws.xmlbean.FaultType;
import com.metasolv.provisioning.ws.xmlbean.InvalidFindOrderFaultDocument;

import org.w3c.dom.Node;

/**
 * Raised when a find order request names a selection or an ordering that cannot be run.
 */
public class InvalidFindOrderFault extends FaultException {

	public InvalidFindOrderFault(String description) {
		super(description);
	}

	public InvalidFindOrderFault(String description, Throwable cause) {
		super(description, cause);
	}

	/**
	 * Each call builds a new fault document holding only the description. The cause does not
	 * appear in the XML.
	 */
	public Node getDomNode() {
		InvalidFindOrderFaultDocument doc = InvalidFindOrderFaultDocument.Factory.newInstance();
		FaultType fault = doc.addNewInvalidFindOrderFault();
		fault.setDescription(getDescription());
		return doc.getDomNode();
	}
}
