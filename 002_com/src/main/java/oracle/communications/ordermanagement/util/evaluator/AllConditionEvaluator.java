/*
 * Matches when every source element equals the single pattern; with pattern A, [A, A] passes, [A,
 * B] fails, and an empty list passes.
 */
package oracle.communications.ordermanagement.util.evaluator;

import java.util.Collections;
import java.util.List;

public class AllConditionEvaluator<T> extends AbstractConditionEvaluator<T> {

    public AllConditionEvaluator(T pattern) {
        super(Collections.singleton(pattern));
    }

    @Override
    public boolean evaluate(List<T> source) {
        return getPatterns().containsAll(source);
    }

    @Override
    public String toString() {
        return "All " + getPatterns();
    }

}
