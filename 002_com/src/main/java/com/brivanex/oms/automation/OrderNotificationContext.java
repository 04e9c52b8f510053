/*
 * Combines order access with notification identity. It adds an acknowledgement flag that
 * automation can set during its run, and a way to read the order state the notification carries.
 */
package com.brivanex.oms.automation;

import com.brivanex.oms.model.order.statePolicy.OrderState;

import java.rmi.RemoteException;

public interface OrderNotificationContext extends OrderContext, NotificationContext {

	public void ackNotificationOnExit() throws AutomationException, RemoteException;
	public boolean getNotificationAckStatus() throws AutomationException, RemoteException;
    /**
     * Order State for Notifications
     * 
     */
    public OrderState.Type getOrderState();
}
