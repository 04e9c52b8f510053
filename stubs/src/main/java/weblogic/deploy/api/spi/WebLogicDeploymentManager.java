// Stand-in for the application server's JSR-88 deployment manager: the standard
// DeploymentManager plus file uploads and a distribute that takes deployment options.
package weblogic.deploy.api.spi;

import java.io.InputStream;

import javax.enterprise.deploy.spi.DeploymentManager;
import javax.enterprise.deploy.spi.Target;
import javax.enterprise.deploy.spi.status.ProgressObject;

public interface WebLogicDeploymentManager extends DeploymentManager {

  /** Has distribute send the application and plan to the server instead of naming local files. */
  void enableFileUploads();

  ProgressObject distribute(Target[] targets, InputStream application, InputStream plan, DeploymentOptions options);
}
