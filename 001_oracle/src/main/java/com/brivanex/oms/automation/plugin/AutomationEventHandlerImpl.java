/*
 * Handles automation JMS messages for orders. getClusterRequestContext sorts each message first,
 * and processMessage then either hands it to the external receiver dispatcher or builds an
 * automation context from its event type and runs the plugin's automator. getClusterRequestContext
 * creates the dispatcher lazily, and processMessage uses it later for external text responses;
 * internal task, order and data change events are keyed by order id. When an automator fails on a
 * task event whose processing the condition check prohibits, the event id is recorded in a static
 * map shared by all instances and the transaction is rolled back. On redelivery that mark makes
 * the event be persisted as failed or suspended instead of run, and the mark is then cleared.
 */
package com.brivanex.oms.automation.plugin;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.automation.AutomationDispatcher;
import com.brivanex.oms.automation.AutomationException;
import com.brivanex.oms.automation.OrderContextImpl;
import com.brivanex.oms.automation.TaskContext;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.eventengine.Event;
import com.brivanex.oms.eventengine.Notification;
import com.brivanex.oms.eventengine.OrderDataChangeNotification;
import com.brivanex.oms.eventengine.OrderNotification;
import com.brivanex.oms.eventengine.OrderStateChangeNotification;
import com.brivanex.oms.eventengine.PersistJMSEventProxy;
import com.brivanex.oms.eventengine.TaskBasedNotification;
import com.brivanex.oms.eventengine.TaskEvent;
import com.brivanex.oms.eventengine.TaskNotification;
import com.brivanex.oms.handler.OrderViewNotFoundException;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.cache.CachedOrder;
import com.brivanex.oms.j2ee.TransactionHelper;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;
import com.brivanex.oms.model.order.statePolicy.OrderState;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.ejb.CreateException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.NamingException;

import oracle.communications.ordermanagement.automation.PluginDispatchMode;
import oracle.communications.ordermanagement.automation.message.MessagePersistenceManager;
import oracle.communications.ordermanagement.automation.message.condition.Condition;
import oracle.communications.ordermanagement.automation.message.condition.InternalEventProcessingProhibitedCondition;
import oracle.communications.ordermanagement.automation.plugin.AutomationPluginManager;
import oracle.communications.ordermanagement.automation.plugin.InnerEarExternalReceiverDispatcher;
import oracle.communications.ordermanagement.cluster.BusinessRequestBalancer;
import oracle.communications.ordermanagement.cluster.message.ClusterMessageHandlerBean;
import oracle.communications.ordermanagement.cluster.message.ClusterRequestContext;
import oracle.communications.ordermanagement.cluster.message.impl.AutomationEventClusterRequestContextImpl;
import oracle.communications.ordermanagement.cluster.message.impl.NonClusterRequestContextImpl;
import oracle.communications.ordermanagement.context.SolutionContext;
import oracle.communications.ordermanagement.eventengine.CreateOrderEvent;
import oracle.communications.ordermanagement.eventengine.EventDispatcherStaticHelper;
import oracle.communications.ordermanagement.eventengine.OrderJeopardyNotification;
import oracle.communications.ordermanagement.eventengine.jdbc.JMSEventSQLData;
import oracle.communications.ordermanagement.metadata.CartridgeDef;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Abstract; it builds its per-message state through inherited setters such as cartridge, plugin
 * name and automation context, so createAutomationContext must complete for a message before its
 * automator runs or its task is failed.
 */
public abstract class AutomationEventHandlerImpl
    extends AutomationDispatcher {
    private static final Log LOG = LogFactory.getLog(AutomationEventHandlerImpl.class);
    /**
     * Scale factor that turns the local-to-total ratio into a percentage in the debug log.
     */
    private static final double PERCENTAGE = 100.0;
    /**
     * Event IDs of task events whose automator failed while processing was prohibited. It is
     * static, so every handler instance in the JVM shares it. Key and value are the same ID and
     * only presence matters. processAutomationException adds entries and
     * processNotAcceptableTaskEvent removes them.
     */
    private static ConcurrentMap<Long, Long> acceptNotAllowedMap = new ConcurrentHashMap<Long, Long>();
    /**
     * Regex matching any non-digit; each match in a cartridge version is replaced with an
     * underscore when the app name is built.
     */
    private static final String VERSION_PATTERN = "[^0-9]";
    /**
     * Created lazily by getClusterRequestContext for the first external response. It is reset to
     * null when building a context for such a response fails, so the next one creates a fresh
     * dispatcher.
     */
    private InnerEarExternalReceiverDispatcher dispatcher;

    /**
     * Shared by all instances; here it is used only to check the prohibited-processing condition
     * for task events.
     */
    private final static MessagePersistenceManager messagePersistenceManager = new MessagePersistenceManager(null);
    /**
     * Counters for the member-local share of task events. They are static and incremented only
     * while debug logging is on, so they cover just the messages seen with debug enabled.
     */
    private static long orderLocalCount = 0;
    private static long totalCount = 0;

    public AutomationEventHandlerImpl() {
        super();
    }

    /**
     * Removes the bean and the external receiver dispatcher, if any.
     */
    public void ejbRemove() {
        // The superclass is removed first. A failure removing the dispatcher is logged as a
        // warning and not rethrown, so bean removal still completes.
        super.ejbRemove();
        try {
            if (dispatcher != null)
                dispatcher.ejbRemove();
        } catch (Exception e) {
            LOG.warn("Problem encountered in ejbRemove(): " +e.getMessage(), e);
        }
    }

    /**
     * True only for a TextMessage that the dispatcher helper does not flag as internal. A
     * JMSException while checking yields false, so such a message is treated like an internal
     * event.
     */
    public static boolean isExternalResponseMessage(Message message) {
        try {
            return message instanceof TextMessage && !EventDispatcherStaticHelper.isInternalMessage(message);
        } catch (JMSException e) {
            return false;
        }
    }

    /**
     * Returns false instead of throwing when reading the message fails.
     */
    public static boolean isAutomationInternalMessage(Message message) {
        try {
            return EventDispatcherStaticHelper.isInternalMessage(message);
        } catch (JMSException e) {
            return false;
        }
    }

    /**
    * Processes the JMS message of the given cluster request context.
    * External response messages are handed to the dispatcher; other messages
    * run the automator, or fail the task on its last redelivery.
    * @param cctx cluster request context holding the message to process.
    * @throws Exception if the message cannot be processed.
     */
    @Override
    public void processMessage(ClusterRequestContext cctx)
       throws Exception {
        // External responses skip the class-loader switch and the order-state checks and go
        // straight to the dispatcher. The dispatcher is only assigned in getClusterRequestContext,
        // so that method must have run for an external response before this one.
        Message message = cctx.getMessage();
        if (isExternalResponseMessage(message)) {
            dispatcher.onLocalMessage(cctx);
        } else {
            // A redelivered task event for a final-state order, or one marked not acceptable, has
            // already been discarded or persisted here and must not reach the automator.
            // Exceptions from this call are outside the try below and propagate unchanged.
            if(processNotAcceptableTaskEvent(message))
                return;
            //otherwise process it
            ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
            try {
                Thread.currentThread().setContextClassLoader(MetaDataManager.getMetaData().getModelClassLoader());
                // Must come before failTask or runAutomator, since both use the automation context
                // built here.
                createAutomationContext(message);
                // On the last redelivery of a task event, when the handler is set to fail tasks on
                // exception, the task is failed with the original message ID instead of running
                // the automator again.
                if(isTaskEvent(message) && failTaskOnException() && isLastRedelivery(message)) {
                    failTask(getOriginalMessageId(message));
                } else {
                    runAutomator(message.getJMSPriority());
                }
            } catch (Exception ex) {
                // Either discards the event, marks it and rolls back, or rethrows as
                // AutomationException; see processAutomationException.
                processAutomationException(message, ex);
            } finally {
                Thread.currentThread().setContextClassLoader(originalClassLoader);
            }
        }
    }

    @Override
    protected PluginDispatchMode getDispatchMode(String cartridgeNamespace, String cartridgeVersion) {
        // The dispatch mode is looked up per cartridge namespace and version.
        return AutomationPluginManager.getCartridgeDispatchMode(cartridgeNamespace, cartridgeVersion);
    }

    @Override
    protected Automator getAutomator(String pluginJndiName) {
        // Internal-mode cartridges get a local automator for every plugin except the email plugin
        // name, which setPluginJNDIName assigns to messages carrying the Email notification
        // property. That plugin and non-internal cartridges use the superclass lookup. The mode
        // comes from the namespace and version set by setCartridge for the current message.
        if (getDispatchMode(getNamespace(), getVersion()) == PluginDispatchMode.INTERNAL &&
            !"mslv/oms/oms1/internal/ejb/EmailPlugin".equals(pluginJndiName)) {
            // for internal mode automation plugins use the local automator
            try {
                AbstractAutomator localAutomator = AutomationPluginManager.getLocalAutomator(pluginJndiName,
                                                                                             getNamingContext(),
                                                                                             getController());
                return localAutomator;
            } catch (Exception e) {
                // Checked lookup failures are wrapped unchecked, so they reach processMessage's
                // catch like any other exception.
                throw new RuntimeException(e.getMessage(), e);
            }
        } else {
            return super.getAutomator(pluginJndiName);
        }
    }

    /**
     * Empty body: nothing is read from the environment and no CreateException is thrown.
     */
    @Override
    protected void getAllEnv(Context env)
        throws CreateException {
    }

    /**
     * Only redelivered task events are examined; every other message returns false and proceeds.
     * Returns true when the message has been handled here and the automator must not run.
     */
    private boolean processNotAcceptableTaskEvent(Message message) throws JMSException, SQLException, OMSException, ProxyException {
            if (message.getJMSRedelivered() && isTaskEvent(message)) {
                ObjectMessage objectMessage = (ObjectMessage) message;
                TaskEvent event = (TaskEvent) objectMessage.getObject();
                // Reads the order's state from the order cache for every redelivered task event,
                // marked or not.
                final OrderState.Type orderState = getOrderState(event.getOrderId());
                // Orders in a final state drop the message at once; a not-acceptable mark for the
                // event, if present, stays in the map.
                if(orderState == OrderState.Type.ABORTED || orderState == OrderState.Type.COMPLETED) {
                    LOG.warn("Received automation message for order[" + event.getOrderId() + "] which is in final state[" + orderState.valueAsString() + "]. " +
                        "Message will be discarded since orders in final states can never be processed further.");
                    return true;
                }
                // The event ID was marked by processAutomationException on an earlier delivery
                // whose transaction was rolled back.
                if (isTaskEventNotAcceptable(event)) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(new StringBuilder().append("Persisting failed automation event ").
                            append("due to order state policy rejection. ").
                            append("OrderId[").append(event.getOrderId()).
                            append("] ").
                            append("state[").
                            append(orderState).
                            append("] ").
                            append("task[").
                            append(event.getTaskMnemonic()).
                            append("] ").
                            append("execution mode[").
                            append(event.getExecutionMode()).
                            append("] ").
                            append("histId[").
                            append(event.getOrderHistId()).
                            append("]. ").
                            toString());
                    }
                    // The map is in memory and a later rollback does not restore the entry. If
                    // this transaction rolls back, the next redelivery therefore runs the
                    // automator normally.
                    clearTaskEventNotAcceptable(event);
                    // Example: an order in FAILED state stores the event with Failure status,
                    // while any other non-final state stores it with Suspended status.
                    switch (orderState) {
                        case FAILED:
                            persistEvent(event.getEventData(),
                                         JMSEventSQLData.Status.Failure);
                            break;
                        default:
                            persistEvent(event.getEventData(),
                                         JMSEventSQLData.Status.Suspended);
                            break;
                    }
                    // The condition is checked again after persisting. If it no longer holds, the
                    // task state changed concurrently, so the transaction, including the persisted
                    // event, is marked for rollback and the message is retried.
                    final Condition taskProhibitedCondition =
                        new InternalEventProcessingProhibitedCondition(event.getOrderId(),
                                                                       event.getUser(),
                                                                       event.getExecutionMode());
                    try {
                        if (!messagePersistenceManager.checkConditions(new Condition[] { taskProhibitedCondition })) {
                            TransactionHelper.getTransactionHelper().setRollbackOnlyWithReason(new StringBuilder().append("[Automation Event Handler] ").
                                append("Concurrent modification of task state detected. ").
                                append("Transaction roll-back initiated. ").
                                append("OrderId[").append(event.getOrderId()).
                                append("] ").
                                append("task[").
                                append(event.getTaskMnemonic()).
                                append("] ").
                                append("execution mode[").
                                append(event.getExecutionMode()).
                                append("] ").
                                append("histId[").
                                append(event.getOrderHistId()).
                                append("]. ").
                                append("Execution will be retried automatically.").
                                toString());
                        }
                    } catch (Exception e) {
                        // Any failure while checking the condition is rethrown as OMSException.
                        // processMessage calls this method before its try block, so the exception
                        // leaves processMessage.
                        throw new OMSException("Exception is processNotAcceptableTaskEvent", e);
                    }
                    // Returns true whether the event was persisted or the transaction was rolled
                    // back, so the automator never runs for a marked event.
                    return true;
                }
            }
            return false;
    }
    
    /**
     * Parks only redelivered internal task events that carry the not-acceptable mark. The event
     * goes through processNotAcceptableTaskEvent, whose result is not used, and true is returned.
     */
    protected boolean shouldParkEvent(Message message) throws JMSException, SQLException, OMSException, ProxyException {
        if(message.getJMSRedelivered() && isAutomationInternalMessage(message) && isTaskEvent(message)) {
            ObjectMessage objectMessage = (ObjectMessage)message;
            TaskEvent event = (TaskEvent) objectMessage.getObject();
            if(isTaskEventNotAcceptable(event)) {
                processNotAcceptableTaskEvent(message);
                return true;
            }
        }
        return false;
    }

    private boolean isTaskEventNotAcceptable(TaskEvent event) {
        // Keyed by the event data's event ID, so redeliveries of the same event find the mark set
        // on the failed attempt.
        return acceptNotAllowedMap.containsKey(event.getEventData().getEventID());
    }

    private void clearTaskEventNotAcceptable(TaskEvent event) {
        acceptNotAllowedMap.remove(event.getEventData().getEventID());
    }

    /**
     * An ObjectMessage counts when its payload is a TaskEvent, and a non-internal TextMessage (an
     * external response) also counts. The callers in this class reach their ObjectMessage casts
     * only after external responses are excluded.
     */
    private boolean isTaskEvent(Message message) throws JMSException {
        if(message instanceof ObjectMessage) {
            ObjectMessage objectMessage = (ObjectMessage)message;
            return objectMessage.getObject() instanceof TaskEvent;
        } else if(message instanceof TextMessage && !EventDispatcherStaticHelper.isInternalMessage(message)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns normally in only two cases: the order is in a final state, or the event is marked
     * and the transaction rolled back. Every other path throws an AutomationException, and
     * clearController runs in finally on every path.
     */
    private void processAutomationException(Message message, Exception automatorException) throws AutomationException {
        AutomationException ae = null;
        try {
            if (isTaskEvent(message)) {
                ObjectMessage objectMessage = (ObjectMessage) message;
                TaskEvent event = (TaskEvent) objectMessage.getObject();
                if (LOG.isDebugEnabled()) {
                   LOG.debug("automatorException:", automatorException);
                   LOG.debug("Failed automation event:"+ event.getOrderId()+","+event.getOrderHistId()+","+event.getTaskMnemonic()+","+event.getExecutionMode());
                }
                // The rollback text below treats a true result as order state policy rejecting
                // this task for the order, user and execution mode, so such a failure is deferred
                // to redelivery rather than rethrown.
                final Condition taskProhibitedCondition = new InternalEventProcessingProhibitedCondition(event.getOrderId(), event.getUser(), event.getExecutionMode());
                if(messagePersistenceManager.checkConditions(new Condition[]{taskProhibitedCondition})) {
                    // The order state is read from the order cache, not from the event.
                    final CachedOrder order = OrderViewAndData.getCachedOrder(MetaDataManager.getMetaData(), XMLDataFormatFactory.getThreadLocalXMLDataFormatFactory(), event.getOrderId());
                    final OrderState.Type orderState = order.getOrderState();
                    //If order has been aborted/completed, then messages must be discarded.
                    if(orderState == OrderState.Type.ABORTED || orderState == OrderState.Type.COMPLETED) {
                        LOG.warn("Received automation message for order[" + event.getOrderId() + "] which is in final state[" + orderState.valueAsString() + "]. " +
                                 "Message will be discarded since orders in final states can never be processed further.");
                        return;
                    }
                    //Mark the task event as not acceptable so that it is persisted on redelivery.
                    final Long eventId = event.getEventData().getEventID();
                    acceptNotAllowedMap.put(eventId, eventId);
                    //Rollback...
                    final String rollbackMessage = new StringBuilder().append("Order state policy does not allow automation component processing. ").
                                                                       append("Rollbacks event that on event redelivery can be persisted. ").
                                                                       append("OrderId[").append(event.getOrderId()).
                                                                       append("] ").
                                                                       append("state[").
                                                                       append(order.getOrderState()).
                                                                       append("] ").
                                                                       append("task[").
                                                                       append(event.getTaskMnemonic()).
                                                                       append("] ").
                                                                       append("execution mode[").
                                                                       append(event.getExecutionMode()).
                                                                       append("] ").
                                                                       append("histId[").
                                                                       append(event.getOrderHistId()).
                                                                       append("]. ").
                                                                       append("Execution will be retried automatically.").
                                                                       toString();
                    if(LOG.isInfoEnabled()) LOG.info(rollbackMessage);
                    // Marks the transaction for rollback instead of throwing, so the message comes
                    // back with JMSRedelivered set.
                    TransactionHelper.getTransactionHelper().setRollbackOnlyWithReason(rollbackMessage);
                    return;
                }
            }
            //otherwise rethrow the automator exception
            ae = new AutomationException(automatorException);
        } catch (Exception ex) {
            // A failure inside this handling replaces the automator exception as the cause of what
            // is thrown.
            ae = new AutomationException(ex);
        } finally {
            clearController();
        }
        throw ae;
    }

    /**
     * Loads the order through the order cache with the thread-local XML data format factory and
     * returns its current state.
     */
    private OrderState.Type getOrderState(long orderId) throws OMSException, SQLException {
        final MetaData metaData = MetaDataManager.getMetaData();
        final CachedOrder order = OrderViewAndData.getCachedOrder(metaData, XMLDataFormatFactory.getThreadLocalXMLDataFormatFactory(), orderId);
        return order.getOrderState();
    }

    private void persistEvent(JMSEventSQLData jmsEventSQLData, JMSEventSQLData.Status status) throws ProxyException {
        PersistJMSEventProxy.persistJMSEvent(jmsEventSQLData,
                                             status);
    }

    private void setAppName(CartridgeDef cartridge) {
        // Example: a cartridge with mnemonic Sales and version 1.0.2 gives oms_Sales_1_0_2,
        // because every non-digit in the version, dots included, becomes an underscore; the
        // mnemonic is kept as is.
        setAppName("oms_"+cartridge.getMnemonic()+"_"+cartridge.getVersion().replaceAll(VERSION_PATTERN,"_"));
    }

    /**
     * Sets the cartridge and the debug counters before the plugin name, then builds a task context
     * with entry order 0.
     */
    private void createTaskEventContext(Message message, TaskEvent taskEvent) throws Exception{
        initializeTaskContext(taskEvent);
        setPluginJNDIName(taskEvent, message);
        createTaskContext(getPluginJNDIName(), taskEvent.getOrderId(),
                taskEvent.getOrderHistId(),
                          taskEvent.getTaskMnemonic(),
                          0);
    }

    /**
     * Builds a task notification context from the notification's order, history, view and
     * notification IDs, with default type 1.
     */
    private void createTaskBasedNotificationContext(
            Message message, TaskBasedNotification orderNotif)
            throws Exception {
        long orderId = orderNotif.getOrderId();
        long orderHistId = orderNotif.getOrderHistId();
        String taskMnemonic = orderNotif.getTaskMnemonic();
        String notifName = orderNotif.getNotificationMnemonic();
        long notificationId = orderNotif.getNotificationID();
        long notifHistId = orderNotif.getNotificationHistID();
        long viewId = orderNotif.getViewID();

        setCartridge(orderNotif.getCartridge());
        setPluginJNDIName(orderNotif, message);
        createTaskNotificationContext(getPluginJNDIName(), orderId,
        							  notificationId,
        							  orderHistId,
        							  viewId,
        							  taskMnemonic,
        							  notifName,
        		  					  1 /*defaultType*/,
                                      notifHistId);
    }
    
    /**
     * Same as the task-based variant, except that the view ID is fixed at 0 and default type 2 is
     * used.
     */
    private void createTaskNotificationContext(
            Message message, TaskNotification taskNotif)
            throws Exception {
        long orderId = taskNotif.getOrderId();
        long orderHistId = taskNotif.getOrderHistId();
        String taskMnemonic = taskNotif.getTaskMnemonic();
        String notifName = taskNotif.getNotificationMnemonic();
        long notificationId = taskNotif.getNotificationID();
        long notifHistId = taskNotif.getNotificationHistID();

        setCartridge(taskNotif.getCartridge());
        setPluginJNDIName(taskNotif, message);
        createTaskNotificationContext(getPluginJNDIName(), orderId,
        							  notificationId,
        							  orderHistId,
        							  0, //viewID,
        							  taskMnemonic, notifName,
        		  					  2 /*defaultType*/, notifHistId);
    }

    /**
     * Resolves the view in two steps: first the notification definition's workgroup view, then the
     * run-as user's workgroup view for the order's type and source. If neither gives a view, the
     * value stays -1.
     */
    private void createOrderDataChangeNotificationContext(Message message, OrderDataChangeNotification orderNotif)
                         throws Exception {
        long orderId = orderNotif.getOrderId();
        long orderHistId = orderNotif.getOrderHistId();
        String notifName = orderNotif.getNotificationMnemonic();
        long notificationId = orderNotif.getNotificationID();
        long notifHistId = orderNotif.getNotificationHistID();
        String dataChange = orderNotif.getXmlData();
        // -1 means no view; the definition lookup below overwrites this initial value.
        long viewId = -1;

        setCartridge(orderNotif.getCartridge());
        setPluginJNDIName(orderNotif, message);
        final MetaData metaData = MetaDataManager.getMetaData();
        // The cached order is loaded up front, even when the definition already supplies a view.
        final CachedOrder order = OrderViewAndData.getCachedOrder(metaData, XMLDataFormatFactory.getThreadLocalXMLDataFormatFactory(), orderId);

        final Long workgroupViewId = metaData.getNotificationDefinition(notificationId).getWorkgroupViewId();
        // Example: a definition with workgroup view 42 yields viewId 42 and skips the fallback,
        // while a null one yields -1.
        viewId = workgroupViewId == null ? -1L : workgroupViewId;

        if (LOG.isDebugEnabled()) {
            if (viewId != -1) {
                LOG.debug(new StringBuilder().append("Using view id : ").
                                              append(viewId).
                                              append(" for creating context").
                                              toString());
            } else {
                LOG.debug("View ID not set for execution");
            }
        }

        if (viewId == -1) {
            try {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("View ID not set for order data change notification execution. Reverting to the view retrieval from meta-data options.");
                }
                final long workgroupViewIdLegacy = metaData.getWorkgroupView(getRunAs(getPluginJNDIName()), order.getOrderTypeNSource());
                // Only a positive view ID replaces -1; zero or negative results leave the context
                // without a view.
                if(workgroupViewIdLegacy > 0) {
                    viewId = workgroupViewIdLegacy;
                }
            } catch (OrderViewNotFoundException ex) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(new StringBuilder().append("New viewId = ").
                                                  append(viewId).
                                                  toString());
                    LOG.debug(new StringBuilder().append("dataChange = ").
                                                  append(dataChange).
                                                  toString());
                    LOG.debug(ex);
                }
            }
        }
        // The order state is passed as NO_STATE for data change notifications.
        createOrderDataChangeNotificationContext(getPluginJNDIName(), orderId,
                          orderHistId, notificationId, viewId,
        						  OrderState.Type.NO_STATE,
                          notifName, 1/*defaultType*/,
                          notifHistId, dataChange);
        
    }

    /**
     * Uses the notification's own order view when it is zero or more. A negative one falls back to
     * the run-as user's workgroup view for the order and stays negative if none is found.
     */
    private void createOrderJeopardyNotificationContext(Message message, OrderJeopardyNotification orderNotif)
                        throws Exception {
       long orderId = orderNotif.getOrderId();
       String notifName = orderNotif.getNotificationMnemonic();
       long notificationId = orderNotif.getNotificationID();
       long notifHistId = orderNotif.getNotificationHistID();
       Date jeopardyDate = orderNotif.getJeopardyDate();
       int postponedCount = orderNotif.getPostponedCount();
       long postponedTotal = orderNotif.getPostponedTotal();
       long componentCartridgeID = orderNotif.getComponentCartridgeID();
       String timerEventId = orderNotif.getTimerEventId();

       setCartridge(orderNotif.getCartridge());
       setPluginJNDIName(orderNotif, message);
       long viewId = orderNotif.getOrderViewID();
       if (viewId < 0L) {
           if (LOG.isDebugEnabled())
               LOG.debug("View ID not set for execution");
           MetaData metaData = MetaDataManager.getMetaData();
           // The cached order is loaded only on the fallback path, for its order type and source.
           CachedOrder order = OrderViewAndData.getCachedOrder(metaData, XMLDataFormatFactory.getThreadLocalXMLDataFormatFactory(), orderId);
           if (viewId < 0L) {
               try {
                   final long workgroupViewId =
                       metaData.getWorkgroupView(getRunAs(getPluginJNDIName()), order.getOrderTypeNSource());
                   // As for data change notifications, only a positive workgroup view replaces the
                   // negative one.
                   if(workgroupViewId > 0) {
                       viewId = workgroupViewId;
                   }
                   if (LOG.isDebugEnabled())
                       LOG.debug("Using a workgroup view [id="+viewId+"] found via the order for creating context");
               } catch (OrderViewNotFoundException ex) {
                   if (LOG.isDebugEnabled()) {
                       LOG.debug(ex);
                   }
               }
           }
       }
       // Passes the jeopardy date, postponed count and total, component cartridge ID and timer
       // event ID through unchanged, with NO_STATE and default type 1.
       createOrderJeopardyNotificationContext(getPluginJNDIName(), orderId, notificationId, viewId,
                                              OrderState.Type.NO_STATE, notifName,
                                              1/*defaultType*/, notifHistId, componentCartridgeID,
                                              jeopardyDate, postponedCount, postponedTotal,
                                              timerEventId);
    }

    /**
     * A null orderState means the state is taken from the order; a state change notification
     * supplies its target state instead.
     */
    private void createOrderNotificationContext(Message message,
                                                OrderNotification orderNotif,
                                                OrderState.Type orderState) throws Exception {
        long orderId = orderNotif.getOrderId();
        String notifName = orderNotif.getNotificationMnemonic();
        long notificationId = orderNotif.getNotificationID();
        long notifHistId = orderNotif.getNotificationHistID();
        long viewId = orderNotif.getViewID();

        setCartridge(orderNotif.getCartridge());
        setPluginJNDIName(orderNotif, message);
        final OrderState.Type effectiveOrderState;
        // The order is loaded here only when the notification has no view and is not a DELETE
        // milestone, so for DELETE the cached order is never read on this path.
        if (viewId < 0 && orderNotif.getOrderMilestoneEventType() != OrderNotification.OrderMilestoneEventType.DELETE) {
            MetaData metaData = MetaDataManager.getMetaData();
            CachedOrder order = OrderViewAndData.getCachedOrder(metaData, XMLDataFormatFactory.getThreadLocalXMLDataFormatFactory(), orderId);
            // A supplied state takes precedence over the cached order's current state.
            effectiveOrderState = orderState == null ? order.getOrderState() : orderState;
            try {
                final long workgroupViewId =
                    metaData.getWorkgroupView(getRunAs(getPluginJNDIName()), order.getOrderTypeNSource());
                if(workgroupViewId > 0) {
                    viewId = workgroupViewId;
                }
            } catch (OrderViewNotFoundException ex) {
                if (LOG.isDebugEnabled()) {
                   LOG.debug(ex);
                }
            }
        } else {
            // Example: a DELETE milestone with no supplied state gets NO_STATE, while a non-DELETE
            // notification with view 7 and no supplied state keeps null and is resolved when the
            // context is created.
            effectiveOrderState = orderState == null
                && orderNotif.getOrderMilestoneEventType() == OrderNotification.OrderMilestoneEventType.DELETE
                ? OrderState.Type.NO_STATE : orderState;
        }

        if (LOG.isDebugEnabled()) {
            if (viewId != -1) {
                LOG.debug(new StringBuilder().append("Using view id : [").
                                              append(viewId).
                                              append("] for Notificaiton ID [").
                                              append(notificationId).
                                              append("]").
                                              toString());
            } else {
                LOG.debug("View ID not set for execution");
            }
        }

        // A remaining null state is resolved by reading the order from the cache. A DELETE
        // milestone never reaches that lookup, because a null state was already turned into
        // NO_STATE.
        createOrderNotificationContext(getPluginJNDIName(), orderId,
                                       effectiveOrderState == null ? getOrderState(orderId) : effectiveOrderState,
                                       notificationId,
                                       viewId, notifName, 1/*defaultType*/,
                                       notifHistId);
        
    }

    /**
     * The transition's target state is used as the order state, so a non-null toState skips the
     * cache lookup for the state.
     */
    private void createOrderStateChangeNotificationContext(Message message, OrderStateChangeNotification orderStateChangeNotif)
        throws Exception {
        createOrderNotificationContext(message, orderStateChangeNotif, orderStateChangeNotif.getToState());
    }

    /**
     * Jeopardy notifications, which reach this method only with the Email property, use the
     * definition cartridge and pass the order ID. Any other notification uses its own cartridge
     * and gets no order.
     */
    private void createNotificationContext(Message message, Notification notif)
                        throws Exception {        
        String notifName = notif.getNotificationMnemonic();
        long notificationId = notif.getNotificationID();
                
        setPluginJNDIName(notif, message);
        if (notif instanceof OrderJeopardyNotification) {        	
        	setCartridge(((OrderJeopardyNotification) notif).getDefinitionCartridge());
        	createNotificationContext(notifName, notificationId, ((OrderJeopardyNotification) notif).getOrderId());
        } else {
            setCartridge(notif.getCartridge());
            createNotificationContext(notifName, notificationId);
        }        
    }

    /**
     * The cartridge ID, namespace and version, and app name all come from the same cartridge.
     * getAutomator's dispatch-mode lookup depends on the namespace and version set here.
     */
    protected void setCartridge(CartridgeDef cartridge) {
        setCartridgeId(cartridge.getID());
        setNamespaceVersion(cartridge.getMnemonic(), cartridge.getVersion());
        setAppName(cartridge);
    }

    /**
     * The debug block counts whether each order is local to this cluster member. Example: 3 local
     * orders out of 4 processed logs 75.0%.
     */
    private void initializeTaskContext(TaskEvent event) {
        setCartridge(event.getCartridge());
        if(LOG.isDebugEnabled()) {
            final long orderId = event.getOrderId();
            final boolean isOrderLocal = BusinessRequestBalancer.instance().isOrderLocal(orderId);
            if (isOrderLocal) orderLocalCount++;
            totalCount++;
            LOG.debug("creating automation context for order["+orderId+"] - memberLocal["+isOrderLocal+"]");
            // The percentage is orderLocalCount times 100.0 divided by totalCount, which is at
            // least 1 here because it was just incremented.
            LOG.debug("total processed["+totalCount+"] orderLocalCount["+orderLocalCount+"] local["+(orderLocalCount*PERCENTAGE)/((double)(totalCount*1))+"]%");
        }
    }

    /**
     * Same path as an ordinary task event, with entry order 0L.
     */
    private void createTaskContextForCreateOrderEvent(CreateOrderEvent event, Message message) throws Exception{
        initializeTaskContext(event);
        long orderId = event.getOrderId();
        long orderHistId = event.getOrderHistId();
        String taskMnemonic = event.getTaskMnemonic();
        setPluginJNDIName(event, message);
        createTaskContext(getPluginJNDIName(), orderId,
                orderHistId, taskMnemonic,
                0L /*entryOrder*/);
    }

    /**
     * Clears the plugin JNDI name first, so a name from the previous message on this instance
     * never carries into this one.
     */
    private void createAutomationContext(Message message) throws Exception {
        setPluginJNDIName(null);
        ObjectMessage objectMessage = (ObjectMessage) message;
        Event event = (Event) objectMessage.getObject();
        // The order of checks matters. CreateOrderEvent is tested before TaskEvent, and
        // OrderStateChangeNotification before OrderNotification, because each is passed where the
        // broader type is expected and would otherwise take the broader branch.
        if(event instanceof CreateOrderEvent) {
            createTaskContextForCreateOrderEvent((CreateOrderEvent)event, message);
        } else if (event instanceof TaskEvent) {
            createTaskEventContext(message, (TaskEvent)event);
        } else if (event instanceof TaskBasedNotification) {
        	createTaskBasedNotificationContext(message, (TaskBasedNotification) event);
        } else if (event instanceof TaskNotification) {
        	createTaskNotificationContext(message, (TaskNotification) event);
        } else if (event instanceof OrderDataChangeNotification) {
            createOrderDataChangeNotificationContext(message, (OrderDataChangeNotification) event);
        } else if (event instanceof OrderStateChangeNotification) {
            createOrderStateChangeNotificationContext(message, (OrderStateChangeNotification)event);
        } else if ((event instanceof OrderJeopardyNotification) && "Email".equals(message.getStringProperty("NOTIFICATION_PROPERTY"))){
            createNotificationContext(message, (OrderJeopardyNotification)event);
        } else if (event instanceof OrderJeopardyNotification) {
            createOrderJeopardyNotificationContext(message, (OrderJeopardyNotification)event);
        } else if (event instanceof OrderNotification ) {
            createOrderNotificationContext(message, (OrderNotification)event, null);
        } else {
            // Any remaining event must be a Notification; otherwise the cast throws
            // ClassCastException, which processMessage hands to processAutomationException.
            createNotificationContext(message, (Notification)event);
        }
    }

    /**
     * Returns null when a message cannot be classified: an unknown destination, a JMS or OMS
     * error, or a checked failure in the dispatcher. Internal task, order and data change events
     * get an order-keyed context carrying the plugin JNDI name; everything else gets a non-cluster
     * context.
     */
    protected ClusterRequestContext getClusterRequestContext(Message message)  {
        try {
            if (isExternalResponseMessage(message)) {
                //
                // External response - a text message
                //
                if (dispatcher == null) {
                    dispatcher = new InnerEarExternalReceiverDispatcher();
                    dispatcher.setController(getController());
                }
                try {
                    // A message without this property must come from an oms_events destination,
                    // and its JNDI name is then set to the internal events name; any other
                    // destination is rejected with null.
                    String jmsJndiName = message.getStringProperty("ORACLE_OSM_JMS_JNDI_NAME");
                    if (jmsJndiName == null) {
                        String shortDestinatonName = ClusterMessageHandlerBean.getDestinationConfigName(message.getJMSDestination());
                        if(isOMSEventsDestination(shortDestinatonName)) {
                            jmsJndiName = "mslv/oms/oms1/internal/jms/events";
                        } else {
                            LOG.error("Error creating cluster request context due to unknown JMS destination[" + shortDestinatonName + "]");
                            return null;
                        }
                    }
                    dispatcher.setEJBContext(getMessageDrivenContext());
                    dispatcher.setJmsSourceJndi(jmsJndiName);
                    return dispatcher.getClusterRequestContext((TextMessage) message);
                } catch (RuntimeException x) { //clear dispatcher so that a new one is created next time.
                    dispatcher = null;
                    throw x;
                } catch (Exception x) { //clear dispatcher so that a new one is created next time.
                    dispatcher = null;
                    LOG.error("Error creating cluster request context" +x.getMessage(), x);
                    return null;
                }
            } else {
                // A redelivered task event that is marked not acceptable bypasses order-keyed
                // routing and gets a non-cluster context; processMessage then persists it.
                if(message.getJMSRedelivered() && isTaskEvent(message)) {
                    ObjectMessage objectMessage = (ObjectMessage) message;
                    TaskEvent event = (TaskEvent) objectMessage.getObject();
                    if (isTaskEventNotAcceptable(event)) {
                        return new NonClusterRequestContextImpl(message);
                    }
                }
                Event event = (Event)((ObjectMessage)message).getObject();
                if(event instanceof TaskEvent) {
                    TaskEvent taskEvent = (TaskEvent)event;
                    long orderId = taskEvent.getOrderId();
                    return (ClusterRequestContext)new AutomationEventClusterRequestContextImpl(orderId, message, event.getPluginJndiName(), new long[]{});
                } else if(event instanceof OrderNotification) {
                    OrderNotification orderNotif = (OrderNotification)event;
                    long orderId = orderNotif.getOrderId();
                    // Jeopardy notifications carrying the Email property get a non-cluster context
                    // rather than one keyed by the order ID.
                    if (event instanceof OrderJeopardyNotification && "Email".equals(message.getStringProperty("NOTIFICATION_PROPERTY"))){
                        return new NonClusterRequestContextImpl(message);
                    }
                    return (ClusterRequestContext) new AutomationEventClusterRequestContextImpl(orderId, message, event.getPluginJndiName(), new long[]{});
                } else if(event instanceof OrderDataChangeNotification) {
                    OrderDataChangeNotification dataChangeNotif = (OrderDataChangeNotification)event;
                    long orderId = dataChangeNotif.getOrderId();
                    return (ClusterRequestContext)new AutomationEventClusterRequestContextImpl(orderId, message, event.getPluginJndiName(), new long[]{});
                } else {
                    return new NonClusterRequestContextImpl(message);
                }
            }
        } catch (JMSException e) {
            LOG.error("Error creating cluster request context", e);
            return null;
        } catch (OMSException e) {
            LOG.error("Error creating cluster request context", e);
            return null;
        }
    }
    /**
     * Null yields false. Example: oms_events and oms_events_2 match, while oms_eventsX and events
     * do not.
     */
    public static boolean isOMSEventsDestination(String shortDestinatonName) {
        //Destination names are oms_events or oms_events_<suffix>, e.g. oms_events_1, oms_events_2.
        return (StringUtils.equals(shortDestinatonName, "oms_events") ||
                (shortDestinatonName != null && shortDestinatonName.startsWith("oms_events_")));
    }

    /**
     * Returns the run-as user's workgroup view for the order's type and source when it is
     * positive, otherwise the order ID itself. Remote and naming failures are rethrown as
     * OMSException.
     */
    private long getOrderView(long orderId, String userName) throws OMSException, SQLException {
      final MetaData metaData = MetaDataManager.getMetaData();
      final CachedOrder order = OrderViewAndData.getCachedOrder(metaData, XMLDataFormatFactory.getThreadLocalXMLDataFormatFactory(), orderId);
      try {
          final long workgroupViewId =
              metaData.getWorkgroupView(getRunAs(getPluginJNDIName()), order.getOrderTypeNSource());
          return workgroupViewId > 0 ? workgroupViewId : orderId;
      } catch (RemoteException e) {
        throw new OMSException(e.getMessage(), e);
      } catch (NamingException e) {
        throw new OMSException(e.getMessage(), e);
      }
    }

    /**
     * The Email notification property overrides the event's plugin with the fixed email plugin
     * name, which getAutomator always resolves through the superclass.
     */
    private void setPluginJNDIName(Event event, Message message) throws JMSException, OMSException {
        if ("Email".equals(message.getStringProperty("NOTIFICATION_PROPERTY"))) {
            setPluginJNDIName("mslv/oms/oms1/internal/ejb/EmailPlugin");
        } else {
            setPluginJNDIName(event.getPluginJndiName());
        }
    }

    /**
     * Keeps the plugin name equal to the JNDI name, including when the name is reset to null.
     */
    @Override
    protected void setPluginJNDIName(String pluginJNDIName) {
        super.setPluginJNDIName(pluginJNDIName);
        setPluginName(pluginJNDIName);
    }

    /**
     * Runs inside the cartridge's solution context with the current context class loader, which
     * processMessage has set to the model class loader. The finally block exits the context even
     * if failing the task throws.
     */
    protected void failTask(String messageId) throws Exception {
        TaskContext context = (TaskContext)getAutomationContext();
        SolutionContext sctx = null;
        try {
            sctx = SolutionContext.enterSolutionContext(context.getCartridgeId(), Thread.currentThread().getContextClassLoader());
            // The controller is set on the context before failTask runs.
            if(context instanceof OrderContextImpl) {
                ((OrderContextImpl)context).setController(getController());
            }
            // The fail reason is built from the order ID and the original message ID.
            context.failTask(getFailReason(context.getOrderId(), messageId));
        } finally {
            SolutionContext.exitSolutionContext(sctx);
        }
    }

}
