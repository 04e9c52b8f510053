/*
 * Matches when no source element is in the pattern set, the inverse of the Any evaluator.
 */
package oracle.communications.ordermanagement.util.evaluator;

import java.util.List;
import java.util.Set;

public class NoneConditionEvaluator<T> extends AbstractConditionEvaluator<T> {

    public NoneConditionEvaluator(Set<T> patterns) {
        super(patterns);
    }

    @Override
    public boolean evaluate(List<T> source) {
        // fails as soon as any source element is in the configured set
        for (T element : source) {
            if (getPatterns().contains(element)) {
                return false;
            }
        }
        // Reached only when nothing matched; with set {A}, [B, C] passes and an empty list passes
        // too.
        return true;
    }

    @Override
    public String toString() {
        return "None " + getPatterns();
    }

}
