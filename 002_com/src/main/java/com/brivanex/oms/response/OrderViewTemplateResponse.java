/*
 * Response that carries an order view template. It holds a type code, order and history ids, order
 * source and type, a view id, a task mnemonic, a cartridge and the root ViewNode. Each value is
 * kept as a named entry in BaseResponse's parameter map. Each getter reads its key back through a
 * typed BaseResponse accessor. None of the setters checks which parameters suit the stored type
 * code.
 */
package com.brivanex.oms.response;

import com.brivanex.oms.model.order.OrderSource;
import com.brivanex.oms.model.order.OrderType;
import com.brivanex.oms.request.BadParameterException;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.model.order.ViewNode;

public class OrderViewTemplateResponse extends BaseResponse
{
    /**
     * The four BY_ codes are the values meant for setResponseType. They are numbered 1 to 4.
     */
    public static final long BY_ORDERID_HISTID = 1;
    public static final long BY_SOURCE_N_TYPE = 2;
    public static final long BY_SOURCE_N_TYPE_VIEWID = 3;
    public static final long BY_SOURCE_N_TYPE_TASKMNEMONIC = 4;
    
    public OrderViewTemplateResponse()
    {
        super(ResponseNameKeys.ORDER_VIEW_TEMPLATE_RESPONSE);
    }//end init

    public void setResponseType(long reqType)
    {
        // The long is autoboxed to Long, which matches the getParameterAsLong read in
        // getResponseType.
        setParameter("VIEWTEMP_RESPONSE_TYPE", reqType);
    }//end setResponseType

    public Long getResponseType()throws BadParameterException
    {
        return getParameterAsLong("VIEWTEMP_RESPONSE_TYPE");
    }//end getResponseType

    public void setOrderID(long orderID)
    {
        // The ORDER_ID and ORDER_HIST_ID keys are the same ones OrderTransitionResponse uses.
        setParameter("ORDER_ID", orderID);
    }//end setOrderID
    
    public Long getOrderID() throws BadParameterException
    {
        return getParameterAsLong("ORDER_ID");
    }//end getOrderID
    
    public void setOrderHistID(long orderHistID)
    {
        setParameter("ORDER_HIST_ID", orderHistID);
    }//end setOrderHistID

    public Long getOrderHistID() throws BadParameterException
    {
        return getParameterAsLong("ORDER_HIST_ID");
    }//end getOrderHistID
    
    public void setOrderSource(OrderSource orderSource)
    {
        setParameter("ORDER_SOURCE", orderSource);
    }//end setOrderSource
    
    public OrderSource getOrderSource() throws BadParameterException
    {
        return getParameterAsOrderSource("ORDER_SOURCE");
    }//end getOrderSource

    public void setOrderType(OrderType orderType)
    {
        setParameter("ORDER_TYPE", orderType);
    }//end setOrderType
    
    public OrderType getOrderType() throws BadParameterException
    {
        return getParameterAsOrderType("ORDER_TYPE");
    }//end getOrderType
    
    public void setViewID(long viewID)
    {
        setParameter("ORDER_VIEW_ID", viewID);
    }//end setViewID
    
    public Long getViewID() throws BadParameterException
    {
        return getParameterAsLong("ORDER_VIEW_ID");
    }//end getViewID
    
    public void setOrderViewTemplateRoot(ViewNode root)
    {
        // Stores the root ViewNode; getOrderViewTemplateRoot reads it back through
        // getParameterAsOrderViewTemplate under the same key.
        setParameter("ORDER_VIEW_TEMPLATE", root);
    }//end setOrderViewTemplateRoot
    
    public ViewNode getOrderViewTemplateRoot() throws BadParameterException
    {
        return getParameterAsOrderViewTemplate("ORDER_VIEW_TEMPLATE");
    }//end getOrderViewTemplateRoot
    
    public CartridgeDef getCartridge() throws BadParameterException{
    	// The CARTRIDGE key is shared by this getter and setCartridge below.
    	return getParameterAsCartridge("CARTRIDGE");
    }
    public void setCartridge(CartridgeDef cartridge) {
    	setParameter("CARTRIDGE", cartridge);
    }

    public void setTaskMnemonic(String taskMnemonic){
        // Stored as a plain String and read back with getParameterAsString.
        setParameter("TASK_MNEMONIC", taskMnemonic);
    }

    public String getTaskMnemonic()throws BadParameterException{
        return getParameterAsString("TASK_MNEMONIC");
    }
}//end class
