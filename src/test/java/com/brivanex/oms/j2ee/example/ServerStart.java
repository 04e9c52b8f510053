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
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.Timeout;
import javax.ejb.Timer;
import javax.ejb.TimerConfig;
import javax.ejb.TimerService;
import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.MBeanServerBuilder;
import javax.management.ObjectName;
import javax.management.loading.MLet;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.TransactionSynchronizationRegistry;

import com.brivanex.oms.eventengine.EventDispatcherEJB;

import oracle.communications.ordermanagement.model.partitioning.impl.PartitioningRealmDAOImpl;
import oracle.communications.ordermanagement.privilegedoperations.PrivilegedOperationsBean;
import oracle.communications.ordermanagement.scheduler.SchedulerEJB;

import omsdb.OmsPackages;
import omsdb.OracleModeDataSource;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQQueue;
import org.h2.jdbcx.JdbcConnectionPool;

import weblogic.application.ApplicationContext;
import weblogic.application.ApplicationLifecycleEvent;

/**
 * Plays the application server's part in the program's start: it provides the naming service,
 * the data source (an embedded database in Oracle mode, loaded with db/oms-schema.sql), the
 * internal JMS connection factory and events queue (an in-VM message broker), the transaction
 * synchronization registry, the runtime MBean server with the server's runtime and configuration
 * MBeans, the session beans the start and the event poller look up, and then calls the program's lifecycle listener as the server does: preStart and
 * postStart, then, once the server is RUNNING, the listener's deferred start runs; preStop and
 * postStop on shutdown.
 */
public class ServerStart {

  public static final String SERVER = "AdminServer";
  public static final String RUNTIME_SERVICE = LifecycleListener.WL_RUNTIMESERVICE;
  private static final String DATA_SOURCE = "mslv/oms/oms1/internal/jdbc/DataSource";
  public static final String CONNECTION_FACTORY = "mslv/oms/oms1/internal/jms/ConnectionFactory";
  public static final String EVENTS = "mslv/oms/oms1/internal/jms/events";
  private static ServerStart shared;

  public final MBeanServer mbeanServer = newMBeanServer();
  public final ServerMBean serverRuntime = new ServerMBean().with("State", "STARTING");
  public final ServerMBean jmsServerRuntime = new ServerMBean().with("Name", "oms_jms_server");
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
  private final List<SessionBean> sessionBeans = new ArrayList<SessionBean>();
  public final ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(
      "vm://oms?broker.persistent=false&broker.useJmx=false");
  private JdbcConnectionPool pool;
  public final WebModules web = new WebModules();

  public static void main(String[] args) throws Exception {
    ServerStart server = new ServerStart();
    server.start();
    server.awaitDeferredStart(60000L);
    Thread.sleep(Long.getLong("oms.example.runMillis", 10000L));
    server.stop();
  }

  /**
   * The one started server of this JVM (the program's start runs once per JVM), started on the
   * first call and stopped when the JVM exits; returns once the deferred start is done.
   */
  public static synchronized ServerStart ensureStarted() throws Exception {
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
    return builder.newMBeanServer(null, null, builder.newMBeanServerDelegate());
  }

  /** Deploys the program and starts it as the server does; returns when the server is RUNNING. */
  public void start() throws Exception {
    InMemoryNaming.install();
    if (System.getProperty("mslv.oms.config") == null) {
      System.setProperty("mslv.oms.config", "cp:META-INF/oms-config.xml");
    }
    pool = JdbcConnectionPool.create("jdbc:h2:mem:oms;MODE=Oracle;DB_CLOSE_DELAY=-1;NON_KEYWORDS=KEY,VALUE,INTERVAL", "oms", "");
    try (Connection connection = pool.getConnection(); Statement statement = connection.createStatement()) {
      for (String sql : resource("/db/oms-schema.sql").replaceAll("(?m)^--.*$", "").split(";")) {
        if (!sql.trim().isEmpty()) {
          statement.execute(sql);
        }
      }
      OmsPackages.install(connection);
      ExampleCartridge.load(connection);
    }
    InMemoryNaming.bind(DATA_SOURCE, new OracleModeDataSource(pool));
    connectionFactory.setTrustedPackages(java.util.Arrays.asList("com.brivanex.oms", "oracle.communications.ordermanagement", "java.lang", "java.util"));
    InMemoryNaming.bind(CONNECTION_FACTORY, connectionFactory);
    InMemoryNaming.bind(EVENTS, new ActiveMQQueue("oms.events"));
    InMemoryNaming.bind("java:comp/TransactionSynchronizationRegistry", transactions);
    registerRuntimeMBeans();
    InMemoryNaming.bind("java:comp/env/jmx/runtime", mbeanServer);
    InMemoryNaming.bind("java:comp/jmx/runtime", mbeanServer);
    deploy(new PartitioningRealmDAOImpl());
    deploy(new SchedulerEJB());
    deploy(new PrivilegedOperationsBean());
    deploy(new EventDispatcherEJB());
    web.start(serverRuntime);

    onServerThread(() -> {
      listener.preStart(event);
      listener.postStart(event);
    });
    serverRuntime.with("State", "RUNNING");
  }

  /**
   * Waits until the listener's deferred start, which runs once the server is RUNNING, has started
   * the rule and delay task poller (its timer MBean is then registered); true when it has.
   */
  public boolean awaitDeferredStart(long timeoutMillis) throws Exception {
    ObjectName rulePoller = new ObjectName("oracle.communications.ordermanagement:Name=RuleAndDelayTaskPollerTimer,Type=weblogicTimer");
    long deadline = System.currentTimeMillis() + timeoutMillis;
    while (!mbeanServer.isRegistered(rulePoller) && System.currentTimeMillis() < deadline) {
      Thread.sleep(100);
    }
    return mbeanServer.isRegistered(rulePoller);
  }

  /** Stops the program as the server does on shutdown. */
  public void stop() throws Exception {
    serverRuntime.with("State", "SHUTTING_DOWN");
    web.stop();
    onServerThread(() -> {
      listener.preStop(event);
      listener.postStop(event);
    });
    timers.shutdownNow();
    synchronized (sessionBeans) {
      for (SessionBean bean : sessionBeans) {
        bean.ejbRemove();
      }
    }
    try (Connection connection = pool.getConnection(); Statement statement = connection.createStatement()) {
      statement.execute("SHUTDOWN");
    }
    pool.dispose();
    InMemoryNaming.clear();
  }

  /** Runs a lifecycle call on a thread of the server's own, as the server does, and waits for it. */
  static void onServerThread(Runnable call) throws Exception {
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
    try (InputStream in = ServerStart.class.getResourceAsStream(name)) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /** The runtime and configuration MBeans that the program reads: one server, not clustered. */
  private void registerRuntimeMBeans() throws JMException {
    ObjectName server = register("com.bea:Name=" + SERVER + ",Type=Server", new ServerMBean()
        .with("Name", SERVER).with("Type", "Server").with("Cluster", null));
    ObjectName jmsServerRuntime = register("com.bea:Name=oms_jms_server,Type=JMSServerRuntime", this.jmsServerRuntime);
    ObjectName jmsRuntime = register("com.bea:Name=" + SERVER + ".jms,Type=JMSRuntime", new ServerMBean()
        .with("JMSServers", new ObjectName[] {jmsServerRuntime}));
    ObjectName serverRuntime = register("com.bea:Name=" + SERVER + ",Type=ServerRuntime", this.serverRuntime
        .with("Name", SERVER).with("JMSRuntime", jmsRuntime));
    ObjectName jmsServer = register("com.bea:Name=oms_jms_server,Type=JMSServer", new ServerMBean()
        .with("Name", "oms_jms_server").with("Targets", new ObjectName[] {server}));
    ObjectName poolParams = register("com.bea:Name=oms_pool,Type=JDBCConnectionPoolParams", new ServerMBean()
        .with("MaxCapacity", 20));
    ObjectName dataSourceParams = register("com.bea:Name=oms_pool,Type=JDBCDataSourceParams", new ServerMBean()
        .with("JNDINames", new String[] {DATA_SOURCE}).with("DataSourceList", null));
    ObjectName jdbcResource = register("com.bea:Name=oms_pool,Type=JDBCDataSourceBean", new ServerMBean()
        .with("JDBCDataSourceParams", dataSourceParams).with("JDBCConnectionPoolParams", poolParams));
    ObjectName dataSource = register("com.bea:Name=oms_pool,Type=JDBCSystemResource", new ServerMBean()
        .with("Name", "oms_pool").with("Targets", new ObjectName[] {server}).with("JDBCResource", jdbcResource));
    ObjectName realm = register("com.bea:Name=myrealm,Type=Realm", new ServerMBean()
        .with("AuthenticationProviders", new ObjectName[0]));
    ObjectName security = register("com.bea:Name=oms_domain,Type=SecurityConfiguration", new ServerMBean()
        .with("DefaultRealm", realm));
    ObjectName fileT3 = register("com.bea:Name=Oms_Remote_File_System,Type=FileT3", new ServerMBean()
        .with("Name", "Oms_Remote_File_System").with("Type", "FileT3")
        .with("Path", new File(System.getProperty("java.io.tmpdir"), "oms_remote_file_system").getPath()));
    ObjectName domain = register("com.bea:Name=oms_domain,Type=Domain", new ServerMBean()
        .with("SecurityConfiguration", security)
        .with("Deployments", new ObjectName[] {fileT3}).with("JMSServers", new ObjectName[] {jmsServer})
        .with("JMSSystemResources", new ObjectName[0]).with("JDBCSystemResources", new ObjectName[] {dataSource}));
    // the server's own classes (its timer MBean class) are loaded through the MBean server
    mbeanServer.registerMBean(new MLet(new URL[0], getClass().getClassLoader()), new ObjectName("com.bea:Name=ServerClassLoader,Type=MLet"));
    register(RUNTIME_SERVICE, new ServerMBean().with("ServerName", SERVER).with("ServerRuntime", serverRuntime)
        .with("ServerConfiguration", server).with("DomainConfiguration", domain));
  }

  private ObjectName register(String name, ServerMBean mbean) throws JMException {
    ObjectName objectName = new ObjectName(name);
    mbeanServer.registerMBean(mbean, objectName);
    return objectName;
  }

  /**
   * Deploys a stateless session bean as the EJB container does: injects its timer service and
   * binds it under the portable name of each of its business interfaces. A bean of the older
   * session bean contract gets its session context and, on its first call as from the container's
   * bean pool, its ejbCreate call; each call of its business methods runs in a container
   * transaction of its own.
   */
  private void deploy(Object bean) throws Exception {
    for (Field field : bean.getClass().getDeclaredFields()) {
      if (field.isAnnotationPresent(Resource.class) && field.getType() == TimerService.class) {
        field.setAccessible(true);
        field.set(bean, timerService(bean));
      }
    }
    String name = bean.getClass().getAnnotation(Stateless.class).name();
    if (bean instanceof SessionBean) {
      ((SessionBean) bean).setSessionContext(sessionContext());
    }
    for (Class<?> type : bean.getClass().getInterfaces()) {
      if (type != SessionBean.class) {
        InMemoryNaming.bind("java:global/oms/osm-core-ejbs/" + name + "!" + type.getName(),
            bean instanceof SessionBean ? transactional(type, bean) : bean);
      }
    }
  }

  /** The bean's session context: rollback marks go to the container transaction. */
  private SessionContext sessionContext() {
    return (SessionContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {SessionContext.class},
        (proxy, method, args) -> {
          switch (method.getName()) {
            case "setRollbackOnly":
              transactions.setRollbackOnly();
              return null;
            case "getRollbackOnly":
              return transactions.getRollbackOnly();
            default:
              throw new UnsupportedOperationException(method.getName());
          }
        });
  }

  /**
   * The bean behind one business interface: a call from outside a transaction runs in a new
   * container transaction, committed when the call returns, rolled back when it is marked
   * rollback-only or the call ends in a runtime exception.
   */
  private Object transactional(Class<?> type, final Object bean) {
    return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
      synchronized (sessionBeans) {
        if (!sessionBeans.contains(bean)) {
          bean.getClass().getMethod("ejbCreate").invoke(bean);
          sessionBeans.add((SessionBean) bean);
        }
      }
      boolean begun = transactions.begin();
      boolean failed = true;
      try {
        Object result = method.invoke(bean, args);
        failed = false;
        return result;
      } catch (java.lang.reflect.InvocationTargetException e) {
        failed = e.getCause() instanceof RuntimeException || e.getCause() instanceof Error;
        throw e.getCause();
      } finally {
        if (begun) {
          transactions.complete(failed);
        }
      }
    });
  }

  /**
   * The container's transactions as the registry shows them: one transaction per thread, whose
   * synchronizations are called when it completes. The embedded database's connections commit
   * each statement themselves; a rollback here only ends the transaction as rolled back.
   */
  private static final class ContainerTransactions implements TransactionSynchronizationRegistry {

    private static final class Transaction {
      final Object key = new Object();
      final Map<Object, Object> resources = new ConcurrentHashMap<Object, Object>();
      final List<Synchronization> synchronizations = new ArrayList<Synchronization>();
      int status = Status.STATUS_ACTIVE;
    }

    private final ThreadLocal<Transaction> current = new ThreadLocal<Transaction>();

    /** Begins a transaction on this thread unless it has one; true when it began one. */
    boolean begin() {
      if (current.get() != null) {
        return false;
      }
      current.set(new Transaction());
      return true;
    }

    void complete(boolean failed) {
      Transaction transaction = current.get();
      try {
        if (transaction.status == Status.STATUS_ACTIVE && !failed) {
          for (Synchronization synchronization : new ArrayList<Synchronization>(transaction.synchronizations)) {
            synchronization.beforeCompletion();
          }
        }
        transaction.status = transaction.status == Status.STATUS_ACTIVE && !failed ? Status.STATUS_COMMITTED
            : Status.STATUS_ROLLEDBACK;
        for (Synchronization synchronization : new ArrayList<Synchronization>(transaction.synchronizations)) {
          synchronization.afterCompletion(transaction.status);
        }
      } finally {
        current.remove();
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
    final Map<Timer, ScheduledFuture<?>> active = new ConcurrentHashMap<Timer, ScheduledFuture<?>>();
    return (TimerService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {TimerService.class},
        (proxy, method, args) -> {
          switch (method.getName()) {
            case "createSingleActionTimer":
              long delay = args[0] instanceof Date ? ((Date) args[0]).getTime() - System.currentTimeMillis() : (Long) args[0];
              final Object info = ((TimerConfig) args[1]).getInfo();
              final Timer[] timer = new Timer[1];
              timer[0] = (Timer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Timer.class},
                  (t, m, a) -> {
                    switch (m.getName()) {
                      case "getInfo":
                        return info;
                      case "cancel":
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
                        return null;
                    }
                  });
              active.put(timer[0], timers.schedule(() -> {
                active.remove(timer[0]);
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
    try (Connection connection = pool.getConnection(); java.sql.PreparedStatement statement = connection.prepareStatement(sql)) {
      for (int i = 0; i < values.length; i++) {
        statement.setObject(i + 1, values[i]);
      }
      return statement.executeUpdate();
    }
  }

  /** Runs the given SQL against the embedded database; for checks of what the start left there. */
  public List<Object[]> query(String sql) throws SQLException {
    List<Object[]> rows = new ArrayList<Object[]>();
    try (Connection connection = pool.getConnection(); Statement statement = connection.createStatement();
        java.sql.ResultSet result = statement.executeQuery(sql)) {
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
