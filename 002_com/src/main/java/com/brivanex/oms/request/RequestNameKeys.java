/*
 * Defines one string key per request kind, each being the fully qualified name of a class, read
 * through Class.getName() when the interface is initialized. Request classes pass one of these
 * keys to their superclass constructor as the request name, as ResumeOrderRequest and
 * RetrieveRowdataRequest do. The values come from method calls, so they are not compile-time
 * constants: they cannot serve as switch case labels or annotation values. Reading any one of them
 * initializes the whole interface, so every class named here must be loadable. Moving or renaming
 * one of these classes changes its key string, and with it the request name carried by every
 * request built with that key.
 */
package com.brivanex.oms.request;

import com.brivanex.oms.handler.acceptorder.AcceptOrderHandlerEJB;
import com.brivanex.oms.handler.acknowledgenotification.AcknowledgeNotificationHandlerEJB;
import com.brivanex.oms.handler.addattachment.AddAttachmentHandlerEJB;
import com.brivanex.oms.handler.addorderthread.AddOrderThreadHandlerEJB;
import com.brivanex.oms.handler.addremark.AddRemarkHandlerEJB;
import com.brivanex.oms.handler.assignorder.AssignOrderHandlerEJB;
import com.brivanex.oms.handler.cancelorder.CancelOrderHandlerEJB;
import com.brivanex.oms.handler.completeorder.CompleteOrderHandlerEJB;
import com.brivanex.oms.handler.copyorder.CopyOrderHandlerEJB;
import com.brivanex.oms.handler.createamendorder.CreateAmendOrder;
import com.brivanex.oms.handler.createorder.CreateOrderHandlerEJB;
import com.brivanex.oms.handler.dbparameters.DbParametersHandlerEJB;
import com.brivanex.oms.handler.deleteattachment.DeleteAttachmentHandlerEJB;
import com.brivanex.oms.handler.getnextorder.GetNextOrderAtTaskHandlerEJB;
import com.brivanex.oms.handler.getnexttask.GetNextTaskAtWorkstreamHandlerEJB;
import com.brivanex.oms.handler.getorder.GetOrderHandlerEJB;
import com.brivanex.oms.handler.getorderattask.GetOrderAtTaskHandlerEJB;
import com.brivanex.oms.handler.getuserinfo.GetUserInfoHandlerEJB;
import com.brivanex.oms.handler.liststatesnstatuses.ListStatesNStatusesAndTransitionAccessHandler;
import com.brivanex.oms.handler.liststatesnstatuses.ListStatesNStatusesHandlerEJB;
import com.brivanex.oms.handler.listusers.ListUsersHandlerEJB;
import com.brivanex.oms.handler.listusers.UserHandlerEJB;
import com.brivanex.oms.handler.listusers.UserListHandlerEJB;
import com.brivanex.oms.handler.listviews.ListViewsHandlerEJB;
import com.brivanex.oms.handler.modifyremark.ModifyRemarkHandlerEJB;
import com.brivanex.oms.handler.notificationhistory.NotificationHistoryHandlerEJB;
import com.brivanex.oms.handler.notificationlist.NotificationlistHandlerEJB;
import com.brivanex.oms.handler.order.compare.CompareOrderHandler;
import com.brivanex.oms.handler.orderdatahistory.OrderDataHistoryHandlerEJB;
import com.brivanex.oms.handler.orderprocesshistory.OrderProcessCompensationHistoryHandlerEJB;
import com.brivanex.oms.handler.orderprocesshistory.OrderProcessHistoryDetailsHandlerEJB;
import com.brivanex.oms.handler.orderprocesshistory.OrderProcessHistoryHandlerEJB;
import com.brivanex.oms.handler.orderstatehistory.OrderStateHistoryHandlerEJB;
import com.brivanex.oms.handler.ordertemplate.OrderViewTemplateHandlerEJB;
import com.brivanex.oms.handler.ordertypesnsources.OrderTypesNSourcesHandlerEJB;
import com.brivanex.oms.handler.ping.PingHandlerEJB;
import com.brivanex.oms.handler.processexception.ProcessExceptionHandlerEJB;
import com.brivanex.oms.handler.query.QueryHandlerEJB;
import com.brivanex.oms.handler.receiveorder.ReceiveOrderHandlerEJB;
import com.brivanex.oms.handler.reports.CompletedOrderReportHandlerEJB;
import com.brivanex.oms.handler.reports.CompletedTaskReportHandlerEJB;
import com.brivanex.oms.handler.reports.OrderVolumeReportHandlerEJB;
import com.brivanex.oms.handler.reports.PendingOrderReportHandlerEJB;
import com.brivanex.oms.handler.resumeorder.ResumeOrderHandlerEJB;
import com.brivanex.oms.handler.setexception.SetExceptionHandlerEJB;
import com.brivanex.oms.handler.submitfallout.SubmitFalloutHandler;
import com.brivanex.oms.handler.suspendorder.SuspendOrderHandlerEJB;
import com.brivanex.oms.handler.taskdescription.TaskDescriptionHandlerEJB;
import com.brivanex.oms.handler.taskstatuses.GetTaskStatusesHandlerEJB;
import com.brivanex.oms.handler.updatecache.UpdateCacheHandlerEJB;
import com.brivanex.oms.handler.updateorder.UpdateOrderHandlerEJB;
import com.brivanex.oms.handler.updateorder.UpdateOrderProxyHandler;
import com.brivanex.oms.handler.viewreason.ViewReasonHandlerEJB;
import com.brivanex.oms.handler.viewremark.ViewRemarkHandlerEJB;
import com.brivanex.oms.handler.worklist.WorklistHandlerEJB;

import oracle.communications.ordermanagement.handler.entity.CreateEntitiesHandler;
import oracle.communications.ordermanagement.handler.entity.FindEntityHandler;
import oracle.communications.ordermanagement.handler.entity.GetEntityHandler;
import oracle.communications.ordermanagement.handler.entity.UpdateEntitiesHandler;

/**
 * Common keys for request names.
 */
public interface RequestNameKeys {
    /**
     * The value here is "com.brivanex.oms.handler.worklist.WorklistHandlerEJB", which is the
     * package and simple name joined by a dot, as getName gives for a top-level class; the keys
     * below follow the same pattern.
     */
    public static final String WORKLIST_REQUEST = WorklistHandlerEJB.class.getName();
    /**
     * Each constant in this interface names a different class, so no two keys compare equal. A new
     * constant that reused a class already listed would give two request kinds the same name
     * string.
     */
    public static final String QUERY_REQUEST = QueryHandlerEJB.class.getName();
    public static final String PROCESS_EXCEPTION_REQUEST = ProcessExceptionHandlerEJB.class.getName();
    public static final String SET_EXCEPTION_REQUEST = SetExceptionHandlerEJB.class.getName();
    public static final String CANCEL_ORDER_REQUEST = CancelOrderHandlerEJB.class.getName();
    public static final String LIST_VIEWS_REQUEST = ListViewsHandlerEJB.class.getName();
    public static final String GET_USER_INFO_REQUEST = GetUserInfoHandlerEJB.class.getName();
    public static final String ORDER_TYPES_N_SOURCES_REQUEST = OrderTypesNSourcesHandlerEJB.class.getName();
    public static final String TASK_DESCRIPTION_REQUEST = TaskDescriptionHandlerEJB.class.getName();
    public static final String ACKNOWLEDGE_NOTIFICATION_REQUEST = AcknowledgeNotificationHandlerEJB.class.getName();
    /**
     * Constant names do not always repeat the class name: this key points at
     * NotificationlistHandlerEJB, and REMARK_REQUEST, PENDING_ORDER_REQUEST and FALLOUT_REQUEST
     * differ in the same way. To find the key for a class, search for its class literal rather
     * than guessing the constant name.
     */
    public static final String NOTIFICATION_REQUEST = NotificationlistHandlerEJB.class.getName();
    public static final String ORDER_DATA_HISTORY_REQUEST = OrderDataHistoryHandlerEJB.class.getName();
    public static final String COPY_ORDER_REQUEST = CopyOrderHandlerEJB.class.getName();
    /**
     * CreateAmendOrder lacks the HandlerEJB suffix the other order classes carry, but its key is
     * still just its full class name.
     */
    public static final String CREATE_AMEND_ORDER_REQUEST = CreateAmendOrder.class.getName();
    public static final String CREATE_ORDER_REQUEST = CreateOrderHandlerEJB.class.getName();
    public static final String GET_NEXT_ORDER_AT_TASK_REQUEST = GetNextOrderAtTaskHandlerEJB.class.getName();
    public static final String GET_ORDER_REQUEST =  GetOrderHandlerEJB.class.getName();
    public static final String GET_ORDER_AT_TASK_REQUEST = GetOrderAtTaskHandlerEJB.class.getName();
    public static final String ORDER_VIEW_TEMPLATE_REQUEST = OrderViewTemplateHandlerEJB.class.getName();
    /**
     * UpdateOrderHandlerEJB and UpdateOrderProxyHandler sit in the same package, yet they are
     * distinct classes, so their two keys differ. UpdateOrderProxyRequest carries the proxy key
     * even though it extends UpdateOrderRequest.
     */
    public static final String UPDATE_ORDER_REQUEST = UpdateOrderHandlerEJB.class.getName();
    public static final String UPDATE_ORDER_PROXY_REQUEST = UpdateOrderProxyHandler.class.getName();
    public static final String ASSIGN_ORDER_REQUEST = AssignOrderHandlerEJB.class.getName();
    public static final String COMPLETE_ORDER_REQUEST = CompleteOrderHandlerEJB.class.getName();
    public static final String LIST_STATES_N_STATUSES_REQUEST = ListStatesNStatusesHandlerEJB.class.getName();
    /**
     * The initializer wraps onto the next line only because of length. The class is a sibling of
     * ListStatesNStatusesHandlerEJB in the same package, so the two keys are separate strings.
     */
    public static final String LIST_STATES_N_STATUSES_AND_TRANSITION_ACCESS_REQUEST =
    	ListStatesNStatusesAndTransitionAccessHandler.class.getName();
    public static final String ACCEPT_ORDER_REQUEST = AcceptOrderHandlerEJB.class.getName();
    public static final String RECEIVE_ORDER_REQUEST = ReceiveOrderHandlerEJB.class.getName();
    public static final String SUSPEND_ORDER_REQUEST = SuspendOrderHandlerEJB.class.getName();
    public static final String RESUME_ORDER_REQUEST = ResumeOrderHandlerEJB.class.getName();
    /**
     * This key names a class from the reports package, as do ORDER_VOLUME_REQUEST,
     * COMPLETED_ORDER_REQUEST and COMPLETED_TASK_REQUEST further down.
     */
    public static final String PENDING_ORDER_REQUEST = PendingOrderReportHandlerEJB.class.getName();
    public static final String NOTIFICATION_HISTORY_REQUEST = NotificationHistoryHandlerEJB.class.getName();
    public static final String ORDER_PROCESS_HISTORY_REQUEST = OrderProcessHistoryHandlerEJB.class.getName();
    public static final String ORDER_PROCESS_COMPENSATION_HISTORY_REQUEST =
    	OrderProcessCompensationHistoryHandlerEJB.class.getName();
    public static final String ORDER_PROCESS_HISTORY_DETAILS_REQUEST = OrderProcessHistoryDetailsHandlerEJB.class.getName();
    public static final String ORDER_STATE_HISTORY_REQUEST = OrderStateHistoryHandlerEJB.class.getName();
    /**
     * Viewing remarks and reasons has its own keys, separate from ADD_REMARK_REQUEST and
     * MODIFY_REMARK_REQUEST, because each names a different class.
     */
    public static final String REMARK_REQUEST = ViewRemarkHandlerEJB.class.getName();
    public static final String REASON_REQUEST = ViewReasonHandlerEJB.class.getName();
    public static final String ADD_REMARK_REQUEST = AddRemarkHandlerEJB.class.getName();
    public static final String MODIFY_REMARK_REQUEST = ModifyRemarkHandlerEJB.class.getName();
    public static final String ADD_ATTACHMENT_REQUEST = AddAttachmentHandlerEJB.class.getName();
    public static final String DELETE_ATTACHMENT_REQUEST = DeleteAttachmentHandlerEJB.class.getName();
    public static final String PING_REQUEST = PingHandlerEJB.class.getName();
    /**
     * LIST_USERS_REQUEST, USERS_REQUEST and USERS_SEARCH_REQUEST all name classes from the same
     * listusers package. They differ only in simple name, which is enough to keep the keys apart.
     */
    public static final String LIST_USERS_REQUEST = ListUsersHandlerEJB.class.getName();
    public static final String ORDER_VOLUME_REQUEST = OrderVolumeReportHandlerEJB.class.getName();
    public static final String COMPLETED_ORDER_REQUEST = CompletedOrderReportHandlerEJB.class.getName();
    public static final String COMPLETED_TASK_REQUEST = CompletedTaskReportHandlerEJB.class.getName();
    /**
     * UpdateCacheRequest uses this key; that request also implements ClusterBroadcastRequest.
     */
    public static final String UPDATE_CACHE_REQUEST = UpdateCacheHandlerEJB.class.getName();
    public static final String GET_TASK_STATUSES_REQUEST = GetTaskStatusesHandlerEJB.class.getName();
    public static final String GET_NEXT_TASK_AT_WORKSTREAM_REQUEST = GetNextTaskAtWorkstreamHandlerEJB.class.getName();
    public static final String ADD_ORDER_THREAD_REQUEST = AddOrderThreadHandlerEJB.class.getName();
    public static final String COMPARE_ORDER_REQUEST = CompareOrderHandler.class.getName();
    /**
     * The entity keys come from handler classes in another package tree. The string values
     * therefore start with that package, not with the com.brivanex.oms prefix.
     */
    public static final String CREATE_ENTITIES_REQUEST = CreateEntitiesHandler.class.getName();
    public static final String UPDATE_ENTITIES_REQUEST = UpdateEntitiesHandler.class.getName();
    public static final String GET_ENTITY_REQUEST = GetEntityHandler.class.getName();
    public static final String FIND_ENTITY_REQUEST = FindEntityHandler.class.getName();
    /**
     * After the entity keys, this one again starts with the com.brivanex.oms prefix, because
     * SubmitFalloutHandler is imported from the submitfallout handler package.
     */
    public static final String FALLOUT_REQUEST = SubmitFalloutHandler.class.getName();

    public static final String USERS_REQUEST = UserHandlerEJB.class.getName();
    public static final String USERS_SEARCH_REQUEST = UserListHandlerEJB.class.getName();
    
    /**
     * RetrieveRowdataHandlerEJB sits in this request package and needs no import, so its key
     * starts with com.brivanex.oms.request rather than com.brivanex.oms.handler. That handler
     * casts every incoming request to RetrieveRowdataRequest, so only requests of that class
     * should carry this key.
     */
    public static final String RETRIEVE_ROWDATA_REQUEST = RetrieveRowdataHandlerEJB.class.getName();
    public static final String DB_PARAMETERS_REQUEST = DbParametersHandlerEJB.class.getName();
    
}
