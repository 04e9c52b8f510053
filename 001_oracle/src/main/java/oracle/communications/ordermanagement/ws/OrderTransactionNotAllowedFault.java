/*
 * Holds the details of a refused order transaction and turns them into an XML fault for the
 * web-service response. The constructor captures the order ID, the transaction, the current state
 * and the target state, and getDomNode copies them into a new fault document.
 */
package oracle.communications.ordermanagement.ws;

import com.metasolv.provisioning.ws.xmlbean.OrderTransactionNotAllowedFaultDocument;
import com.metasolv.provisioning.ws.xmlbean.OrderTransactionNotAllowedFaultType;

import org.w3c.dom.Node;

/**
 * Raised when the order's state policy does not allow the requested transaction in the order's
 * current state. Built by ProvisioningWSHelper.createOrderTransactionNotAllowedFault.
 */
public class OrderTransactionNotAllowedFault extends FaultException {

	private final long orderId;
	/**
	 * The transaction, current state and target state may be null: the helper passes null when the
	 * exception lacks the value.
	 */
	private final String transaction;
	private final String orderState;
	private final String targetOrderState;

	public OrderTransactionNotAllowedFault(String description, long orderId, String transaction,
			String orderState, String targetOrderState, Throwable cause) {
		super(description, cause);
		this.orderId = orderId;
		this.transaction = transaction;
		this.orderState = orderState;
		this.targetOrderState = targetOrderState;
	}

	public long getOrderId() {
		return orderId;
	}

	public String getTransaction() {
		return transaction;
	}

	public String getOrderState() {
		return orderState;
	}

	public String getTargetOrderState() {
		return targetOrderState;
	}

	public Node getDomNode() {
		OrderTransactionNotAllowedFaultDocument doc = OrderTransactionNotAllowedFaultDocument.Factory.newInstance();
		OrderTransactionNotAllowedFaultType fault = doc.addNewOrderTransactionNotAllowedFault();
		fault.setDescription(getDescription());
		fault.setOrderId(getOrderId());
		// The optional elements are set only when a value is present, so a null leaves the element
		// out of the fault XML. The description and order ID are always set.
		if (getTransaction() != null) {
			fault.setTransaction(getTransaction());
		}
		if (getOrderState() != null) {
			fault.setOrderState(getOrderState());
		}
		if (getTargetOrderState() != null) {
			fault.setTargetOrderState(getTargetOrderState());
		}
		return doc.getDomNode();
	}
}
