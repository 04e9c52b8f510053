package oracle.communications.ordermanagement.orchestration.transformation.model;

import com.oracle.xmlns.communications.ordermanagement.model.AbstractMappingRuleItemType;
import com.oracle.xmlns.communications.ordermanagement.model.ConversionType;
import com.oracle.xmlns.communications.ordermanagement.model.MappingRuleType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemParameterSpecRefType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemParameterSpecificationType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpec;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpecRef;
import com.oracle.xmlns.communications.ordermanagement.model.ProviderFunctionBindingType;
import com.oracle.xmlns.communications.ordermanagement.model.ProviderFunctionRefType;
import com.oracle.xmlns.communications.ordermanagement.model.RelationshipSpecRefType;
import com.oracle.xmlns.communications.ordermanagement.model.RelationshipSpecificationType;
import com.oracle.xmlns.communications.ordermanagement.model.ServiceDomainRefType;
import com.oracle.xmlns.communications.ordermanagement.model.TransformationSequenceRefType;
import com.oracle.xmlns.communications.ordermanagement.model.TransformationSequenceType;
import com.oracle.xmlns.communications.ordermanagement.model.TransformationStageType;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;

import oracle.communications.ordermanagement.orchestration.transformation.NoSuchEntityException;
import oracle.communications.ordermanagement.orchestration.transformation.OrderItem;
import oracle.communications.ordermanagement.orchestration.transformation.TransformationException;
import oracle.communications.ordermanagement.rule.XQueryExpressionRuleHelper;

/**
 * Interface for the configuration model. Consumers of this interface need not be aware
 * of the underlying implementation of the model.
 */
public interface OrderTransformationModel
{
	/**
	 * Shared empty result for lookups that find no mapping rules. It is immutable, so a caller
	 * that tries to add to it gets an UnsupportedOperationException; copy it first if a mutable
	 * collection is needed. Being a constant on the interface, every implementation can return
	 * this same instance without allocating.
	 */
	public static Collection<MappingRuleType> NO_RULES = Collections.emptySet();

	/**
	 * Get Sequence Maps for Provider Function Reference.
	 * 
	 * @param providerFunctionRef Provider function reference.
	 * @return An returns Collection of Sequence Maps for Provider Function Reference.
	 */
	Collection<ProviderFunctionBindingType.SequenceMap> getSequenceMaps(ProviderFunctionRefType providerFunctionRef) throws NoSuchEntityException;
	
	/**
     * Get Sequence Maps for Provider Function Reference.
     * 
	 * @param providerFunctionRef Provider function reference.
	 * @param orderItems The order items.
	 * @return An returns Collection of Sequence Maps for Provider Function Reference.
	 */
	Collection<ProviderFunctionBindingType.SequenceMap> getSequenceMaps(ProviderFunctionRefType providerFunctionRef, Collection<?extends
			OrderItem> orderItems) throws TransformationException;
	
	/**
	 * Checks to see if the Order Item belongs to the given Service Domain. Returns True if Order Item belongs to Service Domain
	 * 
	 * @param serviceDomainRef Service Domain to check.
	 * @param orderItem Order Item to check
	 * @return Returns True if Order Item is part of Service Domain.
	 */
	boolean isInDomain(ServiceDomainRefType serviceDomainRef, OrderItem orderItem) throws NoSuchEntityException;

	/**
	 * Get Transformation Sequence by Name.
	 * 
	 * @param sequenceRef The name of the sequence to lookup.
	 * @return An instance of Transformation Sequence Type for the supplied sequence name.
	 * @throws NoSuchEntityException if the specified sequence name is not found.
	 */
	TransformationSequenceType getTransformationSequence(TransformationSequenceRefType sequenceRef) throws NoSuchEntityException;
	
	/**
	 * Get All Transformation Sequences.
	 * 
	 * @return An immutable collection of all Transformation Sequences. This method will return an empty collection if there are no transformation sequences configured.
	 */
	Collection<TransformationSequenceType> getAllTransformationSequences();

	/**
	 * Get List of Stages for a Sequence.
	 * 
	 * @param sequenceRef The sequence reference to find the stages for.
	 * @return A set of Stages for the specified sequence. If there are no stages for the sequence an empty array will be returned.
	 * @throws NoSuchEntityException if the specified sequence name is not found.
	 */
	TransformationStageType[] getStagesForSequence(TransformationSequenceRefType sequenceRef) throws NoSuchEntityException;

	/**
	 * Get Mapping Rule by Name.
	 * 
	 * @param ruleName The name of the rule to lookup.
	 * @return The mapping rule for the specified name.
	 * @throws NoSuchEntityException If no matching rule is found.
	 */
    MappingRuleType getMappingRule(String ruleName) throws NoSuchEntityException;
    
    /**
	 * Get Mapping Rule by Name.
	 * 
	 * @param ruleName The name of the rule to lookup.
	 * @param namespace The namespace where the rule can be found
	 * @return The mapping rule for the specified name.
	 * @throws NoSuchEntityException If no matching rule is found.
	 */
    MappingRuleType getMappingRule(String ruleName, String namespace) throws NoSuchEntityException;

	/**
	 * Get All Mapping Rules.
	 * 
	 * @return An immutable collection of all Mapping Rules. This method will return an empty collection if there are no mapping rules configured.
	 */
	Collection<MappingRuleType> getAllMappingRules();

	/**
	 * Get Mapping Rules for given Provider Function Reference and Order Item.
	 * 
	 * @param providerFunctionRef The provider function reference.
	 * @param orderItem The order item to get the mapping rules for.
	 * @return An immutable collection of all Mapping Rules. This method will return an empty collection if there are no mapping rules.
	 */
	Collection<MappingRuleType> getMappingRules(ProviderFunctionRefType providerFunctionRef, OrderItem orderItem) throws TransformationException;

    /**
     * Get Mapping Rules for Context Selection for given Transformation Stage and Provider Function Reference.
     * 
	 * @param stage The transformation stage.
	 * @param providerFunctionRef The provider function reference.
	 * @return An immutable collection of all Mapping Rules. This method will return an empty collection if there are no mapping rules.
	 */
    Collection<MappingRuleType> getMappingRulesForContextSelection(TransformationStageType stage, ProviderFunctionRefType providerFunctionRef) throws TransformationException;
	
	/**
	 * Get Mapping Rules that belong to a specific Order Item
	 * 
	 * @param rules The complete list of rules to pick order item rules from.
	 * @param orderItem The orderItem to select rules for.
	 * @return An immutable collection of Mapping Rules belonging to the order item specification. This method will return an empty collection if there are no mapping rules.
	 */
	Collection<MappingRuleType> getMappingRules(Collection<MappingRuleType> rules, OrderItem orderItem) throws TransformationException;

	/**
	 * Get Mapping Rules that belong to a specific Transformation Stage.
	 * 
	 * @param rules The complete list of rules to pick transformation stage rules from.
	 * @param stage The transformation stage to select rules for.
	 * @return An immutable collection of Mapping Rules belonging to the transformation stage. This method will return an empty collection if there are no mapping rules.
	 */
	Collection<MappingRuleType> getMappingRules(Collection<MappingRuleType> rules, TransformationStageType stage) throws TransformationException;

	/**
	 * Get Order Item Parameter Specification.
	 * 
	 * @param specRef The spec ref to use in the lookup.
	 * @return The OrderItemParameterSpecificationType requested.
	 * @throws NoSuchEntityException
	 */
	OrderItemParameterSpecificationType getOrderItemParameterSpecification(OrderItemParameterSpecRefType specRef) throws NoSuchEntityException;
	
	/**
	 * Get All Order Item Parameter Specifications.
	 * 
	 * @return An immutable collection of all Order Item Parameter Specifications. This method will return an empty collection if there are no order item parameter specifications configured.
	 */
	Collection<OrderItemParameterSpecificationType> getAllOrderItemParameterSpecifications();

	/**
	 * Get Order Item Spec from Order Item Spec Ref.
	 * 
	 * @param specRef The spec ref to use in the lookup.
	 * @return The OrderItemSpec requested.
	 * @throws NoSuchEntityException
	 */
	OrderItemSpec getOrderItemSpec(OrderItemSpecRef specRef) throws NoSuchEntityException;
	
	/**
	 * Get Order Item Spec from Order Item Spec Id.
	 * 
	 * @param specName The spec Id to use in the lookup.
	 * @return The OrderItemSpec requested.
	 * @throws NoSuchEntityException
	 */
	OrderItemSpec getOrderItemSpec(String specName) throws NoSuchEntityException;
	
	/**
	 * Get All Order Item Specs.
	 * 
	 * @return An immutable collection of all Order Item Specs. This method will return an empty collection if there are no order item specs configured.
	 */
	Collection<OrderItemSpec> getAllOrderItemSpecs();
	
	/**
	 * Get Relationship Specification.
	 * 
	 * @param specRef The Relationship Specification ref to use in the lookup.
	 * @return The RelationshipSpecificationType requested.
	 * @throws NoSuchEntityException
	 */
	RelationshipSpecificationType getRelationshipSpecification(RelationshipSpecRefType specRef) throws NoSuchEntityException;

	/**
	 * Get Relationship Specification.
	 * 
	 * @param specId The Relationship id to use in the lookup.
	 * @return The RelationshipSpecificationType requested.
	 * @throws NoSuchEntityException
	 */    
	RelationshipSpecificationType getRelationshipSpecification(String specId) throws NoSuchEntityException;
	
	/**
	 * Get All Relationship Specifications.
	 * 
	 * @return An immutable collection of all Relationship Specifications. This method will return an empty collection if there are no relationship specifications configured.
	 */
	Collection<RelationshipSpecificationType> getAllRelationshipSpecifications();

	/**
	 * Get the specified special order item property value.
	 * 
     * @param property The type of property to get.
     * @param specRef The order item spec reference to use in.
	 * @return The value of the property defined in the order item spec.
     */
	String getSpecialOrderItemProperty(SpecialOrderItemProperty property, OrderItemSpecRef specRef) throws NoSuchEntityException;
	
	/**
     * Get the specified special order item property value.
     * 
     * @param property The type of property to get.
     * @param specName The name of the order item spec to lookup.
     * @return The value of the property defined in the order item spec.
     */
	String getSpecialOrderItemProperty(SpecialOrderItemProperty property, String specName) throws NoSuchEntityException;

    /**
     * Get special order item property value
     *
     * @param property The type of property to get.
     * @param orderItem The order item to use in the lookup.
     * @return The value of the property defined in the order item spec.
     */
    String getSpecialOrderItemPropertyValue(SpecialOrderItemProperty property, OrderItem orderItem) throws NoSuchEntityException;

	/**
     * Get Order Item Parameter Specification
     * 
     * @param specName The spec Id to use in the lookup.
     * @param parameterName The order item parameter relative name of the OISP to use in the lookup.
     * @return The order item parameter specification requested.
     */
	OrderItemParameterSpecificationType getOrderItemParameterSpecification(String specName, String parameterName) throws NoSuchEntityException;

	/**
	 * Get the metadata for the specified field.
	 * 
	 * @param orderItem The order item to use in the lookup.
	 * @param entityName The name of the entity to lookup the attribute for.
	 * @param attributeName The name of the attribute on the entity.
	 * @return The metadata of the attribute.
	 * @throws NoSuchEntityException No entity or attribute could be found with the specified name
	 */
	AttributeMetadata getAttributeMetadata(OrderItem orderItem, String entityName, String attributeName) throws NoSuchEntityException;
	
    /**
     * Get the metadata for the specified field.
     * 
     * @param entityName The name of the entity to lookup the attribute for.
     * @param attributeName The name of the attribute on the entity.
     * @return The metadata of the attribute.
     * @throws NoSuchEntityException No entity or attribute could be found with the specified name
     */
    AttributeMetadata getAttributeMetadata(String entityName, String attributeName) throws NoSuchEntityException;
	
    /**
     * Get all the attributes for the specified entity.
     * 
     * @param orderItem The order item to use in the lookup.
     * @param entityName The name of the entity to get all attributes for.
     * @return map of attribute metadata for the entity.
     * @throws NoSuchEntityException No entity could be found with the specified name
     */
    SortedMap<String, AttributeMetadata> getAttributeMetadata(OrderItem orderItem, String entityName) throws NoSuchEntityException;
    
    /**
     * Get all the attributes for the specified entity.
     * 
     * @param entityName The name of the entity to get all attributes for.
     * @return map of attribute metadata for the entity.
     * @throws NoSuchEntityException No entity could be found with the specified name
     */
    SortedMap<String, AttributeMetadata> getAttributeMetadata(String entityName) throws NoSuchEntityException;

	/** 
	 * Perform a lookup to get all units of measure conversions configured for this model.
	 *
	 * @return The configured unit of measure conversions.
	 */
	List<ConversionType> getUnitOfMeasureConversionTypes();

	/**
	 * Returns the helper this model uses to evaluate XQuery expressions in mapping rules. The
	 * interface sets no rule about whether an implementation shares one helper across calls or
	 * builds a new one.
	 */
	XQueryExpressionRuleHelper getXqueryExpressionRuleHelper();

    /**
     * Returns meta information for the item if it is recognized as MultiInstance object.
     * If it is not multi-instance or meta information could not be identified then <code>null</code> is returned.
     *
     * @param item order transformation model item to inspect.
     * @param orderItem the item for which we inspect instances.
     * @return {@link MultiInstanceDefinition} definition to be used with the item or <code>null</code>.
     */
	MultiInstanceDefinition getMultiInstanceDefinition(AbstractMappingRuleItemType item, OrderItem orderItem);

    /**
     * Checks for particular expected external fulfillment state.
     *
     * @param systemName external system name. If <code>null</code> is passed, then the default fulfillment system name is used.
     * @param functionName external fulfillment function name.
     * @param stateName the fulfillment state to check. If <code>null</code> passed along with positive <code>expectedValue</code> then true is returned.
     * @param expectedValue expected value for the state.
     * @param mappingFilter the mapping filter, if execution returns true or mapping filter is <code>null</code> then the comparison is done.
     * @return true if there is expected evaluation against provided arguments is done, otherwise false is returned.
     */
    boolean isExpectedExternalFulfillmentState(final String systemName,
                                               final String functionName,
                                               final String stateName,
                                               final String expectedValue,
                                               final String mappingFilter);

    /**
     * Checks for particular expected external fulfillment state.
     *
     * @param systemName external system name. If <code>null</code> is passed, then the default fulfillment system name is used.
     * @param functionName external fulfillment function name.
     * @param stateName the fulfillment state to check. If <code>null</code> passed along with positive <code>expectedValue</code> then true is returned.
     * @param expectedValue expected value for the state.
     * @return true if there is expected evaluation against provided arguments is done, otherwise false is returned.
     */
    boolean hasExpectedExternalFulfillmentStateFilter(final String systemName,
                                                        final String functionName,
                                                        final String stateName,
                                                        final String expectedValue);
	 //
	 // simple descriptor interfaces
	 //

	 /**
	  * Defines multi-instance object descriptor interface.
	  */
	 interface MultiInstanceDefinition {
		 /**
		  * @return The descriptive multi-instance path to the instance to be managed.
		  */
		 String getInstancePath();

		 /**
		  * @return The descriptive multi-instance path to the instance key field.
		  */
		 String getInstanceKeyPath();
	 }

	 /**
	  * Used to get Special Order Item spec values.
	  */
	 enum SpecialOrderItemProperty
	 {
		 /**
		  * Each constant selects one special property that getSpecialOrderItemProperty reads from
		  * an order item spec. Callers may switch on these values, so removing or renaming one
		  * breaks every such switch, and persisted ordinal positions would shift if constants were
		  * reordered.
		  */
		 LINE_ID, RECOGNITION, ACTION, NAME, DYNAMIC, FULFILLMENT_PATTERN_MAPPING, REQUESTED_DELIVERY_DATE
	 }
}
