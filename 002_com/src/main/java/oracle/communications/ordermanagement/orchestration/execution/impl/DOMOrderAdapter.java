/*
 * Builds an orchestration OrderItem from a DOM element that describes one order item, guided by an
 * OrderItemSpec. The element is wrapped as the root of a new OrderDocument. Each property the spec
 * declares is looked up by local name in a map of the element's descendants, which is built on
 * first use. A property that is found gets its child nodes as its value, or the whole element if
 * it is flagged as a complex data type. Any failure is rethrown as an IllegalArgumentException.
 */
package oracle.communications.ordermanagement.orchestration.execution.impl;

import com.brivanex.oms.model.order.dom.OrderDocument;
import com.oracle.xmlns.communications.ordermanagement.model.LocalOrderItemPropertyRef;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemPropertyType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpec;
import com.oracle.xmlns.communications.ordermanagement.model.ProductSpec;
import com.oracle.xmlns.communications.ordermanagement.model.ProductSpecRef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.communications.ordermanagement.orchestration.generation.Model;
import oracle.communications.ordermanagement.orchestration.generation.OrderItem;
import oracle.communications.ordermanagement.util.dom.xml.WrappedCachingElementWithUserData;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Provides an adapter for orders defined using an XML schema (represented as a
 * DOM document).
 * 
 */
public class DOMOrderAdapter {

    /**
     * Indexes an order item element's descendant elements by local name; it only reads the
     * element.
     */
    static class OrderProperties {

        private final Element orderItemRef;
        /**
         * Null until the first lookup fills it, and never rebuilt, so later changes to the element
         * are not reflected.
         */
        private Map<String, Element> propMap;

        OrderProperties(Element orderItemRef) {
            this.orderItemRef = orderItemRef;
        }

        private Element getPropertyElement(String propertyName) {
            Map<String, Element> m = getPropertyMap();
            return m.get(propertyName);
        }

        private Map<String, Element> getPropertyMap() {
            if (propMap == null) {
                propMap = new HashMap<String, Element>();
                // The "*" wildcard yields every descendant element in document order, at any
                // depth. When two share a local name, the later one overwrites the earlier.
                NodeList nl = orderItemRef.getElementsByTagName("*");
                for (Node n : XMLHelper.toIterable(nl)) {
                    // the order item is not namespace-aware, so we use
                    // local names.
                    propMap.put(n.getLocalName(), (Element) n);
                }
            }
            return propMap;
        }

    }

    /**
     * Returns null for a null element. Otherwise a null spec or productSpecRef fails inside the
     * try and surfaces as the IllegalArgumentException below.
     */
    public static OrderItem adapt(
        Element orderItemRef, OrderItemSpec spec, ProductSpecRef productSpecRef, Model model) {
        if (orderItemRef == null) {
            return null;
        }
        try {

            OrderProperties adaptedDomOrder = new OrderProperties(orderItemRef);

            OrderDocument doc = new OrderDocument();
            // The OrderItem is built on this caching wrapper, now the new document's root, rather
            // than on the raw element.
            Element orderItemElement = new WrappedCachingElementWithUserData(doc, doc, orderItemRef);
            doc.setDocumentElement(orderItemElement);
            OrderItem adapted = new OrderItem(spec, orderItemElement);
            ProductSpec productSpec = ProductSpec.Factory.newInstance();
            productSpec.setName(productSpecRef.getName());
            productSpec.setNamespace(productSpecRef.getNamespace());
            adapted.setProductSpec(productSpec);

            // The item-name reference's children, serialized as XML, give the property name to
            // compare against; this is null when the spec has no such reference.
            String itemName = getPropertyName(spec.getItemNameProperty());

            getPropertyName(spec.getItemActionProperty());
            getPropertyName(spec.getItemIdProperty());
            getPropertyName(spec.getProductSpecMappingProperty());
            getPropertyName(spec.getRequestedDeliveryDateMappingProperty());
            getPropertyName(spec.getItemRecognitionProperty());

            // Once a complex-typed property is matched it stays set for the rest of the loop.
            OrderItemPropertyType dynProp = null;

            for (OrderItemPropertyType propType : spec.getPropertyArray()) {

                String propertyName = propType.getName();
                Element propElem = adaptedDomOrder.getPropertyElement(propertyName);
                if (propElem != null) {

                    List<Node> propertyValue = new ArrayList<Node>();

                    // A complex-typed property first gets an empty value list here.
                    // setDynamicParams then replaces it with a list holding the whole property
                    // element.
                    if (propType.getUseComplexDataType()) {
                        // retrieve and pass whole sequence of dynamic
                        // parameters property
                        dynProp = propType;
                    } else {
                        // Every child node is taken, so text and comment nodes are part of the
                        // value as well as child elements.
                        for (Node cn : XMLHelper.toIterable(propElem.getChildNodes())) {
                            propertyValue.add(cn);
                        }
                    }
                    adapted.setProperty(propType, propertyValue);

                    if (propertyName != null) {

                        // Example: if the reference serializes to "lineName" and the element has a
                        // lineName child with text "Broadband", the item's name becomes
                        // "Broadband".
                        if (propertyName.equals(itemName)) {
                            // retrieve order item name from xml
                            Element ename = adaptedDomOrder.getPropertyElement(itemName);
                            String name = XMLHelper.getText(ename);
                            adapted.setName(name);
                        }
                        // Because dynProp is not reset, this also runs for each later matched
                        // property that has a name.
                        if (dynProp != null) {
                            setDynamicParams(dynProp, adaptedDomOrder, adapted);
                        }
                    }
                }

            }

            return adapted;

        } catch (Exception e) {
            // Checked and runtime exceptions are both wrapped; the cause is kept.
            IllegalArgumentException iae =
                new IllegalArgumentException("Order item '" + orderItemRef + "' cannot be adapted.",
                    e);
            throw iae;
        }

    }

    private static void setDynamicParams(
        OrderItemPropertyType dynProp, OrderProperties orderItem, OrderItem adapted) {

        String dynpropertyName = dynProp.getName();
        Element dynPropElem = orderItem.getPropertyElement(dynpropertyName);

        if (dynPropElem != null) {
            // detected sequence dynamic parameters property
            List<Node> dynamicParamsPropertyValue = new ArrayList<Node>();
            dynamicParamsPropertyValue.add(dynPropElem);
            adapted.setProperty(dynProp, dynamicParamsPropertyValue);
        }

    }

    /**
     * Null for a null ref; otherwise the ref's child nodes serialized by XMLHelper.asXML.
     */
    private static String getPropertyName(LocalOrderItemPropertyRef ref) {
        String propertyName;
        if (ref != null) {
            propertyName =
                XMLHelper.asXML(ref.getDomNode().getChildNodes(), false);
        } else {
            propertyName = null;
        }
        return propertyName;
    }
}
