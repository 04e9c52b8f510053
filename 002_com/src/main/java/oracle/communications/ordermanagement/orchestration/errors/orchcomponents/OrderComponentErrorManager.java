package oracle.communications.ordermanagement.orchestration.errors.orchcomponents;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.oracle.xmlns.communications.ordermanagement.model.OrderComponentSpecRef;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.metadata.IDEntityMetaDataAccessor;
import oracle.communications.ordermanagement.orchestration.errors.orchcomponents.metadata.OrderComponentErrorNotificationDefinition;
import oracle.communications.ordermanagement.orchestration.errors.orchcomponents.oratypes.OrderComponentErrorEventOracleData;
import oracle.communications.ordermanagement.orchestration.errors.orchcomponents.oratypes.OrderItemOracleTableType;
import oracle.communications.ordermanagement.orchestration.errors.orchcomponents.oratypes.OrderItemOracleType;
import oracle.communications.ordermanagement.orchestration.execution.BaseOrderItem;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlanAccessor;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponent;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponentOrderItemProcessingState;
import oracle.communications.ordermanagement.util.txtfmt.TextTableSupport;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OrderComponentErrorManager {

  private static final Log LOG = LogFactory
      .getLog(OrderComponentErrorManager.class);

  /**
   * Both static fields start null and are filled only through the static setters below; every
   * instance reads the same shared values, so the setters must run before any instance or static
   * lookup is used.
   */
  private static Map<MultiKey<String>, IDEntityMetaDataAccessor<OrderComponentErrorNotificationDefinition>> orderComponentNotificationMap = null;
  private static OrchestrationPlanAccessor orchestrationPlanAccessor = null;

  /**
   * 
   * Set order component to order component error notification def mapping.
   * 
   * @param orderComponentNotificationMap
   */
  public static void setStaticOrderComponentNotificationMap(
      Map<MultiKey<String>, IDEntityMetaDataAccessor<OrderComponentErrorNotificationDefinition>> orderComponentNotificationMap) {
    // The map is stored by reference, so later changes the caller makes to it are seen by every
    // lookup here.
    OrderComponentErrorManager.orderComponentNotificationMap = orderComponentNotificationMap;
  }

  /**
   * The order/orchestration id.
   */
  private final Long orderId;

  /**
   * Keeps track of updates to OCOIs that are relevant to order components. The
   * map key is an OrderComponent. The value is map of OrderItems -> Processing
   * State.
   */
  private final Map<OrderComponent, Map<BaseOrderItem<?>, OrderComponentOrderItemProcessingState>> orderComponentsToOCOIsWithProcessingChangesMap;

  /**
   * Keeps track of the updates to OCOIs that are relative to the error
   * notification defined on an order component.
   */
  private final List<OrderComponentErrorEventOracleData> ocoiErrorUpdatess;

  /**
   * The ocoiUpdates map is kept by reference, not copied; processErrors reads whatever it holds at
   * call time.
   */
  public OrderComponentErrorManager(
      Long orderId,
      Map<OrderComponent, Map<BaseOrderItem<?>, OrderComponentOrderItemProcessingState>> ocoiUpdates) {
    this.orderId = orderId;
    this.orderComponentsToOCOIsWithProcessingChangesMap = ocoiUpdates;
    // The collected events start empty and grow only through addErrorEvent.
    this.ocoiErrorUpdatess = new LinkedList<OrderComponentErrorEventOracleData>();

  }

  /**
   * Method which detects order component errors that may have been driven by
   * the processing changes that have been recorded in
   * orderComponentsToOCOIsWithProcessingChangesMap.
   * 
   * @return the name/namespace keys of the order components for which no error
   *         notification definition could be resolved.
   * @throws OMSException
   *           when an error occurred externally.
   */
  public Set<MultiKey<String>> processErrors() throws OMSException {

    Set<MultiKey<String>> unmatchedOrderComponents = new HashSet<MultiKey<String>>();

    // if there is nothing to process, then return sooner rather than later.
    if (MapUtils.isEmpty(this.orderComponentsToOCOIsWithProcessingChangesMap)) {
      if (LOG.isTraceEnabled()) {
        LOG.trace("Nothing to do - empty list of OCOI processing state updates received");
      }
    } else {

      if (LOG.isTraceEnabled()) {
        LOG.trace("Non-empty list of OCOI processing state updates received");
      }

      // Each order component yields at most one error event, and only when a notification
      // definition is registered for its specification name and namespace.
      for (OrderComponent orderComponent : this.orderComponentsToOCOIsWithProcessingChangesMap
          .keySet()) {
        Map<BaseOrderItem<?>, OrderComponentOrderItemProcessingState> ocoiChanges = this.orderComponentsToOCOIsWithProcessingChangesMap
            .get(orderComponent);

        // Accumulate all of the failed OCOI and successful OCOIs within this
        // order component....
        Map<Long /* Node Index */, String /* Order Item Name */> clearedOCOIs = new HashMap<Long, String>();
        // Both maps are keyed by node index, so two order items sharing an index within one
        // component keep only the last name seen.
        Map<Long /* Node Index */, String /* Order Item Name */> failedOCOIs = new HashMap<Long, String>();
        for (BaseOrderItem<?> orderItem : ocoiChanges.keySet()) {
          if (LOG.isDebugEnabled()) {
            LOG.debug(String.format(
                "Testing order item %s on order component %s",
                orderItem.getName(), orderComponent.getOrderComponentKey()));
          }
          // Any state that does not report failure counts as cleared, so every changed item lands
          // in exactly one of the two maps.
          if (ocoiChanges.get(orderItem).isFailure()) {
            failedOCOIs.put(orderItem.getNodeIndex(), orderItem.getName());
          } else {
            clearedOCOIs.put(orderItem.getNodeIndex(), orderItem.getName());
          }
        }

        // Resolve the error notification definition registered for the order
        // component specification...
        MultiKey<String> orderComponentSpecKey = getMultiKeyForOrderComponent(orderComponent);

        // A static lookup; if the map setter was never called this dereferences null and throws.
        IDEntityMetaDataAccessor<OrderComponentErrorNotificationDefinition> metaDataAccessor = orderComponentNotificationMap
            .get(orderComponentSpecKey);

        if (metaDataAccessor != null) {
          OrderComponentErrorNotificationDefinition orderComponentErrorNotificationDefinition = metaDataAccessor
              .resolve();

          // Now record the state of the order component
          addErrorEvent(this.orderId,
              orderComponentErrorNotificationDefinition.getID(),
              orderComponent.getNodeIndex(),
              orderComponent.getOrderComponentKey(), clearedOCOIs, failedOCOIs);

        } else {
          // A set, so components sharing a specification are reported once in the warning and the
          // returned result.
          unmatchedOrderComponents.add(orderComponentSpecKey);
        }
      }

      // Issue a warning for the order components whose error notification
      // definitions could not be resolved:
      if (LOG.isWarnEnabled()
          && CollectionUtils.isNotEmpty(unmatchedOrderComponents)) {

        // The warning table is built only when warn logging is on and some specifications went
        // unmatched; the returned set is filled either way.
        TextTableSupport tbl = new TextTableSupport(
            false,
            new TextTableSupport.Column[] {
                new TextTableSupport.Column(
                    "Order Component Specification Name",
                    20,
                    50),
                new TextTableSupport.Column(
                    "Order Component Specification Namespace",
                    20,
                    100) });

        for (MultiKey<String> ocSpecNameAndNS : unmatchedOrderComponents) {
          tbl.row(ocSpecNameAndNS.getKey(0), ocSpecNameAndNS.getKey(1));
        }

        StringBuilder sb = new StringBuilder();
        sb.append(SystemUtils.LINE_SEPARATOR);
        sb.append("For the following Order Components, error notification definitions could not be resolved");
        sb.append(tbl.getText());
        LOG.warn(sb);
      }
    }
    // Empty when there was nothing to process or every component matched.
    return unmatchedOrderComponents;
  }

  /**
   * Set the accessor used to retrieve enriched orchestration plans.
   * 
   * @param orchestrationPlanAccessor
   */
  public static void setStaticOrchestrationPlanAccessor(
      OrchestrationPlanAccessor orchestrationPlanAccessor) {
    OrderComponentErrorManager.orchestrationPlanAccessor = orchestrationPlanAccessor;
  }

  /**
   * @param userName
   * @param promisedResolutionDateTime
   * @param orderId
   * @param orderComponentNodeIndex
   */
  public void addPromisedResolutionTimestamp(String userName,
      Calendar promisedResolutionDateTime, Long orderId,
      Long orderComponentNodeIndex) {

    // Reads the static accessor through this; it must have been set with
    // setStaticOrchestrationPlanAccessor first.
    OrchestrationPlan plan = this.orchestrationPlanAccessor
        .getEnrichedOrchestrationPlan(orderId);

    // No null check: an index missing from the plan throws here.
    OrderComponent comp = plan.getOrderComponentByIndex(orderComponentNodeIndex);

    String orderComponentName = comp.getOrderComponentKey();

    Timestamp promisedFixTS = new Timestamp(
        promisedResolutionDateTime.getTimeInMillis());

    // Now it is necessary to determine the notification definition to schedule
    // it against...
    OrderComponentSpecRef orderComponentSpecRef = comp
        .getOrderComponentSpecRef();

    // The key is built the same way as in getMultiKeyForOrderComponent, name first then namespace,
    // so lookups stay consistent.
    MultiKey<String> key = new MultiKey<String>(
        orderComponentSpecRef.getName(),
        orderComponentSpecRef.getNamespace());

    IDEntityMetaDataAccessor<OrderComponentErrorNotificationDefinition> metaDataAccessor = orderComponentNotificationMap
        .get(key);

    // Unlike processErrors, a missing definition is not tolerated here; it throws.
    Long notificationId = metaDataAccessor.resolve().getID();

    AcknowledgeOrderComponentErrorProxy proxy = new AcknowledgeOrderComponentErrorProxy(
        orderId,
        orderComponentNodeIndex,
        orderComponentName,
        notificationId,
        userName,
        promisedFixTS);

    // A failed proxy call is logged and swallowed, so the caller is not told the promised time was
    // not stored.
    try {
      proxy.execute();
    } catch (ProxyException e) {
      if (LOG.isErrorEnabled()) {
        LOG.error(
            "Error while adding the time to fix for an error on order component "
                + orderComponentName + " on order " + orderId, e);
      }

    }
  }

  /**
   * @param orderComponent
   */
  public static OrderComponentErrorNotificationDefinition getOrderComponentErrorNotificationDef(
      OrderComponent orderComponent) {

    MultiKey<String> orderComponentSpecKey = getMultiKeyForOrderComponent(orderComponent);

    // Throws on resolve when no definition is registered for the component's specification, rather
    // than returning null.
    IDEntityMetaDataAccessor<OrderComponentErrorNotificationDefinition> metaDataAccessor = orderComponentNotificationMap
        .get(orderComponentSpecKey);

    return metaDataAccessor
        .resolve();
  }

  /**
   * @param orderComponent
   */
  private static MultiKey<String> getMultiKeyForOrderComponent(
      OrderComponent orderComponent) {
    // Key order is (name, namespace); MultiKey equality depends on that order, and the warning
    // table reads index 0 as name and 1 as namespace.
    String orderComponentName = orderComponent.getOrderComponentSpecRef()
        .getName();
    String orderComponentNS = orderComponent.getOrderComponentSpecRef()
        .getNamespace();

    MultiKey<String> orderComponentSpecKey = new MultiKey<String>(
        orderComponentName,
        orderComponentNS);

    if (LOG.isDebugEnabled()) {
      LOG.debug(String.format(
          "orderComponentName: %s, orderComponentNS: %s",
          orderComponentName,
          orderComponentNS));
    }
    return orderComponentSpecKey;
  }

  /**
   * Adds an OCOI error/escalation event. The collected events are held in this
   * object.
   * 
   * @param orderId
   * @param notificationId
   * @param orderComponentNodeIndex
   * @param orderComponentName
   * @param clearedOCOIs
   *          a non-null map of order item names keyed by the node index of the
   *          order item which produced a cleared notification/error.
   * @param failedOCOIs
   *          a non-null map of order item names keyed by the node index of the
   *          order item which produced a notification/error.
   */
  protected void addErrorEvent(
      final Long orderId,
      final Long notificationId,
      final Long orderComponentNodeIndex,
      final String orderComponentName,
      final Map<Long /* Order Item Node Index */, String /* Order Item Name */> clearedOCOIs,
      final Map<Long /* Order Item Node Index */, String /* Order Item Name */> failedOCOIs) {

    // The node indexes of cleared order items are negated so that cleared and
    // failed entries can be told apart.
    Set<OrderItemOracleType> orderItemSet = new HashSet<OrderItemOracleType>();

    // The negative values describe the OCOIs that should have their
    // state transitioned to NOT FAILED.
    for (Long orderItemNodeIndex : clearedOCOIs.keySet()) {
      // Negation marks the item as cleared; for example node index 7 is sent as -7 while a failed
      // item 9 stays 9. An index of 0 cannot be told apart this way.
      orderItemSet.add(new OrderItemOracleType(-orderItemNodeIndex, clearedOCOIs
          .get(orderItemNodeIndex)));
    }

    // The positive value describe those OCOI whose state should be transitioned
    // into FAILED.
    for (Long orderItemNodeIndex : failedOCOIs.keySet()) {
      orderItemSet.add(new OrderItemOracleType(orderItemNodeIndex, failedOCOIs
          .get(orderItemNodeIndex)));
    }

    // The set of both signs travels as one table, so cleared and failed items for a component go
    // in a single event.
    OrderItemOracleTableType ocoiConfiguration = new OrderItemOracleTableType(
        orderItemSet);

    OrderComponentErrorEventOracleData error = new OrderComponentErrorEventOracleData(
        orderId,
        notificationId,
        orderComponentNodeIndex,
        orderComponentName,
        ocoiConfiguration);
    this.ocoiErrorUpdatess.add(error);

  }

  /**
   * Returns an unmodifiable view of the collected error updates.
   */
  public Collection<OrderComponentErrorEventOracleData> getOCOIErrorUpdates() {
    // Callers see later additions through the view but cannot change the list themselves.
    return Collections.unmodifiableList(this.ocoiErrorUpdatess);
  }

}
