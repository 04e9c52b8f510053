/*
 * Holds one generated orchestration plan. Its values are fixed through the nested Builder, whose
 * setters each store one value and return the builder so calls chain before createPlan. Components
 * are kept per stage in a three-level map (stage, then component spec, then key), alongside one
 * component that holds every order item. getAllComponents flattens the nested map and
 * getRequestedDeliveryDate scans the single component. getOrderStartDate shifts the start date
 * back by the order contingency and caches the result in a transient field, which
 * setOrderContingency clears so the next call recomputes.
 */
package oracle.communications.ordermanagement.orchestration.generation;

import com.oracle.xmlns.communications.ordermanagement.model.FulfillmentModeType;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationSequenceType;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationStageType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderComponentSpec;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemHierarchyType;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.orchestration.generation.OrderComponent.Key;

import org.apache.xmlbeans.GDate;
import org.apache.xmlbeans.GDuration;

public class OrchestrationPlan
{
    /**
     * Stage, then component spec, then key, leading to a component. The map is stored as passed
     * in, so later changes made through any other reference to it show up in getAllComponents.
     */
    private final Map<OrchestrationStageType, Map<OrderComponentSpec, Map<Key, OrderComponent>>> allStagesOrderComponentContents;
    
    /**
     * Its order items are what getRequestedDeliveryDate scans, so it must be set on the builder
     * before that method is called.
     */
    private final OrderComponent allItemsComponent;
    private final OrchestrationSequenceType orchestrationSequence;
    private final Date startDate;
    /**
     * Order items grouped by hierarchy, kept exactly as the builder received them.
     */
    private final Map<OrderItemHierarchyType, Collection<OrderItem>> orderItemHierarchyMap;
    private final String physicalHierarchy;
    /**
     * Three duration estimates are kept as given; nothing in this class compares or combines them.
     */
    private final GDuration expectedDuration;
    private final GDuration optimisticDuration;
    private final GDuration pessimisticDuration;
    private final FulfillmentModeType fulfillmentMode;
    private final TransformedOrderItems transformedOrderItems;

    /**
     * The only field not final; setOrderContingency replaces it and clears contingentStartDate
     * with it.
     */
    private GDuration orderContingency;
    /**
     * Lazily filled cache of startDate minus orderContingency. It can always be rebuilt from those
     * two fields, so it is marked transient and not carried by Java serialization.
     */
    private transient Date contingentStartDate;

    /**
     * Builder class for creating new OrchestrationPlan
     */
    public static final class Builder
    {
        /**
         * Each builder field mirrors a plan field; any left unset reaches the plan as null.
         */
        private Map<OrchestrationStageType, Map<OrderComponentSpec, Map<Key, OrderComponent>>> allStagesOrderComponentContents;

        private OrderComponent allItemsComponent;
        private OrchestrationSequenceType orchestrationSequence;
        private Date startDate;
        private Map<OrderItemHierarchyType, Collection<OrderItem>> orderItemHierarchyMap;
        private String physicalHierarchy;
        private GDuration expectedDuration;
        private GDuration optimisticDuration;
        private GDuration pessimisticDuration;
        /**
         * Unlike the other builder values, this one can still be changed on the built plan through
         * setOrderContingency.
         */
        private GDuration orderContingency;
        private FulfillmentModeType fulfillmentMode;
        private TransformedOrderItems transformedOrderItems;

        /**
         * set <code>allStagesOrderComponentContents</code>
         * 
         * @param allStagesOrderComponentContents the orderComponentContents
         * @return {@link Builder}
         */
        public Builder withAllStagesOrderComponentContents(
            Map<OrchestrationStageType, Map<OrderComponentSpec, Map<Key, OrderComponent>>> allStagesOrderComponentContents)
        {
            this.allStagesOrderComponentContents = allStagesOrderComponentContents;
            return this;
        }

        /**
         * set the allItemsComponent
         * 
         * @param allItemsComponent the allItemsComponent
         * @return {@link Builder}
         */
        public Builder withAllItemsComponent(OrderComponent allItemsComponent)
        {
            this.allItemsComponent = allItemsComponent;
            return this;
        }
        
        /**
         * set <code>orchestrationSequence</code>
         * 
         * @param orchestrationSequence the orchestrationSequence
         * @return {@link Builder}
         */
        public Builder withOrchestrationSequence(OrchestrationSequenceType orchestrationSequence)
        {
            this.orchestrationSequence = orchestrationSequence;
            return this;
        }

        /**
         * set <code>startDate</code>
         * 
         * @param startDate the startDate
         * @return {@link Builder}
         */
        public Builder withStartDate(Date startDate)
        {
            this.startDate = startDate;
            return this;
        }

        /**
         * set <code>orderItemHierarchyMap</code>
         * 
         * @param orderItemHierarchyMap the orderItemHierarchyMap
         * @return {@link Builder}
         */
        public Builder withOrderItemHierarchyMap(Map<OrderItemHierarchyType, Collection<OrderItem>> orderItemHierarchyMap)
        {
            this.orderItemHierarchyMap = orderItemHierarchyMap;
            return this;
        }

        /**
         * set <code>physicalHierarchy</code>
         * 
         * @param physicalHierarchy the physicalHierarchy
         * @return {@link Builder}
         */
        public Builder withPhysicalHierarchy(String physicalHierarchy)
        {
            this.physicalHierarchy = physicalHierarchy;
            return this;
        }

        /**
         * set <code>expectedDuration</code>
         * 
         * @param expectedDuration the expectedDuration
         * @return {@link Builder}
         */
        public Builder withExpectedDuration(GDuration expectedDuration)
        {
            this.expectedDuration = expectedDuration;
            return this;
        }

        /**
         * set <code>optimisticDuration</code>
         * 
         * @param optimisticDuration the optimisticDuration
         * @return {@link Builder}
         */
        public Builder withOptimisticDuration(GDuration optimisticDuration)
        {
            this.optimisticDuration = optimisticDuration;
            return this;
        }

        /**
         * set <code>pessimisticDuration</code>
         * 
         * @param pessimisticDuration the pessimisticDuration
         * @return {@link Builder}
         */
        public Builder withPessimisticDuration(GDuration pessimisticDuration)
        {
            this.pessimisticDuration = pessimisticDuration;
            return this;
        }

        /**
         * set <code>orderContingency</code>
         * 
         * @param orderContingency the orderContingency
         * @return {@link Builder}
         */
        public Builder withOrderContingency(GDuration orderContingency)
        {
            this.orderContingency = orderContingency;
            return this;
        }

        /**
         * set <code>fulfillmentMode</code>
         * 
         * @param fulfillmentMode the fulfillmentMode
         * @return {@link Builder}
         */
        public Builder withFulfillmentMode(FulfillmentModeType fulfillmentMode)
        {
            this.fulfillmentMode = fulfillmentMode;
            return this;
        }

        /**
         * set <code>transformedOrderItems</code>
         * 
         * @param transformedOrderItems the transformedOrderItems
         * @return {@link Builder}
         */
        public Builder withTransformedOrderItems(TransformedOrderItems transformedOrderItems)
        {
            this.transformedOrderItems = transformedOrderItems;
            return this;
        }

        /**
         * create a new OrchestrationPlan
         * 
         * @return the new OrchestrationPlan
         */
        public OrchestrationPlan createPlan()
        {
            // Each call makes a new plan from the builder's current values, so a reused builder
            // hands the same map and collection references to every plan it creates. The argument
            // order must match the private constructor, which differs from the field order above.
            return new OrchestrationPlan(
                orchestrationSequence,
                allItemsComponent,
                transformedOrderItems,
                allStagesOrderComponentContents,
                startDate,
                orderItemHierarchyMap,
                physicalHierarchy,
                expectedDuration,
                optimisticDuration,
                pessimisticDuration,
                orderContingency,
                fulfillmentMode);
        }

    }

    /**
     * @return a new {@link Builder}
     */
    public static Builder builder()
    {
        // Every builder field starts as null.
        return new Builder();
    }

    /**
     * Private constructor. Use {@link #builder()} if you
     * want to build an OrchestrationPlan.
     */
    private OrchestrationPlan(
       OrchestrationSequenceType orchestrationSequence, 
       OrderComponent allItemsComponent, 
       TransformedOrderItems transformedOrderItems, 
       Map<OrchestrationStageType, Map<OrderComponentSpec, Map<Key, OrderComponent>>> allStagesOrderComponentContents,
       Date startDate, Map<OrderItemHierarchyType, Collection<OrderItem>> orderItemHierarchyMap, String physicalHierarchy,
       GDuration expectedDuration, GDuration optimisticDuration, GDuration pessimisticDuration, GDuration orderContingency,
       FulfillmentModeType fulfillmentMode)
    {
        super();
        this.orchestrationSequence = orchestrationSequence;
        this.allItemsComponent = allItemsComponent;
        this.allStagesOrderComponentContents = allStagesOrderComponentContents;
        this.startDate = startDate;
        this.orderItemHierarchyMap = orderItemHierarchyMap;
        this.physicalHierarchy = physicalHierarchy;
        this.expectedDuration = expectedDuration;
        this.optimisticDuration = optimisticDuration;
        this.pessimisticDuration = pessimisticDuration;
        // Stored as given; contingentStartDate stays null until getOrderStartDate first needs it.
        this.orderContingency = orderContingency;
        this.fulfillmentMode = fulfillmentMode;
        this.transformedOrderItems = transformedOrderItems;
    }
    
    /**
     * @return <code>orchestrationSequence</code>
     */
    public OrchestrationSequenceType getOrchestrationSequence()
    {
        return orchestrationSequence;
    }
    
    /** 
     * @return allItemsComponent
     */
    public OrderComponent getAllOrderItems()
    {
        return allItemsComponent;
    }

	/**
	 * Returns the live nested map, not a copy, so a caller's edits change what getAllComponents
	 * later returns.
	 */
	public Map<OrchestrationStageType, Map<OrderComponentSpec, Map<Key, OrderComponent>>> getAllStagesOrderComponentContents() 
	{
		return allStagesOrderComponentContents;
	}

    /** 
     * @return all OrderComponents
     */
    public Set<OrderComponent> getAllComponents()
    {
    	// A set, so a component reached under more than one stage or spec appears once, judged by
    	// OrderComponent's equals and hashCode. Empty stage or spec maps add nothing and can give
    	// an empty set.
    	Set<OrderComponent> flattened = new HashSet<OrderComponent>();
    	
    	for (Map<OrderComponentSpec, Map<Key, OrderComponent>> componentsAtStages : allStagesOrderComponentContents.values())
    	{
    		for (Map<Key, OrderComponent> targetComponents : componentsAtStages.values())
    		{
    			flattened.addAll(targetComponents.values());
    		}
    	}
    	
        return flattened;
    }


    /** 
     * @return the date fulfillment will start or <code>null</code> if no
	 * start date exists.  Any <code>orderContingency</code>
	 * previously entered will be subtracted from the order's
	 * original start date. 
     */
    public Date getOrderStartDate()
    {
        // Without a contingency the raw start date is returned and the cache is neither read nor
        // written.
        if (orderContingency != null)
        {
            // startDate is final, so the cache only goes stale when the contingency changes, and
            // setOrderContingency clears it then. With a null startDate nothing is computed and
            // null is returned.
            if (contingentStartDate == null && startDate != null)
            {
            	// Example: a start at 10:00 with a contingency of PT2H gives 08:00 the same day,
            	// while P1D gives 10:00 on the previous day.
            	contingentStartDate = new GDate(startDate).subtract(orderContingency).getDate();
            }
            return contingentStartDate;
        }
        return startDate;
    }

    /**
     * @return <code>orderItemHierarchyMap</code>, key = {@link OrderItemHierarchyType},
     * value = Collection of {@link OrderItem} 
     */
    public Map<OrderItemHierarchyType, Collection<OrderItem>> getOrderItemHierarchyMap()
    {
        return orderItemHierarchyMap;
    }

    /**
     * Returned exactly as the builder set it, possibly null.
     */
    public String getPhysicalHierarchy()
    {
    	return physicalHierarchy;
    }

    /**
     * @return the expectedDuration
     */
    public GDuration getExpectedDuration()
    {
        return expectedDuration;
    }
    
    
    /**
     * @return the optimisticDuration
     */
    public GDuration getOptimisticDuration()
    {
        return optimisticDuration;
    }

    
    /** 
     * @return the pessimisticDuration
     */
    public GDuration getPessimisticDuration()
    {
        return pessimisticDuration;
    }

    /**
     * Sets the order contingency, and resets <code>contingentStartDate</code>
     * @param orderContingency the orderContingency to set
     */
    public void setOrderContingency(GDuration orderContingency)
    {
        this.orderContingency = orderContingency;
        // Clearing the cache makes the next getOrderStartDate apply the new contingency. Passing
        // null makes that method return startDate unchanged again.
        this.contingentStartDate = null;
    }
    
    /**
     * @return the orderContingency
     */
    public GDuration getOrderContingency()
    {
        return orderContingency;
    }
    
    /**
     * @return the earliest requestedDeliveryDate from all the OrderItems, 
     * disregarding the requestedDeliveryDate on the order; the current
     * date if none is found.
     */
    public Date getRequestedDeliveryDate()
    {
        // Null means no item has been seen yet, so the first item's date always replaces it.
        Date minDate = null;
        for (OrderItem i : allItemsComponent.getOrderItems())
        {
            i.getRequestedDeliveryDate();
            // Keeps the strictly earliest date, and on a tie the first item found wins. Example:
            // items on day 5, day 3 and day 3 give day 3 from the second item.
            if (minDate == null || i.getRequestedDeliveryDate().before(minDate))
                minDate = i.getRequestedDeliveryDate();
        }
        // With no order items, the current time is returned, created fresh on each call.
        return (minDate != null ? minDate : new Date());
    }

    public FulfillmentModeType getFulfillmentMode()
    {
        return fulfillmentMode;
    }

    /**
     * May be null if the builder never set it; the serializer turns null into an empty item list.
     */
    public TransformedOrderItems getTransformedOrderItems()
    {
        return transformedOrderItems;
    }
    
}
