/*
 * Extends the order item condition with checks against a transformed order item: a set of order
 * component keys and a set of relationship names whose presence or absence, per isExist, is
 * required. The fields are package-visible and set once.
 */
package oracle.communications.ordermanagement.orchestration.composition;

import com.oracle.xmlns.communications.ordermanagement.model.OrderComponentSpec;
import com.oracle.xmlns.communications.ordermanagement.model.OrderComponentSpecRef;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import oracle.communications.ordermanagement.util.evaluator.ConditionEvaluator;
import oracle.communications.ordermanagement.xmlmetadata.EntityKey;

public class TransformedOrderItemCompositionConditionEvaluator extends OrderItemCompositionConditionEvaluator {

	final EntityKey transformedOrderItemSpecKey;
    final Set<EntityKey> components;
    final Set<QName> relationShips;
    final boolean isExist;

	public TransformedOrderItemCompositionConditionEvaluator(ConditionEvaluator<FulfillmentState> conditionEvaluator,
			Map<String, String> expectedPropertyValues,EntityKey transformedOrderItemKey,Set<EntityKey> components,Set<QName> relationShips,boolean isExist) {
		super(conditionEvaluator, expectedPropertyValues);
		this.transformedOrderItemSpecKey=transformedOrderItemKey;
		this.components = components;
		this.relationShips=relationShips;
		this.isExist=isExist;
	}

	public EntityKey getTransformedOrderItemSpecKey(){
		return this.transformedOrderItemSpecKey;
	}
	
	
	public boolean isComponentFound(List<OrderComponentSpecRef> componentSpecRefs){
		
		// An empty component set accepts any list, including an empty one.
		if(this.components.isEmpty()) 
		return true;
		
		for(OrderComponentSpecRef spec:componentSpecRefs){
			// Builds a key from each reference's name and namespace plus the component spec type,
			// so it can be looked up in the stored set.
			EntityKey key=new EntityKey(spec.getName(), spec.getNamespace(),OrderComponentSpec.type);
			if(this.components.contains(key)){
				return true;
			}
		}
		
        return false;
	}

	public boolean isRelationShipFound(Set<QName> relationshipNames) {
		boolean foundRelationShip = false;
		for(QName relationShipsName : relationshipNames){
			foundRelationShip=this.relationShips.contains(relationShipsName);
			if(foundRelationShip)break;
		}
		
		// With isExist true the result is whether any given name is in the set; with it false the
		// result is that none is, so an empty name set passes only when isExist is false.
		return this.isExist==foundRelationShip;
	}
	
}
