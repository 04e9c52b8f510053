/*
 * Supplies compiled Saxon XQuery expressions from a small farm of holder instances that all share
 * one Saxon EnterpriseConfiguration. A caller gets a holder from getExpressionHolder, which picks
 * one by hashing the current thread, and then asks it for an expression by URI or by source text.
 * Each holder reads three classpath modules when it is constructed and compiles each one on first
 * use. Other URIs and source strings go through a static Coherence map keyed by solution context
 * and URI or text, and file-based entries there recompile when the file's modification time
 * changes. A refresh event clears that map and replaces the whole farm.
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

public class XQueryConfigurationExpressionHolder {
    private static final Log LOG = LogFactory.getLog(XQueryConfigurationExpressionHolder.class);
    /**
     * Every holder uses this one instance; the static block builds and activates it, and each
     * constructor applies XQueryHelper properties to it again.
     */
    private static final EnterpriseConfiguration configuration;
    /**
     * Built with the Class object's toString, so the name contains the fully qualified class name
     * preceded by "class ".
     */
    private static final String COHERENCE_XQUERY_EXPRESSIONS =
        "osm-local-object-pool-expiry-" + XQueryConfigurationExpressionHolder.class + "-XqueryExpressions";
    /**
     * Static, so every holder in the farm and every thread reads and fills the same map. Keys are
     * MultiKey(solution context id, URI or source text), so the same URI is compiled separately
     * for each solution context. A get that returns null counts as a miss, whether the entry was
     * never added or was dropped by the cache.
     */
    private static final Map<MultiKey, XQueryExpressionSource> xqueryUriExpressionsCache =
        CacheFactory.getCache(COHERENCE_XQUERY_EXPRESSIONS);
    /**
     * Each instance has its own map from the bare preload URI to the preread module. It has no
     * solution context in its key, so within one holder a hit is shared across all contexts.
     */
    private final Map<String, ZipFileObjectXQueryExpression> preLoadZipFiles =
        new ConcurrentHashMap<String, ZipFileObjectXQueryExpression>();

    /**
     * These three modules are preloaded by every constructor; the cp: URIs are resolved through
     * the catalog resolver's file system manager.
     */
    private static final String Xquery1 =
            "cp:oracle/communications/ordermanagement/execution/FulfillmentStateModule.xquery";
    private static final String Xquery2 =
            "cp:oracle/communications/ordermanagement/execution/orderComponentOrderItem.xquery";
    private static final String Xquery3 =
            "cp:oracle/communications/ordermanagement/execution/orphanOrderItemFulfillmentState.xquery";

    // 1.5 seconds
    public static final long IS_DIRTY_CHECK_INTERVAL_MS = 1500;

    // Concurrency and related constants.
    // The xquery processing uses a farm of expression holders that are used by parallel threads as opposed
    // to a single instance used by all
    // threads.
    // Determining the ideal size of the farm depends on the workloads and environment.
    // From 1 to n where n is the # of FulfillmentExecutor threads.
    // The current assumption and recommendation is to start with this value set to the # of FulfillmentExecutor
    // threads.
    // e.g., 4 executor threads means the XQUERY_CONCURRENCY_LEVEL should address the MAX # of threads likely to
    // utilize this mechanism to xquery expressions concurrently.
    // The property needs to be set near JVM and coherence startup!!!
    private static final String XQUERY_CONCURRENCY_LEVEL_PARAM =
        XQueryConfigurationExpressionHolder.class.getName() + ".ConcurrencyLevel";
    // Default concurrency level
    private static final int XQUERY_CONCURRENCY_LEVEL_DEFAULT = 1;
    /**
     * Read once during class initialization. A refresh rebuilds the farm with this same size, so
     * changing the system property later has no effect in a running JVM.
     */
    private static int XQUERY_CONCURRENCY_LEVEL = getXQueryConcurrencyLevelParam();
    
    static {
        // Runs after the concurrency level is read but before expressionHolders is initialized
        // further down, so configuration is already set when initializeExpressionHolders calls the
        // constructors.
        synchronized (XQueryConfigurationExpressionHolder.class) {
            configuration = new EnterpriseConfiguration();
            SaxonActivator.activate(configuration);
            // Stores, under the NodeWrapperExt class key, a string made of the name pool's
            // identity hash and the class name, so the value is specific to this configuration's
            // name pool.
            configuration.getNamePool().setClientData(
                    NodeWrapperExt.class,
                    System.identityHashCode(configuration.getNamePool()) + NodeWrapperExt.class.getName());

            // register on refresh event.
            RefreshListenerRegistry refreshListenerRegistry = ListenerRegistryFactory.getRefreshListenerRegistry();
            // With no registry, no listener is added, and a refresh never clears the shared map or
            // rebuilds the farm.
            if (refreshListenerRegistry != null) {
                refreshListenerRegistry.addListener(new RefreshListener() {

                    @Override
                    public void refresh() {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Clearing compiled xquery expressions");
                        }
                        // Clearing the shared map drops every URI and source entry for all
                        // solution contexts at once.
                        xqueryUriExpressionsCache.clear();
                        // The new holders read the three preloaded modules again and start with
                        // nothing compiled. Threads still holding an old holder keep using it;
                        // only later getExpressionHolder calls see the new array.
                        expressionHolders = initializeExpressionHolders();

                    }
                });
            }
        }
    }

    

    /**
     * Each holder's constructor reads its own copy of the three modules, so the number of file
     * reads and compiled copies grows with the concurrency level.
     */
    private static XQueryConfigurationExpressionHolder[] initializeExpressionHolders(){
        XQueryConfigurationExpressionHolder[] result =
            new XQueryConfigurationExpressionHolder[XQUERY_CONCURRENCY_LEVEL];
        for(int counter = 0;counter < result.length; counter++) {
            result[counter] = new XQueryConfigurationExpressionHolder();
        }

        return result;
    }

    /**
     * Any failure is logged and swallowed, leaving no entry for preloadUri.
     * getXQueryExpressionByUri then serves that URI through the shared cache path instead.
     */
    private void preLoadFiles(String preloadUri) {
        try {
            FileObject file =
                CatalogModuleUriResolver.getSystemCatalogUriResolver().getFileSystemManager().resolveFile(preloadUri);
            preLoadZipFiles.put(preloadUri, new ZipFileObjectXQueryExpression(file));
            if (LOG.isDebugEnabled()) {
                LOG.debug("preLoadFiles: FileObject: [" + file.getName().getURI() + "] file Hash:[" + file.hashCode() +
                          "]");
            }
        } catch (Exception ex) {
            LOG.error("Failed to preload files from: " + preloadUri, ex);
        }
    }

    /**
     * The properties are set on the shared static configuration, so they are applied once per
     * holder each time the farm is built.
     */
    public XQueryConfigurationExpressionHolder(){
        XQueryHelper.setConfigurationProperties(configuration);
        preLoadFiles(Xquery1);
        preLoadFiles(Xquery2);
        preLoadFiles(Xquery3);
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public XQueryExpression getXQueryExpressionByUri(String xqueryUri, Map<String, Object> namespaceMap,
                                                     ErrorListener errorListener) throws XPathException, IOException {

        // The key is built before the preload check but is used only on the cache path.
        Long solutionCtxId = SolutionContext.getSolutionContext();
        MultiKey key = new MultiKey(solutionCtxId, xqueryUri);

        // Preloaded modules take priority over the cache and are never checked for changes to
        // their source.
        ZipFileObjectXQueryExpression zipexpression = preLoadZipFiles.get(xqueryUri);
        if (zipexpression != null) {
            return zipexpression.getXQueryExpression(namespaceMap, configuration, errorListener);
        } else {
            XQueryExpressionSource result = xqueryUriExpressionsCache.get(key);
            // On a miss the URI is resolved and wrapped, but nothing is compiled yet. The first
            // getXQueryExpression call compiles it with that caller's namespace map and error
            // listener.
            if (result == null) {
                FileObject file =
                    CatalogModuleUriResolver.getSystemCatalogUriResolver().getFileSystemManager().resolveFile(xqueryUri);
                result = new FileObjectXQueryExpression(file);
                xqueryUriExpressionsCache.put(key, result);
            }
            return result.getXQueryExpression(namespaceMap, configuration, errorListener);
        }
    }

    /**
     * Caches by the full source text, so two strings that differ only in whitespace are compiled
     * and stored separately. The expression compiles on the first request and is reused until the
     * entry leaves the cache.
     */
    public XQueryExpression getXQueryExpressionFromSource(String xquerySource, Map<String, Object> namespaceMap,
                                                          ErrorListener errorListener) throws XPathException,
                                                                                              IOException {

        Long solutionCtxId = SolutionContext.getSolutionContext();

        MultiKey key = new MultiKey(solutionCtxId, xquerySource);

        XQueryExpressionSource result = xqueryUriExpressionsCache.get(key);
        if (result == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Evicted from cache, loading again.");
            }
            result = new StringXQueryExpression(xquerySource);
            xqueryUriExpressionsCache.put(key, result);
        }

        return result.getXQueryExpression(namespaceMap, configuration, errorListener);
    }


    /**
     * Compiles once, on the first call, with no base URI. Later calls return the same expression
     * and ignore their namespace map and error listener.
     */
    private static class StringXQueryExpression implements XQueryExpressionSource {

        private XQueryExpression expression;
        private final String xquerySource;

        public StringXQueryExpression(String xquerySource) {
            this.xquerySource = xquerySource;
        }

        @Override
        public XQueryExpression getXQueryExpression(Map<String, Object> namespaceMap, Configuration configuration,
                                                    ErrorListener errorListener) throws XPathException,
                                                                                        FileSystemException,
                                                                                        IOException {
            // If compilation throws, expression stays null and the next call tries again.
            if (expression == null) {
                expression = XQueryHelper.compileQuery(null, xquerySource, namespaceMap, configuration, errorListener);
            }
            return expression;
        }
    }

    /**
     * Wraps a resolved file and recompiles it when its modification time changes, checking the
     * file at most once per IS_DIRTY_CHECK_INTERVAL_MS.
     */
    private static class FileObjectXQueryExpression implements XQueryExpressionSource {

        private XQueryExpression expression;
        private long lastIsDirtyCheck;
        private long lastCompiledTime;
        private final FileObject xqueryFile;

        public FileObjectXQueryExpression(FileObject xqueryFile) {
            this.xqueryFile = xqueryFile;
        }

        @Override
        public XQueryExpression getXQueryExpression(Map<String, Object> namespaceMap, Configuration configuration,
                                                    ErrorListener errorListener) throws XPathException,
                                                                                        FileSystemException,
                                                                                        IOException {
            // The whole file is read into a string before compiling, and the file's URI is passed
            // as the base URI.
            if (isDirty()) {
                InputStream inputStream = xqueryFile.getContent().getInputStream();
                try {
                    expression =
                            XQueryHelper.compileQuery(xqueryFile.getName().getURI(), IOUtils.toString(inputStream),
                                                      namespaceMap, configuration, errorListener);
                } finally {
                    // This is not a stream write copy to a string then compile, gotta close
                    IOUtils.closeQuietly(inputStream);
                }
            }
            return expression;
        }

        /**
         * Returns true on first use. After that it touches the file only when more than 1500 ms
         * have passed since the last check. Example: last check at 10000 ms and a call at 11000
         * gives 11500, not below 11000, so false with no file access. A call at 12000 refreshes
         * the file, sets the check time to about 12000, and returns true only if the modification
         * time differs from the stored one.
         */
        private boolean isDirty() throws FileSystemException {
            // Captured before any file access, so the next interval is measured from the start of
            // this check.
            long timeBeforeIsDirtyCheck = System.currentTimeMillis();
            if (expression == null) {
                // be careful not to re-order the lastIsDirtyCheck assignment here after the time update.
                lastIsDirtyCheck = timeBeforeIsDirtyCheck;
                // The modification time is recorded when the first compilation happens, and later
                // checks compare against the most recently recorded time.
                lastCompiledTime = xqueryFile.getContent().getLastModifiedTime();
                return true;
            }
            boolean result = false;
            if ((lastIsDirtyCheck + XQueryConfigurationExpressionHolder.IS_DIRTY_CHECK_INTERVAL_MS) <
                System.currentTimeMillis()) {
                long lastModified = getLastModifiedTime();
                lastIsDirtyCheck = timeBeforeIsDirtyCheck;
                // Any difference counts as dirty, including a modification time earlier than the
                // stored one.
                result = lastCompiledTime != (lastModified);
                // Stored before the recompile runs. If compilation then throws, the previous
                // expression keeps being returned until the file's time changes again.
                lastCompiledTime = lastModified;
            }
            return result;
        }

        private long getLastModifiedTime() throws FileSystemException {
            // Refreshing discards cached file information, so the modification time is read again
            // rather than taken from the earlier lookup.
            xqueryFile.refresh();
            return xqueryFile.getContent().getLastModifiedTime();
        }
    }
    /**
     * Reads the content once in the constructor and compiles it lazily on first use. The text is
     * never read again, so a change to the source is only picked up when a refresh event rebuilds
     * the farm.
     */
    private static class ZipFileObjectXQueryExpression implements XQueryExpressionSource {

        private XQueryExpression expression;
        private final FileObject xqueryFile;
        private final String content;

        /**
         * Throws if the file cannot be opened or read; preLoadFiles catches this.
         */
        public ZipFileObjectXQueryExpression(FileObject xqueryFile) throws FileSystemException, IOException {
            this.xqueryFile = xqueryFile;
            InputStream inputStream = xqueryFile.getContent().getInputStream();
            try {
                content = IOUtils.toString(inputStream);
            } finally {
                // This is not a stream write copy to a string then compile, gotta close
                IOUtils.closeQuietly(inputStream);
            }
        }

        @Override
        public XQueryExpression getXQueryExpression(Map<String, Object> namespaceMap, Configuration configuration,
                                                    ErrorListener errorListener) throws XPathException,
                                                                                        FileSystemException,
                                                                                        IOException {
            if (expression == null) {
               expression = XQueryHelper.compileQuery(xqueryFile.getName().getURI(), content, namespaceMap, configuration, errorListener);
            }
            return expression;
        }
    }

    /**
     * Any parse failure, such as a non-numeric value, logs a warning and falls back to 1. parseInt
     * accepts 0 and negative numbers, so only values of 1 or more give initializeExpressionHolders
     * a usable array.
     */
    private static int getXQueryConcurrencyLevelParam() {
        int result = XQUERY_CONCURRENCY_LEVEL_DEFAULT;


        try {
            result = Integer.parseInt(System.getProperty(XQUERY_CONCURRENCY_LEVEL_PARAM, "" + result));

            LOG.info(XQUERY_CONCURRENCY_LEVEL_PARAM + " is set to [" + result + "]");
        } catch (Exception x) {
            result = XQUERY_CONCURRENCY_LEVEL_DEFAULT;
            LOG.warn("Unable to get " + XQUERY_CONCURRENCY_LEVEL_PARAM + " parameter - defaulting to [" + result +
                     "]", x);
        }

        return result;
    }


    /**
     * The common interface for the three entry kinds. Each implementation decides when to compile
     * and otherwise returns its stored compiled expression.
     */
    private interface XQueryExpressionSource {
        public XQueryExpression getXQueryExpression(Map<String, Object> namespaceMap, Configuration configuration,
                                                    ErrorListener errorListener) throws XPathException,
                                                                                        FileSystemException,
                                                                                        IOException;
    }

    /**
     * Maps a hash to an index into an array of the given length.
     */
    private static int expressionIndex(int hash, int length) {
        // Example: hash 17 with length 4 gives 1; hash -6 becomes 6, and 6 % 4 gives 2.
        return Math.abs(hash) % length;
    }

    // The datastructure that holds the XQuery expressions and related info
    private static XQueryConfigurationExpressionHolder[] expressionHolders=initializeExpressionHolders();


    /**
     * Thread does not override hashCode, so a given thread always lands on the same slot, while
     * different threads may share one. With the default level of 1, every thread gets the single
     * holder.
     */
    public static XQueryConfigurationExpressionHolder getExpressionHolder() {
        return expressionHolders[expressionIndex(Thread.currentThread().hashCode(),expressionHolders.length)];
    }


}
