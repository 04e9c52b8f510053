// Stand-in for the application server's transaction helper: gives the JTA transaction bound to
// the current thread. It works over the standard TransactionSynchronizationRegistry that a Java
// EE container binds at java:comp/TransactionSynchronizationRegistry.
package weblogic.transaction;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.TransactionSynchronizationRegistry;

public class TransactionHelper {

  static final String REGISTRY_JNDI_NAME = "java:comp/TransactionSynchronizationRegistry";

  private static final TransactionHelper INSTANCE = new TransactionHelper();

  private TransactionHelper() {
  }

  public static TransactionHelper getTransactionHelper() {
    return INSTANCE;
  }

  /**
   * Returns the transaction bound to the current thread, as a weblogic.transaction.Transaction, or
   * null when there is none or no registry is bound.
   */
  public javax.transaction.Transaction getTransaction() {
    TransactionSynchronizationRegistry registry = lookupRegistry();
    if (registry == null) {
      return null;
    }
    Object key = registry.getTransactionKey();
    return key == null ? null : new RegistryTransaction(registry, key);
  }

  private static TransactionSynchronizationRegistry lookupRegistry() {
    try {
      InitialContext ctx = new InitialContext();
      try {
        return (TransactionSynchronizationRegistry) ctx.lookup(REGISTRY_JNDI_NAME);
      } finally {
        ctx.close();
      }
    } catch (NamingException e) {
      return null;
    }
  }
}
