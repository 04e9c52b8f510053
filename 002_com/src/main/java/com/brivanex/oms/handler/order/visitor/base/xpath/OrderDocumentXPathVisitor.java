/*
 * Walks an order's group and value nodes as a visitor, collecting the nodes found at the depth
 * named by a field path, or, in the name-only form, at depth 1 under a single mnemonic filter. A
 * depth counter, curPos, rises in enterGroupNode and falls in leaveGroupNode, and the two filter
 * methods read it to choose the mnemonic and index filters for the current level. Matches build up
 * in a list that is created on first use and read through getValueResult. A low-water mark,
 * minSearchLevel, ends the walk once traversal climbs back to the level above a matched branch;
 * nothing resets this state afterwards.
 */
package com.brivanex.oms.handler.order.visitor.base.xpath;

import com.brivanex.oms.handler.order.visitor.OrderVisitor;
import com.brivanex.oms.handler.order.visitor.VisitorGroupNode;
import com.brivanex.oms.handler.order.visitor.VisitorNode;
import com.brivanex.oms.handler.order.visitor.VisitorValueNode;
import com.brivanex.oms.handler.order.visitor.base.AbstractConverterOrderVisitor;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.datadictionary.DataBaseFormatFactory;
import oracle.communications.ordermanagement.metadata.FieldPathDef;
import oracle.communications.ordermanagement.model.order.ViewNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OrderDocumentXPathVisitor extends AbstractConverterOrderVisitor {

    /** Commons Logging instance. */
    @SuppressWarnings("unused")
    private static final Log LOG = LogFactory.getLog(OrderDocumentXPathVisitor.class);
    /**
     * Steps that give the filters for each level; null in the name-only constructor, where the
     * filter methods fall back to targetSingletonChildNode or null.
     */
    private final FieldPathDef path;
    /**
     * Current depth: the level whose filters apply next. It is raised on entering a group and
     * lowered on leaving one.
     */
    private int curPos = 0;
    /**
     * One level above the most recent group entered within the path depth; leaveGroupNode ends the
     * search when curPos drops to it or below.
     */
    private int minSearchLevel = 0;
    /**
     * Index of the last path step, where matches are taken: a three-step path gives 2.
     */
    private final int maxSearchDepth;
    private boolean searchFinished = false;
    /**
     * Null until the first match, so getValueResult can return an empty list when nothing was
     * found.
     */
    private Collection<VisitorNode> valueResults = null;
    /**
     * When true, the walk descends into the matched group instead of skipping it, so value nodes
     * below the target depth are collected too.
     */
    private final boolean getChildrenOfTargetNode;

    private final int maxResults = Integer.MAX_VALUE;
    /**
     * Single-mnemonic filter used in place of path by the name-only constructor; null when no name
     * was given.
     */
    private final Set<String> targetSingletonChildNode;

    public OrderDocumentXPathVisitor(
            Map<Long, Collection<Long>> filteredNodes,
            Map<Long, Collection<Long>> pivotNodes,
            FieldPathDef path ) {
        // Runs with no extra visitors.
        this(filteredNodes,
                pivotNodes,
                path,
                Collections.<OrderVisitor>emptyList());
    }

    /**
     * @param filteredNodes
     * @param pivotNodes
     * @param path
     * @param visitors
     */
    public OrderDocumentXPathVisitor(
    		Map<Long, Collection<Long>> filteredNodes,
    		Map<Long, Collection<Long>> pivotNodes,
    		FieldPathDef path,
    		Collection<OrderVisitor> visitors) {
        // Defaults to stopping at the target node rather than descending into it.
        this(filteredNodes, pivotNodes, path, visitors, false);
    }


    /**
     * @param filteredNodes
     * @param pivotNodes
     * @param path
     * @param visitors
     * @param getChildren - true means - visitor will return all children on target node
     */
    public OrderDocumentXPathVisitor(
    		Map<Long, Collection<Long>> filteredNodes,
    		Map<Long, Collection<Long>> pivotNodes,
    		FieldPathDef path,
    		Collection<OrderVisitor> visitors,
    		boolean getChildren) {
        super(DataBaseFormatFactory.instance(), filteredNodes, pivotNodes);
        this.path = path;
        this.targetSingletonChildNode = null;
        // The path must not be null here; a path of n steps puts matches at depth n - 1.
        this.maxSearchDepth = this.path.size() - 1;
        this.getChildrenOfTargetNode = getChildren;
    }

    public OrderDocumentXPathVisitor(
    		Map<Long, Collection<Long>> filteredNodes,
    		Map<Long, Collection<Long>> pivotNodes,
    		String targetChildNodeName,
    		Collection<OrderVisitor> visitors,
    		boolean getChildren) {
    	        super(DataBaseFormatFactory.instance(), filteredNodes, pivotNodes);
        // Path is null here; the target child node name is used as the filter instead
        this.path = null;
        if(targetChildNodeName != null) {
        	this.targetSingletonChildNode = Collections.singleton(targetChildNodeName);
        } else {
        	this.targetSingletonChildNode = null;
        }
        // Name-only search takes its matches at depth 1, one level below the first group entered.
        this.maxSearchDepth = 1;
        this.getChildrenOfTargetNode = getChildren;
    }


    /**
     * Once set, leaveGroupNode returns ANCESTOR at once and enterGroupNode adds no further groups.
     */
    private void searchFinished() {
        if(! searchFinished) {
            searchFinished = true;
        }
    }

    @Override
	public Action enterGroupNode(ViewNode viewNode, VisitorGroupNode groupNode) {
        Action result = Action.NEXT;

        // Below the target depth and not collecting children: skip the subtree without changing
        // curPos.
        if(!getChildrenOfTargetNode && curPos > maxSearchDepth) {
            return Action.SKIP;
        } else if(curPos <= maxSearchDepth || getChildrenOfTargetNode) {
            // At the target depth the group itself is a match. Example with maxSearchDepth 2:
            // entering at curPos 2 adds it, sets minSearchLevel to 1 and, without getChildren,
            // skips its contents, so curPos stays 2.
            if(curPos == maxSearchDepth && ! searchFinished) {
                addValueResult(groupNode);
                if(getValueResult().size() > maxResults) {
                    searchFinished(); // Interrupt search
                }
                minSearchLevel = curPos - 1;
                if(!getChildrenOfTargetNode) {
                	return Action.SKIP;
                }
            }
        }

        // Within the path depth, move the low-water mark to just above this level; entering at
        // curPos 0 makes it -1.
        if(!searchFinished && curPos <= maxSearchDepth) {
            minSearchLevel = curPos - 1;
        }

        // Descend, so the filters for this group's children are taken from the next level.
        curPos++;

        return result;
    }

    @Override
	public Set<String> getCurrentLevelMnemonicFilters() {
    	if(path != null) {
    		// Filter from the path step at the current depth; a step without a mnemonic yields
    		// null.
    		String mnemonic = path.getMnemonicAndTypeAt(curPos);
            return mnemonic != null ? Collections.singleton(mnemonic) : null;
    	} else {
    		return targetSingletonChildNode;
    	}
    }
    
    @Override
	public Set<Long> getCurrentLevelIndexFilters() {
    	if(path != null) {
    		// Indexes from the path step at the current depth, replaced by null when isValidIndex
    		// rejects them.
    		Set<Long> indexes = path.getIndexAsLongAt(curPos);
    		return path.isValidIndex(indexes) ? indexes : null;
    	}
    	return null;
    }


    @Override
	public Action leaveGroupNode(ViewNode viewNode, Long nodeIndex) {
        Action result = Action.NEXT;

        // After the search has ended, climb straight out without changing curPos.
        if( searchFinished ) {
            return Action.ANCESTOR;
        }

        curPos--;  // We came upward

        // Back at or above the level recorded by the last enterGroupNode: stop. Continuing the
        // example, leaving the depth-1 group takes curPos from 2 to 1, which equals minSearchLevel
        // 1.
        if(curPos <= minSearchLevel) {
            searchFinished();
            return Action.ANCESTOR;
        }

        return result;
    }

    @Override
	public Action visitValueNode(ViewNode viewNode, VisitorValueNode valueNode) {

		// Value nodes below the target depth are ignored unless children are collected; any other
		// value node reaching this method is added, including those at shallower levels.
		if(!getChildrenOfTargetNode && curPos > maxSearchDepth) {
			return Action.SKIP;
		}
		addValueResult(valueNode);
		if(getValueResult().size() > maxResults) {
			searchFinished(); // Interrupt search
			return Action.ANCESTOR;
		}
        return Action.NEXT;
    }

    /**
     * Returns the live list once a match exists; before that, an immutable empty list that later
     * matches do not fill.
     */
    public Collection<VisitorNode> getValueResult() {
        if(valueResults == null) {
            return Collections.emptyList();
        }
        return valueResults;
    }

    public void addValueResult(VisitorNode valueResult) {
        if(valueResults == null) {
            valueResults = new ArrayList<VisitorNode>();
        }
        // VALUE-type nodes are stored as the result of copy() rather than the node passed in;
        // other nodes are stored as given.
        if (valueResult.getViewNode().isNodeType(MasterOrderTemplateNode.Type.VALUE)) {
        	VisitorNode newValueResult = valueResult.copy();
        	valueResults.add(newValueResult);
        } else {
        	valueResults.add(valueResult);
        }
    }
	
    @Override
	public boolean visitNodesInIndexOrder() {
		return false;
	}
	
	public FieldPathDef getFieldPath() {
		return path;
	}
}
