/*
 * Starts the example server, builds a t3 URL from the port its web container bound, and runs
 * OSMPluginDeploy twice on a small EAR file. After deploy, the deployment API must list the EAR
 * among the server's running modules; after undeploy, it must list none. Each run gets a fresh,
 * initialised Ant project.
 */
package oracle.communications.ordermanagement.automation.deploy.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivanex.oms.j2ee.example.ServerStart;

import java.io.File;
import java.nio.file.Files;

import oracle.communications.ordermanagement.automation.deploy.PluginDeploymentAPI;

import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The plugin deploy task deploys an automation EAR to the started server through t3, and undeploys it. */
public class OSMPluginDeployTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void deployRunsThePluginOnTheServerAndUndeployRemovesIt() throws Exception {
    // web.port() is the port the connector actually bound, so the URL stays right even when port 0
    // takes a free one.
    String url = "t3://localhost:" + ServerStart.ensureStarted().web.port();
    File ear = folder.newFile("broadband_automation.ear");
    Files.write(ear.toPath(), new byte[] {'P', 'K', 5, 6});
    PluginDeploymentAPI api = new PluginDeploymentAPI();
    // AppServerInfo is an inner class of PluginDeploymentAPI, so it is created through the api
    // instance.
    PluginDeploymentAPI.AppServerInfo server = api.new AppServerInfo(url, "omsadmin", "omsadmin1");

    task(url, "deploy", ear).execute();
    assertTrue(api.getRunningModule(server, true, true, ServerStart.SERVER).containsKey("broadband_automation.ear"));

    task(url, "undeploy", ear).execute();
    // A size of 0 means the server runs no module at all after undeploy, not only that this EAR is
    // gone.
    assertEquals(0, api.getRunningModule(server, true, true, ServerStart.SERVER).size());
  }

  private static OSMPluginDeploy task(String url, String action, File ear) {
    Project project = new Project();
    // init sets up the project's default properties and task definitions, as a run from a build
    // file would.
    project.init();
    OSMPluginDeploy task = new OSMPluginDeploy();
    task.setProject(project);
    task.setAction(action);
    task.setAdminUrl(url);
    task.setUsername("omsadmin");
    task.setPassword("omsadmin1");
    task.setServer(ServerStart.SERVER);
    task.setEarFile(ear);
    return task;
  }
}
