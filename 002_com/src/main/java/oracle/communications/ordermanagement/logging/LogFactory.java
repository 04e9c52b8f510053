/*
 * A Commons Logging factory that hands out one cached Log per name and keeps a plain attribute
 * map. Static state records, through a JNDI lookup of the application name, whether the code runs
 * inside the application named oms. That flag decides whether getLogStacktrace reads a shared
 * Coherence cache before setLogStacktrace has created it. The two supplemental methods pass key
 * attributes and values straight to the DMS context.
 */
package oracle.communications.ordermanagement.logging;

import com.tangosol.net.CacheFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.InitialContext;

import oracle.dms.context.DMSContextManager;

public class LogFactory extends org.apache.commons.logging.LogFactory {
    
    private static final LogFactory factory = new LogFactory();
    private final Map<String, Object> attributes = new HashMap<String, Object>();
    private final Map<String,Log> instances = new HashMap<String, Log>();
    
    /**
     * The lookup is repeated until it succeeds once. If JNDI is unavailable, initialized stays
     * false, isOSMApplication keeps its default of true, and the next call tries again. Every call
     * returns the same singleton.
     */
    public static LogFactory getLogFactory() {
        if(initialized) {
            return factory;
        }
        
        InitialContext initialcontext = null;
        try {
            initialcontext = new InitialContext();
            String appName = (String)initialcontext.lookup("java:app/AppName");
            isOSMApplication = OSM_APP_NAME.equals(appName);
            initialcontext.close();
            initialized = true;
        } catch(Exception e) {
            // no JNDI implementation available
        } finally {
            if(initialcontext != null) {
                try { initialcontext.close(); }catch(Throwable t) { }
            }
        }
        return factory;
    }
    
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    /**
     * Copies the current keys into a new array, so later attribute changes do not alter an array
     * already returned.
     */
    public String[] getAttributeNames() {
        List names = new ArrayList();
        Set<String> keys = attributes.keySet();
        Iterator<String> ite = keys.iterator();
        while(ite.hasNext()) {
            names.add(ite.next());
        }
        String[] results = new String[names.size()];
        for (int i = 0; i < results.length; i++) { 
            results[i] = (String) names.get(i); 
        }
        return results;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Log getInstance(Class clazz) {
        return getInstance(clazz.getName());
    }

    @Override
    public synchronized Log getInstance(String name) {
        // Caches one Log per name. Access to the map is synchronized, so concurrent first calls
        // share one Log.
        Log instance = instances.get(name);
        if(instance != null) {
            return instance;
        }
        instance = new Log(name);
        instances.put(name, instance);
        return instance;
    }

    /**
     * After release, getInstance builds new Log objects even for names that were cached before.
     */
    public synchronized void release() { instances.clear(); }

    public void removeAttribute(String name) { attributes.remove(name); }

    /**
     * A null value removes the attribute instead of storing it, so getAttribute returns null in
     * both cases.
     */
    public void setAttribute(String name, Object value) {
        if(value == null) {
            attributes.remove(name);
        }else {
            attributes.put(name, value);
        }
    }
    
    
    private static final String OSM_APP_NAME = "oms";
    private static Map<String, Boolean> LOG_STACKTRACE_CACHE = null;
    private static boolean isOSMApplication = true;
    private static boolean initialized = false;
    
    private static final String CACHE_KEY = "KEY";

    private static Map<String, Boolean> getLogStacktraceCache() {
        // The cache name embeds LogFactory.class, whose string form is "class " followed by the
        // fully qualified class name.
        return (Map<String, Boolean>) CacheFactory.getCache("osm-local-simple-expiry-"+ LogFactory.class+"-logStacktraceCache");
    }
    
    /***
     * Set log stacktrace flag.
     * 
     */
    @SuppressWarnings("unchecked")
    public static void setLogStacktrace(boolean logStacktrace) {
        // The cache is fetched on the first set and reused after that.
        if(LOG_STACKTRACE_CACHE == null) {
            LOG_STACKTRACE_CACHE = getLogStacktraceCache();            
        }
        LOG_STACKTRACE_CACHE.put(CACHE_KEY, logStacktrace);
    }
    
    /***
     * Get the log stacktrace flag.
     * 
     * @return <code>true</code> if stacktrace should be logged; <code>false</code> otherwise.
     */
    @SuppressWarnings("unchecked")
    public static boolean getLogStacktrace() {
        // Inside the oms application, a flag that was never set means true, and the cache is not
        // touched. Elsewhere the cache is fetched on the first read. A missing entry also means
        // true, so stack traces are logged by default.
        if(LOG_STACKTRACE_CACHE == null && !isOSMApplication) {
            LOG_STACKTRACE_CACHE = getLogStacktraceCache();
        }else if(LOG_STACKTRACE_CACHE == null) {
            return true;
        }
        
        Boolean logStacktrace = LOG_STACKTRACE_CACHE.get(CACHE_KEY);
        if(logStacktrace == null) {
            return true;
        }else {
            return logStacktrace;
        }
    }
    
    public static void addSupplementalKeyAttribute(String key) {
        DMSContextManager.setKeyAttribute(key, 1);
    }
    
    public static void setSupplementalKeyValue(String key, String value) {
        DMSContextManager.getContext().setGlobalValue(key,value);
    }
}
