/*
 * Matches when at least one source element is in the pattern set, stopping at the first hit; with
 * set {A, B}, [C, B] passes, and an empty list fails.
 */
package oracle.communications.ordermanagement.util.evaluator;

import java.util.List;
import java.util.Set;

public class AnyConditionEvaluator<T> extends AbstractConditionEvaluator<T> {

    public AnyConditionEvaluator(Set<T> patterns) {
        super(patterns);
    }

    @Override
    public boolean evaluate(List<T> source) {
        for (T element : source) {
            if (getPatterns().contains(element)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "Any " + getPatterns();
    }

}
