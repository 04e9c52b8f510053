package com.brivanex.oms.util.xml;

import com.brivanex.oms.util.io.Resource;
import com.brivanex.oms.util.scripting.BaseScriptTemplatesFactory;
import com.tangosol.net.cache.LocalCache;

import java.io.IOException;
import java.util.Map;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;

import oracle.communications.ordermanagement.listener.ListenerRegistryFactory;
import oracle.communications.ordermanagement.listener.RefreshListener;
import oracle.communications.ordermanagement.listener.RefreshListenerRegistry;
import oracle.communications.ordermanagement.rule.CatalogModuleUriResolver;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.vfs2.FileObject;

/**
 * This class is a cache of script templates.  To reduce the overhead of unnecessary loading of the
 * scripts and the compilation of those scripts, templates are cached in memory.
 */

public final class TemplateCache
{
    /** The default number of entries in the cache. */
    public static final int DEFAULT_MAP_SIZE = 50;
    /** The default cache entry expiration time in milliseconds. */
    public static final int DEFAULT_TIMEOUT_INT = 15000;

    /** The default cache entry expiration time in milliseconds. */
    public static final long DEFAULT_TIMEOUT = DEFAULT_TIMEOUT_INT;

    /**
     * The default flush delay in milliseconds.
     */
    public static final int DEFAULT_FLUSH_DELAY = 10000;

    private static final Log LOG = LogFactory.getLog(TemplateCache.class);

    private static int minTimeout = 1800000;

    /**
     * Sets the minimum cache entry timeout used when a cache is created; a smaller
     * requested timeout is raised to this value.
     * 
     * @param minTimeout value in milliseconds
     */
    public static void setMinTimeout(final int minTimeout) {
      TemplateCache.minTimeout = minTimeout;
    }
    
    /**
     * @return The minimum cache entry timeout in milliseconds used when a cache is created.
     */
    public static int getMinTimeout() {
      return TemplateCache.minTimeout;
    }

    /**
     * Caches of templates, one per key.
     * Key - the lookup key passed to getCache
     * Value - Locally cached instance of TemplateCache class
     */
    private static final int MAX_CACHES = 10;
    /**
     * Holds at most 10 per-key caches; when evicted, a cache and its compiled templates are
     * rebuilt on the next lookup.
     */
    private static final Map<Long, TemplateCache> CACHEMAP = new LocalCache(MAX_CACHES);

    static
    {
      RefreshListenerRegistry refreshListenerRegistry = ListenerRegistryFactory.getRefreshListenerRegistry();
      if (refreshListenerRegistry != null) 
      {
          // Every refresh drops all per-key caches, so templates are compiled again on next use.
          refreshListenerRegistry.addListenerWithoutImmediatelyRefresh(new RefreshListener()
          { 
              public void refresh()
              {
                  if (LOG.isDebugEnabled())
                	LOG.debug("Clearing template cache - Running");
                  CACHEMAP.clear();
                  if (LOG.isDebugEnabled())
                	LOG.debug("Clearing template cache - Complete");
              }            
          });
      }
    }
    
    /**
     * How long between calls to isDirty. If isDirty is called faster than this, it always returns false.
     */
    public static final int IS_DIRTY_CHECK_INTERVAL_MS = 500;

    /**
     * A LocalCache containing the cache of templates in this instance, keyed by the resource's cache lookup key.
     */
    private final Map<Object, ScriptTemplate> cache;

    /**
     * Returns a TemplateCache for the given "key".
     *
     * @param key the "key" to obtain the TemplateCache for.
     * @return the TemplateCache for the given "key".
     */
    public static TemplateCache getCache(final Long key)
    {
        return getCache(key,  DEFAULT_MAP_SIZE, DEFAULT_TIMEOUT_INT);
    }

    public static TemplateCache getCache(final long key)
    {
        return getCache(key,  DEFAULT_MAP_SIZE, DEFAULT_TIMEOUT_INT);
    }

    /**
     * Returns a TemplateCache for the given "key".
     *
     * @param key the "key" to obtain the TemplateCache for.
     * @param maxSize the maximum number of entries in the cache.
     * @param cacheTimeout the time in milliseconds to retain a cache entry.
     * @return the TemplateCache for the given "key".
     */
    public static TemplateCache getCache(final long key, final int maxSize, final int cacheTimeout)
    {
      // Boxes the key so it shares the same map entry as the Long overload.
      return getCache(new Long(key), maxSize, cacheTimeout);
    }
    
    /**
     * The size and timeout apply only when this call creates the cache; an existing cache for the
     * key is returned unchanged.
     */
    public static TemplateCache getCache(final Long key, final int maxSize, final int cacheTimeOut)
    {
        if (key == null)
            throw new IllegalArgumentException("key is null");

		if (LOG.isDebugEnabled()) {
			// No lock is taken despite the log text; map access depends on the map's own thread
			// safety.
			LOG.debug(Thread.currentThread().toString() + 
				" has cache map mutex");
		}
        TemplateCache tCache = CACHEMAP.get(key);

        if (tCache == null)
        {
        	
			if (LOG.isDebugEnabled()) {
				LOG.debug("no cache entry for key: " + key);
			}            
            tCache = new TemplateCache(maxSize, cacheTimeOut);
            // The second lookup narrows, but does not close, the window in which two threads both
            // create and store a cache for one key.
            if (CACHEMAP.get(key) == null) {
                CACHEMAP.put(key, tCache);
            } else {
            	tCache = CACHEMAP.get(key);
            }

			if (LOG.isDebugEnabled()) {
				LOG.debug(key + " added; cache map=" + CACHEMAP.toString());
			}
        }
		if (LOG.isDebugEnabled()) {
			LOG.debug(Thread.currentThread().toString() + 
				" releasing cache map mutex");
		}        
        return tCache;
    }

    /**
     * constructor
     *
     * @param maxSize the maximum number of entries in the cache.
     * @param cacheTimeout the time in milliseconds to retain a cache entry.
     */
    private TemplateCache(final int maxSize, final int cacheTimeout)
    {
        // The timeout is raised to the minimum, so the default 15000 ms becomes 1800000 ms unless
        // setMinTimeout lowers it.
        final LocalCache localCache = new LocalCache(maxSize, Math.max(getMinTimeout(), cacheTimeout));
        // Eviction type 0 selects the hybrid eviction policy
        localCache.setEvictionType(0);
        
        cache = localCache;       
        
    }
    
    /**
     * Returns the compiled templates for the given script resource, loading and caching them if needed.
     *
     * @param scriptResource the script resource.
     * @param factory the factory used to compile the script.
     * @return the compiled templates for the given script resource.
     *
     * @throws IOException if an I/O error occurs.
     * @throws TransformerConfigurationException if the script cannot be accessed or compiled.
     */
    public Templates get(final Resource scriptResource, final BaseScriptTemplatesFactory factory)
    throws TransformerConfigurationException, IOException
    {
        if (scriptResource == null)
            throw new IllegalArgumentException("Resource is null");

        // Get templates from cache; if not in cache, load and cache them.
        ScriptTemplate template;
        if (LOG.isDebugEnabled()) {
			LOG.debug(Thread.currentThread().toString() + " has cache mutex");
		}
		        template = cache.get(scriptResource.getCacheLookupKey());

        if (template != null)
        {
			if (LOG.isDebugEnabled()) {
				LOG.debug("template for key [" + scriptResource + "] found in cache");
			}
        }
        else
        {
        	if (LOG.isDebugEnabled()) {
				LOG.debug("template for key [" + scriptResource + "] NOT found in cache");
			}
        	/* Check if there is an equivalent cache entry already i.e. same script URI */
        	template = getEquivCachedTemplate(scriptResource);
        	if (template == null)
        	{
	        	if (LOG.isDebugEnabled()) {
					LOG.debug("equiv. template for key [" + scriptResource + "] NOT found in cache");
				}
	            template = new ScriptTemplate(scriptResource, factory);
	            cache.put(scriptResource.getCacheLookupKey(), template);
	            if (LOG.isDebugEnabled()) {
					LOG.debug("template for key [" + scriptResource + "] added; cache=" + cache);
				}	            
        	}
        }
        if (LOG.isDebugEnabled()) {
			LOG.debug(Thread.currentThread().toString() + " releasing cache mutex");
		}
		try {
			// Compiling happens here, outside any lookup step, so a failure removes the entry and
			// the next call tries again.
			return template.getTemplates();
		} catch (IOException e) {
			LOG.error(e.getMessage(),e);
			this.remove(scriptResource);
			throw e;
		} catch (TransformerConfigurationException e) {
			LOG.error(e.getMessage(),e);
			this.remove(scriptResource);			
			throw e;
		}
    }  
    
    private void remove(final Resource scriptResource)
    {
    	this.cache.remove(scriptResource.getCacheLookupKey());
    	if (LOG.isDebugEnabled()) {
			LOG.debug("cache entry with key [" + scriptResource + "] evicted from cache; cache=" + cache);
		}  
    }
    
    /**
     * Scans every entry linearly; any error, or a null or unreadable URI, yields null so the
     * caller compiles a fresh entry.
     */
    private ScriptTemplate getEquivCachedTemplate(final Resource scriptResource) 
    {    	
    	String uri = null;
    	try
    	{
    		uri = scriptResource.getUri();
    		if (uri == null) {
    			return null;
    		}
    	}
    	catch(IOException ignore) {
    		return null;
    	}

    	ScriptTemplate equalsTemplate = null;
    	try 
    	{
	    	for (Object element : this.cache.values()) 
	    	{
	    		final ScriptTemplate template = (ScriptTemplate)element;
	    		if (template != null)
	    		{
	    			
	    			String resourceUri;
					try {
						resourceUri = template.getUri();
					} catch (IOException e) {
						// An entry whose URI cannot be read is skipped rather than ending the
						// scan.
						LOG.warn(e.getMessage(),e);
						resourceUri = null;
					}
	    			if(resourceUri != null) {
		        		if (resourceUri.equals(uri)) {
		        			equalsTemplate = template;
		        			break;
		        		}
	    			}
	    		}
	    	}
    	}
    	catch (Exception e) {
    		LOG.error(e.getMessage(),e);
    		equalsTemplate = null;
    	}
		return equalsTemplate;
    }

   // ================================================================================================================
   // Private Classes
   // ================================================================================================================

    private static class ScriptTemplate
    {
        private final BaseScriptTemplatesFactory factory;
        private Templates templates;
        private final Resource scriptResource;
        private long lastLoaded;
        private long lastIsDirtyCheck;

        /**
          * Creates an entry for the given script resource; the templates are loaded on first use.
          *
          * @param scriptResource the resource for this script.
          * @param factory the factory used to compile the script.
          */

        public ScriptTemplate(final Resource scriptResource, final BaseScriptTemplatesFactory factory)
        {
            this.scriptResource = scriptResource;
            this.factory = factory;
            // Starts with no templates, so the first getTemplates call always compiles.
            reset();
        }

        public Templates getTemplates() throws IOException, TransformerConfigurationException
        {
            if (isDirty())
            {
            	final String uri = getUri();
            	if (uri == null) {
            		throw new TransformerConfigurationException("Cannot access resource with null uri");
            	}
            	// The time is recorded before compiling, so a change made during compilation still
            	// counts as dirty on the next check.
            	lastLoaded = getLastModified();            		
                // The readability check runs before the factory, so a missing file throws
                // TransformerConfigurationException and the entry is dropped.
                final FileObject file = CatalogModuleUriResolver.getSystemCatalogUriResolver().getFileSystemManager().resolveFile(uri);
        		if (file == null || !file.isReadable()) {
        			throw new TransformerConfigurationException("Cannot access resource[" + uri + "]");
        		}
                this.templates = factory.newTemplates(scriptResource);
            }
            return this.templates;
        }
        
        public String getUri()
        		throws IOException {
        	// Non-URL resources have no URI, so they never match by URI and cannot be compiled.
        	if (this.scriptResource.isURL())
        		return scriptResource.getUri();
        	else
        		return null;        	
        }

        /**
         * This method determines if this ScriptTemplate object is dirty (i.e. out of date).
         *
         * @return true if this ScriptTemplate object is dirty (i.e. out of date).
         */

        public boolean isDirty()
        {            
            final long timeBeforeIsDirtyCheck = System.currentTimeMillis();
            if (this.templates == null)
            {
                this.lastIsDirtyCheck = timeBeforeIsDirtyCheck;
                return true;
            }

            final boolean result;
            // Checks are throttled: within 500 ms of the last check this returns false without
            // reading the modification time.
            if ((this.lastIsDirtyCheck + IS_DIRTY_CHECK_INTERVAL_MS) < System.currentTimeMillis())
            {
                //Compare the last modification time with the time recorded when the templates were loaded.
                final long lastModified = getLastModified();
                // Any difference counts, including a file that got older, so a restored older copy
                // is compiled again.
                result = (this.lastLoaded != lastModified);
                this.lastIsDirtyCheck = timeBeforeIsDirtyCheck;                
            }
            else
                result = false;
            return result;
        }
        
        public long getLastModified() 
        {            		
        	try 
        	{
				return this.scriptResource.getLastModifiedTime();
			} 
        	catch (IOException x) {
                // Wrapped unchecked so that isDirty can stay free of checked exceptions; the
                // IOException is the cause.
                throw new RuntimeException(x.getMessage(), x);
			}        	
        }

        public void reset()
        {
            this.lastLoaded = 0;
            this.lastIsDirtyCheck = 0;
            this.templates = null;
        }
    } // private static class ScriptTemplate

} // public final class TemplateCache
