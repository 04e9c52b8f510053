/*
 * Assembles the top-level orchestration plan element, placed directly under a Document, from the
 * results of plan generation. Its children are built once on first request and come in this order:
 * a reference to the orchestration sequence, an optional fulfillment mode reference, the component
 * holding all order items, the components produced at each orchestration stage, the order items
 * element and the order item hierarchies element. Entity names and namespaces are looked up
 * through OrchestrationModelFactory. Most constructor inputs are stored as passed.
 */
package oracle.communications.ordermanagement.orchestration.generation.dom;

import com.oracle.xmlns.communications.ordermanagement.model.FulfillmentModeType;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationSequenceType;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationStageType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderComponentSpec;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemHierarchyType;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.orchestration.generation.Model;
import oracle.communications.ordermanagement.orchestration.generation.OrchestrationModelFactory;
import oracle.communications.ordermanagement.orchestration.generation.OrchestrationPlanGeneratorException;
import oracle.communications.ordermanagement.orchestration.generation.OrderComponent;
import oracle.communications.ordermanagement.orchestration.generation.OrderItem;
import oracle.communications.ordermanagement.util.dom.xml.AbstractOSMElement;
import oracle.communications.ordermanagement.util.dom.xml.BaseNodeList;

import org.apache.commons.collections4.CollectionUtils;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

@SuppressWarnings("serial")
public class OrchPlanElement extends AbstractOSMElement {
	private final OrderComponent allItemsComponent;
	private final Collection<OrderItem> transformedOrderItems;
	private final OrchestrationSequenceType decompSequence;
	/**
	 * Keyed by stage, then by order component spec, then by component key. Only the innermost
	 * values, the components, are used when building children.
	 */
	private final Map<OrchestrationStageType,Map<OrderComponentSpec,Map<OrderComponent.Key, OrderComponent>>> orchestrationResults;
	private final Map<OrderItemHierarchyType, Collection<OrderItem>> orderItemHierarchyMap;
	private final String physicalHierarchy;
	private final FulfillmentModeType fulfillmentMode;
	private volatile NodeList children;
	
	public OrchPlanElement(String localName, Document ownerDocument, OrchestrationSequenceType decompSequence, OrderComponent allOrderItems, Collection<OrderItem> transformedOrderItems, Map<OrchestrationStageType,Map<OrderComponentSpec,Map<OrderComponent.Key, OrderComponent>>> orchestrationResults, Map<OrderItemHierarchyType, Collection<OrderItem>> orderItemHierarchyMap, String physicalHiearchy, FulfillmentModeType fulfillmentMode) {
		super(ownerDocument, localName);
		this.allItemsComponent = allOrderItems;
		// CollectionUtils.isNotEmpty treats null as empty, so both null and empty collections
		// become an immutable empty list, and later code never sees null.
		if(CollectionUtils.isNotEmpty(transformedOrderItems))
			this.transformedOrderItems = transformedOrderItems;
		else
			this.transformedOrderItems = Collections.<OrderItem>emptyList();
		this.orchestrationResults = orchestrationResults;
		this.decompSequence = decompSequence;
		this.orderItemHierarchyMap = orderItemHierarchyMap;
		this.physicalHierarchy = physicalHiearchy;
		this.fulfillmentMode = fulfillmentMode;
	}
	
	@Override
	public Document getOwnerDocument() {
		// Valid only because the constructor passes the Document as the parent node; any other
		// parent would throw ClassCastException.
		return (Document)getParentNode();
	}


	@Override
	public String getNodeValue() throws DOMException {
		return null;
	}

	@Override
	public boolean hasChildNodes() {
		return true;
	}

	@Override
	public NodeList getChildNodes() {
		NodeList result = children;
		if(result==null) synchronized(this){
			result = children;
			if(result==null){
				result = new BaseNodeList();
				
				// The model lookups throw a checked exception that getChildNodes cannot declare,
				// so it is rethrown unchecked with the same message. Because children is assigned
				// only at the end, a failure caches nothing and the next call rebuilds from
				// scratch.
				try {
					((BaseNodeList)result).add(new EntityReferenceElement("orchestrationSequence", getOwnerDocument(), this, Model.createEntityReference(OrchestrationModelFactory.getOrchestrationPlanModel().getEntityName(decompSequence), OrchestrationModelFactory.getOrchestrationPlanModel().getEntityNamespace(decompSequence))));
					if(fulfillmentMode!=null){
						((BaseNodeList)result).add(new EntityReferenceElement("fulfillmentMode", getOwnerDocument(), this, Model.createEntityReference(OrchestrationModelFactory.getOrchestrationPlanModel().getEntityName(fulfillmentMode), OrchestrationModelFactory.getOrchestrationPlanModel().getEntityNamespace(fulfillmentMode))));						
					}
				} catch (OrchestrationPlanGeneratorException x) {
					throw new RuntimeException(x.getMessage(), x);
				}
				
				((BaseNodeList)result).add(new OrderComponentElement(getOwnerDocument(), this,allItemsComponent));
				
				
				// Stage order follows the key set iteration of the supplied map, so the output
				// order is only as stable as that map's ordering.
				for(OrchestrationStageType stage : orchestrationResults.keySet()) {
					Map<OrderComponentSpec,Map<OrderComponent.Key, OrderComponent>> bucketsAtStage = orchestrationResults.get(stage);
					// Gathers a stage's components across all specs, so a component reached from
					// several specs is emitted once per stage, as judged by its equals and
					// hashCode. A component present in two stages still appears twice, and order
					// within a stage is HashSet order.
					Set<OrderComponent> holdersForStage = new HashSet<OrderComponent>();
					for(OrderComponentSpec fromBucket : bucketsAtStage.keySet()) {
						Map<OrderComponent.Key, OrderComponent> targetBuckets = bucketsAtStage.get(fromBucket);
						for(OrderComponent holder : targetBuckets.values()) {
							holdersForStage.add(holder);
						}
					}
					for(OrderComponent holder : holdersForStage) {
						((BaseNodeList)result).add(new OrderComponentElement(getOwnerDocument(), this, holder));
					}
				}
				((BaseNodeList)result).add(new OrderItemsElement(this,allItemsComponent.getOrderItems(),transformedOrderItems));
				((BaseNodeList)result).add(new OrderItemHierarchiesElement(this, orderItemHierarchyMap, physicalHierarchy));
		
				children = result;
			}
		}
		return result;
	}

}
