package oracle.communications.ordermanagement.orchestration.generation;

import com.brivanex.oms.model.MetaData;
import com.oracle.xmlns.communications.ordermanagement.model.EntityType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderComponentSpec;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemPropertyType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import oracle.communications.ordermanagement.orchestration.generation.OrderComponent.Key;
import oracle.communications.ordermanagement.orchestration.generation.OrderComponent.KeyPart;
import oracle.communications.ordermanagement.orchestration.generation.dom.OrderItemPropertyElement;
import oracle.communications.ordermanagement.util.DateUtil;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Factory;
import org.apache.commons.collections4.map.LazyMap;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * {@code ControlDataGenerator} creates the {@code ControlData} block of an
 * order. Note that it creates the {@code ControlData} block only, not the
 * entire document (for which this block forms a part).
 * <p>
 * A component is included in the {@code ControlData} document if its spec is
 * executable and the component spec or one of its bucket specs has the
 * {@code executedByTask} attribute specified.
 */
public class ControlDataGenerator extends AbstractControlDataGenerator {

    /**
     * Generated namespace prefixes are this value followed by a counter starting at 1, giving
     * cdt1, cdt2, and so on.
     */
    private static final String CDT_PREFIX = "cdt";

    private final Document doc;

    private final OrchestrationPlan plan;

    private final Map<EntityType, String> entityTypeNames = new HashMap<EntityType, String>();

    private final Map<OrderComponentSpec, Boolean> executableComponents = new HashMap<OrderComponentSpec, Boolean>();

    private final Map<OrderComponentSpec, Boolean> executedByTask = new HashMap<OrderComponentSpec, Boolean>();

    private final Map<String, String> namespacePrefixes;

    private ComponentParameterSupport parameterSupport;

    private int prefixIndex = 1;

    /**
     * Creates a new {@code ControlDataGenerator} instance using the order
     * orchestration plan and the meta data specified. {@link #generate()} can
     * then be called to retrieve the generated {@code ControlData} document.
     *
     * @param plan the order orchestration plan
     * @param metaData the application meta data
     */
    public ControlDataGenerator(OrchestrationPlan plan, MetaData metaData) {
        super(metaData);
        Validate.notNull(plan, "Orchestration plan is null");
        this.plan = plan;
        // Every element is created in this one document, so the property elements built elsewhere
        // must be imported before they are appended.
        this.doc = XMLHelper.getDocumentBuilder(true, false, true)
                .newDocument();
        final Map<String, String> prefixesByNamespace = new HashMap<String, String>();
        // The LazyMap calls this factory only for a namespace not seen before. Each distinct
        // namespace therefore gets one stable prefix for the life of this generator, and the
        // counter is shared across all items.
        final Factory<String> prefixFactory = new Factory<String>() {

            @Override
            public String create() {
                return CDT_PREFIX + prefixIndex++;
            }

        };
        this.namespacePrefixes = LazyMap.lazyMap(prefixesByNamespace,
                prefixFactory);
    }

    /**
     * Sets the component parameter support implementation for this generator.
     * {@link ComponentParameterSupport#isSupported(String, String) isSupported}
     * is expected to return {@code true} or {@code false} according to whether
     * or not the given parameter is supported by the given component spec.
     * A {@code null} value is ignored.
     * 
     * @param parameterSupport the component parameter support implementation
     * for this generator
     */
    public void setComponentParameterSupport(ComponentParameterSupport parameterSupport) {
        // Ignoring null keeps any support already set. With none set, isSupported is false and the
        // start date and duration elements are left out.
        if (parameterSupport != null) {
            this.parameterSupport = parameterSupport;
        }
    }

    /**
     * Generates a control data document based on the order plan used to
     * construct this generator instance.
     *
     * @return the generated document
     */
    public Element generate() {
        return createAddElement();
    }

    @Override
    protected void addTransformedOrderItem(TransformedOrderItem transformedItem,
            Element controlDataElem) {
        final OrderItem asOpg = transformedItem.asOpgItem();
        addOrderItemElement("TransformedOrderItem", asOpg, controlDataElem);
    }

    @Override
    protected Document getDocument() {
        return this.doc;
    }

    private Element createAddElement() {
        final Element addElem = createElement("Add", this.doc);
        addElem.setAttribute("path", "/");
        addControlDataElement(addElem);
        return addElem;
    }

    private Element addControlDataElement(Element addElem) {
        final Element controlDataElem = createElement("ControlData", addElem);
        // Order items are written first, then transformed items, then Functions. A component
        // appears under Functions only if isExecutedByTask is true.
        for (OrderItem item : this.plan.getAllOrderItems().getOrderItems()) {
            addOrderItemElement("OrderItem", item, controlDataElem);
        }
        TransformedOrderItems transformedItems = this.plan
                .getTransformedOrderItems();
        addTransformedOrderItems(transformedItems, controlDataElem);
        final Element functionsElem = createElement("Functions",
                controlDataElem);
        for (OrderComponent component : this.plan.getAllComponents()) {
            if (this.isExecutedByTask(component)) {
                addFunctionElement(component, functionsElem);
            }
        }
        return controlDataElem;
    }

    private void addOrderItemElement(String name, OrderItem item,
            Element controlDataElem) {
        final Element orderItemElem = createElement(name, controlDataElem);
        final OrderItemSpec spec = item.getOrderItemSpec();
        String namespace = null;
        String prefix = null;
        // Every order item element declares the xsi namespace because xsi:type may be set on it
        // below.
        orderItemElem.setAttributeNS("http://www.w3.org/2000/xmlns/",
                    "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        // Without a complex data type, the prefix and namespace stay null and the property
        // elements are built with nulls.
        if (spec.isSetComplexDataType()) {
            String type = spec.getComplexDataType().getName();
            namespace = spec.getComplexDataType().getNamespace();
            // The same namespace always maps to the same generated prefix, e.g. the first
            // namespace seen gets cdt1.
            prefix = this.namespacePrefixes.get(namespace);
            orderItemElem.setAttributeNS("http://www.w3.org/2000/xmlns/",
                        "xmlns:" + prefix, namespace);
            orderItemElem.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance",
                        "xsi:type", prefix + ":" + type);
            orderItemElem.setAttribute("type", "{" + namespace + "}" + type);
        }
        orderItemElem.setAttribute("index", String.valueOf(item.getId()));
        for (Map.Entry<OrderItemPropertyType, List<Node>> propEntry : item
                .getProperties().entrySet()) {
            OrderItemPropertyType propType = propEntry.getKey();
            List<Node> propValue = propEntry.getValue();
            Element propElem = new OrderItemPropertyElement(orderItemElem, propType,
                    propValue, prefix, namespace);
            // Import into this generator's document is required; appending a node that belongs to
            // another document fails in DOM.
            Node imported = this.doc.importNode(propElem, true);
            orderItemElem.appendChild(imported);
        }
    }

    private void addFunctionElement(OrderComponent comp, Element functionsElem) {
        // The element is named after the first key part's component spec, and the same name is the
        // one passed to isSupported.
        final String name = getName(comp);
        final Element compElem = createElement(name, functionsElem);
        compElem.setAttribute("index", String.valueOf(comp.getId()));
        addComponentKeyElement(comp, compElem);
        if (isSupported(name, ComponentField.CALCULATED_START_DATE)) {
            addCalculatedStartDateElement(comp, compElem);
        }
        if (isSupported(name, ComponentField.DURATION)) {
            addDurationElement(comp, compElem);
        }
        for (OrderItem item : comp.getOrderItems()) {
            addOrderItemRefElement("orderItem", item, compElem);
        }
        // Plain and associated items are both written as orderItem references, in that order.
        for (OrderItem item : comp.getAssociatedOrderItems()) {
            addOrderItemRefElement("orderItem", item, compElem);
        }
        TransformedOrderItems transformedItems = comp
                .getTransformedOrderItems();
        if (transformedItems != null) {
            for (OrderItem transformedItem : transformedItems.asOpgItems()) {
                addOrderItemRefElement("transformedOrderItem", transformedItem,
                        compElem);
            }
        }
    }

    private void addComponentKeyElement(OrderComponent comp, Element compElem) {
        final Element compKeyElem = createElement("componentKey", compElem);
        XMLHelper.setText(this.getDecomposedFromKey(comp), compKeyElem);
    }

    /**
     * Generates the {@code <calculatedStartDate>} element for the {@code ControlData} section.
     */
    private void addCalculatedStartDateElement(OrderComponent comp, Element compElem) {
        // The start date is formatted with the shared DateUtil format.
        String startDate = DateUtil.getSimpleDateFormat().format(comp.getStartDate());
        Element startDateEleme = createElement("calculatedStartDate", compElem);
        XMLHelper.setText(startDate, startDateEleme);
    }

    /**
     * Generates the {@code <duration>} element for the {@code ControlData} section.
     */
    private void addDurationElement(OrderComponent comp, Element compElem) {
        String duration = String.valueOf(comp.getExpectedDuration());
        Element durationElem = createElement("duration", compElem);
        XMLHelper.setText(duration, durationElem);
    }

    private void addOrderItemRefElement(String name, OrderItem item,
            Element compElem) {
        final Element itemElem = createElement(name, compElem);
        final Element itemRefElem = createElement("orderItemRef", itemElem);
        // References are written as the item id in braces, e.g. id 42 gives "{42}".
        XMLHelper.setText("{" + item.getId() + "}", itemRefElem);
    }

    /**
     * Gets a value indicating whether a give component parameter is supported
     * by a given component spec.
     * @param componentName the name of the component specification
     * @param field the component parameter mnemonic defined in the application
     * meta data
     * @return {@code true} if the component supports the parameter, otherwise
     * {@code false}
     */
    private boolean isSupported(String componentName, ComponentField field) {
        return (this.parameterSupport != null) &&
                this.parameterSupport.isSupported(componentName, field.getMnemonic());
    }

    /**
     * Gets a value indicating whether a given component or any of its bucket
     * specs has an {@code executedByTask} value set.
     *
     * @param comp the component to test
     * @return {@code true} if the component is executed by task, otherwise
     * {@code false}
     */
    private boolean isExecutedByTask(OrderComponent comp) {
        // Only the last key part decides whether the component is executable. After that, the
        // parts are searched from last to first, stopping at the first spec with executedByTask
        // set. An empty key gives false.
        boolean executedByTask = false;
        Key key = comp.getKey();
        if (!key.getKey().isEmpty()) {
            // Find the last element in the component key and get its spec.
            KeyPart lastKeyElement = key.getKey().get(key.getKey().size() - 1);
            OrderComponentSpec lastBucket = lastKeyElement.getOrderComponent();
            // If the component is not an executable type then return false.
            if (this.isExecutable(lastBucket)) {
                // The component is an executable type so iterate through
                // each of the bucket fragments of the key, in reverse order
                // and return true if one of them is executedByTask.
                ListIterator<KeyPart> keyIterator = key.getKey().listIterator(
                        key.getKey().size());
                while (!executedByTask && keyIterator.hasPrevious()) {
                    OrderComponentSpec bucket = keyIterator.previous()
                            .getOrderComponent();
                    executedByTask = this.isSetExecutedByTask(bucket);
                }
            }
        }
        return executedByTask;
    }

    private boolean isExecutable(OrderComponentSpec spec) {
        // A null spec counts as false and is never put into the cache.
        final Boolean cachedValue = spec != null ? this.executableComponents
                .get(spec) : Boolean.FALSE;
        final boolean executable;
        if (cachedValue == null) {
            // A spec is executable only if the flag is both set and true; an unset flag counts as
            // false.
            executable = spec.isSetIsExecutable() && spec.getIsExecutable();
            this.executableComponents.put(spec, executable);
        } else {
            executable = cachedValue;
        }
        return executable;
    }

    private boolean isSetExecutedByTask(OrderComponentSpec spec) {
        final Boolean cachedValue = spec != null ? this.executedByTask.get(spec)
                : Boolean.FALSE;
        final boolean executedByTask;
        if (cachedValue == null) {
            // Only the presence of executedByTask is tested, not its value.
            executedByTask = spec.isSetExecutedByTask();
            this.executedByTask.put(spec, executedByTask);
        } else {
            executedByTask = cachedValue;
        }
        return executedByTask;
    }

    /**
     * Joins the key parts with ".", each part being name or name.id, e.g. parts A(1) and B with no
     * id give "A.1.B".
     */
    private String getDecomposedFromKey(OrderComponent comp) {
        final Key key = comp.getKey();
        final List<KeyPart> parts = key.getKey();
        final List<String> componentKeys = new ArrayList<String>(parts.size());
        for (KeyPart decomposedFrom : parts) {
            String componentKey = this.getDecomposedFromKey(decomposedFrom);
            componentKeys.add(componentKey);
        }
        return StringUtils.join(componentKeys, ".");
    }

    private String getDecomposedFromKey(KeyPart decomposedFrom) {
        final String name = this.getName(decomposedFrom);
        final String id = this.getId(decomposedFrom);
        return id == null ? name : name + "." + id;
    }

    private String getName(OrderComponent component) {
        final Key key = component.getKey();
        final String name;
        if (key != null) {
            // A null key or an empty part list gives a null name.
            name = getName(key);
        } else {
            name = null;
        }
        return name;
    }

    private String getName(Key key) {
        final List<KeyPart> keyParts = key.getKey();
        final String name;
        if (CollectionUtils.isNotEmpty(keyParts)) {
            name = this.getName(keyParts.get(0));
        } else {
            name = null;
        }
        return name;
    }

    private String getName(KeyPart decomposedFrom) {
        return this.getName(decomposedFrom.getOrderComponent());
    }

    private String getId(KeyPart decomposedFrom) {
        return decomposedFrom.getOrderComponentId();
    }

    /**
     * Names are cached per entity type; a null name is never cached and is read again each time.
     */
    private String getName(EntityType entityType) {
        final String name;
        if (entityType != null) {
            final String cachedName = this.entityTypeNames.get(entityType);
            if (cachedName != null) {
                name = cachedName;
            } else {
                name = entityType.getName();
                this.entityTypeNames.put(entityType, name);
            }
        } else {
            name = null;
        }
        return name;
    }

    /**
     * Enumerates the field mnemonic values defined in the application meta data.
     */
    private static enum ComponentField {

        /**
         * These mnemonics are the strings passed to ComponentParameterSupport.isSupported.
         */
        CALCULATED_START_DATE("calculatedStartDate"),
        DURATION("duration");

        private final String mnemonic;

        private ComponentField(String mnemonic) {
            this.mnemonic = mnemonic;
        }

        public String getMnemonic() {
            return this.mnemonic;
        }

    }

}
