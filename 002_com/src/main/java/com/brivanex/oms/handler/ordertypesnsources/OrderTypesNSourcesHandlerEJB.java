/*
 * Collects the order types and sources for every cartridge named in a request into one set and
 * returns it in a response. process logs the caller and lets getRequestParameters store the
 * request's cartridges in a field. It then asks the metadata for each non-null cartridge's ID and
 * merges the results before logging success. The cartridges field must be filled before the loop
 * reads it, and both fields are replaced on each call.
 */
package com.brivanex.oms.handler.ordertypesnsources;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.logging.OMSCatalogLogger;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.OrderTypesNSourcesRequest;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.OrderTypesNSourcesResponse;
import com.brivanex.oms.response.Response;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import oracle.communications.ordermanagement.metadata.CartridgeDef;

public class OrderTypesNSourcesHandlerEJB extends AbstractHandlerEJB {
    private OrderTypesNSourcesResponse typesNSourcesRes = null;
	private Set<CartridgeDef> cartridges = null;

    public OrderTypesNSourcesHandlerEJB() {
    }
    
    @Override
    public Response process(Request request) throws OMSException {
        try {
        	OMSCatalogLogger.logOrderTypesNSources(getUserInfo().getName());
        	// Reads the cartridges from the request
            getRequestParameters(request);
            
            typesNSourcesRes = new OrderTypesNSourcesResponse();
            // A HashSet merges the per-cartridge results, so entries that several cartridges share
            // and that are equal under equals appear once.
            Set typesNSrcs = new HashSet();
            Iterator<CartridgeDef> iter = cartridges.iterator();
            while (iter.hasNext()) {
            	CartridgeDef car = iter.next();
                if (car != null)
                	typesNSrcs.addAll(getMetaData().getOrderTypeNSources(car.getID()));
            }
            typesNSourcesRes.setOrderTypeNSources(typesNSrcs);
            OMSCatalogLogger.logOrderTypesNSourcesSuccess(getUserInfo().getName());
            return typesNSourcesRes;
            
            
        } catch (OMSException ex) {
            throw ex;
        }
    }
    
    private void getRequestParameters(Request request) throws ParameterException {
		try {
			// The cast throws ClassCastException for any other request type; only a
			// BadParameterException from getCartridges is turned into a ParameterException, and it
			// carries just that exception's message.
			OrderTypesNSourcesRequest typesNSourcesReq = (OrderTypesNSourcesRequest) request;
			cartridges = typesNSourcesReq.getCartridges();
		} catch (BadParameterException bpe) {

			throw new ParameterException(bpe.getMessage());
		}
	}

}
