/*
 * Builds and serves the order-template view of one master template node for a single order type
 * and source, adding its own sibling position, an optional significance override, XPath keys and a
 * resolved reference node. Children are built once from the master node's child definitions, and
 * each one is looked up in the given OrderTemplates for the same type and source. When a child's
 * complex type has concrete types with anchor nodes, those anchors are merged into one
 * MultiAnchorOrderTemplateNode that takes the child's place. Complex-type lookups run inside a
 * solution context for the relevant cartridge, which a finally block exits.
 */
package com.brivanex.oms.model.datadictionary;

import com.oracle.xmlns.communications.ordermanagement.model.ComplexType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import oracle.communications.ordermanagement.context.SolutionContext;
import oracle.communications.ordermanagement.datadictionary.ComplexTypeManager;
import oracle.communications.ordermanagement.datadictionary.ComplexTypeResolver;
import oracle.communications.ordermanagement.model.datadictionary.complextype.ordernode.AbstractBaseOrderTemplateNode;
import oracle.communications.ordermanagement.model.datadictionary.complextype.ordernode.AnchorOrderTemplateNode;
import oracle.communications.ordermanagement.model.datadictionary.complextype.ordernode.MultiAnchorOrderTemplateNode;
import oracle.communications.ordermanagement.rule.impl.NoNamespaceDOMXPath;
import oracle.communications.ordermanagement.util.ObjectHolder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jaxen.JaxenException;
import org.jaxen.XPath;

public class OrderTemplateNodeImpl extends AbstractBaseOrderTemplateNode
{
	private static Log log = LogFactory.getLog(OrderTemplateNodeImpl.class);

	private static final long serialVersionUID = -6208184339495841838L; 
	/**
	 * Null until the first getChildren call, then cached for the life of the node, even when that
	 * first call built an empty set.
	 */
	private volatile Collection<OrderTemplateNode> children;
	private final int position;
	/**
	 * Null means the row gave no value, so isSignificant falls back to the master node.
	 */
	private final Boolean significant;
	/**
	 * Created on the first addKey; getLocalKeys treats null as no keys.
	 */
	private Collection<XPath> keys;
	/**
	 * Set by OrderTemplates while loading, possibly after this node was created if the target row
	 * came later.
	 */
	private OrderTemplateNode referencedOrderTemplateNode;
	
	public OrderTemplateNodeImpl(MasterOrderTemplateNode motNode,
								 int position,
								 int oType,
								 int oSource,
								 Boolean significant)
	{
		super(motNode,oType,oSource);
		this.position=position;
		this.significant=significant;
	}
	
    /**
     * Orders siblings by ascending position; in the TreeSet two children with equal position
     * compare as equal, so only the first one added is kept.
     */
    class PositionComparator implements Comparator<OrderTemplateNode>, Serializable
    {
        private static final long serialVersionUID = -8520975786570930877L;

        public int compare(OrderTemplateNode n1, OrderTemplateNode n2) {
        	if(n1.getPosition()<n2.getPosition()) {
        		return -1;
        	} else if(n1.getPosition()>n2.getPosition()) {
        		return 1;
        	} else {
        		return 0;
        	}
        }
    }

	public Collection<OrderTemplateNode> getChildren(OrderTemplates orderTemplates)
	{
		// Later calls return the cached set, so master children added afterwards through addChild
		// do not show up here.
		if(children==null){
			Collection<OrderTemplateNode> newChildren=new TreeSet<OrderTemplateNode>(new PositionComparator());
			// With no OrderTemplates there is nothing to look children up in, and an empty set is
			// cached.
			if(orderTemplates != null) {
				MasterOrderTemplateNode motNode=getMasterOrderTemplateNode();
				for(MasterOrderTemplateNode motChild:motNode.getMotChildrenDef()){
					ObjectHolder<OrderTemplateNode> childNodeInView=new ObjectHolder((OrderTemplateNode)null);
					// A master child with no node for this order type and source is skipped
					// entirely.
					childNodeInView.setObject(orderTemplates.findMasterOrderTemplateNode(getOrderType(), getOrderSource(), motChild.getNodeID(),motChild.getNodeTypeCode()));
					if(childNodeInView.getObject()!=null) {
						ObjectHolder<MasterOrderTemplateNode> motChildNode=new ObjectHolder(motChild);
						// A reference child takes its complex type and cartridge from the
						// referenced master node, not from itself.
						if(motChild.isNodeType(MasterOrderTemplateNode.Type.REFERENCE)){
							motChildNode.setObject(motChild.getReferencedMotNode());
						}
						ObjectHolder<SolutionContext> sctx = new ObjectHolder((SolutionContext)null);
						try {
							// The context is exited in finally even if a lookup throws; if
							// entering itself failed, the holder is still null when passed to
							// exitSolutionContext.
							sctx.setObject(SolutionContext.enterSolutionContext(motChildNode.getObject().getCartridgeID()));
							ComplexTypeManager complexTypeMgr=ComplexTypeResolver.getInstance().getComplexTypeManager();
							String baseTypeName=motChildNode.getObject().getComplexTypeName();
							String baseTypeNs=motChildNode.getObject().getComplexTypeNamespace();
							if(complexTypeMgr.isComplexType(baseTypeName,baseTypeNs)) {
								if(complexTypeMgr.getEntity(baseTypeName,baseTypeNs)!=null) {
									ComplexType baseType = complexTypeMgr.getEntity(baseTypeName, baseTypeNs);
									List<OrderTemplateNode> anchorNodes=new ArrayList<OrderTemplateNode>();
									// Example: a base type with three concrete types, two of which
									// have anchor nodes, yields a MultiAnchorOrderTemplateNode of
									// those two in place of the child.
									List<ComplexType> extTypes=complexTypeMgr.getConcreteTypes(baseType);
									for(ComplexType extType:extTypes){										
										String typeName=extType.getName();
										String typeNs=extType.getNamespace();
										AnchorOrderTemplateNode anchorOtNode=orderTemplates.findAnchorOrderTemplateNode(getOrderType(),getOrderSource(),childNodeInView.getObject(),typeName,typeNs);
										if(anchorOtNode!=null){
											anchorNodes.add(anchorOtNode);
										}
									}
									// With no anchors found, the plain child node is kept as it
									// is.
									if (anchorNodes.size()>0) {
										OrderTemplateNode superAnchorOtNode=new MultiAnchorOrderTemplateNode(anchorNodes);
										childNodeInView.setObject(superAnchorOtNode);
									}
								}
							}
						}finally{
							SolutionContext.exitSolutionContext(sctx.getObject());
						}
					}
					if(childNodeInView.getObject()!=null) {
						newChildren.add(childNodeInView.getObject());		
					}
				}
				
			} 
			children=newChildren;
		}	
		return children;
	}
	
	public long getCartridgeID()
	{	return getMasterOrderTemplateNode().getCartridgeID();
	}
	
	public int getPosition()
	{	return position;
	}

	/**
	 * Changes the master node's child definitions, which both nodes share, rather than this view's
	 * children set.
	 */
	public void addChild(OrderTemplateNodeImpl child)
	{	getMasterOrderTemplateNode().addMotChild(child.getMasterOrderTemplateNode());
	}
	
	/**
	 * A non-null value from the template row takes precedence over the master node's setting.
	 */
	public boolean isSignificant()
	{	if(significant==null){
			if(log.isDebugEnabled())
				log.debug("significant is null at template node:"+getMnemonic());
			return getMasterOrderTemplateNode().isSignificant();
		}
		if(log.isDebugEnabled())
			log.debug("significant at template node:"+significant.booleanValue());
		return significant.booleanValue();
	}

	/**
	 * Precedence: the referenced node's keys, then this node's own keys, then the master node's
	 * keys.
	 */
	public Collection<XPath> getKeys() {
		if (getReferencedOrderTemplateNode() != null)
			return getReferencedOrderTemplateNode().getKeys();
		Collection<XPath> keys=getLocalKeys();
		if(keys.isEmpty()) {
			keys=getMasterOrderTemplateNode().getKeys();

		} 
		return keys;
	}
	
	/**
	 * The string is compiled as an XPath before anything is added, so an invalid expression throws
	 * JaxenException and leaves the keys unchanged.
	 */
	public void addKey(String key) throws JaxenException {
		if(keys==null) {
			keys=new ArrayList<XPath>();
		}
		XPath xpath = new NoNamespaceDOMXPath(key);
		keys.add(xpath);
	}

	/**
	 * Returns a read-only view so callers cannot change the keys except through addKey.
	 */
	public Collection<XPath> getLocalKeys()
	{	if(keys!=null) {
			return Collections.unmodifiableCollection(keys);
		} else {
			return Collections.EMPTY_LIST;
		}
	}

	public OrderTemplateNode getReferencedOrderTemplateNode() {
		return referencedOrderTemplateNode;
	}

	protected void setReferencedOrderTemplateNode(OrderTemplateNode referencedOrderTemplateNode) {
		this.referencedOrderTemplateNode = referencedOrderTemplateNode;
	}
	
    @Override
    public OrderTemplateNode getParent(){
    	// Uses the shared OrderTemplates instance and returns null when the parent has no node for
    	// this order type and source.
    	MasterOrderTemplateNode motParent = getMotParent();
        OrderTemplates orderTemplates = OrderTemplates.getInstance();
    	return (OrderTemplateNode) orderTemplates.findMasterOrderTemplateNode(getOrderType(), getOrderSource(), motParent.getNodeID(), motParent.getNodeTypeCode());
    }
    
    /**
     * Finds the child whose master definition matches the mnemonic within the cartridge; if that
     * child's complex type is extended by the requested type, the anchor node for that type is
     * returned instead, which may be null.
     */
    public OrderTemplateNode findChild(String mnemonic, String typeName, String typeNs, long cartridgeID)
    {	ObjectHolder<SolutionContext> sctx = new ObjectHolder((SolutionContext)null);
		try {
			sctx.setObject(SolutionContext.enterSolutionContext(cartridgeID));
			OrderTemplates orderTemplates = OrderTemplates.getInstance();
			ObjectHolder<OrderTemplateNode> foundNode=new ObjectHolder((OrderTemplateNode)null);
			MasterOrderTemplateNode motChild=findMotChildDef(mnemonic,cartridgeID);
			if(motChild!=null){
				foundNode.setObject(orderTemplates.findMasterOrderTemplateNode(getOrderType(), getOrderSource(), motChild.getNodeID(),motChild.getNodeTypeCode()));
			}
			if(foundNode.getObject()!=null){
				OrderTemplateNode child=foundNode.getObject();
				ObjectHolder<MasterOrderTemplateNode> motNode=new ObjectHolder(child);
				// As in getChildren, a reference child is typed by the master node it refers to.
				if(child.isNodeType(MasterOrderTemplateNode.Type.REFERENCE)){
					motNode.setObject(child.getReferencedMotNode());
				}
				ComplexTypeManager complexTypeMgr=ComplexTypeResolver.getInstance().getComplexTypeManager();
				String baseTypeName=motNode.getObject().getComplexTypeName();
				String baseTypeNs=motNode.getObject().getComplexTypeNamespace();
				if(complexTypeMgr.isComplexType(baseTypeName,baseTypeNs) && complexTypeMgr.isExtend(baseTypeName,baseTypeNs,typeName,typeNs)){
					OrderTemplateNode anchorOtNode=orderTemplates.findAnchorOrderTemplateNode(getOrderType(),getOrderSource(),child,typeName,typeNs);
					foundNode.setObject(anchorOtNode);
				}
			}
			return foundNode.getObject();
		}finally{
			SolutionContext.exitSolutionContext(sctx.getObject());
		}
	}
    
	public String toString()
    {
		return String.valueOf(getMnemonicPath());
	}


}
