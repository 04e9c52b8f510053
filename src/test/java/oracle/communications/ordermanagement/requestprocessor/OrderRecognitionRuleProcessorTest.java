/*
 * Loads the example recognition rule from a resource once, tags it with a cartridge name and
 * version through document properties, and installs it as the only entity of its XML type in the
 * metadata singleton. The test builds a payload DOM with XQueryHelper, gives its root element to
 * the processor, then reads the resulting CreateOrder request's specification, reference and data
 * tree.
 */
package oracle.communications.ordermanagement.requestprocessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.metasolv.provisioning.ws.xmlbean.CreateOrderBySpecificationRequestType;

import java.io.StringReader;
import java.util.Collections;
import java.util.List;

import javax.xml.transform.stream.StreamSource;

import oracle.communications.ordermanagement.rule.XQueryHelper;
import oracle.communications.ordermanagement.util.xml.XMLHelper;
import oracle.communications.ordermanagement.xmlmetadata.XmlEntityProvider;
import oracle.communications.ordermanagement.xmlmetadata.XmlObjectMetaData;

import org.apache.xmlbeans.XmlObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Order recognition: the processor that RequestProcessorFactory finds evaluates the example
 * cartridge's rule, loaded as BaseMetaData loads model entities, on a CreateOrder payload in the
 * read-only tree that CreateOrderOperationImpl builds.
 */
public class OrderRecognitionRuleProcessorTest {

  private static RequestProcessor processor;

  @BeforeClass
  public static void loadRule() throws Exception {
    XmlObject rule = XmlObject.Factory.parse(OrderRecognitionRuleProcessorTest.class
        .getResourceAsStream("/example/cartridge/model/orderRecognitionRule/ExampleOrderRecognition.xml"));
    // Each property key is the rule's namespace URI followed by the provider's property name
    // constant.
    String namespace = XmlEntityProvider.getXmlObjectNamespaceURI(rule);
    rule.documentProperties().put(namespace + XmlEntityProvider.CARTRIDGE_NAME_PROPERTY, "ExampleCartridge");
    rule.documentProperties().put(namespace + XmlEntityProvider.CARTRIDGE_VERSION_PROPERTY, "1.0.0");
    processor = RequestProcessorFactory.newInstance();
    // The map given holds one type, OrderRecognitionRuleProcessor.XML_TYPE, with this rule as its
    // only entity.
    XmlObjectMetaData.instance().setXmlObjectMap(
        Collections.<String, List<XmlObject>>singletonMap(OrderRecognitionRuleProcessor.XML_TYPE, Collections.singletonList(rule)));
  }

  private static Node payload(String xml) throws Exception {
    // The document element is returned, so the processor receives the order element itself rather
    // than the document node.
    return XQueryHelper.buildDocumentAsDom(new StreamSource(new StringReader(xml))).getDocumentElement();
  }

  @Test
  public void matchingDocumentGivesTheSpecificationReferenceAndOrderData() throws Exception {
    CreateOrderBySpecTemplate template = processor.recognizeOrder(payload("<order xmlns=\"urn:example:order\">"
        + "<reference>R-1</reference><customer>ACME</customer><service>Broadband</service><quantity>2</quantity></order>"));

    // No fail reason and no diagnostic messages mean the rule matched the payload without
    // problems.
    assertNull(template.getFailOrderReason());
    assertTrue(template.getDiagnosticMessages().isEmpty());
    CreateOrderBySpecificationRequestType request = template.getCreateOrderBySpecRequest();
    // Name and version equal the values put in the document properties in loadRule, showing the
    // request takes them from there.
    assertEquals("ExampleCartridge", request.getSpecification().getCartridge().getName());
    assertEquals("1.0.0", request.getSpecification().getCartridge().getVersion());
    assertEquals("ExampleOrder", request.getSpecification().getType());
    assertEquals("ExampleSource", request.getSpecification().getSource());
    assertEquals("R-1", request.getReference());
    // The first child element of the data is the _root element; customer, service and quantity sit
    // directly under it.
    Element root = XMLHelper.getChildElements((Element) request.getData().getDomNode()).get(0);
    assertEquals("_root", root.getNodeName());
    assertEquals("ACME", XMLHelper.getText(XMLHelper.getChildElements(root, "customer").get(0)));
    assertEquals("Broadband", XMLHelper.getText(XMLHelper.getChildElements(root, "service").get(0)));
    // The quantity is kept as the text 2 of the payload.
    assertEquals("2", XMLHelper.getText(XMLHelper.getChildElements(root, "quantity").get(0)));
  }
}
