/*
 * Keeps every response value in one private HashMap keyed by string names, with the response name
 * under RESPONSE_NAME. Protected setParameter overloads box primitives and store them, so only
 * subclasses and the package write values, while public getters read them back. Typed getters go
 * through getParameterWithCheck, which calls getParameter and then checks the value's class, so a
 * missing key, a null value or a wrong type all end in BadParameterException. Subclasses add named
 * setters and getters that choose the key and the typed getter.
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

public class BaseResponse implements Response, Serializable
{


    private static final long serialVersionUID = 3906651881991059249L;
    private final Map parameters = new HashMap();

    public BaseResponse( String name )
    {
        setResponseName( name );
    }

    public String getResponseName() throws BadParameterException
    {
        return getParameterAsString( "RESPONSE_NAME" );
    }

    private void setResponseName( String name )
    {
        // Rejects null up front so every response starts with a name stored for getResponseName to
        // read.
        if( name == null ) throw new IllegalArgumentException( "Response name cannot be null" );
        setParameter( "RESPONSE_NAME", name );
    }	

    public Map getParameters()
    {
        // Copies the map before wrapping it, so the caller gets a snapshot that it cannot change
        // and that later setParameter calls do not alter; the values themselves are shared, not
        // copied.
        return Collections.unmodifiableMap( new HashMap(parameters) );
    }

    public Object getParameter( String key ) throws BadParameterException
    {
        Object value = parameters.get( key );
        // A key stored with a null value fails here just like an absent key, while hasParameter
        // still reports true for it because containsKey sees the entry.
        if( value == null ) throw new BadParameterException( "No parameter value for name: " + key );
        return value;
    }

    protected void setParameter( String key, Object value )
    {
        parameters.put( key, value );
    }

    public Integer getParameterAsInt( String key ) throws BadParameterException
    {
        return (Integer)getParameterWithCheck( key, Integer.class );

    }

    protected void setParameter( String key, int value )
    {
        // Primitive overloads box the value and delegate to the Object version; the box type
        // decides which typed getter will accept it later.
        setParameter( key, new Integer( value ) );
    }

    protected void setParameter( String key, short value )
    {
        setParameter( key, new Short( value ) );
    }


    public Double getParameterAsDouble( String key ) throws BadParameterException
    {
        return (Double)getParameterWithCheck( key, Double.class );

    }

    protected void setParameter( String key, double value )
    {
        setParameter( key, new Double( value ) );
    }

    public Date getParameterAsDate( String key ) throws BadParameterException
    {
        return (Date)getParameterWithCheck( key, Date.class );

    }

    public Long getParameterAsLong( String key ) throws BadParameterException
    {
        return (Long)getParameterWithCheck( key, Long.class );
    }

    public Short getParameterAsShort( String key ) throws BadParameterException
    {
        return (Short)getParameterWithCheck( key, Short.class );
    }

    protected void setParameter( String key, long value )
    {
        setParameter( key, new Long( value ) );
    }

    public String getParameterAsString( String key ) throws BadParameterException
    {
        return (String)getParameterWithCheck( key, String.class );
    }

    public Boolean getParameterAsBoolean( String key ) throws BadParameterException
    {
        return (Boolean)getParameterWithCheck( key, Boolean.class );
    }


    public OrderSource getParameterAsOrderSource( String key ) throws BadParameterException
    {
        return (OrderSource)getParameterWithCheck( key, OrderSource.class );
    }
    
    public OrderType getParameterAsOrderType( String key ) throws BadParameterException
    {
        return (OrderType)getParameterWithCheck( key, OrderType.class );
    }
        
    public State getParameterAsState( String key ) throws BadParameterException
    {
        return (State)getParameterWithCheck( key, State.class );
    }

    public Status getParameterAsStatus( String key ) throws BadParameterException
    {
        return (Status)getParameterWithCheck( key, Status.class );
    }
    
    public Task getParameterAsTask( String key ) throws BadParameterException
    {
        return (Task)getParameterWithCheck( key, Task.class );
    }

    public ViewNode getParameterAsOrderViewTemplate( String key ) throws BadParameterException
    {
        return (ViewNode)getParameterWithCheck( key, ViewNode.class );
    }

    protected void setParameter( String key, boolean value )
    {
        // Uses the shared Boolean constants instead of allocating a new object.
        setParameter( key, value ? Boolean.TRUE : Boolean.FALSE );
    }

    @SuppressWarnings("unchecked")
    public List getParameterAsList( String key ) throws BadParameterException
    {
        return (List) getParameterWithCheck( key, List.class );
    }

    public <T> List<T> getParameterAsList( String key, Class<T> valueClass ) throws BadParameterException
    {
        // Checks only that the value is a List; elements are cast to T unchecked, so a wrong
        // element type surfaces only when an element is used.
        return (List<T>) getParameterWithCheck( key, List.class );
    }

    public Collection getParameterAsCollection( String key ) throws BadParameterException
    {
        return (Collection) getParameterWithCheck( key, Collection.class );
    }
    
    @SuppressWarnings("unchecked")
    public Set getParameterAsSet( String key ) throws BadParameterException
    {
        return (Set) getParameterWithCheck( key, Set.class );
    }
        
    public <T> Set<T> getParameterAsSet( String key, Class<T> valueClass ) throws BadParameterException
    {
        // As with the List form, only the Set itself is checked, not its elements.
        return (Set<T>) getParameterWithCheck( key, Set.class );
    }

    public boolean hasParameter( String key )
    {
        return parameters.containsKey( key );
    }


    protected Object getParameterWithCheck( String key, Class clazz ) throws BadParameterException
    {
        Object value = getParameter( key );
        // isAssignableFrom accepts the exact class, subclasses and implementers: an ArrayList
        // passes the List check, but a value stored with setParameter(key, 5) is an Integer, so
        // getParameterAsLong(key) throws.
        if( !clazz.isAssignableFrom( value.getClass() ) )
            throw new BadParameterException( "Parameter: " + key + " is not of type: " + clazz.getName() );
        return value;
    }

    public CartridgeDef getParameterAsCartridge( String key ) throws BadParameterException
    {
		return (CartridgeDef)getParameterWithCheck(key, Cartridge.class);
    }

    public OrderState.Type getParameterAsOrderState(String key) throws BadParameterException
    {
    	return (OrderState.Type)getParameterWithCheck(key, OrderState.Type.class);
    }
    
    public CompensatedTask getParameterAsCompensatedTask(String key) throws BadParameterException
    {
    	return (CompensatedTask)getParameterWithCheck(key, CompensatedTask.class);
    }
    
  
}
