/*
 * Builds lookup tables for orchestration from an order document and the orchestration plan. For
 * each provider function it maps target line ids to source line ids. It also maps control-data
 * item indexes to component keys and line ids to item indexes, and collects the node indexes that
 * a given provider function transformed. Data is read from the GetOrder.Response document through
 * Jaxen XPath queries and DOM tag searches. The line id property name comes from each order item
 * spec's item id property in the model. The class holds no instance state, so its public methods
 * are independent and can be called in any order.
 */
package oracle.communications.ordermanagement.orchestration.execution.impl;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.util.xml.XPathHelper;
import com.oracle.xmlns.communications.ordermanagement.model.LocalOrderItemPropertyRef;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpec;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpecRef;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan;
import oracle.communications.ordermanagement.orchestration.execution.OrderItem;
import oracle.communications.ordermanagement.orchestration.execution.TransformedOrderItem;
import oracle.communications.ordermanagement.orchestration.generation.Model;
import oracle.communications.ordermanagement.orchestration.generation.TransformedOrderItems;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jaxen.JaxenException;
import org.jaxen.XPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Utility class to identify target mapping details.
 */
public class OtmGeneratorUtil {

    private static final Log LOG = LogFactory.getLog(OtmGeneratorUtil.class);
    /**
     * Local name searched in any namespace and at any depth inside each TargetMapping; only its
     * first match gives the target id.
     */
    private static final String TARGET_MAPPING_ID_MNEMONIC = "target"; //$NON-NLS-1$
    /**
     * Child element of a ProviderFunction whose text becomes the local part of the function's
     * QName.
     */
    private static final String NAME_MNEMONIC = "name"; //$NON-NLS-1$
    /**
     * Attribute holding an item's index; its value is parsed with Long.valueOf, so non-numeric
     * text throws NumberFormatException.
     */
    private static final String INDEX_ATTR = "index"; //$NON-NLS-1$
    private static final String COMPONENT_KEY_NAME = "componentKey"; //$NON-NLS-1$

    /**
     * Relative path, evaluated against one ProviderFunction element rather than the whole
     * document.
     */
    private static final String TARGET_MAPPING_ID_XPATH = "./TargetMapping";
    private static final String PROVIDER_FUNCTION_XPATH =
            "/GetOrder.Response/_root/ControlData/MappingContext/ProviderFunction";
    /**
     * Selects the source child of SourceMapping only when that SourceMapping has an
     * InstantiatingMappingRule child; the parent:: step climbs back up after that test.
     */
    private static final String SOURCE_MAPPING_ID_XPATH =
            "./SourceMapping/InstantiatingMappingRule/parent::SourceMapping/source";
    private static final String NAMESPACE_MNEMONIC = "namespace"; //$NON-NLS-1$
    /**
     * Matches every child of Functions whatever its name; each is expected to carry an index
     * attribute.
     */
    private static final String FUNCTION_XPATH = "/GetOrder.Response/_root/ControlData/Functions/*";
    private static final String CONTROL_DATA_XPATH = "/GetOrder.Response/_root/ControlData/OrderItem";

    /**
     * Builds map of provider function names and their target mappings of target line ids to source line ids.
     *
     * @param currentOrder
     * @return map of provider functions names and their corresponding target to source mappings
     */
    public Map<QName, Map<String, String>> getTargetLineIdToSource(Document currentOrder) throws JaxenException {
        // HashMap keeps no order of functions, and a repeated function QName replaces the earlier
        // mapping.
        Map<QName, Map<String, String>> providerFunctionsMap = new HashMap<QName, Map<String, String>>();
        List<?> providerFunctions = getProviderFunctions(currentOrder);
        for (Object providerFunction : providerFunctions) {
            getTargetMap((Element) providerFunction, providerFunctionsMap);
        }

        return providerFunctionsMap;
    }

    /**
     * Retrieves order item indexes processed by specified provider function.
     *
     * @param providerName
     * @param providerNameSpace
     * @param orderID
     * @return set of order item indexes associated with the specified provider function
     */
    public Set<Long> getTransformedOrderItems(String providerName, String providerNameSpace, long orderID)
            throws OrchestrationExecutionException {

        Set<Long> transformedItemsIndexes = new LinkedHashSet<Long>();
        // QName equality compares namespace URI and local part only, so prefixes do not affect the
        // match.
        QName providerFunction = new QName(providerNameSpace, providerName);

        OrchestrationPlan orchestrationPlan = AppServerOrchestrationPlanManagerFactory.getInstance(orderID)
                .getOrchestrationPlan(true);

        // LinkedHashSet keeps the plan's order and drops repeated node indexes.
        for (TransformedOrderItem item : orchestrationPlan.getTransformedOrderItems()) {
            if (item.getProviderFunctionName().equals(providerFunction)) {
                transformedItemsIndexes.add(item.getNodeIndex());
            }
        }

        return transformedItemsIndexes;
    }

    /**
     * Finds the line id property name for the models by searching all the order item specs. Returns the first line id.
     *
     * @param model
     * @param otmResults
     *
     * @return line id property name as String
     */
    public String getLineIdPropertyName(Model model, TransformedOrderItems otmResults) {
        String lineIdPropertyName = null;
        // The first spec that yields a property name wins; an empty result set or specs without an
        // id property leave the result null.
        for (oracle.communications.ordermanagement.orchestration.generation.TransformedOrderItem item : otmResults) {
            String specRef = item.asOtmItem().getOrderItemSpecRef();
            OrderItemSpecRef orderItemSpecRef = OrderItemSpecRef.Factory.newInstance();
            // QName.valueOf expects the "{namespace}local" form, e.g. "{urn:a}Spec" gives
            // namespace urn:a and local part Spec; text without braces gives an empty namespace.
            QName qname = QName.valueOf(specRef);
            orderItemSpecRef.setName(qname.getLocalPart());
            orderItemSpecRef.setNamespace(qname.getNamespaceURI());
            OrderItemSpec orderItemSpec = model.getEntity(orderItemSpecRef);
            LocalOrderItemPropertyRef ref = orderItemSpec.getItemIdProperty();
            if (ref == null) {
                continue;
            }
            // The name is the serialized child nodes of the reference element and is not trimmed
            // here, unlike getIDPropertyName.
            lineIdPropertyName = XMLHelper.asXML(ref.getDomNode().getChildNodes(), false);
            if (lineIdPropertyName != null)
                break;
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug(" LineIdPropertyName " + lineIdPropertyName);
        }

        return lineIdPropertyName;
    }

    /**
     * Builds map of order item indexes to component keys of those items. It looks up component keys in the control data section.
     *
     * @param currentOrder
     * @return map of order item indexes to component keys
     */
    public Map<Long, String> getComponentKeys(Document currentOrder) throws JaxenException {
        Map<Long, String> componentKeys = new LinkedHashMap<Long, String>();
        List<?> functions = getControlDataFunctions(currentOrder);
        for (Object function : functions) {
            String index = ((Element) function).getAttribute(INDEX_ATTR);
            // The "*" wildcard matches componentKey in any namespace and at any depth; only the
            // first match is used.
            NodeList nl = ((Element) function).getElementsByTagNameNS("*", COMPONENT_KEY_NAME);
            if ((nl != null) && (nl.getLength() > 0)) {
                // The index is parsed only when a key exists; a repeated index overwrites the
                // value but keeps its first insertion position.
                componentKeys.put(Long.valueOf(index), XMLHelper.getText(nl.item(0)));
            }
        }
        return componentKeys;
    }

    /**
     * Builds a map of Line IDs to their current order item index for the order items in the orchestration plan.
     *
     * @param order
     * @param plan
     * @param model
     * @return map of line ids to their corresponding indexes
     */
    public Map<String, Long> getCurrentOrderLineIdToIndexMap(Document order, OrchestrationPlan plan, Model model)
            throws OMSException, JaxenException {
        Map<String, Long> currentOrderLineIdToIndexMap = new LinkedHashMap<String, Long>();
        // Plan items are keyed by node index so each control-data OrderItem can be matched through
        // its index attribute.
        Map<Long, OrderItem> executableItems = getExecuteableItems(plan);
        List<?> items = getControlDataOrderItems(order);
        for (Object item : items) {
            Long index = Long.valueOf(((Element) item).getAttribute(INDEX_ATTR));
            OrderItem exItem = executableItems.get(index);
            OrderItemSpecRef orderItemSpecRef = exItem.getOrderItemSpecRef();
            OrderItemSpec orderItemSpec = model.getEntity(orderItemSpecRef);
            // Throws OMSException when the spec has no item id property, which aborts the whole
            // map.
            String idPropertyName = getIDPropertyName(orderItemSpec);
            String lineId = getLineId(idPropertyName, orderItemSpecRef, (Element) item);
            // Items without the id element are left out; an empty id text stays "" and is still
            // stored, and a repeated line id keeps the latest index.
            if (lineId != null) {
                currentOrderLineIdToIndexMap.put(lineId, index);
            }
        }
        return currentOrderLineIdToIndexMap;
    }

    /**
     * @param plan
     * @return all order items in plan, keyed by node index
     */
    public Map<Long, OrderItem> getExecuteableItems(OrchestrationPlan plan) {
        // If two plan items share a node index, the later one replaces the earlier.
        Map<Long, OrderItem> executableItems = new HashMap<Long, OrderItem>();
        for (OrderItem items : plan.getOrderItems()) {
            executableItems.put(items.getNodeIndex(), items);
        }
        return executableItems;
    }

    private String getLineId(String idPropertyName, OrderItemSpecRef orderItemSpecRef, Element orderItemRefElement) {
        String lineId = null;
        // Searches descendants at any depth for an element named after the id property in the
        // spec's namespace; the first match is taken.
        NodeList nl = orderItemRefElement.getElementsByTagNameNS(orderItemSpecRef.getNamespace(), idPropertyName);
        if (nl.getLength() != 0) {
            lineId = nl.item(0).getTextContent();
            // Surrounding whitespace is trimmed only from non-empty text.
            if (StringUtils.isNotEmpty(lineId)) {
                lineId = lineId.trim();
            }
        }
        return lineId;
    }

    private String getIDPropertyName(OrderItemSpec orderItemSpec) throws OMSException {
        LocalOrderItemPropertyRef lineIdRef = orderItemSpec.getItemIdProperty();
        String propertyName = null;
        if (lineIdRef != null) {
            propertyName = XMLHelper.asXML(lineIdRef.getDomNode().getChildNodes(), false);
        }
        // Reached both when the spec has no id property and when serialization returns null.
        if (propertyName == null) {
            throw new OMSException("Failed to retrieve order item ID property value");
        }
        return propertyName.trim();
    }

    private void getTargetMap(Element providerFunction, Map<QName, Map<String, String>> providerFunctionsMap)
            throws JaxenException {
        // Name and namespace come from the first matching child, or null when none exists. The
        // QName constructor turns a null namespace into the empty namespace but rejects a null
        // local part with IllegalArgumentException.
        String name = getFirstNamedElement(providerFunction, NAME_MNEMONIC);
        String namespace = getFirstNamedElement(providerFunction, NAMESPACE_MNEMONIC);
        QName qname = new QName(namespace, name);
        List<?> targetMappings = getTargetMappings(providerFunction);
        Map<String, String> targetToSource = new LinkedHashMap<String, String>();
        for (Object targetMapping : targetMappings) {
            String targetAsString = getTargetId((Element) targetMapping);
            String sourceAsString = getSourceLineId((Element) targetMapping);
            // Mappings missing either side are skipped; both sides are trimmed, and a repeated
            // target id keeps the latest source.
            if (targetAsString != null && sourceAsString != null) {
                targetToSource.put(targetAsString.trim(), sourceAsString.trim());
            }
        }
        // A function with no usable mappings still gets an empty map.
        providerFunctionsMap.put(qname, targetToSource);
    }

    private String getFirstNamedElement(Element element, String tagname) {
        String value = null;
        // The loop exits after its first pass, so only the first matching child's text is
        // returned.
        for (Iterator iterator = XMLHelper.getChildElements(element, tagname).iterator(); iterator.hasNext();) {
            Element ele = (Element) iterator.next();
            value = XMLHelper.getText(ele);
            break;
        }
        return value;
    }

    private List<?> getProviderFunctions(Document currentOrder) throws JaxenException {
        // The expression is obtained through the helper on every call, not held in a field.
        XPath providerFunctionXpath = XPathHelper.getXPath(PROVIDER_FUNCTION_XPATH);
        return providerFunctionXpath.selectNodes(currentOrder);
    }

    private List<?> getControlDataFunctions(Document currentOrder) throws JaxenException {
        XPath componentFunctionXpath = XPathHelper.getXPath(FUNCTION_XPATH);
        return componentFunctionXpath.selectNodes(currentOrder);
    }

    private List<?> getControlDataOrderItems(Document currentOrder) throws JaxenException {
        XPath orderItemXpath = XPathHelper.getXPath(CONTROL_DATA_XPATH);
        return orderItemXpath.selectNodes(currentOrder);
    }

    private String getSourceLineId(Element target) {
        String nodeString = null;
        try {
            XPath sourceXpath = XPathHelper.getXPath(SOURCE_MAPPING_ID_XPATH);
            List<?> orderNodes = sourceXpath.selectNodes(target);
            // More than one source node is ambiguous, so it is logged and null returned, and
            // getTargetMap drops that mapping.
            if (orderNodes.size() > 1) {
                LOG.error("MultiInstanceNodeDetected " + sourceXpath.toString());
                return nodeString;
            }
            Node orderNode = (orderNodes.isEmpty()) ? null : (Node) orderNodes.get(0);
            if (orderNode != null) {
                nodeString = XMLHelper.getText(orderNode);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("sourceXpath[" + sourceXpath.toString()
                    + "] value[" + nodeString + "]");
                }
            }
        } catch (JaxenException e) {
            // XPath failures are logged and swallowed, and null is returned, so the mapping is
            // skipped rather than failing the build.
            LOG.error("Cannot retrieve source line id", e);
        }
        return nodeString;
    }

    private String getTargetId(Element ele) {
        String targetId = null;
        // The wildcard namespace and any-depth search mean a nested target element can match.
        NodeList nodelist = ele.getElementsByTagNameNS("*", TARGET_MAPPING_ID_MNEMONIC);
        if (nodelist != null) {
            Node target = nodelist.item(0);
            targetId = XMLHelper.getText(target);
        }

        return targetId;
    }

    private List<?> getTargetMappings(Element target) throws JaxenException {
        XPath sourceXpath = XPathHelper.getXPath(TARGET_MAPPING_ID_XPATH);
        return sourceXpath.selectNodes(target);
    }
}
