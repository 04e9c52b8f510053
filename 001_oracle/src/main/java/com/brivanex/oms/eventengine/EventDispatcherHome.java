/*
 * EJB home that creates EventDispatcher remote instances for clients.
 */
package com.brivanex.oms.eventengine;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface EventDispatcherHome extends EJBHome {

	public EventDispatcher create() throws CreateException, RemoteException;
}
