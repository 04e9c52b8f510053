/*
 * Turns an orchestration plan and its optional state history into OrderComponentAdapter objects
 * for ProjectedDateCalculator. The constructor makes one adapter per component and indexes it by
 * node index. It then wires each completion dependency into its successor, which records the
 * predecessor along with any scheduled start date or per-predecessor delay. Actual dates come from
 * the history only for components already started or completed. States and dates are copied when
 * the adapters are built.
 */
package oracle.communications.ordermanagement.orchestration.execution.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlanHistory;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponent;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponentState;
import oracle.communications.ordermanagement.orchestration.execution.dependency.CompletionDependency;
import oracle.communications.ordermanagement.orchestration.execution.dependency.DependencyResolutionDelay;
import oracle.communications.ordermanagement.orchestration.execution.dependency.impl.DateResolutionDelay;
import oracle.communications.ordermanagement.orchestration.execution.dependency.impl.DurationResolutionDelay;
import oracle.communications.ordermanagement.orchestration.execution.valueobject.OrderComponentStateHistoryValue;
import oracle.communications.ordermanagement.util.DateUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.GDuration;

public class OrchestrationManagerProjectedDatesAdapter implements Serializable{

	private static final long serialVersionUID = -5419951570431223541L;
	
	private static final Log LOG = LogFactory.getLog(OrchestrationManagerProjectedDatesAdapter.class);
	
	/**
	 * Adapters in the plan's component order. getComponents hands out this list itself, not a
	 * copy.
	 */
	private final List<OrderComponentAdapter> components = new ArrayList<OrderComponentAdapter>();

	/**
	 * Lookup by node index for wiring dependencies. If two components shared an index, only the
	 * later would be found here, though both stay in the list.
	 */
	private final Map<Long, OrderComponentAdapter> componentsById= new HashMap<Long, OrderComponentAdapter>();

	
	public OrchestrationManagerProjectedDatesAdapter(final OrchestrationPlan orchestrationPlan, final OrchestrationPlanHistory history) {
		
		// The plan context is read only for this debug message, and only when history is missing.
		if(history == null && LOG.isDebugEnabled()){
			LOG.debug("No history for order id " + orchestrationPlan.getPlanContext().getOrderID());
		}
		
		for (OrderComponent component : orchestrationPlan.getOrderComponents()) {
			final OrderComponentAdapter adapter = makeOrderComponentAdapter(history, component);
			components.add(adapter);			
			componentsById.put(adapter.getComponentId(), adapter);
		}
		for (CompletionDependency dependency : orchestrationPlan.getCompletionDependencies()) {
			// A component's dependency on itself is ignored, so no adapter lists itself as a
			// predecessor.
			if (dependency.getPredecessorNodeIndex() == dependency.getSuccessorNodeIndex()) {
				continue;
			}
			final OrderComponentAdapter predecessor = componentsById.get(dependency.getPredecessorNodeIndex());
			final OrderComponentAdapter successor = componentsById.get(dependency.getSuccessorNodeIndex());
			// Dependencies that name a node index missing from the plan's components are dropped,
			// and this is logged only at debug level.
			if (predecessor == null || successor == null) {
				if(LOG.isDebugEnabled()){
					LOG.debug("Dependency has unexpected component. Predecesor: " + dependency.getPredecessorNodeIndex() + " Successor: " + dependency.getSuccessorNodeIndex());
				}
				continue;
			}
			if(LOG.isDebugEnabled()){
				String resolutionType = dependency.getResolutionDelay() == null? null : dependency.getResolutionDelay().getClass().getName();
				LOG.debug("adding dependency from " + predecessor.getComponentId() + " to " + successor.getComponentId()
						+ " with resolution type " + resolutionType);
			}
			successor.addDependency(predecessor, dependency);
		}
	}

	/**
	 * A hook for subclasses. It is called from the constructor, so an override runs before its own
	 * subclass's fields are initialised.
	 */
	protected OrderComponentAdapter makeOrderComponentAdapter( final OrchestrationPlanHistory history, OrderComponent component ) {
        return new OrderComponentAdapter(component, history);
    }

	public List<OrderComponentAdapter> getComponents() {
		return components;
	}
	/**
	 * As an inner class, each adapter holds a reference to the enclosing object, which is
	 * serialized along with it.
	 */
	public class OrderComponentAdapter implements ProjectedDateCalculator.OrderComponentForProjectedDates, Serializable {
	
		
		private static final long serialVersionUID = 4142890598466753080L;
		
		private final long componentId;
		/**
		 * Not final because a date-based resolution delay in addDependency replaces the
		 * component's own expected start.
		 */
		private Date expectedStartDate;
		private final GDuration expectedDuration;
		private final OrderComponentState state;
		private Date actualStartDate;
		private Date actualCompletionDate;
		private final List<ProjectedDateCalculator.OrderComponentForProjectedDates> dependencies = new ArrayList<ProjectedDateCalculator.OrderComponentForProjectedDates>();
		private boolean scheduledStart;
		/**
		 * Maps a predecessor id to its delay in milliseconds; null until a positive duration delay
		 * is recorded.
		 */
		private Map<Long, Long> resolutionDelayByDependentId = null;
	
		public OrderComponentAdapter(OrderComponent component, OrchestrationPlanHistory history) {
            this.componentId = component.getNodeIndex();
			this.expectedStartDate = component.getExpectedStartDate();
			this.expectedDuration = component.getExpectedDuration();
	        this.state = component.getState();
			// History is read only for started or completed components; otherwise both actual
			// dates stay null.
			if((isStarted() || isCompleted()) && history != null){	        	
	        			
	    		updateActualDates(component, history); 
	        }
			if(LOG.isDebugEnabled()){
				LOG.debug("OrderComponentAdapter id " + componentId + " (" + component.getOrderComponentKey() + ") created with state " + state
						+ ", expected start " + expectedStartDate + ", expected duration " + expectedDuration);
			}
		}

		private void updateActualDates(OrderComponent component, OrchestrationPlanHistory history) {
			List<OrderComponentStateHistoryValue> componentHistory = history.getComponentStateHistories(component.getKey());
			// Walks the history from its last entry back. The first COMPLETED met sets the
			// completion date, and the first STARTED met sets the start date and ends the walk.
			// Example: STARTED t1, COMPLETED t2, STARTED t3, COMPLETED t4 gives start t3 and
			// completion t4; entries in other states are skipped.
			for (int i = componentHistory.size() -1; i >= 0; --i) {
				final OrderComponentStateHistoryValue value = componentHistory.get(i);
				if (value.getState().equals(OrderComponentState.STARTED)) {
					actualStartDate = value.getTimestamp();
					if(LOG.isDebugEnabled()){
						LOG.debug("OrderComponentAdapter id " + componentId + " actual start date: "  + actualStartDate);
					}
					break;
				} else if (value.getState().equals(OrderComponentState.COMPLETED) && actualCompletionDate == null) {  
					actualCompletionDate = value.getTimestamp();
					if(LOG.isDebugEnabled()){
						LOG.debug("OrderComponentAdapter id " + componentId + " actual completion date: "  + actualCompletionDate );
					}
				}
			}
		}

		@Override
		public long getComponentId() {
		    return componentId;
		}
	
		@Override
		public boolean isStarted() {
			return state.equals(OrderComponentState.STARTED) || isCompleted();
		}
		
		@Override
		public boolean isScheduledStart() {
			return scheduledStart;
		}
	
		@Override
		public boolean isCompleted() {
			return state.equals(OrderComponentState.COMPLETED);
		}
	
		@Override
		public Date getExpectedStartDate() {
			return expectedStartDate;
		}
	
		@Override
		public GDuration getExpectedDuration() {
			return expectedDuration;
		}
	
		@Override
		public Date getExpectedCompletionDate() {
			// No expected completion date is supplied; always null.
			return null;
		}
	
		@Override
		public Date getActualStartDate() {
			// A date from history shows only if the current state agrees, and it stays null when
			// no history was given.
			return isStarted()? actualStartDate : null;
		}
	
		@Override
		public Date getActualCompletionDate() {
			return isCompleted()? actualCompletionDate : null;
		}
	
		@Override
		public List<ProjectedDateCalculator.OrderComponentForProjectedDates> getDependencies() {
			return dependencies;
		}

		@Override
		public long getResolutionDelay( long dependentId ) {
            Long delay = null;
            if ( resolutionDelayByDependentId != null ) {
                delay = resolutionDelayByDependentId.get( dependentId );
            }
            // Example: after a 5000 ms duration delay from predecessor 3, getResolutionDelay(3) is
            // 5000 and getResolutionDelay(4) is 0.
            return delay == null? 0 : delay;
		}
	
		public void addDependency(OrderComponentAdapter predecessor, CompletionDependency dependency){
			// The predecessor is added for each dependency, so two dependencies between the same
			// pair list it twice.
			getDependencies().add(predecessor);
			DependencyResolutionDelay delay = dependency.getResolutionDelay();
			// With several date delays, the last one added sets the expected start.
			if (delay instanceof DateResolutionDelay) {
				DateResolutionDelay dateDelay = (DateResolutionDelay) delay;
				this.expectedStartDate = new Date(dateDelay.getReadyTimeMillis());
				this.scheduledStart = true;
				if(LOG.isDebugEnabled()){
					LOG.debug("Scheduled start for " + getComponentId() + " is " + this.expectedStartDate);
				}
			} else if (delay instanceof DurationResolutionDelay) {
				long delayInMillis = DateUtil.getDurationMillis(delay.getDuration());
				// A zero or negative duration stores nothing, leaving that predecessor's delay at
				// 0. A later positive delay from the same predecessor replaces an earlier one.
				if (delayInMillis > 0) {
				    setResolutionDelay( predecessor.getComponentId(), delayInMillis );
				}
			}
		}
		
		private void setResolutionDelay( long componentId, long delayInMillis ) {
		    if ( this.resolutionDelayByDependentId == null ) {
		        this.resolutionDelayByDependentId = new HashMap<Long,Long>();
		    }
		    this.resolutionDelayByDependentId.put( componentId, delayInMillis );
		    if ( LOG.isDebugEnabled() ) {
		        LOG.debug( "Resolution delay from " + componentId + " to " + this.getComponentId() + " is " + delayInMillis );
		    }
		}
	}
}
