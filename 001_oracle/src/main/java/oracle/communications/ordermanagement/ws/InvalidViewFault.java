/*
 * Web service fault for an invalid view. It keeps the description and view name in its own fields
 * instead of passing them to Exception, so getMessage stays null while getDescription returns the
 * stored text. getDomNode writes both into an InvalidViewFault document.
 */
package oracle.communications.ordermanagement.ws;

import com.metasolv.provisioning.ws.xmlbean.InvalidViewFaultDocument;
import com.metasolv.provisioning.ws.xmlbean.InvalidViewFaultType;

import org.w3c.dom.Node;

public class InvalidViewFault extends FaultException {
	private String description;
	private String view;

	public String getDescription() {
		return description;
	}

	public String getView() {
		return view;
	}
	
	public InvalidViewFault() {
		
	}

	public InvalidViewFault(String description, String view) {
		this.description = description;
		this.view = view;
	}

	public Node getDomNode() {
		InvalidViewFaultDocument doc = InvalidViewFaultDocument.Factory.newInstance();
		InvalidViewFaultType fault = doc.addNewInvalidViewFault();
		fault.setDescription(getDescription());
		fault.setView(getView());
		return doc.getDomNode();
	}
	
	
}
