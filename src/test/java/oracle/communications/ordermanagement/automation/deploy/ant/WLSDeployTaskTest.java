package oracle.communications.ordermanagement.automation.deploy.ant;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.apache.tools.ant.BuildException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The deploy task, run by Ant with the admin server's t3 address: it runs the server's deployment
 * command with its attributes, which asks for the deployment manager of that server and, with no
 * server there, ends the build.
 */
public class WLSDeployTaskTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void theDeploymentCommandAsksTheServerAtTheAdminUrl() throws Exception {
    AntBuild build = new AntBuild(folder.getRoot(), "<project name='apps'>"
        + "<taskdef name='wlsdeploy' classname='" + WLSDeployTask.class.getName() + "'/>"
        + "<target name='list'>"
        + "<wlsdeploy action='listapps' adminurl='t3://localhost:7001' username='omsadmin' password='omsadmin1'/>"
        + "</target></project>");
    try {
      build.run("list");
      fail("no server answers at t3://localhost:7001");
    } catch (BuildException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("Java returned: 1"));
    }
    String output = build.project.getProperty("jvmOutput");
    assertTrue(output, output.contains("no deployment manager of the server at t3://localhost:7001"));
  }
}
