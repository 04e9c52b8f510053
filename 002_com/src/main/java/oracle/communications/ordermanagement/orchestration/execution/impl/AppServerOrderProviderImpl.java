/*
 * Reads the tasks of an order that are in the received, accepted or assigned states, optionally
 * narrowed to order component node indexes, and turns each row into an OrderComponentTask carrying
 * its error reasons. Both public overloads funnel into one private method, which runs the task
 * query and the error-reason query through a GetStartedTaskProxy and hands both result sets to
 * buildOrderComponentTasks. It then closes the task result set and the proxy. One eagerly created
 * instance is shared through getInstance.
 */
package oracle.communications.ordermanagement.orchestration.execution.impl;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.model.datadictionary.TaskType;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.handler.retryorder.GetStartedTaskProxy;
import oracle.communications.ordermanagement.model.order.State;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponentTask;
import oracle.communications.ordermanagement.orchestration.execution.provider.OrderProvider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class AppServerOrderProviderImpl implements OrderProvider, Serializable {
	private static final long serialVersionUID = -8094793998742211175L;
	private static final Log LOG = LogFactory
	        .getLog(AppServerOrderProviderImpl.class);
	// received, accepted and assigned task states
	private static final List<Long> TASK_STATES = Arrays.asList(
	        1L, 2L,
	        3L);

	/**
	 * Every TaskExecutionMode.Type value is listed, so the query is not narrowed by execution
	 * mode.
	 */
	private static final List<TaskExecutionMode.Type> EXECUTION_MODES = Arrays
	        .asList(TaskExecutionMode.Type.values());
	private static AppServerOrderProviderImpl instance = new AppServerOrderProviderImpl();

	private AppServerOrderProviderImpl() {
		
	}

	public static AppServerOrderProviderImpl getInstance() {
		return instance;
	}

	@Override
	public Set<OrderComponentTask> getRunningAndFailedTasks(final long orderId)
	        throws OMSException {
		// An empty collection is passed rather than null, because the debug and error messages
		// call toArray on it.
		final Collection<Long> dummyOCs = Collections.emptyList();
		return getRunningAndFailedTasks(orderId, dummyOCs);
	}

	@Override
	public Set<OrderComponentTask> getRunningAndFailedTasks(
	        final long orderId, final long orderComponentNodeIndex) throws OMSException {
		// The single node index is wrapped in a one-element list so both overloads share the same
		// query path.
		return getRunningAndFailedTasks(orderId, Arrays.asList(orderComponentNodeIndex));
	}

	private Set<OrderComponentTask> getRunningAndFailedTasks(final long orderId,
	        final Collection<Long> orderComponentNodeIndex) throws OMSException {
		GetStartedTaskProxy taskProxy = null;
		ResultSet resultSet = null;
		ResultSet errorResultSet = null;

		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format(
			        "Retrieving Running/Failed Tasks for order=[%s], orderComponent=%s", orderId,
			        Arrays.toString(orderComponentNodeIndex.toArray())));
		}

		try {
			taskProxy = new GetStartedTaskProxy(orderId, TASK_STATES,
			        EXECUTION_MODES, orderComponentNodeIndex, true);
			resultSet = taskProxy.execute();
			// Both result sets are fully read by buildOrderComponentTasks inside this try, before
			// the finally block closes the resources.
			errorResultSet = taskProxy.retrieveErrorReasons();
			return buildOrderComponentTasks(resultSet, errorResultSet);
		} catch (ProxyException | SQLException ex) {
			throw new OMSException(String.format(
			        "Failed retrieving Running/Failed Tasks for order=[%s], orderComponent=%s - [%s]",
			        orderId, Arrays.toString(orderComponentNodeIndex.toArray()),
			        ex.getLocalizedMessage()), ex);
		} finally {
			// Both closes are attempted even if the first fails. If both fail, only the proxy's
			// exception is kept. An OMSException thrown here replaces whatever the try returned or
			// threw.
			Exception exception = null;
			if (resultSet != null) {
				try {
	                resultSet.close();
                } catch (SQLException e) {
	                exception=e;
                }
			}
			if (taskProxy != null) {
				try {
                    taskProxy.close();
                } catch (ProxyException e) {
                	exception=e;
                }
			}
			if (exception != null) {
				throw new OMSException(String
				        .format("Failed cleanup, while executing Running/Failed Tasks for order=[%s], orderComponent=%s - %s",
				                orderId,
				                Arrays.toString(orderComponentNodeIndex.toArray()),
				                exception
				                        .getLocalizedMessage()), exception);
			}
		}

	}

	/**
	 * Builds the tasks in two passes. The first groups error reasons by history sequence id. The
	 * second attaches them to each task row. For example, error rows (7,"a") and (7,"b") give 7 ->
	 * [a, b], so a task with history id 7 gets both reasons and one with id 9 gets none. A null
	 * result set counts as empty.
	 */
	private Set<OrderComponentTask> buildOrderComponentTasks(
	        final ResultSet resultSet, final ResultSet errorResultSet) throws SQLException {
		final Set<OrderComponentTask> orderComponentTasks = new HashSet<>();
		final Map<Long, List<String>> errorReasons = new HashMap<>();

		while (errorResultSet != null && errorResultSet.next()) {
			final Long histSeqId = errorResultSet.getLong(GetStartedTaskProxy.ErrorReasonsColumns.HIST_SEQ_ID
			        .ordinal());
			List<String> reasons = errorReasons.get(histSeqId);
			if (reasons == null) {
				reasons = new ArrayList<>();
				errorReasons.put(histSeqId, reasons);
			}
			reasons.add(errorResultSet.getString(GetStartedTaskProxy.ErrorReasonsColumns.REASON.ordinal()));
		}

		while (resultSet != null && resultSet.next()) {
			final Long histSeqId = resultSet
			        .getLong(GetStartedTaskProxy.StartedTasksColumns.HIST_SEQ_ID.ordinal());
			List<String> reasons = errorReasons.get(histSeqId);
			if (reasons == null) {
				// Tasks with no recorded error get an empty list rather than null.
				reasons = Collections.emptyList();
			}
			// The state id is read as a long and cast to int to match the switch in toStateString.
			orderComponentTasks.add(new OrderComponentTaskImpl(resultSet
			        .getLong(GetStartedTaskProxy.StartedTasksColumns.TASK_ID.ordinal()), TaskType
			        .valueOfDb(resultSet.getString(GetStartedTaskProxy.StartedTasksColumns.TASK_TYPE
			                .ordinal())), histSeqId, TaskExecutionMode.Type
			        .valueOfDb(resultSet
			                .getString(GetStartedTaskProxy.StartedTasksColumns.EXECUTION_MODE.ordinal())),
			        toStateString((int) resultSet.getLong(GetStartedTaskProxy.StartedTasksColumns.STATE_ID.ordinal())),
			        resultSet.getDate(GetStartedTaskProxy.StartedTasksColumns.LAST_STATE_CHANGE
			                .ordinal()), reasons));
		}

		return orderComponentTasks;
	}

	/**
	 * Only the three listed states get names. Any other id, such as 5, becomes "Unknown State [5]"
	 * rather than raising an error.
	 */
	private String toStateString(final int state) {
		switch (state) {
		case State.RECEIVED:
			return "received";
		case State.ACCEPTED:
			return "accepted";
		case State.ASSIGNED:
			return "assigned";
		default:
			return String.format("Unknown State [%s]", state);
		}
	}

}
