/*
 * Transaction context backed by a UserTransaction, with an id drawn from the counter returned by
 * getIdValue. Both rollback methods mark rollback only while the UserTransaction reports
 * STATUS_ACTIVE and otherwise do nothing. The actual marking goes through TransactionHelper to the
 * WebLogic transaction on the current thread.
 */
package com.brivanex.oms.j2ee;

import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import oracle.communications.ordermanagement.transaction.impl.ThreadTransactionContextImpl;

public class UserTransactionContext extends ThreadTransactionContextImpl {
	private final UserTransaction userTransaction;


	final Long transactionId;

	public UserTransactionContext(UserTransaction userTransaction) {
		// The id is the counter value after incrementing it, so each new context gets the next
		// number in sequence.
		transactionId = getIdValue().addAndGet(1L);
		this.userTransaction = userTransaction;
	}

	@Override
	public void setRollbackOnlyWithReason(String reasonTxt) throws IllegalStateException, SystemException {
		if (TransactionHelper.getTransactionHelper().isTransactionActive(userTransaction.getStatus())) {
			TransactionHelper.getTransactionHelper().setRollbackOnlyWithReason(reasonTxt);
		}
	}

	@Override
	public void setRollbackOnlyWithReason(String reasonTxt, Throwable reasonThrowable) throws IllegalStateException, SystemException {
		if (TransactionHelper.getTransactionHelper().isTransactionActive(userTransaction.getStatus())) {
			TransactionHelper.getTransactionHelper().setRollbackOnlyWithReason(reasonTxt, reasonThrowable);
		}
	}

	@Override
	public Long getId() {
		return transactionId;
	}
}
