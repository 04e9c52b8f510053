package oracle.communications.ordermanagement.orchestration.generation;

import com.brivanex.oms.model.order.dom.OrderDocument;
import com.oracle.xmlns.communications.ordermanagement.model.ComplexDataTypeRefType;
import com.oracle.xmlns.communications.ordermanagement.model.EntityType;
import com.oracle.xmlns.communications.ordermanagement.model.LocalOrderItemPropertyRef;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemParameterBindingType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemParameterSpecificationType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemPropertyType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpec;
import com.oracle.xmlns.communications.ordermanagement.model.ParameterBindingType;
import com.oracle.xmlns.communications.ordermanagement.model.ParameterPropertyType;
import com.oracle.xmlns.communications.ordermanagement.model.ProductSpec;
import com.oracle.xmlns.communications.ordermanagement.model.PropertyCorrelationOrderLineRelationship;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.dom.ElementOverNodeInfo;
import net.sf.saxon.om.NodeInfo;

import oracle.communications.ordermanagement.rule.XMLRuleException;
import oracle.communications.ordermanagement.rule.XQueryExpressionRuleHelper;
import oracle.communications.ordermanagement.util.date.XMLDateTimeFormat;
import oracle.communications.ordermanagement.util.dom.xml.DataAndHandlerHolder;
import oracle.communications.ordermanagement.util.dom.xml.WrappedCachingElementWithUserData;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.UserDataHandler;

/**
 * Instantiates {@link OrderItem} entities.
 * <p>
 * This class is designed to be instantiated once for a given {@link OrderItemSpec order item specification},
 * and subsequently used to instantiate each {@link OrderItem order item} satisfying that specification.
 */
public class OrderItemFactory {

    /** Class logger. */
    private static final Log LOG = LogFactory.getLog(OrderItemFactory.class);


    /** Order Item Attributes. */
    public static enum OrderItemPropertyAttribute {
        /** Order Item fulfillment pattern attribute. */
        FULFILLMENT_PATTERN("Fulfillment Pattern"),
        /** Order Item name attribute. */
        NAME("Name"),
        /** Order Item Action Code attribute. */
        ACTION_CODE("Action Code"),
        /** Order Item ID attribute. */
        ID("ID"),
        /** Order Item dynamic parameters attribute. */
        DYNAMIC_PARAMETERS("Dynamic Parameters"),
        /** Order Item Recognition attribute. */
        RECOGNITION("Parameters Recognition"),
        /** Order Item Requested Delivery Date attribute. */
        REQUESTED_DELIVERY_DATE("Requested Delivery Date"),
        ;


        /** Human-readable text label for the attribute. */
        private final String label;

        /**
         * Constructor.
         *
         * @param label Human-readable text label value for the attribute.
         */
        private OrderItemPropertyAttribute(final String label) {
            this.label = label;
        }

        /**
         * Returns the label value for the attribute.
         *
         * @return Human-readable text label value for the attribute.
         */
        public String getLabel() {
            return this.label;
        }
    }


    /** Model that defines the fulfillment process operating on an order item. */
    private final Model model;
    /** Order item specification for the order items that this factory can instantiate. */
    private final OrderItemSpec itemSpec;
    /** Map of parameters to supply to XQuery expressions used when evaluating the various order item properties. */
    private final Map<String, Object> xqueryParams;
    /** Map of order item attribute properties keyed by their attribute. */
    private final Map<OrderItemPropertyAttribute, OrderItemPropertyType> attributeProperties;
    /** Collection of non-attribute properties. */
    private final Collection<OrderItemPropertyType> nonAttributeProperties;
    /** Entity resolver. */
    private XQueryEntityResolver entityResolver;


    /**
     * Constructor.
     *
     * @param model Model that defines the fulfillment process operating on an order item.
     * @param itemSpec Order item specification for the order items that this factory can instantiate.
     * @param xqueryParams Map of parameters to supply to XQuery expressions used when evaluating
     *                     the various order item properties.
     */
    public OrderItemFactory(final Model model, final OrderItemSpec itemSpec, final Map<String, Object> xqueryParams) {
        Validate.notNull(model, "Model is null");
        Validate.notNull(itemSpec, "Order Item Specification is null");

        this.model = model;
        this.itemSpec = itemSpec;
        // An empty or null parameter map is normalised to an immutable empty map so
        // getXQueryParams never returns null.
        if (MapUtils.isNotEmpty(xqueryParams)) {
            this.xqueryParams = xqueryParams;
        } else {
            this.xqueryParams = Collections.emptyMap();

            LOG.warn("No XQuery parameters provided.");
        }

        this.attributeProperties = new HashMap<OrderItemPropertyAttribute, OrderItemPropertyType>(
                OrderItemPropertyAttribute.values().length);
        // The list is sized for the worst case where no property is an attribute.
        this.nonAttributeProperties = new ArrayList<OrderItemPropertyType>(itemSpec.getPropertyArray().length);
        processPropertyDefs();
    }


    /**
     * Examines the order item property definitions and caches them for later processing.
     */
    private void processPropertyDefs() {
        final Map<String, OrderItemPropertyType> propsByName = cachePropertiesByName();
        final Map<OrderItemPropertyAttribute, String> attrsByPropName = cacheAttrsByPropName();

        // Entries come from a name-keyed map, so if two property definitions share a name only the
        // last one survives.
        for (Map.Entry<String, OrderItemPropertyType> propByName : propsByName.entrySet()) {
            final String propertyName = propByName.getKey();
            final OrderItemPropertyType property = propByName.getValue();
            // A property whose name appears in none of the attribute references is kept as an
            // ordinary property; one name can back several attributes at once.
            if (!addAttributeProperty(propertyName, property, attrsByPropName)) {
                this.nonAttributeProperties.add(property);
            }
        }
    }


    /**
     * Marshalls order item property definitions from the order item specification
     * and maps them by name for later processing.
     *
     * @return Map of order item property definitions keyed by their names.
     */
    private Map<String, OrderItemPropertyType> cachePropertiesByName() {
        final OrderItemPropertyType[] props = this.itemSpec.getPropertyArray();
        final Map<String, OrderItemPropertyType> propsByName = new HashMap<String, OrderItemPropertyType>(props.length);
        for (OrderItemPropertyType prop : props) {
            final String name = this.model.getEntityName(prop);
            // A later property with the same entity name replaces an earlier one.
            propsByName.put(name, prop);
        }

        return propsByName;
    }


    /**
     * Marshalls order item attribute property names from the order item specification
     * and maps them by attribute for later processing.
     *
     * @return Map of order item attribute property names keyed by their attributes.
     */
    private Map<OrderItemPropertyAttribute, String> cacheAttrsByPropName() {
        final Map<OrderItemPropertyAttribute, String> attributeNames =
                new HashMap<OrderItemPropertyAttribute, String>();

        addAttributeName(OrderItemPropertyAttribute.ACTION_CODE,
                this.itemSpec.getItemActionProperty(), attributeNames);
        addAttributeName(OrderItemPropertyAttribute.FULFILLMENT_PATTERN,
                this.itemSpec.getProductSpecMappingProperty(), attributeNames);
        addAttributeName(OrderItemPropertyAttribute.ID,
                this.itemSpec.getItemIdProperty(), attributeNames);
        addAttributeName(OrderItemPropertyAttribute.NAME,
                this.itemSpec.getItemNameProperty(), attributeNames);
        addAttributeName(OrderItemPropertyAttribute.DYNAMIC_PARAMETERS,
                this.itemSpec.getDynamicParametersProperty(), attributeNames);
        addAttributeName(OrderItemPropertyAttribute.RECOGNITION,
                this.itemSpec.getItemRecognitionProperty(), attributeNames);
        addAttributeName(OrderItemPropertyAttribute.REQUESTED_DELIVERY_DATE,
                this.itemSpec.getRequestedDeliveryDateMappingProperty(), attributeNames);

        return attributeNames;
    }


    /**
     * Adds the property to {@code attributeProperties} with the corresponding attribute.
     * <p>
     * The property is added only if a matching entry is found in {@code attrPropNames} for the given property name.
     * In other words, no new entries will be added to the map of attribute properties if a matching entry cannot
     * be found in {@code attrsByPropName}.
     *
     * @param propertyName Name of the property supplied.
     * @param property Instance of the property supplied.
     * @param attrsByPropName Map of property names of interest keyed by their attribute.
     *
     * @return {@code true} if the property was added as an attribute.
     */
    private boolean addAttributeProperty(final String propertyName,
                                         final OrderItemPropertyType property,
                                         final Map<OrderItemPropertyAttribute, String> attrsByPropName) {
        boolean isAttr = false;

        // Every entry is checked rather than stopping at the first hit, so a property referenced
        // by, say, both NAME and ID is registered under both attributes.
        for (Map.Entry<OrderItemPropertyAttribute, String> attrByPropName : attrsByPropName.entrySet()) {
            final OrderItemPropertyAttribute attr = attrByPropName.getKey();
            final String attrPropName = attrByPropName.getValue();

            if (propertyName.equals(attrPropName)) {
                this.attributeProperties.put(attr, property);
                isAttr = true;
            }
        }

        return isAttr;
    }


    /**
     * Adds the property name to {@code names} for the specified attribute if the reference is not blank.
     *
     * @param attr Order item attribute of interest.
     * @param nameRef Local order item property reference to the property providing the attribute's value.
     * @param names Map of property names keyed by their order item attribute.
     */
    private static void addAttributeName(final OrderItemPropertyAttribute attr,
                                         final LocalOrderItemPropertyRef nameRef,
                                         final Map<OrderItemPropertyAttribute, String> names) {
        // Null or blank references leave the attribute unmapped, and attributeProperties.get then
        // returns null for it; callers treat that as an empty value.
        if (nameRef != null) {
            final String propertyName = nameRef.getStringValue();
            if (StringUtils.isNotBlank(propertyName)) {
                names.put(attr, propertyName);
            }
        }
    }


    /**
     * Returns the model that defines the fulfillment process operating on an order item.
     *
     * @return Model that defines the fulfillment process operating on an order item.
     */
    public Model getModel() {
        return this.model;
    }


    /**
     * Returns the order item specification for the order items that this factory can instantiate.
     *
     * @return Order item specification for the order items that this factory can instantiate.
     */
    public OrderItemSpec getOrderItemSpec() {
        return this.itemSpec;
    }


    /**
     * Returns the map of parameters to supply to XQuery expressions used when evaluating the various order item
     * properties.
     *
     * @return Map of parameters to supply to XQuery expressions used when evaluating the various order item
     *         properties. The returned map will never be {@code null}.
     */
    public Map<String, Object> getXQueryParams() {
        return this.xqueryParams;
    }


    /**
     * Returns the entity resolver that should be used when evaluating {@code <ref>} scoped XQuery definitions.
     *
     * @return Entity resolver. This value will never be {@code null}.
     */
    public XQueryEntityResolver getEntityResolver() {
        // Created on first use and cached; this lazy initialisation is not synchronised.
        if (this.entityResolver == null) {
            this.entityResolver = new XQueryEntityResolver(getModel());
        }

        return this.entityResolver;
    }


    /**
     * Creates the order item for the specified input XML fragment.
     *
     * @param itemNode XML fragment from which to elicit an order item.
     *
     * @return order item representation.
     *
     * @throws XMLRuleException Error occurred while resolving an order item property.
     */
    public OrderItem createOrderItem(final Node itemNode)
            throws XMLRuleException,
                   OrchestrationPlanGeneratorException {
        // An id of -1 is passed as the base order, so a dependency is skipped only if its
        // fromOrderId attribute parses to -1.
        return createOrderItem(itemNode, -1L);
    }


    /**
     * Creates the order item for the specified input XML fragment.
     *
     * @param itemNode XML fragment from which to elicit an order item.
     * @param baseOrderId Parent Order Id.
     *
     * @return order item representation.
     *
     * @throws XMLRuleException Error occurred while resolving an order item property.
     */
    public OrderItem createOrderItem(final Node itemNode, final long baseOrderId)
            throws XMLRuleException,
                   OrchestrationPlanGeneratorException {
        Validate.notNull(itemNode, "Order Item node is null");

        // Each order item gets its own OrderDocument whose document element wraps the incoming
        // node, so the element handed to OrderItem always has an owner document even when the
        // input node came from elsewhere.
        final OrderDocument doc = new OrderDocument();
        final Element orderItemElement = new WrappedCachingElementWithUserData(doc, doc, itemNode);
        doc.setDocumentElement(orderItemElement);
        final OrderItem orderItem = new OrderItem(getOrderItemSpec(), orderItemElement);

        final Node context;
        if (itemNode instanceof ElementOverNodeInfo) {
            // Saxon's ElementOverNodeInfo does not support setUserData, so the underlying NodeInfo
            // is rewrapped in a subclass that keeps user data in its own map; this branch must be
            // tested before isSetUserDataSupported, which would otherwise decide for such nodes.
            context = new ElementOverNodeInfoWithUserData(((ElementOverNodeInfo) itemNode).getUnderlyingNodeInfo());
        } else if (isSetUserDataSupported(itemNode)) {
            context = itemNode;
        } else {
            // When the incoming node cannot hold user data, XQuery properties are evaluated
            // against the caching wrapper element that was just built over it.
            context = orderItemElement;
        }

        // Properties must be evaluated before dependencies, because dependency selectors run
        // against item.getOrderItemElement() rather than the context chosen above.
        evaluateProperties(orderItem, context);
        determineDependenciesBetweenOrders(orderItem, baseOrderId);

        return orderItem;
    }


    /**
     * Processes the various order item properties and attributes.
     *
     * @param item Order item instance being created.
     * @param itemContext Order item DOM element or Saxon NodeOverNodeInfo equivalent.
     *
     * @throws XMLRuleException One or more of the order item properties could not be resolved.
     */
    private void evaluateProperties(final OrderItem item, final Node itemContext)
            throws OrchestrationPlanGeneratorException,
                   XMLRuleException {
        // Name is handled inline rather than by processStringAttribute because the raw node list
        // is also needed to store the property value; the name is set on the item first so later
        // debug lines that print the item can show it.
        final OrderItemPropertyAttribute nameAttr = OrderItemPropertyAttribute.NAME;
        final OrderItemPropertyType nameProp = this.attributeProperties.get(nameAttr);
        final List<Node> namePropVal = evaluateProperty(nameProp, itemContext);
        final String name = getStringValue(namePropVal);
        item.setName(name);
        logAttributePersistence(item, nameAttr, name);
        setPropertyValue(item, nameProp, namePropVal);

        // Action code and ID are taken from the serialised XML of the whole result, so a
        // multi-node result yields the concatenated markup, not just the first value.
        final String actionCode = processStringAttribute(item, OrderItemPropertyAttribute.ACTION_CODE, itemContext);
        item.setActionCode(actionCode);

        final String id = processStringAttribute(item, OrderItemPropertyAttribute.ID, itemContext);
        item.setOrderItemId(id);

        processPatternAttribute(item, itemContext);
        processDeliveryDateAttribute(item, itemContext);

        // A recognition property that is not mapped gives a null property here; the recognition
        // steps then produce an empty value and a null parameter spec, and dynamic parameters are
        // skipped.
        final OrderItemPropertyAttribute attr = OrderItemPropertyAttribute.RECOGNITION;
        final OrderItemPropertyType recognitionProp = this.attributeProperties.get(attr);
        final OrderItemParameterRecognitionContext recognitionContext =
                new OrderItemParameterRecognitionContext(this.model, item, recognitionProp, this.xqueryParams);

        final List<Node> value = processRecognitionAttribute(recognitionContext, itemContext);
        final OrderItemParameterSpecificationType paramSpec =
                processRecognitionAttribute(item, recognitionContext, value, itemContext);
        // Dynamic parameters can only be evaluated against a resolved parameter specification;
        // DynamicParameterEvaluator rejects a null one.
        if (paramSpec != null) {
            processDynamicParamsAttribute(item, itemContext, paramSpec);
        }

        // Non-attribute properties are processed last and in HashMap iteration order of property
        // names, so no ordering among them can be relied on.
        for (OrderItemPropertyType prop : this.nonAttributeProperties) {
            processProperty(item, prop, itemContext);
        }
    }


    /**
     * Computes the requested attribute's value for the specified order item and property context.
     *
     * @param item Order item instance being created.
     * @param attr Order item attribute to be evaluated.
     *
     * @param orderItemContext Order item DOM element or Saxon NodeOverNodeInfo equivalent.
     *
     * @return Attribute value that equates to {@code attr}; may be {@code null}.
     *
     * @throws XMLRuleException Error occurred while computing the requested attribute's value.
     */
    private List<Node> processAttribute(final OrderItem item, final OrderItemPropertyAttribute attr,
                                  final Node orderItemContext) throws XMLRuleException {
        final OrderItemPropertyType prop = this.attributeProperties.get(attr);
        return processProperty(item, prop, orderItemContext);
    }


    /**
     * Computes the string value of the specified attribute for the given order item.
     *
     * @param item Order item instance being created.
     * @param attr Order item attribute to be evaluated.
     * @param itemContext Order item DOM element or Saxon NodeOverNodeInfo equivalent.
     *
     * @return String value of the attribute; may be {@code null}.
     *
     * @throws XMLRuleException Error occurred while computing the attribute's value.
     */
    private String processStringAttribute(final OrderItem item, final OrderItemPropertyAttribute attr,
                                          final Node itemContext) throws XMLRuleException {
        final List<Node> value = processAttribute(item, attr, itemContext);

        logAttributePersistence(item, attr, value);
        return getStringValue(value);
    }


    /**
     * Computes the requested delivery date for the specified order item.
     *
     * @param item Order item instance being created.
     * @throws OrchestrationPlanGeneratorException The requested delivery date value could not be parsed.
     */
    private void processDeliveryDateAttribute(final OrderItem item, final Node itemContext)
            throws XMLRuleException,
                   OrchestrationPlanGeneratorException {
        final OrderItemPropertyAttribute attr = OrderItemPropertyAttribute.REQUESTED_DELIVERY_DATE;
        final List<Node> value = processAttribute(item, attr, itemContext);
        // An unmapped property or an empty result leaves the item's requested delivery date
        // untouched.
        if (CollectionUtils.isNotEmpty(value)) {
            final Node firstNode = value.get(0);
            // Only the first node's getNodeValue is used; for an element node this is null in DOM,
            // which leads to a null date rather than an error.
            final String stringValue = firstNode.getNodeValue();
            final Date dateValue;
            if (StringUtils.isNotEmpty(stringValue)) {
                try {
                    // Any parse failure, including an unchecked one, is rethrown with the
                    // attribute label and raw text so the bad input is visible.
                    dateValue = new XMLDateTimeFormat().parseDate(stringValue);
                } catch (final Exception e) {
                    throw new OrchestrationPlanGeneratorException("Exception occurred while parsing " + attr.getLabel() +
                                                                          " value: " + stringValue, e);
                }
            } else {
                dateValue = null;
            }

            logAttributePersistence(item, attr, stringValue);
            item.setRequestedDeliveryDate(dateValue);
        }
    }


    /**
     * Computes the mapped fulfillment pattern for the specified order item.
     *
     * @param item Order item instance being created.
     *
     * @throws XMLRuleException Error occurred while computing the mapped fulfillment pattern.
     */
    private void processPatternAttribute(final OrderItem item, final Node itemContext) throws XMLRuleException {
        final OrderItemPropertyAttribute attr = OrderItemPropertyAttribute.FULFILLMENT_PATTERN;
        final List<Node> value = processAttribute(item, attr, itemContext);
        final ProductSpec pattern;

        // A blank result means no fulfillment pattern, and a null ProductSpec is set on the item.
        if (CollectionUtils.isNotEmpty(value)
              && StringUtils.isNotEmpty(getStringValue(value))) {
            final EntityType entity =
                    getEntityResolver().findEntity(ProductSpec.type, value, this.itemSpec.getNamespace());
            if (entity instanceof ProductSpec) {
                pattern = (ProductSpec)entity;
            } else {
                // A non-blank value that does not resolve to a ProductSpec is a hard failure,
                // unlike recognition, which only logs a warning.
                throw new IllegalArgumentException(getStringValue(value)
                        + " does not resolve to a deployed fulfillment pattern entity.");
            }
        } else {
            pattern = null;
        }

        logAttributePersistence(item, attr, pattern);
        item.setProductSpec(pattern);
    }


    /**
     * Evaluates the {@literal Recognition} property of the specified recognition context.
     *
     * @param recognitionContext Context for the {@literal Recognition} property.
     *
     * @param nodeContext Context for XQuery expression evaluation.
     *
     * @return Raw value of the {@literal Recognition} property; never {@code null}.
     *
     * @throws XMLRuleException Error occurred while computing the specified attribute's value.
     */
    public static List<Node> processRecognitionAttribute(final ParameterRecognitionContext recognitionContext,
                                                 final Node nodeContext) throws XMLRuleException {
        final ParameterPropertyType prop = recognitionContext.getRecognitionProperty();
        final List<Node> value;

        if (prop != null) {
            value = evaluateProperty(prop, nodeContext,
                                     recognitionContext.getXQueryExpressionRuleHelper(),
                                     recognitionContext.getXqueryParams(),
                                     recognitionContext.getContextType());
        } else {
            value = Collections.emptyList();
        }

        return value;
    }


    /**
     * Computes the matching order item parameter specification for the specified order item.
     *
     * @param item Order item instance being created.
     *
     * @param orderItemContext Context for the {@literal Recognition} property.
     *
     * @param value Raw order item parameter specification value.
     *
     * @param nodeContext Context for XQuery expression evaluation.
     *
     * @return Order item parameter specification that the specified order item maps to; may be {@code null}.
     *
     * @throws XMLRuleException Error occurred while computing the specified attribute's value.
     */
    public OrderItemParameterSpecificationType processRecognitionAttribute(final OrderItem item,
                                                                           final OrderItemParameterRecognitionContext orderItemContext,
                                                                           final List<Node> value,
                                                                           final Node nodeContext)
            throws XMLRuleException {
        final ParameterPropertyType prop = orderItemContext.getRecognitionProperty();
        final OrderItemParameterSpecificationType paramSpec;

        // An empty or blank recognition result leaves the context property unset and the parameter
        // spec null.
        if (CollectionUtils.isNotEmpty(value)
              && StringUtils.isNotEmpty(getStringValue(value))) {
            paramSpec = evaluateRecognitionValue(value);
            if (paramSpec != null) {
                // On a match the recognition property is overwritten with the spec's Clark name,
                // as in {namespace}localName, so later readers see one canonical form regardless
                // of how the input named it.
                final String universalSyntax = model.getClarkName(paramSpec);
                setRecognitionContextProperty(orderItemContext, prop, normalizeRecognitionValue(universalSyntax));
            } else {
                LOG.warn(getStringValue(value) + " does not resolve to a deployed order item parameter specification entity.");
                // An unresolved value is stored unchanged so the raw recognition text stays
                // visible on the item.
                setRecognitionContextProperty(orderItemContext, prop, value);
            }
        } else {
            paramSpec = null;
        }

        logAttributePersistence(orderItemContext.getContextType(), orderItemContext.getContextName(),
                                OrderItemPropertyAttribute.RECOGNITION.getLabel(),
                                paramSpec);
        item.setParameterSpec(paramSpec);

        return paramSpec;
    }


    /**
     * Computes the matching parameter specification for the specified order item.
     *
     * @param propertyValue Raw order item specification value.
     *
     * @return Order item parameter specification that the specified order item maps to; may be {@code null}.
     */
    private OrderItemParameterSpecificationType evaluateRecognitionValue(
            final List<Node> propertyValue) {
        final String parameterSpecKey = getStringValue(propertyValue);
        // Lookup by key is tried first; only if that gives null is the value resolved as an entity
        // name within the item spec's namespace.
        OrderItemParameterSpecificationType parameterSpec =
                this.model.getOrderItemParameterSpecification(parameterSpecKey);

        if (LOG.isDebugEnabled()) {
            LOG.debug("Order item parameter specification resolution by key '" + parameterSpecKey
                    + "' resolved to: " + parameterSpec);
        }

        if (parameterSpec == null) {
            // The cast assumes findEntity returns this type or null for
            // OrderItemParameterSpecificationType.type; any other entity type would throw
            // ClassCastException.
            parameterSpec = (OrderItemParameterSpecificationType)
                    getEntityResolver().findEntity(OrderItemParameterSpecificationType.type,
                                                  propertyValue, this.itemSpec.getNamespace());
            if (LOG.isDebugEnabled()) {
                LOG.debug("Order item parameter specification resolution by name '" + getStringValue(propertyValue)
                        + "' resolved to: " + parameterSpec);
            }
        }

        return parameterSpec;
    }


    /**
     * Creates an XML subtree with universal syntax for use by the Recognition property within the Order Item property set.
     *
     * @param universalSyntax A {@literal String} representation of a universal syntax text value.
     * @return Created document node subtree.
     */
    private static List<Node> normalizeRecognitionValue(final String universalSyntax) {
        final List<Node> singleton = new ArrayList<Node>(1);
        // A fresh document is created just to own the text node, since DOM nodes need an owner
        // document.
        final Document doc = XMLHelper.getDocumentBuilder(false, false, true).newDocument();
        final Text text = doc.createTextNode(universalSyntax);
        singleton.add(text);

        return singleton;
    }


    /**
     * Computes the requested dynamic parameters attribute for the specified order item.
     *
     * @param item Order item instance being created.
     *
     * @param itemContext Order item DOM element or Saxon NodeOverNodeInfo equivalent.
     *
     * @throws XMLRuleException Error occurred while computing the specified attribute's value.
     */
    private void processDynamicParamsAttribute(final OrderItem item, final Node itemContext,
                                               final OrderItemParameterSpecificationType parameterSpec)
            throws XMLRuleException {
        final OrderItemPropertyAttribute attr = OrderItemPropertyAttribute.DYNAMIC_PARAMETERS;
        final OrderItemPropertyType prop = this.attributeProperties.get(attr);

        if (prop != null) {
            final DynamicParameterEvaluator evaluator =
                    new DynamicParameterEvaluator(this.model, this.itemSpec, this.xqueryParams,
                                                  itemContext, parameterSpec);
            final List<Node> value = evaluator.evaluate(prop.getName(), this.itemSpec.getNamespace(),
                                                  parameterSpec.getName(), itemContext);

            logAttributePersistence(item, attr, value);
            // An empty dynamic parameter result does not overwrite the property, so it keeps any
            // value set earlier.
            if (!value.isEmpty()) {
                setPropertyValue(item, prop, value);
            }
        }
    }


    /**
     * Computes the value for the specified order item property.
     *
     * @param item Order item instance being created.
     * @param property Order item property to be inspected.
     * @param orderItemContext Order item DOM element or Saxon NodeOverNodeInfo equivalent.
     *
     * @return Order item property value; may be {@code null}.
     *
     * @throws XMLRuleException Error occurred while resolving the order property's value.
     */
    private List<Node> processProperty(final OrderItem item,
                                       final OrderItemPropertyType property,
                                       final Node orderItemContext)
            throws XMLRuleException {
        final List<Node> value = evaluateProperty(property, orderItemContext);
        setPropertyValue(item, property, value);

        return value;
    }


    /**
     * Evaluates the XQuery expression for the specified order item property.
     *
     * @param property Order item property.
     * @param orderItemContext Order item DOM element or Saxon NodeOverNodeInfo equivalent.
     *
     * @return List of DOM {@link Node} instances resulting from the evaluation of the property's XQuery expression;
     *         never {@code null}.
     *
     * @throws XMLRuleException Error occurred while resolving the order property's value.
     */
    private List<Node> evaluateProperty(final OrderItemPropertyType property,
                                  final Node orderItemContext) throws XMLRuleException {
        final List<Node> value;

        if (property != null) {
            value = this.model.getXQueryExpressionRuleHelper()
                        .evaluateListAsNodes(property.getNodesetExpression(), orderItemContext, this.xqueryParams);

            logPropertyEvaluation(orderItemContext, property, value);
        } else {
            value = Collections.emptyList();
        }

        return value;
    }


    /**
     * Evaluates the specified parameter property's XQuery expression.
     *
     * @param property Parameter property.
     * @param nodeContext Context for XQuery expression evaluation.
     * @param xqueryHelper XQuery evaluator.
     * @param xqueryParams XQuery parameters map.
     * @param entityType Context type; typically {@code "parameter binding"} or {@code "order item"}.
     *
     * @return List of DOM {@link Node} instances resulting from the evaluation of the property's XQuery expression;
     *         never {@code null}.
     *
     * @throws XMLRuleException Error occurred while resolving the property's value.
     */
    public static List<Node> evaluateProperty(final ParameterPropertyType property,
                                              final Node nodeContext,
                                              final XQueryExpressionRuleHelper xqueryHelper,
                                              final Map<String, Object> xqueryParams,
                                              final String entityType) throws XMLRuleException {
        final List<Node> value;

        if (property != null) {
            value = xqueryHelper
                        .evaluateListAsNodes(property.getNodesetExpression(), nodeContext, xqueryParams);

            logPropertyEvaluation(entityType, nodeContext, property, value);
        } else {
            value = Collections.emptyList();
        }

        return value;
    }


    /**
     * Sets the specified value for the given order item property.
     *
     * @param item Order item instance being created.
     * @param property Order item property.
     * @param propertyValue Order Item property's resolved value.
     */
    private static void setPropertyValue(final OrderItem item,
                                         final OrderItemPropertyType property,
                                         final List<Node> propertyValue) {
        // Null properties mean an unmapped attribute, so nothing is stored and no log line is
        // written.
        if (property != null) {
            item.setProperty(property, propertyValue);
            logPropertyPersistence(item, property, propertyValue);
        }
    }


    /**
     * Sets the specified value for the given property in a parameter recognition context.
     *
     * @param recognitionContext Recognition evaluation context.
     * @param property Parameter property.
     * @param propertyValue Parameter property's resolved value.
     */
    private static void setRecognitionContextProperty(final ParameterRecognitionContext recognitionContext,
                                                      final ParameterPropertyType property,
                                                      final List<Node> propertyValue) {
        if (property != null) {
            recognitionContext.setProperty(property, propertyValue);
            logPropertyPersistence(recognitionContext.getContextName(), property, propertyValue);
        }
    }


    /**
     * Returns the string representation of the computed value.
     *
     * @param nodeValue Computed property value.
     *
     * @return String representation of the computed value, converted to XML notation as necessary.
     */
    public static String getStringValue(final List<Node> nodeValue) {
        final String value;

        // Null and empty lists both give null rather than an empty string.
        if (CollectionUtils.isNotEmpty(nodeValue)) {
            value = XMLHelper.asXML(nodeValue, false);
        } else {
            value = null;
        }

        return value;
    }


    /**
     * Returns the string representation of the computed value.
     *
     * @param node Computed property value.
     *
     * @return String representation of the computed value.
     */
    private static String getStringValue(final Node node) {
        final String value;

        if (node != null) {
            value = XMLHelper.asXML(node, false);
        } else {
            value = null;
        }

        return value;
    }


    /**
     * Logs debug information about the string attribute persistance.
     *
     * @param item Containing order item.
     * @param attr Attribute metadata.
     * @param nodeValue Computed attribute value.
     */
    private static void logAttributePersistence(final OrderItem item, final OrderItemPropertyAttribute attr,
                                                final List<Node> nodeValue) {
        if (attr != null && LOG.isDebugEnabled()) {
            final String value = getStringValue(nodeValue);
            LOG.debug("Setting order item '" + item + "' attribute '" + attr.getLabel() + "' value: " + value);
        }
    }


    /**
     * Logs debug information about the string attribute persistance.
     *
     * @param item Containing order item.
     * @param attr Attribute metadata.
     * @param value String attribute value.
     */
    private static void logAttributePersistence(final OrderItem item, final OrderItemPropertyAttribute attr,
                                                final String value) {
        if (attr != null && LOG.isDebugEnabled()) {
            LOG.debug("Setting order item '" + item + "' attribute '" + attr.getLabel() + "' value: " + value);
        }
    }


    /**
     * Logs debug information about the non-string attribute persistance.
     *
     * @param item Containing order item.
     * @param attr Attribute metadata.
     * @param value Entity instance representing the attribute's value.
     */
    private static void logAttributePersistence(final OrderItem item, final OrderItemPropertyAttribute attr,
                                                final EntityType value) {
        // Unlike the other overloads this one fails fast on null arguments even when debug logging
        // is off.
        Validate.notNull(item, "order item is null");
        Validate.notNull(attr, "order item attribute is null");
        logAttributePersistence("order item", item.toString(), attr.getLabel(), value);
    }


    /**
     * Logs debug information about the non-string attribute persistance.
     *
     * @param entityType Entity type; specifically, {@code "order item"} or {@code "parameter binding"}.
     * @param entityName Entity name; in other words, the order item's or parameter binding's name or string representation.
     * @param attrLabel Attribute's human-readable label as provided by the attribute enumeration.
     *
     * @param value Entity instance representing the attribute's value.
     */
    private static void logAttributePersistence(final String entityType, final String entityName,
                                                final String attrLabel, final EntityType value) {
        if (LOG.isDebugEnabled()) {
            // Entities are logged in {namespace}name form.
            final String stringValue = value != null
                                           ? '{' + value.getNamespace() + '}' + value.getName()
                                           : null;
            LOG.debug("Setting " + entityType + " '" + entityName + "' attribute '" + attrLabel + "' to entity: " + stringValue);
        }
    }


    /**
     * Logs debug information about the order item's property persistence.
     *
     * @param item Containing order item.
     * @param property Property metadata.
     * @param nodeValue Computed property value.
     */
    private static void logPropertyPersistence(final OrderItem item, final OrderItemPropertyType property,
                                               final List<Node> nodeValue) {
        logPropertyPersistence(item.toString(), property, nodeValue);
    }


    /**
     * Logs debug information about the order item's property persistence.
     *
     * @param entity Relates to either the containing order item or its parameter specification.
     * @param property Property metadata.
     * @param nodeValue Computed property value.
     */
    private static void logPropertyPersistence(final String entity, final ParameterPropertyType property,
                                               final List<Node> nodeValue) {
        if (property != null && LOG.isDebugEnabled()) {
            final String value = getStringValue(nodeValue);
            LOG.debug("Setting order item '" + entity + "' property '" + property.getName() + "' value: " + value);
        }
    }


    /**
     * Logs debug information about the order item's property evaluation.
     *
     * @param orderItemContext Order item context that was evaluated for the property's value.
     * @param property Property metadata.
     * @param nodeValue Computed property value.
     */
    private static void logPropertyEvaluation(final Node orderItemContext,
                                              final OrderItemPropertyType property,
                                              final List<Node> nodeValue) {
        logPropertyEvaluation("order item", orderItemContext, property, nodeValue);
    }


    /**
     * Logs debug information about the order item's property evaluation.
     *
     * @param entityType Context type; typically {@code "parameter binding"} or {@code "order item"}.
     * @param nodeContext Context that was evaluated for the property's value.
     * @param property Property metadata.
     * @param nodeValue Computed property value.
     */
    private static void logPropertyEvaluation(final String entityType,
                                              final Node nodeContext,
                                              final ParameterPropertyType property,
                                              final List<Node> nodeValue) {
        if (property != null && LOG.isDebugEnabled()) {
            final String item = getStringValue(nodeContext);
            final String value = getStringValue(nodeValue);
            LOG.debug("For " + entityType + " '" + item + "', property '" + property.getName() + "' evaluated to: " + value);
        }
    }

    /**
     * Collects the dependencies of the order item on items of other orders, skipping those on the base order.
     */
    private void determineDependenciesBetweenOrders(final OrderItem item, final long baseOrderId)
            throws XMLRuleException,
                   OrchestrationPlanGeneratorException {

        final List<OrderItem.InterOrderItemDependency> interOrderItemDependencies = new ArrayList<OrderItem.InterOrderItemDependency>();
        for (PropertyCorrelationOrderLineRelationship orderLineRelationship : this.itemSpec.getOrderItemDependencyArray()) {
            final List<Node> dependencies = this.model.getXQueryExpressionRuleHelper().evaluateListAsNodes(
                    orderLineRelationship.getOrderItemSelector(), item.getOrderItemElement(), this.xqueryParams);
            for (Node node : dependencies) {
                // Selector results that are not elements, such as text or attribute nodes, are
                // ignored without error.
                if (node instanceof Element) {
                    Element dependency = (Element) node;
                    try {
                        // Long.valueOf throws NumberFormatException on a missing attribute, since
                        // getAttribute then returns an empty string; that aborts item creation
                        // with an OrchestrationPlanGeneratorException rather than skipping the one
                        // node.
                        final Long fromOrderId = Long.valueOf(dependency.getAttribute("fromOrderId"));
                        final Long fromOrderItemId = Long.valueOf(dependency.getAttribute("fromOrderItemId"));
                        // Dependencies on the base order are dropped; only links to items of other
                        // orders are kept.
                        if (fromOrderId.longValue() == baseOrderId) {
                            continue;
                        }
                        // If ParentOrder is absent, or the fromOrderId is different consider this order
                        interOrderItemDependencies.add(item.new InterOrderItemDependency(fromOrderId.longValue(),
                                fromOrderItemId.longValue()));
                    } catch (NumberFormatException e) {
                        LOG.error("Failed to compute fromOrderId/fromOrderItemId from the Dependency Node : "
                                + XMLHelper.prettyPrintXML(dependency), e);
                        throw new OrchestrationPlanGeneratorException("Failed to Determine Inter-Order Dependencies", e);
                    }
                }
            }
        }
        // The list is always set, and is empty when the spec declares no dependency selectors or
        // none match.
        item.setInterOrderItemDependencies(interOrderItemDependencies);
    }

    /**
     * Checks whether the underlying node of the given node supports
     * <code>{@link Node#setUserData}</code> method.
     *
     * @param node
     *            the node to be checked.
     * @return whether the node supports <code>setUserData</code>.
     */
    private static boolean isSetUserDataSupported(final Node node) {
        // User data requires DOM Level 3 Core support on the node.
        try {
            // isSupported asks whether the node's implementation supports the DOM Level 3 Core
            // feature set, which is the level that defines setUserData; a wrapper that answers
            // false sends createOrderItem to the fallback context instead.
            return node.isSupported("Core", "3.0");
        } catch (final Exception e) {
            // A node that cannot answer the feature query is treated as unsupported.
            return false;
        }
    }


    /**
     * Adds support for instance-specific user data to <code>{@link ElementOverNodeInfo}</code> class.
     * This is necessary because setUserData method is not supported by Saxon.
     */
    static class ElementOverNodeInfoWithUserData extends ElementOverNodeInfo {

        /**
         * Created lazily on the first non-null key, so nodes that never get user data carry no
         * map.
         */
        private Map<String, DataAndHandlerHolder> userData;

        /**
         * Constructor.
         *
         * @param nodeInfo NodeInfo that should be wrapped by this class.
         */
        public ElementOverNodeInfoWithUserData(final NodeInfo nodeInfo) {
            this.node = nodeInfo;
        }


        @Override
        public Object setUserData(final String key, final Object data, final UserDataHandler handler) {
            // Null keys are ignored and return null; a null value removes the key and returns the
            // previous data, as DOM setUserData requires.
            if (key != null) {
                if (userData == null) {
                    userData = new HashMap<String, DataAndHandlerHolder>();
                }
                if (data == null) {
                    final DataAndHandlerHolder oldData = userData.remove(key);
                    if (oldData != null) {
                        return oldData.getData();
                    }
                } else {
                    // The handler is stored with the data, but this class never invokes it.
                    final DataAndHandlerHolder oldData = userData.put(key, new DataAndHandlerHolder(data, handler));
                    if (oldData != null) {
                        return oldData.getData();
                    }
                }
            }
            return null;
        }


        @Override
        public Object getUserData(final String key) {
            if (userData != null) {
                final DataAndHandlerHolder data = userData.get(key);
                if (data != null) {
                    return data.getData();
                }
            }
            return null;
        }
    }


    /**
     * {@link AbstractParameterEvaluator Order item parameter evaluator} implementation that recognizes dynamic parameters.
     *
     */
    static class DynamicParameterEvaluator extends AbstractParameterEvaluator {

        /** Model that defines the fulfillment process operating on an order item. */
        private final Model model;

        /** Order item specification for the order items that this factory can instantiate. */
        private final OrderItemSpec itemSpec;

        /** Context in which this order item is being evaluated. */
        private final Node orderItemContext;

        /** Order item parameter specification resolved for the order item. */
        private final OrderItemParameterSpecificationType parameterSpec;


        /**
         * Constructor.
         *
         * @param model Model that defines the fulfillment process operating on an order item.
         * @param itemSpec Order item specification for the order items that this factory can instantiate.
         * @param xQueryParams Map of parameters to supply to XQuery expressions used when evaluating
         *                     the various order item properties.
         * @param orderItemContext Context in which this order item is being evaluated.
         * @param parameterSpec Order item parameter specification resolved for the order item.
         */
        public DynamicParameterEvaluator(final Model model, final OrderItemSpec itemSpec,
                                         final Map<String, Object> xQueryParams,
                                         final Node orderItemContext,
                                         final OrderItemParameterSpecificationType parameterSpec) {
            // The superclass call must come first in Java, so a null model throws
            // NullPointerException here before its Validate check can run.
            super(model.getXQueryExpressionRuleHelper(), xQueryParams);

            Validate.notNull(model, "Model is null");
            Validate.notNull(itemSpec, "Order Item Specification is null");
            Validate.notNull(orderItemContext, "Order Item XQuery evaluation context is null");
            Validate.notNull(parameterSpec, "Order Item Parameter Spec is null");

            this.model = model;
            this.itemSpec = itemSpec;
            this.orderItemContext = orderItemContext;
            this.parameterSpec = parameterSpec;
        }


        @Override
        protected ComplexDataTypeRefType getComplexDataType() {
            return this.parameterSpec.getComplexDataType();
        }


        @Override
        protected ParameterPropertyType[] getParameterBindingProperties() {
            // Parameter Binding and Order Item Parameter Binding both define parameter properties.
            // This will normalize the response from a possibly comprised binding entity.
            final ParameterPropertyType[] props;
            final ParameterBindingType binding = getParameterBindingType(this.parameterSpec.getName());
            // Only an OrderItemParameterBindingType carries parameter bindings; any other or
            // missing binding gives an empty array rather than null.
            if (binding != null && binding instanceof OrderItemParameterBindingType) {
                final OrderItemParameterBindingType orderItemBinding =
                        (OrderItemParameterBindingType)binding;
                props = orderItemBinding.getParameterBindingArray();
            } else {
                props = new ParameterPropertyType[] {};
            }

            return props;
        }


        @Override
        protected ParameterBindingType getParameterBindingType(final String parameterSpecKey) {
            // The key argument is ignored; the binding always comes from this evaluator's item
            // spec and parameter spec.
            return this.model.getOrderItemParameterBinding(this.itemSpec, this.parameterSpec);
        }
    }


    /**
     * {@link ParameterRecognitionContext} implementation for {@link OrderItem} entities.
     */
    static class OrderItemParameterRecognitionContext implements ParameterRecognitionContext {

        /** Context type of this recognition context. */
        private static final String CONTEXT_TYPE = "order item";


        /** Model that defines the fulfillment process operating on an order item. */
        private final Model model;

        /** Order item being evaluated. */
        private final OrderItem orderItem;

        /** Map of parameters to supply to XQuery expressions used when evaluating the various order item properties. */
        private final Map<String, Object> xqueryParams;

        /** Mapped {@literal Recognition} property. */
        private final OrderItemPropertyType recognitionProp;


        /**
         * Constructor.
         *
         * @param model Model that defines the fulfillment process operating on an order item.
         * @param item Order item being evaluated.
         * @param recognitionProp Mapped {@literal Recognition} property; may be {@code null}.
         * @param xqueryParams Map of parameters to supply to XQuery expressions used when evaluating the various order item properties.
         */
        public OrderItemParameterRecognitionContext(final Model model, final OrderItem item,
                                                    final ParameterPropertyType recognitionProp,
                                                    final Map<String, Object> xqueryParams) {
            Validate.notNull(model, "Model is null");
            Validate.notNull(item, "Order Item is null");

            this.model = model;
            this.orderItem = item;
            // The cast means any other ParameterPropertyType subtype fails at construction with
            // ClassCastException; null passes through.
            this.recognitionProp = (OrderItemPropertyType)recognitionProp;

            // An empty or null map is normalised to an immutable empty map, as in the factory
            // constructor.
            if (MapUtils.isNotEmpty(xqueryParams)) {
                this.xqueryParams = xqueryParams;
            } else {
                this.xqueryParams = Collections.emptyMap();
            }
        }


        @Override
        public ParameterPropertyType getRecognitionProperty() {
            return this.recognitionProp;
        }


        @Override
        public XQueryExpressionRuleHelper getXQueryExpressionRuleHelper() {
            return this.model.getXQueryExpressionRuleHelper();
        }


        @Override
        public Map<String, Object> getXqueryParams() {
            return this.xqueryParams;
        }


        @Override
        public String getContextName() {
            return this.orderItem.toString();
        }


        @Override
        public String getContextNamespace() {
            return this.orderItem.getNamespace();
        }


        @Override
        public String getContextType() {
            return CONTEXT_TYPE;
        }


        @Override
        public String getParameterSpecKey() {
            // The key is null until processRecognitionAttribute sets a parameter spec on the order
            // item.
            if (this.orderItem.getParameterSpec() != null) {
                return this.orderItem.getParameterSpec().getName();
            }

            return null;
        }


        @Override
        public void setParameterSpecKey(final String paramSpec) {
            // Not supported
        }


        @Override
        public void setProperty(final ParameterPropertyType property, final List<Node> propertyValue) {
            // Only order item properties can be stored on the order item; any other property type
            // fails here with IllegalArgumentException.
            Validate.isInstanceOf(OrderItemPropertyType.class, property);
            this.orderItem.setProperty((OrderItemPropertyType)property, propertyValue);
        }
    }
}
