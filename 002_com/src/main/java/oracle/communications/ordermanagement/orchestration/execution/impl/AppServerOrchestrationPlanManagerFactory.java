package oracle.communications.ordermanagement.orchestration.execution.impl;

import com.brivanex.oms.handler.transition.OrchestrationProcessSQLData;
import com.brivanex.oms.handler.util.OrderTransactionHelper;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.order.Order;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationPlanOutputType;
import com.tangosol.net.CacheFactory;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

import oracle.communications.ordermanagement.context.SolutionContext;
import oracle.communications.ordermanagement.model.order.impl.OrchestrationProcessDefImpl;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationManagementController;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationManager;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan;
import oracle.communications.ordermanagement.orchestration.execution.cache.jboss.impl.AppServerOrchestrationPlanCacheManager;
import oracle.communications.ordermanagement.orchestration.execution.provider.PlanEnrichmentProviderFactory;
import oracle.communications.ordermanagement.orchestration.execution.provider.jms.impl.AppServerOrchestrationJMSProviderImpl;
import oracle.communications.ordermanagement.orchestration.generation.AppServerOrchestrationPlanGenerator;
import oracle.communications.ordermanagement.orchestration.generation.OrchestrationPlanGeneratedResult;
import oracle.communications.ordermanagement.orchestration.generation.OrchestrationPlanGeneratorException;
import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyTimerCheckSQLData;
import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyTimerSQLData;
import oracle.communications.ordermanagement.userinfo.UserInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is responsible for initializing orchestration plan manager
 * 
 */
public final class AppServerOrchestrationPlanManagerFactory
{
	
	private static final Log LOG = LogFactory
			.getLog(AppServerOrchestrationPlanManagerFactory.class);

	/**
	 * This holds static factory methods only and is never instantiated.
	 */
	private AppServerOrchestrationPlanManagerFactory()
	{
	}

	/**
	 * Returns an OrchestrationManager instance for the given order in the default domain.
	 *  
	 * @param enrich whether the plan is enriched when the cache is loaded
	 * @param orderId target order id
	 * @return the OrchestrationManager instance
	 * @throws OrchestrationExecutionException
	 */
	public static OrchestrationManager getInstance(final boolean enrich, final long orderId)
			throws OrchestrationExecutionException
	{
		// Domain 0 is used as the default domain.
		return getInstance(enrich, orderId, 0L);
	}
	
	
    /**
     * Returns an OrchestrationManager instance with its cache loaded for the given order and domain.
     * 
     * @param enrich whether the plan is enriched when the cache is loaded
     * @param orderId target order id
     * @param domainId domain of the order
     * @return the OrchestrationManager instance
     * @throws OrchestrationExecutionException
     */
    public static OrchestrationManager getInstance(final boolean enrich, final long orderId, final long domainId) throws OrchestrationExecutionException {
        // The cache must be loaded before the manager is returned, because callers use the plan
        // straight away.
        final OrchestrationManagerImpl orchestrationPlanManager = 
            createOrchestrationManagerImpl( orderId );
        orchestrationPlanManager.getCacheManagerInstance(orderId, enrich, domainId);
        return orchestrationPlanManager;
    } 

        
	/**
	 * Returns an OrchestrationManager instance for the given order in the default domain.
	 * 
	 * @param orderId target order id
	 * @return the OrchestrationManager instance
	 * @throws OrchestrationExecutionException
	 */
	public static OrchestrationManager getInstance(final long orderId)
			throws OrchestrationExecutionException
	{
        return getInstance (orderId, 0L);
	}
	
    	
	/**
     * Returns an OrchestrationManager instance for the given order and domain, without enrichment.
     * 
     * @param orderId target order id
     * @param domainId domain of the order
     * @return the OrchestrationManager instance
     * @throws OrchestrationExecutionException
     */
    public static OrchestrationManager getInstance(final long orderId, final long domainId)
            throws OrchestrationExecutionException {
        return getInstance(false, orderId, domainId);
    }

    /**
     * Returns an OrchestrationManager instance. If requested, loads the compensation orchestration 
     * instead of the normal orchestration and updates the cache accordingly.
     * 
     * @param orderId target order id
     * @param loadCompensationPlan if <code>true</code> the compensation plan is loaded
     * @return the OrchestrationManager instance
     * @throws OrchestrationExecutionException
     */
    public static OrchestrationManager getInstance(final long orderId, final boolean loadCompensationPlan) throws OrchestrationExecutionException {
        // A false flag gives the same result as getInstance(orderId), with the default domain and
        // no enrichment.
        if ( !loadCompensationPlan ) {
            return getInstance(orderId);
        } else {
            // This is built like createOrchestrationManagerImpl, but a compensation plan provider
            // for this order takes the place of the enrichment and order providers.
            final OrchestrationManagerImpl orchestrationPlanManager =
                new OrchestrationManagerImpl(orderId,
                    AppServerPersistenceProviderImpl.getInstance(),
                    AppServerOrchestrationPlanCacheManager.getInstance(),
                    AppServerOrchestrationJMSProviderImpl.getInstance(),
                    AppServerCompensationPlanProvider.getInstance(orderId),
                    AppServerRequestProviderImpl.getInstance(),
                    AppServerFulfillmentStateProvider.getInstance());
            orchestrationPlanManager.getCacheManagerInstance(orderId);
            return orchestrationPlanManager;
        }           
    }
    
	
	/**
	 * A fresh manager is built without loading its cache, so this returns only what that new
	 * instance reports as generated.
	 */
	public static OrchestrationPlanOutputType getGeneratedOrchestrationPlan(final long orderId) throws OrchestrationExecutionException
	{
		final OrchestrationManagerImpl orchestrationPlanManager = createOrchestrationManagerImpl(orderId);
		return orchestrationPlanManager.getGeneratedOrchestrationPlan();
	}
	
        
    public static boolean hasOrchestrationProcess(final long orderId) throws OrchestrationExecutionException
	{
        return hasOrchestrationProcess(orderId, 0L);
	}
    
    /**
     * Process-wide cache keyed by order id only, so the domain passed to hasOrchestrationProcess
     * never affects the cached answer. A stored value of false is kept like true until the entry
     * leaves the cache.
     */
    private static Map<Long, Boolean> IS_ORCHESTRATION_PROCESS_CACHE = CacheFactory.getCache("osm-local-simple-expiry-" + 
            OrchestrationManagerImpl.class+"-isOrchestrationProcessCache");

	public static boolean hasOrchestrationProcess(final long orderId, final long domainId) throws OrchestrationExecutionException
	{
	    // A missing entry is the only case that builds a manager and loads the plan. Two threads
	    // that miss together both compute the answer, and the later put wins.
	    Boolean hasOrchestrationProcess = IS_ORCHESTRATION_PROCESS_CACHE.get(orderId);
	    if(hasOrchestrationProcess == null){
	        final OrchestrationManager manager = getInstance(orderId, domainId);
	        final OrchestrationPlan orchestrationPlan = manager.getOrchestrationPlan(false);
	        hasOrchestrationProcess = orchestrationPlan.hasOrchestrationProcess();
	        IS_ORCHESTRATION_PROCESS_CACHE.put(orderId, hasOrchestrationProcess);
	    }
		return hasOrchestrationProcess;
	}
	

	/**
	 * The cache is loaded with the single-argument call, unlike getInstance, which passes the
	 * enrich flag and domain.
	 */
	public static OrchestrationManagementController getManagementInstance(final long orderId) 
	    throws OrchestrationExecutionException
	{
		final OrchestrationManagerImpl orchestrationPlanManager = createOrchestrationManagerImpl(orderId);
		orchestrationPlanManager.getCacheManagerInstance(orderId);
		
		return orchestrationPlanManager;
	}
	
	  /**
	   * Creates a new orchestration plan for the given model input based on selected orchestration process
	   *
	   * @param orderId target order id
	   * @param orchestrationContext context holding information specific to the orchestration
	   * @param orderDom order object
	   * @param username user name
	   * @param metadata -- storing object to obtain the system data dictionary
	   * @param startPlan if <code>true</code> then the plan should be started automatically after creation
	   * @param orderJeopardyCheckInput order jeopardy timer checks, updated with the control data based timers
	   * @param orderJeopardyCheckOutput ouput parameter containing the generated timer and timings from the control data
	   * @param submissionAutomationEvents submission automation events for this plan  
	   * @param baseOrderId base order id passed to the plan generator
	   * @return plan manager
	   */
	public static OrchestrationManager newOrchestrationPlan(final long orderId,
	                                                        final OrchestrationProcessSQLData orchestrationContext,
	                                                        final Order orderDom,
	                                                        final String username,
	                                                        final MetaData metadata,
	                                                        final boolean startPlan,
	                                                        final Collection<OrderJeopardyTimerCheckSQLData> orderJeopardyCheckInput,
	                                                        final Collection<OrderJeopardyTimerSQLData> orderJeopardyCheckOutput,
	                                                        final Collection submissionAutomationEvents,
	                                                        final long baseOrderId)
			throws OrchestrationExecutionException
	{
		final UserInfo userInfo = metadata.getUserInfoManager().getUserInfo(username);
		
		final OrchestrationPlan plan = new OrchestrationPlan(orchestrationContext);	
		final OrchestrationProcessDefImpl orchestrationProcess = 
		    metadata.getOrchestrationProcess(orchestrationContext.getProcessID());
		SolutionContext sctx=null;
		final OrchestrationPlanGeneratedResult planResult;
		try
		{
			// The solution and order contexts must be entered before generation and are exited in
			// finally in reverse order. Generator errors are rethrown only after both contexts are
			// left.
			sctx = SolutionContext.enterSolutionContext(plan.getSolutionContextID());
			SolutionContext.enterOrderContext(orderId);
			planResult = 
			    AppServerOrchestrationPlanGenerator.newOrchestrationPlan(plan, userInfo, orderDom, orchestrationProcess, baseOrderId);
		} catch (OrchestrationPlanGeneratorException e) {
			throw new OrchestrationExecutionException("Error creating orchestration plan", e);
		}
		finally{
			SolutionContext.exitOrderContext();
			SolutionContext.exitSolutionContext(sctx);
		}
		
		final OrchestrationManagerImpl provider = createOrchestrationManagerImpl(orderId);
		provider.setGeneratedOrchestrationPlan(planResult.getGeneratedOrchestrationPlan());

		// Control-data timers are merged into the caller's collection before
		// provider.newOrchestrationPlan receives it, so the plan sees the updated checks.
		if(null != orderJeopardyCheckInput) {
		    checkControlDataBasedOrderJeopardyTimers(orderId, orderDom, orderJeopardyCheckInput);
		}
		
		provider.newOrchestrationPlan(planResult.getOrchestrationPlan(), startPlan, username, orderJeopardyCheckInput,
		                              orderJeopardyCheckOutput, submissionAutomationEvents);
		
		// A newly created plan always has an orchestration process, so the cache is set to true
		// here without loading it again. This keeps later hasOrchestrationProcess calls from
		// reading a stale false.
		IS_ORCHESTRATION_PROCESS_CACHE.put(orderId, Boolean.TRUE);
		
		return provider;
	}
	
	private static void checkControlDataBasedOrderJeopardyTimers(long orderId,
			            Order orderDom,
                        Collection<OrderJeopardyTimerCheckSQLData> orderJeopardyCheckInput) {
	    
	        // Timers are checked only for moves into IN_PROGRESS, WAITING or COMPLETED.
	        final Collection<OrderState.Type> toStates = Arrays.asList(OrderState.Type.IN_PROGRESS,
	                                                                   OrderState.Type.WAITING,
	                                                                   OrderState.Type.COMPLETED);
	        Collection<OrderJeopardyTimerCheckSQLData> tmpOrderJeopardyCheckInput = new HashSet<OrderJeopardyTimerCheckSQLData>();
	        try{
	            OrderTransactionHelper.checkOrderJeopardyTimers(orderId, 
	                                                            orderDom.getOrderDefinition(), 
	                                                            toStates,
	                                                            tmpOrderJeopardyCheckInput, 
	                                                            orderDom.getCurrentOrderState(), 
	                                                            true);
	        
	            // Entries are replaced by definition mnemonic. Every existing check whose mnemonic
	            // matches a freshly computed one is removed, then all fresh checks are added. For
	            // example, input {A, B} and fresh {B'} gives {A, B'}. When no fresh checks are
	            // found, the input is left unchanged.
	            if (orderJeopardyCheckInput != null
	                && !tmpOrderJeopardyCheckInput.isEmpty()) {
	                Collection<OrderJeopardyTimerCheckSQLData> oldOrderJeopardyCheckInput =
	                    new HashSet<OrderJeopardyTimerCheckSQLData>();
	                for (OrderJeopardyTimerCheckSQLData tmp : tmpOrderJeopardyCheckInput) {
	                    for (OrderJeopardyTimerCheckSQLData old : orderJeopardyCheckInput) {
	                        if (tmp.getDefinitionMnemonic().equals(old.getDefinitionMnemonic()))
	                            oldOrderJeopardyCheckInput.add(old);
	                    }
	                }
	                orderJeopardyCheckInput.removeAll(oldOrderJeopardyCheckInput);
	                orderJeopardyCheckInput.addAll(tmpOrderJeopardyCheckInput);
	            }
	        } catch (Exception x) {
	            LOG.error("Error preparing order jeopardy check: ",x);
	        }
	    
    }

    /**
     * Each call builds a new manager around the shared singleton providers. Only the control-data
     * enrichment provider is created anew for each manager.
     */
    private static OrchestrationManagerImpl createOrchestrationManagerImpl(final long orderId)
	{
		return new OrchestrationManagerImpl(orderId,
				AppServerPersistenceProviderImpl.getInstance(),
				AppServerOrchestrationPlanCacheManager.getInstance(),
				AppServerOrchestrationJMSProviderImpl.getInstance(),
				AppServerRequestProviderImpl.getInstance(),
				PlanEnrichmentProviderFactory.newInstance().newControlDataEnrichmentProvider(),
				AppServerOrderProviderImpl.getInstance(),
				AppServerFulfillmentStateProvider.getInstance());
	}
}
