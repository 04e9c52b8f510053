package oracle.communications.ordermanagement.util.jmx;

import com.brivanex.oms.OMSException;

import java.util.ArrayList;
import java.util.List;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.JMException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.timer.Timer;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper for accessing the WebLogic runtime {@link MBeanServer}: MBean attributes, registration, notification listeners,
 * timers and data source configuration.
 *
 * @see JMXConstants#JEE_MODULE_MBEANSERVER_JNDI_NAME
 */
public class JMXHelper {

    private static final Log LOG = LogFactory.getLog(JMXHelper.class);

    public enum WLRuntimeMBeanServerAccess {
        JEE_MODULE,
        OTHER
    }

    /** Base type of the handback objects passed to notification listeners. */
   public static abstract class HandbackObject {}


    private MBeanServer mbeanServer = null;

    private final ObjectName weblogicRuntime;

    /**
     * One cached instance per access kind. Lazy creation is unsynchronised, so concurrent first
     * calls may build two helpers, and the last one assigned wins.
     */
    private static JMXHelper jeeModuleJMXHelper = null;
    private static JMXHelper nonJEEModuleJMXHelper = null;

    private final String timerClass;


    /**
     * Get the singleton {@link JMXHelper} based on the access to the runtime WebLogic MBeanServer.
     *
     * @param mbeanServerAccess Indication if the {@link JMXHelper} will be used from JEE or non-JEE modules.
     * @return The existing or created {@link JMXHelper} instance for the respective caller type.
     * @throws OMSException If the {@link JMXHelper} could not be created.
     * @see #JMXHelper(WLRuntimeMBeanServerAccess)
     * @see JMXConstants#JEE_MODULE_MBEANSERVER_JNDI_NAME
     * @see JMXConstants#DEFAULT_MBEANSERVER_JNDI_NAME
     */
    public static JMXHelper getInstance(WLRuntimeMBeanServerAccess mbeanServerAccess) throws OMSException {
        try {
            // Any value other than JEE_MODULE, including null, selects the non-JEE helper.
            if (mbeanServerAccess == WLRuntimeMBeanServerAccess.JEE_MODULE) {
                if (jeeModuleJMXHelper == null) {
                    jeeModuleJMXHelper = new JMXHelper(WLRuntimeMBeanServerAccess.JEE_MODULE);
                }

                return jeeModuleJMXHelper;
            } else {
                if (nonJEEModuleJMXHelper == null) {
                    nonJEEModuleJMXHelper = new JMXHelper(WLRuntimeMBeanServerAccess.OTHER);
                }

                return nonJEEModuleJMXHelper;
            }
        } catch (JMException jmxEx) {
            // A lookup failure is wrapped and nothing is cached, so the next call tries again.
            throw new OMSException("Could not create JMXHelper", jmxEx);
        }
    }

    /** Create a JMXHelper with the WebLogic runtime MBeanServer and the WebLogic timer class.
     *
     * @param mbeanServerAccess Indication if the {@link JMXHelper} will be used from JEE or non-JEE modules.
     * @throws JMException If the MBeanServer cannot be looked up.
     *
     * @see #JMXHelper(MBeanServer, String)
     * @see JMXHelper#getInstance(JMXHelper.WLRuntimeMBeanServerAccess)
     */
    public JMXHelper(WLRuntimeMBeanServerAccess mbeanServerAccess) throws JMException {
        if (mbeanServerAccess == WLRuntimeMBeanServerAccess.JEE_MODULE) {
            // Each access kind looks up the MBeanServer under a different JNDI name, see
            // JMXConstants.
            mbeanServer = lookupMBeanServer(true);
        } else {
            mbeanServer = lookupMBeanServer(false);
        }
        weblogicRuntime = new ObjectName(JMXConstants.WL_RUNTIMESERVICE);
        timerClass = JMXConstants.WEBLOGIC_TIMER_CLASS;
    }

    /** Create a JMXHelper.
     *
     * @param mbeanServer The MBeanServer that this JMXHelper will work with.
     * @param timerClassName The class name to use for the timer instance.
     * @throws JMException If the {@link JMXConstants#WL_RUNTIMESERVICE WL runtime service} ObjectName cannot be created.
     *
     * @see #JMXHelper(JMXHelper.WLRuntimeMBeanServerAccess)
     * @see JMXHelper#getInstance(JMXHelper.WLRuntimeMBeanServerAccess)
     */
    public JMXHelper(MBeanServer mbeanServer, String timerClassName) throws JMException {
        this.mbeanServer = mbeanServer;
        weblogicRuntime = new ObjectName(JMXConstants.WL_RUNTIMESERVICE);
        timerClass = timerClassName;
    }


    /** Get an attribute of an MBean based on its {@link ObjectName}.
     *
     * @param <T> Generic type of return object.
     * @param objectName The name of the MBean for which the attribute is to be retrieved.
     * @param attributeName A String specifying the name of the attribute to be retrieved.
     * @return The value of the retrieved attribute.
     *
     * @throws AttributeNotFoundException No attribute with the given name is available.
     * @throws InstanceNotFoundException The MBean specified is not registered in the MBean server.
     * @throws MBeanException Wraps an exception thrown by the MBean's getter.
     * @throws ReflectionException Wraps a java.lang.Exception thrown when trying to invoke the getter.
     *
     * @see javax.management.MBeanServer#getAttribute(ObjectName, String)
     */
    @SuppressWarnings("unchecked")
    public <T> T getMBeanAttr(ObjectName objectName, String attributeName) throws AttributeNotFoundException, InstanceNotFoundException, MBeanException, ReflectionException {
        // The cast is unchecked; a wrong T fails only at the caller's assignment with
        // ClassCastException.
        return (T) mbeanServer.getAttribute(objectName, attributeName);
    }


    /** Registers an MBean in the {@link MBeanServer} under the given {@link ObjectName}.
     *
     * @param mbean MBean object to be registered.
     * @param mbeanName The ObjectName of the MBean to be registered.
     * @throws JMException If an exception occurs when registering the MBean.
     *
     * @see javax.management.MBeanServer#registerMBean(Object, ObjectName)
     */
    public void registerMBean(Object mbean, ObjectName mbeanName) throws JMException {
        mbeanServer.registerMBean(mbean, mbeanName);
    }


    /**
     * Adds a listener to a registered MBean.
     *
     * @param <T> The specific class of the handback object.
     * @param targetMBeanObjectName The name of the MBean on which the listener should be added.
     * @param notificationListener The listener object which will handle the notifications emitted by the
     *                             registered MBean.
     * @param notificationFilter The filter object. If filter is {@code null}, no filtering will be performed before handling notifications.
     * @param handbackObject The context to be sent to the listener when a notification is emitted, or {@code null}.
     * @throws JMException If the MBean cannot be found or the listener cannot be added.
     * @see javax.management.MBeanServer#addNotificationListener(ObjectName, NotificationListener, NotificationFilter, Object)
     */
    public <T extends JMXHelper.HandbackObject> void addNotificationListener(ObjectName targetMBeanObjectName, NotificationListener notificationListener, NotificationFilter notificationFilter, T handbackObject) throws JMException {
        mbeanServer.addNotificationListener(targetMBeanObjectName, notificationListener, notificationFilter, handbackObject);
    }


    /** Removes a listener from a registered MBean.
     *
     * @param targetMBeanObjectName The name of the MBean from which the listener should be removed.
     * @param listenerToUnsubscribe The listener object which is to be removed.
     * @throws JMException If the listener has not been registered with the MBean or the MBean cannot be found.
     * @see javax.management.MBeanServer#removeNotificationListener(ObjectName, NotificationListener)
     */
    public void removeNotificationListener(ObjectName targetMBeanObjectName, NotificationListener listenerToUnsubscribe) throws JMException {
        mbeanServer.removeNotificationListener(targetMBeanObjectName, listenerToUnsubscribe);
    }


    /**
     * Unregisters a specific MBean from the {@link MBeanServer}.
     * If this fails, a debug message is logged.
     *
     * @param objectName The {@link ObjectName} to identify the MBean to be removed.
     */
    public void unregisterMBean(ObjectName objectName) {
        try {
            // Failures are swallowed and logged at debug level only, so callers never learn
            // whether unregistration failed.
            mbeanServer.unregisterMBean(objectName);
        } catch (JMException jmxException) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Could not unregister the MBean specified by " + objectName + " from the MBeanServer", jmxException);
            }
        }
    }


    /**
     * Performs a lookup of the WebLogic runtime MBeanServer through its JNDI name.
     * The {@link javax.naming.InitialContext} used is closed again after the lookup.
     *
     * @param accessFromJEEComponent true if the lookup is made from JEE component, false otherwise
     * @return the runtime {@link MBeanServer}.
     * @throws JMException If the lookup fails.
     *
     * @see JMXConstants#JEE_MODULE_MBEANSERVER_JNDI_NAME
     * @see JMXConstants#DEFAULT_MBEANSERVER_JNDI_NAME
     */
    private MBeanServer lookupMBeanServer(boolean accessFromJEEComponent) throws JMException {

        Context localCtx = null;
        try {
            localCtx = new InitialContext();
            String mbeanServerJNDIName;
            if (accessFromJEEComponent) {
                mbeanServerJNDIName = JMXConstants.JEE_MODULE_MBEANSERVER_JNDI_NAME;
            } else {
                mbeanServerJNDIName = JMXConstants.DEFAULT_MBEANSERVER_JNDI_NAME;
            }
            // The context is closed in finally; the returned MBeanServer is used after that.
            return (MBeanServer) localCtx.lookup(mbeanServerJNDIName);

        } catch (NamingException nEx) {
            // Only the message of the NamingException is kept, not the exception as cause.
            throw new JMException("Could not connect to WebLogic runtime MBeanServer: " + nEx.getLocalizedMessage());

        } finally {
            if (localCtx!=null) {
                try {
                    localCtx.close();
                } catch (NamingException e) {
                    LOG.warn("InitialContext could not be closed properly");
                }
            }
        }
    }


    /**
     * Instantiates the timer of class {@link #timerClass} through this JMXHelper's {@link #mbeanServer}.
     *
     * @return the {@link Timer} object.
     * @throws RuntimeException If the MBeanServer cannot instantiate the timer or returns something that is not a {@link Timer}.
     * @see #timerClass
     */
    public Timer getWebLogicTimer() {
        try {
            // The timer is instantiated through the server, not registered; registration is done
            // separately by the caller.
            Object timerObject = mbeanServer.instantiate(timerClass);

            if (!(timerObject instanceof Timer)) {
                throw new RuntimeException("MBeanServer did not return a Timer object as requested");
            } else {
                return (Timer) timerObject;
            }
        } catch (JMException jmxEx) {
            throw new RuntimeException("MBeanServer could not construct a Timer object as requested", jmxEx);
        }
    }

    /**
     * Find the WebLogic data source with the given JNDI name (or alias) that is targeted at this server or its cluster.
     *
     * @param dsJNDIName JNDI name of DS used to locate the DS MBean.
     * @return The DS that is targeted at the server or cluster this JVM is running, or {@code null} if none is found.
     * @throws JMException If getting system resources fails.
     *
     * @see #getServerName()
     * @see #getClusterName()
     */
    public ObjectName getDataSourceWithJNDIName(String dsJNDIName) throws JMException {

        String serverName = getServerName();
        String clusterName = getClusterName();

        ObjectName runtimeServiceON = new ObjectName(JMXConstants.WL_RUNTIMESERVICE);
        // The runtime ObjectName is built again here with the same value as weblogicRuntime.
        ObjectName domainConfigurationON = getMBeanAttr(runtimeServiceON, "DomainConfiguration");
        ObjectName[] dataSourcesON = getMBeanAttr(domainConfigurationON, "JDBCSystemResources");

        for (ObjectName candidateDataSourceON : dataSourcesON) {
            ObjectName[] targetONs = getMBeanAttr(candidateDataSourceON, "Targets");

            // Data sources without targets are skipped.
            if (targetONs!=null) {
                for (ObjectName targetON : targetONs) {
                    String targetName = getMBeanAttr(targetON, "Name");
                    String targetType = getMBeanAttr(targetON, "Type"); // "Server" or "Cluster"

                    // Names are compared case-insensitively. When the server is not in a cluster
                    // the cluster name is "", so only a target named "" would match as a cluster.
                    if ((targetType.equalsIgnoreCase("Cluster") && targetName.equalsIgnoreCase(clusterName)) ||
                                (targetType.equalsIgnoreCase("Server") && targetName.equalsIgnoreCase(serverName))) {

                        ObjectName jdbcResourceON = getMBeanAttr(candidateDataSourceON, "JDBCResource");
                        ObjectName jdbcDataSourceParamsON = getMBeanAttr(jdbcResourceON, "JDBCDataSourceParams");
                        String[] jndiNames = getMBeanAttr(jdbcDataSourceParamsON, "JNDINames");

                        // jndiNames contains the default JNDI name plus all aliases, all of them are matched.
                        for (String candidateJNDIName : jndiNames) {
                            if (candidateJNDIName.equalsIgnoreCase(dsJNDIName)) {
                                // The first match in domain order wins; null is returned if
                                // nothing matches.
                                return candidateDataSourceON;
                            }
                        }
                    }
                }
            }
        }

        return null;
    }


    /**
     * Get the name of the server this JVM is running on, as known by the WebLogic RuntimeService.
     *
     * @return the current server name.
     * @throws JMException If getting the current server name fails.
     *
     * @see JMXConstants#WL_RUNTIMESERVICE
     */
    public String getServerName() throws JMException {
        return getMBeanAttr(weblogicRuntime, "ServerName");
    }


    /**
     * Get the name of the cluster the server the JVM is running on is part of.
     *
     * @return the current cluster name, or "" if the "local" server isn't part of a cluster.
     * @throws JMException If getting the server or cluster configuration fails.
     * @see #getServerName()
     * @see #getDataSourceWithJNDIName(String)
     */
    public String getClusterName() throws JMException {
        ObjectName serverConfiguration = getMBeanAttr(weblogicRuntime, "ServerConfiguration");
        ObjectName clusterConfiguration = getMBeanAttr(serverConfiguration, "Cluster");

        // A server outside a cluster has no Cluster attribute value.
        if (clusterConfiguration != null) {
            return getMBeanAttr(clusterConfiguration, "Name");
        } else {
            return "";
        }
    }


    /**
     * Get the {@link ObjectName}s of the JDBCConnectionPoolParams MBeans used by the specified WebLogic data source:
     * one per member data source for a multi data source, otherwise the data source's own one.
     *
     * @param dataSourceMBean The {@link ObjectName} of the DataSource MBean for which the connection pool params will be fetched.
     * @return the list of connection pool params MBean names.
     * @throws JMException If accessing objects on the {@link #mbeanServer MBeanServer} fails.
     *
     * @see #getDataSourceWithJNDIName(String)
     */
    public List<ObjectName> getDataSourceConnectionPools(ObjectName dataSourceMBean) throws JMException {

        List<ObjectName> dataSourceConnectionPools = new ArrayList<>();

        ObjectName jdbcResourceON = getMBeanAttr(dataSourceMBean, "JDBCResource");
        ObjectName jdbcDataSourceParamsON = getMBeanAttr(jdbcResourceON, "JDBCDataSourceParams");
        String membersList = getMBeanAttr(jdbcDataSourceParamsON, "DataSourceList");

        // A non-null DataSourceList means a multi data source whose member names are
        // comma-separated.
        if(membersList != null) {

            // Names are not trimmed, so the list "a, b" gives a member name of " b" in the
            // ObjectName.
            String[] memberDataSourceNames = membersList.split(",");
            for (String memberDSName : memberDataSourceNames) {
                ObjectName memberDataSourceJDBCResourceON = getMBeanAttr(new ObjectName(String.format(JMXConstants.BEA_DATASOURCE_RES_OBJECTNAME_TEMPLATE, memberDSName)), "JDBCResource");
                ObjectName memberDSConnectionPoolParamsMBean = getMBeanAttr(memberDataSourceJDBCResourceON, "JDBCConnectionPoolParams");
                dataSourceConnectionPools.add(memberDSConnectionPoolParamsMBean);
            }

        } else {
            // Apparently this isn't a multi DS, so lets obtain the "direct" ConnectionPoolParams
            ObjectName standaloneDSConnectionPoolParamsON = getMBeanAttr(jdbcResourceON, "JDBCConnectionPoolParams");
            dataSourceConnectionPools.add(standaloneDSConnectionPoolParamsON);
        }

        return dataSourceConnectionPools;
    }

    /**
     * Sets the {@link JMXHelper} returned by {@link #getInstance(JMXHelper.WLRuntimeMBeanServerAccess)} for non-JEE modules.
     *
     * @see #getInstance(JMXHelper.WLRuntimeMBeanServerAccess)
     */
    public static void setNonJEEModuleJMXHelper(JMXHelper nonJEEModuleJMXHelper) {
        // Replaces the cached helper used by every later non-JEE getInstance call; passing null
        // makes the next call create a new helper.
        JMXHelper.nonJEEModuleJMXHelper = nonJEEModuleJMXHelper;
    }


}
