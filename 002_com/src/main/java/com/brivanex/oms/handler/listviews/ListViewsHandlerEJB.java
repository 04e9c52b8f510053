/*
 * Answers a list-views request: process records the user, collects from each cartridge in the
 * request the views that user may see for the named order source and order type, logs the call and
 * returns the views in a ListViewsResponse. The request values and the view set live in instance
 * fields that getRequestParameters fills and process then reads. The set must therefore be reset
 * before getRequestParameters runs, and each call overwrites the previous call's state.
 */
package com.brivanex.oms.handler.listviews;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.handler.OrderSourceNTypeNotFoundException;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.logging.OMSCatalogLogger;
import com.brivanex.oms.model.order.OrderSource;
import com.brivanex.oms.model.order.OrderType;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.ListViewsRequest;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.ListViewsResponse;
import com.brivanex.oms.response.Response;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import oracle.communications.ordermanagement.metadata.CartridgeDef;

/**
 * <p><b>ListViewsHandlerEJB</b> class provides a session EJB implementation for the
 * ListViewsHandler.</p>
 *
 */


public class ListViewsHandlerEJB extends AbstractHandlerEJB{

    // attributes

    private ListViewsResponse   listViewsRes = null;
    private String              userName = null;
    private String              orderSource = null;
    private String              orderType = null;
    private Set                 views = null;
    
    /** 
     * method representing the list views handling logic
     * 
     * @param request - request object
     * @return ListViewsResponse object
     * @throws OMSException
     */ 

    @Override
    public Response process(Request request) throws OMSException{
        try {
            userName = getUserInfo().getName();
            getMetaData();
            // A new set per call; getRequestParameters adds to it, so reusing the old one would
            // carry views over from the previous request.
            views = new HashSet();
            getRequestParameters(request);
            OMSCatalogLogger.logListViews(userName, orderSource, orderType);

            listViewsRes = new ListViewsResponse();
            listViewsRes.setOrderSource(orderSource);
            listViewsRes.setOrderType(orderType);
            listViewsRes.setViewsSet(views);

            OMSCatalogLogger.logListViewsSuccess(userName, orderSource, orderType);   
        }catch (OMSException ex){
            throw ex;
        }
        return listViewsRes;
    }
    
    /** 
     * method returning parameters from request
     * 
     * @param request - request object
     * @throws ParameterException
     * @throws OrderSourceNTypeNotFoundException
     */ 
    
    private void getRequestParameters(Request request) throws ParameterException, OrderSourceNTypeNotFoundException{
        try{
            // The cast assumes a ListViewsRequest; any other type fails with ClassCastException,
            // which is not caught here.
            ListViewsRequest listViewsReq = (ListViewsRequest) request;
            orderSource = listViewsReq.getOrderSource();
            orderType = listViewsReq.getOrderType();
            Iterator iterator = listViewsReq.getCartridges().iterator();
            while (iterator.hasNext()){
                CartridgeDef cartridge = (CartridgeDef)iterator.next();
                // Null cartridges are skipped. The source and type names are resolved within each
                // cartridge id, and views are added only where both exist there; the set merges
                // views found in several cartridges.
                if (cartridge != null){
                    OrderSource oSource = getMetaData().getOrderSource(orderSource, cartridge.getID());
                    OrderType oType = getMetaData().getOrderType(orderType, cartridge.getID());
                    if ((oSource != null)&&(oType !=null)){                        
                        views.addAll(getUserInfo().getUserViews(oSource, oType));
                    }
                }
            }
        }catch (BadParameterException bpe){
            // Converted so callers see ParameterException in place of BadParameterException, with
            // the message kept.
            throw new ParameterException(bpe.getMessage());
        }
         
    }
}
