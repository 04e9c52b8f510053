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

/**
 * A basic implementation of the Request interface.
 */
@SuppressWarnings("unchecked")
public class BaseRequest implements Request, Serializable {

    /**
     * Transient has no effect on a static field; the logger is never serialized either way.
     */
    private static final transient Log LOG = LogFactory.getLog(BaseRequest.class);

    private static final long serialVersionUID = 3832621798385594676L;

    /**
     * A Map that holds the name/value combinations that this Request is holding.
     */
    private final Map parameters = new HashMap();

    /**
     * Captured once at construction, so it records the build where the request was created, even
     * after serialization.
     */
    private final String clientBuildVersion;
    /**
     * Transient: null after deserialization until setMetaData is called again.
     */
    private transient MetaData metaData;
    private long reqDomainId = 0;

    public BaseRequest(final String name, final String userID, final int clientType) {
        // Order matters only in that each setter validates first; an invalid argument aborts
        // construction before the build version is read.
        setRequestName(name);
        setUserID(userID);
        setClientType(clientType);

        clientBuildVersion = Environment.getBuildVersion();
    }

    /**
     * Convenience method. Gets the CLIENT_TYPE parameter.
     *
     * @return an int representing the client type parameter.
     * @throws BadParameterException If the parameter does not exist.
     */
    public int getClientType() throws BadParameterException {
        return getParameterAsInt("CLIENT_TYPE");
    }

    /**
     * Convenience method. Determine if the request client type is the same as the argument.
     *
     * @param type
     * @return true if this is the same type as the argument.
     * @throws BadParameterException the parameter is not found.
     */
    public boolean isClientType(final int type) throws BadParameterException {
        return (getClientType() == type);
    }

    /**
     * Convenience method. Gets the USER_ID parameter.
     *
     * @return A String with the user id.
     * @throws BadParameterException If the parameter does not exist.
     */
    public String getUserID() throws BadParameterException {
        return getParameterAsString(ParameterKeys.USER_ID);
    }

    /**
     * Convenience method. Gets the REQUEST_NAME parameter.
     *
     * @return A String with the request name.
     */
    public String getRequestName() throws BadParameterException {
        return getParameterAsString("REQUEST_NAME");
    }

    @Override
    public void setMetaData(final MetaData metaData) {
        this.metaData = metaData;
    }

    @Override
    public MetaData getMetaData() {
        return metaData;
    }

    /**
     * Get the parameters as a Map. The returned Map is a copy, that is unmodifiable.
     *
     * @return An unmodifiable Map with all parameters.
     */
    public Map getParameters() {
        // The copy means later setParameter calls do not show through a map handed out earlier.
        return Collections.unmodifiableMap(new HashMap(parameters));
    }

    /**
     * Gets the Object for parameter key.
     *
     * @param key Name of the parameter for which to get the Object.
     * @return Object with the value for key.
     * @throws BadParameterException if no Object is found for key.
     */
    @Override
    public Object getParameter(final String key) throws BadParameterException {

        final Object value = parameters.get(key);
        // A key mapped to null cannot be told apart from a missing key; both throw.
        if (value == null) {
            throw new BadParameterException("No parameter value for name: " + key);
        }
        return value;
    }

    /**
     * Checks that the value for the key is assignable to the given class.
     *
     * @param key   name of the value
     * @param clazz The calss the value has to be derived from
     * @return the parameter Object if the check is true
     * @throws BadParameterException If the value of the choice is not a subclass of the argument class.
     */
    protected Object getParameterWithCheck(final String key, final Class clazz)
            throws BadParameterException {

        final Object value = getParameter(key);
        // A subclass passes the check, e.g. an ArrayList value satisfies List.class.
        if (!clazz.isAssignableFrom(value.getClass())) {
            throw new BadParameterException("Parameter: " + key + " is not of type: " + clazz.getName());
        }
        return value;
    }

    @Override
    public String getParameterAsString(final String key) throws BadParameterException {
        return (String) getParameterWithCheck(key, String.class);
    }

    public Class getParameterAsClass(final String key) throws BadParameterException {
        return (Class) getParameterWithCheck(key, Class.class);
    }

    @Override
    public int getParameterAsInt(final String key) throws BadParameterException {
        return ((Integer) getParameterWithCheck(key, Integer.class)).intValue();
    }

    @Override
    public long getParameterAsLong(final String key) throws BadParameterException {
        return ((Long) getParameterWithCheck(key, Long.class)).longValue();
    }

    public short getParameterAsShort(final String key) throws BadParameterException {
        return ((Short) getParameterWithCheck(key, Short.class)).shortValue();
    }

    @Override
    public double getParameterAsDouble(final String key) throws BadParameterException {
        return ((Double) getParameterWithCheck(key, Double.class)).doubleValue();
    }

    @Override
    public boolean getParameterAsBoolean(final String key) throws BadParameterException {
        return ((Boolean) getParameterWithCheck(key, Boolean.class)).booleanValue();
    }

    @Override
    public List getParameterAsList(final String key) throws BadParameterException {
        return (List) getParameterWithCheck(key, List.class);
    }

    @Override
    public <T> List<T> getParameterAsList(final String key, final Class<T> valueClass) throws BadParameterException {
        // The element type is not checked; valueClass only fixes the generic type the caller sees.
        return (List<T>) getParameterWithCheck(key, List.class);
    }

    public Collection getParameterAsCollection(final String key)
            throws BadParameterException {
        return (Collection) getParameterWithCheck(key, Collection.class);
    }

    public <T> Collection<T> getParameterAsCollection(final String key, final Class<T> valueClass)
            throws BadParameterException {
        return (Collection<T>) getParameterWithCheck(key, Collection.class);
    }

    public Map getParameterAsMap(final String key)
            throws BadParameterException {
        return (Map) getParameterWithCheck(key, Map.class);
    }

    public Set getParameterAsSet(final String key) throws BadParameterException {
        return (Set) getParameterWithCheck(key, Set.class);
    }

    /**
     * Returns whole seconds: "PT1M30S" gives 90000 ms, then 90. Fractions are truncated.
     * Calendar.getInstance() anchors month or year lengths to the current date.
     */
    public long getDurationParameter(final String key) throws BadParameterException {
        final String durationString = (String) getParameterWithCheck(key,
                String.class);
        final DatatypeFactory d = getXmlDatatypeFactory();
        return d.newDuration(durationString).getTimeInMillis(
                Calendar.getInstance()) / 1000;

    }


    /**
     * Tells us if the parameter list contains a value for a certain key.
     *
     * @param key The key to check for presence in the paramater list.
     * @return true if there is a value for key and false if there is not.
     */
    public boolean hasParameter(final String key) {
        // Never throws, unlike getParameter; a null value reports false.
        return (parameters.get(key) != null);
    }

    /**
     * Sets a value for key.
     */
    public void setParameter(final Class key, final Object value) {
        parameters.put(key, value);
    }

    /**
     * Sets a value for key.
     */
    public void setParameter(final String key, final Object value) {
        parameters.put(key, value);
    }

    /**
     * Convenience method for integer parameters.
     */
    public void setParameter(final String key, final int value) {
        this.setParameter(key, new Integer(value));
    }

    /**
     * Convenience method for short parameters.
     */
    public void setParameter(final String key, final short value) {
        this.setParameter(key, new Short(value));
    }

    /**
     * Convenience method for long parameters.
     */
    public void setParameter(final String key, final long value) {
        this.setParameter(key, new Long(value));
    }

    /**
     * Convenience method for double parameters.
     */
    public void setParameter(final String key, final double value) {
        this.setParameter(key, new Double(value));
    }

    /**
     * Convenience method for boolean parameters.
     */
    public void setParameter(final String key, final boolean value) {
        this.setParameter(key, value ? Boolean.TRUE : Boolean.FALSE);
    }

    public void setDurationParameter(final String key, final long seconds)
            throws BadParameterException {
        final DatatypeFactory factory = getXmlDatatypeFactory();
        // Stores the duration as its lexical string, e.g. 90 seconds becomes "PT1M30S", so
        // getDurationParameter can read it back.
        this.setParameter(key, factory.newDuration(seconds * 1000L).toString());
    }


    /**
     * Sets the client type.
     *
     * @param clientType The client type. Must be one of the values 0 to 4.
     */
    private void setClientType(final int clientType) {
        // Accepts only 0 through 4; anything else fails the constructor.
        if (clientType != 0 && clientType != 1
            && clientType != 2 && clientType != 4
            && clientType != 3) {
            throw new IllegalArgumentException("Invalid value for client type: " + clientType);
        }
        setParameter("CLIENT_TYPE", clientType);
    }

    /**
     * Sets the user's id.
     *
     * @param userID The userID to set. Cannot be null.
     */
    private void setUserID(final String userID) {
        if (userID == null) {
            throw new IllegalArgumentException("User ID cannot be null");
        }
        setParameter(ParameterKeys.USER_ID, userID);
    }

    /**
     * Sets the name of the request.
     *
     * @param name Cannot be null.
     */
    private void setRequestName(final String name) {
        if (name == null) {
            throw new IllegalArgumentException("Request name cannot be null");
        }
        setParameter("REQUEST_NAME", name);
    }

    /**
     * Returns a string representation of this class.
     */
    @Override
    public String toString() {
        final StringBuffer buff = new StringBuffer("Request [");

        final Map params = getParameters();

        // getParameters never returns null, so this check always passes.
        if (params != null) {
            boolean first = true;
            final Iterator iter = params.keySet().iterator();
            while (iter.hasNext()) {
                if (!first) {
                    buff.append(", ");
                }
                first = false;
                final Object key = iter.next();
                final Object value = params.get(key);
                buff.append(key).append(" : ").append(value);
            }
        }

        buff.append("]");
        return buff.toString();
    }

    @Override
    public String getClientBuildVersion() {
        return clientBuildVersion;
    }

    /**
     * DatatypeFactory is kept per thread so no instance is shared across threads.
     */
    private static transient ThreadLocal threadLocalDatatypeFactory = initThreadLocalDataTypeFactory();

    static {
        RefreshListenerRegistry refreshListenerRegistry = ListenerRegistryFactory.getRefreshListenerRegistry();
        if (refreshListenerRegistry != null) {
            // On refresh the whole ThreadLocal is replaced, so each thread builds a new factory on
            // its next use.
            refreshListenerRegistry.addListener(new RefreshListener() {
                @Override
                public void refresh() {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Clearing threadlocal handler factories");
                    }
                    threadLocalDatatypeFactory = initThreadLocalDataTypeFactory();
                }
            });
        }
    }

    private static ThreadLocal initThreadLocalDataTypeFactory() {
        return new ThreadLocal() {
            @Override
            protected synchronized Object initialValue() {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("creating new thread local DatatypeFactory");
                }
                try {
                    return DatatypeFactory.newInstance();
                } catch (final DatatypeConfigurationException x) {
                    throw new RuntimeException("Cannot instantiate data type factory", x);
                }
            }
        };
    }

    public static DatatypeFactory getXmlDatatypeFactory() throws BadParameterException {
        return (DatatypeFactory) threadLocalDatatypeFactory.get();
    }

    public void setLocale(final Locale locale) {
        setParameter(ParameterKeys.LOCALE, locale);
    }

    @Override
    public Locale getLocale() throws BadParameterException {
        // Throws BadParameterException when no locale has been set.
        return (Locale) getParameter(ParameterKeys.LOCALE);
    }

    @Override
    public boolean isClientType(final int type, final int secondType) throws BadParameterException {
        // Both checks read CLIENT_TYPE, so a missing parameter throws before either comparison is
        // made.
        return isClientType(type) || isClientType(secondType);
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    public long getRequestedDomainId() {
        return reqDomainId;
    }

    public void setRequestedDomainId(final long domainId) {
        reqDomainId = domainId;
    }

}
