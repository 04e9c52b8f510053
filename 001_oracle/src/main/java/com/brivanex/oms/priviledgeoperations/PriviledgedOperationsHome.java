/*
 * Local EJB home whose create method returns a PriviledgedOperations reference.
 */
package com.brivanex.oms.priviledgeoperations;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface PriviledgedOperationsHome extends EJBLocalHome {
    public PriviledgedOperations create() throws CreateException;
}
