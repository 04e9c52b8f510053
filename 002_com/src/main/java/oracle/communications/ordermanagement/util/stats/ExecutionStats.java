package oracle.communications.ordermanagement.util.stats;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.management.InstanceAlreadyExistsException;
import javax.management.JMX;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <p>
 * This class contains static methods that can be used for collecting execution time statistics.
 * Use {@link #getManager()} to access a {@link ExecutionStatsManager}.
 * </p>
 *
 */
public abstract class ExecutionStats {
    /**
     * XML namespace URI for XML tags.
     */
    public static final String XML_NAMESPACE_URI =
        "http://xmlns.oracle.com/communications/ordermanagement/ExecutionStats";

    /**
     * Null until initialize() runs; isInitialized() tests exactly this field, so it must never be
     * reset to null afterwards.
     */
    private static String applicationId = null;

    /**
     * Stays null when no server is passed, the parent supplies none and the platform server cannot
     * be obtained; getManager() then skips JMX registration.
     */
    private static MBeanServer mBeanServer = null;
    private static ExecutionStatsManager manager = null;

    /**
     * Always a canonical path or null, because createStatsFile() compares it with canonical paths
     * of candidate files.
     */
    private static String canonicalRootStatsDir = null;

    public static final Log LOG = LogFactory.getLog(ExecutionStats.class);

    /**
     * Prefix for namespace for XML tags.
     */
    public static final String XML_NAMESPACE_PREFIX = "stats";

    /**
     * Default application-ID.
     */
    public static final String DEFAULT_APPLICATION_ID = "Default";

    /**
     * Return the {@link ExecutionStatsManager}.
     *
     * <p>
     * If {@link #initialize(String, MBeanServer)} has not been called yet, then this method will call it
     * with <code>null</code> parameters, which obtains the values from {@link ExecutionStats} in the parent
     * class-loader (if any).
     * </p>
     *
     * <p>
     * If an {@link MBeanServer} is available, the {@link ExecutionStatsManager} is registered as an MXBean,
     * or a proxy to an already registered MXBean is returned.
     * If {@link #getApplicationId()} is <code>null</code> (i.e. {@link #initialize(String, MBeanServer)}
     * has not been called), then the value <code>{@value #DEFAULT_APPLICATION_ID}</code> will be used.
     * </p>
     *
     * @return The manager.
     */
    public static synchronized ExecutionStatsManager getManager() {
        // Created once and cached; later calls return the same instance, even when it fell back to
        // an unregistered manager.
        if (manager == null) {
            // Ensure global initialization
            if (!ExecutionStats.isInitialized()) {
                ExecutionStats.initialize(null, null);
            }
            // initialize(null, null) always ends by assigning either the parent's value or
            // DEFAULT_APPLICATION_ID.
            assert applicationId != null; // initialize(null, null) is expected to set it

            if (mBeanServer != null) {
                try {
                    // Ensure that the manager of the parent class-loader (if any) exists first
                    try {
                        // The parent loader's copy of this class registers first, so that when
                        // both share an applicationId, this copy finds the name taken and returns
                        // a proxy to the parent's manager.
                        ClassLoader classLoader = ExecutionStats.class.getClassLoader();
                        ClassLoader parentClassLoader = classLoader.getParent();
                        if (parentClassLoader != null) {
                            Class<?> parentClass = parentClassLoader.loadClass(ExecutionStats.class.getName());
                            Method parentMethod = parentClass.getDeclaredMethod("getManager");
                            parentMethod.invoke(null);
                        }
                    }
                    catch (ClassNotFoundException e) {
                        // Ignore
                    }
                    catch (NoSuchMethodException e) {
                        // The method is declared here, and the parent copy has the same name, so a
                        // lookup failure means mismatched versions of the class.
                        assert false;
                    }
                    catch (InvocationTargetException e) {
                        // Ignore
                        logWarning(e.getCause());
                    }
                    catch (IllegalAccessException e) {
                        // Ignore
                        logWarning(e);
                    }
                    catch (RuntimeException e) {
                        // Ignore
                        logWarning(e);
                    }

                    // Create MXBean object name
                    final StringBuilder sb = new StringBuilder();
                    // For applicationId "Default" the name is
                    // oracle.communications.ordermanagement:type=ExecutionStatsManagerMXBean,applicationId=Default.
                    sb.append(ExecutionStats.JMX_DOMAIN_NAME);
                    sb.append(":type=").append(ExecutionStatsManagerMXBean.class.getSimpleName());
                    sb.append(",applicationId=").append(applicationId);

                    final ObjectName objectName = new ObjectName(sb.toString());
                    // Register MXBean
                    try {
                        // Another class loader may have registered a manager under the same name;
                        // sharing it through a proxy keeps one set of statistics per
                        // applicationId.
                        if (mBeanServer.isRegistered(objectName)) {
                            final ExecutionStatsManagerMXBean registeredMXBean =
                                JMX.newMXBeanProxy(
                                    mBeanServer,
                                    objectName,
                                    ExecutionStatsManagerMXBean.class);
                            manager = new ExecutionStatsManagerProxy(objectName, registeredMXBean);
                        }
                        else {
                            manager = new ExecutionStatsManagerImpl(objectName);

                            // The field is assigned before registration, so a failed registration
                            // must clear it in the handlers below to avoid keeping an object that
                            // was never registered.
                            mBeanServer.registerMBean(manager, objectName);
                        }
                    }
                    catch (InstanceAlreadyExistsException e) {
                        // Should not happen, but ignore
                        final ExecutionStatsManagerMXBean registeredMXBean =
                            JMX.newMXBeanProxy(mBeanServer, objectName, ExecutionStatsManagerMXBean.class);
                        // Covers another thread or loader registering between isRegistered() and
                        // registerMBean().
                        manager = new ExecutionStatsManagerProxy(objectName, registeredMXBean);
                    }
                }
                catch (MalformedObjectNameException e) {
                    // Should not happen
                    assert false;
                    logWarning(e);
                    // Cleared so the fallback below replaces it with an unregistered manager.
                    manager = null;
                }
                catch (NotCompliantMBeanException e) {
                    // Should not happen
                    assert false;
                    logWarning(e);
                    manager = null;
                }
                catch (MBeanRegistrationException e) {
                    // Ignore
                    logWarning(e);
                    manager = null;
                }
                catch (RuntimeException e) {
                    // Ignore
                    logWarning(e);
                    manager = null;
                }
            }
            // Any JMX failure, or having no MBean server at all, still yields a working local
            // manager with no ObjectName.
            if (manager == null) {
                manager = new ExecutionStatsManagerImpl(null);
            }
        }
        return manager;
    }

    /**
     * Check, if {@link #initialize(String, MBeanServer)} has been called.
     *
     * @return <code>true</code>, if {@link #initialize(String, MBeanServer)} has been called,
     *         <code>false</code> otherwise.
     */
    public static boolean isInitialized() {
        return applicationId != null;
    }

    /**
     * Initialize the instance. The application should call this method right after the application is started
     * and before {@link #getManager()} is called.
     *
     * <p>
     * If this method is not called explicitly by the application, then the first call to {@link #getManager()}
     * will automatically call this method with <code>null</code> parameter values.
     * </p>
     *
     * @param appId The application-ID. The application-ID is used as the value of the <code>applicationId</code>
     *        key-property in the MBean ObjectName value of the {@link ExecutionStatsManagerMXBean}
     *        instance. It must be a legal value for an {@link ObjectName} key-property.
     *        If the parameter is <code>null</code> or empty, then the application-ID of the parent
     *        class-loader's {@link ExecutionStats} is used, or <code>{@value #DEFAULT_APPLICATION_ID}</code>.
     * @param mbeanServer The optional {@link MBeanServer}. If the parameter is <code>null</code>, then
     *        the {@link MBeanServer} of the parent class-loader's {@link ExecutionStats} is used, or
     *        the platform {@link MBeanServer}.
     *
     * @throws IllegalStateException if method is called when {@link #isInitialized()} returns <code>true</code>.
     * @throws IllegalArgumentException if <code>appId</code> is not a legal {@link ObjectName}
     *         key-property value.
     */
    public static synchronized void initialize(String appId, MBeanServer mbeanServer) {
        // Only one initialization is allowed; the parent-loader branch below relies on this
        // exception to detect an already initialized parent.
        if (ExecutionStats.isInitialized()) {
            throw new IllegalStateException();
        }

        if (appId != null) {
            // A blank or whitespace-only id is treated like null, so it is taken from the parent
            // or defaults to "Default".
            appId = appId.trim();
            if (appId.isEmpty()) {
                appId = null;
            }
            else {
                try {
                    // Validated early so that getManager() cannot fail later when building the
                    // ObjectName.
                    checkJMXObjectNameKeyPropertyValue(appId);
                }
                catch (MalformedObjectNameException e) {
                    throw new IllegalArgumentException(e.getMessage());
                }
            }
        }

        // Take missing values from the parent class-loader's ExecutionStats
        if (appId == null || mbeanServer == null) {
            ClassLoader classLoader = ExecutionStats.class.getClassLoader();
            ClassLoader parentClassLoader = classLoader.getParent();
            if (parentClassLoader != null) {
                try {
                    Class<?> parentClass = parentClassLoader.loadClass(ExecutionStats.class.getName());
                    Class<?>[] parentParameterTypes = new Class<?>[] { String.class, MBeanServer.class };
                    Method initializeMethod = parentClass.getDeclaredMethod("initialize", parentParameterTypes);
                    Method getApplicationIdMethod = parentClass.getDeclaredMethod("getApplicationId");
                    Method getMBeanServerMethod = parentClass.getDeclaredMethod("getMBeanServer");
                    try {
                        initializeMethod.invoke(null, appId, mbeanServer);
                    }
                    catch (InvocationTargetException e) {
                        // An IllegalStateException from the parent only means it was initialized
                        // earlier; its stored values are read just the same.
                        if (!(e.getCause() instanceof IllegalStateException)) {
                            throw e;
                        }
                        // Parent is already initialized
                    }
                    // Use the application-ID and/or MBean-Server from the parent.
                    if (appId == null && mbeanServer == null) {
                        // Only the missing values are copied; an explicitly given appId or server
                        // is kept even if it differs from the parent's.
                        appId = (String)getApplicationIdMethod.invoke(null);
                        mbeanServer = (MBeanServer)getMBeanServerMethod.invoke(null);
                    }
                    else if (appId == null) {
                        appId = (String)getApplicationIdMethod.invoke(null);
                    }
                    else { // mbeanServer == null
                        mbeanServer = (MBeanServer)getMBeanServerMethod.invoke(null);
                    }
                }
                catch (NoSuchMethodException e) {
                    // Should not happen
                    assert false;
                }
                catch (ClassNotFoundException e) {
                    // Ignored
                }
                catch (IllegalAccessException e) {
                    // Ignored
                    logWarning(e);
                }
                catch (InvocationTargetException e) {
                    // Ignored
                    logWarning(e.getCause());
                }
                catch (RuntimeException e) {
                    // Ignored
                    logWarning(e);
                }
            }
        }

        // Fill in defaults
        if (appId != null) {
            // Set only after the parent lookup, so isInitialized() stays false until every step
            // above has finished.
            applicationId = appId;
        }
        else {
            applicationId = DEFAULT_APPLICATION_ID;
        }

        if (mbeanServer != null) {
            ExecutionStats.mBeanServer = mbeanServer;
        }
        else {
            try {
                // Failure leaves mBeanServer null, which turns off JMX registration in
                // getManager().
                ExecutionStats.mBeanServer = ManagementFactory.getPlatformMBeanServer();
            }
            catch (final RuntimeException e) {
                // We silently ignore these. No MBean server is used in this case.
            }
        }
        assert applicationId != null;
    }

    /**
     * Does nothing if getManager() was never called; every failure is swallowed so shutdown can go
     * on.
     */
    public static synchronized void notifyApplicationShutdown() {
        try {
            if (manager != null) {
                manager.notifyApplicationShutdown();
            }
        }
        catch (final Throwable e) {
            // We silently ignore these. We are just shutting down.
        }
    }

    /**
     * Return the application-ID. This is not neccessarily the same value that has been passed by
     * {@link #initialize(String, MBeanServer)} if a parent-manager exists.
     *
     * @return The application-ID or <code>null</code>, if {@link #initialize(String, MBeanServer)}
     * has not been called.
     */
    public static String getApplicationId() {
        return applicationId;
    }

    /**
     * Get the {@link MBeanServer}.
     *
     * @return The {@link MBeanServer}.
     */
    public static MBeanServer getMBeanServer() {
        return mBeanServer;
    }

    /**
     * Set the absolute path of the top-most statistics directory.
     * If the directory does not exist, it will be created.
     * By default, no root directory is defined.
     *
     * @param dir The new root directory or <code>null</code> to remove the current root directory.
     *
     * @throws IOException if an I/O error occurs.
     */
    public static synchronized void setRootStatsDirectory(String dir) throws IOException {
        if (dir != null) {
            File d = new File(dir);

            if (!d.exists()) {
                // The result of mkdirs() is not checked; getCanonicalPath() below still runs if
                // creation failed.
                d.mkdirs();
            }
            else if (!d.isDirectory()) {
                throw new IllegalArgumentException("Not a directory: " + dir);
            }
            // Get canonical version of the path.
            // NOTE: we do not use absolute path here since this path will later
            // be compared with canonical paths.
            canonicalRootStatsDir = d.getCanonicalPath();
        }
        else {
            canonicalRootStatsDir = null;
        }
    }

    /**
     * Get the absolute path of the top-most statistics directory.
     * This corresponds to the value that was set by {@link #setRootStatsDirectory(String)}.
     *
     * @return The current root directory or <code>null</code> if none has been defined so far.
     */
    public static String getRootStatsDirectory() {
        return canonicalRootStatsDir;
    }

    /**
     * {@link ExecutionStatsCollector} for a single group.
     *
     * @param group The group. Must not be <code>null</code>.
     *
     * @return The {@link ExecutionStatsCollector}. If the corresponding {@link ExecutionStatsCollector} is
     *         disabled, then this can be a no-op.
     */
    public static ExecutionStatsCollector getCollector(String group) {
        // The second argument is passed as true; its meaning is defined by the manager.
        return getManager().getCollector(group, true);
    }

    /**
     * Get or create a {@link ExecutionStatsCollector} using a sequence of subgroup names.
     *
     * @param subgroups Zero or more subgroup names.
     *
     * @return The collector. If collecting statistics for the corresponding {@link ExecutionStatsCollector} is
     *         disabled, then this can be a no-op.
     */
    public static ExecutionStatsCollector getCollector(Object... subgroups) {
        return getManager().getCollector(subgroups);
    }

    /**
     * Start a timer for a single group and operation.
     *
     * <p>
     * The timer must be stopped later by invoking {@link ExecutionStatsTimer#stop()}.
     *
     * @param group The group. Must not be <code>null</code>.
     * @param operation The operation. Must not be <code>null</code>.
     *
     * @return The started timer. If the corresponding {@link ExecutionStatsCollector} is disabled or not running,
     *         then the returned timer object may be a no-op.
     */
    public static ExecutionStatsTimer startTimer(String group, String operation) {
        return getCollector(group).startTimer(operation);
    }

    /**
     * Add an elapsed time in milliseconds.
     *
     * <p>
     * This method should not be used in production. Use {@link #startTimer(String, String)} instead.
     * The method may be useful in unit-tests.
     *
     * @param group The group. Must not be <code>null</code>.
     * @param operation The operation. Must not be <code>null</code>.
     * @param start The time in milliseconds before the operation.
     * @param end The time in milliseconds after the operation.
     *
     * @return <code>1</code> if the value has been recorded, <code>0</code> otherwise.
     */
    public static int addMillis(String group, String operation, long start, long end) {
        // Example: start 1000 and end 1250 record 250 ms; a collector that is not running returns
        // 0.
        return getCollector(group).addMillis(operation, end - start) ? 1 : 0;
    }

    /**
     * Create an XML element with a description of an {@link ExecutionStatsRecord} value.
     *
     * @param stats The {@link ExecutionStatsRecord} object.
     * @param doc The document that should be used for creating new elements.
     *
     * @return The created element.
     */
    public static Element toXML(ExecutionStatsRecord stats, Document doc) {
        // Locks the record so that all six values come from one consistent state.
        synchronized (stats) {
            Element top =
                doc.createElementNS(ExecutionStats.XML_NAMESPACE_URI, "operationStats");
            top.setPrefix(ExecutionStats.XML_NAMESPACE_PREFIX);

            Element e =
                doc.createElementNS(ExecutionStats.XML_NAMESPACE_URI, "operation");
            e.setPrefix(ExecutionStats.XML_NAMESPACE_PREFIX);
            // CDATA keeps markup characters in operation names from being parsed.
            e.appendChild(doc.createCDATASection(stats.getOperation()));
            top.appendChild(e);

            e = doc.createElementNS(ExecutionStats.XML_NAMESPACE_URI, "executions");
            e.setPrefix(ExecutionStats.XML_NAMESPACE_PREFIX);
            e.setTextContent(String.valueOf(stats.getExecutions()));
            top.appendChild(e);

            e = doc.createElementNS(ExecutionStats.XML_NAMESPACE_URI, "minMillis");
            e.setPrefix(ExecutionStats.XML_NAMESPACE_PREFIX);
            e.setTextContent(String.valueOf(stats.getMinMillis()));
            top.appendChild(e);

            e = doc.createElementNS(ExecutionStats.XML_NAMESPACE_URI, "maxMillis");
            e.setPrefix(ExecutionStats.XML_NAMESPACE_PREFIX);
            e.setTextContent(String.valueOf(stats.getMaxMillis()));
            top.appendChild(e);

            e = doc.createElementNS(ExecutionStats.XML_NAMESPACE_URI, "averageMillis");
            e.setPrefix(ExecutionStats.XML_NAMESPACE_PREFIX);
            e.setTextContent(String.valueOf(stats.getAverageMillis()));
            top.appendChild(e);

            e = doc.createElementNS(ExecutionStats.XML_NAMESPACE_URI, "totalMillis");
            e.setPrefix(ExecutionStats.XML_NAMESPACE_PREFIX);
            e.setTextContent(String.valueOf(stats.getTotalMillis()));
            top.appendChild(e);

            return top;
        }
    }

    public static void logError(Throwable t) {
        LOG.error("Exception caught", t);
    }

    public static void logWarning(Throwable t) {
        LOG.warn("Exception caught (ignored)", t);
    }

    /**
     * Create an empty file for XML contents of the statistics data.
     *
     * <p>
     * If this {@link ExecutionStats} object has been initialized with a root-directory
     * for statistics (see {@link #setRootStatsDirectory(String)}), then the file must lie under the
     * root directory; a relative filename is resolved against the root directory.
     * Otherwise, if the filename is <code>null</code> or empty, a filename will be created in the current
     * working directory that corresponds to the value returned by {@link #getApplicationId()}.
     * If the resulting path is an existing directory, that default filename is placed in it.
     * </p>
     *
     * @param filename The filename or <code>null</code>. If the parameter is <code>null</code> or empty, then
     *                 a filename will be chosen (see above).
     *
     * @return The {@link File} object quoting the new file.
     *
     * As a side effect, this method will initialize the application-ID, if this has not already been done.
     *
     * @throws IOException if an I/O error occurs.
     */
    public static synchronized File createStatsFile(String filename)
        throws IOException {
        File statsFile = null;

        String defaultFilename = null;

        // Ensure global initialization
        if (!ExecutionStats.isInitialized()) {
            ExecutionStats.initialize(null, null);
        }

        // Null and blank names are handled the same way, as "".
        filename = filename != null ? filename.trim() : "";
        // Replace the platform's file separator characters
        defaultFilename = ExecutionStats.getApplicationId().replace(File.separatorChar, '_');
        if (!defaultFilename.endsWith(".xml")) {
            defaultFilename += ".xml";
        }

        if (canonicalRootStatsDir != null) {
            if (!filename.isEmpty()) {
                statsFile = new File(filename);
                if (!statsFile.isAbsolute()) {
                    statsFile = new File(canonicalRootStatsDir, statsFile.getPath());
                }
                // Canonicalization resolves ".." and links, so a name such as "../x" cannot pass
                // the root check below.
                statsFile = statsFile.getCanonicalFile();

                boolean isIllegal = true;
                // Walks up through the ancestors; the file is allowed only if one of them is the
                // root itself, and the root is allowed too.
                for (File f = statsFile; f != null; f = f.getParentFile()) {
                    if (f.getCanonicalPath().equals(canonicalRootStatsDir)) {
                        isIllegal = false;
                        break;
                    }
                }
                if (isIllegal) {
                    throw new IOException(statsFile.getPath() + " is not under the root stats directory");
                }
            }
            else {
                // An empty name with a root directory set becomes the root directory, which the
                // existence check below turns into root/defaultFilename.
                statsFile = new File(canonicalRootStatsDir);
            }
        }
        else {
            if (!filename.isEmpty()) {
                statsFile = new File(filename);
            }
            else {
                // Choose default filename in current working directory
                statsFile = new File(defaultFilename);
            }
        }
        if (statsFile.exists()) {
            if (statsFile.isDirectory()) {
                // The default name placed inside a directory is not checked for existence; the
                // file is not created here if it is missing.
                statsFile = new File(statsFile, defaultFilename);
            }
            else if (!statsFile.isFile()) {
                throw new IOException(statsFile.getPath() + " is not a normal file");
            }
        }
        else {
            File parent = statsFile.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            filename = statsFile.getPath();
            // The suffix is added only to files that do not yet exist; an existing file without
            // ".xml" is returned unchanged.
            if (!filename.endsWith(".xml")) {
                filename += ".xml";
                statsFile = new File(filename);
            }
            // Returns false without error if the file already exists, for example when the ".xml"
            // name was already present.
            statsFile.createNewFile();
        }

        return statsFile;
    }

    /**
     * Domain for JMX {@link ObjectName} values.
     */
    public static final String JMX_DOMAIN_NAME = "oracle.communications.ordermanagement";

    /**
     * Check, if the given string can be used as a value for a JMX {@link ObjectName} key property.
     * Refer to the JavaDoc of {@link ObjectName} on details about illegal characters.
     *
     * @param value The value to be checked.
     *
     * @throws MalformedObjectNameException if the value is not a legal key property value.
     */
    static void checkJMXObjectNameKeyPropertyValue(String value)
        throws MalformedObjectNameException {
        // Building a throwaway ObjectName reuses the JMX quoting rules; a value with ',', '=', ':'
        // or '"' throws MalformedObjectNameException.
        new ObjectName(JMX_DOMAIN_NAME, "key", value);
    }
}
