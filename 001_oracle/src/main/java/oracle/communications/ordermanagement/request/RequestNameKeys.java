/*
 * Maps each built-in request to the fully qualified class name of the handler that processes it,
 * so the name carried by a request identifies its handler. Most values come from Class.getName()
 * on the imported handler classes. This is not a compile-time constant expression, so the value is
 * resolved when this interface is initialised and is not inlined into callers. If a handler class
 * is renamed or moved, these values change with it. START_ORDER_REQUEST is the one value written
 * as a literal string.
 */
package oracle.communications.ordermanagement.request;

import oracle.communications.ordermanagement.handler.abortorder.AbortOrderHandler;
import oracle.communications.ordermanagement.handler.activitylog.GetActivityLogHandler;
import oracle.communications.ordermanagement.handler.cartridge.SetDefaultCartridgeHandler;
import oracle.communications.ordermanagement.handler.cartridgelist.ListCartridgesHandler;
import oracle.communications.ordermanagement.handler.cartridgelist.SetDefaultCartridgesHandler;
import oracle.communications.ordermanagement.handler.evaluatecompensationtask.EvaluateCompensationTaskHandler;
import oracle.communications.ordermanagement.handler.failorder.FailOrderHandler;
import oracle.communications.ordermanagement.handler.notificationlist.GetNotificationDefinitionsHandler;
import oracle.communications.ordermanagement.handler.notificationlist.UpdateNotificationDefinitionsHandler;
import oracle.communications.ordermanagement.handler.orchestration.GetOrchestrationPlanHandlerEJB;
import oracle.communications.ordermanagement.handler.orchestration.UpdateOrchestrationPlanHandler;
import oracle.communications.ordermanagement.handler.orchestration.errors.orchcomponents.AcknowledgeOrderComponentErrorHandler;
import oracle.communications.ordermanagement.handler.orchestration.errors.orchcomponents.GetOrderComponentErrorsHandler;
import oracle.communications.ordermanagement.handler.orderprocessing.OrderProcessingStateChangeHandler;
import oracle.communications.ordermanagement.handler.resolvefailure.ResolveFailureHandler;
import oracle.communications.ordermanagement.handler.retryorder.RetryOrderHandler;
import oracle.communications.ordermanagement.handler.systemerror.ClearSystemErrorsHandler;
import oracle.communications.ordermanagement.handler.systemerror.GetSystemErrorsHandler;

/**
 * Keys used to refer to built-in API requests.
 */
public interface RequestNameKeys {
    /**
     * For example, this evaluates to
     * "oracle.communications.ordermanagement.handler.failorder.FailOrderHandler", the package of
     * the import plus the class name.
     */
    public static final String FAIL_ORDER_REQUEST = FailOrderHandler.class.getName();
    public static final String ABORT_ORDER_REQUEST = AbortOrderHandler.class.getName();
    public static final String RESOLVE_FAILURE_REQUEST = ResolveFailureHandler.class.getName();
    /**
     * The value is taken from GetOrchestrationPlanHandlerEJB, so it ends in
     * "GetOrchestrationPlanHandlerEJB" rather than "Handler".
     */
    public static final String GET_ORCHESTRATION_PLAN_REQUEST = GetOrchestrationPlanHandlerEJB.class.getName();
    public static final String UPDATE_ORCHESTRATION_PLAN_REQUEST = UpdateOrchestrationPlanHandler.class.getName();
    /**
     * No handler class is referenced here, so no import is needed. StartOrderRequest passes the
     * same literal to its superclass, so the two strings must be changed together.
     */
    public static final String START_ORDER_REQUEST = "oracle.communications.ordermanagement.handler.startorder.StartOrderHandler";
    public static final String RETRY_ORDER_REQUEST = RetryOrderHandler.class.getName();
    public static final String GET_NOTIFICATION_DEFINITIONS_REQUEST = GetNotificationDefinitionsHandler.class.getName();
    public static final String UPDATE_NOTIFICATION_DEFINITIONS_REQUEST = UpdateNotificationDefinitionsHandler.class.getName();
    public static final String GET_SYSTEM_ERRORS_REQUEST = GetSystemErrorsHandler.class.getName();
    public static final String CLEAR_SYSTEM_ERRORS_REQUEST = ClearSystemErrorsHandler.class.getName();
    public static final String GET_ACTIVITY_LOG_REQUEST = GetActivityLogHandler.class.getName();
    /**
     * OrderProcessingStateChangeRequest passes this value to its superclass as its request name.
     */
    public static final String ORDER_PROCESSING_STATE_CHANGE_REQUEST = OrderProcessingStateChangeHandler.class.getName();
    public static final String EVALUATE_COMPENSATION_TASK_REQUEST = EvaluateCompensationTaskHandler.class.getName();
    public static final String GET_ORDER_COMPONENT_ERRORS_REQUEST = GetOrderComponentErrorsHandler.class.getName();
    public static final String ACKNOWLEDGE_ORDER_COMPONENT_ERROR_REQUEST = AcknowledgeOrderComponentErrorHandler.class.getName();
    /**
     * This key and SET_DEFAULT_CARTRIDGES_REQUEST differ by one letter but name handlers in
     * different packages, one in cartridge and one in cartridgelist. SetDefaultCartridgeRequest
     * uses this one and SetDefaultCartridgesRequest the other.
     */
    public static final String SET_DEFAULT_CARTRIDGE_REQUEST = SetDefaultCartridgeHandler.class.getName();
    public static final String LIST_CARTRIDGES_REQUEST = ListCartridgesHandler.class.getName();
    public static final String SET_DEFAULT_CARTRIDGES_REQUEST = SetDefaultCartridgesHandler.class.getName();
}
