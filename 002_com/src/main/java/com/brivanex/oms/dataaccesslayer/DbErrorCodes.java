/*
 * Names the numeric error codes that the database packages raise, so Java code can compare an
 * SQLException's getErrorCode() against a constant instead of a literal. Because these are
 * interface fields, each one is implicitly public, static and final, and a class that implements
 * the interface can use the names without qualifying them. ProxyException groups ORDER_NOT_FOUND
 * and ORD_BUSY into one array and turns a matching SQLException into an OrderNotFoundException.
 */
package com.brivanex.oms.dataaccesslayer;

/**
 * Error codes returned by Oracle packages
 */
public interface DbErrorCodes {

    /**
     * Oracle reports ORA-00001 with getErrorCode() returning 1, which is why this value sits far
     * below the rest. Every other code lies between 20001 and 20502, inside Oracle's 20000 to
     * 20999 range for application errors raised with RAISE_APPLICATION_ERROR.
     */
    public static final int UNIQUE_CONSTRAINT_VIOLATED = 1;
    /**
     * Values are matched only by equality, so each must equal exactly what the database raises.
     * The numbering has gaps (20003, 20010 and 20013 are absent). A new constant must not reuse a
     * value already listed, or a check against one name would also match the other.
     */
    public static final int NO_RULE_OK_ON_START = 20001;
    public static final int STATUS_N_STATE_NOT_CHANGED = 20002;
    public static final int NO_START_POSITION = 20004;
    public static final int NO_CREATION_TASK = 20005;
    public static final int WF_THREAD_NOT_EXIST = 20006;
    public static final int ORDER_WF_BUSY = 20007;
    public static final int CURR_HIST_NOT_FOUND = 20008;
    public static final int NOT_REMOVE_WITH_CHILDREN = 20009;
    /**
     * Together with ORDER_NOT_FOUND, this code is what ProxyException.convertProxyException maps
     * to OrderNotFoundException. An SQLException whose getErrorCode() is 20011 or 20012 matches
     * isOneOf, so it is logged and rethrown. A code of 20007 (ORDER_WF_BUSY) matches neither, and
     * the method returns without throwing.
     */
    public static final int ORD_BUSY = 20011;
    public static final int ORDER_NOT_FOUND = 20012;
    public static final int RULE_NOT_FOUND = 20014;
    public static final int ID_RANGE_VIOLATION = 20015;
    public static final int NOT_NULL_VIOLATION = 20016;
    public static final int RULE_NOT_EVALUATED = 20017;
    public static final int RULE_RESULT_NOT_VALID = 20018;
    public static final int TOO_MANY_ROW_AFFECTED = 20020;
    public static final int NOT_ENOUGH_PRIVILEGES = 20022;
    public static final int CANNOT_ACCEPT_THREAD = 20023;
    public static final int TOO_MANY_NODE_INSTANCES = 20025;
    public static final int TOO_FEW_NODE_INSTANCES = 20026;
    public static final int PARENT_ORDER_NODE_NOT_VALID = 20027;
    public static final int RULE_ENG_ALREADY_STARTED = 20028;
    public static final int RULE_ENG_NOT_STARTED = 20029;
    public static final int INVALID_PROCESS_DEFINITION = 20030;
    public static final int ORDER_NODE_NOT_FOUND = 20031;
    public static final int MANDATORY_CHECK_FAILED = 20038;
    public static final int TASK_ORD_VIEW_NOT_FOUND = 20040;
    public static final int PROC_POS_NOT_FOUND = 20041;
    public static final int JUMP_NOT_EXIST = 20043;
    public static final int REPORTING_STATUS_NOT_FOUND = 20044;
    public static final int STATUS_NOT_VALID_FOR_TASK = 20049;
    public static final int VIEW_NODE_NOT_FOUND = 20050;
    public static final int NOTIFICATION_NOT_FOUND = 20051;
    public static final int HIST_NOTIFICATION_NOT_FOUND = 20054;
    public static final int NOTIFICATION_NOT_ACTIVE = 20055;
    public static final int INTERVAL_NOT_VALID = 20056;
    public static final int ERROR_PROCESSING_NOTIF = 20059;
    public static final int NODE_NOT_FOUND_IN_DB = 20060;
    public static final int INVALID_NEW_PARENT_NODE = 20061;
    public static final int REMARK_NOT_FOUND = 20062;
    public static final int NOT_ALLOWED_CHANGE_REMARK = 20063;
    public static final int ATTACHMENT_NOT_FOUND = 20064;
    public static final int NO_ORDERS_IN_SYSTEM = 20065;
    public static final int NO_ORDERS_TO_PURGE = 20067;
    public static final int WRONG_TASK_FOR_ORDER = 20068;
    public static final int INVALID_STATE_TRANSITION = 20069;
    public static final int INVALID_ORDER_TYPE = 20070;
    public static final int INVALID_ORDER_SOURCE = 20071;
    public static final int INVALID_STATUS = 20072;
    public static final int INVALID_STATE = 20073;
    public static final int STATE_NOT_VALID_FOR_TASK = 20074;
    public static final int TASK_NOT_FOUND = 20075;
    public static final int STOP_BEFORE_START = 20076;
    public static final int SHIFT_OVER_SCHEDULE_BOUNDARY = 20077;
    public static final int OVERLAPPING_SCHEDULE = 20078;
    public static final int SCHEDULE_EXCPT_NOT_FOUND = 20079;
    public static final int PARENT_REGION_NOT_EXIST = 20080;
    public static final int NOT_RMV_REG_WITH_CHILDREN = 20081;
    public static final int REGION_HAS_WORKGROUPS = 20082;
    public static final int SCHEDULE_TOO_SHORT = 20083;
    public static final int NO_SCHEDULE_FOUND = 20084;
    public static final int DST_INVALID_START_STOP = 20085;
    public static final int DST_INVALID_DATE = 20086;
    public static final int DST_WORKGROUP_NOT_FOUND = 20087;
    public static final int DST_INVALID_DAY_OF_MONTH = 20088;
    public static final int DST_INVALID_VALUE_FOR_WEEK = 20089;
    public static final int NO_OMS_TIMEZONE_PARAMETER = 20090;
    public static final int IS_A_COORD_NODE = 20091;
    public static final int INCORRECT_STOP_DATE = 20092;
    public static final int INCORRECT_COMPLETION_DATE = 20093;
    public static final int INVALID_PARAMETER_FOR_CALENDAR = 20094;
    public static final int PARENT_THREAD_NOT_EXIST = 20095;
    public static final int PARTITION_BOUNDARY_TOO_LOW = 20096;
    public static final int VIEW_NOT_ASSIGNED_TO_WORKGROUP = 20097;
    public static final int TASK_NOT_ASSIGNED_TO_WORKGROUP = 20098;
    public static final int JMS_MESSAGE_NOT_EXIST = 20099;
    public static final int UNRECOGNIZED_EVENT_TYPE = 20103;
    public static final int BAD_NUMBER_OF_JOBQUEUE_PROCESSES = 20104;
    public static final int INVALID_JOB_TYPE = 20105;
    public static final int BAD_MIN_NUMBER_OF_JOB = 20106;
    public static final int BAD_MAX_NUMBER_OF_NOTIF_JOBS = 20107;
    public static final int EMPTY_TASK_LIST = 20108;
    public static final int INVALID_POOLER_ID = 20109;
    public static final int RELATIONSHIP_DEF_NOT_FOUND = 20130;
    public static final int PIVOT_NODE_NOT_FOUND = 20131;
    public static final int ORDER_TYPE_SOURCE_NOT_FOUND = 20132;
    public static final int PIVOT_NODE_NOT_SUPPLIED = 20133;
    public static final int TASK_SUPPLIED_IS_NOT_A_SUBPROCESS_TASK = 20134;
    public static final int MULTI_SUBPROCESS_TASKS_PENDING = 20135;
    public static final int PROCESS_POSITION_NOT_FOUND = 20136;
    public static final int RULE_EVALUATION_FAILED_ON_TRANSITION = 20138;
    public static final int RESTRICTED_EXCEPTION = 20139;
    public static final int IS_A_COORD_NODE_UPDATE = 20140;
    public static final int SEQ_SUBPROC_CANNOT_ADD_THREADS = 20141;
    /**
     * A duplicate key reported as 20145 is a different code from the constraint error 1, so a
     * check for one does not match the other.
     */
    public static final int DUPLICATE_ORDER_KEY_DETECTED = 20145;
    public static final int ORCHESTRATION_PLAN_LOCK_TIMEOUT = 20158;
    public static final int DATABASE_EXCEPTION = 20159;
    /**
     * This is the highest value listed, and it still falls within the 20000 to 20999 application
     * error range.
     */
    public static final int AUTOMATION_CONTEXT_NOT_FOUND = 20502;
}
