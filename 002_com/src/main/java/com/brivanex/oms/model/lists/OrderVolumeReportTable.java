/*
 * Report table whose column count is always six.
 */
package com.brivanex.oms.model.lists;

public class OrderVolumeReportTable extends OMSBaseTable {
	private static final long serialVersionUID = 546869548854087751L;

	private static int NUMBER_OF_COLUMNS = 6;

	@Override
	public int getColumnCount() {
		return NUMBER_OF_COLUMNS;
	}
}
