/*
 * Converts a fail-order web service request into an internal FailOrderRequest, processes it, and
 * returns a response that holds only the order id. The request's grace-period choice sets one of
 * three things: an immediate fail, an infinite grace period, or an expiry date. Optional flags ask
 * for local processing or a new transaction. Order-not-found and transaction-not-allowed errors
 * become their matching web service faults, and any other exception is logged and wrapped in a
 * RuntimeException.
 */
package oracle.communications.ordermanagement.ws;

import com.metasolv.provisioning.ws.xmlbean.FailOrderRequestType;
import com.metasolv.provisioning.ws.xmlbean.FailOrderResponseType;
import com.metasolv.provisioning.ws.xmlbean.GracePeriodTransitionType;
import com.brivanex.oms.handler.OrderNotFoundException;
import com.brivanex.oms.handler.OrderTransactionNotAllowedException;
import com.brivanex.oms.jsp.processor.RequestProcessorSupport;
import oracle.communications.ordermanagement.request.Request;
import oracle.communications.ordermanagement.userinfo.UserInfo;
import com.brivanex.oms.util.ws.WSHelper;

import oracle.communications.ordermanagement.request.FailOrderRequest;
import oracle.communications.ordermanagement.response.FailOrderResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.GDuration;

public class FailOrderOperationImpl {

	private static final Log log = LogFactory.getLog(FailOrderOperationImpl.class);

	public FailOrderOperationImpl() {
		super();
	}

	public static FailOrderResponseType failOrder( UserInfo userInfo, FailOrderRequestType failOrderRequest, boolean requireLocalProcess, boolean requireNewTransaction ) throws OrderNotFoundFault, OrderTransactionNotAllowedFault {

		try {	
			if (log.isDebugEnabled()) {
				log.debug("failOrder invoked orderId["+failOrderRequest.getOrderId()+"]");	
			}

			FailOrderRequest request = new FailOrderRequest(Request.XML_CLIENT, userInfo.getName());
			
			// The order id must parse as a long. A non-numeric id throws NumberFormatException,
			// which the general catch wraps in a RuntimeException.
			request.setOrderID(Long.parseLong(failOrderRequest.getOrderId()));
			request.setReason(failOrderRequest.getReason());
			
			//determining grace period status
			if (GracePeriodTransitionType.IMMEDIATE.equals(failOrderRequest.getGracePeriodExpiry())){
		        request.setImmediateFail(true);
		        request.setInfiniteGracePeriod(false);
			} else if (GracePeriodTransitionType.INFINITE.equals(failOrderRequest.getGracePeriodExpiry())){
				 request.setImmediateFail(false);
				 request.setInfiniteGracePeriod(true);
			} else if (GracePeriodTransitionType.DEFAULT.equals(failOrderRequest.getGracePeriodExpiry())
					|| failOrderRequest.getGracePeriodExpiryDate()==null){				
				String gracePeriodExpiryDate = WSHelper.calendarToRequestDate(
						WSHelper.FAR_FUTURE_DATE, "]grace_period_expiry");		
				request.setGracePeriodExpiry(gracePeriodExpiryDate);
			} else {
				String gracePeriodExpiryDate = WSHelper.calendarToRequestDate(
						failOrderRequest.getGracePeriodExpiryDate().getTime(), "]grace_period_expiry");		
				request.setGracePeriodExpiry(gracePeriodExpiryDate);
			}
			
			GDuration eventInterval = failOrderRequest.getEventInterval();
			// The event interval is optional and is passed on in its string form only when
			// present.
			if (eventInterval != null) {
				request.setEventInterval(eventInterval.toString());
			}
			
			// These flags become request parameters only when true; otherwise the parameters are
			// left unset.
			if (requireLocalProcess) {
				request.setParameter("DO_NOT_REFORWARD_REQUEST", true);
			}
			if (requireNewTransaction) {
				request.setParameter("NEW_TRANSACTION_REQUIRED", true);
			}

			FailOrderResponse response = (FailOrderResponse) RequestProcessorSupport.processRequest(request, userInfo);
			
			FailOrderResponseType failOrderResponse = FailOrderResponseType.Factory.newInstance();
			failOrderResponse.setOrderId(response.getOrderID().toString());

			return failOrderResponse;
		} catch (OrderNotFoundException x) {
			// The id is parsed again so the fault can report which order was missing, and it
			// already parsed once to reach this point.
			throw new OrderNotFoundFault(x.getLocalizedMessage(), Long.parseLong(failOrderRequest.getOrderId()), x);
		} catch (OrderTransactionNotAllowedException x) {
			throw ProvisioningWSHelper.createOrderTransactionNotAllowedFault(x);
		} catch (Exception x) {
			log.error("Error processing failOrder", x);
			throw new RuntimeException(x);
		} finally {
			if (log.isDebugEnabled()) {
				log.debug("failOrder end");
			}
		}
	}
}
