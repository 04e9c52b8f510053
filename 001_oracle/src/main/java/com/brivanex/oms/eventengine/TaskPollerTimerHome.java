/*
 * EJB home that creates TaskPollerTimer remote instances for clients.
 */
package com.brivanex.oms.eventengine;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface TaskPollerTimerHome extends EJBHome {
	public TaskPollerTimer create() throws CreateException, RemoteException;
}
