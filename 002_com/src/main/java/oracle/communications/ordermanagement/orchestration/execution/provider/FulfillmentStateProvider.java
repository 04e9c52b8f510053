/*
 * Declares how fulfillment states and point-of-no-return values are calculated, translated,
 * located and announced for orders and order items, along with the default ControlData locations
 * they are read from. Calculation methods take a plan, or order and item ids with spec references
 * and a list of candidate states, and return one FulfillmentState. Location methods map a metadata
 * value type to a string, and the matching Path methods also take an OrderItem. The order-context
 * calls pass a FulfillmentStateChangeLog in on entry and hand one back on read and on exit, and
 * sendFulfillmentStateChangeEvents consumes such a log.
 */
package oracle.communications.ordermanagement.orchestration.execution.provider;

import com.brivanex.oms.OMSException;
import com.oracle.xmlns.communications.ordermanagement.model.EntityReferenceType;
import com.oracle.xmlns.communications.ordermanagement.model.FulfillmentModeRef;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationSequenceRefType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderComponentSpecRef;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpecRef;
import com.oracle.xmlns.communications.ordermanagement.model.ProductSpecRef;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import oracle.communications.ordermanagement.orchestration.composition.FulfillmentState;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponentOrderItemProcessingState;
import oracle.communications.ordermanagement.orchestration.execution.OrderItem;
import oracle.communications.ordermanagement.rule.XMLRuleException;
import oracle.communications.ordermanagement.xmlmetadata.EntityKey;

import org.w3c.dom.Node;

public interface FulfillmentStateProvider {
    /**
     * Interface fields are implicitly public, static and final, so every implementer shares these
     * values.
     */
    static final String NS_PREFIX = "urn:oracle:communications:ordermanagement";
    static final String CONTROL_DATA = "/ControlData";
    /**
     * Built by concatenation, giving "/ControlData/OrderItem"; the item-level defaults below
     * extend this rather than CONTROL_DATA, so changing it moves all of them.
     */
    static final String CONTROL_DATA_LOCATION_DEFAULT = CONTROL_DATA + "/OrderItem";
    /**
     * Resolves to "/ControlData/TransformedOrderItem", a sibling of the order item location rather
     * than nested under it.
     */
    static final String CONTROL_DATA_TRANSFORMED_ORDERITEM_LOCATION_DEFAULT = CONTROL_DATA + "/TransformedOrderItem";
    static final String ORDER_FULFILLMENTSTATE_PATH_DEFAULT = CONTROL_DATA + "/OrderFulfillmentState";
    /**
     * Resolves to "/ControlData/OrderItem/OrderItemFulfillmentState", while the order-level
     * default sits directly under "/ControlData".
     */
    static final String ORDERITEM_FULFILLMENTSTATE_PATH_DEFAULT = CONTROL_DATA_LOCATION_DEFAULT + "/OrderItemFulfillmentState";
    static final String ORDERITEM_PONR_PATH_DEFAULT = CONTROL_DATA_LOCATION_DEFAULT + "/PointOfNoReturn";
    static final String ORDERITEM_PONR_DEFAULT = "";
    /**
     * Unlike the other defaults this is a bare element name with no leading slash, so it reads as
     * relative.
     */
    static final String ORDERITEM_EXTERNAL_FULFILLMENTSTATE_PATH_DEFAULT = "ExternalFulfillmentState";
    /**
     * Spelled out in full rather than built from CONTROL_DATA, so changing CONTROL_DATA would not
     * move it.
     */
    static final String CONTROLDATA_FUNCTIONS="/ControlData/Functions";
    static final String ABSOLUTE_EXTERNAL_FULFILLMENTSTATE_PATH="ABSOLUTE_PATH";
    static final String RELATIVE_EXTERNAL_FULFILLMENTSTATE_PATH="RELATIVE_PATH";
    /**
     * Both prefixes end with a slash so a name can be appended directly, e.g. "orderItem/" +
     * "Name" gives "orderItem/Name".
     */
    static final String COMPONENT_ORDERITEM="orderItem/";
    static final String COMPONENT_TRANSFORMED_ORDERITEM="transformedOrderItem/";
    static final String HARD_PONR="[HARD]";
    static final String SOFT_PONR="[SOFT]";
    
    void refresh();
    
    /**
     * Works on a whole plan plus the order data node and may fail with XMLRuleException, while the
     * per-item calculations throw OMSException.
     */
    void calculateFulfillmentStates(OrchestrationPlan context, Node orderDataDocument) throws XMLRuleException;
    
    /**
     * Returns an int rather than a state, unlike the other calculate methods.
     */
    int calculateOrphanOrderItemInitialStates(OrchestrationPlan context) throws OMSException;
    
    public FulfillmentState calculateOrderItemState(long orderId, long orderItemId, OrderItemSpecRef orderItemSpecRef, ProductSpecRef productSpecRef, List<FulfillmentState> fulfillmentStates) throws OMSException;
    
    public FulfillmentState calculateOrderState(long orderId, EntityReferenceType orderType, List<FulfillmentState> fulfillmentStates, Node orderDataDocument) throws XMLRuleException;
    
    /**
     * Takes the item's current state as oiState together with sequence, fulfillment mode, product
     * and component spec references, and returns one FulfillmentState.
     */
    public FulfillmentState getTranslatedState(long orderId, long orderItemId, OrderItemSpecRef orderItemSpecRef, OrchestrationSequenceRefType orcSqRefType, FulfillmentModeRef fulfillmentModeRef, ProductSpecRef productSpecRef, List<OrderComponentSpecRef> orderComponentSpecRefs, FulfillmentState oiState, String sequenceName) throws OMSException;

    /**
     * Same parameter list as getTranslatedState, so the two differ only by name.
     */
    public FulfillmentState getTranslatedStateForTransformedOrderItem(long orderId, long orderItemId, OrderItemSpecRef orderItemSpecRef, OrchestrationSequenceRefType orcSqRefType, FulfillmentModeRef fulfillmentModeRef, ProductSpecRef productSpecRef, List<OrderComponentSpecRef> orderComponentSpecRefs, FulfillmentState oiState, String sequenceName) throws OMSException;

    /**
     * Declared void, so any outcome leaves through side effects rather than a return value;
     * getOrderItemPoNR and getOrderItemExists follow the same pattern.
     */
    void getFulfillmentStates(long orderId, EntityReferenceType orderType, Collection<OrderItem> orderItems, String sequenceName);

    void getOrderItemPoNR(long orderId, EntityReferenceType orderType, Collection<OrderItem> orderItems);

    String getControlDataOrderItemLocation();
    
    String getOrderFulfillmentStateLocation(EntityReferenceType valueType);
    
    String getOrderItemFulfillmentStateLocation(EntityReferenceType valueType);
    
    String getOrderItemFulfillmentStatePath(EntityReferenceType valueType, OrderItem orderItem);
    
    String getOrderItemComponentFulfillmentStateLocation(EntityReferenceType valueType);
    
    String getOrderItemComponentFulfillmentStateDescriptionLocation(EntityReferenceType valueType);
    
    String getOrderItemComponentIdLocation(EntityReferenceType valueType);
    
    String getOrderItemComponentFulfillmentStatePath(EntityReferenceType valueType, OrderItem orderItem);
    
    String getOrderItemComponentFulfillmentStateDescriptionPath(EntityReferenceType valueType, OrderItem orderItem);
    
    String getOrderItemComponentIdPath(EntityReferenceType valueType, OrderItem orderItem);
    
    String getOrderItemPoNRLocation(EntityReferenceType valueType);
    
    String getOrderItemPoNRPath(EntityReferenceType valueType, OrderItem orderItem);
    
    String getExternalFulfillmentStateLocationType(EntityReferenceType valueType);

    String getExternalFulfillmentStateLocation(EntityReferenceType valueType);
    
    /**
     * Takes the value type as a plain String, unlike the location methods, which take an
     * EntityReferenceType.
     */
    FulfillmentState getFulfillmentState(String valueType, String value) ;
    
    FulfillmentState getInitialFulfillmentState();
    
    String getInitialPoNR();
    
    FulfillmentState getOrphanOrderItemInitialFulfillmentState();
    
    void enterOrderContext(EntityReferenceType valueType, FulfillmentStateChangeLog log);
    
    FulfillmentStateChangeLog getOrderContextChangeLog();
    
    FulfillmentStateChangeLog exitOrderContext();
    
    // get metadata value type associated with the current entry to the order context
    EntityReferenceType getOrderContextType();
    
    void getOrderItemExists(long orderId, Collection<OrderItem> orderItems);
    
    /**
     * Checks one item by id and returns a boolean, where getOrderItemExists works on a whole
     * collection and returns nothing.
     */
    public boolean isTransformedOrderItemExists(long orderId, long orderItemId);
    
    /**
     * Sends the fulfillment state change events of the given change log.
     */
    void sendFulfillmentStateChangeEvents(FulfillmentStateChangeLog changeLog) throws OMSException;

    /**
     * Get metadata value type for an order.
     */
    EntityReferenceType getOrderType(long orderId) throws OMSException;

    /**
     * The widest calculation: besides spec references and candidate states it takes the OrderItem,
     * component spec references, sets of entity keys and element QNames, and the order data node.
     */
    public FulfillmentState calculateTransformedOrderItemState(long orderId, long orderItemId,
			OrderItemSpecRef orderItemSpecRef, ProductSpecRef productSpecRef,
			List<FulfillmentState> fulfillmentStates, OrderItem orderItem,
			List<OrderComponentSpecRef> orderComponentSpecRefs,
			Set<EntityKey> fulfillmentStateAttrEntityKeys,
			Set<QName> fulfillmentStateElemQNames, Node orderDataDocument) throws OMSException;
	
    /**
     * Returns a processing state rather than a FulfillmentState, from the same kinds of spec
     * references as getTranslatedState plus a description string.
     */
    OrderComponentOrderItemProcessingState getMappedProcessingStateForOrderItemSpec(OrderItemSpecRef orderItemSpecRef, OrchestrationSequenceRefType orchestrationSequenceRef,
            FulfillmentModeRef fulfillmentMode, ProductSpecRef productSpecRef, List<OrderComponentSpecRef> orderComponentSpecRefs,
            FulfillmentState oiState, String description) throws OMSException;

}
