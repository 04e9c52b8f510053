/*
 * Tracks per-thread transaction state for request processing, and wraps JTA status checks and
 * rollback marking for the current thread's WebLogic transaction. A thread-local context starts as
 * a placeholder that throws IllegalStateException from most of its methods. Callers therefore set
 * a real context with setTransactionContext before work, and call clearTransactionContext
 * afterwards, which restores the placeholder. A second thread-local counter records how deeply
 * invocations are nested, so the outermost one can tell it sits on the transaction boundary;
 * increaseInvocationLevel and decreaseInvocationLevel must be called in pairs. The status,
 * activity and rollback helpers all read the thread's transaction through WebLogic's
 * TransactionHelper.
 */
package com.brivanex.oms.j2ee;

import com.brivanex.oms.OMSException;

import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

import oracle.communications.ordermanagement.transaction.impl.ThreadTransactionContextImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import weblogic.transaction.TxHelper;

public final class TransactionHelper {

    private final static Log LOG = LogFactory
            .getLog(TransactionHelper.class);

    /**
     * Placeholder context used when no real one is set; hasTransaction treats any context that is
     * not of this type as a registered transaction.
     */
    static private class IllegalStateTransactionContext extends ThreadTransactionContextImpl {
        @Override
        public void setRollbackOnlyWithReason(final String reasonTxt) throws IllegalStateException {
            final String msg = "No transaction associated with request";
            throw new IllegalStateException(msg);
        }

        @Override
        public void setRollbackOnlyWithReason(final String reasonTxt, final Throwable reasonThrowable) throws IllegalStateException {
            final String msg = "No transaction associated with request";
            throw new IllegalStateException(msg);
        }

        @Override
        public void onTransactionCompleted() {
            LOG.warn("Transaction completed with IllegalStateTransactionContext.");
        }

        @Override
        public Long getId() {
            final String msg = "No transaction associated with request";
            throw new IllegalStateException(msg);
        }

        @Override
        public void beforeCompletion() {
            final String msg = "No transaction associated with request";
            throw new IllegalStateException(msg);
        }
    }

    /**
     * Eagerly created single instance; the instance field tLocalTXDepth is shared by all callers
     * through it, while its values stay per thread.
     */
    private static TransactionHelper transactionHelper = new TransactionHelper();

    public static TransactionHelper getTransactionHelper() {
        return transactionHelper;
    }

    /**
     * Cannot be used 
     */
    private TransactionHelper() {

    }
    
    /**
     * Use ThreadLocal to store current TransactionContext.
     */
    private static ThreadLocal<TransactionContext> localCtx =
        new ThreadLocal<TransactionContext>() {
            // Gives each thread its own placeholder on first get(), so getTransactionContext never
            // returns null.
            protected TransactionContext initialValue() {
                return new IllegalStateTransactionContext();
            }
        };

    /**
     * Set the TransactionContext in this thread.
     * Overrides previous TransactionContext if any.
     */
    public void setTransactionContext(final TransactionContext ctx) {
        localCtx.set(ctx);
    }
    
    /**
     * Clear the TransactionContext in this thread.
     * When clearing, if transaction is completed, some objects need to notify
     * which are having a specified beans lifecycle which is dependent on 
     * the transaction (JTA transaction).
     */
    public void clearTransactionContext(final boolean isTransactionCompleted) {
        if (isTransactionCompleted) {
            // Notifies the context being replaced; this must happen before the placeholder is set
            // below, or the notification would reach the placeholder instead.
            final TransactionContext ctx = getTransactionContext();
                ctx.onTransactionCompleted();
        }
        localCtx.set(new IllegalStateTransactionContext());
        if (LOG.isDebugEnabled()) {
            LOG.debug("TransactionHelper.clearTransactionContext for thread["
                    + Thread.currentThread().getId() + "]");
        }
    } 
    
    /**
     * Return TransactionContext in this thread.
     */
    public TransactionContext getTransactionContext() {
        return localCtx.get();
    }
    
    /**
     * Return true if a TransactionContext is registered for the current thread
     * and false otherwise.
     * @return Return true if a TransactionContext is registered for the current
     * thread and false otherwise.
     */
    public boolean hasTransaction() {
        final TransactionContext ctx = getTransactionContext();
        return !(ctx instanceof IllegalStateTransactionContext);
    }

    public int getTransactionStatus(Transaction txn) throws OMSException {
	// A null transaction is reported as STATUS_NO_TRANSACTION rather than failing, so
	// isTransactionActive(null) returns false.
	if (txn == null) return Status.STATUS_NO_TRANSACTION;
	int status;
	try {
	    status = txn.getStatus();
	} catch (SystemException e) {
	    // Wraps the JTA SystemException, keeping it as the cause.
	    throw new OMSException(e.getMessage(),e);
	}
	return status;
    }
    
    public int getTransactionStatus() throws OMSException {
	Transaction txn = weblogic.transaction.TransactionHelper.getTransactionHelper().getTransaction();
	return  getTransactionStatus(txn);
    }
    
    public boolean isTransactionActive(int status) {    
	// Only STATUS_ACTIVE counts as active; marked-rollback, preparing, committed, unknown and any
	// unlisted code all give false.
	switch(status) {
	case Status.STATUS_ACTIVE: return true;
	case Status.STATUS_COMMITTED: return false;
	case Status.STATUS_COMMITTING: return false;
	case Status.STATUS_MARKED_ROLLBACK: return false;
	case Status.STATUS_NO_TRANSACTION: return false;
	case Status.STATUS_PREPARED: return false;
	case Status.STATUS_PREPARING: return false;
	case Status.STATUS_ROLLEDBACK: return false;
	case Status.STATUS_ROLLING_BACK: return false;
	case Status.STATUS_UNKNOWN: return false;
	default: return false;
	}
    }
    
    public boolean isTransactionActive(Transaction txn) throws OMSException {    
        return this.isTransactionActive(getTransactionStatus(txn));
    }
    
    public boolean isTransactionActive() throws OMSException {    
	Transaction txn = weblogic.transaction.TransactionHelper.getTransactionHelper().getTransaction();
	return this.isTransactionActive(txn);
    }
    
    public void checkIsTransactionActive() throws OMSException {
	if (!isTransactionActive()) {
	    // Reads the status a second time only to build the message; status2String turns the
	    // numeric code into a readable name.
	    int txnStatus  = getTransactionStatus();
	    throw new OMSException("Transaction is not active. Transaction[" 
		    		 + TxHelper.getTransactionId() + "] is in status[" + txnStatus + "][" 
		    		 + TxHelper.status2String(txnStatus)
		    		 + "] which does not allow processing of new requests.");
	}
    }

    /*
     * Code to determine if session facade created a new TX in current thread.
     * creates ThreadLocal instance and increases/decreases level of invocation.
     */
    final ThreadLocal<Integer> tLocalTXDepth = new ThreadLocal<Integer>();

    /**
     * @return true if invocation is on the TX boundary
     */
    public boolean increaseInvocationLevel() {
        // No stored depth means this is the outermost tracked call on this thread. Depth starts at
        // 0 there, so three nested calls store 0, 1, 2 and return true, false, false.
        if (tLocalTXDepth.get() == null) {
            tLocalTXDepth.set(new Integer(0));
            if (LOG.isTraceEnabled()) {
                LOG.trace("Increased - TX boundary");
            }
            return true;
        } else {
            tLocalTXDepth.set(tLocalTXDepth.get() + 1);
            if (LOG.isTraceEnabled()) {
                LOG.trace("Increased - not at the TX boundary - nesting level: "
                        + tLocalTXDepth.get());
            }
            return false;
        }
    }

    public void decreaseInvocationLevel() {
        Integer oldTXDepth = tLocalTXDepth.get();
        // Must follow a matching increase: if no depth is stored, unboxing null here throws
        // NullPointerException. At depth 0 the value is removed, so the next increase on this
        // thread is again a boundary. For example, unwinding the three nested calls steps 2 to 1,
        // 1 to 0, then removes the value.
        if (oldTXDepth == 0) {
            tLocalTXDepth.remove();
            if (LOG.isTraceEnabled()) {
                LOG.trace("Decreased - TX boundary");
            }
        } else {
            tLocalTXDepth.set(oldTXDepth - 1);
            if (LOG.isTraceEnabled()) {
                LOG.trace("Decreased - not at the TX boundary - nesting level: "
                        + oldTXDepth);
            }
        }
    }

    
    /**
     * Set RollbackOnly with weblogic.transaction.Transaction.
     * @param reasonTxt reason
     */
    public void setRollbackOnlyWithReason(final String reasonTxt) {
       // The cast requires the current JTA transaction to be a WebLogic transaction, which accepts
       // a reason text along with the rollback-only mark.
       Transaction tx =  weblogic.transaction.TransactionHelper.getTransactionHelper().getTransaction();
       ((weblogic.transaction.Transaction)tx).setRollbackOnly(reasonTxt);        
    } 

    /**
     * Set RollbackOnly with weblogic.transaction.Transaction.
     * @param reasonTxt reason
     * @param reasonThrowable cause of the rollback
     */
    public void setRollbackOnlyWithReason(final String reasonTxt, final Throwable reasonThrowable) {
       // Same as the single-argument form, but the throwable is also recorded as the cause of the
       // rollback.
       Transaction tx =  weblogic.transaction.TransactionHelper.getTransactionHelper().getTransaction();
       ((weblogic.transaction.Transaction)tx).setRollbackOnly(reasonTxt, reasonThrowable);        
    } 
    
}
