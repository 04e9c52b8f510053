package com.brivanex.oms.automation;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.PreparedProxy;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.acknowledgenotification.AcknowledgeNotificationProxy;
import com.brivanex.oms.jsp.controller.CoreRequestController;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.request.GetOrderRequest;

import javax.xml.transform.Source;

import oracle.communications.ordermanagement.security.ControllerStaticHelper;

import org.apache.commons.collections4.map.SingletonMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

/**
 * <code>TaskNotificationContext</code> controlling task instance, triggered
 * by a notification, working with the local request controller. <br/>
 * Class represents one task instance execution. Class includes <code>OrderContext</code>
 * metadata and allows expose order data to automation logic and update order
 * data.<br/>
 * 
 * @see TaskNotificationContext
 * @see TaskContextLocal
 * 
 */
public class TaskNotificationContextBeanLocal extends TaskContextLocal implements
		TaskNotificationContext {

	private static final long serialVersionUID = 480028771651096130L;
	private static Log LOG = LogFactory.getLog(TaskNotificationContextBeanLocal.class);
	private static final String TASK_COMPLETE_NOTIFICATION_SUFFIX = "-complete";
	
	private final long notificationHistoryId;
	private final long notificationId;
	private final int notificationType;
	private final String notificationName;
	
	private boolean ack = false;
	private boolean contextIsCompleted = false;
	
	/**
	 * Constructor defined by factory for the 
	 * <code>TaskNotificationContextBeanLocal</code>.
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
	public TaskNotificationContextBeanLocal(long orderId, long notificationId,
			long taskHistoryId, String taskMnemonic, long viewId,
			String notificationName, int notificationType,
			long notificationHistoryId, long automationId, String user,
			long cartridgeId, String namespace, String version) {

		// Notifications always run with accept set to false.
		super(orderId, taskHistoryId, taskMnemonic, viewId, false, automationId, user,
				cartridgeId, namespace, version);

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
	 * Retrieve order data for the given task instance as a Source of the
	 * requested class.
	 * 
	 * @throws Exception
	 *             if error occurs during data retrieval
	 */
	protected Source getOrder(long orderId, long orderHistoryId, Class sourceClass) throws OMSException, Exception, SAXException {

		boolean activeThreadsOnly = false;
		// Only a task complete notification will match all
		// task threads for an order. For all other notifications
		// get order history only for those active threads that are
		// relevant to the notification.
		if (!getNotificationName().endsWith(TASK_COMPLETE_NOTIFICATION_SUFFIX)) {
			activeThreadsOnly = true;
		}

		GetOrderRequest request = ControllerStaticHelper.createGetOrderRequest(getUser(), orderId, orderHistoryId, isAccept(), activeThreadsOnly, false, -1);
		
		// The sourceClass must not be null here, unlike the parent version, which falls back to
		// the default parameters.
		return CoreRequestController.getRequestController().processRequestSourceResponse(
					request,
					getUser(),
					new SingletonMap("RESPONSE_SOURCE_CLASS", sourceClass.getName()));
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
		// later calls report only the acknowledgement flag.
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
	
		// -1 marks a notification that has no history entry, and no acknowledgement is sent for
		// it.
		if(isContextCompleted() && getNotificationHistoryId() != -1L) {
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
				// rethrows the original execute error.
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
					// This is reached only after a failed execute; if close fails after a
					// successful execute, the problem is only logged.
					if (rethrow != null) {
						throw rethrow;
					}
				}
			}	
		}
	}
}
