/*
 * Turns an order's control data into enrichment of an orchestration plan. It sets order component
 * keys and flags components that lack one as deleted, copies durations and associated order items
 * from a cached generated plan, and builds transformed order items with their mapping contexts,
 * physical hierarchies and component membership. A fresh Enricher holds the per-plan state for
 * each enrich call, while the outer class supplies lookups that read single children, format
 * values and resolve specifications, properties and entities through the metadata provider.
 * Malformed or unresolvable control data is reported by IllegalArgumentException carrying an XML
 * rendering of the offending instance. The steps inside Enricher.enrich depend on one another,
 * since source and transformed items must be keyed by ID before mapping contexts are read.
 */
package oracle.communications.ordermanagement.orchestration.execution.provider.impl;

import com.brivanex.oms.jsp.xmlapi.XMLProcessorUtil;
import com.brivanex.oms.model.datadictionary.DataFormat;
import com.brivanex.oms.model.datadictionary.DataValue;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;
import com.brivanex.oms.model.order.DataInstance;
import com.brivanex.oms.view.visitor.ViewVisitor;
import com.brivanex.oms.view.visitor.base.DefaultViewWalker;
import com.brivanex.oms.view.visitor.base.XmlStringViewVisitor;
import com.oracle.xmlns.communications.ordermanagement.model.AbstractExpressionRuleType;
import com.oracle.xmlns.communications.ordermanagement.model.EntityType;
import com.oracle.xmlns.communications.ordermanagement.model.FulfillmentModeRef;
import com.oracle.xmlns.communications.ordermanagement.model.LocalOrderItemPropertyRef;
import com.oracle.xmlns.communications.ordermanagement.model.MappingRuleType;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationPlanOutputType;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationSequenceRefType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderComponentOutputType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemHierarchyRefType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemHierarchyType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemKeyType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpec;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpecRef;
import com.oracle.xmlns.communications.ordermanagement.model.ProductSpec;
import com.oracle.xmlns.communications.ordermanagement.model.ProductSpecRef;
import com.oracle.xmlns.communications.ordermanagement.model.RelationshipSpecRefType;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;

import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponent;
import oracle.communications.ordermanagement.orchestration.execution.OrderItem;
import oracle.communications.ordermanagement.orchestration.execution.TransformedOrderItem;
import oracle.communications.ordermanagement.orchestration.execution.cache.jboss.impl.AppServerOrchestrationPlanCacheManager;
import oracle.communications.ordermanagement.orchestration.execution.impl.AbstractOrderComponentImpl;
import oracle.communications.ordermanagement.orchestration.execution.impl.AttributeMappingContextImpl;
import oracle.communications.ordermanagement.orchestration.execution.impl.MappingContextImpl;
import oracle.communications.ordermanagement.orchestration.execution.impl.TransformedOrderItemImpl;
import oracle.communications.ordermanagement.orchestration.execution.provider.OrchestrationMetadataProvider;
import oracle.communications.ordermanagement.orchestration.execution.provider.PlanEnrichmentDataProvider;
import oracle.communications.ordermanagement.orchestration.execution.provider.PlanEnrichmentProvider;
import oracle.communications.ordermanagement.orchestration.generation.OrchestrationXQueryFunctions;
import oracle.communications.ordermanagement.rule.XMLRuleException;
import oracle.communications.ordermanagement.rule.XQueryExpressionRuleHelper;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Provides enrichment for orchestration plan data objects from control data.
 */
public class ControlDataEnrichmentProviderImpl implements PlanEnrichmentProvider {

    /**
     * Shared logger; missing component keys, unresolved associated items and unkeyed hierarchy
     * items are logged as warnings and skipped instead of failing enrichment.
     */
    private static final Log LOG = LogFactory.getLog(ControlDataEnrichmentProviderImpl.class);

    /**
     * Mnemonics matched through findChildren. "TransformedOrderItem" and "transformedOrderItem"
     * differ only in case and are searched at different levels: the first directly under the
     * control data root, the second under an order component instance.
     */
    private static final String SOURCE_ITEM_MNEMONIC = "OrderItem";
    // the TransformedOrderItem is a top-level element
    private static final String TRANSFORMED_ITEM_MENMONIC = "TransformedOrderItem";
    // the TransformedOrderItem is a child element
    private static final String COMPONENT_TRANSFORMED_ITEM_MENMONIC = "transformedOrderItem";
    /**
     * Looked up under each component's transformedOrderItem entry; its instance carries the
     * complex type and ID property used to find the matching transformed item.
     */
    private static final String ORDER_ITEM_REF_MNEMONIC = "orderItemRef";
    /**
     * Single child of the control data root holding ProviderFunction entries; required once any
     * transformed items exist.
     */
    private static final String MAPPING_CONTEXT_MNEMONIC = "MappingContext";
    private static final String PROVIDER_FUNCTION_MNEMONIC = "ProviderFunction";
    /**
     * This namespace and name pair names provider functions and mapping rules; the name child
     * alone also gives the path of an attribute mapping's Source and Target.
     */
    private static final String NAMESPACE_MNEMONIC = "namespace";
    private static final String NAME_MNEMONIC = "name";
    private static final String TARGET_MAPPING_MNEMONIC = "TargetMapping";
    private static final String TARGET_MNEMONIC = "target";
    private static final String SOURCE_MAPPING_MNEMONIC = "SourceMapping";
    private static final String SOURCE_MNEMONIC = "source";
    /**
     * Source mappings with at least one instantiating rule mark their source item as primary;
     * apart from that, both kinds of rule are processed the same way.
     */
    private static final String INSTANTIATING_MAPPING_RULE_MNEMONIC = "InstantiatingMappingRule";
    private static final String MAPPING_RULE_MNEMONIC = "MappingRule";
    private static final String ATTRIBUTE_MAPPING_MNEMONIC = "AttributeMapping";
    private static final String ATTRIBUTE_MAPPING_SOURCE_MNEMONIC = "Source";
    private static final String ATTRIBUTE_MAPPING_TARGET_MNEMONIC = "Target";
    private static final String MAPPING_RULE_ITEM_MNEMONIC = "mappingRuleItem";
    /**
     * Optional children of an attribute mapping's Target; when one is absent, the attribute
     * context's key path or key value stays unset.
     */
    private static final String INSTANCE_KEY_PATH_MNEMONIC = "instanceKeyPath";
    private static final String INSTANCE_KEY_MNEMONIC = "instanceKey";

    /**
     * Optional child of the control data root whose children are order component instances;
     * without it no component key is set and no component is flagged deleted.
     */
    private static final String FUNCTIONS_MNEMONIC = "Functions";
    private static final String ORDER_COMPONENT_KEY = "componentKey";
    
    
    /**
     * One helper per provider, created with the orchestration XQuery function namespaces and used
     * by evaluateKey to run hierarchy key expressions against an order item element.
     */
    private final XQueryExpressionRuleHelper xqueryExpressionRuleHelper = 
        new XQueryExpressionRuleHelper(OrchestrationXQueryFunctions.FUNCTION_NAMESPACES);
    private final OrchestrationMetadataProvider metadataProvider;
    private final PlanEnrichmentDataProvider planEnrichmentDataProvider;

    /**
     * Constructs a new enrichment data provider with the required dependencies.
     * @param metadataProvider Orchestration metadata provider
     * @param planEnrichmentDataProvider Supplies control data associated with an order ID
     */
    public ControlDataEnrichmentProviderImpl(
        OrchestrationMetadataProvider metadataProvider,
        PlanEnrichmentDataProvider planEnrichmentDataProvider) {
        // Both dependencies are checked eagerly, so a missing one fails at construction with
        // NullPointerException rather than on the first enrich call.
        Validate.notNull(metadataProvider, "Orchestration metadata provider is null.");
        Validate.notNull(planEnrichmentDataProvider, "Control data provider is null.");
        
        this.metadataProvider = metadataProvider;
        
        this.planEnrichmentDataProvider = planEnrichmentDataProvider;
    }

    @Override
    public void enrich(OrchestrationPlan plan) throws Exception {
        // A new Enricher per call keeps each plan's item maps and control data apart, so no
        // per-plan state is held on the provider itself.
        new Enricher(plan).enrich();
    }

    /**
     * Reads the spec's ID property name from metadata, then requires exactly one child with that
     * mnemonic. An absent or repeated child fails in getChild, and a child with no data value
     * fails here. Used for transformed items, source items and component item references alike.
     */
    private String getId(DataInstance itemInstance, OrderItemSpec itemSpec) throws IllegalArgumentException {
        LocalOrderItemPropertyRef idPropRef = metadataProvider.getPropertyRef(
            itemSpec, OrchestrationMetadataProvider.Property.ID);
        String idPropName = idPropRef.getStringValue();
        DataInstance idDataInstance = getChild(idPropName, itemInstance);
        String id = getValue(idDataInstance);

        if (id == null) {
            throw new IllegalArgumentException(
                "Cannot determine 'ID' property value via property '" + idPropName +
                "' from transformed order item " + toLogRepresentation(itemInstance));
        }
        return id;
    }

    /**
     * Same steps as getId for the NAME property, but a spec that defines no name property is
     * reported with the spec's qualified name before any child is read.
     */
    private String getName(DataInstance transformedItemDi, OrderItemSpec itemSpec) throws IllegalArgumentException {
        LocalOrderItemPropertyRef namePropRef = metadataProvider.getPropertyRef(
            itemSpec, OrchestrationMetadataProvider.Property.NAME);
        if (namePropRef == null) {
            QName itemSpecName = new QName(itemSpec.getNamespace(), itemSpec.getName());
            throw new IllegalArgumentException(
                "Cannot determine order item property for " + OrchestrationMetadataProvider.Property.NAME +
                " for order item specification " + itemSpecName);
        }

        String namePropName = namePropRef.getStringValue();
        DataInstance nameDi = getChild(namePropName, transformedItemDi);
        String name = getValue(nameDi);

        if (name == null) {
            throw new IllegalArgumentException(
                "Cannot determine 'name' property value via property '" + namePropName +
                "' from transformed order item " + toLogRepresentation(transformedItemDi));
        }

        return name;
    }

    /**
     * Resolves the order item specification from the instance's complex data type namespace and
     * name. Every transformed item and every component item reference passes through here, so an
     * unmapped type stops enrichment.
     */
    private OrderItemSpec getItemSpec(DataInstance orderItem) throws IllegalArgumentException {
        String cdtNamespace = orderItem.getComplexTypeNamespace();
        String cdtName = orderItem.getComplexTypeName();
        OrderItemSpec spec = metadataProvider.getItemSpecByCdtType(cdtNamespace, cdtName);
        if (spec == null) {
            throw new IllegalArgumentException(
                "CDT {" + cdtNamespace + "}" + cdtName + " is not associated with an order item specification; " +
                "defining transformed order item: " + toLogRepresentation(orderItem));
        }
        return spec;
    }

    /**
     * The fulfillment pattern property holds raw XML text, not a plain name. Its value is wrapped
     * in an element named after the property and parsed, and the resulting child nodes go to the
     * metadata provider, which resolves a deployed product spec in the item spec's namespace. Only
     * that entity's name and namespace are copied into the returned reference.
     */
    private ProductSpecRef getPatternRef(DataInstance transformedItemDi, OrderItemSpec itemSpec)
        throws IllegalArgumentException {

        LocalOrderItemPropertyRef patternPropRef = metadataProvider
            .getPropertyRef(itemSpec, OrchestrationMetadataProvider.Property.FULFILLMENT_PATTERN);

        if (patternPropRef == null) {
            QName itemSpecName = new QName(itemSpec.getNamespace(), itemSpec.getName());
            throw new IllegalArgumentException(
                "Cannot determine order item property for " +
                OrchestrationMetadataProvider.Property.FULFILLMENT_PATTERN +
                " for order item specification " + itemSpecName);
        }

        String patternPropName = patternPropRef.getStringValue();
        DataInstance patternDi = getChild(patternPropName, transformedItemDi);
        String patternPropVal = getValue(patternDi);
        if (patternPropVal == null) {
            throw new IllegalArgumentException(
                "Cannot determine 'fulfillment pattern' property value via property '" +
                patternPropName + "' from transformed order item " +
                toLogRepresentation(transformedItemDi));
        }

        // parse raw XML of fulfillment pattern entity from control data
        List<Node> patternNodes;
        try {
            // Example: property patternProp with value "<a/>text" becomes
            // "<patternProp><a/>text</patternProp>", and the root's child nodes, element and text
            // alike, are collected in document order. The value is embedded as-is, so it has to be
            // well-formed XML content.
            String xml = "<" + patternPropName + ">" + patternPropVal + "</" + patternPropName + ">";
            DocumentBuilder builder = XMLHelper.getDocumentBuilder(true, false, false);
            Reader stringReader = new StringReader(xml);
            InputSource is = new InputSource(stringReader);
            Document doc = builder.parse(is);
            Element docElem = doc.getDocumentElement();
            NodeList childNodeList = docElem.getChildNodes();
            int childNodesLength = childNodeList.getLength();
            patternNodes = new ArrayList<>(childNodesLength);
            for (int i = 0; i < childNodesLength; i++) {
                patternNodes.add(childNodeList.item(i));
            }
        } catch (Exception e) {
            // Any builder or parse failure is rethrown as IllegalArgumentException whose message
            // includes the cause's message and the containing item's XML.
            throw new IllegalArgumentException("Fulfillment pattern value '" + patternPropVal +
                "' from property '" + patternPropName + "' cannot be parsed to XML.  Details: " +
                e.getMessage() + " Containing transformed item: " +
                toLogRepresentation(transformedItemDi));
        }

        // obtain fulfillment pattern entity reflected in the raw XML
        EntityType pattern = metadataProvider.getEntity(ProductSpec.type, patternNodes, itemSpec.getNamespace());

        if (pattern == null) {
            throw new IllegalArgumentException(
                "Fulfillment pattern value '" + patternPropVal + "' from property '" +
                patternPropName + "' cannot be resolved to a deployed fulfillment pattern " +
                "entity for transformed item " + toLogRepresentation(transformedItemDi));
        }

        ProductSpecRef patternRef = ProductSpecRef.Factory.newInstance();
        patternRef.setName(pattern.getName());
        patternRef.setNamespace(pattern.getNamespace());
        return patternRef;
    }

    /**
     * Builds the provider function's QName from its required namespace and name children; a
     * failure from the QName constructor, such as a null local name, is reported with the
     * instance's XML.
     */
    private static QName getProviderFunctionName(DataInstance providerFunctionInstance) {
        DataInstance namespaceInstance = getChild(NAMESPACE_MNEMONIC, providerFunctionInstance);
        String provFuncNamespace = getValue(namespaceInstance);
        DataInstance nameInstance = getChild(NAME_MNEMONIC, providerFunctionInstance);
        String provFuncName = getValue(nameInstance);
        try {
            return new QName(provFuncNamespace, provFuncName);
        } catch (Exception e) {
            throw new IllegalArgumentException(
                "Cannot parse provider function name {" + provFuncNamespace + "}" + provFuncName +
                " to QName for provider function " + toLogRepresentation(providerFunctionInstance));
        }
    }

    /**
     * Resolves a deployed mapping rule entity from the namespace and name children of the rule
     * instance; the cast relies on the provider returning a MappingRuleType for
     * MappingRuleType.type.
     */
    private MappingRuleType getMappingRule(DataInstance mappingRuleInstance) {
        DataInstance mappingRuleNamespaceInstance = getChild(NAMESPACE_MNEMONIC, mappingRuleInstance);
        String mappingRuleNamespace = getValue(mappingRuleNamespaceInstance);
        DataInstance mappingRuleNameInstance = getChild(NAME_MNEMONIC, mappingRuleInstance);
        String mappingRuleName = getValue(mappingRuleNameInstance);

        MappingRuleType mappingRule = (MappingRuleType) metadataProvider.getEntity(
            MappingRuleType.type, mappingRuleNamespace, mappingRuleName);

        if (mappingRule == null) {
            throw new IllegalArgumentException(
                "Cannot find mapping rule entity with name {" + mappingRuleNamespace +
                "}" + mappingRuleName + " for mapping rule " + toLogRepresentation(mappingRuleInstance));
        }
        return mappingRule;
    }

    /**
     * Strict form of getOptionalChild: zero matches and several matches both throw, so callers of
     * getChild never receive null.
     */
    private static DataInstance getChild(String mnemonic, DataInstance parent)
        throws IllegalArgumentException {

        DataInstance child = getOptionalChild(mnemonic, parent);
        if (child != null) {
            return child;
        }
        throw new IllegalArgumentException("Unable to find single child with " +
            "mnemonic '" + mnemonic + "' under parent " + toLogRepresentation(parent));
    }

    /**
     * Returns the child only when exactly one matches. No match and duplicate matches both give
     * null, so a repeated optional child is treated as absent.
     */
    private static DataInstance getOptionalChild(String mnemonic, DataInstance parent) {
        Collection<DataInstance> children = parent.findChildren(mnemonic);

        if (children.size() == 1) {
            return children.iterator().next();
        }
        return null;
    }

    private static String getValue(DataInstance dataInstance) {
        // Unescaped form, used for IDs, names, keys and mapping paths read from control data.
        return getValue(dataInstance, false);
    }

    /**
     * A null instance, or one without a data value, yields null. Otherwise the value is formatted
     * by the XML data format registered for its data type, and markup characters are escaped when
     * requested.
     */
    private static String getValue(DataInstance dataInstance, boolean escapeData) {
        DataValue dataValue = dataInstance != null ? dataInstance.getDataValue() : null;
        String value;

        if (dataValue != null) {
            int dataType = dataValue.getDataType().getType();
            DataFormat formatter = XMLDataFormatFactory.getDataFormat(dataType);
            String formatted = formatter.format(dataValue);

            // values of data type 12 are never escaped
            if (escapeData && dataType != 12) {
                StringBuilder tmp = new StringBuilder();
                XMLProcessorUtil.xmlEscape(formatted, tmp);
                value = tmp.toString();
            } else {
                value = formatted;
            }
        } else {
            value = null;
        }

        return value;
    }

    /**
     * Produces the XML body of a property element for asElement. Container instances are
     * serialized child by child with the thread-local XML data format factory. Other instances
     * give their escaped simple value, which is null when no value is set.
     */
    private static String getContentAsXml(DataInstance dataInstance) {
        XMLDataFormatFactory factory = XMLDataFormatFactory.getThreadLocalXMLDataFormatFactory();

        int type = dataInstance.getType();
        String content;
        // instance types 4 and 14 carry child instances rather than a simple value
        if (type == 4 || type == 14) {
            StringBuilder sb = new StringBuilder();

            for (DataInstance child : dataInstance.getChildren()) {
                XMLProcessorUtil.createOrderDataXML(child, sb, factory);
            }

            content = sb.toString();
        } else {
            content = getValue(dataInstance, true);
        }

        return content;
    }

    /**
     * Links the transformed items of one spec into a parent/child tree, using the hierarchy's key
     * and parent-key expressions evaluated on each item's XML view. Map iteration order is not
     * fixed, so a child may be seen before its parent is keyed; such items are deferred and
     * attached in a second pass once every key is known.
     */
    void buildHierarchy(
        OrderItemHierarchyType hierarchyDef,
        Map<DataInstance, TransformedOrderItemImpl> transformedItemsByDataInstance)
        throws Exception {

        // Map to store all items by key
        Map<String, TransformedOrderItem> allOrderItemsByKey = new HashMap<>();
        // Map to store items whose parent was not yet known when they were processed,
        // along with their parent keys; these are resolved once all items have been keyed.
        Map<TransformedOrderItemImpl, String> orphanedOrderItems = new HashMap<>();
        OrderItemKeyType keyDef = hierarchyDef.getKey();
        OrderItemKeyType parentKeyDef = hierarchyDef.getParentKey();

        for (Map.Entry<DataInstance, TransformedOrderItemImpl> entry :
            transformedItemsByDataInstance.entrySet()) {

            DataInstance orderItemDataInstance = entry.getKey();
            TransformedOrderItemImpl orderItem = entry.getValue();
            Element orderItemElem = asElement(orderItem, orderItemDataInstance);

            // Items whose key expressions yield an empty string are not registered, so nothing can
            // attach to them as a child; a duplicate key keeps the later item.
            String key = evaluateKey(keyDef, orderItemElem);
            if (StringUtils.isNotEmpty(key)) {
                allOrderItemsByKey.put(key, orderItem);
            } else {
                LOG.warn("Hierarchy key definition " + keyDef +
                    " does not evaluate to a value when applied against " +
                    XMLHelper.asXML(orderItemElem));
            }

            // Example: item A keys to "10" with parent key "", and item B keys to "11" with parent
            // key "10". If B is visited first, "10" is still unknown and B is deferred; the second
            // pass then finds A under "10" and adds B as its child.
            String parentKey = evaluateKey(parentKeyDef, orderItemElem);
            TransformedOrderItem parent = allOrderItemsByKey.get(parentKey);
            if (parent == null) {
                orphanedOrderItems.put(orderItem, parentKey);
            } else {
                parent.addChild(orderItem);
            }
        }

        // A deferred item whose parent key matches no registered item stays unattached and so acts
        // as a root of the hierarchy.
        for (Map.Entry<TransformedOrderItemImpl, String> entry : orphanedOrderItems.entrySet()) {
            TransformedOrderItemImpl orphan = entry.getKey();
            String parentKey = entry.getValue();
            TransformedOrderItem parent = allOrderItemsByKey.get(parentKey);

            if (parent != null) {
                parent.addChild(orphan);
            }
        }
    }

    /**
     * Finds the hierarchy definition by exact name among those declared on the spec; a missing
     * definition is an error, not a skipped hierarchy.
     */
    private static OrderItemHierarchyType getHierarchy(String name, OrderItemSpec spec)
        throws IllegalArgumentException {

        for (OrderItemHierarchyType hier : spec.getHierarchyArray()) {
            if (name.equals(hier.getName())) {
                return hier;
            }
        }
        throw new IllegalArgumentException("No order item hierarchy definition named " + name +
            " found for order item specification " + spec.getName());
    }

    /**
     * Builds a key by concatenating the string result of each nodeset expression in declared
     * order; for example, results "ACC" and "42" give "ACC42". With no expressions the key is
     * empty, which buildHierarchy treats as unkeyed.
     */
    private String evaluateKey(OrderItemKeyType keyDef, Element orderItemElem) throws XMLRuleException {

        StringBuilder key = new StringBuilder();
        AbstractExpressionRuleType[] nodesetExpressionList = keyDef.getNodesetExpressionArray();
        if (ArrayUtils.isNotEmpty(nodesetExpressionList)) {
            for (AbstractExpressionRuleType rule : nodesetExpressionList) {
                String value = xqueryExpressionRuleHelper.evaluateString(rule, orderItemElem, null);
                key.append(value);
            }
        } else {
            LOG.warn("Key definition " + keyDef + " does not define any expressions.");
        }

        return key.toString();
    }

    /**
     * Renders an item and its control data properties as an element in the order management model
     * namespace, so that key expressions can be evaluated against it. The id attribute is the
     * item's node index; the name and the spec and product spec references follow, then one child
     * element per property.
     */
    private static Element asElement(
        TransformedOrderItemImpl orderItem,
        DataInstance orderItemInstance) throws SAXException, IOException {

        StringBuilder xml = new StringBuilder();
        xml.append("<osm:orderItem xmlns:osm=\"").append("http://xmlns.oracle.com/communications/ordermanagement/model").
            append("\" id=\"").append(orderItem.getNodeIndex()).append("\">");

        xml.append("<osm:name>");
        XMLProcessorUtil.xmlEscape(orderItem.getName(), xml);
        xml.append("</osm:name>");
        xml.append("<osm:orderItemSpec>");
        OrderItemSpecRef specRef = orderItem.getOrderItemSpecRef();
        xml.append("<osm:name>").append(specRef.getName()).append("</osm:name>");
        xml.append("<osm:namespace>").append(specRef.getNamespace()).append("</osm:namespace>");
        xml.append("</osm:orderItemSpec>");

        xml.append("<osm:productSpec>");
        ProductSpecRef patternRef = orderItem.getProductSpec();
        xml.append("<osm:name>").append(patternRef.getName()).append("</osm:name>");
        xml.append("<osm:namespace>").append(patternRef.getNamespace()).append("</osm:namespace>");
        xml.append("</osm:productSpec>");

        // The prop prefix is bound to the item spec namespace, so each property element is named
        // prop:<mnemonic> in that namespace.
        xml.append("<osm:properties xmlns:prop=\"").append(specRef.getNamespace()).append("\">");
        for (DataInstance propInstance : orderItemInstance.getChildren()) {
            String mnemonic = propInstance.getMnemonic();
            xml.append("<prop:").append(mnemonic);

            String cdtName = propInstance.getComplexTypeName();
            String cdtNamespace = propInstance.getComplexTypeNamespace();
            // Complex-typed properties also carry an xsi:type bound to their own type namespace
            // and a type attribute in {namespace}name form.
            if (isComplexType(cdtName, cdtNamespace)) {
                xml.append(" xmlns:cdt=\"").append(cdtNamespace).
                    append("\" xmlns:xsi=\"").append("http://www.w3.org/2001/XMLSchema-instance").
                    append("\" xsi:type=\"cdt:").append(cdtName).
                    append("\" type=\"{").append(cdtNamespace).append("}").
                    append(cdtName).append("\"");
            }
            xml.append(">");

            // The item name is escaped above and property content is escaped by getContentAsXml,
            // while the spec and pattern fields are appended unescaped, so markup characters in
            // those fields would break the parse below.
            String content = getContentAsXml(propInstance);
            if (content != null) {
                xml.append(content);
            }

            xml.append("</prop:").append(mnemonic).append(">");
        }
        xml.append("</osm:properties>");

        xml.append("</osm:orderItem>");

        // Parsing the built text yields the DOM element the XQuery helper evaluates; malformed
        // text reaches the caller as SAXException.
        DocumentBuilder builder13 = XMLHelper.getDocumentBuilder(true, false, true);
        Reader reader = new StringReader(xml.toString());
        InputSource is = new InputSource(reader);
        Document doc = builder13.parse(is);
        return doc.getDocumentElement();
    }

    /**
     * True when both type name and namespace are present and the pair is not the omsAny type of
     * the namespace checked here; only such properties get type attributes in asElement.
     */
    private static boolean isComplexType(String typeName, String typeNs) {
        return typeName != null && typeNs != null &&
               !("urn:com:metasolv:oms:xmlapi:1".equals(typeNs) && "omsAny".equals(typeName));
    }

    /**
     * Copies just the spec's name and namespace into a fresh reference for the transformed item.
     */
    private static OrderItemSpecRef createItemSpecRef(OrderItemSpec itemSpec) {
        OrderItemSpecRef ref = OrderItemSpecRef.Factory.newInstance();
        ref.setName(itemSpec.getName());
        ref.setNamespace(itemSpec.getNamespace());
        return ref;
    }

    /**
     * Renders an instance and its descendants as an XML string for error and log messages; a null
     * instance gives null, which string concatenation prints as "null".
     */
    private static String toLogRepresentation(DataInstance di) {
        if (di != null) {
            ViewVisitor visitor = new XmlStringViewVisitor();
            DefaultViewWalker.getInstance().visitView(di, visitor);
            return visitor.toString();
        }
        return null;
    }

    /**
     * Processes the data instances for a single orchestration plan to produce an enriched
     * orchestration plan.
     */
    public class Enricher {

        /**
         * Per-plan state. transformedItemsBySpec groups items by spec and keys them by data
         * instance, so items that share an ID still stay apart there for hierarchy building, while
         * transformedItemsById holds one item per ID.
         */
        private final OrchestrationPlan plan;
        private final long orderId;
        private final Map<OrderItemSpec, Map<DataInstance, TransformedOrderItemImpl>>
            transformedItemsBySpec =
            new HashMap<>();
        private final Set<OrderItem> primaryItems = new HashSet<>();

        /**
         * Filled in step by step by enrich. sourceItemsById stays null when the plan has no order
         * items, and transformedItemsById is set only after transformed items are found.
         */
        private DataInstance controlDataInstance;
        private Collection<DataInstance> sourceItemInstances;
        private Collection<DataInstance> transformedItemInstances;
        private Map<String, TransformedOrderItemImpl> transformedItemsById;
        private Map<String, OrderItem> sourceItemsById;

        /**
         * Constructs an enricher instance for a single plan.
         */
        public Enricher(OrchestrationPlan plan) {
            this.plan = plan;
            // The order ID is read once and used for the control data lookup, the cached generated
            // plan and log messages.
            this.orderId = plan.getPlanContext().getOrderID();
        }

        /**
         * Enriches the plan.
         */
        public void enrich() throws Exception {
            // Steps run in a fixed order. Component keys and generated plan data are applied
            // before the transformed-item check, so they take effect even for orders without
            // transformed items.
            controlDataInstance = planEnrichmentDataProvider.getControlDataInstance(orderId);

            if (controlDataInstance == null) {
                throw new IllegalArgumentException("Unable to retrieve control " +
                    "data for order ID " + orderId + ".  Plan cannot be enriched: " + plan);
            }
            
            // Enrich the plan with the order component keys
            DataInstance functionsDataInstance = getOptionalChild(FUNCTIONS_MNEMONIC, controlDataInstance);
            enrichPlanWithOrderComponentKeys(functionsDataInstance);
   
            sourceItemInstances = controlDataInstance.findChildren(SOURCE_ITEM_MNEMONIC);

            // Enrich the plan with the generated plan information.
            enrichFromGeneratedOrchestrationPlan();

            transformedItemInstances = controlDataInstance.findChildren(TRANSFORMED_ITEM_MENMONIC);
            // An empty or absent list ends enrichment here, leaving mapping contexts, hierarchies
            // and component membership untouched.
            if (CollectionUtils.isEmpty(transformedItemInstances)) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Orchestration plan contains no transformed order items; " +
                        "skipping enrichment: " + toLogRepresentation(controlDataInstance));
                }
                return;
            }

            // Source IDs must be indexed before the mapping context is read, because getSourceItem
            // resolves mapping sources through sourceItemsById.
            initSourceItemsById();

            // all transformed item instances

            transformedItemsById = new HashMap<>(transformedItemInstances.size());
            // createTransformedItem also records each item in transformedItemsBySpec; a repeated
            // ID replaces the earlier entry in this map.
            for (DataInstance transformedItemInstance : transformedItemInstances) {
                TransformedOrderItemImpl transformedItem = createTransformedItem(transformedItemInstance);
                transformedItemsById.put(transformedItem.getId(), transformedItem);
            }

            // MappingContext must occur exactly once when transformed items exist; getChild throws
            // for none or several.
            DataInstance mappingContextInstance = getChild(
                MAPPING_CONTEXT_MNEMONIC, controlDataInstance);
            if (mappingContextInstance == null) {
                throw new IllegalArgumentException("Transformed item instances encountered but no " +
                    "mapping contexts found: " + toLogRepresentation(controlDataInstance));
            }
            // Mapping contexts refer to transformed items by ID, so every transformed item has to
            // be created above before this runs.
            processMappingContext(mappingContextInstance);

            // Hierarchies are built per specification, so items of different specs never become
            // parent and child.
            for (Map.Entry<OrderItemSpec, Map<DataInstance, TransformedOrderItemImpl>> entry : 
                transformedItemsBySpec.entrySet()) {
                OrderItemSpec spec = entry.getKey();
                Map<DataInstance, TransformedOrderItemImpl> items = entry.getValue();
                buildPhysicalHierarchy(spec, items);
            }

            // Items are added to the plan after their hierarchy links are set; component
            // membership is then resolved from the same ID map.
            transformedItemsById.values().forEach(plan::addTransformedOrderItem);

            addTransformedItemsToComponents();
        }

        /**
         * Creates an transformed order item instance from a control data instance.
         */
        public TransformedOrderItemImpl createTransformedItem(DataInstance transformedItemDi)
            throws IllegalArgumentException {

            // Plan name and fulfillment mode are copied into every transformed item. The spec is
            // resolved first because the name, ID and pattern property names all come from it.
            OrchestrationSequenceRefType sequenceRef = plan.getPlanName();
            FulfillmentModeRef modeRef = plan.getFulfillmentMode();

            OrderItemSpec itemSpec = getItemSpec(transformedItemDi);
            OrderItemSpecRef itemSpecRef = createItemSpecRef(itemSpec);

            String name = getName(transformedItemDi, itemSpec);

            // Node index of the control data instance, later written as the id attribute in
            // asElement.
            long itemNodeIndex = transformedItemDi.getIndex();

            String id = getId(transformedItemDi, itemSpec);

            ProductSpecRef patternRef = getPatternRef(transformedItemDi, itemSpec);

            TransformedOrderItemImpl transformedItem = new TransformedOrderItemImpl(
                plan, name, orderId, itemNodeIndex, itemSpecRef,
                modeRef, patternRef, sequenceRef, id);

            // Registering by spec here is what feeds buildPhysicalHierarchy.
            addTransformedItemBySpec(itemSpec, transformedItemDi, transformedItem);
            return transformedItem;
        }

        /**
         * Walks the ProviderFunction children. Each function sets its QName on every target it
         * maps, so a target mapped by two functions keeps the later one.
         */
        private void processMappingContext(DataInstance mappingContextInstance) {
            for (DataInstance providerFunctionInstance :
                mappingContextInstance.findChildren(PROVIDER_FUNCTION_MNEMONIC)) {

                processProviderFunction(providerFunctionInstance);
            }
        }

        private void processProviderFunction(DataInstance providerFunctionInstance) {
            QName providerFunctionName = getProviderFunctionName(providerFunctionInstance);

            for (DataInstance targetMappingInstance :
                providerFunctionInstance.findChildren(TARGET_MAPPING_MNEMONIC)) {

                processTargetMapping(targetMappingInstance, providerFunctionName);
            }
        }

        /**
         * Each target mapping names one transformed item. Each nested source mapping links a
         * source order item to it in both directions, after that mapping's rules are processed.
         */
        private void processTargetMapping(DataInstance targetMappingInstance, QName providerFunction) {
            TransformedOrderItemImpl targetItem = getTargetItem(targetMappingInstance);
            targetItem.setProviderFunctionName(providerFunction);

            for (DataInstance sourceMappingInstance :
                targetMappingInstance.findChildren(SOURCE_MAPPING_MNEMONIC)) {

                OrderItem sourceItem = getSourceItem(sourceMappingInstance);

                for (DataInstance mappingRuleInstance :
                    sourceMappingInstance.findChildren(INSTANTIATING_MAPPING_RULE_MNEMONIC)) {

                    // Added once per instantiating rule; the set ignores repeats, so several
                    // instantiating rules still mark the source once.
                    primaryItems.add(sourceItem);
                    processMappingRule(sourceItem, targetItem, mappingRuleInstance);
                }

                for (DataInstance mappingRuleInstance :
                    sourceMappingInstance.findChildren(MAPPING_RULE_MNEMONIC)) {

                    processMappingRule(sourceItem, targetItem, mappingRuleInstance);
                }

                targetItem.addSourceItem(sourceItem);
                sourceItem.add(targetItem);
            }
        }

        /**
         * Resolves the deployed rule, names the relationship from the rule's relationship type,
         * and creates a mapping context on the target for this source, into which the rule's
         * attribute mappings are recorded.
         */
        private void processMappingRule(
            OrderItem source,
            TransformedOrderItemImpl target,
            DataInstance mappingRuleInstance) {

            MappingRuleType mappingRule = ControlDataEnrichmentProviderImpl.this.getMappingRule(mappingRuleInstance);
            RelationshipSpecRefType relationshipRef = mappingRule.getRelationshipType();
            QName relationshipName = new QName(relationshipRef.getNamespace(), relationshipRef.getName());
            MappingContextImpl mappingContext = target.addMappingContext(
                source, relationshipName, mappingRule);

            for (DataInstance attrMappingInstance :
                mappingRuleInstance.findChildren(ATTRIBUTE_MAPPING_MNEMONIC)) {

                processAttributeMapping(attrMappingInstance, mappingContext);
            }
        }

        /**
         * Source name, Target name and mappingRuleItem are required, one each. Instance key path
         * and key value are optional and read from under Target.
         */
        private void processAttributeMapping(
            DataInstance attrMappingInstance, MappingContextImpl mappingContext) {

            DataInstance sourceDataInstance = getChild(
                ATTRIBUTE_MAPPING_SOURCE_MNEMONIC, attrMappingInstance);
            DataInstance sourceNameDataInstance = getChild(NAME_MNEMONIC, sourceDataInstance);
            String sourcePath = getValue(sourceNameDataInstance);
            DataInstance targetDataInstance = getChild(
                ATTRIBUTE_MAPPING_TARGET_MNEMONIC, attrMappingInstance);
            DataInstance targetNameDataInstance = getChild(NAME_MNEMONIC, targetDataInstance);
            String targetPath = getValue(targetNameDataInstance);
            DataInstance ruleItemInstance = getChild(
                MAPPING_RULE_ITEM_MNEMONIC, attrMappingInstance);
            String mappingRuleItemName = getValue(ruleItemInstance);

            AttributeMappingContextImpl attrContext = new AttributeMappingContextImpl(
                sourcePath, targetPath, mappingRuleItemName);
            mappingContext.addAttributeMappingContext(attrContext);

            DataInstance keyPathInstance = getOptionalChild(
                INSTANCE_KEY_PATH_MNEMONIC, targetDataInstance);
            if (keyPathInstance != null) {
                String keyPath = getValue(keyPathInstance);
                attrContext.setInstanceKeyPath(keyPath);
            }
            DataInstance keyValueInstance = getOptionalChild(
                INSTANCE_KEY_MNEMONIC, targetDataInstance);
            if (keyValueInstance != null) {
                String keyValue = getValue(keyValueInstance);
                attrContext.setInstanceKeyValue(keyValue);
            }
        }

        /**
         * Indexes source items by ID and refreshes deletion flags. Each plan item matched by index
         * to a control data OrderItem is flagged not deleted, and the rest are flagged deleted.
         * Example: plan indexes 10, 11 and 12 with control data instances at 10 and 12 leave 11
         * flagged deleted. A control data index absent from the plan is an error.
         */
        private void initSourceItemsById() {
            Collection<OrderItem> planSourceItems = plan.getOrderItems();
            if (CollectionUtils.isNotEmpty(planSourceItems)) {
                Map<Long,OrderItem> planOrderItemIndexes=new HashMap<>(planSourceItems.size());
                Map<Long,OrderItem> currentOrderItemIndexes=new HashMap<>();
                for(OrderItem orderItem:planSourceItems) {
                    planOrderItemIndexes.put(orderItem.getNodeIndex(), orderItem);
                }
                                
                // The ID property of every source instance is read with the spec of the first plan
                // item, so all source items are expected to share one specification.
                OrderItemSpecRef sourceItemSpecRef = 
                    planSourceItems.iterator().next().getOrderItemSpecRef();
                OrderItemSpec sourceItemSpec = (OrderItemSpec) metadataProvider.getEntity(
                    OrderItemSpec.type, sourceItemSpecRef.getNamespace(), sourceItemSpecRef.getName());
                sourceItemsById = new HashMap<>(planSourceItems.size());

                // Build map of order item IDs to their corresponding domain objects.
                for (DataInstance sourceItemInstance : sourceItemInstances) {
                    String id = ControlDataEnrichmentProviderImpl.this.getId(sourceItemInstance, sourceItemSpec);
                    long index = sourceItemInstance.getIndex();
                    OrderItem sourceItem = plan.getOrderItemByIndex(index);
                    if (sourceItem != null) {
                       sourceItemsById.put(id, sourceItem);
                       // Order Items are indeed present so set the order item delete flag to false.
                       sourceItem.setIsOrderItemDeleted(false);
                       // Capture all of the order item indexes still in the current plan.
                       currentOrderItemIndexes.put(sourceItem.getNodeIndex(), sourceItem);
                    } else {
                       throw new IllegalArgumentException(
                          "Cannot find order item in plan with index " +
                           index + "; plan: " + plan);
                    }
                }

                // Collect order items from the plan that no longer exist in the current plan.
                // This set represents those that have been deleted.
                Collection<Long> itemsThatDoNotExist=CollectionUtils.subtract(planOrderItemIndexes.keySet(), currentOrderItemIndexes.keySet());
                // Set the order items that no longer exist in the current plan accordingly.
                for(Long orderItemIndex:itemsThatDoNotExist) {
                    // Each remaining index came from planOrderItemIndexes, so this lookup always
                    // finds an item.
                    OrderItem orderItem=planOrderItemIndexes.get(orderItemIndex);
                    orderItem.setIsOrderItemDeleted(true);
                } // End building/setting the deleted order items.
            }
        }

        /**
         * Creates the per-spec map on first use, then keys the item by its data instance.
         */
        private void addTransformedItemBySpec(
            OrderItemSpec spec,
            DataInstance transformedItemInstance,
            TransformedOrderItemImpl transformedItem) {

            Map<DataInstance, TransformedOrderItemImpl> itemsBySpec = transformedItemsBySpec.get(spec);
            if (itemsBySpec == null) {
                itemsBySpec = new HashMap<>();
                transformedItemsBySpec.put(spec, itemsBySpec);
            }
            itemsBySpec.put(transformedItemInstance, transformedItem);
        }

        /**
         * Reads the source ID from the single source child and requires a matching entry in
         * sourceItemsById.
         */
        private OrderItem getSourceItem(DataInstance sourceMappingInstance) {
            DataInstance sourceInstance = getChild(SOURCE_MNEMONIC, sourceMappingInstance);
            String sourceId = getValue(sourceInstance);
            OrderItem sourceItem = sourceItemsById.get(sourceId);
            if (sourceItem == null) {
                throw new IllegalArgumentException("Mapping context source item " +
                    "ID " + sourceId + " does not refer to an ID of an order item defined " +
                    "in control data " + toLogRepresentation(controlDataInstance));
            }
            return sourceItem;
        }

        /**
         * Reads the target ID from the single target child and requires a transformed item with
         * that ID.
         */
        private TransformedOrderItemImpl getTargetItem(DataInstance targetMappingInstance) {
            DataInstance targetInstance = getChild(TARGET_MNEMONIC, targetMappingInstance);
            String targetId = getValue(targetInstance);
            TransformedOrderItemImpl targetItem = transformedItemsById.get(targetId);
            if (targetItem == null) {
                throw new IllegalArgumentException("Transformed item ID '" + targetId +
                    "' does not match the ID property of a transformed order item in " +
                    toLogRepresentation(controlDataInstance));
            }
            return targetItem;
        }

        /**
         * Specs without a physical hierarchy leave their items unlinked; otherwise the named
         * hierarchy's key definitions drive buildHierarchy.
         */
        private void buildPhysicalHierarchy(
            OrderItemSpec spec,
            Map<DataInstance, TransformedOrderItemImpl> itemsForSpec)
            throws Exception {

            if (spec.isSetPhysicalHierarchy()) {
                OrderItemHierarchyRefType physicalHierRef = spec.getPhysicalHierarchy();
                OrderItemHierarchyType physicalHier = getHierarchy(physicalHierRef.getStringValue(), spec);
                ControlDataEnrichmentProviderImpl.this.buildHierarchy(physicalHier, itemsForSpec);
            }
        }

        private void addTransformedItemsToComponents() {
            // For each local order component in the plan, see if it has one or more transformed
            // order items defined in control data.  If so, add those transformed order items to
            // the component in the plan.
            for (OrderComponent component : plan.getOrderComponents()) {
                long index = component.getNodeIndex();
                // Components with index -2 are passed over, as are those flagged deleted,
                // including ones that received no key in enrichPlanWithOrderComponentKeys.
                if (index == -2L ||  component.isOrderComponentDeleted()) {
                    continue;
                }
                // findInstance throws when no instance has the index, so a remaining local
                // component that is missing from control data stops enrichment.
                DataInstance componentInstance = findInstance(index, controlDataInstance);
                if (componentInstance == null) {
                    continue;
                }
                for (DataInstance transformedItemInstance :
                    componentInstance.findChildren(COMPONENT_TRANSFORMED_ITEM_MENMONIC)) {

                    DataInstance refInstance = getChild(
                        ORDER_ITEM_REF_MNEMONIC, transformedItemInstance);
                    // The orderItemRef instance is resolved like a transformed item: its complex
                    // type gives the spec, and the spec's ID property gives the ID to look up.
                    OrderItemSpec itemSpec = getItemSpec(refInstance);
                    String transformedItemId = getId(refInstance, itemSpec);
                    TransformedOrderItem transformedItem = transformedItemsById.get(transformedItemId);
                    if (transformedItem == null) {
                        throw new IllegalArgumentException("Cannot find transformed order item corresponding " +
                            "to data instance " + toLogRepresentation(transformedItemInstance));
                    }
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Adding transformed order item '" + transformedItem +
                            "' to order component '" + component + "'.");
                    }
                    component.addTransformedOrderItem(transformedItem);
                }
            }
        }

        /**
         * Searches the base itself and its descendants for the node index, failing instead of
         * returning null.
         */
        private DataInstance findInstance(long index, DataInstance base) {
            DataInstance found = base.findSelfOrDescendent(index);
            if (found == null) {
                throw new IllegalArgumentException(
                    "Cannot find data instance with index '" + index +
                    "' under hierarchy: " + toLogRepresentation(base));
            }
            return found;
        }
        
        /**
         * Reads the generated plan for this order from the application server cache; if it is
         * absent or has no components, the plan is left unchanged.
         */
        private void enrichFromGeneratedOrchestrationPlan() {
            
            OrchestrationPlanOutputType generatedOrchestrationPlan = AppServerOrchestrationPlanCacheManager.getInstance()
               .getGeneratedOrchestrationPlan(orderId);
            
            // Nothing to do if the generated orchestration plan doesn't exist in cache
            if(generatedOrchestrationPlan == null) {
               return;
            }
            
            // Nothing to do if the generated orchestration plan contains no orderComponents
            if(generatedOrchestrationPlan.sizeOfOrderComponentArray() == 0) {
               return;
            }
            
            for(OrderComponentOutputType generatedOrderComponent : generatedOrchestrationPlan.getOrderComponentArray()) {
               // The generated component ID is treated as a node index; only components matching a
               // local component are updated.
               long orderComponentIndex = generatedOrderComponent.getId().longValue();
               
               if(plan.hasLocalComponent(orderComponentIndex)) {
                  AbstractOrderComponentImpl orderComponent = (AbstractOrderComponentImpl)plan.findLocalComponent(orderComponentIndex);
                  // Copy the expectedDuration
                  orderComponent.setExpectedDuration(generatedOrderComponent.getDuration());
                  // Copy any associated Order Items
                  Set<OrderItem> associatedOrderItems = new HashSet<>();
                  // Associated items are resolved by node index, and unknown indexes are logged
                  // and skipped. If none resolve, the component's existing associated items are
                  // left as they are.
                  for(BigInteger generatedAssociatedOrderItem : generatedOrderComponent.getAssociatedOrderItemArray()) {
                     OrderItem orderItem = plan.getOrderItemByIndex(generatedAssociatedOrderItem.longValue());
                     if(orderItem == null) {
                        if(LOG.isWarnEnabled()) {
                           LOG.warn(String.format("Unknown associated OrderItem=[%s] for OrderComponent=[%s]", generatedAssociatedOrderItem, orderComponent.getKey()));
                        }
                     } else {
                        associatedOrderItems.add(orderItem);
                     }
                  }
                  
                  // Skip this if there are no associated orderItems
                  if(!associatedOrderItems.isEmpty()) {
                     orderComponent.setAssociatedOrderItems(associatedOrderItems);
                  }
               }
               
            }
            
        }
        
        /**
         * Each child of Functions is taken as an order component instance, and its first non-empty
         * componentKey child is set on the local component with the same node index. Afterwards
         * every plan component still without a key is flagged deleted, so this has to run before
         * addTransformedItemsToComponents, which skips deleted components.
         */
        private void enrichPlanWithOrderComponentKeys(DataInstance functionsDataInstance) {
        	if (functionsDataInstance == null) {
        		  if (LOG.isWarnEnabled()) {
                     LOG.warn(String.format("Cannot set order component keys -- Unable to find control data for mnemonic [%s] for orderId=[%d]", FUNCTIONS_MNEMONIC, orderId));           
                 }
        		  return;
        	}
        	
            for (DataInstance orderComponentDataInstance: functionsDataInstance.getChildren()) {
            	// Expected to have an orderComponent as function child data instance
            	
                String keyMnemonic = ORDER_COMPONENT_KEY;
                String orderCompMnemonic = orderComponentDataInstance.getMnemonic();
                long orderCompIndex = orderComponentDataInstance.getIndex();
                
                // Empty keys and unmatched components are logged and the loop tries the next key
                // child; break stops after the first key that is applied.
                for (DataInstance orderComponentKeyDataInstance : orderComponentDataInstance.findChildren(ORDER_COMPONENT_KEY)) {
                	String orderCompKey = getValue(orderComponentKeyDataInstance);
                	if (StringUtils.isEmpty(orderCompKey)) { 
                		if (LOG.isWarnEnabled()) {
                			LOG.warn(String.format("Cannot set order component key -- Unable to locate key [%s] for order component [%s] index=[%s] orderId=[%d] fieldPath=[%s]", keyMnemonic, orderCompMnemonic, orderCompIndex, orderId, orderComponentKeyDataInstance.getFieldPath()));           
                		}
                		// Not finding the order component key is unexpected so keep looping to see if another key exists
                		continue;
                	}
                	OrderComponent orderComponent = plan.findLocalComponent(orderComponentDataInstance.getIndex());
                	if (orderComponent == null ) { 
                		if (LOG.isWarnEnabled()) {
                			LOG.warn(String.format("Cannot set order component key -- Unable to locate order component [%s] with index=[%s] orderId=[%d]", orderCompMnemonic, orderCompIndex, orderId));           
                		}
                		// Not finding the order component instance is unexpected so keep looping to see if another key exists
                		continue;
                	}
                	orderComponent.setOrderComponentKey(orderCompKey);
                	if (LOG.isTraceEnabled()) {                 
                		LOG.trace(String.format("Setting order component key for [%s] orderComponent index=[%s] orderId=[%d] to [%s]", orderCompMnemonic, orderCompIndex, orderId, orderCompKey));
                	}
                	// Only expecting one key so stop looking for more
                	break;
                }
                
            }
            // If we didn't get an order component key, delete the order component from the plan
            for (OrderComponent component : plan.getOrderComponents()) {
            	// Runs over all plan components, not just those listed under Functions, so a
            	// component with no entry in control data is flagged deleted as well.
            	String componentKey = component.getOrderComponentKey();
                if (StringUtils.isEmpty(componentKey)) {
                    component.setIsOrderComponentDeleted(true);
                }
            }
        }

    }

}
