/*
 * Holds every value of a response, including its own name, in one map keyed by parameter name.
 * Subclasses write through the protected setParameter overloads, which box primitives into their
 * wrapper types. Callers read through the getParameterAs methods. Each of these goes through
 * getParameterWithCheck and then getParameter, so a missing key, a null value or a value of the
 * wrong class all end in BadParameterException. hasParameter only tests whether a key is present.
 */
package com.brivanex.oms.response;

import com.brivanex.oms.model.Cartridge;
import com.brivanex.oms.model.order.CompensatedTask;
import com.brivanex.oms.model.order.OrderSource;
import com.brivanex.oms.model.order.OrderType;
import com.brivanex.oms.model.order.Status;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.workgroup.Task;
import com.brivanex.oms.request.BadParameterException;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.model.order.State;
import oracle.communications.ordermanagement.model.order.ViewNode;

public class BaseResponse implements Response, Serializable {

    private static final long serialVersionUID = 3906651881991059249L;
    /**
     * A plain HashMap with no synchronization, which accepts null values. A key stored with null
     * makes hasParameter return true while getParameter still throws.
     */
    private final Map         parameters       = new HashMap();

    public BaseResponse(String name) {
        setResponseName(name);
    }

    public String getResponseName() throws BadParameterException {
        return getParameterAsString("RESPONSE_NAME");
    }

    /**
     * The name must not be null, so every response has a readable RESPONSE_NAME from construction
     * onward.
     */
    private void setResponseName(String name) {
        if (name == null)
            throw new IllegalArgumentException("Response name cannot be null");
        setParameter("RESPONSE_NAME", name);
    }

    public Map getParameters() {
        // Returns a read-only snapshot. Parameters set later do not appear in it, and callers
        // cannot change this response's map through it, although the values themselves are shared.
        return Collections.unmodifiableMap(new HashMap(parameters));
    }

    public Object getParameter(String key) throws BadParameterException {
        Object value = parameters.get(key);
        // A missing key and a key mapped to null cannot be told apart here, and both throw.
        if (value == null)
            throw new BadParameterException("No parameter value for name: "
                    + key);
        return value;
    }

    /**
     * Putting a key that already exists replaces its earlier value.
     */
    protected void setParameter(String key, Object value) {
        parameters.put(key, value);
    }
    
    public Integer getParameterAsInt(String key) throws BadParameterException {
        return (Integer) getParameterWithCheck(key,Integer.class);
    }
    protected void setParameter(String key, int value) {
        setParameter(key, new Integer(value));
    }

    protected void setParameter(String key, short value) {
        setParameter(key, new Short(value));
    }
    
    public Double getParameterAsDouble(String key) throws BadParameterException {
        return (Double) getParameterWithCheck(key,Double.class);
    }

    protected void setParameter(String key, double value) {
        setParameter(key, new Double(value));
    }
    
    public Date getParameterAsDate(String key) throws BadParameterException {
        return (Date) getParameterWithCheck(key,Date.class);
    }

    public Long getParameterAsLong(String key) throws BadParameterException {
        return (Long) getParameterWithCheck(key,Long.class);
    }

    public Short getParameterAsShort(String key) throws BadParameterException {
        return (Short) getParameterWithCheck(key,Short.class);
    }

    protected void setParameter(String key, long value) {
        setParameter(key, new Long(value));
    }

    public String getParameterAsString(String key) throws BadParameterException {
        return (String) getParameterWithCheck(key,String.class);
    }

    public Boolean getParameterAsBoolean(String key)
            throws BadParameterException {
        return (Boolean) getParameterWithCheck(key,Boolean.class);
    }

    public OrderSource getParameterAsOrderSource(String key) throws BadParameterException {
        return (OrderSource) getParameterWithCheck(key, OrderSource.class);
    }

    public OrderType getParameterAsOrderType(String key) throws BadParameterException {
        return (OrderType) getParameterWithCheck(key, OrderType.class);
    }

    public State getParameterAsState(String key) throws BadParameterException {
        return (State) getParameterWithCheck(key, State.class);
    } 

    public Status getParameterAsStatus(String key) throws BadParameterException {
        return (Status) getParameterWithCheck(key,Status.class);
    }
    
    public Task getParameterAsTask(String key) throws BadParameterException {
        return (Task) getParameterWithCheck(key,Task.class);
    }
    
    public ViewNode getParameterAsOrderViewTemplate(String key) throws BadParameterException  {
        return (ViewNode) getParameterWithCheck(key,ViewNode.class);
    }

    protected void setParameter(String key, boolean value) {
        // Uses the shared Boolean constants rather than new instances.
        setParameter(key, value ? Boolean.TRUE : Boolean.FALSE);
    }

    public List getParameterAsList(String key) throws BadParameterException {
        return (List) getParameterWithCheck(key,List.class);
    }

    /**
     * The stored value is only checked to be a List; its elements are not checked against
     * valueClass.
     */
    public <T> List<T> getParameterAsList(String key, Class<T> valueClass)  throws BadParameterException {
        return (List)getParameterWithCheck(key,List.class);
    }

    public Collection getParameterAsCollection(String key)
            throws BadParameterException {
        return (Collection) getParameterWithCheck(key,Collection.class);
    }
    
    public Set getParameterAsSet(String key) throws BadParameterException {
      return (Set)getParameterWithCheck(key,Set.class);
    }

    public boolean hasParameter(String key) {
        return parameters.containsKey(key);
    }

    protected Object getParameterWithCheck(String key, Class clazz) throws BadParameterException {
        
        Object value = getParameter(key);
        // isAssignableFrom accepts subclasses and implementations: an ArrayList passes a List
        // check. It does no numeric conversion, so a Long stored under a key fails an Integer
        // check.
        if (!clazz.isAssignableFrom(value.getClass()))
            throw new BadParameterException("Parameter: "
                                            + key
                                            + " is not of type: "
                                            + clazz.getName());
        return value;
    }

    public CartridgeDef getParameterAsCartridge(String key)  throws BadParameterException {
        // The stored value must be an instance of Cartridge for the check to pass.
        return (CartridgeDef) getParameterWithCheck(key,Cartridge.class);

    }
    
    public OrderState.Type getParameterAsOrderState(String key)  throws BadParameterException {
            return (OrderState.Type) getParameterWithCheck(key,OrderState.Type.class);

     }
        
    public CompensatedTask getParameterAsCompensatedTask(String key) throws BadParameterException {
            return (CompensatedTask)getParameterWithCheck(key,CompensatedTask.class);
    }
}
