package com.brivanex.oms.response;

import com.brivanex.oms.model.order.OrderSource;
import com.brivanex.oms.model.order.OrderType;
import com.brivanex.oms.model.order.Status;
import com.brivanex.oms.request.BadParameterException;

import java.util.List;
import java.util.Map;

import oracle.communications.ordermanagement.model.order.State;

/**
 * Base Interface for an OMS Response. Its parameters are exposed
 * as a java.util.Map.
 */
public interface Response extends ResponseParameterKeys {

    /**
     * Get the name of the response
     * @return The name of the response
     * @throws BadParameterException
     */
    String getResponseName() throws BadParameterException;

    /**
     * Get the java.util.Map underlying this response's parameters.
     * @return The java.util.Map representing this response.
     */
    Map getParameters();

    /**
     * All typed getters look up the same parameter map. The typed variants declare
     * BadParameterException for a value that cannot be returned as the requested type.
     */
    Object getParameter(String key) throws BadParameterException;
    Integer getParameterAsInt(String key) throws BadParameterException;
    Double getParameterAsDouble(String key) throws BadParameterException;
    Long getParameterAsLong(String key) throws BadParameterException;
    String getParameterAsString(String key) throws BadParameterException;
    Boolean getParameterAsBoolean(String key) throws BadParameterException;
    OrderSource getParameterAsOrderSource(String key) throws BadParameterException;
    OrderType getParameterAsOrderType(String key) throws BadParameterException;
    State getParameterAsState(String key) throws BadParameterException;
    Status getParameterAsStatus(String key) throws BadParameterException;
    /**
     * The result is a raw List, so callers cast the elements themselves.
     */
    List getParameterAsList(String key) throws BadParameterException;

    /**
     * Check to determine if this response has the specified parameter.
     *
     * @param key The parameter name to check
     * @return True if the parameter exists, false otherwise.
     */
    boolean hasParameter(String key);

}
