package oracle.communications.ordermanagement.orchestration.generation;

import com.oracle.xmlns.communications.ordermanagement.model.AbstractExpressionRuleType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemHierarchyType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemKeyType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.rule.XMLRuleException;
import oracle.communications.ordermanagement.rule.XQueryExpressionRuleHelper;
import oracle.communications.ordermanagement.util.stats.ExecutionStats;
import oracle.communications.ordermanagement.util.stats.ExecutionStatsCollector;
import oracle.communications.ordermanagement.util.stats.ExecutionStatsTimer;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * This class builds hierarchies of order items.  The key/parent key
 * values used to populate these hierarchies are obtained by evaluating
 * XML expressions defined within the specification model specifically
 * for these purposes.
 * <p>
 * This class assumes that the contents of an order item will not change
 * once presented herein; hence, it is up to the presenting entity to
 * both determine and apply any necessary normalization, overriding,
 * etc. within the order item prior to presenting it to this class for
 * hierarchy population.
 */
public final class OrderItemHierarchyBuilder {

    /**
     * Timing statistics shared by all builds of this class.
     */
    private static final ExecutionStatsCollector STATS =
        ExecutionStats.getCollector(OrderItemHierarchyBuilder.class);

    private static final Log LOG = LogFactory.getLog(OrderItemHierarchyBuilder.class);

    private OrderItemHierarchyBuilder() {
    }

    /**
     * Builds all of the OrderItemHierarchyTypes for the passed order
     * item hierarchy root with the passed collection of order items.
     * 
     * @param model a Model
     * @param orderItemSpec an OrderItemSpec that supplies the order item
     * hierarchy definitions to be processed for the passed collection
     * of order items
     * @param allOrderItems a Collection comprised of all of the
     * generation OrderItems for the applicable order item hierarchy
     * @return a Map comprised of the built OrderItemHierarchyTypes,
     * mapped by said types.  Note that each mapping is to an
     * appropriately built Collection of the OrderItems for the applicable
     * order item hierarchy, but said Collection may be empty if nothing
     * qualified for inclusion otherwise
     * @throws Exception if unable to complete the requested build; see
     * logs for details
     */
    public static Map<OrderItemHierarchyType, Collection<OrderItem>> buildAllHierarchies(Model model,
                                                                                        OrderItemSpec orderItemSpec,
                                                                                        Collection<OrderItem> allOrderItems) throws Exception {
        ExecutionStatsTimer hierarchiesTimer = STATS.startTimer("buildAllHierarchies");
        try {
            final Map<OrderItemHierarchyType, Collection<OrderItem>> orderItemHierarchyMap =
                new HashMap<OrderItemHierarchyType, Collection<OrderItem>>();
            final XQueryExpressionRuleHelper ruleHelper = model.getXQueryExpressionRuleHelper();

            // Gather order items into hierarchies
            for (OrderItemHierarchyType hierarchySpec : orderItemSpec.getHierarchyArray()) {
                // Each hierarchy definition gets its own build over the full item collection, so
                // one item may be a root in one hierarchy and a child in another.
                final Collection<OrderItem> rootItems = new Hierarchy(hierarchySpec, allOrderItems, ruleHelper).build();
                orderItemHierarchyMap.put(hierarchySpec, rootItems);
            }
            return orderItemHierarchyMap;
        } finally {
            hierarchiesTimer.stop();
        }
    }

    /**
     * Links items into one hierarchy. Each item's key is the concatenated results of the key
     * expressions, and its parent key is computed the same way. Items with an empty key are
     * dropped, duplicate keys keep the first item, children whose parent key matches no item
     * become roots, and cycles are left unlinked.
     */
    static final class Hierarchy {

        private final OrderItemHierarchyType hierarchyDef;
        private final Collection<OrderItem> items;
        private final XQueryExpressionRuleHelper ruleHelper;
        private final OrderItemKeyType keyDef;
        private final OrderItemKeyType parentKeyDef;

        public Hierarchy(OrderItemHierarchyType hierarchyDef,
                         Collection<OrderItem> items,
                         XQueryExpressionRuleHelper ruleHelper) {
            this.hierarchyDef = hierarchyDef;
            this.items = items;
            this.ruleHelper = ruleHelper;
            this.keyDef = hierarchyDef.getKey();
            this.parentKeyDef = hierarchyDef.getParentKey();
        }

        /**
         * Builds this order item hierarchy.
         * 
         * @return a Collection of OrderItems considered to be the
         * roots of the built order item hierarchy
         * @throws Exception if unable to complete the requested build; see
         * logs for details
         */
        public Collection<OrderItem> build() throws Exception {
            ExecutionStatsTimer hierarchyTimer = STATS.startTimer("Hierarchy.build");
            try {
                // A LinkedHashMap keeps node visits in insertion order, so the orphan order and
                // visit order follow item order.
                final Map<String, Node> nodesByKey = new LinkedHashMap<String, Node>();
                final Collection<OrderItem> rootItems = new ArrayList<OrderItem>();

                // Pre-parse the key definitions to save some time later on
                final AbstractExpressionRuleType[] keyExpressions = keyDef.getNodesetExpressionArray();
                final AbstractExpressionRuleType[] parentKeyExpressions =
                    parentKeyDef.getNodesetExpressionArray();

                // First pass - put all order items in a map keyed by the unique key value
                for (OrderItem item : items) {
                    Element itemElem = item.getOrderItemElement();

                    // Calculate unique key value
                    final String key = evaluateKey(keyExpressions, itemElem);
                    if (LOG.isDebugEnabled()) {
                        logKeyValue(key, itemElem);
                    }

                    // Store order item object in a map for access by parent-child
                    if (StringUtils.isNotEmpty(key)) {
                        // The node may already exist as a stub because an earlier child named this
                        // key as its parent.
                        Node node = getOrCreate(key, nodesByKey);

                        // Make sure the node was not populated by another order item
                        if (node.isStub()) {
                            node.setItem(item);

                            // Handle parents for hierarchies, if specified
                            String parentKey = evaluateKey(parentKeyExpressions, itemElem);
                            if (LOG.isDebugEnabled()) {
                                logParentKeyValue(parentKey, itemElem);
                            }
                            // An item with an empty parent key is a root. A non-empty parent key
                            // may create a stub that is filled in later, or never.
                            if (StringUtils.isNotEmpty(parentKey)) {
                                // If there is a parent key, link the node with its parent
                                Node parent = getOrCreate(parentKey, nodesByKey);
                                parent.addChild(node);
                                node.setParent(parent);
                            } else {
                                rootItems.add(item);
                            }
                        } else {
                            logDuplicateKeyValue(key, node.getItem().getOrderItemElement(), itemElem);
                        }
                    } else {
                        logInvalidKeyValue(key, itemElem);
                    }
                }

                // Second pass - examine the tree for completeness
                Set<Node> allVisited = new HashSet<Node>();
                // Only here, after every item is placed, are parent-child links copied onto the
                // OrderItems, so a parent listed after its child is still linked.
                for (Node node : nodesByKey.values()) {

                    // Make sure the node was populated by an order item; if not, its children are orphans
                    if (!node.isStub()) {

                        // Make sure the node has not already been handled as a parent by traversing from any of its children
                        if (!allVisited.contains(node)) {
                            // Nodes already reached through an ancestor's traversal are skipped,
                            // so each subtree is linked once.
                            visit(node, allVisited);
                        }

                    } else {

                        // Orphan nodes encountered; add these as root items
                        final Set<Node> orphans = node.getChildren();
                        // Children of a stub are added as roots, even though the debug message
                        // calls them not added. Their own subtrees are linked when those children
                        // are visited in this loop.
                        addOrphans(orphans, rootItems);
                        if (LOG.isDebugEnabled()) {
                            logOrphanedChildren(node.getKey(), orphans);
                        }
                    }
                }

                return rootItems;
            } finally {
                hierarchyTimer.stop();
            }
        }

        private Node getOrCreate(String key, Map<String, Node> nodesByKey) {
            Node node = nodesByKey.get(key);
            if (node == null) {
                node = new Node(key);
                nodesByKey.put(key, node);
            }
            return node;
        }

        /**
         * Every orphan passed in is a populated node: a child is linked only after setItem, so
         * getItem is never null here.
         */
        private void addOrphans(Collection<Node> orphans, Collection<OrderItem> rootItems) {
            for (Node orphan : orphans) {
                rootItems.add(orphan.getItem());
            }
        }

        /**
         * Each top-level traversal keeps its own visited set; the set is merged into allVisited
         * only if no cycle escapes. A cycle reaching this level is not expected, because the node
         * where it closes handles it.
         */
        private void visit(Node node, Collection<Node> allVisited) {
            Collection<Node> visited = new HashSet<Node>();
            try {
                visit(node, visited, allVisited);
            } catch (CircularHierarchyException e) {
                throw new IllegalStateException("Unexpected circular hierarchy exception caught for repeated node " +
                                                e.getCircularNode(), e);
            }
            allVisited.addAll(visited);
        }

        /**
         * A CircularHierarchyException travels up until it reaches the node it names. That node
         * logs the cycle and links none of its children, which breaks the loop, while ancestors
         * above it still link normally.
         */
        private void visit(Node node, Collection<Node> visited, Collection<Node> allVisited) throws CircularHierarchyException {
            if (visited.contains(node)) {
                throw new CircularHierarchyException(node);
            } else {
                visited.add(node);

                Set<Node> children = node.getChildren();
                if (!children.isEmpty()) {
                    boolean circularHierarchyDetected = false;

                    // Make sure all children are not ancestors of the parent
                    Iterator<Node> i = children.iterator();
                    while (!circularHierarchyDetected && i.hasNext()) {
                        final Node child = i.next();
                        try {
                            // Children already fully visited by an earlier traversal are not
                            // descended into again; they are still linked to this parent below.
                            if (!allVisited.contains(child)) {
                                visit(child, visited, allVisited);
                            }
                        } catch (CircularHierarchyException e) {
                            if (node.equals(e.getCircularNode())) {
                                logCircularHierarchy(node);
                                // Found a circular reference; break out of the loop immediately and skip the current one
                                circularHierarchyDetected = true;
                            } else {
                                throw e;
                            }
                        }
                    }

                    if (!circularHierarchyDetected) {
                        // Build the hierarchy for the valid case
                        final OrderItem parentItem = node.getItem();
                        for (Node child : children) {
                            OrderItem childItem = child.getItem();
                            childItem.setParent(hierarchyDef, parentItem);
                            parentItem.addChild(hierarchyDef, childItem);
                        }
                    }
                }
            }
        }

        private String evaluateKey(AbstractExpressionRuleType[] rules, Element itemElem) throws XMLRuleException {
            final StringBuilder keyBuilder = new StringBuilder();
            for (AbstractExpressionRuleType rule : rules) {
                // A null third argument is passed to the evaluation. Results are joined with no
                // separator, so "a"+"bc" and "ab"+"c" give the same key.
                keyBuilder.append(ruleHelper.evaluateString(rule, itemElem, null));
            }
            return keyBuilder.toString();
        }

        private void logKeyValue(String key, Element itemElem) {
            String message = null;
            try {
                message =
                        "Order item hierarchy key definition '" + keyDef.xmlText() + "' for hierarchy '" +
                        hierarchyDef.getName() + "' evaluated to '" + key + "' for order item '" +
                        XMLHelper.asXML(itemElem, false, true) + "'.";
            } catch (Exception e) {
                LOG.error(e);
            } finally {
                if (message != null) {
                    LOG.debug(message);
                }
            }
        }

        private void logParentKeyValue(String key, Element itemElem) {
            String message = null;
            try {
                message =
                        "Order item hierarchy parent key definition '" + parentKeyDef.xmlText() + "' for hierarchy '" +
                        hierarchyDef.getName() + "' evaluated to '" + key + "' for order item '" +
                        XMLHelper.asXML(itemElem, false, true) + "'.";
            } catch (Exception e) {
                LOG.error(e);
            } finally {
                if (message != null) {
                    LOG.debug(message);
                }
            }
        }

        private void logInvalidKeyValue(String key, Element itemElem) {
            String message = null;
            try {
                message =
                        "Invalid order item hierarchy key value encountered; order item not added to hierarchy: " +
                        "key value='" + key + "'; key definition='" + keyDef.xmlText() + "; " +
                        "hierarchy='" + hierarchyDef.getName() + "'; " +
                        "order item='" + XMLHelper.asXML(itemElem, false, true) + "'.";
            } catch (Exception e) {
                // If building the message fails, nothing is logged.
                return;
            } finally {
                if (message != null) {
                    LOG.error(message);
                }
            }
        }

        private void logDuplicateKeyValue(String key, Element origItemElem, Element dupItemElem) {
            String message = null;
            try {
                message =
                        "Duplicate order item hierarchy key value encountered; duplicate order item not added to hierarchy: " +
                        "key value='" + key + "'; key definition='" + keyDef.xmlText() + "; " +
                        "hierarchy='" + hierarchyDef.getName() + "'; " +
                        "original order item='" + XMLHelper.asXML(origItemElem, false, true) + "'; " +
                        "duplicate order item='" + XMLHelper.asXML(dupItemElem, false, true) + "'.";
            } catch (Exception e) {
                return;
            } finally {
                if (message != null) {
                    LOG.error(message);
                }
            }
        }

        private void logOrphanedChildren(String parentKey, Iterable<Node> children) {
            StringBuilder message = null;
            try {
                message =
                        new StringBuilder("Order item hierarchy parent key does not match any order item key; orphaned item(s) not added to hierarchy: " +
                                          "parent key value='" + parentKey + "'; key definition='" + keyDef.xmlText() +
                                          "; hierarchy='" + hierarchyDef.getName());
                for (Node child : children) {
                    if (!child.isStub()) {
                        message.append("; child order item='").append(XMLHelper.asXML(child.getItem().getOrderItemElement(),
                                                                                      false, true)).append("'");
                    }
                }
            } catch (Exception e) {
                return;
            } finally {
                if (message != null) {
                    LOG.debug(message);
                }
            }
        }

        private void logCircularHierarchy(Node duplicate) {
            StringBuilder message = null;
            try {
                message =
                        new StringBuilder("Circular order item hierarchy detected; hierarchy not added: " +
                                          "key definition='").append(keyDef.xmlText()).append("; ").
                        append("parent key definition=").append(parentKeyDef.xmlText()).append("; ").
                        append("hierarchy='").append(hierarchyDef.getName()).append("'; ").
                        append("key loop for omitted hierarchy=");
                // Builds the loop text by following parent links back to the repeated node, for
                // example **A** --> B --> **A**.
                StringBuilder loop = new StringBuilder("**").append(duplicate.getKey()).append("**");
                Node current = duplicate.getParent();
                while (!duplicate.equals(current)) {
                    loop.insert(0, " --> ").insert(0, current.getKey());
                    current = current.getParent();
                }
                loop.insert(0, " --> ").insert(0, "**").insert(0, current.getKey()).insert(0, "**");
                message.append(loop);
            } catch (Exception e) {
                return;
            } finally {
                if (message != null) {
                    LOG.error(message);
                }
            }
        }

    }

    /**
     * A key slot in one hierarchy. A stub, with no item, stands for a parent key that no item has
     * yet claimed. Equality and hash depend only on the key.
     */
    private static final class Node {

        private final String key;
        private OrderItem item;
        private Node parent;
        private Set<Node> children;
        private int hashCode;

        public Node(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        public boolean isStub() {
            return item == null;
        }

        public void setItem(OrderItem item) {
            this.item = item;
        }

        public OrderItem getItem() {
            return item;
        }

        public void setParent(Node parent) {
            this.parent = parent;
        }

        public Node getParent() {
            return parent;
        }

        public void addChild(Node child) {
            if (children == null) {
                children = new HashSet<Node>();
            }
            children.add(child);
        }

        public Set<Node> getChildren() {
            if (children == null) {
                return Collections.emptySet();
            } else {
                return children;
            }
        }

        @Override
        public int hashCode() {
            // The hash is computed lazily and cached; a computed value of 0 is simply recomputed
            // each time, with the same result.
            if (hashCode == 0) {
                hashCode = new HashCodeBuilder().append(this.key).toHashCode();
            }
            return hashCode;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            } else if (!(o instanceof Node)) {
                return false;
            } else {
                Node other = (Node)o;
                return key.equals(other.key);
            }
        }

        @Override
        public String toString() {
            return key;
        }

    }

    private static class CircularHierarchyException extends Exception {
        private static final long serialVersionUID = 1L;

        private final Node circularNode;

        public CircularHierarchyException(Node circularNode) {
            this.circularNode = circularNode;
        }

        public Node getCircularNode() {
            return circularNode;
        }
    }

}
