package oracle.communications.ordermanagement.orchestration.transformation;

import com.oracle.xmlns.communications.ordermanagement.model.EntityReferenceType;
import com.oracle.xmlns.communications.ordermanagement.model.EntityType;
import com.oracle.xmlns.communications.ordermanagement.model.MappingPropertyRefType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;

import oracle.communications.ordermanagement.orchestration.transformation.model.OrderTransformationModel;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A collection of {@link OrderItem} instances. Provides convenience utilities around the collection as a whole and as an
 * XML document.
 *
 */
public class OrderItems {

  /**
   * Logger shared by every instance; the hierarchy dumps and the warnings for unmatched selector
   * results go here at error, debug or warn level.
   */
  private static final Log LOG = LogFactory.getLog(OrderItems.class);


  /**
   * The XML element in the Document produced by {@link #getOrderItemElementsContainer()} for each order item element.
   */
  public static final String ORDER_ITEM_ELEMENT_NAME = "orderItem";

  /**
   * Keyed by id so that lookups are constant time. The constructor keeps ids unique, so one key
   * never maps to two items.
   */
  private final Map<Long, OrderItem> orderItemsById = new HashMap<Long, OrderItem>();

  /**
   * Keeps the caller's iteration order. This order drives the document built from the items and
   * the root scan in the hierarchy dump.
   */
  private final List<OrderItem> orderItemsAsList = new ArrayList<OrderItem>();

  private final Element orderItemsElement;

  /**
   * Maps each copied DOM node back to its order item. Lookups go by node identity, so only nodes
   * taken from this instance's own container will match.
   */
  private final Map<Node, OrderItem> orderItemsByNode = new HashMap<Node, OrderItem>();


  /**
   * Rejects a duplicate id at the first repeat, before the container document is built. An empty
   * collection is allowed and gives an empty container.
   */
  public OrderItems(final Collection<? extends OrderItem> orderItems) {
    for (OrderItem orderItem : orderItems) {
      final OrderItem existing = orderItemsById.put(orderItem.getId(), orderItem);
      if (existing != null) {
        throw new IllegalArgumentException("Duplicate order item ids " + toString(existing) + " and " + toString(orderItem));
      }
      orderItemsAsList.add(orderItem);
    }

    // Built after all ids are checked, so the document never holds a copy of an item that was
    // rejected.
    orderItemsElement = buildOrderItemsDocument(orderItemsAsList);
  }


  /**
   * Obtain the ancestor hierarchy of the supplied order item as a list starting from the top-most ancestor (if
   * any) and ending with the direct parent of the
   * order item.
   *
   * @param hierarchyName
   *          the name of the order item hierarchy to navigate; does not appear in but is included in error
   *          messages
   * @param orderItem
   *          the order item to start from
   *
   * @return list of order items as described above, never null
   *
   * @throws TransformationException
   *           if the same ancestor is reached more than once
   */
  public List<OrderItem> getAncestors(final String hierarchyName, final OrderItem orderItem)
    throws TransformationException {
    // The set both detects a parent chain that loops back on itself and records the order in which
    // ancestors are met, nearest first.
    final LinkedHashSet<OrderItem> ancestorsInReverseOrder = new LinkedHashSet<OrderItem>();
    OrderItem ancestor = orderItem;
    // Each step climbs one parent. The walk stops at a null parent, or throws when an ancestor
    // repeats, so a cycle cannot loop forever.
    while ((ancestor = ancestor.getParentOrderItem(hierarchyName)) != null) {
      if (!ancestorsInReverseOrder.add(ancestor)) {
        logHierarchyError(hierarchyName, ancestor);

        throw new TransformationException("Invalid hierarchy. Order Item " + toString(orderItem) +
            " appears more than once");
      }
    }

    final List<OrderItem> result = new ArrayList<OrderItem>(ancestorsInReverseOrder);
    // Reverses nearest-first into top-most-first. For example, a chain of parent P and grandparent
    // G yields [G, P].
    Collections.reverse(result);

    return result;
  }


  /**
   * Obtain the list of direct siblings of the supplied order item.
   * <p>
   * The order of items in the result list is not defined.
   *
   * @param hierarchyName
   *          the name of the order item hierarchy that defines the sibling relationship; does not appear in
   *          but is included in error messages
   * @param orderItem
   *          the order item to start from; this is not included in the result
   *
   * @return order items as described above, never null, may be empty to indicate no siblings
   *
   * @throws TransformationException
   *           if the same child appears more than once under the parent
   */
  public List<OrderItem> getSiblings(final String hierarchyName, final OrderItem orderItem)
    throws TransformationException {
    final OrderItem parent = orderItem.getParentOrderItem(hierarchyName);
    List<OrderItem> result = Collections.emptyList();
    if (parent != null) {
      final List<? extends OrderItem> mightBeJustSelf = parent.getChildOrderItems(hierarchyName);
      // A parent with one child has only the supplied item as that child, so the result stays
      // empty.
      if (mightBeJustSelf.size() > 1) {
        // coding error might cause the same order item to appear more than once
        final LinkedHashSet<OrderItem> siblings = new LinkedHashSet<OrderItem>(mightBeJustSelf);
        // This removes the supplied item once. For it to count as removed, that item must appear
        // among the parent's children.
        siblings.remove(orderItem);

        // The set drops repeats, and one entry is removed for the item itself. For example, 4
        // children where one is listed twice give 3 distinct, then 2 after the removal, against
        // the 3 expected, so this throws.
        if (siblings.size() != mightBeJustSelf.size() - 1) {
          logHierarchyError(hierarchyName, parent);

          throw new TransformationException("Invalid hierarchy. Same child appears more than once under " +
              toString(parent));
        }

        result = new ArrayList<OrderItem>(siblings);
      }
    }

    return result;
  }


  /**
   * Obtain the list of descendants of the supplied order item, omitting the supplied order item itself.
   * <p>
   * The order of items in the result list is not defined.
   *
   * @param hierarchyName
   *          the name of the order item hierarchy to navigate; does not appear in but is included in error
   *          messages
   * @param orderItem
   *          the order item to start from; this is not included in the result
   *
   * @return order items as described above, never null
   *
   * @throws TransformationException
   *           if an order item appears more than once among the descendants
   */
  public List<OrderItem> getDescendants(final String hierarchyName, final OrderItem orderItem)
    throws TransformationException {
    // A LinkedHashSet keeps discovery order and also catches a repeated descendant, which stops
    // infinite recursion on cyclic hierarchies.
    final Set<OrderItem> descendants = new LinkedHashSet<OrderItem>(); // maintain order for debugging purposes
    getDescendants(orderItem, hierarchyName, descendants);

    return new ArrayList<OrderItem>(descendants);
  }


  private void getDescendants(final OrderItem parent, final String hierarchyName, final Set<OrderItem> result)
    throws TransformationException {
    for (OrderItem child : parent.getChildOrderItems(hierarchyName)) {
      // Each child is added before its subtree is walked, so a cycle back to an item already seen
      // throws instead of recursing without end.
      if (!result.add(child)) {
        logHierarchyError(hierarchyName, parent);

        throw new TransformationException("Invalid hierarchy. Order Item " + toString(child) +
            " appears more than once as descendant of " + toString(parent));
      }
      getDescendants(child, hierarchyName, result);
    }
  }


  /**
   * De-structure the supplied attribute name, returning just the property name and discarding any path.
   *
   * @param attributeName
   *          attribute name, possibly with trailing path segments
   *
   * @return the part of the name before the first path separator, or the whole name if there is none
   */
  public static String getPropertyName(final String attributeName) {
    // Splits at the first slash. For example, "a/b/c" gives "a".
    final int split = attributeName.indexOf('/');

    return (split == -1) ? attributeName : attributeName.substring(0, split);
  }


  /**
   * Does the supplied attribute name incorporate a path in the name string.
   *
   * @param attributeName
   *          attribute name
   * @return true if the attribute name supplied has trailing path segments
   */
  public static boolean isStructured(final String attributeName) {
    return attributeName.indexOf('/') != -1;
  }


  /**
   * De-structure the supplied attribute name, returning the path (xpath) elements of the attribute name.
   *
   * @param attributeName
   *          qualified or unqualified name
   *
   * @return path, adhering to XPath standards and beginning with the path separator; if no path is present the empty string is returned (and never null)
   */
  public static String getAttributePath(final String attributeName) {
    final int split = attributeName.indexOf('/');

    // The path keeps its leading slash. For example, "a/b/c" gives "/b/c", and "a" gives "".
    return (split == -1) ? "" : attributeName.substring(split);
  }


  /**
   * Calculate the name of the attribute being mapped from the mapping rule and the order item providing its values.
   * <code>getStringValue()</code> retrieves the attribute name as defined, including any qualifying prefix or namespace.
   * If the attribute name is not defined, the dynamic parameters property of the order item specification is used.
   *
   * @param orderItem
   *          order item whose definition provides the dynamic parameter name
   * @param ref
   *          mapping rule property reference
   *
   * @return attribute name as described above, null if the reference is null
   *
   * @throws TransformationException
   *           if the attribute cannot be determined from the reference and order item
   */
  public static String getAttributeName(final OrderItem orderItem, final MappingPropertyRefType ref)
    throws TransformationException {
    if (ref == null) {
      return null;
    } else {
      String result = ref.getStringValue();
      // A null or empty name falls back to the dynamic parameters property configured for this
      // item's specification. This needs a factory bound to the current thread.
      if (result == null || result.isEmpty()) {
        result = OrderTransformationFactory.instance().getModel()
          .getSpecialOrderItemProperty(OrderTransformationModel.SpecialOrderItemProperty.DYNAMIC,
              orderItem.getOrderItemSpecRef());

        if (result == null) {
          throw new TransformationException("No dynamic parameters property found for order item " +
              orderItem.getOrderItemSpecRef());
        }
      }

      if (ref.isSetPath()) {
        // The path is appended directly, with no separator added.
        result = result + ref.getPath();
      }

      return result;
    }
  }


  /**
   * Calculate the name of the attribute being mapped from the mapping rule.
   * <code>getStringValue()</code> retrieves the attribute name as defined, including any qualifying prefix or namespace.
   *
   * @param ref
   *          mapping rule property reference
   *
   * @return attribute name as described above, null if the reference is null
   */
  public static String getAttributeName(final MappingPropertyRefType ref) {
    if (ref == null) {
      return null;
    } else {
      // Unlike the order-item overload, there is no dynamic fallback here, so a null string value
      // with a path set produces "null" followed by the path.
      String result = ref.getStringValue();

      if (ref.isSetPath()) {
        result = result + ref.getPath();
      }

      return result;
    }
  }


  /**
   * Obtain the collection of {@link OrderItem} instances.
   *
   * @return the collection of {@link OrderItem} instances, never null
   */
  public List<? extends OrderItem> getOrderItems() {
    return orderItemsAsList;
  }


  /**
   * Obtain the provided {@link OrderItem} instance, searched by order item id.
   *
   * @param id
   *          unique order item id
   *
   * @return the order item with the id supplied, null if none
   */
  public OrderItem getOrderItem(final long id) {
    return orderItemsById.get(id);
  }


  /**
   * Obtain an XML element (the root {@link Document#getDocumentElement() document element}) that contains a copy of
   * {@link OrderItem#getElement()} for every order item in the collection.
   *
   * @return order item elements as described above, never null
   */
  public Element getOrderItemElementsContainer() {
    return orderItemsElement;
  }


  /**
   * <p>
   * Create a new XML document with root element <b>osm:orderItems</b> in the OSM model namespace, declaring the
   * <b>osm</b> prefix on the root element.
   * </p>
   *
   * @return root element of the new document, as described above, never null
   */
  public static Element makeOrderItemsContainer() {
    final DocumentBuilder docBuilder = OrderTransformationFactory.instance().getDocumentBuilder();
    Document doc = docBuilder.getDOMImplementation()
      .createDocument("http://xmlns.oracle.com/communications/ordermanagement/model", "osm:orderItems", null);
    Element root = doc.getDocumentElement();
    root.setAttribute("xmlns:osm", "http://xmlns.oracle.com/communications/ordermanagement/model");

    return root;
  }


  private Element buildOrderItemsDocument(final Collection<OrderItem> orderItems) {
    Element container = makeOrderItemsContainer();

    for (OrderItem orderItem : orderItems) {
      // The node returned by the copy becomes the key, so later selector results must be nodes
      // from this container, not the items' own elements.
      Node element = XMLHelper.copy(orderItem.getElement(), container);
      orderItemsByNode.put(element, orderItem);
    }

    return container;
  }


  /**
   * Convert a list of nodes from an xquery operation into the corresponding OrderItem nodes. The nodes are expected to be contained
   * by the element returned from {@link #getOrderItemElementsContainer()}.
   *
   * @param xqueryResult
   *          result from xquery selection
   *
   * @return ordered list of child order items as described above, never null
   */
  public List<OrderItem> getOrderItemsFromXQueryResult(final List<Node> xqueryResult) {
    final List<OrderItem> result = new ArrayList<OrderItem>();
    for (Node node : xqueryResult) {
      final OrderItem orderItem = orderItemsByNode.get(node);
      if (orderItem == null) {
        // Nodes that are not direct order item copies, such as nested or foreign nodes, are logged
        // and skipped rather than failing the call.
        LOG.warn("Invalid return value from order item selector: " + XMLHelper.asXML(node, false));
      } else {
        result.add(orderItem);
      }
    }

    return result;
  }


  /**
   * Compute the standard universal name of the supplied entity. This adds the entity namespace to the name when the namespace is
   * non-null, surrounded by braces. So, for a given entity of namespace {@code any_namespace}, name {@code any_name}, the
   * universal name would be {@code {any_namespace}any_name}.
   *
   * @param entity
   *          the entity
   *
   * @return universal name as described above
   */
  public static String getUniversalName(final EntityType entity) {
    return getUniversalName(entity.getName(), entity.getNamespace());
  }


  /**
   * Compute the standard universal name of the supplied entity reference. This adds the entity namespace to the name when the
   * namespace is non-null, surrounded by braces. So, for a given entity of namespace {@code any_namespace}, name {@code any_name},
   * the universal name would be {@code {any_namespace}any_name}.
   *
   * @param ref
   *          the entity reference
   *
   * @return universal name as described above
   */
  public static String getUniversalName(final EntityReferenceType ref) {
    return getUniversalName(ref.getName(), ref.getNamespace());
  }


  /**
   * Compute the standard universal name. This adds the namespace to the name when the namespace is non-null, surrounded by braces.
   * So, for example, from namespace {@code any_namespace}, name {@code any_name}, the universal name would be
   * {@code {any_namespace}any_name}.
   *
   * @param name
   *          the name
   * @param namespace
   *          the namespace
   *
   * @return universal name as described above
   */
  public static String getUniversalName(final String name, final String namespace) {
    // A null namespace gives the bare name. An empty namespace still gives "{}name".
    return namespace == null ? name : '{' + namespace + '}' + name;
  }


  /**
   * De-structure a universal name that may have been created by {@link #getUniversalName(EntityType)},
   * {@link #getUniversalName(EntityReferenceType)} or {@link #getUniversalName(String, String)}, returning the name and namespace as
   * two distinct values. If no namespace can be found then it is null.
   * <p>
   * A universal name that consists of the name only is returned as two array entries where the first is set to the name and the second
   * is set to null. A universal name that incorporates a namespace is returned as two entries whose first value is the name and whose
   * second value is the namespace.
   * </p>
   *
   * @param universalName
   *          universal name as described above
   *
   * @return array of two entries as described above, never null
   */
  public static String[] splitUniversalName(final String universalName) {
    final String[] result = new String[2];

    // Uses the last closing brace and assumes the name starts with an opening brace. For example,
    // "{ns}n" gives ["n", "ns"].
    final int split = universalName.lastIndexOf('}');
    if (split < 0) {
      result[0] = universalName;
    } else {
      result[0] = universalName.substring(split + 1);
      result[1] = universalName.substring(1, split);
    }

    return result;
  }


  /**
   * Produce a list of the ids of the supplied collection of {@link OrderItem} instances.
   *
   * @param orderItems
   *          the order item instances whose ids are to be listed
   *
   * @return the list as described above
   */
  public static List<Long> getIds(final Collection<? extends OrderItem> orderItems) {
    final List<Long> ids = new ArrayList<Long>();
    for (OrderItem item : orderItems) {
      ids.add(item.getId());
    }

    return ids;
  }


  /**
   * Convenience utility that takes a simple lexically scoped "path" and walks the xml tree using only element names. The element hierarchy
   * must match the path exactly, not discarding or skipping any path segments. A path segment is a namespace local name.
   *
   * @param anchor
   *          xml element where path evaluation starts
   * @param path
   *          the path to the element or elements to be returned
   *
   * @return the (possibly empty) list of elements that match the path
   */
  public static List<Element> getElementsByPath(final Element anchor, final String path) {
    final String[] components = getPathComponents(path);

    return getElementsByPath(anchor, components, 0);
  }


  /**
   * Converts a path string into an array of element path segments.
   *
   * @param mnemonicPath
   *          path string
   *
   * @return array of path segments representing a hierarchy of elements. An empty path string returns an empty array.
   */
  public static String[] getPathComponents(final String mnemonicPath) {
    // One leading slash is ignored. For example, "/a/b" and "a/b" both give ["a", "b"], while ""
    // and "/" give an empty array.
    String[] result = mnemonicPath.startsWith("/") ? mnemonicPath.substring(1).split("/") : mnemonicPath.split("/");
    if (result.length == 1 && result[0].isEmpty()) {
      result = new String[0];
    }

    return result;
  }


  /**
   * Convenience utility that takes a simple lexically scoped "path" and walks the xml tree using only element names. The element hierarchy
   * must match the path exactly, not discarding or skipping any path segments. A path segment is a namespace local name.
   *
   * @param anchor
   *          xml element where path evaluation starts
   * @param path
   *          the path to the element or elements to be returned
   * @param index
   *          position in path traversal (not in the element hierarchy)
   *
   * @return the (possibly empty) list of elements that match the path
   */
  public static List<Element> getElementsByPath(final Element anchor, final String[] path, final int index) {
    List<Element> result = new ArrayList<Element>();
    if (anchor != null && index < path.length) {
      final List<Element> children = XMLHelper.getChildElements(anchor);

      // A path with no segment left matches nothing, so an empty array gives an empty list.
      final String localName = path[index];
      final int nextIndex = index + 1;
      final boolean bottomed = nextIndex == path.length;
      for (Element candidate : children) {
        // Matches the local name only, so a segment matches an element in any namespace.
        if (localName.equals(candidate.getLocalName())) {
          if (bottomed) {
            result.add(candidate);
          } else {
            result.addAll(getElementsByPath(candidate, path, nextIndex));
          }
        }
      }
    }

    return result;

  }


  /**
   * Write the hierarchy to the log at error level.
   *
   * @param hierarchyName
   *          hierarchy being walked, for traceability
   * @param startingPoint
   *          null if the hierarchy building search should happen from the parent anchor of all order items, or a particular
   *          order item if children hierarchy should be output from there
   */
  public void logHierarchyError(final String hierarchyName, final OrderItem startingPoint) {
    for (String line : hierarchyToStrings(hierarchyName, startingPoint)) {
      LOG.error(line);
    }
  }


  /**
   * Write the hierarchy to the log at debug level.
   *
   * @param hierarchyName
   *          hierarchy being walked, for traceability
   * @param startingPoint
   *          null if the hierarchy building search should happen from the parent anchor of all order items, or a particular
   *          order item if children hierarchy should be output from there
   */
  public void logHierarchyDebug(final String hierarchyName, final OrderItem startingPoint) {
    for (String line : hierarchyToStrings(hierarchyName, startingPoint)) {
      LOG.debug(line);
    }
  }


  /**
   * A null starting point dumps every tree rooted at an item with no parent. Otherwise only the
   * subtree below the given item is dumped.
   */
  private Collection<String> hierarchyToStrings(final String hierarchyName, final OrderItem startingPoint) {
    final List<String> result = new ArrayList<String>();

    Set<Long> visited = new HashSet<Long>();
    String header = "Hierarchy \"" + hierarchyName + '"';
    if (startingPoint != null) {
      header += " for " + toString(startingPoint);
    }
    header += ':';
    result.add(header);

    final String indent = "   ";
    if (startingPoint == null) {
      for (OrderItem orderItem : orderItemsAsList) {
        if (orderItem.getParentOrderItem(hierarchyName) == null) {
          walkChildHierarchy(hierarchyName, orderItem, visited, result, indent);
        }
      }

      // not every order item was reachable from a root, so list each with its parent instead
      if (visited.size() < orderItemsAsList.size()) {
        // When some items are unreachable from any root, as in cycles, the tree output is replaced
        // with a flat list of each item and its parent.
        result.clear();
        result.add(header);
        result.add(indent + "Unexpected hierarchy. Only visited " + visited.size() + " of " + orderItemsAsList.size() +
            " order items. Showing order item => parent instead.");
        for (OrderItem orderItem : orderItemsAsList) {
          result.add(indent + toString(orderItem) + " => " + toString(orderItem.getParentOrderItem(hierarchyName)));
        }
      }
    } else {
      walkChildHierarchy(hierarchyName, startingPoint, visited, result, indent);
    }

    return result;
  }


  /**
   * Ids already visited are printed with a marker and not descended into, so cyclic hierarchies
   * still terminate.
   */
  private static void walkChildHierarchy(final String hierarchyName, final OrderItem orderItem, final Set<Long> visited,
    final List<String> result, final String indent) {
    String description = toString(orderItem);
    boolean alreadyVisited = visited.contains(orderItem.getId());
    if (alreadyVisited) {
      description += " ** DUPLICATE";
    }
    result.add(indent + description);

    if (!alreadyVisited) {
      visited.add(orderItem.getId());

      final String indentMore = indent + "   ";
      // A failure to read children is written into the dump instead of being thrown, because this
      // runs while an error is already being reported.
      try {
        for (OrderItem child : orderItem.getChildOrderItems(hierarchyName)) {
          walkChildHierarchy(hierarchyName, child, visited, result, indentMore);
        }
      } catch (TransformationException e) {
        LOG.error("Failed to get children for " + description, e);
        result.add(indentMore + "Failed to get children: " + e.getMessage());
      }
    }
  }


  public static String toString(final OrderItem orderItem) {
    return orderItem == null ? null : orderItem.getName() + '[' + orderItem.getId() + ']';
  }
}
