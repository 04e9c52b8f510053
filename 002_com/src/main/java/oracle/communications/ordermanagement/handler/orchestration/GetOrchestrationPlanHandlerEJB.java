/*
 * Serves a request for one order's orchestration plan in up to three forms: the generated plan as
 * a string, the runtime plan, and the plan history. When only the generated plan is asked for, it
 * is fetched through a static factory call without getting an orchestration manager. Otherwise
 * each requested form gets a manager for the order and adds its part to one shared response. When
 * both the generated and runtime plans are requested, component promised dates can also be filled
 * in, after which the generated plan string may be rebuilt. Checked errors are wrapped in
 * OMSException, and a request that asks for no form is rejected.
 */
package oracle.communications.ordermanagement.handler.orchestration;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.Response;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationPlanOutputType;

import java.io.IOException;

import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationManager;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlanHistory;
import oracle.communications.ordermanagement.orchestration.execution.impl.AppServerOrchestrationPlanManagerFactory;
import oracle.communications.ordermanagement.orchestration.execution.impl.OrchestrationManagerImpl;
import oracle.communications.ordermanagement.orchestration.generation.AppServerOrchestrationPlanGenerator;
import oracle.communications.ordermanagement.request.GetOrchestrationPlanRequest;
import oracle.communications.ordermanagement.response.GetOrchestrationPlanResponse;

/**
 * Handler EJB used to obtain orchestration plan information on a per order basis.
 */
public class GetOrchestrationPlanHandlerEJB extends AbstractHandlerEJB {
	@Override
	public Response process(Request request) throws OMSException {
		// A request of any other type fails here with ClassCastException.
		GetOrchestrationPlanRequest orchestrationRequest = (GetOrchestrationPlanRequest)request;
		long orderId = orchestrationRequest.getOrderId();
		GetOrchestrationPlanResponse response = null;

		// Only the generated plan is requested, so it is fetched directly without an orchestration manager
		if (orchestrationRequest.isGeneratedPlanRequired() && !orchestrationRequest.isRuntimePlanRequired() && !orchestrationRequest.isHistoryPlanRequired()) {
		    // Unless an exception is thrown, this branch always creates the response, so the final
		    // null check cannot fire on this path.
		    try {
		        OrchestrationPlanOutputType generatedOrchestrationPlan = AppServerOrchestrationPlanManagerFactory.getGeneratedOrchestrationPlan(orderId);
                response = new GetOrchestrationPlanResponse();
		        response.setGeneratedOrchestrationPlanString(OrchestrationManagerImpl.generatedOrchestrationPlanToString(generatedOrchestrationPlan));
            } catch (OrchestrationExecutionException e) {
                throw new OMSException("Could not obtain generated orchestration plan due to exception", e);
            } catch (IOException e) {
                throw new OMSException("Could not obtain generated orchestration plan due to exception", e);
            }
		}
		else {
		    
		    OrchestrationManager orchestrationManager;
		    // Both start as null so the promised-date step can tell whether both plans were
		    // actually loaded.
		    OrchestrationPlanOutputType generatedOrchestrationPlan = null;
		    OrchestrationPlan orchestrationPlan = null;
		    // Main approach. 
    		if(orchestrationRequest.isGeneratedPlanRequired())
    		{
    			try 
    			{
    				// Each branch asks the factory for a manager on its own rather than sharing
    				// one across branches.
    				orchestrationManager = AppServerOrchestrationPlanManagerFactory.getInstance(orderId);
    				generatedOrchestrationPlan = orchestrationManager.getGeneratedOrchestrationPlan();
    				
    				if(response == null)
    				{
    					response = new GetOrchestrationPlanResponse();
    				}
    					
    				response.setGeneratedOrchestrationPlanString(OrchestrationManagerImpl.generatedOrchestrationPlanToString(generatedOrchestrationPlan));
    			} 
    			catch (OrchestrationExecutionException e) 
    			{
    				throw new OMSException("Could not obtain generated orchestration plan due to exception", e);
    			}
                catch (IOException e)
                {
                    throw new OMSException("Could not obtain generated orchestration plan due to exception", e);
                }
    		}
    		
    		if(orchestrationRequest.isRuntimePlanRequired())
    		{
    			try 
    			{
    				orchestrationManager = AppServerOrchestrationPlanManagerFactory.getInstance(orderId);
    				// The request's enrichPlan flag is passed straight to the manager.
    				orchestrationPlan = orchestrationManager.getOrchestrationPlan(orchestrationRequest.enrichPlan());
    				
    				if(response == null)
    				{
    					response = new GetOrchestrationPlanResponse();
    				}
    					
    				response.setRuntimeOrchestrationPlan(orchestrationPlan);
    			} 
    			catch (OrchestrationExecutionException e) 
    			{
    				throw new OMSException("Could not obtain runtime orchestration plan due to exception", e);
    			}
    		}
    		
    		// Runs only when the request asks for it and both plans were loaded above. The runtime
    		// plan and the generated plan are handed together to
    		// populateOrderComponentsPromisedDates.
    		if(    orchestrationRequest.populateComponentPromisedStartDate() 
                   && orchestrationRequest.isGeneratedPlanRequired() 
                   && orchestrationRequest.isRuntimePlanRequired() 
                   && generatedOrchestrationPlan != null
                   && orchestrationPlan != null)
    		{
                try
                {
                    boolean rePopulate = AppServerOrchestrationPlanGenerator.populateOrderComponentsPromisedDates(orderId, orchestrationPlan, generatedOrchestrationPlan);
                    // When that call returns true, the generated plan is serialized again. This
                    // replaces the string set earlier, so the response reflects whatever the call
                    // did to the plan.
                    if(rePopulate) {
                        if(response == null)
                        {
                            response = new GetOrchestrationPlanResponse();
                        }
                            
                        response.setGeneratedOrchestrationPlanString(OrchestrationManagerImpl.generatedOrchestrationPlanToString(generatedOrchestrationPlan));
                    }
                }    
                catch (IOException e)
                {
                    throw new OMSException("Could not obtain generated orchestration plan due to exception", e);
                }
    		}
    		
    		// History does not depend on the other two forms and can be combined with either of
    		// them.
    		if(orchestrationRequest.isHistoryPlanRequired())
    		{
    			try 
    			{
    				orchestrationManager = AppServerOrchestrationPlanManagerFactory.getInstance(orderId);
    				OrchestrationPlanHistory orchestrationPlanHistory = orchestrationManager.getOrchestrationPlanHistory();
    				
    				if(response == null)
    				{
    					response = new GetOrchestrationPlanResponse();
    				}
    					
    				response.setHistoryOrchestrationPlan(orchestrationPlanHistory);
    			} 
    			catch (OrchestrationExecutionException e) 
    			{
    				throw new OMSException("Could not obtain orchestration plan history due to exception", e);
    			}
    		}
		}
		
		// Example: a request with all three flags false goes to the else branch, skips every block
		// in it and ends here.
		if(response == null)
			throw new OMSException("No orchestration plan respresentation specified by the request.");
		return response;
	}
}
