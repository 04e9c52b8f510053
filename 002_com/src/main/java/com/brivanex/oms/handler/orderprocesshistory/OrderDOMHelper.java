/*
 * Helpers that build and read the order DOM: they map proxy SQL errors to OMS exceptions, create
 * and link elements, read one row's value from the column that matches its data type, format it as
 * element text, and mark and later collect fallout elements. A node is flagged with an
 * isFallout="true" attribute while the DOM is built; getFalloutDataItems later finds those nodes
 * by XPath and removes the flag before returning them.
 */
package com.brivanex.oms.handler.orderprocesshistory;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.handler.OrderNotFoundException;
import com.brivanex.oms.handler.OrderViewNotFoundException;
import com.brivanex.oms.model.datadictionary.DataType;
import com.brivanex.oms.model.datadictionary.XMLDataFormat;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;
import com.brivanex.oms.model.datadictionary.XMLDateTimeFormat;
import com.brivanex.oms.model.datadictionary.XMLNumericFormat;
import com.brivanex.oms.security.OMSSecurityException;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;

import oracle.communications.ordermanagement.datadictionary.DataBaseFormatFactory;
import oracle.communications.ordermanagement.model.order.ViewNode;
import oracle.communications.ordermanagement.rule.impl.NoNamespaceDOMXPath;
import oracle.communications.ordermanagement.util.jdbc.support.LOBUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jaxen.JaxenException;
import org.jaxen.XPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class OrderDOMHelper {
	private static final Log log = LogFactory.getLog(OrderDOMHelper.class);
	private static final String IS_FALLOUT_ATTRIBUTE = "isFallout";
	public static final int[] ORDER_NOT_FOUND_ERRORCODES = new int[] { 20012, 20006, 20007 };
	private static final int[] NOT_AUTHORIZED_ERRORCODES = new int[] { 20098, 20022 };
	
	/**
	 * The view-not-found code is checked first, then the not-found and not-authorized code lists;
	 * any other SQL error becomes a generic OMSException, while a cause that is not an
	 * SQLException makes the method return without throwing.
	 */
	public static void convertProxyException(ProxyException proxyEx) throws OMSException {
		Throwable cause = proxyEx.getCause();
		if (cause instanceof SQLException) { // handle OMS business exceptions
			SQLException sqlCause = (SQLException) cause;
			if (sqlCause.getErrorCode() == 20040)
				throw new OrderViewNotFoundException(sqlCause.getMessage());
			else if (AbstractHandlerEJB.isOneOf(sqlCause, ORDER_NOT_FOUND_ERRORCODES))
				throw new OrderNotFoundException(sqlCause.getMessage());
			else if (AbstractHandlerEJB.isOneOf(sqlCause, NOT_AUTHORIZED_ERRORCODES))
				throw new OMSSecurityException(sqlCause.getMessage());
			throw new OMSException("Generic OMS exception", proxyEx);
		}
	}
	
	public static Element appendChildElement(Element parentElement, Element childElement){
		return (Element)parentElement.appendChild(childElement);
	}
	
	private static Element addTextNode(Document doc, Element parentElement, String text) {
		Text textNode = doc.createTextNode(text);
		parentElement.appendChild(textNode);
		return parentElement;
	}

	public static Element createElement(Document doc, String elementName, ViewNode viewNode) {
		Element result = doc.createElement(elementName);
		// Root nodes go straight under the document element, so the document must already have
		// one, as initDocument provides; other elements stay detached until appended to a parent.
		if(viewNode.isRootNode()){
			result = (Element)doc.getDocumentElement().appendChild(result);
		}
		return result;
	}
	
	//marks an element as "Fallout item" so it can be identified in the
	//dom document later on
	public static void setFallout(Element element){
		element.setAttribute(IS_FALLOUT_ATTRIBUTE, "true");
	}
	
	/**
	 * Column 5 holds numeric values, column 8 a compressed BLOB or column 7 a CLOB for large text,
	 * and column 6 everything else. wasNull reports on the last column read, so a SQL NULL number,
	 * which getDouble returns as 0, comes back as null.
	 */
	public static Object getDataValue(DataType dataType,ResultSet dataRS) throws SQLException{
		try{
			Object value;
			// retrieve field value based on type
			if(dataType.isNumericStorage()){
				value = new Double(dataRS.getDouble(5));
			}else if(dataType.isClobStorage()){
				//try for presence of a compressed BLOB
				Blob blob =  dataRS.getBlob(8);
				if(blob != null){
					value = LOBUtil.readCompressedBlobAsString(blob);
				//try for ordinary CLOB
				}else{
					Clob clob = dataRS.getClob(7);
					value = LOBUtil.readClobAsString(clob);
				}
			}else{
				value =  dataRS.getString(6);
			}
			if (dataRS.wasNull())
				value = null;
			return value;
		}catch(SQLException sqe){
			throw sqe;
		}
	}

	public static void addValueNode(Document doc, Element dataNode,  ViewNode viewNode, Object value,DataBaseFormatFactory dbFormatFactory){
		// Starting from an empty string means any formatting failure, including a null value
		// reaching toString on the date or numeric branch, still appends an empty text node after
		// the warning is logged.
		String orderDataXML = "";
		try {
			XMLDataFormat formatter = XMLDataFormatFactory.getDataFormat(viewNode.getType());
			// type 11: date/time values, type 6: numeric values
			if(viewNode.isType(11)){
				orderDataXML = ((XMLDateTimeFormat)formatter).formatDate(dbFormatFactory.shiftOMSDateTime(value.toString()));
			} else if (viewNode.isType(6)){
				orderDataXML = ((XMLNumericFormat)formatter).formatAndEscape(value.toString(), viewNode);
			} else {
				orderDataXML = formatter.formatAndEscape(value);
			}
		} catch(Throwable x) {
			log.warn("Error serializing order data to xml. path[" + viewNode.getMnemonicPath().toString() + "] value[" + value + "]", x);
		}
		dataNode = addTextNode(doc, dataNode, orderDataXML);
	}
	
	
	private static XPath getFalloutDataItemsXPath() throws JaxenException{
		// Matches every element at any depth whose isFallout attribute equals "true".
		return new NoNamespaceDOMXPath("//*[@" + IS_FALLOUT_ATTRIBUTE + "='true']");
	}
	
	private static Collection<Element> getFalloutItemFalloutDataRaw(Document order) {
		try {
			return getFalloutDataItemsXPath().selectNodes(order.getDocumentElement());
		} catch (Exception jEx) {
			// Any XPath failure, including the parse in getFalloutDataItemsXPath, becomes an
			// unchecked exception without the original cause.
			throw new RuntimeException("Cannot determine fallout data items.");
		}
	}
		
	private static Collection<Element> stripFalloutAttribute(Collection<Element> orderDataItems){
		// remove "isFallout" attribute from Fallout DataItems
		for (Element orderDataItemElement : orderDataItems) {
			// Removes the flag in place, so the document itself no longer carries it afterwards.
			orderDataItemElement.removeAttribute(IS_FALLOUT_ATTRIBUTE);
		}
		return orderDataItems;
	}
	
	public static Collection<Element> getFalloutDataItems(Document order){
		// The wrapper blocks changes to the collection, but its elements are still the live nodes
		// of the document.
		return Collections.<Element> unmodifiableCollection(stripFalloutAttribute(getFalloutItemFalloutDataRaw(order)));
	}
	
}
