package com.brivanex.oms.handler.orderprocesshistory;

import com.metasolv.provisioning.ws.xmlbean.CartridgeType;
import com.metasolv.provisioning.ws.xmlbean.CompensationInfoType;
import com.metasolv.provisioning.ws.xmlbean.ContainerItemType;
import com.metasolv.provisioning.ws.xmlbean.CorrelationType;
import com.metasolv.provisioning.ws.xmlbean.ExecutionModeType;
import com.metasolv.provisioning.ws.xmlbean.FlowItemCompensateeRoleType;
import com.metasolv.provisioning.ws.xmlbean.FlowItemCompensatorRoleType;
import com.metasolv.provisioning.ws.xmlbean.FlowItemType;
import com.metasolv.provisioning.ws.xmlbean.GetOrderProcessHistoryResponseDocument;
import com.metasolv.provisioning.ws.xmlbean.GetOrderProcessHistoryResponseType;
import com.metasolv.provisioning.ws.xmlbean.LinkType;
import com.metasolv.provisioning.ws.xmlbean.LinksType;
import com.metasolv.provisioning.ws.xmlbean.ProcessHistoryPerspectiveType;
import com.metasolv.provisioning.ws.xmlbean.ScopeType;
import com.metasolv.provisioning.ws.xmlbean.WorkItemType;
import com.metasolv.provisioning.ws.xmlbean.XPathExpressionType;
import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.cache.compensation.FlowPerpective;
import com.brivanex.oms.handler.order.cache.compensation.FlowPerspectiveFactory;
import com.brivanex.oms.handler.order.cache.compensation.ProcessFlowTask;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.TaskType;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.OrderProcessHistoryDetailsRequest;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.OrderProcessHistoryDetailsResponse;
import com.brivanex.oms.response.Response;
import com.brivanex.oms.util.DateUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;

import oracle.communications.ordermanagement.datadictionary.DataBaseFormatFactory;
import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.GDuration;

/**
 * Handler EJB to retrieve details of Order Process History (Flow).
 */
public class OrderProcessHistoryDetailsHandlerEJB extends AbstractHandlerEJB {

	private static final Log log = LogFactory
			.getLog(OrderProcessHistoryDetailsHandlerEJB.class);

	@Override
	public Response process(Request request) throws OMSException {
		try {
			// A request that is not an OrderProcessHistoryDetailsRequest throws ClassCastException
			// here. Only BadParameterException is mapped to ParameterException.
			GetOrderProcessHistoryResponseDocument getOrderProcessHistoryResponseDocument = getOrderProcessHistory((OrderProcessHistoryDetailsRequest) request);
			return new OrderProcessHistoryDetailsResponse(
					getOrderProcessHistoryResponseDocument);
		} catch (BadParameterException bpe) {
			throw new ParameterException(bpe.getMessage());
		}
	}

	/**
	 * @param getOrderProcessHistoryRequest
	 *            Order ID and Compensation ID
	 * @return XML tree with Order Process History info (flow).
	 */
	public static GetOrderProcessHistoryResponseDocument getOrderProcessHistory(
			OrderProcessHistoryDetailsRequest getOrderProcessHistoryRequest)
			throws BadParameterException {

		// Get process flow perspective
		FlowPerpective flowPerspective = FlowPerspectiveFactory
				.createFlowPerspective(
						getOrderProcessHistoryRequest.getOrderID(),
						getOrderProcessHistoryRequest.getCompensationID());

		GetOrderProcessHistoryResponseDocument responseDoc = GetOrderProcessHistoryResponseDocument.Factory
				.newInstance();
		GetOrderProcessHistoryResponseType orderHistoryResponse = responseDoc
				.addNewGetOrderProcessHistoryResponse();

		orderHistoryResponse.setOrderId(getOrderProcessHistoryRequest
				.getOrderID());
		// A cartridge lookup failure is logged inside and the response is returned without
		// cartridge info.
		addCartridgeInfo(orderHistoryResponse,
				getOrderProcessHistoryRequest.getOrderID());

		ProcessHistoryPerspectiveType processHistory = ProcessHistoryPerspectiveType.Factory
				.newInstance();

		ArrayList<FlowItemType> workItemsList = new ArrayList<FlowItemType>();

		LinksType links = LinksType.Factory.newInstance();
		ArrayList<LinkType> linksList = new ArrayList<LinkType>();

		// Cache Flow Item XMLBean objects, so that they can be re-used
		Map<Long, FlowItemType> flowItemMap = new HashMap<Long, FlowItemType>();

		// Add Creation task item
		addCreationTaskItem(getOrderProcessHistoryRequest.getOrderID(),
				flowPerspective.getFirstTasksInProcess(), workItemsList,
				linksList, flowItemMap);

		// Create process flow items
		for (ProcessFlowTask task : flowPerspective.getFirstTasksInProcess()) {
			// The perspective's amendment id is passed down as the compensation id that marks
			// compensator tasks.
			addNextFlowItems(flowPerspective, task, workItemsList, linksList,
					flowPerspective.getAmendmentId(), flowItemMap);
		}

		processHistory.setItemArray(workItemsList.toArray(new FlowItemType[0]));
		links.setLinkArray(linksList.toArray(new LinkType[0]));
		processHistory.setLinks(links);

		// Generate Compensation list
		ArrayList<CompensationInfoType> compensationInfoList = OrderProcessCompensationHistoryHandlerEJB
				.getCompensationInfoList(getOrderProcessHistoryRequest
						.getOrderID());
		for (CompensationInfoType cInfoType : compensationInfoList) {
			// Compares ids with ==; if several entries match, the last one wins, and with no match
			// no compensation is set.
			if (getOrderProcessHistoryRequest.getCompensationID() == cInfoType
					.getCompensationId()) {
				orderHistoryResponse.setCompensation(cInfoType);
			}
		}

		orderHistoryResponse.setProcessHistory(processHistory);

		// The guard avoids pretty-printing the whole document when debug logging is off.
		if (log.isDebugEnabled()) {
			log.debug(XMLHelper.prettyPrintXML(responseDoc.getDomNode()));
		}

		return responseDoc;
	}

	/**
	 * Add Cartridge information to Order Process History response object.
	 * 
	 * @param ohResponse
	 *            Order Process History Response document
	 * @param orderId
	 *            Order ID
	 */
	private static void addCartridgeInfo(
			GetOrderProcessHistoryResponseType ohResponse, long orderId) {
		try {
			OrderTypeNSource ordTypeNSource = OrderViewAndData
					.getOrderTypeNSource(orderId);
			CartridgeDef cartridgeDef = MetaDataManager.getMetaData()
					.getCartridge(ordTypeNSource.getCartridgeId());

			CartridgeType cartridgeType = CartridgeType.Factory.newInstance();
			cartridgeType.setName(cartridgeDef.getMnemonic());
			cartridgeType.setVersion(cartridgeDef.getVersion());
			ohResponse.setCartridge(cartridgeType);
		} catch (OMSException e) {
			log.error("Error adding Cartridge Information to WebService Response",
					e);
		}
	}

	/**
	 * @param flowPerspective
	 *            Process flow perspective
	 * @param task
	 *            task to create Flow Item for
	 * @param compensationId
	 *            amendment ID for the current perspective
	 * @param flowItemMap
	 *            local cache of Flow Items, which could be used in both "main"
	 *            flow and "child" flow
	 * @return XMLBean object for Flow Item.
	 */
	private static FlowItemType createFlowItem(
			FlowPerpective flowPerspective, ProcessFlowTask task,
			long compensationId, Map<Long, FlowItemType> flowItemMap) {

		FlowItemType flowItem;
		// Any task with children, or any subprocess even without children, becomes a container;
		// only childless non-subprocess tasks become work items.
		if (!task.hasChildren()
				&& task.getTaskType() != TaskType.SUBPROCESS) {
			flowItem = WorkItemType.Factory.newInstance();
		} else {
			// The container should be either SubProcess or Scope container.
			flowItem = ContainerItemType.Factory.newInstance();
		}

		// Fill the created Flow Item object with data
		fillFlowItem(flowItem, flowPerspective, task, compensationId,
				flowItemMap);

		return flowItem;
	}

	/**
	 * Fill the created empty Flow Item object with data.
	 * 
	 * @param flowItem
	 *            Flow Item object
	 * @param flowPerspective
	 *            Process flow perspective
	 * @param task
	 *            task to create Flow Item for
	 * @param compensationId
	 *            amendment ID for the current perspective
	 * @param flowItemMap
	 *            local cache of Flow Items, which could be used in both "main"
	 *            flow and "child" flow
	 */
	private static void fillFlowItem(FlowItemType flowItem,
			FlowPerpective flowPerspective, ProcessFlowTask task,
			long compensationId, Map<Long, FlowItemType> flowItemMap) {
		flowItem.setId(task.getFirstHistIdValue());
		flowItem.setTaskName(task.getTaskName());

		// forString returns null for a mnemonic with no matching schema value, leaving the task
		// type null.
		com.metasolv.provisioning.ws.xmlbean.TaskType.Enum t = com.metasolv.provisioning.ws.xmlbean.TaskType.Enum
				.forString(task.getTaskType().mnemonicValue());
		flowItem.setTaskType(t);

		flowItem.setUser(task.getUserName());

		if (task.getStartDate() != null) {
			flowItem.setStartDate(DateUtil.dateToCalendarInstance(task
					.getStartDate()));
		}
		if (task.getEndDate() != null) {
			flowItem.setEndDate(DateUtil.dateToCalendarInstance(task
					.getEndDate()));
		}

		if (task.getActualDuration() != null) {
			// The first argument 1 marks a positive duration. Fractional seconds are dropped
			// because the last argument is null.
			GDuration d = new GDuration(1, task.getActualDuration().getYears(),
					task.getActualDuration().getMonths(), task
							.getActualDuration().getDays(), task
							.getActualDuration().getHours(), task
							.getActualDuration().getMinutes(), task
							.getActualDuration().getSeconds(), null);
			flowItem.setActualDuration(d);
		}

		if (task.getFilteredNode() != null) {
			flowItem.setFilteredNode(task.getFilteredNode());
		}

		// A compensator role is only attached to tasks that ran in a non-DO mode within the
		// compensation being viewed; compensating tasks from other compensations are shown without
		// it.
		if ((TaskExecutionMode.Type.DO != task
				.getExecutionMode())
				&& (task.getContextId() == compensationId)) {
			FlowItemCompensatorRoleType taskCompensatorData = FlowItemCompensatorRoleType.Factory
					.newInstance();
			// forString returns null for an unknown xml value, leaving the execution mode null.
			ExecutionModeType.Enum em = ExecutionModeType.Enum.forString(task.getExecutionMode().xmlValue());
			taskCompensatorData.setExecutionMode(em);
			taskCompensatorData.setCompensationId(task.getContextId());
			// REDO and UNDO get compensatee id -1. Other non-DO modes leave the compensatee id
			// unset.
			switch (task.getExecutionMode()) {
			case REDO:
			case UNDO:
				taskCompensatorData.setCompensateeId(-1);
			}
			flowItem.setCompensatorRole(taskCompensatorData);
		}

		// The compensatee role is independent of the compensator role, so a task can carry both.
		// getState must return a state for the compensator state id, or getMnemonic throws.
		if (task.getCompensatorExecutionMode() != null) {
			FlowItemCompensateeRoleType taskCompensateeData = FlowItemCompensateeRoleType.Factory
					.newInstance();
			taskCompensateeData.setCompensatorId(task.getCompensatorHistId());
			ExecutionModeType.Enum em = ExecutionModeType.Enum.forString(task.getCompensatorExecutionMode().xmlValue());
			taskCompensateeData.setExecutionMode(em);
			taskCompensateeData.setCompensatorState(MetaDataManager
					.getMetaData().getState(task.getCompensatorStateId())
					.getMnemonic());
			flowItem.setCompensateeRole(taskCompensateeData);
		}

		if (flowItem instanceof ContainerItemType) {
			fillContainerItem((ContainerItemType) flowItem, flowPerspective,
					task, compensationId, flowItemMap);
		} else if (flowItem instanceof WorkItemType) {
			fillWorkItem((WorkItemType) flowItem, task, compensationId,
					flowItemMap);
		}
	}

	/**
	 * Fill Work Item object with data.
	 * 
	 * @param flowItem
	 *            Flow Item object
	 * @param task
	 *            task to create Flow Item for
	 * @param compensationId
	 *            amendment ID for the current perspective
	 * @param flowItemMap
	 *            local cache of Flow Items, which could be used in both "main"
	 *            flow and "child" flow
	 */
	private static void fillWorkItem(WorkItemType flowItem, ProcessFlowTask task,
			long compensationId, Map<Long, FlowItemType> flowItemMap) {
	}

	/**
	 * Fill Container Item object with data.
	 * 
	 * @param flowItem
	 *            Flow Item object
	 * @param flowPerspective
	 *            Process flow perspective
	 * @param task
	 *            task to create Flow Item for
	 * @param compensationId
	 *            amendment ID for the current perspective
	 * @param flowItemMap
	 *            local cache of Flow Items, which could be used in both "main"
	 *            flow and "child" flow
	 */
	private static void fillContainerItem(ContainerItemType flowItem,
			FlowPerpective flowPerspective, ProcessFlowTask task,
			long compensationId, Map<Long, FlowItemType> flowItemMap) {
		// Add scopes
		ArrayList<ScopeType> scopeList = new ArrayList<ScopeType>();

		// Each child task starts its own scope with its own item and link lists. The item cache is
		// shared, so an item already emitted elsewhere is missing from this scope's items.
		for (ProcessFlowTask childTask : task.getChildTasks().values()) {
			ScopeType scope = ScopeType.Factory.newInstance();
			ArrayList<FlowItemType> flowItemsList = new ArrayList<FlowItemType>();
			ArrayList<LinkType> linksList = new ArrayList<LinkType>();
			LinksType links = LinksType.Factory.newInstance();

			addNextFlowItems(flowPerspective, childTask, flowItemsList,
					linksList, compensationId, flowItemMap);

			scope.setItemArray(flowItemsList.toArray(new FlowItemType[0]));

			links.setLinkArray(linksList.toArray(new LinkType[0]));
			scope.setLinks(links);
			
			// Node index 0 or below means no correlation. A positive index is written as the pivot
			// text, e.g. 3 becomes "3".
			if (childTask.getNodeIndex() > 0) {
				CorrelationType correlation = CorrelationType.Factory.newInstance();
				XPathExpressionType pivotXPath = XPathExpressionType.Factory.newInstance();
				pivotXPath.setStringValue(Long.valueOf(childTask.getNodeIndex()).toString());
				correlation.setPivot(pivotXPath);
				scope.setCorrelation(correlation);
			}
			
			scopeList.add(scope);
		}

		// An empty scope array is left unset rather than set to zero length.
		if (scopeList.size() > 0) {
			flowItem.setScopeArray(scopeList.toArray(new ScopeType[0]));
		}
	}

	/**
	 * Create FlowItem object for task and all sub-flow items, so that complete
	 * flow is generated.
	 * 
	 * @param flowPerspective
	 *            Process flow perspective
	 * @param task
	 *            task to create Flow Item for
	 * @param workItems
	 *            Built-in-array of all flow items
	 * @param linksList
	 *            Built-in-array of all links for all flow items
	 * @param compensationId
	 *            amendment ID for the current perspective
	 * @param flowItemMap
	 *            local cache of Flow Items, which could be used in both "main"
	 *            flow and "child" flow
	 */
	private static void addNextFlowItems(FlowPerpective flowPerspective,
			ProcessFlowTask task, ArrayList<FlowItemType> workItems,
			ArrayList<LinkType> linksList, long compensationId,
			Map<Long, FlowItemType> flowItemMap) {
		// A task whose history id is already cached was built and walked before, so it and its
		// successors are skipped; the caller still adds the link to it.
		if (flowItemMap.containsKey(task.getFirstHistIdValue())) {
			return;
		}
		addToWorkItemList(workItems, task.getFirstHistIdValue(),
				createFlowItem(flowPerspective, task, compensationId,
						flowItemMap), flowItemMap);

		// One link per edge is added before descending, so links appear in depth-first order and a
		// shared target gets one link from each source.
		for (ProcessFlowTask nextTask : task.getNextTasks()) {
			LinkType link = LinkType.Factory.newInstance();
			link.setSource(task.getFirstHistIdValue());
			link.setTarget(nextTask.getFirstHistIdValue());
			linksList.add(link);

			addNextFlowItems(flowPerspective, nextTask, workItems, linksList,
					compensationId, flowItemMap);
		}
	}

	/**
	 * Method to add Creation Task object at the beginning of the process flow.
	 * 
	 * @param orderId
	 *            Order ID
	 * @param tasks
	 *            tasks list to link created Creation Task
	 * @param workItems
	 *            work items list to put created Creation Task
	 * @param linksList
	 *            links list to link created Creation Task
	 * @param flowItemMap
	 *            local cache of Flow Items, which could be used in both "main"
	 *            flow and "child" flow
	 */
	private static void addCreationTaskItem(long orderId,
			List<ProcessFlowTask> tasks, List<FlowItemType> workItems,
			List<LinkType> linksList, Map<Long, FlowItemType> flowItemMap) {
		DataBaseFormatFactory formatter = DataBaseFormatFactory.instance();
		GetCreationTaskHistoryProxy creationTaskProxy = new GetCreationTaskHistoryProxy(
				orderId);
		ResultSet rs = null;
		try {
			rs = creationTaskProxy.execute();
			// Only the first row is used; with no row no creation item or links are added, and the
			// first process tasks then have no incoming link.
			if (rs.next()) {
				long histId = rs
						.getLong(GetCreationTaskHistoryProxy.CreationTaskHistoryParams.HIST_SEQ_ID
								.ordinal());
				long taskId = rs
						.getLong(GetCreationTaskHistoryProxy.CreationTaskHistoryParams.TASK_ID
								.ordinal());
				Date startDate = formatter
						.shiftTimestamp(rs
								.getString(GetCreationTaskHistoryProxy.CreationTaskHistoryParams.TIMESTAMP_IN
										.ordinal()));
				Date endDate = formatter
						.shiftTimestamp(rs
								.getString(GetCreationTaskHistoryProxy.CreationTaskHistoryParams.TIMESTAMP_OUT
										.ordinal()));
				String user = rs
						.getString(GetCreationTaskHistoryProxy.CreationTaskHistoryParams.AUTHOR
								.ordinal());

				FlowItemType flowItem = WorkItemType.Factory.newInstance();
				flowItem.setId(histId);
				flowItem.setTaskName(MetaDataManager.getMetaData()
						.getTask(taskId).getMnemonic());
				flowItem.setTaskType(com.metasolv.provisioning.ws.xmlbean.TaskType.CREATION);
				flowItem.setUser(user);

				if (startDate != null) {
					flowItem.setStartDate(DateUtil
							.dateToCalendarInstance(startDate));
				}

				if (endDate != null) {
					// An invalid end date is replaced with the current time
					if (!DateUtil.isValidOMSDate(endDate)) {
						endDate = new Date();
					}
					flowItem.setEndDate(DateUtil
							.dateToCalendarInstance(endDate));
				}

				setCreationTaskDuration(flowItem, startDate, endDate);

				addToWorkItemList(workItems, histId, flowItem, flowItemMap);

				// The creation item links to every first task, including ones whose items are
				// added later by the main loop.
				for (ProcessFlowTask task : tasks) {
					LinkType link = LinkType.Factory.newInstance();
					link.setSource(histId);
					link.setTarget(task.getFirstHistIdValue());
					linksList.add(link);
				}
			}
		} catch (ProxyException e) {
			log.error("Error in loading Creation Task Data", e);
		} catch (SQLException e) {
			log.error("Error in loading Creation Task Data", e);
		} finally {
			// rs.close and proxy.close share one try, so a failure closing the result set skips
			// closing the proxy.
			try {
				if (rs != null)
					rs.close();
				creationTaskProxy.close();
			} catch (ProxyException ex) {
				log.error("Error closing Creation Task proxy.", ex);
			} catch (SQLException ex) {
				log.error("Error closing Creation Task proxy.", ex);
			}
		}
	}

	/**
	 * Set Duration value for created Creation Task object.
	 * 
	 * @param flowItem
	 *            Creation Task object
	 * @param startDate
	 *            Start Date
	 * @param endDate
	 *            End Date
	 */
	private static void setCreationTaskDuration(FlowItemType flowItem,
			Date startDate, Date endDate) {
		if (startDate != null && endDate != null) {
			// Subtracts the server/database clock offset from the raw difference. For example,
			// 10,000 ms between start and end with an offset of 2,000 gives 8,000 ms. Clamping to
			// zero keeps a negative skew from producing a negative duration.
			long durationInMillis = endDate.getTime() - startDate.getTime()
					- MetaDataManager.getMetaData().getSrvDBTimeDiff();
			durationInMillis = Math.max(0, durationInMillis);
			try {
				Duration taskDuration = DatatypeFactory.newInstance()
						.newDuration(durationInMillis);
				// The duration is built from milliseconds, so javax.xml.datatype normalises days,
				// hours, minutes and seconds. Years and months come out as zero for a
				// millisecond-based duration.
				GDuration d = new GDuration(1, taskDuration.getYears(),
						taskDuration.getMonths(), taskDuration.getDays(),
						taskDuration.getHours(), taskDuration.getMinutes(),
						taskDuration.getSeconds(), null);
				flowItem.setActualDuration(d);
			} catch (DatatypeConfigurationException dce) {
				log.error("Error creating javax.xml.datatype.Duration", dce);
			}
		}
	}

	/**
	 * This method will add newly created Flow Item to cache if it's not already
	 * available there, and also to specified work items list.
	 * 
	 * @param workItems
	 *            Built-in-array of all flow items
	 * @param histID
	 *            History Id of current flow
	 * @param flowItem
	 *            Newly created Flow Item to add to cache and to work items list
	 *            (if applicable)
	 * @param flowItemMap
	 *            Flow Item cache
	 */
	private static void addToWorkItemList(List<FlowItemType> workItems,
			long histID, FlowItemType flowItem,
			Map<Long, FlowItemType> flowItemMap) {
		// Dedupes by history id: a task reached by more than one path (a join, or shared by main
		// and child flow) is emitted once, by whichever caller reaches it first; later callers
		// still add links to it but get no duplicate item. The freshly built item of a later
		// caller is discarded, so that caller's work building it is wasted.
		if (!flowItemMap.containsKey(histID)) {
			flowItemMap.put(histID, flowItem);
			workItems.add(flowItem);
		}
	}
}
