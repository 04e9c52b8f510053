/*
 * Holds the shared state of an order component in an orchestration plan: its node index, task and
 * history ids, state, decomposition stages, dates and duration, and the ids of its order items and
 * transformed items. Items are stored as node-index ids. getOrderItems and
 * getTransformedOrderItems resolve these ids through the subclass's getOrchestrationPlan and cache
 * the result. Adding an item or calling clearCache drops that cache, so the next read rebuilds it.
 * The state drives isStarted, isCompleted, isReleased and isBlockingPredecessor, while the
 * projected completion date is the expected start plus the expected duration.
 * setPromisedStartDates writes start dates into the matching component of a plan output document.
 */
package oracle.communications.ordermanagement.orchestration.execution.impl;

import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationPlanOutputType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderComponentOutputType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderComponentSpecRef;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponent;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponentCompensationAction;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponentState;
import oracle.communications.ordermanagement.orchestration.execution.OrderItem;
import oracle.communications.ordermanagement.orchestration.execution.TransformedOrderItem;
import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntityKey;
import oracle.communications.ordermanagement.util.Validate;
import oracle.communications.ordermanagement.xmlmetadata.XmlEntityProvider;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.xmlbeans.GDate;
import org.apache.xmlbeans.GDuration;
import org.apache.xmlbeans.XmlCalendar;

public abstract class AbstractOrderComponentImpl extends AbstractOrchestrationEntityImpl implements OrderComponent {

    private static final long serialVersionUID = 1341129468785161996L;

    /**
     * Identifies this component in the plan; setPromisedStartDates matches it against the
     * component ids in the plan output.
     */
    private final long nodeIndex;

    /**
     * Zero means no base component is set, which is what getExecutionMode checks to choose between
     * DO and AMEND_DO.
     */
    private long BaseComponentNodeIndex = 0;
    
    private final long taskId;

    /**
     * Together with the entity key this defines equality and the hash code, so changing it through
     * setHistId while the component sits in a hash set or map leaves it under its old hash.
     */
    private long histId;
    
    private OrderComponentState state;
    
    /**
     * Node indexes of assigned order items, created lazily on first add or read; the resolved
     * orderItems cache is rebuilt from these ids.
     */
    private Set<Long> orderItemsId;
    
    private final List<DecompositionStage> decompositionStages;
    
    private Date expectedStartDate;

    private Set<Long> transformedItemsId;
    
    /**
     * Resolved order items, null until getOrderItems builds them; addOrderItem and clearCache
     * reset it to null so stale lookups are not returned.
     */
    private Set<OrderItem> orderItems;

    private Set<TransformedOrderItem> transformedItems;

    private String orderComponentKey;
    
    private GDuration expectedDuration;

    /**
     * Starts as an immutable empty set, so getAssociatedOrderItems returns an empty view until
     * setAssociatedOrderItems stores a set; the stored set is wrapped rather than copied, so later
     * changes by the caller show through the view.
     */
    private Set<OrderItem> associatedOrderItems = Collections.emptySet();

    private boolean isOrderComponentDeleted = false;
    
    /**
     * A null expected start makes getProjectedCompletionDate return null and lets
     * setPromisedStartDates fall back to the calculated or orchestration start.
     */
    public static final Date NO_DATE = null;
    
    protected static final long NO_ID = -1;

    
    /**
     * Starts a component with history id NO_ID and state CREATED; the expected start date stays
     * null.
     */
    public AbstractOrderComponentImpl(OrderOrchestrationEntityKey key, List<DecompositionStage> decompositionStages, long nodeIndex, long taskId) {
        this(key, decompositionStages, nodeIndex, taskId, NO_ID, OrderComponentState.CREATED);
    }
    
    /**
     * Forgets both resolved item sets so the next getOrderItems or getTransformedOrderItems looks
     * the ids up again in the plan; the id sets themselves are kept.
     */
    protected void clearCache() {
        orderItems = null;
        transformedItems = null;
    }
    
    /**
     * The decomposition stage list is stored as given and only ever exposed through an
     * unmodifiable view.
     */
    public AbstractOrderComponentImpl(OrderOrchestrationEntityKey key, List<DecompositionStage> decompositionStages, long nodeIndex, long taskId, long histId,
            OrderComponentState state) {
        super(key);
        this.nodeIndex = nodeIndex;
        this.taskId = taskId;
        this.histId = histId;
        this.state = state;
        this.decompositionStages = decompositionStages;
       }
    
    /**
     * Package-private variant that also sets the expected start date, which then wins in
     * getProjectedStartDate and setPromisedStartDates.
     */
    AbstractOrderComponentImpl(OrderOrchestrationEntityKey createKey, List<DecompositionStage> decompositionStages, long nodeIndex, long taskId,
            long histId, OrderComponentState state, Date expectedStartDate) {
        this(createKey, decompositionStages, nodeIndex, taskId, histId, state);
        this.expectedStartDate = expectedStartDate;
    }

    public abstract long getOrderID();
    
    @Override
    public long getNodeIndex() {
        return nodeIndex;
    }

    @Override
    public long getTaskId() {
        return taskId;
    }
    
    @Override
    public void setHistId(long histId) {
        this.histId = histId;
    }

    @Override
    public long getHistId() {
        return histId;
    }

    @Override
    public boolean isStarted() {
        return getState() != OrderComponentState.CREATED;
    }
    
    @Override
    public boolean isCompleted() {
        return getState() == OrderComponentState.COMPLETED;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).append("Key", getKey()).append("taskId", getTaskId())
                .append("histId", getHistId()).toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (!(obj instanceof AbstractOrderComponentImpl))
            return false;

        AbstractOrderComponentImpl that = (AbstractOrderComponentImpl) obj;

        // Only key and history id count, so two instances with the same key but different histId
        // are unequal; hashCode uses the same two fields to stay consistent.
        return new EqualsBuilder().append(getKey(), that.getKey()).append(getHistId(), that.getHistId()).isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(getKey()).append(getHistId()).toHashCode();
    }

    @Override
    public void setState(OrderComponentState state) {
        this.state = state;
    }
    
    @Override
    public OrderComponentState getState() {
    	return state;
    }
    
    /**
     * Creating the set here means callers never see null; the view is read-only, so additions go
     * only through addOrderItem.
     */
    protected Set<Long> getOrderItemsId() {
        if(orderItemsId == null) orderItemsId = new HashSet<Long>();
        return Collections.unmodifiableSet(orderItemsId);
    }
    
    @Override
    public void addOrderItem(OrderItem orderItem) {
        if(orderItemsId == null) orderItemsId = new HashSet<Long>();
        orderItemsId.add( orderItem.getNodeIndex() );
        orderItem.assignToComponent(this);
        if(orderItems != null) orderItems = null;
    }
    
    @Override
    public void onWaiterStart() {
        setState(OrderComponentState.STARTED);
    }

    @Override
    public boolean isBlockingPredecessor() {
        // only a completed component no longer blocks its successors
        if (getState().equals(OrderComponentState.COMPLETED)) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isReleased() {
        // STARTED and COMPLETED count as released; CREATED and every other state return false.
        if (getState().equals(OrderComponentState.STARTED)||getState().equals(OrderComponentState.COMPLETED)) {
            return true;
        }
        return false;
    }

    @Override
    public Date getExpectedStartDate() {
        return expectedStartDate;
    }

    @Override
    public Date getProjectedStartDate() {
        return getExpectedStartDate();
    }

    @Override
    public Date getProjectedCompletionDate() {
        Date startDate = getProjectedStartDate();
        GDuration duration = getExpectedDuration();
        // Both the start and the duration must be present; for example, a PT2H duration yields a
        // date two hours after the projected start.
        if (startDate != null && duration != null) {
            return new GDate(startDate).add(duration).getDate();
        }
        return null;
    }

    @Override
    public boolean setPromisedStartDates(Date orchestrationStartDate,
            OrchestrationPlanOutputType orchestrationPlan) {
        // Becomes true only when a promised-dates element is written for this component. The
        // orchestration start is converted before the loop, so it must be non-null. Only the
        // component whose id equals this node index and that has no promised dates yet is changed,
        // so a second call on the same plan returns false.
        boolean ret = false;
        Calendar orchestrationStartDateXml = dateToXmlCalendar(orchestrationStartDate);
        Date expectedStartDate = getExpectedStartDate();
        long nodeIndex = getNodeIndex();
        for (OrderComponentOutputType component : orchestrationPlan.getOrderComponentArray()) {
            OrderComponentOutputType.PromisedStartDates promisedStartDates= OrderComponentOutputType.PromisedStartDates.Factory.newInstance();
            long ocId = component.getId().longValue();
            OrderComponentOutputType.PromisedStartDates ocPromisedStartDates = component.getPromisedStartDates();
            // Without an expected start, the calculated start is used only if it is set and not
            // earlier than the orchestration start; for example, a calculated start one hour
            // before the orchestration start is replaced by the orchestration start.
            if (expectedStartDate == null && ocId == nodeIndex && ocPromisedStartDates == null) { //set promised date only if there is no expected date
                Calendar ocCalculatedStartDate = component.getCalculatedStartDate();
                if (component.isSetCalculatedStartDate() && !ocCalculatedStartDate.before(orchestrationStartDateXml)) {
                    setPromisedStartDates(ocCalculatedStartDate, promisedStartDates, component);
                    ret = true;
                } else {
                    setPromisedStartDates(orchestrationStartDateXml, promisedStartDates, component);
                    ret = true;
                }
            } else if (  expectedStartDate != null && ocId == nodeIndex && ocPromisedStartDates == null ) {
                    setPromisedStartDates(dateToXmlCalendar(expectedStartDate), promisedStartDates, component);
                    ret = true;
                }
        }
        return ret;
    }

    /**
     * Writes the same instant as the optimistic, pessimistic and expected start, then attaches the
     * element to the component.
     */
    private void setPromisedStartDates(Calendar ocStartDate,
            OrderComponentOutputType.PromisedStartDates promisedStartDates, OrderComponentOutputType component) {
        promisedStartDates.setOptimistic(ocStartDate);
        promisedStartDates.setPessimistic(ocStartDate);
        promisedStartDates.setExpected(ocStartDate);
        component.setPromisedStartDates(promisedStartDates);
    }

    private static Calendar dateToXmlCalendar(Date date) {
        Calendar result = XmlCalendar.getInstance();
        result.setTime(date);
        return result;
    }

    @Override
    public List<DecompositionStage> getDecompositionStages() {
        return Collections.unmodifiableList(decompositionStages);
    }

    /**
     * Requires a non-blank stage name and a non-null component spec reference, otherwise Validate
     * rejects construction; the QName copy of the reference is what survives serialization.
     */
    public static class DecompositionStageImpl implements DecompositionStage, Serializable {
        
        private static final long serialVersionUID = 1141129368715362999L;

        private final String stageName;
        
        /**
         * OrderComponentSpecRef is not Serializable, therefore it is transient and reconstructed on read.
         */
        private transient OrderComponentSpecRef componentSpecRef;
        
        /**
         * Set only when the reference has both a namespace and a name; if either is null this
         * stays null, and a deserialized stage then has a null componentSpecRef.
         */
        private QName componentSpecName;

        public DecompositionStageImpl(String stageName, OrderComponentSpecRef componentSpecRef) {
            Validate.isTrue(StringUtils.isNotBlank(stageName), "Decomposition stage name {0} is not valid.", new Object[]{stageName});
            Validate.notNull(componentSpecRef, "Decomposition stage component name {0} is not valid.", new Object[]{componentSpecRef});
            this.stageName = stageName;
            if (componentSpecRef.getNamespace() != null && componentSpecRef.getName() != null) {
                componentSpecName = new QName( componentSpecRef.getNamespace(), componentSpecRef.getName());
            }
            this.componentSpecRef = componentSpecRef;
        }
        
        @Override
        public OrderComponentSpecRef getComponentName() {
            return componentSpecRef;
        }

        @Override
        public String getStageName() {
            return stageName;
        }
        
        /**
         * After the default fields are read, rebuilds the transient reference from the stored
         * QName with the shared XMLBeans parse options; only name and namespace are restored, so
         * any other content of the reference is not carried across.
         */
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            if(componentSpecName != null) createOrderComponentSpecRef();
        }
        
        private OrderComponentSpecRef createOrderComponentSpecRef() {
            componentSpecRef = OrderComponentSpecRef.Factory.newInstance(XmlEntityProvider.XMLBEAN_PARSE_OPTIONS);
            componentSpecRef.setName(componentSpecName.getLocalPart());
            componentSpecRef.setNamespace(componentSpecName.getNamespaceURI());
            return componentSpecRef;
        }

    }

    @Override
    public void setBaseComponentIndex(long baseComponentNodeIndex) {
            BaseComponentNodeIndex = baseComponentNodeIndex;
        }

    @Override
    public long getBaseComponentIndex () {
            return BaseComponentNodeIndex;
        }

    /**
     * For example, a component whose base index is 0 runs as DO, and one given base index 5
     * through setBaseComponentIndex runs as AMEND_DO.
     */
    @Override
    public TaskExecutionMode.Type getExecutionMode () {
        TaskExecutionMode.Type executionMode;
            if (BaseComponentNodeIndex == 0) {
                executionMode = TaskExecutionMode.Type.DO;
            } else {
                executionMode = TaskExecutionMode.Type.AMEND_DO;
            }
        return executionMode;
    }

    @Override
    public void addTransformedOrderItem(TransformedOrderItem transformedItem) {
        // The id set is created even when the item is null; a null item is otherwise ignored,
        // while a non-null one follows the same steps as addOrderItem.
        if(transformedItemsId == null) {
            transformedItemsId = new HashSet<Long>();
        }
          if (transformedItem != null) {
               transformedItemsId.add(transformedItem.getNodeIndex() );
              transformedItem.assignToComponent(this);
             if(transformedItems != null) transformedItems = null;
          }
    }

    protected Set<Long> getTransformedOrderItemsId() {
        if (transformedItemsId == null) {
             transformedItemsId = new HashSet<Long>();
           }
        return  Collections.unmodifiableSet(transformedItemsId);
    }

    @Override
    final public Set<OrderItem> getOrderItems() {
        // On a cache miss, each stored id is looked up in the plan under the plan context's order
        // id, so the plan must be reachable; equal results collapse into one set element, and the
        // set stays cached until the next add or clearCache.
        if (orderItems==null) {
            Set<OrderItem> items = new HashSet<OrderItem>();
            long orderId = getOrchestrationPlan().getPlanContext().getOrderID();
            for (Long itemId : getOrderItemsId()) {
                OrderItem orderItem = getOrchestrationPlan().findOrderItem(orderId, itemId);
                items.add(orderItem);
            }
            orderItems = items;
        }
        return Collections.unmodifiableSet(orderItems);
   }

    @Override
    public GDuration getExpectedDuration() {
        return expectedDuration;
    }
    
    public void setExpectedDuration(GDuration expectedDuration) {
        this.expectedDuration = expectedDuration;
    }

    @Override
    public OrderComponentCompensationAction getCompensationAction() {
        return OrderComponentCompensationAction.NONE;
    }

    @Override
    public Set<OrderItem> getAssociatedOrderItems() {
        return Collections.unmodifiableSet(associatedOrderItems);
    }

    public void setAssociatedOrderItems(Set<OrderItem> associatedOrderItems) {
        this.associatedOrderItems = associatedOrderItems;
    }

    @Override
    final public Set<TransformedOrderItem> getTransformedOrderItems() {
        // Same lazy resolution and caching as getOrderItems, but items are looked up by id alone
        // without an order id.
        if (transformedItems==null) {
            Set<TransformedOrderItem> items = new HashSet<TransformedOrderItem>();
            for (Long itemId : getTransformedOrderItemsId()) {
                TransformedOrderItem orderItem = getOrchestrationPlan().findTransformedOrderItem(itemId);
                items.add(orderItem);
            }
            transformedItems = items;
        }
        return Collections.unmodifiableSet(transformedItems);
    }

    /**
     * Subclasses supply the plan; both item resolvers and their caches depend on it.
     */
    abstract OrchestrationPlan getOrchestrationPlan();

    @Override
    public String getOrderComponentKey() {
        return orderComponentKey;
    }

    @Override
    public void setOrderComponentKey(String orderComponentKey) {
        this.orderComponentKey = orderComponentKey;
    }


    @Override
    public boolean isOrderComponentDeleted() {
        return isOrderComponentDeleted;
    }

    @Override
    public void setIsOrderComponentDeleted(boolean isOrderComponentDeleted) {
        this.isOrderComponentDeleted = isOrderComponentDeleted;
    }

}
