/*
 * Compiles XQuery modules and inline XQuery text against one shared Saxon enterprise
 * configuration, and hands back cached compiled expressions. getExpressionHolder picks a holder by
 * thread hash from a static array whose size comes from a system property. Each holder eagerly
 * reads three classpath modules and compiles each of them once. Other URIs and source strings go
 * through a named Coherence cache shared by all holders, keyed by the current solution context id
 * plus the URI or text, and its entries compile lazily on first request. File-backed entries
 * recompile when the file's modified time changes, checked at most every
 * IS_DIRTY_CHECK_INTERVAL_MS, and a registered refresh listener clears the cache and rebuilds the
 * holder array.
 */
package oracle.communications.ordermanagement.rule;

import com.saxonica.config.EnterpriseConfiguration;
import com.tangosol.net.CacheFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.transform.ErrorListener;

import net.sf.saxon.Configuration;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.trans.XPathException;

import oracle.communications.ordermanagement.context.SolutionContext;
import oracle.communications.ordermanagement.listener.ListenerRegistryFactory;
import oracle.communications.ordermanagement.listener.RefreshListener;
import oracle.communications.ordermanagement.listener.RefreshListenerRegistry;
import oracle.communications.ordermanagement.util.xml.SaxonActivator;

import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;

/**
 * Helper to centralize access to the XQueryExpression and compile XQuery files if needed. 
 */
public class XQueryConfigurationExpressionHolder {

    /**
     * Declared before XQUERY_CONCURRENCY_LEVEL, so the static initializer that reads the property
     * can already log through it.
     */
    private static final Log LOG = LogFactory.getLog(XQueryConfigurationExpressionHolder.class);
    
    /**
     * The one configuration used for every compile by every holder; getConfiguration returns it
     * whichever holder is asked.
     */
    private final static EnterpriseConfiguration configuration;
    private static final String COHERENCE_XQUERY_EXPRESSIONS = 
        "osm-local-object-pool-expiry-" + XQueryConfigurationExpressionHolder.class + "-" + "XqueryExpressions";
    /**
     * Shared by all holders. Values are lazy XQueryExpressionSource wrappers rather than compiled
     * code, so an entry compiles on its first getXQueryExpression call.
     */
    private final static Map<MultiKey, XQueryExpressionSource> xqueryUriExpressionsCache = CacheFactory.getCache(COHERENCE_XQUERY_EXPRESSIONS);
    /**
     * Per instance and keyed by URI alone, so these preloaded modules serve every solution context
     * and are consulted before the Coherence cache.
     */
    private final Map<String, ZipFileObjectXQueryExpression> preLoadZipFiles = new ConcurrentHashMap<String, ZipFileObjectXQueryExpression>();
    private final static String Xquery1 =
        "cp:oracle/communications/ordermanagement/execution/FulfillmentStateModule.xquery";
    private final static String Xquery2 =
        "cp:oracle/communications/ordermanagement/execution/orderComponentOrderItem.xquery";
    private final static String Xquery3 =
        "cp:oracle/communications/ordermanagement/execution/orphanOrderItemFulfillmentState.xquery";
    /** The inactivity period before the file is checked for changes. */
    public static final long IS_DIRTY_CHECK_INTERVAL_MS = 1500L;
    // Number of expression holders; callers are spread across them by thread hash.
    private static final String XQUERY_CONCURRENCY_LEVEL_PARAM =
        XQueryConfigurationExpressionHolder.class.getName() + ".ConcurrencyLevel";
    private static final int XQUERY_CONCURRENCY_LEVEL_DEFAULT = 1;
    /**
     * Read once at class load. The value is not range-checked and must be positive, because it
     * sizes the holder array and is the divisor in expressionIndex.
     */
    private static int XQUERY_CONCURRENCY_LEVEL = getXQueryConcurrencyLevelParam();
    
    /**
     * Replaced wholesale on refresh; a holder kept by a caller across a refresh keeps its old
     * preloaded expressions.
     */
    private static XQueryConfigurationExpressionHolder[] expressionHolders;
    
    static {
        synchronized (XQueryConfigurationExpressionHolder.class) {
            // activate Saxon
            configuration = new EnterpriseConfiguration();
            SaxonActivator.activate(configuration);
            // Stores, as client data under the NodeWrapperExt class, a key string made of the name
            // pool's identity hash followed by that class name.
            configuration.getNamePool().setClientData(NodeWrapperExt.class,
                new StringBuilder().append(System.identityHashCode(configuration.getNamePool()))
                .append(NodeWrapperExt.class.getName()).toString());

            
            final RefreshListenerRegistry refreshListenerRegistry = ListenerRegistryFactory.getRefreshListenerRegistry();
            // Without a registry, nothing clears the cache or rebuilds the holders after class
            // load.
            if (refreshListenerRegistry != null) {
                refreshListenerRegistry.addListener(new RefreshListener(){
                    @Override
                    public void refresh() {
                        // clear the compiled expressions on refresh
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Clearing compiled xquery expressions");
                        }
                        // Drops the cached sources of every solution context, so the next requests
                        // re-resolve their files; the rebuild then re-reads the three preloaded
                        // modules into new holders.
                        xqueryUriExpressionsCache.clear();
                        expressionHolders = initializeExpressionHolders();
                    }
                });
            }
            
            
        }
       
        expressionHolders = initializeExpressionHolders();
    }

    
    private static XQueryConfigurationExpressionHolder[] initializeExpressionHolders()
    {
        XQueryConfigurationExpressionHolder[] result = new XQueryConfigurationExpressionHolder[XQUERY_CONCURRENCY_LEVEL];
        for (int counter = 0; counter < result.length; counter++)
        {
            result[counter] = new XQueryConfigurationExpressionHolder();
        }
        return result;
    }

    /**
     * Resolves the URI through the system catalog resolver's VFS manager and reads its content
     * immediately. Any failure is logged and swallowed, leaving no preloaded entry, so requests
     * for that URI fall through to the cached, file-checking path.
     */
    private void preLoadFiles(String preloadUri) {
      try {
        FileObject file = CatalogModuleUriResolver.getSystemCatalogUriResolver().getFileSystemManager()
            .resolveFile(preloadUri);
        this.preLoadZipFiles.put(preloadUri, new ZipFileObjectXQueryExpression(file));
        if (LOG.isDebugEnabled()) {
            LOG.debug("preLoadFiles: FileObject: [" + file.getName().getURI() + "] file Hash:["+ file.hashCode()+ "]");
        }
      } catch (Exception ex) {
        LOG.error("Failed to preload files from: "+ preloadUri, ex);
      }
    }

    public XQueryConfigurationExpressionHolder() {
        //initialize the configuration.
        XQueryHelper.setConfigurationProperties(configuration);
        this.preLoadFiles(Xquery1);
        this.preLoadFiles(Xquery2);
        this.preLoadFiles(Xquery3);
    }
    
    public Configuration getConfiguration() {
        return configuration;
    }
    
    /**
     * The namespace map and error listener matter only when a compile actually happens; an already
     * compiled expression is returned unchanged, whatever map is passed now.
     */
    public XQueryExpression getXQueryExpressionByUri(String xqueryUri,
                                                     Map<String, Object> namespaceMap,
                                                     ErrorListener errorListener)
        throws XPathException, IOException {

      // The context id is part of the key, so the same URI under two solution contexts gives two
      // cache entries and two compiles.
      Long solutionCtxId = SolutionContext.getSolutionContext();
      MultiKey key = new MultiKey(solutionCtxId,xqueryUri );
      
      ZipFileObjectXQueryExpression zipexpression = this.preLoadZipFiles.get(xqueryUri);

      if (zipexpression != null) {
        return zipexpression.getXQueryExpression(namespaceMap, configuration, errorListener);
      }

      XQueryExpressionSource result = xqueryUriExpressionsCache.get(key);

        if (result == null) {
            // Only the FileObject is created here, so resolution errors surface now, while read
            // and XQuery errors surface in getXQueryExpression below.
            final FileObject file =
                CatalogModuleUriResolver.getSystemCatalogUriResolver().getFileSystemManager().resolveFile(xqueryUri);
            result = new FileObjectXQueryExpression(file);
            xqueryUriExpressionsCache.put(key, result);
           
        }
        
        return result.getXQueryExpression(namespaceMap, configuration, errorListener);

    }
  
    /**
     * Caches by the full source text: identical text under the same solution context reuses one
     * compiled expression, while a different context compiles it again.
     */
    public XQueryExpression getXQueryExpressionFromSource(String xquerySource,
                                                          Map<String, Object> namespaceMap,
                                                          ErrorListener errorListener)
        throws XPathException, IOException {

      Long solutionCtxId = SolutionContext.getSolutionContext();
      MultiKey key = new MultiKey(solutionCtxId, xquerySource);
      XQueryExpressionSource result = xqueryUriExpressionsCache.get(key);

      if (result == null) {
          if (LOG.isDebugEnabled()) {
              // Also logged on the very first request for a given source, not only after an
              // eviction.
              LOG.debug("Evicted from cache, loading again.");
          }

          result = new StringXQueryExpression(xquerySource);
          xqueryUriExpressionsCache.put(key, result);

      }

      return result.getXQueryExpression(namespaceMap, configuration, errorListener);
    }

    /** Gets the xquery concurrency level parameter.
     * @return 1 by default, any other value allows multi-threaded, multiple access to the used XQuery engine.
     */
    private static int getXQueryConcurrencyLevelParam() {
        int result = XQUERY_CONCURRENCY_LEVEL_DEFAULT;
        try {
            // A missing property falls back to the default string, giving 1; a non-numeric value
            // throws NumberFormatException, which is caught below.
            result = Integer.parseInt(System.getProperty(XQUERY_CONCURRENCY_LEVEL_PARAM, "" + result));
            LOG.info(XQUERY_CONCURRENCY_LEVEL_PARAM + " is set to [" + result + "]");
        } catch (Exception x) {
            result = XQUERY_CONCURRENCY_LEVEL_DEFAULT;
            LOG.warn(
                "Unable to get " + XQUERY_CONCURRENCY_LEVEL_PARAM + " parameter - defaulting to [" + result + "]", x);
        }
        return result;
    }

    /**
     * Gets the index in the expression holder array of the XQuery instance that can be used.
     * @param hash the hash value of the code that needs an instance.
     * @param length the length of the array.
     * @return an index, which is the remainder of the absolute hash value by the length of the array.
     */
    private static int expressionIndex(final int hash, final int length) {
        // Example: hash 10 with length 4 gives index 2; with length 1, every hash gives 0.
        return Math.abs(hash) % length;
    }
    
    public static XQueryConfigurationExpressionHolder getExpressionHolder() {
        // A thread's hash stays the same, so while the array is not rebuilt, the same thread
        // always reaches the same holder.
        return expressionHolders[expressionIndex(Thread.currentThread().hashCode(), expressionHolders.length)];
    }
    
    private interface XQueryExpressionSource {
        XQueryExpression getXQueryExpression(Map<String, Object> namespaceMap,
                Configuration configuration,
                ErrorListener errorListener) throws XPathException, FileSystemException, IOException;
    }
    
    /**
     * Helper to hold an XQueryExpression compiled once from an XQuery source string. 
     */
    private static class StringXQueryExpression implements XQueryExpressionSource {
        
        private XQueryExpression expression;
        private final String xquerySource;
        
        public StringXQueryExpression(final String xquerySource) {
            super();
            this.xquerySource = xquerySource;
        }
        
        public XQueryExpression getXQueryExpression(final Map<String, Object> namespaceMap,
                                                    final Configuration configuration,
                                                    final ErrorListener errorListener) throws XPathException, FileSystemException, IOException {
            
            // Compiles on the first call only, using that call's namespace map and a null first
            // argument; later calls return the same object.
            if (expression == null) {

                expression = XQueryHelper.compileQuery(null, xquerySource, namespaceMap, configuration, errorListener);

            }
            
            return expression;
        }
    }

    /**
     * Helper to hold an XQueryExpression that reloads it if the underlying source changes. 
     */
    private static class FileObjectXQueryExpression implements XQueryExpressionSource {
        
        private XQueryExpression expression;
        /**
         * lastIsDirtyCheck throttles file checks, and lastCompiledTime holds the modified time
         * recorded on the first compile.
         */
        private long lastIsDirtyCheck;
        private long lastCompiledTime;
        private final FileObject xqueryFile;
        
        public FileObjectXQueryExpression(final FileObject xqueryFile) {
            super();
            this.xqueryFile = xqueryFile;
        }
        
        public XQueryExpression getXQueryExpression(final Map<String, Object> namespaceMap,
                                                    final Configuration configuration,
                                                    final ErrorListener errorListener) throws XPathException, FileSystemException, IOException {
            // If compileQuery throws, the previous expression is left in place, or stays null on a
            // first call, so the next dirty check retries.
            if (isDirty()) {
                   
                final InputStream inputStream = xqueryFile.getContent().getInputStream();

                try {
                    expression =
                            XQueryHelper.compileQuery(xqueryFile.getName().getURI(), IOUtils.toString(inputStream),
                                    namespaceMap, configuration, errorListener);
                } finally {
                    IOUtils.closeQuietly(inputStream);
                }
                
            }
            return expression;
        }
        
        private boolean isDirty() throws FileSystemException {
            
            // Taken before the file is touched, so time spent on the check counts toward the next
            // interval.
            final long timeBeforeIsDirtyCheck = System.currentTimeMillis();
            boolean result = false;
            
            // The first call is always dirty; the modified time is read here without refreshing
            // the FileObject.
            if (expression == null) {

                result = true;
                this.lastIsDirtyCheck = timeBeforeIsDirtyCheck;
                this.lastCompiledTime = this.xqueryFile.getContent().getLastModifiedTime();

            } else if (this.lastIsDirtyCheck + IS_DIRTY_CHECK_INTERVAL_MS < System.currentTimeMillis()) {

                // Reached only once more than IS_DIRTY_CHECK_INTERVAL_MS has passed since the last
                // check. For example, with the last check at 10000 ms, a call at 11000 returns
                // false without touching the file, while a call at 11600 refreshes and compares.
                long lastModified = getLastModifiedTime();
              
                this.lastIsDirtyCheck = timeBeforeIsDirtyCheck;
                result = this.lastCompiledTime != lastModified;

            }
            return result;
        }
        
        /** Gets the last modified time. In order for this to work properly we need to refresh the FileObject first.
         */
        private long getLastModifiedTime() throws FileSystemException {
            
            xqueryFile.refresh();
            return xqueryFile.getContent().getLastModifiedTime();
        }

    }

    /**
     * Helper to hold an XQueryExpression compiled once from file content read at construction. 
     */
    private static class ZipFileObjectXQueryExpression implements XQueryExpressionSource {
        
        private XQueryExpression expression;
        private final FileObject xqueryFile;
        private final String content;
        
        /**
         * Reads the whole content eagerly, so read failures surface in preLoadFiles; later
         * compiles never touch the file again.
         */
        public ZipFileObjectXQueryExpression(final FileObject xqueryFile) throws FileSystemException, IOException {
            super();
            this.xqueryFile = xqueryFile;
            final InputStream inputStream = xqueryFile.getContent().getInputStream();
            try {
                this.content = IOUtils.toString(inputStream);
            } finally {
                IOUtils.closeQuietly(inputStream);
            }
        }
        
        public XQueryExpression getXQueryExpression(final Map<String, Object> namespaceMap,
                final Configuration configuration,
                final ErrorListener errorListener) throws XPathException, FileSystemException, IOException {
            // Compiles once from the stored text with the first caller's namespace map; unlike
            // FileObjectXQueryExpression, the file is never checked for changes.
            if (expression == null) {
                expression = 
                        XQueryHelper.compileQuery(xqueryFile.getName().getURI(), content,
                                namespaceMap, configuration, errorListener);
            }
            return expression;
        }

    }
    
}
