package oracle.communications.ordermanagement.orchestration.transformation;

import com.oracle.xmlns.communications.ordermanagement.model.RelationshipSpecRefType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.expr.XPathContext;

import oracle.communications.ordermanagement.orchestration.transformation.sequence.TransformationContextImpl;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 *
 * Custom functions to access the order transformation from within XQuery rules.
 *
 */
public final class XQueryFunctions {
    /**
     * The XQueryFunctions namespace prefix.
     */
    public static final String NS_PREFIX = "otmfn";

    /**
     * The namespace of the XQueryFunctions library.
     */
    public static final String FUNCTION_NAMESPACE = "java:" + XQueryFunctions.class.getName();

    /**
     * Map used to register XQuery namespace prefixes and bind them with their respective function libraries.
     */
    public static final Map<String, Object> FUNCTION_NAMESPACES;

    static {
        // Prefix-to-library bindings for XQuery rules; the map is wrapped unmodifiable, so callers
        // cannot add prefixes at run time.
        Map<String, Object> namespaces = new HashMap<String, Object>();
        namespaces.put(NS_PREFIX, FUNCTION_NAMESPACE);
        namespaces.put("osmfn", "java:oracle.communications.ordermanagement.orchestration.generation.OrchestrationXQueryFunctions");

        FUNCTION_NAMESPACES = Collections.unmodifiableMap(namespaces);
    }

    /**
     * Private constructor
     */
    private XQueryFunctions() {
    }

    /**
     * Provides all ancestor order items from a hierarchy.
     * @param context The Saxon context within the query is running
     * @param contextOrderItem The context order item
     * @param hierarchyName The hierarchy
     * @return All the ancestors order items of the context order item within the hierarchy
     */
    public static Collection<Node> ancestors(XPathContext context, Node contextOrderItem, String hierarchyName) throws TransformationException {
        // A node that does not resolve to an order item in the current context yields an empty
        // result rather than an error.
        OrderItem contextItem = getOrderItem(contextOrderItem);
        if (contextItem == null) {
            return Collections.emptyList();
        }
        // All navigation functions read the context bound to the current factory instance, so they
        // only work while a transformation is running.
        List<? extends OrderItem> ancestors = getContext().getAncestors(contextItem, hierarchyName);
        return orderItemsToNodes(ancestors);
    }

    /**
     * Provides all sibling order items from a hierarchy.
     * @param context The Saxon context within the query is running
     * @param contextOrderItem The context order item
     * @param hierarchyName The hierarchy
     * @return All the siblings order items of the context order item within the hierarchy
     */
    public static Collection<Node> siblings(XPathContext context, Node contextOrderItem, String hierarchyName) throws TransformationException {
        OrderItem contextItem = getOrderItem(contextOrderItem);
        if (contextItem == null) {
            return Collections.emptyList();
        }
        List<? extends OrderItem> siblings = getContext().getSiblings(contextItem, hierarchyName);
        return orderItemsToNodes(siblings);
    }

    /**
     * Provides all descendant order items from a hierarchy.
     * @param context The Saxon context within the query is running
     * @param contextOrderItem The context order item
     * @param hierarchyName The hierarchy
     * @return All the descendant order items of the context order item within the hierarchy
     */
    public static Collection<Node> descendants(XPathContext context, Node contextOrderItem, String hierarchyName) throws TransformationException {
        OrderItem contextItem = getOrderItem(contextOrderItem);
        if (contextItem == null) {
            return Collections.emptyList();
        }
        List<? extends OrderItem> descendants = getContext().getDescendants(contextItem, hierarchyName);

        return orderItemsToNodes(descendants);
    }

    /**
     * Returns all the source order items
     * @return All the source order items
     */
    public static Collection<Node> sourceOrderItems(XPathContext context) {
        // Unlike the hierarchy functions, this has no argument to resolve and returns every source
        // item.
        return orderItemsToNodes(getContext().getSourceOrderItems());
    }

    /**
     * Returns the context order items of the current transformation context
     * @param context The saxon context
     * @return The context order items
     */
    public static Collection<Node> contextOrderItems(XPathContext context) throws TransformationException {
        return orderItemsToNodes(getContext().getContextOrderItems());
    }

    /**
     * Returns all the transformed order items
     * @return All the transformed order items
     */
    public static Collection<Node> transformedOrderItems(XPathContext context) {
        return orderItemsToNodes(getContext().getTransformedOrderitems());
    }

    /**
     * Returns the transformed order items of a input order item
     * @return The transformed order items of a input order item
     */
    public static Collection<Node> transformedOrderItems(XPathContext context, Node contextItem) {
        // An unresolved node yields an empty collection, never null, so XQuery sees an empty
        // sequence.
        OrderItem sourceItem = getOrderItem(contextItem);
        Collection<Node> result;
        if (sourceItem == null) {
            result = Collections.emptyList();
        }
        else {
            result = orderItemsToNodes(getContext().getTransformedOrderitems(sourceItem));
        }
        return result;
    }

    /**
     * Returns the transformed order items of a input order item and relationship name
     * @return The transformed order items of a input order item and relationship name
     */
    public static Collection<Node> transformedOrderItems(XPathContext context, Node orderItem, String refname) {
        RelationshipSpecRefType refItem = RelationshipSpecRefType.Factory.newInstance();
        // refname is a universal name; element 0 of the split is used as the name and element 1 as
        // the namespace.
        String[] params = OrderItems.splitUniversalName(refname);
        refItem.setName(params[0]);
        refItem.setNamespace(params[1]);
        // The relationship reference is built before the item is resolved, so a malformed refname
        // fails even when the node is unknown.
        OrderItem contextItem = getOrderItem(orderItem);
        Collection<Node> result;
        if (contextItem == null) {
            result = Collections.emptyList();
        }
        else {
            result = orderItemsToNodes(getContext().getTransformedOrderitems(contextItem, refItem));
        }
        return result;
    }

    /**
     * Returns the view data element from the current context or null if it is not defined
     * @return The view data element from the current context or null if it is not defined
     */
    public static Element viewData(XPathContext context) {
        // Returns the element passed to OrderTransformationManager.transform, or null when none
        // was given.
        return getContext().getViewData();
    }

    /**
     * Sets a variable in the current context
     * @param varName The name of the variable
     * @param varValue The value of the variable
     */
    public static void setContextVariable(XPathContext context, String varName, Object varValue) {
        // Variables are stored on the solution transformation context, so a value set in one rule
        // is visible to later rules on that same context.
        getContext().getSolutionTransformationContext().setContextVariable(varName, varValue);
    }

    /**
     * Return a context variable or null if it does not exist
     * @param varName The name of the variable
     * @return A context variable or null if it does not exist
     */
    public static Object getContextVariable(XPathContext context, String varName) {
        return getContext().getSolutionTransformationContext().getContextVariable(varName);
    }

    /**
     * Returns the current transformation context
     * @return The current transformation context
     */
    private static TransformationContextImpl getContext() {
        // The context comes from OrderTransformationFactory.instance(), not from the Saxon
        // XPathContext argument, which these functions ignore.
        return OrderTransformationFactory.instance().getTransformationContext();
    }

    /**
     * Returns the order item associated with a node
     * @param contextNode The node whose order item needs to be resolved
     * @return The order item associated to the contextNode or null if it cannot be resolved
     */
    private static OrderItem getOrderItem(Node contextNode) {
        return getContext().getOrderItemFromNode(contextNode);
    }

    /**
     * Convert the order items into nodes
     * @param items The order item to convert into nodes
     * @return A collection of nodes associated to each input order item
     */
    private static Collection<Node> orderItemsToNodes(Collection<? extends OrderItem> items) {
        // The result is a new list in the input's iteration order, one element per item; an empty
        // input gives an empty list.
        Collection<Node> result = new ArrayList<Node>();

        for (OrderItem item : items) {
            result.add(item.getElement());
        }

        return result;
    }

}
