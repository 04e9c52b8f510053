/*
 * Answers two per-order questions by order ID: the expected duration read from the current order
 * loaded without order data, and whether the order has an orchestration process. Each method wraps
 * its failures in OMSException carrying the original message and cause.
 */
package oracle.communications.ordermanagement.handler;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.cache.OrderCacheManager;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.order.Order;

import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;
import oracle.communications.ordermanagement.orchestration.execution.impl.AppServerOrchestrationPlanManagerFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.GDuration;

/**
 * {@link OrderProvider} that is not cartridge specific but works at the general level.
 */
public class AbstractOrderProviderImpl implements OrderProvider {
    private static final Log LOG = LogFactory.getLog(AbstractOrderProviderImpl.class);

    @Override
    public GDuration getOrderExpectedDuration(long orderId) throws OMSException {
        Order order = null;
        try {
            // If the lookup returns null, the resulting NullPointerException on the next line is
            // caught and wrapped like any other failure.
            order = OrderViewAndData.getCurrentOrder(OrderCacheManager.NO_ORDER_DATA_FORMAT, MetaDataManager.getMetaData(), orderId, "oms-internal");
            return order.getExpectedDuration();
        } catch (Exception e) {
            throw new OMSException(e.getMessage(), e);
        }
    }

    @Override
    public boolean isOrchestrationOrder(long orderId) throws OMSException {
        try {
            // Only OrchestrationExecutionException is wrapped here; unchecked exceptions propagate
            // unchanged.
            return AppServerOrchestrationPlanManagerFactory.hasOrchestrationProcess(orderId);
        } catch (OrchestrationExecutionException x) {
            throw new OMSException(x.getMessage(), x);
        }
    }

}
