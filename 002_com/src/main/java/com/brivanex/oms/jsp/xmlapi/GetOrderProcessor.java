/*
 * Turns a GetOrder XML request into a business-layer GetOrderRequest, then renders the matching
 * GetOrderResponse either as an XML string or as a DOM or SAX Source. processParameters must run
 * first, because createOrderRequest and both formatters read the per-request fields it fills. The
 * string form opens the root tag with the document namespace, then appends the processing header,
 * an optional ProcessStatus, the order data, any remarks with their attachments and an optional
 * CompensatedTask. For a DOMSource the order data tree is wrapped in a lazily built
 * GetOrder.Response element; for a SAXSource the order's own source is returned when present, and
 * otherwise the superclass formats the response.
 */
package com.brivanex.oms.jsp.xmlapi;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.jsp.exceptions.XMLAPIException;
import com.brivanex.oms.model.datadictionary.DataType;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;
import com.brivanex.oms.model.datadictionary.XMLDateTimeFormat;
import com.brivanex.oms.model.order.Attachment;
import com.brivanex.oms.model.order.CompensatedTask;
import com.brivanex.oms.model.order.DataInstance;
import com.brivanex.oms.model.order.Order;
import com.brivanex.oms.model.order.Remark;
import com.brivanex.oms.model.workgroup.Task;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.GetOrderRequest;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.GetOrderResponse;
import com.brivanex.oms.response.Response;
import com.brivanex.oms.util.StringUtil;
import com.brivanex.oms.util.xml.XPathHelper;

import java.util.Collection;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;

import oracle.communications.ordermanagement.userinfo.UserInfo;
import oracle.communications.ordermanagement.util.dom.xml.BaseDocument;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.jaxen.JaxenException;
import org.jaxen.XPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Processing <code>&lt;GetOrder&gt;</code> request.
 * Handles accordingly to the parameters set.
 * 
 * Formats the response and returns it in the XML format.
 *
 */
public class GetOrderProcessor extends GenericOrderProcessor {
    /**
     * Per-request values parsed from the XML; null means the element was absent.
     */
    private Long orderID = null;
    private Long orderHistID = null;
    private Long orderChangeID = null;
    private Long viewID = null;
    /**
     * Kept as text; processParameters only stores "true" or "false" in any letter case, and the
     * default is "false".
     */
    private String accept = "false";
    private String viewMnemonic = null;
    private String[] conditions = null;
    /**
     * The literal -0l is the long zero, so an omitted RequestedDomainId reaches the request as 0.
     */
    private Long requestedDomainId = -0l;



    // Minimum number of mandatory parameters
    private static final int MANDATORY_PARAMS = 2;
    /**
     * processParameters matches elements to fields by index, so reordering this array changes
     * which field each element fills; names are compared ignoring case.
     */
    private static final String[] PARAMETERS = {
        "OrderID", "OrderHistID", "ViewID", "Accept", "View", "OrderChangeID", "OrderDataFilter", "RequestedDomainId"
    };
    
    /**
     * Default constructor
     */
    public GetOrderProcessor() {
    	
    	// The processor name appears in every XMLAPIException raised here, and the root tag opens
    	// and closes the string response.
    	processorName = "GetOrder";  
    	responseRootTag = "GetOrder.Response";
        responseName = "GET_ORDER_RESPONSE";
    }
    
    /**
     * Creates a request for the business layer
     */    
    protected Request createOrderRequest(final UserInfo userInfo)
    		throws XMLAPIException {
    	
        // Any exception while building the request becomes an XMLAPIException with code 500.
        try {
        	
        	String user = userInfo.getName();
	        GetOrderRequest orderRequest = new GetOrderRequest(Request.XML_CLIENT, user);
	        
	        // Set even when null, because OrderID is not checked on its own; only the total count
	        // of counted parameters is.
	        orderRequest.setOrderID(orderID);

	        // Precedence is ViewID, then View, then OrderHistID, and OrderHistID is sent only when
	        // neither view is given. For example, OrderID=5, ViewID=3 and OrderHistID=9 produce a
	        // request with view 3 and no history ID.
	        if (viewID != null) {
	        	
	        	orderRequest.setViewID(viewID);
	        }
	        else if (viewMnemonic != null) {
	        	
	        	orderRequest.setViewMnemonic(viewMnemonic);
	        }
	        else {
	        	
	        	orderRequest.setOrderHistID(orderHistID);
	        }
	        
	        // The change ID is set only when the request supplied one.
	        if (orderChangeID != null) { 
            
	        	orderRequest.setOrderChangeId(orderChangeID);
	        }
	        // The value has already been checked, so this just maps "TRUE" or "true" to true and
	        // anything else (only "false" here) to false.
	        orderRequest.setAccept(accept.equalsIgnoreCase("true"));
	
	        // The filter is set only when at least one Condition was read; otherwise conditions
	        // stays null.
	        if (ArrayUtils.isNotEmpty(conditions)) {
            
	        	orderRequest.setOrderDataFilterConditions(conditions);
	        }
	        
	        // Always set, so an omitted element sends the zero default.
	        orderRequest.setRequestedDomainId(requestedDomainId);
        
	        return orderRequest;
	        
        } catch (Exception e) {
    		
        	throw new XMLAPIException(
        			processorName, 
        			"500",
         			"Internal error",
          			e.toString());        	
        	
        }
        
    }
    
    /**
     * Process order parameters from XML doc. Method creates 
     * list of parameters. This parameters is used when creating request
     * to business logic service implementation. 
     * @param theXMLDoc 
     * @throws XMLAPIException
     * @throws OMSException 
     */
    protected void processParameters(final Document theXMLDoc, UserInfo userInfo)
    		throws XMLAPIException, OMSException {
    		// Only OrderID, OrderHistID, ViewID, View and OrderChangeID increment this count;
    		// Accept, OrderDataFilter and RequestedDomainId do not.
    		int countParams = 0;
        
    		try {
        
    			// process parent node and mandatory parameters
    			Node node = theXMLDoc.getDocumentElement();
    			NodeList children = node.getChildNodes();
				for (int i=0; i < children.getLength(); i++) {
				    Node child = children.item(i);
				    // Text and comment nodes between elements are skipped, so formatting
				    // whitespace does not trigger the unknown-parameter error.
				    if (child.getNodeType() != Node.ELEMENT_NODE) {
				        continue;
				    }
				    String name = child.getNodeName();
	    		
				    if ( PARAMETERS[0].equalsIgnoreCase(name) ) {
				        orderID = XMLProcessorUtil.getParameterAsLong(child);
				        // A repeated element overwrites the field and counts again, so two OrderID
				        // elements alone meet the minimum of two.
				        countParams++;
				    } else if ( PARAMETERS[1].equalsIgnoreCase(name) ) {
				        orderHistID = XMLProcessorUtil.getParameterAsLong(child);
				        countParams++;
				    } else if ( PARAMETERS[2].equalsIgnoreCase(name) ) {
				        viewID = XMLProcessorUtil.getParameterAsLong(child);
				        countParams++;
				    } else if ( PARAMETERS[3].equalsIgnoreCase(name) ) {
				        String ret = XMLProcessorUtil.getParameterAsText(child);
				        // A missing value, or any text other than true or false, is rejected with
				        // code 302.
				        if((ret == null) || (!ret.equalsIgnoreCase("true") && !ret.equalsIgnoreCase("false"))) {
				            throw new XMLAPIException(
				                    processorName, 
				                    "302",
				                    "Request parameter error",
				                    "A parameter for the request is missing or invalid.");
				        }
				        accept = ret;
				    } else if ( PARAMETERS[4].equalsIgnoreCase(name)
				            && "xmlns=\"urn:com:metasolv:oms:xmlapi:1\"".equals(getDocumentNamespace()) ) {
				        // viewMnemonic is available only for API version 1
				        viewMnemonic = XMLProcessorUtil.getParameterAsText(child);
				        // Reached only when getDocumentNamespace returns exactly the version 1
				        // xmlns declaration text; under any other namespace a View element falls
				        // through to the final else and is rejected as unknown.
				        countParams++;          
				    } else if ( PARAMETERS[5].equalsIgnoreCase(name) ) {
				        orderChangeID = XMLProcessorUtil.getParameterAsLong(child);
				        countParams++;
				    } else if (PARAMETERS[6].equalsIgnoreCase(name)) {
				      // Selects the Condition children of this OrderDataFilter element and stores
				      // each one's string value in document order; a later OrderDataFilter with
				      // conditions replaces the earlier array.
				      XPath conditionXPath = XPathHelper.getXPath("Condition");
				        List<Object> conditionNodes = conditionXPath.selectNodes(child);
				        if (CollectionUtils.isNotEmpty(conditionNodes)) {
				          conditions = new String[conditionNodes.size()];
				          for (int j = 0; j < conditionNodes.size(); j++) {
				            conditions[j] = XPathHelper.getStringValueOf(conditionNodes.get(j));
				          }
				        }

				    } else if ( PARAMETERS[7].equalsIgnoreCase(name) ) {
				        requestedDomainId = XMLProcessorUtil.getParameterAsLong(child);
				    } else {
				        // Any element not in PARAMETERS stops parsing.
				        throw new ParameterException("Unknown parameter: " + name);
				    }
	    		}
        		
				// Example: OrderID plus Accept gives a count of 1 and fails, while OrderID plus
				// ViewID gives 2 and passes.
				if (countParams < MANDATORY_PARAMS) {
        		
					throw new XMLAPIException(
							processorName, 
							"302",
							"Request parameter error",
							"A parameter for the request is missing or invalid.");
				}
				
			} catch (ParameterException paramEx) {
				// Rethrown unchanged so the unknown-parameter message reaches the caller without
				// being wrapped.
				throw paramEx;
			} catch (Exception xe) {
				// Any other exception from the loop is reported as code 302, with the exception's
				// text as the detail.
				throw new XMLAPIException(
		                processorName, 
		                "302",
		                "Request parameter error",                                                
		                xe.toString());
			}
    }
    
	protected String formatResponse(final Response orderResponse) throws XMLAPIException, OMSException {
		// Delegates to the buffer version so both paths share one renderer.
		return formatResponseAsStringBuffer(orderResponse).toString();
	}

	public StringBuffer formatResponseAsStringBuffer(final Response orderResponse) throws XMLAPIException {
		try {
			StringBuffer xmlString = new StringBuffer();
			// The trailing space separates the tag name from the namespace declaration text
			// appended next.
			xmlString.append("<" + responseRootTag + " ");
			xmlString.append(getDocumentNamespace());
			xmlString.append(">");

			// Only BadParameterException is caught below, so a response of another type fails with
			// a ClassCastException.
			GetOrderResponse res = (GetOrderResponse) orderResponse;
			// set OrderViewID and OrderViewMnemonic if they were passed 
			if (viewID != null) {
				res.setOrderViewID(viewID);
			} else if (viewMnemonic != null) {
				res.setOrderViewMnemonic(viewMnemonic);
			}
			XMLProcessorUtil.appendOrderProcessingResponseAsXMLElement(xmlString, res);
			
			final boolean hasProcessStatus = res.hasProcessStatus();
			if (hasProcessStatus) {
				final String  processStatus = res.getProcessStatus();
				XMLProcessorUtil.appendXMLElement(xmlString, "ProcessStatus", processStatus);
			}
								
			// If there is no data in response, then orderdata will be empty. 
			// Else we need to extract data and append to response.
			
			Order order = res.getOrderDataAndTemplate();
			DataInstance data = order.getRootDataInstance();
			// With no root data instance the order already holds its data as XML text. The header
			// is prepended to the order's own buffer, which then becomes the output, so the
			// remarks and closing tag below are appended to that buffer in place.
			if (data == null) {
				// append ORDER_DATA to the response
				order.getOrderDataXML().insert(0, xmlString.toString());
				xmlString = order.getOrderDataXML();
			} else {
				processData(data, xmlString);
			}
			
			// The list is assumed non-null; an empty list writes no Remarks element.
			List remarks = res.getRemarkList();
			if (! remarks.isEmpty()) {
				processRemarks(remarks, xmlString);
			}
			
			// append CompensatedTask to the response
			if (res.hasCompensatedTask()) {
				CompensatedTask compensatedTask = res.getCompensatedTask();
				XMLProcessorUtil.appendXMLElement(xmlString, compensatedTask);
			}
			
			// Closes the root tag on whichever buffer ended up holding the response.
			xmlString.append("</").append(responseRootTag).append(">");
			return xmlString;
		}
		catch (BadParameterException exc) {
			// Response-side parameter errors are reported as code 302 "Response error".
			throw new XMLAPIException(
                    processorName, 
                    "302",
                    "Response error",
                    exc.toString());
		}

	}

    private void processData(DataInstance data, StringBuffer xmlString) {
        XMLProcessorUtil.createOrderDataXML(data, xmlString);
    }

    /**
     * Appends the remarks to the string buffer 
     * 
     * The XML format is:   
     * <Remarks>
     *   <Remark>
     *     <RemarkID> </RemarkID>
     *     <Time> </Time>
     *     <Author> </Author>
     *     <TaskID> </TaskID>
     *     <TaskType> </TaskType>
     *     <OrderHistID> </OrderHistID>
     *     <Text> </Text>
     *     <ReadOnly> </ReadOnly>
     *     <Attachments> </Attachments>
     *   </Remark>
     * </Remarks>
     * 
     * @param remarks
     * @param xmlString
     */
    public static void processRemarks(List<Remark> remarks, StringBuffer xmlString) {
    	
	    // One DATETIME formatter is fetched once and reused for every remark's timestamp.
	    XMLDateTimeFormat formatter = 
	            (XMLDateTimeFormat) XMLDataFormatFactory.getDataFormat(DataType.DATETIME);
    
	   	// The wrapper is written even for an empty list.
	   	xmlString.append("<Remarks>");
		
		for (Remark remark : remarks) {
		
			xmlString.append("<Remark>");
			XMLProcessorUtil.appendXMLElement(xmlString, "RemarkID",    new Long(remark.getRemarkID()));			
			final String date = formatter.formatDate(remark.getTimeStamp());
			XMLProcessorUtil.appendXMLElement(xmlString, "Time",     date);
			XMLProcessorUtil.appendXMLElement(xmlString, "Author",   remark.getAuthor());
            // append task data only if the remark has an associated task
			if (remark.getOrderHistID() > 0) {            
			  Task task = remark.getTask();
              XMLProcessorUtil.appendXMLElement(xmlString, "TaskID", task.getMnemonic());
              XMLProcessorUtil.appendXMLElement(xmlString, "TaskType", task.getTypeMnemonic());
              XMLProcessorUtil.appendXMLElement(xmlString, "OrderHistID", new Long(remark.getOrderHistID()));
              XMLProcessorUtil.appendXMLElement(xmlString, remark.getState());
			}
			// The remark text is passed through StringUtil.escapeXml before it is written.
			XMLProcessorUtil.appendXMLElement(xmlString, "Text",     StringUtil.escapeXml(remark.getText()));
			XMLProcessorUtil.appendXMLElement(xmlString, "ReadOnly", Boolean.toString(remark.getReadOnly()));
			// An Attachments element is always present, empty when the remark has none.
			xmlString.append("<Attachments>");
			Collection<Attachment> attachments = remark.getAttachments();
			if (!attachments.isEmpty()) {
				processAttachmentsResponse(attachments, xmlString);
			}
			xmlString.append("</Attachments>");
			xmlString.append("</Remark>");
		}
		xmlString.append("</Remarks>");
    }

    /**
     * Appends the attachments to the string buffer 
     * 
     * The XML format is:   
     * <Attachment>
     *   <AttachmentID> </AttachmentID>
     *   <FileName> </FileName>
     * </Attachment>
     * 
     * @param attachments
     * @param xmlString
     */
	public static void processAttachmentsResponse (Collection<Attachment> attachments, StringBuffer xmlString) {
		
		// Writes only Attachment elements, so the caller must supply the enclosing Attachments
		// tag.
		for (Attachment attachment : attachments) {
		
			xmlString.append("<Attachment>");
			XMLProcessorUtil.appendXMLElement (xmlString, "AttachmentID", new Long(attachment.getAttachmentID()));			
			XMLProcessorUtil.appendXMLElement (xmlString, "FileName",     attachment.getFilename());
			xmlString.append("</Attachment>");
		}
	}


    @Override
    protected Source formatSourceResponse(Response orderResponse, String sourceClass)
            throws XMLAPIException, OMSException {
        GetOrderResponse res = (GetOrderResponse) orderResponse;
        Source actualResult = null;
        // The DOM path applies only when the response carries ORDER_DATA_AND_TEMPLATE and the
        // caller asked for DOMSource by class name.
        if (res.hasParameter("ORDER_DATA_AND_TEMPLATE") && DOMSource.class.getName().equals(sourceClass)) {
            try {
                Document orderData = res.getOrderDataAndTemplate().getOrderDataAsDom();
                if(orderData != null) {
                    Element rootElement;
                    // The order data DOM is either rooted at _root or is a full GetOrder.Response
                    // containing _root, which the XPath then selects.
                    if("_root".equals(orderData.getDocumentElement().getLocalName())){
                        rootElement = orderData.getDocumentElement();
                    } else {
                        try {
                            rootElement =
                                    (Element)XPathHelper.getXPath("/GetOrder.Response/_root").
                                            selectSingleNode(orderData.getDocumentElement());
                        } catch (JaxenException e) {
                            // XPath failures surface as OMSException.
                            throw new OMSException(e.getLocalizedMessage(), e);
                        }
                    }
                    BaseDocument orderDoc = new BaseDocument();
                    // The wrapper's namespace is always the version 1 URN, whatever namespace the
                    // request used.
                    Element getOrderResponseElement = new GetOrderResponseDocumentElement(orderDoc,
                            "urn:com:metasolv:oms:xmlapi:1", res.getOrderDataAndTemplate(),
                            rootElement);
                    orderDoc.setDocumentElement(getOrderResponseElement);
                    actualResult = new DOMSource(orderDoc);
                } else {
                    // With no DOM order data, the superclass formatting is used.
                    actualResult = super.formatSourceResponse(orderResponse, sourceClass);
                }
            } catch (BadParameterException e) {
                throw new OMSException(e.getLocalizedMessage(), e);
            }
        }
        else {
            try {
                // The SAX path returns the order's own source directly, but only when that source
                // is non-null; in every other case formatting falls back to the superclass.
                if(res.hasParameter("ORDER_DATA_AND_TEMPLATE") && SAXSource.class.getName().equals(sourceClass) &&
                        res.getOrderDataAndTemplate().getOrderDataAsSource() != null) {
                    try {
                        actualResult = res.getOrderDataAndTemplate().getOrderDataAsSource();
                    } catch (BadParameterException e) {
                        throw new OMSException(e.getLocalizedMessage(), e);
                    }
                } else {
                    actualResult = super.formatSourceResponse(orderResponse, sourceClass);
                }
            } catch (BadParameterException e) {
                // Order-data access errors on this path also surface as OMSException.
                throw new OMSException(e.getLocalizedMessage(), e);
            }
        }
        return actualResult;
    }
}
