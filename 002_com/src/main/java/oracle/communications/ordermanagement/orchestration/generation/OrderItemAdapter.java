/*
 * Converts order items between the transformation form and the generation form, using the model to
 * resolve the specifications named by each item. The forward adapt looks up the item's spec, puts
 * its element in a new OrderDocument, and links children and parents recursively. The recursion
 * shares one map per top-level call, so each source item becomes exactly one copy. It then walks
 * the spec's properties to copy values and to derive the action code, id, product spec, requested
 * delivery date and parameter spec. The reverse adapt wraps a generation item in AdaptedOtmItem.
 */
package oracle.communications.ordermanagement.orchestration.generation;

import com.brivanex.oms.model.order.dom.OrderDocument;
import com.oracle.xmlns.communications.ordermanagement.model.LocalOrderItemPropertyRef;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemHierarchyType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemParameterSpecificationType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemPropertyType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpec;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpecRef;
import com.oracle.xmlns.communications.ordermanagement.model.ProductSpec;
import com.oracle.xmlns.communications.ordermanagement.model.ProductSpecRef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import oracle.communications.ordermanagement.orchestration.transformation.OrderItemProperty;
import oracle.communications.ordermanagement.util.dom.xml.WrappedCachingElementWithUserData;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.GDate;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class OrderItemAdapter {

    /**
     * Only static methods are offered, so no instances are made.
     */
    private OrderItemAdapter() {
    }

    /**
     * Convert orderItem from OTM transform ORder Item and converts into generation
     * Order item.
     * @param orderItem
     * @param orderItemModel
     * @return generation order item.
     */
    public static OrderItem adapt(oracle.communications.ordermanagement.orchestration.transformation.OrderItem orderItem,
                                  Model orderItemModel) {
        // A fresh map per top-level call means copies are shared within one conversion but never
        // across separate calls.
        return adapt(orderItem, orderItemModel,
                     new HashMap<oracle.communications.ordermanagement.orchestration.transformation.OrderItem, OrderItem>());
    }

    /**
     * Adapts one item; items already adapted in this call are taken from the map, so a child and
     * its parent link back to the same copies.
     */
    private static OrderItem adapt(oracle.communications.ordermanagement.orchestration.transformation.OrderItem orderItem,
                                   Model orderItemModel,
                                   Map<oracle.communications.ordermanagement.orchestration.transformation.OrderItem, OrderItem> adapted) {
        // Null input gives null output rather than an exception.
        if (orderItem == null) {
            return null;

        }

        try {

            String orderItemSpecRef = orderItem.getOrderItemSpecRef();
            // QName.valueOf reads the "{namespace}local" form. For example, "{urn:a}Item" gives
            // namespace "urn:a" and local part "Item", and a string without braces gives an empty
            // namespace.
            QName otmSpecRef = QName.valueOf(orderItemSpecRef);
            OrderItemSpecRef specRef = OrderItemSpecRef.Factory.newInstance();
            specRef.setName(otmSpecRef.getLocalPart());
            specRef.setNamespace(otmSpecRef.getNamespaceURI());
            OrderItemSpec spec = orderItemModel.getEntity(specRef);

            OrderDocument doc = new OrderDocument();
            Element otmElement = orderItem.getElement();
            // The source element is wrapped and set as the root of a new document, so the copy's
            // element has its own owner document.
            Element orderItemElement = new WrappedCachingElementWithUserData(doc, doc, otmElement);
            doc.setDocumentElement(orderItemElement);

            // Shallow copy
            OrderItem copy = new OrderItem(spec, orderItemElement);
            copy.setName(orderItem.getName());
            // Registering the copy before linking the hierarchy matters. When a child later asks
            // for its parent, the map returns this copy instead of recursing back into this item
            // without end.
            adapted.put(orderItem, copy);

            // Map children and parents
            for (OrderItemHierarchyType hier : spec.getHierarchyArray()) {
                String hierName = hier.getName();
                for (oracle.communications.ordermanagement.orchestration.transformation.OrderItem child : orderItem
                        .getChildOrderItems(hierName)) {
                    // Children and parents are adapted recursively, each item once per call.
                    OrderItem childCopy = adapted.get(child);
                    // A child already converted in this call is reused; otherwise it is converted
                    // now, with the same map.
                    copy.addChild(hier, childCopy != null ? childCopy : adapt(child, orderItemModel, adapted));
                }
                oracle.communications.ordermanagement.orchestration.transformation.OrderItem parent = orderItem
                        .getParentOrderItem(hierName);
                if (parent != null) {
                    OrderItem parentCopy = adapted.get(parent);
                    copy.setParent(hier, parentCopy != null ? parentCopy : adapt(parent, orderItemModel, adapted));
                }
            }

            // Set properties
            String actionPropertyName = getPropertyName(spec.getItemActionProperty());
            String idPropertyName = getPropertyName(spec.getItemIdProperty());
            String fulfillmentPatternPropertyName = getPropertyName(spec.getProductSpecMappingProperty());
            String requestedDeliveryDatePropertyName = getPropertyName(spec.getRequestedDeliveryDateMappingProperty());
            String recognitionPropertyName = getPropertyName(spec.getItemRecognitionProperty());
            // Holds the latest complex-data-type property seen so far. It is applied only when the
            // recognition property is reached later in the spec's property order.
            OrderItemPropertyType dynProp = null;

            for (OrderItemPropertyType propType : spec.getPropertyArray()) {
                // look for existing property
                String propertyName = propType.getName();
                OrderItemProperty property = orderItem.getProperty(propertyName);
                if (property != null) {
                    List<Node> propertyValue = new ArrayList<Node>();
                    Element propElem = property.getElement();
                    // Set root property/complex value element nodes.
                    if (propElem != null) {
                        // A complex property keeps its whole element as the value, but only when a
                        // parameter spec is already set on the copy. Otherwise the list stays
                        // empty until setDynamicParams fills it after recognition.
                        if (propType.getUseComplexDataType()) {
                            dynProp = propType;
                            // Add type attribute to the complex parameter value root node if complex data type is referenced.
                            if (copy.getParameterSpec() != null) {
                                String cdtNameSpace =
                                    copy.getParameterSpec().getComplexDataType().getNamespace();
                                String cdtType = copy.getParameterSpec().getComplexDataType().getName();
                                // The type is written as "{namespace}name". For example, a data
                                // type named "Cfg" in namespace "urn:p" gives "{urn:p}Cfg".
                                propElem.setAttribute("type", "{" + cdtNameSpace + "}" + cdtType);
                                propertyValue.add(propElem);
                            }
                        } else {
                            // A simple property's value is the list of child nodes of its element,
                            // not the element itself.
                            for (Node childNode : XMLHelper.toIterable(propElem.getChildNodes())) {
                                propertyValue.add(childNode);
                            }
                        }
                    }
                    // The property is set even when no element exists, in which case its value is
                    // an empty list.
                    copy.setProperty(propType, propertyValue);
                    if (propertyName != null) {
                        if (propertyName.equals(actionPropertyName)) {
                            copy.setActionCode(property.getValue());
                        }
                        if (propertyName.equals(idPropertyName)) {
                            copy.setOrderItemId(property.getValue());
                        }
                        if (propertyName.equals(fulfillmentPatternPropertyName)) {
                            String patternVal = property.getValue();
                            if (StringUtils.isNotEmpty(patternVal)) {
                                // A pattern without a namespace falls back to the spec's
                                // namespace. For example, "Broadband" under spec namespace "urn:s"
                                // resolves to product spec {urn:s}Broadband.
                                QName qName = QName.valueOf(patternVal);
                                String qNameNamespace = qName.getNamespaceURI();
                                String patternNamespace = StringUtils.isNotEmpty(qNameNamespace) ?
                                    qNameNamespace : spec.getNamespace();
                                String patternName = qName.getLocalPart();
                                ProductSpecRef entityRef = ProductSpecRef.Factory.newInstance();
                                entityRef.setNamespace(patternNamespace);
                                entityRef.setName(patternName);
                                ProductSpec fulfillmentPattern =
                                    orderItemModel.getEntity(entityRef);
                                copy.setProductSpec(fulfillmentPattern);
                            }
                        }
                        if (propertyName.equals(requestedDeliveryDatePropertyName)) {
                            String dateVal = property.getValue();
                            if (StringUtils.isNotEmpty(dateVal)) {
                                // GDate parses an XML Schema date or dateTime string. A value it
                                // cannot parse throws, and that is rewrapped by the catch below.
                                copy.setRequestedDeliveryDate(new GDate(dateVal).getDate());
                            }
                        }
                        if (propertyName.equals(recognitionPropertyName)) {
                            String recognitionVal = property.getValue();
                            if (StringUtils.isNotEmpty(recognitionVal)) {
                                OrderItemParameterSpecificationType parameterSpec =
                                    findParameterSpec(recognitionVal, spec.getNamespace(), orderItemModel);
                                copy.setParameterSpec(parameterSpec);
                            }
                            // Set the Dynamic_Attributes if exists
                            if (dynProp != null) {
                                // Runs after the parameter spec has just been set, so the complex
                                // property's value can be rebuilt with the resolved data type.
                                setDynamicParams(dynProp, orderItem, copy);
                            }
                        }
                    }
                }
            }

            return copy;

        } catch (Exception e) {
            // Any failure during conversion, checked or not, is rethrown as
            // IllegalArgumentException with the original as its cause.
            IllegalArgumentException iae = new IllegalArgumentException("Order item '" + orderItem +
                                                                        "' cannot be adapted.", e);
            throw iae;
        }

    }

    /**
     * Gets a parameterSpecification from Fulfillment model resp it.
     * @param recognitionValue
     * @param defaultNamespace
     * @param orderItemModel
     * @return Parameter Spesification.
     */
    private static OrderItemParameterSpecificationType findParameterSpec(String recognitionValue,
                                                                         String defaultNamespace,
                                                                         Model orderItemModel) {
        // The raw recognition value is tried first as a direct key. Only when that finds nothing
        // is it parsed as a QName.
        OrderItemParameterSpecificationType parameterSpec =
            orderItemModel.getOrderItemParameterSpecification(recognitionValue);

        if (parameterSpec == null) {

            QName qName = QName.valueOf(recognitionValue);
            // check if namespace exists in qName; if not, use default namespace
            String qNameNamespace = qName.getNamespaceURI();
            // As with the product spec, a missing namespace falls back to the caller's default,
            // which is the item spec's namespace.
            String paramSpecNamespace = StringUtils.isNotEmpty(qNameNamespace) ? qNameNamespace : defaultNamespace;
            String paramSpecName = qName.getLocalPart();
            try {
                // A failed lookup is swallowed and leaves parameterSpec null, so the copy then has
                // no parameter spec.
                parameterSpec =
                        (OrderItemParameterSpecificationType)orderItemModel.getEntity(paramSpecName, paramSpecNamespace,
                                                                                      OrderItemParameterSpecificationType.type);
            } catch (Exception e) {
            }

        }

        // Returns null when neither lookup finds a specification.
        return parameterSpec;
    }

    /**
     * Set the Dynamic_Attributes XML Element to the property value.
     * @param dynProp
     * @param oTMOrderItem
     * @param copy
     */
    private static void setDynamicParams(OrderItemPropertyType dynProp,
                                         oracle.communications.ordermanagement.orchestration.transformation.OrderItem oTMOrderItem,
                                         OrderItem copy) {
        String dynpropertyName = dynProp.getName();
        OrderItemProperty dynProperty = oTMOrderItem.getProperty(dynpropertyName);
        if (dynProperty != null) {
            // The value becomes the whole element of the complex property, replacing any value set
            // earlier in the property loop.
            Element dynPropElem = dynProperty.getElement();
            List<Node> dynamicParamsPropertyValue = new ArrayList<Node>();
            // Set type and xsi:type attributes to the Dynamic_Attributes XML Element.
            String cdtNameSpace = copy.getParameterSpec().getComplexDataType().getNamespace();
            String cdtType = copy.getParameterSpec().getComplexDataType().getName();
            dynPropElem.setAttribute("type", "{" + cdtNameSpace + "}" + cdtType);
            // Besides the "{namespace}name" type attribute, an xsi:type attribute is set in the
            // XML Schema instance namespace, holding the data type's local name with the "parm:"
            // prefix.
            dynPropElem.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:type",
                                       "parm:" + cdtType);
            // The property element itself is modified in place and then stored as the single node
            // of the value list.
            dynamicParamsPropertyValue.add(dynPropElem);
            copy.setProperty(dynProp, dynamicParamsPropertyValue);

        }
    }

    /**
     * Gets the Property Name from LocalOrderItemPropertyRef.
     * @param ref
     * @return The local order Item property name.
     */
    private static String getPropertyName(LocalOrderItemPropertyRef ref) {
        String propertyName;
        if (ref != null) {
            // The name is the reference element's child nodes serialized as XML text. For a
            // reference holding only text, that is the text itself.
            propertyName = XMLHelper.asXML(ref.getDomNode().getChildNodes(), false);
        } else {
            propertyName = null;
        }
        return propertyName;
    }

    /**
     * Converts a Generation Order Item into an OTM Transformation Orderitem.
     * @param item
     * @return otm order item.
     */
    public static oracle.communications.ordermanagement.orchestration.transformation.OrderItem adapt(OrderItem item) {
        oracle.communications.ordermanagement.orchestration.transformation.OrderItem adapted;
        if (item != null) {
            // The reverse direction wraps the generation item rather than copying it; null gives
            // null.
            adapted = new AdaptedOtmItem(item);
        } else {
            adapted = null;
        }
        return adapted;
    }

}
