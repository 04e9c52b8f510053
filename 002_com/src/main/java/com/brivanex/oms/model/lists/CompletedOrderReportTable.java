package com.brivanex.oms.model.lists;

/**
 * Implements the table that contains the results of order reports
 */
public class CompletedOrderReportTable extends OMSBaseTable {
  private static final long serialVersionUID = 6230493531276545583L;
  private static final int NUMBER_OF_COLUMNS = 11;

  /**
   * Callers rely on this fixed count matching the columns the order report builds.
   */
  @Override
  public int getColumnCount() {
    return NUMBER_OF_COLUMNS;
  }
}
