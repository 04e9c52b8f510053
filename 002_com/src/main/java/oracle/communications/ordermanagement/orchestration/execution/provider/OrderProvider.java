package oracle.communications.ordermanagement.orchestration.execution.provider;

import com.brivanex.oms.OMSException;

import java.util.Set;

import oracle.communications.ordermanagement.orchestration.execution.OrderComponentTask;

/**
 * Core Provider for interacting with managed order details in OSM.
 */
public interface OrderProvider {
	
    /**
     * Retrieves the running and failed tasks for a given Order
     * 
     * @param orderId
     * @return
     * @throws OMSException
     */
	Set<OrderComponentTask> getRunningAndFailedTasks(long orderId) throws OMSException;

    /**
     * Retrieves the running and failed tasks for a given order item of an Order
     * 
     * @param orderId
     * @param orderItemId
     * @return
     * @throws OMSException
     */
    Set<OrderComponentTask> getRunningAndFailedTasks(long orderId, long orderItemId) throws OMSException;
}
