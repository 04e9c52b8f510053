package com.brivanex.oms.automation.plugin;

import com.brivanex.oms.automation.AutomationContext;
import com.brivanex.oms.automation.AutomationException;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;
import javax.jms.TextMessage;
import javax.naming.NamingException;

/**
 * Remote interface of an automator. The deploy tools name it as the remote of every automator
 * session bean they generate, with AutomatorHome as its home; AbstractAutomator implements it, so
 * local automators are called through the same methods.
 */
public interface Automator extends EJBObject {

    /**
     * Runs the automator for an event, with the event's XML (or null to read the order from the
     * context), the automation context and the JMS priority of the event.
     */
    void _runAutomator(String inputXML, AutomationContext context, int priority)
        throws AutomationException, RemoteException;

    /**
     * Returns a configuration value of the automator (an environment entry).
     */
    Object getConfig(String name) throws NamingException, RemoteException;

    /**
     * Returns a configuration value of the automator, or the default when it has none.
     */
    Object getConfig(String name, Object defaultValue) throws RemoteException;

    /**
     * Extracts the correlation ID from an inbound reply message.
     */
    String extractCorrelationId(TextMessage inboundMessage) throws RemoteException;

    /**
     * Marks the transaction of the automator for rollback with a reason.
     */
    void _setRollbackOnly(String reasonTxt, Throwable reasonThrowable) throws RemoteException;
}
