package oracle.communications.ordermanagement.eventengine;

import java.util.Map;

public interface PollerResult {

    public static enum ResultStatus {
        SUCCESS, FAIL, WARNING, SKIPPED
    }


    /**
     * Maps each result status to a count; the interface does not say whether absent statuses mean
     * zero.
     */
    public Map<ResultStatus, Integer> getProcessingResults();

    /**
     * Indicates whether the work of the poller is complete.
     * 
     * @return true if the poller has completed, false otherwise
     */
    public boolean isWorkComplete();

}
