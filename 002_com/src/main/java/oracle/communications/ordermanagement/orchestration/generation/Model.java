/*
 * Turns one or more parsed orchestration model documents into a set of lookup indexes that plan
 * generation reads. Construction registers every top-level entity. It then expands the extends
 * chains of order component and product specs into descendant and ancestor sets, orders each
 * sequence's stages by their dependencies, and collects plans, plan components, points of no
 * return and transitions per product spec and fulfillment mode. The build steps in initialize use
 * each other's results, so their order matters: ancestor sets must exist before anything is
 * gathered through them, and fulfillment states must exist before any composition rule evaluator
 * is built. Modeled transitions are expanded over descendant specs, extended transitively and
 * checked for cycles, which are only logged. After construction the indexes are only read, except
 * for a few caches that getters fill on demand in concurrent or synchronized maps.
 */
package oracle.communications.ordermanagement.orchestration.generation;

import com.oracle.xmlns.communications.ordermanagement.model.AbstractCompositionCondition;
import com.oracle.xmlns.communications.ordermanagement.model.AbstractExpressionRuleType;
import com.oracle.xmlns.communications.ordermanagement.model.AbstractWaitForCondition;
import com.oracle.xmlns.communications.ordermanagement.model.DataChangeWaitForCondition;
import com.oracle.xmlns.communications.ordermanagement.model.DecompositionRuleType;
import com.oracle.xmlns.communications.ordermanagement.model.EntityReferenceType;
import com.oracle.xmlns.communications.ordermanagement.model.EntityType;
import com.oracle.xmlns.communications.ordermanagement.model.ExternalFulfillmentStateType;
import com.oracle.xmlns.communications.ordermanagement.model.FulfillmentModeRef;
import com.oracle.xmlns.communications.ordermanagement.model.FulfillmentModeType;
import com.oracle.xmlns.communications.ordermanagement.model.FulfillmentStateRef;
import com.oracle.xmlns.communications.ordermanagement.model.FulfillmentStateType;
import com.oracle.xmlns.communications.ordermanagement.model.LocalEntityType;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationConditionRef;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationConditionType;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationModelDocument;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationModelType;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationPlanOrderComponent;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationPlanTransitionType;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationPlanType;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationSequenceRefType;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationSequenceType;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationStageType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderComponentSpec;
import com.oracle.xmlns.communications.ordermanagement.model.OrderComponentSpecRef;
import com.oracle.xmlns.communications.ordermanagement.model.OrderCompositionRule;
import com.oracle.xmlns.communications.ordermanagement.model.OrderCompositionRuleCondition;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemCompositionRule;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemCompositionRuleCondition;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemHierarchyType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemParameterBindingType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemParameterSpecRefType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemParameterSpecificationType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpec;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpecRef;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemStateCompositionRuleType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderStateCompositionRuleType;
import com.oracle.xmlns.communications.ordermanagement.model.PointOfNoReturnType;
import com.oracle.xmlns.communications.ordermanagement.model.ProductSpec;
import com.oracle.xmlns.communications.ordermanagement.model.ProductSpecRef;
import com.oracle.xmlns.communications.ordermanagement.model.PropertyConditionType;
import com.oracle.xmlns.communications.ordermanagement.model.RelationshipSpecFilterType;
import com.oracle.xmlns.communications.ordermanagement.model.RelationshipSpecRefType;
import com.oracle.xmlns.communications.ordermanagement.model.SourceOrderItemFilterType;
import com.oracle.xmlns.communications.ordermanagement.model.StateMapType;
import com.oracle.xmlns.communications.ordermanagement.model.TransformedOrderItemCompositionRuleCondition;
import com.oracle.xmlns.communications.ordermanagement.model.TransformedOrderItemFulfillmentStateCompositionRule;
import com.oracle.xmlns.communications.ordermanagement.model.TransformedOrderItemStateCompositionRuleType;

import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import oracle.communications.ordermanagement.context.SolutionContext;
import oracle.communications.ordermanagement.context.SolutionContextServicesProvider;
import oracle.communications.ordermanagement.orchestration.composition.AllFulfillmentStateEvaluator;
import oracle.communications.ordermanagement.orchestration.composition.AnyFulfillmentStateEvaluator;
import oracle.communications.ordermanagement.orchestration.composition.FulfillmentState;
import oracle.communications.ordermanagement.orchestration.composition.NoneFulfillmentStateEvaluator;
import oracle.communications.ordermanagement.orchestration.composition.OrderCompositionConditionEvaluator;
import oracle.communications.ordermanagement.orchestration.composition.OrderCompositionRuleEvaluator;
import oracle.communications.ordermanagement.orchestration.composition.OrderItemCompositionConditionEvaluator;
import oracle.communications.ordermanagement.orchestration.composition.OrderItemCompositionRuleEvaluator;
import oracle.communications.ordermanagement.orchestration.composition.TransformedOrderItemCompositionConditionEvaluator;
import oracle.communications.ordermanagement.orchestration.composition.TransformedOrderItemCompositionRuleEvaluator;
import oracle.communications.ordermanagement.orchestration.statemapping.StateMapData;
import oracle.communications.ordermanagement.orchestration.statemapping.StateMapDictionary;
import oracle.communications.ordermanagement.rule.XQueryExpressionRuleHelper;
import oracle.communications.ordermanagement.util.Validate;
import oracle.communications.ordermanagement.util.evaluator.AllConditionEvaluator;
import oracle.communications.ordermanagement.util.evaluator.AnyConditionEvaluator;
import oracle.communications.ordermanagement.util.evaluator.ConditionEvaluator;
import oracle.communications.ordermanagement.util.evaluator.NoneConditionEvaluator;
import oracle.communications.ordermanagement.util.net.URLHelper;
import oracle.communications.ordermanagement.validation.ConstraintBehaviorEvent;
import oracle.communications.ordermanagement.validation.ModelBehaviorEvaluator;
import oracle.communications.ordermanagement.xmlmetadata.EntityKey;
import oracle.communications.ordermanagement.xmlmetadata.XMLModel;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.collections4.set.ListOrderedSet;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

/**
 * Decomposition Model.
 */
public final class Model
  extends XMLModel<OrchestrationModelType>
{
  private static final Log                                    LOG                                                   =
                                                                                                                      LogFactory.getLog(
                                                                                                                        Model.class);

  /**
   * Shared XQuery helper configured with the orchestration function namespaces; it is created once
   * per model and handed out unchanged by getXQueryExpressionRuleHelper.
   */
  private final XQueryExpressionRuleHelper                    xqueryExpressionRuleHelper                            =
                                                                                                                      new XQueryExpressionRuleHelper(
                                                                                                                        OrchestrationXQueryFunctions.FUNCTION_NAMESPACES);

  /**
   * Lazy caches behind isExecutable and isSetExecutedByTask. They are concurrent maps
   * because they are filled on demand after construction. A boxed Boolean tells "not yet
   * computed" (null) apart from false.
   */
  private final Map<OrderComponentSpec, Boolean>              isExecutableOrderComponentSpecMap                     =
                                                                                                                      new ConcurrentHashMap<OrderComponentSpec, Boolean>();

  private final Map<OrderComponentSpec, Boolean>              isSetExecutedByTaskOrderComponentSpecMap              =
                                                                                                                      new ConcurrentHashMap<OrderComponentSpec, Boolean>();

  /**
   * Decomposition rules keyed by the exact target order component spec, filled once in initialize.
   * A rule is listed only under the spec its target resolves to, not under that spec's
   * descendants.
   */
  private final Map<OrderComponentSpec, Collection<DecompositionRuleType>>   rulesByOrderComponent                  =
                                                                                                                      new HashMap<OrderComponentSpec, Collection<DecompositionRuleType>>();

  /**
   * Order component specs a stage waits on, keyed by (sequence, stage, name of the depended-upon
   * stage). Each value holds the spec produced by the named stage plus all of its descendants.
   */
  private final Map<MultiKey, Collection<OrderComponentSpec>> orderComponentsStageDependsUpon                       =
                                                                                                                      new HashMap<MultiKey, Collection<OrderComponentSpec>>();

  /**
   * Maps each order component spec to itself plus every spec whose extends chain reaches it,
   * directly or through intermediate specs. Values are unmodifiable, and getDescendents falls back
   * to an empty list for specs not in the map.
   */
  private final Map<OrderComponentSpec, Collection<OrderComponentSpec>>      orderComponentsByHierarchy            =
                                                                                                                      new HashMap<OrderComponentSpec, Collection<OrderComponentSpec>>();

  /**
   * Maps each order component spec to an insertion-ordered set: the spec first, then its parent,
   * its grandparent and so on. The order matters to callers that stop at the first match, such as
   * getPoNRValue.
   */
  private final Map<OrderComponentSpec, Collection<OrderComponentSpec>>      ancestorOrderComponentSpecs           =
                                                                                                                      new HashMap<OrderComponentSpec, Collection<OrderComponentSpec>>();

  /**
   * External fulfillment state names per order component spec, gathered from the spec and then
   * from each ancestor in turn; a name declared at several levels appears once per level.
   */
  private final Map<OrderComponentSpec, List<String>>         externalFulfillmentStateByOrderComponent              =
                                                                                                                      new HashMap<OrderComponentSpec, List<String>>();

  /**
   * Product spec counterpart of orderComponentsByHierarchy: each spec maps to itself plus all
   * specs that extend it directly or indirectly.
   */
  private final Map<ProductSpec, Collection<ProductSpec>>     descendentProductSpecs                                =
                                                                                                                      new HashMap<ProductSpec, Collection<ProductSpec>>();

  /**
   * Maps each product spec to an ordered set of itself followed by its ancestors, nearest first.
   * Ancestor walks over this set therefore meet the most specific spec first.
   */
  private final Map<ProductSpec, Collection<ProductSpec>>     ancestorProductSpecs                                  =
                                                                                                                      new HashMap<ProductSpec, Collection<ProductSpec>>();

  /**
   * Local condition and hierarchy entities of each order item spec, keyed by (order item spec,
   * local name, schema type). The schema type in the key stops a condition and a hierarchy that
   * share a name from replacing each other.
   */
  private final Map<MultiKey, LocalEntityType>                orderItemSpecLocalEntities                            =
                                                                                                                      new HashMap<MultiKey, LocalEntityType>();

  /**
   * The model documents passed to the constructor, kept as the same collection reference.
   */
  private Collection<OrchestrationModelType>                  orchestrationModels;

  /** Ordered stages map. */
  private final Map<OrchestrationSequenceType, Map<String, OrchestrationStageType>> sequenceStages                  =
                                                                                                                      new HashMap<OrchestrationSequenceType, Map<String, OrchestrationStageType>>();

  /**
   * Order component specs available to a (product spec, fulfillment mode) pair. These are all
   * components named in the plan of the spec or of any ancestor for that mode, expanded to include
   * their descendants. getOrderComponents returns null for pairs never built.
   */
  private final Map<MultiKey, Collection<OrderComponentSpec>> orchestrationPlanComponents                           =
                                                                                                                      new HashMap<MultiKey, Collection<OrderComponentSpec>>();

  /**
   * Each plan's own transitions in document order. Transitions inherited from ancestor plans are
   * not merged here; buildOrchestrationPlanTransitions merges them.
   */
  private final Map<OrchestrationPlanType, Collection<OrchestrationPlanTransitionType>> orchestrationPlanTransitions =
                                                                                                                      new HashMap<OrchestrationPlanType, Collection<OrchestrationPlanTransitionType>>();

  /**
   * Plan component definitions per (product spec, fulfillment mode), collected from the plans of
   * the spec and its ancestors, nearest ancestor first.
   */
  private final Map<MultiKey, Collection<OrchestrationPlanOrderComponent>> orchestrationPlanOrderComponentDef       =
                                                                                                                      new HashMap<MultiKey, Collection<OrchestrationPlanOrderComponent>>();

  /** orchestration plan order component map by product spec and fulfillment mode. */
  private final Map<MultiKey, OrchestrationPlanOrderComponent> orchestrationPlanOrderComponentsByProductSpecMode    =
                                                                                                                      new HashMap<MultiKey, OrchestrationPlanOrderComponent>();

  /**
   * Fulfillment modes that apply to each product spec. Each plan that has a mode reference, on the
   * spec or on any ancestor, adds one entry; if no plan has one, the list holds only
   * EMPTY_FULFILLMENT_MODE. The second product spec pass in initialize builds components and
   * transitions for each entry.
   */
  private final Map<ProductSpec, List<FulfillmentModeType>>   fulfillmentModesByProductSpec                         =
                                                                                                                      new HashMap<ProductSpec, List<FulfillmentModeType>>();

  /**
   * Plans keyed by four strings: product name, product namespace, mode name and mode namespace.
   * Because the key uses names rather than objects, any FulfillmentModeType with the same name and
   * namespace finds the plan. Only a spec's own plans are stored, and a second plan for the same
   * spec and mode replaces the first.
   */
  private final Map<MultiKey, OrchestrationPlanType>          orchestrationPlans                                    =
                                                                                                                      new HashMap<MultiKey, OrchestrationPlanType>();

  /**
   * Data-change wait conditions keyed by transition name alone, filled while transitions are
   * built. Transitions with the same name in different plans share one entry, the one built last.
   */
  private final Map<String, DataChangeWaitForCondition>       transitionDataConditions                              =
                                                                                                                      new HashMap<String, DataChangeWaitForCondition>();

  /** transition map by product spec and fulfillment mode. */
  private final Map<MultiKey, Set<Transition>>                transitionsByFulfillmentModeProductSpec               =
                                                                                                                      new HashMap<MultiKey, Set<Transition>>();

  /**
   * Whether a (sequence, stage) pair produces at least one executable order component spec,
   * computed once per stage in initialize.
   */
  private final Map<MultiKey, Boolean>                        sequenceStageExecutableOrderComponents                =
                                                                                                                      new HashMap<MultiKey, Boolean>();

  /**
   * Shared by parsing and by every Factory.newInstance call here. Line numbers are kept for
   * diagnostics, while comments and whitespace-only text are stripped and text buffers are
   * trimmed.
   */
  private static final XmlOptions PARSE_OPTIONS;

  /**
   * Java runs static initializers in textual order, so this block must stay above
   * EMPTY_FULFILLMENT_MODE, whose initializer reads PARSE_OPTIONS.
   */
  static
  {
    PARSE_OPTIONS = new XmlOptions().setLoadLineNumbers().setLoadStripComments().setLoadTrimTextBuffer()
      .setLoadStripWhitespace();
  }

  /**
   * Placeholder mode with no name or namespace. It is used for plans without a mode reference and
   * for product specs none of whose plans name a mode. It is static, so every Model shares this
   * one instance.
   */
  public static final FulfillmentModeType                     EMPTY_FULFILLMENT_MODE                                =
                                                                                                                      FulfillmentModeType.Factory
                                                                                                                        .newInstance(
                                                                                                                          PARSE_OPTIONS);

  /**
   * Fulfillment state nodes keyed by (name, namespace). buildFulfillmentState links each node to
   * its parent through addChild, and getPoNRValue later climbs parents with getParent.
   */
  private final Map<MultiKey, FulfillmentState>               fulfillmentStateMap                                   =
                                                                                                                      new HashMap<MultiKey, FulfillmentState>();

  /**
   * Order item composition rule evaluators keyed by (order item spec key, product spec key), in
   * document order. Lookups walk the product spec's ancestors, so rules defined for a parent
   * product spec apply to its descendants unless a nearer spec has its own entry.
   */
  private final Map<MultiKey, List<OrderItemCompositionRuleEvaluator>>  orderItemCompositionRuleEvaluators          =
                                                                                                                      new HashMap<MultiKey, List<OrderItemCompositionRuleEvaluator>>();
  
  /**
   * Order composition rule evaluators per order type. When a solution context is active, the keys
   * use the order type namespace after solution resolution; the getter does not repeat that
   * resolution.
   */
  private final Map<EntityKey, List<OrderCompositionRuleEvaluator>> orderCompositionRuleEvaluators                  =
                                                                                                                      new HashMap<EntityKey, List<OrderCompositionRuleEvaluator>>();

  /**
   * One state map dictionary per order item spec, holding every state map whose mapping criteria
   * name that spec.
   */
  private final Map<EntityKey, StateMapDictionary>            orderItemMapDictionary                                =
                                                                                                                      new HashMap<EntityKey, StateMapDictionary>();

  /**
   * Cache of 'all' evaluators, so each fulfillment state gets one evaluator instance shared by
   * every rule that tests it.
   */
  private final Map<FulfillmentState, AllConditionEvaluator<FulfillmentState>> allEvalutors                         =
                                                                                                                      new HashMap<FulfillmentState, AllConditionEvaluator<FulfillmentState>>();

  /**
   * Cache of 'any' evaluators keyed by the set of states. Set equality ignores order and
   * duplicates, so conditions listing {S1, S2} and {S2, S1} share one evaluator.
   */
  private final Map<Set<FulfillmentState>, AnyConditionEvaluator<FulfillmentState>> anyEvalutors                    =
                                                                                                                      new HashMap<Set<FulfillmentState>, AnyConditionEvaluator<FulfillmentState>>();

  /**
   * Same caching as anyEvalutors, for 'none' conditions.
   */
  private final Map<Set<FulfillmentState>, NoneConditionEvaluator<FulfillmentState>> noneEvalutors                  =
                                                                                                                      new HashMap<Set<FulfillmentState>, NoneConditionEvaluator<FulfillmentState>>();

  /** Point of no return map by product spec, order component spec and fulfillment state. */
  private final Map<MultiKey, PointOfNoReturnType>            pointOfNoReturn                                       =
                                                                                                                      new HashMap<MultiKey, PointOfNoReturnType>();
  
  /** Point of no return map by product spec and point of no return value. */
  private final Map<MultiKey, PointOfNoReturnType>            pointOfNoReturnBySpec                                 =
                                                                                                                      new HashMap<MultiKey, PointOfNoReturnType>();

  /**
   * Lazy cache behind getOrderComponentsForStage, keyed by (stage, product spec, fulfillment
   * mode). It is synchronized because it fills after construction, and only non-empty results are
   * stored.
   */
  private final Map<MultiKey, Collection<OrderComponentSpec>> orderComponentsForStage                               =
                                                                                                                      Collections.synchronizedMap(new HashMap<MultiKey, Collection<OrderComponentSpec>>());

  /**
   * Product specs for which the spec itself or any ancestor declares a point of no return; filled
   * as a side effect of buildOrchestrationPlanComponents.
   */
  private final Set<ProductSpec>                              productSpecHasPointOfNoReturn                         =
                                                                                                                      new HashSet<ProductSpec>();

  /** Order item parameter binding map. */
  private final Map<MultiKey, OrderItemParameterBindingType>   paramBindingsByItemAndParamSpecs                       =
                                                                                                                      Collections.synchronizedMap(new HashMap<MultiKey, OrderItemParameterBindingType>());

  /** Order item parameter specification map by identification key. */
  private Map<String, OrderItemParameterSpecificationType>    paramSpecsByKey;

  /**
   * Transformed order item composition rule evaluators, keyed like
   * orderItemCompositionRuleEvaluators by (order item spec key, product spec key).
   */
  private final Map<MultiKey, List<TransformedOrderItemCompositionRuleEvaluator>> transformedOrderItemCompositionRuleEvaluators  =
                                                                                                                      new HashMap<MultiKey, List<TransformedOrderItemCompositionRuleEvaluator>>();
  
  /**
   * Constructs Model from file.
   * 
   * @param modelFileName model file name
   * @throws XmlException on xml deserialization error
   * @throws IOException on OrchestrationModel file read error
   */
  public Model(final String modelFileName)
    throws XmlException, IOException
  {
    // Parsing runs before any field is set up, so an XmlException or IOException from reading the
    // file leaves no Model behind.
    this(parseOrchestrationModel(modelFileName));
  }

  /**
   * Constructs model from document.
   * 
   * @param model orchestration model document
   */
  public Model(final OrchestrationModelType model)
  {
    // A single document is wrapped in a one-element list so that every constructor runs the same
    // initialize path over a collection.
    final Collection<OrchestrationModelType> models = new ArrayList<OrchestrationModelType>();

    models.add(model);

    setOrchestrationModel(models);

    initialize(getOrchestrationModel());
  }

  /**
   * Constructs model from documents.
   * 
   * @param orchestrationModels orchestration models
   */
  public Model(final Collection<OrchestrationModelType> orchestrationModels)
  {
    setOrchestrationModel(orchestrationModels);

    initialize(orchestrationModels);
  }

  private void setOrchestrationModel(final Collection<OrchestrationModelType> models)
  {
    orchestrationModels = models;
  }

  /**
   * Returns the stored collection itself, not a copy.
   */
  public Collection<OrchestrationModelType> getOrchestrationModel()
  {
    return orchestrationModels;
  }

  public OrderComponentSpec getEntity(final OrderComponentSpecRef entityRef)
  {
    return getEntity(entityRef, OrderComponentSpec.type);
  }

  public ProductSpec getEntity(final ProductSpecRef entityRef)
  {
    return getEntity(entityRef, ProductSpec.type);
  }

  /**
   * Results go into a HashSet sized to the input. References that resolve to the same spec
   * therefore yield one entry, and the input order is lost.
   */
  public Collection<ProductSpec> getEntities(final Collection<ProductSpecRef> entityRefs)
  {
    final Collection<ProductSpec> results = new HashSet<ProductSpec>(entityRefs.size());

    for(final ProductSpecRef entityRef : entityRefs)
    {
      results.add(getEntity(entityRef));
    }

    return results;
  }

  public OrderItemSpec getEntity(final OrderItemSpecRef entityRef)
  {
    return getEntity(entityRef, OrderItemSpec.type);
  }

  /**
   * Looks the entity up by an EntityKey of name, namespace and schema type; the composition rule
   * indexes below use the same key shape.
   */
  @Override
  public EntityType getEntity(final String name, final String namespace, final SchemaType schemaType)
  {
    return getEntity(new EntityKey(name, namespace, schemaType));
  }

  // entityNameMap Needs to allow for null values. So instead we'll set names we
  // don't want to override to a static marker and when we check for names
  // convert back to null.
  private final String NULL_NAME = ":ORACLE_OSM_NULL_NAME___!";

  /**
   * Caches names in the inherited entityNameMap. A map value of null cannot be told apart from a
   * missing entry, so an unnamed entity is cached as the NULL_NAME marker and turned back into
   * null on the way out. Repeat calls for unnamed entities therefore also hit the cache.
   */
  @Override
  public String getEntityName(final LocalEntityType entity)
  {
    String name = entityNameMap.get(entity);

    if(name == null)
    {
      name = StringUtils.defaultString(entity.getName(), NULL_NAME);

      entityNameMap.put(entity, name);
    }

    // A reference comparison is enough here. defaultString returns the marker object itself, so a
    // cached marker is the identical instance.
    if(NULL_NAME == name)
    {
      return null;
    }

    return name;
  }

  /**
   * Reference names are returned as they are, without caching or marker handling, so an unnamed
   * reference gives null.
   */
  @Override
  public final String getEntityName(final EntityReferenceType entity)
  {
    return entity.getName();
  }

  /**
   * A missing namespace becomes the NULL_NAME marker and, unlike in getEntityName, stays that way.
   * Both namespace overloads use the same default, so keys built from an entity and from a
   * reference to it agree.
   */
  @Override
  public String getEntityNamespace(final EntityType entity)
  {
    return StringUtils.defaultString(entity.getNamespace(), NULL_NAME);
  }

  @Override
  public String getEntityNamespace(final EntityReferenceType entity)
  {
    return StringUtils.defaultString(entity.getNamespace(), NULL_NAME);
  }

  /**
   * Resolves the file name to a URL through URLHelper and parses from a reader over it. The
   * finally block closes the reader quietly whether parsing succeeds or throws, so a close error
   * never replaces the XmlException of a failed parse.
   */
  public static final OrchestrationModelType parseOrchestrationModel(final String modelFileName)
    throws XmlException, IOException
  {
    final URL url = URLHelper.createURL(modelFileName);

    final Reader resourceAsReader = URLHelper.getResourceAsReader(url);

    try
    {
      return parseOrchestrationModel(resourceAsReader);
    }
    finally
    {
      IOUtils.closeQuietly(resourceAsReader);
    }
  }

  public static final OrchestrationModelType parseOrchestrationModel(final Reader modelReader)
    throws XmlException, IOException
  {
    // Parses with PARSE_OPTIONS and returns the root orchestrationModel element, dropping the
    // document wrapper.
    return OrchestrationModelDocument.Factory.parse(modelReader, PARSE_OPTIONS).getOrchestrationModel();
  }

  /**
   * Builds a free-standing reference object from the shared parse options, with the given name and
   * namespace.
   */
  public static final EntityReferenceType createEntityReference(final String name, final String namespace)
  {
    final EntityReferenceType entityRef = EntityReferenceType.Factory.newInstance(PARSE_OPTIONS);

    entityRef.setName(name);
    entityRef.setNamespace(namespace);

    return entityRef;
  }

  /**
   * Runs the constraint evaluator over each model and, for any model with constraint errors, logs
   * the collected messages at info level. Nothing is thrown to the caller. Any exception,
   * including one while building the evaluator, is logged as an error, and the remaining models
   * are then skipped.
   */
  public void validateModel()
  {
    try
    {
      // One evaluator, built from the XMLBeans type system of the model schema, is reused for
      // every model in the loop.
      final ModelBehaviorEvaluator behaviorEvaluator =
        new ModelBehaviorEvaluator(OrchestrationModelType.type.getTypeSystem());

      for(final OrchestrationModelType model : getOrchestrationModel())
      {
        final boolean modelHasConstraintErrors = behaviorEvaluator.evaluateBehavior(model);

        if(modelHasConstraintErrors)
        {
          // The leading separator starts the logged block on its own line, and each message is
          // followed by a separator as well.
          final StringBuilder builder = new StringBuilder().append(SystemUtils.LINE_SEPARATOR);

          for(final ConstraintBehaviorEvent event : behaviorEvaluator.getEvents())
          {
            for(final String message : event.getMessages())
            {
              builder.append(message + SystemUtils.LINE_SEPARATOR);
            }
          }

          LOG.info(builder.toString());
        }
      }
    }
    catch(final Exception e)
    {
      LOG.error("Failed to load constraint rule", e);
    }
  }

  /**
   * Path expression over the children of the model root, so every top-level element, whatever its
   * type, is a candidate entity.
   */
  final static String XQ_GET_ENTITIES = "$this/*";

  /**
   * Initializes entities.
   * 
   * @param models orchestration models
   */
  private void initialize(final Collection<OrchestrationModelType> models)
  {
    // Pass one registers every entity from every model before any lookup runs. A reference can
    // therefore point to an entity that appears later in the same document or in another model.
    for(final OrchestrationModelType model : models)
    {
      final XmlObject[] entities = model.selectPath(XQ_GET_ENTITIES);

      for(final XmlObject entity : entities)
      {
        // Top-level elements that are not entities are logged at debug level and skipped.
        if(entity instanceof EntityType)
        {
          LOG.debug("Found EntityType object. " + entity.toString());
          addEntity((EntityType)entity);
        }
        else
        {
          LOG.debug("Found non-EntityType object in return. " + entity.toString());
        }
      }
    }

    // Indexes each order item spec's local conditions and hierarchies, so getCondition and
    // getHierarchy answer with one map lookup instead of scanning the arrays.
    for(final OrderItemSpec entity : this.<OrderItemSpec>getEntities(OrderItemSpec.type))
    {
      for(final OrchestrationConditionType property : entity.getConditionArray())
      {
        ((Map)orderItemSpecLocalEntities).put(new MultiKey(entity, property.getName(), property.schemaType()), property);
      }

      for(final OrderItemHierarchyType hierarchy : entity.getHierarchyArray())
      {
        ((Map)orderItemSpecLocalEntities).put(new MultiKey(entity, hierarchy.getName(), hierarchy.schemaType()), hierarchy);
      }
    }

    // For each order component spec, builds its decomposition rules, descendant set, ancestor list
    // and external states. The ancestor entry is put before buildExternalFulfillmentStates runs,
    // because that method reads it through getAncestors.
    for(final OrderComponentSpec orderComponent : this.<OrderComponentSpec>getEntities(OrderComponentSpec.type))
    {
      rulesByOrderComponent.put(orderComponent, buildRulesForTargetOrderComponent(orderComponent));

      final Collection<OrderComponentSpec> childOrderComponents = new HashSet<OrderComponentSpec>();

      // Checks every spec, including orderComponent itself, against orderComponent, so this step
      // is quadratic in the number of order component specs.
      for(final OrderComponentSpec childOrderComponent : this.<OrderComponentSpec>getEntities(OrderComponentSpec.type))
      {
        childOrderComponents.addAll(getDescendents(orderComponent, childOrderComponent));
      }

      // The root is added explicitly because the helper only returns specs that extend it, never
      // the spec itself.
      childOrderComponents.add(orderComponent);

      orderComponentsByHierarchy.put(orderComponent, Collections.unmodifiableCollection(childOrderComponents));
      ancestorOrderComponentSpecs.put(orderComponent, buildAncestors(orderComponent));
      externalFulfillmentStateByOrderComponent.put(orderComponent, buildExternalFulfillmentStates(orderComponent));
    }

    // Runs after the order component loop because the depends-upon and executable checks expand
    // produced specs through orderComponentsByHierarchy.
    for(final OrchestrationSequenceType sequence : this.<OrchestrationSequenceType>getEntities(OrchestrationSequenceType.type))
    {
      // buildSequenceStages throws OrchestrationPlanGeneratorRuntimeException when the stages
      // cannot be ordered, which aborts construction.
      sequenceStages.put(sequence, buildSequenceStages(sequence));

      for(final OrchestrationStageType stage : sequence.getStageArray())
      {
        for(final String stageName : stage.getDependsOnStageArray())
        {
          // One entry per declared dependency. A stage that depends on two stages gets two keys
          // that differ only in the stage name.
          orderComponentsStageDependsUpon.put(new MultiKey(sequence, stage, stageName),
            buildOrderComponentsStageDependsUpon(sequence, stageName));
        }

        sequenceStageExecutableOrderComponents.put(new MultiKey(sequence, stage),
          buildSequenceStageExecutableOrderComponents(sequence, stage.getName()));
      }
    }

    // The first product spec pass builds descendants, ancestors, fulfillment modes and the spec's
    // own plan index. Components and transitions wait for the second pass, because they read the
    // plans of ancestors, which may not be indexed yet.
    for(final ProductSpec entity : this.<ProductSpec>getEntities(ProductSpec.type))
    {
      final Collection<ProductSpec> childProductSpecs = new HashSet<ProductSpec>();

      for(final ProductSpec childOrderComponent : this.<ProductSpec>getEntities(ProductSpec.type))
      {
        childProductSpecs.addAll(getDescendents(entity, childOrderComponent));
      }

      childProductSpecs.add(entity);
      descendentProductSpecs.put(entity, Collections.unmodifiableCollection(childProductSpecs));
      // Ancestors are stored before the mode loop below reads them through ancestorProductSpecs.
      ancestorProductSpecs.put(entity, Collections.unmodifiableCollection(buildAncestors(entity)));

      final List<FulfillmentModeType> fulfillmentModes = new ArrayList<FulfillmentModeType>();

      // Modes come from the plans of the spec and of every ancestor, nearest first. Plans with no
      // mode reference add nothing here.
      for(final ProductSpec ancestor : ancestorProductSpecs.get(entity))
      {
        for(final OrchestrationPlanType orchestrationPlan : ancestor.getOrchestrationPlanArray())
        {
          if(orchestrationPlan.getFulfillmentMode() != null)
          {
            final FulfillmentModeType fulfillmentMode =
              getEntity(orchestrationPlan.getFulfillmentMode(), FulfillmentModeType.type);
            fulfillmentModes.add(fulfillmentMode);
          }
        }
      }

      // A product spec without any named mode still gets the placeholder mode, so the second pass
      // builds components and transitions for it under EMPTY_FULFILLMENT_MODE.
      if(fulfillmentModes.isEmpty())
      {
        fulfillmentModes.add(EMPTY_FULFILLMENT_MODE);
      }

      fulfillmentModesByProductSpec.put(entity, fulfillmentModes);

      // Only the spec's own plans are indexed. Inherited plans are reached later by walking the
      // ancestors and calling getOrchestrationPlan for each.
      for(final OrchestrationPlanType orchestrationPlan : entity.getOrchestrationPlanArray())
      {
        final FulfillmentModeRef fulfillmentModeRef = orchestrationPlan.getFulfillmentMode();
        FulfillmentModeType fulfillmentMode = null;

        // A plan with no mode reference is stored under the placeholder mode. Its missing name
        // gives null and its missing namespace gives the NULL_NAME marker in the key, which is the
        // same key getOrchestrationPlan builds for EMPTY_FULFILLMENT_MODE.
        if(fulfillmentModeRef != null)
        {
          fulfillmentMode = getEntity(orchestrationPlan.getFulfillmentMode(), FulfillmentModeType.type);
        }
        else
        {
          fulfillmentMode = EMPTY_FULFILLMENT_MODE;
        }

        orchestrationPlans.put(
          new MultiKey(getEntityName(entity), getEntityNamespace(entity), getEntityName(fulfillmentMode),
            getEntityNamespace(fulfillmentMode)), orchestrationPlan);
        orchestrationPlanTransitions.put(orchestrationPlan, Arrays.asList(orchestrationPlan.getTransitionArray()));
      }
    }

    // Collected across all product specs and modes, so each distinct warning text is logged once,
    // in a single warn call at the end.
    final Set<String> circularDependencyWarnings = new HashSet<String>();

    // Second pass: by now every spec's own plans are indexed, so the builders below can look up an
    // ancestor's plan for the same mode.
    for(final ProductSpec productSpec : this.<ProductSpec>getEntities(ProductSpec.type))
    {
      for(final FulfillmentModeType fulfillmentMode : fulfillmentModesByProductSpec.get(productSpec))
      {
        orchestrationPlanComponents.put(new MultiKey(productSpec, fulfillmentMode), buildOrderComponents(productSpec,
          fulfillmentMode));

        // Besides returning the components, this call records points of no return for the spec as
        // a side effect.
        final Collection<OrchestrationPlanOrderComponent> orchestrationPlanOrderComponents =
          buildOrchestrationPlanComponents(productSpec, fulfillmentMode);

        orchestrationPlanOrderComponentDef.put(new MultiKey(productSpec, fulfillmentMode),
          orchestrationPlanOrderComponents);

        for(final OrchestrationPlanOrderComponent component : orchestrationPlanOrderComponents)
        {
          // Lets getOrchestrationPlanOrderComponent find a definition without scanning the list.
          // When two definitions resolve to the same spec, the one later in the list is kept.
          orchestrationPlanOrderComponentsByProductSpecMode.put(
            new MultiKey(productSpec, fulfillmentMode, getEntity(component)), component);
        }

        // Transitions use the same four-string key as orchestrationPlans, so
        // getOrchestrationPlanTransitions matches by names rather than by object identity.
        transitionsByFulfillmentModeProductSpec.put(
          new MultiKey(getEntityName(productSpec), getEntityNamespace(productSpec), getEntityName(fulfillmentMode),
            getEntityNamespace(fulfillmentMode)),
          buildTransitions(productSpec, fulfillmentMode, circularDependencyWarnings));
      }
    }

    if(circularDependencyWarnings.size() > 0)
    {
      LOG.warn(circularDependencyWarnings);
    }
    // Populate the map into memory
    buildFulfillmentState();
    buildStateMapping();
    // The composition rule builders resolve states through fulfillmentStateMap, so they must run
    // after buildFulfillmentState; getFulfillmentState throws for a state that was not registered.
    buildOrderItemCompositionRules();
    buildOrderCompositionRules();
    buildTransformedOrderItemCompositionRules();

    if(LOG.isDebugEnabled())
    {
      for(final Map.Entry<MultiKey, Set<Transition>> entry : transitionsByFulfillmentModeProductSpec.entrySet())
      {
        // Key parts 0 and 1 are the product spec name and namespace of the four-part key.
        LOG.debug(entry.getKey().getKey(0) + " , " + entry.getKey().getKey(1));

        for(final Transition t : entry.getValue())
        {
          LOG.debug(t);
        }
      }
    }

    LOG.info("Initializing orchestration model - COMPLETED");
  }

  /**
   * Looks up by the string value of the condition reference and returns null when the spec
   * declares no condition of that name.
   */
  public OrchestrationConditionType getCondition(final OrderItemSpec orderItemSpec, final OrchestrationConditionRef conditionRef)
  {
    return (OrchestrationConditionType)orderItemSpecLocalEntities.get(new MultiKey(orderItemSpec,
      conditionRef.getStringValue(), OrchestrationConditionType.type));
  }

  /**
   * Returns null when the spec declares no hierarchy of that name.
   */
  public OrderItemHierarchyType getHierarchy(final OrderItemSpec orderItemSpec, final String hierachyName)
  {
    return (OrderItemHierarchyType)orderItemSpecLocalEntities.get(new MultiKey(orderItemSpec, hierachyName,
      OrderItemHierarchyType.type));
  }

  /**
   * Linear scan in declaration order; the first stage with the given name wins.
   */
  public OrchestrationStageType getOrchestrationStage(final OrchestrationSequenceType sequence, final String stageName)
  {
    for(final OrchestrationStageType stage : sequence.getStageArray())
    {
      if(stage.getName().equals(stageName))
      {
        return stage;
      }
    }

    // Reached only when no stage matches; Validate.notNull receives null with a message that names
    // the stage and the sequence.
    Validate.notNull(null, "Cannot locate stage {0} in sequence {1}.", stageName, sequence);

    return null;
  }

  /**
   * Each source reference is widened to the spec plus its descendants. The union is returned in a
   * HashSet, so overlapping sources add each spec once.
   */
  public Collection<OrderComponentSpec> getRuleSourceComponents(final DecompositionRuleType rule)
  {
    final Collection<OrderComponentSpec> results = new HashSet<OrderComponentSpec>();

    for(final OrderComponentSpecRef orderComponentRef : rule.getSourceArray())
    {
      results.addAll(getDescendents((OrderComponentSpec)getEntity(orderComponentRef, OrderComponentSpec.type)));
    }

    return results;
  }

  /**
   * Union of the rules for each target; a rule reached through several targets appears once.
   */
  public Collection<DecompositionRuleType> getRulesForTargetOrderComponent(final Collection<OrderComponentSpec> targetOrderComponents)
  {
    final Collection<DecompositionRuleType> results = new HashSet<DecompositionRuleType>();

    for(final OrderComponentSpec orderComponent : targetOrderComponents)
    {
      results.addAll(getRulesForTargetOrderComponent(orderComponent));
    }

    return results;
  }

  /**
   * Returns all decomposition rules where the rule's target order component type
   * matches the supplied type.
   * 
   * @param targetOrderComponent order component type
   * @return all matching rules, or an empty list if none are matched
   */
  public Collection<DecompositionRuleType> getRulesForTargetOrderComponent(final OrderComponentSpec targetOrderComponent)
  {
    final Collection<DecompositionRuleType> results = rulesByOrderComponent.get(targetOrderComponent);

    if(results == null)
    {
      return Collections.emptyList();
    }

    return results;
  }

  /**
   * Scans every decomposition rule on each call, and initialize calls it once per order component
   * spec. Matching is exact, so a rule whose target resolves to a parent spec is not listed under
   * the child.
   */
  private Collection<DecompositionRuleType> buildRulesForTargetOrderComponent(final OrderComponentSpec targetOrderComponent)
  {
    final Collection<DecompositionRuleType> results = new HashSet<DecompositionRuleType>();

    for(final DecompositionRuleType rule : this.<DecompositionRuleType>getEntities(DecompositionRuleType.type))
    {
      final OrderComponentSpec orderComponent = getEntity(rule.getTarget());

      // A target that resolves to no registered spec gives null, and the rule is skipped.
      if(orderComponent != null && targetOrderComponent.equals(orderComponent))
      {
        results.add(rule);
      }
    }

    return results;
  }

  public Collection<OrderComponentSpec> getOrderComponentsStageDependsUpon(final OrchestrationSequenceType decompSequence,
    final OrchestrationStageType stage, final String dependsOnStage)
  {
    final Collection<OrderComponentSpec> results = orderComponentsStageDependsUpon.get(new MultiKey(decompSequence,
      stage, dependsOnStage));

    if(results == null)
    {
      return Collections.emptyList();
    }

    return results;
  }

  /**
   * Every stage with the given name contributes the spec it produces plus that spec's descendants.
   * An unknown stage name yields an empty set.
   */
  public Collection<OrderComponentSpec> buildOrderComponentsStageDependsUpon(final OrchestrationSequenceType decompSequence,
    final String dependsOnStage)
  {
    final Collection<OrderComponentSpec> results = new HashSet<OrderComponentSpec>();

    for(final OrchestrationStageType currentStage : decompSequence.getStageArray())
    {
      if(currentStage.getName().equals(dependsOnStage))
      {
        results.addAll(getDescendents(currentStage.getProduces()));
      }
    }

    return results;
  }

  /**
   * Resolves each reference and unions the descendant sets, roots included.
   */
  public Collection<OrderComponentSpec> getDescendentOrderComponents(final OrderComponentSpecRef[] orderComponentRefs)
  {
    final Collection<OrderComponentSpec> results = new HashSet<OrderComponentSpec>();

    // For each target order component types...
    for(final OrderComponentSpecRef targetOrderComponentTypeRef : orderComponentRefs)
    {
      final OrderComponentSpec targetOrderComponent = getEntity(targetOrderComponentTypeRef);

      results.addAll(getDescendents(targetOrderComponent));
    }

    return results;
  }

  /**
   * Unknown specs give an empty list instead of null, so callers can iterate the result directly.
   */
  public Collection<OrderComponentSpec> getDescendents(final OrderComponentSpec orderComponent)
  {
    Collection<OrderComponentSpec> descendents = orderComponentsByHierarchy.get(orderComponent);

    if(descendents == null)
    {
      descendents = Collections.emptyList();
    }

    return descendents;
  }

  /**
   * Returns all order component types that are decendents of a given order
   * component type, including that type.
   * 
   * @param orderComponentRef root order component type reference
   * @return all descendent component types including the root type
   */
  public Collection<OrderComponentSpec> getDescendents(final OrderComponentSpecRef orderComponentRef)
  {
    return getDescendents(getEntity(orderComponentRef));
  }

  /**
   * Returns descendent, together with the intermediate specs on its extends chain, when that chain
   * reaches orderComponent; otherwise returns an empty set. Example: with C extends B and B
   * extends A, a call for (A, C) finds that C extends B rather than A. It recurses into (A, B),
   * which returns {B}, and so yields {B, C}. A call for (A, A) returns an empty set when A extends
   * nothing.
   */
  private Collection<OrderComponentSpec> getDescendents(final OrderComponentSpec orderComponent,
    final OrderComponentSpec descendent)
  {
    final Collection<OrderComponentSpec> result = new HashSet<OrderComponentSpec>();

    if(descendent.isSetExtends())
    {
      final OrderComponentSpecRef extendsFromOrderComponent = descendent.getExtends();

      // The parent is matched by name and namespace, not by object identity.
      if(extendsFromOrderComponent.getName().equals(orderComponent.getName())
        && extendsFromOrderComponent.getNamespace().equals(orderComponent.getNamespace()))
      {
        result.add(descendent);
      }
      else
      {
        // An empty result means the chain never reaches orderComponent, so descendent is left out
        // as well.
        final Collection<OrderComponentSpec> parents =
          getDescendents(orderComponent, getEntity(extendsFromOrderComponent));

        if(!parents.isEmpty())
        {
          result.addAll(parents);
          result.add(descendent);
        }
      }
    }

    return result;
  }

  /**
   * Product spec version of getDescendentOrderComponents: the union of each referenced spec and
   * everything below it.
   */
  public Collection<ProductSpec> getDescendentProductSpecs(final ProductSpecRef[] productRefs)
  {
    final Collection<ProductSpec> results = new HashSet<ProductSpec>();

    // For each target product types...
    for(final ProductSpecRef targetProductTypeRef : productRefs)
    {
      final ProductSpec targetProduct = getEntity(targetProductTypeRef);

      results.addAll(getDescendents(targetProduct));
    }

    return results;
  }

  /**
   * True when source is target or extends it, directly or indirectly.
   */
  public boolean isTypeOf(final ProductSpec source, final ProductSpec target)
  {
    return getDescendents(target).contains(source);
  }

  /**
   * True when some ancestor of source, source included, lies in the descendant set of some target,
   * meaning source equals or extends one of the targets. Example: with C extends B and target list
   * [B], the ancestors {C, B} meet the descendants {B, C}, giving true.
   */
  public boolean isTypeOf(final ProductSpec source, final ProductSpecRef[] target)
  {
    return CollectionUtils.containsAny(getAncestors(source), getDescendentProductSpecs(target));
  }

  /**
   * Returns all product types that are decendents of a given product type,
   * including that type.
   * 
   * @param product root product type
   * @return all descendent product types including the root type
   */
  public Collection<ProductSpec> getDescendents(final ProductSpec product)
  {
    // Returns null, not an empty collection, for a spec not registered at construction.
    return descendentProductSpecs.get(product);
  }

  public Collection<ProductSpec> getDescendents(final ProductSpecRef productRef)
  {
    return descendentProductSpecs.get(getEntity(productRef));
  }

  public Collection<ProductSpec> getAncestors(final ProductSpec product)
  {
    return ancestorProductSpecs.get(product);
  }

  /**
   * Recurses up the extends chain. The ordered set keeps the spec first and places each parent
   * after its child.
   */
  private Collection<ProductSpec> buildAncestors(final ProductSpec product)
  {
    final Collection<ProductSpec> result = ListOrderedSet.listOrderedSet(new HashSet<ProductSpec>());

    result.add(product);

    if(product.isSetExtends())
    {
      result.addAll(buildAncestors(getEntity(product.getExtends())));
    }

    return result;
  }

  /**
   * Product version of the order component helper. It returns an insertion-ordered set instead,
   * and an immutable empty set when descendent extends nothing.
   */
  private Collection<ProductSpec> getDescendents(final ProductSpec product, final ProductSpec descendent)
  {
    final Collection<ProductSpec> result;

    if(descendent.isSetExtends())
    {
      result = ListOrderedSet.listOrderedSet(new HashSet<ProductSpec>());

      final ProductSpecRef extendsFromProductSpec = descendent.getExtends();

      if(extendsFromProductSpec.getName().equals(product.getName())
        && extendsFromProductSpec.getNamespace().equals(product.getNamespace()))
      {
        result.add(descendent);
      }
      else
      {
        final Collection<ProductSpec> parents = getDescendents(product, getEntity(extendsFromProductSpec));

        if(!parents.isEmpty())
        {
          result.addAll(parents);
          result.add(descendent);
        }
      }
    }
    else
    {
      result = Collections.emptySet();
    }

    return result;
  }

  public Collection<OrderComponentSpec> getAncestors(final OrderComponentSpec orderComponentSpec)
  {
    return ancestorOrderComponentSpecs.get(orderComponentSpec);
  }

  /**
   * Returns an ordered collection of OrderComponentSpecs that is made up of the
   * entity and all of its ancestors.
   * 
   * The order of the collection is the same as if a recursive switch was
   * performed by starting with the leafmost component.
   * 
   * @param orderComponentSpec order component spec to start from
   * @return the spec followed by its ancestors
   */
  private Collection<OrderComponentSpec> buildAncestors(final OrderComponentSpec orderComponentSpec)
  {
    final Collection<OrderComponentSpec> result = ListOrderedSet.listOrderedSet(new HashSet<OrderComponentSpec>());

    result.add(orderComponentSpec);

    if(orderComponentSpec.isSetExtends())
    {
      // The parent's own list is built recursively and appended, so the result reads leaf first
      // and root last, for example [C, B, A] for C extends B extends A.
      result.addAll(buildAncestors(getEntity(orderComponentSpec.getExtends())));
    }

    return result;
  }

  /**
   * Returns a read-only view; specs unknown to the model give an empty list.
   */
  private List<String> getExternalFulfillmentStates(final OrderComponentSpec orderComponentSpec)
  {
    if(externalFulfillmentStateByOrderComponent.containsKey(orderComponentSpec))
    {
      return Collections.unmodifiableList(externalFulfillmentStateByOrderComponent.get(orderComponentSpec));
    }

    return Collections.emptyList();
  }

  /**
   * Relies on ancestorOrderComponentSpecs already holding this spec, which initialize ensures.
   * State names are appended ancestor by ancestor, nearest first.
   */
  private List<String> buildExternalFulfillmentStates(final OrderComponentSpec orderComponentSpec)
  {
    final ArrayList<String> externalFulfillmentStates = new ArrayList<String>();

    for(final OrderComponentSpec ancestor : getAncestors(orderComponentSpec))
    {
      for(final ExternalFulfillmentStateType externalFulfillmentState : ancestor.getExternalFulfillmentStateArray())
      {
        externalFulfillmentStates.add(externalFulfillmentState.getName());
      }
    }

    return externalFulfillmentStates;
  }

  /**
   * Orders stages so that each comes after every stage it depends on. Each pass of the outer loop
   * places the first remaining stage whose dependencies are all placed, then starts over. Example:
   * A; B depends on A; C depends on B gives A, then B, then C. If a pass places nothing, because
   * of a cycle or a dependency on a stage name missing from the sequence, the remaining names are
   * reported in an exception.
   */
  private Map<String, OrchestrationStageType> buildSequenceStages(final OrchestrationSequenceType orchestrationSequence)
  {
    final Map<String, OrchestrationStageType> allStages = new HashMap<String, OrchestrationStageType>();

    // Stages are indexed by name; a repeated name keeps the stage declared last.
    for(final OrchestrationStageType stage : orchestrationSequence.getStageArray())
    {
      allStages.put(stage.getName(), stage);
    }

    // The remaining names come from a HashMap key set. Among stages that are ready at the same
    // time, the pick therefore follows hash order rather than declaration order.
    final List<String> remainingStages = new ArrayList<String>(allStages.keySet());
    final Map<String, OrchestrationStageType> stagesInSequence = new LinkedHashMap<String, OrchestrationStageType>();

    while(!remainingStages.isEmpty())
    {
      final int remainingCount = remainingStages.size();

      for(final String stageName : remainingStages)
      {
        final OrchestrationStageType stage = allStages.get(stageName);

        if(ArrayUtils.isEmpty(stage.getDependsOnStageArray())
          || stagesInSequence.keySet().containsAll(Arrays.asList(stage.getDependsOnStageArray())))
        {
          stagesInSequence.put(stage.getName(), stage);
          remainingStages.remove(stage.getName());
          // Leaving the loop right after the removal avoids a ConcurrentModificationException from
          // the list iterator, and the next pass starts with the updated set of placed stages.
          break;
        }
      }

      // No stage was placed in this pass, so no later pass could make progress either.
      if(remainingStages.size() == remainingCount)
      {
        throw new OrchestrationPlanGeneratorRuntimeException("Cannot order stages " + remainingStages
          + " in sequence " + getEntityName(orchestrationSequence) + ".");
      }
    }

    // The LinkedHashMap keeps the computed order, and callers get a read-only view.
    return Collections.unmodifiableMap(stagesInSequence);
  }

  /**
   * Returns null for a sequence not registered at construction.
   */
  public Map<String, OrchestrationStageType> getSequenceStages(final OrchestrationSequenceType orchestrationSequence)
  {
    return sequenceStages.get(orchestrationSequence);
  }

  /**
   * Takes the spec and each of its ancestors, and unions the descendants of every component named
   * in that ancestor's plan for this mode. An ancestor without a plan for the mode contributes
   * nothing.
   */
  private Collection<OrderComponentSpec> buildOrderComponents(final ProductSpec productSpec,
    final FulfillmentModeType fulfillmentMode)
  {
    final Collection<OrderComponentSpec> results = new HashSet<OrderComponentSpec>();

    for(final ProductSpec ancestorProductSpec : getAncestors(productSpec))
    {
      final OrchestrationPlanType ancestorOrchestrationPlan = getOrchestrationPlan(ancestorProductSpec, fulfillmentMode);

      if(ancestorOrchestrationPlan != null)
      {
        for(final OrchestrationPlanOrderComponent orderComponentRef : ancestorOrchestrationPlan.getComponentArray())
        {
          results.addAll(getDescendents(getEntity(orderComponentRef)));
        }
      }
    }

    return results;
  }

  /**
   * Returns the component definitions of the plans of the spec and its ancestors for this mode,
   * and fills three point-of-no-return indexes along the way. All of them are keyed under the leaf
   * product spec, so lookups for a spec see definitions declared on its ancestors.
   */
  private Collection<OrchestrationPlanOrderComponent> buildOrchestrationPlanComponents(
    final ProductSpec productSpec, final FulfillmentModeType fulfillmentMode)
  {
    final Collection<OrchestrationPlanOrderComponent> results = new ArrayList<OrchestrationPlanOrderComponent>();
    
    // Definitions are read from every ancestor, nearest first. A name repeated along the chain
    // keeps the definition from the farthest ancestor, since that one is put last.
    for(final ProductSpec ancestorProductSpec : getAncestors(productSpec))
    {
      boolean hasPonrDefined = false;

      // build the point of no return map of product spec and point of no return value
      for(final PointOfNoReturnType ponr : ancestorProductSpec.getPointOfNoReturnArray())
      {
        pointOfNoReturnBySpec.put(new MultiKey(productSpec, ponr.getName()), ponr);
        hasPonrDefined = true;
      }
      
      if(hasPonrDefined)
      {
        productSpecHasPointOfNoReturn.add(productSpec);
      }
    }
    
    // This second walk must follow the first, because the mapping below looks up
    // point-of-no-return definitions by name in pointOfNoReturnBySpec.
    for(final ProductSpec ancestorProductSpec : getAncestors(productSpec))
    {
      final OrchestrationPlanType ancestorOrchestrationPlan = getOrchestrationPlan(ancestorProductSpec, fulfillmentMode);

      if(ancestorOrchestrationPlan != null)
      {
        for(final OrchestrationPlanOrderComponent orderComponent : ancestorOrchestrationPlan.getComponentArray())
        {
          boolean newComponent = true;

          for(final OrchestrationPlanOrderComponent component : results)
          {
            if(!component.valueEquals(orderComponent))
            {
              newComponent = true;
            }
          }

          if(newComponent)
          {
            results.add(orderComponent);
          }
          
          // Get the list of ponr defined in an orchestrationPlanOrderComponent under fulfillment state and build a ponr map of fulfillment state 
          // with all the ponrs applicable for that fulfillment state
          final OrchestrationPlanOrderComponent.FulfillmentStatePoNR[] ponrArray = orderComponent.getFulfillmentStatePoNRArray();
                    
          // For each state listed with a point of no return on this component, records the
          // definition under (leaf product spec, component spec, state). getPoNRValue reads these
          // keys using the same registered FulfillmentStateType objects.
          for(final OrchestrationPlanOrderComponent.FulfillmentStatePoNR ponr : ponrArray)
          {
            for(final FulfillmentStateRef fs : ponr.getFulfillmentStateArray())
            {
              final FulfillmentStateType fsType = getEntity(fs, FulfillmentStateType.type);
              final String pointOfNoReturnName = ponr.getPointOfNoReturn().getStringValue();
              // A point of no return name not declared on the spec or its ancestors gives null
              // here, and getPoNRValue treats a stored null the same as no entry.
              final PointOfNoReturnType ponrDef = pointOfNoReturnBySpec.get(new MultiKey(productSpec, pointOfNoReturnName));
              final MultiKey key = new MultiKey(productSpec, getEntity(orderComponent, OrderComponentSpec.type), fsType);
              pointOfNoReturn.put(key, ponrDef);
            }
          }
        }
      }
    }

    return results;
  }

  /**
   * Gathers the transitions of the plans of the spec and its ancestors for this mode, in ancestor
   * order. As a side effect it records each data-change wait condition by transition name, for
   * getDataChangeTransitionCondition and hasDataChangeDependencies.
   */
  private Collection<OrchestrationPlanTransitionType> buildOrchestrationPlanTransitions(
    final ProductSpec productSpec, final FulfillmentModeType fulfillmentMode)
  {
    // The ordered set keeps insertion order, so transitions from the spec's own plan come before
    // inherited ones.
    final Collection<OrchestrationPlanTransitionType> results =
      ListOrderedSet.listOrderedSet(new HashSet<OrchestrationPlanTransitionType>());

    for(final ProductSpec ancestorProductSpec : getAncestors(productSpec))
    {
      final OrchestrationPlanType ancestorOrchestrationPlan = getOrchestrationPlan(ancestorProductSpec, fulfillmentMode);

      if(ancestorOrchestrationPlan != null)
      {
        for(final OrchestrationPlanTransitionType transition : ancestorOrchestrationPlan.getTransitionArray())
        {
          boolean newTransition = true;

          for(final OrchestrationPlanTransitionType existingTransition : results)
          {
            if(!existingTransition.valueEquals(transition))
            {
              newTransition = true;
              break;
            }
          }

          if(newTransition)
          {
            // add the transition
            final AbstractWaitForCondition waitForCondition = transition.getWaitForCondition();
            if((waitForCondition != null) && (waitForCondition instanceof DataChangeWaitForCondition))
            {
              transitionDataConditions.put(transition.getName(), (DataChangeWaitForCondition)waitForCondition); 
            }

            results.add(transition);
          }
        }
      }
    }

    return results;
  }

  /**
   * Returns the collection of order component types for a given product type and
   * fulfillment mode or an empty list if none are defined.
   * 
   * @param productSpec product type
   * @param fulfillmentMode fulfillment mode
   * @return all order component types defined for the product type and
   *         fulfillment mode
   */
  public Collection<OrchestrationPlanOrderComponent> getOrchestrationPlanComponents(
    final ProductSpec productSpec, final FulfillmentModeType fulfillmentMode)
  {
    final Collection<OrchestrationPlanOrderComponent> result =
      orchestrationPlanOrderComponentDef.get(new MultiKey(productSpec, fulfillmentMode));

    if(result == null)
    {
      return Collections.emptyList();
    }

    return result;
  }

  /**
   * Returns null, not an empty collection, for a pair not built at construction;
   * getOrderComponentsForStage checks for this.
   */
  public Collection<OrderComponentSpec> getOrderComponents(
    final ProductSpec productSpec, final FulfillmentModeType fulfillmentMode)
  {
    return orchestrationPlanComponents.get(new MultiKey(productSpec, fulfillmentMode));
  }

  /**
   * Returns only the plan's own transitions, or null for a plan that was not indexed.
   */
  public Collection<OrchestrationPlanTransitionType> getOrchestrationPlanTransitions(
    final OrchestrationPlanType orchestrationPlan)
  {
    return orchestrationPlanTransitions.get(orchestrationPlan);
  }

  /**
   * Returns the orchestration plan order component definition for the given
   * product type, fulfillment mode and order component type, or null if none is
   * defined.
   * 
   * @param productSpec product type
   * @param fulfillmentMode fulfillment mode
   * @param toOrderComponent order component type
   * @return orchestration plan order component, or null
   */
  public OrchestrationPlanOrderComponent getOrchestrationPlanOrderComponent(
    final ProductSpec productSpec, final FulfillmentModeType fulfillmentMode,
    final OrderComponentSpec toOrderComponent)
  {
    return orchestrationPlanOrderComponentsByProductSpecMode.get(new MultiKey(productSpec,
      fulfillmentMode, toOrderComponent));
  }

  /**
   * Returns the orchestration plan definition for the given product type and
   * fulfillment mode, or null if none is defined.
   * 
   * @param productSpec product type
   * @param fulfillmentMode fulfillment mode
   * @return orchestration plan, or null
   */
  public OrchestrationPlanType getOrchestrationPlan(final ProductSpec productSpec,
    final FulfillmentModeType fulfillmentMode)
  {
    // Builds the same four-string key as initialize, so an unnamed mode matches through a null
    // name and the NULL_NAME namespace marker.
    return orchestrationPlans.get(new MultiKey(getEntityName(productSpec),
      getEntityNamespace(productSpec), getEntityName(fulfillmentMode), getEntityNamespace(fulfillmentMode)));
  }

  public XQueryExpressionRuleHelper getXQueryExpressionRuleHelper()
  {
    return xqueryExpressionRuleHelper;
  }
  
  public DataChangeWaitForCondition getDataChangeTransitionCondition(final String transitionName)
  {
    return transitionDataConditions.get(transitionName);
  }

  /**
   * Returns the modeled and inferred transitions built for this pair as a read-only view, or an
   * empty set when the pair has none.
   */
  public Set<Transition> getOrchestrationPlanTransitions(
    final ProductSpec productSpec, final FulfillmentModeType fulfillmentMode)
  {
    final MultiKey key = new MultiKey(getEntityName(productSpec), getEntityNamespace(productSpec),
      getEntityName(fulfillmentMode), getEntityNamespace(fulfillmentMode));

    if(transitionsByFulfillmentModeProductSpec.containsKey(key))
    {
      return Collections.unmodifiableSet(transitionsByFulfillmentModeProductSpec.get(key));
    }

    return Collections.emptySet();
  }

  /**
   * Returns an indication as to whether the supplied sequence stage is
   * configured to produce any order components that will result in tasks being
   * generated.
   * 
   * @param sequence sequence
   * @param stage stage
   * @return true if the stage is configured to produce tasks
   */
  public boolean isStageProducesExecutableComponents(final OrchestrationSequenceType sequence,
    final OrchestrationStageType stage)
  {
    // Pairs that were never computed, such as a stage from a sequence not in this model, count as
    // not executable.
    final Boolean result = sequenceStageExecutableOrderComponents.get(new MultiKey(sequence, stage));

    if(result == null)
    {
      return false;
    }

    return result;
  }

  /**
   * Returns true as soon as a spec produced by a stage of that name, or any descendant of that
   * spec, is marked executable.
   */
  public boolean buildSequenceStageExecutableOrderComponents(final OrchestrationSequenceType sequence,
    final String stageName)
  {
    for(final OrchestrationStageType currentStage : sequence.getStageArray())
    {
      if(currentStage.getName().equals(stageName))
      {
        for(final OrderComponentSpec orderComponentSpec : getDescendents(currentStage.getProduces()))
        {
          if(orderComponentSpec.getIsExecutable())
          {
            return true;
          }
        }
      }
    }

    return false;
  }

  /**
   * Builds the full transition set for a product spec and mode in four steps. It expands each
   * modeled transition over the descendants of its endpoints. It records successor links and
   * checks them for cycles. It infers transitive transitions from the eligible ones. Finally it
   * adds each inferred transition whose from-to key no modeled transition already has. Cycle
   * warnings go into the shared set rather than failing the build.
   */
  private Set<Transition> buildTransitions(final ProductSpec productSpec, final FulfillmentModeType fulfillmentMode, final Set<String> circularDependencyWarnings)
  {
    final Collection<OrchestrationPlanTransitionType> planTransitions = buildOrchestrationPlanTransitions(productSpec, fulfillmentMode);
    final Set<Transition> transitions = new HashSet<Transition>();
    final Map<String, Set<String>> successorMap = new HashMap<String, Set<String>>();
    final Map<MultiKey, Transition> transitionsForInference = new HashMap<MultiKey, Transition>();

    for(final OrchestrationPlanTransitionType planTransition : planTransitions)
    {
      // Each expanded transition joins the result, whether or not it also becomes an inference
      // seed.
      for(final Transition transition : deriveTransitionsForOrderComponentSpec(planTransition))
      {
        transitions.add(transition);
        addToSuccessorMap(successorMap, productSpec, transition);

        if(transition.isEligibleForInference(this, productSpec))
        {
          // Seeds are keyed by their from-to key, so of two expanded transitions with the same key
          // only the later one remains a seed.
          transitionsForInference.put(transition.getFromToKey(), transition);
        }
      }
    }

    // A depth-first search runs from every node that has successors, and each start gets a fresh
    // path.
    for(final String orderComponentSpec : successorMap.keySet())
    {
      final Set<String> traversalPath = new LinkedHashSet<String>();
      checkCircularDependency(productSpec, fulfillmentMode, successorMap, traversalPath, orderComponentSpec, circularDependencyWarnings);
    }

    // inferTransitions grows the seed map in place. Afterwards transitionsForInference holds the
    // seeds plus everything inferred, so the return value is not needed.
    inferTransitions(transitionsForInference);

    // now process only inferred transitions that
    // don't already exist in the modelled transitions
    final List<Transition> tempList = new ArrayList<Transition>();
    // Seeds are modeled transitions themselves and are skipped here by key, leaving only inferred
    // ones. Each candidate is compared against every modeled transition in turn.
    for(final Transition transition : transitionsForInference.values())
    {
      boolean isModeledExists = false;
      for(final Transition modeledTransition : transitions)
      {
        if(transition.getFromToKey().equals(modeledTransition.getFromToKey()))
        {
          isModeledExists = true;
          break;
        }
      }

      if(!isModeledExists)
      {
        tempList.add(transition);
      }
    }

    for(final Transition transition : tempList)
    {
      transitions.add(transition);
    }

    return transitions;
  }
  
  /**
   * Records an edge from the from-name to the to-name for cycle checking. Only transitions whose
   * from side names no product, or names this product spec, are counted. Edges use component names
   * only, and self-loops are left out.
   */
  private void addToSuccessorMap(final Map<String, Set<String>> successorMap, final ProductSpec productSpec, final Transition transition)
  {
    if(!transition.getFrom().isSetProduct() || productSpec.equals(getEntity(transition.getFrom().getProduct())))
    {
      final String from = transition.getFrom().getComponent().getName();
      final String to = transition.getTo().getName();
  
      if(!from.equals(to))
      {
        if(!successorMap.containsKey(from))
        {
          successorMap.put(from, new HashSet<String>());
        }
  
        successorMap.get(from).add(to);
      }
    }
  }

  /**
   * Depth-first search that reports a cycle whenever it reaches a node already on the current
   * path. The node is removed from the path on the way back, so sibling branches start clean.
   * Example: with edges A to B and B to A, the search from A visits A, then B, then meets A on the
   * path and records A->B->A. The search from B records B->A->B, a separate warning for the same
   * cycle.
   */
  private void checkCircularDependency(final ProductSpec productSpec, final FulfillmentModeType fulfillmentMode, final Map<String, Set<String>> successorMap, final Set<String> traversalPath, final String orderComponentSpec, final Set<String> circularDependencyWarnings)
  {
    if(traversalPath.contains(orderComponentSpec))
    {
      final String warningMessage = buildCircularDependencyWarningMessage(productSpec, fulfillmentMode, traversalPath);
      circularDependencyWarnings.add(warningMessage);
    }
    else if(successorMap.containsKey(orderComponentSpec))
    {
      traversalPath.add(orderComponentSpec);

      for(final String successor : successorMap.get(orderComponentSpec))
      {
        checkCircularDependency(productSpec, fulfillmentMode, successorMap, traversalPath, successor, circularDependencyWarnings);
      }

      traversalPath.remove(orderComponentSpec);
    }
  }

  /**
   * Writes the product spec and mode names, then the path joined by arrows and closed with its
   * first element. The path is not empty here, since it contains the repeated node.
   */
  private String buildCircularDependencyWarningMessage(final ProductSpec productSpec, final FulfillmentModeType fulfillmentMode, final Set<String> path)
  {
    final StringBuilder warningMessage = new StringBuilder("Potential risk, Circular Dependency detected.\n");
    final String[] array = path.toArray(new String[0]);

    warningMessage.append("ProductSpecification : ");
    warningMessage.append(productSpec.getName());
    warningMessage.append("\n");

    warningMessage.append("FulfillmentMode : ");
    warningMessage.append(fulfillmentMode.getName());
    warningMessage.append("\n");

    for(final String entry : array)
    {
      warningMessage.append(entry).append("->");
    }

    warningMessage.append(array[0]);

    return warningMessage.toString();
  }

  /**
   * Extends the map to its transitive closure, round by round. The first round pairs every
   * transition with every other. Each later round pairs every known transition only with those
   * created in the previous round, and the loop stops after a round creates nothing. Example: from
   * A->B, B->C and C->D, round one can create A->C and B->D, round two creates A->D, and round
   * three creates nothing.
   */
  private Map<MultiKey, Transition> inferTransitions(final Map<MultiKey, Transition> transitions)
  {
    Map<MultiKey, Transition> allNewTransitions = null;

    do
    {
      if(allNewTransitions == null)
      {
        // In the first round the set of newest transitions is the whole input map.
        allNewTransitions = transitions;
      }

      // New transitions are collected in a separate map and merged only after the loops, since
      // putting into transitions while iterating its values would throw
      // ConcurrentModificationException.
      final Map<MultiKey, Transition> newTransitions = new HashMap<MultiKey, Transition>();

      for(final Transition transition1 : transitions.values())
      {
        for(final Transition transition2 : allNewTransitions.values())
        {
          // The reference comparison skips pairing a transition with itself.
          if(transition1 != transition2)
          {
            // Both orders are tried because chaining is directional: first from then to, and then
            // to then from.
            tryCreateInferredTransition(transitions, newTransitions, transition1, transition2);
            tryCreateInferredTransition(transitions, newTransitions, transition2, transition1);
          }
        }
      }

      allNewTransitions = newTransitions;
      transitions.putAll(allNewTransitions);

    } // Keep on going until no new transitions are created
    while(allNewTransitions.size() > 0);

    return transitions;
  }

  /**
   * Creates the transition implied by chaining from into to, if the Transition rules allow it. If
   * a transition with the same from-to key already exists, or was created this round, from and to
   * are only added to its ancestors. Otherwise the new transition is kept unless a key of its
   * target name followed by its source name is already present in either map.
   */
  private void tryCreateInferredTransition(final Map<MultiKey, Transition> transitions, final Map<MultiKey, Transition> newTransitions, final Transition from, final Transition to)
  {
    if(from.canMakeTransitiveTransition(to))
    {
      final Transition newTransition = Transition.createInferredTransition(from, to);

      final MultiKey newKey = newTransition.getFromToKey();

      if(transitions.containsKey(newKey))
      {
        transitions.get(newTransition.getFromToKey()).addAncestors(from, to);
      }
      else if(newTransitions.containsKey(newKey))
      {
        newTransitions.get(newTransition.getFromToKey()).addAncestors(from, to);
      }
      else
      {
        final MultiKey tempKey =
          new MultiKey(newTransition.getTo().getName(), newTransition.getFrom().getComponent().getName());

        if(!transitions.containsKey(tempKey) && !newTransitions.containsKey(tempKey))
        {
          newTransitions.put(newKey, newTransition);
        }
      }
    }
  }

  /**
   * Expands one modeled transition into the cross product of the descendants of its from and to
   * components. Example: from A, whose descendants are A and A1, to B, which has no descendants,
   * gives A to B and A1 to B. Each variant is a deep XMLBeans copy with only the component names
   * replaced, so the model document itself is left unchanged.
   */
  private Set<Transition> deriveTransitionsForOrderComponentSpec(final OrchestrationPlanTransitionType planTransition)
  {
    final Set<Transition> derivedTransitions = new HashSet<Transition>();

    for(final OrderComponentSpec fromOrderComponentSpec : getDescendents(planTransition.getFrom().getComponent()))
    {
      for(final OrderComponentSpec toOrderComponentSpec : getDescendents(planTransition.getTo()))
      {
        final OrchestrationPlanTransitionType derivedTransition =
          (OrchestrationPlanTransitionType)planTransition.copy();

        derivedTransition.getFrom().getComponent().setName(fromOrderComponentSpec.getName());
        derivedTransition.getTo().setName(toOrderComponentSpec.getName());

        derivedTransitions.add(new Transition(derivedTransition));
      }
    }

    return Collections.unmodifiableSet(derivedTransitions);
  }

  /**
   * The attribute counts as true only when it is present and true. Two threads may both miss the
   * cache and compute the value; both derive the same value from the spec, so the last put stores
   * the same answer.
   */
  public boolean isExecutable(final OrderComponentSpec orderComponentSpec)
  {
    Boolean isExecutable = isExecutableOrderComponentSpecMap.get(orderComponentSpec);

    if(isExecutable == null)
    {
      isExecutable = orderComponentSpec.isSetIsExecutable() && orderComponentSpec.getIsExecutable();
      isExecutableOrderComponentSpecMap.put(orderComponentSpec, isExecutable);
    }

    return isExecutable;
  }

  /**
   * Caches whether the executedByTask element is present, not its value.
   */
  public boolean isSetExecutedByTask(final OrderComponentSpec orderComponentSpec)
  {
    Boolean isSetExecutedByTask = isSetExecutedByTaskOrderComponentSpecMap.get(orderComponentSpec);

    if(isSetExecutedByTask == null)
    {
      isSetExecutedByTask = orderComponentSpec.isSetExecutedByTask();
      isSetExecutedByTaskOrderComponentSpecMap.put(orderComponentSpec, isSetExecutedByTask);
    }

    return isSetExecutedByTask;
  }

  /**
   * Top-level entities get {namespace}name, for example {ns}Foo, with the NULL_NAME marker as the
   * namespace when none is set. Local entities get their bare name.
   */
  public String getClarkName(final LocalEntityType entity)
  {
    final String localName = getEntityName(entity);

    if(entity instanceof EntityType)
    {
      return "{" + getEntityNamespace(((EntityType)entity)) + "}" + localName;
    }

    return localName;
  }

  /**
   * Two capturing groups: the text between a leading brace and the last closing brace that is
   * followed by text, then the rest. Both parts need at least one character, so {ns}Foo gives
   * namespace ns and name Foo, while Foo and {}Foo do not match.
   */
  final Pattern CLARK_NOTATION_PATTERN = Pattern.compile("^\\{(.+)\\}(.+)$");

  /**
   * Returns null for a string not in brace notation, rather than trying it as a plain name.
   */
  public EntityType getEntity(final String clarkName, final SchemaType schemaType)
  {
    final Matcher indexOnlyMatcher = CLARK_NOTATION_PATTERN.matcher(clarkName);

    // matches names of the form {namespace}localName

    if(indexOnlyMatcher.matches())
    {
      final String namespace = indexOnlyMatcher.group(1);
      final String localName = indexOnlyMatcher.group(2);

      return getEntity(new EntityKey(localName, namespace, schemaType));
    }

    return null;
  }

  /**
   * Builds one evaluator list per (order item spec, product spec) pair named by each state
   * composition rule. Several rule entities for the same pair append to one list in the order they
   * are registered. An entity with no composition rules still creates an empty entry for its pair.
   */
  private void buildOrderItemCompositionRules()
  {
    for(final OrderItemStateCompositionRuleType orderItemStateCompositionRule : this.<OrderItemStateCompositionRuleType>getEntities(OrderItemStateCompositionRuleType.type))
    {
      final EntityKey orderItemSpecKey = new EntityKey(getEntityName(orderItemStateCompositionRule.getOrderItemSpec()), 
                                                  getEntityNamespace(orderItemStateCompositionRule.getOrderItemSpec()), 
                                                  OrderItemSpec.type);

      final EntityKey productSpecKey = new EntityKey(getEntityName(orderItemStateCompositionRule.getProductSpec()),
                                                  getEntityNamespace(orderItemStateCompositionRule.getProductSpec()), ProductSpec.type);

      final MultiKey orderItemProductKey = new MultiKey(orderItemSpecKey, productSpecKey);

      if (!orderItemCompositionRuleEvaluators.containsKey(orderItemProductKey))
      {
        orderItemCompositionRuleEvaluators.put(orderItemProductKey, new ArrayList<OrderItemCompositionRuleEvaluator>()); 
      }

      for(final OrderItemCompositionRule compositionRule : orderItemStateCompositionRule.getOrderItemCompositionRuleArray())
      {
        final List<OrderItemCompositionRuleEvaluator> compositionRuleEvaluators = orderItemCompositionRuleEvaluators.get(orderItemProductKey);
        compositionRuleEvaluators.add(buildOrderItemCompositionRuleEvaluator(compositionRule));
      }
    }
  }

  /**
   * Walks the product spec's ancestors, nearest first, and returns the list of the first one that
   * has an entry, even if that list is empty; lists from different levels are not merged. The
   * order item spec must match exactly, and its ancestors are not searched.
   */
  public List<OrderItemCompositionRuleEvaluator> getOrderItemCompositionRuleEvaluators(final OrderItemSpecRef orderItemSpecRef, final ProductSpecRef productSpecRef)
  {
    final EntityKey orderItemSpecKey = new EntityKey(getEntityName(orderItemSpecRef), getEntityNamespace(orderItemSpecRef), OrderItemSpec.type);

    for(final ProductSpec productSpec : getAncestors(getEntity(productSpecRef)))
    {
      final EntityKey productSpecKey = new EntityKey(productSpec.getName(), productSpec.getNamespace(), ProductSpec.type);
      final MultiKey orderItemProductKey = new MultiKey(orderItemSpecKey, productSpecKey);

      if(orderItemCompositionRuleEvaluators.containsKey(orderItemProductKey))
      {
        return Collections.unmodifiableList(orderItemCompositionRuleEvaluators.get(orderItemProductKey));
      }
    }

    return Collections.emptyList();
  }
  
 
  /**
   * Helper method resolve Namespace URI to solution based namespace URI 
   *
   * @param originalNamespaceUri
   *   - original Namespace URI, need to resolve it to solution based original namespace URI 
   *
   * @return 
   *   - solution based namespace URI
   */
  private String resolveNamespaceToSolution(String originalNamespaceUri) {
      String resolvedNamespaceUri;
      // Without a services provider the namespace is used unchanged.
      final SolutionContextServicesProvider serviceProvider = SolutionContext.getSolutionContextServicesProvider();
      if (serviceProvider != null )
      {
          try
          {
              // An IOException during resolution is logged and the original namespace is used, so
              // rule loading continues.
              resolvedNamespaceUri = serviceProvider.safeResolveUri(originalNamespaceUri);
          }
          catch (IOException e)
          {
              LOG.error(e.getMessage(), e);
              resolvedNamespaceUri = originalNamespaceUri;
          }
      }
      else
      {
          resolvedNamespaceUri = originalNamespaceUri;  
      }
      
      return resolvedNamespaceUri;
  }
  

  /**
   * Builds order composition rules from decomposition model, and create order composition rule evaluators
   */
  private void buildOrderCompositionRules()
  {
      // Namespaces are passed through the solution resolver only when the solution context value
      // is not -1; otherwise the order type namespace is used as written.
      final boolean needResolveToSolutionUri = SolutionContext.getSolutionContext().longValue() != -1L;
    for(final OrderStateCompositionRuleType orderCompositionRule : this.<OrderStateCompositionRuleType>getEntities(OrderStateCompositionRuleType.type))
    {
        final String name = orderCompositionRule.getOrderType().getName();
        final String originalNamespace = orderCompositionRule.getOrderType().getNamespace();
        final String namespace = needResolveToSolutionUri? resolveNamespaceToSolution(originalNamespace): originalNamespace;
        // The key uses EntityReferenceType.type as its schema type, matching the key that
        // getOrderCompositionRuleEvaluators builds.
        final EntityKey orderKey = new EntityKey(name, namespace, EntityReferenceType.type);

      if (!orderCompositionRuleEvaluators.containsKey(orderKey))
      {
        orderCompositionRuleEvaluators.put(orderKey, new ArrayList<OrderCompositionRuleEvaluator>()); 
      }

      final List<OrderCompositionRuleEvaluator> compositionRuleEvaluators = orderCompositionRuleEvaluators.get(orderKey);
      for(final OrderCompositionRule compositionRule : orderCompositionRule.getOrderCompositionRuleArray())
      {
        compositionRuleEvaluators.add(buildOrderCompositionRuleEvaluator(compositionRule));
      }
    }
  }

  /**
   * The namespace of orderType is used as given, without solution resolution, so it must already
   * match the namespace used when the rules were built. An order type with no entry gets an empty
   * list.
   */
  public List<OrderCompositionRuleEvaluator> getOrderCompositionRuleEvaluators(final EntityReferenceType orderType)
  {
    final EntityKey orderKey = new EntityKey(getEntityName(orderType), getEntityNamespace(orderType), EntityReferenceType.type);

    if(!orderCompositionRuleEvaluators.containsKey(orderKey))
    {
        return Collections.emptyList();
    }

    return Collections.unmodifiableList(orderCompositionRuleEvaluators.get(orderKey));
  }

  /**
   * Each state map is filed under the order item spec named in its mapping criteria, and the
   * dictionary is handed this model along with the map.
   */
  private void buildStateMapping()
  {
    for(final StateMapType stateMap : this.<StateMapType>getEntities(StateMapType.type))
    {
      final EntityKey orderItemSpecKey = new EntityKey(getEntityName(stateMap.getMappingCriteria().getOrderItem()), getEntityNamespace(stateMap
          .getMappingCriteria().getOrderItem()), OrderItemSpec.type);

      if (!orderItemMapDictionary.containsKey(orderItemSpecKey))
      {
        orderItemMapDictionary.put(orderItemSpecKey, new StateMapDictionary());
      }

      final StateMapDictionary mapDictionary = orderItemMapDictionary.get(orderItemSpecKey);
      mapDictionary.addStateMap(this, stateMap);
    }
  }

  /**
   * Returns the extends reference of the resolved spec. For a root spec this is null, as XMLBeans
   * returns null for an absent optional element.
   */
  public ProductSpecRef getParent(final ProductSpecRef productSpec)
  {
    return getEntity(productSpec).getExtends();
  }

  public OrderComponentSpecRef getParent(final OrderComponentSpecRef orderComponentSpec)
  {
    return getEntity(orderComponentSpec).getExtends();
  }

  /**
   * Checks the inputs before delegating to the state map dictionary of the order item spec. The
   * component list must not be empty, and the external state must be declared on at least one
   * listed spec or its ancestors; otherwise an OrchestrationPlanGeneratorException is thrown. An
   * order item spec with no state maps yields an empty list.
   */
  public List<StateMapData> getStateMapDataList(final OrderItemSpecRef orderItemSpec, final OrchestrationSequenceRefType orchestrationSequence,
      final FulfillmentModeRef fulfillmentMode, final ProductSpecRef productSpec, final List<OrderComponentSpecRef> orderComponentSpecs,
      final FulfillmentState currentState, final String externalFulfillmentState)
    throws OrchestrationPlanGeneratorException
  {
    if(CollectionUtils.isEmpty(orderComponentSpecs))
    {
      throw new OrchestrationPlanGeneratorException("OrderComponentSpecs are empty. Error in fetching FulfillmentState Map data.");
    }

    // Check if the external fulfillment state is valid
    boolean isExternalFulfillmentStateValid = false;

    // The check stops at the first spec whose own or inherited external states include the name.
    for(final OrderComponentSpecRef orderComponentSpec : orderComponentSpecs)
    {
      if(getExternalFulfillmentStates(getEntity(orderComponentSpec)).contains(externalFulfillmentState))
      {
        isExternalFulfillmentStateValid = true;
        break;
      }
    }

    if(!isExternalFulfillmentStateValid)
    {
      throw new OrchestrationPlanGeneratorException(getStateNotFoundMessage(externalFulfillmentState, orderComponentSpecs));
    }

    final EntityKey orderItemSpecKey =
      new EntityKey(getEntityName(orderItemSpec), getEntityNamespace(orderItemSpec), OrderItemSpec.type);

    final StateMapDictionary stateMapDictionary = orderItemMapDictionary.get(orderItemSpecKey);

    if(stateMapDictionary != null)
    {
      return stateMapDictionary.getMapData(this, orchestrationSequence, fulfillmentMode, productSpec,
        orderComponentSpecs, currentState, externalFulfillmentState);
    }

    return Collections.emptyList();
  }

  /**
   * Lists each spec as [name][namespace], separated by commas, and cuts off the trailing comma;
   * for spec A in n1 and spec B in n2 the list reads [A][n1],[B][n2]. The caller has already
   * rejected an empty list, so there is always a comma to cut.
   */
  private static String getStateNotFoundMessage(final String externalFulfillmentState, final List<OrderComponentSpecRef> orderComponentSpecs)
  {
    final MessageFormat mf =
      new MessageFormat(
        "External FulfufillmentState {0} not found in any of the OrderComponentSpecs {1} or their ancestor OrderComponentSpecs.");
    final MessageFormat entityFormat = new MessageFormat("[{0}][{1}]");

    final StringBuilder sb = new StringBuilder();

    for(final OrderComponentSpecRef orderComponentSpec : orderComponentSpecs)
    {
      sb.append(entityFormat.format(new Object[] {orderComponentSpec.getName(), orderComponentSpec.getNamespace()}));
      sb.append(",");
    }

    return mf.format(new Object[] {externalFulfillmentState, sb.substring(0, sb.length() - 1)});
  }

  /**
   * Builds the fulfillment state hierarchy from the fulfillment state definitions of the model.
   */
  private void buildFulfillmentState()
  {
    // Creates one node per fulfillment state and attaches it to its parent's node. A parent node
    // may be created early, when one of its children is seen first. The containsKey checks make
    // the later turn of the parent reuse that node, so each child hangs off one shared parent
    // instance.
    for(final FulfillmentStateType fulfillmentStateType : this.<FulfillmentStateType>getEntities(FulfillmentStateType.type))
    {
      final MultiKey fulfillmentStateKey = new MultiKey(fulfillmentStateType.getName(), fulfillmentStateType.getNamespace());

      if (!fulfillmentStateMap.containsKey(fulfillmentStateKey))
      {
        fulfillmentStateMap.put(fulfillmentStateKey, new FulfillmentState(fulfillmentStateType)); 
      }

      final FulfillmentState fulfillmentState = fulfillmentStateMap.get(fulfillmentStateKey);
      final FulfillmentStateRef parentRef = fulfillmentStateType.getExtends();

      if(parentRef != null)
      {
        final MultiKey parentKey = new MultiKey(parentRef.getName(), parentRef.getNamespace());

        if (!fulfillmentStateMap.containsKey(parentKey))
        {
          final FulfillmentStateType parentFulfillmentState = (FulfillmentStateType)getEntity(parentRef.getName(), parentRef.getNamespace(), FulfillmentStateType.type);
          fulfillmentStateMap.put(parentKey, new FulfillmentState(parentFulfillmentState)); 
        }
          
        final FulfillmentState parent = fulfillmentStateMap.get(parentKey);
        parent.addChild(fulfillmentState);
      }
    }
  }

  /**
   * Returns the fulfillment state based on name and namespace. If name and namespace is null or blank return FulfillmentState.NO_STATE
   *
   * @param name 
   *  - Name of UQN
   * @param namespace
   *  - Namespace of UQN
   * @return
   *  - FulfillmentState
   *  
   */
  public FulfillmentState getFulfillmentState(final String name, final String namespace)
  {
    // A blank name or namespace means no state and gives NO_STATE. A non-blank pair that was never
    // registered throws OrchestrationPlanGeneratorRuntimeException.
    if(StringUtils.isBlank(name) || StringUtils.isBlank(namespace)) 
    { 
      return FulfillmentState.NO_STATE;
    }
    final FulfillmentState fulfillmentState = fulfillmentStateMap.get(new MultiKey(name, namespace));
    if(fulfillmentState == null)
    {
      throw new OrchestrationPlanGeneratorRuntimeException("No Fulfillment State found with name : "+ name + " namespace : "+ namespace);
    }
    return fulfillmentState;
  }

  /**
   * Returns the fulfillment state based on the full UQN
   *
   * @param clarkName 
   *  - Name of UQN in the form of {namespace}Name
   * @return
   *  - FulfillmentState
   *  
   */
  public FulfillmentState getFulfillmentState(final String clarkName)
  {
    final Matcher indexOnlyMatcher = CLARK_NOTATION_PATTERN.matcher(clarkName);

    // matches names of the form {namespace}localName

    if(indexOnlyMatcher.matches())
    {
      final String namespace = indexOnlyMatcher.group(1);
      final String localName = indexOnlyMatcher.group(2);

      return getFulfillmentState(localName, namespace);
    }
    // A string not in brace notation is treated as no state instead of failing.
    return FulfillmentState.NO_STATE;
  }

  /**
   * Returns the fulfillment state based on the FulfillmentStateRef
   *
   * @param fulfillmentStateRef 
   *  - FulfillmentStateRef
   * @return
   *  - FulfillmentState
   *  
   */
  public FulfillmentState getFulfillmentState(final FulfillmentStateRef fulfillmentStateRef)
  {
    return getFulfillmentState(fulfillmentStateRef.getName(), fulfillmentStateRef.getNamespace());
  }

  /**
   * Build Order Item Composition rule evaluator from document
   * 
   * @param compositionRule order item composition rule.
   */
  public OrderItemCompositionRuleEvaluator buildOrderItemCompositionRuleEvaluator(final OrderItemCompositionRule compositionRule)
  {
    final Map<String, String> expectedPropertyValues = new HashMap<String, String>();
    final List<OrderItemCompositionConditionEvaluator> orderItemConditionEvaluators = new ArrayList<OrderItemCompositionConditionEvaluator>();

    for(final OrderItemCompositionRuleCondition condition : compositionRule.getCompositionConditionArray())
    {
      // The evaluator is null when the condition sets none of all, any or none.
      final ConditionEvaluator<FulfillmentState> evaluator = getConditionEvaluator(condition);

      for(final PropertyConditionType orderItemCondition : condition.getOrderItemCompositionConditionArray())
      {
        expectedPropertyValues.put(orderItemCondition.getOrderItemProperty().getStringValue(), orderItemCondition.getValue());
      }

      final OrderItemCompositionConditionEvaluator orderItemConditionEvalutor = new OrderItemCompositionConditionEvaluator(evaluator, expectedPropertyValues);
      orderItemConditionEvaluators.add(orderItemConditionEvalutor);
    }
    // The composite state is resolved here, so an unknown state name stops building the rule with
    // a runtime exception.
    return new OrderItemCompositionRuleEvaluator(compositionRule.getName(), getFulfillmentState(compositionRule.getCompositeState()), orderItemConditionEvaluators);
  }

  /**
   * Build Order Composition rule evaluator from document
   * 
   * @param compositionRule order composition rule.
   */
  public OrderCompositionRuleEvaluator buildOrderCompositionRuleEvaluator(final OrderCompositionRule compositionRule)
  {
    final List<OrderCompositionConditionEvaluator> orderConditionEvaluators = new ArrayList<OrderCompositionConditionEvaluator>();

    for(final OrderCompositionRuleCondition condition : compositionRule.getCompositionConditionArray())
    {
      final ConditionEvaluator<FulfillmentState> evaluator = getConditionEvaluator(condition);

      final AbstractExpressionRuleType conditionExpression;
      // The order-level expression is optional; without it the evaluator gets null.
      if (condition.getOrderCompositionCondition() != null) 
      {
        conditionExpression = condition.getOrderCompositionCondition().getBooleanExpression();
      }
      else 
      {
        conditionExpression = null;
      }

      final OrderCompositionConditionEvaluator orderConditionEvalutor = new OrderCompositionConditionEvaluator(evaluator, conditionExpression);
      orderConditionEvaluators.add(orderConditionEvalutor);     
    }
    return new OrderCompositionRuleEvaluator(compositionRule.getName(), getFulfillmentState(compositionRule.getCompositeState()), orderConditionEvaluators);
  }

  /**
   * Picks the evaluator by precedence: all, then any, then none. If several are set, only the
   * first one found counts, and null is returned when none is set. The any and none states are
   * gathered into sets, so repeated references collapse and their order does not affect the cache
   * key.
   */
  private ConditionEvaluator<FulfillmentState> getConditionEvaluator(final AbstractCompositionCondition condition)
  {
    if(condition.isSetAll())
    {
      return getAllEvaluator(getFulfillmentState(condition.getAll()));
    }

    if(ArrayUtils.isNotEmpty(condition.getAnyArray()))
    {
      final Set<FulfillmentState> conditionList = new HashSet<FulfillmentState>();

      for (final FulfillmentStateRef f : condition.getAnyArray())
      {
        conditionList.add(getFulfillmentState(f));
      }

      return getAnyEvaluator(conditionList);
    }

    if(ArrayUtils.isNotEmpty(condition.getNoneArray()))
    {
      final Set<FulfillmentState> conditionList = new HashSet<FulfillmentState>();

      for (final FulfillmentStateRef f : condition.getNoneArray())
      {
        conditionList.add(getFulfillmentState(f));
      }

      return getNoneEvaluator(conditionList);

    }
    return null;
  }

  private ConditionEvaluator<FulfillmentState>  getAllEvaluator(final FulfillmentState fulfillmentState)
  {
    if (!allEvalutors.containsKey(fulfillmentState))
    {
      allEvalutors.put(fulfillmentState, new AllFulfillmentStateEvaluator(fulfillmentState));
    }
    return allEvalutors.get(fulfillmentState);
  }

  private ConditionEvaluator<FulfillmentState> getAnyEvaluator(final Set<FulfillmentState> fulfillmentStates)
  {
    if (!anyEvalutors.containsKey(fulfillmentStates))
    {
      anyEvalutors.put(fulfillmentStates, new AnyFulfillmentStateEvaluator(fulfillmentStates));
    }
    return anyEvalutors.get(fulfillmentStates);
  }

  private ConditionEvaluator<FulfillmentState>  getNoneEvaluator(final Set<FulfillmentState> fulfillmentStates)
  {
    if (!noneEvalutors.containsKey(fulfillmentStates))
    {
      noneEvalutors.put(fulfillmentStates, new NoneFulfillmentStateEvaluator(fulfillmentStates));
    }
    return noneEvalutors.get(fulfillmentStates);
  }

  /**
   *  Returns the point of no return for a set/collection of given order component spec type and fulfillment state 
   *  The fulfillment state hierarchy is used to compute inheritance if the point of no return value is not found in the collection 
   *  of order component spec
   * 
   * @param productSpecRef Product Spec reference 
   * @param orderComponentSpecs Collection of order component spec, which is used to compute the PoNR collection value
   * @param fulfillmentState Fulfillment state
   * @return fulfillment state of point of no return type
   */
  public PointOfNoReturnType getPoNRValue(final ProductSpecRef productSpecRef, final List<OrderComponentSpecRef> orderComponentSpecs, final FulfillmentState fulfillmentState)
  {
    // Tries the given state first, then each parent in turn. Example: if S2 extends S1 and a point
    // of no return is set only for component C at S1, a query at S2 finds no key for C or its
    // ancestors. It then moves to S1 and returns that definition.
    FulfillmentState currentFulfillmentState = fulfillmentState;

    // Process through all the fulfillment state in the order from starting state to "null" state  
    while (currentFulfillmentState != null)
    {
      final String fsName = currentFulfillmentState.getName();
      final String fsNS = currentFulfillmentState.getNamespace();
      // The registered FulfillmentStateType object is needed because
      // buildOrchestrationPlanComponents used the same object, taken from getEntity, in its keys.
      final FulfillmentStateType fs = (FulfillmentStateType)getEntity(fsName, fsNS, FulfillmentStateType.type);

      final ProductSpec productSpec = getEntity(productSpecRef, ProductSpec.type);

      for(final OrderComponentSpecRef orderComponentRef : orderComponentSpecs)
      {
        final OrderComponentSpec orderComponentSpec = getEntity(orderComponentRef, OrderComponentSpec.type);

        // Each listed spec is checked leaf first, then through its ancestors, and the first hit
        // wins. At the same state, a nearer spec wins over its ancestors, and a spec earlier in
        // the list wins over later ones.
        for(final OrderComponentSpec orderComponent : getAncestors(orderComponentSpec))
        {
          final MultiKey key = new MultiKey(productSpec, orderComponent, fs);
          final PointOfNoReturnType poNRValue = pointOfNoReturn.get(key);

          // if point of no return is found for the specific fulfillment state
          // retrieve the point of no return value
          if(poNRValue != null)
          {
            return poNRValue;
          }
        }
      }

      currentFulfillmentState = currentFulfillmentState.getParent();
    }

    // No state on the chain had an entry.
    return null;
  }
  
  public PointOfNoReturnType getPoNRDefinition(final ProductSpec productSpec, final String poNRValue)
  {
    return pointOfNoReturnBySpec.get(new MultiKey(productSpec, poNRValue));
  }

  /**
   * Returns the specs a stage produces, with their descendants, that also belong to the plan for
   * this product spec and mode. Example: a stage producing A, whose descendants are A and A1,
   * checked against plan components A1 and B, gives A1. Non-empty results are cached per (stage,
   * product spec, mode); empty ones are recomputed on each call.
   */
  public Collection<OrderComponentSpec> getOrderComponentsForStage(final OrchestrationStageType stage, 
    final ProductSpec productSpec, final FulfillmentModeType fulfillmentMode)
  {
    final MultiKey key = new MultiKey(stage, productSpec, fulfillmentMode);

    if (!orderComponentsForStage.containsKey(key))
    {
      // Create Order component list based on the sequence stage definition. 
      // if an OrderComponentSpec is produced by a stage sequence and exists in the orchestration plan
      // Order component spec list which is used to generate fulfillment tasks
      final Collection<OrderComponentSpec> orderComponents = getDescendents(stage.getProduces());

      final Collection<OrderComponentSpec> componentsForFulfillment = getOrderComponents(productSpec, fulfillmentMode);
      
      // return empty list as {@link CollectionUtils#intersection} cannot take a null collection.
      if (componentsForFulfillment == null)
      {
        return Collections.emptyList();
      }
      
      // Create a new mutable collection which has all the common elements of Order Components     
      final Collection<OrderComponentSpec> intersection = CollectionUtils.<OrderComponentSpec>intersection(orderComponents, componentsForFulfillment);

      if(CollectionUtils.isNotEmpty(intersection))
      {
        orderComponentsForStage.put(key, intersection);
      }
    }
    
    // The cached collection is exposed only as a read-only view.
    if(orderComponentsForStage.containsKey(key))
    {
      return Collections.unmodifiableCollection(orderComponentsForStage.get(key));  
    }

    return Collections.emptyList();
  }
  
  public boolean hasPoNRDefined(final ProductSpec productSpec)
  {
    return productSpecHasPointOfNoReturn.contains(productSpec);
  }
  
  /**
   * Returns an order item parameter binding (if any) based on the supplied
   * order item and order item parameter specification. This method will return null
   * if no binding is found.
   * 
   * @param itemSpec    order item spec; null gives a null result
   * @param parameterSpec   order item parameter spec; null gives a null result
   * @return    matching parameter binding or null
   */
  public OrderItemParameterBindingType getOrderItemParameterBinding(final OrderItemSpec itemSpec, final OrderItemParameterSpecificationType parameterSpec)
  {
    OrderItemParameterBindingType binding = null;

    // A null spec on either side gives null without touching the cache.
    if(itemSpec != null && parameterSpec != null)
    {
      final MultiKey key = new MultiKey(itemSpec, parameterSpec);

      // containsKey rather than get tells an unchecked pair apart from a cached miss, since a miss
      // is stored as a null value.
      if(!paramBindingsByItemAndParamSpecs.containsKey(key))
      {
        final String paramSpecName = parameterSpec.getName();
        final String paramSpecNamespace = parameterSpec.getNamespace();

        // Scans all bindings and stops at the first one whose parameter spec and order item spec
        // both match by name and namespace.
        for(final Iterator<? extends EntityType> i = getEntities(OrderItemParameterBindingType.type).iterator(); binding == null && i.hasNext();)
        {
          final OrderItemParameterBindingType next = (OrderItemParameterBindingType)i.next();
          final OrderItemParameterSpecRefType paramSpecRef = next.getOrderItemParameterSpec();

          if(paramSpecRef.getName().equals(paramSpecName) && paramSpecRef.getNamespace().equals(paramSpecNamespace))
          {
            final String itemName = itemSpec.getName();
            final String itemNamespace = itemSpec.getNamespace();
            final OrderItemSpecRef itemRef = next.getOrderItemSpec();

            if(itemRef.getName().equals(itemName) && itemRef.getNamespace().equals(itemNamespace))
            {
              binding = next;
            }
          }
        }

        // The result is cached even when it is null, so later lookups of a missing pair skip the
        // scan. Two threads may scan the same pair at once, and both find the same binding.
        paramBindingsByItemAndParamSpecs.put(key, binding);
      }
      else
      {
        binding = paramBindingsByItemAndParamSpecs.get(key);
      }
    }

    return binding;
  }

  /**
   * Returns an order item parameter specification (if any) that has the given
   * key in its array of identification keys. This method will return null if
   * no parameter specification has the given identification key.
   * 
   * @param key    identification key; null gives a null result
   * @return    matching parameter specification or null
   */
  public OrderItemParameterSpecificationType getOrderItemParameterSpecification(final String key)
  {
    final OrderItemParameterSpecificationType paramSpec;

    // A null key returns null without building the index.
    if (key != null)
    {
      // The index is built at most once, by the first caller, while holding the lock on this
      // model.
      synchronized (this)
      {
        if (paramSpecsByKey == null) // prevent race condition
        {
          initParamSpecsByKey();
        }
      }
      paramSpec = paramSpecsByKey.get(key);
    }
    else
    {
      paramSpec = null;
    }

    return paramSpec;
  }

  // assumes this is always called from a synchronized block
  private void initParamSpecsByKey()
  {
    // initialize the param specs based on identification keys
    paramSpecsByKey = new HashMap<String, OrderItemParameterSpecificationType>();
    // Every non-blank identification key points to its specification. When two specifications
    // share a key, the one met later replaces the earlier one, and a warning names both.
    for(final OrderItemParameterSpecificationType paramSpec : this.<OrderItemParameterSpecificationType>getEntities(OrderItemParameterSpecificationType.type))
    {
      for(final String key : paramSpec.getIdentificationKeyArray())
      {
        if (StringUtils.isNotBlank(key))
        {
          final OrderItemParameterSpecificationType collision = paramSpecsByKey.put(key, paramSpec);
          if (collision != null)
          {
            LOG.warn("Duplicate order item parameter specification key '" + key + "' encountered; replacing '" + getClarkName(collision) + "' with '" + getClarkName(paramSpec) + "'.");
          }
        }
        else
        {
          // Blank or null keys are skipped with a warning; the specification stays reachable
          // through its other keys.
          LOG.warn("Null or blank key for order item parameter specification " + getClarkName(paramSpec) + " is not valid.");
        }
      }
    }
  }
  
  /**
   * Same scheme as buildOrderItemCompositionRules, for transformed order item rules: one list per
   * (order item spec, product spec) pair, created even when a rule entity has no composition
   * rules.
   */
  private void buildTransformedOrderItemCompositionRules()
  {
    for(final TransformedOrderItemStateCompositionRuleType orderItemStateCompositionRule : this.<TransformedOrderItemStateCompositionRuleType>getEntities(TransformedOrderItemStateCompositionRuleType.type))
    {
      final EntityKey orderItemSpecKey = new EntityKey(getEntityName(orderItemStateCompositionRule.getOrderItemSpec()), 
                                                  getEntityNamespace(orderItemStateCompositionRule.getOrderItemSpec()),
                                                  OrderItemSpec.type);

      final EntityKey productSpecKey = new EntityKey(getEntityName(orderItemStateCompositionRule.getProductSpec()),
                                                  getEntityNamespace(orderItemStateCompositionRule.getProductSpec()),
                                                  ProductSpec.type);

      final MultiKey orderItemProductKey = new MultiKey(orderItemSpecKey, productSpecKey);

      if (!transformedOrderItemCompositionRuleEvaluators.containsKey(orderItemProductKey))
      {
        transformedOrderItemCompositionRuleEvaluators.put(orderItemProductKey, new ArrayList<TransformedOrderItemCompositionRuleEvaluator>()); 
      }

      for(final TransformedOrderItemFulfillmentStateCompositionRule compositionRule :
          orderItemStateCompositionRule.getFulfillmentStateCompositionRuleArray())
      {
        final List<TransformedOrderItemCompositionRuleEvaluator> compositionRuleEvaluators =
            transformedOrderItemCompositionRuleEvaluators.get(orderItemProductKey);

        compositionRuleEvaluators.add(buildTransformedOrderItemCompositionRuleEvaluator(compositionRule));
      }
    }
  }

  /**
   * Builds one condition evaluator per composition condition, then the rule evaluator with its
   * composite state and optional source filter. Each condition evaluator gets the state evaluator,
   * the expected property values, the key of the transformed order item spec, the keys of the
   * listed order component specs, the relationship names and the filter's exists flag.
   */
  public TransformedOrderItemCompositionRuleEvaluator buildTransformedOrderItemCompositionRuleEvaluator(
      final TransformedOrderItemFulfillmentStateCompositionRule compositionRule)
  {
    final Map<String, String> expectedPropertyValues = new HashMap<String, String>();

    final List<TransformedOrderItemCompositionConditionEvaluator> orderItemConditionEvaluators =
        new ArrayList<TransformedOrderItemCompositionConditionEvaluator>();

    for(final TransformedOrderItemCompositionRuleCondition condition : compositionRule.getCompositionConditionArray())
    {
      final ConditionEvaluator<FulfillmentState> evaluator = getConditionEvaluator(condition);

      for(final PropertyConditionType orderItemCondition : condition.getOrderItemCompositionConditionArray())
      {
        expectedPropertyValues.put(orderItemCondition.getOrderItemProperty().getStringValue(), orderItemCondition.getValue());
      }

      // Order item and component references become EntityKeys, using the same name and namespace
      // defaults as the other rule indexes.
      final OrderItemSpecRef transformedOrderItemRef = condition.getOrderItemRef();
      final EntityKey transformedOrderItemKey = new EntityKey(getEntityName(transformedOrderItemRef),
        getEntityNamespace(transformedOrderItemRef), OrderItemSpec.type);

      final OrderComponentSpecRef[] orderComponentSpecRefs = condition.getOrderComponentRefArray();
      final Set<EntityKey> components = new HashSet<EntityKey>();

      for(final OrderComponentSpecRef orderComponentSpecRef : orderComponentSpecRefs)
      {
        final EntityKey orderComponentKey = new EntityKey(getEntityName(orderComponentSpecRef),
          getEntityNamespace(orderComponentSpecRef), OrderComponentSpec.type);

        components.add(orderComponentKey);
      }

      final RelationshipSpecFilterType relationshipSpecFilter = condition.getRelationshipSpecFilter();

      final RelationshipSpecRefType[] relationShipSpecRefs = relationshipSpecFilter.getRelationshipRefArray();
      final Set<QName> relationShips = new HashSet<QName>();

      for(final RelationshipSpecRefType relationShipSpecRef : relationShipSpecRefs)
      {
        // Relationship names become QNames of namespace and local name, so comparisons use both
        // parts.
        final QName relationshipName = new QName(relationShipSpecRef.getNamespace(), relationShipSpecRef.getName());

        relationShips.add(relationshipName);
      }

      final TransformedOrderItemCompositionConditionEvaluator orderItemConditionEvalutor =
        new TransformedOrderItemCompositionConditionEvaluator(evaluator,
                                                              expectedPropertyValues,
                                                              transformedOrderItemKey,
                                                              components,
                                                              relationShips,
                                                              relationshipSpecFilter.getExists());

      orderItemConditionEvaluators.add(orderItemConditionEvalutor);
    }

    final AbstractExpressionRuleType conditionExpression;
    final SourceOrderItemFilterType.SourceParameterSpecRefs sourceParameterSpecRefs;

    // Without a source filter, both the expression and the parameter references are null.
    final SourceOrderItemFilterType sourceOrderItemFilter = compositionRule.getSourceOrderItemFilter();
    if (sourceOrderItemFilter != null)
    {
      conditionExpression = sourceOrderItemFilter.getSourceOrderItemExpression();
      sourceParameterSpecRefs = sourceOrderItemFilter.getSourceParameterSpecRefs();
    }
    else
    {
      conditionExpression = null;
      sourceParameterSpecRefs = null; 
    }

    return
      new TransformedOrderItemCompositionRuleEvaluator(compositionRule.getName(),
                                                       getFulfillmentState(compositionRule.getCompositeState()),
                                                       orderItemConditionEvaluators,
                                                       sourceParameterSpecRefs,
                                                       conditionExpression);
  }
    
  /**
   * Same lookup as getOrderItemCompositionRuleEvaluators: the nearest product spec ancestor that
   * has an entry supplies the list, returned read-only.
   */
  public List<TransformedOrderItemCompositionRuleEvaluator> getTransformedOrderItemCompositionRuleEvaluators(final OrderItemSpecRef orderItemSpecRef, final ProductSpecRef productSpecRef)
  {
    final EntityKey orderItemSpecKey = new EntityKey(getEntityName(orderItemSpecRef), getEntityNamespace(orderItemSpecRef), OrderItemSpec.type);

    for(final ProductSpec productSpec : getAncestors(getEntity(productSpecRef)))
    {
      final EntityKey productSpecKey = new EntityKey(productSpec.getName(), productSpec.getNamespace(), ProductSpec.type);
      final MultiKey orderItemProductKey = new MultiKey(orderItemSpecKey, productSpecKey);

      if(transformedOrderItemCompositionRuleEvaluators.containsKey(orderItemProductKey))
      {
        return Collections.unmodifiableList(transformedOrderItemCompositionRuleEvaluators.get(orderItemProductKey));
      }
    }

    return Collections.emptyList();
  }
  
  /**
   * Returns true if any orchestration plan transition waits for a data change condition.
   *
   * @return
   *   true if data change transition conditions exist
   *  
   */
  public boolean hasDataChangeDependencies()
  {
    // transitionDataConditions is filled only while transitions are built in the constructor, so
    // the answer is fixed for the lifetime of the model.
    return !this.transitionDataConditions.isEmpty();
  }
}
