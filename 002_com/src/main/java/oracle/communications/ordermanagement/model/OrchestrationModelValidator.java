/*
 * Validates a set of orchestration models together by copying every top-level element of each
 * model into one bundled model, running constraint evaluation on that bundle, and storing a
 * metadata fault event for each constraint event it reports. Each copy is tagged in the bundled
 * document's shared properties map with the model it came from. When a fault is reported, the code
 * walks up from the faulty node to a stopping ancestor and reads that tag to find the source
 * model, which supplies the cartridge name and version. The copy helpers share one pattern: add a
 * new child of the same kind, copy the content into it, then record where it came from.
 */
package oracle.communications.ordermanagement.model;

import com.metasolv.oms.orderModel.x2002.x06.x25.I18NDescriptionType;
import com.oracle.xmlns.communications.ordermanagement.model.DecompositionRuleType;
import com.oracle.xmlns.communications.ordermanagement.model.DomainBindingType;
import com.oracle.xmlns.communications.ordermanagement.model.EntityReferenceType;
import com.oracle.xmlns.communications.ordermanagement.model.FulfillmentModeType;
import com.oracle.xmlns.communications.ordermanagement.model.FulfillmentStateType;
import com.oracle.xmlns.communications.ordermanagement.model.MappingRuleType;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationDependencyType;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationModelDocument;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationModelType;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationSequenceType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderComponentSpec;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemParameterBindingType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemParameterSpecificationType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpec;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemStateCompositionRuleType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderStateCompositionRuleType;
import com.oracle.xmlns.communications.ordermanagement.model.PointOfNoReturnType;
import com.oracle.xmlns.communications.ordermanagement.model.ProductSpec;
import com.oracle.xmlns.communications.ordermanagement.model.ProviderFunctionBindingType;
import com.oracle.xmlns.communications.ordermanagement.model.ProviderFunctionType;
import com.oracle.xmlns.communications.ordermanagement.model.RelationshipSpecificationType;
import com.oracle.xmlns.communications.ordermanagement.model.ServiceDomainType;
import com.oracle.xmlns.communications.ordermanagement.model.StateMapType;
import com.oracle.xmlns.communications.ordermanagement.model.TransformationSequenceType;
import com.oracle.xmlns.communications.ordermanagement.model.TransformedOrderItemStateCompositionRuleType;
import com.oracle.xmlns.communications.ordermanagement.model.UnitOfMeasureConversionType;

import java.util.Collection;

import oracle.communications.ordermanagement.validation.ConstraintBehaviorEvent;
import oracle.communications.ordermanagement.validation.EventManagement;
import oracle.communications.ordermanagement.validation.EventManagementFactory;
import oracle.communications.ordermanagement.validation.MetaDataFaultEvent;
import oracle.communications.ordermanagement.validation.ModelBehaviorEvaluator;
import oracle.communications.ordermanagement.validation.ModelValidator;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlDocumentProperties;
import org.apache.xmlbeans.XmlObject;
import org.w3.x2001.xInclude.IncludeType;

/**
 * Binds the generic validator to the orchestration model type and overrides its two hooks,
 * buildAllMetadataModel and getAncestorElement, with the private helpers below.
 */
public class OrchestrationModelValidator extends ModelValidator<OrchestrationModelType>{

	/**
	 * Object used to write log message
	 */
	private static final Log log = LogFactory.getLog(OrchestrationModelValidator.class);

	/**
	 * Returns the root element of a new document that holds copies of all children of every given
	 * model. An empty collection gives an empty model, and a null collection throws when the loop
	 * starts. Each copy's document-properties entry maps the copy to its source model, and fault
	 * reporting depends on those entries.
	 */
	private OrchestrationModelType buildAllOrchestrationMetadataModel(Collection<OrchestrationModelType> orchModels){
		
		// Create document to hold all elements from all orchestration models
        OrchestrationModelDocument orchModelDoc = OrchestrationModelDocument.Factory.newInstance();

        // Add an orchestration model to the document.
        OrchestrationModelType solutionModel = orchModelDoc.addNewOrchestrationModel();
                
        // copy the elements of every orchestration model into the solution orchestration model
        for (OrchestrationModelType orchModel:orchModels) {
        	    // Copies of each kind are appended after the ones already added, so with models M1
        	    // then M2, M1's product specs come before M2's in the bundle.
        	    addProductSpec(solutionModel, orchModel);
        	    addOrderItemSpec(solutionModel, orchModel);
        		addOrchestrationSequence(solutionModel, orchModel);
        		addOrderComponentSpec(solutionModel, orchModel);
        		addDecompositioRule(solutionModel, orchModel);
        		addOrchestrationDependency(solutionModel, orchModel);
        		addFulfillmentMode(solutionModel, orchModel);
        		addFulfillmentState(solutionModel, orchModel);
        		addFulfillmentStateMap(solutionModel, orchModel);
        		addOrderItemFulfillmentStateCompositionRule(solutionModel, orchModel);
        		addOrderFulfillmentStateCompositionRule(solutionModel, orchModel);
        		addTransformedOrderItemFulfillmentStateCompositionRule(solutionModel, orchModel);
        		addPointOfNoReturn(solutionModel, orchModel);
        		addServiceDomain(solutionModel, orchModel);
        		addDomainBinding(solutionModel, orchModel);
        		addProviderFunction(solutionModel, orchModel);
        		addProviderFunctionBinding(solutionModel, orchModel);
        		addTransformationSequence(solutionModel, orchModel);
        		addOrderItemParameterSpecification(solutionModel, orchModel);
        		addMappingRule(solutionModel, orchModel);
        		addRelationshipSpecification(solutionModel, orchModel);
        		addOrderItemParameterBinding(solutionModel, orchModel);
        		addUnitOfMeasureConversion(solutionModel, orchModel);
        		
        		// Descriptions and includes have no helper method and are copied inline with the
        		// same origin tag. Their parent is the model itself, so the ancestor search stops
        		// at the copy and finds this tag.
        		for(I18NDescriptionType os:orchModel.getDescriptionArray()){
        			I18NDescriptionType newType = solutionModel.addNewDescription();
        			newType.set(os);
            		// XmlBeans keeps one properties map per document, so every tag lands in the
            		// bundled document's map, keyed by the copied element object.
            		newType.documentProperties().put(newType, orchModel);
             }
        		for(IncludeType os:orchModel.getIncludeArray()){
        			IncludeType newType = solutionModel.addNewInclude();
        			newType.set(os);
            		newType.documentProperties().put(newType, orchModel);
             }
            
        }

        
        // The returned value is the model element, not the document, but its documentProperties()
        // still reaches the shared map holding all origin tags.
        return solutionModel;
		
	}
	
	/**
	 * Builds the bundle, evaluates its constraints, and stores fault events only when the
	 * evaluation returns false.
	 */
	private void validateOrchestrationModels(Collection<OrchestrationModelType> orchModels){
		
		try{
	        // Build an evaluator for the orchestration model type system
			ModelBehaviorEvaluator behaviorEvaluator = new ModelBehaviorEvaluator(OrchestrationModelType.type.getTypeSystem());
		
			// Get synthetic bundled model
			OrchestrationModelType allOrchestrationModels = buildAllOrchestrationMetadataModel(orchModels);
			
			// A false result from the evaluator means at least one constraint failed, so the flag
			// is the negation.
			boolean modelHasConstraintErrors = ! behaviorEvaluator.evaluateBehavior(allOrchestrationModels, false, true);
			if(modelHasConstraintErrors){
			
				generateMetaDataFaultEvents(behaviorEvaluator);
	        }
		 }
		 catch(Exception e)
		 {
            // Any exception from building, evaluating or storing is logged and not rethrown.
            // Events stored before the failure stay stored.
            log.error( "Failed to load constraint rule", e);
         }
	}
	
	/**
	 * Turns each evaluator event into a MetaDataFaultEvent, filling in entity and cartridge
	 * details when the event's source is an XML node. A non-XML source leaves all four details
	 * null.
	 */
	private void generateMetaDataFaultEvents(ModelBehaviorEvaluator behaviorEvaluator) {
		
		EventManagement evService = EventManagementFactory.getInstance();
		for(ConstraintBehaviorEvent event :behaviorEvaluator.getEvents()){
			// Messages are joined with no separator and one line separator follows them, so the
			// messages "A" and "B" give "AB" plus a newline.
			StringBuilder builder = new StringBuilder();
			for(String message : event.getMessages()){
				builder.append(message);
			}
			builder.append(SystemUtils.LINE_SEPARATOR);
			Object source = event.getSource();
			String cartridgeName = null;
			String cartridgeVersion = null;
			String entityType = null;
			String entityName = null;
			// Only XML sources can be traced to a model. For any other source, the name, type and
			// cartridge fields stay null.
			if(source instanceof XmlObject){
				// Entity references report their name attribute. Any other node reports its
				// element tag name.
				if(source instanceof EntityReferenceType) {
					entityName = ((EntityReferenceType)source).getName();
				} else {
					entityName = ((XmlObject) source).getDomNode().getNodeName();
				}
				// The entity type is the short Java name of the node's schema type.
				entityType = ((XmlObject) source).schemaType().getShortJavaName() ;	
				XmlObject ancestor = getAncestorOrchestrationElement((XmlObject)source);
				// Resolve the originating model of the ancestor; copied elements map to it in their document properties
				if(ancestor != null && ancestor.documentProperties() != null){
					
					// The bundled root counts as its own origin. Any other ancestor is looked up
					// in the shared map, which gives the source model for a tagged copy and null
					// otherwise.
					Object ref = 
						ancestor instanceof OrchestrationModelType 
						? ancestor 
						:ancestor.documentProperties().get(ancestor);
					if(ref != null){
						// The cartridge keys are built from the origin's namespace URI, so a model
						// in namespace "urn:x" is read under "urn:x:CARTRIDGE_NAME" and
						// "urn:x:CARTRIDGE_VERSION". They are read from that model's own document
						// properties, not from the bundle's.
						String ns = ((XmlObject)ref).getDomNode().getNamespaceURI();
						XmlDocumentProperties docProperty = ((XmlObject)ref).documentProperties();
						
						if(docProperty != null){
							// Each key is read twice, once for the null test and once for the
							// value. A missing key leaves the field null instead of the string
							// "null".
							cartridgeName = docProperty.get(ns + ":CARTRIDGE_NAME") ==null?null:
								docProperty.get(ns + ":CARTRIDGE_NAME").toString();
							
							cartridgeVersion = docProperty.get(ns + ":CARTRIDGE_VERSION") ==null?null:
								docProperty.get(ns + ":CARTRIDGE_VERSION").toString();
						}
					}

				}
				
				
				
			}
			// Severity is passed as its string form, next to the joined message and whichever
			// details were found.
			MetaDataFaultEvent mevent = MetaDataFaultEvent.create(event, event.getSeverity().toString(),builder.toString(),cartridgeName, cartridgeVersion, entityName, entityType);
			// One event is stored for each evaluator event, in the evaluator's order.
			evService.store(mevent);
		}
		
	}
	
	
    /**
     * Walks up the tree until it reaches one of the listed element kinds, an orchestration
     * model, or a direct child of an orchestration model. Those act as stopping points for origin
     * lookup. An element under any other top-level kind, such as a service domain, stops at that
     * top-level element, whose tag then gives the originating model.
     */
    private XmlObject getAncestorOrchestrationElement(XmlObject source){
    	    	
    	// These kinds stop the search at themselves wherever they sit, so a tag is found only if
    	// the element itself is a tagged top-level copy.
    	if(source instanceof ProductSpec) return source;
    	if(source instanceof OrderComponentSpec) return source;
    	if(source instanceof OrderItemSpec) return source;
    	if(source instanceof DecompositionRuleType) return source;
    	if(source instanceof OrchestrationSequenceType) return source;
    	if(source instanceof OrchestrationDependencyType) return source;
    	if(source instanceof FulfillmentModeType) return source;
    	if(source instanceof OrchestrationModelType) return source;
    	
		// Each step moves one level up toward the root, so the recursion ends once it reaches a
		// listed type or a top-level element.
		XmlCursor cur = source.newCursor();
		// The cursor moves to the enclosing element, and the object under it becomes the next
		// candidate.
		cur.toParent();
		XmlObject parent = cur.getObject();
		// When the parent is a model, the child itself is returned, because top-level copies are
		// the elements that carry origin tags.
		if(parent instanceof OrchestrationModelType) return source;
		// Otherwise the climb continues one level higher, re-checking the listed kinds at each
		// step.
		return getAncestorOrchestrationElement(parent);    	
    }


	/**
	 * Supplies the bundled model to the base class using the same copy-and-tag logic as
	 * validateOrchestrationModels.
	 */
	@Override
	protected OrchestrationModelType buildAllMetadataModel(
			Collection<OrchestrationModelType> models) {
		return buildAllOrchestrationMetadataModel(models);
	}

	/**
	 * Lets the base class use the same ancestor rules for origin lookup. A tagged copy in the
	 * bundled model gives the model it came from, whose properties hold the cartridge keys.
	 */
	@Override
	protected XmlObject getAncestorElement(XmlObject source) {
		// For a node inside a copied decomposition rule, the ancestor is that copy and the map
		// returns the model it came from.
		XmlObject ancestor = getAncestorOrchestrationElement(source);
		Object ref = ancestor.documentProperties().get(ancestor);
		// An untagged ancestor, such as the bundled root, yields null from the map and is returned
		// as it is.
		return ref instanceof XmlObject ? (XmlObject) ref : ancestor;
	}

	/**
	 * Unit-of-measure conversions are direct children of the model, so faults inside them resolve
	 * to this tag through the parent check.
	 */
	private void addUnitOfMeasureConversion(OrchestrationModelType solutionModel, OrchestrationModelType orchModel) {
		for(UnitOfMeasureConversionType os:orchModel.getUnitOfMeasureConversionArray()){
			UnitOfMeasureConversionType newType = solutionModel.addNewUnitOfMeasureConversion();
			newType.set(os);
    		newType.documentProperties().put(newType, orchModel);
     }
	}

	/**
	 * Follows the shared pattern: add an empty child, copy the source content into it with set,
	 * then tag it with its source model.
	 */
	private void addOrderItemParameterBinding(OrchestrationModelType solutionModel, OrchestrationModelType orchModel) {
		for(OrderItemParameterBindingType os:orchModel.getOrderItemParameterBindingArray()){
			OrderItemParameterBindingType newType = solutionModel.addNewOrderItemParameterBinding();
			newType.set(os);
    		newType.documentProperties().put(newType, orchModel);
     }
	}

	private void addRelationshipSpecification(OrchestrationModelType solutionModel,
			OrchestrationModelType orchModel) {
		for(RelationshipSpecificationType os:orchModel.getRelationshipSpecificationArray()){
			RelationshipSpecificationType newType = solutionModel.addNewRelationshipSpecification();
			newType.set(os);
    		newType.documentProperties().put(newType, orchModel);
     }
	}

	/**
	 * Mapping rules are not in the ancestor list and are found through the direct-child rule.
	 */
	private void addMappingRule(OrchestrationModelType solutionModel, OrchestrationModelType orchModel) {
		for(MappingRuleType os:orchModel.getMappingRuleArray()){
			MappingRuleType newType = solutionModel.addNewMappingRule();
			newType.set(os);
    		newType.documentProperties().put(newType, orchModel);
     }
	}

	private void addOrderItemParameterSpecification(OrchestrationModelType solutionModel,
			OrchestrationModelType orchModel) {
		for(OrderItemParameterSpecificationType os:orchModel.getOrderItemParameterSpecificationArray()){
			OrderItemParameterSpecificationType newType = solutionModel.addNewOrderItemParameterSpecification();
			newType.set(os);
    		newType.documentProperties().put(newType, orchModel);
     }
	}

	/**
	 * Transformation sequences are tagged per copy, so two models that each define one keep
	 * separate origins.
	 */
	private void addTransformationSequence(OrchestrationModelType solutionModel, OrchestrationModelType orchModel) {
		for(TransformationSequenceType ts:orchModel.getTransformationSequenceArray()){
			TransformationSequenceType newType = solutionModel.addNewTransformationSequence();
			newType.set(ts);
    		newType.documentProperties().put(newType, orchModel);
     }
	}

	private void addProviderFunctionBinding(OrchestrationModelType solutionModel, OrchestrationModelType orchModel) {
		for(ProviderFunctionBindingType pfb:orchModel.getProviderFunctionBindingArray()){
			ProviderFunctionBindingType newType = solutionModel.addNewProviderFunctionBinding();
			newType.set(pfb);
    		newType.documentProperties().put(newType, orchModel);
     }
	}

	private void addProviderFunction(OrchestrationModelType solutionModel, OrchestrationModelType orchModel) {
		for(ProviderFunctionType pf:orchModel.getProviderFunctionArray()){
			ProviderFunctionType newType = solutionModel.addNewProviderFunction();
			newType.set(pf);
    		newType.documentProperties().put(newType, orchModel);
     }
	}

	/**
	 * Domain bindings resolve their origin the same way as service domains, as direct children of
	 * the model.
	 */
	private void addDomainBinding(OrchestrationModelType solutionModel, OrchestrationModelType orchModel) {
		for(DomainBindingType db:orchModel.getDomainBindingArray()){
			DomainBindingType newType = solutionModel.addNewDomainBinding();
			newType.set(db);
    		newType.documentProperties().put(newType, orchModel);
     }
	}

	/**
	 * Service domains are top-level elements, so a fault inside one stops at this copy and this
	 * tag is what it resolves to.
	 */
	private void addServiceDomain(OrchestrationModelType solutionModel, OrchestrationModelType orchModel) {
		for(ServiceDomainType sd:orchModel.getServiceDomainArray()){
			ServiceDomainType newType = solutionModel.addNewServiceDomain();
			newType.set(sd);
    		newType.documentProperties().put(newType, orchModel);
     }
	}

	/**
	 * Points of no return use the direct-child rule, so a fault anywhere below one reports this
	 * copy's source model.
	 */
	private void addPointOfNoReturn(OrchestrationModelType solutionModel, OrchestrationModelType orchModel) {
		for(PointOfNoReturnType ponr:orchModel.getPointOfNoReturnArray()){
			PointOfNoReturnType newType = solutionModel.addNewPointOfNoReturn();
			newType.set(ponr);
    		newType.documentProperties().put(newType, orchModel);
     }
	}

	private void addTransformedOrderItemFulfillmentStateCompositionRule(OrchestrationModelType solutionModel, OrchestrationModelType orchModel) {
		for(TransformedOrderItemStateCompositionRuleType toicRule:orchModel.getTransformedOrderItemFulfillmentStateCompositionRuleArray()){
			TransformedOrderItemStateCompositionRuleType newType = solutionModel.addNewTransformedOrderItemFulfillmentStateCompositionRule();
			newType.set(toicRule);
    		newType.documentProperties().put(newType, orchModel);
     }
	}

	private void addOrderFulfillmentStateCompositionRule(OrchestrationModelType solutionModel, OrchestrationModelType orchModel) {
		for(OrderStateCompositionRuleType ocRule:orchModel.getOrderFulfillmentStateCompositionRuleArray()){
			OrderStateCompositionRuleType newType = solutionModel.addNewOrderFulfillmentStateCompositionRule();
			newType.set(ocRule);
    		newType.documentProperties().put(newType, orchModel);
     }
	}

	private void addOrderItemFulfillmentStateCompositionRule(OrchestrationModelType solutionModel, OrchestrationModelType orchModel) {
		for(OrderItemStateCompositionRuleType oicRule:orchModel.getOrderItemFulfillmentStateCompositionRuleArray()){
			OrderItemStateCompositionRuleType newType = solutionModel.addNewOrderItemFulfillmentStateCompositionRule();
			newType.set(oicRule);
    		newType.documentProperties().put(newType, orchModel);
     }
	}

	/**
	 * State maps are copied whole, so every nested entry shares the origin tag of its enclosing
	 * map.
	 */
	private void addFulfillmentStateMap(OrchestrationModelType solutionModel, OrchestrationModelType orchModel) {
		for(StateMapType fsm:orchModel.getFulfillmentStateMapArray()){
			StateMapType newType = solutionModel.addNewFulfillmentStateMap();
			newType.set(fsm);
    		newType.documentProperties().put(newType, orchModel);
     }
	}

	private void addFulfillmentState(OrchestrationModelType solutionModel, OrchestrationModelType orchModel) {
		for(FulfillmentStateType fs:orchModel.getFulfillmentStateArray()){
			FulfillmentStateType newType = solutionModel.addNewFulfillmentState();
			newType.set(fs);
    		newType.documentProperties().put(newType, orchModel);
     }
	}

	/**
	 * Fulfillment modes are a listed kind, so the search stops at a mode directly, even one nested
	 * deeper.
	 */
	private void addFulfillmentMode(OrchestrationModelType solutionModel, OrchestrationModelType orchModel) {
		for(FulfillmentModeType os:orchModel.getFulfillmentModeArray()){
			FulfillmentModeType newType = solutionModel.addNewFulfillmentMode();
			newType.set(os);
    		newType.documentProperties().put(newType, orchModel);
     }
	}

	private void addOrchestrationDependency(OrchestrationModelType solutionModel, OrchestrationModelType orchModel) {
		for(OrchestrationDependencyType os:orchModel.getOrchestrationDependencyArray()){
			OrchestrationDependencyType newType = solutionModel.addNewOrchestrationDependency();
			newType.set(os);
    		newType.documentProperties().put(newType, orchModel);
     }
	}

	/**
	 * Decomposition rules are also a listed kind, and their tag here is what getAncestorElement
	 * returns for faults inside them.
	 */
	private void addDecompositioRule(OrchestrationModelType solutionModel, OrchestrationModelType orchModel) {
		for(DecompositionRuleType os:orchModel.getDecompositionRuleArray()){
			DecompositionRuleType newType = solutionModel.addNewDecompositionRule();
			newType.set(os);
    		newType.documentProperties().put(newType, orchModel);
     }
	}

	/**
	 * Orchestration sequences are a listed kind, and each copy maps back to the model given on
	 * this call.
	 */
	private void addOrchestrationSequence(OrchestrationModelType solutionModel, OrchestrationModelType orchModel) {
		for(OrchestrationSequenceType os:orchModel.getOrchestrationSequenceArray()){
			OrchestrationSequenceType newOrchSeq = solutionModel.addNewOrchestrationSequence();
        			newOrchSeq.set(os);
        			newOrchSeq.documentProperties().put(newOrchSeq, orchModel);
         }
	}

	/**
	 * Order item specs stop the ancestor search at themselves, so this tag identifies their
	 * cartridge.
	 */
	private void addOrderItemSpec(OrchestrationModelType solutionModel, OrchestrationModelType orchModel) {
		for(OrderItemSpec oi:orchModel.getOrderItemSpecArray()){
			 OrderItemSpec newOrderItemSpec = solutionModel.addNewOrderItemSpec();
			 newOrderItemSpec.set(oi);
			 newOrderItemSpec.documentProperties().put(newOrderItemSpec,orchModel);
			 
	        }
	}

	/**
	 * Order component specs follow the same listed-kind rule as order item specs.
	 */
	private void addOrderComponentSpec(OrchestrationModelType solutionModel, OrchestrationModelType orchModel) {
		for(OrderComponentSpec o:orchModel.getOrderComponentSpecArray()){
				OrderComponentSpec newOrderComponentSpec = solutionModel.addNewOrderComponentSpec();
				newOrderComponentSpec.set(o);
				newOrderComponentSpec.documentProperties().put(newOrderComponentSpec,orchModel);
	        }
	}

	/**
	 * Product specs are copied first for each model, and each copy keys its own entry in the
	 * shared map.
	 */
	private void addProductSpec(OrchestrationModelType solutionModel, OrchestrationModelType orchModel) {
		for (ProductSpec p:orchModel.getProductSpecArray()) {
	        	ProductSpec newProdSpec = solutionModel.addNewProductSpec();
	        	newProdSpec.set(p);
	        	newProdSpec.documentProperties().put(newProdSpec,orchModel);
	        }
	}

}
