/*
 * Request naming the system errors to clear by their sequence IDs. Either setter replaces the
 * whole selection with an unmodifiable set and drops null entries. getSequenceIds never returns
 * null, so handlers can iterate without checks; an empty set means nothing will be cleared.
 */
package oracle.communications.ordermanagement.request;

import com.brivanex.oms.request.BaseRequest;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides parameters needed to clear system errors.
 */

public class ClearSystemErrorsRequest extends BaseRequest {

    private static final long serialVersionUID = -7869237399906463908L;

    /**
     * Created lazily by getLog on first use; being static, it is not part of the serialized
     * request.
     */
    private static Log log;

    private Set<Long> sequenceIds;

    public ClearSystemErrorsRequest(String userID, int clientType) {
		super(RequestNameKeys.CLEAR_SYSTEM_ERRORS_REQUEST, userID, clientType);
	}

    public void setSequenceId(final long sequenceId) {
        // Builds a fresh one-element set, so a later call replaces the earlier selection instead
        // of adding to it.
        Set<Long> oneEntry = new HashSet<Long>(1);
        oneEntry.add(sequenceId);
        this.sequenceIds = Collections.unmodifiableSet(oneEntry);
    }

    public void setSequenceIds(final Set<Long> sequenceIds) {
        // Null or empty input yields an empty set; for input {1, null, 2} the null is logged and
        // skipped, which leaves {1, 2}.
        if (CollectionUtils.isNotEmpty(sequenceIds)) {
            this.sequenceIds = new HashSet<Long>(sequenceIds.size());
            for (Long seqId : sequenceIds) {
                if (seqId != null) {
                    this.sequenceIds.add(seqId);
                } else {
                    getLog().error("Encountered null system error sequence ID; skipping.");
                }
            }
            this.sequenceIds = Collections.unmodifiableSet(this.sequenceIds);
        } else {
            this.sequenceIds = Collections.emptySet();
        }

        // Also reached when every entry was null, so this warning covers both empty input and
        // all-null input.
        if (this.sequenceIds.isEmpty()) {
            getLog().warn("No system error sequence IDs provided; no system errors will be cleared.");
        }
    }

    public Set<Long> getSequenceIds() {
        final Set<Long> notNull;

        // The field is null until a setter runs; the empty set is returned in its place.
        if (CollectionUtils.isNotEmpty(this.sequenceIds)) {
            notNull = this.sequenceIds;
        } else {
            notNull = Collections.emptySet();
        }

        return notNull;
    }

    private static Log getLog() {
        if (log == null) {
            log = LogFactory.getLog(ClearSystemErrorsRequest.class);
        }
        return log;
    }

}
