package oracle.communications.ordermanagement.automation.deploy.ant;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.apache.tools.ant.BuildException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The plug-in register task, run by Ant on a plug-in EAR: the registration reads the EAR's
 * automation map with the XML parser it names for the JVM, then asks the server at the admin URL
 * to register the automators' events; with no server there the failed registration fails the
 * build.
 */
public class OSMPluginRegisterTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void registerReadsTheAutomationMapOfTheEar() throws Exception {
    // try-with-resources closes the jar before Ant opens it, so the EAR is complete. It holds only
    // META-INF/automationMap.xml, copied from a test resource.
    try (JarOutputStream ear = new JarOutputStream(new FileOutputStream(new File(folder.getRoot(), "broadband.ear")));
        InputStream map = getClass().getResourceAsStream("/oracle/communications/ordermanagement/automation/deploy/automationMap.xml")) {
      ear.putNextEntry(new ZipEntry("META-INF/automationMap.xml"));
      map.transferTo(ear);
      ear.closeEntry();
    }
    // Port 7001 is a fixed address where the test expects no server.
    AntBuild build = new AntBuild(folder.getRoot(), "<project name='plugin'>"
        + "<taskdef name='register' classname='" + OSMPluginRegister.class.getName() + "'/>"
        + "<target name='register'>"
        + "<register action='register' adminurl='t3://localhost:7001' username='omsadmin' password='omsadmin1'"
        + " namespace='Broadband' version='1.0.0' earfile='broadband.ear'/>"
        + "</target></project>");

    // The failure must come from the registration after the map was read, not from the EAR.
    try {
      build.run("register");
      fail("no server answers at t3://localhost:7001");
    } catch (BuildException e) {
      // the map was read; the registration then asked for the naming service of the server at the URL
      assertTrue(e.getMessage(), e.getMessage().contains("provider URL [t3://localhost:7001]"));
    }
  }
}
