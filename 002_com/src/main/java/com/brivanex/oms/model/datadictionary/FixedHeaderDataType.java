/*
 * Defines the fixed header type codes and parallel arrays indexed by those codes, which
 * FixedHeader reads to give each header its mnemonic, base type and query flags. A code such as
 * ORDER_ID (0) selects position 0 of each array: mnemonic "]order_seq_id", base type 6, no limited
 * value set and no multiple-value query. Implementations report their code through getFixedType
 * and test it with isFixedType.
 */
package com.brivanex.oms.model.datadictionary;

public interface FixedHeaderDataType extends DataType {

    // Order-Specific Fields
    public static final int ORDER_ID = 0;
    /**
     * Codes run from 0 to 39 without gaps, and each value is the index into the arrays below, so a
     * new code needs an entry at the same position in each array.
     */
    public static final int ORDER_HIST_ID = 1;
    public static final int ORDER_EXPECTED_COMPLETION_DATE = 2;
    public static final int TASK_EXPECTED_COMPLETION_DATE = 3;
    public static final int ORDER_CREATION_DATE = 4;

    public static final int PROCESS_DESCRIPTION = 5;
    public static final int PROCESS_STATUS = 6;

    public static final int REFERENCE = 7;
    public static final int PRIORITY = 8;
    public static final int ORDER_SOURCE = 9;
    public static final int ORDER_TYPE = 10;
    public static final int TASK_STATE = 11;
    public static final int TASK_STARTED_DATE = 12;
    public static final int TASK_DESCRIPTION = 13;
    public static final int USERNAME = 14;
    public static final int NOTIFICATION_DESCRIPTION = 15;
    public static final int NOTIFICATION_TYPE = 16;
    public static final int NOTIFICATION_PRIORITY = 17;
    public static final int NOTIFICATION_DATE = 18;
    public static final int NUM_REMARKS = 19;
    public static final int ORDER_COMPLETION_DATE = 20;
    public static final int NAMESPACE_DESCRIPTION = 21;
    public static final int VERSION = 22;
    public static final int ORDER_STATE = 23;
    public static final int TARGET_ORDER_STATE = 24;
    public static final int TASK_EXECUTION_MODE = 25;
    public static final int GRACE_PERIOD_EXPIRY = 26;
    public static final int KEY = 27;
    public static final int EXPECTED_START_DATE = 28;
    public static final int EXPECTED_DURATION = 29;
    public static final int REQUESTED_DELIVERY_DATE = 30;
    public static final int ORDER_PROCESS_ID = 31;
    public static final int ORDER_SUBJECT = 32;
    public static final int TASK_WORKGROUP = 33;
    public static final int FAILURE_REASON = 34;
    public static final int SOURCE_TYPE = 35;
    public static final int SOURCE_NAME = 36;
    public static final int ORDER_COMPONENT = 37;
    public static final int FULFILLMENT_STATE = 38;
    public static final int HAS_FAILURE = 39;

    /**
     * Entry order must match the codes: index 7 (REFERENCE) holds "]reference_number".
     * FixedHeader.getFixedHeader(String) walks the headers in code order to map a mnemonic back to
     * its header.
     */
    public static final String[] fixedHeadermnemonic = { "]order_seq_id", "]order_hist_seq_id", "]order_compl_date_expected",
            "]completion_date_expected_at_task", "]order_creation_date", "]process_description", "]reporting_status",
            "]reference_number", "]priority", "]order_source", "]order_type", "]task_state", "]date_pos_started",
            "]task_description", "]user", "]notification_description", "]notification_type", "]notification_priority",
            "]notification_timestamp", "]num_remarks", "]ord_completion_date", "]namespace_description", "]version",
            "]order_state", "]target_order_state", "]task_execution_mode", "]grace_period_expiry", "]key",
            "]expected_start_date", "]expected_duration", "]requested_delivery_date", "]process_id", "]order_subject",
            "]task_workgroup", "]failure_reason", "]source_type", "]source_name", "]order_component",
            "]fulfillment_state", "]has_failure" };

    /**
     * Base type code for each fixed header, read at the header's index and passed to setType by
     * the FixedHeader constructor.
     */
    public static final int[] baseTypeCode = { 6, 6, 11, 11, 11, 9, 9, 9, 6, 9, 9, 9, 11, 9, 9, 9, 9, 9, 11, 6, 11, 9,
            9, 9, 9, 9, 11, 9, 11, 13, 11, 6, 9, 9, 9, 9, 9, 9, 9, 10 };

    /**
     * True at PROCESS_DESCRIPTION, PROCESS_STATUS, ORDER_SOURCE, ORDER_TYPE, TASK_STATE,
     * TASK_DESCRIPTION, USERNAME, NAMESPACE_DESCRIPTION through TASK_EXECUTION_MODE,
     * TASK_WORKGROUP, SOURCE_TYPE and HAS_FAILURE; FixedHeader.hasLimitedValueSet returns the
     * entry at its fixed type.
     */
    public static final boolean[] hasLimitedValueSet = { false, false, false, false, false, true, true, false, false,
            true, true, true, false, true, true, false, false, false, false, false, false, true, true, true, true, true,
            false, false, false, false, false, false, false, true, false, true, false, false, false, true };

    /**
     * Only ORDER_STATE (23), TARGET_ORDER_STATE (24) and SOURCE_TYPE (35) are true;
     * FixedHeader.supportMultipleValuesQuery reads the entry at its fixed type.
     */
    public static final boolean[] supportMultipleValuesQuery = { false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
            true, true, false, false, false, false, false, false, false, false, false, false, true, false, false, false,
            false };

    /**
     * Get the fixed header type
     * 
     * @return fixed header identification
     */
    public int getFixedType();

    /**
     * Check whether this is the given fixed header type
     * 
     * @param fixedType
     *            fixed header identification
     */
    public boolean isFixedType( int fixedType );
}
