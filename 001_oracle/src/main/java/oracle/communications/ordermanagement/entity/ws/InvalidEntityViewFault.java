/*
 * Gives the invalid-view entity fault its own XML element, built afresh on each getDomNode call.
 */
package oracle.communications.ordermanagement.entity.ws;

import com.metasolv.provisioning.ws.xmlbean.InvalidEntityViewFaultDocument;

import org.w3c.dom.Node;

/**
 * Raised when the requested entity view is not valid.
 */
public class InvalidEntityViewFault extends GenericEntityFault {

	public InvalidEntityViewFault(String description, Throwable cause) {
		super(description, cause);
	}

	public Node getDomNode() {
		InvalidEntityViewFaultDocument doc = InvalidEntityViewFaultDocument.Factory.newInstance();
		// The description is always written; the other headers only when they were set.
		setFaultFields(doc.addNewInvalidEntityViewFault());
		return doc.getDomNode();
	}
}
