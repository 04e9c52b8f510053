/*
 * Routes incoming JMS messages for order automation and runs the matching automation plugin.
 * getClusterRequestContext picks a cluster request context for each message: a cached internal
 * event request, a local context for a redelivered rejected task event, an order-keyed context for
 * task events and order notifications, or an external text response handed to a lazily created
 * inner dispatcher. processMessage takes such a context and follows the same split; for ordinary
 * events it builds an automation context from the event type under the model class loader and runs
 * the automator. When automation fails and the processing-prohibited condition holds,
 * processAutomationException records the event ID in a static map shared by all instances and
 * rolls the transaction back. On redelivery that ID makes the event be persisted as Failure or
 * Suspended instead of being run again.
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
import com.brivanex.oms.handler.transition.JMSEventSQLData;
import com.brivanex.oms.j2ee.TransactionHelper;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.request.Request;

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
import oracle.communications.ordermanagement.cluster.message.impl.InternalEventClusterRequestContextImpl;
import oracle.communications.ordermanagement.cluster.message.impl.NonClusterRequestContextImpl;
import oracle.communications.ordermanagement.context.SolutionContext;
import oracle.communications.ordermanagement.eventengine.CreateOrderEvent;
import oracle.communications.ordermanagement.eventengine.EventDispatcherStaticHelper;
import oracle.communications.ordermanagement.eventengine.OrderJeopardyNotification;
import oracle.communications.ordermanagement.handler.internalevent.InternalEventRequestCache;
import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.request.InternalEventRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Overrides how the base dispatcher finds automators, builds cluster contexts and processes
 * messages. Context state set through inherited setters (cartridge, plugin JNDI name, automation
 * context) is filled by createAutomationContext and then read by runAutomator or failTask for the
 * same message.
 */
public abstract class AutomationEventHandlerImpl extends AutomationDispatcher {

    private static final Log LOG = LogFactory.getLog(AutomationEventHandlerImpl.class);

    /**
     * Scales the local-order ratio in the debug statistics to a percentage: 3 local orders out of
     * 4 processed gives 100.0 * 3 / 4.0 = 75.0.
     */
    private static final double PERCENTAGE = 100.0;
    
    // Event ids rejected by the order state policy; on redelivery these events are persisted instead of run.
    private static ConcurrentMap<Long, Long> acceptNotAllowedMap = new ConcurrentHashMap<Long, Long>();

    /**
     * Matches any single non-digit character; setAppName replaces each match with an underscore,
     * so version "1.2.3" becomes "1_2_3".
     */
    private static final String VERSION_PATTERN = "[^0-9]";


    /**
     * Created lazily by getClusterRequestContext on the first external response message and reused
     * after that. It is set back to null when building its context fails, so the next external
     * message builds a fresh one. processMessage hands external responses to it and ejbRemove
     * releases it.
     */
    private InnerEarExternalReceiverDispatcher dispatcher;
    /**
     * One manager shared by all instances; in this class it is used only to check the
     * processing-prohibited condition in processNotAcceptableTaskEvent and
     * processAutomationException.
     */
    private static final MessagePersistenceManager messagePersistenceManager =
                                new MessagePersistenceManager(null);

    /**
     * Runs the base removal first, then releases the inner dispatcher if one was ever created. A
     * failure there is logged as a warning and not rethrown, so bean removal still completes.
     */
    @Override
    public void ejbRemove() {
        super.ejbRemove();
        try {
            if (dispatcher != null) {
                dispatcher.ejbRemove();
            }
        } catch (Exception e) {
            LOG.warn("Problem encountered in ejbRemove(): " + e.getMessage(), e);
        }
    }

    /**
     * A text message counts as an external response only when it is not marked as internal. If
     * reading the marker fails with a JMSException, the message is treated as not external and
     * goes down the event path instead.
     */
    public static boolean isExternalResponseMessage(Message message) {
        try {
            return (message instanceof TextMessage) && !EventDispatcherStaticHelper.isInternalMessage(message);
        } catch (JMSException e) {
            return false;
        }
    }

    /**
     * A JMSException while reading the internal marker counts as not internal, so shouldParkEvent
     * then declines to park the message.
     */
    public static boolean isAutomationInternalMessage(Message message) {
        try {
            return EventDispatcherStaticHelper.isInternalMessage(message);
        } catch (JMSException e) {
            return false;
        }
    }

    /**
     * The branch order matters: an internal event request is handled first, then external
     * responses, then redelivered task events rejected earlier. Only after those does the ordinary
     * event path run. That path swaps the thread's context class loader for the model class loader
     * so context creation and the plugin run under it, and the finally block restores the original
     * loader even when automation throws.
     */
    @Override
    public void processMessage(ClusterRequestContext cctx)
        throws Exception {

        Message message = cctx.getMessage();
        // Present only when getClusterRequestContext wrapped an InternalEventRequest taken from
        // the cache for a text message.
        Object internalEventRequest = cctx.getObject(InternalEventClusterRequestContextImpl.INTERNAL_EVENT_REQUEST);
        if (internalEventRequest != null) {
            getController().processRequestNoResponse((Request)internalEventRequest);
        } else if (isExternalResponseMessage(message)) {
            dispatcher.onLocalMessage(cctx);
        } else if(processNotAcceptableTaskEvent(message)) {
            return;
        }else {
            ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
            try {
                Thread.currentThread().setContextClassLoader(MetaDataManager.getMetaData().getModelClassLoader());
                createAutomationContext(message);
                // On what the inherited isLastRedelivery reports as the last delivery of a task
                // event, and only when failTaskOnException allows it, the task is failed using the
                // original message ID instead of running the plugin once more. External text
                // messages also pass isTaskEvent, but they have already left through the branch
                // above.
                if (isTaskEvent(message) && failTaskOnException() && isLastRedelivery(message)) {
                   failTask(getOriginalMessageId(message));
                } else {
                    // The plugin runs with the JMS priority of the message that triggered it.
                    runAutomator(message.getJMSPriority());
                }
            }catch (Exception ex) {
                // Either marks the transaction for rollback so the event comes back for
                // persistence, or throws an AutomationException wrapping the failure.
                processAutomationException(message, ex);
            } finally {
                    Thread.currentThread().setContextClassLoader(originalClassLoader);
            }
        }
    }


    /**
     * The dispatch mode is looked up per cartridge namespace and version, so different cartridge
     * versions can use different modes.
     */
    @Override
    protected PluginDispatchMode getDispatchMode(String cartridgeNamespace,
                                                 String cartridgeVersion) {
        return AutomationPluginManager.getCartridgeDispatchMode(cartridgeNamespace,
                                                                cartridgeVersion);
    }
    

    /**
     * For cartridges in INTERNAL dispatch mode, the automator is resolved locally with this bean's
     * naming context and controller. The email plugin JNDI name is excluded from that path and,
     * like every non-internal cartridge, goes through the base lookup. A local lookup failure is
     * rethrown unchecked with the original exception as its cause.
     */
    @Override
    protected Automator getAutomator(String pluginJndiName) {

        if (getDispatchMode(getNamespace(), getVersion()) == PluginDispatchMode.INTERNAL
            && !"mslv/oms/oms1/internal/ejb/EmailPlugin".equals(pluginJndiName)) {
            
            try {
                return AutomationPluginManager.getLocalAutomator(pluginJndiName, 
                                                                 getNamingContext(), 
                                                                 getController());
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }

        return super.getAutomator(pluginJndiName);
    }

    /**
     * Reads no environment entries at creation, so this override never throws CreateException.
     */
    @Override
    protected void getAllEnv(Context env) throws CreateException {
    }
    
    /**
     * Debug-only statistics shared by all instances. initializeTaskContext increments them only
     * while debug logging is on, so they count just the task events seen during that time.
     */
    private static long orderLocalCount = 0;
    private static long totalCount = 0;
 
    /**
     * Acts only on redelivered task events. An order already in ABORTED or COMPLETED state gets
     * its message discarded. This check comes before the map lookup, so discarding wins over
     * persisting. An event whose ID was recorded by processAutomationException is removed from the
     * map and persisted instead of run. Returns true when the message was handled here and false
     * when normal processing should go on.
     */
    private boolean processNotAcceptableTaskEvent(Message message) 
                                                  throws JMSException,
                                                         SQLException,
                                                         OMSException,
                                                         ProxyException {
       
        if(message.getJMSRedelivered() && isTaskEvent(message)) {
            TaskEvent event = (TaskEvent)((ObjectMessage)message).getObject();
            OrderState.Type orderState = getOrderState(event.getOrderId());
            if (orderState == OrderState.Type.ABORTED || orderState == OrderState.Type.COMPLETED) {
                LOG.warn("Received automation message for order[" + event.getOrderId() +
                    "] which is in final state[" + orderState.valueAsString() +
                    "]. Message will be discarded since orders in final states can never be " +
                    "processed further.");
                return true;
            }
            if(isTaskEventNotAcceptable(event)) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Persisting failed automation event due to order state policy rejection. OrderId[" +
                              event.getOrderId() + "] state[" + orderState + "] task[" + event.getTaskMnemonic() + 
                              "] execution mode[" + event.getExecutionMode() + "] histId[" + 
                              event.getOrderHistId() + "]. ");
                }
                // The map lives in memory and is not part of the transaction, so this removal
                // stands even if the rollback below happens. The retried delivery then takes the
                // normal processing path.
                clearTaskEventNotAcceptable(event);
                // A FAILED order gets the event persisted as Failure; any other non-final state,
                // such as a suspended or in-progress order, gets Suspended.
                switch (orderState) {
                case FAILED:
                    persistEvent(event.getEventData(), JMSEventSQLData.Status.Failure); 
                 break;
                default:    
                    persistEvent(event.getEventData(), JMSEventSQLData.Status.Suspended);
                 break;
                }
                Condition taskProhibitedCondition =
                    new InternalEventProcessingProhibitedCondition(event.getOrderId(), event.getUser(), 
                                                                   event.getExecutionMode());
                try {
                    // A false result means the condition no longer holds, so task state changed
                    // concurrently. The transaction is then marked rollback-only, which undoes the
                    // persisted event and lets the message be delivered again.
                    if (!messagePersistenceManager.checkConditions(taskProhibitedCondition)) {
                        TransactionHelper.getTransactionHelper()
                            .setRollbackOnlyWithReason("[Automation Event Handler] Concurrent modification of task state detected. " +
                                 "Transaction roll-back initiated. OrderId[" +
                                 event.getOrderId() + "] task[" + event.getTaskMnemonic() + 
                                 "] execution mode[" + event.getExecutionMode() + 
                                 "] histId[" + event.getOrderHistId() +
                                 "]. Execution will be retried automatically.");
                    }
                } catch (Exception e) {
                    // Any failure from the condition check or the rollback call is wrapped, with
                    // its cause kept.
                    throw new OMSException("Exception is processNotAcceptableTaskEvent", e);
                }
                return true;
            }
        }
        return false;
    }
 
    /**
     * Parks only redelivered internal task events whose event IDs are still in the rejection map,
     * persisting them through processNotAcceptableTaskEvent. It returns true even when that call
     * discarded the event for a final-state order instead of persisting it. The message must carry
     * its TaskEvent in an ObjectMessage.
     */
    @Override
    protected boolean shouldParkEvent(Message message) throws JMSException, SQLException,
                                   OMSException, ProxyException {
    if (message.getJMSRedelivered() && isAutomationInternalMessage(message) && isTaskEvent(message)) {
        TaskEvent event = (TaskEvent)((ObjectMessage)message).getObject();
        if (isTaskEventNotAcceptable(event)) {
            processNotAcceptableTaskEvent(message);
            return true;
        }
    }
    return false;
    }

/**
 * Rejections are keyed by the event ID from the event data, not by JMS message ID, so they survive
 * redelivery under a new delivery attempt.
 */
private boolean isTaskEventNotAcceptable(TaskEvent event) {
        return acceptNotAllowedMap.containsKey(event.getEventData().getEventID());
    }

private void clearTaskEventNotAcceptable(TaskEvent event) {
        acceptNotAllowedMap.remove(event.getEventData().getEventID());
    }

/**
 * An ObjectMessage is a task event only when its payload is a TaskEvent. Any text message not
 * marked internal, meaning an external response, also counts. Internal text messages and all other
 * message types do not.
 */
private boolean isTaskEvent(Message message) throws JMSException {
        if(message instanceof ObjectMessage) {
            return ((ObjectMessage)message).getObject() instanceof TaskEvent ? true: false;
        }
        else if(message instanceof TextMessage && !EventDispatcherStaticHelper.isInternalMessage(message)) {
            return true;
        }
        return false;
    }


    /**
     * For a task event whose processing-prohibited condition holds, the cached order's state
     * decides the outcome. A final-state order is logged and the failure swallowed. Otherwise the
     * event ID is recorded and the transaction is marked rollback-only, so the redelivered message
     * is persisted instead of rerun. Non-task events, and task events whose condition does not
     * hold, end with the original failure wrapped in an AutomationException. Errors raised while
     * deciding are wrapped instead, and clearController runs on every exit.
     */
    private void processAutomationException(Message message, Exception automatorException)
            throws AutomationException {
        try {
            if (isTaskEvent(message)) {
                TaskEvent event = (TaskEvent)((ObjectMessage)message).getObject();
                if (LOG.isDebugEnabled()) {
                    LOG.debug("automatorException:", automatorException);
                    LOG.debug("Failed automation event:" + event.getOrderId() + "," +
                              event.getOrderHistId() + "," + event.getTaskMnemonic() + "," +
                              event.getExecutionMode());
                }
                
                Condition taskProhibitedCondition =
                    new InternalEventProcessingProhibitedCondition(event.getOrderId(), event.getUser(), 
                                                                   event.getExecutionMode());
                
                if (messagePersistenceManager.checkConditions(taskProhibitedCondition)) {
                    CachedOrder order =
                        OrderViewAndData.getCachedOrder(MetaDataManager.getMetaData(),
                                                        XMLDataFormatFactory.getThreadLocalXMLDataFormatFactory(),
                                                        event.getOrderId());
                    OrderState.Type orderState = order.getOrderState();
                
                    if (orderState == OrderState.Type.ABORTED || orderState == OrderState.Type.COMPLETED) {
                        LOG.warn("Received automation message for order[" + event.getOrderId() +
                            "] which is in final state[" + orderState.valueAsString() +
                            "]. Message will be discarded since orders in final states can never be " +
                            "processed further.");
                        return;
                    }
                    Long eventId = event.getEventData().getEventID();
                    // The map is used as a set, so key and value are both the event ID; recording
                    // the same event twice leaves a single entry.
                    acceptNotAllowedMap.put(eventId, eventId);
                    String rollbackMessage = new StringBuilder().append(
                        "Order state policy does not allow automation component processing. " +
                        "Rollbacks event that on event redelivery can be persisted. OrderId[").append(event.getOrderId()).append("] " +
                        "state[").append(order.getOrderState()).append("] " +
                        "task[").append(event.getTaskMnemonic()).append("] " +
                        "execution mode[").append(event.getExecutionMode()).append("] " +
                        "histId[").append(event.getOrderHistId()).append("]. Execution will be retried automatically.").toString();
                    if (LOG.isInfoEnabled()) {
                        LOG.info(rollbackMessage);
                    }
                    // The rollback returns the message to the queue; returning normally rather
                    // than throwing stops the original failure from propagating.
                    TransactionHelper.getTransactionHelper().setRollbackOnlyWithReason(rollbackMessage);
                    return;
                }
            }
        } catch (Exception ex) {
            throw new AutomationException(ex);
        }  finally {
            clearController();
        }
        // Reached for non-task events, and for task events whose prohibited condition check
        // returned false.
        throw new AutomationException(automatorException);
    }

    /**
     * Reads the state from the cached order, so it reflects whatever the order cache holds for
     * this ID.
     */
    private OrderState.Type getOrderState(long orderId) throws OMSException, SQLException {
        MetaData metaData = MetaDataManager.getMetaData();
        CachedOrder order =
            OrderViewAndData.getCachedOrder(metaData, XMLDataFormatFactory.getThreadLocalXMLDataFormatFactory(), 
                                                        orderId);
        return order.getOrderState();
    }
    
    /**
     * Stores the event's SQL data with the given status through the JMS event persistence proxy.
     */
    private void persistEvent(JMSEventSQLData jmsEventSQLData, JMSEventSQLData.Status status)
    throws ProxyException {
      PersistJMSEventProxy.persistJMSEvent(jmsEventSQLData, status);
    }


    /**
     * Builds the application name from the cartridge mnemonic and its version, with every
     * non-digit character turned into an underscore. For example, mnemonic "abc" with version
     * "1.2.3" gives "oms_abc_1_2_3".
     */
    private void setAppName(CartridgeDef cartridge) {
        setAppName("oms_" + cartridge.getMnemonic() + "_" +
                   cartridge.getVersion().replaceAll(VERSION_PATTERN, "_"));
    }

    /**
     * Sets the cartridge first, then the plugin JNDI name, and only then creates the task context
     * with view ID 0. createTaskContext reads the name back through getPluginJNDIName, so the set
     * must come before it.
     */
    private void createTaskEventContext(Message message, TaskEvent taskEvent) throws Exception {

        initializeTaskContext(taskEvent);
        setPluginJNDIName(taskEvent, message);
        createTaskContext(getPluginJNDIName(), taskEvent.getOrderId(),
                          taskEvent.getOrderHistId(), taskEvent.getTaskMnemonic(), 0L);
    }

    /**
     * Builds a task notification context with notification type 1, using the view ID carried by
     * the notification.
     */
    private void createTaskBasedNotificationContext(Message message,
                                                    TaskBasedNotification orderNotif) throws Exception {

        long orderId = orderNotif.getOrderId();
        long orderHistId = orderNotif.getOrderHistId();
        String taskMnemonic = orderNotif.getTaskMnemonic();
        String notifName = orderNotif.getNotificationMnemonic();
        int notifType = 1;
        long notificationId = orderNotif.getNotificationID();
        long notifHistId = orderNotif.getNotificationHistID();
        long viewId = orderNotif.getViewID();
        setCartridge(orderNotif.getCartridge());
        setPluginJNDIName(orderNotif, message);
        createTaskNotificationContext(getPluginJNDIName(), orderId, notificationId,
                                      orderHistId, viewId, taskMnemonic, notifName, notifType,
                                      notifHistId);
    }

    /**
     * Builds a task notification context with notification type 2 and a view ID of 0, whatever
     * view the notification might name.
     */
    private void createTaskNotificationContext(Message message,
                                               TaskNotification taskNotif) throws Exception {

        long viewId = 0L;
        long orderId = taskNotif.getOrderId();
        long orderHistId = taskNotif.getOrderHistId();
        String taskMnemonic = taskNotif.getTaskMnemonic();
        String notifName = taskNotif.getNotificationMnemonic();
        int notifType = 2;
        long notificationId = taskNotif.getNotificationID();
        long notifHistId = taskNotif.getNotificationHistID();
        setCartridge(taskNotif.getCartridge());
        setPluginJNDIName(taskNotif, message);
        createTaskNotificationContext(getPluginJNDIName(), orderId, notificationId,
                                      orderHistId, 0L, taskMnemonic, notifName, notifType, notifHistId);
    }

    /**
     * The view is chosen in this order: the notification definition's workgroup view, then a
     * positive workgroup view for the plugin's run-as user and the order's type and source, else
     * -1. For example, a definition with no view and a lookup returning 0 leaves -1. The context
     * gets state NO_STATE along with the notification's XML data change.
     */
    private void createOrderDataChangeNotificationContext(Message message,
                                                          OrderDataChangeNotification orderNotif) throws Exception {

        long orderId = orderNotif.getOrderId();
        long orderHistId = orderNotif.getOrderHistId();
        String notifName = orderNotif.getNotificationMnemonic();
        int notifType = 1;
        long notificationId = orderNotif.getNotificationID();
        long notifHistId = orderNotif.getNotificationHistID();
        String dataChange = orderNotif.getXmlData();
        long viewId = -1;
        setCartridge(orderNotif.getCartridge());
        setPluginJNDIName(orderNotif, message);

        MetaData metaData = MetaDataManager.getMetaData();
        CachedOrder order =
            OrderViewAndData.getCachedOrder(metaData, XMLDataFormatFactory.getThreadLocalXMLDataFormatFactory(),
                                            orderId);

        Long workgroupViewId =
            metaData.getNotificationDefinition(notificationId).getWorkgroupViewId();
        viewId = workgroupViewId == null ? -1 : workgroupViewId;
        
        if (LOG.isDebugEnabled()) {
            if(viewId != -1) {
                LOG.debug("Using view id : "+viewId+ " for creating context");
            }else {
                LOG.debug("View ID not set for execution");
            }    
        }
        
        if(viewId == -1) {
            try {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("View ID not set for order data change notification execution. Reverting to the " +
                              "view retrieval from meta-data options.");
                }
                workgroupViewId =
                        metaData.getWorkgroupView(getRunAs(this.getPluginJNDIName()), order.getOrderTypeNSource());
                // Only a positive view ID replaces -1; a lookup result of zero or below keeps -1.
                if (workgroupViewId > 0) {
                    viewId = workgroupViewId;
                }
            } catch (OrderViewNotFoundException ex) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("New viewId = " + viewId);
                    LOG.debug("dataChange = " + dataChange);
                    LOG.debug(ex);
                }
            }
        }

        createOrderDataChangeNotificationContext(getPluginJNDIName(), orderId, orderHistId,
                                                 notificationId, viewId, OrderState.Type.NO_STATE,
                                                 notifName, notifType, notifHistId, dataChange);
    }

    /**
     * Uses the order view ID carried by the notification. When that ID is negative, the workgroup
     * view for the plugin's run-as user and the order's type and source is looked up, and only a
     * positive result replaces it. The context also receives the jeopardy date, the postponed
     * count and total, the component cartridge ID and the timer event ID.
     */
    private void createOrderJeopardyNotificationContext(Message message,
                                                        OrderJeopardyNotification orderNotif) throws Exception {

        long orderId = orderNotif.getOrderId();
        String notifName = orderNotif.getNotificationMnemonic();
        int notifType = 1;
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
        if (viewId < 0) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("View ID not set for execution");
            }

            MetaData metaData = MetaDataManager.getMetaData();
            CachedOrder order =
                OrderViewAndData.getCachedOrder(metaData, XMLDataFormatFactory.getThreadLocalXMLDataFormatFactory(),
                                                orderId);

            if (viewId < 0) {
                try {
                    long workgroupViewId =
                        metaData.getWorkgroupView(getRunAs(this.getPluginJNDIName()), order.getOrderTypeNSource());
                    if (workgroupViewId > 0) {
                        viewId = workgroupViewId;
                    }
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Using a workgroup view [id=" + viewId + "] found via the " +
                                  "order for creating context");
                    }
                } catch (OrderViewNotFoundException ex) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(ex);
                    }
                }
            }
        }
        createOrderJeopardyNotificationContext(getPluginJNDIName(), orderId, notificationId,
                                               viewId, OrderState.Type.NO_STATE, notifName,
                                               notifType, notifHistId, componentCartridgeID, jeopardyDate,
                                               postponedCount, postponedTotal, timerEventId);
    }

    /**
     * A null orderState means a plain order notification; a state-change notification passes its
     * target state. With an unknown view (negative) and a non-DELETE event, the cached order
     * supplies both the state, if none was passed, and the workgroup view. A DELETE with no state
     * gets NO_STATE without any lookup. For example, view -1 on a non-DELETE event with a
     * workgroup view of 7 gives view 7 and the cached state.
     */
    private void createOrderNotificationContext(Message message, OrderNotification orderNotif, OrderState.Type orderState)
                                                                                   throws Exception {
        long orderId = orderNotif.getOrderId();
        String notifName = orderNotif.getNotificationMnemonic();
        int notifType = 1;
        long notificationId = orderNotif.getNotificationID();
        long notifHistId = orderNotif.getNotificationHistID();
        long viewId = orderNotif.getViewID();
        setCartridge(orderNotif.getCartridge());
        setPluginJNDIName(orderNotif, message);
        OrderState.Type effectiveOrderState;
        if (viewId < 0 && orderNotif.getOrderMilestoneEventType() != OrderNotification.OrderMilestoneEventType.DELETE) {
            MetaData metaData = MetaDataManager.getMetaData();
            CachedOrder order =
                OrderViewAndData.getCachedOrder(metaData,
                                                XMLDataFormatFactory.getThreadLocalXMLDataFormatFactory(),
                                                orderId);
            if (orderState == null) {
                effectiveOrderState = order.getOrderState();
            } else {
                effectiveOrderState = orderState;
            }
            try {
                long workgroupViewId =
                    metaData.getWorkgroupView(getRunAs(this.getPluginJNDIName()),
                                              order.getOrderTypeNSource());
                // Only a positive workgroup view replaces the notification's view; otherwise the
                // negative value is passed on.
                if (workgroupViewId > 0) {
                    viewId = workgroupViewId;
                }
            } catch (OrderViewNotFoundException ex) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(ex);
                }
            }
        } else if (orderState == null
                   && orderNotif.getOrderMilestoneEventType() == OrderNotification.OrderMilestoneEventType.DELETE) {
            // A deleted order is not looked up; it has no state.
            effectiveOrderState = OrderState.Type.NO_STATE;
        } else {
            effectiveOrderState = orderState;
        }
        if (LOG.isDebugEnabled()) {
            if (viewId != -1) {
                LOG.debug(new StringBuilder().append("Using view id : [").append(viewId).append("] for Notificaiton ID [").append(notificationId).append("]").toString());
            } else {
                LOG.debug("View ID not set for execution");
            }
        }
        // When no state was resolved above, for example a known view with a null state, the
        // current state is read from the cached order.
        createOrderNotificationContext(getPluginJNDIName(), orderId,
                                       effectiveOrderState == null ? getOrderState(orderId) :
                                       effectiveOrderState, notificationId, viewId,
                                       notifName, notifType, notifHistId);
    }

    /**
     * Passes the to-state, so the state placed in the context is the one the order changed into,
     * not the one read from the cache.
     */
    private void createOrderStateChangeNotificationContext(Message message,
                                                           OrderStateChangeNotification orderStateChangeNotif) throws Exception {
        createOrderNotificationContext(message, orderStateChangeNotif,
                                       orderStateChangeNotif.getToState());
    }

    /**
     * Used for email jeopardy notifications and for any event that matches no other type. A
     * jeopardy notification takes its definition cartridge and includes its order ID in the
     * context. Other notifications use their own cartridge and no order.
     */
    private void createNotificationContext(Message message, Notification notif) throws Exception {
        String notifName = notif.getNotificationMnemonic();
        long notificationId = notif.getNotificationID();
        setPluginJNDIName(notif, message);

        if (notif instanceof OrderJeopardyNotification) {
            setCartridge(((OrderJeopardyNotification)notif).getDefinitionCartridge());
            createNotificationContext(notifName, notificationId,
                                      ((OrderJeopardyNotification)notif).getOrderId());
        } else {
            setCartridge(notif.getCartridge());
            createNotificationContext(notifName, notificationId);
        }
    }

    /**
     * Every context builder in this class calls this, directly or through initializeTaskContext,
     * before creating its context. That way the cartridge ID, namespace, version and application
     * name match the event being processed.
     */
    protected void setCartridge(CartridgeDef cartridge) {
        setCartridgeId(cartridge.getID());
        setNamespaceVersion(cartridge.getMnemonic(), cartridge.getVersion());
        setAppName(cartridge);
    }

    /**
     * Besides setting the cartridge, it keeps debug statistics on how many orders are local to
     * this cluster member. totalCount is incremented before the division, so it is at least 1
     * there; 3 local orders out of 4 processed logs 75.0%.
     */
    private void initializeTaskContext(TaskEvent event) {

        setCartridge(event.getCartridge());

        if (LOG.isDebugEnabled()) {
            long orderId = event.getOrderId();
            boolean isOrderLocal = BusinessRequestBalancer.instance().isOrderLocal(orderId);

            if (isOrderLocal)
                ++orderLocalCount;

            ++totalCount;
            LOG.debug("creating automation context for order[" + orderId + "] - memberLocal[" +
                      isOrderLocal + "]");
            LOG.debug("total processed[" + totalCount + "] orderLocalCount[" + orderLocalCount +
                      "] local[" + PERCENTAGE * orderLocalCount / (totalCount * 1.0) + "]%");
        }
    }

    /**
     * Follows the same steps as the task event path, with view ID 0. createAutomationContext
     * checks for CreateOrderEvent before TaskEvent so that this builder is the one chosen.
     */
    private void createTaskContextForCreateOrderEvent(CreateOrderEvent event, Message message)
        throws Exception {

        initializeTaskContext(event);
        long orderId = event.getOrderId();
        long orderHistId = event.getOrderHistId();
        long viewId = 0;
        String taskMnemonic = event.getTaskMnemonic();

        setPluginJNDIName(event, message);
        createTaskContext(getPluginJNDIName(), orderId, orderHistId, taskMnemonic, viewId);
    }

    /**
     * The plugin JNDI name is cleared first, so a name left over from the previous message cannot
     * be reused. The instanceof checks run from specific to general: create-order before task
     * events, state changes before plain order notifications, and email jeopardy before other
     * jeopardy notifications. Anything unmatched is treated as a generic Notification.
     */
    private void createAutomationContext(Message message) throws Exception {
        setPluginJNDIName(null);
        Event event = (Event)((ObjectMessage)message).getObject();
        if (event instanceof CreateOrderEvent) {
            createTaskContextForCreateOrderEvent((CreateOrderEvent)event, message);
        } else if (event instanceof TaskEvent) {
            createTaskEventContext(message, (TaskEvent)event);
        } else if (event instanceof TaskBasedNotification) {
            createTaskBasedNotificationContext(message, (TaskBasedNotification)event);
        } else if (event instanceof TaskNotification) {
            createTaskNotificationContext(message, (TaskNotification)event);
        } else if (event instanceof OrderDataChangeNotification) {
            createOrderDataChangeNotificationContext(message, (OrderDataChangeNotification)event);
        } else if (event instanceof OrderStateChangeNotification) {
            createOrderStateChangeNotificationContext(message,
                                                      (OrderStateChangeNotification)event);
        } else if (event instanceof OrderJeopardyNotification &&
                   "Email".equals(message.getStringProperty("NOTIFICATION_PROPERTY"))) {
            createNotificationContext(message, (OrderJeopardyNotification)event);
        } else if (event instanceof OrderJeopardyNotification) {
            createOrderJeopardyNotificationContext(message, (OrderJeopardyNotification)event);
        } else if (event instanceof OrderNotification) {
            createOrderNotificationContext(message, (OrderNotification)event, null);
        } else {
            createNotificationContext(message, (Notification)event);
        }
    }

    /**
     * Returns null when the context cannot be built: a JMSException or OMSException, an unknown
     * external destination, a checked failure in the inner dispatcher, or an internal request
     * missing from the cache. Task events, order notifications and order data changes get an
     * order-keyed automation context carrying the plugin JNDI name. Redelivered rejected task
     * events and all other events get a non-cluster context.
     */
    @Override
    protected ClusterRequestContext getClusterRequestContext(Message message) {

        try {
            if (!isExternalResponseMessage(message)) {
                // An internal event request travels as text; its sender keeps the request under
                // the message's ID.
                if (message instanceof TextMessage) {
                    // Removing the request makes the lookup one-shot: a second delivery of the
                    // same message ID finds nothing and yields null.
                    InternalEventRequest request = InternalEventRequestCache.remove(message.getJMSMessageID());
                    return request == null ? null : new InternalEventClusterRequestContextImpl(request.getOrderID(), message, request);
                }
                if(message.getJMSRedelivered() && isTaskEvent(message)) {
                    TaskEvent event = (TaskEvent)((ObjectMessage)message).getObject();
                    // A task event rejected earlier gets a non-cluster context, so it is handled
                    // here and persisted rather than routed by order.
                    if(isTaskEventNotAcceptable(event)) {
                        return new NonClusterRequestContextImpl(message);
                    }
                }     
                Event event = (Event)((ObjectMessage)message).getObject();
                if (event instanceof TaskEvent) {
                    TaskEvent taskEvent = (TaskEvent)event;
                    long orderId = taskEvent.getOrderId();
                    return new AutomationEventClusterRequestContextImpl(orderId, message, event.getPluginJndiName(),
                                                                        new long[] { });
                } else if (event instanceof OrderNotification) {
                    OrderNotification orderNotif = (OrderNotification)event;
                    long orderId = orderNotif.getOrderId();
                    if (event instanceof OrderJeopardyNotification &&
                        "Email".equals(message.getStringProperty("NOTIFICATION_PROPERTY"))) {
                        new NonClusterRequestContextImpl(message);
                    }
                    return new AutomationEventClusterRequestContextImpl(orderId, message, event.getPluginJndiName(),
                                                                        new long[] { });
                } else if (event instanceof OrderDataChangeNotification) {
                    OrderDataChangeNotification orderNotif = (OrderDataChangeNotification)event;
                    long orderId = orderNotif.getOrderId();
                    return new AutomationEventClusterRequestContextImpl(orderId, message, event.getPluginJndiName(),
                                                                        new long[] { });
                } else {
                    return new NonClusterRequestContextImpl(message);
                }
            } else {
                // The inner dispatcher is built once and given this bean's controller; later
                // external messages reuse it.
                if (dispatcher == null) {
                    dispatcher = new InnerEarExternalReceiverDispatcher();
                    dispatcher.setController(getController());
                }
                try {
                    String jmsJndiName = message.getStringProperty("ORACLE_OSM_JMS_JNDI_NAME");
                    // Without the JNDI-name property, only a destination named oms_events or
                    // oms_events_ followed by a suffix is accepted, and it maps to the default
                    // internal events JNDI name.
                    if (jmsJndiName == null) {
                        String shortDestinatonName =
                            ClusterMessageHandlerBean.getDestinationConfigName(message.getJMSDestination());
                        if (!isOMSEventsDestination(shortDestinatonName)) {
                            LOG.error("Error creating cluster request context due to unknown JMS destination[" + shortDestinatonName + "]");
                            return null;
                        }
                        jmsJndiName = "mslv/oms/oms1/internal/jms/events";
                    }
                    dispatcher.setEJBContext(getMessageDrivenContext());
                    dispatcher.setJmsSourceJndi(jmsJndiName);

                    return dispatcher.getClusterRequestContext((TextMessage)message);
                } catch (RuntimeException x) {
                    // Dropping the dispatcher forces a rebuild on the next external message.
                    // Unchecked failures are rethrown, while checked ones are logged and turned
                    // into a null context.
                    dispatcher = null;
                    throw x;
                } catch (Exception x) {
                    dispatcher = null;
                    LOG.error("Error creating cluster request context" + x.getMessage(), x);
                    return null;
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
     * Matches "oms_events" exactly or any name starting with "oms_events_". "oms_events_2"
     * matches, "oms_eventsX" does not, and null never matches.
     */
    public static boolean isOMSEventsDestination(String shortDestinatonName) {
        return StringUtils.equals(shortDestinatonName, "oms_events") ||
               (shortDestinatonName != null && shortDestinatonName.startsWith("oms_events_"));
    }

    /**
     * Returns the positive workgroup view for the plugin's run-as user and the order's type and
     * source. When that view is zero or below it returns the order ID itself. Remote and naming
     * failures are wrapped in an OMSException.
     */
    private long getOrderView(long orderId, String userName) throws OMSException, SQLException {

        MetaData metaData = MetaDataManager.getMetaData();
        CachedOrder order =
            OrderViewAndData.getCachedOrder(metaData, XMLDataFormatFactory.getThreadLocalXMLDataFormatFactory(),
                                            orderId);
        try {
            long workgroupViewId =
                metaData.getWorkgroupView(getRunAs(this.getPluginJNDIName()), order.getOrderTypeNSource());
            if (workgroupViewId <= 0) {
                return orderId;
            } else
                return workgroupViewId;
        } catch (RemoteException | NamingException e) {
            throw new OMSException(e.getMessage(), e);
        }
    }

    /**
     * A message whose notification property is "Email" always gets the fixed email plugin JNDI
     * name, whatever the event names. getAutomator excludes that same name from local lookup.
     */
    private void setPluginJNDIName(Event event, Message message) throws JMSException, OMSException {
        if ("Email".equals(message.getStringProperty("NOTIFICATION_PROPERTY"))) {
            setPluginJNDIName("mslv/oms/oms1/internal/ejb/EmailPlugin");
        } else {
            setPluginJNDIName(event.getPluginJndiName());
        }
    }
    
    /**
     * Keeps the plugin name equal to the JNDI name, so the null reset in createAutomationContext
     * clears both.
     */
    @Override
    protected void setPluginJNDIName(String pluginJNDIName) {
        super.setPluginJNDIName(pluginJNDIName);
        setPluginName(pluginJNDIName);
    }

    /**
     * Expects a TaskContext built by createAutomationContext for the current message. It enters
     * the solution context for that cartridge with the current context class loader, which
     * processMessage has set to the model class loader. An OrderContextImpl is given this bean's
     * controller before the task is failed with a reason built from the order ID and the original
     * message ID. The solution context is exited in finally.
     */
    protected void failTask(String messageId) throws Exception {
        TaskContext context = (TaskContext)this.getAutomationContext();
        SolutionContext sctx = null;
        try {
            sctx =  SolutionContext.enterSolutionContext(context.getCartridgeId(), Thread.currentThread().getContextClassLoader());
            if (context instanceof OrderContextImpl) {
                ((OrderContextImpl)context).setController(getController());
            }
            context.failTask(getFailReason(context.getOrderId(), messageId));
        } finally {
            SolutionContext.exitSolutionContext(sctx);
        }
     }

}
