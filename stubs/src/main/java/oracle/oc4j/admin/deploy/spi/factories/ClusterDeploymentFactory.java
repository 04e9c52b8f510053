// Stand-in for the older application server's JSR-88 deployment factory for clusters
// (deployer:cluster URIs); see UnavailableServerFactory.
package oracle.oc4j.admin.deploy.spi.factories;

public class ClusterDeploymentFactory extends UnavailableServerFactory {

  @Override
  public boolean handlesURI(String uri) {
    return uri != null && uri.startsWith("deployer:cluster");
  }

  @Override
  public String getDisplayName() {
    return "OC4J cluster deployment server";
  }
}
