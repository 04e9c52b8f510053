// Stand-in for the application server's deployment session helper. For the server that runs in
// this JVM (the address that WLInitialContextFactory's setting names) it gives that server's
// LocalServerDeploymentManager; otherwise it gets a WebLogicDeploymentManager from the JSR-88
// DeploymentFactoryManager (a deployment factory of a reachable server must be registered there;
// otherwise a DeploymentManagerCreationException says so), and for an application archive it
// writes a deployment plan that names the application and its EAR module.
package weblogic.deploy.api.tools;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.enterprise.deploy.shared.factories.DeploymentFactoryManager;
import javax.enterprise.deploy.spi.DeploymentManager;
import javax.enterprise.deploy.spi.exceptions.DeploymentManagerCreationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import weblogic.deploy.api.spi.LocalServerDeploymentManager;
import weblogic.deploy.api.spi.WebLogicDeploymentManager;
import weblogic.jndi.WLInitialContextFactory;

public class SessionHelper {

  private static final Log LOG = LogFactory.getLog(SessionHelper.class);

  private static final String PLAN_FILE_NAME = "plan.xml";

  private File application;

  private File plan;

  private String planText;

  private boolean fullInit;

  private boolean debug;

  private SessionHelper() {
  }

  /** Starts a session for work with the given deployment manager. */
  public static SessionHelper getInstance(DeploymentManager deploymentManager) {
    // The deployment manager is ignored here, and the session keeps no link to it, unlike the
    // server's helper, which works through that manager.
    return new SessionHelper();
  }

  public static WebLogicDeploymentManager getDeploymentManager(String protocol, String host, String port,
      String user, String password) throws DeploymentManagerCreationException {
    return getManager(protocol, host, port, user, password, false);
  }

  /** As getDeploymentManager, for a manager that uploads the application to a remote server. */
  public static WebLogicDeploymentManager getRemoteDeploymentManager(String protocol, String host, String port,
      String user, String password) throws DeploymentManagerCreationException {
    return getManager(protocol, host, port, user, password, true);
  }

  private static WebLogicDeploymentManager getManager(String protocol, String host, String port, String user,
      String password, boolean remote) throws DeploymentManagerCreationException {
    String uri = "deployer:" + protocol + "://" + host + ":" + port + (remote ? "/remote" : "");
    if (WLInitialContextFactory.namesServer(protocol + "://" + host + ":" + port)) {
      return LocalServerDeploymentManager.connect();
    }
    DeploymentManager manager = DeploymentFactoryManager.getInstance().getDeploymentManager(uri, user, password);
    if (!(manager instanceof WebLogicDeploymentManager)) {
      throw new DeploymentManagerCreationException("The deployment manager for " + uri + " is not a "
          + WebLogicDeploymentManager.class.getName());
    }
    return (WebLogicDeploymentManager) manager;
  }

  public void setApplication(File application) {
    this.application = application;
  }

  public File getApplication() {
    return application;
  }

  /** Recorded only: this stand-in's plan never depends on reading the application's content. */
  public void setFullInit(boolean fullInit) {
    this.fullInit = fullInit;
  }

  public void setDebug() {
    this.debug = true;
  }

  /**
   * Builds the deployment plan for the application: its name (the archive name without its
   * extension) and one EAR module override named after the archive.
   */
  public void initializeConfiguration() {
    if (application == null) {
      throw new IllegalStateException("No application set");
    }
    String moduleName = application.getName();
    int dot = moduleName.lastIndexOf('.');
    String applicationName = dot > 0 ? moduleName.substring(0, dot) : moduleName;
    planText = "<?xml version='1.0' encoding='UTF-8'?>\n"
        + "<deployment-plan>\n"
        + "  <application-name>" + applicationName + "</application-name>\n"
        + "  <module-override>\n"
        + "    <module-name>" + moduleName + "</module-name>\n"
        + "    <module-type>ear</module-type>\n"
        + "  </module-override>\n"
        + "</deployment-plan>\n";
  }

  /** Writes the plan into a plan folder beside the application. */
  public void saveApplicationRoot() throws IOException {
    if (planText == null) {
      throw new IllegalStateException("initializeConfiguration was not called");
    }
    File planDir = new File(application.getAbsoluteFile().getParentFile(), "plan");
    Files.createDirectories(planDir.toPath());
    plan = new File(planDir, PLAN_FILE_NAME);
    Files.write(plan.toPath(), planText.getBytes(StandardCharsets.UTF_8));
    if (debug) {
      LOG.info("Deployment plan saved to " + plan);
    }
  }

  public File getPlan() {
    return plan;
  }

  /**
   * Ends the session. The deployment manager stays usable, since callers go on with it to wait
   * for and start the distributed application.
   */
  public void close() {
    application = null;
    plan = null;
    planText = null;
  }
}
