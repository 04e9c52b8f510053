package oracle.communications.ordermanagement.orchestration.execution.compensation;

import com.brivanex.oms.handler.order.cache.compensation.UnfinishedCompensationItem;

import java.util.List;

/**
 * filter that select eligible items from input list.
 * 
 */
public interface CompensationItemReadyFilter {

    /**
     * Method receive one input argument and return list of elements.
     * 
     * @param compensationCandidates
     * @return eligible candidates
     */
    public List<UnfinishedCompensationItem> execute(List<UnfinishedCompensationItem> compensationCandidates);

}
