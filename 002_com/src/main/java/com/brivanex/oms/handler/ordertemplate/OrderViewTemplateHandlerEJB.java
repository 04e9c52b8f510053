/*
 * Answers order view template requests of four kinds: the view of an existing order at a given
 * history ID, the creation view for an order type and source, a view chosen by view ID, and a view
 * tied to a task mnemonic. getRequestParameters must run first; it checks the request and fills
 * the instance fields, resolving type and source mnemonics through metadata and picking or
 * validating the view ID against the current user's views. process then branches on requestType,
 * taking the template root either from the historical order or from metadata, and adds the
 * cartridge for the request's cartridge ID to each response.
 */
package com.brivanex.oms.handler.ordertemplate;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.handler.OrderTemplateNotFoundException;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.cache.OrderCacheManager;
import com.brivanex.oms.model.order.Order;
import com.brivanex.oms.model.order.OrderSource;
import com.brivanex.oms.model.order.OrderType;
import com.brivanex.oms.model.order.OrderViewTemplate;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.model.workgroup.CreationTask;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.OrderViewTemplateRequest;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.OrderViewTemplateResponse;
import com.brivanex.oms.response.Response;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import oracle.communications.ordermanagement.model.order.ViewTemplate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handles order view creation / view for existing orders (current or hist) requests
 */
public class OrderViewTemplateHandlerEJB extends AbstractHandlerEJB {
    private static final long serialVersionUID = 3977578087120646457L;

    private static Log log = LogFactory.getLog(OrderViewTemplateHandlerEJB.class);

    /**
     * These request fields are written by getRequestParameters and read by process; they describe
     * only the request currently being processed.
     */
    private long orderID;

    private long orderHistID;

    private long viewID;

    private long requestType;

    private OrderSource orderSource = null;

    private OrderType orderType = null;
    
    private String taskMnemonic = null;

    /**
     * Stays -1 until getRequestParameters copies the request's cartridge ID.
     */
    long cartridgeID = -1;

    public OrderViewTemplateHandlerEJB() {
        super();
    }

    @Override
    public Response process(Request request) throws OMSException, ProxyException, SQLException {
        try {

            this.getRequestParameters(request);
            OrderViewTemplateResponse orderViewRes = new OrderViewTemplateResponse();

            // request type 1: historical order view
            if (requestType == OrderViewTemplateRequest.BY_ORDERID_HISTID) {
                // Data instance format is the default; XML clients get the XML format instead.
                int format = OrderCacheManager.DATAINSTANCE_ORDER_DATA_FORMAT;
                if (request.isClientType(Request.XML_CLIENT))
                    format = OrderCacheManager.XML_ORDER_DATA_FORMAT;

                // The template root comes from the historical order itself, so viewID, orderType
                // and orderSource play no part in this branch.
                Order order = OrderViewAndData.getOrderByHistoryId(format, this.getMetaData(), orderID, orderHistID,
                        false, request.getUserID(), true, false);
                orderViewRes.setResponseType(OrderViewTemplateResponse.BY_ORDERID_HISTID);
                orderViewRes.setOrderViewTemplateRoot(order.getOrderViewTemplate().getRootViewNode());
                orderViewRes.setOrderID(this.orderID);
                orderViewRes.setOrderHistID(this.orderHistID);
            } else
            /*
             * order view creation requests
             */
            {
                // orderType and orderSource are non-null here because getRequestParameters throws
                // on a null lookup for every non-historical request type.
                OrderViewTemplate orderViewTemplate = this.getMetaData().getOrderViewTemplate(this.viewID,
                        this.orderType.getID(), this.orderSource.getID());
                orderViewRes.setOrderViewTemplateRoot(orderViewTemplate.getRootViewNode());
                orderViewRes.setOrderSource(this.orderSource);
                orderViewRes.setOrderType(this.orderType);
                // 2: new order view, 4: task order view, otherwise (3): view by view id
                if (requestType == OrderViewTemplateRequest.BY_SOURCE_N_TYPE) {
                    orderViewRes.setResponseType(OrderViewTemplateResponse.BY_SOURCE_N_TYPE);
                } else if (requestType == OrderViewTemplateRequest.BY_SOURCE_N_TYPE_TASKMNEMONIC) {
                    orderViewRes.setTaskMnemonic(taskMnemonic);
                    orderViewRes.setResponseType(OrderViewTemplateResponse.BY_SOURCE_N_TYPE_TASKMNEMONIC);
                }else {
                    orderViewRes.setViewID(this.viewID);
                    orderViewRes.setResponseType(OrderViewTemplateResponse.BY_SOURCE_N_TYPE_VIEWID);
                }
            }
            // Applied to every request type.
            orderViewRes.setCartridge(this.getMetaData().getCartridge(cartridgeID));

            return orderViewRes;
        } catch (BadParameterException x) {
            log.error(x.getLocalizedMessage(), x);
            throw new OMSException(x.getLocalizedMessage());
        }
    }

    /**
     * determine the parameters of the request
     * 
     * @param request
     * @throws ParameterException
     * @throws OrderTemplateNotFoundException
     */
    private void getRequestParameters(Request request) throws ParameterException, OrderTemplateNotFoundException {
        OrderViewTemplateRequest orderViewReq = (OrderViewTemplateRequest) request;
        try {
            requestType = orderViewReq.getRequestType();
            cartridgeID = orderViewReq.getCartridgeID();
            // Historical requests clear the view, source and type fields so values from an earlier
            // request on this instance cannot reach the response.
            if (requestType == OrderViewTemplateRequest.BY_ORDERID_HISTID) {
                orderID = orderViewReq.getOrderID();
                orderHistID = orderViewReq.getOrderHistID();
                viewID = -1;
                orderSource = null;
                orderType = null;
            } else if (requestType == OrderViewTemplateRequest.BY_SOURCE_N_TYPE
                    || requestType == OrderViewTemplateRequest.BY_SOURCE_N_TYPE_VIEWID || requestType == OrderViewTemplateRequest.BY_SOURCE_N_TYPE_TASKMNEMONIC) {
                // Order and history IDs are reset to -1 because these request types name no
                // existing order.
                orderID = -1;
                orderHistID = -1;
                viewID = -1;
                taskMnemonic = null;
                // Mnemonics are resolved within the request's cartridge; an unknown mnemonic comes
                // back as null and is rejected below.
                orderSource = this.getMetaData().getOrderSource(orderViewReq.getOrderSource(),
                        orderViewReq.getCartridgeID());
                if (orderSource == null) {
                    throw new ParameterException("Invalid Order Source Mnemonic: " + orderViewReq.getOrderSource());
                }
                orderType = this.getMetaData().getOrderType(orderViewReq.getOrderType(), orderViewReq.getCartridgeID());
                if (orderType == null) {
                    throw new ParameterException("Invalid Order Type Mnemonic: " + orderViewReq.getOrderType());
                }
                if (requestType == OrderViewTemplateRequest.BY_SOURCE_N_TYPE_VIEWID) {
                    viewID = orderViewReq.getViewID();
                    // A supplied view ID is accepted only if it is among the user's views for this
                    // type and source.
                    if(!isValidViewID(viewID, orderType, orderSource)){
                        throw new OrderTemplateNotFoundException("Invalid request order view template id '"+viewID+"'.");
                    }
                } else if (requestType == OrderViewTemplateRequest.BY_SOURCE_N_TYPE_TASKMNEMONIC) {
                	// Task requests take the view ID as given, without the user-view check applied
                	// to view ID requests.
                	viewID = orderViewReq.getViewID();
                	taskMnemonic = orderViewReq.getTaskMnemonic();
                } else {
                    // Plain BY_SOURCE_N_TYPE requests get the creation view chosen by
                    // findCreationViewID.
                    viewID = findCreationViewID(orderType, orderSource);
                }
            } else {
                throw new ParameterException(
                        "Invalid OrderViewTemplateRequest format. Must be set to one of three request types.");
            }
        } catch (BadParameterException bpe) {
            // Any bad parameter raised by the request's getters becomes a ParameterException.
            throw new ParameterException(bpe.getMessage());
        }
    }

    /**
     * Scans the user's type and source pairs in order, matching with equals, and returns the ID of
     * the first view listed by the creation task of a matching pair; a matching pair whose first
     * view is null is passed over. If no pair yields a view, OrderTemplateNotFoundException is
     * thrown.
     */
    private long findCreationViewID(OrderType orderType, OrderSource orderSource) throws OrderTemplateNotFoundException{
        
        Iterator<OrderTypeNSource> iter = this.getUserInfo().getOrderTypeNSources().iterator();
        while (iter.hasNext()) {
            OrderTypeNSource ordTNS = iter.next();
            if (ordTNS.getOrderType().equals(orderType) && ordTNS.getOrderSource().equals(orderSource)) {
                CreationTask crtTask = (CreationTask) ordTNS.getCreationTask();
                List<ViewTemplate> views = crtTask.getViews(ordTNS);
                ViewTemplate view = views.get(0);
                if (view != null) {
                    return view.getID();
                }
            }
        }
        throw new OrderTemplateNotFoundException("Order view template does exist or not available to the user.");
    }

    /**
     * Linear search of the user's views for this source and type, comparing IDs numerically;
     * returns false when the user has none.
     */
    private boolean isValidViewID(long viewID, OrderType type, OrderSource source){
        Iterator iter = this.getUserInfo().getUserViews(source, type).iterator();
        while(iter.hasNext()){
            ViewTemplate view = (ViewTemplate) iter.next();
            if(view.getID()== viewID){
                return true;
            }
        }
        return false;
    }
}
