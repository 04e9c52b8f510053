/*
 * Builds a DOM list of transformed order items under the orchestration model namespace. One new
 * document gets a single osm:orderItems root element. For each item, an OrderItemElement is built
 * in that document and parsed into the XmlBeans TransformedOrderItemOutputType. The first child of
 * the parsed document is then copied back under the root. The returned list holds those copied
 * nodes in the order asOpgItems yields them, and each node stays a child of the shared root.
 */
package oracle.communications.ordermanagement.orchestration.execution.impl;

import com.oracle.xmlns.communications.ordermanagement.model.TransformedOrderItemOutputType;

import javax.xml.parsers.DocumentBuilder;

import oracle.communications.ordermanagement.orchestration.generation.OrderItem;
import oracle.communications.ordermanagement.orchestration.generation.TransformedOrderItems;
import oracle.communications.ordermanagement.orchestration.generation.dom.OrderItemElement;
import oracle.communications.ordermanagement.util.dom.xml.BaseNodeList;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TransformedOrderItemConverter {
    private static final Log LOG = LogFactory.getLog(TransformedOrderItemConverter.class);

    private static final String TRANSFORMED_ORDER_ITEM_NAME = "transformedOrderItem";
    private static final String ORCH_MODEL_NAMESPACE_URI = "http://xmlns.oracle.com/communications/ordermanagement/model";
    private static final String ORCH_MODEL_QUALFIED_NAME = "osm:orderItems";

    public NodeList toOPGOutputPlan(TransformedOrderItems otmResults) throws XmlException {

        Validate.isTrue(otmResults != null, "The input parameter otmResults is null");

        BaseNodeList out = new BaseNodeList();
        DocumentBuilder documentBuilder = XMLHelper.getDocumentBuilder(true, false, true);
        Document doc2 = documentBuilder.newDocument();

        Element orderItems =
            doc2.createElementNS(ORCH_MODEL_NAMESPACE_URI, ORCH_MODEL_QUALFIED_NAME);
        // Declares the osm prefix on the root so that serialized output carries the binding that
        // the qualified root name uses.
        orderItems.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:osm",
                                  ORCH_MODEL_NAMESPACE_URI);
        doc2.appendChild(orderItems);
        // With no items, the result is an empty list, but the document and its root are still
        // created.
        for (OrderItem opgItem : otmResults.asOpgItems()) {

            OrderItemElement ele =
                new OrderItemElement(TRANSFORMED_ORDER_ITEM_NAME, doc2, doc2, opgItem, null, false);
            TransformedOrderItemOutputType transformedItem =
                TransformedOrderItemOutputType.Factory.parse(ele);
            Node domNode = transformedItem.getDomNode();
            // Only a parsed result whose DOM node is a document contributes its first child; any
            // other node type leaves the item out of both the root and the returned list.
            if (domNode.getNodeType() == Node.DOCUMENT_NODE) {
                domNode = domNode.getFirstChild();
                // importNode is required because the parsed node belongs to the parser's own
                // document, and DOM rejects appending a node owned by another document.
                Node newChild = doc2.importNode(domNode, true);
                orderItems.appendChild(newChild);
                out.add(newChild);
            }
            // The guard skips the cost of serializing the item with xmlText when debug logging is
            // off.
            if (LOG.isDebugEnabled()) {
                LOG.debug("OTM Output Item " + transformedItem.xmlText());
            }
        }
        return out;
    }
}
