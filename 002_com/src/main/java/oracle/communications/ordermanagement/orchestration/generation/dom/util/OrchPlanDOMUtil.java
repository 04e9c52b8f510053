/*
 * Collects order item ids from an orchestration plan, working either on its raw DOM or on the
 * XmlBeans model. The getAllChildOrderItemIndexes overloads find an item by id inside hierarchies
 * flagged useForChildCompletionDependency, then gather that item's id and every id beneath it.
 * getPhysicalChildren finds an item in a hierarchy flagged isPhysicalHierarchy and returns only
 * the ids of its direct children. The search is done by a recursive findOrderItemReference, and
 * the collection by a recursive getAllChildren that fills a set owned by the caller. The class
 * holds no state.
 */
package oracle.communications.ordermanagement.orchestration.generation.dom.util;

import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationPlanOutputType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemHierarchyOutputType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemReferenceOutputType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.xmlbeans.XmlException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class OrchPlanDOMUtil {
    /**
     * Every DOM tag lookup below matches elements in this namespace only.
     */
    private static final String OSM_NS = "http://xmlns.oracle.com/communications/ordermanagement/model";
    private static final String ORDERITEM_HIERARCHIES = "orderItemHierarchies";
    public static final String ORDERITEM_HIERARCHY = "orderItemHierarchy";
    private static final String USEFOR_CHILD_COMPLETION_DEPENDENCY_ATTR = "useForChildCompletionDependency";
    private static final String ID_ATTR = "id";
    private static final String ORDERITEM = "orderItem";
	private static final String IS_PHYSICAL_HIERARCHY_ATTR = "isPhysicalHierarchy";

	private OrchPlanDOMUtil() {
		// no-op
	}

	/**
	 * Accepts a document, a fragment or the plan element itself. The result holds the predecessor
	 * id plus the ids of every element nested under each matching reference, in HashSet order.
	 * Example: a hierarchy item 5 that contains 7, which contains 9, with predecessor 7, gives 7
	 * and 9; an id found nowhere gives just that id.
	 */
	public static List<Long> getAllChildOrderItemIndexes(final Node orchPlanNode, final long predecessorOrderItemId) throws XmlException {
		Set<Long> allChildOrderItemIds = new HashSet<Long>();
		allChildOrderItemIds.add(Long.valueOf(predecessorOrderItemId));
		Element orchPlanElement = null;

		// For both document and fragment nodes the plan element is taken from getFirstChild,
		// because the document case falls through; any other node type leaves it null here.
		switch (orchPlanNode.getNodeType()) {
		case Node.DOCUMENT_NODE:
			orchPlanElement = ((Document) orchPlanNode).getDocumentElement();
		case Node.DOCUMENT_FRAGMENT_NODE:
			// In some cases orchPlanNode getting the value of orchestrationPlan element
			// So, it doesn't cause side affects if we keep this fall through execution.
			orchPlanElement = (Element) orchPlanNode.getFirstChild();
			break;
		// do nothing in default case
		}

		// Any other node, such as the plan element passed in directly, is used as the root.
		if (orchPlanElement == null) {
			orchPlanElement = (Element) orchPlanNode;
		}

		// getElementsByTagNameNS searches all descendants, not only direct children.
		NodeList orderItemHierarchiesNodes = orchPlanElement.getElementsByTagNameNS(OSM_NS, ORDERITEM_HIERARCHIES);

		for (int i = 0; i<orderItemHierarchiesNodes.getLength(); i++) {
			Node orderItemHierarchiesNode = orderItemHierarchiesNodes.item(i);
			if (orderItemHierarchiesNode.getNodeType() != Node.ELEMENT_NODE) {
				continue; // We just want the elements.
			}
			Element orderItemHierarchiesElement = (Element) orderItemHierarchiesNode;
			NodeList orderItemHiearchyNodes = orderItemHierarchiesElement.getElementsByTagNameNS(OSM_NS, ORDERITEM_HIERARCHY);
			for (int j = 0; j<orderItemHiearchyNodes.getLength(); j++) {
				Node orderItemHiearchyNode = orderItemHiearchyNodes.item(j);
				if (orderItemHiearchyNode.getNodeType() != Node.ELEMENT_NODE) {
					continue; // We just want the elements.
				}
				Element orderItemHiearchyElement = (Element) orderItemHiearchyNode;
				String useForChildCompletionDependency = orderItemHiearchyElement.getAttribute(USEFOR_CHILD_COMPLETION_DEPENDENCY_ATTR);
				// Boolean.valueOf gives true only for the text true, in any case, so a missing
				// attribute skips the hierarchy.
				if (Boolean.valueOf(useForChildCompletionDependency)) {
					// lets look for the order item reference we are looking for and get all children
					NodeList orderItemNodes = orderItemHiearchyElement.getElementsByTagNameNS(OSM_NS, ORDERITEM);
					for (int k = 0; k<orderItemNodes.getLength(); k++) {
						Node orderItemNode = orderItemNodes.item(k);
						// The orderItem list also holds nested items, so one match can be reached
						// from several ancestors; the set keeps each id once.
						Node found = findOrderItemReference(orderItemNode, predecessorOrderItemId);
						if (found != null) {
							getAllChildren(found, allChildOrderItemIds);
						}
					}
				}
			}
		}
		if (allChildOrderItemIds.size() > 0) {
			List<Long> allPredecessorOrderItemIdList = new ArrayList<Long>();
			allPredecessorOrderItemIdList.addAll(allChildOrderItemIds);
			return allPredecessorOrderItemIdList;
		} else {
			return Collections.emptyList();
		}
	}
	/**
	 * Gives the same result as the DOM overload, read through the XmlBeans accessors; ids from
	 * several flagged hierarchies are merged by the set.
	 */
	public static List<Long> getAllChildOrderItemIndexes(final OrchestrationPlanOutputType orchPlan, final long predecessorOrderItemId) throws XmlException {
		Set<Long> allChildOrderItemIds = new HashSet<Long>();
		allChildOrderItemIds.add(Long.valueOf(predecessorOrderItemId));
		// Each top-level item's own id is compared here, because findOrderItemReference on
		// this type never compares the root's own id and searches only its children.
		for (OrderItemHierarchyOutputType orderItemHierarchy : orchPlan.getOrderItemHierarchies().getOrderItemHierarchyArray()) {
			// check to see if the attribute useForChildCompletionDependency is true
			if (orderItemHierarchy.getUseForChildCompletionDependency()) {
				//get the specific branch that contains the order item reference with the id
				for (OrderItemReferenceOutputType orderItem : orderItemHierarchy.getOrderItemArray()) {
					// lets look for the order item reference we are looking for
					OrderItemReferenceOutputType found = orderItem.getId().longValue() == predecessorOrderItemId
							? orderItem : findOrderItemReference(orderItem, predecessorOrderItemId);
					if (found != null) {
						getAllChildren(found, allChildOrderItemIds);
					}
				}
			}
		}
		if (allChildOrderItemIds.size() > 0) {
			List<Long> allPredecessorOrderItemIdList = new ArrayList<Long>();
			allPredecessorOrderItemIdList.addAll(allChildOrderItemIds);
			return allPredecessorOrderItemIdList;
		} else {
			return Collections.emptyList();
		}
	}
	/**
	 * Searches depth-first in document order: checks the node's own id attribute first, then each
	 * child, and returns the first match. Non-element nodes, such as whitespace text, yield null.
	 * Every element visited must hold a numeric id, since Long.valueOf parses it.
	 */
	private static Node findOrderItemReference(final Node root, final long orderItemId) {
		if (root.getNodeType() != Node.ELEMENT_NODE) {
			return null;
		}
		Element rootE = (Element) root;
		String rootId = rootE.getAttribute(ID_ATTR);
		if (Long.valueOf(rootId).longValue() == orderItemId) {
			return root;
		}

		NodeList childs = rootE.getChildNodes();
		for (int i = 0; i<childs.getLength(); i++) {
			Node child = childs.item(i);
			Node foundFromChild = findOrderItemReference(child, orderItemId);
			if (foundFromChild != null) {
				return foundFromChild;
			}
		}
		// if the OrderItem were not found after recursing the DOM tree, return null.
		return null;
	}

	/**
	 * Adds the id of this node and of every element below it, whatever its tag, into the caller's
	 * set; the null checks turn a bad call into a no-op.
	 */
	private static void getAllChildren(final Node root, final Set<Long> set) {
		if (root == null || set == null || root.getNodeType() != Node.ELEMENT_NODE) {
			return;
		}
		Element rootE = (Element) root;
		String id = rootE.getAttribute(ID_ATTR);
		set.add(Long.valueOf(id));
		NodeList childs = rootE.getChildNodes();
		for (int i = 0; i<childs.getLength(); i++) {
			Node child = childs.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE){
				getAllChildren(child, set);
			}
		}
	}

	/**
	 * Searches depth-first over the nested orderItem arrays and returns the first match in array
	 * order, or null.
	 */
	private static OrderItemReferenceOutputType findOrderItemReference(final OrderItemReferenceOutputType root, final long orderItemId) {
		for (OrderItemReferenceOutputType orderItemReference : root.getOrderItemArray()) {
			if (orderItemReference.getId().longValue() == orderItemId) {
				return orderItemReference;
			}
			OrderItemReferenceOutputType found = findOrderItemReference(orderItemReference, orderItemId);
			if (found != null) {
				return found;
			}
		}
		// if the OrderItem were not found after recursing the OrchestrationPlan, return null.
		return null;
	}

	/**
	 * Adds the root's id, and recursively every nested item's id, into the given set and returns
	 * that same set.
	 */
	private static Set<Long> getAllChildren(final OrderItemReferenceOutputType root, final Set<Long> set) {
		set.add(root.getId().longValue());
		for (OrderItemReferenceOutputType orderItemReference : root.getOrderItemArray()) {
			set.addAll(getAllChildren(orderItemReference, set));
		}
		return set;
	}

	/**
	 * Stops at the first match across hierarchies flagged isPhysicalHierarchy and returns only
	 * that item's direct children's ids, in document order. Each child of the hierarchies node is
	 * read through its attributes, so each is expected to be an element that carries that
	 * attribute.
	 */
	public static List<Long> getPhysicalChildren(final OrchestrationPlanOutputType plan, final long orderItemId) {
		Node foundOrderItemNode = null;
		for (int i = 0; i < plan.getOrderItemHierarchies().getDomNode().getChildNodes().getLength(); i++) {
			Node hierarchyNode = plan.getOrderItemHierarchies().getDomNode().getChildNodes().item(i);
			String isPhysicalHierarchy = hierarchyNode.getAttributes().getNamedItem(IS_PHYSICAL_HIERARCHY_ATTR).getNodeValue();
			if (Boolean.valueOf(isPhysicalHierarchy)) {
				for (int j = 0; j < hierarchyNode.getChildNodes().getLength(); j++) {
					Node orderItemNode = hierarchyNode.getChildNodes().item(j);
					foundOrderItemNode = findOrderItemReference(orderItemNode, orderItemId);
					if (foundOrderItemNode != null) {
						break;
					}
				}
			}
			if (foundOrderItemNode != null) {
				break;
			}
		}
		// An item that is not found, or is found with no child nodes, gives an empty immutable
		// list.
		if (foundOrderItemNode == null || foundOrderItemNode.getChildNodes().getLength() == 0) {
			return Collections.emptyList();
		}
		//Walk through children
		List<Long> childOrderItemList = new ArrayList<Long>(foundOrderItemNode.getChildNodes().getLength());
		for (int i = 0; i < foundOrderItemNode.getChildNodes().getLength(); i++) {
			Node childNode = foundOrderItemNode.getChildNodes().item(i);
			// Each child node is read as an element with an id attribute; grandchildren are not
			// included.
			String id = childNode.getAttributes().getNamedItem(ID_ATTR).getNodeValue();
			childOrderItemList.add(Long.valueOf(id));
		}
		return childOrderItemList;
	}
}
