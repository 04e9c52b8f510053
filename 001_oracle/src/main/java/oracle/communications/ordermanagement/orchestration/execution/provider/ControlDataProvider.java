/*
 * Contract for loading the control-data DataInstance of an order by its id.
 */
package oracle.communications.ordermanagement.orchestration.execution.provider;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.model.order.DataInstance;

public interface ControlDataProvider {
	
	public DataInstance asDataInstance(long orderId) throws OMSException;

}
