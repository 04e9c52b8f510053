/*
 * Works out jeopardy thresholds for an order's jeopardy definitions and drives the scheduler
 * events that fire when those thresholds expire. On a state transition,
 * checkOrderJeopardyWithStateTransition picks the enabled definitions for each target state. It
 * computes each threshold through getThresholdTypeNvalue from order data, a fixed duration or the
 * order's expected duration, and collects the results per notification mnemonic in an
 * OrderJeopardyCheckInput. Recalculated thresholds are persisted through changeJeopardyThreshold,
 * which then reschedules the matching events, while scheduleTimers applies the create, change or
 * delete action carried by each OrderJeopardyTimer. All scheduling goes through the GenericTimer
 * in timerService, taken from the provider at construction and again on refresh.
 */
package oracle.communications.ordermanagement.orderjeopardy;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.oracle.xmlns.communications.ordermanagement.model.AbstractOrderJeopardyThresholdType;
import com.oracle.xmlns.communications.ordermanagement.model.AbstractOrderJeopardyWithOffsetOrPercentThresholdType;
import com.oracle.xmlns.communications.ordermanagement.model.DefaultedOrderExpressionType;
import com.oracle.xmlns.communications.ordermanagement.model.DurationUnitType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderJeopardyExpectedDurationThresholdType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderJeopardyFixedDurationThresholdType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderJeopardyOrderExpressionThresholdType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderJeopardyPolicyType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderStateType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.extendedorder.model.OrderSpecification;
import oracle.communications.ordermanagement.internalevent.InternalEventMessageSender;
import oracle.communications.ordermanagement.internalevent.InternalEventRequestProvider;
import oracle.communications.ordermanagement.orderjeopardy.model.OrderJeopardyDefinition;
import oracle.communications.ordermanagement.orderjeopardy.model.OrderJeopardyDefinitionModelFactory;
import oracle.communications.ordermanagement.orderjeopardy.model.OrderJeopardyPolicyOrderStateUtil;
import oracle.communications.ordermanagement.orderjeopardy.model.OrderJeopardyPolicyThresholdDateUtil;
import oracle.communications.ordermanagement.scheduler.GenericTimer;
import oracle.communications.ordermanagement.scheduler.GenericTimerProvider;
import oracle.communications.ordermanagement.scheduler.SchedulerException;
import oracle.communications.ordermanagement.util.DateUtil;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.GDuration;

public final class OrderJeopardyManager {

	private static final Log LOG = LogFactory.getLog(OrderJeopardyManager.class);

	// 10^9 - 1; marks a threshold whose expected duration is not known yet
	public static final long EXPECTED_DURATION_MAX_VALUE = Math.round(Math.pow(10, 9)) - 1;

	public static final String ORDER_JEOPARDY_TIMER_ID = "OrderJeopardyTimer";

	private final transient OrderJeopardyDefinitionModelFactory modelFactory;
	private final transient OrderJeopardyPersistenceProvider dbProvider;
	private final transient OrderJeopardyOrderDataProvider orderProvider;
	/**
	 * Not final because refresh replaces it; when the provider hands back null, createEvent,
	 * changeEvent and deleteEvent throw OrderJeopardyException instead of scheduling.
	 */
	private transient GenericTimer timerService;
	private final transient GenericTimerProvider timerServiceProvider;
	private final transient InternalEventRequestProvider requestProvider;
	private final transient InternalEventMessageSender messageSender;


	/**
	 * Collaborators are stored as given; the timer is fetched from its provider once here and only
	 * fetched again by refresh.
	 */
	public OrderJeopardyManager(OrderJeopardyDefinitionModelFactory modelFactory, OrderJeopardyPersistenceProvider dbProvider, OrderJeopardyOrderDataProvider orderProvider, GenericTimerProvider timerServiceProvider, InternalEventRequestProvider requestProvider, InternalEventMessageSender messageSender) {
		this.modelFactory = modelFactory;
		this.dbProvider = dbProvider;
		this.orderProvider = orderProvider;
		this.timerServiceProvider = timerServiceProvider;
		this.requestProvider = requestProvider;
		this.messageSender = messageSender;
		this.timerService = timerServiceProvider.getGenericTimer();
	}

	public OrderJeopardyDefinitionModelFactory getOrderJeopardyDefinitionModelFactory() {
		return modelFactory;
	}

	public OrderJeopardyPersistenceProvider getOrderJeopardyPersistenceProvider() {
		return dbProvider;
	}

	public InternalEventRequestProvider getInternalEventRequestProvider() {
		return requestProvider;
	}

	public InternalEventMessageSender getInternalEventMessageSender() {
		return messageSender;
	}

	public OrderJeopardyOrderDataProvider getOrderJeopardyOrderDataProvider() {
		return orderProvider;
	}

	/**
	 * A definition with no from-states (null or empty array) is measured against an absolute date
	 * taken from order data; isDurationBased tests the opposite condition, so exactly one of the
	 * two holds for any definition.
	 */
	public static boolean isDateTimeBased(OrderJeopardyDefinition orderJeopardyDef) {
		OrderStateType.Enum[] fromStates = orderJeopardyDef.getPolicy().getStateConditions().getFromStateArray();
		return ArrayUtils.isEmpty(fromStates);
	}

	private boolean isDurationBased(OrderJeopardyDefinition orderJeopardyDef) {
		OrderStateType.Enum[] fromStates = orderJeopardyDef.getPolicy().getStateConditions().getFromStateArray();
		return ArrayUtils.isNotEmpty(fromStates);
	}

	/**
	 * Returns the threshold kind and value for one definition, or null when there is nothing to
	 * schedule. ignoreDefaultForDateTime skips the configured default when a date-time source
	 * yields no date. onlyForOrderDataBasedThreshold makes duration-based definitions without an
	 * order expression return null. Every failure, including the OrderJeopardyExceptions thrown
	 * inside, leaves through the catch at the end as a new OrderJeopardyException carrying the
	 * same message.
	 */
	private ThresholdTypeNValue getThresholdTypeNvalue(OrderJeopardyDefinition orderJeopardyDef, long orderId, boolean ignoreDefaultForDateTime, boolean onlyForOrderDataBasedThreshold) throws OrderJeopardyException {
		OrderJeopardyTimer.ThresholdType thresholdType = null;
		Long thresholdValue = null;
		AbstractOrderJeopardyThresholdType thresholdDef = orderJeopardyDef.getPolicy().getThreshold();
		try {
			if (isDateTimeBased(orderJeopardyDef)) {
				thresholdType = OrderJeopardyTimer.ThresholdType.DATETIME;
				// The cast assumes the threshold type supports offset and percent; if it does not,
				// the resulting ClassCastException is wrapped by the catch below. Without an
				// offset, null is passed on to the helper.
				GDuration offset = (((AbstractOrderJeopardyWithOffsetOrPercentThresholdType) thresholdDef).isSetOffset()) ? ((AbstractOrderJeopardyWithOffsetOrPercentThresholdType) thresholdDef).getOffset() : null;
				int percent = 100;
				Date thresholdDate = null;
				GDuration duration;
				// Date-time based definitions accept only order-expression thresholds, since a
				// date must be read from the order.
				if (!(thresholdDef instanceof OrderJeopardyOrderExpressionThresholdType)) {
					throw new OrderJeopardyException("Failed to calculate threshold [" + thresholdDef + "] for order jeopardy definition [" + orderJeopardyDef.getNotificationMnemonic() + "] as the datetime is invalid.");
				} else {
					DefaultedOrderExpressionType dataExpr = ((OrderJeopardyOrderExpressionThresholdType) thresholdDef).getExpression();
					// The order data mnemonic path wins over the XPath expression; if neither is
					// set, thresholdDate stays null and the default branch below is taken.
					if (dataExpr.isSetOrderData()) {
						String mnemonicPath = dataExpr.getOrderData();
						thresholdDate = orderProvider.getOrderDataDateTime(orderId, mnemonicPath);
					} else if (dataExpr.isSetOrderDataXPathExpression()) {
						String xPath = dataExpr.getOrderDataXPathExpression();
						thresholdDate = orderProvider.getOrderDataExpressionDateTime(orderId, xPath);
					}
					// Only a date that is now or in the future is used, turned into a duration
					// from its epoch milliseconds. A past or missing date switches the kind to
					// DEFAULT.
					if ((thresholdDate != null) && (thresholdDate.getTime() >= System.currentTimeMillis())) {
						duration = DateUtil.durationFromMillis(thresholdDate.getTime());
					} else {
						thresholdType = OrderJeopardyTimer.ThresholdType.DEFAULT;
						// The default is dropped only when the date is missing and the caller
						// asked for it; a date that exists but has passed still falls back to the
						// expression's default duration.
						if ((thresholdDate == null) && ignoreDefaultForDateTime) {
							duration = null;
						} else {
							duration = ((OrderJeopardyOrderExpressionThresholdType) thresholdDef).getExpression().getDefault();
						}
					}
				}
				// this method call does not calculate duration based on percentage as it already a DateTime
				thresholdValue = OrderJeopardyPolicyThresholdDateUtil.applyOffSetPercentageOnDuration(thresholdType, duration, offset, 100);
			} else if (isDurationBased(orderJeopardyDef)) {
				GDuration duration;
				thresholdType = OrderJeopardyTimer.ThresholdType.DURATION;
				GDuration offset = (((AbstractOrderJeopardyWithOffsetOrPercentThresholdType) thresholdDef).isSetOffset()) ? ((AbstractOrderJeopardyWithOffsetOrPercentThresholdType) thresholdDef).getOffset() : null;
				// An unset percent means 100, the full duration; an unset offset stays null.
				int percent = (((AbstractOrderJeopardyWithOffsetOrPercentThresholdType) thresholdDef).isSetPercent()) ? ((AbstractOrderJeopardyWithOffsetOrPercentThresholdType) thresholdDef).getPercent() : 100;
				if (thresholdDef instanceof OrderJeopardyOrderExpressionThresholdType) {
					// The unit converts the raw number read from order data into a duration.
					DurationUnitType.Enum unit = ((OrderJeopardyOrderExpressionThresholdType) thresholdDef).getExpression().getUnit();
					DefaultedOrderExpressionType dataExpr = ((OrderJeopardyOrderExpressionThresholdType) thresholdDef).getExpression();
					if (dataExpr.isSetOrderData()) {
						String mnemonicPath = dataExpr.getOrderData();
						thresholdValue = orderProvider.getOrderDataDuration(orderId, mnemonicPath);
					} else if (dataExpr.isSetOrderDataXPathExpression()) {
						String xPath = dataExpr.getOrderDataXPathExpression();
						thresholdValue = orderProvider.getOrderDataExpressionDuration(orderId, xPath);
					}
					// A missing, zero or negative order data value falls back to the expression's
					// default. thresholdValue is then overwritten by the helper's result below, so
					// the raw number never escapes.
					if ((thresholdValue != null) && (thresholdValue > 0)) {
						duration = OrderJeopardyPolicyThresholdDateUtil.applyUnitOnOrderDataDuration(null, thresholdValue, unit);
					} else {
						duration = ((OrderJeopardyOrderExpressionThresholdType) thresholdDef).getExpression().getDefault();
					}
				} else if (onlyForOrderDataBasedThreshold) {
					return null;
				} else if (thresholdDef instanceof OrderJeopardyExpectedDurationThresholdType) {
					OrderStateType.Enum[] fromStates = orderJeopardyDef.getPolicy().getStateConditions().getFromStateArray();
					// Expected-duration thresholds need exactly one from-state, either
					// OPEN_RUNNING or OPEN_RUNNING_IN_PROGRESS; two states, even both of these,
					// are rejected.
					final boolean inProgressFrom = ((fromStates != null) && (fromStates.length == 1) && (ArrayUtils.contains(fromStates, OrderStateType.OPEN_RUNNING) || ArrayUtils.contains(fromStates, OrderStateType.OPEN_RUNNING_IN_PROGRESS)));
					if (!inProgressFrom) {
						throw new OrderJeopardyException("Failed to calculate threshold [" + thresholdDef + "] for order jeopardy definition [" + orderJeopardyDef.getNotificationMnemonic() + "] as the expected duration threshold can only be used in conjunction with in-progress=>completed.");
					}
					duration = orderProvider.getOrderExpectedDuration(orderId);
					// Without a known expected duration, the sentinel value is returned with the
					// raw offset in milliseconds and the percent, bypassing the helper so both can
					// be applied later. For example, an offset of PT1H and a percent of 80 give
					// offset 3600000 and percent 80.
					if (duration == null) {
						return new ThresholdTypeNValue(thresholdType, EXPECTED_DURATION_MAX_VALUE, ((offset == null) ? 0 : DateUtil.getDurationMillis(offset)), percent);
					}
				} else if (thresholdDef instanceof OrderJeopardyFixedDurationThresholdType) {
					duration = ((OrderJeopardyFixedDurationThresholdType) thresholdDef).getDuration();
				} else {
					throw new OrderJeopardyException("Failed to calculate threshold [" + thresholdDef + "] for order jeopardy definition [" + orderJeopardyDef.getNotificationMnemonic() + "] as the duration configuration is invalid.");
				}
				thresholdValue = OrderJeopardyPolicyThresholdDateUtil.applyOffSetPercentageOnDuration(thresholdType, duration, offset, percent);
			} else {
				throw new OrderJeopardyException("Failed to calculate threshold [" + thresholdDef + "] for order jeopardy definition [" + orderJeopardyDef.getNotificationMnemonic() + "] as the configuration is invalid.");
			}
			// A null here also covers an order-data date that is missing when defaults are
			// ignored.
			if (thresholdValue == null) {
				// threshold passed or validation error
				if (LOG.isWarnEnabled()) {
					LOG.warn("Ignoring threshold [" + thresholdDef + "] for order jeopardy definition [" + orderJeopardyDef.getNotificationMnemonic() + "] of order [ " + orderId + "], as the resulted threshold is invalid (or passed).");
				}
				return null; // no threshold to be handled
			}
			return new ThresholdTypeNValue(thresholdType, thresholdValue);
		} catch (Exception ox) {
			throw new OrderJeopardyException(ox.getMessage(), ox);
		}
	}

	/**
	 * Returns null when toStates is empty or every definition lookup returns null. Otherwise it
	 * returns a result, which may hold no entries when every definition is disabled, skipped or
	 * yields no threshold.
	 */
	public OrderJeopardyCheckInput checkOrderJeopardyWithStateTransition(long orderId, OrderSpecification orderSpec, Collection<OrderState.Type> toStates, OrderState.Type fromState, boolean onlyForControlDataBasedThreshold) throws OrderJeopardyException {
		OrderJeopardyCheckInput ret = null;
		Boolean isOrchestrationOrder = null;
		try {
			Set<String> evaluatedDefs = new HashSet<String>();
			for (OrderState.Type toState : toStates) {
				// The orchestration lookup runs lazily and at most once per call, and only when
				// CANCELLED is among the target states.
				if (isOrchestrationOrder == null && OrderState.Type.CANCELLED.equals(toState)) {
					isOrchestrationOrder = orderProvider.isOrchestrationOrder(orderId);
				}
				final Set<OrderJeopardyDefinition> ojDefs;
				// For completed, aborted, and cancelled orchestration orders, every definition of
				// the specification is loaded; any other state loads only the definitions tied to
				// that target state.
				if (OrderState.Type.COMPLETED.equals(toState) || OrderState.Type.ABORTED.equals(toState) || (OrderState.Type.CANCELLED.equals(toState) && ((isOrchestrationOrder != null) && (isOrchestrationOrder)))) {
					ojDefs = getOrderJeopardyDefinitionModelFactory().getOrderJeopardyDefs(orderSpec);
				} else {
					ojDefs = getOrderJeopardyDefinitionModelFactory().getOrderJeopardyDefs(orderSpec, toState);
				}
				if (ojDefs != null) {
					if (ret == null) {
						ret = new OrderJeopardyCheckInput();
					}
					for (OrderJeopardyDefinition ojDef : ojDefs) {
						if (!ojDef.isEnabled()) {
							continue;
						}
						ThresholdTypeNValue typeValueOutput = null;
						boolean ignoreDefaultForDateTimeOnCreation = false;
						// Entering NOT_STARTED from NO_STATE (order creation) evaluates a
						// date-time definition with defaults ignored, but only when NOT_STARTED is
						// not one of its to-states. Any other arrival at NOT_STARTED skips
						// date-time definitions. Duration-based ones are skipped at creation when
						// NOT_STARTED is a to-state or is not a from-state.
						if (OrderState.Type.NOT_STARTED.equals(toState)) {
							if (isDateTimeBased(ojDef)) {
								if (OrderState.Type.NO_STATE.equals(fromState) && (!OrderJeopardyPolicyOrderStateUtil.isToState(toState, ojDef))) {
									ignoreDefaultForDateTimeOnCreation = true; // on creation ignore default threshold for dateTime based if DateTime is missing
								} else {
									continue; // no more checks so continue for loop
								}
							} else if ((OrderState.Type.NO_STATE.equals(fromState)) && ((OrderJeopardyPolicyOrderStateUtil.isToState(toState, ojDef)) || (!OrderJeopardyPolicyOrderStateUtil.isFromState(toState, ojDef)))) {
								continue;
							}
						}
						try {
							// Deduplicates by mnemonic across the target states. The mnemonic is
							// recorded only after a call that does not throw, so a definition that
							// failed for one target state is tried again for the next.
							if (evaluatedDefs.contains(ojDef.getNotificationMnemonic())) {
								continue;
							}
							typeValueOutput = getThresholdTypeNvalue(ojDef, orderId, ignoreDefaultForDateTimeOnCreation, onlyForControlDataBasedThreshold);
							evaluatedDefs.add(ojDef.getNotificationMnemonic());
							if (typeValueOutput == null) { // for null value; no threshold to be handled; continue with next
								continue;
							}
						} catch (OrderJeopardyException x) {
							LOG.error(x.getMessage(), x);
							continue;
						}
						ret.addOrderJeopardyDefInfo(ojDef, typeValueOutput);
					}
				}
			}
			return ret;
		} catch (OMSException ox) {
			throw new OrderJeopardyException(ox.getMessage(), ox);
		}
	}

	/**
	 * Serializable result of a threshold calculation. The offset and percent only matter when the
	 * value is the expected-duration sentinel; the two-argument constructor fills in 0 and 100.
	 */
	public static class ThresholdTypeNValue implements Serializable {

		private static final long serialVersionUID = 1l;
		private OrderJeopardyTimer.ThresholdType thresholdType;
		private Long thresholdValue;
		private final long offset;
		private final int percent;

		public ThresholdTypeNValue(OrderJeopardyTimer.ThresholdType type, Long value, long offset, int percent) {
			this.thresholdType = type;
			this.thresholdValue = value;
			this.offset = offset;
			this.percent = percent;
		}

		public ThresholdTypeNValue(OrderJeopardyTimer.ThresholdType type, Long value) {
			this.thresholdType = type;
			this.thresholdValue = value;
			this.offset = 0L;
			this.percent = 100;
		}

		public OrderJeopardyTimer.ThresholdType getThresholdType() {
			return thresholdType;
		}

		void setThresholdType(OrderJeopardyTimer.ThresholdType type) {
			this.thresholdType = type;
		}

		public Long getThresholdValue() {
			return thresholdValue;
		}

		void setThresholdValue(Long value) {
			this.thresholdValue = value;
		}

		public Long getExpectedDurationOffset() {
			return this.offset;
		}

		public Integer getExpectedDurationPercent() {
			return this.percent;
		}

	}

	/**
	 * Inner, non-static class, so an instance needs an enclosing manager; addOrderJeopardyDefInfo
	 * builds one for definitions whose notification ID is Long.MAX_VALUE.
	 */
	public class NotificationDetails {

		private final String description;
		private final long priority;
		private final String status;
		private final String email;
		private final List<Integer> workgroupIds;
		private final List<String> usernames;

		NotificationDetails(String description, long priority, String status, String email, List<Integer> workgroupIds, List<String> usernames) {
			this.description = description;
			this.priority = priority;
			this.status = status;
			this.email = email;
			this.workgroupIds = workgroupIds;
			this.usernames = usernames;
		}

		public String getDescription() {
			return description;
		}

		public long getPriority() {
			return priority;
		}

		public String getStatus() {
			return status;
		}

		public String getEmail() {
			return email;
		}

		public List<Integer> getWorkgroupIds() {
			return workgroupIds;
		}

		public List<String> getUsernames() {
			return usernames;
		}

	}

	/**
	 * Holds one attribute map per notification mnemonic under the key constants below. It is built
	 * only through the manager, since the constructor is package-private and the class is inner.
	 */
	public class OrderJeopardyCheckInput {

		public static final String NOTIFICATION_ID = "notificationId";
		public static final String NOTIFICATION_DETAILS = "notificationDetails";
		public static final String FROM_STATES = "fromStates";
		public static final String EXCLUDED_STATES = "excludedStates";
		public static final String TO_STATES = "toStates";
		public static final String THRESHOLD_TYPE = "thresholdType";
		public static final String THRESHOLD_VALUE = "thresholdValue";
		public static final String EXPECTED_DURATION_OFFSET = "expectedDurationOffset";
		public static final String EXPECTED_DURATION_PERCENT = "expectedDurationPercent";
		private final Map<String, Map<String, Object>> orderJeopardyDefInfo = new HashMap<String, Map<String, Object>>();

		OrderJeopardyCheckInput() {
		}

		/**
		 * The first call for a mnemonic stores its state arrays and notification ID; later calls
		 * for the same mnemonic only overwrite the threshold type and value.
		 */
		public void addOrderJeopardyDefInfo(OrderJeopardyDefinition orderJeopardyDef, ThresholdTypeNValue thresholdTypeNValue) {
			String key = orderJeopardyDef.getNotificationMnemonic();
			Map<String, Object> map = orderJeopardyDefInfo.get(key);
			if (map == null) {
				map = new HashMap<String, Object>();
				orderJeopardyDefInfo.put(key, map);
				OrderJeopardyPolicyType.StateConditions stateConditions = orderJeopardyDef.getPolicy().getStateConditions();
				map.put(FROM_STATES, stateConditions.getFromStateArray());
				map.put(EXCLUDED_STATES, stateConditions.getExcludedStateArray());
				map.put(TO_STATES, stateConditions.getToStateArray());
				long notificationId = orderJeopardyDef.getNotificationID();
				map.put(NOTIFICATION_ID, notificationId);
				// Notification details are built only for the Long.MAX_VALUE notification ID, with
				// the email flag fixed to "N".
				if (notificationId == Long.MAX_VALUE) {
					Set<Integer> workgroupIds = new HashSet<Integer>();
					Set<String> userNames = new HashSet<String>();
					// getNotifyRoles fills both sets, which drop duplicates before being copied
					// into lists.
					orderJeopardyDef.getNotifyRoles(workgroupIds, userNames);
					List<Integer> workgroupIdList = new ArrayList<Integer>(workgroupIds);
					List<String> userNameList = new ArrayList<String>(userNames);
					map.put(NOTIFICATION_DETAILS, new NotificationDetails(
							orderJeopardyDef.getDescription(),
							orderJeopardyDef.getPriority(),
							orderJeopardyDef.getStatus(),
							"N",
							workgroupIdList,
							userNameList));
				}
			}
			map.put(THRESHOLD_TYPE, thresholdTypeNValue.getThresholdType());
			Long thresholdValue = thresholdTypeNValue.getThresholdValue();
			map.put(THRESHOLD_VALUE, thresholdValue);
			// The null check must come first because comparing against the long sentinel unboxes
			// thresholdValue; offset and percent are stored only for the sentinel value.
			if ((thresholdValue != null) && (thresholdValue == EXPECTED_DURATION_MAX_VALUE)) {
				map.put(EXPECTED_DURATION_OFFSET, thresholdTypeNValue.getExpectedDurationOffset());
				map.put(EXPECTED_DURATION_PERCENT, thresholdTypeNValue.getExpectedDurationPercent());
			}
		}

		public Map<String, Map<String, Object>> getOrderJeopardyDefInfo() {
			// Only the outer map is a read-only view; the per-mnemonic maps inside it can still be
			// changed.
			return Collections.unmodifiableMap(orderJeopardyDefInfo);
		}

		public void clear() {
			orderJeopardyDefInfo.clear();
		}

	}

	/**
	 * Method updates expected-duration based order jeopardy checks based on the new expected duration for the order graph
	 * 
	 * @param orderId   The order ID.
	 * @param orderSpec   The order specification.
	 * @param newDuration  New expected duration of the order graph
	 * @return Order jeopardy definitions and their thresholds.
	 */
	public OrderJeopardyCheckInput updateExpectedDurationOrderJeopardyChecks(long orderId, OrderSpecification orderSpec, GDuration newDuration) {
		// Returns null when newDuration is null or no definitions exist. Otherwise only enabled
		// expected-duration definitions are recomputed from newDuration. A bad from-state is
		// logged and skipped here rather than thrown as in getThresholdTypeNvalue.
		OrderJeopardyCheckInput ret = null;
		final Set<OrderJeopardyDefinition> ojDefs = getOrderJeopardyDefinitionModelFactory().getOrderJeopardyDefs(orderSpec);
		if ((newDuration != null) && (ojDefs != null)) {
			if (ret == null) {
				ret = new OrderJeopardyManager.OrderJeopardyCheckInput();
			}
			for (OrderJeopardyDefinition ojDef : ojDefs) {
				if (!ojDef.isEnabled()) {
					continue;
				}
				AbstractOrderJeopardyThresholdType thresholdDef = ojDef.getPolicy().getThreshold();
				if (thresholdDef instanceof OrderJeopardyExpectedDurationThresholdType) {
					OrderStateType.Enum[] fromStates = ojDef.getPolicy().getStateConditions().getFromStateArray();
					final boolean inProgressFrom = ((fromStates != null) && (fromStates.length == 1) && (ArrayUtils.contains(fromStates, OrderStateType.OPEN_RUNNING) || ArrayUtils.contains(fromStates, OrderStateType.OPEN_RUNNING_IN_PROGRESS)));
					if (!inProgressFrom) {
						LOG.error("Failed to calculate threshold [" + thresholdDef + "] for order jeopardy definition [" + ojDef.getNotificationMnemonic() + "] as the expected duration threshold can only be used in conjunction with in-progress=>completed.");
						continue;
					}
					GDuration offset = (((AbstractOrderJeopardyWithOffsetOrPercentThresholdType) thresholdDef).isSetOffset()) ? ((AbstractOrderJeopardyWithOffsetOrPercentThresholdType) thresholdDef).getOffset() : null;
					int percent = (((AbstractOrderJeopardyWithOffsetOrPercentThresholdType) thresholdDef).isSetPercent()) ? ((AbstractOrderJeopardyWithOffsetOrPercentThresholdType) thresholdDef).getPercent() : 100;
					// The definition's own offset and percent, with 100 when unset, are applied to
					// the new expected duration, and the result is stored as a DURATION threshold.
					Long thresholdValue = OrderJeopardyPolicyThresholdDateUtil.applyOffSetPercentageOnDuration(OrderJeopardyTimer.ThresholdType.DURATION, newDuration, offset, percent);
					if (thresholdValue == null) {
						continue;
					}
					ThresholdTypeNValue typeValueOutput = new ThresholdTypeNValue(OrderJeopardyTimer.ThresholdType.DURATION, thresholdValue);
					ret.addOrderJeopardyDefInfo(ojDef, typeValueOutput);
				}
			}
		}
		return ret;
	}

	/**
	 * Adds a new scheduler event keyed by event ID and order; the null check guards against a
	 * provider that returned no timer.
	 */
	public void createEvent(String eventId, long orderId, Date expirationDate) throws SchedulerException, OrderJeopardyException {
		if (timerService == null) {
			throw new OrderJeopardyException(
					"Fail to schedule order jeopardy event: eventId[" + eventId + "] orderId[" + orderId + "] expiredAt[" + expirationDate + "]" +
							", due to null scheduler service provider");
		}
		timerService.addEvent(eventId, orderId, expirationDate);
	}

	/**
	 * Reschedules an existing event to the new expiration date, with the same null guard as
	 * createEvent.
	 */
	public void changeEvent(String eventId, long orderId, Date expirationDate) throws SchedulerException, OrderJeopardyException {
		if (timerService == null) {
			throw new OrderJeopardyException(
					"Fail to reschedule order jeopardy event: eventId[" + eventId + "] orderId[" + orderId + "] expiredAt[" + expirationDate + "]" +
							", due to null scheduler service provider");
		}
		timerService.rescheduleEvent(eventId, orderId, expirationDate);
	}

	public void deleteEvent(String eventId, long orderId) throws SchedulerException, OrderJeopardyException {
		if (timerService == null) {
			throw new OrderJeopardyException(
					"Fail to delete order jeopardy event: eventId[" + eventId + "] orderId[" + orderId + "]" +
							", due to null scheduler service provider");
		}
		timerService.deleteEvent(eventId, orderId);
	}

	/**
	 * A null collection is a no-op and dispatched timers are skipped. The event ID is
	 * "notificationId,cartridgeId", for example notification 42 in cartridge 7 gives "42,7", the
	 * same format changeJeopardyThreshold uses, so both address the same scheduler event. Actions
	 * other than CREATE, CHANGE and DELETE are ignored by the switch.
	 */
	public void scheduleTimers(Collection<OrderJeopardyTimer> orderJeopardyTimers) throws SchedulerException, OrderJeopardyException {
		if (orderJeopardyTimers != null) {
			for (OrderJeopardyTimer ojTimer : orderJeopardyTimers) {
				if (ojTimer.isDispatched()) {
					continue;
				}
				String internalMnemonic = ojTimer.getTimerMnemonic();
				OrderJeopardyDefinition jeopardyDefinition = getOrderJeopardyDefinitionModelFactory().getOrderJeopardyDef(ojTimer.getNotificationId(), internalMnemonic);
				String timerEventId = ojTimer.getNotificationId() + "," + jeopardyDefinition.getOrderCartridgeId();

				switch (ojTimer.getAction()) {
					case CREATE:
						createEvent(timerEventId, ojTimer.getOrderId(), ojTimer.getJeopardyDate());
						break;
					case CHANGE:
						changeEvent(timerEventId, ojTimer.getOrderId(), ojTimer.getJeopardyDate());
						break;
					case DELETE:
						deleteEvent(timerEventId, ojTimer.getOrderId());
				}
			}
		}
	}

	/**
	 * The caller supplies the scheduler event ID directly; only the ID and order are passed to
	 * deleteEvent.
	 */
	public void stopOrderJeopardyTimer(long orderId, String jeopardyMnemonic, String timerEventId) throws OrderJeopardyException {
		try {
			deleteEvent(timerEventId, orderId);
		} catch (SchedulerException x) {
			throw new OrderJeopardyException("Exception during stopOrderJeopardyTimer", x);
		}
	}

	/**
	 * Postponing adds a new event through createEvent rather than rescheduling an existing one.
	 */
	public void postponeOrderJeopardyTimer(long orderId, String jeopardyMnemonic, String timerEventId, Date expirationDate) throws OrderJeopardyException {
		try {
			createEvent(timerEventId, orderId, expirationDate);
		} catch (SchedulerException x) {
			throw new OrderJeopardyException("Exception during postponeOrderJeopardyTimer", x);
		}
	}

	/**
	 * Updates the order jeopardy timers with the given thresholds (mnemonic->threshold) and reschedules their events.
	 *
	 * @param orderId     The order ID.
	 * @param thresholds  The thresholds by order jeopardy mnemonic.
	 */
	public void changeJeopardyThreshold(long orderId, Map<String, ThresholdTypeNValue> thresholds) throws OrderJeopardyException {
		// The persistence provider updates the stored timers first and returns the new expiry for
		// each event, and each event is then rescheduled in turn. A SchedulerException stops the
		// loop, so any later events keep their old schedule even though their stored timers were
		// already updated.
		Collection<UpdatedJeopardyTimerEvent> jeopardyEventDates = getOrderJeopardyPersistenceProvider().updateOrderJeopardyTimers(orderId, thresholds);
		for (UpdatedJeopardyTimerEvent event : jeopardyEventDates) {
			try {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Process " + event);
				}
				String internalMnemonic = event.getInternalMnemonic();
				OrderJeopardyDefinition jeopardyDefinition = getOrderJeopardyDefinitionModelFactory().getOrderJeopardyDef(event.getNotificationId(), internalMnemonic);
				String timerEventId = event.getNotificationId() + "," + jeopardyDefinition.getOrderCartridgeId();
				if (LOG.isDebugEnabled()) {
					LOG.debug("Change timer event " + timerEventId);
				}
				changeEvent(timerEventId, orderId, event.getExpireDate());
			} catch (SchedulerException e) {
				throw new OrderJeopardyException("Failed to change order jeopardy threshold for notoficationId: " + event.getNotificationId() + "; orderId: " + orderId + " due to " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Method calculates the thresholds for the given order jeopardy definitions.
	 *
	 * @param orderId      The order ID.
	 * @param definitions  The order jeopardy definitions.
	 * @return  The calculated thresholds by order jeopardy mnemonic.
	 * @throws OrderJeopardyException In case a threshold cannot be calculated.
	 */
	public Map<String, ThresholdTypeNValue> calculateOrderJeopardyExpressionThreshold(long orderId, Set<OrderJeopardyDefinition> definitions) throws OrderJeopardyException {
		// Both flags are off, so defaults apply and every threshold kind is computed; definitions
		// yielding null are left out, and the first failure throws and discards the whole map.
		Map<String, ThresholdTypeNValue> thresholdUpdates = new HashMap<String, ThresholdTypeNValue>();
		for (OrderJeopardyDefinition definition : definitions) {
			ThresholdTypeNValue thresholdTypeNValue = getThresholdTypeNvalue(definition, orderId, false, false);
			if (thresholdTypeNValue != null) {
				thresholdUpdates.put(definition.getNotificationMnemonic(), thresholdTypeNValue);
			}
		}
		return thresholdUpdates;
	}

	/**
	 * Obtains the timer service again from the timer service provider.
	 */
	public void refresh() {
		// Replaces the timer used by later scheduling calls; if the provider returns null, those
		// calls throw again.
		this.timerService = this.timerServiceProvider.getGenericTimer();
	}
}
