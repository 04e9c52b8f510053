// Stand-in for the application server's JTA transaction: a javax.transaction.Transaction that
// also gives its Xid and can be marked for rollback with a reason.
package weblogic.transaction;

import javax.transaction.xa.Xid;

public interface Transaction extends javax.transaction.Transaction {

  Xid getXid();

  void setRollbackOnly(String reason, Throwable reasonThrowable);
}
