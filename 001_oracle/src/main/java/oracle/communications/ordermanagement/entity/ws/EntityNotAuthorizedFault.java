/*
 * Gives the not-authorized entity fault its own XML element, filled the same way as the other
 * entity faults.
 */
package oracle.communications.ordermanagement.entity.ws;

import com.metasolv.provisioning.ws.xmlbean.EntityNotAuthorizedFaultDocument;

import org.w3c.dom.Node;

/**
 * Raised when the user may not perform the entity operation.
 */
public class EntityNotAuthorizedFault extends GenericEntityFault {

	public EntityNotAuthorizedFault(String description, Throwable cause) {
		super(description, cause);
	}

	public Node getDomNode() {
		EntityNotAuthorizedFaultDocument doc = EntityNotAuthorizedFaultDocument.Factory.newInstance();
		// setFaultFields writes the description, and the entity headers only when they were set.
		setFaultFields(doc.addNewEntityNotAuthorizedFault());
		return doc.getDomNode();
	}
}
