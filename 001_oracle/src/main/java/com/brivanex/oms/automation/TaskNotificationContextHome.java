/*
 * EJB home interface through which callers obtain a TaskNotificationContext for a
 * notification-triggered task, passing order, notification, session and cartridge details in a
 * single create call.
 */
package com.brivanex.oms.automation;

import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;
import com.brivanex.oms.security.OMSSession;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface TaskNotificationContextHome extends EJBHome
{
	/**
	 * Creation failures reach the caller as CreateException, and remote call failures as
	 * RemoteException.
	 */
	TaskNotificationContext create(
		long orderId,
		long notificationId,
		long orderHistoryId,
		String taskMnemonic,
		long viewId,
		String notificationName,
		int notificationType,
		long notificationHistoryId,
		OMSSession session,
		long automationId,
		String user,
		long cartridgeId, 
		XMLDataFormatFactory dataFormatFactory)
		throws CreateException, RemoteException;
}
