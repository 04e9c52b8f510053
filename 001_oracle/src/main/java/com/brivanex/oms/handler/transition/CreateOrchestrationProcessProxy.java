/*
 * Creates an orchestration plan for an order through one database call and returns the components
 * that the database reports as started. The static createProcess builds a proxy, executes it,
 * copies out any jeopardy timers and automation events, and closes the proxy in its finally block.
 * formSQL chooses the statement text, prepareStatement binds its parameters, and
 * retrieveOutputValues reads the out values back into fields. When a submitting order state is
 * given, the call switches to an extended block. That block also sets the order state for
 * submission, returns jeopardy timers and fetches the generated events.
 */
package com.brivanex.oms.handler.transition;

import com.brivanex.oms.dataaccesslayer.ProxyException;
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

public final class CreateOrchestrationProcessProxy
extends AbstractOrderJeopardyCheckProxy
implements JMSEventsProxy {

	private static final Log LOG = LogFactory.getLog(CreateOrchestrationProcessProxy.class);

	/**
	 * Plain call with fifteen placeholders, matching positions 1 to 15 below; used when no
	 * submitting order state is given.
	 */
	private static final String SQL = "begin om_orchestration_pkg.create_orchestration_plan(" +
			"?,?,?,?,?,?,?,?,?,?,?,?,?,?,?); end;";

	// Extended SQL with inline automation, using PLSQL Block
	private static final String SQL1 = "begin om_orchestration_pkg.create_orchestration_plan(" +
			"?,?,?,?,?,?,?,?,?,?,?,?,?,?,?); om_wf_api.set_orch_order_state_4_submit(?,?,?,?,?); ? := OM_EVENT_PKG.GET_EVENTS; end;";

	/**
	 * Parameter positions shared by both statements; START_POSITIONS is bound as input and also
	 * registered as an out array.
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

	// Related to automation within orchestration creation
	private static final int ORDER_ID = 16;
	private static final int ORDER_STATE_ID = 17;
	private static final int AUTHOR = 18;
	private static final int ORDER_JEOPARDY_TIMERS = 19;
	private static final int ORDER_JEOPARDY_TIMER_CHECKS = 20;
	private static final int JMS_EVENTS = 21;

	/**
	 * Database type name used to register the out array at JMS_EVENTS.
	 */
	private static final String JMS_EVENTS_SQLTYPE = "OM_T_JMS_EVENTS";

	private final OrchestrationProcessSQLData processStartInfo;

	/**
	 * Not final: holds the input components until retrieveOutputValues replaces it with the
	 * started positions read back, which createProcess returns.
	 */
	private Collection<ExecutableComponentCreateSQLData> executableComponentCreateData;

	private final Collection<DecompositionStageSQLData> decompositionStagesData;

	private final Collection<CompletionDependencySQLData> completionDependenciesData;

	private final Collection<OrderItemCreateSQLData> orderItemCreateDataCollection;

	private final Collection<OrderItemDependencySQLData> orderItemDependenciesData;

	private final Collection<DateDependencyResolutionSQLData> dateResolutionsData;

	private final Collection<DurationDependencyResolutionSQLData>
	durationResolutionsData;

	private final String specName;

	private final String specNamespace;

	private final String fulfillmentModeName;

	private final String fulfillmentModeNamespace;

	/**
	 * Epoch milliseconds; 0 when no start date was given.
	 */
	private final long startDate;

	private final boolean startPlan;

	/**
	 * Copied from processStartInfo at construction, so a later change to its compensation ID is
	 * not sent.
	 */
	private final long latestCompensationID;

	// Related to automation within orchestration creation
	private final OrderState.Type submittingOrderState;
	private final String username;
	/**
	 * Set from the JMS_EVENTS out value after an extended call; stays null for the plain call.
	 */
	private transient Array events;

	/**
	 * Private, so callers go through createProcess. processStartInfo must be non-null because its
	 * compensation ID is read here; the other collections may be null, since the getters replace
	 * null with an empty set.
	 */
	private CreateOrchestrationProcessProxy(OrchestrationProcessSQLData processStartInfo,
			Collection<ExecutableComponentCreateSQLData> systemInteractionCreateData,
			Collection<DecompositionStageSQLData> decompositionStagesData,
			Collection<CompletionDependencySQLData> completionDependenciesData,
			Collection<OrderItemCreateSQLData> orderItemCreateDataCollection,
			Collection<OrderItemDependencySQLData> orderItemDependenciesData,
			Collection<DateDependencyResolutionSQLData> dateResolutionsData,
			Collection<DurationDependencyResolutionSQLData>
			durationResolutionsData, String specName, String specNamespace,
			String fulfillmentModeName, String fulfillmentModeNamespace,
			Date startDate, boolean startPlan, OrderState.Type submittingOrderState, String username,
			Collection<OrderJeopardyTimerCheckSQLData> orderJeopardyCheckInput) throws ProxyException {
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
		// A null date is sent as 0, so setLong(START_DATE, 0) is bound for it.
		this.startDate = (startDate == null) ? 0 : startDate.getTime();
		this.startPlan = startPlan;
		this.latestCompensationID = this.processStartInfo.getCompensationID();

		this.submittingOrderState = submittingOrderState;
		this.username = username;
	    // Stores the jeopardy check input in the base class, where prepareStatement reads it back
	    // through getOrderJeopardyTimerChecksSQLData.
	    setOrderJeopardyTimerChecksData(orderJeopardyCheckInput);
	}

	@Override
	protected String formSQL() {
		// The same null test guards the extra binding in prepareStatement and the extra reads in
		// retrieveOutputValues, so the statement text and its parameters always agree.
		if (submittingOrderState != null){
			return SQL1;
		} else {
			return SQL;
		}
	}

	@Override
	public void prepareStatement(CallableStatement statement) throws SQLException {
		// One connection is shared by every wrapper that needs it to build array values.
		Connection conn = getConnection();
		statement.setObject(PROCESS_START_INFO, processStartInfo);
		// Wraps the components as one array value; the same position is then registered as out so
		// the database can return the started positions in it.
		ExecutableComponentsCreateSQLData executableComponents = new ExecutableComponentsCreateSQLData(
				getOrderComponents(), conn);
		statement.setObject(START_POSITIONS, executableComponents);
		statement.registerOutParameter(START_POSITIONS, Types.ARRAY, "OM_T_ORCH_COMP_CREATE_INFOS");

		DecompositionStagesSQLData decompositionStages = new DecompositionStagesSQLData(
				getDecompositionStagesData());
		statement.setObject(DECOMPOSITION_STAGES, decompositionStages);

		CompletionDependenciesSQLData completionDependencies = new CompletionDependenciesSQLData(
				getCompletionDependencies(), conn);
		statement.setObject(COMPLETION_DEPENDENCIES, completionDependencies);

		OrderItemsCreateSQLData orderItems = new OrderItemsCreateSQLData(
				getOrderItems(), conn);
		statement.setObject(ORDER_ITEMS, orderItems);

		OrderItemDependenciesSQLData orderItemDependencies =
			new OrderItemDependenciesSQLData(getOrderItemDependencies(), conn);
		statement.setObject(ITEM_DEPENDENCIES, orderItemDependencies);

		DateDependencyResolutionsSQLData dateDependencyResolutions =
			new DateDependencyResolutionsSQLData(getDateDependencyResolutions());
		statement.setObject(DATE_RESOLUTIONS, dateDependencyResolutions);

		DurationDependencyResolutionsSQLData durationDependencyResolutions =
			new DurationDependencyResolutionsSQLData(getDurationDependencyResolutions());
		statement.setObject(DURATION_RESOLUTIONS, durationDependencyResolutions);

		statement.setString(SPEC_NAME, specName);
		statement.setString(SPEC_NAMESPACE, specNamespace);
		statement.setString(MODE_NAME, fulfillmentModeName);
		statement.setString(MODE_NAMESPACE, fulfillmentModeNamespace);
		statement.setLong(START_DATE, startDate);
		// The procedure takes a flag string: true binds "Y", false binds "N".
		statement.setString(START_PLAN, (startPlan) ? "Y" : "N");
		statement.setLong(LATEST_COMPENSATION_ID, latestCompensationID);

		// Related to automation within orchestration creation
		if (submittingOrderState != null) {
			statement.setLong(ORDER_ID, processStartInfo.getOrderID());
			statement.setLong(ORDER_STATE_ID, submittingOrderState.getId());
			statement.setString(AUTHOR, username);
			statement.registerOutParameter(ORDER_JEOPARDY_TIMERS, Types.ARRAY, "OM_T_ORDER_JEOPARDY_TIMERS");
			// With no check input, a dummy value from the base class is bound instead, so position
			// 20 is never left unset.
			if (getOrderJeopardyTimerChecksSQLData() == null ) {
				statement.setObject(ORDER_JEOPARDY_TIMER_CHECKS, getDummyOrderJeopardyTimerChecksSQLData());
			} else {
				statement.setObject(ORDER_JEOPARDY_TIMER_CHECKS, getOrderJeopardyTimerChecksSQLData());
			}
			statement.registerOutParameter(JMS_EVENTS, Types.ARRAY, JMS_EVENTS_SQLTYPE);
		}
	}

	/**
	 * All seven getters turn a null collection into an empty set, so each wrapper is built from a
	 * non-null collection. Before execution this returns the input components; after execution it
	 * returns the started positions.
	 */
	public Collection<ExecutableComponentCreateSQLData> getOrderComponents() {
		if (executableComponentCreateData == null) {
			return Collections.emptySet();
		}
		return executableComponentCreateData;
	}

	public Collection<DecompositionStageSQLData> getDecompositionStagesData() {
		if (decompositionStagesData == null) {
			return Collections.emptySet();
		}
		return decompositionStagesData;
	}

	public Collection<OrderItemCreateSQLData> getOrderItems() {
		if (orderItemCreateDataCollection == null) {
			return Collections.emptySet();
		}
		return orderItemCreateDataCollection;
	}

	public Collection<CompletionDependencySQLData> getCompletionDependencies() {
		if (completionDependenciesData == null) {
			return Collections.emptySet();
		}
		return completionDependenciesData;
	}

	public Collection<OrderItemDependencySQLData> getOrderItemDependencies() {
		if (orderItemDependenciesData == null) {
			return Collections.emptySet();
		}
		return orderItemDependenciesData;
	}

	public Collection<DateDependencyResolutionSQLData>
	getDateDependencyResolutions() {
		if (dateResolutionsData == null) {
			return Collections.emptySet();
		}
		return dateResolutionsData;
	}

	public Collection<DurationDependencyResolutionSQLData>
	getDurationDependencyResolutions() {
		if (durationResolutionsData == null) {
			return Collections.emptySet();
		}
		return durationResolutionsData;
	}

	@Override
	protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {
		// Reads START_POSITIONS back and replaces the input components with what the database
		// returned; a null array yields an empty list.
		Array startedPositions = statement.getArray(START_POSITIONS);
		this.executableComponentCreateData = getStartedPositions(startedPositions);

		// Related to automation within orchestration creation
		if (submittingOrderState != null) {
			// Positions 19 and 21 are registered only for the extended call, so they are read only
			// then.
			setOrderJeopardyTimersSQLData(statement.getArray(ORDER_JEOPARDY_TIMERS));
			setJMSEvents(statement.getArray(JMS_EVENTS));
		}
		// No result set is produced; all output is kept in fields.
		return null;
	}

	/**
	 * Runs the whole creation and returns the started positions. orderJeopardyCheckOutput and
	 * submissionAutomationEvents are filled in place when non-null. Any ProxyException, including
	 * a failure to retrieve events, is rethrown as a RuntimeException after the proxy is closed.
	 */
	public static Collection<ExecutableComponentCreateSQLData> createProcess(
			OrchestrationProcessSQLData processStartInfo,
			Collection<ExecutableComponentCreateSQLData> systemInteractionCreateDataCollection,
			Collection<DecompositionStageSQLData> decompositionStagesData,
			Collection<CompletionDependencySQLData> completionDependenciesData,
			Collection<OrderItemCreateSQLData> orderItemCreateDataCollection,
			Collection<OrderItemDependencySQLData> orderItemDependenciesData,
			Collection<DateDependencyResolutionSQLData> dateResolutionsData,
			Collection<DurationDependencyResolutionSQLData>
			durationResolutionsData,
			String specName, String specNamespace,
			String fulfillmentModeName, String fulfillmentModeNamespace,
			Date startDate, boolean startPlan,
			OrderState.Type submittingOrderState, String username,
			Collection<OrderJeopardyTimerCheckSQLData> orderJeopardyCheckInput,
			Collection<OrderJeopardyTimerSQLData> orderJeopardyCheckOutput,
			Collection<JMSEventSQLData> submissionAutomationEvents
			) {
		CreateOrchestrationProcessProxy proxy = null;
		try {
			proxy = new CreateOrchestrationProcessProxy(
					processStartInfo, systemInteractionCreateDataCollection,
					decompositionStagesData, completionDependenciesData,
					orderItemCreateDataCollection, orderItemDependenciesData,
					dateResolutionsData, durationResolutionsData, specName,
					specNamespace, fulfillmentModeName, fulfillmentModeNamespace,
					startDate, startPlan, submittingOrderState, username,
					orderJeopardyCheckInput);
			proxy.execute();
			//  Get OrderJeopardyTimers resulting from creation of orchestration plan and update the collection.
			// for InLine Automation.
			Collection <OrderJeopardyTimerSQLData> timers = proxy.getOrderJeopardyTimers();
			// The output collection is replaced only when timers came back: two timers clear it
			// and then add both, while a null or empty result leaves the caller's contents
			// untouched.
			if (timers != null && (!timers.isEmpty()) && orderJeopardyCheckOutput != null) {
				orderJeopardyCheckOutput.clear();
				orderJeopardyCheckOutput.addAll(timers);
			}

			// Get list of events generated in call to GET_EVENTS
			try {
				if (submissionAutomationEvents != null) {
					// Appends rather than replaces, so events already in the caller's collection
					// are kept.
					submissionAutomationEvents.addAll(AutomationEventInjector.getEvents(proxy));
				}
			} catch (SQLException x) {
				LOG.error(x.getMessage(), x);
				// Wrapped as ProxyException so the outer catch turns it into a RuntimeException,
				// like every other failure here.
				throw new ProxyException("Error in retrieving automation events", x);
			}
		} catch (ProxyException x) {
			throw new RuntimeException("Error starting orchestration process.", x);
		} finally {
			// Close errors are only logged, so they neither hide an earlier exception nor prevent
			// the return.
			try {
				if (proxy != null) {
					proxy.close();
				}
			} catch (ProxyException ex) {
				LOG.error("Error closing start orchestration process proxy.",
						ex);
			}
		}
		// Reached only when no exception was thrown, so proxy is non-null here; the value is what
		// retrieveOutputValues stored.
		return proxy.executableComponentCreateData;
	}

	private Collection<ExecutableComponentCreateSQLData>
	getStartedPositions(Array startedPositionsArray
			) throws SQLException {
		if (startedPositionsArray != null) {
			// The proxy's own connection: it stays open for the reads that follow and the proxy's
			// close.
			Connection conn = getConnection();
			// Maps the element type to ExecutableComponentCreateSQLData before reading, so
			// getArray(map) builds instances of that class; the map is set back on the connection
			// only when the entry is missing or different.
			Map<String, Class<?>> map = conn.getTypeMap();
			if (!ExecutableComponentCreateSQLData.class.equals(
					map.get("OM_T_ORCH_COMP_CREATE_INFO"))) {
				map.put("OM_T_ORCH_COMP_CREATE_INFO",
						ExecutableComponentCreateSQLData.class);
				conn.setTypeMap(map);
			}
			Collection<ExecutableComponentCreateSQLData> startedPositions =
				new LinkedList<ExecutableComponentCreateSQLData>();
			// Array order is kept in the LinkedList; the cast relies on the type mapping made just
			// above.
			for (Object element : ((Object[]) startedPositionsArray.getArray(map))) {
				startedPositions.add((ExecutableComponentCreateSQLData)
							element);
			}
			return startedPositions;
		}
		return Collections.emptyList();
	}

	// Implementation of JMSEventsProxy
	/* (non-Javadoc)
	 * @see com.brivanex.oms.handler.transition.JMSEventsProxy#setJMSEvents(java.sql.Array)
	 */
	@Override
	public void setJMSEvents(Array events) {
		this.events = events;

	}

	/* (non-Javadoc)
	 * @see com.brivanex.oms.handler.transition.JMSEventsProxy#getJMSEvents()
	 */
	@Override
	public Array getJMSEvents() {
		return events;
	}

	@Override
	public Array getJMSThreads() {
		return null;
	}
}
