package com.brivanex.oms.automation.plugin;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home interface of the automator session beans that the deploy tools generate.
 */
public interface AutomatorHome extends EJBHome {

    /**
     * Clients call this on the home to obtain a remote Automator.
     */
    Automator create() throws CreateException, RemoteException;
}
