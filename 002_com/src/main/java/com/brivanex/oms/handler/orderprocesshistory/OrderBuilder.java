/*
 * Runs a historical-perspective proxy and turns its rows into a DOM under a GetOrder.Response
 * root, one element per view node, nested by parent index and flagged where the node index is in
 * the proxy's fallout list. The public buildOrderDOM looks up the view template from the proxy's
 * ids, the private overload walks the result set, and OrderDOMHelper creates, links and fills each
 * element. The document is held in a field that each build replaces, and the proxy and its result
 * set are closed whatever the outcome.
 */
package com.brivanex.oms.handler.orderprocesshistory;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.order.compare.OrderHistoricalPerspectiveProxy;
import com.brivanex.oms.handler.orderdatahistory.AbstractOrderHOPProxy;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.order.OrderViewTemplate;
import com.brivanex.oms.util.xml.XMLHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import oracle.communications.ordermanagement.datadictionary.DataBaseFormatFactory;
import oracle.communications.ordermanagement.model.order.ViewNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class OrderBuilder {
	private static final Log log = LogFactory.getLog(OrderBuilder.class);
	private Document document;
	private DataBaseFormatFactory dbFormatFactory;

	public OrderBuilder(DataBaseFormatFactory dbFormatFactory) {
		super();
		setDbFormatFactory(dbFormatFactory);
	}

	public Document buildOrderDOM(MetaData metaData,AbstractOrderHOPProxy proxy) throws OMSException, SQLException,ParserConfigurationException{
		try{
			// The proxy is executed first because the view, order type and source ids and the
			// result set are read from it afterwards.
			proxy.execute();
			OrderViewTemplate viewTemplate = metaData.getOrderViewTemplate(proxy.getViewId(), proxy.getOrderTypeId(),proxy.getOrderSourceId());
			ResultSet dataResultSet = proxy.getDataResultSet();
			buildOrderDOM(viewTemplate,dataResultSet, proxy.getOrderId(),proxy.getFalloutIndexesList());
			return getDocument();
		}catch (ProxyException x) {
			log.error("Error retrieving historical perspective: order[" + proxy.getOrderId() + "] histID[" + proxy.getHistId() + "]", x);
			OrderDOMHelper.convertProxyException(x);
			// Reached only when convertProxyException returns without throwing, which happens when
			// the failure has no SQLException cause.
			return null;		
		}finally{
			// Closing errors are only logged, so they never hide the result or the exception from
			// the try block.
			try{
				if(proxy != null){
					if(proxy.getDataResultSet()!=null){
						proxy.getDataResultSet().close();
					}
					proxy.close();
				}
			}catch (Exception x) {
				log.warn("Cannot close " + OrderHistoricalPerspectiveProxy.class.getName()
						+ " while retrieving retrieving historical perspective: order[" + proxy.getOrderId() + "] histID[" + proxy.getHistId() + "]", x);
			}
		}
	}

	/**
	 * Initializes a new DOM document
	 */
	protected void initDocument() throws ParserConfigurationException {
		setDocument(XMLHelper.getDocumentBuilder().newDocument());
		Element orderDocRoot = document.createElement("GetOrder.Response");
		document.appendChild(orderDocRoot);
	}

	private boolean isFallout(long nodeIndex, List<Long> falloutIndexesList){
		// List.contains compares with Long.equals, so a boxed copy of the index matches by value.
		return falloutIndexesList.contains(new Long(nodeIndex));
	}

	/**
	 * Build the DOM representation of the order
	 */
	private void buildOrderDOM(OrderViewTemplate viewTemplate, ResultSet dataRS, long orderId,List<Long> falloutIndexesList) throws ParserConfigurationException, SQLException {

		initDocument();
		Map<Long,Element> elementMap = new HashMap<Long,Element>();
		// Columns 1 to 4 hold node id, node index, node type and parent index, and getDataValue
		// reads columns 5 to 8. A parent's row must come before its children, since the parent
		// element is looked up in elementMap by index when the child is read.
		while (dataRS.next()) {
			long nodeId = dataRS.getLong(1);
			String nodeType = dataRS.getString(3);
			long nodeIndex = dataRS.getLong(2); // identifies the record within the order's view hierarchy
			long parentNodeIndex = dataRS.getLong(4); // index of the parent node in the view
			
			ViewNode viewNode = viewTemplate.getViewNode(nodeId, nodeType);
			Element element = OrderDOMHelper.createElement(getDocument(), viewNode.getMnemonic(), viewNode);
			//check if current viewNode was a part of fallout
			if(isFallout(nodeIndex, falloutIndexesList)){
				OrderDOMHelper.setFallout(element);
			}
			elementMap.put(new Long(nodeIndex), element);
			// non-root nodes are attached to their parent element
			if (!viewNode.isNodeType(0)) {
				OrderDOMHelper.appendChildElement(elementMap.get(new Long(parentNodeIndex)), element);
			}

			// nodes of type 4 carry no value
			if (!viewNode.isType(4)) {
				OrderDOMHelper.addValueNode(getDocument(), element, viewNode, OrderDOMHelper.getDataValue(viewNode, dataRS),getDbFormatFactory());
			}
		}
	}
	
	private void setDocument(Document doc){
		this.document = doc;
	}
	
	private Document getDocument(){
		return this.document;
	}
	
	void setDbFormatFactory(DataBaseFormatFactory dbFormatFactory){
		this.dbFormatFactory = dbFormatFactory;
	}
	
	DataBaseFormatFactory getDbFormatFactory(){
		return this.dbFormatFactory;
	}
}
