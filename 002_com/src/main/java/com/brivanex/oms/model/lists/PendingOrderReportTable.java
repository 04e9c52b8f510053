/*
 * Report table whose column count is set once at construction and then stays fixed.
 */
package com.brivanex.oms.model.lists;

public class PendingOrderReportTable extends OMSBaseTable {
	private static final long serialVersionUID = 3768016155614311558L;

	private int numberOfColumns = 0;

	public PendingOrderReportTable(int num) {
		super();
		this.numberOfColumns = num;
	}

	@Override
	public int getColumnCount() {
		return this.numberOfColumns;
	}
}
