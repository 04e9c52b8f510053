package com.brivanex.oms.handler.order.visitor.base;

import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.cache.OrderCacheManager;
import com.brivanex.oms.handler.order.visitor.OrderVisitor;
import com.brivanex.oms.handler.order.visitor.VisitorGroupNode;
import com.brivanex.oms.handler.order.visitor.VisitorNode;
import com.brivanex.oms.handler.order.visitor.VisitorReferenceNode;
import com.brivanex.oms.handler.order.visitor.VisitorValueNode;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.datadictionary.DataFormatFactory;
import com.brivanex.oms.model.datadictionary.DataValue;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.order.DataInstance;
import com.brivanex.oms.model.order.DataPerspective;
import com.brivanex.oms.model.order.base.BaseDataInstance;
import com.brivanex.oms.model.order.base.BaseVisualDataInstance;
import com.brivanex.oms.model.order.base.ReferenceDataInstance;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import oracle.communications.ordermanagement.model.order.ViewNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This visitor converts a GetOrder response into an in-memory representation using DataInstance
 * objects. The result of using this visitor is a root DataInstance (@see DataInstance) which can be
 * retrieved from the visitor using getRootDataInstance().
 */
public abstract class AbstractDataInstanceOrderVisitor extends AbstractConverterOrderVisitor {

	private static Log log = LogFactory.getLog(AbstractDataInstanceOrderVisitor.class);

	/**
	 * Stack of open group instances; the top is the parent for the next child, and enterGroupNode
	 * and leaveGroupNode must stay paired so pushes and pops balance.
	 */
	private final Stack<DataInstance> groupNodeStack = new Stack<DataInstance>();

	/**
	 * Map used internally to look up DataInstance objects already instantiated for a particular
	 * node index.
	 */
	private final Map<Long,DataInstance> dataInstanceIndexMap = new HashMap<Long, DataInstance>();
	
	/**
	 * Bit flags deciding which flavor of data instance is created.
	 */
	private final int orderDataFormat;
	
	private final MetaData metadata;

	private DataInstance rootDataInstance;
	
	/** Data accessor/resolver used to evaluate reference nodes. */
	private final DataPerspective dataPerspective;  //only used for resolving reference nodes
	
	/** Access type used to evaluate reference nodes. */
	private final OrderCacheManager.AccessType accessType; //only used for resolving reference nodes

	/**
	 * Constructs an abstract GetOrder response subclass.
	 * @param metadata plugin-lookup oriented utility methods
	 * @param formatFactory formats data node values based on their node types
	 * @param filteredNodes filtered nodes passed to the converter visitor
	 * @param pivotNodes pivot nodes passed to the converter visitor
	 * @param orderDataFormat bit flags deciding which flavor of data instance is created
	 * @param dataPerspective Data accessor/resolver used to evaluate reference nodes.
	 * @param accessType Access type used to evaluate reference nodes.
	 */
	public AbstractDataInstanceOrderVisitor(MetaData metadata, DataFormatFactory formatFactory, Map<Long, Collection<Long>> filteredNodes, Map<Long, Collection<Long>> pivotNodes, int orderDataFormat, DataPerspective dataPerspective, OrderCacheManager.AccessType accessType) {
		super(formatFactory, filteredNodes, pivotNodes);

		this.dataPerspective = dataPerspective;
		this.accessType = accessType;
		this.orderDataFormat = orderDataFormat;
		this.metadata = metadata;
		
	}	
		
	/**
	 * Returns the NODE/DataInstance currently being processed.
	 * @return DataInstance instance for the current NODE being processed, or null if none.
	 */
	protected DataInstance getCurrentGroupDataInstance() {				
		if( groupNodeStack.isEmpty()) {
			return null;
		}
		return groupNodeStack.peek();	
	}
	
	
	protected void setCurrentGroupDataInstance(DataInstance di) {	
		groupNodeStack.push(di);	
	}
	
	protected DataInstance popCurrentGroupDataInstance() { 
		return groupNodeStack.pop();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Action enterGroupNode(final ViewNode viewNode, final VisitorGroupNode groupNode) {
		final Long nodeIndex = groupNode.getNodeIndex();
		boolean instanceIsLocked = this.isInstanceLocked(viewNode.getNodeID(), nodeIndex);
		final long parentIndex = getParentIndex(); //@see abstract implementations for the logic when parent index depends on the GetOrder API that was called
		DataInstance dataInstance;

		// A node index already seen reuses its instance, so a node reached again, for example as a
		// reference target, is not built twice.
		if (dataInstanceIndexMap.containsKey(nodeIndex)) {			
			dataInstance = dataInstanceIndexMap.get(nodeIndex);
		} else {
			// Reference nodes get a wrapper pointing at a separately built referenced instance
			// instead of a plain instance.
			if (viewNode.isNodeType(MasterOrderTemplateNode.Type.REFERENCE)) {				
				dataInstance = createReferenceDataInstance(dataPerspective, accessType, viewNode, (VisitorReferenceNode)groupNode, nodeIndex, instanceIsLocked);				
			} else {				
				dataInstance = createDataInstance(viewNode, groupNode, nodeIndex, parentIndex, instanceIsLocked);				
			}
			dataInstance.setCacheKey(makeCacheKey(viewNode, nodeIndex));			
			dataInstanceIndexMap.put(dataInstance.getIndex(), dataInstance);			
		}
		
		// Fallout is set on every visit, also for a reused instance, so the latest group node's
		// flag wins.
		dataInstance.setFallout(groupNode.getFallout());

		//get the current group (e.g., parent data instance (for the current node) in the tree being built)
		if (getCurrentGroupDataInstance() != null) {			
			addChildDataInstance(dataInstance);			
		} else {			
			setRootDataInstance(dataInstance);			
		}		
		
		// Pushed only after linking to the parent, so the node does not become its own parent.
		setCurrentGroupDataInstance(dataInstance);
		
		return Action.NEXT;
	}

	protected abstract long getParentIndex();
	
	protected abstract Object makeCacheKey(ViewNode viewNode, long nodeIndex);
	
	protected abstract Object makeReferenceCacheKey(DataPerspective dataPerspective,  OrderCacheManager.AccessType accessType,
			ViewNode referenceNodeViewNode, long referenceNodeIndex, ViewNode referencedViewNode);
	
	protected abstract Object makeValueNodeCacheKey();
	
	@Override	
	public Action leaveGroupNode(final ViewNode viewNode, final Long nodeIndex) {
		// Popping before the count is read means the root is not yet reset when its own leave
		// arrives.
		final DataInstance di = this.popCurrentGroupDataInstance();

		//add the nested instance count of non-root groups to the root
		if ( !di.getTemplateNode().isRootNode() ) { 

			rootDataInstance.setTotalInstanceCount(rootDataInstance.getTotalInstanceCount() + di.getTotalInstanceCount());
		}

		return Action.NEXT;
	}
	
	@Override
	public Action visitValueNode(ViewNode viewNode, VisitorValueNode valueNode) {
		final Long nodeIndex = valueNode.getNodeIndex();
		final Object value = valueNode.getValue();		
		boolean instanceIsLocked = this.isInstanceLocked(viewNode.getNodeID(), nodeIndex);		
		final DataInstance dataInstance;

		// Value nodes are never pushed on the group stack; they only attach to the current group.
		if (dataInstanceIndexMap.containsKey(nodeIndex)) {
			dataInstance = dataInstanceIndexMap.get(nodeIndex); 
		} else { 
			if (viewNode.isNodeType(MasterOrderTemplateNode.Type.REFERENCE)) {
				dataInstance = createReferenceDataInstance(dataPerspective, accessType, viewNode, (VisitorReferenceNode) valueNode, nodeIndex, instanceIsLocked);				
			} else {				
				//getCurrentGroupDataInstance() returns the parent instance in this case
				dataInstance = createDataInstance(viewNode, valueNode, nodeIndex, getCurrentGroupDataInstance().getIndex(), instanceIsLocked);				
			}
			
			// Cache key, fallout and value are set only when the instance is first created, not
			// when it is reused.
			dataInstance.setCacheKey(makeValueNodeCacheKey());
			dataInstance.setFallout(valueNode.getFallout());			
			DataValue dataValue = OrderViewAndData.getDataNodeValue(viewNode, value, this.getFormatFactory());
			dataInstance.setDataValue(dataValue);
			// A reference value is copied onto the referenced instance too, so both show the same
			// value.
			if (viewNode.isNodeType(MasterOrderTemplateNode.Type.REFERENCE)) {
				((ReferenceDataInstance)dataInstance).getReferencedDataInstance().setDataValue(dataValue);
			}			
			this.dataInstanceIndexMap.put(dataInstance.getIndex(), dataInstance);	
		}
			
		addChildDataInstance(dataInstance);

		return Action.NEXT;
	}	

	private void setRootDataInstance(DataInstance root) {
		rootDataInstance = root;
	}
	
	/**
	 * Returns the root data instance that was built.
	 * @return the root data instance, or null if no group node was visited
	 */
	public DataInstance getRootDataInstance(){
		return rootDataInstance;
	}
		
	private ReferenceDataInstance createReferenceDataInstance(DataPerspective dataPerspective,  OrderCacheManager.AccessType accessType, ViewNode viewNode, VisitorReferenceNode referenceNodeInfo, long nodeIndex, boolean instanceIsLocked) {		
		ReferenceDataInstance dataInstance = new ReferenceDataInstance(viewNode, nodeIndex, instanceIsLocked);

		final VisitorNode referencedNodeInfo = referenceNodeInfo.getReferencedNodeInfo();		
		DataInstance referencedDataInstance = null;
				
		// The referenced index is the lookup key, so a referenced node shared by several
		// references maps to one instance.
		final long referencedNodeIndex = referencedNodeInfo.getNodeIndex();
		referencedNodeInfo.getOrderID();		
		final ViewNode referencedViewNode = referenceNodeInfo.getReferencedViewNode();
		
		if (dataInstanceIndexMap.containsKey(referencedNodeIndex)) {			
			referencedDataInstance = dataInstanceIndexMap.get(referencedNodeIndex);
		} else {
						
			final Object cacheKey = makeReferenceCacheKey(dataPerspective, accessType, viewNode, nodeIndex, referencedViewNode);			

			// The parent index comes from the reference cache key, because the referenced node's
			// parent may not have been visited yet.
			Long parentIndex = OrderViewAndData.getParentIndex(cacheKey);
			referencedDataInstance = createDataInstance(referencedViewNode, referenceNodeInfo.getReferencedNodeInfo(), referencedNodeIndex, parentIndex, instanceIsLocked);
			referencedDataInstance.setCacheKey(cacheKey);
			referencedDataInstance.setFallout(referenceNodeInfo.getFallout());
			
			//check if we already have the parent instance...
			if (dataInstanceIndexMap.containsKey(parentIndex)){				
				referencedDataInstance.setParent(dataInstanceIndexMap.get(parentIndex));				
			} else {
				
				//recursively create the missing parent data instances
				DataInstance parentDataInstance = createParentDataInstance(referencedViewNode.getParent(), referencedNodeInfo, parentIndex, cacheKey);													
				referencedDataInstance.setParent(parentDataInstance);
				dataInstanceIndexMap.put(parentDataInstance.getIndex(), parentDataInstance);					
			}				
			
			dataInstanceIndexMap.put(referencedDataInstance.getIndex(), referencedDataInstance);
		}

		dataInstance.setReferencedDataInstance(referencedDataInstance);
		
		return dataInstance;
	}
		
	/**
	 * Adds the child to the current group, or to the instance it references if the group is a reference.
	 * @param child the data instance to add
	 */
	private void addChildDataInstance(DataInstance child) {
		DataInstance currentGroupDataInstance = getCurrentGroupDataInstance();			
		if (currentGroupDataInstance != null) {	
			DataInstance parent = currentGroupDataInstance;
			// Children of a reference group go into the referenced instance, but the count is kept
			// on the reference itself.
			if (parent instanceof ReferenceDataInstance){
				parent = ((ReferenceDataInstance)parent).getReferencedDataInstance();				
			}				
			currentGroupDataInstance.setTotalInstanceCount(currentGroupDataInstance.getTotalInstanceCount() + 1);			
			parent.addChild(child);
		}	
	}
	
	protected DataInstance createDataInstance(ViewNode viewNode, VisitorNode nodeInfo, long nodeIndex, long parentNodeIndex, boolean instanceIsLocked) {				
		// return the visual flavor when all bits of flag 6 are set, else the base instance
		if (isSet(orderDataFormat, 6)) {
			return new BaseVisualDataInstance(viewNode, nodeIndex, parentNodeIndex, instanceIsLocked);
		} else {
			return new BaseDataInstance(viewNode, nodeIndex, parentNodeIndex, instanceIsLocked);
		}		
	}
	
	/**
	 * True only when every bit of flagValue is set in testValue, for example 7 and 6 gives true, 4
	 * and 6 gives false.
	 */
	private static boolean isSet(int testValue, final int flagValue) {
		return (testValue & flagValue) == flagValue ? true : false;
	}	
		
	/**
	 * Creates a data instance for a parent of a referenced node, recursively creating its missing ancestors.
	 * The returned instance has to be linked to its child in the calling method.
	 * @param viewNode The parent's view node - to obtain metadata and type.
	 * @param nodeInfo The parent node info.
	 * @param index The parent index.
	 * @param cacheKey The cache key of the child instance.
	 * @return the created parent data instance
	 */
	private DataInstance createParentDataInstance(ViewNode viewNode, VisitorNode nodeInfo, Long index, Object cacheKey) {
		final boolean instanceIsLocked = this.isInstanceLocked(viewNode.getNodeID(), index);
		
		Object parentCacheKey = OrderViewAndData.getParentCacheKey(cacheKey);					
		Long parentIndex = OrderViewAndData.getParentIndex(parentCacheKey);			
		
		DataInstance dataInstance = createDataInstance(viewNode, nodeInfo, index, parentIndex, instanceIsLocked);
		dataInstance.setCacheKey(parentCacheKey);
		
		//check if we already have the parent instance...
		if (dataInstanceIndexMap.containsKey(parentIndex)){				
			dataInstance.setParent(dataInstanceIndexMap.get(parentIndex));			
		} else {
			
			//recursively create the missing parent data instances
			DataInstance parentDataInstance = createParentDataInstance(viewNode.getParent(), nodeInfo, parentIndex, parentCacheKey);			
			dataInstance.setParent(parentDataInstance);
			dataInstanceIndexMap.put(parentDataInstance.getIndex(), parentDataInstance);					
		}
		
		return dataInstance;		
	}
}
