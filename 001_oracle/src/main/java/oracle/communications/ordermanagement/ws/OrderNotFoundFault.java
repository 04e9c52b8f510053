package oracle.communications.ordermanagement.ws;

import com.metasolv.provisioning.ws.xmlbean.OrderNotFoundFaultDocument;
import com.metasolv.provisioning.ws.xmlbean.OrderNotFoundFaultType;

import org.w3c.dom.Node;

/**
 * Raised when the order a request names does not exist or is not visible to the user.
 */
public class OrderNotFoundFault extends FaultException {

	private final long orderId;

	public OrderNotFoundFault(String description, long orderId, Throwable cause) {
		super(description, cause);
		this.orderId = orderId;
	}

	public long getOrderId() {
		return orderId;
	}

	/**
	 * Builds the SOAP fault detail: a new document holding the description and order ID. Callers
	 * take its document element before appending it elsewhere.
	 */
	public Node getDomNode() {
		OrderNotFoundFaultDocument doc = OrderNotFoundFaultDocument.Factory.newInstance();
		OrderNotFoundFaultType fault = doc.addNewOrderNotFoundFault();
		fault.setDescription(getDescription());
		fault.setOrderId(getOrderId());
		return doc.getDomNode();
	}
}
