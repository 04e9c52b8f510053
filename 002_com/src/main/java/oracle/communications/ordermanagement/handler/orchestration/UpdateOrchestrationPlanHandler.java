/*
 * Applies a list of orchestration plan modifications to one order. It loads the cached order and
 * checks that the user may perform a MANAGE_ORDER_FALLOUT transaction on it. Only then does it get
 * a management controller for the order and resolve each ResolveDependency modification through
 * it. Other modification types are passed over without effect and without error. The response
 * carries only the order ID, and SQL or orchestration errors are wrapped in an OMSException that
 * names the order.
 */
package oracle.communications.ordermanagement.handler.orchestration;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.cache.CachedOrder;
import com.brivanex.oms.handler.util.OrderTransactionHelper;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;
import com.brivanex.oms.model.order.statePolicy.OrderStateTransaction;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.Response;

import java.sql.SQLException;

import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationManagementController;
import oracle.communications.ordermanagement.orchestration.execution.impl.AppServerOrchestrationPlanManagerFactory;
import oracle.communications.ordermanagement.request.OrchestrationPlanModification;
import oracle.communications.ordermanagement.request.ResolveDependency;
import oracle.communications.ordermanagement.request.UpdateOrchestrationPlanRequest;
import oracle.communications.ordermanagement.response.UpdateOrchestrationPlanResponse;

/**
 * Handler EJB used to update orchestration plan information on a per order basis.
 */
public class UpdateOrchestrationPlanHandler extends AbstractHandlerEJB {
	@Override
	public Response process(Request request) throws OMSException {
		// A request of another type fails here with ClassCastException.
		UpdateOrchestrationPlanRequest<? extends OrchestrationPlanModification> updateReq = (UpdateOrchestrationPlanRequest)request;
		long orderID = updateReq.getOrderId();
		UpdateOrchestrationPlanResponse response = new UpdateOrchestrationPlanResponse(orderID);
		
		try
		{
			CachedOrder order = OrderViewAndData.getCachedOrder(getMetaData(), 
					XMLDataFormatFactory.getThreadLocalXMLDataFormatFactory(), orderID);
			// If this check throws, the controller is never obtained and no dependency is
			// resolved.
			OrderTransactionHelper.checkTransactionAllowed(order, OrderStateTransaction.Type.MANAGE_ORDER_FALLOUT, getUserInfo());
            OrchestrationManagementController orchestrationMgr = AppServerOrchestrationPlanManagerFactory.getManagementInstance(orderID);
            // Modifications are applied in list order. A failure on one ends the loop and skips
            // the rest.
            for(OrchestrationPlanModification modification : updateReq.getOrchestrationPlanModifications())
            {
            	if(modification instanceof ResolveDependency)
            	{
            		ResolveDependency dependency = (ResolveDependency)modification;
            		resolveDependency(orchestrationMgr, dependency);
            	}
            }
            return response;
        } 
		catch (SQLException e) 
		{
			throw new OMSException("Error resolving dependency for order[" + orderID + "] ", e);
		} 
		catch (OrchestrationExecutionException e) {
			throw new OMSException("Error resolving dependency for [" + orderID + "] ", e);
		}
	}
	
	/**
	 * Handles the resolution/satisfaction of a dependency
	 * 
	 * @param controller The orchestration plan controller.
	 * @param resolveDependency The modification naming the dependency to be resolved.
	 */
	private void resolveDependency(OrchestrationManagementController controller, ResolveDependency resolveDependency) throws OrchestrationExecutionException
	{
		// Only the dependency key from the modification is passed to the controller.
		controller.resolveDependency(resolveDependency.getDependencyKey());
	}
}
