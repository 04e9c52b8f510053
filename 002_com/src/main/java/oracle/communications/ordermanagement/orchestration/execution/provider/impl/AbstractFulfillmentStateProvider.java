/*
 * Computes fulfillment states for order items, transformed order items and whole orders by running
 * composition rule evaluators and state maps taken from the orchestration model, while reading
 * order data through abstract lookup methods that subclasses implement. Each thread holds its own
 * order context: enterOrderContext stores the order type and change log and resolves the initial
 * fulfillment state and PoNR into thread locals, the getters read them back, and exitOrderContext
 * removes them all and returns the change log. calculateFulfillmentStates collects the root order
 * item states and folds them into an order state that is recorded in the change log. External
 * state translation filters state map entries by order item property values, which are read
 * through paths built from the two property patterns. The model is fetched from the factory on
 * every use.
 */
package oracle.communications.ordermanagement.orchestration.execution.provider.impl;

import com.brivanex.oms.OMSException;
import com.oracle.xmlns.communications.ordermanagement.model.EntityReferenceType;
import com.oracle.xmlns.communications.ordermanagement.model.FulfillmentModeRef;
import com.oracle.xmlns.communications.ordermanagement.model.LocalOrderItemPropertyRef;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationSequenceRefType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderComponentSpecRef;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpec;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpecRef;
import com.oracle.xmlns.communications.ordermanagement.model.ProductSpec;
import com.oracle.xmlns.communications.ordermanagement.model.ProductSpecRef;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import oracle.communications.ordermanagement.metadata.FieldPathDef;
import oracle.communications.ordermanagement.metadata.impl.FieldPathImpl;
import oracle.communications.ordermanagement.orchestration.composition.FulfillmentState;
import oracle.communications.ordermanagement.orchestration.composition.ItemCompositionRuleEvaluator;
import oracle.communications.ordermanagement.orchestration.composition.OrderCompositionRuleEvaluator;
import oracle.communications.ordermanagement.orchestration.composition.OrderItemCompositionConditionEvaluator;
import oracle.communications.ordermanagement.orchestration.composition.OrderItemCompositionRuleEvaluator;
import oracle.communications.ordermanagement.orchestration.composition.TransformedOrderItemCompositionConditionEvaluator;
import oracle.communications.ordermanagement.orchestration.composition.TransformedOrderItemCompositionRuleEvaluator;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponentOrderItemProcessingState;
import oracle.communications.ordermanagement.orchestration.execution.OrderItem;
import oracle.communications.ordermanagement.orchestration.execution.provider.FulfillmentStateChangeLog;
import oracle.communications.ordermanagement.orchestration.execution.provider.FulfillmentStateProvider;
import oracle.communications.ordermanagement.orchestration.generation.Model;
import oracle.communications.ordermanagement.orchestration.generation.OrchestrationModelFactory;
import oracle.communications.ordermanagement.orchestration.generation.OrchestrationPlanGeneratorException;
import oracle.communications.ordermanagement.orchestration.generation.OrchestrationPlanGeneratorRuntimeException;
import oracle.communications.ordermanagement.orchestration.statemapping.StateMapData;
import oracle.communications.ordermanagement.rule.XMLRuleException;
import oracle.communications.ordermanagement.xmlmetadata.EntityKey;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Node;

/**
 * This class implements the logic for datatype specific calculation of fulfillement states.  It leaves the
 * implementation of data access methods up to subclasses.
 */
public abstract class AbstractFulfillmentStateProvider implements FulfillmentStateProvider
{

   /**
    * Log
    */
   private static final Log LOG = LogFactory.getLog(AbstractFulfillmentStateProvider.class);

   /**
    * Logging pattern used when evaluating an order item
    */
   private static final String ORDER_ITEM_EVAL_PATTERN = "Order Id {0} OrderItem Id {1}, {2} evaluated to {3} against source - {4}";

   /**
    * Logging pattern used when evaluating an order
    */
   private static final String ORDER_EVAL_PATTERN = "Order Id {0}, {1} evaluated to {2} against source - {3}";

   /**
    * Pattern for data access implementations to use when converting an order item property reference to
    * a string.  Arg 0 is the order item node index (a long).  Arg 1 is the property name.
    */
   private static String ORDER_ITEM_PROPERTY_PATTERN = "/ControlData/OrderItem[@index=''{0}'']/{1}";

   /**
    * Pattern for data access implementations to use when converting an order item property reference to
    * a string.  Arg 0 is the transformed order item node index (a long).  Arg 1 is the property name.
    */
   private static String TRANSFORMED_ORDER_ITEM_PROPERTY_PATTERN = "/ControlData/TransformedOrderItem[@index=''{0}'']/{1}";

   /**
    * Thread local for keeping track of the change context
    */
   private static final ThreadLocal<FulfillmentStateChangeLog> TL_CHANGELOG = new ThreadLocal<FulfillmentStateChangeLog>();

   /**
    * Thread local for keeping track of the Order Type
    */
   private static final ThreadLocal<EntityReferenceType> TL_ORDERTYPE = new ThreadLocal<EntityReferenceType>();

   /**
    * Thread local for keeping track of the initial fulfillment state for an orphan order item
    */
   private static final ThreadLocal<FulfillmentState> TL_ORPHAN_ORDER_ITEM_INITIALSTATE = new ThreadLocal<FulfillmentState>();

   /**
    * Thread local for keeping track of the initial fulfillment state for order items in the current order
    */
   private static final ThreadLocal<FulfillmentState> TL_INITIALSTATE = new ThreadLocal<FulfillmentState>()
   {
      // Supplies NO_STATE whenever no value has been set, so getInitialFulfillmentState never
      // returns null, whether before enterOrderContext or after exitOrderContext removes the
      // value.
      @Override
      protected FulfillmentState initialValue()
      {
         // NO_STATE doubles as the "not configured" answer that calculateFulfillmentStates
         // substitutes for root items that report no state.
         return FulfillmentState.NO_STATE;
      }
   };

   /**
    * Thread local for keeping track of the initial PoNR for order items in the current order
    */
   private static final ThreadLocal<String> TL_INITIAL_PONR = new ThreadLocal<String>()
   {
      // Gives getInitialPoNR an empty string instead of null when no order context has set a PoNR,
      // or when the configured PoNR was null.
      @Override
      protected String initialValue()
      {
         return "";
      }
   };


  /**
   * Retrieves the initial fulfillment state to set on an Order Item
   * @return The initial fulfillment state to set on an Order Item or FulfillmentState.NO_STATE
   *         if not configured
   */
   public FulfillmentState getInitialFulfillmentState()
   {
      // Returns the configured state stored by enterOrderContext, or NO_STATE when configuration
      // gave null or no context is active.
      return TL_INITIALSTATE.get();
   }


  /**
   * Retrieves the initial fulfillment state to set on an orphaned Order Item
   * @return The the initial fulfillment state to set on an orphaned Order Item or
   *         FulfillmentState.NO_STATE if not configured
   */
   public FulfillmentState getOrphanOrderItemInitialFulfillmentState()
   {

      // The orphan state is resolved lazily and cached per thread; this thread local has no
      // initialValue, so null means the lookup has not yet produced a value.
      FulfillmentState orphanOrderItemFulfillmentState = TL_ORPHAN_ORDER_ITEM_INITIALSTATE.get();
      if (orphanOrderItemFulfillmentState != null) {
         return orphanOrderItemFulfillmentState;
      }

      try {
         // Depends on enterOrderContext having stored a change log on this thread, because both
         // the order id and the user are read from it before the subclass lookup runs.
         orphanOrderItemFulfillmentState = getInitialFulfillmentStateForOrphanOrderItem(TL_CHANGELOG.get().getOrderId(),TL_ORDERTYPE.get(),TL_CHANGELOG.get().getUser());
      } catch (OMSException e) {
         // The checked OMSException is rethrown unchecked because this getter declares no
         // exceptions; the original stays attached as the cause.
         throw new RuntimeException(e.getMessage(), e);
      }

      // Only a non-null answer is cached, so a null from the lookup makes the next call query the
      // subclass again.
      if (orphanOrderItemFulfillmentState != null) {
         TL_ORPHAN_ORDER_ITEM_INITIALSTATE.set(orphanOrderItemFulfillmentState);
      }

      // Reads the thread local back rather than the local variable, which gives the same value:
      // the freshly cached state, or null when the lookup returned null.
      return TL_ORPHAN_ORDER_ITEM_INITIALSTATE.get();
   }


 /**
   * Retrieves the initial PoNR to set on an Order Item
   * @return The initial  PoNR to set on an Order Item or ""
   *         if not configured
   */
   public String getInitialPoNR()
   {
      // Returns the value set by enterOrderContext, or the empty-string default when none was
      // configured.
      return TL_INITIAL_PONR.get();
   }


   /**
    * Ends the per-thread order context by removing all five thread locals; afterwards the initial
    * state and PoNR getters fall back to their defaults and the orphan state is looked up again on
    * next use.
    */
   public FulfillmentStateChangeLog exitOrderContext()
   {
      TL_ORDERTYPE.remove();
      // The change log is read before its thread local is removed, so the caller receives
      // everything recorded during the context.
      FulfillmentStateChangeLog changeLog = TL_CHANGELOG.get();
      TL_CHANGELOG.remove();
      TL_INITIALSTATE.remove();
      TL_INITIAL_PONR.remove();
      TL_ORPHAN_ORDER_ITEM_INITIALSTATE.remove();
      return changeLog;
   }

   /**
    * Returns null when no order context is active on this thread, which makes the calculation
    * methods skip recording changes.
    */
   public FulfillmentStateChangeLog getOrderContextChangeLog()
   {
      return TL_CHANGELOG.get();
   }

  /**
   * @return Retrieves the order type for the order context
   */
   public EntityReferenceType getOrderContextType()
   {
      return TL_ORDERTYPE.get();
   }

   /**
    * A null result leaves the PoNR thread local at its empty-string default.
    */
   protected abstract String getOrderItemInitialPoNR(EntityReferenceType orderType);

   /**
    * Must be called on the current thread before the calculation methods and paired with
    * exitOrderContext, because the values stay on the thread until they are removed.
    */
   public void enterOrderContext(EntityReferenceType orderType, FulfillmentStateChangeLog changeLog)
   {
      TL_ORDERTYPE.set(orderType);
      TL_CHANGELOG.set(changeLog);

      // A null result from configuration leaves the thread local untouched, so
      // getInitialFulfillmentState then answers with whatever it already held, NO_STATE for a
      // fresh thread.
      FulfillmentState initialFulfillmentState = this.getInitialFulfillmentStateForOrder(orderType);
      if (initialFulfillmentState != null) {
         TL_INITIALSTATE.set(initialFulfillmentState);
      }

      // Same pattern as the state: only a non-null PoNR replaces the current value.
      String initialPoNR = this.getOrderItemInitialPoNR(orderType);
      if (initialPoNR != null) {
          TL_INITIAL_PONR.set(initialPoNR);
      }
   }

  /**
   * Retrieves the initial fulfillment state from the configuration associated with the specified order type
   * @param orderType
   * @return The  initial fulfillment state for the order or NULL if not configured
   */
   protected abstract FulfillmentState getInitialFulfillmentStateForOrder(EntityReferenceType orderType);

  /**
   * Retrieves the initial fulfillment state for orphaned order items from the configuration associated
   * with the specified order and order type.
   * @param orderType is the order type of the order that contains the orphaned order item
   * @return The initial fulfillment state for orphaned order items
   * @exception OMSException
   */
   protected abstract FulfillmentState getInitialFulfillmentStateForOrphanOrderItem(long orderId, EntityReferenceType orderType, String user)
      throws OMSException;


   /**
    * Computes each root order item's state and then the order state, recording the order state
    * change in the current context's change log.
    */
   public void calculateFulfillmentStates(OrchestrationPlan plan, Node orderDataNode)
   throws XMLRuleException
   {
      // The order id is needed both for the existence check and for calculateOrderState's logging.
      long orderId = plan.getPlanContext().getOrderID();
      Collection<OrderItem> rootOrderItems = plan.getRootOrderItems();
      // One contributing state per root item, added in the collection's iteration order.
      List<FulfillmentState> rootOrderItemContributingStates = new ArrayList<FulfillmentState>(rootOrderItems.size());

      // Marks each root item whose existence is still Unknown as Exists or DoesNotExist before any
      // item state is computed; items already known are not queried again.
      this.getOrderItemExists(orderId,rootOrderItems);

      for (OrderItem orderItem : rootOrderItems) {
         // Each root item computes its own state and receives this provider and the order data
         // node.
         FulfillmentState orderItemFulfillmentState = orderItem.getFulfillmentState(this, orderDataNode);
         // A root item with no state contributes the context's initial state instead; for example,
         // with a configured initial state S, roots reporting NO_STATE and T give the source list
         // [S, T]. Without configuration the substitute is NO_STATE itself.
         if (orderItemFulfillmentState == FulfillmentState.NO_STATE) {
            rootOrderItemContributingStates.add(getInitialFulfillmentState());
         } else {
            rootOrderItemContributingStates.add(orderItemFulfillmentState);
         }
      }

      // The change log comes from the thread-local order context, not from the plan.
      FulfillmentStateChangeLog changeLog = getOrderContextChangeLog();

      // Without an order context the order state is not calculated at all, so no composition rules
      // are evaluated.
      if (changeLog != null) {
         // Uses the order type stored by enterOrderContext, which must be non-null because
         // calculateOrderState reads its name when no rule matches.
         FulfillmentState orderFulfillmentState =
            calculateOrderState(orderId, getOrderContextType(), rootOrderItemContributingStates, orderDataNode);
         if (orderFulfillmentState != null && changeLog != null) {
            // The change is always recorded as coming from NO_STATE; the order's previous state is
            // not read.
            changeLog.addOrderFulfillmentStateChanged(FulfillmentState.NO_STATE, orderFulfillmentState);
         }
      }
   }


   /**
    * Gives every orphan item in the plan the configured orphan initial state and returns how many
    * orphans were found.
    */
   public int  calculateOrphanOrderItemInitialStates(OrchestrationPlan plan)
          throws OMSException
  {
    // Stays null until the first loop pass fetches it, so the orphan state lookup runs at most
    // once per call.
    FulfillmentState orphanOrderItemInitialFS = null;
    Collection<OrderItem> orphans = new ArrayList<OrderItem>();
    for (OrderItem orderItem : plan.getOrderItems())
    {

        // True only on the first pass; later passes reuse the state already fetched.
        if ((orphanOrderItemInitialFS == null) && (orphanOrderItemInitialFS == null))
        {
           // Goes through the thread-local cache, so within one order context the subclass lookup
           // usually runs once.
           orphanOrderItemInitialFS = getOrphanOrderItemInitialFulfillmentState();
           if ( orphanOrderItemInitialFS.equals(FulfillmentState.NO_STATE))
           {
             // Stopping on the first pass means no item is marked and the method returns 0; for
             // example, a plan whose orphan state resolves to NO_STATE leaves all items untouched.
             break;  // No point really in checking the others if there is no Initial FS
           }
        }

        // Non-orphan items keep their current state; orphans are collected so their existence can
        // be checked together.
        if (orderItem.isOrphan()) {
           orphans.add(orderItem);
           orderItem.setFulfillmentState(orphanOrderItemInitialFS, false);
        }
     }
     // An empty plan, or a plan with no orphans, skips both the existence query and the change
     // log.
     if (CollectionUtils.isNotEmpty(orphans)) {
        // Existence is checked after the state was set, so orphans missing from the data still
        // carry the new state.
        this.getOrderItemExists(plan.getPlanContext().getOrderID(),orphans);
        FulfillmentStateChangeLog changeLog = getOrderContextChangeLog();
        if (changeLog != null) {
          for (OrderItem orphanOrderItem : orphans) {
            // Only orphans found in the order data get a change log entry, recorded as a move from
            // NO_STATE to the orphan initial state.
            if (orphanOrderItem.getOrderItemExists() == OrderItem.OrderItemExistance.Exists)
                 changeLog.addFulfillmentStateChanged(orphanOrderItem,FulfillmentState.NO_STATE, orphanOrderItemInitialFS);
          }
        }
     }

     // The count includes orphans that do not exist in the data and therefore got no change log
     // entry.
     return orphans.size();
   }

   /**
    * Picks the first order item composition rule whose conditions all hold and returns that rule's
    * target state, or null when the specs are missing, no rules exist or none match.
    */
   public FulfillmentState calculateOrderItemState(long orderId, long orderItemId, OrderItemSpecRef orderItemSpec,
                                                   ProductSpecRef productSpec, List<FulfillmentState> source)
   throws OMSException
   {
      FulfillmentState compositeState = null;

      List<OrderItemCompositionRuleEvaluator> orderItemCompositionRuleEvaluators;
      // Rules are looked up by the pair of order item spec and product spec, so both must be
      // present; otherwise the empty list leads straight to the "no rules found" branch.
      if (orderItemSpec != null && productSpec != null)
      {
         orderItemCompositionRuleEvaluators = getModel().getOrderItemCompositionRuleEvaluators(orderItemSpec,
                                                                                              productSpec);
      }
      else
      {
         orderItemCompositionRuleEvaluators = Collections.emptyList();
      }

      if (!orderItemCompositionRuleEvaluators.isEmpty())
      {
         for (OrderItemCompositionRuleEvaluator evaluator : orderItemCompositionRuleEvaluators)
         {
            // Reads only the properties this rule's conditions refer to; false selects the regular
            // order item path pattern rather than the transformed one.
            Map<String, String> actualPropertyValues = getOrderItemProperties(
               orderId,
               orderItemId,
               evaluator,
               false);
            // The target state is set optimistically and reset to null by the first failing
            // condition, so a rule with no conditions always matches.
            compositeState = evaluator.getTargetState();

            List<OrderItemCompositionConditionEvaluator> conditionEvaluators = evaluator.getConditionEvaluators();
            for (OrderItemCompositionConditionEvaluator conditionEvaluator : conditionEvaluators)
            {
               // Each condition sees the whole source list plus the property values read for this
               // rule.
               if (!conditionEvaluator.evaluate(source, actualPropertyValues))
               {
                  // One failing condition rejects the whole rule; the remaining conditions of that
                  // rule are not evaluated.
                  compositeState = null;
                  break;
               }
            }

            // The fourth message argument is a boolean telling whether this rule matched.
            if (LOG.isDebugEnabled())
            {
               Object[] obj = new Object[]{String.valueOf(orderId),
                  String.valueOf(orderItemId),
                  evaluator.getName(),
                  compositeState != null,
                  source};
               LOG.debug(MessageFormat.format(ORDER_ITEM_EVAL_PATTERN, obj));
            }
            // Rule order from the model sets priority; for example, if rule R1 fails on its second
            // condition and R2's only condition holds, R2's target state is returned and later
            // rules are skipped.
            if (compositeState != null)
            {
               break;
            }
         }
         // Reached with null after every rule failed; this case is logged only at debug level.
         if (compositeState == null)
         {
            if (LOG.isDebugEnabled())
            {
            StringBuilder noRulesEvaluated = new StringBuilder();
            noRulesEvaluated.append("None of the OrderItem Composition Rules evaluated to true. No Fulfillment State to set.");
            noRulesEvaluated.append(getContextString(orderId, orderItemId, orderItemSpec, productSpec, source));
               LOG.debug(noRulesEvaluated.toString());
            }
         }
      }
      else
      {
        if (LOG.isDebugEnabled())
        {
        StringBuilder noRulesFound = new StringBuilder();
        noRulesFound.append("No OrderItem Composition Rules found.");
        noRulesFound.append(getContextString(orderId, orderItemId, orderItemSpec, productSpec, source));
        LOG.debug(noRulesFound.toString());
        }
      }

      return compositeState;
   }

   /**
    * This returns the context as a String, the arguments are taken as opposed to the thread local variables
    * as to reuse the method for transformed orderItems
    * @param orderId the order Id
    * @param orderItemId the order item id
    * @param orderItemSpec the order item spec ref that is associated with the item
    * @param productSpec the product spec ref that is associated with the item
    * @param fulfillmentStateList the fulfillment states of the components of the Orderitem node
    * @return a String that contains the context
    */
   private String getContextString(long orderId, long orderItemId, OrderItemSpecRef orderItemSpec, ProductSpecRef productSpec, List<FulfillmentState> fulfillmentStateList)
   {
       // Builds the diagnostic text from explicit arguments, which lets both regular and
       // transformed item calculations share it.
       StringBuilder messageBuilder = new StringBuilder();
       // Each detail starts on a new line so it can be appended after a one-line summary message.
       messageBuilder.append("\nOrder Id : " + orderId + ", OrderItem Id : " + orderItemId);
       if(orderItemSpec == null)
       {
          messageBuilder.append("\nOrderItem Specification is null or empty");
       }
       else
       {
             // A spec is printed as its name and namespace in separate brackets.
             messageBuilder.append("\nOrderItem Specification : [" + orderItemSpec.getName() + "]" + "[" + orderItemSpec.getNamespace() + "]");
       }
       if(productSpec == null)
       {
         messageBuilder.append("\nProduct Specification is null or empty");
       }
       else
       {
             messageBuilder.append("\nProduct Specification : [" + productSpec.getName()+"]"+ "[" + productSpec.getNamespace() + "]");
       }

       // The list's own toString shows the input states in order.
       messageBuilder.append("\nInput Fulfillment States : " + fulfillmentStateList);
       return messageBuilder.toString();
   }


   /**
    * Returns the target state of the first order composition rule for this order type that yields
    * a non-null state, or null with a warning when none does.
    */
   public FulfillmentState calculateOrderState(long orderId, EntityReferenceType orderType,
                                               List<FulfillmentState> source, Node orderDataNode)
   throws XMLRuleException
   {
      // Evaluators are tried in the order the model returns them; an empty list falls through to
      // the warning.
      for (OrderCompositionRuleEvaluator evaluator : getModel().getOrderCompositionRuleEvaluators(orderType))
      {
         // Each evaluator gets the full list of root contributions together with the order data
         // node.
         FulfillmentState compositeState = evaluator.evaluateSource(source, orderDataNode);
         if (LOG.isDebugEnabled())
         {
            Object[] obj = new Object[]{String.valueOf(orderId),
               evaluator.getName(),
               compositeState != null,
               source};
            LOG.debug(MessageFormat.format(ORDER_EVAL_PATTERN, obj));
         }
         // The first non-null state ends the search, so later rules cannot override an earlier
         // match.
         if (compositeState != null) return compositeState;
      }
      // Unlike the order item case, a failed order evaluation is logged at warn level regardless
      // of debug settings.
      StringBuilder messageBuilder = new StringBuilder();
      messageBuilder.append("None of the Order Composition Rules evaluated to true. No Fulfillment State to set.");
      // The order type is dereferenced here, so it must be non-null whenever no rule matches.
      messageBuilder.append("\nOrder Id : " + orderId +" OrderType : [" + orderType.getName()+"]"+ "[" + orderType.getNamespace() + "]");
      messageBuilder.append("\nInput Fulfillment States : " + source);
      LOG.warn(messageBuilder.toString());
      return null;

   }

   public FulfillmentState getTranslatedStateForTransformedOrderItem(long orderId, long orderItemId, OrderItemSpecRef orderItemSpec,
      OrchestrationSequenceRefType orchestrationSequence, FulfillmentModeRef fulfillmentMode,
      ProductSpecRef productSpec, List<OrderComponentSpecRef> orderComponentSpecs,
      FulfillmentState currentState, String externalFulfillmentState)
      throws OMSException
   {
      // Passes true so the item's condition properties are read with the transformed order item
      // path pattern.
      return getTranslatedStateForOrderItem(orderId, orderItemId, orderItemSpec,
                                            orchestrationSequence,
                                            fulfillmentMode,
                                            productSpec, orderComponentSpecs,
                                            currentState, externalFulfillmentState, true);
   }

   public FulfillmentState getTranslatedState(long orderId, long orderItemId, OrderItemSpecRef orderItemSpec,
      OrchestrationSequenceRefType orchestrationSequence, FulfillmentModeRef fulfillmentMode,
      ProductSpecRef productSpec, List<OrderComponentSpecRef> orderComponentSpecs,
      FulfillmentState currentState, String externalFulfillmentState)
      throws OMSException
   {
      // Passes false so condition properties are read with the regular order item path pattern.
      return getTranslatedStateForOrderItem(orderId, orderItemId, orderItemSpec,
                                            orchestrationSequence, fulfillmentMode,
                                            productSpec, orderComponentSpecs,
                                            currentState, externalFulfillmentState, false);
   }


   /**
    * Translates an external fulfillment state into an internal one through the model's state map
    * entries, returning null with an error log when no entry exists or none passes its property
    * checks.
    */
   private FulfillmentState  getTranslatedStateForOrderItem(long orderId, long orderItemId, OrderItemSpecRef orderItemSpec,
      OrchestrationSequenceRefType orchestrationSequence, FulfillmentModeRef fulfillmentMode,
      ProductSpecRef productSpec, List<OrderComponentSpecRef> orderComponentSpecs,
      FulfillmentState currentState, String externalFulfillmentState, boolean isTransformedItem)
      throws OMSException
   {
  try
      {
         // The model narrows the map entries using the item's specs, sequence, mode, components,
         // current state and external state.
         List<StateMapData> stateMapDataList =
            getModel().getStateMapDataList(orderItemSpec,
                                           orchestrationSequence,
                                           fulfillmentMode,
                                           productSpec,
                                           orderComponentSpecs,
                                           currentState,
                                           externalFulfillmentState);

         // No mapping at all is logged separately from mappings whose conditions failed, though
         // the caller receives null in both cases.
         if (CollectionUtils.isEmpty(stateMapDataList))
         {
            final String contextString = getCurrentContextString(orderId, orderItemId, orderItemSpec, orchestrationSequence,
                                                                 fulfillmentMode, productSpec, orderComponentSpecs, currentState,
                                                                 externalFulfillmentState);
            LOG.error("No Fulfillment State Map configuration found." + "\n" + contextString);
            return null;
         }

         // Property checks run against the item's data, read with the pattern chosen by
         // isTransformedItem.
         FulfillmentState translation = evaluateMapConditions(orderId, orderItemId, stateMapDataList, externalFulfillmentState, isTransformedItem);

         if (translation != null)
         {
            return translation;
         }

         final String contextString = getCurrentContextString(orderId, orderItemId, orderItemSpec, orchestrationSequence,
                                                              fulfillmentMode, productSpec, orderComponentSpecs, currentState,
                                                              externalFulfillmentState);

         LOG.error("Fulfillment State Mappings found but Order Item Property Conditions evaluated to false." + "\n" + contextString);

         return null;
      }
      catch(OrchestrationPlanGeneratorException opge)
      {
         // The generator exception is rethrown unchecked rather than as the declared OMSException.
         throw new RuntimeException("Exception occured while fetching Fulfillment State Mapping. " + opge.getMessage(), opge);
      }
   }

   /**
    * Returns the processing state of the first matching map entry without evaluating its property
    * conditions, or null when no entry matches.
    */
   public OrderComponentOrderItemProcessingState getMappedProcessingStateForOrderItemSpec(OrderItemSpecRef orderItemSpec,
      OrchestrationSequenceRefType orchestrationSequence, FulfillmentModeRef fulfillmentMode,
      ProductSpecRef productSpec, List<OrderComponentSpecRef> orderComponentSpecs,
      FulfillmentState currentState, String externalFulfillmentState)
      throws OMSException
   {
      try
      {
         List<StateMapData> stateMapDataList =
            getModel().getStateMapDataList(orderItemSpec,
                                           orchestrationSequence,
                                           fulfillmentMode,
                                           productSpec,
                                           orderComponentSpecs,
                                           currentState,
                                           externalFulfillmentState);

         if (CollectionUtils.isEmpty(stateMapDataList))
         {
            return null;

         }

         // Only the first entry is used; for example, with two entries listing different
         // processing states, the first one's state is returned.
         return stateMapDataList.get(0).getProcessingState();
      }
      catch(OrchestrationPlanGeneratorException ex)
      {
         // Unlike the translation path, the model failure here is wrapped in the declared
         // OMSException.
         throw new OMSException(String.format("Exception occured while fetching OCOI processing state from the Fulfillment State Mapping [%s].", ex.getMessage()), ex);

      }
   }


   public String getOrderItemFulfillmentStatePath(EntityReferenceType orderType, OrderItem orderItem)
   {
      // The configured location has to start with the control data order item location for the
      // insertion point to land correctly.
      StringBuilder sb = new StringBuilder(getOrderItemFulfillmentStateLocation(orderType));
      sb.insert(getControlDataOrderItemLocation().length(), "[@index='" + orderItem.getNodeIndex() + "']");
      return sb.toString();
   }

   /**
    * Same insertion as the state path, but this location is optional: an unset or empty
    * configuration yields null.
    */
   public String getOrderItemComponentFulfillmentStatePath(EntityReferenceType orderType, OrderItem orderItem)
   {
      String location = getOrderItemComponentFulfillmentStateLocation(orderType);
      if (location != null && location.length() > 0)
      {
         StringBuilder sb = new StringBuilder(location);
         sb.insert(getControlDataOrderItemLocation().length(), "[@index='" + orderItem.getNodeIndex() + "']");
         return sb.toString();
      }
      return null;
   }

   /**
    * Optional like the component state path; null when no description location is configured.
    */
   public String getOrderItemComponentFulfillmentStateDescriptionPath(EntityReferenceType orderType, OrderItem orderItem)
   {
      String location = getOrderItemComponentFulfillmentStateDescriptionLocation(orderType);
      if (location != null && location.length() > 0)
      {
         StringBuilder sb = new StringBuilder(location);
         sb.insert(getControlDataOrderItemLocation().length(), "[@index='" + orderItem.getNodeIndex() + "']");
         return sb.toString();
      }
      return null;
   }

   /**
    * Optional like the other component paths; null when no component id location is configured.
    */
   public String getOrderItemComponentIdPath(EntityReferenceType orderType, OrderItem orderItem)
   {
      String location = getOrderItemComponentIdLocation(orderType);
      if (location != null && location.length() > 0)
      {
         StringBuilder sb = new StringBuilder(location);
         sb.insert(getControlDataOrderItemLocation().length(), "[@index='" + orderItem.getNodeIndex() + "']");
         return sb.toString();
      }
      return null;
   }

   /**
    * Same construction as the state path, applied to the PoNR location for the order type.
    */
   public String getOrderItemPoNRPath(EntityReferenceType orderType, OrderItem orderItem)
   {
      StringBuilder sb = new StringBuilder(getOrderItemPoNRLocation(orderType));
      sb.insert(getControlDataOrderItemLocation().length(), "[@index='" + orderItem.getNodeIndex() + "']");
      return sb.toString();
   }

   /**
    * Loads the stored fulfillment states of the given items from order data in one bulk lookup and
    * sets them on the items.
    */
   public void getFulfillmentStates(long orderId, EntityReferenceType orderType, Collection<OrderItem> orderItems,
                                    String namespace)
   {
      try
      {
         // A null or empty collection returns before the model is consulted.
         if (CollectionUtils.isEmpty(orderItems))
         {
            return;
         }

         // Without order composition rules for this order type, every item is set to NO_STATE and
         // no data is read.
         if (CollectionUtils.isEmpty(getModel().getOrderCompositionRuleEvaluators(orderType)))
         {
            for (OrderItem orderItem : orderItems)
            {
               orderItem.setFulfillmentState(FulfillmentState.NO_STATE, false);
            }
            return;
         }

         // Lookup results come back keyed by node index, so items are indexed the same way.
         final Map<Long, OrderItem> orderItemsByIndex = createOrderItemByNodeIndexMap(orderItems);
         final FieldPathDef controlDataPath = new FieldPathImpl(getControlDataOrderItemLocation());
         // The fulfillment state location is paired with the last step position of the control
         // data path and the set of wanted node indexes.
         final FieldPathDef fulfillmentStatePath = new FieldPathImpl(getOrderItemFulfillmentStateLocation(orderType),
                                                                     controlDataPath.size() - 1,
                                                                     orderItemsByIndex.keySet());

         final Map<Long, List<String>> values = getDataValues(orderId, fulfillmentStatePath);
         for (Map.Entry<Long, List<String>> entry : values.entrySet())
         {
            // Only the first value returned for an item is used as its state name.
            final String fulfillmentStateName = entry.getValue().get(0);
            final OrderItem orderItem = orderItemsByIndex.get(entry.getKey());
            // The name is resolved in the given namespace; items with no entry in the result keep
            // their current state.
            orderItem.setFulfillmentState(getFulfillmentState(fulfillmentStateName, namespace), false);
         }
      }
      catch (Exception e)
      {
         // Any failure, checked or not, is rethrown unchecked with the cause attached.
         throw new RuntimeException("Exception occured while retrieving Order Item Fulfillment State. " + e.getMessage(), e);
      }
   }

   /**
    * If two items share a node index, the later one in iteration order replaces the earlier in the
    * map.
    */
   private Map<Long, OrderItem> createOrderItemByNodeIndexMap(Collection<OrderItem> orderItems)
   {
      final Map<Long, OrderItem> orderItemsByIndex = new HashMap<Long, OrderItem>(orderItems.size());
      for (OrderItem orderItem : orderItems)
      {
         orderItemsByIndex.put(orderItem.getNodeIndex(), orderItem);
      }
      return orderItemsByIndex;
   }

   /**
    * Reads each item's stored PoNR and resolves it to the product spec's PoNR definition, clearing
    * it when the product spec defines none.
    */
   public void getOrderItemPoNR(long orderId, EntityReferenceType orderType, Collection<OrderItem> orderItems)
   {
      try
      {
         if (CollectionUtils.isEmpty(orderItems))
         {
            return;
         }

         // Items are indexed by node index to match the keys of the lookup result.
         final Map<Long, OrderItem> orderItemsByIndex = createOrderItemByNodeIndexMap(orderItems);
         final FieldPathDef controlDataPath = new FieldPathImpl(getControlDataOrderItemLocation());
         final FieldPathDef orderItemPoNRPath = new FieldPathImpl(getOrderItemPoNRLocation(orderType),
                                                                  controlDataPath.size() - 1,
                                                                  orderItemsByIndex.keySet());

         final Map<Long, List<String>> values = getDataValues(orderId, orderItemPoNRPath);
         for (Map.Entry<Long, List<String>> entry : values.entrySet())
         {
            final OrderItem orderItem = orderItemsByIndex.get(entry.getKey());
            // The item's product spec reference is resolved to the full entity to check its PoNR
            // definitions.
            ProductSpec productSpec = getModel().getEntity(orderItem.getProductSpec());

            // A stored PoNR is ignored and cleared when the product spec is missing or defines no
            // PoNR.
            if (productSpec != null && getModel().hasPoNRDefined(productSpec))
            {
               String typedPonrValue = entry.getValue().get(0);

               // An empty or null stored value clears the PoNR.
               if (StringUtils.isEmpty(typedPonrValue))
               {
                  orderItem.setPoNR (null);
               }
               else
               {
                  // A typedPonrValue may start with a [HARD] or [SOFT] class identifier
                  String ponrValue = (typedPonrValue.startsWith("[HARD]") ||
                                                    (typedPonrValue.startsWith("[SOFT]"))) ? typedPonrValue.substring(typedPonrValue.indexOf("]")+1) : typedPonrValue;
                  // The class prefix is dropped up to the first closing bracket; for example,
                  // "[HARD]X" is looked up as "X", while an unprefixed value is used as stored.
                  orderItem.setPoNR(getModel().getPoNRDefinition(productSpec,ponrValue));
               }
            }
            else
            {
               orderItem.setPoNR(null);
            }
         }
      }
      catch (Exception e)
      {
         // The cause is attached, but only this fixed text is used as the message.
         throw new RuntimeException("Exception occured while retrieving Order Item PoNR from cache", e);
      }
   }


   public FulfillmentState getFulfillmentState(String name, String namespace)
   {
      // Resolution by name and namespace is delegated to the current model.
      return getModel().getFulfillmentState(name, namespace);
   }

  /**
   * Gets the FulfillmentState for the clark name.
   *
   * @param clarkName the clark name.
   *
   * @return the FulfillmentState for clarkName.
   */
   public FulfillmentState getFulfillmentState(final String clarkName)
   {
      // Same delegation, with a single clark-style name instead of separate name and namespace.
      return getModel().getFulfillmentState(clarkName);
   }

   /**
    * This returns control data location for transformed order items.
    */
   protected abstract String getControlDataTransformedOrderItemLocation();

   /**
    * Keeps the map entries whose expected property values agree with the item's data, and returns
    * the first kept entry's state, or null when none qualifies.
    */
   private FulfillmentState evaluateMapConditions(long orderId, long orderItemId, List<StateMapData> stateMapDataList,
                                                  String externalFulfillmentState, boolean isTransformedItem)
      throws OMSException
   {
      if (CollectionUtils.isNotEmpty(stateMapDataList))
      {
         // Every matching entry is collected, not only the first, so the warning below can list
         // them all.
         final List<FulfillmentState> validTranslations = new ArrayList<FulfillmentState>(stateMapDataList.size());

         for (StateMapData stateMapData : stateMapDataList)
         {
            // Reads only the properties named by this entry's expected values; an entry without
            // expected values reads nothing.
            Map<String, String> actualPropertyValues = getOrderItemProperties(orderId, orderItemId, stateMapData, isTransformedItem);

            // Matches when every actual name and value pair appears among the expected pairs; for
            // example, expected {A=1, B=2} matches actual {A=1, B=2} but not {A=1, B=3}, and an
            // empty actual map always matches.
            if (stateMapData.getExpectedPropertyValues().entrySet().containsAll(actualPropertyValues.entrySet()))
            {
               validTranslations.add(stateMapData.getFulfillmentState());
            }
         }

         if (!validTranslations.isEmpty())
         {
            // Several matches are not an error; a warning lists them and the first one in list
            // order is used.
            if (validTranslations.size() > 1)
            {
               LOG.warn("Valid translations for External Fulfillment State " + externalFulfillmentState + ":" +
                        "\n" + validTranslations + "\nChosen Fulfillment State translation " + validTranslations.get(0) +
                        " from map configuration " + stateMapDataList.get(0).getName());
            }

            if (LOG.isDebugEnabled())
            {
               LOG.debug("ExternalFulfillmentState " + externalFulfillmentState + " is mapped to " +
                         validTranslations.get(0) + " for OrderId " + orderId + " orderItemId " + orderItemId);
            }

            // List order from the model decides which translation wins among several matches.
            return validTranslations.get(0);
         }
      }

      return null;
   }

   private Map<String, String> getOrderItemProperties(long orderId, long orderItemId, StateMapData stateMapData, boolean isTransformedItem)
      throws OMSException
   {
      // An empty expectation returns an empty map without touching the data source, which lets
      // such entries match unconditionally.
      if (!stateMapData.getExpectedPropertyValues().isEmpty())
      {
         return getOrderItemProperties(orderId, orderItemId, stateMapData.getExpectedPropertyValues().keySet(), isTransformedItem);
      }
      return Collections.emptyMap();
   }

   public <T extends ItemCompositionRuleEvaluator<? extends OrderItemCompositionConditionEvaluator>>
   Map<String, String> getOrderItemProperties(long orderId, long orderItemId, T evaluator, boolean isTransformedItem)
      throws OMSException
   {
      // The property names come from the rule's conditions, so only data those conditions need is
      // read.
      Set<String> orderItemConditionProperties = evaluator.getOrderItemConditionProperties();
      return getOrderItemProperties(orderId, orderItemId, orderItemConditionProperties, isTransformedItem);
   }

  /**
   * Gets the values of the given order item properties, keyed by property name.
   */
   private Map<String, String> getOrderItemProperties(long orderId, long orderItemId, Set<String> orderItemPropertyNames, boolean isTransformedItem)
      throws OMSException
   {
      // A null or empty name set returns an immutable empty map and reads nothing.
      if (CollectionUtils.isEmpty(orderItemPropertyNames))
      {
         return Collections.emptyMap();
      }
      // A single property goes through getDataValue and returns an immutable one-entry map, whose
      // value is null when the lookup gives nothing for that path.
      if (orderItemPropertyNames.size() == 1)
      {
         final String name = orderItemPropertyNames.iterator().next();
         final String xpath = getOrderItemPropertyXpath(orderItemId, name, isTransformedItem);
         return Collections.singletonMap(name, getDataValue(orderId, new FieldPathImpl(xpath)));
      }

      final Collection<FieldPathDef> fieldPaths = new ArrayList<FieldPathDef>(orderItemPropertyNames.size());
      for (String propertyName : orderItemPropertyNames)
      {
         final FieldPathDef dataValueXpath = new FieldPathImpl(getOrderItemPropertyXpath(orderItemId, propertyName, isTransformedItem));
         // The property name rides on each path as user data, which is how the bulk results are
         // mapped back to names.
         dataValueXpath.setUserData(propertyName);
         fieldPaths.add(dataValueXpath);
      }

      // One lookup fetches all properties, keyed by the same path objects built above.
      final Map<FieldPathDef, String> xpathToValues = getDataValues(orderId, fieldPaths);

      Map<String, String> propertyValues = new HashMap<String, String>(orderItemPropertyNames.size());
      for (Map.Entry<FieldPathDef, String> xpath : xpathToValues.entrySet())
      {
         // The cast depends on setUserData having stored a String on every path in this method.
         final String propertyName = (String) xpath.getKey().getUserData();
         final String value = xpath.getValue();
         propertyValues.put(propertyName, value);
      }

      // A property with no entry in the lookup result is absent from this map, whereas the
      // single-property path keeps it with a null value.
      return propertyValues;
   }

   /**
    * Bulk value lookup by path, keyed by the path objects passed in.
    */
   protected abstract Map<FieldPathDef, String> getDataValues(long orderId, Collection<FieldPathDef> fieldPaths) throws OMSException;

   /**
    * Per-item lookup keyed by node index, with one or more values per item; callers read the first
    * value.
    */
   protected abstract Map<Long, List<String>> getDataValues(long orderId, FieldPathDef fieldPath) throws OMSException;

   protected String getDataValue(long orderId, FieldPathDef dataValueMnemonicPath) throws OMSException
   {
      // Wraps one path in a singleton list and reads the result back by that same path, so the
      // result map must be keyed by the path objects passed in.
      return getDataValues(orderId, Collections.singletonList(dataValueMnemonicPath)).get(dataValueMnemonicPath);
   }

   private static String getOrderItemPropertyXpath(long orderItemId, String orderItemPropertyName, boolean isTransformedItem)
   {
      // The id is converted with String.valueOf so MessageFormat does not apply number grouping; a
      // raw long 1234 would be formatted as "1,234".
      Object[] obj = new Object[]{String.valueOf(orderItemId), orderItemPropertyName};
      if (isTransformedItem)
      {
         // The doubled quotes in the pattern become literal quotes; for example, id 12 and
         // property "Status" give "/ControlData/TransformedOrderItem[@index='12']/Status".
         return MessageFormat.format(TRANSFORMED_ORDER_ITEM_PROPERTY_PATTERN, obj);
      }
      // For the same id 12 and property "Status", the regular pattern gives
      // "/ControlData/OrderItem[@index='12']/Status".
      return MessageFormat.format(ORDER_ITEM_PROPERTY_PATTERN, obj);
   }

   private Model getModel()
   {
      try
      {
         // The model is obtained from the factory on each call and not kept in a field.
         return OrchestrationModelFactory.getOrchestrationPlanModel();
      }
      catch (OrchestrationPlanGeneratorException e)
      {
         // Converts the checked generator exception into its runtime counterpart so callers need
         // not declare it.
         throw new OrchestrationPlanGeneratorRuntimeException("Error Getting orchestration model", e);
      }
   }

   /**
    * Sets each item's existence flag from order data, querying only the items whose existence is
    * still Unknown.
    */
   public void getOrderItemExists(long orderId, Collection<OrderItem> orderItems)
   {
      try {
         if (CollectionUtils.isNotEmpty(orderItems)) {
            Map<Long, OrderItem> orderItemIndexes = new HashMap<Long, OrderItem>(orderItems.size());
            for (OrderItem orderItem : orderItems) {
               // Items already marked Exists or DoesNotExist are skipped, so repeated calls do not
               // query them again.
               if (orderItem.getOrderItemExists() == OrderItem.OrderItemExistance.Unknown)
                  orderItemIndexes.put(orderItem.getNodeIndex(),orderItem);
            }
            if (MapUtils.isNotEmpty(orderItemIndexes)) {
               String orderItemLocation = getControlDataOrderItemLocation();
               // The control data order item location is limited to the collected node indexes.
               FieldPathDef fieldPath = new FieldPathImpl(orderItemLocation, orderItemIndexes.keySet());
               Map<Long, List<String>> result = getDataValues(orderId, fieldPath);
               for (Map.Entry<Long, List<String>> entry : result.entrySet()) {
                  OrderItem orderItem = orderItemIndexes.get(entry.getKey());
                  String value = entry.getValue().get(0);
                  // An empty or null first value counts as absence.
                  if (StringUtils.isEmpty(value))
                    orderItem.setOrderItemExists(OrderItem.OrderItemExistance.DoesNotExist);
                  else
                    orderItem.setOrderItemExists(OrderItem.OrderItemExistance.Exists);
               }

               // Indexes that are missing from the result entirely are also treated as absent; for
               // example, querying {1, 2, 3} with result {1: "x", 2: ""} marks 1 Exists, and 2 and
               // 3 DoesNotExist.
               Collection<Long> itemsThatDoNotExist = CollectionUtils
                     .subtract(orderItemIndexes.keySet(),result.keySet());

               for (Long orderItemIndex : itemsThatDoNotExist) {
                  OrderItem orderItem = orderItemIndexes.get(orderItemIndex);
                  orderItem.setOrderItemExists(OrderItem.OrderItemExistance.DoesNotExist);
               }
            }
         }
      }
      catch(Exception e)
      {
         // Any failure is rethrown unchecked with its original message and cause.
         throw new RuntimeException(e.getMessage(),e);
      }
   }

  /**
   * This method is used to check if given transformed order item still exists
   */
   public boolean isTransformedOrderItemExists(long orderId, long orderItemId) {
      // Reports whether data exists at the transformed order item location carrying this index.
      try {
         StringBuilder sb = new StringBuilder(getControlDataTransformedOrderItemLocation());
         // The predicate is appended at the end, because the location itself points at the
         // transformed order item element.
         sb.append( "[@index='" + orderItemId + "']" );
         String orderItemXpath = sb.toString();

         Object orderItemNode = getDataValue(orderId, new FieldPathImpl(orderItemXpath));
         // Any non-null value counts as existing, including an empty string.
         return orderItemNode != null;
      }
      catch(Exception e) {
         // Only the message is carried over into the runtime exception; no cause is attached.
         throw new RuntimeException(e.getMessage());
      }
   }

   private static String getCurrentContextString(long orderId, long orderItemId, OrderItemSpecRef orderItemSpec,
                                                 OrchestrationSequenceRefType orchestrationSequence, FulfillmentModeRef fulfillmentMode,
                                                 ProductSpecRef productSpec, List<OrderComponentSpecRef> orderComponentSpecs,
                                                 FulfillmentState currentState, String externalFulfillmentState)
   {
      // The nine placeholders are filled in the order the list below is built.
      String contextPattern = "OrderId {0}, " +
                              " OrderItemId {1} " + "\nExternal Fulfillment State - [{2}] " + "\nOrderItem Specification - {3} " + "\nOrchestration Sequence - {4} " + "\nFulfillment Mode - {5} " +
                              "\nProduct Specification - {6} " + "\nOrderComponent Specifications - {7} " + "\nCurrent Fulfillment State - {8}";

      List<String> obj = new ArrayList<String>();
      obj.add(String.valueOf(orderId));
      obj.add(String.valueOf(orderItemId));
      // The external state goes into the brackets as given.
      obj.add(externalFulfillmentState);
      obj.add(entityRefToString(orderItemSpec));
      obj.add(entityRefToString(orchestrationSequence));
      obj.add(entityRefToString(fulfillmentMode));

      // The product spec may be null and is shown as empty; the other entity references are
      // formatted directly.
      if (productSpec != null)
      {
         obj.add(entityRefToString(productSpec));
      }
      else
      {
         obj.add("");
      }

      String orderComponentSpecStr = "";
      // Each component is followed by ", ", so the text ends with a trailing separator when any
      // components exist.
      for (OrderComponentSpecRef orderComponentSpec : orderComponentSpecs)
      {
         orderComponentSpecStr += entityRefToString(orderComponentSpec) + ", ";
      }
      obj.add(orderComponentSpecStr);
      obj.add(currentState.toString());

      // All arguments are already strings, so MessageFormat inserts them without number
      // formatting.
      return MessageFormat.format(contextPattern, obj.toArray());
   }

   private static String entityRefToString(EntityReferenceType entityRef)
   {
      // Renders a reference as its name and namespace in separate brackets, the same layout
      // getContextString uses.
      return "[" + entityRef.getName() + "]" +
             "[" + entityRef.getNamespace() + "]";

   }

    /**
     * This method calculates the fulfillment state of a transformed order item.
     *
     * @param orderId the orderId
     * @param orderItemId the orderItemId of a transformed order item
     * @param orderItemSpecRef the orderItemSpec of the transformed order item
     * @param productSpec the product spec of the transformed order item
     * @param source the list of fulfillment states of the source order items
     * @param sourceOrderItem the source order item of this transformation
     * @param transformedOrderItemSpecRefs all the transformed orderItemRefs associated with this transformation rule
     * @exception OMSException if any exception occurs
     * @return the matched fulfillment state for this transformed order item
     */
   public FulfillmentState calculateTransformedOrderItemState(long orderId, long orderItemId, OrderItemSpecRef orderItemSpecRef,
                                                                    ProductSpecRef productSpec, List<FulfillmentState> source, OrderItem sourceOrderItem, List<OrderComponentSpecRef> components,
                                                                    Set<EntityKey> transformedOrderItemSpecRefs, Set<QName> relationshipNames, Node orderDataNode)
      throws OMSException {
      // Stays null unless some rule has a condition that passes every check.
      FulfillmentState compositeState = null;
      List<TransformedOrderItemCompositionRuleEvaluator> orderItemCompositionRuleEvaluators;
      // As with regular items, rules are looked up by the order item spec and product spec pair
      // and need both to be present.
      if ( orderItemSpecRef != null && productSpec!= null) {
         orderItemCompositionRuleEvaluators =
                 getModel().getTransformedOrderItemCompositionRuleEvaluators(
                         orderItemSpecRef, productSpec);
      }
      else
      {
         orderItemCompositionRuleEvaluators =
                 Collections.emptyList();
      }

      if (!orderItemCompositionRuleEvaluators.isEmpty()) {
         // The full spec is loaded to find its item recognition property.
         OrderItemSpec orderItemSpec = getModel().getEntity(orderItemSpecRef);

         // the item recognition property of the order item specification
         LocalOrderItemPropertyRef recognitionPropertyRef = orderItemSpec.getItemRecognitionProperty();

         String recognitionProperty = recognitionPropertyRef.getStringValue();

         // The recognition value is read with the regular order item pattern; a failed read yields
         // null, which is passed on to the source condition.
         String recognitionPropertyValue =
                 getOrderItemPropertyValue(orderId, orderItemId, recognitionProperty, false);

         for (TransformedOrderItemCompositionRuleEvaluator evaluator :
                 orderItemCompositionRuleEvaluators) {
            // A rule is considered only when its source order item condition holds for the source
            // item's node index and this recognition value.
            if (evaluator.evaluateSourceOrderItemCondition(
                    sourceOrderItem.getNodeIndex(), orderDataNode, recognitionPropertyValue)) {

               // Reads the properties named by this rule's conditions, again with the regular
               // pattern.
               Map<String, String> actualPropertyValues = getOrderItemProperties(
                  orderId,
                  orderItemId,
                  evaluator,
                  false);

         List<TransformedOrderItemCompositionConditionEvaluator> conditionEvaluators =
                       evaluator.getConditionEvaluators();

               for (TransformedOrderItemCompositionConditionEvaluator conditionEvaluator :
                       conditionEvaluators) {
                  // The target state is assigned for each condition. Any failing check resets it
                  // to null and moves on to the next condition, so a non-null value after the loop
                  // means some condition passed all checks.
                  compositeState = evaluator.getTargetState();

                  // The spec key filter applies only when the set of transformed spec keys is
                  // non-empty; a condition with no key then never matches.
                  if (!transformedOrderItemSpecRefs.isEmpty()) {
                     boolean match = false;
                     EntityKey key = conditionEvaluator.getTransformedOrderItemSpecKey();

                     if ( key != null ) {
                        match = transformedOrderItemSpecRefs.contains(key);
                     }

                     if ( !match ) {
                           compositeState = null;
                           continue;
                        }
                  }

                        // The remaining checks run in order, components, then relationship names,
                        // then source states with properties, and the first failure skips to the
                        // next condition.
                        if (!conditionEvaluator.isComponentFound(components)) {
                           compositeState = null;
                           continue;
                        } else if (!conditionEvaluator.isRelationShipFound(relationshipNames)) {
                           compositeState = null;
                           continue;
                        } else if (!conditionEvaluator.evaluate(source, actualPropertyValues)) {
                           compositeState = null;
                           continue;
                        }

                  // The first condition that passes every check ends the loop, keeping its rule's
                  // target state.
                  if (compositeState != null) {
                     break;
                  }

               }

               // The message reports whether this rule matched, using the same pattern as regular
               // items.
               if (LOG.isDebugEnabled())
               {
                  final Object[] obj = new Object[]{String.valueOf(orderId),
                                                    String.valueOf(orderItemId),
                                                    evaluator.getName(),
                                                    compositeState != null,
                                                    source};
                  LOG.debug(MessageFormat.format(ORDER_ITEM_EVAL_PATTERN, obj));
               }
               // The first rule with a passing condition decides the state; later rules are
               // skipped.
               if (compositeState != null) {
                  break;
               }
            }
         }
         // A failed transformed item evaluation is logged at warn level, unlike the debug-only log
         // for regular items.
         if (compositeState == null)
         {
            StringBuilder noRulesEvaluated = new StringBuilder();
            noRulesEvaluated.append("None of the Transformed OrderItem Composition Rules evaluated to true. No Fulfillment State to set.");
            noRulesEvaluated.append(getContextString(orderId, orderItemId, orderItemSpecRef, productSpec, source));
            LOG.warn(noRulesEvaluated.toString());
         }
      }
      else
      {
           // Missing rules are likewise a warning here, whether caused by absent specs or an empty
           // rule list.
           StringBuilder noRulesFound = new StringBuilder();
           noRulesFound.append("No Transformed OrderItem Composition Rules found.");
           noRulesFound.append(getContextString(orderId, orderItemId, orderItemSpecRef, productSpec, source));
           LOG.warn(noRulesFound.toString());

      }
      // Returns the matched target state, or null when no rule applied.
      return compositeState;
   }

   private String getOrderItemPropertyValue(long orderId, long orderItemId, String orderItemPropertyName, boolean isTransformedItem) {
      // Any failure while building the path or reading the data yields null instead of
      // propagating.
      try {

         final String dataValueXpath = getOrderItemPropertyXpath(orderItemId, orderItemPropertyName, isTransformedItem);
         return getDataValue(orderId, new FieldPathImpl(dataValueXpath));
      }
      catch(Exception e)
      {
           return null; // The property can be absent
      }
   }

}
