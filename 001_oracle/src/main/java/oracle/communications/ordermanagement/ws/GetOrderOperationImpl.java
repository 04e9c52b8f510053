package oracle.communications.ordermanagement.ws;

import com.metasolv.provisioning.ws.xmlbean.GetOrderRequestType;
import com.metasolv.provisioning.ws.xmlbean.GetOrderResponseType;
import com.metasolv.provisioning.ws.xmlbean.OrderDataType;
import com.brivanex.oms.handler.OrderNotFoundException;
import com.brivanex.oms.handler.OrderViewNotFoundException;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.jsp.processor.RequestProcessorSupport;
import com.brivanex.oms.model.order.Order;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.request.GetOrderRequest;
import com.brivanex.oms.response.GetOrderResponse;
import com.brivanex.oms.util.ws.WSHelper;

import javax.xml.soap.SOAPElement;

import oracle.communications.ordermanagement.request.Request;
import oracle.communications.ordermanagement.userinfo.UserInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Node;

/**
 * Process a GetOrder web services request: the order summary and the order data in the requested
 * view, else in the user's view of the order's type and source.
 */
public final class GetOrderOperationImpl {

	private static final Log log = LogFactory.getLog(GetOrderOperationImpl.class);

	private GetOrderOperationImpl() {
	}

	/**
	 * Every error other than order-not-found and view-not-found is logged and rethrown wrapped in
	 * a RuntimeException.
	 */
	public static GetOrderResponseType getOrder(UserInfo userInfo, GetOrderRequestType getOrderRequest, boolean requireLocalProcess, long domainId)
			throws OrderNotFoundFault, InvalidViewFault {
		try {
			if (log.isDebugEnabled()) {
				log.debug("getOrder invoked orderId[" + getOrderRequest.getOrderId() + "] view[" + getOrderRequest.getView() + "]");
			}

			GetOrderRequest request = new GetOrderRequest(Request.WS_CLIENT, userInfo.getName(), domainId);
			// An order id that is not a number throws NumberFormatException. It is not a fault
			// here, so it reaches the generic catch and becomes a RuntimeException.
			request.setOrderID(Long.parseLong(getOrderRequest.getOrderId()));
			if (getOrderRequest.isSetView()) {
				request.setViewMnemonic(getOrderRequest.getView());
			} else {
				// With no view named, the order's type and source are read first, outside the
				// request processor, to pick the user's view. This lookup can itself throw
				// OrderNotFoundException.
				OrderTypeNSource typeNSource = OrderViewAndData.getOrderTypeNSource(request.getOrderID());
				request.setViewID(userInfo.getUserViewID(typeNSource.getOrderType().getID(), typeNSource.getOrderSource().getID()));
			}
			if (requireLocalProcess) {
				request.setParameter("DO_NOT_REFORWARD_REQUEST", true);
			}

			GetOrderResponse response = (GetOrderResponse) RequestProcessorSupport.processRequest(request, userInfo);
			return toGetOrderResponseType(response, GetOrderResponseType.Factory.newInstance());
		} catch (OrderNotFoundException x) {
			// The id parsed cleanly above before any lookup ran, so parsing it again here cannot
			// fail.
			throw new OrderNotFoundFault(x.getLocalizedMessage(), Long.parseLong(getOrderRequest.getOrderId()), x);
		} catch (OrderViewNotFoundException x) {
			// The view reported is the requested mnemonic. It is null when the view came from the
			// user's preferences.
			throw new InvalidViewFault(x.getLocalizedMessage(), getOrderRequest.getView());
		} catch (Exception x) {
			log.error("Error processing getOrder", x);
			throw new RuntimeException(x);
		} finally {
			if (log.isDebugEnabled()) {
				log.debug("getOrder end");
			}
		}
	}

	/**
	 * Fills the web-service form of an order from a GetOrder response: the id, reference and
	 * creation date as the summary, and the order data under data.
	 */
	static GetOrderResponseType toGetOrderResponseType(GetOrderResponse response, GetOrderResponseType getOrderResponse) throws Exception {
		GetOrderResponseType.OrderSummary orderSummary = getOrderResponse.addNewOrderSummary();
		orderSummary.setId(response.getOrderID().toString());
		// The reference is left out of the summary when the response has none or it is null.
		if (response.hasReference() && response.getReference() != null) {
			orderSummary.setReference(response.getReference());
		}
		orderSummary.setCreatedDate(WSHelper.calendarToRequestDate(response.getCreationDate()));
		if (response.hasOrderDataAndTemplate()) {
			appendOrderData(getOrderResponse.addNewData(), response.getOrderDataAndTemplate());
		}
		return getOrderResponse;
	}

	/**
	 * Copies the order's data, as the web-service client's format gives it (SOAP elements), under
	 * the given data element.
	 */
	static void appendOrderData(OrderDataType data, Order order) {
		// The elements belong to another document. DOM refuses to append a foreign node, so each
		// one is deep-copied into this one with importNode.
		if (order.getOrderDataAsElements() != null) {
			Node domNode = data.getDomNode();
			for (SOAPElement element : order.getOrderDataAsElements()) {
				domNode.appendChild(domNode.getOwnerDocument().importNode(element, true));
			}
		}
	}
}
