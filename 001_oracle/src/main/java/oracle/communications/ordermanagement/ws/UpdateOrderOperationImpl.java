package oracle.communications.ordermanagement.ws;

import com.metasolv.provisioning.ws.xmlbean.UpdateOrderRequestType;
import com.metasolv.provisioning.ws.xmlbean.UpdateOrderResponseType;
import com.brivanex.oms.handler.OrderDataInvalidException;
import com.brivanex.oms.handler.OrderNotFoundException;
import com.brivanex.oms.handler.OrderTransactionNotAllowedException;
import com.brivanex.oms.handler.OrderViewNotFoundException;
import com.brivanex.oms.jsp.processor.RequestProcessorSupport;
import com.brivanex.oms.request.UpdateOrderProxyRequest;
import com.brivanex.oms.response.UpdateOrderProxyResponse;

import oracle.communications.ordermanagement.request.Request;
import oracle.communications.ordermanagement.userinfo.UserInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Process an UpdateOrder web services request. The request goes as it is to
 * UpdateOrderProxyHandler, which applies the data change, the remark and the start of the order
 * and answers with the web-service response.
 */
public final class UpdateOrderOperationImpl {

	private static final Log log = LogFactory.getLog(UpdateOrderOperationImpl.class);

	private UpdateOrderOperationImpl() {
	}

	/**
	 * The order data in the response view, when one is requested, is added to the handler's
	 * response. Every error without a fault of its own is logged and rethrown wrapped in a
	 * RuntimeException.
	 */
	public static UpdateOrderResponseType updateOrder(UserInfo userInfo, UpdateOrderRequestType updateOrderRequest,
			boolean requireLocalProcess, boolean requireNewTransaction, long domainId)
			throws InvalidOrderDataFault, OrderTransactionNotAllowedFault, InvalidViewFault, OrderNotFoundFault {
		try {
			if (log.isDebugEnabled()) {
				log.debug("updateOrder invoked orderId[" + updateOrderRequest.getOrderId() + "]");
			}

			UpdateOrderProxyRequest request = new UpdateOrderProxyRequest(Request.XML_CLIENT, userInfo.getName(), updateOrderRequest);
			request.setRequestedDomainId(domainId);
			// Each flag is set as a parameter only when true. A false leaves the parameter absent
			// rather than set to false.
			if (requireLocalProcess) {
				request.setParameter("DO_NOT_REFORWARD_REQUEST", true);
			}
			if (requireNewTransaction) {
				request.setParameter("NEW_TRANSACTION_REQUIRED", true);
			}

			UpdateOrderProxyResponse response = (UpdateOrderProxyResponse) RequestProcessorSupport.processRequest(request, userInfo);
			UpdateOrderResponseType updateOrderResponse = response.getUpdateOrderResponseType();
			// Order data is added only when the request asked for a response view and the handler
			// returned an order. Otherwise the response has no data element.
			if (updateOrderRequest.isSetResponseView() && response.getResponseOrder() != null) {
				GetOrderOperationImpl.appendOrderData(updateOrderResponse.addNewData(), response.getResponseOrder());
			}
			return updateOrderResponse;
		} catch (OrderNotFoundException x) {
			// A non-numeric order ID makes parseLong throw NumberFormatException. That is thrown
			// from a catch block, so the catches below do not handle it.
			throw new OrderNotFoundFault(x.getLocalizedMessage(), Long.parseLong(updateOrderRequest.getOrderId()), x);
		} catch (OrderTransactionNotAllowedException x) {
			throw ProvisioningWSHelper.createOrderTransactionNotAllowedFault(x);
		} catch (OrderViewNotFoundException x) {
			throw new InvalidViewFault(x.getLocalizedMessage(), updateOrderRequest.getView());
		} catch (OrderDataInvalidException x) {
			throw new InvalidOrderDataFault(x.getLocalizedMessage(), x);
		} catch (Exception x) {
			log.error("Error processing updateOrder", x);
			throw new RuntimeException(x);
		} finally {
			if (log.isDebugEnabled()) {
				log.debug("updateOrder end");
			}
		}
	}
}
