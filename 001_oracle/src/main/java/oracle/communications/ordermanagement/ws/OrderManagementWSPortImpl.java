/*
 * Dispatches one order management operation element to its handler and returns the response
 * document as XML text. processWSRequest reads only the element's local name, parses the element
 * into its XMLBeans request type (CreateOrder instead receives the raw node), and wraps the
 * handler's result in a response document built with WSHelper's shared XmlOptions. Callers must
 * first get the node from getOperationNode, because the last branch treats any name not matched
 * earlier as FailOrder. The transaction flag reaches only CreateOrderBySpecification, UpdateOrder
 * and FailOrder, and the domain id reaches only CreateOrderBySpecification, GetOrder, UpdateOrder
 * and FindOrder; faults and other exceptions from the handlers propagate unchanged.
 */
package oracle.communications.ordermanagement.ws;

import com.metasolv.provisioning.ws.xmlbean.CreateOrderBySpecificationDocument;
import com.metasolv.provisioning.ws.xmlbean.CreateOrderBySpecificationResponseDocument;
import com.metasolv.provisioning.ws.xmlbean.CreateOrderResponseDocument;
import com.metasolv.provisioning.ws.xmlbean.FailOrderDocument;
import com.metasolv.provisioning.ws.xmlbean.FailOrderResponseDocument;
import com.metasolv.provisioning.ws.xmlbean.FindOrderDocument;
import com.metasolv.provisioning.ws.xmlbean.FindOrderResponseDocument;
import com.metasolv.provisioning.ws.xmlbean.GetOrderDocument;
import com.metasolv.provisioning.ws.xmlbean.GetOrderResponseDocument;
import com.metasolv.provisioning.ws.xmlbean.UpdateOrderDocument;
import com.metasolv.provisioning.ws.xmlbean.UpdateOrderResponseDocument;
import com.brivanex.oms.util.ws.WSHelper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import oracle.communications.ordermanagement.userinfo.UserInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The order management web-service port: takes an operation element of the web-service
 * namespace (alone or in the body of a SOAP envelope), hands it to its *OperationImpl and answers
 * with the operation's response document, whose root is the operation's name followed by
 * "Response". Faults are thrown to the caller.
 */
public final class OrderManagementWSPortImpl {

	private static final Log log = LogFactory.getLog(OrderManagementWSPortImpl.class);

	private static final String CREATE_ORDER = "CreateOrder";
	private static final String CREATE_ORDER_BY_SPECIFICATION = "CreateOrderBySpecification";
	private static final String GET_ORDER = "GetOrder";
	private static final String UPDATE_ORDER = "UpdateOrder";
	private static final String FIND_ORDER = "FindOrder";
	private static final String FAIL_ORDER = "FailOrder";

	/**
	 * This set is all that getOperationNode accepts, so an operation added here also needs a
	 * branch in processWSRequest ahead of the final else.
	 */
	private static final Set<String> OPERATIONS = new HashSet<String>(Arrays.asList(
			CREATE_ORDER, CREATE_ORDER_BY_SPECIFICATION, GET_ORDER, UPDATE_ORDER, FIND_ORDER, FAIL_ORDER));

	/**
	 * Orders created, read, updated or found through the port belong to the default domain.
	 */
	private static final long DOMAIN_ID = 0L;

	/**
	 * Only static methods are offered, so no instance is made.
	 */
	private OrderManagementWSPortImpl() {
	}

	/**
	 * The operation element of the request, or null when the request holds none of this port's
	 * operations.
	 */
	public static Node getOperationNode(Document request) {
		return ProvisioningWSHelper.getOperationNode(request, OPERATIONS);
	}

	public static String processWSRequest(Node operationNode, UserInfo userInfo, boolean requireLocalProcess, boolean requireNewTransaction)
			throws Exception {
		// Dispatch compares the local name alone; the element's prefix plays no part.
		String operation = operationNode.getLocalName();
		if (log.isDebugEnabled()) {
			log.debug("processWSRequest operation[" + operation + "] user[" + userInfo.getName() + "]");
		}
		XmlObject response;
		if (CREATE_ORDER.equals(operation)) {
			CreateOrderResponseDocument doc = CreateOrderResponseDocument.Factory.newInstance(WSHelper.getXmlOptions());
			// CreateOrder is handed the unparsed node and gets neither the transaction flag nor
			// the domain id.
			doc.setCreateOrderResponse(CreateOrderOperationImpl.createOrder(userInfo, operationNode, requireLocalProcess));
			response = doc;
		} else if (CREATE_ORDER_BY_SPECIFICATION.equals(operation)) {
			CreateOrderBySpecificationResponseDocument doc = CreateOrderBySpecificationResponseDocument.Factory.newInstance(WSHelper.getXmlOptions());
			doc.setCreateOrderBySpecificationResponse(CreateOrderBySpecificationOperationImpl.createOrderBySpecification(userInfo,
					CreateOrderBySpecificationDocument.Factory.parse(operationNode, WSHelper.getXmlOptions()).getCreateOrderBySpecification(),
					requireLocalProcess, requireNewTransaction, DOMAIN_ID));
			response = doc;
		} else if (GET_ORDER.equals(operation)) {
			GetOrderResponseDocument doc = GetOrderResponseDocument.Factory.newInstance(WSHelper.getXmlOptions());
			doc.setGetOrderResponse(GetOrderOperationImpl.getOrder(userInfo,
					GetOrderDocument.Factory.parse(operationNode, WSHelper.getXmlOptions()).getGetOrder(),
					requireLocalProcess, DOMAIN_ID));
			response = doc;
		} else if (UPDATE_ORDER.equals(operation)) {
			UpdateOrderResponseDocument doc = UpdateOrderResponseDocument.Factory.newInstance(WSHelper.getXmlOptions());
			doc.setUpdateOrderResponse(UpdateOrderOperationImpl.updateOrder(userInfo,
					UpdateOrderDocument.Factory.parse(operationNode, WSHelper.getXmlOptions()).getUpdateOrder(),
					requireLocalProcess, requireNewTransaction, DOMAIN_ID));
			response = doc;
		} else if (FIND_ORDER.equals(operation)) {
			FindOrderResponseDocument doc = FindOrderResponseDocument.Factory.newInstance(WSHelper.getXmlOptions());
			// findOrder is an instance method, so a new handler is built for each request.
			doc.setFindOrderResponse(new FindOrderOperationImpl().findOrder(userInfo,
					FindOrderDocument.Factory.parse(operationNode, WSHelper.getXmlOptions()).getFindOrder(),
					requireLocalProcess, DOMAIN_ID));
			response = doc;
		} else {
			// getOperationNode admits FAIL_ORDER as the only other operation
			FailOrderResponseDocument doc = FailOrderResponseDocument.Factory.newInstance(WSHelper.getXmlOptions());
			// FailOrder takes no domain id, unlike the other order operations.
			doc.setFailOrderResponse(FailOrderOperationImpl.failOrder(userInfo,
					FailOrderDocument.Factory.parse(operationNode, WSHelper.getXmlOptions()).getFailOrder(),
					requireLocalProcess, requireNewTransaction));
			response = doc;
		}
		// Serializes the whole response document, whose root is named after the operation.
		return response.xmlText();
	}
}
