/*
 * Names the parameter keys that request classes pass to setParameter and read back through the
 * typed getters. By extending ParameterKeys, it also exposes the keys declared there. Unlike
 * RequestNameKeys, these are literal compile-time constants, so their values are copied into the
 * classes that use them, and changing a value means recompiling those callers. Each value equals
 * its constant's name, except for NODE_UPDATES.
 */
package com.brivanex.oms.request;

/**
 * Common keys for Request parameter.
 */
public interface RequestParameterKeys extends ParameterKeys {
    public static final String CLIENT_TYPE = "CLIENT_TYPE";
    public static final String REQUEST_NAME = "REQUEST_NAME";
    public static final String ASSIGNED_TO_USER_ID = "ASSIGNED_TO_USER_ID";
    public static final String ORDER_DATA = "ORDER_DATA";
    public static final String ORDER_NODE_UPDATE_LIST = "ORDER_NODE_UPDATE_LIST";
    public static final String ACCEPT = "ACCEPT";
    public static final String ADDMANDATORY = "ADDMANDATORY";
    public static final String COPYREMARKS = "COPYREMARKS";
    public static final String FIELD_PATH_LIST = "FIELD_PATH_LIST";
    public static final String FIELD_PATH_VALUE_LIST = "FIELD_PATH_VALUE_LIST";
    public static final String FIELD_PATH_MAP = "FIELD_PATH_MAP";
    /**
     * The parameter is stored under "NODE_UPDATE_COLLECTION", so code that reads it by a raw
     * string must use that value, not "NODE_UPDATES".
     */
    public static final String NODE_UPDATES = "NODE_UPDATE_COLLECTION";
    public static final String SLEEP_TIME = "SLEEP_TIME";

    public static final String ACCESS_DB = "ACCESS_DB";
    public static final String PREFERENCES = "PREFERENCES";
    public static final String AUTHOR = "AUTHOR";
    public static final String MESSAGE = "MESSAGE";
    public static final String DEACTIVATE = "DEACTIVATE";
    public static final String REMARK = "REMARK";
    public static final String ATTACHMENTS = "ATTACHMENTS";
    public static final String CHANGE_INTERVAL = "CHANGE_INTERVAL";
    public static final String DELETE_ATTACHMENTS = "DELETE_ATTACHMENTS";
    public static final String REMARK_ID = "REMARK_ID";
    public static final String ATTACHMENT = "ATTACHMENT";
    public static final String HTTP_PORT = "HTTP_PORT";
    public static final String VIEWTEMP_REQUEST_TYPE = "VIEWTEMP_REQUEST_TYPE";
    public static final String OVERRIDE_DB_VALUES = "OVERRIDE_DB_VALUES";
    public static final String PRIORITY = "PRIORITY";

    /**
     * SuspendOrderRequest stores a date string under GRACE_PERIOD_EXPIRY, booleans under
     * IMMEDIATE_SUSPEND and INFINITE_GRACE_PERIOD, and a duration string under EVENT_INTERVAL,
     * which it reads back as a long.
     */
    public static final String GRACE_PERIOD_EXPIRY = "GRACE_PERIOD_EXPIRY";
    public static final String IMMEDIATE_SUSPEND = "IMMEDIATE_SUSPEND";
    public static final String CANCELLED = "CANCELLED";
    public static final String IMMEDIATE_CANCELLING = "IMMEDIATE_CANCELLING";
    public static final String INFINITE_GRACE_PERIOD = "INFINITE_GRACE_PERIOD";
    public static final String EVENT_INTERVAL = "EVENT_INTERVAL";

    public static final String SOURCE_ORDER_ID = "SOURCE_ORDER_ID";
    public static final String TARGET_ORDER_ID = "TARGET_ORDER_ID";
    
    public static final String EXECUTION_MODE = "EXECUTION_MODE";
    public static final String START_ORDER = "START_ORDER";
    
    public static final String ORDER_ID_FILTER = "ORDER_ID_FILTER";
    public static final String REFERENCE_FILTER = "REFERENCE_FILTER";
    
    /**
     * RetrieveRowdataRequest sets this key to true in its constructor.
     */
    public static final String DO_NOT_REFORWARD_REQUEST = "DO_NOT_REFORWARD_REQUEST";
    public static final String NEW_TRANSACTION_REQUIRED = "NEW_TRANSACTION_REQUIRED";
    
}
