/*
 * Keeps one transaction context and one nesting depth per thread, and answers status questions by
 * asking WebLogic for the transaction bound to the current thread. A thread starts with a
 * placeholder context that throws IllegalStateException on most calls. setTransactionContext
 * installs a real context, and clearTransactionContext optionally tells it the transaction
 * completed before putting a new placeholder back. hasTransaction reports whether a real context
 * is installed. Callers must pair increaseInvocationLevel with decreaseInvocationLevel so that the
 * first increase on a thread marks the outer transaction boundary and the matching last decrease
 * clears the depth again.
 */
package com.brivanex.oms.j2ee;

import com.brivanex.oms.OMSException;

import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.Xid;

import oracle.communications.ordermanagement.javaee.TransactionContext;
import oracle.communications.ordermanagement.transaction.impl.ThreadTransactionContextImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import weblogic.transaction.TxHelper;

public final class TransactionHelper {
	private static final Log LOG = LogFactory.getLog(TransactionHelper.class);
	public static final String EXCEPTION_FOR_TRACING = "Exception for tracing";
	
	/**
	 * Stands in when a thread has no real context. Every method that needs a transaction throws
	 * IllegalStateException, while onTransactionCompleted only logs a warning. hasTransaction
	 * relies on this type to tell "no transaction" apart from a real context.
	 */
	private static class IllegalStateTransactionContext extends ThreadTransactionContextImpl {
		@Override
		public void setRollbackOnlyWithReason(String reasonTxt) throws IllegalStateException {
			throw new IllegalStateException("No transaction associated with request");
		}

        @Override
        public void setRollbackOnlyWithReason(String reasonTxt, Throwable reasonThrowable) throws IllegalStateException {
        	throw new IllegalStateException("No transaction associated with request");
        }

		@Override
		public void onTransactionCompleted() {
			LOG.warn("Transaction completed with IllegalStateTransactionContext.");
		}
		@Override
		public Long getId() {
			throw new IllegalStateException("No transaction associated with request");
		}

		@Override
		public void beforeCompletion() {
			throw new IllegalStateException("No transaction associated with request");
		}
	}

	/**
	 * Single shared instance, so the non-static tLocalTXDepth field below effectively exists once
	 * per thread.
	 */
	private static TransactionHelper transactionHelper = new TransactionHelper();
	/**
	 * The initial value is created lazily on the first get of each thread, so
	 * getTransactionContext returns a placeholder rather than null unless a caller stores null
	 * explicitly.
	 */
	private static ThreadLocal<TransactionContext> localCtx = new ThreadLocal<TransactionContext>(){
		@Override
		protected TransactionContext initialValue() {
			return new IllegalStateTransactionContext();
		}
	};

	public static TransactionHelper getTransactionHelper() {
		return transactionHelper;
	}

	private TransactionHelper() {
	}
	
	// Generic stuff
	
	public void setTransactionContext(TransactionContext ctx) {
		localCtx.set(ctx);
	}

	/**
	 * When the flag is true, the current context is notified before it is replaced. If that
	 * context is still the placeholder, the notification only logs a warning. The context is
	 * replaced with a fresh placeholder rather than removed, so hasTransaction returns false
	 * afterwards either way.
	 */
	public void clearTransactionContext(boolean isTransactionCompleted) {
		if (isTransactionCompleted) {
			TransactionContext ctx = getTransactionContext();
			ctx.onTransactionCompleted();
		}
		localCtx.set(new IllegalStateTransactionContext());
		if (LOG.isDebugEnabled()) {
			LOG.debug("TransactionHelper.clearTransactionContext for thread[" + Thread.currentThread().getId() + "]");
		}
	}
	
	public TransactionContext getTransactionContext() {
		return localCtx.get();
	}

	/**
	 * The result depends only on the type of the stored context, not on the WebLogic transaction
	 * state. A real context whose transaction has already ended still counts as true until
	 * clearTransactionContext runs.
	 */
	public boolean hasTransaction() {
		TransactionContext ctx = getTransactionContext();
		return !(ctx instanceof IllegalStateTransactionContext);
	}
	
	// Wls implementation only
	public int getTransactionStatus() throws OMSException {
		javax.transaction.Transaction txn = weblogic.transaction.TransactionHelper.getTransactionHelper().getTransaction();
		return getTransactionStatus(txn);
	}
	
	/**
	 * A null transaction maps to STATUS_NO_TRANSACTION instead of failing. A SystemException from
	 * the transaction manager is rethrown as OMSException with the original as its cause.
	 */
	public int getTransactionStatus(javax.transaction.Transaction txn) throws OMSException {
		if (txn == null) {
			return Status.STATUS_NO_TRANSACTION;
		} 
		try {
			return txn.getStatus();
		} catch (SystemException ex) {
			throw new OMSException(ex.getMessage(), ex);
		}
	}


	public boolean isTransactionActive(javax.transaction.Transaction txn) throws OMSException {
		return isTransactionActive(getTransactionStatus(txn));
	}

	/**
	 * Only STATUS_ACTIVE counts. A transaction that is marked for rollback, preparing or
	 * committing returns false, so new work is refused as soon as rollback is requested.
	 */
	public boolean isTransactionActive(int status) {
		boolean result;
		switch(status) {
		case Status.STATUS_ACTIVE:
			result = true;
			break;
		default:
			result = false;
		}
		return result;
	}

	public boolean isTransactionActive() throws OMSException {
		javax.transaction.Transaction txn = weblogic.transaction.TransactionHelper.getTransactionHelper().getTransaction();
		return isTransactionActive(txn);
	}
	
	/**
	 * Reads the status a second time only to build the message, and status2String turns the
	 * numeric status into a readable name.
	 */
	public void checkIsTransactionActive() throws OMSException {
		if (!isTransactionActive()) {
			int txnStatus = getTransactionStatus();
			throw new OMSException("Transaction is not active. Transaction[" + TxHelper.getTransactionId() + "] is in status[" + txnStatus + "][" + TxHelper.status2String(txnStatus) + "] which does not allow processing of new requests.");
		}
	}
	/**
	 * Nesting depth of the current thread, where null means the thread is outside any tracked
	 * boundary. The value 0 is the outermost level.
	 */
	final ThreadLocal<Integer> tLocalTXDepth = new ThreadLocal<Integer>();
	
	/**
	 * The first call on a thread stores 0 and returns true to signal the outer boundary. Later
	 * calls increment the depth and return false. For example, three nested calls leave the depth
	 * at 0, 1 and then 2, returning true, false and false.
	 */
	public boolean increaseInvocationLevel() {
		if (tLocalTXDepth.get() == null) {
	          tLocalTXDepth.set(0);
	          if (LOG.isDebugEnabled()) {
	            // Add the stack trace to show the transaction source!
	            Xid xid = TransactionHelper.getCurrentTXXid();
	            if(xid != null)
	            	{
	            // The OMSException is built only so the log entry carries the caller's stack
	            // trace. It is never thrown.
	            LOG.debug(String.format("[OSM TX Management] [XID: %s] OSM transaction state object is created with initial state (nesting level 0). The source location is denoted in the following stack trace:",xid.toString()),
	                new OMSException(TransactionHelper.EXCEPTION_FOR_TRACING));
	            	}
	            else
	            {
	            	LOG.debug("There should be an alive transaction, but there is none!");
	            }
	          }
	          return true;
	        }
	        else
	        {
	          tLocalTXDepth.set(tLocalTXDepth.get() + 1);
	          if (LOG.isDebugEnabled()) {
	            // Add the stack trace to show the transaction source!
	            Xid xid = TransactionHelper.getCurrentTXXid();
	            if(xid != null)
           	{
	            LOG.debug(String.format("[OSM TX Management] [XID: %s] OSM transaction state object present and the nesting level is increased to %d. The source location is denoted in the following stack trace:",xid.toString(), tLocalTXDepth.get()),
	                new OMSException(TransactionHelper.EXCEPTION_FOR_TRACING));
           	}
            else
           	{
           	LOG.debug("There should be an alive transaction, but there is none!");           	
       		}
	          }
	          if (LOG.isTraceEnabled()) {
	            LOG.trace("Increased - not at the TX boundary - nesting level: " + tLocalTXDepth.get());
	          }
	          return false;
	        }
	}

	
	/**
	 * Undoes one increaseInvocationLevel. With no depth stored, it logs and returns without any
	 * change. At depth 0 it removes the value, so the next increase again returns true. Otherwise
	 * it decrements the depth. For example, starting from depth 2, three calls go to 1, then 0,
	 * then remove the value.
	 */
	public void decreaseInvocationLevel() {
		final Integer oldTXDepth = tLocalTXDepth.get();
		if (oldTXDepth == null ) {
	          Xid xid = TransactionHelper.getCurrentTXXid();
	          if(xid != null)
	          {
	          LOG.warn(String.format("[OSM TX Management] [XID: %s] There was a transaction management object expected on the thread, which seems to be disposed already or it was never created before. Please check your logs for transaction initialization errors. If you have debug logging enabled for %s seek entries for XID %s",
	              xid .toString(),TransactionHelper.class.getName(),xid .toString()));
	          return;
	          						   
	          }
	          else
	          {
	          LOG.debug("There should be an alive transaction, but there is none!");
	          return;
			  }
		}
		
		if (oldTXDepth == 0) {
			// Being at level 0 means we reached the outer boundary, and the transaction state is no more valid. So just delete the state
			// so that it will be reinitialized if the transaction is reentered
			tLocalTXDepth.remove();
			
			if(LOG.isDebugEnabled())
				{
				 // Add the stack trace to show the transaction source!
				Xid xid = TransactionHelper.getCurrentTXXid();
				if(xid != null)
				{
				LOG.debug(String.format("[OSM TX Management] [XID: %s] OSM transaction state object is about to be disposed as we reached the outer transaction boundary. The source location is denoted in the following stack trace:",xid.toString()),
						 new OMSException(TransactionHelper.EXCEPTION_FOR_TRACING));
				}
				else
				{
				LOG.debug("There should be an alive transaction, but there is none!");
				}
			
            }

		} else {
			tLocalTXDepth.set(oldTXDepth - 1); 
			if(LOG.isDebugEnabled())
			{
			 // Add the stack trace to show the transaction source!
			Xid xid = TransactionHelper.getCurrentTXXid();
			if(xid != null)
			{
		 	LOG.debug(String.format("[OSM TX Management] [XID: %s] OSM transaction state object is present and the nesting level is decreased to %d. The source location is denoted in the following stack trace:",xid.toString(), tLocalTXDepth.get()),
			 new OMSException(TransactionHelper.EXCEPTION_FOR_TRACING));
			}
			else
			{
			LOG.debug("There should be an alive transaction, but there is none!");
			}
		
		  }
		}

	}

	/**
	 * Casts to the WebLogic Transaction type to reach getXid. It returns null when no transaction
	 * is bound to the thread, and the logging paths above check for that case.
	 */
	public static Xid getCurrentTXXid() {
	    weblogic.transaction.Transaction tx = (weblogic.transaction.Transaction) weblogic.transaction.TransactionHelper.getTransactionHelper().getTransaction();
	    return tx != null ? tx.getXid() : null;
	}

	
	/**
	 * Supplies a generic exception so the rollback reason always carries a throwable, even for
	 * functional decisions that have no real error.
	 */
	public void setRollbackOnlyWithReason(String reasonTxt) {
		Exception proFormaException = new OMSException("Rollback caused by functional decision");
		setRollbackOnlyWithReason(reasonTxt, proFormaException);
	}
	
	/**
	 * Acts on the WebLogic transaction bound to the thread, not on the context stored in localCtx.
	 */
	public void setRollbackOnlyWithReason(String reasonTxt, Throwable reasonThrowable) {
	    weblogic.transaction.Transaction tx = (weblogic.transaction.Transaction) weblogic.transaction.TransactionHelper.getTransactionHelper().getTransaction();
	    tx.setRollbackOnly(reasonTxt, reasonThrowable);
	}
}
