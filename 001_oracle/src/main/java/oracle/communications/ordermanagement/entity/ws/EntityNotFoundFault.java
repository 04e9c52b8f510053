/*
 * Gives the not-found entity fault its own XML element; a new document is built on each getDomNode
 * call.
 */
package oracle.communications.ordermanagement.entity.ws;

import com.metasolv.provisioning.ws.xmlbean.EntityNotFoundFaultDocument;

import org.w3c.dom.Node;

/**
 * Raised when the requested entity does not exist.
 */
public class EntityNotFoundFault extends GenericEntityFault {

	public EntityNotFoundFault(String description, Throwable cause) {
		super(description, cause);
	}

	public Node getDomNode() {
		EntityNotFoundFaultDocument doc = EntityNotFoundFaultDocument.Factory.newInstance();
		// Fields left unset on the fault are omitted from the element.
		setFaultFields(doc.addNewEntityNotFoundFault());
		return doc.getDomNode();
	}
}
