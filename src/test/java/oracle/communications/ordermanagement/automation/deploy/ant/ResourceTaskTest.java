/*
 * Checks that the resource Ant task, given a plugin directory holding only
 * META-INF/automationMap.xml, adds task notification rows for the map's automator on the started
 * server in create mode and removes them in delete mode. The test writes the map and sets the
 * source directory, t3 URL, server name, credentials and JNDI root as project properties. It then
 * runs one task in create mode and one in delete mode on that same project. After each run it
 * counts the matching rows in the server's database.
 */
package oracle.communications.ordermanagement.automation.deploy.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.brivanex.oms.j2ee.example.ServerStart;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The resource task, run in Ant on an automation map of an automator on the example cartridge's
 * manual task, registers the automator's events on the started server through t3, and
 * unregisters them.
 */
public class ResourceTaskTest {

  /**
   * The segments match the map's cartridge namespace, version and mnemonic, then its execution
   * modes with the space as an underscore. taskEvents filters on this exact string, so a change to
   * the map below needs the same change here.
   */
  private static final String AUTOMATOR = "/automation/plugin/internal/task/ExampleCartridge/1.0.0/ExampleManualTask/do_undo";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void deleteUnregistersAndCreateRegistersTheAutomatorsEvents() throws Exception {
    ServerStart server = ServerStart.ensureStarted();
    File source = folder.newFolder("plugin");
    // Files.write does not create parent directories, so META-INF has to exist before the map is
    // written into it.
    new File(source, "META-INF").mkdirs();
    Files.write(new File(source, "META-INF/automationMap.xml").toPath(), ("<automationMap"
        + " xmlns='http://www.metasolv.com/OMS/AutomationMap/2001/11/23' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>"
        + "<taskAutomator><cartridgeNamespace>ExampleCartridge</cartridgeNamespace><cartridgeVersion>1.0.0</cartridgeVersion>"
        + "<className>com.example.ReviewAutomator</className><receive xsi:type='InternalReceiver'>"
        + "<mnemonic>ExampleManualTask</mnemonic><executionModes>do undo</executionModes></receive></taskAutomator>"
        + "</automationMap>").getBytes(StandardCharsets.UTF_8));
    Project project = new Project();
    // init loads Ant's default task and type definitions; the tasks below are created by hand and
    // only read properties from this project.
    project.init();
    project.setProperty("deploy.source.dir", source.getPath());
    project.setProperty("weblogic.server.url", "t3://localhost:" + server.web.port());
    project.setProperty("weblogic.server.name", ServerStart.SERVER);
    project.setProperty("deploy.user", "omsadmin");
    project.setProperty("deploy.password", "omsadmin1");
    project.setProperty("oms.jndiroot", "mslv/oms/oms1");

    // The map lists the execution modes "do undo", so create is expected to add one notification
    // row for each of the two modes.
    task(project, "create").execute();
    assertEquals("one task event for each execution mode", 2, taskEvents(server));
    assertNotNull(project.getProperty("destinationList"));

    // Delete runs on the same project, so it sees the same properties and also destinationList as
    // create left it; zero rows means both mode rows are gone.
    task(project, "delete").execute();
    assertEquals(0, taskEvents(server));
  }

  /** The task events of the automator: its task notifications on the manual task. */
  private static int taskEvents(ServerStart server) throws Exception {
    // OM_TASK is joined on both TASK_ID and TASK_TYPE. The row count is only for notifications
    // named by AUTOMATOR on ExampleManualTask.
    return server.query("SELECT t.EXECUTION_MODE FROM OM_TASK_NOTIFICATION t JOIN OM_NOTIFICATION_DEF d"
        + " ON d.NOTIFICATION_ID = t.NOTIFICATION_ID JOIN OM_TASK k ON k.TASK_ID = t.TASK_ID AND k.TASK_TYPE = t.TASK_TYPE"
        + " WHERE d.NOTIFICATION_MNEMONIC = ? AND k.TASK_MNEMONIC = 'ExampleManualTask'", AUTOMATOR).size();
  }

  private static ResourceTask task(Project project, String mode) {
    // A new task per call means only the mode differs between runs; setProject has to come first
    // so the task can read the project's properties.
    ResourceTask task = new ResourceTask();
    task.setProject(project);
    task.setMode(mode);
    return task;
  }
}
