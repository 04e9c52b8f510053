/*
 * Records a user's acknowledgement of an order component error. The order's orchestration plan is
 * loaded and the component is found by the node index in the request. The component's error
 * notification definition is then looked up, and its ID goes with the user, the component key and
 * the promised resolution time to a database proxy that stores the acknowledgement. The response
 * carries no data, so success means only that no exception was thrown.
 */
package oracle.communications.ordermanagement.handler.orchestration.errors.orchcomponents;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.Response;

import java.sql.SQLException;
import java.sql.Timestamp;

import oracle.communications.ordermanagement.orchestration.errors.orchcomponents.AcknowledgeOrderComponentErrorProxy;
import oracle.communications.ordermanagement.orchestration.errors.orchcomponents.OrderComponentErrorManager;
import oracle.communications.ordermanagement.orchestration.errors.orchcomponents.metadata.OrderComponentErrorNotificationDefinition;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationManager;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponent;
import oracle.communications.ordermanagement.orchestration.execution.impl.AppServerOrchestrationPlanManagerFactory;
import oracle.communications.ordermanagement.request.AcknowledgeOrderComponentErrorRequest;
import oracle.communications.ordermanagement.response.AcknowledgeOrderComponentErrorResponse;

public class AcknowledgeOrderComponentErrorHandler extends AbstractHandlerEJB {

    @Override
    public Response process(Request request) throws OMSException, SQLException, ProxyException {
        // The cast assumes the request is an AcknowledgeOrderComponentErrorRequest; any other type
        // fails with ClassCastException before any work is done.
        AcknowledgeOrderComponentErrorRequest acknowledgeOrderComponentErrorRequest = (AcknowledgeOrderComponentErrorRequest) request;
        processInternal(acknowledgeOrderComponentErrorRequest);
        // Reached only if processInternal returned normally, so an empty response stands for a
        // stored acknowledgement.
        return new AcknowledgeOrderComponentErrorResponse();
    }

    private void processInternal(AcknowledgeOrderComponentErrorRequest acknowledgeOrderComponentErrorRequest) throws OMSException, ProxyException {
        Long orderId = acknowledgeOrderComponentErrorRequest.getOrderId();
        Long orderComponentNodeIndex = acknowledgeOrderComponentErrorRequest.getOrderComponentNodeIndex();
        try {
            String userId = acknowledgeOrderComponentErrorRequest.getUserID();
            // The manager is obtained for this order id, so the plan read next and the node index
            // from the request refer to the same order.
            OrchestrationManager orchestrationManager =
                    AppServerOrchestrationPlanManagerFactory.getInstance(true, orderId);
            OrderComponent orderComponent =
                orchestrationManager.getOrchestrationPlan(true).getOrderComponentByIndex(orderComponentNodeIndex);

            String orderComponentName = orderComponent.getOrderComponentKey();
            Timestamp promisedResolutionTimestamp = acknowledgeOrderComponentErrorRequest.getPromisedResolutionTimestamp();
            OrderComponentErrorNotificationDefinition orderComponentErrorNotificationDef =
                OrderComponentErrorManager.getOrderComponentErrorNotificationDef(orderComponent);
            // The proxy stores the definition ID taken from the component's error notification
            // definition alongside the component key, not the definition itself.
            Long orderComponentErrorNotificationId = orderComponentErrorNotificationDef.getID();
            AcknowledgeOrderComponentErrorProxy proxy = new AcknowledgeOrderComponentErrorProxy(
                orderId, orderComponentNodeIndex, orderComponentName, orderComponentErrorNotificationId, userId,
                promisedResolutionTimestamp);
            try {
                proxy.execute();
            } finally {
                // Closing in finally releases the proxy whether execute returns or throws.
                proxy.closeQuietly();
            }
        } catch (OrchestrationExecutionException | BadParameterException e) {
            throw new OMSException("Error occurred while processing an order component error acknowledgment", e);
        }
    }
}
