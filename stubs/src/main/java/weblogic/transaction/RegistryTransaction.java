// Part of the stand-in for the application server's transaction helper: the current JTA
// transaction seen through the TransactionSynchronizationRegistry. The registry's transaction key
// names the transaction; commit, rollback and resource enlistment stay with the container.
package weblogic.transaction;

import java.nio.charset.StandardCharsets;

import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.TransactionSynchronizationRegistry;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Presents the registry's current transaction, named by its transaction key, as a Transaction.
 * Status, rollback marking and synchronizations go to the registry. Commit, rollback,
 * enlistResource and delistResource always throw SystemException, unlike JTA, where they end the
 * transaction or enlist the resource.
 */
class RegistryTransaction implements Transaction {

  private final TransactionSynchronizationRegistry registry;

  private final Object key;

  RegistryTransaction(TransactionSynchronizationRegistry registry, Object key) {
    this.registry = registry;
    this.key = key;
  }

  @Override
  public Xid getXid() {
    final byte[] globalId = key.toString().getBytes(StandardCharsets.UTF_8);
    return new Xid() {
      @Override
      public int getFormatId() {
        return 0;
      }

      @Override
      public byte[] getGlobalTransactionId() {
        return globalId.clone();
      }

      @Override
      public byte[] getBranchQualifier() {
        return new byte[0];
      }

      @Override
      public String toString() {
        return key.toString();
      }
    };
  }

  /**
   * Marks the transaction for rollback; the reason is not kept.
   */
  @Override
  public void setRollbackOnly(String reason, Throwable reasonThrowable) {
    registry.setRollbackOnly();
  }

  @Override
  public void setRollbackOnly() {
    registry.setRollbackOnly();
  }

  @Override
  public int getStatus() {
    return registry.getTransactionStatus();
  }

  @Override
  public void registerSynchronization(Synchronization sync) {
    registry.registerInterposedSynchronization(sync);
  }

  @Override
  public void commit() throws SystemException {
    throw new SystemException("The container commits transaction " + key);
  }

  @Override
  public void rollback() throws SystemException {
    throw new SystemException("The container rolls back transaction " + key + "; use setRollbackOnly");
  }

  @Override
  public boolean enlistResource(XAResource xaRes) throws SystemException {
    throw new SystemException("The container enlists resources in transaction " + key);
  }

  @Override
  public boolean delistResource(XAResource xaRes, int flag) throws SystemException {
    throw new SystemException("The container delists resources from transaction " + key);
  }

  @Override
  public String toString() {
    return key.toString();
  }
}
