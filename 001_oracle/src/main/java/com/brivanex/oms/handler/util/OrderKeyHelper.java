package com.brivanex.oms.handler.util;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.MultiInstanceNodeDetected;
import com.brivanex.oms.handler.order.OrderAmendmentKeySQLData;
import com.brivanex.oms.handler.order.cache.CachedOrder;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;
import com.brivanex.oms.model.order.dom.NoNodeIndexLSFilter;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.model.userinfo.UserInfo;
import com.brivanex.oms.util.Environment;

import java.util.Collection;
import java.util.List;

import oracle.communications.ordermanagement.rule.XQueryHelper;
import oracle.communications.ordermanagement.util.xml.XMLHelper;
import oracle.communications.platform.cartridgemanagement.util.StringUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jaxen.JaxenException;
import org.jaxen.XPath;
import org.w3c.dom.Node;

/**
 * Order and data key values are the concatenated serialized nodes matched by each key XPath.
 */
public class OrderKeyHelper {

	private static final Log log = LogFactory.getLog(OrderKeyHelper.class);
	
	/**
	 * Uses the root element of the cached order document, and passes the order id on for log and
	 * error messages.
	 */
	public static String getOrderKeyValue(CachedOrder order) throws OMSException {
		Node root = order.getOrderDocument().getDocumentElement();
		OrderTypeNSource orderTypeNSource = order.getOrderTypeNSource(); 
		return getOrderKeyValue(orderTypeNSource, root, order.getOrderId());
	}
	
    /**
     * For callers without an order id. In that case -1 appears in log and error messages.
     */
    public static String getOrderKeyValue(OrderTypeNSource orderTypeNSource, Node root) throws OMSException {
        return getOrderKeyValue(orderTypeNSource, root, -1l);
    }

	/**
	 * 
	 * @param orderTypeNSource
	 * @param root - root of order document
	 * @param orderId - order Id (-1 if unknown), used in log and error messages
	 * @return
	 * @throws OMSException
	 */
	@SuppressWarnings("unchecked")
    public static String getOrderKeyValue(OrderTypeNSource orderTypeNSource, Node root, long orderId) throws OMSException {
		StringBuffer orderKeyValue = new StringBuffer();
		if (log.isDebugEnabled()) {
		    log.debug("Calculating order key:" + Environment.LINE_SEPARATOR + XMLHelper.prettyPrintXML(root));
		}
		// Keys are evaluated in the order getOrderKeys returns them, so changing that order
		// changes every stored key value. A key that matches no node adds nothing.
		for (XPath key : orderTypeNSource.getOrderKeys())
		{
			try
			{
				List<Node> orderNodes = key.selectNodes(root);
				
				// check if key XPath is uniquely indentifying node - that is only one node matches it
				if (orderNodes.size() > 1) {
				    throw new MultiInstanceNodeDetected(orderId, key.toString());
				}

				Node orderNode = orderNodes.size() > 0 ? orderNodes.get(0) : null;
				if (orderNode != null)
				{
					String nodeString = XMLHelper.asXML(orderNode, new NoNodeIndexLSFilter());
					if (log.isDebugEnabled())
					{
						log.debug("key[" + key.toString() + "] value[" + nodeString + "]");
					}
					orderKeyValue.append(nodeString);
				}
			}
			catch (JaxenException e)
			{
				log.error(e);
				throw new OMSException(e.getMessage(), e);
			}
		}
		if (log.isDebugEnabled())
		{
			log.debug("Order Key Value for order[" + orderId + "] key[" + orderKeyValue.toString() + "]");
		}
		// Returns null rather than an empty string when no key matched a node. createOrderKey
		// relies on this to skip creating a key.
		if (orderKeyValue.length() == 0) {
			return null;
		}
		return orderKeyValue.toString();
	}
	
	
	
	
	/**
	 * Creates OrderAmendmentKey if order key of an order is not empty
	 * 
	 * @param order
	 * @return OrderAmendemntKey for the order or null if order has empty key value
	 * @throws OMSException
	 */
	public static OrderAmendmentKeySQLData createOrderKey(CachedOrder order, UserInfo user) throws OMSException {
        OrderAmendmentKeySQLData orderKey = null;
        // Check if order has keys.
        if (order.getOrderTypeNSource().hasOrderKeys() && order.getOrderState() != OrderState.Type.NOT_STARTED ) {
            String orderKeyValue = getOrderKeyValue(order);

            @SuppressWarnings("unused")
            String orderType = order.getOrderTypeNSource().getOrderType().getMnemonic();
            @SuppressWarnings("unused")
            String orderSource = order.getOrderTypeNSource().getOrderSource().getMnemonic();
            @SuppressWarnings("unused")
            String cartridgeName = user.getMetaData().getCartridge(order.getCartridgeId()).getMnemonic();
 
            // only create it if orderKeyValue is not null
            if (orderKeyValue != null)
            {
                // The amendment key combines the order type, order source and cartridge mnemonics
                // with the concatenated key value.
                orderKey  = new OrderAmendmentKeySQLData(
                        order.getOrderTypeNSource().getOrderType().getMnemonic(), 
                        order.getOrderTypeNSource().getOrderSource().getMnemonic(), 
                        user.getMetaData().getCartridge(order.getCartridgeId()).getMnemonic(), 
                        orderKeyValue);

                if (log.isDebugEnabled())
                {
                    log.debug("OrderAmendmentKeySQLData:" + orderKey.toString());
                }
            }
        }
        return orderKey;
	}

	
	/**
     * Get the Key Value related to template node in the Order Document.
     * 
     * @param node Order Template Node having keys.
     * @param child node of the order document the keys are evaluated against.
     * @return String Data Key value.
	 * @throws JaxenException
     */
     @SuppressWarnings("unchecked")
     public static String getDataKeyValue(final OrderTemplateNode node, final Node child) throws OMSException, JaxenException {
    	
        // Stays null when the node defines no keys, and the method then returns null.
        StringBuffer keyValue = null;
        Collection<XPath> keys = node.getKeys();
    	if (CollectionUtils.isNotEmpty(keys)) {
    	    Node root = child;
    	    
    		keyValue = new StringBuffer();
    		if (log.isDebugEnabled()) {
    		    log.debug("Calculating data key for node " + node.getMnemonicPath() + " :" + Environment.LINE_SEPARATOR + XMLHelper.prettyPrintXML(child));
    		}
    		for (XPath key : node.getKeys()) {
    		    // check if key XPath is uniquely indentifying node - that is only one node matches it
                List<Node> dataNodes = key.selectNodes(root);
                // A key XPath must match at most one node. Several matches raise
                // MultiInstanceNodeDetected instead of producing a key.
                if (dataNodes.size() > 1) {
                    throw new MultiInstanceNodeDetected(root, key.toString());
                }
                String result = XQueryHelper.queryResultToString(dataNodes, new NoNodeIndexLSFilter());
                // An empty result is only logged as a warning. It is still appended, where it adds
                // nothing to the key.
                if (StringUtils.isEmpty(result)) {
                    if (log.isWarnEnabled()) {
                        StringBuilder msg = new StringBuilder();
                        msg.append("No data found for key[").append(key.toString()).append("] of order template node[").append(node.getMnemonicPath().append("]"));
                        log.warn(msg);
                        if (log.isDebugEnabled()) {
                            // The debug message extends the warning text with the template node's
                            // implementation class.
                            msg.append(", OT node implementation class").append(node.getClass().getName()).append("]");
                            log.debug(msg);
                        }
                    }
                }
                keyValue.append(result);
            }
            if (log.isDebugEnabled()) {
                log.debug("Data Key Value for node[" + node.getMnemonicPath() + "] key[" + keyValue.toString() + "]");
            }
            // Null when every key produced empty output, matching the order key convention.
            if (keyValue.length() == 0) {
                return null;
            }
    	}
        return keyValue != null ? keyValue.toString() : null;
     }
	
}
