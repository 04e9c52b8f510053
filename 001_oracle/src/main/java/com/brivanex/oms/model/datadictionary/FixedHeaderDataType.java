/*
 * Declares the data types of fixed header fields. Each field is identified by an int constant from
 * 0 to 30, and that constant indexes two parallel tables: fixedHeadermnemonic holds the field's
 * mnemonic and baseTypeCode holds its base type code. For example, PROCESS_STATUS is 6, so its
 * mnemonic is "]reporting_status" and its base code is 9. Implementations report their constant
 * through getFixedType.
 */
package com.brivanex.oms.model.datadictionary;

public interface FixedHeaderDataType extends DataType {
  public static final int ORDER_ID = 0;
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

  /**
   * Holds 32 entries, one more than there are named constants, so index 31 ("]order_subject") has
   * no constant. Its order must stay aligned with the constants and with baseTypeCode.
   */
  public static final String[] fixedHeadermnemonic = { "]order_seq_id",
      "]order_hist_seq_id", "]order_compl_date_expected",
      "]completion_date_expected_at_task", "]order_creation_date",
      "]process_description", "]reporting_status", "]reference_number",
      "]priority", "]order_source", "]order_type", "]task_state",
      "]date_pos_started", "]task_description", "]user",
      "]notification_description", "]notification_type",
      "]notification_priority", "]notification_timestamp", "]num_remarks",
      "]ord_completion_date", "]namespace_description", "]version",
      "]order_state", "]target_order_state", "]task_execution_mode",
      "]grace_period_expiry", "]key", "]expected_start_date",
      "]expected_duration", "]requested_delivery_date", "]order_subject" };

  /**
   * Runs parallel to fixedHeadermnemonic and also has 32 entries. Inserting or removing an entry
   * in one table but not the other shifts the base code of every later field.
   */
  public static final int[] baseTypeCode = { 6,
      6, 11, 11,
      11, 9, 9, 9,
      6, 9, 9, 9,
      11, 9, 9, 9,
      9, 9, 11, 6,
      11, 9, 9, 9,
      9, 9, 11, 9,
      11, 13, 11,
      9 };

  /**
   * Returns one of the constants above, which can be used as an index into both tables.
   */
  public int getFixedType();

  public boolean isFixedType(int fixedType);
}
