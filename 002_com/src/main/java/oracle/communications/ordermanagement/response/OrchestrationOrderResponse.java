/*
 * Abstract order transition response that adds a collection of order component strings under the
 * ORDER_COMPONENTS parameter; each subclass passes its own response name to the base.
 */
package oracle.communications.ordermanagement.response;

import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.response.OrderTransitionResponse;

import java.util.Collection;

public abstract class OrchestrationOrderResponse extends OrderTransitionResponse {
    private static final long serialVersionUID = 1L;

    public OrchestrationOrderResponse(String responseName) {
        super(responseName);
    }

    public void setOrderComponents(Collection<String> orderComps) {
        setParameter("ORDER_COMPONENTS", orderComps);
    }

    public Collection<String> getOrderComponents() throws BadParameterException {
        return getParameterAsCollection("ORDER_COMPONENTS");
    }
}
