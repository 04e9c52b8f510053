package com.brivanex.oms.automation;

import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;
import com.brivanex.oms.security.OMSSession;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * OrderDataChangeNotificationContextHome home interface for Home invocations.
 */
public interface OrderDataChangeNotificationContextHome extends EJBHome {
	
	
    /**
     * Creates a OrderDataChangeNotificationContext (remote) object.
     *
     * @param orderId Order ID.
     * @param notificationId Notification ID.
     * @param notificationHistoryId Notification History ID.
     * @param notificationName Notification mnemonic.
     * @param notificationType Notification type.
     * @param viewId View ID.
     * @param session Automation Session.
     * @param automationId Automations identifier for this automation.
     * @param user OMS user ID.
     * @param cartridgeId Cartridge ID.
     * @param dataFormatFactory XML data format factory.
     * @return Data change order notification context.
     * @throws CreateException CreateException.
     * @throws RemoteException RemoteException.
     */
	
    OrderDataChangeNotificationContext create(long orderId, long notificationId, long notificationHistoryId,
            String notificationName, int notificationType, long viewId, OMSSession session, long automationId, 
            String user, long cartridgeId, 
            	XMLDataFormatFactory dataFormatFactory) throws CreateException, RemoteException;
}
