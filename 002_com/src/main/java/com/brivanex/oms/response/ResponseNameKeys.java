/*
 * String names that response classes pass to the BaseResponse constructor to label themselves; for
 * example, ReceiveOrderResponse passes RECEIVE_ORDER_RESPONSE and QueryResponse passes
 * QUERY_RESPONSE. Each value is a compile-time constant, so Java inlines it into every class that
 * references it. Changing a value therefore means recompiling those classes, and anything that
 * compares names across serialization sees only the string. Interface fields are implicitly
 * public, static and final, so the explicit modifiers add nothing. A class may implement this
 * interface to use the names unqualified.
 */
package com.brivanex.oms.response;

public interface ResponseNameKeys
{
    /**
     * Most values spell out the constant's own name. Code that matches on names must still compare
     * against the value, not the constant name.
     */
    public static final String WORKLIST_RESPONSE = "WORKLIST_RESPONSE";
    public static final String QUERY_RESPONSE = "QUERY_RESPONSE";
    public static final String ERROR_RESPONSE = "ERROR_RESPONSE";
    public static final String LIST_EXCEPTIONS_RESPONSE = "LIST_EXCEPTIONS_RESPONSE";
    /**
     * ProcessExceptionResponse uses this name. The LIST_ and SET_ exception names beside it are
     * separate strings.
     */
    public static final String PROCESS_EXCEPTION_RESPONSE = "PROCESS_EXCEPTION_RESPONSE";
    public static final String SET_EXCEPTION_RESPONSE = "SET_EXCEPTION_RESPONSE";
    public static final String CANCEL_ORDER_RESPONSE = "CANCEL_ORDER_RESPONSE";
    public static final String LIST_VIEWS_RESPONSE = "LIST_VIEWS_RESPONSE";
    public static final String IS_ACTION_RESPONSE = "IS_ACTION_RESPONSE";
    public static final String ORDER_TYPES_N_SOURCES_RESPONSE = "ORDER_TYPES_N_SOURCES_RESPONSE";
    public static final String GET_USER_INFO_RESPONSE = "GET_USER_INFO_RESPONSE";
    public static final String TASK_DESCRIPTION_RESPONSE = "TASK_DESCRIPTION_RESPONSE";
    /**
     * Long values are split over two lines only for width; each is still a single literal.
     */
    public static final String ACKNOWLEDGE_NOTIFICATION_RESPONSE =
                "ACKNOWLEDGE_NOTIFICATION_RESPONSE";
    public static final String NOTIFICATION_RESPONSE = "NOTIFICATION_RESPONSE";
    public static final String NOTIFICATION_HISTORY_RESPONSE = "NOTIFICATION_HISTORY_RESPONSE";
    public static final String ORDER_DATA_HISTORY_RESPONSE = "ORDER_DATA_HISTORY_RESPONSE";
    public static final String ORDER_PROCESS_HISTORY_RESPONSE = "ORDER_PROCESS_HISTORY_RESPONSE";
    public static final String ORDER_PROCESS_COMPENSATION_HISTORY_RESPONSE = 
                "ORDER_PROCESS_COMPENSATION_HISTORY_RESPONSE";
    public static final String ORDER_PROCESS_HISTORY_DETAILS_RESPONSE =
                 "ORDER_PROCESS_HISTORY_DETAILS_RESPONSE";
    public static final String ORDER_STATE_HISTORY_RESPONSE = "ORDER_STATE_HISTORY_RESPONSE";
    public static final String COPY_ORDER_RESPONSE = "COPY_ORDER_RESPONSE";
    public static final String CREATE_ORDER_RESPONSE = "CREATE_ORDER_RESPONSE";
    public static final String GET_NEXT_ORDER_AT_TASK_RESPONSE = "NEXT_ORDER_AT_TASK_RESPONSE";
    public static final String GET_ORDER_RESPONSE = "GET_ORDER_RESPONSE";
    /**
     * OrderViewTemplateResponse's constructor uses this name. Its BY_ type code travels separately
     * as a parameter, not in the name.
     */
    public static final String ORDER_VIEW_TEMPLATE_RESPONSE = "ORDER_VIEW_TEMPLATE_RESPONSE";
    public static final String UPDATE_ORDER_RESPONSE = "UPDATE_ORDER_RESPONSE";
    public static final String UPDATE_ORDER_PROXY_RESPONSE = "UPDATE_ORDER_PROXY_RESPONSE";
    public static final String ASSIGN_ORDER_RESPONSE = "ASSIGN_ORDER_RESPONSE";
    public static final String COMPLETE_ORDER_RESPONSE = "COMPLETE_ORDER_RESPONSE";
    public static final String LIST_STATES_N_STATUSES_RESPONSE = "LIST_STATES_N_STATUSES_RESPONSE";
    public static final String ACCEPT_ORDER_RESPONSE = "ACCEPT_ORDER_RESPONSE";
    /**
     * ReceiveOrderResponse passes this through OrderTransitionResponse, whose constructor forwards
     * it unchanged to BaseResponse.
     */
    public static final String RECEIVE_ORDER_RESPONSE = "RECEIVE_ORDER_RESPONSE";
    public static final String SUSPEND_ORDER_RESPONSE = "SUSPEND_ORDER_RESPONSE";
    public static final String RESUME_ORDER_RESPONSE = "RESUME_ORDER_RESPONSE";
    public static final String CANCELLING_ORDER_RESPONSE = "RESUME_ORDER_RESPONSE";
    public static final String TRANSITION_ORDER_RESPONSE = "TRANSITION_ORDER_RESPONSE";
    public static final String ADD_REMARK_RESPONSE = "ADD_REMARK_RESPONSE";
    public static final String MODIFY_REMARK_RESPONSE = "MODIFY_REMARK_RESPONSE";
    public static final String ADD_ATTACHMENT_RESPONSE = "ADD_ATTACHMENT_RESPONSE";
    public static final String DELETE_ATTACHMENT_RESPONSE = "DELETE_ATTACHMENT_RESPONSE";
    public static final String REPORTING_RESPONSE = "REPORTING_RESPONSE";
    public static final String PING_RESPONSE = "PING_RESPONSE";
    public static final String OPTION_RESPONSE = "OPTION_RESPONSE";
    /**
     * RemarkResponse and ReasonResponse use these names in both of their constructors. Either way
     * of building them yields the same name.
     */
    public static final String REMARK_RESPONSE = "REMARK_RESPONSE";
    public static final String REASON_RESPONSE = "REASON_RESPONSE";
    public static final String LIST_USERS_RESPONSE = "LIST_USERS_RESPONSE";
    /**
     * ReportResponse uses this name, which is a different string from REPORTING_RESPONSE above.
     * The two are not interchangeable.
     */
    public static final String REPORT_RESPONSE = "REPORT_RESPONSE";
    public static final String UPDATE_CACHE_RESPONSE = "UPDATE_CACHE_RESPONSE";
    public static final String SSL_PORT_RESPONSE = "SSL_PORT_RESPONSE";
    public static final String DB_PARAMETERS_RESPONSE = "DB_PARAMETERS_RESPONSE";
    public static final String GET_TASK_STATUSES_RESPONSE = "GET_TASK_STATUSES_RESPONSE";
    public static final String XML_API_RESPONSE = "XML_API_RESPONSE";
    public static final String GET_NEXT_TASK_AT_WORKSTREAM_RESPONSE = "GET_NEXT_TASK_AT_WORKSTREAM_RESPONSE";
    public static final String GET_CHILD_ORDERS_RESPONSE = "GET_CHILD_ORDERS_RESPONSE";
    public static final String CREATE_RELATIONSHIP_RESPONSE="CREATE_RELATIONSHIP_RESPONSE";
    public static final String GET_RELATED_ORDERS_RESPONSE = "GET_RELATED_ORDERS_RESPONSE";
    public static final String REMOVE_RELATIONSHIP_RESPONSE="REMOVE_RELATIONSHIP_RESPONSE";
    public static final String GET_ORDER_HIERARCHY_RESPONSE = "GET_ORDER_HIERARCHY_RESPONSE";
    public static final String ADD_ORDER_THREAD_RESPONSE = "ADD_ORDER_THREAD_RESPONSE";
    public static final String COMPARE_ORDER_RESPONSE = "COMPARE_ORDER_RESPONSE";
	public static final String FALLOUT_RESPONSE = "FALLOUT_RESPONSE";
    public static final String USERLIST_RESPONSE = "USERLIST_RESPONSE";
    public static final String RETRIEVE_ROWDATA_RESPONSE = "RETRIEVE_ROWDATA_RESPONSE";
    /**
     * A new name should get a value not already used above. Two constants sharing one string
     * cannot tell their responses apart by name.
     */
    public static final String FAIL_ORDER_RESPONSE = "FAIL_ORDER_RESPONSE";
}//end interface
