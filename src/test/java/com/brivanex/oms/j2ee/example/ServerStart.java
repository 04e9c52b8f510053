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

import oracle.communications.ordermanagement.model.partitioning.impl.PartitioningRealmDAOImpl;
import oracle.communications.ordermanagement.privilegedoperations.PrivilegedOperationsBean;
import oracle.communications.ordermanagement.scheduler.SchedulerEJB;

import org.h2.jdbcx.JdbcConnectionPool;

import weblogic.application.ApplicationContext;
import weblogic.application.ApplicationLifecycleEvent;

/**
 * Plays the application server's part in the program's start: it provides the naming service,
 * the data source (an embedded database in Oracle mode, loaded with db/oms-schema.sql), the
 * runtime MBean server with the server's runtime and configuration MBeans, the session beans the
 * start looks up, and then calls the program's lifecycle listener as the server does: preStart and
 * postStart, then, once the server is RUNNING, the listener's deferred start runs; preStop and
 * postStop on shutdown.
 */
public class ServerStart {

  public static final String SERVER = "AdminServer";
  public static final String RUNTIME_SERVICE = LifecycleListener.WL_RUNTIMESERVICE;
  private static final String DATA_SOURCE = "mslv/oms/oms1/internal/jdbc/DataSource";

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
  private JdbcConnectionPool pool;

  public static void main(String[] args) throws Exception {
    ServerStart server = new ServerStart();
    server.start();
    server.awaitDeferredStart(60000L);
    Thread.sleep(Long.getLong("oms.example.runMillis", 10000L));
    server.stop();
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
    }
    InMemoryNaming.bind(DATA_SOURCE, new OracleModeDataSource(pool));
    registerRuntimeMBeans();
    InMemoryNaming.bind("java:comp/env/jmx/runtime", mbeanServer);
    InMemoryNaming.bind("java:comp/jmx/runtime", mbeanServer);
    deploy(new PartitioningRealmDAOImpl());
    deploy(new SchedulerEJB());
    deploy(new PrivilegedOperationsBean());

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
    onServerThread(() -> {
      listener.preStop(event);
      listener.postStop(event);
    });
    timers.shutdownNow();
    try (Connection connection = pool.getConnection(); Statement statement = connection.createStatement()) {
      statement.execute("SHUTDOWN");
    }
    pool.dispose();
    InMemoryNaming.clear();
  }

  /** Runs a lifecycle call on a thread of the server's own, as the server does, and waits for it. */
  private static void onServerThread(Runnable call) throws Exception {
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
   * binds it under the portable name of each of its business interfaces.
   */
  private void deploy(Object bean) throws IllegalAccessException {
    for (Field field : bean.getClass().getDeclaredFields()) {
      if (field.isAnnotationPresent(Resource.class) && field.getType() == TimerService.class) {
        field.setAccessible(true);
        field.set(bean, timerService(bean));
      }
    }
    String name = bean.getClass().getAnnotation(Stateless.class).name();
    for (Class<?> type : bean.getClass().getInterfaces()) {
      InMemoryNaming.bind("java:global/oms/osm-core-ejbs/" + name + "!" + type.getName(), bean);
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
