package com.brivanex.oms.j2ee.example;

import com.brivanex.oms.j2ee.InMemoryNaming;
import com.brivanex.oms.j2ee.LifecycleListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.annotation.PreDestroy;
import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.EJBContext;
import javax.ejb.EJBException;
import javax.ejb.LocalHome;
import javax.ejb.MessageDriven;
import javax.ejb.MessageDrivenContext;
import javax.ejb.NoSuchEJBException;
import javax.ejb.Remove;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.ejb.Stateful;
import javax.ejb.Stateless;
import javax.ejb.Timeout;
import javax.ejb.Timer;
import javax.ejb.TimerConfig;
import javax.ejb.TimerService;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.MBeanServerBuilder;
import javax.management.ObjectName;
import javax.management.loading.MLet;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.TransactionSynchronizationRegistry;
import javax.transaction.UserTransaction;

import com.brivanex.oms.amendorder.AmendOrderMessageBean;
import com.brivanex.oms.automation.plugin.AutomationEventHandlerBean;
import com.brivanex.oms.eventengine.EventDispatcherEJB;
import com.brivanex.oms.handler.updatecache.UpdateCacheSignalBean;
import com.brivanex.oms.security.base.ControllerBean;

import oracle.communications.ordermanagement.model.partitioning.impl.PartitioningRealmDAOImpl;
import oracle.communications.ordermanagement.privilegedoperations.PrivilegedOperationsBean;
import oracle.communications.ordermanagement.scheduler.SchedulerEJB;
import oracle.communications.ordermanagement.security.UserSessionBean;

import omsdb.OmsPackages;
import omsdb.OracleModeDataSource;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTopic;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.h2.jdbcx.JdbcConnectionPool;

import weblogic.application.ApplicationContext;
import weblogic.application.ApplicationLifecycleEvent;
import weblogic.work.ExecuteWorkManager;

/**
 * Plays the application server's part in the program's start: it provides the naming service,
 * the data source (an embedded database in Oracle mode, loaded with db/oms-schema.sql), the JMS
 * connection factories and every destination the program names (an in-VM message broker), the
 * container's transactions (the transaction synchronization registry and the user transaction),
 * the work manager, the runtime MBean server with the server's runtime and configuration MBeans
 * and the security realm's users, the session beans and the automation-event message bean, and
 * then calls the program's lifecycle listener as the server does: preStart and postStart, then,
 * once the server is RUNNING, the listener's deferred start runs; preStop and postStop on
 * shutdown. A call runs as a signed-in user through {@link #runAs}.
 */
public class ServerStart {

  public static final String SERVER = "AdminServer";
  public static final String RUNTIME_SERVICE = LifecycleListener.WL_RUNTIMESERVICE;
  private static final String DATA_SOURCE = "mslv/oms/oms1/internal/jdbc/DataSource";
  /**
   * One in-memory database named oms. DB_CLOSE_DELAY=-1 keeps it while the JVM runs, even with no
   * connection open, until stop runs SHUTDOWN. NON_KEYWORDS lets the schema use KEY, VALUE and
   * INTERVAL as names. The JDBCDriverParams MBean gives the same URL.
   */
  private static final String DATABASE_URL = "jdbc:h2:mem:oms;MODE=Oracle;DB_CLOSE_DELAY=-1;NON_KEYWORDS=KEY,VALUE,INTERVAL";
  public static final String CONNECTION_FACTORY = "mslv/oms/oms1/internal/jms/ConnectionFactory";
  public static final String EVENTS = "mslv/oms/oms1/internal/jms/events";
  /** The host and port (settings oms.example.host and oms.example.port) by which the server is named. */
  public static final String HOST = System.getProperty("oms.example.host", "localhost");
  public static final int PORT = Integer.getInteger("oms.example.port", 7001);
  /** The queues and topics the program names: JNDI name and name on the broker. */
  private static final String[][] QUEUES = {{EVENTS, "oms_events"},
      {"mslv/oms/oms1/internal/jms/behaviors", "oms_behaviors"},
      {"mslv/provisioning/external/orderevents", "oms_order_events"},
      {"mslv/provisioning/internal/ejb/orderupdates", "oms_order_updates"},
      {"oracle/communications/ordermanagement/OrchestrationDependenciesQueue", "OrchestrationDependenciesQueue"},
      {"oracle/communications/ordermanagement/WebServiceQueue", "WebServiceQueue"},
      {"oracle/communications/ordermanagement/WebServiceClusterRequestQueue", "WebServiceClusterRequestQueue"},
      {"oracle/communications/ordermanagement/WebServiceClusterResponseQueue", "WebServiceClusterResponseQueue"},
      {"oracle/communications/ordermanagement/WebServiceClusterCorrelateQueue", "WebServiceClusterCorrelateQueue"},
      {"example/requests", "example_requests"}, {"example/replies", "example_replies"}, {"example/updates", "example_updates"}};
  private static final String[][] TOPICS = {{"mslv/oms/oms1/internal/jms/InternalSignalTopic", "oms_signal_topic"}};
  private static final Log LOG = LogFactory.getLog(ServerStart.class);
  /** The caller of the calls on each thread; none for an anonymous call. */
  private static final ThreadLocal<String> CALLER = new ThreadLocal<String>();
  /**
   * Set only by ensureStarted.
   */
  private static ServerStart shared;

  public final MBeanServer mbeanServer = newMBeanServer();
  /**
   * Stays STARTING until start has run postStart; the listener's deferred start waits for RUNNING.
   */
  public final ServerMBean serverRuntime = new ServerMBean().with("State", "STARTING");
  public final ServerMBean jmsServerRuntime = new ServerMBean().with("Name", "oms_jms_server");
  /**
   * Two threads run the EJB timers of every bean; stop shuts them down.
   */
  private final ScheduledExecutorService timers = Executors.newScheduledThreadPool(2);
  private final LifecycleListener listener = new LifecycleListener();
  private final ApplicationLifecycleEvent event = new ApplicationLifecycleEvent(new ApplicationContext() {
    @Override
    public String getApplicationId() {
      return "oms";
    }

    @Override
    public weblogic.application.ApplicationDescriptor getApplicationDD() {
      return () -> new String[] {"Order Management"};
    }
  });
  private final ContainerTransactions transactions = new ContainerTransactions();
  /** The bean instances, ended when the server stops. */
  private final List<Object> beans = new ArrayList<Object>();
  /** The connections on which the message beans consume. */
  private final List<javax.jms.Connection> consumers = new ArrayList<javax.jms.Connection>();
  /**
   * An in-VM broker made on the first connection, with no persistence, so its messages do not
   * outlive the JVM.
   */
  public final ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(
      "vm://oms?broker.persistent=false&broker.useJmx=false");
  public final ExampleRealm realm = new ExampleRealm();
  private final ExecuteWorkManager workManager = new ExecuteWorkManager("default", 8);
  private JdbcConnectionPool pool;
  public final WebModules web = new WebModules();

  public static void main(String[] args) throws Exception {
    ServerStart server = new ServerStart();
    server.start();
    server.awaitDeferredStart(60000L);
    // Runs for oms.example.runMillis, 10000 ms unless set, even if the deferred start did not
    // finish in 60 s.
    Thread.sleep(Long.getLong("oms.example.runMillis", 10000L));
    server.stop();
  }

  /**
   * The one started server of this JVM (the program's start runs once per JVM), started on the
   * first call and stopped when the JVM exits; returns once the deferred start is done.
   */
  public static synchronized ServerStart ensureStarted() throws Exception {
    // If start throws, shared stays null and the next call starts again. The shutdown hook is
    // added only for a server that started. shared is set before the wait, so it is returned even
    // when the wait times out.
    if (shared == null) {
      final ServerStart server = new ServerStart();
      server.start();
      shared = server;
      Runtime.getRuntime().addShutdownHook(new Thread(() -> {
        try {
          server.stop();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }));
      server.awaitDeferredStart(60000L);
    }
    return shared;
  }

  /** The server's runtime MBean server, built by the JDK's JMX implementation. */
  private static MBeanServer newMBeanServer() {
    MBeanServerBuilder builder = new MBeanServerBuilder();
    // A server of its own rather than the platform MBean server, so each ServerStart has separate
    // registrations.
    return builder.newMBeanServer(null, null, builder.newMBeanServerDelegate());
  }

  /** Deploys the program and starts it as the server does; returns when the server is RUNNING. */
  public void start() throws Exception {
    // Installed first; everything below is bound in it.
    InMemoryNaming.install();
    // Set only when not given, so a run can name another configuration.
    if (System.getProperty("mslv.oms.config") == null) {
      System.setProperty("mslv.oms.config", "cp:META-INF/oms-config.xml");
    }
    // User oms with an empty password, as the JDBCProperty and Password attributes give them.
    pool = JdbcConnectionPool.create(DATABASE_URL, "oms", "");
    try (Connection connection = pool.getConnection(); Statement statement = connection.createStatement()) {
      // Whole-line comments (starting at the line's first column) go before the split, so a ";" in
      // one cannot split a statement. A ";" anywhere else does split, so the schema must have none
      // except at statement ends. The empty piece after the last ";" is skipped.
      for (String sql : resource("/db/oms-schema.sql").replaceAll("(?m)^--.*$", "").split(";")) {
        if (!sql.trim().isEmpty()) {
          statement.execute(sql);
        }
      }
      // In this order on one connection: the tables, then the packages, then the cartridge's rows.
      OmsPackages.install(connection);
      ExampleCartridge.load(connection);
    }
    InMemoryNaming.bind(DATA_SOURCE, new OracleModeDataSource(pool));
    // The broker gives an ObjectMessage's object only for classes in these packages.
    connectionFactory.setTrustedPackages(java.util.Arrays.asList("com.brivanex.oms", "oracle.communications.ordermanagement", "java.lang", "java.util",
        "java.sql"));
    InMemoryNaming.bind(CONNECTION_FACTORY, connectionFactory);
    InMemoryNaming.bind("weblogic.jms.ConnectionFactory", connectionFactory);
    for (String[] queue : QUEUES) {
      InMemoryNaming.bind(queue[0], new ActiveMQQueue(queue[1]));
    }
    for (String[] topic : TOPICS) {
      InMemoryNaming.bind(topic[0], new ActiveMQTopic(topic[1]));
    }
    // One object under all three names, so the registry and the user transaction see the same
    // per-thread transaction.
    InMemoryNaming.bind("java:comp/TransactionSynchronizationRegistry", transactions);
    InMemoryNaming.bind("javax.transaction.UserTransaction", transactions);
    InMemoryNaming.bind("java:comp/UserTransaction", transactions);
    InMemoryNaming.bind("java:comp/env/wm/default", workManager);
    // These two entries hold JNDI names, not the objects.
    InMemoryNaming.bind("java:comp/env/EVENT_TOPIC_JNDI_NAME", EVENTS);
    InMemoryNaming.bind("java:comp/env/CONNECTION_FACTORY_JNDI_NAME", CONNECTION_FACTORY);
    registerRuntimeMBeans();
    InMemoryNaming.bind("java:comp/env/jmx/runtime", mbeanServer);
    InMemoryNaming.bind("java:comp/jmx/runtime", mbeanServer);
    // A stateless bean's @EJB fields are looked up now, during deploy, so a bean must be deployed
    // after those it refers to.
    deploy(PartitioningRealmDAOImpl.class);
    deploy(SchedulerEJB.class);
    deploy(PrivilegedOperationsBean.class);
    // The local home has its own instance, apart from the one deploy binds.
    bindLocalHome("java:comp/env/ejb/PriviledgedOperations", PrivilegedOperationsBean.class);
    deploy(EventDispatcherEJB.class);
    deploy(ControllerBean.class);
    deploy(UserSessionBean.class);
    // Each message bean consumes from its deploy on, before the listener runs.
    deployMessageBean(AutomationEventHandlerBean.class);
    deployMessageBean(UpdateCacheSignalBean.class);
    deployMessageBean(AmendOrderMessageBean.class);
    // The web modules run before preStart and stop before preStop.
    web.start(serverRuntime, realm);

    // An exception from preStart or postStart fails start; postStart runs only after preStart
    // returns.
    onServerThread(() -> {
      listener.preStart(event);
      listener.postStart(event);
    });
    // Set only after postStart has returned.
    serverRuntime.with("State", "RUNNING");
  }

  /**
   * Waits until the listener's deferred start, which runs once the server is RUNNING, has started
   * the rule and delay task poller (its timer MBean is then registered); true when it has.
   */
  public boolean awaitDeferredStart(long timeoutMillis) throws Exception {
    ObjectName rulePoller = new ObjectName("oracle.communications.ordermanagement:Name=RuleAndDelayTaskPollerTimer,Type=weblogicTimer");
    long deadline = System.currentTimeMillis() + timeoutMillis;
    // Checks every 100 ms. A timeout of 30000 ms gives about 300 checks before false.
    while (!mbeanServer.isRegistered(rulePoller) && System.currentTimeMillis() < deadline) {
      Thread.sleep(100);
    }
    return mbeanServer.isRegistered(rulePoller);
  }

  /** Stops the program as the server does on shutdown. */
  public void stop() throws Exception {
    // Set first, so the listener and the web modules see the server shutting down.
    serverRuntime.with("State", "SHUTTING_DOWN");
    web.stop();
    onServerThread(() -> {
      listener.preStop(event);
      listener.postStop(event);
    });
    // Pending timers are dropped, and running timeouts are interrupted.
    timers.shutdownNow();
    // The consumers close before the beans end, so no message reaches an ended bean.
    for (javax.jms.Connection consumer : consumers) {
      consumer.close();
    }
    // Under the lock that businessObject uses when it adds a bean.
    synchronized (beans) {
      for (Object bean : beans) {
        end(bean);
      }
    }
    try (Connection connection = pool.getConnection(); Statement statement = connection.createStatement()) {
      // Without SHUTDOWN the DB_CLOSE_DELAY=-1 database would outlive the stop; this way the next
      // start loads a new one.
      statement.execute("SHUTDOWN");
    }
    pool.dispose();
    InMemoryNaming.clear();
  }

  /** Runs a lifecycle call on a thread of the server's own, as the server does, and waits for it. */
  static void onServerThread(Runnable call) throws Exception {
    // A new thread per call, shut down afterwards so it does not outlive the call. Exceptions are
    // rethrown as the call threw them; an Error arrives wrapped in ExecutionException.
    ExecutorService thread = Executors.newSingleThreadExecutor();
    try {
      thread.submit(call).get();
    } catch (ExecutionException e) {
      throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
    } finally {
      thread.shutdown();
    }
  }

  private static String resource(String name) throws IOException {
    // The resource must be on the class path.
    try (InputStream in = ServerStart.class.getResourceAsStream(name)) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /**
   * The runtime and configuration MBeans that the program reads: one server, not clustered, with
   * its data source, JMS server and module (a queue or topic for each destination it names), and
   * the security realm.
   */
  private void registerRuntimeMBeans() throws JMException {
    ObjectName server = register("com.bea:Name=" + SERVER + ",Type=Server", new ServerMBean()
        .with("Name", SERVER).with("Type", "Server").with("Cluster", null).with("ClusterWeight", 100)
        .with("ListenAddress", HOST).with("ListenPort", PORT));
    // The listener's pause and resume of this JMS server stop and start every message bean's
    // connection, and each call is recorded in invoked.
    ObjectName jmsServerRuntime = register("com.bea:Name=oms_jms_server,Type=JMSServerRuntime", this.jmsServerRuntime
        .operation("pauseConsumption", params -> consume(false)).operation("resumeConsumption", params -> consume(true)));
    ObjectName jmsRuntime = register("com.bea:Name=" + SERVER + ".jms,Type=JMSRuntime", new ServerMBean()
        .with("JMSServers", new ObjectName[] {jmsServerRuntime}));
    ObjectName serverRuntime = register("com.bea:Name=" + SERVER + ",Type=ServerRuntime", this.serverRuntime
        .with("Name", SERVER).with("JMSRuntime", jmsRuntime).with("SSLListenPortEnabled", false).with("ClusterRuntime", null));
    ObjectName jmsServer = register("com.bea:Name=oms_jms_server,Type=JMSServer", new ServerMBean()
        .with("Name", "oms_jms_server").with("Targets", new ObjectName[] {server}));
    ObjectName poolParams = register("com.bea:Name=CP-oms_pool,Type=JDBCConnectionPoolParams", new ServerMBean()
        .with("MaxCapacity", 20));
    ObjectName dataSourceParams = register("com.bea:Name=CP-oms_pool,Type=JDBCDataSourceParams", new ServerMBean()
        .with("JNDINames", new String[] {DATA_SOURCE}).with("DataSourceList", null));
    ObjectName user = register("com.bea:Name=user,Type=JDBCProperty", new ServerMBean().with("Name", "user").with("Value", "oms"));
    // Only "user" names a property; any other name gives null.
    ObjectName driverProperties = register("com.bea:Name=CP-oms_pool,Type=JDBCPropertiesBean", new ServerMBean()
        .operation("lookupProperty", params -> "user".equals(params[0]) ? user : null));
    ObjectName driverParams = register("com.bea:Name=CP-oms_pool,Type=JDBCDriverParams", new ServerMBean()
        .with("Url", DATABASE_URL).with("Password", "").with("Properties", driverProperties));
    ObjectName jdbcResource = register("com.bea:Name=CP-oms_pool,Type=JDBCDataSourceBean", new ServerMBean()
        .with("JDBCDataSourceParams", dataSourceParams).with("JDBCConnectionPoolParams", poolParams)
        .with("JDBCDriverParams", driverParams));
    ObjectName dataSource = register("com.bea:Name=CP-oms_pool,Type=JDBCSystemResource", new ServerMBean()
        .with("Name", "CP-oms_pool").with("Targets", new ObjectName[] {server}).with("JDBCResource", jdbcResource));
    ObjectName subDeployment = register("com.bea:Name=oms_jms_subdeployment,Type=SubDeployment", new ServerMBean()
        .with("Name", "oms_jms_subdeployment").with("Targets", new ObjectName[] {jmsServer}));
    ObjectName jmsResource = register("com.bea:Name=oms_jms_module,Type=JMSBean", new ServerMBean()
        .with("Queues", destinations(QUEUES, "Queue")).with("Topics", destinations(TOPICS, "Topic"))
        .with("DistributedQueues", new ObjectName[0]).with("DistributedTopics", new ObjectName[0]));
    ObjectName jmsModule = register("com.bea:Name=oms_jms_module,Type=JMSSystemResource", new ServerMBean()
        .with("Name", "oms_jms_module").with("Targets", new ObjectName[] {server})
        .with("SubDeployments", new ObjectName[] {subDeployment}).with("JMSResource", jmsResource));
    ObjectName provider = new ObjectName("Security:Name=myrealmDefaultAuthenticator");
    // Registered directly, since the realm is not a ServerMBean.
    mbeanServer.registerMBean(realm, provider);
    register("com.bea:Name=MBeanTypeService,Type=weblogic.management.mbeanservers.MBeanTypeService", new ServerMBean()
        .operation("getSubtypes", params -> ExampleRealm.subtypes((String) params[0])));
    ObjectName defaultRealm = register("com.bea:Name=myrealm,Type=Realm", new ServerMBean()
        .with("AuthenticationProviders", new ObjectName[] {provider}));
    ObjectName security = register("com.bea:Name=oms_domain,Type=SecurityConfiguration", new ServerMBean()
        .with("DefaultRealm", defaultRealm));
    ObjectName fileT3 = register("com.bea:Name=Oms_Remote_File_System,Type=FileT3", new ServerMBean()
        .with("Name", "Oms_Remote_File_System").with("Type", "FileT3")
        .with("Path", new File(System.getProperty("java.io.tmpdir"), "oms_remote_file_system").getPath()));
    ObjectName domain = register("com.bea:Name=oms_domain,Type=Domain", new ServerMBean()
        .with("SecurityConfiguration", security)
        .with("Deployments", new ObjectName[] {fileT3}).with("JMSServers", new ObjectName[] {jmsServer})
        .with("JMSSystemResources", new ObjectName[] {jmsModule}).with("JDBCSystemResources", new ObjectName[] {dataSource}));
    // the server's own classes (its timer MBean class) are loaded through the MBean server
    mbeanServer.registerMBean(new MLet(new URL[0], getClass().getClassLoader()), new ObjectName("com.bea:Name=ServerClassLoader,Type=MLet"));
    // Registered after everything it points at.
    register(RUNTIME_SERVICE, new ServerMBean().with("ServerName", SERVER).with("ServerRuntime", serverRuntime)
        .with("ServerConfiguration", server).with("DomainConfiguration", domain));
    register("com.bea:Name=DomainRuntimeService,Type=weblogic.management.mbeanservers.domainruntime.DomainRuntimeServiceMBean",
        new ServerMBean().with("DomainConfiguration", domain));
  }

  /**
   * The configuration MBeans of the given queues or topics of the JMS module, each with the
   * broker's redelivery limit and delay and no error destination.
   */
  private ObjectName[] destinations(String[][] destinations, String type) throws JMException {
    // One of each per type, shared by all destinations of that type. The values are read from the
    // broker's redelivery policy now, and later changes to it do not show. Parent keeps the queue
    // and topic ones apart.
    ObjectName failure = register("com.bea:Name=oms_jms_module,Type=DeliveryFailureParams,Parent=" + type, new ServerMBean()
        .with("RedeliveryLimit", connectionFactory.getRedeliveryPolicy().getMaximumRedeliveries()).with("ErrorDestination", null));
    ObjectName overrides = register("com.bea:Name=oms_jms_module,Type=DeliveryParamsOverrides,Parent=" + type, new ServerMBean()
        .with("RedeliveryDelay", connectionFactory.getRedeliveryPolicy().getInitialRedeliveryDelay()));
    ObjectName[] names = new ObjectName[destinations.length];
    for (int i = 0; i < destinations.length; i++) {
      names[i] = register("com.bea:Name=" + destinations[i][1] + ",Type=" + type, new ServerMBean()
          .with("Name", destinations[i][1]).with("JNDIName", destinations[i][0]).with("SubDeploymentName", "oms_jms_subdeployment")
          .with("DeliveryFailureParams", failure).with("DeliveryParamsOverrides", overrides));
    }
    return names;
  }

  private ObjectName register(String name, ServerMBean mbean) throws JMException {
    ObjectName objectName = new ObjectName(name);
    mbeanServer.registerMBean(mbean, objectName);
    return objectName;
  }

  /**
   * Deploys a session bean as the EJB container does and binds it under the portable name of
   * each of its business interfaces: a stateless bean as one instance, a stateful bean as a new
   * instance (a session of its own) on each lookup. A bean gets its resources (timer service,
   * session context) and the beans it refers to; a bean of the older session bean contract gets
   * its session context and, on its first call as from the container's bean pool, its ejbCreate
   * call.
   */
  private void deploy(final Class<?> beanClass) throws Exception {
    // The class must have @Stateless or @Stateful. A stateless instance is made now, so its
    // injections run at deploy; a stateful one is made each time the bound supplier is called.
    Stateless stateless = beanClass.getAnnotation(Stateless.class);
    final Object bean = stateless == null ? null : newBean(beanClass);
    String name = stateless != null ? stateless.name() : beanClass.getAnnotation(Stateful.class).name();
    for (final Class<?> type : beanClass.getInterfaces()) {
      // Only interfaces the class itself declares are bound, and SessionBean is left out because
      // it is the container's contract, not a business view.
      if (type != SessionBean.class) {
        InMemoryNaming.bind("java:global/oms/osm-core-ejbs/" + name + "!" + type.getName(), bean != null
            ? businessObject(type, bean) : (Supplier<Object>) () -> businessObject(type, newBean(beanClass)));
      }
    }
  }

  /**
   * Binds the local home of a bean (its older EJB view) under the name of the reference that its
   * callers look up: each create gives the bean's local object.
   */
  private void bindLocalHome(String name, Class<?> beanClass) {
    final Class<?> home = beanClass.getAnnotation(LocalHome.class).value();
    final Object bean = newBean(beanClass);
    InMemoryNaming.bind(name, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {home}, (proxy, method, args) -> {
      // Only create methods; each gives a new business object over the same single instance.
      if (!method.getName().startsWith("create")) {
        throw new UnsupportedOperationException(method.getName());
      }
      return businessObject(method.getReturnType(), bean);
    }));
  }

  /** A new instance of a bean, with its resources and the beans it refers to injected. */
  private Object newBean(Class<?> beanClass) {
    try {
      // The bean needs a no-argument constructor.
      Object bean = beanClass.getDeclaredConstructor().newInstance();
      // Superclasses are walked so that inherited fields are injected as well.
      for (Class<?> type = beanClass; type != Object.class; type = type.getSuperclass()) {
        for (Field field : type.getDeclaredFields()) {
          if (field.isAnnotationPresent(Resource.class) || field.isAnnotationPresent(EJB.class)) {
            field.setAccessible(true);
            // A TimerService field gets this bean's own timer service. An @EJB field gets its
            // lookup name, which must already be bound. Any other @Resource field gets a new
            // context.
            field.set(bean, field.getType() == TimerService.class ? timerService(bean)
                : field.isAnnotationPresent(EJB.class) ? InitialContext.doLookup(field.getAnnotation(EJB.class).lookup()) : context());
          }
        }
      }
      // Given after the fields are injected.
      if (bean instanceof SessionBean) {
        ((SessionBean) bean).setSessionContext((SessionContext) context());
      }
      return bean;
    } catch (ReflectiveOperationException | NamingException | java.rmi.RemoteException e) {
      throw new EJBException("Cannot create bean " + beanClass.getName(), e);
    }
  }

  /** Ends a bean instance as the container does when it discards it; a failure is logged. */
  private static void end(Object bean) {
    try {
      // A bean of the older contract gets ejbRemove only; any other gets each public @PreDestroy
      // method.
      if (bean instanceof SessionBean) {
        ((SessionBean) bean).ejbRemove();
        return;
      }
      for (Method method : bean.getClass().getMethods()) {
        if (method.isAnnotationPresent(PreDestroy.class)) {
          method.invoke(bean);
        }
      }
    } catch (Exception | Error e) {
      // Logged, not thrown, so the other beans still end.
      LOG.error("Ending bean " + bean.getClass().getName() + " failed", e);
    }
  }

  /**
   * Runs a call as the given signed-in user, as the server runs the calls of a user's request on
   * its thread: the beans that the call reaches give that user as their caller principal. Calls
   * outside of one are anonymous.
   */
  public static <T> T runAs(String user, Callable<T> call) throws Exception {
    // The outer caller is restored afterwards, so nested runAs calls unwind correctly. A null user
    // runs anonymously.
    String outer = CALLER.get();
    CALLER.set(user);
    try {
      return call.call();
    } finally {
      CALLER.set(outer);
    }
  }

  /** The principal of the calls on this thread: the signed-in user, else the anonymous user. */
  private static Principal caller() {
    // A new principal each time, with no equals of its own, so principals compare by identity.
    final String name = CALLER.get() == null ? "<anonymous>" : CALLER.get();
    return new Principal() {
      @Override
      public String getName() {
        return name;
      }

      @Override
      public String toString() {
        return name;
      }
    };
  }

  /**
   * A bean's context: the caller of the call, the caller's roles (the realm's groups of that name)
   * and the rollback mark of the container transaction.
   */
  private EJBContext context() {
    return (EJBContext) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {SessionContext.class, MessageDrivenContext.class}, (proxy, method, args) -> {
          switch (method.getName()) {
            case "getCallerPrincipal":
              return caller();
            case "isCallerInRole":
              // A role is a realm group of that name, nested groups included. Arguments that are
              // not strings give false.
              return args[0] instanceof String && realm.isMember((String) args[0], caller().getName());
            case "setRollbackOnly":
              transactions.setRollbackOnly();
              return null;
            case "getRollbackOnly":
              return transactions.getRollbackOnly();
            case "getUserTransaction":
              // The beans' transactions are container-managed, so none may have a user
              // transaction.
              throw new IllegalStateException("The bean's transactions are the container's");
            case "hashCode":
              // The context holds no state of its own, so it compares by identity.
              return System.identityHashCode(proxy);
            case "equals":
              return proxy == args[0];
            case "toString":
              return "EJBContext";
            default:
              throw new UnsupportedOperationException(method.getName());
          }
        });
  }

  /**
   * The bean behind one business interface, each call with the transaction its attribute asks
   * for (REQUIRED when it names none): a REQUIRED call from outside a transaction runs in a new
   * container transaction, committed when the call returns, rolled back when it is marked
   * rollback-only or the call ends in a system (runtime) exception, which also marks a caller's
   * transaction; a NOT_SUPPORTED call runs with the caller's transaction suspended. After a
   * stateful bean's remove method, the bean takes no more calls.
   */
  private Object businessObject(Class<?> type, final Object bean) {
    // Per business object: after its remove method this object takes no more calls.
    final boolean[] removed = new boolean[1];
    return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
      if (method.getDeclaringClass() == Object.class) {
        // equals compares the proxies; hashCode and toString go to the bean.
        return method.getName().equals("equals") ? proxy == args[0] : method.invoke(bean, args);
      }
      if (removed[0]) {
        throw new NoSuchEJBException("The session of " + bean.getClass().getName() + " was removed");
      }
      // On the first business call the bean is created (ejbCreate for the older contract) and
      // listed, so stop ends it. A shared stateless bean is created once.
      synchronized (beans) {
        if (!beans.contains(bean)) {
          if (bean instanceof SessionBean) {
            bean.getClass().getMethod("ejbCreate").invoke(bean);
          }
          beans.add(bean);
        }
      }
      // Found by name and parameter types among the bean's public methods.
      Method implementation = bean.getClass().getMethod(method.getName(), method.getParameterTypes());
      // The method's attribute wins over the class's.
      TransactionAttribute attribute = implementation.isAnnotationPresent(TransactionAttribute.class)
          ? implementation.getAnnotation(TransactionAttribute.class) : bean.getClass().getAnnotation(TransactionAttribute.class);
      TransactionAttributeType attributeType = attribute == null ? TransactionAttributeType.REQUIRED : attribute.value();
      // REQUIRES_NEW suspends the caller's transaction, then begins its own; NOT_SUPPORTED only
      // suspends. Other types run in the caller's transaction, if any.
      Object suspended = attributeType == TransactionAttributeType.NOT_SUPPORTED
          || attributeType == TransactionAttributeType.REQUIRES_NEW ? transactions.suspend() : null;
      boolean begun = (attributeType == TransactionAttributeType.REQUIRED
          || attributeType == TransactionAttributeType.REQUIRES_NEW) && transactions.beginIfNone();
      boolean failed = true;
      try {
        Object result = implementation.invoke(bean, args);
        failed = false;
        return result;
      } catch (java.lang.reflect.InvocationTargetException e) {
        // Only runtime exceptions and errors count as failed; a checked exception is an
        // application exception. The cause is rethrown unwrapped.
        failed = e.getCause() instanceof RuntimeException || e.getCause() instanceof Error;
        throw e.getCause();
      } finally {
        // The call that began the transaction ends it; a failed call inside the caller's
        // transaction marks that transaction rollback-only.
        if (begun) {
          transactions.complete(failed);
        } else if (failed && transactions.getTransactionKey() != null) {
          transactions.setRollbackOnly();
        }
        // Restores the suspended transaction after this call's own one has ended.
        transactions.resume(suspended);
        // Runs even if the remove method threw.
        if (implementation.isAnnotationPresent(Remove.class)) {
          removed[0] = true;
          synchronized (beans) {
            beans.remove(bean);
          }
          end(bean);
        }
      }
    });
  }

  /**
   * Deploys a message-driven bean as the EJB container does: a bean with its resources and the
   * beans it refers to, consuming the destination that its mapped name names in a session of its
   * own, while the JMS server's consumption is resumed. Each message goes to onMessage in a
   * container transaction; the message is taken when the transaction commits, and delivered again
   * (up to the broker's redelivery limit) when it rolls back.
   */
  private void deployMessageBean(Class<? extends MessageListener> beanClass) throws Exception {
    final MessageListener bean = (MessageListener) newBean(beanClass);
    // Listed at deploy, so stop ends it even if it never got a message.
    beans.add(bean);
    javax.jms.Connection connection = connectionFactory.createConnection();
    consumers.add(connection);
    // Transacted: commit takes the message, and rollback has the broker deliver it again.
    final Session session = connection.createSession(true, Session.SESSION_TRANSACTED);
    // The mapped name must be a destination bound in start.
    Destination destination = InitialContext.doLookup(beanClass.getAnnotation(MessageDriven.class).mappedName());
    session.createConsumer(destination).setMessageListener(message -> {
      // The delivery thread has no container transaction, so this begins one.
      transactions.beginIfNone();
      boolean failed = true;
      try {
        bean.onMessage(message);
        failed = false;
      } catch (RuntimeException e) {
        LOG.error("Message bean " + beanClass.getName() + " failed; the message is delivered again", e);
      } finally {
        try {
          // Commits only when the container transaction committed, all of its beforeCompletion
          // calls having passed.
          if (transactions.complete(failed)) {
            session.commit();
          } else {
            session.rollback();
          }
        } catch (JMSException e) {
          LOG.error("Cannot end the delivery of a message to " + beanClass.getName(), e);
        }
      }
    });
    // Delivery starts now; the JMS server's pause and resume later stop and start it.
    connection.start();
  }

  /** Stops or starts the delivery of messages to the message beans, as the JMS server's pause and resume do. */
  private Object consume(boolean resume) {
    // A JMSException stops the loop; connections after it are not changed.
    for (javax.jms.Connection consumer : consumers) {
      try {
        if (resume) {
          consumer.start();
        } else {
          consumer.stop();
        }
      } catch (JMSException e) {
        throw new IllegalStateException(e);
      }
    }
    return null;
  }

  /**
   * The container's transactions, as the registry shows them and as the user transaction begins
   * and ends them: one transaction per thread, whose synchronizations are called when it
   * completes. The embedded database's connections commit each statement themselves; a rollback
   * here only ends the transaction as rolled back. The transactions have no timeout.
   */
  private static final class ContainerTransactions implements TransactionSynchronizationRegistry, UserTransaction {

    /**
     * key identifies the transaction. Synchronizations are called in the order they were
     * registered.
     */
    private static final class Transaction {
      final Object key = new Object();
      final Map<Object, Object> resources = new ConcurrentHashMap<Object, Object>();
      final List<Synchronization> synchronizations = new ArrayList<Synchronization>();
      int status = Status.STATUS_ACTIVE;
      RuntimeException rollbackCause;
    }

    /**
     * Per thread: the transaction does not follow work handed to another thread.
     */
    private final ThreadLocal<Transaction> current = new ThreadLocal<Transaction>();

    /** Begins a container transaction on this thread unless it has one; true when it began one. */
    boolean beginIfNone() {
      if (current.get() != null) {
        return false;
      }
      current.set(new Transaction());
      return true;
    }

    /**
     * Ends the transaction of this thread: commits it unless the work failed or it is marked
     * rollback-only (or a synchronization fails before completion), else rolls it back; true when
     * it committed.
     */
    boolean complete(boolean failed) {
      // The thread must have a transaction.
      Transaction transaction = current.get();
      try {
        if (transaction.status == Status.STATUS_ACTIVE && !failed) {
          try {
            // Iterates a copy, so a synchronization may register others. Those added here get
            // afterCompletion but not beforeCompletion.
            for (Synchronization synchronization : new ArrayList<Synchronization>(transaction.synchronizations)) {
              synchronization.beforeCompletion();
            }
          } catch (RuntimeException e) {
            // The first beforeCompletion that throws stops the rest and becomes the cause that
            // commit reports.
            transaction.rollbackCause = e;
            transaction.status = Status.STATUS_MARKED_ROLLBACK;
          }
        }
        // afterCompletion sees only COMMITTED or ROLLEDBACK.
        transaction.status = transaction.status == Status.STATUS_ACTIVE && !failed ? Status.STATUS_COMMITTED
            : Status.STATUS_ROLLEDBACK;
        for (Synchronization synchronization : new ArrayList<Synchronization>(transaction.synchronizations)) {
          synchronization.afterCompletion(transaction.status);
        }
        return transaction.status == Status.STATUS_COMMITTED;
      } finally {
        // The transaction leaves the thread even if afterCompletion throws.
        current.remove();
      }
    }

    /** Takes the transaction off this thread, for a call that runs without it. */
    Object suspend() {
      // Null when the thread has none; resume then does nothing.
      Transaction transaction = current.get();
      current.remove();
      return transaction;
    }

    void resume(Object transaction) {
      if (transaction != null) {
        current.set((Transaction) transaction);
      }
    }

    private Transaction transaction() {
      Transaction transaction = current.get();
      if (transaction == null) {
        throw new IllegalStateException("No transaction");
      }
      return transaction;
    }

    @Override
    public void begin() throws NotSupportedException {
      if (!beginIfNone()) {
        throw new NotSupportedException("The thread has a transaction already; transactions do not nest");
      }
    }

    @Override
    public void commit() throws RollbackException {
      // transaction() comes first, so a commit with no transaction gives IllegalStateException.
      Transaction transaction = transaction();
      if (!complete(false)) {
        RollbackException rolledBack = new RollbackException("The transaction was rolled back");
        rolledBack.initCause(transaction.rollbackCause);
        throw rolledBack;
      }
    }

    @Override
    public void rollback() {
      transaction();
      complete(true);
    }

    @Override
    public int getStatus() {
      return getTransactionStatus();
    }

    /**
     * Transactions have no timeout, so the value is ignored.
     */
    @Override
    public void setTransactionTimeout(int seconds) {
    }

    @Override
    public Object getTransactionKey() {
      Transaction transaction = current.get();
      return transaction == null ? null : transaction.key;
    }

    @Override
    public void putResource(Object key, Object value) {
      transaction().resources.put(key, value);
    }

    @Override
    public Object getResource(Object key) {
      return transaction().resources.get(key);
    }

    @Override
    public void registerInterposedSynchronization(Synchronization sync) {
      transaction().synchronizations.add(sync);
    }

    @Override
    public int getTransactionStatus() {
      Transaction transaction = current.get();
      return transaction == null ? Status.STATUS_NO_TRANSACTION : transaction.status;
    }

    @Override
    public void setRollbackOnly() {
      transaction().status = Status.STATUS_MARKED_ROLLBACK;
    }

    @Override
    public boolean getRollbackOnly() {
      return transaction().status == Status.STATUS_MARKED_ROLLBACK;
    }
  }

  /** The EJB timer service of a bean: single-action timers whose expiry calls the bean's timeout. */
  private TimerService timerService(final Object bean) {
    // Timers not yet expired or cancelled; getTimers gives a copy of these.
    final Map<Timer, ScheduledFuture<?>> active = new ConcurrentHashMap<Timer, ScheduledFuture<?>>();
    return (TimerService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {TimerService.class},
        (proxy, method, args) -> {
          switch (method.getName()) {
            case "createSingleActionTimer":
              // A Date gives the milliseconds until then (negative if past, clamped to 0 below); a
              // long is the delay itself. A Date 5 s ahead gives about 5000 ms.
              long delay = args[0] instanceof Date ? ((Date) args[0]).getTime() - System.currentTimeMillis() : (Long) args[0];
              final Object info = ((TimerConfig) args[1]).getInfo();
              // A holder, so the scheduled task can refer to the timer made here.
              final Timer[] timer = new Timer[1];
              timer[0] = (Timer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Timer.class},
                  (t, m, a) -> {
                    switch (m.getName()) {
                      case "getInfo":
                        return info;
                      case "cancel":
                        // Cancelling after expiry does nothing; a running timeout is not
                        // interrupted.
                        ScheduledFuture<?> future = active.remove(t);
                        if (future != null) {
                          future.cancel(false);
                        }
                        return null;
                      case "hashCode":
                        return System.identityHashCode(t);
                      case "equals":
                        return t == a[0];
                      default:
                        // Any other Timer method answers null.
                        return null;
                    }
                  });
              active.put(timer[0], timers.schedule(() -> {
                // Removed before the timeout runs, so a timeout asking for the timers does not see
                // its own.
                active.remove(timer[0]);
                // Every public @Timeout method is called with the timer.
                for (Method timeout : bean.getClass().getMethods()) {
                  if (timeout.isAnnotationPresent(Timeout.class)) {
                    timeout.invoke(bean, timer[0]);
                  }
                }
                return null;
              }, Math.max(0, delay), TimeUnit.MILLISECONDS));
              return timer[0];
            case "getTimers":
            case "getAllTimers":
              return new ArrayList<Timer>(active.keySet());
            default:
              throw new UnsupportedOperationException(method.getName());
          }
        });
  }

  /** Runs the given update with its values against the embedded database; for a test's rows. */
  public int update(String sql, Object... values) throws SQLException {
    // Values are bound in order from parameter 1; returns the count of rows changed.
    try (Connection connection = pool.getConnection(); java.sql.PreparedStatement statement = connection.prepareStatement(sql)) {
      for (int i = 0; i < values.length; i++) {
        statement.setObject(i + 1, values[i]);
      }
      return statement.executeUpdate();
    }
  }

  /** Runs the given SQL against the embedded database; for checks of what the start left there. */
  public List<Object[]> query(String sql, Object... values) throws SQLException {
    List<Object[]> rows = new ArrayList<Object[]>();
    // Reads every row into memory, each column as getObject gives it.
    try (Connection connection = pool.getConnection(); java.sql.PreparedStatement statement = connection.prepareStatement(sql)) {
      for (int i = 0; i < values.length; i++) {
        statement.setObject(i + 1, values[i]);
      }
      java.sql.ResultSet result = statement.executeQuery();
      while (result.next()) {
        Object[] row = new Object[result.getMetaData().getColumnCount()];
        for (int i = 0; i < row.length; i++) {
          row[i] = result.getObject(i + 1);
        }
        rows.add(row);
      }
    }
    return rows;
  }
}
