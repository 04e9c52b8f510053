/*
 * Turns automation events into formatted log lines, each event with its own Commons Logging
 * category, so the logging configuration can switch every event on or off by itself. Each public
 * static method pairs a private Log with a private MessageFormat pattern. It checks the level
 * first, then packs its arguments into an Object array in parameter order and formats that array
 * against the pattern. Most methods log at debug, a few at warn or error, and every one of them
 * returns null. Callers need no setup, because all loggers and patterns are built when the class
 * is initialized.
 */
package com.brivanex.oms.logging;

import java.text.MessageFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds no instance state: every member is static, and each method reads only its own logger and
 * pattern fields.
 */
public class AutomationCatalogLogger {

	//com.brivanex.oms.automation.updateOrderData
	private static Log log_updateOrderData = LogFactory.getLog("com.brivanex.oms.automation.updateOrderData");
	/**
	 * MessageFormat renders long arguments with the default locale's number format, so orderId
	 * 1234567 appears as 1,234,567 in an English locale rather than 1234567.
	 */
	private static MessageFormat msgupdateOrderData = new MessageFormat("Update Order Data orderId={0}, viewId={1} updateData={2}");
    public static String updateOrderData( long orderId, long viewId, String updateData)
	{
		// The level check comes first so that, with debug off, no array is built, nothing is boxed
		// and no formatting runs; the call then costs only one level lookup.
		if(log_updateOrderData.isDebugEnabled())
		{
			// Array position decides which placeholder a value fills, not the parameter name:
			// element 0 fills {0}, and so on. The long values are autoboxed to Long here.
			Object args[] = new Object[]{orderId, viewId, updateData};
			log_updateOrderData.debug(msgupdateOrderData.format(args));
		}
		// The String return carries nothing, because every method in this class returns null, so
		// callers use these methods only for the log line they write.
		return null;
	}

	//oms.automation.parseXmlData
	private static Log log_parseXmlData = LogFactory.getLog("com.brivanex.oms.automation.parseXmlData");
	/**
	 * A null xmlData is printed as the word null by MessageFormat instead of raising an exception.
	 */
	private static MessageFormat msgparseXmlData = new MessageFormat("Parse the XML data {0}");
	public static String parseXmlData( String xmlData)
	{
		if(log_parseXmlData.isDebugEnabled())
		{
			Object args[] = new Object[]{xmlData};
			log_parseXmlData.debug(msgparseXmlData.format(args));
		}
		return null;
	}

	//oms.automation.getOrderData
	private static Log log_getOrderData = LogFactory.getLog("com.brivanex.oms.automation.getOrderData");
	/**
	 * The where argument is free text from the caller and fills {0}. The boolean accept prints as
	 * true or false.
	 */
	private static MessageFormat msggetOrderData = new MessageFormat("getOrderData at {0} with orderId={1} viewId={2} and accept ={3}");
	public static String getOrderData(String where, long orderId, long viewId, boolean accept)
	{
		if(log_getOrderData.isDebugEnabled())
		{
			Object args[] = new Object[]{where, orderId, viewId, accept};
			log_getOrderData.debug(msggetOrderData.format(args));
		}
		return null;
	}

	//com.brivanex.oms.automation.lookupOMSBean
	private static Log log_lookupOMSBean = LogFactory.getLog("com.brivanex.oms.automation.lookupOMSBean");
	private static MessageFormat msglookupOMSBean = new MessageFormat("Lookup the OMSSession Bean with jndiName={0}");
	public static String lookupOMSBean(String jndiName)
	{
		if(log_lookupOMSBean.isDebugEnabled())
		{
			Object args[] = new Object[]{jndiName};
			log_lookupOMSBean.debug(msglookupOMSBean.format(args));
		}
		return null;
	}

	//com.brivanex.oms.automation.createOrderNotificationBean
	private static Log log_createOrderNotificationBean = LogFactory.getLog("com.brivanex.oms.automation.createOrderNotificationBean");
	/**
	 * The pattern is joined from three literals and holds placeholders 0 to 5, matching the
	 * six-element array built below, so a new parameter needs a change in both places.
	 */
	private static MessageFormat msgcreateOrderNotificationBean = new MessageFormat("Create OrderNotificationBean "
					+"with orderId={0}, notificationId={1}, viewId={2}, "
					+"notificationName={3}, notificationType={4} and notificationHistoryId={5}");
	public static String createOrderNotificationBean(long orderId, long notificationId, 
			long viewId, String notificationName, long notificationType, long notificationHistoryId)
	{
		if(log_createOrderNotificationBean.isDebugEnabled())
		{
			// notificationType is a long, so it gets the same number grouping as the ids; for
			// example, 12000 prints as 12,000 in an English locale.
			Object args[] = new Object[]{orderId, notificationId, viewId, notificationName, 
					notificationType, notificationHistoryId};
			log_createOrderNotificationBean.debug(msgcreateOrderNotificationBean.format(args));
		}
		return null;
	}

	//com.brivanex.oms.automation.createTaskBean
	private static Log log_createTaskBean = LogFactory.getLog("com.brivanex.oms.automation.createTaskBean");
	/**
	 * Four placeholders take two ids, the task mnemonic string and the view id, in that order.
	 */
	private static MessageFormat msgcreateTaskBean = new MessageFormat("Create Task Context Bean with "
					+"OrderId={0}, OrderHistoryId={1}, Task Mnemonic={2} and view Id ={3}");
	public static String createTaskBean(long orderId, long orderHistoryId, String taskMnemonic, long viewId)
	{
		if(log_createTaskBean.isDebugEnabled())
		{
			Object args[] = new Object[]{orderId, orderHistoryId, taskMnemonic, viewId};
			log_createTaskBean.debug(msgcreateTaskBean.format(args));
		}
		return null;
	}

	//com.brivanex.oms.automation.receiveTask
	private static Log log_receiveTask = LogFactory.getLog("com.brivanex.oms.automation.receiveTask");
	/**
	 * Three values fill the line; orderId and orderHistoryId are grouped as numbers and
	 * taskMnemonic is printed as given.
	 */
	private static MessageFormat msgreceiveTask = new MessageFormat("Receive Task with orderId={0} orderHistoryId={1} and task mnemonic={2}");
	public static String receiveTask(long orderId, long orderHistoryId, String taskMnemonic)
	{
		if(log_receiveTask.isDebugEnabled())
		{
			Object args[] = new Object[]{orderId, orderHistoryId, taskMnemonic};
			log_receiveTask.debug(msgreceiveTask.format(args));
		}
		return null;
	}

	//com.brivanex.oms.automation.completeTaskOnExit
	private static Log log_completeTaskOnExit = LogFactory.getLog("com.brivanex.oms.automation.completeTaskOnExit");
	/**
	 * completionStatus is the only string besides the mnemonic, and it fills the last slot, {3}.
	 */
	private static MessageFormat msgcompleteTaskOnExit = new MessageFormat("Complete task On Exit with "
					+"orderId={0}, orderHistoryId={1}, taskMnemonic={2} and Completion Status={3}");
	public static String completeTaskOnExit(long orderId, long orderHistoryId, String taskMnemonic, String completionStatus)
	{
		if(log_completeTaskOnExit.isDebugEnabled())
		{
			Object args[] = new Object[]{orderId, orderHistoryId, taskMnemonic, completionStatus};
			log_completeTaskOnExit.debug(msgcompleteTaskOnExit.format(args));
		}
		return null;
	}

	//com.brivanex.oms.automation.assignTask
	private static Log log_assignTask = LogFactory.getLog("com.brivanex.oms.automation.assignTask");
	/**
	 * The pattern puts {3} first, so userId leads the line even though it is the last array
	 * element: assignTask(5, 7, "T1", "u1") logs "Assign Task to u1 with orderId=5 orderHistId =7
	 * and TaskMnemonic =T1".
	 */
	private static MessageFormat msgassignTask = new MessageFormat("Assign Task to {3} with "
					+"orderId={0} orderHistId ={1} and TaskMnemonic ={2}");
	public static String assignTask(long orderId, long orderHistoryId, String taskMnemonic, String userId)
	{
		if(log_assignTask.isDebugEnabled())
		{
			Object args[] = new Object[]{orderId, orderHistoryId, taskMnemonic, userId};
			log_assignTask.debug(msgassignTask.format(args));
		}
		return null;
	}

	//com.brivanex.oms.automation.suspendTask
	private static Log log_suspendTask = LogFactory.getLog("com.brivanex.oms.automation.suspendTask");
	/**
	 * Like assignTask, the last argument, suspendState, is printed first through {3}, ahead of the
	 * ids and the mnemonic.
	 */
	private static MessageFormat msgsuspendTask = new MessageFormat("SuspendTask to state={3} with "
					+"OrderID={0}, OrderHistId={1} and Task Mnemonic={2}");
	public static String suspendTask(long orderId, long orderHistId, String taskMnemonic,String suspendState)
	{
		if(log_suspendTask.isDebugEnabled())
		{
			Object args[] = new Object[]{orderId, orderHistId, taskMnemonic, suspendState};
			log_suspendTask.debug(msgsuspendTask.format(args));
		}
		return null;
	}

	//oms.automation.acceptTask
	private static Log log_acceptTask = LogFactory.getLog("com.brivanex.oms.automation.acceptTask");
	/**
	 * Uses the category ending in acceptTask, the full name given in getLog.
	 */
	private static MessageFormat msgacceptTask = new MessageFormat("Accept Task with OrderId={0} orderHistryId={1} and taskMnemonic={2}");
	public static String acceptTask( long orderId, long orderHistId,String TaskMnem)
	{
		if(log_acceptTask.isDebugEnabled())
		{
			Object args[] = new Object[]{orderId, orderHistId,TaskMnem};
			log_acceptTask.debug(msgacceptTask.format(args));
		}
		return null;
	}
	
	// com.brivanex.oms.automation.updateOrderData1
	private static Log log_updateOrderData1 = LogFactory.getLog("com.brivanex.oms.automation.updateOrderData1");
	/**
	 * Differs from updateOrderData: it takes an order-history id and a task mnemonic in place of a
	 * view id, and it logs under its own category ending in updateOrderData1.
	 */
	private static MessageFormat msgupdateOrderData1 = new MessageFormat("UpdateOrderData with "
					+"orderId={0} orderHistoryId={1}, TaskMnemonic={2} and XML Data={3}");
    public static String updateOrderData1( long orderId, long orderHistId, String TaskMnem, String updateData)
	{
		if(log_updateOrderData1.isDebugEnabled())
		{
			Object args[] = new Object[]{orderId, orderHistId, TaskMnem, updateData};
			log_updateOrderData1.debug(msgupdateOrderData1.format(args));
		}
		return null;
	}

	//oms.automation.getOrderData1
	private static Log log_getOrderData1 = LogFactory.getLog("com.brivanex.oms.automation.getOrderData1");
	/**
	 * Unlike getOrderData, there is no location argument, so {0} is the order id itself.
	 */
	private static MessageFormat msggetOrderData1 = new MessageFormat("Get orderData with orderId={0}, orderHistId={1} and accept={2}");
	public static String getOrderData1(long orderId, long OrderHistID,boolean accept)
	{
		if(log_getOrderData1.isDebugEnabled())
		{
			Object args[] = new Object[]{orderId, OrderHistID,accept};
			log_getOrderData1.debug(msggetOrderData1.format(args));
		}
		return null;
	}
	
	//com.brivanex.oms.automation.printOrderDataAsXML
	private static Log log_printOrderDataAsXML = LogFactory.getLog("com.brivanex.oms.automation.printOrderDataAsXML");
	/**
	 * The whole OrderData string goes into the line, so the line is as long as that data.
	 */
	private static MessageFormat msgprintOrderDataAsXML = new MessageFormat("The orderData id={0} and Data:{1}");
	public static String printOrderDataAsXML(long OrderId,String OrderData )
	{
		if(log_printOrderDataAsXML.isDebugEnabled())
		{
			Object args[] = new Object[]{OrderId,OrderData };
			log_printOrderDataAsXML.debug(msgprintOrderDataAsXML.format(args));
		}
		return null;
	}
	

	//com.brivanex.oms.automation.createTaskNotificationBean
	private static Log log_createTaskNotificationBean = LogFactory.getLog("com.brivanex.oms.automation.createTaskNotificationBean");
	/**
	 * Eight placeholders, 0 to 7, match the eight-element array; the notificationName parameter
	 * fills {5}.
	 */
	private static MessageFormat msgcreateTaskNotificationBean = new MessageFormat("Create Task Notification Bean with orderId={0}, "
					+"notificationId={1}, orderHistoryId={2}, taskMnemonic={3}, "
					+"viewId={4}, notificationMnemonic={5}, notificationType={6} and "
					+"notificationHistoryId={7}");
	public static String createTaskNotificationBean(long orderId, long notificationId, long orderHistoryId, String taskMnemonic, 
			long viewId, String notificationName, long notificationType, long notificationHistoryId)
	{
		if(log_createTaskNotificationBean.isDebugEnabled())
		{
			Object args[] = new Object[]{orderId, notificationId, orderHistoryId, taskMnemonic, 
					viewId, notificationName, notificationType, notificationHistoryId};
			log_createTaskNotificationBean.debug(msgcreateTaskNotificationBean.format(args));
		}
		return null;
	}
	//com.brivanex.oms.automation.lookupAutomator
	private static Log log_lookupAutomator = LogFactory.getLog("com.brivanex.oms.automation.lookupAutomator");
	/**
	 * Both arguments are strings and are printed as given, type before jndiName.
	 */
	private static MessageFormat msglookupAutomator = new MessageFormat("Lookup the Automator: type={0} and jndiName={1}");
	public static String lookupAutomator(String type, String jndiName)
	{
		if(log_lookupAutomator.isDebugEnabled())
		{
			Object args[] = new Object[]{type, jndiName};
			log_lookupAutomator.debug(msglookupAutomator.format(args));
		}
		return null;
	}
	
	private static Log log_loadAutomationContext = LogFactory.getLog("com.brivanex.oms.automation.loadAutomationContext");
	/**
	 * A single placeholder; a null correlationId shows as null.
	 */
	private static MessageFormat msgloadAutomationContext = new MessageFormat("Load Automation Context with Correlation Id={0}");
	
	public static String loadAutomationContext(String correlationId)
	{
		if(log_loadAutomationContext.isDebugEnabled())
		{
			Object args[] = new Object[]{correlationId};
			log_loadAutomationContext.debug(msgloadAutomationContext.format(args));
		}
		return null;
	}
	
	private static Log log_createAutomationContext = LogFactory.getLog("com.brivanex.oms.automation.createAutomationContext");
	/**
	 * eventType is printed as the caller passes it; nothing here checks it.
	 */
	private static MessageFormat msgcreateAutomationContext = new MessageFormat("Create Automation Context with the OMS Event Type = {0}");
	
	public static String createAutomationContext(String eventType)
	{
		if(log_createAutomationContext.isDebugEnabled())
		{
			Object args[] = new Object[]{eventType};
			log_createAutomationContext.debug(msgcreateAutomationContext.format(args));
		}
		return null;
	}
	
	private static Log log_getAMessage = LogFactory.getLog("com.brivanex.oms.automation.getAMessage");
	/**
	 * The type fills {0} and the mnemonic fills {1}.
	 */
	private static MessageFormat msggetAMessage = new MessageFormat("Get a JMS Message with EventType={0}, Mnemonic={1}");
	
	public static String getAMessage(String type, String mnemonic)
	{
		if(log_getAMessage.isDebugEnabled())
		{
			Object args[] = new Object[]{type, mnemonic};
			log_getAMessage.debug(msggetAMessage.format(args));
		}
		return null;
	}
	private static Log log_setCorrelationId = LogFactory.getLog("com.brivanex.oms.automation.setCorrelationId");
	/**
	 * Two strings fill the line: correlation fills {0} and correlationId fills {1}.
	 */
	private static MessageFormat msgsetCorrelationId = new MessageFormat("Set the outMessage Correlation to={0} the correlationId={1}");
	
	public static String setCorrelationId(String correlation, String correlationId)
	{
		if(log_setCorrelationId.isDebugEnabled())
		{
			Object args[] = new Object[]{correlation, correlationId};
			log_setCorrelationId.debug(msgsetCorrelationId.format(args));
		}
		return null;
	}
	
	private static Log log_sendEmailNotification = LogFactory.getLog("com.brivanex.oms.automation.sendEmailNotification");
	/**
	 * The recipient, subject and full message body all go into one debug line, so the line grows
	 * with the body.
	 */
	private static MessageFormat msgsendEmailNotification = new MessageFormat("Send Notification Email message to :{0}, subject:{1}, MessageBody{2}");
	public static String sendEmailNotification(String to, String subject, String msgBody)
	{
		if(log_sendEmailNotification.isDebugEnabled())
		{
			Object args[] = new Object[]{to, subject, msgBody};
			log_sendEmailNotification.debug(msgsendEmailNotification.format(args));
		}
		return null;
	}

	private static Log log_sendRequest = LogFactory.getLog("com.brivanex.oms.automation.sendRequest");
	/**
	 * The single cid argument fills {0}.
	 */
	private static MessageFormat msgsendRequest = new MessageFormat("Send out JMS Message and persistent CorrelationId={0}");
	public static String sendRequest(String cid)
	{
		if(log_sendRequest.isDebugEnabled())
		{
			Object args[] = new Object[]{cid};
			log_sendRequest.debug(msgsendRequest.format(args));
		}
		return null;
	}
	
	private static Log log_AutomationException = LogFactory.getLog("com.brivanex.oms.automation.AutomationException");
	/**
	 * The throwable is used twice. Its toString, the class name plus its message, fills {1}, and
	 * it is also passed to error as the cause so the logging backend can output its stack trace.
	 */
	private static MessageFormat msgAutomationException = new MessageFormat("An automation exception has occurred At {0} , the reason is :{1}");
	public static String AutomationException(String msg, Throwable th)
	{
		// Guarded with isErrorEnabled rather than isDebugEnabled, so this line still appears when
		// debug output is off.
		if(log_AutomationException.isErrorEnabled())
		{
			Object args[] = new Object[]{msg, th};
			log_AutomationException.error(msgAutomationException.format(args), th);
		}
		return null;
	}
	
	private static Log log_namingException = LogFactory.getLog("com.brivanex.oms.automation.namingException");
	/**
	 * Same shape as AutomationException: name fills {0}, the throwable's toString fills {1}, and
	 * the throwable also goes to error for its trace.
	 */
	private static MessageFormat msgnamingException = new MessageFormat("Naming Exception has occurred at {0} reason {1}");
	public static String namingException(String name, Throwable th)
	{
		if(log_namingException.isErrorEnabled())
		{
			Object args[] = new Object[]{name, th};
			log_namingException.error(msgnamingException.format(args), th);
		}
		return null;
	}
	
	//com.brivanex.oms.automation.startPlugin
	private static Log log_startPlugin = LogFactory.getLog("com.brivanex.oms.automation.startPlugin");
	/**
	 * The square brackets in the pattern are plain text to MessageFormat; only braces, and quotes,
	 * have special meaning.
	 */
	private static MessageFormat msgstartPlugin = new MessageFormat("Start Running Automation plugin: [{0}] Type is: [{1}]");
	public static String startPlugin(String jndiName, String Type)
	{
		if(log_startPlugin.isDebugEnabled())
		{
			Object args[] = new Object[]{jndiName, Type};
			log_startPlugin.debug(msgstartPlugin.format(args));
		}
		return null;
	}
	
	
	//com.brivanex.oms.automation.finishedPlugin
	private static Log log_finishedPlugin = LogFactory.getLog("com.brivanex.oms.automation.finishedPlugin");
	/**
	 * Logs the same jndiName that startPlugin logs, so the two lines can be paired up in the log.
	 */
	private static MessageFormat msgfinishedPlugin = new MessageFormat("Finished execution plugin [{0}]");
	public static String finishedPlugin(String jndiName)
	{
		if(log_finishedPlugin.isDebugEnabled())
		{
			Object args[] = new Object[]{jndiName};
			log_finishedPlugin.debug(msgfinishedPlugin.format(args));
		}
		return null;
	}
	
	// com.brivanex.oms.automation.setProcessExceptionOnExit
	private static Log log_setProcessExceptionOnExit = LogFactory.getLog("com.brivanex.oms.automation.setProcessExceptionOnExit");
	/**
	 * Four placeholders; the boolean rollbackOnOrderMoved prints as true or false in {3}.
	 */
	private static MessageFormat msgsetProcessExceptionOnExit = new MessageFormat("Set ProcessExceptionOnExit OrderId:{0}"
					+" OrderHistoryId:{1} , exceptionStatus:{2} and rollbackOnOrderMoved:{3}");
	public static String setProcessExceptionOnExit(long orderId, long orderHistoryId, String exceptionStatus,
			boolean rollbackOnOrderMoved)
	{	
		if(log_setProcessExceptionOnExit.isDebugEnabled())
		{
			Object args[] = new Object[]{orderId, orderHistoryId, exceptionStatus, rollbackOnOrderMoved};
			log_setProcessExceptionOnExit.debug(msgsetProcessExceptionOnExit.format(args));
		}
		return null;
	}
	
	// com.brivanex.oms.automation.addAttachment
	private static Log log_addAttachment = LogFactory.getLog("com.brivanex.oms.automation.addAttachment");
	/**
	 * The remark fills {0}, the file name {1} and the type {2}, following the array order.
	 */
	private static MessageFormat msgaddAttachment = new MessageFormat("Add Attachment to Remark {0} fileName {1}, type as {2}");
	public static String addAttachment(String remark, String name, String type)
	{	
		if(log_addAttachment.isDebugEnabled())
		{
			Object args[] = new Object[]{ remark, name, type};
			log_addAttachment.debug(msgaddAttachment.format(args));
		}
		return null;
	}
	
	//com.brivanex.oms.automation.addRemark
	private static Log log_addRemark = LogFactory.getLog("com.brivanex.oms.automation.addRemark");
	/**
	 * The ids are number-formatted and the remark text is printed as given.
	 */
	private static MessageFormat msgaddRemark = new MessageFormat("Add a remark OrderId:{0}, orderHistoryId:{1} remark {2}");
	public static String addRemark( long OrderId, long OrderHistId, String remark)
	{	
		if(log_addRemark.isDebugEnabled())
		{
			Object args[] = new Object[]{OrderId, OrderHistId, remark};
			log_addRemark.debug(msgaddRemark.format(args));
		}
		return null;
	}
	
	//com.brivanex.oms.automation.getAllRemarks
	private static Log log_getAllRemarks = LogFactory.getLog("com.brivanex.oms.automation.getAllRemarks");
	/**
	 * Takes only the two ids, with no text arguments.
	 */
	private static MessageFormat msggetAllRemarks = new MessageFormat("Get All Remarks of OrderId:{0} and OrderHistory ID {1}");
	public static String getAllRemarks(long OrderId, long OrdHistId)
	{	
		if(log_getAllRemarks.isDebugEnabled())
		{
			Object args[] = new Object[]{OrderId, OrdHistId};
			log_getAllRemarks.debug(msggetAllRemarks.format(args));
		}
		return null;
	}
	
	//com.brivanex.oms.automation.getAttachment
	private static Log log_getAttachment = LogFactory.getLog("com.brivanex.oms.automation.getAttachment");
	/**
	 * The order id and the attachment file name fill the two slots.
	 */
	private static MessageFormat msggetAttachment = new MessageFormat("Get Attachment OrderId:{0}, attachment file name:{1}");
	public static String getAttachment( long OrderId, String name)
	{	
		if(log_getAttachment.isDebugEnabled())
		{
			Object args[] = new Object[]{OrderId, name};
			log_getAttachment.debug(msggetAttachment.format(args));
		}
		return null;
	}
	
	//com.brivanex.oms.automation.UnknowAddresses
	private static Log log_UnknowAddresses = LogFactory.getLog("com.brivanex.oms.automation.UnknowAddresses");
	/**
	 * Reported at warn, so it still shows when this category's level is set to info or warn, where
	 * the debug events above are hidden.
	 */
	private static MessageFormat msgUnknowAddresses = new MessageFormat("Can not send email to following address(es):{0}");
	public static String UnknowAddresses( String address)
	{	
		if(log_UnknowAddresses.isWarnEnabled())
		{
			Object args[] = new Object[]{address};
			log_UnknowAddresses.warn(msgUnknowAddresses.format(args));
		}
		return null;
	}
	
	//com.brivanex.oms.automation.logAutomationException
	private static Log log_logAutomationException = LogFactory.getLog("com.brivanex.oms.automation.logAutomationException");
	/**
	 * The pattern is just the description, a space and the throwable's toString. For example,
	 * "save failed" with IllegalStateException("x") gives "save failed
	 * java.lang.IllegalStateException: x", and the trace follows through the second argument to
	 * error.
	 */
	private static MessageFormat msglogAutomationException = new MessageFormat("{0} {1}");
	public static String logAutomationException( String desc, Throwable th)
	{	
		if(log_logAutomationException.isErrorEnabled())
		{
			Object args[] = new Object[]{desc, th};
			log_logAutomationException.error(msglogAutomationException.format(args), th);
		}
		return null;
	}
	
}
