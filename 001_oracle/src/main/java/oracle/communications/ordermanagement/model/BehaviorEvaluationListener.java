package oracle.communications.ordermanagement.model;

import java.util.EventListener;

/**
 * A constraint result event listener.
 */
public interface BehaviorEvaluationListener extends EventListener
{
  /**
   * Fired when a constraint has been evaluated.
   * 
   * @param event The event containing the details about the evaluation.
   */
  public void constraintBehaviorEvaluated(ConstraintBehaviorEvent event);
}
