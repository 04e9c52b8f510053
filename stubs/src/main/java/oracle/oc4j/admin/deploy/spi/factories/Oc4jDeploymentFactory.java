// Stand-in for the older application server's JSR-88 deployment factory for single servers (any
// deployer: URI other than deployer:cluster); see UnavailableServerFactory.
package oracle.oc4j.admin.deploy.spi.factories;

public class Oc4jDeploymentFactory extends UnavailableServerFactory {

  @Override
  public boolean handlesURI(String uri) {
    return uri != null && uri.startsWith("deployer:") && !uri.startsWith("deployer:cluster");
  }

  @Override
  public String getDisplayName() {
    return "OC4J deployment server";
  }
}
