package oracle.communications.ordermanagement.eventengine;

import com.brivanex.oms.OMSException;

import java.util.Collection;

import oracle.communications.ordermanagement.model.order.TaskExecutionMode;

/**
 * 
 * The main interface to be used with the EventDispatcher, which maintains the
 * registration of notifications and handles errors for OMS generated
 * notifications.
 * 
 * 
 */
public interface EventDispatcher {
	/**
	 * These event type codes are compared against the char from the event data in
	 * EventDispatcherStaticHelper.setUpMessage, so each must stay distinct from the other codes
	 * there ('N', 'R', 'T', 'O', 'S').
	 */
	public static final char ORDER_COMPLETION_EVENT_TYPE = 'M';
	public static final char EXCEPTION_EVENT_TYPE = 'X';
	public static final char ORDER_CREATION_EVENT_TYPE = 'C';
	public static final char ORDER_DELETION_EVENT_TYPE = 'D';
	public static final char ORDER_STATE_CHANGE_EVENT_TYPE = 'H';
	/**
	 * This code goes through the task event path, not the order milestone path, and produces a
	 * CreateOrderEvent.
	 */
	public static final char CREATE_ORDER_TASK_EVENT_TYPE = 'K';

	/* message type information for internal messages */
	public static final String ORACLE_OSM_INTERNAL_MSG_TYPE = "ORACLE_OSM_INTERNAL_MSG_TYPE";

	public static final String TASK = "Task";
	public static final String NOTIFICATION = "Notification";
	public static final String EMAIL = "Email";
	/**
	 * Property set on each outgoing message to TASK or NOTIFICATION, naming the kind of object it
	 * carries.
	 */
	public static final String ENTITY_NAME_PROPERTY = "ENTITY_NAME_PROPERTY";
	public static final String NOTIFICATION_PROPERTY = "NOTIFICATION_PROPERTY";

	public static final String MNEMONIC_PROPERTY = "MNEMONIC_PROPERTY";
	public static final String EVENT_TO_STRING = "EVENT_TO_STRING";
	public final static String SYSTEM_INTERACTION_NOTIFICATION = "SystemInteraction";
	/**
	 * A notification mnemonic containing TASK_NOTIFICATION_MARK anywhere is built as a task
	 * notification rather than a task event; the order mark prefixes generated milestone
	 * mnemonics.
	 */
	public static final String ORDER_NOTIFICATION_MARK = "om:on";
	public static final String TASK_NOTIFICATION_MARK = "om:tn";

	/**
	 * Register a Notification that should fire when a specified task is entered
	 * and executed in the specified way.
	 * 
	 * @param cartridgeId
	 *            The cartridge this notification is for.
	 * @throws OMSException
	 */
	public void registerTaskEvent(String stateMnemonic,
			Collection<TaskExecutionMode.Type> executionModes, String taskMnemonic,
			String notificationMnemonic, String cartridgeId)
			throws OMSException;

	/**
	 * Registers a task notification for the given task state.
	 * 
	 * @param tasktype
	 * @param stateName
	 * @param notificationName
	 * @param ordertype
	 * @param ordersource
	 * @param modes
	 * @throws OMSException
	 */
	public void registerTaskNotificationEvent(String tasktype,
			String stateName, String notificationName, String ordertype,
			String ordersource, Collection<TaskExecutionMode.Type> modes) throws OMSException;

	/**
	 * Register a standard OMS error notification that will be fired based on
	 * the information passed to this method.
	 * 
	 * @param ordertype
	 * @param ordersouce
	 * @param errorType
	 * @param mnemonic
	 * @throws OMSException
	 */
	public void registerSystemNotificationEvent(String ordertype,
			String ordersouce, String errorType, String mnemonic)
			throws OMSException;

	/**
	 * Register an Order-based notification that will fire when a state change
	 * occurs on an order, the order is created, or an order is canceled.
	 * 
	 * @param orderType
	 * @param orderSource
	 * @param expression
	 * @param eventType
	 * @param mnemonic
	 * @param cartridgeId
	 *            The cartridge this notification is for.
	 * @param viewMnemonic
	 *            Mnemonic of the workgroup that will define the data for the
	 *            email.
	 * @throws OMSException
	 */
	public void registerOrderNotificationEvent(String orderType,
			String orderSource, String expression, String eventType,
			String mnemonic, String cartridgeId, String viewMnemonic)
			throws OMSException;

	/**
	 * Refreshes the registered notification cache after registration changes.
	 */
	public void refreshCache();

	public void unregisterTaskNotificationEvent(String orderType,
			String orderSource, String taskType, String stateName);

	public void unregisterTaskEvent(String orderType, String orderSource,
			String taskType, String notificationName) throws OMSException;

	public void unregisterSystemNotificationEvent(String ordertype,
			String ordersource, String errorType, String mnemonic);

	public void unregisterOrderNotificationEvent(String orderType,
			String orderSource, String expression, String eventType,
			String mnemonic, String version) throws OMSException;
}
