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
 * Implements custom XQuery functions for Orchestration.
 */
public class OrchestrationXQueryFunctions {

    /**
     * Logger
     */
    private static final Log LOG = LogFactory.getLog(OrchestrationXQueryFunctions.class);

    /**
     * Maximum depth walked up an order item hierarchy, guards against circular hierarchies.
     */
    private static final int MAX_DEPTH = 200;

    /**
     * Name of the XQuery ancestors(hierarchy) function.
     */
    private static final String ANCESTORS_FUNCTION = "ancestors";

    /**
     * Name of the XQuery isOrderItemOfProductSpec(productSpec) function.
     */
    private static final String IS_ORDER_ITEM_OF_PRODUCT_SPEC_FUNCTION = "isOrderItemOfProductSpec";

    /**
     * XQuery namespace prefix
     */
    public static final String NS_PREFIX = "osmfn";

    /**
     * Namespace of java functions available in XQueries
     */
    public static final String FUNCTION_NAMESPACE = "java:" + OrchestrationXQueryFunctions.class.getName();

    /**
     * XQuery function namespace map
     */
    public static final Map<String, Object> FUNCTION_NAMESPACES = new SingletonMap(NS_PREFIX, FUNCTION_NAMESPACE);

    private static final String DEFAULT_GROUP_ID = "DEFAULT_GROUP";

    private static final String GET_GROUP_ID_BY_DATE_TIME = "getGroupIdByDateTime";

    /**
     * This class should not be instantiated.
     */
    protected OrchestrationXQueryFunctions() {
    }

    /**
     * Current order item being processed.
     */
    private static final ThreadLocal<OrderItem> THREAD_LOCAL_ORDER_ITEM = new ThreadLocal<OrderItem>();


    /**
     * All order items of the order being processed.
     */
    private static final ThreadLocal<OrderComponent> THREAD_LOCAL_ALL_ORDER_ITEMS = new ThreadLocal<OrderComponent>();

    /**
     * Current orchestration model.
     */
    private static final ThreadLocal<Model> THREAD_LOCAL_MODEL = new ThreadLocal<Model>();

    private static final ThreadLocalMap<Long, String> THREAD_LOCAL_ORDER_ITEM_GROUP = new ThreadLocalMap();
    
    /**
     * The current processing customer order.
     */
    private static final ThreadLocal<Document> THREAD_LOCAL_CUSTOMER_ORDER = new ThreadLocal<Document>();

    /**
     * Current order item being processed.
     *
     * @param orderItem current order item being processed
     */
    public static void setCurrentOrderItem(OrderItem orderItem) {
        // These are per-thread values, so each set call needs a matching clear call, otherwise the
        // value remains on a reused thread.
        THREAD_LOCAL_ORDER_ITEM.set(orderItem);
    }

    /**
     * Clear current order item
     */
    public static void clearCurrentOrderItem() {
        THREAD_LOCAL_ORDER_ITEM.remove();
    }

    /**
     * All order items of the order being processed.
     *
     * @param allOrderItems all order items of the order being processed
     */
    public static void setAllOrderItems(OrderComponent allOrderItems) {
        THREAD_LOCAL_ALL_ORDER_ITEMS.set(allOrderItems);
    }
    
    /**
     * Clear all order items
     */
    public static void clearAllOrderItems() {
        THREAD_LOCAL_ALL_ORDER_ITEMS.remove();
        // The group cache belongs to the order's item set, so it is cleared together with it to
        // keep group IDs from leaking into the next order on a pooled thread.
        THREAD_LOCAL_ORDER_ITEM_GROUP.clear();
    }

    /**
     * Set current orchestration model
     *
     * @param model current orchestration model
     */
    public static void setCurrentModel(Model model) {
        THREAD_LOCAL_MODEL.set(model);
    }

    /**
     * Reset current orchestration model
     */
    public static void clearCurrentModel() {
        THREAD_LOCAL_MODEL.remove();
    }

    /**
     * Set the processing customer order
     *
     * @param customerOrder The processing customer order
     */
    public static void setCustomerOrder(Document customerOrder) {
        THREAD_LOCAL_CUSTOMER_ORDER.set(customerOrder);
    }
    
    /**
     * Return the processing customer order
     */
    public static Document getCustomerOrder() {
        return THREAD_LOCAL_CUSTOMER_ORDER.get();
    }

    /**
     * Clear the processing customer order
     */
    public static void clearCustomerOrder() {
        THREAD_LOCAL_CUSTOMER_ORDER.remove();
    }

    /**
     * XPath function which checks if given OrderItem is of correspond to given
     * Product Spec
     *
     */
    public static boolean isOrderItemOfProductSpec(XPathContext context, Element orderItemElement, String productSpecName, String productSpecNS) {
        try {
            if (StringUtils.isBlank(productSpecName)) {
                throw new IllegalArgumentException("XPath function osmfn:" + IS_ORDER_ITEM_OF_PRODUCT_SPEC_FUNCTION + "('" + productSpecName + "') failed. Missing parameter productSpecName");
            }
            if (StringUtils.isBlank(productSpecNS)) {
                throw new IllegalArgumentException("XPath function osmfn:" + IS_ORDER_ITEM_OF_PRODUCT_SPEC_FUNCTION + "('" + productSpecNS + "') failed. Missing parameter productSpecNS");
            }
            // Only the DOM wrapper for order items carries the OrderItem, so plain elements are
            // rejected.
            if (!(orderItemElement instanceof OrderItemElement)) {
                throw new IllegalArgumentException("XPath function osmfn:" + IS_ORDER_ITEM_OF_PRODUCT_SPEC_FUNCTION + "('" + productSpecName + "') failed. Element provided in first parameter is not an OrderItem element.");
            }

            OrderItem orderItem = ((OrderItemElement) orderItemElement).getOrderItem();
            // Requires setCurrentModel on this thread; without it the lookup throws and is wrapped
            // below.
            ProductSpec productSpec = (ProductSpec) THREAD_LOCAL_MODEL.get().getEntity(new EntityKey(productSpecName, productSpecNS, ProductSpec.type));
            boolean result = THREAD_LOCAL_MODEL.get().isTypeOf(orderItem.getProductSpec(), productSpec);
            return result;
        } catch (Exception x) {
            throw new RuntimeException("XPath function osmfn:" + IS_ORDER_ITEM_OF_PRODUCT_SPEC_FUNCTION + "('"
                    + productSpecName + "') failed.", x);
        }
    }

    /**
     * XPath function which returns ancestor orderItemSpec of current/this orderItem.
     *
     * @param hierarchyName hierarchy name or null if default
     * @return ancestor order if exists
     */
    public static Collection<Node> ancestors(XPathContext context, Element startItemElement, String orderItemSpecName, String hierarchyName, String hierarchyNS) {
        String id = startItemElement.getAttribute("id");
        OrderComponent allItems = THREAD_LOCAL_ALL_ORDER_ITEMS.get();
        // The element's id attribute must hold a numeric order item ID; a missing or non-numeric
        // id makes Long.parseLong throw a NumberFormatException before the wrapped error handling
        // is reached.
        OrderItem startOrderItem = allItems.getOrderItem(Long.parseLong(id));
        return ancestors(context, startOrderItem, orderItemSpecName, hierarchyName, hierarchyNS);
    }

    /**
     * XPath function which returns ancestor orderItemSpec of current/this orderItem.
     *
     * @param hierarchyName hierarchy name or null if default
     * @return ancestor order if exists
     */
    public static Collection<Node> ancestors(XPathContext context, String orderItemSpecName, String hierarchyName, String hierarchyNS) {

        // Uses the item set by setCurrentOrderItem on this thread; if none is set, the private
        // overload reports that the hierarchy is not in scope.
        OrderItem orderItem = THREAD_LOCAL_ORDER_ITEM.get();
        return ancestors(context, orderItem, orderItemSpecName, hierarchyName, hierarchyNS);
    }

    /**
     * XPath function which returns ancestor orderItemSpec of current/this orderItem.
     *
     * @param hierarchyName hierarchy name or null if default
     * @return ancestor order if exists
     */
    private static Collection<Node> ancestors(XPathContext context, OrderItem orderItem, String orderItemSpecName, String hierarchyName, String hierarchyNS) {
        try {
            if (!StringUtils.isBlank(hierarchyName)) {
                if (orderItem == null) {
                    throw new RuntimeException("XPath function " + ANCESTORS_FUNCTION + "('" + hierarchyName + "') failed. hierarchy[" + hierarchyName + "] is not in scope");
                }
                Collection<Node> result = new ArrayList<Node>();
                OrderItem ancestor = orderItem;
                int depthCounter = 0;
                /**
                 * 1. get OrderItemSpec
                 * 2. get Hierarchy
                 * 3. use ancestor hierarchy to get elements
                 */
                OrderItemSpec orderItemSpec = (OrderItemSpec) THREAD_LOCAL_MODEL.get().getEntity(new EntityKey(orderItemSpecName, hierarchyNS, OrderItemSpec.type));
                OrderItemHierarchyType hierarchy = THREAD_LOCAL_MODEL.get().getHierarchy(orderItemSpec, hierarchyName);
                // The starting item is always the first entry of the result, followed by its
                // parents in order up the hierarchy.
                do {
                    result.add(ancestor.getOrderItemElement());
                    ancestor = ancestor.getParent(hierarchy);
                } while (++depthCounter < MAX_DEPTH && ancestor != null);
                // The counter also reaches MAX_DEPTH when a hierarchy is exactly MAX_DEPTH deep,
                // so the warning can appear without a cycle.
                if (depthCounter >= MAX_DEPTH) {
                    LOG.warn("Cannot build order item hierarchy - max hierarchy depth[" + MAX_DEPTH + "] exceeded. Possible circular hierarchy. hierarchy[" + hierarchyName + "][" + hierarchyNS + "]");
                }
                if (LOG.isDebugEnabled()) {
                    Element orderItemElement = orderItem.getOrderItemElement();
                    LOG.debug("osmfn:" + ANCESTORS_FUNCTION + "('" + hierarchyName + "') returned[\n" + XMLHelper.prettyPrintXML(orderItemElement) + "\n]");
                }
                return result;
            } else {
                throw new IllegalArgumentException("XPath function osmfn:" + ANCESTORS_FUNCTION + "('" + hierarchyName + "') failed. Missing parameter hierarchyName");
            }

        } catch (Exception x) {
            throw new RuntimeException("XPath function osmfn:" + ANCESTORS_FUNCTION + "('"
                    + hierarchyName + "') failed.", x);
        }
    }

    /**
     * XPath function with two arguments ("getGroupIdByDateTime(groupDuration)") that calls the
     * getGroupIdByDateTime function with a second arg of PT0S (zero duration)
     *
     * @param context Xpath context
     * @param groupDuration Requested delivery date window size
     */
    public static String getGroupIdByDateTime(XPathContext context, String groupDuration) {
        // PT0S means any gap between neighbouring dates is enough to start a new group once the
        // group window is exceeded.
        return getGroupIdByDateTime(context, groupDuration, "PT0S");
    }
    /**
     * XPath function with three args ("getGroupIdByDateTime(groupDuration, minSeparationDuration)") returns the group for a particular order item within the scope of all the order items
     * of the order, grouped by requested delivery date.
     *
     * @param context Xpath context
     * @param groupDuration Requested delivery date window size
     * @param minSeparationDuration Duration since the last requested delivery date, before a new group is formed.
     * @return String group id of the current order item
     */
    public static String getGroupIdByDateTime(XPathContext context, String groupDuration, String minSeparationDuration) {
        if (StringUtils.isBlank(groupDuration) || !groupDuration.startsWith("P")) {
            throw new IllegalArgumentException("XPath function osmfn:" + GET_GROUP_ID_BY_DATE_TIME + "() failed. Element provided in first parameter is not a valid Group Duration." + groupDuration);
        }
        // Only blankness of minSeparationDuration is checked here; the prefix test repeats the one
        // on groupDuration. A malformed value still fails when parsed below.
        if (StringUtils.isBlank(minSeparationDuration) || !groupDuration.startsWith("P")) {
            throw new IllegalArgumentException("XPath function osmfn:" + GET_GROUP_ID_BY_DATE_TIME + "() failed. Element provided in second parameter is not a valid Minimum Separation Duration." + minSeparationDuration);
        }
        OrderItem orderItem = THREAD_LOCAL_ORDER_ITEM.get();
        // Groups are computed for the whole order on the first call and cached per thread by order
        // item ID, so later calls on the same thread return the cached group even if they pass
        // different durations. The cache is emptied only by clearAllOrderItems.
        if (THREAD_LOCAL_ORDER_ITEM_GROUP.containsKey(orderItem.getId())) {
            return THREAD_LOCAL_ORDER_ITEM_GROUP.get(orderItem.getId());
        }
        GDuration groupGDuration, minSeparationGDuration;
        // Parse failures are logged and rethrown as an orchestration runtime exception, so the
        // XQuery caller sees the plan-generation error type.
        try {
            groupGDuration = new GDuration(groupDuration);
            minSeparationGDuration = new GDuration(minSeparationDuration);
        } catch (IllegalArgumentException iae) {
            String errorMessage = "Exception occurred while processing  duration.";
            LOG.error(errorMessage, iae);
            throw new OrchestrationPlanGeneratorRuntimeException(errorMessage, iae);
        }
        OrderComponent allOrderItems = THREAD_LOCAL_ALL_ORDER_ITEMS.get();
        List<OrderItem> sortedOrderItems = allOrderItems.getSortedOrderItems();
        Map<Long, String> orderItemGroupIds = calculateOrderItemGroupIds(sortedOrderItems, groupGDuration, minSeparationGDuration);
        THREAD_LOCAL_ORDER_ITEM_GROUP.putAll(orderItemGroupIds);
        return THREAD_LOCAL_ORDER_ITEM_GROUP.get(orderItem.getId());
    }

    /**
     * Calculates the groups for all the order items in the order.
     *
     * @param sortedOrderItems List of OrderItems sorted by RequestedDeliveryDate
     * @param groupDuration
     * @param minSeparationDuration
     * @return Map of OrderItemId, GroupId. Each OrderItemId is long and each GroupId is a String.
     */
    protected static Map<Long, String> calculateOrderItemGroupIds(List<OrderItem> sortedOrderItems, GDuration groupDuration, GDuration minSeparationDuration) {
        // Both durations are reduced to milliseconds once so the loop compares plain longs.
        final long groupDurationInMillis = DateUtil.getDurationMillis(new GDuration(groupDuration));
        final long minSepDurationMillis = DateUtil.getDurationMillis(new GDuration(minSeparationDuration));
        final Map<Long, String> orderItemGroupIds = new HashMap(sortedOrderItems.size());

        int groupIndex = 1;
        // The first dated item's requested delivery date seeds both the group start and the
        // last-seen end.
        Long groupStartTime = null;
        Long groupEndTime = null;
        for (OrderItem orderItem : sortedOrderItems) {
            if (orderItem.getRequestedDeliveryDate() != null) {
                long orderItemRDD = orderItem.getRequestedDeliveryDate().getTime();
                if (groupStartTime == null) {
                    groupStartTime = orderItemRDD;
                    groupEndTime = orderItemRDD;
                }
                long durationInMillis = orderItemRDD - groupStartTime;
                // A new group is considered only once an item falls more than groupDuration after
                // the current group's start. Example with groupDuration of one day and
                // minSeparation of PT0S: dates day 0, day 1, day 3 give Group1, Group1, Group2,
                // because day 1 is exactly one day from the start and is not greater.
                if (durationInMillis > groupDurationInMillis) {
                    // Even past the window, an item stays in the current group unless it is more
                    // than minSeparation after the previous dated item. With groupDuration of one
                    // day and minSeparation of two days, dates day 0, day 2, day 3 all land in
                    // Group1, and the group start is not moved.
                    boolean newGroup = orderItemRDD - groupEndTime > minSepDurationMillis;
                    if(newGroup){
                        groupIndex++;
                        groupStartTime = orderItemRDD;
                    }
                }
                orderItemGroupIds.put(orderItem.getId(), "Group" + groupIndex);
                // The end time tracks the last dated item, not the group start, so minSeparation
                // measures the gap between neighbouring items in sorted order.
                groupEndTime = orderItemRDD;
            } else {
                // Items without a requested delivery date share one fixed group, and they neither
                // advance the group index nor move the group end time.
                orderItemGroupIds.put(orderItem.getId(), DEFAULT_GROUP_ID);
            }
        }
        // The result is read-only so the cached group map cannot be altered through the returned
        // reference.
        return Collections.unmodifiableMap(orderItemGroupIds);
    }

    /**
     * Returns the universal name "{namespace}name", or just the name if the namespace is null.
     *
     */
    public static String universalName(XPathContext context, String name, String namespace) {
        // A null namespace yields the bare name, while an empty namespace still produces "{}name".
        return namespace == null ? name : "{" + namespace + "}" + name;
    }
}
