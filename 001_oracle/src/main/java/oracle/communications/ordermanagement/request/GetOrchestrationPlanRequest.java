package oracle.communications.ordermanagement.request;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.BaseRequest;

/**
 * Request to retrieve the existing orchestration plan for a given order. The
 * order ID is stored in the request object as a request parameter.
 */

public class GetOrchestrationPlanRequest extends BaseRequest {

    private static final long serialVersionUID = 6137441879823279914L;
    /**
     * All three plan kinds and enrichment default to true, so a new request asks for everything
     * unless the caller turns parts off.
     */
    private boolean isGeneratedPlanRequired = true;
    private boolean isRuntimePlanRequired = true;
    private boolean isHistoryPlanRequired = true;
    private boolean enrich = true;
    /**
     * Defaults to false, so promised start dates are filled only when the caller asks for them.
     */
    private boolean populateComponentPromisedStartDate = false;

    /**
     * Creates a request for the plan of the given order.
     */
    public GetOrchestrationPlanRequest(String userID, int clientType, long orderId) {
        super(RequestNameKeys.GET_ORCHESTRATION_PLAN_REQUEST, userID, clientType);
        // The order ID is a request parameter, while the plan options below are plain fields.
        this.setParameter("ORDER_ID", new Long(orderId));
    }

    /**
     * Converts a bad ORDER_ID parameter into OMSException, keeping only its localized message.
     */
    public long getOrderId() throws OMSException {
        try {
            return getParameterAsLong("ORDER_ID");
        } catch (BadParameterException e) {
            throw new OMSException(e.getLocalizedMessage());
        }
    }

    public boolean isGeneratedPlanRequired() {
        return isGeneratedPlanRequired;
    }

    public boolean isRuntimePlanRequired() {
        return isRuntimePlanRequired;
    }

    public boolean isHistoryPlanRequired() {
        return isHistoryPlanRequired;
    }

    public void setGeneratedPlanRequired(boolean isGeneratedPlanRequired) {
        this.isGeneratedPlanRequired = isGeneratedPlanRequired;
    }

    public void setRuntimePlanRequired(boolean isRuntimePlanRequired) {
        this.isRuntimePlanRequired = isRuntimePlanRequired;
    }

    public void setHistoryPlanRequired(boolean isHistoryPlanRequired) {
        this.isHistoryPlanRequired = isHistoryPlanRequired;
    }
    
    /**
     * Fetching a plan does not change the order, so the request is read-only.
     */
    @Override
    public boolean isReadOnly() {
        return true;
    }

    /**
     * @return true if the plan should be enriched before it is returned.
     */
    public boolean enrichPlan() {
        return this.enrich;
    }

    public void setEnrichPlan(boolean enrich) {
        this.enrich = enrich;
    }

    /**
     * @return true if the component promised start date should be populated.
     */
    public boolean populateComponentPromisedStartDate() {
        return populateComponentPromisedStartDate;
    }

    public void setPopulateComponentPromisedStartDate(boolean populate){
        this.populateComponentPromisedStartDate = populate;
    }


}
