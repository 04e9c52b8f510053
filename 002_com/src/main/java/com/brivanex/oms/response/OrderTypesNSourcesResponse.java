package com.brivanex.oms.response;

import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.request.BadParameterException;

import java.util.Set;

/**
 * Response for getting the set of OrderTypeNSource instances.
 *
 */
public class OrderTypesNSourcesResponse extends BaseResponse
{
    private static final long serialVersionUID = 7368318647806711548L;

    /**
     * Constructor
     */
    public OrderTypesNSourcesResponse()
    {
        // This literal matches ResponseNameKeys.ORDER_TYPES_N_SOURCES_RESPONSE. Keep the two in
        // step if either one changes.
        super("ORDER_TYPES_N_SOURCES_RESPONSE");
    }

    /**
     * Set the set of OrderTypeNSource instances.
     */
    public void setOrderTypeNSources(final Set<OrderTypeNSource> orderTypeNSources) 
    {
        // The set is stored under this key as given. The getter reads it back through
        // getParameterAsSet with the OrderTypeNSource element class.
        setParameter("ORDER_TYPE_N_SOURCES_SET", orderTypeNSources);
    }    

    /**
     * Get the set of OrderTypeNSource instances.
     */
    public Set<OrderTypeNSource> getOrderTypeNSources() throws BadParameterException
    {
        return getParameterAsSet("ORDER_TYPE_N_SOURCES_SET", OrderTypeNSource.class);
    }
}//end class
