/*
 * Looks up an order's expected duration and whether it is an orchestration order, given its ID.
 */
package oracle.communications.ordermanagement.handler;

import com.brivanex.oms.OMSException;

import org.apache.xmlbeans.GDuration;

public interface OrderProvider {
	public GDuration getOrderExpectedDuration(long orderID) throws OMSException;
	public boolean isOrchestrationOrder(long orderID) throws OMSException;
}
