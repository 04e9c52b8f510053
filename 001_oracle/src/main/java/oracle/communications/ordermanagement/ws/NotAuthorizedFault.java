/*
 * Turns a failed permission check into a web-service fault: getDomNode puts the description held
 * by FaultException into a NotAuthorizedFault element, its only content.
 */
package oracle.communications.ordermanagement.ws;

import com.metasolv.provisioning.ws.xmlbean.FaultType;
import com.metasolv.provisioning.ws.xmlbean.NotAuthorizedFaultDocument;

import org.w3c.dom.Node;

/**
 * Raised when the user lacks the permission an operation needs.
 */
public class NotAuthorizedFault extends FaultException {

	public NotAuthorizedFault(String description, Throwable cause) {
		super(description, cause);
	}

	public Node getDomNode() {
		NotAuthorizedFaultDocument doc = NotAuthorizedFaultDocument.Factory.newInstance();
		FaultType fault = doc.addNewNotAuthorizedFault();
		fault.setDescription(getDescription());
		return doc.getDomNode();
	}
}
