/*
 * Wraps another order visitor and forwards to it only the nodes not listed in
 * knownChildrenIndexes. Nodes of type REFERENCE are never forwarded. For group nodes, the group
 * whose index equals groupIndex is forwarded even when it is in the known set. Its leave callback
 * applies the same test as enter, so the wrapped visitor sees matching enter and leave calls.
 * Filters are reported as null or empty, and index order is requested.
 */
package com.brivanex.oms.handler.order.visitor.base;

import com.brivanex.oms.handler.order.visitor.OrderVisitor;
import com.brivanex.oms.handler.order.visitor.VisitorGroupNode;
import com.brivanex.oms.handler.order.visitor.VisitorValueNode;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.order.DataInstance;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.model.order.ViewNode;

public class UnaccountedChildrenGroupVisitor implements OrderVisitor
{
    /**
     * Receives every forwarded callback and supplies the root data instance.
     */
    private AbstractDataInstanceOrderVisitor groupVisitor;
    /**
     * Indexes already handled elsewhere; the set is held by reference, so later changes by its
     * owner affect filtering.
     */
    private Set<Long> knownChildrenIndexes;
    private long groupIndex;
    public UnaccountedChildrenGroupVisitor(AbstractDataInstanceOrderVisitor groupVisitor, Set<Long> knownChildrenIndexes, long groupIndex)
    {
        setGroupVisitor(groupVisitor);
        setKnownChildrenIndexes(knownChildrenIndexes);
        setGroupIndex(groupIndex);
    }
    public Action enterGroupNode(ViewNode viewNode, VisitorGroupNode groupNode)
    {
        Long nodeIndex = groupNode.getNodeIndex();
        //skip any children already processed
        if (getGroupIndex() != nodeIndex && knownChildrenIndexes.contains(nodeIndex) ||
                viewNode.isNodeType(MasterOrderTemplateNode.Type.REFERENCE)) {
            return Action.NEXT;
        }
        return groupVisitor.enterGroupNode(viewNode, groupNode);
    }
    public Action leaveGroupNode(ViewNode viewNode, Long nodeIndex)
    {
        // Same check as in enter, so every group entered on groupVisitor is also left on it.
        if ((getGroupIndex() == nodeIndex || !knownChildrenIndexes.contains(nodeIndex)) &&
                !viewNode.isNodeType(MasterOrderTemplateNode.Type.REFERENCE))
        {
            return groupVisitor.leaveGroupNode(viewNode, nodeIndex);
        } else
        {
            return Action.NEXT;
        }
    }
    public Action visitValueNode(ViewNode viewNode, VisitorValueNode valueNode)
    {
        // Value nodes get no groupIndex exemption, so any known index is skipped.
        if (!knownChildrenIndexes.contains(valueNode.getNodeIndex()) &&
            !viewNode.isNodeType(MasterOrderTemplateNode.Type.REFERENCE)) {
            return groupVisitor.visitValueNode(viewNode, valueNode);
        } else {
            return Action.NEXT;
        }
    }
    public DataInstance getRootDataInstance()
    {
        return groupVisitor.getRootDataInstance();
    }
    private void setGroupVisitor(AbstractDataInstanceOrderVisitor groupVisitor)
    {
        this.groupVisitor = groupVisitor;
    }
    private void setKnownChildrenIndexes(Set<Long> knownChildrenIndexes)
    {
        this.knownChildrenIndexes = knownChildrenIndexes;
    }
    private void setGroupIndex(long groupIndex)
    {
        this.groupIndex = groupIndex;
    }
    private long getGroupIndex()
    {
        return groupIndex;
    }
    /**
     * Returns null for both level filters, which imposes no mnemonic or index filtering of its
     * own.
     */
    public Set<String> getCurrentLevelMnemonicFilters()
    {
        return null;
    }
    public Set<Long> getCurrentLevelIndexFilters()
    {
        return null;
    }
    public boolean visitNodesInIndexOrder()
    {
        return true;
    }
    public Map<Long, Collection<Long>> getFilteredNodes()
    {
        // An empty map, so no nodes are filtered by this wrapper.
        return Collections.emptyMap();
    }
}
