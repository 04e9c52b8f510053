package oracle.communications.ordermanagement.orchestration.generation;

import com.oracle.xmlns.communications.ordermanagement.model.FulfillmentModeType;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationSequenceType;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationStageType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderComponentSpec;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemHierarchyType;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import oracle.communications.ordermanagement.orchestration.generation.OrderComponent.Key;
import oracle.communications.ordermanagement.orchestration.generation.dom.OrchDocument;
import oracle.communications.ordermanagement.orchestration.generation.dom.OrchPlanElement;

import org.w3c.dom.Element;

public class OrchestrationPlanSerializer {


	/**
	 * Each call creates a new document, so elements returned by separate calls never share an
	 * owner document.
	 */
	public Element toDom(OrchestrationSequenceType decompSequence, 
	                    OrderComponent allOrderItems,
			                TransformedOrderItems transformedOrderItems,
	                    Map<OrchestrationStageType, Map<OrderComponentSpec, Map<Key, OrderComponent>>> orchestrationResults,
	                    Map<OrderItemHierarchyType, Collection<OrderItem>> orderItemHierarchyMap,
	                    String physicalHierarchy, FulfillmentModeType fulfillmentMode)
	{
		final OrchDocument orchDoc = new OrchDocument();
		
		Element decompElement = new OrchPlanElement("orchestrationPlan", orchDoc, decompSequence,
		                        allOrderItems, asOrderItemCollection(transformedOrderItems), orchestrationResults, orderItemHierarchyMap, physicalHierarchy, fulfillmentMode);
		// Makes the returned root the document element of orchDoc rather than a detached node.
		orchDoc.setDocumentElement(decompElement);
		
		return decompElement;
	}


  private static Collection<OrderItem> asOrderItemCollection(TransformedOrderItems transformedItems)
  {
    Collection<OrderItem> coll;
    // A missing TransformedOrderItems yields an immutable empty list, never null.
    if (transformedItems != null)
    {
      coll = transformedItems.asOpgItems();
    }
    else
    {
      coll = Collections.emptyList();
    }
    return coll;
  }

}
