/*
 * Carries an OMSTable and the lazy row where loading starts, under RETRIEVE_ROWDATA_REQUEST. Both
 * are held as final object fields rather than request parameters, and RetrieveRowdataHandlerEJB
 * reads them through the two getters.
 */
package com.brivanex.oms.request;

import com.brivanex.oms.model.lists.LazyOrderListRow;
import com.brivanex.oms.model.lists.OMSTable;
import com.brivanex.oms.model.lists.Row;

public class RetrieveRowdataRequest extends BaseRequest {

    private final OMSTable table;
    private final LazyOrderListRow startingRow;

    public RetrieveRowdataRequest(final String userID, final int clientType, final OMSTable omsTable, final LazyOrderListRow lazyOrderListRow) {
    	super(RequestNameKeys.RETRIEVE_ROWDATA_REQUEST, userID, clientType);
		this.table = omsTable;
		this.startingRow = lazyOrderListRow;
		// Every instance carries this flag set to true from the moment it is built.
		setParameter(RequestParameterKeys.DO_NOT_REFORWARD_REQUEST, true);
	}

	public OMSTable getTable() {
		return this.table;
	}

	/**
	 * Job starts from this row
	 */
	public Row getLazyRow() {
		return this.startingRow;
	}
}
