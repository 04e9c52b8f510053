/*
 * Walks an order tree along a field path and collects the nodes found at the path's last step.
 * Depth is tracked in curPos. enterGroupNode raises it for each group it descends into, and
 * leaveGroupNode lowers it, so the two calls must stay paired. The index and mnemonic filters
 * expose the path segment at curPos, so the traversal narrows each level to that segment. Each
 * enter, leave and value call is forwarded to the wrapped visitors. After the walk,
 * getValueResults and getValue turn the collected nodes into values.
 */
package com.brivanex.oms.handler.order.visitor.base;

import com.brivanex.oms.handler.order.visitor.OrderVisitor;
import com.brivanex.oms.handler.order.visitor.VisitorGroupNode;
import com.brivanex.oms.handler.order.visitor.VisitorNode;
import com.brivanex.oms.handler.order.visitor.VisitorReferenceNode;
import com.brivanex.oms.handler.order.visitor.VisitorValueNode;
import com.brivanex.oms.model.datadictionary.DataFormatFactory;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.metadata.FieldPathDef;
import oracle.communications.ordermanagement.model.order.ViewNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FieldPathOrderVisitor extends AbstractConverterOrderVisitor {

	private static final Log LOG = LogFactory.getLog(FieldPathOrderVisitor.class);
	
	private final FieldPathDef path;
	
	private int curPos = 0;

	private final int maxSearchDepth;
	

	private Collection<VisitorNode> valueResults = null;
	
	private final Collection<OrderVisitor> visitors;

	private final boolean getChildrenOfTargetNode;
	
	public FieldPathOrderVisitor(DataFormatFactory formatFactory,
			Map<Long, Collection<Long>> filteredNodes,
			Map<Long, Collection<Long>> pivotNodes,
			FieldPathDef path) {
		
		this(formatFactory, filteredNodes, pivotNodes, path, Collections.<OrderVisitor>emptyList());
	}

	public FieldPathOrderVisitor(DataFormatFactory formatFactory,
			Map<Long, Collection<Long>> filteredNodes,
			Map<Long, Collection<Long>> pivotNodes,
			FieldPathDef path,
			Collection<OrderVisitor> visitors) {

		this(formatFactory, filteredNodes, pivotNodes, path, visitors, false);
	}

	public FieldPathOrderVisitor(DataFormatFactory formatFactory,
			Map<Long, Collection<Long>> filteredNodes,
			Map<Long, Collection<Long>> pivotNodes,
			FieldPathDef path,
			Collection<OrderVisitor> visitors,
			boolean getChildrenOfTargeNode) {

		super(formatFactory, filteredNodes, pivotNodes);

		this.path = path;
		// Index of the path's last segment. For example, a three-segment path gives 2, so a group
		// entered while curPos is 2 is the target.
		this.maxSearchDepth = path.size() - 1;
		this.visitors = visitors;
		this.getChildrenOfTargetNode = getChildrenOfTargeNode;
	}

	@Override
	public Action enterGroupNode(ViewNode viewNode, VisitorGroupNode groupNode) {
		Action result = Action.NEXT;
		
		// With getChildrenOfTargetNode set, groups below the target are still forwarded to the
		// wrapped visitors and curPos keeps rising past maxSearchDepth.
		if(curPos <= maxSearchDepth || getChildrenOfTargetNode) {
			// Wrapped visitors are asked in order, and the first one that answers anything but
			// NEXT decides the result for this group.
			for(OrderVisitor visitor : visitors) {
				result = visitor.enterGroupNode(viewNode, groupNode);
				if(result != Action.NEXT) {
					break;
				}
			}
			// Only a group at exactly the last depth is collected. Deeper groups are not collected
			// even when children are visited, but their value nodes still are, through
			// visitValueNode.
			if(curPos == maxSearchDepth) {
				addValueResult(groupNode);
				if (getChildrenOfTargetNode) {
					// do not skip, so that all children below the target group are visited
				} else {
					// Returned before curPos++ because a skipped group is not left, so no matching
					// decrement will come.
					return Action.SKIP;
				}
			}
		} else if (curPos > maxSearchDepth) {
			// Reached only when getChildrenOfTargetNode is false: anything deeper than the target
			// is skipped without touching curPos.
			return Action.SKIP;
		}

		// A group skipped by a wrapped visitor is not left later, so curPos is not moved for it.
		if(result == Action.SKIP) {
			return result;
		}

		// Every group that is entered and not skipped is later left, and leaveGroupNode undoes
		// this increment.
		curPos++;
		return result;
	}
	
	@Override
	public Set<String> getCurrentLevelMnemonicFilters() {
		// Past the end of the path an empty set is returned rather than reading a segment that
		// does not exist. A null is returned when the current segment has no mnemonic.
		if(curPos >= path.size()) {
			return Collections.emptySet();
		}
		String mnemonic = path.getMnemonicAndTypeAt(curPos);
		if(mnemonic != null) {
			return Collections.singleton(mnemonic);
		}
		return null;
	}
	
	@Override
	public Set<Long> getCurrentLevelIndexFilters() {
		// The segment's index set is passed on only when the path accepts it as valid; otherwise
		// null is returned.
		Set<Long> indexes = path.getIndexAsLongAt(curPos);
		if(path.isValidIndex(indexes)) {
			return indexes;
		}
		return null;
	}
	
	@Override
	public Action leaveGroupNode(ViewNode viewNode, Long nodeIndex) {
		Action result = Action.NEXT;
		for(OrderVisitor visitor : visitors) {
			result = visitor.leaveGroupNode(viewNode, nodeIndex);
			// Forwarding stops at HALT_ERROR or ANCESTOR, and the last result received is
			// returned. curPos is lowered whatever the wrapped visitors answer.
			if(result == Action.HALT_ERROR || result == Action.ANCESTOR) {
				break;
			}
		}
		curPos--;
		return result;
		
	}
	
	@Override
	public Action visitValueNode(ViewNode viewNode, VisitorValueNode valueNode) {
		// Every value node reached is collected, whatever its depth.
		addValueResult(valueNode);
		for(OrderVisitor visitor : visitors) {
			Action result = visitor.visitValueNode(viewNode, valueNode);
			if(result == Action.ANCESTOR || result == Action.HALT_ERROR) {
				break;
			}
		}
		// Always NEXT, so a wrapped visitor cannot stop or skip the walk from a value node.
		return Action.NEXT;
	}
	
	public Collection<VisitorNode> getValueResults() {
		// The list is created on the first add. Until then an empty list is returned; after that
		// the internal list itself is returned.
		if(valueResults == null) {
			return Collections.emptyList();
		}
		return valueResults;
		
	}
	
	public void addValueResult(VisitorNode valueResult) {
		if(valueResults == null) {
			valueResults = new ArrayList<VisitorNode>();
		}
		valueResults.add(valueResult);
	}
	
	 @Override
	 public boolean 	visitNodesInIndexOrder() {
		 return false;
	 }

	/**
	 * A value node gives its formatted value, a reference gives the index of the node it points
	 * to, and a group gives its own index. The casts rely on the node type matching the
	 * VisitorNode subclass.
	 */
	public Object getValue(VisitorNode visitorNode) {
		if(visitorNode.getViewNode().isNodeType(MasterOrderTemplateNode.Type.VALUE)) {
			return formatValueNode(visitorNode.getViewNode(), ((VisitorValueNode)visitorNode).getValue());
		} else if(visitorNode.getViewNode().isNodeType(MasterOrderTemplateNode.Type.REFERENCE)) {
			return ((VisitorReferenceNode)visitorNode).getReferencedNodeInfo().getNodeIndex();
		} else {
			return visitorNode.getNodeIndex();
		}
	}
}
