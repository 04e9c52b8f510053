package oracle.communications.ordermanagement.orchestration.execution;

import oracle.communications.ordermanagement.util.TransactionalResourceGuard;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <code>OrchestrationPlanGuard</code> allows a synchronized access to order
 * component orchestration plans enlisted in transactions.
 * 
 */
public class OrchestrationPlanGuard extends TransactionalResourceGuard<Long, Long> {
  private static final Log LOG = LogFactory
      .getLog(OrchestrationPlanGuard.class);

  /**
   * Created eagerly when the class loads, so instance() never returns null and needs no locking.
   */
  private static OrchestrationPlanGuard guard = new OrchestrationPlanGuard();

  /**
   * Creates a <code>OrchestrationPlanGuard</code>.
   * <p>
   * The constructor is protected as the <code>OrchestrationPlanGuard</code> is
   * singleton and should be obtained via {@link #instance()}.
   * 
   * @see #instance()
   */
  protected OrchestrationPlanGuard() {
    // Protected rather than private, so subclasses can still be built; instance() returns only the
    // shared one.
    super();
  }

  /**
   * Returns the only one instance of <code>OrchestrationPlanGuard</code>.
   * 
   * @return the only one instance of <code>OrchestrationPlanGuard</code>
   * @see #OrchestrationPlanGuard()
   */
  public static OrchestrationPlanGuard instance() {
    // Every caller shares this guard, so access to a plan is coordinated across all transactions
    // in the process.
    return guard;
  }

}
