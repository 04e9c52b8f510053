/*
 * Drives compensation for one order by matching compensation items against orchestration
 * components by node index. filterStartReadyComponents keeps only the amend-do components chosen
 * by a forward-stage filter, which is built from the order's persisted plan history and applied to
 * the plan provider's items. getStartReadyComponents matches items against the orchestration
 * manager's ready-to-start components without that filter. startReadyComponents hands each chosen
 * component to the orchestration manager. Instances come from the getInstance factories, and each
 * instance's order id, manager and plan provider are fixed.
 */
package oracle.communications.ordermanagement.compensation.impl;

import com.brivanex.oms.handler.order.cache.compensation.UnfinishedCompensationItem;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.compensation.CompensationPlanProvider;
import oracle.communications.ordermanagement.compensation.OrchestrationCompensationManager;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationManager;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponent;
import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntity;
import oracle.communications.ordermanagement.orchestration.execution.compensation.CompensationItemFilterFactory;
import oracle.communications.ordermanagement.orchestration.execution.compensation.CompensationItemReadyFilter;
import oracle.communications.ordermanagement.orchestration.execution.provider.OrchestrationPersistenceProvider;
import oracle.communications.ordermanagement.order.cache.compensation.CompensationStage;

import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OrchestrationCompensationManagerImpl implements
		OrchestrationCompensationManager {
	
	private final static Log LOG = LogFactory.getLog(CompensationStrategyEvaluator.class);
	
	private final  OrchestrationManager orchestrationManager;
	private final CompensationPlanProvider compensationPlanProvider;
	/**
	 * Not final, and left null by the three-argument factory; filterStartReadyComponents loads
	 * plan history through it, so instances used for filtering must come from the four-argument
	 * factory.
	 */
	private OrchestrationPersistenceProvider persistanceProvider;
	private final  long orderId;

	/**
	 * Rejects null collaborators with Validate.notNull, which throws NullPointerException carrying
	 * the given message; the order id is not checked.
	 */
	public static  OrchestrationCompensationManager getInstance(
		long orderId, 	OrchestrationManager orchestrationManager, 
		CompensationPlanProvider compensationPlanProvider, OrchestrationPersistenceProvider persistanceProvider) {
		
		Validate.notNull(orchestrationManager, "orchestrationManager instance is expected.");
		Validate.notNull(compensationPlanProvider, "compensationPlanProvider instance is expected.");
		Validate.notNull(persistanceProvider, "persistanceProvider instance is expected.");

		return new  OrchestrationCompensationManagerImpl(orderId,orchestrationManager,compensationPlanProvider,persistanceProvider);
	}
	
	/**
	 * Builds an instance without a persistence provider, usable for getStartReadyComponents and
	 * startReadyComponents.
	 */
	public static  OrchestrationCompensationManager getInstance(
			long orderId, 	OrchestrationManager orchestrationManager, 
			CompensationPlanProvider compensationPlanProvider) {
			
			Validate.notNull(orchestrationManager, "orchestrationManager instance is expected.");
			Validate.notNull(compensationPlanProvider, "compensationPlanProvider instance is expected.");
			
			return new  OrchestrationCompensationManagerImpl(orderId,orchestrationManager,compensationPlanProvider);
		}

	
		private OrchestrationCompensationManagerImpl(long orderId,
			OrchestrationManager orchestrationManager,
			CompensationPlanProvider compensationPlanProvider) {
	
		super();
		
		this.orderId = orderId;
		this.orchestrationManager = orchestrationManager;
		this.compensationPlanProvider = compensationPlanProvider;
	}

	
	private OrchestrationCompensationManagerImpl(long orderId,
			OrchestrationManager orchestrationManager,CompensationPlanProvider compensationPlanProvider,
			OrchestrationPersistenceProvider persistanceProvider) {

		super();

		this.orderId = orderId;
		this.orchestrationManager = orchestrationManager;
		this.compensationPlanProvider = compensationPlanProvider;
		this.persistanceProvider = persistanceProvider;
	}


	private OrchestrationManager getOrchManager(){
		return orchestrationManager;
	}
	
	public Collection<OrderOrchestrationEntity> filterStartReadyComponents(
			Collection<OrderOrchestrationEntity> readyComponentCandidates)
			throws OrchestrationExecutionException {
		// Keyed by node index; if two amend-do candidates share an index, the later one replaces
		// the earlier.
		final Map<Long,OrderComponent> allReadyComponentsAsMap = new HashMap<Long, OrderComponent>();
		final Collection<OrderOrchestrationEntity> filteredReadyComponents = new HashSet<OrderOrchestrationEntity>();
		
		// Entities that are not OrderComponents are logged and dropped; components in any mode
		// other than AMEND_DO are dropped silently.
		for (OrderOrchestrationEntity readyEntity : readyComponentCandidates){
			if(readyEntity instanceof OrderComponent){
				OrderComponent readyComponent = (OrderComponent)readyEntity;
				if(readyComponent.getExecutionMode() == TaskExecutionMode.Type.AMEND_DO){
					if(LOG.isDebugEnabled()){
						LOG.debug("Potential ready components identified for orderId[" + orderId + "as Amend Do component[" + readyComponent.getKey() + "]");				
					}
					allReadyComponentsAsMap.put(readyComponent.getNodeIndex(), readyComponent);
				}
			}
			else{
				if(LOG.isDebugEnabled()){
					LOG.debug("Only Order Component expected for orderId [" +orderId +"], ready entity "+readyEntity.getKey()+"] " );				
				}
			}
		}
		// Plan history is loaded from persistence on every call and turned into a FORWARD-stage
		// filter, which then trims the provider's items.
		final CompensationItemReadyFilter readyItemFilter = CompensationItemFilterFactory.getCompensationPlan(getOrchestrationPlanHistory(), CompensationStage.Type.FORWARD);
		final List<UnfinishedCompensationItem> compensationCandidateSet = readyItemFilter.execute(compensationPlanProvider.getCompensationItems());		
		// Worked case: candidates A (node 3, AMEND_DO) and B (node 5, another mode) with COMPONENT
		// items for nodes 3 and 5 give {A}, since node 5 never entered the map; items with other
		// actions are skipped.
		for(UnfinishedCompensationItem compItem:compensationCandidateSet){
			if (compItem.getCompensationAction() == UnfinishedCompensationItem.CompensationAction.COMPONENT){
				final OrderComponent matchedComponent =  allReadyComponentsAsMap.get(compItem.getComponentNodeIndex());
				if (matchedComponent !=null){
					filteredReadyComponents.add(matchedComponent);
					if(LOG.isDebugEnabled()){
						LOG.debug("Starting Amend_Do component:[" +  matchedComponent.getKey()  + "]" );				
					}
				}
			}
		}
		return filteredReadyComponents;
	}

	/**
	 * Returns a set, so a component matched by several items appears once; an empty list, or items
	 * whose action is not COMPONENT, yield an empty set.
	 */
	public Set<OrderComponent> getStartReadyComponents(
			List<UnfinishedCompensationItem> compensationCanidiates) throws OrchestrationExecutionException
			 {
		Set<OrderComponent> readyComponents = new HashSet<OrderComponent>();
		
		for(UnfinishedCompensationItem compItem:compensationCanidiates){
			if (compItem.getCompensationAction() == UnfinishedCompensationItem.CompensationAction.COMPONENT){
				// Fetches the manager's ready-to-start components again for each COMPONENT item
				// and compares node indexes one by one.
				for (OrderComponent readyComponent:orchestrationManager.getReadyToStartOrderComponents())
					{
					if(readyComponent.getNodeIndex() == compItem.componentNodeIndex){
							readyComponents.add(readyComponent);
						}
					}
			}
		}
		if(LOG.isDebugEnabled()){
			LOG.debug("Ready components set: " + readyComponents);				
		}
		
		return readyComponents;
	}
	
	/**
	 * Starts components in the collection's iteration order; an exception from one start
	 * propagates, and the remaining components are not started.
	 */
	public void startReadyComponents(Collection<OrderComponent> components) throws OrchestrationExecutionException{
		
		for(OrderComponent component:components){
			getOrchManager().startComponent(component);
		}
	}
	/**
	 * Relies on persistanceProvider, which is null when the instance came from the three-argument
	 * factory.
	 */
	private OrchestrationPlan getOrchestrationPlanHistory() throws OrchestrationExecutionException{
		
		return persistanceProvider.loadOrchestrationPlanHistory(orderId);
	}
}
