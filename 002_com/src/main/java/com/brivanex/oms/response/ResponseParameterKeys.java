/*
 * Holds the string keys that response classes use to store and look up named parameters, adding
 * response keys to those inherited from ParameterKeys. Each constant's value is the literal key
 * text, so a setter and a getter that use the same constant meet in the same parameter slot, as
 * WorklistResponse does with WORKLIST. Most values repeat the constant's own name in upper case,
 * but a few differ, so code that spells a key as a literal string must match the value, not the
 * constant name.
 */
package com.brivanex.oms.response;

import com.brivanex.oms.request.ParameterKeys;

/**
 * An interface used only for constants; implementing or extending it brings both these keys and
 * the inherited request keys into scope.
 */
public interface ResponseParameterKeys extends ParameterKeys {
    String RESPONSE_NAME = "RESPONSE_NAME";
    String MESSAGE_BODY = "MESSAGE_BODY";
    String FIELD_PATH_LIST = "FIELD_PATH_LIST";
    
    String ORDER_VIEW_TEMPLATE = "ORDER_VIEW_TEMPLATE";
    String VIEWTEMP_RESPONSE_TYPE = "VIEWTEMP_RESPONSE_TYPE";
    
    String ORDER_DATA_HISTORY_LIST = "ORDER_DATA_HISTORY_LIST";
    String ORDER_SUMMARY = "ORDER_SUMMARY";
    String TASK_TRANSITION_LIST = "TASK_TRANSITION_LIST";
    String STATE_TRANSACTION_LIST = "STATE_TRANSACTION_LIST";
    String WORKLIST = "WORKLIST";
    String ORDER_HISTORY_LIST = "ORDER_HISTORY_LIST";
    String TASK_WORKGROUP_SET = "TASK_WORKGROUP_SET";
    String TASK_ISRECEIVABLE = "TASK_ISRECEIVABLE";
    String TASK_ASSIGNABLE_USERS = "TASK_ASSIGNABLE_USERS";
    String TASK_SUSPENDABLE_STATES = "TASK_SUSPENDABLE_STATES";
    String TASK_COMPLETION_STATUSES = "TASK_COMPLETION_STATUSES";
    String TASK_ISACCEPTABLE = "TASK_ISACCEPTABLE";
    String TASK_ISFILTERED = "TASK_ISFILTERED";
    String TASK_IN_USER_WORKGROUPS = "TASK_IN_USER_WORKGROUPS";
    String NOTIFICATION = "NOTIFICATION";
    String NOTIFICATION_HISTORY = "NOTIFICATION_HISTORY";
    
    String QUERY = "QUERY";
    
    String REFERENCE = "REFERENCE";
    String TASK = "TASK";
    String TASKS_LIST = "TASKS_LIST";
    String STATE = "STATE";
    String REMARK_LIST = "REMARK_LIST";
    String REASON_LIST = "REASON_LIST";
    
    String FLEXIBLE_HEADERS_SET = "FLEXIBLE_HEADERS_SET";
    String WORK_GROUPS_SET = "WORK_GROUPS_SET";
    String ORDER_TYPE_N_SOURCES_SET = "ORDER_TYPE_N_SOURCES_SET";
    
    String USERS_LIST = "USERS_LIST";
    
    String ATTACHMENTS = "ATTACHMENTS";
    String NEW_REMARK_ID = "NEW_REMARK_ID";
    String ATTACHMENT = "ATTACHMENT";
    
    String ACTIVE_TASKS = "ACTIVE_TASKS";
    String PROCESS_EXCEPTIONS = "PROCESS_EXCEPTIONS";
    
    String REPORT = "REPORT";
    String SSL_PORT = "SSL_PORT";
    
    String CARTRIDGE = "CARTRIDGE";
    
    String TASK_MNEMONIC = "TASK_MNEMONIC";
    
    String WORKSTREAM_REFRESH_INTERVAL = "WORKSTREAM_REFRESH_INTERVAL";
    String WORKSTREAM_RESPONSE_TYPE = "WORKSTREAM_RESPONSE_TYPE";
    /**
     * The value is MESSAGE_TYPE, not the constant's name, so a literal lookup written as
     * WORKSTREAM_MESSAGE_TYPE would miss this slot.
     */
    String WORKSTREAM_MESSAGE_TYPE = "MESSAGE_TYPE";
    
    /**
     * From here to START_DATE the values are mixed case and differ from the constant names, for
     * example TARGET_ORDER_STATE maps to TargetOrderState, so literal lookups must match this
     * exact spelling and case.
     */
    String CURRENT_ORDER_STATE = "CurrentOrderState";
    String TARGET_ORDER_STATE = "TargetOrderState";
    String SOURCE_ORDER = "SourceOrder";
    String TARGET_ORDER = "TargetOrder";
    String DATA_DIFFERENCES = "Differences";
    String COMPENSATED_TASK = "CompensatedTask";
    String START_DATE = "StartDate";
    /**
     * The values return to upper case matching their constant names.
     */
    String PROCESS_STATUS_MNEMONIC = "PROCESS_STATUS_MNEMONIC";
    String EXPECTED_ORDER_COMPLETION_DATE = "EXPECTED_ORDER_COMPLETION_DATE";
    String ACCEPTED_USER_NAME = "ACCEPTED_USER_NAME";
}
