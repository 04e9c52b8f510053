/*
 * Serves a RetrieveRowdataRequest by having its table load the lazy values, starting at the
 * request's row. It then returns a response that wraps the same table, so the loaded data travels
 * back inside that table object.
 */
package com.brivanex.oms.request;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.response.Response;
import com.brivanex.oms.response.RetrieveRowdataResponse;

import java.sql.SQLException;

public class RetrieveRowdataHandlerEJB extends AbstractHandlerEJB {


	@Override
	public Response process(final Request request) throws OMSException, SQLException, ProxyException {
		
	    // A request of any other class routed here fails this cast with a ClassCastException.
	    final RetrieveRowdataRequest r = (RetrieveRowdataRequest) request;
	    
	    r.getTable().retrieveLazyValues(r.getLazyRow());
	    
	    return new RetrieveRowdataResponse(r.getTable());
	    
	}


}
