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

public class OrderTemplateNodeImpl extends AbstractBaseOrderTemplateNode {
	private static Log log = LogFactory.getLog(OrderTemplateNodeImpl.class);

	private static final long serialVersionUID =  -6208184339495841838L;
	private volatile Collection<OrderTemplateNode> children;
	private final int position;
	private final Boolean significant;
	private Collection<XPath> keys;

	private OrderTemplateNode referencedOrderTemplateNode;

	public OrderTemplateNodeImpl(MasterOrderTemplateNode motNode, int position, int oType, int oSource, Boolean significant ) {
		super(motNode, oType, oSource);
		this.position=position;
		this.significant = significant;
	}

	/**
	 * Orders nodes by ascending position. Equal positions compare as 0.
	 */
	class PositionComparator implements Comparator<OrderTemplateNode>, Serializable {
		private static final long serialVersionUID = -8520975786570930877L;

		public int compare(OrderTemplateNode n1, OrderTemplateNode n2) {
			if (n1.getPosition() < n2.getPosition()) {
				return -1;
			} else if (n1.getPosition() > n2.getPosition()) {
				return 1;
			}
			return 0;
		}
	}

	/**
	 * Extends MotChildren according to the given OrderTemplates.
	 */
	public Collection<OrderTemplateNode> getChildren(OrderTemplates orderTemplates) {
		// The children are built once and cached. A null orderTemplates still caches an empty set,
		// and later calls then return that empty set even if templates are passed.
		if ( children == null ) {
			// Children are kept in a TreeSet ordered only by position, so two children with the
			// same position count as duplicates and only the first one added is kept.
			Collection<OrderTemplateNode> newChildren = new TreeSet<OrderTemplateNode>(new PositionComparator());
			if ( orderTemplates != null) {
				MasterOrderTemplateNode motNode = getMasterOrderTemplateNode();
				Collection<MasterOrderTemplateNode> motChildren = motNode.getMotChildrenDef();
				for (MasterOrderTemplateNode motChild : motChildren) {
					ObjectHolder<OrderTemplateNode> childNodeInView = new ObjectHolder<OrderTemplateNode>(null);
					childNodeInView.setObject(orderTemplates.findMasterOrderTemplateNode(getOrderType(), getOrderSource(), motChild.getNodeID(), motChild.getNodeTypeCode()));
					if ( childNodeInView.getObject() != null ) {
						ObjectHolder<MasterOrderTemplateNode> _motChildNode = new ObjectHolder<MasterOrderTemplateNode>(motChild);
						// For a REFERENCE child, the complex type is looked up on the referenced
						// master node, not on the reference node itself.
						if ( motChild.isNodeType(MasterOrderTemplateNode.Type.REFERENCE) ) {
							_motChildNode.setObject(motChild.getReferencedMotNode());
						}
						ObjectHolder<SolutionContext> sctx = new ObjectHolder<SolutionContext>(null);
						try {
							// The referenced node's cartridge context must be active while its
							// complex type is resolved. The finally block always leaves it,
							// passing null if entering failed.
							sctx.setObject(SolutionContext.enterSolutionContext(_motChildNode.getObject().getCartridgeID()));
							ComplexTypeManager complexTypeMgr = ComplexTypeResolver.getInstance().getComplexTypeManager();
							String baseTypeName = _motChildNode.getObject().getComplexTypeName();
							String baseTypeNs = _motChildNode.getObject().getComplexTypeNamespace();
							if (complexTypeMgr.isComplexType(baseTypeName, baseTypeNs) && complexTypeMgr.getEntity(baseTypeName, baseTypeNs) != null) {
								ComplexType baseType = complexTypeMgr.getEntity(baseTypeName, baseTypeNs);
								List<OrderTemplateNode> anchorNodes = new ArrayList<OrderTemplateNode>();
								List<ComplexType> extTypes = complexTypeMgr.getConcreteTypes(baseType);
								for (ComplexType extType : extTypes) {
									String typeName = extType.getName();
									String typeNs = extType.getNamespace();

									AnchorOrderTemplateNode anchorOtNode =
											orderTemplates.findAnchorOrderTemplateNode(getOrderType(), getOrderSource(), childNodeInView.getObject(), typeName, typeNs);
									if ( anchorOtNode != null ) {
										anchorNodes.add(anchorOtNode);
									}

								}
								// When at least one concrete subtype has an anchor node, the plain
								// child is replaced by a single node wrapping all those anchors.
								// With no anchors, the plain child is kept.
								if (anchorNodes.size() > 0) {
									OrderTemplateNode superAnchorOtNode = new MultiAnchorOrderTemplateNode(anchorNodes);
									childNodeInView.setObject(superAnchorOtNode);
								}
							}
						} finally {
							SolutionContext.exitSolutionContext(sctx.getObject());
						}
					}
					if ( childNodeInView.getObject() != null ) {
						newChildren.add(childNodeInView.getObject());
					}
				}
			}
			// The fully built set is published in one write to the volatile field. Two threads may
			// both build it, and the last write wins. Both build the same content from the same
			// inputs.
			children = newChildren;
		}
		return children;
	}

	public long getCartridgeID() {
		return getMasterOrderTemplateNode().getCartridgeID();
	}
	public int getPosition() {
		return position;
	}

	public void addChild(OrderTemplateNodeImpl child) {
		getMasterOrderTemplateNode().addMotChild(child.getMasterOrderTemplateNode());
	}

	/**
	 * A null significant flag means no node-level value is set, so the master node's setting is
	 * used instead.
	 */
	public boolean isSignificant() {
		if (significant == null) {
			if (log.isDebugEnabled()) {
				log.debug("significant is null at template node:"+getMnemonic());
			}
			return getMasterOrderTemplateNode().isSignificant();
		}
		else {
			if (log.isDebugEnabled()) {
				log.debug("significant at template node:"+ significant.booleanValue());
			}
			return significant.booleanValue();
		}
	}

	/**
	 * Key lookup works in this order: keys of the referenced template node come first, then local
	 * keys, then the master node's keys when there are no local keys.
	 */
	public Collection<XPath> getKeys() {
		if (getReferencedOrderTemplateNode() != null) {
			return getReferencedOrderTemplateNode().getKeys();
		}
		Collection<XPath> keys = getLocalKeys();
		if (keys.isEmpty()) {
			return getMasterOrderTemplateNode().getKeys();
		}
		return keys;
	}
	/**
	 * Each key is compiled into an XPath when it is added, so a malformed key throws
	 * JaxenException here and nothing is added.
	 */
	public void addKey(String key) throws JaxenException {
		if (keys == null)
			keys = new ArrayList<XPath>();

		XPath xpath = new NoNamespaceDOMXPath(key);
		keys.add(xpath);
	}
	/**
	 * Returns a read-only view. When no key was ever added, it returns an empty set.
	 */
	public Collection<XPath> getLocalKeys(){
		if (keys!=null) {
			return Collections.unmodifiableCollection(keys);
		}
		return Collections.emptySet();
	}

	public OrderTemplateNode getReferencedOrderTemplateNode() {
		return referencedOrderTemplateNode;
	}
	protected void setReferencedOrderTemplateNode(OrderTemplateNode referencedOrderTemplateNode) {
		this.referencedOrderTemplateNode = referencedOrderTemplateNode;
	}

	/**
	 * The parent is resolved through the global OrderTemplates instance, so that instance must
	 * already be set.
	 */
	public OrderTemplateNode getParent() {
		MasterOrderTemplateNode motParent = getMotParent();
		OrderTemplates orderTemplates = OrderTemplates.getInstance();
		return orderTemplates.findMasterOrderTemplateNode(getOrderType(), getOrderSource(), motParent.getNodeID(), motParent.getNodeTypeCode());
	}
	public OrderTemplateNode findChild(String mnemonic, String typeName, String typeNs, long cartridgeID) {
		ObjectHolder<SolutionContext> sctx = new ObjectHolder<SolutionContext>(null);
		try {
			sctx.setObject(SolutionContext.enterSolutionContext(cartridgeID));
			OrderTemplates orderTemplates = OrderTemplates.getInstance();
			ObjectHolder<OrderTemplateNode> foundNode = new ObjectHolder<OrderTemplateNode>(null);
			MasterOrderTemplateNode motChild = findMotChildDef(mnemonic, cartridgeID);
			if ( motChild != null ) {
				foundNode.setObject(orderTemplates.findMasterOrderTemplateNode(getOrderType(), getOrderSource(), motChild.getNodeID(), motChild.getNodeTypeCode()));
			}
			if ( foundNode.getObject() != null ) {
				OrderTemplateNode child = foundNode.getObject();
				ObjectHolder<MasterOrderTemplateNode> motNode = new ObjectHolder<MasterOrderTemplateNode>(child);
				if ( child.isNodeType(MasterOrderTemplateNode.Type.REFERENCE) ) {
					motNode.setObject(child.getReferencedMotNode());
				}
				ComplexTypeManager complexTypeMgr = ComplexTypeResolver.getInstance().getComplexTypeManager();
				String baseTypeName = motNode.getObject().getComplexTypeName();
				String baseTypeNs = motNode.getObject().getComplexTypeNamespace();
				// A concrete anchor is returned only when the requested type extends the child's
				// base complex type. Otherwise the plain child node is returned.
				if (complexTypeMgr.isComplexType(baseTypeName, baseTypeNs) && complexTypeMgr.isExtend(baseTypeName, baseTypeNs, typeName, typeNs)) {
					OrderTemplateNode anchorOtNode =
							orderTemplates.findAnchorOrderTemplateNode(getOrderType(), getOrderSource(), child, typeName, typeNs);
					foundNode.setObject(anchorOtNode);
				}
			}
			return foundNode.getObject();
		} finally {
			SolutionContext.exitSolutionContext(sctx.getObject());
		}
	}

	@Override
	public String toString() {
		return String.valueOf(getMnemonicPath());
	}
}
