package oracle.communications.ordermanagement.request;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.BaseRequest;

public class GetOrchestrationPlanRequest extends BaseRequest
{
	private static final long serialVersionUID = 6137441879823279914L;
	/**
	 * All three plan kinds and enrichment default to on, while promised start dates default to
	 * off.
	 */
	private boolean isGeneratedPlanRequired = true;
	private boolean isRuntimePlanRequired = true;
	private boolean isHistoryPlanRequired = true;
	private boolean enrich = true;
	private boolean populateComponentPromisedStartDate = false;

	public GetOrchestrationPlanRequest(String userID, int clientType, long orderId)
	{
		super(RequestNameKeys.GET_ORCHESTRATION_PLAN_REQUEST, userID, clientType);
		// Stored boxed, and getOrderId reads it back with getParameterAsLong.
		setParameter("ORDER_ID", new Long(orderId));
	}

	/**
	 * Converts BadParameterException into OMSException and keeps only its localized message.
	 */
	public long getOrderId() throws OMSException
	{
		try
		{
			return getParameterAsLong("ORDER_ID");
		}
		catch(BadParameterException e)
		{
			throw new OMSException(e.getLocalizedMessage());
		}
	}

	public boolean isGeneratedPlanRequired()
	{
		return isGeneratedPlanRequired;
	}

	public boolean isRuntimePlanRequired()
	{
		return isRuntimePlanRequired;
	}

	public boolean isHistoryPlanRequired()
	{
		return isHistoryPlanRequired;
	}

	public void setGeneratedPlanRequired(boolean isGeneratedPlanRequired)
	{
		this.isGeneratedPlanRequired = isGeneratedPlanRequired;
	}

	public void setRuntimePlanRequired(boolean isRuntimePlanRequired)
	{
		this.isRuntimePlanRequired = isRuntimePlanRequired;
	}

	public void setHistoryPlanRequired(boolean isHistoryPlanRequired)
	{
		this.isHistoryPlanRequired = isHistoryPlanRequired;
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}
	
	/**
	* Returns whether or not plans should be enriched before being returned.
	*/
	public boolean enrichPlan()
	{
		return enrich;
	}
	
	/**
	* Setting this value to false overrides the default behavior of enriching plans.
	*/
	public void setEnrichPlan(boolean enrich)
	{
		this.enrich = enrich;
	}
	
	/**
	* Returns whether component plans should be populated with promised start dates.
	*/
	public boolean populateComponentPromisedStartDate()
	{
		return populateComponentPromisedStartDate;
	}
	
	/**
	* Sets whether component plans should be populated with promised start dates.
	*/
	public void setPopulateComponentPromisedStartDate(boolean populate)
	{
		populateComponentPromisedStartDate = populate;
	}
}
