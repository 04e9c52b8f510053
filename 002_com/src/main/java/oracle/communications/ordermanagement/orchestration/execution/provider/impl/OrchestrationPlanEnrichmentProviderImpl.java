package oracle.communications.ordermanagement.orchestration.execution.provider.impl;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;
import com.oracle.xmlns.communications.ordermanagement.model.ComplexDataTypeRefType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpec;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpecRef;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import oracle.communications.ordermanagement.metadata.FieldPathDef;
import oracle.communications.ordermanagement.metadata.impl.FieldPathImpl;
import oracle.communications.ordermanagement.orchestration.execution.BaseOrderItem;
import oracle.communications.ordermanagement.orchestration.execution.ControlDataMnemonic;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponent;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponentOrderItemProcessingState;
import oracle.communications.ordermanagement.orchestration.execution.OrderItem;
import oracle.communications.ordermanagement.orchestration.execution.OrderItemProcessingState;
import oracle.communications.ordermanagement.orchestration.execution.TransformedOrderItem;
import oracle.communications.ordermanagement.orchestration.execution.provider.PlanEnrichmentProvider;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Enrichment of the Orchestration Plan from the order's control data.
 *
 */
public class OrchestrationPlanEnrichmentProviderImpl implements PlanEnrichmentProvider {
  private static final Log LOG = LogFactory.getLog(OrchestrationPlanEnrichmentProviderImpl.class);

  /**
   * The number of path levels used when the index set filters an order component order item path.
   */
  private static final int ORDER_COMPONENT_ORDER_ITEM = 4;

  /**
   * Allow for fields that are not under a particular function (e.g. OrderItemProcessingState field under either ControlDataResource or ControlDataOrderItem depending on OI/TOI Processing state)
   */
  private static final int ORDER_ITEM_FIELD_OFFSET = 2;

  /**
   * Accepts the order item mnemonic of the entity and returns fieldpath string
   */
  private static final String ORDER_ITEM_PROCESSING_STATE_FIELD_PATH_STR = "/ControlData/%s/OrderItemProcessingState";

  /**
   * Accepts Function name, index and order item (node, resource) name and returns fieldpath string
   */
  private static final String ORDER_COMPONENT_ORDER_ITEM_FIELDPATH_STR = "/ControlData/Functions/%s[@index='%s']/%s";

  /**
   * Accepts Function name, index and order item (node, resource) name and returns fieldpath string
   */
  private static final String FUNCTION_PROCESSING_STATE_FIELDPATH_STR = "/ControlData/Functions/%s[@index='%s']/%s/FunctionProcessingState";

  /**
   * Accepts Function name, index, order item (node, resource) name, and order item reference structure name in control data and returns fieldpath string
   */
  private static final String ORDER_ITEM_REF_FIELDPATH_STR = "/ControlData/Functions/%s[@index='%s']/%s/orderItemRef%s";

  /**
   * Control data root path.
   */
  private static final String CONTROL_DATA = "/ControlData";
  
  /**
   * Default location for the order item list in control data. 
   */
  private static final String CONTROL_DATA_LOCATION_DEFAULT =  CONTROL_DATA + "/OrderItem";

  /**
   * OMS system parameter that specifies the location for the order item list in the control data document. Requires a value to be specified in order
   * for it to be used.
   */
  private static final String CONTROL_DATA_LOCATION_PARAMETER = "oracle.communications.ordermanagement.orchestration.generation.ControlDataLocation"; 
  
  /**
   * Different entities which have an associated Processing State to enrich
   */
  private enum ProcessingStateEntity {
    ORDER_ITEM(ControlDataMnemonic.ORDER_ITEM, ControlDataMnemonic.ORDER_COMPONENT_ORDER_ITEM), TRANSFORMED_ORDER_ITEM(
        ControlDataMnemonic.TRANSFORMED_ORDER_ITEM, ControlDataMnemonic.ORDER_COMPONENT_TRANSFORMED_ORDER_ITEM);

    private String orderItemMnemonic;
    private String orderComponentOrderItemMnemonic;

    private ProcessingStateEntity(ControlDataMnemonic orderItemMnemonic, ControlDataMnemonic orderComponentOrderItemMnemonic) {
      this.orderItemMnemonic = orderItemMnemonic.getMnemonic();
      this.orderComponentOrderItemMnemonic = orderComponentOrderItemMnemonic.getMnemonic();
    }

    /**
     * Get associated order component order item control data mnemonic value.
     */
    public String getOrderComponentOrderItemMnemonic() {
      return orderComponentOrderItemMnemonic;
    }

    /**
     * Get order item control data mnemonic value.
     */
    public String getOrderItemMnemonic() {
      return orderItemMnemonic;
    }
  }

  /**
   * Enrich the supplied orchestration plan with processing state information.
   * 
   * @param orchestrationPlan
   * @throws OMSException
   */
  @Override
  public void enrich(OrchestrationPlan orchestrationPlan) throws OMSException {
    
    // Deletion flags are set before the processing states are read and do not depend on them.
    markDeletedOrderItems(orchestrationPlan);
    
    for (ProcessingStateEntity entity : ProcessingStateEntity.values()) {
      // OCOI states are only enriched when at least one order item processing state was found for
      // the entity. If none was found, the order component pass is skipped for that entity, and
      // that entity alone.
      if (!enrichWithOrderItemProcessingStates(entity, orchestrationPlan)) {
        if (LOG.isTraceEnabled()) {
          LOG.trace(String.format("Skipping OCOI [%s] processing enrichment for order=[%s] - No OI Processing States found", entity, orchestrationPlan
              .getPlanContext().getOrderID()));
        }
      } else {
        enrichWithOrderComponentOrderItemProcessingStates(entity, orchestrationPlan);
      }
    }
  }

  /**
   * Enrich the Order Component Order Item indexes for the supplied orchestration plan.
   * 
   * @param orchestrationPlan
   * 
   * @throws OMSException
   */
  public void enrichOrderComponentOrderItemIndexes(OrchestrationPlan orchestrationPlan) throws OMSException {
    for (OrderComponent orderComponent : orchestrationPlan.getOrderComponents()) {
      enrichOrderComponentOrderItemIndexes(orchestrationPlan, orderComponent.getNodeIndex());
    }
  }

  /**
   * Enrich the Order Component Order Item indexes for the supplied orchestration plan.
   * 
   * @param orchestrationPlan
   * @param orderComponentNodeIndex
   * 
   * @throws OMSException
   */
  public void enrichOrderComponentOrderItemIndexes(OrchestrationPlan orchestrationPlan, long orderComponentNodeIndex) throws OMSException {
    long orderId = orchestrationPlan.getPlanContext().getOrderID();
    OrderComponent orderComponent = orchestrationPlan.getOrderComponentByIndex(orderComponentNodeIndex);
    // Skip processing empty OCs
    if (orderComponent.getOrderComponentSpecRef() == null) {
      return;
    }
    // Clear existing
    for (OrderItem orderItem : orderComponent.getOrderItems()) {
      // Clearing first means that an order item no longer referenced by this component is left
      // with a null OCOI index and does not keep a stale one.
      orderItem.setOrderComponentOrderItemNodeIndex(orderComponentNodeIndex, null);
    }

    // Find Order Item Spec from spec ref
    OrderItemSpecRef orderItemSpecRef = orchestrationPlan.getOrderItems().iterator().next().getOrderItemSpecRef();
    OrderItemSpec orderItemSpecification = MetaDataManager.getMetaData().getOrderItemSpec(orderItemSpecRef);

    String orderComponentName = orderComponent.getOrderComponentSpecRef().getName();

    // Query for Order Component order item structure
    FieldPathDef orderComponentOrderItemFieldPath = new FieldPathImpl(String.format(ORDER_COMPONENT_ORDER_ITEM_FIELDPATH_STR, orderComponentName, orderComponentNodeIndex,
        ProcessingStateEntity.ORDER_ITEM.getOrderComponentOrderItemMnemonic()));
    Map<Long, List<String>> orderComponentOrderItemMap = getDataValues(orderId, orderComponentOrderItemFieldPath);

    // Skip processing Order components with no order items
    if (orderComponentOrderItemMap.isEmpty()) {
      return;
    }

    // Convert order items to set of longs.
    Collection<Long> orderItemReferences = new HashSet<Long>(orderComponentOrderItemMap.size());
    // Only the first value list of the map is read, so it is assumed to hold every order component
    // order item index under this component. The set is sized from the map's key count, which is
    // only a capacity hint and does not limit how many indices are added.
    for (String value : orderComponentOrderItemMap.values().iterator().next()) {
      orderItemReferences.add(Long.valueOf(value));
    }

    // Where there are multiple OCs of the same indices type, we need to set the correct Order Component Order Item index based on the Order Item index.

    // Query for Order Component order item OrderItem reference IDs
    FieldPathDef orderItemReferencesFieldPath = new FieldPathImpl(String.format(ORDER_ITEM_REF_FIELDPATH_STR, orderComponentName, orderComponentNodeIndex,
        ProcessingStateEntity.ORDER_ITEM.getOrderComponentOrderItemMnemonic(), getComplexDataTypeDetails(orderItemSpecification)), ORDER_COMPONENT_ORDER_ITEM,
        orderItemReferences);

    Map<Long, List<String>> orderItemReferencesMap = getDataValues(orderId, orderItemReferencesFieldPath);

    for (Entry<Long, List<String>> orderItemReferenceEntry : orderItemReferencesMap.entrySet()) {
      // Only the first value is used, and it is parsed as the order item node index; a value that
      // is not numeric throws NumberFormatException.
      Long orderItemNodeIndex = Long.valueOf(orderItemReferenceEntry.getValue().get(0));
      Long orderComponentOrderItemNodeIndex = orderItemReferenceEntry.getKey();
      BaseOrderItem<?> orderItem = getOrderItem(ProcessingStateEntity.ORDER_ITEM, orchestrationPlan, orderItemNodeIndex);
      // An order item index found in the control data but absent from the plan is logged and
      // skipped, so the remaining entries are still applied.
      if (orderItem == null) {
        if (LOG.isWarnEnabled()) {
          LOG.warn(String.format("Cannot update OCOI index -- Unable to locate [%s] with index=[%s] orderId=[%d]", ProcessingStateEntity.ORDER_ITEM, orderItemNodeIndex,
              orderId));
        }
        continue;
      }
      if (LOG.isTraceEnabled()) {
        LOG.trace(String.format("Setting OCOI index for [%s] orderItem index=[%s] orderComponent index=[%s] orderId=[%d] to OCOI index [%s]",
            ProcessingStateEntity.ORDER_ITEM, orderItemNodeIndex, orderComponentNodeIndex, orderId, orderComponentOrderItemNodeIndex));
      }
      orderItem.setOrderComponentOrderItemNodeIndex(orderComponentNodeIndex, orderComponentOrderItemNodeIndex);
    }
  }

  /**
   * Enrich the orchestration plan with the Order Item ProcessingStates.
   * 
   * @param entity
   * @param orchestrationPlan
   * @return
   * @throws OMSException
   */
  private boolean enrichWithOrderItemProcessingStates(ProcessingStateEntity entity, OrchestrationPlan orchestrationPlan) throws OMSException {
    long orderId = orchestrationPlan.getPlanContext().getOrderID();

    // Create the field paths for the query of order item processing state.
    Collection<Long> orderItemIndices = getOrderItemIndices(entity, orchestrationPlan);
    if (orderItemIndices.isEmpty()) {
      if (LOG.isTraceEnabled()) {
        LOG.trace(String.format("Skipping OI [%s] processing enrichment for order=[%d] - Orchestration Plan does not contain any [%s]", entity, orderId, entity));
      }
      return false;
    }
    String fieldPath = String.format(ORDER_ITEM_PROCESSING_STATE_FIELD_PATH_STR, entity.getOrderItemMnemonic());
    // ORDER_ITEM_FIELD_OFFSET (2) lets the plan indices filter the OrderItemProcessingState field,
    // which can sit under different control data parents.
    FieldPathDef orderItemProcessingStateFieldPath = new FieldPathImpl(fieldPath, ORDER_ITEM_FIELD_OFFSET, orderItemIndices);

    // Query and set the order item processing state.
    Map<Long, List<String>> orderItemProcessingStates = getDataValues(orderId, orderItemProcessingStateFieldPath);

    // The plan has items of this kind, but the control data has no processing state for any of
    // them.
    if (orderItemProcessingStates.isEmpty()) {
      if (LOG.isTraceEnabled()) {
        LOG.trace(String.format("Skipping OI [%s] processing enrichment for order=[%d] - Cannot find any fields with path [%s]", entity, orderId, fieldPath));
      }
      return false;
    }

    for (Entry<Long, List<String>> entry : orderItemProcessingStates.entrySet()) {
      // Only the first value of each field is looked up and applied as the state.
      OrderItemProcessingState orderItemProcessingState = OrderItemProcessingState.lookup(entry.getValue().get(0));
      long orderItemNodeIndex = entry.getKey();
      if (LOG.isTraceEnabled()) {
        LOG.trace(String.format("Setting OI Processing state for [%s] index=[%s] orderId=[%d] to [%s]", entity, orderItemNodeIndex, orderId, orderItemProcessingState));
      }
      // The key returned by the query is an index that was requested from the plan, so the lookup
      // is expected to succeed. Unlike the OCOI loops, there is no null check here, and an unknown
      // index would throw.
      getOrderItem(entity, orchestrationPlan, orderItemNodeIndex).setProcessingState(orderItemProcessingState);
    }
    return true;
  }

  /**
   * Enrich the orchestration plan with the Order Component Order Item ProcessingStates.
   * 
   * @param entity
   * @param orchestrationPlan
   * @throws OMSException
   */
  private void enrichWithOrderComponentOrderItemProcessingStates(ProcessingStateEntity entity, OrchestrationPlan orchestrationPlan) throws OMSException {

    long orderId = orchestrationPlan.getPlanContext().getOrderID();
    // Find Order Item Spec from spec ref and retrieve complex data type
    OrderItemSpecRef orderItemSpecRef = (entity == ProcessingStateEntity.ORDER_ITEM) ? orchestrationPlan.getOrderItems().iterator().next().getOrderItemSpecRef()
        : orchestrationPlan.getTransformedOrderItems().iterator().next().getOrderItemSpecRef();

    OrderItemSpec orderItemSpecification = MetaDataManager.getMetaData().getOrderItemSpec(orderItemSpecRef);

    for (OrderComponent orderComponent : orchestrationPlan.getOrderComponents()) {

      // Skip processing empty OCs
      if (orderComponent.getOrderComponentSpecRef() == null) {
        continue;
      }
      String orderComponentName = orderComponent.getOrderComponentSpecRef().getName();

      // Query for Order Component order item structure
      FieldPathDef orderComponentOrderItemFieldPath = new FieldPathImpl(String.format(ORDER_COMPONENT_ORDER_ITEM_FIELDPATH_STR, orderComponentName, orderComponent.getNodeIndex(),
          entity.getOrderComponentOrderItemMnemonic()));
      Map<Long, List<String>> orderComponentOrderItemMap = getDataValues(orderId, orderComponentOrderItemFieldPath);

      // Skip processing Order components with no order items
      if (orderComponentOrderItemMap.isEmpty()) {
        continue;
      }

      // Convert order items to set of longs.
      Collection<Long> orderItemReferences = new HashSet<Long>(orderComponentOrderItemMap.size());
      for (String value : orderComponentOrderItemMap.values().iterator().next()) {
        orderItemReferences.add(Long.valueOf(value));
      }

      // Collect Order Component Order Item ProcessingStates

      // Query for the Function Processing State
      FieldPathDef functionProcessingStateFieldPath = new FieldPathImpl(String.format(FUNCTION_PROCESSING_STATE_FIELDPATH_STR, orderComponentName,
          orderComponent.getNodeIndex(), entity.getOrderComponentOrderItemMnemonic()), ORDER_COMPONENT_ORDER_ITEM, orderItemReferences);
      Map<Long, List<String>> functionProcessingStatesMap = getDataValues(orderId, functionProcessingStateFieldPath);

      // Skipping processing if no Function Processing States found - will not enrich in this case
      if (MapUtils.isEmpty(functionProcessingStatesMap)) {
        if (LOG.isTraceEnabled()) {
          // The order ID is passed to a format string with an empty "order=[]" placeholder, so the
          // first extra argument filling a placeholder is the order ID, which lands in the path
          // slot.
          LOG.trace(String.format("Skipping OCOI [%s] processing enrichment for order=[] - Cannot find any fields with path [%s]", entity, orderId,
              functionProcessingStateFieldPath.getPath()));
        }
        continue;
      }

      // Where there are multiple OCs of the same indices type, we need to set the correct Order Component Order Item processing state based on the Order Item index.

      // Query for Order Component order item OrderItem reference IDs
      FieldPathDef orderItemReferencesFieldPath = new FieldPathImpl(String.format(ORDER_ITEM_REF_FIELDPATH_STR, orderComponentName, orderComponent.getNodeIndex(),
          entity.getOrderComponentOrderItemMnemonic(), getComplexDataTypeDetails(orderItemSpecification)), ORDER_COMPONENT_ORDER_ITEM, orderItemReferences);

      Map<Long, List<String>> orderItemReferencesMap = getDataValues(orderId, orderItemReferencesFieldPath);

      // Set the Order Component OrderItem Processing State.
      for (Entry<Long, List<String>> entry : functionProcessingStatesMap.entrySet()) {
        OrderComponentOrderItemProcessingState orderComponentOrderItemProcessingState = OrderComponentOrderItemProcessingState.lookup(entry.getValue().get(0));
        // orderItemReferencesMap is keyed by the same order component order item index as
        // functionProcessingStatesMap, so the OCOI index found in the function query resolves to
        // the order item index stored in its orderItemRef. If the reference query returned no
        // entry for that key, get() yields null and this line throws a NullPointerException
        // instead of skipping the entry.
        Long orderItemNodeIndex = Long.valueOf(orderItemReferencesMap.get(entry.getKey()).get(0));
        BaseOrderItem<?> orderItem = getOrderItem(entity, orchestrationPlan, orderItemNodeIndex);
        if (orderItem == null) {
          if (LOG.isWarnEnabled()) {
            LOG.warn(String.format("Cannot set OCOI processing state [%s] -- Unable to locate [%s] with index=[%s] orderId=[%d]", orderComponentOrderItemProcessingState, entity,
                orderItemNodeIndex, orderId));
          }
          continue;
        }
        if (LOG.isTraceEnabled()) {
          LOG.trace(String.format("Setting OCOI processing state for [%s] orderItem index=[%s] orderComponent index=[%s] orderId=[%d] to [%s]", entity, orderItemNodeIndex,
              orderComponent.getNodeIndex(), orderId, orderComponentOrderItemProcessingState));
        }
        orderItem.setOrderComponentOrderItemProcessingState(orderComponent.getNodeIndex(), orderComponentOrderItemProcessingState);
      }
    }
  }

  /**
   * Fetch the specified entity of the specified index/nodeIndex
   * 
   * @param entity
   * @param orchestrationPlan
   * @param index
   * @return
   */
  private BaseOrderItem<?> getOrderItem(ProcessingStateEntity entity, OrchestrationPlan orchestrationPlan, long index) {
    switch (entity) {
    case ORDER_ITEM:
      return orchestrationPlan.getOrderItemByIndex(index);
    case TRANSFORMED_ORDER_ITEM:
      return orchestrationPlan.getTransformedOrderItemByIndex(index);
    // Reached only if a new ProcessingStateEntity constant is added without a case here. Callers
    // get null.
    default:
      if (LOG.isWarnEnabled()) {
        LOG.warn(String.format("Unable to fetch order item for order=[%s] index=[%s] - Unknown entity [%s]", orchestrationPlan.getPlanContext().getOrderID(), index, entity));
      }
      return null;
    }
  }

  /**
   * Fetch the order item indices for the specified OCOI type.
   * 
   * @param entity
   * @param orchestrationPlan
   */
  private Collection<Long> getOrderItemIndices(ProcessingStateEntity entity, OrchestrationPlan orchestrationPlan) {
    Collection<Long> orderItemIndices = new HashSet<>();
    switch (entity) {
    case ORDER_ITEM:
      for (OrderItem orderItem : orchestrationPlan.getOrderItems()) {
        orderItemIndices.add(orderItem.getNodeIndex());
      }
      break;
    case TRANSFORMED_ORDER_ITEM:
      for (TransformedOrderItem transformedOrderItem : orchestrationPlan.getTransformedOrderItems()) {
        orderItemIndices.add(transformedOrderItem.getNodeIndex());
      }
      break;
    // Returning an empty set makes enrichWithOrderItemProcessingStates skip the entity.
    default:
      if (LOG.isWarnEnabled()) {
        LOG.warn(String.format("Unable to fetch order item indices for order=[%s] - Unknown entity [%s]", orchestrationPlan.getPlanContext().getOrderID(), entity));
      }
      return Collections.emptySet();
    }
    return orderItemIndices;
  }

  /**
   * Checks if a complex data type is defined and if so, builds a predicate to query the correct OrderItemRef complex data type.
   * 
   * @param orderItemSpecification
   * @return
   */
  private String getComplexDataTypeDetails(OrderItemSpec orderItemSpecification) {
    if (orderItemSpecification.isSetComplexDataType()) {
      ComplexDataTypeRefType complextDataType = orderItemSpecification.getComplexDataType();
      // The result has the form [@type="{namespace}name"], which selects the orderItemRef of the
      // spec's complex type.
      return String.format("[@type=\"{%s}%s\"]", complextDataType.getNamespace(), complextDataType.getName());
    }
    // With no complex type, the reference path is used without a type predicate.
    return "";
  }

  /**
   * Retrieve the values for the supplied path for the supplied order id.
   * 
   * @param orderId
   * @param dataValueMnemonicPath
   * @return
   * @throws OMSException
   */
  protected Map<Long, List<String>> getDataValues(final long orderId, final FieldPathDef dataValueMnemonicPath) throws OMSException {
    try {
      // Execute the query against the order data
      return OrderViewAndData.getValuesForPath(MetaDataManager.getMetaData(), orderId, dataValueMnemonicPath);
    } catch (SQLException e) {
      // SQLException is wrapped so that callers deal only with OMSException, and the cause is
      // kept.
      throw new OMSException(e.getMessage(), e);
    }
  }
  
  /**
   * Get the location of the order item list within the control data.
   * 
   * @return The location of the order item list within the control data.
   */
  public String getControlDataOrderItemLocation() {
    MetaData metadata = MetaDataManager.getMetaData();
    // The parameter falls back to /ControlData/OrderItem. The value is normalised to be absolute,
    // so "ControlData/Items" becomes "/ControlData/Items".
    String controlDataLocation = metadata.getParameter(CONTROL_DATA_LOCATION_PARAMETER, CONTROL_DATA_LOCATION_DEFAULT);
    if (!controlDataLocation.startsWith("/")) {
      return "/" + controlDataLocation;
    } else {
      return controlDataLocation;
    }
  }

  /**
   * Checks control data to mark if each order item in the plan is marked as deleted.
   * 
   * @param orchestrationPlan
   * @throws OMSException
   */
  protected void markDeletedOrderItems(OrchestrationPlan orchestrationPlan) throws OMSException {
    long orderId = orchestrationPlan.getPlanContext().getOrderID();
    Collection<OrderItem> orderItems = orchestrationPlan.getOrderItems();
    Map<Long, OrderItem> orderItemIndexes = new HashMap<>(orderItems.size());
    for (OrderItem orderItem : orderItems) {
      orderItemIndexes.put(orderItem.getNodeIndex(), orderItem);
    }
    // A plan with no order items issues no query.
    if (MapUtils.isNotEmpty(orderItemIndexes)) {
      String orderItemLocation = getControlDataOrderItemLocation();
      FieldPathDef fieldPath = new FieldPathImpl(orderItemLocation, orderItemIndexes.keySet());
      Map<Long, List<String>> result = getDataValues(orderId, fieldPath);
      for (Entry<Long, List<String>> entry : result.entrySet()) {
        OrderItem orderItem = orderItemIndexes.get(entry.getKey());
        String value = entry.getValue().get(0);
        // An order item that is present in control data with an empty value counts as deleted, and
        // any non-empty value clears the flag.
        if (StringUtils.isEmpty(value)) {
          orderItem.setIsOrderItemDeleted(true);
        } else {
          orderItem.setIsOrderItemDeleted(false);
        }
      }
      //Some order items don't exist in control data so need to be marked as deleted.
      Collection<Long> itemsThatDoNotExist = CollectionUtils.subtract(orderItemIndexes.keySet(), result.keySet());
      for (Long orderItemIndex : itemsThatDoNotExist) {
        OrderItem orderItem = orderItemIndexes.get(orderItemIndex);
        orderItem.setIsOrderItemDeleted(true);
      }
    }
  }
}
