/*
 * Adapts a generation-side OrderItem to the transformation OrderItem interface by wrapping it and
 * working out each view lazily from the wrapped item. The spec reference, property map and list,
 * hierarchy lookups, parents and children are stored in instance fields on first use, so later
 * calls return the same objects. Parent and child lookups first resolve a hierarchy name to a
 * hierarchy type from the item spec, then wrap the adaptee's related items in new adapters. Each
 * property is wrapped in a nested class that builds its element and text on demand, using the
 * owner's element and spec namespace.
 */
package oracle.communications.ordermanagement.orchestration.generation;

import com.oracle.xmlns.communications.ordermanagement.model.OrderItemHierarchyType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemPropertyType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.communications.ordermanagement.orchestration.generation.dom.OrderItemPropertyElement;
import oracle.communications.ordermanagement.orchestration.transformation.OrderItemProperty;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Equality and hashing delegate to the adaptee, so two adapters over equal items are equal even
 * though each keeps its own caches.
 */
final class AdaptedOtmItem implements
        oracle.communications.ordermanagement.orchestration.transformation.OrderItem {

    /**
     * Never null; the constructor rejects null before assigning.
     */
    private final OrderItem adaptee;

    private String specRef;

    /**
     * Holds only parents that were found, so a name with no parent is looked up again on every
     * call.
     */
    private Map<String, oracle.communications.ordermanagement.orchestration.transformation.OrderItem> parentsByHierarchyName;

    /**
     * Holds only non-empty child lists; names whose lookup yields no children are recomputed each
     * time.
     */
    private Map<String, List<oracle.communications.ordermanagement.orchestration.transformation.OrderItem>> childrenByHierarchyName;

    /**
     * Holds only hierarchy names that matched an entry in the spec.
     */
    private Map<String, OrderItemHierarchyType> hierarchiesByName;

    private Map<String, OrderItemProperty> propertiesByName;

    /**
     * A copy of the property map's values, so its order follows HashMap iteration rather than the
     * spec's order.
     */
    private List<OrderItemProperty> properties;

    AdaptedOtmItem(OrderItem adaptee) {
        Validate.notNull(adaptee, "Order item is null");
        this.adaptee = adaptee;
    }

    @Override
    public long getId() {
        return this.adaptee.getId();
    }

    @Override
    public String getName() {
        return this.adaptee.getName();
    }

    @Override
    public String getOrderItemSpecRef() {
        // Built once; a spec with namespace urn:a and name Item yields {urn:a}Item.
        if (this.specRef == null) {
            final OrderItemSpec spec = this.adaptee.getOrderItemSpec();
            final String ns = spec.getNamespace();
            final String localName = spec.getName();
            this.specRef = "{" + ns + "}" + localName;
        }
        return this.specRef;
    }

    @Override
    public List<? extends OrderItemProperty> getProperties() {
        if (this.properties == null) {
            final Map<String, OrderItemProperty> propsByName = getPropertiesByName();
            final List<OrderItemProperty> properties = new ArrayList<OrderItemProperty>(propsByName.values());
            this.properties = Collections.unmodifiableList(properties);
        }
        return this.properties;
    }

    @Override
    public OrderItemProperty getProperty(String propertyName) {
        final OrderItemProperty prop;
        // A null or blank name returns null without building the property map.
        if (StringUtils.isNotBlank(propertyName)) {
            final Map<String, OrderItemProperty> propsByName = getPropertiesByName();
            prop = propsByName.get(propertyName);
        } else {
            prop = null;
        }
        return prop;
    }

    @Override
    public oracle.communications.ordermanagement.orchestration.transformation.OrderItem getParentOrderItem(
            String hierarchyName) {
        oracle.communications.ordermanagement.orchestration.transformation.OrderItem parent = null;
        if (StringUtils.isNotBlank(hierarchyName)) {
            if (this.parentsByHierarchyName == null) {
                this.parentsByHierarchyName = new HashMap<String, oracle.communications.ordermanagement.orchestration.transformation.OrderItem>();
            }
            parent = this.parentsByHierarchyName.get(hierarchyName);
            // A null here means either not yet looked up or no parent last time, and both cases
            // repeat the lookup.
            if (parent == null) {
                final OrderItemHierarchyType hier = getHierarchy(hierarchyName);
                if (hier != null) {
                    final OrderItem adapteeParent = this.adaptee.getParent(hier);
                    if (adapteeParent != null) {
                        // The new adapter starts with empty caches of its own.
                        parent = new AdaptedOtmItem(adapteeParent);
                        this.parentsByHierarchyName.put(hierarchyName, parent);
                    }
                }
            }
        }
        return parent;
    }

    @Override
    public List<? extends oracle.communications.ordermanagement.orchestration.transformation.OrderItem> getChildOrderItems(
            String hierarchyName) {
        List<oracle.communications.ordermanagement.orchestration.transformation.OrderItem> children = null;
        if (StringUtils.isNotBlank(hierarchyName)) {
            if (this.childrenByHierarchyName == null) {
                this.childrenByHierarchyName = new HashMap<String, List<oracle.communications.ordermanagement.orchestration.transformation.OrderItem>>();
            }
            children = this.childrenByHierarchyName.get(hierarchyName);
            if (children == null) {
                final OrderItemHierarchyType hier = this
                        .getHierarchy(hierarchyName);
                if (hier != null) {
                    final Collection<OrderItem> adapteeChildren = this.adaptee
                            .getChildren(hier);
                    // A null or empty result is not cached, so it stays absent from the map.
                    if (CollectionUtils.isNotEmpty(adapteeChildren)) {
                        children = new ArrayList<oracle.communications.ordermanagement.orchestration.transformation.OrderItem>(
                                adapteeChildren.size());
                        for (OrderItem adapteeChild : adapteeChildren) {
                            children.add(new AdaptedOtmItem(adapteeChild));
                        }
                        children = Collections.unmodifiableList(children);
                        this.childrenByHierarchyName.put(hierarchyName,
                                children);
                    }
                }
            }
        }
        // Never returns null: a blank name, an unknown hierarchy or no children all give an empty
        // list.
        if (children == null) {
            children = Collections
                    .<oracle.communications.ordermanagement.orchestration.transformation.OrderItem> emptyList();
        }
        return children;
    }

    @Override
    public Element getElement() {
        return this.adaptee.getOrderItemElement();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof AdaptedOtmItem)) {
            return false;
        }

        final AdaptedOtmItem other = (AdaptedOtmItem) o;
        return this.adaptee.equals(other.adaptee);
    }

    @Override
    public int hashCode() {
        return this.adaptee.hashCode();
    }

    @Override
    public String toString() {
        return this.adaptee.toString();
    }

    /**
     * Package-private so the nested property class can reach the spec namespace.
     */
    OrderItem getAdaptee() {
        return this.adaptee;
    }

    private OrderItemHierarchyType getHierarchy(String hierarchyName) {
        OrderItemHierarchyType hier = null;
        if (StringUtils.isNotBlank(hierarchyName)) {
            if (this.hierarchiesByName == null) {
                this.hierarchiesByName = new TreeMap<String, OrderItemHierarchyType>();
            }
            hier = this.hierarchiesByName.get(hierarchyName);
            if (hier == null) {
                final OrderItemSpec spec = this.adaptee.getOrderItemSpec();
                // Linear scan with a case-sensitive exact match; the first hierarchy with that
                // name wins.
                for (OrderItemHierarchyType tested : spec.getHierarchyArray()) {
                    if (hierarchyName.equals(tested.getName())) {
                        hier = tested;
                        break;
                    }
                }
                if (hier != null) {
                    this.hierarchiesByName.put(hierarchyName, hier);
                }
            }
        }
        return hier;
    }

    private Map<String, OrderItemProperty> getPropertiesByName() {
        if (this.propertiesByName == null) {
            final Map<OrderItemPropertyType, List<Node>> itemPropMap = this.adaptee
                    .getProperties();
            // Keyed by property type name, so if two types share a name, the later entry replaces
            // the earlier one.
            this.propertiesByName = new HashMap<String, OrderItemProperty>(
                    itemPropMap.size());
            for (Map.Entry<OrderItemPropertyType, List<Node>> entry : itemPropMap
                    .entrySet()) {
                final OrderItemPropertyType type = entry.getKey();
                this.propertiesByName.put(type.getName(),
                        new AdaptedOtmItemProperty(this, type, entry.getValue()));
            }
        }
        return this.propertiesByName;
    }

    private static final class AdaptedOtmItemProperty extends
            AbstractOtmItemProperty implements OrderItemProperty {

        private static final String NAMESPACE_PREFIX = "prop";

        private final AdaptedOtmItem owner;

        private final OrderItemPropertyType type;

        private final List<Node> value;

        private Element element;

        private String stringValue;

        private AdaptedOtmItemProperty(AdaptedOtmItem owner,
                OrderItemPropertyType type, List<Node> value) {
            this.owner = owner;
            this.type = type;
            // A null or empty value becomes an empty list; otherwise this is an unmodifiable view
            // over the adaptee's list.
            if (CollectionUtils.isNotEmpty(value)) {
                this.value = Collections.unmodifiableList(value);
            } else {
                this.value = Collections.<Node> emptyList();
            }
        }

        @Override
        public String getName() {
            return this.type.getName();
        }

        @Override
        public String getValue() {
            if (this.stringValue == null) {
                // Reads the text of the element, which is built on first use if needed.
                this.stringValue = XMLHelper.getText(this.getElement());
            }
            return this.stringValue;
        }

        @Override
        public Element getElement() {
            if (this.element == null) {
                // Uses the fixed prop prefix together with the owner's spec namespace to build the
                // element.
                this.element = new OrderItemPropertyElement(
                        this.owner.getElement(), this.type, this.value,
                        NAMESPACE_PREFIX, this.owner.getAdaptee()
                                .getOrderItemSpec().getNamespace());
            }
            return this.element;
        }

    }

}
