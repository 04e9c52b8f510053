/*
 * Remote EJB interface that hands out a commonj TimerManager, looked up through JNDI naming.
 */
package com.brivanex.oms.eventengine;

import commonj.timers.TimerManager;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;
import javax.naming.NamingException;

public interface TaskPollerTimer extends EJBObject {
	
	public TimerManager getTimerManager() throws NamingException, RemoteException;
	
}
