/*
 * Resolves failed work on one order. process reads the request into instance fields, loads the
 * cached order and, when no task history ID was given, lets the subclass handle order-level
 * fallout first. It then takes one of three paths: named order components, a single task, or every
 * failed task of the order. Failed tasks come from GetStartedTaskProxy, using execution modes
 * chosen by order state, and are filtered by the user's task access before each is passed to the
 * subclass's manageTask. A new history ID for a matching task triggers a correlation update, and
 * an in-progress order then gets any queued amendment started. The fields are overwritten on every
 * call to process, so all other methods depend on that call's values.
 */
package oracle.communications.ordermanagement.handler;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.OrderNotFoundException;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.cache.AbstractOrderCacheManager;
import com.brivanex.oms.handler.order.cache.CachedOrder;
import com.brivanex.oms.handler.util.OrderTransactionHelper;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.order.Order;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.order.statePolicy.OrderStateTransaction;
import com.brivanex.oms.model.workgroup.Task;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.Response;
import com.brivanex.oms.security.OMSSecurityException;
import com.oracle.xmlns.communications.ordermanagement.model.OrderComponentSpec;
import com.oracle.xmlns.communications.ordermanagement.model.OrderComponentSpecRef;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import oracle.communications.ordermanagement.automation.UpdateCorrelationProxy;
import oracle.communications.ordermanagement.handler.orchestration.OrderComponentReference;
import oracle.communications.ordermanagement.handler.retryorder.GetStartedTaskProxy;
import oracle.communications.ordermanagement.handler.retryorder.StartedTask;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationManager;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponent;
import oracle.communications.ordermanagement.orchestration.execution.cache.jboss.impl.AppServerOrchestrationPlanCacheManager;
import oracle.communications.ordermanagement.orchestration.execution.impl.AppServerOrchestrationPlanManagerFactory;
import oracle.communications.ordermanagement.orchestration.generation.Model;
import oracle.communications.ordermanagement.orchestration.generation.OrchestrationModelFactory;
import oracle.communications.ordermanagement.orchestration.generation.OrchestrationPlanGeneratorException;
import oracle.communications.ordermanagement.request.OrchestrationOrderRequest;
import oracle.communications.ordermanagement.response.OrchestrationOrderResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class ManageOrderFalloutHandler extends AbstractPostResumptionHandling {
	private static final Log LOG = LogFactory.getLog(ManageOrderFalloutHandler.class);

	private long orderID;
	/**
	 * Set to -1 when the request carries no history ID. That value makes process call
	 * manageOrderFallout and keeps manageTaskFallout off the single-task path.
	 */
	private long orderHistID;
	/**
	 * An empty list when the request has none. A non-empty collection selects the order component
	 * path, whatever orderHistID holds.
	 */
	private Collection<OrderComponentReference> orderComponents;
	/**
	 * The request's user ID, used by checkTaskAccess to decide which failed tasks this user may
	 * handle.
	 */
	private String userName;

	/**
	 * The reason given in the request, if any.
	 */
	private String reason = null;

	/**
	 * State IDs passed to GetStartedTaskProxy on every failed-task lookup in this class.
	 */
	private static final List<Long> TASK_STATES = Arrays.asList(1L, 2L, 3L);

	/**
	 * Execution modes searched for any order state other than AMENDING or CANCELLING.
	 */
	private static final List<TaskExecutionMode.Type> EXECUTION_MODES = Arrays.asList(TaskExecutionMode.Type.FAILED_DO);

	/**
	 * Execution modes searched while the order is AMENDING.
	 */
	private static final List<TaskExecutionMode.Type> AMENDING_EXECUTION_MODES = Arrays.asList(
			TaskExecutionMode.Type.FAILED_REDO, TaskExecutionMode.Type.FAILED_UNDO,
			TaskExecutionMode.Type.FAILED_AMEND_DO);

	/**
	 * Execution modes searched while the order is CANCELLING.
	 */
	private static final List<TaskExecutionMode.Type> CANCELLING_EXECUTION_MODES = Arrays
			.asList(TaskExecutionMode.Type.FAILED_UNDO);

	/**
	 * SQL error codes that isOneOf turns into OrderNotFoundException, both when loading the order
	 * and when fetching failed tasks.
	 */
	protected static final int[] ORDER_NOT_FOUND_ERRORCODES = { 20012, 20011 };

	/**
	 * Reason recorded when process starts a queued amendment.
	 */
	private static final String REASON = "Internal process amendment initiated by resolving failure for the order";

	/**
	 * Get the operation name, implemented by subclass.
	 */
	public abstract String getOperationName();

	/**
	 * Manage fallout for the order.
	 */
	protected abstract CachedOrder manageOrderFallout(Request request,
			OrchestrationOrderResponse response, CachedOrder cachedOrder) throws OMSException,
			ProxyException;

	/**
	 * Manage task fallout. 
	 * 
	 * It first updates the status of the order components and the related orchestration tasks if 
	 * the order component ID(s) are provided.
	 * Otherwise, if the order task history ID is provided, it will update the status for a single task.
	 * Otherwise, it handles the failed tasks of the whole order.
	 */
	protected OrchestrationOrderResponse manageTaskFallout(Request request,
			OrchestrationOrderResponse response, CachedOrder cachedOrder) throws OMSException, ProxyException {

		OrchestrationOrderResponse orderResponse;
		// Components take precedence. For a request with both components and a history ID, the
		// history ID is used only by process to skip manageOrderFallout.
		if (!this.orderComponents.isEmpty())
			orderResponse = manageOrderComponents(request, response, cachedOrder);
		else if (this.orderHistID != -1)
			orderResponse = manageTask(request, response, cachedOrder);
		else
			orderResponse = manageOrder(request, response, cachedOrder);

		return orderResponse;
	}

	@Override
	public Response process(Request request) throws OMSException, ProxyException {
		// This call must come first because every later step reads the fields it fills.
		this.getRequestParameters(request);
		OrchestrationOrderResponse response = this.createResponse();
		response.setOrderID(this.orderID);

		CachedOrder cachedOrder;
		try {
			cachedOrder = OrderViewAndData.getCachedOrder(getMetaData(), getFormatFactory(), this.orderID);
		} catch (final SQLException x) {
			// Listed error codes become OrderNotFoundException. Any other SQL error is wrapped in
			// OMSException with the order ID.
			if (isOneOf(x, ORDER_NOT_FOUND_ERRORCODES)) {
				throw new OrderNotFoundException(x.getMessage());
			}
			throw new OMSException("Error retrieving order [" + this.orderID + "]", x);
		}

		// The subclass may return a different CachedOrder. That returned instance is the one
		// passed to task handling and to the state check below.
		if (this.orderHistID == -1l) {
			// manage the order fallout
			cachedOrder = this.manageOrderFallout(request, response, cachedOrder);
		}

		response = manageTaskFallout(request, response, cachedOrder);
		// The state is read from the cached order as it stands after task handling. Orders in any
		// other state never start a queued amendment here.
		if (cachedOrder.getOrderState() == OrderState.Type.IN_PROGRESS) {
			try {
				// start internal order amendment for the order if there is one pending in the
				// order amendment queue
				processQueuedAmendment(cachedOrder, REASON);
			} catch (final SQLException e) {
				throw new OMSException("Error resuming order [" + getOrderID() + "]", e);
			}
		}

		return response;
	}

	public String getUserName() {
		return userName;
	}

	public String getReason() {
		return this.reason;
	}

	/**
	 * @return the orderID
	 */
	public long getOrderID() {
		return orderID;
	}

	/**
	 * @return the orderHistID
	 */
	public long getOrderHistID() {
		return orderHistID;
	}

	public abstract OrchestrationOrderResponse createResponse();

	private OrchestrationOrderResponse manageOrder(Request request, OrchestrationOrderResponse response,
			CachedOrder cachedOrder) throws OMSException, ProxyException {
		if (LOG.isDebugEnabled()) {
			LOG.debug(getOperationName() + String.format(" for orderId=[%d]", this.orderID));
		}
		// An empty index collection is passed here, unlike the component path, which passes the
		// matched node indexes.
		Collection<Long> orderCompIndexes = Collections.emptyList();
		Collection<StartedTask> tasks = retrieveFailedTasks(this.orderID, TASK_STATES, cachedOrder,
				orderCompIndexes);

		// The permission check runs only if some failed task exists. With none, the method returns
		// the response with just the order ID.
		if (!tasks.isEmpty())
			checkManageOrderFalloutPermission(request, cachedOrder);

		List<StartedTask> tasksToManage = new ArrayList<StartedTask>();
		// Only tasks the user may access are copied into tasksToManage. The others are logged and
		// left untouched.
		checkTaskAccess(tasks, tasksToManage);

		// A failure on one task is logged as a warning and the loop goes on, so the remaining
		// tasks are still tried. This path never sets a history ID on the response.
		for (int i = 0; i < tasksToManage.size(); i++) {
			long curOrderHistID = tasksToManage.get(i).getOrderHistID();
			try {
				if (LOG.isDebugEnabled()) {
					LOG.debug(getOperationName() + String.format(" for orderId=[%d], orderHistID=[%d]", this.orderID,
							curOrderHistID));
				}
				long newOrderHistID = manageTaskFallout(request, this.orderID, curOrderHistID, cachedOrder);
				if (LOG.isDebugEnabled()) {
					LOG.debug(getOperationName() + String.format(
							" for orderId=[%d], orderHistID=[%d] - succeeds with new orderHistID=[%d]", this.orderID,
							curOrderHistID, newOrderHistID));
				}
			} catch (ProxyException ex) {
				LOG.warn(ex.getLocalizedMessage(), ex);
			} catch (OMSException ex) {
				LOG.warn(ex.getLocalizedMessage(), ex);
			}
		}
		response.setOrderID(this.orderID);

		return response;
	}

	protected OrchestrationOrderResponse manageOrderComponents(Request request, OrchestrationOrderResponse response,
			CachedOrder cachedOrder) throws OMSException, ProxyException {
		if (LOG.isDebugEnabled()) {
			LOG.debug(getOperationName() + String.format(" order component for orderId=[%d]", this.orderID));
		}
		// Requests the enriched form of the orchestration plan.
		final boolean enriched = true;

		AppServerOrchestrationPlanCacheManager orchCacheManager = AppServerOrchestrationPlanCacheManager.getInstance();

		boolean orchCacheExist;
		OrchestrationPlan orchestrationPlan;

		try {
			// check if orchestration cache exist
			orchCacheExist = orchCacheManager.isOrderCached(this.orderID);
			orchestrationPlan = null;
		} catch (OrchestrationExecutionException e) {
			throw new OMSException(String.format("Error in determining if order [%s] is in orchestration cache.",
					this.orderID), e);
		}

		// get enriched orchestration plan
		try {
			final OrchestrationManager orchestrationPlanManager = AppServerOrchestrationPlanManagerFactory
					.getInstance(this.orderID);

			// A failure here only logs. orchestrationPlan stays null and the else branch returns a
			// response with just the order ID.
			orchestrationPlan = orchestrationPlanManager.getOrchestrationPlan(enriched);
		} catch (OrchestrationExecutionException e) {
			// only logged; without a plan no order components are retried
			LOG.error(e.getLocalizedMessage(), e);
		}

		if (orchestrationPlan != null && orchestrationPlan.hasOrchestrationProcess()) {
			Map<Long, String> matchOrderComps = new LinkedHashMap<>();
			// Maps node index to component key, in match order. A node matched by several
			// references appears once.
			matchOrderComps.putAll(getOrderComponentIndexes(this.orderID, orchestrationPlan, this.orderComponents));

			Collection<StartedTask> tasks = new ArrayList<StartedTask>();
			// Tasks are fetched only if some component matched. Otherwise tasks stays empty, so
			// there is no permission check and no components on the response.
			if (!matchOrderComps.isEmpty()) {
				tasks.addAll(retrieveFailedTasks(this.orderID, TASK_STATES, cachedOrder, matchOrderComps.keySet()));
			} else if (!orchCacheExist) {
				try {
					orchCacheManager.removeOrderFromCache(this.orderID, "as this orchestration cache is no longer needed.");
				} catch (OrchestrationExecutionException e) {
					throw new OMSException(String.format("Error in removing order [%s] from orchestration cache.",
							this.orderID), e);
				}
			}

			if (!tasks.isEmpty())
				checkManageOrderFalloutPermission(request, cachedOrder);

			List<StartedTask> tasksToManage = new ArrayList<StartedTask>();
			checkTaskAccess(tasks, tasksToManage);

			Collection<String> orderComponentsManaged = new LinkedHashSet<String>();
			for (int i = 0; i < tasksToManage.size(); i++) {
				long curOrderHistID = tasksToManage.get(i).getOrderHistID();
				Long orderCompIndex = tasksToManage.get(i).getOrderComponentNodeIndex();
				// Finds the component key from the task row's node index. The row came from a
				// query filtered by these same indexes.
				String orderCompId = matchOrderComps.get(orderCompIndex);

				try {
					if (LOG.isDebugEnabled()) {
						LOG.debug(getOperationName() + String
								.format(" task for orderId=[%d], orderHistID=[%d] in order component [%s] with index=[%s]",
										this.orderID, curOrderHistID,
										orderCompId, orderCompIndex));
					}
					long newOrderHistID = manageTaskFallout(request, this.orderID, curOrderHistID, cachedOrder);
					// Added only after manageTaskFallout succeeds. The set keeps one entry when
					// several tasks belong to the same component.
					orderComponentsManaged.add(orderCompId);
					if (LOG.isDebugEnabled()) {
						LOG.debug(getOperationName() + String
								.format(" task for orderId=[%d], orderHistID=[%d] in order component [%s] with index=[%s] - succeeds with new orderHistID=[%d]",
										this.orderID, curOrderHistID,
										orderCompId, orderCompIndex, newOrderHistID));
					}
				} catch (ProxyException ex) {
					// Per-task failures are logged at error level and the loop continues with the
					// next task.
					LOG.error(ex.getLocalizedMessage(), ex);
				} catch (OMSException ex) {
					LOG.error(ex.getLocalizedMessage(), ex);
				}
			}
			response.setOrderID(this.orderID);

			// Left unset when no task succeeded, so callers see no component list rather than an
			// empty one.
			if (!orderComponentsManaged.isEmpty())
				response.setOrderComponents(orderComponentsManaged);

			return response;
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug("There are no order components to be retried.");
			}
			response.setOrderID(orderID);

			return response;
		}
	}

	private OrchestrationOrderResponse manageTask(Request request, OrchestrationOrderResponse response,
			CachedOrder cachedOrder) throws OMSException, ProxyException {
		if (LOG.isDebugEnabled()) {
			StringBuilder builder = new StringBuilder();
			builder.append(getOperationName()).append(" [ orderId = ").append(this.orderID).append(", orderHistID = ")
					.append(this.orderHistID).append("]");
			LOG.debug(builder.toString());
		}
		// Here the permission check always runs and there is no per-user task access filter. Any
		// failure from manageTaskFallout propagates to the caller.
		checkManageOrderFalloutPermission(request, cachedOrder);

		long newOrderHistID = manageTaskFallout(request, this.orderID, this.orderHistID, cachedOrder);
		if (LOG.isDebugEnabled()) {
			StringBuilder builder = new StringBuilder();
			builder.append(getOperationName()).append(" [ orderId = ").append(this.orderID).append(", orderHistID = ")
					.append(this.orderHistID).append("] succeeds with new orderHistID [").append(newOrderHistID)
					.append("]");
			LOG.debug(builder.toString());
		}
		response.setOrderID(this.orderID);
		// Only this path returns the new history ID, because it handles exactly one task.
		response.setOrderHistID(newOrderHistID);

		return response;
	}

	/**
	 * @param orderID
	 * @param orderHistID
	 * @return the order
	 * @throws OMSException
	 * @throws ProxyException
	 */
	protected abstract Order manageTask(Request request, long orderID, long orderHistID, CachedOrder cachedOrder)
			throws OMSException, ProxyException;

	private long manageTaskFallout(Request request, long orderID, long orderHistID, CachedOrder cachedOrder)
			throws OMSException, ProxyException {
		// The subclass handles the task. Its returned order supplies the history ID of the task
		// instance that now stands.
		Order order = manageTask(request, orderID, orderHistID, cachedOrder);
		long newOrderHistID = order.getOrderHistId();
		// Correlation is updated only when the history ID changed and the task passes the isType
		// check. For example, old ID 100 and new ID 105 update the correlation, while 100 and 100
		// skip it.
		if (newOrderHistID != orderHistID && order.getTask().isType(5)) {
			// update the correlation data if managing the task produced a new
			// order task history ID, so later responses reach the new task instance.
			UpdateCorrelationProxy proxy = null;
			try {
				// Arguments are the new history ID, the order ID, then the old history ID.
				proxy = new UpdateCorrelationProxy(newOrderHistID, orderID, orderHistID);
				proxy.execute();
			} finally {
				if (proxy != null) {
					try {
						// A close failure is only logged, so it neither hides an exception from
						// execute nor fails a successful update.
						proxy.close();
					} catch (Exception e) {
						LOG.error(e.getLocalizedMessage(), e);
					}
					proxy = null;
				}
			}
		}

		return newOrderHistID;
	}

	/**
	 * Get the order component tree node indexes of the order component references specified in the request.
	 * 
	 * @param orderID
	 * @param orchestrationPlan
	 * @param orderCompRefs
	 * @return node indexes mapped to the matching order component ids
	 * @throws OMSException
	 */
	private Map<Long, String> getOrderComponentIndexes(long orderID, OrchestrationPlan orchestrationPlan,
			Collection<OrderComponentReference> orderCompRefs)
			throws OMSException {
		Map<Long, String> orderCompNodeIndexes = new LinkedHashMap<Long, String>();

		// A null or empty reference collection yields an empty map.
		if (orderCompRefs != null && !orderCompRefs.isEmpty()) {
			for (OrderComponentReference orderCompRef : orderCompRefs) {
				// orderComponentSpec matches order components whose specification
				// equals or descends from the given orderComponentSpec.
				String orderCompSpec = orderCompRef.getOrderComponentSpec();
				String orderCompIdStr = orderCompRef.getOrderComponentId();

				Pattern pattern = null;
				// The component ID is compiled as a regular expression and must match the whole
				// key. For example, "Comp.*" matches "CompA" but not "XCompA".
				if (orderCompRef.hasOrderComponentId())
					pattern = Pattern.compile(orderCompIdStr);

				for (OrderComponent orderComp : orchestrationPlan.getOrderComponents()) {
					long compNodeIndex = orderComp.getNodeIndex();
					String orderCompId = orderComp.getOrderComponentKey();

					// When a reference has a specification, its ID pattern is ignored for that
					// reference.
					if (orderCompRef.hasOrderComponentSpec()) {
						// process order component specification
						Collection<String> orderCompSpecs = getOrderComponentSpec(orderComp);
						// The match is an exact name against the component's stage specifications
						// and all their ancestors. A parent specification therefore matches every
						// descendant component.
						if (orderCompSpecs.contains(orderCompSpec)) {
							if (LOG.isDebugEnabled()) {
								LOG.debug(String.format(
										"Matched order component specification [%s] -- order component [%s] with index=[%s] orderId=[%d]",
										orderCompSpec, orderCompId, compNodeIndex, orderID));
							}

							orderCompNodeIndexes.put(compNodeIndex, orderCompId);
						}
					} else {
						// process order component id
						if ((pattern != null) && pattern.matcher(orderCompId).matches()) {
							if (LOG.isDebugEnabled()) {
								LOG.debug(String.format(
										"Matched order component id [%s] -- order component [%s] with index=[%s] orderId=[%d]",
										orderCompIdStr, orderCompId, compNodeIndex, orderID));
							}

							orderCompNodeIndexes.put(compNodeIndex, orderCompId);
						}
					}
				}
			}
		}

		return orderCompNodeIndexes;
	}

	/**
	 * Get the order component specification for the order component.
	 * 
	 * @param orderComponent
	 * @return the names of the specifications and their ancestors
	 * @throws OMSException
	 */
	private Collection<String> getOrderComponentSpec(OrderComponent orderComponent) throws OMSException {
		// The list may hold duplicates across stages. It is only used for a contains test.
		List<String> orderComponentSpecStrings = new ArrayList<String>();

		try {
			Model orchestrationModel = OrchestrationModelFactory.getOrchestrationPlanModel();
			Collection<OrderComponent.DecompositionStage> stages = orderComponent.getDecompositionStages();
			OrderComponentSpecRef ref;
			OrderComponentSpec orderCompSpec;
			// For each decomposition stage, ancestor names are added before the stage's own
			// specification name.
			for (OrderComponent.DecompositionStage stage : stages) {
				ref = stage.getComponentName();
				orderCompSpec = orchestrationModel.getEntity(ref);

				// add all the ancestor order components
				Collection<OrderComponentSpec> ancestorOrderCompSpecs = orchestrationModel.getAncestors(orderCompSpec);
				// A null ancestor collection is treated as having no ancestors.
				if (ancestorOrderCompSpecs != null) {
					for (OrderComponentSpec tmpOrderCompSpec : ancestorOrderCompSpecs)
						orderComponentSpecStrings.add(tmpOrderCompSpec.getName());
				}

				// add current order component
				orderComponentSpecStrings.add(ref.getName());
			}
		} catch (OrchestrationPlanGeneratorException ex) {
			throw new OMSException("Error retrieving orchestration model.", ex);
		}

		return orderComponentSpecStrings;

	}

	private Collection<StartedTask> retrieveFailedTasks(long orderID, List<Long> stateIds, CachedOrder cachedOrder, 
														Collection<Long> orderCompIndexes) throws OMSException,																
																						   ProxyException {
		List<StartedTask> tasks = new ArrayList<StartedTask>();

		GetStartedTaskProxy taskProxy = null;
		ResultSet resultSet = null;
		List<TaskExecutionMode.Type> execModes;

		// The order state decides which failed execution modes the query looks for.
		switch (cachedOrder.getOrderState()) {
			case AMENDING:
				execModes = AMENDING_EXECUTION_MODES;
				break;
			case CANCELLING:
				execModes = CANCELLING_EXECUTION_MODES;

				break;
			default:
				execModes = EXECUTION_MODES;
		}

		try {
			taskProxy = new GetStartedTaskProxy(orderID, stateIds, execModes, orderCompIndexes);
			resultSet = taskProxy.execute();

			tasks.addAll(buildStartedTask(resultSet));
		} catch (ProxyException proxyEx) {
			// convertProxyException can throw an exception of its own. If it returns normally, the
			// original ProxyException is rethrown.
			convertProxyException(proxyEx);
			throw proxyEx;
		} catch (SQLException e) {
			// Same mapping as in process: listed codes mean the order is missing, and any other
			// SQL error is wrapped.
			if (isOneOf(e, ORDER_NOT_FOUND_ERRORCODES)) {
				throw new OrderNotFoundException(e.getLocalizedMessage());
			}
			throw new OMSException(e.getLocalizedMessage(), e);
		} finally {
			// The result set is closed before the proxy. A close failure is kept until the proxy
			// is closed, then thrown as OMSException. Throwing from finally replaces any exception
			// already propagating from the try block.
			Exception ex = null;
			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (SQLException e) {
					ex = e;
				}
			}

			if (taskProxy != null) {
				taskProxy.close();
			}

			if (ex != null) {
				throw new OMSException(ex.getLocalizedMessage(), ex);
			}
		}

		return tasks;
	}

	private Collection<StartedTask> buildStartedTask(ResultSet resultSet) throws SQLException {
		List<StartedTask> tasks = new ArrayList<StartedTask>();
		// A null result set yields an empty list.
		while (resultSet != null && resultSet.next()) {
			// Each column position is the ordinal of a StartedTasksColumns constant. That enum's
			// order must therefore line up with the columns the proxy's result set returns.
			tasks.add(new StartedTask(
					Long.valueOf(resultSet.getLong(GetStartedTaskProxy.StartedTasksColumns.HIST_SEQ_ID.ordinal())),
					Long.valueOf(resultSet.getLong(GetStartedTaskProxy.StartedTasksColumns.TASK_ID.ordinal())),
					resultSet.getString(GetStartedTaskProxy.StartedTasksColumns.TASK_TYPE.ordinal()),
					Long.valueOf(resultSet.getLong(GetStartedTaskProxy.StartedTasksColumns.STATE_ID.ordinal())),
					resultSet.getString(GetStartedTaskProxy.StartedTasksColumns.AUTHOR.ordinal()),
					Long.valueOf(resultSet.getLong(GetStartedTaskProxy.StartedTasksColumns.PARENT_HIST_SEQ_ID.ordinal())),
					Long.valueOf(resultSet.getLong(GetStartedTaskProxy.StartedTasksColumns.COORD_SET_ID.ordinal())),
					TaskExecutionMode.Type.valueOfDb(resultSet.getString(GetStartedTaskProxy.StartedTasksColumns.EXECUTION_MODE
							.ordinal())),
					Long.valueOf(resultSet.getLong(GetStartedTaskProxy.StartedTasksColumns.COMPONENT_NODE_INDEX.ordinal())
					)));
		}

		return tasks;
	}

	private void checkTaskAccess(Collection<StartedTask> tasks, Collection<StartedTask> tasksToManage) {
		MetaData metadata = getMetaData();
		for (StartedTask startedTask : tasks) {
			// Task metadata is looked up by the started task's ID, so access is checked against
			// the task definition and the row's execution mode.
			Task task = metadata.getTask(startedTask.getTaskID());
			TaskExecutionMode.Type execMode = startedTask.getExecutionMode();
			try {
				if (LOG.isDebugEnabled()) {
					StringBuilder builder = new StringBuilder();
					builder.append("Check access for task [ ").append(task.getMnemonic());
					builder.append(" ] at executionMode [");
					builder.append(execMode.xmlValue()).append("]");
					LOG.debug(builder.toString());
				}

				// If the check passes, the task is kept. An OMSSecurityException is logged and the
				// task is skipped without failing the request.
				AbstractOrderCacheManager.checkTaskAccess(metadata, this.userName, task, execMode);
				tasksToManage.add(startedTask);
			} catch (OMSSecurityException ex) {
				// user does not have enough privileges to complete the task;
				// skip the task for this user.
				LOG.error(ex.getLocalizedMessage(), ex);
			}
		}
	}

	private void getRequestParameters(Request request) throws OMSException {
		try {
			// A request of any other type throws ClassCastException, which this method does not
			// catch.
			OrchestrationOrderRequest orderReq = (OrchestrationOrderRequest) request;

			this.orderID = orderReq.getOrderID();
			this.userName = request.getUserID();
			try {
				// A missing or bad history ID becomes -1 rather than an error.
				this.orderHistID = orderReq.getOrderHistID();
			} catch (BadParameterException bpe) {
				this.orderHistID = -1;
			}

			try {
				this.orderComponents = orderReq.getOrderComponents();
			} catch (BadParameterException bpe) {
				// A missing component list becomes an immutable empty list, so manageTaskFallout's
				// isEmpty check stays valid.
				this.orderComponents = Collections.<OrderComponentReference> emptyList();
			}
			
			try {
				this.reason = orderReq.getReason();
			} catch (BadParameterException bpe) {
				this.reason = null;
			}
		} catch (BadParameterException bpe) {
			throw new ParameterException("Bad parameter exception " + bpe.getMessage(), bpe);
		}
	}

	/**
	 * Check whether or not the transaction is allowed in the current state of the
	 * order.
	 * 
	 * @param request
	 *            Request
	 * @param cachedOrder
	 *            The order's cached value.
	 * @throws OMSException
	 */
	private void checkManageOrderFalloutPermission(Request request, CachedOrder cachedOrder) throws OMSException {
		try {
			// Passes whether the request comes from an internal client together with the user
			// info, so the state policy can apply different rules to each.
			OrderTransactionHelper.checkTransactionAllowed(cachedOrder,
					OrderStateTransaction.Type.MANAGE_ORDER_FALLOUT, getUserInfo(), request.isClientType(Request.INTERNAL_CLIENT));
		} catch (BadParameterException exception) {
			// A BadParameterException from the check is reported as a ParameterException.
			throw new ParameterException("Unable to parse ResolveFailureRequest", exception);
		}
	}
}
