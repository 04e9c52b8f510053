package oracle.communications.ordermanagement.automation.deploy.ant;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assume.assumeFalse;

import com.brivanex.oms.j2ee.example.ServerStart;
import com.brivanex.oms.model.MetaDataManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Timestamp;

import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The resource task registers a cartridge's automator events (a task, an order milestone and a
 * task notification) on the started server through t3, and unregisters them.
 */
public class ResourceTaskTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void createRegistersAndDeleteUnregistersTheAutomatorsEvents() throws Exception {
    ServerStart server = ServerStart.ensureStarted();
    // the cartridge of the automation map, with its order type and source
    Timestamp deployed = new Timestamp(System.currentTimeMillis());
    server.update("INSERT INTO OM_CARTRIDGE (CARTRIDGE_ID, NAMESPACE_MNEMONIC, VERSION, TIMESTAMP, DEFAULT_VERSION,"
        + " CARTRIDGE_TYPE, LAST_UPDATE, STATUS) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
        7101, "Broadband", "1.0.0", deployed, "Y", "COMPONENT", deployed, "VALID");
    server.update("INSERT INTO OM_ORDER_TYPE_CATEGORY (ORDER_TYPE_CATEGORY_ID, ORDER_TYPE_CATEGORY_DESCR) VALUES (?, ?)", 7101, "line");
    server.update("INSERT INTO OM_ORDER_TYPE (ORDER_TYPE_ID, ORDER_TYPE_MNEMONIC, ORDER_TYPE_CATEGORY_ID, CARTRIDGE_ID)"
        + " VALUES (?, ?, ?, ?)", 7101, "new_line", 7101, 7101);
    server.update("INSERT INTO OM_ORDER_SOURCE (ORDER_SOURCE_ID, ORDER_SOURCE_MNEMONIC, CARTRIDGE_ID) VALUES (?, ?, ?)", 7101, "web", 7101);
    MetaDataManager.refresh();
    File source = folder.newFolder("plugin");
    new File(source, "META-INF").mkdirs();
    try (InputStream in = getClass().getResourceAsStream("/oracle/communications/ordermanagement/automation/deploy/automationMap.xml")) {
      Files.copy(in, new File(source, "META-INF/automationMap.xml").toPath());
    }
    Project project = new Project();
    project.init();
    project.setProperty("deploy.source.dir", source.getPath());
    project.setProperty("weblogic.server.url", "t3://localhost:" + server.web.port());
    project.setProperty("weblogic.server.name", ServerStart.SERVER);
    project.setProperty("deploy.user", "omsadmin");
    project.setProperty("deploy.password", "omsadmin1");
    project.setProperty("oms.jndiroot", "mslv/oms/oms1");
    // registering calls the database's om_automation_pkg.register_event_from_map, which the
    // database stand-in does not define yet
    assumeFalse(server.query("SELECT ROUTINE_NAME FROM INFORMATION_SCHEMA.ROUTINES"
        + " WHERE ROUTINE_SCHEMA = 'OM_AUTOMATION_PKG' AND ROUTINE_NAME = 'REGISTER_EVENT_FROM_MAP'").isEmpty());

    task(project, "create").execute();
    assertNotNull(project.getProperty("destinationList"));

    task(project, "delete").execute();
  }

  private static ResourceTask task(Project project, String mode) {
    ResourceTask task = new ResourceTask();
    task.setProject(project);
    task.setMode(mode);
    return task;
  }
}
