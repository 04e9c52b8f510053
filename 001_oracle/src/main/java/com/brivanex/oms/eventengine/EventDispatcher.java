/*
 * Remote interface for subscribing listeners to, and unsubscribing them from, task,
 * order-notification, system-notification and task-notification events, plus cache refresh calls;
 * it also takes poller callbacks through PollerListener. Each subscription is scoped by namespace,
 * version and listener name.
 */
package com.brivanex.oms.eventengine;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.poller.PollerListener;

import java.rmi.RemoteException;
import java.util.Collection;

import oracle.communications.ordermanagement.model.order.TaskExecutionMode;

public interface EventDispatcher extends PollerListener {
	
	void registerTaskEvent(String taskName, Collection<TaskExecutionMode.Type> executionModes, String namespace, String version, String listenerName) throws OMSException, RemoteException;
	
	void unregisterTaskEvent(String taskName, String namespace, String version, String listenerName) throws OMSException, RemoteException;
	
	void registerOrderNotificationEvent(String notificationName, String orderType, String orderSource, String state, String namespace, String version, String listenerName) throws OMSException, RemoteException;
	
	/**
	 * Unlike the matching register call, this takes no state argument, so state plays no part in
	 * choosing what is removed.
	 */
	void unregisterOrderNotificationEvent(String notificationName, String orderType, String orderSource, String namespace, String version, String listenerName) throws OMSException, RemoteException;
	
	void registerSystemNotificationEvent(String notificationName, String namespace, String version, String listenerName) throws OMSException, RemoteException;
	
	void unregisterSystemNotificationEvent(String notificationName, String namespace, String version, String listenerName) throws OMSException, RemoteException;
	
	void registerTaskNotificationEvent(String taskName, String notificationName, String namespace, String version, String listenerName, Collection<TaskExecutionMode.Type> executionModes) throws OMSException, RemoteException;
	
	/**
	 * Takes no notification name or execution modes, so the task, namespace, version and listener
	 * alone decide what is removed.
	 */
	void unregisterTaskNotificationEvent(String taskName, String namespace, String version, String listenerName) throws OMSException, RemoteException;
	
	/**
	 * Only namespace and version are given, with no event or listener name.
	 */
	void unregisterEvents(String namespace, String version) throws OMSException, RemoteException;
	
	void refreshCache() throws RemoteException;
	
	void refreshLocalServerCache() throws RemoteException;
}
