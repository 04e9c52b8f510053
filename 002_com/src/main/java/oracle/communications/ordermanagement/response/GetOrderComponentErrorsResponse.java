/*
 * Read-only report of an order's component errors, built from collections and maps that are
 * computed elsewhere and passed in whole through the constructor. Counts of new and unresolved
 * errors come from the sizes of the ID collections, while per-component lookups read at most one
 * active error per component and a list of resolved ones. Each error carries one of three states,
 * and the per-component getters filter active errors by that state.
 */
package oracle.communications.ordermanagement.response;

import com.brivanex.oms.response.BaseResponse;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class GetOrderComponentErrorsResponse extends BaseResponse {
    
    private static final long serialVersionUID = 841049453535501381L;

    //
    // total count of resolved errors
    private final int countOfResolvedErrors;
    
    //
    // ids of components with various errors
    private final Collection<Long> idsOfOrderComponentsWithErrorsTotal;
    private final Collection<Long> idsOfOrderComponentsWithUnresolvedErrors;
    private final Collection<Long> idsOfOrderComponentsWaitingForFirstAcknowledgement;
    private final Map<Long, Integer> resolvedErrorCountsByOrderComponent;

    //
    // concrete error data
    private final Map<Long, Error> activeErrors;
    private final Map<Long, List<Error>> resolvedErrors;
    
    /**
     * Every argument is kept by reference, not copied, and the getters use them without null
     * checks.
     */
    public GetOrderComponentErrorsResponse(
            Collection<Long> idsOfOrderComponentsWithErrorsTotal,
            Collection<Long> idsOfOrderComponentsWithUnresolvedErrors,
            Collection<Long> idsOfOrderComponentsWaitingForFirstAcknowledgement,
            Map<Long, Integer> resolvedErrorCountsByOrderComponent,
            int countOfResolvedErrors,
            Map<Long, Error> activeErrors,
            Map<Long, List<Error>> resolvedErrors) {
        super("GET_ORDER_COMPONENT_ERRORS_RESPONSE");
        
        this.idsOfOrderComponentsWithErrorsTotal = idsOfOrderComponentsWithErrorsTotal;
        this.idsOfOrderComponentsWithUnresolvedErrors = idsOfOrderComponentsWithUnresolvedErrors;
        this.idsOfOrderComponentsWaitingForFirstAcknowledgement = idsOfOrderComponentsWaitingForFirstAcknowledgement;
        this.resolvedErrorCountsByOrderComponent = resolvedErrorCountsByOrderComponent;
        this.countOfResolvedErrors = countOfResolvedErrors;
        this.activeErrors = activeErrors;
        this.resolvedErrors = resolvedErrors;
    }
    
    /**
     * New errors are counted as the number of component IDs waiting for their first
     * acknowledgement.
     */
    public int getCountOfNewErrors() {
        return idsOfOrderComponentsWaitingForFirstAcknowledgement.size();
    } 

    public Collection<Long> getIdsOfOrderComponentsWaitingForFirstAcknowledgement() {
        return idsOfOrderComponentsWaitingForFirstAcknowledgement;
    }
    
    public int getCountOfResolvedErrors() {
        return countOfResolvedErrors;
    }
    
    /**
     * Returns zero when the component has no entry in the map.
     */
    public int getCountOfResolvedErrorsOnOrderComponent(Long orderComponentId) {
        Integer count = resolvedErrorCountsByOrderComponent.get(orderComponentId);
        return count == null ? 0 : count;
    }
    
    public Collection<Long> getIdsOfOrderComponentsWithErrorsTotal() {
        return idsOfOrderComponentsWithErrorsTotal;
    }
    
    public Collection<Long> getIdsOfOrderComponentsWithUnresolvedErrors() {
        return idsOfOrderComponentsWithUnresolvedErrors;
    }
    
    public int getCountOfUnresolvedErrors() {
        return idsOfOrderComponentsWithUnresolvedErrors.size();
    }
    
    /**
     * Plain subtraction of the two sizes, which matches the ID method below only when every
     * waiting ID is also in the unresolved collection. Example: unresolved {1, 2, 3} and waiting
     * {2} give 3 - 1 = 2, matching the IDs {1, 3}.
     */
    public int getCountOfUnresolvedErrorsExcludingNewOnes() {
        return getCountOfUnresolvedErrors() - getCountOfNewErrors();
    }
    
    public Collection<Long> getIdsOfOrderComponentsWithUnresolvedErrorsExcludingNewOnes() {
        // Copying into a new set leaves the stored collections untouched and drops duplicate IDs
        // before the waiting ones are removed.
        Set<Long> ids = new HashSet<Long>();
        ids.addAll(getIdsOfOrderComponentsWithUnresolvedErrors());
        if (!ids.isEmpty()) {
            ids.removeAll(getIdsOfOrderComponentsWaitingForFirstAcknowledgement());
        }
        return ids;
    }
    
    /**
     * The key set is a live view of the map given to the constructor, not a copy.
     */
    public Collection<Long> getIdsOfOrderComponentsWithResolvedErrors() {
        return resolvedErrors.keySet();
    }
    
    /**
     * A component has at most one active error, returned as a one-element fixed-size list only
     * while it is NEW and otherwise as an immutable empty list; the long ID is boxed to match the
     * map's Long keys.
     */
    public List<Error> getErrorsWaitingForFirstAcknowledgement(long componentId) {
        Error error = activeErrors.get(componentId);
        if ( error != null && (error.getErrorState() == ErrorState.NEW) ) {
            return Arrays.asList(error);
        }
        return Collections.emptyList();
    }
    
    /**
     * Same lookup as above, but keeps the error only when it is UNRESOLVED, so NEW errors are left
     * out.
     */
    public List<Error> getUnresolvedErrorsExcludingNewOnes(long componentId) {
        Error error = activeErrors.get(componentId);
        if ( error != null && (error.getErrorState() == ErrorState.UNRESOLVED) ) {
            return Arrays.asList(error);
        }
        return Collections.emptyList();
    }
    
    /**
     * Returns the stored list itself, so callers share the constructor's data; components without
     * resolved errors get an immutable empty list.
     */
    public List<Error> getResolvedErrors(long componentId) {
        if ( resolvedErrors.get(componentId) == null ) {
            return Collections.emptyList();
        }
        return resolvedErrors.get(componentId);
    }

    /**
     * NEW = the error is waiting for its first acknowledgement
     * UNRESOLVED = the error has been acknowledged and not resolved yet.
     * 
     * RESOLVED = the error has been resolved.
     */
    public static enum ErrorState {
        NEW, 
        UNRESOLVED, 
        RESOLVED 
    }
    
    /**
     * Immutable value for a single error; within this file the name Error means this class, not
     * java.lang.Error.
     */
    public static class Error implements Serializable {
        
        private static final long serialVersionUID = -7238549413390848040L;
        
        private final Timestamp createdTS;
        private final Timestamp promisedFixTS;
        private final String promiseIssuer;
        private final boolean moreErrors;
        private final Timestamp resolvedTS;
        private final ErrorState errorState;
        
        public Error(ErrorState errorState, Timestamp createdTS,
                Timestamp promisedFixTS, String promiseIssuer,
                boolean moreErrors, Timestamp resolvedTS) {
            this.errorState = errorState;
            this.createdTS = createdTS;
            this.promisedFixTS = promisedFixTS;
            this.promiseIssuer = promiseIssuer;
            this.moreErrors = moreErrors;
            this.resolvedTS = resolvedTS;
        }

        public ErrorState getErrorState() {
            return this.errorState;
        }
        
        public Timestamp getCreatedTS() {
            return this.createdTS;
        }
        
        public Timestamp getPromisedFixTS() {
            return this.promisedFixTS;
        }
        
        public String getPromiseIssuer() {
            return this.promiseIssuer;
        }

        public boolean hasMoreErrors() {
            return this.moreErrors;
        }
        
        public Timestamp getResolvedTS() {
            return this.resolvedTS;
        }
      
        @Override
        public String toString() {
            // Lists every field by reflection, so fields added later appear without changes here.
            return ToStringBuilder.reflectionToString(this).toString();
        }
    }

    @Override
    public String toString() {
        // Reflection lists the ID collections, the count and the error maps together.
        return ToStringBuilder.reflectionToString(this);
    }
}
