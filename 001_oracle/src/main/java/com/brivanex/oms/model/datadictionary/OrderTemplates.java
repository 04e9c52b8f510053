/*
 * Loads every order template row from the database at construction and keeps them in memory as
 * OrderTemplateNodeImpl objects. The nodes are grouped by order type and source, and each group is
 * keyed by node ID and type code. Loading runs three queries in a fixed order: the nodes
 * themselves sorted by position, then their keys, then their insignificant selectors. The last two
 * queries attach data to nodes the first one created. Complex-type templates are made on demand
 * and cached, and a single shared instance is published through setInstance for nodes to use in
 * parent lookups.
 */
package com.brivanex.oms.model.datadictionary;

import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.model.DataProxy;
import com.brivanex.oms.model.order.OrderSource;
import com.brivanex.oms.model.order.OrderType;

import java.io.Serializable;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.communications.ordermanagement.model.datadictionary.complextype.ordernode.AnchorOrderTemplateNode;
import oracle.communications.ordermanagement.model.datadictionary.complextype.ordernode.ComplexRootOrderTemplateNode;
import oracle.communications.ordermanagement.model.datadictionary.complextype.template.ComplexTypeOrderTemplate;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.keyvalue.MultiKey;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is an in-memory cache of order templates.
 */

public class OrderTemplates implements Serializable 
{
    
	private static final long serialVersionUID = 8793040082111493724L;

	/** The log. */
    private static final Log LOG = LogFactory.getLog(OrderTemplates.class);
    
	/** The order templates **/
	private static OrderTemplates orderTemplates = null;
	
    /**
     * Supplies the master node for every non-root template row.
     */
    private MasterOrderTemplate mot;
    
    /** Maps order type and source to their order template nodes **/
	private HashMap<MultiKey,Map<MultiKey,OrderTemplateNodeImpl>> otNodes;
	
	 /** Maps ComplexTypeOrderTemplates **/
    private final transient Map<MultiKey, ComplexTypeOrderTemplate> complexTypeTemplates = 
        new ConcurrentHashMap<MultiKey, ComplexTypeOrderTemplate>();
    
    /**
     * otNodes must exist before loadOT runs, because loading fills it; a load failure makes the
     * constructor throw IllegalStateException.
     */
    public OrderTemplates(MasterOrderTemplate mot) {
    	otNodes = new HashMap<MultiKey,Map<MultiKey,OrderTemplateNodeImpl>>();
    	this.mot=mot;
    	loadOT();
    }

    public OrderTemplateNode findMasterOrderTemplateNode(OrderType orderType, OrderSource orderSource, long nodeID, String nodeTypeCode) {
    	return findMasterOrderTemplateNode(orderType.getID(), orderSource.getID(), nodeID, nodeTypeCode);
    }
    
    /**
     * Returns null when the order type and source have no group or the group has no node with that
     * ID and type code.
     */
    public OrderTemplateNode findMasterOrderTemplateNode(long orderType, long orderSource, long nodeID, String nodeTypeCode) {
		OrderTemplateNode otNode=null;
		MultiKey otKey=createKey(orderType,orderSource);		
		Map<MultiKey,OrderTemplateNodeImpl> otMap = otNodes.get(otKey);
		if(otMap!=null){
		    Object key=createKey(nodeID,nodeTypeCode);
			otNode=otMap.get(key);
		}
	    return otNode;
    }
    
    public OrderTemplateNode findMasterOrderTemplateNode(OrderType orderType, OrderSource orderSource, MnemonicPath path, long cartridgeID) {
    	return findMasterOrderTemplateNode(orderType.getID(), orderSource.getID(), path, cartridgeID);
    }
    
    public OrderTemplateNode findMasterOrderTemplateNode(long orderType, long orderSource, MnemonicPath path, long cartridgeID) {
    	OrderTemplateNode motNode=null;
		MultiKey otKey=createKey(orderType,orderSource);		
		Map<MultiKey,OrderTemplateNodeImpl> otMap = otNodes.get(otKey);
		if(otMap!=null){
		    // The root node of every group sits under node ID 0 and type code "T", and the path is
		    // resolved downward from it.
		    Object rootNodeKey=createKey(0L,"T");
		    OrderTemplateNode rootNode=otMap.get(rootNodeKey);
			motNode=rootNode.findDescendant(path,cartridgeID);			
		}
		return motNode;
    }
    
	/** 
	 * Load order template nodes into memory.
	 */
	private void loadOT () {
		DataProxy dataProxy = null;
		try {
   			dataProxy = new DataProxy();
	        dataProxy.setSQLString("select * from OM_ORDER_TEMPLATE order by POSITION");	   	  	
	        ResultSet rs = dataProxy.execute();
	        // Holds reference nodes whose target row has not been read yet, keyed by order type,
	        // order source, target node ID and target type code, so forward references are
	        // resolved when the target row arrives.
	        MultiValueMap unresolvedReferences=new MultiValueMap();
   	  	    while (rs.next()) {
				int orderNodeId = rs.getInt("ORDER_NODE_ID"); 
				String orderNodeType = rs.getString("ORDER_NODE_TYPE"); 
				int orderTypeId = rs.getInt("ORDER_TYPE_ID"); 
				int orderSourceId = rs.getInt("ORDER_SOURCE_ID"); 
				int parentNodeId = rs.getInt("T_PARENT_NODE_ID"); 
				String parentNodeType = rs.getString("T_PARENT_NODE_TYPE");
				int position = rs.getInt("POSITION");
				long cartridgeID=rs.getInt("CARTRIDGE_ID");
				String significantStr=rs.getString("SIGNIFICANT");
				Boolean significant=null;
				if(significantStr!=null){
					// "Y" gives true, any other non-null text gives false, and SQL NULL stays null
					// so the master node's setting applies.
					significant=new Boolean(significantStr.equals("Y")?true:false);
				}
				OrderTemplateNodeImpl orderTemplateNode = addToOTNodes(orderNodeId, orderNodeType, orderTypeId, orderSourceId, parentNodeId, parentNodeType, position, cartridgeID,significant);
				MasterOrderTemplateNode referencedMOTNode=orderTemplateNode.getReferencedMotNode();
				// A reference node whose target is already loaded is linked at once; otherwise it
				// waits in unresolvedReferences.
				if(referencedMOTNode!=null){
					OrderTemplateNode referencedOTNode=findMasterOrderTemplateNode(orderTypeId, orderSourceId, 
							referencedMOTNode.getNodeID(), referencedMOTNode.getNodeTypeCode());
					if(referencedOTNode!=null){
						orderTemplateNode.setReferencedOrderTemplateNode(referencedOTNode);
					}else{
						unresolvedReferences.put(new MultiKey(orderTypeId,orderSourceId,referencedMOTNode.getNodeID(),referencedMOTNode.getNodeTypeCode()), orderTemplateNode);
					}
				} else {
					// A non-reference node may be the target of earlier reference rows, so pending
					// referrers are linked to it and removed from the map.
					Collection<?> referenceNodes=unresolvedReferences.getCollection(new MultiKey(orderTypeId,orderSourceId,orderTemplateNode.getNodeID(),orderTemplateNode.getNodeTypeCode()));
					if(CollectionUtils.isNotEmpty(referenceNodes)){
						Iterator<?> i = referenceNodes.iterator();
						while(i.hasNext()){
							((OrderTemplateNodeImpl)i.next()).setReferencedOrderTemplateNode(orderTemplateNode);
							i.remove();
						}
					}
				}
			}
   	  	    // Sorted by key_position so addKey appends each node's keys in that order.
   	  	    dataProxy.setSQLString("SELECT * from OM_ORDER_TEMPLATE_KEY order by key_position");
			rs = dataProxy.execute();
			while(rs.next()) {
				long orderNodeID = rs.getInt("ORDER_NODE_ID"); 
				String orderNodeType = rs.getString("ORDER_NODE_TYPE"); 
				long orderTypeID = rs.getInt("ORDER_TYPE_ID"); 
				long orderSourceID = rs.getInt("ORDER_SOURCE_ID");
				String key = rs.getString("KEY");

				MultiKey orderTypeNSourceKey=createKey(orderTypeID, orderSourceID);
				Map<MultiKey, OrderTemplateNodeImpl> orderTemplateMap = otNodes.get(orderTypeNSourceKey);
				MultiKey otKey=createKey(orderNodeID, orderNodeType);
				// The group and node must already exist from the first query; if they do not, the
				// lookup fails and the exception is wrapped below.
				OrderTemplateNodeImpl otNode=orderTemplateMap.get(otKey);			
				otNode.addKey(key);
			}
			// Joins each node-to-selector link with its selector so the selector's SOURCE text can
			// be attached to the node.
			dataProxy.setSQLString("select ORDER_NODE_ID,ORDER_NODE_TYPE,ORDER_TYPE_ID,ORDER_SOURCE_ID,SOURCE from om_ot_insignificant_sel,om_insignificant_selector where selector_id=id order by selector_id");
			rs = dataProxy.execute();
			while(rs.next()) {
				long orderNodeID = rs.getInt("ORDER_NODE_ID"); 
				String orderNodeType = rs.getString("ORDER_NODE_TYPE"); 
				long orderTypeID = rs.getInt("ORDER_TYPE_ID"); 
				long orderSourceID = rs.getInt("ORDER_SOURCE_ID");
				String selector = rs.getString("SOURCE");

				MultiKey orderTypeNSourceKey=createKey(orderTypeID, orderSourceID);
				Map<MultiKey, OrderTemplateNodeImpl> orderTemplateMap = otNodes.get(orderTypeNSourceKey);
				MultiKey otKey=createKey(orderNodeID, orderNodeType);
				OrderTemplateNodeImpl otNode=orderTemplateMap.get(otKey);
				otNode.addInsignificantSelector(selector);
			}
		} catch (Exception ex) {   
			LOG.error(ex); 
			throw new IllegalStateException("Failed to load order templates", ex);
		} finally {
			try {
				// An error while closing is only logged, so it does not hide the result of the
				// load.
				dataProxy.close();
			} catch (ProxyException ex) {
				LOG.error(ex);
			}
		}
	}	
	
	/**
	 * Creates the node for one row, stores it in its order type and source group, and returns it
	 * so loadOT can resolve references.
	 */
	private OrderTemplateNodeImpl addToOTNodes(int orderNodeId, String orderNodeType, int orderTypeId, int orderSourceId, 
											int parentNodeId, String parentNodeType, int position, long cartridgeID, Boolean significant) {
		OrderTemplateNodeImpl motNode=null;
		boolean addToRootNode=false;
		MasterOrderTemplateNode.Type nodeType=MasterOrderTemplateNode.Type.valueOfTypeCode(orderNodeType);
			
		// A root row gets a fresh master node with data dictionary ID 0 and data type 0 instead of
		// a lookup in the master template.
		if(MasterOrderTemplateNode.Type.ROOT.equals(nodeType)){
			int dataDictionaryId = 0;
			DataType dataType = DataDictionary.findDataTypeByID(0);
			motNode=new OrderTemplateNodeImpl(new MasterOrderTemplateNodeImpl(orderNodeId, orderNodeType, dataDictionaryId, parentNodeId, parentNodeType, position, dataType,cartridgeID,null),position,orderTypeId,orderSourceId,significant);
		
		}else{			
			motNode=new OrderTemplateNodeImpl(mot.findMasterOrderTemplateNode(orderNodeId, orderNodeType),position,orderTypeId,orderSourceId,significant);			
			// Children whose master parent is the root are attached to the root node; the root row
			// for this group must already have been read.
			if(motNode.getMotParent().isNodeType(MasterOrderTemplateNode.Type.ROOT)){
				addToRootNode=true;
			}			
		}	
		
		MultiKey orderTypeNSourceKey=createKey(orderTypeId, orderSourceId);
		Map<MultiKey, OrderTemplateNodeImpl> orderTemplateMap = otNodes.get(orderTypeNSourceKey);
		if (orderTemplateMap == null) { 
			orderTemplateMap = new HashMap<MultiKey, OrderTemplateNodeImpl>();
			otNodes.put(orderTypeNSourceKey, orderTemplateMap);
		}
		MultiKey otKey=createKey(motNode.getNodeID(), motNode.getNodeTypeCode());
		orderTemplateMap.put(otKey, motNode);
		
		if(addToRootNode) { 
			Object rootNodeKey=createKey(0L,"T");
			OrderTemplateNodeImpl parentNode=orderTemplateMap.get(rootNodeKey);						
			parentNode.addChild(motNode);						
		}	
		return motNode;
	}
    
    private MultiKey createKey(long orderType, long orderSource){
    	// IDs are boxed as Long so that int and long callers produce equal MultiKeys; an Integer 5
    	// and a Long 5 would not match.
    	return new MultiKey(new Long(orderType),new Long(orderSource));
    }
    
    private MultiKey createKey(long id, String type){
    	return new MultiKey(new Long(id),type);
    }
    
    public ComplexRootOrderTemplateNode findComplexRootOrderTemplateNode(long orderType, long orderSource, OrderTemplateNode otNode, String typeName, String typeNs) {
	    ComplexRootOrderTemplateNode complexRootNode=null;
		ComplexTypeOrderTemplate ordTmpl = getOrderTemplate(orderType,orderSource,otNode,typeName,typeNs);
    	if(ordTmpl!=null){
    		complexRootNode=ordTmpl.getComplexRootNode();
    	}
	    return complexRootNode;
	}
	
	public AnchorOrderTemplateNode findAnchorOrderTemplateNode(long orderType, long orderSource, OrderTemplateNode otNode, String typeName, String typeNs) {
	    AnchorOrderTemplateNode anchorNode=null;
	    ComplexTypeOrderTemplate ordTmpl = getOrderTemplate(orderType,orderSource,otNode,typeName,typeNs);
	    if(ordTmpl!=null){
	    	anchorNode=ordTmpl.getAnchorNode();
	    }
	    return anchorNode;		
	}
	
	/**
	 * Creates the template on the first request for a key and returns the cached one on later
	 * requests.
	 */
	protected ComplexTypeOrderTemplate getOrderTemplate(long orderType, long orderSource, OrderTemplateNode otNode, String typeName, String typeNs) {
		MultiKey key=new MultiKey(new Long(orderType),new Long(orderSource),otNode.getMnemonicPath().toString(),typeName,typeNs);		
		if(!complexTypeTemplates.containsKey(key)){
		    complexTypeTemplates.put(key, new ComplexTypeOrderTemplate(otNode,typeName,typeNs));
		}
		return (ComplexTypeOrderTemplate) complexTypeTemplates.get(key);
	}
    /**
     * Gets the singular instance.
     */
    public static OrderTemplates getInstance() {
    	// Returns null until setInstance has been called.
    	return orderTemplates;
    }
    
    public static void setInstance(OrderTemplates orderTemplates) {
    	OrderTemplates.orderTemplates = orderTemplates;
    }
}
