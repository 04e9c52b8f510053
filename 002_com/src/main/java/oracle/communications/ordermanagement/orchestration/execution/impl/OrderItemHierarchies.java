/*
 * Answers ancestor and child queries over the plan's named order item hierarchies. Each query
 * picks the hierarchy by name, then searches it depth first for the plan node whose line id equals
 * the submitted line id of the given converted item, recording the path from the root to that
 * node. Ancestors are that path without its last node, and children are the last node's direct
 * children. All ids returned are plan ids, which the caller translates to current-order indexes.
 */
package oracle.communications.ordermanagement.orchestration.execution.impl;

import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationPlanOutputType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemHierarchyOutputType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemReferenceOutputType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

final class OrderItemHierarchies {

    private final OrchestrationPlanOutputType.OrderItemHierarchies hierarchies;
    private final OrderItemConverter orderItemConverter;

    public OrderItemHierarchies(OrchestrationPlanOutputType.OrderItemHierarchies hierarchies,
            OrderItemConverter orderItemConverter) {
        this.hierarchies = hierarchies;
        this.orderItemConverter = orderItemConverter;
    }

    /**
     * When several hierarchies share a name, the last one in the array is returned; no match, or a
     * null name, gives null.
     */
    private OrderItemHierarchyOutputType getHierarchy(String name) {
        OrderItemHierarchyOutputType result = null;
        for (final OrderItemHierarchyOutputType hierarchy : hierarchies.getOrderItemHierarchyArray()) {
            if (hierarchy.getName().equals(name)) {
                result = hierarchy;
            }
        }
        return result;
    }

    /**
     * The path is empty when the hierarchy is null or no node matches.
     */
    private List<OrderItemReferenceOutputType> findOrderItem(OrderItemHierarchyOutputType hierarchy, long orderItemId) {
        List<OrderItemReferenceOutputType> result = new ArrayList<OrderItemReferenceOutputType>();
        if (hierarchy != null) {
            findOrderItem(hierarchy.getOrderItemArray(), orderItemId, result);
        }
        return result;
    }

    /**
     * The same path list is used through the recursion: each item is added before it is checked
     * and removed again when neither it nor its subtree matches. On true the path runs from the
     * root to the match; for root A with matching child B it is [A, B].
     */
    private boolean findOrderItem(
            OrderItemReferenceOutputType[] items,
            long orderItemId,
            List<OrderItemReferenceOutputType> path) {
        for (final OrderItemReferenceOutputType item : items) {
            path.add(item);

            // compare the submitted line id with the plan item's line id
            String currentOrderLineId = orderItemConverter.getSubmittedSourceIndexes().get(Long.valueOf(orderItemId));
            String planItemLineId = orderItemConverter.getGeneratedPlanLineId(item.getId().longValue());
            // A plan item without a line id gives null here and never matches. The first item whose line
            // id matches wins.
            if (planItemLineId != null && planItemLineId.equals(currentOrderLineId)) {
                return true;
            }

            // if not found, keep traversing
            // and if we find somewhere, carry on up the spine
            OrderItemReferenceOutputType[] children = item.getOrderItemArray();
            if (ArrayUtils.isNotEmpty(children)) {
                if (findOrderItem(children, orderItemId, path)) {
                    return true;
                }
            }
            path.remove(path.size() - 1);
        }
        return false;
    }

    long[] getAncestorIds(long orderItemId, String name) {
        List<OrderItemReferenceOutputType> path = findOrderItem(getHierarchy(name), orderItemId);
        // Example: a path of three nodes yields two ancestor ids, and an empty path yields none.
        long[] result = new long[path.isEmpty() ? 0 : path.size() - 1]; // ignore self
        for (int i = 0; i < result.length; ++i) {
            result[i] = path.get(i).getId().longValue();
        }
        return result;
    }

    long[] getChildIds(long orderItemId, String name) {
        List<OrderItemReferenceOutputType> path = findOrderItem(getHierarchy(name), orderItemId);
        long[] result = {};
        if (!path.isEmpty()) {
            // A matched node with no children leaves the result as an empty array.
            if (path.get(path.size() - 1).getOrderItemArray().length != 0) {
                OrderItemReferenceOutputType[] children = path.get(path.size() - 1).getOrderItemArray();
                result = new long[children.length];
                for (int i = 0; i < result.length; ++i) {
                    result[i] = children[i].getId().longValue();
                }
            }
        }
        return result;
    }

}
