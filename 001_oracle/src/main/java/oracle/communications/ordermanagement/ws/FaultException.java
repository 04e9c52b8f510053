/*
 * Base for web service faults: the description defaults to the localized message, and each
 * subclass builds its own fault XML in getDomNode.
 */
package oracle.communications.ordermanagement.ws;

import org.w3c.dom.Node;

public abstract class FaultException extends Exception {

	public String getDescription(){
		return getLocalizedMessage();
	}
	
	public FaultException(){
		
	}
	public FaultException(String description){
		super(description);
	}
	
	public FaultException(String description, Throwable cause){
		super(description, cause);
	}

	public abstract Node getDomNode();
}
