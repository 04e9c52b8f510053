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
 * XQuery functions that can be called by the order item property tree
 * transformations.
 */
public final class XQueryFunctions
{

	/** The namespace prefix for the XQuery functions. */
	public static final String NS_PREFIX = "otmfn";

	/** The java namespace for the XQuery functions. */
	public static final String FUNCTION_NAMESPACE = "java:"
			+ XQueryFunctions.class.getName();

	/** The map with XQuery function namespaces, for use with Saxon. */
	public static final Map<String, Object> FUNCTION_NAMESPACES;

	/**
	 * Built once at class load. Saxon resolves each function prefix in an XQuery through this map.
	 */
	static
	{
		Map<String, Object> namespaces = new HashMap<String, Object>();
		// "otmfn" maps to this class, so otmfn:ancestors(...) in an XQuery calls the static method
		// here. Saxon supplies the leading XPathContext argument; the XQuery caller does not pass
		// it.
		namespaces.put(NS_PREFIX, FUNCTION_NAMESPACE);
		namespaces.put("osmfn", "java:oracle.communications.ordermanagement.orchestration.generation.OrchestrationXQueryFunctions");
		// Wrapped unmodifiable because the map is a public shared constant; only this block holds
		// the backing HashMap.
		FUNCTION_NAMESPACES = Collections.unmodifiableMap(namespaces);
	}

	/**
	 * Private constuctor so we cannot instantiate this class.
	 */
	private XQueryFunctions()
	{
	}

	/**
	 * Finds all ancestor order items in the same orchestration plan for the
	 * same order as the passed in order item, that are connected over the
	 * specified hierarchy and returns them as a collection.
	 * 
	 * @param context
	 *            The XPath context.
	 * @param sourceOrderItem
	 *            The order item of which ancestor order items must be found.
	 * @param hierarchyName
	 *            The NCName of the hierarchy through which the ancestor order
	 *            items are connected.
	 * @return A collection of ancestor XML order items.
	 * @throws TransformationException
	 */
	public static Collection<Node> ancestors(XPathContext context,
			Node sourceOrderItem, String hierarchyName)
			throws TransformationException
	{
		// A node that maps to no order item yields an empty sequence for the XQuery instead of an
		// error.
		OrderItem orderItem = getOrderItem(sourceOrderItem);
		if (orderItem == null)
			return Collections.emptyList();

		// hierarchyName is handed on unchanged as the NCName of the hierarchy.
		List<? extends OrderItem> orderItems = getContext().getAncestors(
				orderItem, hierarchyName);
		return orderItemsToNodes(orderItems);
	}

	/**
	 * Finds all sibling order items in the same orchestration plan for the same
	 * order as the passed in order item and returns them as a collection.
	 * 
	 * @param context
	 *            The XPath context.
	 * @param sourceOrderItem
	 *            The order item of which sibling order items must be found.
	 * @param hierarchyName
	 *            The NCName of the hierarchy through which the sibling order
	 *            items are connected.
	 * @return A collection of sibling XML order items.
	 * @throws TransformationException
	 */
	public static Collection<Node> siblings(XPathContext context,
			Node sourceOrderItem, String hierarchyName)
			throws TransformationException
	{
		OrderItem orderItem = getOrderItem(sourceOrderItem);
		if (orderItem == null)
			return Collections.emptyList();

		List<? extends OrderItem> orderItems = getContext().getSiblings(
				orderItem, hierarchyName);
		return orderItemsToNodes(orderItems);
	}

	/**
	 * Finds all descendant order items in the same orchestration plan for the
	 * same order as the passed in order item, that are connected over the
	 * specified hierarchy and returns them as a collection.
	 * 
	 * @param context
	 *            The XPath context.
	 * @param sourceOrderItem
	 *            The order item of which descendant order items must be found.
	 * @param hierarchyName
	 *            The NCName of the hierarchy through which the descendant order
	 *            items are connected.
	 * @return A collection of descendant XML order items.
	 * @throws TransformationException
	 */
	public static Collection<Node> descendants(XPathContext context,
			Node sourceOrderItem, String hierarchyName)
			throws TransformationException
	{
		OrderItem orderItem = getOrderItem(sourceOrderItem);
		if (orderItem == null)
			return Collections.emptyList();

		List<? extends OrderItem> orderItems = getContext().getDescendants(
				orderItem, hierarchyName);
		return orderItemsToNodes(orderItems);
	}

	/**
	 * Gets all source order items from the source order.
	 * 
	 * @param context
	 *            The XPath context.
	 * @return A collection of source order items.
	 */
	public static Collection<Node> sourceOrderItems(XPathContext context)
	{
		return orderItemsToNodes(getContext().getSourceOrderItems());
	}

	/**
	 * Returns the context order items of the currently mapped target order
	 * item.
	 * 
	 * @param context
	 *            The XPath context.
	 * @return A collection of context order items.
	 * @throws TransformationException
	 */
	public static Collection<Node> contextOrderItems(XPathContext context)
			throws TransformationException
	{
		return orderItemsToNodes(getContext().getContextOrderItems());
	}

	/**
	 * Returns all order items that have been mapped from the source order so
	 * far.
	 * 
	 * @param context
	 *            The XPath context.
	 * @return A collection of order items.
	 */
	public static Collection<Node> transformedOrderItems(XPathContext context)
	{
		return orderItemsToNodes(getContext().getTransformedOrderitems());
	}

	/**
	 * Returns all order items that have been mapped from the passed in source
	 * order items.
	 * 
	 * @param context
	 *            The XPath context.
	 * @param sourceOrderItem
	 *            The source order item for which mapped order itmes are
	 *            returned.
	 * @return A collection of order items.
	 */
	public static Collection<Node> transformedOrderItems(XPathContext context,
			Node sourceOrderItem)
	{
		// Same empty-sequence rule as ancestors when the node is not an order item.
		OrderItem orderItem = getOrderItem(sourceOrderItem);
		if (orderItem == null)
			return Collections.emptyList();

		// The raw cast only gets past the generic signature of orderItemsToNodes. Every element
		// must still be an OrderItem, or the loop there throws ClassCastException.
		return orderItemsToNodes((Collection) getContext().getTransformedOrderitems(
				orderItem));
	}

	/**
	 * Returns all order items that have been mapped from the passed in source
	 * order items through the specified relationship.
	 * 
	 * @param context
	 *            The XPath context.
	 * @param sourceOrderItem
	 *            The source order item for which mapped order itmes are
	 *            returned.
	 * @param relationshipName
	 *            The QName of the target order item relationship name.
	 * @return A collection of order items.
	 */
	public static Collection<Node> transformedOrderItems(XPathContext context,
			Node sourceOrderItem, String relationshipName)
	{
		// The ref is built before the order item check, so relationshipName is parsed even when
		// the result will be empty.
		RelationshipSpecRefType ref = RelationshipSpecRefType.Factory
				.newInstance();
		// split[0] is used as the name and split[1] as the namespace of the relationship QName.
		String[] split = OrderItems.splitUniversalName(relationshipName);
		ref.setName(split[0]);
		ref.setNamespace(split[1]);

		OrderItem orderItem = getOrderItem(sourceOrderItem);
		if (orderItem == null)
			return Collections.emptyList();

		return orderItemsToNodes(getContext().getTransformedOrderitems(
				orderItem, ref));
	}

	/**
	 * Returns the view data of the source order, or null if there is no view
	 * data.
	 * 
	 * @param context
	 *            The XPath context.
	 * @return The viewdata of the source order or null if there is no
	 *         viewdata.
	 */
	public static Element viewData(XPathContext context)
	{
		// Null is passed back as is when the source order has no view data.
		return getContext().getViewData();
	}

	/**
	 * Sets a context variable on the solution transformation context.
	 * 
	 * @param context
	 *            The XPath context.
	 * @param name
	 *            The name of the context variable.
	 * @param value
	 *            The value of the context variable.
	 * @see #getContextVariable(XPathContext, String)
	 */
	public static void setContextVariable(XPathContext context, String name,
			Object value)
	{
		// Stored on the solution transformation context, not on this one. A value set from one
		// XQuery can be read with getContextVariable from another while the same context is
		// current.
		getContext().getSolutionTransformationContext().setContextVariable(
				name, value);
	}

	/**
	 * Gets the current value of a context variable.
	 * 
	 * @param context
	 *            The XPath context.
	 * @param name
	 *            The context variable name for which to return the value.
	 * @return The value for the context variable or null if not set.
	 * @see #setContextVariable(XPathContext, String, Object)
	 */
	public static Object getContextVariable(XPathContext context, String name)
	{
		return getContext().getSolutionTransformationContext()
				.getContextVariable(name);
	}

	/**
	 * Gets the current Transformation context.
	 * 
	 * @return The current Transformation context.
	 */
	private static TransformationContextImpl getContext()
	{
		// Looked up on every call, so these functions act on whichever transformation context the
		// factory holds when the XQuery runs.
		return OrderTransformationFactory.instance().getTransformationContext();
	}

	/**
	 * Returns the wrapped order item of a node. This node must be a wrapped
	 * order item node, as used in the transformation mapper.
	 * 
	 * @param node
	 *            The XML node for which to return the order item.
	 * @return The wrapped order item from the node.
	 */
	private static OrderItem getOrderItem(Node node)
	{
		// Only wrapped order item nodes, as produced by orderItemsToNodes, resolve to an order
		// item.
		return getContext().getOrderItemFromNode(node);
	}

	/**
	 * Creates a collection of XML nodes from a collection of order items.
	 * 
	 * @param orderItems
	 *            The collection of order items from which XML nodes must be
	 *            returned.
	 * @return A collection of XML wrapped order item nodes.
	 */
	private static Collection<Node> orderItemsToNodes(
			Collection<? extends OrderItem> orderItems)
	{
		// A new list on every call, so callers may change the result without touching context
		// state.
		Collection<Node> result = new ArrayList<Node>();
		// Input order and duplicates are kept; orderItems itself must not be null.
		for (OrderItem item : orderItems)
			result.add(item.getElement());
		return result;
	}

}
