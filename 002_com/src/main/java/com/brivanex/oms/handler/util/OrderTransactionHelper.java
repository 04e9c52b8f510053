package com.brivanex.oms.handler.util;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.amendorder.AmendHelper;
import com.brivanex.oms.dataaccesslayer.AbstractProxy;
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
import com.brivanex.oms.util.Environment;
import com.brivanex.oms.view.rule.helper.JMSHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.TransformerException;

import oracle.communications.ordermanagement.automation.message.MessagePersistenceManager;
import oracle.communications.ordermanagement.automation.message.condition.CancelledOrchestrationOrderDiscardCondition;
import oracle.communications.ordermanagement.automation.message.condition.Condition;
import oracle.communications.ordermanagement.automation.message.condition.OrderStateTransitionUnparkCondition;
import oracle.communications.ordermanagement.cluster.BusinessRequestBalancer;
import oracle.communications.ordermanagement.context.SolutionContext;
import oracle.communications.ordermanagement.extendedorder.model.OrderSpecification;
import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.model.notification.orderjeopardy.OrderJeopardyDefinitionModelFactoryImpl;
import oracle.communications.ordermanagement.model.order.State;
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
import oracle.communications.ordermanagement.userinfo.UserInfo;
import oracle.communications.ordermanagement.util.Validate;
import oracle.communications.ordermanagement.util.xml.XMLHelper;
import oracle.communications.ordermanagement.workgroup.Workgroup;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.map.MultiValueMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.GDuration;
import org.w3c.dom.Document;

/**
 * Determines whether the transactions are allowed on an order.
 */

public class OrderTransactionHelper
{
    private static final Log LOG = LogFactory.getLog(OrderTransactionHelper.class);

    public static final long ORD_HIST_NO_ID = -1L;

    private static MessagePersistenceManager msgPersistenceMgr = new MessagePersistenceManager();

    /**
     * Checks whether the order transaction is allowed in the current order state.
     * If the transaction is not allowed in the current state,
     * the {@link com.brivanex.oms.handler.OrderTransactionNotAllowedException
     * OrderTransactionNotAllowedException} is thrown.
     *
     * @param order order as parked by OrderViewAndData
     *              both if the order can be edited as well as the component tasks
     * @param executionMode - execution mode for the task being edited
     * @param user  user that want to perform the transaction
     * @throws OMSException if an exception occurs
     * @throws OrderTransactionNotAllowedException order transaction is not allowed for this order
     */
    public static void checkTransactionAllowed(CachedOrder order, TaskExecutionMode.Type executionMode,
                                               UserInfo user, boolean isClientInternal, boolean isTaskAccepted)
        throws OrderTransactionNotAllowedException, OMSException
    {
        // A domain id of 0 is passed through to the orchestration lookup in isOrchestrationOrder.
        checkTransactionAllowed(order, executionMode, user, isClientInternal, isTaskAccepted, 0);
    }

    public static void checkTransactionAllowed(CachedOrder order, TaskExecutionMode.Type executionMode,
            UserInfo user, boolean isClientInternal, boolean isTaskAccepted, long domainId)
            throws OrderTransactionNotAllowedException, OMSException
    {
        MetaData metaData = MetaDataManager.getMetaData();
        OrderStatePolicy policy = metaData.getOrderStatePolicy(
            order.getOrderTypeNSource().getOrderStatePolicyId());

        OrderStateTransaction.Type transactionType = getTransTypeForExecMode(executionMode);
        checkTransactionAllowed(order.getOrderDocument(), order.getOrderId(), policy, transactionType,
            order.getOrderState(), order.getOrderTargetState(), user, isClientInternal, isTaskAccepted, domainId);
        // The compensation check runs only after the state check passes.
        checkCompensationAllowed(order, transactionType, user);
    }

    /**
     * Checks whether the order transaction is allowed in the current order state.
     * If the transaction is not allowed in the current state,
     * the {@link com.brivanex.oms.handler.OrderTransactionNotAllowedException
     * OrderTransactionNotAllowedException} is thrown.
     *
     * @param order
     *            order to check for the transaction.
     * @param transactionType
     *            transaction to check.
     * @param user
     *            user which is attempying to perform the transaction
     * @throws OMSException if an exception occurs
     * @throws OrderTransactionNotAllowedException order transaction is not allowed for this order
     */
    public static void checkTransactionAllowed(CachedOrder order,
        OrderStateTransaction.Type transactionType, UserInfo user)
        throws OrderTransactionNotAllowedException, OMSException
    {
        checkTransactionAllowed(order, transactionType, user, 0);
    }

    public static void checkTransactionAllowed(CachedOrder order,
            OrderStateTransaction.Type transactionType, UserInfo user, long domainId)throws OrderTransactionNotAllowedException, OMSException
    {
        MetaData metaData = MetaDataManager.getMetaData();
        OrderStatePolicy policy = metaData.getOrderStatePolicy(
            order.getOrderTypeNSource().getOrderStatePolicyId());
        checkTransactionAllowed(order.getOrderDocument(),
            order.getOrderId(),
            policy,
            transactionType,
            order.getOrderState(),
            order.getOrderTargetState(),
            user,
            domainId);
        checkCompensationAllowed(order, transactionType, user);
    }

    /**
     * Checks whether the order transaction is allowed in the current order state.
     * If the transaction is not allowed in the current state,
     * the {@link com.brivanex.oms.handler.OrderTransactionNotAllowedException
     * OrderTransactionNotAllowedException} is thrown.
     *
     * @param transactionType - transaction to check
     * @param user - user who is attempying to perform the transaction
     * @param orderId - ID of the order being checked, if an order transaction.  an activity transaction
     *                  may set this to zero.
     * @param orderState - state of the order
     * @param targetState - targetState of the order
     * @param orderTypeNSource - order type and source for the order
     * @throws OMSException if an exception occurs
     * @throws OrderTransactionNotAllowedException order transaction is not allowed for this order
     */
    public static void checkTransactionAllowed(OrderStateTransaction.Type transactionType,
                                               UserInfo user,
                                               long orderId,
                                               OrderState.Type orderState,
                                               OrderState.Type targetState,
                                               OrderTypeNSource orderTypeNSource )
                                               throws OrderTransactionNotAllowedException, OMSException
    {
        MetaData metaData = MetaDataManager.getMetaData();
        OrderStatePolicy policy = metaData.getOrderStatePolicy(orderTypeNSource.getOrderStatePolicyId());
        // With no order document, condition checks pass without being evaluated, and no permission
        // conditions are tested.
        checkTransactionAllowed(null, orderId, policy, transactionType, orderState, targetState, user);
    }

    /**
     * Checks whether the order transaction is allowed in the current order state.
     * If the transaction is not allowed in the current state,
     * the {@link com.brivanex.oms.handler.OrderTransactionNotAllowedException
     * OrderTransactionNotAllowedException} is thrown. It also populates the orderJeopardyTimerChecks collection
     * if there are any necessary actions associated with order jeopardy upon this transaction
     *
     * @param order
     *            order to check for the transaction.
     * @param transactionType
     *            transaction to check.
     * @param user
     *            user which is attempying to perform the transaction
     * @param orderJeopardyTimerChecks
     *            through this parameter the order jeopardy timer checks computed here are passed to the user
     *            of this API.
     * @throws OMSException if an exception occurs
     * @throws OrderTransactionNotAllowedException order transaction is not allowed for this order
     */
    public static void checkTransactionAllowed(
        CachedOrder order,
        OrderStateTransaction.Type transactionType,
        UserInfo user,
        Collection<OrderJeopardyTimerCheckSQLData> orderJeopardyTimerChecks)
        throws OrderTransactionNotAllowedException, OMSException
    {
        MetaData metaData = MetaDataManager.getMetaData();
        OrderStatePolicy policy = metaData.getOrderStatePolicy(
            order.getOrderTypeNSource().getOrderStatePolicyId());
        checkTransactionAllowed(order.getOrderDocument(),
            order.getOrderId(), policy, transactionType, order.getOrderState(),
            order.getOrderTargetState(), user);
        checkCompensationAllowed(order, transactionType, user);
        checkOrderJeopardyTimers(order, transactionType, order.getOrderState(),
            orderJeopardyTimerChecks);
    }

    /**
     * Checks whether the order transaction is allowed in the current order state.
     * If the transaction is not allowed in the current state,
     * the {@link com.brivanex.oms.handler.OrderTransactionNotAllowedException
     * OrderTransactionNotAllowedException} is thrown.
     *
     * @param transactionType - transaction to check
     * @param user - user who is attempying to perform the transaction
     * @param orderId - ID of the order being checked, if an order transaction.  an activity transaction
     *                  may set this to zero.
     * @param orderState - state of the order
     * @param targetState - targetState of the order
     * @param orderTypeNSource - order type and source for the order
     * @param isOrchestrationOrder - true if this orders processing is governed by the orchestration engine
     * @throws OrderTransactionNotAllowedException order transaction is not allowed for this order
     */
    public static void checkTransactionAllowed(OrderStateTransaction.Type transactionType,
                                               UserInfo user,
                                               long orderId,
                                               OrderState.Type orderState,
                                               OrderState.Type targetState,
                                               OrderTypeNSource orderTypeNSource,
                                               boolean isOrchestrationOrder)
                                               throws OrderTransactionNotAllowedException
    {
        MetaData metaData = MetaDataManager.getMetaData();
        OrderStatePolicy policy = metaData.getOrderStatePolicy(orderTypeNSource.getOrderStatePolicyId());
        // The caller supplies the orchestration flag here, so no orchestration lookup is made, and
        // client-internal and task-accepted are both false.
        checkTransactionAllowed(null, orderId, policy, transactionType, orderState, targetState, isOrchestrationOrder,
            user, false, false);
    }

    /**
     * Checks whether the order transaction is allowed in the current order state.
     * If the transaction is not allowed in the current state,
     * the {@link com.brivanex.oms.handler.OrderTransactionNotAllowedException
     * OrderTransactionNotAllowedException} is thrown.
     *
     * @param order
     *            order to check for the transaction.
     * @param transactionType
     *            transaction to check.
     * @param user
     *            user which is attempying to perform the transaction
     * @param isClientInternal
     *            if true then this operation was requested by an internal API
     * @throws OMSException if an exception occurs
     * @throws OrderTransactionNotAllowedException order transaction is not allowed for this order
     */
    public static void checkTransactionAllowed(CachedOrder order,
        OrderStateTransaction.Type transactionType, UserInfo user, boolean isClientInternal)
        throws OrderTransactionNotAllowedException, OMSException
    {
        MetaData metaData = MetaDataManager.getMetaData();
        OrderStatePolicy policy = metaData.getOrderStatePolicy(
            order.getOrderTypeNSource().getOrderStatePolicyId());
        checkTransactionAllowed(order.getOrderDocument(),
            order.getOrderId(),
            policy,
            transactionType,
            order.getOrderState(),
            order.getOrderTargetState(),
            user, isClientInternal, false);
        checkCompensationAllowed(order, transactionType, user);
    }

    /**
     * Checks whether the order transaction is allowed in the current order state.
     * If the transaction is not allowed in the current state,
     * the {@link com.brivanex.oms.handler.OrderTransactionNotAllowedException
     * OrderTransactionNotAllowedException} is thrown.
     *
     * It also populates the orderJeopardyTimerChecks collection if there are any necessary actions
     * associated with order jeopardy upon this transaction.
     *
     * @param order
     *            order to check for the transaction.
     * @param transactionType
     *            transaction to check.
     * @param user
     *            user which is attempying to perform the transaction
     * @param isClientInternal
     *            if true then this operation was requested by an internal API
     * @param orderJeopardyTimerChecks
     *            through this parameter the order jeopardy timer checks computed here are passed to the user
     *            of this API.
     * @throws OMSException if an exception occurs
     * @throws OrderTransactionNotAllowedException order transaction is not allowed for this order
     */
    public static void checkTransactionAllowed(CachedOrder order,
        OrderStateTransaction.Type transactionType, UserInfo user, boolean isClientInternal,
        Collection<OrderJeopardyTimerCheckSQLData> orderJeopardyTimerChecks)
        throws OrderTransactionNotAllowedException, OMSException
    {
        MetaData metaData = MetaDataManager.getMetaData();
        OrderStatePolicy policy = metaData.getOrderStatePolicy(order.getOrderTypeNSource().getOrderStatePolicyId());
        checkTransactionAllowed(order.getOrderDocument(), order.getOrderId(), policy, transactionType,
            order.getOrderState(), order.getOrderTargetState(), user, isClientInternal, false);
        checkCompensationAllowed(order, transactionType, user);
        checkOrderJeopardyTimers(order, transactionType, order.getOrderState(),
            orderJeopardyTimerChecks);
    }

    /**
     * Maps a transaction type to the states it can lead to, so that jeopardy checks are gathered
     * for those states. Transaction types not listed gather nothing and leave the collection
     * untouched.
     */
    private static void checkOrderJeopardyTimers(CachedOrder order, OrderStateTransaction.Type transactionType,
            OrderState.Type fromState, Collection<OrderJeopardyTimerCheckSQLData> orderJeopardyTimerChecks)
        throws OMSException
    {
        Collection<OrderState.Type> toStates = new ArrayList<OrderState.Type>();
        switch (transactionType)
        {
            case SUSPEND_ORDER:
                toStates.add(OrderState.Type.SUSPENDED);
                checkOrderJeopardyTimers(order, toStates, orderJeopardyTimerChecks, fromState);
                break;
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

    public static void checkOrderJeopardyTimers(
        CachedOrder order,
        Collection<OrderState.Type> toStates,
        Collection<OrderJeopardyTimerCheckSQLData> orderJeopardyTimerChecks,
        OrderState.Type fromState)
        throws OMSException
    {
        OrderTypeNSource typeNSource = order.getOrderTypeNSource();
        long orderId = order.getOrderId();
        checkOrderJeopardyTimers(orderId, typeNSource, toStates, orderJeopardyTimerChecks, fromState);
    }

    public static void checkOrderJeopardyTimers(
        long orderId,
        OrderTypeNSource orderTypeNSource,
        Collection<OrderState.Type> toStates,
        Collection<OrderJeopardyTimerCheckSQLData> orderJeopardyTimerChecks,
        OrderState.Type fromState)
        throws OMSException
    {
        checkOrderJeopardyTimers(orderId, orderTypeNSource,
            toStates, orderJeopardyTimerChecks, fromState, false);
    }

    public static void checkOrderJeopardyTimers(
        long orderId,
        OrderTypeNSource orderTypeNSource,
        Collection<OrderState.Type> toStates,
        Collection<OrderJeopardyTimerCheckSQLData> orderJeopardyTimerChecks,
        OrderState.Type fromState, boolean onlyForControlDataBasedThreshold)
        throws OMSException
    {
        OrderType orderType = orderTypeNSource.getOrderType();
        OrderSource orderSource = orderTypeNSource.getOrderSource();
        checkOrderJeopardyTimers(orderId, orderType, orderSource,
            toStates, orderJeopardyTimerChecks, fromState, onlyForControlDataBasedThreshold);
    }

    public static void checkOrderJeopardyTimers(
        long orderId,
        OrderType orderType,
        OrderSource orderSource,
        Collection<OrderState.Type> toStates,
        Collection<OrderJeopardyTimerCheckSQLData> orderJeopardyTimerChecks,
        OrderState.Type fromState, boolean onlyForControlDataBasedThreshold)
        throws OMSException
    {
        OrderJeopardyManager.OrderJeopardyCheckInput orderJeopardyCheckInput = null;
        CartridgeDef cartridge = orderType.getCartridge();
        OrderSpecification orderSpec = new OrderSpecification(orderType.getMnemonic(),
            orderType.getNamespace(), orderSource.getMnemonic(), orderSource.getNamespace(),
            cartridge.getMnemonic(), cartridge.getVersion());
        try {
            orderJeopardyCheckInput = OrderJeopardyManagerFactory.getInstance()
                .checkOrderJeopardyWithStateTransition(orderId, orderSpec, toStates, fromState,
                    onlyForControlDataBasedThreshold);
            // The caller must pass a non-null, empty collection. Anything else is reported as an
            // internal error before any entry is added, so results from an earlier check are never
            // mixed in.
            if (orderJeopardyTimerChecks == null || !orderJeopardyTimerChecks.isEmpty()) {
                throw new OMSException("Fail to check order jeopardy timers due to internal error.");
            }
            if (orderJeopardyCheckInput != null) {
                for (java.util.Map.Entry<String, Map<String, Object>> entry : orderJeopardyCheckInput.getOrderJeopardyDefInfo()
                    .entrySet()) {
                    orderJeopardyTimerChecks
                        .add(new OrderJeopardyTimerCheckSQLData(entry.getKey(), entry.getValue()));
                }
            }
        } catch (OrderJeopardyException x) {
            throw new OMSException(x.getMessage(), x);
        } finally {
            // The check input is cleared whether or not the copy succeeded. Entries are therefore
            // copied into new OrderJeopardyTimerCheckSQLData objects first, rather than
            // referenced.
            if (orderJeopardyCheckInput != null)
                orderJeopardyCheckInput.clear();
        }
    }

   public static void updateExpectedDurationOrderJeopardyTimerChecks(
           long orderId,
           OrderType orderType,
           OrderSource orderSource,
           Collection<OrderJeopardyTimerCheckSQLData> orderJeopardyTimerChecks,
           GDuration newDuration)
    {
        OrderJeopardyManager.OrderJeopardyCheckInput orderJeopardyCheckInput = null;
        CartridgeDef cartridge = orderType.getCartridge();
        OrderSpecification orderSpec = new OrderSpecification(orderType.getMnemonic(),
                   orderType.getNamespace(), orderSource.getMnemonic(), orderSource.getNamespace(),
                   cartridge.getMnemonic(), cartridge.getVersion());

        try {
            orderJeopardyCheckInput = OrderJeopardyManagerFactory.getInstance()
                .updateExpectedDurationOrderJeopardyChecks(orderId, orderSpec, newDuration);
            Map<String, OrderJeopardyTimerCheckSQLData> oldInput = new HashMap<String, OrderJeopardyTimerCheckSQLData>();

            // There is possibility that old list contains no entry,
            // in that case outList will reflect all checks.
            if (orderJeopardyTimerChecks == null || !orderJeopardyTimerChecks.isEmpty()) {
                LOG.error("Fail to check order jeopardy timers due to internal error.");
            }

            if (orderJeopardyCheckInput != null) {
                for (OrderJeopardyTimerCheckSQLData obj : orderJeopardyTimerChecks) {
                    oldInput.put(obj.getDefinitionMnemonic(), obj);
                }

                for (java.util.Map.Entry<String, Map<String, Object>> entry : orderJeopardyCheckInput.getOrderJeopardyDefInfo()
                    .entrySet()) {
                    // Merging is keyed by definition mnemonic. A recomputed check replaces the old
                    // entry with the same mnemonic. Old entries whose mnemonic was not recomputed
                    // stay in the list, and new mnemonics are added.
                    OrderJeopardyTimerCheckSQLData obj = oldInput.get(entry.getKey());
                    if (obj != null) {
                        orderJeopardyTimerChecks.remove(obj);
                    }
                    orderJeopardyTimerChecks
                        .add(new OrderJeopardyTimerCheckSQLData(entry.getKey(), entry.getValue()));
                }
            }
        } finally {
            if (orderJeopardyCheckInput != null)
                orderJeopardyCheckInput.clear();
        }
    }

    /**
     * Checks whether the current order transaction is allowed in the current order state.
     * If the transaction is not allowed in the current state,
     * the {@link com.brivanex.oms.handler.OrderTransactionNotAllowedException
     * OrderTransactionNotAllowedException} is thrown.
     *
     * @param order - Order as a DOM XML document (which contains conditions).
     * @param orderID - ID of the order being checked, if an order transaction.  an activity transaction
     *                  may set this to zero.
     * @param policy - OrderStatePolicy object in use
     * @param transactionType - transaction to check
     * @param currentState - current order state
     * @param targetState - order target state
     * @param user - user who is attempying to perform the transaction
     *
     * @throws OMSException if an exception occurs
     * @throws OrderTransactionNotAllowedException order transaction is not allowed for this order
     */
    public static void checkTransactionAllowed( Document order,
                                                long orderID,
                                                OrderStatePolicy policy,
                                                OrderStateTransaction.Type transactionType,
                                                OrderState.Type currentState,
                                                OrderState.Type targetState,
                                                UserInfo user)
        throws OrderTransactionNotAllowedException, OMSException
    {
        checkTransactionAllowed(order, orderID, policy, transactionType,
            currentState, targetState, user, 0);
    }

    public static void checkTransactionAllowed(Document order, long orderID, OrderStatePolicy policy,
                                               OrderStateTransaction.Type transactionType,
                                               OrderState.Type currentState, OrderState.Type targetState,
                                               UserInfo user, long domainId)
        throws OrderTransactionNotAllowedException, OMSException
    {
        checkTransactionAllowed(order, orderID, policy, transactionType,
            currentState, targetState, user, false, false, domainId);
    }


    /**
     * Checks whether the current order transaction is allowed in the current order state.
     * If the transaction is not allowed in the current state,
     * the {@link com.brivanex.oms.handler.OrderTransactionNotAllowedException
     * OrderTransactionNotAllowedException} is thrown.
     *
     * @param order - Order as a DOM XML document (which contains conditions).
     * @param orderID - ID of the order being checked, if an order transaction.  an activity transaction
     *                  may set this to zero.
     * @param policy - OrderStatePolicy object in use
     * @param transactionType - transaction to check
     * @param currentState - current order state
     * @param targetState - order target state
     * @param user - user who is attempying to perform the transaction
     * @param isClientInternal - true if the client that is making the request is an
     *          internal service call
     * @param isTaskAccepted - true if the task is in the accepted state
     *
     * @throws OMSException if an exception occurs
     * @throws OrderTransactionNotAllowedException order transaction is not allowed for this order
     */
    public static void checkTransactionAllowed(Document order,
                                               long orderID,
                                               OrderStatePolicy policy,
                                               OrderStateTransaction.Type transactionType,
                                               OrderState.Type currentState,
                                               OrderState.Type targetState,
                                               UserInfo user, boolean isClientInternal, boolean isTaskAccepted)
                                               throws OrderTransactionNotAllowedException, OMSException
    {
        checkTransactionAllowed(order, orderID, policy, transactionType,
            currentState, targetState, user, isClientInternal, isTaskAccepted, 0);
    }

    public static void checkTransactionAllowed(Document order, long orderID, OrderStatePolicy policy,
            OrderStateTransaction.Type transactionType, OrderState.Type currentState,
            OrderState.Type targetState, UserInfo user, boolean isClientInternal,
            boolean isTaskAccepted, long domainId)throws OrderTransactionNotAllowedException, OMSException
    {
        try {
            checkTransactionAllowed(order, orderID, policy, transactionType,
                currentState, targetState, user, isClientInternal, isTaskAccepted,
                isOrchestrationOrder(orderID, domainId));
        } catch (OrchestrationExecutionException ex) {
            if (LOG.isErrorEnabled()) {
                LOG.error("Error in OrderTransactionHelper:", ex);
            }
            // Only the message is kept when this is rethrown. The original exception is logged
            // just above.
            throw (new OMSException(ex.getMessage()));
        }
    }

    /**
     * Checks whether the current order transaction is allowed in the current order state.
     * If the transaction is not allowed in the current state,
     * the {@link com.brivanex.oms.handler.OrderTransactionNotAllowedException
     * OrderTransactionNotAllowedException} is thrown.
     *
     * @param order - Order as a DOM XML document (which contains conditions).
     * @param orderID - ID of the order being checked, if an order transaction.  an activity transaction
     *                  may set this to zero.
     * @param policy - OrderStatePolicy object in use
     * @param transactionType - transaction to check
     * @param currentState - current order state
     * @param targetState - order target state
     * @param isOrchestrationOrder - true if this orders processing is governed by the orchestration engine
     * @param user - user who is attempying to perform the transaction
     * @param isClientInternal - true if the client that is making the request is an
     *          internal service call
     * @param isTaskAccepted - true if the task is in the accepted state
     *
     * @throws OrderTransactionNotAllowedException order transaction is not allowed for this order
     */
    public static void checkTransactionAllowed(Document order,
                                               long orderID,
                                               OrderStatePolicy policy,
                                               OrderStateTransaction.Type transactionType,
                                               OrderState.Type currentState,
                                               OrderState.Type targetState,
                                               boolean isOrchestrationOrder,
                                               UserInfo user, boolean isClientInternal, boolean isTaskAccepted)
                                               throws OrderTransactionNotAllowedException
    {
        checkTransactionAllowed( order, orderID, policy, transactionType, currentState,
            targetState, user, isClientInternal, isTaskAccepted, isOrchestrationOrder);
    }

    private static boolean isOrchestrationOrder(long orderId, long domainId) throws OrchestrationExecutionException
    {
        return AppServerOrchestrationPlanManagerFactory.hasOrchestrationProcess(orderId, domainId);
    }

    /**
     * Helper method to check whether the current order transaction is allowed
     * in the current order state.
     */
    public static void checkTransactionAllowed( Document order,
                                                long orderID,
                                                OrderStatePolicy policy,
                                                OrderStateTransaction.Type transactionType,
                                                OrderState.Type currentState,
                                                OrderState.Type targetState,
                                                UserInfo user, boolean isClientInternal, boolean isTaskAccepted,
                                                boolean isOrchestrationOrder)
                                                throws OrderTransactionNotAllowedException
    {
        if (LOG.isDebugEnabled())
        {
            StringBuffer logMsg = new StringBuffer("checkTransactionAllowed: OrderID[");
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

            if(order != null) {
                logMsg.append("Order[");
                logMsg.append(Environment.LINE_SEPARATOR);
                logMsg.append(XMLHelper.prettyPrintXML(order));
            }

            LOG.debug(logMsg.toString());
        }

        SolutionContext sctx = null;
        try {
            // The order's cartridge is made the active solution context before any policy metadata
            // or condition is used, so lookups resolve against that cartridge.
            sctx = retrieveSolutionContext(orderID);

            //first check if TX require, prohibit
            TransactionUse use = getTransactionUse(currentState, targetState,
                transactionType, isClientInternal, isTaskAccepted, isOrchestrationOrder);
            // getTransactionUse decides first, from state alone, before any metadata lookup.
            // PROHIBITED rejects at once. REQUIRED returns here, so a required transaction skips
            // the policy lookup, the condition checks and the workgroup permission check entirely.
            // Only OPTIONAL goes on through the remaining checks.
            if (use == TransactionUse.PROHIBITED) {
                throw new TransactionProhibitedInStateException(policy, orderID, transactionType,
                    currentState, targetState, user.getName());
            } else if (use == TransactionUse.REQUIRED) {
                return;
            }

            OrderStateTransaction transaction;
            // The policy transaction is normally looked up under the target state, because while a
            // transition is pending the order is treated as being in that target state. It is
            // looked up under the current state when there is no target state, when the target is
            // FAILED (unless the transaction is fallout management), or for UPDATE_ORDER while
            // moving from IN_PROGRESS to AMENDING.
            if (targetState == OrderState.Type.NO_STATE) {
                transaction = MetaDataManager.getMetaData().getOrderStateTransaction(policy.getID(),
                    currentState, transactionType);
            }
            else if ((targetState == OrderState.Type.FAILED &&
                          transactionType != OrderStateTransaction.Type.MANAGE_ORDER_FALLOUT) ||
                       ((currentState == OrderState.Type.IN_PROGRESS &&
                            targetState == OrderState.Type.AMENDING) &&
                            transactionType == OrderStateTransaction.Type.UPDATE_ORDER)) {
                transaction = MetaDataManager.getMetaData().getOrderStateTransaction(policy.getID(),
                    currentState, transactionType);
            }
            else {
                transaction = MetaDataManager.getMetaData().getOrderStateTransaction(policy.getID(),
                    targetState, transactionType);
            }

            // A policy that defines no transaction for this state and type means the transaction
            // is not defined, which is a different failure from being prohibited.
            if (transaction == null) {
                throw new TransactionNotDefinedException(policy, orderID, transactionType,
                    currentState, targetState, user.getName());
            }

            // Order-level conditions are evaluated before workgroup permissions. The first
            // condition that is false or cannot be evaluated stops the check, and its severity and
            // violation message are carried into the exception.
            FailureCondition failureCondition =
                allConditionsSatisfied2(order, transaction.getOrderStateConditions());
            if (failureCondition != null) {
                throw new TransactionDisabledException(policy, orderID, transactionType,
                    currentState, targetState, user.getName(),
                    failureCondition.getCondition().getSeverity().getValueAsString(),
                    failureCondition.getReason());
            }

            // The user must hold at least one permission whose workgroup matches the user's own
            // workgroups and whose conditions all hold for this order.
            if (!hasTransactionWorkgroupPrivilege(order, user, transaction)) {
                throw new TransactionPermissionNotGrantedException(policy, orderID, transactionType,
                    currentState, targetState, user.getName());
            }
        } finally {
            // This runs on every exit path, including the early return for REQUIRED and every
            // thrown exception, so the solution context entered for this order's cartridge never
            // stays active on the thread.
            SolutionContext.exitSolutionContext(sctx);
            if(LOG.isTraceEnabled())
                LOG.trace("checkTransactionAllowed: exiting");
        }
    }

    /**
     * Retrieve SolutionContext by calling OrderViewAndData.getOrderTypeNSource
     * return - the retrieved solution context
     * @param orderID ID of order that was requested, used to lookup the cartridge id
     */
    private static SolutionContext retrieveSolutionContext(long orderID) {
        SolutionContext sctx = null;
        try {
            OrderTypeNSource orderTypeSource =
                OrderViewAndData.getOrderTypeNSource(orderID);
            sctx = SolutionContext.enterSolutionContext(
                orderTypeSource.getCartridgeId());
        } catch (OMSException e) {
            // This wraps the checked OMSException in an unchecked one and keeps only its message,
            // so callers of checkTransactionAllowed see a RuntimeException rather than
            // OMSException.
            throw new RuntimeException(e.getMessage());
        }
        return sctx;
    }

    private static boolean hasTransactionWorkgroupPrivilege(Document order,
                                                            UserInfo user,
                                                            OrderStateTransaction transaction)
    {
        // With a null transaction, or a transaction with no permissions, this returns false and
        // permission is denied.
        if (transaction != null) {
            for (OrderStateTransactionPermission perm:  transaction
                .getPermissions())
            {
                for(WorkgroupAssignment wg:  perm.getWorkgroups()) {

                    if (isWorkgroupAssignmentInWorkgroups(wg, user.getWorkgroups()))
                    {
                        FailureCondition condition = allConditionsSatisfied(order, perm.getConditions());
                        if (condition == null) {
                            if (LOG.isDebugEnabled())
                            {
                                LOG.debug("Transaction[" + transaction + "] is allowed at" +
                                          " workgroup[" + wg.getDescription() + "] for order");
                            }
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    static class FailureCondition {
        private final OrderStateCondition condition;
        private final String reason;
        /**
         * The expression is not kept, so getCondition returns null for failures built with this
         * constructor.
         */
        public FailureCondition(XQueryExpression expression, String reason) {
            this.condition = null;
            this.reason = reason;
        }
        public FailureCondition(OrderStateCondition condition, String reason) {
            this.condition = condition;
            this.reason = reason;
        }

        public OrderStateCondition getCondition() {return condition;}
        public String getReason() {return reason;}
    }

    private static FailureCondition allConditionsSatisfied2(Document order,
                                                            Collection<OrderStateCondition> conditions)
    {
        // With no conditions or no order document, this returns null, which callers treat as every
        // condition being satisfied.
        if (CollectionUtils.isNotEmpty(conditions))
        {
            if (order != null) {
                for (OrderStateCondition condition: conditions)
                {
                    XQueryExpression expression = null;
                    try
                    {
                        expression = new XQueryExpression(condition.getExpression());
                        if (!evaluateCondition(order, expression))
                        {
                            return new FailureCondition(condition, condition.getViolationMessage());
                        }
                    }
                    catch (Exception x)
                    {
                        // An expression that cannot be evaluated counts as a failed condition, so
                        // errors deny rather than allow.
                        LOG.error("Cannot evaluate xquery expression["  + condition.getConditionName() +
                                "], cause: " + condition.getViolationMessage());
                        return new FailureCondition(condition, condition.getViolationMessage());
                    }
                }
            }
        }
        return null;
    }

    private static FailureCondition allConditionsSatisfied(Document order,
                                             Collection<XQueryExpression> expressions)
    {
        if (CollectionUtils.isNotEmpty(expressions))
        {
            if (order != null) {
                for (XQueryExpression expression: expressions)
                {
                    try
                    {
                        if (!evaluateCondition(order, expression))
                        {
                            return new FailureCondition(expression, "condition evaluation is false");

                        }
                    }
                    catch (Exception x)
                    {
                        LOG.error("Cannot evaluate xquery expression["  + expression +
                                "], cause: " + x.getLocalizedMessage());
                        // An evaluation error counts as a failure and carries the exception's
                        // message as the reason.
                        return new FailureCondition(expression, x.getLocalizedMessage());
                    }
                }
            }
        }
        return null;
    }

    private static boolean evaluateCondition(Document order, XQueryExpression xquery)
                                                 throws TransformerException
    {
        if (LOG.isDebugEnabled()) {
            LOG.debug("evaluating condition[" + xquery + "] for order");
        }
        // Evaluation starts at the document's root element.
        return xquery.evaluateBoolean(order.getDocumentElement(), null);
    }

    static boolean isWorkgroupAssignmentInWorkgroups(WorkgroupAssignment wgAssignment,
                                                     Set<Workgroup> collections)
    {
        for (Workgroup workgroup : collections) {
            // Workgroups match by id only.
            if (workgroup.getID() == wgAssignment.getID()) {
                return true;
            }
        }
        return false;
    }

    public enum TransactionUse
    {
        REQUIRED, //this transaction must be executed for proper order life cycle completion
        PROHIBITED, //this transaction is not allowed at this state in the process
        OPTIONAL //this transaction is allowed at the state but not required
    }

    /**
     * Determines if a transaction is allowed under a given state and timing requirements
     * @param currentState - current order state
     * @param targetState - order target state
     * @param transactionType - transaction to check
     * @param isClientInternal - true if the request call was done through an internal client
     *   This is used to determine if transactions can be required, they may still be optional
     * @param isTaskAccepted - true if the task is in the accepted state
     * @param isOrchestrationOrder - true if this orders processing is governed by the orchestration engine
     * @return TransactionUse value that indicates if transaction is required in this state, optional,
     *   or prohibited
     */
    public static TransactionUse getTransactionUse(OrderState.Type currentState,
                                                   OrderState.Type targetState,
                                                   OrderStateTransaction.Type transactionType,
                                                   boolean isClientInternal,
                                                   boolean isTaskAccepted,
                                                   boolean isOrchestrationOrder)
    {
        // Defaults to PROHIBITED, so any combination of state and transaction that no branch
        // matches is refused.
        TransactionUse txAllowed = TransactionUse.PROHIBITED;

        // A set target state means a transition is already pending, so these rules look mainly at
        // the target state. The else branch covers orders with no pending transition.
        if (targetState != OrderState.Type.NO_STATE) {
            switch (transactionType) {
                // There is no break here. SUBMIT_AMENDMENT falls through to the SUSPEND_ORDER
                // rules. Those rules can overwrite the value set above, for example with REQUIRED
                // when the order is IN_PROGRESS and the client is internal.
                case SUBMIT_AMENDMENT:
                    if ((targetState == OrderState.Type.AMENDING) ||
                        (targetState == OrderState.Type.SUSPENDED) ||
                        (targetState == OrderState.Type.WAITING_FOR_REVISION) ||
                        ((targetState == OrderState.Type.FAILED) &&
                         ((currentState == OrderState.Type.IN_PROGRESS) ||
                          (currentState == OrderState.Type.WAITING))))
                    {
                        txAllowed = TransactionUse.OPTIONAL;
                    }
                    // continues with the suspend rules below
                case SUSPEND_ORDER:
                    if (targetState == OrderState.Type.AMENDING) {
                        txAllowed = TransactionUse.OPTIONAL; //no require because path different
                    }
                    else if ((currentState == OrderState.Type.IN_PROGRESS) &&
                        isClientInternal)
                    {
                        //setting to a suspended/failed state from an internal source
                        //is required, other actions taken from different workflow
                        txAllowed = TransactionUse.REQUIRED;
                    }
                    break;
                case RESUME_ORDER:
                    if ((targetState == OrderState.Type.SUSPENDED) ||
                        (targetState == OrderState.Type.WAITING_FOR_REVISION))
                    {
                        txAllowed = TransactionUse.OPTIONAL;
                    }
                    break;
                case FAIL_ORDER:
                    //This section is for the failure of an order through an external
                    //call, this is still optional but should properly lead to failed
                    //state
                    if (((targetState == OrderState.Type.SUSPENDED) ||
                         (targetState == OrderState.Type.IN_PROGRESS)) &&
                            ((currentState == OrderState.Type.NOT_STARTED) ||
                             (currentState == OrderState.Type.IN_PROGRESS) ||
                             (currentState == OrderState.Type.WAITING) )  )
                    {
                        txAllowed = TransactionUse.OPTIONAL;
                    }
                    break;

                case ABORT_ORDER:
                    if ((targetState == OrderState.Type.AMENDING) ||
                        (targetState == OrderState.Type.SUSPENDED) ||
                        (targetState == OrderState.Type.FAILED) ||
                        (targetState == OrderState.Type.CANCELLING) ||
                        (targetState == OrderState.Type.WAITING_FOR_REVISION) ||
                        (targetState == OrderState.Type.WAITING))
                    {
                        //this is tentative, just trying to abort from a given state
                        txAllowed = TransactionUse.OPTIONAL;
                    }
                    break;
                case MANAGE_ORDER_FALLOUT:
                    // Fallout management is refused whenever the target is a final state, or
                    // whenever the order has not started.
                    if ((targetState == OrderState.Type.ABORTED) ||
                        (targetState == OrderState.Type.CANCELLED) ||
                        (targetState == OrderState.Type.COMPLETED) ||
                        (currentState == OrderState.Type.NOT_STARTED)) {
                        //this will not work from a NOT_STARTED state
                        txAllowed = TransactionUse.PROHIBITED;
                    }
                    else {
                        //allows these transitions to pickup a non-completed state (like in AMENDING)
                        txAllowed = TransactionUse.OPTIONAL;
                    }
                    break;
                case PROCESS_TASK:
                    //this has a less stringent state requirement because of the possibility
                    //of re-processing a task to get out of a failed state or to fix some errors
                    //that would not otherwise employ a transaction.
                    if (isTaskAccepted && (targetState != OrderState.Type.FAILED ||
                            currentState == OrderState.Type.NOT_STARTED ||
                            currentState == OrderState.Type.IN_PROGRESS) ) {
                        txAllowed = TransactionUse.REQUIRED;
                    }
                    break;
                case DELETE_ORDER:
                    if ((targetState == OrderState.Type.FAILED) &&
                        (currentState == OrderState.Type.NOT_STARTED))
                        txAllowed = TransactionUse.OPTIONAL;
                    break;
                case UPDATE_ORDER:
                    if ((targetState == OrderState.Type.FAILED) ||
                        ((currentState == OrderState.Type.IN_PROGRESS) &&
                         (targetState == OrderState.Type.AMENDING)))
                        txAllowed = TransactionUse.OPTIONAL;
                    break;
                default:
                    txAllowed = TransactionUse.PROHIBITED;
                    break;
            }
        }
        else {
            switch (transactionType) {
                //this handles the calls where no target state is set
                case SUSPEND_ORDER:
                    //can suspend a running order from an internal client as required,
                    //otherwise it is optional in these states
                    if ((currentState == OrderState.Type.IN_PROGRESS) && isClientInternal) {
                        txAllowed = TransactionUse.REQUIRED;
                    }
                    else if ((currentState == OrderState.Type.IN_PROGRESS) ||
                             (currentState == OrderState.Type.NOT_STARTED) ||
                             (currentState == OrderState.Type.AMENDING) ||
                             (currentState == OrderState.Type.CANCELLING) ||
                             (currentState == OrderState.Type.WAITING))
                    {
                        txAllowed = TransactionUse.OPTIONAL;
                    }
                    break;

                case RESUME_ORDER:
                    if (currentState == OrderState.Type.SUSPENDED)
                    {
                        txAllowed = TransactionUse.OPTIONAL;
                    }
                    else if (currentState == OrderState.Type.CANCELLED) {
                        //if an orchestration order then its already been cancelled, cannot resume
                        if (!isOrchestrationOrder)
                            txAllowed = TransactionUse.OPTIONAL;
                    }
                    else if (currentState == OrderState.Type.AMENDING) {
                        if (isClientInternal)
                            txAllowed = TransactionUse.REQUIRED;
                    }
                    else if (currentState == OrderState.Type.WAITING_FOR_REVISION) {
                        if (isClientInternal)
                            txAllowed = TransactionUse.REQUIRED;
                        else
                            txAllowed = TransactionUse.OPTIONAL;
                    }
                    break;
                case CANCEL_ORDER:
                    //can cancel an order in any state except amending, cancelled or aborted
                    if ((currentState == OrderState.Type.NOT_STARTED) ||
                        (currentState == OrderState.Type.CANCELLING) ||
                        (currentState == OrderState.Type.SUSPENDED) ||
                        (currentState == OrderState.Type.WAITING_FOR_REVISION) ||
                        (currentState == OrderState.Type.IN_PROGRESS) ||
                        (currentState == OrderState.Type.FAILED) ||
                        (currentState == OrderState.Type.WAITING) ||
                        (currentState == OrderState.Type.COMPLETED))
                    {
                        txAllowed = TransactionUse.OPTIONAL;
                    }
                    break;
                case PROCESS_AMENDMENT:
                    if ((currentState == OrderState.Type.NOT_STARTED) ||
                            (currentState == OrderState.Type.CANCELLING) ||
                            (currentState == OrderState.Type.IN_PROGRESS))
                        txAllowed = TransactionUse.OPTIONAL;
                    else if ((currentState == OrderState.Type.AMENDING) ||
                             (currentState == OrderState.Type.WAITING_FOR_REVISION) ||
                             (currentState == OrderState.Type.WAITING))
                    {
                        txAllowed = TransactionUse.REQUIRED;
                    }
                    break;
                case RAISE_EXCEPTION:
                    //only allowed while the order is in progress
                    if (currentState == OrderState.Type.IN_PROGRESS)
                        txAllowed = TransactionUse.OPTIONAL;
                    break;
                case FAIL_ORDER:
                    //can be called from any state EXCEPT COMPLETED, CANCELLED, FAILED, AMENDING, CANCELLING
                    if (isClientInternal)
                        txAllowed = TransactionUse.REQUIRED;
                    else if ((currentState == OrderState.Type.NOT_STARTED) ||
                        (currentState == OrderState.Type.IN_PROGRESS) ||
                        (currentState == OrderState.Type.SUSPENDED) ||
                        (currentState == OrderState.Type.WAITING_FOR_REVISION) ||
                        (currentState == OrderState.Type.WAITING))
                    {
                        txAllowed = TransactionUse.OPTIONAL;
                    }
                    break;
                case ABORT_ORDER:
                    //can abort an order from any state except completed and aborted
                    if ((currentState == OrderState.Type.NOT_STARTED) ||
                        (currentState == OrderState.Type.CANCELLING) ||
                        (currentState == OrderState.Type.SUSPENDED) ||
                        (currentState == OrderState.Type.WAITING_FOR_REVISION) ||
                        (currentState == OrderState.Type.IN_PROGRESS) ||
                        (currentState == OrderState.Type.CANCELLED) ||
                        (currentState == OrderState.Type.FAILED) ||
                        (currentState == OrderState.Type.AMENDING) ||
                        (currentState == OrderState.Type.WAITING))
                    {
                       txAllowed = TransactionUse.OPTIONAL;
                    }
                    break;
                case MANAGE_ORDER_FALLOUT:
                    //fallout must be an externally visible call, needs to be optional
                    if ((currentState == OrderState.Type.FAILED) ||
                        (currentState == OrderState.Type.AMENDING) ||
                        (currentState == OrderState.Type.CANCELLING) ||
                        (currentState == OrderState.Type.IN_PROGRESS) ||
                        (currentState == OrderState.Type.SUSPENDED)	||
                        (currentState == OrderState.Type.WAITING_FOR_REVISION))
                    {
                        txAllowed = TransactionUse.OPTIONAL;
                    }
                    break;
                case START_ORDER:
                    //required from the WAITING state for internal clients
                    if ((currentState == OrderState.Type.WAITING) && isClientInternal)
                        txAllowed = TransactionUse.REQUIRED;
                    break;
                case PROCESS_TASK:
                    //process task is required from the in progress and initial state
                    if ((currentState == OrderState.Type.IN_PROGRESS) ||
                        (currentState == OrderState.Type.NOT_STARTED)) {
                        txAllowed = TransactionUse.REQUIRED;
                    }
                    break;
                case SUBMIT_AMENDMENT:
                    // Can amend during NOT_STARTED, CANCELLING, SUSPENDED, WAITING_FOR_REVISION,
                    //     IN_PROGRESS, AMENDING, FAILED, WAITING.
                    // Cannot amend during COMPLETED, CANCELLED, ABORTED
                    if ((currentState == OrderState.Type.NOT_STARTED) ||
                            (currentState == OrderState.Type.CANCELLING) ||
                            (currentState == OrderState.Type.SUSPENDED) ||
                            (currentState == OrderState.Type.WAITING_FOR_REVISION) ||
                            (currentState == OrderState.Type.IN_PROGRESS) ||
                            (currentState == OrderState.Type.AMENDING) ||
                            (currentState == OrderState.Type.FAILED) ||
                            (currentState == OrderState.Type.WAITING))
                    {
                        txAllowed = TransactionUse.OPTIONAL;
                    }

                    break;
                case DELETE_ORDER:
                    //optional from the non-active states
                    if ((currentState == OrderState.Type.CANCELLED) ||
                        (currentState == OrderState.Type.NOT_STARTED) ||
                        (currentState == OrderState.Type.COMPLETED) ||
                        (currentState == OrderState.Type.ABORTED ))
                    {
                        txAllowed = TransactionUse.OPTIONAL;
                    }
                    break;
                case UPDATE_ORDER:
                    //Required from CANCELLING and AMENDING, optional from the other listed states
                    if ((currentState == OrderState.Type.NOT_STARTED) ||
                        (currentState == OrderState.Type.CANCELLED) ||
                        (currentState == OrderState.Type.SUSPENDED) ||
                        (currentState == OrderState.Type.WAITING_FOR_REVISION) ||
                        (currentState == OrderState.Type.IN_PROGRESS) ||
                        (currentState == OrderState.Type.COMPLETED) ||
                        (currentState == OrderState.Type.FAILED) ||
                        (currentState == OrderState.Type.ABORTED) ||
                        (currentState == OrderState.Type.WAITING))
                    {
                        txAllowed = TransactionUse.OPTIONAL;
                    }
                    else if ((currentState == OrderState.Type.CANCELLING) ||
                             (currentState == OrderState.Type.AMENDING)) {
                        txAllowed = TransactionUse.REQUIRED;
                    }
                    break;
                case COMPENSATE_TASK:
                    //required while compensation is running
                    if ((currentState == OrderState.Type.AMENDING) || (currentState == OrderState.Type.CANCELLING))
                        txAllowed = TransactionUse.REQUIRED;
                    break;
                default:
                    //for any of the calls that were not set prohibit
                    txAllowed = TransactionUse.PROHIBITED;
                    break;
            }
        }
        return txAllowed;
    }

    /**
     * converts a task execution mode to the transaction that is used to process
     * the execution mode
     * note: because we are treating these as transactions, even though they are not,
     * if this behaves differently for 2 of the same functions we need an extra
     * identifier to differentiate them
     */
    public static OrderStateTransaction.Type getTransTypeForExecMode(
        TaskExecutionMode.Type executionMode)
    {
        switch (executionMode)
        {
            // Every compensating execution mode, including the failed variants, maps to
            // COMPENSATE_TASK. All other modes, including DO and FAILED_DO, map to PROCESS_TASK.
            case UNDO: case REDO: case AMEND_DO: case FAILED_UNDO:
            case FAILED_REDO: case FAILED_AMEND_DO:
                return OrderStateTransaction.Type.COMPENSATE_TASK;
            default:
                return OrderStateTransaction.Type.PROCESS_TASK;
        }
    }

    public static void checkOrderChangeTransactionAllowed(MetaData metaData,
                                                          XMLDataFormatFactory formatFactory,
                                                          UserInfo userInfo,
                                                          long orderID,
                                                          long orderHistoryID)
                                                          throws SQLException, OMSException
    {
        checkOrderChangeTransactionAllowed(metaData, formatFactory, userInfo, orderID, orderHistoryID, 0);
    }

    public static void checkOrderChangeTransactionAllowed(MetaData metaData,
            XMLDataFormatFactory formatFactory, UserInfo userInfo,
            long orderID, long orderHistoryID, long domainId) throws SQLException, OMSException
    {
        CachedOrder cachedOrder = OrderViewAndData.getCachedOrder(metaData,
            formatFactory, orderID, domainId);
        // With no history id, this is checked as an order update. With a history id, the task's
        // execution mode decides between processing and compensating the task.
        if (orderHistoryID == OrderTransactionHelper.ORD_HIST_NO_ID)
        {
            checkTransactionAllowed(cachedOrder,
                OrderStateTransaction.Type.UPDATE_ORDER, userInfo, domainId);
        }
        else
        {
            boolean isTaskAccepted = false;
            OrderCacheManager.OrderHistoryCacheNode processHistory =
                OrderViewAndData.getOrderHistoryCacheNode(metaData, orderID, orderHistoryID);
            TaskExecutionMode.Type executionMode;
            // Uses the cached history node when there is one, and falls back to loading the order
            // for that history id.
            if (processHistory != null) {
                executionMode = processHistory.getExecutionMode();
                // Compares the history state id with ACCEPTED to set isTaskAccepted.
                isTaskAccepted =
                    processHistory.getState().getID() == State.ACCEPTED;
            }
            else {
                Order order = OrderViewAndData.getOrderByHistoryId(OrderCacheManager.NO_ORDER_DATA_FORMAT, metaData, orderID,
                    orderHistoryID, false, null, false, true, domainId);
                executionMode = order.getExecutionMode();
                isTaskAccepted = order.getState().getID() == State.ACCEPTED;
            }
            checkTransactionAllowed(cachedOrder,
                executionMode, userInfo, false, isTaskAccepted, domainId);
        }
    }

    /**
     * determines if a task is editable
     * @param cachedOrder - cached order pobject of th e order being evaluated
     * @param isEditable - passed in default if the order can be edited
     * @param executionMode - run mode of the task
     * @return - true if it can be edited, false if it cannot
     * @throws OMSException - if the order transaction check fails
     */
    public static boolean isTaskEditable(CachedOrder cachedOrder, boolean isEditable,
                                         TaskExecutionMode.Type executionMode,
                                         long orderHistId, MetaData metadata,
                                         UserInfo userInfo)
                                          throws OMSException
    {
        // A caller default of false is never overridden.
        if (!isEditable)
            return isEditable;
        OrderState.Type orderState = cachedOrder.getOrderState();


        // During amending or cancelling, only tasks that are compensating (not DO or FAILED_DO)
        // can be edited. A null execution mode fails validation here.
        if ( (orderState == OrderState.Type.AMENDING ) ||
             (orderState == OrderState.Type.CANCELLING)) {
            Validate.notNull( executionMode, "Execution Mode is not set");
            switch(executionMode) {
            case DO: case FAILED_DO:
                isEditable = false;
                break;
            default:
                isEditable = true;
                break;
            }
        }
        else if (orderHistId > 0 &&
                !((orderState == OrderState.Type.CANCELLED) ||
                  (orderState == OrderState.Type.COMPLETED) ||
                  (orderState == OrderState.Type.FAILED)    ||
                  (orderState == OrderState.Type.ABORTED)   ||
                  (orderState == OrderState.Type.WAITING)) )
        {
            if((orderState == OrderState.Type.SUSPENDED) ||
               (orderState == OrderState.Type.WAITING_FOR_REVISION)) {
                // Not allowed
                isEditable = false;
            }
            else {
                // all others are optional
                isEditable = true;
            }
        }
        else //processing from top level order
        {
            try
            {
                OrderTransactionHelper.checkTransactionAllowed(cachedOrder,
                    OrderStateTransaction.Type.UPDATE_ORDER, userInfo);
            }
            catch (OrderTransactionNotAllowedException oe)
            {
                // Any refusal, including an undefined transaction or a permission failure, only
                // marks the task as not editable. Other OMSExceptions still propagate.
                isEditable = false;
            }
        }

        return isEditable;
    }

    public static void completeOrderTransition(OrderEventHelper eventHelper,
                                               long orderId,
                                               String author,
                                               String reason,
                                               OrderTypeNSource typeNSource)
    throws OMSException, SQLException
    {
        try
        {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Found order with order id : ["+orderId+"]  to transition");
            }
            MetaData metadata = MetaDataManager.getMetaData();
            XMLDataFormatFactory formatFactory = XMLDataFormatFactory.getThreadLocalXMLDataFormatFactory();
            completeOrderTransition(eventHelper, orderId, author, reason, metadata,
                formatFactory, typeNSource);
        }
        catch (OMSException omse) {
            LOG.error("Failed to complete transition for order[" + orderId +
                      "]", omse);
            throw omse;
        }
        catch (SQLException sqle) {
            LOG.error("Failed to complete transition for order[" + orderId +
                      "]", sqle);
            throw sqle;
        }
    }

    /**
     * Transitions the orders the query reports as ready, then the candidate orders that have no
     * running task.
     *
     * @param eventHelper - order event helper
     * @param slotRange - slot range of this cluster member
     * @param highActivityOrders - orders of high activity on this cluster member
     * @throws OMSException
     * @throws SQLException
     */
    public static void checkForOrdersToTransition(OrderEventHelper eventHelper, ClusterMemberSlotRange slotRange, Long [] highActivityOrders) throws OMSException, SQLException
    {
        GetOrderTransitionProxy proxy = new GetOrderTransitionProxy(slotRange, highActivityOrders);
        try
        {
            proxy.execute();

            List<GetOrderTransitionProxy.OrderToTransition> orders = proxy.getOrders();
            List<GetOrderTransitionProxy.OrderToTransition> candidateOrders = proxy.getCandidateOrders();
            if (orders.isEmpty() && candidateOrders.isEmpty()) {
                return;
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug("Found [" + orders.size() + "] orders to transition, check [" + candidateOrders.size() + "] orders to transition");
            }
            MetaData metadata = MetaDataManager.getMetaData();
            XMLDataFormatFactory formatFactory = XMLDataFormatFactory.getThreadLocalXMLDataFormatFactory();

            for (GetOrderTransitionProxy.OrderToTransition orderToTransition : orders) {
                completeOrderTransition(eventHelper, orderToTransition.getOrderId(), orderToTransition.getAuthor(),
                    orderToTransition.getReason(), metadata, formatFactory,
                    metadata.getOrderTypeNSource(orderToTransition.getOrderType(), orderToTransition.getOrderSource()));
            }

            MultiValueMap<Long, GetOrderTransitionProxy.TaskInstance> tasksToCheck = proxy.getTasks();
            for (GetOrderTransitionProxy.OrderToTransition orderToTransition : candidateOrders) {
                if (!hasRunningTasks(orderToTransition.getOrderId(), tasksToCheck)) {
                    completeOrderTransition(eventHelper, orderToTransition.getOrderId(), orderToTransition.getAuthor(),
                        orderToTransition.getReason(), metadata, formatFactory,
                        metadata.getOrderTypeNSource(orderToTransition.getOrderType(), orderToTransition.getOrderSource()));
                }
            }
        }
        catch (ProxyException pe) {
            LOG.error("Failed to execute GetOrderTransitionProxy", pe);
        }
        finally {
            AbstractProxy.closeQuietly(proxy);
        }
    }

    /**
     * An order has running tasks if any of its tasks is not excluded from the grace period. Orders
     * without entries in the map count as having none.
     */
    private static boolean hasRunningTasks(long orderId, MultiValueMap<Long, GetOrderTransitionProxy.TaskInstance> tasksToCheck)
    {
        if (tasksToCheck == null || tasksToCheck.isEmpty()) {
            return false;
        }
        Collection<GetOrderTransitionProxy.TaskInstance> tasks = tasksToCheck.getCollection(orderId);
        if (tasks != null) {
            for (GetOrderTransitionProxy.TaskInstance task : tasks) {
                if (!CompleteOrderHandlerEJB.isTaskExcludedFromGracePeriod(orderId, task.getHistId(),
                    task.getTaskId(), task.getAuthor())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Complete order transition by sending event about it
     *
     * @param eventHelper - order event helper
     * @param orderId - ID of the order
     * @param author - author of the transition
     * @param reason - reason of the transition
     * @param metaData - instance of <code>MetaData</code>
     * @param formatFactory - format factory
     * @param typeNSource - order type and source for the order
     * @throws OMSException
     * @throws SQLException
     */
    public static void completeOrderTransition(OrderEventHelper eventHelper,
                                               long orderId,
                                               String author,
                                               String reason,
                                               MetaData metaData,
                                               XMLDataFormatFactory formatFactory,
                                               OrderTypeNSource typeNSource
                                               )
    throws OMSException, SQLException
    {
        CompleteOrderStateTxnAsyncProxy completeTxnAsyncProxy =
            new CompleteOrderStateTxnAsyncProxy();
        try {
            // Only the cluster member that owns the order completes its transition. On any other
            // member the event is dropped without error.
            if (!BusinessRequestBalancer.instance().isOrderLocal(orderId)) {
                if (LOG.isDebugEnabled())
                    LOG.debug("Retrieved and ignoring event for order[" + orderId +
                    "] owned by remote cluster member");
                return;
            }

            // drop the cached copy of the order
            OrderViewAndData.removeOrderFromCache(orderId);
            // register the order with the current transaction
            BusinessRequestBalancer.instance().addOrderToTransaction(orderId);

            completeTxnAsyncProxy.setOrderId(orderId);
            // collect the order jeopardy checks for the possible target states
            Collection<OrderJeopardyTimerCheckSQLData> orderJeopardyTimerChecksProxyInput =
                new HashSet<OrderJeopardyTimerCheckSQLData>();
            Collection<OrderState.Type> toStates =
                Arrays.asList(OrderState.Type.AMENDING, OrderState.Type.CANCELLING,
                    OrderState.Type.FAILED, OrderState.Type.SUSPENDED);
            // Jeopardy checks are gathered for every state this completion can end in, with
            // NO_STATE as the from-state. The proxy then works out which state was actually
            // reached.
            checkOrderJeopardyTimers(orderId, typeNSource, toStates,
                orderJeopardyTimerChecksProxyInput, OrderState.Type.NO_STATE);
            // The check data is passed to the proxy only when at least one check was found.
            if (!orderJeopardyTimerChecksProxyInput.isEmpty()) {
                completeTxnAsyncProxy.setOrderJeopardyTimerChecksData(orderJeopardyTimerChecksProxyInput);
            }
            completeTxnAsyncProxy.execute();
            Collection<OrderJeopardyTimerSQLData> orderJeopardyTimers =
                completeTxnAsyncProxy.getOrderJeopardyTimers();
            OrderState.Type orderJeopardyTimerCheckState =
                completeTxnAsyncProxy.getOrderStateCheckedByJeopardyTimerAsType();

            // Converts the numeric state ids returned by the proxy into enum values.
            OrderState.Type orderState = OrderState.Type.valueOf(completeTxnAsyncProxy.getOrderStateId());
            OrderState.Type targetOrderState = OrderState.Type.valueOf(completeTxnAsyncProxy.getTargetOrderStateId());

            // The state returned by the proxy is written back before the order is reloaded, so the
            // switch below branches on the state after the transition.
            OrderViewAndData.setOrderState(metaData, orderId, orderState, targetOrderState);
            CachedOrder order = OrderViewAndData.getCachedOrder(metaData, formatFactory, orderId);
            if (LOG.isDebugEnabled()) {
                LOG.debug("Completing transition to " + order.getOrderState().valueAsString() +
                          " for order " + order.getOrderId() + ". Reason: " + reason);
            }
            OrderState.Type theState = order.getOrderState();
            switch (theState)
            {
                case AMENDING:
                    if (LOG.isDebugEnabled())
                        LOG.debug("Amending order " + order.getOrderId() + " with amendment order " +
                              order.getAmendmentOrderId() + " amendment histSeqId " + order.getAmendmentHistId());
                    // AMENDING and CANCELLING both run the follow-up before sending the
                    // compensation start event. An amendment compensates against the amendment
                    // order and its history id. A cancellation passes the order itself and
                    // ORD_HIST_NO_ID.
                    orderStateChangeFollowup(order, author, reason, theState, theState,
                        orderJeopardyTimers, orderJeopardyTimerCheckState);
                    AmendHelper.sendOrderStartCompensationEvent(
                        JMSHelper.instance("mslv/provisioning/internal/ejb/orderupdates"),
                        author, order.getOrderId(), order.getAmendmentOrderId(),
                        order.getAmendmentHistId(), order.getCompensationId(),
                        order.getCompensationType(), order.getPriority());
                    break;
                case CANCELLING:
                    orderStateChangeFollowup(order, author, reason, theState, theState,
                        orderJeopardyTimers, orderJeopardyTimerCheckState);
                    AmendHelper.sendOrderStartCompensationEvent(
                        JMSHelper.instance("mslv/provisioning/internal/ejb/orderupdates"),
                        author, order.getOrderId(), order.getOrderId(), OrderTransactionHelper.ORD_HIST_NO_ID,
                        order.getCompensationId(), order.getCompensationType(), order.getPriority());
                    break;
                case FAILED:
                case SUSPENDED:
                    orderStateChangeFollowup(order, author, reason, theState, theState,
                        orderJeopardyTimers, orderJeopardyTimerCheckState);
                    break;
                // Any other resulting state only logs an error. No follow-up runs and no event is
                // sent for it.
                default:
                    LOG.error("Unexpected order state transition " + order.getOrderState());
                    break;
            }
        }
        catch (OMSException omse) {
            LOG.error("Failed to complete grace period transition for order[" + orderId +
                      "]", omse);
            throw omse;
        }
        catch (ProxyException pe) {
            LOG.error("Failed to execute GetOrderTransitionProxy for order[" + orderId +
                      "]", pe);
            throw new OMSException(pe.getMessage(), pe);
        }
        catch (SQLException sqle) {
            LOG.error("Failed to complete grace period transition for order[" + orderId +
                      "]", sqle);
            throw sqle;
        }
        finally {
            // The proxy is always closed, including after the early return for orders owned by a
            // remote member.
            AbstractProxy.closeQuietly(completeTxnAsyncProxy);
        }
    }

    /**
     * Post follow-up after order transition to sending events to other applications
     *
     * @param eventHelper
     *            - order event helper
     * @param creationDate
     *            - event creation date
     * @param cachedOrder
     *            - cached order
     * @param transitionStartDate
     *            - transition start date
     * @param fromState
     *            - from order state
     * @param toState
     *            - to order state
     * @param userName
     *            - user name
     * @param transitionDescription
     *            - transition description
     * @param orderJeopardyTimerSQLDataList
     * @param orderJeopardyTimerCheckState - order state used by order jeopardy check
     * @throws OMSException
     */
    public static void orderStateTransitionFollowup(OrderEventHelper eventHelper, Date creationDate,
                                                    CachedOrder cachedOrder, Date transitionStartDate, OrderState.Type fromState, OrderState.Type toState,
                                                    String userName, String transitionDescription,
                                                    Collection<OrderJeopardyTimerSQLData> orderJeopardyTimerSQLDataList,
                                                    OrderState.Type orderJeopardyTimerCheckState)
                                                    throws OMSException
    {
        // Jeopardy timers are scheduled before the state change event is sent. Discarding parked
        // messages runs before unparking, so messages that are discarded for a cancelled
        // orchestration order are never requeued.
        scheduleOrderJeopardyTimers(orderJeopardyTimerSQLDataList, orderJeopardyTimerCheckState);
        eventHelper.sendStateChangeEvent(creationDate, cachedOrder, transitionStartDate,
            fromState, toState, userName, transitionDescription);
        checkIfCanDiscardMessages(cachedOrder, fromState, toState);
        checkIfCanUnparkMessages(cachedOrder, fromState, toState);
    }

    public static void scheduleOrderJeopardyTimers(Collection<OrderJeopardyTimerSQLData> orderJeopardyTimerSQLDataList,
            OrderState.Type orderJeopardyTimerCheckState) throws OMSException
    {
        Collection<OrderJeopardyTimer> orderJeopardyTimers = new ArrayList<OrderJeopardyTimer>();
        // NO_STATE means the proxy checked no state for jeopardy. In that case no timers are
        // scheduled, even if timer data is present.
        if (!OrderState.Type.NO_STATE.equals(orderJeopardyTimerCheckState)
            && orderJeopardyTimerSQLDataList != null) {
            try {
                for (OrderJeopardyTimerSQLData ojTimer : orderJeopardyTimerSQLDataList) {
                    // Any new notification id is registered in the metadata first, with cartridge
                    // id 0, so that every timer references a notification that already exists when
                    // the timers are scheduled.
                    long cartridgeId = 0L;
                    boolean isNotificationIdNew = ojTimer.isIdNew();

                    if (isNotificationIdNew) {
                        OrderJeopardyDefinitionModelFactory ojModelFactory =
                            MetaDataManager.getMetaData().getOrderJeopardyDefinitionModelFactory();
                        ((OrderJeopardyDefinitionModelFactoryImpl)ojModelFactory).addOperationalNotificationIntoMetadata(
                                ojTimer.getNotificationId(), ojTimer.getTimerMnemonic(), cartridgeId);
                    }
                }

                OrderJeopardyManager ojMgr = OrderJeopardyManagerFactory.getInstance();
                for (OrderJeopardyTimerSQLData ojTimer : orderJeopardyTimerSQLDataList) {
                    orderJeopardyTimers.add(ojTimer);
                }
                ojMgr.scheduleTimers(orderJeopardyTimers);
            } catch (Exception x) {
                throw new OMSException(x.getMessage(), x);
            }
        }
    }

    /**
     * Follow up after order transition to sending events to other applications
     *
     *
     * @param order
     *            - cached order
     * @param userID
     *            - user id
     * @param reason
     *            - reason
     * @param fromOrderState
     *            - from order state
     * @param toOrderState
     *            - to order state
     * @throws OMSException
     */
    public static void orderStateChangeFollowup(CachedOrder order, String userID,
        String reason, OrderState.Type fromOrderState, OrderState.Type toOrderState,
        Collection<OrderJeopardyTimerSQLData> orderJeopardyTimers,
        OrderState.Type orderJeopardyTimerCheckState) throws OMSException {
        OrderEventHelper orderEventHelper = OrderEventHelper.instance();
        Date date = orderEventHelper.getTransitionDate();
        orderStateTransitionFollowup(orderEventHelper, date, order, date,
            fromOrderState, toOrderState, userID, reason, orderJeopardyTimers,
            orderJeopardyTimerCheckState);
    }

    /**
     * CheckTransition method which take into account the already running state transition
     * if the checked one is CANCELLED or AMENDMENT
     *
     * @param order
     * @param transactionType
     * @param user
     * @throws OrderTransactionNotAllowedException
     * @throws OMSException
     */
    public static void checkCompensationAllowed(
            CachedOrder order,
            OrderStateTransaction.Type transactionType,
            UserInfo user)
            throws OrderTransactionNotAllowedException, OMSException {
        // Only cancellation and amendment processing are refused while the order is still in
        // compensation. Other transaction types pass through.
        if (transactionType == OrderStateTransaction.Type.CANCEL_ORDER
              || transactionType == OrderStateTransaction.Type.PROCESS_AMENDMENT) {
            boolean orderInCompensation = OrderViewAndData.isOrderInCompensation(order.getOrderId());
            if (orderInCompensation) {
                OrderTypeNSource orderTypeNSource = order.getOrderTypeNSource();
                MetaData metaData = MetaDataManager.getMetaData();
                OrderStatePolicy policy = metaData.getOrderStatePolicy(
                    orderTypeNSource.getOrderStatePolicyId());
                throw new TransactionProhibitedInStateException(policy, order.getOrderId(), transactionType,
                    order.getOrderState(), order.getOrderTargetState(), user.getName(),
                    "Attempt to perform a transaction that is prohibited in the current order because order is still in amending.");
            }
        }
    }

    /**
     * Check the parked messages and see if any messages can be brought back
     * into the main queue based on an order state change and if they can be,
     * put them there.
     *
     * The search criteria for this method is to only re-queue messages that
     * were parked due to order life cycle.
     *
     * w.g: see if any orchestration messages that were waiting for the order
     * state to switch to amending can be processed now that the order state
     * changed
     *
     * @param order
     * @param fromState
     * @param toState
     */
    private static void checkIfCanUnparkMessages(CachedOrder order, OrderState.Type fromState, OrderState.Type toState) {
        MessagePersistenceManager msgPersistenceMgr = getMessagePersistenceManager();

        if (LOG.isDebugEnabled())
        {
            LOG.debug("Checking parked messages for order [order:" + order.getOrderId() +
                ";fromState:" + fromState + ";toState:" + toState + "]");
        }

        try
        {
            Condition unparkCondition = new OrderStateTransitionUnparkCondition(fromState, toState);
            // Parked messages are requeued only when the transition satisfies the unpark
            // condition, and only messages parked for the order life cycle are affected.
            if (msgPersistenceMgr.checkConditions(unparkCondition))
            {
                msgPersistenceMgr.requeueParkedMessages(order.getOrderId(),
                    MessagePersistenceManager.ParkingReason.ORDER_LIFECYCLE);
            }
        }
        catch (Exception e)
        {
            LOG.error("Unable to requeue parked messages for order " + order.getOrderId() + ": " +
                e.getMessage(), e);
        }
    }

    /**
     * Check the post commit order state change against that persisted using conditions to see
     * if any parked messages can be discarded.
     *
     * @param order
     * @param fromState
     * @param toState
     */
    private static void checkIfCanDiscardMessages(CachedOrder order, OrderState.Type fromState, OrderState.Type toState) {
        long orderSeqId = order.getOrderId();
        if (LOG.isDebugEnabled())
        {
            LOG.debug("Checking parked message discards for order [order:" + orderSeqId +
                ";fromState:" + fromState + ";toState:" + toState + "]");
        }

        MessagePersistenceManager mgr = getMessagePersistenceManager();
        try
        {
            boolean isOrchestrationOrder = AppServerOrchestrationPlanManagerFactory.hasOrchestrationProcess(orderSeqId);

            Condition discardCancelledOrchestrationCondition = new
                CancelledOrchestrationOrderDiscardCondition(orderSeqId, isOrchestrationOrder, toState);
            if (mgr.checkConditions(discardCancelledOrchestrationCondition))
            {
                mgr.removeParkedMessages(orderSeqId);
            }
        }
        catch (Exception e)
        {
            LOG.error("Unable to discard parked messages for order " + orderSeqId + ": " +
                e.getMessage(), e);
        }
    }

    private static MessagePersistenceManager getMessagePersistenceManager()
    {
        return msgPersistenceMgr;
    }

    /**
     * This replaces the shared static manager for every caller in the JVM. Both message-checking
     * methods read it through getMessagePersistenceManager.
     */
    public static void setMessagePersistenceManager(MessagePersistenceManager mgr)
    {
        msgPersistenceMgr = mgr;
    }
}
