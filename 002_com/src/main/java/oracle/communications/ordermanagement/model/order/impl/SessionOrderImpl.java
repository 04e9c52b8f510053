/*
 * Pairs an order with the session base web id it was opened under, so the two can be passed around
 * together as a SessionOrder. Nearly every accessor and mutator forwards straight to the wrapped
 * order, so reads and writes through this object act on that order's own state. Only the session
 * base web id and an order change id live here, and task execution histories are not taken from
 * the order. The orchestration check is the one method that consults another component: it asks
 * the orchestration plan manager for a given order id whether its plan has an orchestration
 * process.
 */
package oracle.communications.ordermanagement.model.order.impl;

import com.brivanex.oms.model.order.CompensatedTask;
import com.brivanex.oms.model.order.DataInstance;
import com.brivanex.oms.model.order.Order;
import com.brivanex.oms.model.order.OrderViewTemplate;
import com.brivanex.oms.model.order.Status;
import com.brivanex.oms.model.order.TaskExecutionItem;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.model.workgroup.Task;
import com.brivanex.oms.request.UpdateOrderRequest;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import javax.xml.soap.SOAPElement;
import javax.xml.transform.Source;

import oracle.communications.ordermanagement.model.order.SessionOrder;
import oracle.communications.ordermanagement.model.order.State;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.model.order.ViewNode;
import oracle.communications.ordermanagement.model.order.ViewTemplate;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationManager;
import oracle.communications.ordermanagement.orchestration.execution.impl.AppServerOrchestrationPlanManagerFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.GDuration;
import org.w3c.dom.Document;

/**
 * SessionOrderImpl is a bean for holding an order and its related session base
 * web-id.
 */
public class SessionOrderImpl implements SessionOrder, Serializable {

        /**
         * Fixed serialization id; changing it makes previously serialized instances of this class
         * unreadable.
         */
        private static final long serialVersionUID = -7830931773759843316L;
        private static final transient Log log =
                LogFactory.getLog(SessionOrderImpl.class);

        /**
         * Set once at construction and read back by getSessionBaseWebId; it is never pushed into
         * the wrapped order, and prepareForWebEdit passes its own argument instead.
         */
        private final long sessionBaseWebId;
        /**
         * Transient, so it is not written when this object is serialized; after deserialization
         * the field is null, isOrderValid returns false, and the forwarding methods throw
         * NullPointerException when they dereference it.
         */
        private final transient Order order;
        /**
         * Kept here rather than in the order; it starts at 0, which getOrderChangeId reports as
         * null until a positive value is set.
         */
        private long orderChangeId;

        /**
         * Construct a SessionOrder object from the given order object and
         * sessionBaseWebId
         *
         * @param order
         *            The underlying Order object
         * @param sessionBaseWebId
         *            The sessionBaseWebId
         */
        public SessionOrderImpl(Order order, long sessionBaseWebId) {
                // No null check is made here, so a null order is accepted; isOrderValid is the way
                // to detect that before calling any forwarding method.
                this.order = order;
                this.sessionBaseWebId = sessionBaseWebId;
        }

        public long getSessionBaseWebId() {
                return sessionBaseWebId;
        }

        // -- delegate the operations to the order object maintained internally.
        @Override
        public boolean canOrderPriorityChange() {
                // Every forwarding method below dereferences order directly, so each one throws
                // NullPointerException if the wrapped order is null.
                return order.canOrderPriorityChange();
        }

        @Override
        public long getCompensatedHistId() {
                return order.getCompensatedHistId();
        }

        @Override
        public OrderState.Type getCurrentOrderState() {
                return order.getCurrentOrderState();
        }

        @Override
        public TaskExecutionMode.Type getExecutionMode() {
                return order.getExecutionMode();
        }

        @Override
        public String getFallout() {
                return order.getFallout();
        }

        @Override
        public DataInstance getHistoricalOrderPerspectiveAsDataInstance() {
                return order.getHistoricalOrderPerspectiveAsDataInstance();
        }

        @Override
        public Collection<SOAPElement> getOrderDataAsElements() {
                return order.getOrderDataAsElements();
        }

        @Override
        public StringBuffer getOrderDataXML() {
                return order.getOrderDataXML();
        }

        @Override
        public OrderTypeNSource getOrderDefinition() {
                return order.getOrderDefinition();
        }

        @Override
        public long getOrderHistId() {
                return order.getOrderHistId();
        }

        @Override
        public String getAcceptedUserName() {
                return order.getAcceptedUserName();
        }

        @Override
        public long getOrderId() {
                return order.getOrderId();
        }

        @Override
        public OrderViewTemplate getOrderViewTemplate() {
                return order.getOrderViewTemplate();
        }

        @Override
        public short getPriority() {
                return order.getPriority();
        }

        @Override
        public String getReference() {
                return order.getReference();
        }

        @Override
        public long getRemarkCount() {
                return order.getRemarkCount();
        }

        @Override
        public DataInstance getRootDataInstance() {
                return order.getRootDataInstance();
        }

        @Override
        public ViewNode getRootTemplateNode() {
                return order.getRootTemplateNode();
        }

        @Override
        public State getState() {
                return order.getState();
        }

        @Override
        public Status getStatus() {
                return order.getStatus();
        }

        @Override
        public OrderState.Type getTargetOrderState() {
                return order.getTargetOrderState();
        }

        @Override
        public Task getTask() {
                return order.getTask();
        }

        @Override
        public UpdateOrderRequest getUpdateOrderRequest(String userID) {
                // The update request is built entirely by the wrapped order; userID is passed
                // through unchanged.
                return order.getUpdateOrderRequest(userID);
        }

        @Override
        public ViewTemplate getViewTemplate() {
                return order.getViewTemplate();
        }

        @Override
        public boolean hasHistoricalOrderPerspective() {
                return order.hasHistoricalOrderPerspective();
        }

        @Override
        public boolean isEditable() {
                return order.isEditable();
        }

        @Override
        public void prepareForUpdateOrderRequest() {
                // Returns nothing, so its effect can only be observed through the wrapped order.
                order.prepareForUpdateOrderRequest();
                
        }

        @Override
        public void prepareForWebEdit(long baseWebId) {
                // Passes the caller's baseWebId, not the stored sessionBaseWebId, so the two can
                // differ unless the caller supplies the same value.
                order.prepareForWebEdit(baseWebId);
        }

        @Override
        public void setCompensatedHistId(long compensatedHistId) {
                order.setCompensatedHistId(compensatedHistId);
        }

        @Override
        public void setEditable(boolean isEditable) {
                order.setEditable(isEditable);
        }

        @Override
        public void setExecutionMode(TaskExecutionMode.Type executionMode) {
                order.setExecutionMode(executionMode);
                
        }

        @Override
        public void setFallout(String fallout) {
                order.setFallout(fallout);
        }

        @Override
        public void setHistoricalOrderPerspectiveDataInstance(DataInstance di) {
                order.setHistoricalOrderPerspectiveDataInstance(di);
        }

        @Override
        public void setOrderDatAsElements(Collection<SOAPElement> orderData) {
                order.setOrderDatAsElements(orderData);
        }

        @Override
        public void setOrderDataXML(StringBuffer orderDataXML) {
                order.setOrderDataXML(orderDataXML);
        }

        @Override
        public void setOrderDefinition(OrderTypeNSource typeAndSource) {
                order.setOrderDefinition(typeAndSource);
        }

        @Override
        public void setOrderHistId(long orderHistId) {
                order.setOrderHistId(orderHistId);
        }

        @Override
        public void setAcceptedUserName(String acceptedUserName) {
                order.setAcceptedUserName(acceptedUserName);
        }

        @Override
        public void setOrderId(long orderId) {
                order.setOrderId(orderId);
        }

        @Override
        public String getProcessStatus() {
                return order.getProcessStatus();
        }

        @Override
        public void setProcessStatus(String processStatus) {
                order.setProcessStatus(processStatus);
        }

        @Override
        public void setOrderState(OrderState.Type currentOrderState, OrderState.Type targetOrderState) {
                // Current and target state are set together in one call; this wrapper has no
                // separate setter for either one.
                order.setOrderState(currentOrderState, targetOrderState);
        }

        @Override
        public void setOrderViewTemplate(OrderViewTemplate orderViewTemplate) {
                order.setOrderViewTemplate(orderViewTemplate);
        }

        @Override
        public void setPriority(short priority) {
                order.setPriority(priority);
        }

        @Override
        public void setReference(String reference) {
                order.setReference(reference);
        }

        @Override
        public void setRemarkCount(long remarkCount) {
                order.setRemarkCount(remarkCount);
        }

        @Override
        public void setRootDataInstance(DataInstance dataRoot) {
                order.setRootDataInstance(dataRoot);
        }

        @Override
        public void setRootTemplateNode(ViewNode orderView) {
                order.setRootTemplateNode(orderView);
        }

        @Override
        public void setState(State state) {
                order.setState(state);
        }

        @Override
        public void setStatus(Status status) {
                order.setStatus(status);
        }

        @Override
        public void setTask(Task task) {
                order.setTask(task);
        }

        @Override
        public boolean showOrderPerspective() {
                return order.showOrderPerspective();
        }

        @Override
        public Order getOrder() {
                // Returns the same reference held here, so changes made through it are visible
                // through this wrapper and the other way round.
                return order;
        }

        @Override
        public boolean isOrderValid() {
                // The only null check in the class; a true result means the forwarding methods can
                // be called without hitting a null order.
                return (order != null);
        }

        @Override
        public Document getOrderDataAsDom() {
                return order.getOrderDataAsDom();
        }

        @Override
        public void setOrderDataAsDom(Document doc) {
                order.setOrderDataAsDom(doc);           
        }

        @Override
        public Long getOrderChangeId() {
                // Treats zero and negatives as unset. After setOrderChangeId(0) or
                // setOrderChangeId(-3) this returns null, and after setOrderChangeId(42) it
                // returns 42 boxed as a Long.
                if(orderChangeId > 0)
                        return orderChangeId;
                else
                        return null;
        }

        @Override
        public void setOrderChangeId(long orderChangeId) {
                // Stores any value, including zero or a negative, without checking; the getter
                // decides whether the value counts as set.
                this.orderChangeId = orderChangeId;
                
        }

        @Override
        public Map<Long, TaskExecutionItem> getTaskExecutionHistories() {
                // Always returns the immutable empty map, whatever the wrapped order holds, so any
                // attempt to add to it throws UnsupportedOperationException.
                return Collections.emptyMap();
        }

        @Override
        public void setTaskExecutionHistories(Map<Long, TaskExecutionItem> taskExecutionHistories) {
        }

        @Override
        public void setCreationDate(Date val) {
                order.setCreationDate(val);
        }

        @Override
        public Date getCreationDate() {
                return order.getCreationDate();
        }

        @Override
        public Date getExpectedOrderCompletionDate() {
                return order.getExpectedOrderCompletionDate();
        }

        @Override
        public void setExpectedOrderCompletionDate(Date expectedOrderCompletionDate) {
                order.setExpectedOrderCompletionDate(expectedOrderCompletionDate);
        }

        @Override
        public boolean hasExpectedOrderCompletionDate() {
                return order.hasExpectedOrderCompletionDate();
        }

        @Override
        public Date getProjectedOrderCompletionDate() {
                return order.getProjectedOrderCompletionDate();
        }

        @Override
        public boolean hasProjectedOrderCompletionDate() {
                return order.hasProjectedOrderCompletionDate();
        }

        @Override
        public boolean isOrchestrationOrder(long orderId) {
                OrchestrationManager orchManager;
                try {
                        // Looks up the plan manager by the orderId argument, not by the wrapped
                        // order's id, so this method works even when order is null.
                        orchManager = AppServerOrchestrationPlanManagerFactory.getInstance(orderId);
                        // Only OrchestrationExecutionException is caught below; other runtime
                        // exceptions from the factory or the plan propagate to the caller.
                        return (orchManager.getOrchestrationPlan(false).hasOrchestrationProcess());
                } catch (OrchestrationExecutionException oEx) {
                        // On that exception, the order is reported as not an orchestration order;
                        // the message is logged only at debug level, and the exception itself is
                        // not passed to the log.
                        if (log.isDebugEnabled()) {
                                log.debug("Orchestration Execution Error for Order ID " + orderId);
                        }
                }
                return false;
        }

        @Override
        public void setRequestedDeliveryDate(Date requestedOrderDeliveryDate) {
                order.setRequestedDeliveryDate(requestedOrderDeliveryDate);
        }

        @Override
        public Date getRequestedDeliveryDate() {
                return order.getRequestedDeliveryDate();
        }

        @Override
        public boolean hasRequestedDeliveryDate() {
                // The has checks for dates and durations are answered by the wrapped order; this
                // wrapper keeps no copy of its own to fall back on.
                return order.hasRequestedDeliveryDate();
        }

        @Override
        public boolean hasExpectedStartDate() {
                return order.hasExpectedStartDate();
        }

        @Override
        public void setExpectedStartDate(Date expectedStartDate) {
                order.setExpectedStartDate(expectedStartDate);
        }

        @Override
        public Date getExpectedStartDate() {
                return order.getExpectedStartDate();
        }

        @Override
        public boolean hasExpectedDuration() {
                return order.hasExpectedDuration();
        }

        @Override
        public void setExpectedDuration(GDuration expectedDuration) {
                order.setExpectedDuration(expectedDuration);
        }

        @Override
        public GDuration getExpectedDuration() {
                return order.getExpectedDuration();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setOrderDataAsSource(Source source) {
                order.setOrderDataAsSource(source);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Source getOrderDataAsSource() {
                return order.getOrderDataAsSource();
        }

        @Override
        public void setCompensatedTask(CompensatedTask compensatedTask) {
                // The compensated task is stored on the wrapped order, so replacing the wrapper
                // keeps it as long as the same order is reused.
                order.setCompensatedTask(compensatedTask);
        }

        @Override
        public CompensatedTask getCompensatedTask() {
                return order.getCompensatedTask();
        }

        @Override
        public void setTransitionReason(String transitionReason) {
                order.setTransitionReason(transitionReason);

        }

        @Override
        public String getTransitionReason() {
                return order.getTransitionReason();
        }

        @Override
        public long getDomainId() {
                // The domain id is read from and written to the wrapped order, like the other
                // order fields, so it is not carried along when this object is serialized.
                return order.getDomainId();
        }

        @Override
        public void setDomainId(long domainId) {
                order.setDomainId(domainId);
        }
}
