package oracle.communications.ordermanagement.orchestration.execution.provider;

import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.oracle.xmlns.communications.ordermanagement.model.EntityReferenceType;

import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Metadata provider used by property propagation code
 */
public interface PropagationMetadataProvider {

    /**
     * @param topLevelOrderType
     * @return Set&lt;Long&gt; of ids of all properties that can be propagated forwards
     */
    Set<Long> getForwardPropagatableNodeIds(OrderTypeNSource topLevelOrderType);

    /**
     * @param topLevelOrderType
     * @return Set&lt;Long&gt; of ids of all properties that can be propagated backwards
     */
    Set<Long> getReversePropagatableNodeIds(OrderTypeNSource topLevelOrderType);
    
    
    /**
     * Determine if the specified external endstate supports returning a fulfillment state.
     * 
     * @param entityName The entity name of the external entity being checked
     * @param fulfillmentType If provided, this can be used to qualify the fulfillment type.
     * @param endstateName The endstate name of the external entity being checked
     *  
     * @return boolean true if the external endstate supports fulfillment states, otherwise false.
     */
    boolean supportsExternalFulfillmentState(QName entityName, EntityReferenceType fulfillmentType, String endstateName);
}
