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
 * This task context bean is on to use when we are processing a 
 * notification message.
 * 
 * This task context object is a sub-class of the normal Task Context
 * bean that carries the information of the notification that
 * triggered the task.
 */
public class TaskNotificationContextBean
	extends TaskContextBean implements TaskNotificationContext
{
	/**
	 * The fields below carry the triggering notification; the order and task data live in
	 * TaskContextBean.
	 */
	private static final long serialVersionUID = 3258415014871314743L;

	/**
	 * The logger used for this class.
	 */
	private static Log LOG =
		LogFactory.getLog(TaskNotificationContextBean.class);

	/**
	 * The suffix we check for at the end of notification names to know
	 * if we are dealing with a "task completion" notification.
	 */
	private final static String TASK_COMPLETE_NOTIFICATION_SUFFIX =
		"-complete";
		
	/**
	 * TaskNotification ID (not to be confused with acknowledgeNotifications
	 * notification identifiers of Order History.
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
	 * this notification.  This is the id assigned to the notification via the
	 * TaskNotification table in Order Management.  It is not to
	 * be confused with ACK_NOTIFICATIONS.ID.
	 * @param automationId value which uniquely identifies an instance of the 
	 * operation being performed on the order on the by Java Compliant Task.
	 * @param user - The user invoking the function.
	 */
	public TaskNotificationContextBean(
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
		// Notification contexts are always built with accept false.
		super(
			orderId, orderHistoryId, taskMnemonic, viewId, false, automationId,
			user, cartridgeID, namespace, version);
		// Logged before the fields are assigned, from the parameters directly.
		AutomationCatalogLogger.createTaskNotificationBean(orderId, notificationId, orderHistoryId, taskMnemonic, viewId, notificationName, notificationType, notificationHistoryId);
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
	 * notification message on exit of Java Compliant Tasks. 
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
	 * @see com.brivanex.oms.automation.TaskContextBean#getOrderData()
	 */
	@Override
	protected void getOrderData() throws Exception
	{
		long orderId = this.getOrderId();
		long orderHistoryId = this.getOrderHistoryId();

		//.. the execution can depend on the fact if we are processing a
		//   task completion notification
		boolean activeThreadsOnly =
			!getNotificationName().endsWith(TASK_COMPLETE_NOTIFICATION_SUFFIX);
		
		//.. log interesting context bean information before fetching 
		//   order data for this task
		AutomationCatalogLogger.getOrderData1(
			orderId, orderHistoryId, this.isAccept());
		
		orderData =
			getController().getOrderAsXML(
				getUser(), orderId, orderHistoryId, this.isAccept(),
				activeThreadsOnly);

		// If the open tag is absent, indexOf gives -1 and the start becomes the tag length, so the
		// search continues from a wrong position rather than failing at once.
		int histIdStart = orderData.indexOf("<OrderHistID>") + "<OrderHistID>".length();
		int histIdEnd = orderData.indexOf("</OrderHistID>", histIdStart);
		try
		{
			// A missing close tag gives -1 and throws StringIndexOutOfBoundsException; non-numeric
			// text throws NumberFormatException, which is not caught here.
			setOrderHistoryId(Long.parseLong(orderData.substring(histIdStart, histIdEnd)));
		}
		catch (StringIndexOutOfBoundsException x)
		{
			String msg =
				"Cannot locate </OrderHistID> start and " +
				"end tag in response:\n" + orderData;
			throw new OMSException(msg);
		}
	}

    /**
     * @see com.brivanex.oms.automation.TaskContext#getOrderState()
     */
    @Override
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
				// Runs after the base check, so correlation handling precedes the acknowledgement.
				ackNotifProxy.execute();
			}
			catch (ProxyException ex)
			{
				rethrow = new AutomationException(ex);
				// The execute failure is recorded so a close failure in finally does not hide it.
				throw rethrow;
			}
			finally
			{
				try
				{
					// Close is attempted whether or not execute succeeded; its own failure is only
					// logged unless an execute failure is pending.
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
					if (rethrow != null)
						throw rethrow;
				}
			}
		}
	}
}
