package oracle.communications.ordermanagement.orchestration.execution.provider;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.model.order.DataInstance;
import com.brivanex.oms.model.order.statePolicy.OrderState;

/**
 * Data provider used for the plan enrichment
 */
public interface PlanEnrichmentDataProvider {

    /**
     * Retrieves ControlDataInstance for the specified OrderId
     * 
     * @param orderId The OrderId
     * 
     * @return ControlDataInstance
     * 
     * @throws OMSException
     */
    DataInstance getControlDataInstance(long orderId) throws OMSException;
    
    /**
     * Retrieves the current Order State for the specified OrderId
     * 
     * @param orderId The OrderId
     * 
     * @return OrderState.Type
     * 
     * @throws OMSException
     */
    OrderState.Type getCurrentOrderState(long orderId) throws OMSException;
}
