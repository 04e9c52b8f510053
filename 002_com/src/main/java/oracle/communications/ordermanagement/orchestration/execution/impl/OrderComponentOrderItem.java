/*
 * Extends the per-component order item state with translation of external states into fulfillment
 * states, including a composite state built from the transformed order items tracked for this
 * order item. getFulfillmentState recomputes only while the translation-required flag is set: it
 * first asks each tracked transformed order item for a contribution and combines them through the
 * provider, then falls back to translating this item's own external state. A translated state
 * other than NO_STATE may trigger a PONR recalculation and a change-log entry before it is stored,
 * and storing clears the flag. Transformed items are registered once by node index and marked
 * dirty through markOrderComponentTransformedOrderItemUpdated, which also raises the parent flag.
 * Each inner tracker caches whether it contributes at all, decided by the first matching external
 * fulfillment state filter, and afterwards accepts only the external states that filter allows.
 */
package oracle.communications.ordermanagement.orchestration.execution.impl;

import com.brivanex.oms.OMSException;
import com.oracle.xmlns.communications.ordermanagement.model.OrderComponentSpec;
import com.oracle.xmlns.communications.ordermanagement.model.OrderComponentSpecRef;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpec;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpecRef;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import oracle.communications.ordermanagement.context.SolutionContext;
import oracle.communications.ordermanagement.context.SolutionContextServicesProvider;
import oracle.communications.ordermanagement.orchestration.composition.FulfillmentState;
import oracle.communications.ordermanagement.orchestration.execution.MappingContext;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponent;
import oracle.communications.ordermanagement.orchestration.execution.OrderItem;
import oracle.communications.ordermanagement.orchestration.execution.TransformedOrderItem;
import oracle.communications.ordermanagement.orchestration.execution.provider.FulfillmentStateChangeLog;
import oracle.communications.ordermanagement.orchestration.execution.provider.FulfillmentStateProvider;
import oracle.communications.ordermanagement.orchestration.generation.Model;
import oracle.communications.ordermanagement.orchestration.generation.OrchestrationModelFactory;
import oracle.communications.ordermanagement.orchestration.generation.OrchestrationPlanGeneratorException;
import oracle.communications.ordermanagement.util.ObjectHolder;
import oracle.communications.ordermanagement.xmlmetadata.EntityKey;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Node;

public class OrderComponentOrderItem extends OrderComponentBaseOrderItemImpl implements
        OrderComponentBaseOrderItem
{
    private static final long serialVersionUID = -1475367571547415171L;

    private static final Log LOG = LogFactory.getLog(OrderComponentOrderItem.class);
    
    /**
     * Separator used to join the distinct contributor descriptions into one composite description.
     */
    private static final String DELIMITER = " _osmfse_ ";

    private Long orderItemId;

    /**
     * Keyed by transformed order item node index, so there is at most one tracker per transformed
     * item; the same key is the id expected by markOrderComponentTransformedOrderItemUpdated.
     */
    private final Map<Long, ComponentTransformedOrderItem> transformedOrderItems =
            new HashMap<Long, ComponentTransformedOrderItem>();

    OrderComponentOrderItem(Long componentId, OrderItem orderItem,
                            List<OrderComponentSpecRef> orderComponentSpecs)
    {
        super(componentId, orderComponentSpecs);
        // Only the order item's node index is kept; the OrderItem is looked up again from the plan
        // whenever a state is computed.
        this.orderItemId = orderItem.getNodeIndex();

    }

    public Long getOrderItemId()
    {
        return orderItemId;
    }

    public FulfillmentState getFulfillmentState(OrchestrationPlan plan,
                                                FulfillmentStateProvider fulfillmentStateProvider,
                                                Node orderDataNode) throws OMSException
    {
        // With no translation pending the stored state is returned untouched, so repeated calls do
        // no work until setExternalState or a dirty transformed item raises the flag.
        if(isTranslationRequired())
        {
            OrderItem orderItem =
                    plan.findOrderItem(plan.getPlanContext().getOrderID(), this.getOrderItemId());
            FulfillmentState translatedState = null;
            String translatedStateDescription = null;

            /* handle transformed order items first */
            if(!this.transformedOrderItems.isEmpty())
            {
                // Null when no transformed item contributes; the item's own external state is then
                // used below.
                FulfillmentStateContext compositeFulfillmentStateContext = getCompositeFulfillmentState(plan, orderItem, fulfillmentStateProvider, orderDataNode);

                if(compositeFulfillmentStateContext != null)
                {
                    translatedState = compositeFulfillmentStateContext.getCompositeFulfillmentState();
                    translatedStateDescription = compositeFulfillmentStateContext.getCompositeFulfillmentStateDescription();
                }
            }

            // Fallback, also reached when the provider returned a null composite state.
            if(translatedState == null)
            {
                String externalState = getExternalState();
                // Without an external state nothing is translated and translatedState stays null.
                if(externalState != null && !externalState.equals(""))
                {
                    translatedState =
                            fulfillmentStateProvider.getTranslatedState(orderItem.getKey().getOrderID(),
                                    orderItem.getNodeIndex(), orderItem.getOrderItemSpecRef(),
                                    orderItem.getOrchestrationSequenceRefType(),
                                    orderItem.getFulfillmentMode(), orderItem.getProductSpec(),
                                    getOrderComponentSpecs(), orderItem.getCurrentFulfillmentState(),
                                    getExternalState());
                    // The description is the one stored by setExternalState, not one supplied by
                    // the provider.
                    translatedStateDescription = getExternalStateDescription();
                }
            }

            /* Update the fulfillment state for the order item. */
            if(translatedState != null && translatedState != FulfillmentState.NO_STATE)
            {
                // PONR is recalculated only when the state differs from the one stored for this
                // component, e.g. NO_STATE moving to a translated state, not when the same state
                // repeats.
                if(this.getCurrentFulfillmentState() != translatedState)
                    orderItem.calculatePONR(fulfillmentStateProvider, translatedState,
                            getOrderComponentSpecs());
                /* log the state change */
                FulfillmentStateChangeLog changeLog = fulfillmentStateProvider.getOrderContextChangeLog();
                // Logged only when the provider has a change log and the order item exists; the
                // old state passed here is read before setFulfillmentState below replaces it.
                if(changeLog != null
                        && orderItem.getOrderItemExists() == OrderItem.OrderItemExistance.Exists)
                {
                    OrderComponent orderComponent = plan.findLocalComponent(this.getComponentId());
                    if(orderComponent != null)
                        changeLog.addOrderItemOrderComponentFulfillmentStateChanged(orderItem,
                                orderComponent, this.getCurrentFulfillmentState(), translatedState,
                                translatedStateDescription);
                }
            }
            // Runs even when translatedState is null or NO_STATE: null keeps the old state,
            // NO_STATE is stored, and either way the translation flag is cleared so the next call
            // returns the stored state.
            this.setFulfillmentState(translatedState);
        }
        return getCurrentFulfillmentState();
    }

    public void addOrderComponentTransformedOrderItem(TransformedOrderItem transformedOrderItem)
    {
        Long orderItemIndex = transformedOrderItem.getNodeIndex();
        // Adding the same transformed item twice keeps the first tracker and its cached state and
        // filter decision.
        if(!this.transformedOrderItems.containsKey(orderItemIndex))
        {
            ComponentTransformedOrderItem componentTransformedOrderItem =
                    new ComponentTransformedOrderItem(this, transformedOrderItem);
            transformedOrderItems.put(orderItemIndex, componentTransformedOrderItem);
        }

    }

    public boolean markOrderComponentTransformedOrderItemUpdated(Long transformedOrderItemId)
    {
        ComponentTransformedOrderItem componentTransformedOrderItem =
                transformedOrderItems.get(transformedOrderItemId);
        // Returns false when the id is not tracked, leaving the translation flag unchanged;
        // otherwise both the tracker and this item are flagged for recomputation.
        boolean markDirty = true;

        if(componentTransformedOrderItem != null)
        {
            componentTransformedOrderItem.setStateDirty(true);
            setTranslationRequired(true);
        }
        else
        {
            markDirty = false;
        }
        return markDirty;
    }

    public FulfillmentStateContext getCompositeFulfillmentState(OrchestrationPlan plan, OrderItem orderItem,
                                                        FulfillmentStateProvider fulfillmentStateProvider,Node orderDataNode)
            throws OMSException
    {

        // A list, so repeated states reach the provider; descriptions, relationship names and spec
        // keys are sets and collapse duplicates.
        List<FulfillmentState> contributingStates = new ArrayList<FulfillmentState>();
        Set<String> contributingStatesDescription = new HashSet<String>();
        Set<QName> relationshipNames = new HashSet<QName>();
        Set<EntityKey> tfOrderItemSpecRefSet = new HashSet<EntityKey>();

        for(ComponentTransformedOrderItem componentOrderItem : transformedOrderItems.values())
        {
            // The tracker keeps only an id, so the current transformed item is fetched from the
            // plan on every pass.
            TransformedOrderItem transformedOrderItem =
                    plan.findTransformedOrderItem(componentOrderItem.getTransformedOrderItemId());

            if(componentOrderItem.contributeState(orderItem, transformedOrderItem, fulfillmentStateProvider,
                    contributingStates, contributingStatesDescription))
            {
                // Spec keys and relationship names are collected only from transformed items that
                // actually contributed a state.
                OrderItemSpecRef tfOrderitemSpecRef = transformedOrderItem.getOrderItemSpecRef();
                EntityKey tfOrderitemSpecKey = new EntityKey(tfOrderitemSpecRef.getName(), tfOrderitemSpecRef.getNamespace(), OrderItemSpec.type);
                tfOrderItemSpecRefSet.add(tfOrderitemSpecKey);
                Set<MappingContext> mappingContexts = transformedOrderItem.getMappingContexts(orderItem);
                for (MappingContext context : mappingContexts)
                {
                  QName relationshipName = context.getRelationshipName();
                  relationshipNames.add(relationshipName);
                }
            }
        }

        // No contributor means the caller falls back to the order item's own external state.
        if(contributingStates.isEmpty())
        {
            return null;
        }
        
        FulfillmentState compositeFulfillmentState =
                fulfillmentStateProvider.calculateTransformedOrderItemState(orderItem.getKey().getOrderID(),
                        orderItem.getNodeIndex(), orderItem.getOrderItemSpecRef(), orderItem.getProductSpec(),
                        contributingStates, orderItem, getOrderComponentSpecs(), tfOrderItemSpecRefSet,relationshipNames, orderDataNode);

        // The descriptions come from a HashSet, so the joined text has no defined order; it is
        // empty when no contributor supplied a description.
        String compositeFulfillmentStateDescription = getStateDescription(contributingStatesDescription);
        
        return new FulfillmentStateContext(compositeFulfillmentState, compositeFulfillmentStateDescription);
    }

    /**
     * Pairs a fulfillment state with its description; used both for the composite result and for
     * the filtered state of one transformed item.
     */
    class FulfillmentStateContext
    {
        final FulfillmentState compositeFulfillmentState;
        final String compositeFulfillmentStateDescription;
        
        public FulfillmentStateContext(FulfillmentState compositeFulfillmentState, String compositeFulfillmentStateDescription)
        {
            this.compositeFulfillmentState = compositeFulfillmentState;
            this.compositeFulfillmentStateDescription = compositeFulfillmentStateDescription;
        }

        public FulfillmentState getCompositeFulfillmentState()
        {
            return compositeFulfillmentState;
        }

        public String getCompositeFulfillmentStateDescription()
        {
            return compositeFulfillmentStateDescription;
        }
    }
    
    private String getStateDescription(Set<String> contributingStatesDescription)
    {
        String descs;
        if (contributingStatesDescription != null && contributingStatesDescription.size() > 0)
        {
            // For two descriptions A and B the result is A, then DELIMITER, then B, in set
            // iteration order.
            descs = StringUtils.join(contributingStatesDescription.toArray(new String[0]), DELIMITER);
        } else
        {
            descs = "";
        }
        return descs;
    }

    /**
     * Tracks one transformed order item for the enclosing item: its last filtered fulfillment
     * state and description, a dirty flag, and the filter match found for it.
     */
    class ComponentTransformedOrderItem implements Serializable
    {
        private static final long serialVersionUID = -6075557847891615431L;

        /**
         * Starts at NO_STATE, which contributeState reports as the provider's initial state.
         */
        private FulfillmentState fulfillmentState = FulfillmentState.NO_STATE;

        private String fulfillmentStateDescription = "";

        private Long transformedOrderItemId;

        /**
         * Raised by markOrderComponentTransformedOrderItemUpdated; while false the cached state is
         * reused. It starts false, so a new tracker reports NO_STATE until it is first marked
         * dirty.
         */
        private boolean stateDirty;

        private final OrderComponentOrderItem orderComponentOrderItem;
        
        /* Mapping Rule Name (MR) that contributes to enabling the external fulfillment state filter. */
        private String mappingRuleName;
        
        /* Mapping Rule Namespace (MR) that contributes to enabling the external fulfillment state filter. */
        private String mappingRuleNamespace;
        
        /* Component Name (CN) that contributes to enabling the external fulfillment state filter. */
        private String mappingRuleComponentName;
        
        /* Component Namespace (CN) that contributes to enabling the external fulfillment state filter.  */
        private String mappingRuleComponentNamespace;
        
        /** 
         * Indicates if this transformed order item can contribute to the calculation of the composite fulfillment state.
         * a true value indicates the transformed order item will contribute to the calculation of the composite fulfillment state.
         * This flag is initially set to null when this instance is created. The first time fulfillment state contribution is
         * requested, this flag is updated with the result of the calculated condition.
         */
        private Boolean enableContribution = null;

        public ComponentTransformedOrderItem(OrderComponentOrderItem orderComponentOrderItem,
                                             TransformedOrderItem transformedOrderItem)
        {
            this.orderComponentOrderItem = orderComponentOrderItem;
            // Stores only the node index; the transformed item itself is not retained.
            this.transformedOrderItemId = transformedOrderItem.getNodeIndex();
        }

        public Long getTransformedOrderItemId()
        {
            return this.transformedOrderItemId;
        }

        public void setStateDirty(boolean flag)
        {
            this.stateDirty = flag;
        }

        public void setFulfillmentState(FulfillmentState fulfillmentState)
        {
            // Null leaves the cached state as it is.
            if((fulfillmentState != null) && !(this.fulfillmentState.equals(fulfillmentState)))
            {
                this.fulfillmentState = fulfillmentState;
            }
        }

        public void setFulfillmentStateDescription(String fulfillmentStateDescription)
        {
            this.fulfillmentStateDescription = (fulfillmentStateDescription != null) ? fulfillmentStateDescription : "";
        }

        public String getFulfillmentStateDescription()
        {
            return fulfillmentStateDescription;
        }
        
        /**
         * The decision is computed once and cached, even when it is false or the model lookup
         * failed, so filters changed later are not seen by this tracker.
         */
        private boolean isEnableContribution(final OrderItem orderItem, final TransformedOrderItem transformedOrderItem){
            if(enableContribution == null){
               this.enableContribution = calculateContributionCondition(orderItem, transformedOrderItem);
            }
            return enableContribution;
        }

        private Boolean calculateContributionCondition(final OrderItem orderItem, final TransformedOrderItem transformedOrderItem){
            // Defaults to false, which is also the result if the orchestration model cannot be
            // loaded.
            ObjectHolder<Boolean> enable = new ObjectHolder<Boolean>(Boolean.FALSE);
            try
            {
                Model model = OrchestrationModelFactory.getOrchestrationPlanModel();
                SolutionContextServicesProvider coreServicesProvider = SolutionContext.getSolutionContextServicesProvider();
                Set<MappingContext> mappingCtxs = transformedOrderItem.getMappingContexts(orderItem);
                if(mappingCtxs != null)
                {
                    // for each mapping context
                    for(MappingContext mappingCtx : mappingCtxs)
                    {
                        // get the mapping rule name qName
                        QName ruleQName = mappingCtx.getMappingRuleName();
                        String ruleName = ruleQName.getLocalPart();
                        String ruleNs = ruleQName.getNamespaceURI();
                        // Each mapping rule of the transformed item is checked against every
                        // ancestor of each order component spec of the enclosing item; the rule
                        // and component names of a match are stored for isStateAcceptedByFilter.
                        List<OrderComponentSpecRef> orderComponentSpecs = this.orderComponentOrderItem.getOrderComponentSpecs();
                        // for each order component spec specified in the order item
                        for(OrderComponentSpecRef orderComponentRef : orderComponentSpecs)
                        {
                            // get the order component spec
                            OrderComponentSpec orderComponentSpec = model.getEntity(orderComponentRef);
                            // get the ancestor components
                            Collection<OrderComponentSpec> ancestors = model.getAncestors(orderComponentSpec);
                            for(OrderComponentSpec orderComponent : ancestors)
                            {
                                String compName = orderComponent.getName();
                                String compNs = orderComponent.getNamespace();
                                // check with the core services provider if there is a filter defined for this transformed order item
                                if(coreServicesProvider.hasExpectedExternalFulfillmentStateFilter(ruleName, ruleNs, compName, compNs)){
                                    // record the mapping rule and component name pair that enabled the filter for reuse
                                    mappingRuleName = ruleName;
                                    mappingRuleNamespace = ruleNs;
                                    mappingRuleComponentName = compName;
                                    mappingRuleComponentNamespace = compNs;
                                    // set the enable flag
                                    enable.setObject(Boolean.TRUE);
                                    // Leaves only the ancestor loop; the loop over component specs
                                    // goes on, so a later spec with a matching ancestor overwrites
                                    // the stored names before the check below ends the search.
                                    break;
                                }
                            }
                        }
                        // if the enable flag has been set, stop looking
                        if(enable.getObject().equals(Boolean.TRUE))
                        {
                            // Stops at the first mapping context whose rule matched, so later
                            // rules are not checked.
                            break;
                        }
                    }
                }
            }
            catch (OrchestrationPlanGeneratorException e) 
            {
                // Logged and not rethrown; the false result is then cached, so the tracker never
                // contributes.
                LOG.error("An unexpected error retrieving the Orchestration Model is preventing checking the external fulfillment state filter is defined by this order item.", e);
            }
            return enable.getObject();
        }
        
        public boolean contributeState(OrderItem orderItem, TransformedOrderItem transformedOrderItem, 
                                        FulfillmentStateProvider fulfillmentStateProvider,
                                        List<FulfillmentState> contributingStates, 
                                        Set<String> contributingStatesDescription) throws OMSException
        {
            boolean hasContribute = false;
            // A tracker without a matching filter adds nothing and returns false, so its spec and
            // relationships are not collected by the caller.
            if(isEnableContribution( orderItem, transformedOrderItem)){
                FulfillmentState transformedOrderItemState =
                        getFulfillmentState(orderItem,transformedOrderItem, fulfillmentStateProvider);
                if(transformedOrderItemState == FulfillmentState.NO_STATE)
                {
                    // A tracker with no state yet counts as the provider's initial state and adds
                    // no description.
                    contributingStates.add(fulfillmentStateProvider.getInitialFulfillmentState());
                }
                else
                {
                    contributingStates.add(transformedOrderItemState);
                    if(!StringUtils.isEmpty(getFulfillmentStateDescription())){
                        contributingStatesDescription.add(getFulfillmentStateDescription());
                    }
                }
                hasContribute = true;
            }
            return hasContribute;
        }

        private FulfillmentState getFulfillmentState(final OrderItem orderItem, 
                                                     final TransformedOrderItem transformedOrderItem,
                                                     final FulfillmentStateProvider fulfillmentStateProvider)
                throws OMSException
        {
            // Recomputes only when dirty; if the filter rejects the external state, the cached
            // state and description stay and the dirty flag is still cleared.
            if(stateDirty)
            {
                FulfillmentStateContext compositeState = getFilteredFulfillmentState(orderItem,transformedOrderItem, fulfillmentStateProvider);
                if(compositeState != null)
                {
                    setFulfillmentState(compositeState.getCompositeFulfillmentState());
                    setFulfillmentStateDescription(compositeState.getCompositeFulfillmentStateDescription());
                }
                setStateDirty(false);
            }
            return fulfillmentState;
        }

        private FulfillmentStateContext getFilteredFulfillmentState(final OrderItem orderItem, 
                                                    final TransformedOrderItem transformedOrderItem,
                                                    final FulfillmentStateProvider fulfillmentStateProvider)
                throws OMSException
        {

            ObjectHolder<FulfillmentStateContext> state = new ObjectHolder<FulfillmentStateContext>();
            // Reads the external state the transformed item holds for this specific component id.
            String externalFulfillmentState =
                    transformedOrderItem.getOrderComponentOrderItemExternalState(this.orderComponentOrderItem.getComponentId());

            // Uses the rule and component names recorded by calculateContributionCondition, which
            // has already found a match because contributeState checks isEnableContribution first.
            if(isStateAcceptedByFilter(externalFulfillmentState))
            {
                String externalFulfillmentStateDescription =
                        transformedOrderItem.getOrderComponentOrderItemExternalStateDescription(orderComponentOrderItem.getComponentId());
                FulfillmentState translatedState;
                // Translation uses the order item's sequence type, mode, product spec and current
                // state, but the transformed item's node index and spec.
                translatedState =
                        fulfillmentStateProvider.getTranslatedStateForTransformedOrderItem(orderItem.getKey().getOrderID(),
                                transformedOrderItem.getNodeIndex(), transformedOrderItem.getOrderItemSpecRef(),
                                orderItem.getOrchestrationSequenceRefType(),
                                orderItem.getFulfillmentMode(), orderItem.getProductSpec(),
                                this.orderComponentOrderItem.getOrderComponentSpecs(),
                                orderItem.getCurrentFulfillmentState(), externalFulfillmentState);

                state.setObject(new FulfillmentStateContext(translatedState, externalFulfillmentStateDescription));
            }
            // Null when the filter rejects the state, which leaves the cached state unchanged.
            return state.getObject();
        }

        private boolean isStateAcceptedByFilter(String externalFulfillmentState)
        {
            SolutionContextServicesProvider coreServicesProvider = SolutionContext.getSolutionContextServicesProvider();
            // check if any of the filters had the matching component and rule specified by the order.
            return coreServicesProvider.isExpectedExternalFulfillmentState(
                    mappingRuleName,
                    mappingRuleNamespace,
                    mappingRuleComponentName,
                    mappingRuleComponentNamespace,
                    externalFulfillmentState);
        }

    }

}
