/*
 * Immutable order node modification that records a new external fulfillment state and its
 * description for one order component of one order item, each identified by its index.
 */
package oracle.communications.ordermanagement.request;

import com.brivanex.oms.request.OrderNodeModification;

/**
 * An object that stores information needed to modify external fulfillment state
 */

public class ExternalFulfillmentStateModification extends OrderNodeModification{

    private static final long serialVersionUID = 5322097797086164979L;
    
    private final long orderItemIndex;
    private final long orderComponentIndex;
    
    private final String externalFulfillmenState;
    private final String externalFulfillmentStateDescription;
    
    public ExternalFulfillmentStateModification(long orderItemIndex, 
            long orderComponentIndex, 
            String externalFulfillmentState, 
            String externalFulfillmentStateDescription){
        this.orderItemIndex = orderItemIndex;
        this.orderComponentIndex = orderComponentIndex;
        this.externalFulfillmenState = externalFulfillmentState;
        this.externalFulfillmentStateDescription = externalFulfillmentStateDescription;    
    }

    public long getOrderItemIndex() {
        return orderItemIndex;
    }

    public long getOrderComponentIndex() {
        return orderComponentIndex;
    }

    /**
     * Can return null, because the constructor stores the state exactly as given.
     */
    public String getExternalFulfillmenState() {
        return externalFulfillmenState;
    }

    /**
     * Null becomes an empty string so callers can use the description without a null check; the
     * stored field itself stays null.
     */
    public String getExternalFulfillmentStateDescription() {
        return externalFulfillmentStateDescription != null ? externalFulfillmentStateDescription : "";
    }     
}
