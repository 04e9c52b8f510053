/*
 * Holds the pattern set the evaluators share and defines equality: two evaluators are equal only
 * when they are the exact same class and have equal pattern sets, so Any and None over one set
 * differ.
 */
package oracle.communications.ordermanagement.util.evaluator;

import java.util.Set;

public abstract class AbstractConditionEvaluator<T> implements ConditionEvaluator<T> {

    private final Set<T> patterns;

    public AbstractConditionEvaluator(Set<T> patterns) {
        super();
        this.patterns = patterns;
    }

    public Set<T> getPatterns() {
        return patterns;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof AbstractConditionEvaluator && obj.getClass() == getClass()) {
            @SuppressWarnings("unchecked")
            AbstractConditionEvaluator<T> other = (AbstractConditionEvaluator<T>) obj;
            return getPatterns().equals(other.getPatterns());
        }
        return false;
    }

}
