package oracle.communications.ordermanagement.orchestration.generation;

import com.oracle.xmlns.communications.ordermanagement.model.OrderItemHierarchyType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemParameterSpecificationType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemPropertyType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpec;
import com.oracle.xmlns.communications.ordermanagement.model.ProductSpec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import oracle.communications.ordermanagement.orchestration.generation.dom.OrchDocument;
import oracle.communications.ordermanagement.orchestration.generation.dom.OrderItemElement;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.xmlbeans.GDate;
import org.apache.xmlbeans.GDuration;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class represents an order item that had been processed by the plan generation engine.
 * 
 *
 */
public class OrderItem extends OrchestrationPlanEntity
{
    private final String namespace;
    private final Element sourceElement;
    private final OrderItemSpec    orderItemSpec;
    private final Map<OrderItemPropertyType, List<Node>> properties = new HashMap<OrderItemPropertyType, List<Node>>();
    /**
     * Read-only live view of properties, so getProperties reflects later setProperty calls without
     * exposing put.
     */
    private final Map<OrderItemPropertyType, List<Node>> readOnlyProperties = Collections.unmodifiableMap( properties );
    private final Map<OrderItemHierarchyType, OrderItem> parents = new HashMap<OrderItemHierarchyType, OrderItem>();
    private final Map<OrderItemHierarchyType, Collection<OrderItem>> children = new HashMap<OrderItemHierarchyType, Collection<OrderItem>>();
    /**
     * Each item owns a separate one-element document, so XPath evaluated on its element stays
     * within that item.
     */
    private final OrchDocument orderLineDocument = new OrchDocument();
    private final Element orderLineElement;
    private final List<OrderComponent> executableOrderComponents = new ArrayList<OrderComponent>();
    private String name;
    private String orderItemId;
    private String actionCode;
    private ProductSpec productSpec;
    private OrderItemParameterSpecificationType parameterSpec;
    /**
     * Empty until set; getters wrap in unmodifiable views, but the setters keep the caller's list,
     * so changes the caller makes later still show through.
     */
    private List<Long> fulfillmentPath = Collections.emptyList();
    private List<String> orderComponentFulfillmentPath = Collections.emptyList();
    private List<OrderComponent> finalOrderComponents;
    
    private Collection<InterOrderItemDependency> interOrderItemDependencies = Collections.emptyList();
    
    /**
     * Both default to zero-length durations, so getStartDate returns the requested delivery date
     * until either is set.
     */
    private GDuration minDuration = new GDuration();
    private GDuration fulfillmentDuration = new GDuration();
    private Date requestedDeliveryDate;
    private Date startDate;
    private Date calculatedStartDate;
    private Date calculatedCompletionDate;
    
    /**
     * Cached hash code, computed on first use.
     */
    private int hashCode;

    /**
     * Construct an OrderItem
     * 
     * @param orderItemSpec
     *            meta data of the order item
     * @param sourceElement
     *            element from which the order item derived
     */
    public OrderItem( OrderItemSpec orderItemSpec, Element sourceElement )
    {
        this.sourceElement = sourceElement;
        this.orderItemSpec = orderItemSpec;
        this.namespace = this.orderItemSpec.getNamespace();
        // A null ancestor component means this element has no order component above it on the
        // ancestor axis.
        this.orderLineElement = new OrderItemElement( this.orderLineDocument, this.orderLineDocument,
            this, null, false );
        this.orderLineDocument.setDocumentElement( this.orderLineElement );
    }

    /**
     * Set parent order line
     * 
     * @param parent
     *            parent order line
     */
    public void setParent(OrderItemHierarchyType hiearchy, OrderItem parent )
    {
        // One parent per hierarchy; a later call for the same hierarchy replaces the earlier
        // parent.
        this.parents.put( hiearchy, parent );
    }
    
    public OrderItem getParent( OrderItemHierarchyType hierarchy){
    	return this.parents.get( hierarchy );
    }


    /**
     * Add a child order line to collection of children
     * 
     * @param child
     *            child order line
     */
    public void addChild(OrderItemHierarchyType hierarchy, OrderItem child )
    {
        Collection<OrderItem> childrenInHiearchy = this.children.get( hierarchy );
        if( childrenInHiearchy == null )
        {
        	// A set, so adding the same child twice keeps one entry (equality is by id).
        	childrenInHiearchy = new HashSet<OrderItem>();
        	this.children.put(  hierarchy, childrenInHiearchy );
        }
        
        childrenInHiearchy.add(  child );
    }

    /**
     * Returns an (unmodifiable) collection of child order items.
     * 
     * @return collection of child order items
     */
    public Collection<OrderItem> getChildren( OrderItemHierarchyType hierarchy )
    {
        Collection<OrderItem> childrenInHiearchy = this.children.get ( hierarchy );
        if( childrenInHiearchy == null ){
        	return Collections.emptyList();
        } else
        	return Collections.unmodifiableCollection( childrenInHiearchy );
    }

    /**
     * Depth-first walk that appends every descendant into the caller's collection; a cycle in the
     * hierarchy makes this recurse without end.
     */
    public void getDescendants( OrderItemHierarchyType hierarchy, Collection<OrderItem> descendantInHiearchy)
    {
    	Collection<OrderItem> childrenInHiearchy = this.children.get(hierarchy);
        if( childrenInHiearchy == null ){
        	return;
        }
        
        for (OrderItem child: childrenInHiearchy){
        	descendantInHiearchy.add(child);
        	child.getDescendants(hierarchy, descendantInHiearchy);
        }
    }
    /**
     * Set a property value
     * 
     * @param propertyDef
     *            property definition
     * @param propertyValue
     *            list of property value nodes
     */
    public void setProperty( OrderItemPropertyType propertyDef, List<Node> propertyValue )
    {
        this.properties.put( propertyDef, propertyValue );
    }

    /**
     * Get original element
     * 
     * @return element from which the order line derived
     */
    public Element getSourceElement()
    {
        return this.sourceElement;
    }

    /**
     * Get built map of order item properties.
     * 
     * @return map of properties
     */
    public Map<OrderItemPropertyType, List<Node>> getProperties()
    {
        return this.readOnlyProperties;
    }

    public Element getOrderItemElement()
    {
        return this.orderLineElement;
    }

    /**
     * Get order item element that has the provided order component as an ancestor when it is part
     * of an XPath expression that is evaluated. That is, when the XPath 'ancestor::' axis is used,
     * that is where the ancestor order component should be identified as the one provided.
     * 
     * @param ancestorOrderComponent ancestor order component
     * 
     * @return order item element with identified ancestor node.
     */
    public Element getOrderItemElementWithAncestor(
        OrderComponent ancestorOrderComponent )
    {
        // Builds a new element on every call, sharing this item's document, so each call may carry
        // a different ancestor component.
        return new OrderItemElement( this.orderLineDocument, this.orderLineDocument,
            this, ancestorOrderComponent, false );
    }

    public ProductSpec getProductSpec()
    {
        return this.productSpec;
    }

    public void setProductSpec( ProductSpec productSpec )
    {
        this.productSpec = productSpec;
    }

    /**
     * Get the order item specification which came from the model.
     * 
     * @return order item specification
     */
    public OrderItemSpec getOrderItemSpec()
    {
        return this.orderItemSpec;
    }

    public List<Long> getExecPath()
    {
        return Collections.unmodifiableList( this.fulfillmentPath );
    }

    public void setFulfillmentPath( List<Long> fulfillmentPath )
    {
        this.fulfillmentPath = fulfillmentPath;
    }
    
    public List<String> getOrderComponentFulfillmentPath()
    {
        return Collections.unmodifiableList( this.orderComponentFulfillmentPath );
    }

    public void setOrderComponentFulfillmentPath( List<String> orderComponentFulfillmentPath )
    {
        this.orderComponentFulfillmentPath = orderComponentFulfillmentPath;
    }

    public GDuration getFulfillmentDuration()
    {
        return this.fulfillmentDuration;
    }

    public void setFulfillmentDuration( GDuration executionDuration )
    {
        this.fulfillmentDuration = executionDuration;
    }

    public GDuration getMinDuration()
    {
        return this.minDuration;
    }

    public void setMinDuration( GDuration minDuration )
    {
        this.minDuration = minDuration;
    }
    
    public Date getRequestedDeliveryDate()
    {
        // When no date is set, the current time is stored and kept, so later calls return that
        // same instant.
        if (this.requestedDeliveryDate == null)
        {
            this.requestedDeliveryDate = new Date();
        }
        return this.requestedDeliveryDate;
    }

    public void setRequestedDeliveryDate( Date requestedDeliveryDate )
    {
        this.requestedDeliveryDate = requestedDeliveryDate;
    }

    /**
     * Get the start date
     * 
     * If executionDate is a min or more, then requested delivery date minus execution duration
     * otherwise it is requested delivery date minus min duration
     * 
     * @return start date
     */
    public Date getStartDate()
    {
        // If the execution duration is bigger, then requested delivery date
        // minus execution duration

        GDate requestedDeliveryGDate = new GDate(getRequestedDeliveryDate());

        // The larger of the two durations is subtracted. Example: delivery 10:00, fulfillment
        // PT2H, minimum PT1H gives a start of 08:00.
        if( this.fulfillmentDuration.compareToGDuration( this.minDuration ) >= 0)
        {
            requestedDeliveryGDate = requestedDeliveryGDate.subtract( this.fulfillmentDuration );
        }
        else
        {
            requestedDeliveryGDate = requestedDeliveryGDate.subtract( this.minDuration );
        }

        // Recomputed on every call, so the stored startDate always matches the latest durations.
        this.startDate = requestedDeliveryGDate.getDate();
        return this.startDate;
    }

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	
	/**
	 * @return the interOrderItemDependencies
	 */
	public Collection<InterOrderItemDependency> getInterOrderItemDependencies() {
		return this.interOrderItemDependencies;
	}

	/**
	 * @param interOrderItemDependencies the interOrderItemDependencies to set
	 */
	public void setInterOrderItemDependencies(
			Collection<InterOrderItemDependency> interOrderItemDependencies) {
		this.interOrderItemDependencies = interOrderItemDependencies;
	}


	public String getNamespace() {
		return this.namespace;
	}

	/**
	 * 
	 * @param orderComponent
	 * @return the result of adding the order component to the list of
	 *         executable order components.
	 */
	public boolean addExecutableOrderComponent(OrderComponent orderComponent) {
		return this.executableOrderComponents.add(orderComponent);
	}

	/**
	 * Get the collection of order components to which this order item belongs
	 * to that have no successors.
	 */
	public List<OrderComponent> getFinalOrderComponents() {
		 // Shared across all successor checks in this call, so the path search does not revisit a
		 // component/item pair.
		 Map<OrderComponent, Map<OrderItem, Boolean>> visitedComponentItemMap = new HashMap<OrderComponent, Map<OrderItem, Boolean>>();
		 
		// Computed once; components added with addExecutableOrderComponent afterwards are not
		// reflected.
		if ( this.finalOrderComponents == null) {
			this.finalOrderComponents = new ArrayList<OrderComponent>();

			for (OrderComponent orderComponent : this.executableOrderComponents) {
				if( orderComponent.isFinalOrderComponent() ){
					this.finalOrderComponents.add( orderComponent );
				} else {
					boolean isFinalOrderComponent = true;
					for( OrderComponent successor : orderComponent.getSuccessorOrderComponents() ){
						// A component stays final only if no successor has this item on its path.
						if( successor.containsOrderItemInPath( this, visitedComponentItemMap  ) ){
							isFinalOrderComponent = false;
							break;
						}
					}
					if( isFinalOrderComponent ){
						this.finalOrderComponents.add(orderComponent);
						// Marks the shared component as final, which affects later checks by other
						// items that use it.
						orderComponent.setIsFinalOrderComponent( true );
					}
				}
			}		
	
		} 
		if(this.finalOrderComponents.isEmpty()){
			return Collections.emptyList();
		} else
			return Collections.unmodifiableList( this.finalOrderComponents);
	}

	public Date getCalculatedStartDate() {
		// The start date is the latest start date of the independent components
		// that the order item is executed in, or null if there are none.

		if (this.calculatedStartDate == null) {

			Date newStartDate = null;
			for (OrderComponent orderComponent : this.executableOrderComponents) {
				if(orderComponent.isIndependent()) {
					// Keeps the latest start date among the independent components.
					if (newStartDate == null || newStartDate.before(orderComponent.getStartDate())) {
						newStartDate = orderComponent.getStartDate();
					} 
				}
			}

			this.calculatedStartDate = newStartDate;

		}

		return this.calculatedStartDate;

	}
	
	public Date getCalculatedCompletionDate(){
		if(this.calculatedCompletionDate == null) {
			Date completionDate = null;
			
			for (OrderComponent orderComponent: this.executableOrderComponents){
				// Keeps the latest adjusted completion date; every component here must return a
				// non-null one.
				if (completionDate == null || orderComponent.getAdjustedCompletionDate().after( completionDate ) ){
					completionDate = orderComponent.getAdjustedCompletionDate(); 
				}
			}
			
			setCalculatedCompletionDate( completionDate );
		}
		
		return this.calculatedCompletionDate;
		
	}

	
	/**
	 * This method sets the calculatedCompletionDate.
	 * @param completionDate
	 */
	private void setCalculatedCompletionDate( Date completionDate ) {
		this.calculatedCompletionDate = completionDate;
	}
	
	
	/**
	 * This method estimates the order item's completion date based on the
	 * provided orderStartDate and the order item's execution duration. This
	 * method should be called once the order item's execution duration is known
	 * and all order components have been executed. This date is used in cases
	 * where the executed order components do not contain an order item explicit
	 * adjusted completion date.
	 * 
	 * @param orderStartDate start date of order
	 */
	void estimateCompletionDate(Date orderStartDate) 
	{
		GDate newStartDate = new GDate( orderStartDate );
		// Overwrites any cached completion date with order start plus fulfillment duration.
		setCalculatedCompletionDate( newStartDate.add( getFulfillmentDuration() ).getDate() );
	}
	
	

	public void setActionCode( String actionCode ){
		// Blank values are ignored, so an existing action code cannot be cleared through this
		// setter.
		if (StringUtils.isNotBlank( actionCode )){
			this.actionCode = actionCode;
		}
	}

	public String getActionCode(){
		return this.actionCode;
	}
	
	public void setOrderItemId( String orderItemId ){
		// Blank values are ignored, keeping any earlier id.
		if( StringUtils.isNotBlank( orderItemId )){
			this.orderItemId = orderItemId; 
		}
	}
	
	public String getOrderItemId(){
		return this.orderItemId;
	}


	public void setParameterSpec(
			OrderItemParameterSpecificationType parameterSpec) {
		this.parameterSpec = parameterSpec;
	}


	public OrderItemParameterSpecificationType getParameterSpec() {
		return this.parameterSpec;
	}


	@Override
	public boolean equals(Object o) {

		if (this == o) return true;
		if (!(o instanceof OrderItem)) return false;

		OrderItem other = (OrderItem)o;

		// Equality depends only on the entity id, matching hashCode.
		return this.getId() == other.getId();
	}

	@Override
	public int hashCode() {
		int h = this.hashCode;
		if( h == 0 ){
			HashCodeBuilder builder = new HashCodeBuilder();
			builder.append( this.getId() );
			h = builder.toHashCode();
			this.hashCode = h; 
		}

		return h;
	}

	@Override
	public String toString(){
		return "{" + this.getNamespace() + "}" + this.getName();
	}

	/**
	 * A class to represent dependencies between order items that belong to different
	 * orders
	 */
	 public class InterOrderItemDependency {
		
		private final long fromOrderId;
		private final long fromOrderItemId;
		
		public InterOrderItemDependency(long fromOrderId, long fromOrderItemId){
			this.fromOrderId= fromOrderId;
			this.fromOrderItemId = fromOrderItemId;
		}
		
		/**
		 * For internal dependencies
		 * @param fromOrderItemId
		 */
		public InterOrderItemDependency(long fromOrderItemId){
			// -1 marks a dependency inside the same order.
			this.fromOrderId = -1;
			this.fromOrderItemId = fromOrderItemId;
		}
		
		public long getFromOrderId() {
			return this.fromOrderId;
		}
		
		public long getFromOrderItemId() {
			return this.fromOrderItemId;
		}
	}

}
