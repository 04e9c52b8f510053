/*
 * Compensates orders whose content changed through an amendment, a cancellation or a fallout, and
 * finishes the order once compensation is done. For an amendment, compensateOrder compares the
 * order's last submitted document with the amendment document twice: once to collect significant
 * node ids and once to build node updates. It applies those updates through an update request,
 * then hands the node sets to a CompensationPlanProxy. executeCompensationPlanProxy loops over
 * plan iterations until none remain, then completes amending (resume, queued amendment hand-off,
 * or completion of an empty waiting order) or cancelling. For orchestration orders, the
 * orchestration plan history is kept in a per-thread map keyed by order id; amendOrchestrationPlan
 * refreshes it when a new compensation stage begins, and compensateOrder, startFallout and the
 * cancellation path remove the entry in finally blocks.
 */
package com.brivanex.oms.amendorder;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.handler.InternalErrorException;
import com.brivanex.oms.handler.cancelorder.CancelOrderHandlerEJB;
import com.brivanex.oms.handler.completeorder.CompleteOrderHandlerEJB;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.cache.CachedOrder;
import com.brivanex.oms.handler.order.cache.compensation.CompensationItemsHolder;
import com.brivanex.oms.handler.order.cache.compensation.CompensationPlan;
import com.brivanex.oms.handler.order.cache.compensation.CompensationPlanExplainer;
import com.brivanex.oms.handler.order.cache.compensation.CompensationPlanFactory;
import com.brivanex.oms.handler.order.cache.compensation.UnfinishedCompensationItem;
import com.brivanex.oms.handler.order.compare.OrchestrationOrderComparisonVisitor;
import com.brivanex.oms.handler.order.compare.OrderComparisonHelper;
import com.brivanex.oms.handler.order.compare.OrderComparisonVisitor;
import com.brivanex.oms.handler.order.compare.RevisionOrderUpdateVisitor;
import com.brivanex.oms.handler.order.compare.SignificanceOrderUpdateComparisonVisitor;
import com.brivanex.oms.handler.resumeorder.ResumeOrderHandlerEJB;
import com.brivanex.oms.handler.transition.LoadOrchestrationPlanHistoryProxy;
import com.brivanex.oms.handler.updateorder.UpdateOrderHandlerEJB;
import com.brivanex.oms.handler.util.OrderEventHelper;
import com.brivanex.oms.handler.util.OrderTransactionHelper;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;
import com.brivanex.oms.model.datadictionary.OrderTemplates;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;
import com.brivanex.oms.model.order.OrderSource;
import com.brivanex.oms.model.order.OrderType;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.request.CancelOrderRequest;
import com.brivanex.oms.request.OrderNodeModification;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.request.ResumeOrderRequest;
import com.brivanex.oms.request.UpdateOrderRequest;
import com.brivanex.oms.util.Environment;
import com.brivanex.oms.view.rule.helper.JMSHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import oracle.communications.ordermanagement.model.order.CompensationType;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationManager;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan;
import oracle.communications.ordermanagement.orchestration.execution.compensation.CompensationItemFilterFactory;
import oracle.communications.ordermanagement.orchestration.execution.compensation.CompensationItemReadyFilter;
import oracle.communications.ordermanagement.orchestration.execution.impl.AppServerCompensationPlanProvider;
import oracle.communications.ordermanagement.orchestration.execution.impl.AppServerOrchestrationPlanManagerFactory;
import oracle.communications.ordermanagement.order.cache.compensation.CompensationStage;
import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyTimerCheckSQLData;
import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyTimerSQLData;
import oracle.communications.ordermanagement.util.ThreadLocalMap;
import oracle.communications.ordermanagement.util.stats.ExecutionStats;
import oracle.communications.ordermanagement.util.stats.ExecutionStatsCollector;
import oracle.communications.ordermanagement.util.stats.ExecutionStatsTimer;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jaxen.JaxenException;
import org.w3c.dom.Document;

/**
 * Helper class which allows to amend order
 *
 */
public class AmendHelper {

	private static final Log log = LogFactory.getLog(AmendHelper.class);
	/**
	 * Collector under the "request" category; timers named compensateOrder and
	 * buildCompensationPlan are started from it and stopped in finally blocks, so time is recorded
	 * even when a step throws.
	 */
	private static final ExecutionStatsCollector STATS = ExecutionStats.getCollector(
			"request", AmendHelper.class);
	
	/**
	 * Used here only in debug and error message text; the send itself passes only the event name
	 * and a priority to JMSHelper.sendMessageNoWait.
	 */
	public static final String ORDER_AMENDMENT_EVENT_JMS_DESTINATION = "mslv/provisioning/internal/ejb/orderupdates";
    /**
     * Event name passed to JMSHelper for every start-compensation message, both for superseded
     * amendments and for queued amendments found when amending completes.
     */
    private static final String ORDER_AMENDMENT_EVENT_NAME = "start_compensation_event";
    
    // cache used in cases when amended order has been revised and orchestration plan of its currently cache order has been changed
    // in such case while processing compensation plan we must use the loaded orchestration plan history after revision
    // but not the one loaded from previous compensate request
    private static final ThreadLocalMap<Long, OrchestrationPlan> orchestrationHistoryCache = new ThreadLocalMap<Long, OrchestrationPlan>();
    
    
    /**
	 * Compensate order, which was amended.
	 * 
	 * @param metaData
	 * @param orderID order id that has been amended
	 * @param amendmentOrderID id of amendment order uses as amendment
	 * @param amendmentCreationHistID id of amendment creation history
	 * @param compensationID new compensation id that should be implemented if amendment is significant
	 * @param factory
	 * @param userName
	 * @param updateHandler
	 * @param resumeHandler
	 * @param jmsHelper
	 * @param eventHelper
	 * @throws SQLException
	 * @throws ProxyException
	 * @throws OMSException
	 */
	public static void compensateOrder(MetaData metaData, long orderID, long amendmentOrderID, 
			long amendmentCreationHistID, long compensationID, XMLDataFormatFactory factory, String userName, UpdateOrderHandlerEJB updateHandler, 
			ResumeOrderHandlerEJB resumeHandler, JMSHelper jmsHelper,
			OrderEventHelper eventHelper) 
		throws SQLException, ProxyException, OMSException, OrchestrationExecutionException, JaxenException {

		if (log.isDebugEnabled()) {
			log.debug("compensateOrder Started for orderId:" + orderID);
		}
		
		// Stopped in the finally block together with the header proxy close and the thread-map
		// cleanup.
		ExecutionStatsTimer processTimer = STATS.startTimer("compensateOrder");
		
		// Kept null until constructed, so the finally block closes it only if construction got
		// that far.
		AddAmendmentHeaderInfo headerProxy = null;
		
		OrchestrationPlan orchestrationPlan = null;
		try {
			// Loading the history also stores it in orchestrationHistoryCache, so later iterations
			// in executeCompensationPlanProxy can read it back or see a refreshed copy;
			// non-orchestration orders pass null down the chain.
			if(isOrchestrationOrder(orderID)) {
				orchestrationPlan = loadOrchestrationPlanHistory(orderID);
			}
			
			CachedOrder amendmentOrder = OrderViewAndData.getCachedOrder(metaData, factory, amendmentOrderID);
	
			CachedOrder originalOrder = OrderViewAndData.getCachedOrder(metaData, factory, orderID);
			// Executing the header proxy records this amendment against the order and reports
			// whether it is still the latest one, which decides whether compensation proceeds at
			// all.
			headerProxy = new AddAmendmentHeaderInfo(orderID, compensationID, amendmentCreationHistID, userName, 
			amendmentOrder.getCartridgeId());
			headerProxy.execute();
			// Superseded case: an abandoned event is raised for this amendment id only, then
			// compensation of the latest amendment reported by the header proxy is re-queued as a
			// JMS event with priority 5. The method returns without comparing documents, and the
			// finally block still runs.
			if(headerProxy.isAmendmentLatest() == false){
				List<Long> idList = new ArrayList<Long>();
				idList.add(new Long(amendmentOrderID));
				String msg = "Amendment [" + amendmentOrderID
				+ "] is abandoned, because it has been superseded by a later or higher version amendment" +
						", on the order with id " + orderID;
				getOrderEventHelper().sendAmendmentsAbandonedEvent(new Date(), orderID,
						amendmentOrder.getOrderTypeNSource().getOrderType(), amendmentOrder.getOrderTypeNSource().getOrderSource(), amendmentOrder.getReference(), 
						amendmentOrder.getPriority(), amendmentOrder.getAmendmentUsername(), idList, msg);
				if (log.isInfoEnabled()) {
					log.info("found queued amendment for orderID[" +orderID+ "] amendmentID[" + headerProxy.getLatestAmendmentOrderID() + "] amendmentHistID[" + headerProxy.getAmendmentHistID() + "]");
				}
				sendOrderStartCompensationEvent(jmsHelper,"oms-internal", orderID,
						headerProxy.getLatestAmendmentOrderID(),headerProxy.getAmendmentHistID(),
						headerProxy.getLatestCompensationID(),headerProxy.getCompensationType(), (short) 5);
				return;
			}
	
			// Type and source of the amendment order; besides the started event, its view template
			// supplies the view id of the update request built below.
			OrderTypeNSource typeNSource = amendmentOrder.getOrderTypeNSource();
			eventHelper.sendAmendmentStartedEvent(new Date(), orderID,
					typeNSource.getOrderType(), typeNSource.getOrderSource(), amendmentOrder.getReference(), 
					amendmentOrder.getPriority(), userName, amendmentOrderID);
	
			// if new amendment is created for the order that already has a queued amendment
			// clear the old amendment from the cache as it is now obsolete
			clearOrderCacheOfQueuedAmendment(metaData, orderID, amendmentOrderID, factory);
			
			// Baseline for both comparisons: the order's last submitted data, not its current
			// cached document.
			Document orderDocument = OrderViewAndData.getLastSubmittedDocument(metaData, orderID);
			
	        // Type and source of the original order select the root master template used to walk
	        // both documents in compareOrders.
	        OrderType orderType = originalOrder.getOrderTypeNSource().getOrderType();
	        OrderSource orderSource = originalOrder.getOrderTypeNSource().getOrderSource();
		
			// First, we need to find out which if there are any significant changes
			SignificanceOrderUpdateComparisonVisitor visitor = new SignificanceOrderUpdateComparisonVisitor(orderID);
			// This pass only records which nodes changed significantly; its node ids become
			// significantNodeIDs for the compensation plan.
			compareOrders(metaData, orderDocument, amendmentOrder, visitor, orderType, orderSource);
			// Now we create changes for orders with updated results
			
			RevisionOrderUpdateVisitor updateVisitor = new RevisionOrderUpdateVisitor(orderID, metaData, factory);
			
			if (log.isDebugEnabled()) {
				log.debug("amendmentOrder:" + XMLHelper.prettyPrintXML(amendmentOrder.getOrderDocument()));
				log.debug("getLastSubmittedDocument:" + XMLHelper.prettyPrintXML(orderDocument));
			}
	
			// Second walk over the same pair of documents, this time collecting node modifications
			// and the indexes of matched and removed nodes in the latest data.
			compareOrders(metaData, orderDocument, amendmentOrder, updateVisitor, orderType, orderSource);
			
			List<OrderNodeModification> orderUpdates = updateVisitor.getOrderDataUpdates();
			// Both conditions must hold to skip compensation: no node updates and no matched nodes
			// in the latest data. Amending is then completed directly, with no update request and
			// no compensation plan.
			if ((orderUpdates == null || orderUpdates.isEmpty())
					&& !updateVisitor.hasRevisionAnyMatchedNodesInLastestData()) {
				// The case when no orderUpdates have been found
				// and revision cannot add something to current submission
				log.debug(
						"No differences found between order[" +orderID+ "] and amendment order[" + amendmentOrderID + "]");
				completeAmending(orderID, amendmentOrderID, resumeHandler, jmsHelper, eventHelper, metaData, factory);
				return;
			}
	
			long amendmentViewID = typeNSource.getViewTemplate().getID();
			// The update is stamped with the amendment creation history id and marked to override
			// stored values.
			UpdateOrderRequest request = createUpdateRequest(orderID, amendmentCreationHistID, amendmentViewID, orderUpdates, userName);
	
			// Updating order's common attributes
			CachedOrder amendmentOrder1 = OrderViewAndData.getCachedOrder(metaData, factory, amendmentOrderID);
			CachedOrder order = OrderViewAndData.getCachedOrder(metaData, factory, orderID);
			
			// Set the compensationStage type for updated orders
			if (order.getOrderState().equals(OrderState.Type.AMENDING)) {
				if (order.getCompensationStage() == null) {
					CompensationStage.Type compensationStage = getCompensationStage(orderID);
					OrderViewAndData.updateCompensationStage(orderID, compensationStage);
				}
				OrderViewAndData.updateCompensationId(orderID, headerProxy.getLatestCompensationID());
			}

			Date originalExpectedStartDate = order.getExpectedStartDate();
			Date now = new Date();
			
			// Computed before the update request is processed, so it reflects the tasks as they
			// stood before this amendment's data change.
			Collection<Long> taskHistIDsToInclude = InProgressCompensationHelper.getIncompleteTasksToInclude(metaData, orderID, originalOrder.getCartridgeId());
			
			// Date rules: with no original start date, start, completion and duration are left
			// unset. If the original start is still in the future, the amendment's dates are used,
			// but the start is never earlier than now. Example: original start tomorrow, amendment
			// start yesterday, so start becomes now. If the original start has already passed, it
			// is kept.
			if (originalExpectedStartDate != null) {
	
				if (now.before(originalExpectedStartDate)) {
	
					if (amendmentOrder1.getExpectedStartDate().after(now)) {
						request.setExpectedStartDate(amendmentOrder1
								.getExpectedStartDate());
					} else {
						request.setExpectedStartDate(now);
					}
	
					request.setExpectedOrderCompletionDate(amendmentOrder1
							.getExpectedCompletionDate());
					request.setExpectedDuration(amendmentOrder1
							.getExpectedDuration());
	
				} else {
					request.setExpectedStartDate(originalExpectedStartDate);
				}
	
			}
	
			// Unlike the other dates, the requested delivery date is always taken from the
			// amendment.
			request.setRequestedDeliveryDate(amendmentOrder1
					.getRequestedDeliveryDate());
			// The data update is applied before the plan is built, so the plan proxy works against
			// the amended order.
			updateHandler.processRequest(request);
			
			Collection<Long> significantNodeIDs = visitor.getSignificantNodeIDS();
			Collection<Long> matchedNodesIndexes = updateVisitor
					.getMatchedNodesInLastestData();
			Collection<Long> matchedRemovedNodesIndexes = updateVisitor
					.getMatchedDeletedNodesInLastestData();
	
			// Passes 0 as the last compensator history sequence id, since this is the initial plan
			// for this compensation.
			buildCompensationPlan(metaData, significantNodeIDs, matchedNodesIndexes, 
					matchedRemovedNodesIndexes, 
					0, amendmentOrder.getCartridgeId(), factory, resumeHandler, 
					jmsHelper, eventHelper, orderID, compensationID, orderType, 
					orderSource, orchestrationPlan, taskHistIDsToInclude);
					
		} catch(ParserConfigurationException x) {
			log.error("Error retrieving order[" + orderID + "]", x);
			// Parser setup failures from reading the last submitted document surface as an
			// internal error carrying the order id.
			throw new InternalErrorException("Error retrieving latest submitted data for order[" +orderID+ "]", x);
		} finally {
			if(headerProxy != null) {
				headerProxy.close();
			}
			processTimer.stop();
			// Drops this thread's cached orchestration plan on every exit path, including the
			// superseded and no-difference returns.
			clearOrchestrationCache(orderID);
			if (log.isDebugEnabled()) {
				log.debug("compensateOrder: The initial transaction is ended for orderId:" + orderID);
			}
		}

	}

	public static void startCancellingOrder(MetaData metaData, long orderID,
			XMLDataFormatFactory factory, String userName, CancelOrderHandlerEJB cancelHandler, JMSHelper jmsHelper, OrderEventHelper eventHelper) throws SQLException,
			ProxyException, OMSException, OrchestrationExecutionException {

		CachedOrder order = OrderViewAndData.getCachedOrder(metaData, factory, orderID);
		// Redo and historical cache entries are evicted before the cancellation plan is built.
		OrderViewAndData.removeOrderFromRedoCache(orderID);
		OrderViewAndData.removeOrderFromHistoricalCache(orderID);

		// A queued amendment is discarded before cancelling starts.
		if(order.hasQueuedAmendment()){
			OrderViewAndData.clearOrderCacheOfQueuedAmendment(orderID);
		}
		OrderType orderType = order.getOrderTypeNSource().getOrderType();
	    OrderSource orderSource = order.getOrderTypeNSource().getOrderSource();
		// Cancellation runs the plan in CANCELLING state with UNDO execution mode.
		buildCancellationPlan(metaData, 0, order.getCartridgeId(), factory, cancelHandler, jmsHelper, eventHelper, orderID, orderType, orderSource);
		// If completing the order marked its cache dirty in this thread, all three cache entries
		// are evicted and the thread-local flag is reset, so the next read reloads the order.
		if(CompleteOrderHandlerEJB.isCacheDirty(orderID)){
			OrderViewAndData.removeOrderFromCache(orderID);
			OrderViewAndData.removeOrderFromRedoCache(orderID);
			OrderViewAndData.removeOrderFromHistoricalCache(orderID);
			CompleteOrderHandlerEJB.clearDirtyCacheThreadLocal(orderID);
		}
	}


	public static void startFallout(MetaData metaData, long orderId, long compensationID,
			XMLDataFormatFactory factory, ResumeOrderHandlerEJB resumeHandler, JMSHelper jmsHelper, OrderEventHelper eventHelper)
			throws SQLException, ProxyException, OMSException, OrchestrationExecutionException {

	    CachedOrder order = OrderViewAndData.getCachedOrder(metaData, factory, orderId);
	    OrderViewAndData.removeOrderFromRedoCache(orderId);
	    OrderViewAndData.removeOrderFromHistoricalCache(orderId);
	    // A fallout plan runs in AMENDING state with REDO mode, like an amendment, but
	    // executeCompensationPlanProxy skips orchestration plan amendment for the FALLOUT
	    // compensation type.
	    CompensationPlanProxy proxy = CompensationPlanProxy.Factory.createFalloutCompensationPlan
	        (orderId, compensationID);
	    
	    // we need to retrieve orchestration plan of the order
	    // so the items affected by orchestration can be identified while compensating
	    OrderType orderType = order.getOrderTypeNSource().getOrderType();
	    OrderSource orderSource = order.getOrderTypeNSource().getOrderSource();
	    
	    boolean isOrchestrationOrder = isOrchestrationOrder(orderId);
	    try {
		    OrchestrationPlan orchestrationPlan = null;
		    if(isOrchestrationOrder) {
		    	orchestrationPlan = loadOrchestrationPlanHistory(orderId);
		    }
		    // Passes 0 as the last compensator history sequence id.
		    executeCompensationPlanProxy(metaData, proxy, orderId, 0, order.getCartridgeId(), factory, resumeHandler, jmsHelper, eventHelper, OrderState.Type.AMENDING, TaskExecutionMode.Type.REDO, orderType,  orderSource, orchestrationPlan);
	    } finally {
	    	clearOrchestrationCache(orderId);
	    }

	}
	
	/**
	 * Send event about order start compensation
	 * @param helper
	 * @param userName
	 * @param orderID
	 * @param amendmentorderID
	 * @param amendmentHistSeqID
	 * @param compensationID
	 * @param compensationType
	 * @param priority
	 * @throws OMSException
	 */
	public static void sendOrderStartCompensationEvent(JMSHelper helper, String userName, long orderID, long amendmentorderID, long amendmentHistSeqID, 
			long compensationID, CompensationType.Type compensationType, short priority) throws OMSException {
		
		// The message carries all ids plus the compensation type; the JMS priority is passed
		// separately to the send.
		AmendOrderMessage msg = new AmendOrderMessage(orderID, amendmentorderID, amendmentHistSeqID, compensationID, compensationType, userName);
		
		try {
			if (log.isDebugEnabled()) {
				log.debug("Sending event[" + ORDER_AMENDMENT_EVENT_NAME + "]" +
						" to destination[" + ORDER_AMENDMENT_EVENT_JMS_DESTINATION + "]" +
						Environment.LINE_SEPARATOR +
						msg.toString());
			}
			
			// Fire-and-forget send; any exception, checked or not, is rethrown as an OMSException
			// whose text includes the message contents.
			helper.sendMessageNoWait(msg, ORDER_AMENDMENT_EVENT_NAME, priority);
	
		} catch(Exception x) {
			String errorMessage = "Cannot send event[" + ORDER_AMENDMENT_EVENT_NAME + "]" +
								" to destination[" + ORDER_AMENDMENT_EVENT_JMS_DESTINATION + "]" +
								Environment.LINE_SEPARATOR +
								msg.toString();
				
			throw new OMSException(errorMessage, x);
		}
		
	}

	/**
	 * Create an update request
	 * @param orderID
	 * @param amendChangesHistID
	 * @param viewID
	 * @param updateList
	 * @param username
	 * @return
	 */
	private static UpdateOrderRequest createUpdateRequest(long orderID,
			long amendChangesHistID, long viewID,
			List<OrderNodeModification> updateList, String username) {

		// Built as an internal client request under the given user name.
		UpdateOrderRequest updateRequest = new UpdateOrderRequest(Request.INTERNAL_CLIENT, username);
		updateRequest.setOrderID(orderID);
		updateRequest.setOrderViewID(viewID);
		updateRequest.setOrderHistID(amendChangesHistID);
		updateRequest.setNodeUpdates(updateList);
		updateRequest.setAddMandatory(false);
		updateRequest.setAddThread(false);
		// With override enabled and mandatory or thread additions disabled, the update only writes
		// the listed node modifications.
		updateRequest.setOverrideDBValues(true);

		return updateRequest;

	}
	
	private static CompensationPlan executeCompensationPlanProxy(
			MetaData metaData,
			CompensationPlanProxy planProxy, long orderID, long lastCompensatorHistSeqID, long cartridgeID, 
			XMLDataFormatFactory factory, 
			AbstractHandlerEJB handler, JMSHelper helper, OrderEventHelper eventHelper, OrderState.Type orderState, TaskExecutionMode.Type executionMode,
			OrderType orderType, OrderSource orderSource, OrchestrationPlan orchestrationPlan)
			throws ProxyException, SQLException, OMSException, OrchestrationExecutionException {
		
		// Defaults for a top-level run: compensation history sequence id -1, not cascaded, no flow
		// refresh. Because cascaded is false, completion is always checked afterwards.
		return executeCompensationPlanProxy(metaData, planProxy, orderID, -1, lastCompensatorHistSeqID, cartridgeID, factory, 
				handler, helper, eventHelper, orderState, executionMode, false, false, orderType, orderSource, orchestrationPlan);
		
	}
	
	private static boolean amendOrchestrationPlan(long targetOrderId, long amendmentOrderId,
			MetaData metaData, XMLDataFormatFactory factory, CompensationPlan compensationPlan, OrderType orderType, OrderSource orderSource,
			long compensationID) throws SQLException, OMSException {
	
		try {
			CachedOrder amendmentOrder = OrderViewAndData.getCachedOrder(metaData, factory, amendmentOrderId);
			
			Document orderDocument = OrderViewAndData.getLastSubmittedDocument(metaData, targetOrderId);
			// Loads the orchestration plan recorded for the amendment (revision) order, not for
			// the target order.
			OrchestrationPlan revisionOrchestrationPlan = new LoadOrchestrationPlanHistoryProxy(amendmentOrder.getOrderId()).loadOrchestrationPlan();
			OrchestrationOrderComparisonVisitor visitor = new OrchestrationOrderComparisonVisitor(revisionOrchestrationPlan);
			// The comparison maps order items and components of the revision plan onto the target
			// order's data; the map is imported into the target's orchestration manager under the
			// given compensation id.
			compareOrders(metaData, orderDocument, amendmentOrder, visitor, orderType, orderSource);
			
			OrchestrationManager orchestrationManager = AppServerOrchestrationPlanManagerFactory.getInstance(targetOrderId);
			orchestrationManager.importOrchestrationPlan(revisionOrchestrationPlan, visitor.getOrderItemAndComponentIndexMap(), compensationID);

			// The cached pre-revision plan is dropped and then replaced by a fresh load of the
			// target's history.
			if(isOrchestrationCacheSet(targetOrderId)) {
				clearOrchestrationCache(targetOrderId);
			}
			
			LoadOrchestrationPlanHistoryProxy proxy = new LoadOrchestrationPlanHistoryProxy(targetOrderId);
			OrchestrationPlan orchestrationPlan = proxy.loadOrchestrationPlan();
			// Stored so that the next plan iteration reads the post-revision plan instead of the
			// one loaded at the start of compensation.
			orchestrationHistoryCache.put(targetOrderId, orchestrationPlan);
			// The same proxy that loaded the plan reports whether the revision added components;
			// the caller uses this to decide whether to rebuild its plan proxy.
			if (!proxy.hasNewComponentsAddedByRevision()) {
				return false;
			}
			return true;
					
		} catch (SQLException x) {
			// SQL failures are wrapped as internal errors, and orchestration failures as
			// OMSException.
			throw new InternalErrorException("Error retrieving latest submitted data for order[" +targetOrderId+ "]", x);
		} catch(ParserConfigurationException x) {
			log.error("Error retrieving order[" + targetOrderId + "]", x);
			throw new InternalErrorException("Error retrieving latest submitted data for order[" +targetOrderId+ "]", x);
		} catch (OrchestrationExecutionException x) {
			throw new OMSException("Error compensating an order.", x);
		}
	}
	
	private static CompensationPlan executeCompensationPlanProxy(
			MetaData metaData,
			CompensationPlanProxy planProxy, long orderID, long compensationHistSeqID, long lastCompensatorHistSeqID, long cartridgeID, 
			XMLDataFormatFactory factory, 
			AbstractHandlerEJB handler, JMSHelper helper, OrderEventHelper eventHelper, OrderState.Type orderState, TaskExecutionMode.Type executionMode,
			boolean cascaded, boolean refreshFlowLatestHOP, OrderType orderType, OrderSource orderSource, OrchestrationPlan orchestrationPlan)
			throws ProxyException, SQLException, OMSException, OrchestrationExecutionException {

		CachedOrder targetOrder = null;
		CompensationPlanProxy revisedPlanProxy = null;
		// A null plan means the order is handled as non-orchestration for the rest of this call.
		boolean isOrchestrationOrder = orchestrationPlan != null;
		try {
				targetOrder = OrderViewAndData.getCachedOrder(metaData, factory, orderID);

				// Plan implementation chosen by order, cartridge, state, execution mode and the
				// flow refresh flag.
				CompensationPlan compensationPlan = CompensationPlanFactory.getCompensationPlan(orderID, cartridgeID, orderState, executionMode, refreshFlowLatestHOP);
				CompensationItemReadyFilter readyItemFilter = null;
				// Each pass prepares the proxy with the plan, executes it, records the stage, and
				// feeds the ready open items to the plan. The loop repeats while the plan reports
				// another iteration.
				do {
					
					planProxy.prepareIteration(compensationPlan);
					planProxy.execute();
					
					// A non-null stage is persisted on each pass so that multi-stage compensation
					// can tell which stage it is in.
					if (planProxy.getCompensationStage() != null) {
						// need to keep track of multi-stage and where we are
						OrderViewAndData.updateCompensationStage(orderID, planProxy.getCompensationStage());
					}
					
					// Count and cursor may be replaced below when the orchestration plan gains new
					// components.
					int incompleteTaskCount = planProxy.getIncompleteTaskCount();
					ResultSet openCompensationItems = planProxy.getOpenTasksInPlanCursor();
					
					// if we are doing an amendment and we just moved into a new stage
					// we need to correct orchestration plan
					if (planProxy.getCompensationType() != CompensationType.Type.FALLOUT &&
					    isOrchestrationOrder &&
						planProxy.getPreviousStage() != planProxy.getCompensationStage()) {
						
						boolean newComponentCreated = amendOrchestrationPlan(orderID, planProxy.getAmendmentOrderID(), 
					    		metaData, factory, compensationPlan, orderType, orderSource, planProxy.getCompensationID());
					
						// New components mean the open tasks read so far are stale, so a fresh
						// GetCompensationPlanProxy is executed and its cursor and count are used
						// instead.
						if (newComponentCreated) {
							// re-create proxy in order to reflect changes in the newly created orchestration order
							revisedPlanProxy = new GetCompensationPlanProxy(orderID);
							revisedPlanProxy.execute();
							openCompensationItems = revisedPlanProxy.getOpenTasksInPlanCursor();
							incompleteTaskCount = revisedPlanProxy.getIncompleteTaskCount();
							
						}
					    
					}
					try {
						// The holder carries both the unfinished items and whether any of them is
						// an amend-do component candidate; the plan is told that flag before the
						// iteration.
						CompensationItemsHolder compensationItemsHolder = getUncompleteCompensationItemsHolder(openCompensationItems);
						compensationPlan.setAmendDoCandidate(compensationItemsHolder.hasAmendDoComponentCandidate());
						if(isOrchestrationOrder) {
							// Prefers the cached plan, which amendOrchestrationPlan may just have
							// replaced with the post-revision plan.
							if(isOrchestrationCacheSet(orderID)) {
								orchestrationPlan = orchestrationHistoryCache.get(orderID);
							} else {
								loadOrchestrationPlanHistory(orderID);
							}
						}
						// The filter depends on the orchestration plan and the current stage, and
						// narrows the unfinished items to those ready to run in this iteration.
						readyItemFilter = CompensationItemFilterFactory.getCompensationPlan(orchestrationPlan, planProxy.getCompensationStage());
						compensationPlan.executeIteration(metaData, factory, planProxy.getTargetOrderID(), planProxy.getCompensationID(), 
								planProxy.getCompensationType(), readyItemFilter.execute(compensationItemsHolder.getUnfinishedCompensationItems()), 
								planProxy.getStartedCompensationTask(), incompleteTaskCount, 
								compensationHistSeqID, targetOrder.getOrderState(), lastCompensatorHistSeqID, 
								cascaded, planProxy.getIncompleteCompensateeTasks());
					} catch (OrchestrationExecutionException x) {
						throw new OMSException("Error compensating an order.", x);
					}
				} while (compensationPlan.hasNextIteration());
				if (log.isDebugEnabled()) {
					log.debug("incomplete task count for compensation plan for under under amendment: incompleteCount["
							+ planProxy.getIncompleteTaskCount() + "] order[" +planProxy.getTargetOrderID()
							+ "] and compensation["+planProxy.getCompensationID()+"]");
				}
				
				// Uses the state the target order had when it was read at the start of this
				// method; only AMENDING or WAITING orders get the post-completion step.
				if(targetOrder.getOrderState() == OrderState.Type.AMENDING
						|| targetOrder.getOrderState() == OrderState.Type.WAITING){
					compensationPlan.postCompleteCompensationTask(metaData, compensationHistSeqID, lastCompensatorHistSeqID);
				}
			
				// Cascaded runs leave completion handling to their caller.
				if (!cascaded) {
					checkCompleteCompensation(orderID, compensationPlan, handler,
							helper, eventHelper, targetOrder.getOrderState(), metaData, factory);
				}
				return compensationPlan;
			} finally {
				// Cursors are closed before their proxies. Any failure while closing is only
				// logged, so it does not replace the method's result or its exception.
				try {
					if (planProxy != null) {
						if (planProxy.getOpenTasksInPlanCursor() != null) {
							planProxy.getOpenTasksInPlanCursor().close();
						}
					planProxy.close();
					}
					if (revisedPlanProxy != null) {
						if (revisedPlanProxy.getOpenTasksInPlanCursor() != null) {
							revisedPlanProxy.getOpenTasksInPlanCursor().close();
						}
						revisedPlanProxy.close();
					}
				}
				catch(Exception x) {
					log.warn("Cannot close " + CompensationPlanProxy.class.getName());
				}
		}
	}
	
	private static boolean isOrchestrationOrder(long orderId) throws OrchestrationExecutionException {
		OrchestrationManager orchManager = AppServerOrchestrationPlanManagerFactory.getInstance(orderId);
		// Decided per order id by whether the plan from the order's orchestration manager has an
		// orchestration process.
		return orchManager.getOrchestrationPlan(false).hasOrchestrationProcess();
	}
	
	
	/**
	 * Check may be compensation is complete
	 * @param orderId
	 * @param compensationPlan
	 * @param handler order handler
	 * @param helper
	 * @param eventHelper
	 * @param orderState
	 * @param metaData
	 * @param factory
	 * @throws ProxyException
	 * @throws SQLException
	 * @throws OMSException 
	 */
	private static void checkCompleteCompensation(long orderId,
			CompensationPlan compensationPlan,
			AbstractHandlerEJB handler,
			JMSHelper helper, OrderEventHelper eventHelper,
			OrderState.Type orderState, MetaData metaData, 
			XMLDataFormatFactory factory) throws ProxyException,
			SQLException, OMSException {

		// Nothing happens unless the plan reports compensation complete. The handler must be a
		// ResumeOrderHandlerEJB for AMENDING or WAITING and a CancelOrderHandlerEJB for
		// CANCELLING, or the cast throws. Other states are left alone.
		if (compensationPlan.checkCompleteCompensation()) {
			if(orderState == OrderState.Type.AMENDING || orderState == OrderState.Type.WAITING) {
				completeAmending(orderId, compensationPlan.getCompletedAmendmentID(), (ResumeOrderHandlerEJB) handler, helper, eventHelper, metaData, factory);
			} else if(orderState == OrderState.Type.CANCELLING) { 
				completeCancelling(orderId, (CancelOrderHandlerEJB) handler);
			}
		}

	}
	
	private static List<UnfinishedCompensationItem> getUncompleteCompensationItems(ResultSet openTasksInPlan) throws SQLException {
		// Returns only the unfinished items and drops the amend-do flag of the holder; used by the
		// explainer.
		return AppServerCompensationPlanProvider.getUncompleteCompensationItemsHolder(openTasksInPlan).getUnfinishedCompensationItems();
	}
	
	private static CompensationItemsHolder getUncompleteCompensationItemsHolder(ResultSet openTasksInPlan) throws SQLException {
		return AppServerCompensationPlanProvider.getUncompleteCompensationItemsHolder(openTasksInPlan);
	}

	
	/**
	 * Build compensation plan and poulate it into database
	 * @param metaData
	 * @param significantNodeIDs
	 * @param matchedNodesIndexes
	 * @param matchedRemovedNodesIndexes
	 * @param cartridgeID
	 * @param factory
	 * @param orderID
	 * @return
	 * @throws ProxyException
	 * @throws SQLException
	 */
	private static int buildCompensationPlan(MetaData metaData,
			Collection<Long> significantNodeIDs,
			Collection<Long> matchedNodesIndexes,
			Collection<Long> matchedRemovedNodesIndexes,
			long lastCompensatorHistSeqID,
			long cartridgeID,
			XMLDataFormatFactory factory, ResumeOrderHandlerEJB resumeHandler,
			JMSHelper jmsHelper, OrderEventHelper eventHelper, long orderID, long compensationID, OrderType orderType, OrderSource orderSource, 
			OrchestrationPlan orchestrationPlan, Collection<Long> taskHistIDsToInclude) throws ProxyException, SQLException, OMSException, OrchestrationExecutionException {

		// Evicts the historical cache entry, then builds the initial amendment plan from the
		// significant, matched and removed node sets plus the incomplete tasks to include.
		OrderViewAndData.removeOrderFromHistoricalCache(orderID);
		CompensationPlanProxy proxy = CompensationPlanProxy.Factory.createInitialCompensationPlan(orderID, compensationID,
				significantNodeIDs, matchedNodesIndexes, matchedRemovedNodesIndexes, taskHistIDsToInclude);
		executeCompensationPlanProxy(metaData, proxy, orderID, lastCompensatorHistSeqID, cartridgeID, factory,
				(AbstractHandlerEJB) resumeHandler, jmsHelper, eventHelper, OrderState.Type.AMENDING, TaskExecutionMode.Type.REDO, orderType, orderSource, orchestrationPlan);
		// The count is read from the proxy after executeCompensationPlanProxy has run its
		// iterations.
		return proxy.getIncompleteTaskCount();
	}

	/**
	 * Build compensation plan and populate it into database. This method creates the CompensationPlanProxy
	 * differently based on whether this build is for amendment or normal course compensation.
	 * @param metaData
	 * @param significantNodeIDs
	 * @param orderId
	 * @param lastCompensatorHistSeqID
	 * @param cartridgeID
	 * @param factory
	 * @param resumeHandler
	 * @param jmsHelper
	 * @param eventHelper
	 * @param compensationHistSeqID
	 * @param orderState
	 * @param executionMode
	 * @param cascaded indicates whether or not this is a cascaded compensation
	 * @param refreshFlowLatestHOP
	 * @return
	 * @throws ProxyException
	 * @throws SQLException
	 * @throws OMSException 
	 */
	public static int buildCompensationPlan(
			MetaData metaData,
			Collection<Long> significantNodeIDs,
			long orderId,
			long lastCompensatorHistSeqID,
			long cartridgeID,
			XMLDataFormatFactory factory,
			AbstractHandlerEJB resumeHandler,
			JMSHelper jmsHelper,
			OrderEventHelper eventHelper,
			long compensationHistSeqID,
			OrderState.Type orderState,
			TaskExecutionMode.Type executionMode,
			boolean cascaded,
			boolean refreshFlowLatestHOP,
			OrderType orderType, OrderSource orderSource,
			boolean completedComponent,
			boolean externallyVisibleTask,
			Collection<Long> completedOrderComponentTasks,
			boolean compensationCandidateCompletion
			)
				throws ProxyException, SQLException, OMSException, OrchestrationExecutionException {

		// Stopped in the finally block.
		ExecutionStatsTimer processTimer = STATS.startTimer("buildCompensationPlan");
		
		OrchestrationPlan orchestrationPlan = null;
		
		boolean isOrchestrationOrder = isOrchestrationOrder(orderId);
		
		try {
			
			// If orchestration is enable and either it is completed orchestration component
			// OR externally visible task is as part of cascaded complete flow compensation
			// we need the orchestration plan
			if ((completedComponent || externallyVisibleTask) && isOrchestrationOrder) {
				orchestrationPlan = loadOrchestrationPlanHistory(orderId);
			} else {
				if (!externallyVisibleTask && isOrchestrationOrder) {
					orchestrationPlan = orchestrationHistoryCache.get(orderId);
				}
			}
			// Equivalent to: evict unless mode is UNDO without an externally visible task.
			// Example: REDO evicts; UNDO with externallyVisibleTask true evicts; UNDO with false
			// keeps the redo cache entry.
			if(executionMode != TaskExecutionMode.Type.UNDO || (executionMode == TaskExecutionMode.Type.UNDO && externallyVisibleTask == true)){
				OrderViewAndData.removeOrderFromRedoCache(orderId);
			}
			CompensationPlanProxy proxy; 
			// Proxy choice: cancelling reuses the order's existing plan; flow refresh builds by
			// history id and also computes the started compensation; otherwise builds by history
			// id only.
			if(orderState == OrderState.Type.CANCELLING) {
				proxy = CompensationPlanProxy.Factory.getCompensationPlanProxy(orderId);
			} else if(refreshFlowLatestHOP) {
				proxy = CompensationPlanProxy.Factory.createCompensationPlanByHistIDAndComputeStartedCompProxy
					(orderId, compensationHistSeqID, lastCompensatorHistSeqID, significantNodeIDs, compensationCandidateCompletion);
			} else {
				proxy = CompensationPlanProxy.Factory.createCompensationPlanByHistId(orderId, compensationHistSeqID, lastCompensatorHistSeqID, significantNodeIDs, compensationCandidateCompletion);
			}
			CompensationPlan compensationPlan = executeCompensationPlanProxy(metaData, proxy, orderId, compensationHistSeqID, lastCompensatorHistSeqID, cartridgeID, factory,
					resumeHandler, jmsHelper, eventHelper, orderState, executionMode, cascaded, refreshFlowLatestHOP, orderType, orderSource, orchestrationPlan);
			
			// Output parameter: the caller's collection is replaced only when the plan reports
			// completed component tasks; otherwise it is left untouched.
			if(CollectionUtils.isNotEmpty(compensationPlan.getCompletedOrderComponentTasks())) {
				// we notify the caller about compensated tasks so they can be processed
				completedOrderComponentTasks.clear();
				completedOrderComponentTasks.addAll(compensationPlan.getCompletedOrderComponentTasks());
			}
			return proxy.getIncompleteTaskCount();
		} finally {
			
			// The thread-map entry is removed only for orchestration orders with an externally
			// visible task; other calls leave it for later use in the same thread.
			if (isOrchestrationOrder && externallyVisibleTask) {
				clearOrchestrationCache(orderId);
			}
			processTimer.stop();
		}
		
	}

	public static CompensationPlanExplainer getCompensationPlanExplainer(
			MetaData metaData, long orderID, XMLDataFormatFactory factory)
			throws ProxyException, SQLException, OMSException, OrchestrationExecutionException {
		CompensationPlanProxy proxy = null;

		try {
			// Read-only view of the current plan, built with the order's current state, REDO mode
			// and no flow refresh.
			CachedOrder order = OrderViewAndData.getCachedOrder(metaData, factory, orderID);
			proxy = new GetCompensationPlanProxy(orderID);
			CompensationPlan compensationPlan = CompensationPlanFactory.getCompensationPlan(orderID, order.getCartridgeId(), order.getOrderState(), TaskExecutionMode.Type.REDO, false);
			proxy.execute();
			return compensationPlan.getExplainer(orderID, proxy
					.getCompensationID(), proxy.getCompensationType(),
					getUncompleteCompensationItems(proxy
							.getOpenTasksInPlanCursor()));
		} finally {
			try {
				if (proxy != null) {
					proxy.close();
				}
			} catch (ProxyException x) {
				// A close failure is rethrown unchecked, which replaces any exception already
				// propagating from the try block.
				throw new RuntimeException("Cannot close the proxy "
						+ proxy.getClass().getName()
						+ " in getCompensationPlanExplainer", x);
			}
		}
	}
	

	public static void compareOrders(MetaData metaData, Document orderDoc, CachedOrder amendmentOrder, 
			OrderComparisonVisitor comparisonVisitor, OrderType orderType, OrderSource orderSource) throws OMSException {
		
		// The amendment document is compared against the given order document, which callers take
		// from the last submitted data.
		Document amendmentDoc = amendmentOrder.getOrderDocument();
    	
        OrderTemplates ot = metaData.getOrderTemplates();
        // The root master template for the order's type and source drives the node-by-node walk;
        // the visitor accumulates whatever the caller needs from it.
        OrderTemplateNode rootOrderTemplateNode = ot
				.findMasterOrderTemplateNode(orderType, orderSource, 0,
						MasterOrderTemplateNode.Type.ROOT.getTypeCode());

		OrderComparisonHelper.compareOrders(rootOrderTemplateNode, amendmentDoc, orderDoc, comparisonVisitor);

	}

    private static void clearOrderCacheOfQueuedAmendment(MetaData metaData, long orderID, long amendmentOrderID, XMLDataFormatFactory factory) throws OMSException, SQLException {
    	CachedOrder order = OrderViewAndData.getCachedOrder(metaData, factory, orderID);
		// A queued amendment with a different id is left in place.
		if(order.hasQueuedAmendment() && order.getAmendmentOrderId() == amendmentOrderID){
			OrderViewAndData.clearOrderCacheOfQueuedAmendment(orderID);
		}
	}

	private static int buildCancellationPlan(MetaData metaData,
			long lastCompensatorHistSeqID, long cartridgeID,
			XMLDataFormatFactory factory, CancelOrderHandlerEJB cancelHandler, JMSHelper jmsHelper,
			OrderEventHelper eventHelper, long orderId, OrderType orderType, OrderSource orderSource) throws ProxyException, SQLException, OMSException, OrchestrationExecutionException {
		
		OrderViewAndData.removeOrderFromRedoCache(orderId);
		OrderViewAndData.removeOrderFromHistoricalCache(orderId);
		// Proxy is created before the orchestration check, so it exists even if that check throws.
		BuildCancellationPlanByOrderProxy proxy = CompensationPlanProxy.Factory.createCancellationPlanProxy(orderId);
		
		boolean isOrchestrationOrder = isOrchestrationOrder(orderId);
		try {
			OrchestrationPlan orchestrationPlan = null;
			if(isOrchestrationOrder) {
				orchestrationPlan = loadOrchestrationPlanHistory(orderId);
			}
			// CANCELLING state with UNDO mode makes checkCompleteCompensation finish through
			// completeCancelling.
			executeCompensationPlanProxy(metaData, proxy, orderId, lastCompensatorHistSeqID, cartridgeID, factory,
					(AbstractHandlerEJB) cancelHandler, jmsHelper, eventHelper, OrderState.Type.CANCELLING, TaskExecutionMode.Type.UNDO, orderType, orderSource, orchestrationPlan);
		} finally {
			clearOrchestrationCache(orderId);
		}
		return proxy.getIncompleteTaskCount();
	}
	
	private static boolean isCompleteAmendingOrchestrationWaitingOrder(OrchestrationManager orchestrationManager, CachedOrder baseOrder, MetaData metaData) throws OrchestrationExecutionException, OMSException  {
		// Applies only to WAITING orders whose orchestration plan has no order components; all
		// other orders return false and continue normal completion.
		if(baseOrder.getOrderState() != OrderState.Type.WAITING) {
			return false;
		}
		
		// even if orchestration process exists
		// if there are no order components in the orchestration plan
		// we need to complete such order
		OrchestrationPlan orchestrationPlan = orchestrationManager.getOrchestrationPlan();
		if (!CollectionUtils.isEmpty(orchestrationPlan.getOrderComponents())) {
			return false;
		}
		
		Collection<OrderJeopardyTimerCheckSQLData> orderJeopardyTimerChecksProxyInput = new HashSet<OrderJeopardyTimerCheckSQLData>();
		OrderState.Type orderJeopardyTimerCheckState = OrderState.Type.COMPLETED;
		// Jeopardy timer checks are gathered for a WAITING to COMPLETED transition before the
		// database update.
		OrderTransactionHelper.checkOrderJeopardyTimers(baseOrder, Arrays.asList(orderJeopardyTimerCheckState), orderJeopardyTimerChecksProxyInput, OrderState.Type.WAITING);
		Collection<OrderJeopardyTimerSQLData> orderJeopardyTimers = new HashSet<OrderJeopardyTimerSQLData>();
    	try {
			// State change and follow-up happen only if the database completion succeeds, but the
			// method returns true either way, so completeAmending stops without resuming.
			if(CompleteOrderHandlerEJB.completeOrderInDB(baseOrder.getOrderId(), orderJeopardyTimerChecksProxyInput, orderJeopardyTimers, "oms-internal")) {
				OrderViewAndData.setOrderState(metaData, baseOrder.getOrderId(), OrderState.Type.COMPLETED, OrderState.Type.NO_STATE);
				OrderTransactionHelper.orderStateChangeFollowup(baseOrder, "oms-internal", "Empty order completed", baseOrder.getOrderState(), OrderState.Type.COMPLETED, orderJeopardyTimers, orderJeopardyTimerCheckState);
			}
		} catch (SQLException sqlEx) {
			throw new OMSException("Unable to complete empty orchestration order after revision", sqlEx);
		} catch (ProxyException proxyEx) {
			throw new OMSException("Unable to complete empty orchestration order after revision", proxyEx);
		}
		return true;
	}

	private static void completeAmending(long targetOrderID, long amendedOrderID, ResumeOrderHandlerEJB handler,
			JMSHelper helper, OrderEventHelper eventHelper,
			MetaData metaData, XMLDataFormatFactory factory) throws SQLException, OMSException {
		
		// Read before the stage marker is cleared; the completed event, queued-amendment check and
		// ids below use this copy.
		CachedOrder targetOrder = OrderViewAndData.getCachedOrder(metaData, factory, targetOrderID);
		// Remove compensation Stage marker
		OrderViewAndData.clearCompensationStage(targetOrderID);
		
		eventHelper.sendAmendmentCompletedEvent(new java.util.Date(), targetOrderID,
				targetOrder.getOrderTypeNSource().getOrderType(), targetOrder.getOrderTypeNSource().getOrderSource(), 
				targetOrder.getReference(), targetOrder.getPriority(), targetOrder.getAmendmentUsername(), amendedOrderID);
		OrderViewAndData.removeOrderFromRedoCache(targetOrderID);
		OrderViewAndData.removeOrderFromHistoricalCache(targetOrderID);

		// Without a queued amendment, ready order components are started. An empty waiting
		// orchestration order is completed instead, other waiting orders stop there, and any other
		// order is resumed through the handler.
		if(!targetOrder.hasQueuedAmendment()){
			// start the order components that are ready
			try {
				OrchestrationManager orchestrationManager = AppServerOrchestrationPlanManagerFactory.getInstance(targetOrderID);
				if(isCompleteAmendingOrchestrationWaitingOrder(orchestrationManager, targetOrder, metaData)) {
					return;
				}
				orchestrationManager.startReadyOrderComponents();
				// a waiting order is not resumed
				if(targetOrder.getOrderState() == OrderState.Type.WAITING) {
					return;
				}
			} catch (OrchestrationExecutionException x) {
				throw new OMSException("Failed to complete compensation.", x);
			}
			
			
			ResumeOrderRequest request = new ResumeOrderRequest(Request.INTERNAL_CLIENT, "oms-internal");
			request.setOrderID(targetOrderID);
			request.setReason("Compensation of order[" +targetOrderID+
						"] from amendmentId[" + targetOrder.getAmendmentOrderId() + "] is complete and there are no queued amendments." + 
						" Order can now resume to " + OrderState.Type.IN_PROGRESS.valueAsString() +
						" state.");

			handler.processRequest(request);
		}else{
			if (log.isInfoEnabled()) {
				log.info("found queued amendment for orderID[" +targetOrderID+ "] amendmentID[" + targetOrder.getAmendmentOrderId() + "] amendmentHistID[" + targetOrder.getAmendmentHistId() + "]");
			}
			// a waiting order compensates the queued amendment right away
			if(targetOrder.getOrderState() == OrderState.Type.WAITING){
				UpdateOrderHandlerEJB updateHandler = new UpdateOrderHandlerEJB();
				try {
					// Uses metadata from MetaDataManager and a new update handler rather than
					// values passed into this method.
					AmendHelper.compensateOrder(MetaDataManager.getMetaData(), targetOrderID, targetOrder.getAmendmentOrderId(), targetOrder.getAmendmentHistId(), 
							targetOrder.getCompensationId(), factory, "oms-internal", updateHandler, handler, helper, eventHelper);
				} catch (JaxenException x) {
					log.error(x.getMessage(), x);
					throw new OMSException("Error processing queued amendment for order [" + targetOrderID + "]", x);
				} catch (OrchestrationExecutionException x) {
					log.error(x.getMessage(), x);
					throw new OMSException("Error processing queued amendment for order [" + targetOrderID + "]", x);
				} catch(ProxyException x) {
					log.error(x.getMessage(), x);
					throw new OMSException("Error processing queued amendment for order [" + targetOrderID + "]", x);
				}
			}
			// Hands the queued amendment to JMS with priority 5, the same as for superseded
			// amendments.
			AmendHelper.sendOrderStartCompensationEvent(helper,
					"oms-internal", targetOrderID,
					targetOrder.getAmendmentOrderId(),
					targetOrder.getAmendmentHistId(), targetOrder
					.getCompensationId(), targetOrder
					.getCompensationType(), (short) 5);

		}

	}

	private static void completeCancelling(long orderId, CancelOrderHandlerEJB handler) throws OMSException {
		
		CancelOrderRequest request = new CancelOrderRequest(Request.INTERNAL_CLIENT, "oms-internal");
		request.setOrderID(orderId);
		request.setReason("change order's state to Cancelled [" +orderId+ "].");
		// Marks the request as a final cancel, moving the order to its cancelled state through the
		// cancel handler.
		request.setCancelled(true);
		
		handler.processRequest(request);
		// Same dirty-cache eviction as startCancellingOrder, applied after the cancel request has
		// been processed.
		if(CompleteOrderHandlerEJB.isCacheDirty(orderId)){
			OrderViewAndData.removeOrderFromCache(orderId);
			OrderViewAndData.removeOrderFromRedoCache(orderId);
			OrderViewAndData.removeOrderFromHistoricalCache(orderId);
			CompleteOrderHandlerEJB.clearDirtyCacheThreadLocal(orderId);
		}
	}
	

	
	private static OrderEventHelper getOrderEventHelper() {
		// Shared instance; used only for the abandoned-amendment event, while other events go
		// through the helper passed in by the caller.
		return OrderEventHelper.instance();
	}

	private static boolean isOrchestrationCacheSet(long orderId) {
		// A null entry means nothing is cached for this order in the current thread.
		return orchestrationHistoryCache.get(orderId) != null;
	}

	private static void clearOrchestrationCache(long orderId) {
		orchestrationHistoryCache.remove(orderId);
	}
	
	/**
	 * Always reloads from history and overwrites any cached entry for the order in this thread.
	 */
	private static OrchestrationPlan loadOrchestrationPlanHistory(long orderId) throws OrchestrationExecutionException {
		if(log.isDebugEnabled()) {
			log.debug("Loading the orchestration plan history:" + orderId);
		}
		LoadOrchestrationPlanHistoryProxy proxy = new LoadOrchestrationPlanHistoryProxy(orderId);
		OrchestrationPlan orchestrationPlan = proxy.loadOrchestrationPlan();
		orchestrationHistoryCache.put(orderId, orchestrationPlan);
		
		return orchestrationPlan;
	}
	

	/**
	 * Called only when an AMENDING order has no stage yet: REVERSE for orchestration orders,
	 * SINGLE otherwise.
	 */
	private static CompensationStage.Type getCompensationStage(long orderId) throws OrchestrationExecutionException {
		
		if(isOrchestrationOrder(orderId)) {
			return CompensationStage.Type.REVERSE;
		} 
		return CompensationStage.Type.SINGLE;
		
	}
}
