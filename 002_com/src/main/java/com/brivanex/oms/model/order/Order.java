package com.brivanex.oms.model.order;

import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.model.workgroup.Task;
import com.brivanex.oms.request.UpdateOrderRequest;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import javax.xml.soap.SOAPElement;
import javax.xml.transform.Source;

import oracle.communications.ordermanagement.model.order.State;
import oracle.communications.ordermanagement.model.order.ViewNode;
import oracle.communications.ordermanagement.model.order.ViewTemplate;

import org.apache.xmlbeans.GDuration;
import org.w3c.dom.Document;

/**
 * Most values come as setter and getter pairs. The has... methods report whether the matching
 * optional date or duration is set, so callers check them before reading it. Order data can be
 * given as a DOM document, SOAP elements, a Source or an XML buffer, each through its own
 * accessors.
 */
public interface Order {

	/**
	 * Interface fields are implicitly public, static and final, so this is a shared constant for
	 * the order domain ID.
	 */
	public static final long ORDER_DOMAIN_ID = 0L;

	/**
	 * Determines if current order is editable.
	 */
	public void setEditable(boolean b);

	/**
	 * Determines if current order is editable.
	 */
	public boolean isEditable();

	/**
	 * Sets the id of this order.
	 * 
	 * @param id
	 *            id
	 */
	public void setOrderId(final long id);

	/**
	 * Gets order Id
	 * 
	 * @return long orderId
	 */
	public long getOrderId();

	/**
	 * Gets order domain Id.
	 * 
	 * @return order domain id
	 */
	public long getDomainId();

	/**
	 * Set order domain id.
	 * 
	 * @param id
	 *            - order domain id
	 */
	public void setDomainId(long id);

	/**
	 * Returns the view tree's root node for this order.
	 * 
	 * @return root view node
	 */
	public ViewNode getRootTemplateNode();

	/**
	 * Returns the data tree's root node for this order.
	 * 
	 * @return root data instance
	 */
	public DataInstance getRootDataInstance();

	/**
	 * Returns the view template associated with this order.
	 * 
	 * @return order view template
	 */
	public ViewTemplate getViewTemplate();

	/**
	 * Set the view tree's root node for this order.
	 * 
	 * @param root
	 *            view node
	 */
	public void setRootTemplateNode(final ViewNode root);

	/**
	 * Set the data tree's root node for this order.
	 * 
	 * @param root
	 *            data instance
	 */
	public void setRootDataInstance(final DataInstance root);

	/**
	 * Prepares this order object for web edit.
	 */
	public void prepareForWebEdit(long operationHistID);

	/**
	 * Returns an order-update-request for this order with the specified name.
	 * 
	 * @param name
	 *            the name of the new request
	 * @return order-update-request for this order
	 */
	public UpdateOrderRequest getUpdateOrderRequest(String name);

	/**
	 * Prepares this order object for an order-update-request.
	 */
	public void prepareForUpdateOrderRequest();

	/** Sets the order reference. */
	public void setReference(String ref);

	/** Returns the order reference. */
	public String getReference();

	/**
	 * Sets order history Id.
	 * 
	 * @param historyId
	 *            order history id
	 */
	public void setOrderHistId(final long historyId);

	/**
	 * Gets order history Id.
	 * 
	 * @return order history id
	 */
	public long getOrderHistId();

	/**
	 * Sets user name who accepted the order.
	 * 
	 * @param user
	 *            - user name
	 */
	public void setAcceptedUserName(String user);

	/**
	 * Get user name who accepted the order.
	 * 
	 * @return user name
	 */
	public String getAcceptedUserName();

	/**
	 * Sets order process status.
	 * 
	 * @param status
	 *            - order process status
	 */
	public void setProcessStatus(String status);

	/**
	 * Get order process status.
	 * 
	 * @return - process status
	 */
	public String getProcessStatus();

	/**
	 * Sets order state.
	 * 
	 * @param state
	 *            order state
	 */
	public void setState(State state);

	/**
	 * Returns order state.
	 * 
	 * @return order state
	 */
	public State getState();

	/**
	 * Sets order status.
	 * 
	 * @param status
	 *            order status
	 */
	public void setStatus(Status status);

	/**
	 * Returns order status.
	 * 
	 * @return order status
	 */
	public Status getStatus();

	/**
	 * Sets task.
	 * 
	 * @param task
	 *            task
	 */
	public void setTask(Task task);

	/**
	 * Returns task object for this order.
	 * 
	 * @return task object
	 */
	public Task getTask();

	/**
	 * Sets the remark count for this order.
	 * 
	 * @param remarkCount
	 *            the number remarks attached to this order
	 */
	public void setRemarkCount(final long remarkCount);

	/**
	 * Returns the remark count for this order.
	 * 
	 * @return the number of remarks attached to this order
	 */
	public long getRemarkCount();

	/**
	 * For use by the Evolution and persistence layers only
	 * 
	 * @param xml
	 *            the xml representation of this order's data
	 */
	public void setOrderDataXML(final StringBuffer xml);

	/**
	 * Returns the XML presentation of the data tree
	 * 
	 * @return xml representation of this order's data
	 */
	public StringBuffer getOrderDataXML();

	/**
	 * Sets the view tree for this order
	 * 
	 * @param viewTemplate
	 *            order's root view tree node
	 */
	public void setOrderViewTemplate(final OrderViewTemplate viewTemplate);

	/**
	 * Returns the view tree for this order
	 * 
	 * @return order's root view tree node
	 */
	public OrderViewTemplate getOrderViewTemplate();

	/**
	 * Get Order priority (Low 1-3, Normal 4-6, High 7-9)
	 * 
	 * @return (short) order priority
	 */
	public short getPriority();

	/**
	 * Set Order priority
	 * 
	 * @param priority
	 *            (short) order priority
	 */
	public void setPriority(short priority);

	/**
	 * Returns <tt>true</tt> if the order priority can be changed according to an assignment rule.
	 * 
	 * @return <tt>true</tt> if the priority for this order can be changed
	 */
	public boolean canOrderPriorityChange();

	/**
	 * <p>
	 * For master and template orders only.
	 * </p>
	 * 
	 * <p>
	 * For a template order being built simply set both current and target state to WIP. For a fully defined template order
	 * automatically set the current and target states to WIP and COMPLETED respectively. For a template order being built by
	 * a user through an interface both current and target states must be specified explicitly.
	 * </p>
	 * 
	 * <p>
	 * For a master order in a non-editing scenario if its current and target states are COMPLETED, then set them to WIP and
	 * COMPLETED respectively.
	 * </p>
	 * 
	 * @param currentState
	 *            Order current state.
	 * @param targetState
	 *            Order target state.
	 */
	public void setOrderState(final OrderState.Type currentState, final OrderState.Type targetState);

	/**
	 * Gets order current state.
	 * 
	 * @return order current state
	 */
	public OrderState.Type getCurrentOrderState();

	/**
	 * Gets order target state
	 * 
	 * @return order target state
	 */
	public OrderState.Type getTargetOrderState();

	/**
	 * Sets order execution mode.
	 * 
	 * @param executmode
	 *            order execution mode.
	 */
	public void setExecutionMode(oracle.communications.ordermanagement.model.order.TaskExecutionMode.Type executmode);

	/**
	 * Returns order exectuion mode.
	 * 
	 * @return order execution mode
	 */
	public oracle.communications.ordermanagement.model.order.TaskExecutionMode.Type getExecutionMode();

	/**
	 * Sets order fallout.
	 * 
	 * @param fallout
	 *            fallout associated with the order
	 */
	public void setFallout(String fallout);

	/**
	 * Returns fallout for this order
	 * 
	 * @return fallout associated with the order
	 */
	public String getFallout();

	/**
	 * Set compensated order history ID
	 * 
	 * @param compensatedHistId
	 *            compensated task history ID
	 */
	public void setCompensatedHistId(long compensatedHistId);

	/**
	 * Return compensated order history id.
	 */
	public long getCompensatedHistId();

	/**
	 * Return order task execution history map.
	 * 
	 * @return task Execution history map
	 */
	public Map<Long, TaskExecutionItem> getTaskExecutionHistories();

	/**
	 * Set order task execution history map
	 * 
	 * @param histories
	 *            task Execution item map
	 */
	public void setTaskExecutionHistories(Map<Long, TaskExecutionItem> histories);

	/**
	 * Sets the order change id.
	 * 
	 * @param orderChangeId
	 *            order change id
	 */
	public void setOrderChangeId(long orderChangeId);

	/**
	 * Returns order change id.
	 * 
	 * @return order change id.
	 */
	public Long getOrderChangeId();

	/**
	 * Set order creation date.
	 * 
	 * @param creationDate
	 */
	public void setCreationDate(Date creationDate);

	/**
	 * Return order creation date.
	 * 
	 * @return creation date
	 */
	public Date getCreationDate();

	/**
	 * Set order expected completion date
	 * 
	 * @param date
	 */
	public void setExpectedOrderCompletionDate(Date date);

	/**
	 * Returns order expected completion date.
	 * 
	 * @return expected completion date
	 */
	public Date getExpectedOrderCompletionDate();

	/**
	 * Returns true if expected completion date exists.
	 * 
	 * @return true if expected completion date exists, false otherwise.
	 */
	public boolean hasExpectedOrderCompletionDate();

	/**
	 * Returns order projected completion date.
	 * 
	 * @return projected completion date
	 */
	public Date getProjectedOrderCompletionDate();

	/**
	 * Returns true if projected completion date exists
	 * 
	 * @return true if projected completion date exist, false otherwise
	 */
	public boolean hasProjectedOrderCompletionDate();

	/**
	 * Returns true if expected start date exists
	 * 
	 * @return true if expected start date exist, false otherwise.
	 */
	public boolean hasExpectedStartDate();

	/**
	 * Set expected start date
	 * 
	 * @param date
	 *            order expected start date.
	 */
	public void setExpectedStartDate(Date date);

	/**
	 * Returns order expected start date.
	 * 
	 * @return order expected start date.
	 */
	public Date getExpectedStartDate();

	/**
	 * Returns true if order expected duration is set.
	 * 
	 * @return true if order expected duration is set, false otherwise.
	 */
	public boolean hasExpectedDuration();

	/**
	 * Set order expected duration
	 * 
	 * @param duration
	 *            order expected duration
	 */
	public void setExpectedDuration(GDuration duration);

	/**
	 * Returns order expected duration
	 * 
	 * @return order expected duration
	 */
	public GDuration getExpectedDuration();

	/**
	 * Returns true if order requested delivery date is set.
	 * 
	 * @return true if order requested delivery date is set, false otherwise.
	 */
	public boolean hasRequestedDeliveryDate();

	/**
	 * Set order requested delivery date
	 * 
	 * @param date
	 *            order requested delivery date
	 */
	public void setRequestedDeliveryDate(Date date);

	/**
	 * Returns order requested delivery date.
	 * 
	 * @return order requested delivery date
	 */
	public Date getRequestedDeliveryDate();

	/**
	 * Set transition reason for holding/promoting task.
	 * 
	 * @param reason
	 *            Transition reason why X task is being held or promoted.
	 */
	public void setTransitionReason(String reason);

	/**
	 * Returns transition reason for holding/promoting task.
	 * 
	 * @return Transition reason why X task is being held or promoted.
	 */
	public String getTransitionReason();

	/**
	 * Returns a data instance representing a historical order perspective. This data instance is used to compare the current
	 * order perspective with the historical perspective for audit
	 * 
	 * @return data instance representing the historical order perspective.
	 */
	public DataInstance getHistoricalOrderPerspectiveAsDataInstance();

	/**
	 * Set historical order perspective
	 * 
	 * @param root
	 *            The original order perspective data instance.
	 */
	public void setHistoricalOrderPerspectiveDataInstance(DataInstance root);

	/**
	 * Has historical order perspective.
	 * 
	 * @return true if the order has any historical order perspective.
	 */
	public boolean hasHistoricalOrderPerspective();

	/**
	 * Returns <tt>true</tt> if the operation mode requires showing historical data tree to user.
	 * 
	 * @return <tt>true</tt> if the historical data tree should be shown.
	 */
	public boolean showOrderPerspective();

	/**
	 * Sets input order data as a collection of XML elements.
	 * 
	 * @param orderData
	 *            collection of XML elements.
	 */
	public void setOrderDatAsElements(Collection<SOAPElement> orderData);

	/**
	 * Returns order data as a collection of xml elements. Caller should be responsible to cast each xml element.
	 * 
	 * @return collection of xml elements.
	 */
	public Collection<SOAPElement> getOrderDataAsElements();

	/**
	 * Sets order definition (includes order type and order source).
	 * 
	 * @param orderTypeNSource
	 *            Order definition
	 */
	public void setOrderDefinition(OrderTypeNSource orderTypeNSource);

	/**
	 * Returns order definition (includes order type and order source).
	 * 
	 * @return Order definition
	 */
	public OrderTypeNSource getOrderDefinition();

	/**
	 * Sets order data as DOM document.
	 * 
	 * @param orderData
	 *            Order data as a single DOM document.
	 */
	public void setOrderDataAsDom(Document orderData);

	/**
	 * Returns order data as DOM document.
	 * 
	 * @return Order data as a single DOM document.
	 */
	public Document getOrderDataAsDom();

	/**
	 * Returns true if this is orchestration order. Orchestration order can have jeopardy assignment rule and queue rule
	 * assigned for jeopardy group, the assigned task is promoted in the workbasket.
	 * 
	 * @param templateID
	 *            View template id
	 * @return true if order is orchestration order.
	 */
	public boolean isOrchestrationOrder(long templateID);

	/**
	 * Set order data as Source.
	 * 
	 * @param source
	 *            Order data in Source propagated in request.
	 */
	public void setOrderDataAsSource(Source source);

	/**
	 * Get order data as a source class.
	 * 
	 * @return Order data
	 */
	public Source getOrderDataAsSource();

	/**
	 * Sets the compensated task of this order.
	 * 
	 * @param compensatedTask
	 *            the compensated task
	 */
	public void setCompensatedTask(CompensatedTask compensatedTask);

	/**
	 * Returns the compensated task of this order.
	 * 
	 * @return the compensated task
	 */
	public CompensatedTask getCompensatedTask();

}
