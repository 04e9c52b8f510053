/*
 * Pass-through filter: every candidate counts as ready, and the caller gets back the same list it
 * passed in.
 */
package oracle.communications.ordermanagement.orchestration.execution.compensation;

import com.brivanex.oms.handler.order.cache.compensation.UnfinishedCompensationItem;

import java.util.List;

public class TrivialCompensationItemFilter implements CompensationItemReadyFilter {

    @Override
    public List<UnfinishedCompensationItem> execute( List<UnfinishedCompensationItem> compensationCandidates) {
        return compensationCandidates;
    }

}
