/*
 * Callbacks a traversal calls for each order node: entering and leaving a group and visiting a
 * value, each answering an Action that steers the walk, plus filters and an ordering flag it
 * consults.
 */
package com.brivanex.oms.handler.order.visitor;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.model.order.ViewNode;

public interface OrderVisitor {

    enum Action {
        NEXT, ANCESTOR, SKIP, HALT_ERROR;
    }

    public Action enterGroupNode(ViewNode viewNode, VisitorGroupNode valueNode);

    public Action leaveGroupNode(ViewNode viewNode, Long nodeIndex);

    public Action visitValueNode(ViewNode viewNode, VisitorValueNode valueNode);

    public Set<String> getCurrentLevelMnemonicFilters();

    public Set<Long> getCurrentLevelIndexFilters();

    public Map<Long, Collection<Long>> getFilteredNodes();

    public boolean visitNodesInIndexOrder();
}
