package com.brivanex.oms.j2ee;

import javax.ejb.EJBContext;

import oracle.communications.ordermanagement.transaction.impl.ThreadTransactionContextImpl;

public class EJBTransactionContext extends  ThreadTransactionContextImpl {
    private final EJBContext context;
    final Long transactionId;

    public EJBTransactionContext(EJBContext context) {
        this.context = context;
        // The id comes from the shared counter in the superclass, so each context gets the next
        // value; getIdValue's behaviour is not shown here.
        transactionId = getIdValue().addAndGet( 1L );
    }

    @Override
    public void setRollbackOnlyWithReason(String reasonTxt)
        throws IllegalStateException {
        // Rollback is delegated to the EJB container's context and does not use the inherited
        // thread-based handling. The EJB context takes no reason.
        context.setRollbackOnly();
    }

    @Override
    public void setRollbackOnlyWithReason(String reasonTxt, Throwable reasonThrowable)
        throws IllegalStateException {
        context.setRollbackOnly();
    }

    @Override
    public Long getId() {
        return transactionId;
    }
}
