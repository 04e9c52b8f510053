/*
 * Report table for completed tasks whose column count is fixed at thirteen.
 */
package com.brivanex.oms.model.lists;

public class CompletedTaskReportTable extends OMSBaseTable {
  private static final long serialVersionUID = -7715700269986113408L;
  private static final int NUMBER_OF_COLUMNS = 13;

  @Override
  public int getColumnCount() {
    return NUMBER_OF_COLUMNS;
  }

}
