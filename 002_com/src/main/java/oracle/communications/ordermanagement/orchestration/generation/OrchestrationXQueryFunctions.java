package oracle.communications.ordermanagement.orchestration.generation;

import com.oracle.xmlns.communications.ordermanagement.model.OrderItemHierarchyType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpec;
import com.oracle.xmlns.communications.ordermanagement.model.ProductSpec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.expr.XPathContext;

import oracle.communications.ordermanagement.orchestration.generation.dom.OrderItemElement;
import oracle.communications.ordermanagement.util.DateUtil;
import oracle.communications.ordermanagement.util.ThreadLocalMap;
import oracle.communications.ordermanagement.util.xml.XMLHelper;
import oracle.communications.ordermanagement.xmlmetadata.EntityKey;

import org.apache.commons.collections4.map.SingletonMap;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.GDuration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class represents the XQuery functions that are used by the plan generation engine. These
 * functions are callable within XQuery that uses the function namespace prefix osmfn
 * (see {@link #FUNCTION_NAMESPACE}).
 * 
 *
 */
public class OrchestrationXQueryFunctions
{
    /**
     * Prevents inifinite loops (eg: A -> B -> A) while ancestors are being built
     */
    private static final int MAX_DEPTH = 200;
    
    /**
     * Logger shared by all XQuery functions in this class; the ancestors debug output is built
     * only when debug logging is enabled.
     */
    private static final Log LOG = LogFactory.getLog(OrchestrationXQueryFunctions.class);
    
    private static final String ANCESTORS_FUNCTION = "ancestors";
    
    private static final String IS_ORDER_ITEM_OF_PRODUCT_SPEC_FUNCTION = "isOrderItemOfProductSpec";
    
    public static final String NS_PREFIX = "osmfn"; 
    /**
     * The "java:" scheme plus the class name is what lets XQuery bound to the osmfn prefix call
     * the public static methods below.
     */
    public static final String FUNCTION_NAMESPACE =  "java:" + OrchestrationXQueryFunctions.class.getName();
    /**
     * Single prefix-to-namespace binding that callers register so queries can write
     * osmfn:name(...).
     */
    public static final Map<String, Object> FUNCTION_NAMESPACES     = new SingletonMap(NS_PREFIX, FUNCTION_NAMESPACE);
    private static final String DEFAULT_GROUP_ID = "DEFAULT_GROUP";
    
    private static final String GET_GROUP_ID_BY_DATE_TIME = "getGroupIdByDateTime";
   
    protected OrchestrationXQueryFunctions()
    {
    }
    
    /*
     * Thread local instance variable that is used during XQuery evaluation
     * in order to set and retrieve information used by XQuery functions
     * that depend on state.
     */
    private static final ThreadLocal<OrderItem> THREAD_LOCAL_ORDER_ITEM = new ThreadLocal<OrderItem>();
    
    private static final ThreadLocal<OrderComponent> THREAD_LOCAL_ALL_ORDER_ITEMS = new ThreadLocal<OrderComponent>();
    
    private static final ThreadLocal<Model> THREAD_LOCAL_MODEL = new ThreadLocal<Model>();
    /**
     * Per-thread cache from order item id to group id, filled by getGroupIdByDateTime and emptied
     * only by clearAllOrderItems.
     */
    private static final ThreadLocalMap<Long, String> THREAD_LOCAL_ORDER_ITEM_GROUP = new ThreadLocalMap<Long, String>();
    private static final ThreadLocal<Document> THREAD_LOCAL_CUSTOMER_ORDER = new ThreadLocal<Document>();
    
    
    /**
     * Called by the OrchestrationPlanGenerationEngine in order to provide state that is used during
     * XQuery evaluation.
     * 
     * @param orderItem
     */
    public static void setCurrentOrderItem( OrderItem orderItem )
    {
        THREAD_LOCAL_ORDER_ITEM.set( orderItem );
    }
    
    /**
     * Called by the OrchestrationPlanGenerationEngine in order to clear state that is used during
     * XQuery evaluation.
     */
    public static void clearCurrentOrderItem()
    {
        THREAD_LOCAL_ORDER_ITEM.remove();
    }
    
    public static void setAllOrderItems( OrderComponent allOrderItems )
    {
        THREAD_LOCAL_ALL_ORDER_ITEMS.set( allOrderItems );
    }

    
	/**
	 * Called by the OrchestrationPlanGenerationEngine in order to clear state that is used during
	 * XQuery evaluation.
	 */
	public static void clearAllOrderItems() {
		// The group cache is cleared together with the item set because its group ids were
		// computed from that set.
		THREAD_LOCAL_ALL_ORDER_ITEMS.remove();
		THREAD_LOCAL_ORDER_ITEM_GROUP.clear();
	}
    
    /**
     * Called by the OrchestrationPlanGenerationEngine in order to provide state that is used during
     * XQuery evaluation.
     * 
     * @param model
     */
    public static void setCurrentModel( Model model )
    {
        THREAD_LOCAL_MODEL.set( model );
    }
    
    /**
     * Called by the OrchestrationPlanGenerationEngine in order to clear state that is used during
     * XQuery evaluation.
     */
    public static void clearCurrentModel()
    {
        THREAD_LOCAL_MODEL.remove();
    }

    public static void setCustomerOrder( Document customerOrder )
    {
        THREAD_LOCAL_CUSTOMER_ORDER.set( customerOrder );
    }

    public static Document getCustomerOrder()
    {
        return THREAD_LOCAL_CUSTOMER_ORDER.get();
    }

    public static void clearCustomerOrder()
    {
        THREAD_LOCAL_CUSTOMER_ORDER.remove();
    }

	/**
     * Called by XQuery during evaluation.
     * 
     * @param orderItemElement
     * @param productSpecName
     * @param productSpecNS
     */
    public static boolean isOrderItemOfProductSpec(
        XPathContext context, Element orderItemElement, String productSpecName, String productSpecNS )
    {
        try
        {
            if( StringUtils.isBlank( productSpecName ))
            {
                throw new IllegalArgumentException(
                    "XPath function " +NS_PREFIX+":" + IS_ORDER_ITEM_OF_PRODUCT_SPEC_FUNCTION + "('" + productSpecName + "') failed. Missing parameter productSpecName" );
            }
            if( StringUtils.isBlank( productSpecNS ))
            {
                throw new IllegalArgumentException(
                    "XPath function " +NS_PREFIX+":" + IS_ORDER_ITEM_OF_PRODUCT_SPEC_FUNCTION + "('" + productSpecNS + "') failed. Missing parameter productSpecNS" );
            }
            
            // Only OrderItemElement carries a link back to its OrderItem, so any other element
            // type is rejected.
            if( ! ( orderItemElement instanceof OrderItemElement ) )
            {
                throw new IllegalArgumentException(
                    "XPath function " +NS_PREFIX+":" + IS_ORDER_ITEM_OF_PRODUCT_SPEC_FUNCTION + "('" + productSpecName + "') failed. Element provided in first parameter is not an OrderItem element." );
                
            }
            
            OrderItemElement ancestorOrderItemElement = (OrderItemElement) orderItemElement;
            
            OrderItem orderItem = ancestorOrderItemElement.getOrderItem();
          
            // Requires setCurrentModel to have been called on this thread; without it this line
            // throws, and the failure is wrapped below.
            ProductSpec productSpec = (ProductSpec) THREAD_LOCAL_MODEL.get().getEntity( 
   					new EntityKey( productSpecName, productSpecNS, ProductSpec.type ) );

            // True when the item's product spec is the given spec or a type of it, as judged by
            // the model.
            return THREAD_LOCAL_MODEL.get().isTypeOf( orderItem.getProductSpec(), productSpec );
        }
        catch( Exception x )
        {
            // Every failure, including the argument checks above, reaches XQuery as a
            // RuntimeException that names the function and the spec name.
            throw new RuntimeException("XPath function "+ NS_PREFIX+":" + IS_ORDER_ITEM_OF_PRODUCT_SPEC_FUNCTION + "('" + productSpecName + "') failed.", x );
        }
    }
    
    /**
     * Called by XQuery during evaluation.
     * 
     * @param orderItemSpecName
     * @param hierarchyName
     * @param hierarchyNS
     */
    public static Collection<Node> ancestors(
    	XPathContext context, Element startItemElement, String orderItemSpecName, String hierarchyName, String hierarchyNS 
    	)
   {
	   // The element's "id" attribute must hold a decimal long; otherwise parseLong throws
	   // NumberFormatException.
	   String id = startItemElement.getAttribute( "id" );
	   
	   // Requires setAllOrderItems to have been called on this thread.
	   OrderComponent allItems = THREAD_LOCAL_ALL_ORDER_ITEMS.get();
	   OrderItem startOrderItem = allItems.getOrderItem( Long.parseLong( id )  )  ;
	   
	   return ancestors( context, startOrderItem,  orderItemSpecName,
			   hierarchyName, hierarchyNS ) ;
   }
    
    /**
     * Called by XQuery during evaluation.
     * 
     * @param orderItemSpecName
     * @param hierarchyName
     * @param hierarchyNS
     */
    public static Collection<Node> ancestors(
    	XPathContext context, String orderItemSpecName, String hierarchyName, String hierarchyNS 
    	)
    {
    	// Variant without a start element; it starts from the item set by setCurrentOrderItem, and
    	// fails as "not in scope" if none is set.
    	OrderItem orderItem = THREAD_LOCAL_ORDER_ITEM.get();
    	return ancestors( context, orderItem,  orderItemSpecName,
    			hierarchyName, hierarchyNS );
    }
    
    private static Collection<Node> ancestors( XPathContext context, OrderItem orderItem, String orderItemSpecName, String hierarchyName, String hierarchyNS )
    {
        try
        {
            if( StringUtils.isBlank( hierarchyName ))
            {
                throw new IllegalArgumentException(
                    "XPath function "+NS_PREFIX+":" + ANCESTORS_FUNCTION + "('" + hierarchyName + "') failed. Missing parameter hierarchyName" );
            }

            if( orderItem == null )
            {
                throw new RuntimeException(
                    "XPath function ancestors('" + hierarchyName + "') failed. hierarchy[" + hierarchyName +
                        "] is not in scope" );
            }
            
            Collection<Node> result = new ArrayList<Node>();
            OrderItem ancestor = orderItem;
            int depthCounter = 0;
            
            OrderItemSpec orderItemSpec = (OrderItemSpec) THREAD_LOCAL_MODEL.get().getEntity(
            		new EntityKey( orderItemSpecName, hierarchyNS, OrderItemSpec.type));
            
            // The hierarchy is looked up on the named order item spec, so a name that exists only
            // on another spec does not resolve here.
            OrderItemHierarchyType hierarchy = THREAD_LOCAL_MODEL.get().getHierarchy(orderItemSpec , hierarchyName);

            // The start item itself is always the first entry, so the result is never empty;
            // entries run from the item up toward the root.
            do
            {
                result.add( ancestor.getOrderItemElement() );
                ancestor = ancestor.getParent(hierarchy);
            }
            while( ++depthCounter < MAX_DEPTH && ancestor != null );

            // Also true for a chain exactly MAX_DEPTH long that ends at the root, so the warning
            // can appear without an actual cycle.
            if( depthCounter >= MAX_DEPTH )
            {
                LOG.warn("Cannot build order item hierarchy - max hierarchy depth[" + MAX_DEPTH + "] " +
                "exceeded. Possible circular hierarchy. hierarchy[" + hierarchyName + "][" + hierarchyNS + "]" );
            }

            if( LOG.isDebugEnabled() )
            {
            	Element orderItemElement = orderItem.getOrderItemElement();
                LOG.debug( 
                    "osmfn:" + ANCESTORS_FUNCTION + "('" + hierarchyName + "') returned[\n" +
                            XMLHelper.prettyPrintXML( orderItemElement ) + "\n]" );
            }

            return result;
        }

        catch( Exception x )
        {
            throw new RuntimeException("XPath function "+NS_PREFIX+":" + ANCESTORS_FUNCTION + "('" + hierarchyName + "') failed.", x );
        }
    }
    
    public static String getGroupIdByDateTime( XPathContext context, String groupDuration)
    {
    	// A zero minimum separation means only the group duration decides when a new group starts.
    	return getGroupIdByDateTime(context, groupDuration, "PT0S");
    }
    /**
     * Called by XQuery during evaluation.
     * @param groupDuration
     * @param minSeparationDuration
     */
    public static String getGroupIdByDateTime( 
    		XPathContext context, String groupDuration, String minSeparationDuration )
    {	
    	// The "P" prefix check is only a quick screen; the full ISO 8601 parse happens when the
    	// GDuration is built below.
    	if ( StringUtils.isBlank( groupDuration ) ||  ! groupDuration.startsWith( "P" ) )
    	{
    		throw new IllegalArgumentException(
    				"XPath function "+NS_PREFIX+":" + GET_GROUP_ID_BY_DATE_TIME + "() failed. " +
    				"Element provided in first parameter is not a valid Group Duration." + groupDuration ) ;
    	}
    	
    	if ( StringUtils.isBlank( minSeparationDuration )  ||  ! groupDuration.startsWith( "P" ) )
    	{
    		throw new IllegalArgumentException(
    				"XPath function "+NS_PREFIX+":" + GET_GROUP_ID_BY_DATE_TIME + "() failed. " +
    				"Element provided in second parameter is not a valid Minimum Separation Duration." + minSeparationDuration ) ;
    	}
    	
    	OrderItem orderItem = THREAD_LOCAL_ORDER_ITEM.get();
    	
        // Groups for all items are computed once, on the first call for an uncached item; later
        // calls, even with other durations, read the cached map until clearAllOrderItems.
        if (! THREAD_LOCAL_ORDER_ITEM_GROUP.containsKey( orderItem.getId() ))
        {  	
        	GDuration groupGDuration ;
        	GDuration minSeparationGDuration ;
        	
        	try
        	{
        		groupGDuration = new GDuration( groupDuration );
        		minSeparationGDuration = new GDuration( minSeparationDuration );
        	} catch ( IllegalArgumentException iae )
        	{
        		String errorMessage = "Exception occurred while processing  duration." ;
        		LOG.error(errorMessage, iae);
        		throw new OrchestrationPlanGeneratorRuntimeException(errorMessage, iae);      		
        	}
        	
 
        	OrderComponent allOrderItems = THREAD_LOCAL_ALL_ORDER_ITEMS.get();
        	// The grouping relies on this list being in requested delivery date order; group
        	// boundaries are found in one pass.
        	List<OrderItem> sortedOrderItems = allOrderItems.getSortedOrderItems();
        	Map<Long, String> orderItemGroupIds = calculateOrderItemGroupIds(sortedOrderItems, groupGDuration, minSeparationGDuration);
			THREAD_LOCAL_ORDER_ITEM_GROUP.putAll( orderItemGroupIds );
        } 
		// Returns null for an item that is not in the sorted list.
		return THREAD_LOCAL_ORDER_ITEM_GROUP.get( orderItem.getId() );
   }


    /**
     * This is the main method for doing the calculation of the order item groups.
     * @param sortedOrderItems
     * @param groupDuration
     * @param minSeparationDuration
     * @return a non-modifiable map
     */
	protected static Map<Long, String> calculateOrderItemGroupIds(
			List<OrderItem> sortedOrderItems, GDuration groupDuration,
			GDuration minSeparationDuration) {
		
		long groupDurationInMillis = DateUtil.getDurationMillis( new GDuration( groupDuration) );
		long minSepDurationMillis = DateUtil.getDurationMillis( new GDuration( minSeparationDuration) );

    	// Now we need to work out which items go in which groups.
		Map<Long, String> orderItemGroupIds = new HashMap<Long, String>( sortedOrderItems.size() );
		int groupIndex = 1;
		// The first dated item's date opens Group1.
		Long groupStartTime = null;
		Long groupEndTime = null;

		for( OrderItem orderItem : sortedOrderItems ){
			if( orderItem.getRequestedDeliveryDate() != null){
				long orderItemRDD = orderItem.getRequestedDeliveryDate().getTime();
				if( groupStartTime == null ){
					groupStartTime = orderItemRDD;
					groupEndTime = orderItemRDD;
				}
				// A new group starts only when the item is more than the group duration past the
				// group start and more than the minimum separation past the previous item.
				// Example: with P1D and PT0S, dates at day 0, day 0.5 and day 2 give Group1,
				// Group1, Group2.
				long durationInMillis = orderItemRDD - groupStartTime;
				if( durationInMillis > groupDurationInMillis &&
						orderItemRDD - groupEndTime > minSepDurationMillis ){ // Time to switch groups
					groupIndex++;
					groupStartTime = orderItemRDD;
				}
				// Group ids are 1-based, e.g. "Group1", "Group2".
				orderItemGroupIds.put( orderItem.getId(), "Group"+groupIndex );
				groupEndTime = orderItemRDD; // Shift the comparison to the last item (eg compare to previous item instead of start of group)
			} else { // No RDD, set to DEFAULT_GROUP
				orderItemGroupIds.put( orderItem.getId(), DEFAULT_GROUP_ID );
			// THe default group is not counted in the group index
			}
		}

		return Collections.unmodifiableMap( orderItemGroupIds );
	}

	
	/**
	 * Returns the name in the form {namespace}name, or just the name when
	 * no namespace is given.
	 */
	public static String universalName( XPathContext context, String name, String namespace) {
		// Example: name "a" with namespace "urn:x" gives "{urn:x}a"; with a null namespace it
		// gives "a". An empty namespace still gives "{}a".
		return namespace == null ? name : "{" + namespace + "}" + name;
	}
 }
