package com.brivanex.oms.security;

import javax.ejb.EJBLocalObject;

/**
 * Local EJB that listens for the transaction of the current thread.
 */
public interface ThreadTransactionListener extends EJBLocalObject {

    /**
     * Be sure to call this method only after a transaction has been started
     *     
     * */
    public void startlistenThreadTransaction(ThreadTransactionListener ttlEJB, long requestId);
}
