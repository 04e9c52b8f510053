package oracle.communications.ordermanagement.orchestration.execution.compensation;

import com.brivanex.oms.handler.order.cache.compensation.UnfinishedCompensationItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponent;

/**
 * Base for filters that pick which compensation candidates may run now: a candidate passes only
 * when no other candidate sits in any component it depends on. The two maps are per-instance state
 * rebuilt on every execute(), so one instance must not run execute() concurrently.
 */
public abstract  class AbstractReadyItemFilter implements CompensationItemReadyFilter {

    private final OrchestrationPlan orchestrationPlan;

    /* used for fast access single candidate by Id */
    final Map<Long, UnfinishedCompensationItem> candidatesByHistId = new HashMap<Long, UnfinishedCompensationItem>();

    /* used for fast access to all candidates that located into single node of
     * plan */
    final Map<Long, Set<UnfinishedCompensationItem>> candidatesByComponent = new HashMap<Long, Set<UnfinishedCompensationItem>>();

    public AbstractReadyItemFilter(OrchestrationPlan orchestrationPlan) {
        this.orchestrationPlan = orchestrationPlan;
    }

    /**
     * Defines the order components whose candidates block the given component
     * 
     * @param orderComponentIndex
     * @return list of order component that we wait for ready compensation
     */
    protected abstract Set<OrderComponent> getAllCompensationDependencies(Long orderComponentIndex);

    /**
     * Response for implement specific filter rules.
     * 
     * @param candidate
     * @return true if candidate is excluded by specific business-logic rules
     */
    protected abstract boolean filterUnfinishedCompensationItem( UnfinishedCompensationItem candidate);

    @Override
    public List<UnfinishedCompensationItem> execute( List<UnfinishedCompensationItem> compensationCandidates) {
        List<UnfinishedCompensationItem> filteredCompensationCandidates = new ArrayList<UnfinishedCompensationItem>();
        // The maps must be rebuilt before the loop because the blocking check looks up every
        // candidate of this call, including ones later in the list.
        prepare( compensationCandidates);

        for ( UnfinishedCompensationItem candidate : compensationCandidates) {
            boolean noBlockingCandidates = true;
            if ( !filterUnfinishedCompensationItem( candidate)) {
                // getComponentForCompensationCandidate never returns null here, since prepare()
                // just put every candidate into candidatesByHistId.
                for ( OrderComponent blockingComponent : getAllCompensationDependencies(
                        getComponentForCompensationCandidate( candidate.histId))) {
                    // A candidate's own component only blocks it if the dependency set contains
                    // that component; other candidates in the same node do not block each other
                    // otherwise.
                    if ( hasCompensationCandidatesInComponent( blockingComponent.getNodeIndex())) {
                        noBlockingCandidates = false;
                        break;
                    }
                }
                if (noBlockingCandidates) {
                    filteredCompensationCandidates.add( candidate);
                }
            }
        }
        // Input order is kept; an empty input gives an empty list.
        return filteredCompensationCandidates;

    }

    /**
     * Response for search order component where located give candidates.
     * 
     * @param histId
     * @return Id of order component that owner of compensation candidate
     */
    public Long getComponentForCompensationCandidate(Long histId) {
        // Throws NullPointerException for a histId not seen by the last prepare(); only valid
        // during or after execute().
        return candidatesByHistId.get( histId).componentNodeIndex;
    }

    /**
     * Remove all information that was prepared for execute(.)
     */
    private void init() {
        candidatesByHistId.clear();
        candidatesByComponent.clear();
    }

    /**
     * Invoke init() and then initialized all usage fields
     * 
     * @param compensationCandidates
     *            candidate to compensate action
     */
    private void prepare(Collection<UnfinishedCompensationItem> compensationCandidates) {
        init();
        for ( UnfinishedCompensationItem candidate : compensationCandidates) {
            // Duplicate histIds overwrite, so the last candidate with a given histId wins in this
            // map, while both stay in candidatesByComponent.
            candidatesByHistId.put( candidate.histId, candidate);
            // Creates the per-component set on first use, so each component with a candidate ends
            // up with a non-empty set.
            getCompensationCandidatesInComponent( candidate.componentNodeIndex).add( candidate);

        }
    }

    /**
     * helper method
     * 
     * @param componentIndex
     * @return candidates located in the order component, created empty if absent
     */
    private Set<UnfinishedCompensationItem> getCompensationCandidatesInComponent( Long componentIndex) {
        Set<UnfinishedCompensationItem> candidates = candidatesByComponent.get( componentIndex);
        if ( candidates == null) {
            candidates = new HashSet<UnfinishedCompensationItem>();
            candidatesByComponent.put( componentIndex, candidates);
        }
        return candidates;
    }

    /**
     * Response for return is any candidate to compensate action located
     * in order component with given componentIndex.
     * 
     * @param componentIndex
     * @return true if the component has any candidate
     */
    public boolean hasCompensationCandidatesInComponent(Long componentIndex) {
        // Asking about a component with no candidates inserts an empty set for it, so the map
        // grows but the answer stays false.
        return getCompensationCandidatesInComponent( componentIndex).size() > 0;
    }

    protected OrchestrationPlan getOrchestrationPlan() {
        return orchestrationPlan;
    }

}
