package com.brivanex.oms.automation;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * NotificationContextHome home interface for Home invocations.
 */
public interface NotificationContextHome extends EJBHome {

    /**
     * Creates a NotificationContext (remote) object.
     *
     * @param notificationName Notification name.
     * @param orderId Order ID.
     * @param viewId View ID.
     * @return Notification context.
     * @exception CreateException CreateException.
     * @exception RemoteException RemoteException.
     */
    NotificationContext create(String notificationName, long orderId, long viewId)
        throws CreateException, RemoteException;

}
