/*
 * An order component that lives inside an orchestration plan and takes its order ID and order
 * provider from that plan. Its entity key is built once in the constructor from the plan's order
 * ID, its node index and this class. getOrderID, by contrast, reads whatever plan is held at call
 * time. Releasing blockers completes the component at once, and cached copies are made by cloning.
 */
package oracle.communications.ordermanagement.orchestration.execution.impl;

import com.brivanex.oms.OMSException;
import com.oracle.xmlns.communications.ordermanagement.model.OrderComponentSpecRef;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponent;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponentState;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponentTask;
import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntity;
import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntityKeyFactory;
import oracle.communications.ordermanagement.orchestration.execution.provider.OrderProvider;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Implements an order component nested within an orchestration plan.
 * 
 */
public class LocalOrderComponentImpl
    extends AbstractOrderComponentImpl {

    private static final long serialVersionUID = -138337557183319437L;

    /**
     * Not final: setOrchestrationPlan can replace it, and getOrderID and the provider lookup then
     * follow the new plan.
     */
    private OrchestrationPlan orchestrationPlan;

    LocalOrderComponentImpl( OrchestrationPlan orchestrationPlan,
        List<OrderComponent.DecompositionStage> decompositionStages, long nodeIndex, long taskId, long histId,
        OrderComponentState state, Date expectedStartDate ) {
        // The plan and its plan context must be non-null, since the key needs the order ID before
        // any field of this object is set.
        super( OrderOrchestrationEntityKeyFactory.instance()
            .createKey( orchestrationPlan.getPlanContext().getOrderID(), nodeIndex,
                LocalOrderComponentImpl.class ), decompositionStages, nodeIndex, taskId, histId,
            state, expectedStartDate );

        this.orchestrationPlan = orchestrationPlan;
    }

    @Override
    public OrchestrationPlan getOrchestrationPlan() {
        return this.orchestrationPlan;
    }

    public void setOrchestrationPlan( OrchestrationPlan orchestrationPlan ) {
        this.orchestrationPlan = orchestrationPlan;
    }

    @Override
    public long getOrderID() {
        return this.getOrchestrationPlan().getPlanContext().getOrderID();
    }

    @Override
    public String toString() {
        return new ToStringBuilder( this ).appendSuper( super.toString() ).toString();
    }

    /**
     * Called when blocking dependencies have been released.
     */
    @Override
    public void onBlockerRelease() {
        // The state goes straight to COMPLETED; no other state is set first.
        this.setState( OrderComponentState.COMPLETED );
    }

    @Override
    public Set<OrderComponentTask> getRunningAndFailedTasks()
        throws OMSException {
        OrderProvider orderProvider = this.orchestrationPlan.getOrderProvider();
        // With no order provider there is nothing to query, so an empty immutable set is returned
        // rather than null.
        if ( orderProvider == null ) {
            return Collections.emptySet();
        }
        return orderProvider.getRunningAndFailedTasks( this.getOrderID(), this.getNodeIndex() );
    }

    @Override
    public OrderOrchestrationEntity copyFromCache() {
        try {
            // clearCache is called on the copy only, leaving this instance as it was. A
            // CloneNotSupportedException becomes an unchecked RuntimeException.
            LocalOrderComponentImpl copy = (LocalOrderComponentImpl) this.clone();
            copy.clearCache();
            return copy;
        } catch ( CloneNotSupportedException e ) {
            throw new RuntimeException( e );
        }
    }

    @Override
    public OrderComponentSpecRef getOrderComponentSpecRef() {
        List<OrderComponent.DecompositionStage> decompositionStages = this.getDecompositionStages();
        // The first decomposition stage names the component spec; with no stages the result is
        // null.
        if ( decompositionStages.isEmpty() ) {
            return null;
        } else {
            return decompositionStages.get( 0 ).getComponentName();
        }
    }
}
