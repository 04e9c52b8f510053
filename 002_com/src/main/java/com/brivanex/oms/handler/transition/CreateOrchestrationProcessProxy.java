/*
 * Starts an orchestration plan in the database through one PL/SQL block and reads back the
 * positions the database started. The static createProcess builds a proxy, runs it through the
 * inherited execute, copies the outputs into the caller's collections and closes the proxy. The
 * calls formSQL, prepareStatement and retrieveOutputValues all branch on whether a submitting
 * order state was given. With a state, the same block also sets the order state, returns jeopardy
 * timers and returns JMS events. Without one, only the plan-creation call runs. The seven
 * collection getters replace a null collection with an empty set, so every array parameter is
 * still bound.
 */
package com.brivanex.oms.handler.transition;

import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.transition.JMSEventSQLData;
import com.brivanex.oms.model.order.statePolicy.OrderState;

import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.Map;

import oracle.communications.ordermanagement.orderjeopardy.AbstractOrderJeopardyCheckProxy;
import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyTimerCheckSQLData;
import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyTimerSQLData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The inherited jeopardy-check support supplies the timer-check input and stores the timer output
 * that this proxy binds and reads.
 */
public final class CreateOrchestrationProcessProxy
		extends AbstractOrderJeopardyCheckProxy implements JMSEventsProxy {

	private static final Log LOG = LogFactory.getLog(CreateOrchestrationProcessProxy.class);

	/**
	 * Has 15 placeholders, matching parameter indexes 1 to 15 only; it is chosen when no
	 * submitting order state is given.
	 */
	private static final String SQL =
		"begin om_orchestration_pkg.create_orchestration_plan(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?); end;";

	/**
	 * Has 21 placeholders: 15 for plan creation, 5 for the state update (order id, state id,
	 * author, timers out, timer checks in), and the last receives the events function result.
	 */
	private static final String SQL1 =
		"begin om_orchestration_pkg.create_orchestration_plan(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?); om_wf_api.set_orch_order_state_4_submit(?,?,?,?,?); ? := OM_EVENT_PKG.GET_EVENTS; end;";

	/**
	 * These indexes must match the placeholder order in SQL and SQL1; indexes 16 to 21 exist only
	 * in SQL1, so binding them against SQL would fail.
	 */
	private static final int PROCESS_START_INFO = 1;
	private static final int START_POSITIONS = 2;
	private static final int DECOMPOSITION_STAGES = 3;
	private static final int COMPLETION_DEPENDENCIES = 4;
	private static final int ORDER_ITEMS = 5;
	private static final int ITEM_DEPENDENCIES = 6;
	private static final int DATE_RESOLUTIONS = 7;
	private static final int DURATION_RESOLUTIONS = 8;
	private static final int SPEC_NAME = 9;
	private static final int SPEC_NAMESPACE = 10;
	private static final int MODE_NAME = 11;
	private static final int MODE_NAMESPACE = 12;
	private static final int START_DATE = 13;
	private static final int START_PLAN = 14;
	private static final int LATEST_COMPENSATION_ID = 15;
	private static final int ORDER_ID = 16;
	private static final int ORDER_STATE_ID = 17;
	private static final int AUTHOR = 18;
	private static final int ORDER_JEOPARDY_TIMERS = 19;
	private static final int ORDER_JEOPARDY_TIMER_CHECKS = 20;
	private static final int JMS_EVENTS = 21;

	/**
	 * Oracle collection type name used to register the JMS events out parameter.
	 */
	private static final String JMS_EVENTS_SQLTYPE = "OM_T_JMS_EVENTS";


	private final OrchestrationProcessSQLData processStartInfo;

	/**
	 * Not final: it starts as the caller's components and is replaced by the started positions
	 * read back in retrieveOutputValues, which createProcess returns.
	 */
	private Collection<ExecutableComponentCreateSQLData> executableComponentCreateData;

	private final Collection<DecompositionStageSQLData> decompositionStagesData;

	private final Collection<CompletionDependencySQLData>
		completionDependenciesData;

	private final Collection<OrderItemCreateSQLData> orderItemCreateDataCollection;

	private final Collection<OrderItemDependencySQLData>
		orderItemDependenciesData;

	private final Collection<DateDependencyResolutionSQLData>
		dateResolutionsData;

	private final Collection<DurationDependencyResolutionSQLData>
		durationResolutionsData;

	private final String specName;
	private final String specNamespace;
	private final String fulfillmentModeName;
	private final String fulfillmentModeNamespace;
	/**
	 * Epoch milliseconds, or 0 when the caller passed a null date.
	 */
	private final long startDate;
	private final boolean startPlan;
	/**
	 * Copied from processStartInfo at construction, so processStartInfo must not be null.
	 */
	private final long latestCompensationID;
	/**
	 * When null, the shorter block SQL is used and the order id, state, author, timer and event
	 * parameters are neither bound nor read.
	 */
	private final OrderState.Type submittingOrderState;
	private final String username;
	/**
	 * Holds the JMS_EVENTS out array after execution; it stays null when no submitting order state
	 * was given.
	 */
	private transient Array events;

	/**
	 * Private, so instances come only from createProcess; collection arguments may be null,
	 * because the getters turn null into an empty set when binding.
	 */
	private CreateOrchestrationProcessProxy(
			OrchestrationProcessSQLData processStartInfo,
			Collection<ExecutableComponentCreateSQLData> systemInteractionCreateData,
			Collection<DecompositionStageSQLData> decompositionStagesData,
			Collection<CompletionDependencySQLData> completionDependenciesData,
			Collection<OrderItemCreateSQLData> orderItemCreateDataCollection,
			Collection<OrderItemDependencySQLData> orderItemDependenciesData,
			Collection<DateDependencyResolutionSQLData> dateResolutionsData,
			Collection<DurationDependencyResolutionSQLData> durationResolutionsData,
			String specName, String specNamespace,
			String fulfillmentModeName, String fulfillmentModeNamespace,
			Date startDate, boolean startPlan,
			OrderState.Type submittingOrderState, String username, 
			Collection<OrderJeopardyTimerCheckSQLData> orderJeopardyCheckInput)
			throws ProxyException {
		this.processStartInfo = processStartInfo;
		this.executableComponentCreateData = systemInteractionCreateData;
		this.decompositionStagesData = decompositionStagesData;
		this.completionDependenciesData = completionDependenciesData;
		this.orderItemCreateDataCollection = orderItemCreateDataCollection;
		this.orderItemDependenciesData = orderItemDependenciesData;
		this.dateResolutionsData = dateResolutionsData;
		this.durationResolutionsData = durationResolutionsData;
		this.specName = specName;
		this.specNamespace = specNamespace;
		this.fulfillmentModeName = fulfillmentModeName;
		this.fulfillmentModeNamespace = fulfillmentModeNamespace;
		this.startDate = ((startDate == null) ? 0 : startDate.getTime());
		this.startPlan = startPlan;
		this.latestCompensationID =
			this.processStartInfo.getCompensationID();
		this.submittingOrderState = submittingOrderState;
		this.username = username;
                
		// The timer-check input is kept by the base class and read back in prepareStatement
		// through getOrderJeopardyTimerChecksSQLData.
		setOrderJeopardyTimerChecksData(orderJeopardyCheckInput);
	}
	
	/**
	 * For example, a null submittingOrderState yields the 15-parameter block, and any state yields
	 * the 21-parameter block.
	 */
	@Override
	protected String formSQL() {
		if (submittingOrderState != null)
			return SQL1;
		return SQL;
	}

	@Override
	public void prepareStatement(CallableStatement statement)
			throws SQLException {
		// The same connection is handed to the wrappers that take one, so their arrays are built
		// on the connection running the statement.
		final Connection conn = getConnection();

		statement.setObject(PROCESS_START_INFO, this.processStartInfo);

		// START_POSITIONS is both in and out: the components go in here, and the started positions
		// come back at the same index.
		final ExecutableComponentsCreateSQLData executableComponents =
			new ExecutableComponentsCreateSQLData(getOrderComponents(), conn);
		statement.setObject(START_POSITIONS, executableComponents);

		// Registered after setObject on the same index, which makes parameter 2 an IN OUT array of
		// OM_T_ORCH_COMP_CREATE_INFOS.
		statement.registerOutParameter(START_POSITIONS, Types.ARRAY,
			"OM_T_ORCH_COMP_CREATE_INFOS");

		final DecompositionStagesSQLData decompositionStages =
			new DecompositionStagesSQLData(getDecompositionStagesData());
		statement.setObject(DECOMPOSITION_STAGES, decompositionStages);

		final CompletionDependenciesSQLData completionDependencies =
			new CompletionDependenciesSQLData(getCompletionDependencies(),
				conn);
		statement.setObject(COMPLETION_DEPENDENCIES, completionDependencies);

		final OrderItemsCreateSQLData orderItems =
			new OrderItemsCreateSQLData(getOrderItems(), conn);

		statement.setObject(ORDER_ITEMS, orderItems);

		final OrderItemDependenciesSQLData orderItemDependencies =
			new OrderItemDependenciesSQLData(getOrderItemDependencies(), conn);
		statement.setObject(ITEM_DEPENDENCIES, orderItemDependencies);

		final DateDependencyResolutionsSQLData dateDependencyResolutions =
			new DateDependencyResolutionsSQLData(
				getDateDependencyResolutions());
		statement.setObject(DATE_RESOLUTIONS, dateDependencyResolutions);

		final DurationDependencyResolutionsSQLData durationDependencyResolutions =
			new DurationDependencyResolutionsSQLData(
				getDurationDependencyResolutions());
		statement.setObject(DURATION_RESOLUTIONS, durationDependencyResolutions);

		statement.setString(SPEC_NAME, this.specName);

		statement.setString(SPEC_NAMESPACE, this.specNamespace);

		statement.setString(MODE_NAME, this.fulfillmentModeName);

		statement.setString(MODE_NAMESPACE, this.fulfillmentModeNamespace);

		// A null start date reaches the database as 0.
		statement.setLong(START_DATE, this.startDate);

		// The flag is sent as "Y" for true and "N" for false.
		statement.setString(START_PLAN, (this.startPlan ? "Y" : "N"));

		statement.setLong(LATEST_COMPENSATION_ID, this.latestCompensationID);

		// Same condition as formSQL, so parameters 16 to 21 are bound only when the 21-placeholder
		// block is in use.
		if (submittingOrderState != null) {
			statement.setLong(ORDER_ID, this.processStartInfo.getOrderID());
			statement.setLong(ORDER_STATE_ID, this.submittingOrderState.getId());
			statement.setString(AUTHOR, this.username);
			statement.registerOutParameter(ORDER_JEOPARDY_TIMERS, Types.ARRAY,
					"OM_T_ORDER_JEOPARDY_TIMERS");
                        // When the base class holds no check data, a dummy value is bound, so
                        // parameter 20 is always set.
                        if (getOrderJeopardyTimerChecksSQLData() == null) {                    
                            statement.setObject(ORDER_JEOPARDY_TIMER_CHECKS, getDummyOrderJeopardyTimerChecksSQLData());
                        } else {
                            statement.setObject(ORDER_JEOPARDY_TIMER_CHECKS, getOrderJeopardyTimerChecksSQLData());
                        } 
                        statement.registerOutParameter(JMS_EVENTS, Types.ARRAY,
				JMS_EVENTS_SQLTYPE);
		}
	}

	/**
	 * Each getter here returns an empty set for a null field, so the array wrappers always get a
	 * collection and the database receives an empty array.
	 */
	public Collection<ExecutableComponentCreateSQLData> getOrderComponents() {
		if (this.executableComponentCreateData == null)
			return Collections.emptySet();
		return this.executableComponentCreateData;
	}

	public Collection<DecompositionStageSQLData> getDecompositionStagesData() {
		if (this.decompositionStagesData == null)
			return Collections.emptySet();
		return this.decompositionStagesData;
	}

	public Collection<OrderItemCreateSQLData> getOrderItems() {
		if (this.orderItemCreateDataCollection == null)
			return Collections.emptySet();
		return this.orderItemCreateDataCollection;
	}

	public Collection<CompletionDependencySQLData> getCompletionDependencies() {
		if (this.completionDependenciesData == null)
			return Collections.emptySet();
		return this.completionDependenciesData;
	}

	public Collection<OrderItemDependencySQLData>
			getOrderItemDependencies() {
		if (this.orderItemDependenciesData == null)
			return Collections.emptySet();
		return this.orderItemDependenciesData;
	}

	public Collection<DateDependencyResolutionSQLData>
			getDateDependencyResolutions() {
		if (this.dateResolutionsData == null)
			return Collections.emptySet();
		return this.dateResolutionsData;
	}

	public Collection<DurationDependencyResolutionSQLData>
			getDurationDependencyResolutions() {
		if (this.durationResolutionsData == null)
			return Collections.emptySet();
		return this.durationResolutionsData;
	}

	/**
	 * Reads the outputs after execution; it follows the same state check as prepareStatement,
	 * because the out parameters 19 and 21 are registered only in that case.
	 */
	@Override
	protected ResultSet retrieveOutputValues(CallableStatement statement)
			throws SQLException {
		final Array startedPositions = statement.getArray(START_POSITIONS);
		// Replaces the input components with what the database returned for START_POSITIONS.
		this.executableComponentCreateData = getStartedPositions(startedPositions);
		if (this.submittingOrderState != null) {
			// The timer array is handed to the base class, where createProcess later reads it
			// through getOrderJeopardyTimers.
			setOrderJeopardyTimersSQLData(statement.getArray(ORDER_JEOPARDY_TIMERS));
                        setJMSEvents(statement.getArray(JMS_EVENTS));
                }
		// The block produces no result set, so there is nothing to return.
		return null;
	}
	
	/**
	 * Runs the whole call and returns the started positions. Timers go into
	 * orderJeopardyCheckOutput and events into submissionAutomationEvents when those collections
	 * are non-null. Any ProxyException surfaces as a RuntimeException.
	 */
	public static Collection<ExecutableComponentCreateSQLData> createProcess(
			OrchestrationProcessSQLData processStartInfo,
			Collection<ExecutableComponentCreateSQLData> systemInteractionCreateDataCollection,
			Collection<DecompositionStageSQLData> decompositionStagesData,
			Collection<CompletionDependencySQLData> completionDependenciesData,
			Collection<OrderItemCreateSQLData> orderItemCreateDataCollection,
			Collection<OrderItemDependencySQLData> orderItemDependenciesData,
			Collection<DateDependencyResolutionSQLData> dateResolutionsData,
			Collection<DurationDependencyResolutionSQLData> durationResolutionsData,
			String specName, String specNamespace,
			String fulfillmentModeName, String fulfillmentModeNamespace,
			Date startDate, boolean startPlan,
			OrderState.Type submittingOrderState, String username,
                        Collection<OrderJeopardyTimerCheckSQLData> orderJeopardyCheckInput,
                        Collection<OrderJeopardyTimerSQLData> orderJeopardyCheckOutput,
                        Collection<JMSEventSQLData> submissionAutomationEvents) {
		CreateOrchestrationProcessProxy proxy = null;
		try {
			proxy = new CreateOrchestrationProcessProxy(processStartInfo,
				systemInteractionCreateDataCollection,
				decompositionStagesData, completionDependenciesData,
				orderItemCreateDataCollection, orderItemDependenciesData,
				dateResolutionsData, durationResolutionsData, specName, specNamespace,
				fulfillmentModeName, fulfillmentModeNamespace,
				startDate, startPlan,
				submittingOrderState, username, orderJeopardyCheckInput);
			// Execution drives formSQL, prepareStatement and retrieveOutputValues, filling
			// executableComponentCreateData and the timer and event fields.
			proxy.execute();
                        Collection<OrderJeopardyTimerSQLData> timers = proxy.getOrderJeopardyTimers();
                        // The caller's output is cleared and refilled only when timers came back.
                        // A null or empty result leaves the caller's collection as it was.
                        if (timers != null && !timers.isEmpty() && orderJeopardyCheckOutput != null) {
                            orderJeopardyCheckOutput.clear();                    
                            orderJeopardyCheckOutput.addAll(timers);
                        }  
                        // Events are read through the proxy before the finally block closes it. A
                        // SQLException is wrapped as a ProxyException, which the outer catch turns
                        // into a RuntimeException.
                        try {
                            if (submissionAutomationEvents != null) {
                                submissionAutomationEvents.addAll(AutomationEventInjector.getEvents(proxy));
                            }
                        } catch (SQLException x) {
                            LOG.error(x.getMessage(), x);
                            throw new ProxyException("Error in retrieving automation events", x);
                        }
		} catch (ProxyException x) {
			throw new RuntimeException(
				"Error starting orchestration process.", x);
		} finally {
			// Closing is attempted even after a failure; a close error is only logged, so it never
			// replaces the original exception.
			try {
				if (proxy != null) {
					proxy.close();
				}
			} catch (ProxyException ex) {
				LOG.error("Error closing start orchestration process proxy.",
					ex);
			}
		}

		// Reached only after a successful execute, so proxy is non-null here and the field holds
		// the started positions, not the caller's input.
		return proxy.executableComponentCreateData;
	}

	/**
	 * Converts the returned array into a list of ExecutableComponentCreateSQLData. A null array
	 * gives an empty list.
	 */
	private Collection<ExecutableComponentCreateSQLData> getStartedPositions(
			Array startedPositionsArray) throws SQLException {
		if (startedPositionsArray == null)
			return Collections.emptyList();
		// The proxy's own connection: it stays open for the reads that follow and the proxy's close.
		final Connection conn = getConnection();
		// register the element type so the array elements map to ExecutableComponentCreateSQLData
		final Map<String, Class<?>> map = conn.getTypeMap();
		// The map is written back with setTypeMap only when the entry is missing or points
		// elsewhere, so repeat calls on one connection change nothing.
		if (!ExecutableComponentCreateSQLData.class.equals(
				map.get("OM_T_ORCH_COMP_CREATE_INFO"))) {
			map.put("OM_T_ORCH_COMP_CREATE_INFO",
				ExecutableComponentCreateSQLData.class);
			conn.setTypeMap(map);
		}
		final Collection<ExecutableComponentCreateSQLData> startedPositions =
			new LinkedList<ExecutableComponentCreateSQLData>();
		// getArray with the map converts each element into ExecutableComponentCreateSQLData, which
		// is what makes the cast in the loop hold.
		for (Object element : (Object[]) startedPositionsArray
				.getArray(map)) {
			startedPositions.add(
				(ExecutableComponentCreateSQLData) element);
		}
		return startedPositions;
	}

    /**
     * Called from retrieveOutputValues with the JMS_EVENTS out array; the value is then read
     * through getJMSEvents.
     */
    @Override
    public void setJMSEvents(Array events) {
        this.events = events;
    }

    @Override
    public Array getJMSEvents() {
        return this.events;
    }

    /**
     * This call registers no thread output, so there is never a thread array to return.
     */
    @Override
    public Array getJMSThreads() {
        return null;
    }
}
