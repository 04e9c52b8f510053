/*
 * Derives key strings from order XML by evaluating configured XPath expressions and concatenating
 * the serialized matches. Order-level keys come from the order type and source and feed
 * createOrderKey, which turns them into an amendment key record. Data-level keys come from an
 * order template node and are evaluated against one data node. A key may match at most one node;
 * more matches raise MultiInstanceNodeDetected, and an empty concatenation is returned as null,
 * not as an empty string.
 */
package com.brivanex.oms.handler.util;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.MultiInstanceNodeDetected;
import com.brivanex.oms.handler.order.OrderAmendmentKeySQLData;
import com.brivanex.oms.handler.order.cache.CachedOrder;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;
import com.brivanex.oms.model.order.dom.NoNodeIndexLSFilter;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.util.Environment;

import java.util.List;

import oracle.communications.ordermanagement.rule.XQueryHelper;
import oracle.communications.ordermanagement.userinfo.UserInfo;
import oracle.communications.ordermanagement.util.xml.XMLHelper;
import oracle.communications.platform.cartridgemanagement.util.StringUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jaxen.JaxenException;
import org.jaxen.XPath;
import org.w3c.dom.Node;

public class OrderKeyHelper {

	private final static Log log = LogFactory.getLog(OrderKeyHelper.class);

	/**
	 * Evaluates the keys against the order document's root element and passes the real order id on
	 * for error reporting.
	 */
	public static String getOrderKeyValue(CachedOrder order) throws OMSException {
		Node root = order.getOrderDocument().getDocumentElement();
		OrderTypeNSource orderTypeNSource = order.getOrderTypeNSource();
		return getOrderKeyValue(orderTypeNSource, root,order.getOrderId());
	}

	/**
	 * With no order id available, -1 is passed; it only appears in the exception and debug
	 * messages.
	 */
	public static String getOrderKeyValue(OrderTypeNSource orderTypeNSource, Node root) throws OMSException {
		return getOrderKeyValue(orderTypeNSource, root,-1);
	}
	
	/**
	 * Keys are applied in the order getOrderKeys returns them, and their serialized nodes are
	 * joined without a separator, so key order is part of the value. A key that matches nothing
	 * adds nothing, and if no key matches, the result is null.
	 */
	public static String getOrderKeyValue(OrderTypeNSource orderTypeNSource, Node root, long orderId) throws OMSException {
		StringBuffer orderKeyValue = new StringBuffer();
    	if(log.isDebugEnabled()) {
		  log.debug("Calculating order key:" + Environment.LINE_SEPARATOR + XMLHelper.prettyPrintXML(root));
    	}
		for (XPath key : orderTypeNSource.getOrderKeys()) {
			try {
				List<?> orderNodes = key.selectNodes(root);
		        if(orderNodes.size()>1) {
		        	throw new MultiInstanceNodeDetected(orderId, key.toString());
		        }
				Node orderNode = orderNodes.size() > 0 ? (Node) orderNodes.get(0) : null;
				if (orderNode != null) {
					// The whole matched node is serialized as XML, markup included, rather than
					// only its text content.
					String nodeString = XMLHelper.asXML(orderNode,new NoNodeIndexLSFilter());
					if(log.isDebugEnabled()) {
					  log.debug("key[" + key.toString() + "] value[" + nodeString + "]");
					}
					orderKeyValue.append(nodeString);
				}
			} catch (JaxenException e) {
				log.error(e);
				// XPath evaluation failures are logged and rethrown as OMSException.
				throw new OMSException(e.getMessage(), e);
			}
		}
		if(log.isDebugEnabled()) {
		  log.debug("Order Key Value for order[" + orderId + "] key[" + orderKeyValue.toString() + "]");
		}
		if (orderKeyValue.length() == 0)
			return null;
		else
			return orderKeyValue.toString();

	}

	/**
	 * Returns null when the order type defines no keys, when the order is still NOT_STARTED, or
	 * when no key matched, so callers must handle a missing key.
	 */
	public static OrderAmendmentKeySQLData createOrderKey(CachedOrder order, UserInfo user) throws OMSException {
		OrderAmendmentKeySQLData orderKey = null;
		// Create order key when order was executed
		if (order.getOrderTypeNSource().hasOrderKeys()
				&& (order.getOrderState() != OrderState.Type.NOT_STARTED)) {
			String keyValue = getOrderKeyValue(order);
			String orderType = order.getOrderTypeNSource().getOrderType().getMnemonic();
			String orderSource = order.getOrderTypeNSource().getOrderSource().getMnemonic();
			MetaData metaData = MetaDataManager.getMetaData();
			String cartridgeMnemonic = metaData.getCartridge(order.getCartridgeId()).getMnemonic();
			if (keyValue != null) {
				// The record holds the order type mnemonic, the order source mnemonic, the
				// cartridge mnemonic and the concatenated key value, in that order.
				orderKey = new OrderAmendmentKeySQLData(order.getOrderTypeNSource().getOrderType().getMnemonic(),
						order.getOrderTypeNSource().getOrderSource().getMnemonic(),
						metaData.getCartridge(order.getCartridgeId()).getMnemonic(), keyValue);
				if(log.isDebugEnabled()) {		    
		    	  log.debug("OrderAmendmentKeySQLData:"+orderKey.toString());
		    	}
			}

		}
		return orderKey;
	}

	/**
	 * Unlike getOrderKeyValue, a JaxenException from evaluation reaches the caller unwrapped.
	 * Returns null when the node has no keys or when the concatenation is empty.
	 */
	public static String getDataKeyValue(OrderTemplateNode node, Node dataNode)
			throws OMSException, JaxenException {
		if (CollectionUtils.isNotEmpty(node.getKeys())) {
			Node root = dataNode;
			StringBuffer keyValue = new StringBuffer();
	    	if(log.isDebugEnabled()) {
			  log.debug("Calculating data key for node " + node.getMnemonicPath()+" :" + Environment.LINE_SEPARATOR + XMLHelper.prettyPrintXML(dataNode));
	    	}
			// Iterate through the node's keys
			for (XPath key : node.getKeys()) {
				// Keys are evaluated relative to the given data node, not the document root.
				List<?> dataNodes = key.selectNodes(root);
		        if(dataNodes.size()>1) {
		        	throw new MultiInstanceNodeDetected(root, key.toString());
		        }
				String result = XQueryHelper.queryResultToString(dataNodes, new NoNodeIndexLSFilter());
				// A key with no data only triggers a warning; evaluation goes on, and the
				// remaining keys still contribute.
				if (StringUtils.isEmpty(result)) {
					if(log.isWarnEnabled()) {
						StringBuilder msg = new StringBuilder();
						msg.append("No data found for key[").append(key.toString()).append("] of order template node[")
								.append(node.getMnemonicPath().append("]"));
						log.warn(msg);
						if(log.isDebugEnabled()) {
							// The debug message extends the warning text already logged with the
							// template node's class name.
							msg.append(", OT node implementation class").append(node.getClass().getName()).append("]");
							log.debug(msg);
						}
					}
				}
				keyValue.append(result);
			}
			if(log.isDebugEnabled()) {
			  log.debug("Data Key Value for node[" + node.getMnemonicPath() + "] key[" + keyValue.toString() + "]");
			}
			if (keyValue.length() == 0)
				return null;
			else
				return keyValue.toString();
		} else
			return null;
	}
	

}
