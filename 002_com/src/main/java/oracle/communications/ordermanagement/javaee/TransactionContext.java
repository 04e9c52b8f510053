package oracle.communications.ordermanagement.javaee;

import javax.transaction.SystemException;

/**
 * The transaction a request thread works in, as held by TransactionHelper for that thread.
 */
public interface TransactionContext {

    /**
     * @return the id of the transaction; shared resources taken in the transaction are held under it
     */
    Long getId();

    /**
     * Marks the transaction for rollback only, giving the reason.
     */
    void setRollbackOnlyWithReason(String reasonTxt) throws IllegalStateException, SystemException;

    /**
     * Marks the transaction for rollback only, giving the reason and the exception that caused it.
     */
    void setRollbackOnlyWithReason(String reasonTxt, Throwable reasonThrowable) throws IllegalStateException, SystemException;

    /**
     * Called before the transaction completes.
     */
    void beforeCompletion();

    /**
     * Called once the transaction has completed; releases what the transaction held.
     */
    void onTransactionCompleted();
}
