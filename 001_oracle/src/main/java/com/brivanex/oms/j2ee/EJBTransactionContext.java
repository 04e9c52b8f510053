package com.brivanex.oms.j2ee;

import javax.ejb.EJBContext;
import javax.ejb.EJBException;
import javax.transaction.RollbackException;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

import oracle.communications.ordermanagement.transaction.impl.ThreadTransactionContextImpl;

public class EJBTransactionContext extends  ThreadTransactionContextImpl {
    private final EJBContext context;
    final Long transactionId;

    public EJBTransactionContext(EJBContext context) {
        this.context = context;
        // The id comes from the shared counter in the superclass, so each context gets the next
        // value; getIdValue's behaviour is not shown here.
        transactionId = getIdValue().addAndGet( 1L );
        // The bean clears this context from its thread before the container completes the
        // transaction, so the transaction itself hands the context its completion.
        Transaction tx = weblogic.transaction.TransactionHelper.getTransactionHelper().getTransaction();
        if (tx != null) {
            try {
                tx.registerSynchronization(new Synchronization() {
                    @Override
                    public void beforeCompletion() {
                        EJBTransactionContext.this.beforeCompletion();
                    }

                    @Override
                    public void afterCompletion(int status) {
                        onTransactionCompleted();
                    }
                });
            } catch (RollbackException | SystemException e) {
                throw new EJBException(e);
            }
        }
    }

    /**
     * Binds a context over the container's transaction to the thread when the thread has none.
     *
     * @return true when a context was bound here, and so must be cleared by the caller
     */
    public static boolean bind(EJBContext context) {
        boolean newTransaction = !TransactionHelper.getTransactionHelper().hasTransaction();
        if (newTransaction)
            TransactionHelper.getTransactionHelper().setTransactionContext(new EJBTransactionContext(context));
        return newTransaction;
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
