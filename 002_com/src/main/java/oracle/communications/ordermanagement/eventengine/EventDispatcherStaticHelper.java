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
import com.brivanex.oms.eventengine.RegisterEventProxy;
import com.brivanex.oms.eventengine.TaskBasedNotification;
import com.brivanex.oms.eventengine.TaskEvent;
import com.brivanex.oms.eventengine.TaskNotification;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.transition.JMSEventSQLData;
import com.brivanex.oms.logging.OMSCatalogLogger;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.model.workgroup.Task;

import java.util.Collection;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

import oracle.communications.ordermanagement.model.notification.NotificationDefinition;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.notification.impl.JMSDataChangeEventData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class provides static helper methods to register and remove events
 * and to fill JMS messages with event data.
 */
public class EventDispatcherStaticHelper {

	private static final Log LOG = LogFactory
			.getLog(EventDispatcherStaticHelper.class);
	private static final String CANNOT_FIND_NOTIFICATION = "Can not find NotificationDefinition for: ";
	final static String CANNOT_FIND_TASK = "Can not find Task for [taskId,taskType]: ";

	private static final char DATA_CHANGE_EVENT_TYPE = 'N';
	private static final char THREAD_EVENT_TYPE = 'R';
	private static final char TASK_EVENT_TYPE = 'T';
	private static final char ORDER_EVENT_TYPE = 'O';
	private static final char SYSTEM_EVENT_TYPE = 'S';

	/** special message type properties for event types */
	private static final String ORACLE_OSM_MSG_TYPE_AUTOMATION = "OSM_AUTOMATION";

	private static final long NO_HIST_ID = -1;

	/**
	 * Only the presence of the property counts; any value, including an empty one, marks the
	 * message internal.
	 */
	public static boolean isInternalMessage(final Message message)
			throws JMSException {
		if (message.propertyExists(EventDispatcher.ORACLE_OSM_INTERNAL_MSG_TYPE)) {
			return true;
		}
		return false;
	}

	/**
	 * Object messages count only when they carry an Event; text messages count unless tagged
	 * internal; all other message types are never automation events.
	 */
	public static boolean isAutomationEvent(final Message message)
			throws JMSException {
		if (message instanceof ObjectMessage) {
			return ((ObjectMessage) message).getObject() instanceof Event;
		} else if (message instanceof TextMessage
				&& !isInternalMessage(message)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Helper method to set up an order milestone notification message.
	 * 
	 * @param eventData
	 *            The data defining the Event
	 * @param message
	 *            The message to be filled w/ the event data.
	 * @return The object message filled w/ the event data.
	 * @throws OMSException
	 *             Thrown if the notification definition cannot be found or
	 *             eventData contains an invalid EventDefID.
	 * @throws JMSException
	 *             Thrown if an error occurs setting the message object
	 */
	public static ObjectMessage setUpTransitionalNotificationMessage(
			final JMSEventSQLData eventData, final ObjectMessage message,
			final short orderPriority) throws OMSException, JMSException {

		// Mnemonic built below has the form "om:on-<source>-<type>-<event>", e.g.
		// "om:on-SRC-TYPE-" followed by the creation event mnemonic.
		final NotificationDefinition notifDef = MetaDataManager.getMetaData()
				.getNotificationDefinition(eventData.getNotificationID());
		if (notifDef == null) {
			throw new OMSException(CANNOT_FIND_NOTIFICATION
					+ eventData.getNotificationID());
		} else {
			final long viewID = notifDef.getWorkgroupViewID();
			final OrderTypeNSource typeNSource = MetaDataManager.getMetaData()
					.getOrderTypeNSourceForEventDef(eventData.getEventDefID());
			if (typeNSource == null) {
				throw new OMSException("Invalid eventDefId["
						+ eventData.getEventDefID() + "]");
			} else {
				final StringBuilder notificationMnemonic = new StringBuilder(
						EventDispatcher.ORDER_NOTIFICATION_MARK
								+ "-"
								+ typeNSource.getOrderSource().getMnemonic()
								+ "-"
								+ typeNSource.getOrderType().getMnemonic()
								+ "-");

				OrderNotification.OrderMilestoneEventType orderEventType = null;
				// Event codes outside these five leave orderEventType null and the mnemonic ending
				// in "-"; setUpMessage only routes these five codes here.
				switch (eventData.getEventTypeAsChar()) {
				case EventDispatcher.ORDER_CREATION_EVENT_TYPE:
					notificationMnemonic
							.append(OrderNotification.OrderMilestoneEventType.CREATE
									.valueAsMenmonic());
					orderEventType = OrderNotification.OrderMilestoneEventType
							.valueOf(eventData.getEventTypeAsChar());
					break;
				case EventDispatcher.ORDER_DELETION_EVENT_TYPE:
					notificationMnemonic
							.append(OrderNotification.OrderMilestoneEventType.DELETE
									.valueAsMenmonic());
					orderEventType = OrderNotification.OrderMilestoneEventType
							.valueOf(eventData.getEventTypeAsChar());
					break;
				case EventDispatcher.ORDER_STATE_CHANGE_EVENT_TYPE:
					notificationMnemonic
							.append(OrderNotification.OrderMilestoneEventType.STATE_CHANGE
									.valueAsMenmonic());
					orderEventType = OrderNotification.OrderMilestoneEventType
							.valueOf(eventData.getEventTypeAsChar());
					break;
				case EventDispatcher.ORDER_COMPLETION_EVENT_TYPE:
					notificationMnemonic
							.append(OrderNotification.OrderMilestoneEventType.COMPLETION
									.valueAsMenmonic());
					orderEventType = OrderNotification.OrderMilestoneEventType
							.valueOf(eventData.getEventTypeAsChar());
					break;
				case EventDispatcher.EXCEPTION_EVENT_TYPE:
					notificationMnemonic
							.append(OrderNotification.OrderMilestoneEventType.EXCEPTION
									.valueAsMenmonic());
					orderEventType = OrderNotification.OrderMilestoneEventType
							.valueOf(eventData.getEventTypeAsChar());
					break;
				}

				final long notificationId = eventData.getNotificationID();
				final String user = "";
				if (LOG.isDebugEnabled()) {
					LOG.debug("ViewID used is: [" + viewID
							+ "] for Notification ID [" + notificationId + "]");
				}
				final String mnemonic = notificationMnemonic.toString();
				final OrderNotification orderNotification = new OrderNotification(
						EventDispatcher.NOTIFICATION, mnemonic, "",
						eventData.getOrderID(), viewID, notificationId,
						eventData.getNotificationHistID(),
						typeNSource.getCartridgeId(), orderEventType);
				message.setObject(orderNotification);
				message.setStringProperty(EventDispatcher.ENTITY_NAME_PROPERTY,
						EventDispatcher.NOTIFICATION);
				// order milestone events get priority unadjusted by the
				// priority offset.
				setMessagePriority(message, eventData.getOrderID(),
						orderPriority);
				return message;
			}
		}
	}

	/**
	 * Helper method to set up event based task notification event message
	 * 
	 * @param eventData
	 * @param message
	 * @return The object message filled w/ the event data.
	 * @throws OMSException
	 *             Thrown if eventData contains an invalid TaskID, invalid
	 *             NotificationID, the NotificationID could not find a task, or
	 *             the orderHistoryId is invalid Task for NotificationID could
	 *             not be found
	 * @throws JMSException
	 *             Thrown if an error occurs setting the message object
	 */
	private static ObjectMessage setUpTaskBasedNotificationEventMessage(
			final JMSEventSQLData eventData, final ObjectMessage message,
			final short orderPriority) throws OMSException, JMSException {
		final long notificationId = eventData.getNotificationID();
		final long cartridgeId = eventData.getCartridgeID();
		final String user = "";

		final Task task = getTaskForNotification(eventData);
		// Task-based notifications carry no workgroup view, so -1 is passed.
		final long viewID = -1;
		final String taskMnemonic = task.getMnemonic();
		final NotificationDefinition notifDef = MetaDataManager.getMetaData()
				.getNotificationDefinition(notificationId);
		if (notifDef == null) {
			throw new OMSException(CANNOT_FIND_NOTIFICATION + notificationId);
		}
		final String notificationMnemonic = notifDef.getMnemonic();

		final TaskBasedNotification taskNotification = new TaskBasedNotification(
				EventDispatcher.NOTIFICATION, notificationMnemonic, "",
				eventData.getOrderID(), viewID, notificationId,
				eventData.getNotificationHistID(), eventData.getOrderHistID(),
				taskMnemonic, cartridgeId);
		message.setObject(taskNotification);
		message.setStringProperty(EventDispatcher.ENTITY_NAME_PROPERTY,
				EventDispatcher.NOTIFICATION);

		setMessagePriority(message, task, eventData.getOrderID(), orderPriority);
		return message;
	}

	/**
	 * Helper method to set the JMS message priority. Calculates the message
	 * priority taking into account a priority offset (if specified) from the
	 * associated task or notification definition.
	 * 
	 * @param message
	 *            message to set priority on
	 * @param priorityOffset
	 *            priority modifier to apply to message priority
	 * @param orderPriority
	 *            the current order priority
	 * @param orderId
	 *            the associated order id.
	 * @throws JMSException
	 * @throws OMSException
	 */
	private static void setMessagePriority(final ObjectMessage message,
			final short orderPriority, final short priorityOffset,
			final long orderId) throws JMSException, OMSException {
		// With no offset the order priority is set directly without a range check; only an offset
		// triggers the order lookup and clamping to the order type's range.
		if (priorityOffset != 0) {
			final OrderTypeNSource typeNSource = OrderViewAndData
					.getOrderTypeNSource(orderId);
			// Argument order differs from this method's signature (offset before priority); the
			// four-argument overload expects it this way.
			setMessagePriority(message, priorityOffset, orderPriority,
					typeNSource);
		} else {
			message.setJMSPriority(orderPriority);
		}
	}

	/**
	 * Helper method to set the JMS priority for given task.
	 * 
	 * @param message
	 *            message to set priority on
	 * @param task
	 *            task
	 * @param orderId
	 *            the associated order id
	 * @param orderPriority
	 *            current order priority
	 * @throws JMSException
	 * @throws OMSException
	 */
	static void setMessagePriority(final ObjectMessage message,
			final Task task, final long orderId, final short orderPriority)
			throws JMSException, OMSException {
		setMessagePriority(message, orderPriority, task.getPriorityOffset(),
				orderId);
	}

	/**
	 * Helper method to set the JMS priority without a priority offset.
	 * 
	 * @param message
	 *            message to set priority on
	 * @param orderId
	 *            the associated order id
	 * @param orderPriority
	 *            current order priority
	 * @throws JMSException
	 * @throws OMSException
	 */
	private static void setMessagePriority(final ObjectMessage message,
			final long orderId, final short orderPriority)
			throws JMSException, OMSException {
		setMessagePriority(message, orderPriority, (short) 0, orderId);
	}

	private static void setMessagePriority(final ObjectMessage message,
			final short priorityOffSet, final short orderPriority,
			final OrderTypeNSource typeNSource) throws JMSException {
		// Sum is computed in short arithmetic, e.g. priority 4 with offset 3 gives 7, then
		// checkPriorityInRange adjusts it to the order type's allowed range.
		final short priority = typeNSource
				.checkPriorityInRange((short) (orderPriority + priorityOffSet));
		message.setJMSPriority(priority);
	}

	/**
	 * Helper method to set up event based NOT task based notification event
	 * message
	 * 
	 * @param eventData
	 * @param message
	 * @return The object message filled w/ the event data.
	 * @throws OMSException
	 *             Thrown if eventData contains an invalid notificationId.
	 * @throws JMSException
	 *             Thrown if an error occurs setting the message object
	 */
	private static ObjectMessage setUpOrderOrSystemBasedNotificationMessage(
			final JMSEventSQLData eventData, final ObjectMessage message,
			final short orderPriority) throws OMSException, JMSException {

		final long notificationId = eventData.getNotificationID();

		final String user = "";

		final NotificationDefinition notifDef = MetaDataManager.getMetaData()
				.getNotificationDefinition(notificationId);
		if (notifDef == null) {
			throw new OMSException(CANNOT_FIND_NOTIFICATION + notificationId);
		}
		final String notificationMnemonic = notifDef.getMnemonic();
		final long orderId = eventData.getOrderID();

		final long cartridgeId = eventData.getCartridgeID();
		Notification notification = null;
		final boolean notificationDisabled = false;
		final long viewID = notifDef.getWorkgroupViewID();
		if (LOG.isDebugEnabled()) {
			LOG.debug("ViewID used is: [" + viewID + "] for Notification ID ["
					+ notificationId + "]");
		}
		// A positive order id means the notification belongs to an order and gets the order
		// priority; otherwise a system notification is built and the message keeps its existing
		// priority.
		if (orderId > 0) {
			notification = new OrderNotification(
					EventDispatcher.NOTIFICATION, notificationMnemonic,
					"", orderId, viewID, notificationId,
					eventData.getNotificationHistID(), cartridgeId);
			setMessagePriority(message, eventData.getOrderID(), orderPriority);
		} else {
			notification = new Notification(EventDispatcher.NOTIFICATION,
					notificationMnemonic, notificationId, "", cartridgeId);
		}

		message.setObject(notification);
		message.setStringProperty(EventDispatcher.ENTITY_NAME_PROPERTY,
				EventDispatcher.NOTIFICATION);
		return message;
	}

	/**
	 * Helper method to set up event based task notification event message
	 * 
	 * @param eventData
	 * @param message
	 * @return The object message filled w/ the event data.
	 * @throws OMSException
	 *             Thrown if eventData contains an invalid TaskID, invalid
	 *             NotificationID, the NotificationID could not find a task, or
	 *             the orderHistoryId is invalid TaskNotificationEntity could
	 *             not be set up from eventData for certain reasons Task for
	 *             NotificationID could not be found
	 * @throws JMSException
	 *             Thrown if an error occurs setting the message object
	 */
	private static ObjectMessage setUpTaskNotificationMessage(
			final JMSEventSQLData eventData, final ObjectMessage message,
			final short orderPriority) throws OMSException, JMSException {
		final long notificationId = eventData.getNotificationID();
		final long cartridgeId = eventData.getCartridgeID();
		final String user = "";

		final Task task = getTaskForNotification(eventData);
		final long viewID = -1;
		final String taskMnemonic = task.getMnemonic();
		final NotificationDefinition tmpnd = MetaDataManager.getMetaData()
				.getNotificationDefinition(notificationId);
		if (tmpnd == null) {
			throw new OMSException(CANNOT_FIND_NOTIFICATION + notificationId);
		}
		final String notificationMnemonic = tmpnd.getMnemonic();

		final TaskNotification taskNotification = new TaskNotification(
				EventDispatcher.NOTIFICATION, notificationMnemonic, "",
				eventData.getOrderID(), viewID, notificationId,
				eventData.getNotificationHistID(), eventData.getOrderHistID(),
				taskMnemonic, cartridgeId);
		message.setObject(taskNotification);
		message.setStringProperty(EventDispatcher.ENTITY_NAME_PROPERTY,
				EventDispatcher.NOTIFICATION);
		setMessagePriority(message, task, eventData.getOrderID(), orderPriority);
		return message;
	}

	/**
	 * Helper method to set up task event based message depending on the
	 * notification definition' mnemonic.
	 * 
	 * @param eventData
	 *            object containing JMS event data
	 * @param message
	 *            JMS message to be given event data
	 * @return filled object message for event
	 * @throws OMSException
	 *             Thrown if eventData contains an invalid TaskID, invalid
	 *             NotificationID, the NotificationID could not find a task, or
	 *             the orderHistoryId is invalid TaskNotificationEntity could
	 *             not be set up from eventData for certain reasons Task for
	 *             NotificationID could not be found AND requirements for an
	 *             DBOperation object could not be met for certain notification
	 *             types
	 * @throws JMSException
	 *             Thrown if an error occurs setting the message object
	 */
	private static ObjectMessage setUpTaskEventMessage(
			final JMSEventSQLData eventData, final ObjectMessage message,
			final short orderPriority) throws OMSException, JMSException {
		ObjectMessage retMsg = message;
		final long notificationId = eventData.getNotificationID();
		final long cartridgeId = eventData.getCartridgeID();
		final Task task = getTaskForNotification(eventData);
		final NotificationDefinition notifDef = MetaDataManager.getMetaData()
				.getNotificationDefinition(notificationId);
		if (notifDef == null) {
			throw new OMSException(CANNOT_FIND_NOTIFICATION + notificationId);
		}
		final String notificationMnemonic = notifDef.getMnemonic();
		// The task notification mark may appear anywhere in the mnemonic; when it does, the whole
		// message is built as a task notification and the task event branch is skipped.
		if (notificationMnemonic
				.indexOf(EventDispatcher.TASK_NOTIFICATION_MARK) >= 0) {
			retMsg = setUpTaskNotificationMessage(eventData, message,
					orderPriority);
		} else {

			TaskEvent taskEvent;
			// Create-order task events use CreateOrderEvent so the event data travels with the
			// event; all other task events use a plain TaskEvent.
			if (eventData.getEventTypeAsChar() == EventDispatcher.CREATE_ORDER_TASK_EVENT_TYPE) {
				taskEvent = new CreateOrderEvent(EventDispatcher.TASK,
						task.getMnemonic(), "", eventData.getOrderID(),
						eventData.getOrderHistID(),
						eventData.getExecutionMode(), cartridgeId, eventData);

			} else {
				taskEvent = new TaskEvent(EventDispatcher.TASK,
						task.getMnemonic(), "", eventData.getOrderID(),
						eventData.getOrderHistID(),
						eventData.getExecutionMode(), cartridgeId, eventData);
			}
			retMsg.setObject(taskEvent);
			retMsg.setStringProperty(EventDispatcher.ENTITY_NAME_PROPERTY,
					EventDispatcher.TASK);
			setMessagePriority(message, task, eventData.getOrderID(),
					orderPriority);
		}
		return retMsg;
	}

	private static ObjectMessage setUpOrderDataChangeNotificationMessage(
			final JMSEventSQLData eventData, final ObjectMessage message,
			final short orderPriority) throws OMSException, JMSException {
		// Only JMSDataChangeEventData carries the XML payload; any other type reaching here is
		// rejected.
		if (eventData instanceof JMSDataChangeEventData) {
			final String xmlData = ((JMSDataChangeEventData) eventData)
					.getXmlData();
			final long notificationId = eventData.getNotificationID();
			final NotificationDefinition notifDef = MetaDataManager.getMetaData()
					.getNotificationDefinition(notificationId);
			if (notifDef == null) {
				throw new OMSException(
						CANNOT_FIND_NOTIFICATION + notificationId);
			}
			final String notificationMnemonic = notifDef.getMnemonic();
			final long orderId = eventData.getOrderID();
			final long orderHistId = eventData.getOrderHistID();
			final long cartridgeId = eventData.getCartridgeID();
			final String user = "";
			final long orderViewSeqId = notifDef.getWorkgroupViewID();
			final Notification notification = new OrderDataChangeNotification(
					EventDispatcher.NOTIFICATION, notificationMnemonic, "",
					orderId, orderHistId, notificationId,
					eventData.getNotificationHistID(), cartridgeId,
					orderViewSeqId, xmlData);

			setMessagePriority(message, eventData.getOrderID(), orderPriority);
			message.setObject(notification);
			message.setStringProperty(EventDispatcher.ENTITY_NAME_PROPERTY,
					EventDispatcher.NOTIFICATION);
			return message;
		}
		assert false;
		throw new OMSException("Event data is an invalid type.");
	}

	/**
	 * @see EventDispatcher#registerTaskEvent
	 */
	static void registerTaskEvent(final String stateMnemonic,
			final String taskMnemonic,
			final Collection<TaskExecutionMode.Type> executionModes,
			final String notificationMnemonic, final long cartridgeId)
					throws OMSException {
		// The proxy is closed in the finally block whether execute succeeds or fails.
		final RegisterEventProxy registerEventProxy = new RegisterEventProxy();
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
		} catch (final ProxyException e) {
			// Only the message of the ProxyException is kept in the OMSException.
			throw new OMSException(e.getMessage());
		} finally {
			proxyCleanUp(registerEventProxy);
		}
	}

	/**
	 * Remove a specific event that is not applicable anymore. If the event is
	 * still processed it might generate an exception.
	 * 
	 * @param orderId
	 * @param orderHistId
	 * @param eventID
	 * @throws ProxyException
	 */
	static void removeJMSEvent(final long orderId, final long orderHistId,
			final long eventID) throws ProxyException {
		final DeleteJMSEventProxy proxy = new DeleteJMSEventProxy();
		try {
			proxy.setOrderId(orderId);
			proxy.setOrderHistId(orderHistId);
			proxy.setEventId(eventID);
			proxy.execute();
		} catch (final ProxyException proxyEx) {
			// Logged with the event id before rethrowing, so the caller still sees the original
			// exception.
			OMSCatalogLogger.logEventEngineRemoveEvent(eventID);
			throw proxyEx;
		} finally {
			AbstractProxy.closeQuietly(proxy);
		}
	}

	/**
	 * Closes the given proxy quietly.
	 * 
	 * @param proxy
	 */
	static void proxyCleanUp(final StoredProcedureProxy proxy) {
		AbstractProxy.closeQuietly(proxy);
	}

	/**
	 * Set up the contents of a message, taking into account the event data and
	 * how the message has been initialized up to now. To start this method, the
	 * message has only had the Properties set, but this method fills the
	 * object's contents.
	 * 
	 * @param eventData
	 * @param message
	 * @return the filled JMS message object
	 * @throws OMSException
	 *             if the event type is unknown or the event data is invalid
	 */
	@SuppressWarnings("null")
	static ObjectMessage setUpMessage(final JMSEventSQLData eventData,
			final ObjectMessage message, final short orderPriority)
					throws OMSException, JMSException {
		// The message passed in already has its properties set; this method fills its object body,
		// sets priority, and tags it as internal automation.
		ObjectMessage retMsg = message;

		final char eventType = eventData.getEventTypeAsChar();

		switch (eventType) {
		case EventDispatcher.ORDER_CREATION_EVENT_TYPE:
		case EventDispatcher.ORDER_DELETION_EVENT_TYPE:
		case EventDispatcher.ORDER_STATE_CHANGE_EVENT_TYPE:
		case EventDispatcher.ORDER_COMPLETION_EVENT_TYPE:
		case EventDispatcher.EXCEPTION_EVENT_TYPE:
			retMsg = setUpTransitionalNotificationMessage(eventData, message,
					orderPriority);
			break;
		case DATA_CHANGE_EVENT_TYPE:
			retMsg = setUpOrderDataChangeNotificationMessage(eventData,
					message, orderPriority);
			break;
		case TASK_EVENT_TYPE:
		case EventDispatcher.CREATE_ORDER_TASK_EVENT_TYPE:
			retMsg = setUpTaskEventMessage(eventData, message, orderPriority);
			break;

		case ORDER_EVENT_TYPE:
		case SYSTEM_EVENT_TYPE:
			retMsg = setUpOrderOrSystemBasedNotificationMessage(eventData,
					message, orderPriority);
			break;
		// A thread event without an order history id is handled as an order or system
		// notification; with one it is a task-based notification.
		case THREAD_EVENT_TYPE:
			if (eventData.getOrderHistID() == NO_HIST_ID) {
				retMsg = setUpOrderOrSystemBasedNotificationMessage(eventData,
						message, orderPriority);
			} else {
				retMsg = setUpTaskBasedNotificationEventMessage(eventData,
						message, orderPriority);
				break;
			}

			break;

		// Unknown codes throw before the message is tagged, so it never gets the internal
		// automation marker.
		default:
			throw new OMSException("Unknown event type = " + eventType);
		}
		// Tag the message as an internal automation message
		if (retMsg != null) {
			retMsg.setStringProperty(
					EventDispatcher.ORACLE_OSM_INTERNAL_MSG_TYPE,
					ORACLE_OSM_MSG_TYPE_AUTOMATION);
		}

		return retMsg;
	}

	/**
	 * Helper method that tries to find a Task for the given NotificationID. If
	 * no Task can be found for that notificationID the Task with the given
	 * TaskID is returned.
	 * 
	 * @param eventData
	 *            The eventData representing the actual notification
	 * @return a Task.
	 * @throws OMSException
	 *             if no Task is associated to the notificationID and the
	 *             TaskID is invalid.
	 */
	private static Task getTaskForNotification(final JMSEventSQLData eventData)
			throws OMSException {
		// Prefers the task linked to the notification and falls back to the event's task id; it
		// throws only when both lookups return null.
		Task task = MetaDataManager.getMetaData()
				.getTaskForNotification(eventData.getNotificationID());
		if (task == null) {
			task = MetaDataManager.getMetaData()
					.getTask(eventData.getTaskId());
			if (task == null) {
				throw new OMSException("Cannot find task for notification id["
						+ eventData.getNotificationID() + "]");
			}
		}
		return task;
	}

}
