/*
 * Produces an order's amendment log entries. It issues a get-order request through
 * GetOrderHandlerEJB, with the caller's client type and user, and converts the response with
 * toActivityLogs.
 */
package oracle.communications.ordermanagement.handler.activitylog;

import com.metasolv.provisioning.ws.xmlbean.AmendmentFilterLevelOfDetailType;
import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.getorder.GetOrderHandlerEJB;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.GetOrderRequest;
import com.brivanex.oms.response.GetOrderResponse;

import java.util.Set;

import oracle.communications.ordermanagement.request.GetActivityLogRequest;
import oracle.communications.ordermanagement.response.activitylog.AmendmentLog;
import oracle.communications.ordermanagement.userinfo.UserInfo;

public class AmendmentProcessor extends ActivityLogProcessor<AmendmentLog> {
    @Override
    public GetActivityLogRequest.ActivityLogType getActivityLogType() {
        return GetActivityLogRequest.ActivityLogType.AMENDMENT;
    }

    @Override
    public Set<AmendmentLog> process(GetActivityLogRequest getActivityLogRequest, UserInfo userInformation)
            throws BadParameterException, OMSException {
        long orderId = getActivityLogRequest.getOrderId();

        GetOrderRequest getOrderRequest = new GetOrderRequest(getActivityLogRequest.getClientType(), getActivityLogRequest.getUserID());
        getOrderRequest.setOrderID(orderId);
        // View 0 with no order data and summary-level amendment detail; only the amendment summary
        // is needed to build the logs.
        getOrderRequest.setViewID(0L);
        getOrderRequest.setNoDataRequired(true);
        getOrderRequest.setAccept(false);
        getOrderRequest.setByPassPriviledge();
        getOrderRequest.setAmendmentFilterLevelOfDetail(AmendmentFilterLevelOfDetailType.AMENDMENTS_SUMMARY);

        GetOrderHandlerEJB getOrderHandler = new GetOrderHandlerEJB();
        // The handler runs with the caller's UserInfo, and the cast assumes it answers with a
        // GetOrderResponse.
        GetOrderResponse getOrderResponse = (GetOrderResponse) getOrderHandler.processRequest(getOrderRequest, userInformation);
        return getOrderResponse.toActivityLogs();
    }
}
