/*
 * Abstract base for order transition requests that act on a chosen set of order components. The
 * components and an optional reason are held as the ORDER_COMPONENTS and REASON request
 * parameters.
 */
package oracle.communications.ordermanagement.request;

import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.OrderTransitionRequest;

import java.util.Collection;

import oracle.communications.ordermanagement.handler.orchestration.OrderComponentReference;

/**
 * A common base type of requests that operate on subsets of order components.
 */

public abstract class OrchestrationOrderRequest extends OrderTransitionRequest {

    private static final long serialVersionUID = 1L;
    
    public OrchestrationOrderRequest(String requestName, int clientType, String userID) {
        super(requestName, clientType, userID);
    }

    public void setReason(String reason) {
        setParameter("REASON", reason);
    }

    public String getReason() throws BadParameterException {
        return getParameterAsString("REASON");
    }

    public void setOrderComponents(Collection<OrderComponentReference> orderComponents) {
    	setParameter("ORDER_COMPONENTS", orderComponents);
    }
    
    /**
     * The unchecked cast holds only if ORDER_COMPONENTS was written through setOrderComponents; a
     * collection of another element type would fail later, when its elements are used.
     */
    @SuppressWarnings("unchecked")
    public Collection<OrderComponentReference> getOrderComponents() throws BadParameterException {
        return getParameterAsCollection("ORDER_COMPONENTS");
    }

}
