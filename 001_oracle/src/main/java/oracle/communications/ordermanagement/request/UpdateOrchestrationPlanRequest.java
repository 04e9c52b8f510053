package oracle.communications.ordermanagement.request;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.BaseRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.apache.commons.collections4.CollectionUtils;

/**
 * A generic API request for attaching or updating an order orchestration plan
 * to a particular order
 */
public class UpdateOrchestrationPlanRequest<T extends OrchestrationPlanModification> extends BaseRequest {
    
    /**
     * serialization version
     */
    private static final long serialVersionUID = 1925306162786497925L;
    
    /**
     * the set of modifications to apply to the order orchestration plan
     */
    private final Collection<T> modifications;

    /**
     * Constructor.
     * 
     * @param clientType the type of client that triggered the Event.
     * @param userID the JMS user ID.
     * @param orderId the ID of the order to update
     */
    public UpdateOrchestrationPlanRequest(int clientType, String userID, long orderId) {
        super(RequestNameKeys.UPDATE_ORCHESTRATION_PLAN_REQUEST, userID, clientType);
        setParameter("ORDER_ID", new Long(orderId));
        modifications = new ArrayList<T>();
    }
    
    /**
     * Constructor.
     * 
     * @param clientType the type of client that triggered the Event.
     * @param userID the JMS user ID.
     * @param orderId the ID of the order to update
     * @param modifications the modifications to apply to the orchestration plan
     * associated with the order
     */
    public UpdateOrchestrationPlanRequest(int clientType, String userID, long orderId, Collection<T> modifications) {
        super(RequestNameKeys.UPDATE_ORCHESTRATION_PLAN_REQUEST, userID, clientType);
        setParameter("ORDER_ID", new Long(orderId));
        // The caller's collection is kept without copying, so later changes to it show up in this
        // request. If it is null, later adds are silently ignored.
        this.modifications = modifications;
    }

    /**
     * Retrieves the ID of the order whose orchestration plan should be modified.
     * @return the modified order's ID
     * @throws OMSException if a {@link BadParameterException} 
     * is thrown while reading the order ID
     */
    public long getOrderId() throws OMSException{
    	try {
			return getParameterAsLong("ORDER_ID");
		} catch (BadParameterException e) {
			// Only the message is carried over; the original exception and its stack trace are not
			// kept as a cause.
			throw new OMSException(e.getLocalizedMessage());
		}
    }
        
    /**
     * Retrieves all the provided modifications, whether supplied via the
     * constructor or via
     * {@link #addOrchestrationPlanModification(OrchestrationPlanModification)}.
     * Never {@code null}.
     * @return the modifications to the order orchestration plan
     */
    public Collection<T> getOrchestrationPlanModifications() {
    	// Null or empty yields an empty list, so the result is never null. A non-empty result is a
    	// read-only view that reflects later additions.
    	if ( CollectionUtils.isNotEmpty( modifications ) ) {
    		return Collections.unmodifiableCollection(modifications);
    	} else {
            return Collections.emptyList();
    	}
    }
    
    /**
     * Adds an individual modification to the collection of provided modifications
     * @param modification the modification to apply to the orchestration plan
     * associated with the order
     */
    public void addOrchestrationPlanModification(T modification) {
    	// Modifications is null only when the constructor was given null; in that case the
    	// addition is silently dropped.
    	if ( modifications != null ) {
    		// Throws UnsupportedOperationException if the collection passed to the constructor
    		// does not support add.
    		modifications.add(modification);
    	}
    }
}
