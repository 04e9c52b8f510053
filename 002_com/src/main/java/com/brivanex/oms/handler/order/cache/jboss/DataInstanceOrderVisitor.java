/*
 * Maps order view nodes to JBoss Cache Fqns while walking an order's data. The root node hangs off
 * the order Fqn, and every other node hangs off the current group's Fqn. A reference view node is
 * first keyed like an ordinary node, then resolved to the concrete Fqn it points at through
 * JBossOrderCacheManager. When the current group is itself a reference, its referenced instance
 * supplies the parent key, so children and values land under the target subtree.
 */
package com.brivanex.oms.handler.order.cache.jboss;

import com.brivanex.oms.handler.order.cache.OrderCacheManager;
import com.brivanex.oms.handler.order.visitor.base.AbstractDataInstanceOrderVisitor;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.datadictionary.DataFormatFactory;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.order.DataInstance;
import com.brivanex.oms.model.order.DataPerspective;
import com.brivanex.oms.model.order.base.ReferenceDataInstance;

import java.util.Collection;
import java.util.Map;

import oracle.communications.ordermanagement.model.order.ViewNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.cache.CacheException;
import org.jboss.cache.Fqn;

public class DataInstanceOrderVisitor extends AbstractDataInstanceOrderVisitor {
	
	private static Log log = LogFactory.getLog(DataInstanceOrderVisitor.class);
	private final Fqn rootFqn;
	private final Fqn orderFqn;
	
	public DataInstanceOrderVisitor(MetaData metadata, DataFormatFactory formatFactory,
			Fqn rootFqn, Map<Long, Collection<Long>> filteredNodes, Map<Long, Collection<Long>> pivotNodes,
			int orderDataFormat, DataPerspective dataPerspective, 
			OrderCacheManager.AccessType accessType) {
		super(metadata, formatFactory, filteredNodes, pivotNodes,
				orderDataFormat, dataPerspective, accessType);
		this.rootFqn = rootFqn;
		// getFqnChild(1) keeps only the leading element of the root Fqn, so a root of /x/y gives
		// an order Fqn of /x.
		this.orderFqn = rootFqn.getFqnChild(1);
	}

	protected Fqn getOrderFqn() {
		return this.orderFqn;
	}

	@Override
	protected Object makeCacheKey(ViewNode viewNode, long nodeIndex) {
		Fqn fqn = null;
		// The root view node always uses ROOT_INDEX under the order Fqn and ignores the nodeIndex
		// passed in.
		if (viewNode.isNodeType(MasterOrderTemplateNode.Type.ROOT)) { // order node
			fqn = JBossOrderCacheManager.appendFqn(this.getOrderFqn(), viewNode.getMnemonic(), JBossOrderCacheManager.ROOT_INDEX);
		}
		else {
			// Other nodes append mnemonic and index under the parent Fqn, which follows a
			// reference group to its target; with no current group the root Fqn is the key.
			if (this.getCurrentGroupDataInstance() != null) {
				Fqn parentFqn = getParentFqn();
				fqn = JBossOrderCacheManager.appendFqn(parentFqn, viewNode.getMnemonic(), nodeIndex);
			}
			else
				fqn = rootFqn;
		}
		return fqn;
	}
	
	@Override
	protected Object makeValueNodeCacheKey() {
		
		DataInstance parent = getCurrentGroupDataInstance();
		
		// Requires a current group; values under a reference group are keyed by the referenced
		// instance so they resolve into the target's subtree.
		if (!(parent instanceof ReferenceDataInstance)) {
			return parent.getCacheKey();
		}
		else
			return ((ReferenceDataInstance) parent).getReferencedDataInstance().getCacheKey();
	}

	@Override
	protected long getParentIndex() {
		DataInstance parent = this.getCurrentGroupDataInstance();
		if (parent != null) {
			// The parent index is the last element of the parent Fqn and must be a Long for this
			// cast; with no group the root index is returned.
			Fqn parentFqn = this.getParentFqn();
			return (Long) parentFqn.getLast();
		}
		else
			return JBossOrderCacheManager.ROOT_INDEX;
	}
	
	private Fqn getParentFqn() {
		DataInstance parent = this.getCurrentGroupDataInstance();
		if (parent instanceof ReferenceDataInstance)
			parent = ((ReferenceDataInstance) parent).getReferencedDataInstance();
		return (Fqn) parent.getCacheKey();
	}

	@Override
	protected Object makeReferenceCacheKey(DataPerspective dataPerspective,
			OrderCacheManager.AccessType accessType, ViewNode viewNode, long nodeIndex, ViewNode referencedViewNode) {
		Fqn concreteFqn  = null;
		// Only REFERENCE view nodes get a reference key; any other node yields null.
		if (viewNode.isNodeType(MasterOrderTemplateNode.Type.REFERENCE)) {
			Fqn referenceFqn = (Fqn) makeCacheKey(viewNode, nodeIndex);
			// now get concrete fqn for this map view
			try {
				concreteFqn = JBossOrderCacheManager.getReferenceFqn(dataPerspective, accessType, referenceFqn);

			} catch (CacheException e) {
				if (DataInstanceOrderVisitor.log.isErrorEnabled())
					DataInstanceOrderVisitor.log.error("Failed to locate reference Fqn for "+referenceFqn, e);
				
			}
			
			// When the target is neither a group nor a complex type, the trailing element is
			// dropped, so /a/b/5 becomes /a/b.
			if (concreteFqn != null &&
					!(referencedViewNode.isNodeType(MasterOrderTemplateNode.Type.GROUP) || referencedViewNode.isNodeType(MasterOrderTemplateNode.Type.COMPLEX_TYPE)))
				concreteFqn = concreteFqn.getFqnChild(concreteFqn.size()-1); // index is the last element
		}
		
		return concreteFqn;
	}

}
