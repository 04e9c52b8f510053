/*
 * Response named CLEAR_SYSTEM_ERROR_RESPONSE that holds the sequence IDs of system errors to clear
 * in a plain field, not as a base-response parameter. The setter filters and freezes the IDs, and
 * the getter turns an unset or empty field into an empty set.
 */
package oracle.communications.ordermanagement.response;

import com.brivanex.oms.response.BaseResponse;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ClearSystemErrorsResponse extends BaseResponse {

    public ClearSystemErrorsResponse() {
        super("CLEAR_SYSTEM_ERROR_RESPONSE");
    }

    private static final long serialVersionUID = -6833923470605660374L;

    /**
     * Unmodifiable once set; the getter never returns null
     */
    private Set<Long> sequenceIds;

    /**
     * @param sequenceIds
     *            will be copied into an unmodifiable set; null entries are
     *            skipped
     */
    public void setSequenceIds(Set<Long> sequenceIds) {
        // Null or empty input stores the shared empty set; otherwise the non-null IDs are copied,
        // so later changes to the caller's set do not show here. Example: {3, null, 7} becomes {3,
        // 7} with one error logged, while {null} becomes empty with one error and then one
        // warning.
        if (CollectionUtils.isNotEmpty(sequenceIds)) {
            this.sequenceIds = new HashSet<Long>(sequenceIds.size());
            for (Long seqId : sequenceIds) {
                if (seqId != null) {
                    this.sequenceIds.add(seqId);
                } else {
                    getLog().error(
                            "Encountered null system error sequence ID; skipping.");
                }
            }
            this.sequenceIds = Collections.unmodifiableSet(this.sequenceIds);
        } else {
            this.sequenceIds = Collections.emptySet();
        }
        if (this.sequenceIds.isEmpty()) {
            getLog()
                    .warn("No system error sequence IDs provided; no system errors will be cleared.");
        }
    }

    public Set<Long> getSequenceIds() {
        final Set<Long> notNull;
        if (CollectionUtils.isNotEmpty(this.sequenceIds)) {
            notNull = this.sequenceIds;
        } else {
            notNull = Collections.emptySet();
        }
        return notNull;
    }

    private static Log log;

    private static Log getLog() {
        if (log == null) {
            log = LogFactory.getLog(ClearSystemErrorsResponse.class);
        }
        return log;
    }
}
