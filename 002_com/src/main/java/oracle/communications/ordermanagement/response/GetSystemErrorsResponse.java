/*
 * Response named GET_SYSTEM_ERRORS_RESPONSE that holds system errors as a read-only copy keeping
 * the input's iteration order; the getter never returns null.
 */
package oracle.communications.ordermanagement.response;

import com.brivanex.oms.response.BaseResponse;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import oracle.communications.ordermanagement.model.systemerror.SystemError;

import org.apache.commons.collections4.CollectionUtils;

public class GetSystemErrorsResponse extends BaseResponse {

    public GetSystemErrorsResponse() {
        super("GET_SYSTEM_ERRORS_RESPONSE");
    }

    public GetSystemErrorsResponse(Set<SystemError> systemErrors) {
        this();
        setSystemErrors(systemErrors);
    }

    private static final long serialVersionUID = 6107673049087756061L;

    private Set<SystemError> systemErrors;

    public void setSystemErrors(Set<SystemError> systemErrors) {
        // Null or empty input stores null, which the getter reports as an empty set; otherwise
        // later changes to the caller's set do not reach the copy.
        if (CollectionUtils.isNotEmpty(systemErrors)) {
            this.systemErrors = Collections
                    .unmodifiableSet(new LinkedHashSet<SystemError>(
                            systemErrors));
        } else {
            this.systemErrors = null;
        }
    }

    public Set<SystemError> getSystemErrors() {
        final Set<SystemError> unmodifiable;
        // This check also covers a response built with the no-argument constructor and never given
        // errors.
        if (CollectionUtils.isNotEmpty(this.systemErrors)) {
            unmodifiable = this.systemErrors;
        } else {
            unmodifiable = Collections.emptySet();
        }
        return unmodifiable;
    }
}
