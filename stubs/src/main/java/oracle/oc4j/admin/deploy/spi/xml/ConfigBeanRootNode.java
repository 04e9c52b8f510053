// Stand-in for the older application server's root configuration bean of an application's
// deployment plan: a JSR-88 DConfigBeanRoot on which the application id and parent application
// are set. The server's deployment configuration supplies the DConfigBean parts.
package oracle.oc4j.admin.deploy.spi.xml;

import javax.enterprise.deploy.spi.DConfigBeanRoot;

public abstract class ConfigBeanRootNode implements DConfigBeanRoot {

  private String applicationId;

  private AppType parentApp;

  public void setApplicationId(String applicationId) {
    this.applicationId = applicationId;
  }

  public void setParentApp(AppType parentApp) {
    this.parentApp = parentApp;
  }

  @Override
  public String toString() {
    return "ConfigBeanRootNode[applicationId=" + applicationId + ", parentApp=" + parentApp + "]";
  }
}
