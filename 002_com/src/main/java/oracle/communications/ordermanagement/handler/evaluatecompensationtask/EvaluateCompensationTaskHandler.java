/*
 * Decides whether a compensation task is still needed for an order being redone. process reads the
 * ids into fields, enters the order's solution context, loads the order, and only in redo mode
 * calls evaluateCompensationCompletion. That method evaluates the task type's redo-completion
 * XQuery; for an amending order it then builds the compensation plan through AmendHelper and
 * checks that no tasks stay incomplete. Fields carry one request's state between the private
 * methods, so getRequestParameters must run before getOrder or the evaluation.
 */
package oracle.communications.ordermanagement.handler.evaluatecompensationtask;

import com.metasolv.oms.orderModel.x2002.x06.x25.GenericTaskType;
import com.brivanex.oms.OMSException;
import com.brivanex.oms.amendorder.AmendHelper;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.handler.OrderNotFoundException;
import com.brivanex.oms.handler.OrderUpdateFailedException;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.handler.completeorder.CompleteOrderHandlerEJB;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.cache.CachedOrder;
import com.brivanex.oms.handler.order.cache.OrderCacheManager;
import com.brivanex.oms.handler.resumeorder.ResumeOrderHandlerEJB;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.order.Order;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.model.workgroup.Task;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.Response;
import com.brivanex.oms.security.OMSSecurityException;
import com.brivanex.oms.view.rule.helper.JMSHelper;
import com.oracle.xmlns.communications.ordermanagement.model.AbstractExpressionRuleType;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import oracle.communications.ordermanagement.compensation.impl.CompensationStrategyEvaluator;
import oracle.communications.ordermanagement.context.SolutionContext;
import oracle.communications.ordermanagement.model.order.State;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;
import oracle.communications.ordermanagement.request.EvaluateCompensationTaskRequest;
import oracle.communications.ordermanagement.response.EvaluateCompensationTaskResponse;
import oracle.communications.ordermanagement.rule.XMLRuleException;
import oracle.communications.ordermanagement.rule.XQueryExpressionRuleHelper;
import oracle.communications.ordermanagement.util.ObjectHolder;
import oracle.communications.ordermanagement.util.stats.ExecutionStats;
import oracle.communications.ordermanagement.util.stats.ExecutionStatsCollector;
import oracle.communications.ordermanagement.util.stats.ExecutionStatsTimer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EvaluateCompensationTaskHandler extends AbstractHandlerEJB {

	private static final Log log = LogFactory.getLog(EvaluateCompensationTaskHandler.class);
	/**
	 * orderID and orderHistID are set by getRequestParameters and then read by getOrder and
	 * evaluateCompensationCompletion from these fields instead of from parameters.
	 */
	private long orderID;
	private long orderHistID;
	private String userName; 
	/**
	 * Loaded in process and read by evaluateCompensationCompletion. The finally block in process
	 * sets it back to null, so no order outlives a request.
	 */
	private Order order = null;
	private boolean isCompensationDone = false;
	/**
	 * Every call to process starts one timer from this collector and stops it in finally,
	 * including when an exception escapes.
	 */
	private static final ExecutionStatsCollector STATS = ExecutionStats.getCollector("request", EvaluateCompensationTaskHandler.class);
	/**
	 * These are the SQL error codes checked by convertProxyException. A proxy failure caused by
	 * one of them becomes OrderNotFoundException, and one in NOT_AUTHORIZED_ERRORCODES becomes
	 * OMSSecurityException.
	 */
	private static final int[] ORDER_NOT_FOUND_ERRORCODES = new int[] { 20012, 20040, 20006, 20007 };
	private static final int[] NOT_AUTHORIZED_ERRORCODES = new int[] { 20098, 20022 };
	/**
	 * Passed to buildCompensationPlan as its accept flag; false selects the cleanup-only path
	 * noted at the call.
	 */
	private static final boolean ACCEPT = false;
	private static final boolean FAIL_ON_ACCEPT_ERROR = true;
	/**
	 * Created on first use for an AMENDING order, then reused by this handler instance as the
	 * compensation handler given to buildCompensationPlan.
	 */
	private transient ResumeOrderHandlerEJB resumeHandler;
	/**
	 * A single XQuery helper is shared by all instances of this handler through the static field.
	 */
	private static final XQueryExpressionRuleHelper XQUERY_EXPR_RULE_HELPER = new XQueryExpressionRuleHelper();
	
    public Response process(Request request) throws OMSException, SQLException, ProxyException {
	   ExecutionStatsTimer processTimer = STATS.startTimer("process");
	   // The holder lets the finally block exit whatever solution context was entered. If an
	   // exception occurs before the context is entered, the holder still carries its initial
	   // null.
	   ObjectHolder<SolutionContext> sctx = new ObjectHolder<SolutionContext>(null);
       try {
           userName = getUserInfo().getName();
           // This must come before everything below: it sets orderID and orderHistID and clears
           // the order and isCompensationDone values left over from an earlier call.
           getRequestParameters(request);
           // determine solution context
           OrderTypeNSource typeNSource = OrderViewAndData.getOrderTypeNSource(orderID);               
           sctx.setObject(SolutionContext.enterSolutionContext(typeNSource.getCartridgeId()));
           MetaData metadata = getMetaData();
           
            // getRequestParameters has just set order to null, so the order is fetched here by
            // history id on every request.
            if( order == null ) {
                Order tmpOrder = getOrder(65, metadata, request, orderHistID);                        
                order = tmpOrder;
            }
			TaskExecutionMode.Type executionMode = order.getExecutionMode();
			//check only in case that we are in the redo mode - do not check for failed_undo mode
			if (com.brivanex.oms.model.order.TaskExecutionMode.isRedoMode(executionMode)) {
				//Check for compensation completion
				CachedOrder cachedOrder = OrderViewAndData.getCachedOrder(metadata, getFormatFactory(), orderID);
            	// In any other mode isCompensationDone keeps the false value set by
            	// getRequestParameters, so the response offers the compensation task.
            	isCompensationDone = evaluateCompensationCompletion(request, cachedOrder, orderHistID);
			}
			EvaluateCompensationTaskResponse evaluateCompensationRes = new EvaluateCompensationTaskResponse();
			evaluateCompensationRes.setOrderID(orderID);
			evaluateCompensationRes.setOrderHistID(orderHistID);
			// Availability is the inverse of completion. For example, redo mode, a true
			// expression, an AMENDING order and zero incomplete tasks give done=true and
			// available=false; missing any one of these gives available=true.
			evaluateCompensationRes.setCompensationTaskAvailable(!isCompensationDone);
            return evaluateCompensationRes;
   		} catch (BadParameterException bpe) {
   			throw new ParameterException(bpe.getMessage());
   		} catch (ProxyException proxyEx) {
   		    // convertProxyException throws a more specific exception when the SQL cause matches a
   		    // known code. If it returns normally, the original ProxyException is rethrown.
   		    convertProxyException(proxyEx);
        	throw proxyEx;
        } catch (OrchestrationExecutionException e) {        		
            throw new OMSException(e.getMessage(), e);
        } finally {
        	// Clearing the order here keeps a later request on this instance from reusing a stale
        	// order.
        	order = null;
            processTimer.stop();
            SolutionContext.exitSolutionContext(sctx.getObject());
         }
	}
    /**
     * Only a direct SQLException cause is inspected. Any other cause, or an error code in neither
     * list, returns without throwing.
     */
    private void convertProxyException(ProxyException proxyEx) throws OMSException {
        // catch localized situations in proxyEx collaterals
        Throwable cause = proxyEx.getCause();
        if( cause instanceof SQLException ) {
            SQLException sqlCause = (SQLException)cause;
            if( isOneOf(sqlCause, ORDER_NOT_FOUND_ERRORCODES) ) {
                throw new OrderNotFoundException(sqlCause.getMessage());
            } else if( isOneOf(sqlCause, NOT_AUTHORIZED_ERRORCODES) ) {
                throw new OMSSecurityException(sqlCause.getMessage());
            }
        }
    }
    private void getRequestParameters(Request request) throws BadParameterException {
        EvaluateCompensationTaskRequest evaluateCompTaskReq = ((EvaluateCompensationTaskRequest)request);
        orderID = evaluateCompTaskReq.getOrderID();
        orderHistID = evaluateCompTaskReq.getOrderHistID();	
        order = null;
        isCompensationDone = false;
    }
    /**
     * Returns true only when four gates pass in order. First, a history node exists, its
     * compensated state is not COMPLETED and the order has a task. Second, the task type defines a
     * redo completion expression that evaluates true. Third, the order is AMENDING and
     * needsBuildCompensationPlan returns false. Fourth, buildCompensationPlan reports zero
     * incomplete tasks.
     */
    private boolean evaluateCompensationCompletion(Request request, CachedOrder cachedOrder, long newHistID) throws ProxyException, SQLException, OMSException, OrchestrationExecutionException, BadParameterException {
        boolean taskCandidateCompletion = false;
        boolean orderCompensationCompleted = false;
        Task task = order.getTask();
		OrderCacheManager.OrderHistoryCacheNode historyCacheNode = OrderViewAndData.getOrderHistoryCacheNode(getMetaData(), orderID, orderHistID);
        if (historyCacheNode != null &&
                historyCacheNode.getCompensatedState().getID() != State.COMPLETED && task != null) {
        	Long taskID = task.getID();
	        GenericTaskType taskType = (GenericTaskType)getMetaData().getLegacyTaskProvider().getTask(taskID);
	        if (taskType != null && CompensationStrategyEvaluator.hasRedoCompletionExpression(taskType)) {
	            AbstractExpressionRuleType expression = taskType.getInProgressCompensation().getRedoCompletionExpression();
	            if (log.isDebugEnabled()) {
	                log.debug(String.format("Evaluating redo task=[%s] compensation completion expression=[%s].", task.getMnemonic(), expression
	                        .toString()));
	            }
                // A nested solution context is entered and exited around the XQuery evaluation.
                // The exit runs in finally even when getOrder or the evaluation throws, and it
                // receives null if entering itself failed.
                SolutionContext sctx = null;
	            try {
                    OrderTypeNSource typeNSource = OrderViewAndData.getOrderTypeNSource(orderID);               
                    sctx = SolutionContext.enterSolutionContext(typeNSource.getCartridgeId());
	                Order xmlOrder = getOrder(8, getMetaData(), request, newHistID);
	                Map<String, Object> xqueryContextParams = new HashMap<String, Object>();
	                xqueryContextParams.put("log", log);
	                xqueryContextParams.put("order", cachedOrder.getOrderDocument());
	                // The rule runs against the DOM of the order loaded just above. The cached
	                // order document and the log are supplied separately as the context values
	                // named order and log.
	                taskCandidateCompletion = XQUERY_EXPR_RULE_HELPER.evaluateBoolean(expression, xmlOrder.getOrderDataAsDom(), xqueryContextParams);
	                if (log.isDebugEnabled()) {
	                    log.debug(String.format("Evaluation of redo task=[%s] compensation completion expression : %s", task.getMnemonic(),
	                            taskCandidateCompletion));
	                }
	            } catch (XMLRuleException ex) {
	                // A rule failure is rethrown as OrderUpdateFailedException with the original
	                // exception kept as its cause.
	                throw new OrderUpdateFailedException(ex.getMessage(), ex);
	            } finally {
                    SolutionContext.exitSolutionContext(sctx);               
	            }
	        }
        }
		if (taskCandidateCompletion){
			// Now let's get some details associated with the current order state. This is
			// needed to decide what to do next and in addition may be some more information
			// needs to be stored that later needs to be taken off here.
			AbstractHandlerEJB compensationHandler;
			// Only an AMENDING order gets a compensation handler. In any other state the handler
			// is null, the plan is not built, and the result stays false.
			if (order.getCurrentOrderState() == OrderState.Type.AMENDING) {
			    if( resumeHandler == null ) {
			        resumeHandler = new ResumeOrderHandlerEJB();
			    }
				compensationHandler = resumeHandler; 
			}
			else {
				compensationHandler = null;
			}
			int incompleteTaskCount = -1; // initialized to some invalid value.
			// The plan is built here only when a handler exists and needsBuildCompensationPlan
			// returns false for the cached order state and the task.
			if (compensationHandler != null && !CompleteOrderHandlerEJB.needsBuildCompensationPlan(getMetaData(), cachedOrder.getOrderState(), task)) {
				//Now let's call buildCompensationPlan to remove appropriate LineItems, Components, TBRTasks
				boolean completedComponent = false;
				boolean externallyVisibleTask = true;
	            // historyCacheNode cannot be null here, because taskCandidateCompletion can only
	            // be true after the first block has checked the node.
	            boolean isCompensationTaskInSequentialContext = historyCacheNode.isCompensationTaskInSequentialContext();

                // The returned count of tasks still incomplete decides completion. The two empty
                // lists mean no task ids are passed, either as the main list or as the failed-task
                // list used on accept.
                incompleteTaskCount = AmendHelper.buildCompensationPlan(getMetaData(), 
													   Collections.<Long> emptyList(), 
						                               orderID, 
						                               orderHistID, 
						                               order.getOrderViewTemplate().getCartridge().getID(), 
						                               getFormatFactory(), 
						                               compensationHandler,
						                               JMSHelper.instance("mslv/provisioning/internal/ejb/orderupdates"), 
						                               getOrderEventHelper(),
	                                                   newHistID, 
						                               order.getCurrentOrderState(), 
						                               order.getExecutionMode(),
						                               request.isClientType(Request.INTERNAL_CLIENT), 
						                               isCompensationTaskInSequentialContext, 
						                               cachedOrder.getOrderTypeNSource().getOrderType(),							   							  
						                               cachedOrder.getOrderTypeNSource().getOrderSource(),
													   ACCEPT, // cleanup only
													   FAIL_ON_ACCEPT_ERROR,
													   Collections.<Long> emptyList(), // failed exec plan comp task list (for accept)
											           taskCandidateCompletion); // compensation completion detected   
				// A count of 2, for example, leaves orderCompensationCompleted false and the order
				// cached; only a count of 0 marks completion and releases the order from the
				// cache.
				boolean completeCompensationPlan = incompleteTaskCount == 0;
				if (completeCompensationPlan) {
					if (log.isDebugEnabled()) {
						log.debug("Flush caches for orderID[" + orderID + "]");
					}
					orderCompensationCompleted = true;
					CompleteOrderHandlerEJB.releaseOrderFromCache(orderID);
				}
			}
 		}         
		return orderCompensationCompleted;
	}
    /**
     * Reads orderID, orderHistID and userName from fields, so process must set them first. The
     * result always comes from the history-id lookup at the end, in the requested data format.
     */
    private Order getOrder(int orderDataFormat, final MetaData metaData, Request request, long newHistID) throws OMSException, BadParameterException {
        OrderCacheManager.OrderHistoryCacheNode orderHistoryCacheNode = OrderViewAndData.getOrderHistoryCacheNode(metaData, orderID, orderHistID);
        // if there is no history node, or we are in some sort of amendment mode i.e. not in forward execution,
        // go back to the data which is relevant for the task which completed in facing the event.
    	if (orderHistoryCacheNode == null || (orderHistoryCacheNode.getExecutionMode() != TaskExecutionMode.Type.DO && orderHistoryCacheNode.getExecutionMode() != TaskExecutionMode.Type.FAILED_DO)) {
            // we better have a timeless cur version for that time in the history
            // so the matching!cur version is present
        	OrderViewAndData.getCurrentOrder(OrderCacheManager.NO_ORDER_DATA_FORMAT, metaData, orderID, userName);
        }
        // The order returned is the one at the orderHistID field, and the same field is used for
        // the history-node lookup above.
        return OrderViewAndData.getOrderByHistoryId(orderDataFormat, metaData, orderID, orderHistID, false, userName, true, false);
    }
}
