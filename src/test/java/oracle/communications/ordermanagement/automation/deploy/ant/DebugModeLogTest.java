/*
 * Builds a temporary plug-in source folder holding an automation map, plus an empty ejb folder. It
 * then writes a build file that turns debug on and defines the descriptor and resource tasks, and
 * runs two targets through AntBuild. The descriptor target must log its ejb-jar.xml step. The
 * resource target fails on its mode, yet its map-parsing message must already be in the log.
 */
package oracle.communications.ordermanagement.automation.deploy.ant;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The descriptor and resource tasks with the debug property set, run by Ant as its command line
 * does: their messages go into the build's log.
 */
public class DebugModeLogTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void theTasksLogIntoTheBuild() throws Exception {
    File source = folder.newFolder("plugin");
    new File(source, "META-INF").mkdirs();
    // The META-INF folder under ejb, which the ejb.dir property points at, exists empty before the
    // descriptor task runs.
    new File(folder.newFolder("ejb"), "META-INF").mkdirs();
    // This is the same test resource that AutomatorInfoBuilderTest reads by relative name from the
    // deploy package.
    try (InputStream in = getClass().getResourceAsStream("/oracle/communications/ordermanagement/automation/deploy/automationMap.xml")) {
      Files.copy(in, new File(source, "META-INF/automationMap.xml").toPath());
    }
    // The location properties resolve against the temporary root, which AntBuild makes the
    // project's base directory.
    AntBuild build = new AntBuild(folder.getRoot(), "<project name='plugin'>"
        + "<property name='debug' value='on'/>"
        + "<property name='ejb.dir' location='ejb'/>"
        + "<property name='deploy.source.dir' location='plugin'/>"
        + "<property name='deploy.target.file' value='broadband'/>"
        + "<property name='bin.dir' location='.'/>"
        + "<property name='oms.jndiroot' value='mslv/oms/oms1'/>"
        + "<property name='weblogic.server.url' value='t3://localhost:7001'/>"
        + "<property name='weblogic.server.name' value='AdminServer'/>"
        + "<property name='deploy.user' value='omsadmin'/>"
        + "<property name='deploy.password' value='omsadmin1'/>"
        + "<taskdef name='descriptor' classname='" + DescriptorTask.class.getName() + "'/>"
        + "<taskdef name='resource' classname='" + ResourceTask.class.getName() + "'/>"
        + "<target name='descriptors'><descriptor mode='deploy'/></target>"
        + "<target name='resources'><resource mode='list'/></target>"
        + "</project>");

    build.run("descriptors");
    // The log is also passed as the assertion message, so a failure shows everything that was
    // logged.
    assertTrue(build.log(), build.log().contains("Write the new ejb-jar.xml"));

    // executeTarget's BuildException leaves run, and run's finally restores System.out and
    // System.err first.
    try {
      build.run("resources");
      fail("list is no mode of the resource task");
    } catch (BuildException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("Invalid mode"));
    }
    // The parsing message is checked after the failed run, so the task must have logged it before
    // rejecting the mode "list".
    assertTrue(build.log(), build.log().contains("Parse the automationMap file"));
  }
}
