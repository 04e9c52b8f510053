/*
 * Reads the XML API request mappings from the classpath, parses an UpdateOrder request and uses
 * the name of its root element as the key, both into the loaded mapping table and into a
 * RequestController built from that table. The test expects exactly one processor for the key, of
 * type UpdateOrderProcessor.
 */
package com.brivanex.oms.jsp.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brivanex.oms.jsp.xmlapi.UpdateOrderProcessor;

import java.io.StringReader;
import java.net.URL;
import java.util.List;
import java.util.Map;

import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Loads the XML API request mappings shipped with the web resources, as XMLAPIServlet does, and
 * finds the processor chain of a request by the name of its root element.
 */
public class ScreenFlowXMLDAOTest {

  private static final String XML_API_MAPPINGS = "/META-INF/resources/WEB-INF/xmlapi-requestmappings.xml";

  private static final String REQUEST =
      "<UpdateOrder.Request xmlns=\"urn:com:metasolv:oms:xmlapi:1\">"
      + "<OrderID>1042</OrderID><View>OrderEntry</View>"
      + "<UpdatedNodes><_root><Reference>REF-7</Reference></_root></UpdatedNodes>"
      + "</UpdateOrder.Request>";

  @Test
  public void findsTheProcessorChainByRootElement() throws Exception {
    URL mappingFile = getClass().getResource(XML_API_MAPPINGS);
    assertNotNull(mappingFile);
    // loadRequestMappings takes the resource's URL in string form, not a file path. The keys of
    // the map it returns are request type names, which are matched against root element names
    // below.
    Map<String, URLMapping> mappings = ScreenFlowXMLDAO.loadRequestMappings(mappingFile.toString());

    Document request = XMLHelper.parse(new InputSource(new StringReader(REQUEST)), Boolean.TRUE, Boolean.FALSE, Boolean.TRUE);
    // The request declares a default namespace and no prefix, so getNodeName returns the bare name
    // "UpdateOrder.Request".
    String requestType = request.getDocumentElement().getNodeName();
    assertTrue(mappings.containsKey(requestType));

    RequestController controller = new RequestController();
    // init is given the same map, so the controller looks processors up by the key that was
    // checked just above.
    controller.init(mappings);
    List<?> processors = controller.getProcessors(requestType);
    assertEquals(1, processors.size());
    assertTrue(processors.get(0) instanceof UpdateOrderProcessor);
  }
}
