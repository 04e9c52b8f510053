/*
 * Reads and writes the header fields of one order, kept as key/value data on a JBoss TreeCache
 * node. Callers first get the node by order id or Fqn; the MetaData overload loads the order on a
 * cache miss. They then pass the node to typed getters and setters. Strict getters throw
 * OrderDataInvalidException when a key is absent, while the others return null.
 * createOrderCacheNode writes the whole header in one put when no node exists, and the
 * queued-amendment setters later overwrite parts of it.
 */
package com.brivanex.oms.handler.order.cache.jboss;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.OrderDataInvalidException;
import com.brivanex.oms.handler.OrderUpdateFailedException;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.response.OrderStateTransaction;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.communications.ordermanagement.model.order.CompensationType;
import oracle.communications.ordermanagement.order.cache.compensation.CompensationContext;
import oracle.communications.ordermanagement.order.cache.compensation.CompensationStage;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.GDuration;
import org.jboss.cache.CacheException;
import org.jboss.cache.Fqn;
import org.jboss.cache.Node;
import org.jboss.cache.TreeCache;

/**
 * Holds order header entries for the given order.
 * 
 * Note: this is no-instantiatable helper class working with highest level cache primitives.
 */
public final class OrderHeaderFacade {

	private static Log log = LogFactory.getLog(OrderHeaderFacade.class);
	
	/**
	 * These keys are package-visible so other classes in this package can use the same names; the
	 * keys further down are private to this class.
	 */
	static final String REFERENCE_HEADER_PARAM = "Reference";
	static final String NUM_REMARKS_HEADER_PARAM = "NumberOfRemarks";
	static final String PRIORITY_HEADER_PARAM = "Priority";
	static final String CURRENT_ORDER_STATE_HEADER_PARAM = "CurrentOrderState";
	static final String TARGET_ORDER_STATE_HEADER_PARAM = "TargetOrderState";
	static final String QUEUED_AMENDMENT_ORDER_ID_PARAM = "QueuedAmendmentOrderID";
	static final String QUEUED_AMENDMENT_HIST_ID_PARAM = "QueuedAmendmentHistID";
	static final String QUEUED_AMENDMENT_COMPENSATION_ID_PARAM = "QueuedAmendmentCompensationID";
	static final String QUEUED_AMENDMENT_COMPENSATION_TYPE_PARAM = "QueuedAmendmentCompensationType";
	static final String QUEUED_AMENDMENT_AUTHOR_PARAM = "QueuedAmendmentUsername";
	private static final String CREATION_DATE = "CreationDate";
	private static final String START_DATE = "StartDate";
	private static final String EXPECTED_ORDER_COMPLETION_DATE = "ExpectedOrderCompletionDate";
	private static final String EXPECTED_START_DATE = "ExpectedStartDate";
	private static final String REQUESTED_DELIVERY_DATE = "RequestedDeliveryDate";
	private static final String EXPECTED_DURATION = "ExpectedDuration";
	private static final String COMPENSATION_STAGE = "CompensationStage";
	private static final String COMPENSATION_ID = "CompensationID";
	private static final String PROCESS_STATUS = "ProcessStatus";
	private static final String ORDER_STATE_HISTORY = "OrderStateHistory";
	private static final String DOMAIN_ID = "DomainID";

	/**
	 * All members are static, so the class is never instantiated.
	 */
	private OrderHeaderFacade() {
	}

	/**
	 * A CacheException is logged and rethrown as OMSException carrying the same message. Callers
	 * in this class treat a null result as the order not being cached.
	 */
	public static Node getOrderNode(long orderId) throws OMSException {
		try {
			return getOrderNode(JBossOrderCacheManager.createOrderFqn(orderId));
		} catch (CacheException x) {
			if (log.isErrorEnabled()) {
				log.error("Error retrieving order from cache orderId[" + orderId + "]", x);
			}
			throw new OMSException("Error retrieving order from cache orderId[" + orderId + "]", x);
		}
	}

	/**
	 * Delegates the lookup to JBossOrderCacheManager, passing the shared cache and the Reference
	 * header key.
	 */
	public static Node getOrderNode(Fqn orderFqn) throws CacheException {
		return JBossOrderCacheManager.getOrderNode(orderFqn, JBossOrderCacheManager.getCache(), REFERENCE_HEADER_PARAM);
	}

	/**
	 * On a miss, loads the order into the cache using metaData and then looks it up again.
	 * SQLException from the load propagates to the caller.
	 */
	public static Node getOrderNode(MetaData metaData, long orderId) throws OMSException, SQLException {
		Node orderNode = getOrderNode(orderId);
		if (orderNode == null) {
			JBossOrderCacheManager.loadOrderInCache(metaData, orderId);
			orderNode = JBossOrderCacheManager.getOrderNode(orderId);
		}
		return orderNode;
	}

	/**
	 * Strict getter: a missing key raises OrderDataInvalidException instead of returning a
	 * default.
	 */
	public static long getNumberOfRemarks(Node orderNode) throws OrderDataInvalidException {
		// Expects a Long under this key, as createOrderCacheNode and incrementOrderHeader store
		// it; any other type fails the cast.
		return (Long) getNodeParamStrict(orderNode, NUM_REMARKS_HEADER_PARAM);
	}

	public static short getPriority(Node orderNode) throws OrderDataInvalidException {
		// Expects a Short, matching what createOrderCacheNode and setPriority store.
		return (Short) getNodeParamStrict(orderNode, PRIORITY_HEADER_PARAM);
	}

	public static OrderState.Type getOrderState(Node orderNode) throws OrderDataInvalidException {
		return (OrderState.Type) getNodeParamStrict(orderNode, CURRENT_ORDER_STATE_HEADER_PARAM);
	}

	public static OrderState.Type getOrderTargetState(Node orderNode) throws OrderDataInvalidException {
		return (OrderState.Type) getNodeParamStrict(orderNode, TARGET_ORDER_STATE_HEADER_PARAM);
	}

	public static long getQueuedAmendmentOrderID(Node orderNode) throws OrderDataInvalidException {
		return (Long) getNodeParamStrict(orderNode, QUEUED_AMENDMENT_ORDER_ID_PARAM);
	}

	public static long getQueuedAmendmentHistID(Node orderNode) throws OrderDataInvalidException {
		return (Long) getNodeParamStrict(orderNode, QUEUED_AMENDMENT_HIST_ID_PARAM);
	}

	public static long getQueuedAmendmentCompensationID(Node orderNode) throws OrderDataInvalidException {
		return (Long) getNodeParamStrict(orderNode, QUEUED_AMENDMENT_COMPENSATION_ID_PARAM);
	}

	/**
	 * Lenient: returns null when the key is absent, which is also the value written when no
	 * amendment is queued.
	 */
	public static CompensationType.Type getQueuedAmendmentCompensationType(Node orderNode) {
		return (CompensationType.Type) orderNode.get(QUEUED_AMENDMENT_COMPENSATION_TYPE_PARAM);
	}

	/**
	 * Returns "" after clearOrderCacheOfQueuedAmendment, or when the node was created without a
	 * compensation context.
	 */
	public static String getQueuedAmendmentUsername(Node orderNode) {
		return (String) orderNode.get(QUEUED_AMENDMENT_AUTHOR_PARAM);
	}

	public static String getReference(Node orderNode) throws OrderDataInvalidException {
		return (String) getNodeParamStrict(orderNode, REFERENCE_HEADER_PARAM);
	}
	
	/**
	 * The value is stored by autoboxing the long in createOrderCacheNode; the shorter overload of
	 * that method stores -1.
	 */
	public static long getDomainId(Node orderNode) throws OrderDataInvalidException {
		return ((Long)getNodeParamStrict(orderNode, DOMAIN_ID)).longValue();
	}

	/**
	 * A null reference leaves the cached value unchanged. Creation instead substitutes a single
	 * space for null.
	 */
	public static void setReference(Node orderNode, String reference) throws OrderUpdateFailedException {
		if (reference != null) {
			JBossOrderCacheManager.setNodeProperty(orderNode, REFERENCE_HEADER_PARAM, reference);
		}
	}

	/**
	 * Sets priority.
	 * 
	 * @param orderNode
	 * @param priority Order priority or <code>null</code> if value is not set.
	 * @throws OrderUpdateFailedException
	 */
	public static void setPriority(Node orderNode, Short priority) throws OrderUpdateFailedException {
		if (priority != null) {
			JBossOrderCacheManager.setNodeProperty(orderNode, PRIORITY_HEADER_PARAM, priority);
		}
	}

	/**
	 * Adds newRemarkCount to the stored count rather than replacing it. For example, a stored 3
	 * plus 2 gives 5. Zero or negative counts are ignored.
	 */
	public static void incrementRemarkCount(Node orderNode, long newRemarkCount) throws OrderUpdateFailedException {
		if (newRemarkCount > 0L) {
			incrementOrderHeader(orderNode, NUM_REMARKS_HEADER_PARAM, newRemarkCount);
		}
	}

	/**
	 * Loads the order on a miss, overwrites both states, and records a history entry when the
	 * current state actually changes.
	 */
	public static void setOrderState(MetaData metadata, long orderId, OrderState.Type orderState, OrderState.Type orderTargetState) throws OrderUpdateFailedException, OMSException, SQLException {
		if (log.isDebugEnabled()) {
			log.debug("Setting state for the order[" + Long.toString(orderId) + "] Order State[" + orderState + "] orderTargetState[" + orderTargetState + "]");
		}
		Node orderNode = getOrderNode(metadata, orderId);
		// The old state has to be read before it is overwritten, so that the change can be
		// detected below. A node with no current state throws OrderDataInvalidException here,
		// before anything is written.
		OrderState.Type curOrderState = getOrderState(orderNode);
		JBossOrderCacheManager.setNodeProperty(orderNode, CURRENT_ORDER_STATE_HEADER_PARAM, orderState);
		JBossOrderCacheManager.setNodeProperty(orderNode, TARGET_ORDER_STATE_HEADER_PARAM, orderTargetState);
		// A change that touches only the target state adds no history entry.
		if (curOrderState != orderState) {
			// The history list is taken from the node data, appended in place and then stored
			// again under the same key through setNodeProperty.
			List<OrderStateTransaction> orderStateHistory = (List<OrderStateTransaction>) orderNode.getData().get(ORDER_STATE_HISTORY);
			OrderStateTransaction transaction = new OrderStateTransaction();
			// Only the new state's string form is set on the transaction.
			transaction.setOrderState(orderState.valueAsString());
			orderStateHistory.add(transaction);
			JBossOrderCacheManager.setNodeProperty(orderNode, ORDER_STATE_HISTORY, orderStateHistory);
		}
	}
	
	/**
	 * Like setOrderState, this loads the order into the cache if it is not already there.
	 */
	public static void setProcessStatus(MetaData metadata, long orderId, String processStatus) throws OrderUpdateFailedException, OMSException, SQLException {
		Node orderNode = getOrderNode(metadata, orderId);
		JBossOrderCacheManager.setNodeProperty(orderNode, PROCESS_STATUS, processStatus);
	}

	public static void setRequestedDeliveryDate(Node orderNode, Date requestedDeliveryDate) throws OrderUpdateFailedException, OMSException {
		JBossOrderCacheManager.setNodeProperty(orderNode, REQUESTED_DELIVERY_DATE, requestedDeliveryDate);
	}

	/**
	 * Date getters return null when the field was never set; they do not go through the strict
	 * check.
	 */
	public static Date getExpectedStartDate(Node orderNode) {
		return (Date)orderNode.getData().get(OrderHeaderFacade.EXPECTED_START_DATE);
	}

	public static void setExpectedStartDate(Node orderNode, Date expectedStartDate) throws OrderUpdateFailedException, OMSException {
		JBossOrderCacheManager.setNodeProperty(orderNode, EXPECTED_START_DATE, expectedStartDate);
	}

	public static Date getRequestedDeliveryDate(Node orderNode) {
		return (Date)orderNode.getData().get(REQUESTED_DELIVERY_DATE);
	}

	public static void setCreationDate(Node orderNode, Date value) throws OrderUpdateFailedException, OMSException {
		JBossOrderCacheManager.setNodeProperty(orderNode, CREATION_DATE, value);
	}

	/**
	 * Despite the declared exception, a missing creation date returns null.
	 */
	public static Date getCreationDate(Node orderNode) throws OrderDataInvalidException {
		return (Date)orderNode.getData().get(CREATION_DATE);
	}

	public static void setStartDate(Node orderNode, Date value) throws OrderUpdateFailedException, OMSException {
		JBossOrderCacheManager.setNodeProperty(orderNode, START_DATE, value);
	}

	public static Date getStartDate(Node orderNode) throws OrderDataInvalidException {
		return (Date)orderNode.getData().get(START_DATE);
	}

	public static void setExpectedOrderCompletionDate(Node orderNode, Date expectedOrderCompletionDate) throws OrderUpdateFailedException, OMSException {
		JBossOrderCacheManager.setNodeProperty(orderNode, EXPECTED_ORDER_COMPLETION_DATE, expectedOrderCompletionDate);
	}

	public static Date getExpectedOrderCompletionDate(Node orderNode) throws OrderDataInvalidException {
		return (Date)orderNode.getData().get(EXPECTED_ORDER_COMPLETION_DATE);
	}

	/**
	 * Only updates an order that is already cached; unlike setOrderState, it never loads the
	 * order.
	 */
	public static void updateOrderCacheWithQueuedAmendment(long orderId, long amendmentOrderId, long amendmentHistId, long compensationId, CompensationType.Type compensationType, String amendmentAuthor) throws OMSException {

		Node orderNode = getOrderNode(orderId);
		// An uncached order is skipped silently.
		if (orderNode == null) {
			return;
		}

		if (log.isDebugEnabled()) {
			log.debug("Setting queued amendment for order[" + orderId + "] Amendment Order ID[" + amendmentOrderId + "] amendment user[" + amendmentAuthor + "]");
		}

		JBossOrderCacheManager.setNodeProperty(orderNode, QUEUED_AMENDMENT_ORDER_ID_PARAM, (new Long(amendmentOrderId)));
		JBossOrderCacheManager.setNodeProperty(orderNode, QUEUED_AMENDMENT_HIST_ID_PARAM, (new Long(amendmentHistId)));
		JBossOrderCacheManager.setNodeProperty(orderNode, QUEUED_AMENDMENT_COMPENSATION_ID_PARAM, (new Long(compensationId)));
		JBossOrderCacheManager.setNodeProperty(orderNode, QUEUED_AMENDMENT_COMPENSATION_TYPE_PARAM, compensationType);
		JBossOrderCacheManager.setNodeProperty(orderNode, QUEUED_AMENDMENT_AUTHOR_PARAM, amendmentAuthor);
	}

	public static void clearOrderCacheOfQueuedAmendment(long orderId) throws OMSException {

		Node orderNode = getOrderNode(orderId);
		if (orderNode == null) {
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug("Clearing queued amendment for order[" + orderId + "]");
		}

		// These -1, null and "" values are the same "no queued amendment" defaults that
		// createOrderCacheNode writes without a compensation context. Because -1 is not null, the
		// strict ID getters still succeed afterwards.
		JBossOrderCacheManager.setNodeProperty(orderNode, QUEUED_AMENDMENT_ORDER_ID_PARAM, (new Long(-1L)));
		JBossOrderCacheManager.setNodeProperty(orderNode, QUEUED_AMENDMENT_HIST_ID_PARAM, (new Long(-1L)));
		JBossOrderCacheManager.setNodeProperty(orderNode, QUEUED_AMENDMENT_COMPENSATION_ID_PARAM, (new Long(-1L)));
		JBossOrderCacheManager.setNodeProperty(orderNode, QUEUED_AMENDMENT_COMPENSATION_TYPE_PARAM, null);
		JBossOrderCacheManager.setNodeProperty(orderNode, QUEUED_AMENDMENT_AUTHOR_PARAM, "");

	}

	/**
	 * If a node already exists at orderFqn it is returned as is, and every other argument is
	 * ignored.
	 */
	public static Node createOrderCacheNode(Fqn orderFqn, String reference, long remarkCount, short priority, Date expectedOrderDeliveryDate, OrderState.Type orderState,
			OrderState.Type orderTargetState, Date creationDate, Date requestedDeliveryDate, Date expectedStartDate, GDuration expectedDuration, Date startDate, String processStatus, CompensationContext compensationCtx, List<OrderStateTransaction> orderStateHistory, long domainId) throws CacheException {
		Node orderNode = getOrderNode(orderFqn);
		if (orderNode == null) {

			final TreeCache cache = JBossOrderCacheManager.getCache();
			if (log.isDebugEnabled()) {
				log.debug("Loading order header " + orderFqn.toString() + " into cache.");
			}
			// All header fields are collected first and written with a single cache.put, then the
			// node is read back from the cache to return it.
			Map<String, Object> headerFields = new HashMap<String, Object>();

			// A null reference is stored as a single space, so the strict getReference does not
			// fail on a new node.
			headerFields.put(REFERENCE_HEADER_PARAM, StringUtils.defaultString(reference, " "));
			headerFields.put(NUM_REMARKS_HEADER_PARAM, new Long(remarkCount));
			headerFields.put(PRIORITY_HEADER_PARAM, new Short(priority));
			headerFields.put(CURRENT_ORDER_STATE_HEADER_PARAM, orderState);
			headerFields.put(TARGET_ORDER_STATE_HEADER_PARAM, orderTargetState);
			// With a context, the queued-amendment fields, the compensation stage and the
			// compensation ID come from it; otherwise they get the -1, null and "" defaults below.
			if (compensationCtx != null) {
				headerFields.put(QUEUED_AMENDMENT_ORDER_ID_PARAM, new Long(compensationCtx.getQueuedAmendmenOrderId()));
				headerFields.put(QUEUED_AMENDMENT_HIST_ID_PARAM, new Long(compensationCtx.getQueuedAmendmenHistId()));
				headerFields.put(QUEUED_AMENDMENT_COMPENSATION_ID_PARAM, new Long(compensationCtx.getQueuedCompensationId()));
				headerFields.put(QUEUED_AMENDMENT_COMPENSATION_TYPE_PARAM, compensationCtx.getQueuedCompensationType());
				headerFields.put(QUEUED_AMENDMENT_AUTHOR_PARAM, compensationCtx.getQueuedAmendmenAuthor());
				headerFields.put(COMPENSATION_STAGE, compensationCtx.getCompensationStage());
				headerFields.put(COMPENSATION_ID, new Long(compensationCtx.getCompensationId()));
			} else {
				headerFields.put(QUEUED_AMENDMENT_ORDER_ID_PARAM, new Long(-1L));
				headerFields.put(QUEUED_AMENDMENT_HIST_ID_PARAM, new Long(-1L));
				headerFields.put(QUEUED_AMENDMENT_COMPENSATION_ID_PARAM, new Long(-1L));
				headerFields.put(QUEUED_AMENDMENT_COMPENSATION_TYPE_PARAM, null);
				headerFields.put(QUEUED_AMENDMENT_AUTHOR_PARAM, "");
				headerFields.put(COMPENSATION_STAGE, null);
				headerFields.put(COMPENSATION_ID, new Long(-1L));
			}
			headerFields.put(CREATION_DATE, creationDate);
			headerFields.put(START_DATE, startDate);
			headerFields.put(EXPECTED_ORDER_COMPLETION_DATE, expectedOrderDeliveryDate);
			headerFields.put(REQUESTED_DELIVERY_DATE, requestedDeliveryDate);
			headerFields.put(EXPECTED_START_DATE, expectedStartDate);
			headerFields.put(EXPECTED_DURATION, expectedDuration);
			headerFields.put(PROCESS_STATUS, processStatus);
			headerFields.put(ORDER_STATE_HISTORY, orderStateHistory);
			// Autoboxed to Long, which is what getDomainId expects.
			headerFields.put(DOMAIN_ID, domainId);

			cache.put(orderFqn, headerFields);
			orderNode = cache.get(orderFqn);

		}
		return orderNode;
	}

	/**
	 * Same as the full overload, with the domain ID defaulted to -1.
	 */
	public static Node createOrderCacheNode(Fqn orderFqn, String reference, long remarkCount, short priority, Date expectedOrderDeliveryDate, OrderState.Type orderState,
			OrderState.Type orderTargetState, Date creationDate, Date requestedDeliveryDate, Date expectedStartDate, GDuration expectedDuration, Date startDate, String processStatus, CompensationContext compensationCtx, List<OrderStateTransaction> orderStateHistory) throws CacheException {
		return createOrderCacheNode(orderFqn,reference,remarkCount,priority,expectedOrderDeliveryDate,orderState,orderTargetState,creationDate,requestedDeliveryDate,expectedStartDate,expectedDuration,startDate,processStatus,compensationCtx,orderStateHistory,-1L);
	}

	// Helpers ---------------------------------------------------------------------------------------------------------
	private static void incrementOrderHeader(Node orderNode, String headerFieldName, long newValue) throws OrderUpdateFailedException {

		// Writes straight to the node with put rather than through setNodeProperty. Any failure,
		// including a non-Long stored value, is wrapped in OrderUpdateFailedException.
		try {

			Long cachedValue = (Long)orderNode.get(headerFieldName);

			// A missing value counts as 0. For example, an absent count with newValue 4 stores 4.
			if (cachedValue != null) {
				newValue += cachedValue;
			}

			orderNode.put(headerFieldName, new Long(newValue));

		} catch (Exception x) {
			throw new OrderUpdateFailedException("Cache failure", x);
		}
	}

	/**
	 * @throws OrderDataInvalidException If value not found
	 */
	private static Object getNodeParamStrict(Node orderNode, Object key) throws OrderDataInvalidException {
		// Shared by all strict getters. It only rejects null; the caller's cast decides whether
		// the type fits.
		Object value = orderNode.getData().get(key);
		if (value == null) {
			throw new OrderDataInvalidException("Order field [" + key + "] is missing.");
		}
		return value;
	}

	public static void setExpectedDuration(Node orderNode, GDuration val) throws OrderUpdateFailedException, OMSException {
		JBossOrderCacheManager.setNodeProperty(orderNode, EXPECTED_DURATION, val);
	}

	/**
	 * Lenient despite the declared exception: returns null when no duration is set.
	 */
	public static GDuration getExpectedDuration(Node orderNode) throws OrderDataInvalidException {
		return (GDuration)orderNode.getData().get(EXPECTED_DURATION);
	}

	public static String getProcessStatus(Node orderNode) throws OrderDataInvalidException {
		return (String)orderNode.get(PROCESS_STATUS);
	}

	public static CompensationStage.Type getCompensationStage(Node orderNode) {
		return (CompensationStage.Type)orderNode.getData().get(COMPENSATION_STAGE);
	}
	
	/**
	 * Unboxes the stored Long, which is -1 when the node was created without a compensation
	 * context.
	 */
	public static long getCompensationId(Node orderNode) {
		return ((Long)orderNode.getData().get(COMPENSATION_ID)).longValue();
	}

	/**
	 * Skips uncached orders, and writes only when the stage differs by reference from the stored
	 * one.
	 */
	public static void updateCompensationStage(long orderId, CompensationStage.Type compStage) throws OMSException {
		Node orderNode = getOrderNode(orderId);
		if (orderNode == null) {
			return;
		}
		CompensationStage.Type currentCompensationStage = (CompensationStage.Type)orderNode.getData().get(COMPENSATION_STAGE);
		if(currentCompensationStage != compStage) {
			if (log.isDebugEnabled()) {
				log.debug("Update the compensation stage:" + compStage);
			}
			JBossOrderCacheManager.setNodeProperty(orderNode, COMPENSATION_STAGE, compStage);	
		}
	}

	/**
	 * Writes null only when a stage is currently set, so clearing an already-empty stage is a
	 * no-op.
	 */
	public static void clearCompensationStage(long orderId) throws OMSException {
		Node orderNode = getOrderNode(orderId);
		if (orderNode == null) {
			return;
		}
		if(orderNode.get(COMPENSATION_STAGE) != null) {
			if (log.isDebugEnabled()) {
				log.debug("Clear the compensation stage.");
			}
			JBossOrderCacheManager.setNodeProperty(orderNode, COMPENSATION_STAGE, null);
		}
		
	}

	/**
	 * Rebuilds a CompensationContext from the queued-amendment fields and the stage. The three IDs
	 * use strict getters, so missing IDs throw, while the type, username and stage may be null.
	 */
	public static CompensationContext getCompensationConext(Node orderNode) throws OrderDataInvalidException {
		return new CompensationContext(getQueuedAmendmentOrderID(orderNode), getQueuedAmendmentHistID(orderNode), getQueuedAmendmentCompensationID(orderNode),
				getQueuedAmendmentCompensationType(orderNode), getQueuedAmendmentUsername(orderNode), getCompensationStage(orderNode));
	}

	public static List<OrderStateTransaction> getOrderStateHistory(Node orderNode) throws OrderDataInvalidException {
		return (List<OrderStateTransaction>)orderNode.getData().get(ORDER_STATE_HISTORY);
	}

	/**
	 * Like the other update methods, this does nothing when the order is not cached.
	 */
	public static void updateCompensationId(long orderId, long compensationId) throws OMSException {		
		Node orderNode = getOrderNode(orderId);
		if (orderNode == null) {
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug("Update the compensation id:" + compensationId);
		}
		JBossOrderCacheManager.setNodeProperty(orderNode, COMPENSATION_ID, new Long(compensationId));	
	}

}
