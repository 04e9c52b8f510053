package oracle.communications.ordermanagement.orchestration.generation;

import com.oracle.xmlns.communications.ordermanagement.model.AbstractWaitForCondition;
import com.oracle.xmlns.communications.ordermanagement.model.DurationType;
import com.oracle.xmlns.communications.ordermanagement.model.FulfillmentModeType;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationDependencyType;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationPlanOrderComponent;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationStageType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderComponentSpec;
import com.oracle.xmlns.communications.ordermanagement.model.ProductSpec;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;

import oracle.communications.ordermanagement.orchestration.generation.dom.DependentOrderComponentsElement;
import oracle.communications.ordermanagement.orchestration.generation.dom.OrchDocument;
import oracle.communications.ordermanagement.util.ThreadLocalMap;
import oracle.communications.ordermanagement.util.date.DateTimeUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.set.ListOrderedSet;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.GDate;
import org.apache.xmlbeans.GDuration;
import org.w3c.dom.Element;

/**
 * Class representing one node in an orchestration plan.
 * 
 * <ul>
 * <li>Referenced orchestration plan order component.</li>
 * <li>Order items for this order component.</li>
 * <li>Dependents and/or dependencies for this order component (represented as dependency path - order component is in its own dependency path).</li>
 * </ul>
 */
public class OrderComponent extends OrchestrationPlanEntity
{
  // Duration PERT types used by getSpecDuration and similar methods
  private static enum DurationPertType
  {
    MIN, LIKELY, MAX
  };

  // inner classes
  public final class Dependency
  {
    private final String name;
    private final OrchestrationDependencyType dependencyDef;
    private final OrchestrationDependencyType.From fromCondition;
    private final Collection<OrderItemDependency> dependentOrderItems;
    private final OrderComponent fromComponent;
    private final OrderComponent toComponent;
    private final AbstractWaitForCondition waitForCondition;
    private final GDuration delayResolution;
    private boolean isRedundant;
    private final Date dateResolution;
    
    private Dependency(String name, OrchestrationDependencyType dependency, OrchestrationDependencyType.From from,
        Collection<OrderItemDependency> dependentOrderItems, OrderComponent fromComponent, OrderComponent toComponent,
        AbstractWaitForCondition waitForCondition, GDuration delayResolution, Date dateResolution)
    {
      this.name = name;
      this.dependencyDef = dependency;
      this.fromCondition = from;
      this.dependentOrderItems = dependentOrderItems;
      this.fromComponent = fromComponent;
      this.toComponent = toComponent;
      this.waitForCondition = waitForCondition;
      this.delayResolution = delayResolution;
      this.dateResolution = dateResolution;
    }

    /**
     * Name of the dependency from the OrderComponentSpec 
     * @return dependency name
     */
    public String getName()
    {
      return name;
    }
    
    /**
     * Wait condition for dependency
     * @return wait condition 
     */
    public AbstractWaitForCondition getWaitForCondition()
    {
      return waitForCondition;
    }

    /**
     * The type of dependency.
     * 
     * @return The type of dependency
     */
    public OrchestrationDependencyType getDependencyDef()
    {
      return dependencyDef;
    }

    /**
     * The source of dependency.
     * 
     * @return The source of dependency
     */
    public OrchestrationDependencyType.From getFromCondition()
    {
      return fromCondition;
    }

    /**
     * The dependent order items.
     * 
     * @return The dependent order items.
     */
    public Collection<OrderItemDependency> getDependentOrderItems()
    {
      return dependentOrderItems;
    }

    /**
     * Get the parent order component.
     * 
     * @return The parent order component.
     */
    public OrderComponent getDependentOn()
    {
      return fromComponent;
    }

    /**
     * Get the target order component, the component that actually depends on fromComponent.
     * 
     * @return The target order component
     */
    public OrderComponent getTargetOrderComponent()
    {
      return toComponent;
    }
    
    /**
     * Get the duration specified on the dependency or null if not specified.
     * @return duration
     */
    public GDuration getDelayResolution()
    {
      return delayResolution;
    }
    
    /**
     * Get the date specified on the dependency or null if not specified.
     * @return date
     */
    public Date getDateResolution()
    {
      return dateResolution;
    }
    
    public boolean isRedundant()
    {
      return isRedundant;
    }
    
    public void setRedundant(boolean isRedundant)
    {
      this.isRedundant = isRedundant;
    }
    
    private Date getStartDate()
    {
      // A delay takes priority over a date, and both take priority over the default. The start is
      // the target component's start minus the delay. With a target start of 10:00 and a delay of
      // 2h, the result is 08:00.
      if (this.delayResolution != null)
      {
        GDate gDate = new GDate(this.toComponent.getStartDate());
        GDate startGDate = gDate.subtract(this.delayResolution);
        return startGDate.getDate();
      }
      else
      {
        if (this.dateResolution != null)
        {
          return this.dateResolution;
        }
        else
        {
          return this.toComponent.getStartDate();  // if no wait for condition specified then
          // we just set it as completion date
        }
      }
    }

    /**
     * toComponent is not hashed, even though equals compares it. This stays consistent because
     * equal instances still share every hashed field.
     */
    @Override
    public int hashCode()
    {
      HashCodeBuilder builder = new HashCodeBuilder();

      return builder.append(this.fromComponent) // field from model object and so uses identity
          .append(this.dependentOrderItems).append(this.fromCondition).append(this.dependencyDef)
          .append(this.waitForCondition)
          .append(this.delayResolution)
          .toHashCode();
    }

    @Override
    public boolean equals(Object object)
    {
      if (object instanceof OrderComponent.Dependency)
      {
        OrderComponent.Dependency other = (OrderComponent.Dependency) object;

        EqualsBuilder builder = new EqualsBuilder();

        builder.append(this.fromComponent, other.fromComponent);
        builder.append(this.toComponent, other.toComponent);
        builder.append(this.dependentOrderItems,other.dependentOrderItems);
        builder.append(this.fromCondition,other.fromCondition);
        builder.append(this.dependencyDef,other.dependencyDef);
        // wait conditions are compared by value rather than by identity
        boolean isWaitConditionEqual;
        // Reference equality covers the case where both sides are null. When only one side is null
        // the result is false, and when both are set they are compared with valueEquals.
        if ( this.waitForCondition == other.waitForCondition )
        {
          isWaitConditionEqual = true;
        }
        else if ( this.waitForCondition == null && other.waitForCondition != null )
        {
          // note: shouldn't be possible to get into this as the delay resolution should be null as well
          isWaitConditionEqual = false;
        }
        else if ( this.waitForCondition != null && other.waitForCondition == null )
        {
          // note: shouldn't be possible to get into this as the delay resolution should be null as well
          isWaitConditionEqual = false;
        }
        else
        {
          isWaitConditionEqual = this.waitForCondition.valueEquals(other.waitForCondition);
        }
        // Appending the pair (true, isWaitConditionEqual) folds the computed result into the
        // builder's comparison.
        builder.append(true,isWaitConditionEqual); 
        builder.append(this.delayResolution,other.delayResolution);
        

        return builder.isEquals();
      }

      return false;
    }

    

  }

  // Statics
  private static final Log LOG = LogFactory.getLog(OrderComponent.class);
  private static final Comparator<OrderItem> RDD_ORDER_ITEM_COMPARATOR = new OrderItemComparator<OrderItem>();
  // thread local is baked into the system, so instance variables of objects in the model are thread specific
  @SuppressWarnings("unchecked")
  private static final ThreadLocalMap<OrchestrationStageType, ConcurrentMap<OrderComponentSpec, Collection<OrderComponent>>> ALL_ORDER_COMPONENTS = new ThreadLocalMap();
  // instance vars
  private final Map<Long, OrderItem> orderItems = new TreeMap<Long, OrderItem>();
  private TransformedOrderItems transformedOrderItems;
  private final Map<Long, OrderItem> associatedOrderItems = new TreeMap<Long, OrderItem>();
  private final Key key;
  private final OrchestrationStageType stage;
  private final OrderComponent parentHolder;
  private final Collection<Dependency> dependencies = new ArrayList<Dependency>();
  private final Collection<Dependency> readOnlyDependencies = Collections.unmodifiableCollection(this.dependencies);
  private final Collection<ProductSpec> productSpecs = new HashSet<ProductSpec>();
  private final Collection<ProductSpec> readOnlyProductSpecs = Collections.unmodifiableCollection(this.productSpecs);  
  private final Set<OrderComponent> allPredecessors = new HashSet<OrderComponent>();
  private String keyAsString;
  private final OrderComponentSpec orderComponentSpec;
  private GDuration minDuration;
  private GDuration maxDuration;
  private GDuration expectedDuration;
  private GDuration fulfillmentDuration;
  private final ArrayList<Long> idFulfillmentPath = new ArrayList<Long>();
  private final ArrayList<String> stringFulfillmentPath = new ArrayList<String>();
  private boolean isFulfillmentDurationCalculated = false;
  private final OrchDocument orderComponentDocument = new OrchDocument();
  private List<OrderItem> dateSortedOrderItems; // RDD sorted list of order items
  private boolean areOrderItemsSorted;
  private final boolean isExecutable;
  private final List<Dependency> successorDependencies = new ArrayList<Dependency>();
  private final List<OrderComponent> successorOrderComponents = new ArrayList<OrderComponent>();
  private boolean isFinal;
  private Date completionDate;
  private Date adjustedCompletionDate;
  private Date startDate;

  // Constructors

  public OrderComponent(OrderComponentSpec orderComponentSpec, OrchestrationStageType stage,
      OrderComponent parentHolder, Key key, boolean isExecutable) throws OrchestrationPlanGeneratorException
  {
    isFinal = false; // default
    this.isExecutable = isExecutable;
    this.key = key;
    this.stage = stage;
    this.parentHolder = parentHolder;
    this.orderComponentSpec = orderComponentSpec;
    // The fulfillment path starts as just this component. calculateFulfillmentDuration replaces it
    // when predecessors exist.
    this.idFulfillmentPath.add(getId());
    this.stringFulfillmentPath.add(toString());

    // Every component with a stage is registered per thread, per stage, under the spec of the
    // first key part. getOrderComponentsAtStage reads this registry, and reset() clears it.
    if (stage != null)
    {
      ConcurrentMap<OrderComponentSpec, Collection<OrderComponent>> allOrderItemHoldersInStage = ALL_ORDER_COMPONENTS.get(stage);

      if (allOrderItemHoldersInStage == null)
      {
        allOrderItemHoldersInStage = new ConcurrentHashMap<OrderComponentSpec, Collection<OrderComponent>>();

        // The put replaces any existing map but returns the one it displaced. Continuing with that
        // displaced map would let the new component land in a map that is no longer registered. A
        // putIfAbsent, as used below, keeps the first map.
        ConcurrentMap<OrderComponentSpec, Collection<OrderComponent>> existingValue = ALL_ORDER_COMPONENTS.put(stage,
            allOrderItemHoldersInStage);

        if (existingValue != null)
        {
          allOrderItemHoldersInStage = existingValue;
        }
      }

      // The first key part must exist, since an empty key fails here with an index error.
      Collection<OrderComponent> holdersForRootOrderComponent = allOrderItemHoldersInStage.get(key.getKey().get(0)
          .getOrderComponent());

      if (holdersForRootOrderComponent == null)
      {
        holdersForRootOrderComponent = new ConcurrentLinkedQueue<OrderComponent>();

        Collection<OrderComponent> existingValue = allOrderItemHoldersInStage.putIfAbsent((key.getKey().get(0).getOrderComponent()),
            holdersForRootOrderComponent);

        if (existingValue != null)
        {
          holdersForRootOrderComponent = existingValue;
        }
      }

      holdersForRootOrderComponent.add(this);
    }
  }
  
  public class OrderItemDependency
  {
    private final OrderItem fromOrderItem;
    private final OrderItem toOrderItem;
    
    public OrderItemDependency(OrderItem fromOrderItem, OrderItem toOrderItem)
    {
      this.fromOrderItem = fromOrderItem;
      this.toOrderItem = toOrderItem;
    }


    /**
     * @return the fromOrderItem
     */
    public OrderItem getFromOrderItem()
    {
      
      return fromOrderItem;
    }


    /**
     * @return the toOrderItem
     */
    public OrderItem getToOrderItem()
    {
      
      return toOrderItem;
    }


    @Override
    public int hashCode()
    {
      HashCodeBuilder builder = new HashCodeBuilder();
      return builder
          .append(fromOrderItem)
          .append(toOrderItem)
          .toHashCode();
    }


    @Override
    public boolean equals(Object obj)
    {
      if (obj instanceof OrderComponent.OrderItemDependency)
      {
        OrderComponent.OrderItemDependency other = (OrderComponent.OrderItemDependency)obj;
        
        // Order items compare by id here, while hashCode delegates to the items themselves. Equal
        // instances should have items whose hash codes are consistent with their ids.
        return (this.fromOrderItem.getId() == other.fromOrderItem.getId()) &&
               (this.toOrderItem.getId() == other.toOrderItem.getId());
      }
      return false;
    }
    
    
  }

  // Methods

  /**
   * Sets up a dependency relationship between this OrderComponent and another. It creates a Dependency model object and
   * adds to dependencies in this OrderComponent
   * 
   * @param dependencyName
   * @param dependencyType
   * @param from
   * @param dependentOn
   * @param dependentOrderItems
   * @param waitForCondition
   * @throws OrchestrationPlanGeneratorException
   */
  public void addDependency(String dependencyName, OrchestrationDependencyType dependencyType,
      OrchestrationDependencyType.From from, OrderComponent dependentOn,
      Collection<OrderItemDependency> dependentOrderItems, AbstractWaitForCondition waitForCondition)
      throws OrchestrationPlanGeneratorException
  {
    // An empty or null item collection fails validation before any state changes.
    Validate.notEmpty(dependentOrderItems, "No dependencies given");

    // allPredecessors is the transitive closure of predecessors. If dependentOn already has this
    // component among its predecessors, adding the edge would close a loop.
    if (!causesCircularDependency(dependentOn, this))
    {
      // Add all predecessors
      allPredecessors.add(dependentOn);
      allPredecessors.addAll(dependentOn.allPredecessors);
      propagatePredecessors(allPredecessors);

      GDuration delayResolution = getDependencyDuration(waitForCondition,dependentOn,this);
      Date dateResolution = getDependencyDate(waitForCondition,dependentOn,this);
      
      Dependency dependency = new Dependency(dependencyName, dependencyType, from, dependentOrderItems, dependentOn, this, waitForCondition, delayResolution, dateResolution);

      // Duplicates are detected with Dependency.equals. A repeated call leaves one entry here but
      // is still offered to the successor side, which deduplicates on its own.
      if (!dependencies.contains(dependency))
      {
        dependencies.add(dependency);
      }
      
      dependentOn.addSuccessorDependency(dependency);

    }
    else
    {
      StringBuilder traceOutput = new StringBuilder();

      traceCircularDependencyPath(dependentOn, this, traceOutput);
      traceOutput.append(toString());

      String errorMsg = buildCircularDependencyErrorMessage(dependentOn, traceOutput);

      throw new OrchestrationPlanGeneratorException(errorMsg);
    }
  }
  
  /**
   * Sets up an implied or inferred dependency relationship between this OrderComponent and another. 
   * 
   * It creates a Dependency model object, useful for populating the DependencyGraph but without many of 
   * the details that the original dependency would have otherwise had.  
   * 
   * @param dependentOn
   * @param dependentOrderItems
   */
  public void addInferredDependency(OrderComponent dependentOn, Collection<OrderItemDependency> dependentOrderItems)
  {
    Validate.notEmpty(dependentOrderItems, "No dependencies given");
    
    OrchestrationDependencyType dependencyType = null;
    OrchestrationDependencyType.From from = null;
    
    // An inferred dependency carries no name, type, source or wait condition, and uses the empty
    // duration as its delay.
    Dependency dependency = new Dependency(null, dependencyType, from, dependentOrderItems, dependentOn, this, null, OrchestrationPlanGeneratorUtil.EMPTY_DURATION, null);

    // A newly added inferred dependency is marked redundant from the start. It still feeds the
    // successor links used for graph traversal and date calculation.
    if (!dependencies.contains(dependency))
    {
      dependency.setRedundant(true);
      dependencies.add(dependency);
    }
      
    dependentOn.addSuccessorDependency(dependency);
  }


  private String buildCircularDependencyErrorMessage(OrderComponent dependentOn, StringBuilder dependencyFlow)
  {
    StringBuilder errorMessage = new StringBuilder("Circular Dependency Encountered while adding Dependency.");

    errorMessage.append(" From : ").append(dependentOn.toString());
    errorMessage.append(" To : ").append(toString()).append(".");
    errorMessage.append("Dependency Flow : ");
    errorMessage.append(dependencyFlow);

    return errorMessage.toString();
  }

  private boolean causesCircularDependency(OrderComponent predecessor, OrderComponent successor)
  {
    return predecessor.allPredecessors.contains(successor);
  }

  private void propagatePredecessors(Set<OrderComponent> predecessors)
  {
    for (OrderComponent successor : successorOrderComponents)
    {
      if (successor.allPredecessors.addAll(predecessors))
      {
        successor.propagatePredecessors(predecessors);
      }
    }
  }

  /**
   * The path is built from the end backwards. The deepest recursive call writes the start of the
   * loop first, then each caller appends itself followed by "->".
   */
  private void traceCircularDependencyPath(OrderComponent predecessor, OrderComponent successor,
      StringBuilder traceOutput)
  {
    if (!causesCircularDependency(predecessor, successor))
    {
      return;
    }

    // When predecessor equals successor, the loop has been traced back to where it closes.
    if (predecessor.equals(successor))
    {
      traceOutput.append(predecessor.toString()).append("->");
      return;
    }

    for (Dependency dependency : predecessor.getDependencies())
    {
      if (causesCircularDependency(dependency.getDependentOn(), successor))
      {
        traceCircularDependencyPath(dependency.getDependentOn(), successor, traceOutput);
        traceOutput.append(predecessor.toString()).append("->");
        return;
      }
    }
  }
  
  
  public void markRedundantDependencies()
  {
    // A dependency B->C is redundant when some other direct predecessor A of C already has B among
    // its predecessors, because C waits on B through A anyway. Dependencies already marked
    // redundant are skipped as candidates but can still serve as the A side.
    for (Dependency dependencyFromBtoC : getDependencies())
    {
      if(dependencyFromBtoC.isRedundant())
      {
        continue;
      }
      
      for (Dependency dependencyFromAtoC : getDependencies())
      {
        if (dependencyFromBtoC == dependencyFromAtoC)
        {
          continue;
        }
        
        OrderComponent componentB = dependencyFromBtoC.getDependentOn();
        OrderComponent componentA = dependencyFromAtoC.getDependentOn();
        
        // Two dependencies from the same predecessor are never treated as making each other
        // redundant.
        if (componentB == componentA)
        {
          continue;
        }

        if (componentA.allPredecessors.contains(componentB))
        {
          dependencyFromBtoC.setRedundant(true);
          break;
        }
      }
    }
    
  }

  @SuppressWarnings("unused")
  private boolean isOrderComponentInDependencyTree(OrderComponent orderComponent, Dependency dependency)
  {
    if (orderComponent.equals(dependency.getDependentOn()))
    {
      return true;
    }

    for (Dependency dependeeDependency : dependency.getDependentOn().getDependencies())
    {
      if (isOrderComponentInDependencyTree(orderComponent, dependeeDependency))
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Get a read-only collection of Dependency objects.
   * 
   * @return dependencies
   */
  public Collection<Dependency> getDependencies()
  {
    return readOnlyDependencies;
  }

  /**
   * Removes all instances of order component collections from all stages.
   */
  public static void reset()
  {
    ALL_ORDER_COMPONENTS.clear();
  }

  /**
   * The returned map is the live per-thread registry for the stage, so callers' changes affect it
   * directly.
   */
  public static Map<OrderComponentSpec, Collection<OrderComponent>> getOrderComponentsAtStage(
      OrchestrationStageType stage)
  {
    Map<OrderComponentSpec, Collection<OrderComponent>> allOrderComponentsInStage = ALL_ORDER_COMPONENTS.get(stage);

    if (allOrderComponentsInStage == null)
    {
      return Collections.emptyMap();
    }

    return allOrderComponentsInStage;
  }

  public static Collection<OrderComponent> getOrderComponentsAtStage(Model model, OrchestrationStageType stage,
      OrderComponentSpec orderComponent)
  {
    Map<OrderComponentSpec, Collection<OrderComponent>> allOrderComponentsInStage = ALL_ORDER_COMPONENTS.get(stage);

    if (allOrderComponentsInStage == null)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("could not find any holders for orderComponent[" + orderComponent.getName() + "] in stage ["
            + stage.getName() + "]");
      }

      return Collections.emptyList();
    }

    Collection<OrderComponent> result = new ArrayList<OrderComponent>();

    if (allOrderComponentsInStage.containsKey(orderComponent))
    {
      result.addAll(allOrderComponentsInStage.get(orderComponent));
    }

    if (result.isEmpty())
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("could not find any holders for orderComponent[" + orderComponent.getName() + "] in stage ["
            + stage.getName() + "]");
      }

      return Collections.emptyList();
    }

    return Collections.unmodifiableCollection(result);
  }

  /**
   * Method to check if the given order compnent exist at particular stage for Instance collection.
   * 
   * @param model
   * @param stage
   * @param orderComponentSpec
   * @param toProductSpec
   * @param allOrderItemsComponent 
   * @return True if exist else false.
   */
  public static boolean isOrderComponentExistAtStage(Model model, OrchestrationStageType stage,
      OrderComponentSpec orderComponentSpec, ProductSpec toProductSpec, OrderComponent allOrderItemsComponent)
  {
    // First check if OC existed at the stage. If not we can return false.
    Collection<OrderComponent> atStageOrderComponents = getOrderComponentsAtStage(model, stage, orderComponentSpec);

    if (CollectionUtils.isEmpty(atStageOrderComponents))
    {
      return false;
    }

    // If atleast one order component exist, for each order item we might need to find
    // if each It is part of atleaset one order component.
    Collection<OrderItem> allItemsInOrder = allOrderItemsComponent.getOrderItems();

    if (CollectionUtils.isEmpty(allItemsInOrder))
    {
      return false;
    }

    for (OrderItem itemInOrder : allItemsInOrder)
    {
      // Items are checked only when a target product spec is given. With a null spec every item is
      // skipped, and the result is true whenever components exist at the stage.
      if (itemInOrder != null && toProductSpec != null)
      {
        if (!toProductSpec.equals(itemInOrder.getProductSpec()))
        {
          continue;
        }

        boolean orderItemExist = false;

        // Every item of the target product spec must appear in at least one stage component whose
        // product specs include that spec. A single missing item makes the whole result false.
        for (OrderComponent atStageOrderComponent : atStageOrderComponents)
        {
          if (atStageOrderComponent != null && CollectionUtils.isNotEmpty(atStageOrderComponent.getProductSpecs()))
          {
            if (!atStageOrderComponent.getProductSpecs().contains(toProductSpec))
            {
              continue;
            }

            Collection<OrderItem> allItemsInOC = atStageOrderComponent.getOrderItems();

            if (CollectionUtils.isNotEmpty(allItemsInOC))
            {
              for (OrderItem itemInOC : allItemsInOC)
              {
                if (itemInOrder.equals(itemInOC))
                {
                  orderItemExist = true;
                  break;
                }
              }
            }
          }
        }

        if (!orderItemExist)
        {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Adds an order item, and then updates the planComponentsProductSpecs accordingly, and assigns this order component
   * to the order item
   * 
   * @param orderItem
   */
  public void addOrderItem(OrderItem orderItem)
  {
    // Add product spec
    if (orderItem.getProductSpec() != null)
    {
      this.productSpecs.add(orderItem.getProductSpec());
    }
    
    // Clear cached sort
    areOrderItemsSorted = false;
    
    // Add order Item
    orderItems.put(orderItem.getId(), orderItem);

    // Assign this order component to the order item
    if ((this.orderComponentSpec != null) && this.isExecutable)
    {
      orderItem.addExecutableOrderComponent(this);
    }
  }
  
  /**
   * Adds an transformed order item. TransformedOrderItem is not part of the normal order item processing and thus should not be merged
   * with the regular order item collection.
   * 
   * @param orderItem
   */
  public void addTransformedOrderItem(TransformedOrderItem orderItem)
  {
    if (orderItem != null)
    {
      if (this.transformedOrderItems == null)
      {
        this.transformedOrderItems = new TransformedOrderItems();
      }
      this.transformedOrderItems.addTransformedItem(orderItem);
    }
  }
  
  /**
   * Adds an associated order item. Associated order items (uni POs for example) can not fulfill the orch plan by themselves but 
   * rather link to the ultimate fulfilling order components themselves for coordination.
   * 
   * @param orderItem
   */
  public void addAssociatedOrderItem(OrderItem orderItem)
  {
    this.associatedOrderItems.put(orderItem.getId(), orderItem);
  }

  /**
   * Adds all order items in specified collection to plan component holder
   * 
   * @param orderItems
   */
  public void addOrderItems(Collection<OrderItem> orderItems)
  {
    for (OrderItem orderItem : orderItems)
    {
      addOrderItem(orderItem);
    }
  }

  /**
   * Get an identified order item if it is part of this set of order items
   * 
   * @param orderItemId
   * @return The matching OrderItem, or null if not found
   */
  public OrderItem getOrderItem(Long orderItemId)
  {
    return this.orderItems.get(orderItemId);
  }

  /**
   * Get order items associated with this plan component holder
   * 
   * @return collection of order items.
   */
  public Collection<OrderItem> getOrderItems()
  {
    return Collections.unmodifiableCollection(orderItems.values());
  }
  
  /**
   * Get transformed order items associated with this plan component holder
   * 
   * @return collection of transformed order items.
   */
  public TransformedOrderItems getTransformedOrderItems()
  {
    return this.transformedOrderItems;
  }
  
  /**
   * Get associated order items associated with this plan component holder
   * 
   * @return collection of associated order items.
   */
  public Collection<OrderItem> getAssociatedOrderItems()
  {
    return Collections.unmodifiableCollection(associatedOrderItems.values());
  }

  
  /**
   * Get all order items associated with this component, RDD-sorted
   * 
   * @return collection of Order Items
   */
  public List<OrderItem> getSortedOrderItems()
  {
    // The cached sort is cleared by addOrderItem. The sort is stable, so items with equal dates
    // keep ascending id order.
    if (!areOrderItemsSorted)
    {
      this.dateSortedOrderItems = new ArrayList<OrderItem>(orderItems.values());
      Collections.sort(this.dateSortedOrderItems, RDD_ORDER_ITEM_COMPARATOR);
      areOrderItemsSorted = true;
    }
    
    return Collections.unmodifiableList(this.dateSortedOrderItems);
  }

  /**
   * Get the stage of this plan component holder
   * 
   * @return stage
   */
  public OrchestrationStageType getStage()
  {
    return stage;
  }

  /**
   * Get the parent of this plan component holder. If this is a root plan component holder, the result will be null.
   * 
   * @return parent plan component holder
   */
  public OrderComponent getParent()
  {
    return parentHolder;
  }

  /**
   * Get the unique Product Specs for determining the executable plan component
   * 
   * @return collection of Product Specs
   */
  public Collection<ProductSpec> getProductSpecs()
  {
    return readOnlyProductSpecs;
  }

  /**
   * Returns key of this plan component holder.
   * 
   * @return key
   */
  public Key getKey()
  {
    return key;
  }

  @Override
  public int hashCode()
  {
    // Identity and hashing depend on the key alone. Two components built with equal keys are
    // interchangeable in sets and maps.
    return getKey().hashCode();
  }

  @Override
  public boolean equals(Object other)
  {
    if (!(other instanceof OrderComponent))
    {
      return false;
    }

    if (this == other)
    {
      return true;
    }

    OrderComponent otherComponent = (OrderComponent) other;
    return new EqualsBuilder().append(this.getKey(), otherComponent.getKey()).isEquals();
  }

  @Override
  public String toString()
  {
    // The string is built once and cached. Building it requires the orchestration model factory,
    // and any failure is rethrown as an unchecked exception.
    if (keyAsString == null)
    {
      ToStringBuilder builder = new ToStringBuilder(this);

      StringBuilder buff = new StringBuilder("[");

      Model model;

      try
      {
        model = OrchestrationModelFactory.getOrchestrationPlanModel();
      }
      catch (OrchestrationPlanGeneratorException e)
      {
        throw new RuntimeException(e.getMessage(),e);
      }

      Iterator<KeyPart> keyIt = getKey().getKey().iterator();

      while (keyIt.hasNext())
      {
        buff.append(model.getEntityName(keyIt.next().getOrderComponent()));

        if (keyIt.hasNext())
        {
          buff.append("][");
        }
      }

      buff.append("]");

      builder.append("key", buff.toString());

      keyAsString = builder.toString();
    }

    return keyAsString;
  }

  /**
   * Returns model object of the order component spec associated with this plan holder
   * 
   * @return orderComponentSpec
   */
  public OrderComponentSpec getOrderComponentSpec()
  {
    return orderComponentSpec;
  }

  /**
   * Calculate durations for this plan component holder.
   * 
   * @param model
   * @param fulfillmentMode
   * @throws OrchestrationPlanGeneratorException
   */
  public void calculateDurations(Model model, FulfillmentModeType fulfillmentMode)
      throws OrchestrationPlanGeneratorException
  {
    // Durations are computed at most once. Once all three values are set, later calls with a
    // different model or fulfillment mode leave them unchanged.
    if (this.expectedDuration == null || this.minDuration == null || this.maxDuration == null)
    {
      GDuration specMinDuration = getSpecMinDuration();
      GDuration specLikelyDuration = getSpecLikelyDuration();
      GDuration specMaxDuration = getSpecMaxDuration();

      // Missing spec durations fall back in a chain: min defaults to zero, likely defaults to min,
      // and max defaults to likely. A spec with only a likely duration of 2h therefore gives min
      // 0, likely 2h, max 2h.
      GDuration maxMinDuration = (specMinDuration != null) ? specMinDuration : DateTimeUtils.ZERO_DURATION;
      GDuration maxLikelyDuration = (specLikelyDuration != null) ? specLikelyDuration : maxMinDuration;
      GDuration maxMaxDuration = (specMaxDuration != null) ? specMaxDuration : maxLikelyDuration;

      // Ordering is checked before the expected value is derived, so min <= likely <= max must
      // hold. Otherwise the plan generation fails with the offending values in the message.
      validateDurations(maxMinDuration, maxLikelyDuration, maxMaxDuration);
      GDuration maxExpectedDuration = calculateExpectedDuration(maxMinDuration, maxLikelyDuration, maxMaxDuration);

      // For each plan component the min, max and expected values are raised independently. The
      // stored max expected duration can come from a different plan component than the stored max
      // min or max max.
      for (OrchestrationPlanOrderComponent planComp : getPlanComponents(model, fulfillmentMode))
      {
        GDuration evalMinDuration = this.evalDuration(planComp.getMinDuration());
        GDuration evalLikelyDuration = this.evalDuration(planComp.getProcessingDuration());
        GDuration evalMaxDuration = this.evalDuration(planComp.getMaxDuration());

        GDuration planCompMinDuration = (evalMinDuration != null) ? evalMinDuration : DateTimeUtils.ZERO_DURATION;
        GDuration planCompLikelyDuration = (evalLikelyDuration != null) ? evalLikelyDuration : planCompMinDuration;
        GDuration planCompMaxDuration = (evalMaxDuration != null) ? evalMaxDuration : planCompLikelyDuration;

        validateDurations(planCompMinDuration, planCompLikelyDuration, planCompMaxDuration);
        GDuration planCompExpectedDuration = calculateExpectedDuration(planCompMinDuration, planCompLikelyDuration,
            planCompMaxDuration);

        // compareToGDuration returns 1 only when the left value is strictly longer. Equal or
        // indeterminate comparisons keep the current maximum.
        if (planCompMinDuration.compareToGDuration(maxMinDuration) == 1)
        {
          maxMinDuration = planCompMinDuration;
        }

        if (planCompMaxDuration.compareToGDuration(maxMaxDuration) == 1)
        {
          maxMaxDuration = planCompMaxDuration;
        }

        if (planCompExpectedDuration.compareToGDuration(maxExpectedDuration) == 1)
        {
          maxExpectedDuration = planCompExpectedDuration;
        }
      }

      this.minDuration = maxMinDuration;
      this.maxDuration = maxMaxDuration;
      this.expectedDuration = maxExpectedDuration;
    }
  }

  /**
   * Returns expected duration for this plan holder
   * 
   * @return expected duration
   */
  public GDuration getExpectedDuration()
  {
    if (this.expectedDuration != null)
    {
      return this.expectedDuration;
    }

    throw new OrchestrationPlanGeneratorRuntimeException("Expected duration not yet calculated.");
  }

  /**
   * Returns optimistic duration for this plan holder
   * 
   * @return optimistic duration
   */
  public GDuration getOptimisticDuration()
  {
    if (this.minDuration != null)
    {
      return this.minDuration;
    }

    throw new OrchestrationPlanGeneratorRuntimeException("Optimistic duration not yet calculated.");
  }

  /**
   * Returns pessimistic duration for this plan holder
   * 
   * @return pessimistic duration
   */
  public GDuration getPessimisticDuration()
  {
    if (this.maxDuration != null)
    {
      return this.maxDuration;
    }

    throw new OrchestrationPlanGeneratorRuntimeException("Pessimistic duration not yet calculated.");
  }

  /**
   * Returns all plan components associated with this plan holder
   * 
   * @param model
   * @param fulfillmentMode
   * @return colleciton of plan components
   */
  private Collection<OrchestrationPlanOrderComponent> getPlanComponents(Model model, FulfillmentModeType fulfillmentMode)
  {
    Collection<OrchestrationPlanOrderComponent> components = new ArrayList<OrchestrationPlanOrderComponent>();

    for (ProductSpec productSpec : this.getProductSpecs())
    {
      for (OrchestrationPlanOrderComponent candidate : model.getOrchestrationPlanComponents(productSpec,
          fulfillmentMode))
      {
        // Only plan components whose entity spec appears in this component's key are kept. A
        // candidate reached through two product specs can be added twice, which is harmless for
        // taking maxima.
        if (this.key.contains(model.getEntity(candidate)))
        {
          components.add(candidate);
        }
      }
    }

    return components;
  }

  private GDuration getSpecMinDuration() throws OrchestrationPlanGeneratorException
  {
    return getSpecDuration(DurationPertType.MIN);
  }

  private GDuration getSpecMaxDuration() throws OrchestrationPlanGeneratorException
  {
    return getSpecDuration(DurationPertType.MAX);
  }

  private GDuration getSpecLikelyDuration() throws OrchestrationPlanGeneratorException
  {
    return getSpecDuration(DurationPertType.LIKELY);
  }

  /**
   * Determines a calculated duration based on the specified PERT variation by looking
   * at associated order component specs
   * 
   * @param pertType
   * @return the duration, or null if none of the specs defines one
   * @throws OrchestrationPlanGeneratorException
   */
  private GDuration getSpecDuration(DurationPertType pertType) throws OrchestrationPlanGeneratorException
  {
    GDuration duration = null;

    // Reverse traverse the key to find list of order component specs (need an ordered set so clone first).
    List<OrderComponentSpec> components = new ArrayList<OrderComponentSpec>(getKey().getKeyOrderComponents());
    // The walk runs from the last key order component back toward the first and stops at the first
    // spec that defines this PERT variant. The innermost component's value therefore wins over its
    // ancestors.
    for (ListIterator<OrderComponentSpec> i = components.listIterator(components.size()); duration == null && i.hasPrevious();)
    {
      // For each component in the key, check its spec for the applicable duration
      OrderComponentSpec component = i.previous();

      DurationType durationType = null;
      switch (pertType)
      {
      case MIN:
        durationType = component.getMinDuration();
        break;
      case LIKELY:
        durationType = component.getDefaultDuration();
        break;
      case MAX:
        durationType = component.getMaxDuration();
        break;
      default:
        throw new IllegalArgumentException("Duration Type " + pertType + " is invalid");
      }

      if (durationType != null)
      {
        duration = evalDuration(durationType);
      }
    }

    return duration;
  }

  /**
   * Given min, likely and max durations, calculates an expected duration using PERT formula
   * 
   * @param minGDuration
   * @param likelyGDuration
   * @param maxGDuration
   * @return expected duration
   */
  private GDuration calculateExpectedDuration(GDuration minGDuration, GDuration likelyGDuration, GDuration maxGDuration)
  {
    Duration min = DateTimeUtils.toDuration(minGDuration);
    Duration likely =DateTimeUtils.toDuration(likelyGDuration);
    Duration max = DateTimeUtils.toDuration(maxGDuration);

    // PERT expected duration is (min + 4*likely + max) / 6. With min 1h, likely 2h and max 9h this
    // gives (1 + 8 + 9) / 6 = 3h.
    Duration expectedDuration = (min.plus(likely.multipliedBy(4)).plus(max)).dividedBy(6);
    return DateTimeUtils.toGDuration(expectedDuration);
  }

  private void validateDurations(GDuration min, GDuration likely, GDuration max)
      throws OrchestrationPlanGeneratorException
  {
    if (min.compareToGDuration(likely) == 1)
    {
      throw new OrchestrationPlanGeneratorException("Minimum duration '" + min + "' is longer than likely duration '"
          + likely + "' for order component '" + this + "'.");
    }

    if (likely.compareToGDuration(max) == 1)
    {
      throw new OrchestrationPlanGeneratorException("Likely duration '" + likely + "' is longer than maximum duration '"
          + max + "' for order component '" + this + "'.");
    }
  }

  /**
   * Helper method to calculate durations
   * 
   * @param durationType
   * @return calculated duration, or null if no duration type is given
   * @throws OrchestrationPlanGeneratorException
   */
  private GDuration evalDuration(DurationType durationType) throws OrchestrationPlanGeneratorException
  {
    if (durationType != null)
    {
      return OrchestrationPlanGeneratorUtil.getDuration(durationType, this.orderComponentDocument);
    }

    return null;
  }

  /**
   * Returns an ordered list (ending with this order component) of order component object IDs of the fulfillment path
   * 
   * @return list of order component IDs
   */
  public List<Long> getIdFulfillmentPath()
  {
    return Collections.unmodifiableList(this.idFulfillmentPath);
  }

  /**
   * Returns an ordered list (ending with this order component) of order component description strings of the fulfillment path
   * 
   * @return list of order component names
   */
  public List<String> getStringFulfillmentPath()
  {
    return Collections.unmodifiableList(this.stringFulfillmentPath);
  }

  /**
   * Returns the fulfillment duration, which takes into account the entire dependency chain.
   * 
   * @param model
   * @param fulfillmentMode
   * @return fulfillment duration
   * @throws OrchestrationPlanGeneratorException
   */
  public GDuration getFulfillmentDuration(Model model, FulfillmentModeType fulfillmentMode)
      throws OrchestrationPlanGeneratorException
  {
    if (!this.isFulfillmentDurationCalculated)
    {
      calculateFulfillmentDuration(model, fulfillmentMode);
    }

    return this.fulfillmentDuration;
  }

  /**
   * Calculates the fulfillment duration, which takes into account the entire dependency chain.
   * 
   * @param model
   * @param fulfillmentMode
   * @throws OrchestrationPlanGeneratorException
   */
  private void calculateFulfillmentDuration(Model model, FulfillmentModeType fulfillmentMode)
      throws OrchestrationPlanGeneratorException
  {
    calculateDurations(model, fulfillmentMode);

    this.fulfillmentDuration = this.expectedDuration;

    // An independent component keeps its own expected duration and its initial one-element
    // fulfillment path.
    if (!this.getDependencies().isEmpty())
    {
      GDuration maxDependencyFulfillmentDuration = DateTimeUtils.ZERO_DURATION;
      List<Long> prevIdFulfillmentPath = new ArrayList<Long>();
      List<String> prevStringFulfillmentPath = new ArrayList<String>();

      // Only the predecessor with the longest duration, including any delay on the dependency,
      // adds to this component's duration and supplies the path prefix. Ties keep the first one
      // found, and a result of zero keeps an empty prefix.
      for (OrderComponent.Dependency dependency : this.getDependencies())
      {
        GDuration dependencyFulfillmentDuration;
        
        if (dependency.getDelayResolution() != null)
        {
          // This recursion terminates because addDependency rejects cycles. Each predecessor's
          // result is cached by its own isFulfillmentDurationCalculated flag.
          dependencyFulfillmentDuration = dependency.getDependentOn().getFulfillmentDuration(model, fulfillmentMode).add(dependency.getDelayResolution());
        }
        else /* no duration specified */ 
        {
          dependencyFulfillmentDuration = dependency.getDependentOn().getFulfillmentDuration(model, fulfillmentMode);
        }

        if (dependencyFulfillmentDuration.compareToGDuration(maxDependencyFulfillmentDuration) == 1)
        {
          maxDependencyFulfillmentDuration = dependencyFulfillmentDuration;
          prevIdFulfillmentPath = dependency.getDependentOn().getIdFulfillmentPath();
          prevStringFulfillmentPath = dependency.getDependentOn().getStringFulfillmentPath();
        }
      }
      
      this.fulfillmentDuration = this.fulfillmentDuration.add(maxDependencyFulfillmentDuration);
      // The path lists were seeded in the constructor with just this component. They are rebuilt
      // here so they end with this component after its longest predecessor chain.
      this.idFulfillmentPath.clear();
      this.idFulfillmentPath.addAll(prevIdFulfillmentPath);
      this.idFulfillmentPath.add(getId()); // add this as last element
      this.stringFulfillmentPath.clear();
      this.stringFulfillmentPath.addAll(prevStringFulfillmentPath);
      this.stringFulfillmentPath.add(toString());
    }

    // The flag is set only after a successful calculation. If an exception is thrown, the next
    // call recomputes from scratch.
    this.isFulfillmentDurationCalculated = true;
  }
  
  /**
   * @return The successor OrderComponents in an unmodifiableList.
   */
  public List<OrderComponent> getSuccessorOrderComponents()
  {
    // An empty result is returned as the shared empty list rather than as a read-only view.
    if ( successorOrderComponents.isEmpty() ) { return Collections.emptyList(); }
    return Collections.unmodifiableList(successorOrderComponents);
  }
  
  /**
   * Add a successor dependency
   */
  private boolean addSuccessorDependency(Dependency dependency)
  {
    // The same contains check guards both lists, so they stay parallel: each successor component
    // appears once per distinct dependency.
    if( !successorDependencies.contains(dependency) )
    {
      successorOrderComponents.add(dependency.getTargetOrderComponent());
      return successorDependencies.add(dependency);
    }
    return false;
  }
  
  /**
   * Identifies if this is an independent OrderComponent (a root if you will)
   * @return True if this order component is independent
   */
  public boolean isIndependent()
  {
    return getDependencies().isEmpty();
  }
  
  /**
   * @return True if this is the final OrderComponent for an order to fulfill
   */
  public boolean isFinalOrderComponent()
  {
    return isFinal;
  }

  /**
   * Sets whether this is the final OrderComponent for an order to fulfill.
   */
  public void setIsFinalOrderComponent(boolean isFinal)
  {
    this.isFinal = isFinal;
  }
  
  /**
   * 
   * @param orderItem
   * @param visitedComponentItemMap
   * @return boolean result for the OrderItem in the path stating whether or not the final component contains it
   */
  public boolean containsOrderItemInPath(OrderItem orderItem,Map<OrderComponent,Map<OrderItem,Boolean>> visitedComponentItemMap)
  {
    // A component matches when it holds the item itself or any successor does. Every visited
    // component records its result in the map so it can be reused.
    if ( orderItems.containsKey(orderItem.getId()) )
    {
      populateComponentItemMap(this,orderItem,Boolean.TRUE,visitedComponentItemMap);
      return true;
    }
    
    for ( Dependency successorDependency : successorDependencies )
    {
      OrderComponent targetOrderComponent = successorDependency.getTargetOrderComponent();            
      boolean alreadyChecked = false;
      // A cached entry counts as already checked whether it was true or false. In either case a
      // successor that was already visited is not searched again.
      if (visitedComponentItemMap.get(targetOrderComponent) != null)
      {        
       alreadyChecked = containsOrderItemFromMap(targetOrderComponent, orderItem, visitedComponentItemMap);
      }
      if (alreadyChecked ? Boolean.TRUE.equals(visitedComponentItemMap.get(targetOrderComponent).get(orderItem))
          : targetOrderComponent.containsOrderItemInPath(orderItem,visitedComponentItemMap))
      {
        populateComponentItemMap(this,orderItem,Boolean.TRUE,visitedComponentItemMap);
        return true;
      }                
    }
    populateComponentItemMap(this,orderItem,Boolean.FALSE,visitedComponentItemMap);
    return false;
  }
  
  private boolean containsOrderItemFromMap(OrderComponent component, OrderItem currentItem, Map<OrderComponent,Map<OrderItem,Boolean>> visitedComponentItemMap)
  {
    Map<OrderItem,Boolean> visitedItemMap = visitedComponentItemMap.get(component);

    // This reports only whether a result was recorded for the item, not what that result was.
    return (visitedItemMap != null) ? visitedItemMap.containsKey(currentItem) && visitedItemMap.get(currentItem) != null : false;
  }
  
  private void populateComponentItemMap(OrderComponent component,OrderItem orderItem,Boolean contains,Map<OrderComponent,Map<OrderItem,Boolean>> visitedComponentItemMap)
  {
    if ( visitedComponentItemMap.get(component) != null )
    {
      Map<OrderItem,Boolean> orderItemContainsMap = visitedComponentItemMap.get(component);
      orderItemContainsMap.put(orderItem,contains);
    }
    else
    {
      Map<OrderItem,Boolean> orderItemContainsMap = new HashMap<OrderItem,Boolean>();
      orderItemContainsMap.put(orderItem,contains);
      visitedComponentItemMap.put(component,orderItemContainsMap);
    }
    
  }
  
  /**
   * @return True if any of the OrderComponentSpecs linked to this OrderComponent are on a chain that is honoring
   * calculated dates.
   */
  public boolean honorCalculatedDates()
  {
    // A single spec in the key that honors calculated dates is enough to return true.
    for ( OrderComponentSpec keyOrderComponentSpec : getKey().getKeyOrderComponents() )
    {
      if ( keyOrderComponentSpec.getHonorCalculatedDates() )
      {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Recursive Completion Date Discovery
   */
  private void calculateCompletionDate()
  {
    Date componentCompletionDate = null;    
    // The final component's completion is the earliest requested delivery date among its items. If
    // it also has successors, any earlier successor start replaces that date.
    if ( isFinal )
    {
      for ( OrderItem orderItem : orderItems.values() )
      {
        if ( orderItem.getRequestedDeliveryDate() != null )
        {
          if ( componentCompletionDate == null )
          {
            componentCompletionDate = orderItem.getRequestedDeliveryDate();
          }
          else
          {
            if ( orderItem.getRequestedDeliveryDate().before(componentCompletionDate) )
            {
              componentCompletionDate = orderItem.getRequestedDeliveryDate();
            }
          }
        }
      }
      
      if ( successorDependencies.isEmpty() )
      {
        completionDate = componentCompletionDate;        
      }
      else
      {
        for ( Dependency successorDependency : successorDependencies )
        {
          // recursive call!
          Date dependencyStartDate = successorDependency.getStartDate();
          if ( componentCompletionDate == null )
          {
            componentCompletionDate = dependencyStartDate; 
          }
          else
          {
            if ( dependencyStartDate.before(componentCompletionDate) )
            {
              componentCompletionDate = dependencyStartDate;
            }
          }
        }
      }
    }
    else /* Intermediary component */
    {
      for ( Dependency successorDependency : successorDependencies )
      {
        // recursive call!
        Date dependencyStartDate = successorDependency.getStartDate();
        if ( componentCompletionDate == null )
        {
          componentCompletionDate = dependencyStartDate; 
        }
        else
        {
          if ( dependencyStartDate.before(componentCompletionDate) )
          {
            componentCompletionDate = dependencyStartDate;
          }
        }
      }
      
    }    
    
    // A null result is not cached, so later calls recompute it each time.
    this.completionDate = componentCompletionDate;    
  }
  
  /**
   * Calculates the completion date.
   * 
   * @return completion date
   */
  public Date getCompletionDate()
  {
    // The date is computed lazily and stays cached once it is non-null.
    if ( completionDate == null )
    {
      calculateCompletionDate();
    }
    return this.completionDate;
  }
  
  /**
   * @return The adjusted completion date, or the completion date if none was set.
   */
  Date getAdjustedCompletionDate()
  {
    // This returns the raw field, so it does not trigger the lazy calculation in
    // getCompletionDate.
    return adjustedCompletionDate == null ? completionDate : adjustedCompletionDate;
  }

  /**
   * @param adjustedCompletionDate
   */
  void setAdjustedCompletionDate(Date adjustedCompletionDate)
  {
    // Successive adjustments keep the latest date seen. An earlier date is ignored once a later
    // one has been set.
    if ( this.adjustedCompletionDate == null )
    {
      this.adjustedCompletionDate = adjustedCompletionDate;
    }
    else
    {
      // Keep the LATER date (most serious)
      if ( adjustedCompletionDate.after(this.adjustedCompletionDate) )
      {
        this.adjustedCompletionDate = adjustedCompletionDate;
      }
    }
  }
  
  public Date getStartDate()
  {
    if  ( startDate == null )
    {      
      // Start is completion minus the pessimistic duration. calculateDurations must already have
      // run, or getPessimisticDuration throws.
      GDate completionGDate = new GDate(getCompletionDate());
      GDate startGDate = completionGDate.subtract(getPessimisticDuration());
      startDate = startGDate.getDate();
    }
    
    return startDate;
  }
  
  /**
   * @return True if this OrderComponent is used to calculate the execution path for an order.
   */
  public boolean isExecutable()
  {
    return isExecutable;
  }

  /**
   * Helper method to evaluate a ProductSpec dependency wait for condition.
   */
  private static GDuration getDependencyDuration(AbstractWaitForCondition waitForCondition,OrderComponent fromOrderComponent, OrderComponent toOrderComponent) throws OrchestrationPlanGeneratorException
  {
    if ( waitForCondition == null )
    {
      // No wait condition means a zero delay rather than null, so the duration sum in
      // calculateFulfillmentDuration always takes the delay branch.
      return OrchestrationPlanGeneratorUtil.EMPTY_DURATION;
    }
    
    try
    {

      // Create a document and grab a reference as the root element could change.
      OrchDocument inputDoc = new OrchDocument();

      // The expression is evaluated against an element wrapping both components. The reference is
      // kept because the document's root could change after it is set.
      Element dependentOrderComponents = new DependentOrderComponentsElement(inputDoc,toOrderComponent,fromOrderComponent);
      inputDoc.setDocumentElement(dependentOrderComponents);
      return OrchestrationPlanGeneratorUtil.getDuration(waitForCondition.getDelayResolution(), dependentOrderComponents);   
    }
    catch ( Exception e )
    {
      throw new OrchestrationPlanGeneratorException("Error evaluating Dependency Duration",e);
    }

  }
  
  /**
   * Helper method to evaluate a ProductSpec dependency wait for condition.
   */
  private static Date getDependencyDate(AbstractWaitForCondition waitForCondition,OrderComponent fromOrderComponent, OrderComponent toOrderComponent) throws OrchestrationPlanGeneratorException
  {
    if ( waitForCondition == null )
    {
      return null;
    }
    
    try
    {

      // Create a document and grab a reference as the root element could change.
      OrchDocument inputDoc = new OrchDocument();

      Element dependentOrderComponents = new DependentOrderComponentsElement(inputDoc,toOrderComponent,fromOrderComponent);
      inputDoc.setDocumentElement(dependentOrderComponents);
      return OrchestrationPlanGeneratorUtil.getDate(waitForCondition.getDateTimeExpression(), dependentOrderComponents);   
    }
    catch ( Exception e )
    {
      throw new OrchestrationPlanGeneratorException("Error evaluating Dependency Date",e);
    }

  }


  //
  // Inner classes
  //
  /**
   * One element of a Key: an order component id, its OrderComponentSpec and the stage name.
   */
  public static class KeyPart implements Comparable<KeyPart>
  {

    private final OrderComponentSpec orderComponent;
    private final String orderComponentId;
    private final String stageName;
    private int hashCode = 0;

    public KeyPart(String orderComponentId, OrderComponentSpec orderComponent, String stageName)
    {
      this.orderComponentId = orderComponentId;
      this.orderComponent = orderComponent;
      this.stageName = stageName;

    }

    @Override
    public int hashCode()
    {
      // Lazily cached; computing it more than once from several threads is harmless.
      if (this.hashCode == 0)
      {
        // stageName is left out of both the hash and equals, so parts differing only by stage are
        // equal.
        this.hashCode = new HashCodeBuilder().append(this.getOrderComponentId()).append(this.getOrderComponent())
            .toHashCode();
      }

      return this.hashCode;
    }

    @Override
    public boolean equals(Object other)
    {
      if (!(other instanceof KeyPart))
      {
        return false;
      }

      if (this == other)
      {
        return true;
      }

      KeyPart otherKeyElement = (KeyPart) other;
      return new EqualsBuilder().append(this.getOrderComponentId(), otherKeyElement.getOrderComponentId())
          .append(this.getOrderComponent(), otherKeyElement.getOrderComponent()).isEquals();
    }

    @Override
    public int compareTo(KeyPart otherKey)
    {
      return new CompareToBuilder().append(this.getOrderComponentId(), otherKey.getOrderComponentId())
          .append(this.getOrderComponent(), otherKey.getOrderComponent()).toComparison();
    }

    @Override
    public String toString()
    {
      return new ToStringBuilder(this).append("orderComponentId", this.getOrderComponentId())
          .append("orderComponent", this.getOrderComponent().getName()).toString();
    }

    public OrderComponentSpec getOrderComponent()
    {
      return orderComponent;
    }

    public String getOrderComponentId()
    {
      return orderComponentId;
    }

    public String getStageName()
    {
      return stageName;
    }
  }

  /**
   * The Key class holds the ordered list of key parts and the set of their OrderComponentSpecs.
   */
  public static class Key
  {
    private List<KeyPart> key;    
    private final Set<OrderComponentSpec> keyOrderComponents = ListOrderedSet
        .listOrderedSet(new HashSet<OrderComponentSpec>());

    public Key(List<KeyPart> key)
    {
      // The key list is wrapped without copying, so later changes to the caller's list are still
      // visible through it. The spec set is built once and keeps the first-seen order of specs.
      this.key = Collections.unmodifiableList(key);
      for (KeyPart element : this.key)
      {
        this.keyOrderComponents.add(element.getOrderComponent());
      }
    }

    /**
     * True if all orderComponents in the given collection are part of this key.
     * 
     * @param orderComponents
     * @return true if collection of order components exist in this key, false otherwise
     */
    public boolean containsAll(Collection<OrderComponentSpec> orderComponents)
    {
      return keyOrderComponents.containsAll(orderComponents);
    }

    /**
     * True if the given orderComponent is part of this key.
     * 
     * @return true is the order component exists in this key,else false.
     */
    public boolean contains(OrderComponentSpec orderComponent)
    {
      return keyOrderComponents.contains(orderComponent);
    }

    /**
     * The key order components as an insertion-ordered unmodifiable Set.
     * 
     * @return The key order components.
     */
    public Collection<OrderComponentSpec> getKeyOrderComponents()
    {
      return Collections.unmodifiableCollection(this.keyOrderComponents);
    }

    @Override
    public int hashCode()
    {
      return getKey().hashCode(); // since getKey is already unmodifiable, we can just use it's hash code as well.
    }

    @Override
    public boolean equals(Object other)
    {
      if (!(other instanceof Key))
      {
        return false;
      }

      if (this == other)
      {
        return true;
      }

      Key otherKey = (Key) other;
      return new EqualsBuilder().append(this.getKey(), otherKey.getKey()).isEquals();
    }

    void setKey(List<KeyPart> key)
    {
      // This replaces only the part list. The spec set built in the constructor is not updated,
      // and neither is the cached keyAsString of an owning component.
      this.key = key;
    }

    /**
     * Returns ordered and unmodifiable list of key elements.
     * 
     * @return The ordered and unmodifiable list of key elements.
     */
    public List<KeyPart> getKey()
    {
      return this.key;
    }

    @Override
    public String toString()
    {
      return new ToStringBuilder(this).append(this.key.toArray()).toString();
    }
  }
  
  //
  // Comparators
  //
  
  static class OrderItemComparator<T extends OrderItem> implements Comparator<T>
  {

    @Override
    public int compare(T orderItem1, T orderItem2)
    {
      // Items without a requested delivery date sort last. The extreme return values only signal
      // the sign of the comparison.
      if (orderItem1.getRequestedDeliveryDate() == null)
      {
        // Two items that both lack a date compare equal, so the sort leaves their relative order
        // from the TreeMap unchanged.
        return orderItem2.getRequestedDeliveryDate() == null ? 0 : Integer.MAX_VALUE;
      }
      if (orderItem2.getRequestedDeliveryDate() == null)
      {
        return Integer.MIN_VALUE;
      }
      return orderItem1.getRequestedDeliveryDate().compareTo(orderItem2.getRequestedDeliveryDate());
    }
  
  }

}
