package oracle.communications.ordermanagement.util.net.vfs;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.Range;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.impl.VFSClassLoader;

/**
 * This classloader caches class and resource information after the first look-up for better performances.
 *
 * If the classLoader is loading a lot of (distinct) classes or requesting a lot of resources, the caches
 * can grow and need to be resized or periodically dropped.
 */
public class VFSCachingClassLoader extends VFSClassLoader {

    /** LOG */
    private static final Log LOG = LogFactory.getLog(VFSCachingClassLoader.class);

    /** Cache for class loading functionality */
    private final Map<String, Object> classCache = new ConcurrentHashMap<String, Object>();

    /** Cache for resources functionality */
    private final Map<String, Object> resourceCache = new ConcurrentHashMap<String, Object>();

    /** Cache size */
    protected static final int DEFAULT_CACHE_SIZE = 50000;
    
    /** 
     * Allowed range of the maximum cache size. 
     */
    protected static Range<Integer> MAX_CACHE_SIZE_RANGE = Range.between(100, 10000000);

    /**
     * System property read once per loader at construction; non-numeric values fall back to the
     * default.
     */
    private final static String CACHE_SIZE_PARAM =
            "oracle.communications.ordermanagement.util.net.vfs.VFSCachingClassLoader.MaxCacheSize";

    /** 
     * Maximum size of cache. After the maximum size is reached, class loader and resource
     * cache are just reset. This parameter indirectly limits the amount of heap used.
     */
    private int maxCacheSize = DEFAULT_CACHE_SIZE;
    
    /**
     * @param file the file object which is placed on the search path of this VFSClassLoader.
     * @param fileSystemManager FileSystemManager
     * @throws FileSystemException on error
     */
    public VFSCachingClassLoader(final FileObject file,
                                 final FileSystemManager fileSystemManager) throws FileSystemException {
        super(file, fileSystemManager);
        initMaxCacheSize();
    }

    /**
     * @param fileObjects the file objects which are placed on the search path of this VFSClassLoader.
     * @param fileSystemManager FileSystemManager
     * @throws FileSystemException on error
     */
    public VFSCachingClassLoader(final FileObject[] fileObjects,
                                 final FileSystemManager fileSystemManager) throws FileSystemException {
        super(fileObjects, fileSystemManager);
        initMaxCacheSize();
    }

    /**
     * @param file the file object which is placed on the search path of this VFSClassLoader.
     * @param fileSystemManager FileSystemManager
     * @param parent the parent ClassLoader.
     * @throws FileSystemException on error
     */
    public VFSCachingClassLoader(final FileObject file,
                                 final FileSystemManager fileSystemManager,
                                 ClassLoader parent) throws FileSystemException {
        super(file, fileSystemManager,parent);
        initMaxCacheSize();
    }

    /**
     * @param fileObjects the file objects which are placed on the search path of this VFSClassLoader.
     * @param fileSystemManager FileSystemManager
     * @param parent the parent ClassLoader.
     * @throws FileSystemException on error
     */
    public VFSCachingClassLoader(final FileObject[] fileObjects,
                                 final FileSystemManager fileSystemManager,
                                 ClassLoader parent) throws FileSystemException {
        super(fileObjects, fileSystemManager,parent);
        initMaxCacheSize();
    }
    
    private final void initMaxCacheSize() {
        try {
            // Parse failures, including an absent property in a restricted environment, are logged
            // and replaced by the default of 50000.
            setMaxCacheSize(Integer.valueOf(System.getProperty(CACHE_SIZE_PARAM, String.valueOf(DEFAULT_CACHE_SIZE))));
        } catch (Exception x) {
            LOG.warn(x.getMessage(), x);
            this.setMaxCacheSize(DEFAULT_CACHE_SIZE);
        }
    }
    
    /**
     * Set the max cache size
     * @param maxCacheSize the maximum number of objects that can be cached
     * (in classCache or resourceCache)
     */
    protected final void setMaxCacheSize(int maxCacheSize) {
        // Out-of-range values are clamped, not rejected: 50 becomes 100 and 20000000 becomes
        // 10000000.
        if (maxCacheSize < MAX_CACHE_SIZE_RANGE.getMinimum()) {
            this.maxCacheSize = MAX_CACHE_SIZE_RANGE.getMinimum();
        } else if (maxCacheSize > MAX_CACHE_SIZE_RANGE.getMaximum()) {
            this.maxCacheSize = MAX_CACHE_SIZE_RANGE.getMaximum();
        } else {
            this.maxCacheSize = maxCacheSize;
        }
        // Logs the requested value, which may differ from the clamped value actually stored.
        LOG.debug(CACHE_SIZE_PARAM + "[" + maxCacheSize + "]");
    }
    
    /**
     * Get the maximum size in objects of cache
     * @return the maximum number of objects to be cached (in classCache or resourceCache)
     */
    protected int getMaxCacheSize() {
        return maxCacheSize;
    }
    
    /**
     * Returns the number of elements in cache
     * @return the number of elements in cache
     */
    protected final int getResourceCacheSize() {
        return resourceCache.size();
    }

    /**
     * Returns the number of elements in cache
     * @return the number of elements in cache
     */
    protected final int getClassCacheSize() {
        return classCache.size();
    }
    
    @Override
    public URL getResource(final String name) {
        URL result = null;
        // A cached NULL marker distinguishes a known miss from an absent entry, since the
        // concurrent map cannot hold null.
        Object cached = resourceCache.get(name);
        if (cached == null) {
            long cacheSize = resourceCache.size();
            // When full, the whole cache is dropped instead of evicting entries, which bounds
            // memory at the cost of a cold cache.
            if (cacheSize >= getMaxCacheSize()) {
                LOG.warn("Classloader resource cache class size[" + cacheSize +
                         "] reached limit of MaxCacheSize[" +
                         getMaxCacheSize() + "]. Cache is being reset to limit memory usage.");
                resourceCache.clear();
            }
            // Check-then-act is not atomic; concurrent misses may both look up and both store,
            // which only repeats work.
            result = super.getResource(name);
            if (result != null) {
                resourceCache.put(name, result);
            } else {
                // Misses are cached too, so repeated lookups of absent resources skip the search
                // until the next reset.
                resourceCache.put(name, ObjectUtils.NULL);
            }
            return result;
        } else {
            if (cached == ObjectUtils.NULL) {
                return null;
            } else {
                return (URL) cached;
            }
        }

    }

    @Override
    public Class<?> loadClass(final String name) throws ClassNotFoundException {
        
        // class already loaded by this class loader
        Class<?> clazz = findLoadedClass(name);
        // Classes already defined by this loader bypass the cache entirely.
        if (clazz != null) {
            return clazz;
        }
        
        // a cached NULL marks a class that was not found before
        Object cached = classCache.get(name);
        if (cached == null) {
            try {
                long cacheSize = classCache.size();
                if (cacheSize >= getMaxCacheSize()) {
                    LOG.warn("Classloader class cache class size[" + cacheSize + 
                             "] reached limit of MaxCacheSize[" + 
                             getMaxCacheSize() + "]. Cache is being reset to limit memory usage.");
                    // Clearing only drops cached references; loaded classes stay defined and are
                    // found again by findLoadedClass.
                    classCache.clear();
                }
                Class<?> cachedClass = super.loadClass(name);                
                classCache.put(name, cachedClass);
                return cachedClass;
            } catch (ClassNotFoundException x) {
                // A not-found result is remembered so the next request fails fast without
                // delegating again.
                classCache.put(name, ObjectUtils.NULL);
                throw x;
            } 
        } else if (cached == ObjectUtils.NULL) {
            //the class was not found before, so we can avoid the long lookup time and throw
            //the exception
            throw new ClassNotFoundException(name);
        } else {
            return (Class<?>) cached;
        }       
    }
    
    /**
     * Test if the resource is in class loader cache.
     * @param name the resource to be searched
     * @return true if the resource is in cache, false otherwise.
     */
    protected boolean isResourceInCache(String name) {
        // True for cached misses as well as cached hits.
        return resourceCache.containsKey(name);
    }
    
    /**
     * Test if the class is in class loader cache.
     * @param name the class to be searched
     * @return true if the class is in cache, false otherwise.
     */
    protected boolean isClassInCache(String name) {
        // True for classes previously not found as well as for loaded ones.
        return classCache.containsKey(name);
    }
}
