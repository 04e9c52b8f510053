// Stand-in for the older application server's deployment-plan element naming an application
// (used for the parent application of a deployment).
package oracle.oc4j.admin.deploy.spi.xml;

public class AppType {

  private String value;

  public void setValue(String value) {
    this.value = value;
  }

  @Override
  public String toString() {
    return value;
  }
}
