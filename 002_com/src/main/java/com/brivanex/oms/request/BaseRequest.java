/*
 * Stores every request value as an entry in one map keyed by parameter name, so the request name,
 * user ID and client type are themselves parameters, checked and written by the constructor.
 * Subclasses add typed setters that box values into the map and getters that read them back
 * through getParameterWithCheck, which throws BadParameterException for a missing or null value
 * and for a value of the wrong runtime type. Duration values are stored as XML duration strings
 * and converted to seconds with a DatatypeFactory held per thread, which a refresh listener can
 * replace.
 */
package com.brivanex.oms.request;

import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.util.Environment;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import oracle.communications.ordermanagement.listener.ListenerRegistryFactory;
import oracle.communications.ordermanagement.listener.RefreshListener;
import oracle.communications.ordermanagement.listener.RefreshListenerRegistry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BaseRequest implements Request, RequestNameKeys, Serializable {
    
    private static final Log LOG = LogFactory.getLog(BaseRequest.class);

    private static final long serialVersionUID = 3832621798385594676L;

    /**
     * Keys are usually Strings, but setParameter(Class, Object) also puts Class keys here; a null
     * value behaves exactly like an absent key for hasParameter and getParameter.
     */
    private final Map parameters = new HashMap();

    /**
     * Taken once from Environment.getBuildVersion() at construction and kept outside the parameter
     * map.
     */
    private final String clientBuildVersion;

    /**
     * OMS Model metadata.
     * 
     */
    private transient MetaData metaData;

    /**
     * Kept outside the parameter map and stays 0 until setRequestedDomainId is called.
     */
    private long reqDomainId = 0;
    
    /**
     * Validates and stores the name, then the user ID, then the client type, so a null name is
     * reported first; any failure throws IllegalArgumentException and no request is built.
     */
    public BaseRequest(String name, String userID, int clientType) {
        setRequestName(name);
        setUserID(userID);
        setClientType(clientType);
        this.clientBuildVersion = Environment.getBuildVersion();
    }

    public int getClientType() throws BadParameterException {
        return getParameterAsInt("CLIENT_TYPE");
    }

    public boolean isClientType(int type) throws BadParameterException {
        return getClientType() == type;
    }

    public String getUserID() throws BadParameterException {
        return getParameterAsString("USER_ID");
    }

    public String getRequestName() throws BadParameterException {
        return getParameterAsString("REQUEST_NAME");
    }

    public void setMetaData(MetaData metaData) {
        this.metaData = metaData;
    }

    public MetaData getMetaData() {
        return this.metaData;
    }

    /**
     * Returns a read-only snapshot copy, so later setParameter calls do not show through and
     * callers cannot change the request.
     */
    public Map getParameters() {
        return Collections.unmodifiableMap(new HashMap(parameters));
    }

    public Object getParameter(String key) throws BadParameterException {
        Object value = parameters.get(key);
        // A key mapped to null is treated the same as a missing key.
        if ( value == null ) throw new BadParameterException("No parameter value for name: "+key);
        return value;
    }

    /**
     * Tests the value's runtime class with isAssignableFrom, so subtypes pass (an ArrayList
     * satisfies List), but numbers are not converted: an Integer read with getParameterAsLong
     * fails.
     */
    protected Object getParameterWithCheck(String key, Class clazz) throws BadParameterException {
        Object value = getParameter(key);
        if ( !clazz.isAssignableFrom(value.getClass()) ) {
            throw new BadParameterException("Parameter: "+key+" is not of type: "+clazz.getName());
        }
        return value;
    }

    public String getParameterAsString(String key) throws BadParameterException {
        return (String)getParameterWithCheck(key, String.class);
    }

    public Class getParameterAsClass(String key) throws BadParameterException {
        return (Class)getParameterWithCheck(key, Class.class);
    }

    public int getParameterAsInt(String key) throws BadParameterException {
        return ((Integer)getParameterWithCheck(key, Integer.class)).intValue();
    }

    public long getParameterAsLong(String key) throws BadParameterException {
        return ((Long)getParameterWithCheck(key, Long.class)).longValue();
    }

    public short getParameterAsShort(String key) throws BadParameterException {
        return ((Short) getParameterWithCheck(key, Short.class)).shortValue();
    }
    
    public double getParameterAsDouble(String key) throws BadParameterException {
        return ((Double)getParameterWithCheck(key, Double.class)).doubleValue();
    }

    public boolean getParameterAsBoolean(String key) throws BadParameterException {
        return (Boolean)getParameterWithCheck(key, Boolean.class);
    }

    public List getParameterAsList(String key) throws BadParameterException {
        return (List)getParameterWithCheck(key, List.class);
    }
    
    /**
     * valueClass only types the result; the elements themselves are not inspected.
     */
    public <T> List<T> getParameterAsList(String key, Class<T> valueClass) throws BadParameterException {
        @SuppressWarnings("unchecked")
        List<T> list = (List<T>)getParameterWithCheck(key, List.class);
        
        return list;
    }
    
    public Collection getParameterAsCollection(String key) throws BadParameterException {
        return (Collection)getParameterWithCheck(key,Collection.class);
    }

    public <T> Collection<T> getParameterAsCollection(String key, Class<T> valueClass) throws BadParameterException {
        @SuppressWarnings("unchecked")
        Collection<T> col = (Collection<T>)getParameterWithCheck(key,Collection.class);
            
        return col;
    }

    public Map getParameterAsMap(String key) throws BadParameterException {
        return (Map)getParameterWithCheck(key,Map.class);
    }

    public Set getParameterAsSet(String key) throws BadParameterException {
        return (Set)getParameterWithCheck(key,Set.class);
    }

    /**
     * Parses the stored string as an XML duration, measures it in milliseconds from the current
     * time and divides by 1000, dropping any fraction; for example PT1M30S gives 90000 ms and
     * returns 90. The starting instant matters only for month and year parts, whose length varies.
     */
    public long getDurationParameter(String key) throws BadParameterException {
        String durationString = (String)getParameterWithCheck(key, String.class);
        DatatypeFactory d = getXmlDatatypeFactory();
        return d.newDuration(durationString).getTimeInMillis(Calendar.getInstance()) / 1000;
    }

    public boolean hasParameter(String key) {
        return parameters.get(key) != null;
    }
    
    /**
     * Values under a Class key appear in getParameters and toString but cannot be read by the
     * String-keyed getters.
     */
    public void setParameter(Class key, Object value) {
        parameters.put(key, value);
    }

    public void setParameter(String key, Object value) {
        parameters.put(key, value);
    }

    public void setParameter(String key, int value) {
        setParameter(key, new Integer(value));
    }

    public void setParameter(String key, short value) {
        setParameter(key, new Short(value));
    }

    public void setParameter(String key, long value) {
        setParameter(key, new Long(value));
    }

    public void setParameter(String key, double value) {
        setParameter(key, new Double(value));
    }
    
    public void setParameter(String key, boolean value) {
        setParameter(key, value ? Boolean.TRUE : Boolean.FALSE);
    }

    /**
     * Converts seconds to milliseconds and stores the duration's lexical string, the form
     * getDurationParameter reads back; seconds above Long.MAX_VALUE / 1000 overflow the
     * multiplication.
     */
    public void setDurationParameter(String key, long seconds) throws BadParameterException {
        DatatypeFactory factory = getXmlDatatypeFactory();
        setParameter(key, factory.newDuration(seconds * 1000L).toString());
    }

    /**
     * Accepts exactly the five client type constants and rejects anything else; the int overload
     * boxes the value to the Integer that getClientType expects.
     */
    private void setClientType(int clientType) {
        if ( clientType != XML_CLIENT && clientType != WEB_CLIENT &&
        		clientType != INTERNAL_CLIENT && clientType != AUTOMATION_CLIENT &&
        		clientType != WS_CLIENT) {
            throw new IllegalArgumentException("Invalid value for client type: "+clientType);
        }
        setParameter("CLIENT_TYPE", clientType);
    }

    private void setUserID(String userID) {
        if ( userID == null ) {
            throw new IllegalArgumentException("User ID cannot be null");
        }
        setParameter("USER_ID", userID);
    }

    private void setRequestName(String name) {
        if ( name == null ) {
            throw new IllegalArgumentException("Request name cannot be null");
        }
        setParameter("REQUEST_NAME", name);
    }
    
    /**
     * Works on the snapshot from getParameters, so entries appear in HashMap order rather than
     * insertion order.
     */
    public String toString() {
        StringBuffer buff = new StringBuffer("Request [");
        Map params = getParameters();
        if ( params != null ) {
            boolean first = true;
            Iterator iter = params.keySet().iterator();
            while ( iter.hasNext() ) {
                if (!first) buff.append(", ");
                first = false;
                Object key = iter.next();
                Object value = params.get(key);
                buff.append(key).append(" : ").append(value);
            }
        }
        buff.append("]");
        return buff.toString();
    }

    public String getClientBuildVersion() {
        return clientBuildVersion;
    }
    
    /**
     * Each thread lazily gets its own factory from this ThreadLocal; the field is reassigned on
     * refresh, so it cannot be final.
     */
    private static transient ThreadLocal<DatatypeFactory> threadLocalDatatypeFactory = initThreadLocalDataTypeFactory();
    
    static {
        // When no registry is available, no listener is added and the first ThreadLocal stays in
        // use for the life of the class.
        final RefreshListenerRegistry refreshListenerRegistry = ListenerRegistryFactory.getRefreshListenerRegistry();
        if (refreshListenerRegistry != null) {
            refreshListenerRegistry.addListener(  new RefreshListener()	{
    			
    			public void refresh	() {
    		        if (LOG.isDebugEnabled()) {
    		            LOG.debug("Clearing threadlocal handler factories");
    		        }
    		        // Swaps in a fresh ThreadLocal, so every thread builds a new factory on its
    		        // next call, and factories held by the old ThreadLocal are no longer reached.
    		        threadLocalDatatypeFactory = initThreadLocalDataTypeFactory();
    			}

    		});
        }
    }

    private static ThreadLocal<DatatypeFactory> initThreadLocalDataTypeFactory()	{
        return new ThreadLocal<DatatypeFactory>() {
            @Override
            protected synchronized DatatypeFactory initialValue() {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("creating new thread local DatatypeFactory");
                }
                try {
                    return DatatypeFactory.newInstance();
                } catch (DatatypeConfigurationException x) {
                    // A configuration failure surfaces as an unchecked exception from the first
                    // get() made in that thread.
                    throw new RuntimeException("Cannot instantiate data type factory", x);
                }
            }
        };
    }
    
    public static DatatypeFactory getXmlDatatypeFactory() throws BadParameterException {
        return threadLocalDatatypeFactory.get();
    }

    public void setLocale(Locale locale) {
        setParameter("LOCALE", locale);
    }

    /**
     * A missing locale throws BadParameterException, and a stored value that is not a Locale
     * throws ClassCastException.
     */
    public Locale getLocale() throws BadParameterException {
    	return (Locale) getParameter("LOCALE");
    }

    /**
     * True if the stored client type equals either argument.
     */
    public boolean isClientType(int type, int secondType) throws BadParameterException {
        return isClientType(type) || isClientType(secondType);
    }

    public boolean isReadOnly() {
        return false;
    }

    public long getRequestedDomainId() {
    	return this.reqDomainId;

    }

    public void setRequestedDomainId(long domainId) {
    	this.reqDomainId = domainId;
    }

}
