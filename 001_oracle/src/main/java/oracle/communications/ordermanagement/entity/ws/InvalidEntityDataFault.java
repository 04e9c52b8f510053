package oracle.communications.ordermanagement.entity.ws;

import com.metasolv.provisioning.ws.xmlbean.InvalidEntityDataFaultDocument;

import org.w3c.dom.Node;

/**
 * Raised when the entity data is invalid or would break a uniqueness constraint.
 */
public class InvalidEntityDataFault extends GenericEntityFault {

	public InvalidEntityDataFault(String description, Throwable cause) {
		super(description, cause);
	}

	public Node getDomNode() {
		// A new document is built on each call, so it reflects the fault's fields at that time.
		InvalidEntityDataFaultDocument doc = InvalidEntityDataFaultDocument.Factory.newInstance();
		setFaultFields(doc.addNewInvalidEntityDataFault());
		return doc.getDomNode();
	}
}
