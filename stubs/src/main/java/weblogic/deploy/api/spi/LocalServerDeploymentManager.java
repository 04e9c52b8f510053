// Stand-in for the deployment manager of the application server that runs in this JVM (the one
// that WLInitialContextFactory's setting names). Its one target is the server, named by the
// ServerName of the runtime service MBean in the MBean server at java:comp/jmx/runtime. It keeps
// the list of the modules distributed to the server, which start, stop and undeploy change; each
// operation completes at once. It holds no application's content.
package weblogic.deploy.api.spi;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.enterprise.deploy.shared.StateType;
import javax.enterprise.deploy.spi.Target;
import javax.enterprise.deploy.spi.TargetModuleID;
import javax.enterprise.deploy.spi.exceptions.DeploymentManagerCreationException;
import javax.enterprise.deploy.spi.status.DeploymentStatus;
import javax.enterprise.deploy.spi.status.ProgressObject;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.InitialContext;

/**
 * Serves a WebLogicDeploymentManager through dynamic proxies over one static map of module names,
 * so all instances share the same module list and every module is on the single server target; any
 * method not handled in the switch throws UnsupportedOperationException.
 */
public final class LocalServerDeploymentManager {

  private static final String RUNTIME_SERVICE =
      "com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean";

  /** The modules distributed to the server: module name to whether it is running. */
  private static final Map<String, Boolean> MODULES = new ConcurrentHashMap<String, Boolean>();

  private LocalServerDeploymentManager() {
  }

  public static WebLogicDeploymentManager connect() throws DeploymentManagerCreationException {
    final Target server;
    try {
      MBeanServer mbeanServer = InitialContext.doLookup("java:comp/jmx/runtime");
      String name = (String) mbeanServer.getAttribute(new ObjectName(RUNTIME_SERVICE), "ServerName");
      server = answering(Target.class, "getName", name, "getDescription", "server", "toString", name);
    } catch (Exception e) {
      throw (DeploymentManagerCreationException) new DeploymentManagerCreationException(
          "The server of this JVM has no runtime MBean server: " + e).initCause(e);
    }
    return answering(WebLogicDeploymentManager.class, (method, args) -> {
      switch (method) {
        case "getTargets":
          return new Target[] {server};
        case "getAvailableModules":
          return modules(server, null);
        case "getRunningModules":
          return modules(server, Boolean.TRUE);
        case "getNonRunningModules":
          return modules(server, Boolean.FALSE);
        case "enableFileUploads":
        case "release":
          return null;
        case "distribute":
          // Only the name is taken from the options. The targets and the archive and plan streams
          // are ignored, so nothing is read from the application.
          if (args.length == 4 && args[3] instanceof DeploymentOptions) {
            String name = ((DeploymentOptions) args[3]).getName();
            MODULES.put(name, Boolean.FALSE);
            return completed(new TargetModuleID[] {module(server, name)});
          }
          break;
        case "start":
        case "stop":
        case "undeploy":
          for (TargetModuleID module : (TargetModuleID[]) args[0]) {
            if (method.equals("undeploy")) {
              MODULES.remove(module.getModuleID());
            } else {
              MODULES.replace(module.getModuleID(), method.equals("start"));
            }
          }
          return completed((TargetModuleID[]) args[0]);
        default:
          break;
      }
      throw new UnsupportedOperationException(method);
    });
  }

  private static TargetModuleID[] modules(Target server, Boolean running) {
    List<TargetModuleID> modules = new ArrayList<TargetModuleID>();
    for (Map.Entry<String, Boolean> module : MODULES.entrySet()) {
      if (running == null || running.equals(module.getValue())) {
        modules.add(module(server, module.getKey()));
      }
    }
    return modules.toArray(new TargetModuleID[0]);
  }

  private static TargetModuleID module(Target server, String name) {
    return answering(TargetModuleID.class, "getTarget", server, "getModuleID", name, "toString", name);
  }

  private static ProgressObject completed(TargetModuleID[] modules) {
    // Every operation reports COMPLETED at once. Under JSR-88, a ProgressObject may still be
    // running when it is returned and needs polling or a listener.
    DeploymentStatus status = answering(DeploymentStatus.class, "getState", StateType.COMPLETED, "isCompleted", true,
        "isFailed", false, "isRunning", false, "getMessage", "completed");
    return answering(ProgressObject.class, "getDeploymentStatus", status, "getResultTargetModuleIDs", modules);
  }

  /** An object of the type whose methods of the given names give the values that follow them. */
  private static <T> T answering(Class<T> type, Object... namesAndValues) {
    return answering(type, (method, args) -> {
      for (int i = 0; i < namesAndValues.length; i += 2) {
        if (namesAndValues[i].equals(method)) {
          return namesAndValues[i + 1];
        }
      }
      throw new UnsupportedOperationException(method);
    });
  }

  private interface Answer {
    Object answer(String method, Object[] args) throws Exception;
  }

  private static <T> T answering(Class<T> type, Answer answer) {
    return type.cast(Proxy.newProxyInstance(LocalServerDeploymentManager.class.getClassLoader(), new Class<?>[] {type},
        (proxy, method, args) -> {
          switch (method.getName()) {
            case "hashCode":
              return System.identityHashCode(proxy);
            case "equals":
              return proxy == args[0];
            default:
              return answer.answer(method.getName(), args == null ? new Object[0] : args);
          }
        }));
  }
}
