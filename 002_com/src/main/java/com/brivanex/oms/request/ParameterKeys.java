/*
 * Shared vocabulary of parameter names. Each constant is the String key under which request
 * classes store and read a value in their parameter store, and those classes refer to the
 * constants unqualified. A setter and its getter must use the same constant, and no two constants
 * may share a value, or their parameters would overwrite each other. The interface fixes only the
 * key, not the value type; for example, ORDER_SOURCE holds a String in OrderViewTemplateRequest,
 * while ORDER_SOURCE_ID holds a Long in OrderReportRequest.
 */
package com.brivanex.oms.request;

public interface ParameterKeys {

	public static final String USER_ID = "USER_ID";

	/**
	 * Every request here that takes an order ID stores it as a Long, some through new Long and
	 * some, such as ProcessExceptionRequest, through autoboxing, which yields the same type.
	 */
	public static final String ORDER_ID = "ORDER_ID";

	public static final String ORDER_KEY = "ORDER_KEY";

	public static final String COMPENSATION_ORDER_ID = "COMPENSATION_ORDER_ID";

	public static final String ORDER_HIST_ID = "ORDER_HIST_ID";

	public static final String ORDER_COORD_SET_ID = "ORDER_COORD_SET_ID";

	public static final String PARENT_HIST_ID = "PARENT_HIST_ID";

	public static final String ORDER_VIEW_ID = "ORDER_VIEW_ID";

	public static final String ORDER_VIEWS_SET = "ORDER_VIEWS_SET";

	public static final String ORDER_VIEW_MNEMONIC = "ORDER_VIEW_MNEMONIC";

	public static final String ORDER_TYPE = "ORDER_TYPE";

	public static final String ORDER_TYPE_ID = "ORDER_TYPE_ID";

	public static final String ORDER_TYPES_SET = "ORDER_TYPES_SET";

	public static final String ORDER_TYPE_MNEMONIC = "ORDER_TYPE_MNEMONIC";

	public static final String ORDER_SOURCE = "ORDER_SOURCE";

	public static final String ORDER_SOURCE_ID = "ORDER_SOURCE_ID";

	public static final String ORDER_SOURCES_SET = "ORDER_SOURCES_SET";

	public static final String ORDER_SOURCE_MNEMONIC = "ORDER_SOURCE_MNEMONIC";

	/**
	 * Unlike the other keys, its value is mixed-case and differs from the constant name, so code
	 * matching on the raw string must use "View".
	 */
	public static final String VIEW = "View";

	public static final String NOTIFICATION_ID = "NOTIFICATION_ID";

	public static final String NOTIFICATION_HIST_ID = "NOTIFICATION_HIST_ID";

	public static final String STATE = "STATE";

	public static final String STATE_ID = "STATE_ID";

	public static final String STATES_LIST = "STATES_LIST";

	public static final String STATE_MNEMONIC = "STATE_MNEMONIC";

	public static final String STATUS = "STATUS";

	public static final String STATUS_ID = "STATUS_ID";

	public static final String STATUSES_SET = "STATUSES_SET";

	public static final String STATUS_MNEMONIC = "STATUS_MNEMONIC";

	public static final String COMPENSATION_ACTION = "COMPENSATION_ACTION";

	public static final String PROCESS = "PROCESS";

	public static final String PROCESS_ID = "PROCESS_ID";

	public static final String PROCESS_MNEMONIC = "PROCESS_MNEMONIC";

	public static final String REFERENCE = "REFERENCE";

	public static final String TASK = "TASK";

	public static final String TASK_ID = "TASK_ID";

	public static final String TASK_TYPE = "TASK_TYPE";

	public static final String TASK_MNEMONIC = "TASK_MNEMONIC";

	public static final String REMARK_ID = "REMARK_ID";

	public static final String RESPONSIBILITY_ID = "RESPONSIBILITY_ID";

	/**
	 * FROM_TIME and TO_TIME hold java.sql.Timestamp values in OrderVolumeRequest, read back with a
	 * cast rather than a typed getter.
	 */
	public static final String FROM_TIME = "FROM_TIME";

	public static final String TO_TIME = "TO_TIME";

	/**
	 * Holds an Integer in OrderVolumeRequest, read back through getParameterAsInt.
	 */
	public static final String UNIT = "UNIT";

	/**
	 * Holds an Integer in PendingOrderRequest, which defines the SUMMARY_RESPONSIBILITY,
	 * SUMMARY_TASK and SUMMARY_STATE codes 0, 1 and 2.
	 */
	public static final String SUMMARY_LEVEL = "SUMMARY_LEVEL";

	public static final String CARTRIDGE_ID = "CARTRIDGE_ID";

	/**
	 * Holds a Set of CartridgeDef in OrderTypesNSourcesRequest.
	 */
	public static final String CARTRIDGES = "CARTRIDGES";

	public static final String NAMESPACE_ID = "NAMESPACE_ID";

	public static final String NAMESPACE_VERSION_ID = "NAMESPACE_VERSION_ID";

	public static final String NAMESPACE_MNEMONIC = "NAMESPACE_MNEMONIC";

	public static final String IS_NOTIFICATION_BASED_ACKNOWLEDGEMENTS = "IS_NOTIFICATION_BASED_ACKNOWLEDGEMENTS";

	/**
	 * Holds a SortedHeader in QueryRequest, read back with a cast.
	 */
	public static final String SORTED_HEADER = "SORTED_HEADER";
	
	public static final String WORKSTREAM_POSITION_IDS_LIST = "WORKSTREAM_POSITION_IDS_LIST";
	
	public static final String WORKSTREAM_RETRY_NUMBER = "WORKSTREAM_RETRY_NUMBER";
	
	public static final String NEXT_WORKSTREAM_TASK_IS_READY = "NEXT_WORKSTREAM_TASK_IS_READY";
	
	public static final String PROCESS_POSITION = "PROCESS_POSITION";
	
	public static final String IS_WORKSTREAM = "IS_WORKSTREAM";
	
	/**
	 * The stored key string is IS_NEXT_TASK_IS_IN_USER_WORKGROUP, not the constant name, so code
	 * matching the raw key must use that value.
	 */
	public static final String IS_NEXT_TASK_IN_USER_WORKGROUP = "IS_NEXT_TASK_IS_IN_USER_WORKGROUP";

    public static final String ADD_THREAD = "ADD_THREAD";
    
    public static final String REASON = "REASON";
    
    public static final String MESSAGE = "MESSAGE";
    
    public static final String ACCEPT = "ACCEPT";
    
    public static final String CONTEXT_TYPE = "CONTEXT_TYPE";
    
    public static final String ORDER_CHANGE_ID = "ORDER_CHANGE_ID";
    
    public static final String AMENDMENT = "AMENDMENT";
    
    public static final String MATCHED_ORDER_ID = "MATCHED_ORDER_ID";
    
    public static final String AMENDMENT_STATUS = "AMENDMENT_STATUS";
    
    public static final String FALLOUT = "FALLOUT";
    
    public static final String FALLOUT_STATUS = "FALLOUT_STATUS";
    
    public static final String ORDER_DATA_AND_TEMPLATE = "ORDER_DATA_AND_TEMPLATE";
	
	public static final String LOCALE = "LOCALE";
	
	public static final String IS_CANCELLING = "IS_CANCELLING";
	
	public static final String IS_CANCELLED = "IS_CANCELLED";
	
	public static final String IN_GRACE_PERIOD = "IN_GRACE_PERIOD";

	public static final String EXPECTED_ORDER_COMPLETION_DATE = "EXPECTED_ORDER_COMPLETION_DATE";
	
	public static final String EXPECTED_START_DATE = "EXPECTED_START_DATE";
	
	public static final String REQUESTED_DELIVERY_DATE = "REQUESTED_DELIVERY_DATE";
	
	public static final String EXPECTED_DURATION = "EXPECTED_DURATION";
	
	public static final String CREATION_DATE = "CREATION_DATE";

	/**
	 * The same applies here: the key value ends in NODES while the constant name ends in RECORDS.
	 */
	public static final String SHOW_ALL_DATAHISTORY_RECORDS = "SHOW_ALL_DATAHISTORY_NODES";

	public static final String ORDER_COMPONENTS="ORDER_COMPONENTS";

	public static final String COMPENSATION_TASK_AVAILABLE = "COMPENSATION_TASK_AVAILABLE";

	public static final String CARTRIDGE_NAMESPACE = "CARTRIDGE_NAMESPACE";

	public static final String CARTRIDGE_VERSION = "CARTRIDGE_VERSION";
}
