/*
 * Decides whether an order-state-policy transaction may run on an order, gathers jeopardy timer
 * checks for state transitions, and completes pending order state transitions. Every
 * checkTransactionAllowed overload looks up the policy through the user's metadata and ends in one
 * core check. That check classifies the request with getTransactionUse: PROHIBITED throws,
 * REQUIRED returns at once, and OPTIONAL goes on to the policy's transaction definition, its
 * XQuery conditions and the user's workgroup permissions. The core check enters the order's
 * cartridge solution context and always exits it in a finally block. The transition methods run
 * proxies, reload the order, then schedule jeopardy timers and send state-change and compensation
 * events.
 */
package com.brivanex.oms.handler.util;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.amendorder.AmendHelper;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.OrderTransactionNotAllowedException;
import com.brivanex.oms.handler.TransactionDisabledException;
import com.brivanex.oms.handler.TransactionNotDefinedException;
import com.brivanex.oms.handler.TransactionPermissionNotGrantedException;
import com.brivanex.oms.handler.TransactionProhibitedInStateException;
import com.brivanex.oms.handler.cluster.ClusterMemberSlotRange;
import com.brivanex.oms.handler.completeorder.CompleteOrderHandlerEJB;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.cache.CachedOrder;
import com.brivanex.oms.handler.order.cache.OrderCacheManager;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;
import com.brivanex.oms.model.order.Order;
import com.brivanex.oms.model.order.OrderSource;
import com.brivanex.oms.model.order.OrderType;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.order.statePolicy.OrderStateCondition;
import com.brivanex.oms.model.order.statePolicy.OrderStatePolicy;
import com.brivanex.oms.model.order.statePolicy.OrderStateTransaction;
import com.brivanex.oms.model.order.statePolicy.OrderStateTransactionPermission;
import com.brivanex.oms.model.order.statePolicy.WorkgroupAssignment;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.model.userinfo.UserInfo;
import com.brivanex.oms.model.workgroup.Workgroup;
import com.brivanex.oms.util.Environment;
import com.brivanex.oms.view.rule.helper.JMSHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.TransformerException;

import oracle.communications.ordermanagement.cluster.BusinessRequestBalancer;
import oracle.communications.ordermanagement.context.SolutionContext;
import oracle.communications.ordermanagement.extendedorder.model.OrderSpecification;
import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.model.notification.orderjeopardy.OrderJeopardyDefinitionModelFactoryImpl;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;
import oracle.communications.ordermanagement.orchestration.execution.impl.AppServerOrchestrationPlanManagerFactory;
import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyException;
import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyManager;
import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyManagerFactory;
import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyTimer;
import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyTimerCheckSQLData;
import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyTimerSQLData;
import oracle.communications.ordermanagement.orderjeopardy.model.OrderJeopardyDefinitionModelFactory;
import oracle.communications.ordermanagement.rule.impl.XQueryExpression;
import oracle.communications.ordermanagement.util.Validate;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.map.MultiValueMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.GDuration;
import org.w3c.dom.Document;

/**
 * Holds only static members and keeps no mutable state of its own, so callers never need an
 * instance.
 */
public class OrderTransactionHelper {

    private final static Log LOG = LogFactory.getLog(OrderTransactionHelper.class);
    
    /**
     * Marks "no task history". checkOrderChangeTransactionAllowed tests the same value, written
     * there as the literal -1, to choose an order-level UPDATE_ORDER check instead of a task
     * check.
     */
    public static final long ORD_HIST_NO_ID = -1;

    /**
     * Passes domain 0L, which goes on to the orchestration-process lookup.
     */
    public static void checkTransactionAllowed(CachedOrder order, TaskExecutionMode.Type executionMode, UserInfo user,
            boolean isClientInternal, boolean isTaskAccepted) throws OrderTransactionNotAllowedException, OMSException {
        checkTransactionAllowed(order, executionMode, user, isClientInternal, isTaskAccepted, 0L);
    }

    /**
     * Converts the task execution mode into a transaction type with getTransTypeForExecMode, so
     * UNDO becomes COMPENSATE_TASK and DO becomes PROCESS_TASK. It then runs the core
     * state/permission check. getTransTypeForExecMode only yields COMPENSATE_TASK or PROCESS_TASK,
     * and checkCompensationAllowed acts only on CANCEL_ORDER and PROCESS_AMENDMENT, so in this
     * path the compensation call returns without doing anything.
     */
    public static void checkTransactionAllowed(CachedOrder order, TaskExecutionMode.Type executionMode, UserInfo user,
            boolean isClientInternal, boolean isTaskAccepted, long domainId) throws OrderTransactionNotAllowedException,
            OMSException {
        OrderStatePolicy policy = user.getMetaData().getOrderStatePolicy(
                order.getOrderTypeNSource().getOrderStatePolicyId());
        OrderStateTransaction.Type transactionType = getTransTypeForExecMode(executionMode);
        checkTransactionAllowed(order.getOrderDocument(), order.getOrderId(), policy, transactionType, order
                .getOrderState(), order.getOrderTargetState(), user, isClientInternal, isTaskAccepted, domainId);
        checkCompensationAllowed(order, transactionType, user);
    }

    public static void checkTransactionAllowed(CachedOrder order, OrderStateTransaction.Type transactionType,
            UserInfo user) throws OrderTransactionNotAllowedException, OMSException {
        checkTransactionAllowed(order, transactionType, user, 0L);
    }

    /**
     * isClientInternal and isTaskAccepted default to false on the way down. The order document is
     * passed along, so the policy conditions are evaluated against it.
     */
    public static void checkTransactionAllowed(CachedOrder order, OrderStateTransaction.Type transactionType,
            UserInfo user, long domainId) throws OrderTransactionNotAllowedException, OMSException {
        OrderStatePolicy policy = user.getMetaData().getOrderStatePolicy(
                order.getOrderTypeNSource().getOrderStatePolicyId());

        checkTransactionAllowed(order.getOrderDocument(), order.getOrderId(), policy, transactionType, order
                .getOrderState(), order.getOrderTargetState(), user, domainId);
        checkCompensationAllowed(order, transactionType, user);
    }

    /**
     * No order document is available here, so null goes down. With a null document,
     * allConditionsSatisfied2 and allConditionsSatisfied both return null, which means the state
     * table, the definition lookup and workgroup membership alone decide. No compensation check
     * runs, because there is no CachedOrder.
     */
    public static void checkTransactionAllowed(OrderStateTransaction.Type transactionType, UserInfo user, long orderId,
            OrderState.Type orderState, OrderState.Type targetState, OrderTypeNSource orderTypeNSource)
            throws OrderTransactionNotAllowedException, OMSException {
        OrderStatePolicy policy = user.getMetaData().getOrderStatePolicy(orderTypeNSource.getOrderStatePolicyId());

        checkTransactionAllowed(null, orderId, policy, transactionType, orderState, targetState, user);
    }

    /**
     * Gathers jeopardy timer checks into the caller's collection after access passes. The
     * collection must be non-null and empty on entry, or checkOrderJeopardyTimers throws.
     */
    public static void checkTransactionAllowed(CachedOrder order, OrderStateTransaction.Type transactionType,
            UserInfo user, Collection<OrderJeopardyTimerCheckSQLData> orderJeopardyTimerChecks)
            throws OrderTransactionNotAllowedException, OMSException {
        OrderStatePolicy policy = user.getMetaData().getOrderStatePolicy(
                order.getOrderTypeNSource().getOrderStatePolicyId());

        checkTransactionAllowed(order.getOrderDocument(), order.getOrderId(), policy, transactionType, order
                .getOrderState(), order.getOrderTargetState(), user);
        checkCompensationAllowed(order, transactionType, user);
        // Runs last, so rows are added only when no earlier check threw. The order's current state
        // is used as the from-state of the transition.
        checkOrderJeopardyTimers(order, transactionType, order.getOrderState(), orderJeopardyTimerChecks);
    }

    /**
     * The caller supplies the orchestration flag, so this overload skips the
     * hasOrchestrationProcess lookup. That is why it declares only
     * OrderTransactionNotAllowedException.
     */
    public static void checkTransactionAllowed(OrderStateTransaction.Type transactionType, UserInfo user, long orderId,
            OrderState.Type orderState, OrderState.Type targetState, OrderTypeNSource orderTypeNSource,
            boolean isOrchestrationOrder) throws OrderTransactionNotAllowedException {
        final OrderStatePolicy policy = user.getMetaData().getOrderStatePolicy(
                orderTypeNSource.getOrderStatePolicyId());

        // The boolean isOrchestrationOrder comes before user in the argument list. This selects
        // the reordering overload rather than the domain-id one.
        checkTransactionAllowed(null, orderId, policy, transactionType, orderState, targetState, isOrchestrationOrder,
                user, false, false);
    }

    /**
     * Marks the caller as internal or not, which getTransactionUse uses to turn some transactions
     * REQUIRED, for example SUSPEND_ORDER on an IN_PROGRESS order. isTaskAccepted is fixed to
     * false.
     */
    public static void checkTransactionAllowed(CachedOrder order, OrderStateTransaction.Type transactionType,
            UserInfo user, boolean isClientInternal) throws OrderTransactionNotAllowedException, OMSException {
        OrderStatePolicy policy = user.getMetaData().getOrderStatePolicy(
                order.getOrderTypeNSource().getOrderStatePolicyId());

        checkTransactionAllowed(order.getOrderDocument(), order.getOrderId(), policy, transactionType, order
                .getOrderState(), order.getOrderTargetState(), user, isClientInternal, false);
        checkCompensationAllowed(order, transactionType, user);
    }

    /**
     * Combines the internal-client variant with jeopardy check gathering. The same empty, non-null
     * collection precondition applies.
     */
    public static void checkTransactionAllowed(CachedOrder order, OrderStateTransaction.Type transactionType,
            UserInfo user, boolean isClientInternal, Collection<OrderJeopardyTimerCheckSQLData> orderJeopardyTimerChecks)
            throws OrderTransactionNotAllowedException, OMSException {
        OrderStatePolicy policy = user.getMetaData().getOrderStatePolicy(
                order.getOrderTypeNSource().getOrderStatePolicyId());

        checkTransactionAllowed(order.getOrderDocument(), order.getOrderId(), policy, transactionType, order
                .getOrderState(), order.getOrderTargetState(), user, isClientInternal, false);
        checkCompensationAllowed(order, transactionType, user);
        checkOrderJeopardyTimers(order, transactionType, order.getOrderState(), orderJeopardyTimerChecks);
    }

    /**
     * Maps a transaction type to every state it may move the order into, then asks for the
     * jeopardy checks of those transitions. PROCESS_TASK, SUBMIT_AMENDMENT, DELETE_ORDER,
     * UPDATE_ORDER and COMPENSATE_TASK reach default, so no lookup runs and the caller's
     * collection stays untouched. Example: CANCEL_ORDER checks both CANCELLING and CANCELLED.
     */
    private static void checkOrderJeopardyTimers(CachedOrder order, OrderStateTransaction.Type transactionType,
            OrderState.Type fromState, Collection<OrderJeopardyTimerCheckSQLData> orderJeopardyTimerChecks)
            throws OMSException {
        Collection<OrderState.Type> toStates = new ArrayList<OrderState.Type>();

        switch (transactionType) {
        case SUSPEND_ORDER:
            toStates.add(OrderState.Type.SUSPENDED);
            checkOrderJeopardyTimers(order, toStates, orderJeopardyTimerChecks, fromState);
            break;
        // A resumed order can land in any of these four states, so all four are offered as
        // targets.
        case RESUME_ORDER:
            toStates.add(OrderState.Type.NOT_STARTED);
            toStates.add(OrderState.Type.IN_PROGRESS);
            toStates.add(OrderState.Type.WAITING);
            toStates.add(OrderState.Type.COMPLETED);
            checkOrderJeopardyTimers(order, toStates, orderJeopardyTimerChecks, fromState);
            break;
        case CANCEL_ORDER:
            toStates.add(OrderState.Type.CANCELLING);
            toStates.add(OrderState.Type.CANCELLED);
            checkOrderJeopardyTimers(order, toStates, orderJeopardyTimerChecks, fromState);
            break;
        case PROCESS_AMENDMENT:
            toStates.add(OrderState.Type.AMENDING);
            checkOrderJeopardyTimers(order, toStates, orderJeopardyTimerChecks, fromState);
            break;
        // Raising an exception can end the order in completion, in waiting for revision, or in
        // amending, so all three are checked.
        case RAISE_EXCEPTION:
            toStates.add(OrderState.Type.COMPLETED);
            toStates.add(OrderState.Type.WAITING_FOR_REVISION);
            toStates.add(OrderState.Type.AMENDING);
            checkOrderJeopardyTimers(order, toStates, orderJeopardyTimerChecks, fromState);
            break;
        case FAIL_ORDER:
            toStates.add(OrderState.Type.FAILED);
            checkOrderJeopardyTimers(order, toStates, orderJeopardyTimerChecks, fromState);
            break;
        case ABORT_ORDER:
            toStates.add(OrderState.Type.ABORTED);
            checkOrderJeopardyTimers(order, toStates, orderJeopardyTimerChecks, fromState);
            break;
        // Fallout management can return the order to any of these five working states, so each is
        // a candidate target.
        case MANAGE_ORDER_FALLOUT:
            toStates.add(OrderState.Type.NOT_STARTED);
            toStates.add(OrderState.Type.SUSPENDED);
            toStates.add(OrderState.Type.IN_PROGRESS);
            toStates.add(OrderState.Type.WAITING);
            toStates.add(OrderState.Type.WAITING_FOR_REVISION);
            checkOrderJeopardyTimers(order, toStates, orderJeopardyTimerChecks, fromState);
            break;
        case START_ORDER:
            toStates.add(OrderState.Type.IN_PROGRESS);
            checkOrderJeopardyTimers(order, toStates, orderJeopardyTimerChecks, fromState);
            break;

        default:
            break;
        }
    }

    /**
     * Unpacks the cached order into its id and type/source before delegating.
     */
    public static void checkOrderJeopardyTimers(final CachedOrder order, final Collection<OrderState.Type> toStates,
            final Collection<OrderJeopardyTimerCheckSQLData> orderJeopardyTimerChecks, final OrderState.Type fromState)
            throws OMSException {
        final OrderTypeNSource typeNSource = order.getOrderTypeNSource();
        final long orderId = order.getOrderId();
        checkOrderJeopardyTimers(orderId, typeNSource, toStates, orderJeopardyTimerChecks, fromState);
    }

    public static void checkOrderJeopardyTimers(final long orderId, final OrderTypeNSource orderTypeNSource,
            final Collection<OrderState.Type> toStates,
            final Collection<OrderJeopardyTimerCheckSQLData> orderJeopardyTimerChecks, final OrderState.Type fromState)
            throws OMSException {
        // Checks all thresholds, not only the control-data-based ones.
        checkOrderJeopardyTimers(orderId, orderTypeNSource, toStates, orderJeopardyTimerChecks, fromState, false);
    }

    /**
     * Splits the type/source pair into order type and order source for the specification built
     * below.
     */
    public static void checkOrderJeopardyTimers(final long orderId, final OrderTypeNSource orderTypeNSource,
            final Collection<OrderState.Type> toStates,
            final Collection<OrderJeopardyTimerCheckSQLData> orderJeopardyTimerChecks, final OrderState.Type fromState,
            final boolean onlyForControlDataBasedThreshold) throws OMSException {
        final OrderType orderType = orderTypeNSource.getOrderType();
        final OrderSource orderSource = orderTypeNSource.getOrderSource();
        checkOrderJeopardyTimers(orderId, orderType, orderSource, toStates, orderJeopardyTimerChecks, fromState,
                onlyForControlDataBasedThreshold);
    }

    /**
     * Builds an order specification from the order type and source mnemonics and namespaces and
     * the cartridge mnemonic and version. It asks the jeopardy manager which definitions apply to
     * moving from fromState into any of toStates, then appends one OrderJeopardyTimerCheckSQLData
     * per returned definition. The onlyForControlDataBasedThreshold flag is passed to the manager
     * unchanged.
     */
    public static void checkOrderJeopardyTimers(final long orderId, final OrderType orderType,
            final OrderSource orderSource, final Collection<OrderState.Type> toStates,
            final Collection<OrderJeopardyTimerCheckSQLData> orderJeopardyTimerChecks, final OrderState.Type fromState,
            final boolean onlyForControlDataBasedThreshold) throws OMSException {
        OrderJeopardyManager.OrderJeopardyCheckInput orderJeopardyCheckInput = null;
        final CartridgeDef cartridge = orderType.getCartridge();
        final OrderSpecification orderSpec = new OrderSpecification(orderType.getMnemonic(), orderType.getNamespace(),
                orderSource.getMnemonic(), orderSource.getNamespace(), cartridge.getMnemonic(), cartridge.getVersion());
        try {
            orderJeopardyCheckInput = OrderJeopardyManagerFactory.getInstance().checkOrderJeopardyWithStateTransition(
                    orderId, orderSpec, toStates, fromState, onlyForControlDataBasedThreshold);
            // The precondition is tested after the manager call, so the input it returned already
            // exists. When this throws, the finally block below still clears it. Example: a set
            // already holding one check makes this throw.
            if (orderJeopardyTimerChecks == null || !orderJeopardyTimerChecks.isEmpty()) {
                // the collection is expected to be present and empty on entry
                throw new OMSException("Fail to check order jeopardy timers due to internal error.");
            }
            // A null input means no definition applies to the transition, and the collection stays
            // empty.
            if (orderJeopardyCheckInput != null) {
                for (Map.Entry<String, Map<String, Object>> entry : orderJeopardyCheckInput.getOrderJeopardyDefInfo()
                        .entrySet()) {
                    // The map key is the definition mnemonic, which
                    // updateExpectedDurationOrderJeopardyTimerChecks later reads back through
                    // getDefinitionMnemonic to match rows.
                    orderJeopardyTimerChecks.add(new OrderJeopardyTimerCheckSQLData(entry.getKey(), entry.getValue()));
                }
            }
        } catch (OrderJeopardyException x) {
            // Turns the jeopardy-specific failure into the OMSException that callers declare,
            // keeping the message and the cause.
            throw new OMSException(x.getMessage(), x);
        } finally {
            // Clears the manager's input on success and on failure alike, once the rows have been
            // copied out.
            if (orderJeopardyCheckInput != null) {
                orderJeopardyCheckInput.clear();
            }
        }
    }

    /**
     * Merges, in place, the checks recomputed for a new expected duration into an existing
     * collection. A row whose definition mnemonic is returned again is removed and replaced. Rows
     * the manager does not return are kept. Example: rows {A, B} with the manager returning A'
     * leaves {B, A'}. The emptiness test below only logs and does not stop the merge.
     */
    public static void updateExpectedDurationOrderJeopardyTimerChecks(
            final long orderId, 
            final OrderType orderType,
            final OrderSource orderSource, 
            final Collection<OrderJeopardyTimerCheckSQLData> orderJeopardyTimerChecks,
            final GDuration newDuration) {
        OrderJeopardyManager.OrderJeopardyCheckInput orderJeopardyCheckInput = null;
        final CartridgeDef cartridge = orderType.getCartridge();
        final OrderSpecification orderSpec = new OrderSpecification(orderType.getMnemonic(), orderType.getNamespace(),
                orderSource.getMnemonic(), orderSource.getNamespace(), cartridge.getMnemonic(), cartridge.getVersion());
        try {
            orderJeopardyCheckInput = OrderJeopardyManagerFactory.getInstance()
                    .updateExpectedDurationOrderJeopardyChecks(orderId, orderSpec, newDuration);
            final Map<String, OrderJeopardyTimerCheckSQLData> oldInput = new HashMap<String, OrderJeopardyTimerCheckSQLData>();
            if (orderJeopardyTimerChecks == null || !orderJeopardyTimerChecks.isEmpty()) {
                LOG.error("Fail to check order jeopardy timers due to internal error.");
            }
            if (orderJeopardyCheckInput != null) {
                // Indexes the current rows by mnemonic, so each returned definition replaces at
                // most one row. If two rows share a mnemonic, the later one wins the map slot.
                for (final OrderJeopardyTimerCheckSQLData obj : orderJeopardyTimerChecks) {
                    oldInput.put(obj.getDefinitionMnemonic(), obj);
                }
                for (final Map.Entry<String, Map<String, Object>> entry : orderJeopardyCheckInput.getOrderJeopardyDefInfo()
                        .entrySet()) {
                    final OrderJeopardyTimerCheckSQLData obj = oldInput.get(entry.getKey());
                    if (obj != null) {
                        // Removes that exact row object before adding its replacement, so the
                        // collection does not hold two rows for one definition.
                        orderJeopardyTimerChecks.remove(obj);
                    }
                    orderJeopardyTimerChecks.add(new OrderJeopardyTimerCheckSQLData(entry.getKey(), entry.getValue()));
                }
            }
        } finally {
            if (orderJeopardyCheckInput != null) {
                // Cleared in finally, as in checkOrderJeopardyTimers, whether or not the merge
                // finished.
                orderJeopardyCheckInput.clear();
            }
        }
    }

    public static void checkTransactionAllowed(Document order, long orderID, OrderStatePolicy policy,
            OrderStateTransaction.Type transactionType, OrderState.Type currentState, OrderState.Type targetState,
            UserInfo user) throws OrderTransactionNotAllowedException, OMSException {
        // Document-based entry with domain 0L and both client flags false.
        checkTransactionAllowed(order, orderID, policy, transactionType, currentState, targetState, user,
                0L);
    }

    public static void checkTransactionAllowed(Document order, long orderID, OrderStatePolicy policy,
            OrderStateTransaction.Type transactionType, OrderState.Type currentState, OrderState.Type targetState,
            UserInfo user, long domainId) throws OrderTransactionNotAllowedException, OMSException {
        // Both client flags default to false, so only the OPTIONAL or PROHIBITED outcomes that
        // need no internal client or accepted task can apply.
        checkTransactionAllowed(order, orderID, policy, transactionType, currentState, targetState, user, false, false,
                domainId);
    }

    public static void checkTransactionAllowed(Document order, long orderID, OrderStatePolicy policy,
            OrderStateTransaction.Type transactionType, OrderState.Type currentState, OrderState.Type targetState,
            UserInfo user, boolean isClientInternal, boolean isTaskAccepted)
            throws OrderTransactionNotAllowedException, OMSException {
        checkTransactionAllowed(order, orderID, policy, transactionType, currentState, targetState, user,
                isClientInternal, isTaskAccepted, 0L);
    }

    /**
     * Before the core check it asks whether the order has an orchestration process for the given
     * id and domain. That answer only matters when RESUME_ORDER is requested on a CANCELLED order.
     * A lookup failure is logged and rethrown as OMSException carrying just the message, not the
     * original cause.
     */
    public static void checkTransactionAllowed(Document order, long orderID, OrderStatePolicy policy,
            OrderStateTransaction.Type transactionType, OrderState.Type currentState, OrderState.Type targetState,
            UserInfo user, boolean isClientInternal, boolean isTaskAccepted, long domainId)
            throws OrderTransactionNotAllowedException, OMSException {
        try {
            checkTransactionAllowed(order, orderID, policy, transactionType, currentState, targetState, user,
                    isClientInternal, isTaskAccepted, isOrchestrationOrder(orderID, domainId));
        } catch (OrchestrationExecutionException ex) {
            if (LOG.isErrorEnabled()) {
                LOG.error("Error in OrderTransactionHelper:", ex);
            }
            throw new OMSException(ex.getMessage());
        }

    }

    /**
     * Only reorders the arguments into the core signature. No orchestration lookup and no solution
     * context handling happen beyond the core's own.
     */
    public static void checkTransactionAllowed(Document order, long orderID, OrderStatePolicy policy,
            OrderStateTransaction.Type transactionType, OrderState.Type currentState, OrderState.Type targetState,
            boolean isOrchestrationOrder, UserInfo user, boolean isClientInternal, boolean isTaskAccepted)
            throws OrderTransactionNotAllowedException {
        checkTransactionAllowed(order, orderID, policy, transactionType, currentState, targetState, user,
                isClientInternal, isTaskAccepted, isOrchestrationOrder);
    }

    private static boolean isOrchestrationOrder(long orderId) throws OrchestrationExecutionException {
        return isOrchestrationOrder(orderId, 0L);
    }
    
    /**
     * Domain 0L is the default used by every overload that takes no domain id.
     */
    private static boolean isOrchestrationOrder(long orderId, long domainId) throws OrchestrationExecutionException {
        return AppServerOrchestrationPlanManagerFactory.hasOrchestrationProcess(orderId, domainId);
    }

    /**
     * Core check, reached by every other overload, which throws a subclass of
     * OrderTransactionNotAllowedException when access is denied. The steps are: classify the use
     * with getTransactionUse; pick the order state whose transaction definition governs; require
     * that definition to exist; require all of its conditions to hold against the order document;
     * require one of its permissions to match the user's workgroups. Returning normally means the
     * transaction is allowed.
     */
    public static void checkTransactionAllowed(Document order, long orderID, OrderStatePolicy policy,
            OrderStateTransaction.Type transactionType, OrderState.Type currentState, OrderState.Type targetState,
            UserInfo user, boolean isClientInternal, boolean isTaskAccepted, boolean isOrchestrationOrder)
            throws OrderTransactionNotAllowedException {
        // The message is built only when debug logging is on. When a document is supplied, it
        // includes the whole order XML, pretty-printed.
        if (LOG.isDebugEnabled()) { // build string only in debug mode
            final StringBuffer logMsg = new StringBuffer("checkTransactionAllowed: OrderID[");
            logMsg.append(orderID);
            logMsg.append("], Policy[");
            logMsg.append(policy.getMnemonic());
            logMsg.append("], Transaction[");
            logMsg.append(transactionType.name());
            logMsg.append("], State[");
            logMsg.append(currentState.name());
            logMsg.append("], Target State[");
            logMsg.append(targetState.name());
            logMsg.append(", User[");
            logMsg.append(user.getName());
            logMsg.append("], Namespace[");
            logMsg.append(policy.getCartridge().getMnemonic());
            logMsg.append("], Version[");
            logMsg.append(policy.getCartridge().getVersion());
            logMsg.append("] ");
            if (order != null) {
                logMsg.append("Order[");
                logMsg.append(Environment.LINE_SEPARATOR);
                logMsg.append(XMLHelper.prettyPrintXML(order));
            }
            LOG.debug(logMsg.toString());
        }

        // The context is entered by the order's cartridge id. The finally block exits it on every
        // path, including the early REQUIRED return and any thrown denial, so the previous context
        // is restored.
        SolutionContext sctx = null;
        try {
            // make a solution context the current one
            sctx = retrieveSolutionContext(orderID);

            // The table decides from the states and flags alone, before any metadata lookup.
            TransactionUse use = getTransactionUse(currentState, targetState, transactionType, isClientInternal,
                    isTaskAccepted, isOrchestrationOrder);
            if (use == TransactionUse.PROHIBITED) {
                throw new TransactionProhibitedInStateException(policy, orderID, transactionType, currentState,
                        targetState, user.getName());
            }
            // REQUIRED counts as allowed outright. Policy definitions, conditions and workgroups
            // are not consulted. Example: PROCESS_TASK on an IN_PROGRESS order with no target
            // state returns here.
            if (use == TransactionUse.REQUIRED) {
                return;
            }

            // Chooses which state's definition governs. The current state is used when there is no
            // target state, when the target is FAILED for anything except fallout management, and
            // for UPDATE_ORDER moving IN_PROGRESS to AMENDING. Otherwise the target state is used.
            // Example: RESUME_ORDER with current IN_PROGRESS and target SUSPENDED looks up the
            // SUSPENDED definition.
            OrderStateTransaction transaction;
            if (targetState == OrderState.Type.NO_STATE) {
                transaction = user.getMetaData().getOrderStateTransaction(policy.getID(), currentState, transactionType);
            }
            else if ((targetState == OrderState.Type.FAILED)
                    && (transactionType != OrderStateTransaction.Type.MANAGE_ORDER_FALLOUT)) {
                // retrieve security policy information for the current order state
                transaction = user.getMetaData().getOrderStateTransaction(policy.getID(), currentState, transactionType);
            }
            else if ((currentState == OrderState.Type.IN_PROGRESS)
                    && (targetState == OrderState.Type.AMENDING)
                    && (transactionType == OrderStateTransaction.Type.UPDATE_ORDER)) {
                transaction = user.getMetaData().getOrderStateTransaction(policy.getID(), currentState, transactionType);
            }
            else {
                // retrieve security policy information for the order target state
                transaction = user.getMetaData().getOrderStateTransaction(policy.getID(), targetState, transactionType);
            }
            // getTransactionUse said OPTIONAL, but this policy defines no such transaction for the
            // chosen state.
            if (transaction == null) {
                throw new TransactionNotDefinedException(policy, orderID, transactionType, currentState, targetState,
                        user.getName());
            }
            // Only the first failing condition is reported. Its severity and violation message go
            // into the exception.
            final FailureCondition failureCondition = allConditionsSatisfied2(order, transaction.getOrderStateConditions());
            if (failureCondition != null) {
                throw new TransactionDisabledException(policy, orderID, transactionType, currentState, targetState,
                        user.getName(), failureCondition.getCondition().getSeverity().getValueAsString(),
                        failureCondition.getReason());
            }
            // Permissions are checked last, so a failing condition is reported ahead of a missing
            // workgroup privilege.
            if (!hasTransactionWorkgroupPrivilege(order, user, transaction)) {
                throw new TransactionPermissionNotGrantedException(policy, orderID, transactionType, currentState,
                        targetState, user.getName());
            }
        } finally {
            // make the previous solution context the current one
            SolutionContext.exitSolutionContext(sctx);
            if (LOG.isTraceEnabled()) {
                LOG.trace("checkTransactionAllowed: exiting");
            }
        } // END TRY
    } // END checkTransactionAllowed

    /**
     * Resolves the order's type/source by id and enters the solution context of its cartridge. An
     * OMSException becomes an unchecked RuntimeException with only the message, which lets the
     * core check keep its narrow throws clause.
     */
    private static SolutionContext retrieveSolutionContext(long orderID) {
        SolutionContext sctx = null;
        try {
            OrderTypeNSource orderTypeSource = OrderViewAndData.getOrderTypeNSource(orderID);
            sctx = SolutionContext.enterSolutionContext(Long.valueOf(orderTypeSource.getCartridgeId()));
        } catch (OMSException e) {
            throw new RuntimeException(e.getMessage());
        }
        return sctx;
    }

    /**
     * Grants access if some permission has a workgroup assignment whose id matches one of the
     * user's workgroups and all of that permission's conditions hold. A match whose conditions
     * fail does not deny access; the search moves on. Example: P1 on workgroup 5 has a false
     * condition and P2 on workgroup 5 has none; a user in 5 fails P1 and is granted by P2. A null
     * transaction or no permissions gives false.
     */
    private static boolean hasTransactionWorkgroupPrivilege(Document order, UserInfo user,
            OrderStateTransaction transaction) {
        if (transaction != null) {
            for (final Iterator<OrderStateTransactionPermission> i = transaction.getPermissions().iterator(); i
                    .hasNext();) {
                final OrderStateTransactionPermission perm = i.next();
                for (final Iterator<WorkgroupAssignment> j = perm.getWorkgroups().iterator(); j.hasNext();) {
                    WorkgroupAssignment wg = j.next();
                    if (isWorkgroupAssignmentInWorkgroups(wg, user.getWorkgroups())) {
                        // The same permission's conditions are evaluated again for each of its
                        // matching workgroup assignments.
                        final FailureCondition condition = allConditionsSatisfied(order, perm.getConditions());
                        if (condition == null) {
                            if (LOG.isDebugEnabled()) {
                                LOG.debug("Transaction[" + transaction + "] is " + "allowed at workgroup["
                                        + wg.getDescription() + "] for order");
                            }
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Compiles each state condition's text into a new XQueryExpression and evaluates it against
     * the order. The first condition that is false or fails to evaluate returns a FailureCondition
     * holding that condition and its violation message. A null result means everything passed, or
     * nothing was checked because the collection was empty or the document was null.
     */
    private static FailureCondition allConditionsSatisfied2(Document order,
            Collection<OrderStateCondition> conditions) {
        if (CollectionUtils.isNotEmpty(conditions) && order != null) {
            for (OrderStateCondition condition : conditions) {
                XQueryExpression expression = null;
                try {
                    expression = new XQueryExpression(condition.getExpression());
                    if (!evaluateCondition(order, expression)) {
                        return new FailureCondition(condition, condition.getViolationMessage());
                    }
                } catch (Exception x) {
                    LOG.error("Cannot evaluate xquery expression[" + condition.getConditionName() + "], cause: "
                            + condition.getViolationMessage());
                    return new FailureCondition(condition, condition.getViolationMessage());
                }
            }
        }
        return null;
    }

    /**
     * Works on the permission's expressions, which are already compiled. A false result gives the
     * fixed reason text, and an error gives the exception's localized message. The resulting
     * FailureCondition has a null condition, and hasTransactionWorkgroupPrivilege only tests it
     * against null.
     */
    private static FailureCondition allConditionsSatisfied(Document order, Collection<XQueryExpression> expressions) {
        if (CollectionUtils.isNotEmpty(expressions) && order != null) {
            for (XQueryExpression expression : expressions) {
                try {
                    if (!evaluateCondition(order, expression)) {
                        return new FailureCondition(expression, "condition evaluation is false");
                    }
                } catch (Exception x) {
                    LOG.error("Cannot evaluate xquery expression[" + expression + "], cause: " + x.getLocalizedMessage());
                    return new FailureCondition(expression, x.getLocalizedMessage());
                }
            }
        }
        return null;
    }

    private static boolean evaluateCondition(Document order, XQueryExpression xquery) throws TransformerException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("evaluating condition[" + xquery + "] for order");
        }
        // Evaluates against the document's root element, with null as the second argument.
        return xquery.evaluateBoolean(order.getDocumentElement(), null);
    }

    /**
     * Pairs a failing condition with its reason. The XQueryExpression constructor discards the
     * expression and leaves condition null. Only failures from allConditionsSatisfied2, which
     * always carry a condition, have getCondition() dereferenced by the core check.
     */
    static class FailureCondition {
    
        private final OrderStateCondition condition;
    
        private final String reason;
    
        public FailureCondition(XQueryExpression expression, String reason) {
            this.condition = null;
            this.reason = reason;
        }
    
        public FailureCondition(OrderStateCondition condition, String reason) {
            this.condition = condition;
            this.reason = reason;
        }
    
        public OrderStateCondition getCondition() {
            return condition;
        }
    
        public String getReason() {
            return reason;
        }
    
    }

    /**
     * REQUIRED is allowed without policy checks. PROHIBITED is rejected. OPTIONAL is allowed only
     * if the policy definition, its conditions and a workgroup permission all agree.
     */
    private enum TransactionUse { REQUIRED, PROHIBITED, OPTIONAL }

    /**
     * Fixed table of transaction use. It starts at PROHIBITED, and only the listed combinations
     * raise it. The first branch handles an order that has a pending target state; the else branch
     * handles NO_STATE, which uses only the current state. Inside a case, a later if can override
     * an earlier one, as SUBMIT_AMENDMENT does.
     */
    private static TransactionUse getTransactionUse(OrderState.Type currentState, OrderState.Type targetState,
            OrderStateTransaction.Type transactionType, boolean isClientInternal, boolean isTaskAccepted, boolean isOrchestrationOrder) {
        TransactionUse txAllowed = TransactionUse.PROHIBITED;
        // While a target state is pending, PROCESS_AMENDMENT and RAISE_EXCEPTION stay PROHIBITED.
        // CANCEL_ORDER, START_ORDER and COMPENSATE_TASK reach default and are PROHIBITED too.
        if (targetState != OrderState.Type.NO_STATE) {
            switch (transactionType) {
            case SUSPEND_ORDER:

                // A suspend is optional while heading to AMENDING. Otherwise only an internal
                // client on an IN_PROGRESS order gets REQUIRED, and everyone else is refused.
                if (targetState == OrderState.Type.AMENDING) {
                    txAllowed = TransactionUse.OPTIONAL;
                } else {
                    if ((currentState == OrderState.Type.IN_PROGRESS) && (isClientInternal == true)) {
                        txAllowed = TransactionUse.REQUIRED;
                    }
                }
                break;

            case RESUME_ORDER:
                if (((targetState == OrderState.Type.SUSPENDED) || (targetState == OrderState.Type.WAITING_FOR_REVISION))) {
                    txAllowed = TransactionUse.OPTIONAL;
                }
                break;

            case PROCESS_AMENDMENT:
                break;

            case RAISE_EXCEPTION:
                break;

            case FAIL_ORDER:
                // Failing is optional only while suspension is pending from NOT_STARTED,
                // IN_PROGRESS or WAITING. Example: current WAITING with target FAILED stays
                // PROHIBITED.
                if (((targetState == OrderState.Type.SUSPENDED) && ((currentState == OrderState.Type.NOT_STARTED)
                        || (currentState == OrderState.Type.IN_PROGRESS) || (currentState == OrderState.Type.WAITING)))) {
                    txAllowed = TransactionUse.OPTIONAL;
                }
                break;

            case ABORT_ORDER:
                // An abort is optional toward these six pending targets. Pending COMPLETED,
                // CANCELLED or ABORTED targets stay PROHIBITED.
                if (targetState == OrderState.Type.AMENDING || targetState == OrderState.Type.SUSPENDED
                        || targetState == OrderState.Type.FAILED || targetState == OrderState.Type.CANCELLING 
                        || targetState == OrderState.Type.WAITING_FOR_REVISION || targetState == OrderState.Type.WAITING) {
                    txAllowed = TransactionUse.OPTIONAL;
                }
                break;

            case MANAGE_ORDER_FALLOUT:
                // Pending ABORTED, CANCELLED or COMPLETED targets are refused. Other targets are
                // optional unless the order has not started. Example: current NOT_STARTED with
                // target FAILED stays PROHIBITED.
                if (targetState == OrderState.Type.ABORTED || targetState == OrderState.Type.CANCELLED
                        || targetState == OrderState.Type.COMPLETED) {
                    txAllowed = TransactionUse.PROHIBITED;
                } else if (currentState != OrderState.Type.NOT_STARTED) {
                    txAllowed = TransactionUse.OPTIONAL;
                }
                break;

            case PROCESS_TASK:
                // Needs an accepted task. It then becomes REQUIRED unless the target is FAILED and
                // the current state is neither NOT_STARTED nor IN_PROGRESS. Example: accepted
                // task, current WAITING, target FAILED is PROHIBITED; target SUSPENDED is
                // REQUIRED.
                if ((isTaskAccepted) &&
                        ((targetState != OrderState.Type.FAILED) || (currentState == OrderState.Type.NOT_STARTED) || (currentState == OrderState.Type.IN_PROGRESS))) {
                    txAllowed = TransactionUse.REQUIRED;
                }
                break;

            case SUBMIT_AMENDMENT:

                // Example: an internal client, current IN_PROGRESS, target SUSPENDED first gets
                // OPTIONAL here, then REQUIRED from the next if. With target AMENDING, the
                // OPTIONAL value stands.
                if (((targetState == OrderState.Type.AMENDING) || (targetState == OrderState.Type.SUSPENDED)
                        || (targetState == OrderState.Type.WAITING_FOR_REVISION) || ((targetState == OrderState.Type.FAILED) && ((currentState == OrderState.Type.IN_PROGRESS) || (currentState == OrderState.Type.WAITING))))) {
                    txAllowed = TransactionUse.OPTIONAL;
                }
                // an internal client on an in-progress order needs no permission check
                if ((targetState != OrderState.Type.AMENDING) && (currentState == OrderState.Type.IN_PROGRESS)
                        && (isClientInternal == true)) {
                    txAllowed = TransactionUse.REQUIRED;
                }
                break;

            case DELETE_ORDER:
                if ((targetState == OrderState.Type.FAILED) && (currentState == OrderState.Type.NOT_STARTED)) {
                    txAllowed = TransactionUse.OPTIONAL;
                }
                break;
            case UPDATE_ORDER:
                // Matches the core check's lookup rules: FAILED targets use the current state's
                // definition, and so does IN_PROGRESS moving to AMENDING.
                if (targetState == OrderState.Type.FAILED) {
                    // order having target state FAILED is allowed to be updated
                    txAllowed = TransactionUse.OPTIONAL;
                } else if ((currentState == OrderState.Type.IN_PROGRESS)
                        && (targetState == OrderState.Type.AMENDING)) {
                    txAllowed = TransactionUse.OPTIONAL;
                }
                break;
            default:
                txAllowed = TransactionUse.PROHIBITED;
                break;
            }
        } else {
            switch (transactionType) {
            case SUSPEND_ORDER:
                // The internal in-progress test comes first, so an internal client skips the
                // policy checks. The same state for an external client falls into the OPTIONAL
                // list.
                if ((currentState == OrderState.Type.IN_PROGRESS) && (isClientInternal == true)) {
                    txAllowed = TransactionUse.REQUIRED;
                } else if ((currentState == OrderState.Type.IN_PROGRESS)
                        || (currentState == OrderState.Type.NOT_STARTED) || (currentState == OrderState.Type.AMENDING)
                        || (currentState == OrderState.Type.CANCELLING) || (currentState == OrderState.Type.WAITING)) {
                    txAllowed = TransactionUse.OPTIONAL;
                }
                break;
            case RESUME_ORDER:
                if (currentState == OrderState.Type.SUSPENDED) {
                    txAllowed = TransactionUse.OPTIONAL;
                } else if (currentState == OrderState.Type.CANCELLED) {
                    // A cancelled order can be resumed only when it has no orchestration process.
                    // Otherwise it stays PROHIBITED.
                    if (isOrchestrationOrder == false) { txAllowed = TransactionUse.OPTIONAL; }
                } else if ((currentState == OrderState.Type.AMENDING) && (isClientInternal == true)) {
                    txAllowed = TransactionUse.REQUIRED;
                } else if (currentState == OrderState.Type.WAITING_FOR_REVISION) {
                    // For an order waiting for revision, internal clients resume unconditionally,
                    // while external clients go through the policy checks.
                    if (isClientInternal == true) {
                        txAllowed = TransactionUse.REQUIRED;
                    } else {
                        txAllowed = TransactionUse.OPTIONAL;
                    }
                }
                break;
            case CANCEL_ORDER:
                if ((currentState == OrderState.Type.NOT_STARTED) || (currentState == OrderState.Type.CANCELLING)
                        || (currentState == OrderState.Type.SUSPENDED)
                        || (currentState == OrderState.Type.WAITING_FOR_REVISION)
                        || (currentState == OrderState.Type.IN_PROGRESS) || (currentState == OrderState.Type.FAILED)
                        || (currentState == OrderState.Type.WAITING)|| (currentState == OrderState.Type.COMPLETED)) {
                    txAllowed = TransactionUse.OPTIONAL;
                }
                break;
            case PROCESS_AMENDMENT:
                // Starting an amendment is optional in early or active states. It is REQUIRED when
                // the order is already AMENDING, WAITING_FOR_REVISION or WAITING.
                if ((currentState == OrderState.Type.NOT_STARTED) || (currentState == OrderState.Type.CANCELLING)
                        || (currentState == OrderState.Type.IN_PROGRESS)) {
                    txAllowed = TransactionUse.OPTIONAL;
                } else if ((currentState == OrderState.Type.AMENDING) || (currentState == OrderState.Type.WAITING_FOR_REVISION) || (currentState == OrderState.Type.WAITING)) {
                    txAllowed = TransactionUse.REQUIRED;
                }
                break;

            case RAISE_EXCEPTION:
                if ((currentState == OrderState.Type.IN_PROGRESS)) {
                    txAllowed = TransactionUse.OPTIONAL;
                }
                break;

            case FAIL_ORDER:
                // An internal client may fail the order in any state without policy checks. Tests
                // on the current state apply only to external clients.
                if (isClientInternal == true) {
                    txAllowed = TransactionUse.REQUIRED;
                } else if ((currentState == OrderState.Type.NOT_STARTED)
                        || (currentState == OrderState.Type.IN_PROGRESS) || (currentState == OrderState.Type.SUSPENDED)
                        || (currentState == OrderState.Type.WAITING_FOR_REVISION)
                        || (currentState == OrderState.Type.WAITING)) {
                    txAllowed = TransactionUse.OPTIONAL;
                }
                break;

            case ABORT_ORDER:
                if ((currentState == OrderState.Type.NOT_STARTED) || (currentState == OrderState.Type.CANCELLING)
                        || (currentState == OrderState.Type.SUSPENDED)
                        || (currentState == OrderState.Type.WAITING_FOR_REVISION)
                        || (currentState == OrderState.Type.IN_PROGRESS) || (currentState == OrderState.Type.CANCELLED)
                        || (currentState == OrderState.Type.FAILED) || (currentState == OrderState.Type.AMENDING)
                        || (currentState == OrderState.Type.WAITING)) {
                    txAllowed = TransactionUse.OPTIONAL;
                }
                break;

            case MANAGE_ORDER_FALLOUT:
                if ((currentState == OrderState.Type.FAILED) || (currentState == OrderState.Type.AMENDING)
                        || (currentState == OrderState.Type.CANCELLING) || (currentState == OrderState.Type.IN_PROGRESS)
                        || (currentState == OrderState.Type.SUSPENDED)
                        || (currentState == OrderState.Type.WAITING_FOR_REVISION)) {
                    txAllowed = TransactionUse.OPTIONAL;
                }
                break;

            case START_ORDER:
                // Only an internal client may start an order, and only from WAITING.
                if ((currentState == OrderState.Type.WAITING) && (isClientInternal == true)) {
                    txAllowed = TransactionUse.REQUIRED;
                }
                break;

            case PROCESS_TASK:
                // With no target pending, isTaskAccepted is ignored, and processing is REQUIRED in
                // NOT_STARTED and IN_PROGRESS.
                if ((currentState == OrderState.Type.IN_PROGRESS) || (currentState == OrderState.Type.NOT_STARTED)) {
                    txAllowed = TransactionUse.REQUIRED;
                }
                break;

            case SUBMIT_AMENDMENT:
                if ((currentState == OrderState.Type.NOT_STARTED) || (currentState == OrderState.Type.CANCELLING)
                        || (currentState == OrderState.Type.SUSPENDED)
                        || (currentState == OrderState.Type.WAITING_FOR_REVISION)
                        || (currentState == OrderState.Type.IN_PROGRESS) || (currentState == OrderState.Type.AMENDING)
                        || (currentState == OrderState.Type.FAILED) || (currentState == OrderState.Type.WAITING)) {
                    txAllowed = TransactionUse.OPTIONAL;
                }
                break;

            case DELETE_ORDER:
                if ((currentState == OrderState.Type.CANCELLED) || (currentState == OrderState.Type.NOT_STARTED)
                        || (currentState == OrderState.Type.COMPLETED) || (currentState == OrderState.Type.ABORTED)) {
                    txAllowed = TransactionUse.OPTIONAL;
                }
                break;
            case UPDATE_ORDER:
                // Updates go through the policy in most states. In CANCELLING and AMENDING they
                // are REQUIRED, so compensation work can update the order without permission
                // checks.
                if ((currentState == OrderState.Type.NOT_STARTED) || (currentState == OrderState.Type.CANCELLED)
                        || (currentState == OrderState.Type.SUSPENDED)
                        || (currentState == OrderState.Type.WAITING_FOR_REVISION)
                        || (currentState == OrderState.Type.IN_PROGRESS) || (currentState == OrderState.Type.COMPLETED)
                        || (currentState == OrderState.Type.FAILED) || (currentState == OrderState.Type.ABORTED)
                        || (currentState == OrderState.Type.WAITING)) {
                    txAllowed = TransactionUse.OPTIONAL;
                } else if ((currentState == OrderState.Type.CANCELLING) || (currentState == OrderState.Type.AMENDING)) {
                    txAllowed = TransactionUse.REQUIRED;
                }
                break;
            case COMPENSATE_TASK:
                // Compensation tasks are accepted only with no target state and only while
                // amending or cancelling.
                if ((currentState == OrderState.Type.AMENDING) || (currentState == OrderState.Type.CANCELLING)) {
                    txAllowed = TransactionUse.REQUIRED;
                }
                break;
            default:
                txAllowed = TransactionUse.PROHIBITED;
                break;
            }
        }
        return txAllowed;
    }

    /**
     * Undo, redo and amend-do, plus their failed variants, are compensation work. Every other
     * mode, such as DO or FAILED_DO, maps to PROCESS_TASK. A null mode fails the switch with a
     * NullPointerException.
     */
    public static OrderStateTransaction.Type getTransTypeForExecMode(TaskExecutionMode.Type executionMode) {
        OrderStateTransaction.Type transactionType;
        switch (executionMode) {
        case UNDO:
        case REDO:
        case AMEND_DO:
        case FAILED_UNDO:
        case FAILED_REDO:
        case FAILED_AMEND_DO:
            transactionType = OrderStateTransaction.Type.COMPENSATE_TASK;
            break;
        default:
            transactionType = OrderStateTransaction.Type.PROCESS_TASK;
            break;
        }
        return transactionType;
    }

    public static void checkOrderChangeTransactionAllowed(MetaData metaData,
            XMLDataFormatFactory formatFactory, UserInfo userInfo, long orderID, long orderHistoryID)
            throws SQLException, OMSException {
        checkOrderChangeTransactionAllowed(metaData, formatFactory, userInfo, orderID, orderHistoryID, 0L);
    }
    
    /**
     * Loads the cached order. With no task history id it checks UPDATE_ORDER on the order.
     * Otherwise it takes the task's execution mode and accepted flag from the history cache node,
     * or from the order loaded by history id when the node is not cached, and runs the task-level
     * check as an external client.
     */
    public static void checkOrderChangeTransactionAllowed(MetaData metaData,
            XMLDataFormatFactory formatFactory, UserInfo userInfo, long orderID, long orderHistoryID, long domainId)
            throws SQLException, OMSException {

        CachedOrder cachedOrder = OrderViewAndData.getCachedOrder(metaData, formatFactory, orderID, domainId);
        if (orderHistoryID == -1) { // no task history: check the order level update transaction
            OrderTransactionHelper.checkTransactionAllowed(cachedOrder, OrderStateTransaction.Type.UPDATE_ORDER,
                    userInfo, domainId);
        }
        else {
            boolean isTaskAccepted = false;
            final OrderCacheManager.OrderHistoryCacheNode processHistory = OrderViewAndData.getOrderHistoryCacheNode(
                    metaData, orderID, orderHistoryID);
            TaskExecutionMode.Type executionMode;
            if (processHistory != null) {
                executionMode = processHistory.getExecutionMode();
                // isTaskAccepted is true only when the history state id is exactly 2L, and the
                // same test is used in the fallback branch.
                isTaskAccepted = (processHistory.getState().getID() == 2L);
            }
            else {
                // Fallback when the history node is not in the cache. The task's execution mode
                // and state are read from the order loaded for that history id.
                Order order = OrderViewAndData.getOrderByHistoryId(0, metaData, orderID,
                        orderHistoryID, false, null, false, true, domainId);
                executionMode = order.getExecutionMode();
                isTaskAccepted = (order.getState().getID() == 2L);
            }
            OrderTransactionHelper.checkTransactionAllowed(cachedOrder, executionMode, userInfo, false, isTaskAccepted, domainId);
        }
    }

    /**
     * Returns false at once when the caller already says not editable. In AMENDING or CANCELLING,
     * only compensation modes are editable. A missing history id, or a CANCELLED, COMPLETED,
     * FAILED, ABORTED or WAITING order, needs UPDATE_ORDER to pass. SUSPENDED and
     * WAITING_FOR_REVISION are otherwise not editable. Example: IN_PROGRESS with history 42 gives
     * true without a check; IN_PROGRESS with history 0 runs the check.
     */
    public static boolean isTaskEditable(CachedOrder cachedOrder, boolean isEditable,
            TaskExecutionMode.Type executionMode, long orderHistId, MetaData metadata, UserInfo userInfo)
            throws OMSException {
        if (!isEditable) {
            return isEditable;
        } else {
            OrderState.Type orderState = cachedOrder.getOrderState();
            if ((orderState == OrderState.Type.AMENDING) || (orderState == OrderState.Type.CANCELLING)) {
                Validate.notNull(executionMode, "Execution Mode is not set");
                switch (executionMode) {
                case DO:
                case FAILED_DO:
                    return false;
                default:
                    return true;
                }
            } else if ((orderHistId <= 0) ||
                        ((orderState == OrderState.Type.CANCELLED) || (orderState == OrderState.Type.COMPLETED) ||
                         (orderState == OrderState.Type.FAILED) || (orderState == OrderState.Type.ABORTED) ||
                         (orderState == OrderState.Type.WAITING))) {
                try {
                    OrderTransactionHelper.checkTransactionAllowed(cachedOrder, OrderStateTransaction.Type.UPDATE_ORDER,
                            userInfo);
                } catch (OrderTransactionNotAllowedException e) {
                    // Only a denial turns into false. An OMSException from the check propagates to
                    // the caller.
                    return false;
                }
            } else if ((orderState == OrderState.Type.SUSPENDED) || (orderState == OrderState.Type.WAITING_FOR_REVISION)) {
                return false;
            }
            return true;
        }
    }
    
    /**
     * Completes the transition of a single order. It opens its own
     * CompleteOrderStateTxnAsyncProxy, runs the shared private routine, and always closes the
     * proxy. A close failure is logged and not thrown, while OMSException and SQLException are
     * logged and rethrown.
     */
    public static void completeOrderTransition(OrderEventHelper eventHelper, long orderId, String author, String reason, OrderTypeNSource typeNSource) throws OMSException, SQLException {
        CompleteOrderStateTxnAsyncProxy completeTxnAsyncProxy = null;
        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Found order with order id : ["+ orderId+"]  to transition");
            }
            
            MetaData metadata = MetaDataManager.getMetaData();
            XMLDataFormatFactory formatFactory = XMLDataFormatFactory.getThreadLocalXMLDataFormatFactory(); 

            completeTxnAsyncProxy = new CompleteOrderStateTxnAsyncProxy();
            completeOrderTransition(eventHelper, orderId, author, reason,
                    completeTxnAsyncProxy, metadata, formatFactory, typeNSource);
        } catch (OMSException omse) {
            LOG.error("Failed to complete transition", omse);
            throw omse;
        } catch (SQLException sqle) {
            LOG.error("Failed to complete transition", sqle);
            throw sqle;
        } finally {
            if (completeTxnAsyncProxy != null) {
                try {
                    completeTxnAsyncProxy.close();
                } catch (ProxyException pe) {
                    LOG.error("Failed to close proxy", pe);
                }
            }
        }
    }

    /**
     * Runs GetOrderTransitionProxy for the slot range and high-activity orders. Orders in
     * getOrders are completed without further tests, while candidate orders are completed only
     * when none of their tasks still blocks the transition. A single
     * CompleteOrderStateTxnAsyncProxy, created on first need, serves every order. A ProxyException
     * from the query is logged and not rethrown, so the caller sees a normal return.
     */
    public static void checkForOrdersToTransition(OrderEventHelper eventHelper, ClusterMemberSlotRange slotRange, Long [] highActivityOrders) throws OMSException, SQLException
    {
        GetOrderTransitionProxy proxy = new GetOrderTransitionProxy (slotRange, highActivityOrders);

        CompleteOrderStateTxnAsyncProxy completeTxnAsyncProxy = null;

        try
        {
            proxy.execute();

            List<GetOrderTransitionProxy.OrderToTransition> orders = proxy.getOrders ();
            if (orders.size() > 0) 
            {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Found ["+ orders.size()+"] orders to transition");
                }
    
                MetaData metadata = MetaDataManager.getMetaData();
                XMLDataFormatFactory formatFactory = XMLDataFormatFactory
                        .getThreadLocalXMLDataFormatFactory();
    
                completeTxnAsyncProxy = new CompleteOrderStateTxnAsyncProxy();
                ListIterator <GetOrderTransitionProxy.OrderToTransition> li = orders.listIterator();
                while (li.hasNext()) {
                    GetOrderTransitionProxy.OrderToTransition orderToTransition = li.next ();
                    final OrderTypeNSource typeNSource = metadata.getOrderTypeNSource(orderToTransition.getOrderType(), orderToTransition.getOrderSource());
                    completeOrderTransition(eventHelper, orderToTransition.getOrderId(), orderToTransition.getAuthor(), orderToTransition.getReason(), 
                        completeTxnAsyncProxy, metadata, formatFactory, typeNSource);
                }
            }
             
            List<GetOrderTransitionProxy.OrderToTransition> candidateOrders = proxy.getCandidateOrders ();
            if (candidateOrders.size() > 0) 
            {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Check ["+ candidateOrders.size()+"] orders to transition");
                }
    
                MetaData metadata = MetaDataManager.getMetaData();
                XMLDataFormatFactory formatFactory = XMLDataFormatFactory
                        .getThreadLocalXMLDataFormatFactory();
    
                // Reused if the first list already created it, so at most one completion proxy is
                // opened per call.
                if (completeTxnAsyncProxy == null) {
                    completeTxnAsyncProxy = new CompleteOrderStateTxnAsyncProxy();
                }
                // Tasks are grouped by order id, so each candidate's tasks are found with one
                // lookup.
                MultiValueMap <Long, GetOrderTransitionProxy.TaskInstance> tasksToCheck = proxy.getTasks ();

                ListIterator <GetOrderTransitionProxy.OrderToTransition> li = candidateOrders.listIterator();
                while (li.hasNext()) {
                    GetOrderTransitionProxy.OrderToTransition orderToTransition = li.next ();
                    final OrderTypeNSource typeNSource = metadata.getOrderTypeNSource(orderToTransition.getOrderType(), orderToTransition.getOrderSource());
                    // A candidate with a task not excluded from the grace period is skipped in
                    // this pass.
                    if (!hasRunningTasks(orderToTransition.getOrderId(), tasksToCheck)) 
                    {    
                        completeOrderTransition(eventHelper, orderToTransition.getOrderId(), orderToTransition.getAuthor(), orderToTransition.getReason(), 
                                completeTxnAsyncProxy, metadata, formatFactory, typeNSource);
                    }
                }
            }
        } 
        catch (OMSException omse) {
            LOG.error("Failed to complete transition", omse);
            throw omse;
        } 
        catch (SQLException sqle) {
            LOG.error("Failed to complete transition", sqle);
            throw sqle;
        } 
        catch (ProxyException pe) {
            LOG.error("Failed to execute GetOrderTransitionProxy", pe);
        } 
        finally 
        {
            // The nested finally closes the query proxy even if closing the completion proxy
            // throws something other than ProxyException.
            try
            {
                if (completeTxnAsyncProxy != null) {
                    try {
                        completeTxnAsyncProxy.close();
                    } catch (ProxyException pe) {
                        LOG.error("Failed to close CompleteOrderStateTxnAsyncProxy", pe);
                    }
                }
            } finally {
                if (proxy != null) {
                    try {
                        proxy.close();
                    } catch (ProxyException pe) {
                        LOG.error("Failed to close GetOrderTransitionProxy", pe);
                    }
                }
            }
        }
    }
    
    /**
     * True as soon as one task of the order is not excluded from the grace period. False when the
     * map is null or empty, when the order has no entry, or when every task is excluded. Example:
     * order 7 with T1 excluded and T2 not excluded gives true.
     */
    private static boolean hasRunningTasks (long orderId, MultiValueMap <Long, GetOrderTransitionProxy.TaskInstance> tasksToCheck)
    {
        boolean hasRunningTasks = false;

        if (tasksToCheck != null && ! tasksToCheck.isEmpty ())
        {    
            Collection <GetOrderTransitionProxy.TaskInstance> tasks = tasksToCheck.getCollection(orderId);
            if (tasks != null)
            {
                for (Iterator iterator = tasks.iterator(); iterator.hasNext();)
                {
                    GetOrderTransitionProxy.TaskInstance task = (GetOrderTransitionProxy.TaskInstance) iterator.next ();
                    
                    // check if the task will be excluded from grace period
                    boolean taskExcluded = CompleteOrderHandlerEJB.isTaskExcludedFromGracePeriod (
                        orderId, task.getHistId(), task.getTaskId(), task.getAuthor());
                    if (! taskExcluded)
                    {
                        hasRunningTasks = true;
                        break;
                    }
                }
            }
        }
        
        return hasRunningTasks;
    }

    /**
     * Handles only orders owned by this cluster member. It evicts the order from the cache,
     * registers it in the current transaction, gathers jeopardy checks, executes the completion
     * proxy, reloads the order, and runs the follow-up that fits the state the order now has.
     */
    private static void completeOrderTransition(OrderEventHelper eventHelper, long orderId, String author, String reason,
            CompleteOrderStateTxnAsyncProxy completeTxnAsyncProxy,
            MetaData metadata, XMLDataFormatFactory formatFactory, OrderTypeNSource typeNSource) throws OMSException,
            SQLException {

        try {
            if (!BusinessRequestBalancer.instance().isOrderLocal(orderId)) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Retrieved and ignoring event for order["+ orderId + "] owned by remote cluster member");
                }

                return;
            }

            // The cache entry is removed before the proxy runs, so the getCachedOrder after
            // execute does not return the copy held before the transition.
            OrderViewAndData.removeOrderFromCache(orderId);
            BusinessRequestBalancer.instance().addOrderToTransaction(orderId);

            // The proxy is shared across orders in a batch, so the order id must be set on every
            // call.
            completeTxnAsyncProxy.setOrderId(orderId);

            // A fresh empty set meets the empty, non-null precondition of
            // checkOrderJeopardyTimers.
            Collection<OrderJeopardyTimerCheckSQLData> orderJeopardyTimerChecksProxyInput = new HashSet<OrderJeopardyTimerCheckSQLData>();
            Collection<OrderState.Type> toStates = Arrays.asList(new OrderState.Type[] { OrderState.Type.AMENDING, OrderState.Type.CANCELLING, OrderState.Type.FAILED, OrderState.Type.SUSPENDED });
            // The from-state is NO_STATE, and the targets are the four states this routine can
            // complete into.
            checkOrderJeopardyTimers(orderId, typeNSource, toStates, orderJeopardyTimerChecksProxyInput, OrderState.Type.NO_STATE);

            if (!orderJeopardyTimerChecksProxyInput.isEmpty()) {
                completeTxnAsyncProxy.setOrderJeopardyTimerChecksData(orderJeopardyTimerChecksProxyInput);
            }
            completeTxnAsyncProxy.execute();

            Collection<OrderJeopardyTimerSQLData> orderJeopardyTimers = completeTxnAsyncProxy.getOrderJeopardyTimers();
            // The state the timers were checked against. NO_STATE makes
            // scheduleOrderJeopardyTimers do nothing.
            OrderState.Type orderJeopardyTimerCheckState = completeTxnAsyncProxy.getOrderStateCheckedByJeopardyTimerAsType();
            
            CachedOrder order = OrderViewAndData.getCachedOrder(metadata, formatFactory, orderId);

            if (LOG.isDebugEnabled()) {
                LOG.debug("Completing transition to "+order.getOrderState().valueAsString()+" for order "+order.getOrderId()+ ". Reason: "+reason);
            }
            OrderState.Type theState = order.getOrderState();
            // Both the from-state and the to-state passed to the follow-up are the reloaded state.
            // Any other state, such as IN_PROGRESS, leads to no follow-up at all.
            switch(theState) 
            {
            case AMENDING:
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Amending order "+order.getOrderId()+" with amendment order "+order.getAmendmentOrderId()+
                            " amendment histSeqId " + order.getAmendmentHistId());
                }
                
                // Timers are scheduled and the state-change event is sent before the compensation
                // start event.
                orderStateChangeFollowup(order, author, reason, theState, theState, orderJeopardyTimers, orderJeopardyTimerCheckState);
                AmendHelper.sendOrderStartCompensationEvent(JMSHelper
                        .instance("mslv/provisioning/internal/ejb/orderupdates"), author, order.getOrderId(), order
                        .getAmendmentOrderId(), order.getAmendmentHistId(), order.getCompensationId(), order
                        .getCompensationType(), order.getPriority());
                break;
                
            case CANCELLING:
                orderStateChangeFollowup(order, author, reason, theState, theState, orderJeopardyTimers, orderJeopardyTimerCheckState);
                // For a cancellation, the order's own id is given as the amendment order id, with
                // -1 as the amendment history id.
                AmendHelper.sendOrderStartCompensationEvent(JMSHelper
                        .instance("mslv/provisioning/internal/ejb/orderupdates"), author, order.getOrderId(), order
                        .getOrderId(), -1, order.getCompensationId(), order
                        .getCompensationType(), order.getPriority());
                break;
                
            case FAILED:
            case SUSPENDED:
                orderStateChangeFollowup(order, author, reason, theState, theState, orderJeopardyTimers, orderJeopardyTimerCheckState);
                break;
            }
            
        } catch (OMSException omse) {
            LOG.error("Failed to complete transition", omse);
            throw omse;
        } catch (ProxyException pe) {
            // A ProxyException is logged and not rethrown, so the batch in
            // checkForOrdersToTransition goes on to the next order.
            LOG.error("Failed to execute GetOrderTransitionProxy", pe);
        } catch (SQLException sqle) {
            LOG.error("Failed to complete transition", sqle);
            throw sqle;
        }
  
    }
    
    /**
     * Schedules the jeopardy timers first, then sends the state-change event. Any scheduling
     * failure is thrown before the event goes out.
     */
    public static void orderStateTransitionFollowup(OrderEventHelper eventHelper, Date eventDate, final CachedOrder order, final Date transitionStartDate, final OrderState.Type fromState, 
            final OrderState.Type orderState, String user, String reason, final Collection<OrderJeopardyTimerSQLData> orderJeopardyTimerSQLDataList, final OrderState.Type orderJeopardyTimerCheckState) throws OMSException {
        scheduleOrderJeopardyTimers(orderJeopardyTimerSQLDataList, orderJeopardyTimerCheckState);
        eventHelper.sendStateChangeEvent(eventDate, order, transitionStartDate, fromState, orderState, user, reason);
    }

    
    /**
     * Does nothing when the check state is NO_STATE or the list is null. A first pass registers
     * every timer whose notification id is new in the metadata, with cartridge id 0L. A second
     * pass copies all timers into one collection for a single scheduleTimers call. Any exception
     * from either pass becomes an OMSException with its cause.
     */
    public static void scheduleOrderJeopardyTimers(final Collection<OrderJeopardyTimerSQLData> orderJeopardyTimerSQLDataList, final OrderState.Type orderJeopardyTimerCheckState) throws OMSException {
        final Collection<OrderJeopardyTimer> orderJeopardyTimers = new ArrayList<OrderJeopardyTimer>();
        if(!OrderState.Type.NO_STATE.equals(orderJeopardyTimerCheckState) && orderJeopardyTimerSQLDataList != null) {
            try {
                for(final OrderJeopardyTimerSQLData ojTimer : orderJeopardyTimerSQLDataList) {
                    long cartridgeId = 0L;
                    final boolean isNotificationIdNew = ojTimer.isIdNew();
                    if (isNotificationIdNew) {
                        final OrderJeopardyDefinitionModelFactory ojModelFactory = MetaDataManager.getMetaData().getOrderJeopardyDefinitionModelFactory();
                        ((OrderJeopardyDefinitionModelFactoryImpl) ojModelFactory).addOperationalNotificationIntoMetadata(ojTimer.getNotificationId(), ojTimer.getTimerMnemonic(), cartridgeId);
                    }
                }
                final OrderJeopardyManager ojMgr = OrderJeopardyManagerFactory.getInstance();
                for(final OrderJeopardyTimerSQLData ojTimer : orderJeopardyTimerSQLDataList) {
                    orderJeopardyTimers.add(ojTimer);
                }
                ojMgr.scheduleTimers(orderJeopardyTimers);
            } catch (final Exception x) {
                throw new OMSException (x.getMessage(), x);
            }
        }
    }
    
    /**
     * Matches purely by getID() equality against each of the user's workgroups. An empty set gives
     * false.
     */
    static boolean isWorkgroupAssignmentInWorkgroups(final WorkgroupAssignment wgAssignment, final Set<Workgroup> collections) {
        for (final Workgroup workgroup : collections) {
            if ((workgroup.getID() == wgAssignment.getID())) return true;
        }
        return false;
    }
    
    /**
     * Takes one transition date from the event helper singleton and uses it as both the event date
     * and the transition start date.
     */
    public static void orderStateChangeFollowup(CachedOrder order, final String userID, final String reason, final OrderState.Type fromOrderState,
            final OrderState.Type toOrderState, final Collection<OrderJeopardyTimerSQLData> orderJeopardyTimers, final OrderState.Type orderJeopardyTimerCheckState)
            throws OMSException {
        final OrderEventHelper orderEventHelper = OrderEventHelper.instance();
        final Date date = orderEventHelper.getTransitionDate();
        orderStateTransitionFollowup(orderEventHelper, date, order, date, fromOrderState, toOrderState, userID, reason, orderJeopardyTimers, orderJeopardyTimerCheckState);
    }

    /**
     * Applies only to CANCEL_ORDER and PROCESS_AMENDMENT. If the order is still in compensation,
     * it throws TransactionProhibitedInStateException with an explanatory message. For every other
     * transaction type it returns without any lookup.
     */
    public static void checkCompensationAllowed(CachedOrder order, OrderStateTransaction.Type transactionType, UserInfo user)
            throws OrderTransactionNotAllowedException, OMSException {
        
        if (transactionType == OrderStateTransaction.Type.CANCEL_ORDER ||
                transactionType == OrderStateTransaction.Type.PROCESS_AMENDMENT) {
            boolean orderInCompensation = OrderViewAndData.isOrderInCompensation(order.getOrderId());
            if (orderInCompensation) {
                final OrderTypeNSource orderTypeNSource = order.getOrderTypeNSource();
                OrderStatePolicy policy = user.getMetaData().getOrderStatePolicy(
                        orderTypeNSource.getOrderStatePolicyId());
                
                throw new TransactionProhibitedInStateException(policy, order.getOrderId(), transactionType, order
                        .getOrderState(), order.getOrderTargetState(), user.getName(), "Attempt to perform a transaction that is prohibited in the current order because order is still in amending.");
            }
        }
    }
}
