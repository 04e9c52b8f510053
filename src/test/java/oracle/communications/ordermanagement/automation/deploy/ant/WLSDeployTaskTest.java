/*
 * Runs the wlsdeploy task from a generated Ant build file against the started server, and against
 * a port where nothing listens. The build file has two targets that differ only in their action.
 * Results come from two places: the jvmRetCode and jvmOutput properties the task leaves on the
 * project, and the server's own module lists. modules opens its own deployment-manager session
 * over t3, so it checks the server independently of the task.
 */
package oracle.communications.ordermanagement.automation.deploy.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivanex.oms.j2ee.example.ServerStart;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.enterprise.deploy.spi.TargetModuleID;

import org.apache.tools.ant.BuildException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weblogic.deploy.api.spi.WebLogicDeploymentManager;
import weblogic.deploy.api.tools.SessionHelper;

/**
 * The deploy task, run by Ant with the admin server's t3 address: it runs the server's deployment
 * command in a JVM of its own, which hands the action to the server at that address; with no
 * server there, it ends the build.
 */
public class WLSDeployTaskTest {

  /**
   * The folder's root is the base directory given to AntBuild and also holds the archive that the
   * deploy target names.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void deployAndUndeployReachTheStartedServer() throws Exception {
    int port = ServerStart.ensureStarted().web.port();
    File ear = folder.newFile("billing.ear");
    // The archive is a file of four bytes. The assertions look only at the command's result and
    // the server's module lists, never at the archive's contents.
    Files.write(ear.toPath(), new byte[] {'P', 'K', 5, 6});
    AntBuild build = build("t3://localhost:" + port, "source='" + ear + "' name='billing'");

    build.run("deploy");
    // The return code and output of the separate JVM come back as project properties. On failure
    // the output message goes into the assertion, so it shows the command's own report.
    assertEquals("0", build.project.getProperty("jvmRetCode"));
    assertTrue(build.project.getProperty("jvmOutput"), build.project.getProperty("jvmOutput").contains("deploy billing completed"));
    assertTrue(modules(port, true).contains("billing"));

    build.run("undeploy");
    // Undeploy is checked against all available modules, not only running ones. A module that is
    // stopped but still listed would therefore fail the test.
    assertFalse(modules(port, false).contains("billing"));
  }

  @Test
  public void theDeploymentCommandRefusesWhenNoServerAnswers() throws Exception {
    int port;
    // Binding to port 0 lets the system choose a free port. The socket closes when the try block
    // ends, so nothing listens there when the build runs.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    // No source attribute is given, because undeploy needs only the module name.
    AntBuild build = build("t3://localhost:" + port, "name='billing'");
    try {
      build.run("undeploy");
      fail("no server answers at port " + port);
    } catch (BuildException e) {
      // The forked JVM exits with 1, and the task turns that into a BuildException that ends the
      // build.
      assertTrue(e.getMessage(), e.getMessage().contains("Java returned: 1"));
    }
    // jvmOutput is still set after the failure, so the command's own message about the missing
    // server can be checked.
    String output = build.project.getProperty("jvmOutput");
    assertTrue(output, output.contains("no server answers at t3://localhost:" + port));
  }

  private AntBuild build(String url, String attributes) throws Exception {
    // The element is left open: each target appends its action and closes it, so both targets
    // share the URL, credentials and attributes.
    String task = "<wlsdeploy adminurl='" + url + "' username='omsadmin' password='omsadmin1' " + attributes;
    return new AntBuild(folder.getRoot(), "<project name='apps'>"
        + "<taskdef name='wlsdeploy' classname='" + WLSDeployTask.class.getName() + "'/>"
        + "<target name='deploy'>" + task + " action='deploy'/></target>"
        + "<target name='undeploy'>" + task + " action='undeploy'/></target>"
        + "</project>");
  }

  /** The names of the modules in the started server's list, only the running ones or all. */
  public static List<String> modules(int port, boolean running) throws Exception {
    WebLogicDeploymentManager manager = SessionHelper.getDeploymentManager("t3", "localhost", String.valueOf(port),
        "omsadmin", "omsadmin1");
    List<String> names = new ArrayList<String>();
    // With running set, the list comes from getRunningModules; otherwise it comes from
    // getAvailableModules. Both cover every target the manager reports, and only module IDs are
    // kept.
    for (TargetModuleID module : running ? manager.getRunningModules(null, manager.getTargets())
        : manager.getAvailableModules(null, manager.getTargets())) {
      names.add(module.getModuleID());
    }
    return names;
  }
}
