/*
 * Local EJB home whose create method returns a ThreadTransactionListener reference.
 */
package com.brivanex.oms.security;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface ThreadTransactionListenerHome extends EJBLocalHome {
    public ThreadTransactionListener create() throws CreateException;
}
