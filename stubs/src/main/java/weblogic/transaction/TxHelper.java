// Stand-in for the application server's transaction utility: the id of the current transaction
// and a readable name for a javax.transaction.Status value.
package weblogic.transaction;

import javax.transaction.Status;

public final class TxHelper {

  private TxHelper() {
  }

  /**
   * Returns the id of the transaction bound to the current thread, or null when there is none.
   */
  public static String getTransactionId() {
    Transaction tx = (Transaction) TransactionHelper.getTransactionHelper().getTransaction();
    return tx == null ? null : tx.getXid().toString();
  }

  public static String status2String(int status) {
    switch (status) {
    case Status.STATUS_ACTIVE:
      return "Active";
    case Status.STATUS_MARKED_ROLLBACK:
      return "Marked rollback";
    case Status.STATUS_PREPARED:
      return "Prepared";
    case Status.STATUS_COMMITTED:
      return "Committed";
    case Status.STATUS_ROLLEDBACK:
      return "Rolled back";
    case Status.STATUS_UNKNOWN:
      return "Unknown";
    case Status.STATUS_NO_TRANSACTION:
      return "No transaction";
    case Status.STATUS_PREPARING:
      return "Preparing";
    case Status.STATUS_COMMITTING:
      return "Committing";
    case Status.STATUS_ROLLING_BACK:
      return "Rolling back";
    default:
      return "Status " + status;
    }
  }
}
