/*
 * Completes the current task of an order. The requested status is checked against the task and the
 * order state policy, then OrderTransitionProxy moves the order in the database. Its results drive
 * what follows: a new orchestration plan, compensation, completion of order components and
 * completion of the whole order. A submitted amendable order is first matched by key to an
 * existing order, and the amendment is applied as data updates, queued, or turned into
 * compensation, with a grace period taken from the policy and from running tasks. Request values
 * live in instance fields read by the helpers, and a per-thread flag per order marks its caches
 * for release.
 */
package com.brivanex.oms.handler.completeorder;

import com.brivanex.oms.handler.transition.JMSEventSQLData;
import com.metasolv.oms.orderModel.x2002.x06.x25.GenericTaskType;
import com.metasolv.oms.orderModel.x2002.x06.x25.WaitForStrategyType;
import com.brivanex.oms.OMSException;
import com.brivanex.oms.amendorder.AddAmendmentHeaderInfo;
import com.brivanex.oms.amendorder.AmendHelper;
import com.brivanex.oms.dataaccesslayer.CallableProxy;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.handler.ConditionalTransitionNotSatisfiedException;
import com.brivanex.oms.handler.InternalErrorException;
import com.brivanex.oms.handler.InvalidProcessStatusException;
import com.brivanex.oms.handler.OrderKeyNotFoundException;
import com.brivanex.oms.handler.OrderNotFoundException;
import com.brivanex.oms.handler.OrderSatisfiedNoRuleException;
import com.brivanex.oms.handler.OrderTransactionNotAllowedException;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.handler.SubmitOlderVersionAmendmentException;
import com.brivanex.oms.handler.cancelorder.CancelOrderHandlerEJB;
import com.brivanex.oms.handler.getorder.GetOrderHandlerEJB;
import com.brivanex.oms.handler.lock.LockOrchestrationPlanProxy;
import com.brivanex.oms.handler.order.FulfillmentStateUpdater;
import com.brivanex.oms.handler.order.OrderAmendmentKeySQLData;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.cache.CachedOrder;
import com.brivanex.oms.handler.order.cache.OrderCacheManager;
import com.brivanex.oms.handler.order.compare.InitialAmendmentComparisonVisitor;
import com.brivanex.oms.handler.order.compare.OrchestrationOrderComparisonVisitor;
import com.brivanex.oms.handler.order.compare.OrderComparisonHelper;
import com.brivanex.oms.handler.order.compare.UpdateOrderComparisonVisitor;
import com.brivanex.oms.handler.resumeorder.ResumeOrderHandlerEJB;
import com.brivanex.oms.handler.suspendorder.SuspendOrderHandlerEJB;
import com.brivanex.oms.handler.transition.AmendmentMatchingProxy;
import com.brivanex.oms.handler.transition.AmendmentSQLData;
import com.brivanex.oms.handler.transition.AutomationEventInjector;
import com.brivanex.oms.handler.transition.GetLatestAmendmentVersionProxy;
import com.brivanex.oms.handler.transition.LoadOrchestrationPlanHistoryProxy;
import com.brivanex.oms.handler.transition.OrchestrationProcessSQLData;
import com.brivanex.oms.handler.transition.OrderTransitionProxy;
import com.brivanex.oms.handler.updateorder.UpdateOrderHandlerEJB;
import com.brivanex.oms.handler.util.GetCartridgeIDProxy;
import com.brivanex.oms.handler.util.OrderEventHelper;
import com.brivanex.oms.handler.util.OrderForPonrHelper;
import com.brivanex.oms.handler.util.OrderKeyHelper;
import com.brivanex.oms.handler.util.OrderTransactionHelper;
import com.brivanex.oms.jsp.processor.RequestProcessorSupport;
import com.brivanex.oms.jsp.xmlapi.XMLProcessorUtil;
import com.brivanex.oms.logging.OMSCatalogLogger;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;
import com.brivanex.oms.model.datadictionary.OrderTemplates;
import com.brivanex.oms.model.order.Order;
import com.brivanex.oms.model.order.OrderViewTemplate;
import com.brivanex.oms.model.order.ProcessPosition;
import com.brivanex.oms.model.order.Status;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.order.statePolicy.OrderStatePolicy;
import com.brivanex.oms.model.order.statePolicy.OrderStateTransaction;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.model.workgroup.Task;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.CompleteOrderRequest;
import com.brivanex.oms.request.GetOrderRequest;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.request.ResumeOrderRequest;
import com.brivanex.oms.request.SuspendOrderRequest;
import com.brivanex.oms.request.UpdateOrderRequest;
import com.brivanex.oms.response.CompleteOrderResponse;
import com.brivanex.oms.response.GetOrderResponse;
import com.brivanex.oms.response.Response;
import com.brivanex.oms.security.OMSSecurityException;
import com.brivanex.oms.view.rule.helper.JMSHelper;
import com.oracle.xmlns.communications.ordermanagement.model.AbstractExpressionRuleType;

import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.stream.StreamSource;

import oracle.communications.ordermanagement.cluster.BusinessRequestBalancer;
import oracle.communications.ordermanagement.compensation.CompensationAction;
import oracle.communications.ordermanagement.compensation.impl.CompensationStrategyEvaluator;
import oracle.communications.ordermanagement.context.SolutionContext;
import oracle.communications.ordermanagement.handler.order.CompleteOrderProxy;
import oracle.communications.ordermanagement.model.order.CompensationType;
import oracle.communications.ordermanagement.model.order.State;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.model.order.ViewTemplate;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationManager;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlanLockTimeoutException;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponent;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponentTask;
import oracle.communications.ordermanagement.orchestration.execution.dependency.OrderItemDependency;
import oracle.communications.ordermanagement.orchestration.execution.impl.AppServerFulfillmentStateProvider;
import oracle.communications.ordermanagement.orchestration.execution.impl.AppServerOrchestrationPlanManagerFactory;
import oracle.communications.ordermanagement.orchestration.execution.impl.AppServerOrderProviderImpl;
import oracle.communications.ordermanagement.orchestration.execution.provider.FulfillmentStateChangeLog;
import oracle.communications.ordermanagement.orchestration.execution.provider.FulfillmentStateProvider;
import oracle.communications.ordermanagement.orchestration.generation.OrchestrationPlanGeneratorException;
import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyTimerCheckSQLData;
import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyTimerSQLData;
import oracle.communications.ordermanagement.request.GetOrchestrationPlanRequest;
import oracle.communications.ordermanagement.response.GetOrchestrationPlanResponse;
import oracle.communications.ordermanagement.rule.XMLRuleException;
import oracle.communications.ordermanagement.rule.XQueryExpressionRuleHelper;
import oracle.communications.ordermanagement.rule.XQueryHelper;
import oracle.communications.ordermanagement.util.LinkedSet;
import oracle.communications.ordermanagement.util.ThreadLocalMap;
import oracle.communications.ordermanagement.util.io.StringBufferReader;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.GDuration;
import org.jaxen.JaxenException;
import org.jaxen.XPath;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Helpers such as getMetaData, getUserInfo, getFormatFactory, getOrderEventHelper, isOneOf and
 * setRollbackOnlyWithReason are inherited rather than declared here. process is the entry point.
 * The public static methods near the end cover grace period, cache flush, the compensation-plan
 * check and completeOrderInDB. They read no instance fields, so they can be called without a
 * handler or a request.
 */
public class CompleteOrderHandlerEJB extends AbstractHandlerEJB {

    /**
     * The same text goes with both places that move an order to COMPLETED: the end of process and
     * completeOrchestrationOrder.
     */
    private static final String ORDER_IS_COMPLETE_MESSAGE = "Order is complete";
    private static final Log LOG = LogFactory.getLog(CompleteOrderHandlerEJB.class);
    /**
     * SQL error codes that convertProxyException turns into OrchestrationPlanLockTimeoutException
     * when locking the orchestration plan fails.
     */
    private static final int[] ORCHESTRATION_PLAN_ERRORCODES = new int[]{20158};
    /**
     * Passed as the event interval to every AmendmentSQLData that processAmendment creates; no
     * other interval is ever used.
     */
    private static final long INFINITE_INTERVAL = Long.MAX_VALUE;
    /**
     * Metadata parameter name, built from the class name plus a suffix, that
     * lockOrchestrationPlanIfRequired reads for the lock timeout. When the parameter is absent,
     * the default of 30 below is used.
     */
    private static final String ORCH_PLAN_RELEASE_TIMEOUT_PARAM =
        CompleteOrderHandlerEJB.class.getName() + ".OrchPlanLock.Timeout";

    private static final int DEFAULT_ORCH_PLAN_RELEASE_TIMEOUT_PARAM = 30;

    /**
     * Per-thread flag per order marking the order cache as dirty.
     * Helps to identify if the order cache should be cleared or not.
     */
    private static final ThreadLocalMap<Long, Boolean> dirtyCache =
        new ThreadLocalMap<Long, Boolean>();


    /**
     * Per-request state: getRequestParameters fills these at the start of process and the private
     * helpers read them instead of taking arguments. Because of this, one instance serves one
     * request at a time, since a second call would overwrite the values of the first.
     */
    private long orderID;
    private long orderHistID;
    /**
     * Set to a fixed value in process and handed unchanged to both OrderTransitionProxy
     * constructions.
     */
    private long stateID;
    /**
     * Resolved by getRequestParameters, either directly from the request or by mnemonic. It is
     * never null once that method returns, because a missing status throws.
     */
    private Status status;
    private String userName;
    /**
     * The requesting user id. It is passed as the author to the transition proxy, the amendment
     * matching proxy and completeOrderInDB; userName is set from the same id in process.
     */
    private String author;
    /**
     * Taken from the request. process resets it to false when the cached order already has a
     * target state, which stops the web response from reporting the next workstream task.
     */
    private boolean isInWorkstream = false;

    /**
     * Either null or a non-blank string: getRequestParameters turns an empty or all-whitespace
     * reason into null.
     */
    private String reason;

    /**
     * Built by requireOrderKey from the order's type, source and cartridge mnemonics plus the key
     * value. lockAndMatchOrderOrSaveKey throws OrderKeyNotFoundException when it is still null for
     * a keyed order type.
     */
    private OrderAmendmentKeySQLData orderKey;
    /**
     * Created on first use by the lazy getters, and by process for the cancel handler. Being
     * transient, they are rebuilt after deserialisation rather than carried along.
     */
    private transient UpdateOrderHandlerEJB updateHandler;
    private transient ResumeOrderHandlerEJB resumeHandler;
    private transient CancelOrderHandlerEJB cancelHandler;

    /**
     * SQL error codes that process maps to OMSSecurityException; the array holds no codes.
     */
    private static final int[] NOT_AUTHORIZED_ERRORCODES = new int[] {};

    /**
     * Result codes of isNextTaskReady, switched on in process. Zero means the next manual
     * workstream task can be opened by this user; each negative value names the reason it cannot.
     */
    private final static int NEXT_TASK_IS_READY = 0;
    private final static int NEXT_TASK_NOT_IN_WORKSTREAM = -1;
    private final static int NEXT_TASK_NOT_FOUND = -2;
    private final static int NEXT_TASK_NOT_MANUAL = -3;
    private final static int NEXT_TASK_NOT_IN_USER_WORKGROUP = -4;
    // shared XQuery expression evaluator
    private static final XQueryExpressionRuleHelper XQUERY_EXPR_RULE_HELPER =
        new XQueryExpressionRuleHelper();

    /**
     * 100 days × 86,400 seconds = 8,640,000. getTaskLevelGracePeriod ignores any task grace period
     * above this and logs a warning; the days constant only feeds the text of that warning.
     */
    private static final long MAX_GRACE_PERIOD = 8640000L; // 100 days in second
    private static final long MAX_GRACE_PERIOD_IN_DAYS = 100L;
    /**
     * Key under which the order-level grace period is placed in the XQuery context, so a task's
     * wait-for expression can read it as an external variable.
     */
    private static final String ORDER_LIFECYCLE_GRACE_PERIOD = "gracePeriod";

    /**
     * Simple enumeration class to define the grace period values
     */
    public static enum GracePeriod  {
        /**
         * WAIT (-1) and IMMEDIATE (0) are markers, while positive values are seconds. Both markers
         * sort below every real duration, so Math.max in getTaskLevelGracePeriod prefers any
         * positive task value. For example, max(-1, 0) is 0, and max(0, 3600) is 3600.
         */
        WAIT(-1L),      // wait for active tasks - default value
        IMMEDIATE(0L)  // immediate amendment without any grace period wait
        ;

        private final long value;
        private GracePeriod(final long value) {
            this.value = value;
        }
        public long getValue() {
            return this.value;
        }
    }

    // EJB container methods

    public Response process(Request request)
            throws OMSException, SQLException, ProxyException {
        // Only read by the debug message in the web-client branch.
        boolean eventRaised = false;
        // Stays NO_STATE unless this call creates an orchestration plan. In that case it holds the
        // state of the plan's order. It then decides whether the proxy's new order state is
        // applied, whether the order moves to WAITING or IN_PROGRESS, and which state jeopardy
        // timers are checked against.
        OrderState.Type orchestrationOrderStartingState = OrderState.Type.NO_STATE;
        try {
            // Must run first: every later step reads the orderID, orderHistID, status, reason and
            // author fields it fills.
            getRequestParameters(request);
            OMSCatalogLogger.logOrderChange(orderID, orderHistID, "complete");
            // Starts with the requested domain, but is overwritten with the cached order's own
            // domain. All later checks and the transition therefore run in the domain the order
            // belongs to, whatever the caller asked for.
            long reqDomainId = ((CompleteOrderRequest) request).getRequestedDomainId();
            CachedOrder cachedOrder = null;
            try {
                cachedOrder =
                OrderViewAndData.getCachedOrder(getMetaData(), getFormatFactory(),  orderID, ((CompleteOrderRequest) request).getRequestedDomainId());
                // Cross domain validation , irrespective of admin privilege
                reqDomainId = cachedOrder.getDomainId() ;
            } catch (SQLException x) {
                // Thrown as an OMSException, so the handler at the end of process drops the order
                // from the cache before it leaves.
                throw new OMSException("Error completing order [" + orderID + "] task ",x);
            }
            // userName and author both come from the request's user id; userName is used for data
            // loads and the requests built by helpers.
            userName = request.getUserID();
            stateID = 4;
            long priviledge = 0;

            //get the order for this task
            Order order = OrderViewAndData.getOrderByHistoryId(OrderCacheManager.NO_ORDER_DATA_FORMAT,getMetaData(), orderID, orderHistID, false, userName, true,request.isClientType(Request.INTERNAL_CLIENT), reqDomainId);
            // The task at the given history entry decides which transaction check and which
            // transition branch follow. Its configured statuses must include the requested one;
            // for example, a status that is not configured for the task ends in
            // InvalidProcessStatusException before anything changes.
            Task task = order.getTask();
            Set<Status> statuses =getMetaData().getStatuses(task);
            // validate the status for this task
            if (! statuses.contains(status)){
                throw new InvalidProcessStatusException(
                    "status " + "'" + status.getDescription() + " ["+ status.getMnemonic() +"]" +
                    "' is not valid for task " + "'"+task.getDescription() +
                    " ["+task.getMnemonic() + "]" + "'");
            }
            // Inputs and outputs for jeopardy timers. The checks are gathered in a set so repeated
            // entries collapse, and the timer list is later replaced by what the transition proxy
            // reports.
            Collection<OrderJeopardyTimerCheckSQLData> orderJeopardyTimerChecks =
                    new HashSet<OrderJeopardyTimerCheckSQLData>();
            Collection<OrderJeopardyTimerSQLData> orderJeopardyTimers =
                    new LinkedList<OrderJeopardyTimerSQLData>();
            // Three cases pick the transaction to check. Delete on a creation task checks
            // DELETE_ORDER. Submit on a creation task of a cancelled order checks RESUME_ORDER.
            // Anything else is checked against the execution mode, the internal-client flag,
            // whether the task state is ACCEPTED, and the order's domain.
            if ((status.getID() == Status.STATUS_DELETE) &&
                (task.getType() == Task.CREATION_TYPE)) {
                OrderTransactionHelper.checkTransactionAllowed(cachedOrder,
                                                               OrderStateTransaction.Type.DELETE_ORDER,
                                                               getUserInfo());
            }
            /* request to resume a cancelled order */
            else if ((status.getID() == Status.STATUS_SUBMIT) &&
                     (task.getType() == Task.CREATION_TYPE)
                     && cachedOrder.getOrderState()==OrderState.Type.CANCELLED) {
                OrderTransactionHelper.checkTransactionAllowed(cachedOrder,
                                                               OrderStateTransaction.Type.RESUME_ORDER,
                                                               getUserInfo());
            }
            /* check if the client is allowed to do this transaction */
            else {
                // The order carries the resolved domain before the general check and the later
                // transition.
                order.setDomainId(reqDomainId);
                OrderTransactionHelper.checkTransactionAllowed(cachedOrder,
                                                               order.getExecutionMode(),
                                                               getUserInfo(), request.isClientType(Request.INTERNAL_CLIENT),
                                                               order.getState().getID() == State.ACCEPTED,
                                                               cachedOrder.getDomainId());
            }

            // convert a failed execution mode to the normal mode
           if (((task.getType() == Task.AUTOMATED_TYPE) || (task.getType() == Task.MANUAL_TYPE)) &&
            TaskExecutionMode.isFailedMode(order.getExecutionMode())) {
                // A failed automated or manual task is completed in its normal mode. Later tests,
                // such as isLastTask requiring DO or the compensation section skipping DO,
                // therefore see the normal mode, not the failed one.
                TaskExecutionMode.Type normalMode =
                    TaskExecutionMode.getNormalMode(order.getExecutionMode());
                order.setExecutionMode(normalMode);
            }

            //check if the option is allowed to this user in this order
            OrderViewAndData.checkNodes(getMetaData(), orderID, orderHistID, status);

            // The response is created and success is logged only after validation. The transition
            // below can still fail, and then the exception handlers take over.
            CompleteOrderResponse completeOrderRes = new CompleteOrderResponse();
            completeOrderRes.setOrderID(this.orderID);
            OMSCatalogLogger.logOrderChangeSuccess(orderID, orderHistID,"complete");

            // Declared outside the try so that the finally block can close the proxy, and so the
            // code after the try can still test amendmentSQLData.
            OrderTransitionProxy orderTransitionProxy = null;
            AmendmentSQLData amendmentSQLData = null;
            OrchestrationPlan orchPlan = null;
            // Filled by newOrchestrationPlan with order-start automation events. They are
            // dispatched later together with the proxy's own automation events.
            Collection<JMSEventSQLData> submissionAutomationEvents = new ArrayList<JMSEventSQLData>();
            OrderState.Type 
            orderJeopardyTimerCheckState = OrderState.Type.NO_STATE;
            try {
                // Amendment handling applies only to a submit on the creation task of a
                // not-started order whose cached data has amendments enabled. Every other case
                // goes to the plain transition branch below.
                if (isAmendmentEnabled(cachedOrder) &&
                    task.getType() == Task.CREATION_TYPE &&
                    status.getID() == Status.STATUS_SUBMIT  &&
                    cachedOrder.getOrderState() == OrderState.Type.NOT_STARTED) {
                    // check if the key needs to be saved to the amendment table.
                    boolean needOrderKey = requireOrderKey(cachedOrder);
                    // set the mnemonic value of the key in the response if it is needed.
                    if (needOrderKey) {
                        // requireOrderKey has already stored orderKey, and processAmendment needs
                        // it for key matching, so this call must come first.
                        completeOrderRes.setOrderKey(orderKey.getKey());
                    }
                    // check for an active amendment and if so, queue the current order to be later
                    // amended when the revising order has completed.
                    AmendmentResult amendmentResult =    processAmendment(cachedOrder, "Order Amended",
                        request.getClientType());
                    // refresh cached order in case we've applied a delta.
                    cachedOrder = OrderViewAndData.getCachedOrder(getMetaData(), getFormatFactory(),  orderID,reqDomainId);
                    // Collects the history ids of in-progress tasks whose grace period is
                    // IMMEDIATE. They are handed to the proxy so those tasks are not waited for.
                    Collection<Long> excludedTasks = new ArrayList<Long>();
                    CachedOrder matchedAmendmentOrder = null;
                    // A null result means no existing order matched the key. amendmentSQLData then
                    // stays null, and the order is submitted as a new order with its own
                    // orchestration plan.
                    if (amendmentResult != null) {
                        amendmentSQLData = amendmentResult.amendmentSqlData;
                        matchedAmendmentOrder = amendmentResult.matchedAmendmentOrder;
                        excludedTasks.addAll(amendmentResult.excludedTasks);
                    }

                    // reject amendments whose version is not newer than the latest one
    				if(amendmentSQLData!=null && amendmentSQLData.hasVersionKey()){
    					// Only web clients are held to the version rule. An amendment carrying a
    					// version must be strictly newer than the latest stored version for the
    					// matched order.
    					if(request.getClientType() == Request.WEB_CLIENT){
    						ResultSet rs;
        					// Stays -1 when the query returns no row or fails, because those
        					// errors are only logged. Any version of 0 or more then passes. With a
        					// stored maximum of 5, version 5 is rejected and version 6 is
        					// accepted.
        					long maxVersion = -1;
    						try {
    							GetLatestAmendmentVersionProxy maxVersionProxy = new GetLatestAmendmentVersionProxy(amendmentSQLData.getOrderId());
    							rs = maxVersionProxy.execute();
    							if(rs.next()){
    								maxVersion = rs.getLong(1);
    							}	
    							if(rs!=null) rs.close();
    							maxVersionProxy.close();						
    						} catch (ProxyException ex) {	
    							LOG.warn(ex.getLocalizedMessage(), ex);
    						} catch(SQLException ex){
    							LOG.warn(ex.getLocalizedMessage(), ex);
    						}				
    						if(amendmentSQLData.getVersion()<=maxVersion){
    							throw new SubmitOlderVersionAmendmentException(maxVersion);
    						}																
    					}
    				}		

                    // Transition for the submitted amendment or new order; a process id of 0 is
                    // passed.
                    orderTransitionProxy = new OrderTransitionProxy(orderID,
                                                                    orderHistID,
                                                                    stateID,
                                                                    status.getID(),
                                                                    userName,
                                                                    0, // no process
                                                                    author,
                                                                    isInWorkstream, false, reason);
                    // Cross domain request processing
                    orderTransitionProxy.setDomainId(reqDomainId);
                    // store jeopardy timer check input
                    Collection<OrderState.Type> toStates = Arrays.asList(OrderState.Type.IN_PROGRESS,
                                                             OrderState.Type.WAITING,
                                                             OrderState.Type.COMPLETED);
                    // Collects timer checks for the moves from the current state to IN_PROGRESS,
                    // WAITING or COMPLETED. They are attached to the proxy only when at least one
                    // exists.
                    OrderTransactionHelper.checkOrderJeopardyTimers(cachedOrder,
                                                                   toStates,
                                                                   orderJeopardyTimerChecks,
                                                                   cachedOrder.getOrderState());
                    if (!orderJeopardyTimerChecks.isEmpty()) {
                        orderTransitionProxy.setOrderJeopardyTimerChecksData(orderJeopardyTimerChecks);
                    }
                    orderTransitionProxy.setOrderStateCheckedByJeopardyTimer(OrderState.Type.IN_PROGRESS.getId());
                    
                    // When an order was matched, its own timers are checked for the move to
                    // AMENDING, so the proxy can handle them in the same database call.
                    if(amendmentSQLData!=null && matchedAmendmentOrder!=null) {
                    	// store jeopardy timer checks for the order targeted for amendment
                    	Collection<OrderJeopardyTimerCheckSQLData> amendedOrderJeopardyTimerChecks =
                            new HashSet<OrderJeopardyTimerCheckSQLData>();
                    	OrderTransactionHelper.checkOrderJeopardyTimers(matchedAmendmentOrder,
                                Arrays.asList(OrderState.Type.AMENDING),
                                                                   amendedOrderJeopardyTimerChecks,
                                                                   matchedAmendmentOrder.getOrderState());
                    	if (!amendedOrderJeopardyTimerChecks.isEmpty()) {
                        	orderTransitionProxy.setAmendedOrderJeopardyTimerChecksData(amendedOrderJeopardyTimerChecks);
                    	}
                    }
                	// Amendment data is set even when null, which tells the proxy this is a plain
                	// submission. The excluded-task list is only passed along when an amendment
                	// exists.
                	orderTransitionProxy.setAmendmentData(amendmentSQLData);
                    if (amendmentSQLData != null) {
                        setAmendmentResponse(completeOrderRes, amendmentSQLData);
                    	// propagate the excluded in-progress tasks from current search
                		orderTransitionProxy.setTasksExcludedFromGracePeriod(excludedTasks);
                    }
                    // All results read below — timers, pending orchestration processes, new
                    // history id, queue and abandon flags — are available only after execute.
                    orderTransitionProxy.execute();
                    // save the order jeopardy timers set on the order accepting amendment flow which
                    // rolls up to base order via transition
                    orderJeopardyTimers = orderTransitionProxy.getOrderJeopardyTimers();
                    // save the order jeopardy timer check state for order accepting amendment flow which
                    // rolls up to base order via transition
                    orderJeopardyTimerCheckState = orderTransitionProxy.
                        getOrderStateCheckedByJeopardyTimerAsType();
                    // amendmentSQLData is null inside this block, so startPlan is true and the
                    // plan starts at once. If the proxy reports no pending orchestration process,
                    // newOrchestrationPlan returns null and no plan exists.
                    if (amendmentSQLData == null) {
                        boolean startPlan = (amendmentSQLData == null);
                        orchPlan = newOrchestrationPlan(startPlan,
                                                        orderTransitionProxy.getPendingOrchestrationProcesses(),
                                                        request.isClientType(Request.INTERNAL_CLIENT), null,
                                                        orderJeopardyTimerChecks, 
                                                        orderJeopardyTimers, submissionAutomationEvents,
                                                        -1);
                        if (orchPlan != null) {
                            // Reads the state of the order the new plan belongs to; this becomes
                            // the starting state used by the later state decisions.
                            orchestrationOrderStartingState = OrderViewAndData.getCachedOrder(getMetaData(),
                                getFormatFactory(),  orchPlan.getPlanContext().getOrderID()).getOrderState();
                        }
                        // When the transition produced timers and a plan has started, the timers
                        // are checked against the plan order's starting state instead of the state
                        // the proxy reported.
                        if (!orderJeopardyTimers.isEmpty() && 
                            !OrderState.Type.NO_STATE.equals(orchestrationOrderStartingState)) {
                            orderJeopardyTimerCheckState = orchestrationOrderStartingState;
                        }
                    }

                    if (amendmentSQLData != null) {
                        // Three outcomes follow. First, the amendment was abandoned because it
                        // skipped this very order; only the abandoned event is sent. Second, the
                        // amendment was queued; the matched order is marked and its cache entry
                        // records the queued amendment. Otherwise, data differences are applied at
                        // once, or compensation starts on the matched order. The negated new
                        // history id is the amendment history id used in the cache update and the
                        // compensation event.
                        long amendmentHistID = -orderTransitionProxy.getNewOrderHistID();
                        // Check if this amendment just skipped a previously queued amendment.  If so,
                        // it must be marked abandoned and the users notified.
                        if (matchedAmendmentOrder != null &&
                            orderTransitionProxy.abondonAmendment() && orderTransitionProxy.getSkippedAmendmentOrderID() == cachedOrder.getOrderId()) {
                            // Order trivially satisified and amendment just abandoned (not queued).
                            // Don't need to queue, just change order state.
                            sendAmendmentAbandonedEventDueToSkipping(cachedOrder.getAmendmentOrderId(), order.getOrderId(), cachedOrder);

                        } else if ( matchedAmendmentOrder != null &&
                            isAmendmentQueued(orderTransitionProxy)) {
                            // If it skipped an existing amendment, the previous amendment must be
                            // abandoned and the users notified.
                            if (orderTransitionProxy.abondonAmendment()) {
                                // The skipped order is an earlier queued amendment. It is loaded
                                // in the resolved domain so its reference, priority and amendment
                                // user can be put into the abandoned event, which names this
                                // amendment as the later one.
                                long skippedAmendmentOrderID =
                                    orderTransitionProxy.getSkippedAmendmentOrderID();
                                CachedOrder cachedPreviousQueuedAmendment = null;
                                try {
                                    cachedPreviousQueuedAmendment =
                                            OrderViewAndData.getCachedOrder(getMetaData(), getFormatFactory(),  skippedAmendmentOrderID,reqDomainId);
                                } catch (SQLException x) {
                                    throw new OMSException("Error completing order [" + orderID +
                                                           "] task ",x);
                                }
                                sendAmendmentAbandonedEventDueToSkipping(amendmentSQLData.getOrderId(), skippedAmendmentOrderID, cachedPreviousQueuedAmendment);
                            }
                            // The amendment has had to be queued for processing.  We first change the order state to Amending ...
                            // but only when grace period has not been elapsed.
                            if (isInGracePeriod(orderTransitionProxy, matchedAmendmentOrder) &&
                                 matchedAmendmentOrder.getOrderTargetState() != OrderState.Type.SUSPENDED &&
                                 matchedAmendmentOrder.getOrderTargetState() != OrderState.Type.FAILED &&
                                 matchedAmendmentOrder.getOrderState()  != OrderState.Type.WAITING) {
                                // Here the order keeps its current state and only its target
                                // becomes AMENDING. This happens only while the grace period runs,
                                // when the order is not headed to SUSPENDED or FAILED, and when it
                                // is not WAITING.
                                changeOrderState(matchedAmendmentOrder.getOrderId(),
                                                 matchedAmendmentOrder.getOrderState(),
                                                 OrderState.Type.AMENDING);
                            }
                            // ... and now attach the amendment and compensation details to the
                            // matched order in the cache.
                            OrderViewAndData.updateOrderCacheWithQueuedAmendment(matchedAmendmentOrder.getOrderId(),
                                                                                 order.getOrderId(),
                                                                                 amendmentHistID,
                                                                                 orderTransitionProxy.getCompensationID(),
                                                                                 orderTransitionProxy.getCompensationType(),
                                                                                 getUserInfo().getName());
                        } else {
                            // immediate update
                            List orderDataUpdates = null;
                            // Differences are computed again on the refreshed cached order. A
                            // non-null list means the amendment can be applied as plain updates:
                            // empty means nothing to do, and a non-empty list is applied. null
                            // sends processing to the compensation branch below.
                            if ((orderDataUpdates =
                                 immediateUpdates(cachedOrder,
                                                  amendmentSQLData.getOrderId())) != null) {
                                if (orderDataUpdates.isEmpty()) {
                                    // there were no differences between original and amendment orders data.
                                    if (LOG.isDebugEnabled())
                                        LOG.debug("No differences found between order[" +
                                                  amendmentSQLData.getOrderId() +
                                                  "] and amendment order[" + orderID +
                                                  "]. Amendment processing not required.");
                                } else {
                                    // Same value as amendmentHistID, since the proxy's new history
                                    // id has not changed since it was read.
                                    long amendmentCreationHistID =
                                        -orderTransitionProxy.getNewOrderHistID();
                                    // immediate updates also imply no compensation.
                                    // Therefore we don't need to record compensation data
                                    insertAmendmentHeaderInfo(amendmentSQLData.getOrderId(), orderID,
                                                              amendmentCreationHistID, userName, cachedOrder.getCartridgeId());
                                    // The updates are applied through the update-order pipeline
                                    // using the view template of the amendment order's type, so
                                    // the matched order goes through the usual update checks.
                                    long amendmentViewID = cachedOrder.getOrderTypeNSource().getViewTemplate().getID();
                                    // immediate updates applied.  Don't bother with rev or comp. data.
                                    updateWithDelta(2, amendmentSQLData.getOrderId(),
                                                    amendmentHistID, amendmentViewID,
                                                    orderDataUpdates);
                                    // A matched order that was waiting for this revision is
                                    // resumed with an internal request once its data has been
                                    // updated.
                                    if (matchedAmendmentOrder != null &&
                                        matchedAmendmentOrder.getOrderState() ==
                                             OrderState.Type.WAITING_FOR_REVISION) {
                                        ResumeOrderRequest resumeRequest =
                                            new ResumeOrderRequest(Request.INTERNAL_CLIENT, "oms-internal");
                                        resumeRequest.setOrderID(matchedAmendmentOrder.getOrderId());
                                        getResumeHandler().processRequest(resumeRequest);
                                    }
                                }
                            } else {

                                // Compensation branch. Unless the matched order is WAITING, it is
                                // moved to AMENDING with its target cleared. The
                                // start-compensation event is sent in every case, and the
                                // state-change events follow only for a matched order that was not
                                // WAITING.
                                if (matchedAmendmentOrder != null) {
                                    // Amendment order might be on any state except Waiting
                                    if (matchedAmendmentOrder.getOrderState() != OrderState.Type.WAITING) {
                                        // move the matched order to the amending state
                                        changeOrderState(matchedAmendmentOrder.getOrderId(),
                                                         OrderState.Type.AMENDING,
                                                         OrderState.Type.NO_STATE);
                                    }
                                    // The event carries the compensation id and type chosen by the
                                    // proxy and the priority of the amending order.
                                    sendCompensationJMSEvent(matchedAmendmentOrder.getOrderId(),
                                                             order.getOrderId(), amendmentHistID,
                                                             orderTransitionProxy.getCompensationID(),
                                                             orderTransitionProxy.getCompensationType(),
                                                             order.getPriority());
                                        
									// Uses the matched order's state as cached before this call as
									// the source state of the AMENDING change events.
									if(matchedAmendmentOrder.getOrderState() != OrderState.Type.WAITING) {
										//send order_update_state_change,order_amending events
										OrderTransactionHelper.orderStateChangeFollowup(matchedAmendmentOrder, getUserInfo().getName(),
				                            "Order Amended", matchedAmendmentOrder.getOrderState() , OrderState.Type.AMENDING,
				                            orderTransitionProxy.getAmendedOrderJeopardyTimers(), OrderState.Type.AMENDING);
									}
                                }
                            }
                        }
                    }
                } else {
                // Plain completion: unlike the amendment branch, the proxy is told whether the
                // caller is an internal client.
                orderTransitionProxy =
                        new OrderTransitionProxy(orderID,
                                                     orderHistID,
                                                     stateID,
                                                     status.getID(),
                                                     userName,
                                                     0,
                                                     // no process
                                                     author,
                                                     isInWorkstream,
                                                     request.isClientType(Request.INTERNAL_CLIENT), reason);
                    // Cross domain request processing
                    orderTransitionProxy.setDomainId(reqDomainId);
                    // store jeopardy timer check input
                    Collection<OrderState.Type> toStates =
                            new ArrayList<OrderState.Type>(Arrays.asList(OrderState.Type.COMPLETED));
                    // A creation task can move the order to WAITING or IN_PROGRESS as well as
                    // COMPLETED, so those targets are added. For example, a creation task checks
                    // [COMPLETED, WAITING, IN_PROGRESS], while any other task uses the proxy's
                    // closed-completed input instead.
                    if (task.getType() == Task.CREATION_TYPE) {
                        toStates.add(OrderState.Type.WAITING);
                        toStates.add(OrderState.Type.IN_PROGRESS);
                    }
                    if (task.getType() == Task.CREATION_TYPE) {
                        OrderTransactionHelper.checkOrderJeopardyTimers(cachedOrder,
                                                                       toStates,
                                                                       orderJeopardyTimerChecks,
                                                                       cachedOrder.getOrderState());
                        if (!orderJeopardyTimerChecks.isEmpty()) {
                            orderTransitionProxy.setOrderJeopardyTimerChecksData(orderJeopardyTimerChecks);
                        }

                    } else {
                        // store order jeopardy timer input in OrderTransitionProxy directly
                        orderTransitionProxy.setOrderJeopardyTimerChecksDataForClosedCompletedState();
                    }
                    // Same timer state as in the amendment branch; the proxy runs next and reports
                    // timers and the checked state.
                    orderTransitionProxy.setOrderStateCheckedByJeopardyTimer(OrderState.Type.IN_PROGRESS.getId());
                    orderTransitionProxy.execute();
                    // save the order jeopardy timers set on the order which rolls up to
                    // base order via transition
                    orderJeopardyTimers = orderTransitionProxy.getOrderJeopardyTimers();
                    // save the order jeopardy timer check state for order which rolls up to
                    // base order via transition
                    orderJeopardyTimerCheckState = orderTransitionProxy.
                        getOrderStateCheckedByJeopardyTimerAsType();
                // amendmentSQLData is never set on this path, so startPlan is always true here. A
                // plan exists only when the transition left a pending orchestration process.
                boolean startPlan = (amendmentSQLData == null);
                orchPlan = newOrchestrationPlan(startPlan, orderTransitionProxy.getPendingOrchestrationProcesses(),
                                                    request.isClientType(Request.INTERNAL_CLIENT), null, orderJeopardyTimerChecks, orderJeopardyTimers,
                        submissionAutomationEvents, -1);
                    if (orchPlan != null) {
                        orchestrationOrderStartingState = OrderViewAndData.getCachedOrder(getMetaData(),
                                getFormatFactory(),  orchPlan.getPlanContext().getOrderID()).getOrderState();

                        if (!orderJeopardyTimers.isEmpty() &&
                            !OrderState.Type.NO_STATE.equals(orchestrationOrderStartingState)) {
                            orderJeopardyTimerCheckState = orchestrationOrderStartingState;
                        }
                    }
                // Once the cached order has a target state, no next workstream task is reported to
                // the web client.
                if (cachedOrder.getOrderTargetState() != OrderState.Type.NO_STATE)
                    isInWorkstream = false;
                }
                long newHistID = orderTransitionProxy.getNewOrderHistID();
                long newProcessID = orderTransitionProxy.getNewProcessID(); // -1 if no more process
                long newProcessPositionID =
                    orderTransitionProxy.getNewProcessPositionID(); // -1 if last position
                Collection<Long> completedOrderComponentTasks = orderTransitionProxy.getCompletedOrderComponentTasks();
                // True only when there is no next process (-1), no next position (-1) and the task
                // runs in DO mode. For example, -1/-1 in UNDO mode is not the last task.
                boolean lastTask = isLastTask(newProcessID, newProcessPositionID, order.getExecutionMode());
                // A rollback that leaves more tasks to run drops the order from the cache so later
                // reads reload it.
                if (status.getID() == Status.STATUS_ROLLBACK && !lastTask) {
                    OrderViewAndData.removeOrderFromCache(orderID);
                }

                //check if we have to alter the Process Status
                String processStatus = orderTransitionProxy.getProcessStatus();
                // The proxy returns a process status only when the transition changed it; null
                // leaves the stored status alone.
                if (processStatus != null) {
                    OrderViewAndData.setProcessState(getMetaData(), orderID, processStatus);
                }

                //check if to change the current ORDER State 
                short newOrderStateId = orderTransitionProxy.getNewOrderStateID();
                // The proxy's new order state is applied only when no orchestration plan was
                // started in this call. When a plan was started, its starting state decides the
                // events below instead.
                if (newOrderStateId != OrderState.Type.NO_STATE.value()
                                &&
                    OrderState.Type.NO_STATE.equals(orchestrationOrderStartingState)) {
                    
                    OrderViewAndData.setOrderState(getMetaData(), orderID, OrderState.Type.valueOf(newOrderStateId), OrderState.Type.NO_STATE);
                
                }

                // check if the compensation is necessary here
                // if not, release the order for complete compensation
                boolean compensationRequired = true;
                // Compensation handling for any mode other than DO. checkDirtyCache must run
                // first, so that the flag exists when flushDirtyCacheIfNeeded decides below.
                if(order.getExecutionMode() != TaskExecutionMode.Type.DO) {
                	// check the cached data to see if it needs to be flushed if compensation is required
                	checkDirtyCache(orderTransitionProxy, order);
                	
                    AbstractHandlerEJB compensationHandler = null;
                    // The handler follows the order's current state: AMENDING uses the resume
                    // handler and CANCELLING the cancel handler. Any other state leaves it null,
                    // so no compensation plan is built.
                    if (order.getCurrentOrderState() == OrderState.Type.AMENDING) {
                        compensationHandler = getResumeHandler();
                    } else if (order.getCurrentOrderState() ==
                               OrderState.Type.CANCELLING) {
                        if (cancelHandler == null) {
                            cancelHandler = new CancelOrderHandlerEJB();
                        }
                        compensationHandler = cancelHandler;
                    }
                    // Remains -1 unless a plan is built. That happens only with a handler and when
                    // needsBuildCompensationPlan is false. Example: an UNDO task on an order that
                    // is neither amending nor cancelling keeps -1, so compensation still counts as
                    // required and the cache is flushed only if no IGNORE action blocks it.
                    int incompleteTaskCount = -1;
    				if (compensationHandler != null &&
    						!needsBuildCompensationPlan(getMetaData(), cachedOrder.getOrderState(), task)) {
                        // A component counts as completed if the proxy reported any completed
                        // component task. The task is externally visible when the request carries
                        // no compensation action. The sequential-context flag comes from the
                        // history cache node of the task being completed.
                        boolean completedComponent =
                            orderTransitionProxy.getCompletedOrderComponentTasks().size() >
                            0;
                        boolean externallyVisibleTask =
                            ((CompleteOrderRequest)request).getCompensationAction() == null;
                        OrderCacheManager.OrderHistoryCacheNode historyCacheNode =
                            OrderViewAndData.getOrderHistoryCacheNode(getMetaData(), orderID, orderHistID);
                        boolean isCompensationTaskInSequentialContext =
                            historyCacheNode.isCompensationTaskInSequentialContext();
						// try to configure the compensation plan if the compensation action has not been determined
						incompleteTaskCount =
								AmendHelper.buildCompensationPlan(getMetaData(),
										Collections.emptyList(), orderID, orderHistID,
										order.getOrderViewTemplate().getCartridge().getID(), getFormatFactory(),
										compensationHandler,
										JMSHelper.instance("mslv/provisioning/internal/ejb/orderupdates"),
										getOrderEventHelper(), orderTransitionProxy.getNewOrderHistID(),
										order.getCurrentOrderState(), order.getExecutionMode(),
										request.isClientType(Request.INTERNAL_CLIENT), isCompensationTaskInSequentialContext,
										cachedOrder.getOrderTypeNSource().getOrderType(),
										cachedOrder.getOrderTypeNSource().getOrderSource(), completedComponent,
										externallyVisibleTask, completedOrderComponentTasks, false);
                        }
                    // Zero incomplete tasks means the compensation plan is done. For example, a
                    // count of 0 gives completeCompensationPlan true and compensationRequired
                    // false; -1 or 3 give the reverse.
                    boolean completeCompensationPlan = incompleteTaskCount==0;	
                    compensationRequired = !completeCompensationPlan;  
                    // Releases all caches of the order when the UNDO step changed data, unless the
                    // action says IGNORE and the plan is not yet complete.
                    flushDirtyCacheIfNeeded(orderTransitionProxy, completeCompensationPlan, ((CompleteOrderRequest)request).getCompensationAction());
            	}        

                // Failures here do not throw. They are logged and the transaction is marked
                // rollback-only, so the response is still returned but nothing from this call is
                // committed.
                try {
                    // dispatch automation events if any
                    AutomationEventInjector.sendEvents(orderTransitionProxy);
                    // dispatch incremental order start automation events
                    if (!submissionAutomationEvents.isEmpty()) {
                        // Start events go to WAITING when the new plan's order started waiting,
                        // and otherwise to IN_PROGRESS.
                        OrderState.Type toState = OrderState.Type.WAITING.equals(orchestrationOrderStartingState)?
                            OrderState.Type.WAITING: OrderState.Type.IN_PROGRESS;
                        OrderEventHelper.instance().processOrderNotificationAutomationEvents(
                            cachedOrder.getOrderTypeNSource().getOrderType(),
                            cachedOrder.getOrderTypeNSource().getOrderSource(),
                            cachedOrder.getOrderState(), toState, submissionAutomationEvents);
                    }
                } catch (OMSException e) {
                    // log and mark the transaction for rollback
                    OMSCatalogLogger.logOMSException(e);
                    setRollbackOnlyWithReason("Could not inject or process automation events successfully", e);
                }

                // Because && binds tighter than ||, this reads as (no amendment and the order is
                // IN_PROGRESS or NOT_STARTED) or the order is AMENDING. An AMENDING order
                // therefore enters even when amendment data exists.
                if ((amendmentSQLData ==
                     null) /*only if no amendment is occurring should this be done*/ &&
                    ((order.getCurrentOrderState() ==
                      OrderState.Type.IN_PROGRESS) ||
                     (order.getCurrentOrderState() ==
                      OrderState.Type.NOT_STARTED)) ||
                    (order.getCurrentOrderState() == OrderState.Type.AMENDING)) {
                    try {
                        // Component tasks just completed must be reported to the orchestration
                        // manager, which may then complete the whole order.
                        if (CollectionUtils.isNotEmpty(completedOrderComponentTasks)) {
                            OrchestrationManager orchestrationPlanManager =
                                AppServerOrchestrationPlanManagerFactory.getInstance(orderID);
                            // Reuses the plan created in this call when there is one; otherwise
                            // the stored plan is loaded.
                            if (orchPlan == null) {
                                orchPlan = orchestrationPlanManager.getOrchestrationPlan();
                            }
                            // With more than one pending component, other completions may race
                            // with this one. In that case the plan is locked, unless a component
                            // has not started, and then re-read to pick up their fulfillment-state
                            // updates. Example: 3 pending leads to a lock and re-read; 1 pending
                            // skips the lock.
                            int pendingComponents = orchPlan.getNumberOfPendingComponents();
                            if (LOG.isDebugEnabled()) {
                                LOG.debug("number of pending pendingComponents on the order,orderHistSeqId,newHistSeqId[" + orderID
                                + "," + orderHistID + "," + orderTransitionProxy.getNewOrderHistID() + "]:" + pendingComponents);
                            }
                            // If there is more than one pending component:
                            // 1. lock the plan
                            // 2. re-read the plan so that we pick up any outstanding FS updates
                            if (pendingComponents > 1 && lockOrchestrationPlanIfRequired(orderID, orchPlan)) {
                                if (LOG.isDebugEnabled())
                                    LOG.debug("Orchestration plan [" + orderID + "] is locked.");
                                orchPlan = orchestrationPlanManager.getOrchestrationPlan();
                                pendingComponents = orchPlan.getNumberOfPendingComponents();
                            }

                            // compensationRequired, derived above, tells the manager whether
                            // compensation is still outstanding.
                            orchestrationPlanManager.onOrderComponentCompletion(completedOrderComponentTasks, compensationRequired);

                            // Uses the count taken before the notification. With at most one
                            // pending component, the four-argument completeOrchestrationOrder
                            // still checks that this component is among those just completed.
                            if (pendingComponents <= 1) {
                                completeOrchestrationOrder(orderID, cachedOrder.getOrderState(), orchPlan.getPendingOrderComponents(), completedOrderComponentTasks);
                            }
                        } else if (cachedOrder.getOrderState() == OrderState.Type.NOT_STARTED &&
                                   AppServerOrchestrationPlanManagerFactory.hasOrchestrationProcess(orderID)) {
                            // An orchestration plan without order components has nothing to
                            // complete. A not-started order with such a plan is therefore moved to
                            // IN_PROGRESS and completed at once.
                            OrchestrationManager orchestrationPlanManager =
                                AppServerOrchestrationPlanManagerFactory.getInstance(orderID);
                            OrchestrationPlan orchestrationPlan = orchestrationPlanManager.getOrchestrationPlan();
                            // a plan without order components ends while the order is not started
                            if (CollectionUtils.isEmpty(orchestrationPlan.getOrderComponents()) && orchestrationPlan.hasOrchestrationProcess()
                                    && cachedOrder.getOrderState() == OrderState.Type.NOT_STARTED) {
                                // move the order to in progress and complete it
                                OrderTransactionHelper.orderStateChangeFollowup(cachedOrder,
                                                                                getUserInfo().getName(),
                                                                                  "Order is started",
                                                                                  cachedOrder.getOrderState(),
                                                                                  OrderState.Type.IN_PROGRESS,
                                                                                  orderJeopardyTimers, 
                                                                                  orderJeopardyTimerCheckState);
                                // Passes the cached NOT_STARTED state as the source state of the
                                // completion events.
                                completeOrchestrationOrder(orderID, cachedOrder.getOrderState());
                            }
                        }
                    } catch (SQLException e) {
                        // Both errors become OMSException, so the handler at the end of process
                        // drops the order from the cache.
                        LOG.error("encountered SQL error", e);
                        throw new OMSException("encountered error starting orchestration", e);
                    } catch (OrchestrationExecutionException e) {
                        LOG.error("encountered orchestration execution error", e);
                        throw new OMSException("encountered error starting orchestration", e);
                    }
                }

                // The proxy flags when the order itself has to transition; the helper carries that
                // out with the author, the reason and the order's type and source.
                if ( orderTransitionProxy.isOrderToTransition() ) {
                    OrderTypeNSource typeNSource = cachedOrder.getOrderTypeNSource();
                    OrderTransactionHelper.completeOrderTransition(OrderEventHelper.instance(), orderID, author, reason, typeNSource);
                }

                // Only web clients get the next-task details; other clients get the order id and
                // amendment fields alone.
                if (request.isClientType(Request.WEB_CLIENT)) {
                    long processID = orderTransitionProxy.getProcessID();
                    long processPositionID =
                        orderTransitionProxy.getProcessPositionID();
                    // get the next process
                    com.brivanex.oms.model.order.Process process =
                        getMetaData().getProcess(processID);
                    // Only used in the debug message below.
                    boolean isNextTaskManual =
                        isNextTaskManual(newProcessID, newProcessPositionID);
                    if (LOG.isDebugEnabled())
                        LOG.debug("isNextTaskManual[" + isNextTaskManual +
                                  "]isWorkstream[" + process.isWorkstream() +
                                  "]isLastTask[" + lastTask + "]eventRaised" +
                                  eventRaised + "]process[" + process +
                                  "]new history[" + newHistID + "]");


                    /* if there is a next node to process the we create the response */
                    if (isInWorkstream == true && lastTask == false) {
                        /*  get the next processPosition */
                        ProcessPosition processPos =
                            process.getPosition(processPositionID);
                        // The position is looked up from the process and position the task just
                        // left. When it is missing, no next-task fields or new history id are set.
                        if (processPos != null) {
                            completeOrderRes.setNewOrderHistID(orderTransitionProxy.getNewOrderHistID());
                            int nextTaskStatus =
                                isNextTaskReady(newProcessID, newProcessPositionID);
                            if (LOG.isDebugEnabled())
                                LOG.debug("isNextTaskReady:" + nextTaskStatus);
                            // NOT_MANUAL means in the user's workgroup but not ready. IS_READY
                            // means in the workgroup and ready. NOT_IN_USER_WORKGROUP clears the
                            // workgroup flag. Not found and not in workstream leave the response
                            // at its defaults.
                            switch (nextTaskStatus) {
                            case NEXT_TASK_NOT_IN_WORKSTREAM:
                            case NEXT_TASK_NOT_FOUND:
                                break;
                            case NEXT_TASK_NOT_MANUAL:
                                completeOrderRes.setNextTaskInUserWorkgroup(true);
                                completeOrderRes.setNextWorkstreamTaskIsReady(false);
                                break;
                            case NEXT_TASK_IS_READY:
                                completeOrderRes.setNextTaskInUserWorkgroup(true);
                                completeOrderRes.setNextWorkstreamTaskIsReady(true);
                                break;
                            case NEXT_TASK_NOT_IN_USER_WORKGROUP:
                                completeOrderRes.setNextTaskInUserWorkgroup(false);
                                break;
                            }
                        }
                    }
                }
                // A provisioning order with no pending orchestration process is complete as soon
                // as the proxy says so, and goes straight to COMPLETED with its events.
                if (orderTransitionProxy.getPendingOrchestrationProcesses().isEmpty() && orderTransitionProxy.isProvisioningOrderComplete() ) {
                    OrderViewAndData.setOrderState(getMetaData(), orderID, OrderState.Type.COMPLETED, OrderState.Type.NO_STATE);
                    OrderTransactionHelper.orderStateChangeFollowup(cachedOrder, getUserInfo().getName(), ORDER_IS_COMPLETE_MESSAGE,
                                                                             cachedOrder.getOrderState(), OrderState.Type.COMPLETED, 
                                                                             orderJeopardyTimers, orderJeopardyTimerCheckState);                    	 
                }
            } finally {
                // The proxy is closed on success and on every exception from the block above.
                if (orderTransitionProxy != null)
                orderTransitionProxy.close();
            }


                // State events for creation tasks run after the proxy is closed; other task types
                // raise none here.
                if (task.getType() ==
                    Task.CREATION_TYPE) {
                    // A deleted order reports its removal with the type, source, reference and
                    // priority read before deletion.
                    if (status.getID() == Status.STATUS_DELETE ) {
                        // the order is removed
                        getOrderEventHelper().sendOrderRemovedEvent(new Date(),
                                orderID, order.getOrderViewTemplate().getOrderSource(),
                                order.getOrderViewTemplate().getOrderType(),
                                order.getReference(),
                                order.getPriority(),
                                getUserInfo().getName());

                    } else if (amendmentSQLData == null) {
                        // trigger state change only if no amendment is outstanding.
                        Date eventDate = getOrderEventHelper().getTransitionDate();
                        // The target follows the plan's starting state, as with the start
                        // automation events: WAITING if the order started waiting, and otherwise
                        // IN_PROGRESS.
                        OrderState.Type toState =  OrderState.Type.WAITING.equals(orchestrationOrderStartingState)?
                            OrderState.Type.WAITING: OrderState.Type.IN_PROGRESS;
                        OrderTransactionHelper.orderStateTransitionFollowup(getOrderEventHelper(), eventDate,
                                                                            cachedOrder,
                                                                            eventDate, order.getCurrentOrderState(),
                                                                            toState, getUserInfo().getName(),
                                                                            (String)null,
                                                                             orderJeopardyTimers,
                                                                             orderJeopardyTimerCheckState);
                        // A suspend that was requested while the order was being created is
                        // carried out right after the state events, as an internal immediate
                        // suspend.
                        if (order.getTargetOrderState() ==
                            OrderState.Type.SUSPENDED) {
                            // immediate suspend requested
                            suspendOrder(orderID);

                        }
                    }
                }

            // Only the success path removes the history cache node of the completed task.
            OrderViewAndData.removeOrderHistoryCacheNode(new Long(orderID), new Long(orderHistID));
            return completeOrderRes;
        } catch (BadParameterException bpe) {
            // Every handler drops the order from the cache first, so a failed completion never
            // leaves half-updated cached data. The BadParameterException becomes a
            // ParameterException carrying the same message.
            OrderViewAndData.removeOrderFromCache(orderID);
            throw new ParameterException(bpe.getMessage());
        } catch (InvalidProcessStatusException ipse) {
            OrderViewAndData.removeOrderFromCache(orderID);
            throw ipse;
        } catch (ProxyException proxyEx) {
            OrderViewAndData.removeOrderFromCache(orderID);

            // SQL error codes from the database are mapped to specific exceptions: 20001 to
            // OrderSatisfiedNoRuleException, codes in NOT_AUTHORIZED_ERRORCODES to
            // OMSSecurityException, 20138 to ConditionalTransitionNotSatisfiedException after
            // logging, and 20012 to OrderNotFoundException with the cause kept. Any other proxy
            // error is rethrown unchanged.
            Throwable cause = proxyEx.getCause();
            // check for specific errors
            if (cause instanceof SQLException) {
                SQLException sqlCause = (SQLException)cause;
                if (sqlCause.getErrorCode() == 20001) {
                    // this code represents the condition of the order satisfaction returning
                    // no rule.  This alternative code allows the caller to determine
                    // whether this exception has caused the raising of the ProxyException/
                    throw new OrderSatisfiedNoRuleException(sqlCause.getMessage());
                } else if (isOneOf(sqlCause, NOT_AUTHORIZED_ERRORCODES)) {
                    throw new OMSSecurityException(sqlCause.getMessage());
                } else if (sqlCause.getErrorCode() == 20138) {
                    OMSCatalogLogger.logConditionalTransitionFailed(sqlCause.getMessage());
                    throw new ConditionalTransitionNotSatisfiedException(sqlCause.getMessage());
                } else if (sqlCause.getErrorCode() == 20012) {
    				throw new OrderNotFoundException(sqlCause.getMessage(), proxyEx);
    			}
            }
            throw proxyEx;  // pass it up
        } catch(OrchestrationExecutionException ex) {
            OrderViewAndData.removeOrderFromCache(orderID);
            // Orchestration failures are reported as OMSException naming the order and history id.
            throw new OMSException("Error completing task for [" + orderID + "] histID[" + orderHistID +
                                   "]", ex);
        } catch (OMSException oex) {
            // Every other OMSException, including those from the helpers, is rethrown as is after
            // the cache removal.
            OrderViewAndData.removeOrderFromCache(orderID);
            // rethrow
            throw oex;
        }
    }
    
    /**
     * Returns the largest grace period, in seconds, among the matched order's accepted in-progress
     * tasks. It also adds to excludedTasks the history ids of tasks whose period is IMMEDIATE.
     * Null amendment data, or no task with a strategy, gives WAIT. Example: periods 0, 3600 and
     * 9,000,000 exclude the first task, ignore the third as over 100 days, and return 3600.
     */
    private long getTaskLevelGracePeriod(AmendmentSQLData amendmentSQLData,
    									 Collection<Long> excludedTasks) throws OMSException {
		long taskLevelGracePeriod = GracePeriod.WAIT.getValue();
    	
		if (amendmentSQLData != null) {
			long matchOrderID = amendmentSQLData.getOrderId();
			
			// loop through the in-progress tasks to select the maximum grace period waiting
			SolutionContext sctx = null;
			try { 
				OrderTypeNSource typeNSource = OrderViewAndData.getOrderTypeNSource(matchOrderID);
				// Task metadata and expressions are resolved in the cartridge of the matched
				// order. The context is always exited in finally, even when evaluation throws.
				sctx = SolutionContext.enterSolutionContext(Long.valueOf(typeNSource.getCartridgeId()));
			
				// Only tasks in the accepted state count; failed tasks never affect the grace
				// period.
				Collection<OrderComponentTask> inProgressTasks = retrieveInProgressTasks(matchOrderID);
				
				// One context serves every task. It holds the logger and the amendment's current
				// grace period, which expressions can read.
				Map<String, Object> xqueryContext = new HashMap<String, Object>(2);
	    		xqueryContext.put("log", LOG);
	    		xqueryContext.put(ORDER_LIFECYCLE_GRACE_PERIOD, amendmentSQLData.getGracePeriod());
	    		for (OrderComponentTask runningTask : inProgressTasks) {
	    			long taskHistID = runningTask.getOrderHistId();
	    			
	    			long taskId = runningTask.getTaskId();
	    			
	    			long taskGracePeriod = GracePeriod.WAIT.getValue();
	    			
    				Long taskID = taskId;
                    // Tasks the metadata does not know, and tasks without a wait-for strategy,
                    // keep WAIT and never raise the maximum.
                    GenericTaskType taskType = (GenericTaskType)getMetaData().getLegacyTaskProvider().getTask(taskID);
		        	
                    if ( taskType != null && hasGracePeriodStrategy(taskType) ) {
		    			taskGracePeriod = getGracePeriod(getMetaData(), taskType, matchOrderID, taskHistID, xqueryContext, userName);
		    			
		    			if (LOG.isDebugEnabled()) {
		    				LOG.debug(String.format("Evaluation of task grace period for order=[%s] and histId=[%s]: %s", 
		    										matchOrderID, taskHistID, taskGracePeriod));
		    			}
		    		}
		            
		            // A period of exactly 0 marks the task as not to be waited for; its history id
		            // is passed on to the transition proxy.
		            if ( taskGracePeriod == GracePeriod.IMMEDIATE.getValue()) {
			            excludedTasks.add(taskHistID);
		            }
		            
		            // Example: with a maximum of 600 so far, a task value of 1800 raises it to
		            // 1800, while 9,000,000 exceeds 8,640,000 and only logs.
		            if ( taskGracePeriod <= MAX_GRACE_PERIOD ) {
                        taskLevelGracePeriod = Math.max(taskLevelGracePeriod, taskGracePeriod);
		        	} else {
		        		LOG.warn(String.format("Ignore task grace period [%s] for order=[%s] and histId=[%s] which is longer than %s days.", 
		  				  taskGracePeriod, matchOrderID, taskHistID, MAX_GRACE_PERIOD_IN_DAYS));		        		
		        	}
	    		}
	    		
	    		if (LOG.isDebugEnabled() && !excludedTasks.isEmpty()) {
	    			LOG.debug(String.format("Excluding in-progress tasks=%s for order=[%s] from grace period for process amendment.", 
	    					Arrays.toString(excludedTasks.toArray()), matchOrderID));
	    		}	    		
			} finally {
				// Always paired with the enter above; sctx stays null if the lookup before the
				// enter failed.
				SolutionContext.exitSolutionContext(sctx);
			}	
		}
		
		return taskLevelGracePeriod;
    }
    
    /**
     * Check if the grace period strategy is specified.
     * 
     * @param task
     * @return
     */
    public static boolean hasGracePeriodStrategy(GenericTaskType task) {
    	// check and skip the task without the correct grace period strategy definition
        if (task.getInProgressCompensation() != null &&
        	task.getInProgressCompensation().getWaitForStrategy() != null) {
        	// Either a static wait-for duration or a wait-for expression counts as a strategy; one
        	// that defines neither counts as absent.
        	WaitForStrategyType waitForType = task.getInProgressCompensation().getWaitForStrategy();
        	if ( waitForType.getWaitFor() != null || waitForType.getWaitForExpression() != null) {
        		return true;
        	}
        }
        
        return false;
    }
    /**
     * Get the grace period for task from WaitForStrategyType definition (either static or expression)
     * 
     * @param taskType
     * @return
     */
	private static long getGracePeriod(
							MetaData metadata, GenericTaskType taskType, long orderId, long orderHistId,
							Map<String, Object> xqueryContext, String user) { 
        // Starts at WAIT, takes the static duration when present, and lets a wait-for expression
        // override it. When evaluation fails, the static value, or WAIT, is kept.
        long gracePeriodDuration = GracePeriod.WAIT.getValue();
        
		if ( taskType != null && hasGracePeriodStrategy(taskType) ) {
			// get the static value at first
			gracePeriodDuration = getStaticGracePeriod(taskType);
    		
        	// get the expression for evaluation
    		AbstractExpressionRuleType expression = taskType.getInProgressCompensation().getWaitForStrategy().getWaitForExpression();
    		if (expression != null) {
    			// Expressions are evaluated against the order data as a DOM at the task's history
    			// entry.
    			int format = OrderCacheManager.DOM_ORDER_DATA_FORMAT;
		        try {	
		            // read the data for XQuery evaluation
		            Order taskData = OrderViewAndData.getOrderByHistoryId(
		            		format, metadata, orderId, orderHistId, false, user, false, false);
		            
		            Map<String, Object> tmpXQueryContext = null;
                    // A null context comes from isTaskExcludedFromGracePeriod. The context is then
                    // built here, with the order-level grace period taken from the order's state
                    // policy in place of the amendment's value.
                    if (xqueryContext == null) {
                        long policyId = taskData.getOrderViewTemplate().getOrderTypeNSource().getOrderStatePolicyId();
                        OrderStatePolicy policy = metadata.getOrderStatePolicy(policyId);
                        long orderLevelGracePeriod = getOrderLevelGracePeriod(policy);

                        tmpXQueryContext = new HashMap<String, Object>(2);
		            	tmpXQueryContext.put("log", LOG);
		            	tmpXQueryContext.put(ORDER_LIFECYCLE_GRACE_PERIOD, orderLevelGracePeriod);
		            } else {
		            	tmpXQueryContext = xqueryContext;
		            }
		            
					// The expression must yield an xs:duration string. For example, "PT2H" gives a
					// Duration of 7,200,000 milliseconds, which becomes 7200 seconds below.
					String durationString = 
                	XQUERY_EXPR_RULE_HELPER.evaluateString(expression, taskData.getOrderDataAsDom(), tmpXQueryContext);
	                Duration duration = DatatypeFactory.newInstance().newDuration(durationString);
	      	        // getTimeInMillis is measured from the current date, so month and year parts
	      	        // depend on when it runs. The division truncates to whole seconds.
	      	        gracePeriodDuration = (duration.getTimeInMillis(Calendar.getInstance()) / 1000);
				} catch (XMLRuleException e) {
					LOG.warn(String.format("Exception encountered during evaluation of " +
			           				"task's grace period strategy for order=[%s] and histId=[%s]: %s", 
				               		orderId, orderHistId, e.getLocalizedMessage()), e);
				} catch (IllegalArgumentException e) {
					LOG.warn(String.format("Unexpected XML duration value during evaluation of " +
							"task's grace period strategy for order=[%s] and histId=[%s]: %s", 
							orderId, orderHistId, e.getLocalizedMessage()), e);
				} catch (OMSException e) {
					LOG.warn(String.format("Exception encountered during evaluation of " +
			           				"task's grace period strategy for order=[%s] and histId=[%s]: %s", 
				               		orderId, orderHistId, e.getLocalizedMessage()), e);
				} catch (DatatypeConfigurationException e) {
					LOG.warn(String.format("Exception encountered during evaluation of " +
		           				"task's grace period strategy for order=[%s] and histId=[%s]: %s", 
			               		orderId, orderHistId, e.getLocalizedMessage()), e);
				}
    		}			        	
    	}
        
        return gracePeriodDuration;
	}
	
	/** 
	 * Make the external API available to check if a task has been excluded from the grace period 
	 * in order to facilitate quick evaluation of compensation strategy.
	 * 
	 * @param orderId
	 * @param orderHistId
	 * @param taskId
	 * @param user
	 * @return
	 */
	public static boolean isTaskExcludedFromGracePeriod(long orderId, long orderHistId, long taskId, String user) {
		// True only when the task has a strategy and its evaluated period is exactly IMMEDIATE
		// (0). A static PT0S counts as well, even when the expression fails. Unknown tasks and
		// tasks without a strategy give false.
		boolean result = false;
		
		MetaData metadata = MetaDataManager.getMetaData();	
		GenericTaskType taskType = (GenericTaskType)metadata.getLegacyTaskProvider().getTask(taskId);
		
		// only check tasks with a grace period strategy
		if (taskType != null && hasGracePeriodStrategy(taskType)) {
			long taskLevelGracePeriod = getGracePeriod(metadata, taskType, orderId, orderHistId, null, user);

			if (taskLevelGracePeriod == GracePeriod.IMMEDIATE.getValue()) {
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Get the static grace period value.
	 * 
	 * @param taskType
	 * @return
	 */
	private static long getStaticGracePeriod(GenericTaskType taskType) {
		// WAIT (-1) unless the task defines a static wait-for duration. For example, PT0S gives 0,
		// which is IMMEDIATE, and PT30M gives 1800.
		long gracePeriodDuration = GracePeriod.WAIT.getValue();
		
		if (taskType != null && taskType.getInProgressCompensation() != null && 
			taskType.getInProgressCompensation().getWaitForStrategy() != null) {
			GDuration duration = taskType.getInProgressCompensation().getWaitForStrategy().getWaitFor();
			if (duration != null) {
				gracePeriodDuration = extractTotalSeconds(duration);
			}
		}
		
		return gracePeriodDuration;
	}
	
	/**
	 * Convert the duration into seconds.
	 * 
	 * @param duration
	 * @return
	 */
	public static long extractTotalSeconds(GDuration duration) {
		// Example: P1DT2H3M4S gives 4 + 3×60 + 2×3600 + 1×86400 = 93784 seconds. P1M2D gives only
		// 2×86400 = 172800, because the month is dropped.
		return duration.getSecond() + duration.getMinute() * 60 +
			   duration.getHour() * 3600 + duration.getDay() * 24 * 3600;
		
		// ignore months and years in GDuration as it is too ambiguous to turns them into
		// a long (seconds) value
	}
	
	/**
	 * Override the grace period value with a positive task level value.
	 * 
	 * @param taskLevelGracePeriod 
	 */
	private void updateGracePeriod(AmendmentSQLData amendmentSQLData, long taskLevelGracePeriod) {
		// Any positive task-level value replaces the current grace period, whether larger or
		// smaller. WAIT and IMMEDIATE keep it. Example: a current period of 600 with a task value
		// of 3600 becomes 3600; with a task value of 0, it stays 600.
		long oldGraceTimeout = amendmentSQLData.getGracePeriod();
		long newGraceTimeout = taskLevelGracePeriod > 0? taskLevelGracePeriod : oldGraceTimeout;
		
		// log for grace period changes
		if (newGraceTimeout != oldGraceTimeout) {
			if (LOG.isInfoEnabled()) {
				LOG.info(String.format("Override the grace period for process amendment for order=[%s] " +
									   "from [%s] to [%s].", 
					orderID, oldGraceTimeout, newGraceTimeout));
			}
			
			amendmentSQLData.setGracePeriod(newGraceTimeout);
		}
	}
	
	/**
	 * Filters the provider's running and failed tasks down to those whose state is exactly
	 * "accepted"; only these take part in grace-period evaluation.
	 */
	private Collection<OrderComponentTask> retrieveInProgressTasks(long orderID) throws OMSException {
		Collection<OrderComponentTask> runningTasks = new LinkedSet<OrderComponentTask>();
		
		// extract the in-progress tasks in accepted state
    	Set<OrderComponentTask> runningAndFailedTasks = AppServerOrderProviderImpl.getInstance().getRunningAndFailedTasks(orderID);
		for (OrderComponentTask tmpTask : runningAndFailedTasks) {
	    	if ("accepted".equals(tmpTask.getState())) {
	    		runningTasks.add(tmpTask);
	    	}
		}

		return runningTasks;
	}

    /**
     * Records the header row of an immediately applied amendment. A proxy failure is only logged,
     * so the update of the matched order still goes ahead.
     */
    private void insertAmendmentHeaderInfo(long orderID, long amendmentOrderID, long amendmentCreationHistID, String userName, long cartridgeID) {
            try {
                AddAmendmentHeaderInfo headerProxy = new AddAmendmentHeaderInfo(orderID, amendmentOrderID, amendmentCreationHistID, userName, cartridgeID);
                headerProxy.execute();
                headerProxy.close();

            } catch (ProxyException ex) {
                LOG.warn(ex.getLocalizedMessage(), ex);
            }

        return;
    }

    /**
     * Reports on the skipped order that its queued amendment was abandoned. The event uses that
     * order's type, source, reference, priority and amendment user, and its id list holds the
     * single amendment order id given.
     */
    private void sendAmendmentAbandonedEventDueToSkipping(long amendOrderID, long skippedOrderID, CachedOrder skippedOrder) throws OMSException {
        // abandon it and report
        List<Long> idList = new ArrayList<Long>();
        idList.add(new Long(amendOrderID));
        getOrderEventHelper().sendAmendmentsAbandonedEvent(new Date(), skippedOrderID,
                                    skippedOrder.getOrderTypeNSource().getOrderType(),
                                    skippedOrder.getOrderTypeNSource().getOrderSource(),
                                    skippedOrder.getReference(), skippedOrder.getPriority(),
                                    skippedOrder.getAmendmentUsername(),
                                    idList,
                                    "Amendment abandoned because it has been superseded by a later amendment for order with id "+amendOrderID);

    }

    // private methods

    private void getRequestParameters(Request request) throws BadParameterException, InvalidProcessStatusException, ProxyException {

        // Declared outside the try so the finally block can close it. It is created only when the
        // status has to be resolved by mnemonic.
        GetCartridgeIDProxy cartIDbyOrdIDProxy=null;
        try {
            CompleteOrderRequest completeOrderReq = (CompleteOrderRequest)request;
            
            String getReason = completeOrderReq.getReason();   
            orderID = completeOrderReq.getOrderID();
            orderHistID = completeOrderReq.getOrderHistID();
            isInWorkstream = completeOrderReq.isInWorkstream();
            // An empty or all-whitespace reason becomes null; for example "   " is stored as null.
            this.reason = (getReason == null || getReason.trim().length()==0) ? null:getReason;

            // get ID from name
            try {
                // A status the request cannot resolve is treated like a missing one, and
                // resolution falls back to the mnemonic.
                status = completeOrderReq.getStatus();
            } catch (BadParameterException bpe) {
                status = null;
            }
            if (status==null) {
                String statusMnemonic = completeOrderReq.getStatusMnemonic();
                if (statusMnemonic != null) {

                    cartIDbyOrdIDProxy =
                            new GetCartridgeIDProxy(orderID);
                    cartIDbyOrdIDProxy.execute();
                    long cartridgeID = cartIDbyOrdIDProxy.getCartridgeID();

                    // The mnemonic is looked up in the order's cartridge first and then under
                    // cartridge id 0. If both fail, the null status below ends in
                    // InvalidProcessStatusException.
                    status = getMetaData().getStatus(statusMnemonic, cartridgeID);
                    if (status == null)
                        status = getMetaData().getStatus(statusMnemonic, 0);
                }
            }
            if (status == null)
                throw new InvalidProcessStatusException("Invalid status object.");

        // user
        author = request.getUserID();
        } catch (BadParameterException bpe) {
            throw bpe;
        } finally {
            // A failure to close the proxy is swallowed, so it never hides the outcome of the
            // method.
            if (cartIDbyOrdIDProxy != null) {
                try {
                    cartIDbyOrdIDProxy.close();
                } catch (ProxyException e)  {}
            }
        }
    }


    //PRIVATE HELPER METHODS

    private int isNextTaskReady(long newProcessID, long newProcessPositionID) {


        // Maps the next process and position to a NEXT_TASK code. For example, a manual task the
        // user may work gives NEXT_TASK_IS_READY; a manual task outside the user's workgroup gives
        // NEXT_TASK_NOT_IN_USER_WORKGROUP; an automated task gives NEXT_TASK_NOT_MANUAL, because
        // non-manual tasks always count as workable. A process that is not a workstream gives
        // NEXT_TASK_NOT_IN_WORKSTREAM, and an unknown process or position gives
        // NEXT_TASK_NOT_FOUND.
        com.brivanex.oms.model.order.Process p =
            getMetaData().getProcess(newProcessID);
        ProcessPosition nextPos = p != null ?
            p.getPosition(newProcessPositionID) : null;
        if (LOG.isDebugEnabled())
            LOG.debug("ProcessID[" + newProcessID + "]ProcessPosition[" +
                      newProcessPositionID + "]");
        if (p == null || nextPos == null || p == null)
            return NEXT_TASK_NOT_FOUND;
        if (!p.isWorkstream())
            if (LOG.isDebugEnabled())
                LOG.debug("Task:" + nextPos.getTask().getDescription() +
                          " is not in workstream process");
        if (p.isWorkstream()) {
            boolean workableTask =
                isNextTaskWorkableByCurrentUser(nextPos.getTask());
            if (nextPos.getTask().getType() == Task.MANUAL_TYPE &&
                workableTask)
                return NEXT_TASK_IS_READY;
            else {
                if (LOG.isDebugEnabled())
                    LOG.debug("Task:" + nextPos.getTask().getDescription() +
                              " is not manual or workable by " +
                              getUserInfo().getName());
                if (!workableTask)
                    return NEXT_TASK_NOT_IN_USER_WORKGROUP;
                else
                    return NEXT_TASK_NOT_MANUAL;
            }
        } else
            return NEXT_TASK_NOT_IN_WORKSTREAM;
    }


    /**
     * True only when the next position exists in a workstream process and holds a manual task;
     * every other case, including an unknown process, gives false.
     */
    private boolean isNextTaskManual(long newProcessID,
                                     long newProcessPositionID) {


        com.brivanex.oms.model.order.Process p =
            getMetaData().getProcess(newProcessID);
        ProcessPosition nextPos = p != null ?
            p.getPosition(newProcessPositionID) : null;
        if (p == null || nextPos == null || p == null)
            return false;
        if (p.isWorkstream()) {
            if (nextPos.getTask().getType() == Task.MANUAL_TYPE)
                return true;
            else
                return false;
        } else
            return false;
    }

    /**
     * Only manual tasks are checked against the user's workgroups; automated and other task types
     * always count as workable.
     */
    private boolean isNextTaskWorkableByCurrentUser(Task task) {
        // only needed for manual tasks
        if (task.getType() != Task.MANUAL_TYPE)
            return true;

        return getUserInfo().isTaskWorkableForUser(task);
    }

    /**
     * Both ids are -1 when the transition left no next process and no next position. Only DO mode
     * counts as the last task; for example, -1/-1 in UNDO mode does not.
     */
    private boolean isLastTask(long processID, long processPositionID,
                               TaskExecutionMode.Type executionMode) {


        return (processID == -1 && processPositionID == -1) &&
                executionMode == TaskExecutionMode.Type.DO;
    }

    /**
     * What processAmendment returns: the amendment row to send to the transition proxy, the
     * matched order, and the in-progress tasks excluded from the grace period.
     */
    class AmendmentResult {
        AmendmentSQLData amendmentSqlData;
        CachedOrder matchedAmendmentOrder;
        Collection<Long> excludedTasks;
    }

    /**
     * Matches the submitted order by key to an existing order and decides how the amendment is
     * recorded: complete, queued, or to be processed. It returns null when there is no match. When
     * the revision maps to an orchestration process, it also builds a plan and compares orders.
     * The SUBMIT_AMENDMENT check must pass, while a refused PROCESS_AMENDMENT only queues the
     * amendment.
     */
    public AmendmentResult processAmendment(CachedOrder order, String reason,
                                            int clientType) throws OMSException, ProxyException,
                                                                   SQLException,
                                                                    BadParameterException {
        boolean amendmentComplete = false;
        // Starts true and is turned off when the amendment is queued, or when the matched order is
        // WAITING.
        boolean changeState = true;
        long eventInterval =
            INFINITE_INTERVAL;
        Collection<OrchestrationProcessSQLData> pendingOrchProcesses =
            new ArrayList<OrchestrationProcessSQLData>();
        // Also fills pendingOrchProcesses with the orchestration processes the matching proxy
        // reports for the revision order.
        long matchedOrderId = lockAndMatchOrderOrSaveKey(order, pendingOrchProcesses);
        if (matchedOrderId == -1L) {
            if (LOG.isDebugEnabled())
                LOG.debug("No match found for order:" + order.getOrderId());
            return null;
        }
        // Loading the matched order also adds it to the current transaction for request balancing.
        CachedOrder matchedAmendmentOrder = getMatchingOrder(order, matchedOrderId);

        // A revision mapped to an orchestration process needs a new plan compared against the
        // matched order's plan. Amending an order that has an active follow-on order, or that has
        // no orchestration plan, is rejected with OMSException.
        if (!pendingOrchProcesses.isEmpty()) {
            OrchestrationPlan orchPlan = getRuntimeOrchestrationPlan(matchedAmendmentOrder.getOrderId());

            //Check if we have a follow on order, if so, reject the amendment
            if (hasFollowOnOrder(matchedAmendmentOrder.getOrderId(), orchPlan)){
                throw new OMSException("Error completing order [" + orderID +
                        "] task, reason : order already has a FollowOnOrder.");
            }

            if (orchPlan ==null || !orchPlan.hasOrchestrationProcess()) {
                throw new OMSException("Error completing order [" + orderID +
                        "] task, reason : amending order is mapped to a static flow process where revision order is mapped to an orchestration process.");
            } else {
                if (LOG.isDebugEnabled())
                    LOG.debug("Calling newOrchestrationPlan() to create ControlData with " +
                          pendingOrchProcesses.size() + " pending orchestration process.");
                try {
                    // The new plan is built without starting. It reuses the existing plan's start
                    // date and records the matched order as the base order id; no jeopardy or
                    // automation collections are passed.
                    OrchestrationPlan newOrchPlan = newOrchestrationPlan(false, 
                        pendingOrchProcesses, clientType == Request.INTERNAL_CLIENT,
                        orchPlan.getStartDate(), null, null, null, matchedOrderId);

                    long newOrderId = newOrchPlan.getPlanContext().getOrderID();
                    long existingOrderId = orchPlan.getPlanContext().getOrderID();
                    CachedOrder amendmentOrder =
                        OrderViewAndData.getCachedOrder(getMetaData(), getFormatFactory(),  newOrderId);
                    Document orderDocument =
                        OrderViewAndData.getLastSubmittedDocument(getMetaData(), existingOrderId);
                    // The matched order's plan history is loaded before the comparison; the
                    // visitor then compares its last submitted document with the new amendment
                    // order.
                    new LoadOrchestrationPlanHistoryProxy(existingOrderId).loadOrchestrationPlan();
                    OrchestrationOrderComparisonVisitor visitor = new OrchestrationOrderComparisonVisitor(newOrchPlan);
                    AmendHelper.compareOrders(getMetaData(), orderDocument, amendmentOrder,
                                              visitor,
                                              matchedAmendmentOrder.getOrderTypeNSource().getOrderType(),
                                              matchedAmendmentOrder.getOrderTypeNSource().getOrderSource());
                } catch (Exception e) {
                    throw new OMSException("Error amending order [" + orderID + "]", e);
                }
            }
        }
        CachedOrder cachedOrder;
        try {
            // Creating the plan may have changed the revision order's data, so it is reloaded from
            // the cache in that case; otherwise the order passed in is used.
            if (!pendingOrchProcesses.isEmpty()) {
            LOG.debug("reloading order [" + orderID + "] from Cache.");
            //this is to handle the case when control data is loaded in processAmendment
            //but the cache is not refreshed
            cachedOrder = OrderViewAndData.getCachedOrder(getMetaData(), getFormatFactory(),  orderID);
            } else {
                cachedOrder = order;
            }
        } catch (SQLException x) {
            throw new OMSException("Error completing order [" + orderID + "] task ",x);
        }

        Document previousRevisionDoc = null;
        try {
            previousRevisionDoc =
                    OrderViewAndData.getLastSubmittedDocument(getMetaData(), matchedAmendmentOrder.getOrderId());
        } catch (ParserConfigurationException ex) {
            LOG.error(ex);
            throw new OMSException("Cannot retrieve amendment information from cache for order[" +
                                   matchedAmendmentOrder.getOrderId() + "]", ex);
        }
        // The matched order's state policy and a document prepared for point-of-no-return checks
        // drive both transaction checks below.
        OrderStatePolicy policy =
            getMetaData().getOrderStatePolicy(matchedAmendmentOrder.getOrderTypeNSource().getOrderStatePolicyId());
        Document ponrDocument =
            OrderForPonrHelper.getOrderDocForPonr(getMetaData(), matchedAmendmentOrder, previousRevisionDoc,
                                                  cachedOrder.getOrderDocument(), this.orderHistID,
                                                  userName,
                                                  orderID);
        boolean processAmendmentAllowed;
        // A refused SUBMIT_AMENDMENT is logged and rethrown, which stops the submission.
        try {
            OrderTransactionHelper.checkTransactionAllowed(ponrDocument, matchedAmendmentOrder.getOrderId(),
                                                           policy,
                                                           OrderStateTransaction.Type.SUBMIT_AMENDMENT,
                                                           matchedAmendmentOrder.getOrderState(),
                                                           matchedAmendmentOrder.getOrderTargetState(),
                                                           getUserInfo(), matchedAmendmentOrder.getDomainId());
            processAmendmentAllowed = true;
        } catch (OrderTransactionNotAllowedException e) {
            LOG.error(e.getLocalizedMessage(),e);
            throw e;
        }

        // A refused PROCESS_AMENDMENT does not fail the submission; it only marks the amendment to
        // be queued.
        try {
            OrderTransactionHelper.checkTransactionAllowed(ponrDocument, matchedAmendmentOrder.getOrderId(), policy, OrderStateTransaction.Type.PROCESS_AMENDMENT,
                               matchedAmendmentOrder.getOrderState(), matchedAmendmentOrder.getOrderTargetState(),
                               getUserInfo(), matchedAmendmentOrder.getDomainId());
        } catch(OrderTransactionNotAllowedException e) {
            processAmendmentAllowed = false;
        if (LOG.isInfoEnabled()) LOG.info("Queuing amendment for base order " + matchedAmendmentOrder.getOrderId());
        }
        
        long waitForDuration;
        // The policy's maximum grace period for PROCESS_AMENDMENT, from the matched order's
        // current state, applies only when the amendment may be processed and the order is not
        // AMENDING, WAITING or WAITING_FOR_REVISION. Otherwise the grace period is 0.
        if (matchedAmendmentOrder.getOrderState() != OrderState.Type.AMENDING && 
        	matchedAmendmentOrder.getOrderState() != OrderState.Type.WAITING && 
        	matchedAmendmentOrder.getOrderState() != OrderState.Type.WAITING_FOR_REVISION &&
        	processAmendmentAllowed) {
            OrderState orderState = policy.getOrderState(matchedAmendmentOrder.getOrderState());
            OrderStateTransaction transaction = orderState.getOrderStateTransaction(OrderStateTransaction.Type.PROCESS_AMENDMENT);

            waitForDuration = transaction.getMaxGracePeriod();
        } else {
            waitForDuration = 0L;
        }
        Long version = null;
        // A version is derived only when the order type defines a version XPath. Its numeric value
        // at the document root is truncated to a long; for example, 3.0 gives 3.
        XPath versionCalculator = cachedOrder.getOrderTypeNSource().getVersion();
        if (versionCalculator != null) {
            Node root = cachedOrder.getOrderDocument().getDocumentElement();
            try {
                version = new Long(versionCalculator.numberValueOf(root).longValue());
            } catch (JaxenException e) {
                LOG.error(e);
                throw new OMSException("JaxenException", e);
            }
		}
		
        AmendmentResult result = new AmendmentResult();
        result.matchedAmendmentOrder = matchedAmendmentOrder;
        result.excludedTasks = new ArrayList<Long>();
        // When processing is allowed and the differences can be applied as plain updates, the
        // amendment is marked complete and never queued. The caller computes the updates again and
        // applies them.
        if (processAmendmentAllowed && (immediateUpdates(cachedOrder, matchedAmendmentOrder.getOrderId()) != null)) {
            amendmentComplete = true; //immediate updates successfully applied
            result.amendmentSqlData = createAmendmentData(matchedAmendmentOrder,
                    changeState, amendmentComplete, false,
                    reason, eventInterval, waitForDuration, version);
			// update grace period for process amendment
			long taskLevelGracePeriod = getTaskLevelGracePeriod(result.amendmentSqlData, result.excludedTasks);
			updateGracePeriod(result.amendmentSqlData, taskLevelGracePeriod);
        } else {
            //
            // end of amendment processing. Check if the matched order is able to receive the amendment
            //
            if (queueAmendment(matchedAmendmentOrder) || !processAmendmentAllowed) {
                if (LOG.isDebugEnabled())
                    LOG.debug("Update order cache with queued amendment: orderID:" +
                              matchedAmendmentOrder.getOrderId() + " amendmentOrderID:" +
                              cachedOrder.getOrderId() + " Amendment Author:" +
                              getUserInfo().getName());
                // the amendment must be queued.
                changeState = false;
            } else {

                if (LOG.isDebugEnabled())
                    LOG.debug("end of amendment processing matching order id:" +
                              matchedAmendmentOrder.getOrderId());
                // amendment can continue
                if (matchedAmendmentOrder.getOrderState() ==
                    OrderState.Type.WAITING) {
                    changeState = false; // will leave the order WAITING and trigger the amendment processing on the current order
                }
            }
            // queueAmendment is evaluated again here with the same matched order, so the queued
            // flag agrees with the changeState decision above.
            result.amendmentSqlData = createAmendmentData(matchedAmendmentOrder,
                    changeState, amendmentComplete,
                    queueAmendment(matchedAmendmentOrder) || !processAmendmentAllowed, reason,
                    eventInterval, waitForDuration, version);
			// update grace period for process amendment
			long taskLevelGracePeriod = getTaskLevelGracePeriod(result.amendmentSqlData, result.excludedTasks);
			updateGracePeriod(result.amendmentSqlData, taskLevelGracePeriod);
        }
        return result;
    }


    /**
     * Determine if an existing order has a FollowOnOrder dependency. This occurs if an item
     * in the order, possibly in the amended order but not the current order, is targeted by a follow on order,
     * in which case the state of the follon order is checked. 
     * @param orderId the order ID of the amending order
     * @param orchPlan the orchestration plan for the amendment order 
     * @return true if a status other than COMPLETED, CANCELLED or ABORTED is returned from getOrder, false otherwise 
     * @throws OMSException for system errors and BadParameterException for parameter errors immediately 
     *  returned from calling getOrder
     */
    private boolean hasFollowOnOrder(long orderId, OrchestrationPlan orchPlan) 
    throws OMSException, BadParameterException {
        // Each distinct successor is looked up once, and the loop stops at the first active one.
        // Example: dependencies (A→B), (A→B), (A→C) with B completed query B once, then C, and
        // return true if C is still running.
        boolean hasItemDependency = false;
        ArrayList<Long> checked = new ArrayList<Long>(); //quick optimisation to short cut multiply-related items
      
        // check if the order has a follow on order dependency
        for (OrderItemDependency itemDependency : orchPlan.getOrderItemDependencies()) {
            if (itemDependency.getPredecessorOrderId() == orderId) {
                Long successorOrderId = itemDependency.getSuccessorOrderId();
                if (!checked.contains(successorOrderId)) { //false if this successor has already been checked
                    if (checkFollowOnOrderState(successorOrderId)) {
                            hasItemDependency = true;
                            break;
                    } else {
                        checked.add(successorOrderId);
                    }
                }
            }
        } 
        return hasItemDependency;
    }

    /**
     * Get the Order and check that it's status is not completed, cancelled or aborted.
     * @param orderId the orderId for the follow on order to check
     * @return boolean true if order status is not completed, cancelled or aborted
     * @throws OMSException for system errors and BadParameterException for parameter errors immediately 
     *  returned from calling getOrder
     */
    private boolean checkFollowOnOrderState(long orderId) throws OMSException, BadParameterException {
        // An internal GetOrder with no data and no acceptance, bypassing privileges, is enough to
        // read the current order state. COMPLETED, CANCELLED and ABORTED count as inactive.
        GetOrderRequest getOrderRequest = new GetOrderRequest(Request.INTERNAL_CLIENT, userName);
        getOrderRequest.setOrderID(orderId);
        getOrderRequest.setViewID(0);
        getOrderRequest.setNoDataRequired(true);
        getOrderRequest.setAccept(false);  
        getOrderRequest.setByPassPriviledge();
        GetOrderHandlerEJB getOrderHandler = new GetOrderHandlerEJB();
        GetOrderResponse getOrderResponse = (GetOrderResponse)
            getOrderHandler.processRequest(getOrderRequest, getUserInfo());
        OrderState.Type orderState = getOrderResponse.getCurrentOrderState();
        return (!orderState.equals(OrderState.Type.COMPLETED) &&
                        !orderState.equals(OrderState.Type.CANCELLED) &&
                        !orderState.equals(OrderState.Type.ABORTED));
    }

    /* This method will check if the order is a follow-on order in the given orchestration plan.
     * If orchPlan is null, it returns false.
     * @return true  - if order with orderID is not base order
     *         false - if order is base order
     *  
     */
    private boolean isFollowonOrder(long orderID, OrchestrationPlan orchPlan) {
        // True when any item dependency in the plan names the given order as its successor; a null
        // plan gives false.
        if (orchPlan==null) return false;
        
        for (OrderItemDependency itemDependency : orchPlan.getOrderItemDependencies()) {
            long succOrderID = itemDependency.getSuccessorOrderId();
            if (succOrderID == orderID ) {
                return true; 
            }
            
         } 
         return false;
    }
    
    /**
     * Load the orchestration plan for an order.
     * 
     * @param orderId the order to load orchestration plan for
     * @return OrchestrationPlan the orchestration plan for the order
     * @throws OMSException
     */
    private OrchestrationPlan getRuntimeOrchestrationPlan(long orderId)
    throws OMSException {
        // Asks only for the runtime plan: generated and history plans and enrichment are turned
        // off. A RemoteException becomes an OMSException.
        GetOrchestrationPlanRequest orchPlanRequest =
            new GetOrchestrationPlanRequest(userName, 0, orderId);
        orchPlanRequest.setGeneratedPlanRequired(false);
        orchPlanRequest.setHistoryPlanRequired(false);
        orchPlanRequest.setEnrichPlan(false);
        try {
            GetOrchestrationPlanResponse orchPlanResponse = (GetOrchestrationPlanResponse)
                RequestProcessorSupport.processRequest(orchPlanRequest, getUserInfo());
            return orchPlanResponse.getRuntimeOrchestrationPlan();
        } catch (RemoteException e) {
            throw new OMSException("Error checking if order [" + orderID +
                           "] has FollowOnOrder", e);
        }
    }

    /**
     * The matched order is loaded in the same domain as the amending order.
     */
    private CachedOrder getMatchingOrder(CachedOrder order, long matchingOrderID)
    throws OMSException, ProxyException, SQLException {
        // add to the transaction list for business service load balancing
        BusinessRequestBalancer.instance().addOrderToTransaction(matchingOrderID);
        return OrderViewAndData.getCachedOrder(MetaDataManager.getMetaData(), getFormatFactory(),  matchingOrderID, order.getDomainId());
    }

    /**
     * Returns -1 when the order type has no order keys, or when the matching proxy finds no order.
     * A keyed type without a key on this order throws OrderKeyNotFoundException, so
     * requireOrderKey must have run earlier. The proxy is always closed.
     */
    private long lockAndMatchOrderOrSaveKey(CachedOrder order, Collection<OrchestrationProcessSQLData> pendingOrchProcesses)
    throws OMSException, ProxyException, SQLException {
        long matchingOrderID = -1L;
        if (order.getOrderTypeNSource().hasOrderKeys()) {
            // If an order key is required for the order type, then this order must have defined key elements else
            // an OrderKeyNotFoundException exception will be raised.
            if (getOrderKey() == null)
                throw new OrderKeyNotFoundException(order.getOrderId());
            ResultSet rs = null;
            AmendmentMatchingProxy proxy = null;
            try {
                proxy = new AmendmentMatchingProxy(orderKey,
                                                          orderID, orderHistID,
                                                          author);
                if (LOG.isDebugEnabled())
                    LOG.debug("run matching query for order:" + order.getOrderId());
                proxy.execute();
                matchingOrderID = proxy.getMatchOrderId();
                Collection<OrchestrationProcessSQLData> pendingProcesses =
                    proxy.getPendingOrchestrationProcesses();
                pendingOrchProcesses.addAll(pendingProcesses);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("matching found:" + matchingOrderID);
                    LOG.debug("pending orchestration process: " + pendingOrchProcesses);
                }
            } finally {
                if ( rs != null)
                    rs.close();
                if (proxy != null)
                proxy.close();
            }

        }
        return matchingOrderID;
    }

    /**
     * A version is stored only when the order type defines one; otherwise the overload without a
     * version is used.
     */
    private AmendmentSQLData createAmendmentData(CachedOrder matchedOrder,
                                                 boolean changeState,
                                                 boolean amendmentComplete,
                                                 boolean queueAmendment,
                                                 String reason,
                                                 long eventInterval,
                                                 long graceTimeout, Long version) {

		if (version != null) {
			return AmendmentSQLData.createAmendentData(matchedOrder.getOrderId(),
					changeState, amendmentComplete, queueAmendment, eventInterval,
					graceTimeout, reason, version.longValue());
		}
        return AmendmentSQLData.createAmendentData(matchedOrder.getOrderId(), changeState, amendmentComplete, queueAmendment, eventInterval, graceTimeout, reason);
    }

    /**
     * Sets both the state and the target state of the given order. Callers pass NO_STATE as one of
     * them to clear it, or the current state to keep it.
     */
    private void changeOrderState(long orderID, OrderState.Type orderState, OrderState.Type targetOrderState)
            throws OMSException,
                   ProxyException, SQLException {

        if (LOG.isDebugEnabled())
            LOG.debug("OrderViewAndData.setOrderState to " + orderState.valueAsString() +
                      " for the matched order[" + orderID + "]");
        OrderViewAndData.setOrderState(getMetaData(), orderID, orderState, targetOrderState);
    }


    /**
     * The decision comes from the cached order's own flag; the debug line only shows the order
     * type's amendable setting.
     */
    private boolean isAmendmentEnabled(CachedOrder order) {
        if (LOG.isDebugEnabled())
            LOG.debug("order.getOrderTypeNSource().isAmendable():" +
                      order.getOrderTypeNSource().isAmendable());
        return order.isAmendmentEnabled();
    }

    /**
     * Compares the amendment document with the matched order's last submitted document, using the
     * master template for the order's type and source. It returns the updates the visitor
     * collects; failures to load the target document become InternalErrorException.
     */
    private List immediateUpdates(CachedOrder order,
                                          long matchedOrderId) throws OMSException,
                                                                      ProxyException,
                                                                      BadParameterException {
        OrderTypeNSource orderTypeNSource = order.getOrderTypeNSource();
        OrderTemplates ot = MetaDataManager.getMetaData().getOrderTemplates();
        OrderTemplateNode rootOrderTemplateNode =
            ot.findMasterOrderTemplateNode(orderTypeNSource.getOrderType(), orderTypeNSource.getOrderSource(), 0,
                                           "T");

        Document targetOrderDoc;
        try {
            targetOrderDoc =
                    OrderViewAndData.getLastSubmittedDocument(getMetaData(), matchedOrderId);
        } catch (SQLException x) {
            throw new InternalErrorException("Error retrieving latest submitted data for order[" +
                                             matchedOrderId + "]", x);
        } catch (ParserConfigurationException x) {
            LOG.error("Error retrieving order[" + matchedOrderId + "]", x);
            throw new InternalErrorException("Error retrieving latest submitted data for order[" +
                                       matchedOrderId +
                                       "]", x);
        }
        UpdateOrderComparisonVisitor dataDifferencesAsUpdates =
            new InitialAmendmentComparisonVisitor(matchedOrderId);
        OrderComparisonHelper.compareOrders(rootOrderTemplateNode, order.getOrderDocument(),
                                            targetOrderDoc, dataDifferencesAsUpdates);
        return dataDifferencesAsUpdates.getOrderDataUpdates();
    }


    /**
     * The updates go through the update-order handler as an internal request, so they pass the
     * same checks as any order update.
     */
    private void updateWithDelta(int clientType, long matchedOrderID,
                                 long amendChangesHistID, long viewID,
                                 List orderDataUpdates) throws OMSException, ProxyException, BadParameterException {
            // the amendment will be processed immediatly.
            UpdateOrderRequest orderRequest = getUpdateRequest(clientType,matchedOrderID,amendChangesHistID, viewID, orderDataUpdates);
            // updates are changes to the order. They must go through the update order pipeline.
            getUpdateHandler().processRequest(orderRequest);
    }


    /**
     * Amendments are queued while the matched order is, or is headed to, AMENDING, SUSPENDED or
     * FAILED, in either its state or its target state.
     */
    private boolean queueAmendment(CachedOrder order) {
            // check to see if the amendee is being handled.
            if (order.getOrderState() == OrderState.Type.AMENDING ||
                (order.getOrderState() == OrderState.Type.SUSPENDED || 
                 order.getOrderState() == OrderState.Type.FAILED) || 
                order.getOrderTargetState() == OrderState.Type.AMENDING ||
                (order.getOrderTargetState() == OrderState.Type.SUSPENDED||
                 order.getOrderTargetState() == OrderState.Type.FAILED)) {
                // it is being processed or it is waiting.  Queue the the amendment, i.e. make no change
                return true;
            } else {
                return false;
            }
    }

    /**
     * The start-compensation event goes to the internal order-update queue under the current
     * user's name.
     */
    private void sendCompensationJMSEvent(long orderID,
                                          long amendmentOrderID, long amendmentHistSeqID,
                                          long compensationID,
                                          CompensationType.Type compensationType, 
                                          short priority) throws OMSException {
        if (LOG.isDebugEnabled())
            LOG.debug("sendCompensationJMSEvent for starting compensation for order:" +
                      orderID);
        AmendHelper.
                sendOrderStartCompensationEvent(JMSHelper.instance("mslv/provisioning/internal/ejb/orderupdates"),
                                                getUserInfo().getName(),
                                                orderID, amendmentOrderID, amendmentHistSeqID,
                                                compensationID, compensationType, priority);
    }

    //private accessors

    private OrderAmendmentKeySQLData getOrderKey() {
        return orderKey;
    }

    /**
     * A key is needed only for a not-started order with a keyed order type that is being
     * submitted. It is stored in orderKey with the type, source and cartridge mnemonics, and a
     * keyed order without a key value throws OrderKeyNotFoundException.
     */
    private boolean requireOrderKey(CachedOrder order) throws OMSException {
        if (order.getOrderTypeNSource().hasOrderKeys() && (order.getOrderState() ==
                                                   OrderState.Type.NOT_STARTED) &&
            (status.getID() == Status.STATUS_SUBMIT)) {
            // If a key is required and we have keys in this order, load the key ready for saving
            String key = OrderKeyHelper.getOrderKeyValue(order);
            if (key != null) {
                orderKey =
                        new OrderAmendmentKeySQLData(order.getOrderTypeNSource().getOrderType().getMnemonic(),
                                                     order.getOrderTypeNSource().getOrderSource().getMnemonic(),
                                                     MetaDataManager.getMetaData().getCartridge(order.getCartridgeId()).getMnemonic(),
                                                     key);
                if (LOG.isDebugEnabled())
                    LOG.debug("Key required and detected in order");
                return true;
            } else
            // throw an exception as the key should really be present
                throw new OrderKeyNotFoundException (order.getOrderId());
        } else {
            if (LOG.isDebugEnabled())
                LOG.debug("Key not defined so not required.");
            return false; // the key is not defined in the order type so nothing to do
        }
    }


    /**
     * Created once and kept for the life of this handler.
     */
    private UpdateOrderHandlerEJB getUpdateHandler() {
        if (updateHandler == null) {
            updateHandler = new UpdateOrderHandlerEJB();
        }
        return updateHandler;
    }

    /**
     * Always an internal request in userName's name, whatever client type is passed. Mandatory
     * nodes and threads are not added, and the given values override those in the database.
     */
    private UpdateOrderRequest getUpdateRequest(int clientType,
                                                long matchedOrderID,long amendChangesHistID,
                                                long viewID, List updateList) throws BadParameterException {

            UpdateOrderRequest updateRequest =
                new UpdateOrderRequest(Request.INTERNAL_CLIENT, userName);
            updateRequest.setOrderID(matchedOrderID);
            updateRequest.setOrderViewID(viewID);
            updateRequest.setOrderHistID(amendChangesHistID);
            updateRequest.setNodeUpdates(updateList);
            updateRequest.setAddMandatory(false);
            updateRequest.setAddThread(false);
            updateRequest.setOverrideDBValues(true);
            return updateRequest;

    }

    /**
     * Amendment status codes: 1 when queued, 0 when complete, and 2 otherwise, when the amendment
     * is processed.
     */
    private void setAmendmentResponse(CompleteOrderResponse completeOrderRes, AmendmentSQLData amendment) throws BadParameterException {
        completeOrderRes.setAmendment(true);
        completeOrderRes.setMatchedOrderID(amendment.getOrderId());
        if (amendment.isAmendmentQueued())
            completeOrderRes.setAmendmentStatus((short) 1);
        else if (amendment.isAmendmentComplete())
            completeOrderRes.setAmendmentStatus((short) 0);
        else
            completeOrderRes.setAmendmentStatus((short) 2); //for updates
    }


    /**
     * The grace-period state is taken from the transition proxy alone.
     */
    private boolean isInGracePeriod(OrderTransitionProxy proxy, CachedOrder order) {
            return proxy.isAmendmentInGracePeriod();//the grace period, even when IMMEDIATE, has not elapsed.
    }

    /**
     * The queued state comes from the transition proxy's result.
     */
    private boolean isAmendmentQueued(OrderTransitionProxy proxy) {
            return proxy.isAmendmentQueued();
    }


    /**
     * An internal immediate suspend whose reason names the order.
     */
    private void suspendOrder(long orderID) throws OMSException {
        SuspendOrderHandlerEJB handler = new SuspendOrderHandlerEJB();
        SuspendOrderRequest request = new SuspendOrderRequest(Request.INTERNAL_CLIENT, "oms-internal");
        request.setImmediateSuspend(true);
        request.setOrderID(orderID);
        request.setReason("Immediate suspend due to submitting the suspending order [" +
                          orderID + "]");
        handler.processRequest(request);
    }

    /**
     * Created once and shared by the compensation handling and the resume after immediate updates.
     */
    private ResumeOrderHandlerEJB getResumeHandler() {
        if (resumeHandler == null) {
            resumeHandler = new ResumeOrderHandlerEJB();
        }
        return resumeHandler;
    }

    /**
     * Builds a plan from the first pending orchestration process only, and returns null when there
     * is none. The order is loaded as XML, wrapped in a GetOrder response document, and parsed
     * with the tiny tree unless the parameter is false. Orphan fulfillment states are then
     * computed. Any failure becomes OMSException.
     */
    private OrchestrationPlan newOrchestrationPlan(boolean startPlan,
                                            Collection<OrchestrationProcessSQLData> pendingProcesses,
                                            boolean isInternalRequest,
                                            Date existingPlanStartDate,
                                            Collection<OrderJeopardyTimerCheckSQLData> orderJeopardyCheckInput, 
                                            Collection<OrderJeopardyTimerSQLData> orderJeopardyCheckOutput,
                                            Collection<JMSEventSQLData> submissionAutomationEvents,
                                            long baseOrderId) throws OMSException {
        try {
            // only the first pending orchestration process is used
            Iterator iterator = pendingProcesses.iterator();
            if (! iterator.hasNext()) {
                return null;
            }

            OrchestrationProcessSQLData pendingOrchProcess = (OrchestrationProcessSQLData)iterator.next();
            int format = OrderCacheManager.XML_ORDER_DATA_FORMAT;
            Order order = OrderViewAndData.getOrderByHistoryId(format,
                                                getMetaData(),
                                                orderID,
                                                orderHistID,
                                                false,
                                                userName,
                                                true,
                                                isInternalRequest);
            StringBuffer getOrderResponse = createGetOrderResponseForOrchestration(order);
            Document orderDoc;
            if (getMetaData().getParameterAsBoolean(
                    "oracle.communications.ordermanagement.orchestration.generation.UseTinyTree", true))
                orderDoc =
                        XQueryHelper.buildDocumentAsDom(new StreamSource(new StringBufferReader(getOrderResponse)));
            else
                orderDoc = XMLHelper.parseText(getOrderResponse, true, false, false);
            order.setOrderDataAsDom(orderDoc);

            OrchestrationManager orchManager =
            AppServerOrchestrationPlanManagerFactory.newOrchestrationPlan(orderID, pendingOrchProcess, order, userName, getMetaData(), startPlan, 
                    									orderJeopardyCheckInput, orderJeopardyCheckOutput, submissionAutomationEvents, baseOrderId);
            OrchestrationPlan orchPlan = orchManager.getOrchestrationPlan();
            calculateOrphanOrderItemFSUpdates(order, orchPlan);
            return orchPlan;
        } catch (Exception e) {
            LOG.error("encountered error", e);
            throw new OMSException("encountered error starting orchestration", e);
        }
    }

    /**
     * Orphan order items get initial fulfillment states from the provider within the order
     * context, which is always exited. Only when at least one orphan exists are the resulting node
     * changes submitted as an update request that must not be forwarded again; its failures become
     * OrchestrationPlanGeneratorException.
     */
    private void calculateOrphanOrderItemFSUpdates(Order orderDom, OrchestrationPlan orchPlan)
    throws OMSException, SQLException, OrchestrationPlanGeneratorException {
        FulfillmentStateProvider fulfillmentStateProvider = AppServerFulfillmentStateProvider.getInstance();
        long orderId = orchPlan.getPlanContext().getOrderID();
        FulfillmentStateChangeLog changes =
            new FulfillmentStateChangeLog(orderId, getUserInfo().getName());
        OrderTypeNSource typeNSource = OrderViewAndData.getOrderTypeNSource(orderId);
        int countOfOrphans = 0;
        try {
            fulfillmentStateProvider.enterOrderContext(
                UpdateOrderHandlerEJB.getEntityOrderType(typeNSource), changes);
            countOfOrphans = fulfillmentStateProvider.calculateOrphanOrderItemInitialStates(orchPlan);
        } finally {
            fulfillmentStateProvider.exitOrderContext();
        }
        if (countOfOrphans > 0) {
            Order masterOrder =
                OrderViewAndData.getCurrentOrder(OrderCacheManager.LAZY_NON_VISUAL_DATAINSTANCE_ORDER_FORMAT, getMetaData(), orderId, userName);
            CachedOrder cachedOrder =
                OrderViewAndData.getCachedOrder(getMetaData(), getFormatFactory(),  orderId);
            ViewTemplate masterViewTemplate = typeNSource.getViewTemplate();


            FulfillmentStateUpdater fulfillmentStateUpdater =
                new FulfillmentStateUpdater(orderID,
                                            UpdateOrderHandlerEJB.getEntityOrderType(typeNSource),
                                            masterOrder.getRootDataInstance(),
                                            -1, masterViewTemplate.getID(), masterViewTemplate.getMnemonic(),
                                            getUserInfo(), orchPlan, cachedOrder.getOrderDocument());
            fulfillmentStateUpdater.processOrphanOrderItemUpdates(changes);
            try {
                UpdateOrderRequest request =
                    new UpdateOrderRequest(Request.XML_CLIENT, getUserInfo().getName());
                request.setOrderID(orderDom.getOrderId());
                request.setOrderHistID(orderDom.getOrderHistId());
                request.setNodeUpdates(fulfillmentStateUpdater.getOrderNodeModifications());
                request.setRemark(new ArrayList());
                request.setParameter("DO_NOT_REFORWARD_REQUEST", true);
                RequestProcessorSupport.processRequest(request, getUserInfo());
            } catch (RemoteException e) {
                throw new OrchestrationPlanGeneratorException("Error updating initial fulfillment states for orphan order items on order[" +
                                               orderID + "]", e);
            } catch (OMSSecurityException e) {
                throw new OrchestrationPlanGeneratorException("Error updating initial fulfillment states for orphan order items on order[" +
                                               orderID + "]", e);
            } catch (OMSException e) {
                throw new OrchestrationPlanGeneratorException("Error updating initial fulfillment states for orphan order items on order[" +
                                               orderID + "]", e);
            }
        }
    }

    /**
     * No lock is taken while a component has not started, so false means the plan is unlocked. On
     * success the lock uses the configured timeout, or 30 by default. A lock-timeout error code
     * becomes OrchestrationPlanLockTimeoutException; any other proxy error is rethrown.
     */
    private boolean lockOrchestrationPlanIfRequired(long orderId, OrchestrationPlan orchestrationPlan)
    throws ProxyException, OrchestrationExecutionException, OMSException {
        try {
            if (orchestrationPlan.hasNotStartedComponent()) {
                return false;
            }
            long orchestrationPlanReleaseTimeout =
                MetaDataManager.getMetaData().getParameterAsInt(ORCH_PLAN_RELEASE_TIMEOUT_PARAM, DEFAULT_ORCH_PLAN_RELEASE_TIMEOUT_PARAM);
            CallableProxy proxy = new LockOrchestrationPlanProxy(orderId, orchestrationPlanReleaseTimeout);
            try {
                proxy.execute();
            } finally {
                proxy.close();
            }
            return true;
        } catch (ProxyException pe) {
            LOG.error(pe.getLocalizedMessage(), pe);
            convertProxyException(pe);
            throw pe;
        }
    }


    /**
     * The jeopardy timers for the move to COMPLETED are checked from IN_PROGRESS, whatever the
     * current state is. If the database reports the order incomplete, an OMSException is thrown so
     * a redelivered request can retry.
     */
    private boolean completeOrchestrationOrder(long orderId, OrderState.Type currentOrderState)
    throws ProxyException, OMSException, SQLException {
        // execution plan is complete: complete the order in the db, change its state
        // and raise the state change events.

        // check for jeopardy timers
        CachedOrder cachedOrder = OrderViewAndData.getCachedOrder(getMetaData(), getFormatFactory(),  orderID);
        // store jeopardy timer check input
        Collection<OrderJeopardyTimerCheckSQLData> orderJeopardyTimerChecksProxyInput =
                new HashSet<OrderJeopardyTimerCheckSQLData>();
        OrderState.Type orderJeopardyTimerCheckState = OrderState.Type.COMPLETED;
        OrderTransactionHelper.checkOrderJeopardyTimers(cachedOrder, Arrays.asList(orderJeopardyTimerCheckState),
                                                    orderJeopardyTimerChecksProxyInput, OrderState.Type.IN_PROGRESS);
        Collection<OrderJeopardyTimerSQLData> orderJeopardyTimers =
                new HashSet<OrderJeopardyTimerSQLData>();
        if (completeOrderInDB(orderID, orderJeopardyTimerChecksProxyInput, orderJeopardyTimers, author)) {
            OrderViewAndData.setOrderState(getMetaData(), orderId, OrderState.Type.COMPLETED,OrderState.Type.NO_STATE);
            OrderTransactionHelper.orderStateChangeFollowup(cachedOrder, getUserInfo().getName(),
                                                                    ORDER_IS_COMPLETE_MESSAGE,
                                                                    currentOrderState, OrderState.Type.COMPLETED,
                                                                    orderJeopardyTimers, orderJeopardyTimerCheckState);
            return true;
        } else {
            throw new OMSException("Error Completing Order [" + orderID 
                                   + "] . Successful completion on subsequent attempts." 
                                   + " JMS redelivery will complete the order for automated tasks.");
		}
    }

    /**
     * Completes the order only outside AMENDING and CANCELLING, and only if the first pending
     * component's node index is among the tasks just completed. For example, with pending index 7,
     * completed tasks {7} complete the order, while {5} returns false; an empty pending list
     * always completes.
     */
    private boolean completeOrchestrationOrder(long orderId, OrderState.Type currentOrderState, List<OrderComponent> orderComponentsFromCache, Collection<Long> completedOrderComponentTasks)
    throws ProxyException, OMSException, SQLException {
        boolean completeOrder = true;
        if(currentOrderState!=OrderState.Type.AMENDING && currentOrderState!=OrderState.Type.CANCELLING) {
            if(!orderComponentsFromCache.isEmpty()) {
                //Find the sequence of any pending component, if it is not among the components just completed bail.
                OrderComponent oc = orderComponentsFromCache.get(0);
                long pendingNodeIndex = oc.getNodeIndex();
                // Block completion if the pending component is not among the completed ones, using the node index
                if (!completedOrderComponentTasks.contains(pendingNodeIndex)) {
                    completeOrder = false;
                }
            }   
        } else {
            completeOrder=false;
        }

        if(completeOrder) {
            return completeOrchestrationOrder(orderId, currentOrderState);
        }

        return completeOrder;
    }


    /**
     * Complete the order in the db.
     * Synchronous variant which allows tracking the order jeopardy timers.
     *
     * @param orderId The order ID of the order
     * @return boolean to indicate if the order completion succeeded.
     * @throws ProxyException
     * @throws OMSException
     */
    public static boolean completeOrderInDB (long orderId,
                                             Collection<OrderJeopardyTimerCheckSQLData> orderJeopardyTimerChecks,
                                             Collection<OrderJeopardyTimerSQLData> orderJeopardyTimers,
                                             String user) throws ProxyException, OMSException {
        // The caller's timer collection is cleared and refilled with what the proxy reports, so it
        // holds only this completion's timers. Automation events are sent before the proxy is
        // closed.
        CompleteOrderProxy proxy = new CompleteOrderProxy(orderId, user);
        try {
            if (orderJeopardyTimerChecks != null) {
                proxy.setOrderJeopardyTimerChecksData(orderJeopardyTimerChecks);
            }
            proxy.execute();
            if (orderJeopardyTimers != null) {
                orderJeopardyTimers.clear();
                orderJeopardyTimers.addAll(proxy.getOrderJeopardyTimers());
            }
            // dispatch automation events if any
            AutomationEventInjector.sendEvents(proxy);
            return proxy.isOrderComplete();
        } finally {
            proxy.close();
        }
    }

    /**
     * Returns normally for any other error, leaving the caller to rethrow the original exception.
     */
    private void convertProxyException(ProxyException proxyEx)
    throws OMSException {
        Throwable cause = proxyEx.getCause();
        // check for specific errors
        if (cause instanceof SQLException) {
            SQLException sqlCause = (SQLException)cause;
            if (isOneOf(sqlCause, ORCHESTRATION_PLAN_ERRORCODES)) {
                throw new OrchestrationPlanLockTimeoutException(sqlCause.getMessage() + " Lock timeout is  " + DEFAULT_ORCH_PLAN_RELEASE_TIMEOUT_PARAM + " seconds and " + "can be changed by setting the " +
                                                                ORCH_PLAN_RELEASE_TIMEOUT_PARAM + "parameter");
            }
        }
    }

    /**
     * Creates the order document to be used in the orchestraion. It looks like an GetOrder.Response.
     *
     * @param order the order
     * @return a {@link java.lang.StringBuffer} the order document
     */
    private static final StringBuffer createGetOrderResponseForOrchestration(
            Order order) {
        // Builds an XML document shaped like a GetOrder response. Optional dates, process status,
        // task and view appear only when present. A BadParameterException while writing the header
        // is only logged, and the order data is appended afterwards as stored.
        StringBuffer sb = new StringBuffer("<GetOrder.Response>");

        GetOrderResponse response = new GetOrderResponse();
        {
            OrderViewTemplate orderViewTemplate =
                order.getOrderViewTemplate();
            response.setCartridge(orderViewTemplate.getCartridge());
            response.setCreationDate(order.getCreationDate());
            response.setCurrentOrderState(order.getCurrentOrderState());
            if (order.hasExpectedDuration()) {
                response.setExpectedDuration(order.getExpectedDuration());
            }
            if (order.hasExpectedOrderCompletionDate()) {

                Date expectedOrderCompletionDateServerTime = order.getExpectedOrderCompletionDate();
            response.setExpectedOrderCompletionDate(expectedOrderCompletionDateServerTime);
            }
            if (order.hasExpectedStartDate()) {
                response.setExpectedStartDate(order.getExpectedStartDate());
            }
            response.setOrderDataAndTemplate(order);
            response.setOrderHistID(order.getOrderHistId());
            response.setOrderID(order.getOrderId());
            response.setOrderSource(orderViewTemplate.getOrderSource());
            response.setOrderType(orderViewTemplate.getOrderType());
            response.setPriority(order.getPriority());
            if (order.getProcessStatus() != null) {
                response.setProcessStatus(order.getProcessStatus());
            }
            response.setReference(order.getReference());
            if (order.hasRequestedDeliveryDate()) {
                response.setRequestedDeliveryDate(order.getRequestedDeliveryDate());
            }
            response.setState(order.getState());
            response.setTargetOrderState(order.getTargetOrderState());
            Task task = order.getTask();
            if (task != null) {
                response.setTask(task.getMnemonic());
            }
            ViewTemplate viewTemplate = order.getViewTemplate();
            if (viewTemplate != null) {
                response.setOrderViewID(viewTemplate.getID());
                String viewMnemonic = viewTemplate.getMnemonic();
                response.setOrderViewMnemonic(viewMnemonic);
                response.setView(viewMnemonic);
            }
            try {
                XMLProcessorUtil.appendOrderProcessingResponseAsXMLElement(sb, response);
            } catch (BadParameterException e) {
                LOG.error(e);
            }
            if (response.hasProcessStatus()) {
                XMLProcessorUtil.appendXMLElement(sb, "ProcessStatus",
                        response.getProcessStatus());
            }
        }
        sb.append(order.getOrderDataXML()); //NOTE must return the data as received from the database
        sb.append("</GetOrder.Response>");
        return sb;
    }

    /**
     * Only a task run in UNDO mode that changed data needs a flush; for example, UNDO without data
     * changes does not.
     */
    private static boolean needsFlushCache(boolean dataChanged, TaskExecutionMode.Type executionMode ) {
        if ((executionMode == TaskExecutionMode.Type.UNDO) &&
            dataChanged)
             return true;
         return false;
    }

    /**
     * Uses the proxy's data-changed flag with the order's ids and execution mode.
     */
    private void checkDirtyCache(OrderTransitionProxy orderTransitionProxy, Order order)
        throws OMSException {
        checkDirtyCache(order.getOrderId(), order.getOrderHistId(), orderTransitionProxy.dataChanged(), order.getExecutionMode());
    }

    /**
     * The flush is postponed until the compensation outcome is known; for now only the per-thread
     * flag is set for the order.
     */
    private static void checkDirtyCache(long orderId, long histId, boolean dataChanged, TaskExecutionMode.Type executionMode)
        throws OMSException {        
        // If the task is in UNDO mode, and the data has changed
        // then the cache has to be flushed
        // remember to postpone it
        if (needsFlushCache(dataChanged, executionMode)) {
            dirtyCache.put(orderId, true);
            if (LOG.isDebugEnabled())
                LOG.debug("Postpone flushing caches for "+orderId+" at old hist:"+histId);
        }
    }
    /**
     * Releases every cache of the order when the check below says so.
     */
    private void flushDirtyCacheIfNeeded(final OrderTransitionProxy orderTransitionProxy, 
                    final boolean completeCompensationPlan, 
                    final CompensationAction compensationAction) 
        throws OMSException {
        if (checkflushCacheIfNeeded(orderTransitionProxy.getOrderID(), orderTransitionProxy.getOrderHistID(), completeCompensationPlan, compensationAction)) 
            releaseOrderFromCache(orderTransitionProxy.getOrderID());
    }

    /**
     * Returns false when the order is not marked dirty. An IGNORE rollback or reevaluate action
     * blocks the flush, but only while the compensation plan is incomplete. Example: dirty, IGNORE
     * and a complete plan give true; dirty, IGNORE and an incomplete plan give false; dirty and no
     * action give true.
     */
    public static boolean checkflushCacheIfNeeded(final long orderId, final long histId, 
                    final boolean completeCompensationPlan, final CompensationAction compensationAction) 
        throws OMSException {
        if (!isCacheDirty(orderId)) return false;

		
		boolean flushCache = true; 
		// decide whether to flush the cache based on the compensation action
        if(compensationAction != null) {
            if (compensationAction instanceof CompensationStrategyEvaluator.RollbackCompensationAction) {
                final CompensationStrategyEvaluator.RollbackCompensationAction action =
                        (CompensationStrategyEvaluator.RollbackCompensationAction) compensationAction;
                if (action == CompensationStrategyEvaluator.RollbackCompensationAction.IGNORE) {
                    flushCache = false;                        
                }
            } else if(compensationAction instanceof CompensationStrategyEvaluator.ReevaluateCompensationAction) {
                final CompensationStrategyEvaluator.ReevaluateCompensationAction action =
                        (CompensationStrategyEvaluator.ReevaluateCompensationAction) compensationAction;                            
                if (action == CompensationStrategyEvaluator.ReevaluateCompensationAction.IGNORE) {
                    flushCache = false;                  
                }
            }
        }
        if ((!flushCache) && (!completeCompensationPlan)) 
            return false;

        if (LOG.isDebugEnabled())
            LOG.debug("Flush caches for " + orderId + " at old hist:" + histId);
        
        return true;
    }

    /**
     * Check if the cache is dirty. It means the cache could be altered in the task.
     *
     * @param orderId
     * @return
     */
    public static boolean isCacheDirty (final long orderId) {
        // Autoboxing true always yields Boolean.TRUE, so this identity test matches the values
        // checkDirtyCache stores; a missing entry gives false.
        return dirtyCache.get(orderId) == Boolean.TRUE;
    }

    /**
     * Clears only this thread's flag for the order.
     */
    public static void clearDirtyCacheThreadLocal (final long orderId) {
        dirtyCache.remove(orderId);
    }

    /**
     * Drops the order from the redo, historical and main caches, then clears its dirty flag so no
     * later flush repeats.
     */
    public static void releaseOrderFromCache(long orderId) throws OMSException {
        OrderViewAndData.removeOrderFromRedoCache(orderId);
        OrderViewAndData.removeOrderFromHistoricalCache(orderId);
        OrderViewAndData.removeOrderFromCache(orderId);
        clearDirtyCacheThreadLocal(orderId);
    }
    /**
     * Check if the compensation plan should be formed again after node compensation.
     * This is only applicable on the cancel order when the task is ignored for Cancel.
     *
     * @return
     */
    public static boolean needsBuildCompensationPlan(MetaData metadata, OrderState.Type orderState, Task task) {
        // True only for a cancelling order whose task has a static IGNORE rollback strategy; an
        // expression-based strategy does not count. process skips building the compensation plan
        // in that case.
        if ((orderState == OrderState.Type.CANCELLING) && (task.getRollbackCompensationStrategy() ==
                             Task.RollbackCompensationStrategy.IGNORE) && !isRollbackStrategyExpressionBased(metadata, task.getID()))
            return true;
        return false;
    }

    /** Check if the rollback compensation strategy is expression based 
     * 
     * @param metadata
     * @param taskId
     * @return
     */
    private static boolean isRollbackStrategyExpressionBased(MetaData metadata, long taskId) {
        // A task unknown to the metadata counts as not expression-based.
        GenericTaskType taskType = (GenericTaskType)metadata.getLegacyTaskProvider().getTask(taskId);
        if (taskType != null) {
            return CompensationStrategyEvaluator.isRollbackStrategyExpressionBased(taskType);
        }
        return false;
    }
    
    /** Fetch the design-time order level grace period value
     * 
     * @param policy
     * @return
     */
    private static long getOrderLevelGracePeriod(OrderStatePolicy policy) {
    	// get the default order grace period from IN_PROGRESS state
    	long waitForDuration = 0;
    	// Reads the PROCESS_AMENDMENT maximum grace period from the IN_PROGRESS state; a missing
    	// policy, state or transaction gives 0.
    	if(policy != null) {
            OrderState orderState = policy.getOrderState(OrderState.Type.IN_PROGRESS);
            if (orderState != null) {
                OrderStateTransaction amendTransaction =
                    orderState.getOrderStateTransaction(OrderStateTransaction.Type.PROCESS_AMENDMENT);
                if (amendTransaction != null) {
                    waitForDuration = amendTransaction.getMaxGracePeriod();
                }
            }
        }

    	return waitForDuration;
    }
}
