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
 * This local task context bean is to use when we are processing a 
 * notification message for In-Vm scenario of Automation Service.
 */
public class TaskNotificationContextBeanLocal
	extends TaskContextLocal implements TaskNotificationContext
{
	private static final long serialVersionUID = 480028771651096130L;

	/**
	 * The logger used for this class.
	 */
	private static Log LOG =
		LogFactory.getLog(TaskNotificationContextBeanLocal.class);

	/**
	 * The suffix we check for at the end of notification names to know
	 * if we are dealing with a "task completion" notification.
	 */
	private final static String TASK_COMPLETE_NOTIFICATION_SUFFIX =
		"-complete";
		
	/**
	 * Identifier for the TaskNotificationAction
	 */
	private final long notificationHistoryId;

	/**
	 * Identifier for the Notification (this is not TASKNOTIFICATIONACTION).
	 * This is the identifier that can be can passed into the 
	 * AcknowledgeNotification operations of Order Management RPath.
	 */
	private final long notificationId;

	/** Identifier code for the notification type. */
	private final int notificationType;

	/** Name of the notification (from ACTIONTYPE mnemonic). */
	private final String notificationName;

	/** Indicator that the message is acknowledged. */
	private boolean ack = false;
	
	// From cartridge development perspective the context can be completed only once
	private boolean contextIsCompleted = false;

	/**
	 * Constructor that receives the notification information about the
	 * task that is triggered.
	 *
	 * @param orderId The id of the order that is in this notification.
	 * @param orderHistoryId Specific history of the order that generated
	 * the notification.
	 * @param taskMnemonic Mnemonic of the task that is asssociated with the
	 * notification.
	 * @param viewId Associated View ID for the task for the Order History ID
	 * that is associated with the notification.
	 * @param notificationName The name of the notification that generated this
	 * instance. This name will differ for different types of Java Compliant
	 * Tasks (unlike the mnemonic of the task that is triggered by the 
	 * notification, which is always the same).
	 * @param notificationType The code identifying the type of notification
	 * that was received for the automation. 
	 * @param notificationHistoryId The ID of the notification that caused
	 * this notification.
	 * @param automationId value which uniquely identifies an instance of the 
	 * operation being performed on the order on the by Java Compliant Task.
	 * @param user - The user invoking the function.
	 * @param cartridgeID - The value ID of the task's cartridge
	 * @param namespace - The namespace of the task's cartridge
	 * @param version - The version of the task's cartridge.
	 */
	public TaskNotificationContextBeanLocal(
		long orderId,
		long notificationId,
		long orderHistoryId,
		String taskMnemonic,
		long viewId,
		String notificationName,
		int notificationType,
		long notificationHistoryId,
		long automationId,
		String user,
		long cartridgeID,
		String namespace,
		String version)
	{
		// Accept is always false for notification contexts, as in the remote bean.
		super(
			orderId, orderHistoryId, taskMnemonic, viewId, false, automationId,
			user, cartridgeID, namespace, version);
		// Notification fields are final and set once; only the ack and completion flags change
		// later.
		this.notificationName = notificationName;
		this.notificationHistoryId = notificationHistoryId;
		this.notificationType = notificationType;
		this.notificationId = notificationId;
	}

	/**
	 * @see com.brivanex.oms.automation.TaskNotificationContext#getNotificationId()
	 */
	public long getNotificationId()
	{
		return this.notificationId;		
	}

	/**
	 * @see com.brivanex.oms.automation.TaskNotificationContext#getNotificationType()
	 */
	public int getNotificationType()
	{
		return notificationType;
	}

	/**
	 * @see com.brivanex.oms.automation.TaskNotificationContext#getNotificationHistoryId()
	 */
	public long getNotificationHistoryId()
	{
		return this.notificationHistoryId;
	}

	/**
	 * @see com.brivanex.oms.automation.TaskNotificationContext#getNotificationName()
	 */
	public String getNotificationName()
	{
		return this.notificationName;
	}

	/**
	 * Method is used by Java Compliant Task developer to acknowledge
	 * notification message on exit of CallableAutomationProgram. 
	 * By default notifications are NOT acknowledged on exit.
	 */
	@Override
	public void ackNotificationOnExit()
	{
		ack = true;
	}

	/**
	 * Method is used by Java Compliant Task developer read notification
	 * status. The status initially set to unacknowledged.
	 * @return true if notification is acknowledged.
	 */
	@Override
	public boolean getNotificationAckStatus()
	{
		// False until ackNotificationOnExit is called; nothing here resets it.
		return ack;
	}

	public OrderState.Type getFromOrderState()
	{
		return OrderState.Type.NO_STATE;
	}

	public OrderState.Type getToOrderState()
	{
		return OrderState.Type.NO_STATE;
	}

	/**
	 * @see com.brivanex.oms.automation.TaskContextLocal#getOrder(long, long, Class)
	 */
	@Override
	protected Source getOrder(long orderId, long orderHistoryId, Class sourceClass) throws OMSException, Exception, SAXException
	{
		//.. the execution can depend on the fact if we are processing a
		//   task completion notification
		boolean activeThreadsOnly =
			!getNotificationName().endsWith(TASK_COMPLETE_NOTIFICATION_SUFFIX);
		
		// Differs from the base request only in the active-threads flag.
		GetOrderRequest request =
			ControllerStaticHelper.createGetOrderRequest(
				this.getUser(), orderId, orderHistoryId, this.isAccept(), activeThreadsOnly, false, -1);
		
		// Always builds a one-off parameter map, so a null sourceClass throws here instead of
		// falling back to the shared default map.
		return CoreRequestController.getRequestController().processRequestSourceResponse(
			request,
			this.getUser(),
			new SingletonMap("RESPONSE_SOURCE_CLASS",
					sourceClass.getName()));
	}

	/**
	 * @see com.brivanex.oms.automation.TaskContext#getOrderState()
	 */
	public OrderState.Type getOrderState()
	{
		return OrderState.Type.NO_STATE;
	}

	/*
	 * From cartridge development perspective TaskNotification context can be completed
	 * only once, because attempt to unregister an automation correlation for task context
	 * with notification name which has already been completed will result in an error.
	 *
	 * @see com.brivanex.oms.automation.TaskContextBean#isContextCompleted()
	 */
	@Override
	protected boolean isContextCompleted() throws AutomationException
	{
		// return true if TaskNotification context was acknowledged, or
		// if TaskContext was completed
		if (!contextIsCompleted && super.isContextCompleted())
			contextIsCompleted = true;
		else
			return getNotificationAckStatus();

		return contextIsCompleted;
	}

	/*
	 * @see com.brivanex.oms.automation.TaskContextBean#getDeleteCorrelationProxy()
	 */
	@Override
	protected PreparedProxy getDeleteCorrelationProxy()
	{
		// Deletes the notification correlation rather than the task correlation the base class
		// removes.
		return new OrderContextImpl.DeleteNotificationCorrelationProxy(this, getNotificationId(), getNotificationHistoryId(), getNotificationName());
	}

	/**
	 * On exit from a CallableAutomationProgram executed by TaskNotification automation thread 
	 * tracker will, as usual, check if order has moved out of
	 * the viewId corresponding to that task mnemonic and that correlation 
	 * removed. This method will also ack TaskNotificationAction and thus delete TaskNotification
	 * associated with a task execution.
	 *
	 * @see com.brivanex.oms.automation.TaskContextBean#_finalizeCheck()
	 */
	@Override
	public void _finalizeCheck() throws AutomationException
	{
		super._finalizeCheck();

		//.. ack the notification if we are supposed to
		if (isContextCompleted() && getNotificationHistoryId() != -1)
		{
			AcknowledgeNotificationProxy ackNotifProxy =
				new AcknowledgeNotificationProxy(
					this.getNotificationId(),
					this.getOrderId(),
					this.getOrderHistoryId(),
					this.getUser(),
					"Automated Acknowledge TaskNotification",
					true,
					this.getNotificationHistoryId());

			AutomationException rethrow = null;
			try
			{
				ackNotifProxy.execute();
			}
			catch (ProxyException ex)
			{
				rethrow = new AutomationException(ex);
				// Kept so the finally block can rethrow it if close also fails.
				throw rethrow;
			}
			finally
			{
				try
				{
					// Always closed, even after an execute failure.
					ackNotifProxy.close();
				}
				catch (ProxyException ex)
				{
					if (LOG.isWarnEnabled())
					{
						StringBuilder buf = new StringBuilder();
						buf.append("OrderId=").append(this.getOrderId());
						buf.append(", ").append(this.getClass().getName());
						buf.append(", ").append(ex.getClass().getName());
						buf.append(
							", AcknowledgeNotificationProxy#close: ");
						buf.append(ex.getMessage());
						LOG.warn(buf.toString());
					}
					// When execute succeeded, a close failure is only logged and the exit still
					// succeeds.
					if (rethrow != null)
						throw rethrow;
				}
			}
		}
	}
}
