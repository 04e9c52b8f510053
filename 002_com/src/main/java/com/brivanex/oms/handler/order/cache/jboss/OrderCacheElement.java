/*
 * Builds the top-level GetOrder.Response DOM element for one cached order. The constructor reads
 * the order's type and source and picks the master template for them. The first getChildNodes call
 * lists header name-value elements read through OrderHeaderFacade. It then adds one
 * GroupCacheInstanceElement wrapping the order's root data node, which expands the rest of the
 * order on demand.
 */
package com.brivanex.oms.handler.order.cache.jboss;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;
import com.brivanex.oms.model.datadictionary.OrderTemplates;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;
import com.brivanex.oms.model.order.OrderSource;
import com.brivanex.oms.model.order.OrderType;
import com.brivanex.oms.model.order.dom.NameValuePairElement;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;

import oracle.communications.ordermanagement.util.dom.xml.BaseNodeList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.cache.CacheException;
import org.jboss.cache.Fqn;
import org.jboss.cache.Node;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class OrderCacheElement extends AbstractCacheElement {
	
	private final OrderSource source;
	
	private final OrderType type;
	
	private final long orderId;
	
	/**
	 * Built by the first getChildNodes call and reused by every later call.
	 */
	private BaseNodeList children;
	
	private static final Log log = LogFactory.getLog(OrderCacheElement.class);
	
	/**
	 * The template found for this order's type and source becomes this element's template; it must
	 * be a ROOT node for any order data beyond the header to appear.
	 */
	public OrderCacheElement(MetaData metaData, Document parent, XMLDataFormatFactory formatFactory, long orderId, JBossOrderCacheManager cacheContext) throws OMSException{
		super(parent, formatFactory);
        
		OrderTypeNSource orderTypeNSource = cacheContext.getOrderTypeNSource(orderId);
        
		source = orderTypeNSource.getOrderSource();
		type = orderTypeNSource.getOrderType();
		this.orderId = orderId;
        
		OrderTemplates ot = metaData.getOrderTemplates();
        
		OrderTemplateNode rootOrderTemplateNode = ot.findMasterOrderTemplateNode(type, source, 0L, "T");
        
        setTemplateNode(rootOrderTemplateNode);
        
        this.getLocalName();
	}
    
	public String getLocalName() {
		return "GetOrder.Response";
	}
    
	public String getNodeValue() throws DOMException {
		return null;
	}
    
	public NodeList getChildNodes() {
		// children is assigned before the header reads, so if one of them throws, later calls
		// return the partly filled list rather than rebuilding it.
		if (children == null) {
			
			Fqn orderFqn = JBossOrderCacheManager.createOrderFqn(orderId);
			
			children = new BaseNodeList();
			
			children.add(new NameValuePairElement("OrderID", String.valueOf(orderId), this));
			
            children.add(new NameValuePairElement("OrderSource", source.getMnemonic(), this));
			
			children.add(new NameValuePairElement("OrderType", type.getMnemonic(), this));
			
			try {

				Node orderNode = OrderHeaderFacade.getOrderNode(orderId);
				
				OrderState.Type currentOrderState = OrderHeaderFacade.getOrderState(orderNode);
				
				children.add(new NameValuePairElement("OrderState",currentOrderState, this));
				
				OrderState.Type targetOrderState = OrderHeaderFacade.getOrderTargetState(orderNode);
				
				// TargetOrderState is left out while the order has no target state.
				if(targetOrderState != OrderState.Type.NO_STATE){
					children.add(new NameValuePairElement("TargetOrderState", targetOrderState, this));
				}
				
				String reference = OrderHeaderFacade.getReference(orderNode);
				
				children.add(new NameValuePairElement("Reference", reference, this));
				
				Short priority = OrderHeaderFacade.getPriority(orderNode);
				
				// String.valueOf on a null Short yields the text null.
				children.add(new NameValuePairElement("Priority", String.valueOf(priority), this));

				OrderTemplateNode rootTemplateNode = getTemplateNode();
				
				// Order data is added only under a ROOT template; otherwise the element holds only
				// the header fields.
				if (rootTemplateNode.isNodeType(MasterOrderTemplateNode.Type.ROOT)) {
					
					try {
						
						// The root group sits at the order Fqn extended by root and ROOT_INDEX. If
						// that node is missing the error is logged and no data element is added.
						Fqn fqn = JBossOrderCacheManager.appendFqn(orderFqn,"root", JBossOrderCacheManager.ROOT_INDEX);
						
						Node rootDataNode = JBossOrderCacheManager.getCache().get(fqn);
						
						if (rootDataNode != null) {
							
							children.add(new GroupCacheInstanceElement(
									this, rootTemplateNode, this.getFormatFactory(), rootDataNode, null, null));
						} else {
							log.error("Cannot locate root node in cache with fqn[" + fqn.toString() + "]");
						}
					} catch (CacheException x) {
						log.error("Error loading order from cache: " + orderFqn.toString(), x);
						// Failures are rethrown unchecked because getChildNodes, a DOM method,
						// declares no checked exceptions.
						throw new RuntimeException(x);
					}
				}

			} catch (OMSException oe) {
				if (log.isErrorEnabled()) {
					log.error(
						"Caught exception when getting child nodes for order fqn["
							+ orderFqn
							+ "]",
						oe);
				}
				throw new RuntimeException(oe);
			}
		}

		return children;
	}

}
