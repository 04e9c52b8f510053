/*
 * Persists and reloads orchestration plans by handing each operation to a proxy from the
 * transition handler package. The main path, persistOrchestrationPlan, flattens an in-memory plan
 * into sets of SQL-data records: components, decomposition stages, completion and data-change
 * dependencies with their delay records, order items and item dependencies. It passes all of them
 * in one createProcess call, copies the returned history IDs back onto the plan's components, then
 * stores the serialized generated plan. persistStartOrderComponent later sends a component's
 * history ID, which is the value set during that copy-back.
 */
package oracle.communications.ordermanagement.orchestration.execution.impl;

import com.brivanex.oms.handler.transition.ChangeDependencyStateProxy;
import com.brivanex.oms.handler.transition.CompletionDependencySQLData;
import com.brivanex.oms.handler.transition.CreateOrchestrationProcessProxy;
import com.brivanex.oms.handler.transition.DateDependencyResolutionSQLData;
import com.brivanex.oms.handler.transition.DecompositionStageSQLData;
import com.brivanex.oms.handler.transition.DurationDependencyResolutionSQLData;
import com.brivanex.oms.handler.transition.ExecutableComponentCreateSQLData;
import com.brivanex.oms.handler.transition.LoadOrchestrationChangeHistoryProxy;
import com.brivanex.oms.handler.transition.LoadOrchestrationPlanHistoryProxy;
import com.brivanex.oms.handler.transition.LoadOrchestrationPlanProxy;
import com.brivanex.oms.handler.transition.OrchestrationProcessSQLData;
import com.brivanex.oms.handler.transition.OrderItemCreateSQLData;
import com.brivanex.oms.handler.transition.OrderItemDependencySQLData;
import com.brivanex.oms.handler.transition.SetStartReadyComponentProxy;
import com.brivanex.oms.handler.transition.StartExecutableComponentProxy;
import com.brivanex.oms.handler.transition.UpdateComponentStateProxy;
import com.brivanex.oms.handler.transition.UpdateOrchestrationPlanDataProxy;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.oracle.xmlns.communications.ordermanagement.model.FulfillmentModeRef;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationPlanOutputType;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;

import oracle.communications.ordermanagement.handler.orchestration.GetGeneratedOrchestrationPlanProxy;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlanContext;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlanHistory;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponent;
import oracle.communications.ordermanagement.orchestration.execution.OrderItem;
import oracle.communications.ordermanagement.orchestration.execution.dependency.CompletionDependency;
import oracle.communications.ordermanagement.orchestration.execution.dependency.DataChangeDependency;
import oracle.communications.ordermanagement.orchestration.execution.dependency.DependencyResolutionDelay;
import oracle.communications.ordermanagement.orchestration.execution.dependency.OrchestrationDependency;
import oracle.communications.ordermanagement.orchestration.execution.dependency.OrderItemDependency;
import oracle.communications.ordermanagement.orchestration.execution.dependency.impl.DateResolutionDelay;
import oracle.communications.ordermanagement.orchestration.execution.dependency.impl.DurationResolutionDelay;
import oracle.communications.ordermanagement.orchestration.execution.provider.impl.AbstractServerPersistenceProviderImpl;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * This class is used only on Application Server side.
 */
public final class AppServerPersistenceProviderImpl extends AbstractServerPersistenceProviderImpl {

    private static final Log LOG = LogFactory.getLog(AppServerPersistenceProviderImpl.class);
    /**
     * Created eagerly when the class loads; the constructor is private, so getInstance is the only
     * way to obtain a provider.
     */
    private static AppServerPersistenceProviderImpl instance = new AppServerPersistenceProviderImpl();

    /**
     * Constructor.
     */
    private AppServerPersistenceProviderImpl() {
    }

    /**
     * Returns required instance of server persistence provider.
     *
     * @return the instance.
     */
    public static AppServerPersistenceProviderImpl getInstance() {
        return instance;
    }

    @Override
    public OrchestrationPlan loadOrchestrationPlan(final long orderId) throws OrchestrationExecutionException {

        // Each load builds a fresh proxy keyed by the order ID and returns its result directly;
        // nothing is cached here.
        return new LoadOrchestrationPlanProxy(orderId)
                .loadOrchestrationPlan();
    }

    @Override
    public OrchestrationPlan loadOrchestrationPlanHistory(long orderId)
            throws OrchestrationExecutionException {
        return new LoadOrchestrationPlanHistoryProxy(orderId)
                .loadOrchestrationPlan();
    }

    /**
     * Same as the single-argument history load, but the proxy also receives a compensation ID to
     * scope which history is read.
     */
    @Override
    public OrchestrationPlan loadOrchestrationPlanHistory(long orderId, long compensationID)
            throws OrchestrationExecutionException {
        return new LoadOrchestrationPlanHistoryProxy(orderId, compensationID)
                .loadOrchestrationPlan();
    }

    @Override
    public OrchestrationPlanHistory loadOrchestrationChangeHistory(long orderID)
            throws OrchestrationExecutionException {
        // Change history comes back as an OrchestrationPlanHistory rather than an
        // OrchestrationPlan, through a separate proxy.
        return new LoadOrchestrationChangeHistoryProxy(orderID).loadOrchestrationPlanHistory();
    }

    @Override
    public OrchestrationPlanOutputType loadGeneratedOrchestrationPlan(long orderID)
            throws OrchestrationExecutionException {
        return new GetGeneratedOrchestrationPlanProxy(orderID).loadGeneratedOrchestrationPlan();
    }

    @Override
    public void persistOrchestrationPlan(final OrchestrationPlan orchestrationPlan,
                                         OrchestrationPlanOutputType generatedOrchestrationPlan,
                                         boolean startPlan)
            throws OrchestrationExecutionException {
        // Convenience overload that passes no submitting order state, an empty username and null
        // for the jeopardy input, jeopardy output and submission automation collections.
        persistOrchestrationPlan(orchestrationPlan, generatedOrchestrationPlan, startPlan, null, "", null, null, null);
    }

    @Override
    public void persistOrchestrationPlan(final OrchestrationPlan orchestrationPlan,
                                         OrchestrationPlanOutputType generatedOrchestrationPlan,
                                         boolean startPlan,
                                         OrderState.Type submittingOrderState,
                                         String username, Collection orderJeopardyCheckInput,
                                         Collection orderJeopardyCheckOutput, Collection submissionAutomationEvent)
            throws OrchestrationExecutionException {
        // The guard skips building the plan's string form when debug logging is off, since a full
        // plan can be large.
        if (LOG.isDebugEnabled()) {
            LOG.debug(orchestrationPlan.toString());
        }

        Collection<DateDependencyResolutionSQLData> dateResolutionCollection = new HashSet<DateDependencyResolutionSQLData>();
        Collection<DurationDependencyResolutionSQLData> durationResolutionCollection = new HashSet<DurationDependencyResolutionSQLData>();

        // The plan context must be an OrchestrationProcessSQLData; any other context type fails
        // here with a ClassCastException before anything is written.
        final OrchestrationProcessSQLData pendingOrchProcess = (OrchestrationProcessSQLData) orchestrationPlan.getPlanContext();
        // collect the component and decomposition stage create data
        Collection<ExecutableComponentCreateSQLData> componentCreateDataCollection = new HashSet<ExecutableComponentCreateSQLData>();
        // All collected records go into HashSets, so two records whose equals methods match are
        // stored only once.
        Collection<DecompositionStageSQLData> decompositionStagesDataCollection = new HashSet<DecompositionStageSQLData>();
        for (final OrderComponent orderComponent : orchestrationPlan.getOrderComponents()) {
            componentCreateDataCollection.add(new ExecutableComponentCreateSQLData(orderComponent));
            // The stage index restarts at 1 for every component, so stages are numbered by their
            // position within their own component. For example, a component with node index 4 and
            // three stages yields the pairs (4,1), (4,2) and (4,3).
            long stageIndex = 1;
            for (final OrderComponent.DecompositionStage decompositionStage : orderComponent.getDecompositionStages()) {
                decompositionStagesDataCollection.add(new DecompositionStageSQLData(orderComponent.getNodeIndex(), stageIndex, decompositionStage.getStageName(), decompositionStage.getComponentName().getName(), decompositionStage.getComponentName().getNamespace()));
                stageIndex++;
            }
        }

        // now we can hook up the dependencies
        Collection<CompletionDependencySQLData> completionDependencyCollection = new HashSet<CompletionDependencySQLData>();
        // Each completion dependency always yields one CompletionDependencySQLData record. A date
        // delay also adds a date-resolution record and a duration delay adds a duration-resolution
        // record. Any other delay type, or a null delay (instanceof is false for null), adds no
        // resolution record.
        for (final CompletionDependency completionDependency : orchestrationPlan.getCompletionDependencies()) {
            completionDependencyCollection.add(new CompletionDependencySQLData(completionDependency));
            DependencyResolutionDelay resolutionDelay = completionDependency.getResolutionDelay();
            if (resolutionDelay instanceof DateResolutionDelay) {
                dateResolutionCollection.add(new DateDependencyResolutionSQLData(completionDependency));
            } else if (resolutionDelay instanceof DurationResolutionDelay) {
                durationResolutionCollection.add(new DurationDependencyResolutionSQLData(completionDependency));
            }
        }
        // Data-change dependencies are stored with the same record type and the same delay
        // handling as completion dependencies, sharing all three sets.
        for (final DataChangeDependency dataChangeDependency : orchestrationPlan.getDataChangeDependencies()) {
            completionDependencyCollection.add(new CompletionDependencySQLData(dataChangeDependency));
            DependencyResolutionDelay resolutionDelay = dataChangeDependency.getResolutionDelay();
            if (resolutionDelay instanceof DateResolutionDelay) {
                dateResolutionCollection.add(new DateDependencyResolutionSQLData(dataChangeDependency));
            } else if (resolutionDelay instanceof DurationResolutionDelay) {
                durationResolutionCollection.add(new DurationDependencyResolutionSQLData(dataChangeDependency));
            }
        }

        // collect the order item create data
        Collection<OrderItemCreateSQLData> orderItemCreateDataCollection = new HashSet<OrderItemCreateSQLData>();
        // Each order item becomes a create record; item-to-item dependencies are gathered
        // separately in the next loop.
        for (final OrderItem orderItem : orchestrationPlan.getOrderItems()) {
            orderItemCreateDataCollection.add(new OrderItemCreateSQLData(orderItem));
        }

        // collect the order item dependencies
        Collection<OrderItemDependencySQLData> orderItemDependencyCollection = new HashSet<OrderItemDependencySQLData>();
        for (final OrderItemDependency orderItemDependency : orchestrationPlan.getOrderItemDependencies()) {
            orderItemDependencyCollection.add(new OrderItemDependencySQLData(orderItemDependency));
        }

        final FulfillmentModeRef fulfillmentMode = orchestrationPlan.getFulfillmentMode();
        final String fulfillmentModeName;
        final String fulfillmentModeNamespace;
        // A plan without a fulfillment mode is still persisted, with a null mode name and
        // namespace.
        if (fulfillmentMode == null) {
            fulfillmentModeName = null;
            fulfillmentModeNamespace = null;
        } else {
            fulfillmentModeName = fulfillmentMode.getName();
            fulfillmentModeNamespace = fulfillmentMode.getNamespace();
        }

        // call the proxy with the data we have created.
        final Collection<ExecutableComponentCreateSQLData> createdOrderComponents = CreateOrchestrationProcessProxy.createProcess(pendingOrchProcess, componentCreateDataCollection, decompositionStagesDataCollection, completionDependencyCollection, orderItemCreateDataCollection, orderItemDependencyCollection, dateResolutionCollection, durationResolutionCollection, orchestrationPlan.getPlanName().getName(), orchestrationPlan.getPlanName().getNamespace(), fulfillmentModeName, fulfillmentModeNamespace, orchestrationPlan.getStartDate(), startPlan, submittingOrderState, username, orderJeopardyCheckInput, orderJeopardyCheckOutput, submissionAutomationEvent);

        // The proxy returns the created component records carrying their new history IDs. Each ID
        // is written back onto the plan component with the same node index, so later calls that
        // start a component can refer to it.
        for (final ExecutableComponentCreateSQLData orderComponentSQLData : createdOrderComponents) {
            orchestrationPlan.findLocalComponent(orderComponentSQLData.getOrderNodeIndex()).setHistId(orderComponentSQLData.getHistID());
        }

        // Update the plan data
        try {
            // The generated plan is stored after the process rows are created, as its own update
            // against the same process context.
            final String planData = OrchestrationManagerImpl.generatedOrchestrationPlanToString(generatedOrchestrationPlan);
            // isNotEmpty is false for both null and an empty string, so the update is skipped when
            // serialization yields nothing.
            if (StringUtils.isNotEmpty(planData)) {
                UpdateOrchestrationPlanDataProxy.updateOrchestrationPlanData(pendingOrchProcess, planData);
            }
        } catch (final IOException ex) {
            // The serialization IOException is rewrapped with only its message; the original
            // exception is not attached as the cause.
            throw new OrchestrationExecutionException(ex.getMessage());
        }
    }

    @Override
    public void persistStartOrderComponent(OrchestrationPlanContext orchestrationPlanContext, OrderComponent component)
            throws OrchestrationExecutionException {
        final OrchestrationProcessSQLData orchestrationDatabaseContext = (OrchestrationProcessSQLData) orchestrationPlanContext;
        // Uses the component's history ID, which persistOrchestrationPlan assigned from the
        // created component records.
        StartExecutableComponentProxy.startOrderComponent(orchestrationDatabaseContext, component.getHistId());
    }

    @Override
    public void persistDependencyStateChange(final OrchestrationDependency orchestrationDependency)
            throws OrchestrationExecutionException {
        // The dependency object carries everything the proxy needs, so no order ID is passed here.
        ChangeDependencyStateProxy.changeState(orchestrationDependency);

    }

    @Override
    public void persistStartReadyNewOrderComponents(long orderId,
            Collection<OrderComponent> amendDoComponents)
                    throws OrchestrationExecutionException {
        // Marks the given components of the order ready to start in a single proxy call.
        SetStartReadyComponentProxy.setOrderComponentReadyToStart(orderId, amendDoComponents);
    }

    @Override
    public void persistComponentStateChange(final long orderId, final OrderComponent component)
            throws OrchestrationExecutionException {
        // Records the component's current state against the order ID; the new state is read from
        // the component itself.
        UpdateComponentStateProxy.changeState(orderId, component);

    }
}
