/*
 * Runs DescriptorTask in deploy mode inside a bare Ant project and checks the descriptors it
 * writes into a temporary EJB folder. deploy copies the test automation map into a plugin folder,
 * sets the project properties, executes the task and returns the EJB folder; parse, text and read
 * then inspect the written files. Each test calls deploy once with its own JNDI root.
 */
package oracle.communications.ordermanagement.automation.deploy.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The descriptor task in deploy mode turns a cartridge's automation map into the EAR descriptors. */
public class DescriptorTaskTest {

  /**
   * JUnit creates a fresh root before each test and deletes it afterwards, so the fixed folder
   * names in deploy do not clash between tests.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void deployWritesASessionBeanPerAutomatorInTheDescriptorsNamespace() throws Exception {
    File ejb = deploy("mslv/oms/oms1");

    String j2ee = "http://java.sun.com/xml/ns/j2ee";
    Document ejbJar = parse(new File(ejb, "META-INF/ejb-jar.xml"));
    NodeList sessions = ejbJar.getElementsByTagNameNS(j2ee, "session");
    // Searching by the J2EE namespace counts only session elements written in that namespace; the
    // copied map yields three beans.
    assertEquals("the beans are in the descriptor's namespace", 3, sessions.getLength());
    Element bean = (Element) sessions.item(0);
    // The first bean's ejb-name is the automation's path, including its cartridge, version, task
    // and do_undo mode.
    assertEquals("/automation/plugin/internal/task/Broadband/1.0.0/activate_line/do_undo", text(bean, "ejb-name"));
    assertEquals("com.example.broadband.ActivateLineAutomator", text(bean, "ejb-class"));
    assertEquals("com.brivanex.oms.automation.plugin.AutomatorHome", text(bean, "home"));
    NodeList entries = bean.getElementsByTagNameNS(j2ee, "env-entry");
    assertEquals("runAs, cartridge-namespace and cartridge-version", 3, entries.getLength());
    // Index 1 is the second env-entry, the cartridge namespace, given the runAs,
    // cartridge-namespace, cartridge-version order named above.
    assertEquals("Broadband", text((Element) entries.item(1), "env-entry-value"));
    assertEquals("internal receivers get no dispatcher", 0, ejbJar.getElementsByTagNameNS(j2ee, "message-driven").getLength());

    Document weblogic = parse(new File(ejb, "META-INF/weblogic-ejb-jar.xml"));
    assertEquals(3, weblogic.getElementsByTagNameNS("http://www.bea.com/ns/weblogic/90", "weblogic-enterprise-bean").getLength());
    // application.xml is checked as plain text; the module name is deploy.target.file with .jar
    // added.
    assertTrue(read(new File(ejb, "META-INF/application.xml")).contains("<ejb>broadband.jar</ejb>"));
  }

  @Test
  public void everyReferenceOfABeanIsUnderTheGivenJndiRoot() throws Exception {
    Document weblogic = parse(new File(deploy("mslv/oms/oms2"), "META-INF/weblogic-ejb-jar.xml"));
    NodeList names = weblogic.getElementsByTagNameNS("http://www.bea.com/ns/weblogic/90", "jndi-name");
    for (int i = 0; i < names.getLength(); i++) {
      String name = names.item(i).getTextContent();
      // The name is the assertion message, so a failure shows which reference lies outside both
      // roots.
      assertTrue(name, name.startsWith("mslv/oms/oms2/") || name.startsWith("/automation/plugin/"));
    }
  }

  private File deploy(String jndiRoot) throws Exception {
    // TemporaryFolder.newFolder fails on a name that already exists, so deploy can run only once
    // per test.
    File source = folder.newFolder("plugin");
    File ejb = folder.newFolder("ejb");
    // Files.copy creates no parent directories, so META-INF must exist before the map is copied
    // in.
    new File(source, "META-INF").mkdirs();
    new File(ejb, "META-INF").mkdirs();
    try (InputStream in = getClass().getResourceAsStream("/oracle/communications/ordermanagement/automation/deploy/automationMap.xml")) {
      Files.copy(in, new File(source, "META-INF/automationMap.xml").toPath());
    }
    Project project = new Project();
    // init sets up the project before any properties are set on it.
    project.init();
    project.setProperty("ejb.dir", ejb.getPath());
    project.setProperty("deploy.source.dir", source.getPath());
    project.setProperty("deploy.target.file", "broadband");
    project.setProperty("bin.dir", folder.getRoot().getPath());
    project.setProperty("oms.jndiroot", jndiRoot);
    DescriptorTask task = new DescriptorTask();
    // The task reads its project, and with it these properties, through setProject.
    task.setProject(project);
    task.setMode("deploy");

    task.execute();
    return ejb;
  }

  private static Document parse(File file) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Without namespace awareness, nodes have no namespace, and every getElementsByTagNameNS
    // lookup in these tests would find nothing.
    factory.setNamespaceAware(true);
    return factory.newDocumentBuilder().parse(file);
  }

  private static String text(Element parent, String name) {
    // Takes the first descendant of that name in the parent's own namespace, trimmed; item(0) is
    // null, and the call throws, when there is none.
    return parent.getElementsByTagNameNS(parent.getNamespaceURI(), name).item(0).getTextContent().trim();
  }

  private static String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }
}
