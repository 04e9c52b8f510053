/*
 * Turns event rows read as JMSEventSQLData into JMS ObjectMessages for the event engine, and runs
 * the related stored-procedure steps. setUpMessage picks a builder by the event's type char. Each
 * builder looks up the NotificationDefinition in metadata, sets a Notification or TaskEvent as the
 * message object, sets ENTITY_NAME_PROPERTY and, in most cases, the JMS priority. setUpMessage
 * then stamps the internal message type property on the result. Priority is set through a chain of
 * setMessagePriority overloads that add a task's offset and check the sum against the order type's
 * range. Other static helpers classify incoming messages, and register task events or delete JMS
 * events through proxies that are closed after each call.
 */
package oracle.communications.ordermanagement.eventengine;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.AbstractProxy;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.dataaccesslayer.StoredProcedureProxy;
import com.brivanex.oms.eventengine.DeleteJMSEventProxy;
import com.brivanex.oms.eventengine.Event;
import com.brivanex.oms.eventengine.Notification;
import com.brivanex.oms.eventengine.OrderDataChangeNotification;
import com.brivanex.oms.eventengine.OrderNotification;
import com.brivanex.oms.eventengine.OrderNotification.OrderMilestoneEventType;
import com.brivanex.oms.eventengine.RegisterEventProxy;
import com.brivanex.oms.eventengine.TaskBasedNotification;
import com.brivanex.oms.eventengine.TaskEvent;
import com.brivanex.oms.eventengine.TaskNotification;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.logging.OMSCatalogLogger;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.model.workgroup.Task;

import java.util.Collection;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

import oracle.communications.ordermanagement.eventengine.jdbc.JMSEventSQLData;
import oracle.communications.ordermanagement.model.notification.NotificationDefinition;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.monitoring.aspects.core.tasks.EventDispatcherAspect;
import oracle.communications.ordermanagement.notification.impl.JMSDataChangeEventData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EventDispatcherStaticHelper {
    private static final Log LOG = LogFactory.getLog(EventDispatcherStaticHelper.class);

    private static final String CANNOT_FIND_NOTIFICATION = "Can not find NotificationDefinition for: ";

    static final String CANNOT_FIND_TASK = "Can not find Task for [taskId,taskType]: ";

    /**
     * Event type codes, compared against eventData.getEventTypeAsChar() in setUpMessage; the 'R'
     * case there matches the same char as THREAD_EVENT_TYPE.
     */
    private static final char DATA_CHANGE_EVENT_TYPE = 'N';

    private static final char THREAD_EVENT_TYPE = 'R';

    private static final char TASK_EVENT_TYPE = 'T';

    private static final char ORDER_EVENT_TYPE = 'O';

    private static final char SYSTEM_EVENT_TYPE = 'S';

    /**
     * Value of ORACLE_OSM_INTERNAL_MSG_TYPE property in a JMS message which denotes an invocation for automation
     */
    private static final String ORACLE_OSM_MSG_TYPE_AUTOMATION = "OSM_AUTOMATION";

    /**
     * Order history id that routes an 'R' event to the order or system builder instead of the
     * task-based one.
     */
    private static final long NO_HIST_ID = -1;

    public EventDispatcherStaticHelper() {
    }

    /**
     * Is internal message
     * 
     * @param message
     * @return true if message carries the internal message type property
     * @throws JMSException
     */
    public static boolean isInternalMessage(Message message) throws JMSException {
        // Only the presence of the property is tested, not its value; setUpMessage sets it on
        // every message it returns.
        if (message.propertyExists("ORACLE_OSM_INTERNAL_MSG_TYPE")) {
            return true;
        }
        return false;
    }

    /**
     * Is automation event
     * 
     * @param message
     * @return true if message is invocation for automation
     * @throws JMSException
     */
    public static boolean isAutomationEvent(Message message) throws JMSException {
        // An ObjectMessage counts only if its payload is an Event, whatever its properties. A
        // TextMessage counts unless it has the internal type property. Any other message type,
        // such as a BytesMessage, returns false.
        if (message instanceof ObjectMessage) {
            return ((ObjectMessage) message).getObject() instanceof Event;
        } else if (message instanceof TextMessage) {
            // It could be internal messages, like task messages..., not real events.
            if (isInternalMessage(message)) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Attaches a transitional notification to the given message
     */
    public static ObjectMessage setUpTransitionalNotificationMessage(JMSEventSQLData eventData, ObjectMessage message,
                                                                     short orderPriority) throws OMSException, JMSException {

        // A missing definition fails before the order type lookup, so its error names the
        // notification id.
        NotificationDefinition notifDef = MetaDataManager.getMetaData().getNotificationDefinition(
                (eventData.getNotificationID()));
        if (notifDef == null) {
            throw new OMSException(CANNOT_FIND_NOTIFICATION + eventData.getNotificationID());
        }
        long viewID = notifDef.getWorkgroupViewID();

        OrderTypeNSource typeNSource = MetaDataManager.getMetaData().getOrderTypeNSourceForEventDef(
                eventData.getEventDefID());
        if (typeNSource == null) {
            throw new OMSException("Invalid eventDefId[" + eventData.getEventDefID() + "]");
        }

        // The mnemonic takes the form "om:on-<source>-<type>-<milestone>". For example, source
        // "web" and type "new" with a 'C' event give "om:on-web-new-" plus the CREATE mnemonic.
        StringBuilder notificationMnemonic = new StringBuilder();
        notificationMnemonic.append("om:on").append("-");
        notificationMnemonic.append(typeNSource.getOrderSource().getMnemonic()).append("-");
        notificationMnemonic.append(typeNSource.getOrderType().getMnemonic()).append("-");

        OrderNotification.OrderMilestoneEventType orderEventType = null;
        // Only C, M, D, X and H are handled, which are the chars setUpMessage routes here. Any
        // other char would leave the mnemonic ending in "-" and the milestone type null.
        switch (eventData.getEventTypeAsChar()) {
        case 'C':
            notificationMnemonic.append(OrderNotification.OrderMilestoneEventType.CREATE.valueAsMenmonic());
            orderEventType = OrderMilestoneEventType.valueOf(eventData.getEventTypeAsChar());
            break;
        case 'M':
            notificationMnemonic.append(OrderMilestoneEventType.COMPLETION.valueAsMenmonic());
            orderEventType = OrderMilestoneEventType.valueOf(eventData.getEventTypeAsChar());
            break;
        case 'D':
            notificationMnemonic.append(OrderMilestoneEventType.DELETE.valueAsMenmonic());
            orderEventType = OrderMilestoneEventType.valueOf(eventData.getEventTypeAsChar());
            break;
        case 'X':
            notificationMnemonic.append(OrderMilestoneEventType.EXCEPTION.valueAsMenmonic());
            orderEventType = OrderMilestoneEventType.valueOf(eventData.getEventTypeAsChar());
            break;
        case 'H':

            notificationMnemonic.append(OrderMilestoneEventType.STATE_CHANGE.valueAsMenmonic());
            orderEventType = OrderMilestoneEventType.valueOf(eventData.getEventTypeAsChar());
            break;
        }
        long notificationId = eventData.getNotificationID();
        if (LOG.isDebugEnabled()) {
            LOG.debug("ViewID used is: [" + viewID + "] for Notification ID [" + notificationId + "]");
        }
        String mnemonic = notificationMnemonic.toString();
        OrderNotification orderNotification = new OrderNotification("Notification", mnemonic, "",
                eventData.getOrderID(), viewID, notificationId, eventData.getNotificationHistID(), typeNSource
                        .getCartridgeId(), orderEventType);

        message.setObject(orderNotification);
        message.setStringProperty("ENTITY_NAME_PROPERTY", "Notification");

        // This overload passes a zero offset, so the order priority is set as given, with no range
        // check.
        setMessagePriority(message, eventData.getOrderID(), orderPriority);
        return message;
    }

    /**
     * Used for 'R' events that carry an order history id. The task is resolved before the
     * definition, so a missing task is reported first. The view id is passed as -1, and the
     * priority includes the task's offset.
     */
    private static ObjectMessage setUpTaskBasedNotificationEventMessage(JMSEventSQLData eventData, ObjectMessage message,
                                                                        short orderPriority) throws OMSException, JMSException {
        long notificationId = eventData.getNotificationID();
        long cartridgeId = eventData.getCartridgeID();
        Task task = getTaskForNotification(eventData);
        String taskMnemonic = task.getMnemonic();
        NotificationDefinition notifDef = MetaDataManager.getMetaData().getNotificationDefinition(notificationId);
        if (notifDef == null) {
            throw new OMSException(CANNOT_FIND_NOTIFICATION + notificationId);
        }
        String notificationMnemonic = notifDef.getMnemonic();
        TaskBasedNotification taskNotification = new TaskBasedNotification("Notification", notificationMnemonic, "",
                eventData.getOrderID(), -1, notificationId, eventData.getNotificationHistID(), eventData
                        .getOrderHistID(), taskMnemonic, cartridgeId);

        message.setObject(taskNotification);
        message.setStringProperty("ENTITY_NAME_PROPERTY", "Notification");
        setMessagePriority(message, task, eventData.getOrderID(), orderPriority);
        return message;
    }

    /**
     * Applies the priority offset, kept within the order type's range, when one is set.
     */
    private static void setMessagePriority(ObjectMessage message, short orderPriority, short priorityOffset, long orderId)
            throws JMSException, OMSException {
        // With a zero offset, the order type is not fetched and the priority is set unchanged.
        // Otherwise the order's type and source are loaded by order id, and the sum is checked
        // against its range.
        if (priorityOffset != 0) {
            OrderTypeNSource typeNSource = OrderViewAndData.getOrderTypeNSource(orderId);
            // This resolves to the overload taking an OrderTypeNSource, whose parameters come as
            // offset then priority. The overload above takes priority then offset, so the order of
            // arguments must match the chosen signature.
            setMessagePriority(message, priorityOffset, orderPriority, typeNSource);
        } else {
            message.setJMSPriority(orderPriority);
        }
    }

    /**
     * Task-aware entry point; it applies the task's priority offset.
     */
    static void setMessagePriority(ObjectMessage message, Task task, long orderId, short orderPriority)
            throws JMSException, OMSException {
        setMessagePriority(message, orderPriority, task.getPriorityOffset(), orderId);
    }

    private static void setMessagePriority(ObjectMessage message, long orderId, short orderPriority)
            throws JMSException, OMSException {
        setMessagePriority(message, orderPriority, (short) 0, orderId);
    }

    /**
     * The sum is cast to short before checking. For example, priority 4 with offset 2 gives 6,
     * which checkPriorityInRange then validates against the order type.
     */
    private static void setMessagePriority(ObjectMessage message, short priorityOffSet, short orderPriority,
                                           OrderTypeNSource typeNSource) throws JMSException {
        short priority = typeNSource.checkPriorityInRange((short) (orderPriority + priorityOffSet));
        message.setJMSPriority(priority);
    }

    /**
     * Handles 'S' and 'O' events, and 'R' events without a history id.
     */
    private static ObjectMessage setUpOrderOrSystemBasedNotificationMessage(JMSEventSQLData eventData,
                                                                            ObjectMessage message, short orderPriority) throws OMSException, JMSException {
        long notificationId = eventData.getNotificationID();
        NotificationDefinition notifDef = MetaDataManager.getMetaData().getNotificationDefinition(notificationId);
        if (notifDef == null) {
            throw new OMSException(CANNOT_FIND_NOTIFICATION + notificationId);
        }
        String notificationMnemonic = notifDef.getMnemonic();
        long orderId = eventData.getOrderID();
        long cartridgeId = eventData.getCartridgeID();

        Notification notification = null;
        long viewID = notifDef.getWorkgroupViewID();
        if (LOG.isDebugEnabled()) {
            LOG.debug("ViewID used is: [" + viewID + "] for Notification ID [" + notificationId + "]");
        }
        // A positive order id makes an order notification with the order priority. Zero or a
        // negative id makes a system Notification with no view or history id, and leaves the
        // message's JMS priority as it was.
        if (orderId > 0) {
            // Order based notification
            notification = new OrderNotification("Notification", notificationMnemonic, "", orderId, viewID,
                    notificationId, eventData.getNotificationHistID(), cartridgeId);
            setMessagePriority(message, eventData.getOrderID(), orderPriority);
        } else {
            // System based notification
            notification = new Notification("Notification", notificationMnemonic, notificationId, "", cartridgeId);
        }
        message.setObject(notification);

        message.setStringProperty("ENTITY_NAME_PROPERTY", "Notification");
        return message;
    }

    /**
     * Builds a TaskNotification with view id -1 and the task's mnemonic, and sets the priority
     * with the task's offset. It is reached from setUpTaskEventMessage when the definition's
     * mnemonic contains "om:tn".
     */
    private static ObjectMessage setUpTaskNotificationMessage(JMSEventSQLData eventData, ObjectMessage message,
                                                              short orderPriority) throws OMSException, JMSException {
        long notificationId = eventData.getNotificationID();
        long cartridgeId = eventData.getCartridgeID();
        Task task = getTaskForNotification(eventData);
        String taskMnemonic = task.getMnemonic();
        NotificationDefinition tmpnd = MetaDataManager.getMetaData().getNotificationDefinition(notificationId);
        if (tmpnd == null) {
            throw new OMSException(CANNOT_FIND_NOTIFICATION + notificationId);
        }
        String notificationMnemonic = tmpnd.getMnemonic();
        TaskNotification taskNotification = new TaskNotification("Notification", notificationMnemonic, "",
                eventData.getOrderID(), -1, notificationId, eventData.getNotificationHistID(),
                eventData.getOrderHistID(), taskMnemonic, cartridgeId);
        message.setObject(taskNotification);
        message.setStringProperty("ENTITY_NAME_PROPERTY", "Notification");
        setMessagePriority(message, task, eventData.getOrderID(), orderPriority);
        return message;
    }

    /**
     * Handles 'K' and 'T' events. It resolves the task and the definition, then either delegates
     * to setUpTaskNotificationMessage or sets a TaskEvent payload itself.
     */
    private static ObjectMessage setUpTaskEventMessage(JMSEventSQLData eventData, ObjectMessage message,
                                                       short orderPriority) throws OMSException, JMSException {
        long notificationId = eventData.getNotificationID();
        long cartridgeId = eventData.getCartridgeID();
        Task task = getTaskForNotification(eventData);
        NotificationDefinition notifDef = MetaDataManager.getMetaData().getNotificationDefinition((notificationId));
        if (notifDef == null) {
            throw new OMSException(CANNOT_FIND_NOTIFICATION + notificationId);
        }

        String notificationMnemonic = notifDef.getMnemonic();

        ObjectMessage retMsg = message;
        if (notificationMnemonic.indexOf("om:tn") >= 0) {
            retMsg = setUpTaskNotificationMessage(eventData, message, orderPriority);
        } else {
            // Task event types are processed differently.
            // Each task event type has different automator to process it.
            TaskEvent event;
            // A 'K' event becomes a CreateOrderEvent, whose plug-in name is fixed to the create
            // order automator. Every other event becomes a plain TaskEvent.
            if (eventData.getEventTypeAsChar() == 'K') {
                // Create Order event.
                event = new CreateOrderEvent("Task", task.getMnemonic(), "", eventData.getOrderID(), eventData
                        .getOrderHistID(), eventData.getExecutionMode(), cartridgeId, eventData);
            } else {
                event = new TaskEvent("Task", task.getMnemonic(), "", eventData.getOrderID(), eventData.getOrderHistID(),
                        eventData.getExecutionMode(), cartridgeId, eventData);
            }
            retMsg.setObject(event);
            // Task payloads are tagged "Task", unlike the "Notification" tag set by the other
            // builders.
            retMsg.setStringProperty("ENTITY_NAME_PROPERTY", "Task");
            setMessagePriority(message, task, eventData.getOrderID(), orderPriority);
        }

        ObjectMessage aspectMessage = retMsg;
        // Hands the event data, the incoming message, the priority and the returned message to
        // EventDispatcherAspect's after-returning advice. It runs on both branches, just before
        // returning.
        EventDispatcherAspect.aspectOf().ajc$afterReturning$oracle_communications_ordermanagement_monitoring_aspects_core_tasks_EventDispatcherAspect$1$3ad3c45a(eventData, message, orderPriority, aspectMessage);

        return retMsg;

    }

    private static ObjectMessage setUpOrderDataChangeNotificationMessage(JMSEventSQLData eventData,
                                                                         ObjectMessage message, short orderPriority) throws OMSException, JMSException {
        String xmlData;
        // Only JMSDataChangeEventData carries the XML payload. With assertions enabled, any other
        // type fails on the assert; otherwise an OMSException is thrown.
        if (eventData instanceof JMSDataChangeEventData) {
            xmlData = ((JMSDataChangeEventData) eventData).getXmlData();
        } else {
            assert false;
            throw new OMSException("Event data is an invalid type.");
        }
        long notificationId = eventData.getNotificationID();
        NotificationDefinition notifDef = MetaDataManager.getMetaData().getNotificationDefinition(notificationId);
        if (notifDef == null) {
            throw new OMSException(CANNOT_FIND_NOTIFICATION + notificationId);
        }
        String notificationMnemonic = notifDef.getMnemonic();
        long orderId = eventData.getOrderID();
        long orderHistId = eventData.getOrderHistID();
        long cartridgeId = eventData.getCartridgeID();
        // The definition's workgroup view id is passed as the order view sequence id, and the
        // order history id is also carried in the notification.
        long orderViewSeqId = notifDef.getWorkgroupViewID();
        Notification notification = new OrderDataChangeNotification("Notification", notificationMnemonic, "", orderId,
                orderHistId, notificationId, eventData.getNotificationHistID(), cartridgeId, orderViewSeqId, xmlData);
        setMessagePriority(message, eventData.getOrderID(), orderPriority);
        message.setObject(notification);
        message.setStringProperty("ENTITY_NAME_PROPERTY", "Notification");
        return message;
    }

    /**
     * Copies the arguments onto a RegisterEventProxy and executes it. A ProxyException is rethrown
     * as an OMSException carrying the proxy's message, and the proxy is closed in every case.
     */
    static void registerTaskEvent(String stateMnemonic, String taskMnemonic,
                                  Collection<TaskExecutionMode.Type> executionModes, String notificationMnemonic, long cartridgeId) throws OMSException {

        RegisterEventProxy registerEventProxy = new RegisterEventProxy();
        if (LOG.isDebugEnabled()) {
            LOG.debug("TaskExecutionModes=" + executionModes);
        }

        try {
            registerEventProxy.setTaskMnemonic(taskMnemonic);
            registerEventProxy.setStateMnemonic(stateMnemonic);
            registerEventProxy.setNotificationName(notificationMnemonic);
            registerEventProxy.setCartridgeId(cartridgeId);
            registerEventProxy.setExecutionModes(executionModes);
            registerEventProxy.execute();
        } catch (ProxyException e) {
            throw new OMSException(e.getMessage());
        } finally {
            proxyCleanUp(registerEventProxy);
        }
    }

    /**
     * Deletes the stored JMS event identified by order, history and event id. On failure, the
     * event id is logged through the catalog logger and the same exception is rethrown; the proxy
     * is closed quietly either way.
     */
    static void removeJMSEvent(long orderId, long orderHistId, long eventID) throws ProxyException {
        DeleteJMSEventProxy proxy = new DeleteJMSEventProxy();
        try {
            proxy.setOrderId(orderId);
            proxy.setOrderHistId(orderHistId);
            proxy.setEventId(eventID);
            proxy.execute();
        } catch (ProxyException proxyEx) {
            OMSCatalogLogger.logEventEngineRemoveEvent(eventID);
            throw proxyEx;
        } finally {
            AbstractProxy.closeQuietly(proxy);
        }
    }

    static void proxyCleanUp(StoredProcedureProxy proxy) {
        AbstractProxy.closeQuietly(proxy);
    }

    /**
     * Central dispatch: the event type char selects the builder. Each builder fills and returns
     * the same message instance, except that setUpTaskEventMessage may return the one from
     * setUpTaskNotificationMessage. An unknown char throws an OMSException before any property is
     * stamped.
     */
    static ObjectMessage setUpMessage(JMSEventSQLData eventData, ObjectMessage message,
                                      short orderPriority) throws OMSException, JMSException {
        ObjectMessage retMsg = message;
        char eventType = eventData.getEventTypeAsChar();
        switch (eventType) {
        case 'M':
        case 'C':
        case 'D':
        case 'H':
        case 'X':
            retMsg = setUpTransitionalNotificationMessage(eventData, message, orderPriority);
            break;
        case 'K':
        case TASK_EVENT_TYPE:
            retMsg = setUpTaskEventMessage(eventData, message, orderPriority);
            break;
        case SYSTEM_EVENT_TYPE:
        case ORDER_EVENT_TYPE:
            retMsg = setUpOrderOrSystemBasedNotificationMessage(eventData, message, orderPriority);
            break;
        case DATA_CHANGE_EVENT_TYPE:
            retMsg = setUpOrderDataChangeNotificationMessage(eventData, message, orderPriority);
            break;
        // For 'R', a history id of NO_HIST_ID (-1) means no task is involved; any other value uses
        // the task-based builder.
        case 'R':
            if (eventData.getOrderHistID() == NO_HIST_ID) {
                retMsg = setUpOrderOrSystemBasedNotificationMessage(eventData, message, orderPriority);
            } else {
                retMsg = setUpTaskBasedNotificationEventMessage(eventData, message, orderPriority);
            }
            break;
        default:
            throw new OMSException("Unknown event type = " + eventType);
        }

        if (retMsg != null) {
            // This property is what isInternalMessage detects, and every built message is marked
            // as an automation invocation.
            retMsg.setStringProperty("ORACLE_OSM_INTERNAL_MSG_TYPE", ORACLE_OSM_MSG_TYPE_AUTOMATION);
        }
        return retMsg;
    }

    /**
     * Reads from metadata the task associated with the notification. Otherwise, uses the event task internal ID.
     */

    private static Task getTaskForNotification(JMSEventSQLData eventData) throws OMSException {

        // The task mapped to the notification in metadata wins. The event's own task id is used
        // only when no mapping exists, and if both lookups fail an OMSException is thrown.
        Task task = MetaDataManager.getMetaData().getTaskForNotification(eventData.getNotificationID());
        if (task == null) {
            task = MetaDataManager.getMetaData().getTask(eventData.getTaskId());
            if (task == null) {
                throw new OMSException("Cannot find task for notification id[" + eventData.getNotificationID() + "]");
            }
        }
        return task;
    }

}
