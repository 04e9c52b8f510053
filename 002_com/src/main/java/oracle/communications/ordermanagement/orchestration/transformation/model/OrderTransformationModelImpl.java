/*
 * Indexes one or more orchestration model documents into maps keyed by EntityKey. The
 * transformation code then looks up relationships, mapping rules, order item specs, parameter
 * specs, provider function sequence maps, transformation sequences, service domain membership,
 * attribute metadata and unit-of-measure conversions here. The constructor loads every model first
 * and only then builds the mapping rule filter, the multi-instance helper and the fulfillment
 * state filter index, since each reads the filled maps. Each transformation sequence is also
 * stored as a stage array ordered by walking its transitions from a root stage, with cycles
 * rejected. Most lookups throw NoSuchEntityException for unknown keys, while a few return null or
 * an empty collection; this class writes its maps only during construction.
 */
package oracle.communications.ordermanagement.orchestration.transformation.model;

import com.oracle.xmlns.communications.ordermanagement.model.AbstractMappingRuleItemType;
import com.oracle.xmlns.communications.ordermanagement.model.ConversionType;
import com.oracle.xmlns.communications.ordermanagement.model.DomainBindingType;
import com.oracle.xmlns.communications.ordermanagement.model.DomainBindingType.DomainMap;
import com.oracle.xmlns.communications.ordermanagement.model.EntityReferenceType;
import com.oracle.xmlns.communications.ordermanagement.model.EntityType;
import com.oracle.xmlns.communications.ordermanagement.model.ExternalFulfillmentStateRef;
import com.oracle.xmlns.communications.ordermanagement.model.FulfillmentStateFilterType;
import com.oracle.xmlns.communications.ordermanagement.model.LocalOrderItemPropertyRef;
import com.oracle.xmlns.communications.ordermanagement.model.MappingRuleType;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationModelType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemParameterSpecRefType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemParameterSpecificationType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpec;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpecRef;
import com.oracle.xmlns.communications.ordermanagement.model.ProviderFunctionBindingType;
import com.oracle.xmlns.communications.ordermanagement.model.ProviderFunctionBindingType.SequenceMap;
import com.oracle.xmlns.communications.ordermanagement.model.ProviderFunctionRefType;
import com.oracle.xmlns.communications.ordermanagement.model.RelationshipSpecRefType;
import com.oracle.xmlns.communications.ordermanagement.model.RelationshipSpecificationType;
import com.oracle.xmlns.communications.ordermanagement.model.ServiceDomainRefType;
import com.oracle.xmlns.communications.ordermanagement.model.TransformationSequenceRefType;
import com.oracle.xmlns.communications.ordermanagement.model.TransformationSequenceType;
import com.oracle.xmlns.communications.ordermanagement.model.TransformationStageRefType;
import com.oracle.xmlns.communications.ordermanagement.model.TransformationStageTransitionType;
import com.oracle.xmlns.communications.ordermanagement.model.TransformationStageType;
import com.oracle.xmlns.communications.ordermanagement.model.UnitOfMeasureConversionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeSet;

import oracle.communications.ordermanagement.datadictionary.ComplexTypeManager;
import oracle.communications.ordermanagement.datadictionary.ComplexTypeResolver;
import oracle.communications.ordermanagement.orchestration.transformation.NoSuchEntityException;
import oracle.communications.ordermanagement.orchestration.transformation.OrderItem;
import oracle.communications.ordermanagement.orchestration.transformation.OrderItemProperty;
import oracle.communications.ordermanagement.orchestration.transformation.TransformationException;
import oracle.communications.ordermanagement.orchestration.transformation.XQueryFunctions;
import oracle.communications.ordermanagement.rule.XQueryExpressionRuleHelper;

import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An object model of the portions of the Orchestration metadata that
 * are relevant to the order transformation process.
 *
 */
public class OrderTransformationModelImpl implements OrderTransformationModel
{
    private static final Log LOG = LogFactory.getLog(OrderTransformationModelImpl.class);

    /**
     * Each of these maps is shared by all models passed to the constructor, so a key seen in two
     * models counts as a duplicate just like one repeated inside a single model.
     */
    private final Map<EntityKey, RelationshipSpecificationType> relationships = new HashMap<EntityKey, RelationshipSpecificationType>();
    private final Map<EntityKey, MappingRuleType> mappingRules = new HashMap<EntityKey, MappingRuleType>();
    private final Map<EntityKey, OrderItemSpec> orderItemSpecs = new HashMap<EntityKey, OrderItemSpec>();
    private final Map<EntityKey, OrderItemParameterSpecificationType> orderItemParameterSpecs = new HashMap<EntityKey, OrderItemParameterSpecificationType>();
    /**
     * Provider function key to its sequence maps; each set is a TreeSet ordered by service domain
     * reference and then sequence reference, see addSequenceMap.
     */
    private final Map<EntityKey, Set<SequenceMap>> sequenceMaps = new HashMap<EntityKey, Set<SequenceMap>>();
    private final Map<EntityKey, TransformationSequenceType> transformationSequences = new HashMap<EntityKey, TransformationSequenceType>();
    /**
     * Keyed by MultiKey(order item spec key, SpecialOrderItemProperty), holding the name of the
     * order item property that plays that role; unset or empty references have no entry.
     */
    private final Map<MultiKey, String> specialProperties = new HashMap<MultiKey, String>();
    /**
     * Sequence key to its stages in execution order as computed by loadTransformationSequence; a
     * sequence with no transitions and other than exactly one stage gets no entry.
     */
    private final Map<EntityKey, TransformationStageType[]> stagesBySequence = new HashMap<EntityKey, TransformationStageType[]>();
    /**
     * Read with either a parameter spec name or "orderItemSpecName/property" as key (see
     * MetaDataHelper); each value maps an attribute path to its metadata and is filled by
     * AttributeMetadataLoader.
     */
    private final Map<String, SortedMap<String, AttributeMetadata>> attributeMetadataByPropertyOrParameter = new HashMap<String, SortedMap<String, AttributeMetadata>>();
    /**
     * Service domain key to the keys of the parameter specs bound to it by domain maps;
     * atLeastOneInDomain tests an order item's recognition value against these.
     */
    private final Map<EntityKey, Set<EntityKey>> serviceDomainwithOrderItemParmSpecs = new HashMap<EntityKey, Set<EntityKey>>();
    private final XQueryExpressionRuleHelper xqueryExpressionRuleHelper;
    /**
     * Every ConversionType of every model, in load order.
     */
    private final List<ConversionType> unitOfMeasureConversionTypeList = new ArrayList<ConversionType>();
    private final MappingRuleFilter mappingRuleFilter;
    private final MultiInstanceMappingHelper multiInstanceHelper;
    /**
     * When false, a second entity with an equal key makes checkForDuplicate throw
     * ModelValidationException; when true the later entity replaces the earlier one without
     * notice.
     */
    private final boolean allowDuplicates;

    /**
     * Shared value for fulfillment state filters that list no states, so such filters do not each
     * hold their own empty HashSet.
     */
    private static final Set<String> EMPTY_SET = Collections.emptySet();

    /**
     * Map<MultiKey<MappingRuleType EntityKey, OrderComponentRef EntityKey>, Set<ExternalFulfillmentStateRef value>>
     */
    private final Map<MultiKey, Set<String>> externalFulfillmentStateFilters = new HashMap<MultiKey, Set<String>>();


    /**
     * Wraps a single model; duplicate entities are rejected.
     */
    public OrderTransformationModelImpl(OrchestrationModelType model)
    {
        this(Collections.singleton(model), false); // duplicate model entities not allowed
    }

    public OrderTransformationModelImpl(Collection<OrchestrationModelType> models)
    {
        this(models, false); // duplicate model entities not allowed
    }

    /**
     * @param models
     *     the model data to be loaded.
     * @param allowDuplicates
     *     true, if duplicate entities can be included in the model; false, if duplicates are not allowed
     */
    public OrderTransformationModelImpl(Collection<OrchestrationModelType> models, boolean allowDuplicates)
    {
        this.allowDuplicates = allowDuplicates;
        xqueryExpressionRuleHelper = new XQueryExpressionRuleHelper(XQueryFunctions.FUNCTION_NAMESPACES);

        // The same ComplexTypeManager is handed to every AttributeMetadataLoader and to the
        // multi-instance helper.
        ComplexTypeManager complexTypeMgr = ComplexTypeResolver.getInstance().getComplexTypeManager();
        // Models load in collection order; with allowDuplicates true, an entity from a later model
        // replaces one with the same key from an earlier model.
        for (OrchestrationModelType model : models)
        {
            loadModel(model, complexTypeMgr);
        }

        // the MappingRuleFilter must be initialized after loadModel() since it is built from the loaded rules and sequences
        mappingRuleFilter = new MappingRuleFilter(mappingRules.values(), transformationSequences.values());
        multiInstanceHelper = new MultiInstanceMappingHelper(this, complexTypeMgr);
        // Must follow loading because it walks getAllMappingRules(); placed after all models so
        // the index covers rules from every model.
        indexExternalFulfillmentStateFilter();
    }

    /**
     * Copies one model's entities into the shared maps, one kind at a time. No kind here reads
     * another kind's map while loading, so the order of these loops does not change the result.
     * Order item specs and parameter specs also feed their attribute metadata into the shared
     * metadata map.
     */
    private void loadModel(OrchestrationModelType model, ComplexTypeManager complexTypeMgr)
    {
        for (RelationshipSpecificationType entity : model.getRelationshipSpecificationArray())
        {
            loadRelationshipSpecification(entity);
        }

        for (MappingRuleType entity : model.getMappingRuleArray())
        {
            loadMappingRule(entity);
        }

        for (OrderItemSpec entity : model.getOrderItemSpecArray())
        {
            loadOrderItemSpec(entity);
            // A new loader per entity, all writing into the one shared
            // attributeMetadataByPropertyOrParameter map.
            new AttributeMetadataLoader(attributeMetadataByPropertyOrParameter, complexTypeMgr).load(entity);
        }

        for (OrderItemParameterSpecificationType entity : model.getOrderItemParameterSpecificationArray())
        {
            loadOrderItemParameterSpec(entity);
            new AttributeMetadataLoader(attributeMetadataByPropertyOrParameter, complexTypeMgr).load(entity);
        }

        for (ProviderFunctionBindingType entity : model.getProviderFunctionBindingArray())
        {
            loadProviderFunctionBinding(entity);
        }

        for (TransformationSequenceType entity : model.getTransformationSequenceArray())
        {
            loadTransformationSequence(entity);
        }

        for (DomainBindingType entity : model.getDomainBindingArray())
        {
            loadServiceDomainwithOrderItemParameterSpecs(entity);
        }

        for (UnitOfMeasureConversionType entity : model.getUnitOfMeasureConversionArray())
        {
            loadAllUnitOfMeasureConversionTypes(entity);
        }
    }

    /**
     * Registers the sequence and, when possible, an execution-ordered stage array. A single stage
     * is stored directly. Otherwise the root is found by walking back from the first transition's
     * FROM stage, and stages are then appended level by level. Example: transitions A->B, B->C,
     * A->D give root A, level [B, D], then level [C], stored as A, B, D, C. With no transitions
     * and zero or several stages nothing is stored, and getStagesForSequence will throw.
     */
    private void loadTransformationSequence(TransformationSequenceType sequence)
    {
        EntityKey key = new EntityKey(sequence);
        // The duplicate check sits outside the try, so its message gets no "Failed to load"
        // prefix.
        checkForDuplicate("transformation sequence", transformationSequences.put(key, sequence), key);
        TransformationStageTransitionType[] transitions = sequence.getTransitionArray();
        try
        {
            // A single stage needs no ordering, whatever transitions are declared.
            if (sequence.getTransformationStageArray() != null && sequence.getTransformationStageArray().length == 1)
            {
                stagesBySequence.put(key, sequence.getTransformationStageArray());
            }
            else if (transitions.length >= 1)
            {
                List<String> sortedStagesNameList = new ArrayList<>();
                // Extract the first FROM stage, and starting adding the stagenames in the form of list from FROM to TO
                TransformationStageRefType rootTransformationStageRef = getRootTransformationStage(transitions[0].getFrom(), transitions, 0);
                sortedStagesNameList.add(rootTransformationStageRef.getStringValue());

                // Sort the stages from FROM to TO ; also do circular dependency checks
                getSortedTransformationStages(transitions, sortedStagesNameList, sortedStagesNameList);

                // Create an array list of sorted transformation stages and insert them in the map
                List<TransformationStageType> sortedStagesList = new ArrayList<>();
                TransformationStageType[] transformationStages = sequence.getTransformationStageArray();
                // Names are turned back into stage objects by matching names; a name with no stage
                // is skipped and a stage never reached is left out.
                for (String sortedStagesName : sortedStagesNameList)
                {
                    for (TransformationStageType transformationStage : transformationStages)
                    {
                        if (transformationStage.getName().equals(sortedStagesName))
                        {
                            sortedStagesList.add(transformationStage);
                            // Stops at the first stage with that name, so only one stage per name
                            // is used.
                            break;
                        }
                    }
                }
                stagesBySequence.put(key, sortedStagesList.toArray(new TransformationStageType[sortedStagesList.size()]));
            }
        }
        catch (ModelValidationException e)
        {
            // Cycle errors from the helpers are rethrown with the sequence key in front so the
            // failing sequence can be identified.
            e.addPrefixToMessage("Failed to load Transformation Sequence " + key + ": ");
            throw e;
        }
    }

    /**
     * Receives the value that Map.put just replaced, null on first occurrence; the new entity is
     * already in the map at this point, so with duplicates allowed the last one loaded wins.
     */
    private void checkForDuplicate(String objectType, Object existing, Object key)
    {
        if (!allowDuplicates && (existing != null))
        {
            throw new ModelValidationException("Duplicate " + objectType + " " + key + ". Only a single occurrence is expected in the OTM model.");
        }
    }

    /**
     * Breadth-first ordering: finds all TO stages of the current level, appends those whose
     * parents are all sorted, and recurses with the full TO list as the next level until a level
     * has no successors. Example with A->B, A->C, C->B: level [A] yields [B, C], B is deferred
     * because C is not sorted yet, giving [A, C]; the next level [B, C] yields [B], now accepted,
     * giving [A, C, B].
     */
    private void getSortedTransformationStages(TransformationStageTransitionType[] transitions, List<String> fromStage, List<String> sortedStagesNameList)
    {

        // Get the list of TO transformation stages for the given list of FROM transformation stages.
        List<String> toTransformationStageList = getToTransformationStages(fromStage, transitions);

        // Get into each transition from the list of TO stages
        List<String> toStages = toStagesAfterDependencyCheck(transitions, toTransformationStageList, sortedStagesNameList);
        sortedStagesNameList.addAll(toStages);
        // Recursing on the whole TO list rather than only the accepted stages keeps the walk going
        // past deferred stages; a deferred stage is accepted once it turns up again as the TO of
        // its remaining parent.
        if (toTransformationStageList.size() > 0)
        {
            // recursion is called for each group of TO and FROM stages till toTransformationStageList is empty i.e. for leaf stages.
            getSortedTransformationStages(transitions, toTransformationStageList, sortedStagesNameList);
        }
    }

    // To stages should only be added when there is a workflow exactly matching with the order of sequencing in the list of TO Stages .This is being done for a set of stages from FROM to TO.
    private List<String> toStagesAfterDependencyCheck(TransformationStageTransitionType[] transitions, List<String> toStageList, List<String> sortedStagesNameList)
    {
        // Only allow TO stage if its parent is already in list.
        List<String> toStages = new ArrayList<>();
        boolean parentCheckFlag;
        for (String toStage : toStageList)
        {
            // Reset per candidate and cleared by any parent that is not sorted yet; the scan
            // continues so every such parent gets its ancestor check.
            parentCheckFlag = true;
            for (TransformationStageTransitionType transition : transitions)
            {
                if (toStage.equals(transition.getFrom().getStringValue()) && sortedStagesNameList.contains(transition.getTo().getStringValue()))
                {
                    throw new ModelValidationException("There is a circular dependency between stages :" + toStage + " , " + transition.getTo().getStringValue());
                }
                if (toStage.equals(transition.getTo().getStringValue()))
                {
                    // Check if current stage has any dependency . If yes, it should be added only if it is present in the list, otherwise it should be deferred -  valid parent not in the list.
                    if (!(sortedStagesNameList.contains(transition.getFrom().getStringValue())))
                    {
                        parentCheckFlag = false;
                        parentDependencyCheck(transitions, toStage, transition.getFrom().getStringValue(), transition.getFrom().getStringValue());
                    }
                }
            }
            if (parentCheckFlag)
            {
                toStages.add(toStage);
            }
        }
        return toStages;
    }

    // To find out equivalent workflow if the current stage col has a parent, check for its parent...and so on.
    private void parentDependencyCheck(TransformationStageTransitionType[] transitions, String toStage, String stageName, String fromStageName)
    {
        for (TransformationStageTransitionType transition : transitions)
        {
            if (fromStageName.equals(transition.getTo().getStringValue()))
            {
                if (transition.getFrom().getStringValue().equals(toStage))
                {
                    throw new ModelValidationException("There is a circular dependency between stages :" + stageName + " , " + transition.getFrom().getStringValue());
                }
                parentDependencyCheck(transitions, toStage, stageName, transition.getFrom().getStringValue());
            }
        }
    }

    // For a given FROM stage , recursively pick up parent/ roots .
    private TransformationStageRefType getRootTransformationStage(TransformationStageRefType fromStage, TransformationStageTransitionType[] transitions, int count)
    {
        TransformationStageRefType stage = fromStage;
        for (TransformationStageTransitionType transition : transitions)
        {
            if (transition.getTo().getStringValue().equals(fromStage.getStringValue()))
            {
                // When several transitions enter the same stage, stage is overwritten on each
                // match, so the root found through the last one is returned.
                stage = transition.getFrom();
                int count1 = count + 1;
                // Making sure the loop is not going on indefinitely .
                if (count1 >= transitions.length)
                {
                    throw new ModelValidationException("There is a circular dependency between stages.");
                }
                stage = getRootTransformationStage(stage, transitions, count1);
            }
        }
        return stage;
    }

    /**
     * Collects the distinct TO stages of transitions whose FROM is in fromStages, ordered by first
     * appearance in the transition array rather than by the order of fromStages.
     */
    private List<String> getToTransformationStages(List<String> fromStages, TransformationStageTransitionType[] transitions)
    {
        List<String> transformationStageList = new ArrayList<>();
        for (TransformationStageTransitionType transition : transitions)
        {
            for (String fromStage : fromStages)
            {
                if (transition.getFrom().getStringValue().equals(fromStage))
                {
                    if (!(transformationStageList.contains(transition.getTo().getStringValue())))
                        transformationStageList.add(transition.getTo().getStringValue());
                }
            }
        }
        return transformationStageList;
    }

    /**
     * Creates the set for a provider function on first use and adds the map to it. The set
     * iterates in namespace-then-name order of the domain and sequence references, which is the
     * order getSequenceMaps returns.
     */
    private void addSequenceMap(EntityKey key, SequenceMap map)
    {
        Set<SequenceMap> maps = sequenceMaps.get(key);

        if (maps == null)
        {
            // A TreeSet treats two SequenceMap instances with the same
            // ServiceDomainRef and TransformationSequenceRef as duplicates,
            // according to the comparison function below.
            maps = new TreeSet<SequenceMap>(new Comparator<SequenceMap>()
            {
                @Override
                public int compare(SequenceMap map1, SequenceMap map2)
                {
                    int result = compare(map1.getServiceDomainRef(), map2.getServiceDomainRef());
                    return result == 0 ? compare(map1.getTransformationSequenceRef(),
                            map2.getTransformationSequenceRef()) : result;
                }

                // Orders references by namespace and then by name, each with String.compareTo.
                private int compare(EntityReferenceType ref1, EntityReferenceType ref2)
                {
                    int result = ref1.getNamespace().compareTo(ref2.getNamespace());
                    return result == 0 ? ref1.getName().compareTo(ref2.getName()) : result;
                }
            });
            sequenceMaps.put(key, maps);
        }

        // TreeSet.add returns false when the comparator finds an equal element, so only the first
        // map with a given domain and sequence pair is kept.
        if (!maps.add(map))
        {
            // The same map was already added for this key; log it and continue.
            LOG.info("Duplicate sequence map ignored for provider function " + key + ". Domain: "  +
                    new EntityKey(map.getServiceDomainRef()) + ", Sequence: "
                    + new EntityKey(map.getTransformationSequenceRef()));
        }
    }

    /**
     * Sequence maps from every binding for the same provider function, across all models, end up
     * in one set.
     */
    private void loadProviderFunctionBinding(ProviderFunctionBindingType entity)
    {
        EntityKey key = new EntityKey(entity.getProviderFunctionRef());
        for (SequenceMap map : entity.getSequenceMapArray())
        {
            addSequenceMap(key, map);
        }
    }

    private void loadOrderItemParameterSpec(OrderItemParameterSpecificationType entity)
    {
        EntityKey key = new EntityKey(entity);
        checkForDuplicate("order item parameter spec", orderItemParameterSpecs.put(key, entity), key);
    }

    private void loadOrderItemSpec(OrderItemSpec entity)
    {
        EntityKey key = new EntityKey(entity);
        checkForDuplicate("order item spec", orderItemSpecs.put(key, entity), key);

        // Each role configured on the spec is indexed so getSpecialOrderItemProperty can answer
        // from the spec key and role without reading the spec again.
        indexSpecialProperty(key, SpecialOrderItemProperty.NAME, entity.getItemNameProperty());
        indexSpecialProperty(key, SpecialOrderItemProperty.RECOGNITION, entity.getItemRecognitionProperty());
        indexSpecialProperty(key, SpecialOrderItemProperty.LINE_ID, entity.getItemIdProperty());
        indexSpecialProperty(key, SpecialOrderItemProperty.ACTION, entity.getItemActionProperty());
        indexSpecialProperty(key, SpecialOrderItemProperty.DYNAMIC, entity.getDynamicParametersProperty());
        indexSpecialProperty(key, SpecialOrderItemProperty.FULFILLMENT_PATTERN_MAPPING, entity.getProductSpecMappingProperty());
        indexSpecialProperty(key, SpecialOrderItemProperty.REQUESTED_DELIVERY_DATE, entity.getRequestedDeliveryDateMappingProperty());
    }

    private void indexSpecialProperty(EntityKey key, SpecialOrderItemProperty specialProperty,
            LocalOrderItemPropertyRef propertyRef)
    {
        // Roles with no reference or an empty property name get no entry, so lookups for them
        // return null.
        if (propertyRef == null)
        {
            return;
        }

        String specialPropertyName = propertyRef.getStringValue();
        if (specialPropertyName == null || specialPropertyName.isEmpty())
        {
            return;
        }

        specialProperties.put(new MultiKey(key, specialProperty), specialPropertyName);
    }

    private void loadMappingRule(MappingRuleType rule)
    {
        EntityKey key = new EntityKey(rule);
        checkForDuplicate("mapping rule", mappingRules.put(key, rule), key);
    }

    private void loadRelationshipSpecification(RelationshipSpecificationType entity)
    {
        EntityKey key = new EntityKey(entity);
        checkForDuplicate("relationship", relationships.put(key, entity), key);
    }

    /**
     * Groups parameter spec references by service domain, merging sets from any number of domain
     * maps and models for the same domain. A domain map without a parameter spec reference adds
     * nothing, not even an empty set for its domain.
     */
    private void loadServiceDomainwithOrderItemParameterSpecs(DomainBindingType entity)
    {
        DomainMap[] domainMaps = entity.getDomainMapArray();
        if (ArrayUtils.isNotEmpty(domainMaps))
        {
            for (DomainMap domainMap : domainMaps)
            {
                EntityKey key = null;
                EntityKey key1 = null;
                key = new EntityKey(domainMap.getServiceDomainRef());
                Set<EntityKey> orderItemParameterSpecsSet = serviceDomainwithOrderItemParmSpecs.get(key);
                if (domainMap.getOrderItemParameterSpecRef() != null)
                {
                    OrderItemParameterSpecRefType orderItemParameterSpecRefType = domainMap.getOrderItemParameterSpecRef();
                    key1 = new EntityKey(orderItemParameterSpecRefType);
                }
                // An existing set for the domain is extended; otherwise a new one-element set is
                // stored for it.
                if (orderItemParameterSpecsSet != null && key1 != null)
                {
                    orderItemParameterSpecsSet.add(key1);
                }
                else if (key1 != null)
                {
                    Set<EntityKey> orderItemParameterSpecMap = new HashSet<EntityKey>();
                    orderItemParameterSpecMap.add(key1);
                    checkForDuplicate("domain", serviceDomainwithOrderItemParmSpecs.put(key, orderItemParameterSpecMap), key);
                }
            }
        }
    }

    private void loadAllUnitOfMeasureConversionTypes(UnitOfMeasureConversionType conversionTypes)
    {
        for (ConversionType conversionType : conversionTypes.getConversionArray())
        {
            unitOfMeasureConversionTypeList.add(conversionType);
        }
    }

    /**
     * Returns the provider function's sorted set itself, or an empty list when no binding named
     * it, rather than raising NoSuchEntityException.
     */
    @Override
    public Collection<SequenceMap> getSequenceMaps(ProviderFunctionRefType providerFunction)
            throws NoSuchEntityException
    {
        EntityKey key = new EntityKey(providerFunction);
        Collection<SequenceMap> result = sequenceMaps.get(key);

        if (result == null)
        {
            if (LOG.isDebugEnabled())
            {
                LOG.debug("No sequence maps found for provider function " + key);
            }
            result = Collections.emptyList();
        }

        return result;
    }

    /**
     * Keeps, in set order, only maps whose service domain holds at least one of orderItems
     * according to atLeastOneInDomain; an empty orderItems collection yields an empty list.
     */
    @Override
    public Collection<SequenceMap> getSequenceMaps(ProviderFunctionRefType providerFunction,
            Collection<? extends OrderItem> orderItems) throws NoSuchEntityException
    {
        List<SequenceMap> matched = new ArrayList<SequenceMap>();
        for (SequenceMap map : getSequenceMaps(providerFunction))
        {
            if (atLeastOneInDomain(map.getServiceDomainRef(), orderItems))
            {
                matched.add(map);
            }
        }

        return matched;
    }

    /**
     * Throws NoSuchEntityException when no loaded model defined the sequence.
     */
    @Override
    public TransformationSequenceType getTransformationSequence(TransformationSequenceRefType ref)
            throws NoSuchEntityException
    {
        EntityKey key = new EntityKey(ref);
        TransformationSequenceType result = transformationSequences.get(new EntityKey(ref));
        mustExist(key, result);
        return result;
    }

    @Override
    public Collection<TransformationSequenceType> getAllTransformationSequences()
    {
        // Read-only view over the map's values.
        return Collections.unmodifiableCollection(transformationSequences.values());
    }

    /**
     * Looks up by the single-string EntityKey form; an unknown name throws NoSuchEntityException.
     */
    @Override
    public MappingRuleType getMappingRule(String name)
            throws NoSuchEntityException
    {
        EntityKey key = new EntityKey(name);
        MappingRuleType result = mappingRules.get(key);
        mustExist(key, result);
        return result;
    }

    @Override
    public MappingRuleType getMappingRule(String name, String namespace)
            throws NoSuchEntityException
    {
        EntityKey key = new EntityKey(name, namespace);
        MappingRuleType result = mappingRules.get(key);
        mustExist(key, result);
        return result;
    }

    @Override
    public Collection<MappingRuleType> getAllMappingRules()
    {
        return Collections.unmodifiableCollection(mappingRules.values());
    }

    @Override
    public Collection<MappingRuleType> getMappingRules(ProviderFunctionRefType providerFunction, OrderItem source)
            throws TransformationException
    {
        // Delegates to the filter built in the constructor and passes this model so the filter can
        // query it.
        return mappingRuleFilter.getMappingRules(providerFunction, source, this);
    }

    @Override
    public Collection<MappingRuleType> getMappingRules(Collection<MappingRuleType> rules, TransformationStageType stage)
            throws TransformationException
    {
        // An empty input returns NO_RULES without consulting the filter.
        return rules.isEmpty() ? NO_RULES : mappingRuleFilter.getMappingRules(rules, stage);
    }

    @Override
    public OrderItemParameterSpecificationType getOrderItemParameterSpecification(
            OrderItemParameterSpecRefType ref) throws NoSuchEntityException
    {
        EntityKey key = new EntityKey(ref);
        OrderItemParameterSpecificationType entity = orderItemParameterSpecs.get(new EntityKey(ref));
        mustExist(key, entity);
        return entity;
    }

    @Override
    public Collection<OrderItemParameterSpecificationType> getAllOrderItemParameterSpecifications()
    {
        return Collections.unmodifiableCollection(orderItemParameterSpecs.values());
    }

    @Override
    public OrderItemSpec getOrderItemSpec(OrderItemSpecRef ref) throws NoSuchEntityException
    {
        EntityKey key = new EntityKey(ref);
        OrderItemSpec entity = orderItemSpecs.get(key);
        mustExist(key, entity);
        return entity;
    }

    @Override
    public OrderItemSpec getOrderItemSpec(String universalName) throws NoSuchEntityException
    {
        EntityKey key = new EntityKey(universalName);
        OrderItemSpec entity = orderItemSpecs.get(key);
        mustExist(key, entity);
        return entity;
    }

    @Override
    public Collection<OrderItemSpec> getAllOrderItemSpecs()
    {
        return Collections.unmodifiableCollection(orderItemSpecs.values());
    }

    @Override
    public RelationshipSpecificationType getRelationshipSpecification(
            RelationshipSpecRefType ref) throws NoSuchEntityException
    {
        EntityKey key = new EntityKey(ref);
        RelationshipSpecificationType entity = relationships.get(key);
        mustExist(key, entity);
        return entity;
    }

    @Override
    public RelationshipSpecificationType getRelationshipSpecification(String universalName)
            throws NoSuchEntityException
    {
        EntityKey key = new EntityKey(universalName);
        RelationshipSpecificationType entity = relationships.get(key);
        mustExist(key, entity);
        return entity;
    }

    @Override
    public Collection<RelationshipSpecificationType> getAllRelationshipSpecifications()
    {
        return Collections.unmodifiableCollection(relationships.values());
    }

    /**
     * Reads each item's recognition property value through its order item spec and tests it
     * against the parameter spec keys bound to the domain, returning on the first hit. A domain
     * with no bound parameter specs, or items whose value is null, give false. An item whose spec
     * reference names no loaded spec makes the value lookup throw NoSuchEntityException.
     */
    private boolean atLeastOneInDomain(ServiceDomainRefType serviceDomainRef, Collection<? extends OrderItem> orderItems)
            throws NoSuchEntityException
    {

        Set<EntityKey> orderItemParameterSpecsSet = serviceDomainwithOrderItemParmSpecs.get(new EntityKey(serviceDomainRef));
        if (orderItemParameterSpecsSet != null)
        {
            for (OrderItem orderItem : orderItems)
            {
                String recognitionValue = getSpecialOrderItemPropertyValue(SpecialOrderItemProperty.RECOGNITION, orderItem);
                // The recognition value is used as a parameter spec key, so it must name one of
                // the specs in the domain's set to count.
                if (recognitionValue != null && orderItemParameterSpecsSet.contains(new EntityKey(recognitionValue)))
                {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public Collection<MappingRuleType> getMappingRules(Collection<MappingRuleType> rules, OrderItem source)
            throws TransformationException
    {
        return rules.isEmpty() ? NO_RULES : mappingRuleFilter.getMappingRules(rules, source, this);
    }

    @Override
    public Collection<MappingRuleType> getMappingRulesForContextSelection(TransformationStageType stage, ProviderFunctionRefType providerFunction)
            throws TransformationException
    {
        return mappingRuleFilter.getMappingRulesForContextSelection(stage, providerFunction);
    }

    @Override
    public String getSpecialOrderItemProperty(SpecialOrderItemProperty special, OrderItemSpecRef ref)
            throws NoSuchEntityException
    {
        // A null reference returns null instead of throwing; an unknown non-null one throws.
        return ref == null ? null : getSpecialOrderItemProperty(special, new EntityKey(ref));
    }

    @Override
    public String getSpecialOrderItemProperty(SpecialOrderItemProperty special, String ref)
            throws NoSuchEntityException
    {
        return ref == null ? null : getSpecialOrderItemProperty(special, new EntityKey(ref));
    }

    /**
     * The existence check comes first, so an unknown spec throws while a known spec without that
     * role returns null.
     */
    private String getSpecialOrderItemProperty(SpecialOrderItemProperty special, EntityKey orderItemSpecKey)
            throws NoSuchEntityException
    {
        mustExist(orderItemSpecKey, orderItemSpecs.get(orderItemSpecKey));
        return specialProperties.get(new MultiKey(orderItemSpecKey, special));
    }

    /**
     * Two steps: the item's spec gives the name of the property holding the role, then the item
     * gives that property's value. Returns null when the item has no spec reference, the spec has
     * no such role, or the item lacks the property.
     */
    @Override
    public String getSpecialOrderItemPropertyValue(SpecialOrderItemProperty special, OrderItem orderItem)
            throws NoSuchEntityException
    {
        String result = null;

        String spec = orderItem.getOrderItemSpecRef();
        if (spec != null)
        {
            String propertyName = getSpecialOrderItemProperty(special, spec);
            if (propertyName != null)
            {
                OrderItemProperty property = orderItem.getProperty(propertyName);
                if (property != null)
                {
                    result = property.getValue();
                }
            }
        }

        return result;
    }

    /**
     * Only sequences ordered during loading have an entry; for example, a sequence with two stages
     * and no transitions throws here.
     */
    @Override
    public TransformationStageType[] getStagesForSequence(TransformationSequenceRefType ref)
            throws NoSuchEntityException
    {
        EntityKey entityKey = new EntityKey(ref);
        TransformationStageType[] result = stagesBySequence.get(entityKey);
        if (result == null)
        {
            throw new NoSuchEntityException("Stages not found for Transformation Sequence: " + entityKey);
        }
        return result;
    }

    /**
     * Shared not-found check for the lookups, with the key in the message.
     */
    private void mustExist(EntityKey key, EntityType entity) throws NoSuchEntityException
    {
        if (entity == null)
        {
            throw new NoSuchEntityException("Entity not found: " + key);
        }
    }

    /**
     * Returns null when either argument is null; otherwise builds a reference and throws if no
     * such spec was loaded.
     */
    @Override
    public OrderItemParameterSpecificationType getOrderItemParameterSpecification(String name, String nameSpace)
            throws
            NoSuchEntityException
    {
        OrderItemParameterSpecificationType result = null;

        if (name != null && nameSpace != null)
        {
            OrderItemParameterSpecRefType orderItemParameterSpecRefType = OrderItemParameterSpecRefType.Factory.newInstance();
            orderItemParameterSpecRefType.setName(name);
            orderItemParameterSpecRefType.setNamespace(nameSpace);
            result = this.getOrderItemParameterSpecification(orderItemParameterSpecRefType);
        }
        return result;
    }

    /**
     * A null argument, an unknown spec name and an unknown path all end in NoSuchEntityException,
     * never null.
     */
    @Override
    public AttributeMetadata getAttributeMetadata(String parameterSpecName, String path)
            throws NoSuchEntityException
    {
        AttributeMetadata attributeMetadata = null;

        if (parameterSpecName != null && path != null)
        {
            Map<String, AttributeMetadata> allAttributeMetadata = attributeMetadataByPropertyOrParameter.get(parameterSpecName);
            if (allAttributeMetadata != null)
                attributeMetadata = allAttributeMetadata.get(path);
        }

        if (attributeMetadata == null)
        {
            throw new NoSuchEntityException("No attributeMetada found for the parameter path : " + path +
                    " from the OrderItemParameterSpec : " + parameterSpecName);
        }

        return attributeMetadata;
    }

    /**
     * A null name and an unknown name both throw, so a returned map is never null.
     */
    @Override
    public SortedMap<String, AttributeMetadata> getAttributeMetadata(String parameterSpecName)
            throws NoSuchEntityException
    {
        SortedMap<String, AttributeMetadata> allAttributeMetadata = null;

        if (parameterSpecName != null)
        {
            allAttributeMetadata = attributeMetadataByPropertyOrParameter.get(parameterSpecName);
        }
        if (allAttributeMetadata == null)
        {
            throw new NoSuchEntityException("No attributeMetada found for the OrderItemParameterSpec : " +
                    parameterSpecName);
        }

        return allAttributeMetadata;
    }

    @Override
    public AttributeMetadata getAttributeMetadata(OrderItem orderItem, String property, String path)
            throws NoSuchEntityException
    {
        // For a property that is not the dynamic parameters property and has no metadata, this
        // returns null instead of throwing.
        return new MetaDataHelper(orderItem, property).getAttributeMetadata(path);
    }

    /**
     * Picks the metadata map for one property of an order item. If the property is the spec's
     * dynamic parameters property, the map is keyed by the item's recognition value; otherwise the
     * key is spec name + '/' + property, e.g. spec "OrderItemA" with property "price" gives
     * "OrderItemA/price". parameterSpec is non-null only on the dynamic path, and there it turns
     * missing metadata into NoSuchEntityException instead of null.
     */
    private final class MetaDataHelper
    {
        private SortedMap<String, AttributeMetadata> allAttributeMetadata = null;
        private final String parameterSpec;

        private MetaDataHelper(OrderItem orderItem, String property) throws NoSuchEntityException
        {
            String orderItemSpecName = orderItem.getOrderItemSpecRef();
            // Null when the spec defines no dynamic parameters property, which makes the
            // comparison below false; an unknown spec name throws.
            String dynamicParameters = getSpecialOrderItemProperty(SpecialOrderItemProperty.DYNAMIC, orderItemSpecName);
            if (property.equals(dynamicParameters))
            {
                this.parameterSpec = getSpecialOrderItemPropertyValue(SpecialOrderItemProperty.RECOGNITION, orderItem);
                if (parameterSpec == null)
                {
                    // The dynamic path cannot pick a map without a recognition value, so it fails
                    // here.
                    throw new NoSuchEntityException("No attributeMetadata found for the Order Item id: " + orderItem.getId());
                }
                this.allAttributeMetadata = attributeMetadataByPropertyOrParameter.get(parameterSpec);
            }
            else
            {
                this.allAttributeMetadata =
                        attributeMetadataByPropertyOrParameter.get(orderItemSpecName + '/' +
                                property);
                this.parameterSpec = null;
            }
        }


        private SortedMap<String, AttributeMetadata> getAllAttributeMetadata()
                throws NoSuchEntityException
        {
            // On the non-dynamic path a null map is returned as is.
            if (parameterSpec != null && allAttributeMetadata == null)
            {
                throw new NoSuchEntityException("No attributeMetadata found for Order Item Parameter Spec : " + parameterSpec);
            }
            return this.allAttributeMetadata;
        }


        private AttributeMetadata getAttributeMetadata(String path)
                throws NoSuchEntityException
        {
            // A missing map or path gives null here; only the dynamic path turns that into an
            // exception.
            AttributeMetadata result = (allAttributeMetadata == null) ? null : allAttributeMetadata.get(path);

            if (parameterSpec != null && result == null)
            {
                throw new NoSuchEntityException("No attributeMetadata found for Order Item Parameter Spec : " + parameterSpec
                        + ", path: " + path);
            }
            return result;

        }
    }

    @Override
    public SortedMap<String, AttributeMetadata> getAttributeMetadata(OrderItem orderItem, String property)
            throws NoSuchEntityException
    {
        return new MetaDataHelper(orderItem, property).getAllAttributeMetadata();
    }

    @Override
    public List<ConversionType> getUnitOfMeasureConversionTypes()
    {
        // Returns the field list itself, with the conversions of all models in load order.
        return unitOfMeasureConversionTypeList;
    }

    @Override
    public XQueryExpressionRuleHelper getXqueryExpressionRuleHelper()
    {
        return xqueryExpressionRuleHelper;
    }

    @Override
    public boolean isInDomain(ServiceDomainRefType domain, OrderItem orderItem)
            throws NoSuchEntityException
    {
        // Same test as atLeastOneInDomain, applied to a single item.
        return atLeastOneInDomain(domain, Collections.singletonList(orderItem));
    }

    @Override
    public MultiInstanceDefinition getMultiInstanceDefinition(AbstractMappingRuleItemType mappingRuleItem,
            OrderItem target)
    {
        return multiInstanceHelper.getMultiInstanceDefinition(mappingRuleItem, target);
    }

    /**
     * Builds the index read by the two fulfillment-state methods: one entry per (rule key, order
     * component key) pair, holding the filter's state names. A filter listing no states still gets
     * an entry, with the shared empty set. If a rule has two filters for the same component, the
     * later one replaces the earlier.
     */
    private void indexExternalFulfillmentStateFilter()
    {
        for (MappingRuleType mappingRule : getAllMappingRules())
        {
            EntityKey ruleKey = new EntityKey(mappingRule);
            FulfillmentStateFilterType[] filters = mappingRule.getFulfillmentStateFilterArray();
            for (FulfillmentStateFilterType filter : filters)
            {
                EntityReferenceType compRef = filter.getOrderComponentRef();
                EntityKey compKey = new EntityKey(compRef);
                Set<String> states = new HashSet<String>();
                ExternalFulfillmentStateRef[] extStateRefs = filter.getFulfillmentStateRefArray();
                if (extStateRefs != null)  // set store only ref, ref may be empty list
                {
                    for (ExternalFulfillmentStateRef extStateRef : extStateRefs)
                    {
                        states.add(extStateRef.getStringValue());
                    }
                }
                MultiKey filterKey = new MultiKey(ruleKey, compKey);
                if (states.isEmpty())
                {
                    externalFulfillmentStateFilters.put(filterKey, EMPTY_SET);
                }
                else
                {
                    externalFulfillmentStateFilters.put(filterKey, states);
                }
            }
        }
    }

    /**
     * Returns false both when no filter exists for the rule and component and when a filter exists
     * but does not list this state, including an empty filter;
     * hasExpectedExternalFulfillmentStateFilter tells the two cases apart.
     */
    @Override
    public boolean isExpectedExternalFulfillmentState(String ruleName, String ruleNs,
            String componentName, String componentNs, String externalState)
    {
        EntityKey ruleKey = new EntityKey(ruleName, ruleNs);
        EntityKey compKey = new EntityKey(componentName, componentNs);
        MultiKey filterKey = new MultiKey(ruleKey, compKey);
        Set<String> filter = externalFulfillmentStateFilters.get(filterKey);
        if (filter == null)
        {
            return false;  // no filter
        }
        return filter.contains(externalState);  // check ref or empty list
    }

    /**
     * True for any indexed filter, including one with an empty state list.
     */
    @Override
    public boolean hasExpectedExternalFulfillmentStateFilter(String ruleName, String ruleNs,
            String componentName, String componentNs)
    {
        EntityKey ruleKey = new EntityKey(ruleName, ruleNs);
        EntityKey compKey = new EntityKey(componentName, componentNs);
        MultiKey filterKey = new MultiKey(ruleKey, compKey);
        return externalFulfillmentStateFilters.containsKey(filterKey);
    }
}
