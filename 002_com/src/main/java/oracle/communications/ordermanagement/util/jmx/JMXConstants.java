package oracle.communications.ordermanagement.util.jmx;

// Helper class for usage of JMX related general elements
public final class JMXConstants {

    public static final String JEE_MODULE_MBEANSERVER_JNDI_NAME = "java:comp/env/jmx/runtime";

    public static final String DEFAULT_MBEANSERVER_JNDI_NAME = "java:comp/jmx/runtime";

    /**
     * Separator between the elements of a timer notification type, e.g. "a.b.c".
     */
    public static final Character NOTIFICATION_TYPE_SEPARATOR = '.';

    /**
     * Class name the MBeanServer instantiates for poller timers; it must be a
     * javax.management.timer.Timer.
     */
    public static final String WEBLOGIC_TIMER_CLASS = "weblogic.management.timer.Timer";

    public static final String WL_RUNTIMESERVICE = "com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean";

    // ObjectName template of a WebLogic JDBC system resource, the placeholder takes the data source name
    public static final String BEA_DATASOURCE_RES_OBJECTNAME_TEMPLATE = "com.bea:Name=%s,Type=JDBCSystemResource";


    /**
     * Constants only, no instances.
     */
    private JMXConstants() {}
}
