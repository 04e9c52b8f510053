package oracle.communications.ordermanagement.validation;

import java.util.EventListener;

/**
 * Extends EventListener so it fits the standard java.util event listener model; one callback per
 * evaluated constraint behavior.
 */
public interface BehaviorEvaluationListener extends EventListener {

    /**
     * Method called when a constraint behavior was
     * evaluated against a cartridge
     *
     * @param event contains the result of applying a constraint behavior.
     */
    void constraintBehaviorEvaluated(ConstraintBehaviorEvent event);

}
