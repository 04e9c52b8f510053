/*
 * Decides whether a list of values satisfies a pattern condition.
 */
package oracle.communications.ordermanagement.util.evaluator;

import java.util.List;

public interface ConditionEvaluator<T> {

    boolean evaluate(List<T> source);

}
