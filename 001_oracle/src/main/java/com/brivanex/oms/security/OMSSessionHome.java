/*
 * Remote EJB home creating OMSCoreSession beans, either with no arguments or with a user ID
 * string.
 */
package com.brivanex.oms.security;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface OMSSessionHome extends EJBHome {
    public OMSCoreSession create() throws RemoteException, CreateException;
    public OMSCoreSession create(String userID) throws RemoteException, CreateException;
}
