package oracle.communications.ordermanagement.automation.deploy.ant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.DemuxOutputStream;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * Runs a target of a build file as Ant's command line does: the standard output and error of the
 * tasks go through the project into the build's log, which is kept for the test to read.
 */
public final class AntBuild {

  private final ByteArrayOutputStream log = new ByteArrayOutputStream();

  /**
   * The field is package-private so that tests in this package can reach the project.
   */
  final Project project = new Project();

  public AntBuild(File directory, String buildXml) throws Exception {
    File buildFile = new File(directory, "build.xml");
    // The build file is written into the directory that becomes the base directory, so its
    // relative locations resolve from there.
    Files.write(buildFile.toPath(), buildXml.getBytes(StandardCharsets.UTF_8));
    DefaultLogger logger = new DefaultLogger();
    PrintStream logStream = new PrintStream(log, true, "UTF-8");
    logger.setOutputPrintStream(logStream);
    logger.setErrorPrintStream(logStream);
    logger.setMessageOutputLevel(Project.MSG_INFO);
    project.addBuildListener(logger);
    // init must come before configureProject, because it sets up the project's built-in tasks and
    // properties that the build file relies on.
    project.init();
    // the build's directory, as for a build file run from its own directory
    project.setBaseDir(directory);
    ProjectHelper.configureProject(project, buildFile);
  }

  public void run(String target) {
    PrintStream out = System.out;
    PrintStream err = System.err;
    // While the target runs, what tasks print goes through the project to its listeners, the
    // logger among them; standard error is marked as error output.
    System.setOut(new PrintStream(new DemuxOutputStream(project, false), true));
    System.setErr(new PrintStream(new DemuxOutputStream(project, true), true));
    try {
      project.executeTarget(target);
    } finally {
      // The streams are restored in finally, even when the target fails, so later code prints to
      // the real streams again.
      System.setOut(out);
      System.setErr(err);
    }
  }

  String log() {
    // The log is decoded as UTF-8, the same charset the logger's stream writes.
    return new String(log.toByteArray(), StandardCharsets.UTF_8);
  }
}
