/*
 * Remote EJB home; create returns a ControllerEJB and declares RemoteException and
 * CreateException.
 */
package com.brivanex.oms.security;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ControllerHome extends EJBHome {
    public ControllerEJB create() throws RemoteException, CreateException;
}
