/*
 * Turns order template XML item elements into OrderItem objects keyed by the index on their
 * orderItemRef element, and builds the line-id maps used to move between plan ids and
 * current-order indexes. The constructor validates its inputs, converts each template element
 * through DOMOrderAdapter, records each item's submitted line id, then maps plan item ids to line
 * ids for every id property name it met. OrderItemHierarchies is created last and reads
 * getSubmittedSourceIndexes and getGeneratedPlanLineId on every query. Parent and child lookups go
 * plan id to plan line id to current-order index to converted item, so an item whose line id is
 * absent from either map cannot be reached through a hierarchy.
 */
package oracle.communications.ordermanagement.orchestration.execution.impl;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.model.MetaData;
import com.oracle.xmlns.communications.ordermanagement.model.LocalOrderItemPropertyRef;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationPlanOutputType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemOutputType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemPropertyType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpec;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpecRef;
import com.oracle.xmlns.communications.ordermanagement.model.ProductSpecRef;
import com.oracle.xmlns.communications.ordermanagement.model.PropertiesOutputType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.orchestration.generation.AbstractOtmItemProperty;
import oracle.communications.ordermanagement.orchestration.generation.Model;
import oracle.communications.ordermanagement.orchestration.generation.OrchestrationModelFactory;
import oracle.communications.ordermanagement.orchestration.generation.dom.OrderItemPropertyElement;
import oracle.communications.ordermanagement.orchestration.transformation.OrderItem;
import oracle.communications.ordermanagement.orchestration.transformation.OrderItemProperty;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OrderItemConverter {

    private static final Log LOG = LogFactory.getLog(OrderItemConverter.class);
    /**
     * Attribute of the orderItemRef element whose numeric value keys both executeableItems and
     * orderItemsById.
     */
    private static final String INDEX_ATTRIBUTE = "referencedIndex";
    private static final String ORDER_ITEM_REF = "orderItemRef";

    /**
     * Insertion order is kept, so getOrderItems lists items in the order their template elements
     * appeared.
     */
    private final Map<Long, OrderTemplateOrderItemImpl> orderItemsById = new LinkedHashMap<Long, OrderTemplateOrderItemImpl>();
    /**
     * Built from orderItemsById on the first getOrderItems call and reused after that.
     */
    private List<? extends OrderItem> orderItems;
    private final OrderItemHierarchies orderItemHierarchies;
    /**
     * Converted item id to its trimmed submitted line id; OrderItemHierarchies uses it to find the
     * matching plan node.
     */
    private final Map<Long, String> submittedSourceIndexes = new HashMap<Long, String>();
    /**
     * Plan item id to the line id read from that plan item's properties; the first value found for
     * an id is kept.
     */
    private final Map<Long, String> generatedPlanIndexLineIdMap = new HashMap<Long, String>();
    /**
     * Supplied by the caller; line id to current-order index, the last step when translating plan
     * ids.
     */
    private final Map<String, Long> currentOrderLineIdToIndexMap;
    private final Map<Long, oracle.communications.ordermanagement.orchestration.execution.OrderItem> executeableItems;

    public OrderItemConverter(MetaData metaData, OrchestrationPlanOutputType plan, NodeList orderTemplateItems,
            Map<Long, oracle.communications.ordermanagement.orchestration.execution.OrderItem> executeableItems,
            Map<String, Long> currentOrderLineIdToIndexMap) {
        // Validate.notNull throws NullPointerException with the given message for any of these
        // that is null.
        Validate.notNull(orderTemplateItems, "Order template order items is null");
        Validate.notNull(plan, "Orchestration plan document is null");
        Validate.notNull(executeableItems, "ExecuteableItems is null");
        Validate.notNull(currentOrderLineIdToIndexMap, "CurrentOrderLineIdToIndexMap is null");
        this.executeableItems = executeableItems;
        this.currentOrderLineIdToIndexMap = currentOrderLineIdToIndexMap;
        initializeOrderItems(plan.getOrderItems().getOrderItemArray(), orderTemplateItems);
        // Created after the item maps are filled; it keeps a reference to this converter and reads
        // its maps each time it is queried.
        orderItemHierarchies = new OrderItemHierarchies(plan.getOrderItemHierarchies(), this);
    }

    /**
     * Any exception here, including a non-numeric index, an index missing from executeableItems or
     * a spec with no item id property, is rethrown as IllegalArgumentException, so the constructor
     * fails as a whole.
     */
    private void initializeOrderItems(OrderItemOutputType[] orderItemList, NodeList orderTemplateItems) {
        if (LOG.isDebugEnabled()) {
            dumpOrderTemplateItems(orderTemplateItems);
        }
        try {
            Model model = OrchestrationModelFactory.getOrchestrationPlanModel();
            String idPropertyName = null;           
            Set<String> idPropertyNames = new LinkedHashSet<String>();
            for(Node orderItemElement : XMLHelper.toIterable(orderTemplateItems)){
                NodeList referenceList = ((Element) orderItemElement).getElementsByTagName(ORDER_ITEM_REF);
                // Template elements with no orderItemRef descendant, or with more than one, are
                // skipped and produce no item.
                if (referenceList.getLength() == 1) {
                    Element orderItemRefElement = (Element) referenceList.item(0);
                    // An empty or non-numeric attribute makes Long.valueOf throw
                    // NumberFormatException, which the catch below wraps.
                    final Long id = Long.valueOf(orderItemRefElement.getAttribute(INDEX_ATTRIBUTE));
                    // If the index is not in executeableItems this is null and the next line
                    // throws NullPointerException, also wrapped below.
                    oracle.communications.ordermanagement.orchestration.execution.OrderItem outputItem = executeableItems.get(id);
                    OrderItemSpecRef orderItemSpecRef = outputItem.getOrderItemSpecRef();
                    String itemName = outputItem.getName();
                    OrderItemSpec orderItemSpec = model.getEntity(orderItemSpecRef);
                    ProductSpecRef productSpecRef = outputItem.getProductSpec();
                    oracle.communications.ordermanagement.orchestration.generation.OrderItem opgOrderItem = DOMOrderAdapter
                            .adapt(orderItemRefElement, orderItemSpec, productSpecRef, model);
                    OrderTemplateOrderItemImpl orderItem =
                            new OrderTemplateOrderItemImpl(orderItemSpecRef, opgOrderItem, id, itemName);
                    // A repeated index replaces the earlier item, while the LinkedHashMap keeps
                    // the position of the first one.
                    orderItemsById.put(id, orderItem);
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(" Coverted OrderItem Element " + XMLHelper.asXML(opgOrderItem.getOrderItemElement()));
                    }
                    // Every distinct id property name of the converted items' specs is collected,
                    // so the mapping below searches plan items with each of them.
                    idPropertyName = getIDPropertyName(orderItemSpec);
                    idPropertyNames.add(idPropertyName);
                    addSubmittedSourceIndex(idPropertyName, orderItemSpecRef, orderItemRefElement, id);
                }
            }
            // Example: if two specs name "lineId" and one names "serviceId", the plan items are
            // scanned twice, and a plan item keeps the line id from whichever name yields one
            // first.
            for (String name : idPropertyNames) {
                createLineIdIndexMapping(orderItemList, name);
            }
        } catch (Exception e) {
            IllegalArgumentException iae = new IllegalArgumentException("Order items cannot be coverted.  ", e);
            throw iae;
        }

    }

    /**
     * Reads each plan item's value for idPropertyName and stores it only when present and when
     * that plan id has no entry yet, so an earlier name in the set takes precedence.
     */
    private void createLineIdIndexMapping(OrderItemOutputType[] orderItems, String idPropertyName) {
        PropertiesOutputType p;
        for (OrderItemOutputType item : orderItems) {
            Long index = item.getId().longValue();
            p = item.getProperties();
            // getLineId casts this node to Element and needs an xmlns:prop declaration on it.
            Node n = p.getDomNode();
            String lineId = getLineId(n, idPropertyName);
            if (lineId != null && !generatedPlanIndexLineIdMap.containsKey(index)) {
                generatedPlanIndexLineIdMap.put(index, lineId);
            }
        }

    }

    private void dumpOrderTemplateItems(NodeList orderTemplateItems) {
        for(Node orderItemElement : XMLHelper.toIterable(orderTemplateItems)){
            LOG.debug(" Input Order Item = " + XMLHelper.asXML(orderItemElement, true));
        }
    }

    /**
     * The returned list is a read-only view; the items come from orderItemsById in insertion
     * order.
     */
    public List<? extends OrderItem> getOrderItems() {
        if (orderItems == null) {
            orderItems = new ArrayList<OrderItem>(orderItemsById.values());
        }
        return Collections.unmodifiableList(orderItems);
    }

    public Map<Long, String> getSubmittedSourceIndexes() {
        return Collections.unmodifiableMap(submittedSourceIndexes);
    }

    /**
     * Returns null when the plan item had no value for any id property name.
     */
    String getGeneratedPlanLineId(long planId) {
        return generatedPlanIndexLineIdMap.get(planId);
    }

    Long getCurrentOrderIndexByLineId(String lineId) {
        return currentOrderLineIdToIndexMap.get(lineId);
    }

    /**
     * Searches the orderItemRef element's descendants in the spec's namespace with the id
     * property's local name and stores the first match's trimmed text under the item id. A missing
     * element or empty text leaves no entry, so hierarchy searches can never match that item; text
     * of only whitespace passes isNotEmpty and is stored as an empty string.
     */
    private void addSubmittedSourceIndex(String idPropertyName, OrderItemSpecRef orderItemSpecRef,
            Element orderItemRefElement, long id) {
        NodeList nl = orderItemRefElement.getElementsByTagNameNS(orderItemSpecRef.getNamespace(), idPropertyName);
        if (nl.getLength() == 0) return;
        String lineId = nl.item(0).getTextContent();
        if (StringUtils.isNotEmpty(lineId))
            submittedSourceIndexes.put(Long.valueOf(id), lineId.trim());

    }

    /**
     * The property name is the serialized text of the child nodes of the spec's item id property
     * reference; a spec without that reference leaves it null and OMSException is thrown.
     */
    private String getIDPropertyName(OrderItemSpec orderItemSpec) throws OMSException {
        LocalOrderItemPropertyRef lineIdRef = orderItemSpec.getItemIdProperty();
        String propertyName = null;
        if (lineIdRef != null) {
            propertyName = XMLHelper.asXML(lineIdRef.getDomNode().getChildNodes(), false);
        }
        if (propertyName == null) {
            throw new OMSException("Failed to retrieve submittted source order items");
        }
        return propertyName.trim();

    }

    /**
     * The value of the node's xmlns:prop declaration is taken as the namespace for propertyName,
     * and the trimmed text of the first match is returned, or null when nothing matches; without
     * that declaration attr is null and getValue throws NullPointerException.
     */
    private String getLineId(Node n, String propertyName) {
        String id = null;
        Element element;
        Attr attr;
        String value;
        NodeList nl;
        element = (Element) n;
        attr = element.getAttributeNodeNS("http://www.w3.org/2000/xmlns/", "prop");
        value = attr.getValue();
        nl = element.getElementsByTagNameNS(value, propertyName);
        if (nl != null && nl.getLength() > 0) {
            id = XMLHelper.getText((nl.item(0))).trim();
        }
        return id;

    }

    /**
     * A non-static inner class, so each item reads this converter's maps and hierarchies directly;
     * identity rests on id alone.
     */
    public class OrderTemplateOrderItemImpl implements OrderItem {

        private final long id;
        /**
         * Cached hash code, where 0 means not yet computed.
         */
        private int hashCode;
        private final OrderItemSpecRef orderItemSpecRef;
        private final String itemName;
        private Map<String, OrderItemProperty> properties;
        private List<OrderItemProperty> propertiesList;
        private final oracle.communications.ordermanagement.orchestration.generation.OrderItem opgOrderItem;

        @SuppressWarnings("unused")
        private OrderTemplateOrderItemImpl() {
            this.id = 0;
            this.hashCode = 0;
            this.orderItemSpecRef = null;
            this.opgOrderItem = null;
            this.itemName = null;
        }

        /**
         * Each argument is checked for null, and the properties are built at once from the adapted
         * item.
         */
        private OrderTemplateOrderItemImpl(OrderItemSpecRef orderItemSpecRef,
                oracle.communications.ordermanagement.orchestration.generation.OrderItem opgOrderItem, Long id,
                String itemName) {
            Validate.notNull(orderItemSpecRef, "Order item specification reference is null");
            Validate.notNull(opgOrderItem, "OPG Order Item is null");
            Validate.notNull(id, "Order Item id is null");
            Validate.notNull(itemName, "Order Item name is null");
            this.hashCode = 0;
            this.id = id;
            this.orderItemSpecRef = orderItemSpecRef;
            this.itemName = itemName;
            this.opgOrderItem = opgOrderItem;
            this.initializeProperties();
        }

        /**
         * One property object per property type name; two types with the same name leave only the
         * later one, and the HashMap gives no fixed order.
         */
        private void initializeProperties() {
            Map<OrderItemPropertyType, List<Node>> itemPropMap = opgOrderItem.getProperties();
            properties = new HashMap<String, OrderItemProperty>(itemPropMap.size());
            for (Map.Entry<OrderItemPropertyType, List<Node>> entry : itemPropMap.entrySet()) {
                OrderItemPropertyType type = entry.getKey();
                properties.put(type.getName(), new OrderTemplateOrderItemProperty(this, type, entry.getValue()));
                if (LOG.isDebugEnabled()) {
                    LOG.debug(" Coverted OrderItem Property " + type.getName() + " value "
                            + XMLHelper.asXML(entry.getValue(), true));
                }
            }
        }

        @Override
        public long getId() {
            return this.id;
        }

        @Override
        public String getName() {
            return this.itemName;
        }

        /**
         * The list is built once from the properties map and returned as a read-only view.
         */
        @Override
        public List<? extends OrderItemProperty> getProperties() {
            if (propertiesList == null) {
                propertiesList = new ArrayList<OrderItemProperty>(properties.values());
            }
            return Collections.unmodifiableList(propertiesList);
        }

        @Override
        public OrderItemProperty getProperty(String propertyName) {
            return properties.get(propertyName);
        }

        /**
         * A null hierarchy name gives null. Ancestors come root first, so the last entry is the
         * direct parent; for a path of plan ids 10, 20, 30 ending at this item, ancestors are [10,
         * 20] and 20 is translated to a current-order index. Null results when any step of that
         * translation finds nothing.
         */
        @Override
        public OrderItem getParentOrderItem(String hierarchyName) {
            OrderItem result = null;
            if (hierarchyName != null) {
                long[] ancestors = orderItemHierarchies.getAncestorIds(this.getId(), hierarchyName);
                if (ancestors.length > 0) {
                    long id = ancestors[(ancestors.length - 1)];
                    Long currentOrderId = covertPlanIdTocurrentOrderIndex(id);
                    result = orderItemsById.get(currentOrderId);
                }
            }
            return result;
        }

        @Override
        public List<? extends OrderItem> getChildOrderItems(String hierarchyName) {
            List<OrderItem> result;
            long[] children = OrderItemConverter.this.orderItemHierarchies.getChildIds(getId(), hierarchyName);
            if (children.length > 0) {
                result = new ArrayList<OrderItem>();
                for (long element : children) {
                    Long currentOrderIndex = getCurrentOrderIndexByLineId(getGeneratedPlanLineId(element));
                    // A child plan item with no line id, or whose line id is not in the current
                    // order, is skipped.
                    if (currentOrderIndex == null) {
                        continue;
                    }

                    OrderItem child = OrderItemConverter.this.orderItemsById.get(currentOrderIndex);
                    if (child != null) {
                        result.add(child);
                    }
                }

            } else {
                result = Collections.emptyList();
            }
            return result;
        }

        @Override
        public Element getElement() {
            return opgOrderItem.getOrderItemElement();
        }

        /**
         * Builds the qualified name in brace form; namespace "urn:a" and name "Item" give
         * "{urn:a}Item".
         */
        @Override
        public String getOrderItemSpecRef() {
            String ns = this.orderItemSpecRef.getNamespace();
            String localName = this.orderItemSpecRef.getName();
            String specRef;
            specRef = "{" + ns + "}" + localName;
            return specRef;
        }

        /**
         * Two items are equal when their ids are equal, which matches hashCode being built from id
         * alone.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof OrderItemConverter.OrderTemplateOrderItemImpl)) {
                return false;
            }
            OrderTemplateOrderItemImpl other = (OrderTemplateOrderItemImpl) o;
            return getId() == other.getId();
        }

        @Override
        public int hashCode() {
            // An id whose hash works out to 0 is simply recomputed on each call, with the same
            // result.
            if (this.hashCode == 0) {
                this.hashCode = new HashCodeBuilder().append(this.id).toHashCode();
            }
            return this.hashCode;
        }

        /**
         * Plan id to line id to current-order index. If either lookup fails, null is returned.
         */
        private Long covertPlanIdTocurrentOrderIndex(long planId) {
            String planLineId = getGeneratedPlanLineId(planId);
            return getCurrentOrderIndexByLineId(planLineId);
        }

    }

    /**
     * Holds one property type and its nodes for an owning item and builds the property's Element
     * only when first asked for it.
     */
    private static final class OrderTemplateOrderItemProperty extends AbstractOtmItemProperty
            implements OrderItemProperty {

        /**
         * Prefix used for the property namespace when the property element is built.
         */
        private static final String NAMESPACE_PREFIX = "prop";

        private final OrderTemplateOrderItemImpl owner;
        private final OrderItemPropertyType type;
        private final List<Node> value;

        private Element property;
        private String stringValue;

        public OrderTemplateOrderItemProperty(OrderTemplateOrderItemImpl orderTemplateOrderItemImpl,
                OrderItemPropertyType type, List<Node> value) {
            owner = orderTemplateOrderItemImpl;
            this.type = type;
            // A null or empty node list becomes an empty list; otherwise a read-only view of the
            // caller's list is kept.
            if (CollectionUtils.isNotEmpty(value)) {
                this.value = Collections.unmodifiableList(value);
            } else {
                this.value = Collections.emptyList();
            }
        }

        @Override
        public String getName() {
            return type.getName();
        }

        /**
         * The text is read from the element once, then trimmed to null; blank text yields null, so
         * the next call reads the element again.
         */
        @Override
        public String getValue() {
            if (stringValue == null) {
                stringValue = XMLHelper.getText(getElement());
            }
            stringValue = (stringValue == null) ? null : StringUtils.trimToNull(stringValue);
            return stringValue;
        }

        /**
         * Built on first call from the owner's element, the type, the nodes, the prefix and the
         * owner's spec namespace, then reused.
         */
        @Override
        public Element getElement() {
            if (property == null) {
                property = new OrderItemPropertyElement(owner.getElement(), type, value, NAMESPACE_PREFIX,
                        owner.opgOrderItem.getOrderItemSpec().getNamespace());
            }
            return property;
        }

    }
}
