package com.brivanex.oms.automation;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.PreparedProxy;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.acknowledgenotification.AcknowledgeNotificationProxy;
import com.brivanex.oms.logging.AutomationCatalogLogger;
import com.brivanex.oms.model.order.statePolicy.OrderState;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Notification-triggered task context that reads order XML through the controller and acknowledges
 * the notification once the context completes.
 */
public class TaskNotificationContextBean extends TaskContextBean implements
		TaskNotificationContext {

	private static final long serialVersionUID = 3258415014871314743L;
	private static Log LOG = LogFactory.getLog(TaskNotificationContextBean.class);
	/**
	 * Notification names ending in this suffix fetch all task threads; any other name limits the
	 * fetch to active threads.
	 */
	private static final String TASK_COMPLETE_NOTIFICATION_SUFFIX = "-complete";
	
	private final long notificationHistoryId;
	private final long notificationId;
	private final int notificationType;
	private final String notificationName;
	
	private boolean ack = false;
	private boolean contextIsCompleted = false;
	
	/**
	 * Constructor defined by factory for the TaskNotificationContextBean.
	 * 
	 * 
	 * @param orderId
	 *            Unique identifier of the submitted order.
	 * @param notificationId
	 * @param taskHistoryId
	 * @param taskMnemonic
	 * @param viewId
	 * @param notificationName
	 * @param notificationType
	 * @param notificationHistoryId
	 * @param automationId
	 * @param user
	 * @param cartridgeId
	 *            used to identify the plan for automation
	 * @param namespace
	 * @param version
	 */
	public TaskNotificationContextBean(long orderId, long notificationId,
			long taskHistoryId, String taskMnemonic, long viewId,
			String notificationName, int notificationType,
			long notificationHistoryId, long automationId, String user,
			long cartridgeId, String namespace, String version) {

		// Notifications always run with accept set to false.
		super(orderId, taskHistoryId, taskMnemonic, viewId, false, automationId, user,
				cartridgeId, namespace, version);
		AutomationCatalogLogger.createTaskNotificationBean(orderId,
				notificationId, taskHistoryId, taskMnemonic, viewId,
				notificationName, notificationType, notificationHistoryId);

		this.notificationName = notificationName;
		this.notificationHistoryId = notificationHistoryId;
		this.notificationType = notificationType;
		this.notificationId = notificationId;

	}

	/**
	 * Get ID of the triggered notification. <br/>
	 * 
	 * @see TaskNotificationContext#getNotificationId()
	 * 
	 * 
	 */
	public long getNotificationId() {
		return notificationId;
	}

	/**
	 * Get type of the triggered notification. <br/>
	 * 
	 * @see TaskNotificationContext#getNotificationType()
	 * 
	 * 
	 */
	public int getNotificationType() {
		return notificationType;
	}

	/**
	 * Get notification history ID of the triggered notification. <br/>
	 * 
	 * @see TaskNotificationContext#getNotificationHistoryId()
	 * 
	 * 
	 */
	public long getNotificationHistoryId() {
		return notificationHistoryId;
	}
	
	/**
	 * Get name of the triggered notification. <br/>
	 * 
	 * @see TaskNotificationContext#getNotificationName()
	 * 
	 * 
	 */
	public String getNotificationName() {
		return notificationName;
	}

	public void ackNotificationOnExit() {
		ack = true;
	}

	public boolean getNotificationAckStatus() {
		return ack;
	}

	public OrderState.Type getFromOrderState() {
		return OrderState.Type.NO_STATE;
	}

	public OrderState.Type getToOrderState() {
		return OrderState.Type.NO_STATE;
	}

	/**
	 * Retrieve order data. Fetch order data for the given task instance. <br>
	 * Order data is saved in the task context and accessible as part of the
	 * OrderContext metadata parameters and methods.
	 * 
	 * @throws Exception
	 *             if error occurs during data retrieval
	 */
	protected void getOrderData() throws Exception {

		long orderId = getOrderId();
		long orderHistoryId = getOrderHistoryId();

		boolean activeThreadsOnly = false;
		// Only a task complete notification will match all
		// task threads for an order. For all other notifications
		// get order history only for those active threads that are
		// relevant to the notification.
		if (!getNotificationName().endsWith(
				TASK_COMPLETE_NOTIFICATION_SUFFIX)) {
			activeThreadsOnly = true;
		}

		AutomationCatalogLogger.getOrderData1(orderId, orderHistoryId,
				isAccept());

		orderData = getController().getOrderAsXML(getUser(), orderId, orderHistoryId,
				isAccept(), activeThreadsOnly);

		// Set orderHistoryId from the response
		final String histIdStartTag = "<OrderHistID>";
		final String histIdEndTag = "</OrderHistID>";

		// Find the index within the start tag substring
		// to the first digit of the OrderHistID
		int histIdStart = orderData.indexOf(histIdStartTag)
				+ histIdStartTag.length();
		int histIdEnd = orderData.indexOf(histIdEndTag, histIdStart);
		try {
			setOrderHistoryId(Long.parseLong(orderData.substring(histIdStart,
					histIdEnd)));
		} catch (StringIndexOutOfBoundsException x) {
			throw new OMSException(
					"Cannot locate </OrderHistID> start and end tag in response:\n"
							+ orderData);
		}
	}

	/**
	 * Get order state. Empty implementation. <br>
	 */
	public OrderState.Type getOrderState() {
		return OrderState.Type.NO_STATE;
	}

	/*
	 * Override in order that a TaskNotificationContext is returned as complete
	 * after the task is complete
	 */
	protected boolean isContextCompleted() throws AutomationException {
		// The first time the parent reports completion, the flag is set once and true is returned;
		// after that, completion depends only on whether ackNotificationOnExit was called.
		if ((!contextIsCompleted) && super.isContextCompleted()) {
			contextIsCompleted = true;
			return contextIsCompleted;
		} else {
			return getNotificationAckStatus();
		}
	}

	protected PreparedProxy getDeleteCorrelationProxy() {
		return new OrderContextImpl.DeleteNotificationCorrelationProxy(
				getNotificationId(), getNotificationHistoryId(),
				getNotificationName());
	}
	
	/**
	 * Acknowledges the notification once the context is completed
	 * and the notification has a history ID.
	 */
	public void _finalizeCheck() throws AutomationException {
		super._finalizeCheck();
	
		if(isContextCompleted() && 
				getNotificationHistoryId() != -1L) {
			final AcknowledgeNotificationProxy ackNotifProxy = 
					new AcknowledgeNotificationProxy(getNotificationId(), getOrderId(),
							getOrderHistoryId(), getUser(),
							"Automated Acknowledge TaskNotification", true,
							getNotificationHistoryId());
		
			AutomationException rethrow = null;
			try {
				ackNotifProxy.execute();
			} catch (ProxyException ex) {
				rethrow = new AutomationException(ex);
				// The failure is kept in rethrow so that, if close also fails, the close handler
				// rethrows the original execute error rather than swallowing it.
				throw rethrow;
			} finally {
				try {
					ackNotifProxy.close();
				} catch (ProxyException ex) {
					if (LOG.isWarnEnabled()) {
						StringBuilder buf = new StringBuilder();
						buf.append("OrderId=").append(getOrderId());
						buf.append(", ").append(getClass().getName());
						buf.append(", ").append(ex.getClass().getName());
						buf.append(", AcknowledgeNotificationProxy#close: ");
						buf.append(ex.getMessage());
						LOG.warn(buf.toString());
					}
					// This is reached only when execute already failed; if close fails after a
					// successful execute, the problem is only logged.
					if (rethrow != null) {
						throw rethrow;
					}
				}
			}	
		}
	}
}
