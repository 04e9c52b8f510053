package oracle.communications.ordermanagement.eventengine;

import java.util.EnumMap;
import java.util.Map;

/**
 * The result of one poller call: a count for every result status, zero until added to, and
 * whether the call left no work for the poller.
 */
public class PollerResultImpl implements PollerResult {

    private final Map<ResultStatus, Integer> processingResults = new EnumMap<ResultStatus, Integer>(ResultStatus.class);

    /**
     * Stays true unless setWorkComplete(false) is called.
     */
    private boolean workComplete = true;

    public PollerResultImpl() {
        // Every status starts at 0, so add never unboxes a missing count.
        for (ResultStatus status : ResultStatus.values()) {
            processingResults.put(status, 0);
        }
    }

    /**
     * Adds the given count to the count of the status.
     */
    public void add(ResultStatus status, int count) {
        processingResults.put(status, processingResults.get(status) + count);
    }

    public void setWorkComplete(boolean workComplete) {
        this.workComplete = workComplete;
    }

    @Override
    public Map<ResultStatus, Integer> getProcessingResults() {
        // Returns the live map, so callers see later adds and can change it.
        return processingResults;
    }

    @Override
    public boolean isWorkComplete() {
        return workComplete;
    }

}
