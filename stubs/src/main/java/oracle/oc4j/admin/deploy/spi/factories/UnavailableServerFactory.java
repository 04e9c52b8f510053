// Part of the stand-in for the older application server's JSR-88 deployment factories. That
// server is not part of this build, so a factory recognises its deployer URIs but cannot connect:
// asking for a deployment manager fails with a DeploymentManagerCreationException.
package oracle.oc4j.admin.deploy.spi.factories;

import javax.enterprise.deploy.spi.DeploymentManager;
import javax.enterprise.deploy.spi.exceptions.DeploymentManagerCreationException;
import javax.enterprise.deploy.spi.factories.DeploymentFactory;

abstract class UnavailableServerFactory implements DeploymentFactory {

  @Override
  public DeploymentManager getDeploymentManager(String uri, String user, String password)
      throws DeploymentManagerCreationException {
    return getDisconnectedDeploymentManager(uri);
  }

  @Override
  public DeploymentManager getDisconnectedDeploymentManager(String uri) throws DeploymentManagerCreationException {
    throw new DeploymentManagerCreationException("No " + getDisplayName() + " is available for " + uri);
  }

  @Override
  public String getProductVersion() {
    return "stand-in";
  }
}
