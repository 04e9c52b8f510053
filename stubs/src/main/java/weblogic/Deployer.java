// Stand-in for the application server's deployment command: Deployer -adminurl <url> -username <u>
// -password <p> [-name <n>] [-targets <t,...>] [-source <archive>] [flags] -<action>. It hands the
// action to the deployment manager of the server at the admin URL, as SessionHelper gives it:
// deploy, distribute and redeploy distribute the source archive under the name (the archive's
// name without its extension when none is given) to the named targets (all when none are named)
// and, but for distribute, start it; start, stop and undeploy act on the modules of that name;
// list and listapps print the modules. Each of those six actions is a task of the server, known by
// -id (else by its number there), which ends before the command does: listtask prints the tasks
// the server ran (the one of -id), and cancel refuses a task, which has ended. When that server
// does not run in this JVM, the command goes to the server's deployment service at the admin
// URL's address (the server's t3 address is its HTTP listener), path SERVICE_PATH, signed in with
// -username and -password; the service runs it there (the source archive is read from its path
// on that machine) and answers what it printed. When nothing answers at the address, or the
// server or its manager reports a failure, it says so and ends with exit code 1.
package weblogic;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.enterprise.deploy.shared.ModuleType;
import javax.enterprise.deploy.spi.Target;
import javax.enterprise.deploy.spi.TargetModuleID;
import javax.enterprise.deploy.spi.exceptions.DeploymentManagerCreationException;
import javax.enterprise.deploy.spi.status.DeploymentStatus;
import javax.enterprise.deploy.spi.status.ProgressObject;

import weblogic.deploy.api.spi.DeploymentOptions;
import weblogic.deploy.api.spi.WebLogicDeploymentManager;
import weblogic.deploy.api.tools.SessionHelper;

public class Deployer {

  /** The path, on the server's HTTP listener, of the service that runs deployment commands there. */
  public static final String SERVICE_PATH = "/deployer";

  private static final List<String> ACTIONS = Arrays.asList("deploy", "undeploy", "redeploy", "start", "stop",
      "distribute", "cancel", "list", "listtask", "listapps");

  /**
   * The values of timeout, output, delete_files, userconfigfile, userkeyfile, altappdd and
   * altwlsappdd are read but never used here. The real Deployer uses them, for example taking
   * credentials from userconfigfile and userkeyfile.
   */
  private static final List<String> OPTIONS = Arrays.asList("adminurl", "username", "password", "name", "targets",
      "source", "id", "timeout", "output", "delete_files", "userconfigfile", "userkeyfile", "altappdd", "altwlsappdd");

  /** The actions that are tasks of the server: the first six. */
  private static final List<String> TASK_ACTIONS = ACTIONS.subList(0, 6);

  /** The tasks that the commands ran on the server of this JVM, by id: the action and module of each. */
  private static final Map<String, String> TASKS = new LinkedHashMap<String, String>();

  public static void main(String[] args) {
    try {
      String output;
      try {
        output = run(args);
      } catch (DeploymentManagerCreationException e) {
        // On this path the source path is read on the server's machine, so -upload sends no local
        // archive, unlike the real Deployer, which uploads it.
        output = send(args);
      }
      System.out.print(output);
    } catch (Exception e) {
      System.err.println("weblogic.Deployer: " + e);
      System.exit(1);
    }
  }

  /**
   * Runs the command against the deployment manager of the server at -adminurl, which runs in
   * this JVM; returns what the command prints. A DeploymentManagerCreationException says that
   * this JVM has no manager of that server.
   */
  public static String run(String[] args) throws Exception {
    Map<String, String> options = new HashMap<String, String>();
    List<String> flags = new ArrayList<String>();
    String action = null;
    for (int i = 0; i < args.length; i++) {
      String arg = args[i].trim();
      String name = arg.startsWith("-") ? arg.substring(1).toLowerCase() : null;
      if (arg.isEmpty()) {
        continue;
      } else if (name == null) {
        options.put("source", arg);
      } else if (ACTIONS.contains(name)) {
        action = name;
      } else if (OPTIONS.contains(name) && i + 1 < args.length) {
        options.put(name, args[++i].trim());
      } else {
        flags.add(name);
      }
    }
    if (action == null || options.get("adminurl") == null) {
      throw new IllegalArgumentException("an action and -adminurl are required");
    }
    URI server = new URI(options.get("adminurl"));
    WebLogicDeploymentManager manager = flags.contains("upload") || flags.contains("remote")
        ? SessionHelper.getRemoteDeploymentManager(server.getScheme(), server.getHost(), String.valueOf(server.getPort()),
            options.get("username"), options.get("password"))
        : SessionHelper.getDeploymentManager(server.getScheme(), server.getHost(), String.valueOf(server.getPort()),
            options.get("username"), options.get("password"));
    StringBuilder output = new StringBuilder();
    try {
      Target[] targets = targets(manager, options.get("targets"));
      String name = options.get("name");
      if (name == null && options.get("source") != null) {
        name = new File(options.get("source")).getName().replaceFirst("\\.[^.]*$", "");
      }
      switch (action) {
        case "deploy":
        case "redeploy":
        case "distribute":
          if (action.equals("redeploy") && named(manager, targets, name).length > 0) {
            check(manager.undeploy(named(manager, targets, name)));
          }
          DeploymentOptions deploymentOptions = new DeploymentOptions();
          deploymentOptions.setName(name);
          TargetModuleID[] distributed;
          try (InputStream archive = new FileInputStream(options.get("source"))) {
            distributed = check(manager.distribute(targets, archive, null, deploymentOptions));
          }
          if (!action.equals("distribute")) {
            check(manager.start(distributed));
          }
          break;
        case "start":
          check(manager.start(modules(manager, targets, name)));
          break;
        case "stop":
          check(manager.stop(modules(manager, targets, name)));
          break;
        case "undeploy":
          check(manager.undeploy(modules(manager, targets, name)));
          break;
        case "list":
        case "listapps":
          // Only EAR modules are listed, where the real command lists every deployed application.
          for (TargetModuleID module : manager.getAvailableModules(ModuleType.EAR, targets)) {
            output.append(module.getModuleID()).append('\n');
          }
          break;
        case "listtask":
        case "cancel":
          synchronized (TASKS) {
            String id = options.get("id");
            if (id != null && !TASKS.containsKey(id)) {
              throw new IllegalArgumentException("no task " + id + " on the server");
            } else if (action.equals("cancel")) {
              throw new IllegalStateException(id == null ? "cancel names no task (-id)"
                  : "task " + id + " (" + TASKS.get(id) + ") has completed: it cannot be cancelled");
            }
            for (Map.Entry<String, String> task : TASKS.entrySet()) {
              if (id == null || id.equals(task.getKey())) {
                output.append(task.getKey()).append(": ").append(task.getValue()).append(" completed\n");
              }
            }
          }
          break;
        default:
          break;
      }
      String task = null;
      if (TASK_ACTIONS.contains(action)) {
        synchronized (TASKS) {
          task = options.containsKey("id") ? options.get("id") : String.valueOf(TASKS.size() + 1);
          TASKS.put(task, action + " " + name);
        }
      }
      output.append("weblogic.Deployer: " + (task == null ? "" : "task " + task + ", ") + action + " " + (name == null ? "" : name)
          + " completed\n");
    } finally {
      manager.release();
    }
    return output.toString();
  }

  /**
   * Sends the command, one argument a line, to the deployment service of the server at -adminurl;
   * returns what the command printed there.
   */
  private static String send(String[] args) throws Exception {
    URI server = new URI(option(args, "adminurl"));
    URL service = new URL(server.getScheme().endsWith("s") ? "https" : "http", server.getHost(), server.getPort(), SERVICE_PATH);
    HttpURLConnection connection = (HttpURLConnection) service.openConnection();
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
    if (option(args, "username") != null) {
      connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
          (option(args, "username") + ":" + option(args, "password")).getBytes(StandardCharsets.UTF_8)));
    }
    int status;
    try {
      try (OutputStream out = connection.getOutputStream()) {
        out.write(String.join("\n", args).getBytes(StandardCharsets.UTF_8));
      }
      status = connection.getResponseCode();
    } catch (IOException e) {
      throw new IllegalStateException("no server answers at " + server + " (" + service + "): " + e, e);
    }
    try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
      String answer = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
      if (status != HttpURLConnection.HTTP_OK) {
        throw new IllegalStateException("the server at " + server + " answered " + status + ": " + answer.trim());
      }
      return answer;
    }
  }

  /** The value of the option of the given name in the arguments, null when it has none. */
  private static String option(String[] args, String name) {
    for (int i = 0; i + 1 < args.length; i++) {
      if (args[i].trim().equalsIgnoreCase("-" + name)) {
        return args[i + 1].trim();
      }
    }
    return null;
  }

  /** The server's targets of the given names, all of them when no names are given. */
  private static Target[] targets(WebLogicDeploymentManager manager, String names) throws Exception {
    List<Target> targets = new ArrayList<Target>();
    for (Target target : manager.getTargets()) {
      if (names == null || Arrays.asList(names.split(",")).contains(target.getName())) {
        targets.add(target);
      }
    }
    if (targets.isEmpty()) {
      throw new IllegalArgumentException("no target " + names + " on the server");
    }
    return targets.toArray(new Target[0]);
  }

  private static TargetModuleID[] modules(WebLogicDeploymentManager manager, Target[] targets, String name) throws Exception {
    TargetModuleID[] modules = named(manager, targets, name);
    if (modules.length == 0) {
      throw new IllegalArgumentException("no module " + name + " on the targets");
    }
    return modules;
  }

  private static TargetModuleID[] named(WebLogicDeploymentManager manager, Target[] targets, String name) throws Exception {
    List<TargetModuleID> modules = new ArrayList<TargetModuleID>();
    for (TargetModuleID module : manager.getAvailableModules(ModuleType.EAR, targets)) {
      if (module.getModuleID().equals(name)) {
        modules.add(module);
      }
    }
    return modules.toArray(new TargetModuleID[0]);
  }

  /** The modules the completed operation acted on; a failure ends the command. */
  private static TargetModuleID[] check(ProgressObject progress) {
    DeploymentStatus status = progress.getDeploymentStatus();
    if (status.isFailed()) {
      throw new IllegalStateException(status.getMessage());
    }
    return progress.getResultTargetModuleIDs();
  }
}
