package oracle.communications.ordermanagement.ws;

import com.metasolv.provisioning.ws.xmlbean.CreateRemarkType;
import com.brivanex.oms.handler.OrderTransactionNotAllowedException;
import com.brivanex.oms.model.order.Remark;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Helpers shared by the web-service ports and operations.
 */
public final class ProvisioningWSHelper {

	/**
	 * Namespace of the web-service operations, their responses and faults.
	 */
	public static final String WS_NAMESPACE = "http://xmlns.oracle.com/communications/ordermanagement";

	/**
	 * This is the SOAP 1.1 envelope namespace. An envelope in any other namespace is not
	 * unwrapped, so its document element is checked as is and yields null.
	 */
	private static final String SOAP_ENVELOPE_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";

	private ProvisioningWSHelper() {
	}

	/**
	 * Converts the remarks of a web-service request into remarks of an order request, one remark
	 * per element, carrying its text.
	 */
	public static List<Remark> convertCreateRemarkTypeToRemark(CreateRemarkType[] createRemarks) {
		List<Remark> remarks = new ArrayList<Remark>();
		// A null array throws NullPointerException. An empty array gives an empty list.
		for (CreateRemarkType createRemark : createRemarks) {
			Remark remark = new Remark();
			// A remark without text is still added with its text unset, so the list keeps one
			// entry per element.
			if (createRemark.isSetText()) {
				remark.setText(createRemark.getText());
			}
			remarks.add(remark);
		}
		return remarks;
	}

	/**
	 * Builds the fault for a transaction the order's state policy refuses; the exception's message
	 * becomes the fault description.
	 */
	public static OrderTransactionNotAllowedFault createOrderTransactionNotAllowedFault(OrderTransactionNotAllowedException x) {
		// Each absent part of the exception becomes null, and the fault then leaves that element
		// out.
		return new OrderTransactionNotAllowedFault(x.getLocalizedMessage(),
				x.getOrderID(),
				x.getTransaction() != null ? x.getTransaction().toString() : null,
				x.getOrderState() != null ? x.getOrderState().valueAsString() : null,
				x.getTargetOrderState() != null ? x.getTargetOrderState().valueAsString() : null,
				x);
	}

	/**
	 * Finds the operation element of a request: the document element itself when it is in the
	 * web-service namespace, or the first element of the body of a SOAP envelope. Returns null
	 * when that element is not one of the given operations.
	 */
	static Node getOperationNode(Document request, Set<String> operations) {
		Element operation = request.getDocumentElement();
		if (SOAP_ENVELOPE_NAMESPACE.equals(operation.getNamespaceURI())) {
			// A missing or empty Body makes operation null, and the method returns null.
			operation = getFirstChildElement(getChildElement(operation, SOAP_ENVELOPE_NAMESPACE, "Body"));
		}
		// Both the namespace and the local name must match. The same local name in another
		// namespace is refused.
		if (operation != null && WS_NAMESPACE.equals(operation.getNamespaceURI())
				&& operations.contains(operation.getLocalName())) {
			return operation;
		}
		return null;
	}

	private static Element getChildElement(Element parent, String namespace, String localName) {
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			// Only element children count, so whitespace and comments are skipped. An unprefixed
			// Body, with a null namespace, is never matched.
			if (child.getNodeType() == Node.ELEMENT_NODE && namespace.equals(child.getNamespaceURI())
					&& localName.equals(child.getLocalName())) {
				return (Element) child;
			}
		}
		return null;
	}

	private static Element getFirstChildElement(Element parent) {
		if (parent != null) {
			for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child.getNodeType() == Node.ELEMENT_NODE) {
					return (Element) child;
				}
			}
		}
		return null;
	}
}
