/*
 * Records where each orchestration component and order item of a revision plan ends up while the
 * revision order is compared against the current order. On each added element or entered group,
 * the revision-side index is read from the element. If the revision plan has a local component or
 * an order item at that index, the index is mapped to its new value. The getters expose these
 * mappings as read-only views for later lookup.
 */
package com.brivanex.oms.handler.order.compare;

import com.brivanex.oms.handler.InternalErrorException;
import com.brivanex.oms.handler.OrderComparisonAbortedException;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan;

import org.w3c.dom.Element;

public class OrchestrationOrderComparisonVisitor extends ReferenceAwareOrderComparisonVisitor{
    
    /**
     * Keys are revision-side data instance indexes, and values are the indexes they map to after
     * the comparison.
     */
    private final Map<Long,Long> orderComponentIndexMap=new HashMap<Long,Long>();
    private final Map<Long,Long> orderItemIndexMap=new HashMap<Long,Long>();
    private final OrchestrationPlan revisionOrchestrationPlan;
    
    public OrchestrationOrderComparisonVisitor(OrchestrationPlan revisionOrchestrationPlan) {
        super(revisionOrchestrationPlan.getPlanContext().getOrderID());
        this.revisionOrchestrationPlan = revisionOrchestrationPlan;
        orderComponentIndexMap.put(-2L, -2L);// index -2 always maps to itself
    }
    
    @Override
    public void nodeAdded(OrderTemplateNode addedNode, long parentNodeIndex,
            Element addedElement) throws OrderComparisonAbortedException,
            InternalErrorException {
        super.nodeAdded(addedNode, parentNodeIndex, addedElement);
        Long revisionIndex=getDataInstanceIndex(addedElement);
        if(revisionOrchestrationPlan.hasLocalComponent(revisionIndex)){
            // The new index is read from the superclass's added-index map, keyed by source index,
            // after super.nodeAdded has run. An entry for revisionIndex must exist, because
            // unboxing a missing value to long throws NullPointerException.
            long newIndex= getAddedIndexesBySource().get(revisionIndex);
            orderComponentIndexMap.put(revisionIndex, newIndex);
        }
        if(revisionOrchestrationPlan.hasOrderItem(getOrderId(), revisionIndex)){
            long newIndex= getAddedIndexesBySource().get(revisionIndex);
            orderItemIndexMap.put(revisionIndex, newIndex);
        }
    }
    
    @Override
    public void enterGroupNode(OrderTemplateNode groupNode,
            long groupNodeIndex, Element targetGroupElement,
            Element sourceGroupElement) throws OrderComparisonAbortedException {
        // The revision index comes from the source element, and for an existing group it maps to
        // groupNodeIndex, the index passed in for the target side.
        Long revisionIndex=getDataInstanceIndex(sourceGroupElement);
        super.enterGroupNode(groupNode, groupNodeIndex, targetGroupElement, sourceGroupElement);
        if(revisionOrchestrationPlan.hasLocalComponent(revisionIndex)){
            orderComponentIndexMap.put(revisionIndex, groupNodeIndex);
        }
        if(revisionOrchestrationPlan.hasOrderItem(getOrderId(), revisionIndex)){
            orderItemIndexMap.put(revisionIndex, groupNodeIndex);
        }
    }
    
    public Map<Long,Long> getComponentIndexMap(){
        if(orderComponentIndexMap.isEmpty()){
            return Collections.emptyMap();
        }
        // The unmodifiable view still shows entries added later by further callbacks.
        return Collections.unmodifiableMap(orderComponentIndexMap);
    }
    
    public Map<Long,Long> getOrderItemIndexMap(){
        if(orderItemIndexMap.isEmpty()){
            return Collections.emptyMap();
        }
        return Collections.unmodifiableMap(orderItemIndexMap);
    }
    
    public Map<Long,Long> getOrderItemAndComponentIndexMap(){
        // Order item entries are copied last, so they win on a shared key: components {5→7} and
        // items {5→9} give 5→9. The result is a snapshot, unlike the two live views above.
        HashMap<Long,Long> temp=new HashMap<>(getComponentIndexMap());
        temp.putAll(getOrderItemIndexMap());
        return Collections.unmodifiableMap(temp);
    }
}
